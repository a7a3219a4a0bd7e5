/*
 * Carries a login's principal and credentials. It reports its name as the user's login code when
 * the principal is an EndUser with a non-null code; otherwise the name comes from the parent
 * token.
 */
package com.je.core.security.expand;

import com.je.rbac.model.EndUser;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * 用户名密码认证令牌：主体为登录用户 {@link EndUser} 时，认证名取其登录编码（USERCODE），
 * 而不是 {@link EndUser#getUsername()} 给出的姓名
 */
public class UsernamePasswordAuthenticationExpand extends UsernamePasswordAuthenticationToken {

    private static final long serialVersionUID = 1L;

    /**
     * 未认证的登录请求
     */
    public UsernamePasswordAuthenticationExpand(Object principal, Object credentials) {
        // The two-argument form gives a token that is not yet authenticated, as the login filter
        // creates it.
        super(principal, credentials);
    }

    /**
     * 已认证的令牌
     */
    public UsernamePasswordAuthenticationExpand(Object principal, Object credentials, GrantedAuthority[] authorities) {
        // The form with authorities gives an authenticated token.
        super(principal, credentials, authorities);
    }

    @Override
    public String getName() {
        Object principal = getPrincipal();
        // For example, an EndUser whose getUserCode returns "admin" gives getName "admin". With a
        // null code, or a principal that is not an EndUser, the superclass decides.
        if (principal instanceof EndUser && ((EndUser) principal).getUserCode() != null) {
            return ((EndUser) principal).getUserCode();
        }
        return super.getName();
    }
}
