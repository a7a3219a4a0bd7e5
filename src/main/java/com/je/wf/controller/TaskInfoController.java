/*
 * Serves the workflow task screens as POST endpoints under /je/jbpm/taskInfo. It lists the current
 * user's tasks, approves, claims and prompts tasks, loads draft and process data, starts, ends,
 * suspends and activates processes, and builds assignee trees for the next node. Most handlers
 * create an empty JSONObject and pass it, with request values and the user from
 * SecurityUserHolder, to an injected manager that reads flags from it and writes results into it.
 * The handler then writes a failure body if an "error" entry is present, else a success body,
 * through toWrite. Tree handlers instead serialize a JSONTreeNode list with
 * jsonAssist.buildListPageJson and a comma-split excludes list.
 */
package com.je.wf.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.service.WfHistoryManager;
import com.je.wf.service.WfInfoManager;
import com.je.wf.service.WfProcessManager;
import com.je.wf.service.WfServiceTemplate;
import com.je.wf.service.WfTaskJobManager;
import com.je.wf.service.WfTaskManager;
import com.je.wf.vo.CurrentTask;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.WebUtils;

/**
 * jsonBuilder, jsonAssist, serviceTemplate and toWrite are not declared here, so they come from
 * AbstractDynaController or its ancestors. Every handler returns void and writes its own response
 * body.
 */
@Controller
@RequestMapping(value = "/je/jbpm/taskInfo")
public class TaskInfoController extends AbstractDynaController {
	/**
	 * Used by startProcess, sponsorProcess, callProcess, endProcess, handUpProcess and
	 * activateProcess.
	 */
	@Autowired
	private WfProcessManager wfProcessManager;
	/**
	 * Used for single approval, batch approval and task claiming.
	 */
	@Autowired
	private WfTaskJobManager wfTaskJobManager;
	/**
	 * Feeds the task lists and the priority and delay updates.
	 */
	@Autowired
	private WfTaskManager wfTaskManager;
	/**
	 * Loads draft, fork and end information and builds most of the assignee and user trees.
	 */
	@Autowired
	private WfInfoManager wfInfoManager;
	/**
	 * Used only to look up the end node name of a process instance.
	 */
	@Autowired
	private WfHistoryManager wfHistoryManager;
	/**
	 * Sends the PROMPT and COPY messages in doPrompt.
	 */
	@Autowired
	private WfMessageManager wfMessageManager;
	/**
	 * Used only to resolve a process definition id from a processKey in loadTaskAssgine. This is
	 * separate from the inherited serviceTemplate that loadWfXmlInfo queries.
	 */
	@Autowired
	private WfServiceTemplate wfServiceTemplate;

	/**
	 * Overrides the base load and always passes the fixed query type "PI_PREAPPROV", unlike
	 * getCurrentTask, which takes the query type from the request.
	 */
	@Override
	@RequestMapping(value = "/load", method = RequestMethod.POST)
	@ResponseBody
	public void load(MethodArgument param) {
		// 判断中英文
		HttpServletRequest request = param.getRequest();
		// The language flag is true only when the je-local-lang cookie exists and its value is
		// exactly "en". A missing cookie or any other value leaves it false.
		Boolean en = false;
		Cookie jeLang = WebUtils.getCookie(request, "je-local-lang");
		if (jeLang != null) {
			if ("en".equals(jeLang.getValue())) {
				en = true;
			}
		}
		int start = param.getStart();
		int limit = param.getLimit();
		String whereSql = param.getWhereSql();
		JSONObject returnObj = new JSONObject();
		// The flag reaches the task manager only through returnObj, which also serves as the
		// channel for the counts read back below.
		returnObj.put("en", en);
		/*
		 * 获取当前用户 并办任务
		 */

		List<CurrentTask> tasks = wfTaskManager.getCurrentUserTasks(start,
				limit, whereSql, "PI_PREAPPROV",
				SecurityUserHolder.getCurrentUser(), returnObj);
		// getCurrentUserTasks is expected to fill these five counts into returnObj. The getLong
		// method of net.sf.json fails when a key is absent, so any change to the manager must keep
		// all five keys.
		Long count = returnObj.getLong("totalCount");
		Long preapprovCount = returnObj.getLong("preapprovCount");
		Long approvedCount = returnObj.getLong("approvedCount");
		Long ownerCount = returnObj.getLong("ownerCount");
		Long delayCount = returnObj.getLong("delayCount");
		StringBuffer result = new StringBuffer();
		// The envelope is built by string concatenation. For example, counts 12, 5, 4, 2 and 1
		// give
		// {"totalCount":12,"preapprovCount":5,"approvedCount":4,"ownerCount":2,"delayCount":1,"rows":
		// followed by the task list and a closing brace.
		result.append("{\"totalCount\":" + count + ",\"preapprovCount\":"
				+ preapprovCount + ",\"approvedCount\":" + approvedCount
				+ ",\"ownerCount\":" + ownerCount + ",\"delayCount\":"
				+ delayCount + ",\"rows\":");
		// totalCount is passed along with the page of tasks, so the rows reflect one page while
		// the count covers the whole query.
		result.append(jsonBuilder.buildObjListToJson(count, tasks, false));
		result.append("}");
		toWrite(result.toString(),param.getRequest(), param.getResponse());
	}
	
	/**
	 * A variant of load that takes the query type and extra filters from the request. It can also
	 * switch to a second task source.
	 */
	@RequestMapping(value = "/getCurrentTask", method = RequestMethod.POST)
	@ResponseBody
	public void getCurrentTask(MethodArgument param) {
		// 判断中英文
		HttpServletRequest request = param.getRequest();
		// Uses the same cookie rule as load: true only for je-local-lang equal to "en".
		Boolean en = false;
		Cookie jeLang = WebUtils.getCookie(request, "je-local-lang");
		if (jeLang != null) {
			if ("en".equals(jeLang.getValue())) {
				en = true;
			}
		}
		int start = param.getStart();
		int limit = param.getLimit();
		String whereSql = param.getWhereSql();
		String queryType = param.getQueryType();
		JSONObject returnObj = new JSONObject();
		returnObj.put("en", en);
		
		String batchType =request.getParameter("batchType");
		String searchName =request.getParameter("searchName");
		String startDate =request.getParameter("startDate");
		String endDate =request.getParameter("endDate");
		String isNandY =request.getParameter("isNandY");
		String processKeys = request.getParameter("wfKeys");
		String apkId = request.getParameter("apkId");
		
		// A missing or empty wfKeys is normalized to "", so the manager always receives a string
		// for processKeys.
		if(StringUtil.isEmpty(processKeys)){
			processKeys = "";
		}
		returnObj.put("batchType", batchType);
		returnObj.put("searchName", searchName);
		returnObj.put("startDate", startDate);
		returnObj.put("endDate", endDate);
		// The isNandY parameter is stored under the key "isHandY". Any reader of returnObj must
		// use that key as written.
		returnObj.put("isHandY", isNandY);
		returnObj.put("processKeys", processKeys);
		returnObj.put("apkId", apkId);
		
		List<CurrentTask> tasks = new ArrayList<CurrentTask>();
		
		// Only the exact value "1" selects getEndUserTasks. A missing or any other value falls
		// back to getCurrentUserTasks. Both calls fill the same count keys read below.
		if("1".equals(isNandY)){
			tasks = wfTaskManager.getEndUserTasks(start, limit, whereSql, queryType, SecurityUserHolder.getCurrentUser(), returnObj);
		}else{
			tasks = wfTaskManager.getCurrentUserTasks(start,limit, whereSql, queryType,SecurityUserHolder.getCurrentUser(), returnObj);
		}
		// The rest mirrors load: the five counts come back through returnObj and wrap the task
		// page in the same envelope.
		Long count = returnObj.getLong("totalCount");
		Long preapprovCount = returnObj.getLong("preapprovCount");
		Long approvedCount = returnObj.getLong("approvedCount");
		Long ownerCount = returnObj.getLong("ownerCount");
		Long delayCount = returnObj.getLong("delayCount");
		StringBuffer result = new StringBuffer();
		result.append("{\"totalCount\":" + count + ",\"preapprovCount\":"
				+ preapprovCount + ",\"approvedCount\":" + approvedCount
				+ ",\"ownerCount\":" + ownerCount + ",\"delayCount\":"
				+ delayCount + ",\"rows\":");
		result.append(jsonBuilder.buildObjListToJson(count, tasks, false));
		result.append("}");
		toWrite(result.toString(),param.getRequest(), param.getResponse());

	}
	
	/*************************待办()*************************/
	/**
	 * @修改任务优先级
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/updateTaskPriority", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void updateTaskPriority(MethodArgument param,
			TaskSubmitInfo taskInfo) {
		// The priority is passed on as the raw request string, with no parsing here.
		HttpServletRequest request = param.getRequest();
		String priority = request.getParameter("priority");
		String isNandY = request.getParameter("isNandY");
		Boolean returnSuccess = false;
		// With isNandY "1", the update goes to updateHistTaskPriority; otherwise it goes to
		// updateTaskPriority. A false result from either is reported as "未找到任务!".
		if(StringUtil.isNotEmpty(isNandY) && isNandY.equals("1")){
			returnSuccess = wfTaskManager.updateHistTaskPriority(taskInfo.getTaskId(), priority);
		}else{
			returnSuccess = wfTaskManager.updateTaskPriority(taskInfo.getTaskId(),priority);
		}
		if (returnSuccess) {
			toWrite(jsonBuilder.returnSuccessJson("\"更新成功!\""),param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"未找到任务!\""),param.getRequest(), param.getResponse());
		}

	}

	/**
	 * @修改任务延迟
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/updateTaskDelay", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void updateTaskDelay(MethodArgument param, TaskSubmitInfo taskInfo) {
		HttpServletRequest request = param.getRequest();
		// As with priority, the delay value is forwarded unparsed.
		String delay = request.getParameter("delay");
		
		String isNandY = request.getParameter("isNandY");
		// When isNandY is "1", the success message is written without calling any manager. Only
		// the other branch calls updateTaskDelay, and its boolean result picks success or
		// "未找到任务!".
		if(StringUtil.isNotEmpty(isNandY) && isNandY.equals("1")){
			toWrite(jsonBuilder.returnSuccessJson("\"更新成功!\""),param.getRequest(), param.getResponse());
		}else if(wfTaskManager.updateTaskDelay(taskInfo.getTaskId(), delay)){
			toWrite(jsonBuilder.returnSuccessJson("\"更新成功!\""),param.getRequest(), param.getResponse());
		}else{
			toWrite(jsonBuilder.returnFailureJson("\"未找到任务!\""),param.getRequest(), param.getResponse());
		}

	}

	/**
	 * 单条任务审批
	 * 
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/completeTask", method = RequestMethod.POST)
	@ResponseBody
	public void completeTask(MethodArgument param, TaskSubmitInfo taskInfo) {
		// doSubmit gets the submitted task, the current user and the flag true. It signals failure
		// by putting an "error" entry into returnObj.
		JSONObject returnObj = new JSONObject();
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		wfTaskJobManager.doSubmit(taskInfo, currentUser, true, returnObj);
		// On success, the whole returnObj is serialized as the success payload, so every key
		// doSubmit adds reaches the client.
		if (returnObj.containsKey("error")) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.getString("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}

	/**
	 * 批量任务审批
	 * 
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/completeBatchTask", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void completeBatchTask(MethodArgument param, TaskSubmitInfo taskInfo) {
		// The ids string is handed to doBatchSubmit as received, without splitting here.
		String ids = param.getIds();
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doBatchSubmit(taskInfo, ids,
				SecurityUserHolder.getCurrentUser(), returnObj);
		// Only an error entry is inspected. On success, a fixed message is returned and anything
		// else doBatchSubmit put into returnObj is dropped.
		if (returnObj.containsKey("error")) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.getString("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson("\"批量审批成功!\""),param.getRequest(), param.getResponse());
		}
	}

	/**
	 * @任务认领功能
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/taskTask", method = RequestMethod.POST)
	@ResponseBody
	public void taskTask(MethodArgument param, TaskSubmitInfo taskInfo) {
		// Claims the task for the current user with the flag true. It follows the same error or
		// full-payload rule as completeTask.
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.takeTask(taskInfo,
				SecurityUserHolder.getCurrentUser(), true, returnObj);
		if (returnObj.containsKey("error")) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.getString("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}

	/**
	 * @发送抄送
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/doPrompt", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void doPrompt(MethodArgument param, TaskSubmitInfo taskInfo) {
		// The process definition is looked up from taskInfo's pdid, while piid and all user lists
		// come from plain request parameters.
		HttpServletRequest request = param.getRequest();
		String pdid = taskInfo.getPdid();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		String promptType = request.getParameter("promptType");
		String promptContext = request.getParameter("promptContext");
		String piid = request.getParameter("piid");
		String userIds = request.getParameter("userIds");
		String userNames = request.getParameter("userNames");
		String copyUserNames = request.getParameter("copyUserNames");
		String copyUserIds = request.getParameter("copyUserIds");
		String copyContext = request.getParameter("copyContext");
		// Both a resolvable process and a non-empty promptType are required; otherwise "传入参数有误!"
		// is written.
		if (processInfo != null && !StringUtil.isEmpty(promptType)) {
			// The PROMPT and COPY sends are independent and each needs its own non-empty id list.
			// Success is written even when both lists are empty and nothing is sent.
			if(StringUtil.isNotEmpty(userIds)){
				wfMessageManager.sendPromptMsg(processInfo, piid, "PROMPT",
					promptType, promptContext, userNames, userIds);
			}
			if(StringUtil.isNotEmpty(copyUserIds)){
				wfMessageManager.sendPromptMsg(processInfo, piid, "COPY",
					promptType, copyContext, copyUserNames, copyUserIds);
			}
			
			toWrite(jsonBuilder.returnSuccessJson("\"催办成功!\""),	param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"传入参数有误!\""), param.getRequest(),param.getResponse());
		}
	}

	/**
	 * @填写草稿 加载信息
	 * @param param
	 */
	@RequestMapping(value = "/loadWfInfo", method = RequestMethod.POST)
	@ResponseBody
	public void loadWfInfo(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		// emptyPDID is true only for the exact parameter value "true". A missing or other value
		// yields false.
		Boolean emptyPDID = "true".equals(request.getParameter("emptyPDID"));
		String doTaskName = request.getParameter("doTaskName");
		String tableCode = param.getTableCode();
		String pkValue = param.getPkValue();
		JSONObject returnObj = new JSONObject();
		returnObj.put("emptyPDID", emptyPDID);
		returnObj.put("doTaskName", doTaskName);
		
		// phone becomes "1" only when the request's phone parameter equals the JE_CORE_PHONE
		// system variable, with "1" as the fallback passed to getDefaultValue. For example, a
		// fallback of "1" with phone=1 gives "1", and a missing phone gives "0".
		if(StringUtil.getDefaultValue(com.je.core.util.WebUtils.getSysVar("JE_CORE_PHONE"), "1").equals(request.getParameter("phone"))){
			returnObj.put("phone", "1");
		}else{
			returnObj.put("phone", "0");
		}
		
		// loadInfo reads emptyPDID, doTaskName and phone from returnObj and writes its results
		// into the same object, so these puts must come before the call.
		wfInfoManager.loadInfo(tableCode, pkValue,
				SecurityUserHolder.getCurrentUser(), returnObj);
		if (returnObj.containsKey("error")) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.getString("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}

	/**
	 * @填写草稿 加载流程数据
	 * @param param
	 */
	@RequestMapping(value = "/loadWfPdInfo", method = RequestMethod.POST)
	@ResponseBody
	public void loadWfPdInfo(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		// The pdid is read from a request parameter rather than from a bound TaskSubmitInfo.
		String pdid = request.getParameter("pdid");
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		JSONObject returnObj = new JSONObject();
		// The process object is placed directly into the body, and success is set to true whether
		// or not a process was found. This endpoint does not use jsonBuilder.
		returnObj.put("info", processInfo);
		returnObj.put("success", true);
		toWrite(returnObj.toString(), param.getRequest(),param.getResponse());

	}
	
	/**
	 * @填写草稿 加载流程数据
	 * @param param
	 */
	@RequestMapping(value = "/loadWfXmlInfo", method = RequestMethod.POST)
	@ResponseBody
	public void loadWfXmlInfo(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		String pdid = request.getParameter("pdid");
		// 转义反斜杠和单引号，防止拼接SQL注入
		String safePdid = StringUtil.escapeSql(pdid);
		// Fetches at most one JE_CORE_PROCESSINFO row for this definition id whose
		// PROCESSINFO_LASTVERSION is not 'none'. Only the id and editor content columns are
		// selected.
		DynaBean processInfo=serviceTemplate.selectOne("JE_CORE_PROCESSINFO"," AND PROCESSINFO_PROCESSDEFINIT_ID='"+safePdid+"' AND PROCESSINFO_LASTVERSION!='none'","JE_CORE_PROCESSINFO_ID,PROCESSINFO_EDITORCONTEXT");
		// The editor content is written as the raw response body. An empty body means no matching
		// row was found.
		if(processInfo!=null){
			toWrite(processInfo.getStr("PROCESSINFO_EDITORCONTEXT"),param.getRequest(), param.getResponse());
		}else{
			toWrite("",param.getRequest(), param.getResponse());
		}

	}

	/**
	 * @补发任务
	 * @param param
	 */
	@RequestMapping(value = "/loadForkTaskInfo", method = RequestMethod.POST)
	@ResponseBody
	public void loadForkTaskInfo(MethodArgument param) {
		String tableCode = param.getTableCode();
		String pkValue = param.getPkValue();
		JSONObject returnObj = new JSONObject();
		// Uses the same error or full-payload pattern as loadWfInfo, with no flags placed in
		// returnObj beforehand.
		wfInfoManager.loadForkTaskInfo(tableCode, pkValue,
				SecurityUserHolder.getCurrentUser(), returnObj);
		if (returnObj.containsKey("error")) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.getString("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}

	/**
	 * @填写草稿 加载结束任务信息
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/loadEndInfo", method = RequestMethod.POST)
	@ResponseBody
	public void loadEndInfo(MethodArgument param, TaskSubmitInfo taskInfo) {
		HttpServletRequest request = param.getRequest();
		// The same exact "true" rule as in loadWfInfo applies. The flag is put into returnObj
		// before loadEndInfo reads it.
		Boolean emptyPDID = "true".equals(request.getParameter("emptyPDID"));
		JSONObject returnObj = new JSONObject();
		returnObj.put("emptyPDID", emptyPDID);
		wfInfoManager.loadEndInfo(taskInfo.getPdid(), taskInfo.getPiid(),
				SecurityUserHolder.getCurrentUser(), returnObj);
		if (returnObj.containsKey("error")) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.getString("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}
	
	/***************************发起**********************/
	
	/**
	 * @启动流程 tableCode 业务表名
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/startProcess", method = RequestMethod.POST)
	@ResponseBody
	public void startProcess(MethodArgument param, TaskSubmitInfo taskInfo) {
		// doStart receives the whole taskInfo plus its beanId as the business record id.
		JSONObject returnObj = new JSONObject();
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		wfProcessManager.doStart(taskInfo, taskInfo.getBeanId(), currentUser,
				returnObj);
		// This handler and the ones below test get("error") != null instead of containsKey. The
		// effect matches as long as an error entry carries a value.
		if (returnObj.get("error") != null) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.get("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}

	/**
	 * @启动流程 tableCode 业务表名
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/sponsorProcess", method = RequestMethod.POST)
	@ResponseBody
	public void sponsorProcess(MethodArgument param, TaskSubmitInfo taskInfo) {
		String ids = param.getIds();
		HttpServletRequest request = param.getRequest();
		JSONObject returnObj = new JSONObject();
		// Only wfBatch "1" enables batch mode. Any other value sponsors the single record
		// taskInfo.getBeanId().
		String wfBatch = request.getParameter("wfBatch");
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		if("1".equals(wfBatch)){
			if(StringUtil.isNotEmpty(ids)){
				// In batch mode, ids are split on commas and doSponsor runs once per id. For
				// example, "a,b" gives two calls. An empty ids string gives no calls and a success
				// body with an empty object.
				String[] idArray = ids.split(",");
				for(String id:idArray){
					// Every call shares one returnObj, so the response holds whatever entries
					// remain after the last call, including any error left by an earlier id.
					wfProcessManager.doSponsor(taskInfo, id, currentUser,returnObj,true);
				}
			}
			
		}else{
			wfProcessManager.doSponsor(taskInfo, taskInfo.getBeanId(),SecurityUserHolder.getCurrentUser(), returnObj, true);
		}
		
		if (returnObj.get("error") != null) {
			toWrite(jsonBuilder.returnFailureJson("\"" + returnObj.get("error")+ "\""), param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}

	/**
	 * 调用测试流程
	 * 
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/callProcess", method = RequestMethod.POST)
	@ResponseBody
	public void callProcess(MethodArgument param, TaskSubmitInfo taskInfo) {
		// Passes the record id, instance id and definition id to callProcess. It uses the same
		// error check as startProcess.
		JSONObject returnObj = new JSONObject();
		wfProcessManager.callProcess(taskInfo.getBeanId(), taskInfo.getPiid(),
				taskInfo.getPdid(), SecurityUserHolder.getCurrentUser(),
				returnObj);
		if (returnObj.get("error") != null) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.get("error") + "\""), param.getRequest(),param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
		}
	}

	/**
	 * @流程结束
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/endProcess", method = RequestMethod.POST)
	@ResponseBody
	public void endProcess(MethodArgument param, TaskSubmitInfo taskInfo) {
		JSONObject returnObj = new JSONObject();
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		// The submitted comments travel with the end request along with the current user.
		wfProcessManager.endProcess(taskInfo.getBeanId(), taskInfo.getPiid(),
				taskInfo.getPdid(), taskInfo.getSubmitComments(), currentUser,
				returnObj);
		if (returnObj.get("error") != null) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.get("error") + "\""),param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder
					.toJson(returnObj)),param.getRequest(), param.getResponse());
		}
	}
	
	/**
	 * @挂起流程实例
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/handUpProcess", method = RequestMethod.POST)
	@ResponseBody
	public void handUpProcess(MethodArgument param, TaskSubmitInfo taskInfo){
		JSONObject returnObj = new JSONObject();
		// Unlike most handlers here, suspending takes no current user, only the record id and
		// definition id.
		wfProcessManager.handUpProcess(taskInfo.getBeanId(), taskInfo.getPdid(), returnObj);
		if (returnObj.get("error") != null) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.get("error") + "\""),param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)),param.getRequest(), param.getResponse());
		}
	}
	
	/**
	 * @激活流程实例
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/activateProcess", method = RequestMethod.POST)
	@ResponseBody
	public void activateProcess(MethodArgument param, TaskSubmitInfo taskInfo){
		JSONObject returnObj = new JSONObject();
		// Mirrors handUpProcess: the record id and definition id are passed without a user.
		wfProcessManager.activateProcess(taskInfo.getBeanId(), taskInfo.getPdid(), returnObj);
		if (returnObj.get("error") != null) {
			toWrite(jsonBuilder.returnFailureJson("\""	+ returnObj.get("error") + "\""),param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)),param.getRequest(), param.getResponse());
		}
	}
	
	
	/****************************************条件选择*************************/
	
	/** 
	 * @加载下一节点审批人
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/loadTaskAssgine", method = RequestMethod.POST)
	@ResponseBody
	public void loadTaskAssgine(MethodArgument param, TaskSubmitInfo taskInfo) {
		HttpServletRequest request = param.getRequest();
		String node = param.getNode();
		// When no pdid is bound but a processKey is given, the pdid resolved from that key is
		// written back into taskInfo, so the tree lookup below sees it.
		if(StringUtil.isEmpty(taskInfo.getPdid()) && StringUtil.isNotEmpty(request.getParameter("processKey"))){
			String pdid = wfServiceTemplate.getLastVersionProcess(request.getParameter("processKey"));
			taskInfo.setPdid(pdid);
		}
		String forkTargerTaskInfoStr = request.getParameter("forkTargerTaskInfo");
		// A missing fork target description defaults to the empty JSON object text "{}".
		if(StringUtil.isEmpty(forkTargerTaskInfoStr)){
			forkTargerTaskInfoStr = "{}";
		}
		String userDiy = request.getParameter("userDiy");
		// excludes is passed to buildListPageJson as comma-split names. The default "checked" is
		// cleared only in the userDiy branch.
		String excludes = "checked";
		JSONObject returnObj = new JSONObject();
		returnObj.put("userDiy", "0");
		//流程设置的允许人员选择
		if("1".equals(userDiy)){
			String pdid = taskInfo.getPdid();
			ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
			String taskName = taskInfo.getTargerTaskName();
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskName);
			if (ArrayUtils.contains(new String[] { "batchtask", "countersign", "joint"}, taskNodeInfo.getType())) {
				excludes = "";
			}
			// The default "0" put earlier is replaced, so getTaskAssgineTree sees whether user
			// choice applies.
			returnObj.put("userDiy", "1");
		}
		
		String isRoot = request.getParameter("isRoot");
		returnObj.put("node", node);
		returnObj.put("isRoot", isRoot);
		// Receives node, isRoot and userDiy through returnObj together with the ids and fork info.
		// The false argument distinguishes this call from the App variant, which passes true.
		List<JSONTreeNode> trees = wfInfoManager.getTaskAssgineTree(
				taskInfo.getBeanId(), taskInfo.getPdid(), taskInfo.getPiid(),
				taskInfo.getTaskId(), taskInfo.getTargerTaskName(),
				forkTargerTaskInfoStr, false,
				SecurityUserHolder.getCurrentUser(), returnObj);
		// The total count is simply the number of tree nodes returned.
		toWrite(jsonAssist.buildListPageJson(new Long(trees.size()), trees,excludes.split(","), false),param.getRequest(), param.getResponse());

	}
	
	/**
	 * @加载下一节点审批人
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/loadAsyncAssgine", method = RequestMethod.POST)
	@ResponseBody
	public void loadAsyncAssgine(MethodArgument param, TaskSubmitInfo taskInfo) {
		// strData is expected to be a JSON array whose first element holds whereSql, orderSql and
		// rootId. Any further elements are ignored.
		String strData  = param.getStrData();
		HttpServletRequest request = param.getRequest();
		List<JSONTreeNode> lists = new ArrayList<JSONTreeNode>();
		String rootId = "";
		String userDiy = request.getParameter("userDiy");
		String excludes = "checked";
		//流程设置的允许人员选择
		if("1".equals(userDiy)){
			String pdid = taskInfo.getPdid();
			ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
			String taskName = taskInfo.getTargerTaskName();
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskName);
			if (ArrayUtils.contains(new String[] { "batchtask", "countersign", "joint"}, taskNodeInfo.getType())) {
				excludes = "";
			}
		}
		// With empty strData, no query runs and an empty list is written with a count of 0.
		if(StringUtil.isNotEmpty(strData)){
			JSONArray arrays = JSONArray.fromObject(strData);
			JSONObject obj = arrays.getJSONObject(0);
			String whereSql = obj.getString("whereSql");
			String orderSql = obj.getString("orderSql");
			rootId = obj.getString("rootId");
			lists = wfInfoManager.loadAsyncAssgine(rootId, false, whereSql,orderSql);
		}
		toWrite(jsonAssist.buildListPageJson(new Long(lists.size()), lists,excludes.split(","), false),param.getRequest(), param.getResponse());

	}

	/**
	 * @起草打回加载下一节点审批人
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/loadTaskRejectAssgine", method = RequestMethod.POST)
	@ResponseBody
	public void loadTaskRejectAssgine(MethodArgument param,	TaskSubmitInfo taskInfo) {
		// The reject tree always excludes "checked", with no userDiy handling.
		List<JSONTreeNode> trees = wfInfoManager.getTaskRejectAssgineTree(
				taskInfo.getBeanId(), taskInfo.getPdid(), taskInfo.getPiid(),
				taskInfo.getTargerTaskName(), SecurityUserHolder
						.getCurrentUser());
		toWrite(jsonAssist.buildListPageJson(new Long(trees.size()), trees,"checked".split(","), false),param.getRequest(), param.getResponse());

	}

	/**
	 * @App 选择下节点环节人员
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/loadAppTaskAssgine", method = RequestMethod.POST)
	@ResponseBody
	public void loadAppTaskAssgine(MethodArgument param, TaskSubmitInfo taskInfo) {
		HttpServletRequest request = param.getRequest();
		String node = param.getNode();
		// targerTaskName may hold several node names separated by commas. Each one becomes a
		// top-level node.
		String targerTaskNames = taskInfo.getTargerTaskName();
		List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(taskInfo.getPdid());
		JSONObject returnObj = new JSONObject();
		String isRoot = request.getParameter("isRoot");
		returnObj.put("node", node);
		returnObj.put("isRoot", isRoot);
		// For each name, a parent node is built from the definition's label, name and type, and
		// its assignee tree is attached as children. For example, "A,B" yields two parents, each
		// with its own tree.
		for (String taskName : targerTaskNames.split(",")) {
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskName);
			JSONTreeNode taskNode = TreeUtil.buildTreeNode(taskName,
					taskNodeInfo.getLabel(), taskNodeInfo.getName(),
					taskNodeInfo.getType(), taskNodeInfo.getType(), "", "");
			taskNode.setNodeType(taskNodeInfo.getType());
			// Each iteration passes "{}" as fork info and true as the flag, and all iterations
			// share one returnObj.
			List<JSONTreeNode> trees = wfInfoManager.getTaskAssgineTree(taskInfo
					.getBeanId(), taskInfo.getPdid(), taskInfo.getPiid(),
					taskInfo.getTaskId(), taskName, "{}", true, SecurityUserHolder
					.getCurrentUser(), returnObj);
			taskNode.setChildren(trees);
			nodes.add(taskNode);
		}
		toWrite(jsonAssist.buildListPageJson(new Long(nodes.size()), nodes,"checked".split(","), false),request, param.getResponse());

	}
	

	/**
	 * @加载轮询人员
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/loadRoundUser", method = RequestMethod.POST)
	@ResponseBody
	public void loadRoundUser(MethodArgument param, TaskSubmitInfo taskInfo) {
		String pkValue = param.getPkValue();
		String excludes = param.getExcludes();
		// Unlike the assignee trees, excludes comes from the request here. A missing value would
		// leave nothing to split.
		List<JSONTreeNode> trees = wfInfoManager.getRoundUserTree(taskInfo
				.getPdid(), taskInfo.getTargerTaskName(), false,pkValue);
		toWrite(jsonAssist.buildListPageJson(new Long(trees.size()), trees, excludes.split(","), false),param.getRequest(), param.getResponse());

	}

	/**
	 * @加载App轮询人员
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/loadAppRoundUser", method = RequestMethod.POST)
	@ResponseBody
	public void loadAppRoundUser(MethodArgument param, TaskSubmitInfo taskInfo) {
		String excludes = param.getExcludes();
		String pkValue = param.getPkValue();
		// Identical to loadRoundUser except that the flag passed to getRoundUserTree is true.
		List<JSONTreeNode> trees = wfInfoManager.getRoundUserTree(taskInfo
				.getPdid(), taskInfo.getTargerTaskName(), true,pkValue);
		toWrite(jsonAssist.buildListPageJson(new Long(trees.size()), trees, excludes.split(","), false),param.getRequest(), param.getResponse());

	}

	
	
	/**
	 * @加载App抄送人员
	 * @param param
	 */
	@RequestMapping(value = "/loadAppPromptUser", method = RequestMethod.POST)
	@ResponseBody
	public void loadAppPromptUser(MethodArgument param) {
		String pkValue = param.getPkValue();
		String tableCode = param.getTableCode();
		String excludes = param.getExcludes();
		// The prompt user tree is built only from the business table and record id, with no
		// process identifiers.
		List<JSONTreeNode> trees = wfInfoManager.getPromptUser(tableCode, pkValue);
		toWrite(jsonAssist.buildListPageJson(new Long(trees.size()), trees, excludes.split(","), false),param.getRequest(), param.getResponse());

	}
	
	/**
	 * @返回结束节点的名称
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/getProcessEndTask", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void getProcessEndTask(MethodArgument param,TaskSubmitInfo taskInfo) {
		JSONObject returnObj = new JSONObject();
		String piid = taskInfo.getPiid();
		// An empty piid writes "传入流程实例id错误!" without querying history.
		if (StringUtil.isNotEmpty(piid)) {
			returnObj.put("endTaskNode", wfHistoryManager
					.getProcessEndName(piid));
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder
					.toJson(returnObj)),param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"传入流程实例id错误!\""),param.getRequest(), param.getResponse());
		}
	}

	/**
	 * @返回环节name 当前环节名
	 * @param param
	 * @param taskInfo
	 */
	@RequestMapping(value = "/getWfTaskName", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void getWfTaskName(MethodArgument param, TaskSubmitInfo taskInfo) {
		// Uses the same cookie rule as the other handlers, but stores it in a primitive and passes
		// it straight to getDiyWfTasks.
		boolean en = false;
		Cookie jeLang = WebUtils.getCookie(param.getRequest(), "je-local-lang");
		if (jeLang != null) {
			if ("en".equals(jeLang.getValue())) {
				en = true;
			}
		}
		String pkValue = param.getPkValue();
		String pdid = taskInfo.getPdid();
		String piid = taskInfo.getPiid();
		List<TaskNodeInfo> tasks = wfInfoManager.getDiyWfTasks(pkValue, piid,pdid, en);

		// "".split(",") yields one empty name, so no real field name is excluded from the task
		// list.
		toWrite(jsonAssist.buildListPageJson(new Long(tasks.size()), tasks, "".split(","), false),param.getRequest(), param.getResponse());
	}
	
	/**
	 * @指定人员
	 * @param param
	 */
	@RequestMapping(value = "/doSetDiyUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void doSetDiyUser(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		String pkValue = param.getPkValue();
		String userIds = request.getParameter("userIds");
		String userNames = request.getParameter("userNames");
		String pdid = request.getParameter("pdid");
		String taskName = request.getParameter("taskName");
		// The user ids and names are stored for the given record, definition and node. Success is
		// written once the call returns, and no result is inspected.
		wfInfoManager.setDiyWfTasks(pkValue, pdid, taskName, userIds, userNames);
		toWrite(jsonBuilder.returnSuccessJson("\"设定成功!\""),param.getRequest(), param.getResponse());
	}
	
	/**
	 * @返回流程跳转最终模板实体
	 * @param param
	 */
	@RequestMapping(value = "/getModel", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void getModel(MethodArgument param) {
		// Returns the toString text of a freshly built TaskSubmitInfo as the success payload,
		// without reading the request.
		TaskSubmitInfo taskInfo = new TaskSubmitInfo();
		toWrite(jsonBuilder.returnSuccessJson(taskInfo.toString()),param.getRequest(), param.getResponse());
	}
}
