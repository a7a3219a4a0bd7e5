package com.je.core.security.service;

import com.je.core.result.BaseRespResult;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

/**
 * 登录服务（令牌方式登录）
 */
public interface LoginService {

    /**
     * 登录，成功返回令牌
     */
    BaseRespResult<String> login(HttpServletRequest request);

    /**
     * 多账号（多部门、代理）登录时选择账号
     */
    BaseRespResult<String> checkUser(HttpServletRequest request);

    /**
     * 根据人员构造用户信息
     */
    EndUser buildUserInfo(DynaBean user);

    /**
     * 写入缓存中的登录日志
     */
    void doCheckLoginLog();

    /**
     * 记录登录日志
     */
    void doLoginLog(EndUser currentUser, JSONObject loginInfo);

    /**
     * 退出登录
     */
    void logOut(String tokenId);
}
