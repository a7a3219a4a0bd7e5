/*
 * Maps one countersign outcome, such as SUCCESS or FAILURE, to the name of the outgoing
 * transition. Both are plain strings with no check.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 会签结果与出口线路的对应(countersignConfigs 中的一项)。
 */
public class CountersignTranInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 会签结果 SUCCESS、FAILURE ... */
	private String result;
	/** 出口线路 */
	private String transition;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getTransition() {
		return transition;
	}

	public void setTransition(String transition) {
		this.transition = transition;
	}
}
