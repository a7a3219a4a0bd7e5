/*
 * Flat bean for one dictionary item as sent to the front end. DictionaryManagerImpl fills it from
 * an item row and serialises lists of it to JSON, with text holding the name in the chosen
 * language.
 */
package com.je.dd.vo;

/**
 * 字典项(下拉、列表字典返回给前端的一项)
 */
public class DictionaryItemVo {

    /** 字典项ID */
    private String id;
    /** 字典项编码 */
    private String code;
    /** 字典项名称 */
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
