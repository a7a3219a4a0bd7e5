/*
 * Holds one mailbox account's connection settings: address and password, the receive protocol with
 * POP3 and IMAP host and port, the SMTP host, port and auth flag, a date window for fetching, and
 * the owning user. It is a plain mutable bean with only the default constructor. The port fields
 * are primitive ints that start at 995 for POP3, 143 for IMAP and 25 for SMTP, so an unset port
 * never reads as null and falls back to those values.
 */
package com.je.message.vo;

import java.util.Date;

/**
 * 邮箱账号信息(收发服务器、端口、账号、所属人)
 */
public class EmailInfoVo {

    /** 邮箱配置ID(JE_SYS_EMAILCONFIG_ID) */
    private String id;
    /** 邮箱地址(登录账号) */
    private String address;
    /** 密码 */
    private String password;
    /** 收件协议类型 pop3/imap */
    private String type;
    /** POP3 服务器 */
    private String pop3;
    /** POP3 端口 */
    private int port = 995;
    /** IMAP 服务器 */
    private String imap;
    /** IMAP 端口 */
    private int imapPort = 143;
    /** SMTP 服务器 */
    private String smtp;
    /** SMTP 端口 */
    private int sendPort = 25;
    /** SMTP 是否需要验证 "1"/"true" 为验证 */
    private String sendAuth;
    /** 收取开始日期 */
    private Date startDate;
    /** 收取截止日期 */
    private Date endDate;
    /** 所属人 */
    private String userId;
    /**
     * Owner's code and name, kept beside userId; nothing here checks that the three refer to the
     * same user.
     */
    private String userCode;
    private String userName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPop3() {
        return pop3;
    }

    public void setPop3(String pop3) {
        this.pop3 = pop3;
    }

    /**
     * Despite its plain name, this returns the POP3 port; IMAP and SMTP have their own getters, so
     * pick the one that matches type.
     */
    public int getPort() {
        return port;
    }

    /**
     * Accepts any int; no check against the valid port range is made.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public String getImap() {
        return imap;
    }

    public void setImap(String imap) {
        this.imap = imap;
    }

    public int getImapPort() {
        return imapPort;
    }

    public void setImapPort(int imapPort) {
        this.imapPort = imapPort;
    }

    public String getSmtp() {
        return smtp;
    }

    public void setSmtp(String smtp) {
        this.smtp = smtp;
    }

    public int getSendPort() {
        return sendPort;
    }

    public void setSendPort(int sendPort) {
        this.sendPort = sendPort;
    }

    /**
     * Kept as a string rather than a boolean, so callers compare it against the accepted flag
     * values themselves.
     */
    public String getSendAuth() {
        return sendAuth;
    }

    public void setSendAuth(String sendAuth) {
        this.sendAuth = sendAuth;
    }

    /**
     * Dates are held by reference, so mutating the returned Date also changes this object's fetch
     * window.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
