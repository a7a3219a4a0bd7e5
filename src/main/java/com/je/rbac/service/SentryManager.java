package com.je.rbac.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 岗位管理
 */
public interface SentryManager {

    /**
     * 保存岗位（同时建立岗位角色）
     */
    DynaBean doSave(DynaBean dynaBean);

    /**
     * 修改岗位
     */
    void doUpdate(DynaBean dynaBean);

    /**
     * 同步人员的岗位冗余信息
     */
    void syncUserInfo(List<DynaBean> users);

    /**
     * 删除（deleteFlag 为真）或禁用岗位，返回影响数
     */
    Integer doRemove(String ids, Boolean deleteFlag);

    /**
     * 启用岗位，返回影响数
     */
    Integer doEnabled(String ids);

    /**
     * 为岗位导入人员
     */
    void implUsers(String userIds, String sentryId);

    /**
     * 从岗位移除人员
     */
    void removeUsers(String userIds, String sentryId);

    /**
     * 移动岗位
     */
    DynaBean sentryMove(DynaBean dynaBean, HttpServletRequest request);
}
