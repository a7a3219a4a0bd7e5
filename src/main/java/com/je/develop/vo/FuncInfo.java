/*
 * Plain serializable bean carrying a function's identity and table settings: its key and code, the
 * table and primary-key column it works on, its filter condition, the columns read for lazy lists,
 * and an edit-reminder flag. Every field is read and written only through its getter and setter,
 * with no checks; only funcEdit has a default (false), and the strings start null.
 */
package com.je.develop.vo;

import java.io.Serializable;

/**
 * 功能配置信息（缓存于 funcInfoCache）
 */
public class FuncInfo implements Serializable {

    /**
     * Explicit version, so serialized copies keep matching this class when compatible fields are
     * added or removed.
     */
    private static final long serialVersionUID = 1L;

    /** 功能主键 JE_CORE_FUNCINFO_ID */
    private String funcId;
    /** 功能编码 FUNCINFO_FUNCCODE */
    private String funcCode;
    /** 功能表 FUNCINFO_TABLENAME */
    private String tableCode;
    /** 主键字段 FUNCINFO_PKNAME */
    private String pkCode;
    /** 功能过滤条件 FUNCINFO_WHERESQL */
    private String whereSql;
    /** 列表懒加载时查询的列 */
    private String queryColumns;
    /** 是否开启功能编辑提醒 */
    private Boolean funcEdit = false;

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    public String getFuncCode() {
        return funcCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public String getPkCode() {
        return pkCode;
    }

    public void setPkCode(String pkCode) {
        this.pkCode = pkCode;
    }

    public String getWhereSql() {
        return whereSql;
    }

    public void setWhereSql(String whereSql) {
        this.whereSql = whereSql;
    }

    public String getQueryColumns() {
        return queryColumns;
    }

    public void setQueryColumns(String queryColumns) {
        this.queryColumns = queryColumns;
    }

    public Boolean getFuncEdit() {
        return funcEdit;
    }

    public void setFuncEdit(Boolean funcEdit) {
        this.funcEdit = funcEdit;
    }
}
