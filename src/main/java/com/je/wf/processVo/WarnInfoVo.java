/*
 * Plain serializable bean for one warning setting of a task node, carrying its key, code, display
 * text, raw config string and time type. The accessors read or replace fields without checks, so
 * config and timeType stay uninterpreted strings here.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 任务节点预警配置(warnConfig 中的一项)。
 */
public class WarnInfoVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 主键 */
	private String id;
	/** 预警编码 */
	private String code;
	/** 预警文本 */
	private String text;
	/** 预警配置 */
	private String config;
	/** 时间类型 */
	private String timeType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}
}
