/*
 * Stand-in for the DingTalk client library's me.chanjar.dingding.common.bean.result.DdError (a DingTalk
 * counterpart of weixin-java's WxError), holding only the members this project calls. The client hands
 * on to the served com.dingtalk.api SDK (see GUIDE.md).
 */
package me.chanjar.dingding.common.bean.result;

import java.io.Serializable;

/**
 * 钉钉接口返回的错误：错误码与错误信息
 */
public class DdError implements Serializable {

    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String errorMsg;

    public DdError() {
    }

    public DdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * 与 WxError 相同的格式，DdCpUtil.formatError 从中取出错误码
     */
    @Override
    public String toString() {
        return "错误: Code=" + errorCode + ", Msg=" + errorMsg;
    }
}
