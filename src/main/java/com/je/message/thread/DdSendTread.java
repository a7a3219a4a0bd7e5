/*
 * Wraps one DdMsgVo in a named thread whose run hands it to the shared DdCpUtil instance, which
 * logs the failures it catches.
 */
package com.je.message.thread;

import com.je.message.util.DdCpUtil;
import com.je.message.vo.DdMsgVo;

/**
 * 钉钉工作通知发送线程
 */
public class DdSendTread extends Thread {

    private final DdMsgVo msgVo;

    public DdSendTread(DdMsgVo msgVo) {
        super("dingtalk-send");
        this.msgVo = msgVo;
    }

    @Override
    public void run() {
        DdCpUtil.getInstance().sendDdMsg(msgVo);
    }
}
