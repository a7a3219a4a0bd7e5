/*
 * Serves the department endpoints under /je/rbac/dept, adding tenant and admin-permission rules to
 * the generic grid, tree, save, update, remove, disable, enable, move and import operations
 * inherited from AbstractDynaController. When the JE_SYS_ADMINPERM system variable is "1" and the
 * current user's back-user code differs from JE_SYS_ADMIN, write endpoints require each target
 * DEPTID to be in the user's updatable set and write a failure JSON otherwise. Read endpoints
 * instead append a DEPTID IN filter built from the user's visible set. The save, update, move and
 * import paths call userManager.removeLeaderAndBranch with the affected ZHID once the data has
 * changed.
 */
package com.je.rbac.controller;

import com.google.common.eventbus.AsyncEventBus;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.DepartmentManager;
import com.je.rbac.service.RoleManager;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/rbac/dept")
public class DeptController extends AbstractDynaController {

    @Autowired
    private DepartmentManager departmentManager;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    private UserManager userManager;
    /**
     * Receives a {"type":"all"} message each time doSave stores a new department.
     */
    @Autowired
    private AsyncEventBus asyncEventBus;

    /**
     * Narrows the grid query before delegating to super.load. In SaaS mode the current user's ZHID
     * is added, and under admin permission control the visible-department filter is added as well.
     * Both clauses accumulate on whereSQL, which is stored under the $WHERE$ key of the request
     * bean, not through param.setWhereSql.
     */
    @RequestMapping( value = "/load",method = RequestMethod.POST)
    @ResponseBody
    @Override
    public void load(MethodArgument param) {
        String whereSQL = param.getWhereSql();
        DynaBean beforeDynaBean = param.getDynaBean();

        if(WebUtils.isSaas()) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            // Example: an incoming " AND A=1" for a user whose ZHID is t1 becomes " AND A=1 AND
            // ZHID='t1'".
            whereSQL += " AND ZHID='" + currentUser.getZhId() + "'";
            beforeDynaBean.set("$WHERE$", whereSQL);
        }

        //进行部门权限控制
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            // The user named by JE_SYS_ADMIN bypasses the department restriction.
            if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                whereSQL = whereSQL + " AND DEPTID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(currentUser.getAdminPermInfo().getDeptSees())) + ")";
                beforeDynaBean.set("$WHERE$", whereSQL);
            }
        }

        // The bean is set back on param so the parent load receives the bean that carries the
        // $WHERE$ value.
        param.setDynaBean(beforeDynaBean);
        super.load(param);
    }

    @RequestMapping(value = "/doSave", method = RequestMethod.POST)
    @ResponseBody
    @Override
    public void doSave(MethodArgument param) {
        // Inserts a new department. Generic creation info, code generation and batch-file handling
        // run first, then a fresh UUID becomes the key and, when a parent path is supplied, the
        // tree columns are derived from the parent record.
        DynaBean dynaBean = param.getDynaBean();
        String codeGenFieldInfo = param.getCodeGenFieldInfo();
        String batchFilesFields = param.getBatchFilesFields();
        String funcCode = param.getFuncCode();
        HttpServletRequest request = param.getRequest();

        //更新创建人信息
        serviceTemplate.buildModelCreateInfo(dynaBean);

        //生成编号
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
            dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
        }

        //如果上传文件，则赋值
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, true, request);
        }

        String pk = JEUUID.uuid();
        // The key column name is not fixed; it is read from the bean's $PK_CODE$ entry and then
        // given the new UUID.
        dynaBean.setStr(dynaBean.getStr("$PK_CODE$"), pk);
        // PATH arrives holding the parent's path. Example: PATH "/r/p" with new key "k" gives
        // PARENTPATH "/r/p" and PATH "/r/p/k".
        if (StringUtil.isNotEmpty(dynaBean.getStr("PATH"))) {
            dynaBean.set("PARENTPATH", dynaBean.getStr("PATH"));
            dynaBean.set("PATH", dynaBean.getStr("PATH") + "/" + pk);
            dynaBean.set("LAYER", dynaBean.getStr("LAYER"));
            // The parent is looked up by PARENT in the table named by $TABLE_CODE$, and its
            // DEPTNAME and DEPTCODE are copied into the child.
            DynaBean parentDynaBean = serviceTemplate.selectOneByPk(dynaBean.getStr("$TABLE_CODE$"), dynaBean.getStr("PARENT"));
            dynaBean.set("PARENTNAME", parentDynaBean.getStr("DEPTNAME"));
            dynaBean.set("PARENTCODE", parentDynaBean.getStr("DEPTCODE"));

            //进行部门权限控制
            if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
                EndUser currentUser = SecurityUserHolder.getCurrentUser();
                if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                    if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(parentDynaBean.getStr("DEPTID"))){
                        toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + parentDynaBean.getStr("DEPTNAME") + "】修改权限！\""), param.getRequest(), param.getResponse());
                        return;
                    }
                }
            }

            //是否进行节点变更
            if ("LEAF".equals(parentDynaBean.getStr("NODETYPE"))) {
                StringBuilder parentNodeSql = new StringBuilder();
                parentNodeSql.append(" UPDATE JE_CORE_DEPARTMENT SET NODETYPE='GENERAL' where DEPTID = '")
                        .append(StringUtil.escapeSql(dynaBean.getStr("PARENT"))).append("' AND NODETYPE!='").append("ROOT").append("'");
                pcServiceTemplate.executeSql(parentNodeSql.toString());
            }
            //如果有父节点编码---》构造treeorder
            dynaBean.set("TREEORDERINDEX", parentDynaBean.get("TREEORDERINDEX"));
            roleManager.generateTreeOrderIndex(dynaBean);
        }
        EndUser currentEndUser = SecurityUserHolder.getCurrentUser();
        // JTGSID and ZHID come from the current user only when the client left them blank, so
        // explicit values are kept.
        if (StringUtil.isEmpty(dynaBean.getStr("JTGSID", ""))) {
            dynaBean.set("JTGSID", currentEndUser.getJtgsId());
            dynaBean.set("JTGSMC", currentEndUser.getJtgsMc());
        }
        if (StringUtil.isEmpty(dynaBean.getStr("ZHID", ""))) {
            dynaBean.set("ZHID", currentEndUser.getZhId());
            dynaBean.set("ZHMC", currentEndUser.getZhMc());
        }
        // The creator and creating-organisation fields are always set from the current user,
        // replacing any values written earlier for these keys.
        dynaBean.set("CREATEUSER", currentEndUser.getUserCode());
        dynaBean.set("CREATEUSERID", currentEndUser.getUserId());
        dynaBean.set("CREATEUSERNAME", currentEndUser.getUsername());
        dynaBean.set("CREATEORG", currentEndUser.getDeptCode());
        dynaBean.set("CREATEORGID", currentEndUser.getDeptId());
        dynaBean.set("CREATEORGNAME", currentEndUser.getDeptName());
        dynaBean.set("CREATETIME", DateUtils.formatDateTime(new Date()));

        DynaBean resultDynaBean = departmentManager.doSave(dynaBean);

        userManager.removeLeaderAndBranch(dynaBean.getStr("ZHID"));
        // The event is posted only after departmentManager.doSave returns; subscribers run on the
        // async bus, not in this request.
        asyncEventBus.post("{\"type\":\"all\"}");
        String strData = jsonBuilder.toJson(resultDynaBean);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    @Override
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // Updates one department. The steps run in this order: node-type override, permission
        // check, syncUserZgld, departmentManager.doUpdate, modify info, batch files, and finally
        // the generic serviceTemplate.update.
        DynaBean dynaBean = param.getDynaBean();
        //(停用、启用需要提供)更新时接受一个额外的SY_NODETYPE参数来确认是否要改变节点类型
        if (StringUtil.isNotEmpty(request.getParameter("SY_NODETYPE"))) {
            // SY_NODETYPE, when present, overwrites NODETYPE before anything else reads the bean.
            dynaBean.set("NODETYPE", request.getParameter("SY_NODETYPE"));
        }

        //进行部门权限控制
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                // Permission is checked against the edited department's own DEPTID.
                if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(dynaBean.getStr("DEPTID"))){
                    toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dynaBean.getStr("DEPTNAME") + "】修改权限！\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
        }

        //同步人员主管领导
        departmentManager.syncUserZgld(dynaBean);
        departmentManager.doUpdate(dynaBean);
        // Modify info is added after departmentManager.doUpdate has received the bean and before
        // serviceTemplate.update persists it.
        serviceTemplate.buildModelModifyInfo(dynaBean);
        if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, param.getBatchFilesFields(), param.getFuncCode(), false, request);
        }
        DynaBean resultDynaBean = serviceTemplate.update(dynaBean);

        // CKEditor fields are stripped from the returned bean only when the request also names
        // uploadableFields; the stored record is left as it is.
        if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
            String cks = request.getParameter("ckeditorFields");
            if (StringUtil.isNotEmpty(cks)) {
                for (String ck : cks.split(",")) {
                    resultDynaBean.remove(ck);
                }
            }
        }

        userManager.removeLeaderAndBranch(dynaBean.getStr("ZHID"));

        String strData = jsonBuilder.toJson(resultDynaBean);
        toWrite(jsonBuilder.returnSuccessJson(strData), request, param.getResponse());
    }

    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    @Override
    public void doUpdateList(MethodArgument param) {
        // Applies a batch of edits, such as a tree drag. zhIds gathers distinct, non-blank ZHID
        // values and deptIds gathers every updated DEPTID, for the follow-up steps after the
        // generic update.
        HttpServletRequest request = param.getRequest();
        String strData = param.getStrData();
        DynaBean dynaBean = param.getDynaBean();
        List<String> zhIds = new ArrayList<>();
        List<String> deptIds = new ArrayList<>();
        //树形拖拽的更新
        if (StringUtil.isNotEmpty(strData)) {
            //拖动可能附带的排序
            strData = strData.replaceAll("SY_ORDERINDEX", "ORDERINDEX");
            strData = strData.replaceAll("SY_TREEORDERINDEX", "TREEORDERINDEX");
            // The renamed text is written back to param so that dynaBeanTemplate.doUpdateList at
            // the end also reads ORDERINDEX and TREEORDERINDEX.
            param.setStrData(strData);

            String tableCode = dynaBean.getStr("$TABLE_CODE$");
            List<DynaBean> lists = BeanUtils.getInstance().buildUpdateList(strData, tableCode);
            //进行部门权限控制
            if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
                EndUser currentUser = SecurityUserHolder.getCurrentUser();
                if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                    // A single department without update permission rejects the whole batch before
                    // any row is touched.
                    for(DynaBean updateBean : lists){
                        if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(updateBean.getStr("DEPTID"))){
                            toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dynaBean.getStr("DEPTNAME") + "】修改权限！\""), param.getRequest(), param.getResponse());
                            return;
                        }
                    }
                }
            }

            for (DynaBean updateBean : lists) {
                String zhId = updateBean.getStr("ZHID");
                if (StringUtils.isNotBlank(zhId) && !zhIds.contains(zhId)) {
                    zhIds.add(zhId);
                }
                // Each bean goes through departmentManager.doUpdate before the generic batch
                // update below.
                departmentManager.doUpdate(updateBean);
                deptIds.add(updateBean.getStr("DEPTID"));
            }
        }

        String funcType = request.getParameter("funcType");
        String viewConfigInfo = request.getParameter("viewConfigInfo");
        // Runs even when strData is empty; in that case no manager updates or leader syncs take
        // place.
        List<DynaBean> list = dynaBeanTemplate.doUpdateList(dynaBean, param.getStrData(), funcType, viewConfigInfo);

        if (deptIds.size() > 0) {
            // Departments are re-read after the generic update so that syncUserZgld works on the
            // stored values, not on the partial beans from the request.
            List<DynaBean> deptList = serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND DEPTID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(deptIds)) + ")");
            for (DynaBean deptItem : deptList) {
                //同步人员主管领导
                departmentManager.syncUserZgld(deptItem);
            }
        }

        for (String zhId : zhIds) {
            userManager.removeLeaderAndBranch(zhId);
        }
        // The reported count is the size of the list returned by the generic update.
        toWrite(jsonBuilder.returnSuccessJson("\"" + list.size() + "条记录被更新\""), request, param.getResponse());
    }

    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    @Override
    public void doRemove(MethodArgument param) {
        // Deletes departments. It refuses when the table or ids are missing, when any listed
        // department has children, when removeAll is false and any listed department still has
        // users, or when permission is lacking.
        String tableCode = param.getTableCode();
        Boolean removeAll = param.getRemoveAll();
        String ids = param.getIds();

        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
            return;
        }
        //校验
        long count = serviceTemplate.selectCount("JE_CORE_DEPARTMENT", String.format(" AND PARENT IN (%s)", StringUtil.buildArrayToString(ids.split(","))));
        if (count > 0) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"删除的节点存在子部门!\""), param.getRequest(), param.getResponse());
            return;
        }

        // With removeAll true the user check is skipped and the flag is passed on to the manager.
        if (!removeAll) {
            count = serviceTemplate.selectCount("JE_CORE_ENDUSER", String.format(" AND DEPTID IN (%s)", StringUtil.buildArrayToString(ids.split(","))));
            if (count > 0) {
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"删除的部门下有人员!\""), param.getRequest(), param.getResponse());
                return;
            }
        }

        //进行部门权限控制
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode()) && StringUtil.isNotEmpty(ids)){
                // The first department without permission is reloaded only to put its name in the
                // failure message.
                for(String id : ids.split(",")){
                    if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(id)){
                        DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT", id);
                        toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dept.getStr("DEPTNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                        return;
                    }
                }
            }
        }

        // The same manager method serves doDisable, which calls it with false and true instead of
        // true and removeAll.
        Integer resultCount = departmentManager.doRemove(ids, true, removeAll);

        toWrite(jsonBuilder.returnSuccessJson("\"" + resultCount + "条记录被删除!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/doDisable", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    @Override
    public void doDisable(MethodArgument param) {
        String tableCode = param.getTableCode();
        String ids = param.getIds();
        // This local JsonAssist instance is the one used for the validation failure below.
        JsonAssist jsonAssist = JsonAssist.getInstance();
        // Disables departments after the same ids and permission checks as doRemove, but without
        // checking for child departments or users.
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
            return;
        }

        //进行部门权限控制
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                for(String id : ids.split(",")){
                    if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(id)){
                        DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT", id);
                        toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dept.getStr("DEPTNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                        return;
                    }
                }
            }
        }

        // The count returned by the manager is reported as the number of disabled records.
        Integer count = departmentManager.doRemove(ids, false, true);
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被禁用!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/doEnabled", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doEnabled(MethodArgument param) {
        // Re-enables departments through departmentManager.doEnabled after the usual ids and
        // per-id permission checks.
        String tableCode = param.getTableCode();
        String ids = param.getIds();

        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
            return;
        }

        //进行部门权限控制
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                for(String id : ids.split(",")){
                    if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(id)){
                        DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT", id);
                        toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dept.getStr("DEPTNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                        return;
                    }
                }
            }
        }

        Integer count = departmentManager.doEnabled(ids);
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被启用!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/treeMove", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    @Override
    public void treeMove(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // Moves a department in the tree. Under permission control both the new parent, taken from
        // the SY_PARENT parameter, and the moved department itself must be updatable.
        DynaBean dynaBean = param.getDynaBean();

        //进行部门权限控制
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                String parentId = request.getParameter("SY_PARENT");
                if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(parentId)){
                    DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT", parentId);
                    toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dept.getStr("DEPTNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return;
                }

                if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(dynaBean.getStr("DEPTID"))){
                    DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT", dynaBean.getStr("DEPTID"));
                    toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dept.getStr("DEPTNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
        }

        // The moved bean returned by deptMove provides the ZHID used below and the response body.
        DynaBean resultDynaBean = departmentManager.deptMove(dynaBean, request);
        //清缓存
        userManager.removeLeaderAndBranch(resultDynaBean.getStr("ZHID"));
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(resultDynaBean)), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/implUsers", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void implUsers(MethodArgument param) {
        // Imports the users listed in ids into the department given by the bean's DEPTID, which
        // must be updatable under permission control.
        DynaBean dynaBean = param.getDynaBean();
        String ids = param.getIds();

        //进行部门权限控制
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(dynaBean.getStr("DEPTID"))){
                    DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT", dynaBean.getStr("DEPTID"));
                    toWrite(jsonBuilder.returnFailureJson("\"您没有部门【" + dept.getStr("DEPTNAME") + "】修改权限!\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
        }

        List<DynaBean> users = departmentManager.implUsers(ids, dynaBean);
        // The department is re-read by DEPTID to get its ZHID, because the request bean is not
        // relied on to carry it.
        DynaBean dept = serviceTemplate.selectOne("JE_CORE_DEPARTMENT", " AND DEPTID = '" + StringUtil.escapeSql(dynaBean.getStr("DEPTID")) + "'");
        userManager.removeLeaderAndBranch(dept.getStr("ZHID"));
        // The page JSON uses the number of imported users as its total.
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.buildListPageJson(new Long(users.size()), users, false)), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = "/getTree", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getTree(MethodArgument param) {
        // Unlike load, the two filters here exclude each other: SaaS mode adds only the ZHID
        // clause, and the visible-department filter applies only outside SaaS. The result goes
        // through param.setWhereSql rather than the bean's $WHERE$.
        String whereSQL = param.getWhereSql();

        if(WebUtils.isSaas()) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            whereSQL += " AND ZHID='" + currentUser.getZhId() + "'";
            param.setWhereSql(whereSQL);
        }else {
            //进行部门权限控制
            if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
                EndUser currentUser = SecurityUserHolder.getCurrentUser();
                if(!WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                    whereSQL = whereSQL + " AND DEPTID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(currentUser.getAdminPermInfo().getDeptSees())) + ")";
                    param.setWhereSql(whereSQL);
                }
            }
        }

        super.getTree(param);
    }

    @RequestMapping(value = "/checkDeptCode", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void checkDeptCode(MethodArgument param) {
        // Reports whether deptCode is free. The record being edited (deptId) is excluded, and in
        // SaaS mode the check is limited to zhId.
        HttpServletRequest request = param.getRequest();

        String deptId = request.getParameter("deptId");
        String zhId = request.getParameter("zhId");
        String deptCode = request.getParameter("deptCode");
        String deptSql = "";
        if (StringUtil.isNotEmpty(deptId)) {
            deptSql += " AND DEPTID !='" + StringUtil.escapeSql(deptId) + "'";
        }
        if (WebUtils.isSaas()) {
            deptSql += " AND ZHID='" + StringUtil.escapeSql(zhId) + "'";
        }
        // Example: editing d1 with code "HR" when d2 also has "HR" gives a count of 1 and a
        // failure; if only d1 has "HR" the count is 0 and the response is "合法".
        long count = serviceTemplate.selectCount("JE_CORE_DEPARTMENT", " AND DEPTCODE='" + StringUtil.escapeSql(deptCode) + "'" + deptSql);

        if (count > 0L) {
            toWrite(jsonBuilder.returnFailureJson("\"该部门编码已被占用，请重新输入部门编码!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"合法\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = "/checkAdminDept", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void checkAdminDept(MethodArgument param) {
        // Reports failure when any department in ids is on the path of the department that holds
        // the admin user or, in some SaaS cases, other configured departments.
        String ids = param.getIds();
        String[] idArray = ids.split(",");
        String glyId = WebUtils.getSysVar("YH_GLYID") + "";
        // Only USERID, USERCODE and DEPTID are selected for the user whose USERCODE is admin.
        DynaBean u = serviceTemplate.selectOne("JE_CORE_ENDUSER", " AND USERCODE='admin' ", "USERID,USERCODE,DEPTID");
        String saasSql = "";
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        //SaaS人员判断所在部门是否是租户专属部门下的人员
        if (WebUtils.isSaas() && !currentUser.getSaas()) {
            //判断saas平台部门下的人员所在部门最上层1
            saasSql = " OR DEPTID='" + WebUtils.getSysVar("YH_GLYBMID") + "' ";
            if (StringUtil.isNotEmpty(glyId)) {
                DynaBean saasU = userManager.getUserById(glyId);
                //判断saas平台部门下的人员所在部门最上层2
                if (saasU != null) {
                    // If the user in YH_GLYID exists, that user's department is added to the
                    // YH_GLYBMID clause and the earlier value is replaced.
                    saasSql = " OR DEPTID='" + WebUtils.getSysVar("YH_GLYBMID") + "' OR DEPTID='" + saasU.getStr("DEPTID") + "'";
                }
            }
        }
        Boolean flag = false;
        // With no admin user found, flag stays false and the check succeeds.
        if (u != null) {
            for (String deptId : idArray) {
                // PATH LIKE '%id%' finds the protected departments whose path contains the
                // candidate id. Example: id "a" against an admin department with path "/r/a/b"
                // matches, so deleting "a" would remove an ancestor of the admin's department.
                long count = serviceTemplate.selectCount("JE_CORE_DEPARTMENT", " AND PATH LIKE '%" + StringUtil.escapeSql(deptId) + "%' AND (DEPTID='" + u.getStr("DEPTID") + "' " + saasSql + ")");
                if (count > 0) {
                    flag = true;
                }
            }
        }
        if (flag) {
            toWrite(jsonBuilder.returnFailureJson("\"部门下包含系统管理员,无法删除，请将管理员调到其他部门!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = "/syncCompany", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void syncCompany(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // jtgsIds is passed to syncCompanyInfo without any check, and the endpoint reports success
        // whenever that call returns normally.
        String jtgsIds = request.getParameter("jtgsIds");
        departmentManager.syncCompanyInfo(jtgsIds);
        toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
    }
}
