/*
 * Carries one work report's columns plus extra query fields, so one bound object serves save,
 * update, appraisal and listing. Report columns use the table's own names, while type, paging and
 * the name, time and content filters are not columns. All fields are Strings, including times and
 * paging values, so parsing and validation are left to callers.
 */
package com.je.portal.vo;

import java.io.Serializable;

/**
 * 工作日志（表 JE_CIRCLE_REPORT），保存、修改、点评与查询时由表单字段绑定
 */
public class WorkLog implements Serializable {

    /**
     * Fixed version id; changing the field set without changing it can break reading older
     * serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /** 日志主键 */
    private String JE_CIRCLE_REPORT_ID;
    /** 报告类型名称 */
    private String REPORT_BGLX_NAME;
    /** 报告类型编码 */
    private String REPORT_BGLX_CODE;
    /** 开始时间 */
    private String REPORT_KSSJ;
    /** 结束时间 */
    private String REPORT_JSSJ;
    /** 工作总结 */
    private String REPORT_GZZJ;
    /** 工作计划 */
    private String REPORT_GZJH;
    /** 工作心得 */
    private String REPORT_GZXD;
    /** 点评人名称 */
    private String REPORT_DPR_NAME;
    /** 点评人主键 */
    private String REPORT_DPR_CODE;
    /** 点评信息 */
    private String REPORT_DPXX;
    /** 操作/查询类型：save/update，my/other */
    private String type;
    /** 分页起始 */
    private String statr;
    /** 分页条数 */
    private String limit;
    /** 查询内容 */
    private String content;
    /** 查询人名 */
    private String name;
    /** 查询日期 */
    private String time;

    public String getJE_CIRCLE_REPORT_ID() {
        return JE_CIRCLE_REPORT_ID;
    }

    public void setJE_CIRCLE_REPORT_ID(String JE_CIRCLE_REPORT_ID) {
        this.JE_CIRCLE_REPORT_ID = JE_CIRCLE_REPORT_ID;
    }

    public String getREPORT_BGLX_NAME() {
        return REPORT_BGLX_NAME;
    }

    public void setREPORT_BGLX_NAME(String REPORT_BGLX_NAME) {
        this.REPORT_BGLX_NAME = REPORT_BGLX_NAME;
    }

    /**
     * PortalLogEnum lists the codes RZ, ZB and YB with their display names for this field;
     * REPORT_BGLX_NAME is meant to carry the matching name.
     */
    public String getREPORT_BGLX_CODE() {
        return REPORT_BGLX_CODE;
    }

    public void setREPORT_BGLX_CODE(String REPORT_BGLX_CODE) {
        this.REPORT_BGLX_CODE = REPORT_BGLX_CODE;
    }

    public String getREPORT_KSSJ() {
        return REPORT_KSSJ;
    }

    public void setREPORT_KSSJ(String REPORT_KSSJ) {
        this.REPORT_KSSJ = REPORT_KSSJ;
    }

    public String getREPORT_JSSJ() {
        return REPORT_JSSJ;
    }

    public void setREPORT_JSSJ(String REPORT_JSSJ) {
        this.REPORT_JSSJ = REPORT_JSSJ;
    }

    public String getREPORT_GZZJ() {
        return REPORT_GZZJ;
    }

    public void setREPORT_GZZJ(String REPORT_GZZJ) {
        this.REPORT_GZZJ = REPORT_GZZJ;
    }

    public String getREPORT_GZJH() {
        return REPORT_GZJH;
    }

    public void setREPORT_GZJH(String REPORT_GZJH) {
        this.REPORT_GZJH = REPORT_GZJH;
    }

    public String getREPORT_GZXD() {
        return REPORT_GZXD;
    }

    public void setREPORT_GZXD(String REPORT_GZXD) {
        this.REPORT_GZXD = REPORT_GZXD;
    }

    public String getREPORT_DPR_NAME() {
        return REPORT_DPR_NAME;
    }

    public void setREPORT_DPR_NAME(String REPORT_DPR_NAME) {
        this.REPORT_DPR_NAME = REPORT_DPR_NAME;
    }

    public String getREPORT_DPR_CODE() {
        return REPORT_DPR_CODE;
    }

    public void setREPORT_DPR_CODE(String REPORT_DPR_CODE) {
        this.REPORT_DPR_CODE = REPORT_DPR_CODE;
    }

    public String getREPORT_DPXX() {
        return REPORT_DPXX;
    }

    public void setREPORT_DPXX(String REPORT_DPXX) {
        this.REPORT_DPXX = REPORT_DPXX;
    }

    /**
     * Its meaning depends on the caller: save or update when writing, my or other when listing.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Paging start under the property name statr; a binder that matches request keys to setter
     * names needs the key statr, not start.
     */
    public String getStatr() {
        return statr;
    }

    public void setStatr(String statr) {
        this.statr = statr;
    }

    /**
     * Raw string, null when not bound; no number conversion happens here.
     */
    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Date filter as a plain string, so its format is whatever the listing query compares it with.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
