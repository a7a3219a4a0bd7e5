package com.je.wf.service;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.BatchTaskInfo;
import com.je.wf.processVo.ChildProcessInfo;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.WfTaskInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryComment;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfTaskJobManager")
public class WfTaskJobManagerImpl implements WfTaskJobManager {
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private WfInfoManager wfInfoManager;
    @Autowired
    private WfServiceTemplate wfServiceTemplate;
    @Autowired
    private UserManager userManager;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ExecutionService executionService;

    /**
     * 构建任务的处理人、传阅、会签及批量任务历史信息
     */
    public JSONObject buildHistoryTask(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskImpl task, EndUser currentUser,DynaBean dynaBean) {
        JSONObject returnObj=new JSONObject();
        JSONArray assgines=new JSONArray();
        JSONArray rounds=new JSONArray();
        JSONObject countersignInfos=new JSONObject();
        JSONArray historys=new JSONArray();
        JSONObject batchInfos=new JSONObject();
        List<HistoryComment> historyComments = null;


        String piid=dynaBean.getStr("SY_PIID");

        if("batchtask".equals(taskNodeInfo.getType())){
            String batchStr=(String) executionService.getVariable(piid,"PI_BATCH");
            BatchTaskInfo batchTaskInfo=wfInfoManager.buildBatchInfo(taskNodeInfo,batchStr);

            batchInfos.put("userIds","");
            batchInfos.put("userNames","");
            // The userNames array is indexed in step with userIds, so it must be at least as long.
            if(batchTaskInfo.getUserIds()!=null){
                for(int i=0;i<batchTaskInfo.getUserIds().length;i++){
                    JSONObject userObj=new JSONObject();
                    userObj.put("text",batchTaskInfo.getUserNames()[i]);
                    userObj.put("id",batchTaskInfo.getUserIds()[i]);
                    assgines.add(userObj);
                }
                batchInfos.put("userIds",StringUtil.buildSplitString(batchTaskInfo.getUserIds(),","));
                batchInfos.put("userNames",StringUtil.buildSplitString(batchTaskInfo.getUserNames(),","));
            }
            batchInfos.put("sort",batchTaskInfo.getSort());

            // Only comments whose userId ends in "_batchtask" count as batch history. Each message
            // is parsed as a JSON object, and an empty message is skipped.
            if(historyComments==null){
                historyComments = taskService.getTaskComments(task.getId());
            }
            for(HistoryComment historyComment : historyComments){
                String userId=historyComment.getUserId();
                if(StringUtil.isNotEmpty(userId)&&userId.endsWith("_"+"batchtask")){
                    String msgStr=historyComment.getMessage();
                    if(StringUtil.isNotEmpty(msgStr)){
                        JSONObject obj=JSONObject.fromObject(msgStr);
                        historys.add(obj);
                    }
                }
            }
        }else if("countersign".equals(taskNodeInfo.getType())){
            String countersignStr=(String) executionService.getVariable(piid,"PI_COUNTERSIGN");
            CountersignInfo countersignInfo=wfInfoManager.buildCountersignInfo(taskNodeInfo,countersignStr);

            countersignInfos.put("countersignAssgineId",countersignInfo.getCountersignAssgineId());
            countersignInfos.put("countersignAssgineName",countersignInfo.getCountersignAssgineName());
            countersignInfos.put("countersignOrder",countersignInfo.getCountersignOrder());
            countersignInfos.put("countersignProportion",countersignInfo.getCountersignProportion());
            countersignInfos.put("countersignType",countersignInfo.getCountersignType());

            // Both keys default to "" so the output always contains them, even when no countersign
            // users are set.
            countersignInfos.put("countersignUserIds","");
            countersignInfos.put("countersignUserNames","");

            if(countersignInfo.getCountersignUserIds()!=null){
                for(int i=0;i < countersignInfo.getCountersignUserIds().length; i++){
                    JSONObject userObj=new JSONObject();
                    userObj.put("text",countersignInfo.getCountersignUserNames()[i]);
                    userObj.put("id",countersignInfo.getCountersignUserIds()[i]);
                    assgines.add(userObj);
                }
                countersignInfos.put("countersignUserIds",StringUtil.buildSplitString(countersignInfo.getCountersignUserIds(),","));
                countersignInfos.put("countersignUserNames",StringUtil.buildSplitString(countersignInfo.getCountersignUserNames(),","));
            }

            countersignInfos.put("countersignAll",taskNodeInfo.getCountersignAll());

            if(historyComments==null){
                historyComments = taskService.getTaskComments(task.getId());
            }
            for(HistoryComment historyComment : historyComments){
                String userId=historyComment.getUserId();
                if(StringUtil.isNotEmpty(userId)&&userId.endsWith("_"+"countersign")){
                    String msgStr=historyComment.getMessage();
                    if(StringUtil.isNotEmpty(msgStr)){
                        JSONObject obj=JSONObject.fromObject(msgStr);
                        historys.add(obj);
                    }
                }
            }
        }else{
            String taskAssgine=task.getAssignee();
            if(StringUtil.isNotEmpty(taskAssgine)){
                // A task's assignee can be a comma-separated list of user ids. Ids that do not
                // match a user are skipped silently.
                String[] userIds=taskAssgine.split(",");
                for(String userId:userIds){
                    DynaBean user=userManager.getUserById(userId);
                    if(user!=null){
                        JSONObject userObj=new JSONObject();
                        userObj.put("text",user.getStr("USERNAME"));
                        userObj.put("id",user.getStr("USERID"));
                        assgines.add(userObj);
                    }
                }
            }
        }

        // Round history comes from comments whose userId ends in "_ROUND". The comments are only
        // fetched when the node has round settings.
        if(taskNodeInfo.getRoundInfos().size()>0){
            if(historyComments==null){
                historyComments = taskService.getTaskComments(task.getId());
            }
            for(HistoryComment historyComment : historyComments){
                String userId=historyComment.getUserId();
                if(StringUtil.isNotEmpty(userId)&&userId.endsWith("_"+"ROUND")){
                    String msgStr=historyComment.getMessage();
                    if(StringUtil.isNotEmpty(msgStr)){
                        JSONObject obj=JSONObject.fromObject(msgStr);
                        rounds.add(obj);
                    }
                }
            }
        }

        returnObj.put("assgines",assgines);
        returnObj.put("rounds",rounds);
        returnObj.put("countersignInfos",countersignInfos);
        returnObj.put("historys",historys);
        returnObj.put("batchInfos",batchInfos);

        return returnObj;
    }

    /**
     * 基础数据构造
     */
    private Map<String, Object> buildTemplateValues(ProcessInfo processInfo, DynaBean dynaBean) {
        Map<String, Object> values = new HashMap<String, Object>();
        // The column list comes from the resource table metadata for the process's table code, so
        // fields that are not columns are left out.
        DynaBean resourceTable = BeanUtils.getInstance().getResourceTable(processInfo.getTableCode());
        List<DynaBean> columns = (List) resourceTable.get("$TABLECOLUMNS$");
        for (DynaBean column : columns) {
            String fieldCode = column.getStr("TABLECOLUMN_CODE");
            values.put("bean." + fieldCode, dynaBean.getStr(fieldCode, ""));
        }
        values.put("processName", processInfo.getProcessName());
        values.put("taskName", "");
        values.put("taskId", "");
        values.put("funcName", processInfo.getFuncName());
        values.put("tableCode", processInfo.getTableCode());
        values.put("funcCode", processInfo.getFuncCode());
        values.put("createTime", DateUtils.formatDateTime(new Date()));
        values.put("pkValue", dynaBean.getPkValue());
        values.put("pdid", dynaBean.getStr("SY_PDID"));
        values.put("piid", dynaBean.getStr("SY_PIID"));
        return values;
    }

    @Override
    public void doSubmitChildProcess(DynaBean dynaBean, TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, EndUser currentUser) {
        Map defaultVals = buildChildProcessVals(processInfo, dynaBean, currentUser);
        if (taskNodeInfo.getDoWfChild()) {
            //如果存在子流程发起
            for (ChildProcessInfo childProcessInfo : taskNodeInfo.getChildProcessInfos()) {
                String tableCode = childProcessInfo.getTableCode();
                childProcessInfo.getPkCode();
                String whereSql = childProcessInfo.getWhereSql();
                if (StringUtil.isNotEmpty(whereSql)) {
                    whereSql = StringUtil.parseKeyWord(whereSql, defaultVals.entrySet());
                }
                // If the where clause is empty, the query is sent unfiltered, so every row of the
                // child table is a candidate.
                List<DynaBean> lists = serviceTemplate.selectList(tableCode, whereSql);

                //发起子流程逻辑
                String pdid = wfServiceTemplate.getLastVersionProcess(childProcessInfo.getProcessKey());
                ProcessInfo childProcess = ProcessVoBuilder.getProcess(pdid);
                TaskNodeInfo firstTaskNode = childProcess.getTaskNode(childProcess.getFirstTaskNode());
                String targerTaskName = firstTaskNode.getAfterTaskNames();
                // If the first node leads to more than one task, only the first target name listed
                // is used when auto-submitting.
                if (targerTaskName.split(",").length > 1) {
                    targerTaskName = targerTaskName.split(",")[0];
                }
                for (DynaBean childBean : lists) {
                    String audFlag = childBean.getStr("SY_AUDFLAG");
                    // Only child rows that have never been started (NOSTATUS) get a new process.
                    // Rows that are running or ended are left unchanged.
                    if ("NOSTATUS".equals(audFlag)) {
                        WfTaskInfo taskInfo = new WfTaskInfo();
                        taskInfo.setTargerTaskName(targerTaskName);
                        taskInfo.setSubmitComments(" ");//无信息
                        //生成执行人
                        List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(childBean.getPkValue(), pdid, childBean.getStr("SY_PIID"), firstTaskNode.getName(), targerTaskName, "{}", true, currentUser, new JSONObject());
                        List<DynaBean> users = new ArrayList<DynaBean>();

                        for (JSONTreeNode node : assigneeList) {
                            DynaBean u = new DynaBean("JE_CORE_ENDUSER", true);
                            u.set("USERID", node.getNodeInfo());
                            u.set("USERCODE", node.getCode());
                            u.set("USERNAME", node.getText());
                            users.add(u);
                        }

                        Map<String, List<DynaBean>> subusers = new HashMap<String, List<DynaBean>>();
                        subusers.put(targerTaskName, users);
                        taskInfo.setSubmitUsers(subusers);

                        // The last argument is false. How doSponsorProcess uses that flag is not
                        // visible here.
                        wfServiceTemplate.doSponsorProcess(childBean, childProcessInfo.getProcessKey(), currentUser, taskInfo, false);
                    }
                }
            }
        }
    }

    @Override
    public void doCallChildProcess(DynaBean dynaBean, TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, EndUser currentUser) {
        Map defaultVals = buildChildProcessVals(processInfo, dynaBean, currentUser);
        if (taskNodeInfo.getDoWfChild()) {
            for (ChildProcessInfo childProcessInfo : taskNodeInfo.getChildProcessInfos()) {
                String tableCode = childProcessInfo.getTableCode();
                childProcessInfo.getPkCode();
                String whereSql = childProcessInfo.getWhereSql();
                if (StringUtil.isNotEmpty(whereSql)) {
                    whereSql = StringUtil.parseKeyWord(whereSql, defaultVals.entrySet());
                }
                List<DynaBean> lists = serviceTemplate.selectList(tableCode, whereSql);
                // Every child row the where clause selects gets reset to NOSTATUS and saved,
                // whatever its state was. Running this twice only repeats the reset.
                for (DynaBean childBean : lists) {
                    String audFlag = childBean.getStr("SY_AUDFLAG");
                    // A WAIT instance is removed through the engine's cascading delete. NOSTATUS
                    // rows were never started, so they skip deletion and are only reset below.
                    if ("WAIT".equals(audFlag)) {
                        executionService.deleteProcessInstanceCascade(childBean.getStr("SY_PIID"));
                    } else if (!"NOSTATUS".equals(audFlag)) {
                        List<String> delsSqls = new ArrayList<String>();
                        delsSqls.add(" DELETE FROM JBPM4_HIST_DETAIL WHERE HTASK_ IN (SELECT DBID_ FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}'))");
                        delsSqls.add(" DELETE FROM JBPM4_HIST_VAR WHERE HTASK_ IN (SELECT DBID_ FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}'))");
                        delsSqls.add(" DELETE FROM JBPM4_HIST_ACTINST WHERE HPROCI_ IN (SELECT DBID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}')");
                        delsSqls.add(" DELETE FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}')");
                        delsSqls.add(" DELETE FROM  JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}' ");

                        // Only an instance that has not ended still has runtime rows (variables,
                        // participations, tasks, execution). An ENDED instance only has history
                        // rows to remove.
                        if (!"ENDED".equals(audFlag)) {//进行中
                            delsSqls.add(" DELETE FROM JBPM4_VARIABLE WHERE EXECUTION_ IN (SELECT DBID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}') ");
                            delsSqls.add(" DELETE FROM JBPM4_PARTICIPATION WHERE TASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE (SUPERTASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}')) OR EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}'))) ");

                            if ("MYSQL".equals(PCDaoTemplateImpl.DBNAME)) {
                                //MySQL不允许在删除语句的子查询中引用同一张表，先查出任务主键
                                List<Map> dbIds = pcServiceTemplate.queryMapBySql("SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}')"
                                        .replace("{@PIID@}", String.valueOf(escapeSqlValue(childBean.getStr("SY_PIID")))));
                                List<String> dbArray = new ArrayList<String>();
                                if (dbIds != null) {
                                    for (Map dbId : dbIds) {
                                        String dbId_ = dbId.get("DBID_") + "";
                                        dbArray.add(dbId_);
                                    }
                                }
                                // With no tasks found, "IN ()" would be invalid SQL, so the
                                // child-task delete is left out.
                                if (!dbArray.isEmpty()) {
                                    delsSqls.add(" DELETE FROM JBPM4_TASK WHERE SUPERTASK_ IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(dbArray)) + ") ");
                                }
                            } else {
                                delsSqls.add(" DELETE FROM JBPM4_TASK WHERE SUPERTASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}'))");
                            }
                            delsSqls.add(" DELETE FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}')");
                            delsSqls.add(" DELETE  FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}'");
                        }
                        // Each statement above has the {@PIID@} placeholder replaced with the
                        // escaped child instance id. They run in list order: history details and
                        // variables first, then activity instances, tasks and the history process
                        // instance, and then runtime rows if the instance is still running.
                        Map vals = new HashMap<String, String>();
                        vals.put("@PIID@", escapeSqlValue(childBean.getStr("SY_PIID")));
                        Set<Map.Entry> ddSet = vals.entrySet();
                        for (String delSql : delsSqls) {
                            pcServiceTemplate.executeSql(StringUtil.parseKeyWord(delSql, ddSet));
                        }
                    }
                    //清空流程相关字段，重置为未启动状态
                    childBean.set("SY_APPROVEDUSERS", "");
                    childBean.set("SY_APPROVEDUSERNAMES", "");
                    childBean.set("SY_PREAPPROVUSERS", "");
                    childBean.set("SY_PREAPPROVUSERNAMES", "");
                    childBean.set("SY_STARTEDUSER", "");
                    childBean.set("SY_STARTEDUSERNAME", "");
                    childBean.set("SY_WARNFLAG", "0");
                    childBean.set("SY_LASTFLOWUSER", "");
                    childBean.set("SY_WFWARN", "");
                    childBean.set("SY_LASTFLOWUSERID", "");
                    childBean.set("SY_AUDFLAG", "NOSTATUS");
                    childBean.set("SY_PDID", "");
                    childBean.set("SY_PIID", "");
                    serviceTemplate.update(childBean);
                }
            }
        }
    }

    @Override
    public void doEndChildProcess(DynaBean dynaBean, TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, EndUser currentUser) {
        Map defaultVals = buildChildProcessVals(processInfo, dynaBean, currentUser);
        if (taskNodeInfo.getDoWfChild()) {
            for (ChildProcessInfo childProcessInfo : taskNodeInfo.getChildProcessInfos()) {
                String tableCode = childProcessInfo.getTableCode();
                childProcessInfo.getPkCode();
                String whereSql = childProcessInfo.getWhereSql();
                if (StringUtil.isNotEmpty(whereSql)) {
                    whereSql = StringUtil.parseKeyWord(whereSql, defaultVals.entrySet());
                }
                List<DynaBean> lists = serviceTemplate.selectList(tableCode, whereSql);
                for (DynaBean childBean : lists) {
                    String audFlag = childBean.getStr("SY_AUDFLAG");
                    //只结束正在进行中的单据
                    if (!"NOSTATUS".equals(audFlag) && !"ENDED".equals(audFlag) && !"SUSPEND".equals(audFlag)) {
                        wfServiceTemplate.doEndProcess(childBean, "已完成", currentUser);
                    }
                }
            }
        }
    }

    /**
     * Builds the values that replace keywords in a child process's configured where clause: the
     * parent bean's fields, plus process, current user, department and time keywords.
     */
    private Map buildChildProcessVals(ProcessInfo processInfo, DynaBean dynaBean, EndUser currentUser) {
        Map values = new HashMap<String, String>();
        // The bean's own field values go in first, so the @...@ keys added below take precedence
        // if a field has the same name.
        values.putAll(dynaBean.clone().getValues());
        Date nowDate = new Date();
        values.put("@PROCESS_NAME@", processInfo.getProcessName());
        values.put("@PROCESS_NAME_EN@", processInfo.getProcessEnName());
        values.put("@USER_NAME@", currentUser.getUsername());
        values.put("@USER_CODE@", currentUser.getUserCode());
        values.put("@USER_ID@", currentUser.getUserId());
        values.put("@DEPT_NAME@", currentUser.getDeptName());
        values.put("@DEPT_CODE@", currentUser.getDeptCode());
        values.put("@DEPT_ID@", currentUser.getDeptId());
        values.put("@NOW_TIME@", DateUtils.formatDateTime(nowDate));
        values.put("@NOW_DATE@", DateUtils.formatDate(nowDate));
        // Every String value, including the copied bean fields, is escaped because these values
        // are inserted into configured where clauses. Values that are not Strings are left as they
        // are.
        for (Object entryObj : values.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (entry.getValue() instanceof String) {
                entry.setValue(escapeSqlValue((String) entry.getValue()));
            }
        }
        return values;
    }

    /**
     * Makes a value safe to place inside a single-quoted SQL literal. A quote is doubled, so
     * O'Neil becomes O''Neil. On MySQL a backslash is also doubled first, because MySQL treats it
     * as an escape character. A null value is returned as null.
     */
    private String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        String escaped = value;
        // Backslashes are escaped before quotes. Doing it the other way round would still work,
        // but doubling backslashes first keeps the quote doubling from being affected.
        if ("MYSQL".equals(PCDaoTemplateImpl.DBNAME)) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped.replace("'", "''");
    }

    /**
     * Stores the activity names of the given tasks in SY_CURRENTTASK, joined with commas. An empty
     * list gives whatever buildSplitString returns for an empty array.
     */
    private void setCurrentTask(List<Task> tasks, DynaBean dynaBean) {
        String[] taskNames = new String[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) {
            taskNames[i] = tasks.get(i).getActivityName();
        }
        dynaBean.set("SY_CURRENTTASK", StringUtil.buildSplitString(taskNames, ","));
    }
}
