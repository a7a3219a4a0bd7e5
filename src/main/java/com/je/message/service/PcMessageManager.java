/*
 * Declares one entry point per channel. SMS is sent from a NoteMsgVo or a plain number and text,
 * and email and WeChat are each bound to a jtgsId. Web push takes an optional function code, show
 * type, where clause and record key. The list ends with sendParcel and in-site user messages that
 * carry an optional app info list.
 */
package com.je.message.service;

import com.je.message.vo.EmailMsgVo;
import com.je.message.vo.NoteMsgVo;
import com.je.message.vo.WxMsgVo;
import com.je.message.vo.app.UserMsgAppInfo;
import java.util.List;

/**
 * 平台消息统一入口(短信、邮件、推送、站内信、微信)
 */
public interface PcMessageManager {

    void sendNote(NoteMsgVo msgVo);

    void sendNote(NoteMsgVo msgVo, String jtgsId);

    void sendNote(String phoneNumber, String context);

    void sendEmail(EmailMsgVo msgVo, String jtgsId);

    void sendDwr(String userId, String title, String context);

    void sendDwr(String userId, String title, String context, String funcCode, String showType, String whereSql, String pkValue);

    void sendParcel(String title, String context, String userId);

    void sendUserMsg(String userId, String title, String context, String type, List<UserMsgAppInfo> userMsgAppInfos);

    void sendUserMsg(String username, String userId, String title, String content, String type, String typeName, String pkValue, List<UserMsgAppInfo> userMsgAppInfos);

    void sendWx(WxMsgVo msgVo, String jtgsId);
}
