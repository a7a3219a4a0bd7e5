/*
 * Holds a bubble's content and image fields together with a query type and paging window, so one
 * bound object serves both posting and listing. start and limit are primitive ints, so values the
 * request never sets read as 0.
 */
package com.je.portal.vo;

import java.io.Serializable;

/**
 * 冒泡（表 JE_CIRCLE_MPXX），发布与查询时由表单字段绑定
 */
public class Bubble implements Serializable {

    /**
     * Fixed version id; changing the fields without changing it can break reading older serialized
     * instances.
     */
    private static final long serialVersionUID = 1L;

    /** 冒泡内容 */
    private String MPXX_XXNR;
    /** 冒泡图片（JSON 数组） */
    private String MPXX_MPTP;
    /** 查询类型：new/hot/my/thumbsUp */
    private String type;
    /** 分页起始 */
    private int start;
    /** 分页条数 */
    private int limit;

    public String getMPXX_XXNR() {
        return MPXX_XXNR;
    }

    public void setMPXX_XXNR(String MPXX_XXNR) {
        this.MPXX_XXNR = MPXX_XXNR;
    }

    public String getMPXX_MPTP() {
        return MPXX_MPTP;
    }

    public void setMPXX_MPTP(String MPXX_MPTP) {
        this.MPXX_MPTP = MPXX_MPTP;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
