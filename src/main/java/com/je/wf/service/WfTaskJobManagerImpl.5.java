package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.BatchTaskInfo;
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
import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryActivityInstance;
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

    @Override
    public void doPreStepReject(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String rejectTaskName, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        Set<String> portalUserIds = new HashSet<>();
        String piid = dynaBean.getStr("SY_PIID");
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        //退回前事件
        List<EventInfo> eventInfos = deployTask.getEvents("REJECT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // The REJECT_BEFORE events may change the record, so it is read again by primary key
            // and later steps see what the events stored.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // A target node named in the submission replaces the rejectTaskName argument.
        if (StringUtil.isNotEmpty(taskInfo.getTargerTaskName())) {
            rejectTaskName = taskInfo.getTargerTaskName();
        }
        //获得目标节点的处理人列表
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        // The assignee is taken from the process history for the target node, so the reject goes
        // back to whoever handled that node before.
        String rejectAssignee = wfHistoryManager.buildRejectInfo(historyLogs, rejectTaskName).getRejectAssignee();
        //调用子流程事件
        doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
        // This is looked up before any task is completed, while the history still shows the target
        // node's earlier handlers.
        List<DynaBean> rejectUsers = userManager.getUserByIds(rejectAssignee);
        // For a batch node, this node's state is saved into the PI_HISTORY process variable, a
        // JSON object keyed by activity name. A later visit to the same activity overwrites its
        // entry.
        if ("batchtask".equals(deployTask.getType())) {
            JSONObject hisotryInfo = buildHistoryTask(processInfo, deployTask, task, currentUser, dynaBean);
            String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
            JSONObject historyValues = new JSONObject();
            // A missing or empty PI_HISTORY starts a new object rather than failing to parse.
            if (StringUtil.isNotEmpty(historyStr)) {
                historyValues = JSONObject.fromObject(historyStr);
            }
            historyValues.put(task.getActivityName(), hisotryInfo);
            executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
            doProBatchTask(processInfo, deployTask, task, currentUser, taskInfo, dynaBean, null);
        } else {
            // The task is claimed by the current user before it is completed, so the completion
            // and comment are recorded against that user.
            taskService.assignTask(task.getId(), currentUser.getUserId());
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
            // "[]" is treated like an empty value, so an empty JSON array writes no comment
            // details.
            if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
                wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_transmit", taskInfo.getCommentDetails(), "");
            }
        }
        //完成当前任务
        taskService.completeTask(taskInfo.getTaskId(), "to_reject");
        //完成任务，到达中转节点
        org.jbpm.api.task.Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        // Without the relay task there is no transition to the target node, so the call fails here
        // instead of leaving the process in the relay.
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_REJECT_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        //完成任务，到达退回节
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // The transition name is "to_" plus the target node name, so a node named "Review" needs a
        // transition "to_Review" on the relay node.
        taskService.completeTask(entrustTask.getId(), "to_" + rejectTaskName);
        eventInfos = deployTask.getEvents("REJECT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // The REJECT_AFTER events may change the record, so it is reloaded before the task
            // fields and approval columns are written.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //根据不同退回方式，重新rejectAssignee的代办
        TaskQuery tq = taskService.createTaskQuery();
        tq.unassigned();
        tq.processInstanceId(dynaBean.getStr("SY_PIID"));
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        // Only unassigned tasks in this process instance are taken. These are the tasks the reject
        // has just created.
        List<org.jbpm.api.task.Task> list = tq.unassigned().list();
        List<org.jbpm.api.task.Task> tasks = new ArrayList<>();
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        // No new unassigned task means nothing to reassign, so the audit flag and the approval
        // columns are left unchanged.
        if (null != list && 0 != list.size()) {
            dynaBean.setStr("SY_AUDFLAG", "WAIT");
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
            returnObj.put("audFlag", "WAIT");
            //用于加载页面数据
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            String countersignInfoStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
            String batchStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_BATCH");
            for (org.jbpm.api.task.Task newTask : list) {
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
                // Every new task first goes to rejectAssignee. Batch nodes are then handed out
                // across all resolved users.
                taskService.assignTask(newTask.getId(), rejectAssignee);
                if ("batchtask".equals(nodeInfo.getType())) {
                    String[] assigneeArray = ArrayUtils.getBeanFieldArray(rejectUsers, "USERID");
                    String[] assigneeNameArray = ArrayUtils.getBeanFieldArray(rejectUsers, "USERNAME");
                    BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(nodeInfo, batchStr);
                    doAssigneeBatchTask(processInfo, nodeInfo, newTask, assigneeArray, assigneeNameArray, taskMsgs, preapprovInfo, batchTaskInfo);
                } else {
                    // For a non-batch node only the first resolved user is used. An empty user
                    // list throws IndexOutOfBoundsException here.
                    DynaBean rejectUser = rejectUsers.get(0);
                    taskMsgs.add(newTask.getActivityName() + "(" + rejectUser.getStr("USERNAME") + ")");
                    tasks.add(newTask);
                    preapprovInfo.put(rejectUser.getStr("USERID"), rejectUser.getStr("USERNAME"));
                    // The new-task mark is skipped only when the reject lands on the current user
                    // and returnInfo is set.
                    if (!(rejectUser.getStr("USERID", "").equals(currentUser.getUserId()) && returnInfo)) {
                        wfInfoManager.setTaskNew(newTask, rejectUser.getStr("USERID"));
                    }
                    // The previous handler of the node before this one is added as a
                    // "replaced-assignee" participant on the new task.
                    String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, nodeInfo.getBeforeTaskNames()).getWithdrawAssignee();
                    if (StringUtil.isNotEmpty(withdrawAssgine)) {
                        taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
                    }
                }
                //设置字段信息
                wfEventManager.doSetTaskField(processInfo.getTaskNode(newTask.getName()).getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                if (nodeInfo.getWarnInfos().size() > 0) {
                    wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                }
            }
            // Only non-batch tasks are added to the tasks list, so batch tasks are not set as the
            // record's current task and get no messages through that list.
            setCurrentTask(tasks, dynaBean);
            returnObj.put("piid", dynaBean.getStr("SY_PIID"));
            // The last-flow columns copy the pre-approval columns before doProcessApprovInfo
            // overwrites them, so they keep the previous approvers.
            dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
            dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
            JSONObject lastSubmitObj = new JSONObject();
            lastSubmitObj.put("userName", currentUser.getUsername());
            lastSubmitObj.put("userId", currentUser.getUserId());
            lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
            lastSubmitObj.put("comment", taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            // The warning flag is reset because the old task's warnings no longer apply.
            dynaBean.set("SY_WARNFLAG", "0");
            dynaBean = serviceTemplate.update(dynaBean);
            if (returnInfo) {
                wfInfoManager.buildLoadInfo(list, currentUser, piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
            }
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            // When a view table is configured, the returned bean and the pushes use the view row,
            // marked with the base table code in "$TABLE_CODE$".
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        // A Set is used so each user gets one push, even when they are both current user and
        // approver.
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        // Splitting an empty SY_APPROVEDUSERS gives one empty string, so a push can go to an empty
        // user id.
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //流程流转后置事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * 退回，返回第一节点进行处理
     *
     * @param processInfo
     * @param deployTask
     * @param taskInfo
     * @param returnObj
     * @param task
     * @param dynaBean
     * @param currentUser
     * @param rollBackTaskName
     * @param returnInfo
     */
    private void doReturnback(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String rollBackTaskName, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        Set<String> portalUserIds = new HashSet<>();
        String piid = dynaBean.getStr("SY_PIID");
        //第一节点
        String firstNodeName = processInfo.getFirstTaskNode();
        TaskNodeInfo firstNodeInfo = processInfo.getTaskNode(firstNodeName);
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        List<org.jbpm.api.task.Task> tasks = new ArrayList<>();
        //调用子流程事件
        doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
        //退回前事件
        List<EventInfo> eventInfos = deployTask.getEvents("ROLLBACK_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        if ("batchtask".equals(deployTask.getType())) {
            JSONObject hisotryInfo = buildHistoryTask(processInfo, deployTask, task, currentUser, dynaBean);
            String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
            JSONObject historyValues = new JSONObject();
            if (StringUtil.isNotEmpty(historyStr)) {
                historyValues = JSONObject.fromObject(historyStr);
            }
            historyValues.put(task.getActivityName(), hisotryInfo);
            executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
            doProBatchTask(processInfo, deployTask, task, currentUser, taskInfo, dynaBean, null);
        } else {
            // The task is completed by the relay lookup path below, so only the comment and
            // comment details are recorded here.
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
            if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
                wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_returnback", taskInfo.getCommentDetails(), "");
            }
        }
        org.jbpm.api.task.Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        // Without the relay task there is no transition to the first node.
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_ROLLBACK_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        //完成任务，到达返回第一节
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.completeTask(entrustTask.getId(), "to_" + firstNodeInfo.getName());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.completeTask(entrustTask.getId(), "to_" + firstNodeInfo.getName());
        //查找到返回第一节点的任务
        org.jbpm.api.task.Task newTask = findActivityTask(piid, firstNodeInfo.getName(), false);
        //获取流程启动人，强制退回到第一节点
        String firstAssgine = (String) executionService.getVariable(piid, "PI_OWNER");
        // The first node's task is assigned to the owner stored in PI_OWNER.
        taskService.assignTask(newTask.getId(), firstAssgine);
        // The new-task mark is skipped only when the current user is the submission's assignee and
        // returnInfo is set.
        if (!(currentUser.getUserId().equals(taskInfo.getAssigeeId()) && returnInfo)) {
            wfInfoManager.setTaskNew(newTask, firstAssgine);
        }
        // With no owner, no pre-approver, message or current task is recorded, and tasks stays
        // empty.
        if (StringUtil.isNotEmpty(firstAssgine)) {
            DynaBean u = userManager.getUserById(firstAssgine);
            preapprovInfo.put(firstAssgine, u.getStr("USERNAME"));
            taskMsgs.add(newTask.getActivityName() + "(" + u.getStr("USERNAME") + ")");
            tasks.add(newTask);
        }
        eventInfos = deployTask.getEvents("ROLLBACK_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // The audit flag is set to WAIT whether or not a task was found, unlike the reject path.
        setCurrentTask(tasks, dynaBean);
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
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
        // emptyPDID is always false on this path.
        returnObj.put("emptyPDID", false);
        if (returnInfo) {
            // Load info here reads the record again by table and key, not from the task list as in
            // a reject.
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

}
