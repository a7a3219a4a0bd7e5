/*
 * Declares mail sending: from an EmailMsgVo, optionally tied to a jtgsId; from receiver, subject
 * and content arguments with optional attachments; or through a personal mailbox account
 * (EmailInfoVo) plus a record key. It also declares builders that turn a DynaBean into either
 * value object.
 */
package com.je.message.service;

import com.je.core.util.bean.DynaBean;
import com.je.message.vo.EmailInfoVo;
import com.je.message.vo.EmailMsgVo;
import java.util.List;

/**
 * 邮件发送与邮箱账号信息
 */
public interface EmailManager {

    void send(EmailMsgVo msgVo);

    void send(EmailMsgVo msgVo, String jtgsId);

    void send(String receiveEmail, String subject, String contextType, String context);

    void send(String receiveEmail, String subject, String contextType, String context, List<String> fileNames, List<String> addresses);

    void send(EmailMsgVo emailMsgVo, EmailInfoVo emailInfoVo, String pkValue);

    EmailInfoVo getEmailInfoVo(DynaBean dynaBean);

    EmailMsgVo getEmailMsgVo(DynaBean dynaBean);

    void initUserAddress();
}
