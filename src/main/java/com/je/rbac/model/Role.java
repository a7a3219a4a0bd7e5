/*
 * Holds one role as twenty-three string fields with plain accessors and no logic; EndUser keeps
 * Role objects in a HashSet and turns each non-empty roleCode into a Spring Security authority.
 */
package com.je.rbac.model;

import java.io.Serializable;

/**
 * 角色信息（取自 JE_CORE_ROLE；ROLETYPE 为 ROLE/DEPT/SENTRY）
 */
public class Role implements Serializable {

    /**
     * Role objects travel inside EndUser's roles set when that user is serialized, so this fixed
     * id keeps earlier streams readable after fields are added.
     */
    private static final long serialVersionUID = 1L;

    private String roleId;
    /**
     * The only field EndUser.getAuthorities reads: a null or empty code gives no authority, and
     * the string is used unchanged, with no prefix or case change, so the code stored here is
     * exactly the authority name later checked.
     */
    private String roleCode;
    private String roleName;
    /**
     * Any string is accepted; nothing in this class restricts the value, so a check for a type
     * compares the text itself.
     */
    private String roleType;
    /**
     * A string, so sorting by it compares text: if ranks are digit strings, 10 sorts before 9.
     */
    private String roleRank;
    private String nodeInfo;
    /**
     * A string rather than a boolean; the accessors getIsSuperAdmin and setIsSuperAdmin expose a
     * bean property named isSuperAdmin, not superAdmin.
     */
    private String isSuperAdmin;
    private String deptId;
    private String sentryId;
    private String develop;
    private String groupCode;
    private String groupName;
    private String iconCls;
    private String cpId;
    private String cpName;
    /**
     * Typed String here while EndUser.saas is a boolean, so copying between them by property name
     * needs a conversion.
     */
    private String saas;
    private String baseRoleId;
    private String baseRoleName;
    private String extendGroupCode;
    private String extendGroupName;
    private String rejectGroupCode;
    private String rejectGroupName;
    private String status;

    /**
     * Role defines no equals or hashCode, so two Role objects with the same roleId are distinct
     * members of a HashSet and each contributes its code to the authorities.
     */
    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getRoleRank() {
        return roleRank;
    }

    public void setRoleRank(String roleRank) {
        this.roleRank = roleRank;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public String getIsSuperAdmin() {
        return isSuperAdmin;
    }

    public void setIsSuperAdmin(String isSuperAdmin) {
        this.isSuperAdmin = isSuperAdmin;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getSentryId() {
        return sentryId;
    }

    public void setSentryId(String sentryId) {
        this.sentryId = sentryId;
    }

    public String getDevelop() {
        return develop;
    }

    public void setDevelop(String develop) {
        this.develop = develop;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public String getCpId() {
        return cpId;
    }

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public String getCpName() {
        return cpName;
    }

    public void setCpName(String cpName) {
        this.cpName = cpName;
    }

    public String getSaas() {
        return saas;
    }

    public void setSaas(String saas) {
        this.saas = saas;
    }

    public String getBaseRoleId() {
        return baseRoleId;
    }

    public void setBaseRoleId(String baseRoleId) {
        this.baseRoleId = baseRoleId;
    }

    public String getBaseRoleName() {
        return baseRoleName;
    }

    public void setBaseRoleName(String baseRoleName) {
        this.baseRoleName = baseRoleName;
    }

    public String getExtendGroupCode() {
        return extendGroupCode;
    }

    public void setExtendGroupCode(String extendGroupCode) {
        this.extendGroupCode = extendGroupCode;
    }

    public String getExtendGroupName() {
        return extendGroupName;
    }

    public void setExtendGroupName(String extendGroupName) {
        this.extendGroupName = extendGroupName;
    }

    public String getRejectGroupCode() {
        return rejectGroupCode;
    }

    public void setRejectGroupCode(String rejectGroupCode) {
        this.rejectGroupCode = rejectGroupCode;
    }

    public String getRejectGroupName() {
        return rejectGroupName;
    }

    public void setRejectGroupName(String rejectGroupName) {
        this.rejectGroupName = rejectGroupName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
