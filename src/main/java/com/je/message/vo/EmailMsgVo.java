/*
 * Describes one outgoing email: recipients, copy and blind-copy lists, subject, body with its
 * content type, and parallel lists of attachment names and paths. It also holds string flags for
 * separate sending, urgency and read receipt, plus the sender as an EndUser. Construction starts
 * from a four-argument base, and a six-argument form adds attachments. Every other field is set
 * through setters.
 */
package com.je.message.vo;

import com.je.rbac.model.EndUser;

import java.util.List;

/**
 * 邮件消息
 * 收件人、抄送、密送可以是逗号分隔的邮箱地址，也可以是 [{code:'邮箱',text:'名称'}] 形式的JSON数组。
 */
public class EmailMsgVo {

    /** 收件人 */
    private String receiveEmail;
    /** 主题 */
    private String subject;
    /** 内容类型 HTML/TEXT */
    private String contextType;
    /** 内容 */
    private String context;
    /** 附件名称 */
    private List<String> fileNames;
    /** 附件路径(与附件名称一一对应) */
    private List<String> addresses;
    /** 密送 */
    private String ms;
    /** 抄送 */
    private String cs;
    /** 分别发送(1为给每个收件人单独发送) */
    private String fb = "0";
    /** 紧急(1为高优先级) */
    private String faster = "0";
    /** 回执(1为要求阅读回执) */
    private String replySign = "0";
    /** 分类 */
    private String fl;
    /** 集团公司ID(取该公司的邮件服务配置) */
    private String jtgsId;
    /** 发送人 */
    private EndUser currentUser;

    /**
     * Leaves the three flag fields at "0" and all other fields null.
     */
    public EmailMsgVo() {
    }

    /**
     * Sets recipients, subject, content type and body; the flags stay "0" and both attachment
     * lists stay null.
     */
    public EmailMsgVo(String receiveEmail, String subject, String contextType, String context) {
        this.receiveEmail = receiveEmail;
        this.subject = subject;
        this.contextType = contextType;
        this.context = context;
    }

    /**
     * Stores the attachment lists as given, without copying them; the entry at index i of
     * fileNames names the file at index i of addresses, so both lists need the same length and
     * order.
     */
    public EmailMsgVo(String receiveEmail, String subject, String contextType, String context, List<String> fileNames, List<String> addresses) {
        this(receiveEmail, subject, contextType, context);
        this.fileNames = fileNames;
        this.addresses = addresses;
    }

    public String getReceiveEmail() {
        return receiveEmail;
    }

    public void setReceiveEmail(String receiveEmail) {
        this.receiveEmail = receiveEmail;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContextType() {
        return contextType;
    }

    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Returns the stored list itself, so edits made through it change this message.
     */
    public List<String> getFileNames() {
        return fileNames;
    }

    public void setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<String> addresses) {
        this.addresses = addresses;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public String getFb() {
        return fb;
    }

    /**
     * Takes any string; nothing here limits it to "0" or "1".
     */
    public void setFb(String fb) {
        this.fb = fb;
    }

    public String getFaster() {
        return faster;
    }

    public void setFaster(String faster) {
        this.faster = faster;
    }

    public String getReplySign() {
        return replySign;
    }

    public void setReplySign(String replySign) {
        this.replySign = replySign;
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

    /**
     * Returns the same EndUser reference that was set.
     */
    public EndUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(EndUser currentUser) {
        this.currentUser = currentUser;
    }
}
