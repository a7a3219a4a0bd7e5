/*
 * Keeps permissions in JE_CORE_PERMISSION and the grant tables named below, and answers tree and
 * lookup requests from them. On the read side, loadGrants and loadPublic join permission rows to
 * role, role-group or public grants and key the result by PERMCODE. The tree builders load menus,
 * functions, buttons, sub-functions or mobile apps into flat node lists, nest them by parent id,
 * then mark checked nodes, prune by filters and set leaf flags, in that order. On the write side,
 * each submitted item is first resolved or inserted as a permission row, then applied through a
 * RolePermNode tree of the role and its descendants, and the affected users' static data is
 * cleared through StaticizeManager. The only shared state is the injected services; per-call
 * caches live in FuncContext.
 */
package com.je.rbac.service;

import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.node.RolePermNode;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 权限管理。
 * <p>
 * 一个可授权的资源是 JE_CORE_PERMISSION 的一行（PERID、PERMCODE 资源主键、PERMTYPE、MODULE 所属模块、FUNCID 所属功能）：
 * 菜单（PERMCODE 为 JE_CORE_MENU_ID，PERMTYPE 为菜单的 MENU_NODEINFOTYPE，MODULE 为它所在的顶级菜单），
 * 功能授权页的功能（FUNC，PERMCODE 为功能主键），按钮（BUTTON，JE_CORE_RESOURCEBUTTON_ID，FUNCID 为按钮的功能），
 * 子功能（SUB_FUNC，JE_CORE_FUNCRELATION_ID，FUNCID 为主功能），手机应用（APP，JE_PHONE_APP_ID，MODULE 为 APK）
 * 和手机功能按钮（APPBUTTON，APP_FUNC_BUTTONS 中按钮的 id，FUNCID 为应用）。
 * 角色的授权在 JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED)（继承规则见 {@link RolePermNode}），
 * 角色组的在 JE_CORE_ROLEGROUP_PERM(ROLEGROUPID,PERID)，公共权限（人人都有）在 JE_CORE_PUBLICPERM(PERMID,TYPE)。
 * 前台提交的授权项为 "模块#类型#资源主键"（只有资源主键时按资源表推断类型和模块）。
 */
@Component("permissionManager")
public class PermissionManagerImpl implements PermissionManager {

    /**
     * Target kind for roles. Any permType that is not PERM_ROLEGROUP (case-insensitive) is also
     * treated as roles.
     */
    static final String PERM_ROLE = "PERM_ROLE";
    /**
     * Target kind for role groups. Their grants come from JE_CORE_ROLEGROUP_PERM, ignore the
     * enabled and extend filters, and never receive public permissions.
     */
    static final String PERM_ROLEGROUP = "PERM_ROLEGROUP";
    /**
     * These five PERMTYPE values mark non-menu resources. Any other PERMTYPE, including a null
     * one, counts as a menu type in isNotMenuType.
     */
    static final String FUNC = "FUNC";
    static final String BUTTON = "BUTTON";
    static final String SUB_FUNC = "SUB_FUNC";
    static final String APP = "APP";
    static final String APPBUTTON = "APPBUTTON";
    /** 不是菜单的权限类型 */
    static final String NOT_MENU_TYPES = "'FUNC','BUTTON','SUB_FUNC','APP','APPBUTTON'";
    /**
     * SQL IN-list of the two mobile types, used to keep desktop grant queries and app grant
     * queries apart.
     */
    private static final String APP_TYPES = "'APP','APPBUTTON'";
    /** 子功能展开的最大层数 */
    private static final int MAX_FUNC_DEPTH = 5;

    /**
     * Table-level bean access (selectList, selectOne, selectCount), injected through the setter
     * near the end.
     */
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Raw SQL access, used for joins, single-column reads, inserts, updates and bulk deletes.
     */
    private PCServiceTemplate pcServiceTemplate;
    /**
     * Called or passed along after grant writes, so that users' static permission data is cleared.
     */
    @Autowired
    private StaticizeManager staticizeManager;

    /* ================================================================== 当前用户 */

    @Override
    public List<DynaBean> getCurrentPermRoles() {
        // Role ids come from the session user. With no user, no roles or only empty ids, the
        // method returns an empty list without querying.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        List<String> roleIds = new ArrayList<String>();
        if (currentUser != null && currentUser.getRoles() != null) {
            for (Role role : currentUser.getRoles()) {
                if (StringUtil.isNotEmpty(role.getRoleId())) {
                    roleIds.add(role.getRoleId());
                }
            }
        }
        // Returns early so the query never runs with an empty IN list.
        if (roleIds.isEmpty()) {
            return new ArrayList<DynaBean>();
        }
        // Reloads the full role rows in ORDERINDEX order. A session role id with no JE_CORE_ROLE
        // row drops out here.
        return select("JE_CORE_ROLE", " AND ROLEID IN (" + RbacSupport.marks(roleIds.size()) + ") ORDER BY ORDERINDEX", roleIds.toArray());
    }

    @Override
    public Set<String> getPermFunc() {
        // Uses enabled grants of all current roles, inherited ones included, plus public
        // permissions of every type.
        List<String> roleIds = targetIds(getCurrentPermRoles(), PERM_ROLE);
        Map<String, DynaBean> perms = loadGrants(roleIds, PERM_ROLE, true, true, false, "", new ArrayList<Object>());
        // A public row replaces a role row with the same PERMCODE. Only PERMTYPE and PERMCODE are
        // read afterwards, so the outcome is the same either way.
        perms.putAll(loadPublic("", new ArrayList<Object>()));
        List<String> menuIds = new ArrayList<String>();
        List<String> relationIds = new ArrayList<String>();
        List<String> funcIds = new ArrayList<String>();
        // Sorts keys by type: SUB_FUNC goes to relations, FUNC to functions, any menu type to
        // menus. BUTTON, APP and APPBUTTON grants are ignored.
        for (DynaBean perm : perms.values()) {
            String type = perm.getStr("PERMTYPE");
            if (SUB_FUNC.equals(type)) {
                relationIds.add(perm.getStr("PERMCODE"));
            } else if (FUNC.equals(type)) {
                funcIds.add(perm.getStr("PERMCODE"));
            } else if (!isNotMenuType(type)) {
                menuIds.add(perm.getStr("PERMCODE"));
            }
        }
        Set<String> funcCodes = new LinkedHashSet<String>();
        // Only MT menus have their MENU_NODEINFO read as a function code. Granted menus of other
        // menu types add no code.
        if (!menuIds.isEmpty()) {
            funcCodes.addAll(RbacSupport.column(pcServiceTemplate, "SELECT MENU_NODEINFO AS CODE FROM JE_CORE_MENU WHERE MENU_NODEINFOTYPE='MT' AND JE_CORE_MENU_ID IN ("
                    + RbacSupport.marks(menuIds.size()) + ")", menuIds.toArray(), "CODE"));
        }
        if (!relationIds.isEmpty()) {
            funcCodes.addAll(RbacSupport.column(pcServiceTemplate, "SELECT FUNCRELATION_CODE AS CODE FROM JE_CORE_FUNCRELATION WHERE JE_CORE_FUNCRELATION_ID IN ("
                    + RbacSupport.marks(relationIds.size()) + ")", relationIds.toArray(), "CODE"));
        }
        if (!funcIds.isEmpty()) {
            funcCodes.addAll(RbacSupport.column(pcServiceTemplate, "SELECT FUNCINFO_FUNCCODE AS CODE FROM JE_CORE_FUNCINFO WHERE JE_CORE_FUNCINFO_ID IN ("
                    + RbacSupport.marks(funcIds.size()) + ")", funcIds.toArray(), "CODE"));
        }
        // The LinkedHashSet keeps first-seen order and merges codes that appear in more than one
        // of the three sources.
        return funcCodes;
    }

    /* ================================================================== 菜单树 */

    /**
     * 授权对象的菜单（启用的菜单中授权对象有权限的和公共权限的，连同它们的上级），去掉 excludePerms 中的菜单及其下级；
     * includePerms 不为空时只取其中的菜单
     */
    @Override
    public JSONTreeNode getMenuTree(String node, List<DynaBean> targers, Boolean en, String excludePerms, String includePerms) {
        // An empty node means the whole tree starting at ROOT.
        String rootId = StringUtil.isEmpty(node) ? RbacSupport.ROOT : node;
        List<String> roleIds = targetIds(targers, PERM_ROLE);
        // Limits both grant sources to menu-type permissions, so function, button and app grants
        // cannot add nodes.
        String menuTypes = " AND P.PERMTYPE NOT IN (" + NOT_MENU_TYPES + ")";
        Set<String> granted = new HashSet<String>(loadGrants(roleIds, PERM_ROLE, true, true, false, menuTypes, new ArrayList<Object>()).keySet());
        granted.addAll(loadPublic(menuTypes, new ArrayList<Object>()).keySet());

        // Menus whose SY_STATUS is '0' are not loaded. Grants on them are skipped, and their
        // enabled children are nested under the root instead of under them.
        List<DynaBean> menus = loadMenus(" AND (SY_STATUS IS NULL OR SY_STATUS<>'0')");
        Map<String, DynaBean> byId = new HashMap<String, DynaBean>();
        for (DynaBean menu : menus) {
            byId.put(menu.getStr("JE_CORE_MENU_ID"), menu);
        }
        Set<String> excludes = new HashSet<String>(RbacSupport.split(excludePerms));
        Set<String> includes = new HashSet<String>(RbacSupport.split(includePerms));
        Set<String> keep = new HashSet<String>();
        // Each surviving grant climbs SY_PARENT and adds every ancestor. keep.add returns false at
        // the first menu already kept, which ends the climb early and also stops parent cycles.
        // Example: grant C (parent B, grandparent A) keeps {C,B,A}; a later grant on B stops at
        // once.
        for (String menuId : granted) {
            DynaBean menu = byId.get(menuId);
            // When includes is given, it must name the granted menu itself; naming only an
            // ancestor is not enough. Exclusion, by contrast, also covers every descendant of an
            // excluded menu.
            if (menu == null || (!includes.isEmpty() && !includes.contains(menuId)) || isExcluded(menu, byId, excludes)) {
                continue;
            }
            DynaBean current = menu;
            while (current != null && keep.add(current.getStr("JE_CORE_MENU_ID"))) {
                current = byId.get(current.getStr("SY_PARENT"));
            }
        }
        List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
        // Walks the menus, which loadMenus already sorted, rather than the keep set, so siblings
        // keep their SY_ORDERINDEX order.
        for (DynaBean menu : menus) {
            if (keep.contains(menu.getStr("JE_CORE_MENU_ID"))) {
                nodes.add(menuNode(menu, isTrue(en), moduleOf(menu, byId)));
            }
        }
        JSONTreeNode root = assemble(nodes, rootId);
        finishLeaf(root);
        return root;
    }

    /**
     * 资源树：菜单（queryInfo 的条件），MT 菜单下为其功能的按钮（showButton）和子功能（showFunc，逐层展开）。
     * checked 为真时标记勾选：有授权对象时为授权对象已有的权限，没有时为 permIds 中的。
     * 过滤（保留通过的节点及其上级）：includes 只含这些菜单（及其下的功能、按钮），permIds 只含这些资源，
     * onlyPerm 只含授权对象有权限的（含公共权限），onlyChecked 只含勾选的。
     */
    @Override
    public JSONTreeNode buildPermTree(String node, List<?> targers, String permType, Boolean checked, Boolean showFunc,
                                      Boolean showButton, Boolean en, QueryInfo queryInfo, Set<String> includes,
                                      Set<String> permIds, String cpId, Boolean onlyPerm, Boolean onlyChecked) {
        // Without a node the tree starts at ROOT. With a node, only that subtree is returned (see
        // assemble).
        String rootId = StringUtil.isEmpty(node) ? RbacSupport.ROOT : node;
        String whereSql = queryInfo == null ? "" : StringUtil.getDefaultValue(queryInfo.getWhereSql(), "");
        // A product id other than SYS limits menus to the resources registered for that product.
        // The id is escaped before it is put into the SQL literal.
        if (StringUtil.isNotEmpty(cpId) && !"SYS".equalsIgnoreCase(cpId)) {
            whereSql += " AND JE_CORE_MENU_ID IN (SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='CP' AND CPYHZY_CPID='" + escape(cpId) + "')";
        }
        List<DynaBean> menus = loadMenus(whereSql);
        Map<String, DynaBean> byId = new HashMap<String, DynaBean>();
        for (DynaBean menu : menus) {
            byId.put(menu.getStr("JE_CORE_MENU_ID"), menu);
        }
        // One FuncContext per call caches the code-to-id map, buttons and relations across all MT
        // menus.
        FuncContext ctx = new FuncContext(isTrue(showButton));
        List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
        for (DynaBean menu : menus) {
            String module = moduleOf(menu, byId);
            JSONTreeNode menuNode = menuNode(menu, isTrue(en), module);
            nodes.add(menuNode);
            // MT menus open a function whose code is in MENU_NODEINFO. That code is turned into a
            // function id before its buttons and sub-functions are added under the menu node.
            if (isTrue(showFunc) && "MT".equals(menu.getStr("MENU_NODEINFOTYPE"))) {
                appendFuncChildren(ctx, menuNode, ctx.funcId(menu.getStr("MENU_NODEINFO")), module, 0, new HashSet<String>());
            }
        }
        JSONTreeNode root = assemble(nodes, rootId);

        // granted stays null when there are no targets, which is not the same as an empty set.
        // checked then falls back to permIds, and onlyPerm keeps only public permissions.
        List<String> ids = targetIds(targers, permType);
        Set<String> granted = null;
        if (!ids.isEmpty()) {
            // App types are left out because this tree holds only menus, functions, buttons and
            // sub-functions.
            granted = loadGrants(ids, permType, true, true, false, " AND P.PERMTYPE NOT IN (" + APP_TYPES + ")", new ArrayList<Object>()).keySet();
        }
        if (isTrue(checked)) {
            markChecked(root, ids.isEmpty() ? permIds : granted, false);
        }
        Set<String> permFilter = null;
        // onlyPerm always builds a set, even an empty one. That switches the filter on, so with no
        // grants and no public permissions every node is pruned.
        if (isTrue(onlyPerm)) {
            permFilter = new HashSet<String>();
            if (granted != null) {
                permFilter.addAll(granted);
            }
            // Role groups do not receive public permissions, so those are added only for role
            // targets.
            if (!PERM_ROLEGROUP.equalsIgnoreCase(permType)) {
                permFilter.addAll(loadPublic(" AND P.PERMTYPE NOT IN (" + APP_TYPES + ")", new ArrayList<Object>()).keySet());
            }
        }
        // includes, permIds, the grant set and onlyChecked are all combined with AND for each
        // node.
        TreeFilter filter = new TreeFilter(includes, permIds, permFilter, isTrue(onlyChecked));
        if (filter.active()) {
            // Starts with parentIncluded=true when includes is null, so the includes test passes
            // everywhere. With includes, the root starts out excluded, and only listed menus
            // include themselves and their functions and buttons.
            prune(root, filter, includes == null);
        }
        // Runs after pruning, so nodes that lost every child become leaves.
        finishLeaf(root);
        return root;
    }

    /**
     * 为角色或角色组授权时的资源树，勾选授权对象已有的权限（分级管理员只看到可管理的菜单）
     */
    @Override
    public JSONTreeNode getAuthorPermTree(String node, List<DynaBean> targers, String permType, QueryInfo queryInfo) {
        // Grants are checked and functions and buttons are shown. adminMenuIncludes limits the
        // tree to the menus a graded administrator may manage; for others it returns null, which
        // leaves the tree unfiltered.
        return buildPermTree(node, targers, permType, true, true, true, false, queryInfo, adminMenuIncludes(), null, "", false, false);
    }

    /**
     * 可授权资源树（菜单、功能、按钮、子功能）
     */
    @Override
    public JSONTreeNode getPermTree(String node, QueryInfo queryInfo, String cpId) {
        // With an empty target list there is no grant lookup and nothing is checked, even though a
        // product id may still narrow the menus.
        return buildPermTree(node, new ArrayList<DynaBean>(), PERM_ROLE, false, true, true, false, queryInfo, adminMenuIncludes(), null, cpId, false, false);
    }

    /**
     * 功能资源树（JE_CORE_FUNCINFO，whereSql 命中的功能连同其上级）
     */
    @Override
    public JSONTreeNode getFuncTreeNode(String whereSql) {
        // Loads every function once, so the ancestor climb below needs no further queries.
        // whereSql only decides which functions count as matches.
        List<Map> all = pcServiceTemplate.queryMapBySql("SELECT JE_CORE_FUNCINFO_ID AS ID,FUNCINFO_FUNCNAME AS NAME,FUNCINFO_FUNCCODE AS CODE,"
                + "FUNCINFO_NODEINFOTYPE AS TYPE,SY_PARENT AS PARENT,SY_NODETYPE AS NODETYPE,SY_ORDERINDEX AS ORDERINDEX FROM JE_CORE_FUNCINFO", new Object[0]);
        Set<String> matched = new HashSet<String>(RbacSupport.column(pcServiceTemplate,
                "SELECT JE_CORE_FUNCINFO_ID AS ID FROM JE_CORE_FUNCINFO WHERE 1=1 " + StringUtil.getDefaultValue(whereSql, ""), new Object[0], "ID"));
        Map<String, Map> byId = new HashMap<String, Map>();
        for (Map row : all) {
            byId.put(RbacSupport.str(row.get("ID")), row);
        }
        Set<String> keep = new HashSet<String>();
        for (String id : matched) {
            Map row = byId.get(id);
            // Same upward walk as in getMenuTree: a matched function and all its ancestors are
            // kept, and the walk stops at the first id already kept.
            while (row != null && keep.add(RbacSupport.str(row.get("ID")))) {
                row = byId.get(RbacSupport.str(row.get("PARENT")));
            }
        }
        // Sorted before nodes are built, so children are added in sorted order.
        RbacSupport.sortRows(all);
        List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
        for (Map row : all) {
            String id = RbacSupport.str(row.get("ID"));
            // The ROOT row is not turned into a node; assemble supplies the root node itself.
            if (!keep.contains(id) || RbacSupport.ROOT.equals(id)) {
                continue;
            }
            // The function code serves as both code and nodeInfo of the node.
            JSONTreeNode n = TreeUtil.buildTreeNode(id, RbacSupport.str(row.get("NAME")), RbacSupport.str(row.get("CODE")),
                    RbacSupport.str(row.get("CODE")), RbacSupport.str(row.get("TYPE")), "", RbacSupport.str(row.get("PARENT")));
            n.setNodeType(StringUtil.getDefaultValue(RbacSupport.str(row.get("NODETYPE")), RbacSupport.GENERAL));
            n.setOrderIndex(RbacSupport.str(row.get("ORDERINDEX")));
            nodes.add(n);
        }
        JSONTreeNode root = assemble(nodes, RbacSupport.ROOT);
        finishLeaf(root);
        return root;
    }

    /**
     * 功能授权树：功能（FUNC）及其按钮、子功能。whereSql 为功能的条件；为空时取已导入功能授权的功能，
     * cpId 不为空时取产品的功能。checked 为真时全部勾选。
     */
    @Override
    public JSONTreeNode initFuncTreeNode(String whereSql, Boolean checked, String cpId) {
        String where = StringUtil.getDefaultValue(whereSql, "");
        // Product functions come from the product's CPFUNC entries. With no product and no
        // whereSql, the tree shows functions that already have a FUNC permission, i.e. those
        // imported by impFuncTreeNode.
        if (StringUtil.isNotEmpty(cpId) && !"SYS".equalsIgnoreCase(cpId)) {
            where += " AND JE_CORE_FUNCINFO_ID IN (SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='CPFUNC' AND CPYHZY_CPID='" + escape(cpId) + "')";
        } else if (where.trim().length() == 0) {
            where = " AND JE_CORE_FUNCINFO_ID IN (SELECT PERMCODE FROM JE_CORE_PERMISSION WHERE PERMTYPE='" + FUNC + "')";
        }
        // Only FUNC and FUNCFIELD function rows are listed, so folder-type rows never become
        // nodes.
        List<DynaBean> funcs = serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND FUNCINFO_NODEINFOTYPE IN ('FUNC','FUNCFIELD')" + where);
        sortBeans(funcs, "SY_ORDERINDEX");
        JSONTreeNode root = TreeUtil.buildRootNode();
        FuncContext ctx = new FuncContext(true);
        for (DynaBean func : funcs) {
            String funcId = func.getStr("JE_CORE_FUNCINFO_ID");
            // MODULE and FUNCID of each function node are the function's own id. This matches
            // ensurePermission, which stores a FUNC row with the key as module when none is given.
            JSONTreeNode funcNode = permNode(funcId, func.getStr("FUNCINFO_FUNCNAME"), func.getStr("FUNCINFO_FUNCCODE"),
                    func.getStr("FUNCINFO_FUNCCODE"), FUNC, func.getStr("FUNCINFO_ICONCLS"), root.getId(), FUNC, funcId, funcId);
            root.getChildren().add(funcNode);
            // Each function starts at depth 0 with a fresh path set, so one function's recursion
            // guard does not affect the next.
            appendFuncChildren(ctx, funcNode, funcId, funcId, 0, new HashSet<String>());
        }
        if (isTrue(checked)) {
            // all=true checks every node below the root, whatever is granted.
            markChecked(root, null, true);
        }
        finishLeaf(root);
        return root;
    }

    /**
     * 把功能导入功能授权（建立它们的 FUNC 权限），返回它们的功能授权树
     */
    @Override
    public JSONTreeNode impFuncTreeNode(String ids) {
        // The FUNC permission rows are created before the tree is built, so the tree below, which
        // lists functions with FUNC rows, includes them. Existing rows are reused.
        List<String> funcIds = RbacSupport.split(ids);
        for (String funcId : funcIds) {
            ensurePermission(funcId, FUNC, funcId);
        }
        if (funcIds.isEmpty()) {
            return TreeUtil.buildRootNode();
        }
        // The ids are put into the SQL through quote instead of bound parameters, because
        // initFuncTreeNode takes a plain where string.
        return initFuncTreeNode(" AND JE_CORE_FUNCINFO_ID IN (" + quote(funcIds) + ")", false, "");
    }

    /**
     * 从功能授权中移除功能：删除它们的 FUNC 权限及其授权
     */
    @Override
    public void removeFuncTreeNode(String ids) {
        List<String> funcIds = RbacSupport.split(ids);
        if (funcIds.isEmpty()) {
            return;
        }
        List<String> perIds = RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMTYPE='" + FUNC
                + "' AND PERMCODE IN (" + RbacSupport.marks(funcIds.size()) + ")", funcIds.toArray(), "PERID");
        // onlyPerm=false, so grants and the FUNC permission rows themselves are both removed.
        // Button and sub-function rows of these functions stay.
        deletePermissions(perIds, false);
        // User static data is cleared after the removal.
        staticizeManager.clearUserStatize("", false);
    }

    /**
     * 人员的有效权限树（人员全部角色的权限，含公共权限）
     */
    @Override
    public JSONTreeNode getUserPermTree(DynaBean user) {
        // Only roles whose STATUS is not '0' count toward the user's permissions.
        List<DynaBean> roles = select("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID=?) AND (STATUS IS NULL OR STATUS<>'0')",
                new Object[]{user.getStr("USERID")});
        // onlyPerm=true prunes the tree to granted and public resources. checked=false, so no node
        // is marked.
        return buildPermTree(RbacSupport.ROOT, roles, PERM_ROLE, false, true, true, false, new QueryInfo(), null, null, "", true, false);
    }

    /* ================================================================== 手机应用 */

    /**
     * 手机应用授权树：APK（apkId 为空时全部）下为应用树（showFunc 为假时不含功能类应用），功能类应用下为其按钮（showButton）
     */
    @Override
    public JSONTreeNode buildAppPermTree(String apkId, List<?> targers, String permType, Boolean checked, Boolean showFunc,
                                         Boolean showButton, Set<String> includes, String cpId) {
        JSONTreeNode root = TreeUtil.buildRootNode();
        // With an empty apkId, every APK is loaded, ordered by creation time.
        String apkWhere = StringUtil.isNotEmpty(apkId) ? " AND JE_PHONE_APK_ID='" + escape(apkId) + "'" : "";
        List<DynaBean> apks = serviceTemplate.selectList("JE_PHONE_APK", apkWhere + " ORDER BY SY_CREATETIME");
        String appWhere = "";
        if (StringUtil.isNotEmpty(cpId) && !"SYS".equalsIgnoreCase(cpId)) {
            appWhere = " AND JE_PHONE_APP_ID IN (SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='APP' AND CPYHZY_CPID='" + escape(cpId) + "')";
        }
        for (DynaBean apk : apks) {
            String apkPk = apk.getStr("JE_PHONE_APK_ID");
            JSONTreeNode apkNode = TreeUtil.buildTreeNode(apkPk, apk.getStr("APK_TEXT"), apk.getStr("APK_CODE"), "APK", "APK",
                    "jeicon jeicon-application-icon", root.getId());
            root.getChildren().add(apkNode);
            // Apps are loaded per APK, with the product filter appended when a product other than
            // SYS is given.
            List<DynaBean> apps = serviceTemplate.selectList("JE_PHONE_APP", " AND APP_APK_ID='" + escape(apkPk) + "'" + appWhere);
            sortBeans(apps, "SY_ORDERINDEX");
            Map<String, JSONTreeNode> appNodes = new LinkedHashMap<String, JSONTreeNode>();
            for (DynaBean app : apps) {
                String type = app.getStr("APP_TYPE");
                // With showFunc false, func-type apps are skipped entirely, and their buttons go
                // with them.
                if (!isTrue(showFunc) && "func".equals(type)) {
                    continue;
                }
                String appId = app.getStr("JE_PHONE_APP_ID");
                // The APK id is used as MODULE, matching what ensurePermission stores for APP rows
                // that have no module given.
                JSONTreeNode appNode = permNode(appId, app.getStr("APP_TEXT"), app.getStr("APP_CODE"), app.getStr("APP_CODE"), type,
                        app.getStr("APP_ICON"), app.getStr("SY_PARENT"), APP, apkPk, "");
                appNodes.put(appId, appNode);
                if (isTrue(showButton) && "func".equals(type)) {
                    for (JSONObject button : appButtons(app)) {
                        String buttonId = buttonId(button);
                        // The button's JSON id (or its code if there is no id) serves as node id
                        // and PERMCODE. The app id serves as FUNCID and as the parent.
                        appNode.getChildren().add(permNode(buttonId, buttonText(button), button.optString("code", ""), appId, APPBUTTON,
                                button.optString("iconCls", ""), appId, APPBUTTON, apkPk, appId));
                    }
                }
            }
            // A second pass nests apps by SY_PARENT among apps of the same APK. An app whose
            // parent is not among them, for example because the parent was filtered out, is placed
            // under the APK node.
            for (JSONTreeNode appNode : appNodes.values()) {
                JSONTreeNode parent = appNodes.get(appNode.getParent());
                (parent == null ? apkNode : parent).getChildren().add(appNode);
            }
        }
        List<String> ids = targetIds(targers, permType);
        if (isTrue(checked)) {
            // Without targets nothing is checked. Otherwise only APP and APPBUTTON grants,
            // inherited ones included, are looked up.
            Set<String> granted = ids.isEmpty() ? null
                    : loadGrants(ids, permType, true, true, false, " AND P.PERMTYPE IN (" + APP_TYPES + ")", new ArrayList<Object>()).keySet();
            markChecked(root, granted, false);
        }
        if (includes != null) {
            // Here includes is used as the TreeFilter's id filter, with parentIncluded=true.
            // Listed apps or buttons survive together with their ancestors, whatever type they
            // are.
            prune(root, new TreeFilter(null, includes, null, false), true);
        }
        finishLeaf(root);
        return root;
    }

    @Override
    public List<String> getAppMenuPerm(String apkId, List<DynaBean> targers, String permType, Boolean enabled) {
        List<Object> params = new ArrayList<Object>();
        // A null apkId becomes an empty string, so the query always has exactly one bound value
        // for its placeholder.
        params.add(StringUtil.getDefaultValue(apkId, ""));
        String where = " AND P.PERMTYPE='" + APP + "' AND P.PERMCODE IN (SELECT JE_PHONE_APP_ID FROM JE_PHONE_APP WHERE APP_APK_ID=?)";
        // The same params list can feed both queries: loadGrants copies it after the target ids,
        // and loadPublic binds it as it is.
        Map<String, DynaBean> perms = loadGrants(targetIds(targers, permType), permType, isTrue(enabled), true, false, where, params);
        if (!PERM_ROLEGROUP.equalsIgnoreCase(permType)) {
            perms.putAll(loadPublic(where, params));
        }
        return new ArrayList<String>(perms.keySet());
    }

    @Override
    public List<String> getAppFuncPerm(String funcIds, List<DynaBean> targers, String permType, Boolean enabled) {
        List<String> appIds = RbacSupport.split(funcIds);
        // Returns early so the query never runs with an empty IN list.
        if (appIds.isEmpty()) {
            return new ArrayList<String>();
        }
        List<Object> params = new ArrayList<Object>(appIds);
        String where = " AND P.PERMTYPE='" + APPBUTTON + "' AND P.FUNCID IN (" + RbacSupport.marks(appIds.size()) + ")";
        Map<String, DynaBean> perms = loadGrants(targetIds(targers, permType), permType, isTrue(enabled), true, false, where, params);
        if (!PERM_ROLEGROUP.equalsIgnoreCase(permType)) {
            perms.putAll(loadPublic(where, params));
        }
        return new ArrayList<String>(perms.keySet());
    }

    /* ================================================================== 已有权限 */

    /**
     * 授权对象的菜单、功能、按钮、子功能权限。enabled 只取启用的授权，extend 为假时不含继承的，onlySelf 只含直接授予的；
     * module 为模块主键（可带引号，逗号分隔）
     */
    @Override
    public Map<String, DynaBean> buildPermMap(List<DynaBean> targers, String permType, Boolean enabled, Boolean extend,
                                              String module, Boolean onlySelf) {
        List<Object> params = new ArrayList<Object>();
        // moduleWhere appends its module values to params, and the returned clause uses
        // placeholders that match them.
        String where = " AND P.PERMTYPE NOT IN (" + APP_TYPES + ")" + moduleWhere(module, params);
        return loadGrants(targetIds(targers, permType), permType, isTrue(enabled), isTrue(extend), isTrue(onlySelf), where, params);
    }

    @Override
    public Map<String, DynaBean> buildAppPermMap(List<DynaBean> targers, String permType, Boolean enabled, Boolean extend,
                                                 String module, Boolean onlySelf) {
        List<Object> params = new ArrayList<Object>();
        String where = " AND P.PERMTYPE IN (" + APP_TYPES + ")" + moduleWhere(module, params);
        return loadGrants(targetIds(targers, permType), permType, isTrue(enabled), isTrue(extend), isTrue(onlySelf), where, params);
    }

    @Override
    public Map<String, DynaBean> buildFuncPermMap(List<DynaBean> targers, String permType, String permCodeIds, Boolean onlySelf) {
        // Only the last '#' part of a code is not split here. permCodeIds must already be bare
        // resource keys.
        List<String> codes = RbacSupport.split(permCodeIds);
        if (codes.isEmpty()) {
            return new LinkedHashMap<String, DynaBean>();
        }
        List<Object> params = new ArrayList<Object>(codes);
        String where = " AND P.PERMTYPE IN ('" + BUTTON + "','" + SUB_FUNC + "','" + FUNC + "') AND P.PERMCODE IN (" + RbacSupport.marks(codes.size()) + ")";
        // enabled and extend are forced to true here; only onlySelf can narrow the grants.
        return loadGrants(targetIds(targers, permType), permType, true, true, isTrue(onlySelf), where, params);
    }

    /**
     * 角色在功能下的按钮、子功能权限（含公共权限）
     */
    @Override
    public Map<String, DynaBean> getFuncPermMap(String funcId, List<DynaBean> roles, Boolean enabled) {
        List<Object> params = new ArrayList<Object>();
        params.add(StringUtil.getDefaultValue(funcId, ""));
        String where = " AND P.PERMTYPE IN ('" + BUTTON + "','" + SUB_FUNC + "') AND P.FUNCID=?";
        // Enabled grants are optional, and inherited grants are always included.
        Map<String, DynaBean> perms = loadGrants(targetIds(roles, PERM_ROLE), PERM_ROLE, isTrue(enabled), true, false, where, params);
        // Public rows replace role rows with the same PERMCODE, so those entries report GRANTTYPE
        // PUBLIC.
        perms.putAll(loadPublic(where, params));
        return perms;
    }

    /* ================================================================== 授权 */

    /**
     * 角色及其全部下级角色的授权树
     */
    @Override
    public RolePermNode buildRolePermTree(String roleId) {
        // Walks the role tree breadth-first through JE_CORE_ROLE.PARENT, with one query per level.
        // nodes maps role ids to nodes already placed.
        Map<String, RolePermNode> nodes = new HashMap<String, RolePermNode>();
        RolePermNode root = new RolePermNode();
        root.setRoleId(roleId);
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT ROLEID,GROUPCODE,GROUPNAME,EXTENDGROUPCODE,EXTENDGROUPNAME,REJECTGROUPCODE FROM JE_CORE_ROLE WHERE ROLEID=?",
                new Object[]{roleId});
        // If the role row is missing, the root keeps only its id, and its children are still
        // searched.
        if (!rows.isEmpty()) {
            fillRoleNode(root, rows.get(0));
        }
        nodes.put(roleId, root);
        List<String> level = new ArrayList<String>();
        level.add(roleId);
        while (!level.isEmpty()) {
            List<Map> children = pcServiceTemplate.queryMapBySql("SELECT ROLEID,PARENT,GROUPCODE,GROUPNAME,EXTENDGROUPCODE,EXTENDGROUPNAME,REJECTGROUPCODE FROM JE_CORE_ROLE WHERE PARENT IN ("
                    + RbacSupport.marks(level.size()) + ") ORDER BY ORDERINDEX", level.toArray());
            List<String> next = new ArrayList<String>();
            for (Map row : children) {
                String id = RbacSupport.str(row.get("ROLEID"));
                RolePermNode parent = nodes.get(RbacSupport.str(row.get("PARENT")));
                // Rows are skipped when their parent is not in the tree or their id is already
                // placed. This stops parent cycles: with A parent of B and B parent of A, the
                // second level finds A again, skips it, and the loop ends.
                if (parent == null || nodes.containsKey(id)) {
                    continue;
                }
                RolePermNode child = new RolePermNode();
                fillRoleNode(child, row);
                parent.getChildren().add(child);
                nodes.put(id, child);
                next.add(id);
            }
            level = next;
        }
        return root;
    }

    /**
     * 更新角色（及其下级，见 {@link RolePermNode#updatePerm}）或角色组的授权。
     * 角色组的授权变了，引用该角色组的角色按角色组重建来自角色组的授权。
     */
    @Override
    public void doUpdatePermData(DynaBean dynaBean, String permType, String delPermIds, String addPermIds, Boolean isHard) {
        // Deletions are resolved by resource key alone, across every type. Additions are created
        // as permission rows if missing before any grant changes.
        List<String> delIds = perIdsOf(delPermIds);
        List<DynaBean> addPerms = ensurePermissions(addPermIds);
        if (PERM_ROLEGROUP.equalsIgnoreCase(permType)) {
            // The group id comes from JE_CORE_ROLEGROUP_ID, or the bean's primary key when that is
            // empty. With no id at all, nothing is written, not even for the deletions.
            String groupId = StringUtil.getDefaultValue(dynaBean.getStr("JE_CORE_ROLEGROUP_ID"), dynaBean.getPkValue());
            if (StringUtil.isEmpty(groupId)) {
                return;
            }
            if (!delIds.isEmpty()) {
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID=? AND PERID IN (" + RbacSupport.marks(delIds.size()) + ")",
                        RbacSupport.params(groupId, delIds));
            }
            // Read after the deletions, so a permission that was both deleted and added ends up
            // granted, and duplicate PERIDs are inserted only once.
            Set<String> owned = new HashSet<String>(RbacSupport.column(pcServiceTemplate,
                    "SELECT PERID FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID=?", new Object[]{groupId}, "PERID"));
            for (DynaBean perm : addPerms) {
                if (owned.add(perm.getStr("PERID"))) {
                    pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLEGROUP_PERM(ROLEGROUPID,PERID) VALUES(?,?)", new Object[]{groupId, perm.getStr("PERID")});
                }
            }
            // Roles that reference this group rebuild their group-derived grants, and their users'
            // cached data is cleared.
            refreshGroupRoles(groupId);
        } else {
            String roleId = StringUtil.getDefaultValue(dynaBean.getStr("ROLEID"), dynaBean.getPkValue());
            if (StringUtil.isEmpty(roleId)) {
                return;
            }
            // Builds the role and all its descendants, then lets RolePermNode.updatePerm apply the
            // deletions and additions as SELF grants, honouring isHard.
            RolePermNode node = buildRolePermTree(roleId);
            node.updatePerm(RbacSupport.join(delIds), addPerms, isTrue(isHard), "SELF");
            // Clears cached data for users of every role in the tree, not just the edited role.
            RbacSupport.clearRoleUsers(staticizeManager, roleIdsOf(node));
        }
    }

    /**
     * 更新公共权限。permType 为 menu / func / APP，为空时按权限类型定
     */
    @Override
    public void doUpdatePublicPermData(DynaBean dynaBean, String permType, String delPermIds, String addPermIds) {
        List<String> delIds = perIdsOf(delPermIds);
        if (!delIds.isEmpty()) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_PUBLICPERM WHERE PERMID IN (" + RbacSupport.marks(delIds.size()) + ")", delIds.toArray());
        }
        // Read after the deletions, so only PERIDs that are not yet public get inserted.
        Set<String> owned = new HashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT PERMID FROM JE_CORE_PUBLICPERM", new Object[0], "PERMID"));
        for (DynaBean perm : ensurePermissions(addPermIds)) {
            if (owned.add(perm.getStr("PERID"))) {
                String type = permType;
                // Any permType other than menu, func or APP is derived per permission. APP and
                // APPBUTTON become APP, other non-menu types become func, and menu types become
                // menu. Example: a BUTTON permission with permType null is stored as func.
                if (!"menu".equals(type) && !"func".equals(type) && !APP.equals(type)) {
                    String pt = perm.getStr("PERMTYPE");
                    type = APP.equals(pt) || APPBUTTON.equals(pt) ? APP : (isNotMenuType(pt) ? "func" : "menu");
                }
                pcServiceTemplate.executeSql("INSERT INTO JE_CORE_PUBLICPERM(PERMID,TYPE) VALUES(?,?)", new Object[]{perm.getStr("PERID"), type});
            }
        }
        staticizeManager.clearUserStatize("", false);
    }

    @Override
    public void doDevelopPerm(String menuId, DynaBean targer) {
        // With no module and no type, ensurePermission looks the key up as a menu and takes the
        // menu's node type.
        DynaBean perm = ensurePermission("", "", menuId);
        grantSelf(targer, perm);
    }

    /**
     * @param type BUTTON（pkValue 为按钮主键）/ FUNCRELATION（pkValue 为子功能主键）
     */
    @Override
    public void doDevelopFuncPerm(String pkValue, String funcId, String type, DynaBean targer) {
        // FUNCRELATION or SUB_FUNC, in any case, maps to SUB_FUNC; any other value maps to BUTTON.
        String permType = "FUNCRELATION".equalsIgnoreCase(type) || SUB_FUNC.equalsIgnoreCase(type) ? SUB_FUNC : BUTTON;
        // The module is passed in explicitly, derived from the owning function, so new rows are
        // stored under the function's menu module.
        DynaBean perm = ensurePermission(moduleOfFunc(funcId), permType, pkValue);
        grantSelf(targer, perm);
    }

    /**
     * 功能（及其逐层的子功能）的按钮、子功能权限改到新模块
     */
    @Override
    public void updatePermModule(DynaBean funcInfo, String moduleId) {
        // Collects the function and, level by level, every function it opens as a sub-function.
        // Collection stops once 500 or more ids are gathered.
        Set<String> funcIds = new LinkedHashSet<String>();
        List<String> level = new ArrayList<String>();
        level.add(funcInfo.getStr("JE_CORE_FUNCINFO_ID"));
        while (!level.isEmpty() && funcIds.size() < 500) {
            List<String> next = new ArrayList<String>();
            for (String id : level) {
                // add fails for ids already gathered, so sub-function cycles end the walk instead
                // of repeating it.
                if (StringUtil.isNotEmpty(id) && funcIds.add(id)) {
                    next.add(id);
                }
            }
            // When no new ids turned up, the loop ends without another query.
            level = next.isEmpty() ? next : RbacSupport.column(pcServiceTemplate, "SELECT FUNCRELATION_FUNCID AS ID FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID IN ("
                    + RbacSupport.marks(next.size()) + ")", next.toArray(), "ID");
        }
        if (funcIds.isEmpty()) {
            return;
        }
        // Only BUTTON and SUB_FUNC rows change module; FUNC rows keep their MODULE.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_PERMISSION SET MODULE=? WHERE PERMTYPE IN ('" + BUTTON + "','" + SUB_FUNC + "') AND FUNCID IN ("
                + RbacSupport.marks(funcIds.size()) + ")", RbacSupport.params(StringUtil.getDefaultValue(moduleId, ""), funcIds));
    }

    /**
     * 删除资源时清理它的权限：MENU（菜单及其全部下级菜单）、MT（功能：它的 FUNC、按钮、子功能权限，及引用它的子功能权限）、
     * SUB_FUNC（子功能）、BUTTON（按钮）。onlyPerm 为真时只收回授权、保留权限。
     */
    @Override
    public void clearPermData(String type, String ids, Boolean onlyPerm) {
        // Returns early with nothing to clear, so no query runs with an empty IN list.
        List<String> idList = RbacSupport.split(ids);
        if (idList.isEmpty()) {
            return;
        }
        String marks = RbacSupport.marks(idList.size());
        List<String> perIds = new ArrayList<String>();
        if ("MENU".equalsIgnoreCase(type)) {
            Set<String> menuIds = new LinkedHashSet<String>(idList);
            StringBuilder where = new StringBuilder();
            List<Object> paths = new ArrayList<Object>();
            // Each id adds one LIKE on SY_PATH. Example: id M1 becomes '%/M1/%', which matches
            // every menu whose path passes through M1.
            for (String id : idList) {
                where.append(where.length() == 0 ? " WHERE " : " OR ").append("SY_PATH LIKE ?");
                paths.add("%/" + id + "/%");
            }
            menuIds.addAll(RbacSupport.column(pcServiceTemplate, "SELECT JE_CORE_MENU_ID AS ID FROM JE_CORE_MENU" + where, paths.toArray(), "ID"));
            // Only menu-type rows are chosen, so function or app permissions that share a key are
            // left alone.
            perIds.addAll(RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMTYPE NOT IN (" + NOT_MENU_TYPES
                    + ") AND PERMCODE IN (" + RbacSupport.marks(menuIds.size()) + ")", menuIds.toArray(), "PERID"));
        } else if ("MT".equalsIgnoreCase(type) || FUNC.equalsIgnoreCase(type)) {
            // The same id list is bound three times, once for each IN clause, in clause order.
            List<Object> params = new ArrayList<Object>(idList);
            params.addAll(idList);
            params.addAll(idList);
            // Covers the function's own FUNC row, buttons and sub-functions it owns, and
            // sub-function links in other functions that open it.
            perIds.addAll(RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_PERMISSION WHERE (PERMTYPE='" + FUNC + "' AND PERMCODE IN (" + marks
                    + ")) OR (PERMTYPE IN ('" + BUTTON + "','" + SUB_FUNC + "') AND FUNCID IN (" + marks + ")) OR (PERMTYPE='" + SUB_FUNC
                    + "' AND PERMCODE IN (SELECT JE_CORE_FUNCRELATION_ID FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCID IN (" + marks + ")))",
                    params.toArray(), "PERID"));
        } else if (SUB_FUNC.equalsIgnoreCase(type) || BUTTON.equalsIgnoreCase(type)) {
            // The type is upper-cased to serve as PERMTYPE, so "button" also matches BUTTON rows.
            perIds.addAll(RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMTYPE=? AND PERMCODE IN (" + marks + ")",
                    RbacSupport.params(type.toUpperCase(), idList), "PERID"));
        } else {
            // Any other type removes every permission row whose key matches, whatever its
            // PERMTYPE.
            perIds.addAll(RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMCODE IN (" + marks + ")",
                    idList.toArray(), "PERID"));
        }
        deletePermissions(perIds, isTrue(onlyPerm));
        // Static data is cleared only when some permission was actually found.
        if (!perIds.isEmpty()) {
            staticizeManager.clearUserStatize("", false);
        }
    }

    /* ================================================================== 权限行 */

    /**
     * 授权项（逗号分隔的 "模块#类型#资源主键" 或资源主键）对应的权限，没有的建立
     */
    private List<DynaBean> ensurePermissions(String items) {
        List<DynaBean> perms = new ArrayList<DynaBean>();
        Set<String> seen = new HashSet<String>();
        for (String item : RbacSupport.split(items)) {
            String[] parts = item.split("#");
            DynaBean perm;
            // Three or more parts are read as module, type, key. Example: "M1#BUTTON#B9" gives
            // module M1, type BUTTON, key B9. Two parts are read as type#key, and one part as a
            // bare key.
            if (parts.length >= 3) {
                perm = ensurePermission(parts[0], parts[1], parts[parts.length - 1]);
            } else if (parts.length == 2) {
                perm = ensurePermission("", parts[0], parts[1]);
            } else {
                perm = ensurePermission("", "", item);
            }
            // Null results (empty or ROOT keys, unresolvable types) are dropped, and repeated
            // PERIDs are kept once in first-seen order.
            if (perm != null && seen.add(perm.getStr("PERID"))) {
                perms.add(perm);
            }
        }
        return perms;
    }

    /**
     * 资源的权限，没有时建立。type 为空时按资源表推断；菜单的权限类型为菜单当前的 MENU_NODEINFOTYPE
     */
    DynaBean ensurePermission(String module, String type, String code) {
        // An empty key or ROOT gives null; no permission row is created for them.
        if (StringUtil.isEmpty(code) || RbacSupport.ROOT.equalsIgnoreCase(code)) {
            return null;
        }
        String permType = type;
        String funcId = "";
        String permModule = StringUtil.getDefaultValue(module, "");
        DynaBean menu = null;
        // Unless the type is a known non-menu type, the key is first tried as a menu. A found
        // menu's MENU_NODEINFOTYPE wins over the given type, falling back to the given type, then
        // MENU.
        if (StringUtil.isEmpty(permType) || !isNotMenuType(permType)) {
            menu = serviceTemplate.selectOne("JE_CORE_MENU", " AND JE_CORE_MENU_ID=?", new Object[]{code});
            if (menu != null) {
                permType = StringUtil.getDefaultValue(menu.getStr("MENU_NODEINFOTYPE"), StringUtil.getDefaultValue(permType, "MENU"));
            }
        }
        // Still no type means the key is not a menu: resolveType guesses it from the resource
        // tables. If it finds nothing, null is returned and no row is inserted.
        if (StringUtil.isEmpty(permType)) {
            permType = resolveType(code);
            if (permType == null) {
                return null;
            }
        }
        // An existing row is reused, so repeated grants never create duplicate permission rows for
        // one resource.
        DynaBean perm = findPermission(permType, code);
        if (perm != null) {
            return perm;
        }
        // Buttons and sub-functions take FUNCID from their owning function. When no module is
        // given, they take the module of that function's menu.
        if (BUTTON.equals(permType)) {
            DynaBean button = serviceTemplate.selectOne("JE_CORE_RESOURCEBUTTON", " AND JE_CORE_RESOURCEBUTTON_ID=?", new Object[]{code});
            funcId = button == null ? "" : button.getStr("RESOURCEBUTTON_FUNCINFO_ID");
            if (permModule.length() == 0) {
                permModule = moduleOfFunc(funcId);
            }
        } else if (SUB_FUNC.equals(permType)) {
            DynaBean relation = serviceTemplate.selectOne("JE_CORE_FUNCRELATION", " AND JE_CORE_FUNCRELATION_ID=?", new Object[]{code});
            funcId = relation == null ? "" : relation.getStr("FUNCRELATION_FUNCINFO_ID");
            if (permModule.length() == 0) {
                permModule = moduleOfFunc(funcId);
            }
        } else if (FUNC.equals(permType)) {
            // A FUNC row's FUNCID, and its module when none is given, is the function id itself.
            funcId = code;
            if (permModule.length() == 0) {
                permModule = code;
            }
        } else if (APP.equals(permType)) {
            DynaBean app = serviceTemplate.selectOne("JE_PHONE_APP", " AND JE_PHONE_APP_ID=?", new Object[]{code});
            if (permModule.length() == 0 && app != null) {
                permModule = app.getStr("APP_APK_ID");
            }
        } else if (APPBUTTON.equals(permType)) {
            DynaBean app = appOfButton(permModule, code);
            if (app != null) {
                funcId = app.getStr("JE_PHONE_APP_ID");
                if (permModule.length() == 0) {
                    permModule = app.getStr("APP_APK_ID");
                }
            }
        } else if (permModule.length() == 0) {
            // Menu types without a given module take their top-level menu.
            permModule = moduleOfMenu(code);
        }
        String perId = JEUUID.uuid();
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_PERMISSION(PERID,PERMCODE,PERMTYPE,MODULE,FUNCID) VALUES(?,?,?,?,?)",
                new Object[]{perId, code, permType, permModule, funcId});
        // Reads the row back after the insert, so callers get a bean of the same shape as the ones
        // findPermission returns.
        return findPermission(permType, code);
    }

    /**
     * 资源的权限：菜单按资源主键找（类型随菜单变化，变了就改过来），其它按类型和资源主键找
     */
    private DynaBean findPermission(String permType, String code) {
        // Menu rows are matched by key across all menu types, because a menu's node type can
        // change. Other types must match both key and type.
        boolean menuType = !isNotMenuType(permType);
        String where = menuType ? " AND PERMCODE=? AND PERMTYPE NOT IN (" + NOT_MENU_TYPES + ")" : " AND PERMCODE=? AND PERMTYPE=?";
        Object[] params = menuType ? new Object[]{code} : new Object[]{code, permType};
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT PERID,PERMCODE,PERMTYPE,MODULE,FUNCID FROM JE_CORE_PERMISSION WHERE 1=1" + where, params);
        if (rows.isEmpty()) {
            return null;
        }
        DynaBean perm = permBean(rows.get(0));
        // Fixes a stale menu type. Example: a row stored as MENU for a menu that is now MT is
        // updated to MT both in the table and in the returned bean.
        if (menuType && !permType.equals(perm.getStr("PERMTYPE"))) {
            pcServiceTemplate.executeSql("UPDATE JE_CORE_PERMISSION SET PERMTYPE=? WHERE PERID=?", new Object[]{permType, perm.getStr("PERID")});
            perm.set("PERMTYPE", permType);
        }
        return perm;
    }

    /**
     * 按资源表推断权限类型：按钮、子功能、功能、手机应用，最后为已有权限的类型
     */
    private String resolveType(String code) {
        // Checks the tables in a fixed order: button, sub-function link, function, mobile app. As
        // a last resort it takes the type of any existing permission with this key.
        if (serviceTemplate.selectCount("JE_CORE_RESOURCEBUTTON", " AND JE_CORE_RESOURCEBUTTON_ID=?", new Object[]{code}) > 0) {
            return BUTTON;
        }
        if (serviceTemplate.selectCount("JE_CORE_FUNCRELATION", " AND JE_CORE_FUNCRELATION_ID=?", new Object[]{code}) > 0) {
            return SUB_FUNC;
        }
        if (serviceTemplate.selectCount("JE_CORE_FUNCINFO", " AND JE_CORE_FUNCINFO_ID=?", new Object[]{code}) > 0) {
            return FUNC;
        }
        if (serviceTemplate.selectCount("JE_PHONE_APP", " AND JE_PHONE_APP_ID=?", new Object[]{code}) > 0) {
            return APP;
        }
        List<String> types = RbacSupport.column(pcServiceTemplate, "SELECT PERMTYPE FROM JE_CORE_PERMISSION WHERE PERMCODE=?", new Object[]{code}, "PERMTYPE");
        return types.isEmpty() ? null : types.get(0);
    }

    /**
     * 授权项对应的权限主键（只按资源主键）
     */
    private List<String> perIdsOf(String items) {
        // Only the last '#' part of each item is used, and every permission row with that key is
        // returned, whatever its type.
        List<String> codes = new ArrayList<String>();
        for (String item : RbacSupport.split(items)) {
            String[] parts = item.split("#");
            codes.add(parts[parts.length - 1]);
        }
        if (codes.isEmpty()) {
            return codes;
        }
        return RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMCODE IN (" + RbacSupport.marks(codes.size()) + ")",
                codes.toArray(), "PERID");
    }

    /**
     * 删除权限的全部授权（角色、角色组、公共），onlyPerm 为假时连权限一并删除
     */
    private void deletePermissions(List<String> perIds, boolean onlyPerm) {
        // Grant rows are deleted from all three tables before the permission rows themselves,
        // which are deleted only when onlyPerm is false.
        if (perIds.isEmpty()) {
            return;
        }
        String in = " IN (" + RbacSupport.marks(perIds.size()) + ")";
        Object[] params = perIds.toArray();
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_PERM WHERE PERID" + in, params);
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLEGROUP_PERM WHERE PERID" + in, params);
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_PUBLICPERM WHERE PERMID" + in, params);
        if (!onlyPerm) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_PERMISSION WHERE PERID" + in, params);
        }
    }

    /**
     * 授权对象的权限（权限编码为键），值为权限行，另带 GRANTTYPE（SELF / EXTEND / GROUP）
     */
    private Map<String, DynaBean> loadGrants(List<String> targetIds, String permType, boolean enabled, boolean extend,
                                             boolean onlySelf, String permWhere, List<Object> permParams) {
        Map<String, DynaBean> perms = new LinkedHashMap<String, DynaBean>();
        // Returns an empty map when there are no targets, so no query runs with an empty IN list.
        if (targetIds.isEmpty()) {
            return perms;
        }
        List<Object> params = new ArrayList<Object>(targetIds);
        StringBuilder sql = new StringBuilder("SELECT P.PERID,P.PERMCODE,P.PERMTYPE,P.MODULE,P.FUNCID,");
        if (PERM_ROLEGROUP.equalsIgnoreCase(permType)) {
            // Role-group grants take no enabled or type filters, and every row reports GRANTTYPE
            // GROUP.
            sql.append("'GROUP' AS GRANTTYPE FROM JE_CORE_PERMISSION P JOIN JE_CORE_ROLEGROUP_PERM G ON G.PERID=P.PERID WHERE G.ROLEGROUPID IN (")
                    .append(RbacSupport.marks(targetIds.size())).append(")");
        } else {
            sql.append("R.TYPE AS GRANTTYPE FROM JE_CORE_PERMISSION P JOIN JE_CORE_ROLE_PERM R ON R.PERID=P.PERID WHERE R.ROLEID IN (")
                    .append(RbacSupport.marks(targetIds.size())).append(")");
            if (enabled) {
                sql.append(" AND R.ENABLED='1'");
            }
            // onlySelf wins over extend and keeps only SELF grants. Otherwise extend=false drops
            // EXTEND grants but keeps the other types.
            if (onlySelf) {
                sql.append(" AND R.TYPE='SELF'");
            } else if (!extend) {
                sql.append(" AND R.TYPE<>'EXTEND'");
            }
        }
        // permWhere must refer to the alias P. Its params go after the target ids, matching the
        // order of the placeholders.
        sql.append(permWhere);
        params.addAll(permParams);
        for (Map row : pcServiceTemplate.queryMapBySql(sql.toString(), params.toArray())) {
            DynaBean perm = permBean(row);
            DynaBean old = perms.get(perm.getStr("PERMCODE"));
            // When grants share a PERMCODE, the first one is kept unless a later one is SELF and
            // the kept one is not. Example: EXTEND then SELF gives SELF; SELF then GROUP stays
            // SELF.
            if (old == null || (!"SELF".equals(old.getStr("GRANTTYPE")) && "SELF".equals(perm.getStr("GRANTTYPE")))) {
                perms.put(perm.getStr("PERMCODE"), perm);
            }
        }
        return perms;
    }

    /**
     * 公共权限
     */
    private Map<String, DynaBean> loadPublic(String permWhere, List<Object> params) {
        Map<String, DynaBean> perms = new LinkedHashMap<String, DynaBean>();
        // Every public row reports GRANTTYPE PUBLIC. For a repeated PERMCODE, the later row
        // overwrites the earlier one.
        for (Map row : pcServiceTemplate.queryMapBySql("SELECT P.PERID,P.PERMCODE,P.PERMTYPE,P.MODULE,P.FUNCID,'PUBLIC' AS GRANTTYPE FROM JE_CORE_PERMISSION P"
                + " WHERE P.PERID IN (SELECT PERMID FROM JE_CORE_PUBLICPERM)" + permWhere, params.toArray())) {
            DynaBean perm = permBean(row);
            perms.put(perm.getStr("PERMCODE"), perm);
        }
        return perms;
    }

    private DynaBean permBean(Map row) {
        // Builds a bean from the row, not loaded from the table. Only the listed columns that are
        // present in the row are copied.
        DynaBean perm = new DynaBean("JE_CORE_PERMISSION", false);
        perm.set(DynaBean.KEY_PK_CODE, "PERID");
        for (String key : new String[]{"PERID", "PERMCODE", "PERMTYPE", "MODULE", "FUNCID", "GRANTTYPE"}) {
            if (row.containsKey(key)) {
                perm.set(key, RbacSupport.str(row.get(key)));
            }
        }
        return perm;
    }

    /* ================================================================== 角色 */

    private void fillRoleNode(RolePermNode node, Map row) {
        // Copies the role's group fields so that RolePermNode can work out group-derived grants.
        node.setRoleId(RbacSupport.str(row.get("ROLEID")));
        node.setGroupCode(RbacSupport.str(row.get("GROUPCODE")));
        node.setGroupName(RbacSupport.str(row.get("GROUPNAME")));
        node.setExtendGroupCode(RbacSupport.str(row.get("EXTENDGROUPCODE")));
        node.setExtendGroupName(RbacSupport.str(row.get("EXTENDGROUPNAME")));
        node.setRejectGroupCode(RbacSupport.str(row.get("REJECTGROUPCODE")));
    }

    static List<String> roleIdsOf(RolePermNode node) {
        // Breadth-first ids of the node and all its descendants, starting with the node's own id.
        List<String> ids = new ArrayList<String>();
        List<RolePermNode> level = new ArrayList<RolePermNode>();
        level.add(node);
        while (!level.isEmpty()) {
            List<RolePermNode> next = new ArrayList<RolePermNode>();
            for (RolePermNode n : level) {
                ids.add(n.getRoleId());
                next.addAll(n.getChildren());
            }
            level = next;
        }
        return ids;
    }

    /**
     * 引用角色组的角色（GROUPCODE 中有它）按角色组重建来自角色组的授权并向下传递
     */
    private void refreshGroupRoles(String groupId) {
        // The LIKE only narrows the candidates. Exact membership is then checked on the
        // comma-split GROUPCODE, so a group id that is merely part of another group's id does not
        // match.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT ROLEID,GROUPCODE FROM JE_CORE_ROLE WHERE GROUPCODE LIKE ?", new Object[]{"%" + groupId + "%"});
        Set<String> roleIds = new LinkedHashSet<String>();
        for (Map row : rows) {
            if (RbacSupport.split(RbacSupport.str(row.get("GROUPCODE"))).contains(groupId)) {
                RolePermNode node = buildRolePermTree(RbacSupport.str(row.get("ROLEID")));
                // Each referencing role rebuilds its group-derived grants through
                // RolePermNode.updateGroup, across its whole subtree.
                node.updateGroup("", "", "SELF", false);
                roleIds.addAll(roleIdsOf(node));
            }
        }
        // Cache clearing runs once for all collected roles, with duplicates removed by the
        // LinkedHashSet.
        RbacSupport.clearRoleUsers(staticizeManager, new ArrayList<String>(roleIds));
    }

    private void grantSelf(DynaBean targer, DynaBean perm) {
        // Nothing happens without a permission or without a role id on the target.
        if (perm == null || targer == null || StringUtil.isEmpty(targer.getStr("ROLEID"))) {
            return;
        }
        List<DynaBean> perms = new ArrayList<DynaBean>();
        perms.add(perm);
        RolePermNode node = buildRolePermTree(targer.getStr("ROLEID"));
        // Adds the permission as a SELF grant, with no deletions and not in hard mode.
        node.updatePerm("", perms, false, "SELF");
        RbacSupport.clearRoleUsers(staticizeManager, roleIdsOf(node));
    }

    /* ================================================================== 树 */

    /**
     * 构建树时功能、按钮、子功能的缓存
     */
    private class FuncContext {
        /**
         * When false, buttons are neither loaded nor added; sub-functions still are.
         */
        private final boolean showButton;
        /**
         * Filled on first use by loading all functions. For a code shared by several rows, the
         * first id read wins.
         */
        private Map<String, String> funcIds;
        private final Map<String, List<DynaBean>> buttons = new HashMap<String, List<DynaBean>>();
        private final Map<String, List<DynaBean>> relations = new HashMap<String, List<DynaBean>>();

        FuncContext(boolean showButton) {
            this.showButton = showButton;
        }

        String funcId(String funcCode) {
            if (funcIds == null) {
                funcIds = new HashMap<String, String>();
                for (Map row : pcServiceTemplate.queryMapBySql("SELECT JE_CORE_FUNCINFO_ID AS ID,FUNCINFO_FUNCCODE AS CODE FROM JE_CORE_FUNCINFO", new Object[0])) {
                    String code = RbacSupport.str(row.get("CODE"));
                    if (code.length() > 0 && !funcIds.containsKey(code)) {
                        funcIds.put(code, RbacSupport.str(row.get("ID")));
                    }
                }
            }
            return funcIds.get(funcCode);
        }

        /**
         * Enabled buttons of a function, loaded once per function id and sorted by SY_ORDERINDEX.
         */
        List<DynaBean> buttons(String funcId) {
            List<DynaBean> list = buttons.get(funcId);
            if (list == null) {
                list = select("JE_CORE_RESOURCEBUTTON", " AND RESOURCEBUTTON_FUNCINFO_ID=? AND (RESOURCEBUTTON_DISABLED IS NULL OR RESOURCEBUTTON_DISABLED<>'1')",
                        new Object[]{funcId});
                sortBeans(list, "SY_ORDERINDEX");
                buttons.put(funcId, list);
            }
            return list;
        }

        /**
         * Sub-function links owned by a function, cached per function id in sorted order.
         */
        List<DynaBean> relations(String funcId) {
            List<DynaBean> list = relations.get(funcId);
            if (list == null) {
                list = select("JE_CORE_FUNCRELATION", " AND FUNCRELATION_FUNCINFO_ID=?", new Object[]{funcId});
                sortBeans(list, "SY_ORDERINDEX");
                relations.put(funcId, list);
            }
            return list;
        }
    }

    /**
     * 功能节点下加入按钮和子功能，子功能下逐层加入子功能的功能的按钮和子功能
     */
    private void appendFuncChildren(FuncContext ctx, JSONTreeNode parent, String funcId, String module, int depth, Set<String> path) {
        // Stops on an empty id, on depth greater than MAX_FUNC_DEPTH (so depths 0 to 5 are
        // expanded), or when the function is already on the current path.
        if (StringUtil.isEmpty(funcId) || depth > MAX_FUNC_DEPTH || path.contains(funcId)) {
            return;
        }
        // The id is added to path here and removed at the end, so a function can appear in
        // separate branches but never nested inside itself.
        path.add(funcId);
        if (ctx.showButton) {
            for (DynaBean button : ctx.buttons(funcId)) {
                // Buttons inherit the module from the menu or function at the top, and get the
                // current function as FUNCID.
                parent.getChildren().add(permNode(button.getStr("JE_CORE_RESOURCEBUTTON_ID"), button.getStr("RESOURCEBUTTON_NAME"),
                        button.getStr("RESOURCEBUTTON_CODE"), funcId, BUTTON, button.getStr("RESOURCEBUTTON_FONTICONCLS"), parent.getId(), BUTTON, module, funcId));
            }
        }
        for (DynaBean relation : ctx.relations(funcId)) {
            JSONTreeNode relationNode = permNode(relation.getStr("JE_CORE_FUNCRELATION_ID"), relation.getStr("FUNCRELATION_NAME"),
                    relation.getStr("FUNCRELATION_CODE"), relation.getStr("FUNCRELATION_CODE"), SUB_FUNC, "", parent.getId(), SUB_FUNC, module, funcId);
            parent.getChildren().add(relationNode);
            // The child function comes from FUNCRELATION_FUNCID, or else is looked up by the link
            // code through the cached code map.
            String childFuncId = relation.getStr("FUNCRELATION_FUNCID");
            if (StringUtil.isEmpty(childFuncId)) {
                childFuncId = ctx.funcId(relation.getStr("FUNCRELATION_CODE"));
            }
            appendFuncChildren(ctx, relationNode, childFuncId, module, depth + 1, path);
        }
        path.remove(funcId);
    }

    private JSONTreeNode permNode(String id, String text, String code, String nodeInfo, String nodeInfoType, String iconCls,
                                  String parent, String permType, String module, String funcId) {
        // PERMCODE is always the node id, so the ids that checking and filtering compare against
        // are the same permission keys that loadGrants returns.
        JSONTreeNode node = TreeUtil.buildTreeNode(id, text, code, nodeInfo, nodeInfoType, iconCls, parent);
        node.getBean().put("PERMTYPE", permType);
        node.getBean().put("PERMCODE", id);
        node.getBean().put("MODULE", module);
        node.getBean().put("FUNCID", funcId);
        return node;
    }

    private JSONTreeNode menuNode(DynaBean menu, boolean en, String module) {
        String text = menu.getStr("MENU_MENUNAME");
        // The English name is used only when en is set and the menu has one.
        if (en && StringUtil.isNotEmpty(menu.getStr("MENU_MENUNAME_EN"))) {
            text = menu.getStr("MENU_MENUNAME_EN");
        }
        String id = menu.getStr("JE_CORE_MENU_ID");
        JSONTreeNode node = TreeUtil.buildTreeNode(id, text, menu.getStr("MENU_CODE"), menu.getStr("MENU_NODEINFO"),
                menu.getStr("MENU_NODEINFOTYPE"), menu.getStr("MENU_FONTICONCLS"), menu.getStr("SY_PARENT"));
        node.setNodeType(StringUtil.getDefaultValue(menu.getStr("SY_NODETYPE"), RbacSupport.GENERAL));
        node.setNodePath(menu.getStr("SY_PATH"));
        node.setParentPath(menu.getStr("SY_PARENTPATH"));
        node.setLayer(menu.getStr("SY_LAYER"));
        node.setOrderIndex(menu.getStr("SY_ORDERINDEX"));
        HashMap<String, Object> bean = new HashMap<String, Object>();
        // Copies the menu's values except keys starting with "$". The PERM* fields are then set so
        // menu nodes look like permission nodes.
        for (Object entry : menu.getValues().entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            String key = String.valueOf(e.getKey());
            if (!key.startsWith("$")) {
                bean.put(key, e.getValue());
            }
        }
        bean.put("PERMTYPE", menu.getStr("MENU_NODEINFOTYPE"));
        bean.put("PERMCODE", id);
        bean.put("MODULE", module);
        bean.put("FUNCID", "");
        node.setBean(bean);
        return node;
    }

    /**
     * 节点挂到各自的上级下。rootId 为 ROOT 时上级不在列表中的节点挂到根下；否则只取 rootId 以下的节点
     */
    private JSONTreeNode assemble(List<JSONTreeNode> nodes, String rootId) {
        // For a repeated id, the first node is kept and the later copies are ignored.
        Map<String, JSONTreeNode> byId = new LinkedHashMap<String, JSONTreeNode>();
        for (JSONTreeNode node : nodes) {
            if (!byId.containsKey(node.getId())) {
                byId.put(node.getId(), node);
            }
        }
        boolean isRoot = RbacSupport.ROOT.equalsIgnoreCase(rootId);
        // For a subtree request, that node becomes the root if present; otherwise a fresh root
        // node is given its id and code.
        JSONTreeNode root = isRoot ? null : byId.get(rootId);
        if (root == null) {
            root = TreeUtil.buildRootNode();
            if (!isRoot) {
                root.setId(rootId);
                root.setCode(rootId);
            }
        }
        for (JSONTreeNode node : nodes) {
            // Skips the root, duplicate copies and any node whose id is ROOT, so none of them is
            // attached twice.
            if (node == root || byId.get(node.getId()) != node || RbacSupport.ROOT.equalsIgnoreCase(node.getId())) {
                continue;
            }
            JSONTreeNode parent = byId.get(node.getParent());
            // A node whose parent id equals the root's id is attached to it, even when the root is
            // a fresh node that is not in the list.
            if (parent == null && node.getParent() != null && node.getParent().equals(root.getId())) {
                parent = root;
            }
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            } else if (isRoot) {
                root.getChildren().add(node);
            }
        }
        return root;
    }

    private void markChecked(JSONTreeNode node, Set<String> ids, boolean all) {
        // The node passed in is not marked itself, only its descendants.
        for (JSONTreeNode child : node.getChildren()) {
            child.setChecked(all || (ids != null && ids.contains(child.getId())));
            markChecked(child, ids, all);
        }
    }

    /**
     * 过滤条件
     */
    private static class TreeFilter {
        /**
         * Menu ids to keep; only menu nodes test against it, and other nodes inherit the answer
         * from their menu.
         */
        final Set<String> includes;
        /**
         * Node ids each node must be in, whatever its type.
         */
        final Set<String> permIds;
        /**
         * Granted and public permission keys; null means no grant filter.
         */
        final Set<String> perms;
        final boolean onlyChecked;

        TreeFilter(Set<String> includes, Set<String> permIds, Set<String> perms, boolean onlyChecked) {
            this.includes = includes;
            this.permIds = permIds;
            this.perms = perms;
            this.onlyChecked = onlyChecked;
        }

        boolean active() {
            // True when at least one filter is set, so pruning is skipped when there is nothing to
            // filter on.
            return includes != null || permIds != null || perms != null || onlyChecked;
        }
    }

    /**
     * 去掉没通过过滤、也没有通过过滤的下级的节点。includes 只作用于菜单节点，功能、按钮随其菜单
     *
     * @return 节点是否保留
     */
    private boolean prune(JSONTreeNode node, TreeFilter filter, boolean parentIncluded) {
        boolean included = parentIncluded;
        // A menu node replaces the inherited answer with its own membership, so a listed menu
        // under an unlisted one is kept.
        if (filter.includes != null && isMenuNode(node)) {
            included = filter.includes.contains(node.getId());
        }
        Iterator<JSONTreeNode> it = node.getChildren().iterator();
        while (it.hasNext()) {
            // Children are pruned first, so a node's survival can depend on whether any child
            // survived.
            if (!prune(it.next(), filter, included)) {
                it.remove();
            }
        }
        boolean self = included
                && (filter.permIds == null || filter.permIds.contains(node.getId()))
                && (filter.perms == null || filter.perms.contains(node.getId()))
                && (!filter.onlyChecked || node.isChecked());
        // A node that fails the filters still stays when any child survived, which keeps the
        // ancestors of every match.
        return self || !node.getChildren().isEmpty();
    }

    private boolean isMenuNode(JSONTreeNode node) {
        Object type = node.getBean().get("PERMTYPE");
        // A node without PERMTYPE, such as a bare root node, is not treated as a menu.
        return type != null && !isNotMenuType(type.toString());
    }

    private void finishLeaf(JSONTreeNode node) {
        for (JSONTreeNode child : node.getChildren()) {
            // Set from the final child list, so this must run after pruning.
            child.setLeaf(child.getChildren().isEmpty());
            finishLeaf(child);
        }
    }

    /* ================================================================== 菜单、模块 */

    private List<DynaBean> loadMenus(String whereSql) {
        List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", StringUtil.getDefaultValue(whereSql, ""));
        Iterator<DynaBean> it = menus.iterator();
        while (it.hasNext()) {
            String id = it.next().getStr("JE_CORE_MENU_ID");
            // Rows with an empty id or the ROOT id are removed so they never become nodes.
            if (StringUtil.isEmpty(id) || RbacSupport.ROOT.equalsIgnoreCase(id)) {
                it.remove();
            }
        }
        sortBeans(menus, "SY_ORDERINDEX");
        return menus;
    }

    private boolean isExcluded(DynaBean menu, Map<String, DynaBean> byId, Set<String> excludes) {
        if (excludes.isEmpty()) {
            return false;
        }
        Set<String> seen = new HashSet<String>();
        DynaBean current = menu;
        // Climbs the parents; seen stops the walk on a parent cycle.
        while (current != null && seen.add(current.getStr("JE_CORE_MENU_ID"))) {
            if (excludes.contains(current.getStr("JE_CORE_MENU_ID"))) {
                return true;
            }
            current = byId.get(current.getStr("SY_PARENT"));
        }
        return false;
    }

    /**
     * 菜单所在的模块（顶级菜单）：SY_PATH 中 ROOT 之后的第一段，没有路径时沿上级查找
     */
    private String moduleOf(DynaBean menu, Map<String, DynaBean> byId) {
        // Example: SY_PATH "/ROOT/M1/M5" gives "M1", the first segment after ROOT.
        String fromPath = moduleFromPath(menu.getStr("SY_PATH"));
        if (fromPath != null) {
            return fromPath;
        }
        Set<String> seen = new HashSet<String>();
        DynaBean current = menu;
        while (current != null && seen.add(current.getStr("JE_CORE_MENU_ID"))) {
            String parent = current.getStr("SY_PARENT");
            // The top-level menu has an empty or ROOT parent, so that menu is the module.
            if (StringUtil.isEmpty(parent) || RbacSupport.ROOT.equalsIgnoreCase(parent)) {
                return current.getStr("JE_CORE_MENU_ID");
            }
            DynaBean next = byId.get(parent);
            if (next == null) {
                // A parent not in the supplied map, for example one filtered out by the tree's
                // where clause, is read from the table.
                next = serviceTemplate.selectOne("JE_CORE_MENU", " AND JE_CORE_MENU_ID=?", new Object[]{parent});
            }
            // If the chain breaks, the highest menu reached is taken as the module.
            if (next == null) {
                return current.getStr("JE_CORE_MENU_ID");
            }
            current = next;
        }
        return menu.getStr("JE_CORE_MENU_ID");
    }

    private static String moduleFromPath(String path) {
        if (StringUtil.isEmpty(path)) {
            return null;
        }
        // Takes the first segment that is neither empty nor ROOT; a path with only such segments
        // gives null.
        for (String segment : path.split("/")) {
            if (segment.length() > 0 && !RbacSupport.ROOT.equalsIgnoreCase(segment)) {
                return segment;
            }
        }
        return null;
    }

    private String moduleOfMenu(String menuId) {
        DynaBean menu = serviceTemplate.selectOne("JE_CORE_MENU", " AND JE_CORE_MENU_ID=?", new Object[]{menuId});
        // Passes an empty map, so any parent lookups in moduleOf go to the table.
        return menu == null ? "" : moduleOf(menu, new HashMap<String, DynaBean>());
    }

    /**
     * 功能所在的模块：打开该功能的 MT 菜单的模块；功能只作子功能用时为其主功能的模块
     */
    private String moduleOfFunc(String funcId) {
        Set<String> seen = new HashSet<String>();
        List<String> level = new ArrayList<String>();
        if (StringUtil.isNotEmpty(funcId)) {
            level.add(funcId);
        }
        // Searches breadth-first through the functions that open this one as a sub-function, until
        // one has an MT menu. The search ends once 100 ids have been visited, or returns "" when
        // none has a menu.
        while (!level.isEmpty() && seen.size() < 100) {
            List<String> next = new ArrayList<String>();
            for (String id : level) {
                if (!seen.add(id)) {
                    continue;
                }
                List<String> codes = RbacSupport.column(pcServiceTemplate, "SELECT FUNCINFO_FUNCCODE AS CODE FROM JE_CORE_FUNCINFO WHERE JE_CORE_FUNCINFO_ID=?",
                        new Object[]{id}, "CODE");
                if (!codes.isEmpty()) {
                    DynaBean menu = serviceTemplate.selectOne("JE_CORE_MENU", " AND MENU_NODEINFOTYPE='MT' AND MENU_NODEINFO=?", new Object[]{codes.get(0)});
                    if (menu != null) {
                        return moduleOf(menu, new HashMap<String, DynaBean>());
                    }
                }
                // The next level consists of the owning functions of the links that open this
                // function.
                next.addAll(RbacSupport.column(pcServiceTemplate, "SELECT FUNCRELATION_FUNCINFO_ID AS ID FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCID=?",
                        new Object[]{id}, "ID"));
            }
            level = next;
        }
        return "";
    }

    /**
     * 模块条件（module 可带引号，逗号分隔）
     */
    private static String moduleWhere(String module, List<Object> params) {
        // Quotes are stripped before the split. Example: "'M1','M2'" gives the bound values M1 and
        // M2.
        List<String> modules = RbacSupport.split(module == null ? null : module.replace("'", ""));
        if (modules.isEmpty()) {
            return "";
        }
        params.addAll(modules);
        return " AND P.MODULE IN (" + RbacSupport.marks(modules.size()) + ")";
    }

    /* ================================================================== 手机应用按钮 */

    private List<JSONObject> appButtons(DynaBean app) {
        List<JSONObject> buttons = new ArrayList<JSONObject>();
        String json = app.getStr("APP_FUNC_BUTTONS");
        // Only text that starts with "[" is parsed; anything else gives no buttons.
        if (StringUtil.isEmpty(json) || !json.trim().startsWith("[")) {
            return buttons;
        }
        JSONArray array = JSONArray.fromObject(json);
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            // Entries without an id or code are skipped, so every returned button has a key.
            if (item instanceof JSONObject && StringUtil.isNotEmpty(buttonId((JSONObject) item))) {
                buttons.add((JSONObject) item);
            }
        }
        return buttons;
    }

    private static String buttonId(JSONObject button) {
        String id = button.optString("id", "");
        // Falls back to the code when there is no id, matching how app-button permissions are
        // keyed.
        return id.length() > 0 ? id : button.optString("code", "");
    }

    private static String buttonText(JSONObject button) {
        // Display text is text, then name, then code, whichever is the first that is not empty.
        for (String key : new String[]{"text", "name", "code"}) {
            String value = button.optString(key, "");
            if (value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    /**
     * 按钮所在的功能类应用（apkId 不为空时只在该 APK 中找）
     */
    private DynaBean appOfButton(String apkId, String buttonId) {
        // The LIKE only narrows the candidates; the button is then confirmed by exact key in the
        // parsed JSON.
        String where = " AND APP_TYPE='func' AND APP_FUNC_BUTTONS LIKE ?";
        List<Object> params = new ArrayList<Object>();
        params.add("%" + buttonId + "%");
        if (StringUtil.isNotEmpty(apkId)) {
            where += " AND APP_APK_ID=?";
            params.add(apkId);
        }
        for (DynaBean app : select("JE_PHONE_APP", where, params.toArray())) {
            for (JSONObject button : appButtons(app)) {
                if (buttonId.equals(buttonId(button))) {
                    return app;
                }
            }
        }
        return null;
    }

    /* ================================================================== 工具 */

    /**
     * 授权对象的主键：角色为 ROLEID，角色组为 JE_CORE_ROLEGROUP_ID（也可直接给主键字符串）
     */
    static List<String> targetIds(List<?> targers, String permType) {
        // A null list gives no ids.
        List<String> ids = new ArrayList<String>();
        if (targers == null) {
            return ids;
        }
        for (Object targer : targers) {
            String id = null;
            if (targer instanceof DynaBean) {
                DynaBean bean = (DynaBean) targer;
                // Picks the role-group or role key by permType, falling back to the bean's primary
                // key. Non-bean items are taken as id strings. Empty and repeated ids are skipped,
                // and order is kept.
                id = PERM_ROLEGROUP.equalsIgnoreCase(permType) ? bean.getStr("JE_CORE_ROLEGROUP_ID") : bean.getStr("ROLEID");
                if (StringUtil.isEmpty(id)) {
                    id = bean.getPkValue();
                }
            } else if (targer != null) {
                id = targer.toString();
            }
            if (StringUtil.isNotEmpty(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 分级管理员可管理的菜单（开启分级管理且不是超级管理员时），否则为 null
     */
    private Set<String> adminMenuIncludes() {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Returns null unless RbacSupport judges the user a graded administrator; null then means
        // no menu restriction.
        if (!RbacSupport.isGradedAdmin(currentUser)) {
            return null;
        }
        Set<String> includes = new HashSet<String>();
        // Collects the RES_MENU resources of every admin record linked to the current user.
        for (Map row : pcServiceTemplate.queryMapBySql("SELECT ADMINPERM_RESID AS RESID FROM JE_CORE_ADMINPERM WHERE ADMINPERM_TYPE='RES_MENU' AND JE_CORE_ADMINPERM_ID IN "
                + "(SELECT PERID FROM JE_CORE_ADMIN_PERM WHERE ADMINID IN (SELECT ADMINID FROM JE_CORE_ADMIN_USER WHERE USERID=?))", new Object[]{currentUser.getUserId()})) {
            includes.add(RbacSupport.str(row.get("RESID")));
        }
        return includes;
    }

    static boolean isNotMenuType(String type) {
        // A null or unknown type returns false, so it counts as a menu type.
        return FUNC.equals(type) || BUTTON.equals(type) || SUB_FUNC.equals(type) || APP.equals(type) || APPBUTTON.equals(type);
    }

    private static boolean isTrue(Boolean value) {
        // A null Boolean counts as false.
        return value != null && value.booleanValue();
    }

    static String escape(String value) {
        // Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal;
        // null becomes an empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    static String quote(Collection<String> values) {
        return ArrayUtils.buildStringInSqlByArray(ArrayUtils.getArray(values));
    }

    private List<DynaBean> select(String tableCode, String whereSql, Object[] params) {
        // Runs a parameterised bean query, passing null for the last argument of selectList.
        return serviceTemplate.selectList(tableCode, whereSql, params, null);
    }

    private static void sortBeans(List<DynaBean> beans, final String orderField) {
        Collections.sort(beans, new Comparator<DynaBean>() {
            @Override
            public int compare(DynaBean a, DynaBean b) {
                // Compares the field as integers, with 0 as the default when it cannot be read.
                // Collections.sort is stable, so equal values keep their query order.
                return Integer.compare(RbacSupport.toInt(a.get(orderField), 0), RbacSupport.toInt(b.get(orderField), 0));
            }
        });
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
