/*
 * Routes outgoing messages to one manager per channel. Note, RTX, email, Dwr and wx sends are
 * mostly passed straight through, sometimes with defaults filled in. Parcel, express and
 * user-message sends first turn ids into user rows through UserManager, or through a SQL fragment
 * run against JE_CORE_ENDUSER. They then either insert JE_CORE_PCMAIL or JE_SYS_OUTBOX rows
 * through serviceTemplate, or hand each user to userMsgManaer. send2User ties the channels
 * together: it sends one title and text to every user a query matches, on each requested channel
 * type code. The class holds only injected collaborators, so its methods can be called in any
 * order.
 */
package com.je.message.service;

import com.je.core.constants.message.MessageType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.LinkUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.express.service.ExpressManager;
import com.je.message.vo.DwrMsgVo;
import com.je.message.vo.EmailMsgVo;
import com.je.message.vo.NoteMsgVo;
import com.je.message.vo.RTXMsgVo;
import com.je.message.vo.WxMsgVo;
import com.je.message.vo.app.UserMsgAppInfo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Registered under the bean name pcMessageManager. Its fields are set once by injection and no
 * method changes them, so calls share no mutable state.
 */
@Component("pcMessageManager")
public class PcMessageManagerImpl implements PcMessageManager {

    @Autowired
    private DwrManager dwrManager;
    @Autowired
    private EmailManager emailManager;
    @Autowired
    private NoteManager noteManager;
    @Autowired
    private RTXManager rtxManager;
    /**
     * Used both for direct row inserts (parcel and outbox) and for the JE_CORE_ENDUSER queries
     * that pick recipients in the SQL-driven sends.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Receives the outbox row after it has been inserted, in both express paths.
     */
    @Autowired
    private ExpressManager expressManager;
    /**
     * Stores a user-message row and pushes it to the recipient; see UserMsgManagerImpl for how the
     * push channels are chosen.
     */
    @Autowired
    private UserMsgManaer userMsgManaer;
    @Autowired
    private WxMsgManager wxMsgManager;
    /**
     * Turns the id arrays of the parcel, express and user-message sends into user rows.
     */
    @Autowired
    private UserManager userManager;

    @Override
    public void sendNote(NoteMsgVo msgVo) {
        noteManager.send(msgVo);
    }

    /**
     * Unlike sendNote, hands back the DynaBean that noteManager.sendSync returns, so the caller
     * can read the result.
     */
    public DynaBean sendNoteSync(NoteMsgVo msgVo){
        return noteManager.sendSync(msgVo);
    }

    @Override
    public void sendNote(NoteMsgVo msgVo, String jtgsId) {
        noteManager.send(msgVo, jtgsId);
    }

    @Override
    public void sendNote(String phoneNumber, String context) {
        noteManager.send(phoneNumber, context);
    }

    public void sendNote(String phoneNumber, String toUserName, String toUserId, String context) {
        noteManager.send(phoneNumber, toUserName, toUserId, context);
    }

    public void sendNote(String phoneNumber, String fromUserName, String fromUserId, String toUserName, String toUserId, String context) {
        noteManager.send(phoneNumber, fromUserName, fromUserId, toUserName, toUserId, context);
    }

    public void sendRtx(RTXMsgVo msgVo) {
        rtxManager.send(msgVo);
    }

    public void sendRtx(RTXMsgVo msgVo, String jtgsId) {
        rtxManager.send(msgVo, jtgsId);
    }

    public void sendRtx(String receiveUser, String title, String context) {
        rtxManager.send(receiveUser, title, context);
    }

    public void sendRtx(String receiveUser, String title, String context, String fastType, String fromUserName, String fromDeptName, Long delayTime) {
        rtxManager.send(receiveUser, title, context, fastType, fromUserName, fromDeptName, delayTime);
    }

    public void sendEmail(EmailMsgVo msgVo) {
        emailManager.send(msgVo);
    }

    @Override
    public void sendEmail(EmailMsgVo msgVo, String jtgsId) {
        emailManager.send(msgVo, jtgsId);
    }

    /**
     * Defaults the content type to "HTML"; use the four-argument overload for any other type. The
     * email branch of send2User goes through here, so its text is always sent as HTML.
     */
    public void sendEmail(String receiveEmail, String subject, String context) {
        emailManager.send(receiveEmail, subject, "HTML", context);
    }

    public void sendEmail(String receiveEmail, String subject, String contextType, String context) {
        emailManager.send(receiveEmail, subject, contextType, context);
    }

    public void sendEmail(String receiveEmail, String subject, String contextType, String context, List<String> fileNames, List<String> addresses) {
        emailManager.send(receiveEmail, subject, contextType, context, fileNames, addresses);
    }

    @Override
    public void sendDwr(String userId, String title, String context) {
        dwrManager.sendMsg(userId, title, context);
    }

    @Override
    public void sendDwr(String userId, String title, String context, String funcCode, String showType, String whereSql, String pkValue) {
        String linkStr = "";
        // showType must be non-null because equals is called on it. "form" builds a link that
        // opens one record by pkValue; any other value builds a grid link filtered by whereSql,
        // and pkValue is then unused.
        if (showType.equals("form")) {
            linkStr = LinkUtils.getOpenFuncForm(funcCode, pkValue, "处理！");
        } else {
            linkStr = LinkUtils.getOpenFuncGrid(funcCode, whereSql, "处理！");
        }
        // The link is appended right after context with no separator. An empty link leaves context
        // as it was.
        if (StringUtil.isNotEmpty(linkStr)) {
            context = context + linkStr;
        }

        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context);
        // funcCode is set on the vo as well as being built into the link text.
        msgVo.setFuncCode(funcCode);
        dwrManager.sendMsg(msgVo);
    }

    public void sendDwr(String userId, String title, String showConfig, Map<String, Object> bean) {
        dwrManager.sendMsg(userId, title, showConfig, bean);
    }

    public void sendDwr(String userId, String title, String context, String callFunction, String batchCallFunction) {
        dwrManager.sendMsg(userId, title, context, callFunction, batchCallFunction);
    }

    public void sendDwr(String userId, String title, String showConfig, String callFunction, String batchCallFunction, Map<String, Object> bean) {
        dwrManager.sendMsg(userId, title, showConfig, callFunction, batchCallFunction, bean);
    }

    public void sendDwr(String userId, String title, String context, String callFunction, String batchCallFunction, Boolean loginHistory) {
        dwrManager.sendMsg(userId, title, context, callFunction, batchCallFunction, loginHistory);
    }

    public void sendDwr(String userId, String title, String showConfig, String callFunction, String batchCallFunction, Boolean loginHistory, Map<String, Object> bean) {
        dwrManager.sendMsg(userId, title, showConfig, callFunction, batchCallFunction, loginHistory, bean);
    }

    @Override
    public void sendParcel(String title, String context, String userId) {
        // Wraps the single id in a one-element array, so single and bulk parcel sends share one
        // path.
        sendParcel(title, context, new String[]{userId});
    }

    public void sendParcel(String title, String context, String[] userIds) {

        // The id array goes through StringUtil.buildSplitString with "," to make the single
        // argument that getUserByIds takes. Null entries in the result are skipped below.
        List<DynaBean> users = this.userManager.getUserByIds(StringUtil.buildSplitString(userIds, ","));

        for (DynaBean user : users) {

            if (user != null) {
                // Builds one unread row per user (PCMAIL_ISLOOK "0") stamped with the current
                // time. $PK_CODE$ is set to the table's id column name.
                DynaBean pcMail = new DynaBean("JE_CORE_PCMAIL", false);
                pcMail.set("$PK_CODE$", "JE_CORE_PCMAIL_ID");
                pcMail.set("PCMAIL_TITLE", title);
                pcMail.set("PCMAIL_ISLOOK", "0");
                pcMail.set("PCMAIL_CONTEXT", context);
                pcMail.set("PCMAIL_DOTIME", DateUtils.formatDateTime(new Date()));
                pcMail.set("PCMAIL_USERID", user.getStr("USERID"));
                pcMail.set("PCMAIL_USERCODE", user.getStr("USERCODE"));
                pcMail.set("PCMAIL_USERNAME", user.getStr("USERNAME"));
                // Called before insert here and in sendExpress. sendSystemExpress does not call it
                // and instead sets the SY_CREATE* fields itself from the system user.
                serviceTemplate.buildModelCreateInfo(pcMail);
                serviceTemplate.insert(pcMail);
            }
        }
    }

    public void sendExpress(String title, String context, String userId, Boolean receipt) {
        sendExpress(title, context, new String[]{userId}, receipt);
    }

    public void sendExpress(String title, String context, String[] userIds, Boolean receipt) {
        List<DynaBean> users = this.userManager.getUserByIds(StringUtil.buildSplitString(userIds, ","));
        // If no user rows come back, nothing is inserted and expressManager is not called.
        if (users.size() <= 0) {
            return;
        }
        // Names and codes come from the returned rows in the order they were returned.
        // OUTBOX_RECEIVE_ID below is built from the caller's userIds array instead.
        String[] userNames = new String[users.size()];
        String[] userCodes = new String[users.size()];
        for (Integer i = 0; i < users.size(); i++) {
            DynaBean user = users.get(i);
            userNames[i] = user.getStr("USERNAME");
            userCodes[i] = user.getStr("USERCODE");
        }

        DynaBean outBox = new DynaBean("JE_SYS_OUTBOX", false);
        outBox.set("$PK_CODE$", "JE_SYS_OUTBOX_ID");
        outBox.set("OUTBOX_SEND", "0");
        outBox.set("OUTBOX_TYPE", "OUTBOX");
        outBox.set("SY_ORDERINDEX", 0);
        outBox.set("OUTBOX_RECEIVE_NAME", StringUtil.buildSplitString(userNames, ","));
        outBox.set("OUTBOX_RECEIVE_CODE", StringUtil.buildSplitString(userCodes, ","));
        outBox.set("OUTBOX_RECEIVE_ID", StringUtil.buildSplitString(userIds, ","));
        outBox.set("OUTBOX_SUBJECT", title);
        // Context is HTML-escaped before storage, so "<b>" is stored as "&lt;b&gt;". A null or
        // empty context is stored unchanged.
        if (StringUtil.isNotEmpty(context)) {
            context = HtmlUtils.htmlEscape(context);
        }
        outBox.set("OUTBOX_CONTEXT", context);
        // receipt is unboxed here, so it must not be null. true stores code "1" with name "是";
        // false stores "0" with "否".
        if (receipt) {
            outBox.set("OUTBOX_CKHZ_CODE", "1");
            outBox.set("OUTBOX_CKHZ_NAME", "是");
        } else {
            outBox.set("OUTBOX_CKHZ_CODE", "0");
            outBox.set("OUTBOX_CKHZ_NAME", "否");
        }
        serviceTemplate.buildModelCreateInfo(outBox);
        // The bean that insert returns replaces the built one, so expressManager gets the row as
        // stored.
        outBox = serviceTemplate.insert(outBox);
        expressManager.send(outBox, false);
    }

    public void sendSystemExpress(String title, String context, String userId) {
        sendSystemExpress(title, context, new String[]{userId});
    }

    /**
     * Builds the same outbox row as sendExpress, with the receipt always off. The creator fields
     * come from SecurityUserHolder.getSystem() rather than from buildModelCreateInfo.
     */
    public void sendSystemExpress(String title, String context, String[] userIds) {
        List<DynaBean> users = this.userManager.getUserByIds(StringUtil.buildSplitString(userIds, ","));
        if (users.size() <= 0) {
            return;
        }
        String[] userNames = new String[users.size()];
        String[] userCodes = new String[users.size()];
        for (Integer i = 0; i < users.size(); i++) {
            DynaBean user = users.get(i);
            userNames[i] = user.getStr("USERNAME");
            userCodes[i] = user.getStr("USERCODE");
        }
        // The system user supplies the code, id and name written into SY_CREATEUSER,
        // SY_CREATEUSERID and SY_CREATEUSERNAME below. SY_CREATETIME is the current time.
        EndUser systemUser = SecurityUserHolder.getSystem();
        DynaBean outBox = new DynaBean("JE_SYS_OUTBOX", false);
        outBox.set("$PK_CODE$", "JE_SYS_OUTBOX_ID");
        outBox.set("OUTBOX_SEND", "0");
        outBox.set("OUTBOX_TYPE", "OUTBOX");
        outBox.set("SY_ORDERINDEX", 0);
        outBox.set("OUTBOX_RECEIVE_NAME", StringUtil.buildSplitString(userNames, ","));
        outBox.set("OUTBOX_RECEIVE_CODE", StringUtil.buildSplitString(userCodes, ","));
        outBox.set("OUTBOX_RECEIVE_ID", StringUtil.buildSplitString(userIds, ","));
        outBox.set("OUTBOX_SUBJECT", title);
        if (StringUtil.isNotEmpty(context)) {
            context = HtmlUtils.htmlEscape(context);
        }
        outBox.set("OUTBOX_CONTEXT", context);
        outBox.set("OUTBOX_CKHZ_CODE", "0");
        outBox.set("OUTBOX_CKHZ_NAME", "否");
        outBox.setStr("SY_CREATEUSER", systemUser.getUserCode());
        outBox.setStr("SY_CREATEUSERID", systemUser.getUserId());
        outBox.setStr("SY_CREATEUSERNAME", systemUser.getUsername());
        outBox.setStr("SY_CREATETIME", DateUtils.formatDateTime(new Date()));
        outBox = serviceTemplate.insert(outBox);
        expressManager.send(outBox, false);
    }

    /**
     * For each user row, stores a "MSG" user message with type name "消息" and an empty pkValue. It
     * then sends a Dwr message with empty context that names JE.updateMessageCount as both
     * callFunction and batchCallFunction.
     */
    public void sendUserMsg(String title, String countext, String[] userIds, List<UserMsgAppInfo> userMsgAppInfos) {

        List<DynaBean> users = this.userManager.getUserByIds(StringUtil.buildSplitString(userIds, ","));

        for (DynaBean user : users) {
            userMsgManaer.sendMsg(user.getStr("USERNAME"), user.getStr("USERID"), title, countext, "MSG", "消息", "", userMsgAppInfos);
            dwrManager.sendMsg(user.getStr("USERID"), title, "", "JE.updateMessageCount", "JE.updateMessageCount");
        }
    }

    public void sendUserMsg4Sql(String title, String countext, String whereSql, List<UserMsgAppInfo> userMsgAppInfos) {
        // A null or empty whereSql becomes "" before the leading space is added, so selectList
        // always gets a non-null fragment.
        if (StringUtil.isEmpty(whereSql)) {
            whereSql = "";
        }
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " " + whereSql);
        for (DynaBean user : users) {
            userMsgManaer.sendMsg(user.getStr("USERNAME"), user.getStr("USERID"), title, countext, "MSG", "消息", "", userMsgAppInfos);
            dwrManager.sendMsg(user.getStr("USERID"), title, "", "JE.updateMessageCount", "JE.updateMessageCount");
        }
    }

    /**
     * Uses the six-argument sendMsg, which looks up the user and the type name again, and sends no
     * Dwr message, unlike the four-argument overload.
     */
    public void sendUserMsg4Sql(String title, String context, String whereSql, String type, List<UserMsgAppInfo> userMsgAppInfos) {
        if (StringUtil.isEmpty(whereSql)) {
            whereSql = "";
        }
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " " + whereSql);
        for (DynaBean user : users) {
            userMsgManaer.sendMsg(user.getStr("USERID"), title, context, type, "", userMsgAppInfos);
        }
    }

    @Override
    public void sendUserMsg(String userId, String title, String context, String type, List<UserMsgAppInfo> userMsgAppInfos) {
        userMsgManaer.sendMsg(userId, title, context, type, "", userMsgAppInfos);
    }

    /**
     * @param type 对应的消息类型CODE
     */
    @Override
    public void sendUserMsg(String username, String userId, String title, String content, String type, String typeName, String pkValue, List<UserMsgAppInfo> userMsgAppInfos) {
        userMsgManaer.sendMsg(username, userId, title, content, type, typeName, pkValue, userMsgAppInfos);
    }

    public void sendDwr(DwrMsgVo msgVo) {
        dwrManager.sendMsg(msgVo);
    }

    /**
     * userSql goes to selectList as given, with no blank check and no leading space. Each matched
     * user is then sent the message on every type code in types, in array order.
     */
    public void send2User(String title, String context, String userSql, String[] types) {

        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", userSql);
        String userId, username, phoneNum, email, rtxNum;
        for (DynaBean user : users) {
            userId = user.getStr("USERID");
            username = user.getStr("USERNAME");
            phoneNum = user.getStr("PHONE");
            email = user.getStr("COMPANYEMAIL");
            rtxNum = user.getStr("RTXID");
            // Note, RTX and email are skipped when the user's PHONE, RTXID or COMPANYEMAIL is
            // empty. Dwr, parcel, express and user-message sends need no such field, and codes
            // that match no branch are ignored. For example, types {NOTE, DWR} for a user without
            // PHONE gives only a Dwr message.
            for (String type : types) {
                if (MessageType.NOTE.equals(type)) {
                    if (StringUtil.isNotEmpty(phoneNum)) {
                        sendNote(phoneNum, username, userId, context);
                    }
                } else if (MessageType.RTX.equals(type)) {
                    if (StringUtil.isNotEmpty(rtxNum)) {
                        sendRtx(rtxNum, title, context);
                    }
                } else if (MessageType.EMAIL.equals(type)) {
                    if (StringUtil.isNotEmpty(email)) {
                        sendEmail(email, title, context);
                    }
                } else if (MessageType.DWR.equals(type)) {
                    sendDwr(userId, title, context);
                } else if (MessageType.PARCEL.equals(type)) {
                    // The parcel, express and user-message branches pass only userId, so their
                    // overloads load the user again by id.
                    sendParcel(title, context, userId);
                } else if (MessageType.EXPRESS.equals(type)) {
                    // Express from send2User always goes without a receipt request.
                    sendExpress(title, context, userId, false);
                } else if (MessageType.USERMSG.equals(type)) {
                    // A null app-info list leaves USERMSG_APPINFO unset on the stored row.
                    sendUserMsg(title, context, new String[]{userId}, null);
                }
            }
        }
    }

    public void sendWx(WxMsgVo msgVo) {
        wxMsgManager.send(msgVo);
    }

    public void sendWxSync(WxMsgVo msgVo) {
        wxMsgManager.send(msgVo);
    }


    @Override
    public void sendWx(WxMsgVo msgVo, String jtgsId) {
        wxMsgManager.send(msgVo, jtgsId);
    }

    /**
     * These wx helpers take recipients as one userIds string and forward every argument unchanged
     * to wxMsgManager.
     */
    public void sendWxWz(String userIds, String context) {
        wxMsgManager.sendWz(userIds, context);
    }

    public void sendWxTw(String userIds, String twType, String title, String context, String picPath, String author, String description, String sourceUrl) {
        wxMsgManager.sendTw(userIds, twType, title, context, picPath, author, description, sourceUrl);
    }

    public void sendWxTp(String userIds, String filePath) {
        wxMsgManager.sendTp(userIds, filePath);
    }

    public void sendWxYy(String userIds, String filePath) {
        wxMsgManager.sendYy(userIds, filePath);
    }

    public void sendWxSp(String userIds, String filePath, String title, String description) {
        wxMsgManager.sendSp(userIds, filePath, title, description);
    }

    public void sendWxWj(String userIds, String filePath) {
        wxMsgManager.sendWj(userIds, filePath);
    }

}
