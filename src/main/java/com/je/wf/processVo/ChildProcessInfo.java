/*
 * Identifies a child process that a task node may start, by process key and name. It also holds
 * the table, key column and condition used to find that process's business rows.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 任务节点可发起的子流程配置(processInfos 中的一项)。
 */
public class ChildProcessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 流程名称 */
	private String processName;
	/** 流程KEY */
	private String processKey;
	/** 表编码 */
	private String tableCode;
	/** 主键字段 */
	private String pkCode;
	/** 子流程业务数据的查询条件 */
	private String whereSql;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	/**
	 * pkCode names the key column of tableCode, not a key value.
	 */
	public String getPkCode() {
		return pkCode;
	}

	public void setPkCode(String pkCode) {
		this.pkCode = pkCode;
	}

	/**
	 * Returned exactly as set; this class neither parses nor alters the condition text.
	 */
	public String getWhereSql() {
		return whereSql;
	}

	public void setWhereSql(String whereSql) {
		this.whereSql = whereSql;
	}
}
