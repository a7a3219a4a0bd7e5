/*
 * Serializable bean holding three independent String values about a withdrawal target: the node
 * name, the ID of that node's latest historical task and its latest handler. Each has a plain
 * getter and setter with no checks.
 */
package com.je.wf.vo;

import java.io.Serializable;

/**
 * 取回信息：取回到的节点及其最近的处理人。
 */
public class WithdrawInfo implements Serializable {

	/**
	 * Java serialization compares this value when reading an object back; a stream written with a
	 * different value is rejected with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/** 取回到的节点名称 */
	private String withdrawTaskName;
	/** 该节点最近的历史任务ID */
	private String withdrawTaskId;
	/** 该节点最近的处理人 */
	private String withdrawAssignee;

	public String getWithdrawTaskName() {
		return withdrawTaskName;
	}

	public void setWithdrawTaskName(String withdrawTaskName) {
		this.withdrawTaskName = withdrawTaskName;
	}

	public String getWithdrawTaskId() {
		return withdrawTaskId;
	}

	public void setWithdrawTaskId(String withdrawTaskId) {
		this.withdrawTaskId = withdrawTaskId;
	}

	public String getWithdrawAssignee() {
		return withdrawAssignee;
	}

	public void setWithdrawAssignee(String withdrawAssignee) {
		this.withdrawAssignee = withdrawAssignee;
	}
}
