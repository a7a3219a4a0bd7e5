/*
 * Runs Apache httpclient requests and returns the response body as text. Public methods build the
 * request and hand it to execute or send. send applies the shared timeouts, opens a fresh client
 * for that one call and decodes the body with the given charset. HttpUtils and JavaAjaxUtil also
 * send through execute.
 */
package com.je.core.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 调用第三方开放接口（钉钉、企业微信等）的 HTTP 工具，httpclient 4.5，UTF-8
 */
public class HttpClientUtil {

    /**
     * Values are in milliseconds: 10 s to connect, 10 s to get a connection from the pool, and 30
     * s of socket silence while reading.
     */
    private static final RequestConfig CONFIG = RequestConfig.custom()
            .setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(30000).build();

    /**
     * 以 JSON 为请求体的 POST 请求
     *
     * @param url  地址
     * @param json JSON 内容
     * @return 响应文本
     */
    public static String HttpPostWithJson(String url, String json) {
        HttpPost post = new HttpPost(url);
        // ContentType.APPLICATION_JSON carries UTF-8; a null json posts an empty body.
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, StandardCharsets.UTF_8);
    }

    /**
     * GET 请求
     *
     * @param url 地址（含查询参数）
     * @return 响应文本
     * @throws IOException 请求失败
     */
    public static String HttpDoGet(String url) throws IOException {
        // This calls send directly, so an I/O failure reaches the caller as a checked IOException.
        return send(new HttpGet(url), StandardCharsets.UTF_8);
    }

    /**
     * 发送请求（本包的 HTTP 工具共用），返回按 charset 解码的响应文本；请求失败时抛出 IllegalStateException
     */
    static String execute(HttpRequestBase request, Charset charset) {
        try {
            return send(request, charset);
        } catch (IOException e) {
            // Wrapping means callers need no throws clause, and the message names the URI.
            throw new IllegalStateException("请求[" + request.getURI() + "]失败：" + e.getMessage(), e);
        }
    }

    private static String send(HttpRequestBase request, Charset charset) throws IOException {
        request.setConfig(CONFIG);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            if (response.getEntity() == null) {
                return "";
            }
            return EntityUtils.toString(response.getEntity(), charset);
        }
    }

}
