/*
 * Carries a comment's columns, the commented person's id and name, and query type and paging
 * values in one bindable object, so saving and listing comments share one type. COMMENT_YW_ID
 * together with COMMENT_YW_CODE identifies the commented record, and COMMENT_FJPL_ID ties a reply
 * to the comment it answers. Column fields keep the table's own names, while userId, userName,
 * type, start and limit are not columns of the comment table.
 */
package com.je.portal.vo;

import java.io.Serializable;

/**
 * 评论（表 JE_CIRCLE_COMMENT），发布与查询时由表单字段绑定
 */
public class Comment implements Serializable {

    /**
     * Fixed version id; changing the field set without changing it can break reading older
     * serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /** 业务主键 */
    private String COMMENT_YW_ID;
    /** 业务编码（bubble ...） */
    private String COMMENT_YW_CODE;
    /** 业务名称 */
    private String COMMENT_YW_NAME;
    /** 评论内容 */
    private String COMMENT_PLNR;
    /** 链接 */
    private String COMMENT_LJ;
    /** 评论类型（comment/reply） */
    private String COMMENT_LX;
    /** 父级评论主键 */
    private String COMMENT_FJPL_ID;
    /** 评论图片 */
    private String COMMENT_PLTP;
    /** 被评论人主键 */
    private String userId;
    /** 被评论人名称 */
    private String userName;
    /** 查询类型：new/hot/my/thumbsUp */
    private String type;
    /** 分页起始 */
    private int start;
    /** 分页条数 */
    private int limit;

    public String getCOMMENT_YW_ID() {
        return COMMENT_YW_ID;
    }

    public void setCOMMENT_YW_ID(String COMMENT_YW_ID) {
        this.COMMENT_YW_ID = COMMENT_YW_ID;
    }

    public String getCOMMENT_YW_CODE() {
        return COMMENT_YW_CODE;
    }

    public void setCOMMENT_YW_CODE(String COMMENT_YW_CODE) {
        this.COMMENT_YW_CODE = COMMENT_YW_CODE;
    }

    public String getCOMMENT_YW_NAME() {
        return COMMENT_YW_NAME;
    }

    public void setCOMMENT_YW_NAME(String COMMENT_YW_NAME) {
        this.COMMENT_YW_NAME = COMMENT_YW_NAME;
    }

    public String getCOMMENT_PLNR() {
        return COMMENT_PLNR;
    }

    public void setCOMMENT_PLNR(String COMMENT_PLNR) {
        this.COMMENT_PLNR = COMMENT_PLNR;
    }

    public String getCOMMENT_LJ() {
        return COMMENT_LJ;
    }

    public void setCOMMENT_LJ(String COMMENT_LJ) {
        this.COMMENT_LJ = COMMENT_LJ;
    }

    public String getCOMMENT_LX() {
        return COMMENT_LX;
    }

    public void setCOMMENT_LX(String COMMENT_LX) {
        this.COMMENT_LX = COMMENT_LX;
    }

    public String getCOMMENT_FJPL_ID() {
        return COMMENT_FJPL_ID;
    }

    public void setCOMMENT_FJPL_ID(String COMMENT_FJPL_ID) {
        this.COMMENT_FJPL_ID = COMMENT_FJPL_ID;
    }

    public String getCOMMENT_PLTP() {
        return COMMENT_PLTP;
    }

    public void setCOMMENT_PLTP(String COMMENT_PLTP) {
        this.COMMENT_PLTP = COMMENT_PLTP;
    }

    /**
     * Identifies the person being commented on, which is separate from whoever creates the
     * comment.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * An int, so it reads 0 when not bound, unlike the String paging fields in SearchMsg and
     * WorkLog, which read null.
     */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Also 0 when not bound; any meaning given to a zero page size is up to the caller.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
