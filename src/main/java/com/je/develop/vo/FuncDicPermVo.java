/*
 * Holds one dictionary's permission settings on a function as a mutable bean: whether every item
 * is visible, an optional SQL filter with a flag for whether it overrides the dictionary's own
 * condition, and an explicit set of visible item IDs. The flags start false and the set starts
 * empty, but every setter accepts null.
 */
package com.je.develop.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 功能上某个字典的权限（表 JE_CORE_FUNC_PERM 中 DIC / DICITEM 类型的记录）
 */
public class FuncDicPermVo implements Serializable {

    /**
     * Fixed version, so serialized copies keep matching this class across compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /** 是否可见全部字典项 */
    private Boolean allItem = false;
    /** 是否按SQL过滤字典项 */
    private Boolean sqlQuery = false;
    /** 字典项过滤SQL */
    private String querySql;
    /** SQL是否覆盖字典自身的条件 */
    private Boolean sqlOverwrite = false;
    /** 可见的字典项 */
    private Set<String> itemIds = new HashSet<>();

    public Boolean getAllItem() {
        return allItem;
    }

    public void setAllItem(Boolean allItem) {
        this.allItem = allItem;
    }

    public Boolean getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(Boolean sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public String getQuerySql() {
        return querySql;
    }

    public void setQuerySql(String querySql) {
        this.querySql = querySql;
    }

    public Boolean getSqlOverwrite() {
        return sqlOverwrite;
    }

    public void setSqlOverwrite(Boolean sqlOverwrite) {
        this.sqlOverwrite = sqlOverwrite;
    }

    /**
     * Returns the live set, so adding to it changes this object.
     */
    public Set<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(Set<String> itemIds) {
        this.itemIds = itemIds;
    }
}
