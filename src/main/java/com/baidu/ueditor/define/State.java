/*
 * Result of an upload: a success flag plus named string or long details, rendered as JSON.
 */
package com.baidu.ueditor.define;

/**
 * 上传状态接口
 * 
 */
public interface State {
	
	boolean isSuccess();
	
	void putInfo(String name, String val);
	
	void putInfo(String name, long val);
	
	String getInfo(String name);
	
	String toJSONString();
	
}
