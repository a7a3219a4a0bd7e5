/*
 * Carries the combined permission result for one function and user: the user-level parts that
 * FuncUserPerm also has (field visibility flags, data SQL, dictionary, button, child-function and
 * field sets) and the function-level parts that FuncPerm also has (permission script and SQL, user
 * and department columns, business levels, see-all sets, permission types). It does no merging
 * itself; every field is filled through setters by the code that combines the two. Flags default
 * to false, collections to empty and strings to null.
 */
package com.je.develop.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 功能权限（FuncPerm）与用户权限（FuncUserPerm）合并后的结果，交给前端
 */
public class FuncPermVo implements Serializable {

    /**
     * Fixed version, so serialized instances keep matching the class across compatible field
     * changes.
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
    /** 使用的业务层级 */
    private Set<String> useCjglIds = new HashSet<>();
    /** 部门字段 */
    private String deptField;
    /** 人员字段 */
    private String userField;
    /** 权限JS */
    private String permJs;
    /** 权限SQL */
    private String permSql;
    /** 数据权限类型 */
    private Set<String> permConfig = new HashSet<>();
    /** 可见全部数据的人员 */
    private Set<String> seeUserIds = new HashSet<>();
    /** 可见全部数据的部门 */
    private Set<String> seeDeptIds = new HashSet<>();
    /** 可见全部数据的角色 */
    private Set<String> seeRoleIds = new HashSet<>();
    /** 可见全部数据的岗位 */
    private Set<String> seeSentryIds = new HashSet<>();

    public Boolean getAll() {
        return all;
    }

    /**
     * Accepts null, after which getAll returns null rather than false.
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

    /**
     * Null until set; unlike the flags and collections, this field has no default.
     */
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
     * Kept separately from dicInfos; nothing in this class keeps the codes here and the map's keys
     * in step.
     */
    public Set<String> getDicCodes() {
        return dicCodes;
    }

    public void setDicCodes(Set<String> dicCodes) {
        this.dicCodes = dicCodes;
    }

    /**
     * Returns the live map keyed by dictionary code; a code with no entry gives null from get.
     */
    public Map<String, FuncDicPermVo> getDicInfos() {
        return dicInfos;
    }

    public void setDicInfos(Map<String, FuncDicPermVo> dicInfos) {
        this.dicInfos = dicInfos;
    }

    /**
     * Returns the live button-ID set, so additions through it change this result.
     */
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

    /**
     * Not checked against fieldIds; a field can be in both sets or in only one.
     */
    public Set<String> getFieldReadOnlyIds() {
        return fieldReadOnlyIds;
    }

    public void setFieldReadOnlyIds(Set<String> fieldReadOnlyIds) {
        this.fieldReadOnlyIds = fieldReadOnlyIds;
    }

    public Set<String> getUseCjglIds() {
        return useCjglIds;
    }

    /**
     * The setter keeps the given set itself, so passing a set taken from another object makes both
     * objects share it.
     */
    public void setUseCjglIds(Set<String> useCjglIds) {
        this.useCjglIds = useCjglIds;
    }

    public String getDeptField() {
        return deptField;
    }

    public void setDeptField(String deptField) {
        this.deptField = deptField;
    }

    public String getUserField() {
        return userField;
    }

    public void setUserField(String userField) {
        this.userField = userField;
    }

    public String getPermJs() {
        return permJs;
    }

    public void setPermJs(String permJs) {
        this.permJs = permJs;
    }

    public String getPermSql() {
        return permSql;
    }

    public void setPermSql(String permSql) {
        this.permSql = permSql;
    }

    public Set<String> getPermConfig() {
        return permConfig;
    }

    /**
     * Replaces the permission-type set; this object no longer refers to the previous set.
     */
    public void setPermConfig(Set<String> permConfig) {
        this.permConfig = permConfig;
    }

    public Set<String> getSeeUserIds() {
        return seeUserIds;
    }

    public void setSeeUserIds(Set<String> seeUserIds) {
        this.seeUserIds = seeUserIds;
    }

    public Set<String> getSeeDeptIds() {
        return seeDeptIds;
    }

    public void setSeeDeptIds(Set<String> seeDeptIds) {
        this.seeDeptIds = seeDeptIds;
    }

    public Set<String> getSeeRoleIds() {
        return seeRoleIds;
    }

    public void setSeeRoleIds(Set<String> seeRoleIds) {
        this.seeRoleIds = seeRoleIds;
    }

    public Set<String> getSeeSentryIds() {
        return seeSentryIds;
    }

    public void setSeeSentryIds(Set<String> seeSentryIds) {
        this.seeSentryIds = seeSentryIds;
    }
}
