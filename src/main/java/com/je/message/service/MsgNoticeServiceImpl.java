/*
 * Sends a scheduled SMS by splitting arg0 on commas and handing each number, with arg1 as the
 * text, to PcMessageManager.sendNote.
 */
package com.je.message.service;

import com.je.core.util.StringUtil;
import com.je.task.vo.TimedTaskParamsVo;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 消息通知：短信定时发送（TelMessageController 保存的定时任务调用 sendMsg）
 */
@Component("msgNoticeService")
public class MsgNoticeServiceImpl implements MsgNoticeService {

    @Autowired
    private PcMessageManager msgManager;

    @Override
    public void sendMsg(TimedTaskParamsVo paramsVo) {
        Map<String, String> params = paramsVo.getParams();
        String content = params.get("arg1");
        // A missing arg0 becomes an empty string, and split turns that into one empty number, so
        // sendNote is still called once. Numbers are not trimmed.
        for (String phoneNum : StringUtil.getDefaultValue(params.get("arg0"), "").split(",")) {
            msgManager.sendNote(phoneNum, content);
        }
    }
}
