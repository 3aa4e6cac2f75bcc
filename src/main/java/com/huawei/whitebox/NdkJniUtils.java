/*
 * Declares native encrypt, decrypt, storage-info and authorization entry points, bound to a
 * library loaded by absolute path when the class is first initialized.
 */
package com.huawei.whitebox;

public class NdkJniUtils {

    private static final String PATH = "/system/lib/libwhiteboxjni.so";

    // Loads the native whitebox library from the system partition.
    static {
        System.load(PATH);
    }

    public native byte[] encrypt(String cleartext);

    public native byte[] decrypt(byte[] ciphertext);

    public native String getStorageInfo(int partition_id, int infoIndex);

    public native boolean isAuthChecked();

    public native void executeAuth(Object obj);
}
