/*
 * Forwards app push messages and group creation to a push server as HTTP form posts. Both public
 * methods resolve the base address through getUrl on every call. When that address is unset they
 * return null without posting; otherwise they return the server's reply unchanged. sendMsg also
 * looks up each user's push client ID in GtUserCacheManager and sends those IDs alongside the raw
 * user list.
 */
package com.je.message.util;

import com.je.cache.service.message.GtUserCacheManager;
import com.je.core.util.HttpUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.message.vo.app.PayloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APP推送服务器(HTTP)。地址取系统变量 {@value #URL_VAR}，未配置时不推送。
 * <ul>
 * <li>{地址}/push/sendMsg：userIds、title、content、onlySocket、payload(JSON)、cids(个推客户端ID)；</li>
 * <li>{地址}/push/createGroup：groupId(租户ID)、userIds。</li>
 * </ul>
 */
public class PushMsgHttpUtil {

    private static final Logger logger = LoggerFactory.getLogger(PushMsgHttpUtil.class);

    /** 系统变量：推送服务器地址 */
    public static final String URL_VAR = "JE_SYS_PUSHURL";

    /**
     * 推送消息给用户的APP
     *
     * @param userIds    用户ID，逗号分隔
     * @param title      标题
     * @param content    内容
     * @param onlySocket 1 只推送给在线(长连接)的APP
     * @param payload    点击通知后的动作
     * @return 推送服务器的回应，未配置推送服务器时为 null
     */
    public static String sendMsg(String userIds, String title, String content, String onlySocket, PayloadInfo payload) {
        String url = getUrl();
        // An empty user list is skipped as well as a missing address; createGroup has no user
        // check.
        if (url == null || StringUtil.isEmpty(userIds)) {
            return null;
        }
        List<String> cids = new ArrayList<String>();
        // Users without a cached client ID are left out of cids but stay in userIds, e.g. users
        // "a,b" with only b cached send both IDs in userIds and only b's client ID in cids.
        for (String userId : userIds.split(",")) {
            String cid = GtUserCacheManager.getCacheValue(userId);
            if (StringUtil.isNotEmpty(cid)) {
                cids.add(cid);
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("userIds", userIds);
        params.put("title", StringUtil.getDefaultValue(title, ""));
        params.put("content", StringUtil.getDefaultValue(content, ""));
        // onlySocket defaults to "0" and payload to "{}", so both fields are always filled.
        params.put("onlySocket", StringUtil.getDefaultValue(onlySocket, "0"));
        params.put("payload", payload == null ? "{}" : payload.toJson().toString());
        params.put("cids", StringUtil.buildSplitString(cids.toArray(new String[0]), ","));
        return HttpUtils.post(url + "/push/sendMsg", params);
    }

    /**
     * 在推送服务器上建立租户的分组
     *
     * @param groupId 分组ID(租户ID)
     * @param userIds 组内用户ID，逗号分隔
     * @return 推送服务器的回应，未配置推送服务器时为 null
     */
    public static String createGroup(String groupId, String userIds) {
        String url = getUrl();
        if (url == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId);
        params.put("userIds", StringUtil.getDefaultValue(userIds, ""));
        return HttpUtils.post(url + "/push/createGroup", params);
    }

    private static String getUrl() {
        String url = WebUtils.getSysVar(URL_VAR);
        if (StringUtil.isEmpty(url)) {
            logger.debug("未配置推送服务器(" + URL_VAR + ")，不推送");
            return null;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
