/*
 * Request for a like or an unlike: id and source name the liked record, and jebest carries '1' or
 * '0' as a String, so checks must compare string values.
 */
package com.je.portal.vo;

import java.io.Serializable;

/**
 * 点赞（表 JE_CIRCLE_WDDZ）的请求参数
 */
public class ThumbsUp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 业务主键 */
    private String id;
    /** 业务来源 */
    private String source;
    /** 1 点赞，0 取消点赞 */
    private String jebest;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getJebest() {
        return jebest;
    }

    public void setJebest(String jebest) {
        this.jebest = jebest;
    }
}
