/*
 * Spring MVC controller under /je/rbac/perm whose POST endpoints read, build and update role-based
 * permission data for menus, functions, mobile apps, departments and roles. Each handler reads its
 * inputs from the MethodArgument (node, whereSql, excludes, DynaBean) and from request parameters.
 * It then either passes the work to PermissionManager or queries tables directly through the
 * inherited service templates, and writes a JSON string to the response with toWrite instead of
 * returning a value. Several handlers narrow their queries by the current user from
 * SecurityUserHolder and by system variables such as JE_SYS_ADMIN, JE_SYS_ADMINPERM and the SaaS
 * switch. The checked-permission handlers share one pattern: they collect PERMCODE values from a
 * permission map plus, for non-root roles, the role's SELF grants, and return both lists, using
 * buildModuleIn for the quoted module list.
 */
package com.je.rbac.controller;

import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.JECoreMode;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.service.AdminPermManager;
import com.je.rbac.service.PermissionManager;
import com.je.rbac.service.RoleUserPermManager;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.WebUtils;

/**
 * Every handler is mapped for POST only under the /je/rbac/perm prefix. The jsonAssist,
 * jsonBuilder, serviceTemplate and pcServiceTemplate fields, toWrite and getTree are not declared
 * in this class, so they come from AbstractDynaController.
 */
@Controller
@RequestMapping({"/je/rbac/perm"})
public class PermController
        extends AbstractDynaController {
    // Main service for building menu, function, app and permission trees and for writing grant
    // changes; most handlers hand their work to it.
    @Autowired
    private PermissionManager permissionManager;
    // Supplies the set of admin-granted resource keys, shaped as id#TYPE, that getRoleTree and
    // getMouleTree use to filter nodes.
    @Autowired
    private AdminPermManager adminPermManager;
    // Receives the rendered menu JSON from getMenuTree for one user id, in the second argument for
    // the default language and in the third for English.
    @Autowired
    private StaticizeManager staticizeManager;
    // Used only by doSaveRoleCheckPerm, to save a role and permission request record.
    @Autowired
    private RoleUserPermManager roleUserPermManager;

    // Builds the current user's menu tree from the roles returned by getCurrentPermRoles, leaves
    // out the user's excluded permissions, and writes it as model JSON. A missing node, or "root"
    // in any case, is normalised to ROOT before the tree is built.
    @RequestMapping(value = {"/getMenuTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getMenuTree(MethodArgument param) {
        String node = param.getNode();
        HttpServletRequest request = param.getRequest();
        String excludes = param.getExcludes();

        List<DynaBean> targers = this.permissionManager.getCurrentPermRoles();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        if ((StringUtil.isEmpty(node)) || ("ROOT".equalsIgnoreCase(node))) {
            node = "ROOT";
        }
        // The language comes only from the je-local-lang cookie. Only the exact value "en" selects
        // English labels; any other value, or no cookie, keeps the default.
        Boolean en = false;
        Cookie jeLang = WebUtils.getCookie(request, "je-local-lang");
        if ((jeLang != null) &&
                ("en".equals(jeLang.getValue()))) {
            en = true;
        }
        // The excludes parameter is a comma-separated list of field names; buildModelJson drops
        // those fields from every node. For example, "checked,icon" yields two names.
        JSONTreeNode rootNode = this.permissionManager.getMenuTree(node, targers, en, currentUser.getExcludePerms(), "");
        String strData = this.jsonAssist.buildModelJson(rootNode, excludes.split(","));
        // Staticizing runs only when all three hold: the user is not a proxy, JE_SYS_STATICIZE is
        // "1", and JE_CORE_MODE is not DEVELOP. The same JSON goes to doMenu in the slot for the
        // chosen language, and the other slot gets an empty string.
        if ((!currentUser.getProxy()) &&
                ("1".equals(com.je.core.util.WebUtils.getSysVar("JE_SYS_STATICIZE"))) &&
                (!JECoreMode.DEVELOP.equals(com.je.core.util.WebUtils.getSysVar("JE_CORE_MODE")))) {
            if (en.booleanValue()) {
                this.staticizeManager.doMenu(currentUser.getUserId(), "", strData);
            } else {
                this.staticizeManager.doMenu(currentUser.getUserId(), strData, "");
            }
        }
        // The tree JSON is written whether or not staticizing ran.
        toWrite(strData, param.getRequest(), param.getResponse());
    }

    // Returns the menu ids that a mobile app (apkId) grants to the current user's permission
    // roles. The same JSON is cached under apkId + "_" + userId; for example, app "A1" and user
    // "U9" give the key "A1_U9".
    @RequestMapping(value = {"/getAppMenuPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getAppMenuPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        List<DynaBean> targers = this.permissionManager.getCurrentPermRoles();
        String apkId = request.getParameter("apkId");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        // The fixed PERM_ROLE and true arguments make the lookup treat every target as a role.
        List<String> menuIds = this.permissionManager.getAppMenuPerm(apkId, targers, "PERM_ROLE", true);
        String menuStr = this.jsonBuilder.toJson(menuIds);
        // The cached value is the bare JSON array, while the response wraps the same array in the
        // success envelope.
        ApkUserMenuCacheManager.putCache(apkId + "_" + currentUser.getUserId(), menuStr);
        toWrite(this.jsonBuilder.returnSuccessJson(this.jsonBuilder.toJson(menuIds)), param.getRequest(), param.getResponse());
    }

    // Works like getAppMenuPerm but for functions. funcIds is passed to getAppFuncPerm as the raw
    // request string, and nothing is cached.
    @RequestMapping(value = {"/getAppFuncPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getAppFuncPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        List<DynaBean> targers = this.permissionManager.getCurrentPermRoles();
        String funcIds = request.getParameter("funcIds");
        List<String> permIds = this.permissionManager.getAppFuncPerm(funcIds, targers, "PERM_ROLE", true);
        toWrite(this.jsonBuilder.returnSuccessJson(this.jsonBuilder.toJson(permIds)), param.getRequest(), param.getResponse());
    }

    // Lists the PERMCODE of every permission registered as public in JE_CORE_PUBLICPERM, matched
    // by its PERMID against the permission's PERID.
    @RequestMapping(value = {"/getPublicCheckedPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getPublicCheckedPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String type = request.getParameter("type");
        String typeSql = " TYPE IN ('menu','func')";
        // The filter changes only when type equals "APP". A null or any other value keeps the
        // default menu and func filter.
        if ("APP".equals(type)) {
            typeSql = "TYPE='" + type + "'";
        }
        List<DynaBean> perms = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT PERMID FROM JE_CORE_PUBLICPERM WHERE " + typeSql + ")");
        List<String> lists = new ArrayList<String>();
        for (DynaBean perm : perms) {
            lists.add(perm.getStr("PERMCODE"));
        }
        toWrite(this.jsonBuilder.returnSuccessJson(this.jsonBuilder.toJson(lists)), param.getRequest(), param.getResponse());
    }

    // Builds the authorisation tree for one grantee, the DynaBean from the request. The grantee
    // counts as a role when permType is PERM_ROLE in any case, and as a role group for any other
    // value, including null.
    @RequestMapping(value = {"/getAuthorPermTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getAuthorPermTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String whereSql = param.getWhereSql();
        String node = param.getNode();

        String permType = request.getParameter("permType");
        String excludes = param.getExcludes();
        List<DynaBean> targers = new ArrayList<DynaBean>();
        targers.add(dynaBean);
        // The client whereSql reaches the tree query only through this QueryInfo.
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql);
        if ((StringUtil.isEmpty(node)) || ("ROOT".equalsIgnoreCase(node))) {
            node = "ROOT";
        }
        if ("PERM_ROLE".equalsIgnoreCase(permType)) {
            JSONTreeNode rootNode = this.permissionManager.getAuthorPermTree(node, targers, "PERM_ROLE", queryInfo);
            toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
        } else {
            JSONTreeNode rootNode = this.permissionManager.getAuthorPermTree(node, targers, "PERM_ROLEGROUP", queryInfo);
            toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
        }
    }

    // Builds the full permission tree, optionally scoped by cpId, from the client whereSql plus
    // the admin-menu exclusion.
    @RequestMapping(value = {"/getPermTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getPermTree(MethodArgument param) {
        String whereSql = param.getWhereSql();
        String node = param.getNode();
        String excludes = param.getExcludes();
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        QueryInfo queryInfo = new QueryInfo();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if ((StringUtil.isEmpty(node)) || ("ROOT".equalsIgnoreCase(node))) {
            node = "ROOT";
        }
        // Users whose code is not in JE_SYS_ADMIN (default "admin") lose the menus listed in
        // JE_CORE_ADMINMENU_ID. The test is a substring search, so with JE_SYS_ADMIN set to
        // "admin,root", user code "root" counts as an admin.
        if ((StringUtil.getDefaultValue(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMIN"), "admin").indexOf(currentUser.getUserCode()) == -1) &&
                (StringUtil.isNotEmpty(com.je.core.util.WebUtils.getSysVar("JE_CORE_ADMINMENU_ID")))) {
            // The exclusion is appended to the client whereSql, so it combines with any filter the
            // client sent, and it only applies when JE_CORE_ADMINMENU_ID is non-empty.
            whereSql = whereSql + " AND JE_CORE_MENU_ID NOT IN (" + StringUtil.buildArrayToString(com.je.core.util.WebUtils.getSysVar("JE_CORE_ADMINMENU_ID").split(",")) + ")";
        }
        queryInfo.setWhereSql(whereSql);
        JSONTreeNode rootNode = this.permissionManager.getPermTree(node, queryInfo, cpId);
        toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Returns the function tree that getFuncTreeNode builds from the client whereSql alone; no
    // node, user or admin filtering happens here.
    @RequestMapping(value = {"/getFuncTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getFuncTree(MethodArgument param) {
        String whereSql = param.getWhereSql();
        String excludes = param.getExcludes();
        JSONTreeNode rootNode = this.permissionManager.getFuncTreeNode(whereSql);
        toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Builds the initial function tree for cpId from the client whereSql; the fixed false flag is
    // passed unchanged to initFuncTreeNode.
    @RequestMapping(value = {"/initFuncTreeNode"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void initFuncTreeNode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        String excludes = param.getExcludes();
        String cpId = request.getParameter("cpId");
        JSONTreeNode rootNode = this.permissionManager.initFuncTreeNode(whereSql, false, cpId);
        toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Builds the app permission tree from an empty target list and an empty root id; only permType
    // and cpId come from the request, and the three true flags and null are fixed.
    @RequestMapping(value = {"/initAppTreeNode"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void initAppTreeNode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String permType = request.getParameter("permType");
        String excludes = param.getExcludes();
        List<DynaBean> targers = new ArrayList<DynaBean>();
        String cpId = request.getParameter("cpId");
        JSONTreeNode rootNode = this.permissionManager.buildAppPermTree("", targers, permType, true, true, true, null, cpId);
        toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Imports the function nodes named by ids and returns the resulting tree. It uses
    // JsonAssist.getInstance() rather than the inherited jsonAssist field.
    @RequestMapping(value = {"/impFuncTreeNode"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void impFuncTreeNode(MethodArgument param) {
        String excludes = param.getExcludes();
        JsonAssist jsonAssist = JsonAssist.getInstance();
        String ids = param.getIds();
        JSONTreeNode rootNode = this.permissionManager.impFuncTreeNode(ids);
        toWrite(jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Removes the function tree nodes in ids and then returns a fixed success message. If
    // removeFuncTreeNode throws, nothing is written.
    @RequestMapping(value = {"/removeFuncTreeNode"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void removeFuncTreeNode(MethodArgument param) {
        String ids = param.getIds();
        this.permissionManager.removeFuncTreeNode(ids);
        toWrite(this.jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }

    // The bean must carry USERID. Without it no tree is built, and the response is a failure
    // envelope holding an empty object.
    @RequestMapping(value = {"/getUserPermTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getUserPermTree(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String excludes = param.getExcludes();
        String userId = dynaBean.getStr("USERID");
        if (StringUtil.isNotEmpty(userId)) {
            JSONTreeNode rootNode = this.permissionManager.getUserPermTree(dynaBean);
            toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
        } else {
            toWrite(this.jsonBuilder.returnFailureJson("{}"), param.getRequest(), param.getResponse());
        }
    }

    // Returns {checkedPerm, selfPerm} for one role or group. checkedPerm holds every PERMCODE in
    // the map from buildPermMap. selfPerm holds the codes granted directly (TYPE='SELF') to a
    // PERM_ROLE whose parent is not ROOT.
    @RequestMapping(value = {"/getCheckedPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getCheckedPerm(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();

        String permType = request.getParameter("permType");
        String module = request.getParameter("module");
        List<DynaBean> targers = new ArrayList<DynaBean>();
        targers.add(dynaBean);
        Map<String, DynaBean> permMap = this.permissionManager.buildPermMap(targers, permType, true, true, module, false);
        List<String> checkedIds = new ArrayList<String>();
        List<String> selfIds = new ArrayList<String>();
        // Self grants are looked up only for roles whose PARENT is not ROOT. For top-level roles
        // and for groups, selfPerm stays an empty array.
        if (("PERM_ROLE".equalsIgnoreCase(permType)) && (!"ROOT".equalsIgnoreCase(dynaBean.getStr("PARENT")))) {
            // With module "a,b", buildModuleIn gives 'a','b' and the clause becomes " and MODULE
            // in ('a','b')". An empty module drops the clause, which would otherwise read MODULE
            // in ().
            String where = " and MODULE in (" + buildModuleIn(module) + ")";
            if (StringUtil.isEmpty(module)) {
                where = "";
            }
            List<DynaBean> permissions = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE TYPE='SELF' AND ROLEID='" + dynaBean.getStr("ROLEID") + "') " + where, "PERID,PERMCODE");
            for (DynaBean p : permissions) {
                selfIds.add(p.getStr("PERMCODE"));
            }
        }
        // Only PERMCODE is taken from each map value; the map keys are not used.
        for (DynaBean perm : permMap.values()) {
            checkedIds.add(perm.getStr("PERMCODE"));
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("checkedPerm", checkedIds);
        returnObj.put("selfPerm", selfIds);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    // Mirrors getCheckedPerm, but the checked set comes from buildAppPermMap. The self-grant query
    // is the same and is not limited to app permissions.
    @RequestMapping(value = {"/getAppCheckedPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getAppCheckedPerm(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();

        String permType = request.getParameter("permType");
        String module = request.getParameter("module");
        List<DynaBean> targers = new ArrayList<DynaBean>();
        targers.add(dynaBean);
        Map<String, DynaBean> permMap = this.permissionManager.buildAppPermMap(targers, permType, true, true, module, false);
        List<String> checkedIds = new ArrayList<String>();
        List<String> selfIds = new ArrayList<String>();
        if (("PERM_ROLE".equalsIgnoreCase(permType)) && (!"ROOT".equalsIgnoreCase(dynaBean.getStr("PARENT")))) {
            String where = " and MODULE in (" + buildModuleIn(module) + ")";
            if (StringUtil.isEmpty(module)) {
                where = "";
            }
            List<DynaBean> permissions = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE TYPE='SELF' AND ROLEID='" + dynaBean.getStr("ROLEID") + "') " + where, "PERID,PERMCODE");
            for (DynaBean p : permissions) {
                selfIds.add(p.getStr("PERMCODE"));
            }
        }
        for (DynaBean perm : permMap.values()) {
            checkedIds.add(perm.getStr("PERMCODE"));
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("checkedPerm", checkedIds);
        returnObj.put("selfPerm", selfIds);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    // A variant limited to the codes in permCodeIds. Both the permission map and the self query
    // use that list, and the self query also keeps only the BUTTON, SUB_FUNC and FUNC permission
    // types.
    @RequestMapping(value = {"/getFuncCheckedPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getFuncCheckedPerm(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        String permType = request.getParameter("permType");
        List<DynaBean> targers = new ArrayList<DynaBean>();
        targers.add(dynaBean);
        String permCodeIds = request.getParameter("permCodeIds");
        Map<String, DynaBean> permMap = this.permissionManager.buildFuncPermMap(targers, permType, permCodeIds, false);
        List<String> checkedIds = new ArrayList<String>();
        List<String> selfIds = new ArrayList<String>();
        if (("PERM_ROLE".equalsIgnoreCase(permType)) && (!"ROOT".equalsIgnoreCase(dynaBean.getStr("PARENT")))) {
            // permCodeIds is split only on this branch. For example, "f1,f2" limits the self
            // grants to those two codes.
            List<DynaBean> permissions = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERMTYPE IN ('BUTTON','SUB_FUNC','FUNC') AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE TYPE='SELF' AND ROLEID='" + dynaBean.getStr("ROLEID") + "') and PERMCODE in (" + StringUtil.buildArrayToString(permCodeIds.split(",")) + ") ", "PERID,PERMCODE");
            for (DynaBean p : permissions) {
                selfIds.add(p.getStr("PERMCODE"));
            }
        }
        for (DynaBean perm : permMap.values()) {
            checkedIds.add(perm.getStr("PERMCODE"));
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("checkedPerm", checkedIds);
        returnObj.put("selfPerm", selfIds);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    // Applies additions and removals for one grantee, then returns the role's refreshed self
    // grants inside the success envelope.
    @RequestMapping(value = {"/doUpdatePerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void doUpdatePerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String permType = request.getParameter("permType");
        String delPermIds = request.getParameter("delPermIds");
        String addPermIds = request.getParameter("addPermIds");
        String module = request.getParameter("module");
        String isHardStr = request.getParameter("isHard");
        // Boolean.valueOf gives true only for "true", in any case; a missing isHard becomes false.
        Boolean isHard = Boolean.valueOf(isHardStr);
        // TYPE, MODULE and CPID are copied onto the grantee bean before the update, so
        // doUpdatePermData receives them on the bean rather than as separate arguments.
        dynaBean.set("TYPE", request.getParameter("type"));
        dynaBean.set("MODULE", request.getParameter("module"));
        String cpId = request.getParameter("cpId");
        dynaBean.set("CPID", cpId);

        this.permissionManager.doUpdatePermData(dynaBean, permType, delPermIds, addPermIds, isHard);

        // The self-grant query runs after doUpdatePermData returns, so it reads the grants as
        // changed by this call.
        List<String> selfIds = new ArrayList<String>();
        if (("PERM_ROLE".equalsIgnoreCase(permType)) && (!"ROOT".equalsIgnoreCase(dynaBean.getStr("PARENT")))) {
            String where = " and MODULE in (" + buildModuleIn(module) + ")";
            if (StringUtil.isEmpty(module)) {
                where = "";
            }
            List<DynaBean> permissions = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE TYPE='SELF' AND ROLEID='" + dynaBean.getStr("ROLEID") + "') " + where, "PERID,PERMCODE");
            for (DynaBean p : permissions) {
                selfIds.add(p.getStr("PERMCODE"));
            }
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("selfPerm", selfIds);
        toWrite(this.jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
    }

    // Applies the added and removed public permission ids through doUpdatePublicPermData and
    // returns a fixed success message.
    @RequestMapping(value = {"/doUpdatePublicPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdatePublicPerm(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();

        String permType = request.getParameter("permType");
        String delPermIds = request.getParameter("delPermIds");
        String addPermIds = request.getParameter("addPermIds");

        this.permissionManager.doUpdatePublicPermData(dynaBean, permType, delPermIds, addPermIds);
        toWrite(this.jsonBuilder.returnSuccessJson("\"授权成功!\""), param.getRequest(), param.getResponse());
    }

    // Loads the role nodes under node for the table named by $TABLE_CODE$. In SaaS mode it adjusts
    // their icons, filters them by admin grants when that feature is on, and rebuilds the tree
    // from what remains.
    @RequestMapping(value = {"/getRoleTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getRoleTree(MethodArgument param) {
        String node = param.getNode();
        String rootId = param.getRootId();
        DynaBean dynaBean = param.getDynaBean();
        BeanUtils beanUtils = BeanUtils.getInstance();
        String whereSql = param.getWhereSql();
        String excludes = param.getExcludes();

        // When rootId is given it overrides node, even when an explicit node was sent.
        if (StringUtils.isEmpty(node)) {
            node = "ROOT";
        }
        if (StringUtils.isNotEmpty(rootId)) {
            node = rootId;
        }
        String tableCode = dynaBean.getStr("$TABLE_CODE$");
        JSONTreeNode template = beanUtils.getTreeTemplate(tableCode);
        QueryInfo queryInfo = new QueryInfo();

        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // When JE_SYS_ADMINROLESEE is "1" and the user fails the same substring admin test as
        // getPermTree, one fixed role id is removed from the results.
        if (("1".equals(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMINROLESEE"))) &&
                (StringUtil.getDefaultValue(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMIN"), "admin").indexOf(currentUser.getUserCode()) == -1)) {
            whereSql = whereSql + " AND ROLEID!='40288a8e3610898a0136108f483f0004'";
        }
        queryInfo.setWhereSql(whereSql);
        List<JSONTreeNode> jsonTreeNodeList = this.pcServiceTemplate.getJsonTreeNodeList(node, tableCode, template, queryInfo);

        // In SaaS mode the icon depends on ROLERANK. SYS (any case), CP, and YH with a base role
        // get the role icon; other YH roles get the second icon; any other rank keeps its icon. CP
        // and YH are compared case-sensitively.
        if (com.je.core.util.WebUtils.isSaas()) {
            for (JSONTreeNode nodes : jsonTreeNodeList) {
                Map<String, Object> vals = nodes.getBean();
                String roleRank = vals.get("ROLERANK") + "";
                String baseRoleId = vals.get("BASEROLEID") + "";
                String iconCls = nodes.getIconCls();
                if ("SYS".equalsIgnoreCase(roleRank)) {
                    iconCls = "jeicon jeicon-role";
                } else if ("CP".equals(roleRank)) {
                    iconCls = "jeicon jeicon-role";
                } else if (("YH".equals(roleRank))) {
                    if (StringUtil.isNotEmpty(baseRoleId)) {
                        iconCls = "jeicon jeicon-role";
                    } else {
                        iconCls = "jeicon jeicon-khgl-pc";
                    }
                }
                nodes.setIconCls(iconCls);
            }
        }

        List<JSONTreeNode> lists = new ArrayList<JSONTreeNode>();
        Set<String> includes = null;
        // Admin-grant filtering applies when JE_SYS_ADMINPERM is "1" and the user's back-user code
        // is not exactly JE_SYS_ADMIN. Otherwise includes stays null and the loaded list is used
        // as it is.
        if (("1".equals(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMINPERM"))) &&
                (!com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode()))) {
            includes = this.adminPermManager.getUserPerms(currentUser.getUserId(), " AND ADMINPERM_TYPE IN ('ROLE_PERM','ROLE_SELECT')");
        }
        // A node is kept if it is the requested root, or if the user holds both ROLE_PERM and
        // ROLE_SELECT on it. For example, role R1 needs both "R1#ROLE_PERM" and "R1#ROLE_SELECT"
        // in the set.
        if (includes != null) {
            for (JSONTreeNode treeNode : jsonTreeNodeList) {
                if (node.equals(treeNode.getId())) {
                    lists.add(treeNode);
                } else if ((includes.contains(treeNode.getId() + "#" + "ROLE_PERM")) &&
                        (includes.contains(treeNode.getId() + "#" + "ROLE_SELECT"))) {
                    lists.add(treeNode);
                }
            }
        } else {
            lists = jsonTreeNodeList;
        }
        // The flat, possibly filtered list is rebuilt into a tree rooted at node before it is
        // serialised.
        JSONTreeNode rootNode = this.pcServiceTemplate.buildJSONNewTree(lists, node);
        toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Narrows the client whereSql and hands param to the inherited getTree. Each narrowed clause
    // is stored back on param with setWhereSql before that call, because param is the only thing
    // passed on.
    @RequestMapping(value = {"/getDeptTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getDeptTree(MethodArgument param) {
        String whereSql = param.getWhereSql();

        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // A non-admin user under JE_SYS_ADMINPERM only sees rows whose ROLEID is a DEPT_PERM
        // resource granted to one of the admin groups the user belongs to.
        if (("1".equals(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMINPERM"))) &&
                (!com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode()))) {
            whereSql = whereSql + " AND ROLEID IN (SELECT ADMINPERM_RESID FROM JE_CORE_ADMINPERM WHERE ADMINPERM_TYPE='DEPT_PERM' AND JE_CORE_ADMINPERM_ID IN (SELECT PERID FROM JE_CORE_ADMIN_PERM WHERE ADMINID IN (SELECT ADMINID FROM JE_CORE_ADMIN_USER WHERE USERID='" + currentUser.getUserId() + "')))";
            param.setWhereSql(whereSql);
        }
        // SaaS mode adds the tenant filter ZHID on top of this, so both clauses can apply
        // together.
        if (com.je.core.util.WebUtils.isSaas()) {
            whereSql = whereSql + " AND ZHID='" + currentUser.getZhId() + "'";
            param.setWhereSql(whereSql);
        }
        super.getTree(param);
    }

    // Same flow as getDeptTree, using SENTRY_PERM grants. Here setWhereSql also runs for admins
    // when JE_SYS_ADMINPERM is "1", and then stores the unchanged clause.
    @RequestMapping(value = {"/getSentryTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getSentryTree(MethodArgument param) {
        String whereSql = param.getWhereSql();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if ("1".equals(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            if (!com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())) {
                whereSql = whereSql + " AND ROLEID IN (SELECT ADMINPERM_RESID FROM JE_CORE_ADMINPERM WHERE ADMINPERM_TYPE='SENTRY_PERM' AND JE_CORE_ADMINPERM_ID IN (SELECT PERID FROM JE_CORE_ADMIN_PERM WHERE ADMINID IN (SELECT ADMINID FROM JE_CORE_ADMIN_USER WHERE USERID='" + currentUser.getUserId() + "')))";
            }
            param.setWhereSql(whereSql);
        }
        if (com.je.core.util.WebUtils.isSaas()) {
            whereSql = whereSql + " AND ZHID='" + currentUser.getZhId() + "'";
            param.setWhereSql(whereSql);
        }
        super.getTree(param);
    }

    // Builds the menu tree for the table in $TABLE_CODE$. It is narrowed by SaaS tenant resources,
    // by the admin-only menu list and by the admin RES_MENU grants.
    @RequestMapping(value = {"/getMouleTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getMouleTree(MethodArgument param) {
        String node = param.getNode();
        String rootId = param.getRootId();
        DynaBean dynaBean = param.getDynaBean();
        String whereSql = param.getWhereSql();
        String excludes = param.getExcludes();

        BeanUtils beanUtils = BeanUtils.getInstance();
        if (StringUtils.isEmpty(node)) {
            node = "ROOT";
        }
        if (StringUtils.isNotEmpty(rootId)) {
            node = rootId;
        }
        String tableCode = dynaBean.getStr("$TABLE_CODE$");
        JSONTreeNode template = beanUtils.getTreeTemplate(tableCode);
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        QueryInfo queryInfo = new QueryInfo();
        // In SaaS mode, a user whose getSaas() is false only sees menus registered as YH resources
        // of their own tenant, inside the products that tenant holds. getCpYhWhere adds its own
        // conditions to the product subquery.
        if (com.je.core.util.WebUtils.isSaas()) {
            if (!currentUser.getSaas()) {
                String saasSql = " AND JE_CORE_MENU_ID IN ( SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='YH' AND CPYHZY_ZHID='" + currentUser.getZhId() + "' AND CPYHZY_CPID IN (SELECT JE_SAAS_CP_ID FROM JE_SAAS_CPYH WHERE 1=1 " + com.je.core.util.WebUtils.getCpYhWhere() + " AND JE_SAAS_YH_ID='" + currentUser.getZhId() + "'))";
                whereSql = whereSql + saasSql;
            }
        }

        // Uses the same substring admin test and admin-menu exclusion as getPermTree.
        if ((StringUtil.getDefaultValue(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMIN"), "admin").indexOf(currentUser.getUserCode()) == -1) &&
                (StringUtil.isNotEmpty(com.je.core.util.WebUtils.getSysVar("JE_CORE_ADMINMENU_ID")))) {
            whereSql = whereSql + " AND JE_CORE_MENU_ID NOT IN (" + StringUtil.buildArrayToString(com.je.core.util.WebUtils.getSysVar("JE_CORE_ADMINMENU_ID").split(",")) + ")";
        }
        queryInfo.setWhereSql(whereSql);
        List<JSONTreeNode> jsonTreeNodeList = this.pcServiceTemplate.getJsonTreeNodeList(node, tableCode, template, queryInfo);
        List<JSONTreeNode> lists = new ArrayList<JSONTreeNode>();
        Set<String> includes = null;
        if (("1".equals(com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMINPERM"))) &&
                (!com.je.core.util.WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode()))) {
            includes = this.adminPermManager.getUserPerms(currentUser.getUserId(), " AND ADMINPERM_TYPE = 'RES_MENU'");
        }
        // Apart from the root, a node survives only when "id#RES_MENU" is in the user's grant set;
        // for example, menu M7 needs "M7#RES_MENU".
        if (includes != null) {
            for (JSONTreeNode treeNode : jsonTreeNodeList) {
                if (node.equals(treeNode.getId())) {
                    lists.add(treeNode);
                } else if (includes.contains(treeNode.getId() + "#" + "RES_MENU")) {
                    lists.add(treeNode);
                }
            }
        } else {
            lists = jsonTreeNodeList;
        }
        JSONTreeNode rootNode = this.pcServiceTemplate.buildJSONNewTree(lists, node);
        toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Builds a flat, one-level tree of mobile apps: each JE_PHONE_APK row becomes a leaf under a
    // new root node, ordered by creation time.
    @RequestMapping(value = {"/getAppTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getAppTree(MethodArgument param) {
        String whereSql = param.getWhereSql();
        HttpServletRequest request = param.getRequest();
        String excludes = param.getExcludes();
        // A null whereSql is replaced here, because the concatenations below would otherwise start
        // with the text "null".
        if (StringUtil.isEmpty(whereSql)) {
            whereSql = "";
        }
        String apkId = request.getParameter("apkId");

        JSONTreeNode rootNode = TreeUtil.buildRootNode();

        // When apkId is given, the list is limited to that one app, and the id is passed through
        // escapeSql first.
        if (StringUtil.isNotEmpty(apkId)) {
            whereSql = whereSql + " AND JE_PHONE_APK_ID='" + StringUtil.escapeSql(apkId) + "'";
        }

        // The ORDER BY is appended after the client clause, so that clause must not carry its own
        // ordering.
        List<DynaBean> apks = this.serviceTemplate.selectList("JE_PHONE_APK", whereSql + " order by SY_CREATETIME");
        for (DynaBean apk : apks) {
            JSONTreeNode apkNode = TreeUtil.buildTreeNode(apk.getStr("JE_PHONE_APK_ID"), apk.getStr("APK_TEXT"), apk.getStr("APK_CODE"), "APK", "APK", "jeicon jeicon-application-icon", rootNode.getId());
            apkNode.setLeaf(true);
            rootNode.getChildren().add(apkNode);
        }

        toWrite(this.jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    // Builds the permission tree for the current user's roles, using the English flag from the
    // cookie. It returns the root's children as a list page whose total is the child count, not as
    // a nested tree.
    @RequestMapping(value = {"/getProxyPermTree"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getProxyPermTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String excludes = param.getExcludes();
        Boolean en = false;
        Cookie jeLang = WebUtils.getCookie(request, "je-local-lang");
        if ((jeLang != null) &&
                ("en".equals(jeLang.getValue()))) {
            en = true;
        }
        List<DynaBean> targers = this.permissionManager.getCurrentPermRoles();
        JSONTreeNode rootNode = this.permissionManager.buildPermTree("ROOT", targers, "PERM_ROLE",
                false, false, false, en, new QueryInfo(), null, null, "", true, false);
        toWrite(this.jsonAssist.buildListPageJson(Long.valueOf(rootNode.getChildren().size()), rootNode.getChildren(), excludes.split(","), false), param.getRequest(), param.getResponse());
    }

    // Grants the menu pkValue to every role of the current user whose develop flag is "1",
    // wrapping each Role in a JE_CORE_ROLE DynaBean keyed by ROLEID. Success is returned even when
    // no role qualifies; only an empty pkValue returns the failure message.
    @RequestMapping(value = {"/doDevelopPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doDevelopPerm(MethodArgument param) {
        String pkValue = param.getPkValue();
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        if (StringUtil.isNotEmpty(pkValue)) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            for (Role role : currentUser.getRoles()) {
                DynaBean targer = new DynaBean("JE_CORE_ROLE", false);
                targer.set("$PK_CODE$", "ROLEID");
                targer.set("ROLEID", role.getRoleId());
                targer.set("ROLENAME", role.getRoleName());
                targer.set("ROLECODE", role.getRoleCode());
                targer.set("ROLETYPE", role.getRoleType());
                // develop is compared as the string "1"; any other value, including null, skips
                // the role even though its bean was built.
                if ("1".equals(role.getDevelop())) {
                    this.permissionManager.doDevelopPerm(pkValue, targer);
                }
            }
            toWrite(jsonBuilder.returnSuccessJson("\"授权成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入菜单主键出错!\""), param.getRequest(), param.getResponse());
        }
    }

    // Same flow as doDevelopPerm for a button. pkValue and funcId are granted with type BUTTON to
    // each develop role; only an empty pkValue fails.
    @RequestMapping(value = {"/doButtonPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doButtonPerm(MethodArgument param) {
        String pkValue = param.getPkValue();
        HttpServletRequest request = param.getRequest();
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        if (StringUtil.isNotEmpty(pkValue)) {
            String funcId = request.getParameter("funcId");
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            for (Role role : currentUser.getRoles()) {
                DynaBean targer = new DynaBean("JE_CORE_ROLE", false);
                targer.set("$PK_CODE$", "ROLEID");
                targer.set("ROLEID", role.getRoleId());
                targer.set("ROLENAME", role.getRoleName());
                targer.set("ROLECODE", role.getRoleCode());
                targer.set("ROLETYPE", role.getRoleType());
                if ("1".equals(role.getDevelop())) {
                    this.permissionManager.doDevelopFuncPerm(pkValue, funcId, "BUTTON", targer);
                }
            }
            toWrite(jsonBuilder.returnSuccessJson("\"授权成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入功能主键出错!\""), param.getRequest(), param.getResponse());
        }
    }

    // Same flow with type FUNCRELATION, which links a child function under funcId for each develop
    // role.
    @RequestMapping(value = {"/doFuncchildPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doFuncchildPerm(MethodArgument param) {
        String pkValue = param.getPkValue();
        HttpServletRequest request = param.getRequest();

        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        if (StringUtil.isNotEmpty(pkValue)) {
            String funcId = request.getParameter("funcId");
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            for (Role role : currentUser.getRoles()) {
                DynaBean targer = new DynaBean("JE_CORE_ROLE", false);
                targer.set("$PK_CODE$", "ROLEID");
                targer.set("ROLEID", role.getRoleId());
                targer.set("ROLENAME", role.getRoleName());
                targer.set("ROLECODE", role.getRoleCode());
                targer.set("ROLETYPE", role.getRoleType());
                if ("1".equals(role.getDevelop())) {
                    this.permissionManager.doDevelopFuncPerm(pkValue, funcId, "FUNCRELATION", targer);
                }
            }
            toWrite(jsonBuilder.returnSuccessJson("\"授权成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入功能主键出错!\""), param.getRequest(), param.getResponse());
        }
    }

    // Returns the top-level children of the full PERM_ROLE tree, built with no grantee, as a list
    // page. No fields are excluded, because "".split(",") yields one empty name.
    @RequestMapping(value = {"/getRoleUserDiyPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void getRoleUserDiyPerm(MethodArgument param) {
        JsonAssist jsonAssist = JsonAssist.getInstance();
        JSONTreeNode rootNode = this.permissionManager.buildPermTree("ROOT", new ArrayList<DynaBean>(), "PERM_ROLE",
                true, true, true, false, new QueryInfo(), null, null, "", false, false);
        toWrite(jsonAssist.buildListPageJson(Long.valueOf(rootNode.getChildren().size()), rootNode.getChildren(), "".split(","), false), param.getRequest(), param.getResponse());
    }

    // Replaces a role's custom permission rows. Every JE_SYS_ROLEPERMDIY row for roleId is
    // deleted, then one row is inserted for each id in permIds. Duplicate ids insert duplicate
    // rows.
    @RequestMapping(value = {"/updateRoleUserDiyPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void updateRoleUserDiyPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        String permIds = request.getParameter("permIds");
        String roleId = request.getParameter("roleId");
        // The delete runs before the empty check, so a request with no permIds leaves the role
        // with no custom rows.
        this.pcServiceTemplate.executeSql(" DELETE FROM JE_SYS_ROLEPERMDIY WHERE ROLEID='" + StringUtil.escapeSql(roleId) + "'");
        if (StringUtil.isNotEmpty(permIds)) {
            for (String permId : permIds.split(",")) {
                DynaBean perm = new DynaBean("JE_SYS_ROLEPERMDIY", true);
                perm.set("ROLEID", roleId);
                perm.set("PERMID", permId);
                this.serviceTemplate.insert(perm);
            }
        }
        toWrite(jsonBuilder.returnSuccessJson("\"设定成功!\""), param.getRequest(), param.getResponse());
    }

    // Returns the PERMID values stored in JE_SYS_ROLEPERMDIY for roleId as a bare JSON array,
    // using "" when a row has no PERMID.
    @RequestMapping(value = {"/getRoleSelectPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getRoleSelectPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        String roleId = request.getParameter("roleId");
        List<DynaBean> rolePerms = this.serviceTemplate.selectList("JE_SYS_ROLEPERMDIY", " AND ROLEID='" + StringUtil.escapeSql(roleId) + "'");
        JSONArray arrays = new JSONArray();
        for (DynaBean rolePerm : rolePerms) {
            arrays.add(rolePerm.getStr("PERMID", ""));
        }
        toWrite(arrays.toString(), param.getRequest(), param.getResponse());
    }

    // Syncs JE_SYS_ROLETEMPLATE with the posted deptIds. Templates for departments no longer
    // listed are deleted, and each newly listed department gets one template row, filled from
    // JE_CORE_DEPARTMENT and from the users of one of two fixed role codes.
    @RequestMapping(value = {"/doSaveRoleDept"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSaveRoleDept(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        // A missing deptIds becomes "", which splits into one empty string, so every stored
        // template is then treated as removed.
        String[] deptIds = StringUtil.getDefaultValue(request.getParameter("deptIds"), "").split(",");

        List<DynaBean> depts = this.serviceTemplate.selectList("JE_SYS_ROLETEMPLATE", " ");
        Set<String> deptSetIds = new HashSet<String>();
        for (DynaBean dept : depts) {
            deptSetIds.add(dept.getStr("ROLETEMPLATE_DEPTID"));
        }
        List<String> saveDeptIds = new ArrayList<String>();
        List<String> delDeptIds = new ArrayList<String>();
        // Example: stored templates {D1,D2} and posted "D2,D3" give saveDeptIds=[D3] and
        // delDeptIds=[D1]; D2 is left untouched.
        for (String deptId : deptIds) {
            if (!deptSetIds.contains(deptId)) {
                saveDeptIds.add(deptId);
            }
        }
        for (String deptId : deptSetIds) {
            if (!ArrayUtils.contains(deptIds, deptId)) {
                delDeptIds.add(deptId);
            }
        }
        if (!delDeptIds.isEmpty()) {
            this.pcServiceTemplate.executeSql(" DELETE FROM JE_SYS_ROLETEMPLATE WHERE ROLETEMPLATE_DEPTID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(delDeptIds)) + ")");
        }
        // The NOT IN subquery skips departments that already have a template, and the IN list
        // keeps only the new ids. Names, codes and the group company come from the department row,
        // not from the request.
        List<DynaBean> deptBeans = this.serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND DEPTID NOT IN (SELECT ROLETEMPLATE_DEPTID FROM JE_SYS_ROLETEMPLATE) AND DEPTID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(saveDeptIds)) + ") ");
        for (DynaBean deptBean : deptBeans) {
            DynaBean db = new DynaBean("JE_SYS_ROLETEMPLATE", true);
            db.set("ROLETEMPLATE_DEPTNAME", deptBean.getStr("DEPTNAME"));
            db.set("ROLETEMPLATE_DEPTCODE", deptBean.getStr("DEPTCODE"));
            db.set("ROLETEMPLATE_DEPTID", deptBean.getStr("DEPTID"));

            db.set("ROLETEMPLATE_JTGSMC", deptBean.getStr("JTGSMC"));
            db.set("ROLETEMPLATE_JTGSID", deptBean.getStr("JTGSID"));
            // RANKCODE GS maps to the permission type FGS and any other rank to YYB. That type
            // then picks the role code and how far the user search reaches.
            if ("GS".equals(deptBean.getStr("RANKCODE"))) {
                db.set("ROLETEMPLATE_PERMTYPE_CODE", "FGS");
                db.set("ROLETEMPLATE_PERMTYPE_NAME", "分公司/总部");
            } else {
                db.set("ROLETEMPLATE_PERMTYPE_CODE", "YYB");
                db.set("ROLETEMPLATE_PERMTYPE_NAME", "分支/营业部");
            }
            String roleCode = "ROLE_2018090328";
            String jtgsId = deptBean.getStr("JTGSID");
            if ("FGS".equals(db.getStr("ROLETEMPLATE_PERMTYPE_CODE"))) {
                roleCode = "ROLE_2018090329";
            }
            // The users are those holding the chosen role code on a ROLE-type role. FGS narrows
            // them to the same JTGSID; YYB narrows them to users whose department PATH contains
            // this department's id.
            String userSql = " AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLECODE='" + roleCode + "' AND ROLETYPE='ROLE'))";
            if ("FGS".equals(db.getStr("ROLETEMPLATE_PERMTYPE_CODE"))) {
                userSql = userSql + " AND JTGSID='" + jtgsId + "'";
            } else {
                userSql = userSql + " AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE PATH LIKE '%" + deptBean.getStr("DEPTID") + "%')";
            }
            List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", userSql);
            // User ids and names are stored as parallel comma lists built from the same query
            // result, so their positions line up.
            db.set("ROLETEMPLATE_USERID", StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USERID"), ","));
            db.set("ROLETEMPLATE_USERNAME", StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USERNAME"), ","));
            this.serviceTemplate.insert(db);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"操作成功\""), param.getRequest(), param.getResponse());
    }

    // Loads the roles named in the PERMWF_ROLEID comma list of one JE_SYS_PERMWF record and
    // returns them as flat nodes under ROOT. An unknown pkValue gives an empty list. The total
    // passed is 0, not the list size, and the checked field is excluded.
    @RequestMapping(value = {"/loadPermRoles"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadPermRoles(MethodArgument param) {
        String pkValue = param.getPkValue();

        JsonAssist jsonAssist = JsonAssist.getInstance();
        DynaBean permBean = this.serviceTemplate.selectOneByPk("JE_SYS_PERMWF", pkValue);
        List<JSONTreeNode> roles = new ArrayList<JSONTreeNode>();
        if (permBean != null) {
            List<DynaBean> roleBeans = this.serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (" + StringUtil.buildArrayToString(permBean.getStr("PERMWF_ROLEID", "").split(",")) + ")");
            for (DynaBean roleBean : roleBeans) {
                JSONTreeNode node = TreeUtil.buildTreeNode(roleBean.getStr("ROLEID"), roleBean.getStr("ROLENAME"), roleBean.getStr("ROLECODE"), "", "", "jeicon jeicon-users-fs", "ROOT");
                roles.add(node);
            }
        }
        toWrite(jsonAssist.buildListPageJson(Long.valueOf(0L), roles, new String[]{"checked"}, false), param.getRequest(), param.getResponse());
    }

    // Builds the PERM_ROLE tree limited to the codes a role holds: its enabled JE_CORE_ROLE_PERM
    // grants plus its custom JE_SYS_ROLEPERMDIY ids. Both go into one set, so an id that appears
    // in both counts once.
    @RequestMapping(value = {"/loadRolePerms"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
    @ResponseBody
    public void loadRolePerms(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        JsonAssist jsonAssist = JsonAssist.getInstance();

        // roleId is escaped once here and reused in both queries below.
        String roleId = StringUtil.escapeSql(request.getParameter("roleId"));
        List<DynaBean> permDiys = this.serviceTemplate.selectList("JE_SYS_ROLEPERMDIY", " AND ROLEID='" + roleId + "'");
        Set<String> includIds = new HashSet<String>();
        List<DynaBean> perms = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID='" + roleId + "' AND ENABLED='1')");
        for (DynaBean perm : perms) {
            includIds.add(perm.getStr("PERMCODE"));
        }
        for (DynaBean permDiy : permDiys) {
            includIds.add(permDiy.getStr("PERMID"));
        }

        // includIds is the only argument that differs from getRoleUserDiyPerm's call; it limits
        // the tree to the collected codes.
        JSONTreeNode rootNode = this.permissionManager.buildPermTree("ROOT", new ArrayList<DynaBean>(), "PERM_ROLE", true, true, true, false, new QueryInfo(), null, includIds, "", false, false);
        toWrite(jsonAssist.buildListPageJson(Long.valueOf(rootNode.getChildren().size()), rootNode.getChildren(), "".split(","), false), param.getRequest(), param.getResponse());
    }

    // Returns, as a bare JSON array, the PERMCODE of every enabled permission held by any of the
    // comma-separated roleIds.
    @RequestMapping(value = {"/loadCheckRolePerms"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadCheckRolePerms(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        String roleIds = request.getParameter("roleIds");
        List<DynaBean> perms = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID IN (" + StringUtil.buildArrayToString(roleIds.split(",")) + ") AND ENABLED='1')");

        JSONArray includIds = new JSONArray();
        for (DynaBean perm : perms) {
            includIds.add(perm.getStr("PERMCODE"));
        }
        toWrite(includIds.toString(), param.getRequest(), param.getResponse());
    }

    // Builds the tree of what one permission request covers. It joins, with OR in a single query,
    // the enabled grants of the roles in PERMWF_ROLEID and the permissions listed for the request
    // in JE_SYS_FDPERM. The checked field is excluded from the output.
    @RequestMapping(value = {"/loadRolePermSee"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadRolePermSee(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        JsonAssist jsonAssist = JsonAssist.getInstance();
        String mainId = request.getParameter("mainId");
        DynaBean permBean = this.serviceTemplate.selectOneByPk("JE_SYS_PERMWF", mainId);
        Set<String> includIds = new HashSet<String>();
        List<DynaBean> perms = this.serviceTemplate.selectList("JE_CORE_PERMISSION",
                " AND ( PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID IN (" + StringUtil.buildArrayToString(permBean.getStr("PERMWF_ROLEID", "").split(",")) + ") AND ENABLED='1') OR PERID IN (SELECT FDPERM_PERMID FROM JE_SYS_FDPERM WHERE JE_SYS_PERMWF_ID='" + StringUtil.escapeSql(mainId) + "'))");
        for (DynaBean perm : perms) {
            includIds.add(perm.getStr("PERMCODE"));
        }
        JSONTreeNode rootNode = this.permissionManager.buildPermTree("ROOT", new ArrayList<DynaBean>(), "PERM_ROLE", true, true, true, false, new QueryInfo(), null, includIds, "", false, false);
        toWrite(jsonAssist.buildListPageJson(Long.valueOf(rootNode.getChildren().size()), rootNode.getChildren(), "checked".split(","), false), param.getRequest(), param.getResponse());
    }

    // Returns only the JE_SYS_FDPERM part of a request's permissions, as a bare array of codes.
    @RequestMapping(value = {"/loadUserDiyPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadUserDiyPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String mainId = request.getParameter("mainId");
        JSONArray includIds = new JSONArray();
        List<DynaBean> perms = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT FDPERM_PERMID FROM JE_SYS_FDPERM WHERE JE_SYS_PERMWF_ID='" + StringUtil.escapeSql(mainId) + "')");
        for (DynaBean perm : perms) {
            includIds.add(perm.getStr("PERMCODE"));
        }
        toWrite(includIds.toString(), param.getRequest(), param.getResponse());
    }

    // Returns the ids of top-level menus (SY_PARENT='ROOT') whose id appears as the PERMCODE of an
    // enabled grant of roleId.
    @RequestMapping(value = {"/loadRoleModule"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadRoleModule(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        String roleId = StringUtil.escapeSql(request.getParameter("roleId"));
        List<DynaBean> menus = this.serviceTemplate.selectList("JE_CORE_MENU", " AND SY_PARENT='ROOT' AND JE_CORE_MENU_ID IN (SELECT PERMCODE FROM JE_CORE_PERMISSION WHERE PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID='" + roleId + "' AND ENABLED='1'))", "JE_CORE_MENU_ID");
        JSONArray arrays = new JSONArray();
        for (DynaBean menu : menus) {
            arrays.add(menu.getStr("JE_CORE_MENU_ID"));
        }
        toWrite(arrays.toString(), param.getRequest(), param.getResponse());
    }

    // Same lookup as loadRoleModule, but for function ids and with no parent restriction.
    @RequestMapping(value = {"/loadRoleFunc"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadRoleFunc(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        String roleId = StringUtil.escapeSql(request.getParameter("roleId"));
        List<DynaBean> menus = this.serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND JE_CORE_FUNCINFO_ID IN (SELECT PERMCODE FROM JE_CORE_PERMISSION WHERE PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID='" + roleId + "' AND ENABLED='1'))", "JE_CORE_FUNCINFO_ID");
        JSONArray arrays = new JSONArray();
        for (DynaBean menu : menus) {
            arrays.add(menu.getStr("JE_CORE_FUNCINFO_ID"));
        }
        toWrite(arrays.toString(), param.getRequest(), param.getResponse());
    }

    // Collects the same set as loadRolePerms, enabled grants plus custom ids, but excludes the
    // checked field from the output.
    @RequestMapping(value = {"/loadRoleAllPermSee"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadRoleAllPermSee(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        JsonAssist jsonAssist = JsonAssist.getInstance();

        String roleId = StringUtil.escapeSql(request.getParameter("roleId"));

        Set<String> includIds = new HashSet<String>();
        List<DynaBean> perms = this.serviceTemplate.selectList("JE_CORE_PERMISSION", " AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID='" + roleId + "' AND ENABLED='1')");
        for (DynaBean perm : perms) {
            includIds.add(perm.getStr("PERMCODE"));
        }
        List<DynaBean> permDiys = this.serviceTemplate.selectList("JE_SYS_ROLEPERMDIY", " AND ROLEID='" + roleId + "'");
        for (DynaBean permDiy : permDiys) {
            includIds.add(permDiy.getStr("PERMID"));
        }

        JSONTreeNode rootNode = this.permissionManager.buildPermTree("ROOT", new ArrayList<DynaBean>(), "PERM_ROLE", true, true, true, false, new QueryInfo(), null, includIds, "", false, false);
        toWrite(jsonAssist.buildListPageJson(Long.valueOf(rootNode.getChildren().size()), rootNode.getChildren(), "checked".split(","), false), param.getRequest(), param.getResponse());
    }

    // Returns only the custom JE_SYS_ROLEPERMDIY ids of roleId, as a bare array.
    @RequestMapping(value = {"/loadRoleDiyPermSee"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadRoleDiyPermSee(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        String roleId = StringUtil.escapeSql(request.getParameter("roleId"));
        List<DynaBean> permDiys = this.serviceTemplate.selectList("JE_SYS_ROLEPERMDIY", " AND ROLEID='" + roleId + "'");
        JSONArray includIds = new JSONArray();
        for (DynaBean permDiy : permDiys) {
            includIds.add(permDiy.getStr("PERMID"));
        }
        toWrite(includIds.toString(), param.getRequest(), param.getResponse());
    }

    // Collects role ids from the ROLETEMPLATE_ROLEIDS lists of every template for the current
    // user's department. Empty entries, such as the middle one in "R1,,R2", are skipped; the same
    // id appearing in two templates is added twice.
    @RequestMapping(value = {"/loadDeptRoles"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadDeptRoles(MethodArgument param) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        List<DynaBean> deptInfos = this.serviceTemplate.selectList("JE_SYS_ROLETEMPLATE", " AND ROLETEMPLATE_DEPTID='" + currentUser.getDeptId() + "'");
        JSONArray arrays = new JSONArray();
        for (DynaBean deptInfo : deptInfos) {
            for (String roleId : deptInfo.getStr("ROLETEMPLATE_ROLEIDS", "").split(",")) {
                if (StringUtil.isNotEmpty(roleId)) {
                    arrays.add(roleId);
                }
            }
        }
        toWrite(arrays.toString(), param.getRequest(), param.getResponse());
    }

    // Saves a role and permission request through roleUserPermManager. startWf is true only when
    // startWf is "1", and the saved main record is returned in the success envelope.
    @RequestMapping(value = {"/doSaveRoleCheckPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSaveRoleCheckPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        String roleIds = request.getParameter("roleIds");
        String permIds = request.getParameter("permIds");
        String mainId = request.getParameter("mainId");
        String wf = request.getParameter("startWf");
        boolean startWf = false;
        if ("1".equals(wf)) {
            startWf = true;
        }
        DynaBean mainBean = this.roleUserPermManager.doSaveRolePerm(mainId, roleIds, permIds, startWf);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(mainBean)), param.getRequest(), param.getResponse());
    }

    // Returns the ids of the current user's roles, taken from JE_CORE_ROLE_USER, as a bare JSON
    // array.
    @RequestMapping(value = {"/loadUserRoles"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadUserRoles(MethodArgument param) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        List<DynaBean> roles = this.serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='" + currentUser.getUserId() + "')");
        JSONArray arrays = new JSONArray();
        for (DynaBean role : roles) {
            arrays.add(role.getStr("ROLEID"));
        }
        toWrite(arrays.toString(), param.getRequest(), param.getResponse());
    }

    // Fails when a JE_SYS_PERMWF record created by the current user is still in WAIT state;
    // succeeds when the count is zero.
    @RequestMapping(value = {"/doCheckUserPerm"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doCheckUserPerm(MethodArgument param) {
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        long count = this.serviceTemplate.selectCount("JE_SYS_PERMWF", " AND SY_CREATEUSERID='" + currentUser.getUserId() + "' AND SY_AUDFLAG='WAIT'");
        if (count > 0L) {
            toWrite(jsonBuilder.returnFailureJson("\"已有审批!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"可以申请!\""), param.getRequest(), param.getResponse());
        }
    }

    // Fails when the user holds any role of ROLETYPE ROLE or has a waiting request. It succeeds
    // only when both counts are zero.
    @RequestMapping(value = {"/doCheckUserRole"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doCheckUserRole(MethodArgument param) {
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        long count = this.serviceTemplate.selectCount("JE_CORE_ROLE_USER", " AND USERID='" + currentUser.getUserId() + "' AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE 1=1 AND ROLETYPE='ROLE')");
        long sqCount = this.serviceTemplate.selectCount("JE_SYS_PERMWF", " AND SY_CREATEUSERID='" + currentUser.getUserId() + "' AND SY_AUDFLAG='WAIT'");
        if ((count > 0L) || (sqCount > 0L)) {
            toWrite(jsonBuilder.returnFailureJson("\"已有角色\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"执行申请\""), param.getRequest(), param.getResponse());
        }
    }

    // Returns {type, funcIds}. The type is "in", with the allowed function ids, when a resource
    // query applies, and "notin", with every function already registered as a FUNC permission,
    // when none does.
    @RequestMapping(value = {"/getImplFuncIds"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getImplFuncIds(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        String cpId = request.getParameter("cpId");
        Set<String> funcIds = new HashSet<String>();
        Set<String> notFuncIds = new HashSet<String>();
        String funcSql = "";
        JSONObject returnObj = new JSONObject();
        // funcSql stays empty outside SaaS mode, and for a SaaS user whose cpId is SYS in any
        // case. A SaaS user with another cpId gets the CPFUNC resources of that product; a tenant
        // user gets the tenant's YHFUNC resources.
        if (com.je.core.util.WebUtils.isSaas()) {
            if (currentUser.getSaas()) {
                if (!"SYS".equalsIgnoreCase(cpId)) {
                    funcSql = "SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_CPID='" + StringUtil.escapeSql(cpId) + "' AND CPYHZY_TYPE='CPFUNC'";
                }
            } else {
                funcSql = "SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='YHFUNC' AND CPYHZY_ZHID='" + currentUser.getZhId() + "'";
            }
        }
        // notFuncIds is always loaded. It holds every code that has a FUNC permission record, and
        // it serves both as the "notin" answer and as a filter for the "in" answer.
        String funcInSql = "SELECT PERMCODE FROM JE_CORE_PERMISSION WHERE PERMTYPE='FUNC'";
        List<Map> funcNotIns = this.serviceTemplate.queryMapBySql(funcInSql);
        for (Map funcNotIn : funcNotIns) {
            String funcId = funcNotIn.get("PERMCODE") + "";
            if (StringUtil.isNotEmpty(funcId)) {
                notFuncIds.add(funcId);
            }
        }

        if (StringUtil.isNotEmpty(funcSql)) {
            List<Map> funcIns = this.serviceTemplate.queryMapBySql(funcSql);
            for (Map funcIn : funcIns) {
                String funcId = funcIn.get("CPYHZY_ZYID") + "";
                // With a resource query, ids that already have a FUNC permission are dropped. For
                // example, resources {F1,F2} with F2 registered give the "in" list [F1].
                if ((StringUtil.isNotEmpty(funcId)) && (!notFuncIds.contains(funcId))) {
                    funcIds.add(funcId);
                }
            }
            returnObj.put("type", "in");
            returnObj.put("funcIds", funcIds);
        } else {
            // Without a resource query the reply is "notin" with every registered function code.
            returnObj.put("type", "notin");
            returnObj.put("funcIds", notFuncIds);
        }
        toWrite(this.jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
    }

    // Turns a comma list into a quoted SQL list. Each item is trimmed, stripped of surrounding
    // single quotes, escaped and quoted again; for example, " a ,'b'" becomes 'a','b'. Empty or
    // null input gives "", and callers then drop their MODULE clause instead of using it.
    private static String buildModuleIn(String module) {
        if (StringUtil.isEmpty(module)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : module.split(",")) {
            // The buffer is empty only before the first item, because each item adds at least its
            // two quotes, so a comma goes before every item except the first.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(StringUtil.escapeSql(StringUtils.strip(item.trim(), "'"))).append("'");
        }
        return sb.toString();
    }
}
