/*
 * Serializable holder naming the node a process was rejected back to, together with that node's
 * latest history task id and handler. The three strings are stored as given, with no check that
 * the task id belongs to the named node.
 */
package com.je.wf.vo;

import java.io.Serializable;

/**
 * 驳回信息：被驳回到的节点及其最近的处理人。
 */
public class RejectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 驳回到的节点名称 */
	private String rejectTaskName;
	/** 该节点最近的历史任务ID */
	private String rejectTaskId;
	/** 该节点最近的处理人 */
	private String rejectAssignee;

	public String getRejectTaskName() {
		return rejectTaskName;
	}

	public void setRejectTaskName(String rejectTaskName) {
		this.rejectTaskName = rejectTaskName;
	}

	public String getRejectTaskId() {
		return rejectTaskId;
	}

	public void setRejectTaskId(String rejectTaskId) {
		this.rejectTaskId = rejectTaskId;
	}

	public String getRejectAssignee() {
		return rejectAssignee;
	}

	public void setRejectAssignee(String rejectAssignee) {
		this.rejectAssignee = rejectAssignee;
	}
}
