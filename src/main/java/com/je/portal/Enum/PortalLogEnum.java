/*
 * Maps each report type code to its display name; for all three constants the key equals the
 * constant name, so valueOf(key) finds the same constant.
 */
package com.je.portal.Enum;

/**
 * 工作汇报类型：键为 REPORT_BGLX_CODE 的值，值为显示名称
 */
public enum PortalLogEnum {

    /** 日志 */
    RZ("RZ", "日志"),
    /** 周报 */
    ZB("ZB", "周报"),
    /** 月报 */
    YB("YB", "月报");

    private final String key;
    private final String value;

    PortalLogEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
