/*
 * Declares one method that pushes a title and content to the users' mobile apps.
 */
package com.je.message.service;

import com.je.message.vo.app.PayloadInfo;

/**
 * 手机APP推送消息
 */
public interface GtMsgManager {

    void sendMoreMsg(String userIds, String title, String content, String onlySocket, PayloadInfo params);
}
