/*
 * Signs each request with an app key and secret, then delegates to an inner CommonHttpClient built
 * with the given or default timeouts. The caller's map is changed in place, so it must be mutable:
 * timestamp and app_key are put first, SignUtil.createSign computes the signature over the map
 * including them, and the result is put as sign.
 */
package com.je.api.client;

import com.je.api.util.SignUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 描述：KEY、SECRECT HTTP请求
 */
public class HttpMd5Client extends CommonHttpClient {

    private String appKey;
    private String secret;
    private CommonHttpClient client;

    public HttpMd5Client(String appKey, String secret) {
        this.appKey = appKey;
        this.secret = secret;
        client = new CommonHttpClient();
    }

    public HttpMd5Client(String appKey, String secret, Integer connectTimeout, Integer readTimeout) {
        this.appKey = appKey;
        this.secret = secret;
        client = new CommonHttpClient(connectTimeout, readTimeout);
    }

    @Override
    public String send(String url, Map<String, String> data, String method) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        data.put("app_key", appKey);
        String sign = SignUtil.createSign(data, secret);
        data.put("sign", sign);
        return client.send(url, data, method);
    }
}
