package com.je.core.constants.message;

/**
 * 消息发送类型
 */
public class MessageType {

    /** 短信 */
    public static final String NOTE = "NOTE";
    /** 腾讯通 RTX */
    public static final String RTX = "RTX";
    /** 邮件 */
    public static final String EMAIL = "EMAIL";
    /** 页面推送（DWR） */
    public static final String DWR = "DWR";
    /** 内部邮件（站内信） */
    public static final String PARCEL = "PARCEL";
    /** 快递（批注/快讯） */
    public static final String EXPRESS = "EXPRESS";
    /** 用户消息 */
    public static final String USERMSG = "USERMSG";

}
