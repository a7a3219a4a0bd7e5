/*
 * Hands each RTX message to a new RTXSendTread, which is started but not joined, so send returns
 * without waiting for delivery. The string overloads build an RTXMsgVo and reuse send(RTXMsgVo).
 * Every path stores the caller's current user on the vo first.
 */
package com.je.message.service;

import com.je.core.util.SecurityUserHolder;
import com.je.message.thread.RTXSendTread;
import com.je.message.vo.RTXMsgVo;
import com.je.rbac.model.EndUser;

import org.springframework.stereotype.Component;

@Component("rtxManager")
public class RTXManagerImpl implements RTXManager {

    @Override
    public void send(RTXMsgVo msgVo) {
        // The user is read on the calling thread before start, so the new thread gets it through
        // the vo.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        msgVo.setCurrentUser(currentUser);
        RTXSendTread rtxTread = new RTXSendTread(msgVo);
        rtxTread.start();
    }

    @Override
    public void send(RTXMsgVo msgVo, String jtgsId) {
        msgVo.setJtgsId(jtgsId);
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        msgVo.setCurrentUser(currentUser);
        RTXSendTread rtxTread = new RTXSendTread(msgVo);
        rtxTread.start();
    }

    @Override
    public void send(String receiveUser, String title, String context) {
        RTXMsgVo msgVo = new RTXMsgVo(receiveUser, title, context);
        send(msgVo);
    }

    @Override
    public void send(String receiveUser, String title, String context, String fastType, String fromUserName, String fromDeptName, Long delayTime) {
        RTXMsgVo msgVo = new RTXMsgVo(receiveUser, title, context, fastType, fromUserName, fromDeptName, delayTime);
        send(msgVo);
    }

}
