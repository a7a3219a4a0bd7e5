/*
 * Declares two in-site message senders. The longer one adds a sender name and a type label, and
 * both return a DynaBean.
 */
package com.je.message.service;

import com.je.core.util.bean.DynaBean;
import com.je.message.vo.app.UserMsgAppInfo;
import java.util.List;

/**
 * 站内用户消息
 */
public interface UserMsgManaer {

    DynaBean sendMsg(String userId, String title, String content, String type, String pkValue, List<UserMsgAppInfo> userMsgAppInfos);

    DynaBean sendMsg(String username, String userId, String title, String content, String type, String typeName, String pkValue, List<UserMsgAppInfo> userMsgAppInfos);
}
