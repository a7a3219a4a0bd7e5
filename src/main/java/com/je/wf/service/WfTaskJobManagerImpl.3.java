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
    public void doReturnSubmit(ProcessInfo processInfo,TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        //当前业务表
        String tableCode = processInfo.getTableCode();
        //当前表主键
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> portalUserIds = new HashSet<>();
        Map<String,String> approvedInfo=new HashMap<>();
        Map<String,String> preapprovInfo=new HashMap<>();
        //需要发送提醒消息的信息是任务名称(审批人)
        List<String> taskMsgs=new ArrayList<>();
        //拿到退回节点配置的事件
        List<EventInfo> eventInfos = deployTask.getEvents("RETURNSUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // Event handlers may write to the business row, so the bean is reloaded by primary key
            // to keep later steps from saving stale values over their changes.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //拿到退回的目的节点名称
        String targerTaskName = taskInfo.getTargerTaskName();
        //拿到所有的历史任务
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        //拿到目的节点的审批人
        String rejectAssignee = taskInfo.getAssigeeId();
        // The assignee id string is resolved to user rows here; the non-batch branch below reads
        // the first row only, so an empty result there raises an index error.
        List<DynaBean> rejectUsers = userManager.getUserByIds(rejectAssignee);
        //结束子流程
        doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
        // For a batch node the stored PI_BATCH variable is rebuilt into batch info before the task
        // is completed, since finishing the task can change the execution state that variable
        // describes.
        if ("batchtask".equals(deployTask.getType())) {
            String batchStr = (String) executionService.getVariable(piid, "PI_BATCH");
            BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(deployTask,batchStr);
            doProBatchTask(processInfo,deployTask,task,currentUser,taskInfo,dynaBean,batchTaskInfo);
        }
        //任务先分配给当前用户
        taskService.assignTask(taskInfo.getTaskId(), currentUser.getUserId());
        //添加提交意见
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        // The current task is completed on the fixed transition "to_returnsubmit", whatever submit
        // type was sent; the transit task looked up below only exists after this step, so the
        // order must not change.
        taskService.completeTask(taskInfo.getTaskId(), "to_returnsubmit");
        //处理评论详情
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"),taskInfo.getTaskId(), deployTask.getType(), "to_transmit", taskInfo.getCommentDetails(),"");
        }
        //拿到中转节点的任务
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        // Without the transit task the return cannot reach its target, so the whole call stops
        // here; the exception carries the instance id, submit info, bean and user for diagnosis.
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_RETURNSUBMIT_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // The transition name is built from the target node name, so "Review" becomes "to_Review";
        // the process definition must declare a transition with exactly that name or the
        // completion fails.
        taskService.completeTask(entrustTask.getId(), "to_" + targerTaskName);
        //拿到退回节点配置的事件
        eventInfos = deployTask.getEvents("RETURNSUBMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // Only tasks not yet assigned in this instance are picked up, meaning the tasks just
        // created by the return; tasks already held by other users are left alone.
        TaskQuery tq = taskService.createTaskQuery();
        tq.unassigned();
        tq.processInstanceId(dynaBean.getStr("SY_PIID"));
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        List<Task> list = tq.unassigned().list();
        List<Task> tasks=new ArrayList<>();
        //如果节点没有配置警告信息，就无需进行警告消息的删除
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        // When no new task appears, the audit flag, approver fields and current task are not
        // touched and nothing is saved; only the push and message steps run.
        if (null != list && 0 != list.size()) {
            dynaBean.setStr("SY_AUDFLAG", "WAIT");
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
            returnObj.put("audFlag", "WAIT");
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            String countersignInfoStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
            for (Task newTask : list) {
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
                if ("batchtask".equals(nodeInfo.getType())) {
                    doHistoryTask(processInfo, nodeInfo, (TaskImpl)newTask, currentUser, dynaBean, taskMsgs, preapprovInfo);
                } else {
                    // Every non-batch task created by the return goes to the single target
                    // assignee, so a node that opens several tasks gives all of them to the same
                    // user.
                    DynaBean rejectUser = rejectUsers.get(0);
                    taskService.assignTask(newTask.getId(), rejectAssignee);
                    taskMsgs.add(newTask.getActivityName() + "(" + rejectUser.getStr("USERNAME") + ")");
                    tasks.add(newTask);
                    preapprovInfo.put(rejectUser.getStr("USERID"),rejectUser.getStr("USERNAME"));
                    //如果当前登录的用户和退回去的是同一人，且需要返回信息，就不设置未读
                    if (!rejectUser.getStr("USERID", "").equals(currentUser.getUserId()) || !returnInfo) {
                        wfInfoManager.setTaskNew(newTask,rejectUser.getStr("USERID"));
                    }
                    //如果有撤回人，就把撤回人加为任务参与人
                    String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, nodeInfo.getBeforeTaskNames()).getWithdrawAssignee();
                    if (StringUtil.isNotEmpty(withdrawAssgine)) {
                        taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
                    }
                }
                //处理提交后子流程
                doSubmitChildProcess(dynaBean, nodeInfo, processInfo, currentUser);
                wfEventManager.doSetTaskField(processInfo.getTaskNode(newTask.getName()).getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                //处理警告信息
                if (nodeInfo.getWarnInfos().size() > 0) {
                    wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo,taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                }
            }
            setCurrentTask(tasks,dynaBean);
            returnObj.put("piid",dynaBean.getStr("SY_PIID"));
            // The previous pending approvers become the last flow users before doProcessApprovInfo
            // rewrites the pending fields from preapprovInfo; swapping these steps would copy the
            // new values instead.
            dynaBean.set("SY_LASTFLOWUSER",dynaBean.getStr("SY_PREAPPROVUSERNAMES",""));
            dynaBean.set("SY_LASTFLOWUSERID",dynaBean.getStr("SY_PREAPPROVUSERS",""));
            JSONObject lastSubmitObj=new JSONObject();
            lastSubmitObj.put("userName",currentUser.getUsername());
            lastSubmitObj.put("userId",currentUser.getUserId());
            lastSubmitObj.put("tranCode",taskInfo.getSubmitType());
            lastSubmitObj.put("comment",taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO",lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean,approvedInfo,preapprovInfo);
            dynaBean.set("SY_WARNFLAG","0");
            // The update result replaces the bean so later steps and the returned "bean" see the
            // stored row.
            dynaBean = serviceTemplate.update(dynaBean);
            if(returnInfo){
                wfInfoManager.buildLoadInfo(list,currentUser,piOwner,countersignInfoStr,processInfo,dynaBean,returnObj);
            }
        }
        // With a view table set, the bean is reread from the view for the response and messages,
        // and $TABLE_CODE$ keeps the real business table name.
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //构建推送信息
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        // Splitting an empty approved-users string yields one empty id, so the push loop can be
        // called with "" as a user id.
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS","").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        //触发推送到工作流模块
        for (String userId : portalUserIds) {
            // Each user gets at most one push, since the ids are collected in a set, covering the
            // current user, new pending approvers and earlier approvers.
            portalManager.push(userId,new String[]{"WF"},new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean",dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,dynaBean.getStr("SY_APPROVEDUSERS","").split(","),preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    @Override
    public void doPreStepRollback(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo,JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String rollBackTaskName, Boolean returnInfo) {
        Set<String> portalUserIds = new HashSet<>();
        //当前业务表
        String tableCode = processInfo.getTableCode();
        //当前表主键
        String pkName = processInfo.getPkCode();
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        //判断是否存在跳转回退的可能性
        String rejectTaskName = wfHistoryManager.checkJumpRejectInfo(historyLogs, task);
        // When the history shows this node was reached by a jump from a rejection, the rollback
        // becomes a reject to that node, and none of the rollback steps below run.
        if (StringUtil.isNotEmpty(rejectTaskName)) {
            taskInfo.setTargerTaskName(rejectTaskName);
            doPreStepReject(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, rejectTaskName,returnInfo);
            return;
        }
        //拿到退回节点配置的事件
        List<EventInfo> eventInfos = deployTask.getEvents("ROLLBACK_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // The rollback assignee is taken from history before the current task completes, so the
        // log read at the start still describes the node being rolled back to.
        String rollbackAssignee = wfHistoryManager.buildRollBackInfo(historyLogs, rollBackTaskName).getRollbackAssignee();
        //判断退回节点是否是批处理节点 如果是就记录历史信息 不是就直接分配处理人为当前登录人
        if ("batchtask".equals(deployTask.getType())) {
            // For a batch node this user's part is saved under the activity name in the PI_HISTORY
            // JSON, keeping entries made by other activities.
            JSONObject hisotryInfo = buildHistoryTask(processInfo, deployTask, task, currentUser, dynaBean);
            String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
            JSONObject historyValues = new JSONObject();
            if (StringUtil.isNotEmpty(historyStr)) {
                historyValues = JSONObject.fromObject(historyStr);
            }
            historyValues.put(task.getActivityName(), hisotryInfo);
            executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
            doProBatchTask(processInfo,deployTask,task,currentUser,taskInfo,dynaBean,null);
        } else {
            taskService.assignTask(task.getId(), currentUser.getUserId());
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        }
        List<DynaBean> rollbackUsers = userManager.getUserByIds(rollbackAssignee);
        //调用子流程
        doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
        //退回的节点直接提交
        taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
        //处理评论详情
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), taskInfo.getSubmitType(), taskInfo.getCommentDetails(),"");
        }
        //拿到退回节点配置的事件
        eventInfos = deployTask.getEvents("ROLLBACK_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        TaskQuery tq = taskService.createTaskQuery();
        tq.unassigned();
        tq.processInstanceId(dynaBean.getStr("SY_PIID"));
        Map<String,String> approvedInfo=new HashMap<>();
        Map<String,String> preapprovInfo=new HashMap<>();
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        List<Task> list = tq.unassigned().list();
        //需要发送提醒消息的信息是任务名称(审批人)
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks=new ArrayList<>();
        //如果节点没有配置警告信息，就无需进行警告消息的删除
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        if (null != list && 0 != list.size()) {
            dynaBean.setStr("SY_AUDFLAG", "WAIT");
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
            returnObj.put("audFlag", "WAIT");
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            String countersignInfoStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
            String batchStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_BATCH");
            for (Task newTask : list) {
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
                // Each new task is first assigned to the rollback assignee string; batch nodes are
                // then split among the individual rollback users.
                taskService.assignTask(newTask.getId(), rollbackAssignee);
                if ("batchtask".equals(nodeInfo.getType())) {
                    String[] assigneeArray = ArrayUtils.getBeanFieldArray(rollbackUsers, "USERID");
                    String[] assigneeNameArray = ArrayUtils.getBeanFieldArray(rollbackUsers, "USERNAME");
                    BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(nodeInfo, batchStr);
                    doAssigneeBatchTask(processInfo, nodeInfo, newTask, assigneeArray, assigneeNameArray, taskMsgs, preapprovInfo,batchTaskInfo);
                } else {
                    // A non-batch node uses only the first resolved user; an empty list here
                    // raises an index error.
                    DynaBean rollbackUser = rollbackUsers.get(0);
                    taskMsgs.add(newTask.getActivityName() + "(" + rollbackUser.getStr("USERNAME") + ")");
                    tasks.add(newTask);
                    preapprovInfo.put(rollbackUser.getStr("USERID"),rollbackUser.getStr("USERNAME"));
                    //如果当前登录的用户和退回去的是同一人，且需要返回信息，就不设置未读
                    if (!rollbackUser.getStr("USERID", "").equals(currentUser.getUserId()) || !returnInfo) {
                        wfInfoManager.setTaskNew(newTask,rollbackUser.getStr("USERID"));
                    }
                }
                //根据历史记录找到前置节点，把其撤回人加为任务参与人
                String beforeTaskName = wfHistoryManager.getRollBackTaskName(historyLogs, nodeInfo.getBeforeTaskNames());
                String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, beforeTaskName).getWithdrawAssignee();
                if (StringUtil.isNotEmpty(withdrawAssgine)) {
                    taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
                }
                wfEventManager.doSetTaskField(processInfo.getTaskNode(newTask.getName()).getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                //处理警告信息
                if (nodeInfo.getWarnInfos().size() > 0) {
                    wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(),taskInfo.getSubmitComments(), currentUser,dynaBean);
                }
            }
            // Only non-batch tasks are gathered into tasks, so batch tasks are left out of the
            // current task fields, afterExecute and sendWfMsg.
            setCurrentTask(tasks,dynaBean);
            returnObj.put("piid",dynaBean.getStr("SY_PIID"));
            dynaBean.set("SY_LASTFLOWUSER",dynaBean.getStr("SY_PREAPPROVUSERNAMES",""));
            dynaBean.set("SY_LASTFLOWUSERID",dynaBean.getStr("SY_PREAPPROVUSERS",""));
            JSONObject lastSubmitObj=new JSONObject();
            lastSubmitObj.put("userName",currentUser.getUsername());
            lastSubmitObj.put("userId",currentUser.getUserId());
            lastSubmitObj.put("tranCode",taskInfo.getSubmitType());
            lastSubmitObj.put("comment",taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO",lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean,approvedInfo,preapprovInfo);
            dynaBean.set("SY_WARNFLAG","0");
            dynaBean = serviceTemplate.update(dynaBean);
            if(returnInfo){
                wfInfoManager.buildLoadInfo(list,currentUser,piOwner,countersignInfoStr,processInfo,dynaBean,returnObj);
            }
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //构建推送信息
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS","").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        //触发推送到工作流模块
        for (String userId : portalUserIds) {
            portalManager.push(userId,new String[]{"WF"},new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean",dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,dynaBean.getStr("SY_APPROVEDUSERS","").split(","),preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }


}
