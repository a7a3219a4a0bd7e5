/*
 * Argument bean for the service method named in a warning or delay setting, filled from one
 * warning record. initWarnBean copies fifteen columns of a JE_CORE_WFWARN row into the fifteen
 * fields in one pass; after that, the accessors simply read or override single values. The type,
 * time and config fields stay raw strings; nothing here parses the time or splits config into bean
 * and method.
 */
package com.je.wf.vo;

import com.je.core.util.bean.DynaBean;

import java.io.Serializable;

/**
 * 流程预警/延期到期时，传给预警配置的服务方法(bean名,方法名)的参数。
 */
public class WarnEventVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 预警记录主键 */
	private String id;
	/** 流程定义ID */
	private String pdid;
	/** 流程实例ID */
	private String piid;
	/** 表编码 */
	private String tableCode;
	/** 业务主键 */
	private String pkValue;
	/** 任务ID */
	private String taskId;
	/** 节点名称 */
	private String taskName;
	/** 后续任务说明 */
	private String taskStr;
	/** 操作 */
	private String transCode;
	/** 审批意见 */
	private String comments;
	/** 发送人ID */
	private String sendUser;
	/** 办理人ID */
	private String userId;
	/** YJ预警、YQ延期 */
	private String type;
	/** 到期时间 */
	private String time;
	/** 服务配置 bean名,方法名 */
	private String config;

	/**
	 * 从预警记录(JE_CORE_WFWARN)取值
	 */
	public void initWarnBean(DynaBean warn) {
		// warn must not be null, or this first getStr call throws NullPointerException before any
		// field changes. Each line overwrites its field, so calling this again on a reused object
		// replaces every value with the new row's and leaves nothing from the earlier row.
		this.id = warn.getStr("JE_CORE_WFWARN_ID");
		this.pdid = warn.getStr("WFWARN_SY_PDID");
		this.piid = warn.getStr("WFWARN_SY_PIID");
		this.tableCode = warn.getStr("WFWARN_TABLECODE");
		this.pkValue = warn.getStr("WFWARN_PKVALUE");
		this.taskId = warn.getStr("WFWARN_TASKID");
		this.taskName = warn.getStr("WFWARN_TASKNAME");
		this.taskStr = warn.getStr("WFWARN_TASKSTR");
		this.transCode = warn.getStr("WFWARN_TRANSCODE");
		this.comments = warn.getStr("WFWARN_COMMENTS");
		this.sendUser = warn.getStr("WFWARN_SENDUSER");
		this.userId = warn.getStr("WFWARN_USERID");
		this.type = warn.getStr("WFWARN_TYPE");
		// time is copied as the column's string form; no date parsing happens here.
		this.time = warn.getStr("WFWARN_TIME");
		// config is copied as one string; it is not split into bean and method names here.
		this.config = warn.getStr("WFWARN_CONFIG");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public String getPkValue() {
		return pkValue;
	}

	public void setPkValue(String pkValue) {
		this.pkValue = pkValue;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskStr() {
		return taskStr;
	}

	public void setTaskStr(String taskStr) {
		this.taskStr = taskStr;
	}

	public String getTransCode() {
		return transCode;
	}

	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getSendUser() {
		return sendUser;
	}

	public void setSendUser(String sendUser) {
		this.sendUser = sendUser;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getType() {
		return type;
	}

	/**
	 * setType accepts any string; nothing limits it to the two listed codes.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
