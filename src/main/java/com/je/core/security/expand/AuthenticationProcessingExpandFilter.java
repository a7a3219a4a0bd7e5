/*
 * Handles a form login by authenticating the username and password while a copy of the request's
 * parameters and the request itself are set on the shared SecurityManager bean, so the user source
 * can read the extra login fields during the call. The manager is looked up from the Spring
 * context on first use. Its params and request are reset in a finally block once authentication
 * returns or throws.
 */
package com.je.core.security.expand;

import com.je.core.security.SecurityManager;
import com.je.core.util.SpringContextHolder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilter;
import org.springframework.security.util.TextUtils;

/**
 * 表单登录过滤器：除用户名、密码外，把登录请求的其它参数（j_dept 部门、loginType 登录方式、
 * phonemumber、j_code 验证码、code/state 第三方授权码、jekey ...）与请求本身交给用户来源
 * {@link SecurityManager}（bean "securityManager"），再按用户名密码认证
 */
public class AuthenticationProcessingExpandFilter extends AuthenticationProcessingFilter {

    private SecurityManager securityManager;

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request) throws AuthenticationException {
        String username = obtainUsername(request);
        String password = obtainPassword(request);
        // A null username or password becomes an empty string, so trim and the token never see
        // null. Only the username is trimmed; the password is passed on as typed.
        if (username == null) {
            username = "";
        }
        if (password == null) {
            password = "";
        }
        username = username.trim();

        UsernamePasswordAuthenticationExpand authRequest = new UsernamePasswordAuthenticationExpand(username, password);
        HttpSession session = request.getSession(false);
        // The HTML-escaped username is stored only when a session already exists or the filter is
        // allowed to create one.
        if (session != null || getAllowSessionCreation()) {
            request.getSession().setAttribute(SPRING_SECURITY_LAST_USERNAME_KEY, TextUtils.escapeEntities(username));
        }
        setDetails(request, authRequest);

        SecurityManager manager = getSecurityManager();
        // 用户来源是单例，登录参数放在它身上：同一时刻只让一个登录使用它
        synchronized (manager) {
            // The parameter map is copied into a new HashMap, whose values are String[] as the
            // request gives them.
            manager.setParams(new HashMap<String, Object>(request.getParameterMap()));
            manager.setRequest(request);
            try {
                return getAuthenticationManager().authenticate(authRequest);
            } finally {
                // Resetting to an empty map and a null request in finally keeps a later login from
                // reading this request's fields, even when authenticate throws.
                manager.setParams(new HashMap<String, Object>());
                manager.setRequest(null);
            }
        }
    }

    private SecurityManager getSecurityManager() {
        // Fetched from the Spring context on first use and then kept in the field.
        if (securityManager == null) {
            securityManager = (SecurityManager) SpringContextHolder.getBean("securityManager");
        }
        return securityManager;
    }
}
