/*
 * Keeps department rows in step with the data copied from them: each department owns a role whose
 * members are its users, and user rows repeat the department's code, name, tree order and manager
 * flag. Tree inserts, moves, enabling and deletion go through shared RbacSupport helpers with the
 * DEPT descriptor, and the methods here then rewrite the copied columns. User rows these methods
 * change are passed to RbacSupport.evictUsers afterwards. implUsers and syncUserZgld keep
 * ISMANAGER consistent with ZGLDID/ZGLDNAME, and syncDeptLeaders rebuilds the latter from the
 * former.
 */
package com.je.rbac.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 部门管理（JE_CORE_DEPARTMENT，主键 DEPTID）。
 * <p>
 * 每个部门有一个部门角色（JE_CORE_ROLE 中 ROLETYPE=DEPT、DEPTID 为部门），部门的人员是该角色的人员；
 * 人员表冗余所在部门的 DEPTID、DEPTCODE、DEPTNAME、DEPTORDERINDEX（部门的 TREEORDERINDEX）；
 * 部门的主管领导 ZGLDID / ZGLDNAME 即本部门 ISMANAGER=1 的人员。
 */
@Component("departmentManager")
public class DepartmentManagerImpl implements DepartmentManager {

    private static final RbacSupport.TreeTable DEPT = RbacSupport.DEPT;

    private PCDynaServiceTemplate serviceTemplate;
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    private AdminPermManager adminPermManager;
    @Autowired
    private StaticizeManager staticizeManager;
    @Autowired
    @Lazy
    private UserManager userManager;

    /**
     * 保存部门：补齐树字段，上级改为非叶子，建立部门角色；分级管理员新建的部门继承上级部门的管理权限
     */
    @Override
    public DynaBean doSave(DynaBean dynaBean) {
        // ownerSaved receives the bean returned by insertNode rather than the submitted one.
        DynaBean saved = RbacSupport.insertNode(serviceTemplate, pcServiceTemplate, DEPT, dynaBean);
        RbacSupport.ownerSaved(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, adminPermManager, DEPT, "DEPT", saved);
        return saved;
    }

    /**
     * 部门修改的连带修改（部门行本身由调用方写）：名称、编码同步到人员、下级部门和人员的监管部门，
     * 树形排序号同步到下级部门和人员，部门角色随之同步
     */
    @Override
    public void doUpdate(DynaBean dynaBean) {
        // A department id with no stored row ends the call without changes.
        String deptId = dynaBean.getStr(DEPT.pk);
        DynaBean old = RbacSupport.load(serviceTemplate, DEPT, deptId);
        if (old == null) {
            return;
        }
        // Later steps read current values from dept, built from the stored row and the submitted
        // bean, while the change checks compare the submitted bean against old.
        DynaBean dept = RbacSupport.merge(old, dynaBean);
        // The department's users are gathered before any update so they can all be handed to
        // evictUsers at the end; users whose monitor codes change are appended below.
        List<String> userIds = RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ENDUSER WHERE DEPTID=?", new Object[]{deptId}, "USERID");
        boolean codeChanged = RbacSupport.changed(dynaBean, old, "DEPTCODE");
        // A change to either field rewrites both name and code on users, and renameChildren is
        // given the merged bean.
        if (codeChanged || RbacSupport.changed(dynaBean, old, "DEPTNAME")) {
            pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET DEPTNAME=?,DEPTCODE=? WHERE DEPTID=?",
                    new Object[]{dept.getStr("DEPTNAME"), dept.getStr("DEPTCODE"), deptId});
            RbacSupport.renameChildren(pcServiceTemplate, DEPT, deptId, dept);
        }
        // Skipped when the old code is empty, because the LIKE pattern would then be "%%" and
        // match every user.
        if (codeChanged && StringUtil.isNotEmpty(old.getStr("DEPTCODE"))) {
            String oldCode = old.getStr("DEPTCODE");
            // LIKE is only a coarse filter; the exact match is made on the split list. With old
            // code D1, a value holding [D10, D1] matches at index 1 and becomes [D10, new code],
            // leaving D10 alone. Only the first occurrence is replaced.
            List<Map> monitors = pcServiceTemplate.queryMapBySql("SELECT USERID,MONITORDEPTCODE FROM JE_CORE_ENDUSER WHERE MONITORDEPTCODE LIKE ?",
                    new Object[]{"%" + oldCode + "%"});
            for (Map row : monitors) {
                List<String> codes = RbacSupport.split(RbacSupport.str(row.get("MONITORDEPTCODE")));
                int index = codes.indexOf(oldCode);
                if (index >= 0) {
                    codes.set(index, dept.getStr("DEPTCODE"));
                    pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET MONITORDEPTCODE=? WHERE USERID=?",
                            new Object[]{RbacSupport.join(codes), RbacSupport.str(row.get("USERID"))});
                    userIds.add(RbacSupport.str(row.get("USERID")));
                }
            }
        }
        // Runs only when the tree order changed to a non-empty value.
        if (RbacSupport.changed(dynaBean, old, "TREEORDERINDEX") && StringUtil.isNotEmpty(dept.getStr("TREEORDERINDEX"))) {
            RbacSupport.reprefixTreeOrder(pcServiceTemplate, DEPT, old.getStr("PATH"), old.getStr("TREEORDERINDEX"), dept.getStr("TREEORDERINDEX"));
            // This department's users get the new value directly rather than through the subquery,
            // which reads TREEORDERINDEX from the department row that the caller writes. Removing
            // the department leaves only descendants for syncUserDeptOrder.
            List<String> deptIds = RbacSupport.subtreeIds(pcServiceTemplate, DEPT, RbacSupport.single(deptId));
            pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET DEPTORDERINDEX=? WHERE DEPTID=?", new Object[]{dept.getStr("TREEORDERINDEX"), deptId});
            deptIds.remove(deptId);
            syncUserDeptOrder(deptIds);
        }
        // The department role is synced on every update, whether or not anything changed.
        RbacSupport.syncOwnerRole(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, DEPT, "DEPT", dept);
        RbacSupport.evictUsers(userIds);
    }

    /**
     * 部门的主管领导（ZGLDID）同步到本部门人员：其中的人员 ISMANAGER 为 1，其余为 0
     */
    @Override
    public void syncUserZgld(DynaBean dept) {
        String deptId = dept.getStr(DEPT.pk);
        // A bean without a ZGLDID key changes nothing, while a present but empty ZGLDID clears
        // ISMANAGER for all of the department's users.
        if (StringUtil.isEmpty(deptId) || !dept.containsKey("ZGLDID")) {
            return;
        }
        List<String> leaderIds = RbacSupport.split(dept.getStr("ZGLDID"));
        List<Object> params = new ArrayList<Object>();
        params.add(deptId);
        // Demotes current managers, excluding the listed leaders when there are any. Example:
        // ZGLDID u1,u2 with managers u2,u3 sets u1 and u2 to 1 and u3 to 0. Listed leaders outside
        // this department are untouched because both statements filter on DEPTID.
        String sql = "UPDATE JE_CORE_ENDUSER SET ISMANAGER='0' WHERE DEPTID=? AND ISMANAGER='1'";
        if (!leaderIds.isEmpty()) {
            sql += " AND USERID NOT IN (" + RbacSupport.marks(leaderIds.size()) + ")";
            params.addAll(leaderIds);
            pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET ISMANAGER='1' WHERE DEPTID=? AND USERID IN (" + RbacSupport.marks(leaderIds.size()) + ")",
                    RbacSupport.params(deptId, leaderIds));
        }
        pcServiceTemplate.executeSql(sql, params.toArray());
        // Every user of the department is passed on, not only those whose flag changed.
        RbacSupport.evictUsers(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ENDUSER WHERE DEPTID=?", new Object[]{deptId}, "USERID"));
    }

    /**
     * deleteFlag 为真时删除部门（连同部门角色、注册的监管关系、作为管理资源的数据；removeAll 为真时连同部门的人员），
     * 否则禁用部门（STATUS=0，部门角色一并禁用）。返回影响的部门数。
     */
    @Override
    public Integer doRemove(String ids, Boolean deleteFlag, Boolean removeAll) {
        List<String> deptIds = RbacSupport.split(ids);
        // The root id is dropped, so it is never disabled or deleted here.
        deptIds.remove(RbacSupport.ROOT);
        if (deptIds.isEmpty()) {
            return 0;
        }
        String in = " IN (" + RbacSupport.marks(deptIds.size()) + ")";
        Object[] params = deptIds.toArray();
        // Role ids are resolved before the branch because both the disable path and the delete
        // path need them.
        List<String> roleIds = RbacSupport.ownerRoleIds(pcServiceTemplate, DEPT, "DEPT", deptIds);
        // A null deleteFlag counts as false.
        if (!Boolean.TRUE.equals(deleteFlag)) {
            return RbacSupport.setOwnerStatus(pcServiceTemplate, staticizeManager, DEPT, deptIds, roleIds, "0");
        }
        // Users are deleted through the user manager only when removeAll is true.
        if (Boolean.TRUE.equals(removeAll)) {
            List<String> userIds = RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ENDUSER WHERE DEPTID" + in, params, "USERID");
            if (!userIds.isEmpty()) {
                userManager.doRemove(RbacSupport.join(userIds), true);
            }
        }
        if (!roleIds.isEmpty()) {
            roleManager.doRemove(RbacSupport.join(roleIds), false);
        }
        // Parents are read before deletion, and ids being deleted are dropped: removing A and its
        // child B gives {P, A} minus {A, B}, leaving only P for deleteNodes.
        Set<String> parents = new LinkedHashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT PARENT FROM JE_CORE_DEPARTMENT WHERE DEPTID" + in, params, "PARENT"));
        parents.removeAll(deptIds);
        // Registered monitor rows and the department's admin resources are removed before the
        // department rows.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DEPTREG WHERE DEPTID" + in, params);
        AdminPermManagerImpl.removeResources(pcServiceTemplate, deptIds, AdminPermManagerImpl.DEPT_SELECT, AdminPermManagerImpl.DEPT_PERM);
        return RbacSupport.deleteNodes(pcServiceTemplate, DEPT, deptIds, parents);
    }

    /**
     * 启用部门（部门角色一并启用），返回影响的部门数
     */
    @Override
    public Integer doEnabled(String ids) {
        return RbacSupport.enableOwners(pcServiceTemplate, staticizeManager, DEPT, "DEPT", ids);
    }

    /**
     * 部门移到新上级（请求参数 SY_PARENT，或 dynaBean 的 PARENT）下：部门及其下级的路径、层次、树形排序号随之改变，
     * 人员的部门排序号、部门角色随之同步
     */
    @Override
    public DynaBean deptMove(DynaBean dynaBean, HttpServletRequest request) {
        // Order values are synced again for the moved department and all its descendants, found
        // from the submitted bean's id after the move.
        DynaBean moved = RbacSupport.moveOwner(serviceTemplate, pcServiceTemplate, DEPT, dynaBean, request);
        syncUserDeptOrder(RbacSupport.subtreeIds(pcServiceTemplate, DEPT, RbacSupport.single(dynaBean.getStr(DEPT.pk))));
        RbacSupport.syncOwnerRole(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, DEPT, "DEPT", moved);
        return moved;
    }

    /**
     * 人员调入部门：换部门角色，写人员的部门字段，重算调出、调入部门的主管领导。返回调入的人员
     */
    @Override
    public List<DynaBean> implUsers(String ids, DynaBean dept) {
        List<String> userIds = RbacSupport.split(ids);
        // The target is reloaded, so the code, name and order written to users come from the
        // stored row, not from the submitted bean; an unknown department or an empty id list
        // returns an empty list.
        DynaBean target = RbacSupport.load(serviceTemplate, DEPT, dept.getStr(DEPT.pk));
        if (userIds.isEmpty() || target == null) {
            return new ArrayList<DynaBean>();
        }
        String deptId = target.getStr(DEPT.pk);
        // roleId from ownerRoleId is the role every imported user is linked to.
        String roleId = RbacSupport.ownerRoleId(serviceTemplate, pcServiceTemplate, permissionManager, roleManager, DEPT, "DEPT", deptId, target);
        // The target comes first, then each source department, so leaders are recomputed for all
        // of them.
        Set<String> deptIds = new LinkedHashSet<String>();
        deptIds.add(deptId);
        String in = " IN (" + RbacSupport.marks(userIds.size()) + ")";
        List<Map> users = pcServiceTemplate.queryMapBySql("SELECT USERID,DEPTID FROM JE_CORE_ENDUSER WHERE USERID" + in, userIds.toArray());
        // 调出部门的角色不是调入部门的角色（DEPTID 不同），删除它们不影响已有的调入部门角色关系
        Set<String> linked = new HashSet<String>(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID=? AND USERID" + in,
                RbacSupport.params(roleId, userIds), "USERID"));
        for (Map user : users) {
            String userId = RbacSupport.str(user.get("USERID"));
            String oldDeptId = RbacSupport.str(user.get("DEPTID"));
            // Users already in the target keep their roles; users who move lose every DEPT-type
            // role of their old department.
            if (StringUtil.isNotEmpty(oldDeptId) && !oldDeptId.equals(deptId)) {
                deptIds.add(oldDeptId);
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE USERID=? AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLETYPE='DEPT' AND DEPTID=?)",
                        new Object[]{userId, oldDeptId});
            }
            // linked starts with the users already in the target role, so add() is false for them
            // and for repeated ids, and no duplicate link is inserted.
            if (linked.add(userId)) {
                pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_USER(ROLEID,USERID) VALUES(?,?)", new Object[]{roleId, userId});
            }
        }
        // Parameter order: department id for the CASE, department id for SET, then code, name and
        // order, then the user ids.
        List<Object> params = new ArrayList<Object>(Arrays.asList(deptId, deptId, target.getStr("DEPTCODE"), target.getStr("DEPTNAME"), target.getStr("TREEORDERINDEX")));
        params.addAll(userIds);
        // SET expressions see pre-update values, so the CASE tests the old DEPTID: users already
        // in the department keep ISMANAGER, and users who move are reset to 0.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET ISMANAGER=CASE WHEN DEPTID=? THEN ISMANAGER ELSE '0' END,DEPTID=?,DEPTCODE=?,DEPTNAME=?,DEPTORDERINDEX=? WHERE USERID" + in, params.toArray());
        // A source department may have lost a manager, so each department is recomputed from
        // ISMANAGER.
        for (String id : deptIds) {
            syncDeptLeaders(id);
        }
        RbacSupport.evictUsers(userIds);
        RbacSupport.clearUsers(staticizeManager, userIds);
        return serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID" + in, userIds.toArray(), null);
    }

    /**
     * 集团公司（JE_CORE_JDGSINFO）的名称、代码同步到引用它的部门（JTGSMC、JTGSDM），名称同步到角色、岗位、人员（JTGSMC）。
     * jtgsIds 为空时同步部门引用的全部公司
     */
    @Override
    public void syncCompanyInfo(String jtgsIds) {
        List<String> ids = RbacSupport.split(jtgsIds);
        // Empty input means every company referenced by any department.
        if (ids.isEmpty()) {
            ids = RbacSupport.column(pcServiceTemplate, "SELECT DISTINCT JTGSID FROM JE_CORE_DEPARTMENT WHERE JTGSID IS NOT NULL", new Object[0], "JTGSID");
        }
        for (String id : ids) {
            List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT JDGSINFO_GSMC AS GSMC,JDGSINFO_GSDM AS GSDM FROM JE_CORE_JDGSINFO WHERE JE_CORE_JDGSINFO_ID=?",
                    new Object[]{id});
            // Ids without a company row are skipped, and their copied names stay unchanged.
            if (rows.isEmpty()) {
                continue;
            }
            String name = RbacSupport.str(rows.get(0).get("GSMC"));
            String code = RbacSupport.str(rows.get(0).get("GSDM"));
            // Departments take both name and code; roles, posts and users take only the name.
            pcServiceTemplate.executeSql("UPDATE JE_CORE_DEPARTMENT SET JTGSMC=?,JTGSDM=? WHERE JTGSID=?", new Object[]{name, code, id});
            pcServiceTemplate.executeSql("UPDATE JE_CORE_ROLE SET JTGSMC=? WHERE JTGSID=?", new Object[]{name, id});
            pcServiceTemplate.executeSql("UPDATE JE_CORE_SENTRY SET JTGSMC=? WHERE JTGSID=?", new Object[]{name, id});
            pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET JTGSMC=? WHERE JTGSID=?", new Object[]{name, id});
            RbacSupport.evictUsers(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ENDUSER WHERE JTGSID=?", new Object[]{id}, "USERID"));
        }
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * 部门的主管领导重算为本部门 ISMANAGER=1 的人员
     */
    private void syncDeptLeaders(String deptId) {
        // Ids and names are built in the same order, so position n in ZGLDID matches position n in
        // ZGLDNAME.
        List<Map> leaders = pcServiceTemplate.queryMapBySql("SELECT USERID,USERNAME FROM JE_CORE_ENDUSER WHERE DEPTID=? AND ISMANAGER='1'", new Object[]{deptId});
        List<String> ids = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (Map leader : leaders) {
            ids.add(RbacSupport.str(leader.get("USERID")));
            names.add(RbacSupport.str(leader.get("USERNAME")));
        }
        pcServiceTemplate.executeSql("UPDATE JE_CORE_DEPARTMENT SET ZGLDID=?,ZGLDNAME=? WHERE DEPTID=?", new Object[]{RbacSupport.join(ids), RbacSupport.join(names), deptId});
    }

    /**
     * 人员的部门排序号重写为其部门的树形排序号
     */
    private void syncUserDeptOrder(List<String> deptIds) {
        // Empty input does nothing.
        if (!deptIds.isEmpty()) {
            String in = " IN (" + RbacSupport.marks(deptIds.size()) + ")";
            // The correlated subquery gives each user the order of their own department row.
            pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET DEPTORDERINDEX=(SELECT D.TREEORDERINDEX FROM JE_CORE_DEPARTMENT D WHERE D.DEPTID=JE_CORE_ENDUSER.DEPTID)"
                    + " WHERE DEPTID" + in, deptIds.toArray());
            RbacSupport.evictUsers(RbacSupport.column(pcServiceTemplate, "SELECT USERID FROM JE_CORE_ENDUSER WHERE DEPTID" + in, deptIds.toArray(), "USERID"));
        }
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
