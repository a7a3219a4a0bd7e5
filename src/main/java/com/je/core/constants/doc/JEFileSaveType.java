package com.je.core.constants.doc;

/**
 * 文件保存方式（文件存放的根目录类型）
 */
public class JEFileSaveType {

    /** 默认：保存到平台配置的文件目录 */
    public static final String DEFAULT = "DEFAULT";

}
