/*
 * Pairs a field name with a type name for the front-end data model; the only constructor takes
 * both values, so each instance starts with exactly what was passed, null included.
 */
package com.je.core.entity.extjs;

import java.io.Serializable;

/**
 * 前台（Ext）数据模型的一个字段：字段名和类型（string、int、float、date ...）
 */
public class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 字段名 */
    private String name;
    /** 字段类型 */
    private String type;

    public Model(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
