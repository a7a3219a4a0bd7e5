/*
 * Sends a DingTalk work notice in one pass. sendDdMsg builds an SDK service from system variables,
 * gets an access token, resolves recipients and builds the typed message with buildMsg, which
 * uploads media through upload. It then posts to asyncsend_v2 and logs the errors it catches
 * instead of throwing them. The only state is the eager singleton; each call builds its own
 * service, token and clients. Recipient and file lookups use WxCpUtil helpers, and formatError
 * reuses WxCpUtil.errorCode to turn codes into Chinese text.
 */
package com.je.message.util;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiMediaUploadRequest;
import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.dingtalk.api.response.OapiMediaUploadResponse;
import com.dingtalk.api.response.OapiMessageCorpconversationAsyncsendV2Response;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.message.vo.DdMsgVo;
import com.taobao.api.ApiException;
import com.taobao.api.FileItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.chanjar.dingding.common.bean.result.DdError;
import me.chanjar.dingding.common.exception.DdErrorException;
import me.chanjar.dingding.cp.api.DdCpInMemoryConfigStorage;
import me.chanjar.dingding.cp.api.DdCpService;
import me.chanjar.dingding.cp.api.DdCpServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 钉钉工作通知(钉钉SDK)。配置取系统变量 DINGTALK_APPKEY、DINGTALK_APPID(应用密钥)、DINGTALK_AGENTID；
 * 接收人是平台用户ID，按钉钉用户表(JE_CP_USER，USER_TYPE='DD'，USER_BDYH_ID 为绑定的平台用户，USER_WXID 为钉钉userid)换成钉钉账号。
 */
public class DdCpUtil {

    private static final Logger logger = LoggerFactory.getLogger(DdCpUtil.class);

    /**
     * The singleton is reached through getInstance. The class has no instance fields, so every
     * call works only with local objects.
     */
    private static final DdCpUtil INSTANCE = new DdCpUtil();

    /**
     * The constructor is private, so getInstance is the only way in.
     */
    private DdCpUtil() {
    }

    public static DdCpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 发送工作通知(WZ文字 TP图片 YY语音 WJ文件 LJ链接 OA办公 MD Markdown KP卡片)，失败时记日志
     */
    public void sendDdMsg(DdMsgVo msgVo) {
        try {
            // When the key or secret is missing, buildService throws DdErrorException 10098 before
            // any network call, and the exception reaches the DdErrorException catch below.
            DdCpService service = buildService();
            String accessToken = service.getAccessToken();
            OapiMessageCorpconversationAsyncsendV2Request request = new OapiMessageCorpconversationAsyncsendV2Request();
            // An empty DINGTALK_AGENTID falls back to 0. A non-numeric value throws
            // NumberFormatException, which is logged by the RuntimeException catch.
            request.setAgentId(Long.valueOf(StringUtil.getDefaultValue(WebUtils.getSysVar("DINGTALK_AGENTID"), "0")));
            // The literal @all skips the recipient lookup and sets the to-all-users flag. Any
            // other value is mapped through the bound-user table.
            if ("@all".equals(msgVo.getUserIds())) {
                request.setToAllUser(true);
            } else {
                String ddUsers = getDdUsers(msgVo.getUserIds());
                if (StringUtil.isNotEmpty(ddUsers)) {
                    request.setUseridList(ddUsers);
                }
                // Department IDs are passed as given, without lookup, and are combined with users
                // when both are present.
                if (StringUtil.isNotEmpty(msgVo.getDeptIds())) {
                    request.setDeptIdList(msgVo.getDeptIds());
                }
                // Returns before any upload or request when neither a bound user nor a department
                // is left. For example, userIds "u1" with no JE_CP_USER binding and no deptIds.
                if (StringUtil.isEmpty(ddUsers) && StringUtil.isEmpty(msgVo.getDeptIds())) {
                    logger.warn("钉钉消息没有可发送的绑定用户或部门：" + msgVo.getUserIds());
                    return;
                }
            }
            // Because the message is built after the recipient check, media is uploaded only when
            // there is someone to send to.
            request.setMsg(buildMsg(msgVo, accessToken));
            // A new client is created for each send, pointing at the asyncsend_v2 path under the
            // SDK's API_URL.
            DefaultDingTalkClient client = new DefaultDingTalkClient(DdCpServiceImpl.API_URL + "/topapi/message/corpconversation/asyncsend_v2");
            OapiMessageCorpconversationAsyncsendV2Response response = client.execute(request, accessToken);
            // A non-zero errcode comes back in the response rather than as an exception. It is
            // wrapped in a DdError only to format and log it, and the method still returns
            // normally.
            if (response.getErrcode() != null && response.getErrcode() != 0L) {
                DdError error = new DdError(response.getErrcode().intValue(), response.getErrmsg());
                logger.error("钉钉消息发送失败：" + formatError(error.toString()));
            }
        } catch (DdErrorException e) {
            logger.error("钉钉消息发送失败：" + formatError(e.getMessage()), e);
        } catch (ApiException | RuntimeException e) {
            logger.error("钉钉消息发送失败", e);
        }
    }

    /**
     * 把钉钉接口的错误(DdErrorException 的消息，如 错误: Code=40014, Msg=...)说明为中文
     */
    public static String formatError(String errorInfo) {
        // Null or empty input gives the unknown-error text.
        if (StringUtil.isEmpty(errorInfo)) {
            return "未知错误";
        }
        // When errorCode yields null the text is returned unchanged, and unknown codes also fall
        // through to the original text in default.
        Integer code = WxCpUtil.errorCode(errorInfo);
        if (code == null) {
            return errorInfo;
        }
        // Known codes map to a fixed text; for example, 40014 gives the invalid access_token
        // message, and 88 and 33012 share the invalid-user text.
        switch (code) {
            case -1:
                return "系统繁忙或钉钉服务连接失败，请稍后再试";
            case 10098:
                return "钉钉配置信息未配置，请配置后再试!";
            case 40014:
                return "不合法的access_token";
            case 40035:
                return "缺少参数或参数不合法";
            case 40089:
                return "不合法的AppKey或AppSecret";
            case 60003:
                return "部门不存在";
            case 60011:
                return "没有该部门或成员的管理权限";
            case 60020:
                return "访问IP不在钉钉应用的白名单中";
            case 60102:
                return "用户ID在企业中已存在";
            case 60104:
                return "手机号码在企业中已存在";
            case 60121:
                return "找不到该用户";
            case 88:
            case 33012:
                return "无效的用户ID";
            default:
                return errorInfo;
        }
    }

    /**
     * The key and secret go into the SDK config's corp ID and corp secret fields. A missing one
     * raises DdErrorException 10098 before anything is sent.
     */
    private DdCpService buildService() throws DdErrorException {
        String appKey = WebUtils.getSysVar("DINGTALK_APPKEY");
        String appSecret = WebUtils.getSysVar("DINGTALK_APPID");
        if (StringUtil.isEmpty(appKey) || StringUtil.isEmpty(appSecret)) {
            throw new DdErrorException(new DdError(10098, "钉钉配置信息未配置，请配置后再试!"));
        }
        DdCpInMemoryConfigStorage config = new DdCpInMemoryConfigStorage();
        config.setCorpId(appKey);
        config.setCorpSecret(appSecret);
        // The agent ID is parsed here as Integer and again in sendDdMsg as Long, both defaulting
        // to 0.
        config.setAgentId(Integer.valueOf(StringUtil.getDefaultValue(WebUtils.getSysVar("DINGTALK_AGENTID"), "0")));
        DdCpService service = new DdCpServiceImpl();
        service.setWxCpConfigStorage(config);
        return service;
    }

    private OapiMessageCorpconversationAsyncsendV2Request.Msg buildMsg(DdMsgVo msgVo, String accessToken) throws ApiException, DdErrorException {
        OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
        // A null or empty type falls back to WZ. Any code not matched below, including WZ, becomes
        // a plain text message.
        String type = StringUtil.getDefaultValue(msgVo.getType(), "WZ");
        if ("TP".equals(type)) {
            OapiMessageCorpconversationAsyncsendV2Request.Image image = new OapiMessageCorpconversationAsyncsendV2Request.Image();
            // Media kinds upload the file first and send only the returned media_id. An upload
            // error throws, which aborts the whole send and is logged by sendDdMsg.
            image.setMediaId(upload(accessToken, "image", msgVo.getFilePath()));
            msg.setMsgtype("image");
            msg.setImage(image);
        } else if ("YY".equals(type)) {
            OapiMessageCorpconversationAsyncsendV2Request.Voice voice = new OapiMessageCorpconversationAsyncsendV2Request.Voice();
            voice.setMediaId(upload(accessToken, "voice", msgVo.getFilePath()));
            // 语音时长(秒)必填，平台不记录时长，按上限60秒提交
            voice.setDuration("60");
            msg.setMsgtype("voice");
            msg.setVoice(voice);
        } else if ("WJ".equals(type)) {
            OapiMessageCorpconversationAsyncsendV2Request.File file = new OapiMessageCorpconversationAsyncsendV2Request.File();
            file.setMediaId(upload(accessToken, "file", msgVo.getFilePath()));
            msg.setMsgtype("file");
            msg.setFile(file);
        } else if ("LJ".equals(type)) {
            OapiMessageCorpconversationAsyncsendV2Request.Link link = new OapiMessageCorpconversationAsyncsendV2Request.Link();
            link.setTitle(msgVo.getTitle());
            link.setText(msgVo.getContent());
            link.setMessageUrl(msgVo.getSourceUrl());
            // The link picture is optional. When a file path is present, the uploaded media_id is
            // used as the picture URL.
            if (StringUtil.isNotEmpty(msgVo.getFilePath())) {
                link.setPicUrl(upload(accessToken, "image", msgVo.getFilePath()));
            }
            msg.setMsgtype("link");
            msg.setLink(link);
        } else if ("OA".equals(type)) {
            OapiMessageCorpconversationAsyncsendV2Request.OA oa = new OapiMessageCorpconversationAsyncsendV2Request.OA();
            oa.setMessageUrl(msgVo.getMobileUrl());
            oa.setPcMessageUrl(msgVo.getPcUrl());
            OapiMessageCorpconversationAsyncsendV2Request.Head head = new OapiMessageCorpconversationAsyncsendV2Request.Head();
            head.setBgcolor(StringUtil.getDefaultValue(msgVo.getBgColor(), "FFBBBBBB"));
            head.setText(msgVo.getTitle());
            oa.setHead(head);
            OapiMessageCorpconversationAsyncsendV2Request.Body body = new OapiMessageCorpconversationAsyncsendV2Request.Body();
            body.setTitle(msgVo.getBodyTitle());
            body.setContent(msgVo.getContent());
            body.setAuthor(msgVo.getAuthor());
            body.setFileCount(msgVo.getFileCount());
            List<OapiMessageCorpconversationAsyncsendV2Request.Form> forms = msgVo.getListFrom();
            // A ready form list wins. Otherwise formKey and formValue become a one-row form, and
            // with neither, the form is set as given (null or empty).
            if ((forms == null || forms.isEmpty()) && StringUtil.isNotEmpty(msgVo.getFormKey())) {
                forms = new ArrayList<OapiMessageCorpconversationAsyncsendV2Request.Form>();
                OapiMessageCorpconversationAsyncsendV2Request.Form form = new OapiMessageCorpconversationAsyncsendV2Request.Form();
                form.setKey(msgVo.getFormKey());
                form.setValue(msgVo.getFormValue());
                forms.add(form);
            }
            body.setForm(forms);
            // The rich block is added only when richNum is set; richUnit on its own is ignored.
            if (StringUtil.isNotEmpty(msgVo.getRichNum())) {
                OapiMessageCorpconversationAsyncsendV2Request.Rich rich = new OapiMessageCorpconversationAsyncsendV2Request.Rich();
                rich.setNum(msgVo.getRichNum());
                rich.setUnit(msgVo.getRichUnit());
                body.setRich(rich);
            }
            // The body image is optional and is uploaded as image media like the TP kind.
            if (StringUtil.isNotEmpty(msgVo.getFilePath())) {
                body.setImage(upload(accessToken, "image", msgVo.getFilePath()));
            }
            oa.setBody(body);
            msg.setMsgtype("oa");
            msg.setOa(oa);
        } else if ("MD".equals(type)) {
            OapiMessageCorpconversationAsyncsendV2Request.Markdown markdown = new OapiMessageCorpconversationAsyncsendV2Request.Markdown();
            markdown.setTitle(msgVo.getTitle());
            markdown.setText(msgVo.getContent());
            msg.setMsgtype("markdown");
            msg.setMarkdown(markdown);
        } else if ("KP".equals(type)) {
            OapiMessageCorpconversationAsyncsendV2Request.ActionCard card = new OapiMessageCorpconversationAsyncsendV2Request.ActionCard();
            card.setTitle(msgVo.getTitle());
            card.setMarkdown(msgVo.getContent());
            // Button orientation defaults to "0" when empty, and the button list is passed through
            // as given.
            card.setBtnOrientation(StringUtil.getDefaultValue(msgVo.getBtnOrientation(), "0"));
            card.setBtnJsonList(msgVo.getBtnJsonList());
            msg.setMsgtype("action_card");
            msg.setActionCard(card);
        } else {
            OapiMessageCorpconversationAsyncsendV2Request.Text text = new OapiMessageCorpconversationAsyncsendV2Request.Text();
            text.setContent(msgVo.getContent());
            msg.setMsgtype("text");
            msg.setText(text);
        }
        return msg;
    }

    /**
     * 上传媒体文件，返回 media_id
     */
    private String upload(String accessToken, String mediaType, String filePath) throws ApiException, DdErrorException {
        OapiMediaUploadRequest request = new OapiMediaUploadRequest();
        request.setType(mediaType);
        // The stored path is resolved through WxCpUtil.findFile before it is wrapped in the SDK's
        // FileItem.
        request.setMedia(new FileItem(WxCpUtil.findFile(filePath)));
        DefaultDingTalkClient client = new DefaultDingTalkClient(DdCpServiceImpl.API_URL + "/media/upload");
        OapiMediaUploadResponse response = client.execute(request, accessToken);
        // A non-zero errcode is thrown as DdErrorException, so buildMsg and sendDdMsg abandon the
        // send and log the formatted code.
        if (response.getErrcode() != null && response.getErrcode() != 0L) {
            throw new DdErrorException(new DdError(response.getErrcode().intValue(), response.getErrmsg()));
        }
        return response.getMediaId();
    }

    /**
     * 平台用户ID换成钉钉userid，逗号连接
     */
    private String getDdUsers(String userIds) {
        if (StringUtil.isEmpty(userIds)) {
            return "";
        }
        List<String> ids = new ArrayList<String>();
        // Blank entries are dropped; for example, " a, ,b" yields a and b. If nothing is left, the
        // table lookup is skipped.
        for (String userId : userIds.split(",")) {
            if (StringUtil.isNotEmpty(userId.trim())) {
                ids.add(userId.trim());
            }
        }
        if (ids.isEmpty()) {
            return "";
        }
        // The LinkedHashSet drops duplicate DingTalk IDs and keeps insertion order, so two
        // platform users bound to the same account yield one entry.
        Set<String> ddIds = new LinkedHashSet<String>();
        WxCpUtil.addBoundAccounts("DD", "USER_WXID", ids, ddIds);
        // The DingTalk IDs are joined with commas, the form setUseridList receives in sendDdMsg.
        return StringUtil.buildSplitString(ddIds.toArray(new String[0]), ",");
    }
}
