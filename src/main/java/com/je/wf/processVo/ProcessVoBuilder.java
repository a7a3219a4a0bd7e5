/*
 * Turns one stored process-definition row into a ProcessInfo object graph and keeps the result in
 * the workflow cache. getProcess first asks WfCacheManager for the definition id and, only on a
 * miss, loads the JE_CORE_PROCESSINFO row through the Spring-managed PCDynaServiceTemplate and
 * hands it to buildProcessInfo. buildProcessInfo copies scalar columns, then parses several JSON
 * columns (app bindings, message templates, task nodes, process events, custom events, buttons)
 * into nested value objects, filling defaults for flags the JSON leaves out. While walking the
 * task nodes it gathers one shared set of change fields and the names of the nodes that directly
 * follow the start node. It ends by writing the finished object into the cache, keyed by
 * definition id and, when the row carries one, its _ZHID_ value.
 */
package com.je.wf.processVo;

import com.je.cache.service.WfCacheManager;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class ProcessVoBuilder {

	/**
	 * Shared converter for every yes/no column and JSON flag below; the static initializer sets it
	 * once, before any static method of the class can run.
	 */
	public static JsonAssist jsonAssist = null;
	static {
		jsonAssist = JsonAssist.getInstance();
	}

	/**
	 * Returns the cached definition for pdid, or builds it from the database on a miss, and
	 * returns null when no matching row exists. A build goes through buildProcessInfo, which also
	 * writes the result into the cache.
	 */
	public static ProcessInfo getProcess(String pdid) {
		// The cache is looked up by the raw definition id alone; no _ZHID_ value is passed here.
		ProcessInfo process = WfCacheManager.getCacheValue(pdid);
		// 如果缓存中没有则到数据库中获取
		if (process == null) {
			// The service bean is fetched by name from the Spring context only on a cache miss, so
			// cached reads never touch it.
			PCDynaServiceTemplate serviceTemplate = (PCDynaServiceTemplate) SpringContextHolder.getBean("PCDynaServiceTemplate");
			// 转义反斜杠和单引号，防止SQL注入
			String safePdid = StringUtil.escapeSql(String.valueOf(pdid));
			// The filter matches the definition id and excludes rows whose PROCESSINFO_LASTVERSION
			// is 'none'. String.valueOf turns a null pdid into the text "null", so a null id
			// queries for that literal instead of failing.
			DynaBean processInfo = serviceTemplate.selectOne("JE_CORE_PROCESSINFO", " AND PROCESSINFO_PROCESSDEFINIT_ID='" + safePdid + "' AND PROCESSINFO_LASTVERSION!='none'");
			// No matching row: return null without building or caching anything.
			if (processInfo == null) {
				return null;
			}
			// Building also stores the result in the cache, so no explicit put is needed here.
			process = ProcessVoBuilder.buildProcessInfo(processInfo);
		}

		return process;
	}

	/**
	 * Maps one JE_CORE_PROCESSINFO row into a ProcessInfo and caches it before returning. It can
	 * also be called directly with an already loaded row, and it only queries JE_PHONE_APK for app
	 * entries that lack an apkKey. Malformed JSON in any parsed column makes the json-lib parse
	 * call throw, so the method then returns nothing and caches nothing.
	 */
	public static ProcessInfo buildProcessInfo(DynaBean processInfo) {
		ProcessInfo process = new ProcessInfo();
		process.setId(processInfo.getStr("JE_CORE_PROCESSINFO_ID"));
		process.setDeploymentId(processInfo.getStr("PROCESSINFO_DEPLOYMENT_ID"));
		process.setProcessDefinitionId(processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID"));
		process.setProcessKey(processInfo.getStr("PROCESSINFO_PROCESSKEY"));
		process.setProcessName(processInfo.getStr("PROCESSINFO_PROCESSNAME"));
		process.setProcessEnName(processInfo.getStr("PROCESSINFO_PROCESSNAME_EN"));
		process.setProcessFlName(processInfo.getStr("PROCESSINFO_CLASSIFYNAME"));
		process.setProcessFlCode(processInfo.getStr("PROCESSINFO_CLASSIFYCODE"));
		process.setFuncId(processInfo.getStr("PROCESSINFO_FUNCID"));
		process.setFuncName(processInfo.getStr("PROCESSINFO_FUNCNAME"));
		process.setFuncCode(processInfo.getStr("PROCESSINFO_FUNCCODE"));
		process.setFsFuncIds(processInfo.getStr("PROCESSINFO_FSFUNCIDS"));
		process.setFsFuncNames(processInfo.getStr("PROCESSINFO_FSFUNCNAMES"));
		process.setFsFuncCodes(processInfo.getStr("PROCESSINFO_FSFUNCCODES"));
		process.setTableCode(processInfo.getStr("PROCESSINFO_TABLECODE"));
		process.setViewTableCode(processInfo.getStr("PROCESSINFO_VIEWTABLECODE"));
		process.setPkCode(processInfo.getStr("PROCESSINFO_PKNAME"));
		// Each boolean column goes through jsonAssist.yesOrNo2boolean as read; only
		// PROCESSINFO_CALLABLE below gets an explicit default when blank.
		process.setRollbackAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_ROLLBACKABLE")));
		process.setWithdrawAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_WITHDRAWABLE")));
		process.setAnyoneStartAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_ANYONESTARTABLE")));
		// A blank or missing CALLABLE value means true, unlike the other flags, which are passed
		// to the converter unchanged.
		if (StringUtil.isNotEmpty(processInfo.getStr("PROCESSINFO_CALLABLE"))){
			process.setCallAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_CALLABLE")));
		}else{
			//未配置时默认可调用
			process.setCallAble(true);
		}
		process.setEntrustAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_ENTRUSTABLE")));
		process.setTransmitAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_TRANSMITABLE")));
		process.setWarnAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_WARNABLE")));
		process.setSponsorAble(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_SPONSOR")));
		process.setEnabled(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_ENABLED")));
		process.setSuspend(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_SUSPEND")));
		process.setMoreForm(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_MOREFORM")));
		process.setEasyApprove(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_JYSP")));
		process.setUserDiy(jsonAssist.yesOrNo2boolean(processInfo.getStr("PROCESSINFO_USERDIY")));
		process.setEasySponsor(jsonAssist.yesOrNo2boolean(processInfo.getStr("SY_FORMUPLOADFILES")));
		process.setMessageType(processInfo.getStr("PROCESSINFO_MESSAGETYPE"));
		process.setProcessGroup(processInfo.getStr("PROCESSINFO_PROCESSGROUP"));
		process.setStartRoles(processInfo.getStr("PROCESSINFO_STARTROLES", ""));
		process.setDisplayConfigInfo(processInfo.getStr("PROCESSINFO_DISPLAYCONFIGINFO"));
		process.setStartExp(processInfo.getStr("PROCESSINFO_STARTEXP", ""));
		process.setStartExpFn(processInfo.getStr("PROCESSINFO_STARTEXPFN", ""));
		String appFuncInfos=processInfo.getStr("PROCESSINFO_APPFUNCINFOS");
		//设置是否是系统内置的流程
		if("PRO".equals(processInfo.getStr("PROCESSINFO_PROCESSTYPE_CODE", ""))){
			process.setSysProcess(false);
		}else{
			process.setSysProcess(true);
		}
		process.setSysProcessName(processInfo.getStr("PROCESSINFO_SYSWFNAME", ""));
		process.setSysProcessKey(processInfo.getStr("PROCESSINFO_SYSWFKEY", ""));
		//SAAS数据
	    process.setSaasJtgsMc(processInfo.getStr("PROCESSINFO_JTGSMC", ""));
	    process.setSaasJtgsId(processInfo.getStr("PROCESSINFO_JTGSID", ""));
	    process.setSaasZhMc(processInfo.getStr("PROCESSINFO_ZHMC", ""));
	    process.setSaasZhId(processInfo.getStr("PROCESSINFO_ZHID", ""));
	    
		process.setAdminName(processInfo.getStr("PROCESSINFO_ADMINNAME"));
		process.setAdminId(processInfo.getStr("PROCESSINFO_ADMINID"));
		// The process always receives a list here, which is empty when PROCESSINFO_APPFUNCINFOS is
		// blank.
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		// Resolved lazily inside the loop. The Spring lookup therefore happens at most once per
		// build, and not at all when every entry already carries an apkKey.
		PCDynaServiceTemplate serviceTemplate = null;
		// Each array element must have apkId, apkName, appId and appName, since these are read
		// with getString without a presence check; apkKey and appCode are optional.
		if (StringUtil.isNotEmpty(appFuncInfos)) {
			JSONArray vals = JSONArray.fromObject(appFuncInfos);
			for (int i = 0; i < vals.size(); i++) {
				JSONObject objs = vals.getJSONObject(i);
				AppInfo appInfo = new AppInfo();
				appInfo.setApkId(objs.getString("apkId"));
				appInfo.setApkName(objs.getString("apkName"));
				if(objs.containsKey("apkKey")) {
					appInfo.setApkKey(objs.getString("apkKey"));
				}
				appInfo.setAppId(objs.getString("appId"));
				if(objs.containsKey("appCode")) {
					appInfo.setAppCode(objs.getString("appCode"));
				}
				//未配置apkKey时按apkId查询补全
				if(StringUtil.isNotEmpty(appInfo.getApkId()) && StringUtil.isEmpty(appInfo.getApkKey())) {
					if(serviceTemplate==null) {
						serviceTemplate = (PCDynaServiceTemplate) SpringContextHolder.getBean("PCDynaServiceTemplate");
					}
					// Fills the missing apkKey from the APK_CODE column of the JE_PHONE_APK row
					// whose primary key is apkId; if no such row exists the key stays unset.
					DynaBean apk =serviceTemplate.selectOneByPk("JE_PHONE_APK", appInfo.getApkId());
					if(apk!=null) {
						appInfo.setApkKey(apk.getStr("APK_CODE"));
					}
				}
				appInfo.setAppName(objs.getString("appName"));
				appInfos.add(appInfo);
			}
		}
		process.setAppInfos(appInfos);

		// Comma-separated list of history parts to hide. Both parts start enabled, and only the
		// exact tokens STATUS and TIME switch them off. For example "TIME" leaves historyStatus
		// true and historyTime false, while "STATUS,TIME" clears both; other tokens are ignored
		// and matching is case-sensitive.
		String historyDisabled = processInfo.getStr("PROCESSINFO_HISTORYDIABLED", "");
		process.setHistoryStatus(true);
		process.setHistoryTime(true);

		if (StringUtil.isNotEmpty(historyDisabled)) {
			for (String type : historyDisabled.split(",")) {
				if ("STATUS".equals(type)) {
					process.setHistoryStatus(false);
				} else if ("TIME".equals(type)) {
					process.setHistoryTime(false);
				}
			}
		}

		//解析流程消息内容模版
		String messgeJson = processInfo.getStr("PROCESSINFO_MESSAGEJSON");
		// Every top-level key of the JSON object becomes a message template entry, with its value
		// taken as a string.
		if (StringUtil.isNotEmpty(messgeJson)) {
			JSONObject messageTemplates = JSONObject.fromObject(messgeJson);
			for (String key : (Set<String>) messageTemplates.keySet()) {
				process.putMessageTemplate(key, messageTemplates.getString(key));
			}
		}

		// Each element describes one node. Start nodes are skipped, end nodes are collected
		// separately, and all others are pushed as task nodes in array order.
		String taskJson = processInfo.getStr("PROCESSINFO_TASKJSON");
		JSONArray taskArray = JSONArray.fromObject(taskJson);
		
		// A node whose comma-separated beforeTaskNames contains this exact name is recorded as a
		// first node after launch.
		String startNodeName = processInfo.getStr("PROCESSINFO_STARTNODENAME");
		
		//首个节点
		StringBuffer firstNodeNames = new StringBuffer();
		
		//所有变更字段名
		Set<String> changeFields = new HashSet<>();
		
		// Collects the name of every non-start node in array order, end nodes included.
		List<String> allTaskNames = new ArrayList<String>();

		// Per-node keys read with plain getString or getJSONArray must be present, because
		// json-lib throws when such a key is missing. These include enabledButtons, the field and
		// children lists, fieldsConfig, beforeTaskNames, afterTaskNames, entrustAble, the
		// countersign assignee and type keys, countersignAll, eventInfos and transitions. Keys
		// checked with containsKey are optional and get the defaults shown.
		for (Integer i = 0; i < taskArray.size(); i++) {
			JSONObject taskObj = taskArray.getJSONObject(i);
			TaskNodeInfo taskNodeInfo = new TaskNodeInfo();
			taskNodeInfo.setName(taskObj.getString("name"));
			taskNodeInfo.setLabel(taskObj.getString("label"));
			taskNodeInfo.setType(taskObj.getString("type"));
			// The check runs after name, label and type are read but before anything else. A start
			// node therefore contributes nothing to the node lists, the first-node names or the
			// change fields.
			if ("start".equals(taskNodeInfo.getType())) {
				continue;
			} 
			
			taskNodeInfo.setEnabledButtons(taskObj.getString("enabledButtons"));
			taskNodeInfo.setEditFields(taskObj.getString("editFields"));
			taskNodeInfo.setReadOnlyFields(taskObj.getString("readOnlyFields"));
			taskNodeInfo.setHideFields(taskObj.getString("hideFields"));
			taskNodeInfo.setShowFields(taskObj.getString("showFields"));
			//必填字段
			if(taskObj.containsKey("notNullFields")) {
				taskNodeInfo.setNotNullFields(taskObj.getString("notNullFields"));
			}
			//变更字段集合
			if(taskObj.containsKey("changeFields")) {
				// Field names from each node's changeFields are merged into one process-wide set,
				// so a field listed by several nodes is stored once. For example "A,B" on one node
				// and "B,C" on another give {A,B,C}.
				String changeFieldStr = taskObj.getString("changeFields");
				if(StringUtil.isNotEmpty(changeFieldStr)) {
					for(String f:changeFieldStr.split(",")) {
						changeFields.add(f);
					}
				}
			}
			taskNodeInfo.setEditChildren(taskObj.getString("editChildren"));
			taskNodeInfo.setHideChildren(taskObj.getString("hideChildren"));
			taskNodeInfo.setShowChildren(taskObj.getString("showChildren"));
			//字段配置
			taskNodeInfo.setFieldsConfig(taskObj.getString("fieldsConfig"));

			taskNodeInfo.setBeforeTaskNames(taskObj.getString("beforeTaskNames"));
			taskNodeInfo.setAfterTaskNames(taskObj.getString("afterTaskNames"));

			taskNodeInfo.setEntrustAble(jsonAssist.yesOrNo2boolean(taskObj.getString("entrustAble")));
			//任务节点转发
			if(taskObj.containsKey("transmitAble")) {
				taskNodeInfo.setTransmitAble(jsonAssist.yesOrNo2boolean(taskObj.getString("transmitAble")));
			}else {
				taskNodeInfo.setTransmitAble(true);
			}
			//预警
			if(taskObj.containsKey("warnAble")) {
				taskNodeInfo.setWarnAble(jsonAssist.yesOrNo2boolean(taskObj.getString("warnAble")));
			}else {
				taskNodeInfo.setWarnAble(false);
			}
			if(taskObj.containsKey("noEasy")) {
				taskNodeInfo.setNoEasy(jsonAssist.yesOrNo2boolean(taskObj.getString("noEasy")));
			}else {
				taskNodeInfo.setNoEasy(false);
			}
			//查询下一节点实时负责人
			if(taskObj.containsKey("doUserSort")) {
				taskNodeInfo.setDoUserSort(jsonAssist.yesOrNo2boolean(taskObj.getString("doUserSort")));
			}else {
				taskNodeInfo.setDoUserSort(false);
			}
			//查询下一节点实时负责人(仅查询当前部门)
			if(taskObj.containsKey("doUserSortOnly")) {
				taskNodeInfo.setDoUserSortOnly(jsonAssist.yesOrNo2boolean(taskObj.getString("doUserSortOnly")));
			}else {
				taskNodeInfo.setDoUserSortOnly(false);
			}
			//是否不可撤回
			if(taskObj.containsKey("noWithdrawable")) {
				taskNodeInfo.setNoWithdrawable(jsonAssist.yesOrNo2boolean(taskObj.getString("noWithdrawable")));
			}else {
				taskNodeInfo.setNoWithdrawable(false);
			}
			//表单编辑权限
			if(taskObj.containsKey("formEditAble")) {
				taskNodeInfo.setFormEditAble(jsonAssist.yesOrNo2boolean(taskObj.getString("formEditAble")));
			}else {
				taskNodeInfo.setFormEditAble(false);
			}
			//是否可以挂起
			if(taskObj.containsKey("suspendAble")) {
				taskNodeInfo.setSuspendAble(jsonAssist.yesOrNo2boolean(taskObj.getString("suspendAble")));
			}else {
				taskNodeInfo.setSuspendAble(false);
			}
			//是否可以回退
			if(taskObj.containsKey("returnBackAble")) {
				taskNodeInfo.setReturnBackAble(jsonAssist.yesOrNo2boolean(taskObj.getString("returnBackAble")));
			}else {
				taskNodeInfo.setReturnBackAble(false);
			}
			//是否可以驳回
			if(taskObj.containsKey("rejectAble")) {
				taskNodeInfo.setRejectAble(jsonAssist.yesOrNo2boolean(taskObj.getString("rejectAble")));
			}else {
				taskNodeInfo.setRejectAble(false);
			}
			//驳回节点
			if(taskObj.containsKey("rejectNodes")) {
				taskNodeInfo.setRejectNodes(taskObj.getString("rejectNodes"));
			}
			//是否不可以回滚
			if(taskObj.containsKey("rollbackDisable")) {
				taskNodeInfo.setRollbackDisable(jsonAssist.yesOrNo2boolean(taskObj.getString("rollbackDisable")));
			}else {
				taskNodeInfo.setRollbackDisable(false);
			}
			//任务分配类型
			if(taskObj.containsKey("doAssgineType")) {
				taskNodeInfo.setDoAssgineType(taskObj.getString("doAssgineType"));
			}else {
				//默认为user
				taskNodeInfo.setDoAssgineType("user");
			}
			//回退提交
			if(taskObj.containsKey("reutrnSubmit")) {
				taskNodeInfo.setReutrnSubmit(jsonAssist.yesOrNo2boolean(taskObj.getString("reutrnSubmit")));
			}else {
				taskNodeInfo.setReutrnSubmit(false);
			}
			//驳回提交
			if(taskObj.containsKey("rejectSubmit")) {
				taskNodeInfo.setRejectSubmit(jsonAssist.yesOrNo2boolean(taskObj.getString("rejectSubmit")));
			}else {
				taskNodeInfo.setRejectSubmit(false);
			}
			//是否允许动态调整下级节点
			if(taskObj.containsKey("diyAble")) {
				taskNodeInfo.setDiyAble(jsonAssist.yesOrNo2boolean(taskObj.getString("diyAble")));
			}else {
				taskNodeInfo.setDiyAble(false);
			}
			//是否允许动态选择下级人员
			if(taskObj.containsKey("userDiyAble")) {
				taskNodeInfo.setUserDiyAble(jsonAssist.yesOrNo2boolean(taskObj.getString("userDiyAble")));
			}else {
				taskNodeInfo.setUserDiyAble(false);
			}
			//多人是否异步处理
			if(taskObj.containsKey("asyncTree")) {
				taskNodeInfo.setAsyncTree(jsonAssist.yesOrNo2boolean(taskObj.getString("asyncTree")));
			}else {
				taskNodeInfo.setAsyncTree(false);
			}
			//是否代人灵活提交
			if(taskObj.containsKey("submitAble")) {
				taskNodeInfo.setSubmitAble(jsonAssist.yesOrNo2boolean(taskObj.getString("submitAble")));
			}else {
				taskNodeInfo.setSubmitAble(false);
			}
			//上级办理人直接下派任务
			if(taskObj.containsKey("noTakeTask")) {
				taskNodeInfo.setNoTakeTask(jsonAssist.yesOrNo2boolean(taskObj.getString("noTakeTask")));
			}else {
				taskNodeInfo.setNoTakeTask(false);
			}
			//发送消息频率
			if(taskObj.containsKey("autoRound")) {
				taskNodeInfo.setAutoRound(jsonAssist.yesOrNo2boolean(taskObj.getString("autoRound")));
			}else {
				taskNodeInfo.setAutoRound(false);
			}
			//是否发起子流程
			if(taskObj.containsKey("doWfChild")) {
				taskNodeInfo.setDoWfChild(jsonAssist.yesOrNo2boolean(taskObj.getString("doWfChild")));
			}else {
				taskNodeInfo.setDoWfChild(false);
			}
			//子流程执行时会签是否自动全选
			if(taskObj.containsKey("autoSelectAll")) {
				taskNodeInfo.setAutoSelectAll(jsonAssist.yesOrNo2boolean(taskObj.getString("autoSelectAll")));
			}else {
				taskNodeInfo.setAutoSelectAll(false);
			}
			//是否要求选择办理人
			if(taskObj.containsKey("mustDiyUser")) {
				taskNodeInfo.setMustDiyUser(jsonAssist.yesOrNo2boolean(taskObj.getString("mustDiyUser")));
			}else {
				taskNodeInfo.setMustDiyUser(false);
			}
			//是否选择下级人员
			if(taskObj.containsKey("nextDiyUser")) {
				taskNodeInfo.setNextDiyUser(jsonAssist.yesOrNo2boolean(taskObj.getString("nextDiyUser")));
			}else {
				taskNodeInfo.setNextDiyUser(false);
			}
			//是否开启跳转功能
			if(taskObj.containsKey("jumpAble")) {
				taskNodeInfo.setJumpAble(jsonAssist.yesOrNo2boolean(taskObj.getString("jumpAble")));
			}else {
				taskNodeInfo.setJumpAble(false);
			}
			//是否允许推送下级任务并且改派任务负责人
			if(taskObj.containsKey("jumpDiyUserAble")) {
				taskNodeInfo.setJumpDiyUserAble(jsonAssist.yesOrNo2boolean(taskObj.getString("jumpDiyUserAble")));
			}else {
				taskNodeInfo.setJumpDiyUserAble(false);
			}
			//跳转节点允许下级部门分配办理人
			if(taskObj.containsKey("allotDeptUser")) {
				taskNodeInfo.setAllotDeptUser(jsonAssist.yesOrNo2boolean(taskObj.getString("allotDeptUser")));
			}else {
				taskNodeInfo.setAllotDeptUser(false);
			}
			//可跳转到的节点
			if(taskObj.containsKey("jumpNodes")) {
				taskNodeInfo.setJumpNodes(taskObj.getString("jumpNodes"));
			}else {
				taskNodeInfo.setJumpNodes("");
			}
			
			
			taskNodeInfo.setCountersignAssgineId(taskObj.getString("countersignAssgineId"));
			taskNodeInfo.setCountersignAssgineName(taskObj.getString("countersignAssgineName"));
			
			//会签判断多少人
			if(taskObj.containsKey("countersignProportion")) {
				String countersignProportion = taskObj.getString("countersignProportion");
				//如果会签比例为空，那么默认为1
				if(StringUtil.isEmpty(countersignProportion)) {
					countersignProportion = "1";
				}
				taskNodeInfo.setCountersignProportion(Double.parseDouble(countersignProportion));
			}
			
			taskNodeInfo.setCountersignType(taskObj.getString("countersignType"));
			taskNodeInfo.setCountersignAll(jsonAssist.yesOrNo2boolean(taskObj.getString("countersignAll")));
			// selectUser, the bean name and method, the joint settings and countersignOrder are
			// set only when present; otherwise these fields keep whatever TaskNodeInfo starts them
			// with.
			if(taskObj.containsKey("selectUser")){
				taskNodeInfo.setSelectUser(jsonAssist.yesOrNo2boolean(taskObj.getString("selectUser")));
			}
			if(taskObj.containsKey("beanName")){
				taskNodeInfo.setBeanName(taskObj.getString("beanName"));
			}
			if(taskObj.containsKey("beanMethod")){
				taskNodeInfo.setBeanMethod(taskObj.getString("beanMethod"));
			}
			if(taskObj.containsKey("autoJoint")){
				taskNodeInfo.setAutoJoint(jsonAssist.yesOrNo2boolean(taskObj.getString("autoJoint")));
			}
			if(taskObj.containsKey("jointBeanName")){
				taskNodeInfo.setJointBeanName(taskObj.getString("jointBeanName"));
			}
			if(taskObj.containsKey("jointBeanMethod")){
				taskNodeInfo.setJointBeanMethod(taskObj.getString("jointBeanMethod"));
			}
			if(taskObj.containsKey("jointSource")){
				taskNodeInfo.setJointSource(taskObj.getString("jointSource"));
			}
			if(taskObj.containsKey("countersignOrder")){
				taskNodeInfo.setCountersignOrder(jsonAssist.yesOrNo2boolean(taskObj.getString("countersignOrder")));
			}
			
			
			// An empty configuration string is replaced by [], so fromObject yields an empty array
			// and no countersign transitions are pushed. Each entry pairs a result with a
			// transition.
			if(taskObj.containsKey("countersignConfigs")) {
				String countersignConfigs = taskObj.getString("countersignConfigs");
				//如果为空，那么默认为[]
				if(StringUtil.isEmpty(countersignConfigs)) {
					countersignConfigs = "[]";
				}
				JSONArray countersignArray = JSONArray.fromObject(countersignConfigs);
				for(Integer j = 0;j<countersignArray.size();j++) {
					JSONObject countersignObj = countersignArray.getJSONObject(j);
					CountersignTranInfo countersignTranInfo = new CountersignTranInfo();
					countersignTranInfo.setResult(countersignObj.getString("result"));
					countersignTranInfo.setTransition(countersignObj.getString("transition"));
					taskNodeInfo.pushCountersignTranInfo(countersignTranInfo);
				}
			}
			// Round entries copy the keys code, value, roundCode and roundId into type, names,
			// codes and ids respectively. An empty string is treated as an empty array, as above.
			if(taskObj.containsKey("roundInfo")) {
				String roundInfoStr = taskObj.getString("roundInfo");
				//如果为空，那么默认为[]
				if(StringUtil.isEmpty(roundInfoStr)) {
					roundInfoStr = "[]";
				}
				JSONArray roundArray = JSONArray.fromObject(roundInfoStr);
				for(Integer j = 0;j<roundArray.size();j++) {
					JSONObject roundObj = roundArray.getJSONObject(j);
					RoundInfo roundInfo = new RoundInfo();
					roundInfo.setType(roundObj.getString("code"));
					roundInfo.setNames(roundObj.getString("value"));
					roundInfo.setCodes(roundObj.getString("roundCode"));
					roundInfo.setIds(roundObj.getString("roundId"));
					taskNodeInfo.pushRoundInfo(roundInfo);
				}
			}
			//加载自定义按钮
			if(taskObj.containsKey("buttonConfig")&&StringUtil.isNotEmpty(taskObj.getString("buttonConfig"))) {
				// Node-level buttons carry only a code and custom text. The key must exist and be
				// non-empty before the array is parsed.
				JSONArray buttonArray = JSONArray.fromObject(taskObj.getString("buttonConfig"));
				for(Integer j = 0;j<buttonArray.size();j++) {
					JSONObject buttonObj = buttonArray.getJSONObject(j);
					ButtonInfo buttonInfo = new ButtonInfo();
					buttonInfo.setCode(buttonObj.getString("code"));
					buttonInfo.setZdyText(buttonObj.getString("zdyText"));
					taskNodeInfo.pushButton(buttonInfo);
				}
			}
			//加载任务自定义按钮
			if(taskObj.containsKey("taskBtnConfig")&&StringUtil.isNotEmpty(taskObj.getString("taskBtnConfig"))) {
				// Each task button copies code, btnName, taskName and tranCode, and buttons are
				// appended in array order.
				JSONArray buttonArray = JSONArray.fromObject(taskObj.getString("taskBtnConfig"));
				for(Integer j = 0;j<buttonArray.size();j++) {
					JSONObject buttonObj = buttonArray.getJSONObject(j);
					WfTaskBtnInfo wfTaskBtnInfo = new WfTaskBtnInfo();
					wfTaskBtnInfo.setBtnCode(buttonObj.getString("code"));
					wfTaskBtnInfo.setBtnName(buttonObj.getString("btnName"));
					wfTaskBtnInfo.setTaskName(buttonObj.getString("taskName"));
					wfTaskBtnInfo.setTranCode(buttonObj.getString("tranCode"));
					taskNodeInfo.pushTaskBtns(wfTaskBtnInfo);
				}
			}
			//加载任务状态说明
			if(taskObj.containsKey("taskComments")&&StringUtil.isNotEmpty(taskObj.getString("taskComments"))) {
				// Builds a code-to-description map. If two entries share a code, the later one
				// wins because HashMap.put replaces the earlier value.
				JSONArray commentArray = JSONArray.fromObject(taskObj.getString("taskComments"));
				Map<String,String> taskComments = new HashMap<String,String>();
				for(Integer j = 0;j<commentArray.size();j++) {
					JSONObject commentObj = commentArray.getJSONObject(j);
					taskComments.put(commentObj.getString("code"), commentObj.getString("value"));
				}
				taskNodeInfo.setTaskComments(taskComments);
			}
			
			//加载子流程配置
			if(taskObj.containsKey("processInfos")) {
				// Each child process entry must supply processName, processKey, tableCode, pkCode
				// and whereSql. The list is set on the node only when the processInfos key exists.
				JSONArray processArray = taskObj.getJSONArray("processInfos");
				List<ChildProcessInfo> childProcessInfos = new ArrayList<ChildProcessInfo>();
				for(Integer j = 0;j<processArray.size();j++) {
					JSONObject processObj = processArray.getJSONObject(j);
					ChildProcessInfo childProcessInfo = new ChildProcessInfo();
					childProcessInfo.setProcessName(processObj.getString("processName"));
					childProcessInfo.setProcessKey(processObj.getString("processKey"));
					childProcessInfo.setTableCode(processObj.getString("tableCode"));
					childProcessInfo.setPkCode(processObj.getString("pkCode"));
					childProcessInfo.setWhereSql(processObj.getString("whereSql"));
					childProcessInfos.add(childProcessInfo);
				}
				taskNodeInfo.setChildProcessInfos(childProcessInfos);
			}
			
			// Node events are required; each one is pushed onto the node in array order.
			JSONArray eventArray = taskObj.getJSONArray("eventInfos");
			for (Integer j = 0; j < eventArray.size(); j++) {
				JSONObject eventObj = eventArray.getJSONObject(j);
				EventInfo eventInfo = new EventInfo();
				eventInfo.setEventType(eventObj.getString("eventType"));
				eventInfo.setExecuteStratey(eventObj.getString("executeStratey"));
				eventInfo.setFieldsConfig(eventObj.getString("fieldsConfig"));
				eventInfo.setServiceBean(eventObj.getString("serviceBean"));
				eventInfo.setServiceMethod(eventObj.getString("serviceMethod"));
				eventInfo.setMethodParam(eventObj.getString("methodParam"));
				//服务是设置办理人任务，则配置的字段均为变更字段
				if("SET_ASSIGNEE".equals(eventInfo.getExecuteStratey())) {
					// For SET_ASSIGNEE events the fields config is read as two comma-separated
					// parts, and the second part holds tilde-separated field names that join the
					// change-field set. For example "X,F1~F2" adds F1 and F2, while a value with
					// one part or more than two parts adds nothing.
					String configInfo=eventInfo.getFieldsConfig();
					if(StringUtil.isNotEmpty(configInfo)) {
						String[] fieldConfigArray= configInfo.split(",");
						if(fieldConfigArray.length==2) {
							String[] fields=fieldConfigArray[1].split("~");
							//实时展示字段
							for(String f:fields) {
								changeFields.add(f);
							}
						}
					}
				}
				
				taskNodeInfo.pushEvents(eventInfo);
			}
			
			// Transitions are appended to the list the node already exposes, so they keep their
			// array order.
			JSONArray transitions = taskObj.getJSONArray("transitions");
			for (Integer j = 0; j < transitions.size(); j++) {
				JSONObject transitionObj = transitions.getJSONObject(j);
				TransitionInfo transitionInfo = new TransitionInfo();
				transitionInfo.setLabel(transitionObj.getString("label"));
				transitionInfo.setName(transitionObj.getString("name"));
				transitionInfo.setInfo(transitionObj.getString("info"));
				transitionInfo.setTo(transitionObj.getString("to"));
				taskNodeInfo.getTransitions().add(transitionInfo);
			}
			
			// Assignment entries must have type, id, name and code; the remaining keys are copied
			// only when present.
			if(taskObj.containsKey("assgineConfig")) {
				JSONArray assgineConfigs = taskObj.getJSONArray("assgineConfig");
				List<AssgineInfo> assgineInfos = new ArrayList<AssgineInfo>();
				for (Integer j = 0; j < assgineConfigs.size(); j++) {
					JSONObject assgineObj = assgineConfigs.getJSONObject(j);
					AssgineInfo assgineInfo = new AssgineInfo();
					assgineInfo.setType(assgineObj.getString("type"));
					assgineInfo.setId(assgineObj.getString("id"));
					assgineInfo.setName(assgineObj.getString("name"));
					assgineInfo.setCode(assgineObj.getString("code"));
					if(assgineObj.containsKey("source")) {
						assgineInfo.setSource(assgineObj.getString("source"));
					}
					if(assgineObj.containsKey("allIds")) {
						assgineInfo.setAllIds(assgineObj.getString("allIds"));
					}
					if(assgineObj.containsKey("showType")) {
						assgineInfo.setShowType(assgineObj.getString("showType"));
					}
					if(assgineObj.containsKey("permType")) {
						assgineInfo.setPermType(assgineObj.getString("permType"));
					}
					if(assgineObj.containsKey("jtgsMc")) {
						assgineInfo.setJtgsMc(assgineObj.getString("jtgsMc"));
					}
					if(assgineObj.containsKey("jtgsId")) {
						assgineInfo.setJtgsId(assgineObj.getString("jtgsId"));
					}
					if(assgineObj.containsKey("userWhere")) {
						assgineInfo.setUserWhere(assgineObj.getString("userWhere"));
					}
					if(assgineObj.containsKey("userPerm")) {
						assgineInfo.setUserPerm(assgineObj.getString("userPerm"));
					}
					if(assgineObj.containsKey("userWhereSql")) {
						assgineInfo.setUserWhereSql(assgineObj.getString("userWhereSql"));
					}
					assgineInfos.add(assgineInfo);
				}
				taskNodeInfo.setAssgineConfig(assgineInfos);
			}
			
			// Each warning entry must supply id, code, text, config and timeType.
			if(taskObj.containsKey("warnConfig")) {
				JSONArray warnConfigs = taskObj.getJSONArray("warnConfig");
				List<WarnInfoVo> warnInfos = new ArrayList<WarnInfoVo>();
				for (Integer j = 0; j < warnConfigs.size(); j++) {
					JSONObject warnObj = warnConfigs.getJSONObject(j);
					WarnInfoVo warnInfo = new WarnInfoVo();
					warnInfo.setId(warnObj.getString("id"));
					warnInfo.setCode(warnObj.getString("code"));
					warnInfo.setText(warnObj.getString("text"));
					warnInfo.setConfig(warnObj.getString("config"));
					warnInfo.setTimeType(warnObj.getString("timeType"));
					warnInfos.add(warnInfo);
				}
				taskNodeInfo.setWarnInfos(warnInfos);
			}
			
			
			//设置字段监听事件
			if(StringUtil.isNotEmpty(taskNodeInfo.getFieldsConfig())) {
				// Uses the same two-part layout as SET_ASSIGNEE events, applied to the node's own
				// fieldsConfig: "X,F1~F2" adds F1 and F2 to the change fields.
				String[] fieldConfigArray= taskNodeInfo.getFieldsConfig().split(",");
				if(fieldConfigArray.length==2) {
					String[] fields=fieldConfigArray[1].split("~");
					//实时展示字段
					for(String f:fields) {
						changeFields.add(f);
					}
				}
			}
			
			//设置流程发起后的第一个节点
			if(StringUtil.isNotEmpty(taskNodeInfo.getBeforeTaskNames()) && ArrayUtils.contains(taskNodeInfo.getBeforeTaskNames().split(","), startNodeName)) {
				// Each match appends the node name plus a trailing comma, which is trimmed once
				// after the loop. The test splits beforeTaskNames on commas and compares whole
				// names, so "S1,T2" matches start node S1 but "S10" does not.
				firstNodeNames.append(taskNodeInfo.getName()+",");
			}
			
			// End nodes are kept apart from ordinary task nodes, but both still go into
			// allTaskNames below.
			if("end".equals(taskNodeInfo.getType())) {
				process.getEndTaskNodes().add(taskNodeInfo);	// 结束任务节点
			}else {
				process.pushTaskNode(taskNodeInfo);
			}
			allTaskNames.add(taskNodeInfo.getName());
			
		}
		
		// These bookkeeping fields always belong to the change set, even when no node lists any
		// change fields; the set ignores any that a node already named.
		changeFields.add("SY_PDID");
		changeFields.add("SY_PIID");
		changeFields.add("SY_AUDFLAG");
		changeFields.add("SY_APPROVEDUSERNAMES");
		changeFields.add("SY_APPROVEDUSERS");
		changeFields.add("SY_PREAPPROVUSERNAMES");
		changeFields.add("SY_PREAPPROVUSERS");
		changeFields.add("SY_STARTEDUSER");
		changeFields.add("SY_STARTEDUSERNAME");
		changeFields.add("SY_CURRENTTASK");
		changeFields.add("SY_LASTFLOWUSER");
		changeFields.add("SY_LASTFLOWUSERID");
		
		// The set holds the nodes' changeFields, the SET_ASSIGNEE fields from node events, the
		// fieldsConfig fields and the fixed names above.
		process.setChangeFields(changeFields);
		
		//去掉末尾的逗号
		if(firstNodeNames.length()>0) {
			// Removes only the final character, the comma from the last append: for matches T1 and
			// T2 the buffer "T1,T2," becomes "T1,T2". With no match the first node is an empty
			// string.
			firstNodeNames.deleteCharAt(firstNodeNames.length()-1);
		}
		process.setFirstTaskNode(firstNodeNames.toString());
		
		// Process-level events follow the same parsing as node-level events, including the
		// SET_ASSIGNEE change-field rule, but are pushed onto the process rather than onto a node.
		JSONArray eventArray = JSONArray.fromObject(processInfo.getStr("PROCESSINFO_EVENTJSON"));
		for (Integer i = 0; i < eventArray.size(); i++) {
			JSONObject eventObj = eventArray.getJSONObject(i);
			EventInfo eventInfo = new EventInfo();
			eventInfo.setEventType(eventObj.getString("eventType"));
			eventInfo.setExecuteStratey(eventObj.getString("executeStratey"));
			eventInfo.setFieldsConfig(eventObj.getString("fieldsConfig"));
			eventInfo.setServiceBean(eventObj.getString("serviceBean"));
			eventInfo.setServiceMethod(eventObj.getString("serviceMethod"));
			eventInfo.setMethodParam(eventObj.getString("methodParam"));
			//服务是设置办理人任务，则配置的字段均为变更字段
			if("SET_ASSIGNEE".equals(eventInfo.getExecuteStratey())) {
				String configInfo=eventInfo.getFieldsConfig();
				if(StringUtil.isNotEmpty(configInfo)) {
					String[] fieldConfigArray= configInfo.split(",");
					if(fieldConfigArray.length==2) {
						String[] fields=fieldConfigArray[1].split("~");
						//实时展示字段
						for(String f:fields) {
							changeFields.add(f);
						}
					}
				}
			}
			process.pushEvents(eventInfo);
		}
		
		// Custom events are optional. Each must carry TABLECODE, TABLENAME, AUDFLAG, WHERESQL and
		// a FIELDCONFIG array, and every entry of that array gives FIELD, TYPE and VALUE.
		if(StringUtil.isNotEmpty(processInfo.getStr("PROCESSINFO_DIYEVENTJSON"))) {
			String diyEventJson = processInfo.getStr("PROCESSINFO_DIYEVENTJSON");
			JSONArray events = JSONArray.fromObject(diyEventJson);
			for(Integer i=0;i<events.size();i++) {
				DiyEventInfo diyeventInfo = new DiyEventInfo();
				JSONObject event = events.getJSONObject(i);
				diyeventInfo.setTableCode(event.getString("TABLECODE"));
				diyeventInfo.setTableName(event.getString("TABLENAME"));
				diyeventInfo.setAudFlag(event.getString("AUDFLAG"));
				diyeventInfo.setWhereSql(event.getString("WHERESQL"));
				JSONArray fieldConfigs = event.getJSONArray("FIELDCONFIG");
				for(Integer j = 0;j<fieldConfigs.size();j++) {
					DiyEventFieldInfo fieldInfo = new DiyEventFieldInfo();
					JSONObject fieldConfig = fieldConfigs.getJSONObject(j);
					fieldInfo.setField(fieldConfig.getString("FIELD"));
					fieldInfo.setType(fieldConfig.getString("TYPE"));
					fieldInfo.setValue(fieldConfig.getString("VALUE"));
					diyeventInfo.getFieldConfigs().add(fieldInfo);
				}
				process.getDiyEventInfos().add(diyeventInfo);
			}
		}

		// Process buttons must have text, code and zdyText. comment and listeners are optional,
		// and listeners is stored as the button's events.
		JSONArray buttonArray = JSONArray.fromObject(processInfo.getStr("PROCESSINFO_BUTTONJSON"));
		for (Integer i = 0; i < buttonArray.size(); i++) {
			JSONObject buttonObj = buttonArray.getJSONObject(i);
			ButtonInfo buttonInfo = new ButtonInfo();
			buttonInfo.setText(buttonObj.getString("text"));
			buttonInfo.setCode(buttonObj.getString("code"));
			buttonInfo.setZdyText(buttonObj.getString("zdyText"));
			if(buttonObj.containsKey("comment")){
				buttonInfo.setComment(buttonObj.getString("comment"));
			}
			if(buttonObj.containsKey("listeners")){
				buttonInfo.setEvents(buttonObj.getString("listeners"));
			}
			process.pushButton(buttonInfo);
		}
		//如果SAAS开启
		if(StringUtil.isNotEmpty(processInfo.getStr("_ZHID_"))){
			// When the row's _ZHID_ value is non-empty it is passed as an extra cache argument
			// alongside the definition id; otherwise the two-argument put, keyed only by
			// definition id, is used.
			WfCacheManager.putCache(process.getProcessDefinitionId(),process,processInfo.getStr("_ZHID_"));
		}else{
			WfCacheManager.putCache(process.getProcessDefinitionId(), process);
		}
		return process;
	}
}
