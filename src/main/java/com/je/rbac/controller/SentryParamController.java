/*
 * Guards and forwards create, batch-update and delete requests for sentry parameter records. When
 * the JE_SYS_ADMINPERM system variable is "1" and the caller is not the JE_SYS_ADMIN user, every
 * affected record's sentry ID must be in the caller's sentry-update set. The first sentry that
 * fails the check ends the request with a failure message naming it. Requests that pass go to
 * SentryParamManager for validation or cleanup, and save and remove then continue to the inherited
 * controller methods.
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.SentryParamManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/rbac/sentryParam")
public class SentryParamController extends AbstractDynaController {

    @Autowired
    private SentryParamManager sentryParamManager;

    @Override
    @RequestMapping(value = {"/doSave"}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody
    void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        Set<String> includes = null;
        // The permission check applies only when admin-permission mode is "1". A caller whose
        // back-user code equals JE_SYS_ADMIN skips it entirely.
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())) {
                // The check uses the sentry ID carried in the submitted bean, so it covers the
                // sentry the record is being saved under.
                if (!currentUser.getAdminPermInfo().getSentryUpdates().contains(dynaBean.getStr("SENTRYPARAMS_SENTRY_ID"))) {
                    // The sentry row is loaded only so its SENTRYNAME can appear in the failure
                    // message.
                    DynaBean sentry = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", dynaBean.getStr("SENTRYPARAMS_SENTRY_ID"));
                    toWrite(jsonBuilder.returnFailureJson("\"您没有岗位【" + sentry.getStr("SENTRYNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
        }

        // A false result stops the save and reports a duplicate or empty field code. Only true
        // lets the inherited doSave run.
        Boolean flag = sentryParamManager.doSave(dynaBean);
        if (flag) {
            super.doSave(param);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"字段编码重复或为空，请重新输入!\""), param.getRequest(), param.getResponse());
        }
    }

    @Override
    @RequestMapping(value = {"/doUpdateList"}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody
    void doUpdateList(MethodArgument param) {
        String strData = param.getStrData();
        String tableCode = param.getTableCode();
        DynaBean dynaBean = param.getDynaBean();
        // Both the JSON row data and the table code must be non-empty. Otherwise the same
        // input-failure message is written and nothing is updated.
        if (StringUtil.isNotEmpty(strData)) {
            if (StringUtil.isNotEmpty(tableCode)) {
                if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
                    EndUser currentUser = SecurityUserHolder.getCurrentUser();
                    if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())) {
                        // The sentry ID for each row is read from the stored JE_CORE_SENTRYPARAMS
                        // record looked up by its JE_CORE_SENTRYPARAMS_ID. The submitted data is
                        // not used for it, so the check reflects each record's current owner.
                        List<Map> sqlMapList = jsonBuilder.fromJsonArray(strData);
                        String sentryId = "";
                        for (int i = 0; i < sqlMapList.size(); i++) {
                            Map sqlMap = sqlMapList.get(i);
                            String id = StringUtil.getDefaultValue(sqlMap.get("JE_CORE_SENTRYPARAMS_ID"), "");
                            DynaBean sentryParam = serviceTemplate.selectOneByPk("JE_CORE_SENTRYPARAMS", id);
                            sentryId = sentryParam.getStr("SENTRYPARAMS_SENTRY_ID");
                            // A stored record with an empty sentry ID passes. The loop returns at
                            // the first denied row, before the manager is called, so no rows from
                            // the batch are updated.
                            if (StringUtil.isNotEmpty(sentryId) && !currentUser.getAdminPermInfo().getSentryUpdates().contains(sentryId)) {
                                DynaBean sentry = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", sentryId);
                                toWrite(jsonBuilder.returnFailureJson("\"您没有岗位【" + sentry.getStr("SENTRYNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                                return;
                            }
                        }
                    }
                }
                // A negative count means the manager rejected the batch. Otherwise the count is
                // reported, e.g. 3 gives "3条记录被更新!". The inherited doUpdateList is not called.
                Integer rows = sentryParamManager.doUpdateList(strData, dynaBean);
                if (rows < 0) {
                    toWrite(jsonBuilder.returnFailureJson("\"字段编码重复或为空，请重新输入!\""), param.getRequest(), param.getResponse());
                    return;
                }
                toWrite(jsonBuilder.returnSuccessJson("\"" + rows + "条记录被更新!\""), param.getRequest(), param.getResponse());
            } else {
                toWrite(jsonBuilder.returnFailureJson("\"传入信息失败!\""), param.getRequest(), param.getResponse());
            }
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息失败!\""), param.getRequest(), param.getResponse());
        }
    }

    @Override
    @RequestMapping(value = {"/doRemove"}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody
    void doRemove(MethodArgument param) {
        String ids = param.getIds();
        if (StringUtil.isNotEmpty(ids)) {
            if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
                EndUser currentUser = SecurityUserHolder.getCurrentUser();
                if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())) {
                    // The ids are comma-separated. Each one is loaded and checked in turn before
                    // anything is removed.
                    String[] idArray = ids.split(",");
                    for (String paramId : idArray) {
                        DynaBean sentryParam = serviceTemplate.selectOneByPk("JE_CORE_SENTRYPARAMS", paramId);
                        if (!currentUser.getAdminPermInfo().getSentryUpdates().contains(sentryParam.getStr("SENTRYPARAMS_SENTRY_ID"))) {
                            DynaBean sentry = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", sentryParam.getStr("SENTRYPARAMS_SENTRY_ID"));
                            toWrite(jsonBuilder.returnFailureJson("\"您没有岗位【" + sentry.getStr("SENTRYNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                            return;
                        }
                    }
                }
            }
            // The manager's removal runs before the inherited removal, and only when ids is
            // non-empty.
            sentryParamManager.doRemove(ids);
        }
        // This runs whether or not ids was empty, so an empty request still reaches the inherited
        // doRemove.
        super.doRemove(param);
    }
}
