/*
 * Declares SMS sending from a NoteMsgVo, optionally with a jtgsId, or from a phone number and text
 * with optional sender and receiver names and IDs. sendSync returns a DynaBean instead of nothing.
 */
package com.je.message.service;

import com.je.core.util.bean.DynaBean;
import com.je.message.vo.NoteMsgVo;

/**
 * 短信发送
 */
public interface NoteManager {

    void send(NoteMsgVo msgVo);

    void send(NoteMsgVo msgVo, String jtgsId);

    void send(String phoneNumber, String fromUser, String fromUserId, String toUser, String toUserId, String context);

    void send(String phoneNumber, String toUser, String toUserId, String context);

    void send(String phoneNumber, String context);

    DynaBean sendSync(NoteMsgVo msgVo);
}
