/*
 * Serves the POST endpoints that read and save per-function permission settings: role trees,
 * usable dictionaries, the permission header row in JE_SAAS_FUNCPERM and its detail rows in
 * JE_CORE_FUNC_PERM, plus a where-clause lookup for a business scenario id. Each handler pulls the
 * request, response and DynaBean from MethodArgument. It then hands lookups to FuncPermManager or
 * the inherited service templates and writes JSON back through toWrite. Header rows are keyed by
 * function id plus SY_ZHID, where 'FUNC' marks the function-level record and a tenant id marks a
 * tenant-level record. doUpdatePerm is the only handler that writes both tables, and it ends by
 * clearing the function's staticized permission data through StaticizeManager.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FuncPermManager;
import com.je.rbac.model.EndUser;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/develop/funcPerm")
public class FuncPermController extends AbstractDynaController {
    /**
     * Supplies the role tree, the field dictionary codes, the role permission map and the scenario
     * SQL that the handlers return.
     */
    @Autowired
    private FuncPermManager funcPermManager;
    /**
     * Used only after permissions are saved, to drop the staticized permission data for the saved
     * function code.
     */
    @Autowired
    private StaticizeManager staticizeManager;

    /**
     * 获取功能可见,可用的角色树
     *
     * @param arguments
     */
    @RequestMapping(value = "/getFuncRoleTree", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getFuncRoleTree(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        EndUser endUser = SecurityUserHolder.getCurrentUser();
        DynaBean dynaBean = arguments.getDynaBean();
        String excludeProperties = arguments.getExcludes();

        // The tree is chosen by function code and the request's type, with the current user passed
        // along; the excludes string must be present because it is split on commas below.
        List<JSONTreeNode> nodes = funcPermManager.getFuncRoleTree(dynaBean.getStr("FUNCINFO_FUNCCODE"),arguments.getType(),endUser);
        // The node count doubles as the total, so the client receives the whole tree as a single
        // page.
        String json = jsonAssist.buildListPageJson(new Long(nodes.size()), nodes, excludeProperties.split(","), false);
        toWrite(json, request, response);
    }

    /**
     * 获取功能表单可用的字典
     *
     * @param arguments
     */
    @RequestMapping(value = "/getFuncFieldDic", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getFuncFieldDic(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        DynaBean dynaBean = arguments.getDynaBean();
        // Dictionary codes are looked up by function id, then the list is serialized and wrapped
        // in the standard success envelope.
        List<String> dicCodes = funcPermManager.getFuncFieldDic(dynaBean.getStr("JE_CORE_FUNCINFO_ID"));
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(dicCodes)), request, response);
    }

    @RequestMapping(value = "/removeFuncPerm", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void removeFuncPerm(MethodArgument arguments) {
        String type = arguments.getType();
        DynaBean dynaBean = arguments.getDynaBean();
        EndUser user = SecurityUserHolder.getCurrentUser();
        // The id is escaped because it is concatenated into the DELETE below.
        String funcId = StringUtil.escapeSql(dynaBean.getStr("JE_CORE_FUNCINFO_ID"));
        // Only the tenant type deletes anything, and only the current tenant's row; for any other
        // type no row is removed, yet the same success message is still returned.
        if ("ZH".equalsIgnoreCase(type)) {
            pcServiceTemplate.executeSql(" DELETE FROM JE_SAAS_FUNCPERM WHERE JE_CORE_FUNCINFO_ID='" + funcId + "' AND SY_ZHID='" + user.getZhId() + "'");
        }
        toWrite(jsonBuilder.returnSuccessJson("\"租户权限删除成功\""), arguments.getRequest(), arguments.getResponse());
    }

    @RequestMapping(value = "/getFuncPerm", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getFuncPerm(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        DynaBean dynaBean = arguments.getDynaBean();
        EndUser endUser = SecurityUserHolder.getCurrentUser();
        String funcId = StringUtil.escapeSql(dynaBean.getStr("JE_CORE_FUNCINFO_ID"));
        String sql = "";
        String type = "";//租户权限分离未启用
        // The condition always filters by function id; with type empty as it is set here, the else
        // branch adds SY_ZHID='FUNC', so the function-level row is read.
        sql = " AND JE_CORE_FUNCINFO_ID='" + funcId + "'";
        if ("ZH".equalsIgnoreCase(type)) {
            sql += " AND SY_ZHID='" + endUser.getZhId() + "'";
        } else {
            sql += " AND SY_ZHID='FUNC'";
        }
        DynaBean funcPerm = serviceTemplate.selectOne("JE_SAAS_FUNCPERM", sql);
        // When a tenant lookup finds no row, the function-level row is used instead and type
        // becomes SYS, telling the manager it is building from the default.
        if (funcPerm == null && "ZH".equalsIgnoreCase(type)) {
            sql = " AND JE_CORE_FUNCINFO_ID='" + funcId + "' AND SY_ZHID='FUNC' ";
            funcPerm = serviceTemplate.selectOne("JE_SAAS_FUNCPERM", sql);
            type = "SYS";//租户默认权限
        }
        // Called before the null check below, so the manager can receive a null row when none is
        // stored; the resulting role permission map is attached either way.
        Map<String, List<HashMap>> permObj = funcPermManager.getFuncRolePerm(funcPerm, type, endUser);
        if (funcPerm == null) {
            // A blank JE_SAAS_FUNCPERM bean carries the map when no row is stored, so the client
            // always gets an object with a FUNCPERM key.
            funcPerm = new DynaBean("JE_SAAS_FUNCPERM", true);
        }
        funcPerm.set("FUNCPERM", permObj);
        toWrite(jsonBuilder.toJson(funcPerm), request, response);
    }

    @RequestMapping(value = "/doUpdatePerm", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdatePerm(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        DynaBean dynaBean = arguments.getDynaBean();
        String strData = arguments.getStrData();
        String type = "";//租户权限分离未启用
        EndUser user = SecurityUserHolder.getCurrentUser();
        String funcId = StringUtil.escapeSql(dynaBean.getStr("JE_CORE_FUNCINFO_ID"));
        String funcCode = dynaBean.getStr("FUNCPERM_FUNCCODE");
        boolean isCreate = false;
        // Picks which header row is upserted: 'FUNC' for the function-level record, unless the
        // tenant type swaps in the user's tenant id.
        String zhId = "FUNC";
        if ("ZH".equals(type)) {
            zhId = user.getZhId();
        }
        DynaBean funcPerm = serviceTemplate.selectOne("JE_SAAS_FUNCPERM", " AND SY_ZHID='" + zhId + "' AND JE_CORE_FUNCINFO_ID='" + funcId + "'");
        if (funcPerm == null) {
            funcPerm = new DynaBean("JE_SAAS_FUNCPERM", true);
            isCreate = true;
        }
        // Each listed field is copied from the request on both insert and update, so a field
        // missing from the request overwrites the stored value with whatever getStr returns for
        // it.
        String[] fields = new String[]{"FUNCPERM_FUNCNAME", "JE_CORE_FUNCINFO_ID", "FUNCPERM_FUNCCODE", "FUNCINFO_USECJGLNAMES", "FUNCINFO_USECJGLIDS", "FUNCINFO_SEEUSERNAMES", "FUNCINFO_SEEUSERIDS",
                "FUNCINFO_SEEDEPTNAMES", "FUNCINFO_SEEDEPTIDS", "FUNCINFO_SEEROLENAMES", "FUNCINFO_SEEROLEIDS", "FUNCINFO_SEESENTRYNAMES", "FUNCINFO_SEESENTRYIDS",
                "FUNCINFO_PERMCONFIG", "FUNCINFO_PERMSQL", "FUNCINFO_PERMJS", "FUNCINFO_USERFIELD", "FUNCINFO_DEPTFIELD"};
        for (String f : fields) {
            funcPerm.set(f, dynaBean.getStr(f));
        }
        // New rows get creation info and the SY_ZHID/SY_ZHMC pair before insert; existing rows get
        // the same pair set again before update.
        if (isCreate) {
            serviceTemplate.buildModelCreateInfo(funcPerm);
            if ("ZH".equals(type)) {
                funcPerm.set("SY_ZHMC", user.getZhMc());
                funcPerm.set("SY_ZHID", user.getZhId());
            } else {
                funcPerm.set("SY_ZHID", "FUNC");
                funcPerm.set("SY_ZHMC", "功能");
            }
            serviceTemplate.insert(funcPerm);
        } else {
            if ("ZH".equals(type)) {
                funcPerm.set("SY_ZHMC", user.getZhMc());
                funcPerm.set("SY_ZHID", user.getZhId());
            } else {
                funcPerm.set("SY_ZHID", "FUNC");
                funcPerm.set("SY_ZHMC", "功能");
            }
            serviceTemplate.update(funcPerm);
        }

        //更新明细表的数据
        String saveType = request.getParameter("saveType");
        List<String> fieldRoleIds = new ArrayList<String>();//表单权限
        List<String> dicRoleIds = new ArrayList<String>();//字典权限
        List<String> sqlRoleIds = new ArrayList<String>();//SQL权限

        // Splits the posted detail rows by PERM_TARGERTYPE into one role id list per group; for
        // example rows (READONLY, r1) and (DICITEM, r2) give field roles [r1] and dictionary roles
        // [r2]. Rows of any other type are not grouped, so the DELETE below never clears them, but
        // they are still saved further down.
        if (StringUtil.isNotEmpty(strData)) {
            JSONArray permList = JSONArray.fromObject(strData);
            for (int i = 0; i < permList.size(); i++) {
                JSONObject job = permList.getJSONObject(i);
                String permType = job.getString("PERM_TARGERTYPE");
                String targerRoleId = StringUtil.escapeSql(job.getString("PERM_ROLE_ID"));
                if ("SQLCONFIG".equals(permType)) {
                    sqlRoleIds.add(targerRoleId);
                } else if ("FIELD".equals(permType) || "FIELDCONFIG".equals(permType) || "READONLY".equals(permType)) {
                    fieldRoleIds.add(targerRoleId);
                } else if ("DIC".equals(permType) || "DICITEM".equals(permType)) {
                    dicRoleIds.add(targerRoleId);
                }
            }
        }

        List<String> sqlList = new ArrayList<String>();
        // saveType is required because it is split with no null check; each named group adds one
        // clause, so 'FIELD,DIC' targets this function's rows that belong to the field roles with
        // a field type, or to the dictionary roles with a dictionary type.
        for (String sType : saveType.split(",")) {
            if ("FIELD".equals(sType)) {
                sqlList.add(" (PERM_ROLE_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(fieldRoleIds)) + ") AND PERM_TARGERTYPE IN ('FIELD','FIELDCONFIG','READONLY')) ");
            } else if ("SQL".equals(sType)) {
                sqlList.add(" (PERM_ROLE_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(sqlRoleIds)) + ") AND PERM_TARGERTYPE IN ('SQLCONFIG')) ");
            } else if ("DIC".equals(sType)) {
                sqlList.add(" (PERM_ROLE_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(dicRoleIds)) + ") AND PERM_TARGERTYPE IN ('DICITEM','DIC')) ");
            }
        }
        // The clauses are joined with OR inside one DELETE scoped to the function id; when
        // saveType names no known group, nothing is deleted.
        if (sqlList.size() > 0) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNC_PERM WHERE PERM_FUNCINFO_ID='" + funcId + "' AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(sqlList), " OR ") + ")");
        }
        String tableCode = "JE_CORE_FUNC_PERM";
        List<DynaBean> updateList = new ArrayList<DynaBean>();
        // Rebuilds the posted rows as JE_CORE_FUNC_PERM beans: a row carrying a primary key value
        // is updated with modify info, and one without is inserted with create info.
        List<DynaBean> lists = BeanUtils.getInstance().buildUpdateList(strData, tableCode);
        for (DynaBean bean : lists) {
            String pkValue = bean.getPkValue();
            if (StringUtil.isNotEmpty(pkValue)) {
                serviceTemplate.buildModelModifyInfo(bean);
                if ("ZH".equals(type)) {
                    funcPerm.set("SY_ZHMC", user.getZhMc());
                    funcPerm.set("SY_ZHID", user.getZhId());
                } else {
                    funcPerm.set("SY_ZHID", "FUNC");
                    funcPerm.set("SY_ZHMC", "功能");
                }
                bean = serviceTemplate.update(bean);
            } else {
                serviceTemplate.buildModelCreateInfo(bean);
                if ("ZH".equals(type)) {
                    funcPerm.set("SY_ZHMC", user.getZhMc());
                    funcPerm.set("SY_ZHID", user.getZhId());
                } else {
                    funcPerm.set("SY_ZHID", "FUNC");
                    funcPerm.set("SY_ZHMC", "功能");
                }
                bean = serviceTemplate.insert(bean);
            }
            updateList.add(bean);
        }
        // Runs after both tables are written, clearing the staticized permission data for the code
        // taken from FUNCPERM_FUNCCODE.
        staticizeManager.clearFuncPermStatize(funcCode);
        toWrite(jsonBuilder.returnSuccessJson("\"修改成功\""), arguments.getRequest(), arguments.getResponse());
    }

    /**
     * 取得业务处理权限
     *
     * @param arguments
     */
    @RequestMapping(value = "/getFuncYwcjPerm", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getFuncYwcjPerm(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        String ywcjId = request.getParameter("ywcjId");
        String type = request.getParameter("type");
        String ywcjSql = "";
        // The manager returns a bean whose _WHERESQL_ holds the condition for the scenario id and
        // type; a null bean leaves the reply as an empty string.
        DynaBean gsBean = funcPermManager.getYwcjPermSql(ywcjId, type);
        if (gsBean != null) {
            ywcjSql = gsBean.getStr("_WHERESQL_");
        }
        // The condition is placed between double quotes so it forms a JSON string inside the
        // success envelope.
        toWrite(jsonBuilder.returnSuccessJson("\"" + ywcjSql + "\""), request, response);
    }
}
