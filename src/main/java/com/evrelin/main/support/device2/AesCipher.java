/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and turns the ciphertext into Base64
 * text, and reverses that path to decrypt. encrypt runs encryptToBytes and then toBase64, and
 * strips whitespace from the result; decrypt runs fromBase64 and then decryptToString. Both
 * directions build the key and IV from the same fixed string literals, so only text made with
 * those same values decrypts here.
 */
package com.evrelin.main.support.device2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Base64
     */

    // 编码
    private static String toBase64(byte[] by) {
        // Base64.DEFAULT inserts line breaks into long output, which encrypt then removes.
        return Base64.encodeToString(by, Base64.DEFAULT);
    }

    // 解码
    private static byte[] fromBase64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * AES
     */
    private static byte[] encryptToBytes(String content) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        keygen.init(128);
        String m_pAESKey = "AES_KEY_PLACEHLD";
        String m_pAESIv = "AES_IV_PLACEHLDR";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Cipher.init rejects the IV with InvalidAlgorithmParameterException unless these bytes
        // number exactly 16, the AES block size.
        byte[] raw = m_pAESIv.getBytes("UTF-8");
        IvParameterSpec iv = new IvParameterSpec(raw);
        // The key bytes use the platform default charset, while the IV uses UTF-8; AES accepts
        // only 16, 24 or 32 key bytes.
        SecretKeySpec key = new SecretKeySpec(m_pAESKey.getBytes(), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // PKCS5 padding rounds up to the next multiple of 16, so a 5-byte input gives 16 bytes of
        // ciphertext and a 16-byte input gives 32.
        byte[] encryption = cipher.doFinal(content.getBytes("utf-8"));
        return encryption;
    }

    private static String decryptToString(byte[] by) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        String m_pAESKey = "AES_KEY_PLACEHLD";
        String m_pAESIv = "AES_IV_PLACEHLDR";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] raw = m_pAESIv.getBytes("UTF-8");
        IvParameterSpec iv = new IvParameterSpec(raw);
        SecretKeySpec key = new SecretKeySpec(m_pAESKey.getBytes(), "AES");
        // Decryption must use the same key and IV as encryptToBytes, or doFinal may throw
        // BadPaddingException or return other bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] decryption = cipher.doFinal(by);
        // The bytes are decoded with the platform default charset.
        return new String(decryption);
    }


    public static String encrypt(String content) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The character class removes every whitespace character, including the line breaks
        // DEFAULT adds, so the result is a single line.
        return toBase64(encryptToBytes(content)).replaceAll("[\\s*\t\n\r]", "").trim();
    }

    public static String decrypt(String str) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return decryptToString(fromBase64(str));
    }

}
