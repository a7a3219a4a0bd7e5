/*
 * Exposes POST endpoints under /je/message/message that turn servlet request parameters into
 * per-channel message objects and pass each one to an injected manager or to a utility singleton
 * for delivery. Most handlers follow the same path: read parameters, attach the user from
 * SecurityUserHolder, make one send call, then write a JSON reply through toWrite and the
 * inherited jsonBuilder. Only sendNoteMsg and the note and RTX branches of sendMsg look at a
 * delivery result before replying. The other handlers that reply report success once the send call
 * returns. sendRtx, sendDwr, sendEmail and sendNote send fixed values and write no reply.
 */
package com.je.message.controller;

import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DdMsgManager;
import com.je.message.service.DwrManager;
import com.je.message.service.EmailManager;
import com.je.message.service.GtMsgManager;
import com.je.message.service.NoteManager;
import com.je.message.service.RTXManager;
import com.je.message.service.UserMsgManaer;
import com.je.message.service.WxMsgManager;
import com.je.message.util.EmailUtil;
import com.je.message.util.NoteUtil;
import com.je.message.vo.DdMsgVo;
import com.je.message.vo.DwrMsgVo;
import com.je.message.vo.EmailInfoVo;
import com.je.message.vo.EmailMsgVo;
import com.je.message.vo.NoteMsgVo;
import com.je.message.vo.RTXMsgVo;
import com.je.message.vo.WxMsgVo;
import com.je.message.vo.app.PayloadInfo;
import com.je.message.vo.app.UserMsgAppInfo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import rtx.RTXSvrApi;

/**
 * Spring MVC controller whose handlers take a MethodArgument, which carries the request, the
 * response and parsed values such as getType, getValue and getPkValue. It reads the user table
 * through the inherited serviceTemplate in sendSys and sendDdMsg.
 */
@Controller
@RequestMapping(value = "/je/message/message")
public class MessageController extends AbstractDynaController {
    /**
     * Channel managers injected by Spring. Each handler below calls at most one of them. The rest
     * use EmailUtil, NoteUtil or RTXSvrApi directly.
     */
    @Autowired
    private RTXManager rtxManager;
    @Autowired
    private DwrManager dwrManager;
    @Autowired
    private EmailManager emailManager;
    @Autowired
    private NoteManager noteManager;
    @Autowired
    private UserMsgManaer userMsgManaer;
    @Autowired
    private GtMsgManager gtMsgManager;
    @Autowired
    private WxMsgManager wxMsgManager;
    @Autowired
    private DdMsgManager ddMsgManager;

    @ResponseBody
    @RequestMapping(value = {"/sendSys"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendSys(MethodArgument param) {
        // Sends the request text "context" as a system notice through the DWR manager. The
        // recipients depend on whether WebUtils.isSaas() is true.
        HttpServletRequest request = param.getRequest();
        String context = request.getParameter("context");

        // Staying null is the signal read at the branch below that the deployment is not SaaS, so
        // a single broadcast is sent instead of one message per user.
        Set<String> companyUserIds = null;
        if (WebUtils.isSaas()) {
            companyUserIds = new HashSet<String>();
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            // Selects rows of JE_CORE_ENDUSER with STATUS '1' whose ZHID equals the current user's
            // getZhId(). Only the USERID column is used afterwards.
            List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND STATUS='1' AND ZHID='" + currentUser.getZhId() + "'", "USERID,USERNAME,USERCODE");
            for (DynaBean u : users) {
                // The HashSet drops repeated USERID values, so no user gets the notice twice from
                // duplicate rows.
                companyUserIds.add(u.getStr("USERID"));
            }
        }
        // This all-users message is built on every call but sent only in the non-SaaS branch. In
        // SaaS mode it serves only as the holder of wsConfig.
        DwrMsgVo msgVo = new DwrMsgVo("JEPLUS_ALL_USER_ID", "系统通知", context);
        msgVo.setLoginHistory(false);
        // One JSONObject instance is shared by the broadcast message and by every per-user
        // message. "see" and "read" start as "0" for each recipient.
        JSONObject wsConfig = new JSONObject();
        wsConfig.put("type", "msg");
        wsConfig.put("msg", context);
        wsConfig.put("title", "系统通知");
        wsConfig.put("see", "0");
        wsConfig.put("read", "0");
        msgVo.setWsConfig(wsConfig);
        if (companyUserIds != null) {
            // One message per collected user ID. For example, three active rows with distinct
            // USERIDs lead to three dwrManager.sendMsg calls.
            for (String companyUserId : companyUserIds) {
                DwrMsgVo userMsgVo = new DwrMsgVo(companyUserId, "系统通知", context);
                userMsgVo.setLoginHistory(false);
                userMsgVo.setWsConfig(wsConfig);
                dwrManager.sendMsg(userMsgVo);
            }
        } else {
            dwrManager.sendMsg(msgVo);
        }
        toWrite(this.jsonBuilder.returnSuccessJson("\"已通知在线人员!\""), param.getRequest(), param.getResponse());
    }

    @ResponseBody
    @RequestMapping(value = {"/testSendMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void testSendMsg(MethodArgument param) {
        // Sends a test email using server settings taken from the request rather than from stored
        // configuration. "value" is the recipient.
        HttpServletRequest request = param.getRequest();
        String value = param.getValue();
        String context = request.getParameter("context");
        String type = request.getParameter("type");

        try {
            // Any type other than "email" returns here without writing a response.
            if (!"email".equals(type)) {
                return;
            }
            if (!StringUtil.isEmpty(value)) {
                String JE_SYS_EMAIL_SERVERHOST = request.getParameter("JE_SYS_EMAIL_SERVERHOST");
                String JE_SYS_EMAIL_SERVERPORT = request.getParameter("JE_SYS_EMAIL_SERVERPORT");
                String JE_SYS_EMAIL_USERNAME = request.getParameter("JE_SYS_EMAIL_USERNAME");
                String JE_SYS_EMAIL_PASSWORD = request.getParameter("JE_SYS_EMAIL_PASSWORD");
                String JE_SYS_EMAIL_SERVERVALIDATE = request.getParameter("JE_SYS_EMAIL_SERVERVALIDATE");

                EmailInfoVo infoVo = new EmailInfoVo();
                infoVo.setAddress(JE_SYS_EMAIL_USERNAME);
                infoVo.setPassword(JE_SYS_EMAIL_PASSWORD);
                infoVo.setSmtp(JE_SYS_EMAIL_SERVERHOST);
                // A missing or non-numeric port makes parseInt throw NumberFormatException. The
                // catch below wraps it as a PlatformException.
                infoVo.setSendPort(Integer.parseInt(JE_SYS_EMAIL_SERVERPORT));
                infoVo.setSendAuth(JE_SYS_EMAIL_SERVERVALIDATE);

                // The recipient is wrapped as a one-element JSON array string. For value "u1", the
                // EmailMsgVo receives [{"code":"u1","text":"接受者"}].
                JSONObject email = new JSONObject();
                email.put("code", value);
                email.put("text", "接受者");

                EmailMsgVo msgVo = new EmailMsgVo("[" + email.toString() + "]", "测试邮件发送", "HTML", context);
                msgVo.setCurrentUser(SecurityUserHolder.getCurrentUser());
                // Sending happens synchronously through the EmailUtil singleton, so SMTP failures
                // reach the catch block instead of producing the success reply.
                EmailUtil.getInstance().sendEmail(msgVo, infoVo);

                toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功!\""), param.getRequest(), param.getResponse());
                return;
            }
            // Reached when the type is "email" but value is empty. The client gets a failure
            // asking for an address.
            toWrite(this.jsonBuilder.returnFailureJson("\"请输入邮箱!\""), param.getRequest(), param.getResponse());
            return;
        } catch (Exception e) {
            // Every exception from this method, including the parse error above, is rethrown with
            // the email test-send error code and the request attached.
            throw new PlatformException("邮箱测试发送异常", PlatformExceptionEnum.JE_MESSAGE_EMAIL_TESTSEND_ERROR, request, e);
        }
    }

    @ResponseBody
    @RequestMapping(value = {"/sendRtx"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendRtx() {
        // Sends fixed test content to a fixed RTX user with a delay of 0 and writes no response
        // body.
        this.rtxManager.send("demo_user", "测试<font color=red>发送</font>", "[oa|http://www.intranet.example]", "1", "", "", new Long(0L));
    }

    @ResponseBody
    @RequestMapping(value = {"/msgVo"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendDwr() {
        // Sends a test DWR message to the logged-in user only. The endpoint is mapped at /msgVo,
        // not /sendDwr.
        DwrMsgVo msgVo = new DwrMsgVo(SecurityUserHolder.getCurrentUser().getUserId(), "测试DWR", "内容");
        this.dwrManager.sendMsg(msgVo);
    }

    @ResponseBody
    @RequestMapping(value = {"/sendEmail"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendEmail() {
        // Both lists are empty, so the test email carries no attachments and no extra addresses.
        List<String> fileNames = new ArrayList<String>();
        List<String> addresses = new ArrayList<String>();
        this.emailManager.send("recipient@mail.example", "测试邮件", "HTML", "内容<font color=red>内容</font>真实!", fileNames, addresses);
    }

    @ResponseBody
    @RequestMapping(value = {"/sendNote"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendNote() {
        // Sends a fixed SMS to a fixed number through NoteManager. Nothing is returned to the
        // client.
        this.noteManager.send("13000000000", "测试短信发送!");
    }

    @ResponseBody
    @RequestMapping(value = {"/sendMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendMsg(MethodArgument param) {
        // Type and value come from MethodArgument rather than request parameters. Value is the
        // target (an email address, phone number or RTX user) for the chosen channel.
        String type = param.getType();
        String value = param.getValue();
        HttpServletRequest request = param.getRequest();
        String context = request.getParameter("context");
        try {
            if ("email".equals(type)) {
                EmailMsgVo msgVo = new EmailMsgVo(value, "调试邮件发送", "HTML", context);
                // Passes null where testSendMsg passes a request-built EmailInfoVo.
                EmailUtil.getInstance().sendEmail(msgVo, null);
                toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功!\""), param.getRequest(), param.getResponse());
            } else if ("note".equals(type)) {
                NoteUtil noteUtil = NoteUtil.getInstance();
                // The text goes through formatSendText before sending. sendNote returns a positive
                // number on success, and a zero or negative code is turned into a message by
                // formatSendError.
                String sendContext = noteUtil.formatSendText(context);
                Integer result = noteUtil.sendNote(value, sendContext, "");
                if (result.intValue() > 0) {
                    toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功!\""), param.getRequest(), param.getResponse());
                } else {
                    toWrite(this.jsonBuilder.returnFailureJson("\"" + noteUtil.formatSendError(result) + "\""), param.getRequest(), param.getResponse());
                }
            } else if ("rtx".equals(type)) {
                // A fresh RTXSvrApi is created per request. Server IP and port come from the
                // system variables JE_SYS_RTXIP and JE_SYS_RTXPORT, and a non-numeric port throws
                // inside the try.
                RTXSvrApi rtxApi = new RTXSvrApi();
                if (rtxApi.Init()) {
                    RTXMsgVo msgVo = new RTXMsgVo(value, "调试RTX发送", context);
                    rtxApi.setServerIP(WebUtils.getSysVar("JE_SYS_RTXIP"));
                    rtxApi.setServerPort(Integer.parseInt(WebUtils.getSysVar("JE_SYS_RTXPORT")));
                    Integer result = rtxApi.sendNotify(msgVo.getRtxUser(), msgVo.getTitle(), context.toString(), msgVo.getFastType(), msgVo.getDelayTime().toString());
                    // sendNotify returns 0 for success. Any other value is shown to the client as
                    // an RTX error code.
                    if (result.intValue() != 0) {
                        toWrite(this.jsonBuilder.returnFailureJson("\"RTX错误代码：" + result + "\""), param.getRequest(), param.getResponse());
                    } else {
                        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功!\""), param.getRequest(), param.getResponse());
                    }
                    // UnInit is called in both the success and the failed-Init branches, after the
                    // reply is chosen.
                    rtxApi.UnInit();
                } else {
                    rtxApi.UnInit();
                    toWrite(this.jsonBuilder.returnFailureJson("\"RTX服务初始失败!\""), param.getRequest(), param.getResponse());
                }
            }
            // A type that matches none of the three branches returns without writing a response.
            return;
        } catch (Exception e) {
            throw new PlatformException("消息服务测试发送异常", PlatformExceptionEnum.JE_MESSAGE_ERROR, request, e);
        }
    }

    @ResponseBody
    @RequestMapping(value = {"/sendNoteMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendNoteMsg(MethodArgument param) {
        // Sends an SMS synchronously, with the logged-in user as sender, and replies according to
        // the stored log row.
        HttpServletRequest request = param.getRequest();
        String phoneNumber = request.getParameter("phoneNumber");
        String toUser = request.getParameter("toUser");
        String toUserId = request.getParameter("toUserId");
        String context = request.getParameter("context");

        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        NoteMsgVo msgVo = new NoteMsgVo(phoneNumber, currentUser.getUsername(), currentUser.getUserId(), toUser, toUserId, context);

        if (WebUtils.isSaas()) {
            // ZhId is set on the message only in SaaS mode, otherwise it keeps whatever NoteMsgVo
            // defaults to.
            msgVo.setZhId(currentUser.getZhId());
        }

        // sendSync returns the note log bean. NOTELOG_STATUS "1" means sent, and any other value
        // returns NOTELOG_FAILUREINFO, or an empty string when it is absent, as the failure text.
        DynaBean log = noteManager.sendSync(msgVo);
        if ("1".equals(log.getStr("NOTELOG_STATUS"))) {
            toWrite(this.jsonBuilder.returnSuccessJson("\"短信已发送!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(this.jsonBuilder.returnFailureJson("\"" + log.getStr("NOTELOG_FAILUREINFO", "") + "\""), param.getRequest(), param.getResponse());
        }
    }

    @ResponseBody
    @RequestMapping(value = {"/checkNoteMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void checkNoteMsg(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String context = request.getParameter("context");

        // Only validates the text and sends nothing. A non-empty string from checkSendText is the
        // error to report, and empty means the text passes.
        NoteUtil noteUtil = NoteUtil.getInstance();
        String error = noteUtil.checkSendText(context);

        if (StringUtil.isNotEmpty(error)) {
            toWrite(this.jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(this.jsonBuilder.returnSuccessJson("\"文本合法!\""), param.getRequest(), param.getResponse());
        }
    }

    //App个人通知
    @ResponseBody
    @RequestMapping(value = {"/sendUserMsg"}, method = {RequestMethod.POST})
    public void sendUserMsg(MethodArgument param) {
        // Builds a personal app notification with exactly one UserMsgAppInfo entry describing the
        // app action. It is then passed, together with the record key from getPkValue, to
        // UserMsgManaer.
        HttpServletRequest request = param.getRequest();

        String userName = request.getParameter("userName");
        String userId = request.getParameter("userId");
        String title = request.getParameter("title");
        String content = request.getParameter("content");

        String type = request.getParameter("type");
        String typeName = request.getParameter("typeName");

        String appType = request.getParameter("appType");
        String appText = request.getParameter("appText");
        String appFuncCode = request.getParameter("appFuncCode");
        String appAction = request.getParameter("appAction");
        String params = request.getParameter("params");

        // Unlike sendDwrMsg and sendGtMsg, the "params" JSON is parsed here without first testing
        // the string for emptiness.
        JSONObject paramsJson = JSONObject.fromObject(params);

        List<UserMsgAppInfo> appInfos = new ArrayList<UserMsgAppInfo>();
        UserMsgAppInfo userMsgAppInfo = new UserMsgAppInfo(appText, appType, appFuncCode, appAction, paramsJson);
        appInfos.add(userMsgAppInfo);

        userMsgManaer.sendMsg(userName, userId, title, content, type, typeName, param.getPkValue(), appInfos);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());


    }

    /**
     * 发送dwr消息
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = {"/sendDwrMsg"}, method = {RequestMethod.POST})
    public void sendDwrMsg(MethodArgument param) {
        // Forwards a fully parameterised DWR message. Every option comes from the request, and the
        // optional JSON config is parsed only when present.
        HttpServletRequest request = param.getRequest();
        String userId = request.getParameter("userId");
        request.getParameter("groupId");
        String title = request.getParameter("title");
        String context = request.getParameter("context");
        String showConfig = request.getParameter("showConfig");
        String funcCode = request.getParameter("funcCode");
        String wsConfig = request.getParameter("wsConfig");
        JSONObject wsConfigJson = null;
        // wsConfigJson stays null when the parameter is absent or empty. That null is what
        // setWsConfig receives.
        if (StringUtils.isNotEmpty(wsConfig)) {
            wsConfigJson = JSONObject.fromObject(wsConfig);
        }
        String excludeSessionIds = request.getParameter("excludeSessionIds");
        String callFunction = request.getParameter("callFunction");
        String batchCallFunction = request.getParameter("batchCallFunction");
        String loginHistory = request.getParameter("loginHistory");
        // Only the exact string "1" turns the flag on. "true", "0", or a missing parameter all
        // leave it false, and the same rule applies to "login" below.
        Boolean loginHistoryB = false;
        if ("1".equals(loginHistory)) {
            loginHistoryB = true;
        }
        String login = request.getParameter("login");
        Boolean loginB = false;
        if ("1".equals(login)) {
            loginB = true;
        }

        // The trailing map argument of the constructor is always null here.
        Map<String, Object> bean = null;
        DwrMsgVo msgVo = new DwrMsgVo(userId, title, context, showConfig, callFunction, batchCallFunction, loginHistoryB, bean);
        msgVo.setWsConfig(wsConfigJson);
        msgVo.setFuncCode(funcCode);
        msgVo.setExcludeSessionIds(excludeSessionIds);
        msgVo.setLogin(loginB);

        this.dwrManager.sendMsg(msgVo);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());
    }


    /**
     * 发送邮件消息
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = {"/sendEmailMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendEmailMsg(MethodArgument param) {
        // Packs the email fields, recipients and attachment lists into one EmailMsgVo and sends it
        // through EmailManager with the current user attached.
        HttpServletRequest request = param.getRequest();
        String receiveEmail = request.getParameter("receiveEmail");//收件人邮件
        String ms = request.getParameter("ms");//人员ID
        String cs = request.getParameter("cs");//抄送名称
        String fb = request.getParameter("fb");//密送名称
        String subject = request.getParameter("subject");//邮件主题
        String contextType = request.getParameter("contextType");//内容类型
        String context = request.getParameter("context");//邮件内容
        String faster = request.getParameter("faster");//优先级
        String replySign = request.getParameter("replySign");//回复标志
        String fileName = request.getParameter("fileNames");//附件名称
        String addresse = request.getParameter("addresses");

        // Both lists stay null rather than empty when their parameter is missing or empty. For
        // example, fileNames "a.txt,b.pdf" becomes two entries, and String.split drops trailing
        // empty pieces.
        List<String> fileNames = null;
        if (StringUtils.isNotEmpty(fileName)) {
            fileNames = new ArrayList<String>();
            String[] fileNamesz = fileName.split(",");
            for (String s : fileNamesz) {
                fileNames.add(s);
            }
        }

        List<String> addresses = null;
        if (StringUtils.isNotEmpty(addresse)) {
            addresses = new ArrayList<String>();
            String[] addressez = addresse.split(",");
            for (String s : addressez) {
                addresses.add(s);
            }
        }

        String fl = request.getParameter("fl");//分类
        String jtgsId = request.getParameter("jtgsId");

        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        // Attachments and addresses go through the constructor, while the remaining options are
        // applied through setters afterwards.
        EmailMsgVo emailMsgVo = new EmailMsgVo(receiveEmail, subject, contextType, context, fileNames, addresses);
        emailMsgVo.setMs(ms);
        emailMsgVo.setCs(cs);
        emailMsgVo.setFb(fb);
        emailMsgVo.setFaster(faster);
        emailMsgVo.setReplySign(replySign);
        emailMsgVo.setFl(fl);
        emailMsgVo.setJtgsId(jtgsId);
        emailMsgVo.setCurrentUser(currentUser);

        // The reply below is written as soon as this call returns. The method does not inspect any
        // delivery result.
        emailManager.send(emailMsgVo);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());
    }


    /**
     * 发送腾讯RTX消息
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = {"/sendRTXMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendRTXMsg(MethodArgument param) {
        // Sends an RTX message through RTXManager, with the current user and the request's sender
        // names attached.
        HttpServletRequest request = param.getRequest();
        String rtxUser = request.getParameter("rtxUser");//接收人
        String title = request.getParameter("title");//消息主题
        String context = request.getParameter("context");//内容或附件
        String fastType = request.getParameter("fastType");
        String delayTimeStr = request.getParameter("delayTime");
        // delayTime defaults to 0 when the parameter is absent. A non-numeric value makes
        // parseLong throw, and with no catch here the exception leaves the handler.
        Long delayTime = 0L;
        if (StringUtils.isNotEmpty(delayTimeStr)) {
            delayTime = Long.parseLong(delayTimeStr);
        }

        String fromUserName = request.getParameter("fromUserName");
        String fromDeptName = request.getParameter("fromDeptName");
        String jtgsId = request.getParameter("jtgsId");

        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        RTXMsgVo rtxMsgVo = new RTXMsgVo(rtxUser, title, context, fastType, fromUserName, fromDeptName, delayTime);
        rtxMsgVo.setJtgsId(jtgsId);
        rtxMsgVo.setCurrentUser(currentUser);

        rtxManager.send(rtxMsgVo);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());
    }


    /**
     * 发送个推消息
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = {"/sendGtMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendGtMsg(MethodArgument param) {
        // Sends a push message to the user IDs string as given. The optional "params" and "cfg"
        // JSON go into a PayloadInfo.
        HttpServletRequest request = param.getRequest();
        String userIds = request.getParameter("userIds");
        String title = request.getParameter("title");
        String content = request.getParameter("content");
        String type = request.getParameter("type");
        String app = request.getParameter("app");
        String onlySocket = request.getParameter("onlySocket");

        String paramsStr = request.getParameter("params");
        // Each JSON parameter is parsed only when non-empty, otherwise the PayloadInfo field is
        // set to null.
        JSONObject params = null;
        if (StringUtils.isNotEmpty(paramsStr)) {
            params = JSONObject.fromObject(paramsStr);
        }

        String cfgStr = request.getParameter("cfg");
        JSONObject _cfg = null;
        if (StringUtils.isNotEmpty(cfgStr)) {
            _cfg = JSONObject.fromObject(cfgStr);
        }

        PayloadInfo payloadInfo = new PayloadInfo();
        payloadInfo.set_cfg(_cfg);
        payloadInfo.setApp(app);
        payloadInfo.setParams(params);
        payloadInfo.setType(type);

        // onlySocket is passed as the raw request string, so how it is interpreted is left to
        // GtMsgManager.
        gtMsgManager.sendMoreMsg(userIds, title, content, onlySocket, payloadInfo);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());
    }


    /**
     * 发送微信消息
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = {"/sendWxMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendWxMsg(MethodArgument param) {
        // Builds a WxMsgVo from request fields and the current user.
        HttpServletRequest request = param.getRequest();
        String userIds = request.getParameter("userIds");
        String type = request.getParameter("type");
        String twType = request.getParameter("twType");
        String title = request.getParameter("title");
        String author = request.getParameter("author");
        String remark = request.getParameter("remark");
        String context = request.getParameter("context");
        String filePath = request.getParameter("filePath");
        String jtgsId = request.getParameter("jtgsId");
        String url = request.getParameter("url");
        String sourceUrl = request.getParameter("sourceUrl");

        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        WxMsgVo msgVo = new WxMsgVo(userIds, type, twType, title, author, remark, context, filePath);
        msgVo.setUrl(url);
        msgVo.setSourceUrl(sourceUrl);
        msgVo.setCurrentUser(currentUser);

        // jtgsId goes to the manager as a separate argument, whereas the email, RTX and DingTalk
        // handlers set it on the message object.
        wxMsgManager.send(msgVo, jtgsId);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());
    }


    /**
     * 发送钉钉消息
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = {"/sendDdMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendDdMsg(MethodArgument param) {
        // Fills a DdMsgVo from request fields, then adds form rows and buttons loaded from two
        // tables keyed by JE_CP_DDNEWS_ID.
        HttpServletRequest request = param.getRequest();

        DdMsgVo ddMsgVo = new DdMsgVo();
        ddMsgVo.setUserIds(request.getParameter("userIds"));
        ddMsgVo.setDeptIds(request.getParameter("deptIds"));
        ddMsgVo.setType(request.getParameter("type"));
        ddMsgVo.setFilePath(request.getParameter("filePath"));
        ddMsgVo.setFileName(request.getParameter("fileName"));
        ddMsgVo.setTitle(request.getParameter("title"));
        ddMsgVo.setContent(request.getParameter("content"));
        ddMsgVo.setSourceUrl(request.getParameter("sourceUrl"));
        ddMsgVo.setAuthor(request.getParameter("author"));
        ddMsgVo.setPcUrl(request.getParameter("pcUrl"));
        ddMsgVo.setMobileUrl(request.getParameter("mobileUrl"));
        ddMsgVo.setBgColor(request.getParameter("bgColor"));
        // This one ID, after StringUtil.escapeSql, is the filter for both the form query and the
        // button query below.
        String JE_CP_DDNEWS_ID = request.getParameter("JE_CP_DDNEWS_ID");

        List<OapiMessageCorpconversationAsyncsendV2Request.Form> listFrom = null;
        // Each JE_CP_OAXX row becomes one Form, with OAXX_ZDM as key and OAXX_ZDZ as value.
        // listFrom is created only on the first row, so it stays null when there are no rows.
        List<DynaBean> forms = serviceTemplate.selectList("JE_CP_OAXX", "AND JE_CP_DDNEWS_ID = '"
                + StringUtil.escapeSql(JE_CP_DDNEWS_ID) + "'");
        for (DynaBean f : forms) {
            OapiMessageCorpconversationAsyncsendV2Request.Form ff = new OapiMessageCorpconversationAsyncsendV2Request.Form();
            ff.setValue(f.getStr("OAXX_ZDZ"));
            ff.setKey(f.getStr("OAXX_ZDM"));
            if (listFrom == null) {
                listFrom = new ArrayList<OapiMessageCorpconversationAsyncsendV2Request.Form>();
            }
            listFrom.add(ff);
        }
        ddMsgVo.setListFrom(listFrom);

        ddMsgVo.setBodyTitle(request.getParameter("bodyTitle"));
        ddMsgVo.setFileCount(request.getParameter("fileCount"));
        ddMsgVo.setRichNum(request.getParameter("richNum"));
        ddMsgVo.setRichUnit(request.getParameter("richUnit"));
        ddMsgVo.setFormKey(request.getParameter("formKey"));
        ddMsgVo.setFormValue(request.getParameter("formValue"));
        ddMsgVo.setBtnOrientation(request.getParameter("btnOrientation"));

        // Like listFrom, btnJsonList is null rather than empty when no JE_CP_KKAN rows match. With
        // two matching rows it holds two buttons in query order.
        List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList = null;
        List<DynaBean> annius = serviceTemplate.selectList("JE_CP_KKAN", "AND JE_CP_DDNEWS_ID = '"
                + StringUtil.escapeSql(JE_CP_DDNEWS_ID) + "'");
        if (annius.size() >= 1) {
            btnJsonList = new ArrayList<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList>();
            for (DynaBean d : annius) {
                OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList bj = new OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList();
                bj.setTitle(d.getStr("KKAN_ANMC"));//标题
                bj.setActionUrl(d.getStr("KKAN_ANDZ"));//点击地址
                btnJsonList.add(bj);
            }
        }

        // jtgsId, the current user and the button list are set after both lookups, just before the
        // message goes to DdMsgManager.
        ddMsgVo.setJtgsId(request.getParameter("jtgsId"));
        ddMsgVo.setCurrentUser(SecurityUserHolder.getCurrentUser());
        ddMsgVo.setBtnJsonList(btnJsonList);

        ddMsgManager.send(ddMsgVo);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());
    }


    /**
     * 发送电信短信消息
     *
     * @param param
     */
    @ResponseBody
    @RequestMapping(value = {"/sendTelNoteMsg"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void sendTelNoteMsg(MethodArgument param) {
        // Unlike sendNoteMsg, the sender name and ID, ZhId and the other IDs all come from request
        // parameters. The current user is attached only through setCurrentUser.
        HttpServletRequest request = param.getRequest();
        String phoneNumber = request.getParameter("phoneNumber");
        String fromUser = request.getParameter("fromUser");
        String fromUserId = request.getParameter("fromUserId");
        String toUser = request.getParameter("toUser");
        String toUserId = request.getParameter("toUserId");
        String context = request.getParameter("context");
        String fl = request.getParameter("fl");
        String jtgsId = request.getParameter("jtgsId");
        String zhId = request.getParameter("zhId");
        String moneyZhId = request.getParameter("moneyZhId");
        String moneyJtgsId = request.getParameter("moneyJtgsId");

        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        NoteMsgVo noteMsgVo = new NoteMsgVo(phoneNumber, fromUser, fromUserId, toUser, toUserId, context);
        noteMsgVo.setFl(fl);
        noteMsgVo.setJtgsId(jtgsId);
        noteMsgVo.setZhId(zhId);
        noteMsgVo.setMoneyZhId(moneyZhId);
        noteMsgVo.setMoneyJtgsId(moneyJtgsId);
        noteMsgVo.setCurrentUser(currentUser);

        // Calls send rather than sendSync, so no log status is checked. The success reply is
        // written whenever this call returns without throwing.
        noteManager.send(noteMsgVo);

        toWrite(this.jsonBuilder.returnSuccessJson("\"发送成功\""), request, param.getResponse());
    }
}
