/*
 * Declares operations only, with no behaviour: several pairs of overloads, one taking no argument
 * and one narrowed by a department SQL string and, for some, a user SQL string, plus calls keyed
 * by comma-joinable id strings. Any method declaring WxErrorException passes the weixin library's
 * error straight to its caller.
 */
package com.je.wx.service;

import com.je.core.util.bean.DynaBean;
import java.util.List;
import me.chanjar.weixin.common.exception.WxErrorException;
import net.sf.json.JSONObject;

/**
 * 企业微信通讯录同步与消息
 */
public interface WxCpManager {

    void init() throws WxErrorException;

    void implSysDeptUser();

    void implWxDeptUser() throws WxErrorException;

    void implSysDeptUser(String deptSql);

    void autoHook(String deptSql, String userSql);

    void implWxDeptUser(String deptSql) throws WxErrorException;

    /**
     * The only method here that both returns a list of rows and takes a caller-supplied JSONObject
     * as well.
     */
    List<DynaBean> syncWxDeptUser(String deptSql, String userSql, JSONObject returnObj) throws WxErrorException;

    void doSend(DynaBean newsBean);

    void doYq(String userSql) throws WxErrorException;

    void doEnableUser(String userIds, boolean enabled) throws WxErrorException;

    String doCheckDelete(String type, String ids);

    List<DynaBean> syncUserStatus(String userIds) throws WxErrorException;

    String getDdAtUser(String wxId);

    Boolean bindDdAtUser(String ddId, String userId) throws WxErrorException;
}
