/*
 * Describes what the client should do for one pushed type: whether to refresh, whether to show a
 * number or a badge, and the badge payload. The three flags and apkBadge are Boolean objects
 * initialised to false, so a fresh instance reports false rather than null; badgeObj stays null
 * until set.
 */
package com.je.portal.vo;

import net.sf.json.JSONObject;

import java.io.Serializable;

/**
 * 门户推送信息：某一推送类型（或手机应用功能）的刷新标记与角标
 */
public class PushActVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 推送类型（WF、CALENDAR、BUBBLEFUNC、APPFUNC ...） */
    private String type;
    /** 编码（手机应用功能编码等） */
    private String code;
    /** 是否刷新 */
    private Boolean refresh = false;
    /** 是否带数量 */
    private Boolean num = false;
    /** 是否带角标 */
    private Boolean badge = false;
    /** 角标信息，如 {"badge": 3} */
    private JSONObject badgeObj;
    /** 是否显示在APP图标上的角标 */
    private Boolean apkBadge = false;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public Boolean getNum() {
        return num;
    }

    public void setNum(Boolean num) {
        this.num = num;
    }

    public Boolean getBadge() {
        return badge;
    }

    public void setBadge(Boolean badge) {
        this.badge = badge;
    }

    public JSONObject getBadgeObj() {
        return badgeObj;
    }

    /**
     * getPushInfo sets this only for types with a count, as an object with the single key badge.
     */
    public void setBadgeObj(JSONObject badgeObj) {
        this.badgeObj = badgeObj;
    }

    public Boolean getApkBadge() {
        return apkBadge;
    }

    public void setApkBadge(Boolean apkBadge) {
        this.apkBadge = apkBadge;
    }
}
