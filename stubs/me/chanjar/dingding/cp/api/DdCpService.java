/*
 * Stand-in for the DingTalk client library's me.chanjar.dingding.cp.api.DdCpService (a DingTalk
 * counterpart of weixin-java's WxCpService, using weixin-java-cp's WxCpDepart/WxCpUser beans for
 * departments and users), holding only the members this project calls. DdCpServiceImpl hands on to the
 * served com.dingtalk.api SDK (see GUIDE.md).
 */
package me.chanjar.dingding.cp.api;

import java.util.List;

import me.chanjar.dingding.common.exception.DdErrorException;
import me.chanjar.weixin.cp.bean.WxCpDepart;
import me.chanjar.weixin.cp.bean.WxCpUser;

/**
 * 钉钉通讯录服务
 */
public interface DdCpService {

    void setWxCpConfigStorage(DdCpInMemoryConfigStorage configStorage);

    /**
     * 取得 access_token(过期时重新获取)
     */
    String getAccessToken() throws DdErrorException;

    /**
     * 全部部门(含根部门，根部门父ID为0)
     */
    List<WxCpDepart> departGet() throws DdErrorException;

    /**
     * 新建部门，返回钉钉部门ID
     */
    Integer departCreate(WxCpDepart depart) throws DdErrorException;

    void departUpdate(WxCpDepart depart) throws DdErrorException;

    void departDelete(Integer departId) throws DdErrorException;

    /**
     * 部门下的用户
     */
    List<WxCpUser> userList(String departId) throws DdErrorException;

    WxCpUser userGet(String userId) throws DdErrorException;

    /**
     * 新建用户，返回钉钉用户ID
     */
    String userCreate(WxCpUser user) throws DdErrorException;

    /**
     * 更新用户，返回钉钉用户ID
     */
    String userUpdate(WxCpUser user) throws DdErrorException;

    void userDelete(String[] userIds) throws DdErrorException;
}
