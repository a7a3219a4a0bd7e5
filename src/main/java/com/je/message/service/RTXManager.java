/*
 * Declares RTX notice sending from an RTXMsgVo, optionally tied to a jtgsId, or from receiver,
 * title and text with optional sender details and a delay.
 */
package com.je.message.service;

import com.je.message.vo.RTXMsgVo;

/**
 * 腾讯通(RTX)消息发送
 */
public interface RTXManager {

    void send(RTXMsgVo msgVo);

    void send(RTXMsgVo msgVo, String jtgsId);

    void send(String receiveUser, String title, String context);

    void send(String receiveUser, String title, String context, String fastType, String fromUserName, String fromDeptName, Long delayTime);
}
