package com.je.rbac.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 部门管理
 */
public interface DepartmentManager {

    /**
     * 保存部门（同时建立部门角色）
     */
    DynaBean doSave(DynaBean dynaBean);

    /**
     * 修改部门
     */
    void doUpdate(DynaBean dynaBean);

    /**
     * 同步部门主管领导到人员
     */
    void syncUserZgld(DynaBean dept);

    /**
     * 删除（deleteFlag 为真）或禁用部门，返回影响的部门数
     */
    Integer doRemove(String ids, Boolean deleteFlag, Boolean removeAll);

    /**
     * 启用部门，返回影响的部门数
     */
    Integer doEnabled(String ids);

    /**
     * 移动部门
     */
    DynaBean deptMove(DynaBean dynaBean, HttpServletRequest request);

    /**
     * 将人员导入部门，返回导入的人员
     */
    List<DynaBean> implUsers(String ids, DynaBean dept);

    /**
     * 同步集团公司信息
     */
    void syncCompanyInfo(String jtgsIds);
}
