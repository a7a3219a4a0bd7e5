package com.je.api.service;

import com.auth0.jwt.exceptions.JWTCreationException;
import com.auth0.jwt.interfaces.Claim;
import com.je.rbac.model.EndUser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Jwt令牌管理接口
 */
public interface JwtManager {
	/**
	 * Prefix that createAuthorizationJwt puts before the token. verfiyJwt takes the bare token, so
	 * callers must strip "Bearer " first.
	 */
	public final static String AUTHORIZATION_PRE = "Bearer ";
	/**
	 * Interface fields are implicitly static and final, so each map is one instance shared by the
	 * whole JVM. Only the reference is final; the contents can still change.
	 */
	public static final Map<String,Object> USER_PRICIPLES = new HashMap<String,Object>();
	public static final Map<String,Object> USER_CREDENTIALS = new HashMap<String,Object>();
	
	/**
	 * 创建JeToken
	 * @param data JeToken附带信息
	 * @return 返回创建的JeToken
	 * @throws IllegalArgumentException
	 * @throws JWTCreationException
	 * @throws UnsupportedEncodingException
	 */
	public String createJwt(Map<String,String> data) throws IllegalArgumentException, JWTCreationException, UnsupportedEncodingException;
	
	/**
	 * 创建JWTToken 专用于登录
	 * @param username 用户名
	 * @param expiration 过期时间
	 * @return 
	 * @throws IllegalArgumentException
	 * @throws JWTCreationException
	 * @throws UnsupportedEncodingException
	 */
	public String createAuthorizationJwt(String username,int expiration) throws IllegalArgumentException, JWTCreationException, UnsupportedEncodingException;
	
	/**
	 * 验证JeToken携带的信息
	 * @param token JeToken
	 * @return 返回JeToken中的信息
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	public Map<String, Claim> verfiyJwt(String token) throws IllegalArgumentException, UnsupportedEncodingException;
	
	/**
	 * 查询用户信息
	 * @param username 用户名
	 * @return
	 */
	public EndUser findEndUser(String username);
}
