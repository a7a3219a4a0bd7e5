/*
 * Serves the HTTP endpoints that maintain the column records of a resource table, which are stored
 * in JE_CORE_TABLECOLUMN. Each handler reads its input from the MethodArgument: the dynamic bean,
 * ids, strData, pkValue or raw request parameters. It checks that the required values are
 * non-empty, then either hands the work to TableInfoManager or TableManager or queries
 * serviceTemplate and pcServiceTemplate directly. Results are written back as JSON success or
 * failure payloads through toWrite, not returned. The batch update instead throws a
 * PlatformException on missing input and records a change trace for columns already flagged as
 * created.
 */
package com.je.table.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.sql.BuildingSql;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.table.service.TableInfoManager;
import com.je.table.service.TableManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * toWrite, jsonBuilder, jsonAssist, serviceTemplate and pcServiceTemplate are not declared here,
 * so they come from AbstractDynaController; every handler relies on them.
 */
@Controller
@RequestMapping("/je/table/tableColumn")
public class TableColumnController extends AbstractDynaController {

    /**
     * Used for the update trace, for generating the system column groups and not for the plain add
     * or remove operations.
     */
    @Autowired
    private TableManager tableManager;
    /**
     * Carries out the add, import and remove work; the handlers below only check parameters and
     * format the reply.
     */
    @Autowired
    private TableInfoManager tableInfoManager;

    /**
     * 导入表字段信息
     */
    @RequestMapping(value = "/addField", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void addField(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        // No field of the bean is checked here, and the success message is written whenever
        // addField returns normally.
        tableInfoManager.addField(dynaBean);
        toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"添加成功\""), param.getRequest(), param.getResponse());
    }


    /**
     * 删除字段信息
     *
     * @param param
     */
    @RequestMapping(value = "/removeColumn", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void removeColumn(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        String ids=param.getIds();
        // Both the table code in the bean and the id list must be non-empty; otherwise a failure
        // is written and the method returns before anything is removed.
        if (!StringUtil.isNotEmpty(dynaBean.getStr("TABLECOLUMN_TABLECODE")) || !StringUtil.isNotEmpty(ids)) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表code失败\""), param.getRequest(), param.getResponse());
            return;
        }
        // The third argument is passed as true, and the returned count is echoed in the message,
        // so 3 removed rows give a reply starting with 3.
        Integer count = tableInfoManager.removeColumn(dynaBean, ids, true);
        toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"" + count + "条记录被删除!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 功能描述: 导入新字段
     */
    @RequestMapping(value = "/impNewCols", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void impNewCols(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        // The bean is passed unchecked, and success is reported whenever the manager returns
        // normally.
        tableInfoManager.impNewCols(dynaBean);
        toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"增量导入成功！\""), param.getRequest(), param.getResponse());
    }

    /**
     * 数据库表字段信息修改
     *
     * @param param
     * @description 数据库表字段信息修改
     */
    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        String strData=param.getStrData();
        // $TABLE_CODE$ names the table to update and $PK_CODE$ names the key column, which is used
        // both in the generated UPDATE and to match old and new rows.
        String tableCode = dynaBean.getStr("$TABLE_CODE$");
        String pkName = dynaBean.getStr("$PK_CODE$");
        Map<String, DynaBean> oldMaps = new HashMap<>();
        // Missing strData or table code throws instead of writing a failure payload, unlike the
        // other handlers in this class.
        if (StringUtil.isNotEmpty(strData) && StringUtil.isNotEmpty(tableCode)) {
            // The ids are taken from the same JSON before any update and are used afterwards to
            // reload the updated rows for tracing.
            String[] ids = jsonBuilder.jsonSqlToIdsStr(dynaBean, strData);
            List<Map> sqlMapList = jsonBuilder.fromJsonArray(strData);
            String[] updateSqls = new String[sqlMapList.size()];
            for (int i = 0; i < sqlMapList.size(); i++) {
                Map sqlMap = sqlMapList.get(i);
                String sql = BuildingSql.getInstance().getUpdateSql(tableCode, pkName, sqlMap);
                updateSqls[i] = sql;
                // The old row is read for each record before any statement runs, so oldMaps holds
                // the pre-update state; reading it after the execute loop would compare each row
                // with itself.
                DynaBean oldBean = serviceTemplate.selectOneByPk("JE_CORE_TABLECOLUMN", sqlMap.get(pkName) + "");
                oldMaps.put(sqlMap.get(pkName) + "", oldBean);
            }
            // The reported count is the number of submitted records, not the number of rows the
            // database reports as changed.
            int rows = updateSqls.length;
            for (String sql : updateSqls) {
                pcServiceTemplate.executeSql(sql);
            }
            // Updated rows are reloaded by the collected ids so each can be paired with its
            // pre-update copy.
            List<DynaBean> newBeans = serviceTemplate.selectList("JE_CORE_TABLECOLUMN", " and JE_CORE_TABLECOLUMN_ID in (" + StringUtil.buildArrayToString(ids) + ")");
            for (DynaBean bean : newBeans) {
                String pk = bean.getStr(pkName);
                DynaBean oldBean = oldMaps.get(pk);
                // A trace is saved only when the old row had TABLECOLUMN_ISCREATE equal to "1";
                // the pairing uses the key as a string, so the key must render identically in the
                // JSON and in the reloaded bean.
                if ("1".equals(oldBean.getStr("TABLECOLUMN_ISCREATE"))) {
                    tableManager.saveTableTrace("JE_CORE_TABLECOLUMN", oldBean, bean, "UPDATE", oldBean.getStr("TABLECOLUMN_RESOURCETABLE_ID"));
                }
            }
            strData = jsonAssist.buildReturnSuccessJson4Obj("'" + rows + "条记录被更新!'");
            toWrite(strData, param.getRequest(), param.getResponse());
        } else {
            throw new PlatformException("资源表字段列表修改保存参数异常", PlatformExceptionEnum.JE_CORE_TABLECOLUMN_UPDATE_ERROR, param.getRequest());
        }
    }

    /**
     * 字段编码校验
     *
     * @param param
     * @description 校验传入的字段编码在该表中是否已存在
     */
    @RequestMapping(value = "/checkColunmnCode", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void checkColunmnCode(MethodArgument param) {
        // ids carries a comma-separated list of column codes, and pkValue carries the resource
        // table id that the codes are checked against.
        String ids=param.getIds();
        String pkValue=param.getPkValue();
        if (StringUtil.isNotEmpty(ids) && StringUtil.isNotEmpty(pkValue)) {
            String[] codes = ids.split(",");
            Long count;
            String error = "";
            for (String code : codes) {
                // Backslashes and single quotes are doubled before each value is placed inside the
                // quoted SQL literal, so a code such as O'K is matched as the text O'K.
                count = serviceTemplate.selectCount("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_CODE='" + code.replace("\\", "\\\\").replace("'", "''") + "' AND TABLECOLUMN_RESOURCETABLE_ID='" + pkValue.replace("\\", "\\\\").replace("'", "''") + "'");
                if (count > 0) {
                    // Only the text after the last underscore is reported, lower-cased, so
                    // SY_ORDERINDEX adds "orderindex,"; a code with no underscore is reported
                    // whole, because lastIndexOf gives -1 and substring then starts at 0.
                    error += code.substring(code.lastIndexOf("_") + 1).toLowerCase() + ",";
                }
            }
            // Any clash turns the reply into a failure listing the clashing names; the list passed
            // to StringUtil.replaceSplit still ends with a comma.
            if (StringUtil.isNotEmpty(error)) {
                toWrite(jsonBuilder.returnFailureJson("\"" + StringUtil.replaceSplit(error) + "\""), param.getRequest(), param.getResponse());
            } else {
                toWrite(jsonBuilder.returnSuccessJson("\"检测成功\""), param.getRequest(), param.getResponse());
            }
        } else {
            // Missing ids or pkValue also produces a failure response.
            toWrite(jsonBuilder.returnFailureJson("\"检测成功\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 根据字典添加字段
     *
     * @param param
     * @description 根据字典添加字段
     */
    @RequestMapping(value = "/addColumnByDD", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void addColumnByDD(MethodArgument param) {
        String ids=param.getIds();
        String pkValue=param.getPkValue();
        HttpServletRequest request=param.getRequest();
        if (StringUtil.isNotEmpty(ids) && StringUtil.isNotEmpty(pkValue)) {
            // ddName is used only in the reply; the manager reads everything else from the
            // request, so ids and pkValue are checked here but not passed on.
            String ddName = request.getParameter("ddName");
            tableInfoManager.addColumnByDD(request);
            toWrite(jsonBuilder.returnSuccessJson("\"添加字典【" + ddName + "】字段成功!\""), param.getRequest(), param.getResponse());
        }else{
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
        }
    }
    /**
     * A variant of addColumnByDD without any parameter check: the whole request goes to the
     * manager, and if ddName is absent the reply contains the text null.
     */
    @RequestMapping(value = "/addColumnByDDList", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void addColumnByDDList(MethodArgument param) {
        HttpServletRequest request=param.getRequest();
        String ddName = request.getParameter("ddName");
        tableInfoManager.addColumnByDDList(request);
        toWrite(jsonBuilder.returnSuccessJson("\"添加字典【" + ddName + "】字段成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 根据表资源添加字段
     *
     * @param param
     * @description 根据表资源添加字段
     */
    @RequestMapping(value = "/addColumnByTable", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void addColumnByTable(MethodArgument param) {
        String strData=param.getStrData();
        String pkValue=param.getPkValue();
        HttpServletRequest request=param.getRequest();
        if (StringUtil.isNotEmpty(strData) && StringUtil.isNotEmpty(pkValue)) {
            // As in addColumnByDD, the manager receives the raw request, and the column count it
            // returns is echoed in the reply.
            Integer count = tableInfoManager.addColumnByTable(request);
            toWrite(jsonBuilder.returnSuccessJson("\"" + count + "列被添加！\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息错误!\""), param.getRequest(), param.getResponse());
        }
    }


    /**
     * 根据原子数据添加字段
     *
     * @param param
     */
    @RequestMapping(value = "/addColumnByAtom", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void addColumnByAtom(MethodArgument param) {
        String strData=param.getStrData();
        String pkValue=param.getPkValue();
        String tableCode=param.getTableCode();
        if (StringUtil.isNotEmpty(strData) && StringUtil.isNotEmpty(pkValue)) {
            // tableCode is forwarded without a check; only strData and pkValue must be non-empty.
            Integer count = tableInfoManager.addColumnByAtom(strData, tableCode, pkValue);
            toWrite(jsonBuilder.returnSuccessJson( "\"" + count + "列被添加！\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息错误!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 根据字段向原子数据添加字段
     *
     * @param param
     */
    @RequestMapping(value = "/addAtomByColumn", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void addAtomByColumn(MethodArgument param) {
        String  strData=param.getStrData();
        DynaBean dynaBean=param.getDynaBean();
        // The atom id comes from the bean field ATOMCOLUMN_ATOM_ID and must be non-empty together
        // with strData.
        if (StringUtil.isNotEmpty(strData) && StringUtil.isNotEmpty(dynaBean.getStr("ATOMCOLUMN_ATOM_ID"))) {
            tableInfoManager.addAtomByColumn(strData, dynaBean.getStr("ATOMCOLUMN_ATOM_ID"));
            toWrite(jsonBuilder.returnSuccessJson("\"导入成功\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 生成修改信息字段,已存在SY_MODIFYTIME时不再生成
     *
     * @param param
     */
    @RequestMapping(value = "/generateUpdateInfo", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void generateUpdateInfo(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        if (StringUtil.isNotEmpty(dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID"))) {
            // The resource table row is loaded before the existence check but is used only when no
            // SY_MODIFYTIME column exists yet.
            DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID"));
            Long count = serviceTemplate.selectCount("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_CODE='SY_MODIFYTIME' AND TABLECOLUMN_RESOURCETABLE_ID='" + dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID").replace("\\", "\\\\").replace("'", "''") + "'");
            // A non-zero count means SY_MODIFYTIME is already present on this table, so generation
            // is refused and initUpdateColumns is not called.
            if (count > 0) {
                toWrite(jsonBuilder.returnFailureJson("\"该表已经存在修改信息，无法重新生成!\""), param.getRequest(), param.getResponse());
            } else {
                tableManager.initUpdateColumns(table);
                toWrite(jsonBuilder.returnSuccessJson("\"修改信息已导入!\""), param.getRequest(), param.getResponse());
            }
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入参数出错!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 生成审核信息字段,已存在SY_ACKFLAG时不再生成
     *
     * @param param
     */
    @RequestMapping(value = "/generateShInfo", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void generateShInfo(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        if (StringUtil.isNotEmpty(dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID"))) {
            // Same flow as generateUpdateInfo, but keyed on an existing SY_ACKFLAG column and
            // generating through initShColumns.
            DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID"));
            Long count = serviceTemplate.selectCount("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_CODE='SY_ACKFLAG' AND TABLECOLUMN_RESOURCETABLE_ID='" + dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID").replace("\\", "\\\\").replace("'", "''") + "'");
            if (count > 0) {
                toWrite(jsonBuilder.returnFailureJson("\"该表已经存在审核信息，无法重新生成!\""), param.getRequest(), param.getResponse());
            } else {
                tableManager.initShColumns(table);
                toWrite(jsonBuilder.returnSuccessJson("\"修改信息已导入!\""), param.getRequest(), param.getResponse());
            }
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入参数出错!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 获取表中业务字段的下一个排序号
     *
     * @param param
     */
    @RequestMapping(value = "/findColumnCount", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void findColumnCount(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        // Defaults to 1, so a table with no PRO columns gets 1 as its first order number.
        int count = 1;
        // Takes the highest SY_ORDERINDEX among the columns classified as PRO in the given
        // resource table; the table id is escaped with StringUtil.escapeSql before being placed in
        // the literal.
        List<Map> countInfos = pcServiceTemplate.queryMapBySql("SELECT MAX(SY_ORDERINDEX) ORDERINDEX FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_CLASSIFY='PRO' AND TABLECOLUMN_RESOURCETABLE_ID='" + StringUtil.escapeSql(String.valueOf(dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID"))) + "'");
        if (countInfos != null && countInfos.size() > 0) {
            // MAX 在没有字段时为空
            Object orderIndex = countInfos.get(0).get("ORDERINDEX");
            String countStr = orderIndex == null ? "" : orderIndex + "";
            if (StringUtil.isNotEmpty(countStr)) {
                // With a maximum of 7 the reply is 8; the value must parse as an int for this step
                // to succeed.
                count = Integer.parseInt(countStr) + 1;
            }
        }
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "\""), param.getRequest(), param.getResponse());
    }
}
