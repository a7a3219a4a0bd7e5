/*
 * Holds one user's permissions on one function: field visibility flags and field and read-only
 * sets, a data SQL with an override flag, dictionary permissions keyed by code alongside a
 * separate code set, and the visible button and child-function IDs. Each of its fields has the
 * same name and type as a field of FuncPermVo. Defaults are false flags, empty collections and a
 * null SQL; setters store references as given.
 */
package com.je.develop.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 用户（按其角色、部门）在功能上的权限（缓存于 funcUserPermCache，键为 功能编码_用户ID）
 */
public class FuncUserPerm implements Serializable {

    /**
     * Fixed version, so serialized copies keep matching after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /** 字段权限：是否默认全部可见 */
    private Boolean all = false;
    /** 字段权限：是否反选（所列字段为不可见） */
    private Boolean versa = false;
    /** 数据权限SQL */
    private String querySql;
    /** 数据权限SQL是否覆盖功能的权限SQL */
    private Boolean sqlOverwrite = false;
    /** 有权限配置的字典编码 */
    private Set<String> dicCodes = new HashSet<>();
    /** 字典权限，按字典编码 */
    private Map<String, FuncDicPermVo> dicInfos = new HashMap<>();
    /** 有权限的按钮 */
    private Set<String> buttonIds = new HashSet<>();
    /** 有权限的子功能 */
    private Set<String> childrenIds = new HashSet<>();
    /** 字段权限配置的字段 */
    private Set<String> fieldIds = new HashSet<>();
    /** 只读字段 */
    private Set<String> fieldReadOnlyIds = new HashSet<>();

    public Boolean getAll() {
        return all;
    }

    /**
     * Null is accepted and then returned by getAll.
     */
    public void setAll(Boolean all) {
        this.all = all;
    }

    public Boolean getVersa() {
        return versa;
    }

    public void setVersa(Boolean versa) {
        this.versa = versa;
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

    public Set<String> getDicCodes() {
        return dicCodes;
    }

    /**
     * Not tied to dicInfos; a code can appear here without an entry in the map.
     */
    public void setDicCodes(Set<String> dicCodes) {
        this.dicCodes = dicCodes;
    }

    /**
     * Returns the live map; its FuncDicPermVo entries expose their own sets the same way, so
     * changes through them reach this object.
     */
    public Map<String, FuncDicPermVo> getDicInfos() {
        return dicInfos;
    }

    public void setDicInfos(Map<String, FuncDicPermVo> dicInfos) {
        this.dicInfos = dicInfos;
    }

    public Set<String> getButtonIds() {
        return buttonIds;
    }

    public void setButtonIds(Set<String> buttonIds) {
        this.buttonIds = buttonIds;
    }

    public Set<String> getChildrenIds() {
        return childrenIds;
    }

    public void setChildrenIds(Set<String> childrenIds) {
        this.childrenIds = childrenIds;
    }

    public Set<String> getFieldIds() {
        return fieldIds;
    }

    public void setFieldIds(Set<String> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public Set<String> getFieldReadOnlyIds() {
        return fieldReadOnlyIds;
    }

    public void setFieldReadOnlyIds(Set<String> fieldReadOnlyIds) {
        this.fieldReadOnlyIds = fieldReadOnlyIds;
    }
}
