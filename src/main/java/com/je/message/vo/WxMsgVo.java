/*
 * Describes one WeChat message to a list of platform users. The type code selects the kind of
 * message: text, news, image, voice, video, file or music. The message holds a title, author,
 * summary, body, media path and links. The text constructor sets only the body; the media
 * constructor sets twType and filePath; the full constructor chains to the media form and adds
 * title, author, description and body. The URLs, company ID and current user come only from
 * setters.
 */
package com.je.message.vo;

import com.je.rbac.model.EndUser;

/**
 * 微信消息(企业微信/公众号)
 * type: WZ文字 TW图文 TP图片 YY语音 SP视频 WJ文件 YINY音乐
 */
public class WxMsgVo {

    /** 接收人(平台用户ID，多个用逗号分隔，@all 为全部) */
    private String userIds;
    /** 消息类型 */
    private String type;
    /** 图文类型 */
    private String twType;
    /** 标题 */
    private String title;
    /** 作者 */
    private String author;
    /** 摘要 */
    private String description;
    /** 内容 */
    private String context;
    /** 附件(图片、语音、视频、文件、图文封面)路径 */
    private String filePath;
    /** 链接地址 */
    private String url;
    /** 原文链接 */
    private String sourceUrl;
    /** 集团公司ID */
    private String jtgsId;
    /** 当前用户 */
    private EndUser currentUser;

    /**
     * Leaves every field null.
     */
    public WxMsgVo() {
    }

    /**
     * Text form: sets recipients, type and body; twType, filePath and the other fields stay null.
     */
    public WxMsgVo(String userIds, String type, String context) {
        this.userIds = userIds;
        this.type = type;
        this.context = context;
    }

    /**
     * Media form: leaves context null, for kinds that are carried by filePath rather than by text.
     */
    public WxMsgVo(String userIds, String type, String twType, String filePath) {
        this.userIds = userIds;
        this.type = type;
        this.twType = twType;
        this.filePath = filePath;
    }

    /**
     * Chains to the media form first and then adds the text fields, so both filePath and context
     * end up set.
     */
    public WxMsgVo(String userIds, String type, String twType, String title, String author, String description, String context, String filePath) {
        this(userIds, type, twType, filePath);
        this.title = title;
        this.author = author;
        this.description = description;
        this.context = context;
    }

    public String getUserIds() {
        return userIds;
    }

    /**
     * Stored as the raw string; splitting on commas and handling the all-users marker is left to
     * the reader.
     */
    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTwType() {
        return twType;
    }

    public void setTwType(String twType) {
        this.twType = twType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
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
