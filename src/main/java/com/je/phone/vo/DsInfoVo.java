/*
 * Bundles a data-source call's declared parameter values with the current HTTP request, so the
 * configured bean method receives both through one argument instead of a fixed signature.
 */
package com.je.phone.vo;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

/**
 * 手机端数据源调用的参数：作为唯一参数传给数据源所配置的 Bean 方法
 */
public class DsInfoVo {

    /** 数据源声明的参数（参数名 -> 请求中的值） */
    private JSONObject params;
    /** 本次请求 */
    private HttpServletRequest request;

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
