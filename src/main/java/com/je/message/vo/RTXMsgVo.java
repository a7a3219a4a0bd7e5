/*
 * Describes one desktop alert: recipient accounts in rtxUser, title, body, urgency, sender name
 * and department, display duration, company ID and current user. The seven-argument constructor
 * applies defaults only where its inputs are missing, so fastType stays "0" and delayTime stays 0
 * unless a usable value is passed. The setters apply no such defaulting.
 */
package com.je.message.vo;

import com.je.rbac.model.EndUser;

/**
 * 腾讯通(RTX)消息提醒
 */
public class RTXMsgVo {

    /** 接收人RTX账号，多个用逗号分隔 */
    private String rtxUser;
    /** 标题 */
    private String title;
    /** 内容 */
    private String context;
    /** 提醒方式 0普通 1紧急 */
    private String fastType = "0";
    /** 发送人名称 */
    private String fromUserName;
    /** 发送人部门名称 */
    private String fromDeptName;
    /** 消息停留时间(毫秒，0为不自动消失) */
    private Long delayTime = 0L;
    /** 集团公司ID */
    private String jtgsId;
    /** 当前用户 */
    private EndUser currentUser;

    /**
     * Leaves fastType at "0", delayTime at 0, and every other field null.
     */
    public RTXMsgVo() {
    }

    public RTXMsgVo(String rtxUser, String title, String context) {
        this.rtxUser = rtxUser;
        this.title = title;
        this.context = context;
    }

    /**
     * Keeps fastType at "0" when the argument is null or empty, and delayTime at 0 when it is
     * null; e.g. passing ("", null) gives "0" and 0, while ("1", 5000L) gives "1" and 5000.
     */
    public RTXMsgVo(String rtxUser, String title, String context, String fastType, String fromUserName, String fromDeptName, Long delayTime) {
        this(rtxUser, title, context);
        if (fastType != null && fastType.length() > 0) {
            this.fastType = fastType;
        }
        this.fromUserName = fromUserName;
        this.fromDeptName = fromDeptName;
        if (delayTime != null) {
            this.delayTime = delayTime;
        }
    }

    public String getRtxUser() {
        return rtxUser;
    }

    public void setRtxUser(String rtxUser) {
        this.rtxUser = rtxUser;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getFastType() {
        return fastType;
    }

    /**
     * Unlike the constructor, this stores null or empty as given instead of keeping "0".
     */
    public void setFastType(String fastType) {
        this.fastType = fastType;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromDeptName() {
        return fromDeptName;
    }

    public void setFromDeptName(String fromDeptName) {
        this.fromDeptName = fromDeptName;
    }

    public Long getDelayTime() {
        return delayTime;
    }

    /**
     * Stores null as given, after which getDelayTime returns null instead of 0.
     */
    public void setDelayTime(Long delayTime) {
        this.delayTime = delayTime;
    }

    public String getJtgsId() {
        return jtgsId;
    }

    public void setJtgsId(String jtgsId) {
        this.jtgsId = jtgsId;
    }

    public EndUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(EndUser currentUser) {
        this.currentUser = currentUser;
    }
}
