/*
 * Exposes HTTP endpoints under /je/table/tableKey that create, update and delete key records of
 * resource tables, writing each JSON reply through toWrite. New keys get a generated
 * TABLEKEY_CODE; doAddPk also writes the key's column onto its resource table as the primary key
 * column and drops cached data for that table code. doUpdateList snapshots the affected
 * JE_CORE_TABLEKEY rows, runs one UPDATE per submitted row, then re-reads them. For keys whose
 * stored row was already created, it records the old and new versions through
 * tableManager.saveTableTrace. Deletion is delegated entirely to tableInfoManager.removeKey.
 */
package com.je.table.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.sql.BuildingSql;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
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

@Controller
@RequestMapping(value = "/je/table/tableKey")
public class TableKeyController extends AbstractDynaController {
    @Autowired
    private TableManager tableManager;
    @Autowired
    private TableInfoManager tableInfoManager;

    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST)
    public @ResponseBody
    void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // Creation metadata is filled in before the insert so the stored row carries it.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // The code is always generated here as "JE_" plus DateUtils.getUniqueTime(), overwriting
        // any TABLEKEY_CODE the client sent.
        dynaBean.set("TABLEKEY_CODE", "JE_" + DateUtils.getUniqueTime());
        DynaBean inserted = serviceTemplate.insert(dynaBean);
        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 删除一个或者多个 已有表的字段主键
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = "/removeKey", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public void removeKey(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String ids = param.getIds();
        HttpServletRequest request = param.getRequest();
        try {
            // Both the table code on the bean and the id list must be non-empty; otherwise
            // removeKey is never called and a failure message is returned.
            if (StringUtil.isNotEmpty(dynaBean.getStr("TABLEKEY_TABLECODE")) && StringUtil.isNotEmpty(ids)) {
                // The raw deleteDdl request parameter is passed through unchanged; how it is read
                // is decided inside removeKey.
                Integer count = tableInfoManager.removeKey(dynaBean, ids, request.getParameter("deleteDdl"));
                toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"" + count + "条记录被更新!\""), param.getRequest(), param.getResponse());
            } else {
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表code失败\""), param.getRequest(), param.getResponse());
            }
        } catch (Exception e) {
            // Any exception from removeKey is turned into a failure JSON reply, so the caller
            // never sees it thrown.
            e.printStackTrace();
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"删除字段错误\""), param.getRequest(), param.getResponse());
        }
    }

    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String strData = param.getStrData();
        try {
            // The $TABLE_CODE$ and $PK_CODE$ entries are meta keys naming the table and key column
            // used to build every UPDATE statement.
            String tableCode = dynaBean.getStr("$TABLE_CODE$");
            String pkName = dynaBean.getStr("$PK_CODE$");
            String[] updateSqls;
            Map<String, DynaBean> oldMaps = new HashMap<>();
            // When strData or the table code is empty, nothing is updated and nothing is written
            // to the response.
            if (StringUtil.isNotEmpty(strData) && StringUtil.isNotEmpty(tableCode)) {
                String[] ids = jsonBuilder.jsonSqlToIdsStr(dynaBean, strData);
                List<Map> sqlMapList = jsonBuilder.fromJsonArray(strData);
                updateSqls = new String[sqlMapList.size()];
                DynaBean oldBean;
                String sql;
                // Each old row is read before any UPDATE runs, so oldMaps holds the state from
                // before the edit, keyed by the key value as a string.
                for (int i = 0; i < sqlMapList.size(); i++) {
                    Map sqlMap = sqlMapList.get(i);
                    sql = BuildingSql.getInstance().getUpdateSql(tableCode, pkName, sqlMap);
                    updateSqls[i] = sql;
                    oldBean = serviceTemplate.selectOneByPk("JE_CORE_TABLEKEY", sqlMap.get(pkName) + "");
                    oldMaps.put(sqlMap.get(pkName) + "", oldBean);
                }
                // The reported count is the number of statements built, not a row count returned
                // by the database.
                int rows = updateSqls.length;
                for (String updateSql : updateSqls) {
                    pcServiceTemplate.executeSql(updateSql);
                }
                // Rows are re-read by the ids parsed from strData, then matched to their snapshot
                // through the $PK_CODE$ column value.
                List<DynaBean> newBeans = serviceTemplate.selectList("JE_CORE_TABLEKEY", " and JE_CORE_TABLEKEY_ID in (" + StringUtil.buildArrayToString(ids) + ")");
                for (DynaBean bean : newBeans) {
                    String pk = bean.getStr(pkName);
                    oldBean = oldMaps.get(pk);
                    // A trace entry is written only for keys whose stored TABLEKEY_ISCREATE was
                    // "1" before the update.
                    if ("1".equals(oldBean.getStr("TABLEKEY_ISCREATE"))) {
                        tableManager.saveTableTrace("JE_CORE_TABLEKEY", oldBean, bean, "UPDATE", oldBean.getStr("TABLEKEY_RESOURCETABLE_ID"));
                    }
                }
                strData = jsonAssist.buildReturnSuccessJson4Obj("'" + rows + "条记录被更新!'");
                toWrite(strData, param.getRequest(), param.getResponse());
            }
        } catch (Exception ex) {
            // Any failure in parsing, updating or tracing surfaces as a PlatformException with the
            // table-key update error code.
            throw new PlatformException("资源表表格键字段修改保存参数异常", PlatformExceptionEnum.JE_CORE_TABLEKEY_UPDATE_ERROR, param.getRequest());
        }
    }

    @RequestMapping(value = "/doAddPk", method = RequestMethod.POST)
    public @ResponseBody
    void doAddPk(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        serviceTemplate.buildModelCreateInfo(dynaBean);
        dynaBean.set("TABLEKEY_CODE", "JE_" + DateUtils.getUniqueTime());
        DynaBean inserted = serviceTemplate.insert(dynaBean);
        // This partial bean updates only the resource table row named by
        // TABLEKEY_RESOURCETABLE_ID; $PK_CODE$ tells update which column identifies that row.
        DynaBean resourceTable = new DynaBean("JE_CORE_RESOURCETABLE", false);
        resourceTable.set("$PK_CODE$", "JE_CORE_RESOURCETABLE_ID");
        resourceTable.set("JE_CORE_RESOURCETABLE_ID", inserted.getStr("TABLEKEY_RESOURCETABLE_ID"));
        resourceTable.set("RESOURCETABLE_PKCODE", inserted.getStr("TABLEKEY_COLUMNCODE"));
        serviceTemplate.update(resourceTable);
        // Cached entries for the table code are cleared so later reads pick up the new primary key
        // column.
        BeanUtils.getInstance().clearCache(dynaBean.getStr("TABLEKEY_TABLECODE"));
        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }
}
