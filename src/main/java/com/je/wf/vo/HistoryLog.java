/*
 * Serializable row of a process approval history. It holds a node's identity and type, who handled
 * it and who still has to, start and end times with the elapsed time, the line taken and how lines
 * on the diagram should change. It also carries comments and attachments, a status with its
 * display styling, and a row-merge count for the history table. All fields are plain values set
 * from outside; only comments has a default, and nothing here computes duration from the two times
 * or keeps them in step.
 */
package com.je.wf.vo;

import java.io.Serializable;
import java.util.Date;

import net.sf.json.JSONArray;

/**
 * 流程审批历史中的一行(WfHistoryManager.findHistory)：节点、处理人、处理情况、耗时、意见等，供前端展示流程历史与流程图走向。
 */
public class HistoryLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 任务ID */
	private String taskId;
	/** 节点名称 */
	private String nodeName;
	/** 节点类型 */
	private String nodeType;
	/** 类型说明(人工任务、判断执行) */
	private String typeDesc;
	/** 处理人名称(多人以<br/>分隔) */
	private String assignee;
	/** 处理人ID(多人以逗号分隔) */
	private String assigneeCode;
	/** 尚未处理的处理人ID(逗号分隔) */
	private String activeAssignee;
	/** 处理人显示文本 */
	private String diyAssignee;
	/** 开始时间 */
	private Date startTime;
	/** 结束时间 */
	private Date endTime;
	/** 耗时(毫秒) */
	private Long duration;
	/** 耗时说明 */
	private String durationDesc;
	/** 处理情况(线路编码) */
	private String transCode;
	/** 处理情况(线路名称) */
	private String transName;
	/** 流程图上走向的线路(多条以逗号分隔) */
	private String targerTransition;
	/** 流程图线路操作 OPEN、CLOSE、CLOSEBATCH、NO */
	private String operate;
	/** 驳回时需关闭的线路 [{name,tran,oper}] */
	private JSONArray offLines;
	/** 处理意见 */
	private String comments = "";
	/** 传阅意见(JSON数组) */
	private String roundComments;
	/** 意见详情ID */
	private String commentDetailId;
	/** 意见附件(JSON数组) */
	private String fileVals;
	/** 状态 ZC正常、YJ预警、YQ延期 */
	private String status;
	/** 状态显示 */
	private String statusName;
	/** 状态列样式 */
	private String statusStyle;
	/** 时间列样式 */
	private String timeStyle;
	/** 同一循环节点连续行的合并行数(后续行为-1) */
	private int taskRowspan;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getTypeDesc() {
		return typeDesc;
	}

	public void setTypeDesc(String typeDesc) {
		this.typeDesc = typeDesc;
	}

	/**
	 * Names and ids use different separators, so a caller pairing names with ids must split each
	 * one on its own separator.
	 */
	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getAssigneeCode() {
		return assigneeCode;
	}

	public void setAssigneeCode(String assigneeCode) {
		this.assigneeCode = assigneeCode;
	}

	public String getActiveAssignee() {
		return activeAssignee;
	}

	public void setActiveAssignee(String activeAssignee) {
		this.activeAssignee = activeAssignee;
	}

	public String getDiyAssignee() {
		return diyAssignee;
	}

	public void setDiyAssignee(String diyAssignee) {
		this.diyAssignee = diyAssignee;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * duration is a boxed Long, so it reads as null until set, unlike the primitive taskRowspan,
	 * which starts at 0.
	 */
	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	/**
	 * durationDesc is stored apart from duration; changing one does not update the other.
	 */
	public String getDurationDesc() {
		return durationDesc;
	}

	public void setDurationDesc(String durationDesc) {
		this.durationDesc = durationDesc;
	}

	public String getTransCode() {
		return transCode;
	}

	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}

	public String getTransName() {
		return transName;
	}

	public void setTransName(String transName) {
		this.transName = transName;
	}

	public String getTargerTransition() {
		return targerTransition;
	}

	public void setTargerTransition(String targerTransition) {
		this.targerTransition = targerTransition;
	}

	/**
	 * operate is plain text; nothing here restricts it to the listed values.
	 */
	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	/**
	 * Returns the JSONArray itself, so lines a caller adds go into this row.
	 */
	public JSONArray getOffLines() {
		return offLines;
	}

	public void setOffLines(JSONArray offLines) {
		this.offLines = offLines;
	}

	/**
	 * comments starts as an empty string, so a row whose comments were never set gives "" rather
	 * than null; setComments(null) still stores null.
	 */
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getRoundComments() {
		return roundComments;
	}

	public void setRoundComments(String roundComments) {
		this.roundComments = roundComments;
	}

	public String getCommentDetailId() {
		return commentDetailId;
	}

	public void setCommentDetailId(String commentDetailId) {
		this.commentDetailId = commentDetailId;
	}

	public String getFileVals() {
		return fileVals;
	}

	public void setFileVals(String fileVals) {
		this.fileVals = fileVals;
	}

	/**
	 * status, statusName, statusStyle and timeStyle are set independently; nothing here derives
	 * the name or the styles from the status code.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getStatusStyle() {
		return statusStyle;
	}

	public void setStatusStyle(String statusStyle) {
		this.statusStyle = statusStyle;
	}

	public String getTimeStyle() {
		return timeStyle;
	}

	public void setTimeStyle(String timeStyle) {
		this.timeStyle = timeStyle;
	}

	/**
	 * For example, three consecutive rows for the same looped node would hold 3, -1 and -1; a row
	 * whose value is never set keeps 0.
	 */
	public int getTaskRowspan() {
		return taskRowspan;
	}

	public void setTaskRowspan(int taskRowspan) {
		this.taskRowspan = taskRowspan;
	}
}
