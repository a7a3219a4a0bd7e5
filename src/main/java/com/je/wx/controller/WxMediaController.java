/*
 * Imports an official WeChat account's materials into the JE_WX_MEDIA table through two POST
 * endpoints. The credentials come from four system variables, and each request builds a new WxJava
 * service from them. checkWxInit reports a failure when any of those variables is blank.
 * impMediaData reads the account's material counts, fetches the remote lists in pages of 20, and
 * passes the rows already stored for the current user's ZhId through each insertMedia call in
 * turn. insertMedia skips items whose media id is already stored and removes the matched rows from
 * that shared list. For file materials it also saves the file under /JE/data/wx/ in the web root.
 */
package com.je.wx.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpMaterialService;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;
import me.chanjar.weixin.mp.bean.material.WxMpMaterialCountResult;
import me.chanjar.weixin.mp.bean.material.WxMpMaterialFileBatchGetResult;
import me.chanjar.weixin.mp.bean.material.WxMpMaterialFileBatchGetResult.WxMaterialFileBatchGetNewsItem;
import me.chanjar.weixin.mp.bean.material.WxMpMaterialNews;
import me.chanjar.weixin.mp.bean.material.WxMpMaterialNews.WxMpMaterialNewsArticle;
import me.chanjar.weixin.mp.bean.material.WxMpMaterialNewsBatchGetResult;
import me.chanjar.weixin.mp.bean.material.WxMpMaterialNewsBatchGetResult.WxMaterialNewsBatchGetNewsItem;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles requests under /je/wx/wxMedia. serviceTemplate, jsonBuilder and toWrite are inherited
 * from AbstractDynaController.
 */
@Controller
@RequestMapping(value = "/je/wx/wxMedia")
public class WxMediaController extends AbstractDynaController {

    /**
     * Returns a map with the keys "config" and "wxService". Both are null when any of the four
     * system variables is empty or when anything throws. Otherwise both are set, and the service
     * is wired to the config. Nothing is cached, so each call builds new objects.
     */
    private HashMap WxMediaAction() {
        WxMpInMemoryConfigStorage config = null;
        WxMpService wxService = null;
        HashMap<String,Object> map = new HashMap<String,Object>();
        try {
            config = new WxMpInMemoryConfigStorage();
            WxMpService wxService1  =  new  WxMpServiceImpl();
            String appId = WebUtils.getSysVar("WX_GZH_APPID");
            String secret = WebUtils.getSysVar("WX_GZH_APPSECRET");
            String token = WebUtils.getSysVar("WX_GZH_TOKEN");
            String aesKey = WebUtils.getSysVar("WX_GZH_ENCODINGAESKEY");

            if (StringUtil.isEmpty(appId) || StringUtil.isEmpty(secret) || StringUtil.isEmpty(token) || StringUtil.isEmpty(aesKey)) {
                config = null;
                wxService = null;
                map.put("config", config);
                map.put("wxService", wxService);
                return map;
            }
            config.setAppId(appId);
            config.setSecret(secret);
            config.setToken(token);
            config.setAesKey(aesKey);
            // The service reads its credentials from this storage, so the storage must be filled
            // in before the service is used.
            wxService1.setWxMpConfigStorage(config);

            map.put("config", config);
            map.put("wxService", wxService1);
            return map;
        } catch (Exception e) {
            config = null;
            wxService = null;
            map.put("config", config);
            map.put("wxService", wxService);
            return map;
        }
    }

    @RequestMapping(value = "/checkWxInit", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public boolean checkWxInit(MethodArgument param) {
        // Builds its own service through WxMediaAction instead of taking one as an argument. A
        // call from impMediaData therefore checks an instance separate from the one that method
        // uses, built from the same variables.
        HashMap hashMap = WxMediaAction();
        WxMpInMemoryConfigStorage config = (WxMpInMemoryConfigStorage) hashMap.get("config");
        WxMpService wxService = (WxMpService) hashMap.get("wxService");
        // Either key being null means setup failed. The failure JSON is written directly to the
        // response.
        if (config == null || wxService == null) {
            toWrite(jsonBuilder.returnFailureJson("{error:\"由于传入的微信公众号参数有误导致微信服务没有正常启动...\"}"), param.getRequest(), param.getResponse());
            return false;
        }
        return true;
    }

    @RequestMapping(value = "/impMediaData", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void impMediaData(MethodArgument param) {
        HashMap hashMap = WxMediaAction();
        HttpServletRequest request=param.getRequest();
        String impFw = request.getParameter("impFw");
        // This service comes from the map built on the line above, not from the one checkWxInit
        // builds and checks.
        WxMpService wxService = (WxMpService) hashMap.get("wxService");
        // On failure, checkWxInit has already written the error JSON, so this method only returns.
        if (!checkWxInit(param)) {
            return;
        }
        try {
            // The ZhId limits the stored rows below to the current user's.
            String zhId = SecurityUserHolder.getCurrentUser().getZhId();
            //服务赋值
            WxMpMaterialService materialService = wxService.getMaterialService();
            //素材数赋值
            WxMpMaterialCountResult countResult = materialService.materialCount();
            // These remote totals act as a guard for each type and also become the reported num.
            // The num is not the count of inserted rows. For example, 3 images, 2 voice items and
            // 0 videos with "FTW" report num 5, even when all five are already stored.
            int newsC = countResult.getNewsCount();
            int imgsC = countResult.getImageCount();
            int voiceC = countResult.getVoiceCount();
            int videoC = countResult.getVideoCount();
            //查询已有的微信素材数据
            List<DynaBean> JE_WX_MEDIA = serviceTemplate.selectList("JE_WX_MEDIA", " and SY_ZHID = '" + zhId + "'");
            // impFw chooses what to import. "TW" imports news only, and "FTW" imports images,
            // voice and video. Any other value, null included, imports nothing but still reports
            // newsC at the else branch.
            if (newsC > 0 && "TW".equals(impFw)) {
                //同步素材中图文数据赋值
                List<WxMaterialNewsBatchGetNewsItem> newsItems = new ArrayList<WxMaterialNewsBatchGetNewsItem>();
                // 0 and 20 are the offset and size of the first page. The helper keeps fetching
                // pages until one comes back empty.
                newsItems = getNewSItem(0, 20, newsItems, materialService);
                JE_WX_MEDIA = insertMedia(JE_WX_MEDIA, newsItems, materialService);
            }
            if (imgsC > 0 && "FTW".equals(impFw)) {
                //同步素材中图片数据赋值
                List<WxMaterialFileBatchGetNewsItem> imgItems = new ArrayList<WxMaterialFileBatchGetNewsItem>();
                // The type string "image", "voice" or "video" selects which remote material list
                // is fetched. The two codes passed to insertMedia label the rows that get stored.
                imgItems = getImgsItem(0, 20, imgItems, materialService, "image");
                JE_WX_MEDIA = insertMedia("TP", "图片", JE_WX_MEDIA, imgItems, materialService);
            }
            if (voiceC > 0 && "FTW".equals(impFw)) {
                //同步素材中语音数据赋值
                List<WxMaterialFileBatchGetNewsItem> voiceItems = new ArrayList<WxMaterialFileBatchGetNewsItem>();
                voiceItems = getImgsItem(0, 20, voiceItems, materialService, "voice");
                JE_WX_MEDIA = insertMedia("YY", "语音", JE_WX_MEDIA, voiceItems, materialService);
            }
            if (videoC > 0 && "FTW".equals(impFw)) {
                //同步素材中视频数据赋值
                List<WxMaterialFileBatchGetNewsItem> videoItems = new ArrayList<WxMaterialFileBatchGetNewsItem>();
                videoItems = getImgsItem(0, 20, videoItems, materialService, "video");
                JE_WX_MEDIA = insertMedia("SP", "视频", JE_WX_MEDIA, videoItems, materialService);
            }
            if ("FTW".equals(impFw)) {
                toWrite(jsonBuilder.returnSuccessJson("{num:" + (imgsC + videoC + voiceC) + "}"), param.getRequest(), param.getResponse());
            } else {
                toWrite(jsonBuilder.returnSuccessJson("{num:" + newsC + "}"), param.getRequest(), param.getResponse());
            }
        } catch (Exception e) {
            // Exceptions from insertMedia arrive here wrapped in RuntimeException. Rows inserted
            // before the failure stay, and only a generic error is reported.
            toWrite(jsonBuilder.returnFailureJson("{error:\"同步素材数据出错,请联系管理员...\"}"), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Returns the stored rows that are still unmatched, so the next call in impMediaData compares
     * against that smaller list.
     */
    private List<DynaBean> insertMedia(String type_code,
                                       String type_name,
                                       List<DynaBean> JE_WX_MEDIA,
                                       List<WxMaterialFileBatchGetNewsItem> newsItems,
                                       WxMpMaterialService materialService) {
        DynaBean MEDIA = null;
        String mediaId = null;
        String locUrl = null;
        String fiedType = null;
        // Any exception ends the loop and is passed on to the caller. Items after the failing one
        // are not imported, and rows already inserted stay.
        try {
            for (WxMaterialFileBatchGetNewsItem batchGetNewsItem : newsItems) {
                //查询数据里面有没有值
                boolean flag = false;
                mediaId = batchGetNewsItem.getMediaId();
                // Matching is done by MEDIA_MEDIAID. The loop breaks right after the removal, so
                // the iteration does not continue over the changed list, and each stored row is
                // matched at most once.
                for (DynaBean bean : JE_WX_MEDIA) {
                    if (bean.getStr("MEDIA_MEDIAID").equals(mediaId)) {
                        JE_WX_MEDIA.remove(bean);
                        flag = true;
                        break;
                    }
                }
                // Only unmatched remote items get a new row. Stored rows are never updated here.
                if (flag == false) {
                    //新建插入数据对象
                    MEDIA = new DynaBean();
                    MEDIA.setStr("$TABLE_CODE$", "JE_WX_MEDIA");
                    MEDIA.setStr("$PK_CODE$", "JE_WX_MEDIA_ID");
                    serviceTemplate.buildModelCreateInfo(MEDIA);
                    MEDIA.setStr("MEDIA_SCFL_CODE", type_code);
                    MEDIA.setStr("MEDIA_SCFL_NAME", type_name);
                    MEDIA.setStr("MEDIA_HLX_CODE", "MP");
                    MEDIA.setStr("MEDIA_HLX_NAME", "公众号");
                    MEDIA.setStr("MEDIA_BT", batchGetNewsItem.getName());
                    MEDIA.setStr("MEDIA_URL", batchGetNewsItem.getUrl());
                    MEDIA.setStr("MEDIA_MEDIAID", mediaId);
                    //下载
                    InputStream inputStream = "SP".equals(type_code)
                            ? new URL(materialService.materialVideoInfo(mediaId).getDownUrl()).openStream()
                            : materialService.materialImageOrVoiceDownload(mediaId);
                    // The file extension is the URL text after the first '='. A missing URL or
                    // one with no '=' gives an empty extension.
                    String fileUrl = batchGetNewsItem.getUrl();
                    // For example, a URL ending in "?fmt=png" gives "png", and the file is named
                    // mediaId + ".png".
                    fiedType = fileUrl != null && fileUrl.contains("=") ? fileUrl.split("=")[1] : "";
                    File mediaDir = new File(JeFileUtil.webrootAbsPath + "/JE/data/wx/");
                    File mediaFile = new File(mediaDir, mediaId + "." + fiedType);
                    // After resolving "..", separators and links, the file's parent must be the
                    // media directory itself. A mediaId or extension that resolves elsewhere makes
                    // the item be skipped, with no file written and no row inserted.
                    if (!mediaDir.getCanonicalFile().equals(mediaFile.getCanonicalFile().getParentFile())) {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        continue;
                    }
                    locUrl = mediaFile.getPath();
                    // If a file with the same name already exists, it is overwritten.
                    FileOutputStream fileOut = new FileOutputStream(mediaFile);
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until end of stream. The read count starts at -1 on
                    // each pass, so a null stream ends this loop at once.
                    while (true) {
                        int read = -1;
                        if (inputStream != null) {
                            read = inputStream.read(buf);
                        }
                        if (read == -1) {
                            break;
                        }
                        fileOut.write(buf, 0, read);
                    }
                    fileOut.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // The row stores the web-relative path, while the file itself sits under
                    // JeFileUtil.webrootAbsPath. The row is inserted only after the file has been
                    // written and closed.
                    MEDIA.setStr("MEDIA_BDURL", "/JE/data/wx/" + mediaId + "." + fiedType);
                    serviceTemplate.insert(MEDIA);
                }
            }
        } catch (Exception e) {
            // Wrapping the exception as unchecked lets it escape the loop to impMediaData's catch,
            // which reports the generic failure.
            throw new RuntimeException(e);
        }
        return JE_WX_MEDIA;
    }

    /**
     * Inserts one JE_WX_MEDIA row per remote news item whose media id is not already stored, and
     * returns the existing rows that are still unmatched. Any exception stops the remaining
     * items and is passed on to the caller.
     */
    private List<DynaBean> insertMedia(List<DynaBean> JE_WX_MEDIA,
                                       List<WxMaterialNewsBatchGetNewsItem> newsItems,
                                       WxMpMaterialService materialService) {
        // These variables are reused for each item. MEDIA is replaced before every insert, so no
        // row carries values from the previous item.
        DynaBean MEDIA = null;
        String mediaId = null;
        WxMpMaterialNews materialNews = null;
        WxMpMaterialNewsArticle article = null;
        List<WxMpMaterialNewsArticle> articles = null;
        try {
            for (WxMaterialNewsBatchGetNewsItem batchGetNewsItem : newsItems) {
                //查询数据里面有没有值
                boolean flag = false;
                mediaId = batchGetNewsItem.getMediaId();
                // The match rule is the same as in the file variant: the first stored row with the
                // same MEDIA_MEDIAID is removed and the item is skipped.
                for (DynaBean bean : JE_WX_MEDIA) {
                    if (bean.getStr("MEDIA_MEDIAID").equals(mediaId)) {
                        JE_WX_MEDIA.remove(bean);
                        flag = true;
                        break;
                    }
                }
                if (flag == false) {
                    //新建插入数据对象
                    MEDIA = new DynaBean();
                    MEDIA.setStr("$TABLE_CODE$", "JE_WX_MEDIA");
                    MEDIA.setStr("$PK_CODE$", "JE_WX_MEDIA_ID");
                    serviceTemplate.buildModelCreateInfo(MEDIA);
                    //获取图文素材
                    materialNews = materialService.materialNewsInfo(mediaId);
                    //获取文章列表，取第一篇
                    articles = materialNews.getArticles();
                    // Only the first article of a multi-article news item is stored. An empty
                    // article list throws here, which ends the whole import.
                    article = articles.get(0);
                    MEDIA.setStr("MEDIA_SCFL_CODE", "TW");
                    MEDIA.setStr("MEDIA_SCFL_NAME", "图文");
                    MEDIA.setStr("MEDIA_HLX_CODE", "MP");
                    MEDIA.setStr("MEDIA_HLX_NAME", "公众号");
                    MEDIA.setStr("MEDIA_ZZ", article.getAuthor());
                    MEDIA.setStr("MEDIA_CONTENT", article.getContent());
                    MEDIA.setStr("MEDIA_YWDZ", article.getContentSourceUrl());
                    MEDIA.setStr("MEDIA_ZY", article.getDigest());
                    MEDIA.setStr("MEDIA_THUMB_MEDIA_ID", article.getThumbMediaId());
                    MEDIA.setStr("MEDIA_THUMB_URL", article.getThumbUrl());
                    MEDIA.setStr("MEDIA_BT", article.getTitle());
                    MEDIA.setStr("MEDIA_URL", article.getUrl());
                    // The boolean is stored as the text "true" or "false".
                    MEDIA.setStr("MEDIA_ZSFM_CODE", article.isShowCoverPic() + "");
                    MEDIA.setStr("MEDIA_MEDIAID", mediaId);
                    serviceTemplate.insert(MEDIA);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return JE_WX_MEDIA;
    }

    /**
     * Collects every news item by recursing once per page. For example, with 45 items the calls
     * are (0,20) giving 20, (20,20) giving 20, (40,20) giving 5 and (60,5) giving 0, which returns
     * all 45. Recursion depth grows by one per page.
     */
    private List<WxMaterialNewsBatchGetNewsItem> getNewSItem(int offset, int count, List<WxMaterialNewsBatchGetNewsItem> items, WxMpMaterialService materialService) {
        List<WxMaterialNewsBatchGetNewsItem> itemAll;
        try {
            WxMpMaterialNewsBatchGetResult result = materialService.materialNewsBatchGet(offset, count);
            int oneCount = result.getItemCount();
            itemAll = result.getItems();
            // An empty page ends the recursion and returns everything collected so far.
            if (oneCount <= 0) {
                return items;
            }
            for (WxMaterialNewsBatchGetNewsItem batchGetNewsItem : itemAll) {
                items.add(batchGetNewsItem);
            }
            // The offset always moves by 20, and the next page size is the number of items just
            // returned.
            return getNewSItem((offset + 20), oneCount, items, materialService);
        } catch (Exception e) {
            // A failed fetch returns the items collected so far without an error, so the caller
            // imports a partial list as if it were complete.
            return items;
        }
    }


    /**
     * Uses the same recursive paging as getNewSItem, for the file materials of one type such as
     * "image", "voice" or "video". The type is passed unchanged to every page request.
     */
    private List<WxMaterialFileBatchGetNewsItem> getImgsItem(int offset, int count, List<WxMaterialFileBatchGetNewsItem> items, WxMpMaterialService materialService, String type) {
        List<WxMaterialFileBatchGetNewsItem> itemAll;
        try {
            WxMpMaterialFileBatchGetResult result = materialService.materialFileBatchGet(type, offset, count);
            int oneCount = result.getItemCount();
            itemAll = result.getItems();
            if (oneCount <= 0) {
                return items;
            }
            for (WxMaterialFileBatchGetNewsItem batchGetNewsItem : itemAll) {
                items.add(batchGetNewsItem);
            }
            return getImgsItem((offset + 20), oneCount, items, materialService, type);
        } catch (Exception e) {
            // As in getNewSItem, any failure ends the paging quietly and returns the partial list.
            return items;
        }
    }
}
