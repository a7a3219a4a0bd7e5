/*
 * Maintains the position tree and what hangs off each position: a generated parameter table, a
 * position role whose users mirror the position's users, user links, and position fields copied
 * onto user rows. Saving, updating and moving hand tree and role work to RbacSupport with the
 * SENTRY descriptor and role type. Adding users, removing users and deleting positions end with
 * syncUsers, which rewrites each affected user's copied fields from JE_CORE_SENTRY_USER and then
 * evicts and clears that user's cached data.
 */
package com.je.rbac.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 岗位管理（JE_CORE_SENTRY，主键 SENTRYID）。
 * <p>
 * 人员与岗位的关系在 JE_CORE_SENTRY_USER，人员表冗余其岗位的 SENTRYIDS、SENTRYCODES、SENTRYNAMES；
 * 每个岗位有一个岗位角色（JE_CORE_ROLE 中 ROLETYPE=SENTRY、SENTRYID 为岗位），岗位的人员也是该角色的人员；
 * 每个岗位有自己的参数表 TABLECODE（JE_CORE_SENTRY_编码，主键 TABLECODE_ID，人员字段 编码_ENDUSER_ID，
 * 参数字段 编码_参数编码，见 UserManagerImpl）。
 */
@Component("sentryManager")
public class SentryManagerImpl implements SentryManager {

    /**
     * Tree descriptor passed to every RbacSupport call; its pk names the key column read in
     * doUpdate.
     */
    private static final RbacSupport.TreeTable SENTRY = RbacSupport.SENTRY;
    private static final String TABLE_PREFIX = "JE_CORE_SENTRY_";

    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Runs the raw SQL statements, while serviceTemplate loads and writes DynaBeans; many
     * RbacSupport calls receive both.
     */
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    private AdminPermManager adminPermManager;
    @Autowired
    private StaticizeManager staticizeManager;

    /**
     * 保存岗位：补齐树字段，建立岗位参数表和岗位角色；分级管理员新建的岗位继承上级岗位的管理权限
     */
    @Override
    public DynaBean doSave(DynaBean dynaBean) {
        // The code is upper-cased before it forms TABLECODE and the column prefix, e.g. cw gives
        // JE_CORE_SENTRY_CW and CW_ENDUSER_ID.
        String code = dynaBean.getStr("SENTRYCODE").toUpperCase();
        // A TABLECODE supplied by the caller is kept; it is defaulted only when empty and the code
        // is not.
        if (StringUtil.isEmpty(dynaBean.getStr("TABLECODE")) && code.length() > 0) {
            dynaBean.set("TABLECODE", TABLE_PREFIX + code);
        }
        DynaBean saved = RbacSupport.insertNode(serviceTemplate, pcServiceTemplate, SENTRY, dynaBean);
        // Runs after the insert, with the upper-cased SENTRYCODE as column prefix even when
        // TABLECODE came from the caller; names failing isParamTable create nothing.
        createParamTable(dynaBean.getStr("TABLECODE"), code);
        RbacSupport.ownerSaved(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, adminPermManager, SENTRY, "SENTRY", saved);
        return saved;
    }

    /**
     * 岗位修改的连带修改（岗位行本身由调用方写）：名称、编码同步到下级岗位，树形排序号同步到下级，岗位角色随之同步
     */
    @Override
    public void doUpdate(DynaBean dynaBean) {
        String sentryId = dynaBean.getStr(SENTRY.pk);
        // The stored row is loaded before any cascade so old values can be compared; an unknown id
        // makes the method do nothing.
        DynaBean old = RbacSupport.load(serviceTemplate, SENTRY, sentryId);
        if (old == null) {
            return;
        }
        DynaBean sentry = RbacSupport.merge(old, dynaBean);
        if (RbacSupport.changed(dynaBean, old, "SENTRYNAME") || RbacSupport.changed(dynaBean, old, "SENTRYCODE")) {
            RbacSupport.renameChildren(pcServiceTemplate, SENTRY, sentryId, sentry);
        }
        // Children are re-prefixed only when the order index changed to a non-empty value; the old
        // PATH and old TREEORDERINDEX locate them.
        if (RbacSupport.changed(dynaBean, old, "TREEORDERINDEX") && StringUtil.isNotEmpty(sentry.getStr("TREEORDERINDEX"))) {
            RbacSupport.reprefixTreeOrder(pcServiceTemplate, SENTRY, old.getStr("PATH"), old.getStr("TREEORDERINDEX"), sentry.getStr("TREEORDERINDEX"));
        }
        // The position role is synced on every update, whether or not a field changed.
        RbacSupport.syncOwnerRole(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, SENTRY, "SENTRY", sentry);
    }

    /**
     * 人员表的 SENTRYIDS、SENTRYCODES、SENTRYNAMES 重写为人员（JE_CORE_SENTRY_USER 中）的岗位
     */
    @Override
    public void syncUserInfo(List<DynaBean> users) {
        List<String> userIds = new ArrayList<String>();
        for (DynaBean user : users) {
            // Users without USERID are skipped rather than passed to the sync query.
            if (StringUtil.isNotEmpty(user.getStr("USERID"))) {
                userIds.add(user.getStr("USERID"));
            }
        }
        syncUsers(userIds);
    }

    /**
     * deleteFlag 为真时删除岗位（连同人员关系、岗位参数及参数表、岗位角色、作为管理资源的数据），
     * 否则禁用岗位（STATUS=0，岗位角色一并禁用）。返回影响的岗位数。
     */
    @Override
    public Integer doRemove(String ids, Boolean deleteFlag) {
        List<String> sentryIds = RbacSupport.split(ids);
        // The root id is taken out of the list before any change; when nothing remains the method
        // returns 0 without touching the database.
        sentryIds.remove(RbacSupport.ROOT);
        if (sentryIds.isEmpty()) {
            return 0;
        }
        String in = " IN (" + RbacSupport.marks(sentryIds.size()) + ")";
        Object[] params = sentryIds.toArray();
        // Role ids are looked up before either branch, because disabling and deleting both act on
        // the position roles.
        List<String> roleIds = RbacSupport.ownerRoleIds(pcServiceTemplate, SENTRY, "SENTRY", sentryIds);
        // A null deleteFlag counts as false, so it disables rather than deletes.
        if (!Boolean.TRUE.equals(deleteFlag)) {
            return RbacSupport.setOwnerStatus(pcServiceTemplate, staticizeManager, SENTRY, sentryIds, roleIds, "0");
        }
        // Members are read before their links are deleted, so syncUsers at the end can still
        // rewrite their position fields.
        List<String> userIds = RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID" + in, params, "USERID");
        if (!roleIds.isEmpty()) {
            roleManager.doRemove(RbacSupport.join(roleIds), false);
        }
        List<Map> sentrys = pcServiceTemplate.queryMapBySql("SELECT SENTRYID,PARENT,TABLECODE FROM JE_CORE_SENTRY WHERE SENTRYID" + in, params);
        Set<String> parents = new LinkedHashSet<String>();
        for (Map sentry : sentrys) {
            parents.add(RbacSupport.str(sentry.get("PARENT")));
            // Each position's parameter table is dropped here, before the position rows go;
            // TABLECODE values failing isParamTable are left alone.
            dropParamTable(RbacSupport.str(sentry.get("TABLECODE")));
        }
        // Parents that are themselves being deleted are removed: deleting A and its child B keeps
        // only A's parent in the set.
        parents.removeAll(sentryIds);
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SENTRY_USER WHERE SENTRYID" + in, params);
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SENTRYPARAMS WHERE SENTRYPARAMS_SENTRY_ID" + in, params);
        AdminPermManagerImpl.removeResources(pcServiceTemplate, sentryIds, AdminPermManagerImpl.SENTRY_SELECT, AdminPermManagerImpl.SENTRY_PERM);
        Integer count = RbacSupport.deleteNodes(pcServiceTemplate, SENTRY, sentryIds, parents);
        syncUsers(userIds);
        return count;
    }

    /**
     * 启用岗位（岗位角色一并启用），返回影响的岗位数
     */
    @Override
    public Integer doEnabled(String ids) {
        return RbacSupport.enableOwners(pcServiceTemplate, staticizeManager, SENTRY, "SENTRY", ids);
    }

    /**
     * 人员加入岗位（同时成为岗位角色的人员），同步人员的岗位信息
     */
    @Override
    public void implUsers(String userIds, String sentryId) {
        List<String> ids = RbacSupport.split(userIds);
        DynaBean sentry = RbacSupport.load(serviceTemplate, SENTRY, sentryId);
        if (ids.isEmpty() || sentry == null) {
            return;
        }
        // The position role id is resolved before inserting, and both existing link sets are
        // loaded once up front.
        String roleId = RbacSupport.ownerRoleId(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, SENTRY, "SENTRY", sentryId, sentry);
        Set<String> owned = new HashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID=?",
                new Object[]{sentryId}, "USERID"));
        Set<String> roleUsers = new HashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID=?",
                new Object[]{roleId}, "USERID"));
        for (String userId : ids) {
            // Set.add returns false for a user already linked or repeated in the input, so u1,u1
            // inserts one row into each table.
            if (owned.add(userId)) {
                pcServiceTemplate.executeSql("INSERT INTO JE_CORE_SENTRY_USER(SENTRYID,USERID) VALUES(?,?)", new Object[]{sentryId, userId});
            }
            if (roleUsers.add(userId)) {
                pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_USER(ROLEID,USERID) VALUES(?,?)", new Object[]{roleId, userId});
            }
        }
        syncUsers(ids);
    }

    /**
     * 人员移出岗位（同时移出岗位角色，删除其岗位参数值），同步人员的岗位信息
     */
    @Override
    public void removeUsers(String userIds, String sentryId) {
        List<String> ids = RbacSupport.split(userIds);
        DynaBean sentry = RbacSupport.load(serviceTemplate, SENTRY, sentryId);
        if (ids.isEmpty() || sentry == null) {
            return;
        }
        String in = " IN (" + RbacSupport.marks(ids.size()) + ")";
        // The position id is bound first, then the user ids, matching the placeholder order of the
        // statement.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SENTRY_USER WHERE SENTRYID=? AND USERID" + in, RbacSupport.params(sentryId, ids));
        List<String> roleIds = RbacSupport.ownerRoleIds(pcServiceTemplate, SENTRY, "SENTRY", RbacSupport.single(sentryId));
        for (String roleId : roleIds) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE ROLEID=? AND USERID" + in, RbacSupport.params(roleId, ids));
        }
        String tableCode = sentry.getStr("TABLECODE");
        // For TABLECODE JE_CORE_SENTRY_CW the code is CW and the user column CW_ENDUSER_ID; the
        // code comes from the table name, not from SENTRYCODE.
        String code = isParamTable(tableCode) ? tableCode.substring(TABLE_PREFIX.length()) : "";
        // Parameter values are deleted only for a valid parameter table name with a matching code
        // that BeanUtils resolves as a resource table.
        if (isParamTable(tableCode) && code.matches("[A-Z0-9_]+") && BeanUtils.getInstance().getResourceTable(tableCode) != null) {
            pcServiceTemplate.executeSql("DELETE FROM " + tableCode + " WHERE " + code + "_ENDUSER_ID" + in, ids.toArray());
        }
        syncUsers(ids);
    }

    /**
     * 岗位移到新上级（请求参数 SY_PARENT，或 dynaBean 的 PARENT）下：岗位及其下级的路径、层次、树形排序号随之改变，岗位角色随之同步
     */
    @Override
    public DynaBean sentryMove(DynaBean dynaBean, HttpServletRequest request) {
        DynaBean moved = RbacSupport.moveOwner(serviceTemplate, pcServiceTemplate, SENTRY, dynaBean, request);
        RbacSupport.syncOwnerRole(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, SENTRY, "SENTRY", moved);
        return moved;
    }

    /* ------------------------------------------------------------------ 内部 */

    private void syncUsers(List<String> userIds) {
        // The %s is left for writeUserNodes to fill with the user ids; rows come ordered by tree
        // order then order index, so a user's positions arrive in tree order.
        RbacSupport.writeUserNodes(pcServiceTemplate, SENTRY, "SELECT U.USERID,S.SENTRYID,S.SENTRYCODE,S.SENTRYNAME FROM JE_CORE_SENTRY S JOIN JE_CORE_SENTRY_USER U"
                + " ON U.SENTRYID=S.SENTRYID WHERE U.USERID IN (%s) ORDER BY S.TREEORDERINDEX,S.ORDERINDEX", userIds);
        // Caches are evicted only after the rows are rewritten, so a later reload sees the new
        // values.
        RbacSupport.evictUsers(userIds);
        RbacSupport.clearUsers(staticizeManager, userIds);
    }

    /**
     * 岗位参数表的表名（JE_CORE_SENTRY_ 开头，不是岗位人员关系表）
     */
    private static boolean isParamTable(String tableCode) {
        // Requires the prefix and only uppercase letters, digits and underscores, since the name
        // is placed into DDL text; JE_CORE_SENTRY_USER also starts with the prefix, so a position
        // coded USER would otherwise get the link table as its parameter table.
        return tableCode != null && tableCode.startsWith(TABLE_PREFIX) && tableCode.matches("[A-Z0-9_]+")
                && !"JE_CORE_SENTRY_USER".equals(tableCode);
    }

    /**
     * 岗位参数表：主键 表编码_ID，人员字段 岗位编码_ENDUSER_ID
     */
    private void createParamTable(String tableCode, String code) {
        // Both the table name and the column prefix must pass the character check, otherwise
        // nothing is created.
        if (!isParamTable(tableCode) || !code.matches("[A-Z0-9_]+")) {
            return;
        }
        // IF NOT EXISTS makes a repeat with the same name a no-op; JE_CORE_SENTRY_CW gives key
        // JE_CORE_SENTRY_CW_ID and column CW_ENDUSER_ID, both varchar(32).
        pcServiceTemplate.executeSql("CREATE TABLE IF NOT EXISTS " + tableCode + " (" + tableCode + "_ID varchar(32) NOT NULL, "
                + code + "_ENDUSER_ID varchar(32) DEFAULT NULL, PRIMARY KEY (" + tableCode + "_ID))");
        // The BeanUtils cache entry for the table is cleared after each DDL change.
        BeanUtils.getInstance().clearCache(tableCode);
    }

    private void dropParamTable(String tableCode) {
        if (!isParamTable(tableCode)) {
            return;
        }
        pcServiceTemplate.executeSql("DROP TABLE IF EXISTS " + tableCode);
        BeanUtils.getInstance().clearCache(tableCode);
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
