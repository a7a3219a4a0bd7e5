package com.je.core.constants.push;

/**
 * 前端推送动作：推送给前端后，前端对对应插件执行的刷新动作
 */
public class PushAct {

    /** 全部刷新（数据和数字） */
    public static final String ALL = "ALL";
    /** 只刷新角标 */
    public static final String BADGE = "BADGE";
    /** 只刷新数字 */
    public static final String NUM = "NUM";

}
