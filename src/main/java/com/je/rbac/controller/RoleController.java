/*
 * Serves POST endpoints that maintain a role tree in JE_CORE_ROLE: creating, updating, removing
 * and moving roles, linking users to roles through JE_CORE_ROLE_USER, and rebuilding department
 * and sentry roles from JE_CORE_DEPARTMENT and JE_CORE_SENTRY. Each endpoint reads its input from
 * a MethodArgument, writes a success or failure JSON reply through toWrite, and returns right
 * after any failure reply so no later step runs. When the system variable JE_SYS_ADMINPERM is "1",
 * a caller whose back-user code differs from JE_SYS_ADMIN must have the affected role id in the
 * role-update set of their admin-perm info; refuseRoleUpdate packages that check for the user-link
 * endpoints. Tree shape is held in the PARENT, PATH, NODETYPE, LAYER and TREEORDERINDEX columns,
 * which doSave and the two sync methods fill in.
 */
package com.je.rbac.controller;

import com.google.common.base.Strings;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.node.RolePermNode;
import com.je.rbac.service.AdminPermManager;
import com.je.rbac.service.PermissionManager;
import com.je.rbac.service.RoleManager;
import com.je.staticize.service.StaticizeManager;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * serviceTemplate, pcServiceTemplate and jsonBuilder are used in this class without being declared
 * here, so they come from the AbstractDynaController hierarchy.
 */
@Controller
@RequestMapping(value = "/je/rbac/role")
public class RoleController extends AbstractDynaController {

    /**
     * Used only by doSave, to build the parent's permission tree when a child role is created.
     */
    @Autowired
    private PermissionManager permissionManager;
    /**
     * Carries the role work this controller delegates: tree order indexes, updates, removal, moves
     * and user links.
     */
    @Autowired
    private RoleManager roleManager;
    /**
     * Used only by doSave when JE_SYS_ADMINPERM is "1", to register a newly created role with the
     * creator's admin-perm data.
     */
    @Autowired
    private AdminPermManager adminPermManager;
    /**
     * Used only by doImplUser, to clear stored per-user data for the users just linked to a role.
     */
    @Autowired
    private StaticizeManager staticizeManager;

    /**
     * Creates a role: stamps creator fields, optionally attaches it under a parent, inserts it,
     * then gives it permission rows copied from its parent or from its role groups. Permission
     * rows are written after the insert because they need the stored ROLEID.
     */
    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST)
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        Date date = new Date();
        String nowDateTime = DateUtils.formatDateTime(date);
        // The explicit CREATE* sets that follow write the current user's values into those keys
        // after buildModelCreateInfo runs, so they are the values that get stored.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        EndUser endUser = SecurityUserHolder.getCurrentUser();
        dynaBean.set("CREATEUSER", endUser.getUserCode());
        dynaBean.set("CREATEUSERID", endUser.getUserId());
        dynaBean.set("CREATEUSERNAME", endUser.getUsername());
        dynaBean.set("CREATEORG", endUser.getDeptCode());
        dynaBean.set("CREATEORGID", endUser.getDeptId());
        dynaBean.set("CREATEORGNAME", endUser.getDeptName());
        dynaBean.set("CREATETIME", DateUtils.formatDateTime(new Date()));
        // The role code is always generated by serviceTemplate.buildCode for the ROLECODE column
        // of JE_CORE_ROLE, replacing any code sent by the client.
        dynaBean.set("ROLECODE", serviceTemplate.buildCode("ROLECODE", "JE_CORE_ROLE", dynaBean));
        // These setStr calls run last for CREATEUSERNAME, CREATEUSER and CREATETIME, so CREATETIME
        // ends up as nowDateTime taken from the date read at the start of the method.
        dynaBean.setStr("CREATEUSERNAME", endUser.getUsername());
        dynaBean.setStr("CREATEUSER", endUser.getUserCode());
        dynaBean.setStr("CREATETIME", nowDateTime);
        // JTGSID and JTGSMC are defaulted together from the current user only when the request
        // left JTGSID empty; a submitted JTGSID keeps whatever JTGSMC came with it.
        if(StringUtil.isEmpty(dynaBean.getStr("JTGSID", ""))){
            dynaBean.set("JTGSID", endUser.getJtgsId());
            dynaBean.set("JTGSMC", endUser.getJtgsMc());
        }
        // Same rule for ZHID and ZHMC: the user's values fill in only when ZHID is empty.
        if(StringUtil.isEmpty(dynaBean.getStr("ZHID", ""))){
            dynaBean.set("ZHID", endUser.getZhId());
            dynaBean.set("ZHMC", endUser.getZhMc());
        }
        // A non-empty PATH means the client sent the parent's path, so the role is built as a
        // child. Example: parent PATH "/ROOT/a" and new id "b" give PARENTPATH "/ROOT/a" and PATH
        // "/ROOT/a/b"; the same id is written to the column named by $PK_CODE$, so the primary key
        // matches the last PATH segment.
        if (StringUtil.isNotEmpty(dynaBean.getStr("PATH"))) {
            String roleId = JEUUID.uuid();
            dynaBean.setStr(dynaBean.getStr("$PK_CODE$"), roleId);
            dynaBean.set("PARENTPATH", dynaBean.getStr("PATH"));
            dynaBean.set("PATH", dynaBean.getStr("PATH") + "/" + roleId);
            dynaBean.set("LAYER", dynaBean.getStr("LAYER"));
            //查询父角色
            DynaBean parent = serviceTemplate.selectOneByPk(dynaBean.getStr("$TABLE_CODE$"), dynaBean.getStr("PARENT"));
            //判断当前操作人是否包含所属父节点角色
            if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
                //如果当前没有包含，则说明无权操作
                if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(endUser.getBackUserCode())) {
                    // Adding a child needs update rights on the parent role, so the parent's
                    // ROLEID is what is checked, and its ROLENAME is shown in the refusal.
                    if (!endUser.getAdminPermInfo().getRoleUpdates().contains(parent.getStr("ROLEID"))) {
                        toWrite(jsonBuilder.returnFailureJson("\"您没有角色【" + parent.getStr("ROLENAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                        return;
                    }
                }
            }

            //父角色为叶子节点时，先将其更新为普通节点
            if ("LEAF".equals(parent.getStr("NODETYPE"))) {
                // A parent that was LEAF becomes GENERAL now that it gains a child; the
                // NODETYPE!='ROOT' condition leaves any ROOT row's type as it is.
                pcServiceTemplate.executeSql(new StringBuilder().append(" UPDATE JE_CORE_ROLE SET NODETYPE='")
                        .append("GENERAL").append("' where ").append("ROLEID").append(" = '")
                        .append(StringUtil.escapeSql(dynaBean.getStr("PARENT"))).append("' AND NODETYPE!='")
                        .append("ROOT").append("';").toString());
            }
            // The child starts from the parent's TREEORDERINDEX, and generateTreeOrderIndex then
            // derives the child's own index from it, so this copy must come first.
            dynaBean.set("TREEORDERINDEX", parent.get("TREEORDERINDEX"));
            roleManager.generateTreeOrderIndex(dynaBean);
        }
        // The bean returned by insert supplies ROLEID and PARENT for the permission steps below
        // and is also what the reply sends back.
        DynaBean result = serviceTemplate.insert(dynaBean);

        //判断adminperm
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            // Same admin-perm condition as above; here the new ROLEID, its PARENT and the type
            // "ROLE" go to addChildrenPerm, which can only happen once the insert has produced the
            // id.
            if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(endUser.getBackUserCode())) {
                adminPermManager.addChildrenPerm(endUser, result.getStr("ROLEID"), result.getStr("PARENT"), "ROLE");
            }
        }
        //如果非根节点需要查询父节点的权限，并设置给当前节点
        if (!"ROOT".equalsIgnoreCase(dynaBean.getStr("PARENT"))) {
            //查询父权限
            RolePermNode rootNode = permissionManager.buildRolePermTree(result.getStr("PARENT"));
            // Copies every permission row of the parent to the new role, each with TYPE 'EXTEND'
            // and the parent row's ENABLED value. The parent's permission tree is built from
            // PARENT before this copy runs.
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) " +
                    "SELECT '" + result.getStr("ROLEID") + "',PERID,'EXTEND',ENABLED from JE_CORE_ROLE_PERM WHERE ROLEID='" + StringUtil.escapeSql(dynaBean.getStr("PARENT")) + "'");
            rootNode.updateGroup("", "", "SELF", false);
        } else {
            //根节点指定了角色组时，需要设置角色组的功能权限
            if (StringUtil.isNotEmpty(result.getStr("GROUPCODE"))) {
                    // A role directly under ROOT with a GROUPCODE gets every permission row of the
                    // listed role groups, with TYPE 'GROUP' and ENABLED '1'. Example: GROUPCODE
                    // "g1,g2" is escaped, split into two ids and joined by buildArrayToString into
                    // the IN list.
                    pcServiceTemplate.executeSql(new StringBuilder().append(" INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) SELECT '")
                        .append(result.getStr("ROLEID")).append("',PERID,'").append("GROUP")
                        .append("','1' FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID in (")
                        .append(StringUtil.buildArrayToString(StringUtil.escapeSql(result.getStr("GROUPCODE")).split(","))).append(")").toString());
            }
        }
        if (WebUtils.isSaas()) {
            String roleRank = (result.get("ROLERANK") + "");
            String baseRoleId = (result.get("BASEROLEID") + "");
            String iconCls = "JE_ROLE_TREE";
            if ("SYS".equalsIgnoreCase(roleRank)) {
                iconCls = "jeicon jeicon-role";
            } else if (roleRank.equals("CP")) {
                iconCls = "jeicon jeicon-role";
            } else if (roleRank.equals("YH")) {
                if (StringUtil.isNotEmpty(baseRoleId)) {
                    iconCls = "jeicon jeicon-role";
                } else {
                    iconCls = "jeicon jeicon-khgl-pc";
                }
            }
            // ICONCLS is set on the returned bean after the insert, so in SaaS mode it only
            // changes the JSON reply, not the stored row.
            result.set("ICONCLS", "jeicon jeicon-role");
        }
        // The whole inserted bean, generated ROLECODE and PATH included, goes back inside the
        // success JSON.
        String strData = jsonBuilder.toJson(result);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Updates a role after the admin-perm check, stamps modifier fields and corrects NODETYPE
     * before handing the save to roleManager.
     */
    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST)
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();

        String isHardStr = request.getParameter("isHard");
        // Boolean.valueOf yields true only for "true" in any letter case; a missing or other
        // isHard parameter gives false.
        Boolean isHard = Boolean.valueOf(isHardStr);
        String roleId = request.getParameter("ROLEID");

        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser endUser = SecurityUserHolder.getCurrentUser();
            //如果当前没有包含，则说明无权操作
            if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(endUser.getBackUserCode())) {
                //判断当前操作人是否包含当前角色
                if (!endUser.getAdminPermInfo().getRoleUpdates().contains(dynaBean.getStr("ROLEID"))) {
                    toWrite(jsonBuilder.returnFailureJson("\"您没有角色【" + dynaBean.getStr("ROLENAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
        }

        EndUser endUser = SecurityUserHolder.getCurrentUser();
        Date date = new Date();
        String nowDateTime = DateUtils.formatDateTime(date);
        // Modifier fields are set on the bean before the save, so every successful update records
        // the current user and time.
        dynaBean.setStr("MODIFYUSERNAME", endUser.getUsername());
        dynaBean.setStr("MODIFYUSER", endUser.getUserCode());
        dynaBean.setStr("MODIFYTIME", nowDateTime);

        // A role that still has child rows is forced to NODETYPE GENERAL whatever the client sent.
        // Example: three rows with PARENT equal to roleId give a count of 3, so NODETYPE becomes
        // GENERAL; with zero children the submitted NODETYPE is kept. No request parameter ROLEID
        // skips this step.
        if (!Strings.isNullOrEmpty(roleId)) {
            long je_core_role = serviceTemplate.selectCount("JE_CORE_ROLE", String.format(" AND PARENT='%s'", StringUtil.escapeSql(roleId)));
            if (je_core_role > 0) dynaBean.setStr("NODETYPE", "GENERAL");
        }

        // isHard is passed through unchanged to roleManager.doUpdate, and its returned bean is
        // what the reply carries.
        DynaBean result = roleManager.doUpdate(dynaBean, isHard);
        String strData = jsonBuilder.toJson(result);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Removes roles only after four checks pass in order: ids present, no child rows, admin-perm
     * rights for every id, and the fixed protected id absent. Any failure writes a reply and
     * removes nothing.
     */
    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids = param.getIds();
        if (StringUtil.isEmpty(ids)) {
            toWrite(jsonBuilder.returnFailureJson("\"主键信息传入错误!\""), param.getRequest(), param.getResponse());
            return;
        }
        // The child check covers the whole list. Example: ids "a,b" with any row whose PARENT is a
        // or b fails the request, even when those children are among the ids being removed.
        long je_core_role = serviceTemplate.selectCount("JE_CORE_ROLE", String.format(" AND PARENT IN (%s)", StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(","))));
        if (je_core_role > 0) {
            toWrite(jsonBuilder.returnFailureJson("\"删除的节点存在子角色!\""), param.getRequest(), param.getResponse());
            return;
        }

        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser endUser = SecurityUserHolder.getCurrentUser();
            if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(endUser.getBackUserCode())) {
                // Each id is checked in turn; the first one missing from the caller's role-update
                // set is loaded by primary key only to name it in the refusal.
                for (String id : ids.split(",")) {
                    if (!endUser.getAdminPermInfo().getRoleUpdates().contains(id)) {
                        DynaBean role = serviceTemplate.selectOneByPk("JE_CORE_ROLE", id);
                        toWrite(jsonBuilder.returnFailureJson("\"您没有角色【" + role.getStr("ROLENAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                        return;
                    }
                }
            }
        }

        // indexOf finds the fixed id anywhere in the ids string, so a request that includes it is
        // refused as a whole rather than removing the other ids.
        if (ids.indexOf("40288a8e3610898a0136108f483f0004") != -1) {
            toWrite(jsonBuilder.returnFailureJson("\"该角色为平台核心角色，不允许删除!\""), param.getRequest(), param.getResponse());
            return;
        }

        // roleManager.doRemove does the deletion with false as its second argument, and its
        // returned count is placed in the reply text.
        Integer count = roleManager.doRemove(ids, false);
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "+条记录被删除!\""), param.getRequest(), param.getResponse());
    }

    //角色移动
    @RequestMapping(value = "/roleMove", method = RequestMethod.POST)
    @ResponseBody
    public void roleMove(MethodArgument param) {
        // Moving a role needs update rights on both the target parent and the role itself; the
        // parent is checked first, so when both fail the refusal names the parent.
        DynaBean dynaBean = param.getDynaBean();

        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser endUser = SecurityUserHolder.getCurrentUser();
            if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(endUser.getBackUserCode())) {
                //判断当前操作人是否包含目标角色
                if (!endUser.getAdminPermInfo().getRoleUpdates().contains(dynaBean.getStr("PARENT"))) {
                    DynaBean parent = serviceTemplate.selectOneByPk("JE_CORE_ROLE", dynaBean.getStr("PARENT"));
                    toWrite(jsonBuilder.returnFailureJson("\"您没有角色【" + parent.getStr("ROLENAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return;
                }
                //判断当前操作人是否包含移动角色
                if (!endUser.getAdminPermInfo().getRoleUpdates().contains(dynaBean.getStr("ROLEID"))) {
                    DynaBean role = serviceTemplate.selectOneByPk("JE_CORE_ROLE", dynaBean.getStr("ROLEID"));
                    toWrite(jsonBuilder.returnFailureJson("\"您没有角色【" + role.getStr("ROLENAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
        }

        // roleManager.roleMove performs the move from the submitted bean, and the bean it returns
        // is sent back as JSON.
        DynaBean result = roleManager.roleMove(dynaBean);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(result)), param.getRequest(), param.getResponse());
    }

    /**
     * 加载角色里的人员
     *
     * @param param
     */
    @RequestMapping(value = "/loadRoleUsers", method = RequestMethod.POST)
    @ResponseBody
    public void loadRoleUsers(MethodArgument param) {
        // Lists users linked to the role through JE_CORE_ROLE_USER, sorted by DEPTORDERINDEX then
        // USERORDER; the total given to buildListPageJson is the list size, as the query is not
        // paged.
        HttpServletRequest request = param.getRequest();
        String roleId = request.getParameter("roleId");
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='" + StringUtil.escapeSql(roleId) + "') ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC");
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * 处理角色里的人员
     *
     * @param param
     */
    @RequestMapping(value = "/doUpdateUsers", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdateUsers(MethodArgument param) {
        // Both ids (user ids) and pkValue (the role id) are required; pkValue is the role checked
        // by refuseRoleUpdate and given to roleManager.implUsers.
        String ids = param.getIds();
        String pkValue = param.getPkValue();
        if (StringUtil.isEmpty(ids) || StringUtil.isEmpty(pkValue)) {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
            return;
        }

        //判断当前操作人是否包含目标角色
        if (refuseRoleUpdate(pkValue, param)) {
            return;
        }

        roleManager.implUsers(ids, pkValue);
        toWrite(jsonBuilder.returnSuccessJson("\"更新成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 移除选中角色里的人员
     *
     * @param param
     */
    @RequestMapping(value = "/removeUsers", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void removeUsers(MethodArgument param) {
        // Same guards as doUpdateUsers; roleManager.removeUsers returns the count placed in the
        // reply.
        String ids = param.getIds();
        String pkValue = param.getPkValue();
        if (StringUtil.isEmpty(ids) || StringUtil.isEmpty(pkValue)) {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
            return;
        }

        //判断当前操作人是否包含目标角色
        if (refuseRoleUpdate(pkValue, param)) {
            return;
        }

        Integer count = roleManager.removeUsers(ids, pkValue);
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "个人员被移除!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 同步部门排序
     *
     * @param param
     */
    @RequestMapping(value = "/syncDeptOrder", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void syncDeptOrder(MethodArgument param) {
        // For each non-root department, finds or creates a JE_CORE_ROLE row with ROLETYPE DEPT and
        // matching DEPTID, copies the department's fields onto it, then rebuilds its user links
        // from the department's users.
        String whereSql = "";
        EndUser endUser = SecurityUserHolder.getCurrentUser();
        // In SaaS mode only departments with the current user's ZHID are synced.
        if (WebUtils.isSaas()) {
            whereSql = " AND ZHID='" + endUser.getZhId() + "'";
        }
        // Sorting by LAYER puts parents before their children, so a parent department's role is
        // inserted or updated before its children look it up for PARENT and PATH.
        List<DynaBean> depts = serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND NODETYPE!='ROOT' " + whereSql + " ORDER BY LAYER");
        for (DynaBean dept : depts) {
            String parentId = dept.getStr("PARENT");
            String typeSql = "";
            // For a department under another department the parent role must be a DEPT role with
            // that DEPTID; a parent id of ROOT is looked up by DEPTID='ROOT' with no type filter.
            if (!"ROOT".equalsIgnoreCase(parentId)) {//部门父节点非根节点
                typeSql = " AND ROLETYPE='DEPT'";
            }
            DynaBean parentRole = serviceTemplate.selectOne("JE_CORE_ROLE", " AND DEPTID='" + parentId + "' " + typeSql);
            DynaBean role = serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLETYPE='DEPT' AND DEPTID='" + dept.getStr("DEPTID") + "'");
            // An existing role keeps its ROLEID, so its rebuilt PATH still ends with the same id.
            if (role != null) {
                String roleuuid = role.getStr("ROLEID");
                role.set("ROLENAME", dept.getStr("DEPTNAME"));
                role.set("ROLECODE", dept.getStr("DEPTCODE"));
                role.set("ORDERINDEX", dept.get("ORDERINDEX"));
                role.set("DEPTID", dept.getStr("DEPTID"));

                role.set("CREATEUSER", dept.getStr("CREATEUSER"));
                role.set("CREATEUSERNAME", dept.getStr("CREATEUSERNAME"));
                role.set("CREATEORG", dept.getStr("CREATEORG"));
                role.set("CREATEORGNAME", dept.getStr("CREATEORGNAME"));
                role.set("CREATETIME", dept.getStr("CREATETIME"));

                role.set("LAYER", dept.getStr("LAYER"));
                role.set("STATUS", dept.getStr("STATUS"));
                role.set("NODETYPE", dept.getStr("NODETYPE"));
                role.set("TREEORDERINDEX", dept.getStr("TREEORDERINDEX"));

                // Synced department roles always get ISSUPERADMIN, MANAGER and DEVELOP "0",
                // ROLERANK SYS and ROLETYPE DEPT.
                role.set("ISSUPERADMIN", "0");
                role.set("MANAGER", "0");
                role.set("DEVELOP", "0");
                role.set("ROLERANK", "SYS");
                role.set("ROLETYPE", "DEPT");
                role.set("JTGSID", dept.get("JTGSID"));
                role.set("JTGSMC", dept.getStr("JTGSMC"));

                // Example: parent role PATH "/ROOT/p" and role id "r" give PATH "/ROOT/p/r"; with
                // no parent role found, the role is hung under ROOT with PATH "/ROOT/r".
                if (parentRole != null) {
                    role.set("PARENTNAME", parentRole.getStr("ROLENAME"));
                    role.set("PARENTCODE", parentRole.getStr("ROLECODE"));
                    role.set("PARENT", parentRole.getStr("ROLEID"));
                    role.set("PATH", parentRole.getStr("PATH") + "/" + roleuuid);
                } else {
                    role.set("PARENTNAME", "ROOT");
                    role.set("PARENTCODE", "ROOT");
                    role.set("PARENT", "ROOT");
                    role.set("PATH", "/ROOT/" + roleuuid);
                }
                role = serviceTemplate.update(role);
            } else {//角色不存在 新增角色
                // A new role gets its uuid before the PATH is built, because PATH ends with that
                // id.
                role = new DynaBean("JE_CORE_ROLE", false);
                role.set("$PK_CODE$", "ROLEID");
                String roleuuid = JEUUID.uuid();
                role.set("ROLEID", roleuuid);
                role.set("ROLENAME", dept.getStr("DEPTNAME"));
                role.set("ROLECODE", dept.getStr("DEPTCODE"));
                role.set("ORDERINDEX", dept.get("ORDERINDEX"));
                role.set("DEPTID", dept.getStr("DEPTID"));

                role.set("CREATEUSER", dept.getStr("CREATEUSER"));
                role.set("CREATEUSERNAME", dept.getStr("CREATEUSERNAME"));
                role.set("CREATEORG", dept.getStr("CREATEORG"));
                role.set("CREATEORGNAME", dept.getStr("CREATEORGNAME"));
                role.set("CREATETIME", dept.getStr("CREATETIME"));

                role.set("LAYER", dept.getStr("LAYER"));
                role.set("STATUS", dept.getStr("STATUS"));
                role.set("NODETYPE", dept.getStr("NODETYPE"));
                role.set("TREEORDERINDEX", dept.getStr("TREEORDERINDEX"));

                role.set("ISSUPERADMIN", "0");
                role.set("MANAGER", "0");
                role.set("DEVELOP", "0");
                role.set("ROLERANK", "SYS");
                role.set("ROLETYPE", "DEPT");
                role.set("JTGSID", dept.get("JTGSID"));
                role.set("JTGSMC", dept.getStr("JTGSMC"));

                if (parentRole != null) {
                    role.set("PARENTNAME", parentRole.getStr("ROLENAME"));
                    role.set("PARENTCODE", parentRole.getStr("ROLECODE"));
                    role.set("PARENT", parentRole.getStr("ROLEID"));
                    role.set("PATH", parentRole.getStr("PATH") + "/" + roleuuid);
                } else {
                    role.set("PARENTNAME", "ROOT");
                    role.set("PARENTCODE", "ROOT");
                    role.set("PARENT", "ROOT");
                    role.set("PATH", "/ROOT/" + roleuuid);
                }
                role = serviceTemplate.insert(role);
            }
            // User links are replaced wholesale: every JE_CORE_ROLE_USER row for the role is
            // deleted, then one row is inserted per user whose DEPTID matches. Example: a
            // department with two users ends with exactly two links, and links added to this role
            // by other means are dropped.
            pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_USER WHERE ROLEID='" + role.getStr("ROLEID") + "'");
            //处理角色人员
            List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + dept.getStr("DEPTID") + "'", "USERID,USERCODE,USERNAME");
            for (DynaBean user : users) {
                pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(ROLEID,USERID) VALUES('" + role.getStr("ROLEID") + "','" + user.getStr("USERID") + "')");
            }
        }
        toWrite(jsonBuilder.returnSuccessJson("\"同步成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 同步身份排序
     *
     * @param param
     */
    @RequestMapping(value = "/syncSentryOrder", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void syncSentryOrder(MethodArgument param) {
        // Mirrors syncDeptOrder for JE_CORE_SENTRY: roles have ROLETYPE SENTRY and are matched by
        // SENTRYID, and users come from JE_CORE_SENTRY_USER instead of the department column.
        String whereSql = "";
        EndUser endUser = SecurityUserHolder.getCurrentUser();
        if (WebUtils.isSaas()) {
            whereSql = " AND ZHID='" + endUser.getZhId() + "'";
        }
        List<DynaBean> sentrys = serviceTemplate.selectList("JE_CORE_SENTRY", " AND NODETYPE!='ROOT' " + whereSql + " ORDER BY LAYER");
        for (DynaBean sentry : sentrys) {
            String parentId = sentry.getStr("PARENT");
            String typeSql = "";
            // For a sentry under another sentry the parent role must be a SENTRY role; a parent id
            // of ROOT is looked up by SENTRYID='ROOT' with no type filter.
            if (!"ROOT".equalsIgnoreCase(parentId)) {//身份父节点非根节点
                typeSql = " AND ROLETYPE='SENTRY'";
            }
            DynaBean parentRole = serviceTemplate.selectOne("JE_CORE_ROLE", " AND SENTRYID='" + parentId + "' " + typeSql);
            DynaBean role = serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLETYPE='SENTRY' AND SENTRYID='" + sentry.getStr("SENTRYID") + "'");
            // Unlike the department sync, TREEORDERINDEX is not copied onto sentry roles, in
            // either the update or the insert branch.
            if (role != null) {
                String roleuuid = role.getStr("ROLEID");
                role.set("ROLENAME", sentry.getStr("SENTRYNAME"));
                role.set("ROLECODE", sentry.getStr("SENTRYCODE"));
                role.set("ORDERINDEX", sentry.get("ORDERINDEX"));
                role.set("SENTRYID", sentry.getStr("SENTRYID"));

                role.set("CREATEUSER", sentry.getStr("CREATEUSER"));
                role.set("CREATEUSERNAME", sentry.getStr("CREATEUSERNAME"));
                role.set("CREATEORG", sentry.getStr("CREATEORG"));
                role.set("CREATEORGNAME", sentry.getStr("CREATETIME"));
                role.set("CREATETIME", sentry.getStr("CREATETIME"));

                role.set("LAYER", sentry.getStr("LAYER"));
                role.set("STATUS", sentry.getStr("STATUS"));
                role.set("JTGSMC", sentry.getStr("JTGSMC"));
                role.set("JTGSID", sentry.getStr("JTGSID"));
                role.set("NODETYPE", sentry.getStr("NODETYPE"));

                role.set("ISSUPERADMIN", "0");
                role.set("MANAGER", "0");
                role.set("DEVELOP", "0");
                role.set("ROLERANK", "SYS");
                role.set("ROLETYPE", "SENTRY");

                // PATH is built as in the department sync: parent role PATH plus "/" plus this
                // role's id, or "/ROOT/" plus the id when no parent role is found.
                if (parentRole != null) {
                    role.set("PARENTNAME", parentRole.getStr("ROLENAME"));
                    role.set("PARENTCODE", parentRole.getStr("ROLECODE"));
                    role.set("PARENT", parentRole.getStr("ROLEID"));
                    role.set("PATH", parentRole.getStr("PATH") + "/" + roleuuid);
                } else {
                    role.set("PARENTNAME", "ROOT");
                    role.set("PARENTCODE", "ROOT");
                    role.set("PARENT", "ROOT");
                    role.set("PATH", "/ROOT/" + roleuuid);
                }
                role = serviceTemplate.update(role);
            } else {
                role = new DynaBean("JE_CORE_ROLE", false);
                role.set("$PK_CODE$", "ROLEID");
                String roleuuid = JEUUID.uuid();
                role.set("ROLEID", roleuuid);
                role.set("ROLENAME", sentry.getStr("SENTRYNAME"));
                role.set("ROLECODE", sentry.getStr("SENTRYCODE"));
                role.set("ORDERINDEX", sentry.get("ORDERINDEX"));
                role.set("SENTRYID", sentry.getStr("SENTRYID"));

                role.set("CREATEUSER", sentry.getStr("CREATEUSER"));
                role.set("CREATEUSERNAME", sentry.getStr("CREATEUSERNAME"));
                role.set("CREATEORG", sentry.getStr("CREATEORG"));
                role.set("CREATEORGNAME", sentry.getStr("CREATETIME"));
                role.set("CREATETIME", sentry.getStr("CREATETIME"));

                role.set("LAYER", sentry.getStr("LAYER"));
                role.set("STATUS", sentry.getStr("STATUS"));
                role.set("JTGSMC", sentry.getStr("JTGSMC"));
                role.set("JTGSID", sentry.getStr("JTGSID"));
                role.set("NODETYPE", sentry.getStr("NODETYPE"));

                role.set("ISSUPERADMIN", "0");
                role.set("MANAGER", "0");
                role.set("DEVELOP", "0");
                role.set("ROLERANK", "SYS");
                role.set("ROLETYPE", "SENTRY");

                if (parentRole != null) {
                    role.set("PARENTNAME", parentRole.getStr("ROLENAME"));
                    role.set("PARENTCODE", parentRole.getStr("ROLECODE"));
                    role.set("PARENT", parentRole.getStr("ROLEID"));
                    role.set("PATH", parentRole.getStr("PATH") + "/" + roleuuid);
                } else {
                    role.set("PARENTNAME", "ROOT");
                    role.set("PARENTCODE", "ROOT");
                    role.set("PARENT", "ROOT");
                    role.set("PATH", "/ROOT/" + roleuuid);
                }
                role = serviceTemplate.insert(role);
            }
            // The role's user links are replaced wholesale with one row per user listed for this
            // sentry in JE_CORE_SENTRY_USER.
            pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_USER WHERE ROLEID='" + role.getStr("ROLEID") + "'");
            //处理角色人员
            List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID='" + sentry.getStr("SENTRYID") + "')", "USERID,USERCODE,USERNAME");
            for (DynaBean user : users) {
                pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(ROLEID,USERID) VALUES('" + role.getStr("ROLEID") + "','" + user.getStr("USERID") + "')");
            }
        }
        toWrite(jsonBuilder.returnSuccessJson("\"同步成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Links users to a role after refuseRoleUpdate passes, then refreshes their role info and
     * clears their stored data.
     */
    @RequestMapping(value = "/doImplUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doImplUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String ids = param.getIds();
        String roleId = request.getParameter("roleId");
        //判断当前操作人是否包含目标角色
        if (refuseRoleUpdate(roleId, param)) {
            return;
        }
        // ids must be set, since a null ids throws NullPointerException at this split; each user
        // id is escaped and gets one JE_CORE_ROLE_USER row.
        String[] userIds = ids.split(",");
        for (String userId : userIds) {
            pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) VALUES('" + StringUtil.escapeSql(userId) + "','" + StringUtil.escapeSql(roleId) + "')");
        }
        // syncUserRoleInfo and the clear both run after the inserts, once the new links exist; the
        // clear selects those users with an IN list built from the escaped ids.
        roleManager.syncUserRoleInfo(ids);
        staticizeManager.clearUserStatize(" AND USERID IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(",")) + ")", false);
        toWrite(jsonBuilder.returnSuccessJson("\"人员添加成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 启用管理员权限时，当前操作人没有该角色的修改权限就答复失败，返回true
     */
    private boolean refuseRoleUpdate(String roleId, MethodArgument param) {
        // Returns false with no reply when admin-perm is off, when the caller is the JE_SYS_ADMIN
        // user, or when the role id is in the caller's role-update set. On true the refusal is
        // already written, so callers only need to return.
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser endUser = SecurityUserHolder.getCurrentUser();
            if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(endUser.getBackUserCode())) {
                if (!endUser.getAdminPermInfo().getRoleUpdates().contains(roleId)) {
                    // The role is loaded only to put its ROLENAME in the refusal text.
                    DynaBean role = serviceTemplate.selectOneByPk("JE_CORE_ROLE", roleId);
                    toWrite(jsonBuilder.returnFailureJson("\"您没有角色【" + role.getStr("ROLENAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return true;
                }
            }
        }
        return false;
    }
}
