/*
 * Wraps the standard Cipher for AES in CBC mode with PKCS5 padding, using a key and IV supplied on
 * every call. Each method builds and initializes a fresh Cipher, so no cipher state carries over
 * between calls, and the lazily created single instance holds no fields. The string overloads only
 * add charset conversion on the way in or out.
 */
package com.huawei.whitebox;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_CBC {

    private static AES_CBC instance = null;

    private AES_CBC(){

    }

    /**
     * Created on first call; since the class has no fields, any instance behaves identically.
     */
    public static AES_CBC getInstance() {
        if(instance == null){
            instance = new AES_CBC();
        }
        return instance;
    }

    public byte[] encrypt(byte[] sSrc, byte[] keyByte, byte[] ivByte) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
        // Key length selects the AES variant, 16, 24 or 32 bytes; other lengths make init throw
        // InvalidKeyException, and an IV that is not 16 bytes throws
        // InvalidAlgorithmParameterException.
        SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivByte);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input yields 32 bytes and a
        // 16-byte input also yields 32.
        return  cipher.doFinal(sSrc);
    }

    public byte[] encrypt(String sSrcStr, String charset, byte[] keyByte, byte[] ivByte) throws NoSuchAlgorithmException,
        NoSuchPaddingException, IllegalArgumentException, InvalidKeyException,
        InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
        UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
        SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivByte);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        // An unknown charset name throws UnsupportedEncodingException here, before doFinal runs.
        byte[] encrypted = cipher.doFinal(sSrcStr.getBytes(charset));
        return encrypted;
    }

    public byte[] decrypt(byte[] sSrc, byte[] keyByte, byte[] ivByte) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(ivByte);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        // Input that is not a multiple of 16 bytes throws IllegalBlockSizeException; a wrong key
        // typically surfaces as BadPaddingException when the padding check fails.
        byte[] original = cipher.doFinal(sSrc);
        return original;
    }

    public String decrypt(byte[] sSrc, String charset, byte[] keyByte, byte[] ivByte) throws NoSuchAlgorithmException,
        NoSuchPaddingException, IllegalArgumentException, InvalidKeyException,
        InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
        UnsupportedEncodingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(ivByte);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] original = cipher.doFinal(sSrc);
        // Must use the same charset the plaintext was encoded with; a mismatch yields garbled text
        // rather than an exception.
        String originalString = new String(original, charset);
        return originalString;
    }

}
