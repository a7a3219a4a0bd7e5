/*
 * Declares WeChat official-account sends to the users in userIds, one method per message kind.
 * sendTw takes the most fields: twType, picture, author, description and source URL.
 */
package com.je.message.service;

/**
 * 微信公众号消息发送
 */
public interface WxGzhMsgManager {

    void sendWz(String userIds, String context);

    void sendTw(String userIds, String twType, String title, String context, String picPath, String author, String description, String sourceUrl);

    void sendTp(String userIds, String filePath);

    void sendYy(String userIds, String filePath);

    void sendSp(String userIds, String filePath, String title, String description);

    void sendYiny(String userIds, String title, String filePath, String url, String sourceUrl);
}
