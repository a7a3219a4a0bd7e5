/*
 * Plain holder for a service-built tree dictionary request: the field it serves, the suffix that
 * keeps node ids unique, and the configured parameters.
 */
package com.je.dd.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义(由服务方法生成的)树形字典的调用信息：所在字段、节点ID的后缀与配置的参数。
 */
public class DicInfoVo {

    /** 使用字典的字段编码(作为节点的 nodeInfo) */
    private String fieldCode;
    /** 使用字典的字段名称(作为根节点的名称) */
    private String fieldName;
    /** 节点ID后缀：同一棵树用在多个字段时，使节点ID不重复 */
    private String idSuffix = "";
    /** 字典配置的参数 */
    private Map<String, String> params = new HashMap<String, String>();

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getIdSuffix() {
        return idSuffix;
    }

    public void setIdSuffix(String idSuffix) {
        this.idSuffix = idSuffix;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Replaces the map itself. It starts as an empty HashMap, so getParams returns null only if
     * null is set here.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
