package com.je.core.constants;

/**
 * 平台运行模式（系统变量 JE_CORE_MODE 的取值）
 */
public class JECoreMode {

    /**
     * 开发模式：开发人员可以维护功能、表、菜单等资源
     */
    public static final String DEVELOP = "DEVELOP";

}
