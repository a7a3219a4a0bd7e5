/*
 * Declares WeChat Work sending. send takes a ready WxMsgVo, optionally tied to a jtgsId. The other
 * methods take userIds plus either text fields or a file path, and sendTw carries the extra
 * picture, author and source URL fields.
 */
package com.je.message.service;

import com.je.message.vo.WxMsgVo;

/**
 * 企业微信消息发送
 */
public interface WxMsgManager {

    void send(WxMsgVo msgVo);

    void send(WxMsgVo msgVo, String jtgsId);

    void sendWz(String userIds, String context);

    void sendTw(String userIds, String twType, String title, String context, String picPath, String author, String description, String sourceUrl);

    void sendTp(String userIds, String filePath);

    void sendYy(String userIds, String filePath);

    void sendSp(String userIds, String filePath, String title, String description);

    void sendWj(String userIds, String filePath);
}
