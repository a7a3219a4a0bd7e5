/*
 * Argument bean handed to a custom assignee service method. It bundles the process info, business
 * record, definition and instance ids, the acting user and the target node, so one object carries
 * the whole call context. Setters store references as given, with no copying or validation, and
 * any field left unset reads back as null.
 */
package com.je.wf.processVo;

import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.io.Serializable;

/**
 * 自定义办理人(DIY，配置为 bean名,方法名)的服务方法参数，方法返回人员列表。
 */
public class WfAssgineSubmitInfo implements Serializable {

	/**
	 * Fixed version id keeps serialized forms compatible as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 流程信息 */
	private ProcessInfo processInfo;
	/** 业务数据 */
	private DynaBean dynaBean;
	/** 流程定义ID */
	private String pdid;
	/** 流程实例ID */
	private String piid;
	/** 当前人员 */
	private EndUser currentUser;
	/** 目标节点 */
	private TaskNodeInfo currentTask;

	public ProcessInfo getProcessInfo() {
		return processInfo;
	}

	public void setProcessInfo(ProcessInfo processInfo) {
		this.processInfo = processInfo;
	}

	public DynaBean getDynaBean() {
		return dynaBean;
	}

	public void setDynaBean(DynaBean dynaBean) {
		this.dynaBean = dynaBean;
	}

	public String getPdid() {
		return pdid;
	}

	public void setPdid(String pdid) {
		this.pdid = pdid;
	}

	public String getPiid() {
		return piid;
	}

	public void setPiid(String piid) {
		this.piid = piid;
	}

	public EndUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(EndUser currentUser) {
		this.currentUser = currentUser;
	}

	public TaskNodeInfo getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(TaskNodeInfo currentTask) {
		this.currentTask = currentTask;
	}
}
