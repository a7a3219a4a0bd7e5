/*
 * Exposes POST endpoints that empty the platform's static cache managers and reload file types,
 * system configuration and dictionary data, plus one that writes an ehcache.xml. clearAll calls
 * clearFunc, clearDic and clearMenu directly as plain methods. It then repeats the GtUser, Saas
 * and WxCpUser clearing and the configuration reloads that clearDic has just done, before clearing
 * the user, message and phone caches. The clear endpoints return nothing in the response body.
 * Only applyCacheConfig writes a reply.
 */
package com.je.cache.controller;

import com.je.cache.service.MenuStaticizeCacheManager;
import com.je.cache.service.WfCacheManager;
import com.je.cache.service.config.SaasCacheManager;
import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicQuickCacheManager;
import com.je.cache.service.funcInfo.FuncInfoCacheManager;
import com.je.cache.service.funcInfo.FuncInfoSaasCacheManager;
import com.je.cache.service.funcInfo.FuncStaticizeCacheManager;
import com.je.cache.service.funcInfo.FuncUserPermCacheManager;
import com.je.cache.service.message.EmailMsgCacheManager;
import com.je.cache.service.message.GtUserCacheManager;
import com.je.cache.service.message.NoteMsgCacheManager;
import com.je.cache.service.message.WxCpUserCacheManager;
import com.je.cache.service.phone.ApkFuncCacheManager;
import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.cache.service.phone.AppFuncCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.cache.service.rbac.UserBranchCacheManager;
import com.je.cache.service.rbac.UserCacheManager;
import com.je.cache.service.rbac.UserHomeCacheManager;
import com.je.cache.service.rbac.UserLeaderCacheManager;
import com.je.cache.service.saas.SaasPermInfoCacheManager;
import com.je.cache.service.table.DynaCacheManager;
import com.je.cache.service.table.TableCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.XmlUtils;
import com.je.dd.service.DictionaryManager;
import com.je.document.service.FileTypeManager;
import com.je.document.util.JeFileUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 缓存管理Controller
 */
@Controller
@RequestMapping(value = {"/je/app/cache"})
public class CacheController extends AbstractDynaController {
    // Only clearAll uses the logger, to record each full clear at warn level.
    private static Logger logger = LoggerFactory.getLogger(CacheController.class);
    // 文件类型管理类
    @Autowired
    private FileTypeManager fileTypeManager;
    // 系统配置信息管理类
    @Autowired
    private SysConfigManager sysConfigManager;
    //数据字典管理类
    @Autowired
    private DictionaryManager dictionaryManager;

    /**
     * 清理全部缓存
     */
    @RequestMapping(value = {"/clearAll"}, method = {RequestMethod.POST})
    @ResponseBody
    public void clearAll() {
        logger.warn("清理全部缓存");
        //func
        clearFunc();
        //dic
        clearDic();
        //menu
        clearMenu();

        //gt
        GtUserCacheManager.clearAllCache();
        SaasCacheManager.clearAllCache();
        WxCpUserCacheManager.clearAllCache();

        // These reloads come after the clears above, so file types and configuration are filled
        // again from their loaders within the same request.
        fileTypeManager.doLoadFileType();
        sysConfigManager.doLoadJepfConfig();
        sysConfigManager.doLoadSysConfigVariables();
        sysConfigManager.doLoadUserConfigVariables();

        //user
        UserCacheManager.clearAllCache();
        SaasPermInfoCacheManager.clearAllCache();
        UserBranchCacheManager.clearAllCache();
        UserLeaderCacheManager.clearAllCache();
        NoteMsgCacheManager.clearAllCache();//消息缓存清除
        EmailMsgCacheManager.clearAllCache();//清除邮件的缓存
        //phone
        ApkFuncCacheManager.clearAllCache();
        AppFuncCacheManager.clearAllCache();
        ApkUserMenuCacheManager.clearAllCache();
        AppFuncInfoCacheManager.clearAllCache();
        AppFuncPermCacheManager.clearAllCache();
    }

    /**
     * 清理全部功能缓存
     */
    @RequestMapping(value = {"/clearFunc"}, method = {RequestMethod.POST})
    @ResponseBody
    public void clearFunc() {
        // Clears the function caches together with the workflow, dyna and table caches as one
        // group, and reloads nothing afterwards.
        FuncStaticizeCacheManager.clearAllCache();
        FuncUserPermCacheManager.clearAllCache();
        FuncInfoCacheManager.clearAllCache();
        FuncInfoSaasCacheManager.clearAllCache();

        WfCacheManager.clearAllCache();
        DynaCacheManager.clearAllCache();
        TableCacheManager.clearAllCache();
    }

    /**
     * 清理字典缓存
     */
    @RequestMapping(value = {"/clearDic"}, method = {RequestMethod.POST})
    @ResponseBody
    public void clearDic() {
        // Gt
        GtUserCacheManager.clearAllCache();
        SaasCacheManager.clearAllCache();
        WxCpUserCacheManager.clearAllCache();

        // The same four reloads appear in clearAll and clearSysVar, so any change to this set must
        // be repeated in all three places.
        fileTypeManager.doLoadFileType();
        sysConfigManager.doLoadJepfConfig();
        sysConfigManager.doLoadSysConfigVariables();
        sysConfigManager.doLoadUserConfigVariables();
        // Dic
        DicCacheManager.clearAllCache();
        DicQuickCacheManager.clearAllCache();
        // The dictionary data is rebuilt only after both dictionary caches have been emptied.
        dictionaryManager.doProAllDicInfo();
    }

    // Empties the user home and menu caches, and, unlike clearDic, triggers no reload.
    @RequestMapping(value = {"/clearMenu"}, method = {RequestMethod.POST})
    @ResponseBody
    public void clearMenu() {
        UserHomeCacheManager.clearAllCache();
        MenuStaticizeCacheManager.clearAllCache();
    }


    // Reloads file types and configuration without clearing any cache manager.
    @RequestMapping(value = {"/clearSysVar"}, method = {RequestMethod.POST})
    @ResponseBody
    public void clearSysVar(MethodArgument param) {
        fileTypeManager.doLoadFileType();
        sysConfigManager.doLoadJepfConfig();
        sysConfigManager.doLoadSysConfigVariables();
        sysConfigManager.doLoadUserConfigVariables();
    }

    // Reads the template ehcache.xml under the web root and appends one cache element for each of
    // three names. It then writes the result to ehcache.xml in the class path, so each call
    // rebuilds from the template, not from the previously written output.
    @RequestMapping(value = {"/applyCacheConfig"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void applyCacheConfig(MethodArgument param) {
        Document doc = XmlUtils.loadXMLFile(JeFileUtil.webrootAbsPath + "/JE/data/template/ehcache.xml");
        Element root = doc.getRootElement();
        // All three names receive the same fixed attribute values.
        String[] systems = {"dynaCache", "fileTypeCache", "gtUserCache"};
        for (String sys : systems) {
            Element cache = root.addElement("cache");
            cache.addAttribute("name", sys);
            cache.addAttribute("maxElementsInMemory", "10000");
            // With eternal set to true, Ehcache ignores the two 500-second timeouts, so entries
            // leave only through LRU eviction once 10000 are held in memory.
            cache.addAttribute("eternal", "true");
            cache.addAttribute("timeToIdleSeconds", "500");
            cache.addAttribute("timeToLiveSeconds", "500");
            cache.addAttribute("memoryStoreEvictionPolicy", "LRU");
        }
        // Ehcache looks for ehcache.xml on the class path by default; this method writes the file
        // but does not rebuild any running cache.
        String classPath = JeFileUtil.absClassPath + "/ehcache.xml";
        XmlUtils.saveFormatXMLDocumentToFile(doc, "UTF-8", classPath);
        // The success JSON is written through toWrite with the request and response carried in
        // param.
        toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"成功!\""), param.getRequest(), param.getResponse());
    }
}
