/*
 * Holds one department's keys, code, name, person in charge and group fields as twelve strings
 * with plain accessors and no logic.
 */
package com.je.rbac.model;

import java.io.Serializable;

/**
 * 部门信息（登录用户所在部门，取自 JE_CORE_DEPARTMENT）
 */
public class Department implements Serializable {

    /**
     * Department instances are serialized along with an EndUser that holds them, so this id stays
     * fixed to keep earlier streams readable after fields are added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * deptId, deptCode, deptName, jtgsId, jtgsDm, jtgsMc and gsbmId share names and types with
     * flat fields of EndUser, which also holds a Department in dept; nothing here keeps the two
     * copies in step, so code changing one updates the other itself if they must agree.
     */
    private String deptId;
    private String deptCode;
    private String deptName;
    /**
     * chargeUser and chargeUserName are set separately; changing one leaves the other as it was,
     * so a caller that replaces the key also sets the name.
     */
    private String chargeUser;
    private String chargeUserName;
    private String jtgsId;
    private String jtgsDm;
    private String jtgsMc;
    /**
     * jtjggsId, jtjggsCode and jtjggsName also appear on Sentry under the same names, but EndUser
     * has no flat copy of them.
     */
    private String jtjggsId;
    private String jtjggsCode;
    private String jtjggsName;
    private String gsbmId;

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getChargeUser() {
        return chargeUser;
    }

    public void setChargeUser(String chargeUser) {
        this.chargeUser = chargeUser;
    }

    public String getChargeUserName() {
        return chargeUserName;
    }

    public void setChargeUserName(String chargeUserName) {
        this.chargeUserName = chargeUserName;
    }

    public String getJtgsId() {
        return jtgsId;
    }

    public void setJtgsId(String jtgsId) {
        this.jtgsId = jtgsId;
    }

    public String getJtgsDm() {
        return jtgsDm;
    }

    public void setJtgsDm(String jtgsDm) {
        this.jtgsDm = jtgsDm;
    }

    public String getJtgsMc() {
        return jtgsMc;
    }

    public void setJtgsMc(String jtgsMc) {
        this.jtgsMc = jtgsMc;
    }

    public String getJtjggsId() {
        return jtjggsId;
    }

    public void setJtjggsId(String jtjggsId) {
        this.jtjggsId = jtjggsId;
    }

    public String getJtjggsCode() {
        return jtjggsCode;
    }

    public void setJtjggsCode(String jtjggsCode) {
        this.jtjggsCode = jtjggsCode;
    }

    public String getJtjggsName() {
        return jtjggsName;
    }

    public void setJtjggsName(String jtjggsName) {
        this.jtjggsName = jtjggsName;
    }

    public String getGsbmId() {
        return gsbmId;
    }

    public void setGsbmId(String gsbmId) {
        this.gsbmId = gsbmId;
    }
}
