/*
 * Stores one JE_SYS_USERMSG row per call and then pushes a notice to the recipient through
 * PortalManager. Both sendMsg overloads build the same unread row, stamped with the current time.
 * They differ only in where the recipient name and type name come from. The six-argument form
 * looks them up by userId and by the type code in the JE_CORE_MSGTYPE dictionary; the
 * eight-argument form takes them from the caller. The push always carries "MSG" and may add one
 * more channel chosen from the type code.
 */
package com.je.message.service;

import com.je.core.constants.push.PushAct;
import com.je.core.entity.QueryInfo;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.dd.vo.DictionaryItemVo;
import com.je.message.vo.app.UserMsgAppInfo;
import com.je.portal.service.PortalManager;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("userMsgManaer")
public class UserMsgManagerImpl implements UserMsgManaer {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private DictionaryManager dictionaryManager;
    @Autowired
    private PortalManager portalManager;
    @Autowired
    private UserManager userManager;

    @Override
    public DynaBean sendMsg(String userId, String title, String content, String type, String pkValue, List<UserMsgAppInfo> userMsgAppInfos) {
        JsonAssist jsonAssist = JsonAssist.getInstance();
        // getUserById must find the user, because its USERNAME is read below without a null check.
        DynaBean user = this.userManager.getUserById(userId);
        List<DictionaryItemVo> items = this.dictionaryManager.getDicList("JE_CORE_MSGTYPE", new QueryInfo(), false);
        // The display name is looked up for the type code; both the code and the name are stored
        // on the row.
        String itemName = this.dictionaryManager.getItemNameByCode(items, type);

        DynaBean userMsg = new DynaBean("JE_SYS_USERMSG", false);
        userMsg.set("$PK_CODE$", "JE_SYS_USERMSG_ID");
        userMsg.set("USERMSG_JSR_ID", userId);
        userMsg.set("USERMSG_JSR_NAME", user.getStr("USERNAME"));
        userMsg.set("USERMSG_MSGTYPE_CODE", type);
        userMsg.set("USERMSG_MSGTYPE_NAME", itemName);
        userMsg.set("USERMSG_JSSJ", DateUtils.formatDateTime(new Date()));
        userMsg.set("USERMSG_BT", title);
        userMsg.set("USERMSG_NR", content);
        userMsg.set("USERMSG_YD", "0");
        userMsg.set("USERMSG_YW_ID", pkValue);

        // The app infos are serialized with buildListPageJson, using the list size as the count. A
        // null list leaves the column unset, while an empty list is still serialized with a count
        // of 0.
        if (userMsgAppInfos != null) {
            userMsg.set("USERMSG_APPINFO", jsonAssist.buildListPageJson(new Long(userMsgAppInfos.size()), userMsgAppInfos, new String[]{}, false));
        }
        serviceTemplate.buildModelCreateInfo(userMsg);
        serviceTemplate.insert(userMsg);

        // pushTypes and pushActs are parallel lists: entry i of one pairs with entry i of the
        // other, so every add must be made in pairs.
        List<String> pushTypes = new ArrayList<String>();
        List<String> pushActs = new ArrayList<String>();

        pushTypes.add("MSG");
        pushActs.add(PushAct.ALL);
        // Only PZ is matched ignoring case; BUBBLE and TRANSACTION must match exactly. For
        // example, "pz" gives types [MSG, POSTIL], while "bubble" gives just [MSG]. The act is ALL
        // in every case.
        if ("PZ".equalsIgnoreCase(type)) {
            pushTypes.add("POSTIL");
            pushActs.add(PushAct.ALL);
        } else if ("BUBBLE".equals(type)) {
            pushTypes.add("BUBBLE");
            pushActs.add(PushAct.ALL);
        } else if ("TRANSACTION".equals(type)) {
            pushTypes.add("TRANSACTION");
            pushActs.add(PushAct.ALL);
        }

        // The push comes after the insert, so if the insert throws, no push is sent.
        portalManager.push(userId, ArrayUtils.getArray(pushTypes), ArrayUtils.getArray(pushActs));
        return userMsg;
    }

    @Override
    public DynaBean sendMsg(String username, String userId, String title, String content, String type, String typeName, String pkValue, List<UserMsgAppInfo> userMsgAppInfos) {
        JsonAssist jsonAssist = JsonAssist.getInstance();

        DynaBean userMsg = new DynaBean("JE_SYS_USERMSG", false);
        userMsg.set("$PK_CODE$", "JE_SYS_USERMSG_ID");
        userMsg.set("USERMSG_JSR_ID", userId);
        userMsg.set("USERMSG_JSR_NAME", username);
        userMsg.set("USERMSG_MSGTYPE_CODE", type);
        userMsg.set("USERMSG_MSGTYPE_NAME", typeName);
        userMsg.set("USERMSG_JSSJ", DateUtils.formatDateTime(new Date()));
        userMsg.set("USERMSG_BT", title);
        userMsg.set("USERMSG_NR", content);
        userMsg.set("USERMSG_YD", "0");
        userMsg.set("USERMSG_YW_ID", pkValue);

        if (userMsgAppInfos != null) {
            userMsg.set("USERMSG_APPINFO", jsonAssist.buildListPageJson(new Long(userMsgAppInfos.size()), userMsgAppInfos, new String[]{}, false));
        }
        serviceTemplate.buildModelCreateInfo(userMsg);
        // Keeps the bean that insert returns, and that bean is what the caller gets back.
        userMsg = serviceTemplate.insert(userMsg);

        List<String> pushTypes = new ArrayList<String>();
        List<String> pushActs = new ArrayList<String>();

        // Push channels follow the same type-code rules as the six-argument overload.
        pushTypes.add("MSG");
        pushActs.add(PushAct.ALL);
        if ("PZ".equalsIgnoreCase(type)) {
            pushTypes.add("POSTIL");
            pushActs.add(PushAct.ALL);
        } else if ("BUBBLE".equals(type)) {
            pushTypes.add("BUBBLE");
            pushActs.add(PushAct.ALL);
        } else if ("TRANSACTION".equals(type)) {
            pushTypes.add("TRANSACTION");
            pushActs.add(PushAct.ALL);
        }

        portalManager.push(userId, ArrayUtils.getArray(pushTypes), ArrayUtils.getArray(pushActs));

        return userMsg;
    }
}
