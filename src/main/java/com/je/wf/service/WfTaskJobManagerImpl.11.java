package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.MathExtend;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.processVo.WfEventSubmitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.env.EnvironmentFactory;
import org.jbpm.pvm.internal.env.EnvironmentImpl;
import org.jbpm.pvm.internal.task.OpenTask;
import org.jbpm.pvm.internal.task.ParticipationImpl;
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
	private WfInfoManager wfInfoManager;
	@Autowired
	private WfExecuteService wfExecuteService;
	@Autowired
	private UserManager userManager;
	@Autowired
	private PortalManager portalManager;
	@Autowired
	private TaskService taskService;
	@Autowired
	private ProcessEngine processEngine;

	@Override
	/**
	 * 该方法用户任务签收
	 */
	public void takeTask(TaskSubmitInfo taskInfo, EndUser user, Boolean returnInfo, JSONObject returnObj) {
		if (StringUtil.isEmpty(taskInfo.getTaskId())) {
			returnObj.put("error", "节点信息传入错误!");
			return;
		}
		// 推送工具类所需参数
		Set<String> portalUserIds = new HashSet<>();
		/*
		 * JBPM识别的任务ID
		 */
		Task task = taskService.getTask(taskInfo.getTaskId());
		if (null == task) {
			returnObj.put("error", "此任务已完成");
			return;
		}
		String[] assigneeIds = task.getAssignee().split(",");
		// 防止点击任务，任务已经被处理
		if (assigneeIds.length == 1) {
			DynaBean taskUser = userManager.getUserById(assigneeIds[0]);
			returnObj.put("error", "此任务已被" + taskUser.getStr("USERNAME") + "处理");
			return;
		}
		/*
		 * 节点关联的流程对象
		 */
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(taskInfo.getPdid());
		for (String assigneeId : assigneeIds) {
			taskService.removeTaskParticipatingUser(task.getId(), assigneeId, "candidate");
		}
		taskService.assignTask(task.getId(), user.getId());
		TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(task.getActivityName());
		List<String> taskMsgs = new ArrayList<>();
		List<Task> tasks = new ArrayList<>();
		Map<String, String> approvedInfo = new HashMap<>();
		/*
		 * 待审批人信息
		 */
		Map<String, String> preapprovInfo = new HashMap<>();
		preapprovInfo.put(user.getUserId(), user.getUsername());
		DynaBean dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), taskInfo.getBeanId());
		dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
		taskMsgs.add(task.getActivityName() + "(" + user.getUsername() + ")");
		tasks.add(task);
		/*
		 * 将任务提醒字段置回0
		 */
		dynaBean.set("SY_WARNFLAG", "0");
		dynaBean = serviceTemplate.update(dynaBean);
		List<EventInfo> eventInfos = taskNodeInfo.getEvents("TAKETASK");
		if (eventInfos != null && eventInfos.size() > 0) {
			taskInfo.setAssigeeCode(user.getUserCode());
			taskInfo.setAssigeeName(user.getUsername());
			taskInfo.setAssigeeId(user.getUserId());
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, processInfo.getTableCode(), dynaBean,
					taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
		}
		wfInfoManager.setTaskNew(task, "");
		if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
			dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
			/*
			 * 视图数据补充业务表编码
			 */
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		portalUserIds.add(user.getUserId());
		for (String preapprovUserId : preapprovInfo.keySet()) {
			portalUserIds.add(preapprovUserId);
		}
		for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
			portalUserIds.add(approvedUserId);
		}
		for (String userId : portalUserIds) {
			portalManager.push(userId, new String[] { "WF" }, new String[] { PushAct.ALL });
		}
		returnObj.put("bean", dynaBean.getValues());
		if (returnInfo) {
			returnObj.put("emptyPDID", false);
			wfInfoManager.loadInfo(processInfo.getTableCode(), taskInfo.getBeanId(), user, returnObj);
		}
		wfExecuteService.afterExecute("taketask", processInfo, taskNodeInfo, taskInfo, tasks, user, dynaBean);
	}

	@Override
	public DynaBean doProcessApprovInfo(DynaBean dynaBean, Map<String, String> approvedInfo,
			Map<String, String> preapprovInfo) {
		String[] approvedInfos = dynaBean.getStr("SY_APPROVEDUSERS", "").split(",");
		/*
		 * 去掉业务数据中已记录的审核人
		 */
		for (String userId : approvedInfos) {
			if (StringUtil.isNotEmpty(userId)) {
				approvedInfo.remove(userId);
			}
		}
		String[] approvedInfoIds = new String[approvedInfo.size()];
		String[] approvedInfoNames = new String[approvedInfo.size()];
		Integer i = 0;
		for (String key : approvedInfo.keySet()) {
			approvedInfoIds[i] = key;
			approvedInfoNames[i] = approvedInfo.get(key);
			i++;
		}
		i = 0;
		String[] preapprovInfoIds = new String[preapprovInfo.size()];
		String[] preapprovInfoNames = new String[preapprovInfo.size()];
		for (String key : preapprovInfo.keySet()) {
			preapprovInfoIds[i] = key;
			preapprovInfoNames[i] = preapprovInfo.get(key);
			i++;
		}
		if (approvedInfoIds.length > 0) {
			/*
			 * 将本次已审核人信息处理到业务数据中
			 */
			if (StringUtil.isNotEmpty(dynaBean.getStr("SY_APPROVEDUSERS"))) {
				dynaBean.set("SY_APPROVEDUSERS",
						dynaBean.getStr("SY_APPROVEDUSERS") + "," + StringUtil.buildSplitString(approvedInfoIds, ","));
				dynaBean.set("SY_APPROVEDUSERNAMES", dynaBean.getStr("SY_APPROVEDUSERNAMES") + ","
						+ StringUtil.buildSplitString(approvedInfoNames, ","));
			} else {
				dynaBean.set("SY_APPROVEDUSERS", StringUtil.buildSplitString(approvedInfoIds, ","));
				dynaBean.set("SY_APPROVEDUSERNAMES", StringUtil.buildSplitString(approvedInfoNames, ","));
			}
		}
		/*
		 * 将本次待审核人信息处理到业务数据中
		 */
		dynaBean.set("SY_PREAPPROVUSERS", StringUtil.buildSplitString(preapprovInfoIds, ","));
		dynaBean.set("SY_PREAPPROVUSERNAMES", StringUtil.buildSplitString(preapprovInfoNames, ","));
		return dynaBean;
	}

	/**
	 * 该方法主要是处理业务数据中的已审核人信息
	 * 
	 * @param dynaBean      业务数据对象
	 * @param currentUser   操作人
	 * @param preapprovInfo 待处理人内容
	 * @return 业务数据对象
	 */
	private DynaBean doBatchTaskApprovInfo(DynaBean dynaBean, EndUser currentUser, Map<String, String> preapprovInfo) {
		/*
		 * 这部分主要是将已审核人信息处理到业务数据中
		 */
		String[] approvedInfos = dynaBean.getStr("SY_APPROVEDUSERS", "").split(",");
		boolean have = false;
		for (String userId : approvedInfos) {
			if (StringUtil.isNotEmpty(userId) && userId.equals(currentUser.getUserId())) {
				have = true;
			}
		}
		if (!have) {
			if (StringUtil.isNotEmpty(dynaBean.getStr("SY_APPROVEDUSERS"))) {
				dynaBean.set("SY_APPROVEDUSERS", dynaBean.getStr("SY_APPROVEDUSERS") + "," + currentUser.getUserId());
				dynaBean.set("SY_APPROVEDUSERNAMES",
						dynaBean.getStr("SY_APPROVEDUSERNAMES") + "," + currentUser.getUsername());
			} else {
				dynaBean.set("SY_APPROVEDUSERS", currentUser.getUserId());
				dynaBean.set("SY_APPROVEDUSERNAMES", currentUser.getUsername());
			}
		}
		for (String uId : preapprovInfo.keySet()) {
			if (StringUtil.isNotEmpty(dynaBean.getStr("SY_PREAPPROVUSERS"))
					&& dynaBean.getStr("SY_PREAPPROVUSERS").indexOf(uId) == -1) {
				dynaBean.set("SY_APPROVEDUSERS", dynaBean.getStr("SY_APPROVEDUSERS") + "," + uId);
				dynaBean.set("SY_APPROVEDUSERNAMES", dynaBean.getStr("SY_APPROVEDUSERNAMES") + "," + preapprovInfo.get(uId));
			} else if (StringUtil.isEmpty(dynaBean.getStr("SY_PREAPPROVUSERS"))) {
				dynaBean.set("SY_APPROVEDUSERS", uId);
				dynaBean.set("SY_APPROVEDUSERNAMES", preapprovInfo.get(uId));
			}
		}
		return dynaBean;
	}

	private Map<String, Map<String, String>> buildSubmitAssgine(TaskSubmitInfo taskInfo, String taskType) {
		Map<String, Map<String, String>> maps = new HashMap<>();
		String taskNames = taskInfo.getTargerTaskName();
		String assgineNames = taskInfo.getAssigeeName();
		String assgineIds = taskInfo.getAssigeeId();
		if (!"fork".equalsIgnoreCase(taskType)) {
			Map<String, String> assgineMap = new HashMap<>();
			assgineMap.put("assgineName", assgineNames);
			assgineMap.put("assgineId", assgineIds);
			maps.put(taskNames, assgineMap);
		} else {
			String[] taskArray = taskNames.split(",");
			String[] assgineNameArray = assgineNames.split("#");
			String[] assgineIdArray = assgineIds.split("#");
			Integer i = 0;
			while (i < taskArray.length) {
				Map<String, String> assgineMap = new HashMap<>();
				assgineMap.put("assgineName", assgineNameArray[i]);
				assgineMap.put("assgineId", assgineIdArray[i]);
				maps.put(taskArray[i], assgineMap);
				++i;
			}
		}
		return maps;
	}

	/**
	 *
	 * @Description:为某一个任务添加子任务
	 *
	 * @param task
	 * @param participants    代办人列表，也可以是组的列表
	 * @param participantType 参与类型，jbpm会将代办人变成任务的参与者
	 * @param taskType        任务类型，拼接在子任务名称及责任人之后
	 * @param exludesUsers    排除列表（代办人_任务类型），此列表中的人员不创建子任务
	 * @param currentUser     当前用户（允许null）
	 * @param sourceUsers     与代办人一一对应的来源人员（允许null）
	 */
	@Override
	public Set<Task> createSubTask(Task task, String[] participants, String participantType, String taskType,
			Set<String> exludesUsers, EndUser currentUser, String[] sourceUsers) {
		OpenTask openTask = (OpenTask) task;
		Set<Task> subTasks = new HashSet<>();
		EnvironmentImpl env = ((EnvironmentFactory) processEngine).openEnvironment();
		try {
			for (int i = 0; i < participants.length; i++) {
				String participant = participants[i];
				// 如果是跳过的人员，则不创建子任务
				if (exludesUsers.contains(participant + "_" + taskType)) {
					continue;
				}
				Task subTask = openTask.createSubTask(task.getActivityName() + "_" + participant + "_" + taskType);
				// 设置子任务的责任人
				if (sourceUsers != null) {
					subTask.setAssignee(sourceUsers[i] + "_" + participant + "_" + taskType);
				} else if (currentUser != null) {
					subTask.setAssignee(currentUser.getUserId() + "_" + participant + "_" + taskType);
				} else {
					subTask.setAssignee(participant + "_" + taskType);
				}
				subTasks.add(subTask);
				if (sourceUsers != null) {
					taskService.addTaskParticipatingUser(task.getId(), sourceUsers[i] + "_" + participant,
							participantType);
				} else if (currentUser != null) {
					taskService.addTaskParticipatingUser(task.getId(), currentUser.getUserId() + "_" + participant,
							participantType);
				} else {
					taskService.addTaskParticipatingUser(task.getId(), participant, participantType);
				}
			}

			/*
			 * 当任务类型为countersign的时候，具体的处理
			 */
			if ("countersign".equals(taskType)) {
				TaskImpl taskImpl = (TaskImpl) task;
				Set<ParticipationImpl> parts = taskImpl.getAllParticipants();
				for (ParticipationImpl part : parts) {
					part.setGroupId("countersign");
				}
			}
		} finally {
			env.close();
		}
		return subTasks;
	}

	/**
	 * 生成会签进度信息
	 * 
	 * @param countersignInfo
	 * @param subTasks
	 * @return
	 */
	private String buildCountersignMsg(CountersignInfo countersignInfo, Set<Task> subTasks) {
		StringBuffer msg = new StringBuffer();
		/*
		 * 选择了通过的人数
		 */
		Double passCount = 0.0;
		/*
		 * 选择了放弃的人数
		 */
		Double waiverPassCount = 0.0;

		/*
		 * 一人决定制才有用，记录负责人的处理结果是成功还是失败，按照任务的FormResourceName进行判断
		 */
		String result = "";
		for (Task subTask : subTasks) {
			if (!StringUtil.isNotEmpty(subTask.getFormResourceName())) {
				continue;
			}
			/*
			 * 一人决定制时，负责人的子任务决定处理结果
			 */
			if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())
					&& (countersignInfo.getCountersignAssgineId() + "_" + "countersign")
							.equals(subTask.getAssignee())) {
				if ("to_pass".equals(subTask.getFormResourceName())) {
					result = "SUCCESS";
				} else if ("to_nopass".equals(subTask.getFormResourceName())) {
					result = "FAILURE";
				} else {
					/*
					 * 如果既无同意的流转 又无拒绝的流转 那么记录此会签结果为失败
					 */
					result = "FAILURE";
				}
			} else {
				/*
				 * 此处主要统计通过及放弃的人数
				 */
				if ("to_pass".equals(subTask.getFormResourceName())) {
					passCount++;
				} else if ("to_waiverpass".equals(subTask.getFormResourceName())) {
					waiverPassCount++;
				}
			}
		}

		JSONObject msgObj = new JSONObject();
		msgObj.put("type", "title");
		msgObj.put("countersignType", countersignInfo.getCountersignType());
		msgObj.put("countersignAssgineName", countersignInfo.getCountersignAssgineName());
		msgObj.put("countersignAssgineId", countersignInfo.getCountersignAssgineId());
		msgObj.put("countersignProportion", MathExtend.round((countersignInfo.getCountersignProportion() * 100) + "", 0));
		msgObj.put("nowProportion", MathExtend.round((countersignInfo.getCountersignProportion() * 100) + "", 0));

		msg.append(
				"<tr><td ColSpan=4 style='border-bottom:gray 1px solid;font-weight:bold;'>会签按照");
		String nowProportion = "0";
		String nowAssgineType = "no";
		if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
			msg.append("<font color=red>负责人决定制</font>,");
			msg.append("负责人为：<font color=red>" + countersignInfo.getCountersignAssgineName() + "</font>,处理状态：");
			if (StringUtil.isNotEmpty(result)) {
				if ("SUCCESS".equals(result)) {
					nowAssgineType = "to_pass";
				} else {
					nowAssgineType = "to_nopass";
				}

			} else {
				nowAssgineType = "no";
			}

		} else if ("PROPORTION_YES".equals(countersignInfo.getCountersignType())) {
			if ((subTasks.size() - waiverPassCount) == 0) {
				nowProportion = "0";
			} else {
				nowProportion = MathExtend
						.round((MathExtend.divide(passCount, subTasks.size() - waiverPassCount, 2) * 100) + "", 0);
			}
		} else {
			msg.append("未知制度，请检查");
		}
		msgObj.put("nowProportion", nowProportion);
		msgObj.put("nowAssgineType", nowAssgineType);
		return msgObj.toString();
	}

	/**
	 * 并行任务解析
	 * 
	 * @param taskNodeInfo
	 * @param submitInfo
	 * @param forkValues
	 */
	private void buildForkInfo(TaskNodeInfo taskNodeInfo, TaskSubmitInfo submitInfo, JSONArray forkValues) {
		List<String> taskNames = new ArrayList<>();
		List<String> assgineNames = new ArrayList<>();
		List<String> assgineIds = new ArrayList<>();
		List<String> stopTaskNames = new ArrayList<>();
		JSONObject countersignInfos = new JSONObject();
		List<String> onlyTaskNames = new ArrayList<>();
		Integer i = 0;
		while (i < forkValues.size()) {
			JSONObject taskObj = forkValues.getJSONObject(i);
			String taskName = taskObj.getString("taskName");
			onlyTaskNames.add(taskName);
			String taskType = taskObj.getString("taskType");
			String doTask = taskObj.getString("doTask");
			if ("1".equals(doTask)) {
				taskNames.add(taskName);
				if ("countersign".equals(taskType)) {
					assgineIds.add("countersign");
					assgineNames.add(taskName);
					countersignInfos.put(taskName, taskObj.getJSONObject("countersignInfo"));
				} else {
					JSONObject assgineObj = taskObj.getJSONObject("assgineeInfo");
					String userIdsStr = assgineObj.getString("userIds");
					if (userIdsStr.startsWith("[")) {
						JSONArray userArray = assgineObj.getJSONArray("userIds");
						JSONArray userNameArray = assgineObj.getJSONArray("userNames");
						if (userArray != null && userArray.size() > 0) {
							String[] userIds = new String[userArray.size()];
							String[] userNames = new String[userNameArray.size()];
							for (int j = 0; j < userArray.size(); j++) {
								userIds[j] = userArray.getString(j);
								userNames[j] = userNameArray.getString(j);
							}
							assgineIds.add(StringUtil.buildSplitString(userIds, ","));
							assgineNames.add(StringUtil.buildSplitString(userNames, ","));
						}
					} else {
						assgineIds.add(assgineObj.getString("userIds"));
						assgineNames.add(assgineObj.getString("userNames"));
					}
				}
			} else {
				stopTaskNames.add(taskName);
			}
			i++;
		}
		/*
		 * 排除一些取消选择的任务，防止任务选择了叉掉了，在这儿将任务过滤掉
		 */
		for (String taskName : taskNodeInfo.getAfterTaskNames().split(",")) {
			if (!onlyTaskNames.contains(taskName)) {
				stopTaskNames.add(taskName);
			}
		}
		submitInfo.setAssigeeId(StringUtil.buildSplitString(ArrayUtils.getArray(assgineIds), "#"));
		submitInfo.setAssigeeName(StringUtil.buildSplitString(ArrayUtils.getArray(assgineNames), "#"));
		submitInfo.setTargerTaskName(StringUtil.buildSplitString(ArrayUtils.getArray(taskNames), ","));
		submitInfo.setStopTaskNames(StringUtil.buildSplitString(ArrayUtils.getArray(stopTaskNames), ","));

		if (countersignInfos.size() > 0) {
			submitInfo.setCountersignInfos(countersignInfos.toString());
		}
	}

	/**
	 * 将TaskSubmitInfo转换为WfEventSubmitInfo
	 * 
	 * @param taskInfo
	 * @param dynaBean
	 * @return
	 */
	private WfEventSubmitInfo buildEventInfo(TaskSubmitInfo taskInfo, DynaBean dynaBean) {
		WfEventSubmitInfo eventInfo = new WfEventSubmitInfo();
		eventInfo.setAssigeeCode(taskInfo.getAssigeeCode());
		eventInfo.setAssigeeId(taskInfo.getAssigeeId());
		eventInfo.setAssigeeName(taskInfo.getAssigeeName());
		eventInfo.setSubmitComments(taskInfo.getSubmitComments());
		eventInfo.setSubmitType(taskInfo.getSubmitType());
		eventInfo.setTargerTaskName(taskInfo.getTargerTaskName());
		eventInfo.setTargerTransition(taskInfo.getTargerTransition());
		eventInfo.setTaskId(taskInfo.getTaskId());
		eventInfo.setCurrentTaskName(taskInfo.getCurrentTaskName());
		return eventInfo;
	}

	@Override
	public Task findActivityTask(String piid, String taskName, Boolean haveAssigne) {
		TaskQuery tq = taskService.createTaskQuery();
		if (!haveAssigne) {
			tq.unassigned();
		}
		tq.activityName(taskName);
		tq.processInstanceId(piid);
		return tq.uniqueResult();
	}
}
