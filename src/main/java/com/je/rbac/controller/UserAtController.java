/*
 * Narrows the record list returned by the inherited load by appending conditions to the request's
 * where clause. The conditions are placed in the bean's $WHERE$ entry.
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/rbac/userAt")
public class UserAtController extends AbstractDynaController {
    @Override
    @RequestMapping(value = {"/load"}, method = RequestMethod.POST)
    public @ResponseBody
    void load(MethodArgument param) {
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        // In SaaS mode, rows are limited to the current user's tenant through SY_ZHID.
        if (WebUtils.isSaas()) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            whereSql = whereSql + " AND SY_ZHID='" + currentUser.getZhId() + "'";
            dynaBean.set("$WHERE$", whereSql);
        }

        // Under admin-permission mode, a caller other than JE_SYS_ADMIN sees only users whose
        // DEPTID is in that caller's visible-department list. When both conditions apply, this one
        // is appended after the tenant filter, so $WHERE$ holds both.
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())) {
                whereSql = whereSql + " AND USERID IN (SELECT USERID FROM JE_CORE_ENDUSER WHERE DEPTID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(currentUser.getAdminPermInfo().getDeptSees())) + "))";
                dynaBean.set("$WHERE$", whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        super.load(param);
    }
}
