package com.je.rbac.service;

import com.je.core.util.bean.DynaBean;

/**
 * 角色、人员授权申请
 */
public interface RoleUserPermManager {

    /**
     * 保存角色授权申请，startWf 为真时发起流程，返回申请主表数据
     */
    DynaBean doSaveRolePerm(String mainId, String roleIds, String permIds, boolean startWf);
}
