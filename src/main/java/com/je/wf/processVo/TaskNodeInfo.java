/*
 * Holds the configuration of one workflow task node: string and boolean flags, plus lists and maps
 * of related settings that start out empty, so the push methods can append without null checks.
 * Events are grouped by event type in a map that pushEvents fills and getEvents reads back. The
 * lookup helpers scan the transitions and countersign outcome lists in insertion order and take
 * the first match. When nothing matches they return an empty string or a placeholder object
 * instead of null. getTaskAssgineConfig filters the assignee configurations by where the flow came
 * from, using this node's own name to recognise loops back onto itself.
 */
package com.je.wf.processVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程任务节点(PROCESSINFO_TASKJSON 中的一项)：字段权限、按钮、线路、事件、办理人与会签配置等。
 */
public class TaskNodeInfo implements Serializable {

	/**
	 * Fixed version id: Java serialization compares this value rather than a hash of the class
	 * shape, so adding fields keeps older serialized forms readable until the value is changed.
	 */
	private static final long serialVersionUID = 1L;

	/** 节点名称 */
	private String name;
	/** 节点显示名称 */
	private String label;
	/** 节点类型 task、decision、fork、join、countersign、circular、joint、end ... */
	private String type;
	/** 启用的按钮 */
	private String enabledButtons;
	/** 可编辑字段 */
	private String editFields;
	/** 只读字段 */
	private String readOnlyFields;
	/** 隐藏字段 */
	private String hideFields;
	/** 显示字段 */
	private String showFields;
	/** 必填字段 */
	private String notNullFields;
	/** 可编辑子功能 */
	private String editChildren;
	/** 隐藏子功能 */
	private String hideChildren;
	/** 显示子功能 */
	private String showChildren;
	/** 字段赋值配置 */
	private String fieldsConfig;
	/** 前置节点(逗号分隔) */
	private String beforeTaskNames;
	/** 后续节点(逗号分隔) */
	private String afterTaskNames;
	/** 可委托 */
	private boolean entrustAble;
	/** 可转发 */
	private boolean transmitAble;
	/** 可预警 */
	private boolean warnAble;
	/** 不可简易审批 */
	private boolean noEasy;
	/** 查询下一节点实时负责人 */
	private boolean doUserSort;
	/** 查询下一节点实时负责人(仅当前部门) */
	private boolean doUserSortOnly;
	/** 不可撤回 */
	private boolean noWithdrawable;
	/** 表单可编辑 */
	private boolean formEditAble;
	/** 可挂起 */
	private boolean suspendAble;
	/** 可退回 */
	private boolean returnBackAble;
	/** 可驳回 */
	private boolean rejectAble;
	/** 驳回节点 */
	private String rejectNodes;
	/** 不可回滚 */
	private boolean rollbackDisable;
	/** 任务分配类型，默认user */
	private String doAssgineType;
	/** 退回后直接提交 */
	private boolean reutrnSubmit;
	/** 驳回后直接提交 */
	private boolean rejectSubmit;
	/** 可动态调整下级节点 */
	private boolean diyAble;
	/** 可动态选择下级人员 */
	private boolean userDiyAble;
	/** 人员树异步加载 */
	private boolean asyncTree;
	/** 代人灵活提交 */
	private boolean submitAble;
	/** 上级办理人直接下派任务 */
	private boolean noTakeTask;
	/** 自动传阅 */
	private boolean autoRound;
	/** 发起子流程 */
	private boolean doWfChild;
	/** 子流程会签自动全选 */
	private boolean autoSelectAll;
	/** 必须选择办理人 */
	private boolean mustDiyUser;
	/** 选择下级人员 */
	private boolean nextDiyUser;
	/** 可跳转 */
	private boolean jumpAble;
	/** 跳转时可改派负责人 */
	private boolean jumpDiyUserAble;
	/** 跳转节点允许下级部门分配办理人 */
	private boolean allotDeptUser;
	/** 可跳转到的节点 */
	private String jumpNodes;
	/** 会签指定人ID */
	private String countersignAssgineId;
	/** 会签指定人名称 */
	private String countersignAssgineName;
	/** 会签通过比例 */
	private double countersignProportion = 1;
	/** 会签类型 ONE_ASSGINE、PROPORTION_YES、OPINION_YES */
	private String countersignType;
	/** 会签全部人员 */
	private boolean countersignAll;
	/** 选择人员 */
	private boolean selectUser;
	/** 自动节点的服务bean */
	private String beanName;
	/** 自动节点的服务方法 */
	private String beanMethod;
	/** 自动汇合 */
	private boolean autoJoint;
	/** 汇合服务bean */
	private String jointBeanName;
	/** 汇合服务方法 */
	private String jointBeanMethod;
	/** 汇合来源 */
	private String jointSource;
	/** 会签按顺序办理 */
	private Boolean countersignOrder;
	/** 会签结果出口 */
	private List<CountersignTranInfo> countersignTranInfos = new ArrayList<CountersignTranInfo>();
	/** 传阅配置 */
	private List<RoundInfo> roundInfos = new ArrayList<RoundInfo>();
	/** 自定义按钮 */
	private List<ButtonInfo> buttons = new ArrayList<ButtonInfo>();
	/** 任务自定义按钮 */
	private List<WfTaskBtnInfo> taskBtns = new ArrayList<WfTaskBtnInfo>();
	/** 任务状态说明(编码->说明) */
	private Map<String, String> taskComments = new HashMap<String, String>();
	/** 子流程配置 */
	private List<ChildProcessInfo> childProcessInfos = new ArrayList<ChildProcessInfo>();
	/** 出口线路 */
	private List<TransitionInfo> transitions = new ArrayList<TransitionInfo>();
	/** 办理人配置 */
	private List<AssgineInfo> assgineConfig = new ArrayList<AssgineInfo>();
	/** 预警配置 */
	private List<WarnInfoVo> warnInfos = new ArrayList<WarnInfoVo>();

	/** 节点事件，按事件类型(SUBMIT_BEFORE、SUBMIT_AFTER ...)分组 */
	private Map<String, List<EventInfo>> events = new HashMap<String, List<EventInfo>>();

	/**
	 * 追加一个节点事件，按其事件类型归组
	 */
	public void pushEvents(EventInfo eventInfo) {
		// Looks up the group for this event's type. The first event of a type finds null and
		// creates the group, so the map only ever holds types with at least one event. A null
		// eventInfo throws NullPointerException here, while a null event type is an ordinary
		// HashMap key.
		List<EventInfo> typeEvents = events.get(eventInfo.getEventType());
		if (typeEvents == null) {
			typeEvents = new ArrayList<EventInfo>();
			// The empty list is stored before the add below. Because the map keeps that same list
			// object, the add still lands in the stored group.
			events.put(eventInfo.getEventType(), typeEvents);
		}
		// Appends in call order with no duplicate check, so the same event pushed twice is kept
		// twice.
		typeEvents.add(eventInfo);
	}

	/**
	 * 某类型的节点事件，没有配置时返回null
	 */
	public List<EventInfo> getEvents(String eventType) {
		// Returns the stored list object itself, so changes made by the caller alter this node's
		// events. A type that was never pushed gives null, not an empty list.
		return events.get(eventType);
	}

	public void pushCountersignTranInfo(CountersignTranInfo countersignTranInfo) {
		// Appended without checking for an existing entry with the same result.
		// getCountersignTranInfo returns only the earliest match, so a later duplicate is never
		// reached.
		countersignTranInfos.add(countersignTranInfo);
	}

	/**
	 * 会签结果(SUCCESS、FAILURE ...)对应的出口配置；未配置该结果时返回一个线路为空串的配置
	 */
	public CountersignTranInfo getCountersignTranInfo(String result) {
		// Linear scan in insertion order. Entries with a null result are skipped, so a null
		// argument never matches a configured entry and falls through to the placeholder.
		for (CountersignTranInfo tranInfo : countersignTranInfos) {
			if (tranInfo.getResult() != null && tranInfo.getResult().equals(result)) {
				return tranInfo;
			}
		}
		// Placeholder for an unconfigured result: a new object on every call, never added to
		// countersignTranInfos. For example, with only SUCCESS configured, asking for FAILURE
		// yields result FAILURE with transition "". Callers therefore test for the empty
		// transition rather than null.
		CountersignTranInfo none = new CountersignTranInfo();
		none.setResult(result);
		none.setTransition("");
		return none;
	}

	public void pushRoundInfo(RoundInfo roundInfo) {
		// Appends with no duplicate check, so the order of calls is the order of roundInfos.
		roundInfos.add(roundInfo);
	}

	public void pushButton(ButtonInfo buttonInfo) {
		// Same append-only behaviour as pushRoundInfo, applied to buttons.
		buttons.add(buttonInfo);
	}

	public void pushTaskBtns(WfTaskBtnInfo taskBtnInfo) {
		// Same append-only behaviour, applied to taskBtns.
		taskBtns.add(taskBtnInfo);
	}

	/**
	 * 线路编码(name)对应的显示名称(label)，未找到返回空串
	 */
	public String getTranistionName(String transitionName) {
		// The first transition whose name equals the argument wins. A null label becomes "", so a
		// missing transition and an unlabeled one both give "". Example: with transitions [{name
		// t1, label Approve}], asking for t1 gives Approve and asking for t2 gives "".
		for (TransitionInfo transition : transitions) {
			if (transition.getName() != null && transition.getName().equals(transitionName)) {
				return transition.getLabel() == null ? "" : transition.getLabel();
			}
		}
		return "";
	}

	/**
	 * 线路编码(name)指向的目标节点名称，未找到返回空串
	 */
	public String getToNameByTranistion(String transitionName) {
		// Same first-match scan as getTranistionName, but reads the target node. A null to on the
		// matching transition also gives "".
		for (TransitionInfo transition : transitions) {
			if (transition.getName() != null && transition.getName().equals(transitionName)) {
				return transition.getTo() == null ? "" : transition.getTo();
			}
		}
		return "";
	}

	/**
	 * 指向目标节点 to 的线路编码(name)，未找到返回空串
	 */
	public String getTranistionByTo(String to) {
		// Reverse lookup by target. When several transitions lead to the same node, only the name
		// of the earliest one in the list is returned.
		for (TransitionInfo transition : transitions) {
			if (transition.getTo() != null && transition.getTo().equals(to)) {
				return transition.getName() == null ? "" : transition.getName();
			}
		}
		return "";
	}

	/**
	 * 从 sourceTaskName 流转到本节点时生效的办理人配置。
	 * 配置项可带来源节点(source)，只在从该节点流转过来时生效；未配置来源的配置始终生效。
	 * circular 为 true 表示循环节点在自身上再次流转(来源即本节点)，取以本节点为来源的配置；
	 * 为 false 时以本节点为来源的循环配置不参与。
	 */
	public List<AssgineInfo> getTaskAssgineConfig(String sourceTaskName, boolean circular) {
		// A new list is built on each call, so callers may add or remove entries without touching
		// assgineConfig. The AssgineInfo objects themselves are shared.
		List<AssgineInfo> configs = new ArrayList<AssgineInfo>();
		// The source to match is this node's own name for a loop back onto itself, otherwise the
		// node the flow came from. sourceTaskName is ignored when circular is true.
		String from = circular ? name : sourceTaskName;
		for (AssgineInfo assgineInfo : assgineConfig) {
			String source = assgineInfo.getSource();
			// Entries with no source, null or empty, are included for every caller and every
			// circular value.
			if (source == null || source.length() == 0) {
				configs.add(assgineInfo);
			} else if (source.equals(from) && (circular || !source.equals(name))) {
				configs.add(assgineInfo);
			}
		}
		// Keeps the order of assgineConfig. An empty list means nothing applies; the result is
		// never null.
		return configs;
	}

	public String getName() {
		return name;
	}

	/**
	 * name drives getTaskAssgineConfig. If it is null, a circular lookup matches no sourced entry,
	 * since no non-empty source equals null, leaving only the unsourced ones.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEnabledButtons() {
		return enabledButtons;
	}

	public void setEnabledButtons(String enabledButtons) {
		this.enabledButtons = enabledButtons;
	}

	public String getEditFields() {
		return editFields;
	}

	public void setEditFields(String editFields) {
		this.editFields = editFields;
	}

	public String getReadOnlyFields() {
		return readOnlyFields;
	}

	public void setReadOnlyFields(String readOnlyFields) {
		this.readOnlyFields = readOnlyFields;
	}

	public String getHideFields() {
		return hideFields;
	}

	public void setHideFields(String hideFields) {
		this.hideFields = hideFields;
	}

	public String getShowFields() {
		return showFields;
	}

	public void setShowFields(String showFields) {
		this.showFields = showFields;
	}

	public String getNotNullFields() {
		return notNullFields;
	}

	public void setNotNullFields(String notNullFields) {
		this.notNullFields = notNullFields;
	}

	public String getEditChildren() {
		return editChildren;
	}

	public void setEditChildren(String editChildren) {
		this.editChildren = editChildren;
	}

	public String getHideChildren() {
		return hideChildren;
	}

	public void setHideChildren(String hideChildren) {
		this.hideChildren = hideChildren;
	}

	public String getShowChildren() {
		return showChildren;
	}

	public void setShowChildren(String showChildren) {
		this.showChildren = showChildren;
	}

	public String getFieldsConfig() {
		return fieldsConfig;
	}

	public void setFieldsConfig(String fieldsConfig) {
		this.fieldsConfig = fieldsConfig;
	}

	public String getBeforeTaskNames() {
		return beforeTaskNames;
	}

	public void setBeforeTaskNames(String beforeTaskNames) {
		this.beforeTaskNames = beforeTaskNames;
	}

	public String getAfterTaskNames() {
		return afterTaskNames;
	}

	public void setAfterTaskNames(String afterTaskNames) {
		this.afterTaskNames = afterTaskNames;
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

	public boolean getNoEasy() {
		return noEasy;
	}

	public void setNoEasy(boolean noEasy) {
		this.noEasy = noEasy;
	}

	public boolean getDoUserSort() {
		return doUserSort;
	}

	public void setDoUserSort(boolean doUserSort) {
		this.doUserSort = doUserSort;
	}

	public boolean getDoUserSortOnly() {
		return doUserSortOnly;
	}

	public void setDoUserSortOnly(boolean doUserSortOnly) {
		this.doUserSortOnly = doUserSortOnly;
	}

	public boolean getNoWithdrawable() {
		return noWithdrawable;
	}

	public void setNoWithdrawable(boolean noWithdrawable) {
		this.noWithdrawable = noWithdrawable;
	}

	public boolean getFormEditAble() {
		return formEditAble;
	}

	public void setFormEditAble(boolean formEditAble) {
		this.formEditAble = formEditAble;
	}

	public boolean getSuspendAble() {
		return suspendAble;
	}

	public void setSuspendAble(boolean suspendAble) {
		this.suspendAble = suspendAble;
	}

	public boolean getReturnBackAble() {
		return returnBackAble;
	}

	public void setReturnBackAble(boolean returnBackAble) {
		this.returnBackAble = returnBackAble;
	}

	public boolean getRejectAble() {
		return rejectAble;
	}

	public void setRejectAble(boolean rejectAble) {
		this.rejectAble = rejectAble;
	}

	public String getRejectNodes() {
		return rejectNodes;
	}

	public void setRejectNodes(String rejectNodes) {
		this.rejectNodes = rejectNodes;
	}

	public boolean getRollbackDisable() {
		return rollbackDisable;
	}

	public void setRollbackDisable(boolean rollbackDisable) {
		this.rollbackDisable = rollbackDisable;
	}

	public String getDoAssgineType() {
		return doAssgineType;
	}

	public void setDoAssgineType(String doAssgineType) {
		this.doAssgineType = doAssgineType;
	}

	public boolean getReutrnSubmit() {
		return reutrnSubmit;
	}

	public void setReutrnSubmit(boolean reutrnSubmit) {
		this.reutrnSubmit = reutrnSubmit;
	}

	public boolean getRejectSubmit() {
		return rejectSubmit;
	}

	public void setRejectSubmit(boolean rejectSubmit) {
		this.rejectSubmit = rejectSubmit;
	}

	public boolean getDiyAble() {
		return diyAble;
	}

	public void setDiyAble(boolean diyAble) {
		this.diyAble = diyAble;
	}

	public boolean getUserDiyAble() {
		return userDiyAble;
	}

	public void setUserDiyAble(boolean userDiyAble) {
		this.userDiyAble = userDiyAble;
	}

	public boolean getAsyncTree() {
		return asyncTree;
	}

	public void setAsyncTree(boolean asyncTree) {
		this.asyncTree = asyncTree;
	}

	public boolean getSubmitAble() {
		return submitAble;
	}

	public void setSubmitAble(boolean submitAble) {
		this.submitAble = submitAble;
	}

	public boolean getNoTakeTask() {
		return noTakeTask;
	}

	public void setNoTakeTask(boolean noTakeTask) {
		this.noTakeTask = noTakeTask;
	}

	public boolean getAutoRound() {
		return autoRound;
	}

	public void setAutoRound(boolean autoRound) {
		this.autoRound = autoRound;
	}

	public boolean getDoWfChild() {
		return doWfChild;
	}

	public void setDoWfChild(boolean doWfChild) {
		this.doWfChild = doWfChild;
	}

	public boolean getAutoSelectAll() {
		return autoSelectAll;
	}

	public void setAutoSelectAll(boolean autoSelectAll) {
		this.autoSelectAll = autoSelectAll;
	}

	public boolean getMustDiyUser() {
		return mustDiyUser;
	}

	public void setMustDiyUser(boolean mustDiyUser) {
		this.mustDiyUser = mustDiyUser;
	}

	public boolean getNextDiyUser() {
		return nextDiyUser;
	}

	public void setNextDiyUser(boolean nextDiyUser) {
		this.nextDiyUser = nextDiyUser;
	}

	public boolean getJumpAble() {
		return jumpAble;
	}

	public void setJumpAble(boolean jumpAble) {
		this.jumpAble = jumpAble;
	}

	public boolean getJumpDiyUserAble() {
		return jumpDiyUserAble;
	}

	public void setJumpDiyUserAble(boolean jumpDiyUserAble) {
		this.jumpDiyUserAble = jumpDiyUserAble;
	}

	public boolean getAllotDeptUser() {
		return allotDeptUser;
	}

	public void setAllotDeptUser(boolean allotDeptUser) {
		this.allotDeptUser = allotDeptUser;
	}

	public String getJumpNodes() {
		return jumpNodes;
	}

	public void setJumpNodes(String jumpNodes) {
		this.jumpNodes = jumpNodes;
	}

	public String getCountersignAssgineId() {
		return countersignAssgineId;
	}

	public void setCountersignAssgineId(String countersignAssgineId) {
		this.countersignAssgineId = countersignAssgineId;
	}

	public String getCountersignAssgineName() {
		return countersignAssgineName;
	}

	public void setCountersignAssgineName(String countersignAssgineName) {
		this.countersignAssgineName = countersignAssgineName;
	}

	/**
	 * Defaults to 1 through the field initializer, so a node that never sets it reports a
	 * proportion of 1.
	 */
	public double getCountersignProportion() {
		return countersignProportion;
	}

	public void setCountersignProportion(double countersignProportion) {
		this.countersignProportion = countersignProportion;
	}

	public String getCountersignType() {
		return countersignType;
	}

	public void setCountersignType(String countersignType) {
		this.countersignType = countersignType;
	}

	public boolean getCountersignAll() {
		return countersignAll;
	}

	public void setCountersignAll(boolean countersignAll) {
		this.countersignAll = countersignAll;
	}

	public boolean getSelectUser() {
		return selectUser;
	}

	public void setSelectUser(boolean selectUser) {
		this.selectUser = selectUser;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getBeanMethod() {
		return beanMethod;
	}

	public void setBeanMethod(String beanMethod) {
		this.beanMethod = beanMethod;
	}

	public boolean getAutoJoint() {
		return autoJoint;
	}

	public void setAutoJoint(boolean autoJoint) {
		this.autoJoint = autoJoint;
	}

	public String getJointBeanName() {
		return jointBeanName;
	}

	public void setJointBeanName(String jointBeanName) {
		this.jointBeanName = jointBeanName;
	}

	public String getJointBeanMethod() {
		return jointBeanMethod;
	}

	public void setJointBeanMethod(String jointBeanMethod) {
		this.jointBeanMethod = jointBeanMethod;
	}

	public String getJointSource() {
		return jointSource;
	}

	public void setJointSource(String jointSource) {
		this.jointSource = jointSource;
	}

	public Boolean getCountersignOrder() {
		// Unlike the other flags this is a Boolean wrapper, so it stays null until set. Unboxing
		// that null into a boolean throws NullPointerException.
		return countersignOrder;
	}

	public void setCountersignOrder(Boolean countersignOrder) {
		this.countersignOrder = countersignOrder;
	}

	public List<CountersignTranInfo> getCountersignTranInfos() {
		// Returns the live list, so adding through it has the same effect as
		// pushCountersignTranInfo.
		return countersignTranInfos;
	}

	public void setCountersignTranInfos(List<CountersignTranInfo> countersignTranInfos) {
		// Replaces the list object, and later pushes append to the list passed in. Passing null
		// makes pushCountersignTranInfo and getCountersignTranInfo throw NullPointerException.
		this.countersignTranInfos = countersignTranInfos;
	}

	public List<RoundInfo> getRoundInfos() {
		return roundInfos;
	}

	public void setRoundInfos(List<RoundInfo> roundInfos) {
		// Replaces the list that pushRoundInfo appends to; a null here makes that push throw
		// NullPointerException.
		this.roundInfos = roundInfos;
	}

	public List<ButtonInfo> getButtons() {
		return buttons;
	}

	public void setButtons(List<ButtonInfo> buttons) {
		// Replaces the list that pushButton appends to; a null makes that push throw
		// NullPointerException.
		this.buttons = buttons;
	}

	public List<WfTaskBtnInfo> getTaskBtns() {
		return taskBtns;
	}

	public void setTaskBtns(List<WfTaskBtnInfo> taskBtns) {
		// Replaces the list that pushTaskBtns appends to; a null makes that push throw
		// NullPointerException.
		this.taskBtns = taskBtns;
	}

	public Map<String, String> getTaskComments() {
		// Live map keyed by status code. Unlike events, no method of this class fills it, so
		// entries arrive only through this getter or the setter.
		return taskComments;
	}

	public void setTaskComments(Map<String, String> taskComments) {
		this.taskComments = taskComments;
	}

	public List<ChildProcessInfo> getChildProcessInfos() {
		return childProcessInfos;
	}

	public void setChildProcessInfos(List<ChildProcessInfo> childProcessInfos) {
		this.childProcessInfos = childProcessInfos;
	}

	public List<TransitionInfo> getTransitions() {
		// Live list read by all three transition lookups. They rescan it on every call, so changes
		// show up at once.
		return transitions;
	}

	public void setTransitions(List<TransitionInfo> transitions) {
		// A null list here makes getTranistionName, getToNameByTranistion and getTranistionByTo
		// throw NullPointerException as soon as their loop starts.
		this.transitions = transitions;
	}

	public List<AssgineInfo> getAssgineConfig() {
		// Live list that getTaskAssgineConfig reads on each call, so entries added through it take
		// effect at once.
		return assgineConfig;
	}

	public void setAssgineConfig(List<AssgineInfo> assgineConfig) {
		// A null list makes getTaskAssgineConfig throw NullPointerException.
		this.assgineConfig = assgineConfig;
	}

	public List<WarnInfoVo> getWarnInfos() {
		return warnInfos;
	}

	public void setWarnInfos(List<WarnInfoVo> warnInfos) {
		this.warnInfos = warnInfos;
	}
}
