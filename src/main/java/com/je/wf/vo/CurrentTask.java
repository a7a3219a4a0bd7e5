/*
 * Serializable row for one task in a to-do or done list. It joins engine data (task id, node name,
 * definition and instance ids) with business data (function, app, table, primary key and a map of
 * the record's values) and display data (priority, delay flag, creation time, display text,
 * warning status, new marker). All values are set from outside; the class derives nothing, and
 * every time and flag except isNew is stored as text.
 */
package com.je.wf.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * 待办/已办列表中的一项任务。
 */
public class CurrentTask implements Serializable {

	/**
	 * Fixed version id keeps serialized forms compatible as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 任务ID */
	private String taskId;
	/** 节点名称 */
	private String taskName;
	/** 流程名称 */
	private String proccessName;
	/** 功能名称 */
	private String funcName;
	/** 功能编码 */
	private String funcCode;
	/** APP编码 */
	private String appCode;
	/** APP主键 */
	private String appId;
	/** 表编码 */
	private String tableCode;
	/** 业务主键 */
	private String pkValue;
	/** 流程定义ID */
	private String pdid;
	/** 流程实例ID */
	private String piid;
	/** 优先级 */
	private String priority;
	/** 是否延期 0/1 */
	private String delay;
	/** 创建时间 */
	private String createTime;
	/** 列表展示内容 */
	private String displayConfigInfo;
	/** 预警状态 */
	private String status;
	/** 是否新任务 */
	private boolean isNew;
	/** 业务数据 */
	private Map<String, Object> bean;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getProccessName() {
		return proccessName;
	}

	public void setProccessName(String proccessName) {
		this.proccessName = proccessName;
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

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	/**
	 * tableCode and pkValue together point at the business record; neither is checked for null.
	 */
	public String getPkValue() {
		return pkValue;
	}

	public void setPkValue(String pkValue) {
		this.pkValue = pkValue;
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

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getDisplayConfigInfo() {
		return displayConfigInfo;
	}

	public void setDisplayConfigInfo(String displayConfigInfo) {
		this.displayConfigInfo = displayConfigInfo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * These accessors are named getIsNew and setIsNew rather than isNew(), so JavaBeans
	 * introspection exposes the property as "isNew"; renaming them changes that name.
	 */
	public boolean getIsNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller alter this task's record
	 * values.
	 */
	public Map<String, Object> getBean() {
		return bean;
	}

	public void setBean(Map<String, Object> bean) {
		this.bean = bean;
	}
}
