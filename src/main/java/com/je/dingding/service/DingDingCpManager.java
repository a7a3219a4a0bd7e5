/*
 * Declares the contract for linking the internal system with DingTalk: global initialisation,
 * syncing departments and users in both directions, switching the callback address, notifications,
 * pushes, enabling, disabling and deleting accounts, uniqueness checks, and user lookup and
 * binding. Many operations take a corpId to pick the enterprise they act on. Several declare
 * DdErrorException for errors coming back from DingTalk.
 */
package com.je.dingding.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

import me.chanjar.dingding.common.exception.DdErrorException;
import me.chanjar.weixin.cp.bean.WxCpUser;

import net.sf.json.JSONObject;

/**
 * 内部系统与钉钉对接服务抽象类
 */
public interface DingDingCpManager {

    /**
     * 一、全局初始化方法(动作:手动执行)
     */
    void init() throws DdErrorException;

    /**
     * 二、同步系统部门用户(动作:手动执行)
     */
    void implSysDeptUser(String corpId);

    /**
     * Overload of implSysDeptUser with no corpId argument, so the caller does not name the
     * enterprise.
     */
    void implSysDeptUser();

    /**
     * 三、同步钉钉部门用户(动作:手动执行)
     * @throws DdErrorException
     */
    void implWxDeptUser(String corpId) throws DdErrorException;

    /**
     * Overload of implWxDeptUser with no corpId argument; like the corpId form, it may throw
     * DdErrorException.
     */
    void implWxDeptUser() throws DdErrorException;

    /**
     * 1、自动切换钉钉回调地址(动作:自动执行)
     */
    void autoHook(String productId, String projectId);

    /**
     * 2、同步钉钉部门用户(动作:手动执行,定期同步:缺省执行)
     */
    List<DynaBean> syncWxDeptUser(String corpId, String projectId, JSONObject resultObj) throws DdErrorException;

    /**
     * 3、业务通知(动作:手动执行)
     * @param corpId
     */
    void doYq(String corpId);

    /**
     * 4、推送功能(动作:手动执行)
     */
    String doSend(DynaBean sendData);

    /**
     * 5、账号禁用/启用(动作:手动执行,订阅事件:缺省执行)
     */
    void doEnableUser(String corpId, boolean bl) throws DdErrorException;

    /**
     * 6、账号删除(动作:手动执行,订阅事件:缺省执行)
     */
    String doCheckDelete(String corpId,String userId);

    /**
     * 7、同步企业微信授权用户(动作:手动执行,审批事件:缺省执行)
     */
    List<DynaBean> syncUserStatus(String corpId) throws DdErrorException;

    /**
     * 8、校验手机、身份证、邮箱唯一性(动作:自动执行,定时执行:缺省执行)
     */
    String checkedUser(List<DynaBean> dataArr) throws DdErrorException;

    // 根据钉钉UserId获取用户信息
    WxCpUser userGet(String userId) throws DdErrorException;

    /**
     * Takes a DingTalk user id and returns a String result for it.
     */
    String getDdAtUser(String dingUserId);

    /**
     * Takes a corpId and a code, and returns a Boolean object rather than a primitive.
     */
    Boolean bindDdAtUser(String corpId, String code) throws DdErrorException;

}
