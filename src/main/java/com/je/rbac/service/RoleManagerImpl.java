/*
 * Keeps the role tree, its grants and its member links in step with each other. Each change writes
 * through one of two templates, and then the redundant role columns on the user table and the
 * cached user data are refreshed for every user it touches. Grant inheritance runs through
 * RolePermNode trees built by permissionManager. The rebuild goes top-down, so a parent's rows are
 * settled before its children read them.
 */
package com.je.rbac.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.node.RolePermNode;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 角色管理（JE_CORE_ROLE，主键 ROLEID）。
 * <p>
 * 角色是一棵树，下级角色继承上级角色的全部授权（JE_CORE_ROLE_PERM 中 TYPE=EXTEND 的行）和角色组，
 * 见 {@link RolePermNode}。部门、岗位各有一个对应角色（ROLETYPE 为 DEPT / SENTRY），
 * 人员与角色的关系在 JE_CORE_ROLE_USER，人员表的 ROLEIDS、ROLECODES、ROLENAMES 冗余其 ROLETYPE=ROLE 的角色。
 */
@Component("roleManager")
public class RoleManagerImpl implements RoleManager {

    /**
     * serviceTemplate loads and updates whole beans, while pcServiceTemplate runs raw SQL. Both
     * are injected by name through the setters at the end of the class.
     */
    private PCDynaServiceTemplate serviceTemplate;
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private StaticizeManager staticizeManager;

    /**
     * 树形排序号：上级的树形排序号（dynaBean 中的 TREEORDERINDEX，为空时读上级）加 6 位序号，
     * 序号为 ORDERINDEX，没有时为上级现有子节点数加一（同时写入 ORDERINDEX）。表带 SY_ 前缀的树字段时用 SY_ 字段。
     */
    @Override
    public void generateTreeOrderIndex(DynaBean dynaBean) {
        String tableCode = dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        // The SY_ columns are used only when SY_PARENT is set and PARENT is empty, so a bean that
        // carries both uses the plain columns.
        String prefix = StringUtil.isNotEmpty(dynaBean.getStr("SY_PARENT")) && StringUtil.isEmpty(dynaBean.getStr("PARENT")) ? "SY_" : "";
        String parentId = dynaBean.getStr(prefix + "PARENT");
        String parentTreeOrder = dynaBean.getStr(prefix + "TREEORDERINDEX");
        // The table code is concatenated into SQL, so both database lookups run only for an
        // identifier-shaped name; otherwise the given tree order is kept and the order falls back
        // to 1.
        boolean validTable = tableCode.matches("[A-Za-z0-9_]+");
        if (StringUtil.isEmpty(parentTreeOrder) && validTable && StringUtil.isNotEmpty(parentId)) {
            // The key column is taken from KEY_PK_CODE, defaulting to the table code plus "_ID",
            // and it is checked against the same pattern before it goes into the SQL.
            String pkCode = StringUtil.getDefaultValue(dynaBean.getStr(DynaBean.KEY_PK_CODE), tableCode + "_ID");
            if (pkCode.matches("[A-Za-z0-9_]+")) {
                // If the parent row is not found, first returns null and the parent tree order
                // becomes an empty string.
                parentTreeOrder = StringUtil.getDefaultValue(first(RbacSupport.column(pcServiceTemplate, "SELECT " + prefix + "TREEORDERINDEX AS T FROM " + tableCode
                        + " WHERE " + pkCode + "=?", new Object[]{parentId}, "T")), "");
            }
        }
        // For example, with no ORDERINDEX and a parent that already has 3 children, COUNT gives 3,
        // so order is 4 and 4 is also written back to ORDERINDEX.
        int order = RbacSupport.toInt(dynaBean.get(prefix + "ORDERINDEX"), 0);
        if (order <= 0) {
            order = 1;
            if (validTable && StringUtil.isNotEmpty(parentId)) {
                List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT COUNT(*) AS C FROM " + tableCode + " WHERE " + prefix + "PARENT=?", new Object[]{parentId});
                order = (rows.isEmpty() ? 0 : RbacSupport.toInt(rows.get(0).get("C"), 0)) + 1;
            }
            dynaBean.set(prefix + "ORDERINDEX", order);
        }
        dynaBean.set(prefix + "TREEORDERINDEX", RbacSupport.treeOrder(parentTreeOrder, order));
    }

    /**
     * 修改角色。名称、编码变了同步下级角色的上级名称和人员的角色信息；角色组、排斥的角色组变了重建来自角色组的授权
     * （并向下级传递），isHard 为真时移出的角色组的权限一并从角色及其下级收回。
     */
    @Override
    public DynaBean doUpdate(DynaBean dynaBean, Boolean isHard) {
        String roleId = dynaBean.getStr("ROLEID");
        // The stored row is read before the update so the later checks can compare old and new
        // values; if no row existed, the method just returns the reloaded bean.
        DynaBean old = RbacSupport.load(serviceTemplate, RbacSupport.ROLE, roleId);
        // Table and key are forced, so the update always targets JE_CORE_ROLE whatever the caller
        // put in the bean.
        dynaBean.set(DynaBean.KEY_TABLE_CODE, RbacSupport.ROLE.table);
        dynaBean.set(DynaBean.KEY_PK_CODE, RbacSupport.ROLE.pk);
        serviceTemplate.update(dynaBean);
        if (old == null) {
            return RbacSupport.load(serviceTemplate, RbacSupport.ROLE, roleId);
        }
        boolean nameChanged = RbacSupport.changed(dynaBean, old, "ROLENAME") || RbacSupport.changed(dynaBean, old, "ROLECODE");
        if (nameChanged) {
            // The row is reloaded so renameChildren sees the stored name and code rather than a
            // possibly partial input bean.
            DynaBean now = RbacSupport.load(serviceTemplate, RbacSupport.ROLE, roleId);
            RbacSupport.renameChildren(pcServiceTemplate, RbacSupport.ROLE, roleId, now);
            // Only members of this role itself are resynced, because the redundant columns hold
            // each user's own roles.
            syncUserRoleInfo(RbacSupport.join(usersOf(RbacSupport.single(roleId))));
        }
        boolean groupChanged = RbacSupport.changed(dynaBean, old, "GROUPCODE") || RbacSupport.changed(dynaBean, old, "REJECTGROUPCODE");
        boolean statusChanged = RbacSupport.changed(dynaBean, old, "STATUS");
        if (groupChanged) {
            // The removed list holds the old group codes that are absent from the new ones; for
            // example, old "A,B" and new "B,C" leave [A].
            List<String> removed = RbacSupport.split(old.getStr("GROUPCODE"));
            removed.removeAll(RbacSupport.split(dynaBean.getStr("GROUPCODE")));
            // The tree is built after the update, so the rebuild works from the new group codes.
            RolePermNode node = permissionManager.buildRolePermTree(roleId);
            node.updateGroup("", "", "SELF", false);
            if (Boolean.TRUE.equals(isHard) && !removed.isEmpty()) {
                // keep holds the grants of groups the role still holds or inherits, and only
                // grants not in keep are revoked. For example, if removed group A gives P1 and P2
                // and a kept group gives P2, only P1 is revoked.
                List<String> keep = groupPerms(RbacSupport.split(node.getGroupCode() + "," + node.getExtendGroupCode()));
                List<String> drop = groupPerms(removed);
                drop.removeAll(keep);
                if (!drop.isEmpty()) {
                    node.updatePerm(RbacSupport.join(drop), new ArrayList<DynaBean>(), true, "SELF");
                }
            }
        }
        // Group and status changes reach descendants, so the users of the whole subtree have their
        // cached data cleared.
        if (groupChanged || statusChanged) {
            RbacSupport.clearUsers(staticizeManager, usersOf(subtree(roleId)));
        }
        return RbacSupport.load(serviceTemplate, RbacSupport.ROLE, roleId);
    }

    /**
     * 删除角色：角色的授权、人员关系、作为管理资源的数据一并删除，同步人员的角色信息，上级没有子角色后改为叶子。
     * deleteFlag 为真时连同全部下级角色。返回删除的角色数。
     */
    @Override
    public Integer doRemove(String ids, Boolean deleteFlag) {
        // An empty id list returns 0 before any SQL runs.
        List<String> roleIds = RbacSupport.split(ids);
        if (roleIds.isEmpty()) {
            return 0;
        }
        if (Boolean.TRUE.equals(deleteFlag)) {
            roleIds = subtree(roleIds);
        }
        // One placeholder is built per role id, and the same params array is reused for every
        // statement.
        String in = " IN (" + RbacSupport.marks(roleIds.size()) + ")";
        Object[] params = roleIds.toArray();
        // Parents are read before the delete, and any parent that is itself being deleted is
        // dropped, so only surviving parents reach deleteNodes.
        Set<String> parents = new LinkedHashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT PARENT FROM JE_CORE_ROLE WHERE ROLEID" + in, params, "PARENT"));
        parents.removeAll(roleIds);
        // Members are collected before their link rows are deleted; afterwards they could no
        // longer be found to resync.
        List<String> userIds = usersOf(roleIds);
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID" + in, params);
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE ROLEID" + in, params);
        AdminPermManagerImpl.removeResources(pcServiceTemplate, roleIds, AdminPermManagerImpl.ROLE_SELECT, AdminPermManagerImpl.ROLE_PERM);
        Integer count = RbacSupport.deleteNodes(pcServiceTemplate, RbacSupport.ROLE, roleIds, parents);
        if (!userIds.isEmpty()) {
            syncUserRoleInfo(RbacSupport.join(userIds));
            RbacSupport.clearUsers(staticizeManager, userIds);
        }
        return count;
    }

    /**
     * 角色移到 PARENT 下（ORDERINDEX 为其序号，没有时排到最后）：路径随之改变；继承的角色组和继承的授权按新上级重建
     */
    @Override
    public DynaBean roleMove(DynaBean dynaBean) {
        String roleId = dynaBean.getStr("ROLEID");
        // PARENT is preferred, with SY_PARENT as the fallback.
        String parentId = StringUtil.getDefaultValue(dynaBean.getStr("PARENT"), dynaBean.getStr("SY_PARENT"));
        int order = RbacSupport.toInt(dynaBean.get("ORDERINDEX"), 0);
        // A null order means the role is placed after its new siblings.
        DynaBean moved = RbacSupport.moveNode(serviceTemplate, pcServiceTemplate, RbacSupport.ROLE, roleId, parentId, order > 0 ? order : null);
        // Inheritance is rebuilt only after moveNode, so it reads the new PARENT.
        rebuildInheritance(roleId);
        RbacSupport.clearUsers(staticizeManager, usersOf(subtree(roleId)));
        return moved;
    }

    @Override
    public void implUsers(String userIds, String roleId) {
        List<String> ids = RbacSupport.split(userIds);
        if (ids.isEmpty() || StringUtil.isEmpty(roleId)) {
            return;
        }
        // add returns false both for existing members and for repeated input ids. With input
        // "u1,u1,u2" and u2 already a member, only u1 is inserted, and only once.
        Set<String> owned = new HashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID=?",
                new Object[]{roleId}, "USERID"));
        for (String userId : ids) {
            if (owned.add(userId)) {
                pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_USER(ROLEID,USERID) VALUES(?,?)", new Object[]{roleId, userId});
            }
        }
        // Every requested user is resynced and cleared, including those who were already members.
        syncUserRoleInfo(RbacSupport.join(ids));
        RbacSupport.clearUsers(staticizeManager, ids);
    }

    @Override
    public Integer removeUsers(String userIds, String roleId) {
        List<String> ids = RbacSupport.split(userIds);
        if (ids.isEmpty() || StringUtil.isEmpty(roleId)) {
            return 0;
        }
        // The role id binds first, then the user ids; the affected row count becomes the result,
        // and null is treated as 0.
        Long count = pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE ROLEID=? AND USERID IN (" + RbacSupport.marks(ids.size()) + ")",
                RbacSupport.params(roleId, ids));
        syncUserRoleInfo(RbacSupport.join(ids));
        RbacSupport.clearUsers(staticizeManager, ids);
        return count == null ? 0 : count.intValue();
    }

    /**
     * 人员表的 ROLEIDS、ROLECODES、ROLENAMES 重写为人员（JE_CORE_ROLE_USER 中）的 ROLETYPE=ROLE 的角色
     */
    @Override
    public void syncUserRoleInfo(String userIds) {
        List<String> ids = RbacSupport.split(userIds);
        // Only ROLETYPE='ROLE' roles are written, so department and post roles never appear in the
        // user columns; they are listed in tree order.
        RbacSupport.writeUserNodes(pcServiceTemplate, RbacSupport.ROLE, "SELECT U.USERID,R.ROLEID,R.ROLECODE,R.ROLENAME FROM JE_CORE_ROLE R JOIN JE_CORE_ROLE_USER U"
                + " ON U.ROLEID=R.ROLEID WHERE U.USERID IN (%s) AND R.ROLETYPE='ROLE' ORDER BY R.TREEORDERINDEX,R.ORDERINDEX", ids);
        // The cached user entries are evicted after the rewrite so later reads see the new
        // columns.
        RbacSupport.evictUsers(ids);
    }

    /**
     * 移动后重建角色及其下级的继承：先按新上级重算继承的角色组（及来自角色组的授权），
     * 再自上而下让每个角色继承的授权（EXTEND）恰为其上级的全部授权
     */
    void rebuildInheritance(String roleId) {
        // A role id that is missing leaves everything unchanged.
        DynaBean role = RbacSupport.load(serviceTemplate, RbacSupport.ROLE, roleId);
        if (role == null) {
            return;
        }
        String parentId = role.getStr("PARENT");
        RolePermNode node = permissionManager.buildRolePermTree(roleId);
        // A ROOT parent (case-insensitive) or a parent row that cannot be found is treated as
        // top-level.
        DynaBean parent = RbacSupport.ROOT.equalsIgnoreCase(parentId) ? null : RbacSupport.load(serviceTemplate, RbacSupport.ROLE, parentId);
        if (parent == null) {
            node.updateGroup(node.getExtendGroupCode(), node.getExtendGroupName(), "EXTEND", true);
        } else {
            // The parent's groups are re-derived from the parent's tree, which includes the moved
            // role, so the role's node is rebuilt afterwards to reflect that result.
            permissionManager.buildRolePermTree(parentId).updateGroup("", "", "SELF", false);
            node = permissionManager.buildRolePermTree(roleId);
        }
        rebuildExtend(node, parent == null ? null : parentId);
    }

    /**
     * This runs recursively down the tree. Afterwards a role's EXTEND rows are exactly its
     * parent's grants, minus those it already holds under another TYPE.
     */
    private void rebuildExtend(RolePermNode node, String parentId) {
        String roleId = node.getRoleId();
        List<Object> params = new ArrayList<Object>();
        params.add(roleId);
        if (parentId == null) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID=? AND TYPE='EXTEND'", new Object[]{roleId});
        } else {
            // All of the parent's rows are read, whatever their TYPE, so a child inherits both the
            // parent's own grants and the parent's inherited ones.
            List<Map> parentPerms = pcServiceTemplate.queryMapBySql("SELECT PERID,ENABLED FROM JE_CORE_ROLE_PERM WHERE ROLEID=?", new Object[]{parentId});
            Set<String> parentIds = new LinkedHashSet<String>();
            for (Map row : parentPerms) {
                parentIds.add(RbacSupport.str(row.get("PERID")));
            }
            // When the parent has no grants, the NOT IN clause is left off and every EXTEND row of
            // the role is deleted.
            String sql = "DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID=? AND TYPE='EXTEND'";
            if (!parentIds.isEmpty()) {
                sql += " AND PERID NOT IN (" + RbacSupport.marks(parentIds.size()) + ")";
                params.addAll(parentIds);
            }
            pcServiceTemplate.executeSql(sql, params.toArray());
            // The owned set covers the remaining rows of any TYPE, so nothing is duplicated. For
            // example, a parent with P1 and P2, and a child with SELF P2 and EXTEND P3: P3 is
            // deleted, P1 is added as EXTEND, and P2 stays SELF.
            Set<String> owned = new HashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID=?",
                    new Object[]{roleId}, "PERID"));
            for (Map row : parentPerms) {
                String perId = RbacSupport.str(row.get("PERID"));
                if (owned.add(perId)) {
                    // ENABLED is copied from the parent row, defaulting to "1" when it is empty.
                    pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) VALUES(?,?,'EXTEND',?)",
                            new Object[]{roleId, perId, StringUtil.getDefaultValue(RbacSupport.str(row.get("ENABLED")), "1")});
                }
            }
        }
        // Children are processed only after this role's rows are final, because each child reads
        // them as its parent's grants.
        for (RolePermNode child : node.getChildren()) {
            rebuildExtend(child, roleId);
        }
    }

    /* ------------------------------------------------------------------ 内部 */

    private List<String> groupPerms(List<String> groupIds) {
        // An empty input returns early so the SQL never has an empty IN list.
        if (groupIds.isEmpty()) {
            return new ArrayList<String>();
        }
        return RbacSupport.column(pcServiceTemplate, "SELECT PERID FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID IN (" + RbacSupport.marks(groupIds.size()) + ")",
                groupIds.toArray(), "PERID");
    }

    private List<String> subtree(String roleId) {
        return subtree(RbacSupport.single(roleId));
    }

    private List<String> subtree(List<String> roleIds) {
        return RbacSupport.subtreeIds(pcServiceTemplate, RbacSupport.ROLE, roleIds);
    }

    /**
     * The result can contain the same user more than once when they belong to several of the
     * roles.
     */
    List<String> usersOf(List<String> roleIds) {
        if (roleIds.isEmpty()) {
            return new ArrayList<String>();
        }
        return RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID IN (" + RbacSupport.marks(roleIds.size()) + ")",
                roleIds.toArray(), "USERID");
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? null : values.get(0);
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
