/*
 * Declares web push messaging. sendMsg either takes a ready DwrMsgVo or the same data as separate
 * arguments: a user ID, a title, and either a context text or a showConfig, with optional callback
 * function names, a loginHistory flag and an extra bean map. getOnlineUser returns a set of
 * strings for the given zhId.
 */
package com.je.message.service;

import com.je.message.vo.DwrMsgVo;
import java.util.Map;
import java.util.Set;

/**
 * 网页推送(DWR)消息
 */
public interface DwrManager {

    void sendMsg(DwrMsgVo msgVo);

    void sendMsg(String userId, String title, String context);

    void sendMsg(String userId, String title, String context, Map<String, Object> bean);

    void sendMsg(String userId, String title, String context, String callFunction, String batchCallFunction);

    void sendMsg(String userId, String title, String showConfig, String callFunction, String batchCallFunction, Map<String, Object> bean);

    void sendMsg(String userId, String title, String context, String callFunction, String batchCallFunction, Boolean loginHistory);

    void sendMsg(String userId, String title, String showConfig, String callFunction, String batchCallFunction, Boolean loginHistory, Map<String, Object> bean);

    Set<String> getOnlineUser(String zhId);
}
