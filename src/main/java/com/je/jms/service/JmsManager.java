package com.je.jms.service;

/**
 * 消息队列服务。FunRelyonController 注入它，尚未调用其任何方法。
 */
public interface JmsManager {
}
