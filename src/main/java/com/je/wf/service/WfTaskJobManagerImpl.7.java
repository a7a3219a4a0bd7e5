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
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Drives the two jump-style actions that pass through the shared ENTRUST_TRANSMIT_TASK transfer
 * node. The current task is completed into the transfer node, and that node is then completed back
 * into a fresh task on the same deployed node. Afterwards the business row, any warnings, portal
 * counts and messages are updated.
 */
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

    /**
     * Reclaims a task for the current user. The new task on this node is assigned to the current
     * user. The user found from the history as the withdraw assignee is kept only as a
     * "replaced-assignee" participant and is recorded as the last flow user.
     */
    @Override
    public void doCallEntrust(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> portalUserIds = new HashSet<>();
        List<EventInfo> eventInfos = deployTask.getEvents("ENTRUST_BEFORE");
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        // Assigning before completing makes the completion and its comment belong to the current
        // user.
        taskService.assignTask(taskInfo.getTaskId(), currentUser.getUserId());
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        // The "to_callentrust" transition must end in the transfer node, or the lookup below finds
        // nothing and the call fails.
        taskService.completeTask(taskInfo.getTaskId(), "to_callentrust");
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName),
                    dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(),
                    deployTask.getType(),
                    "to_entrust", taskInfo.getCommentDetails(), "");
        }
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName),
                    dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(),
                    deployTask.getType(),
                    "to_callentrust", taskInfo.getCommentDetails(), "");
        }
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        if (entrustTask == null) {
            // The piid, submit info, bean and user are passed along so the failure can be traced
            // to this instance.
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_CALLENTRUST_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // Transitioning to the deployed task's own name brings the flow back to this node as a new
        // task. It must follow the transfer-node lookup, because the new task is looked up by the
        // same node name.
        taskService.completeTask(entrustTask.getId(), "to_" + deployTask.getName());
        Task newTask = findActivityTask(piid, deployTask.getName(), false);
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        String beforeTaskName = wfHistoryManager.getRollBackTaskName(historyLogs,
                deployTask.getBeforeTaskNames());
        String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, beforeTaskName)
                .getWithdrawAssignee();
        String lastFlowUser = "";
        String lastFlowUserId = "";
        // With no withdraw assignee, the last flow user fields stay as empty strings.
        if (StringUtil.isNotEmpty(withdrawAssgine)) {
            taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
            if (withdrawAssgine.equals(currentUser.getUserId())) {
                lastFlowUser = currentUser.getUsername();
                lastFlowUserId = currentUser.getUserId();
            } else {
                DynaBean endUser = userManager.getUserById(withdrawAssgine);
                // An unknown user id also leaves the last flow user fields empty rather than
                // failing.
                if (endUser != null) {
                    lastFlowUser = endUser.getStr("USERNAME");
                    lastFlowUserId = endUser.getStr("USERID");
                }
            }
        }
        preapprovInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskMsgs.add(newTask.getActivityName() + "(" + currentUser.getUsername() + ")");
        tasks.add(newTask);
        taskService.assignTask(newTask.getId(), currentUser.getUserId());//处理人为当前人员
        // returnInfo is unboxed here, so a null value throws a NullPointerException.
        if (!returnInfo) {
            wfInfoManager.setTaskNew(newTask, currentUser.getUserId());
        }
        TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        eventInfos = deployTask.getEvents("ENTRUST_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // The events may have changed the row, so it is reloaded before any further fields are
            // set.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        setCurrentTask(tasks, dynaBean);// 设置当前任务名称
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        dynaBean.set("SY_LASTFLOWUSER", lastFlowUser);
        dynaBean.set("SY_LASTFLOWUSERID", lastFlowUserId);
        JSONObject lastSubmitObj = new JSONObject();//存放最后一步审批的信息
        lastSubmitObj.put("userName", currentUser.getUsername());
        lastSubmitObj.put("userId", currentUser.getUserId());
        lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
        lastSubmitObj.put("comment", taskInfo.getSubmitComments());
        dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);//重新设置审批人信息
        dynaBean.set("SY_WARNFLAG", "0");
        // The row is saved before the view-table reload, so the view reflects these new values.
        dynaBean = serviceTemplate.update(dynaBean);
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        if (nodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(),
                    taskInfo.getSubmitComments(), currentUser, dynaBean);
        }
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        // 如果设置视图表的情况
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            // The view row replaces the bean from here on. $TABLE_CODE$ keeps the base table code
            // for the later services and messages.
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(),
                    dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //向相关人员推送待办统计信息
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        // The ids are collected in a set, so a user who is both the current user and an approver
        // is pushed only once.
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        /*
         * 执行相关的后置服务
         */
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo,
                deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,
                dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),
                preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(),
                taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * Forwards the task to the chosen assignee. The flow goes through the same transfer node and
     * returns to this node as a new task owned by taskInfo's assignee. The forwarding user stays
     * on that task as a "replaced-assignee" participant.
     */
    @Override
    public void doTransmit(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> portalUserIds = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        List<EventInfo> eventInfos = deployTask.getEvents("TRANSMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // Before-events may modify the row, so it is reread before the task is completed.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        taskService.assignTask(taskInfo.getTaskId(), currentUser.getUserId());
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_transmit");
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_transmit", taskInfo.getCommentDetails(), "");
        }
        // The "to_transmit" transition must land on the transfer node. A missing node aborts the
        // call before the new task is created.
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_TRANSMIT_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // Completing the transfer node toward this node's own name creates the new task that is
        // handed to the assignee.
        taskService.completeTask(entrustTask.getId(), "to_" + deployTask.getName());
        Task newTask = findActivityTask(piid, deployTask.getName(), false);
        preapprovInfo.put(taskInfo.getAssigeeId(), taskInfo.getAssigeeName());
        taskMsgs.add(newTask.getActivityName() + "(" + taskInfo.getAssigeeName() + ")");
        tasks.add(newTask);
        taskService.assignTask(newTask.getId(), taskInfo.getAssigeeId());//处理人为转发人员
        //转发给自己且需要返回信息时，不再生成新任务数据
        if (!currentUser.getUserId().equals(taskInfo.getAssigeeId()) || !returnInfo) {
            wfInfoManager.setTaskNew(newTask, taskInfo.getAssigeeId());
        }
        TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        // Keeping the forwarder as a participant ties the forwarded task back to them.
        taskService.addTaskParticipatingUser(newTask.getId(), currentUser.getUserId(), "replaced-assignee");
        eventInfos = deployTask.getEvents("TRANSMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // Warnings belong to the completed task, so they are removed by its id before warnings for
        // the new task are raised.
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        if (nodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        }
        setCurrentTask(tasks, dynaBean);//设置当前任务
        dynaBean.setStr("SY_AUDFLAG", "WAIT");//设置审批状态
        returnObj.put("audFlag", "WAIT");
        // These values come from the pre-approval fields as they stand before doProcessApprovInfo
        // resets the approver info below. Moving this after that call would change what is stored.
        dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
        dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
        JSONObject lastSubmitObj = new JSONObject();//存放最后一步审批的信息
        lastSubmitObj.put("userName", currentUser.getUsername());
        lastSubmitObj.put("userId", currentUser.getUserId());
        lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
        lastSubmitObj.put("comment", taskInfo.getSubmitComments());
        dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);//重新设置审批人信息
        dynaBean.set("SY_WARNFLAG", "0");
        // The update happens after every field is set, so one save carries the status, the last
        // flow info and the approver data.
        dynaBean = serviceTemplate.update(dynaBean);
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        // 如果设置视图表的情况
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            // From here the view row stands in for the bean. $TABLE_CODE$ carries the base table
            // code onward.
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //向相关人员推送待办统计信息
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        // Approver ids are read from the saved or view row, so the push targets reflect the
        // updated approver list.
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //执行相关的后置服务
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        // Messages go out last, after the row is saved and the post-services have run.
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }
}
