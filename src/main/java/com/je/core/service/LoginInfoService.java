package com.je.core.service;

/**
 * 免登录链接的登录信息服务
 */
public interface LoginInfoService {

    /**
     * 生成一个免登录的 key(如待办消息中打开表单的链接)
     * @param type 类型
     * @param zhId 租户ID
     * @param userName 用户名称
     * @param userId 用户ID
     * @param funcCode 功能编码
     * @param openType 打开方式(如 form)
     * @param pkValue 业务主键
     * @return key
     */
    String getLoginKey(String type, String zhId, String userName, String userId, String funcCode, String openType, String pkValue);
}
