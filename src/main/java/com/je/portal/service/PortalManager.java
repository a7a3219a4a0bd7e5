package com.je.portal.service;

import com.je.portal.vo.PushActVo;
import com.je.rbac.model.EndUser;
import net.sf.json.JSONObject;

import java.util.List;

/**
 * 门户推送服务：把各模块（WF、CALENDAR、MSG、RZ、BUBBLE ...）的变动推送给用户的门户，并计算各模块的数量/角标。
 */
public interface PortalManager {

    /**
     * 向用户推送门户信息
     *
     * @param userId    接收用户
     * @param pushTypes 推送类型（WF、CALENDAR、MSG、RZ、BUBBLE、BUBBLEFUNC、TRANSACTION ...）
     * @param pushActs  各类型的推送动作（PushAct.ALL、PushAct.NUM、PushAct.BADGE ...），与 pushTypes 一一对应
     */
    void push(String userId, String[] pushTypes, String[] pushActs);

    /**
     * 取用户各推送类型的信息
     *
     * @param userId    用户
     * @param pushTypes 推送类型
     * @param pushActs  各类型的推送动作，与 pushTypes 一一对应
     * @return 每个类型一条
     */
    List<PushActVo> getPushInfo(String userId, String[] pushTypes, String[] pushActs);

    /**
     * 取当前登录用户的门户信息（待办、传阅、委托、工作、日程、邮件 ...）
     *
     * @param currentUser 当前用户
     * @param types       信息类型（submit、round、entrust、work、calendar、email）
     * @param count       是否只计数量
     */
    JSONObject getCurrentInfo(EndUser currentUser, String[] types, boolean count);
}
