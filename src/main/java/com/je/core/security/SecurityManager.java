package com.je.core.security;

import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

/**
 * 安全管理：Spring Security 的用户来源
 */
public interface SecurityManager extends UserDetailsService {

    /**
     * 根据登录名（及登录参数）加载登录用户
     */
    @Override
    EndUser loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException;

    /**
     * 受保护的地址与其权限
     */
    Map<String, String> loadUrlAuthorities();

    /**
     * 根据人员构造当前用户（部门、角色、岗位，j_deptId 以 _PROXY 结尾时为代理登录）
     */
    EndUser buildCurrentUser(DynaBean user, String j_deptId, Session session);

    /**
     * 登录请求的参数（参数名 -> String[]），供 loadUserByUsername 读取
     */
    void setParams(Map<String, Object> params);

    /**
     * 登录请求
     */
    void setRequest(HttpServletRequest request);
}
