/*
 * Describes one SMS send: target numbers, text, sender and receiver names with their IDs, a
 * category, company and tenant IDs for the gateway and for billing, and the current user. It is a
 * plain mutable bean. Its three constructors chain from a two-argument base (numbers and text)
 * through a receiver form to a sender form. The remaining IDs and currentUser come only from
 * setters.
 */
package com.je.message.vo;

import com.je.rbac.model.EndUser;

/**
 * 短信消息
 */
public class NoteMsgVo {

    /** 手机号码，多个用逗号分隔 */
    private String phoneNumber;
    /** 发送人 */
    private String fromUser;
    /**
     * Sender's ID, paired with fromUser; the six-argument constructor sets both together.
     */
    private String fromUserId;
    /** 接收人 */
    private String toUser;
    /**
     * Receiver's ID; the four- and six-argument constructors set it together with toUser.
     */
    private String toUserId;
    /** 内容 */
    private String context;
    /** 分类 */
    private String fl;
    /** 集团公司ID(取该公司的短信网关配置) */
    private String jtgsId;
    /** 租户ID */
    private String zhId;
    /** 计费租户ID */
    private String moneyZhId;
    /** 计费集团公司ID */
    private String moneyJtgsId;
    /** 当前用户 */
    private EndUser currentUser;

    public NoteMsgVo() {
    }

    /**
     * Base of the chain; phoneNumber is stored as the raw comma-separated string, with no
     * splitting or format check.
     */
    public NoteMsgVo(String phoneNumber, String context) {
        this.phoneNumber = phoneNumber;
        this.context = context;
    }

    /**
     * Adds the receiver's name and ID after the base fields are set.
     */
    public NoteMsgVo(String phoneNumber, String toUser, String toUserId, String context) {
        this(phoneNumber, context);
        this.toUser = toUser;
        this.toUserId = toUserId;
    }

    /**
     * Arguments run sender pair, then receiver pair, then context; the sender fields are set last,
     * after delegating.
     */
    public NoteMsgVo(String phoneNumber, String fromUser, String fromUserId, String toUser, String toUserId, String context) {
        this(phoneNumber, toUser, toUserId, context);
        this.fromUser = fromUser;
        this.fromUserId = fromUserId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getFl() {
        return fl;
    }

    public void setFl(String fl) {
        this.fl = fl;
    }

    public String getJtgsId() {
        return jtgsId;
    }

    public void setJtgsId(String jtgsId) {
        this.jtgsId = jtgsId;
    }

    public String getZhId() {
        return zhId;
    }

    public void setZhId(String zhId) {
        this.zhId = zhId;
    }

    /**
     * Billing tenant and billing company are separate fields from zhId and jtgsId, so they may
     * hold different values.
     */
    public String getMoneyZhId() {
        return moneyZhId;
    }

    public void setMoneyZhId(String moneyZhId) {
        this.moneyZhId = moneyZhId;
    }

    public String getMoneyJtgsId() {
        return moneyJtgsId;
    }

    public void setMoneyJtgsId(String moneyJtgsId) {
        this.moneyJtgsId = moneyJtgsId;
    }

    public EndUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(EndUser currentUser) {
        this.currentUser = currentUser;
    }
}
