/*
 * Sends WeChat Official Account customer-service messages, one per openid, reusing WxCpUtil for
 * file lookup, absolute URLs, summaries and error text. sendWxMsg builds a service from system
 * variables, uploads any needed media once, then builds and sends a separate message to each
 * recipient. Configuration, upload and send errors are logged and the method returns normally.
 */
package com.je.message.util;

import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.message.vo.WxMsgVo;

import java.io.File;

import me.chanjar.weixin.common.bean.result.WxError;
import me.chanjar.weixin.common.bean.result.WxMediaUploadResult;
import me.chanjar.weixin.common.exception.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;
import me.chanjar.weixin.mp.bean.kefu.WxMpKefuMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信公众号消息(weixin-java-mp 客服消息)。配置取系统变量 WX_GZH_APPID、WX_GZH_APPSECRET、WX_GZH_TOKEN、
 * WX_GZH_ENCODINGAESKEY；接收人是公众号用户的 openid，逗号分隔。
 */
public class WxMpUtil {

    private static final Logger logger = LoggerFactory.getLogger(WxMpUtil.class);

    /**
     * Single shared instance; the class has no instance fields.
     */
    private static final WxMpUtil INSTANCE = new WxMpUtil();

    private WxMpUtil() {
    }

    public static WxMpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 发送消息(WZ文字 TW图文 TP图片 YY语音 SP视频 YINY音乐)给每个 openid，失败时记日志
     */
    public void sendWxMsg(WxMsgVo msgVo) {
        WxMpService service;
        try {
            // Configuration is checked before recipients, so a missing app ID or secret is logged
            // even when there is nobody to send to.
            service = buildService();
        } catch (WxErrorException e) {
            logger.error("公众号消息发送失败：" + e.getMessage());
            return;
        }
        if (StringUtil.isEmpty(msgVo.getUserIds())) {
            return;
        }
        String type = StringUtil.getDefaultValue(msgVo.getType(), "WZ");
        // Media is uploaded once and its ID is shared by all recipients. Text and news need none,
        // and music uploads a thumbnail only when a file path is given.
        String mediaId = null;
        try {
            if ("TP".equals(type)) {
                mediaId = upload(service, "image", msgVo.getFilePath());
            } else if ("YY".equals(type)) {
                mediaId = upload(service, "voice", msgVo.getFilePath());
            } else if ("SP".equals(type)) {
                mediaId = upload(service, "video", msgVo.getFilePath());
            } else if ("YINY".equals(type) && StringUtil.isNotEmpty(msgVo.getFilePath())) {
                mediaId = upload(service, "thumb", msgVo.getFilePath());
            }
        } catch (WxErrorException | RuntimeException e) {
            // A failed upload ends the whole send, because the media message for every recipient
            // would need that media ID.
            logger.error("公众号消息素材[" + msgVo.getFilePath() + "]上传失败", e);
            return;
        }
        // Empty entries are skipped and each openid is trimmed, e.g. "o1,,o2" sends to o1 and o2.
        for (String openId : msgVo.getUserIds().split(",")) {
            if (StringUtil.isEmpty(openId)) {
                continue;
            }
            // Exceptions are caught per recipient, so one failed openid does not stop the rest.
            try {
                service.getKefuService().sendKefuMessage(buildMessage(msgVo, type, mediaId, openId.trim()));
            } catch (WxErrorException e) {
                // Error codes are translated with the table in WxCpUtil.formatError.
                logger.error("公众号消息发送给[" + openId + "]失败：" + WxCpUtil.formatError(e.getMessage()));
            } catch (RuntimeException e) {
                logger.error("公众号消息发送给[" + openId + "]失败", e);
            }
        }
    }

    /**
     * Picks the builder by type, with text as the default for any other value.
     */
    private WxMpKefuMessage buildMessage(WxMsgVo msgVo, String type, String mediaId, String openId) {
        if ("TP".equals(type)) {
            return WxMpKefuMessage.IMAGE().toUser(openId).mediaId(mediaId).build();
        } else if ("YY".equals(type)) {
            return WxMpKefuMessage.VOICE().toUser(openId).mediaId(mediaId).build();
        } else if ("SP".equals(type)) {
            return WxMpKefuMessage.VIDEO().toUser(openId).mediaId(mediaId).title(msgVo.getTitle())
                    .description(msgVo.getContext()).build();
        } else if ("YINY".equals(type)) {
            // url is the normal music link and sourceUrl the high-quality one; the thumbnail media
            // ID is null when no file path was given.
            return WxMpKefuMessage.MUSIC().toUser(openId).title(msgVo.getTitle()).description(msgVo.getDescription())
                    .musicUrl(msgVo.getUrl()).hqMusicUrl(msgVo.getSourceUrl()).thumbMediaId(mediaId).build();
        } else if ("TW".equals(type)) {
            WxMpKefuMessage.WxArticle article = new WxMpKefuMessage.WxArticle();
            article.setTitle(msgVo.getTitle());
            String description = msgVo.getDescription();
            // Without a description the article uses a plain-text summary of the context of up to
            // 120 characters.
            if (StringUtil.isEmpty(description)) {
                description = WxCpUtil.abstractOf(msgVo.getContext());
            }
            article.setDescription(description);
            // sourceUrl wins over url as the article link, and the picture is made absolute.
            article.setUrl(StringUtil.isNotEmpty(msgVo.getSourceUrl()) ? msgVo.getSourceUrl() : msgVo.getUrl());
            if (StringUtil.isNotEmpty(msgVo.getFilePath())) {
                article.setPicUrl(WxCpUtil.absoluteUrl(msgVo.getFilePath()));
            }
            return WxMpKefuMessage.NEWS().toUser(openId).addArticle(article).build();
        }
        return WxMpKefuMessage.TEXT().toUser(openId).content(msgVo.getContext()).build();
    }

    /**
     * Only app ID and secret are required, and a missing one gives code 10098; the token and AES
     * key are set as read, even when empty.
     */
    private WxMpService buildService() throws WxErrorException {
        String appId = WebUtils.getSysVar("WX_GZH_APPID");
        String secret = WebUtils.getSysVar("WX_GZH_APPSECRET");
        if (StringUtil.isEmpty(appId) || StringUtil.isEmpty(secret)) {
            WxError error = new WxError();
            error.setErrorCode(10098);
            error.setErrorMsg("微信公众号配置信息未配置，请配置后再试!");
            throw new WxErrorException(error);
        }
        WxMpInMemoryConfigStorage config = new WxMpInMemoryConfigStorage();
        config.setAppId(appId);
        config.setSecret(secret);
        config.setToken(WebUtils.getSysVar("WX_GZH_TOKEN"));
        config.setAesKey(WebUtils.getSysVar("WX_GZH_ENCODINGAESKEY"));
        WxMpService service = new WxMpServiceImpl();
        service.setWxMpConfigStorage(config);
        return service;
    }

    private String upload(WxMpService service, String mediaType, String filePath) throws WxErrorException {
        File file = WxCpUtil.findFile(filePath);
        WxMediaUploadResult result = service.getMaterialService().mediaUpload(mediaType, file);
        // Thumbnail uploads report their ID in thumbMediaId, with mediaId as the fallback when
        // that is empty.
        if ("thumb".equals(mediaType) && StringUtil.isNotEmpty(result.getThumbMediaId())) {
            return result.getThumbMediaId();
        }
        return result.getMediaId();
    }
}
