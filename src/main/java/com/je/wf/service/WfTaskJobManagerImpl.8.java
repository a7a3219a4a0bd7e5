package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.json.JSONObject;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryComment;
import org.jbpm.api.task.Participation;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.history.model.HistoryCommentImpl;
import org.jbpm.pvm.internal.task.ParticipationImpl;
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
    private WfEventManager wfEventManager;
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

    @Override
    public void doCircular(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        Set<String> portalUserIds = new HashSet<>();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        //审核完当前用户id
        Map<String, String> approvedInfo = new HashMap<>();
        //即将审核当前单据的用户ID
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();

        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        // The submitted task is completed toward the circular transition before the relay task is
        // looked up, since the relay task only exists once this step has run.
        taskService.completeTask(taskInfo.getTaskId(), "to_circular");

        //寻找中转节点任务
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_circular", taskInfo.getCommentDetails(), "");
        }
        // This check comes after the comment details are written, so a missing relay task still
        // leaves those details recorded before the exception.
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_CIRCULAR_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        //签收自动流转任务，修改任务办理人为自己
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        //设置审核通过人
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.completeTask(entrustTask.getId(), "to_" + deployTask.getName());
        // newTask is used without a null check; if no active task is found under the node name, a
        // NullPointerException follows.
        Task newTask = findActivityTask(piid, deployTask.getName(), false);
        taskService.assignTask(newTask.getId(), taskInfo.getAssigeeId());
        // The new task is flagged as new unless the assignee is the submitter and the caller asked
        // for the info to be returned.
        if (!currentUser.getUserId().equals(taskInfo.getAssigeeId()) || !returnInfo) {
            wfInfoManager.setTaskNew(newTask, taskInfo.getAssigeeId());
        }
        preapprovInfo.put(taskInfo.getAssigeeId(), taskInfo.getAssigeeName());
        taskMsgs.add(newTask.getActivityName() + "(" + taskInfo.getAssigeeName() + ")");
        tasks.add(newTask);
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        if (nodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        }
        this.setCurrentTask(tasks, dynaBean);
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        //设置最后流转人员和流转信息
        dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
        dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
        JSONObject lastSubmitObj = new JSONObject();
        lastSubmitObj.put("userName", currentUser.getUsername());
        lastSubmitObj.put("userId", currentUser.getUserId());
        lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
        lastSubmitObj.put("comment", taskInfo.getSubmitComments());
        dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
        dynaBean = this.doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
        dynaBean.set("SY_WARNFLAG", "0");
        // The form record is saved here, before any view-table reload, so the update always goes
        // to the base table.
        dynaBean = serviceTemplate.update(dynaBean);
        returnObj.put("emptyPDID", false);
        if (returnInfo) {
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            // From here on dynaBean is the view-table row, and "$TABLE_CODE$" keeps the base table
            // code for later handlers.
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        // An empty SY_APPROVEDUSERS splits into one empty string, so a push may be sent for the
        // user id "".
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //融入自定义提交任务
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    @Override
    public void doRound(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        //即将办理任务的用户ID
        Set<String> preapprovInfo = new HashSet<>();
        //当前用户和抄送人需要更新消息数
        Set<String> portalUserIds = new HashSet<>();

        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        // Returns before any event or task change when no assignee was passed; the caller only
        // sees the "error" key.
        if (StringUtil.isEmpty(taskInfo.getAssigeeId())) {
            returnObj.put("error", "传入传阅人失败!");
            return;
        }
        List<EventInfo> eventInfos = deployTask.getEvents("ROUND_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // The record is reloaded after the events run, since event handlers may have changed
            // it in the database.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //生成子任务
        String[] assigneeArray = taskInfo.getAssigeeId().split(",");
        Set<String> roundedUsers = new HashSet<>();
        Set<Task> subTasks = createSubTask(task, assigneeArray, "viewer", "ROUND", roundedUsers, currentUser, null);
        // One blank comment is added per sub-task so each sub-task can claim one below; the blank
        // user id is what marks a comment as still unclaimed.
        for (Integer i = 0; i < subTasks.size(); i++) {
            taskService.addTaskComment(task.getId(), "");
        }
        List<HistoryComment> historyComments = taskService.getTaskComments(task.getId());
        List<HistoryCommentImpl> newHistoryContents = new ArrayList<>();
        for (Integer i = 0; i < historyComments.size(); i++) {
            HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComments.get(i);
            if (StringUtil.isEmpty(historyCommentImpl.getUserId())) {
                newHistoryContents.add(historyCommentImpl);
            }
        }
        Set<ParticipationImpl> parts = task.getAllParticipants();
        for (ParticipationImpl part : parts) {
            String userId = part.getUserId();
            // A participant id holding "_" is stored as "group_user": the part before the first
            // "_" becomes the group id and the second part the user id, so "a_b" gives group "a",
            // user "b"; anything after a second "_" is dropped.
            if (userId.indexOf("_") != -1) {
                part.setGroupId(userId.split("_")[0]);
                part.setUserId(userId.split("_")[1]);
            }
        }

        taskMsgs.add(task.getActivityName() + "(" + currentUser.getUsername() + ")");
        tasks.add(task);
        Integer i = 0;
        for (Task subTask : subTasks) {
            String userId = subTask.getAssignee();
            // Sub-task assignees carry a prefix before "_", so index 1 is the user id; an assignee
            // without "_" throws ArrayIndexOutOfBoundsException here.
            userId = userId.split("_")[1];
            TaskImpl subTaskImpl = (TaskImpl) subTask;
            subTaskImpl.setFormResourceName("to_notake");
            JSONObject roundObj = null;
            // Sub-tasks and blank comments are paired by position, so this relies on the comment
            // list holding at least as many user-less entries as there are sub-tasks; fewer throws
            // IndexOutOfBoundsException.
            HistoryCommentImpl historyCommentImpl = newHistoryContents.get(i);
            historyCommentImpl.setUserId(subTaskImpl.getAssignee());
            historyCommentImpl.setTime(new Date());
            DynaBean user = userManager.getUserById(userId);
            roundObj = new JSONObject();
            roundObj.put("user", user.getStr("USERNAME"));
            roundObj.put("userId", user.getStr("USERID"));
            roundObj.put("sourceUser", currentUser.getUserId());
            roundObj.put("doType", "no");
            roundObj.put("files", "[]");
            roundObj.put("msg", "");
            roundObj.put("time", "");
            historyCommentImpl.setMessage(roundObj.toString());
            preapprovInfo.add(userId);
            i++;
        }
        // The task description holds the comma-separated ids of users still to act; new
        // circulation users are appended to it.
        String newAssgines = StringUtil.getDefaultValue(task.getDescription(), "");
        String assgines = StringUtil.buildSplitString(ArrayUtils.getArray(preapprovInfo), ",");
        if (StringUtil.isNotEmpty(newAssgines)) {
            newAssgines = newAssgines + "," + assgines;
        } else {
            newAssgines = assgines;
        }
        // The current user is removed from the pending list unless returnInfo is set and the id is
        // present. replaceAll treats the id as a regular expression and also removes it where it
        // is part of a longer id.
        if (!returnInfo || newAssgines.indexOf(currentUser.getUserId()) == -1) {
            newAssgines = StringUtil.replaceSplit(newAssgines.replaceAll(currentUser.getUserId(), ""));
        }
        wfInfoManager.setTaskNew(task, newAssgines);
        returnObj.put("audFlag", "WAIT");
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        eventInfos = deployTask.getEvents("ROUND_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo) {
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
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo, deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    @Override
    public void doTakeRound(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        Set<String> portalUserIds = new HashSet<>();
        String roundUserId = "";
        if (StringUtil.isNotEmpty(taskInfo.getRoundUserId())) {
            roundUserId = taskInfo.getRoundUserId();
        }
        List<EventInfo> eventInfos = deployTask.getEvents("TAKEROUND_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //即将办理单据的用户
        Set<String> preapprovInfo = new HashSet<>();
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        Set<Task> subTasks = task.getSubTasks();
        for (Task subTask : subTasks) {
            // The sub-task assignee is "user_ROUND", or "roundUser_user_ROUND" when a round user
            // id is given; only the first matching sub-task is marked as taken.
            String subAssgineId = currentUser.getUserId() + "_" + "ROUND";
            if (StringUtil.isNotEmpty(roundUserId)) {
                subAssgineId = roundUserId + "_" + currentUser.getUserId() + "_" + "ROUND";
            }
            if (subAssgineId.equals(subTask.getAssignee())) {
                TaskImpl subTaskImpl = (TaskImpl) subTask;
                subTaskImpl.setFormResourceName("to_takeround");
                subTaskImpl.setDescription(taskInfo.getSubmitComments());
                subTaskImpl.setDuedate(new Date());
                break;
            }
        }
        List<Participation> taskParticipations = taskService.getTaskParticipations(task.getId());
        for (Participation participation : taskParticipations) {
            if (StringUtil.isNotEmpty(roundUserId)) {
                // With a round user id the group id must match too, so a user circulated the same
                // task by several senders only marks the participation from that sender as
                // handled.
                if ("viewer".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId()) && roundUserId.equals(participation.getGroupId())) {
                    // The participation id is joined straight into the SQL text; only the first
                    // matching participation is marked as handled.
                    pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_='" + participation.getId() + "'");
                    break;
                }
            } else {
                if ("viewer".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId())) {
                    pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_='" + participation.getId() + "'");
                    break;
                }
            }
        }
        List<HistoryComment> historyComments = taskService.getTaskComments(task.getId());
        String hcId = "";
        for (Integer i = 0; i < historyComments.size(); i++) {
            HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComments.get(i);
            String userId = historyCommentImpl.getUserId();
            String subAssgineId = currentUser.getUserId() + "_" + "ROUND";
            if (StringUtil.isNotEmpty(roundUserId)) {
                subAssgineId = roundUserId + "_" + currentUser.getUserId() + "_" + "ROUND";
            }
            // Every comment whose user id matches is rewritten, but hcId keeps only the last one,
            // and that id is what the comment details are linked to below.
            if (subAssgineId.equals(userId)) {
                JSONObject roundObj = new JSONObject();
                roundObj.put("user", currentUser.getUsername());
                roundObj.put("userId", currentUser.getUserId());
                roundObj.put("sourceUser", roundUserId);
                roundObj.put("doType", "yes");
                roundObj.put("msg", taskInfo.getSubmitComments());
                roundObj.put("files", taskInfo.getCommentDetails());
                roundObj.put("time", DateUtils.formatDateTime(new Date()));
                hcId = historyCommentImpl.getId();
                historyCommentImpl.setMessage(roundObj.toString());
            }
        }
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), task.getId(), deployTask.getType(), "to_takeround", taskInfo.getCommentDetails(), hcId);
        }
        // Removes the current user from the pending list kept in the task description, and stores
        // it again only when the user was in it.
        String assgines = StringUtil.getDefaultValue(task.getDescription(), "");
        // indexOf matches substrings, so an id contained in another user's id also counts, and
        // replaceAll then removes that part of the other id as well.
        if (assgines.indexOf(currentUser.getUserId()) != -1) {
            assgines = StringUtil.replaceSplit(assgines.replaceAll(currentUser.getUserId(), ""));
            wfInfoManager.setTaskNew(task, assgines);
        }
        List<String> userNames = new ArrayList<>();
        // The task assignee may hold several comma-separated ids; ids with no user record are
        // still notified but get no name in the message.
        if (StringUtil.isNotEmpty(task.getAssignee())) {
            for (String userId : task.getAssignee().split(",")) {
                preapprovInfo.add(userId);
                DynaBean u = userManager.getUserById(userId);
                if (u != null) {
                    userNames.add(u.getStr("USERNAME"));
                }
            }
        }
        taskMsgs.add(task.getActivityName() + "(" + StringUtil.buildSplitString(ArrayUtils.getArray(userNames), ",") + ")");
        tasks.add(task);
        returnObj.put("audFlag", "WAIT");
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        eventInfos = deployTask.getEvents("TAKEROUND_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo) {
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
    }
}
