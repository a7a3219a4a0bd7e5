/*
 * Decrypts hex strings produced by DES in ECB mode with PKCS5 padding. The key is built once in
 * the constructor from the key string's UTF-8 bytes. decrypt trims the input, converts it to bytes
 * through hexToBytes, runs a fresh Cipher and reads the result as UTF-8. Crypto failures from the
 * library surface as IllegalArgumentException.
 */
package com.je.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 对称加密（DES/ECB/PKCS5Padding）。密钥取密钥串 UTF-8 编码的前 8 个字节；
 * 密文为十六进制字符串（大小写均可），明文为 UTF-8 文本
 */
public class DES {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private final SecretKey secretKey;

    /**
     * @param key 密钥串（至少 8 个字节）
     */
    public DES(String key) {
        try {
            // DESKeySpec uses the first 8 bytes and ignores the rest. It throws
            // InvalidKeyException when there are fewer than 8, and that is rethrown below as
            // IllegalArgumentException.
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            this.secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES密钥无效", e);
        }
    }

    /**
     * 解密
     *
     * @param hex 十六进制密文，为空时原样返回
     * @return 明文
     */
    public String decrypt(String hex) {
        if (StringUtil.isEmpty(hex)) {
            return hex;
        }
        try {
            // A new Cipher on each call means no cipher state is shared between callers of the
            // same instance; only the key object is shared.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // A wrong key or damaged data typically fails the padding check with
            // BadPaddingException, which the catch below turns into IllegalArgumentException.
            return new String(cipher.doFinal(hexToBytes(hex.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES解密失败", e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("密文不是有效的十六进制字符串");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("密文不是有效的十六进制字符串");
            }
            // Example: 0aFF gives the bytes 0x0A and 0xFF. Character.digit accepts both letter
            // cases and returns -1 for other characters, which is rejected above.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

}
