/*
 * Issues and checks HS256-signed JWTs and looks up end users by user code. Both token builders and
 * the verifier take their HMAC key from the jwt.secret config variable on each call, so tokens
 * from either builder pass verfiyJwt. createJwt carries caller-supplied string claims under a
 * fixed subject. createAuthorizationJwt carries a username subject with an expiry.
 */
package com.je.api.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 生成JWT
 */
@Service("jwtManager")
public class JwtManagerImpl implements JwtManager {

    private static final String SECRET_VAR = "jwt.secret"; // 密钥(配置文件变量)
    /**
     * Shared static header for every token, filled once by the static block and only read
     * afterwards.
     */
    private static final Map<String, Object> headerClaims = new HashMap<String, Object>();

    static {
        headerClaims.put("typ", "JWT");
        headerClaims.put("alg", "HS256");
    }

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private com.je.core.security.SecurityManager securityManager;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Override
    public String createJwt(Map<String, String> data) throws IllegalArgumentException, JWTCreationException, UnsupportedEncodingException {
        JWTCreator.Builder builder = JWT.create().withHeader(headerClaims); // 加入头参数
        Set<Map.Entry<String, String>> entrySet = data.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            // The subject and issued-at are set after this loop, so a "sub" or "iat" entry in data
            // is replaced by them.
            builder.withClaim(entry.getKey(), entry.getValue());
        }
        // 主题
        String token = builder.withSubject("jetoken")
                .withIssuedAt(new Date())
                .sign(Algorithm.HMAC256(WebUtils.getConfigVar(SECRET_VAR)));
        return token;
    }

    @Override
    public String createAuthorizationJwt(String username, int expiration) throws IllegalArgumentException, JWTCreationException, UnsupportedEncodingException {
        JWTCreator.Builder builder = JWT.create().withHeader(headerClaims); // 加入头参数
        Date currentDate = new Date(System.currentTimeMillis());
        // 主题
        String token = builder.withSubject(username)
                .withExpiresAt(new Date(currentDate.getTime() + expiration))
                .withIssuedAt(currentDate)
                .sign(Algorithm.HMAC256(WebUtils.getConfigVar(SECRET_VAR)));
        // The returned string carries AUTHORIZATION_PRE, so callers must strip it before handing
        // the token to verfiyJwt.
        return AUTHORIZATION_PRE + token;
    }

    @Override
    public Map<String, Claim> verfiyJwt(String token) throws IllegalArgumentException, UnsupportedEncodingException {
        // 使用HMAC256算法
        JWTVerifier jwtVerifier = JWT.require(Algorithm.HMAC256(WebUtils.getConfigVar(SECRET_VAR))).build();
        DecodedJWT jwt = null;
        // 校验并解码
        jwt = jwtVerifier.verify(token);
        return jwt.getClaims();
    }

    @Override
    public EndUser findEndUser(String username) {
        // 转义反斜杠和单引号，防止SQL注入
        String safeUsername = StringUtil.escapeSql(username);
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERCODE='" + safeUsername + "'");
        EndUser user = null;
        if(!users.isEmpty()){
            // Only the first matching row is used; with no match the method returns null.
            user = securityManager.buildCurrentUser(users.iterator().next(),"", null);
        }
        return user;
    }

}
