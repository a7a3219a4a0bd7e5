/*
 * Serializable bean for one custom button of a task node: the button code and name, the node it
 * leads to and the line code to take. Accessors store and return values unchanged, with no check
 * that taskName and tranCode agree.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 任务节点自定义按钮(taskBtnConfig 中的一项)。
 */
public class WfTaskBtnInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 按钮编码 */
	private String btnCode;
	/** 按钮名称 */
	private String btnName;
	/** 目标节点 */
	private String taskName;
	/** 线路编码 */
	private String tranCode;

	public String getBtnCode() {
		return btnCode;
	}

	public void setBtnCode(String btnCode) {
		this.btnCode = btnCode;
	}

	public String getBtnName() {
		return btnName;
	}

	public void setBtnName(String btnName) {
		this.btnName = btnName;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTranCode() {
		return tranCode;
	}

	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}
}
