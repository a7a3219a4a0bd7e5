package com.je.rbac.service;

import com.je.core.util.bean.DynaBean;

/**
 * 角色管理
 */
public interface RoleManager {

    /**
     * 生成树形排序号
     */
    void generateTreeOrderIndex(DynaBean dynaBean);

    /**
     * 修改角色
     */
    DynaBean doUpdate(DynaBean dynaBean, Boolean isHard);

    /**
     * 删除角色，返回删除数
     */
    Integer doRemove(String ids, Boolean deleteFlag);

    /**
     * 移动角色
     */
    DynaBean roleMove(DynaBean dynaBean);

    /**
     * 为角色导入人员
     */
    void implUsers(String userIds, String roleId);

    /**
     * 从角色移除人员，返回移除数
     */
    Integer removeUsers(String userIds, String roleId);

    /**
     * 同步人员的角色冗余信息
     */
    void syncUserRoleInfo(String userIds);
}
