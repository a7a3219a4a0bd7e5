/*
 * Describes one field assignment in a custom event: the target field, how to assign it, and the
 * value. All three are unvalidated strings, and the value's meaning depends on type.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 自定义事件中的字段赋值配置。
 */
public class DiyEventFieldInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 字段 */
	private String field;
	/** 赋值类型 */
	private String type;
	/** 值 */
	private String value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
