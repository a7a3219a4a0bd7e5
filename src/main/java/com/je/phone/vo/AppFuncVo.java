/*
 * Pairs one mobile function's configuration bean with the list of its field beans, so both travel
 * and cache as a single Serializable value; fields stays null until set.
 */
package com.je.phone.vo;

import com.je.core.util.bean.DynaBean;

import java.io.Serializable;
import java.util.List;

/**
 * 手机功能的配置：功能与其字段（按 apkId_appCode 缓存在 appFuncCache）
 */
public class AppFuncVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 功能配置（JE_PHONE_APP） */
    private DynaBean app;
    /** 功能字段（JE_PHONE_APPFIELD） */
    private List<DynaBean> fields;

    public DynaBean getApp() {
        return app;
    }

    public void setApp(DynaBean app) {
        this.app = app;
    }

    public List<DynaBean> getFields() {
        return fields;
    }

    public void setFields(List<DynaBean> fields) {
        this.fields = fields;
    }
}
