/*
 * Describes one event hook on a process or task node: the event type it fires on, an execution
 * strategy, field settings, and a service bean, method and parameter to call.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 流程或任务节点事件配置。
 */
public class EventInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 事件类型 WF_STARTED、WF_ENDED、SUBMIT_BEFORE、SUBMIT_AFTER ... */
	private String eventType;
	/** 执行策略 SET_ASSIGNEE ... */
	private String executeStratey;
	/** 字段配置 */
	private String fieldsConfig;
	/** 服务bean */
	private String serviceBean;
	/** 服务方法 */
	private String serviceMethod;
	/** 方法参数 */
	private String methodParam;

	/**
	 * ProcessInfo.pushEvents groups events by this value. A null type becomes its own HashMap key
	 * and is returned only by getEvents(null).
	 */
	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getExecuteStratey() {
		return executeStratey;
	}

	public void setExecuteStratey(String executeStratey) {
		this.executeStratey = executeStratey;
	}

	public String getFieldsConfig() {
		return fieldsConfig;
	}

	public void setFieldsConfig(String fieldsConfig) {
		this.fieldsConfig = fieldsConfig;
	}

	public String getServiceBean() {
		return serviceBean;
	}

	public void setServiceBean(String serviceBean) {
		this.serviceBean = serviceBean;
	}

	public String getServiceMethod() {
		return serviceMethod;
	}

	public void setServiceMethod(String serviceMethod) {
		this.serviceMethod = serviceMethod;
	}

	/**
	 * methodParam is a single string; this class does not turn it into arguments.
	 */
	public String getMethodParam() {
		return methodParam;
	}

	public void setMethodParam(String methodParam) {
		this.methodParam = methodParam;
	}
}
