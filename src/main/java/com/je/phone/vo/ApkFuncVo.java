/*
 * Bundles, for one mobile app, its functions, the plugins bound to them, and the set of function
 * codes that show a badge. It is a plain Serializable bean with no logic beyond accessors.
 */
package com.je.phone.vo;

import com.je.core.util.bean.DynaBean;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 手机应用（APK）的功能信息：功能、插件与显示角标的功能编码（按 apkId 缓存在 apkFuncCache）
 */
public class ApkFuncVo implements Serializable {

    /**
     * Fixed, so serialized copies stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /** 功能（JE_PHONE_APP） */
    private List<DynaBean> funcs;
    /** 功能绑定的插件（JE_PHONE_PLUGIN） */
    private List<DynaBean> plugins;
    /** 显示角标的功能编码（APP_CODE） */
    private Set<String> badgeCodes;

    /**
     * Lists are stored and returned by reference, not copied, so edits made through them change
     * this object.
     */
    public List<DynaBean> getFuncs() {
        return funcs;
    }

    public void setFuncs(List<DynaBean> funcs) {
        this.funcs = funcs;
    }

    public List<DynaBean> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<DynaBean> plugins) {
        this.plugins = plugins;
    }

    /**
     * A Set, so each badge code is held at most once and a lookup by code is a direct membership
     * check.
     */
    public Set<String> getBadgeCodes() {
        return badgeCodes;
    }

    public void setBadgeCodes(Set<String> badgeCodes) {
        this.badgeCodes = badgeCodes;
    }
}
