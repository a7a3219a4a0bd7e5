/*
 * Carries the parameters of one workflow task operation as nullable string properties with plain
 * accessors and no validation. Values that stand for several targets or assignees stay as joined
 * strings; this class never splits or checks them. toString serializes the whole bean to JSON
 * through json-lib, so each getter added here becomes a key in that text.
 */
package com.je.wf.processVo;

import java.io.Serializable;

import net.sf.json.JSONObject;

/**
 * 流程任务提交参数：由前端表单字段绑定(TaskInfoController)，或由服务构建后交给 WfTaskJobManager / WfProcessManager 执行。
 * 多个目标节点以","分隔；各目标节点的办理人之间以"#"分隔，同一节点的多个办理人以","分隔。
 */
public class TaskSubmitInfo implements Serializable {

	/**
	 * Fixed version id, so Java serialization compatibility rests on this value alone.
	 */
	private static final long serialVersionUID = 1L;

	/** 当前任务ID */
	private String taskId;
	/** 流程定义ID */
	private String pdid;
	/** 流程实例ID */
	private String piid;
	/** 业务数据主键 */
	private String beanId;
	/** 操作类型 to_submit、to_rollback、to_withdraw ... */
	private String submitType;
	/** 审批意见 */
	private String submitComments;
	/** 审批意见详情(JSON数组) */
	private String commentDetails;
	/** 当前节点名称 */
	private String currentTaskName;
	/** 目标节点名称 */
	private String targerTaskName;
	/** 目标线路 */
	private String targerTransition;
	/** 办理人ID */
	private String assigeeId;
	/** 办理人名称 */
	private String assigeeName;
	/** 办理人编码 */
	private String assigeeCode;
	/** 会签配置(JSON，按节点名称) */
	private String countersignInfos;
	/** 批量任务配置(JSON，按节点名称) */
	private String batchInfos;
	/** 分支配置(JSON，按节点名称) */
	private String forkInfos;
	/** 转阅人员ID */
	private String roundUserId;
	/** 不再流转的节点名称(逗号分隔) */
	private String stopTaskNames;

	/**
	 * 提交参数的JSON文本(前端据此取得提交模板)
	 */
	@Override
	public String toString() {
		// Built anew on each call from the current getter values. json-lib names the keys after
		// the bean properties exactly as spelled, so they read targerTaskName, assigeeId and so
		// on.
		return JSONObject.fromObject(this).toString();
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getPdid() {
		return pdid;
	}

	public void setPdid(String pdid) {
		this.pdid = pdid;
	}

	public String getPiid() {
		return piid;
	}

	public void setPiid(String piid) {
		this.piid = piid;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getSubmitType() {
		return submitType;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}

	public String getSubmitComments() {
		return submitComments;
	}

	public void setSubmitComments(String submitComments) {
		this.submitComments = submitComments;
	}

	public String getCommentDetails() {
		return commentDetails;
	}

	public void setCommentDetails(String commentDetails) {
		this.commentDetails = commentDetails;
	}

	public String getCurrentTaskName() {
		return currentTaskName;
	}

	public void setCurrentTaskName(String currentTaskName) {
		this.currentTaskName = currentTaskName;
	}

	public String getTargerTaskName() {
		return targerTaskName;
	}

	/**
	 * Several targets are joined with commas, for example "B,C". The assignee fields then hold one
	 * group per target in the same order, separated by "#".
	 */
	public void setTargerTaskName(String targerTaskName) {
		this.targerTaskName = targerTaskName;
	}

	public String getTargerTransition() {
		return targerTransition;
	}

	public void setTargerTransition(String targerTransition) {
		this.targerTransition = targerTransition;
	}

	public String getAssigeeId() {
		return assigeeId;
	}

	/**
	 * Example: with targerTaskName "B,C", an assigeeId of "u1,u2#u3" gives node B the users u1 and
	 * u2 and node C the user u3. assigeeName and assigeeCode follow the same layout.
	 */
	public void setAssigeeId(String assigeeId) {
		this.assigeeId = assigeeId;
	}

	public String getAssigeeName() {
		return assigeeName;
	}

	public void setAssigeeName(String assigeeName) {
		this.assigeeName = assigeeName;
	}

	public String getAssigeeCode() {
		return assigeeCode;
	}

	public void setAssigeeCode(String assigeeCode) {
		this.assigeeCode = assigeeCode;
	}

	public String getCountersignInfos() {
		return countersignInfos;
	}

	/**
	 * Holds JSON text keyed by node name, as batchInfos and forkInfos do. It is stored here
	 * unparsed.
	 */
	public void setCountersignInfos(String countersignInfos) {
		this.countersignInfos = countersignInfos;
	}

	public String getBatchInfos() {
		return batchInfos;
	}

	public void setBatchInfos(String batchInfos) {
		this.batchInfos = batchInfos;
	}

	public String getForkInfos() {
		return forkInfos;
	}

	public void setForkInfos(String forkInfos) {
		this.forkInfos = forkInfos;
	}

	public String getRoundUserId() {
		return roundUserId;
	}

	public void setRoundUserId(String roundUserId) {
		this.roundUserId = roundUserId;
	}

	public String getStopTaskNames() {
		return stopTaskNames;
	}

	public void setStopTaskNames(String stopTaskNames) {
		this.stopTaskNames = stopTaskNames;
	}
}
