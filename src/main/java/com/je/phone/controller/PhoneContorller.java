/*
 * Backs the mobile-app designer: it keeps APK records, the tree of app nodes (folders, func pages,
 * login, home, plugins), their fields and plugin source files, and turns them into static files
 * under appRootPath. The build endpoints (buildApp, doVersion through doVersionbuildApp,
 * buildPlugin) fill an app/ folder from HTML templates or stored plugin files, zip it into
 * version/, attach the zip as a document and then evict the phone caches so readers rebuild.
 * exportApps writes apk.json, apps.json, folder.json, files.json, fields/<code>.json and images/
 * into a zip that importApps unpacks and upserts by APP_CODE. Tree-shaped rows keep SY_PATH,
 * SY_PARENT, SY_PARENTPATH and SY_LAYER consistent. A Redis set named DEV_APP_FUNC serves as the
 * lock list for app editing.
 */
package com.je.phone.controller;

import com.je.cache.redis.RedisCache;
import com.je.cache.service.phone.ApkFuncCacheManager;
import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.cache.service.phone.AppFuncCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.develop.service.DevelopLogManager;
import com.je.document.service.DocumentManager;
import com.je.message.service.DwrManager;
import com.je.phone.service.AppManager;
import com.je.phone.util.FuncUtil;
import com.je.rbac.model.EndUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Maps every endpoint under /je/phone and uses serviceTemplate, pcServiceTemplate,
 * dynaBeanTemplate, jeFileManager, jsonBuilder, logger and toWrite as inherited members of
 * AbstractDynaController. All endpoints write their JSON answer through toWrite instead of
 * returning a value.
 */
@Controller
@RequestMapping(value = "/je/phone")
public class PhoneContorller extends AbstractDynaController {

    /**
     * Pushes progress text to the current user's browser during importApps, always on the
     * JE.uploadAppProcess channel.
     */
    @Autowired
    private DwrManager dwrManager;

    @Autowired
    private DictionaryManager dictionaryManager;

    @Autowired
    private DocumentManager documentManager;

    /**
     * Supplies the assembled func description (fields HTML, homePage, childFunc and more) that
     * buildFuncHtml renders into pages.
     */
    @Autowired
    private AppManager appManager;

    /**
     * Holds the DEV_APP_FUNC set used by devFunLock, unLock and isLock; clearApkCache deletes the
     * whole key.
     */
    @Autowired
    private RedisCache redisCache;

    /**
     * Records publish events for apps and plugins after a successful build.
     */
    @Autowired
    private DevelopLogManager developLogManager;


    /**
     * Root of every generated path here: app/ for build folders, version/ for zips, plugin/ and
     * icon/ for copied files, upgrade/tem/ for import unpacking, apk/ for exports and
     * view/template/ for the HTML templates. All of them are read and written as
     * JEFileType.PLATFORM paths.
     */
    private String appRootPath = "/static/ux/phone/";

    /**
     * 打包
     *
     * @param param
     */
    @RequestMapping(value = "/buildApp", method = {RequestMethod.POST})
    @ResponseBody
    public void buildApp(MethodArgument param) {
        // appType decides whether pages are generated; version decides whether a zip is produced
        // and registered at all.
        HttpServletRequest request = param.getRequest();
        String basePath = appRootPath;
        String appType = request.getParameter("appType");
        String appId = request.getParameter("appId");
        String version = request.getParameter("version");

        // The app row must exist, because its fields are read straight away to name the build
        // folder.
        DynaBean app = serviceTemplate.selectOneByPk("JE_PHONE_APP", appId);
        // Build folder name is APP_CODE and APP_APK_ID joined by an underscore; for code "order"
        // and APK id "k1" it is /static/ux/phone/app/order_k1.
        String appFolder = basePath + "app/" + app.getStr("APP_CODE") + "_" + app.getStr("APP_APK_ID");
        // Deleting and then recreating leaves an empty folder, so pages from an earlier build
        // never end up in the new zip.
        jeFileManager.deleteFolder(appFolder, JEFileType.PLATFORM);
        jeFileManager.createFolder(appFolder, JEFileType.PLATFORM);
        // Only func and listview nodes get generated HTML; for other types the folder stays empty
        // apart from the icon copied below.
        if ("func".equals(appType) || "listview".equals(appType)) {
            buildFuncHtml(app, appType);
        }

        // With no version parameter the method stops after rebuilding the folder: no zip, no
        // document, no cache eviction and no develop log.
        if (StringUtil.isNotEmpty(version)) {
            String appCode = app.getStr("APP_CODE");
            String apkId = app.getStr("APP_APK_ID");
            // Same path as appFolder above, rebuilt from the same two fields.
            String zipFolder = appRootPath + "app/" + appCode + "_" + apkId;
            String versionFolder = appRootPath + "version/" + appCode + "_" + apkId;
            // Zip is named after the requested version, e.g. version "1.2" gives
            // version/order_k1/1.2.zip.
            String zipFile = versionFolder + "/" + version + ".zip";

            String icon = app.getStr("APP_ICON");
            icon = StringUtil.isEmpty(icon) ? "" : icon.split("[*]")[1];
            if (StringUtil.isNotEmpty(icon)) {
                String oldFile = icon;
                String newFile = zipFolder + "/" + appCode + ".png";
                // The icon always lands in the package as <APP_CODE>.png, whatever its original
                // format.
                jeFileManager.copyFile(oldFile, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, newFile, JEFileType.PLATFORM);
            }

            // The version folder is emptied, so after this call it holds only the newest zip for
            // this app.
            jeFileManager.deleteFolder(versionFolder, JEFileType.PLATFORM);
            jeFileManager.createFolder(versionFolder, JEFileType.PLATFORM);
            // The zip is built after the icon copy, so the icon is part of the archive.
            jeFileManager.zip(zipFolder, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, zipFile, JEFileType.PLATFORM);

            //文档保存
            documentManager.doRemoveDocuments("JE_PHONE_APP", "APP_VERSION", app.getStr("JE_PHONE_APP_ID"));
            // The previous APP_VERSION documents of this app were removed first, so after saving
            // only the new zip stays attached to the field; the file is stored with
            // JEFileType.PROJECT, not PLATFORM.
            File versionFile = jeFileManager.readFile(zipFile, JEFileType.PLATFORM);
            documentManager.saveDocFile(versionFile, zipFile, version + ".zip", "application/zip", JEFileType.PROJECT, "JE_PHONE_APP", "JE_PHONE_APP", app.getStr("JE_PHONE_APP_ID"), "APP_VERSION");

            // Eviction runs after the zip and document are in place. The keys are the APK id, then
            // "apkId_appCode" for the func and info caches and a like-match on the app code for
            // permissions.
            ApkFuncCacheManager.removeCache(apkId);
            AppFuncCacheManager.removeCache(apkId + "_" + appCode);
            AppFuncPermCacheManager.removeLikeCache(appCode);
            AppFuncInfoCacheManager.removeCache(apkId + "_" + appCode);
            // The publish log takes the app's text, code and primary key.
            developLogManager.doDevelopLog("VERSION", "发布", "APPFUNC", "手机功能", app.getStr("APP_TEXT"), app.getStr("APP_CODE"), app.getStr("JE_PHONE_APP_ID"));
            // Both branches answer with the same literal success object; failures surface only as
            // exceptions.
            toWrite("{success:true}", param.getRequest(), param.getResponse());
        } else {
            toWrite("{success:true}", param.getRequest(), param.getResponse());
        }


    }

    /**
     * 普通文件：name:内容
     *
     * @param node
     * @param path
     */
    private void createFile(JSONTreeNode node, String path) {
        // Writes one node of a plugin file tree to disk and recurses into its children: node text
        // is the file or folder name, node info carries FILE_TYPE and the bean's FILE_CONTENT
        // holds either the text body or a folder's attachment list.
        String name = node.getText();
        String type = node.getNodeInfo();
        // FILE_CONTENT must not be null here, since toString is called on it directly;
        // buildPlugin's root node and rows from doPluginAdd store an empty string instead.
        String content = node.getBean().get("FILE_CONTENT").toString();
        // For a FOLDER, FILE_CONTENT is a JSON array of uploaded files shaped like {path, name};
        // each is copied into the new folder under its name.
        if ("FOLDER".equals(type)) {
            jeFileManager.createFolder(path + name, JEFileType.PLATFORM);
            if (StringUtil.isNotEmpty(content)) {
                JSONArray files = JSONArray.fromObject(content);
                for (int i = 0; i < files.size(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    String oldFile = file.getString("path");
                    String newFile = path + name + "/" + file.getString("name");
                    jeFileManager.copyFile(oldFile, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, newFile, JEFileType.PLATFORM);
                }
            }
            // Children get the folder path with a trailing slash, so a tree app/ → sign_plugin →
            // js → a.js is written as app/sign_plugin/js/a.js.
            List<JSONTreeNode> list = node.getChildren();
            for (int i = 0; i < list.size(); i++) {
                createFile(list.get(i), path + name + "/");
            }
        } else {
            // Any type other than FOLDER is written as a UTF-8 text file holding FILE_CONTENT.
            jeFileManager.createFile(path + "/" + name, content, "UTF-8", JEFileType.PLATFORM);
        }
    }

    /**
     * 打包
     *
     * @param param
     */
    @RequestMapping(value = "/buildPlugin", method = {RequestMethod.POST})
    @ResponseBody
    public void buildPlugin(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // preview set to "1" builds the files but skips the version bump, bean.json and the zip.
        String pluginId = request.getParameter("pluginId");
        String preview = request.getParameter("preview");
        String basePath = appRootPath;
        //先清理文件夹
        DynaBean plugin = serviceTemplate.selectOneByPk("JE_PHONE_PLUGIN", pluginId);
        String code = plugin.getStr("PLUGIN_CODE");
        // Every build of this plugin uses the folder app/<PLUGIN_CODE>_plugin, e.g.
        // app/sign_plugin.
        String name = code + "_plugin";
        // Cleared first so files deleted from the plugin tree do not survive into the next zip.
        jeFileManager.deleteFolder(basePath + "app/" + name, JEFileType.PLATFORM);
        //判断是否是DIY
        String diy = plugin.getStr("PLUGIN_DIY");
        // A DIY plugin has no stored files: only its version goes up, the apps bound to it follow,
        // caches are cleared and the method returns before any file work.
        if ("1".equalsIgnoreCase(diy)) {
            // getStr gets "0" as default, but a stored empty string still needs the extra check
            // below before parsing.
            String versionStr = plugin.getStr("PLUGIN_VERSION", "0");
            if (StringUtil.isEmpty(versionStr)) {
                versionStr = "0";
            }
            // The version must be a plain integer string; "3" becomes 4 after the increment. A
            // value such as "1.2" throws NumberFormatException.
            int version = Integer.parseInt(versionStr);
            version++;
            plugin.set("PLUGIN_VERSION", version);
            //修改对应的插件版本号
            plugin = serviceTemplate.update(plugin);

            // Every JE_PHONE_APP row whose APP_BDCJ_ID points at this plugin gets the same new
            // version number.
            pcServiceTemplate.executeSql(" UPDATE JE_PHONE_APP SET APP_VERSION='" + version + "' WHERE APP_BDCJ_ID='" + plugin.getStr("JE_PHONE_PLUGIN_ID") + "'");

            // A DIY publish clears the APK, app-func and user-menu caches entirely.
            ApkFuncCacheManager.clearAllCache();
            AppFuncCacheManager.clearAllCache();
            ApkUserMenuCacheManager.clearAllCache();
            developLogManager.doDevelopLog("VERSION", "发布", "APPPLUGIN", "手机插件", plugin.getStr("PLUGIN_TEXT"), plugin.getStr("PLUGIN_CODE"), plugin.getStr("JE_PHONE_PLUGIN_ID"));
            // Returns here, so the shared cache clearing at the end of the method is not reached
            // in this branch.
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(plugin)), param.getRequest(), param.getResponse());
            return;
        }
        // Plugin files are tree rows in JE_PHONE_PLUGIN_FILE whose root is the ROOT row created by
        // doPluginAdd.
        String tableCode = "JE_PHONE_PLUGIN_FILE";
        DynaBean root = serviceTemplate.selectOne(tableCode, " AND SY_NODETYPE='ROOT' AND FILE_PLUGIN_ID='" + pluginId + "'");
        // Without a root row no files are written, yet the method still goes on to preview or zip
        // the now empty folder.
        if (root != null) {
            String rootId = root.getStr(tableCode + "_ID");
            // The tree template maps the columns onto JSONTreeNode; setting node info to FILE_TYPE
            // is what lets createFile tell FOLDER nodes from files.
            JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(tableCode);
            //文件类型（FOLDER、HTML...）作为节点信息
            template.setNodeInfo("FILE_TYPE");
            QueryInfo queryInfo = new QueryInfo();
            queryInfo.setWhereSql(" AND FILE_PLUGIN_ID='" + pluginId + "'");
            queryInfo.setOrderSql("");
            // Rows are first loaded as a flat list below rootId and then nested by
            // buildJSONNewTree.
            List<JSONTreeNode> jsonTreeNodeList = pcServiceTemplate.getJsonTreeNodeList(rootId, tableCode, template, queryInfo);
            JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(jsonTreeNodeList, rootId);
            // The root is renamed to the output folder and forced to FOLDER, so createFile creates
            // app/<code>_plugin and recurses from there.
            rootNode.setText(name);
            rootNode.setNodeInfo("FOLDER");
            createFile(rootNode, basePath + "app/");

            // PLUGIN_ICON uses the "fileName*path" form; the file name is split off before the
            // emptiness check, so this branch expects the icon to be present.
            String icon = plugin.getStr("PLUGIN_ICON");
            String iconName = icon.split("[*]")[0];
            icon = StringUtil.isEmpty(icon) ? "" : icon.split("[*]")[1];
            if (StringUtil.isNotEmpty(icon)) {
                String oldFile = icon;
                // The icon is copied twice: as icon.png for the package and under its original
                // name, which importPlugin later looks up in the unzipped folder.
                String newFile = basePath + "app/" + name + "/icon.png";
                jeFileManager.copyFile(oldFile, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, newFile, JEFileType.PLATFORM);
                //保留原始图标
                newFile = basePath + "app/" + name + "/" + iconName;
                jeFileManager.copyFile(oldFile, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, newFile, JEFileType.PLATFORM);
            }
        }

        // Preview answers with the plugin code only; the version and the stored record stay
        // unchanged.
        if ("1".equals(preview)) {
            toWrite(jsonBuilder.returnSuccessJson("\"" + code + "\""), param.getRequest(), param.getResponse());
        } else {
            String versionStr = plugin.getStr("PLUGIN_VERSION", "0");
            if (StringUtil.isEmpty(versionStr)) {
                versionStr = "0";
            }
            // Same parsing rule as the DIY branch; the incremented value is set on the bean before
            // it is serialized below.
            int version = Integer.parseInt(versionStr);
            String appCode = plugin.getStr("PLUGIN_CODE");
            version++;
            plugin.set("PLUGIN_VERSION", version);
            // bean.json carries the plugin with its new version and is read back by importPlugin
            // from the root of the zip.
            String content = jsonBuilder.toJson(plugin.clone());
            jeFileManager.createFile(basePath + "app/" + name + "/bean.json", content, "UTF-8", JEFileType.PLATFORM);
            String zipFolder = appRootPath + "app/" + name;
            // Unlike buildApp, the version folder is only created, not cleared, so earlier
            // numbered zips stay beside the new one.
            String versionFolder = appRootPath + "version/" + name;
            // For code "sign" going to version 5 the archive is version/sign_plugin/5.zip.
            String zipFile = versionFolder + "/" + version + ".zip";
            jeFileManager.createFolder(versionFolder, JEFileType.PLATFORM);
            jeFileManager.zip(zipFolder, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, zipFile, JEFileType.PLATFORM);
            //文档保存
            documentManager.doRemoveDocuments("JE_PHONE_PLUGIN", "PLUGIN_VERSION", plugin.getStr("JE_PHONE_PLUGIN_ID"));
            // Old PLUGIN_VERSION documents of this plugin were removed first, so only this zip
            // stays attached.
            File versionFile = jeFileManager.readFile(zipFile, JEFileType.PLATFORM);
            documentManager.saveDocFile(versionFile, zipFile, version + ".zip", "application/zip", JEFileType.PROJECT, "JE_PHONE_PLUGIN", "JE_PHONE_PLUGIN", plugin.getStr("JE_PHONE_PLUGIN_ID"), "PLUGIN_VERSION");
            // Caches are evicted by plugin code for permissions and func info, and the APK cache
            // is cleared in full.
            ApkFuncCacheManager.clearAllCache();
            AppFuncPermCacheManager.removeLikeCache(appCode);
            AppFuncInfoCacheManager.removeLikeCache(appCode);

            plugin.set("PLUGIN_ZYBWJ", name + ".zip*" + zipFile);
            //修改对应的插件版本号
            plugin = serviceTemplate.update(plugin);

            // Bound apps get the new version, matched on APP_BDCJ_ID as in the DIY branch.
            pcServiceTemplate.executeSql(" UPDATE JE_PHONE_APP SET APP_VERSION='" + version + "' WHERE APP_BDCJ_ID='" + plugin.getStr("JE_PHONE_PLUGIN_ID") + "'");
            developLogManager.doDevelopLog("VERSION", "发布", "APPPLUGIN", "手机插件", plugin.getStr("PLUGIN_TEXT"), plugin.getStr("PLUGIN_CODE"), plugin.getStr("JE_PHONE_PLUGIN_ID"));
            // The answer is the updated plugin record, so the client sees the new version.
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(plugin)), param.getRequest(), param.getResponse());
        }

        //清理缓存数据
        ApkFuncCacheManager.clearAllCache();
        // Runs for preview and for full builds alike, since both reach the end of the method.
        ApkUserMenuCacheManager.clearAllCache();
    }

    @RequestMapping(value = "/importPlugin", method = {RequestMethod.POST})
    @ResponseBody
    public void importPlugin(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // file is the platform path of the uploaded plugin zip; fileName is the display name
        // stored with it.
        String file = request.getParameter("file");
        String _fileName = request.getParameter("fileName");
        // Each ".zip" in the path becomes "_tmp", e.g. /up/p.zip unpacks into /up/p_tmp/.
        String destDir = file.replace(".zip", "_tmp") + "/";
        jeFileManager.createFolder(destDir, JEFileType.PLATFORM);
        jeFileManager.unZip(file, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, destDir, JEFileType.PLATFORM);
        // bean.json is the plugin record buildPlugin wrote into the root of the archive.
        String beanJson = jeFileManager.readTxt(destDir + "/bean.json", "utf-8", "\r\n", JEFileType.PLATFORM);
        JSONObject bean = JSONObject.fromObject(beanJson);
        // The catalogue row in JE_SAAS_CP reuses the plugin's primary key, so importing the same
        // plugin again updates that row instead of adding one.
        String tableCode = "JE_SAAS_CP", pkName = "JE_SAAS_CP_ID", pkValue = bean.getString("JE_PHONE_PLUGIN_ID");
        DynaBean plugin = serviceTemplate.selectOneByPk(tableCode, pkValue);
        if (null == plugin) {
            // A bean made with false gets its key column named by hand through $PK_CODE$ before
            // the id is set.
            plugin = new DynaBean(tableCode, false);
            plugin.set("$PK_CODE$", pkName);
            plugin.set(pkName, bean.get("JE_PHONE_PLUGIN_ID"));
            // Fixed catalogue values filled only on first import; a later import leaves them as
            // they are.
            JSONObject defVals = JSONObject.fromObject("{CP_GYSY:'1',CP_CPTFWZ_CODE:'JEAPP',CP_CPFL_CODE:'YCJ',CP_CPDKFS_CODE:'IDDT',CP_CPSELLTYPE_CODE:'MK',CP_PLGM_CODE:'0',CP_CPXZ_CODE:'0'}");
            Iterator<String> defKeys = defVals.keys();
            while (defKeys.hasNext()) {
                String key = defKeys.next();
                String val = defVals.getString(key);
                plugin.set(key, val);
            }
            // Maps each catalogue column to the bean.json key it takes its value from, e.g. CP_BB
            // receives PLUGIN_VERSION.
            JSONObject keys = JSONObject.fromObject("{CP_MC:'PLUGIN_TEXT',CP_DM:'PLUGIN_CODE',CP_BB:'PLUGIN_VERSION',CP_SZTS_CODE:'PLUGIN_NUM',CP_APPSQL:'PLUGIN_NUM_SQL',CP_APPFN:'PLUGIN_NUM_FN'}");
            Iterator<String> keyNames = keys.keys();
            while (keyNames.hasNext()) {
                String name = keyNames.next();
                String key = keys.getString(name);
                plugin.set(name, bean.get(key));
            }
            // The uploaded zip is kept under plugin/ with a random name and registered as the
            // CP_CJB document of this row.
            String floderPath = appRootPath + "plugin";
            jeFileManager.createFolder(floderPath, JEFileType.PLATFORM);
            String filePath = floderPath + "/" + JEUUID.uuid() + ".zip";
            jeFileManager.copyFile(file, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
            String fileName = _fileName;
            documentManager.doSaveDcoument(jeFileManager.readFile(filePath, JEFileType.PLATFORM), tableCode, tableCode, "CP_CJB", plugin.getPkValue(), fileName, filePath, JEFileType.PLATFORM, "BEAN");
            // The field holds "displayName*storedPath", the form split again on later imports.
            plugin.set("CP_CJB", fileName + "*" + filePath);
            // JSONUtils.isNull treats a JSON null as no icon, since getString would not give an
            // empty value for it.
            String iconFile = JSONUtils.isNull(bean.get("PLUGIN_ICON")) ? "" : bean.getString("PLUGIN_ICON");
            if (StringUtil.isNotEmpty(iconFile)) {
                // The icon is read from the unpacked folder under its original name, the copy
                // buildPlugin placed next to icon.png.
                fileName = iconFile.split("\\*")[0];
                // Extension is the text after the last dot, e.g. "logo.png" gives "png" for the
                // stored copy.
                String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                filePath = floderPath + "/" + JEUUID.uuid() + "." + fileType;
                jeFileManager.copyFile(destDir + fileName, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
                documentManager.doSaveDcoument(filePath, JEFileType.PLATFORM, tableCode, tableCode, "CP_LOGO", plugin.getPkValue(), fileName, filePath);
                plugin.set("CP_LOGO", fileName + "*" + filePath);
            }
            serviceTemplate.buildModelCreateInfo(plugin);
            // CP_SCCJ takes whatever SY_JTGSMC holds after buildModelCreateInfo has run on the
            // bean.
            plugin.set("CP_SCCJ", plugin.get("SY_JTGSMC"));
            plugin = serviceTemplate.insert(plugin);
        } else {
            // Same column mapping as for a new row; the default catalogue values are not applied
            // again.
            JSONObject keys = JSONObject.fromObject("{CP_MC:'PLUGIN_TEXT',CP_DM:'PLUGIN_CODE',CP_BB:'PLUGIN_VERSION',CP_SZTS_CODE:'PLUGIN_NUM',CP_APPSQL:'PLUGIN_NUM_SQL',CP_APPFN:'PLUGIN_NUM_FN'}");
            Iterator<String> keyNames = keys.keys();
            while (keyNames.hasNext()) {
                String name = keyNames.next();
                String key = keys.getString(name);
                plugin.set(name, bean.get(key));
            }
            // The new zip overwrites the file path already stored in CP_CJB, so the existing
            // document record keeps pointing at the same path.
            String filePath = plugin.getStr("CP_CJB").split("\\*")[1];
            jeFileManager.copyFile(file, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
            String iconFile = JSONUtils.isNull(bean.get("PLUGIN_ICON")) ? "" : bean.getString("PLUGIN_ICON");
            if (StringUtil.isNotEmpty(iconFile)) {
                String fileName = iconFile.split("\\*")[0];
                String logo = plugin.getStr("CP_LOGO");
                // An existing logo path is reused and overwritten; only when none exists is a new
                // random path made and a document registered for it.
                filePath = StringUtil.isEmpty(logo) ? appRootPath + "plugin/" + JEUUID.uuid() + "." + fileName.substring(fileName.lastIndexOf(".") + 1) : logo.split("\\*")[1];
                jeFileManager.copyFile(destDir + fileName, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
                if (StringUtil.isEmpty(logo)) {
                    documentManager.doSaveDcoument(filePath, JEFileType.PLATFORM, tableCode, tableCode, "CP_LOGO", plugin.getPkValue(), fileName, filePath);
                    plugin.set("CP_LOGO", fileName + "*" + filePath);
                }
            } else {
                // A bean.json without an icon empties the catalogue logo.
                plugin.set("CP_LOGO", "");
            }
            serviceTemplate.buildModelModifyInfo(plugin);
            plugin = serviceTemplate.update(plugin);
        }
        // The unpacked folder is removed only on this success path.
        jeFileManager.deleteFolder(destDir, JEFileType.PLATFORM);
        toWrite(jsonBuilder.returnSuccessJson("\"导入成功\""), param.getRequest(), param.getResponse());
    }

    /**
     * 生成功能页面
     *
     * @param app
     */
    @RequestMapping(value = "/buildFuncHtml", method = {RequestMethod.POST})
    @ResponseBody
    public void buildFuncHtml(DynaBean app, String appType) {
        // Renders the func pages for an app from the templates in view/template/func by replacing
        // each "{key}" placeholder with the matching value of a JSON object; buildApp and
        // doVersionbuildApp call it directly after recreating the build folder.
        FuncUtil funcUtil = new FuncUtil();
        String appCode = app.getStr("APP_CODE");
        String apkId = app.getStr("APP_APK_ID");
        String basePath = appRootPath;
        // Must match the folder the callers just recreated, since all pages are written into it.
        String zipFolder = basePath + "app/" + appCode + "_" + apkId;
        JSONObject info = appManager.buildAppFuncInfo(apkId, appCode, "1");
        String fieldsHtml = info.getString("fieldsHtml");
        // The whole description is placed into every page through the {info} placeholder.
        String infoStr = info.toString();
        //list.html
        JSONObject listObj = funcUtil.buildFuncObj(info, "LIST");
        listObj.put("info", infoStr);
        String list_view = basePath + "view/template/func/list_view.html";
        String listViewHtml = jeFileManager.readTxt(list_view, "utf-8", "\r\n", JEFileType.PLATFORM);
        Iterator<String> listKeys = listObj.keys();
        while (listKeys.hasNext()) {
            String key = listKeys.next();
            String value = listObj.getString(key);
            // String.replace swaps every literal occurrence, e.g. key "title" with value "Orders"
            // turns each "{title}" into "Orders".
            listViewHtml = listViewHtml.replace("{" + key + "}", value);
        }
        // list_view.html is written for both func and listview types.
        jeFileManager.createFile(zipFolder + "/list_view.html", listViewHtml, "UTF-8", JEFileType.PLATFORM);

        // A listview node needs only list_view.html, so form, list and search pages are skipped.
        if ("listview".equals(appType)) {
            return;
        }
        //form.html
        JSONObject formObj = funcUtil.buildFuncObj(info, "FORM");
        // Only the form page gets the fields markup.
        formObj.put("fields", fieldsHtml);
        formObj.put("info", infoStr);
        //search.html
        JSONObject searchObj = new JSONObject();
        searchObj.put("info", infoStr);
        //生成
        String form = basePath + "view/template/func/form.html";
        String formHtml = jeFileManager.readTxt(form, "utf-8", "\r\n", JEFileType.PLATFORM);
        // The unfilled template is kept because formHtml is overwritten and child forms need a
        // fresh copy.
        String _formHtml = formHtml;
        Iterator<String> formKeys = formObj.keys();
        while (formKeys.hasNext()) {
            String key = formKeys.next();
            String value = formObj.getString(key);
            formHtml = formHtml.replace("{" + key + "}", value);
        }
        // With homePage FORM the form itself becomes index.html; otherwise it is form.html and the
        // list page takes index.html.
        jeFileManager.createFile(zipFolder + "/" + ("FORM".equals(info.getString("homePage")) ? "index" : "form") + ".html", formHtml, "UTF-8", JEFileType.PLATFORM);
        // The list and search pages are built only when the list is the entry page.
        if (!"FORM".equals(info.getString("homePage"))) {
            //生成html
            String list = basePath + "view/template/func/list.html";
            String search = basePath + "view/template/func/search.html";
            String listHtml = jeFileManager.readTxt(list, "utf-8", "\r\n", JEFileType.PLATFORM);
            Iterator<String> listPageKeys = listObj.keys();
            while (listPageKeys.hasNext()) {
                String key = listPageKeys.next();
                String value = listObj.getString(key);
                listHtml = listHtml.replace("{" + key + "}", value);
            }
            String searchHtml = jeFileManager.readTxt(search, "utf-8", "\r\n", JEFileType.PLATFORM);
            Iterator<String> searchKeys = searchObj.keys();
            while (searchKeys.hasNext()) {
                String key = searchKeys.next();
                String value = searchObj.getString(key);
                searchHtml = searchHtml.replace("{" + key + "}", value);
            }
            jeFileManager.createFile(zipFolder + "/index.html", listHtml, "UTF-8", JEFileType.PLATFORM);
            jeFileManager.createFile(zipFolder + "/search.html", searchHtml, "UTF-8", JEFileType.PLATFORM);
        }
        // childFunc is a list of func codes; each gets its own <code>_form.html in the same
        // folder.
        JSONArray childFunc = info.getJSONArray("childFunc");
        for (int index = 0; index < childFunc.size(); index++) {
            String code = childFunc.getString(index);
            JSONObject _childInfo = appManager.buildAppFuncInfo(apkId, code, "1");
            // A child whose description comes back null is skipped without writing a file.
            if (_childInfo == null) {
                continue;
            }
            JSONObject childFormObj = funcUtil.buildFuncObj(_childInfo, "FORM");
            childFormObj.put("info", _childInfo.toString());
            childFormObj.put("fields", _childInfo.getString("fieldsHtml"));
            // Restores the unfilled template so values of the previous child do not remain.
            formHtml = _formHtml;
            Iterator<String> childKeys = childFormObj.keys();
            while (childKeys.hasNext()) {
                String key = childKeys.next();
                String value = childFormObj.getString(key);
                formHtml = formHtml.replace("{" + key + "}", value);
            }
            jeFileManager.createFile(zipFolder + "/" + code + "_form.html", formHtml, "UTF-8", JEFileType.PLATFORM);
        }

    }

    /**
     * 生成版本
     *
     * @param param
     */
    @RequestMapping(value = "/doVersion", method = {RequestMethod.POST})
    @ResponseBody
    public void doVersion(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // Saves the posted version record first; its APPVERSION_APP_ID and APPVERSION_VERSION then
        // drive the app update.
        DynaBean dynaBean = param.getDynaBean();
        serviceTemplate.buildModelCreateInfo(dynaBean);
        String appType = request.getParameter("appType");
        DynaBean version = dynaBeanTemplate.doSave(dynaBean);
        // A bean holding only the key and APP_VERSION, so the update touches just that column of
        // the app.
        DynaBean app = new DynaBean("JE_PHONE_APP", true);
        app.setStr("JE_PHONE_APP_ID", version.getStr("APPVERSION_APP_ID"));
        app.setStr("APP_VERSION", version.getStr("APPVERSION_VERSION"));
        serviceTemplate.update(app);
        // The rebuild takes appId and version from the request parameters, not from the saved
        // record, so the client must send both.
        if ("func".equals(appType) || "plugin".equals(appType) || StringUtil.isNotEmpty(request.getParameter("version"))) {
            doVersionbuildApp(param);
        }
        // The answer is the saved version record, not the app.
        String strData = jsonBuilder.toJson(version);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Rebuilds an app's folder and always zips and registers it under the requested version,
     * evicting the same caches as buildApp; unlike buildApp it writes no develop log and no
     * response, leaving that to doVersion.
     */
    private void doVersionbuildApp(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String basePath = appRootPath;
        String appType = request.getParameter("appType");
        String appId = request.getParameter("appId");
        String version = request.getParameter("version");

        DynaBean app = serviceTemplate.selectOneByPk("JE_PHONE_APP", appId);
        String appFolder = basePath + "app/" + app.getStr("APP_CODE") + "_" + app.getStr("APP_APK_ID");
        // Emptied and recreated so only the pages generated now are zipped.
        jeFileManager.deleteFolder(appFolder, JEFileType.PLATFORM);
        jeFileManager.createFolder(appFolder, JEFileType.PLATFORM);
        if ("func".equals(appType) || "listview".equals(appType)) {
            buildFuncHtml(app, appType);
        }
        String appCode = app.getStr("APP_CODE");
        String apkId = app.getStr("APP_APK_ID");
        String zipFolder = appRootPath + "app/" + appCode + "_" + apkId;
        String versionFolder = appRootPath + "version/" + appCode + "_" + apkId;
        String zipFile = versionFolder + "/" + version + ".zip";

        String icon = app.getStr("APP_ICON");
        // Same "fileName*path" rule as buildApp: the icon path is the part after the asterisk.
        icon = StringUtil.isEmpty(icon) ? "" : icon.split("[*]")[1];
        if (StringUtil.isNotEmpty(icon)) {
            String oldFile = icon;
            String newFile = zipFolder + "/" + appCode + ".png";
            jeFileManager.copyFile(oldFile, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, newFile, JEFileType.PLATFORM);
        }

        // The version folder keeps only the newest zip for this app.
        jeFileManager.deleteFolder(versionFolder, JEFileType.PLATFORM);
        jeFileManager.createFolder(versionFolder, JEFileType.PLATFORM);
        jeFileManager.zip(zipFolder, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, zipFile, JEFileType.PLATFORM);

        //文档保存
        documentManager.doRemoveDocuments("JE_PHONE_APP", "APP_VERSION", app.getStr("JE_PHONE_APP_ID"));
        // Attached as the single APP_VERSION document, since earlier ones were removed first.
        File versionFile = jeFileManager.readFile(zipFile, JEFileType.PLATFORM);
        documentManager.saveDocFile(versionFile, zipFile, version + ".zip", "application/zip", JEFileType.PROJECT, "JE_PHONE_APP", "JE_PHONE_APP", app.getStr("JE_PHONE_APP_ID"), "APP_VERSION");

        // Same cache keys as buildApp, built from the APK id and app code.
        ApkFuncCacheManager.removeCache(apkId);
        AppFuncCacheManager.removeCache(apkId + "_" + appCode);
        AppFuncPermCacheManager.removeLikeCache(appCode);
        AppFuncInfoCacheManager.removeCache(apkId + "_" + appCode);
    }

    /**
     * 复制
     *
     * @param param
     */
    @RequestMapping(value = "/doCopyApp", method = {RequestMethod.POST})
    @ResponseBody
    public void doCopyApp(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // The request carries the source id plus the code, text and order index the copy should
        // get.
        String appId = request.getParameter("JE_PHONE_APP_ID");
        String appName = request.getParameter("APP_TEXT");
        String appCode = request.getParameter("APP_CODE");
        String index = request.getParameter("SY_ORDERINDEX");
        // The loaded source bean is reused as the copy; only the fields below change before it is
        // inserted.
        DynaBean app = serviceTemplate.selectOneByPk("JE_PHONE_APP", appId);
        //副本有自己的主键与树路径（同一父节点下）
        String copyId = JEUUID.uuid();
        app.set("JE_PHONE_APP_ID", copyId);
        // The parent part of the path is kept and the last segment swapped, e.g. "/r/f/a1" becomes
        // "/r/f/<copyId>", so the copy sits under the same parent.
        app.set("SY_PATH", app.getStr("SY_PATH").substring(0, app.getStr("SY_PATH").lastIndexOf('/') + 1) + copyId);
        app.set("APP_CODE", appCode);
        app.set("APP_TEXT", appName);
        app.set("SY_ORDERINDEX", index);
        serviceTemplate.buildModelCreateInfo(app);
        app = serviceTemplate.insert(app);
        // Only func nodes have field rows to copy.
        if ("func".equals(app.getStr("APP_TYPE"))) {
            // Fields are queried with the source id before appId is reassigned to the copy's key.
            List<DynaBean> fields = serviceTemplate.selectList("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID = '" + appId + "'");
            appId = app.getPkValue();
            if (fields.size() > 0) {
                List<DynaBean> copyFields = new ArrayList<>();
                for (int i = 0; i < fields.size(); i++) {
                    DynaBean field = fields.get(i);
                    // Each field row gets its key cleared and its owner pointed at the copy before
                    // the batch insert.
                    field.set("JE_PHONE_APPFIELD_ID", null);
                    field.set("APPFIELD_APP_ID", appId);
                    serviceTemplate.buildModelCreateInfo(field);
                    copyFields.add(field);
                }
                serviceTemplate.insert(copyFields);
            }
        }
        String strData = jsonBuilder.toJson(app);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 添加插件
     *
     * @param param
     */
    @RequestMapping(value = "/doPluginAdd", method = {RequestMethod.POST})
    @ResponseBody
    public void doPluginAdd(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // pkValue is the plugin whose starter file tree is created.
        String pkValue = request.getParameter("pkValue");
        String basePath = appRootPath;

        // The root row's key and its one-segment path use the same UUID.
        String childUuid = JEUUID.uuid();
        DynaBean root = new DynaBean("JE_PHONE_PLUGIN_FILE", true);
        root.set("FILE_PLUGIN_ID", pkValue);
        root.set("SY_NODETYPE", "ROOT");
        root.set("SY_LAYER", 0);
        root.set("SY_PARENT", null);
        root.set("SY_PATH", "/" + childUuid);
        root.set("SY_ORDERINDEX", 1);
        root.set("FILE_CONTENT", "");
        // $PK_CODE$ names the key column of the bean, so the id is set without hardcoding that
        // column.
        root.set(root.getStr("$PK_CODE$"), childUuid);
        serviceTemplate.buildModelCreateInfo(root);
        root = serviceTemplate.insert(root);
        String rootId = root.getPkValue();
        // Children's paths are the root path plus their own id.
        String rootPath = root.getStr("SY_PATH") + "/";
        String html = jeFileManager.readTxt(basePath + "view/template/plugin.html", "utf-8", "\r\n", JEFileType.PLATFORM);
        // The starter tree: index.html filled from view/template/plugin.html plus empty js, css
        // and images folders.
        JSONArray list = JSONArray.fromObject("[{text:'index.html',type:'HTML',content:''},{text:'js',type:'FOLDER',content:''},{text:'css',type:'FOLDER',content:''},{text:'images',type:'FOLDER',content:''},]");

        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            int layer = 0;
            // The HTML entry is stored as a LEAF at layer 1; the folders stay GENERAL at layer 0.
            if ("HTML".equals(item.getString("type"))) {
                item.put("content", html);
                layer = 1;
            }
            String id = JEUUID.uuid();
            DynaBean file = new DynaBean("JE_PHONE_PLUGIN_FILE", true);
            file.set("FILE_PLUGIN_ID", pkValue);
            file.set("SY_NODETYPE", layer == 1 ? "LEAF" : "GENERAL");
            file.set("SY_LAYER", layer);
            file.set("SY_PARENT", rootId);
            file.set("SY_PATH", rootPath + id);
            // Order follows the list, so index.html gets 0 and images gets 3.
            file.set("SY_ORDERINDEX", i);
            file.set("FILE_TEXT", item.getString("text"));
            file.set("FILE_TYPE", item.getString("type"));
            file.set("FILE_CONTENT", item.getString("content"));
            file.set(file.getStr("$PK_CODE$"), id);
            serviceTemplate.buildModelCreateInfo(file);
            file = serviceTemplate.insert(file);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"添加成功!\""), param.getRequest(), param.getResponse());

    }

    /**
     * 添加APK
     */
    @RequestMapping(value = "/doAddApk", method = {RequestMethod.POST})
    @ResponseBody
    public void doAddApk(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        DynaBean model = null;

        // A posted key means an update of the APK only; no tree nodes are touched.
        if (StringUtils.isNotEmpty(dynaBean.getPkValue())) {
            //修改
            model = serviceTemplate.update(dynaBean);
        } else {
            //新增
            serviceTemplate.buildModelCreateInfo(dynaBean);
            // A new APK gets a fixed starter tree: a ROOT node, login and home pages, then FUNC,
            // REPORTCHART and PLUGIN folders.
            model = dynaBeanTemplate.doSave(dynaBean);
            //创建节点
            String childUuid = JEUUID.uuid();
            // The root's path is a single segment; every child path extends it with its own id.
            DynaBean root = new DynaBean("JE_PHONE_APP", true);
            root.set("APP_APK_ID", model.getPkValue());
            root.set("SY_NODETYPE", "ROOT");
            root.set("SY_LAYER", 0);
            root.set("SY_PARENT", null);
            root.set("SY_PATH", "/" + childUuid);
            root.set("SY_ORDERINDEX", 1);
            root.set(root.getStr("$PK_CODE$"), childUuid);
            serviceTemplate.buildModelCreateInfo(root);
            root = serviceTemplate.insert(root);

            String loginUuid = JEUUID.uuid();
            DynaBean login = new DynaBean("JE_PHONE_APP", true);
            login.set("APP_APK_ID", model.getPkValue());
            login.set("SY_NODETYPE", "LEAF");
            login.set("SY_LAYER", 1);
            login.set("SY_PARENT", root.getPkValue());
            login.set("SY_PATH", root.getStr("SY_PATH") + "/" + loginUuid);
            login.set("SY_ORDERINDEX", 1);
            login.set("APP_TEXT", "登录页");
            // The login and home nodes use reserved codes that start with two underscores.
            login.set("APP_CODE", "__LOGIN");
            login.set("APP_TYPE", "login");
            login.set("APP_LOGIN_CFG", "{}");
            login.set(login.getStr("$PK_CODE$"), loginUuid);
            serviceTemplate.buildModelCreateInfo(login);
            login = serviceTemplate.insert(login);

            String homeUuid = JEUUID.uuid();
            DynaBean home = new DynaBean("JE_PHONE_APP", true);
            home.set("APP_APK_ID", model.getPkValue());
            home.set("SY_NODETYPE", "LEAF");
            home.set("SY_LAYER", 1);
            home.set("SY_PARENT", root.getPkValue());
            home.set("SY_PATH", root.getStr("SY_PATH") + "/" + homeUuid);
            home.set("SY_ORDERINDEX", 2);
            home.set("APP_TEXT", "首页");
            home.set("APP_CODE", "__HOME");
            home.set("APP_TYPE", "home");
            // The default home layout lists an image block and two menus; exportApps later looks
            // in menu entries for icons.
            home.set("APP_HOME_CFG", "[{text:'交换图',code:'image',type:'image'},{text:'菜单',code:'gridmenu',type:'menu'},{text:'底部菜单',code:'footmenu',type:'menu'}]");
            home.set(home.getStr("$PK_CODE$"), homeUuid);
            serviceTemplate.buildModelCreateInfo(home);
            home = serviceTemplate.insert(home);

            JSONArray folder = JSONArray.fromObject("[{text:'功能',code:'FUNC'},{text:'图表报表',code:'REPORTCHART'},{text:'插件',code:'PLUGIN'}]");
            for (int i = 0; i < folder.size(); i++) {
                JSONObject item = folder.getJSONObject(i);
                String uuid = JEUUID.uuid();
                DynaBean bean = new DynaBean("JE_PHONE_APP", true);
                bean.set("APP_APK_ID", model.getPkValue());
                bean.set("SY_NODETYPE", "GENERAL");
                bean.set("SY_LAYER", 0);
                bean.set("SY_PARENT", root.getPkValue());
                bean.set("SY_PATH", root.getStr("SY_PATH") + "/" + uuid);
                // Folders follow login (1) and home (2), so their order indexes run 3, 4, 5.
                bean.set("SY_ORDERINDEX", i + 3);
                bean.set("APP_TEXT", item.getString("text"));
                bean.set("APP_CODE", item.getString("code"));
                bean.set("APP_TYPE", "folder");
                bean.set(bean.getStr("$PK_CODE$"), uuid);
                serviceTemplate.buildModelCreateInfo(bean);
                bean = serviceTemplate.insert(bean);
            }
        }

        // The answer is the APK record, not the nodes created for it.
        String strData = jsonBuilder.toJson(model);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 添加Model
     */
    @RequestMapping(value = "/doAddModel", method = {RequestMethod.POST})
    @ResponseBody
    public void doAddModel(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String appType = dynaBean.getStr("APP_TYPE");
        // Prefix for icon addresses that are downloaded for cloud plugins.
        String baseUrl = "http://www.plugin-store.example";
        //异步文档事先保存好
        String uuid = JEUUID.uuid();
        // The key is set before saving so the downloaded icon's document can already reference
        // this app.
        dynaBean.set("JE_PHONE_APP_ID", uuid);
        // Cloud plugins without uploaded documents may bring an icon as "fileName*address" in
        // saasIcon, which is downloaded into icon/.
        if ("plugin_cloud".equals(appType)) {
            String iconFile = request.getParameter("saasIcon");
            List<DynaBean> docInfo = (List<DynaBean>) dynaBean.get("$DOC_INFO$");
            if (null == docInfo || 0 == docInfo.size()) {
                if (StringUtil.isNotEmpty(iconFile)) {
                    String fileName = iconFile.split("\\*")[0];
                    String address = iconFile.split("\\*")[1];
                    int pos = fileName.lastIndexOf(".") + 1;
                    // Extension after the last dot keeps the file type, e.g. "a.png" is stored as
                    // icon/<uuid>.png.
                    String fileType = fileName.substring(pos);
                    String floderPath = appRootPath + "icon";
                    jeFileManager.createFolder(floderPath, JEFileType.PLATFORM);
                    String filePath = appRootPath + "icon/" + JEUUID.uuid() + "." + fileType;
                    jeFileManager.downloadFile(baseUrl + address, filePath, JEFileType.PLATFORM);
                    documentManager.doSaveDcoument(filePath, JEFileType.PLATFORM, "JE_PHONE_APP", "JE_PHONE_APP", "APP_ICON", uuid, fileName, filePath);
                    // APP_ICON keeps the usual "fileName*path" form.
                    dynaBean.set("APP_ICON", fileName + "*" + filePath);
                }
            }

        }

        serviceTemplate.buildModelCreateInfo(dynaBean);
        DynaBean model = dynaBeanTemplate.doSave(dynaBean);
        // A new func node gets a phone field row for each form field of the linked function, apart
        // from the layout types excluded in the query.
        if ("func".equals(appType)) {
            List<DynaBean> fields = serviceTemplate.selectList("JE_CORE_RESOURCEFIELD", " and RESOURCEFIELD_FUNCINFO_ID = '" + model.getStr("APP_FUNC_ID") + "' and RESOURCEFIELD_XTYPE NOT IN ('fieldset','child','childfuncfield')");
            List<DynaBean> newFields = new ArrayList<>();
            // Attributes copied one to one from RESOURCEFIELD_X to APPFIELD_X.
            String[] names = new String[]{"CODE", "NAME", "XTYPE", "READONLY", "VALUE", "ALLOWBLANK", "EMPTYTEXT", "HEIGHT", "WHERESQL", "CONFIGINFO", "OTHERCONFIG", "ENABLEEXP", "ENABLETIP", "BINDING", "INTERPRETER", "READONLYEXP", "ALLOWBLANKEXP", "EDITABLE", "UNITTPL", "LABELCOLOR"};
            String appId = model.getPkValue();
            for (DynaBean field : fields) {
                String xtype = field.getStr("RESOURCEFIELD_XTYPE");
                if ("fieldset".equals(xtype)) {
                    continue;
                }
                DynaBean newField = new DynaBean("JE_PHONE_APPFIELD", true);
                newField.set("APPFIELD_APP_ID", appId);
                newField.set("SY_ORDERINDEX", field.get("SY_ORDERINDEX"));
                // Copied fields start with APPFIELD_HIDDEN "1" and left alignment.
                newField.set("APPFIELD_HIDDEN", "1");
                newField.set("APPFIELD_TEXTALIGN", "left");
                for (String name : names) {
                    newField.set("APPFIELD_" + name, field.get("RESOURCEFIELD_" + name));
                }
                // Field types are mapped for the phone: cbbfield to rgroup, the three area
                // selectors to their names without "area" (e.g. treessareafield to treessfield),
                // uxfilefield to imagefile and uxfilesfield to image.
                if ("cbbfield".equals(xtype)) {
                    newField.set("APPFIELD_XTYPE", "rgroup");
                } else if ("queryuserareafield,treessareafield,gridssareafield".indexOf(xtype) != -1) {
                    newField.set("APPFIELD_XTYPE", xtype.replace("area", ""));
                } else if ("uxfilefield".equals(xtype)) {
                    newField.set("APPFIELD_XTYPE", "imagefile");
                } else if ("uxfilesfield".equals(xtype)) {
                    newField.set("APPFIELD_XTYPE", "image");
                }
                newFields.add(newField);
            }
            // The batch insert is skipped when the function has no matching fields.
            if (newFields.size() > 0) {
                serviceTemplate.insert(newFields);
            }
        }
        String strData = jsonBuilder.toJson(model);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * APP树节点移动
     *
     * @param param
     */
    @RequestMapping(value = "/doTreeNodeMove", method = {RequestMethod.POST})
    @ResponseBody
    public void doTreeNodeMove(MethodArgument param) {
        // The posted bean carries the node key, its new SY_PARENT and, in SY_PATH, the path of the
        // new parent.
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = param.getTableCode();
        String pkName = dynaBean.getStr("$PK_CODE$");
        String pkValue = dynaBean.getPkValue();
        DynaBean app = serviceTemplate.selectOneByPk(tableCode, pkValue);
        String newParentId = dynaBean.getStr("SY_PARENT");
        String oldParentId = app.getStr("SY_PARENT");
        // The old path is read before the bean is changed, because the SQL below replaces it
        // inside descendant paths.
        String oldPath = app.getStr("SY_PATH");
        app.set("SY_PARENTPATH", dynaBean.getStr("SY_PATH"));
        // New path is parent path plus own key, e.g. old "/r/a/n" moved under "/r/b" becomes
        // "/r/b/n".
        app.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + pkValue);
        app.set("SY_PARENT", newParentId);
        app.set("$TABLE_CODE$", tableCode);
        // Descendants are rewritten in SQL before the node is saved; a child "/r/a/n/c" becomes
        // "/r/b/n/c" in SY_PATH and SY_PARENTPATH. The moved node is left out by its key and saved
        // through update below.
        pcServiceTemplate.executeSql("UPDATE " + tableCode + " SET SY_PATH=REPLACE(SY_PATH,'" + StringUtil.escapeSql(oldPath) + "','" + StringUtil.escapeSql(app.getStr("SY_PATH")) + "'),SY_PARENTPATH=REPLACE(SY_PARENTPATH,'" + StringUtil.escapeSql(oldPath) + "','" + StringUtil.escapeSql(app.getStr("SY_PATH")) + "') WHERE SY_PATH LIKE '%" + StringUtil.escapeSql(oldPath) + "%' AND " + pkName + "!='" + StringUtil.escapeSql(pkValue) + "'");
        DynaBean updated = serviceTemplate.update(app);
        // Node types are recomputed for the old and the new parent after the move.
        serviceTemplate.updateTreePanent4NodeType(tableCode, oldParentId);
        serviceTemplate.updateTreePanent4NodeType(tableCode, newParentId);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(updated)), param.getRequest(), param.getResponse());
    }

    /**
     * 导入APP
     */
    @RequestMapping(value = "/importApps", method = {RequestMethod.POST})
    @ResponseBody
    public void importApps(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // The current user is the target of all progress messages.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String apkId = request.getParameter("apkId");
        String file = request.getParameter("file");
        String docId = request.getParameter("docId");
        dwrManager.sendMsg(currentUser.getUserId(), "", "开始升级...</br>", "JE.uploadAppProcess", "", false);
        // The target APK must already have a ROOT node; its key starts every rebuilt path.
        DynaBean root = serviceTemplate.selectOne("JE_PHONE_APP", " AND SY_NODETYPE='ROOT' AND APP_APK_ID='" + StringUtil.escapeSql(apkId) + "'");
        String rootPath = "/" + root.getPkValue();
        String rootId = root.getPkValue();
        String apkSql = " AND APP_APK_ID='" + StringUtil.escapeSql(apkId) + "' ";
        // Fixed unpack folder, emptied before each import.
        String basic = appRootPath + "upgrade/tem/";
        jeFileManager.deleteFolder(basic, JEFileType.PLATFORM);
        jeFileManager.createFolder(basic, JEFileType.PLATFORM);
        jeFileManager.unZip(file, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, basic, JEFileType.PLATFORM);

        // apps.json and folder.json are the lists exportApps wrote; folderIndex maps each exported
        // folder id to its position in folders.
        List<HashMap> apps = jsonBuilder.toJsonArray(jeFileManager.readTxt(basic + "apps.json", "utf-8", "\r\n", JEFileType.PLATFORM));
        List<HashMap> folders = jsonBuilder.toJsonArray(jeFileManager.readTxt(basic + "folder.json", "utf-8", "\r\n", JEFileType.PLATFORM));
        JSONObject folderIndex = new JSONObject();
        for (int i = 0; i < folders.size(); i++) {
            folderIndex.put(folders.get(i).get("JE_PHONE_APP_ID"), i);
        }
        for (HashMap<String, String> app : apps) {
            String name = app.get("APP_TEXT");
            String code = app.get("APP_CODE");
            dwrManager.sendMsg(currentUser.getUserId(), "", name + "(" + code + ")开始升级...", "JE.uploadAppProcess", "", false);
            // Apps are matched by APP_CODE within the target APK.
            DynaBean oldApp = serviceTemplate.selectOne("JE_PHONE_APP", " AND APP_CODE='" + app.get("APP_CODE") + "'" + apkSql);
            app.put("APP_APK_ID", apkId);
            if (oldApp != null) {
                // Key and tree columns come from the existing row, so an updated app keeps its id
                // and place in the tree.
                String[] upFields = new String[]{"JE_PHONE_APP_ID", "SY_PARENT", "SY_PARENTPATH", "SY_LAYER", "SY_PATH"};
                for (String key : upFields) {
                    app.put(key, oldApp.getStr(key));
                }
                oldApp.setBeanValues(app);
                oldApp.set("$TABLE_CODE$", "JE_PHONE_APP");
                serviceTemplate.buildModelModifyInfo(oldApp);
                oldApp = serviceTemplate.update(oldApp);
            } else {
                // A new app is placed by walking its exported parent path. "/root/f1/f2" splits
                // into "", root, f1, f2, and the walk starts at index 2, skipping the empty part
                // and the exported root.
                String[] parent = app.get("SY_PARENTPATH").split("/");
                String _parentPath = rootPath;
                String _parentId = rootId;
                for (int i = 2; parent.length > 2 && i < parent.length; i++) {
                    // Every folder id in the path must appear in folder.json, or getInt throws.
                    HashMap vals = folders.get(folderIndex.getInt(parent[i]));
                    String parentCode = vals.get("APP_CODE").toString();
                    String parentType = vals.get("APP_TYPE").toString();
                    // Parent folders are matched by code and type within the target APK; a missing
                    // one is created at layer i - 1 under the parent found so far.
                    DynaBean parentBean = serviceTemplate.selectOne("JE_PHONE_APP", " AND APP_CODE='" + parentCode + "' AND APP_TYPE='" + parentType + "'" + apkSql);
                    if (parentBean == null) {
                        vals.put("SY_PARENT", _parentId);
                        vals.put("SY_PARENTPATH", _parentPath);
                        vals.put("JE_PHONE_APP_ID", JEUUID.uuid());
                        vals.put("SY_PATH", _parentPath + "/" + vals.get("JE_PHONE_APP_ID"));
                        vals.put("SY_LAYER", i - 1);
                        vals.put("APP_APK_ID", apkId);
                        parentBean = new DynaBean("JE_PHONE_APP", false);
                        parentBean.setValues(vals);
                        parentBean.set("$TABLE_CODE$", "JE_PHONE_APP");
                        serviceTemplate.buildModelCreateInfo(parentBean);
                        parentBean = serviceTemplate.insert(parentBean);
                        // A func node in the parent chain also gets its fields from
                        // fields/<code>.json.
                        if ("func".equals(parentType)) {
                            String appId = parentBean.getPkValue();
                            List<HashMap> fields = jsonBuilder.toJsonArray(jeFileManager.readTxt(basic + "fields/" + parentBean.getStr("APP_CODE") + ".json", "utf-8", "\r\n", JEFileType.PLATFORM));
                            for (HashMap<String, String> field : fields) {
                                field.put("APPFIELD_APP_ID", appId);
                                // Field rows are upserted by APPFIELD_CODE within the owning app.
                                DynaBean oldField = serviceTemplate.selectOne("JE_PHONE_APPFIELD", " AND APPFIELD_CODE='" + field.get("APPFIELD_CODE") + "' AND APPFIELD_APP_ID='" + appId + "'");
                                if (oldField == null) {
                                    field.put("JE_PHONE_APPFIELD_ID", JEUUID.uuid());
                                    oldField = new DynaBean("JE_PHONE_APPFIELD", false);
                                    oldField.setBeanValues(field);
                                    oldField.set("$TABLE_CODE$", "JE_PHONE_APPFIELD");
                                    serviceTemplate.buildModelCreateInfo(oldField);
                                    oldField = serviceTemplate.insert(oldField);
                                } else {
                                    field.put("JE_PHONE_APPFIELD_ID", oldField.getPkValue());
                                    oldField.setBeanValues(field);
                                    oldField.set("$TABLE_CODE$", "JE_PHONE_APPFIELD");
                                    serviceTemplate.buildModelModifyInfo(oldField);
                                    oldField = serviceTemplate.update(oldField);
                                }
                            }
                        }
                    }
                    // The path grows one segment per level, e.g. "/<rootId>/<f1Id>", and the last
                    // parent found becomes the app's SY_PARENT.
                    _parentPath += "/" + parentBean.getPkValue();
                    _parentId = parentBean.getPkValue();
                }
                // The new app keeps SY_LAYER as exported; only the key, parent and paths are
                // replaced.
                app.put("JE_PHONE_APP_ID", JEUUID.uuid());
                app.put("SY_PARENT", _parentId);
                app.put("SY_PARENTPATH", _parentPath);
                app.put("SY_PATH", _parentPath + "/" + app.get("JE_PHONE_APP_ID"));
                oldApp = new DynaBean("JE_PHONE_APP", false);
                oldApp.setBeanValues(app);
                oldApp.set("$TABLE_CODE$", "JE_PHONE_APP");
                serviceTemplate.buildModelCreateInfo(oldApp);
                oldApp = serviceTemplate.insert(oldApp);
            }
            dwrManager.sendMsg(currentUser.getUserId(), "", "成功！</br>", "JE.uploadAppProcess", "", false);
            // Fields are upserted for func apps, new ones and updated ones alike, by
            // APPFIELD_CODE.
            if ("func".equals(oldApp.get("APP_TYPE"))) {
                dwrManager.sendMsg(currentUser.getUserId(), "", name + "(" + code + ")字段开始升级...", "JE.uploadAppProcess", "", false);
                String appId = oldApp.getPkValue();
                List<HashMap> fields = jsonBuilder.toJsonArray(jeFileManager.readTxt(basic + "fields/" + code + ".json", "utf-8", "\r\n", JEFileType.PLATFORM));
                for (HashMap<String, String> field : fields) {
                    field.put("APPFIELD_APP_ID", appId);
                    DynaBean oldField = serviceTemplate.selectOne("JE_PHONE_APPFIELD", " AND APPFIELD_CODE='" + field.get("APPFIELD_CODE") + "' AND APPFIELD_APP_ID='" + appId + "'");
                    if (oldField == null) {
                        oldField = new DynaBean("JE_PHONE_APPFIELD", false);
                        oldField.setBeanValues(field);
                        oldField.set("$TABLE_CODE$", "JE_PHONE_APPFIELD");
                        oldField.set("JE_PHONE_APPFIELD_ID", JEUUID.uuid());
                        serviceTemplate.buildModelCreateInfo(oldField);
                        oldField = serviceTemplate.insert(oldField);
                    } else {
                        oldField.setBeanValues(field);
                        oldField.set("$TABLE_CODE$", "JE_PHONE_APPFIELD");
                        oldField.set("JE_PHONE_APPFIELD_ID", oldField.getPkValue());
                        serviceTemplate.buildModelModifyInfo(oldField);
                        oldField = serviceTemplate.update(oldField);
                    }
                }
                dwrManager.sendMsg(currentUser.getUserId(), "", "成功！</br>", "JE.uploadAppProcess", "", false);
            }
        }
        dwrManager.sendMsg(currentUser.getUserId(), "", "附件开始升级...", "JE.uploadAppProcess", "", false);
        JSONArray files = JSONArray.fromObject(jeFileManager.readTxt(basic + "files.json", "utf-8", "\r\n", JEFileType.PLATFORM));
        for (int i = 0; i < files.size(); i++) {
            String image = files.getString(i);
            String imageFolder = image.substring(0, image.lastIndexOf("/"));
            String name = image.substring(image.lastIndexOf("/") + 1);
            jeFileManager.createFolder(imageFolder, JEFileType.PLATFORM);
            jeFileManager.copyFile(basic + "images/" + name, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, image, JEFileType.PLATFORM);
        }
        dwrManager.sendMsg(currentUser.getUserId(), "", "成功！</br>", "JE.uploadAppProcess", "", false);
        dwrManager.sendMsg(currentUser.getUserId(), "", "</br>升级成功！", "JE.uploadAppProcess", "", false);
        // The uploaded archive's document record is deleted once everything is copied.
        documentManager.doRemoveDocuments4Sql(" AND JE_CORE_DOCUMENT_ID='" + StringUtil.escapeSql(docId) + "'", "JE_PHONE_APP");
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/exportApps", method = {RequestMethod.POST})
    @ResponseBody
    public void exportApps(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        JSONObject results = new JSONObject();
        // ids is a comma-separated list of app keys to export.
        String ids = request.getParameter("ids");
        String apkId = request.getParameter("apkId");
        DynaBean apk = serviceTemplate.selectOneByPk("JE_PHONE_APK", apkId);
        String apkJson = jsonBuilder.toJson(apk);
        // Commas become "','" after escaping, so "a,b" yields IN('a','b'). Ordering by
        // SY_PARENTPATH puts parents before children.
        List<DynaBean> apps = serviceTemplate.selectList("JE_PHONE_APP", " AND APP_APK_ID='" + StringUtil.escapeSql(apkId) + "' AND JE_PHONE_APP_ID IN('" + StringUtil.escapeSql(ids).replaceAll(",", "','") + "') ORDER BY SY_PARENTPATH");
        JSONArray images = new JSONArray();
        JSONObject appFields = new JSONObject();
        JSONArray folderIds = new JSONArray();

        // The APK icon path, the part after the asterisk, is the first image collected.
        if (StringUtil.isNotEmpty(apk.getStr("APK_ICON"))) {
            images.add(apk.getStr("APK_ICON").split("\\*")[1]);
        }

        for (DynaBean app : apps) {
            String type = app.getStr("APP_TYPE");
            if ("func".equals(type)) {
                String appId = app.getStr("JE_PHONE_APP_ID");
                List<DynaBean> fields = serviceTemplate.selectList("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID='" + appId + "'");
                // Fields are kept per APP_CODE and written later as fields/<code>.json, the file
                // importApps reads.
                String fieldsJson = jsonBuilder.buildListPageJson(Long.valueOf(1), fields, false);
                appFields.put(app.getStr("APP_CODE"), fieldsJson);
                //按钮，直接赋予新ID
                JSONArray btns = JSONArray.fromObject(app.getStr("APP_FUNC_BUTTONS"));
                for (int i = 0; i < btns.size(); i++) {
                    btns.getJSONObject(i).put("id", JEUUID.uuid());
                }
                app.setStr("APP_FUNC_BUTTONS", btns.toString());
            } else if ("login".equals(type)) {
                // Login pages may reference logo and bgImage files, which are added to the image
                // list.
                JSONObject cfg = JSONObject.fromObject(StringUtil.isEmpty(app.getStr("APP_LOGIN_CFG")) ? "{}" : app.getStr("APP_LOGIN_CFG"));
                String[] keys = new String[]{"logo", "bgImage"};
                for (int i = 0; i < keys.length; i++) {
                    String img = cfg.optString(keys[i]);
                    if (StringUtil.isNotEmpty(img)) {
                        images.add(img);
                    }
                }
            } else if ("home".equals(type)) {
                // Home pages list blocks; only menu entries inside cfg.funcs of type menu with an
                // icon contribute images.
                JSONArray cfg = JSONArray.fromObject(StringUtil.isEmpty(app.getStr("APP_HOME_CFG")) ? "[]" : app.getStr("APP_HOME_CFG"));
                for (int i = 0; i < cfg.size(); i++) {
                    JSONObject item = cfg.getJSONObject(i);
                    if (item.containsKey("type")) {
                        if ("menu".equals(item.getString("type"))) {
                            if (item.containsKey("cfg")) {
                                JSONArray funcs = item.getJSONObject("cfg").getJSONArray("funcs");
                                for (int j = 0; j < funcs.size(); j++) {
                                    JSONObject func = funcs.getJSONObject(j);
                                    if ("menu".equals(func.optString("type")) && StringUtil.isNotEmpty(func.optString("icon"))) {
                                        images.add(func.getString("icon"));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            String icon = app.getStr("APP_ICON");
            if (StringUtil.isNotEmpty(icon)) {
                images.add(icon.split("\\*")[1]);
            }
            // Parent path segments from index 2 on are collected once each as folder ids, the same
            // walk importApps repeats.
            String[] paths = app.getStr("SY_PARENTPATH").split("/");
            for (int i = 2; paths.length > 2 && i < paths.length; i++) {
                String folderId = paths[i];
                if (folderIds.indexOf(folderId) == -1) {
                    folderIds.add(folderId);
                }
            }
        }

        String appsJson = jsonBuilder.buildListPageJson(Long.valueOf(1), apps, false);
        String folderJson = "[]";

        if (folderIds.size() > 0) {
            // json-lib joins with double quotes, e.g. "a","b", which become 'a','b' for the IN
            // list.
            ids = folderIds.join(",").replaceAll("\"", "'");
            List<DynaBean> folders = serviceTemplate.selectList("JE_PHONE_APP", " AND APP_APK_ID='" + apkId + "' AND JE_PHONE_APP_ID IN(" + ids + ") ORDER BY SY_PARENTPATH");
            for (DynaBean folder : folders) {
                String icon = folder.getStr("APP_ICON");
                if (StringUtil.isNotEmpty(icon)) {
                    images.add(icon.split("\\*")[1]);
                }
                // A func folder that was not itself selected still gets its fields and new button
                // ids, so importApps can rebuild it in a parent chain.
                if ("func".equals(folder.getStr("APP_TYPE")) && !appFields.containsKey(folder.getStr("APP_CODE"))) {
                    String appId = folder.getStr("JE_PHONE_APP_ID");
                    List<DynaBean> fields = serviceTemplate.selectList("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID='" + appId + "'");
                    String fieldsJson = jsonBuilder.buildListPageJson(Long.valueOf(1), fields, false);
                    appFields.put(folder.getStr("APP_CODE"), fieldsJson);
                    //按钮，直接赋予新ID
                    JSONArray btns = JSONArray.fromObject(folder.getStr("APP_FUNC_BUTTONS"));
                    for (int i = 0; i < btns.size(); i++) {
                        btns.getJSONObject(i).put("id", JEUUID.uuid());
                    }
                    folder.setStr("APP_FUNC_BUTTONS", btns.toString());
                }
            }
            folderJson = jsonBuilder.buildListPageJson(Long.valueOf(1), folders, false);
        }

        String apkKey = apk.getStr("APK_CODE");
        // The export folder is apk/<APK_CODE> and the zip goes beside it as apk/<APK_CODE>.zip.
        String basic = appRootPath + "apk/" + apkKey + "";

        // Emptied first so files of an earlier export are not zipped again.
        jeFileManager.deleteFolder(basic, JEFileType.PLATFORM);
        jeFileManager.createFolder(basic, JEFileType.PLATFORM);

        jeFileManager.createFile(basic + "/apk.json", apkJson, "UTF-8", JEFileType.PLATFORM);
        jeFileManager.createFile(basic + "/apps.json", appsJson, "UTF-8", JEFileType.PLATFORM);
        jeFileManager.createFile(basic + "/folder.json", folderJson, "UTF-8", JEFileType.PLATFORM);
        jeFileManager.createFile(basic + "/files.json", images.toString(), "UTF-8", JEFileType.PLATFORM);

        String fieldsFolder = basic + "/fields/";
        jeFileManager.createFolder(fieldsFolder, JEFileType.PLATFORM);
        Iterator<String> appCodeKeys = appFields.keys();
        while (appCodeKeys.hasNext()) {
            String appCode = appCodeKeys.next();
            String fields = appFields.getString(appCode);
            jeFileManager.createFile(fieldsFolder + appCode + ".json", fields, "UTF-8", JEFileType.PLATFORM);
        }

        String imageFolder = basic + "/images/";
        jeFileManager.createFolder(imageFolder, JEFileType.PLATFORM);
        for (int imageIndex = 0; imageIndex < images.size(); imageIndex++) {
            String img = images.getString(imageIndex);
            // Images are stored by file name only, the name importApps uses to find them under
            // images/.
            String name = img.substring(img.lastIndexOf("/") + 1);
            jeFileManager.copyFile(img, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, imageFolder + name, JEFileType.PLATFORM);
        }
        String zip = basic + ".zip";
        jeFileManager.zip(basic, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, zip, JEFileType.PLATFORM);

        // The answer is the zip path for the client to download.
        toWrite(jsonBuilder.returnSuccessJson("\"" + zip + "\""), param.getRequest(), param.getResponse());
    }


    @RequestMapping(value = "/downLoginFile", method = {RequestMethod.POST})
    @ResponseBody
    public void downLoginFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = param.getTableCode();

        // uploadField lists the request parameters that each hold "fileName*address".
        String uploadableFields = request.getParameter("uploadField");
        String baseUrl = "http://www.plugin-store.example";

        if (StringUtil.isNotEmpty(uploadableFields)) {
            String[] fieldsArr = uploadableFields.split(",");
            for (String fieldCode : fieldsArr) {
                String fieldValue = request.getParameter(fieldCode);
                if (StringUtil.isNotEmpty(fieldValue)) {
                    String fileName = fieldValue.split("\\*")[0];
                    String address = fieldValue.split("\\*")[1];
                    int pos = fileName.lastIndexOf(".") + 1;
                    String fileType = fileName.substring(pos);
                    String floderPath = appRootPath + "icon";
                    jeFileManager.createFolder(floderPath, JEFileType.PLATFORM);
                    String filePath = appRootPath + "icon/" + JEUUID.uuid() + "." + fileType;
                    // Each file is downloaded into icon/ under a random name and registered as a
                    // document without a primary key value.
                    jeFileManager.downloadFile(baseUrl + address, filePath, JEFileType.PLATFORM);
                    documentManager.doSaveDcoument(filePath, JEFileType.PLATFORM, tableCode, tableCode, fieldCode, null, fileName, filePath);
                    // The field gets the local path only, without the "fileName*" prefix used
                    // elsewhere.
                    dynaBean.set(fieldCode, filePath);
                }
            }
        }

        // The bean is answered back unsaved; only the downloaded files and their documents
        // persist.
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(dynaBean)), param.getRequest(), param.getResponse());
    }

    /**
     * 同步功能字段
     **/
    @RequestMapping(value = "/doSyncFuncField", method = {RequestMethod.POST})
    @ResponseBody
    public void doSyncFuncField(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String appId = request.getParameter("appId");
        String funcId = request.getParameter("funcId");
        // Unlike doAddModel, displayfield is excluded as well.
        List<DynaBean> resourceFields = serviceTemplate.selectList("JE_CORE_RESOURCEFIELD", " AND RESOURCEFIELD_FUNCINFO_ID='" + StringUtil.escapeSql(funcId) + "' AND  RESOURCEFIELD_XTYPE NOT IN ('fieldset','child','childfuncfield','displayfield')");
        List<DynaBean> appFields = serviceTemplate.selectList("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID='" + StringUtil.escapeSql(appId) + "'");
        // Both lists are indexed by field code, so codes decide what is added and what is deleted.
        Map<String, DynaBean> appFieldInfos = new HashMap<String, DynaBean>();
        for (DynaBean appField : appFields) {
            appFieldInfos.put(appField.getStr("APPFIELD_CODE"), appField);
        }
        Map<String, DynaBean> resourceFieldInfos = new HashMap<>();
        for (DynaBean resourceField : resourceFields) {
            resourceFieldInfos.put(resourceField.getStr("RESOURCEFIELD_CODE"), resourceField);
        }

        List<DynaBean> addFields = new ArrayList<DynaBean>();
        String[] fieldCodes = new String[]{"XTYPE", "EMPTYTEXT", "SEPARATORS", "CONFIGINFO", "READONLY", "EDITABLE", "HIDELABEL", "ALLOWBLANK", "ENABLETIP", "LABELCOLOR", "OTHERCONFIG", "WHERESQL", "UNITTPL", "TEXTALIGN", "ENABLEEXP", "VALUE"};
        for (DynaBean field : resourceFields) {
            String code = field.getStr("RESOURCEFIELD_CODE");
            // Only codes the app lacks are added, so existing app fields keep their settings.
            if (!appFieldInfos.containsKey(code)) {
                DynaBean appField = new DynaBean("JE_PHONE_APPFIELD", true);
                appField.set("APPFIELD_CODE", code);
                appField.set("APPFIELD_NAME", field.getStr("RESOURCEFIELD_NAME"));
                for (String fieldCode : fieldCodes) {
                    appField.set("APPFIELD_" + fieldCode, field.getStr("RESOURCEFIELD_" + fieldCode));
                }
                appField.set("APPFIELD_TYPE", "");
                // New fields start hidden with empty type and group name.
                appField.set("APPFIELD_HIDDEN", "1");
                appField.set("APPFIELD_GROUPNAME", "");
                appField.set("APPFIELD_APP_ID", appId);
                serviceTemplate.buildModelCreateInfo(appField);
                appField = serviceTemplate.insert(appField);
                addFields.add(appField);
            }
        }
        for (DynaBean appField : appFields) {
            String code = appField.getStr("APPFIELD_CODE");
            // App fields whose code is gone from the function are deleted only while APPFIELD_TYPE
            // is empty; rows with a type are kept.
            if (!resourceFieldInfos.containsKey(code) && StringUtil.isEmpty(appField.getStr("APPFIELD_TYPE"))) {
                //清理
                serviceTemplate.executeSql(" DELETE FROM JE_PHONE_APPFIELD WHERE JE_PHONE_APPFIELD_ID='" + appField.getStr("JE_PHONE_APPFIELD_ID") + "'");
            }
        }
        // The answer lists just the added fields, with their count as total.
        toWrite(jsonBuilder.buildListPageJson(Long.valueOf(addFields.size()), addFields, false), param.getRequest(), param.getResponse());
    }

    /**
     * 清理APK缓存
     *
     * @param param
     */
    @RequestMapping(value = "/clearApkCache", method = {RequestMethod.POST})
    @ResponseBody
    public void clearApkCache(MethodArgument param) {
        // Clears all five phone caches and deletes DEV_APP_FUNC, which releases every lock at
        // once.
        ApkFuncCacheManager.clearAllCache();
        AppFuncCacheManager.clearAllCache();
        ApkUserMenuCacheManager.clearAllCache();
        AppFuncInfoCacheManager.clearAllCache();
        AppFuncPermCacheManager.clearAllCache();
        redisCache.remove("DEV_APP_FUNC");
        toWrite(jsonBuilder.returnSuccessJson("\"清除成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 检测功能的附件问题
     *
     * @param param
     */
    @RequestMapping(value = "/checkFunctionDoc", method = {RequestMethod.POST})
    @ResponseBody
    public void checkFunctionDoc(MethodArgument param) {
        // Checks the FUNC nodes of one fixed APK for their JE_PHONE_APP documents.
        List<DynaBean> apps = serviceTemplate.selectList("JE_PHONE_APP", " AND APP_TYPE = 'FUNC' AND APP_APK_ID = 'ukvgtuU1TASCZkefD9L'");
        List errorList = new ArrayList();
        for (DynaBean app : apps) {
            String pkValue = app.getStr("JE_PHONE_APP_ID");
            List<DynaBean> docs = serviceTemplate.selectList("JE_CORE_DOCUMENT", " AND DOCUMENT_TABLECODE = 'JE_PHONE_APP' AND DOCUMENT_PKVALUE='" + pkValue + "'");
            // Three cases are reported: more than one document, one document whose file is
            // missing, or no document at all.
            if (docs.size() > 0) {
                if (docs.size() > 1) {
                    //有问题的数据
                    errorList.add(buildErrorInfo(app, docs, app.getStr("APP_FUNC_NAME") + "功能同一个APP下有两个对应的附件"));
                    logger.error(app.getStr("APP_FUNC_NAME") + "功能同一个APP下有两个对应的附件");
                } else {
                    DynaBean doc = docs.get(0);
                    boolean flag = jeFileManager.existsFile(doc);
                    if (!flag) {
                        //有问题的数据
                        errorList.add(buildErrorInfo(app, docs, app.getStr("APP_FUNC_NAME") + "：功能有对应的附件文件丢失"));
                        logger.error(app.getStr("APP_FUNC_NAME") + "：功能有对应的附件文件丢失");
                    }
                }

            } else {
                errorList.add(buildErrorInfo(app, null, app.getStr("APP_FUNC_NAME") + "：功能有对应的附件信息不存在"));
                logger.error(app.getStr("APP_FUNC_NAME") + "：功能有对应的附件信息不存在");
            }
        }
        // The answer lists only the apps with a problem, with their count as total.
        toWrite(jsonBuilder.buildListPageJson(Long.valueOf(errorList.size()), errorList, false), param.getRequest(), param.getResponse());
    }

    /**
     * Flattens app columns and document columns into one row; with several documents each pass
     * overwrites the same keys, so the last document's values remain.
     */
    private DynaBean buildErrorInfo(DynaBean app, List<DynaBean> docs, String error) {
        DynaBean errorInfo = new DynaBean();
        errorInfo.setStr("APP_FUNC_NAME", app.getStr("APP_FUNC_NAME"));
        errorInfo.setStr("APP_FUNC_LISTTITLE", app.getStr("APP_FUNC_LISTTITLE"));
        errorInfo.setStr("APP_VERSION", app.getStr("APP_VERSION"));
        errorInfo.setStr("APP_FUNC_ACTION", app.getStr("APP_FUNC_ACTION"));
        errorInfo.setStr("APP_APK_ID", app.getStr("APP_APK_ID"));
        errorInfo.setStr("APP_FUNC_CODE", app.getStr("APP_FUNC_CODE"));
        errorInfo.setStr("APP_FUNC_PKNAME", app.getStr("APP_FUNC_PKNAME"));
        errorInfo.setStr("APP_FUNC_ID", app.getStr("APP_FUNC_ID"));
        errorInfo.setStr("APP_FUNC_FORMTITLE", app.getStr("APP_FUNC_FORMTITLE"));
        errorInfo.setStr("APP_TYPE", app.getStr("APP_TYPE"));
        errorInfo.setStr("APP_FUNC_PAGESIZE", app.getStr("APP_FUNC_PAGESIZE"));
        errorInfo.setStr("APP_FUNC_TABLENAME", app.getStr("APP_FUNC_TABLENAME"));
        errorInfo.setStr("APP_TEXT", app.getStr("APP_TEXT"));
        errorInfo.setStr("APP_CODE", app.getStr("APP_CODE"));
        errorInfo.setStr("JE_PHONE_APP_ID", app.getStr("JE_PHONE_APP_ID"));
        errorInfo.setStr("SY_CREATETIME", app.getStr("SY_CREATETIME"));
        errorInfo.setStr("SY_CREATEUSERNAME", app.getStr("SY_CREATEUSERNAME"));

        if (docs != null) {
            for (DynaBean doc : docs) {
                errorInfo.setStr("JE_CORE_DOCUMENT_ID", doc.getStr("JE_CORE_DOCUMENT_ID"));
                errorInfo.setStr("DOCUMENT_ADDRESS", doc.getStr("DOCUMENT_ADDRESS"));
                errorInfo.setStr("DOCUMENT_DOCNAME", doc.getStr("DOCUMENT_DOCNAME"));
                errorInfo.setStr("DOCUMENT_FORMAT", doc.getStr("DOCUMENT_FORMAT"));
                errorInfo.setStr("DOCUMENT_DOCSIZE", doc.getStr("DOCUMENT_DOCSIZE"));
                errorInfo.setStr("DOCUMENT_TABLECODE", doc.getStr("DOCUMENT_TABLECODE"));
                errorInfo.setStr("DOCUMENT_PKVALUE", doc.getStr("DOCUMENT_PKVALUE"));
                errorInfo.setStr("DOCUMENT_FIELDCODE", doc.getStr("DOCUMENT_FIELDCODE"));
                errorInfo.setStr("DOCUMENT_FILETYPE", doc.getStr("DOCUMENT_FILETYPE"));
                errorInfo.setStr("DOCUMENT_FILETYPENAME", doc.getStr("DOCUMENT_FILETYPENAME"));
                errorInfo.setStr("DOCUMENT_FUNCCODE", doc.getStr("DOCUMENT_FUNCCODE"));
                errorInfo.setStr("DOCUMENT_BUSTYPE", doc.getStr("DOCUMENT_BUSTYPE"));
                errorInfo.setStr("DOCUMENT_SAVETYPE", doc.getStr("DOCUMENT_SAVETYPE"));
                errorInfo.setStr("DOCUMENT_PRIVATEKEY", doc.getStr("DOCUMENT_PRIVATEKEY"));
            }
        }
        // The message set by the caller names the problem found.
        errorInfo.setStr("errorInfo", error);
        return errorInfo;
    }


    /**
     * 功能锁定
     */
    @RequestMapping(value = "/devFunLock", method = {RequestMethod.POST})
    @ResponseBody
    public void devFunLock(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String appId = request.getParameter("appId");
        // A key already in the set counts as locked and is refused.
        boolean funcLock = redisCache.setIsMember("DEV_APP_FUNC", appId);
        if (funcLock) {
            toWrite(jsonBuilder.returnFailureJson("\"功能已经被锁定!\""), param.getRequest(), param.getResponse());
            return;
        }
        // setAdd returns how many members were added; below 1 means the id did not get into the
        // set.
        long lockNum = redisCache.setAdd("DEV_APP_FUNC", appId);
        if (lockNum < 1) {
            toWrite(jsonBuilder.returnFailureJson("\"功能锁定失败!\""), param.getRequest(), param.getResponse());
            return;
        }
        toWrite(jsonBuilder.returnSuccessJson("\"功能被锁成功！\""), param.getRequest(), param.getResponse());
    }

    /**
     * 功能解除锁定
     */
    @RequestMapping(value = "/unLock", method = {RequestMethod.POST})
    @ResponseBody
    public void unLock(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String appId = request.getParameter("appId");
        // Unlocking an id that is not in the set is answered as a failure.
        boolean funcLock = redisCache.setIsMember("DEV_APP_FUNC", appId);
        if (!funcLock) {
            toWrite(jsonBuilder.returnFailureJson("\"功能没有被锁定!\""), param.getRequest(), param.getResponse());
            return;
        }
        // setRemove returns how many members were removed; 0 or less means none.
        long funcNum = redisCache.setRemove("DEV_APP_FUNC", appId);
        if (funcNum <= 0) {
            toWrite(jsonBuilder.returnFailureJson("\"功能解除锁定失败！\""), param.getRequest(), param.getResponse());
            return;
        }
        toWrite(jsonBuilder.returnSuccessJson("\"功能解除锁定成功！\""), param.getRequest(), param.getResponse());
    }

    /**
     * 判断是否被锁定
     */
    @RequestMapping(value = "/isLock", method = {RequestMethod.POST})
    @ResponseBody
    public void isLock(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String appId = request.getParameter("appId");
        boolean isLock = redisCache.setIsMember("DEV_APP_FUNC", appId);
        // The answer always uses the failure wrapper; the payload "true" or "false" carries the
        // lock state.
        toWrite(jsonBuilder.returnFailureJson(String.valueOf(isLock)), param.getRequest(), param.getResponse());
    }

}
