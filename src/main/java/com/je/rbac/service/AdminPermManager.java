package com.je.rbac.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.List;
import java.util.Set;

/**
 * 分级管理员权限（JE_CORE_ADMIN_PERM / JE_CORE_ADMIN_USER）
 */
public interface AdminPermManager {

    /**
     * 登录时为用户初始化可管理的部门、角色、岗位
     */
    void initAdminPerm(EndUser currentUser);

    /**
     * 新建的子节点继承父节点的管理权限
     *
     * @param type ROLE / DEPT / SENTRY
     */
    void addChildrenPerm(EndUser currentUser, String id, String parentId, String type);

    /**
     * 管理员（逗号分隔、已加引号的主键）的授权资源
     */
    List<DynaBean> getAdminPermRes(String adminIds);

    /**
     * 可授权资源树
     */
    JSONTreeNode getPermTree();

    /**
     * 更新管理员的授权
     */
    void doUpdatePerms(DynaBean dynaBean, String delPermIds, String addPermIds);

    /**
     * 为管理员导入人员
     */
    void implUsers(String userIds, String adminId);

    /**
     * 移除管理员的人员
     */
    void delUsers(String userIds, String adminId);

    /**
     * 当前用户查询某表时的管理权限条件
     */
    String getQuerySql(String tableCode);

    /**
     * 用户的授权资源主键
     */
    Set<String> getUserPerms(String userId, String whereSql);
}
