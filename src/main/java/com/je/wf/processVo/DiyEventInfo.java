/*
 * Describes one custom event that writes to another table when an audit state is reached. It holds
 * the table, the audit flag, a row condition and a list of field assignments.
 */
package com.je.wf.processVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程自定义事件(PROCESSINFO_DIYEVENTJSON 中的一项)：审核状态变化时更新另一张表。
 */
public class DiyEventInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 表编码 */
	private String tableCode;
	/** 表名称 */
	private String tableName;
	/** 审核状态 */
	private String audFlag;
	/** 条件 */
	private String whereSql;
	/** 字段赋值 */
	private List<DiyEventFieldInfo> fieldConfigs = new ArrayList<DiyEventFieldInfo>();

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getAudFlag() {
		return audFlag;
	}

	public void setAudFlag(String audFlag) {
		this.audFlag = audFlag;
	}

	public String getWhereSql() {
		return whereSql;
	}

	public void setWhereSql(String whereSql) {
		this.whereSql = whereSql;
	}

	/**
	 * The list starts empty, not null, so callers can iterate it right away. setFieldConfigs
	 * replaces it and accepts null, after which iterating would throw.
	 */
	public List<DiyEventFieldInfo> getFieldConfigs() {
		return fieldConfigs;
	}

	public void setFieldConfigs(List<DiyEventFieldInfo> fieldConfigs) {
		this.fieldConfigs = fieldConfigs;
	}
}
