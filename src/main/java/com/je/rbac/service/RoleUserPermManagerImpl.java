/*
 * Saves a role permission request as one JE_SYS_PERMWF row, created or updated, and rebuilds its
 * JE_SYS_FDPERM item rows from the given permissions on every save. Permissions may be given by
 * PERID or PERMCODE; they are looked up in JE_CORE_PERMISSION, and only ids found there become
 * items.
 */
package com.je.rbac.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 角色授权申请：主表 JE_SYS_PERMWF（PERMWF_ROLEID 申请的角色，SY_AUDFLAG 审批状态），
 * 申请的单项权限在 JE_SYS_FDPERM（JE_SYS_PERMWF_ID、FDPERM_PERMID 为权限的 PERID）。
 */
@Component("roleUserPermManager")
public class RoleUserPermManagerImpl implements RoleUserPermManager {

    private PCDynaServiceTemplate serviceTemplate;
    private PCServiceTemplate pcServiceTemplate;

    /**
     * 保存申请（mainId 为空或不存在时新建），单项权限按所给权限（PERID 或 PERMCODE）重写；
     * startWf 为真时提交审批（SY_AUDFLAG=WAIT），否则为未提交（NOSTATUS）
     */
    @Override
    public DynaBean doSaveRolePerm(String mainId, String roleIds, String permIds, boolean startWf) {
        // A null or unknown mainId yields no row, which switches the method to creating a new
        // request.
        DynaBean main = serviceTemplate.selectOneByPk("JE_SYS_PERMWF", mainId);
        boolean create = main == null;
        if (create) {
            main = new DynaBean("JE_SYS_PERMWF", true);
            serviceTemplate.buildModelCreateInfo(main);
        } else {
            serviceTemplate.buildModelModifyInfo(main);
        }
        main.set("PERMWF_ROLEID", RbacSupport.join(RbacSupport.split(roleIds)));
        main.set("SY_AUDFLAG", startWf ? "WAIT" : "NOSTATUS");
        // The bean returned by insert or update replaces main, so the key read next is the stored
        // one.
        main = create ? serviceTemplate.insert(main) : serviceTemplate.update(main);
        String id = main.getStr("JE_SYS_PERMWF_ID");
        // Old items are always deleted first, so an empty permIds leaves the request with no
        // items.
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_FDPERM WHERE JE_SYS_PERMWF_ID=?", new Object[]{id});
        List<String> perms = RbacSupport.split(permIds);
        if (!perms.isEmpty()) {
            String in = " IN (" + RbacSupport.marks(perms.size()) + ")";
            // The IN list appears twice in the query, so the values are bound twice: P1,CODE_A
            // becomes P1,CODE_A,P1,CODE_A.
            List<String> params = new ArrayList<String>(perms);
            params.addAll(perms);
            // Each matched row stores its PERID, so a permission given by code is saved under its
            // id; values matching nothing are dropped.
            for (String perId : RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_PERMISSION WHERE PERID" + in + " OR PERMCODE" + in, params.toArray(), "PERID")) {
                DynaBean item = new DynaBean("JE_SYS_FDPERM", true);
                item.set("JE_SYS_PERMWF_ID", id);
                item.set("FDPERM_PERMID", perId);
                serviceTemplate.buildModelCreateInfo(item);
                serviceTemplate.insert(item);
            }
        }
        return main;
    }

    @Resource(name = "PCDynaServiceTemplate")
    public void setServiceTemplate(PCDynaServiceTemplate serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }
}
