/*
 * Runs the workflow lifecycle of a business record: start, start-and-submit, recall, end, suspend
 * and reactivate. It also builds permission-filtered process trees and a current-task tree, and
 * purges orphaned process instances. The lifecycle methods broadly share one sequence: load the
 * record through commonService by table code and key, and call the wfExecuteService before hook.
 * Then change jBPM state, write the SY_* status columns back, update child function status, and
 * run any configured process events, rereading the record after them. Finally reread from the view
 * table if one is configured, push portal refreshes, call the after hook and fill returnObj with
 * audFlag and bean. ProcessInfo from ProcessVoBuilder supplies the table code, process key, events
 * and task node settings for every call.
 */
package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DicInfoVo;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.PermissionManager;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.HistoryService;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryProcessInstanceQuery;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.history.model.HistoryProcessInstanceImpl;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean "wfProcessManager". It holds no per-request state: every field is
 * an injected collaborator, so one instance serves concurrent calls.
 */
@Component("wfProcessManager")
public class WfProcessManagerImpl implements WfProcessManager{
	private static Logger logger=LoggerFactory.getLogger(WfProcessManagerImpl.class);
	@Autowired
	private PCDynaServiceTemplate commonService;
	@Autowired
	private PCServiceTemplate pcCommonService;
	@Autowired
	private WfEventManager wfEventManager;
	@Autowired
	private WfTaskManager wfTaskManager;
	@Autowired
	private WfTaskJobManager wfTaskJobManager;
	@Autowired
	private WfMessageManager wfMessageManager;
	@Autowired
	private PermissionManager permissionManager;
	@Autowired
	private WfExecuteService wfExecuteService;
	@Autowired
	private PortalManager portalManager;
	/**
	 * jBPM engine services: tasks are assigned through taskService, and instances are started,
	 * ended, given variables and deleted through executionService. historyService finds the
	 * history row whose state suspend and activate rewrite.
	 */
	@Autowired
	private TaskService taskService;
	@Autowired
	private ExecutionService executionService;
	@Autowired
	private HistoryService historyService;

	/**
	 * Starts a process for record modelId without submitting it, and leaves the first open task
	 * assigned to the starter. On success returnObj gets currentTasks, taskId, taskName, audFlag,
	 * doTaskEdit, btns and bean.
	 */
	@Override
	public void doStart(TaskSubmitInfo taskInfo, String modelId, EndUser currentUser,JSONObject returnObj) {
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(taskInfo.getPdid());
		String processKey = processInfo.getProcessKey();
		String tableCode = processInfo.getTableCode();
		Set<String> portalUserIds = new HashSet<String>();
		// A missing process key means the process is not fully deployed; the error is reported
		// through returnObj and nothing is started or saved.
		if(StringUtil.isEmpty(processKey)){
			returnObj.put("error", "流程信息不全，请确认部署信息!");
			return;
		}
		// The record is loaded before the before hook so that the hook sees its pre-start state.
		DynaBean dynaBean=commonService.selectOneByPk(tableCode, modelId);
		wfExecuteService.beforeExecute("to_start", processInfo, null, taskInfo, null, currentUser, dynaBean);
		//启动流程
		ProcessInstance pi=executionService.startProcessInstanceByKey(processKey,modelId);
		// A null instance is turned into a PlatformException carrying the submit info and the
		// record.
		if(null!=pi){
			String piid=pi.getId();
			String pdid=pi.getProcessDefinitionId();
			// Links the record to the new instance and resets approver tracking: the starter
			// becomes the previous approver and the approved lists are emptied.
			dynaBean.setStr("SY_PIID", piid);
			dynaBean.setStr("SY_PDID", pdid);
			dynaBean.setStr("SY_AUDFLAG","WAIT");
			dynaBean.set("SY_PREAPPROVUSERS", currentUser.getUserId());
			dynaBean.set("SY_PREAPPROVUSERNAMES", currentUser.getUsername());
			dynaBean.set("SY_APPROVEDUSERS", "");
			dynaBean.set("SY_APPROVEDUSERNAMES", "");
			dynaBean.set("SY_STARTEDUSER", currentUser.getUserId());
			dynaBean.set("SY_STARTEDUSERNAME", currentUser.getUsername());
			// PI_PKVALUE and PI_OWNER let the instance be traced back to its record and owner
			// through process variables.
			Map<String, String> targers=new HashMap<String, String>();
			targers.put("PI_PKVALUE", modelId);
			targers.put("PI_OWNER", currentUser.getUserId());
			executionService.setVariables(piid, targers);
			// Child function status is set to WAIT before the record is saved, so both move to
			// WAIT together.
			wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
			dynaBean.set("SY_WARNFLAG", "0");
			dynaBean=commonService.update(dynaBean);
			//获取流程启动事件信息并执行
			List<EventInfo> events = processInfo.getEvents("WF_STARTED");
			// Started events may change the record in the database, so it is reread by its primary
			// key to keep the local bean current.
			if(events!=null && events.size()>0){
				wfEventManager.doInvokeProcessEvent(processInfo, events, tableCode, dynaBean, taskInfo);
				dynaBean = commonService.selectOneByPk(tableCode, dynaBean.getStr(processInfo.getPkCode()));
			}
			//获取当前任务信息
			List<Task> tasks = wfTaskManager.getOpenTaskByPID(piid);
			//当前所在审批节点
			String[] currentTasks = new String[tasks.size()];
			// Collects the activity name of every open task, so a start that opens two parallel
			// tasks reports both names.
			for(int i=0;i<tasks.size();i++){ 
				currentTasks[i] = tasks.get(i).getActivityName();
			}
			returnObj.put("currentTasks", currentTasks);
			//获取任务信息并设置任务，触发任务启动事件
			List<String> taskMsgs = new ArrayList<String>();
			// Only the first open task is handled: the loop breaks after it, so taskId, taskName
			// and btns describe that task alone, and taskMsgs holds one name.
			if(null!=tasks&&0!=tasks.size()){
				for(Task task:tasks){
					taskMsgs.add(task.getName());
					TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(task.getActivityName());
					wfMessageManager.doWarnInfo(processInfo, taskMsgs, task, taskNodeInfo, "to_submit",
							"启动流程", currentUser, dynaBean);
					// Assigning the first task to the starter lets them keep editing and later
					// submit it.
					taskService.assignTask(task.getId(), currentUser.getUserId());
					returnObj.put("taskId", task.getId());
					returnObj.put("taskName", task.getName());
					returnObj.put("audFlag", "WAIT");
					returnObj.put("doTaskEdit", true);
					// Cancel and submit are always offered. For example, an entrustable node with
					// two round infos in a suspendable process yields cancel, submit, entrust,
					// round and suspend.
					Set<String> btns=new HashSet<String>();
					btns.add("wfCancelBtn");
					btns.add("wfSubmitBtn");
					if(taskNodeInfo.getEntrustAble()){
						btns.add("wfEntrustBtn");
					}
					if(taskNodeInfo.getRoundInfos().size()>0){
						btns.add("wfRoundBtn");
					}
					if(processInfo.getSuspend()){
						btns.add("wfSuspendBtn");
					}
					returnObj.put("btns", btns);
					break;
				}
			}
			//如果有流程专用表视图，那么需要重新查询一遍
			if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
				// The view table is read with the same primary key value, and $TABLE_CODE$ still
				// names the base table so the caller knows where to save.
				dynaBean = commonService.selectOneByPk(processInfo.getViewTableCode(),dynaBean.getStr(processInfo.getPkCode()));
				dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
			}
			//工作流待办消息推送
			portalUserIds.add(currentUser.getUserId());
			// Only the starter gets a portal refresh here, since the task stays with them.
			for(String userId:portalUserIds){
				portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
			}
			//后置额外操作
			wfExecuteService.afterExecute("to_start", processInfo, null, taskInfo, tasks, currentUser, dynaBean);
			//输出返回对象
			returnObj.put("bean", dynaBean.getValues());
		}else{
			// Reached only when startProcessInstanceByKey returns null.
			throw new PlatformException("流程启动异常", PlatformExceptionEnum.JE_WF_START_EROOR, new Object[]{taskInfo,dynaBean});
		}
	}

	/**
	 * 流程发起，启动流程并直接提交到下一节点
	 * @param taskInfo 提交信息
	 * @param modelId 业务数据主键
	 * @param currentUser 当前用户
	 * @param returnObj 返回给前端的数据
	 * @param returnInfo 是否返回审批信息
	 */
	@Override
	public void doSponsor(TaskSubmitInfo taskInfo, String modelId,EndUser currentUser,JSONObject returnObj,Boolean returnInfo) {
		// Starts a process and immediately approves its single first task, so the record leaves
		// the starter's hands in one call. Approval output is written to returnObj by
		// wfTaskJobManager.doApprove, and returnInfo is passed through to it.
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(taskInfo.getPdid());
		String processKey = processInfo.getProcessKey();
		String tableCode = processInfo.getTableCode();
		DynaBean dynaBean=commonService.selectOneByPk(tableCode, modelId);
		// Unlike doStart, this path does not check for an empty process key before starting the
		// instance.
		wfExecuteService.beforeExecute("to_sponsor", processInfo, null, taskInfo, null, currentUser, dynaBean);
		//启动流程
		ProcessInstance pi=executionService.startProcessInstanceByKey(processKey,modelId);
		if(null!=pi){
			String piid=pi.getId();
			String pdid=pi.getProcessDefinitionId();
			dynaBean.setStr("SY_PIID", piid);
			dynaBean.setStr("SY_PDID", pdid);
			dynaBean.set("SY_PREAPPROVUSERS", currentUser.getUserId());
			dynaBean.set("SY_PREAPPROVUSERNAMES", currentUser.getUsername());
			dynaBean.set("SY_APPROVEDUSERS", "");
			dynaBean.set("SY_APPROVEDUSERNAMES", "");
			dynaBean.set("SY_STARTEDUSER", currentUser.getUserId());
			dynaBean.set("SY_STARTEDUSERNAME", currentUser.getUsername());
			dynaBean.setStr("SY_AUDFLAG","WAIT");
			// Records the starter, submit type and comment as a JSON string in SY_LASTFLOWINFO,
			// for example {"userName":"...","userId":"...","tranCode":...,"comment":...}.
			JSONObject lastSubmitObj = new JSONObject();
			lastSubmitObj.put("userName", currentUser.getUsername());
			lastSubmitObj.put("userId", currentUser.getUserId());
			lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
			lastSubmitObj.put("comment", taskInfo.getSubmitComments());
			dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
			// Sets the base table code on the bean before saving.
			dynaBean.set("$TABLE_CODE$", tableCode);
			Map<String, String> targers=new HashMap<String, String>();
			targers.put("PI_PKVALUE", modelId);
			targers.put("PI_OWNER", currentUser.getUserId());
			executionService.setVariables(piid, targers);
			// The started events are fetched before the save but invoked after it, so event
			// handlers see the saved state.
			List<EventInfo> events = processInfo.getEvents("WF_STARTED");
			wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
			dynaBean.set("SY_WARNFLAG", "0");
			dynaBean=commonService.update(dynaBean);
			if(events!=null && events.size()>0){
				wfEventManager.doInvokeProcessEvent(processInfo, events, tableCode, dynaBean, taskInfo);
				dynaBean = commonService.selectOneByPk(tableCode, dynaBean.getStr(processInfo.getPkCode()));
			}
			//流程发起时，就提交到下一节点
			List<Task> tasks=wfTaskManager.getOpenTaskByPID(piid);
			// Exactly one open task is required after start; zero tasks or parallel tasks raise
			// JE_WF_SPONSOR_NOTASK_EROOR instead of guessing which one to submit.
			if(null!=tasks&&1==tasks.size()){
				// The task is looked up in the node configuration by task name, and its id is
				// copied into taskInfo so that doApprove submits this task.
				TaskImpl task=(TaskImpl) tasks.get(0);
				TaskNodeInfo deployTask = processInfo.getTaskNode(task.getName());
				taskInfo.setTaskId(task.getId());
				// Assignment must precede doApprove so that the starter is the task's assignee
				// when it is submitted.
				taskService.assignTask(task.getId(), currentUser.getUserId());
				wfTaskJobManager.doApprove(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, returnInfo);
			}else{
				throw new PlatformException("流程发起任务节点查询失败",PlatformExceptionEnum.JE_WF_SPONSOR_NOTASK_EROOR,new Object[]{piid,taskInfo,dynaBean});
			}
			//如果有流程专用表视图，那么需要重新查询一遍
			if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
				// Runs after doApprove, so the bean returned reflects the state after the first
				// submit.
				dynaBean = commonService.selectOneByPk(processInfo.getViewTableCode(),dynaBean.getStr(processInfo.getPkCode()));
				dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
			}
			returnObj.put("bean", dynaBean.getValues());
		}else{
			// Reached only when startProcessInstanceByKey returns null.
			throw new PlatformException("流程发起异常",PlatformExceptionEnum.JE_WF_SPONSOR_EROOR,new Object[]{taskInfo,dynaBean});
		}
	}
	
	/**
	 * 流程召回，将当前流程召回
	 * @param currentUser 当前用户信息
	 * @param returnObj 传递给前端的响应消息
	 */
	@Override
	public void callProcess(String modelId,String piid,String pdid,EndUser currentUser,JSONObject returnObj) {
		// Recalls a running process: notifies approvers, clears all workflow columns on the
		// record, and deletes the instance with its history and comment details, returning the
		// record to NOSTATUS.
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		String tableCode = processInfo.getTableCode();
		Set<String> portalUserIds = new HashSet<String>();
		DynaBean dynaBean=commonService.selectOneByPk(tableCode, modelId);
		// The before hook and the notice must run while SY_PIID and the approver columns still
		// hold values, because later steps erase them.
		wfExecuteService.beforeExecute("to_call", processInfo, null, null, null, currentUser, dynaBean);
		//设置推送消息用户
		for(String approvedUserId:dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		// Gathers portal recipients from both approver columns. For example "u1,u2" and "u3" give
		// u1, u2 and u3; an empty column contributes one empty string, which the set keeps once.
		for(String approvedUserId:dynaBean.getStr("SY_PREAPPROVUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		//发送撤回通知消息
		wfMessageManager.sendWfMsg(processInfo, new ArrayList<String>(), new ArrayList<>(), dynaBean.getStr("SY_APPROVEDUSERS","").split(","), new HashSet<String>(), null, "to_call", "", currentUser, dynaBean);
		//修改业务数据状态
		dynaBean.set("SY_PDID", "");
		// Blanking SY_PIID and SY_PDID detaches the record from the instance, so it can be started
		// again later.
		dynaBean.set("SY_PIID", "");
		dynaBean.set("SY_AUDFLAG", "NOSTATUS");
		dynaBean.set("SY_APPROVEDUSERS", "");
		dynaBean.set("SY_APPROVEDUSERNAMES", "");
		dynaBean.set("SY_PREAPPROVUSERS", "");
		dynaBean.set("SY_PREAPPROVUSERNAMES", "");
		dynaBean.set("SY_STARTEDUSER", "");
		dynaBean.set("SY_STARTEDUSERNAME", "");
		//删除流程实例、历史信息
		executionService.deleteProcessInstanceCascade(piid);
		// Comment detail rows are keyed by instance id and are removed in the same step as the
		// cascade delete of the instance.
		pcCommonService.executeSql("DELETE FROM JE_CORE_COMMENTDETAIL WHERE COMMENTDETAIL_LCSLID='"+piid+"'");
		dynaBean.set("$TABLE_CODE$", tableCode);
		dynaBean.set("SY_WARNFLAG", "0");
		// Warn flag reset and save happen after the instance is gone, so a failed delete leaves
		// the record unchanged.
		dynaBean=commonService.update(dynaBean);
		//更新子功能状态
		wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "NOSTATUS");
		//获取取消事件信息
		List<EventInfo> eventInfos = processInfo.getEvents("WF_CANCELED");
		// Canceled events receive an empty TaskSubmitInfo because a recall has no submit data.
		if(eventInfos!=null && eventInfos.size()>0){
			wfEventManager.doInvokeProcessEvent(processInfo, processInfo.getEvents("WF_CANCELED"), tableCode, dynaBean, new TaskSubmitInfo());
			dynaBean = commonService.selectOneByPk(tableCode, dynaBean.getStr(processInfo.getPkCode()));
		}
		//如果有流程专用表视图，那么需要重新查询一遍
		if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
			dynaBean = commonService.selectOneByPk(processInfo.getViewTableCode(),dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		//工作流待办消息推送
		portalUserIds.add(currentUser.getUserId());
		for(String userId:portalUserIds){
			portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
		}
		//后置操作
		wfExecuteService.afterExecute("to_call", processInfo, null, null, null, currentUser, dynaBean);
		//输出返回对象
		returnObj.put("audFlag", "NOSTATUS");
		// The NOSTATUS audFlag tells the client the record is no longer in any process.
		returnObj.put("bean", dynaBean.getValues());
	}

	@Override
	public void endProcess(String modelId, String piid, String pdid, String endReason, EndUser currentUser,JSONObject returnObj) {
		// Ends a running process by the current user's decision, marks the record SUSPEND, records
		// the ender as an approver, logs the process and notifies involved users.
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		String tableCode = processInfo.getTableCode();
		Set<String> portalUserIds = new HashSet<String>();
		Map<String,String> approvedInfo=new HashMap<String,String>();
		Map<String,String> preapprovInfo=new HashMap<String,String>();
		DynaBean dynaBean=commonService.selectOneByPk(tableCode, modelId);
		// The SUSPEND flag is set before the before hook runs, so the hook already sees the final
		// status.
		dynaBean.set("SY_AUDFLAG", "SUSPEND");
		wfExecuteService.beforeExecute("to_end", processInfo, null, null, null, currentUser, dynaBean);
		//设置结束人信息
		String state = currentUser.getUserId();
		if(StringUtil.isNotEmpty(endReason)){
			// The end state passed to jBPM is the user id, plus "#" and the reason when one is
			// given, e.g. "u1#duplicate request"; with no reason it is just "u1".
			state += "#" + endReason;
		}
		executionService.endProcessInstance(piid, state);
		//保存业务数数据
		dynaBean.set("SY_WARNFLAG", "0");
		// The ender is passed as the only approved user, with an empty pre-approve map, and the
		// bean returned by doProcessApprovInfo replaces the local one before saving.
		approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
		dynaBean=wfTaskJobManager.doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
		dynaBean=commonService.update(dynaBean);
		//更新子功能状态
		wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "SUSPEND");
		//获取结束事件信息
		List<EventInfo> eventInfos = processInfo.getEvents("WF_SUSPEND");
		// Suspend events get an empty TaskSubmitInfo since no task is being submitted.
		if(eventInfos!=null && eventInfos.size()>0){
			wfEventManager.doInvokeProcessEvent(processInfo, processInfo.getEvents("WF_SUSPEND"), tableCode, dynaBean, new TaskSubmitInfo());
			dynaBean = commonService.selectOneByPk(tableCode, dynaBean.getStr(processInfo.getPkCode()));
		}
		//记录流程日志
		wfTaskJobManager.doProcessLog(processInfo, dynaBean);
		//输出返回数据
		returnObj.put("audFlag", "SUSPEND");
		//如果有流程专用表视图，那么需要重新查询一遍
		if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
			// Reread from the view table before the recipients are gathered, so the approver
			// columns come from that row.
			dynaBean = commonService.selectOneByPk(processInfo.getViewTableCode(),dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		//工作流待办消息推送
		portalUserIds.add(currentUser.getUserId());
		// Recipients are the ender plus every id in both approver columns, deduplicated by the
		// set.
		for(String approvedUserId:dynaBean.getStr("SY_PREAPPROVUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		for(String approvedUserId:dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		// Each recipient gets a refresh of the WF channel with all actions.
		for(String userId:portalUserIds){
			portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
		}
		//后置操作
		wfExecuteService.afterExecute("to_end", processInfo, null, null, null, currentUser, dynaBean);
		//输出返回对象
		returnObj.put("bean", dynaBean.getValues());
		//流程结束消息发送
		wfMessageManager.sendWfMsg(processInfo, new ArrayList<String>(), new ArrayList<>(), dynaBean.getStr("SY_APPROVEDUSERS","").split(","), new HashSet<String>(), null, "to_ended", endReason, currentUser, dynaBean);
	}

	@Override
	public void handUpProcess(String modelId, String pdid,JSONObject returnObj) {
		// Suspends a running process. The user comes from SecurityUserHolder instead of a
		// parameter, and the jBPM history state is overwritten directly instead of going through
		// executionService.
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		Set<String> portalUserIds = new HashSet<String>();
		String tableCode = processInfo.getTableCode();
		DynaBean dynaBean=commonService.selectOneByPk(tableCode, modelId);
		// The before hook sees the record before its flag changes to HANDUPED.
		wfExecuteService.beforeExecute("to_handup", processInfo, null, null, null, currentUser, dynaBean);
		dynaBean.set("SY_AUDFLAG", "HANDUPED");
		//修改jbpm数据
		String piid = dynaBean.getStr("SY_PIID");
		// Looks up the single history instance for SY_PIID and sets its state to HANDUPED; the
		// record's SY_PIID must already be set for this lookup.
		HistoryProcessInstanceQuery piQuery = historyService.createHistoryProcessInstanceQuery();
		HistoryProcessInstanceImpl processInstance = (HistoryProcessInstanceImpl)piQuery.processInstanceId(piid).uniqueResult();
		processInstance.setState("HANDUPED");
		// No suspend events are invoked here, unlike end and recall.
		dynaBean = commonService.update(dynaBean);
		//子功能状态更新
		wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "HANDUPED");
		//输出返回对象
		returnObj.put("audFlag", "HANDUPED");
		//如果有流程专用表视图，那么需要重新查询一遍
		if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
			dynaBean = commonService.selectOneByPk(processInfo.getViewTableCode(),dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		//工作流待办消息推送
		portalUserIds.add(currentUser.getUserId());
		// Recipients are the current user plus both approver columns, deduplicated by the set.
		for(String approvedUserId:dynaBean.getStr("SY_PREAPPROVUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		for(String approvedUserId:dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		portalUserIds.add(currentUser.getUserId());
		for(String userId:portalUserIds){
			portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
		}
		//输出返回对象
		returnObj.put("bean", dynaBean.getValues());
		//后置操作
		wfExecuteService.afterExecute("to_handup", processInfo, null, null, null, currentUser, dynaBean);
		//流程挂起消息发送
		wfMessageManager.sendWfMsg(processInfo, new ArrayList<String>(), new ArrayList<>(), dynaBean.getStr("SY_APPROVEDUSERS","").split(","), new HashSet<String>(), null, "to_handuped", "", SecurityUserHolder.getCurrentUser(), dynaBean);
	}
	
	@Override
	public void activateProcess(String modelId, String pdid,JSONObject returnObj) {
		// Reverses handUpProcess: resets the history state of the instance to "active" and the
		// record flag to WAIT.
		EndUser currentUser = SecurityUserHolder.getCurrentUser(); 
		Set<String> portalUserIds = new HashSet<String>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		String tableCode = processInfo.getTableCode();
		DynaBean dynaBean=commonService.selectOneByPk(tableCode, modelId);
		// The before hook still sees the HANDUPED record.
		wfExecuteService.beforeExecute("to_activate", processInfo, null, null, null, currentUser, dynaBean);
		//修改jbpm数据
		String piid = dynaBean.getStr("SY_PIID");
		HistoryProcessInstanceQuery piQuery = historyService.createHistoryProcessInstanceQuery();
		HistoryProcessInstanceImpl processInstance = (HistoryProcessInstanceImpl)piQuery.processInstanceId(piid).uniqueResult();
		// "active" is the state string written back to the history row, undoing the HANDUPED value
		// set during suspend.
		processInstance.setState("active");
		// The record returns to WAIT in the same save, and child functions follow right after.
		dynaBean.set("SY_AUDFLAG", "WAIT");
		dynaBean = commonService.update(dynaBean);
		//子功能状态更新
		wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
		//输出返回对象
		returnObj.put("audFlag", "WAIT");
		//如果有流程专用表视图，那么需要重新查询一遍
		if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
			dynaBean = commonService.selectOneByPk(processInfo.getViewTableCode(),dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		//工作流待办消息推送
		portalUserIds.add(currentUser.getUserId());
		// Recipients are built the same way as in handUpProcess.
		for(String approvedUserId:dynaBean.getStr("SY_PREAPPROVUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		for(String approvedUserId:dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")){
			portalUserIds.add(approvedUserId);
		}
		portalUserIds.add(currentUser.getUserId());
		for(String userId:portalUserIds){
			portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
		}
		//后置额外操作
		wfExecuteService.afterExecute("to_activate", processInfo, null, null, null, currentUser, dynaBean);
		//流程激活消息发送
		wfMessageManager.sendWfMsg(processInfo, new ArrayList<String>(), new ArrayList<>(), dynaBean.getStr("SY_APPROVEDUSERS","").split(","), new HashSet<String>(), null, "to_active", "", SecurityUserHolder.getCurrentUser(), dynaBean);
		//输出返回对象
		returnObj.put("bean", dynaBean.getValues());
	}
	
	/**
	 * Builds the start-process tree: deployed, enabled, latest-version processes that the user may
	 * use, grouped under the process classify dictionary items. Empty leaf categories are pruned.
	 */
	@Override
	public JSONTreeNode getProcessTree() {
		//定义一个map，用集合存储流程各个分类中流程node
		Map<String,List<JSONTreeNode>> processMaps = new HashMap<String,List<JSONTreeNode>>();
		//将所有流程加入集合中
		List<DynaBean> processInfos=commonService.selectList("JE_CORE_PROCESSINFO", " AND PROCESSINFO_LASTVERSION='none' AND PROCESSINFO_DEPLOYSTATUS='1' AND PROCESSINFO_ENABLED='1' ORDER BY SY_ORDERINDEX","JE_CORE_PROCESSINFO_ID,PROCESSINFO_PROCESSNAME,PROCESSINFO_FUNCCODE,PROCESSINFO_CLASSIFYCODE,PROCESSINFO_PROCESSKEY");
		//拿到当前用户所拥有的权限菜单
		Set<String> permFuncCodes = permissionManager.getPermFunc();
		// PROCESSINFO_LASTVERSION='none' with deploy status and enabled flag of '1' picks one
		// current row per process, ordered by SY_ORDERINDEX so that nodes keep that order inside
		// each category.
		for(DynaBean processInfo:processInfos){
			String funcCode = processInfo.getStr("PROCESSINFO_FUNCCODE");
			
			//如果用户没有权限，该流程就无法出现在树结构中
			if(!permFuncCodes.contains(funcCode)){
				// A process whose function code is not in the user's permitted function set is
				// left out of the tree entirely.
				continue;
			}
			// Node id is the process info primary key, text the process name, and code the process
			// key.
			String ddCode = processInfo.getStr("PROCESSINFO_CLASSIFYCODE");
			JSONTreeNode processNode = TreeUtil.buildTreeNode(processInfo.getStr("JE_CORE_PROCESSINFO_ID"), 	//id
					processInfo.getStr("PROCESSINFO_PROCESSNAME"), 										//name
					processInfo.getStr("PROCESSINFO_PROCESSKEY"), 										//code
					"PROCESS", 																//nodeInfoType
					"", 																	//icon
					"", 																	//iconColor
					"");																	//子功能按钮信息
			// Processes without a classify code have no category to hang from and are dropped.
			if(StringUtil.isEmpty(ddCode)){
				continue;
			}else{
				//如果此流程分类已经存在
				if(processMaps.get(ddCode) != null){
					// Groups process nodes by classify code; a category's list is created on its
					// first process and appended to afterwards.
					processMaps.get(ddCode).add(processNode);
				}else{
					List<JSONTreeNode> processNodes = new ArrayList<JSONTreeNode>();
					processNodes.add(processNode);
					processMaps.put(ddCode,processNodes);
				}
			}
		}
		
		//获取数据字典信息
		DynaBean dictionary = commonService.selectOne("JE_CORE_DICTIONARY", " and DICTIONARY_DDCODE='JE_WF_CLASSIFY'");
		// Finds the JE_WF_CLASSIFY dictionary and its ROOT item; the root item id becomes the tree
		// root.
		DynaBean beanRoot = commonService.selectOne("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='"+dictionary.getStr("JE_CORE_DICTIONARY_ID")+"' AND SY_NODETYPE='ROOT'");
		//为树结构加根节点
		String rootId = beanRoot.getStr("JE_CORE_DICTIONARYITEM_ID");
        // The node template is built from the column metadata of the dictionary item table, which
        // getJsonTreeNodeList uses to map rows to nodes.
        DynaBean resourceTable = BeanUtils.getInstance().getResourceTable("JE_CORE_DICTIONARYITEM");
        List<DynaBean> tableColumns = (List<DynaBean>) resourceTable.get("$TABLECOLUMNS$");
        JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(tableColumns);
		QueryInfo queryInfo = new QueryInfo();
		queryInfo.setWhereSql(" AND DICTIONARYITEM_DICTIONARY_ID='"+dictionary.getStr("JE_CORE_DICTIONARY_ID")+"' AND SY_FLAG='1'");
		queryInfo.setOrderSql("");
		// Loads only enabled items (SY_FLAG='1') of this dictionary as a flat list under the root.
		List<JSONTreeNode> lists = pcCommonService.getJsonTreeNodeList(rootId, "JE_CORE_DICTIONARYITEM",template,queryInfo);
		//定义一个新的集合，用来存储包含流程的树结构node
		List<JSONTreeNode>  nodes = new ArrayList<JSONTreeNode>();
		// Matches each category to its processes by dictionary item code against the classify
		// code.
		for(JSONTreeNode node:lists){
			node.setNodeInfo("DICITEM");
			List<JSONTreeNode> processNodes = processMaps.get(node.getCode());
			// Processes become leaf children with the category id as parent.
			if(processNodes != null){
				for(JSONTreeNode processNode:processNodes){
					processNode.setLeaf(true);
					processNode.setParent(node.getId());
				}
				node.setChildren(processNodes);
			}else{
				// A category with no processes is kept only if it is the ROOT node or has
				// sub-items; for example an empty leaf category is skipped, while an empty parent
				// category stays so its children can attach.
				if(!"ROOT".equals(node.getId()) && node.isLeaf()){
					continue;
				}
			}
	        // Kept categories are never leaves, so they can be expanded even when empty.
	        node.setLeaf(false);
			nodes.add(node);
		}
		
		// Rebuilds the nested tree from the filtered flat list under rootId.
		JSONTreeNode rootNode = pcCommonService.buildJSONNewTree(nodes, rootId);
		return rootNode;
	}

	/**
	 * Variant for a dictionary query field: same filtering and grouping, but ids carry a suffix
	 * from dicInfoVo, categories are disabled so only processes can be picked, and no empty
	 * categories are pruned.
	 */
	@Override
	public JSONTreeNode getProcessTree(DicInfoVo dicInfoVo) {
		//定义一个map，用集合存储流程各个分类中流程node
		Map<String,List<JSONTreeNode>> processMaps = new HashMap<String,List<JSONTreeNode>>();
		//将所有流程加入集合中
		List<DynaBean> processInfos=commonService.selectList("JE_CORE_PROCESSINFO", " AND PROCESSINFO_LASTVERSION='none' AND PROCESSINFO_DEPLOYSTATUS='1' AND PROCESSINFO_ENABLED='1' ORDER BY SY_ORDERINDEX","JE_CORE_PROCESSINFO_ID,PROCESSINFO_PROCESSNAME,PROCESSINFO_FUNCCODE,PROCESSINFO_CLASSIFYCODE,PROCESSINFO_PROCESSKEY");
		//拿到当前用户所拥有的权限菜单
		Set<String> permFuncCodes = permissionManager.getPermFunc();
		for(DynaBean processInfo:processInfos){
			String funcCode = processInfo.getStr("PROCESSINFO_FUNCCODE");
			//如果用户没有权限，该流程就无法出现在树结构中
			if(!permFuncCodes.contains(funcCode)){
				continue;
			}
			String ddCode = processInfo.getStr("PROCESSINFO_CLASSIFYCODE");
			// The suffix keeps ids unique when several such trees appear on one page, e.g. an id
			// "p1" with suffix "_f" becomes "p1_f".
			JSONTreeNode processNode = TreeUtil.buildTreeNode(processInfo.getStr("JE_CORE_PROCESSINFO_ID") + dicInfoVo.getIdSuffix(), 	//id
					processInfo.getStr("PROCESSINFO_PROCESSNAME"), 										//name
					processInfo.getStr("PROCESSINFO_PROCESSKEY"), 										//code
					dicInfoVo.getFieldCode(), 																//nodeInfoType
					"", 																	//icon
					"", 																	//iconColor
					"");																	//子功能按钮信息
			if(StringUtil.isEmpty(ddCode)){
				continue;
			}else{
				//如果此流程分类已经存在
				if(processMaps.get(ddCode) != null){
					processMaps.get(ddCode).add(processNode);
				}else{
					List<JSONTreeNode> processNodes = new ArrayList<JSONTreeNode>();
					processNodes.add(processNode);
					processMaps.put(ddCode,processNodes);
				}
			}
		}
		
		//获取数据字典信息
		DynaBean dictionary = commonService.selectOne("JE_CORE_DICTIONARY", " and DICTIONARY_DDCODE='JE_WF_CLASSIFY'");
		DynaBean beanRoot = commonService.selectOne("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='"+dictionary.getStr("JE_CORE_DICTIONARY_ID")+"' AND SY_NODETYPE='ROOT'");
		//为树结构加根节点
		String rootId = beanRoot.getStr("JE_CORE_DICTIONARYITEM_ID");
        DynaBean resourceTable = BeanUtils.getInstance().getResourceTable("JE_CORE_DICTIONARYITEM");
        List<DynaBean> tableColumns = (List<DynaBean>) resourceTable.get("$TABLECOLUMNS$");
        JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(tableColumns);
		QueryInfo queryInfo = new QueryInfo();
		queryInfo.setWhereSql(" AND DICTIONARYITEM_DICTIONARY_ID='"+dictionary.getStr("JE_CORE_DICTIONARY_ID")+"' AND SY_FLAG='1'");
		queryInfo.setOrderSql("");
		List<JSONTreeNode> lists = pcCommonService.getJsonTreeNodeList(rootId, "JE_CORE_DICTIONARYITEM",template,queryInfo);
		// Category nodes get the same suffix on both id and parent so that the links between them
		// survive; process children are then parented to the suffixed id.
		for(JSONTreeNode node:lists){
			node.setNodeInfo(dicInfoVo.getFieldCode());
			node.setId(node.getId() + dicInfoVo.getIdSuffix());
			// "1" disables a category and "0" enables a process, so only processes are selectable.
			node.setDisabled("1");
	        node.setLeaf(false);
	        node.setParent(node.getParent() + dicInfoVo.getIdSuffix());
			List<JSONTreeNode> processNodes = processMaps.get(node.getCode());
			if(processNodes != null){
				for(JSONTreeNode processNode:processNodes){
					processNode.setLeaf(true);
					processNode.setDisabled("0");
					processNode.setParent(node.getId());
				}
				node.setChildren(processNodes);
			}
		}
		
		// The root id passed here must carry the suffix too, since every node id was rewritten.
		JSONTreeNode rootNode = pcCommonService.buildJSONNewTree(lists, rootId + dicInfoVo.getIdSuffix());
		// Overrides the root text with the field name and sets the query tree icon.
		rootNode.setText(dicInfoVo.getFieldName());
		rootNode.setIconCls("jeicon jeicon-tree-query");
		rootNode.setText(dicInfoVo.getFieldName());
		return rootNode;
	}
	
	/**
	 * Builds a two-level tree of open tasks, ROOT then process then task, from
	 * PC_CORE_VCURRENTTASK rows filtered by the caller's whereSql.
	 */
	@Override
	public JSONTreeNode getCurrentTaskTree(String whereSql){
		JSONTreeNode root = new JSONTreeNode();
		root.setId("ROOT");
		root.setText("ROOT");
		root.setCode("ROOT");
		root.setLeaf(false);
		//工作流节点存储map
		Map<String,JSONTreeNode> maps=new HashMap<String,JSONTreeNode>();
		// whereSql is appended as the view filter as given.
		List<DynaBean> tasks = commonService.selectList("PC_CORE_VCURRENTTASK", whereSql);
		for (DynaBean task : tasks) {
			String pdid=task.getStr("PDID");
			// Process nodes are created once per definition and cached in the map; the node's bean
			// map also records which task names it already has.
			JSONTreeNode process = maps.get(pdid);
			if(process==null){
				// Process node id and code are the process definition id, and the node is parented
				// to ROOT.
				ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
				process=new JSONTreeNode();
				process.setId(processInfo.getProcessDefinitionId());
				process.setText(processInfo.getProcessName());
				process.setCode(processInfo.getProcessDefinitionId());
				process.setNodeType("PROCESS");
				process.setLeaf(false);
				process.setExpandable(true);
				process.setParent("ROOT");
				maps.put(processInfo.getProcessDefinitionId(), process);
			}
			//相同任务名称只保留一个节点
			if(process.getBean().containsKey(task.getStr("TASKNAME"))){
				// A task name already seen under this process is skipped, so only the first task
				// id of each name becomes a node; three open tasks named "Review" yield one node.
				continue;
			}
			JSONTreeNode taskNode = new JSONTreeNode();
			taskNode.setId(task.getStr("TASKID"));
			taskNode.setText(task.getStr("TASKNAME"));
			taskNode.setCode(task.getStr("TASKID"));
			taskNode.setLeaf(true);
			taskNode.setNodeType("TASK");
			taskNode.setParent(process.getId());
			process.getChildren().add(taskNode);
			// Marks this task name as present for later rows.
			process.getBean().put(task.getStr("TASKNAME"), "1");
		}
		// Process nodes are attached to ROOT in HashMap iteration order, which does not follow the
		// query order.
		Collection<JSONTreeNode> nodes = maps.values();
		Iterator<JSONTreeNode> iter = nodes.iterator();
		while(iter.hasNext()){
			root.getChildren().add(iter.next());
		}
		return root;
	}

	/**
	 * Deletes process instances whose business record is gone or now points at another instance,
	 * together with their history and comment details.
	 */
	@Override
	public void clearDirtyData() {
		//获取所有工作流信息
		List<DynaBean> lists = commonService.selectList("JE_CORE_VPROCESSINSTANCE","");
		// Each instance row supplies the business table, record key and instance id for the check.
		for(DynaBean process:lists){
			//获取主键是否存在，如果存在但是ID不同，也视为脏数据
			DynaBean bean = commonService.selectOneByPk(process.getStr("TABLECODE"),process.getStr("BEANID"));
			// A record that exists but holds a different SY_PIID counts as orphaned too, since its
			// current process is another one.
			if(bean != null && !process.getStr("PIID").equals(bean.getStr("SY_PIID"))){
				bean = null;
			}
			if(bean == null){
				try{
					//校验流程是不是还存在
					ProcessInstance pi = executionService.findProcessInstanceById(process.getStr("PIID"));
					// A still-running instance is removed through jBPM, trying the cascade delete
					// first and falling back to a plain delete if the cascade throws.
					if (pi!=null) {
						try{
							executionService.deleteProcessInstanceCascade(process.getStr("PIID"));
						}catch(Exception e){
							executionService.deleteProcessInstance(process.getStr("PIID"));
						}
					}else{
						// With no live instance, the history activity rows are deleted before the
						// history process row.
						pcCommonService.executeSql("DELETE FROM JBPM4_HIST_ACTINST WHERE EXECUTION_='"+process.getStr("PIID")+"'");
						pcCommonService.executeSql("DELETE FROM JBPM4_HIST_PROCINST WHERE ID_='"+process.getStr("PIID")+"'");
					}
					// Comment details are removed in both cases.
					pcCommonService.executeSql("DELETE FROM JE_CORE_COMMENTDETAIL WHERE COMMENTDETAIL_LCSLID='"+process.getStr("PIID")+"'");
				}catch(Exception e){
					// Any failure stops the whole cleanup with an exception naming the process,
					// table and key; rows cleaned earlier in the loop are not restored by this
					// method.
					throw new PlatformException("流程【"+process.getStr("PROCESSNAME")+"】中业务表【"+process.getStr("TABLECODE")+"】主键【"+process.getStr("BEANID")+"】脏数据未能清空.",PlatformExceptionEnum.JE_WF_CLEAR_DIRTYDATA_EROOR,new Object[]{process},e);
				}
			}
		}
		
		
	}

}
