/*
 * Declares the user service: saving and updating users with their department, position and role
 * links, moving them between departments, removal and enabling, lookups by id, role, position and
 * department, leader and subordinate info, token and cache clearing, and tenant default roles.
 * Removal, enabling and batch lookup take comma-separated id strings; save and update also receive
 * the HTTP request.
 */
package com.je.rbac.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.UserLeader;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 人员管理
 */
public interface UserManager {

    /**
     * 保存人员（处理部门、岗位、角色关系，设置默认密码）
     */
    DynaBean doSave(DynaBean dynaBean, HttpServletRequest request);

    /**
     * 修改人员
     */
    void doUpdate(DynaBean dynaBean, HttpServletRequest request);

    /**
     * 调整人员所在部门
     */
    void doUpdateDept(String ids, String deptId);

    /**
     * 删除人员
     */
    void doRemove(String ids, Boolean deleteFlag);

    /**
     * 启用人员
     */
    void doEnabled(String ids);

    /**
     * 加载人员的岗位参数
     */
    List<DynaBean> loadSentryParams(String sentryIds, String userId);

    /**
     * 加载人员查询树信息
     */
    List<JSONTreeNode> loadQueryInfo();

    /**
     * 加载部门人员树
     */
    JSONTreeNode loadDeptInfo(String whereSql);

    /**
     * Takes a single role id, unlike the comma-separated id strings used by removal and enabling.
     */
    List<DynaBean> getUsersByRole(String roleId);

    /**
     * Takes one position id and returns user rows as DynaBeans.
     */
    List<DynaBean> getUserBySentry(String sentryId);

    /**
     * Takes one department id and returns user rows as DynaBeans.
     */
    List<DynaBean> getUserByDept(String deptId);

    /**
     * 根据主键取人员（先取缓存）
     */
    DynaBean getUserById(String userId);

    /**
     * 根据主键构造用户信息
     */
    EndUser getUserInfoById(String userId);

    /**
     * 未知用户
     */
    EndUser getUnknowUser();

    /**
     * 根据主键（逗号分隔）取人员
     */
    List<DynaBean> getUserByIds(String userIds);

    /**
     * 同步部门主管领导
     */
    void syncDeptZgld(String userIds, Boolean deleteFlag);

    /**
     * 用户的领导信息
     */
    UserLeader getUserLeaderInfo(String userId);

    /**
     * 用户的下属信息
     */
    UserLeader getUserBranchInfo(String userId);

    /**
     * 清除用户的登录令牌
     */
    void clearUserToken(String userId);

    /**
     * 清除租户下人员的领导、下属缓存
     */
    void removeLeaderAndBranch(String zhId);

    /**
     * 设置用户离/在职
     */
    void setUserValidOrNotValid(String userId, boolean isValid);

    /**
     * 更新手机认证信息
     */
    void updateUserPhoneAt(DynaBean user);

    /**
     * 租户已装产品的默认角色
     */
    List<DynaBean> findUserDefaultRoles(String tenantId);
}
