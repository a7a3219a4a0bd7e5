/*
 * Sends one RTX notice on a background thread. run reads the server address, initialises an
 * RTXSvrApi, sets server and port, and appends the sender to the text. It then calls sendNotify
 * and releases the API in finally. A missing address, a failed Init, a non-zero result and a
 * runtime exception all end in a log entry rather than an exception.
 */
package com.je.message.thread;

import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.message.vo.RTXMsgVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rtx.RTXSvrApi;

/**
 * 腾讯通(RTX)提醒发送线程：服务器地址与端口取系统变量 JE_SYS_RTXIP、JE_SYS_RTXPORT
 */
public class RTXSendTread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RTXSendTread.class);

    private final RTXMsgVo msgVo;

    public RTXSendTread(RTXMsgVo msgVo) {
        super("rtx-send");
        this.msgVo = msgVo;
    }

    @Override
    public void run() {
        String ip = WebUtils.getSysVar("JE_SYS_RTXIP");
        // Returns before the API object is created, so there is nothing to release on this path.
        if (StringUtil.isEmpty(ip)) {
            logger.warn("未配置RTX服务器(JE_SYS_RTXIP)，RTX提醒[" + msgVo.getTitle() + "]未发送");
            return;
        }
        RTXSvrApi rtxApi = new RTXSvrApi();
        try {
            if (!rtxApi.Init()) {
                logger.error("RTX服务初始失败，RTX提醒[" + msgVo.getTitle() + "]未发送");
                return;
            }
            rtxApi.setServerIP(ip);
            // The port defaults to 8012 when the variable is empty. A non-numeric value throws
            // NumberFormatException, which is caught below as a runtime exception and logged.
            rtxApi.setServerPort(Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_RTXPORT"), "8012")));
            String context = msgVo.getContext() == null ? "" : msgVo.getContext();
            // The sender is appended only when a user name is set. For example, department D and
            // user U add "\n(D U)", and a department without a user name adds nothing.
            if (StringUtil.isNotEmpty(msgVo.getFromUserName())) {
                String from = msgVo.getFromUserName();
                if (StringUtil.isNotEmpty(msgVo.getFromDeptName())) {
                    from = msgVo.getFromDeptName() + " " + from;
                }
                context = context + "\n(" + from + ")";
            }
            // A null delay is sent as "0", because sendNotify takes the delay as a string.
            int result = rtxApi.sendNotify(msgVo.getRtxUser(), msgVo.getTitle(), context, msgVo.getFastType(),
                    String.valueOf(msgVo.getDelayTime() == null ? 0L : msgVo.getDelayTime()));
            if (result != 0) {
                logger.error("RTX提醒[" + msgVo.getTitle() + "]发送失败，RTX错误代码：" + result);
            }
        } catch (RuntimeException e) {
            logger.error("RTX提醒[" + msgVo.getTitle() + "]发送失败", e);
        } finally {
            rtxApi.UnInit();
        }
    }
}
