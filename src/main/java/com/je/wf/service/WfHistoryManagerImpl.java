/*
 * Builds a display-ready approval history for a business record and answers lookups against jBPM
 * activity history and the JE_CORE_TASKINFO table. findHistory reads the record's process instance
 * id, audit flag and process definition id. It loads that instance's activity history in the
 * requested order and turns each task activity into a HistoryLog. To do so it uses the process
 * model (ProcessInfo/TaskNodeInfo) to name transitions and to choose which diagram lines to open
 * or close, the comment-detail table for attachments, and the SY_WFWARN field for per-task status.
 * The other methods scan a caller-supplied activity list and return the node and assignee to use
 * for rollback, reject, withdraw or resubmit; findHistory itself calls getRollBackTaskName. No
 * state is kept between calls beyond the injected services.
 */
package com.je.wf.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.WfUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TransitionInfo;
import com.je.wf.vo.HistoryLog;
import com.je.wf.vo.RejectInfo;
import com.je.wf.vo.ReturnSubmitInfo;
import com.je.wf.vo.RollbackInfo;
import com.je.wf.vo.WithdrawInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jbpm.api.HistoryService;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.history.HistoryActivityInstanceQuery;
import org.jbpm.api.history.HistoryDetail;
import org.jbpm.api.history.HistoryDetailQuery;
import org.jbpm.api.history.HistoryProcessInstance;
import org.jbpm.api.history.HistoryProcessInstanceQuery;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.history.model.HistoryActivityInstanceImpl;
import org.jbpm.pvm.internal.history.model.HistoryCommentImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskInstanceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfHistoryManager")
public class WfHistoryManagerImpl implements WfHistoryManager {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;

	@Autowired
	private UserManager userManager;

	@Autowired
	private TaskService taskService;

	@Autowired
	private HistoryService historyService;

	@Override
	public List<HistoryLog> findHistory(String modelName, String modelId, boolean isAsc) {
		HistoryActivityInstanceQuery actQuery = historyService.createHistoryActivityInstanceQuery();
		// Two lookups are built from the comment-detail rows. commentMaps maps a task id to the
		// row id. commentValMaps maps a task id, or "taskId_subTaskId" when a sub id is present,
		// to the content; for example, RWJDID t1 with ZRWJDID s2 is stored under "t1_s2". Only
		// plain task-id keys are read later, and a later row with the same key overwrites an
		// earlier one.
		List<DynaBean> commentDetails = serviceTemplate.selectList("JE_CORE_COMMENTDETAIL", " AND COMMENTDETAIL_YWBM='" + StringUtil.escapeSql(modelName) + "' AND COMMENTDETAIL_YWZJ='" + StringUtil.escapeSql(modelId) + "'");
		Map<String,String> commentMaps = new HashMap<String,String>();
		Map<String,String> commentValMaps = new HashMap<String,String>();
		for (DynaBean commentDetail : commentDetails) {
			commentMaps.put(commentDetail.getStr("COMMENTDETAIL_RWJDID"), commentDetail.getStr("JE_CORE_COMMENTDETAIL_ID"));
			if (StringUtil.isNotEmpty(commentDetail.getStr("COMMENTDETAIL_ZRWJDID"))) {
				commentValMaps.put(commentDetail.getStr("COMMENTDETAIL_RWJDID")+"_"+commentDetail.getStr("COMMENTDETAIL_ZRWJDID"), commentDetail.getStr("COMMENTDETAIL_NR"));
			} else {
				commentValMaps.put(commentDetail.getStr("COMMENTDETAIL_RWJDID"), commentDetail.getStr("COMMENTDETAIL_NR"));
			}
		}
		HistoryDetailQuery detailQuery = historyService.createHistoryDetailQuery();
		List<HistoryLog> logs = new ArrayList<HistoryLog>();
		DynaBean dynaBean = serviceTemplate.selectOneByPk(modelName, modelId);
		String piid = dynaBean.getStr("SY_PIID");
		String audFlag = dynaBean.getStr("SY_AUDFLAG");
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(dynaBean.getStr("SY_PDID"));
		actQuery.processInstanceId(piid);
		if (isAsc) {
			actQuery.orderAsc("startTime asc,dbid asc");
		} else {
			actQuery.orderDesc("startTime desc,dbid desc");
		}
		// SY_WFWARN holds comma-separated "taskId*status" pairs, so "101*YJ,102*YQ" gives {101=YJ,
		// 102=YQ}. Any piece that does not split into exactly two parts is dropped. The star is
		// escaped because split takes a regex.
		String warnInfoStr = dynaBean.getStr("SY_WFWARN", "");
		Map<String, String> warnVals = new HashMap<String, String>();
		if (StringUtil.isNotEmpty(warnInfoStr)) {
			for (String warnInfo : warnInfoStr.split(",")) {
				String[] warnArray = warnInfo.split("\\*");
				if (warnArray.length == 2) {
					warnVals.put(warnArray[0], warnArray[1]);
				}
			}
		}
		List<HistoryActivityInstance> list = actQuery.list();
		HistoryProcessInstance processInstance = null;
		// 开始处理时间、耗时、处理情况
		Integer index = 0;
		String circularName = "";// 为了前端界面列表合并是否显示的,因为循环节点的名称会一样
		for (int i = 0; i < list.size(); i++) {
			HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) list.get(i);
			// These are activity types. The later checks on taskNodeInfo.getType() test the
			// model's node type, which is a separate value.
			if ("decision".equalsIgnoreCase(haii.getType()) || "fork".equalsIgnoreCase(haii.getType()) || "join".equalsIgnoreCase(haii.getType())) {
				continue;// 只保留任务节点
			}
			HistoryLog log = new HistoryLog();
			List<String> activeAssgines = new ArrayList<>();
			log.setStatus("ZC");// 初始化状态
			String nodeName = haii.getActivityName();
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(nodeName);
			// An activity with no matching task node in the model produces no log at all.
			if (taskNodeInfo != null) {
				log.setNodeName(nodeName);// 节点名称
				log.setNodeType(taskNodeInfo.getType());// 节点类型
				log.setDiyAssignee("");// 处理人
				log.setStartTime(haii.getStartTime());// 开始时间
				log.setEndTime(haii.getEndTime());// 结束时间
				String transCode = haii.getTransitionName();// 处理情况,因为这里存的只是线路的编码,所以还需要通过节点的信息来匹配当前流程图中的线路的名称
				log.setTransCode(transCode);
				// The name configured in the model is preferred; WfUtils.tranNameParser derives a
				// label from the code only when the model has none.
				String transName = taskNodeInfo.getTranistionName(transCode);
				if(StringUtil.isNotEmpty(transName)){
					log.setTransName(transName);
				}else{
					log.setTransName(WfUtils.tranNameParser(transCode));
				}
				// This is a provisional id; for task activities it is replaced with the history
				// task id further down.
				log.setTaskId(haii.getExecutionId());
				if (null != haii.getEndTime()) {// 结束时间不为空，说明该任务已完成
					log.setDuration(haii.getDuration());// 耗时
					log.setDurationDesc(DateUtils.getTimeDescByMS(haii.getDuration()));
				} else {// 否则，说明该任务未完成，计算耗时
					// An open activity is measured up to now, so a task started 90,000 ms ago gets
					// a duration of 90000.
					Long duration = System.currentTimeMillis() - haii.getStartTime().getTime();
					log.setDuration(duration);
					log.setDurationDesc(DateUtils.getTimeDescByMS(duration));
				}

				// The chain below sets operate (OPEN, CLOSE, CLOSEBATCH or NO) and the target
				// transition that describe how the line out of this node is drawn. An empty code
				// means the task is not finished yet.
				if (StringUtil.isEmpty(transCode)) {
					log.setOperate("NO");
					log.setTargerTransition("");
				} else if("decision".equals(taskNodeInfo.getType()) && transCode.equals("to_submit")){//当类型为decision的时候,表明是选择出口,此时需要去查找下一个节点的信息
					// Takes the chronologically following entry, so this assumes one exists; on
					// the newest entry the lookup throws IndexOutOfBoundsException.
					HistoryActivityInstanceImpl decisionNode = (HistoryActivityInstanceImpl) list.get(isAsc ? i + 1 : i - 1);
					log.setOperate("OPEN");
					if("decision".equalsIgnoreCase(decisionNode.getType())){
						log.setTargerTransition(decisionNode.getTransitionName());
					}else{
						log.setTargerTransition("to_submit");
					}
				}else if("fork".equals(taskNodeInfo.getType()) && transCode.equals("to_submit")){//当需要对多个节点进行处理时,进行字符拼接处理 
					// For a fork node, every outgoing transition is opened at once, joined like
					// "to_a,to_b".
					log.setOperate("OPEN");
					List<TransitionInfo> trans = taskNodeInfo.getTransitions();
					String[] tranNames = new String[trans.size()];
					for (Integer j = 0; j < trans.size(); j++) {
						tranNames[j] = trans.get(j).getName();
					}
					log.setTargerTransition(StringUtil.buildSplitString(tranNames, ","));
				} else if (transCode.equals("to_submit")) {//正常的普通节点,进行数据的保存
					log.setOperate("OPEN");
					log.setTargerTransition(transCode);
				} else if (transCode.equals("to_reject")) {//驳回任务,会走到指定的节点就行,此时需要将会之前的节点的信息都恢复到正常流转中去
					// logs holds only the entries handled so far: earlier ones in ascending mode,
					// later ones in descending mode. Collecting starts at the first log of the
					// reject node that is OPEN with a target; getRejectNodes is compared whole
					// against node names. From that point, every OPEN log with a target is listed
					// as a line to close.
					boolean start = false;
					String rejectNode = taskNodeInfo.getRejectNodes();
					JSONArray offLines = new JSONArray();
					for (HistoryLog nowLog : logs) {
						if(rejectNode.equals(nowLog.getNodeName()) || start){
							if(!"OPEN".equals(nowLog.getOperate())){
								continue;
							}
							if(!StringUtil.isNotEmpty(nowLog.getTargerTransition())){
								continue;
							}
							JSONObject obj = new JSONObject();
							obj.put("name", nowLog.getNodeName());
							obj.put("tran", nowLog.getTargerTransition());
							obj.put("oper", "CLOSE");
							offLines.add(obj);
							start = true;
						}
					}
					log.setOperate("CLOSEBATCH");
					log.setOffLines(offLines);
				} else if (transCode.equals("to_withdraw") || transCode.equals("to_rollback")) {
					//撤回和逐级回退,当存在可能会回退的节点,则将后面的节点都中断流程
					List<HistoryActivityInstance> descList = new ArrayList<HistoryActivityInstance>();
					// getRollBackTaskName expects newest first, so in ascending mode the copy is
					// reversed.
					for (Integer j = list.size() - 1; j >= 0; j--) {
						descList.add(list.get(isAsc ? j : list.size() - 1 - j));
					}
					// The chosen predecessor is the newest listed before-task that was left
					// normally. The line to close is the predecessor's transition into this node,
					// or "to_submit" when the predecessor is not in the model.
					String rollbackName = getRollBackTaskName(descList, taskNodeInfo.getBeforeTaskNames());
					TaskNodeInfo beforeTaskInfo = processInfo.getTaskNode(rollbackName);
					log.setOperate("CLOSE");
					if (beforeTaskInfo != null) {
						log.setTargerTransition(beforeTaskInfo.getTranistionByTo(nodeName));
					} else {
						log.setTargerTransition("to_submit");
					}
				} else if (ArrayUtils.contains(new String[] { "to_callentrust", "to_entrust",
						"to_transmit" }, transCode)) {
					// Delegation and transfer codes leave the diagram lines unchanged.
					log.setOperate("NO");
					log.setTargerTransition("");
				} else {
					log.setOperate("OPEN");
					log.setTargerTransition(transCode);
				}

				if ("task".equalsIgnoreCase(haii.getType())) {// 人工任务
					log.setTypeDesc("人工任务");
					HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
					HistoryTaskImpl historyTask = hti.getHistoryTask();
					if (null != historyTask) {
						// Status comes from SY_WFWARN and is keyed by history task id. A "YJ" on a
						// task that already has a transition code is shown as "ZC"; for example,
						// task 101 marked YJ and left by to_submit shows ZC, while an unfinished
						// task keeps YJ.
						if (warnVals.containsKey(historyTask.getId())) {
							String status = warnVals.get(historyTask.getId());
							if ("YJ".equals(status) && StringUtil.isNotEmpty(transCode)) {
								status = "ZC";
							}
							log.setStatus(status);// 状态
						}
						String userIds = StringUtil.getDefaultValue(historyTask.getAssignee(), "");
						if("PI_SYS_AUTOUSER".equals(userIds)){
							// continue skips everything below, so no log is added for this
							// activity and the circular-run tracking is not reset.
							continue;//当执行人为PI_SYS_AUTOUSER的时候,说明是自动跳过,不处理
						}
						if ("PI_SYS_AUTONODE_ASSGINE".equals(userIds)) {
							log.setAssignee("系统");
							log.setAssigneeCode("PI_SYS_AUTONODE_ASSGINE");
						} else {
							// With several comma-separated ids, the user names are joined with
							// "<br/>". Ids with no matching user are left out of the names but
							// kept in assigneeCode. While the task is unfinished, each id is
							// counted as an active assignee.
							String[] userIdArray = userIds.split(",");
							if (userIdArray.length > 1) {
								log.setAssigneeCode(userIds);
								List<DynaBean> users = new ArrayList<DynaBean>();
								for (String uId : userIdArray) {
									DynaBean u = userManager.getUserById(uId);
									if (u != null) {
										users.add(u);
									}
									if(StringUtil.isEmpty(log.getTransCode())){
										activeAssgines.add(uId);
									}
								}
								String[] userNames = new String[users.size()];
								for (Integer j = 0; j < users.size(); j++) {
									userNames[j] = users.get(j).getStr("USERNAME");
								}
								log.setAssignee(StringUtil.buildSplitString(userNames, "<br/>"));
							} else {
								if(StringUtil.isNotEmpty(userIds)){
									if(StringUtil.isEmpty(log.getTransCode())){
										activeAssgines.add(userIds);
									}
									DynaBean user = userManager.getUserById(userIds);
									if (null != user) {
										log.setAssignee(user.getStr("USERNAME"));
										log.setAssigneeCode(userIds);
									} else {
										log.setAssignee("未知用户");
										log.setAssigneeCode(userIds);
									}
								} else {
									// When the history holds no assignee, the live task's assignee
									// is used. If there is no live task or it has no assignee, the
									// assignee stays unset.
									Task task = taskService.getTask(historyTask.getId());
									if(null != task){
										userIds = task.getAssignee();
										if(StringUtil.isNotEmpty(userIds)){
											if(StringUtil.isEmpty(log.getTransCode())){
												activeAssgines.add(userIds);
											}
											DynaBean user = userManager.getUserById(userIds);
											if (null != user) {
												log.setAssignee(user.getStr("USERNAME"));
												log.setAssigneeCode(userIds);
											}
										}
									}
								}
							}
						}
						log.setTaskId(historyTask.getId());
						// One query object is reused for every task; only the task id filter is
						// reset before each list call.
						detailQuery.taskId(historyTask.getId());
						List<HistoryDetail> details = detailQuery.list();
						// For an unfinished auto-joint node with more than one assignee, the label
						// is shown in one of two cases: no joint source is configured, or the
						// predecessor found by getRollBackTaskName is listed in the joint source.
						if(("joint".equals(taskNodeInfo.getType())) && (taskNodeInfo.getAutoJoint()) && StringUtil.isEmpty(log.getTransCode()) && StringUtil.isNotEmpty(log.getAssigneeCode()) && log.getAssigneeCode().split(",").length>1){
							List<HistoryActivityInstance> descList = new ArrayList<HistoryActivityInstance>();
							for (Integer j = list.size() - 1; j >= 0; j--) {
								descList.add(list.get(isAsc ? j : list.size() - 1 - j));
							}
							String rollbackName = getRollBackTaskName(descList, taskNodeInfo.getBeforeTaskNames());
							//未配置来源节点，或上一节点属于配置的来源节点时，显示任务分发中
							if(StringUtil.isEmpty(taskNodeInfo.getJointSource()) || ( StringUtil.isNotEmpty(taskNodeInfo.getJointSource()) && ArrayUtils.contains(taskNodeInfo.getJointSource().split(","), rollbackName))){
								log.setDiyAssignee("任务分发中");
							}
						}
						if ("countersign".equals(taskNodeInfo.getType())) {//会签的历史信息,拼接显示
							// Countersign comments start as the header of an HTML table. Messages
							// are appended after it, and the whole value is replaced below if any
							// JSON comments exist.
							StringBuffer countersignTitle = new StringBuffer();
							countersignTitle.append("<table width=100% border=0 style=\"text-align:center;border-collapse:collapse;border-spacing:0;\">");
							countersignTitle.append("<tr style=\"background:#cccccc;font-weight:bold;\">");
							countersignTitle.append("<td>执行人</td>");
							countersignTitle.append("<td>处理状态</td>");
							countersignTitle.append("<td>意见</td>");
							countersignTitle.append("<td>执行时间</td>");
							countersignTitle.append("</tr>");
							log.setComments(countersignTitle.toString());
						}
						List<String> jsonComments = new ArrayList<>();
						List<String> roundComments = new ArrayList<>();
						Boolean clearActiveAssgine = false;//存在处理意见时,先清空一次当前处理人
						for (HistoryDetail detail : details) {
							if (detail instanceof HistoryCommentImpl) {
								HistoryCommentImpl comments = (HistoryCommentImpl) detail;
								// Messages whose user id ends in "_ROUND" are kept apart in
								// roundComments and never reach the main comments.
								if(StringUtil.isNotEmpty(comments.getUserId()) && comments.getUserId().endsWith("_ROUND")){
									String msgInfo = comments.getMessage().trim();
									roundComments.add(msgInfo);
									continue;
								}
								log.setComments(log.getComments() + comments.getMessage().trim() + "");
								String msgInfo = comments.getMessage().trim();
								// The first JSON message with a doType discards the assignee-based
								// active list. After that, only messages with doType "no" add
								// their userId, or their assgineId as a fallback. For example,
								// {doType:yes,userId:u1} followed by {doType:no,userId:u2} leaves
								// [u2].
								if(StringUtil.isNotEmpty(msgInfo) && msgInfo.startsWith("{")){
									JSONObject msgObj = JSONObject.fromObject(msgInfo);
									if(msgObj.containsKey("doType")){
										if(!clearActiveAssgine){
											activeAssgines = new ArrayList<String>();
											clearActiveAssgine = true;
										}
										if("no".equals(msgObj.getString("doType"))){
											if(msgObj.containsKey("userId")){
												activeAssgines.add(msgObj.getString("userId"));
											}else if(msgObj.containsKey("assgineId")){
												activeAssgines.add(msgObj.getString("assgineId"));
											}
										}
									}
									jsonComments.add(msgObj.toString());
								}
							}
						}
						// When JSON comments exist, countersign output becomes a JSON array of
						// them; otherwise the HTML table is closed. For batchtask the array is
						// always built, giving "[]" when there are none.
						if ("countersign".equals(taskNodeInfo.getType())) {
							if(jsonComments.size()>0){
								log.setComments("[" + StringUtil.buildSplitString(ArrayUtils.getArray(jsonComments), ",") + "]");
							}else{
								log.setComments(log.getComments() + "</table>");
							}
						} else if("batchtask".equals(taskNodeInfo.getType())){
							log.setComments("[" + StringUtil.buildSplitString(ArrayUtils.getArray(jsonComments), ",") + "]");
						}
						// Only the first round message is tested. If it starts with "{", all round
						// messages are joined raw as JSON objects; otherwise each one is added as
						// a JSON string element.
						if (roundComments.size() > 0 && roundComments.get(0).startsWith("{")) {
							log.setRoundComments("[" + StringUtil.buildSplitString(ArrayUtils.getArray(roundComments), ",") + "]");
						} else if(roundComments.size() > 0){
							JSONArray msgInfos = new JSONArray();
							for (String rc : roundComments) {
								msgInfos.add(rc);
							}
							log.setRoundComments(msgInfos.toString());
						}
						// Attachments are read from the plain task-id key and default to "[]" when
						// that key holds no content.
						if(commentMaps.containsKey(historyTask.getId())){
							log.setCommentDetailId("");
							log.setFileVals(StringUtil.getDefaultValue(commentValMaps.get(historyTask.getId()), "[]"));
						}
					}
				} else if ("decision".equalsIgnoreCase(haii.getType())) {// 判断执行
					log.setTypeDesc("判断执行");
				}

				// This applies only to the chronologically last activity, which is index size-1
				// when ascending and 0 when descending, and only if that activity produced a log.
				// Its end time and duration then come from the ended process instance.
				if ("SUSPEND".equals(audFlag) && i == (isAsc ? list.size() - 1 : 0)) {// 需要特殊处理
					HistoryProcessInstanceQuery piQuery = historyService.createHistoryProcessInstanceQuery();
					processInstance = piQuery.processInstanceId(piid).uniqueResult();
					log.setEndTime(processInstance.getEndTime());
					// 耗时
					Long duration = log.getEndTime().getTime() - log.getStartTime().getTime();
					log.setDuration(duration);
					log.setDurationDesc(DateUtils.getTimeDescByMS(duration));
				}
				// Fork and join model nodes show no type description.
				if (ArrayUtils.contains(new String[] { "fork", "join" }, taskNodeInfo.getType())){
					log.setTypeDesc("");
				}
				// Trace: the first log of circular node A gets rowspan 1 and lands at position n.
				// The second A gets -1, index becomes 2, and logs.get(n+1-1) sets the first log to
				// 2. A third A sets the first log to 3. Any logged non-circular node ends the run.
				if("circular".equals(taskNodeInfo.getType())){
					if(StringUtil.isNotEmpty(circularName) && circularName.equals(taskNodeInfo.getName())){
						index++;
						log.setTaskRowspan(-1);
						logs.get(logs.size() - (index - 1)).setTaskRowspan(index);
					}else{
						circularName = taskNodeInfo.getName();
						index = 1;
						log.setTaskRowspan(index);
					}
				}else{
					index = 0;
					circularName = "";
				}
				// Status values other than ZC, YJ and YQ leave statusName unset.
				if("ZC".equals(log.getStatus())){
					log.setStatusName("<span style=\"color:green;\">正常</span>");
				} else if ("YJ".equals(log.getStatus())) {
				    log.setStatusName("<span style=\"color:#F97300;\">预警</span>");
				} else if ("YQ".equals(log.getStatus())) {
					log.setStatusName("<span style=\"color:#D60000;\">延期</span>");
				}
				// The process-level flags choose whether the status and time columns are shown,
				// through inline CSS.
				if(processInfo.getHistoryStatus()){
					log.setStatusStyle("display:;");
				}else{
					log.setStatusStyle("display:none;");
				}
				if(processInfo.getHistoryTime()){
					log.setTimeStyle("display:;");
				}else{
					log.setTimeStyle("display:none;");
				}
				log.setActiveAssignee(StringUtil.buildSplitString(ArrayUtils.getArray(activeAssgines), ","));
				logs.add(log);
			} 
		}
		//流程已结束，有开始没结束，但是SUSPEND也是结束，这个地方需要手动判断
		if ("SUSPEND".equals(audFlag)) {
			HistoryLog log = new HistoryLog();
			processInstance = historyService.createHistoryProcessInstanceQuery().processInstanceId(piid).uniqueResult();
			String state = processInstance.getState();
			// The state holds "userId#comments". The comments are everything after the first '#',
			// so "a#b#c" gives user "a" and comments "b#c".
			String[] stateArray = state.split("#");
			String userId = stateArray[0];
			String comments = "";
			if(stateArray.length>1){
				comments = state.substring(userId.length()+1);
			}
			log.setStatus("ZC");
			log.setStatusName("<span style=\"color:green;\">正常</span>");
			log.setTransName("流程作废");
			log.setTransCode("to_ended");
			log.setComments(comments);
			log.setDiyAssignee("");
			log.setNodeName(processInstance.getEndActivityName());// 节点名称
			log.setNodeType("task");// 人工任务
			log.setStartTime(processInstance.getStartTime());// 开始时间
			log.setEndTime(processInstance.getEndTime());// 结束时间
			// 耗时
			Long duration = log.getEndTime().getTime() - log.getStartTime().getTime();
			log.setDuration(duration);
			log.setDurationDesc(DateUtils.getTimeDescByMS(duration));
			// 执行人,获取执行人名称
			DynaBean user = userManager.getUserById(userId);
			if (user != null) {
				log.setAssignee(user.getStr("USERNAME"));// 执行人
				// Unlike task logs, assigneeCode here is the user's USERCODE rather than the id.
				log.setAssigneeCode(user.getStr("USERCODE"));// 执行人编码
			}
			if(processInfo.getHistoryStatus()){
				log.setStatusStyle("display:;");
			}else{
				log.setStatusStyle("display:none;");
			}
			if(processInfo.getHistoryTime()){
				log.setTimeStyle("display:;");
			}else{
				log.setTimeStyle("display:none;");
			}
			logs.add(log);
		}
		return logs;
	}
	
	@Override
	public String getRollBackTaskName(List<HistoryActivityInstance> list, String rollbackTaskName) {
		String[] tranCodes = new String[]{"to_callentrust","to_entrust","to_reject","to_transmit","to_withdraw","to_rollback"};
		String[] arrayTaskNames = rollbackTaskName.split(",");
		if(arrayTaskNames.length <= 1){
			return rollbackTaskName;
		}
		for (HistoryActivityInstance historyActivityInstance : list) {
			if(ArrayUtils.contains(arrayTaskNames, historyActivityInstance.getActivityName()) && !ArrayUtils.contains(tranCodes, ((HistoryActivityInstanceImpl)historyActivityInstance).getTransitionName())){
				rollbackTaskName = historyActivityInstance.getActivityName();
				break;
			}
		}
		return rollbackTaskName;
	}
	
	@Override
	public String getRejectTaskName(List<HistoryActivityInstance> list, String rejectNodes) {
		String[] tranCodes = new String[]{"to_callentrust","to_reject","to_entrust","to_transmit","to_withdraw","to_rollback"};
		String[] arrayTaskNames = rejectNodes.split(",");
		if(arrayTaskNames.length <= 1){
			return rejectNodes;
		}
		for (HistoryActivityInstance historyActivityInstance : list) {
			if(ArrayUtils.contains(arrayTaskNames, historyActivityInstance.getActivityName()) && !ArrayUtils.contains(tranCodes, ((HistoryActivityInstanceImpl)historyActivityInstance).getTransitionName())){
				rejectNodes = historyActivityInstance.getActivityName();
				break;
			}
		}
		return rejectNodes;
	}
	
	@Override
	public ReturnSubmitInfo getReturnSubmitInfo(List<HistoryActivityInstance> list, TaskNodeInfo taskNodeInfo) {
		ReturnSubmitInfo returnSubmitInfo = new ReturnSubmitInfo();
		String[] backCodes = new String[]{"to_reject","to_rollback"};
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			HistoryActivityInstance historyActivityInstance = list.get(i);
			if("ENTRUST_TRANSMIT_TASK".equals(historyActivityInstance.getActivityName())){
				continue;
			}
			if(taskNodeInfo.getName().equals(historyActivityInstance.getActivityName()) && StringUtil.isEmpty(((HistoryActivityInstanceImpl)historyActivityInstance).getTransitionName())){
				index = i;
			}else{
				if(index != -1 && !taskNodeInfo.getName().equals(historyActivityInstance.getActivityName())){
					String tranName = ((HistoryActivityInstanceImpl)historyActivityInstance).getTransitionName();
					if(!ArrayUtils.contains(backCodes, tranName)){
						break;
					}else{
						if("to_reject".equals(tranName) && taskNodeInfo.getRejectSubmit()){
							HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) historyActivityInstance;
							HistoryTaskImpl historyTask = hti.getHistoryTask();
							returnSubmitInfo.setReturnTaskName(historyActivityInstance.getActivityName());
							returnSubmitInfo.setReturnAssgineId(historyTask.getAssignee());
							return returnSubmitInfo;
						} else if("to_rollback".equals(tranName) && taskNodeInfo.getReutrnSubmit()) {
							HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) historyActivityInstance;
							HistoryTaskImpl historyTask = hti.getHistoryTask();
							returnSubmitInfo.setReturnTaskName(historyActivityInstance.getActivityName());
							returnSubmitInfo.setReturnAssgineId(historyTask.getAssignee());
							return returnSubmitInfo;
						}
					}
				}
			}
		}
		return returnSubmitInfo;
	}
	
	@Override
	public RollbackInfo buildRollBackInfo(List<HistoryActivityInstance> list, String rollbackTaskName) {
		RollbackInfo rollbackInfo = new RollbackInfo();
		String[] tranCodes = new String[]{"to_callentrust","to_reject","to_entrust","to_transmit","to_withdraw","to_rollback"};
		for (int i = 0; i < list.size(); i++) {
			HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) list.get(i);
			if ("task".equalsIgnoreCase(haii.getType())) {
				if(rollbackTaskName.equals(haii.getActivityName()) && !ArrayUtils.contains(tranCodes, haii.getTransitionName())){
					HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
					HistoryTaskImpl historyTask = hti.getHistoryTask();
					rollbackInfo.setRollbackAssignee(historyTask.getAssignee());
					rollbackInfo.setRollbackTaskName(rollbackTaskName);
					rollbackInfo.setRollbackTaskId(historyTask.getId());
					break;
				}
			}
		}
		return rollbackInfo;
	}
	
	@Override
	public String checkJumpRejectInfo(List<HistoryActivityInstance> list, Task task) {
		String rejectName = "";
		for (int i = 0; i < list.size(); i++) {
			HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) list.get(i);
			if(StringUtil.isEmpty(haii.getTransitionName()) && task.getName().equals(haii.getActivityName())){
				boolean jumpTask = false;
				for (int j = 0; j < list.size(); j++) {
					HistoryActivityInstanceImpl jumpHaii = (HistoryActivityInstanceImpl) list.get(j);
					if((jumpHaii.getActivityName().equals("JUMP_TASK") || jumpHaii.getActivityName().equals("ALLOT_TASK")) && ("to_" + task.getName()).equals(jumpHaii.getTransitionName())){
						jumpTask = true;
						break;
					}
				}
				if(jumpTask){
					for (int j = 0; j < list.size(); j++) {
						HistoryActivityInstanceImpl jumpHaii = (HistoryActivityInstanceImpl) list.get(j);
						if ("task".equalsIgnoreCase(jumpHaii.getType())) {
							if("to_jump".equals(jumpHaii.getTransitionName()) || "to_allot".equals(jumpHaii.getTransitionName())){
								rejectName = jumpHaii.getActivityName();
								break;
							}
						}
					}
				}
				if(StringUtil.isNotEmpty(rejectName)){
					return rejectName;
				}
			}
		}
		return rejectName;
	}
	
	@Override
	public RejectInfo buildRejectInfo(List<HistoryActivityInstance> list,String rejectTaskName) {
		RejectInfo rejectVo = new RejectInfo();
		String[] tranCodes = new String[]{"to_callentrust","to_reject","to_entrust","to_transmit","to_withdraw","to_rollback"};
		for (int i = 0; i < list.size(); i++) {
			HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) list.get(i);
			if ("task".equalsIgnoreCase(haii.getType())) {
				if(rejectTaskName.equals(haii.getActivityName()) && !ArrayUtils.contains(tranCodes, haii.getTransitionName())){
					HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
					HistoryTaskImpl historyTask = hti.getHistoryTask();
					rejectVo.setRejectAssignee(historyTask.getAssignee());
					rejectVo.setRejectTaskName(rejectTaskName);
					rejectVo.setRejectTaskId(historyTask.getId());
					break;
				}
			}
		}
		return rejectVo;
	}

	@Override
	public WithdrawInfo buildWithdrawInfo(List<HistoryActivityInstance> list, String rollbackTaskName) {
		String[] tranCodes = new String[]{"to_callentrust","to_entrust","to_reject","to_transmit","to_withdraw","to_rollback"};
		WithdrawInfo withdrawInfo = new WithdrawInfo();
		for (int i = 0; i < list.size(); i++) {
			HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) list.get(i);
			if ("task".equalsIgnoreCase(haii.getType())) {
				if(rollbackTaskName.equals(haii.getActivityName()) && !ArrayUtils.contains(tranCodes, haii.getTransitionName())){
					HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
					HistoryTaskImpl historyTask = hti.getHistoryTask();
					withdrawInfo.setWithdrawAssignee(historyTask.getAssignee());
					withdrawInfo.setWithdrawTaskId(historyTask.getId());
					withdrawInfo.setWithdrawTaskName(rollbackTaskName);
					break;
				}
			}
		} 
		return withdrawInfo;
	}

	@Override
	public List<HistoryActivityInstance> getTaskHistoryLog(String piid) {
		HistoryActivityInstanceQuery actQuery = historyService.createHistoryActivityInstanceQuery();
		actQuery.processInstanceId(piid);
		// Newest first, which is the order in which the first-match scans above pick the most
		// recent activity.
		actQuery.orderDesc("startTime");
		List<HistoryActivityInstance> list = actQuery.list();
		return list;
	}

	@Override
	public String buildRollBackTaskName(DynaBean taskInfo) {
		// The task rows are sorted by SY_ORDERINDEX descending, and the row after the match is
		// returned. With indexes 3, 2, 1 for C, B, A, asking for B gives A. The result is null
		// when the match is last or there is no match.
		List<DynaBean> tasks = serviceTemplate.selectList("JE_CORE_TASKINFO", " and TASKINFO_PROCESSINFO_ID='"
						+ StringUtil.escapeSql(taskInfo.getStr("TASKINFO_PROCESSINFO_ID")) + "' and TASKINFO_TASKTYPE='" + "task" + "' ORDER BY SY_ORDERINDEX DESC");
		String beforeTaskName = null;
		for (int i = 0; i < tasks.size(); i++) {
			DynaBean task = tasks.get(i);
			if(task.getStr("TASKINFO_TASKNAME").equals(taskInfo.getStr("TASKINFO_TASKNAME"))){
				DynaBean beforeTask = i + 1 < tasks.size() ? tasks.get(i+1) : null;
				if(beforeTask != null){
					beforeTaskName = beforeTask.getStr("TASKINFO_TASKNAME");
				}
				break;
			}
		}
		return beforeTaskName;
	}

	@Override
	public String buildEndTaskName(String processInfoId) {
		// Returns the name of the process's end-type row, or null when there is none.
		DynaBean taskInfo = serviceTemplate.selectOne("JE_CORE_TASKINFO", " and TASKINFO_PROCESSINFO_ID='" + StringUtil.escapeSql(processInfoId) + "' and TASKINFO_TASKTYPE='" + "end" + "'");
		if(taskInfo == null){
			return null;
		}
		return taskInfo.getStr("TASKINFO_TASKNAME");
	}

	@Override
	public String buildFirstTaskName(String processInfoId) {
		// Rows are sorted by ascending SY_ORDERINDEX and the loop stops after the first one. The
		// result is "" when the process has no task rows.
		List<DynaBean> tasks = serviceTemplate.selectList("JE_CORE_TASKINFO", " and TASKINFO_PROCESSINFO_ID='" + StringUtil.escapeSql(processInfoId) + "' and TASKINFO_TASKTYPE='" + "task" + "' ORDER BY SY_ORDERINDEX");
		String firstTaskName = "";
		for (DynaBean task : tasks) {
			firstTaskName = task.getStr("TASKINFO_TASKNAME");
			break;
		}
		return firstTaskName;
	}

	@Override
	public String getProcessEndName(String piid) {
		// The process instance must exist in history, because uniqueResult is dereferenced
		// directly.
		return historyService.createHistoryProcessInstanceQuery().processInstanceId(piid).uniqueResult().getEndActivityName();
	}
	
}
