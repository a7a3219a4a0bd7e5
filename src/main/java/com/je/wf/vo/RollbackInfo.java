/*
 * Serializable holder naming the node a process rolls back to, with that node's latest history
 * task id and handler. Setters store each string unchanged, and nothing checks that the three
 * values describe the same task.
 */
package com.je.wf.vo;

import java.io.Serializable;

/**
 * 回退信息：回退到的节点及其最近的处理人。
 */
public class RollbackInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 回退到的节点名称 */
	private String rollbackTaskName;
	/** 该节点最近的历史任务ID */
	private String rollbackTaskId;
	/** 该节点最近的处理人 */
	private String rollbackAssignee;

	public String getRollbackTaskName() {
		return rollbackTaskName;
	}

	public void setRollbackTaskName(String rollbackTaskName) {
		this.rollbackTaskName = rollbackTaskName;
	}

	public String getRollbackTaskId() {
		return rollbackTaskId;
	}

	public void setRollbackTaskId(String rollbackTaskId) {
		this.rollbackTaskId = rollbackTaskId;
	}

	public String getRollbackAssignee() {
		return rollbackAssignee;
	}

	public void setRollbackAssignee(String rollbackAssignee) {
		this.rollbackAssignee = rollbackAssignee;
	}
}
