/*
 * Serves the POST endpoints under /je/develop/resColumn that create, update, import, sync, remove
 * and list resource column records (JE_CORE_RESOURCECOLUMN) of a function. Each handler takes its
 * request, response, bean, data or ids from MethodArgument and persists through the inherited
 * serviceTemplate, dynaBeanTemplate or dynaManager and the injected managers. It then writes a
 * JSON reply with toWrite and jsonBuilder. Most write paths also hand the changed columns to
 * funcRelyonManager; doRemove does so before the delete itself. Saving some special column types
 * also adds a matching system column to the function's table when that column is missing.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FuncRelyonManager;
import com.je.develop.service.ResColumnManager;
import com.je.table.service.TableInfoManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Column-level handlers override the inherited generic ones where dependent data or extra table
 * columns must follow the change.
 */
@Controller
@RequestMapping("/je/develop/resColumn")
public class ResColumnController extends AbstractDynaController {

    /**
     * Runs the column-specific work: import from a function, sync, default filling and tree table
     * code lookup.
     */
    @Autowired
    private ResColumnManager resColumnManager;
    /**
     * Receives every column change so that data depending on the function's columns can be brought
     * into line.
     */
    @Autowired
    private FuncRelyonManager funcRelyonManager;
    /**
     * Used only to add system fields to the function's table while saving special columns.
     */
    @Autowired
    private TableInfoManager tableInfoManager;

    public ResColumnController() {
    }

    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = param.getTableCode();
        String strData = param.getStrData();
        // The generic template applies the batch in strData against the request bean and returns
        // the beans it updated; their count drives the reply.
        List<DynaBean> beans = dynaBeanTemplate.doUpdateList(dynaBean, strData);
        String funcId = request.getParameter("funcId");
        // The dependent update gets an empty function id, so it works only from the updated beans
        // themselves.
        funcRelyonManager.doUpdateList("JE_CORE_RESOURCECOLUMN", "", beans);
        // The count is wrapped in quotes so the message is a JSON string; three updated beans give
        // "3条记录被更新!".
        toWrite(jsonBuilder.returnSuccessJson("\"" + beans.size() + "条记录被更新!\""), request, response);
    }

    @RequestMapping(value = "/impl", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void impl(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String errors;
        String funId = dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID");
        // The function record is loaded by the id the client sends, and the manager imports its
        // columns from it.
        DynaBean fun = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID"));
        errors = resColumnManager.impl(fun);
        // The dependent import runs whether or not the manager reported errors, so both steps
        // always run.
        funcRelyonManager.doImpl(funId);
        // A non-empty error text is written to the client as is, in place of the success JSON.
        if (StringUtil.isNotEmpty(errors)) {
            toWrite(errors, request, response);
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"导入成功!\""), request, response);
        }
    }

    @RequestMapping(value = "/doSync", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSync(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // The column sync must finish before the dependent fields of the same function are synced.
        resColumnManager.doSync(dynaBean);
        funcRelyonManager.doSyncField(dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID"));
        toWrite(jsonBuilder.returnSuccessJson("\"同步成功!\""), request, response);
    }

    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSave(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String strData = param.getStrData();
        String xtype = dynaBean.getStr("RESOURCECOLUMN_XTYPE");
        DynaBean newSavedBean = null;
        // Only these five xtypes can be saved here; any other type gets the failure reply at the
        // else branch and nothing is stored.
        if ("morecolumn".equalsIgnoreCase(xtype) || "actioncolumn".equalsIgnoreCase(xtype) || "markcolumn".equalsIgnoreCase(xtype) || "postilcolumn".equalsIgnoreCase(xtype) || "funceditcolumn".equalsIgnoreCase(xtype)) {
            // Defaults are filled for every accepted xtype before the branch work, so the bean is
            // prepared even when a view check later stops the save.
            resColumnManager.buildDefault(dynaBean);
            if ("postilcolumn".equalsIgnoreCase(xtype)) {
                //添加完之后进行创建字段，只创建一个
                String funcId = dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID", "");
                // Only the id and table name columns are read, which is all that is needed to find
                // the function's resource table.
                DynaBean funcInfoBean = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcId, "JE_CORE_FUNCINFO_ID,FUNCINFO_TABLENAME");
                DynaBean table = BeanUtils.getInstance().getResourceTable(funcInfoBean.getStr("FUNCINFO_TABLENAME"));
                // The count makes the table column creation idempotent: repeated saves of a postil
                // column add SY__POSTIL to a table at most once.
                long haveCount = serviceTemplate.selectCount("JE_CORE_TABLECOLUMN",
                        " AND TABLECOLUMN_RESOURCETABLE_ID='" + table.getStr("JE_CORE_RESOURCETABLE_ID") + "' AND " +
                                "TABLECOLUMN_CODE='SY__POSTIL'");
                if (haveCount <= 0) {
                    DynaBean tableColumn = new DynaBean("JE_CORE_TABLECOLUMN", true);
                    tableColumn.set("TABLECOLUMN_NAME", "标注");
                    tableColumn.set("TABLECOLUMN_CODE", "SY__POSTIL");
                    tableColumn.set("TABLECOLUMN_OLDCODE", "SY__POSTIL");
                    tableColumn.set("TABLECOLUMN_UNIQUE", "0");
                    tableColumn.set("TABLECOLUMN_OLDUNIQUE", "0");
                    // The postil field is numeric, while the mark and edit-mark fields below are
                    // VARCHAR30.
                    tableColumn.set("TABLECOLUMN_TYPE", "NUMBER");
                    tableColumn.set("TABLECOLUMN_TREETYPE", "NORMAL");
                    tableColumn.set("TABLECOLUMN_TABLECODE", table.getStr("RESOURCETABLE_TABLECODE"));
                    tableColumn.set("TABLECOLUMN_RESOURCETABLE_ID", table.getStr("JE_CORE_RESOURCETABLE_ID"));
                    tableColumn.set("TABLECOLUMN_ISNULL", "1");
                    tableColumn.set("TABLECOLUMN_ISCREATE", "0");
                    tableColumn.set("TABLECOLUMN_CLASSIFY", "SYS");
                    tableColumn.set("SY_STATUS", "1");
                    //排序
                    tableColumn.set("SY_ORDERINDEX", 325);
                    // Creation info is filled on the bean before addField hands it to the table
                    // manager.
                    serviceTemplate.buildModelCreateInfo(tableColumn);
                    tableInfoManager.addField(tableColumn);
                }
            } else if ("markcolumn".equals(xtype)) {
                String funcId = dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID", "");
                DynaBean funcInfoBean = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcId, "JE_CORE_FUNCINFO_ID,FUNCINFO_TABLENAME");
                DynaBean table = BeanUtils.getInstance().getResourceTable(funcInfoBean.getStr("FUNCINFO_TABLENAME"));
                // Views are rejected before any count or insert, so no field is added to a view;
                // the postil branch above has no such check.
                if ("VIEW".equals(table.getStr("RESOURCETABLE_TYPE"))) {
                    toWrite(jsonBuilder.returnFailureJson("\"视图不可以加入标记！\""), request, response);
                    return;
                }
                long haveCount = serviceTemplate.selectCount("JE_CORE_TABLECOLUMN",
                        " AND TABLECOLUMN_RESOURCETABLE_ID='" + table.getStr("JE_CORE_RESOURCETABLE_ID") + "' AND " +
                                "TABLECOLUMN_CODE='SY__MARK'");
                if (haveCount <= 0) {
                    DynaBean tableColumn = new DynaBean("JE_CORE_TABLECOLUMN", true);
                    tableColumn.set("TABLECOLUMN_NAME", "标记");
                    tableColumn.set("TABLECOLUMN_CODE", "SY__MARK");
                    tableColumn.set("TABLECOLUMN_OLDCODE", "SY__MARK");
                    tableColumn.set("TABLECOLUMN_UNIQUE", "0");
                    tableColumn.set("TABLECOLUMN_OLDUNIQUE", "0");
                    tableColumn.set("TABLECOLUMN_TYPE", "VARCHAR30");
                    tableColumn.set("TABLECOLUMN_TREETYPE", "NORMAL");
                    tableColumn.set("TABLECOLUMN_TABLECODE", table.getStr("RESOURCETABLE_TABLECODE"));
                    tableColumn.set("TABLECOLUMN_RESOURCETABLE_ID", table.getStr("JE_CORE_RESOURCETABLE_ID"));
                    tableColumn.set("TABLECOLUMN_ISNULL", "1");
                    tableColumn.set("TABLECOLUMN_ISCREATE", "0");
                    tableColumn.set("TABLECOLUMN_CLASSIFY", "SYS");
                    tableColumn.set("SY_STATUS", "1");
                    //排序
                    tableColumn.set("SY_ORDERINDEX", 326);
                    serviceTemplate.buildModelCreateInfo(tableColumn);
                    tableInfoManager.addField(tableColumn);
                }
            } else if ("funceditcolumn".equals(xtype)) {
                String funcId = dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID", "");
                DynaBean funcInfoBean = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcId, "JE_CORE_FUNCINFO_ID,FUNCINFO_TABLENAME");
                DynaBean table = BeanUtils.getInstance().getResourceTable(funcInfoBean.getStr("FUNCINFO_TABLENAME"));
                // The same view rule holds for the edit-mark column, with its own failure message.
                if ("VIEW".equals(table.getStr("RESOURCETABLE_TYPE"))) {
                    toWrite(jsonBuilder.returnFailureJson("\"视图不可以加入编辑标记！\""), request, response);
                    return;
                }
                long haveCount = serviceTemplate.selectCount("JE_CORE_TABLECOLUMN",
                        " AND TABLECOLUMN_RESOURCETABLE_ID='" + table.getStr("JE_CORE_RESOURCETABLE_ID") + "' AND " +
                                "TABLECOLUMN_CODE='SY_FUNCEDIT'");
                if (haveCount <= 0) {
                    DynaBean tableColumn = new DynaBean("JE_CORE_TABLECOLUMN", true);
                    tableColumn.set("TABLECOLUMN_NAME", "编辑标记");
                    tableColumn.set("TABLECOLUMN_CODE", "SY_FUNCEDIT");
                    tableColumn.set("TABLECOLUMN_OLDCODE", "SY_FUNCEDIT");
                    tableColumn.set("TABLECOLUMN_UNIQUE", "0");
                    tableColumn.set("TABLECOLUMN_OLDUNIQUE", "0");
                    tableColumn.set("TABLECOLUMN_TYPE", "VARCHAR30");
                    tableColumn.set("TABLECOLUMN_TREETYPE", "NORMAL");
                    tableColumn.set("TABLECOLUMN_TABLECODE", table.getStr("RESOURCETABLE_TABLECODE"));
                    tableColumn.set("TABLECOLUMN_RESOURCETABLE_ID", table.getStr("JE_CORE_RESOURCETABLE_ID"));
                    tableColumn.set("TABLECOLUMN_ISNULL", "1");
                    tableColumn.set("TABLECOLUMN_ISCREATE", "0");
                    tableColumn.set("TABLECOLUMN_CLASSIFY", "SYS");
                    tableColumn.set("SY_STATUS", "1");
                    //排序
                    tableColumn.set("SY_ORDERINDEX", 327);
                    serviceTemplate.buildModelCreateInfo(tableColumn);
                    tableInfoManager.addField(tableColumn);
                }
                // An edit-mark column already stored for this function is looked up by code
                // SY_FUNCEDIT; if found, it is returned as the result and no new record is saved.
                newSavedBean = serviceTemplate.selectOne("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID='" + StringUtil.escapeSql(dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID")) + "' " +
                        "AND RESOURCECOLUMN_CODE='SY_FUNCEDIT'");
                if (newSavedBean == null) {
                    // When none exists yet, the new record is saved with xtype uxcolumn instead of
                    // funceditcolumn.
                    dynaBean.set("RESOURCECOLUMN_XTYPE", "uxcolumn");
                }
            }
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入字段类型出错!\""), request, response);
            return;
        }
        // Only a bean not found above is saved, and only a newly saved bean is passed on to the
        // dependent save, keyed by its function id.
        if (newSavedBean == null) {
            newSavedBean = dynaBeanTemplate.doSave(dynaBean);
            funcRelyonManager.doSave("JE_CORE_RESOURCECOLUMN", newSavedBean.getStr("RESOURCECOLUMN_FUNCINFO_ID"), newSavedBean);
        }
        // The reply carries the stored or found column as JSON, so the client gets its key and
        // defaults.
        strData = jsonBuilder.toJson(newSavedBean);
        toWrite(jsonBuilder.returnSuccessJson(strData), request, response);
    }

    @RequestMapping(value = "/doQuerySave", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doQuerySave(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String funId = dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID");
        String name = dynaBean.getStr("RESOURCECOLUMN_NAME");
        String code = dynaBean.getStr("RESOURCECOLUMN_CODE");

        //验证资源列是否存在
        long count = serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID='" + StringUtil.escapeSql(funId) + "' and RESOURCECOLUMN_CODE='" + StringUtil.escapeSql(code) + "'");
        if (count > 0) {
            toWrite(jsonBuilder.returnFailureJson("\"该列名已使用，请更换字段名!\""), request, response);
            return;
        }
        //创建资源列
        DynaBean rc = new DynaBean("JE_CORE_RESOURCECOLUMN", false);
        rc.set("RESOURCECOLUMN_FUNCINFO_ID", funId);
        rc.set("RESOURCECOLUMN_CODE", code);
        rc.set("RESOURCECOLUMN_NAME", name);
        rc.set("RESOURCECOLUMN_NAME_EN", "");
        rc.set("RESOURCECOLUMN_IFIMPL", "1");
        rc.set("RESOURCECOLUMN_QUICKQUERY", "0");
        rc.set("SY_ORDERINDEX", 0);
        rc.set("RESOURCECOLUMN_WIDTH", "80");
        rc.set("RESOURCECOLUMN_CONVERSION", "0");
        rc.set("RESOURCECOLUMN_HIGHLIGHTING", "0");
        rc.set("RESOURCECOLUMN_HYPERLINK", "0");
        rc.set("RESOURCECOLUMN_ISDD", "0");
        rc.set("RESOURCECOLUMN_MERGE", "0");
        rc.set("RESOURCECOLUMN_LOCKED", "0");
        rc.set("RESOURCECOLUMN_MORECOLUMN", "0");
        rc.set("RESOURCECOLUMN_ENABLEICON", "0");
        rc.set("RESOURCECOLUMN_LAZYLOAD", "0");
        rc.set("RESOURCECOLUMN_ALIGN", "left");
        rc.set("RESOURCECOLUMN_ORDER", "0");
        rc.set("RESOURCECOLUMN_INDEX", "0");
        rc.set("RESOURCECOLUMN_ISPK", "0");
        rc.set("RESOURCECOLUMN_SYSMODE", "CP");
        rc.set("RESOURCECOLUMN_ALLOWBLANK", "1");
        rc.set("RESOURCECOLUMN_QUERYTYPE", "no");
        rc.set("RESOURCECOLUMN_HIDDEN", "0");
        // RESOURCECOLUMN_LAZYLOAD was already set above; this later set wins, so the stored value
        // is "1".
        rc.set("RESOURCECOLUMN_LAZYLOAD", "1");
        rc.set("RESOURCECOLUMN_XTYPE", "uxcolumn");
        rc.set("RESOURCECOLUMN_ALLOWEDIT", "0");
        rc.set("RESOURCECOLUMN_DESCRIPTION", "");
        rc.set("SY_FLAG", "1");
        // Extra settings are kept as a JSON text; here it is {"noWhereSql":"1"}.
        JSONObject otherConfig = new JSONObject();
        otherConfig.put("noWhereSql", "1");
        rc.set("RESOURCECOLUMN_OTHERCONFIG", otherConfig.toString());

        // Creation info is filled before the insert, in the same order used for the resource field
        // below.
        serviceTemplate.buildModelCreateInfo(rc);
        serviceTemplate.insert(rc);
        //验证资源要素是否存在
        long fieldCount = serviceTemplate.selectCount("JE_CORE_RESOURCEFIELD", " AND RESOURCEFIELD_FUNCINFO_ID='" + StringUtil.escapeSql(funId) + "' and RESOURCEFIELD_CODE='" + StringUtil.escapeSql(code) + "'");
        if (fieldCount <= 0) {
            //创建资源要素
            DynaBean rf = new DynaBean("JE_CORE_RESOURCEFIELD", false);
            // This entry names the primary key column of the form field record for the insert.
            rf.set("$PK_CODE$", "JE_CORE_RESOURCEFIELD_ID");
            rf.set("RESOURCEFIELD_FUNCINFO_ID", funId);
            rf.set("RESOURCEFIELD_CODE", code);
            rf.set("RESOURCEFIELD_NAME", name);
            rf.set("RESOURCEFIELD_NAME_EN", "");
            rf.set("RESOURCEFIELD_IFIMPL", "1");
            // The new form field is disabled and read-only textfield input spanning one column and
            // one row.
            rf.set("RESOURCEFIELD_DISABLED", "1");
            rf.set("RESOURCEFIELD_ALLOWBLANK", "1");
            rf.set("RESOURCEFIELD_EDITABLE", "0");
            rf.set("RESOURCEFIELD_COLSPAN", 1);
            rf.set("RESOURCEFIELD_XTYPE", "textfield");
            rf.set("RESOURCEFIELD_READONLY", "1");
            rf.set("RESOURCEFIELD_HIDDEN", "0");
            rf.set("SY_ORDERINDEX", 0);
            rf.set("RESOURCEFIELD_ROWSPAN", 1);
            rf.set("RESOURCEFIELD_SYSMODE", "CP");
            rf.set("RESOURCEFIELD_ISPK", "0");
            rf.set("RESOURCEFIELD_FIELDLAZY", "0");
            rf.set("RESOURCEFIELD_DESCRIPTION", "");
            rf.set("SY_FLAG", "1");
            serviceTemplate.buildModelCreateInfo(rf);
            serviceTemplate.insert(rf);
        }

        //成功返回
        toWrite(jsonBuilder.returnSuccessJson("\"添加成功\""), request, response);
    }

    @Override
    @RequestMapping(value = "doUpdate", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = param.getTableCode();
        String strData = param.getStrData();
        // The stored column is read before the update so that the dependent update can compare the
        // old values with the new ones.
        DynaBean oldColumn = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr("JE_CORE_RESOURCECOLUMN_ID"));
        // Modify info is set on the bean before it is written.
        serviceTemplate.buildModelModifyInfo(dynaBean);
        DynaBean rc = serviceTemplate.update(dynaBean);
        strData = jsonBuilder.toJson(rc);
        // getUpdateBean builds the change set from the updated and old column, and the dependent
        // update uses it for that function.
        funcRelyonManager.doUpdate("JE_CORE_RESOURCECOLUMN", rc.getStr("RESOURCECOLUMN_FUNCINFO_ID"), funcRelyonManager.getUpdateBean("JE_CORE_RESOURCECOLUMN", rc, oldColumn));
        toWrite(jsonBuilder.returnSuccessJson(strData), request, response);
    }

    @Override
    @RequestMapping(value = "doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument param) {
        //关联删除
        String ids = param.getIds();
        // Dependent records are removed first, while the columns named by ids still exist; only
        // the table code and ids are given.
        funcRelyonManager.doRemove("JE_CORE_RESOURCECOLUMN", null, ids, null);

        //执行删除方法
        dynaManager.doRemove(param);
    }

    @RequestMapping(value = "getTreeTableCodes", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getTreeTableCodes(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // Only the four function columns the manager needs are read: dictionary config, table
        // name, key name and id.
        DynaBean funcInfoBean = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", dynaBean.getStr("JE_CORE_FUNCINFO_ID"), "FUNCINFO_FUNCDICCONFIG,FUNCINFO_TABLENAME,FUNCINFO_PKNAME,JE_CORE_FUNCINFO_ID");
        List<String> treeCodes = resColumnManager.getTreeTableCodes(funcInfoBean);
        String json = jsonBuilder.toJson(treeCodes);
        // The list is written as a bare JSON array, not wrapped in the success JSON used by the
        // other handlers.
        toWrite(json, request, response);
    }
}
