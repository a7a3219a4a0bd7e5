/*
 * Result bean describing a business record's workflow state after an operation: the current task
 * id and node name, every current node name, the available buttons, the countersign buttons and
 * the audit status. The getters return the stored array and set references themselves, so a caller
 * who changes them changes this object too.
 */
package com.je.wf.processVo;

import java.io.Serializable;
import java.util.Set;

/**
 * 流程操作后业务数据的流程现状：当前任务、当前节点、可用按钮和审核状态。
 */
public class WfCurrentProcessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 当前任务ID */
	private String taskId;
	/** 当前节点名称 */
	private String taskName;
	/** 当前所有节点名称 */
	private String[] currentTaskNames;
	/** 可用按钮 */
	private Set<String> currentBtns;
	/** 会签按钮 */
	private String[] countersignBtns;
	/** 审核状态 */
	private String audFlag;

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

	public String[] getCurrentTaskNames() {
		return currentTaskNames;
	}

	public void setCurrentTaskNames(String[] currentTaskNames) {
		this.currentTaskNames = currentTaskNames;
	}

	/**
	 * currentBtns is a Set, so each button code appears at most once; its iteration order depends
	 * on the set implementation the caller supplies.
	 */
	public Set<String> getCurrentBtns() {
		return currentBtns;
	}

	public void setCurrentBtns(Set<String> currentBtns) {
		this.currentBtns = currentBtns;
	}

	public String[] getCountersignBtns() {
		return countersignBtns;
	}

	public void setCountersignBtns(String[] countersignBtns) {
		this.countersignBtns = countersignBtns;
	}

	public String getAudFlag() {
		return audFlag;
	}

	public void setAudFlag(String audFlag) {
		this.audFlag = audFlag;
	}
}
