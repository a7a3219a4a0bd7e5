package com.je.message.thread;

import com.je.message.util.WxCpUtil;
import com.je.message.vo.WxMsgVo;

/**
 * 企业微信消息发送线程
 */
public class WxSendTread extends Thread {

    private final WxMsgVo msgVo;

    public WxSendTread(WxMsgVo msgVo) {
        super("wxcp-send");
        this.msgVo = msgVo;
    }

    @Override
    public void run() {
        // Exceptions from sendWxMsg are not caught here and end the thread.
        WxCpUtil.getInstance().sendWxMsg(msgVo);
    }
}
