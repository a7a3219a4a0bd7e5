/*
 * Pushes a message to app users by starting an AppSendTread with the recipients, title, content,
 * socket flag and payload, returning without waiting.
 */
package com.je.message.service;

import com.je.message.thread.AppSendTread;
import com.je.message.vo.app.PayloadInfo;

import org.springframework.stereotype.Component;

@Component("gtMsgManager")
public class GtMsgManagerImpl implements GtMsgManager {

    @Override
    public void sendMoreMsg(String userIds, String title, String content, String onlySocket, PayloadInfo params) {
        AppSendTread appSendTread = new AppSendTread(userIds, title, content, onlySocket, params);
        appSendTread.start();
    }
}
