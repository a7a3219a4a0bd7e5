/*
 * Holds static helpers that keep the department, role and sentry tree tables consistent. A
 * TreeTable names the table, key, name and code columns, and every helper takes one so the same
 * SQL works on all three tables. Writes follow a fixed pattern: fillNewNode derives PATH, LAYER
 * and TREEORDERINDEX from the parent before insert, markGeneral or refreshNodeType then fix the
 * parent's NODETYPE, and moveNode rewrites the moved node and its descendants by PATH prefix.
 * Departments and sentries each have a mirror role, kept in step by syncOwnerRole and
 * setOwnerStatus.
 */
package com.je.rbac.service;

import com.je.cache.service.rbac.UserCacheManager;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 部门、角色、岗位三棵树（JE_CORE_DEPARTMENT / JE_CORE_ROLE / JE_CORE_SENTRY）共用的树操作。
 * <p>
 * 三张表的树字段不带 SY_ 前缀：PARENT、PARENTNAME、PARENTCODE、PATH（/ROOT/上级/本节点）、PARENTPATH（上级的 PATH）、
 * LAYER、NODETYPE（ROOT/GENERAL/LEAF）、ORDERINDEX、TREEORDERINDEX（上级的 TREEORDERINDEX 加 6 位序号）。
 */
final class RbacSupport {

    static final String ROOT = "ROOT";
    static final String LEAF = "LEAF";
    static final String GENERAL = "GENERAL";

    /** 树表：表编码、主键、名称字段、编码字段 */
    static final class TreeTable {
        final String table;
        final String pk;
        final String name;
        final String code;

        TreeTable(String table, String pk, String name, String code) {
            this.table = table;
            this.pk = pk;
            this.name = name;
            this.code = code;
        }
    }

    /**
     * Each field is concatenated into SQL as a table or column name, and every table passed to the
     * helpers is expected to have PARENT, PATH, LAYER, NODETYPE and TREEORDERINDEX.
     */
    static final TreeTable DEPT = new TreeTable("JE_CORE_DEPARTMENT", "DEPTID", "DEPTNAME", "DEPTCODE");
    static final TreeTable ROLE = new TreeTable("JE_CORE_ROLE", "ROLEID", "ROLENAME", "ROLECODE");
    static final TreeTable SENTRY = new TreeTable("JE_CORE_SENTRY", "SENTRYID", "SENTRYNAME", "SENTRYCODE");

    private RbacSupport() {
    }

    /* ------------------------------------------------------------------ 字符串 */

    /**
     * 逗号分隔的值（去空白、去重、去空）
     */
    static List<String> split(String values) {
        // LinkedHashSet keeps first-seen order and drops repeats: ' b,a, b,,' gives [b, a], and
        // null or empty input gives an empty list.
        Set<String> set = new LinkedHashSet<String>();
        if (StringUtil.isNotEmpty(values)) {
            for (String value : values.split(",")) {
                String v = value.trim();
                if (v.length() > 0) {
                    set.add(v);
                }
            }
        }
        return new ArrayList<String>(set);
    }

    static String join(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // A null element becomes an empty slot, so [a, null, b] joins to 'a,,b' and positions
            // are kept.
            sb.append(value == null ? "" : value);
        }
        return sb.toString();
    }

    /**
     * n 个 "?" 占位符
     */
    static String marks(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // marks(3) gives '?,?,?' and marks(0) gives an empty string.
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Numbers are truncated by intValue, and strings are trimmed and parsed. Anything unparsable,
     * such as '3.5' or 'x', falls back to the default; ' 7 ' gives 7.
     */
    static int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static List<String> single(String id) {
        List<String> ids = new ArrayList<String>();
        ids.add(id);
        return ids;
    }

    /**
     * A null first value is dropped rather than bound. Callers put the value for the leading ?
     * ahead of the IN list: params("1", [a, b]) gives ["1", a, b].
     */
    static Object[] params(Object first, Collection<String> rest) {
        List<Object> list = new ArrayList<Object>();
        if (first != null) {
            list.add(first);
        }
        list.addAll(rest);
        return list.toArray();
    }

    /**
     * 树序号：上级的树序号加 6 位序号
     */
    static String treeOrder(String parentTreeOrder, int order) {
        // Parent '000001' with order 3 gives '000001000003'; a null parent order gives only the
        // six-digit part.
        return StringUtil.getDefaultValue(parentTreeOrder, "") + StringUtil.preFillUp(String.valueOf(order), 6, '0');
    }

    /**
     * 查询结果按 ORDERINDEX 排序
     */
    static void sortRows(List<Map> rows) {
        Collections.sort(rows, new Comparator<Map>() {
            @Override
            public int compare(Map a, Map b) {
                // A missing or unparsable ORDERINDEX counts as 0 and sorts first; Collections.sort
                // is stable, so ties keep query order.
                return Integer.compare(toInt(a.get("ORDERINDEX"), 0), toInt(b.get("ORDERINDEX"), 0));
            }
        });
    }

    /**
     * 单列查询的值
     */
    static List<String> column(PCServiceTemplate pc, String sql, Object[] params, String label) {
        List<String> values = new ArrayList<String>();
        for (Map row : pc.queryMapBySql(sql, params)) {
            Object value = row.get(label);
            // Null and empty values are skipped and repeats dropped by their string form, keeping
            // first-seen order.
            if (value != null && value.toString().length() > 0 && !values.contains(value.toString())) {
                values.add(value.toString());
            }
        }
        return values;
    }

    /* ------------------------------------------------------------------ 读写 */

    static DynaBean load(PCDynaServiceTemplate st, TreeTable t, String id) {
        // A blank id returns null without a query, which loadOrRoot then treats like a missing
        // row.
        if (StringUtil.isEmpty(id)) {
            return null;
        }
        return st.selectOne(t.table, " AND " + t.pk + "=?", new Object[]{id});
    }

    /**
     * 节点，ROOT 在表中没有行时给出一个虚拟的根（PATH /ROOT，层 0，树序号 000001）
     */
    static DynaBean loadOrRoot(PCDynaServiceTemplate st, TreeTable t, String id) {
        DynaBean bean = load(st, t, id);
        // Only the id ROOT, in any case, gets the virtual row, and it is not inserted here. Its
        // PATH /ROOT, LAYER 0 and order 000001 give first-level children PATH /ROOT/x, LAYER 1 and
        // an order starting with 000001.
        if (bean == null && ROOT.equalsIgnoreCase(id)) {
            bean = new DynaBean(t.table, false);
            bean.set(DynaBean.KEY_PK_CODE, t.pk);
            bean.set(t.pk, ROOT);
            bean.set(t.name, ROOT);
            bean.set(t.code, ROOT);
            bean.set("PATH", "/" + ROOT);
            bean.set("LAYER", 0);
            bean.set("NODETYPE", ROOT);
            bean.set("TREEORDERINDEX", "000001");
        }
        return bean;
    }

    /**
     * 节点的路径：PATH，为空时由上级的路径推出
     */
    static String pathOf(PCDynaServiceTemplate st, TreeTable t, DynaBean node) {
        String path = node.getStr("PATH");
        if (StringUtil.isNotEmpty(path)) {
            return path;
        }
        String id = node.getStr(t.pk);
        if (ROOT.equalsIgnoreCase(id)) {
            return "/" + ROOT;
        }
        List<String> ids = new ArrayList<String>();
        ids.add(id);
        DynaBean current = node;
        // Walks up the PARENT links until an ancestor with a stored PATH is found. It stops at
        // ROOT, at a blank or missing parent, or at an id already seen, which ends a cycle.
        // Example: X has no PATH, its parent B has no PATH, and B's parent A has PATH /ROOT/A. The
        // list grows to [A, B, X], A is dropped, and the result is /ROOT/A/B/X.
        while (true) {
            String parentId = current.getStr("PARENT");
            if (StringUtil.isEmpty(parentId) || ROOT.equalsIgnoreCase(parentId) || ids.contains(parentId)) {
                break;
            }
            DynaBean parent = load(st, t, parentId);
            if (parent == null) {
                break;
            }
            ids.add(0, parentId);
            if (StringUtil.isNotEmpty(parent.getStr("PATH"))) {
                // The ancestor is removed again because its stored PATH already ends with its own
                // id.
                ids.remove(0);
                return parent.getStr("PATH") + "/" + join(ids).replace(",", "/");
            }
            current = parent;
        }
        // When no ancestor has a stored PATH, the collected chain is rooted at /ROOT, e.g.
        // /ROOT/B/X.
        return "/" + ROOT + "/" + join(ids).replace(",", "/");
    }

    /**
     * 上级有了子节点：节点类型改为 GENERAL（ROOT 不变）
     */
    static void markGeneral(PCServiceTemplate pc, TreeTable t, String parentId) {
        if (StringUtil.isEmpty(parentId) || ROOT.equalsIgnoreCase(parentId)) {
            return;
        }
        // The ROOT id is skipped above because it may have no row. In the SQL, a row whose
        // NODETYPE is ROOT is left unchanged, while a null NODETYPE is updated.
        pc.executeSql("UPDATE " + t.table + " SET NODETYPE=? WHERE " + t.pk + "=? AND (NODETYPE IS NULL OR NODETYPE<>'" + ROOT + "')",
                new Object[]{GENERAL, parentId});
    }

    /**
     * 只改 fields 中的字段
     */
    static DynaBean update(PCDynaServiceTemplate st, TreeTable t, String id, Object... keyValues) {
        // The bean holds only the primary key plus the given pairs. keyValues alternate column
        // name and value, e.g. ("PATH", p, "LAYER", 2), and a trailing unpaired item is ignored.
        DynaBean bean = new DynaBean(t.table, false);
        bean.set(DynaBean.KEY_PK_CODE, t.pk);
        bean.set(t.pk, id);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            bean.set((String) keyValues[i], keyValues[i + 1]);
        }
        return st.update(bean);
    }

    /**
     * 新节点入库：主键（没有时生成）、表编码，补齐树字段，插入，上级改为 GENERAL。返回入库后的整行
     */
    static DynaBean insertNode(PCDynaServiceTemplate st, PCServiceTemplate pc, TreeTable t, DynaBean bean) {
        // A key supplied by the caller is kept, otherwise a UUID is used. The id must be set
        // before fillNewNode, because PATH ends with it.
        String id = StringUtil.getDefaultValue(bean.getStr(t.pk), JEUUID.uuid());
        bean.set(DynaBean.KEY_TABLE_CODE, t.table);
        bean.set(DynaBean.KEY_PK_CODE, t.pk);
        bean.set(t.pk, id);
        fillNewNode(st, pc, t, bean);
        DynaBean inserted = st.insert(bean);
        markGeneral(pc, t, bean.getStr("PARENT"));
        // Reloaded so the caller gets the stored row; the inserted bean is returned if the reload
        // finds nothing.
        DynaBean saved = load(st, t, id);
        return saved == null ? inserted : saved;
    }

    /**
     * 删除节点，原上级（parents）没有子节点后改为 LEAF。返回删除的行数
     */
    static Integer deleteNodes(PCServiceTemplate pc, TreeTable t, List<String> ids, Collection<String> parents) {
        // Parent types are refreshed after the delete so the deleted rows no longer count as
        // children; a null count from executeSql becomes 0.
        Long count = pc.executeSql("DELETE FROM " + t.table + " WHERE " + t.pk + " IN (" + marks(ids.size()) + ")", ids.toArray());
        for (String parent : parents) {
            refreshNodeType(pc, t, parent);
        }
        return count == null ? 0 : count.intValue();
    }

    /**
     * 节点的名称、编码写入下级的 PARENTNAME、PARENTCODE
     */
    static void renameChildren(PCServiceTemplate pc, TreeTable t, String id, DynaBean node) {
        pc.executeSql("UPDATE " + t.table + " SET PARENTNAME=?,PARENTCODE=? WHERE PARENT=?", new Object[]{node.getStr(t.name), node.getStr(t.code), id});
    }

    static long childCount(PCServiceTemplate pc, TreeTable t, String parentId, String exceptId) {
        List<Object> params = new ArrayList<Object>();
        params.add(parentId);
        String sql = "SELECT COUNT(*) AS C FROM " + t.table + " WHERE PARENT=?";
        // exceptId keeps a node that is already stored under the parent from counting toward its
        // own position; null counts every child.
        if (exceptId != null) {
            sql += " AND " + t.pk + "<>?";
            params.add(exceptId);
        }
        List<Map> rows = pc.queryMapBySql(sql, params.toArray());
        // toInt turns the COUNT value into an int whatever its Java type; no row gives 0.
        return rows.isEmpty() ? 0 : toInt(rows.get(0).get("C"), 0);
    }

    /**
     * 节点及全部下级的主键（沿 PARENT 逐层向下）
     */
    static List<String> subtreeIds(PCServiceTemplate pc, TreeTable t, Collection<String> ids) {
        // Breadth-first: each pass fetches the children of the previous level, and removing ids
        // already seen ends the loop on cycles or repeated input. Input [A], with A having
        // children B and C and B having child D, gives [A, B, C, D] after three queries.
        List<String> all = new ArrayList<String>(new LinkedHashSet<String>(ids));
        List<String> level = new ArrayList<String>(all);
        while (!level.isEmpty()) {
            List<String> next = column(pc, "SELECT " + t.pk + " AS ID FROM " + t.table + " WHERE PARENT IN (" + marks(level.size()) + ")",
                    level.toArray(), "ID");
            next.removeAll(all);
            all.addAll(next);
            level = next;
        }
        return all;
    }

    /**
     * 上级增减子节点后重设它的节点类型：有子节点为 GENERAL，没有为 LEAF（ROOT 不变）
     */
    static void refreshNodeType(PCServiceTemplate pc, TreeTable t, String parentId) {
        if (StringUtil.isEmpty(parentId) || ROOT.equalsIgnoreCase(parentId)) {
            return;
        }
        String type = childCount(pc, t, parentId, null) > 0 ? GENERAL : LEAF;
        pc.executeSql("UPDATE " + t.table + " SET NODETYPE=? WHERE " + t.pk + "=? AND (NODETYPE IS NULL OR NODETYPE<>'" + ROOT + "')",
                new Object[]{type, parentId});
    }

    /**
     * 新节点补齐树字段：PARENTNAME、PARENTCODE、PATH、PARENTPATH、LAYER、NODETYPE、ORDERINDEX、TREEORDERINDEX。
     * 上级存在时 PATH、PARENTPATH、LAYER 以上级为准。
     */
    static void fillNewNode(PCDynaServiceTemplate st, PCServiceTemplate pc, TreeTable t, DynaBean bean) {
        String id = bean.getStr(t.pk);
        String parentId = bean.getStr("PARENT");
        // A blank PARENT is stored as ROOT, so every new node has a parent.
        if (StringUtil.isEmpty(parentId)) {
            parentId = ROOT;
            bean.set("PARENT", parentId);
        }
        // loadOrRoot returns null only for a missing parent that is not ROOT. In that case the
        // tree fields are left as supplied and only the NODETYPE and STATUS defaults apply.
        DynaBean parent = loadOrRoot(st, t, parentId);
        if (parent != null) {
            String parentPath = pathOf(st, t, parent);
            bean.set("PARENTNAME", parent.getStr(t.name));
            bean.set("PARENTCODE", parent.getStr(t.code));
            // PATH is built from ids, not codes: parent /ROOT/A and id X give /ROOT/A/X, with
            // PARENTPATH /ROOT/A and LAYER one more than the parent's.
            bean.set("PATH", parentPath + "/" + id);
            bean.set("PARENTPATH", parentPath);
            bean.set("LAYER", toInt(parent.get("LAYER"), 0) + 1);
            // A supplied TREEORDERINDEX is kept only when it already starts with the parent's
            // prefix. Otherwise a positive ORDERINDEX is reused, or else the node goes last. With
            // two existing siblings the order is 3 and, under parent 000001, TREEORDERINDEX
            // becomes 000001000003.
            if (StringUtil.isEmpty(bean.getStr("TREEORDERINDEX")) || !bean.getStr("TREEORDERINDEX").startsWith(parent.getStr("TREEORDERINDEX"))) {
                int order = toInt(bean.get("ORDERINDEX"), 0);
                if (order <= 0) {
                    order = (int) childCount(pc, t, parentId, id) + 1;
                    bean.set("ORDERINDEX", order);
                }
                bean.set("TREEORDERINDEX", treeOrder(parent.getStr("TREEORDERINDEX"), order));
            }
        }
        if (StringUtil.isEmpty(bean.getStr("NODETYPE"))) {
            bean.set("NODETYPE", LEAF);
        }
        // STATUS defaults to '1', the same value enableOwners writes; queryAppUser's whole-tree
        // filter leaves out rows with '0'.
        if (StringUtil.isEmpty(bean.getStr("STATUS"))) {
            bean.set("STATUS", "1");
        }
    }

    /**
     * 移动节点：改本节点的 PARENT、PARENTNAME、PARENTCODE、PATH、PARENTPATH、LAYER、ORDERINDEX、TREEORDERINDEX，
     * 全部下级的 PATH、PARENTPATH、LAYER、TREEORDERINDEX 随之改变；新上级改为 GENERAL，原上级没有子节点后改为 LEAF。
     *
     * @param order 在新上级下的序号，为空时排到最后
     * @return 移动后的节点
     */
    static DynaBean moveNode(PCDynaServiceTemplate st, PCServiceTemplate pc, TreeTable t, String id, String newParentId, Integer order) {
        DynaBean node = load(st, t, id);
        if (node == null) {
            throw new PlatformException("节点【" + id + "】不存在!", PlatformExceptionEnum.JE_CORE_ERROR);
        }
        // A blank target keeps the current parent, so the call only re-orders the node among its
        // siblings.
        if (StringUtil.isEmpty(newParentId)) {
            newParentId = StringUtil.getDefaultValue(node.getStr("PARENT"), ROOT);
        }
        if (newParentId.equals(id)) {
            throw new PlatformException("不能移动到自身之下!", PlatformExceptionEnum.JE_CORE_ERROR);
        }
        DynaBean parent = loadOrRoot(st, t, newParentId);
        if (parent == null) {
            throw new PlatformException("目标节点【" + newParentId + "】不存在!", PlatformExceptionEnum.JE_CORE_ERROR);
        }
        String parentPath = pathOf(st, t, parent);
        // The target's path containing the node's id as a whole segment means the target is one of
        // the node's descendants. Checking whole segments keeps id A from matching /ROOT/AB.
        if (parentPath.endsWith("/" + id) || parentPath.contains("/" + id + "/")) {
            throw new PlatformException("不能移动到自己的下级节点之下!", PlatformExceptionEnum.JE_CORE_ERROR);
        }
        // The old values are read before the update, because the descendant rewrite below matches
        // rows by the old PATH and the old TREEORDERINDEX prefix.
        String oldParentId = node.getStr("PARENT");
        String oldPath = pathOf(st, t, node);
        String oldTreeOrder = node.getStr("TREEORDERINDEX");
        int oldLayer = toInt(node.get("LAYER"), 0);

        int index = order == null ? 0 : order.intValue();
        if (index <= 0) {
            // The node itself is not counted, so moving it within the same parent next to two
            // other siblings gives 3, not 4.
            index = (int) childCount(pc, t, newParentId, id) + 1;
        }
        String newPath = parentPath + "/" + id;
        int newLayer = toInt(parent.get("LAYER"), 0) + 1;
        String newTreeOrder = treeOrder(parent.getStr("TREEORDERINDEX"), index);

        update(st, t, id, "PARENT", newParentId, "PARENTNAME", parent.getStr(t.name), "PARENTCODE", parent.getStr(t.code),
                "PATH", newPath, "PARENTPATH", parentPath, "LAYER", newLayer, "ORDERINDEX", index, "TREEORDERINDEX", newTreeOrder);

        // Example: X at /ROOT/A/X, LAYER 2, order 000001000001000003, moves as first child under B
        // at /ROOT/C/B, LAYER 2, order 000001000002000001. Descendant /ROOT/A/X/Y at LAYER 3
        // becomes /ROOT/C/B/X/Y at LAYER 4, and its order prefix 000001000001000003 becomes
        // 000001000002000001000001.
        List<Map> rows = pc.queryMapBySql("SELECT " + t.pk + " AS ID,PATH,LAYER,TREEORDERINDEX FROM " + t.table + " WHERE PATH LIKE ?",
                new Object[]{oldPath + "/%"});
        for (Map row : rows) {
            String path = str(row.get("PATH"));
            // LIKE treats _ and % inside stored paths as wildcards, so the prefix is checked again
            // in Java.
            if (!path.startsWith(oldPath + "/")) {
                continue;
            }
            String childPath = newPath + path.substring(oldPath.length());
            String childTreeOrder = str(row.get("TREEORDERINDEX"));
            if (StringUtil.isNotEmpty(oldTreeOrder) && childTreeOrder.startsWith(oldTreeOrder)) {
                childTreeOrder = newTreeOrder + childTreeOrder.substring(oldTreeOrder.length());
            }
            // A missing child LAYER defaults to oldLayer, so that child comes out at newLayer.
            int childLayer = toInt(row.get("LAYER"), oldLayer) + (newLayer - oldLayer);
            pc.executeSql("UPDATE " + t.table + " SET PATH=?,PARENTPATH=?,LAYER=?,TREEORDERINDEX=? WHERE " + t.pk + "=?",
                    new Object[]{childPath, childPath.substring(0, childPath.lastIndexOf('/')), childLayer, childTreeOrder, str(row.get("ID"))});
        }
        // The new parent always becomes GENERAL. The old parent is recounted only when it differs,
        // since a move within the same parent changes no child count.
        markGeneral(pc, t, newParentId);
        if (!newParentId.equals(oldParentId)) {
            refreshNodeType(pc, t, oldParentId);
        }
        return load(st, t, id);
    }

    /**
     * 旧行上叠加 bean 中的字段（$ 开头的除外）
     */
    static DynaBean merge(DynaBean old, DynaBean bean) {
        // Works on a clone, so the old bean stays unchanged and can still be compared with
        // changed.
        DynaBean merged = old.clone();
        for (Object entry : bean.getValues().entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            String key = String.valueOf(e.getKey());
            if (!key.startsWith("$")) {
                merged.set(key, e.getValue());
            }
        }
        return merged;
    }

    static boolean changed(DynaBean bean, DynaBean old, String key) {
        // Returns false when the key is absent, so a partial bean never reports fields it does not
        // carry as changed.
        return bean.containsKey(key) && !bean.getStr(key).equals(old.getStr(key));
    }

    /**
     * 节点的树序号改了，全部下级的树序号换上新的前缀
     */
    static void reprefixTreeOrder(PCServiceTemplate pc, TreeTable t, String path, String oldTreeOrder, String newTreeOrder) {
        // Returns without a path or an old prefix, because an empty old prefix would match every
        // order.
        if (StringUtil.isEmpty(path) || StringUtil.isEmpty(oldTreeOrder)) {
            return;
        }
        List<Map> rows = pc.queryMapBySql("SELECT " + t.pk + " AS ID,PATH,TREEORDERINDEX FROM " + t.table + " WHERE PATH LIKE ?", new Object[]{path + "/%"});
        for (Map row : rows) {
            String treeOrder = str(row.get("TREEORDERINDEX"));
            // Only rows whose order still starts with the old prefix are rewritten: 000002000004
            // under old 000002 and new 000003 becomes 000003000004.
            if (str(row.get("PATH")).startsWith(path + "/") && treeOrder.startsWith(oldTreeOrder)) {
                pc.executeSql("UPDATE " + t.table + " SET TREEORDERINDEX=? WHERE " + t.pk + "=?",
                        new Object[]{newTreeOrder + treeOrder.substring(oldTreeOrder.length()), str(row.get("ID"))});
            }
        }
    }

    static void evictUsers(Collection<String> userIds) {
        for (String userId : userIds) {
            UserCacheManager.removeCache(userId);
        }
    }

    /**
     * 清理人员的菜单、权限缓存
     */
    static void clearUsers(StaticizeManager sm, List<String> userIds) {
        // Nothing is cleared for an empty list, which also keeps an empty IN () out of the
        // condition.
        if (!userIds.isEmpty()) {
            sm.clearUserStatize(" AND USERID IN (" + PermissionManagerImpl.quote(userIds) + ")", false);
        }
    }

    /**
     * 清理角色下人员的菜单、权限缓存
     */
    static void clearRoleUsers(StaticizeManager sm, List<String> roleIds) {
        if (!roleIds.isEmpty()) {
            sm.clearUserStatize(" AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID IN (" + PermissionManagerImpl.quote(roleIds) + "))", false);
        }
    }

    /**
     * 人员受分级管理的限制：开启了分级管理（JE_SYS_ADMINPERM 为 1）且不是超级管理员（JE_SYS_ADMIN）
     */
    static boolean isGradedAdmin(EndUser user) {
        // Both settings are read on every call. A user whose back user code equals JE_SYS_ADMIN is
        // exempt, and an unset JE_SYS_ADMIN is compared as an empty string.
        return user != null && "1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))
                && !StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_ADMIN"), "").equals(user.getBackUserCode());
    }

    /* ------------------------------------------------------------------ 部门、岗位的角色 */

    /**
     * 部门（岗位）对应的角色（ROLETYPE 为 DEPT / SENTRY，DEPTID / SENTRYID 指向它）：
     * 没有时建立在上级部门（岗位）的角色之下（上级为 ROOT 时在 DEPTID / SENTRYID 为 ROOT 的角色下，没有这样的角色时在 ROOT 下），
     * 继承上级角色的授权和角色组；已有时同步名称、编码、排序、状态、集团公司、租户，上级变了随之移动。
     *
     * @param owner 部门（岗位）的整行
     */
    static DynaBean syncOwnerRole(PCDynaServiceTemplate st, PCServiceTemplate pc, PermissionManager pm, RoleManager rm,
                                  TreeTable t, String roleType, DynaBean owner) {
        String ownerId = owner.getStr(t.pk);
        // The mirror role is found by ROLETYPE plus the owner's own key column on JE_CORE_ROLE,
        // e.g. DEPTID for departments.
        DynaBean role = st.selectOne(ROLE.table, " AND ROLETYPE=? AND " + t.pk + "=?", new Object[]{roleType, ownerId});
        // The parent role comes from the owner's parent, falling back to ROOT. It is used both as
        // the parent of a new role and to detect a moved owner below.
        String parentRoleId = parentRoleOf(st, t, roleType, owner.getStr("PARENT"));
        List<Object> fields = new ArrayList<Object>();
        fields.add("ROLENAME");
        fields.add(owner.getStr(t.name));
        fields.add("ROLECODE");
        fields.add(owner.getStr(t.code));
        // Optional columns are copied only when the owner bean has them, so a partial owner bean
        // leaves those role columns alone on update.
        for (String key : new String[]{"ORDERINDEX", "STATUS", "JTGSID", "JTGSMC", "ZHID", "ZHMC"}) {
            if (owner.containsKey(key)) {
                fields.add(key);
                fields.add(owner.get(key));
            }
        }
        if (role == null) {
            String roleId = JEUUID.uuid();
            DynaBean bean = new DynaBean(ROLE.table, false);
            bean.set(DynaBean.KEY_PK_CODE, ROLE.pk);
            bean.set(ROLE.pk, roleId);
            for (int i = 0; i + 1 < fields.size(); i += 2) {
                bean.set((String) fields.get(i), fields.get(i + 1));
            }
            bean.set("ROLETYPE", roleType);
            bean.set(t.pk, ownerId);
            bean.set("ROLERANK", "SYS");
            bean.set("ISSUPERADMIN", "0");
            bean.set("MANAGER", "0");
            bean.set("DEVELOP", "0");
            // Audit columns are copied from the owner row.
            for (String key : new String[]{"CREATEUSER", "CREATEUSERID", "CREATEUSERNAME", "CREATEORG", "CREATEORGID", "CREATEORGNAME", "CREATETIME"}) {
                bean.set(key, owner.getStr(key));
            }
            bean.set("PARENT", parentRoleId);
            bean.set("NODETYPE", LEAF);
            // fillNewNode runs on the ROLE table, so PATH and order come from the parent role, not
            // from the department or sentry tree.
            fillNewNode(st, pc, ROLE, bean);
            st.insert(bean);
            markGeneral(pc, ROLE, parentRoleId);
            if (!ROOT.equalsIgnoreCase(parentRoleId)) {
                // The new role copies every permission row of its parent role, marked TYPE
                // 'EXTEND' and keeping the parent's ENABLED flag; this is skipped when the parent
                // is ROOT.
                pc.executeSql("INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) SELECT ?,PERID,'EXTEND',ENABLED FROM JE_CORE_ROLE_PERM WHERE ROLEID=?",
                        new Object[]{roleId, parentRoleId});
                pm.buildRolePermTree(parentRoleId).updateGroup("", "", "SELF", false);
            }
            return load(st, ROLE, roleId);
        }
        String roleId = role.getStr(ROLE.pk);
        update(st, ROLE, roleId, fields.toArray());
        // role still holds the values from before the update, so the old role name and code are
        // compared with the owner's, and any change is pushed to the child roles' PARENTNAME and
        // PARENTCODE.
        if (!owner.getStr(t.name).equals(role.getStr("ROLENAME")) || !owner.getStr(t.code).equals(role.getStr("ROLECODE"))) {
            pc.executeSql("UPDATE JE_CORE_ROLE SET PARENTNAME=?,PARENTCODE=? WHERE PARENT=?", new Object[]{owner.getStr(t.name), owner.getStr(t.code), roleId});
        }
        // A changed parent is passed to RoleManager.roleMove with a bean holding only the key and
        // the new PARENT, and its result is returned.
        if (!parentRoleId.equals(role.getStr("PARENT"))) {
            DynaBean move = new DynaBean(ROLE.table, false);
            move.set(DynaBean.KEY_PK_CODE, ROLE.pk);
            move.set(ROLE.pk, roleId);
            move.set("PARENT", parentRoleId);
            return rm.roleMove(move);
        }
        return load(st, ROLE, roleId);
    }

    /**
     * 新建的部门（岗位）入库后：建立它的角色；分级管理员新建的继承上级的管理权限
     *
     * @param saved 入库后的整行
     */
    static void ownerSaved(PCDynaServiceTemplate st, PCServiceTemplate pc, PermissionManager pm, RoleManager rm, AdminPermManager apm,
                           TreeTable t, String roleType, DynaBean saved) {
        // The role is created first, so the mirror role exists before graded admin permissions are
        // added for the new node.
        syncOwnerRole(st, pc, pm, rm, t, roleType, saved);
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (isGradedAdmin(currentUser)) {
            apm.addChildrenPerm(currentUser, saved.getStr(t.pk), saved.getStr("PARENT"), roleType);
        }
    }

    /**
     * 部门（岗位）的角色主键，没有角色时先建立
     */
    static String ownerRoleId(PCDynaServiceTemplate st, PCServiceTemplate pc, PermissionManager pm, RoleManager rm,
                              TreeTable t, String roleType, String ownerId, DynaBean owner) {
        // Takes the first role when several match. Otherwise it builds one from the owner row,
        // which must be the full row because syncOwnerRole copies its fields.
        List<String> roleIds = ownerRoleIds(pc, t, roleType, single(ownerId));
        if (roleIds.isEmpty()) {
            return syncOwnerRole(st, pc, pm, rm, t, roleType, owner).getStr(ROLE.pk);
        }
        return roleIds.get(0);
    }

    /**
     * 部门（岗位）移到新上级（请求参数 SY_PARENT，或 dynaBean 的 PARENT、SY_PARENT）下，返回移动后的节点
     */
    static DynaBean moveOwner(PCDynaServiceTemplate st, PCServiceTemplate pc, TreeTable t, DynaBean dynaBean, HttpServletRequest request) {
        // The request's SY_PARENT comes first, then the bean's PARENT, then its SY_PARENT; if all
        // are blank, moveNode keeps the current parent.
        String parentId = request == null ? null : request.getParameter("SY_PARENT");
        if (StringUtil.isEmpty(parentId)) {
            parentId = StringUtil.getDefaultValue(dynaBean.getStr("PARENT"), dynaBean.getStr("SY_PARENT"));
        }
        String order = request == null ? null : StringUtil.getDefaultValue(request.getParameter("SY_ORDERINDEX"), request.getParameter("ORDERINDEX"));
        int value = toInt(order, 0);
        // The bean's ORDERINDEX is used only when there is no request. A non-positive result
        // passes null, so the node goes last.
        if (value <= 0 && request == null) {
            value = toInt(dynaBean.get("ORDERINDEX"), 0);
        }
        return moveNode(st, pc, t, dynaBean.getStr(t.pk), parentId, value > 0 ? Integer.valueOf(value) : null);
    }

    /**
     * 启用部门（岗位），其角色一并启用。返回影响的部门（岗位）数
     */
    static Integer enableOwners(PCServiceTemplate pc, StaticizeManager sm, TreeTable t, String roleType, String ids) {
        List<String> ownerIds = split(ids);
        if (ownerIds.isEmpty()) {
            return 0;
        }
        // Role ids are collected before the status update; the returned count covers owner rows
        // only.
        return setOwnerStatus(pc, sm, t, ownerIds, ownerRoleIds(pc, t, roleType, ownerIds), "1");
    }

    /**
     * 部门（岗位）及其角色的 STATUS 改为 status，返回影响的部门（岗位）数
     */
    static Integer setOwnerStatus(PCServiceTemplate pc, StaticizeManager sm, TreeTable t, List<String> ownerIds, List<String> roleIds, String status) {
        // params puts status first to match SET STATUS=? ahead of the IN placeholders, e.g. ["1",
        // d1, d2].
        Long count = pc.executeSql("UPDATE " + t.table + " SET STATUS=? WHERE " + t.pk + " IN (" + marks(ownerIds.size()) + ")", params(status, ownerIds));
        if (!roleIds.isEmpty()) {
            pc.executeSql("UPDATE JE_CORE_ROLE SET STATUS=? WHERE ROLEID IN (" + marks(roleIds.size()) + ")", params(status, roleIds));
            clearRoleUsers(sm, roleIds);
        }
        return count == null ? 0 : count.intValue();
    }

    /**
     * 人员表冗余的一组节点（主键S、编码S、名称S 三个字段，如 ROLEIDS、ROLECODES、ROLENAMES）重写为 sql 查出的节点，按主键去重。
     * sql 一次查出全部人员的节点：带人员主键列 USERID，其中的 %s 为人员主键的占位符
     */
    static void writeUserNodes(PCServiceTemplate pc, TreeTable t, String sql, List<String> userIds) {
        if (userIds.isEmpty()) {
            return;
        }
        // The map ignores case, so a USERID that the SQL returns in another case still matches the
        // caller's id.
        Map<String, List<Map>> rowsByUser = new TreeMap<String, List<Map>>(String.CASE_INSENSITIVE_ORDER);
        // With three users, a sql ending in USERID IN (%s) becomes IN (?,?,?), bound to the ids in
        // order.
        for (Map row : pc.queryMapBySql(String.format(sql, marks(userIds.size())), userIds.toArray())) {
            String userId = str(row.get("USERID"));
            if (!rowsByUser.containsKey(userId)) {
                rowsByUser.put(userId, new ArrayList<Map>());
            }
            rowsByUser.get(userId).add(row);
        }
        // Every user in userIds is written, including users with no rows, whose three columns
        // become empty strings.
        for (String userId : userIds) {
            List<String> ids = new ArrayList<String>();
            List<String> codes = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            List<Map> rows = rowsByUser.get(userId);
            for (Map row : rows == null ? new ArrayList<Map>() : rows) {
                String id = str(row.get(t.pk));
                // Repeated node ids, e.g. from two link rows, are kept once, and the code and name
                // lists stay aligned with ids by position.
                if (!ids.contains(id)) {
                    ids.add(id);
                    codes.add(str(row.get(t.code)));
                    names.add(str(row.get(t.name)));
                }
            }
            // Columns are named with an S suffix, e.g. DEPTIDS, DEPTCODES and DEPTNAMES for the
            // department table.
            pc.executeSql("UPDATE JE_CORE_ENDUSER SET " + t.pk + "S=?," + t.code + "S=?," + t.name + "S=? WHERE USERID=?",
                    new Object[]{join(ids), join(codes), join(names), userId});
        }
    }

    /**
     * 部门（岗位）的角色主键
     */
    static List<String> ownerRoleIds(PCServiceTemplate pc, TreeTable t, String roleType, Collection<String> ownerIds) {
        if (ownerIds.isEmpty()) {
            return new ArrayList<String>();
        }
        // column drops repeated and empty ROLEID values.
        return column(pc, "SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLETYPE=? AND " + t.pk + " IN (" + marks(ownerIds.size()) + ")",
                params(roleType, ownerIds), "ROLEID");
    }

    private static String parentRoleOf(PCDynaServiceTemplate st, TreeTable t, String roleType, String parentOwnerId) {
        DynaBean parentRole;
        // A top-level owner places its role under the role whose owner column holds ROOT, of any
        // ROLETYPE. Any other owner uses its parent owner's role of the same type. ROOT is used
        // when no such role is found.
        if (StringUtil.isEmpty(parentOwnerId) || ROOT.equalsIgnoreCase(parentOwnerId)) {
            parentRole = st.selectOne(ROLE.table, " AND " + t.pk + "=?", new Object[]{ROOT});
        } else {
            parentRole = st.selectOne(ROLE.table, " AND ROLETYPE=? AND " + t.pk + "=?", new Object[]{roleType, parentOwnerId});
        }
        return parentRole == null ? ROOT : parentRole.getStr(ROLE.pk);
    }
}
