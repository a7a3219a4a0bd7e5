/*
 * Stand-in for com.alipay.util.AlipaySubmit of Alipay's merchant integration kit: builds signed
 * requests to Alipay's gateway, computing the signatures locally from AlipayConfig. Holds only the
 * members this project calls.
 */
package com.alipay.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.alipay.config.AlipayConfig;

/**
 * Builds signed requests to Alipay.
 */
public class AlipaySubmit {

    private AlipaySubmit() {
    }

    /**
     * Signs the text with RSA (SHA1withRSA) and the given private key.
     *
     * @param content    the text to sign
     * @param privateKey the PKCS#8 private key, Base64
     * @return the signature, Base64
     * @throws IllegalStateException when the key is unusable
     */
    public static String buildRasSign(String content, String privateKey) {
        try {
            byte[] keyBytes = Base64.getMimeDecoder().decode(privateKey);
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(content.getBytes(charset()));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Alipay RSA signing failed", e);
        }
    }

    /**
     * The signature of the parameters: MD5 of the sorted link string followed by the MD5 key, or
     * RSA with the merchant's private key, as AlipayConfig.sign_type says.
     */
    static String buildRequestMysign(Map<String, String> params) {
        String text = AlipayCore.createLinkString(params);
        if ("RSA".equalsIgnoreCase(AlipayConfig.sign_type)) {
            return buildRasSign(text, AlipayConfig.private_key);
        }
        return DigestUtils.md5Hex((text + AlipayConfig.key).getBytes(charset()));
    }

    /**
     * An HTML form that posts the signed parameters to Alipay's gateway and submits itself.
     *
     * @param sParaTemp  the request parameters
     * @param strMethod  the form method ("get" or "post")
     * @param strButtonName the text of the submit button
     */
    public static String buildRequest(Map<String, String> sParaTemp, String strMethod, String strButtonName) {
        Map<String, String> params = AlipayCore.paraFilter(sParaTemp);
        params.put("sign", buildRequestMysign(params));
        params.put("sign_type", AlipayConfig.sign_type);

        StringBuilder html = new StringBuilder();
        html.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"")
                .append(escape(AlipayConfig.gateway + "_input_charset=" + AlipayConfig.input_charset))
                .append("\" method=\"").append(escape(strMethod)).append("\">");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys and values are escaped here, unlike Alipay's kit, whose buildRequest writes
            // them into the form unescaped.
            html.append("<input type=\"hidden\" name=\"").append(escape(entry.getKey()))
                    .append("\" value=\"").append(escape(entry.getValue())).append("\"/>");
        }
        html.append("<input type=\"submit\" value=\"").append(escape(strButtonName)).append("\" style=\"display:none;\"></form>");
        html.append("<script>document.forms['alipaysubmit'].submit();</script>");
        return html.toString();
    }

    private static Charset charset() {
        return Charset.forName(AlipayConfig.input_charset);
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
