/*
 * Adds a jetoken header carrying the given token to every request by delegating to an inner
 * CommonHttpClient that holds the header.
 */
package com.je.api.client;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;

/**
 * 描述：凭证HTTP请求
 */
public class HttpTokenClient extends CommonHttpClient {

    private Header tokenHeader;
    /**
     * These fields only record the constructor arguments; the setters do not change the inner
     * client, whose RequestConfig was already built when it was constructed.
     */
    private Integer connectTimeout;
    private Integer readTimeout;
    private CommonHttpClient client;

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Uses the 5000 ms default timeouts, and the timeout fields here stay null.
     */
    public HttpTokenClient(String token) {
        this.tokenHeader = new BasicHeader("jetoken", token);
        client = new CommonHttpClient();
        client.addHeader(tokenHeader);
    }

    public HttpTokenClient(Integer connectTimeout, Integer readTimeout, String token) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.tokenHeader = new BasicHeader("jetoken", token);
        client = new CommonHttpClient(connectTimeout, readTimeout);
        client.addHeader(this.tokenHeader);
    }

    @Override
    public String send(String url, Map<String, String> data, String method) throws ClientProtocolException, IOException {
        // The data map is sent unchanged, and any exception from the inner client propagates.
        return client.send(url, data, method);
    }
}
