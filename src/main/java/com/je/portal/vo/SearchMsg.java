/*
 * Groups the filters for listing sent or received items: type, direction, a time range, a content
 * search and paging. Every field, paging included, is a String, so callers must parse start and
 * limit and handle null or non-numeric values themselves.
 */
package com.je.portal.vo;

import java.io.Serializable;

/**
 * 我的发布/我的消息的查询条件
 */
public class SearchMsg implements Serializable {

    /**
     * Fixed version id for serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /** 类型：PZ（批阅）/BUBBLE（冒泡消息）/thumbsUp/comment/bubble */
    private String type;
    /** send 发出的/receive 收到的 */
    private String category;
    /** 开始时间 */
    private String startTime;
    /** 结束时间 */
    private String endTime;
    /** 查询内容 */
    private String content;
    /** 分页起始 */
    private String start;
    /** 分页条数 */
    private String limit;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returned exactly as bound; null when the request omitted it.
     */
    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }
}
