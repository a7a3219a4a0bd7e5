/*
 * run wraps the whole attempt so that a runtime failure is only logged. send looks up the billing
 * tenant row, fills a log bean and stops early when no quota is left. Otherwise it sends through
 * NoteUtil, then on success updates the tenant counts and the static NoteUtil.send_count. Both
 * outcomes end in saveLog, which alone decides whether the log row is written.
 */
package com.je.message.thread;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.util.NoteUtil;
import com.je.message.vo.NoteMsgVo;
import com.je.rbac.model.EndUser;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信发送线程：按计费租户(moneyJtgsId / moneyZhId)检查并扣减剩余条数，
 * 经 NoteUtil 发送，系统变量 JE_SYS_NOTELOG 为 1 时写短信日志(JE_SYS_NOTELOG)
 */
public class NoteSendTread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(NoteSendTread.class);

    private final NoteMsgVo msgVo;

    public NoteSendTread(NoteMsgVo msgVo) {
        super("note-send");
        this.msgVo = msgVo;
    }

    @Override
    public void run() {
        try {
            send();
        } catch (RuntimeException e) {
            logger.error("短信发送到[" + msgVo.getPhoneNumber() + "]失败", e);
        }
    }

    private void send() {
        // The service is fetched from the Spring context at run time, because this class has no
        // injected fields.
        PCDynaServiceTemplate serviceTemplate = SpringContextHolder.getBean(PCDynaServiceTemplate.class);
        NoteUtil noteUtil = NoteUtil.getInstance();
        EndUser currentUser = msgVo.getCurrentUser();
        // The content is formatted once, and the same text is both sent and logged.
        String sendContext = noteUtil.formatSendText(msgVo.getContext());

        DynaBean yhInfo = null;
        // moneyJtgsId is checked first and wins over moneyZhId. With neither set, yhInfo stays
        // null and no quota check or deduction happens.
        if (StringUtil.isNotEmpty(msgVo.getMoneyJtgsId())) {
            yhInfo = serviceTemplate.selectOne("JE_SAAS_YH", " AND SY_JTGSID=?", new Object[]{msgVo.getMoneyJtgsId()});
        } else if (StringUtil.isNotEmpty(msgVo.getMoneyZhId())) {
            yhInfo = serviceTemplate.selectOne("JE_SAAS_YH", " AND JE_SAAS_YH_ID=?", new Object[]{msgVo.getMoneyZhId()});
        }

        // The log bean is filled before the quota check so that both the refusal path and the send
        // path save the same sender, receiver and content fields.
        DynaBean noteLog = new DynaBean("JE_SYS_NOTELOG", false);
        noteLog.set("$PK_CODE$", "JE_SYS_NOTELOG_ID");
        noteLog.set("NOTELOG_FROMUSER", msgVo.getFromUser());
        noteLog.set("NOTELOG_FROMUSERID", msgVo.getFromUserId());
        noteLog.set("NOTELOG_TOUSER", msgVo.getToUser());
        noteLog.set("NOTELOG_TOUSERID", msgVo.getToUserId());
        noteLog.set("NOTELOG_SENDTIME", DateUtils.formatDateTime(new Date()));
        noteLog.set("NOTELOG_CONTEXT", sendContext);
        noteLog.set("NOTELOG_PHONENUMBER", msgVo.getPhoneNumber());

        // A tenant whose remaining count is zero or less (a missing value reads as 0) gets a
        // failed log whose text is formatted from -999, and nothing is sent.
        if (yhInfo != null && yhInfo.getInt("YH_SYDXTS", 0) <= 0) {
            noteLog.set("NOTELOG_STATUS", "0");
            noteLog.set("NOTELOG_FAILUREINFO", noteUtil.formatSendError(-999));
            saveLog(serviceTemplate, noteLog, currentUser);
            return;
        }

        // The message's own jtgsId is preferred. The current user's is only a fallback, and the
        // value may still be empty when neither is present.
        String jtgsId = msgVo.getJtgsId();
        if (StringUtil.isEmpty(jtgsId) && currentUser != null) {
            jtgsId = currentUser.getJtgsId();
        }
        Integer result = noteUtil.sendNote(msgVo.getPhoneNumber(), sendContext, jtgsId);
        // A positive result is treated as the number of messages charged. For example, YH_YFDXTS
        // 10 and YH_SYDXTS 5 with a result of 2 become 12 and 3. A null, zero or negative result
        // is a failure whose text comes from formatSendError.
        if (result != null && result > 0) {
            noteLog.set("NOTELOG_STATUS", "1");
            noteLog.set("NOTELOG_SENDCOUNT", result);
            if (yhInfo != null) {
                yhInfo.set("YH_YFDXTS", yhInfo.getInt("YH_YFDXTS", 0) + result);
                yhInfo.set("YH_SYDXTS", yhInfo.getInt("YH_SYDXTS", 0) - result);
                serviceTemplate.update(yhInfo);
            }
            NoteUtil.send_count = NoteUtil.send_count + result;
        } else {
            noteLog.set("NOTELOG_STATUS", "0");
            noteLog.set("NOTELOG_FAILUREINFO", noteUtil.formatSendError(result));
            logger.warn("短信发送到[" + msgVo.getPhoneNumber() + "]失败：" + noteUtil.formatSendError(result));
        }
        saveLog(serviceTemplate, noteLog, currentUser);
    }

    private void saveLog(PCDynaServiceTemplate serviceTemplate, DynaBean noteLog, EndUser currentUser) {
        // When logging is off this returns before touching the bean, so the fields set earlier are
        // simply discarded.
        if (!"1".equals(WebUtils.getSysVar("JE_SYS_NOTELOG"))) {
            return;
        }
        // The creator columns are filled only when the message carries a current user; otherwise
        // only the create time is set.
        if (currentUser != null) {
            noteLog.set("SY_CREATEUSER", currentUser.getUserCode());
            noteLog.set("SY_CREATEUSERID", currentUser.getUserId());
            noteLog.set("SY_CREATEUSERNAME", currentUser.getUsername());
        }
        noteLog.set("SY_CREATETIME", DateUtils.formatDateTime(new Date()));
        serviceTemplate.insert(noteLog);
    }
}
