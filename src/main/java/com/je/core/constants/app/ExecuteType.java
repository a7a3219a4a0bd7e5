package com.je.core.constants.app;

/**
 * APP 推送消息被点击后执行的动作类型
 */
public class ExecuteType {

    /** 打开功能 */
    public static final String FUNC = "FUNC";

}
