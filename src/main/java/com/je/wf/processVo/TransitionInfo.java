/*
 * Holds one outgoing line of a task node as a plain serializable bean: a display label, a line
 * code in name, free text in info, and the target node name in to. Each accessor only reads or
 * replaces its field.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 任务节点的出口线路。
 */
public class TransitionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 显示名称 */
	private String label;
	/** 线路编码 */
	private String name;
	/** 说明 */
	private String info;
	/** 目标节点名称 */
	private String to;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
