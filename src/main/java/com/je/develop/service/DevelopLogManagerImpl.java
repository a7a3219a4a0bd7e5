/*
 * Inserts one development log row per call while the system switch allows it, and counts resources
 * for badges on development portal menus. doDevelopLog copies its arguments straight into the row
 * and takes the acting user from the arguments or the session. The service template then adds
 * creation info before the insert. getMenuNum runs a single count query for each recognised menu
 * code.
 */
package com.je.develop.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 开发日志（JE_CORE_DEVELOPLOG）：系统变量 JE_SYS_DEVELOPLOG 为 1 时，每个开发动作和登录记一行：
 * 动作（DEVELOPLOG_ACT_CODE/NAME）、资源类型（DEVELOPLOG_TYPE_CODE/NAME）、资源名称、编码、主键，
 * 以及做这件事的人（DEVELOPLOG_USERID/USERNAME：当前用户；登录时为登录的用户，即传入的资源主键和名称）。
 */
@Component("developLogManager")
public class DevelopLogManagerImpl implements DevelopLogManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Override
    public void doDevelopLog(String act, String actName, String type, String typeName, String name, String code, String id) {
        // Any value other than exactly 1, including an unset variable, skips logging with no row
        // and no error.
        if (!"1".equals(WebUtils.getSysVar("JE_SYS_DEVELOPLOG"))) {
            return;
        }
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        DynaBean log = new DynaBean("JE_CORE_DEVELOPLOG", false);
        log.set(DynaBean.KEY_PK_CODE, "JE_CORE_DEVELOPLOG_ID");
        log.set("DEVELOPLOG_ACT_CODE", act);
        log.set("DEVELOPLOG_ACT_NAME", actName);
        log.set("DEVELOPLOG_TYPE_CODE", type);
        log.set("DEVELOPLOG_TYPE_NAME", typeName);
        log.set("DEVELOPLOG_NAME", name);
        log.set("DEVELOPLOG_CODE", code);
        log.set("DEVELOPLOG_PKVALUE", id);
        // A login row takes its user from the arguments rather than the session. Other actions
        // with no current user leave the user fields empty.
        if ("LOGIN".equals(act)) {
            log.set("DEVELOPLOG_USERID", id);
            log.set("DEVELOPLOG_USERNAME", name);
        } else if (currentUser != null) {
            log.set("DEVELOPLOG_USERID", currentUser.getUserId());
            log.set("DEVELOPLOG_USERNAME", currentUser.getUsername());
        }
        // Creation info is filled in first so that it is part of the inserted row.
        serviceTemplate.buildModelCreateInfo(log);
        serviceTemplate.insert(log);
    }

    /**
     * 开发门户上菜单的数量：资源表（不含模块）、菜单、功能、数据字典、流程（最新版本）、图表、定时任务的个数；
     * 其它菜单为 0
     */
    @Override
    public long getMenuNum(String menuCode) {
        // The IS NULL checks keep rows whose type is null, which a bare <> comparison would drop
        // under SQL null rules.
        if ("SYS_TABLE".equals(menuCode)) {
            return serviceTemplate.selectCount("JE_CORE_RESOURCETABLE", " AND (RESOURCETABLE_TYPE IS NULL OR RESOURCETABLE_TYPE<>'MODULE')");
        } else if ("SYS_MENU".equals(menuCode)) {
            return serviceTemplate.selectCount("JE_CORE_MENU", " AND (SY_NODETYPE IS NULL OR SY_NODETYPE<>'ROOT')");
        } else if ("FUNCCFG_SUBSYSTEM".equals(menuCode)) {
            return serviceTemplate.selectCount("JE_CORE_FUNCINFO", " AND FUNCINFO_NODEINFOTYPE IN ('FUNC','FUNCFIELD')");
        } else if ("JE_CORE_DICTIONARY".equals(menuCode)) {
            return serviceTemplate.selectCount("JE_CORE_DICTIONARY", "");
        } else if ("JE_CORE_PROCESSINFO".equals(menuCode)) {
            return serviceTemplate.selectCount("JE_CORE_PROCESSINFO", " AND PROCESSINFO_LASTVERSION='1'");
        } else if ("JE_CORE_CHARTS".equals(menuCode)) {
            // Charts whose code is null or empty are not counted.
            return serviceTemplate.selectCount("JE_CORE_CHARTS", " AND CHARTS_CODE IS NOT NULL AND CHARTS_CODE<>''");
        } else if ("JE_SYS_TIMEDTASK".equals(menuCode)) {
            return serviceTemplate.selectCount("JE_SYS_TIMEDTASK", "");
        }
        // Unknown codes, null included, give 0 without any query.
        return 0L;
    }
}
