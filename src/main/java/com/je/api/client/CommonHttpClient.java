/*
 * Sends a map of form parameters to a URL by GET or POST with Apache HttpClient and returns the
 * response body as UTF-8 text. Each instance owns one client, a list of headers and a
 * RequestConfig built once in init from the connect and read timeouts. Headers added with
 * addHeader are attached to every later request. HttpMd5Client and HttpTokenClient wrap a separate
 * CommonHttpClient instance instead of using their inherited one.
 */
package com.je.api.client;

import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 描述： 通用HTTP调用
 */
public class CommonHttpClient implements InvokeClient {

    private HttpClient httpClient;
    private List<Header> httpHeaders;
    private RequestConfig requestConfig;
    private Integer connectTimeout;
    private Integer readTimeout;

    public CommonHttpClient() {
        init();
    }

    public CommonHttpClient(Integer connectTimeout, Integer readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        init();
    }


    private void init() {
        httpClient = new DefaultHttpClient();
        httpHeaders = new ArrayList<Header>();
        // A null timeout, as left by the no-argument constructor, falls back to the 5000 ms
        // defaults from InvokeClient; the wait for a pooled connection is fixed at 5000 ms either
        // way.
        if (null == connectTimeout) connectTimeout = CONNECT_TIMEOUT;
        if (null == readTimeout) readTimeout = READ_TIMEOUT;
        requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).setConnectionRequestTimeout(5000).build();
    }

    public void addHeader(Header header) {
        this.httpHeaders.add(header);
    }

    /**
     * Copies every map entry into a name/value pair, builds the request for the given method with
     * the shared config and headers, and executes it. The method must equal lowercase "post" or
     * "get" exactly; any other value, including "POST", throws a PlatformException before anything
     * is sent.
     */
    @Override
    public String send(String url, Map<String, String> data, String method) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Set<String> keys = data.keySet();
        NameValuePair nameValuePair = null;
        for (String key : keys) {
            params.add(new BasicNameValuePair(key, data.get(key)));
        }
        HttpUriRequest reqMethod = null;
        if (HTTP_METHOD_POST.equals(method)) {
            // For POST the builder turns the parameters into a URL-encoded form body; for GET they
            // are appended to the URL query string.
            RequestBuilder builder = RequestBuilder.post(url).setConfig(requestConfig).addParameters(params.toArray(new BasicNameValuePair[params.size()]));
            for (Header header : httpHeaders) {
                builder.addHeader(header);
            }
            reqMethod = builder.build();
        } else if (HTTP_METHOD_GET.equals(method)) {
            RequestBuilder builder = RequestBuilder.get(url).setConfig(requestConfig).addParameters(params.toArray(new BasicNameValuePair[params.size()]));
            for (Header header : httpHeaders) {
                builder.addHeader(header);
            }
            reqMethod = builder.build();
        } else {
            throw new PlatformException("--------------------API调用非法参数，URL：" + url + " METHOD：" + method + "-------------------", PlatformExceptionEnum.JE_CORE_API_ERROR);
        }
        HttpResponse response = httpClient.execute(reqMethod);
        // Only status 200 counts as success. Other codes, including other 2xx codes, throw, and
        // their body is discarded.
        if (response.getStatusLine().getStatusCode() == 200) {
            HttpEntity resEntity = response.getEntity();
            String message = EntityUtils.toString(resEntity, "utf-8");
            return message;
        } else {
            // Consuming the entity releases the connection before the exception is thrown.
            EntityUtils.consume(response.getEntity());
            throw new PlatformException("--------------------网络请求失败，请求地址为：" + url + "-------------------", PlatformExceptionEnum.JE_CORE_API_ERROR);
        }

    }

}
