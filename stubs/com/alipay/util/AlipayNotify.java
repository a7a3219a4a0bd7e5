/*
 * Stand-in for com.alipay.util.AlipayNotify of Alipay's merchant integration kit: checks that a
 * notification comes from Alipay by its signature, computed locally from AlipayConfig. Holds only
 * the members this project calls.
 */
package com.alipay.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.alipay.config.AlipayConfig;

/**
 * Checks Alipay's notifications.
 */
public class AlipayNotify {

    private AlipayNotify() {
    }

    /**
     * Whether the notification's sign matches its parameters: MD5 with the MD5 key, or RSA with
     * Alipay's public key, as its sign_type says.
     *
     * @param params the notification's parameters (sign and sign_type included)
     */
    public static boolean verify(Map<String, String> params) {
        if (!AlipayConfig.init) {
            AlipayConfig.init();
        }
        String sign = params.get("sign");
        if (sign == null || sign.isEmpty()) {
            return false;
        }
        String signType = params.get("sign_type");
        if (signType == null || signType.isEmpty()) {
            signType = AlipayConfig.sign_type;
        }
        String text = AlipayCore.createLinkString(AlipayCore.paraFilter(params));
        Charset charset = Charset.forName(AlipayConfig.input_charset);
        if ("RSA".equalsIgnoreCase(signType)) {
            return verifyRsa(text, sign, AlipayConfig.alipay_public_key, charset);
        }
        if (AlipayConfig.key.isEmpty()) {
            return false;
        }
        String mysign = DigestUtils.md5Hex((text + AlipayConfig.key).getBytes(charset));
        return MessageDigest.isEqual(mysign.getBytes(charset), sign.toLowerCase().getBytes(charset));
    }

    private static boolean verifyRsa(String text, String sign, String publicKey, Charset charset) {
        if (publicKey == null || publicKey.isEmpty()) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.getMimeDecoder().decode(publicKey);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(text.getBytes(charset));
            return signature.verify(Base64.getMimeDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
