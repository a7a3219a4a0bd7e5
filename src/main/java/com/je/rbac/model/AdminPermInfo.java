/*
 * Groups five lists of key strings for one user, splitting departments and positions into a
 * visible list and a maintainable list, while roles have only a maintainable list; each list
 * starts empty and non-null.
 */
package com.je.rbac.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分级管理员的管理权限：可查看 / 可维护的部门、角色、岗位主键
 * （由 AdminPermManager.initAdminPerm 在登录时填入当前用户）
 */
public class AdminPermInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 可查看的部门 */
    private List<String> deptSees = new ArrayList<String>();
    /** 可维护的部门 */
    private List<String> deptUpdates = new ArrayList<String>();
    /** 可维护的角色 */
    private List<String> roleUpdates = new ArrayList<String>();
    /** 可查看的岗位 */
    private List<String> sentrySees = new ArrayList<String>();
    /** 可维护的岗位 */
    private List<String> sentryUpdates = new ArrayList<String>();

    /**
     * Returns the live list, not a copy, so adding to it changes this object directly; passing
     * null to a setter replaces the empty default, and later getters then return null.
     */
    public List<String> getDeptSees() {
        return deptSees;
    }

    public void setDeptSees(List<String> deptSees) {
        this.deptSees = deptSees;
    }

    public List<String> getDeptUpdates() {
        return deptUpdates;
    }

    public void setDeptUpdates(List<String> deptUpdates) {
        this.deptUpdates = deptUpdates;
    }

    public List<String> getRoleUpdates() {
        return roleUpdates;
    }

    public void setRoleUpdates(List<String> roleUpdates) {
        this.roleUpdates = roleUpdates;
    }

    public List<String> getSentrySees() {
        return sentrySees;
    }

    public void setSentrySees(List<String> sentrySees) {
        this.sentrySees = sentrySees;
    }

    public List<String> getSentryUpdates() {
        return sentryUpdates;
    }

    public void setSentryUpdates(List<String> sentryUpdates) {
        this.sentryUpdates = sentryUpdates;
    }
}
