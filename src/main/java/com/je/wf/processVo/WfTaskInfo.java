/*
 * Submission parameters for WfServiceTemplate: which task to act from, where to send it, the
 * comment, and the users to assign for each target node. The bean parses nothing itself; any
 * splitting of targerTaskName on commas, or matching of each name to a submitUsers key, happens
 * outside this class.
 */
package com.je.wf.processVo;

import com.je.core.util.bean.DynaBean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 以业务数据为入口提交流程任务的参数(WfServiceTemplate)：当前节点、目标节点、意见和各目标节点的办理人。
 */
public class WfTaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 当前任务ID，优先于当前节点名称 */
	private String taskId;
	/** 当前节点名称 */
	private String currentTaskName;
	/** 目标节点名称(多个以逗号分隔) */
	private String targerTaskName;
	/** 审批意见 */
	private String submitComments;
	/** 各目标节点的办理人(节点名称->人员，含USERID、USERCODE、USERNAME) */
	private Map<String, List<DynaBean>> submitUsers;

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

	public String getTargerTaskName() {
		return targerTaskName;
	}

	public void setTargerTaskName(String targerTaskName) {
		this.targerTaskName = targerTaskName;
	}

	public String getSubmitComments() {
		return submitComments;
	}

	public void setSubmitComments(String submitComments) {
		this.submitComments = submitComments;
	}

	/**
	 * Returns the map itself, not a copy, so entries a caller adds land in this object.
	 */
	public Map<String, List<DynaBean>> getSubmitUsers() {
		return submitUsers;
	}

	public void setSubmitUsers(Map<String, List<DynaBean>> submitUsers) {
		this.submitUsers = submitUsers;
	}
}
