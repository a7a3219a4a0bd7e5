package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.json.JSONObject;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.ProcessInstanceQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfTaskJobManager")
public class WfTaskJobManagerImpl implements WfTaskJobManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private WfEventManager wfEventManager;
    @Autowired
    private WfHistoryManager wfHistoryManager;
    @Autowired
    private WfInfoManager wfInfoManager;
    @Autowired
    private WfMessageManager wfMessageManager;
    @Autowired
    private WfExecuteService wfExecuteService;
    @Autowired
    private UserManager userManager;
    @Autowired
    private PortalManager portalManager;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ExecutionService executionService;

    /**
     * 提交发送给预定义节点
     */
    @Override
    public void doUserDiy(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        //预定义分配人员
        String diyAssgineId = processInfo.getAdminId();
        String diyAssgineName = processInfo.getAdminName();
        // When no admin is configured, or it is "PROCESS_STARTED", the process owner stored in
        // PI_OWNER is used instead. If that user cannot be found, the id keeps its previous value.
        if (StringUtil.isEmpty(diyAssgineId) || "PROCESS_STARTED".equals(diyAssgineId)) {
            //启动流程的人
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            DynaBean user = userManager.getUserById(piOwner);
            if (user != null) {
                diyAssgineId = user.getStr("USERID");
                diyAssgineName = user.getStr("USERNAME");
            }
        }
        // Only an empty id is rejected here, so an id that was not replaced above still passes
        // this check.
        if (StringUtil.isEmpty(diyAssgineId)) {
            throw new PlatformException("预定义的处理人未找到,请查看原因", PlatformExceptionEnum.JE_WF_DIYASSGINEE_NOUSER_EROOR, new Object[]{taskInfo, dynaBean});
        }
        JSONObject hisotryInfo = buildHistoryTask(processInfo, taskNodeInfo, task, currentUser, dynaBean);
        String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
        JSONObject historyValues = new JSONObject();
        if (StringUtil.isNotEmpty(historyStr)) {
            historyValues = JSONObject.fromObject(historyStr);
        }
        // History is keyed by activity name, so a second submit from the same activity overwrites
        // the earlier entry.
        historyValues.put(task.getActivityName(), hisotryInfo);
        executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        // The task is completed before the USERDIY_TASK lookup on the next line, because that task
        // is only looked up after the "to_userdiy" transition has been taken.
        taskService.completeTask(taskInfo.getTaskId(), "to_userdiy");
        //找到用户分配任务的节点
        TaskImpl userAssgineTask = (TaskImpl) findActivityTask(piid, "USERDIY_TASK", false);
        // A comment detail is recorded only when the details are present and not an empty JSON
        // array.
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkCode), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), taskNodeInfo.getType(), "to_circular", taskInfo.getCommentDetails(), "");
        }
        if (userAssgineTask == null) {
            throw new PlatformException("寻找预定义节点失败，请查看原因", PlatformExceptionEnum.JE_WF_DIYASSGINEE_NOTASK_EROOR, new Object[]{taskInfo, dynaBean});
        }
        taskService.assignTask(userAssgineTask.getId(), diyAssgineId);
        JSONObject obj = new JSONObject();
        obj.put("task", taskNodeInfo.getName());
        obj.put("next", taskNodeInfo.getAfterTaskNames());
        // The form resource name holds a small JSON object, for example
        // {"task":"Review","next":...}. doNextUserDiy later reads "task" from it to find the node
        // that sent the flow here, so the key names must stay in step with that method.
        userAssgineTask.setFormResourceName(obj.toString());
        preapprovInfo.put(diyAssgineId, diyAssgineName);
        msgContents.add("指定预定义(" + diyAssgineName + ")");
        tasks.add(userAssgineTask);
        // Warnings of the finished task are removed only when its node defines any.
        if (taskNodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        setCurrentTask(tasks, dynaBean);
        // The record now waits on the predefined assignee, so the flag and the returned audFlag
        // are both WAIT.
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
        dynaBean.set("SY_WARNFLAG", "0");
        // The record is saved first. Only afterwards is the view table row loaded, and that row is
        // used for the returned bean, events and messages.
        dynaBean = serviceTemplate.update(dynaBean);
        returnObj.put("emptyPDID", false);
        // Full form info is loaded into the response only when the caller asks for it.
        if (isReturn) {
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkCode), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            // The view row does not carry the base table code, so it is added under $TABLE_CODE$
            // for later consumers.
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        messageUser.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            messageUser.add(preapprovUserId);
        }
        // Splitting a blank approver list still yields one empty entry, so the set can hold an
        // empty string next to the real ids. The set removes duplicates between the submitter,
        // pre-approvers and approvers.
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            messageUser.add(approvedUserId);
        }
        // Each distinct user gets one WF refresh push.
        for (String userId : messageUser) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //提交完成后，调用事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
        //发送消息提醒
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * 提交跳转
     */
    @Override
    public void doNextUserDiy(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        String diyObjStr = task.getFormResourceName();
        JSONObject diyObj = JSONObject.fromObject(diyObjStr);
        String taskName = diyObj.getString("task");
        // The incoming node info is replaced by the node recorded in the task's JSON. Events, type
        // checks and messages below therefore belong to the node that started the predefined step,
        // not to the predefined task itself.
        taskNodeInfo = processInfo.getTaskNode(taskName);
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<EventInfo> eventInfos = taskNodeInfo.getEvents("SUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // The row is re-read after the events so that later steps work on the stored record
            // rather than the earlier in-memory bean.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkCode));
        }
        //设置决策分支
        if ("decision".equals(taskNodeInfo.getType())) {
            // The decision variable is written before completeTask so that it is already present
            // when the engine leaves this node.
            executionService.setVariable(piid, "PI_TARGER_TRANSITION", taskInfo.getTargerTransition());
        }
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_" + taskInfo.getTargerTaskName());
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(processInfo.getTableCode(), dynaBean.getStr(pkCode), piid, taskInfo.getTaskId(), taskNodeInfo.getType(), taskInfo.getSubmitType(), taskInfo.getCommentDetails(), "");
        }
        //结束子流程
        doEndChildProcess(dynaBean, taskNodeInfo, processInfo, currentUser);
        eventInfos = taskNodeInfo.getEvents("SUBMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // Same re-read as before the submit, done after the after-submit events.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkCode));
        }
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        ProcessInstanceQuery piQuery = executionService.createProcessInstanceQuery();
        // The instance can be null here if completing the task ended the process. It is passed on
        // as it is.
        ProcessInstance pi = piQuery.processInstanceId(piid).uniqueResult();
        if ("fork".equals(taskNodeInfo.getType())) {
            //设置聚合等待数量
            executionService.setVariable(piid, taskNodeInfo.getName() + "_JOIN_SIZE", taskInfo.getTargerTaskName().split(",").length);
        }
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        // This call fills the approver maps, message contents and task list that are used below
        // for pushes, events and messages.
        doSubmitTaskAssgine(processInfo, pi, approvedInfo, preapprovInfo, msgContents, tasks, "", false, true, taskNodeInfo, taskInfo, returnObj, task, dynaBean, currentUser, isReturn);
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        messageUser.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            messageUser.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            messageUser.add(approvedUserId);
        }
        for (String userId : messageUser) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //提交完成后，调用事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
        //发送消息提醒
        wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
    }

    /**
     * 提交发送给流程
     */
    @Override
    public void doCallUserDiy(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        String targerTaskName = taskInfo.getTargerTaskName();
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        // The task is completed first so that the target activity's task exists for the lookup
        // below.
        taskService.completeTask(taskInfo.getTaskId(), "to_" + targerTaskName);
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkCode), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), taskNodeInfo.getType(), "to_circular", taskInfo.getCommentDetails(), "");
        }
        Task newTask = findActivityTask(piid, targerTaskName, false);
        // If no task exists for the named target activity, the call fails instead of leaving the
        // record without a current task.
        if (newTask == null) {
            throw new PlatformException("未找到活动节点[" + targerTaskName + "]", PlatformExceptionEnum.JE_WF_DIYASSGINEE_NOTASK_EROOR, new Object[]{taskInfo, dynaBean});
        }
        TaskNodeInfo newTaskNodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        // History, message text and pre-approvers are taken from the node info of the newly
        // created task, not from the submitting node.
        doHistoryTask(processInfo, newTaskNodeInfo, (TaskImpl) newTask, currentUser, dynaBean, msgContents, preapprovInfo);
        setCurrentTask(tasks, dynaBean);
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
        dynaBean.set("SY_WARNFLAG", "0");
        dynaBean = serviceTemplate.update(dynaBean);
        returnObj.put("emptyPDID", false);
        if (isReturn) {
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkCode), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        messageUser.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            messageUser.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            messageUser.add(approvedUserId);
        }
        for (String userId : messageUser) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //提交完成后，调用事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        //发送消息提醒
        wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * 提交流程结束
     */
    @Override
    public void doEndProcess(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        //结束子流程
        doEndChildProcess(dynaBean, taskNodeInfo, processInfo, currentUser);
        approvedInfo.put(currentUser.getId(), currentUser.getUsername());
        // The task is assigned to the current user before it is completed, so the completion is
        // recorded against the submitter.
        taskService.assignTask(task.getId(), currentUser.getUserId());
        taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
        ProcessInstanceQuery piQuery = executionService.createProcessInstanceQuery();
        ProcessInstance pi = piQuery.processInstanceId(piid).uniqueResult();
        // A missing instance after completion means the process has ended. Any other result is
        // treated as a failed end and raises an error.
        if (null == pi) {
            wfMessageManager.delWarnByPiid(piid);
            List<EventInfo> eventInfos = processInfo.getEvents("WF_ENDED");
            if (eventInfos != null && eventInfos.size() > 0) {
                wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
                dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkCode));
            }
            // Custom end events run only when the process defines some.
            if (processInfo.getDiyEventInfos().size() > 0) {
                wfEventManager.doInvokeDiyEvent(processInfo.getDiyEventInfos(), tableCode, dynaBean, taskInfo);
            }
            dynaBean.setStr("SY_AUDFLAG", "ENDED");
            // The child function status is set to ENDED together with the record's own flag.
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "ENDED");
            returnObj.put("audFlag", "ENDED");
            // At least one end node must be configured, or get(0) fails. When there are several
            // end nodes, the one actually reached is looked up by name from the history.
            TaskNodeInfo endTask = (TaskNodeInfo) processInfo.getEndTaskNodes().get(0);
            if (processInfo.getEndTaskNodes().size() > 1) {
                String endTaskName = wfHistoryManager.getProcessEndName(piid);
                endTask = processInfo.getEndTask(endTaskName);
            }
            // The field settings of the chosen end node are applied to the record before it is
            // saved.
            wfEventManager.doSetTaskField(endTask.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
            dynaBean.set("SY_CURRENTTASK", "已结束");
            // The last-flow fields are copied from the pre-approval fields before
            // doProcessApprovInfo rewrites those fields further down, so this order matters.
            dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
            dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
            JSONObject lastSubmitObj = new JSONObject();
            lastSubmitObj.put("userName", currentUser.getUsername());
            lastSubmitObj.put("userId", currentUser.getUserId());
            lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
            lastSubmitObj.put("comment", taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            dynaBean.set("SY_WARNFLAG", "0");
            dynaBean = serviceTemplate.update(dynaBean);
            if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
                dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
            }
            messageUser.add(currentUser.getUserId());
            for (String preapprovUserId : preapprovInfo.keySet()) {
                messageUser.add(preapprovUserId);
            }
            for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
                messageUser.add(approvedUserId);
            }
            for (String userId : messageUser) {
                portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
            }
            doProcessLog(processInfo, dynaBean);
            //提交完成后，调用事件
            wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
            //发送消息提醒
            wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        } else {
            throw new PlatformException("流程未成功结束，请检查!", PlatformExceptionEnum.JE_WF_ENDPROCESS_EROOR, new Object[]{taskInfo, dynaBean});
        }

    }

}
