/*
 * Pushes DWR messages to users. Every overload builds a DwrMsgVo from its arguments and hands it
 * to sendMsg(DwrMsgVo) or sendMsgWithoutCluster(DwrMsgVo). Both start a DwrSendTread, so delivery
 * happens off the caller's thread and nothing is returned. Overloads that take a context plus
 * extra arguments pass an empty string as the fourth constructor argument, while the showConfig
 * ones pass an empty context instead. getOnlineUser delegates straight to DwrUtil.
 */
package com.je.message.service;

import com.je.message.thread.DwrSendTread;
import com.je.message.util.DwrUtil;
import com.je.message.vo.DwrMsgVo;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("dwrManager")
public class DwrManagerImpl implements DwrManager {

    /**
     * 推送基础方法
     */
    @Override
    public void sendMsg(DwrMsgVo msgVo) {
        // Returns as soon as the thread is started, so failures during delivery do not reach the
        // caller.
        DwrSendTread dwrSendTread = new DwrSendTread(msgVo);
        dwrSendTread.start();
    }

    /**
     * 推送基础方法-脱离集群
     * */
    public void sendMsgWithoutCluster(DwrMsgVo msgVo) {
        //处理分发
        DwrSendTread dwrSendTread = new DwrSendTread(msgVo);
        // Same steps as sendMsg(DwrMsgVo): a new DwrSendTread is started for the message.
        dwrSendTread.start();
    }

    /**
     * @param userId 用户ID
     * @param title 标题
     * @param context 内容
     *                */
    @Override
    public void sendMsg(String userId, String title, String context) {
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context);
        // Delegates to the base method, so this push is asynchronous as well.
        sendMsg(msgVo);
    }

    /**
     * @param userId 用户ID
     * @param title 标题
     * @param context 内容
     * @param bean 数据
     *             */
    @Override
    public void sendMsg(String userId, String title, String context,
                        Map<String, Object> bean) {
        // An empty string fills the fourth slot, followed by the data map.
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context, "", bean);
        sendMsg(msgVo);
    }

    /**
     * @param userId 用户ID
     * @param title 标题
     * @param context 内容
     * @param callFunction 接受回调方法名称
     * @param batchCallFunction 批处理接受回调方法名称
     * */
    @Override
    public void sendMsg(String userId, String title, String context,
                        String callFunction, String batchCallFunction) {
        // No data map is attached here; null is passed in its place.
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context, "", callFunction,
                batchCallFunction, null);
        sendMsg(msgVo);
    }

    @Override
    public void sendMsg(String userId, String title, String showConfig, String callFunction, String batchCallFunction, Map<String, Object> bean) {
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, "", showConfig,
                callFunction, batchCallFunction, bean);
        sendMsg(msgVo);
    }

    /**
     * @param userId 用户ID
     * @param title 标题
     * @param context 内容
     * @param callFunction 接受回调方法名称
     * @param batchCallFunction 批处理接受回调方法名称
     * @param loginHistory 该推送是否记录为登录历史
     * */
    @Override
    public void sendMsg(String userId, String title, String context,
                        String callFunction, String batchCallFunction, Boolean loginHistory) {
        // Built like the callback overload above, but with loginHistory placed before the null
        // map.
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context, "", callFunction,
                batchCallFunction, loginHistory, null);
        sendMsg(msgVo);
    }

    /**
     * @param userId 用户ID
     * @param title 标题
     * @param context 内容
     * @param callFunction 接受回调方法名称
     * @param batchCallFunction 批处理接受回调方法名称
     * @param loginHistory 该推送是否记录为登录历史
     * */
    public void sendMsgWithoutCluster(String userId, String title, String context,
                        String callFunction, String batchCallFunction, Boolean loginHistory) {
        // Built exactly as in the matching sendMsg overload, but routed through
        // sendMsgWithoutCluster.
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context, "", callFunction,
                batchCallFunction, loginHistory, null);
        sendMsgWithoutCluster(msgVo);
    }

    public void sendMsg(String userId, String title, String context,
                        String callFunction, String batchCallFunction, Boolean loginHistory,String excludeSessionIds) {
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context, "", callFunction,
                batchCallFunction, loginHistory, null);
        // Apart from excludeSessionIds, set after construction, the message is identical to the
        // one from the loginHistory overload.
        msgVo.setExcludeSessionIds(excludeSessionIds);
        sendMsg(msgVo);
    }

    @Override
    public void sendMsg(String userId, String title, String showConfig, String callFunction, String batchCallFunction, Boolean loginHistory, Map<String, Object> bean) {
        // Empty context with showConfig in the fourth slot, mirroring the overload without
        // loginHistory.
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, "", showConfig,
                callFunction, batchCallFunction, loginHistory, bean);
        sendMsg(msgVo);
    }

    @Override
    public Set<String> getOnlineUser(String zhId) {
        // zhId is passed through unchanged, and the set comes straight from DwrUtil.
        return DwrUtil.getOnlineUser(zhId);
    }
}
