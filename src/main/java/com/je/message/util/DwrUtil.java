/*
 * Pushes messages from the server to the browser pages of logged-in users over DWR reverse Ajax. A
 * page first calls onPageLoad, which tags its script session with the user ID and the tenant ID.
 * Later, send picks target sessions by those attributes and queues a call to the page-side
 * function, passing the map built by buildMessage. getOnlineUser reads the same session attribute
 * and merges it with an online-user cache; in SaaS mode it narrows the result to one tenant's
 * users through a database query. Users without an open, tagged page receive nothing.
 */
package com.je.message.util;

import com.je.cache.service.EhcacheManager;
import com.je.cache.service.rbac.TokenUserCacheManager;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.message.vo.DwrMsgVo;
import com.je.rbac.model.EndUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.directwebremoting.Browser;
import org.directwebremoting.ScriptSession;
import org.directwebremoting.ScriptSessionFilter;
import org.directwebremoting.ScriptSessions;
import org.directwebremoting.ServerContext;
import org.directwebremoting.ServerContextFactory;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网页推送：经 DWR 的反向 Ajax 把消息推到登录用户打开的页面，页面收到的是对消息的回调方法(callFunction)的调用，
 * 参数为消息对象(title、context、showConfig、funcCode、bean、wsConfig ...)；消息没有回调方法时调用 {@value #DEFAULT_FUNCTION}。
 * <p>
 * 页面载入 DWR 的 engine.js 后，带上登录令牌(请求头 tokenId，见 dwr.engine.setHeaders)调用远程方法
 * {@link #onPageLoad()}，该页面的脚本会话就记为令牌对应用户的会话，再打开反向 Ajax 等待推送。
 * <ul>
 * <li>接收人为 {@value #ALL_USER_ID} 时推送给全部登录用户的页面；</li>
 * <li>接收人为空而有分组(groupId，租户ID)时推送给该租户用户的页面；</li>
 * <li>否则推送给逗号分隔的用户ID的页面；excludeSessionIds 中的脚本会话除外。</li>
 * </ul>
 * 用户没有打开的页面时消息不保留。DWR 未启动(没有 DwrServlet)时不推送。
 */
public class DwrUtil {

    private static final Logger logger = LoggerFactory.getLogger(DwrUtil.class);

    /** 表示全部在线用户的接收人ID */
    public static final String ALL_USER_ID = "JEPLUS_ALL_USER_ID";
    /** 消息没有回调方法时页面的接收方法 */
    public static final String DEFAULT_FUNCTION = "JE.receiveDwrMsg";
    /** 脚本会话中记录用户ID、租户ID的属性 */
    public static final String USER_ATTR = "userId";
    public static final String ZH_ATTR = "zhId";
    /** 在线用户缓存 */
    private static final String ONLINE_CACHE = "onlineUserCache";

    /**
     * 远程方法(dwr.xml)：把发出本次调用的页面的脚本会话记为令牌对应的登录用户的会话
     *
     * @return 令牌有效时为用户ID，否则为 null
     */
    public String onPageLoad() {
        // WebContextFactory.get() is bound to the current DWR call, so this method works only when
        // it is invoked remotely through DWR; the request and script session belong to the calling
        // page.
        WebContext webContext = WebContextFactory.get();
        String token = SecurityUserHolder.getToken(webContext.getHttpServletRequest());
        // An empty token skips the cache lookup. When no user is found, the session stays
        // untagged, so send never targets it.
        EndUser user = StringUtil.isEmpty(token) ? null : TokenUserCacheManager.getCacheValue(token);
        if (user == null) {
            return null;
        }
        ScriptSession scriptSession = webContext.getScriptSession();
        scriptSession.setAttribute(USER_ATTR, user.getUserId());
        // A user without a tenant is stored as "" rather than null, so that session never equals a
        // non-empty groupId in send.
        scriptSession.setAttribute(ZH_ATTR, StringUtil.getDefaultValue(user.getZhId(), ""));
        return user.getUserId();
    }

    /**
     * 推送消息
     */
    public static void send(DwrMsgVo msgVo) {
        // ServerContextFactory.get() returns null when DWR has not started. In that case the
        // message is dropped with only a debug log.
        ServerContext serverContext = ServerContextFactory.get();
        if (serverContext == null) {
            logger.debug("网页推送未启动，消息[" + msgVo.getTitle() + "]未推送");
            return;
        }
        final String userId = msgVo.getUserId();
        final Set<String> receivers = new HashSet<String>();
        // For the all-users marker the receiver set stays empty, because the filter accepts every
        // tagged session before it checks this set. Example: "u1, u2" gives {"u1", "u2"} after
        // trimming.
        if (StringUtil.isNotEmpty(userId) && !ALL_USER_ID.equals(userId)) {
            for (String id : userId.split(",")) {
                receivers.add(id.trim());
            }
        }
        final String groupId = msgVo.getGroupId();
        final Set<String> excludeSessions = new HashSet<String>();
        if (StringUtil.isNotEmpty(msgVo.getExcludeSessionIds())) {
            // Session IDs are split on commas without trimming, so each one must match a DWR
            // script-session ID exactly.
            excludeSessions.addAll(Arrays.asList(msgVo.getExcludeSessionIds().split(",")));
        }
        // Returning here guarantees that groupId is not empty whenever userId is empty; the filter
        // relies on this when it calls groupId.equals.
        if (StringUtil.isEmpty(userId) && StringUtil.isEmpty(groupId)) {
            return;
        }
        final String function = StringUtil.isNotEmpty(msgVo.getCallFunction()) ? msgVo.getCallFunction() : DEFAULT_FUNCTION;
        // The map is built once, and the same instance is passed to every matched session.
        final Map<String, Object> message = buildMessage(msgVo);
        // DWR runs the Runnable with ScriptSessions scoped to the sessions that the filter
        // accepts. addFunctionCall therefore queues the call only for those pages, which receive
        // it over reverse Ajax.
        Browser.withAllSessionsFiltered(serverContext, new ScriptSessionFilter() {
            @Override
            public boolean match(ScriptSession session) {
                Object sessionUser = session.getAttribute(USER_ATTR);
                // Untagged sessions (pages that never completed onPageLoad) and excluded session
                // IDs are rejected before any receiver rule is applied.
                if (sessionUser == null || excludeSessions.contains(session.getId())) {
                    return false;
                }
                // The rules apply in this order: all users, then the tenant only when no user IDs
                // are given, then the explicit ID set. A groupId is ignored whenever userId is
                // set.
                if (ALL_USER_ID.equals(userId)) {
                    return true;
                }
                if (StringUtil.isEmpty(userId)) {
                    return groupId.equals(session.getAttribute(ZH_ATTR));
                }
                // The attribute holds the user ID string written by onPageLoad, so contains
                // compares it directly with the trimmed IDs.
                return receivers.contains(sessionUser);
            }
        }, new Runnable() {
            @Override
            public void run() {
                ScriptSessions.addFunctionCall(function, message);
            }
        });
        logger.debug("推送消息[" + msgVo.getTitle() + "]已发出");
    }

    /**
     * 在线用户ID：打开了页面(脚本会话)的登录用户与在线用户缓存(onlineUserCache)中的用户
     *
     * @param zhId 租户ID，SAAS模式下只返回该租户的用户；为空时返回全部
     */
    public static Set<String> getOnlineUser(String zhId) {
        // The LinkedHashSet keeps session users first, then users found only in the cache, with
        // each ID listed once.
        Set<String> userIds = new LinkedHashSet<String>();
        ServerContext serverContext = ServerContextFactory.get();
        if (serverContext != null) {
            for (ScriptSession session : serverContext.getAllScriptSessions()) {
                Object id = session.getAttribute(USER_ATTR);
                if (id != null) {
                    userIds.add(String.valueOf(id));
                }
            }
        }
        // If the cache read fails, the error is logged and the session-based result is still
        // returned.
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
        // Tenant filtering applies only in SaaS mode with a non-empty zhId. The query is skipped
        // when nobody is online.
        if (StringUtil.isNotEmpty(zhId) && WebUtils.isSaas() && !userIds.isEmpty()) {
            userIds.retainAll(getTenantUsers(zhId));
        }
        return userIds;
    }

    private static Set<String> getTenantUsers(String zhId) {
        Set<String> userIds = new HashSet<String>();
        PCServiceTemplate pcServiceTemplate = SpringContextHolder.getBean(PCServiceTemplate.class);
        // Every user row of the tenant is loaded. Rows with a null USERID are skipped, and IDs are
        // compared as strings.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT USERID FROM JE_CORE_ENDUSER WHERE ZHID=?", new Object[]{zhId});
        for (Map row : rows) {
            Object id = row.get("USERID");
            if (id != null) {
                userIds.add(String.valueOf(id));
            }
        }
        return userIds;
    }

    private static Map<String, Object> buildMessage(DwrMsgVo msgVo) {
        // Null text fields become "" and login is false unless it is exactly TRUE, so the page
        // always sees these keys. bean and wsConfig appear only when set, and wsConfig is copied
        // into a new map. time is the push moment in epoch milliseconds.
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("title", StringUtil.getDefaultValue(msgVo.getTitle(), ""));
        message.put("context", StringUtil.getDefaultValue(msgVo.getContext(), ""));
        message.put("showConfig", StringUtil.getDefaultValue(msgVo.getShowConfig(), ""));
        message.put("batchCallFunction", StringUtil.getDefaultValue(msgVo.getBatchCallFunction(), ""));
        message.put("funcCode", StringUtil.getDefaultValue(msgVo.getFuncCode(), ""));
        message.put("login", Boolean.TRUE.equals(msgVo.getLogin()));
        if (msgVo.getBean() != null) {
            message.put("bean", msgVo.getBean());
        }
        if (msgVo.getWsConfig() != null) {
            message.put("wsConfig", new LinkedHashMap<String, Object>(msgVo.getWsConfig()));
        }
        message.put("time", System.currentTimeMillis());
        return message;
    }
}
