package com.je.core.constants.doc;

/**
 * 文件所在位置的类型，区分读写文件时使用的根目录
 */
public class JEFileType {

    /** 平台目录（Web 应用根目录） */
    public static final String PLATFORM = "PLATFORM";
    /** 项目目录（项目上传的文件目录） */
    public static final String PROJECT = "PROJECT";
    /** JAVA 类路径（WEB-INF/classes） */
    public static final String JEJAVACLASS = "JEJAVACLASS";

}
