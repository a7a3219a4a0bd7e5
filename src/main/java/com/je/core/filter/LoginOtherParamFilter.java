/*
 * Extends the parent form-login filter with stateless JWT access. Any request with a "Bearer "
 * Authorization header is verified, and the principal and credentials cached under the token's
 * subject are placed into the SecurityContext before the parent runs. A successful login stores
 * userName and userCode in the session. When the noSession header is "1", the login instead caches
 * principal and credentials by user code in JwtManager's static maps and returns a JWT in the
 * Authorization header. Both outcomes end with a small JSON body written by toWrite.
 */
package com.je.core.filter;

import com.auth0.jwt.exceptions.AlgorithmMismatchException;
import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.je.api.service.JwtManager;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.security.expand.AuthenticationProcessingExpandFilter;
import com.je.core.security.expand.UsernamePasswordAuthenticationExpand;
import com.je.core.util.SpringContextHolder;
import com.je.rbac.model.EndUser;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.userdetails.UserDetails;

public class LoginOtherParamFilter extends AuthenticationProcessingExpandFilter {

    /**
     * Looked up lazily from the Spring bean "jwtManager" on first use in either doFilterHttp or
     * successfulAuthentication.
     */
    private JwtManager jwtManager;

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request) throws AuthenticationException {
        // The parent's principal must be an EndUser; any other type fails the cast.
        Authentication authentication = super.attemptAuthentication(request);
        EndUser user = (EndUser) authentication.getPrincipal();
        request.getSession().setAttribute("userName", user.getUsername());
        request.getSession().setAttribute("userCode", user.getUserCode());
        // Returns the same principal, credentials and authorities wrapped in the expand token
        // type.
        return new UsernamePasswordAuthenticationExpand(user, authentication.getCredentials(), authentication.getAuthorities());
    }

    @Override
    public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        //获取token的值
        String token = request.getHeader("Authorization");
        // Only headers beginning exactly with "Bearer " are processed; every other request goes
        // straight to the parent unchanged.
        if (token != null && token.startsWith("Bearer ")) {
            if (jwtManager == null) {
                jwtManager = (JwtManager) SpringContextHolder.getBean("jwtManager");
            }
            try {
                // replace removes every occurrence of "Bearer ", not only the leading one.
                Map<String, Claim> jwtInfo = jwtManager.verfiyJwt(token.replace("Bearer ", ""));
                // The subject claim is the cache key, matching the user code used when the token
                // is issued in successfulAuthentication.
                String key = jwtInfo.get("sub").asString();
                //使用缓存中的用户主体和凭证，授予用户自身的权限
                Object principal = JwtManager.USER_PRICIPLES.get(key);
                // If nothing is cached for the subject, no authentication is set and the request
                // still proceeds to the parent.
                if (principal instanceof UserDetails) {
                    GrantedAuthority[] auths = ((UserDetails) principal).getAuthorities();
                    UsernamePasswordAuthenticationExpand authRequest = new UsernamePasswordAuthenticationExpand(principal, JwtManager.USER_CREDENTIALS.get(key), auths);
                    SecurityContextHolder.getContext().setAuthentication(authRequest);
                }
            } catch (AlgorithmMismatchException algorithmMismatchException) {
                // Each JWT verification failure becomes a PlatformException with
                // JE_CORE_API_ERROR; other exceptions propagate unchanged.
                throw new PlatformException("接口API引擎的TOKEN令牌算法错误...", PlatformExceptionEnum.JE_CORE_API_ERROR, algorithmMismatchException);
            } catch (SignatureVerificationException signatureVerificationException) {
                throw new PlatformException("接口API引擎的签名无效处理错误...", PlatformExceptionEnum.JE_CORE_API_ERROR, signatureVerificationException);
            } catch (TokenExpiredException tokenExpiredException) {
                throw new PlatformException("接口API引擎的令牌超时处理错误...", PlatformExceptionEnum.JE_CORE_API_ERROR, tokenExpiredException);
            } catch (InvalidClaimException invalidClaimException) {
                throw new PlatformException("接口API引擎的无效请求异常处理错误...", PlatformExceptionEnum.JE_CORE_API_ERROR, invalidClaimException);
            }
        }
        // The parent filter runs after token handling on every path that does not throw.
        super.doFilterHttp(request, response, chain);
    }

    @Override
    protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) throws IOException {
        super.onSuccessfulAuthentication(request, response, authResult);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) throws IOException, ServletException {
        String noSession = request.getHeader("noSession");
        //返回标志，如果没有返回标志，走使用session的形式
        if (!"1".equals(noSession)) {
            super.successfulAuthentication(request, response, authResult);
            toWrite(response, true, "SUCCESS");
            return;
        }
        //记住密码所需要的Token过期时间，默认不同意记住密码只有两个小时的过期时间，如果需要记住密码，可以延长到一周
        String expiration = request.getParameter("expiration");
        // Two hours is 7,200,000 ms; one week is 604,800,000 ms, still within int range.
        int time = 2 * 60 * 60 * 1000;
        if ("1".equals(expiration)) {
            time = 7 * 24 * 60 * 60 * 1000;
        }
        if (jwtManager == null) {
            jwtManager = (JwtManager) SpringContextHolder.getBean("jwtManager");
        }
        EndUser endUser = (EndUser) authResult.getPrincipal();
        //将用户主体存放到缓存中
        JwtManager.USER_PRICIPLES.put(endUser.getUserCode(), authResult.getPrincipal());
        //存放凭证对象到缓存中
        JwtManager.USER_CREDENTIALS.put(endUser.getUserCode(), authResult.getCredentials());
        //生成Token
        String token = jwtManager.createAuthorizationJwt(endUser.getUserCode(), time);
        response.addHeader("Authorization", token);
        // Lets browser scripts read the Authorization header on cross-origin responses.
        response.addHeader("Access-Control-Expose-Headers", "Authorization");
        toWrite(response, true, "SUCCESS");
    }

    @Override
    protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed) throws IOException {
        super.onUnsuccessfulAuthentication(request, response, failed);
    }

    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed) throws IOException, ServletException {
        String noSession = request.getHeader("noSession");
        if (!"1".equals(noSession)) {
            super.unsuccessfulAuthentication(request, response, failed);
        } else {
            // Without a session the parent's failure handling is skipped and only the JSON failure
            // body is returned.
            toWrite(response, false, "FAIL");
        }
    }

    //处理返回前端信息
    private void toWrite(HttpServletResponse response, boolean success, String message) throws IOException {
        // Writes {"success":…,"obj":…} as text/html in UTF-8 and closes the writer, so nothing
        // more can be written to the response.
        JSONObject resultObject = new JSONObject();
        resultObject.put("success", success);
        resultObject.put("obj", message);
        response.setContentType("text/html;charset=UTF-8");
        Writer writer = response.getWriter();
        writer.write(resultObject.toString());
        writer.flush();
        writer.close();
    }
}
