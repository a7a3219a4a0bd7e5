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

@Component(value = "wfTaskJobManager")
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
	public void doWithdraw(ProcessInfo processInfo, TaskNodeInfo deployTask,
			TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj,
			DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
		// 撤回节点
		Set<String> portalUserIds = new HashSet<String>();
		String tableCode = processInfo.getTableCode();
		String pkName = processInfo.getPkCode();
		List<HistoryActivityInstance> historyLogs = wfHistoryManager
				.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
		List<EventInfo> eventInfos = deployTask.getEvents("WITHDRAW_BEFORE");
		Map<String, String> approvedInfo = new HashMap<String, String>();
		Map<String, String> preapprovInfo = new HashMap<String, String>();
		// 处理子流程
		doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo,
					deployTask.getEvents("WITHDRAW_BEFORE"), tableCode,
					dynaBean, taskInfo);
			// The WITHDRAW_BEFORE events may have written to the record, so it is reloaded by
			// primary key. Later steps and the final update then work on the stored values and do
			// not overwrite them with stale ones.
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		// 待办转已办
		if ("batchtask".equals(deployTask.getType())) {
			doProBatchTask(processInfo, deployTask, task, currentUser,
					taskInfo, dynaBean, null);
		} else {
			taskService.assignTask(task.getId(), currentUser.getUserId());
			// 添加意见内容
			taskService.addTaskComment(taskInfo.getTaskId(),
					taskInfo.getSubmitComments());
			if (StringUtil.isNotEmpty(taskInfo.getCommentDetails())
					&& !"[]".equals(taskInfo.getCommentDetails())) {
				// 添加个性化意见
				wfInfoManager.doCommentDetail(tableCode,
						dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"),
						taskInfo.getTaskId(), deployTask.getType(),
						taskInfo.getSubmitType(),
						taskInfo.getCommentDetails(), "");
			}
		}
		approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
		taskService.completeTask(taskInfo.getTaskId(),
				taskInfo.getSubmitType());
		eventInfos = deployTask.getEvents("WITHDRAW_AFTER");
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos,
					tableCode, dynaBean, taskInfo);
			// The WITHDRAW_AFTER events may also change the record, so it is reloaded again before
			// the loop below sets flags on it.
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		TaskQuery tq = this.taskService.createTaskQuery();
		tq.unassigned();
		tq.processInstanceId(dynaBean.getStr("SY_PIID"));
		// Only tasks of the instance with no assignee are picked up, which are the ones the engine
		// just created by completing the current task. Each one is then assigned to the
		// withdrawing user, so they own every reopened task.
		List<Task> list = tq.unassigned().list();
		String piOwner = (String) executionService.getVariable(
				dynaBean.getStr("SY_PIID"), "PI_OWNER");
		String countersignInfoStr = (String) executionService.getVariable(
				dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
		List<String> taskMsgs = new ArrayList<String>();
		List<Task> tasks = new ArrayList<Task>();
		List<String> lastFlowUsers = new ArrayList<String>();
		List<String> lastFlowUserIds = new ArrayList<String>();
		// 删除当前任务的提醒
		if (deployTask.getWarnInfos().size() > 0) {
			wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
		}
		for (Task newTask : list) {
			dynaBean.setStr("SY_AUDFLAG", "WAIT");
			returnObj.put("audFlag", "WAIT");
			taskService.assignTask(newTask.getId(), currentUser.getUserId());
			taskMsgs.add(newTask.getActivityName() + "("
					+ currentUser.getUsername() + ")");
			tasks.add(newTask);
			preapprovInfo.put(currentUser.getUserId(),
					currentUser.getUsername());
			// When returnInfo is true, the new-task mark is skipped, because buildLoadInfo below
			// reports the task back to the caller instead.
			if (!returnInfo) {
				wfInfoManager.setTaskNew(newTask, currentUser.getUserId());
			}
			TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
			String beforeTaskName = wfHistoryManager.getRollBackTaskName(
					historyLogs, nodeInfo.getBeforeTaskNames());
			// The user who last handled the task before the reopened node is recorded as
			// "replaced-assignee" on the new task. They are also listed as the last flow user. If
			// no such assignee is found, the lists stay unchanged and the stored value can be an
			// empty string.
			String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(
					historyLogs, beforeTaskName).getWithdrawAssignee();
			if (StringUtil.isNotEmpty(withdrawAssgine)) {
				taskService.addTaskParticipatingUser(newTask.getId(),
						withdrawAssgine, "replaced-assignee");
				// This branch saves a user lookup when the earlier assignee is the person
				// withdrawing.
				if (withdrawAssgine.equals(currentUser.getUserId())) {
					lastFlowUsers.add(currentUser.getUsername());
					lastFlowUserIds.add(currentUser.getUserId());
				} else {
					DynaBean endUser = userManager.getUserById(withdrawAssgine);
					lastFlowUsers.add(endUser.getStr("USERNAME"));
					lastFlowUserIds.add(endUser.getStr("USERID"));
				}
			}
			if (nodeInfo.getWarnInfos().size() > 0) {
				wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask,
						nodeInfo, taskInfo.getSubmitType(),
						taskInfo.getSubmitComments(), currentUser, dynaBean);
			}
			wfEventManager.doSetTaskField(processInfo.getTaskNode(
					newTask.getName()).getFieldsConfig(), dynaBean,
					buildEventInfo(taskInfo, dynaBean));
		}
		setCurrentTask(tasks, dynaBean);
		returnObj.put("piid", dynaBean.getStr("SY_PIID"));
		dynaBean.set("SY_LASTFLOWUSER",
				StringUtil.buildSplitString(ArrayUtils.getArray(lastFlowUsers),
						","));
		dynaBean.set(
				"SY_LASTFLOWUSERID",
				StringUtil.buildSplitString(
						ArrayUtils.getArray(lastFlowUserIds), ","));
		JSONObject lastSubmitObj = new JSONObject();
		lastSubmitObj.put("userName", currentUser.getUsername());
		lastSubmitObj.put("userId", currentUser.getUserId());
		lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
		lastSubmitObj.put("comment", taskInfo.getSubmitComments());
		dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
		// The approved map holds the submitter and the preapproval map holds the new assignees.
		// Both are merged into the record's approval columns before the single update.
		dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
		dynaBean.set("SY_WARNFLAG", "0");
		dynaBean = serviceTemplate.update(dynaBean);
		if (returnInfo) {
			wfInfoManager.buildLoadInfo(list, currentUser, piOwner,
					countersignInfoStr, processInfo, dynaBean, returnObj);
		}
		// If a view table is configured, the bean returned to the caller and passed to later hooks
		// is the view row. $TABLE_CODE$ keeps the base table name on it. The update has already
		// been written to the base table.
		if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
			dynaBean = serviceTemplate.selectOneByPk(
					processInfo.getViewTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}

		portalUserIds.add(currentUser.getUserId());
		for (String preapprovUserId : preapprovInfo.keySet()) {
			portalUserIds.add(preapprovUserId);
		}
		// On an empty SY_APPROVEDUSERS, split yields one empty string, so an empty id may be
		// pushed to the portal. The Set only removes duplicates and lets a user appear once
		// however many roles they hold.
		for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "")
				.split(",")) {
			portalUserIds.add(approvedUserId);
		}
		// Every related user gets a WF portal refresh, so their to-do and done lists match the new
		// task state.
		for (String userId : portalUserIds) {
			portalManager.push(userId, new String[] { "WF" },
					new String[] { PushAct.ALL });
		}
		wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo,
				deployTask, taskInfo, tasks, currentUser, dynaBean);
		returnObj.put("bean", dynaBean.getValues());
		wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,
				dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),
				preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(),
				taskInfo.getSubmitComments(), currentUser, dynaBean);
	}

	@Override
	public void doEntrust(ProcessInfo processInfo, TaskNodeInfo deployTask,
			TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj,
			DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
		// 任务委派
		String tableCode = processInfo.getTableCode();
		String pkName = processInfo.getPkCode();
		String piid = dynaBean.getStr("SY_PIID");
		Set<String> portalUserIds = new HashSet<String>();
		Map<String, String> approvedInfo = new HashMap<String, String>();
		Map<String, String> preapprovInfo = new HashMap<String, String>();
		List<String> taskMsgs = new ArrayList<String>();
		List<Task> tasks = new ArrayList<Task>();
		// 前置事件
		List<EventInfo> eventInfos = deployTask.getEvents("ENTRUST_BEFORE");
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos,
					tableCode, dynaBean, taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		// 添加意见内容
		taskService.addTaskComment(taskInfo.getTaskId(),
				taskInfo.getSubmitComments());
		// The current task is completed along the fixed "to_entrust" transition. The process must
		// define that path into an intermediate node named ENTRUST_TRANSMIT_TASK, or the lookup
		// below fails.
		taskService.completeTask(taskInfo.getTaskId(), "to_entrust");
		if (StringUtil.isNotEmpty(taskInfo.getCommentDetails())
				&& !"[]".equals(taskInfo.getCommentDetails())) {
			// 添加个性化意见
			wfInfoManager.doCommentDetail(tableCode,
					dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"),
					taskInfo.getTaskId(), deployTask.getType(), "to_entrust",
					taskInfo.getCommentDetails(), "");
		}
		Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK",
				false);
		// Without the transit task there is nothing to route back to this node, so the whole
		// entrust is aborted with a platform error.
		if (entrustTask == null) {
			throw new PlatformException("寻找中转节点失败，请查看原因!",
					PlatformExceptionEnum.JE_WF_ENTRUST_NOTASK_EROOR, new Object[] {
					piid, taskInfo, dynaBean, currentUser });
		}
		// 删除当前任务的提醒
		if (deployTask.getWarnInfos().size() > 0) {
			wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
		}
		taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
		approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
		// The transit task is completed along "to_" plus this node's name. Example: for node
		// "deptAudit", the transition is "to_deptAudit". This recreates the same node for the
		// delegate.
		taskService.completeTask(entrustTask.getId(),
				"to_" + deployTask.getName());
		// The recreated node is looked up by its name. The following calls assume it exists and do
		// not check for null.
		Task newTask = findActivityTask(piid, deployTask.getName(), false);
		List<HistoryActivityInstance> historyLogs = wfHistoryManager
				.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
		String beforeTaskName = wfHistoryManager.getRollBackTaskName(
				historyLogs, deployTask.getBeforeTaskNames());
		String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(
				historyLogs, beforeTaskName).getWithdrawAssignee();
		if (StringUtil.isNotEmpty(withdrawAssgine)) {
			taskService.addTaskParticipatingUser(newTask.getId(),
					withdrawAssgine, "replaced-assignee");
		}
		taskService.assignTask(newTask.getId(), taskInfo.getAssigeeId());
		// The new-task mark is skipped only when the user delegates to themselves and returnInfo
		// is true. In every other case the delegate sees the task as new.
		if (!(currentUser.getUserId().equals(taskInfo.getAssigeeId()) && returnInfo)) {
			wfInfoManager.setTaskNew(newTask, taskInfo.getAssigeeId());
		}
		preapprovInfo
				.put(taskInfo.getAssigeeId(), taskInfo.getAssigeeName());
		taskMsgs.add(newTask.getActivityName() + "("
				+ taskInfo.getAssigeeName() + ")");
		tasks.add(newTask);
		// The delegating user stays linked to the new task as "owner", so the task keeps track of
		// who handed it over.
		taskService.addTaskParticipatingUser(newTask.getId(),
				currentUser.getUserId(), "owner");
		TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
		eventInfos = deployTask.getEvents("ENTRUST_AFTER");
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos,
					tableCode, dynaBean, taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		setCurrentTask(tasks, dynaBean);
		dynaBean.setStr("SY_AUDFLAG", "WAIT");
		returnObj.put("audFlag", "WAIT");
		// For an entrust, the last flow user fields are copied from the record's current
		// preapproval columns. This happens before doProcessApprovInfo rewrites those columns with
		// the delegate.
		dynaBean.set("SY_LASTFLOWUSER",
				dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
		dynaBean.set("SY_LASTFLOWUSERID",
				dynaBean.getStr("SY_PREAPPROVUSERS", ""));
		JSONObject lastSubmitObj = new JSONObject();
		lastSubmitObj.put("userName", currentUser.getUsername());
		lastSubmitObj.put("userId", currentUser.getUserId());
		lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
		lastSubmitObj.put("comment", taskInfo.getSubmitComments());
		dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
		dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
		dynaBean.set("SY_WARNFLAG", "0");
		dynaBean = serviceTemplate.update(dynaBean);
		// After an entrust the process instance is always present, so emptyPDID is reported as
		// false.
		returnObj.put("emptyPDID", false);
		if (nodeInfo.getWarnInfos().size() > 0) {
			wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask,
					nodeInfo, taskInfo.getSubmitType(),
					taskInfo.getSubmitComments(), currentUser, dynaBean);
		}
		if (returnInfo) {
			wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName),
					currentUser, returnObj);
		}
		if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
			dynaBean = serviceTemplate.selectOneByPk(
					processInfo.getViewTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		// 通知流程相关人员刷新门户
		portalUserIds.add(currentUser.getUserId());
		for (String preapprovUserId : preapprovInfo.keySet()) {
			portalUserIds.add(preapprovUserId);
		}
		for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "")
				.split(",")) {
			portalUserIds.add(approvedUserId);
		}
		for (String userId : portalUserIds) {
			portalManager.push(userId, new String[] { "WF" },
					new String[] { PushAct.ALL });
		}
		wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo,
				deployTask, taskInfo, tasks, currentUser, dynaBean);
		returnObj.put("bean", dynaBean.getValues());
		wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,
				dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),
				preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(),
				taskInfo.getSubmitComments(), currentUser, dynaBean);
	}
}
