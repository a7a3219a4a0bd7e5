/*
 * Describes one action button attached to an in-app message on the mobile app: its label, target
 * kind, target code, action and parameters. It is a plain bean with a default constructor and an
 * all-fields constructor. Values are stored exactly as given, and nothing checks type or action.
 */
package com.je.message.vo.app;

import net.sf.json.JSONObject;

/**
 * 站内消息在APP端的操作按钮：显示文字、类型(FUNC功能/PLUGIN插件)、功能编码、动作(form等)与参数
 */
public class UserMsgAppInfo {

    /** 显示文字 */
    private String text;
    /** 类型 */
    private String type;
    /** 功能/插件编码 */
    private String funcCode;
    /** 动作 */
    private String action;
    /** 参数 */
    private JSONObject params;

    public UserMsgAppInfo() {
    }

    /**
     * Sets all five fields; params is stored by reference, so later edits to the passed object
     * show through getParams.
     */
    public UserMsgAppInfo(String text, String type, String funcCode, String action, JSONObject params) {
        this.text = text;
        this.type = type;
        this.funcCode = funcCode;
        this.action = action;
        this.params = params;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFuncCode() {
        return funcCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
