/*
 * Holds one process definition: its identity and deployment ids, the business function and table
 * it is bound to, capability flags, tenant and admin data, and its nodes, events, buttons and
 * message templates. Collections start empty and are filled through the push and put methods or
 * the returned lists. The lookup methods scan them by name or key and return null when nothing
 * matches. Task nodes and end nodes live in separate lists, so a name lookup must target the right
 * one. No method synchronizes, so filling and reading one instance from several threads needs
 * outside coordination.
 */
package com.je.wf.processVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程定义信息(JE_CORE_PROCESSINFO 一行及其 PROCESSINFO_TASKJSON 中的节点)，
 * 由 ProcessVoBuilder 构建并缓存在 WfCacheManager 中。
 */
public class ProcessInfo implements Serializable {

	/**
	 * Changing this id makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** 主键 JE_CORE_PROCESSINFO_ID */
	private String id;
	/** 部署ID */
	private String deploymentId;
	/** 流程定义ID(pdid) */
	private String processDefinitionId;
	/** 流程KEY */
	private String processKey;
	/** 流程名称 */
	private String processName;
	/** 流程英文名称 */
	private String processEnName;
	/** 流程分类名称 */
	private String processFlName;
	/** 流程分类编码 */
	private String processFlCode;
	/** 功能ID */
	private String funcId;
	/** 功能名称 */
	private String funcName;
	/** 功能编码 */
	private String funcCode;
	/** 附属功能ID */
	private String fsFuncIds;
	/** 附属功能名称 */
	private String fsFuncNames;
	/** 附属功能编码 */
	private String fsFuncCodes;
	/** 表编码 */
	private String tableCode;
	/** 视图编码 */
	private String viewTableCode;
	/** 主键字段 */
	private String pkCode;
	/** 可回退 */
	private boolean rollbackAble;
	/** 可取回 */
	private boolean withdrawAble;
	/** 任何人可发起 */
	private boolean anyoneStartAble;
	/** 可调用 */
	private boolean callAble;
	/** 可委托 */
	private boolean entrustAble;
	/** 可转发 */
	private boolean transmitAble;
	/** 可预警 */
	private boolean warnAble;
	/** 可发起 */
	private boolean sponsorAble;
	/** 启用 */
	private boolean enabled;
	/** 挂起 */
	private boolean suspend;
	/** 多表单 */
	private boolean moreForm;
	/** 简易审批 */
	private boolean easyApprove;
	/** 人员自定义 */
	private boolean userDiy;
	/** 简易发起 */
	private boolean easySponsor;
	/** 消息类型 */
	private String messageType;
	/** 流程分组 */
	private String processGroup;
	/** 发起角色 */
	private String startRoles;
	/** 展示配置 */
	private String displayConfigInfo;
	/** 发起表达式 */
	private String startExp;
	/** 发起表达式(函数) */
	private String startExpFn;
	/** 是否系统内置流程 */
	private boolean sysProcess;
	/** 系统流程名称 */
	private String sysProcessName;
	/** 系统流程KEY */
	private String sysProcessKey;
	/** SAAS集团公司名称 */
	private String saasJtgsMc;
	/** SAAS集团公司ID */
	private String saasJtgsId;
	/** SAAS租户名称 */
	private String saasZhMc;
	/** SAAS租户ID */
	private String saasZhId;
	/** 流程管理员名称 */
	private String adminName;
	/** 流程管理员ID */
	private String adminId;
	/** APP信息 */
	private List<AppInfo> appInfos = new ArrayList<AppInfo>();
	/** 历史中显示状态 */
	private boolean historyStatus;
	/** 历史中显示时间 */
	private boolean historyTime;
	/** 变更字段 */
	private Set<String> changeFields = new HashSet<String>();
	/** 发起后的第一个节点(多个逗号分隔) */
	private String firstTaskNode;

	/** 任务节点(不含开始、结束节点)，按流程定义中的顺序 */
	private List<TaskNodeInfo> taskNodes = new ArrayList<TaskNodeInfo>();
	/** 结束节点 */
	private List<TaskNodeInfo> endTaskNodes = new ArrayList<TaskNodeInfo>();
	/** 流程级事件，按事件类型(WF_STARTED、WF_ENDED ...)分组 */
	private Map<String, List<EventInfo>> events = new HashMap<String, List<EventInfo>>();
	/** 自定义事件 */
	private List<DiyEventInfo> diyEventInfos = new ArrayList<DiyEventInfo>();
	/** 流程按钮 */
	private List<ButtonInfo> buttons = new ArrayList<ButtonInfo>();
	/** 消息模版：TITLE 及各消息类型(receiptType)的内容 */
	private Map<String, String> messageTemplates = new HashMap<String, String>();

	/**
	 * 按名称查找任务节点，未找到返回null(结束节点见 {@link #getEndTask(String)})
	 */
	public TaskNodeInfo getTaskNode(String name) {
		// A null name returns null at once instead of reaching name.equals, which would throw.
		if (name == null) {
			return null;
		}
		// Scans in list order and returns the first node whose name equals the argument. Example:
		// with nodes named a, b, a, getTaskNode("a") returns the first and the third is never
		// found.
		for (TaskNodeInfo taskNode : taskNodes) {
			// Calling equals on the argument lets nodes with a null name pass the scan; they never
			// match.
			if (name.equals(taskNode.getName())) {
				return taskNode;
			}
		}
		// Reached for an unknown name and also for a name that exists only among the end nodes.
		return null;
	}

	/**
	 * 按名称查找结束节点，未找到返回null
	 */
	public TaskNodeInfo getEndTask(String name) {
		// Same null guard as getTaskNode, for the same reason.
		if (name == null) {
			return null;
		}
		// Searches only endTaskNodes, with the same first-match rule, so a task node of the same
		// name is never returned here.
		for (TaskNodeInfo endTask : endTaskNodes) {
			if (name.equals(endTask.getName())) {
				return endTask;
			}
		}
		return null;
	}

	/**
	 * Appends without checking for null or duplicates. Push order sets the order of getTaskNodes
	 * and which duplicate getTaskNode finds.
	 */
	public void pushTaskNode(TaskNodeInfo taskNode) {
		taskNodes.add(taskNode);
	}

	/**
	 * Returns the live list, so changes by the caller change this definition. There is no setter,
	 * so the list object is never replaced.
	 */
	public List<TaskNodeInfo> getTaskNodes() {
		return taskNodes;
	}

	/**
	 * No push method or setter exists for end nodes, so they can only be added through this
	 * returned list.
	 */
	public List<TaskNodeInfo> getEndTaskNodes() {
		return endTaskNodes;
	}

	/**
	 * 追加一个流程级事件，按其事件类型归组
	 */
	public void pushEvents(EventInfo eventInfo) {
		// eventInfo must not be null, or getEventType throws NullPointerException before the map
		// is touched.
		List<EventInfo> typeEvents = events.get(eventInfo.getEventType());
		// The bucket for a type is created on its first event. Example: pushing SUBMIT_BEFORE
		// twice, then WF_STARTED once, leaves two keys: SUBMIT_BEFORE holds 2 events in push order
		// and WF_STARTED holds 1.
		if (typeEvents == null) {
			typeEvents = new ArrayList<EventInfo>();
			events.put(eventInfo.getEventType(), typeEvents);
		}
		// The bucket is already in the map, so adding to it needs no second put.
		typeEvents.add(eventInfo);
	}

	/**
	 * 某类型的流程事件，没有配置时返回null
	 */
	public List<EventInfo> getEvents(String eventType) {
		// Returns null, not an empty list, for a type with no events, so callers must null-check
		// before iterating. A found bucket is the live list.
		return events.get(eventType);
	}

	/**
	 * No setter or push method exists, so custom events are added through this returned list.
	 */
	public List<DiyEventInfo> getDiyEventInfos() {
		return diyEventInfos;
	}

	/**
	 * Appends in call order; getButtons returns buttons in that same order.
	 */
	public void pushButton(ButtonInfo buttonInfo) {
		buttons.add(buttonInfo);
	}

	public List<ButtonInfo> getButtons() {
		return buttons;
	}

	/**
	 * A later call with the same key replaces the earlier template.
	 */
	public void putMessageTemplate(String key, String template) {
		messageTemplates.put(key, template);
	}

	/**
	 * 消息模版内容，未配置时返回null
	 */
	public String getMessage(String key) {
		// Returns null both for an unknown key and for a key stored with a null template.
		return messageTemplates.get(key);
	}

	/**
	 * 按APK主键查找流程关联的APP信息，未找到返回null
	 */
	public AppInfo findAppInfo(String apkId) {
		// Also guards against a null list, which setAppInfos can store.
		if (apkId == null || appInfos == null) {
			return null;
		}
		// Returns the first entry in list order with an equal APK key.
		for (AppInfo appInfo : appInfos) {
			if (apkId.equals(appInfo.getApkId())) {
				return appInfo;
			}
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	/**
	 * id, deploymentId and processDefinitionId are stored independently; none is derived from
	 * another here.
	 */
	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessEnName() {
		return processEnName;
	}

	public void setProcessEnName(String processEnName) {
		this.processEnName = processEnName;
	}

	public String getProcessFlName() {
		return processFlName;
	}

	public void setProcessFlName(String processFlName) {
		this.processFlName = processFlName;
	}

	public String getProcessFlCode() {
		return processFlCode;
	}

	public void setProcessFlCode(String processFlCode) {
		this.processFlCode = processFlCode;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	public String getFuncCode() {
		return funcCode;
	}

	public void setFuncCode(String funcCode) {
		this.funcCode = funcCode;
	}

	/**
	 * The attached-function ids, names and codes are kept as single strings; this class neither
	 * splits nor aligns them.
	 */
	public String getFsFuncIds() {
		return fsFuncIds;
	}

	public void setFsFuncIds(String fsFuncIds) {
		this.fsFuncIds = fsFuncIds;
	}

	public String getFsFuncNames() {
		return fsFuncNames;
	}

	public void setFsFuncNames(String fsFuncNames) {
		this.fsFuncNames = fsFuncNames;
	}

	public String getFsFuncCodes() {
		return fsFuncCodes;
	}

	public void setFsFuncCodes(String fsFuncCodes) {
		this.fsFuncCodes = fsFuncCodes;
	}

	/**
	 * tableCode and viewTableCode are kept apart; nothing here chooses one over the other.
	 */
	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public String getViewTableCode() {
		return viewTableCode;
	}

	public void setViewTableCode(String viewTableCode) {
		this.viewTableCode = viewTableCode;
	}

	/**
	 * pkCode names the key column, not a key value.
	 */
	public String getPkCode() {
		return pkCode;
	}

	public void setPkCode(String pkCode) {
		this.pkCode = pkCode;
	}

	/**
	 * Each primitive flag reads false until set, so an instance never filled reports every
	 * capability off.
	 */
	public boolean getRollbackAble() {
		return rollbackAble;
	}

	public void setRollbackAble(boolean rollbackAble) {
		this.rollbackAble = rollbackAble;
	}

	public boolean getWithdrawAble() {
		return withdrawAble;
	}

	public void setWithdrawAble(boolean withdrawAble) {
		this.withdrawAble = withdrawAble;
	}

	public boolean getAnyoneStartAble() {
		return anyoneStartAble;
	}

	public void setAnyoneStartAble(boolean anyoneStartAble) {
		this.anyoneStartAble = anyoneStartAble;
	}

	public boolean getCallAble() {
		return callAble;
	}

	public void setCallAble(boolean callAble) {
		this.callAble = callAble;
	}

	public boolean getEntrustAble() {
		return entrustAble;
	}

	public void setEntrustAble(boolean entrustAble) {
		this.entrustAble = entrustAble;
	}

	public boolean getTransmitAble() {
		return transmitAble;
	}

	public void setTransmitAble(boolean transmitAble) {
		this.transmitAble = transmitAble;
	}

	public boolean getWarnAble() {
		return warnAble;
	}

	public void setWarnAble(boolean warnAble) {
		this.warnAble = warnAble;
	}

	public boolean getSponsorAble() {
		return sponsorAble;
	}

	public void setSponsorAble(boolean sponsorAble) {
		this.sponsorAble = sponsorAble;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * suspend and enabled are separate flags; an instance can report both enabled and suspended,
	 * and this class does not reconcile them.
	 */
	public boolean getSuspend() {
		return suspend;
	}

	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}

	public boolean getMoreForm() {
		return moreForm;
	}

	public void setMoreForm(boolean moreForm) {
		this.moreForm = moreForm;
	}

	public boolean getEasyApprove() {
		return easyApprove;
	}

	public void setEasyApprove(boolean easyApprove) {
		this.easyApprove = easyApprove;
	}

	public boolean getUserDiy() {
		return userDiy;
	}

	public void setUserDiy(boolean userDiy) {
		this.userDiy = userDiy;
	}

	public boolean getEasySponsor() {
		return easySponsor;
	}

	public void setEasySponsor(boolean easySponsor) {
		this.easySponsor = easySponsor;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getProcessGroup() {
		return processGroup;
	}

	public void setProcessGroup(String processGroup) {
		this.processGroup = processGroup;
	}

	public String getStartRoles() {
		return startRoles;
	}

	public void setStartRoles(String startRoles) {
		this.startRoles = startRoles;
	}

	public String getDisplayConfigInfo() {
		return displayConfigInfo;
	}

	public void setDisplayConfigInfo(String displayConfigInfo) {
		this.displayConfigInfo = displayConfigInfo;
	}

	/**
	 * startExp and startExpFn are stored as text and are not evaluated here.
	 */
	public String getStartExp() {
		return startExp;
	}

	public void setStartExp(String startExp) {
		this.startExp = startExp;
	}

	public String getStartExpFn() {
		return startExpFn;
	}

	public void setStartExpFn(String startExpFn) {
		this.startExpFn = startExpFn;
	}

	public boolean getSysProcess() {
		return sysProcess;
	}

	public void setSysProcess(boolean sysProcess) {
		this.sysProcess = sysProcess;
	}

	public String getSysProcessName() {
		return sysProcessName;
	}

	public void setSysProcessName(String sysProcessName) {
		this.sysProcessName = sysProcessName;
	}

	public String getSysProcessKey() {
		return sysProcessKey;
	}

	public void setSysProcessKey(String sysProcessKey) {
		this.sysProcessKey = sysProcessKey;
	}

	/**
	 * The SaaS group and tenant name and id pairs are set one field at a time, with no check that
	 * they match.
	 */
	public String getSaasJtgsMc() {
		return saasJtgsMc;
	}

	public void setSaasJtgsMc(String saasJtgsMc) {
		this.saasJtgsMc = saasJtgsMc;
	}

	public String getSaasJtgsId() {
		return saasJtgsId;
	}

	public void setSaasJtgsId(String saasJtgsId) {
		this.saasJtgsId = saasJtgsId;
	}

	public String getSaasZhMc() {
		return saasZhMc;
	}

	public void setSaasZhMc(String saasZhMc) {
		this.saasZhMc = saasZhMc;
	}

	public String getSaasZhId() {
		return saasZhId;
	}

	public void setSaasZhId(String saasZhId) {
		this.saasZhId = saasZhId;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public String getAdminId() {
		return adminId;
	}

	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}

	public List<AppInfo> getAppInfos() {
		return appInfos;
	}

	/**
	 * Replaces the whole list and accepts null. findAppInfo handles null, but callers of
	 * getAppInfos must check for it.
	 */
	public void setAppInfos(List<AppInfo> appInfos) {
		this.appInfos = appInfos;
	}

	public boolean getHistoryStatus() {
		return historyStatus;
	}

	public void setHistoryStatus(boolean historyStatus) {
		this.historyStatus = historyStatus;
	}

	public boolean getHistoryTime() {
		return historyTime;
	}

	public void setHistoryTime(boolean historyTime) {
		this.historyTime = historyTime;
	}

	public Set<String> getChangeFields() {
		return changeFields;
	}

	/**
	 * The default is a HashSet, so duplicate field names collapse and order is lost. This setter
	 * can swap in any Set, including null.
	 */
	public void setChangeFields(Set<String> changeFields) {
		this.changeFields = changeFields;
	}

	public String getFirstTaskNode() {
		return firstTaskNode;
	}

	/**
	 * May hold several comma-separated node names. Split it before calling getTaskNode:
	 * getTaskNode("a,b") matches only a node with that exact name.
	 */
	public void setFirstTaskNode(String firstTaskNode) {
		this.firstTaskNode = firstTaskNode;
	}
}
