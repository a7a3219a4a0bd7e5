/*
 * Holds one assignee rule for a task node: a selection type, the chosen ids, names and codes as
 * comma-separated strings, an optional source node, and permission and user-filter settings. Every
 * field is a String that this class does not parse. Splitting the lists and interpreting type,
 * permType and userWhere happen in the code that reads them.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 任务节点的办理人配置(assgineConfig 中的一项)。
 */
public class AssgineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 类型 ROLE、DEPT、SENTRY、USER、SPECIAL、DEPTUSER、USERSQL ... */
	private String type;
	/** 选中的ID(逗号分隔) */
	private String id;
	/** 选中的名称(逗号分隔) */
	private String name;
	/** 选中的编码(逗号分隔) */
	private String code;
	/** 来源节点：只在从该节点流转过来时生效 */
	private String source;
	/** 全部ID(含下级) */
	private String allIds;
	/** 展示方式 */
	private String showType;
	/** 权限类型 company、companymanager、companymanagerdept */
	private String permType;
	/** 集团公司名称 */
	private String jtgsMc;
	/** 集团公司ID */
	private String jtgsId;
	/** 权限作用于人员(1)或组织 */
	private String userWhere;
	/** 人员权限 */
	private String userPerm;
	/** 人员过滤SQL */
	private String userWhereSql;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * id, name and code are parallel comma-separated lists. Nothing here checks that they match in
	 * order or count, so the setters' callers must keep them aligned.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAllIds() {
		return allIds;
	}

	public void setAllIds(String allIds) {
		this.allIds = allIds;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public String getPermType() {
		return permType;
	}

	public void setPermType(String permType) {
		this.permType = permType;
	}

	public String getJtgsMc() {
		return jtgsMc;
	}

	public void setJtgsMc(String jtgsMc) {
		this.jtgsMc = jtgsMc;
	}

	public String getJtgsId() {
		return jtgsId;
	}

	public void setJtgsId(String jtgsId) {
		this.jtgsId = jtgsId;
	}

	/**
	 * userWhere is stored as text, so a check for 1 must compare strings, not numbers.
	 */
	public String getUserWhere() {
		return userWhere;
	}

	public void setUserWhere(String userWhere) {
		this.userWhere = userWhere;
	}

	public String getUserPerm() {
		return userPerm;
	}

	public void setUserPerm(String userPerm) {
		this.userPerm = userPerm;
	}

	public String getUserWhereSql() {
		return userWhereSql;
	}

	public void setUserWhereSql(String userWhereSql) {
		this.userWhereSql = userWhereSql;
	}
}
