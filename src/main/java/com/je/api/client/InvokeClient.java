/*
 * Contract for clients that send a map of parameters to a URL and return the response text, with
 * default timeouts in milliseconds and the method names that implementations compare against.
 */
package com.je.api.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 描述：接口调用客户端接口
 */
public interface InvokeClient {

    int CONNECT_TIMEOUT = 5000;
    int READ_TIMEOUT = 5000;
    String HTTP_METHOD_GET = "get";
    String HTTP_METHOD_POST = "post";

    /**
     * HTTP请求
     */
    String send(String url, Map<String, String> data, String method) throws UnsupportedEncodingException, ClientProtocolException, IOException;
}
