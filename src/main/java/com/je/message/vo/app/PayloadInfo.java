/*
 * Holds what an app push carries for the client to act on. toJson turns it into the payload object
 * sent with the push, filling any missing field with an empty value.
 */
package com.je.message.vo.app;

import net.sf.json.JSONObject;

/**
 * APP推送的透传数据：点击通知后APP执行的动作(type)、打开的应用/功能(app)及参数(params)
 */
public class PayloadInfo {

    /** 执行类型(ExecuteType) */
    private String type;
    /** 应用或功能编码 */
    private String app;
    /** 参数 */
    private JSONObject params;
    /** 扩展配置 */
    private JSONObject _cfg;

    public PayloadInfo() {
    }

    /**
     * Sets type, app and params; _cfg is left null and reaches toJson as an empty object.
     */
    public PayloadInfo(String type, String app, JSONObject params) {
        this.type = type;
        this.app = app;
        this.params = params;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public JSONObject get_cfg() {
        return _cfg;
    }

    public void set_cfg(JSONObject _cfg) {
        this._cfg = _cfg;
    }

    /**
     * 转为推送报文中的 payload 对象
     */
    public JSONObject toJson() {
        // Builds a new object on every call; null strings become "" and null params or _cfg become
        // an empty object, so all four keys are always present, e.g. with only type "open" set the
        // result is {type:"open",app:"",params:{},_cfg:{}}.
        JSONObject obj = new JSONObject();
        obj.put("type", type == null ? "" : type);
        obj.put("app", app == null ? "" : app);
        obj.put("params", params == null ? new JSONObject() : params);
        obj.put("_cfg", _cfg == null ? new JSONObject() : _cfg);
        return obj;
    }
}
