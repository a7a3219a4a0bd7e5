/*
 * Serves work-group maintenance requests through WorkGroupManager: deleting groups and adding or
 * removing member users. Each handler checks that its required request values are non-empty and
 * then writes a JSON success or failure reply. None of the handlers shown call the inherited
 * controller methods.
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.StringUtil;
import com.je.rbac.service.WorkGroupManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/rbac/workGroup")
public class WorkGroupController extends AbstractDynaController {

    /**
     * Performs every work-group change made by these handlers.
     */
    @Autowired
    private WorkGroupManager workGroupManager;

    @Override
    @RequestMapping(value = {"/doRemove"}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody
    void doRemove(MethodArgument param) {
        String tableCode = param.getTableCode();
        String ids = param.getIds();
        // Both the table code and the ids are required. If either is empty, the manager is not
        // called.
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
        } else {
            // Removal goes entirely through the manager instead of the inherited doRemove. The
            // count it returns is reported, e.g. 2 gives "2条记录被更新!".
            Integer count = workGroupManager.doRemove(ids);
            toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被更新!\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = {"/implUsers"}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody
    void implUsers(MethodArgument param) {
        String ids = param.getIds();
        String pkValue = param.getPkValue();
        // Needs both the user ids and the record key pkValue. With either empty, nothing changes
        // and a failure reply is sent.
        if (StringUtil.isNotEmpty(ids) && StringUtil.isNotEmpty(pkValue)) {
            workGroupManager.implUsers(ids, pkValue);
            // The success reply is fixed text and does not report how many users were added.
            toWrite(jsonBuilder.returnSuccessJson("\"更新成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = {"/removeUsers"}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody
    void removeUsers(MethodArgument param) {
        String ids = param.getIds();
        String pkValue = param.getPkValue();
        // Uses the same two required values as implUsers. Removal goes through the manager and
        // replies with fixed success text.
        if (StringUtil.isNotEmpty(ids) && StringUtil.isNotEmpty(pkValue)) {
            workGroupManager.removeUsers(ids, pkValue);
            toWrite(jsonBuilder.returnSuccessJson("\"移除成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
        }
    }
}
