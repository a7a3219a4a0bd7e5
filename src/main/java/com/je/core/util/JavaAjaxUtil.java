/*
 * Sends GET, form POST and XML POST requests built from plain strings through
 * HttpClientUtil.execute. Each call gets the shared timeouts, and failures surface as
 * IllegalStateException, except in sendPostCatch. Parameters arrive as ready-made query text and
 * are not encoded here.
 */
package com.je.core.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 服务端发起的 HTTP 请求（httpclient 4.5），返回响应的文本
 */
public class JavaAjaxUtil {

    /**
     * GET 请求
     *
     * @param url    地址
     * @param params 查询参数（a=1&amp;b=2），可为空
     */
    public static String sendGet(String url, String params) {
        String fullUrl = url;
        if (StringUtil.isNotEmpty(params)) {
            fullUrl = url + (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + params;
        }
        return HttpClientUtil.execute(new HttpGet(fullUrl), StandardCharsets.UTF_8);
    }

    /**
     * POST 表单请求
     *
     * @param url     地址
     * @param params  表单参数（a=1&amp;b=2），可为空
     * @param request 当前请求（按它的字符集编码参数，为空时用 UTF-8）
     */
    public static String sendPost(String url, String params, HttpServletRequest request) {
        Charset charset = StandardCharsets.UTF_8;
        if (request != null && StringUtil.isNotEmpty(request.getCharacterEncoding())) {
            // An unknown encoding name on the request makes Charset.forName throw.
            charset = Charset.forName(request.getCharacterEncoding());
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(params == null ? "" : params,
                ContentType.create("application/x-www-form-urlencoded", charset)));
        // The same charset encodes the body and decodes the response.
        return HttpClientUtil.execute(post, charset);
    }

    /**
     * POST 表单请求，出错时不抛出异常，返回空串
     */
    public static String sendPostCatch(String url, String params, HttpServletRequest request) {
        try {
            return sendPost(url, params, request);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * POST XML 请求（UTF-8）
     *
     * @param url 地址
     * @param xml XML 内容
     */
    public static String sendPost4Xml(String url, String xml) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(xml == null ? "" : xml, ContentType.create("text/xml", StandardCharsets.UTF_8)));
        return HttpClientUtil.execute(post, StandardCharsets.UTF_8);
    }

}
