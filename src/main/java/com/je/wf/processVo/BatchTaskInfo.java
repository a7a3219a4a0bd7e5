/*
 * Carries the user ids and names for a batch of tasks and a flag for handling them in order. Both
 * arrays are stored by reference as given, and sort is false until set.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 批量任务信息：办理人员及是否按顺序办理。
 */
public class BatchTaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 按顺序办理 */
	private boolean sort;
	/** 人员ID */
	private String[] userIds;
	/** 人员名称 */
	private String[] userNames;

	public boolean getSort() {
		return sort;
	}

	public void setSort(boolean sort) {
		this.sort = sort;
	}

	public String[] getUserIds() {
		return userIds;
	}

	public void setUserIds(String[] userIds) {
		this.userIds = userIds;
	}

	public String[] getUserNames() {
		return userNames;
	}

	public void setUserNames(String[] userNames) {
		this.userNames = userNames;
	}
}
