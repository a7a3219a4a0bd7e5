/*
 * Stand-in for the DingTalk client library's me.chanjar.dingding.common.exception.DdErrorException
 * (a DingTalk counterpart of weixin-java's WxErrorException), holding only the members this project
 * calls. The client hands on to the served com.dingtalk.api SDK (see GUIDE.md).
 */
package me.chanjar.dingding.common.exception;

import me.chanjar.dingding.common.bean.result.DdError;

/**
 * 钉钉接口调用失败，消息为 DdError.toString()
 */
public class DdErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public DdErrorException(DdError error) {
        super(error.toString());
    }

    public DdErrorException(DdError error, Throwable cause) {
        super(error.toString(), cause);
    }
}
