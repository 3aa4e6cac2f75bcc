/*
 * Tests WhiteBoxManager's encrypt and decrypt round trip and AES_CBC's byte and string forms,
 * output sizes and the exceptions for a wrong key, a wrong IV, short keys and IVs and truncated
 * ciphertext, using a fixed 16-byte key and IV.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.huawei.whitebox.AES_CBC;
import com.huawei.whitebox.WhiteBoxManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Whitebox crypto. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboxTest {
    /**
     * 16 ASCII bytes, the length of an AES-128 key; IV is also 16 bytes, the AES block size.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    @Test
    public void whiteBoxDecryptUndoesEncrypt() {
        WhiteBoxManager whiteBox = WhiteBoxManager.getInstance(new Device(Device.START_BUILD).app);
        byte[] encrypted = whiteBox.encrypt("SN-0042");
        // The ciphertext must differ from the UTF-8 bytes of the text and decrypt back to it.
        assertFalse(Arrays.equals("SN-0042".getBytes(StandardCharsets.UTF_8), encrypted));
        assertEquals("SN-0042", new String(whiteBox.decrypt(encrypted), StandardCharsets.UTF_8));
    }

    @Test
    public void aesRoundTrips() throws Exception {
        AES_CBC aes = AES_CBC.getInstance();
        byte[] clear = "twenty bytes of text".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = aes.encrypt(clear, KEY, IV);
        // Twenty bytes pad up to 32, the next multiple of 16; a full 16-byte block also gives 32,
        // so a whole block of padding is added, as PKCS#5 padding does.
        assertEquals(32, encrypted.length);
        assertArrayEquals(clear, aes.decrypt(encrypted, KEY, IV));
        assertEquals(32, aes.encrypt(new byte[16], KEY, IV).length);

        // The string form takes a charset name and must carry non-ASCII text through unchanged.
        byte[] text = aes.encrypt("手表 update", "UTF-8", KEY, IV);
        assertEquals("手表 update", aes.decrypt(text, "UTF-8", KEY, IV));
    }

    @Test
    public void wrongKeyOrIvFails() throws Exception {
        AES_CBC aes = AES_CBC.getInstance();
        byte[] encrypted = aes.encrypt("short", "UTF-8", KEY, IV);
        byte[] otherKey = "abcdef0123456789".getBytes(StandardCharsets.UTF_8);
        // "short" is one block, so a wrong key or a wrong IV changes the plaintext of the only
        // block and its padding check fails.
        assertThrows(BadPaddingException.class, () -> aes.decrypt(encrypted, otherKey, IV));
        assertThrows(BadPaddingException.class, () -> aes.decrypt(encrypted, KEY, KEY));
        // A 15-byte key, an 8-byte IV and a 15-byte ciphertext each fail in their own way: wrong
        // key size, wrong IV size and a length that is not a multiple of 16.
        assertThrows(InvalidKeyException.class, () -> aes.encrypt(encrypted, Arrays.copyOf(KEY, 15), IV));
        assertThrows(InvalidAlgorithmParameterException.class, () -> aes.encrypt(encrypted, KEY, Arrays.copyOf(IV, 8)));
        assertThrows(IllegalBlockSizeException.class, () -> aes.decrypt(Arrays.copyOf(encrypted, 15), KEY, IV));
    }
}
