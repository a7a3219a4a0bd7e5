/*
 * Serializable record of one to-do item for an outside to-do system: id, title, link, done flag,
 * creation time, handler and sender codes, urgency and secrecy levels, process category,
 * department, process name, function code and business key. Apart from genDate, every value is a
 * string, so the levels and the flag travel as text exactly as the caller set them.
 */
package com.je.wf.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 同步到外部待办系统的一条待办(ZQ_SYNCTASK.VOBEAN)。
 */
public class TaskUserVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 待办ID */
	private String toDoID;
	/** 待办标题 */
	private String toDoTitle;
	/** 办理地址 */
	private String toDoURL;
	/** 0未办理、1已办理 */
	private String toDoFlag;
	/** 产生时间 */
	private Date genDate;
	/** 办理人编码 */
	private String userIDs;
	/** 发送者编码 */
	private String submitter;
	/** 紧急程度 */
	private String instancyLv;
	/** 密级 */
	private String secrecyLv;
	/** 流程类别 */
	private String fileClass;
	/** 发起人部门 */
	private String deptName;
	/** 流程名称 */
	private String keyName;
	/** 功能编码 */
	private String funcCode;
	/** 业务主键 */
	private String pkValue;

	public String getToDoID() {
		return toDoID;
	}

	public void setToDoID(String toDoID) {
		this.toDoID = toDoID;
	}

	public String getToDoTitle() {
		return toDoTitle;
	}

	public void setToDoTitle(String toDoTitle) {
		this.toDoTitle = toDoTitle;
	}

	public String getToDoURL() {
		return toDoURL;
	}

	public void setToDoURL(String toDoURL) {
		this.toDoURL = toDoURL;
	}

	public String getToDoFlag() {
		return toDoFlag;
	}

	public void setToDoFlag(String toDoFlag) {
		this.toDoFlag = toDoFlag;
	}

	/**
	 * Returns the stored Date itself; java.util.Date is mutable, so changing it from outside
	 * changes this record.
	 */
	public Date getGenDate() {
		return genDate;
	}

	public void setGenDate(Date genDate) {
		this.genDate = genDate;
	}

	/**
	 * userIDs is one string; whatever joined form of handler codes the caller used is kept as is.
	 */
	public String getUserIDs() {
		return userIDs;
	}

	public void setUserIDs(String userIDs) {
		this.userIDs = userIDs;
	}

	public String getSubmitter() {
		return submitter;
	}

	public void setSubmitter(String submitter) {
		this.submitter = submitter;
	}

	public String getInstancyLv() {
		return instancyLv;
	}

	public void setInstancyLv(String instancyLv) {
		this.instancyLv = instancyLv;
	}

	public String getSecrecyLv() {
		return secrecyLv;
	}

	public void setSecrecyLv(String secrecyLv) {
		this.secrecyLv = secrecyLv;
	}

	public String getFileClass() {
		return fileClass;
	}

	public void setFileClass(String fileClass) {
		this.fileClass = fileClass;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getFuncCode() {
		return funcCode;
	}

	public void setFuncCode(String funcCode) {
		this.funcCode = funcCode;
	}

	public String getPkValue() {
		return pkValue;
	}

	public void setPkValue(String pkValue) {
		this.pkValue = pkValue;
	}
}
