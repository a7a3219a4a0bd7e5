/*
 * Holds one tenant's permission summary as plain get/set fields: identity, data source,
 * administrators as comma-separated id, name and department strings, contact details, installed
 * product rows and four user counts. It has no logic of its own; whoever builds an instance
 * decides how each field is filled.
 */
package com.je.saas.vo;

import com.je.core.util.bean.DynaBean;

import java.io.Serializable;
import java.util.List;

/**
 * 租户权限信息：租户的管理员、联系人、已安装产品与人员数限制（按租户缓存在 saasPermInfoCache）
 */
public class SaasPermInfo implements Serializable {

    /**
     * Fixed at 1, so serialized copies stay readable only while field changes stay compatible;
     * changing it makes earlier copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 租户ID */
    private String zhId;
    /** 租户名称（公司名称） */
    private String zhMc;
    /** 租户数据源 */
    private String zhDs;
    /** 管理员ID（多个逗号分隔） */
    private String adminIds;
    /** 管理员名称 */
    private String adminNames;
    /** 管理员部门ID */
    private String adminDeptIds;
    /** 联系人 */
    private String lxrName;
    /** 联系电话 */
    private String lxrPhone;
    /** 联系邮箱 */
    private String lxrEmail;
    /** 已安装的产品（JE_SAAS_CPYH） */
    private List<DynaBean> setupCps;
    /** 人员上限 */
    private Integer allUserLimit;
    /** 当前人员数 */
    private Integer nowUserLimit;
    /** 有效人员数 */
    private Integer validUserLimit;
    /** 无效人员数 */
    private Integer noValidUserLimit;

    public String getZhId() {
        return zhId;
    }

    public void setZhId(String zhId) {
        this.zhId = zhId;
    }

    public String getZhMc() {
        return zhMc;
    }

    public void setZhMc(String zhMc) {
        this.zhMc = zhMc;
    }

    public String getZhDs() {
        return zhDs;
    }

    public void setZhDs(String zhDs) {
        this.zhDs = zhDs;
    }

    public String getAdminIds() {
        return adminIds;
    }

    public void setAdminIds(String adminIds) {
        this.adminIds = adminIds;
    }

    public String getAdminNames() {
        return adminNames;
    }

    public void setAdminNames(String adminNames) {
        this.adminNames = adminNames;
    }

    public String getAdminDeptIds() {
        return adminDeptIds;
    }

    public void setAdminDeptIds(String adminDeptIds) {
        this.adminDeptIds = adminDeptIds;
    }

    public String getLxrName() {
        return lxrName;
    }

    public void setLxrName(String lxrName) {
        this.lxrName = lxrName;
    }

    public String getLxrPhone() {
        return lxrPhone;
    }

    public void setLxrPhone(String lxrPhone) {
        this.lxrPhone = lxrPhone;
    }

    public String getLxrEmail() {
        return lxrEmail;
    }

    public void setLxrEmail(String lxrEmail) {
        this.lxrEmail = lxrEmail;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show in this object.
     */
    public List<DynaBean> getSetupCps() {
        return setupCps;
    }

    public void setSetupCps(List<DynaBean> setupCps) {
        this.setupCps = setupCps;
    }

    /**
     * The count fields are Integer, not int, and stay null until set; unboxing an unset value
     * throws NullPointerException.
     */
    public Integer getAllUserLimit() {
        return allUserLimit;
    }

    public void setAllUserLimit(Integer allUserLimit) {
        this.allUserLimit = allUserLimit;
    }

    public Integer getNowUserLimit() {
        return nowUserLimit;
    }

    public void setNowUserLimit(Integer nowUserLimit) {
        this.nowUserLimit = nowUserLimit;
    }

    public Integer getValidUserLimit() {
        return validUserLimit;
    }

    public void setValidUserLimit(Integer validUserLimit) {
        this.validUserLimit = validUserLimit;
    }

    public Integer getNoValidUserLimit() {
        return noValidUserLimit;
    }

    public void setNoValidUserLimit(Integer noValidUserLimit) {
        this.noValidUserLimit = noValidUserLimit;
    }
}
