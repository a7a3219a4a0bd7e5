/*
 * Declares the task-level workflow operations performed on jBPM tasks: submitting and taking
 * tasks, the per-action handlers applied to one open task, countersign and sub-task handling,
 * assignment after submit, activity lookup, logging and child-process control. Most handlers share
 * one parameter set: the process and node descriptors, the submit info, the request JSON, the jBPM
 * TaskImpl, the business DynaBean, the acting EndUser and an isTradition flag. Assignment and
 * approval-info methods also receive maps and a list from the caller, not state held by the
 * interface.
 */
package com.je.wf.service;

import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.jbpm.api.ProcessInstance;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.task.TaskImpl;

public interface WfTaskJobManager {

	/**
	 * Takes only the submit info, user, isTradition flag and request JSON; no TaskImpl or DynaBean
	 * is passed, unlike the handlers from doApprove on.
	 */
	void doSubmit(TaskSubmitInfo taskInfo,EndUser user,Boolean isTradition,JSONObject jsonbean);
	
	/**
	 * Batch variant: the task ids arrive as a single String rather than a collection, alongside
	 * one shared TaskSubmitInfo and JSON object.
	 */
	void doBatchSubmit(TaskSubmitInfo taskInfo,String taskIds,EndUser user,JSONObject jsonbean);

	void takeTask(TaskSubmitInfo taskInfo,EndUser user,Boolean isTradition,JSONObject jsonbean);
	
	/**
	 * Parameter order differs among these handlers: doApprove and the four doPreStep methods take
	 * jsonbean before task, while doReturnSubmit, doWithdraw and the rest take task before
	 * jsonbean, so check the signature when adding a call.
	 */
	void doApprove(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,JSONObject jsonbean,TaskImpl task,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doReturnSubmit(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	/**
	 * Takes preStepTaskNames in the plural, whereas the jump, allot and reject variants take a
	 * single preStepTaskName.
	 */
	void doPreStepRollback(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,JSONObject jsonbean,TaskImpl task,DynaBean dynaBean,EndUser user, String preStepTaskNames, Boolean isTradition);
	void doPreStepJump(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,JSONObject jsonbean,TaskImpl task,DynaBean dynaBean,EndUser user, String preStepTaskName, Boolean isTradition);
	void doPreStepAllot(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,JSONObject jsonbean,TaskImpl task,DynaBean dynaBean,EndUser user, String preStepTaskName, Boolean isTradition);
	void doPreStepReject(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,JSONObject jsonbean,TaskImpl task,DynaBean dynaBean,EndUser user, String preStepTaskName, Boolean isTradition);
	void doWithdraw(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doEndProcess(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doEntrust(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doCallEntrust(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doTransmit(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doCircular(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doRound(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doTakeRound(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doUserDiy(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doCallUserDiy(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);
	void doNextUserDiy(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskSubmitInfo taskInfo,TaskImpl task,JSONObject jsonbean,DynaBean dynaBean,EndUser user,Boolean isTradition);

	/**
	 * Unlike the other handlers, countersign passing receives no TaskNodeInfo.
	 */
	void doPassCountersign(ProcessInfo processInfo, TaskSubmitInfo taskInfo, TaskImpl task,JSONObject jsonbean,DynaBean dynaBean, EndUser user, Boolean isTradition);

	/**
	 * Returns the created sub-tasks as a Set; users and roles are passed as separate arrays, and
	 * the taskNames set comes from the caller.
	 */
	Set<Task> createSubTask(Task parentTask, String[] userIds, String defNext, String dynamicDimensionGrade, Set<String> taskNames, EndUser user, String[] roleIds);

	/**
	 * The two G_ maps, the G_ list and taskLists are caller objects passed by reference, so the
	 * method works on the caller's own collections rather than on state kept in the manager.
	 */
	void doSubmitTaskAssgine(ProcessInfo processInfo, ProcessInstance processInstance,Map<String, String> G_SPECIAL_TASK_USER,Map<String, String> G_DIFINITION_TASK_WF_YSXR_ID, List<String> G_TRANSITION_TASK_WF_NEXTID_LIST, List<Task> taskLists,
										 String approvalResult,Boolean isCountersign,Boolean isSup, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, JSONObject jsonbean, TaskImpl task, DynaBean dynaBean, EndUser user, Boolean isTradition);

	/**
	 * Returns one Task for an activity name within the given process instance id, with isOpen
	 * passed as a Boolean object.
	 */
	Task findActivityTask(String activityName, String processInstanceId, Boolean isOpen);

	void doProcessLog(ProcessInfo processInfo, DynaBean logBean);

	/**
	 * Receives the same two G_ maps that doSubmitTaskAssgine takes, so both can be fed from one
	 * pair of caller maps.
	 */
	DynaBean doProcessApprovInfo(DynaBean nodeInfoBean, Map<String, String> G_SPECIAL_TASK_USER,Map<String, String> G_DIFINITION_TASK_WF_YSXR_ID);

	/**
	 * The three child-process methods share one signature: the parent DynaBean, the node, the
	 * process descriptor and the user, with no TaskImpl.
	 */
	void doSubmitChildProcess(DynaBean parent,TaskNodeInfo taskNode, ProcessInfo processInfo, EndUser endUser);
	void doCallChildProcess(DynaBean parent,TaskNodeInfo taskNode, ProcessInfo processInfo, EndUser endUser);
	void doEndChildProcess(DynaBean parent,TaskNodeInfo taskNode, ProcessInfo processInfo, EndUser endUser);

}
