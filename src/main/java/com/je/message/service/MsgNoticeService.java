package com.je.message.service;

import com.je.task.vo.TimedTaskParamsVo;

/**
 * 消息通知：供定时任务调用（如短信定时发送）
 */
public interface MsgNoticeService {

    /**
     * 发送短信：参数 arg0 为手机号码（多个用逗号分隔），arg1 为短信内容
     *
     * @param paramsVo 定时任务参数
     */
    void sendMsg(TimedTaskParamsVo paramsVo);
}
