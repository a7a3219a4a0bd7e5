/*
 * Sends a URL-encoded form POST in UTF-8; HttpClientUtil.execute supplies the timeouts and turns
 * I/O failures into IllegalStateException.
 */
package com.je.core.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP 工具（httpclient 4.5）
 */
public class HttpUtils {

    /**
     * POST 表单请求（UTF-8）
     *
     * @param url    地址
     * @param params 表单参数
     * @return 响应文本
     */
    public static String post(String url, Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // A null map posts an empty form.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Fields are written in the map's iteration order.
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return HttpClientUtil.execute(post, StandardCharsets.UTF_8);
    }

}
