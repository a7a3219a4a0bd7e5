/*
 * Serves the HTTP endpoints that maintain the index records of resource tables, which are stored
 * in JE_CORE_TABLEINDEX. Saving generates the index name from the current time. Batch editing
 * rewrites rows through generated UPDATE statements and traces indexes already created. The
 * per-column create and remove handlers resolve the function's table and delegate to TableManager.
 * Results are written back as JSON through toWrite, while bad batch-edit input throws a
 * PlatformException.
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

import java.util.Date;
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
@RequestMapping("/je/table/tableIndex")
public class TableIndexController extends AbstractDynaController {

    @Autowired
    private TableManager tableManager;
    /**
     * Used only to remove indexes in bulk; the per-column operations go through tableManager.
     */
    @Autowired
    private TableInfoManager tableInfoManager;

    /**
     * 保存表索引信息
     *
     * @param param
     * @description 索引名称按当前时间生成
     */
    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST)
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        // The formatted time has every dash, space and colon stripped, so the name becomes JE_
        // followed by the remaining characters of the timestamp in one run.
        String nowDateTime = DateUtils.formatDateTime(new Date());
        nowDateTime = nowDateTime.replaceAll("-", "");
        nowDateTime = nowDateTime.replaceAll(" ", "");
        nowDateTime = nowDateTime.replaceAll(":", "");
        dynaBean.set("TABLEINDEX_NAME", "JE_" + nowDateTime);
        // Create metadata is applied to the bean before insert, and the bean returned by insert,
        // not the request bean, is serialized into the reply.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        DynaBean inserted = serviceTemplate.insert(dynaBean);
        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 批量移除索引
     *
     * @param param
     * @description 批量移除索引
     */
    @RequestMapping(value = "/removeIndex", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void removeIndex(MethodArgument param) {
        String ids=param.getIds();
        DynaBean dynaBean=param.getDynaBean();
        // Both TABLEINDEX_TABLECODE and the id list must be non-empty, or the method writes a
        // failure and returns before removing anything.
        if (!StringUtil.isNotEmpty(dynaBean.getStr("TABLEINDEX_TABLECODE")) || !StringUtil.isNotEmpty(ids)) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表code失败\""), param.getRequest(), param.getResponse());
            return;
        }
        // Unlike removeColumn in the column controller, no flag argument is passed; the returned
        // count is echoed in the reply.
        Integer count = tableInfoManager.removeIndex(dynaBean, ids);
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条已删除\""), param.getRequest(), param.getResponse());
    }

    /**
     * 修改表索引信息
     *
     * @param param
     * @description 修改表索引信息
     */
    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        String strData=param.getStrData();
        String tableCode = dynaBean.getStr("$TABLE_CODE$");
        String pkName = dynaBean.getStr("$PK_CODE$");
        Map<String, DynaBean> oldMaps = new HashMap<>();
        // Same flow as the column batch update: the pre-update rows are read from
        // JE_CORE_TABLEINDEX before any statement runs, and rows counts the submitted records.
        if (StringUtil.isNotEmpty(strData) && StringUtil.isNotEmpty(tableCode)) {
            String[] ids = jsonBuilder.jsonSqlToIdsStr(dynaBean, strData);
            List<Map> sqlMapList = jsonBuilder.fromJsonArray(strData);
            String[] updateSqls = new String[sqlMapList.size()];
            for (int i = 0; i < sqlMapList.size(); i++) {
                Map sqlMap = sqlMapList.get(i);
                String sql = BuildingSql.getInstance().getUpdateSql(tableCode, pkName, sqlMap);
                updateSqls[i] = sql;
                DynaBean oldBean = serviceTemplate.selectOneByPk("JE_CORE_TABLEINDEX", sqlMap.get(pkName) + "");
                oldMaps.put(sqlMap.get(pkName) + "", oldBean);
            }
            int rows = updateSqls.length;
            for (String sql : updateSqls) {
                pcServiceTemplate.executeSql(sql);
            }
            List<DynaBean> newBeans = serviceTemplate.selectList("JE_CORE_TABLEINDEX", " and JE_CORE_TABLEINDEX_ID in (" + StringUtil.buildArrayToString(ids) + ")");
            for (DynaBean bean : newBeans) {
                String pk = bean.getStr(pkName);
                DynaBean oldBean = oldMaps.get(pk);
                // A trace is saved only for indexes whose old TABLEINDEX_ISCREATE is "1", tied to
                // the old row's resource table id.
                if ("1".equals(oldBean.getStr("TABLEINDEX_ISCREATE"))) {
                    tableManager.saveTableTrace("JE_CORE_TABLEINDEX", oldBean, bean, "UPDATE", oldBean.getStr("TABLEINDEX_RESOURCETABLE_ID"));
                }
            }
            strData = jsonAssist.buildReturnSuccessJson4Obj("\"" + rows + "条记录被更新!\"");
            toWrite(strData, param.getRequest(), param.getResponse());
        } else {
            throw new PlatformException("资源索引字段修改保存参数异常", PlatformExceptionEnum.JE_CORE_TABLEINDEX_UPDATE_ERROR, param.getRequest());
        }
    }

    /**
     * 根据字段生成索引
     * @param param
     * @description  根据字段生成索引
     */
    @RequestMapping(value = "/createIndexByColumn", method = RequestMethod.POST)
    @ResponseBody
    public void createIndexByColumn(MethodArgument param) {
        String funcId=param.getFuncId();
        HttpServletRequest request=param.getRequest();
        DynaBean dynaBean=param.getDynaBean();
        // columnId is read straight from the request parameters and passed on without a check.
        String columnId = request.getParameter("columnId");
        DynaBean funcInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcId);
        // The function's FUNCINFO_TABLENAME selects the table, and its resource-table row supplies
        // the id used in the duplicate check.
        String tableCode = funcInfo.getStr("FUNCINFO_TABLENAME");
        DynaBean resourceTable = BeanUtils.getInstance().getResourceTable(tableCode);
        // An existing index record with the same resource table and field code stops creation;
        // only the field code passes through escapeSql.
        List<DynaBean> tableIndexInfoList=serviceTemplate.selectList("JE_CORE_TABLEINDEX", String.format("AND TABLEINDEX_RESOURCETABLE_ID = '%s' AND TABLEINDEX_FIELDCODE='%s'",resourceTable.getStr("JE_CORE_RESOURCETABLE_ID"),StringUtil.escapeSql(String.valueOf(dynaBean.getStr("TABLEINDEX_FIELDCODE")))));
        if(tableIndexInfoList!=null&&tableIndexInfoList.size()>0){
            toWrite(jsonBuilder.returnFailureJson("\"此索引已重复,无法创建!\""), param.getRequest(), param.getResponse());
            return;
        }
        DynaBean index = tableManager.createIndexByColumn(funcInfo, resourceTable, dynaBean.getStr("TABLEINDEX_FIELDCODE"), columnId);
        // A null result from createIndexByColumn is the only failure signal; otherwise the new
        // index bean is returned as JSON.
        if (index == null) {
            toWrite(jsonBuilder.returnFailureJson("\"创建索引失败！\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(index)), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 根据字段删除索引
     * @param param
     * @description  根据字段删除索引
     */
    @RequestMapping(value = "/removeIndexByColumn", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void removeIndexByColumn(MethodArgument param) {
        HttpServletRequest request=param.getRequest();
        String funcId=param.getFuncId();
        DynaBean dynaBean=param.getDynaBean();
        String columnId = request.getParameter("columnId");
        // Problems are reported as a string, and any non-empty text is sent back as the failure
        // message.
        String errors = tableManager.removeIndexByColumn(funcId, dynaBean.getStr("TABLEINDEX_FIELDCODE"), columnId);
        if (StringUtil.isNotEmpty(errors)) {
            toWrite(jsonBuilder.returnFailureJson("\"" + errors + "\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"索引已创建！\""), param.getRequest(), param.getResponse());
        }
    }

}
