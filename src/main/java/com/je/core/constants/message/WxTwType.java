package com.je.core.constants.message;

/**
 * 微信图文消息内容来源类型
 */
public class WxTwType {

    /** 内容来自 UEditor 富文本编辑器 */
    public static final String UEditor = "UEditor";

}
