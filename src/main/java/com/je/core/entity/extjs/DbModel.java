/*
 * Carries the code of one table column as a single mutable string property that can be serialized
 * for transfer.
 */
package com.je.core.entity.extjs;

import java.io.Serializable;

/**
 * 数据库中表的一列
 */
public class DbModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 列名 */
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
