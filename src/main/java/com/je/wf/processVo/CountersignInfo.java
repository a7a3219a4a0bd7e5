/*
 * Stores a countersign setup: the rule type, a named assignee for ONE_ASSGINE or a pass
 * proportion, the participants as parallel id and name arrays, and whether they sign in order. The
 * fields are independent. Which of the assignee or proportion fields apply depends on
 * countersignType, and nothing here enforces that.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 会签信息：会签类型、通过比例或指定人、会签人员及是否按顺序办理。
 */
public class CountersignInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 会签类型 ONE_ASSGINE、PROPORTION_YES、OPINION_YES */
	private String countersignType;
	/** 指定人ID(ONE_ASSGINE) */
	private String countersignAssgineId;
	/** 指定人名称(ONE_ASSGINE) */
	private String countersignAssgineName;
	/** 通过比例 */
	private Double countersignProportion;
	/** 会签人员ID */
	private String[] countersignUserIds;
	/** 会签人员名称 */
	private String[] countersignUserNames;
	/** 按顺序办理 */
	private boolean countersignOrder;

	public String getCountersignType() {
		return countersignType;
	}

	public void setCountersignType(String countersignType) {
		this.countersignType = countersignType;
	}

	public String getCountersignAssgineId() {
		return countersignAssgineId;
	}

	public void setCountersignAssgineId(String countersignAssgineId) {
		this.countersignAssgineId = countersignAssgineId;
	}

	public String getCountersignAssgineName() {
		return countersignAssgineName;
	}

	public void setCountersignAssgineName(String countersignAssgineName) {
		this.countersignAssgineName = countersignAssgineName;
	}

	/**
	 * The proportion is a boxed Double, so it stays null until set. Unboxing it into a double
	 * while it is null throws NullPointerException.
	 */
	public Double getCountersignProportion() {
		return countersignProportion;
	}

	public void setCountersignProportion(Double countersignProportion) {
		this.countersignProportion = countersignProportion;
	}

	public String[] getCountersignUserIds() {
		return countersignUserIds;
	}

	public void setCountersignUserIds(String[] countersignUserIds) {
		this.countersignUserIds = countersignUserIds;
	}

	public String[] getCountersignUserNames() {
		return countersignUserNames;
	}

	public void setCountersignUserNames(String[] countersignUserNames) {
		this.countersignUserNames = countersignUserNames;
	}

	/**
	 * countersignOrder is a primitive, so it reads false until set.
	 */
	public boolean getCountersignOrder() {
		return countersignOrder;
	}

	public void setCountersignOrder(boolean countersignOrder) {
		this.countersignOrder = countersignOrder;
	}
}
