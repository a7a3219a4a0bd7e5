/*
 * Finds the logged-in EndUser for the current thread and derives values from it. getCurrentUser
 * tries, in order, the Spring Security context, the token cache keyed by the tokenId the request
 * carries, and the security context stored in the HTTP session, returning the first EndUser found.
 * getCurrentInfo turns a user into the variable map that StringUtil.codeToValue reads; the rest
 * supply the token, a fixed system user and login error texts.
 */
package com.je.core.util;

import com.je.cache.service.rbac.TokenUserCacheManager;
import com.je.rbac.model.Department;
import com.je.rbac.model.EndUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前登录用户的持有者。
 * <p>
 * 登录有两种方式：
 * <ul>
 * <li>表单登录（LoginOtherParamFilter）或 API 的 JWT 令牌：用户放在 Spring Security 的
 * {@link SecurityContextHolder} 中（表单登录的还保存在会话中），主体为 {@link EndUser}；</li>
 * <li>令牌登录（LoginServiceImpl 的 login/checkUser）：用户以 tokenId 为键放在 {@link TokenUserCacheManager}，
 * 前端每次请求时在请求头或参数 {@value #TOKEN_KEY} 中带上 tokenId。</li>
 * </ul>
 */
public class SecurityUserHolder {

    /**
     * 请求中携带令牌的请求头 / 参数名
     */
    private static final String TOKEN_KEY = "tokenId";

    /**
     * 取得当前登录用户，未登录时返回 null
     */
    public static EndUser getCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The principal can be something other than an EndUser, such as a plain string, so the
        // type check rather than a null check decides a hit.
        if (authentication != null && authentication.getPrincipal() instanceof EndUser) {
            return (EndUser) authentication.getPrincipal();
        }
        String token = getToken();
        if (StringUtil.isNotEmpty(token)) {
            // A token the cache does not know falls through to the session lookup rather than
            // ending the search.
            EndUser tokenUser = TokenUserCacheManager.getCacheValue(token);
            if (tokenUser != null) {
                return tokenUser;
            }
        }
        // 请求未经过 Spring Security 的过滤器链时，从会话中保存的认证信息取
        HttpServletRequest request = getRequest();
        // getSession(false) reads an existing session without creating one, so this lookup never
        // starts a session; outside a request both stay null.
        HttpSession session = request == null ? null : request.getSession(false);
        Object context = session == null ? null : session.getAttribute(HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY);
        if (context instanceof SecurityContext) {
            Authentication sessionAuthentication = ((SecurityContext) context).getAuthentication();
            if (sessionAuthentication != null && sessionAuthentication.getPrincipal() instanceof EndUser) {
                return (EndUser) sessionAuthentication.getPrincipal();
            }
        }
        return null;
    }

    /**
     * 取得当前登录用户所在的部门
     */
    public static Department getCurrentUserDept() {
        EndUser currentUser = getCurrentUser();
        return currentUser == null ? null : currentUser.getDept();
    }

    /**
     * 取得当前请求携带的登录令牌（请求头优先，其次请求参数），不在请求中或没有令牌时返回 null
     */
    public static String getToken() {
        // Outside a servlet request thread there is no request, so the result is null.
        HttpServletRequest request = getRequest();
        return request == null ? null : getToken(request);
    }

    /**
     * 取得请求携带的登录令牌（请求头优先，其次请求参数），没有令牌时返回 null
     */
    public static String getToken(HttpServletRequest request) {
        String token = request.getHeader(TOKEN_KEY);
        if (StringUtil.isEmpty(token)) {
            token = request.getParameter(TOKEN_KEY);
        }
        // A blank header falls back to the parameter; the token is trimmed, so " abc " gives
        // "abc".
        return StringUtil.isEmpty(token) ? null : token.trim();
    }

    /**
     * 系统用户：系统自动发出的消息、日志等以它为操作人
     */
    public static EndUser getSystem() {
        // Builds a new object on each call, so a caller changing it does not affect other callers.
        EndUser system = new EndUser();
        system.setUserId("SYSTEM");
        system.setUserCode("SYSTEM");
        system.setUsername("系统");
        return system;
    }

    /**
     * 用户变量：模版与 SQL 中用 {@USER_ID@} 这样的形式引用
     *
     * @param currentUser 用户，为 null 时只有时间变量
     * @return 变量编码 -> 值
     */
    public static Map<String, Object> getCurrentInfo(EndUser currentUser) {
        Map<String, Object> values = new HashMap<String, Object>();
        // One Date feeds both entries, so the date and the time always agree.
        Date now = new Date();
        values.put("@NOW_DATE@", DateUtils.formatDate(now));
        values.put("@NOW_TIME@", DateUtils.formatDateTime(now));
        // Without a user only the two time variables exist, so user codes then stay unmatched in
        // codeToValue.
        if (currentUser == null) {
            return values;
        }
        values.put("@USER_ID@", currentUser.getUserId());
        values.put("@USER_CODE@", currentUser.getUserCode());
        values.put("@USER_NAME@", currentUser.getUsername());
        values.put("@DEPT_ID@", currentUser.getDeptId());
        values.put("@DEPT_CODE@", currentUser.getDeptCode());
        values.put("@DEPT_NAME@", currentUser.getDeptName());
        values.put("@USER_JTGSID@", currentUser.getJtgsId());
        values.put("@ZH_ID@", currentUser.getZhId());
        values.put("@IS_MANAGER@", currentUser.getIsManager());
        // 监管部门编码，按 SQL IN 子句的形式给出：'A','B'
        String monitorDeptCode = currentUser.getMonitorDeptCode();
        String monitorDepts = "";
        if (StringUtil.isNotEmpty(monitorDeptCode)) {
            // Each code is trimmed, so "A, B" gives A and B before they are joined.
            String[] codes = monitorDeptCode.split(",");
            for (int i = 0; i < codes.length; i++) {
                codes[i] = codes[i].trim();
            }
            monitorDepts = ArrayUtils.buildStringInSqlByArray(codes);
        }
        // Always present for a user, as an empty string when there are no monitored departments.
        values.put("@USER_MONITORDEPT@", monitorDepts);
        return values;
    }

    /**
     * 登录失败编码对应的提示信息
     *
     * @param errorCode 错误编码
     */
    public static String getLoginError(String errorCode) {
        // Unknown or null codes, matched by equals, give the generic login failure text.
        if ("ERRORCODE".equals(errorCode)) {
            return "验证码错误!";
        } else if ("ERRORLOGINKEY".equals(errorCode)) {
            return "登录密钥不存在!";
        } else if ("INVALIDLOGINKEY".equals(errorCode)) {
            return "登录密钥已过期!";
        } else if ("ERRORPASSWORD".equals(errorCode)) {
            return "帐号或密码错误!";
        } else if ("DISABLED".equals(errorCode)) {
            return "帐号已被禁用!";
        } else if ("NOSYS".equals(errorCode)) {
            return "该帐号不是系统用户，不能登录!";
        } else if ("INVALID".equals(errorCode)) {
            return "帐号已失效!";
        } else if ("ERRORDEPT".equals(errorCode)) {
            return "帐号未分配部门!";
        }
        return "登录失败!";
    }

    private static HttpServletRequest getRequest() {
        // RequestContextHolder keeps attributes per thread; anything but servlet request
        // attributes, including none at all, yields null.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest();
        }
        return null;
    }

}
