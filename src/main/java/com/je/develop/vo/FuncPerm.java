/*
 * Holds a function's permission configuration: the permission script and SQL, the user and
 * department columns, the business levels in use, the departments, roles, posts and users that see
 * all data, and the set of data-permission types. zhPerm marks whether the values come from a
 * tenant-specific record rather than the function default. All sets start empty and the flag
 * false; setters store the given reference without copying, so holders of the same set see each
 * other's changes.
 */
package com.je.develop.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 功能权限配置（表 JE_SAAS_FUNCPERM，租户的或功能默认 "FUNC" 的）
 */
public class FuncPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否按租户配置（存在本租户的权限记录） */
    private Boolean zhPerm = false;
    /** 权限JS FUNCINFO_PERMJS */
    private String permJs;
    /** 权限SQL FUNCINFO_PERMSQL */
    private String permSql;
    /** 人员字段 FUNCINFO_USERFIELD */
    private String userField;
    /** 部门字段 FUNCINFO_DEPTFIELD */
    private String deptField;
    /** 使用的业务层级 FUNCINFO_USECJGLIDS */
    private Set<String> useCjglIds = new HashSet<>();
    /** 可见全部数据的部门 FUNCINFO_SEEDEPTIDS */
    private Set<String> seeDeptIds = new HashSet<>();
    /** 可见全部数据的角色 FUNCINFO_SEEROLEIDS */
    private Set<String> seeRoleIds = new HashSet<>();
    /** 可见全部数据的岗位 FUNCINFO_SEESENTRYIDS */
    private Set<String> seeSentryIds = new HashSet<>();
    /** 可见全部数据的人员 FUNCINFO_SEEUSERIDS */
    private Set<String> seeUserIds = new HashSet<>();
    /** 数据权限类型 FUNCINFO_PERMCONFIG（SELF_CREATE、SELF_DEPT ...） */
    private Set<String> permConfig = new HashSet<>();

    /**
     * Returns null if a caller stored null, so check before unboxing it in a condition.
     */
    public Boolean getZhPerm() {
        return zhPerm;
    }

    public void setZhPerm(Boolean zhPerm) {
        this.zhPerm = zhPerm;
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

    public String getUserField() {
        return userField;
    }

    public void setUserField(String userField) {
        this.userField = userField;
    }

    public String getDeptField() {
        return deptField;
    }

    public void setDeptField(String deptField) {
        this.deptField = deptField;
    }

    public Set<String> getUseCjglIds() {
        return useCjglIds;
    }

    public void setUseCjglIds(Set<String> useCjglIds) {
        this.useCjglIds = useCjglIds;
    }

    public Set<String> getSeeDeptIds() {
        return seeDeptIds;
    }

    /**
     * Stores the given set itself; passing null makes the getter return null.
     */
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

    public Set<String> getSeeUserIds() {
        return seeUserIds;
    }

    public void setSeeUserIds(Set<String> seeUserIds) {
        this.seeUserIds = seeUserIds;
    }

    /**
     * Returns the live set, so changes made through it alter this configuration.
     */
    public Set<String> getPermConfig() {
        return permConfig;
    }

    public void setPermConfig(Set<String> permConfig) {
        this.permConfig = permConfig;
    }
}
