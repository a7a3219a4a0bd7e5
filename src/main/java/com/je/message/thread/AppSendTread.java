/*
 * Runs one app push off the caller's thread. The constructor stores the recipients, text,
 * onlySocket mode and click payload, and run passes them unchanged to PushMsgHttpUtil.sendMsg.
 */
package com.je.message.thread;

import com.je.message.util.PushMsgHttpUtil;
import com.je.message.vo.app.PayloadInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APP推送发送线程：经推送服务器推送给用户的手机APP
 */
public class AppSendTread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(AppSendTread.class);

    private final String userIds;
    private final String title;
    private final String content;
    private final String onlySocket;
    private final PayloadInfo params;

    /**
     * @param userIds    接收人ID，逗号分隔
     * @param title      标题
     * @param content    内容
     * @param onlySocket 1 只推送给在线(长连接)的APP，0 同时走离线通知
     * @param params     点击通知后的动作
     */
    public AppSendTread(String userIds, String title, String content, String onlySocket, PayloadInfo params) {
        super("app-push");
        this.userIds = userIds;
        this.title = title;
        this.content = content;
        this.onlySocket = onlySocket;
        this.params = params;
    }

    @Override
    public void run() {
        // Only unchecked exceptions are caught, and they are logged with the title. A failed push
        // therefore ends this thread with a log entry instead of reaching the uncaught-exception
        // handler.
        try {
            PushMsgHttpUtil.sendMsg(userIds, title, content, onlySocket, params);
        } catch (RuntimeException e) {
            logger.error("APP推送[" + title + "]失败", e);
        }
    }
}
