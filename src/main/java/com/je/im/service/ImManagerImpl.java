/*
 * Reacts to user add, update and delete events, and to a tenant-wide sync, by calling
 * OnlineUserCache.deleteKey for user IDs that are deleted, disabled or invalid. Adding a user runs
 * the same check as updating one. The only shared state is the injected PCServiceTemplate, and
 * only doSyncUser uses it, to query JE_CORE_ENDUSER.
 */
package com.je.im.service;

import com.je.cache.service.rbac.OnlineUserCache;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 即时通讯人员同步。即时通讯端的通讯录由 /rbac/im 从视图 JE_CORE_VDEPTUSER_IM 读取，人员的增改随人员表生效；
 * 本端要同步的是在线状态（onlineUserCache，由即时通讯端经 /rbac/im/updateOnLionUser 报告）：
 * 被删除、禁用（STATUS=0）或失效（VALID=0）的人员不再在线。
 */
@Component("imManager")
public class ImManagerImpl implements ImManager {

    private PCServiceTemplate pcServiceTemplate;

    @Override
    public void addUser4Im(DynaBean user) {
        updateUser4Im(user);
    }

    @Override
    public void updateUser4Im(DynaBean user) {
        // Either flag equal to the string "0" is enough. A null user, or any other flag values,
        // leaves the cache untouched.
        if (user != null && ("0".equals(user.getStr("STATUS")) || "0".equals(user.getStr("VALID")))) {
            OnlineUserCache.deleteKey(user.getStr("USERID"));
        }
    }

    @Override
    public void deleteUser4Im(String userIds) {
        if (StringUtil.isNotEmpty(userIds)) {
            // Each ID is trimmed, so "a, b" removes a and b. An empty slot such as in "a,,b" is
            // still passed on as an empty key.
            for (String userId : userIds.split(",")) {
                OnlineUserCache.deleteKey(userId.trim());
            }
        }
    }

    /**
     * 租户（zhId 为空时全部）中已禁用或失效的人员下线
     */
    @Override
    public void doSyncUser(String zhId) {
        String sql = "SELECT USERID FROM JE_CORE_ENDUSER WHERE (STATUS='0' OR VALID='0')";
        Object[] params = new Object[0];
        // With no tenant ID the query covers every tenant. With one, the added placeholder and the
        // one-element params array stay in step.
        if (StringUtil.isNotEmpty(zhId)) {
            sql += " AND ZHID=?";
            params = new Object[]{zhId};
        }
        for (Map row : pcServiceTemplate.queryMapBySql(sql, params)) {
            OnlineUserCache.deleteKey(String.valueOf(row.get("USERID")));
        }
    }

    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }
}
