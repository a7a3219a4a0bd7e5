/*
 * Describes one column of one table index as a pair of names; an index over several columns shows
 * up as several instances that share the same index name.
 */
package com.je.core.entity.extjs;

import java.io.Serializable;

/**
 * 数据库中表的一个索引（一个索引名、一列为一条）
 */
public class DbIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 索引名 */
    private String indexName;
    /** 索引的列名 */
    private String columnName;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
