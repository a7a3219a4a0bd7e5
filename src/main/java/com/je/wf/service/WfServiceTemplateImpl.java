/*
 * Runs workflow actions for business records held as DynaBean values: start, sponsor, submit and
 * the other task operations, calling sub-processes, ending, suspending and activating, plus
 * loading current task data, history and end nodes, and handling due process warnings. Each action
 * fills a TaskSubmitInfo, for task actions through buildWfSubmitInfo, and hands it with a fresh
 * JSONObject to a process or task manager that writes its results into that object. doChangeFields
 * then copies the process's configured change fields from the object's "bean" entry onto the
 * caller's DynaBean, and, when returnInfo is true, buildWfCurrentProcessInfo turns the same object
 * into a WfCurrentProcessInfo. Warning handling marks the business record, sends messages on each
 * configured channel, runs any configured bean method and finally flags the warning row as
 * handled.
 */
package com.je.wf.service;

import com.je.core.constants.app.ExecuteType;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.express.service.ExpressManager;
import com.je.message.service.DwrManager;
import com.je.message.service.EmailManager;
import com.je.message.service.GtMsgManager;
import com.je.message.service.NoteManager;
import com.je.message.service.RTXManager;
import com.je.message.service.UserMsgManaer;
import com.je.message.vo.DwrMsgVo;
import com.je.message.vo.app.PayloadInfo;
import com.je.message.vo.app.UserMsgAppInfo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.message.WfMessageManager;
import com.je.wf.message.WfMessageManagerImpl;
import com.je.wf.processVo.AppInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.processVo.TransitionInfo;
import com.je.wf.processVo.WfCurrentProcessInfo;
import com.je.wf.processVo.WfTaskInfo;
import com.je.wf.vo.HistoryLog;
import com.je.wf.vo.WarnEventVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jbpm.api.TaskService;
import org.jbpm.api.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "wfServiceTemplate"; the injected collaborators are the only
 * fields, and each call keeps its intermediate results in local objects.
 */
@Component("wfServiceTemplate")
public class WfServiceTemplateImpl implements WfServiceTemplate {

	/**
	 * Dynamic-bean data access used for the process-definition lookups, the warning queries and
	 * the updates and inserts done while handling warnings.
	 */
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	/**
	 * Handles the process-level calls: start, sponsor, call sub-process, end, suspend and
	 * activate.
	 */
	@Autowired
	private WfProcessManager wfProcessManager;
	/**
	 * Every task operation here (submit, rollback, withdraw, entrust, and the others) goes through
	 * its doSubmit; only signing for a task uses takeTask.
	 */
	@Autowired
	private WfTaskJobManager wfTaskJobManager;
	@Autowired
	private WfInfoManager wfInfoManager;
	@Autowired
	private WfHistoryManager wfHistoryManager;
	@Autowired
	private UserManager userManager;
	@Autowired
	private WfMessageManager wfMessageManager;
	/**
	 * Used for one thing in this class: the raw SQL delete of warnings whose process definition no
	 * longer loads.
	 */
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private EmailManager emailManager;
	@Autowired
	private NoteManager noteManager;
	@Autowired
	private UserMsgManaer userMsgManaer;
	@Autowired
	private DwrManager dwrManager;
	@Autowired
	private RTXManager rtxManager;
	@Autowired
	private ExpressManager expressManager;
	@Autowired
	private GtMsgManager gtMsgManager;
	/**
	 * jBPM task service; buildWfSubmitInfo uses it to turn a caller-supplied task id into the
	 * task's activity name.
	 */
	@Autowired
	private TaskService taskService;

	/**
	 * 启动流程
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param processKey
	 *            流程PROCESSKEY
	 * @param currentUser
	 *            当前操作人员
	 * @return
	 */
	public WfCurrentProcessInfo doStartProcess(DynaBean dynaBean, String processKey, EndUser currentUser,Boolean returnInfo) {
		// Takes the latest deployed definition for the key; when none exists this is the empty
		// string, and that empty pdid is what reaches doStart and doChangeFields.
		String pdid = getLastVersionProcess(processKey);
		TaskSubmitInfo taskInfo = new TaskSubmitInfo();
		taskInfo.setPdid(pdid);
		JSONObject returnObj = new JSONObject();
		// The primary key is found indirectly: "$PK_CODE$" holds the name of the key field, and
		// that field's value is passed as the business id. doStart writes its results into
		// returnObj.
		wfProcessManager.doStart(taskInfo, dynaBean.getStr(dynaBean.getStr("$PK_CODE$")), currentUser, returnObj);
		// Must run after the manager call, because it reads the "bean" entry doStart placed in
		// returnObj; it uses the pdid resolved above rather than the record's SY_PDID.
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), pdid);
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		// returnInfo is unboxed here, so a null flag throws NullPointerException; with false the
		// caller gets an empty WfCurrentProcessInfo rather than null.
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * Starts the process bound to a function code for the user with the given id; getFuncProcess
	 * throws when the function has more than one latest deployed process.
	 */
	public void doSimpleStartProcess(DynaBean dynaBean, String funcCode, String currentUserId) {
		EndUser currentUser = userManager.getUserInfoById(currentUserId);
		String pdid  = getFuncProcess(funcCode);
		TaskSubmitInfo taskInfo = new TaskSubmitInfo();
		taskInfo.setPdid(pdid);
		JSONObject returnObj = new JSONObject();
		wfProcessManager.doStart(taskInfo, dynaBean.getStr(dynaBean.getStr("$PK_CODE$")), currentUser, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), pdid);
	}

	/**
	 * Same as the overload above, but the acting user is whoever SecurityUserHolder reports as
	 * current.
	 */
	public void doSimpleStartProcess(DynaBean dynaBean, String funcCode) {
		String pdid  = getFuncProcess(funcCode);
		TaskSubmitInfo taskInfo = new TaskSubmitInfo();
		taskInfo.setPdid(pdid);
		JSONObject returnObj = new JSONObject();
		wfProcessManager.doStart(taskInfo, dynaBean.getStr(dynaBean.getStr("$PK_CODE$")), SecurityUserHolder.getCurrentUser(), returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), pdid);
	}

	/**
	 * 流程发起
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param processKey
	 *            目标启动流程PROCESSKEY
	 * @param currentUser
	 *            当前人员
	 * @param taskInfo
	 *            参数
	 * @return
	 */
	@Override
	public WfCurrentProcessInfo doSponsorProcess(DynaBean dynaBean, String processKey, EndUser currentUser,
			WfTaskInfo taskInfo,Boolean returnInfo) {
		// Sponsoring starts the process and submits its first task in one step, so the submit info
		// is built in sponsor mode below.
		String pdid = getLastVersionProcess(processKey);
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		submitInfo.setPdid(pdid);
		// The bean id is set up front; buildWfSubmitInfo fills the bean id from the process's key
		// field only when it is still empty, so this value wins.
		submitInfo.setBeanId(dynaBean.getPkValue());
		// "wfSponsorBtn" makes buildWfSubmitInfo treat the process's first task node as the
		// current task and derive the target transition from it.
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "wfSponsorBtn");
		JSONObject returnObj = new JSONObject();
		wfProcessManager.doSponsor(submitInfo, dynaBean.getStr(dynaBean.getStr("$PK_CODE$")), currentUser, returnObj,
				returnInfo);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), pdid);
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}
	
	/**
	 * Sponsors the function's process as the user with the given id, sending the one target node
	 * to the users chosen by executeType (see buildSubmitUsers); returns nothing and asks the
	 * manager for no task info.
	 */
	public void doSimpleSponsorProcess(DynaBean dynaBean, String currentUserId, String funcCode, String targerTaskName, String submitComments, String submitUsers, String executeType) {
		String  pdid  = getFuncProcess(funcCode);
		WfTaskInfo taskInfo = new WfTaskInfo();
		taskInfo.setTargerTaskName(targerTaskName);
		taskInfo.setSubmitComments(submitComments);
		EndUser currentUser = userManager.getUserInfoById(currentUserId);
		Map<String, List<DynaBean>> userMap = new HashMap<String, List<DynaBean>>();
		//执行下级节点人员
        List<DynaBean> users = buildSubmitUsers(submitUsers,executeType,dynaBean);
        // The key must equal the target task name: buildWfSubmitInfo looks up each target name
        // split on "," in this map to build the assignee strings.
        userMap.put(targerTaskName, users);
        taskInfo.setSubmitUsers(userMap);

		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		submitInfo.setPdid(pdid);
		submitInfo.setBeanId(dynaBean.getPkValue());
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "wfSponsorBtn");
		JSONObject returnObj = new JSONObject();
		// returnInfo is fixed at false here, since this method builds no WfCurrentProcessInfo.
		wfProcessManager.doSponsor(submitInfo, dynaBean.getStr(dynaBean.getStr("$PK_CODE$")), currentUser, returnObj,
				false);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), pdid);
	}

	/**
	 * Same as the overload above, but the sponsor is whoever SecurityUserHolder reports as
	 * current.
	 */
	public void doSimpleSponsorProcess(DynaBean dynaBean, String funcCode, String targerTaskName, String submitComments, String submitUsers, String executeType) {
		String  pdid  = getFuncProcess(funcCode);
		WfTaskInfo taskInfo = new WfTaskInfo();
		taskInfo.setTargerTaskName(targerTaskName);
		taskInfo.setSubmitComments(submitComments);
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		Map<String, List<DynaBean>> userMap = new HashMap<String, List<DynaBean>>();
		//执行下级节点人员
        List<DynaBean> users = buildSubmitUsers(submitUsers,executeType,dynaBean);
        userMap.put(targerTaskName, users);
        taskInfo.setSubmitUsers(userMap);

		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		submitInfo.setPdid(pdid);
		submitInfo.setBeanId(dynaBean.getPkValue());
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "wfSponsorBtn");
		JSONObject returnObj = new JSONObject();
		wfProcessManager.doSponsor(submitInfo, dynaBean.getStr(dynaBean.getStr("$PK_CODE$")), currentUser, returnObj,
				false);
		// The pdid here is the one from the function lookup above.
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), pdid);
	}

	/**
	 * 调用子流程
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人员
	 * @return
	 */
	public WfCurrentProcessInfo doCallProcess(DynaBean dynaBean, EndUser currentUser,Boolean returnInfo) {
		// Calls a sub-process for the instance and definition stored on the record in SY_PIID and
		// SY_PDID, so both fields must already be set.
		JSONObject returnObj = new JSONObject();
		wfProcessManager.callProcess(dynaBean.getPkValue(), dynaBean.getStr("SY_PIID"), dynaBean.getStr("SY_PDID"),
				currentUser, returnObj);
		// Uses the record's own SY_PDID to decide which change fields are copied back.
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), dynaBean.getStr("SY_PDID"));
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 结束流程
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param endReason
	 *            结束原因
	 * @param currentUser
	 *            当前处理人员
	 */
	@Override
	public void doEndProcess(DynaBean dynaBean, String endReason, EndUser currentUser) {
		// Ends the instance named by the record's SY_PIID, passing the reason through to the
		// process manager.
		JSONObject returnObj = new JSONObject();
		wfProcessManager.endProcess(dynaBean.getPkValue(), dynaBean.getStr("SY_PIID"), dynaBean.getStr("SY_PDID"),
				endReason, currentUser, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), dynaBean.getStr("SY_PDID"));
	}

	/**
	 * 挂起流程
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 */
	public void doHandUpProcess(DynaBean dynaBean) {
		// Suspends using only the business key and SY_PDID; no instance id is passed.
		JSONObject returnObj = new JSONObject();
		wfProcessManager.handUpProcess(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), dynaBean.getStr("SY_PDID"));
	}

	/**
	 * 激活流程
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 */
	public void doActivateProcess(DynaBean dynaBean) {
		// Mirror of doHandUpProcess: reactivates with the business key and SY_PDID, then copies
		// back the change fields.
		JSONObject returnObj = new JSONObject();
		wfProcessManager.activateProcess(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), dynaBean.getStr("SY_PDID"));
	}

	/**
	 * 提交
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            提交下级节点参数
	 * @param returnInfo
	 *            是否需要返回任务节点信息 流程：启动，执行、驳回、转办等
	 */
	public WfCurrentProcessInfo doSubmit(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		// No pdid is set beforehand, so buildWfSubmitInfo takes it from the record's SY_PDID;
		// "to_submit" is the only task operation for which a target task and transition are worked
		// out locally.
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_submit");
		JSONObject returnObj = new JSONObject();
		// All task operations share this manager call; the submit type set by buildWfSubmitInfo is
		// what tells them apart.
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		// The pdid is read from submitInfo after it has been built, i.e. the record's SY_PDID.
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 打回
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doRollback(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		// Same path as doSubmit with submit type "to_rollback"; for this and every other
		// non-submit operation, buildWfSubmitInfo sets only the task id, instance id, submit type,
		// comments and, where a target name is present, the assignees.
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_rollback");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 撤回
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doWithdraw(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo, Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Withdraw: same path as doSubmit with submit type "to_withdraw"; the task must be given
		// by id or current task name, or buildWfSubmitInfo throws.
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_withdraw");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 转办
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doEntrust(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Entrust: same path as doSubmit with submit type "to_entrust"; assignees are taken from
		// taskInfo's submit users only if a target task name reaches submitInfo.
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_entrust");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 回传
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doCallEntrust(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Hands an entrusted task back: same path as doSubmit with submit type "to_callentrust".
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_callentrust");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 传阅
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doTransmit(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Circulation: same path as doSubmit with submit type "to_transmit".
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_transmit");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 会审
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doRound(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo, Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Same path as doSubmit with submit type "to_round".
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_round");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 会签
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo takeRound(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Same path as doSubmit with submit type "to_takeround".
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_takeround");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 同意
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doPass(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo, Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Approval: same path as doSubmit with submit type "to_pass".
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_pass");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 不同意
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doNoPass(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Rejection vote: same path as doSubmit with submit type "to_nopass".
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_nopass");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 弃权
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doWaiverPass(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// Abstention: same path as doSubmit with submit type "to_waiverpass".
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "to_waiverpass");
		JSONObject returnObj = new JSONObject();
		wfTaskJobManager.doSubmit(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 签收
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @param taskInfo
	 *            参数信息
	 * @param returnInfo
	 *            是否返回下级节点信息
	 * @return
	 */
	public WfCurrentProcessInfo doTakeTask(DynaBean dynaBean, EndUser currentUser, WfTaskInfo taskInfo,
			Boolean returnInfo) {
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		// "wfTakeBtn" takes the non-sponsor branch of buildWfSubmitInfo, so the task must be named
		// by id or current task name.
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "wfTakeBtn");
		JSONObject returnObj = new JSONObject();
		// Signing for a task uses takeTask instead of doSubmit, with the same submit info and
		// result object.
		wfTaskJobManager.takeTask(submitInfo, currentUser, returnInfo, returnObj);
		doChangeFields(dynaBean, returnObj.getJSONObject("bean"), submitInfo.getPdid());
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		if(returnInfo){
			buildWfCurrentProcessInfo(returnObj, currentInfo);
		}
		return currentInfo;
	}

	/**
	 * 加载流程当前处理任务对象
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param currentUser
	 *            当前处理人
	 * @return
	 */
	public WfCurrentProcessInfo loadProcessCurrentInfo(DynaBean dynaBean, EndUser currentUser) {
		JSONObject returnObj = new JSONObject();
		// "emptyPDID" is preset to false before loadInfo fills the object with the current task
		// data.
		returnObj.put("emptyPDID", false);
		// The record is located by its table code in "$TABLE_CODE$" and its key value, not by
		// SY_PIID.
		wfInfoManager.loadInfo(dynaBean.getStr("$TABLE_CODE$"), dynaBean.getPkValue(), currentUser, returnObj);
		WfCurrentProcessInfo currentInfo = new WfCurrentProcessInfo();
		// Always converted, whatever loadInfo wrote; keys it left out keep the
		// WfCurrentProcessInfo defaults.
		buildWfCurrentProcessInfo(returnObj, currentInfo);
		return currentInfo;
	}

	/**
	 * 获取流程历史
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @param isAsc
	 *            是否正序排列
	 * @return
	 */
	public List<HistoryLog> loadProcessHistory(DynaBean dynaBean, Boolean isAsc) {
		// Looks the history up by table code and key value; isAsc is handed through unchanged to
		// set the ordering.
		List<HistoryLog> logs = wfHistoryManager.findHistory(dynaBean.getStr("$TABLE_CODE$"), dynaBean.getPkValue(), isAsc);
		return logs;
	}

	/**
	 * 获取流程结束节点
	 * 
	 * @param dynaBean
	 *            当前业务信息
	 * @return
	 */
	public TaskNodeInfo loadProcessEndTask(DynaBean dynaBean) {
		String pdid = dynaBean.getStr("SY_PDID");
		// The definition comes from the record's SY_PDID.
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);

		List<TaskNodeInfo> endTasks = processInfo.getEndTaskNodes();
		// 只有一个结束节点时直接返回
		if (endTasks.size() == 1) {
			return endTasks.get(0);
		}
		// With several end nodes, the history supplies the name of the end the instance actually
		// reached, and it is matched against the node names.
		String endTaskName = wfHistoryManager.getProcessEndName(dynaBean.getStr("SY_PIID"));
		for (TaskNodeInfo taskNodeInfo : endTasks) {
			if (endTaskName.equals(taskNodeInfo.getName())) {
				return taskNodeInfo;
			}
		}
		// Reached when no end node's name matches the recorded end name.
		return null;
	}

	/**
	 * 获取流程信息
	 * 
	 * @param pdid
	 *            流程定义ID
	 * @return
	 */
	public ProcessInfo loadProcessInfo(String pdid) {
		return ProcessVoBuilder.getProcess(pdid);
	}

	/**
	 * 获取指定任务节点下的处理人列表
	 * 
	 * @param pkValue
	 *            业务主键
	 * @param pdid
	 *            流程定义ID
	 * @param taskName
	 *            任务节点名称
	 * @param currentUser
	 *            当前人员
	 * @return
	 */
	public List<DynaBean> loadTaskUsers(String pkValue, String pdid, String taskName, EndUser currentUser) {
		// Asks for the assignee tree of the given task node and flattens it: each tree node
		// becomes one user bean.
		List<JSONTreeNode> nodes = wfInfoManager.getTaskAssgineTree(pkValue, pdid, "", "", taskName, "{}", true,currentUser, new JSONObject());
		List<DynaBean> users = new ArrayList<DynaBean>();
		for (JSONTreeNode node : nodes) {
			// Built in memory only; "$PK_CODE$" is set to USERID so code that reads the key
			// through "$PK_CODE$" finds the user id.
			DynaBean u = new DynaBean("JE_CORE_ENDUSER", false);
			u.set("$PK_CODE$", "USERID");
			u.set("USERNAME", node.getText());
			u.set("USERCODE", node.getCode());
			// The tree node's nodeInfo carries the user id, its text the name and its code the
			// user code.
			u.set("USERID", node.getNodeInfo());
			users.add(u);
		}
		return users;
	}

	/**
	 * Fills submitInfo from taskInfo and the record in one of two modes: sponsoring
	 * ("wfSponsorBtn"), which always submits from the process's first task, or a task operation,
	 * which needs the current task by id or name. It then fills the bean id, comments and the
	 * per-target assignee strings.
	 */
	private void buildWfSubmitInfo(TaskSubmitInfo submitInfo, WfTaskInfo taskInfo, DynaBean dynaBean, String operate) {
		// Start and sponsor callers set the pdid themselves; task operations fall back to the
		// record's SY_PDID.
		if (StringUtil.isEmpty(submitInfo.getPdid())) {
			submitInfo.setPdid(dynaBean.getStr("SY_PDID"));
		}
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(submitInfo.getPdid());
		// Sponsor mode always sends submit type "to_submit", whatever operation string was passed.
		if ("wfSponsorBtn".equals(operate)) {
			submitInfo.setSubmitType("to_submit");
			// The first task node becomes the current task, overwriting any current task name the
			// caller put in taskInfo.
			taskInfo.setCurrentTaskName(processInfo.getFirstTaskNode());
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskInfo.getCurrentTaskName());
			// With an explicit target, the transition is the first one from the first node whose
			// destination equals that target; if none matches, no transition is set.
			if (StringUtil.isNotEmpty(taskInfo.getTargerTaskName())) {
				submitInfo.setTargerTaskName(taskInfo.getTargerTaskName());
				for (TransitionInfo transition : taskNodeInfo.getTransitions()) {
					if (taskInfo.getTargerTaskName().equals(transition.getTo())) {
						submitInfo.setTargerTransition(transition.getName());
						break;
					}
				}
			} else {
				// Without a target, the destination of the transition named "to_submit" becomes
				// the target; with no such transition the target stays unset.
				for (TransitionInfo transition : taskNodeInfo.getTransitions()) {
					if ("to_submit".equals(transition.getName())) {
						submitInfo.setTargerTaskName(transition.getTo());
						break;
					}
				}
			}
		} else {
			// Non-sponsor operations work on an existing task of the instance in SY_PIID.
			String currentTaskName = taskInfo.getCurrentTaskName();
			// Both identifiers empty means there is no task to act on, so this fails with a
			// PlatformException.
			if (StringUtil.isEmpty(currentTaskName) && StringUtil.isEmpty(taskInfo.getTaskId())) {
				throw new PlatformException("未设置执行活动节点，无法执行!", PlatformExceptionEnum.JE_WF_NOTASK_EROOR, new Object[] { taskInfo });
			}
			// A task id takes precedence: the engine's activity name for that task replaces the
			// current task name in taskInfo.
			if (StringUtil.isNotEmpty(taskInfo.getTaskId())) {
				Task task = taskService.getTask(taskInfo.getTaskId());
				taskInfo.setCurrentTaskName(task.getActivityName());
				submitInfo.setTaskId(taskInfo.getTaskId());
			} else {
				String piid = dynaBean.getStr("SY_PIID");
				// Without a task id, the instance's current task with the given name is looked up
				// and its id used.
				Task task = wfInfoManager.getCurrentTask(piid, currentTaskName);
				submitInfo.setTaskId(task.getId());
			}
			submitInfo.setSubmitType(operate);

			// Only "to_submit" sets target fields here; every other operation leaves the target
			// task and transition as they were.
			if ("to_submit".equals(operate)) {
				String targerTaskName = taskInfo.getTargerTaskName();
				String targerTransition = "";
				TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskInfo.getCurrentTaskName());
				if (StringUtil.isNotEmpty(targerTaskName)) {
					submitInfo.setTargerTaskName(taskInfo.getTargerTaskName());
					for (TransitionInfo transition : taskNodeInfo.getTransitions()) {
						if (taskInfo.getTargerTaskName().equals(transition.getTo())) {
							submitInfo.setTargerTransition(transition.getName());
							break;
						}
					}
				} else {
					for (TransitionInfo transition : taskNodeInfo.getTransitions()) {
						if ("to_submit".equals(transition.getName())) {
							submitInfo.setTargerTaskName(transition.getTo());
							break;
						}
					}
				}
				submitInfo.setTargerTransition(targerTransition);
				submitInfo.setTargerTaskName(taskInfo.getTargerTaskName());
			}
			// Every non-sponsor operation carries the instance id from the record.
			submitInfo.setPiid(dynaBean.getStr("SY_PIID"));
		}

		// A bean id already set by the caller is kept; otherwise it is read from the record field
		// named by the process's key code.
		if (StringUtil.isEmpty(submitInfo.getBeanId())) {
			submitInfo.setBeanId(dynaBean.getStr(processInfo.getPkCode()));
		}
		// Comments are copied for every operation, including null ones.
		submitInfo.setSubmitComments(taskInfo.getSubmitComments());

		Map<String, List<DynaBean>> submitUsers = taskInfo.getSubmitUsers();
		// Assignees are built only when a target name exists and submit users were given. Example:
		// targets "A,B" with A mapped to users u1, u2 and B to u3 give the assignee id "u1,u2#u3",
		// and likewise for codes and names.
		if (StringUtil.isNotEmpty(submitInfo.getTargerTaskName()) && submitUsers != null) {
			// 每个目标节点的处理人按","拼接，节点之间按"#"拼接
			String[] taskNames = submitInfo.getTargerTaskName().split(",");
			String[] assgineIds = new String[taskNames.length];
			String[] assgineCodes = new String[taskNames.length];
			String[] assgineNames = new String[taskNames.length];
			Integer i = 0;
			while (i < taskNames.length) {
				// Every split target name needs an entry in the map; a missing one yields null,
				// and users.size() then throws.
				List<DynaBean> users = submitUsers.get(taskNames[i]);
				String[] userIds = new String[users.size()];
				String[] userCodes = new String[users.size()];
				String[] userNames = new String[users.size()];
				Integer j = 0;
				while (j < users.size()) {
					DynaBean user = users.get(j);
					// Missing fields become empty strings so ids, codes and names stay aligned by
					// position.
					userIds[j] = user.getStr("USERID", "");
					userCodes[j] = user.getStr("USERCODE", "");
					userNames[j] = user.getStr("USERNAME", "");
					j++;
				}
				assgineIds[i] = StringUtil.buildSplitString(userIds, ",");
				assgineCodes[i] = StringUtil.buildSplitString(userCodes, ",");
				assgineNames[i] = StringUtil.buildSplitString(userNames, ",");
				i++;
			}
			// The three strings share the same "#" and "," layout, so position k in each refers to
			// the same user.
			submitInfo.setAssigeeCode(StringUtil.buildSplitString(assgineCodes, "#"));
			submitInfo.setAssigeeId(StringUtil.buildSplitString(assgineIds, "#"));
			submitInfo.setAssigeeName(StringUtil.buildSplitString(assgineNames, "#"));
		}
	}

	/**
	 * Copies only the keys present in the manager's result, so absent keys leave the matching
	 * fields at their defaults.
	 */
	private void buildWfCurrentProcessInfo(JSONObject returnObj, WfCurrentProcessInfo currentInfo) {
		// The task id and name describe the task reported by the manager or loader.
		if (returnObj.containsKey("taskId")) {
			currentInfo.setTaskId(returnObj.getString("taskId"));
		}
		if (returnObj.containsKey("taskName")) {
			currentInfo.setTaskName(returnObj.getString("taskName"));
		}
		// Current task names keep their array order; the value is cast, so it must be a JSONArray.
		if (returnObj.containsKey("currentTasks")) {
			JSONArray arrays = (JSONArray) returnObj.get("currentTasks");
			String[] strs = new String[arrays.size()];
			if (arrays != null) {
				for (int i = 0; i < arrays.size(); i++) {
					strs[i] = arrays.getString(i);
				}
			}
			currentInfo.setCurrentTaskNames(strs);
		}
		// Buttons go into a set, so duplicates in the array collapse and order is not kept.
		if (returnObj.containsKey("btns")) {
			JSONArray arrays = (JSONArray) returnObj.get("btns");
			Set<String> strs = new HashSet<String>();
			if (arrays != null) {
				for (int i = 0; i < arrays.size(); i++) {
					strs.add(arrays.getString(i));
				}
			}
			currentInfo.setCurrentBtns(strs);
		}
		// Countersign buttons keep their array order, unlike the button set above.
		if (returnObj.containsKey("countersignBtns")) {
			JSONArray arrays = (JSONArray) returnObj.get("countersignBtns");
			String[] strs = new String[arrays.size()];
			if (arrays != null) {
				for (int i = 0; i < arrays.size(); i++) {
					strs[i] = arrays.getString(i);
				}
			}
			currentInfo.setCountersignBtns(strs);
		}
		if (returnObj.containsKey("audFlag")) {
			currentInfo.setAudFlag(returnObj.getString("audFlag"));
		}
	}

	/**
	 * 根据配置信息获取执行人
	 * @param submitUsers
	 * @param executeType
	 * @param dynaBean
	 * @return
	 */
	private List<DynaBean> buildSubmitUsers(String submitUsers,String executeType,DynaBean dynaBean){
		// executeType picks where users come from: the single-id types add at most one user and
		// skip a null lookup; the list types add all users found for the id list, department, role
		// or post id in submitUsers. An unrecognised type returns an empty list.
		List<DynaBean> userLists = new ArrayList<DynaBean>();
		// "USERID" treats submitUsers as one user id.
		if("USERID".equals(executeType)){
			DynaBean user = userManager.getUserById(submitUsers);
			if(user != null){
				userLists.add(user);
			}
		}else if("CREATE_USER".equals(executeType)){
			// For the creator and modifier types, submitUsers is ignored and the id is read from
			// the record itself.
			String createUser = dynaBean.getStr("SY_CREATEUSERID");
			DynaBean user = userManager.getUserById(createUser);
			if(user != null){
				userLists.add(user);
			}
		}else if("MODIFY_USER".equals(executeType)){
			String modifyUser = dynaBean.getStr("SY_MODIFYUSERID");
			DynaBean user = userManager.getUserById(modifyUser);
			if(user != null){
				userLists.add(user);
			}
		}else if("USER_ARRAY".equals(executeType)){
			// "USER_ARRAY" passes submitUsers whole to the id-list lookup.
			List<DynaBean> users = userManager.getUserByIds(submitUsers);
			userLists.addAll(users);
		}else if("DEPTID".equals(executeType)){
			List<DynaBean> users = userManager.getUserByDept(submitUsers);
			userLists.addAll(users);
		}else if("ROLEID".equals(executeType)){
			List<DynaBean> users = userManager.getUsersByRole(submitUsers);
			userLists.addAll(users);
		}else if("SENTRYID".equals(executeType)){
			List<DynaBean> users = userManager.getUserBySentry(submitUsers);
			userLists.addAll(users);
		}
		// The list is never null, but it may be empty.
		return userLists;
	}

	/**
	 * 获取过程最新版本PDID
	 * 
	 * @param processKey
	 * @return
	 */
	@Override
	public String getLastVersionProcess(String processKey) {
		// The key is escaped before being embedded in the condition; only rows flagged as the
		// latest version and as deployed ('1' in both flags) qualify.
		DynaBean process = serviceTemplate.selectOne("JE_CORE_PROCESSINFO", " AND PROCESSINFO_PROCESSKEY='" + escapeSqlValue(processKey)
				+ "' AND PROCESSINFO_LASTVERSION='1' AND PROCESSINFO_DEPLOYSTATUS='1'");
		// selectOne yields null when no row matches, which leads to the empty-string result below.
		if (process != null) {
			return process.getStr("PROCESSINFO_PROCESSDEFINIT_ID");
		}
		// Callers get "" rather than null for an unknown or undeployed key.
		return "";
	}

	/**
	 * 根据功能获取已部署流程
	 * 
	 * @param funcCode
	 *            功能编码
	 */
	private String getFuncProcess(String funcCode) {
		// Same latest-version and deployed filter as getLastVersionProcess, but selected by
		// function code and expected to match exactly one row.
		List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO", " AND PROCESSINFO_FUNCCODE='" + escapeSqlValue(funcCode)
				+ "' AND PROCESSINFO_LASTVERSION='1' AND PROCESSINFO_DEPLOYSTATUS='1'");
		// Two or more matching processes make the function's process ambiguous, so this fails
		// rather than picking one.
		if (processInfos.size() > 1) {
			throw new PlatformException("获取【" + funcCode + "】功能有两个流程!",
					PlatformExceptionEnum.JE_WF_MOREPROCESS_EROOR, new Object[] { funcCode });
		}
		// When nothing matches, get(0) on the empty list throws IndexOutOfBoundsException.
		return processInfos.get(0).getStr("PROCESSINFO_PROCESSDEFINIT_ID");
	}

	/**
	 * 转义SQL字符串常量中的反斜杠和单引号
	 */
	private String escapeSqlValue(String value) {
		// Null passes through unchanged; concatenated into a condition it becomes the text "null"
		// inside the quotes.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled and single quotes doubled, e.g. a'b\c becomes a''b\\c.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 按流程配置的变更字段，把流程返回值写回当前业务数据
	 * 
	 * @param pdid
	 *            流程定义ID
	 */
	private void doChangeFields(DynaBean dynaBean, JSONObject values, String pdid) {
		// The set of fields to copy comes from the process definition, not from the keys present
		// in values.
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		// Each configured field is overwritten on the in-memory record only; nothing is saved
		// here.
		for (String f : processInfo.getChangeFields()) {
			dynaBean.set(f, values.get(f));
		}
	}

	/**
	 * 流程预警处理
	 */
	public void doWfDbWarn() {
		// Takes rows whose warning time is at or before now and whose handled flag WFWARN_ZX is
		// '0', then handles them like the in-memory path.
		Date now = new Date();
		// The time bound is compared as the text produced by DateUtils.formatDateTime.
		List<DynaBean> warns = serviceTemplate.selectList("JE_CORE_WFWARN", " AND WFWARN_TIME<='" + DateUtils.formatDateTime(now) + "' AND WFWARN_ZX='0'");
		doWfWarn(warns);
	}

	/**
	 * 流程预警处理
	 */
	public void doWfWarn() {
		// Works from the static warns list of WfMessageManagerImpl instead of querying the table
		// for due rows.
		Date now = new Date();
		List<DynaBean> lists = new ArrayList<DynaBean>();
		// Entries without a warning time are skipped; the rest are parsed with the pattern
		// "yyyy-MM-dd HH:mm:ss" and kept when due.
		for (DynaBean warn : WfMessageManagerImpl.warns) {
			if (StringUtil.isNotEmpty(warn.getStr("WFWARN_TIME"))) {
				Date warnTime = DateUtils.getDate(warn.getStr("WFWARN_TIME"), "yyyy-MM-dd HH:mm:ss");
				if (warnTime.getTime() <= now.getTime()) {
					lists.add(warn);
				}
			}
		}
		doWfWarn(lists);
		// In a cluster the list is reloaded whenever the count of unhandled rows in the table
		// differs from the number just handled; a single node reloads only when it handled at
		// least one warning.
		if (WebUtils.isCluster()) {
			// Counted after doWfWarn has marked the handled rows with '1', so they are no longer
			// included.
			long count = serviceTemplate.selectCount("JE_CORE_WFWARN", " AND WFWARN_ZX='0'");
			if (count != lists.size()) {
				wfMessageManager.doLoadWarn();
			}
		} else {
			if (lists.size() > 0) {
				wfMessageManager.doLoadWarn();
			}
		}
	}

	/**
	 * 流程预警处理
	 * 
	 * @param warns
	 *            对象数据列表
	 */
	public void doWfWarn(List<DynaBean> warns) {
		// Each warning is handled in turn: mark the business record, send messages, run the
		// configured hook, then set the handled flag; an exception stops the loop at that warning.
		for (DynaBean warn : warns) {
			// A missing definition id is passed as "", which gives the null check below something
			// to act on.
			ProcessInfo processInfo = ProcessVoBuilder.getProcess(warn.getStr("WFWARN_SY_PDID", ""));
			// A warning whose process cannot be loaded is deleted outright and never flagged or
			// messaged.
			if (processInfo == null) {
				pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_WFWARN WHERE JE_CORE_WFWARN_ID='" + escapeSqlValue(warn.getStr("JE_CORE_WFWARN_ID")) + "'");
				continue;
			}
			// The business record is found from the table code and key value stored on the
			// warning.
			DynaBean dynaBean = serviceTemplate.selectOneByPk(warn.getStr("WFWARN_TABLECODE"), warn.getStr("WFWARN_PKVALUE"));
			// A missing business record skips the marking and the messages.
			if (dynaBean != null) {
				// SY_WFWARN collects "taskId*type" entries separated by commas: existing "t1*YJ"
				// plus task t2 of type YJ becomes "t1*YJ,t2*YJ".
				String delayContext = dynaBean.getStr("SY_WFWARN", "");
				String taskId = warn.getStr("WFWARN_TASKID", "");
				String type = warn.getStr("WFWARN_TYPE");
				if (StringUtil.isNotEmpty(delayContext)) {
					delayContext = delayContext + "," + taskId + "*" + type;
				} else {
					delayContext = taskId + "*" + type;
				}
				dynaBean.set("SY_WFWARN", delayContext);
				// Type "YJ" sets the warning flag to "1"; any other type sets "2". The record is
				// saved right away.
				dynaBean.set("SY_WARNFLAG", "YJ".equals(type) ? "1" : "2");
				serviceTemplate.update(dynaBean);
			}
			// The sender is looked up from WFWARN_SENDUSER and used as the sender when the message
			// text is built and when notes are sent.
			EndUser currentUser = null;
			currentUser = userManager.getUserInfoById(warn.getStr("WFWARN_SENDUSER"));
			// The APP channel is always appended to the process's own types, e.g. "EMAIL,DWR"
			// becomes "EMAIL,DWR,APP".
			String msgTypes = processInfo.getMessageType() + ",APP";
			// Recipients come from the comma-joined id list in WFWARN_USERID.
			List<DynaBean> users = userManager.getUserByIds(warn.getStr("WFWARN_USERID", ""));
			// With no recipients or no business record no messages go out, but the hook and the
			// handled flag below still run.
			if (users.size() > 0 && dynaBean != null) {
				// Each channel gets its own message text, built for that receipt type.
				String[] receiptTypes = msgTypes.split(",");
				for (String receiptType : receiptTypes) {
					JSONObject msgObj = wfMessageManager.getWarnMsg(processInfo, warn.getStr("WFWARN_TASKSTR"), warn.getStr("WFWARN_TASKNAME"), warn.getStr("WFWARN_TRANSCODE"), warn.getStr("WFWARN_COMMENTS"), currentUser, dynaBean, warn.getStr("WFWARN_TYPE"),
							receiptType);
					// A channel is skipped when its message has no title, or when the split
					// produced an empty type, as in "EMAIL,,APP".
					if (msgObj.containsKey("title") && StringUtil.isNotEmpty(msgObj.getString("title")) && !StringUtil.isEmpty(receiptType)) {
						String title = msgObj.getString("title");
						String context = msgObj.getString("content");
						if ("EMAIL".equals(receiptType)) {
							for (DynaBean user : users) {
								String email = user.getStr("COMPANYEMAIL");
								if (StringUtil.isNotEmpty(email)) {
									emailManager.send(email, title, "HTML", context.toString());
								}
							}
						} else if ("RTX".equals(receiptType)) {
							for (DynaBean user : users) {
								// The RTX id falls back to BACKUSERCODE when RTXID is not set.
								String rtx = user.getStr("RTXID", user.getStr("BACKUSERCODE"));
								if (StringUtil.isNotEmpty(rtx)) {
									rtxManager.send(rtx, title, context.toString());
								}
							}
						} else if ("NOTE".equals(receiptType)) {
							for (DynaBean user : users) {
								String phoneNumber = user.getStr("PHONE");
								if (StringUtil.isNotEmpty(phoneNumber)) {
									noteManager.send(phoneNumber, currentUser.getUsername(), currentUser.getUserId(), user.getStr("USERNAME"), user.getStr("USERID"), context.toString());
								}
							}
						} else if ("DWR".equals(receiptType)) {
							// For each user, the user message is stored first, because its new id
							// goes into the push config as msgId before the push is sent.
							for (DynaBean user : users) {
								DwrMsgVo msgVo = new DwrMsgVo(user.getStr("USERID"), title, context.toString(), "", "", "JE.showWfBatchMsg", dynaBean.getValues());
								JSONObject wsConfig = new JSONObject();
								wsConfig.put("type", "wf");
								wsConfig.put("beanId", dynaBean.getStr(processInfo.getPkCode()));
								wsConfig.put("funcCode", processInfo.getFuncCode());
								wsConfig.put("msg", context.toString());
								wsConfig.put("title", "流程[" + processInfo.getProcessName() + "]提醒");
								List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<UserMsgAppInfo>();
								JSONObject params = new JSONObject();
								params.put("pkValue", dynaBean.getStr(processInfo.getPkCode()));
								UserMsgAppInfo appInfo = new UserMsgAppInfo("查看流程", "FUNC", processInfo.getFuncCode(), "form", params);
								userMsgAppInfos.add(appInfo);
								// The message is linked to the business key and carries one app
								// action that opens the function's form.
								DynaBean userMsg = userMsgManaer.sendMsg(user.getStr("USERNAME"), user.getStr("USERID"), title, context.toString(), "WF", "流程", dynaBean.getStr(processInfo.getPkCode()), userMsgAppInfos);
								wsConfig.put("msgId", userMsg.getStr("JE_SYS_USERMSG_ID"));
								wsConfig.put("see", "1");
								wsConfig.put("read", "1");
								msgVo.setWsConfig(wsConfig);
								dwrManager.sendMsg(msgVo);
							}
						} else if ("EXPRESS".equals(receiptType)) {
							// One outbox record covers all recipients, with names, codes and ids
							// each joined by "," in the same user order.
							String[] userNames = new String[users.size()];
							String[] userCodes = new String[users.size()];
							Integer i = 0;
							while (i < users.size()) {
								DynaBean user = users.get(i);
								userNames[i] = user.getStr("USERNAME");
								userCodes[i] = user.getStr("USERCODE");
								i++;
							}
							if (users.size() > 0) {
								// The outbox row gets creation info, is inserted, and the inserted
								// bean is what gets sent.
								DynaBean outBox = new DynaBean("JE_SYS_OUTBOX", false);
								outBox.set("$PK_CODE$", "JE_SYS_OUTBOX_ID");
								outBox.set("OUTBOX_SEND", "0");
								outBox.set("OUTBOX_TYPE", "OUTBOX");
								outBox.set("SY_ORDERINDEX", 0);
								outBox.set("OUTBOX_RECEIVE_NAME", StringUtil.buildSplitString(userNames, ","));
								outBox.set("OUTBOX_RECEIVE_CODE", StringUtil.buildSplitString(userCodes, ","));
								outBox.set("OUTBOX_RECEIVE_ID", StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USERID"), ","));
								outBox.set("OUTBOX_SUBJECT", "流程[" + processInfo.getProcessName() + "]提醒");
								outBox.set("OUTBOX_CONTEXT", context.toString());
								outBox.set("OUTBOX_CKHZ_CODE", "0");
								outBox.set("OUTBOX_CKHZ_NAME", "否");
								serviceTemplate.buildModelCreateInfo(outBox);
								outBox = serviceTemplate.insert(outBox);
								expressManager.send(outBox, false);
							}
						} else if ("APP".equals(receiptType)) {
							// The push payload carries the record's key value plus the warning's
							// table code, key value and task name.
							List<AppInfo> appInfos = processInfo.getAppInfos();
							JSONObject params = new JSONObject();
							params.put("type", "form");
							params.put("pkValue", dynaBean.getStr(dynaBean.getStr("$PK_CODE$")));
							JSONObject taskNode = new JSONObject();
							taskNode.put("tableCode", warn.getStr("WFWARN_TABLECODE"));
							taskNode.put("pkValue", warn.getStr("WFWARN_PKVALUE"));
							taskNode.put("taskName", warn.getStr("WFWARN_TASKNAME"));
							params.put("taskNode", taskNode);
							// One push goes to all users for each app info that has an app code,
							// so two such entries mean two pushes per user.
							for (AppInfo appInfo : appInfos) {
								if (StringUtil.isNotEmpty(appInfo.getAppCode())) {
									PayloadInfo payload = new PayloadInfo(ExecuteType.FUNC, "JE-APP-WF", params);
									gtMsgManager.sendMoreMsg(StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USERID"), ","), title, context, "0", payload);
								}
							}
						}
					}
				}
			}
			// WFWARN_CONFIG must be "beanName,methodName"; any other number of parts skips the
			// hook.
			if (StringUtil.isNotEmpty(warn.getStr("WFWARN_CONFIG"))) {
				String[] configs = warn.getStr("WFWARN_CONFIG").split(",");
				// The named Spring bean's method is called by reflection with a WarnEventVo built
				// from the warning.
				if (configs.length == 2) {
					String beanName = configs[0];
					String method = configs[1];
					WarnEventVo eventVo = new WarnEventVo();
					eventVo.initWarnBean(warn);
					Object bean = SpringContextHolder.getBean(beanName);
					ReflectionUtils.getInstance().invokeMethod(bean, method, new Object[] { eventVo });
				}
			}
			// Set and saved last, after messages and the hook, so only warnings that got through
			// every step are marked handled.
			warn.set("WFWARN_ZX", "1");
			serviceTemplate.update(warn);
		}
	}

	/**
	 * 流程提交操作
	 * @param dynaBean 业务数据
	 * @param thisTaskName 当前流程执行节点
	 * @param targerTaskName 下一流程执行节点
	 * @param nodeUsers 当前流程执行节点办理人员 Map<key=节点名称,value=办理人员ID>
	 * @param nodeComments
	 */
	public void doSubmit(DynaBean dynaBean, String thisTaskName, String targerTaskName,Map<String, String> nodeUsers,Map<String, String> nodeComments) {
		// Submits the task thisTaskName for the user mapped to that node, but only if it is the
		// record's current task; the target's user comes from the same map.
		EndUser user = null;
		// Both maps are keyed by task node name; the user and comments of the current node are
		// taken from them.
		String userId = nodeUsers.get(thisTaskName);
		String submitComments = nodeComments.get(thisTaskName);
		// An unresolvable user id falls back to the platform's unknown user, so the submit still
		// has an acting user.
		user = userManager.getUserInfoById(userId);
		if (user == null) {
			user = userManager.getUnknowUser();
			userId = "unknown";
		}
		WfTaskInfo wftaskInfo = new WfTaskInfo();

		// Target names containing "结束" get no submit users, so assignees are built only for
		// non-end targets.
		if(StringUtil.isNotEmpty(targerTaskName) && targerTaskName.indexOf("结束") == -1){
			EndUser currentUser;
			Map<String, List<DynaBean>> userMap = new HashMap<String, List<DynaBean>>();
			String targerUserId = nodeUsers.get(targerTaskName);
			currentUser = userManager.getUserInfoById(targerUserId);
			if (currentUser == null) {
				targerUserId = "unknown";
			}
			// The target user id, replaced by "unknown" when it does not resolve, is looked up
			// through the single-id "USERID" path.
			List<DynaBean> users = buildSubmitUsers(targerUserId,"USERID",dynaBean);
			userMap.put(targerTaskName, users);
			wftaskInfo.setSubmitUsers(userMap);
		}

		// Loads the record's current task as seen by the acting user; its name and id drive the
		// submit.
		WfCurrentProcessInfo wfCurrentProcessInfo = loadProcessCurrentInfo(dynaBean, user);
		//查找的任务和待提交的任务不一致，禁止提交
		if(!wfCurrentProcessInfo.getTaskName().equals(thisTaskName)){
			return;
		}
		// The task id found here is what buildWfSubmitInfo uses, since an id takes precedence over
		// the name.
		wftaskInfo.setCurrentTaskName(wfCurrentProcessInfo.getTaskName());
		wftaskInfo.setTaskId(wfCurrentProcessInfo.getTaskId());
		wftaskInfo.setTargerTaskName(targerTaskName);
		wftaskInfo.setSubmitComments(submitComments);
		// Delegates to the four-argument doSubmit with returnInfo false, so the result is
		// discarded.
		doSubmit(dynaBean, user, wftaskInfo, false);
	}

	/**
	 * 流程启动
	 * @param dynaBean 业务数据
	 * @param processKey 流程KEY
	 * @param funcCode 功能code
	 * @param startNode 启动节点
	 * @param targerTaskName 下一流程执行节点
	 * @param nodeUsers 当前流程执行节点办理人员 Map<key=节点名称,value=办理人员ID>
	 * @param nodeComments
	 * @return
	 */
	public WfCurrentProcessInfo doSponsorProcess(DynaBean dynaBean, String processKey,String funcCode,
			String startNode, String targerTaskName,Map<String, String> nodeUsers,Map<String, String> nodeComments) {
		// nodeUsers and nodeComments are keyed by node name; the start node gives the sponsor and
		// comments, the target node gives the next handler.
		String userId = nodeUsers.get(startNode);
		String targerUserId = nodeUsers.get(targerTaskName);
		String submitComments = nodeComments.get(startNode);
		
		String pdid = getLastVersionProcess(processKey);
		WfTaskInfo taskInfo = new WfTaskInfo();
		taskInfo.setTargerTaskName(targerTaskName);
		taskInfo.setSubmitComments(submitComments);
		
		// An unresolvable sponsor id falls back to the platform's unknown user.
		EndUser currentUser = userManager.getUserInfoById(userId);
		if (currentUser == null) {
			currentUser = userManager.getUnknowUser();
			userId = "unknown";
		}
		
		Map<String, List<DynaBean>> userMap = new HashMap<String, List<DynaBean>>();
		// Only checks whether the target user resolves; if not, "unknown" is used as the id for
		// the lookup below.
		EndUser User = userManager.getUserInfoById(targerUserId);
		if (User == null) {
			targerUserId = "unknown";
		}
		// Returns null only when the sponsor is still null after the unknown-user fallback.
		if (currentUser != null) {
			List<DynaBean> users = buildSubmitUsers(targerUserId,"USERID",dynaBean);
			userMap.put(targerTaskName, users);
		}else{
			return null;
		}
		
		// The map of target users is attached to taskInfo before delegation, so the sponsor
		// overload assigns the target node from it.
		TaskSubmitInfo submitInfo = new TaskSubmitInfo();
		submitInfo.setPdid(pdid);
		submitInfo.setBeanId(dynaBean.getPkValue());
		taskInfo.setSubmitUsers(userMap);
		buildWfSubmitInfo(submitInfo, taskInfo, dynaBean, "wfSponsorBtn");
		
		// The five-argument overload resolves the pdid again and builds its own submit info from
		// taskInfo; with returnInfo false it returns an empty WfCurrentProcessInfo.
		WfCurrentProcessInfo wfCurrentProcessInfo = doSponsorProcess(dynaBean, processKey, currentUser, taskInfo, false);
		return wfCurrentProcessInfo;
	}

}
