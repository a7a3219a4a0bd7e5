/*
 * Carries one browser push message: who receives it (a user, or a group when no user is set), what
 * is shown, which front-end callbacks handle it, and whether it is kept for a later login. It is a
 * plain mutable bean. Each of the four constructors first calls the next shorter one and then
 * fills its own extra fields. Everything else is set through the setters.
 */
package com.je.message.vo;

import java.io.Serializable;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 网页推送(DWR)消息
 * userId 为接收人ID，"JEPLUS_ALL_USER_ID" 表示全部在线人员；userId 为空而 groupId 有值时推送给该租户(组)的全部在线人员。
 */
public class DwrMsgVo implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable while the field layout stays compatible;
     * change it when fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /** 接收人ID */
    private String userId;
    /** 标题 */
    private String title;
    /** 内容 */
    private String context;
    /** 前端展示配置 */
    private String showConfig;
    /** 接收回调方法名称 */
    private String callFunction;
    /** 批处理接收回调方法名称 */
    private String batchCallFunction;
    /** 该推送是否记录为登录历史(用户离线时保留到下次登录) */
    private Boolean loginHistory = true;
    /** 业务数据 */
    private Map<String, Object> bean;
    /** 功能编码 */
    private String funcCode;
    /** 推送分组(租户ID) */
    private String groupId;
    /** 不推送的会话ID，逗号分隔 */
    private String excludeSessionIds;
    /** 是否登录消息 */
    private Boolean login = false;
    /** websocket 配置 */
    private JSONObject wsConfig;

    /**
     * Leaves every field null except loginHistory (true) and login (false), which come from their
     * initializers.
     */
    public DwrMsgVo() {
    }

    /**
     * Base of the constructor chain; the longer constructors call it first, so userId, title and
     * context are always set before their own fields.
     */
    public DwrMsgVo(String userId, String title, String context) {
        this.userId = userId;
        this.title = title;
        this.context = context;
    }

    /**
     * Adds the display config and the business data map; the map is stored by reference, so later
     * changes the caller makes to it show through this message.
     */
    public DwrMsgVo(String userId, String title, String context, String showConfig, Map<String, Object> bean) {
        this(userId, title, context);
        this.showConfig = showConfig;
        this.bean = bean;
    }

    /**
     * Adds the single and batch receive callback names; loginHistory keeps its default of true.
     */
    public DwrMsgVo(String userId, String title, String context, String showConfig, String callFunction,
                    String batchCallFunction, Map<String, Object> bean) {
        this(userId, title, context, showConfig, bean);
        this.callFunction = callFunction;
        this.batchCallFunction = batchCallFunction;
    }

    /**
     * The only constructor that sets loginHistory: the argument is applied after the chain has
     * run, so passing null leaves the field null rather than true.
     */
    public DwrMsgVo(String userId, String title, String context, String showConfig, String callFunction,
                    String batchCallFunction, Boolean loginHistory, Map<String, Object> bean) {
        this(userId, title, context, showConfig, callFunction, batchCallFunction, bean);
        this.loginHistory = loginHistory;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getShowConfig() {
        return showConfig;
    }

    public void setShowConfig(String showConfig) {
        this.showConfig = showConfig;
    }

    public String getCallFunction() {
        return callFunction;
    }

    public void setCallFunction(String callFunction) {
        this.callFunction = callFunction;
    }

    public String getBatchCallFunction() {
        return batchCallFunction;
    }

    public void setBatchCallFunction(String batchCallFunction) {
        this.batchCallFunction = batchCallFunction;
    }

    public Boolean getLoginHistory() {
        return loginHistory;
    }

    /**
     * Takes a Boolean, so null is accepted and replaces the default of true.
     */
    public void setLoginHistory(Boolean loginHistory) {
        this.loginHistory = loginHistory;
    }

    public Map<String, Object> getBean() {
        return bean;
    }

    public void setBean(Map<String, Object> bean) {
        this.bean = bean;
    }

    public String getFuncCode() {
        return funcCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Holds the raw comma-separated string; splitting it into session IDs is left to whoever reads
     * it.
     */
    public String getExcludeSessionIds() {
        return excludeSessionIds;
    }

    public void setExcludeSessionIds(String excludeSessionIds) {
        this.excludeSessionIds = excludeSessionIds;
    }

    public Boolean getLogin() {
        return login;
    }

    /**
     * login starts as false and no constructor changes it; only this setter marks the message as a
     * login message.
     */
    public void setLogin(Boolean login) {
        this.login = login;
    }

    public JSONObject getWsConfig() {
        return wsConfig;
    }

    public void setWsConfig(JSONObject wsConfig) {
        this.wsConfig = wsConfig;
    }
}
