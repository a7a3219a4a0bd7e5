/*
 * Sends DingTalk work messages. Each typed sendXx method wraps its arguments and department ids in
 * a DdMsgVo tagged with a type code (WZ, TP, YY, LJ, OA, MD, KP or WJ) and passes it to send. send
 * first fills the user cache through init, then stores the current user on the message and starts
 * a DdSendTread, so the caller gets an empty string back at once. sendSync skips the cache step
 * and sends on the calling thread through DdCpUtil.
 */
package com.je.message.service;

import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.je.cache.service.message.WxCpUserCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.message.thread.DdSendTread;
import com.je.message.util.DdCpUtil;
import com.je.message.vo.DdMsgVo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ddMsgManager")
public class DdMsgManagerImpl implements DdMsgManager {
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Override
    public String send(DdMsgVo msgVo) {
        // init runs on the caller's thread and completes before the worker thread is started; the
        // current user is likewise read here, on the request thread, and carried on the message
        // into the worker.
        this.init(msgVo.getUserIds());
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        msgVo.setCurrentUser(currentUser);
        DdSendTread ddSendTread = new DdSendTread(msgVo);
        ddSendTread.start();
        // The empty string only means the send was started; delivery results are not passed back
        // from the thread.
        return "";
    }

    public String sendSync(DdMsgVo msgVo) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        msgVo.setCurrentUser(currentUser);
        // Unlike send, no cache filling is done, and the call blocks until DdCpUtil returns.
        DdCpUtil.getInstance().sendDdMsg(msgVo);
        return "";
    }

    public String send(DdMsgVo msgVo, String jtgsId) {
        // The group id is set on the message before the asynchronous send, which otherwise behaves
        // exactly as send(msgVo).
        msgVo.setJtgsId(jtgsId);
        this.send(msgVo);
        return "";
    }

    /**
     * 文字消息
     *
     * @param context 文字内容
     */
    @Override
    public String sendWz(String userIds,String deptIds, String context) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "WZ", context);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }

    /**
     * 图片消息
     *
     * @param filePath 文件路径
     */
    @Override
    public String sendTp(String userIds,String deptIds, String filePath, String fileName) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "TP", filePath, fileName);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }

    /**
     * 语音消息
     */
    @Override
    public String sendYy(String userIds,String deptIds, String filePath, String fileName) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "YY", filePath, fileName);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }

    /**
     * 链接消息
     */
    @Override
    public String sendLj(String userIds,String deptIds, String filePath, String fileName, String title, String text, String url) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "LJ", filePath, fileName, title, text, url);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }

    /**
     * OA消息
     */
    @Override
    public String sendOa(String userIds,String deptIds, String filePath, String fileName, String url, String pcUrl, String headText, String headColor,
                         List<OapiMessageCorpconversationAsyncsendV2Request.Form> listFrom, String richNum, String richUnit, String bodyContent, String bodyTitle, String fileCount, String author) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "OA", filePath, fileName, url, pcUrl, headText, headColor, listFrom,
                richNum, richUnit, bodyContent, bodyTitle, fileCount, author);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }


    /**
     * Markdown消息
     */
    @Override
    public String sendMd(String userIds,String deptIds, String mdText, String title) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "MD", mdText, title);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }

    /**
     * 卡片消息(行动卡片)
     */
    @Override
    public String sendKp(String userIds,String deptIds, String cardTitle, String markDownText, String btnOrientation,
                         List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "KP", cardTitle, markDownText, btnOrientation, btnJsonList);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }

    /**
     * 文件消息
     */
    @Override
    public String sendWj(String userIds,String deptIds, String filePath, String fileName) {
        DdMsgVo msgVo = new DdMsgVo(userIds, "WJ", filePath, fileName);
        msgVo.setDeptIds(deptIds);
        String resultMsg = this.send(msgVo);
        return resultMsg;
    }

    /**
     * 相同的数据存储一份，用于发送验证
     */
    public void init(String userIds) {
        // @all addresses everyone, so there is no individual id list to cache.
        if ("@all".equals(userIds)) {
            return;
        }
        List<String> ids = new ArrayList<>();
        // userIds must be non-null and comma separated; only ids with no cached entry are
        // collected for the query.
        String[] userIdArrays = userIds.split(",");
        for (String ui : userIdArrays) {
            if (WxCpUserCacheManager.getCacheValue(ui) == null) {
                ids.add(ui);
            }
        }
        // Only rows of user type WX that are bound to the still-uncached ids are loaded.
        List<DynaBean> wxUsers = this.serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='WX' AND USER_BDYH_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(ids)) + ")");
        // Rows are merged per bound id, and any row whose USER_ID is already in the list is
        // skipped; e.g. for uncached id b with rows u1 and u2, the first row stores [u1] and the
        // second extends it to [u1, u2].
        for (DynaBean wxUser : wxUsers) {
            String uId = wxUser.getStr("USER_BDYH_ID");
            List<DynaBean> us = WxCpUserCacheManager.getCacheValue(uId);
            if (us == null) {
                us = new ArrayList<>();
                us.add(wxUser);
            } else {
                boolean flag = false;
                for (DynaBean u : us) {
                    if (wxUser.getStr("USER_ID").equals(u.getStr("USER_ID"))) {
                        flag = true;
                    }
                }
                if (!flag) {
                    us.add(wxUser);
                }
            }
            // The list is written back after every row, whether it was just created or only
            // extended.
            WxCpUserCacheManager.putCache(uId, us);
        }
    }
}
