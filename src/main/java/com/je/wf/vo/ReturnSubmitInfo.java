/*
 * Two-field serializable bean; both strings are stored and returned unchanged, and nothing here
 * ties the handler id to the node name.
 */
package com.je.wf.vo;

import java.io.Serializable;

/**
 * 退回后直接提交的信息：退回发起的节点及其处理人，提交时直接回到该节点。
 */
public class ReturnSubmitInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 退回发起的节点名称 */
	private String returnTaskName;
	/** 该节点的处理人ID */
	private String returnAssgineId;

	public String getReturnTaskName() {
		return returnTaskName;
	}

	public void setReturnTaskName(String returnTaskName) {
		this.returnTaskName = returnTaskName;
	}

	public String getReturnAssgineId() {
		return returnAssgineId;
	}

	public void setReturnAssgineId(String returnAssgineId) {
		this.returnAssgineId = returnAssgineId;
	}
}
