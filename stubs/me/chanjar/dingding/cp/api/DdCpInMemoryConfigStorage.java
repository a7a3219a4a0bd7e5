/*
 * Stand-in for the DingTalk client library's me.chanjar.dingding.cp.api.DdCpInMemoryConfigStorage (a
 * DingTalk counterpart of weixin-java's WxCpInMemoryConfigStorage), holding only the members this project
 * calls plus the access-token cache the client needs. The client hands on to the served com.dingtalk.api
 * SDK (see GUIDE.md).
 */
package me.chanjar.dingding.cp.api;

/**
 * 钉钉企业应用配置(内存保存)：corpId 为应用 AppKey，corpSecret 为应用 AppSecret，agentId 为应用ID；
 * 同时缓存 access_token 与其过期时间
 */
public class DdCpInMemoryConfigStorage {

    private volatile String corpId;
    private volatile String corpSecret;
    private volatile Integer agentId;
    private volatile String token;
    private volatile String aesKey;
    private volatile String accessToken;
    private volatile long expiresTime;

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getCorpSecret() {
        return corpSecret;
    }

    public void setCorpSecret(String corpSecret) {
        this.corpSecret = corpSecret;
    }

    public void setAgentId(Integer agentId) {
        this.agentId = agentId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * access_token 是否已过期(提前200秒视为过期)
     */
    public boolean isAccessTokenExpired() {
        return accessToken == null || System.currentTimeMillis() > expiresTime;
    }

    public synchronized void updateAccessToken(String accessToken, long expiresInSeconds) {
        this.accessToken = accessToken;
        this.expiresTime = System.currentTimeMillis() + (expiresInSeconds - 200) * 1000L;
    }
}
