/*
 * Stand-in for the OTA server (JDK only). HTTPS for the hosts the app names, which reach this
 * machine through a hosts file. It serves a catalog folder: one folder per build, named by the
 * build's display id, holding the package file and its changelog.xml.
 *   POST .../CheckEx.action, .../Check.action: from the request's rules.Firmware, status "0" with
 *     the newest catalog build newer than the device's, "1" when up to date, "-1" for a body it
 *     can't read; status "4" with REDIRECT when the catalog's redirects.txt lists the request's
 *     host ("host url" lines); status "2" (busy) while the catalog holds a file named busy.
 *   GET /firmware/<build>/full/filelist.xml (real size and MD5), full/changelog.xml, full/<package>
 *     with Range (206, 416 past the end; a file named ignore-range in the catalog makes it answer
 *     200 with the whole file), 404 for what is not there.
 *   POST .../UpdateReport.action: 200, the report is logged and kept.
 * Run alone: java -cp target/test-classes otaserver.OtaServer <catalog> [port] [bytes per second]
 */
package otaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request reaches handle on a daemon thread of a cached pool. handle dispatches by path and
 * method to check, serveFile or a fixed reply, and its finally block closes the exchange whatever
 * happens. The catalog and download rate are volatile, so setCatalog and setRate called from a
 * test thread take effect on the next request. For the rate, that is the next 1 KB chunk of a
 * download already running. reports and events are synchronized lists that the test reads and
 * clears. check picks the newest build with compare, which walks the digit runs of two names as
 * longs; when all shared runs are equal, the name with more runs wins, so 1.2.0 is newer than 1.2.
 * serveFile builds filelist.xml afresh on each request, and the MD5 is taken over the whole
 * package read into memory.
 */
public class OtaServer {
    private static final String CHANGELOG = "changelog.xml";

    private static final Pattern FIRMWARE = Pattern.compile("\"Firmware\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpsServer server;

    private volatile File catalog;

    private volatile int bytesPerSecond;

    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public OtaServer(File catalog, int port, File keyStore) throws Exception {
        this.catalog = catalog;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "wearota".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "wearota".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ota-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        log("serving " + catalog + " on port " + port);
    }

    public static void main(String[] args) throws Exception {
        OtaServer server = new OtaServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443,
                new File("stubs/tls/server.p12"));
        server.setRate(args.length > 2 ? Integer.parseInt(args[2]) : 0);
    }

    public void setCatalog(File catalog) {
        this.catalog = catalog;
    }

    /** Package download speed; 0 for no limit. */
    public void setRate(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public List<String> reports() {
        return reports;
    }

    /** What the server logged. */
    public List<String> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void log(String msg) {
        events.add(msg);
        System.out.println("[ota-server] " + msg);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.endsWith("/UpdateReport.action") && "POST".equals(ex.getRequestMethod())) {
                String report = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reports.add(report);
                log("update report " + report);
                send(ex, 200, "{}");
            } else if (path.endsWith(".action") && "POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, check(ex.getRequestHeaders().getFirst("Host"), body));
            } else if (path.endsWith(".action")) {
                // reachable
                send(ex, 200, "{}");
            } else if (path.startsWith("/firmware/")) {
                serveFile(ex, path.substring("/firmware/".length()));
            } else {
                send(ex, 404, "");
            }
        } finally {
            ex.close();
        }
    }

    private String check(String host, String body) throws IOException {
        String hostName = host == null ? "" : host.replaceAll(":\\d+$", "");
        File redirects = new File(catalog, "redirects.txt");
        if (redirects.isFile()) {
            for (String line : Files.readAllLines(redirects.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equals(hostName)) {
                    log("check from " + hostName + ": redirect to " + parts[1]);
                    return "{\"status\":\"4\",\"REDIRECT\":\"" + parts[1] + "\"}";
                }
            }
        }
        if (new File(catalog, "busy").isFile()) {
            log("check: busy");
            return "{\"status\":\"2\"}";
        }
        Matcher m = FIRMWARE.matcher(body);
        if (!body.contains("\"rules\"") || !m.find() || m.group(1).isEmpty()) {
            log("check: unreadable request " + body);
            return "{\"status\":\"-1\"}";
        }
        String device = m.group(1);
        File newest = null;
        File[] builds = catalog.listFiles(File::isDirectory);
        for (File build : builds == null ? new File[0] : builds) {
            if (compare(build.getName(), device) > 0 && (newest == null || compare(build.getName(), newest.getName()) > 0)) {
                newest = build;
            }
        }
        if (newest == null) {
            log("check from " + device + ": up to date");
            return "{\"status\":\"1\"}";
        }
        log("check from " + device + ": new version " + newest.getName());
        String name = newest.getName();
        return "{\"status\":\"0\",\"autoPollingCycle\":\"1\",\"forcedupdate\":\"0\",\"forceRemind\":\"0\","
                + "\"components\":[{\"name\":\"firmware\",\"version\":\"" + name + "\",\"versionID\":\""
                + Integer.toHexString(name.hashCode()) + "\",\"description\":\"" + name + "\",\"createTime\":\""
                + newest.lastModified() + "\",\"url\":\"https://" + hostName + "/firmware/" + name
                + "/\",\"versionType\":1}]}";
    }

    /** Builds compare by their numbers in order, e.g. WATCH-1.0.0.101 is newer than WATCH-1.0.0.99. */
    static int compare(String a, String b) {
        Matcher ma = Pattern.compile("\\d+").matcher(a);
        Matcher mb = Pattern.compile("\\d+").matcher(b);
        while (true) {
            boolean fa = ma.find();
            boolean fb = mb.find();
            if (!fa || !fb) {
                return fa ? 1 : fb ? -1 : 0;
            }
            int c = Long.compare(Long.parseLong(ma.group()), Long.parseLong(mb.group()));
            if (c != 0) {
                return c;
            }
        }
    }

    private File packageOf(File build) {
        File[] files = build.listFiles(f -> f.isFile() && !f.getName().equals(CHANGELOG));
        return files == null || files.length == 0 ? null : files[0];
    }

    private void serveFile(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/", 3);
        File build = new File(catalog, parts[0]);
        if (parts.length != 3 || !"full".equals(parts[1]) || parts[0].contains("..") || !build.isDirectory()) {
            send(ex, 404, "");
            return;
        }
        File pkg = packageOf(build);
        if ("filelist.xml".equals(parts[2]) && pkg != null) {
            send(ex, 200, fileList(build, pkg));
            return;
        }
        File file = new File(build, parts[2]);
        if (parts[2].contains("/") || !file.isFile()) {
            send(ex, 404, "");
            return;
        }
        long size = file.length();
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
        boolean partial = m.find() && !new File(catalog, "ignore-range").isFile();
        if (partial) {
            start = Long.parseLong(m.group(1));
            if (start >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        log("GET " + rest + " from byte " + start + " of " + size);
        ex.sendResponseHeaders(partial ? 206 : 200, size - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                int rate = bytesPerSecond;
                if (rate > 0) {
                    Thread.sleep(Math.max(1, 1000L * n / rate));
                }
            }
        } catch (IOException | InterruptedException e) {
            log("download of " + rest + " ended early: " + e);
        }
    }

    private String fileList(File build, File pkg) throws IOException {
        File changelog = new File(build, CHANGELOG);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n<name>" + build.getName() + "</name>\n"
                + "<vendorInfo name=\"common\" subpath=\"\" package=\"" + pkg.getName() + "\" logfile=\"" + CHANGELOG
                + "\"/>\n<files>\n" + fileEntry(pkg) + (changelog.isFile() ? fileEntry(changelog) : "")
                + "</files>\n</root>\n";
    }

    private static String fileEntry(File file) throws IOException {
        return "<file><spath>" + file.getName() + "</spath><dpath>" + file.getName() + "</dpath><operation>a"
                + "</operation><md5>" + md5(file) + "</md5><size>" + file.length() + "</size></file>\n";
    }

    private static String md5(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
