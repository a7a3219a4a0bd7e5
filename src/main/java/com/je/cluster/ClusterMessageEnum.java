/*
 * Lists the code strings carried in a cluster message's type field; the Redis listener handles
 * every code except machineConfig, which it rejects as unsupported.
 */
package com.je.cluster;

/**
 * 集群消息类型枚举类
 */
public enum  ClusterMessageEnum {
    SEND_MESSAGE("sendMessage"),//发送消息
    RE_LOGIN("reLogin"),//账号重复登录通知
    SERVICE_INVOKE("serviceInvoke"),//远程方法调用
    MACHINE_CONFIG("machineConfig"),//机器配置信息更新通知
    DEFAULT_CAHCE_SYNC("cacheSync");
    private String code;
    public String getCode(){
        return code;
    }
    ClusterMessageEnum(String code){
        this.code=code;
    }
}
