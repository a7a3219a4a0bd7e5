/*
 * Decides for each request whether to let it through. Paths matching a noFilters pattern pass at
 * once. Otherwise a cached token user is tried first, and only for paths outside tokenFilters is
 * the Spring Security authentication tried next. A request for which no user is found gets a 401
 * JSON body and the chain stops there. The two pattern sets are static, shared by all instances
 * and read on every request, so they can be filled or changed while the filter is running.
 */
package com.je.core.filter;

import com.je.cache.service.rbac.TokenUserCacheManager;
import com.je.core.util.SecurityUserHolder;
import com.je.rbac.model.EndUser;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.springframework.security.Authentication;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 登录校验过滤器：请求的地址（去掉上下文路径，Ant 风格匹配）
 * <ul>
 * <li>在 {@link #noFilters} 中：不校验，直接放行；</li>
 * <li>在 {@link #tokenFilters} 中：必须带有效的登录令牌 tokenId（请求头或参数）；</li>
 * <li>其它地址：须已登录，会话中有 Spring Security 认证的用户，或带有效的登录令牌。</li>
 * </ul>
 * 两组地址由 SysContextListener 启动时从 security-url.xml 与系统变量 JE_SYS_URLPATTERN 读入。
 * 未登录时回应 401 与 JSON：{"success":false,"code":"NOLOGIN","obj":"..."}
 */
public class SessionFilter extends OncePerRequestFilter {

    /**
     * 不需要登录的地址
     */
    public static final Set<String> noFilters = new CopyOnWriteArraySet<String>();
    /**
     * 以登录令牌访问的地址
     */
    public static final Set<String> tokenFilters = new CopyOnWriteArraySet<String>();

    private static final AntPathMatcher matcher = new AntPathMatcher();

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        // Servlet path plus path info is the request path without the context path or query
        // string; with the servlet mapped at /, a request for /je/login?x=1 under any context
        // gives /je/login.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        // Checked before any user lookup, so listed paths never touch the token cache or the
        // session.
        if (matches(noFilters, path)) {
            filterChain.doFilter(request, response);
            return;
        }
        // A valid token admits any path, including paths outside tokenFilters.
        boolean login = getTokenUser(request) != null;
        // For token paths the session is never consulted, so a user logged in only by session and
        // without a token gets the 401.
        if (!login && !matches(tokenFilters, path)) {
            login = getSessionUser(request) != null;
        }
        if (login) {
            filterChain.doFilter(request, response);
        } else {
            writeNoLogin(response);
        }
    }

    private boolean matches(Set<String> patterns, String path) {
        // Iterating a CopyOnWriteArraySet walks a snapshot, so patterns added at the same time
        // cause no ConcurrentModificationException.
        for (String pattern : patterns) {
            // An exact string match is tried before the Ant match, and the first pattern that
            // matches ends the loop.
            if (pattern.equals(path) || matcher.match(pattern, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 令牌对应的登录用户
     */
    private EndUser getTokenUser(HttpServletRequest request) {
        String token = SecurityUserHolder.getToken(request);
        // Without a token there is no cache lookup; whatever the cache returns is used as it is,
        // and only a non-null user counts as logged in.
        return token == null ? null : TokenUserCacheManager.getCacheValue(token);
    }

    /**
     * 会话中（或当前线程里）Spring Security 认证的用户
     */
    private EndUser getSessionUser(HttpServletRequest request) {
        // The thread's security context is read first; only when it holds no authentication is the
        // context stored in the session under Spring Security's key read directly.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            // getSession(false) never creates a session, so a request without a session does not
            // start one just to be rejected.
            HttpSession session = request.getSession(false);
            Object context = session == null ? null : session.getAttribute(HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY);
            if (context instanceof SecurityContext) {
                authentication = ((SecurityContext) context).getAuthentication();
            }
        }
        // A principal that is not an EndUser, such as a plain user-name string, counts as not
        // logged in even when authenticated.
        if (authentication != null && authentication.isAuthenticated() && authentication.getPrincipal() instanceof EndUser) {
            return (EndUser) authentication.getPrincipal();
        }
        return null;
    }

    private void writeNoLogin(HttpServletResponse response) throws IOException {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("code", "NOLOGIN");
        result.put("obj", "登录已失效，请重新登录!");
        // Status and content type are set before getWriter, so the writer encodes the message as
        // UTF-8; the chain is never called, so the target is not reached.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        Writer writer = response.getWriter();
        writer.write(result.toString());
        writer.flush();
    }
}
