/*
 * Sends WeChat Work application messages and holds helpers shared with WxMpUtil for files, URLs,
 * summaries and error text. sendWxMsg builds a fresh WxCpService from system variables on each
 * call. It turns platform user IDs into WeChat Work accounts through a cache with a database
 * fallback, and uploads media first for image, voice, video and file messages. It then sends one
 * message to all accounts joined by |. Exceptions are caught and logged rather than passed to the
 * caller. formatError translates WxErrorException messages, reading the numeric code with
 * CODE_PATTERN.
 */
package com.je.message.util;

import com.je.cache.service.message.WxCpUserCacheManager;
import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.LinkUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.message.vo.WxMsgVo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.chanjar.weixin.common.bean.result.WxError;
import me.chanjar.weixin.common.bean.result.WxMediaUploadResult;
import me.chanjar.weixin.common.exception.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpInMemoryConfigStorage;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.WxCpServiceImpl;
import me.chanjar.weixin.cp.bean.WxCpMessage;
import me.chanjar.weixin.cp.bean.article.NewArticle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * 企业微信消息(weixin-java-cp)。配置取系统变量 JE_WXCP_CORPID、JE_WXCP_USERCORPSECRET、JE_WXCP_AGENTID；
 * 接收人是平台用户ID，按企业微信用户表(JE_CP_USER，USER_TYPE='WX'，USER_BDYH_ID 为绑定的平台用户)换成企业微信账号。
 */
public class WxCpUtil {

    private static final Logger logger = LoggerFactory.getLogger(WxCpUtil.class);

    /**
     * Single shared instance; the class has no instance fields, so it carries no state between
     * sends.
     */
    private static final WxCpUtil INSTANCE = new WxCpUtil();

    /**
     * Matches a number after errcode (optional quote, then : or =) or after Code=, e.g.
     * {"errcode":40001} and "Code=40001, Msg=x" both yield 40001; a leading minus is kept so -1
     * parses.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?:errcode\"?\\s*[:=]\\s*|Code=)(-?\\d+)");

    private WxCpUtil() {
    }

    public static WxCpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 发送消息(WZ文字 TW图文 TP图片 YY语音 SP视频 WJ文件)，失败时记日志
     */
    public void sendWxMsg(WxMsgVo msgVo) {
        // Missing configuration arrives here as WxErrorException 10098 and ends in the same log
        // path as API errors.
        try {
            WxCpService service = buildService();
            // A missing agent ID becomes 0; a non-numeric value throws NumberFormatException,
            // which the RuntimeException handler logs.
            Integer agentId = Integer.valueOf(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_WXCP_AGENTID"), "0"));
            String toUser = getWxUsers(msgVo.getUserIds());
            // When no bound account is found nothing is uploaded or sent; only a warning is
            // logged.
            if (StringUtil.isEmpty(toUser)) {
                logger.warn("企业微信消息没有可发送的绑定用户：" + msgVo.getUserIds());
                return;
            }
            // A missing type means text, and any unlisted type also falls through to the final
            // text branch.
            String type = StringUtil.getDefaultValue(msgVo.getType(), "WZ");
            WxCpMessage message;
            if ("TP".equals(type)) {
                // For media types the file is uploaded before the message is built; a missing file
                // throws IllegalArgumentException from findFile, which ends in the runtime
                // handler.
                message = WxCpMessage.IMAGE().agentId(agentId).toUser(toUser).mediaId(upload(service, "image", msgVo.getFilePath())).build();
            } else if ("YY".equals(type)) {
                message = WxCpMessage.VOICE().agentId(agentId).toUser(toUser).mediaId(upload(service, "voice", msgVo.getFilePath())).build();
            } else if ("SP".equals(type)) {
                // Video messages reuse the message context as their description.
                message = WxCpMessage.VIDEO().agentId(agentId).toUser(toUser).mediaId(upload(service, "video", msgVo.getFilePath()))
                        .title(msgVo.getTitle()).description(msgVo.getContext()).build();
            } else if ("WJ".equals(type)) {
                message = WxCpMessage.FILE().agentId(agentId).toUser(toUser).mediaId(upload(service, "file", msgVo.getFilePath())).build();
            } else if ("TW".equals(type)) {
                NewArticle article = new NewArticle();
                article.setTitle(msgVo.getTitle());
                // The article description prefers the explicit description and otherwise uses a
                // plain-text summary of the context of up to 120 characters.
                String description = msgVo.getDescription();
                if (StringUtil.isEmpty(description)) {
                    description = abstractOf(msgVo.getContext());
                }
                article.setDescription(description);
                // sourceUrl wins over url as the article link; the picture is optional and is
                // turned into an absolute address.
                article.setUrl(StringUtil.isNotEmpty(msgVo.getSourceUrl()) ? msgVo.getSourceUrl() : msgVo.getUrl());
                if (StringUtil.isNotEmpty(msgVo.getFilePath())) {
                    article.setPicUrl(absoluteUrl(msgVo.getFilePath()));
                }
                message = WxCpMessage.NEWS().agentId(agentId).toUser(toUser).addArticle(article).build();
            } else {
                message = WxCpMessage.TEXT().agentId(agentId).toUser(toUser).content(msgVo.getContext()).build();
            }
            service.messageSend(message);
        } catch (WxErrorException e) {
            // Logs the translated reason together with the stack trace.
            logger.error("企业微信消息发送失败：" + formatError(e.getMessage()), e);
        } catch (RuntimeException e) {
            logger.error("企业微信消息发送失败", e);
        }
    }

    /**
     * 把微信接口的错误(WxErrorException 的消息，如 {"errcode":40001,...} 或 错误: Code=40001, Msg=...)说明为中文
     */
    public static String formatError(String errorInfo) {
        // An empty message yields a fixed unknown-error text; a message without a recognizable
        // code, or with an unlisted code, is returned unchanged.
        if (StringUtil.isEmpty(errorInfo)) {
            return "未知错误";
        }
        Integer code = errorCode(errorInfo);
        if (code == null) {
            return errorInfo;
        }
        // 10098 is the code that buildService here and in WxMpUtil throws for missing
        // configuration.
        switch (code) {
            case -1:
                return "系统繁忙，请稍后再试";
            case 10098:
                return "企业微信配置信息未配置，请配置后再试!";
            case 40001:
                return "获取access_token时Secret错误，或者access_token无效";
            case 40003:
                return "无效的UserID";
            case 40013:
                return "不合法的CorpID";
            case 40014:
            case 42001:
                return "access_token无效或已过期";
            case 40056:
                return "不合法的agentid";
            case 60003:
                return "部门不存在";
            case 60004:
                return "父部门不存在";
            case 60005:
                return "部门下存在成员，不能删除";
            case 60006:
                return "部门下存在子部门，不能删除";
            case 60008:
                return "部门名称已存在";
            case 60011:
                return "没有该部门或成员的管理权限";
            case 60102:
                return "UserID已存在";
            case 60104:
                return "手机号码已存在";
            case 60111:
                return "UserID不存在";
            case 81013:
                return "UserID、部门ID、标签ID全部非法或无权限";
            default:
                return errorInfo;
        }
    }

    /**
     * 接口错误消息中的错误码(errcode 或 Code= 之后的数)，没有时为 null
     */
    static Integer errorCode(String errorInfo) {
        // Only the first match counts, e.g. "errcode=60111 ... Code=1" gives 60111.
        Matcher matcher = CODE_PATTERN.matcher(errorInfo);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    /**
     * A new service and in-memory config are built on each call, so changed system variables apply
     * to the next message. A missing corp ID or secret is raised as WxErrorException 10098 instead
     * of failing later in the library.
     */
    private WxCpService buildService() throws WxErrorException {
        String corpId = WebUtils.getSysVar("JE_WXCP_CORPID");
        String corpSecret = WebUtils.getSysVar("JE_WXCP_USERCORPSECRET");
        if (StringUtil.isEmpty(corpId) || StringUtil.isEmpty(corpSecret)) {
            WxError error = new WxError();
            error.setErrorCode(10098);
            error.setErrorMsg("企业微信配置信息未配置，请配置后再试!");
            throw new WxErrorException(error);
        }
        WxCpInMemoryConfigStorage config = new WxCpInMemoryConfigStorage();
        config.setCorpId(corpId);
        config.setCorpSecret(corpSecret);
        config.setAgentId(Integer.valueOf(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_WXCP_AGENTID"), "0")));
        WxCpService service = new WxCpServiceImpl();
        service.setWxCpConfigStorage(config);
        return service;
    }

    /**
     * 平台用户ID换成企业微信账号，用 | 连接；@all 表示全部
     */
    private String getWxUsers(String userIds) {
        // An empty input gives an empty string, which makes sendWxMsg stop before sending.
        if (StringUtil.isEmpty(userIds)) {
            return "";
        }
        // @all passes through only when it is the whole value; inside a list it is looked up like
        // any other user ID.
        if ("@all".equals(userIds)) {
            return "@all";
        }
        // LinkedHashSet drops duplicate accounts while keeping first-seen order, e.g. two platform
        // users bound to the same account send it once.
        Set<String> wxIds = new LinkedHashSet<String>();
        List<String> notCached = new ArrayList<String>();
        for (String userId : userIds.split(",")) {
            if (StringUtil.isEmpty(userId)) {
                continue;
            }
            List<DynaBean> wxUsers = WxCpUserCacheManager.getCacheValue(userId);
            // A null cache entry means not cached, and that user is queried in one batch later; an
            // empty list means cached with no bindings, so no query is made.
            if (wxUsers == null) {
                notCached.add(userId);
                continue;
            }
            for (DynaBean wxUser : wxUsers) {
                if (StringUtil.isNotEmpty(wxUser.getStr("USER_ID"))) {
                    wxIds.add(wxUser.getStr("USER_ID"));
                }
            }
        }
        // All uncached users are resolved in a single database query instead of one per user.
        if (!notCached.isEmpty()) {
            addBoundAccounts("WX", "USER_ID", notCached, wxIds);
        }
        // Accounts are joined with |, e.g. "u1|u2".
        return StringUtil.buildSplitString(wxIds.toArray(new String[0]), "|");
    }

    /**
     * 用户表(JE_CP_USER)中类型为 userType、绑定了平台用户 userIds 的账号(accountField 不为空的)加入 accountIds
     */
    static void addBoundAccounts(String userType, String accountField, List<String> userIds, Set<String> accountIds) {
        // Builds one ? per user ID, e.g. three IDs give "IN (?,?,?)", with userType as the first
        // bound value. Callers pass a non-empty list, as getWxUsers does, since an empty one would
        // give "IN ()".
        PCDynaServiceTemplate serviceTemplate = SpringContextHolder.getBean(PCDynaServiceTemplate.class);
        List<Object> params = new ArrayList<Object>();
        params.add(userType);
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < userIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
            params.add(userIds.get(i));
        }
        // Only accountField and USER_BDYH_ID are selected; rows with an empty account are skipped.
        List<DynaBean> cpUsers = serviceTemplate.selectList("JE_CP_USER",
                " AND USER_TYPE=? AND USER_BDYH_ID IN (" + in + ")", params.toArray(), accountField + ",USER_BDYH_ID");
        for (DynaBean cpUser : cpUsers) {
            if (StringUtil.isNotEmpty(cpUser.getStr(accountField))) {
                accountIds.add(cpUser.getStr(accountField));
            }
        }
    }

    /**
     * Returns the media ID WeChat assigns to the uploaded file, which the message then references.
     */
    private String upload(WxCpService service, String mediaType, String filePath) throws WxErrorException {
        File file = findFile(filePath);
        WxMediaUploadResult result = service.mediaUpload(mediaType, file);
        return result.getMediaId();
    }

    /**
     * 附件路径(可为 "名称*路径")对应的文件：先找项目目录，再找平台目录
     */
    static File findFile(String filePath) {
        // Turns the null from existingFile into an exception that names the path.
        File file = existingFile(filePath);
        if (file == null) {
            throw new IllegalArgumentException("文件[" + filePath + "]不存在");
        }
        return file;
    }

    /**
     * 同 {@link #findFile(String)}，路径为空或文件不存在时返回 null
     */
    static File existingFile(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return null;
        }
        String path = filePath.indexOf('*') >= 0 ? filePath.substring(filePath.indexOf('*') + 1) : filePath;
        File file = JeFileUtil.getInstance().readFile(path, JEFileType.PROJECT);
        if (!file.isFile()) {
            file = JeFileUtil.getInstance().readFile(path, JEFileType.PLATFORM);
        }
        return file.isFile() ? file : null;
    }

    /**
     * 相对路径补全为本系统的访问地址
     */
    static String absoluteUrl(String filePath) {
        String path = filePath;
        if (path.indexOf('*') >= 0) {
            path = path.substring(path.indexOf('*') + 1);
        }
        if (path.matches("(?i)^https?://.*")) {
            return path;
        }
        // A null local address becomes empty, which leaves the path relative.
        String base = StringUtil.getDefaultValue(LinkUtils.getLocalAddress(), "");
        if (base.endsWith("/") && path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + path;
    }

    /**
     * 内容的摘要：去掉HTML后取前120字
     */
    static String abstractOf(String context) {
        if (context == null) {
            return "";
        }
        // Tags are removed before entities are unescaped. A text longer than 120 characters is cut
        // to 120 plus "...", e.g. 130 characters become 123.
        String text = HtmlUtils.htmlUnescape(context.replaceAll("<[^>]*>", "")).trim();
        return text.length() > 120 ? text.substring(0, 120) + "..." : text;
    }
}
