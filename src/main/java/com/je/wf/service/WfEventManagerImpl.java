/*
 * Applies workflow-configured actions to a form record and to records related to it. The
 * list-based doSetChildFuncStatus writes an audit flag into related child tables one level at a
 * time, recursing along the function-relation tree. doInvokeProcessEvent copies the submit data
 * into one WfEventSubmitInfo and, for each event in order, either assigns fields and saves the
 * record through doSetTaskField, or calls a Spring bean method through doDiyServiceMethod.
 * doInvokeDiyEvent inserts a new record per custom event, with values drawn from the form record,
 * variables, templates and process columns. All database work goes through the two injected
 * templates.
 */
package com.je.wf.service;

import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.wf.processVo.DiyEventFieldInfo;
import com.je.wf.processVo.DiyEventInfo;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.processVo.WfEventSubmitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfEventManager")
public class WfEventManagerImpl implements WfEventManager {

    /**
     * Written to only when a process event has an empty execute strategy.
     */
    private static Logger logger = LoggerFactory.getLogger(WfEventManagerImpl.class);  //日志记录器

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Override
    public void doSetChildFuncStatus(String funcId,DynaBean dynaBean ,String audFlag) {

    }


    /**
     * 一级一级的设置功能关联子表数据的状态
     *
     * @param childrens
     * @param dynaBean
     * @param audFlag
     */
    public void doSetChildFuncStatus(List<DynaBean> childrens, DynaBean dynaBean, String audFlag) {
        // An empty list ends the recursion, so a function with no relations does nothing.
        if (childrens.size() > 0) {
            for (DynaBean funcRelation : childrens) {
                // whereSql and params grow together, one "?" per bound value, and stay in step at
                // every use below.
                String whereSql = "";
                List<Object> params = new ArrayList<Object>();
                //先查询关联字段，然后拼接where条件：子表关联字段等于本数据关联字段的值
                List<DynaBean> relatFields = serviceTemplate.selectList("JE_CORE_ASSOCIATIONFIELD", " and ASSOCIATIONFIELD_FUNCRELAT_ID='" + funcRelation.getStr("JE_CORE_FUNCRELATION_ID") + "'");
                for (DynaBean relatField : relatFields) {
                    // Only association fields flagged "1" become conditions, each taking its value
                    // from the parent's field. With two flagged fields A and B this gives " AND
                    // A=? AND B=?" and two params. If none is flagged, whereSql stays empty and
                    // the update covers the whole table.
                    if ("1".equals(relatField.getStr("ASSOCIATIONFIELD_WHERECON"))) {
                        whereSql += " AND " + relatField.getStr("ASSOCIATIONFIELD_CHIFIELDCODE") + "=?";
                        params.add(dynaBean.getStr(relatField.getStr("ASSOCIATIONFIELD_PRIFIELDCODE")));
                    }
                }

                String tableName = funcRelation.getStr("FUNCRELATION_TABLENAME");
                // audFlag is placed in the SQL text, while the relation values are bound through
                // params.
                String updateSql = " UPDATE " + tableName + " set SY_AUDFLAG='" + audFlag + "' where 1=1 " + whereSql;
                pcServiceTemplate.executeSql(updateSql, params.toArray());

                /**
                 * 再查询关联功能的字表，在调用现在一个方法
                 */
                DynaBean childFuncInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " and FUNCINFO_FUNCCODE='" + funcRelation.getStr("FUNCRELATION_CODE") + "' and FUNCINFO_NODEINFOTYPE='FUNC'");

                // A FUNC row must exist for the relation code, because childFuncInfo is
                // dereferenced without a null check.
                List<DynaBean> listChildrens = serviceTemplate.selectList("JE_CORE_FUNCRELATION", " and FUNCRELATION_FUNCINFO_ID='" + childFuncInfo.getStr("JE_CORE_FUNCINFO_ID") + "' AND SY_STATUS!='idit'");
                if (listChildrens.size() > 0) {
                    // The same condition and params select the child rows just updated, and each
                    // row becomes the parent for the next level.
                    List<DynaBean> lists = serviceTemplate.selectList(childFuncInfo.getStr("FUNCINFO_TABLENAME"), whereSql, params.toArray(), null);
                    for (DynaBean childBean : lists) {
                        doSetChildFuncStatus(listChildrens, childBean, audFlag);
                    }
                }
            }

        }
    }

    /**
     * 调用流程事件
     *
     * @param processInfo 流程信息
     * @param events      事件配置信息
     * @param tableName
     * @param dynaBean
     */
    @Override
    public void doInvokeProcessEvent(ProcessInfo processInfo, List<EventInfo> events, String tableName, DynaBean dynaBean, TaskSubmitInfo taskInfo) {
        // A null event list returns before taskInfo is read.
        if (events == null) {
            return;
        }
        // One instance is shared by every event in the loop and is what custom service methods
        // receive.
        WfEventSubmitInfo eventInfo = new WfEventSubmitInfo();

        eventInfo.setAssigeeCode(taskInfo.getAssigeeCode());
        eventInfo.setAssigeeId(taskInfo.getAssigeeId());
        eventInfo.setAssigeeName(taskInfo.getAssigeeName());
        eventInfo.setSubmitComments(taskInfo.getSubmitComments());
        eventInfo.setSubmitType(taskInfo.getSubmitType());
        eventInfo.setTargerTaskName(taskInfo.getTargerTaskName());
        eventInfo.setTargerTransition(taskInfo.getTargerTransition());
        eventInfo.setTaskId(taskInfo.getTaskId());
        eventInfo.setCurrentTaskName(taskInfo.getCurrentTaskName());
        eventInfo.setFuncCode(processInfo.getFuncCode());

        // Order matters: a SET_ASSIGNEE event replaces dynaBean with the updated record, so later
        // events see the saved values.
        for (EventInfo event : events) {
            String executeStrategy = event.getExecuteStratey();
            if (StringUtil.isNotEmpty(executeStrategy)) {
                // Strategy names are matched case-insensitively. "$TABLE_CODE$" tells the template
                // which table the bean belongs to.
                if ("SET_ASSIGNEE".equalsIgnoreCase(executeStrategy)) {
                    dynaBean.set("$TABLE_CODE$", tableName);
                    eventInfo.setDynaBean(dynaBean);

                    dynaBean.set("$TABLE_CODE$", tableName);
                    doSetTaskField(event.getFieldsConfig(), dynaBean, eventInfo);
                    // The returned bean is reassigned to the local variable. The next event hands
                    // that bean to eventInfo again.
                    dynaBean = serviceTemplate.update(dynaBean);

                } else if ("DIY".equalsIgnoreCase(executeStrategy)) {
                    dynaBean.set("$TABLE_CODE$", tableName);
                    eventInfo.setDynaBean(dynaBean);
                    doDiyServiceMethod(dynaBean, event, eventInfo);
                }
            } else {
                // An empty strategy is only logged. A non-empty strategy other than the two
                // handled ones is skipped without a message.
                logger.error("事件策略为空!");
            }
        }
    }

    /**
     * 执行生成待办类型事件
     *
     * @param diyEventInfos 自定义事件信息
     * @param tableName     表名
     * @param dynaBean      当前表达数据
     * @param taskInfo      提交信息
     */
    @Override
    public void doInvokeDiyEvent(List<DiyEventInfo> diyEventInfos, String tableName, DynaBean dynaBean, TaskSubmitInfo taskInfo) {
        // The primary key column limits each where-clause lookup to the current record.
        String pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableName);
        // These codes are written into the source bean before the field mapping, so templates can
        // refer to them like ordinary fields.
        String[] variables = new String[]{"@USER_CODE@", "@USER_ID@", "@USER_NAME@", "@DEPT_CODE@", "@DEPT_ID@", "@DEPT_NAME@", "@NOW_DATE@", "@NOW_TIME@", "@SUBMIT_COMENTS@"};

        for (DiyEventInfo event : diyEventInfos) {
            String tableCode = event.getTableCode();
            String whereSql = event.getWhereSql();

            //根据where条件查询 ，只能取单条
            if (StringUtil.isNotEmpty(whereSql)) {
                // String values are SQL-escaped before they are substituted into the configured
                // condition, so quotes in form data stay inside their literals.
                Map keyWordValues = new HashMap();
                for (Object item : dynaBean.getValues().entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    Object entryValue = entry.getValue();
                    keyWordValues.put(entry.getKey(), entryValue instanceof String ? StringUtil.escapeSql((String) entryValue) : entryValue);
                }
                whereSql = StringUtil.parseKeyWord(whereSql, keyWordValues.entrySet());
                // If the current record does not meet the condition, the event is skipped. If it
                // does, the fetched row replaces dynaBean for this event and for all events after
                // it.
                DynaBean found = serviceTemplate.selectOne(tableName, whereSql + " AND " + pkCode + "='" + StringUtil.escapeSql(dynaBean.getStr(pkCode)) + "'");
                if (found == null) {
                    continue;
                }
                dynaBean = found;
            }
            // Without a where condition, the record passed in is used as it is.
            if (dynaBean != null) {

                //事先将变量值写入，后续就可以直接判断
                for (String code : variables) {
                    if ("@SUBMIT_COMENTS@".equals(code)) {
                        dynaBean.set(code, taskInfo.getSubmitComments());
                    } else if ("@SUBMIT_TRAN@".equals(code)) {
                        dynaBean.set(code, taskInfo.getSubmitType());
                    } else {
                        dynaBean.set(code, StringUtil.codeToValue(code));
                    }
                }
                // This entry set includes the injected variable values and is the source for
                // "template" fields.
                Set<Map.Entry> values = dynaBean.getValues().entrySet();
                // The new record targets the event's table, which may differ from tableName.
                DynaBean bean = new DynaBean(tableCode, true);
                for (DiyEventFieldInfo fieldConfig : event.getFieldConfigs()) {
                    String fieldCode = fieldConfig.getField();
                    String type = fieldConfig.getType();
                    String value = fieldConfig.getValue();
                    // A blank field code is ignored. A blank value is stored unchanged, whatever
                    // its type. For example, type "field" with value "NAME" copies the source
                    // record's NAME column.
                    if (StringUtil.isNotEmpty(fieldCode)) {
                        if (StringUtil.isNotEmpty(value)) {
                            if ("field".equals(type)) {
                                //逻辑去查找dynaBean是否存在
                                value = dynaBean.getStr(value);
                            } else if ("variable".equals(type)) {
                                //逻辑判断是否是变量
                                if ("@SUBMIT_COMENTS@".equals(value)) {
                                    value = taskInfo.getSubmitComments();
                                } else if ("@SUBMIT_TRAN@".equals(value)) {
                                    value = taskInfo.getSubmitType();
                                } else {
                                    value = StringUtil.codeToValue(value);
                                }
                            } else if ("template".equals(type)) {
                                //获取模板信息
                                value = StringUtil.parseKeyWord(value, values);
                            }
                        }
                        //到这里值已经取到了，下面就设置值
                        bean.set(fieldCode, value);
                    }
                }
                dynaBean.set("$TABLE_CODE$", tableName);
                serviceTemplate.buildModelCreateInfo(bean);
                // Unless the flag is "NOSTATUS", the new record copies the process definition,
                // instance and approver columns, which ties it to the same process run.
                if (!"NOSTATUS".equals(event.getAudFlag())) {
                    bean.set("SY_PDID", dynaBean.get("SY_PDID"));
                    bean.set("SY_PIID", dynaBean.get("SY_PIID"));

                    bean.set("SY_PREAPPROVUSERS", dynaBean.get("SY_PREAPPROVUSERS"));
                    bean.set("SY_APPROVEDUSERS", dynaBean.get("SY_APPROVEDUSERS"));
                    bean.set("SY_STARTEDUSER", dynaBean.get("SY_STARTEDUSER"));
                    bean.set("SY_STARTEDUSERNAME", dynaBean.get("SY_STARTEDUSERNAME"));
                    bean.set("SY_APPROVEDUSERNAMES", dynaBean.get("SY_APPROVEDUSERNAMES"));
                    bean.set("SY_PREAPPROVUSERNAMES", dynaBean.get("SY_PREAPPROVUSERNAMES"));
                }
                // The event's flag is written in every case, including the literal "NOSTATUS".
                bean.set("SY_AUDFLAG", event.getAudFlag());
                serviceTemplate.insert(bean);
            }
        }
    }


    /**
     * 设置变量到dynaBean中
     */
    @Override
    public void doSetTaskField(String assignmentField, DynaBean dynaBean, WfEventSubmitInfo eventInfo) {
        // The format is "values,fieldNames", each part split on "~". For
        // "@SUBMIT_COMENTS@~'A',REMARK~TYPE", REMARK gets the submit comments and TYPE gets A. A
        // string without a comma changes nothing.
        if (StringUtil.isNotEmpty(assignmentField)) {
            String[] fields = assignmentField.split(",");
            if (fields.length > 1) {
                //第一个是关联的字段关联值和第二个来显示的显示值对象的code
                String[] values = fields[0].split("~");
                String[] fieldNames = fields[1].split("~");

                for (int i = 0; i < fieldNames.length; i++) {
                    String fieldName = fieldNames[i];
                    // A field name with no matching value position gets an empty string.
                    String value = StringUtil.getDefaultValue(i < values.length ? values[i] : "", "");
                    // Any value containing "@" is treated as a variable. Codes other than the two
                    // submit codes are resolved through codeToValue.
                    if (value.indexOf("@") >= 0) {
                        if (value.equals("@SUBMIT_COMENTS@")) {
                            dynaBean.setStr(fieldName, eventInfo.getSubmitComments());
                        } else if (value.equals("@SUBMIT_TRAN@")) {
                            dynaBean.setStr(fieldName, eventInfo.getSubmitType());
                        } else {
                            value = StringUtil.codeToValue(value);
                            dynaBean.setStr(fieldName, value);
                        }
                    } else if (value.indexOf("'") >= 0) {
                        // Single quotes mark a literal and are stripped, so 'A' is stored as A.
                        value = value.replaceAll("'", "");
                        dynaBean.setStr(fieldName, value);
                    } else {
                        dynaBean.set(fieldName, value);
                    }
                }
            }
        }
    }

    /**
     * 执行自定义事件
     *
     * @param dynaBean  当前表单数据
     * @param event     自定义事件信息
     * @param eventInfo 提交时的审批信息
     */
    @Override
    public void doDiyServiceMethod(DynaBean dynaBean, EventInfo event, WfEventSubmitInfo eventInfo) {
        // Bean name, method name and parameter mode must all be set, otherwise a PlatformException
        // carrying the event, record and submit info is thrown.
        if (StringUtil.isNotEmpty(event.getServiceBean()) && StringUtil.isNotEmpty(event.getServiceMethod()) && StringUtil.isNotEmpty(event.getMethodParam())) {
            Object bean = SpringContextHolder.getBean(event.getServiceBean());
            if (bean != null) {
                Object[] params = null;
                // "EVENT_PARAM" passes the shared submit info, "NULL_PARAM" passes no arguments,
                // and any other mode throws.
                if ("EVENT_PARAM".equals(event.getMethodParam())) {
                    params = new Object[]{
                            eventInfo
                    };
                } else if ("NULL_PARAM".equals(event.getMethodParam())) {
                    params = new Object[]{
                    };
                } else {
                    throw new PlatformException("执行自定义事件出错，参数类型未找到!", PlatformExceptionEnum.JE_WF_EVENT_EXECUTEDIY_EROOR, new Object[]{event, dynaBean, eventInfo});
                }

                // The method is looked up by name on the bean. It reaches the form record only
                // through eventInfo's DynaBean, which the caller sets first.
                ReflectionUtils.getInstance().invokeMethod(bean, event.getServiceMethod(), params);
            } else {
                throw new PlatformException("执行自定义事件出错，未找到【" + event.getServiceBean() + "】的实例!", PlatformExceptionEnum.JE_WF_EVENT_EXECUTEDIY_EROOR, new Object[]{event, dynaBean, eventInfo});
            }
        } else {
            throw new PlatformException("执行自定义事件出错，配置信息有误!", PlatformExceptionEnum.JE_WF_EVENT_EXECUTEDIY_EROOR, new Object[]{event, dynaBean, eventInfo});
        }
    }

}
