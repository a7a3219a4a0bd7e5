/*
 * Prepares workflow data for one business record and the current user, on top of jBPM's task and
 * execution services. It works out which open task the user acts on, which action buttons and
 * forms they get, and which users they can pick when submitting, rejecting or sending for reading.
 * The load methods read the record's SY_PDID and SY_PIID, the cached ProcessInfo, the open tasks
 * and the PI_OWNER and PI_COUNTERSIGN variables, then pass them to buildLoadInfo, which writes
 * into the caller's JSONObject. getTaskAssgineTree turns each target node's assignee sources into
 * subtrees and recurses for fork branches. Per-record assignees in JE_CORE_WFUSERDIY are saved by
 * setDiyWfTasks and preferred by getTaskAssgineTree.
 */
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
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.vo.ReturnSubmitInfo;
import org.jbpm.api.task.Participation;
import com.je.cache.service.config.FrontCacheManager;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.wf.processVo.AssgineInfo;
import com.je.wf.processVo.WfAssgineSubmitInfo;
import java.util.HashMap;
import com.je.rbac.model.Department;
import com.je.rbac.model.Sentry;
import com.je.wf.processVo.RoundInfo;
import com.je.core.util.MathExtend;
import com.je.wf.processVo.BatchTaskInfo;
import com.je.wf.vo.HistoryLog;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered as the Spring component wfInfoManager. Its fields hold only injected services and a
 * logger, so each method's results go out through its return value or through the JSONObject the
 * caller passes in, never through instance state.
 */
@Component("wfInfoManager")
public class WfInfoManagerImpl implements WfInfoManager {

	private static Logger logger = LoggerFactory.getLogger(WfInfoManagerImpl.class);

	/**
	 * Dynamic-bean data access. It reads the business record by primary key, runs list and
	 * single-row queries from where-clause fragments on tables such as JE_CORE_ENDUSER,
	 * JE_CORE_ROLE and JE_CORE_WFUSERDIY, and performs the inserts and updates this class makes.
	 */
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	/**
	 * Source of everything taken from process history: the activity log of an instance, the
	 * per-record HistoryLog list, and the rollback, reject and return-submit lookups that decide
	 * several buttons and the TASK_ASSGINE family of special assignee codes.
	 */
	@Autowired
	private WfHistoryManager wfHistoryManager;
	/**
	 * Used for raw SQL statements (marking user messages read, deleting custom assignees) and for
	 * turning tree tables into JSONTreeNode lists, either a whole level from ROOT or one
	 * asynchronous level at a time, and nesting them with buildJSONNewTree.
	 */
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	/**
	 * Consulted only in getTaskAssgineTree, to fetch the _WHERESQL_ fragment behind the
	 * companymanager and companymanagerdept permission types of an assignee source.
	 */
	@Autowired
	private FuncPermManager funcPermManager;
	/**
	 * Loads users by id, by comma-separated id list or as a full EndUser. The full EndUser is
	 * needed when a start-relative node must be resolved from the process owner's department and
	 * leaders.
	 */
	@Autowired
	private UserManager userManager;
	/**
	 * jBPM execution service. This class only reads process variables from it, mainly PI_OWNER
	 * (the process owner's user id) and PI_COUNTERSIGN (per-instance countersign settings as
	 * JSON).
	 */
	@Autowired
	private ExecutionService executionService;
	/**
	 * jBPM task service, used to list open tasks of an instance, read task participations, list
	 * the subtasks of batch and countersign tasks, and look up a task by id.
	 */
	@Autowired
	private TaskService taskService;

	/**
	 * Entry point for an opened record whose process may still be running. If the instance has no
	 * open task, a WAIT record is moved to ENDED. Otherwise the owner and countersign variables
	 * are read and buildLoadInfo fills in the task, forms and buttons. The record must exist,
	 * because its fields are read without a null check.
	 */
	@Override
	public void loadInfo(String tableName, String pkValue, EndUser currentUser, JSONObject returnObj) {
		DynaBean dynaBean = serviceTemplate.selectOneByPk(tableName, pkValue);
		String pdid = dynaBean.getStr("SY_PDID");
		String piid = dynaBean.getStr("SY_PIID");

		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		// emptyPDID is a caller-supplied flag meaning the client does not yet hold the process
		// definition, so the full ProcessInfo is sent back with the task data.
		if (returnObj.getBoolean("emptyPDID")) {
			returnObj.put("info", processInfo);
		}
		// Filtering on both definition and instance id limits the result to this record's own
		// process instance.
		TaskQuery taskQuery = taskService.createTaskQuery();
		taskQuery.processDefinitionId(pdid);
		taskQuery.processInstanceId(piid);
		List<Task> tasks = taskQuery.list();
		if (null == tasks || 0 == tasks.size()) {
			// no open task left: a waiting record is marked as ended
			if ("WAIT".equals(dynaBean.getStr("SY_AUDFLAG"))) {
				// Only WAIT is changed; any other flag is left alone. The bean returned by update
				// replaces the local one, so the audFlag written at the end reflects ENDED.
				dynaBean.set("SY_AUDFLAG", "ENDED");
				dynaBean = serviceTemplate.update(dynaBean);
			}
		} else {
			// All needed variables come back in one call by name. PI_OWNER must be present,
			// because buildLoadInfo compares it to the current user with no null check.
			Set<String> paramNames = new HashSet<>();
			paramNames.add("PI_OWNER");
			paramNames.add("PI_COUNTERSIGN");
			paramNames.add("PI_RETURNASSGINE");
			Map<String, Object> variables = executionService.getVariables(piid, paramNames);
			String piOwner = (String) variables.get("PI_OWNER");
			String countersignInfoStr = (String) variables.get("PI_COUNTERSIGN");
			// piid is stored before buildLoadInfo runs, because buildLoadInfo reads it back from
			// returnObj whenever it needs the history log for rollback or return-submit checks.
			returnObj.put("piid", piid);
			buildLoadInfo(tasks, currentUser, piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
		}
		// audFlag is written on both paths, with NOSTATUS as the default when the record has no
		// SY_AUDFLAG value.
		returnObj.put("audFlag", dynaBean.getStr("SY_AUDFLAG", "NOSTATUS"));
	}

	/**
	 * Counterpart of loadInfo for a finished instance: there are no open tasks, so only the form
	 * list from history matters. Editing is always allowed, and the only possible button is the
	 * form switch, shown when the user handled two or more task forms.
	 */
	@Override
	public void loadEndInfo(String pdid, String piid, EndUser currentUser, JSONObject returnObj) {
		List<String> currentTaskForms = new ArrayList<>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		if (returnObj.getBoolean("emptyPDID")) {
			returnObj.put("info", processInfo);
		}
		// With several forms per process, the forms offered are the task nodes where the current
		// user appears among the historic assignees. They keep the order in which the history log
		// returns them, and the first becomes doTaskForm.
		if (processInfo.getMoreForm()) {
			List<HistoryActivityInstance> hais = wfHistoryManager.getTaskHistoryLog(piid);
			for (int i = 0; i < hais.size(); i++) {
				HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) hais.get(i);
				// Decision, fork and join entries have no form of their own and are skipped before
				// the cast to the task history type below.
				if ("decision".equalsIgnoreCase(haii.getType()) || "fork".equalsIgnoreCase(haii.getType()) || "join".equalsIgnoreCase(haii.getType())) {
					continue;
				}
				HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
				HistoryTaskImpl historyTask = hti.getHistoryTask();
				String nodeName = haii.getActivityName();
				String transCode = StringUtil.getDefaultValue(haii.getTransitionName(), "");
				// Activities whose transition name is to_rollback, to_withdraw or to_transmit are
				// not counted as handling that gives the user a form.
				if (ArrayUtils.contains(new String[] { "to_rollback", "to_withdraw", "to_transmit" }, transCode)) {
					continue;
				}
				TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(nodeName);
				// A node missing from the current definition, or a fork, join or auto node,
				// contributes no form.
				if (taskNodeInfo == null || ArrayUtils.contains(new String[] { "fork", "join", "auto" }, taskNodeInfo.getType())) {
					continue;
				}
				String userIds = StringUtil.getDefaultValue(historyTask.getAssignee(), "");
				// These placeholders stand for system assignment, not a user id, so they can never
				// match the current user.
				if ("PI_SYS_AUTOUSER".equals(userIds) || "PI_SYS_AUTONODE_ASSGINE".equals(userIds)) {
					continue;
				}
				// The assignee field is a comma list of user ids. For example, entries 'u1,u2' for
				// node A and 'u2' for node A again, with current user u2, add A once. The contains
				// check keeps each node name unique.
				String[] userIdArray = userIds.split(",");
				if (ArrayUtils.contains(userIdArray, currentUser.getUserId()) && !currentTaskForms.contains(nodeName)) {
					currentTaskForms.add(nodeName);
				}
			}
			// An empty string rather than a missing key tells the client there is no form to
			// preselect.
			if (currentTaskForms.size() > 0) {
				returnObj.put("doTaskForm", currentTaskForms.get(0));
			} else {
				returnObj.put("doTaskForm", "");
			}
			returnObj.put("currentTaskForms", currentTaskForms);
		}
		returnObj.put("doTaskEdit", true);
		Set<String> btns = new HashSet<>();
		// The switch button needs at least two forms. Without multiple forms the list stays empty
		// and btns is an empty set.
		if (currentTaskForms.size() > 1) {
			btns.add("wfChangeFormBtn");
		}
		returnObj.put("btns", btns);
	}
	
	/**
	 * Gives each open task of the record's instance its own button set in returnObj, keyed by the
	 * task's activity name, so parallel branches after a fork can be shown side by side. With no
	 * open task returnObj is not touched; otherwise it is cleared and holds only these per-task
	 * entries.
	 */
	@Override
	public void loadForkTaskInfo(String tableName, String pkValue, EndUser currentUser, JSONObject returnObj) {
		DynaBean dynaBean = serviceTemplate.selectOneByPk(tableName, pkValue);
		String pdid = dynaBean.getStr("SY_PDID");
		String piid = dynaBean.getStr("SY_PIID");

		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		// Same instance-scoped task query as loadInfo; a record with no open task ends the method
		// here.
		TaskQuery taskQuery = taskService.createTaskQuery();
		taskQuery.processDefinitionId(pdid);
		taskQuery.processInstanceId(piid);
		List<Task> tasks = taskQuery.list();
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
			// From here returnObj carries only the per-task button arrays written in the loop
			// below, so keys set by the caller or above do not reach the client.
			returnObj.clear();
			// one entry per open task: its buttons, keyed by the task's activity name
			for(Task task:tasks){
				// A fresh object per task, seeded with this task's activity name as doTaskName.
				// When several tasks are open, buildLoadInfo then evaluates only this task. The
				// piid is added because buildLoadInfo reads it for history lookups.
				JSONObject taskInfo = new JSONObject();
				taskInfo.put("doTaskName", task.getActivityName());
				taskInfo.put("piid", piid);
				buildLoadInfo(tasks, currentUser, piOwner, countersignInfoStr, processInfo, dynaBean, taskInfo);
				JSONArray btns = new JSONArray();
				// The task-switch and current-task markers are dropped because each task already
				// has its own entry here. If buildLoadInfo set no buttons, an empty array is
				// stored for the task.
				if(taskInfo.containsKey("btns")) {
					btns = taskInfo.getJSONArray("btns");
					btns.remove("wfChagenTaskBtn");
					btns.remove("wfCurrentTask");
				}
				returnObj.put(task.getActivityName(), btns);
			}
		}
	}
    /**
     * 构建加载信息
     * @param tasks
     * @param currentUser
     * @param piOwner
     * @param countersignInfoStr
     * @param processInfo
     * @param dynaBean
     * @param returnObj
     */
    @Override
    public void buildLoadInfo(List<Task> tasks, EndUser currentUser,String piOwner,String countersignInfoStr,ProcessInfo processInfo, DynaBean dynaBean, JSONObject returnObj) {
        // Works in three passes. The first pass collects the current task names and picks the task
        // the user acts on (doTaskName). The second, for multi-form processes, lists the user's
        // forms from history. The third walks the tasks again to work out buttons and flags,
        // stopping at the first task that yields any button. returnObj must already hold piid, and
        // piOwner must be non-null.
        String currentUserId = currentUser.getUserId();
        String firstTaskName = processInfo.getFirstTaskNode();
        // Later matched with indexOf to offer the prompt button to users who already approved the
        // record.
        String approvedUsers = dynaBean.getStr("SY_APPROVEDUSERS", "");
        List<String> currentTasks = new ArrayList<String>();
        String doTaskName = "";
        //先检测是否进入了自定义节点，进入了自定义节点，实际的任务应该是自定义节点，无法从实际任务获取
        if(returnObj.containsKey("doTaskName")){
            doTaskName=returnObj.getString("doTaskName");
        }
        // Tasks of the USERDIY_TASK placeholder have no node in the definition. Their task name
        // becomes doTaskName and their activity name is listed. Other unknown tasks and auto-user
        // tasks are ignored.
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(task.getName());
            //如果是自定义人员节点
            if(taskNodeInfo==null && "USERDIY_TASK".equals(task.getActivityName())){
                // The task name of a custom-user placeholder overrides any preset doTaskName, so
                // the user is sent to that task.
                doTaskName = task.getName();
                currentTasks.add(tasks.get(i).getActivityName());
            } else {
                // PI_SYS_AUTOUSER marks a task the system handles, which never belongs to the
                // user.
                if (taskNodeInfo == null || "PI_SYS_AUTOUSER".equals(task.getAssignee())) {
                    continue;
                }
                // Only when no name was preset and several tasks are open does the user's own task
                // win. That is the first task whose comma-split assignee list contains
                // currentUser.getId().
                if(StringUtil.isEmpty(doTaskName)){
                    if(tasks.size()>1 && StringUtil.isNotEmpty(task.getAssignee())){
                        if(ArrayUtils.contains(task.getAssignee().split(","), currentUser.getId())){
                            doTaskName=task.getName();
                        }
                    }
                }
                currentTasks.add(tasks.get(i).getActivityName());
            }
        }
        // Fallback when nothing matched: the first listed activity name. For example, with open
        // tasks A and B and the user assigned to neither, doTaskName becomes 'A'.
        if (currentTasks.size() > 0 && StringUtil.isEmpty(doTaskName)) {
            doTaskName = currentTasks.get(0);
        }
        returnObj.put("currentTasks", currentTasks);
        returnObj.put("doTaskName", doTaskName);
        List<String> currentTaskForms = new ArrayList<String>();
        //满足多表单
        if (processInfo.getMoreForm()) {
            // Same history scan as loadEndInfo. Forms are the nodes where the current user appears
            // among the historic assignees, skipping gateways, to_rollback, to_withdraw and
            // to_transmit transitions, fork, join and auto nodes, and system placeholder
            // assignees. This is then compared to currentUserId.
            List<HistoryActivityInstance> hais = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
            for (int i = 0; i < hais.size(); i++) {
                HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) hais.get(i);
                if ("decision".equalsIgnoreCase(haii.getType()) || "fork".equalsIgnoreCase(haii.getType()) || "join".equalsIgnoreCase(haii.getType())) {
                    continue;
                }
                HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
                HistoryTaskImpl historyTask = hti.getHistoryTask();
                String nodeName = haii.getActivityName();
                String transCode = StringUtil.getDefaultValue(haii.getTransitionName(), "");
                if (ArrayUtils.contains(new String[]{"to_rollback","to_withdraw","to_transmit"}, transCode)) {
                    continue;
                }
                TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(nodeName);
                if (taskNodeInfo != null) {
                    if(ArrayUtils.contains(new String[]{"fork","join","auto"}, taskNodeInfo.getType())){
                        continue;
                    }
                    String userIds = StringUtil.getDefaultValue(historyTask.getAssignee(), "");
                    if ("PI_SYS_AUTOUSER".equals(userIds) || "PI_SYS_AUTONODE_ASSGINE".equals(userIds)) {
                        continue;
                    }
                    String[] userIdArray = userIds.split(",");
                    if (ArrayUtils.contains(userIdArray, currentUserId)) {
                        if (!currentTaskForms.contains(nodeName)) {
                            currentTaskForms.add(nodeName);
                        }
                    }
                }
            }
            if (currentTaskForms.size() > 0) {
                returnObj.put("doTaskForm", currentTaskForms.get(0));
            } else {
                returnObj.put("doTaskForm", "");
            }
            returnObj.put("currentTaskForms", currentTaskForms);
        }
        // Button pass. The three custom-user keys are reset at the top of each task, so they stay
        // set only when the task handled in this iteration is a USERDIY task for the user. Every
        // other key written below is overwritten by later tasks unless the loop breaks.
        for (Task task : tasks) {
            TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(task.getName());
            Set<String> btns = new HashSet<String>();
            returnObj.put("doTaskUserDiy", false);
            returnObj.put("doUserDiyBackName", "");
            returnObj.put("doUserDiyNextName", "");
            //处理自定义人员节点
            if(taskNodeInfo==null && "USERDIY_TASK".equals(task.getActivityName()) && (currentUser.getUserId()).equals(task.getAssignee())){
                // The placeholder's form resource name is JSON with 'task', the node whose users
                // are being chosen, and 'next', the node after it. The configured node's
                // nextDiyUser flag decides between the next and back custom-user buttons. The loop
                // goes on, so a later task may still replace these keys.
                JSONObject obj = JSONObject.fromObject(task.getFormResourceName());
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(obj.getString("task"));
                if(nodeInfo.getNextDiyUser()){
                    btns.add("wfNextDiyUserBtn");
                }else{
                    btns.add("wfBackDiyUserBtn");
                }
                returnObj.put("doUserDiyBackName",obj.getString("task"));
                returnObj.put("doUserDiyNextName",obj.getString("next"));
                returnObj.put("doTaskUserDiy",true);
                returnObj.put("taskId", task.getId());
                returnObj.put("taskName", task.getName());
                returnObj.put("isBatchNext", false);
                returnObj.put("doTaskEdit", false);
                returnObj.put("doRoundUser", new JSONArray());
                returnObj.put("doRoundNodeUser", new JSONArray());
                returnObj.put("btns", btns);
                continue;
            }
            // Tasks with no definition node and auto-user tasks get no buttons and leave returnObj
            // unchanged for this iteration.
            if(taskNodeInfo==null || "PI_SYS_AUTOUSER".equals(task.getAssignee())){
                continue;
            }
            // With several current tasks only the task whose name equals doTaskName is evaluated,
            // and it gets the task-switch and current-task markers that loadForkTaskInfo later
            // removes.
            if (currentTasks.size() > 1) {
                String taskName = task.getName();
                if (!taskName.equals(doTaskName)) {
                    continue;
                }
                btns.add("wfChagenTaskBtn");
                btns.add("wfCurrentTask");
            }
            //是否办理人
            boolean isAssignee = false;
            //撤回办理
            boolean isWithdraw = false;
            //是否组办理人
            boolean isCandidate = false;
            //是否会签
            boolean isCountersign = false;
            //是否批次任务
            boolean isBatchTask = false;
            //批次任务该某下一步
            boolean isBatchNext = false;
            //是否阅知
            boolean isRound = false;
            //呼叫代办按钮是否存在
            boolean isCallEntrust = false;
            //是否被代办过
            boolean isEntrusted = false;
            //是否存在返回提交人
            boolean isReturnSubmit = false;
            //是否可驳回
            boolean isReject = taskNodeInfo.getRejectAble();
            //是否挂起
            boolean suspendAble = taskNodeInfo.getSuspendAble();
            //是否退回
            boolean returnBackAble = taskNodeInfo.getReturnBackAble();
            //是否可以代理
            boolean entrustAble = taskNodeInfo.getEntrustAble();
            //是否流程发起人
            boolean isOwner = false;
            //可否回退
            boolean rollbackable = processInfo.getRollbackAble();
            //可否撤回
            boolean withdrawable = processInfo.getWithdrawAble();
            //当前用户是否已发起过阅知
            boolean isRounded = false;
            // The assignee string. The batch branch below may replace it with the current user's
            // id, which then makes the user count as assignee.
            String assgine = task.getAssignee();
            JSONArray roundUsers = new JSONArray();
            //没有驳回节点则不能驳回
            if (StringUtil.isEmpty(taskNodeInfo.getRejectNodes())) {
                isReject = false;
            }
            // A node-level rollback ban overrides the process-level rollback setting.
            if (taskNodeInfo.getRollbackDisable()) {
                rollbackable = false;
            }
            // Entrust needs both the process and the node to allow it.
            if (!processInfo.getEntrustAble()) {
                entrustAble = false;
            }
            // The task description holds a comma list of user ids for whom the task is still new.
            // When it contains the current user, that id is removed, the result is passed through
            // StringUtil.replaceSplit and written back with setTaskNew. If the JE_DIANJIAN
            // variable is '1', the JE_CORE_USERMSG row whose USERMSG_WFID is taskId_userId is also
            // marked read.
            String newAssignes = StringUtil.getDefaultValue(task.getDescription(), "");
            if (newAssignes.indexOf(currentUser.getUserId()) != -1) {
                newAssignes = StringUtil.replaceSplit(newAssignes.replaceAll(currentUser.getUserId(), ""));
                setTaskNew(task, newAssignes);
                String jeDianJian = WebUtils.getBackVar("JE_DIANJIAN");
                if ("1".equals(jeDianJian)) {
                    pcServiceTemplate.executeSql(" UPDATE JE_SYS_USERMSG SET USERMSG_YD='1' WHERE USERMSG_WFID='" + task.getId() + "_" + currentUserId + "'");
                }
            }
            // Participations drive most flags: owner means the task was entrusted, candidate makes
            // the user a group candidate, client marks an open countersign or batch-task share for
            // the user, viewer records reading requests, and replaced-assignee allows withdraw.
            List<Participation> taskParticipations = taskService.getTaskParticipations(task.getId());
            if (null != taskParticipations) {
                for (Participation participation : taskParticipations) {
                    if ("viewer".equalsIgnoreCase(participation.getType())) {

                    }
                    //代办之后该节点代办人员统一是owner
                    if ("owner".equalsIgnoreCase(participation.getType())) {
                        // Any owner participation counts, whoever it names; it hides the entrust
                        // button from the assignee.
                        isEntrusted = true;
                    }
                    //当前人是否为候选人员
                    if ("candidate".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                        isCandidate = true;
                    }
                    //是否存在客户端表示还有其它下级未完成可委办
                    if ("client".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                        //是否当前会签
                        if ("countersign".equals(taskNodeInfo.getType())) {
                            // The client participation only matters for countersign and batchtask
                            // nodes; for other node types it sets no flag.
                            isCountersign = true;
                        } else {
                            //是否批次任务
                            if ("batchtask".equals(taskNodeInfo.getType())) {
                                isBatchTask = true;
                            }
                        }
                    }
                    //呼叫代办
                    if ("owner".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                        // An owner participation naming the current user means they were called in
                        // as entrusted handler, which adds the call-entrust button and also hides
                        // entrust.
                        isCallEntrust = true;
                    }
                    if ("viewer".equalsIgnoreCase(participation.getType())) {
                        //是否阅知过
                        if (currentUser.getUserId().equals(participation.getGroupId())) {
                            // For viewer entries the groupId holds another user's id. When it
                            // equals the current user, they have already issued a reading request
                            // on this task and get no round button.
                            isRounded = true;
                        }
                        // When the current user is the viewer, the user named in groupId is added
                        // to roundUsers; a groupId that matches no user is skipped.
                        if (currentUserId.equalsIgnoreCase(participation.getUserId()) && StringUtil.isNotEmpty(participation.getGroupId())) {
                            JSONObject roundUser = new JSONObject();
                            DynaBean user = userManager.getUserById(participation.getGroupId());
                            if (user != null) {
                                roundUser.put("USERNAME", user.getStr("USERNAME"));
                                roundUser.put("USERCODE", user.getStr("USERCODE"));
                                roundUser.put("USERID", user.getStr("USERID"));
                                roundUsers.add(roundUser);
                            }
                        }
                        // Any viewer participation on the task, not only the current user's, adds
                        // the take-round button.
                        isRound = true;
                    }
                    //是否撤回
                    if (withdrawable) {
                        // Withdraw is possible only when the process allows it and the user was
                        // the assignee that has since been replaced.
                        if ("replaced-assignee".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                            isWithdraw = true;
                        }
                    }
                }
            }
            //join 特殊处理
            if ("join".equals(taskNodeInfo.getType())) {
                // A join node can be neither rolled back nor withdrawn from, regardless of the
                // settings above.
                rollbackable = false;
                isWithdraw = false;
            }
            //单线特殊处理
            List<HistoryActivityInstance> logs = null;
            // With a single predecessor, its node is looked up directly. If it is auto, fork, join
            // or countersign, rollback and withdraw are turned off.
            if (taskNodeInfo.getBeforeTaskNames().split(",").length <= 1) {
                //前一节点为自动、fork、join或会签时禁止回退和撤回
                TaskNodeInfo beforeTaskNodeInfo = processInfo.getTaskNode(taskNodeInfo.getBeforeTaskNames());
                if (beforeTaskNodeInfo != null) {
                    if ("auto".equals(beforeTaskNodeInfo.getType()) || "fork".equals(beforeTaskNodeInfo.getType()) || "join".equals(beforeTaskNodeInfo.getType()) || "countersign".equals(beforeTaskNodeInfo.getType())) {
                        rollbackable = false;
                        isWithdraw = false;
                    }
                }
            } else {//多线路自动回溯处理
                // Several predecessors: history decides which one was actually taken, through
                // getRollBackTaskName. A fork, join or countersign predecessor then blocks
                // rollback and withdraw. The log is fetched at most once per task iteration and
                // reused by the return-submit check.
                if (logs == null) {
                    logs = wfHistoryManager.getTaskHistoryLog(returnObj.getString("piid"));
                }
                String rollbackName = wfHistoryManager.getRollBackTaskName(logs, taskNodeInfo.getBeforeTaskNames());
                TaskNodeInfo beforeTaskNodeInfo = processInfo.getTaskNode(rollbackName);
                if (beforeTaskNodeInfo != null) {
                    if ("fork".equals(beforeTaskNodeInfo.getType()) || "fork".equals(beforeTaskNodeInfo.getType()) || "join".equals(beforeTaskNodeInfo.getType()) || "countersign".equals(beforeTaskNodeInfo.getType())) {
                        rollbackable = false;
                        isWithdraw = false;
                    }
                }
            }
            // A candidate must take the task first, unless the node sets noTakeTask. In that case
            // the candidate counts as assignee further down instead of getting the take button.
            if (isCandidate) {
                if (!taskNodeInfo.getNoTakeTask()) {
                    btns.add("wfTakeBtn");
                }
            }
            if (isRound) {
                btns.add("wfTakeRoundBtn");
            }
            if (isCallEntrust) {
                btns.add("wfCallEntrustBtn");
            }
            //判断是否批次任务
            if (isBatchTask) {
                // The user's share of a batch task is the subtask assigned '<userId>_batchtask'
                // with no form resource name; for user u1 that is 'u1_batchtask'. isBatchNext is
                // set when some other subtask also has no form resource name, and the user's share
                // being found sets isBatchTask again.
                List<Task> subTasks = taskService.getSubTasks(task.getId());
                isBatchTask = false;
                Task currentSubTask = null;
                for (int i = 0; i < subTasks.size(); i++) {
                    Task subTask = subTasks.get(i);
                    //判断后续节点是否都为指定人员
                    if (StringUtil.isEmpty(subTask.getFormResourceName()) && !new StringBuilder().append(currentUserId).append("_").append("batchtask").toString().equals(subTask.getAssignee())) {
                        isBatchNext = true;
                    }
                    // A share that already has a form resource name does not count as open for the
                    // user.
                    if (new StringBuilder().append(currentUserId).append("_").append("batchtask").toString().equals(subTask.getAssignee())) {
                        if (StringUtil.isEmpty(subTask.getFormResourceName())) {
                            isBatchTask = true;
                            currentSubTask = subTask;
                        }
                    }
                }
                // With an open share, a single-user assignee is kept. An empty or multi-user
                // assignee is replaced by the user's id, so the assignee checks below pass.
                // Without an open share both batch flags end false.
                if (isBatchTask) {
                    if (StringUtil.isNotEmpty(assgine) && assgine.split(",").length == 1) {

                    } else {
                        assgine = currentUser.getUserId();
                    }
                } else {
                    isBatchNext = false;
                }

            }
            //控制会签按钮
            if (isCountersign) {
                // Settings come from PI_COUNTERSIGN when it has an entry for this node, otherwise
                // from the node definition.
                CountersignInfo countersignInfo = buildCountersignInfo(taskNodeInfo, countersignInfoStr);
                isCountersign = false;
                // The user takes part only while a subtask assigned '<userId>_countersign' exists;
                // for user u1 that is 'u1_countersign'.
                List<Task> subTasks = taskService.getSubTasks(task.getId());
                Task currentSubTask = null;
                for (Task subTask : subTasks) {
                    if (new StringBuilder().append(currentUserId).append("_").append("countersign").toString().equals(subTask.getAssignee())) {
                        isCountersign = true;
                        currentSubTask = subTask;
                        break;
                    }
                }
                if (isCountersign) {
                    // In ordered countersign, membership in SY_PREAPPROVUSERS is checked with
                    // indexOf, so the user must appear in that field to get any countersign
                    // button.
                    String preapprovUsers = dynaBean.getStr("SY_PREAPPROVUSERS");
                    //顺序会签时只有轮到的人员才显示会签按钮
                    if (!countersignInfo.getCountersignOrder() || preapprovUsers.indexOf(currentUserId) != -1) {
                        btns.add("wfChangePassBtn");
                        // Under ONE_ASSGINE the designated decider gets only the change-pass
                        // button, and every other participant also gets pass, fail and waive.
                        // Other countersign types give everyone all four.
                        if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
                            if (!currentUserId.equals(countersignInfo.getCountersignAssgineId())) {
                                btns.add("wfWaiverPassBtn");
                                btns.add("wfPassBtn");
                                btns.add("wfNoPassBtn");
                            }
                        } else {
                            btns.add("wfWaiverPassBtn");
                            btns.add("wfPassBtn");
                            btns.add("wfNoPassBtn");
                        }
                        // If the user's subtask has no form resource name, pass and fail stay as
                        // plain buttons and change-pass is removed. Otherwise pass, fail and waive
                        // move into countersignBtns. For example, a non-decider under ONE_ASSGINE
                        // ends with btns {wfChangePassBtn} and countersignBtns [pass, fail,
                        // waive].
                        if (StringUtil.isEmpty(currentSubTask.getFormResourceName())) {
                            btns.add("wfPassBtn");
                            btns.add("wfNoPassBtn");
                            btns.remove("wfChangePassBtn");
                        } else {
                            if (btns.contains("wfWaiverPassBtn")) {
                                returnObj.put("countersignBtns", new String[]{"wfPassBtn", "wfNoPassBtn", "wfWaiverPassBtn"});
                            } else {
                                returnObj.put("countersignBtns", new String[]{"wfPassBtn", "wfNoPassBtn"});
                            }
                            btns.remove("wfNoPassBtn");
                            btns.remove("wfPassBtn");
                            btns.remove("wfWaiverPassBtn");
                        }
                    }
                }
                //会签过程中不允许挂起
                suspendAble = false;
                //会签过程中不允许退回
                returnBackAble = false;
            }
            // The whole assignee string is compared with the user id, ignoring case, so a
            // multi-user assignee only matches after the batch substitution above. A candidate on
            // a noTakeTask node also counts.
            if (currentUserId.equalsIgnoreCase(assgine) || (isCandidate && taskNodeInfo.getNoTakeTask())) {
                isAssignee = true;
            }
            //处理阅知
            if ((isAssignee || isCountersign)) {
                // Assignees and countersign participants may send a reading request when the node
                // has round settings, unless they already sent one on this task.
                if (taskNodeInfo.getRoundInfos().size() > 0) {
                    if (!isRounded) {
                        btns.add("wfRoundBtn");
                    }
                }
            }
            //判断是否可返回提交
            if (isAssignee) {
                // Offered when the node allows reject-submit or return-submit and history yields
                // both a return task name and its assignee. With submitAble on the node the user
                // then stops counting as assignee, which removes the cancel, submit, entrust,
                // return, reject and suspend buttons below.
                if (taskNodeInfo.getRejectSubmit() || taskNodeInfo.getReutrnSubmit()) {
                    if (logs == null) {
                        logs = wfHistoryManager.getTaskHistoryLog(returnObj.getString("piid"));
                    }
                    ReturnSubmitInfo returnSubmit = wfHistoryManager.getReturnSubmitInfo(logs, taskNodeInfo);
                    if (StringUtil.isNotEmpty(returnSubmit.getReturnTaskName()) && StringUtil.isNotEmpty(returnSubmit.getReturnAssgineId())) {
                        btns.add("wfReturnSubmitBtn");
                        returnObj.put("doReturnSubmitInfo", returnSubmit);
                        if (taskNodeInfo.getSubmitAble()) {
                            isAssignee = false;
                        }
                    }
                }
            }
            String taskName = task.getName();
            // piOwner is dereferenced here, which is why callers must supply PI_OWNER.
            if (piOwner.equalsIgnoreCase(currentUserId)) {
                isOwner = true;
            }
            if (isOwner) {
                // Cancelling needs all of these: the process owner, on the first task, as its
                // assignee, with the process callable.
                if (taskName.equals(firstTaskName) && isAssignee && processInfo.getCallAble()) {
                    btns.add("wfCancelBtn");
                }
            }
            // Entrust is hidden once the task has any owner participation or the user was called
            // in as entrusted handler.
            if (isAssignee) {
                btns.add("wfSubmitBtn");
                if (!isCallEntrust && !isEntrusted && entrustAble) {
                    btns.add("wfEntrustBtn");
                }
            }
            // Return and reject are never offered on the first task, since it has no earlier step.
            if (isAssignee && rollbackable) {
                if (!taskName.equals(firstTaskName)) {
                    btns.add("wfReturnBtn");
                }
            }
            if (isAssignee && isReject) {
                if (!taskName.equals(firstTaskName)) {
                    btns.add("wfRejectBtn");
                }
            }
            // Withdraw (wfBackBtn) and transmit are for the replaced former assignee, and never on
            // the first task. Transmit also requires that no entrust button was added, a node type
            // other than countersign or join, and transmit enabled on both node and process.
            if (isWithdraw) {
                if (!taskName.equals(firstTaskName)) {
                    if (!taskNodeInfo.getNoWithdrawable()) {
                        btns.add("wfBackBtn");
                    }
                    if (!btns.contains("wfEntrustBtn")) {
                        if (!ArrayUtils.contains(new String[]{"countersign", "join"}, taskNodeInfo.getType())) {
                            //是否转交
                            if (taskNodeInfo.getTransmitAble() && processInfo.getTransmitAble()) {
                                btns.add("wfTransmitBtn");
                            }
                        }
                    }
                }
            }


            if (isAssignee) {
                if (processInfo.getSuspend() && suspendAble) {
                    btns.add("wfSuspendBtn");
                }
            }
            // Users who already approved but are not the current assignee may prompt the handler
            // when the process enables warnings. Membership is a substring test on
            // SY_APPROVEDUSERS.
            if (StringUtil.isNotEmpty(approvedUsers)) {
                if (!isAssignee) {
                    if (approvedUsers.indexOf(currentUserId) != -1) {
                        if (processInfo.getWarnAble()) {
                            btns.add("wfPromptBtn");
                        }
                    }
                }
            }
            // doTaskEdit follows the comma-split assignee list, matched against
            // currentUser.getId(). It does not depend on the button flags above, so a candidate or
            // countersign participant may see buttons yet not edit.
            if (StringUtil.isNotEmpty(task.getAssignee())) {
                if (ArrayUtils.contains(task.getAssignee().split(","), currentUser.getId())) {
                    returnObj.put("doTaskEdit", true);
                } else {
                    returnObj.put("doTaskEdit", false);
                }
            } else {
                returnObj.put("doTaskEdit", false);
            }
            if (processInfo.getMoreForm()) {
                if (currentTaskForms.size() > 1) {
                    btns.add("wfChangeFormBtn");
                }
            }
            // Admin id PROCESS_STARTED makes the record's starter (SY_STARTEDUSER) the
            // administrator. Any other admin id is compared to the user id. Administrators get the
            // allot button.
            boolean adminFlag = false;
            if ("PROCESS_STARTED".equals(processInfo.getAdminId()) && currentUser.getUserId().equals(dynaBean.getStr("SY_STARTEDUSER", ""))) {
                adminFlag = true;
            } else if (currentUser.getUserId().equals(processInfo.getAdminId())) {
                adminFlag = true;
            }
            if (adminFlag) {
                btns.add("wfAllotBtn");
            }
            // Identifies the task the buttons belong to, so the client acts on the right task id.
            returnObj.put("taskId", task.getId());
            returnObj.put("taskName", task.getName());
            returnObj.put("isBatchNext", isBatchNext);
            // Users the current user was asked to read for are wrapped as task node, USER group,
            // user leaves. When exactly one user is listed, the task node's fieldCodes is set to
            // '1'.
            List<JSONTreeNode> roundUserNodes = new ArrayList<>();
            if (roundUsers.size() > 0) {
                JSONTreeNode taskNode = buildTreeNode(taskName, taskNodeInfo.getLabel(), taskNodeInfo.getName(), "task", "task", "");
                JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
                for (int i = 0; i < roundUsers.size(); i++) {
                    JSONObject roundUser = roundUsers.getJSONObject(i);
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId(userTypeNode.getId() + "_" + roundUser.getString("USERID"));
                    userNode.setText(roundUser.getString("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls("jeicon jeicon-khgl-pc");
                    userNode.setCode(roundUser.getString("USERCODE"));
                    userNode.setNodeInfo(roundUser.getString("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(userTypeNode.getId());
                    userTypeNode.getChildren().add(userNode);
                }
                taskNode.getChildren().add(userTypeNode);
                if (roundUsers.size() == 1) {
                    taskNode.setFieldCodes("1");
                }
                roundUserNodes.add(taskNode);
            }
            returnObj.put("doRoundUser", roundUsers);
            returnObj.put("doRoundNodeUser", roundUserNodes);
            // btns is written only when this task yields a button, and that ends the loop. If no
            // task yields one, returnObj has no btns key unless a USERDIY task set it.
            if (btns.size() > 0) {
                returnObj.put("btns", btns);
                break;
            }
        }
    }

    /**
     * 获取当前任务
     * @param piid
     * @param taskName
     * @return
     */
    @Override
    public Task getCurrentTask(String piid, String taskName) {
        // Lists every open task of the instance and returns the first whose activity name equals
        // taskName, or null when none does. taskName must be non-null because equals is called on
        // it.
        TaskQuery tq = taskService.createTaskQuery();
        tq.processInstanceId(piid);
        List<Task> tasks = tq.list();
        for (Task task : tasks) {
            if (taskName.equals(task.getActivityName())) {
                return task;
            }
        }
        return null;
    }

    /**
     * 异步加载指派人员树
     *
     * @param isRoot   是否为root节点
     * @param rootId   根节点
     * @param whereSql 过滤条件
     * @param orderSql 排序
     */
    @Override
    public List<JSONTreeNode> loadAsyncAssgine(String rootId, boolean isRoot, String whereSql, String orderSql) {
        //先动态获取表结构
        DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_VDEPTUSER");
        //获取所有的树字段
        List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
        //生成模型
        JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
        // Loads one level of the JE_CORE_VDEPTUSER tree below rootId, or the root level when
        // isRoot, with the caller's where and order SQL. This matches the fragments
        // getTaskAssgineTree stores for async DEPTUSER trees.
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql);
        queryInfo.setOrderSql(orderSql);
        List<JSONTreeNode> lists = pcServiceTemplate.getAsynJsonTreeNodeList(rootId, "JE_CORE_VDEPTUSER", template, queryInfo, isRoot, false);
        // A nodeInfo of '1' marks a department row, which becomes a disabled, non-leaf DEPT node.
        // Every other row is a selectable ENDUSER whose nodeInfo is its own id.
        for (JSONTreeNode node : lists) {
            if ("1".equals(node.getNodeInfo())) {
                node.setNodeInfo("DEPT");
                node.setNodeInfoType("DEPT");
                node.setDisabled("1");
                node.setLeaf(false);
            } else {
                node.setNodeInfo("");
                node.setDisabled("0");
                node.setNodeInfo(node.getId());
                node.setNodeInfoType("ENDUSER");
            }
        }
        return lists;
    }

	/**
	 * Builds, for each comma-separated node name in taskNames, a tree of selectable users grouped
	 * by assignee source; with onlyUser it returns a flat list of distinct users instead.
	 * returnObj carries options: allot '1' switches allot nodes to the organisation tree, a
	 * userDiy other than '0' turns off saved custom assignees, and node and isRoot drive async
	 * loading. Each task node's fieldCodes holds its user count.
	 */
	@Override
	public List<JSONTreeNode> getTaskAssgineTree(String pkValue, String pdid, String piid,
												 String executeTaskName, String taskNames, String forkTargerTaskInfoStr, Boolean onlyUser, EndUser doUser,
												 JSONObject returnObj) {
		List<JSONTreeNode> taskTrees = new ArrayList<>();
		// userIds and userList are shared by all target nodes, so a user added to the flat list
		// for one node is not added again for another. Countersign and fork nodes reset userList
		// after using it.
		Set<String> userIds = new HashSet<>();
		List<JSONTreeNode> userList = new ArrayList<>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		// The business record is loaded lazily, at most once, and only when a source needs its
		// values.
		DynaBean dynaBean = null;
		// haveCircular, doNextTask and nextTaskWhere gate the node loop. Once the executing
		// circular node has been handled, later nodes are built only while nextTaskWhere or
		// doNextTask is true.
		boolean haveCircular = false;
		boolean doNextTask = false;
		boolean nextTaskWhere = true;
		boolean allot = false;
		List<DynaBean> userDiyLists = new ArrayList<>();
		Map<String, DynaBean> userTaskDiyInfo = new HashMap<>();
		String userDiyFlag = "0";
		if (returnObj.containsKey("allot")) {
			allot = "1".equals(returnObj.getString("allot"));
		}
		if (returnObj.containsKey("userDiy")) {
			userDiyFlag = returnObj.getString("userDiy");
		}
		// Saved custom assignees are loaded once, keyed by TASKNAME, when the process allows them
		// and the caller did not set userDiy. Values are quoted with quoteSqlLiteral before going
		// into the query.
		if (processInfo.getUserDiy() && "0".equalsIgnoreCase(userDiyFlag)) {
			userDiyLists = serviceTemplate.selectList("JE_CORE_WFUSERDIY", " AND PKVALUE='" + quoteSqlLiteral(pkValue) + "' AND TABLECODE='" + quoteSqlLiteral(processInfo.getTableCode()) + "' AND SY_PDID='" + quoteSqlLiteral(pdid) + "'");
			for (DynaBean userDiy : userDiyLists) {
				userTaskDiyInfo.put(userDiy.getStr("TASKNAME"), userDiy);
			}
		}
		for (String taskName : taskNames.split(",")) {
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskName);
			// An unknown node name would fail on taskNodeInfo below, so every name in taskNames
			// must exist in the definition.
			if (!haveCircular || doNextTask || nextTaskWhere) {
				EndUser currentUser = doUser;
				String piOwner = "";
				// For start-relative nodes the user context becomes the process owner. One piid
				// reads its PI_OWNER; an empty piid means the process is being started, so the
				// logged-in user is the owner; a comma list keeps an owner only when all instances
				// agree. For example, 'p1,p2' owned by u1 and u1 gives u1, while u1 and u2 gives
				// ''.
				if ("start".equals(taskNodeInfo.getDoAssgineType())) {
					if (StringUtil.isNotEmpty(piid) && piid.indexOf(",") == -1) {
						piOwner = (String) executionService.getVariable(piid, "PI_OWNER");
					} else if (StringUtil.isEmpty(piid)) {
						piOwner = SecurityUserHolder.getCurrentUser().getUserId();
					} else {
						String[] piids = piid.split(",");
						Set<String> owners = new HashSet<>();
						for (String pd : piids) {
							String own = (String) executionService.getVariable(pd, "PI_OWNER");
							owners.add(own);
						}
						if (owners.size() == 1) {
							piOwner = owners.iterator().next();
						} else {
							piOwner = "";
						}
					}
					// An owner other than doUser is loaded as a full EndUser, so department and
					// leader codes below resolve from the owner. An empty owner falls back to
					// doUser.
					if (StringUtil.isNotEmpty(piOwner) && !piOwner.equals(doUser.getUserId())) {
						currentUser = userManager.getUserInfoById(piOwner);
					} else {
						currentUser = doUser;
					}
				}
				// The node id is the node name, which lets the client map a selection back to its
				// target node.
				JSONTreeNode taskNode = buildTreeNode(taskName, taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "");
				taskNode.setNodeType(taskNodeInfo.getType());
				Integer taskUserCount = 0;
				// Saved custom users replace the configured sources when the node allows both diy
				// and user-diy, userDiy is '0', and the node is not being allotted. For example, a
				// saved ASSGINEID 'u1,u2' yields a DIY group of two users, fieldCodes '2' and icon
				// 'diy', and the node's normal configuration is skipped.
				if (taskNodeInfo.getDiyAble() && taskNodeInfo.getUserDiyAble() && "0".equals(userDiyFlag) && (!allot || !taskNodeInfo.getAllotDeptUser())) {
					DynaBean userDiy = userTaskDiyInfo.get(taskNodeInfo.getName());
					if (userDiy != null && StringUtil.isNotEmpty(userDiy.getStr("ASSGINEID"))) {
						JSONTreeNode diyNode = buildTreeNode("DIY", "自定义", "DIY", "SPECIALTYPE", "SPECIALTYPE", "");
						List<DynaBean> users = userManager.getUserByIds(userDiy.getStr("ASSGINEID"));
						for (DynaBean user : users) {
							JSONTreeNode userNode = new JSONTreeNode();
							userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
							userNode.setText(user.getStr("USERNAME"));
							userNode.setDisabled("0");
							userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
							userNode.setCode(user.getStr("USERCODE"));
							userNode.setNodeInfo(user.getStr("USERID"));
							userNode.setNodeInfoType("ENDUSER");
							userNode.setParent(diyNode.getId());
							diyNode.getChildren().add(userNode);
							taskUserCount++;
						}
						if (taskUserCount > 0) {
							taskNode.getChildren().add(diyNode);
							taskNode.setFieldCodes(taskUserCount + "");
							taskTrees.add(taskNode);
							taskNode.setIcon("diy");
							continue;
						}
					}
					// A node that requires custom users but has none saved, in a running instance,
					// is returned with href to_userdiy and no users, so the client asks for them.
					// If the executing node allows jumping with custom users, the first jump
					// target that has saved users is offered instead, marked to_jump.
					if (taskNodeInfo.getMustDiyUser() && StringUtil.isNotEmpty(piid)) {
						taskNode.setHref("to_userdiy");
						TaskNodeInfo executeTaskInfo = processInfo.getTaskNode(executeTaskName);
						boolean jumpUser = false;
						if (executeTaskInfo != null && executeTaskInfo.getJumpAble() && executeTaskInfo.getJumpDiyUserAble() && StringUtil.isNotEmpty(executeTaskInfo.getJumpNodes())) {
							for (String jumpNodeName : executeTaskInfo.getJumpNodes().split(",")) {
								DynaBean jumpUserDiy = userTaskDiyInfo.get(jumpNodeName);
								TaskNodeInfo jumpNode = processInfo.getTaskNode(jumpNodeName);
								JSONTreeNode jumpSubmitNode = buildTreeNode(jumpNodeName, jumpNode.getLabel(), jumpNode.getName(), jumpNode.getType(), jumpNode.getType(), "");
								jumpSubmitNode.setNodeType(jumpNode.getType());
								if (jumpUserDiy != null && StringUtil.isNotEmpty(jumpUserDiy.getStr("ASSGINEID"))) {
									JSONTreeNode diyNode = buildTreeNode("DIY", "自定义", "DIY", "SPECIALTYPE", "SPECIALTYPE", "");
									List<DynaBean> users = userManager.getUserByIds(jumpUserDiy.getStr("ASSGINEID"));
									for (DynaBean user : users) {
										JSONTreeNode userNode = new JSONTreeNode();
										userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
										userNode.setText(user.getStr("USERNAME"));
										userNode.setDisabled("0");
										userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
										userNode.setCode(user.getStr("USERCODE"));
										userNode.setNodeInfo(user.getStr("USERID"));
										userNode.setNodeInfoType("ENDUSER");
										userNode.setParent(diyNode.getId());
										diyNode.getChildren().add(userNode);
										taskUserCount++;
									}
									if (taskUserCount > 0) {
										jumpSubmitNode.getChildren().add(diyNode);
										jumpSubmitNode.setFieldCodes(taskUserCount + "");
										jumpSubmitNode.setHref("to_jump");
										taskTrees.add(jumpSubmitNode);
										jumpUser = true;
										break;
									}
								}
							}
						}
						if (!jumpUser) {
							taskTrees.add(taskNode);
						}
						continue;
					}
				}
				if ("joint".equals(taskNodeInfo.getType())) {
					taskNode.setChecked(true);
				}
				List<AssgineInfo> assgineInfos = null;
				// A circular node that is itself executing reads its assignee config in circular
				// mode. If a source names the executing node and that node is also among the
				// targets, nextTaskWhere turns off, so the following nodes depend on doNextTask.
				if ("circular".equals(taskNodeInfo.getType()) && taskNodeInfo.getName().equals(executeTaskName)) {
					haveCircular = true;
					assgineInfos = taskNodeInfo.getTaskAssgineConfig(executeTaskName, true);
					for (AssgineInfo assgineInfo : assgineInfos) {
						if (StringUtil.isNotEmpty(assgineInfo.getSource())) {
							String source = assgineInfo.getSource();
							for (String tn : taskNames.split(",")) {
								if (executeTaskName.equals(tn) && source.equals(tn)) {
									nextTaskWhere = false;
								}
							}
						}
					}
				} else {
					assgineInfos = taskNodeInfo.getTaskAssgineConfig(executeTaskName, false);
				}
				// Values for resolving keyword placeholders in SQL templates: the effective user's
				// info, front-end cache values and system variables. The record's values are added
				// later, once, when a source needs them.
				Set<Map.Entry> ddSet = new HashSet<>();
				ddSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
				ddSet.addAll(FrontCacheManager.getCacheValues().entrySet());
				ddSet.addAll(FrontCacheManager.getCacheValues().entrySet());
				ddSet.addAll(WebUtils.getAllSysVar().entrySet());
				boolean addUserVar = false;
				// The first node always goes back to the process starter, whatever sources are
				// configured for it.
				if (taskName.equals(processInfo.getFirstTaskNode())) {
					AssgineInfo assgineInfo = new AssgineInfo();
					assgineInfo.setType("SPECIAL");
					assgineInfo.setCode("PROCESS_STARTED");
					assgineInfo.setId("PROCESS_STARTED");
					assgineInfo.setName("PROCESS_STARTED");
					assgineInfos = new ArrayList<AssgineInfo>();
					assgineInfos.add(assgineInfo);
				}
				// Allot mode replaces the sources with the whole organisation tree for nodes
				// flagged for it. Because it runs after the first-node rule, it wins on a first
				// node too.
				if (allot && taskNodeInfo.getAllotDeptUser()) {
					AssgineInfo assgineInfo = new AssgineInfo();
					assgineInfo.setType("DEPTUSER");
					assgineInfo.setCode("DEPTUSER");
					assgineInfo.setId("DEPTUSER");
					assgineInfo.setName("组织架构");
					assgineInfos = new ArrayList<AssgineInfo>();
					assgineInfos.add(assgineInfo);
				}
				for (AssgineInfo assgineInfo : assgineInfos) {
					boolean doCirular = false;
					// Sources with no id are skipped, except DEPTUSER and USERSQL, which carry
					// their SQL in the name instead.
					if (!StringUtil.isNotEmpty(assgineInfo.getId()) && !ArrayUtils.contains(new String[]{"DEPTUSER", "USERSQL"}, assgineInfo.getType())) {
						continue;
					}
					List<String> cirularUsers = new ArrayList<>();
					// For the executing circular node, a source that names the node itself only
					// collects user ids into cirularUsers; its subtree is not added to the tree.
					if ("circular".equals(taskNodeInfo.getType()) && taskNodeInfo.getName().equals(executeTaskName) && taskNodeInfo.getName().equals(assgineInfo.getSource())) {
						doCirular = true;
					}
					String[] idArray = assgineInfo.getId().split(",");
					String[] codeArray = assgineInfo.getCode().split(",");
					assgineInfo.getName().split(",");
					List<String> permSqls = new ArrayList<String>();
					String permSql = "";
					String userPermSql = "";
					// Outside SaaS mode the source's permission types become OR-ed conditions.
					// company pins JTGSID to the user's; companymanager and companymanagerdept
					// reuse funcPermManager's _WHERESQL_ with SY_JTGSID renamed to JTGSID.
					// userWhere '1' applies the condition to users (userPermSql), otherwise to the
					// role, DEPT or SENTRY rows (permSql). For example, 'company' alone gives '
					// AND ( JTGSID='x' )'.
					if (!WebUtils.isSaas()) {
						if (StringUtil.isNotEmpty(assgineInfo.getPermType())) {
							String[] permTypes = assgineInfo.getPermType().split(",");
							for (String permType : permTypes) {
								if ("company".equals(permType)) {
									permSqls.add(" JTGSID='" + currentUser.getJtgsId() + "' ");
								} else if ("companymanager".equals(permType)) {
									String jtgsJgSql = "";
									DynaBean gsBean = funcPermManager.getYwcjPermSql(assgineInfo.getJtgsId(), "JTGS");
									if (gsBean != null) {
										jtgsJgSql = gsBean.getStr("_WHERESQL_");
									}
									if (StringUtil.isNotEmpty(jtgsJgSql)) {
										jtgsJgSql = jtgsJgSql.replace("SY_JTGSID", "JTGSID");
										permSqls.add(jtgsJgSql);
									}
								} else if ("companymanagerdept".equals(permType)) {
									String jtgsJgSql = "";
									DynaBean gsBean = funcPermManager.getYwcjPermSql(assgineInfo.getJtgsId(), "DEPT");
									if (gsBean != null) {
										jtgsJgSql = gsBean.getStr("_WHERESQL_");
									}
									if (StringUtil.isNotEmpty(jtgsJgSql)) {
										jtgsJgSql = jtgsJgSql.replace("SY_JTGSID", "JTGSID");
										permSqls.add(jtgsJgSql);
									}
								}
							}
							String userWhere = assgineInfo.getUserWhere();
							if ("1".equals(userWhere)) {
								userPermSql = " AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(permSqls), " OR ") + ")";
							} else {
								permSql = " AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(permSqls), " OR ") + ")";
							}
						}
					}

					// The record is read from the process's view table when one is set, with
					// $TABLE_CODE$ pointing at the real table, otherwise from the table itself.
					// addUserVar makes sure its values join ddSet only once across all sources.
					if (StringUtil.isNotEmpty(assgineInfo.getUserWhereSql()) && dynaBean == null) {
						if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
							dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
							dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
						} else {
							dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
						}
					}
					if (!addUserVar && StringUtil.isNotEmpty(assgineInfo.getUserWhereSql()) && dynaBean != null) {
						ddSet.addAll(dynaBean.clone().getValues().entrySet());
						addUserVar = true;
					}
					// Roles appear either as their hierarchy (showType '1' with allIds) or as a
					// flat list of the ids in idArray. Only roles whose id is in idArray receive
					// user children, through buildUserChild.
					if ("ROLE".equals(assgineInfo.getType())) {
						JSONTreeNode roleTypeNode = buildTreeNode("ROLE", "角色", "ROLE", "ROLETYPE", "ROLETYPE", "jeicon jeicon-role");
						if ("1".equals(assgineInfo.getShowType()) && StringUtil.isNotEmpty(assgineInfo.getAllIds())) {
							DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_ROLE");
							List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
							JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
							// For SaaS tenants whose user is not a SaaS user, only YH-rank roles
							// of the process tenant (ZHID) are read, matched on BASEROLEID for
							// system processes and on ROLEID otherwise; permSql is not added in
							// that case.
							String whereSql = " AND ROLETYPE='ROLE' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND BASEROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								} else {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								}
							}
							QueryInfo queryInfo = new QueryInfo();
							queryInfo.setWhereSql(whereSql);
							queryInfo.setOrderSql(" ORDER BY PARENT ASC,ORDERINDEX ASC");
							// With JE_SYS_COMPANYWHERE '1' and permissions present, the ancestors
							// found in each matching row's PATH are added to the query, so
							// filtered roles still hang under their parents. For example, PATH
							// '/ROOT/a/b' for role b adds a.
							if (StringUtil.isNotEmpty(assgineInfo.getPermType()) && "1".equals(WebUtils.getSysVar("JE_SYS_COMPANYWHERE"))) {
								List<DynaBean> oldlists = serviceTemplate.selectList("JE_CORE_ROLE", queryInfo.getWhereSql());
								Set<String> parentIds = new HashSet<>();
								int layer = -1;
								Boolean flag = false;
								for (DynaBean bean : oldlists) {
									String idValue = bean.getStr("ROLEID");
									String parent = bean.getStr("PARENT");
									if ("ROOT".equalsIgnoreCase(idValue)) {
										continue;
									}
									if ("ROOT".equalsIgnoreCase(parent)) {
									}
									if (!flag) {
										String path = bean.getStr("PATH");
										String[] ids = path.split("/");
										if (layer == -1) {
											layer = ids.length;
											for (String id : ids) {
												if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
													parentIds.add(id);
												}
											}
										}
										for (String id : ids) {
											if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
												parentIds.add(id);
											}
										}
									}
								}
								if (!flag && parentIds.size() > 0) {
									queryInfo.setWhereSql(" AND ((ROLETYPE='ROLE' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ")" + permSql + ") OR ROLEID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds)) + "))");
								}
							}
							// The full list is nested from ROOT by buildJSONNewTree further down,
							// and its top-level children are re-parented under the ROLE group
							// node.
							List<JSONTreeNode> lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_ROLE", template, queryInfo);
							for (JSONTreeNode node : lists) {
								node.setNodeInfo("ROLE");
								node.setNodeInfoType("ROLE");
								node.setDisabled("1");
								node.setIconCls("jeicon jeicon-role");
								node.setLeaf(false);
								// Roles outside idArray stay as disabled grouping nodes without
								// users. User leaves also go into the flat list when onlyUser,
								// circular collection or a countersign node needs it.
								if (ArrayUtils.contains(idArray, node.getId())) {
									buildUserChild(node, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
									taskUserCount += node.getChildren().size();
									if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
										for (JSONTreeNode userNode : node.getChildren()) {
											if (!userIds.contains(userNode.getNodeInfo())) {
												userList.add(userNode);
												userIds.add(userNode.getNodeInfo());
												if (doCirular) {
													cirularUsers.add(userNode.getNodeInfo());
												}
											}
										}
									}
								}
							}
							JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
							rootNode.setParent(roleTypeNode.getId());
							for (JSONTreeNode n : rootNode.getChildren()) {
								n.setParent(roleTypeNode.getId());
								roleTypeNode.getChildren().add(n);
							}
						}
						else {
							// Flat form: one ROLE node per configured role in ORDERINDEX order,
							// each filled by buildUserChild; permSql applies outside the SaaS
							// override.
							String whereSql = permSql + " AND ROLETYPE='ROLE' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") ORDER BY ORDERINDEX";
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND BASEROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "' ORDER BY ORDERINDEX";
								} else {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "' ORDER BY ORDERINDEX";
								}
							}
							List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE", whereSql);
							for (DynaBean r : roles) {
								JSONTreeNode role = buildTreeNode(r.getStr("ROLEID"), r.getStr("ROLENAME"), r.getStr("ROLECODE"), "ROLE", "", "jeicon jeicon-role");
								role.setParent("ROLE");
								buildUserChild(role, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
								taskUserCount += role.getChildren().size();
								if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
									for (JSONTreeNode userNode : role.getChildren()) {
										if (!userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
								roleTypeNode.getChildren().add(role);
							}
						}
						// A circular self-source contributes users only, never the group subtree;
						// the same rule closes every source type below.
						if (!doCirular) {
							taskNode.getChildren().add(roleTypeNode);
						}
					}
					else if ("DEPT".equals(assgineInfo.getType())) {
						// DEPT sources follow the role pattern on JE_CORE_ROLE rows of type DEPT.
						// The flat form also requires the row's DEPTID to be among the departments
						// that match permSql.
						JSONTreeNode deptTypeNode = buildTreeNode("DEPT", "部门", "DEPT", "DEPTTYPE", "DEPTTYPE", "jeicon jeicon-user-department");
						if ("1".equals(assgineInfo.getShowType()) && StringUtil.isNotEmpty(assgineInfo.getAllIds())) {
							DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_ROLE");
							List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
							JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
							QueryInfo queryInfo = new QueryInfo();
							String whereSql = " AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "' " + permSql;
								} else {
									whereSql = " AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "' " + permSql;
								}
							}
							queryInfo.setWhereSql(whereSql);
							queryInfo.setOrderSql(" ORDER BY TREEORDERINDEX ASC");
							if (StringUtil.isNotEmpty(assgineInfo.getPermType()) && "1".equals(WebUtils.getSysVar("JE_SYS_COMPANYWHERE"))) {
								List<DynaBean> oldlists = serviceTemplate.selectList("JE_CORE_ROLE", queryInfo.getWhereSql());
								Set<String> parentIds = new HashSet<>();
								int layer = -1;
								Boolean flag = false;
								for (DynaBean bean : oldlists) {
									String idValue = bean.getStr("ROLEID");
									String parent = bean.getStr("PARENT");
									if ("ROOT".equalsIgnoreCase(idValue)) {
										continue;
									}
									if ("ROOT".equalsIgnoreCase(parent)) {
									}
									if (!flag) {
										String path = bean.getStr("PATH");
										String[] ids = path.split("/");
										if (layer == -1) {
											layer = ids.length;
											for (String id : ids) {
												if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
													parentIds.add(id);
												}
											}
										}
										for (String id : ids) {
											if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
												parentIds.add(id);
											}
										}
									}
								}
								if (!flag && parentIds.size() > 0) {
									queryInfo.setWhereSql(" AND ((ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ")" + permSql + ") OR ROLEID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds)) + "))");
								}
							}
							List<JSONTreeNode> lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_ROLE", template, queryInfo);
							for (JSONTreeNode node : lists) {
								node.setNodeInfo("ROLE");
								node.setNodeInfoType("DEPT");
								node.setDisabled("1");
								node.setIconCls("");
								node.setLeaf(false);
								if (ArrayUtils.contains(idArray, node.getId())) {
									buildUserChild(node, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
									taskUserCount += node.getChildren().size();
									if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
										for (JSONTreeNode userNode : node.getChildren()) {
											if (!userIds.contains(userNode.getNodeInfo())) {
												userList.add(userNode);
												userIds.add(userNode.getNodeInfo());
												if (doCirular) {
													cirularUsers.add(userNode.getNodeInfo());
												}
											}
										}
									}
								}
							}
							JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
							rootNode.setParent(deptTypeNode.getId());
							for (JSONTreeNode n : rootNode.getChildren()) {
								n.setParent(deptTypeNode.getId());
								deptTypeNode.getChildren().add(n);
							}
						} else {
							String whereSql = "AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE 1=1 " + permSql + ") AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") ORDER BY TREEORDERINDEX";
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = "AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE 1=1 AND ZHID='" + currentUser.getZhId() + "') AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") AND ZHID='" + currentUser.getZhId() + "' ORDER BY TREEORDERINDEX";
								} else {
									whereSql = "AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE 1=1 AND ZHID='" + processInfo.getSaasZhId() + "') AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") AND ZHID='" + processInfo.getSaasZhId() + "' ORDER BY TREEORDERINDEX";
								}
							}
							List<DynaBean> depts = serviceTemplate.selectList("JE_CORE_ROLE", whereSql);
							for (DynaBean d : depts) {
								JSONTreeNode dept = buildTreeNode(d.getStr("ROLEID"), d.getStr("ROLENAME"), d.getStr("ROLECODE"), "DEPT", "", "jeicon jeicon-user-department");
								dept.setParent("DEPT");
								buildUserChild(dept, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
								taskUserCount += dept.getChildren().size();
								deptTypeNode.getChildren().add(dept);
								if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
									for (JSONTreeNode userNode : dept.getChildren()) {
										if (!userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(deptTypeNode);
						}
					}
					else if ("SENTRY".equals(assgineInfo.getType())) {
						// SENTRY sources follow the same pattern on SENTRY rows. The flat form
						// filters by allIds rather than idArray.
						JSONTreeNode sentryTypeNode = buildTreeNode("SENTRY", "岗位", "SENTRY", "SENTRYTYPE", "SENTRYTYPE", "jeicon jeicon-job-management");
						if ("1".equals(assgineInfo.getShowType()) && StringUtil.isNotEmpty(assgineInfo.getAllIds())) {
							DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_ROLE");
							List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
							JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
							String whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "'";
								} else {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								}
							}
							QueryInfo queryInfo = new QueryInfo();
							queryInfo.setWhereSql(whereSql);
							queryInfo.setOrderSql(" ORDER BY TREEORDERINDEX ASC");
							if (StringUtil.isNotEmpty(assgineInfo.getPermType()) && "1".equals(WebUtils.getSysVar("JE_SYS_COMPANYWHERE"))) {
								List<DynaBean> oldlists = serviceTemplate.selectList("JE_CORE_ROLE", queryInfo.getWhereSql());
								Set<String> parentIds = new HashSet<>();
								int layer = -1;
								Boolean flag = false;
								for (DynaBean bean : oldlists) {
									String idValue = bean.getStr("ROLEID");
									String parent = bean.getStr("PARENT");
									if ("ROOT".equalsIgnoreCase(idValue)) {
										continue;
									}
									if ("ROOT".equalsIgnoreCase(parent)) {
									}
									if (!flag) {
										String path = bean.getStr("PATH");
										String[] ids = path.split("/");
										if (layer == -1) {
											layer = ids.length;
											for (String id : ids) {
												if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
													parentIds.add(id);
												}
											}
										}
										for (String id : ids) {
											if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
												parentIds.add(id);
											}
										}
									}
								}
								if (!flag && parentIds.size() > 0) {
									queryInfo.setWhereSql(" AND ((ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ")" + permSql + ") OR ROLEID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds)) + "))");
								}
							}
							List<JSONTreeNode> lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_ROLE", template, queryInfo);
							for (JSONTreeNode node : lists) {
								node.setNodeInfo("ROLE");
								node.setNodeInfoType("SENTRY");
								node.setDisabled("1");
								node.setIconCls("jeicon jeicon-job-management");
								node.setLeaf(false);
								if (ArrayUtils.contains(idArray, node.getId())) {
									buildUserChild(node, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
									taskUserCount += node.getChildren().size();
									if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
										for (JSONTreeNode userNode : node.getChildren()) {
											if (!userIds.contains(userNode.getNodeInfo())) {
												userList.add(userNode);
												userIds.add(userNode.getNodeInfo());
												if (doCirular) {
													cirularUsers.add(userNode.getNodeInfo());
												}
											}
										}
									}
								}
							}
							JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
							rootNode.setParent(sentryTypeNode.getId());
							for (JSONTreeNode n : rootNode.getChildren()) {
								n.setParent(sentryTypeNode.getId());
								sentryTypeNode.getChildren().add(n);
							}
						} else {
							String whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "'";
								} else {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								}
							}
							List<DynaBean> sentrys = serviceTemplate.selectList("JE_CORE_ROLE", whereSql);
							for (DynaBean s : sentrys) {
								JSONTreeNode sentry = buildTreeNode(s.getStr("ROLEID"), s.getStr("ROLENAME"), s.getStr("ROLECODE"), "SENTRY", "", "jeicon jeicon-job-management");
								sentry.setParent("SENTRY");
								buildUserChild(sentry, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
								taskUserCount += sentry.getChildren().size();
								sentryTypeNode.getChildren().add(sentry);
								if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
									for (JSONTreeNode userNode : sentry.getChildren()) {
										if (!userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(sentryTypeNode);
						}
					}
					else if ("DEPTUSER".equals(assgineInfo.getType())) {
						// The organisation tree from JE_CORE_VDEPTUSER, limited to active, valid
						// rows. The source name holds an extra SQL fragment, resolved against
						// ddSet after the record's values have been added.
						JSONTreeNode deptUserTypeNode = buildTreeNode("DEPTUSER", "组织架构", "DEPTUSER", "DEPTUSERTYPE", "DEPTUSERTYPE", "jeicon jeicon-group");
						DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_VDEPTUSER");
						List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
						JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
						String whereSql = " AND STATUS='1' AND VALID='1'";
						String userSql = assgineInfo.getName();
						if (StringUtil.isNotEmpty(userSql)) {
							if (dynaBean == null) {
								if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
									dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
								} else {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
								}
							}
							if (!addUserVar && dynaBean != null) {
								ddSet.addAll(dynaBean.clone().getValues().entrySet());
								addUserVar = true;
							}
							userSql = StringUtil.parseKeyWord(userSql, ddSet);
						}
						List<JSONTreeNode> lists = new ArrayList<>();
						QueryInfo queryInfo = new QueryInfo();
						queryInfo.setWhereSql(whereSql + userSql);
						queryInfo.setOrderSql(" ORDER BY PARENT ASC,ORDERINDEX ASC");
						boolean isRoot = true;
						// For async nodes the final where and order SQL are stored as JSON in the
						// task node's description, so the client can fetch deeper levels with
						// loadAsyncAssgine. node and isRoot from returnObj choose the level;
						// isRoot is true unless it is '0', and an empty node means ROOT.
						if (taskNodeInfo.getAsyncTree()) {
							JSONObject asyncObj = new JSONObject();
							asyncObj.put("async", true);
							asyncObj.put("whereSql", queryInfo.getWhereSql());
							asyncObj.put("orderSql", queryInfo.getOrderSql());
							taskNode.setDescription(asyncObj.toString());
							String rootId = "ROOT";
							if (returnObj.containsKey("node")) {
								rootId = returnObj.getString("node");
							}
							if (returnObj.containsKey("isRoot")) {
								String isRootStr = returnObj.getString("isRoot");
								isRoot = !"0".equalsIgnoreCase(isRootStr);
							}
							if (StringUtil.isEmpty(rootId)) {
								rootId = "ROOT";
							}
							lists = pcServiceTemplate.getAsynJsonTreeNodeList(rootId, "JE_CORE_VDEPTUSER", template, queryInfo, isRoot, false);
						} else {
							lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_VDEPTUSER", template, queryInfo);
						}
						// A department row adds 2 to taskUserCount and a user row 1. For example,
						// one department with three users loaded gives 5.
						for (JSONTreeNode node : lists) {
							if ("1".equals(node.getNodeInfo())) {
								node.setNodeInfo("DEPT");
								node.setNodeInfoType("DEPT");
								node.setDisabled("1");
								node.setLeaf(false);
								taskUserCount += 2;
							} else {
								node.setNodeInfo("");
								node.setDisabled("0");
								node.setNodeInfo(node.getId());
								node.setNodeInfoType("ENDUSER");
								taskUserCount++;
								if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(node.getNodeInfo())) {
									userList.add(node);
									userIds.add(node.getNodeInfo());
									if (doCirular) {
										cirularUsers.add(node.getNodeInfo());
									}
								}
							}
						}
						// A non-root async request returns this level's nodes at once, skipping
						// the remaining sources and target nodes.
						if (taskNodeInfo.getAsyncTree() && !isRoot) {
							return lists;
						}
						JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
						rootNode.setParent(deptUserTypeNode.getId());
						for (JSONTreeNode n : rootNode.getChildren()) {
							n.setParent(deptUserTypeNode.getId());
							deptUserTypeNode.getChildren().add(n);
						}
						if (!doCirular) {
							taskNode.getChildren().add(deptUserTypeNode);
						}
					}
					else if ("USER".equals(assgineInfo.getType())) {
						// Fixed users by id. A to_assignee node keeps only the first user found,
						// here and in every special code below that applies the same rule.
						JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
						List<DynaBean> users = userManager.getUserByIds(StringUtil.buildSplitString(idArray, ","));
						if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
							List<DynaBean> toAssgineeUsers = new ArrayList<>();
							toAssgineeUsers.add(users.get(0));
							users = toAssgineeUsers;
						}
						for (DynaBean user : users) {
							JSONTreeNode userNode = new JSONTreeNode();
							userNode.setId(userTypeNode.getId() + "_" + user.getStr("USERID"));
							userNode.setText(user.getStr("USERNAME"));
							userNode.setDisabled("0");
							userNode.setIconCls(user.getStr("ICONCLS"));
							userNode.setCode(user.getStr("USERCODE"));
							userNode.setNodeInfo(user.getStr("USERID"));
							userNode.setNodeInfoType("ENDUSER");
							userNode.setParent(userTypeNode.getId());
							userTypeNode.getChildren().add(userNode);
							taskUserCount++;
							if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
								userList.add(userNode);
								userIds.add(userNode.getNodeInfo());
								if (doCirular) {
									cirularUsers.add(userNode.getNodeInfo());
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(userTypeNode);
						}
					}
					else if ("USERSQL".equals(assgineInfo.getType())) {
						// Users chosen by an SQL fragment kept in the source name and resolved
						// against ddSet, limited to valid, active accounts.
						JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
						String userSql = assgineInfo.getName();
						if (StringUtil.isNotEmpty(userSql)) {
							if (dynaBean == null) {
								if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
									dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
								} else {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
								}
							}
							if (!addUserVar && dynaBean != null) {
								ddSet.addAll(dynaBean.clone().getValues().entrySet());
								addUserVar = true;
							}
							userSql = StringUtil.parseKeyWord(userSql, ddSet);
						}
						List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' " + userSql);
						if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
							List<DynaBean> toAssgineeUsers = new ArrayList<>();
							toAssgineeUsers.add(users.get(0));
							users = toAssgineeUsers;
						}
						for (DynaBean user : users) {
							JSONTreeNode userNode = new JSONTreeNode();
							userNode.setId(userTypeNode.getId() + "_" + user.getStr("USERID"));
							userNode.setText(user.getStr("USERNAME"));
							userNode.setDisabled("0");
							userNode.setIconCls(user.getStr("ICONCLS"));
							userNode.setCode(user.getStr("USERCODE"));
							userNode.setNodeInfo(user.getStr("USERID"));
							userNode.setNodeInfoType("ENDUSER");
							userNode.setParent(userTypeNode.getId());
							userTypeNode.getChildren().add(userNode);
							taskUserCount++;
							if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
								userList.add(userNode);
								userIds.add(userNode.getNodeInfo());
								if (doCirular) {
									cirularUsers.add(userNode.getNodeInfo());
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(userTypeNode);
						}
					}
					else if ("SPECIAL".equals(assgineInfo.getType())) {
						// Special codes resolve relative to currentUser, which is the owner on
						// start-relative nodes. specialUserIds keeps one leaf per user across all
						// codes of this source, so a manager who is also a monitor appears once.
						JSONTreeNode specialTypeNode = buildTreeNode("SPECIAL", "特殊", "SPECIAL", "SPECIALTYPE", "SPECIALTYPE", "");
						Set<String> specialUserIds = new HashSet<>();
						for (Integer i = 0; i < codeArray.length; i++) {
							// The effective user themselves, built from the EndUser without a
							// database read.
							if ("PROCESS_CURRENTUSER".equals(codeArray[i])) {
								JSONTreeNode userNode = new JSONTreeNode();
								userNode.setId(specialTypeNode.getId() + "_" + currentUser.getUserId());
								userNode.setText(currentUser.getUsername());
								userNode.setDisabled("0");
								userNode.setIconCls(currentUser.getIconCls());
								userNode.setCode(currentUser.getUserCode());
								userNode.setNodeInfo(currentUser.getUserId());
								userNode.setNodeInfoType("ENDUSER");
								userNode.setParent(specialTypeNode.getId());
								if (!specialUserIds.contains(userNode.getId())) {
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_HEAD".equals(codeArray[i])) {
								// Managers (ISMANAGER '1') of the effective user's department.
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND ISMANAGER='1' AND DEPTID='" + currentUser.getDeptId() + "'" + " AND STATUS='1' AND VALID='1' ");
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_ONLYJGHEAD".equals(codeArray[i])) {
								// Users of the same department whose MONITORDEPTCODE list holds
								// the department code. The LIKE pre-filter is narrowed by an exact
								// check, so code 'D1' matches 'D1,D2' but not 'D10'.
								String deptCode = currentUser.getDeptCode();
								List<DynaBean> resUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + currentUser.getDeptId() + "' and  MONITORDEPTCODE LIKE '%" + deptCode + "%' AND STATUS='1' AND VALID='1' ");
								List<DynaBean> users = new ArrayList<>();
								for (DynaBean user : resUsers) {
									String[] monitorDeptCodes = user.getStr("MONITORDEPTCODE", "").split(",");
									if (ArrayUtils.contains(monitorDeptCodes, deptCode)) {
										users.add(user);
									}
								}
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_FZR".equals(codeArray[i])) {
								// Users whose USERCODE appears in the department's charge-user
								// list; an empty list matches no one.
								String fzr = currentUser.getDept().getChargeUser();
								if (StringUtil.isEmpty(fzr)) {
									fzr = "";
								}
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERCODE IN (" + StringUtil.buildArrayToString(fzr.split(",")) + ")" + " AND STATUS='1' AND VALID='1'");
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_JGHEAD".equals(codeArray[i])) {
								// Managers of the user's department, plus anyone whose
								// MONITORDEPTCODE list holds the department code exactly.
								String deptCode = currentUser.getDeptCode();
								List<DynaBean> resUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND ((ISMANAGER='1' AND DEPTID='" + currentUser.getDeptId() + "')" + " OR ( MONITORDEPTCODE LIKE '%" + deptCode + "%')) AND STATUS='1' AND VALID='1' ");
								List<DynaBean> users = new ArrayList<>();
								for (DynaBean user : resUsers) {
									String userDeptId = user.getStr("DEPTID", "");
									String manager = user.getStr("ISMANAGER", "");
									String[] monitorDeptCodes = user.getStr("MONITORDEPTCODE", "").split(",");
									if ((userDeptId.equals(currentUser.getDeptId()) && "1".equals(manager)) || ArrayUtils.contains(monitorDeptCodes, deptCode)) {
										users.add(user);
									}
								}
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_ALLHEAD".equals(codeArray[i])) {
								// As DEPT_JGHEAD, plus the user whose id equals the effective
								// user's getZsldId().
								String deptCode = currentUser.getDeptCode();
								List<DynaBean> resUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND ((ISMANAGER='1' AND DEPTID='" + currentUser.getDeptId() + "')" + " OR ( MONITORDEPTCODE LIKE '%" + deptCode + "%') OR ( USERID='" + currentUser.getZsldId() + "')) AND STATUS='1' AND VALID='1' ");
								List<DynaBean> users = new ArrayList<>();
								for (DynaBean user : resUsers) {
									String userDeptId = user.getStr("DEPTID", "");
									String manager = user.getStr("ISMANAGER", "");
									String[] monitorDeptCodes = user.getStr("MONITORDEPTCODE", "").split(",");
									if (user.getStr("USERID", "").equals(currentUser.getZsldId())) {
										users.add(user);
									} else if ((userDeptId.equals(currentUser.getDeptId()) && "1".equals(manager)) || ArrayUtils.contains(monitorDeptCodes, deptCode)) {
										users.add(user);
									}
								}
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("USER_HEAD".equals(codeArray[i])) {
								// Only the user whose id equals the effective user's getZsldId().
								List<DynaBean> users = userManager.getUserByIds(currentUser.getZsldId());
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("PROCESS_STARTED".equals(codeArray[i])) {
								// For nodes that are not start-relative, PI_OWNER is resolved here
								// with the same single, empty and multi-piid rule as above. On
								// start-relative nodes the owner found earlier is reused.
								if(!"start".equals(taskNodeInfo.getDoAssgineType())) {
									if (StringUtil.isNotEmpty(piid) && piid.indexOf(",") == -1) {
										piOwner = (String) executionService.getVariable(piid, "PI_OWNER");
									} else if (StringUtil.isEmpty(piid)) {
										piOwner = SecurityUserHolder.getCurrentUser().getUserId();
									} else {
										String[] piids = piid.split(",");
										Set<String> owners = new HashSet<>();
										for (String pd : piids) {
											String own = (String) executionService.getVariable(pd, "PI_OWNER");
											owners.add(own);
										}
										if (owners.size() == 1) {
											piOwner = owners.iterator().next();
										} else {
											piOwner = "";
										}
									}
								}
								DynaBean user = userManager.getUserById(piOwner);
								if (user != null) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (!specialUserIds.contains(userNode.getId())) {
										specialUserIds.add(userNode.getId());
										specialTypeNode.getChildren().add(userNode);
										taskUserCount++;
										if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
							else if (("BEFORETASK_ASSGINE".equals(codeArray[i]) || "TASK_ASSGINE".equals(codeArray[i]) || "TASK_ASSGINE_HEAD".equals(codeArray[i]) || "BEFORETASK_ASSGINE_HEAD".equals(codeArray[i]))
									&& StringUtil.isNotEmpty(executeTaskName) && StringUtil.isNotEmpty(piid)) {
								// These codes read history. rollbackName is the predecessor of the
								// executing node that was actually taken. TASK_ASSGINE uses that
								// node's assignees and BEFORETASK_ASSGINE the predecessor one step
								// further back; the _HEAD variants select the managers of those
								// assignees' departments.
								List<HistoryActivityInstance> logs = wfHistoryManager.getTaskHistoryLog(piid);
								TaskNodeInfo executeTaskNodeInfo = processInfo.getTaskNode(executeTaskName);
								// executeTaskName may hold a task id. It is then replaced by that
								// task's activity name, and the new value is also used by later
								// sources and nodes in this call.
								if (executeTaskNodeInfo == null && StringUtil.isNotEmpty(executeTaskName)) {
									Task task = taskService.getTask(executeTaskName);
									executeTaskName = task.getActivityName();
									executeTaskNodeInfo = processInfo.getTaskNode(executeTaskName);
								}
								String whereSql = "";
								String rollbackName = wfHistoryManager.getRollBackTaskName(logs, executeTaskNodeInfo.getBeforeTaskNames());
								if ("BEFORETASK_ASSGINE".equals(codeArray[i])) {
									TaskNodeInfo rollbackTask = processInfo.getTaskNode(rollbackName);
									String beforeRollBackName = wfHistoryManager.getRollBackTaskName(logs, rollbackTask.getBeforeTaskNames());
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, beforeRollBackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ")";
									}
								}
								else if ("TASK_ASSGINE".equals(codeArray[i])) {
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, rollbackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ")";
									}
								}
								else if ("BEFORETASK_ASSGINE_HEAD".equals(codeArray[i])) {
									TaskNodeInfo rollbackTask = processInfo.getTaskNode(rollbackName);
									String beforeRollBackName = wfHistoryManager.getRollBackTaskName(logs, rollbackTask.getBeforeTaskNames());
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, beforeRollBackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND ISMANAGER='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_ENDUSER WHERE USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ") AND STATUS='1' AND VALID='1')";
									}
								}
								else if ("TASK_ASSGINE_HEAD".equals(codeArray[i])) {
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, rollbackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND ISMANAGER='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_ENDUSER WHERE USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ") AND STATUS='1' AND VALID='1')";
									}
								}
								// No assignee found in history leaves whereSql empty, and this
								// code adds no users.
								if (StringUtil.isNotEmpty(whereSql)) {
									List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1'" + whereSql);
									if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
										List<DynaBean> toAssgineeUsers = new ArrayList<>();
										toAssgineeUsers.add(users.get(0));
										users = toAssgineeUsers;
									}
									for (DynaBean user : users) {
										JSONTreeNode userNode = new JSONTreeNode();
										userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
										userNode.setText(user.getStr("USERNAME"));
										userNode.setDisabled("0");
										userNode.setIconCls(user.getStr("ICONCLS"));
										userNode.setCode(user.getStr("USERCODE"));
										userNode.setNodeInfo(user.getStr("USERID"));
										userNode.setNodeInfoType("ENDUSER");
										userNode.setParent(specialTypeNode.getId());
										if (specialUserIds.contains(userNode.getId())) {
											continue;
										}
										specialUserIds.add(userNode.getId());
										specialTypeNode.getChildren().add(userNode);
										taskUserCount++;
										if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							} else if ("DEPT_USER".equals(codeArray[i])) {
								// All valid, active users of the effective user's department, in
								// department then user order.
								String deptId = currentUser.getDeptId();
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' AND DEPTID='" + deptId + "' ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC");
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							} else if ("DEPT_ALLUSER".equals(codeArray[i])) {
								// Users of every department whose PATH contains the user's
								// department id, which takes in its sub-departments.
								String deptId = currentUser.getDeptId();
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE PATH LIKE '%" + deptId + "%') ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC");
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							} else if ("DEPT_JGALLUSER".equals(codeArray[i])) {
								// Users of the own department plus the departments listed in the
								// user's monitor department codes, when there are any.
								String deptId = currentUser.getDeptId();
								String jgDeptCode = currentUser.getMonitorDeptCode();
								String whereSql="";
								if(StringUtil.isNotEmpty(jgDeptCode)){
									whereSql=" AND STATUS='1' AND VALID='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE (DEPTID='" + deptId + "' OR DEPTCODE IN (" + StringUtil.buildArrayToString(jgDeptCode.split(",")) + ")))  ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC";
								}else{
									whereSql=" AND STATUS='1' AND VALID='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE DEPTID='" + deptId + "') ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC";
								}
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", whereSql);
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(specialTypeNode);
						}
					}
					else if ("FIELD".equals(assgineInfo.getType())) {
						// Each comma-separated code names a record column holding user ids. The
						// ids are split, de-duplicated in first-seen order and loaded in one call.
						// For example, A='u1,u2' and B='u2' give u1,u2.
						JSONTreeNode fieldNode = buildTreeNode("SPECIAL", "指定人员", "FIELD", "FIELD", "FIELD", "");
						if (dynaBean == null) {
							if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
								dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
							} else {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
							}
						}
						List<String> queryIds = new ArrayList<>();
						if (dynaBean != null && StringUtil.isNotEmpty(assgineInfo.getCode())) {
							if (dynaBean != null) {
								for (String field : assgineInfo.getCode().split(",")) {
									String fieldUserIds = dynaBean.getStr(field, "");
									for (String fieldUserId : fieldUserIds.split(",")) {
										if (StringUtil.isNotEmpty(fieldUserId) && !queryIds.contains(fieldUserId)) {
											queryIds.add(fieldUserId);
										}
									}
								}
							}
						}
						List<DynaBean> users = new ArrayList<>();
						if (queryIds.size() > 0) {
							users = userManager.getUserByIds(StringUtil.buildSplitString(ArrayUtils.getArray(queryIds), ","));
						}
						for (DynaBean user : users) {
							JSONTreeNode userNode = new JSONTreeNode();
							userNode.setId(fieldNode.getId() + "_" + user.getStr("USERID"));
							userNode.setText(user.getStr("USERNAME"));
							userNode.setDisabled("0");
							userNode.setIconCls(user.getStr("ICONCLS"));
							userNode.setCode(user.getStr("USERCODE"));
							userNode.setNodeInfo(user.getStr("USERID"));
							userNode.setNodeInfoType("ENDUSER");
							userNode.setParent(fieldNode.getId());
							fieldNode.getChildren().add(userNode);
							taskUserCount++;
							if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
								userList.add(userNode);
								userIds.add(userNode.getNodeInfo());
								if (doCirular) {
									cirularUsers.add(userNode.getNodeInfo());
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(fieldNode);
						}
					}
					else if ("DIY".equals(assgineInfo.getType())) {
						// The source id is 'beanName,methodName'. That Spring bean's method is
						// called reflectively with a WfAssgineSubmitInfo holding the node,
						// effective user, record, ids and ProcessInfo, and must return DynaBean
						// users. Any other id shape adds no users.
						JSONTreeNode diyNode = buildTreeNode("DIY", "自定义", "DIY", "SPECIALTYPE", "SPECIALTYPE", "");
						WfAssgineSubmitInfo wfAssgineSubmitInfo = new WfAssgineSubmitInfo();
						wfAssgineSubmitInfo.setCurrentTask(taskNodeInfo);
						wfAssgineSubmitInfo.setCurrentUser(currentUser);
						if (dynaBean == null) {
							if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
								dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
							} else {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
							}
						}
						if (dynaBean != null) {
							wfAssgineSubmitInfo.setDynaBean(dynaBean);
						}
						wfAssgineSubmitInfo.setPdid(pdid);
						wfAssgineSubmitInfo.setPiid(piid);
						wfAssgineSubmitInfo.setProcessInfo(processInfo);
						String[] beanArray = assgineInfo.getId().split(",");
						if (beanArray.length == 2 && StringUtil.isNotEmpty(beanArray[0]) && StringUtil.isNotEmpty(beanArray[1])) {
							String beanName = beanArray[0];
							String beanMethod = beanArray[1];
							Object bean = SpringContextHolder.getBean(beanName);
							if (bean != null) {
								List<DynaBean> users = (List<DynaBean>) ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, new Object[]{wfAssgineSubmitInfo});
								if (users != null) {
									if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
										List<DynaBean> toAssgineeUsers = new ArrayList<>();
										toAssgineeUsers.add(users.get(0));
										users = toAssgineeUsers;
									}
									for (DynaBean user : users) {
										JSONTreeNode userNode = new JSONTreeNode();
										userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
										userNode.setText(user.getStr("USERNAME"));
										userNode.setDisabled("0");
										userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
										userNode.setCode(user.getStr("USERCODE"));
										userNode.setNodeInfo(user.getStr("USERID"));
										userNode.setNodeInfoType("ENDUSER");
										userNode.setParent(diyNode.getId());
										diyNode.getChildren().add(userNode);
										taskUserCount++;
										if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(diyNode);
						}
					}
					// If the acting user is among the users of the circular self-source,
					// doNextTask lets the loop go on building the nodes that follow.
					if (doCirular) {
						if (cirularUsers.contains(doUser.getUserId())) {
							doNextTask = true;
						}
					}
				}
				// Auto, auto-joint, countersign and fork nodes (when not onlyUser) get their
				// children replaced by a fixed group and leaf pair, so any user subtrees built
				// above are dropped from the tree.
				if ("auto".equals(taskNodeInfo.getType()) && !onlyUser) {
					JSONTreeNode autoNode = buildTreeNode(taskName + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					autoNode.setParent(taskName);
					autoNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode autoChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					autoChildNode.setParent(taskName + taskNodeInfo.getType());
					autoChildNode.setLeaf(true);
					autoChildNode.setDisabled("0");
					autoNode.getChildren().add(autoChildNode);
					taskNode.getChildren().add(autoNode);
				}
				// A joint node is auto-filled only when its jointSource is empty or lists the
				// executing node.
				if ("joint".equals(taskNodeInfo.getType()) && taskNodeInfo.getAutoJoint() && (StringUtil.isEmpty(taskNodeInfo.getJointSource()) || (StringUtil.isNotEmpty(taskNodeInfo.getJointSource()) && ArrayUtils.contains(taskNodeInfo.getJointSource().split(","), executeTaskName))) && !onlyUser) {
					JSONTreeNode jointNode = buildTreeNode(taskName + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					jointNode.setParent(taskName);
					jointNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode jointChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), taskNodeInfo.getName(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					jointChildNode.setParent(taskName + taskNodeInfo.getType());
					jointChildNode.setLeaf(true);
					jointChildNode.setDisabled("0");
					jointNode.getChildren().add(jointChildNode);
					taskNode.getChildren().add(jointNode);
				}
				if ("countersign".equals(taskNodeInfo.getType()) && !onlyUser) {
					JSONTreeNode countersignNode = buildTreeNode(taskName + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					countersignNode.setParent(taskName);
					countersignNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode countersignChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					countersignChildNode.setParent(taskName + taskNodeInfo.getType());
					countersignChildNode.setLeaf(true);
					countersignChildNode.setDisabled("0");
					// In form or window mode (JE_CORE_WFTYPE) the collected users hang under the
					// countersign node and its settings go into the description as JSON; otherwise
					// the description holds buildCountersignHtml output. href carries the user
					// count, and userList is reset so the next node starts empty.
					String wfType = WebUtils.getSysVar("JE_CORE_WFTYPE");
					if ("form".equals(wfType) || "window".equals(wfType)) {
						countersignNode.getChildren().addAll(userList);
						JSONObject countersignInfo = new JSONObject();
						countersignInfo.put("selectUser", taskNodeInfo.getSelectUser());
						countersignInfo.put("countersignType", taskNodeInfo.getCountersignType());
						countersignInfo.put("countersignAssgineId", taskNodeInfo.getCountersignAssgineId());
						countersignInfo.put("countersignAssgineName", taskNodeInfo.getCountersignAssgineName());
						countersignInfo.put("countersignProportion", taskNodeInfo.getCountersignProportion());
						taskNode.setDescription(countersignInfo.toString());
					} else {
						countersignNode.getChildren().add(countersignChildNode);
						String html = buildCountersignHtml(taskNodeInfo, userList);
						taskNode.setDescription(html);
					}
					taskNode.setHref(userList.size() + "");
					userList = new ArrayList<>();
					taskNode.getChildren().add(countersignNode);
				}
				// forkTargerTaskInfoStr maps a fork node's name to its chosen branch names; with
				// no entry every after-task branch is used. For example, {"F":"B1"} with branches
				// B1 and B2 keeps B1.
				if ("fork".equals(taskNodeInfo.getType()) && !onlyUser) {
					if (StringUtil.isEmpty(forkTargerTaskInfoStr)) {
						forkTargerTaskInfoStr = "{}";
					}
					JSONObject forkTargerTaskInfo = JSONObject.fromObject(forkTargerTaskInfoStr);
					String forkTaskNames = "";
					if (forkTargerTaskInfo.containsKey(taskNodeInfo.getName())) {
						forkTaskNames = forkTargerTaskInfo.getString(taskNodeInfo.getName());
					}
					JSONTreeNode forkNode = buildTreeNode(taskName + taskNodeInfo.getType(), StringUtil.getDefaultValue(taskNodeInfo.getLabel(), taskNodeInfo.getName()), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					forkNode.setParent(taskName);
					forkNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode forkChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), StringUtil.getDefaultValue(taskNodeInfo.getLabel(), taskNodeInfo.getName()), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					forkChildNode.setParent(taskName + taskNodeInfo.getType());
					forkChildNode.setLeaf(true);
					forkChildNode.setDisabled("0");
					forkNode.getChildren().add(forkChildNode);
					String wfType = WebUtils.getSysVar("JE_CORE_WFTYPE");
					if ("form".equals(wfType) || "window".equals(wfType)) {
						String[] forkTaskNameArray = StringUtil.getDefaultValue(forkTaskNames, "").split(",");
						List<String> forkChildTaskNames = new ArrayList<>();
						for (String childTaskName : taskNodeInfo.getAfterTaskNames().split(",")) {
							if (StringUtil.isNotEmpty(forkTaskNames)) {
								if (ArrayUtils.contains(forkTaskNameArray, childTaskName)) {
									forkChildTaskNames.add(childTaskName);
								}
							} else {
								forkChildTaskNames.add(childTaskName);
							}
						}
						// Each branch tree comes from a recursive call with empty fork info,
						// onlyUser false and a fresh options object, so allot and userDiy options
						// are not passed into the branches.
						List<JSONTreeNode> forkChildTasks = getTaskAssgineTree(pkValue, pdid, piid, executeTaskName, StringUtil.buildSplitString(ArrayUtils.getArray(forkChildTaskNames), ","), "", false, doUser, new JSONObject());
						for (JSONTreeNode forkChildTask : forkChildTasks) {
							taskNode.getChildren().add(forkChildTask);
						}
					} else {
						// Outside form and window mode the branches are rendered as HTML, using
						// the effective user, which may be the process owner.
						String html = buildForkHtml(taskNodeInfo, processInfo, pkValue, piid, executeTaskName, taskNames, forkTaskNames, currentUser);
						taskNode.setDescription(html);
						taskNode.getChildren().add(forkNode);
					}
					userList = new ArrayList<>();
				}
				// The count gathered from every source of this node.
				taskNode.setFieldCodes(taskUserCount + "");
				taskTrees.add(taskNode);
			}
		}
		// With onlyUser the flat list across all nodes is returned. Countersign and fork blocks
		// are skipped in that mode, so their users stay in the list.
		if (onlyUser) {
			return userList;
		}
		return taskTrees;
	}

	/**
	 * Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal. For
	 * example, it's becomes it''s; null is returned as null.
	 */
	private static String quoteSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * One tree per reject target: the target node with a USER group of the users history records
	 * as its reject assignees, and fieldCodes set to their count. History is fetched once for all
	 * targets, and every name must exist in the definition.
	 */
	@Override
	public List<JSONTreeNode> getTaskRejectAssgineTree(String pkValue, String pdid, String piid,
													   String rejectTaskNames, EndUser doUser) {
		List<JSONTreeNode> taskTrees = new ArrayList<>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(piid);
		for (String rejectTaskName : rejectTaskNames.split(",")) {
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(rejectTaskName);
			JSONTreeNode taskNode = buildTreeNode(rejectTaskName, taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "");
			taskNode.setNodeType(taskNodeInfo.getType());
			String rejectAssignee = wfHistoryManager.buildRejectInfo(historyLogs, rejectTaskName).getRejectAssignee();
			JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
			List<DynaBean> users = userManager.getUserByIds(rejectAssignee);
			for (DynaBean user : users) {
				JSONTreeNode userNode = new JSONTreeNode();
				userNode.setId(userTypeNode.getId() + "_" + user.getStr("USERID"));
				userNode.setText(user.getStr("USERNAME"));
				userNode.setDisabled("0");
				userNode.setIconCls(user.getStr("ICONCLS"));
				userNode.setCode(user.getStr("USERCODE"));
				userNode.setNodeInfo(user.getStr("USERID"));
				userNode.setNodeInfoType("ENDUSER");
				userNode.setParent(userTypeNode.getId());
				userTypeNode.getChildren().add(userNode);
			}
			taskNode.getChildren().add(userTypeNode);
			taskNode.setFieldCodes(userTypeNode.getChildren().size() + "");
			taskTrees.add(taskNode);
		}
		return taskTrees;
	}

    /**
     * Builds the reading-recipient tree for a node from its round settings. Each setting adds a
     * top-level group only when it yields at least one user. The logged-in user is left out of
     * every group except FIELD and DIY. With onlyUser a flat list of distinct users is returned
     * instead.
     */
    @Override
    public List<JSONTreeNode> getRoundUserTree(String pdid, String taskName, Boolean onlyUser, String pkValue) {
        ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
        TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskName);
        List<RoundInfo> roundInfos = taskNodeInfo.getRoundInfos();
        List<JSONTreeNode> roundNodes = new ArrayList<JSONTreeNode>();
        List<JSONTreeNode> onlyUsers = new ArrayList<JSONTreeNode>();
        Set<String> userIds = new HashSet<String>();
        DynaBean dynaBean = null;

        for (RoundInfo roundInfo : roundInfos) {
            // Fetched for each setting, so every group is relative to the logged-in user, not a
            // start-relative owner.
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            /*选择本部门*/
            if ("SELFDEPT".equals(roundInfo.getType())) {
                // The user's own department, with its active, valid users ordered by USERORDER.
                boolean haveUser = false;
                Department currentDept = currentUser.getDept();
                JSONTreeNode selDept = buildTreeNode("SELFDEPT", "\u672c\u90E8\u95E8\u4F20\u9605", "SELFDEPT", "SELFDEPT", "SELFDEPT", "jeicon jeicon-user-department");
                selDept.setParent("ROOT");

                JSONTreeNode deptNode = buildTreeNode("SELFDEPT_" + currentDept.getDeptId(), currentDept.getDeptName(), currentDept.getDeptCode(), currentDept.getDeptId(), "DEPT", "jeicon jeicon-user-department");
                deptNode.setParent(selDept.getId());
                List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + currentDept.getDeptId() + "' AND STATUS='1' AND VALID='1' ORDER BY USERORDER");
                for (DynaBean user : users) {
                    if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                        continue;
                    }
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId(currentDept.getDeptId() + "_" + user.getStr("USERID"));
                    userNode.setText(user.getStr("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls(user.getStr("ICONCLS"));
                    userNode.setCode(user.getStr("USERCODE"));
                    userNode.setNodeInfo(user.getStr("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(deptNode.getId());
                    /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                    if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                        userIds.add(userNode.getNodeInfo());
                        onlyUsers.add(userNode);
                    }
                    deptNode.getChildren().add(userNode);
                    haveUser = true;
                }
                selDept.getChildren().add(deptNode);
                if (haveUser) {
                    roundNodes.add(selDept);
                }
            }

            /*选择流程启动人*/
            if ("STARTUSER".equals(roundInfo.getType())) {
                boolean haveUser = false;
                JSONTreeNode startUserNode = buildTreeNode("STARTUSER", "\u542F\u52A8\u4EBA", "STARTUSER", "STARTUSER", "STARTUSER", "jeicon jeicon-user-department");

                // The record is loaded at most once across settings, from the view table when one
                // is set, because its SY_PIID is needed to read PI_OWNER.
                if (dynaBean == null) {
                    if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
                        dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                    } else {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
                    }
                }
                String pidOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
                List<DynaBean> users = this.userManager.getUserByIds(pidOwner);
                for (DynaBean user : users) {
                    if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                        continue;
                    }
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId("STARTUSER_" + user.getStr("USERID"));
                    userNode.setText(user.getStr("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls(user.getStr("ICONCLS"));
                    userNode.setCode(user.getStr("USERCODE"));
                    userNode.setNodeInfo(user.getStr("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(startUserNode.getId());

                    /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                    if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                        userIds.add(userNode.getNodeInfo());
                        onlyUsers.add(userNode);
                    }
                    startUserNode.getChildren().add(userNode);
                    haveUser = true;
                }
                if (haveUser) {
                    roundNodes.add(startUserNode);
                }
            }

            /*选择本岗位*/
            if ("SELFSENTRY".equals(roundInfo.getType())) {
                // Only the first SENTRY the user's set yields is used. A user with no SENTRY adds
                // no group.
                boolean haveUser = false;
                Set<Sentry> sentrys = SecurityUserHolder.getCurrentUser().getSentrys();
                if (sentrys.size() > 0) {
                    Sentry currentSentry = sentrys.iterator().next();
                    JSONTreeNode selSentry = buildTreeNode("SELFSENTRY", "\u672C\u5C97\u4F4D\u4F20\u9605", "SELFSENTRY", "SELFSENTRY", "SELFSENTRY", "jeicon jeicon-job-management");
                    selSentry.setParent("ROOT");
                    JSONTreeNode sentryNode = buildTreeNode("SELFSENTRY_" + currentSentry.getSentryId(), currentSentry.getSentryName(), currentSentry.getSentryCode(), currentSentry.getSentryId(), "SENTRY", "jeicon jeicon-job-management");
                    List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID='" + currentSentry.getSentryId() + "') AND STATUS='1' AND VALID='1'  ORDER BY USERORDER");
                    for (DynaBean user : users) {
                        if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                            continue;
                        }
                        JSONTreeNode userNode = new JSONTreeNode();
                        userNode.setId(currentSentry.getSentryId() + "_" + user.getStr("USERID"));
                        userNode.setText(user.getStr("USERNAME"));
                        userNode.setDisabled("0");
                        userNode.setIconCls(user.getStr("ICONCLS"));
                        userNode.setCode(user.getStr("USERCODE"));
                        userNode.setNodeInfo(user.getStr("USERID"));
                        userNode.setNodeInfoType("ENDUSER");
                        userNode.setParent(sentryNode.getId());
                        /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                        if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                            userIds.add(userNode.getNodeInfo());
                            onlyUsers.add(userNode);
                        }
                        sentryNode.getChildren().add(userNode);
                        haveUser = true;
                    }
                    selSentry.getChildren().add(sentryNode);
                    if (haveUser) {
                        roundNodes.add(selSentry);
                    }
                }
            }

            /*按部门选择*/
            if ("DEPT".equals(roundInfo.getType())) {
                boolean haveUser = false;
                // Configured departments in TREEORDERINDEX order, each listing its active users.
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    List<DynaBean> depts = this.serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND DEPTID IN (" + StringUtil.buildArrayToString(roundInfo.getIds().split(",")) + ") ORDER BY TREEORDERINDEX ");
                    JSONTreeNode selDept = buildTreeNode("DEPT", "\u6309\u90E8\u95E8\u4F20\u9605", "DEPT", "DEPT", "DEPT", "jeicon jeicon-user-department");
                    selDept.setParent("ROOT");
                    for (DynaBean dept : depts) {
                        JSONTreeNode deptNode = buildTreeNode("DEPT_" + dept.getStr("DEPTID"), dept.getStr("DEPTNAME"), dept.getStr("DEPTCODE"), dept.getStr("DEPTID"), "DEPT", "jeicon jeicon-user-department");
                        List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + dept.getStr("DEPTID") + "' AND STATUS='1' AND VALID='1' ORDER BY USERORDER");

                        for (DynaBean user : users) {
                            if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                                continue;
                            }
                            JSONTreeNode userNode = new JSONTreeNode();
                            userNode.setId(dept.getStr("DEPTID") + "_" + user.getStr("USERID"));
                            userNode.setText(user.getStr("USERNAME"));
                            userNode.setDisabled("0");
                            userNode.setIconCls(user.getStr("ICONCLS"));
                            userNode.setCode(user.getStr("USERCODE"));
                            userNode.setNodeInfo(user.getStr("USERID"));
                            userNode.setNodeInfoType("ENDUSER");
                            userNode.setParent(deptNode.getId());
                            /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                            if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                userIds.add(userNode.getNodeInfo());
                                onlyUsers.add(userNode);
                            }
                            deptNode.getChildren().add(userNode);
                            haveUser = true;
                        }
                        selDept.getChildren().add(deptNode);
                    }
                    if (haveUser) {
                        roundNodes.add(selDept);
                    }
                }
            }

            /*根据角色选择*/
            if ("ROLE".equals(roundInfo.getType())) {
                // Configured active roles, each listing the active users linked through
                // JE_CORE_ROLE_USER.
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    boolean haveUser = false;
                    List<DynaBean> roles = this.serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (" + StringUtil.buildArrayToString(roundInfo.getIds().split(",")) + ") AND STATUS='1' ORDER BY TREEORDERINDEX ");
                    JSONTreeNode selRole = buildTreeNode("ROLE", "\u6309\u89D2\u8272\u4F20\u9605", "ROLE", "ROLE", "ROLE", "jeicon jeicon-role");
                    selRole.setParent("ROOT");

                    for (DynaBean role : roles) {
                        JSONTreeNode roleNode = buildTreeNode("ROLE_" + role.getStr("ROLEID"), role.getStr("ROLENAME"), role.getStr("ROLECODE"), role.getStr("ROLEID"), "ROLE", "jeicon jeicon-role");
                        List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='" + role.getStr("ROLEID") + "') AND STATUS='1' AND VALID='1' ORDER BY USERORDER");
                        for (DynaBean user : users) {
                            if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                                continue;
                            }
                            JSONTreeNode userNode = new JSONTreeNode();
                            userNode.setId(role.getStr("ROLEID") + "_" + user.getStr("USERID"));
                            userNode.setText(user.getStr("USERNAME"));
                            userNode.setDisabled("0");
                            userNode.setIconCls(user.getStr("ICONCLS"));
                            userNode.setCode(user.getStr("USERCODE"));
                            userNode.setNodeInfo(user.getStr("USERID"));
                            userNode.setNodeInfoType("ENDUSER");
                            userNode.setParent(roleNode.getId());
                            /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                            if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                userIds.add(userNode.getNodeInfo());
                                onlyUsers.add(userNode);
                            }
                            roleNode.getChildren().add(userNode);
                            haveUser = true;
                        }
                        selRole.getChildren().add(roleNode);
                    }
                    if (haveUser) {
                        roundNodes.add(selRole);
                    }
                }
            }

            /*根据岗位选择*/
            if ("SENTRY".equals(roundInfo.getType())) {
                // Configured active SENTRY rows, each listing its linked active users. The group
                // is added whenever at least one SENTRY row is found.
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    boolean haveUser = false;
                    List<DynaBean> sentrys = this.serviceTemplate.selectList("JE_CORE_SENTRY", " AND SENTRYID IN (" + StringUtil.buildArrayToString(roundInfo.getIds().split(",")) + ") AND STATUS='1' ORDER BY TREEORDERINDEX ");
                    JSONTreeNode selSentry = buildTreeNode("SENTRY", "\u6309\u5C97\u4F4D\u4F20\u9605", "SENTRY", "SENTRY", "SENTRY", "jeicon jeicon-job-management");
                    selSentry.setParent("ROOT");

                    for (DynaBean sentry : sentrys) {
                        JSONTreeNode sentryNode = buildTreeNode("SENTRY_" + sentry.getStr("SENTRYID"), sentry.getStr("SENTRYNAME"), sentry.getStr("SENTRYCODE"), sentry.getStr("SENTRYID"), "SENTRY", "jeicon jeicon-job-management");
                        List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID='" + sentry.getStr("SENTRYID") + "') AND STATUS='1' AND VALID='1'  ORDER BY USERORDER");
                        for (DynaBean user : users) {
                            if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                                continue;
                            }
                            JSONTreeNode userNode = new JSONTreeNode();
                            userNode.setId(sentry.getStr("SENTRYID") + "_" + user.getStr("USERID"));
                            userNode.setText(user.getStr("USERNAME"));
                            userNode.setDisabled("0");
                            userNode.setIconCls(user.getStr("ICONCLS"));
                            userNode.setCode(user.getStr("USERCODE"));
                            userNode.setNodeInfo(user.getStr("USERID"));
                            userNode.setNodeInfoType("ENDUSER");
                            userNode.setParent(sentryNode.getId());
                            /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                            if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                userIds.add(userNode.getNodeInfo());
                                onlyUsers.add(userNode);
                            }
                            sentryNode.getChildren().add(userNode);
                        }
                        selSentry.getChildren().add(sentryNode);
                        haveUser = true;
                    }
                    if (haveUser) {
                        roundNodes.add(selSentry);
                    }
                }
            }

            /*直接选择人员*/
            if ("USER".equals(roundInfo.getType())) {
                // Users listed directly by id in the setting.
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    boolean haveUser = false;
                    JSONTreeNode selUser = buildTreeNode("USER", "\u6309\u4EBA\u5458\u4F20\u9605", "USER", "USER", "USER", "jeicon jeicon-khgl-pc");
                    selUser.setParent("ROOT");
                    List<DynaBean> users = this.userManager.getUserByIds(roundInfo.getIds());
                    for (DynaBean user : users) {
                        if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                            continue;
                        }
                        JSONTreeNode userNode = new JSONTreeNode();
                        userNode.setId("USER_" + user.getStr("USERID"));
                        userNode.setText(user.getStr("USERNAME"));
                        userNode.setDisabled("0");
                        userNode.setIconCls(user.getStr("ICONCLS"));
                        userNode.setCode(user.getStr("USERCODE"));
                        userNode.setNodeInfo(user.getStr("USERID"));
                        userNode.setNodeInfoType("ENDUSER");
                        userNode.setParent(selUser.getId());
                        /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                        if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                            userIds.add(userNode.getNodeInfo());
                            onlyUsers.add(userNode);
                        }
                        selUser.getChildren().add(userNode);
                        haveUser = true;
                    }
                    if (haveUser) {
                        roundNodes.add(selUser);
                    }
                }
            }
            /*按字段人员选择*/
            if ("FIELD".equals(roundInfo.getType())) {
                // Unlike the assignee FIELD source, the codes value is read as one column name and
                // is not split.
                boolean haveUser = false;
                JSONTreeNode fieldNode = buildTreeNode("FIELD", "\u6307\u5B9A\u4EBA\u5458\u4F20\u9605", "FIELD", "FIELD", "FIELD", "jeicon jeicon-khgl-pc");
                fieldNode.setParent("ROOT");
                if (dynaBean == null) {
                    if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
                        dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                    } else {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
                    }
                }
                String queryIds = "";
                if (dynaBean != null && StringUtil.isNotEmpty(roundInfo.getCodes())) {
                    queryIds = dynaBean.getStr(roundInfo.getCodes(), "");
                }
                List<DynaBean> users = this.userManager.getUserByIds(queryIds);
                for (DynaBean user : users) {
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId(fieldNode.getId() + "_" + user.getStr("USERID"));
                    userNode.setText(user.getStr("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls(user.getStr("ICONCLS"));
                    userNode.setCode(user.getStr("USERCODE"));
                    userNode.setNodeInfo(user.getStr("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(fieldNode.getId());
                    /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                    if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                        userIds.add(userNode.getNodeInfo());
                        onlyUsers.add(userNode);
                    }
                    fieldNode.getChildren().add(userNode);
                    haveUser = true;
                }
                if (haveUser) {
                    roundNodes.add(fieldNode);
                }
            }
            /*自定义选择人员*/
            if ("DIY".equals(roundInfo.getType())) {
                // Same 'beanName,methodName' convention as the assignee DIY source, with piid
                // taken from the record. A to_assignee node keeps only the first returned user.
                boolean haveUser = false;
                JSONTreeNode diyNode = buildTreeNode("DIY", "\u81EA\u5B9A\u4E49\u4F20\u9605", "DIY", "DIY", "DIY", "jeicon jeicon-khgl-pc");
                WfAssgineSubmitInfo wfAssgineSubmitInfo = new WfAssgineSubmitInfo();
                wfAssgineSubmitInfo.setCurrentTask(taskNodeInfo);
                wfAssgineSubmitInfo.setCurrentUser(currentUser);
                if (dynaBean == null) {
                    if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
                        dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                    } else {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
                    }
                }
                if (dynaBean != null) {
                    wfAssgineSubmitInfo.setDynaBean(dynaBean);
                }
                String piid = dynaBean.getStr("SY_PIID");
                wfAssgineSubmitInfo.setPdid(pdid);
                wfAssgineSubmitInfo.setPiid(piid);
                wfAssgineSubmitInfo.setProcessInfo(processInfo);

                String[] beanArray = roundInfo.getIds().split(",");
                if (beanArray.length == 2 && StringUtil.isNotEmpty(beanArray[0]) && StringUtil.isNotEmpty(beanArray[1])) {
                    String beanName = beanArray[0];
                    String beanMethod = beanArray[1];
                    Object bean = SpringContextHolder.getBean(beanName);
                    if (bean != null) {
                        List<DynaBean> users = (List<DynaBean>) ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, new Object[]{wfAssgineSubmitInfo});
                        if (users != null && users.size() > 0) {
                            haveUser = true;
                            /*处理发起办理会签，可以多人，但是不能多选处理*/
                            if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1){
                                List<DynaBean> toAssgineeUsers = new ArrayList<>();
                                toAssgineeUsers.add(users.get(0));
                                users = toAssgineeUsers;
                            }
                            for (DynaBean user : users) {
                                JSONTreeNode userNode = new JSONTreeNode();
                                userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
                                userNode.setText(user.getStr("USERNAME"));
                                userNode.setDisabled("0");
                                userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
                                userNode.setCode(user.getStr("USERCODE"));
                                userNode.setNodeInfo(user.getStr("USERID"));
                                userNode.setNodeInfoType("ENDUSER");
                                userNode.setParent(diyNode.getId());
                                /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                                if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                    userIds.add(userNode.getNodeInfo());
                                    onlyUsers.add(userNode);
                                }
                                diyNode.getChildren().add(userNode);
                            }
                        }
                    }
                }
                diyNode.setParent("ROOT");
                if (haveUser) {
                    roundNodes.add(diyNode);
                }
            }
        }
        //如果需要的是单纯的用户数据，那么则直接将紧邻的userNode返回回去
        if (onlyUser){
            return onlyUsers;
        }
        return roundNodes;
    }


    @Override
    public List<JSONTreeNode> getPromptUser(String tableCode, String pkValue) {
        // Lists the latest assignees of each node in the record's history as flat user nodes, for
        // choosing whom to prompt.
        List<HistoryLog> logs = wfHistoryManager.findHistory(tableCode, pkValue, true);
        Set<String> taskNames = new HashSet<>();
        List<JSONTreeNode> onlyUsers = new ArrayList<>();
        // Walk the history from newest to oldest so each task node keeps only its latest assignees
        for (int j = logs.size() - 1; j >= 0; j--) {
            HistoryLog log = logs.get(j);
            String taskName = log.getNodeName();
            if (!taskNames.contains(taskName)) {
                taskNames.add(taskName);
                // Assignee codes and names are parallel comma lists. For example, codes 'u1,u2'
                // with names 'A,B' give node 'task_u1' labelled A and 'task_u2' labelled B, so the
                // names list needs at least as many entries as the codes.
                String userIds = log.getAssigneeCode();
                // The node is marked seen before this check, so an empty or auto-node entry also
                // hides older entries of the same node.
                if (StringUtils.isEmpty(userIds) || "PI_SYS_AUTONODE_ASSGINE".equals(userIds)) {
                    continue;
                }
                String[] userNames = log.getAssignee().split(",");
                String[] userIdArray = userIds.split(",");
                for (int i = 0; i < userIdArray.length; i++) {
                    String userId = userIdArray[i];
                    String userName = userNames[i];
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId(taskName + "_" + userId);
                    userNode.setText(userName);
                    userNode.setDisabled("0");
                    userNode.setIconCls("");
                    userNode.setCode(userId);
                    userNode.setNodeInfo(userId);
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(taskName);
                    onlyUsers.add(userNode);
                }
            }
        }
        return onlyUsers;
    }

    /**
     * Adds the active users linked to a JE_CORE_ROLE row (role, DEPT or SENTRY) through
     * JE_CORE_ROLE_USER as leaf children of the given node. They are filtered by userPermSql, the
     * resolved userWhereSql, and the dept or deptall conditions.
     */
    private void buildUserChild(JSONTreeNode role, String userPermSql, String userPerm, String userWhereSql, Set<Map.Entry> varSet) {
        // Relative filters use the logged-in user, not the start-relative owner used elsewhere.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (StringUtil.isNotEmpty(userWhereSql)) {
            userWhereSql = StringUtil.parseKeyWord(userWhereSql, varSet);
        } else {
            userWhereSql = "";
        }
        String deptWhereSql = "";
        boolean flag = false;
        boolean zsld = false;
        boolean jg = false;
        boolean dept = false;
        boolean fzr = false;
        // zsld, head, jghead and fzr switch on a post-filter; dept and deptall instead narrow the
        // SQL to the user's department or its subtree.
        if (StringUtil.isNotEmpty(userPerm)) {
            for (String perm : userPerm.split(",")) {
                if ("zsld".equalsIgnoreCase(perm)) {
                    zsld = true;
                    flag = true;
                } else if ("head".equalsIgnoreCase(perm)) {
                    dept = true;
                    flag = true;
                } else if ("jghead".equalsIgnoreCase(perm)) {
                    jg = true;
                    flag = true;
                } else if ("fzr".equalsIgnoreCase(perm)) {
                    flag = true;
                    fzr = true;
                } else if ("dept".equalsIgnoreCase(perm)) {
                    deptWhereSql += " AND DEPTID='" + StringUtil.escapeSql(currentUser.getDeptId()) + "'";
                } else if ("deptall".equalsIgnoreCase(perm)) {
                    deptWhereSql += " AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE PATH LIKE '%" + StringUtil.escapeSql(currentUser.getDeptId()) + "%')";
                }
            }
        }
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='" + StringUtil.escapeSql(role.getId()) + "') and STATUS='1' AND VALID='1' " + userPermSql + userWhereSql + deptWhereSql + " ORDER BY USERORDER");
        for (DynaBean user : users) {
            // A user is kept when matching any enabled code. For example, 'head,zsld' keeps
            // managers of the user's department and the user whose id equals getZsldId(). With
            // none of these codes every queried user is kept.
            if (flag) {
                boolean res = false;
                if (zsld) {
                    if (user.getStr("USERID", "").equals(currentUser.getZsldId())) {
                        res = true;
                    }
                }
                if (jg) {
                    if (ArrayUtils.contains(user.getStr("MONITORDEPTCODE", "").split(","), currentUser.getDeptCode())) {
                        res = true;
                    }
                }
                if (dept) {
                    if (user.getStr("DEPTID", "").equals(currentUser.getDeptId()) && "1".equals(user.getStr("ISMANAGER"))) {
                        res = true;
                    }
                }
                if (fzr) {
                    if (ArrayUtils.contains(StringUtil.getDefaultValue(currentUser.getDept().getChargeUser(), "").split(","), user.getStr("USERCODE"))) {
                        res = true;
                    }
                }
                if (!res) {
                    continue;
                }
            }
            JSONTreeNode userNode = new JSONTreeNode();
            // Leaf ids combine the group id and user id, so one user under two roles yields two
            // distinct nodes.
            userNode.setId(role.getId() + "_" + user.getStr("USERID"));
            userNode.setText(user.getStr("USERNAME"));
            userNode.setDisabled("0");
            userNode.setIconCls(user.getStr("ICONCLS"));
            userNode.setCode(user.getStr("USERCODE"));
            userNode.setNodeInfo(user.getStr("USERID"));
            userNode.setNodeInfoType("ENDUSER");
            userNode.setParent(role.getId());
            userNode.setLeaf(true);
            role.getChildren().add(userNode);
        }
    }

    /**
     * Creates a disabled node, used for groups that cannot be selected; callers set disabled '0'
     * on selectable user leaves.
     */
    private JSONTreeNode buildTreeNode(String id, String text, String code, String nodeInfo, String nodeInfoType, String iconCls) {
        JSONTreeNode node = new JSONTreeNode();
        node.setId(id);
        node.setText(text);
        node.setCode(code);
        node.setNodeInfo(nodeInfo);
        node.setNodeInfoType(nodeInfoType);
        node.setDisabled("1");
        node.setIconCls(iconCls);
        return node;
    }

    /**
     * Renders an HTML table with one block per chosen fork branch, or per after-task when
     * forkTaskNames is empty. Countersign, joint and to_assignee branches get their users from a
     * recursive onlyUser call. Other branches get an empty handler cell plus a link for choosing
     * users on the client.
     */
    private String buildForkHtml(TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, String pkValue, String piid, String executeTaskName, String taskNames, String forkTaskNames, EndUser currentUser) {
        StringBuffer html = new StringBuffer();
        html.append("<table name='forkInfo' width=100% border=0 cellspacing=5 >");
        String[] forkTaskNameArray = StringUtil.getDefaultValue(forkTaskNames, "").split(",");
        for (String taskName : taskNodeInfo.getAfterTaskNames().split(",")) {
            if (!StringUtil.isNotEmpty(forkTaskNames) || ArrayUtils.contains(forkTaskNameArray, taskName)) {
                TaskNodeInfo taskNode = processInfo.getTaskNode(taskName);
                String[] userIds = null;
                String[] userNames = null;
                String countersignHtml = "";
                // Only these three types need users in advance. The joint and to_assignee lists
                // fill the userIds and userNames attributes of the user cell.
                if (ArrayUtils.contains(new String[]{"countersign", "joint", "to_assignee"}, taskNode.getType())) {
                    List<JSONTreeNode> userList = getTaskAssgineTree(pkValue, processInfo.getProcessDefinitionId(), piid, executeTaskName, taskNode.getName(), "{}", true, currentUser, new JSONObject());
                    if ("countersign".equals(taskNode.getType())) {
                        countersignHtml = buildCountersignHtml(taskNode, userList);
                    } else {
                        userIds = new String[userList.size()];
                        userNames = new String[userList.size()];
                        for (Integer i = 0; i < userList.size(); i++) {
                            userIds[i] = userList.get(i).getNodeInfo();
                            userNames[i] = userList.get(i).getText();
                        }
                    }
                }
                html.append("<tr><td><table name='taskInfo' taskName=\"" + taskNode.getName() + "\"  taskType=\"" + taskNode.getType() + "\" width=100% border=1 cellspacing=5 rules=\"rows\" style=\"text-align:center;border-collapse:collapse;border-spacing:0;\">");
                html.append("<tr name=\"processInfo\" style=\"font-weight:bold;\">");
                if ("countersign".equals(taskNode.getType()) || "to_assignee".equals(taskNode.getType())) {
                    html.append("<td colspan=\"2\">" + taskNode.getName() + "</td></tr>");
                } else {
                    if ("joint".equals(taskNode.getType()) && taskNode.getAutoJoint()) {
                        html.append("<td colspan=\"2\" processInfo=\"{pkValue:'" + pkValue + "',pdid:'" + processInfo.getProcessDefinitionId() + "',piid:'" + piid + "',executeTaskName:'" + executeTaskName + "',taskName:'" + taskNode.getName() + "',currentUserId:'" + currentUser.getUserId() + "'}\">" + taskNode.getName() + "<span style=\"float:right\">自动候选</span></td></tr>");
                    } else {
                        html.append("<td colspan=\"2\" processInfo=\"{pkValue:'" + pkValue + "',pdid:'" + processInfo.getProcessDefinitionId() + "',piid:'" + piid + "',executeTaskName:'" + executeTaskName + "',taskName:'" + taskNode.getName() + "',currentUserId:'" + currentUser.getUserId() + "'}\">" + taskNode.getName() + "<a href=\"javascript:void(0)\" style=\"float:right\" onclick=\"JE.Action.doTaskUser(this);\">自定义</a></td></tr>");
                    }
                }
                // Every branch starts ticked for participation; the candidate box is disabled and
                // ticked only for joint nodes.
                html.append("<tr name=\"taskConfig\" ><td colspan=\"2\"><span>参与</span><input type=\"checkbox\" name=\"doTask\" value=\"1\" checked /><span style=\"float:right\">");
                if ("joint".equals(taskNode.getType())) {
                    html.append("<span>候选</span><input type=\"checkbox\" disabled name=\"doJoint\" value=\"1\" checked /></span></td></tr>");
                } else {
                    html.append("<span>候选</span><input type=\"checkbox\" disabled name=\"doJoint\" value=\"1\" /></span></td></tr>");
                }
                if ("countersign".equals(taskNode.getType())) {
                    html.append("<tr name=\"taskAssgine\" ><td colspan=\"2\">" + countersignHtml + "</td></tr>");
                } else if ("joint".equals(taskNode.getType())) {
                    html.append("<tr name=\"taskAssgine\" ><td width=10 style=\"border-right:#808080 solid 1px;\">候选人</td><td name=\"userInfo\" userNames=\"" + StringUtil.buildSplitString(userNames, ",") + "\" userIds=\"" + StringUtil.buildSplitString(userIds, ",") + "\">" + StringUtil.buildSplitString(userNames, ",") + "</td></tr>");
                } else if ("to_assignee".equals(taskNode.getType())) {
                    html.append("<tr name=\"taskAssgine\" ><td width=10 style=\"border-right:#808080 solid 1px;\">处理人</td><td name=\"userInfo\" userNames=\"" + StringUtil.buildSplitString(userNames, ",") + "\" userIds=\"" + StringUtil.buildSplitString(userIds, ",") + "\">" + StringUtil.buildSplitString(userNames, ",") + "</td></tr>");
                } else {
                    html.append("<tr name=\"taskAssgine\" ><td width=10 style=\"border-right:#808080 solid 1px;\">处理人</td><td name=\"userInfo\" userNames=\"\" userIds=\"\"></td></tr>");
                }
                html.append("</table></td></tr>");
            }
        }
        html.append("</table>");
        return html.toString();
    }

    /**
     * Renders the countersign users, each marked select='1', and the countersign type. ONE_ASSGINE
     * shows the deciding user; PROPORTION_YES shows the proportion times 100, rounded with
     * MathExtend.round to no decimals, so 0.5 shows 50%. The custom link appears when the node
     * allows choosing users.
     */
    private String buildCountersignHtml(TaskNodeInfo taskNodeInfo, List<JSONTreeNode> users) {
        StringBuffer html = new StringBuffer();
        String[] userNames = new String[users.size()];
        String[] userIds = new String[users.size()];
        for (Integer i = 0; i < users.size(); i++) {
            userNames[i] = users.get(i).getText();
            userIds[i] = users.get(i).getNodeInfo();
        }
        html.append("<table name='countersign' width=100% border=0 style=\"text-align:center;border-collapse:collapse;border-spacing:0;\">");
        html.append("<tr name=\"countersignUser\" style=\"background:rgb(118, 184, 255);font-weight:bold;\"><td>会签人员</td>");
        if (taskNodeInfo.getSelectUser()) {
            html.append("<td><a href=\"javascript:void(0)\" onclick=\"JE.Action.doCountersignUser(this);\">自定义</a></td></tr>");
        } else {
            html.append("</tr>");
        }
        for (JSONTreeNode u : users) {
            html.append("<tr style=\"display:block;\" name=\"user\"><td style=\"text-align:left;\" select=\"1\" userId=\"" + u.getNodeInfo() + "\" userName=\"" + u.getText() + "\">" + u.getText() + "</td></tr>");
        }
        html.append("<tr style=\"background:rgb(118, 184, 255);font-weight:bold;\"><td>会签类型</td><td></td></tr>");
        if ("ONE_ASSGINE".equals(taskNodeInfo.getCountersignType())) {
            html.append("<tr name=\"countersignType\"><td style=\"text-align:left;\" countersignType=\"" + taskNodeInfo.getCountersignType() + "\">负责人决定制</td></tr>");
            html.append("<tr name=\"countersignAssgine\"><td style=\"text-align:left;\" userId=\"" + taskNodeInfo.getCountersignAssgineId() + "\" userName=\"" + taskNodeInfo.getCountersignAssgineName() + "\">负责人为：" + taskNodeInfo.getCountersignAssgineName() + "</td></tr>");
        } else if ("PROPORTION_YES".equals(taskNodeInfo.getCountersignType())) {
            html.append("<tr name=\"countersignType\"><td style=\"text-align:left;\" countersignType=\"" + taskNodeInfo.getCountersignType() + "\">比例通过制</td></tr>");
            html.append("<tr name=\"countersignProportion\"><td style=\"text-align:left;\" countersignProportion=\"" + taskNodeInfo.getCountersignProportion() + "\">比例标准：" + MathExtend.round(taskNodeInfo.getCountersignProportion() * 100 + "", 0) + "%</td></tr>");
        }
        html.append("</table>");
        return html.toString();
    }

    @Override
    public CountersignInfo buildCountersignInfo(TaskNodeInfo taskNodeInfo, String countersignInfos) {
        // Per-instance settings stored in PI_COUNTERSIGN under the node name take priority. That
        // entry must hold countersignType, countersignUserIds, countersignUserNames and
        // countersignOrder, plus the assignee or proportion field that matches the type. Otherwise
        // the node definition supplies the values, with order defaulting to false and empty user
        // arrays.
        CountersignInfo countersignInfo = new CountersignInfo();
        if (StringUtil.isNotEmpty(countersignInfos)) {
            JSONObject countersignObjs = JSONObject.fromObject(countersignInfos);
            if (countersignObjs.containsKey(taskNodeInfo.getName())) {
                JSONObject countersignObj = countersignObjs.getJSONObject(taskNodeInfo.getName());

                countersignInfo.setCountersignType(countersignObj.getString("countersignType"));
                if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
                    countersignInfo.setCountersignAssgineId(countersignObj.getString("countersignAssgineId"));
                    countersignInfo.setCountersignAssgineName(countersignObj.getString("countersignAssgineName"));
                } else {
                    countersignInfo.setCountersignProportion(countersignObj.getDouble("countersignProportion"));
                }
                countersignInfo.setCountersignUserIds(countersignObj.getString("countersignUserIds").split(","));
                countersignInfo.setCountersignUserNames(countersignObj.getString("countersignUserNames").split(","));
                countersignInfo.setCountersignOrder(countersignObj.getBoolean("countersignOrder"));
                return countersignInfo;
            }
        }
        if (taskNodeInfo.getCountersignOrder() == null) {
            countersignInfo.setCountersignOrder(false);
        } else {
            countersignInfo.setCountersignOrder(taskNodeInfo.getCountersignOrder());
        }
        countersignInfo.setCountersignType(taskNodeInfo.getCountersignType());
        countersignInfo.setCountersignAssgineName(taskNodeInfo.getCountersignAssgineName());
        countersignInfo.setCountersignAssgineId(taskNodeInfo.getCountersignAssgineId());
        countersignInfo.setCountersignProportion(taskNodeInfo.getCountersignProportion());
        countersignInfo.setCountersignUserIds(new String[0]);
        countersignInfo.setCountersignUserNames(new String[0]);
        return countersignInfo;
    }

    @Override
    public BatchTaskInfo buildBatchInfo(TaskNodeInfo taskNodeInfo, String batchTaskInfos) {
        // Sort defaults to false. Only an entry for this node in batchTaskInfos, which must
        // contain sort, userIds and userNames, sets the user arrays.
        BatchTaskInfo batchTaskInfo = new BatchTaskInfo();
        batchTaskInfo.setSort(false);
        if (StringUtil.isNotEmpty(batchTaskInfos)) {
            JSONObject batchTaskObjs = JSONObject.fromObject(batchTaskInfos);
            if (batchTaskObjs.containsKey(taskNodeInfo.getName())) {
                JSONObject batchTaskObj = batchTaskObjs.getJSONObject(taskNodeInfo.getName());

                batchTaskInfo.setSort(batchTaskObj.getBoolean("sort"));
                batchTaskInfo.setUserIds(batchTaskObj.getString("userIds").split(","));
                batchTaskInfo.setUserNames(batchTaskObj.getString("userNames").split(","));
            }
        }
        return batchTaskInfo;
    }

    @Override
    public String doCommentDetail(String tableCode, String pkValue, String piid, String taskId, String taskType, String action, String comments, String childTaskId) {
        // Inserts one comment row that links the text and action to the business table and key,
        // process instance, task and child task, and returns the JE_CORE_COMMENTDETAIL_ID the
        // inserted bean carries.
        DynaBean commentDetail = new DynaBean("JE_CORE_COMMENTDETAIL", false);
        commentDetail.set("$PK_CODE$", "JE_CORE_COMMENTDETAIL_ID");
        commentDetail.set("COMMENTDETAIL_YWBM", tableCode);
        commentDetail.set("COMMENTDETAIL_YWZJ", pkValue);
        commentDetail.set("COMMENTDETAIL_RWJDLX", taskType);
        commentDetail.set("COMMENTDETAIL_NR", comments);
        commentDetail.set("COMMENTDETAIL_ZXDZ", action);
        commentDetail.set("COMMENTDETAIL_RWJDID", taskId);
        commentDetail.set("COMMENTDETAIL_ZRWJDID", childTaskId);
        commentDetail.set("COMMENTDETAIL_LCSLID", piid);
        commentDetail = serviceTemplate.insert(commentDetail);
        return commentDetail.getStr("JE_CORE_COMMENTDETAIL_ID");
    }

    @Override
    public List<TaskNodeInfo> getDiyWfTasks(String pkValue, String piid, String pdid, boolean en) {
        List<TaskNodeInfo> tasks = new ArrayList<>();
        ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
        if (processInfo != null) {
            if (!processInfo.getUserDiy()) {
                return tasks;
            }
            List<DynaBean> diyUserTasks = serviceTemplate.selectList("JE_CORE_WFUSERDIY", " AND SY_PDID='" + StringUtil.escapeSql(pdid) + "' AND PKVALUE='" + StringUtil.escapeSql(pkValue) + "' AND TABLECODE='" + StringUtil.escapeSql(processInfo.getTableCode()) + "'");
            Map<String, DynaBean> diyUserInfos = new HashMap<>();
            for (DynaBean diyUserTask : diyUserTasks) {
                diyUserInfos.put(diyUserTask.getStr("TASKNAME"), diyUserTask);
            }
            // History is keyed by node name, so a later log for the same node overwrites an
            // earlier one. It is read only when piid is given.
            Map<String, HistoryLog> wfUserInfos = new HashMap<>();
            if (StringUtil.isNotEmpty(piid)) {
                List<HistoryLog> logs = wfHistoryManager.findHistory(processInfo.getTableCode(), pkValue, true);
                for (HistoryLog log : logs) {
                    wfUserInfos.put(log.getNodeName(), log);
                }
            }
            List<String> taskNames = new ArrayList<>();
            doDiyOrderTaskName(processInfo, processInfo.getFirstTaskNode(), taskNames);
            for (String taskName : taskNames) {
                TaskNodeInfo tn = processInfo.getTaskNode(taskName);
                if (tn != null) {
                    TaskNodeInfo nodeInfo = new TaskNodeInfo();
                    nodeInfo.setDiyAble(tn.getDiyAble());
                    nodeInfo.setUserDiyAble(tn.getUserDiyAble());
                    nodeInfo.setName(tn.getName());
                    if (nodeInfo.getDiyAble()) {
                        HistoryLog log = wfUserInfos.get(taskName);
                        DynaBean diyUser = diyUserInfos.get(taskName);
                        if (log != null) {
                            // A node that already ran counts as custom-assignable, and its active
                            // assignee is passed back in beforeTaskNames. History names separated
                            // by <br/> are turned into a comma list.
                            nodeInfo.setUserDiyAble(true);
                            nodeInfo.setBeanMethod(log.getAssigneeCode());
                            String assgineeName = log.getAssignee();
                            if (StringUtil.isNotEmpty(assgineeName)) {
                                assgineeName = assgineeName.replaceAll("<br/>", ",");
                            }
                            nodeInfo.setBeanName(assgineeName);
                            nodeInfo.setBeforeTaskNames(log.getActiveAssignee());
                        } else if (diyUser != null) {
                            nodeInfo.setBeanMethod(diyUser.getStr("ASSGINEID"));
                            nodeInfo.setBeanName(diyUser.getStr("ASSGINENAME"));
                        }
                        tasks.add(nodeInfo);
                    }
                }
            }
            TaskNodeInfo startNode = new TaskNodeInfo();
            if (en) {
                startNode.setLabel("Start");
                startNode.setName("Start");
            } else {
                startNode.setLabel("开始");
                startNode.setName("开始");
            }
            TaskNodeInfo endNode = new TaskNodeInfo();
            if (en) {
                endNode.setLabel("End");
                endNode.setName("End");
            } else {
                endNode.setLabel("结束");
                endNode.setName("结束");
            }
            if (tasks.size() > 0) {
                tasks.add(0, startNode);
                tasks.add(endNode);
            }
        }
        return tasks;
    }


	/**
	 * Depth-first walk over the after-task names. The contains check stops cycles and repeats, and
	 * names missing from the definition end that branch. For example, A→B,C and B→D gives A,B,D,C.
	 */
	private void doDiyOrderTaskName(ProcessInfo processInfo,String taskName,List<String> taskNames){
		TaskNodeInfo task=processInfo.getTaskNode(taskName);
		if(task!=null) {
			if(!taskNames.contains(taskName)) {
				taskNames.add(taskName);
				String afterTaskNames=task.getAfterTaskNames();
				if(StringUtil.isNotEmpty(afterTaskNames)) {
					for(String tn:afterTaskNames.split(",")) {
						doDiyOrderTaskName(processInfo, tn, taskNames);
					}
				}
			}
		}
	}
	
	
	/**
	 * 设置自定义流程办理人
	 */
	@Override
	public void setDiyWfTasks(String pkValue,String pdid,String taskName,String userIds,String userNames) {
		// Saves the custom assignees of one node for one record, keyed by record key, table, node
		// name and definition. An existing row is updated, otherwise one is inserted. An unknown
		// definition does nothing.
		ProcessInfo processInfo=ProcessVoBuilder.getProcess(pdid);
		if(processInfo!=null) {
			String pkValueSql=escapeDiySqlValue(pkValue);
			String tableCodeSql=escapeDiySqlValue(processInfo.getTableCode());
			String taskNameSql=escapeDiySqlValue(taskName);
			String pdidSql=escapeDiySqlValue(pdid);
			//如果办理人为空，则删除自定义的办理人人员
			if(StringUtil.isEmpty(userIds)) {
				pcServiceTemplate.executeSql(""
						+ "DELETE FROM JE_CORE_WFUSERDIY WHERE 1=1 "
						+ "AND PKVALUE='"+pkValueSql+"' AND TABLECODE='"+tableCodeSql+"' "
						+ "AND TASKNAME='"+taskNameSql+"' AND SY_PDID='"+pdidSql+"'");
				return;
			}
			// The lookup uses the escaped values; the new bean stores the raw values.
			DynaBean bean=serviceTemplate.selectOne("JE_CORE_WFUSERDIY", " AND PKVALUE='"+pkValueSql+"' AND TABLECODE='"+tableCodeSql+"' AND TASKNAME='"+taskNameSql+"' AND SY_PDID='"+pdidSql+"'");
			if(bean==null) {
				bean=new DynaBean("JE_CORE_WFUSERDIY",true);
				bean.set("PKVALUE", pkValue);
				bean.set("TABLECODE", processInfo.getTableCode());
				bean.set("TASKNAME", taskName);
				bean.set("SY_PDID", pdid);
				bean.set("ASSGINEID", userIds);
				bean.set("ASSGINENAME", userNames);
				serviceTemplate.insert(bean);
			}else {
				bean.set("ASSGINEID", userIds);
				bean.set("ASSGINENAME", userNames);
				serviceTemplate.update(bean);
			}
		}
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeDiySqlValue(String value) {
		// For example, a\b becomes a\\b and it's becomes it''s; null is returned as null, as in
		// quoteSqlLiteral.
		if(value==null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}


	/**
	 * Stores the ids of users who have not yet seen the task in its description, which
	 * buildLoadInfo reads back through getDescription. Only the Task object is changed here.
	 */
	@Override
	public void setTaskNew(Task task,String userIds) {
		//将事物附带的信息在描述中放置了
		task.setDescription(userIds);
	}

}
