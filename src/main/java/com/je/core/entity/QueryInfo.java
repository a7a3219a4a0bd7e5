/*
 * Holds two SQL fragments, a condition and an ordering, for callers to append to a query; both
 * start as empty strings, so an untouched instance adds nothing.
 */
package com.je.core.entity;

import java.io.Serializable;

/**
 * 查询信息：追加到查询语句上的条件（以 " AND ..." 开头）和排序（" ORDER BY ..."）。
 */
public class QueryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 查询条件 */
    private String whereSql = "";
    /** 排序 */
    private String orderSql = "";

    public String getWhereSql() {
        return whereSql;
    }

    /**
     * Stores the value as given; passing null replaces the empty default, and plain string
     * concatenation would then add the text null.
     */
    public void setWhereSql(String whereSql) {
        this.whereSql = whereSql;
    }

    public String getOrderSql() {
        return orderSql;
    }

    public void setOrderSql(String orderSql) {
        this.orderSql = orderSql;
    }
}
