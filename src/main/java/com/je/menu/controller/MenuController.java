/*
 * Exposes POST endpoints under /je/menu/menu that maintain the JE_CORE_MENU tree and serve menu
 * data to the client. The create, update and remove handlers prepare the request's DynaBean, keep
 * the JE_CORE_PERMISSION rows tied to a menu in step, record a development log entry, and then
 * hand off to the inherited AbstractDynaController handler. menuMove rewrites the stored SY_PATH
 * and SY_PARENTPATH of a moved node and its descendants by string replacement, and moves their
 * permissions to a new module when the module changes. getTree, loadWfModule and loadBadge only
 * read: they build tree nodes or badge JSON and write the result to the response through toWrite.
 */
package com.je.menu.controller;

import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.ArrayUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;
import com.je.menu.service.MenuManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Uses serviceTemplate, pcServiceTemplate, jsonBuilder, jsonAssist and toWrite, none of which are
 * declared here. Every endpoint returns void and writes its own response body.
 */
@Controller
@RequestMapping("/je/menu/menu")
public class MenuController extends AbstractDynaController {

    /**
     * Clears permissions when menus are removed and moves permission modules in menuMove. It also
     * supplies the current user's roles used to filter workflow menus.
     */
    @Autowired
    private PermissionManager permissionManager;
    /**
     * Receives one CREATE, UPDATE or DELETE entry per affected menu, keyed by menu name, code and
     * id.
     */
    @Autowired
    private DevelopLogManager developLogManager;
    /**
     * Used only by expSysExcel.
     */
    @Autowired
    private MenuManager menuManager;

    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSave(MethodArgument param) {
        // A new menu is appended after its siblings.
        DynaBean dynaBean = param.getDynaBean();
        //获取当前层级所有数量
        long count = serviceTemplate.selectCount("JE_CORE_MENU", " AND SY_PARENT='" + StringUtil.escapeSql(dynaBean.getStr("SY_PARENT", "ROOT")) + "'") + 1;
        // Example: with three menus already under the same parent, count is 3 + 1 = 4, so the new
        // menu sorts last. When SY_PARENT is absent, the count is taken against ROOT, but the
        // bean's own SY_PARENT is not filled in here.
        dynaBean.set("SY_ORDERINDEX", count);
        // The key is generated before logging so the log entry and the row saved by super.doSave
        // carry the same primary key.
        dynaBean.set("JE_CORE_MENU_ID", JEUUID.uuid());
        //记录开发日记
        developLogManager.doDevelopLog("CREATE", "创建", "MENU", "菜单", dynaBean.getStr("MENU_MENUNAME"), dynaBean.getStr("MENU_CODE"), dynaBean.getStr("JE_CORE_MENU_ID"));
        param.setDynaBean(dynaBean);
        super.doSave(param);
    }


    @Override
    @RequestMapping(value = "/getTree", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String whereSql = param.getWhereSql();
        String orderSql = param.getOrderSql();
        String parentSql = param.getParentSql();
        String excludes = param.getExcludes();
        String node = param.getNode();
        String rootId = param.getRootId();
        Boolean moreRoot = param.getMoreRoot();
        // When SY_JECORE is "1", rows flagged SY_JECORE='1' are hidden. If the request filters on
        // SY_JESYS='1', that clause is widened into an OR so system rows and non-core rows both
        // appear; otherwise an exclusion clause is appended. When SY_JECORE has any other value,
        // an SY_JESYS='1' filter is turned into 1=1 so nothing is excluded by it. Both $WHERE$ and
        // the param's whereSql are updated, so later readers of either see the same filter.
        if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR (SY_JECORE!='1' OR SY_JECORE IS NULL))");
            } else {
                whereSql += " AND (SY_JECORE!='1' OR SY_JECORE IS NULL)";
            }
            dynaBean.set("$WHERE$", whereSql);
        } else if (whereSql.indexOf("SY_JESYS='1'")!=-1){
            whereSql=whereSql.replace("SY_JESYS='1'","1=1");
            dynaBean.set("$WHERE$", whereSql);
        }
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        // The start node is chosen in order of precedence: an empty node becomes ROOT, a non-empty
        // rootId replaces it, and moreRoot replaces both with the key of the row matching
        // parentSql and SY_NODETYPE='ROOT'.
        if (StringUtils.isEmpty(node)) {
            node = "ROOT";
        }
        if (StringUtils.isNotEmpty(rootId)) {
            node = rootId;
        }

        if (moreRoot) {
            String pkName = dynaBean.getStr("$PK_CODE$");
            DynaBean root = serviceTemplate.selectOne(dynaBean.getStr("$TABLE_CODE$"), (parentSql + " and " + "SY_NODETYPE='ROOT'"));
            // If no such root row exists, an empty JSON object is written and no tree is built.
            if (root == null) {
                toWrite("{}", request, response);
                return;
            }
            node = root.getStr(pkName);
        }

        //构建树形结构
        String tableCode = dynaBean.getStr("$TABLE_CODE$");
        JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(tableCode);
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql);
        queryInfo.setOrderSql(orderSql);
        List<JSONTreeNode> jsonTreeNodeList = pcServiceTemplate.getJsonTreeNodeList(node, tableCode, template, queryInfo);
        // Under the "plus" theme, a node whose row has MENU_FONTICONCLS uses that value as its
        // iconCls instead of the template's icon.
        if ("plus".equals(WebUtils.getSysVar("JE_SYS_THEME"))) {
            for (JSONTreeNode n : jsonTreeNodeList) {
                if (StringUtil.isNotEmpty((String) n.getBean().get("MENU_FONTICONCLS"))) {
                    n.setIconCls(n.getBean().get("MENU_FONTICONCLS").toString());
                }
            }
        }

        //构建树形结构
        JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(jsonTreeNodeList, node);

        // The flat node list is linked under node by buildJSONNewTree. excludes is a
        // comma-separated list of fields left out of the JSON.
        toWrite(jsonAssist.buildModelJson(rootNode, excludes.split(",")), request, response);
    }

    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        // Runs before the base update: permission rows whose PERMCODE is this menu's id take the
        // menu's MENU_NODEINFOTYPE as their PERMTYPE. Rows typed BUTTON or SUB_FUNC keep their
        // type.
        DynaBean dynaBean = param.getDynaBean();
        //同步菜单权限的类型（按钮和子功能权限除外）
        pcServiceTemplate.executeSql(new StringBuilder(" UPDATE JE_CORE_PERMISSION SET PERMTYPE='").append(StringUtil.escapeSql(dynaBean.getStr("MENU_NODEINFOTYPE"))).append("' WHERE PERMCODE='").append(StringUtil.escapeSql(dynaBean.getStr("JE_CORE_MENU_ID"))).append("' AND PERMTYPE NOT IN ('").append("BUTTON").append("','").append("SUB_FUNC").append("')").toString());
        //记录开发日记
        developLogManager.doDevelopLog("UPDATE", "修改", "MENU", "菜单", dynaBean.getStr("MENU_MENUNAME"), dynaBean.getStr("MENU_CODE"), dynaBean.getStr("JE_CORE_MENU_ID"));
        super.doUpdate(param);
    }

    /**
     * 移动菜单节点
     *
     * @param param
     */
    @RequestMapping(value = "/menuMove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void menuMove(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // The request bean carries the menu id, the new parent id in SY_PARENT, and the new
        // parent's path in SY_PATH. The stored row supplies the old parent and old path.
        DynaBean menu = serviceTemplate.selectOneByPk("JE_CORE_MENU", dynaBean.getStr("JE_CORE_MENU_ID"));
        //获取新的父级ID
        String newParentId = dynaBean.getStr("SY_PARENT");
        //记录老的父级ID
        String oldParentId = menu.getStr("SY_PARENT");
        String oldPath = menu.getStr("SY_PATH");
        //记录父级PATH及当前PATH,新增关联关系
        menu.set("SY_PARENTPATH", dynaBean.getStr("SY_PATH"));
        // New path = parent path + "/" + menu id. Example: parent path /ROOT/a and id m give
        // /ROOT/a/m, and SY_PARENTPATH becomes /ROOT/a.
        menu.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + dynaBean.getStr("JE_CORE_MENU_ID"));
        menu.set("SY_PARENT", newParentId);
        menu.set("$TABLE_CODE$", "JE_CORE_MENU");
        String oldPathValue = StringUtil.escapeSql(oldPath);
        String newPathValue = StringUtil.escapeSql(menu.getStr("SY_PATH"));
        // Every other row whose SY_PATH contains the old path has that substring replaced in both
        // SY_PATH and SY_PARENTPATH. Example: moving m from /ROOT/a/m to /ROOT/b/m turns child
        // /ROOT/a/m/c into /ROOT/b/m/c, with parent path /ROOT/b/m. The moved row is excluded
        // because serviceTemplate.update saves it just below.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_MENU SET SY_PATH=REPLACE(SY_PATH,'" + oldPathValue + "','" + newPathValue + "'),SY_PARENTPATH=REPLACE(SY_PARENTPATH,'" + oldPathValue + "','" + newPathValue + "') WHERE SY_PATH LIKE '%" + oldPathValue + "%' AND JE_CORE_MENU_ID!='" + StringUtil.escapeSql(dynaBean.getStr("JE_CORE_MENU_ID")) + "'");
        //更新当前节点的父级ID和PATH,PARENTPATH
        DynaBean updated = serviceTemplate.update(menu);
        //更新老父级的NODETYPE
        serviceTemplate.updateTreePanent4NodeType("JE_CORE_MENU", oldParentId);
        //更新新父级的NODETYPE
        serviceTemplate.updateTreePanent4NodeType("JE_CORE_MENU", newParentId);
        // The module ids come as raw request parameters, not from the bean. Permission rework runs
        // only when they differ.
        String oldModuleId = request.getParameter("oldModuleId");
        String newModuleId = request.getParameter("newModuleId");
        if (!oldModuleId.equals(newModuleId)) {
            // MODULE is rewritten for the permissions of the moved menu and of every menu whose
            // path contains its new path, skipping SUB_FUNC and BUTTON rows.
            String safeModuleId = StringUtil.escapeSql(newModuleId);
            //修改所有相关权限的模块单位
            pcServiceTemplate.executeSql("update JE_CORE_PERMISSION SET MODULE='" + safeModuleId + "' WHERE PERMCODE in (select JE_CORE_MENU_ID FROM JE_CORE_MENU WHERE SY_PATH like '%" + StringUtil.escapeSql(updated.getStr("SY_PATH")) + "%') and PERMTYPE!='SUB_FUNC' AND PERMTYPE!='BUTTON'");
            //获取所有功能编码
            List<DynaBean> mtMenus = serviceTemplate.selectList("JE_CORE_MENU", " and MENU_NODEINFOTYPE='MT' AND SY_PATH like '%" + StringUtil.escapeSql(updated.getStr("SY_PATH")) + "%'");
            DynaBean funcInfo;
            // For each MT menu in the moved subtree, the function named by MENU_NODEINFO is looked
            // up by code and passed to updatePermModule. Menus with an empty code or no matching
            // function row are skipped.
            for (DynaBean mtMenu : mtMenus) {
                if (StringUtil.isNotEmpty(mtMenu.getStr("MENU_NODEINFO"))) {
                    funcInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE='" + StringUtil.escapeSql(mtMenu.getStr("MENU_NODEINFO")) + "'");
                    if (funcInfo != null) {
                        permissionManager.updatePermModule(funcInfo, newModuleId);
                    }
                }
            }
        }
        //固定两个菜单的排序
        pcServiceTemplate.executeSql("UPDATE JE_CORE_MENU SET SY_ORDERINDEX=-10 WHERE JE_CORE_MENU_ID='5a675576-c061-4282-91d7-6b5c1158f238'");
        // After every move, these two fixed menu ids have their order index set to -10 and 100,
        // whatever the move did to their siblings.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_MENU SET SY_ORDERINDEX=100 WHERE JE_CORE_MENU_ID='9865c50d-361b-4139-b775-78678ad42641'");
        // Returns the moved row as saved by update, including its new path and parent.
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(updated)), request, response);
    }


    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument param) {
        // With an empty ids string, both steps are skipped and only the base removal runs.
        String ids = param.getIds();
        if (StringUtil.isNotEmpty(ids)) {
            //清空权限及字段权限
            permissionManager.clearPermData("MENU", ids, false);
            // Menu names are read before super.doRemove so the rows still exist when they are
            // logged. Logging happens only when JE_SYS_DEVELOPLOG is "1".
            if ("1".equals(WebUtils.getSysVar("JE_SYS_DEVELOPLOG"))) {
                List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", " AND JE_CORE_MENU_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
                for (DynaBean menu : menus) {
                    developLogManager.doDevelopLog("DELETE", "删除", "MENU", "菜单", menu.getStr("MENU_MENUNAME"), menu.getStr("MENU_CODE"), menu.getStr("JE_CORE_MENU_ID"));
                }
            }
        }
        super.doRemove(param);
    }

    @RequestMapping(value = "/loadWfModule", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadWfModule(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        Boolean en = false;
        Cookie jeLang = org.springframework.web.util.WebUtils.getCookie(request, "je-local-lang");
        if (jeLang != null && "en".equals(jeLang.getValue())) {
            en = true;
        }
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(" AND SY_PARENT='ROOT'");
        String ddCode = "JE_WF_CLASSIFY";
        // The JE_WF_CLASSIFY dictionary is taken from the cache, or loaded from JE_CORE_DICTIONARY
        // when it is not cached.
        DynaBean dictionary = DicInfoCacheManager.getCacheValue(ddCode);
        if (DicInfoCacheManager.getCacheValue(ddCode) == null) {
            dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " and DICTIONARY_DDCODE='" + ddCode + "'");
        }
        String rootId = dictionary.getStr("DICTIONARY_ITEMROOT_ID");
        // Only the dictionary's top-level items, those whose parent is the item root id, are read,
        // in SY_ORDERINDEX order. Their codes become the module filter.
        List<DynaBean> dicItems = serviceTemplate.selectList("JE_CORE_DICTIONARYITEM", " AND SY_PARENT='" + rootId + "' AND DICTIONARYITEM_DICTIONARY_ID='" + dictionary.getStr("JE_CORE_DICTIONARY_ID") + "' ORDER BY SY_ORDERINDEX ASC");
        List<JSONTreeNode> lists = new ArrayList<>();
        List<String> dicCodes = new ArrayList<>();
        for (DynaBean dicItem : dicItems) {
            dicCodes.add(dicItem.getStr("DICTIONARYITEM_ITEMCODE"));
        }
        String menuSql = " AND MENU_WFMODULE IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(dicCodes)) + ")";
        //根据权限来进行过滤
        List<DynaBean> roles = permissionManager.getCurrentPermRoles();
        // Limits menus to those whose id is an MT permission linked, through an enabled
        // role-permission row, to one of the current user's roles.
        String permSql = " AND JE_CORE_MENU_ID IN (SELECT PERMCODE FROM JE_CORE_PERMISSION WHERE  PERMTYPE='MT' AND PERID IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ENABLED='1' AND ROLEID IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(roles, "ROLEID")) + ")))";
        //菜单
        List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", permSql + menuSql);
        // Each dictionary item becomes a MODULE node. Menus whose MENU_WFMODULE matches its code,
        // ignoring case, become MENU children that point back to the item id. MENU_WFNAME, when
        // set, replaces the menu name, and the node's icon is set from MENU_FONTICONCOLOR.
        for (DynaBean itemVo : dicItems) {
            JSONTreeNode module = TreeUtil.buildTreeNode(itemVo.getStr("JE_CORE_DICTIONARYITEM_ID"), itemVo.getStr("DICTIONARYITEM_ITEMNAME"), itemVo.getStr("DICTIONARYITEM_ITEMCODE"), "", "MODULE", "", "");
            for (DynaBean menu : menus) {
                String wfModule = menu.getStr("MENU_WFMODULE", "");
                if (wfModule.equalsIgnoreCase(itemVo.getStr("DICTIONARYITEM_ITEMCODE"))) {
                    JSONTreeNode node = TreeUtil.buildTreeNode(menu.getStr("JE_CORE_MENU_ID"), menu.getStr("MENU_MENUNAME"), menu.getStr("MENU_MENUCODE"), menu.getStr("MENU_NODEINFO"), "MENU", menu.getStr("MENU_FONTICONCLS"), itemVo.getStr("JE_CORE_DICTIONARYITEM_ID"));
                    if (StringUtil.isNotEmpty(menu.getStr("MENU_WFNAME"))) {
                        node.setText(menu.getStr("MENU_WFNAME"));
                    }
                    node.setIcon(menu.getStr("MENU_FONTICONCOLOR"));
                    module.getChildren().add(node);
                }
            }
            // Modules with no visible menu are dropped, so the reported total counts only the
            // modules kept.
            if (module.getChildren().size() > 0) {
                lists.add(module);
            }
        }
        toWrite(jsonAssist.buildListPageJson(new Long(lists.size()), lists, new String[]{}, false), param.getRequest(), param.getResponse());
    }


    @Override
    @RequestMapping(value = "/loadBadge", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadBadge(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String funcCode = request.getParameter("funcCode");
        List<DynaBean> list = new ArrayList<>();
        if (StringUtils.isEmpty(funcCode)) {
            list = serviceTemplate.selectList("JE_CORE_MENU", " AND MENU_BADGE='1'");
        } else {
            // Backslashes and single quotes in funcCode are escaped, and only the first menu whose
            // MENU_NODEINFO starts with it is used. Without funcCode, every menu flagged
            // MENU_BADGE='1' is used.
            DynaBean one = serviceTemplate.selectOne("JE_CORE_MENU", " AND MENU_NODEINFO LIKE'" + funcCode.replace("\\", "\\\\").replace("'", "''") + "%'  AND MENU_BADGE='1'");
            if (one != null) {
                list.add(one);
            }
        }

        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        JSONObject badges = new JSONObject();
        JSONObject menus = new JSONObject();
        for (DynaBean menu : list) {
            String badgeInfo = menu.getStr("MENU_BADGEINFO");
            String id = menu.getPkValue();
            String badgeCls = menu.getStr("MENU_BADGECLS");
            String badgeBgColor = menu.getStr("MENU_BADGEBGCOLOR");
            String badgeColor = menu.getStr("MENU_BADGECOLOR");
            String badgeType = menu.getStr("MENU_BADGETYPE");
            String badgeLoad = menu.getStr("MENU_BADGELOAD");
            // Each badge is keyed by the menu's primary key in both badges and menus.
            JSONObject badge = new JSONObject();
            badge.put("id", id);
            badge.put("cls", badgeCls);
            String style = "";
            // An inline color style is built only for badge class "idit". Other classes get an
            // empty style.
            if ("idit".equals(badgeCls)) {
                if (StringUtils.isNotBlank(badgeColor)) {
                    style += "color:" + badgeColor + ";";
                }
                if (StringUtils.isNotBlank(badgeBgColor)) {
                    style += "background-color:" + badgeBgColor + ";";
                }
            }
            badge.put("style", style);
            // For MT menus, funcCode is the first entry of the comma-separated MENU_NODEINFO. load
            // is true only when MENU_BADGELOAD is exactly "load".
            if ("MT".equals(menu.getStr("MENU_NODEINFOTYPE"))) {
                badge.put("load", "load".equals(badgeLoad));
                badge.put("funcCode", (menu.getStr("MENU_NODEINFO")).split(",")[0]);
            }
            // A "menu" badge stores a comma list of other menu ids and is summed in the second
            // pass. A "sql" badge fills placeholders in its SQL from the current user's info and
            // counts the rows, giving 0 when the SQL is empty. An "action" badge names
            // "bean,method", which is called by reflection and must return a Long. Fewer than two
            // parts give 0.
            if ("menu".equals(badgeType)) {
                menus.put(id, badgeInfo);
                badge.put("menus", badgeInfo);
            } else if ("sql".equals(badgeType)) {
                Set<Map.Entry> ddSet = new HashSet<>();
                ddSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
                String sql = StringUtil.parseKeyWord(badgeInfo, ddSet);
                int num = 0;
                if (StringUtil.isNotEmpty(sql)) {
                    num = pcServiceTemplate.countBySql(sql).intValue();
                }
                badge.put("num", num);
            } else if ("action".equals(badgeType)) {
                String beanName = "";
                String methedName = "";
                if (badgeInfo.split(",").length > 1) {
                    beanName = badgeInfo.split(",")[0];
                    methedName = badgeInfo.split(",")[1];
                }
                long num = 0;
                if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(methedName)) {
                    Object bean = SpringContextHolder.getBean(beanName);
                    num = (Long) ReflectionUtils.getInstance().invokeMethod(bean, methedName, new Object[0]);
                }
                badge.put("num", num);
            }
            badges.put(id, badge);
        }
        //所有角标处理
        Iterator<String> i = menus.keys();
        // Second pass: each "menu" badge's num is the sum of the nums of its listed ids that have
        // badges, and each listed badge gets this id added to its parent array. Example: A lists
        // B,C with nums 2 and 5, so A's num is 7 and B and C each get parent ["A"]. Listed ids
        // without a badge add nothing.
        while (i.hasNext()) {
            String id = i.next();
            String[] mIds = menus.getString(id).split(",");
            int num = 0;
            for (String mid : mIds) {
                if (badges.containsKey(mid)) {
                    JSONObject item = badges.getJSONObject(mid);
                    JSONArray parent = new JSONArray();
                    if (item.containsKey("parent")) {
                        parent = item.getJSONArray("parent");
                    }
                    parent.add(id);
                    item.put("parent", parent);
                    num += item.optInt("num", 0);
                }
            }
            badges.getJSONObject(id).put("num", num);
        }
        toWrite(badges.toString(), request, response);
    }

    @RequestMapping(value = "/expSysExcel", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void expSysExcel(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String moduleIds = request.getParameter("moduleIds");
        // The export file is built by menuManager from the moduleIds string, and its path is
        // returned.
        String filePath = menuManager.expSysExcel(moduleIds);
        // The path is wrapped in quotes so that it is returned as a JSON string value.
        toWrite(jsonBuilder.returnSuccessJson("\"" + filePath + "\""), request, response);
    }

}
