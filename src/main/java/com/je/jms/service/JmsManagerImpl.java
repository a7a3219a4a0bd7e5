package com.je.jms.service;

import org.springframework.stereotype.Component;

/**
 * 消息队列服务。接口还没有方法（FunRelyonController 只注入它），实现也就没有成员。
 */
@Component("jmsManager")
public class JmsManagerImpl implements JmsManager {
}
