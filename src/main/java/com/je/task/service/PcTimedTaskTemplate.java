/*
 * Spring component that only holds the dynamic-bean service, the plain service and the message
 * manager, each injected and exposed as a protected field.
 */
package com.je.task.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.message.service.PcMessageManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 数据库定时任务
 * **/
@Component("pcTimedTaskTemplate")
public class PcTimedTaskTemplate {
	@Autowired
	protected PCDynaServiceTemplate serviceTemplate;
	@Autowired
	protected PCServiceTemplate pcServiceTemplate;
	@Autowired
	protected PcMessageManager pcMessageManager;
	
}
