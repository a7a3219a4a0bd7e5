/*
 * Wraps one DwrMsgVo in a named thread whose run passes it to DwrUtil.send. Any exception from
 * that call ends the thread.
 */
package com.je.message.thread;

import com.je.message.util.DwrUtil;
import com.je.message.vo.DwrMsgVo;

/**
 * 网页推送发送线程：把消息投递到接收人的推送队列
 */
public class DwrSendTread extends Thread {

    private final DwrMsgVo msgVo;

    public DwrSendTread(DwrMsgVo msgVo) {
        super("dwr-send");
        this.msgVo = msgVo;
    }

    @Override
    public void run() {
        DwrUtil.send(msgVo);
    }
}
