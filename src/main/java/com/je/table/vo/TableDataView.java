/*
 * Holds one row describing a table related to a resource table: its key, code, name and relation
 * kind. It is a plain mutable bean with no validation, so tableType can hold any string, not only
 * PARENT or CHILD.
 */
package com.je.table.vo;

import java.io.Serializable;

/**
 * 资源表的关联表（父表/子表）一览中的一行
 */
public class TableDataView implements Serializable {

    /**
     * Changing this id makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 资源表主键 */
    private String id;
    /** 表编码 */
    private String tableCode;
    /** 表名称 */
    private String tableName;
    /** 关联类型：PARENT 父表 / CHILD 子表 */
    private String tableType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }
}
