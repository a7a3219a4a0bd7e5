/*
 * Sends one mail through a personal mailbox account on a background thread. run tries the send
 * with that account and turns any exception into status 0 after logging it. Then, unless pkValue
 * is null or empty, it writes the status and the current time to the row keyed by pkValue. Without
 * a key, the outcome is recorded only in the log.
 */
package com.je.message.thread;

import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.SpringContextHolder;
import com.je.message.util.EmailUtil;
import com.je.message.vo.EmailInfoVo;
import com.je.message.vo.EmailMsgVo;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 个人邮箱发件线程：用个人邮箱账号(EmailInfoVo)的发件服务器发送，
 * 完成后更新邮件记录(JE_SYS_EMAILDATA)的状态：EMAILDATA_ZT 为 send，EMAILDATA_TDZT 1成功 0失败
 */
public class OutEmailSendTread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(OutEmailSendTread.class);

    private final EmailMsgVo emailMsgVo;
    private final EmailInfoVo emailInfoVo;
    private final String pkValue;

    public OutEmailSendTread(EmailMsgVo emailMsgVo, EmailInfoVo emailInfoVo, String pkValue) {
        super("email-out-send");
        this.emailMsgVo = emailMsgVo;
        this.emailInfoVo = emailInfoVo;
        this.pkValue = pkValue;
    }

    @Override
    public void run() {
        // Status starts as success and is lowered only by a caught exception, so a send that
        // returns normally records 1.
        String status = "1";
        try {
            EmailUtil.getInstance().sendEmail(emailMsgVo, emailInfoVo);
        } catch (Exception e) {
            status = "0";
            logger.error("邮箱[" + emailInfoVo.getAddress() + "]发送邮件[" + emailMsgVo.getSubject() + "]失败", e);
        }
        if (pkValue == null || pkValue.length() == 0) {
            return;
        }
        PCServiceTemplate pcServiceTemplate = SpringContextHolder.getBean(PCServiceTemplate.class);
        // EMAILDATA_ZT is set to send even after a failure; the outcome is carried only by
        // EMAILDATA_TDZT.
        pcServiceTemplate.executeSql("UPDATE JE_SYS_EMAILDATA SET EMAILDATA_ZT=?, EMAILDATA_TDZT=?, EMAILDATA_SJ=? WHERE JE_SYS_EMAILDATA_ID=?",
                new Object[]{"send", status, DateUtils.formatDateTime(new Date()), pkValue});
    }
}
