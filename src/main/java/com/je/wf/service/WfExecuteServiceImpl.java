/*
 * Mirrors workflow task assignments into the ZQ_SYNCTASK table after a workflow action runs, so
 * that a to-do list stays in step with the jBPM tasks. afterExecute acts only for process
 * classification codes listed in the JE_WF_PROCESSFL back-end variable. It loads the stored rows
 * for the business record's primary key and builds a new to-do row for each assignee of the
 * resulting tasks. It then picks stored rows to delete or mark done according to doType, and
 * inserts, deletes and updates them in that order. beforeExecute does nothing, and init refills
 * processVars on each synchronizing call.
 */
package com.je.wf.service;

import cn.hutool.core.util.StrUtil;

import com.je.core.service.LoginInfoService;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.vo.TaskUserVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfExecuteService")
public class WfExecuteServiceImpl implements WfExecuteService {

	/**
	 * Used only when a to-do deletion step throws.
	 */
	private static Logger logger=LoggerFactory.getLogger(WfExecuteServiceImpl.class);

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;

	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private LoginInfoService loginInfoService;
	@Autowired
	private UserManager userManager;

	/**
	 * Maps a process classification code to the name stored as the to-do's file class; a code not
	 * in the map gives null there. It is instance state of the bean, filled by init.
	 */
	private Map<String, String> processVars = new HashMap<String, String>();

	/**
	 * Called at the start of each synchronizing afterExecute; put overwrites the same two keys, so
	 * repeated calls leave the map at two entries.
	 */
	public void init() {
		processVars.put("CYLC", "常用流程");
		processVars.put("XSXG", "销售相关");
	}

	@Override
	public void beforeExecute(String doType, ProcessInfo processInfo, TaskNodeInfo taskNodeInfo,
			TaskSubmitInfo taskInfo, TaskImpl task, EndUser currentUser, DynaBean dynaBean) {
	}

	/**
	 * For a 'to_round' action, adds to delTasks every stored row of this task whose USERID is in
	 * neither the round list nor the task's current assignees. It returns, comma-joined, the round
	 * users that have no stored row in any task. Example: roundIds 'a,b', taskUserIds 'a', stored
	 * rows for users a and c on this task: c's row is deleted and 'b' is returned, because a
	 * already has a row.
	 */
	private String buildRoundAssgines(String roundIds, String taskUserIds, List<DynaBean> allTasks, String taskId,
			List<DynaBean> delTasks) {
		// A null list becomes an empty string, and splitting that yields one empty element rather
		// than an empty array.
		String[] roundArrays = StringUtil.getDefaultValue(roundIds, "").split(",");
		String[] taskUserIdArrays = StringUtil.getDefaultValue(taskUserIds, "").split(",");
		for (DynaBean allTask : allTasks) {
			String recordTaskId = allTask.getStr("TASKID");
			if (recordTaskId.equals(taskId)) {
				String uId = allTask.getStr("USERID");
				if ((!ArrayUtils.contains(roundArrays, uId)) && (!ArrayUtils.contains(taskUserIdArrays, uId))) {
					delTasks.add(allTask);
				}
			}
		}

		List<String> assgines = new ArrayList<String>();
		// USERIDs are gathered from every stored row of the record, not just this task's rows, so
		// a user who already has a row under another task gets no new one.
		String[] preIds = ArrayUtils.getBeanFieldArray(allTasks, "USERID");
		for (String roundUserId : roundArrays) {
			if (!ArrayUtils.contains(preIds, roundUserId)) {
				assgines.add(roundUserId);
			}
		}

		return StringUtil.buildSplitString(ArrayUtils.getArray(assgines), ",");
	}

	@Override
	public void afterExecute(String doType, ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo,
			List<Task> tasks, EndUser currentUser, DynaBean dynaBean) {
		// The process's classification code must appear in this comma-separated variable;
		// otherwise the method returns before touching any rows.
		String[] syncProcessFls = StringUtil.getDefaultValue(WebUtils.getBackVar("JE_WF_PROCESSFL"), "").split(",");
		if (!ArrayUtils.contains(syncProcessFls, processInfo.getProcessFlCode())) {
			return;
		}
		init();

		// These actions create or reassign tasks. For each returned task, new to-do rows are built
		// and its id is kept, so that older open rows can be completed below.
		List<String> tranTypes = new ArrayList<String>();
		tranTypes.add("to_submit");
		tranTypes.add("to_returnsubmit");
		tranTypes.add("to_rollback");
		tranTypes.add("to_reject");
		tranTypes.add("to_returnback");
		tranTypes.add("to_withdraw");
		tranTypes.add("to_entrust");
		tranTypes.add("to_callentrust");
		tranTypes.add("to_transmit");
		tranTypes.add("to_circular");
		tranTypes.add("to_jump");
		tranTypes.add("to_round");
		tranTypes.add("to_start");
		List<DynaBean> addTaskVos = new ArrayList<DynaBean>();
		List<DynaBean> delTaskVos = new ArrayList<DynaBean>();
		List<DynaBean> doTaskVos = new ArrayList<DynaBean>();
		// All rows already stored for this business record, matched on the value of the process's
		// primary-key field. Every row that is later deleted or completed comes from this list.
		List<DynaBean> allTasks = serviceTemplate.selectList("ZQ_SYNCTASK",
				" AND PKVALUE='" + dynaBean.getStr(processInfo.getPkCode()) + "'");
		List<String> taskIds = new ArrayList<String>();
		List<String> roundUserTaskIds = new ArrayList<String>();
		if (tranTypes.contains(doType)) {

			for (Task task : tasks) {
				TaskNodeInfo nodeInfo = processInfo.getTaskNode(task.getActivityName());

				// A task whose activity has no node in the process definition is skipped and its
				// id is not recorded.
				if (nodeInfo != null) {
					taskIds.add(task.getId());
					String assigneees = "";
					// For a round action, the assignees come from the submit info and are cut down
					// to those without a row; other actions use the task's assignee string.
					if (doType.equals("to_round")) {
						assigneees = taskInfo.getAssigeeId();
						assigneees = buildRoundAssgines(assigneees, task.getAssignee(), allTasks, task.getId(),
								delTaskVos);
					} else {
						assigneees = task.getAssignee();
					}
					if (StringUtil.isNotEmpty(assigneees)) {
						String[] assignees = assigneees.split(",");

						for (String assignee : assignees) {
							// Each comma-separated assignee is looked up as a user id, and that
							// user's fields fill both the value object and the stored row.
							DynaBean user = getUser(assignee);
							TaskUserVo taskUserVo = new TaskUserVo();
							// The to-do id joins the task's creation year and month, the task id
							// and the assignee's user id, for example MATX_<yyyyMM>_501_u1 for
							// task 501 and user u1.
							taskUserVo
									.setToDoID("MATX_" + DateUtils.formatDate(task.getCreateTime(), "yyyyMM") + "_"
											+ task.getId() + "_" + user.getStr("USERID"));// str
																							// 工作内容标题ID
							taskUserVo.setGenDate(task.getCreateTime());// Date
																		// 上传时间
							taskUserVo.setUserIDs(user.getStr("USERCODE"));

							taskUserVo.setSubmitter(currentUser.getUserCode());// str
																				// 发送者Id

							taskUserVo
									.setToDoTitle(processInfo.getProcessName() + " " + currentUser.getUsername() + " "
											+ DateUtils.formatDateTime(task.getCreateTime()));// str
																																// 流程标题

							taskUserVo.setToDoFlag("0");// str 0：未办理 1：已办理
							taskUserVo.setInstancyLv("0");// str 紧急程度
							taskUserVo.setSecrecyLv("0");// str密级
							taskUserVo.setFileClass(processVars.get(processInfo.getProcessFlCode()));// str流程类别

							// The department comes from the user who started the process, not from
							// the assignee, and stays unset when that user is not found.
							String startUser = dynaBean.getStr("SY_STARTEDUSER", "");
							DynaBean startUserBean = getUser(startUser);
							if (startUserBean != null) {
								taskUserVo.setDeptName(startUserBean.getStr("DEPTNAME"));
							}
							taskUserVo.setKeyName(processInfo.getProcessName());
							taskUserVo.setFuncCode(processInfo.getFuncCode());
							taskUserVo.setPkValue(dynaBean.getStr(processInfo.getPkCode()));

							// The key is bound to the assignee, the function code, 'form' and the
							// record key. The link then points at the security check with
							// loginType JEKEY and this key.
							String jeKey = loginInfoService.getLoginKey("YJ", "", user.getStr("USERNAME"),
									user.getStr("USERID"), taskUserVo.getFuncCode(), "form", taskUserVo.getPkValue());
							String url = WebUtils.getSysVar("JE_SYS_LOCALADDRESS")
									+ "/j_spring_security_check?loginType=JEKEY&jekey=" + jeKey;
							taskUserVo.setToDoURL(url);
							// USERCODE takes the user's EASYNAME when it is not blank, else
							// USERCODE. The value object travels in VOBEAN until the insert loop.
							DynaBean zqdb = new DynaBean("ZQ_SYNCTASK", true);
							zqdb.set("TODOID", taskUserVo.getToDoID());
							zqdb.set("TASKID", task.getId());
							zqdb.set("USERCODE", StrUtil.isNotBlank(user.getStr("EASYNAME")) ? user.getStr("EASYNAME") : user.getStr("USERCODE"));
							zqdb.set("USERID", user.getStr("USERID"));
							zqdb.set("PKVALUE", taskUserVo.getPkValue());
							zqdb.set("TODO", "0");// 0：待办，1：已办
							zqdb.set("DOTIME", DateUtils.formatDateTime(new Date()));
							zqdb.set("VOBEAN", taskUserVo);
							addTaskVos.add(zqdb);
						}
					}
				}
			}
		} else if ("to_takeround".equalsIgnoreCase(doType)) {
			// Only the first task is examined. If the current user's id does not occur in its
			// assignee string, the key 'taskId_userId' is marked, so that the user's row is
			// completed below.
			Task task = tasks.get(0);
			if (task.getAssignee().indexOf(currentUser.getUserId()) == -1) {
				roundUserTaskIds.add(task.getId() + "_" + currentUser.getId());
			}
		}

		// Decides for each stored row whether it is deleted, completed or left alone; 'to_call'
		// deletes every row of the record.
		for (DynaBean task : allTasks) {
			if ("to_call".equalsIgnoreCase(doType)) {
				delTaskVos.add(task);
				continue;
			}
			// On 'taketask', open rows of the first task that belong to other users are deleted,
			// and no row is completed in this action.
			if ("0".equals(task.getStr("TODO")) && "taketask".equals(doType)) {
				// 签收后删除该任务其他人的待办
				Task jbpmTask = tasks.get(0);
				if (!currentUser.getUserId().equals(task.getStr("USERID"))
						&& jbpmTask.getId().equals(task.getStr("TASKID"))) {
					delTaskVos.add(task);
				}
				continue;
			} else if (!"to_withdraw".equalsIgnoreCase(doType) && !"to_callentrust".equalsIgnoreCase(doType)) {
			} else {
				// 流程被抽回或者委托者召回的时候，不更新待办状态
				continue;
			}
			// A row is completed when it is still open and its task is not among the tasks just
			// produced, or the action is 'to_end'. A row also counts when the take-round step
			// marked it. Example: an open row for task 7 where the action produced task 8 is set
			// done, while rows for task 8 stay open.
			if (("0".equals(task.getStr("TODO"))
					&& ((!taskIds.contains(task.getStr("TASKID"))) || "to_end".equalsIgnoreCase(doType)))
					|| roundUserTaskIds.contains(task.getStr("TASKID") + "_" + task.getStr("USERID"))) {
				doTaskVos.add(task);
			} else {
				continue;
			}
		}
		for (DynaBean task : addTaskVos) {
			TaskUserVo taskUserVo = (TaskUserVo) task.get("VOBEAN");
			try {
				String result ="";
				task.set("RESULT", "状态码:" + result);
			} catch (Exception e) {
				task.set("RESULT", "状态码:JEERROR");
				e.printStackTrace();
			}
			// New rows never appear in the delete or complete lists, which draw only from the rows
			// loaded earlier.
			serviceTemplate.insert(task);
		}
		for (DynaBean task : delTaskVos) {
			try {
				String todoflag = "0";
				String result = "";
			} catch (Exception e) {
				logger.error("任务待办删除错误," + task.getStr("TODOID"));
				e.printStackTrace();
			}
		}
		// All deletions go out as a single statement listing the primary keys, and it is skipped
		// when nothing was chosen, so the IN list is never empty.
		if (delTaskVos.size() > 0) {
			pcServiceTemplate
					.executeSql(" DELETE FROM ZQ_SYNCTASK WHERE ZQ_SYNCTASK_ID IN ("
							+ StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(delTaskVos, "ZQ_SYNCTASK_ID"))
							+ ")");
		}

		for (DynaBean task : doTaskVos) {
			try {
				String result = ""; 
				task.set("RESULT", "状态码:" + result);
			} catch (Exception e) {
				task.set("RESULT", "状态码:JEERROR");
				e.printStackTrace();
			}
			task.set("TODO", "1");
			serviceTemplate.update(task);
		}
	}

	/**
	 * Resolves a user id through the user manager, both for assignees and for the process starter.
	 */
	private DynaBean getUser(String userId) {
		return userManager.getUserById(userId);
	}

}
