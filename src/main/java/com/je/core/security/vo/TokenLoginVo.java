/*
 * Wraps the login request so it can be passed as the single argument of a configured bean method.
 */
package com.je.core.security.vo;

import javax.servlet.http.HttpServletRequest;

/**
 * 令牌登录（loginType=TOKEN）与单点登录时，交给系统变量 JE_CORE_TOKENBEAN / JE_CORE_SSOBEAN
 * 所指 bean 的方法的参数：由它从登录请求中解析出登录人的主键（USERID）
 */
public class TokenLoginVo {

    /**
     * 登录请求
     */
    private HttpServletRequest request;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
