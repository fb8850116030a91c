/*
 * Encrypts and decrypts text with AES, deriving the key from a key-name string and exchanging the
 * ciphertext as Base64. Both public methods get a fresh Cipher from getCipher, so the same name
 * always yields the same key. A value encrypted under one name must be decrypted with that same
 * name. Crypto and decoding failures surface as ServiceException.
 */
package com.calnelor.sec.vibranium.common.util;

import com.calnelor.sec.vibranium.common.exception.ServiceException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密: 由密钥名称生成128位密钥, 密文为 Base64
 */
public class AESHelper {

    private static final String AES = "AES";

    public static String encrypt(String key, String text) {
        try {
            // The text is encoded as UTF-8 before encryption, and decrypt rebuilds the string with
            // the same charset.
            byte[] cipherBytes = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(cipherBytes);
        } catch (GeneralSecurityException e) {
            throw new ServiceException("AES encrypt failed: " + e.getMessage());
        }
    }

    public static String decrypt(String key, String cipherText) {
        try {
            // IllegalArgumentException is caught too, because Base64 decoding throws it on
            // malformed input.
            byte[] textBytes = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(cipherText));
            return new String(textBytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ServiceException("AES decrypt failed: " + e.getMessage());
        }
    }

    /**
     * A new Cipher is built on each call, because a Cipher keeps state and is not shared between
     * threads.
     */
    private static Cipher getCipher(int mode, String key) throws GeneralSecurityException {
        //MD5 摘要正好16字节, 即128位密钥
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        // The bare algorithm name leaves the mode and padding to the provider's defaults.
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(mode, new SecretKeySpec(keyBytes, AES));
        return cipher;
    }
}
