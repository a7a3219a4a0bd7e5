/*
 * Argument bean for workflow event service methods. It pairs what was submitted (task id, current
 * and target node, target line, submit type, comments, assignee id, name and code, function code)
 * with the business record. Each accessor only reads or replaces one field, so the event method
 * sees exactly what the caller filled in and null for anything left out.
 */
package com.je.wf.processVo;

import com.je.core.util.bean.DynaBean;

import java.io.Serializable;

/**
 * 流程事件服务方法的参数：提交信息与业务数据。
 */
public class WfEventSubmitInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 任务ID */
	private String taskId;
	/** 当前节点名称 */
	private String currentTaskName;
	/** 操作类型 */
	private String submitType;
	/** 审批意见 */
	private String submitComments;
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
	/** 功能编码 */
	private String funcCode;
	/** 业务数据 */
	private DynaBean dynaBean;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getCurrentTaskName() {
		return currentTaskName;
	}

	public void setCurrentTaskName(String currentTaskName) {
		this.currentTaskName = currentTaskName;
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

	/**
	 * The bean property names come from these accessor names, so renaming them changes the names
	 * that any reflective or JSON mapping sees.
	 */
	public String getTargerTaskName() {
		return targerTaskName;
	}

	public void setTargerTaskName(String targerTaskName) {
		this.targerTaskName = targerTaskName;
	}

	public String getTargerTransition() {
		return targerTransition;
	}

	public void setTargerTransition(String targerTransition) {
		this.targerTransition = targerTransition;
	}

	/**
	 * The three assignee fields are independent strings; nothing here keeps the id, name and code
	 * matched to one person.
	 */
	public String getAssigeeId() {
		return assigeeId;
	}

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

	public String getFuncCode() {
		return funcCode;
	}

	public void setFuncCode(String funcCode) {
		this.funcCode = funcCode;
	}

	public DynaBean getDynaBean() {
		return dynaBean;
	}

	public void setDynaBean(DynaBean dynaBean) {
		this.dynaBean = dynaBean;
	}
}
