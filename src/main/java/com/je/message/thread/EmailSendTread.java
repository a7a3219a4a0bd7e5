/*
 * Sends one mail on its own thread by calling EmailUtil.sendEmail with a null account, unlike the
 * personal-mailbox thread, which passes an EmailInfoVo. Any exception is logged with subject and
 * receiver and is not rethrown.
 */
package com.je.message.thread;

import com.je.message.util.EmailUtil;
import com.je.message.vo.EmailMsgVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统邮件发送线程：用系统变量中配置的邮件服务器发送
 */
public class EmailSendTread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(EmailSendTread.class);

    private final EmailMsgVo msgVo;

    public EmailSendTread(EmailMsgVo msgVo) {
        super("email-send");
        this.msgVo = msgVo;
    }

    @Override
    public void run() {
        try {
            EmailUtil.getInstance().sendEmail(msgVo, null);
        } catch (Exception e) {
            logger.error("邮件[" + msgVo.getSubject() + "]发送到[" + msgVo.getReceiveEmail() + "]失败", e);
        }
    }
}
