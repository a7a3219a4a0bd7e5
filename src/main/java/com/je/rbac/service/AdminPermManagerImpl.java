/*
 * Grants departments, roles, posts and menus to administrators (ADMINID) and works out what a user
 * may manage through the administrators they belong to. A resource is a row keyed by type and
 * resource id, and a separate link row ties it to an administrator; ensureResource and grant find
 * or create each one, so repeating a grant adds nothing. getUserPerms is the shared read path:
 * initAdminPerm folds its "id#type" strings into the session's AdminPermInfo, and getQuerySql
 * turns them into IN conditions for each table. getPermTree builds one subtree per type, using
 * node ids in the same "id#type" form that doUpdatePerms parses back.
 */
package com.je.rbac.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.AdminPermInfo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 分级管理员（系统变量 JE_SYS_ADMINPERM 为 1 时，JE_SYS_ADMIN 以外的人员只能管理授给他的部门、角色、岗位、菜单）。
 * <p>
 * 管理员为 JE_CORE_ADMININFO 的行，人员经 JE_CORE_ADMIN_USER(ADMINID,USERID) 成为管理员；
 * 可管理的资源为 JE_CORE_ADMINPERM(JE_CORE_ADMINPERM_ID, ADMINPERM_TYPE, ADMINPERM_RESID)，
 * 经 JE_CORE_ADMIN_PERM(ADMINID,PERID) 授给管理员。资源类型：DEPT_SELECT / DEPT_PERM（部门查看 / 维护）、
 * ROLE_SELECT / ROLE_PERM（角色查看 / 维护授权）、SENTRY_SELECT / SENTRY_PERM（岗位查看 / 维护）、RES_MENU（可授权的菜单）。
 * 授权树的节点与提交的授权项为 "资源主键#资源类型"。
 */
@Component("adminPermManager")
public class AdminPermManagerImpl implements AdminPermManager {

    /**
     * Type codes stored in ADMINPERM_TYPE and used as the suffix after the last '#' in tree node
     * ids and submitted items; parse accepts only these seven.
     */
    static final String DEPT_SELECT = "DEPT_SELECT";
    static final String DEPT_PERM = "DEPT_PERM";
    static final String ROLE_SELECT = "ROLE_SELECT";
    static final String ROLE_PERM = "ROLE_PERM";
    static final String SENTRY_SELECT = "SENTRY_SELECT";
    static final String SENTRY_PERM = "SENTRY_PERM";
    static final String RES_MENU = "RES_MENU";

    /**
     * serviceTemplate is used only for the DynaBean list query in getAdminPermRes; every other
     * read and write goes through pcServiceTemplate as plain SQL.
     */
    private PCDynaServiceTemplate serviceTemplate;
    private PCServiceTemplate pcServiceTemplate;

    /**
     * 人员登录时：可查看的部门（查看或维护的）、可维护的部门（另以 "主键#SELF" 表示直接授予的部门）、可维护的角色、
     * 可查看的岗位、可维护的岗位
     */
    @Override
    public void initAdminPerm(EndUser currentUser) {
        // A fresh info object is built on each call, so grants revoked since the last login drop
        // out; for a null user or an empty user id nothing is attached and any existing info
        // stays.
        AdminPermInfo info = new AdminPermInfo();
        if (currentUser != null && StringUtil.isNotEmpty(currentUser.getUserId())) {
            for (String perm : getUserPerms(currentUser.getUserId(), "")) {
                // The last '#' splits the type from the id, so an id containing '#' stays whole:
                // "D01#DEPT_PERM" gives type DEPT_PERM and id D01. getUserPerms always inserts a
                // '#', so the index is never -1 here.
                int index = perm.lastIndexOf('#');
                addToInfo(info, perm.substring(index + 1), perm.substring(0, index));
            }
            currentUser.setAdminPermInfo(info);
        }
    }

    /**
     * 新建的部门、角色、岗位继承上级的管理权限：当前人员所属的管理员中可管理上级的，同样可管理新节点
     */
    @Override
    public void addChildrenPerm(EndUser currentUser, String id, String parentId, String type) {
        // With no user, id or parent there is nothing to inherit, and the call returns without
        // effect.
        if (currentUser == null || StringUtil.isEmpty(id) || StringUtil.isEmpty(parentId)) {
            return;
        }
        // Kinds other than DEPT, ROLE and SENTRY (compared case-insensitively) also return without
        // effect, so menus never inherit here.
        String[] types = typesOf(type);
        if (types == null) {
            return;
        }
        // Finds each of the current user's administrators that holds the parent as either the view
        // type or the maintain type of this kind, one row per administrator and type.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT AP.ADMINID,P.ADMINPERM_TYPE FROM JE_CORE_ADMIN_PERM AP JOIN JE_CORE_ADMINPERM P ON P.JE_CORE_ADMINPERM_ID=AP.PERID"
                + " WHERE P.ADMINPERM_RESID=? AND P.ADMINPERM_TYPE IN (?,?) AND AP.ADMINID IN (SELECT ADMINID FROM JE_CORE_ADMIN_USER WHERE USERID=?)",
                new Object[]{parentId, types[0], types[1], currentUser.getUserId()});
        for (Map row : rows) {
            String permType = RbacSupport.str(row.get("ADMINPERM_TYPE"));
            // The new node gets the same type the parent was granted with; grant skips links that
            // already exist, so duplicate rows for one administrator and type add a single link.
            grant(RbacSupport.str(row.get("ADMINID")), ensureResource(permType, id));
            // Also updates the logged-in user's session info so the new node can be used without
            // logging in again; this is skipped when no info was ever attached.
            if (currentUser.getAdminPermInfo() != null) {
                addToInfo(currentUser.getAdminPermInfo(), permType, id);
            }
        }
    }

    /**
     * 管理员（已加引号的主键，逗号分隔）的资源
     */
    @Override
    public List<DynaBean> getAdminPermRes(String adminIds) {
        // Empty input returns an empty list without a query. The ids are placed into the SQL as
        // given, so each must already carry its quotes.
        if (StringUtil.isEmpty(adminIds)) {
            return new ArrayList<DynaBean>();
        }
        return serviceTemplate.selectList("JE_CORE_ADMINPERM", " AND JE_CORE_ADMINPERM_ID IN (SELECT PERID FROM JE_CORE_ADMIN_PERM WHERE ADMINID IN (" + adminIds + "))");
    }

    /**
     * 可授给管理员的资源：部门查看、部门维护、角色查看、角色授权、岗位查看、岗位维护、菜单，各为一棵树
     */
    @Override
    public JSONTreeNode getPermTree() {
        // Each source table is loaded once; the department, role and post lists each feed two
        // categories, and category copies a list before sorting it.
        JSONTreeNode root = TreeUtil.buildRootNode();
        List<Map> depts = pcServiceTemplate.queryMapBySql("SELECT DEPTID AS ID,DEPTNAME AS NAME,DEPTCODE AS CODE,PARENT,ORDERINDEX FROM JE_CORE_DEPARTMENT", new Object[0]);
        List<Map> roles = pcServiceTemplate.queryMapBySql("SELECT ROLEID AS ID,ROLENAME AS NAME,ROLECODE AS CODE,PARENT,ORDERINDEX FROM JE_CORE_ROLE", new Object[0]);
        List<Map> sentrys = pcServiceTemplate.queryMapBySql("SELECT SENTRYID AS ID,SENTRYNAME AS NAME,SENTRYCODE AS CODE,PARENT,ORDERINDEX FROM JE_CORE_SENTRY", new Object[0]);
        List<Map> menus = pcServiceTemplate.queryMapBySql("SELECT JE_CORE_MENU_ID AS ID,MENU_MENUNAME AS NAME,MENU_CODE AS CODE,SY_PARENT AS PARENT,SY_ORDERINDEX AS ORDERINDEX FROM JE_CORE_MENU", new Object[0]);
        // The same department appears once under each category, kept apart by node ids such as
        // "D01#DEPT_SELECT" and "D01#DEPT_PERM".
        root.getChildren().add(category(DEPT_SELECT, "部门查看", "jeicon jeicon-user-department", depts));
        root.getChildren().add(category(DEPT_PERM, "部门维护", "jeicon jeicon-user-department", depts));
        root.getChildren().add(category(ROLE_SELECT, "角色查看", "jeicon jeicon-users-fs", roles));
        root.getChildren().add(category(ROLE_PERM, "角色授权", "jeicon jeicon-users-fs", roles));
        root.getChildren().add(category(SENTRY_SELECT, "岗位查看", "jeicon jeicon-job-management", sentrys));
        root.getChildren().add(category(SENTRY_PERM, "岗位维护", "jeicon jeicon-job-management", sentrys));
        root.getChildren().add(category(RES_MENU, "菜单资源", "jeicon jeicon-menu", menus));
        return root;
    }

    /**
     * 更新管理员的资源，授权项为 "资源主键#资源类型"
     */
    @Override
    public void doUpdatePerms(DynaBean dynaBean, String delPermIds, String addPermIds) {
        // The administrator id is the first non-empty value of JE_CORE_ADMININFO_ID, ADMINID or
        // the bean's key; without one nothing changes.
        String adminId = adminIdOf(dynaBean);
        if (StringUtil.isEmpty(adminId)) {
            return;
        }
        List<String> delIds = new ArrayList<String>();
        // Every resource row matching a removed item's type and id is collected; items that parse
        // rejects are skipped.
        for (String item : RbacSupport.split(delPermIds)) {
            String[] res = parse(item);
            if (res != null) {
                delIds.addAll(RbacSupport.column(pcServiceTemplate, "SELECT JE_CORE_ADMINPERM_ID AS ID FROM JE_CORE_ADMINPERM WHERE ADMINPERM_TYPE=? AND ADMINPERM_RESID=?",
                        new Object[]{res[1], res[0]}, "ID"));
            }
        }
        // Only this administrator's links are deleted; the resource rows stay because other
        // administrators may still link to them. Removals run before additions, so an item that
        // appears in both lists ends up granted.
        if (!delIds.isEmpty()) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ADMIN_PERM WHERE ADMINID=? AND PERID IN (" + RbacSupport.marks(delIds.size()) + ")",
                    RbacSupport.params(adminId, delIds));
        }
        for (String item : RbacSupport.split(addPermIds)) {
            String[] res = parse(item);
            if (res != null) {
                grant(adminId, ensureResource(res[1], res[0]));
            }
        }
    }

    @Override
    public void implUsers(String userIds, String adminId) {
        if (StringUtil.isEmpty(adminId)) {
            return;
        }
        // The set starts with the administrator's current users, so add() returns false for
        // existing links and for repeats in the input: "u1,u1,u2" with u2 already linked inserts
        // u1 once.
        Set<String> owned = new HashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ADMIN_USER WHERE ADMINID=?",
                new Object[]{adminId}, "USERID"));
        for (String userId : RbacSupport.split(userIds)) {
            if (owned.add(userId)) {
                pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ADMIN_USER(ADMINID,USERID) VALUES(?,?)", new Object[]{adminId, userId});
            }
        }
    }

    @Override
    public void delUsers(String userIds, String adminId) {
        // Empty input or a missing administrator returns before any SQL with an empty id list is
        // built.
        List<String> ids = RbacSupport.split(userIds);
        if (ids.isEmpty() || StringUtil.isEmpty(adminId)) {
            return;
        }
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ADMIN_USER WHERE ADMINID=? AND USERID IN (" + RbacSupport.marks(ids.size()) + ")",
                RbacSupport.params(adminId, ids));
    }

    /**
     * 当前人员查询部门、角色、岗位、人员、菜单时的管理权限条件（不是分级管理员时为空）
     */
    @Override
    public String getQuerySql(String tableCode) {
        // Users who are not graded administrators get an empty condition, meaning no extra
        // filtering.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (!RbacSupport.isGradedAdmin(currentUser)) {
            return "";
        }
        // Permissions are read from the database again on every call, not taken from the session
        // info.
        Set<String> perms = getUserPerms(currentUser.getUserId(), "");
        if ("JE_CORE_DEPARTMENT".equalsIgnoreCase(tableCode)) {
            return " AND DEPTID IN (" + PermissionManagerImpl.quote(resIds(perms, DEPT_SELECT, DEPT_PERM)) + ")";
        } else if ("JE_CORE_ROLE".equalsIgnoreCase(tableCode)) {
            return " AND ROLEID IN (" + PermissionManagerImpl.quote(resIds(perms, ROLE_SELECT, ROLE_PERM)) + ")";
        } else if ("JE_CORE_SENTRY".equalsIgnoreCase(tableCode)) {
            return " AND SENTRYID IN (" + PermissionManagerImpl.quote(resIds(perms, SENTRY_SELECT, SENTRY_PERM)) + ")";
        } else if ("JE_CORE_ENDUSER".equalsIgnoreCase(tableCode)) {
            // Users are filtered by their DEPTID against the same visible departments used for the
            // department table.
            return " AND DEPTID IN (" + PermissionManagerImpl.quote(resIds(perms, DEPT_SELECT, DEPT_PERM)) + ")";
        } else if ("JE_CORE_MENU".equalsIgnoreCase(tableCode)) {
            return " AND JE_CORE_MENU_ID IN (" + PermissionManagerImpl.quote(resIds(perms, RES_MENU)) + ")";
        }
        // Any other table gets no condition.
        return "";
    }

    /**
     * 人员（经其所属的管理员）可管理的资源，每项为 "资源主键#资源类型"；whereSql 为 JE_CORE_ADMINPERM 上的条件
     */
    @Override
    public Set<String> getUserPerms(String userId, String whereSql) {
        // The set keeps insertion order, and a resource reachable through several administrators
        // appears once. An empty user id returns the empty set without a query.
        Set<String> perms = new LinkedHashSet<String>();
        if (StringUtil.isEmpty(userId)) {
            return perms;
        }
        // whereSql is appended after the subquery, so it has to start with a connector such as "
        // AND ".
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT ADMINPERM_RESID,ADMINPERM_TYPE FROM JE_CORE_ADMINPERM WHERE JE_CORE_ADMINPERM_ID IN "
                + "(SELECT PERID FROM JE_CORE_ADMIN_PERM WHERE ADMINID IN (SELECT ADMINID FROM JE_CORE_ADMIN_USER WHERE USERID=?)) "
                + StringUtil.getDefaultValue(whereSql, ""), new Object[]{userId});
        for (Map row : rows) {
            perms.add(RbacSupport.str(row.get("ADMINPERM_RESID")) + "#" + RbacSupport.str(row.get("ADMINPERM_TYPE")));
        }
        return perms;
    }

    /**
     * 删除部门、角色、岗位、菜单时清理它们作为管理资源的数据
     */
    static void removeResources(PCServiceTemplate pc, Collection<String> resIds, String... types) {
        // Empty ids or no types return early, so no empty IN list is built.
        if (resIds.isEmpty() || types.length == 0) {
            return;
        }
        List<Object> params = new ArrayList<Object>();
        // Parameters go types first, then resource ids, matching the order of the two IN lists in
        // where.
        params.addAll(java.util.Arrays.asList((Object[]) types));
        params.addAll(resIds);
        String where = " WHERE ADMINPERM_TYPE IN (" + RbacSupport.marks(types.length) + ") AND ADMINPERM_RESID IN (" + RbacSupport.marks(resIds.size()) + ")";
        // Links are deleted first because their subquery finds PERIDs through the resource rows;
        // deleting those rows first would leave the links unmatched.
        pc.executeSql("DELETE FROM JE_CORE_ADMIN_PERM WHERE PERID IN (SELECT JE_CORE_ADMINPERM_ID FROM JE_CORE_ADMINPERM" + where + ")", params.toArray());
        pc.executeSql("DELETE FROM JE_CORE_ADMINPERM" + where, params.toArray());
    }

    /* ------------------------------------------------------------------ 内部 */

    private JSONTreeNode category(String type, String text, String iconCls, List<Map> rows) {
        // The category node's id is the type itself and it hangs off the tree root; the rows are
        // copied so sorting does not reorder the caller's list, which is shared by two categories.
        JSONTreeNode node = TreeUtil.buildTreeNode(type, text, type, "", type, iconCls, TreeUtil.ROOT_ID);
        List<Map> sorted = new ArrayList<Map>(rows);
        RbacSupport.sortRows(sorted);
        Map<String, JSONTreeNode> byId = new LinkedHashMap<String, JSONTreeNode>();
        for (Map row : sorted) {
            String id = RbacSupport.str(row.get("ID"));
            // Rows with an empty id or the root id get no node.
            if (id.length() == 0 || RbacSupport.ROOT.equalsIgnoreCase(id)) {
                continue;
            }
            // Both the node id and the parent id get the "#type" suffix so they stay unique across
            // categories; the plain id is passed as well.
            JSONTreeNode child = TreeUtil.buildTreeNode(id + "#" + type, RbacSupport.str(row.get("NAME")), RbacSupport.str(row.get("CODE")),
                    id, type, "", RbacSupport.str(row.get("PARENT")) + "#" + type);
            child.setChecked(false);
            byId.put(id, child);
        }
        // A second pass does the linking, because a parent may sort after its child and would not
        // yet exist during the first pass.
        for (Map row : sorted) {
            JSONTreeNode child = byId.get(RbacSupport.str(row.get("ID")));
            if (child == null) {
                continue;
            }
            JSONTreeNode parent = byId.get(RbacSupport.str(row.get("PARENT")));
            // A row whose parent has no node (the root, an empty value or a missing row), or that
            // names itself as parent, becomes a direct child of the category.
            if (parent == null || parent == child) {
                child.setParent(node.getId());
                node.getChildren().add(child);
            } else {
                parent.getChildren().add(child);
            }
        }
        // Leaf flags are set only after all links are made, once the child lists are final.
        for (JSONTreeNode child : byId.values()) {
            child.setLeaf(child.getChildren().isEmpty());
        }
        node.setLeaf(node.getChildren().isEmpty());
        return node;
    }

    /**
     * "资源主键#资源类型" -> {资源主键, 资源类型}，类型不认识时为 null
     */
    private static String[] parse(String item) {
        // index <= 0 rejects both items without a '#' and items with an empty id, such as
        // "#ROLE_PERM".
        int index = item.lastIndexOf('#');
        if (index <= 0) {
            return null;
        }
        String type = item.substring(index + 1);
        // For an unknown type the method returns null, so callers skip the item: "D01#ROLE_PERM"
        // gives {"D01", "ROLE_PERM"}, while "D01#MENU" gives null.
        if (!DEPT_SELECT.equals(type) && !DEPT_PERM.equals(type) && !ROLE_SELECT.equals(type) && !ROLE_PERM.equals(type)
                && !SENTRY_SELECT.equals(type) && !SENTRY_PERM.equals(type) && !RES_MENU.equals(type)) {
            return null;
        }
        return new String[]{item.substring(0, index), type};
    }

    private static String[] typesOf(String type) {
        // Maps a node kind, case-insensitively, to its view and maintain types; any other value
        // gives null.
        if ("DEPT".equalsIgnoreCase(type)) {
            return new String[]{DEPT_SELECT, DEPT_PERM};
        } else if ("ROLE".equalsIgnoreCase(type)) {
            return new String[]{ROLE_SELECT, ROLE_PERM};
        } else if ("SENTRY".equalsIgnoreCase(type)) {
            return new String[]{SENTRY_SELECT, SENTRY_PERM};
        }
        return null;
    }

    /**
     * 资源行（没有时建立），返回其主键
     */
    private String ensureResource(String type, String resId) {
        // When several rows share the type and resource id, the first one returned is reused.
        List<String> ids = RbacSupport.column(pcServiceTemplate, "SELECT JE_CORE_ADMINPERM_ID AS ID FROM JE_CORE_ADMINPERM WHERE ADMINPERM_TYPE=? AND ADMINPERM_RESID=?",
                new Object[]{type, resId}, "ID");
        if (!ids.isEmpty()) {
            return ids.get(0);
        }
        // Otherwise a new row with a fresh UUID key is inserted and that key is returned.
        String id = JEUUID.uuid();
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ADMINPERM(JE_CORE_ADMINPERM_ID,ADMINPERM_TYPE,ADMINPERM_RESID) VALUES(?,?,?)", new Object[]{id, type, resId});
        return id;
    }

    private void grant(String adminId, String perId) {
        // The link is inserted only when the count shows none exists; an empty result counts as
        // zero.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT COUNT(*) AS C FROM JE_CORE_ADMIN_PERM WHERE ADMINID=? AND PERID=?", new Object[]{adminId, perId});
        if (rows.isEmpty() || RbacSupport.toInt(rows.get(0).get("C"), 0) == 0) {
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ADMIN_PERM(ADMINID,PERID) VALUES(?,?)", new Object[]{adminId, perId});
        }
    }

    private static String adminIdOf(DynaBean dynaBean) {
        if (dynaBean == null) {
            return null;
        }
        // The key order decides which id is used when the bean carries more than one.
        for (String key : new String[]{"JE_CORE_ADMININFO_ID", "ADMINID"}) {
            if (StringUtil.isNotEmpty(dynaBean.getStr(key))) {
                return dynaBean.getStr(key);
            }
        }
        return dynaBean.getPkValue();
    }

    /**
     * Collects the resource ids of the given types without repeats: {"D01#DEPT_SELECT",
     * "D01#DEPT_PERM", "D02#ROLE_PERM"} with both department types gives [D01].
     */
    private static List<String> resIds(Set<String> perms, String... types) {
        List<String> ids = new ArrayList<String>();
        for (String perm : perms) {
            int index = perm.lastIndexOf('#');
            String type = perm.substring(index + 1);
            for (String t : types) {
                if (t.equals(type)) {
                    addOnce(ids, perm.substring(0, index));
                }
            }
        }
        return ids;
    }

    /**
     * 可管理的资源记入人员的分级管理信息：部门维护另以 "主键#SELF" 记入可维护的部门，维护同时可查看；角色查看不记
     */
    private static void addToInfo(AdminPermInfo info, String type, String resId) {
        // RES_MENU matches no branch either. Example: D01 with DEPT_PERM leaves deptSees [D01] and
        // deptUpdates [D01, D01#SELF].
        if (DEPT_SELECT.equals(type)) {
            addOnce(info.getDeptSees(), resId);
        } else if (DEPT_PERM.equals(type)) {
            addOnce(info.getDeptSees(), resId);
            addOnce(info.getDeptUpdates(), resId);
            addOnce(info.getDeptUpdates(), resId + "#SELF");
        } else if (ROLE_PERM.equals(type)) {
            addOnce(info.getRoleUpdates(), resId);
        } else if (SENTRY_SELECT.equals(type)) {
            addOnce(info.getSentrySees(), resId);
        } else if (SENTRY_PERM.equals(type)) {
            addOnce(info.getSentrySees(), resId);
            addOnce(info.getSentryUpdates(), resId);
        }
    }

    private static void addOnce(List<String> list, String value) {
        // Skips empty values and values already present; contains scans the list linearly.
        if (StringUtil.isNotEmpty(value) && !list.contains(value)) {
            list.add(value);
        }
    }

    /**
     * Injected by bean name, not by type.
     */
    @Resource(name = "PCDynaServiceTemplate")
    public void setServiceTemplate(PCDynaServiceTemplate serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }
}
