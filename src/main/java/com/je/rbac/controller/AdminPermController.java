/*
 * Exposes POST endpoints for admin permission records. Each handler reads request values from
 * MethodArgument, passes them to AdminPermManager (or, for removal, runs SQL directly) and writes
 * a JSON reply with toWrite rather than returning a value. Removal deletes the admin's permission
 * and user-mapping rows before the inherited removal runs.
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.service.AdminPermManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/rbac/adminPerm")
public class AdminPermController extends AbstractDynaController {

    @Autowired
    private AdminPermManager adminPermManager;

    @RequestMapping(value = {"/getAdminPerm"}, method = {RequestMethod.POST})
    @ResponseBody
    public void getAdminPerm(MethodArgument param) {
        String pkValue = param.getPkValue();

        // The key is escaped and wrapped in single quotes, so the manager receives a ready-made
        // SQL string literal. The total passed on the next line is the list size, so the whole
        // result is reported as one page.
        List<DynaBean> perms = adminPermManager.getAdminPermRes("'" + StringUtil.escapeSql(pkValue) + "'");

        toWrite(jsonBuilder.buildListPageJson(Long.valueOf(perms.size()), perms, false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/getPermTree"}, method = {RequestMethod.POST})
    @ResponseBody
    public void getPermTree(MethodArgument param) {
        JsonAssist jsonAssist = JsonAssist.getInstance();
        String excludes = param.getExcludes();

        JSONTreeNode rootNode = adminPermManager.getPermTree();

        // The excludes value is a comma-separated list of fields to drop from the tree node JSON.
        // For example, "a,b" becomes two names.
        toWrite(jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/doUpdatePerm"}, method = {RequestMethod.POST})
    @ResponseBody
    public void doUpdatePerm(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        // Both id lists are read straight from the request rather than through MethodArgument.
        // They are passed on unchanged, so either may be null when the parameter is absent.
        String delPermIds = request.getParameter("delPermIds");
        String addPermIds = request.getParameter("addPermIds");
        adminPermManager.doUpdatePerms(dynaBean, delPermIds, addPermIds);
        // The message is wrapped in escaped quotes so it becomes a JSON string literal inside the
        // success payload.
        toWrite(jsonBuilder.returnSuccessJson("\"授权成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/doUpdateUsers"}, method = {RequestMethod.POST})
    @ResponseBody
    public void doUpdateUsers(MethodArgument param) {
        String ids = param.getIds();
        String pkValue = param.getPkValue();
        // The manager is called only when both the user ids and the admin key are non-empty.
        // Otherwise a failure message is written and nothing changes.
        if ((StringUtil.isNotEmpty(ids)) && (StringUtil.isNotEmpty(pkValue))) {
            adminPermManager.implUsers(ids, pkValue);
            toWrite(jsonBuilder.returnSuccessJson("\"导入成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息失败!\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = {"/doRemoveUsers"}, method = {RequestMethod.POST})
    @ResponseBody
    public void doRemoveUsers(MethodArgument param) {
        String ids = param.getIds();
        String pkValue = param.getPkValue();
        // Uses the same guard as the import handler: both values must be non-empty before any
        // users are removed.
        if ((StringUtil.isNotEmpty(ids)) && (StringUtil.isNotEmpty(pkValue))) {
            adminPermManager.delUsers(ids, pkValue);
            toWrite(jsonBuilder.returnSuccessJson("\"移除成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息失败!\""), param.getRequest(), param.getResponse());
        }
    }

    @Override
    @RequestMapping(value = {"/doRemove"}, method = {RequestMethod.POST})
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids = param.getIds();
        // With empty ids both deletes are skipped, but the inherited removal below still runs.
        if ((StringUtil.isNotEmpty(ids))) {
            StringBuilder delSql = new StringBuilder();
            delSql.append("DELETE FROM JE_CORE_ADMIN_PERM WHERE ADMINID IN (");
            // The ids are escaped, split on commas and rebuilt into the IN list. For example,
            // "a,b" yields two entries.
            delSql.append(StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(",")));
            delSql.append(")");
            pcServiceTemplate.executeSql(delSql.toString());
            //删除映射表数据
            delSql.delete(0, delSql.length());
            delSql.append("DELETE FROM JE_CORE_ADMIN_USER WHERE ADMINID IN (");
            delSql.append(StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(",")));
            delSql.append(")");
            pcServiceTemplate.executeSql(delSql.toString());
        }
        // The permission and user rows are deleted first, then the inherited method removes the
        // admin records themselves.
        super.doRemove(param);
    }

    @RequestMapping(value = {"/getQuerySql"}, method = {RequestMethod.POST})
    @ResponseBody
    public void getQuerySql(MethodArgument param) {
        String tableCode = param.getTableCode();
        // The where-clause text built for the table code is returned under "obj", with success
        // always set to true.
        String whereSql = adminPermManager.getQuerySql(tableCode);
        JSONObject returnObj = new JSONObject();
        returnObj.put("success", true);
        returnObj.put("obj", whereSql);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }
}
