/*
 * Serializable bean for one JE_SYS_FILETYPE row: suffix code, type name and icon style. It has a
 * no-arg constructor with setters for frameworks and an all-arguments constructor for direct use.
 * It does no validation, so keeping the code without a dot and in lower case is up to callers.
 */
package com.je.document.vo;

import java.io.Serializable;

/**
 * 文件类型(JE_SYS_FILETYPE 的一行)：后缀编码、类型名称、图标样式
 */
public class FileType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文件后缀编码(不含点，小写) */
    private String code;
    /** 类型名称 */
    private String name;
    /** 图标样式 */
    private String iconCls;

    public FileType() {
    }

    public FileType(String code, String name, String iconCls) {
        this.code = code;
        this.name = name;
        this.iconCls = iconCls;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }
}
