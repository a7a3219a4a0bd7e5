/*
 * Pushes permission grants and role-group changes from one role down to every role below it,
 * writing JE_CORE_ROLE_PERM and JE_CORE_ROLE through a PCServiceTemplate fetched from the Spring
 * context. The public updatePerm collects permission ids and then recurses, handing EXTEND to
 * every child. The public updateGroup edits this role's own or inherited groups and saves them
 * through saveGroups, and then inheritGroups recomputes each descendant's inherited groups. Group
 * fields are read as comma-separated strings and turned into ordered code-to-name maps by toMap,
 * and saveGroups writes them back. Before a call, the caller must fill the node's fields with
 * current values and its children list with the subtree.
 */
package com.je.rbac.node;

import com.je.core.service.PCServiceTemplate;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 角色授权树的节点：一个角色（JE_CORE_ROLE）与它的下级角色。
 * <p>
 * 角色的授权存于 JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED)，每个角色每个权限一行，TYPE 为
 * SELF（直接授予）、EXTEND（继承自上级角色）、GROUP（来自角色组，JE_CORE_ROLEGROUP_PERM）。
 * 角色的角色组为 GROUPCODE/GROUPNAME，继承的角色组为 EXTENDGROUPCODE/EXTENDGROUPNAME，
 * 排斥（不继承）的角色组为 REJECTGROUPCODE（编码与名称均逗号分隔、一一对应）。
 * 本节点的改动沿树向下传递给全部下级角色。
 */
public class RolePermNode {

    /**
     * Values of the TYPE column; adding a permission never turns an existing SELF row into another
     * type, while GROUP rows are rebuilt by saveGroups.
     */
    private static final String SELF = "SELF";
    private static final String EXTEND = "EXTEND";
    private static final String GROUP = "GROUP";

    /**
     * Key used in every statement this node issues; the children's ids come from their own nodes.
     */
    private String roleId;
    /**
     * Comma-separated codes kept position-aligned with groupName; saveGroups rewrites both from
     * the maps it receives.
     */
    private String groupCode;
    private String groupName;
    private String extendGroupCode;
    private String extendGroupName;
    /**
     * Only read here, never written: codes in it are removed from the inherited groups, never from
     * the role's own groups.
     */
    private String rejectGroupCode;
    /**
     * 下级角色
     */
    private List<RolePermNode> children = new ArrayList<RolePermNode>();

    /**
     * 授权（及收回授权）并向下级角色传递：本角色以 type（树根一般为 SELF）取得 addPerms 中的权限，
     * 下级角色以 EXTEND 取得；已有的权限不重复授予，但以 SELF 授予时原来继承或来自角色组的授权改为 SELF。
     * delPermIds 中的权限从本角色收回 type 类型的授权、从下级角色收回继承的授权；hard 为真时不论类型一并收回。
     *
     * @param delPermIds 收回的权限主键（PERID，逗号分隔）
     * @param addPerms   授予的权限（JE_CORE_PERMISSION，取其 PERID）
     * @param hard       收回时是否不论授权类型
     * @param type       本角色的授权类型
     */
    public void updatePerm(String delPermIds, List<DynaBean> addPerms, boolean hard, String type) {
        // Trims entries and drops blanks and duplicates, so "P1, P2,,P1" becomes {P1, P2}.
        Set<String> delIds = splitToSet(delPermIds);
        Set<String> addIds = new LinkedHashSet<String>();
        if (addPerms != null) {
            for (DynaBean perm : addPerms) {
                String perId = perm.getStr("PERID");
                // Beans without a PERID are skipped rather than inserted with an empty id.
                if (StringUtil.isNotEmpty(perId)) {
                    addIds.add(perId);
                }
            }
        }
        // A single service instance serves the whole subtree for the recursive walk.
        updatePerm(getService(), delIds, addIds, hard, type);
    }

    /**
     * Every node in the subtree gets the same id sets; only the type changes, since children
     * always receive EXTEND, so a soft delete below the starting role removes only inherited rows.
     */
    private void updatePerm(PCServiceTemplate service, Set<String> delIds, Set<String> addIds, boolean hard, String type) {
        // Deletions run before additions, so an id found in both sets ends up granted again.
        if (!delIds.isEmpty()) {
            List<Object> params = new ArrayList<Object>();
            params.add(roleId);
            params.addAll(delIds);
            // One placeholder per id, for example three ids give "PERID IN (?,?,?)"; roleId is
            // bound first, matching the parameter order.
            String sql = "DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID=? AND PERID IN (" + placeholders(delIds.size()) + ")";
            // Without hard, only rows of the given type go: a child's own SELF or GROUP row for
            // the same permission survives the parent's revoke.
            if (!hard) {
                sql += " AND TYPE=?";
                params.add(type);
            }
            service.executeSql(sql, params.toArray());
            // After a soft SELF or EXTEND revoke, a permission that one of this role's groups
            // still supplies is put back as a GROUP row; hard deletes and GROUP revokes skip this.
            if (!hard && !GROUP.equals(type)) {
                Set<String> groupIds = effectiveGroups(toMap(groupCode, groupName), toMap(extendGroupCode, extendGroupName)).keySet();
                if (!groupIds.isEmpty()) {
                    // Parameters follow the placeholders: group ids first, then the revoked
                    // permission ids.
                    List<Object> groupParams = new ArrayList<Object>(groupIds);
                    groupParams.addAll(delIds);
                    List<Map> rows = service.queryMapBySql("SELECT DISTINCT PERID FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID IN ("
                            + placeholders(groupIds.size()) + ") AND PERID IN (" + placeholders(delIds.size()) + ")", groupParams.toArray());
                    // Read after the delete so that a permission still held under another type,
                    // such as a SELF row the EXTEND revoke did not touch, is not inserted a second
                    // time.
                    Map<String, String> remaining = loadPermTypes(service);
                    for (Map row : rows) {
                        Object perId = row.get("PERID");
                        if (perId != null && !remaining.containsKey(perId.toString())) {
                            service.executeSql("INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) VALUES(?,?,?,'1')",
                                    new Object[]{roleId, perId.toString(), GROUP});
                        }
                    }
                }
            }
        }
        if (!addIds.isEmpty()) {
            // Read after the deletions above, so a permission both revoked and re-added is seen as
            // missing and inserted.
            Map<String, String> owned = loadPermTypes(service);
            for (String perId : addIds) {
                String ownedType = owned.get(perId);
                if (ownedType == null) {
                    service.executeSql("INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) VALUES(?,?,?,'1')",
                            new Object[]{roleId, perId, type});
                } else if (SELF.equals(type) && !SELF.equals(ownedType)) {
                    service.executeSql("UPDATE JE_CORE_ROLE_PERM SET TYPE=?,ENABLED='1' WHERE ROLEID=? AND PERID=?",
                            new Object[]{SELF, roleId, perId});
                }
            }
        }
        // Runs even when both sets are empty, and grandchildren are reached through each child's
        // own loop.
        for (RolePermNode child : children) {
            child.updatePerm(service, delIds, addIds, hard, EXTEND);
        }
    }

    /**
     * 更新角色组并向下级角色传递：type 为 SELF 时把 groupCodes 加入（remove 为真时移出）本角色的角色组，
     * 为 EXTEND 时加入（移出）本角色继承的角色组。下级角色继承的角色组重算为上级的角色组与上级继承的角色组，
     * 去掉自己排斥的角色组。每个角色来自角色组的授权（TYPE=GROUP）按其角色组重建。
     * groupCodes 为空时只重算、向下传递。
     *
     * @param groupCodes 角色组主键（逗号分隔）
     * @param groupNames 角色组名称（逗号分隔，与主键一一对应）
     * @param type       SELF / EXTEND
     * @param remove     是否移出
     */
    public void updateGroup(String groupCodes, String groupNames, String type, boolean remove) {
        // Names pair with codes by position; when names run short, a code gets an empty name.
        Map<String, String> delta = toMap(groupCodes, groupNames);
        Map<String, String> own = toMap(groupCode, groupName);
        Map<String, String> extend = toMap(extendGroupCode, extendGroupName);
        // target is the same map object as own or extend, so the edits below change the map that
        // is saved; any type other than SELF edits the inherited groups.
        Map<String, String> target = SELF.equals(type) ? own : extend;
        if (remove) {
            // Removal matches on codes only; the names given for them are ignored.
            target.keySet().removeAll(delta.keySet());
        } else {
            for (Map.Entry<String, String> entry : delta.entrySet()) {
                // A code that is already present keeps its name and its place in the list.
                if (!target.containsKey(entry.getKey())) {
                    target.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Rejected codes are stripped from the inherited groups on every update, even when the
        // change was to the role's own groups.
        extend.keySet().removeAll(splitToSet(rejectGroupCode));
        PCServiceTemplate service = getService();
        saveGroups(service, own, extend);
        for (RolePermNode child : children) {
            // Each child inherits this role's effective groups, its own plus its inherited ones;
            // see inheritGroups.
            child.inheritGroups(service, effectiveGroups(own, extend));
        }
    }

    /**
     * 以上级的有效角色组作为继承的角色组，再向下传递
     */
    private void inheritGroups(PCServiceTemplate service, Map<String, String> parentGroups) {
        Map<String, String> own = toMap(groupCode, groupName);
        // Replaces the child's inherited groups outright, so an inherited code the parent no
        // longer has disappears. For example, if the parent has own {G1} and extend {G2} and the
        // child rejects G2, the child's extend becomes {G1}.
        Map<String, String> extend = new LinkedHashMap<String, String>(parentGroups);
        extend.keySet().removeAll(splitToSet(rejectGroupCode));
        saveGroups(service, own, extend);
        for (RolePermNode child : children) {
            child.inheritGroups(service, effectiveGroups(own, extend));
        }
    }

    /**
     * Own groups come first; an inherited code already present as an own group keeps the own name,
     * so own {G1:a} with extend {G1:b, G2:c} gives {G1:a, G2:c}.
     */
    private Map<String, String> effectiveGroups(Map<String, String> own, Map<String, String> extend) {
        Map<String, String> groups = new LinkedHashMap<String, String>(own);
        for (Map.Entry<String, String> entry : extend.entrySet()) {
            if (!groups.containsKey(entry.getKey())) {
                groups.put(entry.getKey(), entry.getValue());
            }
        }
        return groups;
    }

    /**
     * 写回本角色的角色组与继承的角色组，并按有效角色组重建来自角色组的授权
     */
    private void saveGroups(PCServiceTemplate service, Map<String, String> own, Map<String, String> extend) {
        // The fields are updated in memory too, so a later call on the same node starts from the
        // saved values; empty maps are stored as empty strings, not null.
        groupCode = join(own.keySet());
        groupName = join(own.values());
        extendGroupCode = join(extend.keySet());
        extendGroupName = join(extend.values());
        service.executeSql("UPDATE JE_CORE_ROLE SET GROUPCODE=?,GROUPNAME=?,EXTENDGROUPCODE=?,EXTENDGROUPNAME=? WHERE ROLEID=?",
                new Object[]{groupCode, groupName, extendGroupCode, extendGroupName, roleId});

        Set<String> groupIds = effectiveGroups(own, extend).keySet();
        Set<String> groupPermIds = new LinkedHashSet<String>();
        // With no groups, groupPermIds stays empty, the NOT IN clause is left out below, and every
        // GROUP row of the role counts as stale.
        if (!groupIds.isEmpty()) {
            List<Map> rows = service.queryMapBySql("SELECT DISTINCT PERID FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID IN ("
                    + placeholders(groupIds.size()) + ")", groupIds.toArray());
            for (Map row : rows) {
                Object perId = row.get("PERID");
                if (perId != null) {
                    groupPermIds.add(perId.toString());
                }
            }
        }
        List<Object> params = new ArrayList<Object>();
        params.add(roleId);
        params.add(GROUP);
        // Shared filter for the UPDATE and the DELETE: GROUP rows of this role whose permission no
        // current group supplies.
        String sql = " WHERE ROLEID=? AND TYPE=?";
        if (!groupPermIds.isEmpty()) {
            sql += " AND PERID NOT IN (" + placeholders(groupPermIds.size()) + ")";
            params.addAll(groupPermIds);
        }
        // 上级角色直接授予或继承的权限改为继承，其余的删去
        List<Object> extendParams = new ArrayList<Object>(params);
        // The subquery's own parameters come after the filter's: this role id, used to look up
        // PARENT, and GROUP, which excludes rows the parent holds only through its groups.
        extendParams.add(roleId);
        extendParams.add(GROUP);
        // The extra derived table P lets the statement read JE_CORE_ROLE_PERM while updating it,
        // which MySQL refuses for a direct subquery on the target table.
        service.executeSql("UPDATE JE_CORE_ROLE_PERM SET TYPE='" + EXTEND + "'" + sql + " AND PERID IN (SELECT PERID FROM (SELECT PERID"
                + " FROM JE_CORE_ROLE_PERM WHERE ROLEID=(SELECT PARENT FROM JE_CORE_ROLE WHERE ROLEID=?) AND TYPE<>?) P)", extendParams.toArray());
        // Must follow the UPDATE: rows just changed to EXTEND no longer match TYPE=GROUP and are
        // kept, and the rest of the stale GROUP rows are deleted.
        service.executeSql("DELETE FROM JE_CORE_ROLE_PERM" + sql, params.toArray());
        // Read after the cleanup so that permissions already held as SELF or EXTEND are not given
        // a second GROUP row.
        Map<String, String> owned = loadPermTypes(service);
        for (String perId : groupPermIds) {
            if (!owned.containsKey(perId)) {
                service.executeSql("INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) VALUES(?,?,?,'1')",
                        new Object[]{roleId, perId, GROUP});
            }
        }
    }

    /**
     * 本角色已有的授权：权限主键 -> 授权类型
     */
    private Map<String, String> loadPermTypes(PCServiceTemplate service) {
        // Rows without a PERID are skipped, and a null TYPE is stored as "" so that it never
        // matches SELF.
        Map<String, String> owned = new LinkedHashMap<String, String>();
        List<Map> rows = service.queryMapBySql("SELECT PERID,TYPE FROM JE_CORE_ROLE_PERM WHERE ROLEID=?", new Object[]{roleId});
        for (Map row : rows) {
            Object perId = row.get("PERID");
            if (perId != null) {
                owned.put(perId.toString(), row.get("TYPE") == null ? "" : row.get("TYPE").toString());
            }
        }
        return owned;
    }

    private static PCServiceTemplate getService() {
        // Looked up by bean name on each call, so the node holds no service reference between
        // calls.
        return SpringContextHolder.getBean("PCServiceTemplateImpl");
    }

    /**
     * Builds n comma-separated question marks, for example 3 gives "?,?,?"; 0 would give an empty
     * list, so every caller checks for a non-empty set first.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * A null or empty input gives an empty set, and the set keeps first-seen order.
     */
    private static Set<String> splitToSet(String values) {
        Set<String> set = new LinkedHashSet<String>();
        if (StringUtil.isNotEmpty(values)) {
            for (String value : values.split(",")) {
                if (StringUtil.isNotEmpty(value.trim())) {
                    set.add(value.trim());
                }
            }
        }
        return set;
    }

    /**
     * 逗号分隔的编码与名称配成 编码 -> 名称
     */
    private static Map<String, String> toMap(String codes, String names) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // With no codes the names are ignored and an empty map comes back.
        if (StringUtil.isEmpty(codes)) {
            return map;
        }
        String[] codeArray = codes.split(",");
        String[] nameArray = StringUtil.isEmpty(names) ? new String[0] : names.split(",");
        // Blank codes are skipped but still take up their index, so names stay aligned: codes
        // "G1,,G3" with names "A,B,C" give {G1:A, G3:C}.
        for (int i = 0; i < codeArray.length; i++) {
            String code = codeArray[i].trim();
            if (StringUtil.isNotEmpty(code)) {
                map.put(code, i < nameArray.length ? nameArray[i].trim() : "");
            }
        }
        return map;
    }

    /**
     * Returns "" for an empty collection, which is what saveGroups stores when a role has no
     * groups.
     */
    private static String join(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getExtendGroupCode() {
        return extendGroupCode;
    }

    public void setExtendGroupCode(String extendGroupCode) {
        this.extendGroupCode = extendGroupCode;
    }

    public String getExtendGroupName() {
        return extendGroupName;
    }

    public void setExtendGroupName(String extendGroupName) {
        this.extendGroupName = extendGroupName;
    }

    public String getRejectGroupCode() {
        return rejectGroupCode;
    }

    public void setRejectGroupCode(String rejectGroupCode) {
        this.rejectGroupCode = rejectGroupCode;
    }

    /**
     * Returns the live list, so a caller can build the tree by adding to it.
     */
    public List<RolePermNode> getChildren() {
        return children;
    }

    public void setChildren(List<RolePermNode> children) {
        this.children = children;
    }
}
