/*
 * Holds one circulation entry of a task node as four string properties with plain getters and
 * setters and no checks. Being Serializable lets it sit in the roundInfos list of a serialized
 * TaskNodeInfo.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 任务节点的传阅配置(roundInfo 中的一项)。
 */
public class RoundInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 传阅类型 */
	private String type;
	/** 名称 */
	private String names;
	/** 编码 */
	private String codes;
	/** ID */
	private String ids;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNames() {
		return names;
	}

	public void setNames(String names) {
		this.names = names;
	}

	public String getCodes() {
		return codes;
	}

	public void setCodes(String codes) {
		this.codes = codes;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}
}
