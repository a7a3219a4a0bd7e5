/*
 * Computes a request signature: the uppercase MD5 of the sorted parameters followed by the secret.
 * A client and a server that hold the same secret derive the same value.
 */
package com.je.api.util;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 接口请求签名（KEY、SECRET 方式）
 */
public class SignUtil {

    /**
     * 签名参数名，不参与签名
     */
    private static final String SIGN_KEY = "sign";

    /**
     * 生成签名：除 sign 与空值外的参数按参数名升序拼成 key1=value1&key2=value2，
     * 末尾接上 &secret=密钥，取 UTF-8 字节的 MD5，大写十六进制。
     *
     * @param params 请求参数
     * @param secret 密钥
     * @return 签名
     */
    public static String createSign(Map<String, String> params, String secret) {
        // The TreeMap sorts keys in natural String order, which is case-sensitive with uppercase
        // first, so parameter order in the request does not matter. A null key throws here.
        Map<String, String> sorted = new TreeMap<String, String>(params);
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            String value = entry.getValue();
            if (SIGN_KEY.equals(entry.getKey()) || value == null || value.length() == 0) {
                continue;
            }
            content.append(entry.getKey()).append('=').append(value).append('&');
        }
        // Example: {b=2, a=1, sign=x, c=} with secret s gives a=1&b=2&secret=s. A null secret
        // still adds "secret=" with nothing after it.
        content.append("secret=").append(secret == null ? "" : secret);
        return DigestUtils.md5Hex(StringUtils.getBytesUtf8(content.toString())).toUpperCase();
    }
}
