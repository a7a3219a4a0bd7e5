package com.je.wf.service;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FuncPermManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.history.model.HistoryActivityInstanceImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskInstanceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfInfoManager")
public class WfInfoManagerImpl implements WfInfoManager {

	private static Logger logger = LoggerFactory.getLogger(WfInfoManagerImpl.class);

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private WfHistoryManager wfHistoryManager;
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private FuncPermManager funcPermManager;
	@Autowired
	private UserManager userManager;
	@Autowired
	private ExecutionService executionService;
	@Autowired
	private TaskService taskService;

	@Override
	public void loadInfo(String tableName, String pkValue, EndUser currentUser, JSONObject returnObj) {
		DynaBean dynaBean = serviceTemplate.selectOneByPk(tableName, pkValue);
		String pdid = dynaBean.getStr("SY_PDID");
		String piid = dynaBean.getStr("SY_PIID");

		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		// returnObj must already hold "emptyPDID", since getBoolean is read without a default.
		if (returnObj.getBoolean("emptyPDID")) {
			returnObj.put("info", processInfo);
		}
		TaskQuery taskQuery = taskService.createTaskQuery();
		taskQuery.processDefinitionId(pdid);
		taskQuery.processInstanceId(piid);
		List<Task> tasks = taskQuery.list();
		if (null == tasks || 0 == tasks.size()) {
			// no open task left: a waiting record is marked as ended
			if ("WAIT".equals(dynaBean.getStr("SY_AUDFLAG"))) {
				dynaBean.set("SY_AUDFLAG", "ENDED");
				dynaBean = serviceTemplate.update(dynaBean);
			}
		} else {
			Set<String> paramNames = new HashSet<>();
			paramNames.add("PI_OWNER");
			paramNames.add("PI_COUNTERSIGN");
			paramNames.add("PI_RETURNASSGINE");
			Map<String, Object> variables = executionService.getVariables(piid, paramNames);
			String piOwner = (String) variables.get("PI_OWNER");
			String countersignInfoStr = (String) variables.get("PI_COUNTERSIGN");
			returnObj.put("piid", piid);
			buildLoadInfo(tasks, currentUser, piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
		}
		// This is read after the possible update, so an ended record reports ENDED; a missing flag
		// reports NOSTATUS.
		returnObj.put("audFlag", dynaBean.getStr("SY_AUDFLAG", "NOSTATUS"));
	}

	@Override
	public void loadEndInfo(String pdid, String piid, EndUser currentUser, JSONObject returnObj) {
		// This stays empty when the process has no multiple forms, so no switch-form button is
		// added below.
		List<String> currentTaskForms = new ArrayList<>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		if (returnObj.getBoolean("emptyPDID")) {
			returnObj.put("info", processInfo);
		}
		if (processInfo.getMoreForm()) {
			List<HistoryActivityInstance> hais = wfHistoryManager.getTaskHistoryLog(piid);
			for (int i = 0; i < hais.size(); i++) {
				HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) hais.get(i);
				// Decision, fork and join entries are skipped first because only task entries can
				// be cast to HistoryTaskInstanceImpl below.
				if ("decision".equalsIgnoreCase(haii.getType()) || "fork".equalsIgnoreCase(haii.getType()) || "join".equalsIgnoreCase(haii.getType())) {
					continue;
				}
				HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
				HistoryTaskImpl historyTask = hti.getHistoryTask();
				String nodeName = haii.getActivityName();
				String transCode = StringUtil.getDefaultValue(haii.getTransitionName(), "");
				// Steps left by rollback, withdraw or transmit transitions do not count as forms
				// the user handled.
				if (ArrayUtils.contains(new String[] { "to_rollback", "to_withdraw", "to_transmit" }, transCode)) {
					continue;
				}
				TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(nodeName);
				// Nodes absent from the current definition, or of type fork, join or auto, have no
				// form to offer.
				if (taskNodeInfo == null || ArrayUtils.contains(new String[] { "fork", "join", "auto" }, taskNodeInfo.getType())) {
					continue;
				}
				String userIds = StringUtil.getDefaultValue(historyTask.getAssignee(), "");
				// Steps done by the system auto-assignees have no real user to match.
				if ("PI_SYS_AUTOUSER".equals(userIds) || "PI_SYS_AUTONODE_ASSGINE".equals(userIds)) {
					continue;
				}
				// The assignee may be a comma-separated list, and each id must match exactly; an
				// empty assignee yields [""], which matches no user id.
				String[] userIdArray = userIds.split(",");
				// Forms keep first-seen order without duplicates, so the earliest handled node
				// becomes doTaskForm.
				if (ArrayUtils.contains(userIdArray, currentUser.getUserId()) && !currentTaskForms.contains(nodeName)) {
					currentTaskForms.add(nodeName);
				}
			}
			if (currentTaskForms.size() > 0) {
				returnObj.put("doTaskForm", currentTaskForms.get(0));
			} else {
				returnObj.put("doTaskForm", "");
			}
			returnObj.put("currentTaskForms", currentTaskForms);
		}
		returnObj.put("doTaskEdit", true);
		Set<String> btns = new HashSet<>();
		// Switching forms only makes sense with at least two candidates.
		if (currentTaskForms.size() > 1) {
			btns.add("wfChangeFormBtn");
		}
		returnObj.put("btns", btns);
	}
	
	@Override
	public void loadForkTaskInfo(String tableName, String pkValue, EndUser currentUser, JSONObject returnObj) {
		DynaBean dynaBean = serviceTemplate.selectOneByPk(tableName, pkValue);
		String pdid = dynaBean.getStr("SY_PDID");
		String piid = dynaBean.getStr("SY_PIID");

		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		TaskQuery taskQuery = taskService.createTaskQuery();
		taskQuery.processDefinitionId(pdid);
		taskQuery.processInstanceId(piid);
		List<Task> tasks = taskQuery.list();
		// With no open task, returnObj is left untouched.
		if (null == tasks || 0 == tasks.size()) {
			return;
		} else {
			Set<String> paramNames = new HashSet<>();
			paramNames.add("PI_OWNER");
			paramNames.add("PI_COUNTERSIGN");
			paramNames.add("PI_RETURNASSGINE");
			Map<String, Object> variables = executionService.getVariables(piid, paramNames);
			String piOwner = (String) variables.get("PI_OWNER");
			String countersignInfoStr = (String) variables.get("PI_COUNTERSIGN");
			returnObj.put("piid", piid);
			// From here returnObj holds only activity names mapped to button arrays.
			returnObj.clear();
			// one entry per open task: its buttons, keyed by the task's activity name
			for(Task task:tasks){
				JSONObject taskInfo = new JSONObject();
				taskInfo.put("doTaskName", task.getActivityName());
				buildLoadInfo(tasks, currentUser, piOwner, countersignInfoStr, processInfo, dynaBean, taskInfo);
				JSONArray btns = new JSONArray();
				if(taskInfo.containsKey("btns")) {
					btns = taskInfo.getJSONArray("btns");
					// Per-task lists leave out the change-task and current-task buttons.
					btns.remove("wfChagenTaskBtn");
					btns.remove("wfCurrentTask");
				}
				// Two open tasks with the same activity name share one key, and the later one
				// wins.
				returnObj.put(task.getActivityName(), btns);
			}
		}
	}
}
