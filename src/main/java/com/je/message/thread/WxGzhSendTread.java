package com.je.message.thread;

import com.je.message.util.WxMpUtil;
import com.je.message.vo.WxMsgVo;

/**
 * 微信公众号消息发送线程
 */
public class WxGzhSendTread extends Thread {

    private final WxMsgVo msgVo;

    public WxGzhSendTread(WxMsgVo msgVo) {
        super("wxmp-send");
        this.msgVo = msgVo;
    }

    @Override
    public void run() {
        // Exceptions from sendWxMsg are not caught here and end the thread.
        WxMpUtil.getInstance().sendWxMsg(msgVo);
    }
}
