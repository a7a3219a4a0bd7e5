package com.je.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 工具（httpclient 4.5）
 */
public class HttpUtils {

    private static final RequestConfig CONFIG = RequestConfig.custom()
            .setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(30000).build();

    /**
     * POST 表单请求（UTF-8）
     *
     * @param url    地址
     * @param params 表单参数
     * @return 响应文本
     */
    public static String post(String url, Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        HttpPost post = new HttpPost(url);
        post.setConfig(CONFIG);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            if (response.getEntity() == null) {
                return "";
            }
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("请求[" + url + "]失败：" + e.getMessage(), e);
        }
    }

}
