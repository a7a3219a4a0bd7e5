package com.je.wf.service;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryComment;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.history.model.HistoryCommentImpl;
import org.jbpm.pvm.internal.task.ParticipationImpl;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfTaskJobManager")
public class WfTaskJobManagerImpl implements WfTaskJobManager{
	
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private TaskService taskService;
	@Autowired
	private ExecutionService executionService;
	@Override
	public void doProcessLog(ProcessInfo processInfo,DynaBean dynaBean) {
		// Writes one JE_CORE_PROCESSLOG row that records the end of a process, using the process
		// info and the business record's SY_* fields.
		DynaBean processLog=new DynaBean("JE_CORE_PROCESSLOG", false);
		processLog.set("$PK_CODE$", "JE_CORE_PROCESSLOG");
		processLog.set("PROCESSLOG_PROCESSNAME", processInfo.getProcessName());
		processLog.set("PROCESSLOG_PROCESSKEY", processInfo.getProcessKey());
		// The end time is the moment the log row is written.
		processLog.set("PROCESSLOG_ENDTIME", DateUtils.formatDateTime(new Date()));
		processLog.set("PROCESSLOG_FUNCNAME", processInfo.getFuncName());
		processLog.set("PROCESSLOG_FUNCCODE", processInfo.getFuncCode());
		processLog.set("PROCESSLOG_PIID", dynaBean.getStr("SY_PIID"));
		processLog.set("PROCESSLOG_PDID", processInfo.getProcessDefinitionId());
		processLog.set("PROCESSLOG_TABLECODE", processInfo.getTableCode());
		processLog.set("PROCESSLOG_PKVALUE", dynaBean.getPkValue());
		processLog.set("PROCESSLOG_AUDFLAG", dynaBean.getStr("SY_AUDFLAG"));
		processLog.set("SY_PREAPPROVUSERNAMES", dynaBean.getStr("SY_PREAPPROVUSERNAMES"));
		processLog.set("SY_APPROVEDUSERNAMES", dynaBean.getStr("SY_APPROVEDUSERNAMES"));
		processLog.set("SY_STARTEDUSERNAME", dynaBean.getStr("SY_STARTEDUSERNAME"));
		processLog.set("SY_STARTEDUSER", dynaBean.getStr("SY_STARTEDUSER"));
		processLog.set("SY_APPROVEDUSERS", dynaBean.getStr("SY_APPROVEDUSERS"));
		processLog.set("SY_PREAPPROVUSERS", dynaBean.getStr("SY_PREAPPROVUSERS"));
		// Fills the standard creation fields before the row is inserted.
		serviceTemplate.buildModelCreateInfo(processLog);
		Map<String, Object> values=buildTemplateValues(processInfo, dynaBean);
		// The configured display template is filled in with the template values. Without a
		// configuration, a fixed "process ended" message with the process name is used.
		if(StringUtil.isNotEmpty(processInfo.getDisplayConfigInfo())){
			processLog.set("PROCESSLOG_CONTEXT", StringUtil.parseKeyWord(processInfo.getDisplayConfigInfo(), values.entrySet()));
		}else{
			processLog.set("PROCESSLOG_CONTEXT", "流程【"+processInfo.getProcessName()+"】已结束");
		}
		serviceTemplate.insert(processLog);
	}
	
	/**
	 * Rebuilds the current task's assignees, subtasks, handled flags and comments from the
	 * PI_HISTORY variable, depending on the node type. Current assignee ids are appended to
	 * nowAssgineIds. Pending users may be added to preapprovInfo as id to name. For batch nodes, a
	 * summary of the form activity(names) is appended to taskMsgs.
	 */
	public void doHistoryTask(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskImpl  task,EndUser currentUser,DynaBean dynaBean,List<String> taskMsgs,Map<String, String> preapprovInfo) {
		//### 获取流程历史信息
		String piid = dynaBean.getStr("SY_PIID");
		// The process history is stored as a JSON string in the process variable PI_HISTORY. If it
		// is missing or empty, the method returns before any task, participant or comment is
		// touched.
		String historyStr=(String) executionService.getVariable(piid, "PI_HISTORY");
		if(StringUtil.isEmpty(historyStr)) {
			return;
		}
		JSONObject history=JSONObject.fromObject(historyStr);
		// History is keyed by activity name. If there is no entry for this task's activity,
		// nothing is rebuilt and the task keeps its current assignees.
		if(!history.containsKey(task.getActivityName())) {
			return;
		}
		JSONObject taskHistory=history.getJSONObject(task.getActivityName());
		JSONArray assgines=taskHistory.getJSONArray("assgines");
		
		String[] userIds=new String[assgines.size()];
		String[] userNames=new String[assgines.size()];
		List<String> nowAssgineIds=new ArrayList<String>();
		
		for(int i=0;i<assgines.size();i++) {
			JSONObject obj=assgines.getJSONObject(i);
			userIds[i]=obj.getString("id");
			userNames[i]=obj.getString("text");
		}
		
		//## 批量任务环节
		if("batchtask".equals(taskNodeInfo.getType())) {
			//读取批量信息
			JSONObject batchInfos= taskHistory.getJSONObject("batchInfos");
			JSONArray historys=taskHistory.getJSONArray("historys");
			
			String lastAssgineId="";
			String[] assgineUserIds=new String[historys.size()];
			List<String> nowTaskAssgineIds=new ArrayList<String>();
			List<String> nowTaskAssgineNames=new ArrayList<String>();
			
			Map<String,JSONObject> yesAssgines=new HashMap<String,JSONObject>();
			for(int i=0;i<historys.size();i++) {
				JSONObject obj=historys.getJSONObject(i);
				String userId=obj.getString("assgineId");
				String userName=obj.getString("assgine");
				String doType=obj.getString("doType");
				//处理情况,如果为no则表示没有处理
				if("no".equals(doType)) {
					//如果按顺序处理,只取第一个未处理人
					if(batchInfos.getBoolean("sort")) {
						// In ordered batch handling, only the first pending ("no") entry becomes
						// the current assignee. lastAssgineId is set once, so later pending
						// entries are recorded as task participants but not as current assignees.
						if(StringUtil.isEmpty(lastAssgineId)) {
							lastAssgineId=userId;
							nowAssgineIds.add(lastAssgineId);
							nowTaskAssgineIds.add(userId);
							nowTaskAssgineNames.add(userName);
						}
					}else {
						//不按顺序处理则全部放入
						nowAssgineIds.add(userId);
						nowTaskAssgineIds.add(userId);
						nowTaskAssgineNames.add(userName);
						preapprovInfo.put(userId, userName);
					}
				}else {
					if(batchInfos.getBoolean("sort")) {
						// While lastAssgineId is still empty, every handled entry comes before the
						// first pending one. Those users are therefore also reported in
						// preapprovInfo.
						if(StringUtil.isEmpty(lastAssgineId)) {
							nowTaskAssgineIds.add(userId);
							nowTaskAssgineNames.add(userName);
							preapprovInfo.put(userId, userName);
						}else {
							nowTaskAssgineIds.add(userId);
							nowTaskAssgineNames.add(userName);
						}
					}else {
						nowTaskAssgineIds.add(userId);
						nowTaskAssgineNames.add(userName);
					}
					yesAssgines.put(userId+"_"+"batchtask", obj);
				}
				// The slot order follows historys, and createSubTask receives the users in that
				// order. In the countersign branch, a non-"user" entry leaves its slot null.
				assgineUserIds[i]=userId;
			}
			
			//执行创建子任务
			Set<Task> subTasks=createSubTask(task,assgineUserIds, "client", "batchtask", new HashSet<String>(), null, null);
			
			for (Task childTask : subTasks) {
				// One empty comment is added per subtask. Each comment with an empty user id is
				// filled in later from the history entries, in order.
				taskService.addTaskComment(task.getId(), "");
				TaskImpl subTaskImpl=(TaskImpl) childTask;
				if(yesAssgines.containsKey(subTaskImpl.getAssignee())) {
					JSONObject obj=yesAssgines.get(subTaskImpl.getAssignee());
					subTaskImpl.setFormResourceName(obj.getString("doType"));
					subTaskImpl.setDuedate(new Date());
					subTaskImpl.setDescription(obj.getString("msg"));
				}
			}
			
			//获取流转记录
			List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
			//获取审批人
			Set<ParticipationImpl> parts=task.getAllParticipants();
			List<String> handlerIds=new ArrayList<String>();
			for (ParticipationImpl part : parts) {
				// Group participations are skipped, so only direct user participations can be
				// marked as handled.
				if(!StringUtil.isEmpty(part.getGroupId())) {
					continue;
				}
				if(yesAssgines.containsKey(part.getUserId()+"_"+"batchtask")) {
					handlerIds.add(part.getId());
				}
			}
			
			// The UPDATE runs only when at least one participation matched, so the IN list is
			// never empty.
			if(handlerIds.size()>0) {
				pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_ IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(handlerIds))+")");
			}
			
			// index advances only for comments with an empty user id. Comments that already carry
			// a user are left alone and consume no history entry.
			int index=0;
			for (HistoryComment historyComment : historyComments) {
				HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl) historyComment;
				String userId=historyComment.getUserId();
				if(StringUtil.isEmpty(userId)) {
					JSONObject obj=historys.getJSONObject(index); 
					historyCommentImpl.setTime(new Date());
					// The user id is given a "_batchtask" suffix, the same form used for the
					// yesAssgines keys.
					historyCommentImpl.setUserId(obj.getString("assgineId")+"_"+"batchtask");
					historyCommentImpl.setMessage(obj.toString());
					index++;
				}
			}
			
			//修改当前任务的参与人
			taskService.assignTask(task.getId(), StringUtil.buildSplitString(ArrayUtils.getArray(nowTaskAssgineIds), ","));
			//收集审批名称
			taskMsgs.add(task.getActivityName()+"("+StringUtil.buildSplitString(ArrayUtils.getArray(nowTaskAssgineNames), ",")+")");
		}else if("countersign".equals(taskNodeInfo.getType())) {//## 会签环节
			JSONObject countersignInfos=taskHistory.getJSONObject("countersignInfos");
			JSONArray historys=taskHistory.getJSONArray("historys");
			
			String lastAssgineId="";
			String[] assgineUserIds=new String[historys.size()];
			List<String> noAssgineIds=new ArrayList<String>();
			List<String> noAssgineNames=new ArrayList<String>();
			
			Map<String,JSONObject> yesAssgines=new HashMap<String,JSONObject>();
			for(int i=0;i<historys.size();i++) {
				JSONObject obj=historys.getJSONObject(i);
				String type=obj.getString("type");
				if("user".equals(type)) {
					String userName=obj.getString("user");
					String userId=obj.getString("userId");
					String doType=obj.getString("doType");
					if("no".equals(doType)) {//如果等于no
						// With countersignOrder set, only the first pending signer becomes the
						// current assignee, matching the ordered batch rule above.
						if(countersignInfos.getBoolean("countersignOrder")) {
							if(StringUtil.isEmpty(lastAssgineId)) {//按顺序会签只取第一个未处理人
								lastAssgineId=userId;
								nowAssgineIds.add(lastAssgineId);
								noAssgineIds.add(userId);
								noAssgineNames.add(userName);
							}
						}else {
							nowAssgineIds.add(userId);
							noAssgineIds.add(userId);
							noAssgineNames.add(userName);
						}
					}
					else {
						yesAssgines.put(userId+"_"+"countersign", obj);
					}
					// Only entries of type "user" fill a slot in assgineUserIds or affect the
					// assignee lists.
					assgineUserIds[i]=userId;
				}
			}
			
			Set<Task> subTasks=createSubTask(task,assgineUserIds, "viewer", "countersign", new HashSet<String>(), null, null);
			taskService.addTaskComment(task.getId(), "");
			
			for (Task childTask : subTasks) {
				taskService.addTaskComment(task.getId(), "");
				TaskImpl subTaskImpl=(TaskImpl) childTask;
				if(yesAssgines.containsKey(subTaskImpl.getAssignee())) {
					JSONObject obj=yesAssgines.get(subTaskImpl.getAssignee());
					subTaskImpl.setFormResourceName(obj.getString("doType"));
					subTaskImpl.setDuedate(new Date());
					subTaskImpl.setDescription(obj.getString("msg"));
				}
			}
			
			//获取流转记录
			List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
			//获取审批人
			Set<ParticipationImpl> parts=task.getAllParticipants();
			List<String> handlerIds=new ArrayList<String>();
			for (ParticipationImpl part : parts) {
				// Only participations whose group id is "countersign" are considered when marking
				// handled signers.
				if("countersign".equals(part.getGroupId())) {
					if(yesAssgines.containsKey(part.getUserId()+"_"+"countersign")) {
						handlerIds.add(part.getId());
					}
				}
			}
			
			if(handlerIds.size()>0) {
				pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_ IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(handlerIds))+")");
			}
			int index=0;
			for (HistoryComment historyComment : historyComments) {
				HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl) historyComment;
				String userId=historyComment.getUserId();
				if(StringUtil.isEmpty(userId)) {
					JSONObject obj=historys.getJSONObject(index); 
					historyCommentImpl.setTime(new Date());
					// The restored comment carries the signer's id with a "_countersign" suffix.
					historyCommentImpl.setUserId(obj.getString("userId")+"_"+"countersign");
					historyCommentImpl.setMessage(obj.toString());
					index++;
				}
			}
			//修改当前任务的参与人
			taskService.assignTask(task.getId(), StringUtil.buildSplitString(ArrayUtils.getArray(noAssgineIds), ","));
		}else {
			//指定审批人到任务上
			taskService.assignTask(task.getId(), StringUtil.buildSplitString(userIds, ","));
			for (String userId: userIds) {
				nowAssgineIds.add(userId);
			}
		}
		
		//处理传阅人
		if(taskNodeInfo.getRoundInfos().size()>0) {
			JSONArray rounds=taskHistory.getJSONArray("rounds");
			
			String[] roundUserIds=new String[rounds.size()];
			String[] sourceUserIds=new String[rounds.size()];
			Map<String,JSONObject> yesRounds=new HashMap<String,JSONObject>();
			
			for(int i=0;i<rounds.size();i++) {
				JSONObject obj=rounds.getJSONObject(i);
				String userId=obj.getString("userId");
				String sourceUser=obj.getString("sourceUser");
				String doType=obj.getString("doType");
				roundUserIds[i]=userId;
				sourceUserIds[i]=sourceUser;
				// A pending circulation recipient becomes a current assignee and is added to
				// preapprovInfo under that recipient's id.
				if("no".equals(doType)) {
					nowAssgineIds.add(userId);
					preapprovInfo.put(userId, obj.getString("user"));
				}else {
					// The key is sourceUser_userId_ROUND. For example, source "a" and user "b"
					// give "a_b_ROUND", which is matched against participations further down.
					yesRounds.put(sourceUser+"_"+userId+"_"+"ROUND", obj);
				}
			}
			
			//创建新的任务
			Set<Task> subTasks=createSubTask(task,roundUserIds, "viewer", "ROUND", new HashSet<String>(), currentUser, sourceUserIds);
			
			for (Task childTask : subTasks) {
				taskService.addTaskComment(task.getId(), "");
				TaskImpl subTaskImpl=(TaskImpl) childTask;
				if(yesRounds.containsKey(subTaskImpl.getAssignee())) {
					JSONObject obj=yesRounds.get(subTaskImpl.getAssignee());
					subTaskImpl.setFormResourceName("to_takeround");
					subTaskImpl.setDuedate(new Date());
					subTaskImpl.setDescription(obj.getString("msg"));
				}
			}
			
			//获取当前任务的流转记录
			List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
			//获取审批人
			Set<ParticipationImpl> parts=task.getAllParticipants();
			List<String> handlerIds=new ArrayList<String>();
			for (ParticipationImpl part : parts) {
				String userId=part.getUserId();
				// A circulation participant id in the form source_user is split: the part before
				// the first underscore becomes the group id and the part after it becomes the user
				// id. For example, "a_b" gives group "a" and user "b". The key built from them
				// then matches the yesRounds keys.
				if(userId.indexOf("_")!=-1){
					part.setGroupId(userId.split("_")[0]);
					part.setUserId(userId.split("_")[1]);
				}
				if(yesRounds.containsKey(part.getGroupId()+"_"+part.getUserId()+"_"+"ROUND")) {
					handlerIds.add(part.getId());
				}
			}
			
			if(handlerIds.size()>0) {
				pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_ IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(handlerIds))+")");
			}
			
			int index=0;
			for (HistoryComment historyComment : historyComments) {
				HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl) historyComment;
				String userId=historyComment.getUserId();
				if(StringUtil.isEmpty(userId)) {
					JSONObject obj=rounds.getJSONObject(index); 
					historyCommentImpl.setTime(new Date());
					// The restored comment's user id uses the same sourceUser_userId_ROUND form as
					// the circulation keys.
					historyCommentImpl.setUserId(obj.getString("sourceUser")+"_"+obj.getString("userId")+"_"+"ROUND");
					historyCommentImpl.setMessage(obj.toString());
					index++;
				}
			}
		}
	}
	
}
