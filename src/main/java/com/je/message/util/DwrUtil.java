package com.je.message.util;

import com.je.cache.service.EhcacheManager;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.message.vo.DwrMsgVo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网页推送：每个用户一个消息队列，浏览器取走自己的消息。
 * <ul>
 * <li>接收人为 {@value #ALL_USER_ID} 时推送给全部在线用户；</li>
 * <li>接收人为空而有分组(groupId，租户ID)时推送给该租户的在线用户；</li>
 * <li>否则推送给逗号分隔的用户ID。</li>
 * </ul>
 * 在线用户：在线用户缓存(onlineUserCache)中的用户。
 * 离线用户只收到记为登录历史(loginHistory)的消息，等登录后取走；每人最多
 * {@value #MAX_QUEUE} 条。
 */
public class DwrUtil {

    private static final Logger logger = LoggerFactory.getLogger(DwrUtil.class);

    /** 表示全部在线用户的接收人ID */
    public static final String ALL_USER_ID = "JEPLUS_ALL_USER_ID";
    /** 在线用户缓存 */
    private static final String ONLINE_CACHE = "onlineUserCache";
    /** 每个用户队列的最大条数 */
    private static final int MAX_QUEUE = 500;

    /** 用户ID -> 待取消息 */
    private static final Map<String, ConcurrentLinkedQueue<PushMessage>> QUEUES = new ConcurrentHashMap<String, ConcurrentLinkedQueue<PushMessage>>();

    /**
     * 投递消息
     */
    public static void send(DwrMsgVo msgVo) {
        Set<String> receivers = getReceivers(msgVo);
        if (receivers.isEmpty()) {
            return;
        }
        Set<String> onlineUsers = getOnlineUser(null);
        JSONObject message = buildMessage(msgVo);
        Set<String> excludeSessions = new HashSet<String>();
        if (StringUtil.isNotEmpty(msgVo.getExcludeSessionIds())) {
            excludeSessions.addAll(Arrays.asList(msgVo.getExcludeSessionIds().split(",")));
        }
        boolean keepForLogin = !Boolean.FALSE.equals(msgVo.getLoginHistory());
        long now = System.currentTimeMillis();
        for (String userId : receivers) {
            if (!onlineUsers.contains(userId) && !keepForLogin) {
                continue;
            }
            ConcurrentLinkedQueue<PushMessage> queue = QUEUES.get(userId);
            if (queue == null) {
                ConcurrentLinkedQueue<PushMessage> created = new ConcurrentLinkedQueue<PushMessage>();
                queue = QUEUES.putIfAbsent(userId, created);
                if (queue == null) {
                    queue = created;
                }
            }
            queue.add(new PushMessage(now, excludeSessions, message));
            while (queue.size() > MAX_QUEUE) {
                queue.poll();
            }
        }
        logger.debug("推送消息[" + msgVo.getTitle() + "]已投递给" + receivers.size() + "个用户");
    }

    /**
     * 在线用户ID
     *
     * @param zhId 租户ID，SAAS模式下只返回该租户的用户；为空时返回全部
     */
    public static Set<String> getOnlineUser(String zhId) {
        Set<String> userIds = new LinkedHashSet<String>();
        try {
            List keys = EhcacheManager.getKeys(ONLINE_CACHE);
            if (keys != null) {
                for (Object key : keys) {
                    if (key != null) {
                        userIds.add(String.valueOf(key));
                    }
                }
            }
        } catch (RuntimeException e) {
            logger.debug("读取在线用户缓存失败：" + e.getMessage());
        }
        if (StringUtil.isNotEmpty(zhId) && WebUtils.isSaas() && !userIds.isEmpty()) {
            userIds.retainAll(getTenantUsers(zhId));
        }
        return userIds;
    }

    private static Set<String> getReceivers(DwrMsgVo msgVo) {
        Set<String> receivers = new LinkedHashSet<String>();
        String userId = msgVo.getUserId();
        if (ALL_USER_ID.equals(userId)) {
            receivers.addAll(getOnlineUser(null));
        } else if (StringUtil.isEmpty(userId)) {
            if (StringUtil.isNotEmpty(msgVo.getGroupId())) {
                Set<String> online = getOnlineUser(null);
                online.retainAll(getTenantUsers(msgVo.getGroupId()));
                receivers.addAll(online);
            }
        } else {
            for (String id : userId.split(",")) {
                if (StringUtil.isNotEmpty(id.trim())) {
                    receivers.add(id.trim());
                }
            }
        }
        return receivers;
    }

    private static Set<String> getTenantUsers(String zhId) {
        Set<String> userIds = new HashSet<String>();
        PCServiceTemplate pcServiceTemplate = SpringContextHolder.getBean(PCServiceTemplate.class);
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT USERID FROM JE_CORE_ENDUSER WHERE ZHID=?", new Object[]{zhId});
        for (Map row : rows) {
            Object id = row.get("USERID");
            if (id != null) {
                userIds.add(String.valueOf(id));
            }
        }
        return userIds;
    }

    private static JSONObject buildMessage(DwrMsgVo msgVo) {
        JSONObject message = new JSONObject();
        message.put("title", StringUtil.getDefaultValue(msgVo.getTitle(), ""));
        message.put("context", StringUtil.getDefaultValue(msgVo.getContext(), ""));
        message.put("showConfig", StringUtil.getDefaultValue(msgVo.getShowConfig(), ""));
        message.put("callFunction", StringUtil.getDefaultValue(msgVo.getCallFunction(), ""));
        message.put("batchCallFunction", StringUtil.getDefaultValue(msgVo.getBatchCallFunction(), ""));
        message.put("funcCode", StringUtil.getDefaultValue(msgVo.getFuncCode(), ""));
        message.put("loginHistory", !Boolean.FALSE.equals(msgVo.getLoginHistory()));
        message.put("login", Boolean.TRUE.equals(msgVo.getLogin()));
        if (msgVo.getBean() != null) {
            try {
                message.put("bean", JSONObject.fromObject(msgVo.getBean()));
            } catch (RuntimeException e) {
                logger.warn("推送消息[" + msgVo.getTitle() + "]的业务数据无法转为JSON，未附带：" + e.getMessage());
            }
        }
        if (msgVo.getWsConfig() != null) {
            message.put("wsConfig", msgVo.getWsConfig());
        }
        message.put("time", System.currentTimeMillis());
        return message;
    }

    private static class PushMessage {
        private final long time;
        private final Set<String> excludeSessions;
        private final JSONObject body;

        PushMessage(long time, Set<String> excludeSessions, JSONObject body) {
            this.time = time;
            this.excludeSessions = excludeSessions;
            this.body = body;
        }
    }
}
