/*
 * Describes one button on a process or task node: its code, default and custom text, a note, and
 * front-end listener text kept as an unparsed string.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 流程或任务节点按钮配置。
 */
public class ButtonInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 按钮文本 */
	private String text;
	/** 按钮编码 */
	private String code;
	/** 自定义文本 */
	private String zdyText;
	/** 说明 */
	private String comment;
	/** 前端监听事件(listeners) */
	private String events;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * zdyText is stored apart from text, so the default label stays intact when a custom one is
	 * set or cleared.
	 */
	public String getZdyText() {
		return zdyText;
	}

	public void setZdyText(String zdyText) {
		this.zdyText = zdyText;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
	}
}
