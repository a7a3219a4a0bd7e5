package com.je.upgrade.service;

import com.je.cache.service.doc.DocumentCacheManager;
import com.je.cache.service.phone.ApkFuncCacheManager;
import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.cache.service.phone.AppFuncCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

	private Logger logger = LoggerFactory.getLogger(UpgradeManagerImpl.class);
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private DocumentManager documentManager;
	@Autowired
	private JeFileManager jeFileManager;
	private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

	@Override
	public void upgradePhone(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
		upgradeContext.append("开始手机APP...<br/>");
		logger.info("开始手机APP...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		
		//升级APK信息列表
		upgradeContext.append("开始手机APK信息...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		String apkStr = jeFileManager.readTxt(upgradePath + "/apks.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> apks = jsonBuilder.toJsonArray(apkStr);
		String apkName = "";
		for(HashMap apk : apks) {
			logger.info("开始手机APK【" + apk.get("APK_TEXT") + "】...<br/>");
			apkName = "【" + apk.get("APK_TEXT") + "】";
			DynaBean targerApk = serviceTemplate.selectOneByPk("JE_PHONE_APK", (String) apk.get("JE_PHONE_APK_ID"));
			if(targerApk != null) {
				targerApk.setBeanValues(apk);
				targerApk.set("$TABLE_CODE$", "JE_PHONE_APK");
				targerApk = serviceTemplate.update(targerApk);
				documentManager.doRemoveDocuments("JE_PHONE_APK", "APK_ICON", targerApk.getStr("JE_PHONE_APK_ID"));
			} else {
				targerApk = new DynaBean("JE_PHONE_APK", false);
				targerApk.setBeanValues(apk);
				targerApk.set("$TABLE_CODE$", "JE_PHONE_APK");
				targerApk = serviceTemplate.insert(targerApk);
			}
		}
		upgradeContext.append("手机APK信息升级完毕...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		
		
		upgradeContext.append("开始手机功能数据信息...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		String appStr = jeFileManager.readTxt(upgradePath + "/apps.json", "UTF-8", "", JEFileType.PLATFORM);
		Map<String, String> appFuncNames = new HashMap<String, String>();
		Map<String, String> appVersionNames = new HashMap<String, String>();
		Map<String, String> appPluginNames = new HashMap<String, String>();
		//升级APP列表
		List<HashMap> apps = jsonBuilder.toJsonArray(appStr);
		for(HashMap app : apps) {
			DynaBean targerApp = serviceTemplate.selectOneByPk("JE_PHONE_APP", (String) app.get("JE_PHONE_APP_ID"));
			if(targerApp != null) {
				targerApp.setBeanValues(app);
				targerApp.set("$TABLE_CODE$", "JE_PHONE_APP");
				targerApp = serviceTemplate.update(targerApp);
				documentManager.doRemoveDocuments("JE_PHONE_APP", "APP_VERSION", targerApp.getStr("JE_PHONE_APP_ID"));
			} else {
				targerApp = new DynaBean("JE_PHONE_APP", false);
				targerApp.setBeanValues(app);
				targerApp.set("$TABLE_CODE$", "JE_PHONE_APP");
				targerApp = serviceTemplate.insert(targerApp);
			}
			String appId = targerApp.getStr("JE_PHONE_APP_ID");
			String appType = targerApp.getStr("APP_TYPE");
			appFuncNames.put(appId, "【" + targerApp.getStr("APP_TEXT") + "】【" + targerApp.getStr("APP_CODE") + "】");
			//功能类型的方案需要重建字段列表
			if(ArrayUtils.contains(new String[] {"func"}, appType)) {
				//需要将字段列表删除
				String safeAppId = String.valueOf(appId).replace("'", "''");
				pcServiceTemplate.executeSql(" DELETE FROM JE_PHONE_APPFIELD WHERE APPFIELD_APP_ID='" + safeAppId + "'");
				pcServiceTemplate.executeSql(" DELETE FROM JE_PHONE_APPVERSION WHERE APPVERSION_APP_ID='" + safeAppId + "'");
				//读取字段文件处理
				String appFieldStr = jeFileManager.readTxt(upgradePath + "/fields/" + appId + ".json", "UTF-8", "", JEFileType.PLATFORM);
				List<HashMap> appFields = jsonBuilder.toJsonArray(appFieldStr);
				for(HashMap appField : appFields) {
					DynaBean targerAppField = serviceTemplate.selectOneByPk("JE_PHONE_APPFIELD", (String) appField.get("JE_PHONE_APPFIELD_ID"));
					if(targerAppField != null) {
						targerAppField.setBeanValues(appField);
						targerAppField.set("$TABLE_CODE$", "JE_PHONE_APPFIELD");
						targerAppField = serviceTemplate.update(targerAppField);
					} else {
						targerAppField = new DynaBean("JE_PHONE_APPFIELD", false);
						targerAppField.setBeanValues(appField);
						targerAppField.set("$TABLE_CODE$", "JE_PHONE_APPFIELD");
						targerAppField = serviceTemplate.insert(targerAppField);
					}
				}
			}
		}
		upgradeContext.append("手机功能数据信息升级完毕...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		
		//升级插件信息
		upgradeContext.append("开始手机插件数据信息...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		String pluginStr = jeFileManager.readTxt(upgradePath + "/plugins.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> plugins = jsonBuilder.toJsonArray(pluginStr);
		for(HashMap plugin : plugins) {
			DynaBean targerPlugin = serviceTemplate.selectOneByPk("JE_PHONE_PLUGIN", (String) plugin.get("JE_PHONE_PLUGIN_ID"));
			if(targerPlugin != null) {
				targerPlugin.setBeanValues(plugin);
				targerPlugin.set("$TABLE_CODE$", "JE_PHONE_PLUGIN");
				targerPlugin = serviceTemplate.update(targerPlugin);
				documentManager.doRemoveDocuments("JE_PHONE_PLUGIN", "PLUGIN_ZYBWJ", targerPlugin.getStr("JE_PHONE_PLUGIN_ID"));
			} else {
				targerPlugin = new DynaBean("JE_PHONE_PLUGIN", false);
				targerPlugin.setBeanValues(plugin);
				targerPlugin.set("$TABLE_CODE$", "JE_PHONE_PLUGIN");
				targerPlugin = serviceTemplate.insert(targerPlugin);
			}
			String pluginId = targerPlugin.getStr("JE_PHONE_PLUGIN_ID");
			appPluginNames.put(pluginId, "【" + targerPlugin.getStr("PLUGIN_TEXT") + "】【" + targerPlugin.getStr("PLUGIN_CODE") + "】");
			
			//需要清理此插件的文件信息
			pcServiceTemplate.executeSql(" DELETE FROM JE_PHONE_PLUGIN_FILE WHERE FILE_PLUGIN_ID='" + String.valueOf(pluginId).replace("'", "''") + "'");
			//读取 此插件文件信息
			String pluginFileStr = jeFileManager.readTxt(upgradePath + "/plugins/" + pluginId + ".json", "UTF-8", "", JEFileType.PLATFORM);
			List<HashMap> pluginFiles = jsonBuilder.toJsonArray(pluginFileStr);
			for(HashMap pluginFile : pluginFiles) {
				DynaBean targerPluginFile = serviceTemplate.selectOneByPk("JE_PHONE_PLUGIN_FILE", (String) pluginFile.get("JE_PHONE_PLUGIN_FILE_ID"));
				if(targerPluginFile != null) {
					targerPluginFile.setBeanValues(pluginFile);
					targerPluginFile.set("$TABLE_CODE$", "JE_PHONE_PLUGIN_FILE");
					targerPluginFile = serviceTemplate.update(targerPluginFile);
				} else {
					targerPluginFile = new DynaBean("JE_PHONE_PLUGIN_FILE", false);
					targerPluginFile.setBeanValues(pluginFile);
					targerPluginFile.set("$TABLE_CODE$", "JE_PHONE_PLUGIN_FILE");
					targerPluginFile = serviceTemplate.insert(targerPluginFile);
				}
			}
		}
		upgradeContext.append("手机插件数据信息升级完毕...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		
		String appVersionStr = jeFileManager.readTxt(upgradePath + "/appversions.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> appVersions = jsonBuilder.toJsonArray(appVersionStr);
		for(HashMap appVersion : appVersions) {
			DynaBean targerAppVersion = serviceTemplate.selectOneByPk("JE_PHONE_UPGRADE", (String) appVersion.get("JE_PHONE_UPGRADE_ID"));
			if(targerAppVersion != null) {
				targerAppVersion.setBeanValues(appVersion);
				targerAppVersion.set("$TABLE_CODE$", "JE_PHONE_UPGRADE");
				targerAppVersion = serviceTemplate.update(targerAppVersion);
				//此时需要清理对应的附件
				documentManager.doRemoveDocuments("JE_PHONE_UPGRADE", "UPGRADE_FILE", targerAppVersion.getStr("JE_PHONE_UPGRADE_ID"));
			} else {
				targerAppVersion = new DynaBean("JE_PHONE_UPGRADE", false);
				targerAppVersion.setBeanValues(appVersion);
				targerAppVersion.set("$TABLE_CODE$", "JE_PHONE_UPGRADE");
				targerAppVersion = serviceTemplate.insert(targerAppVersion);
			}
			appVersionNames.put(targerAppVersion.getStr("JE_PHONE_UPGRADE_ID"), "【" + targerAppVersion.getStr("UPGRADE_VERSION") + "】");
		}
		
		upgradeContext.append("开始升级手机文件信息...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		String documentStr = jeFileManager.readTxt(upgradePath + "/documents.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> documents = jsonBuilder.toJsonArray(documentStr);
		for(HashMap document : documents) {
			sendUpgradeContext(upgradeContext.toString());
			String documentAddress = String.valueOf(document.get("DOCUMENT_ADDRESS"));
			if(!isPathWithinBase(documentAddress)) {
				upgradeContext.append("文件路径" + documentAddress + "无效，已跳过...<br/>");
				logger.warn("文件路径" + documentAddress + "无效，已跳过...");
				sendUpgradeContext(upgradeContext.toString());
				continue;
			}
			String beanTableCode = document.get("DOCUMENT_TABLECODE") + "";
			String beanPkValue = document.get("DOCUMENT_PKVALUE") + "";
			String beanText = "";
			if("JE_PHONE_APP".equalsIgnoreCase(beanTableCode)) {
				beanText = appFuncNames.get(beanPkValue);
			} else if("JE_PHONE_PLUGIN".equalsIgnoreCase(beanTableCode)) {
				beanText = appPluginNames.get(beanPkValue);
			} else if("JE_PHONE_APPVERSION".equalsIgnoreCase(beanTableCode)) {
				beanText = appVersionNames.get(beanPkValue);
			} else {
				beanText = apkName;
			}
			
			upgradeContext.append("开始升级" + beanText + "文件信息...<br/>");
			logger.info("开始升级" + beanText + "文件信息...<br/>");
			sendUpgradeContext(upgradeContext.toString());
			DynaBean targerDocument = documentManager.getDocInfoByPk((String) document.get("JE_CORE_DOCUMENT_ID"), "");
			
			boolean doFile = false;
			boolean updateFlag = false;
			
			if(targerDocument != null) {
				String privateKey = targerDocument.getStr("DOCUMENT_PRIVATEKEY");
				String address = targerDocument.getStr("DOCUMENT_ADDRESS", "");
				targerDocument.setBeanValues(document);
				if(!address.equalsIgnoreCase(document.get("DOCUMENT_ADDRESS") + "")) {
					doFile = true;
				} else {
					doFile = true;
					targerDocument.set("DOCUMENT_PRIVATEKEY", privateKey);
				}
				targerDocument.set("$TABLE_CODE$", "JE_CORE_DOCUMENT");
				updateFlag = true;
			} else {
				targerDocument = new DynaBean("JE_CORE_DOCUMENT", false);
				targerDocument.setBeanValues(document);
				targerDocument.set("$TABLE_CODE$", "JE_CORE_DOCUMENT");
				doFile = true;
			}
			
			if(doFile) {
				upgradeContext.append("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "需要上传文件操作...操作结果<br/>");
				logger.info("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "需要上传文件操作...<br/>");
				sendUpgradeContext(upgradeContext.toString());
				String filePath = targerDocument.getStr("DOCUMENT_ADDRESS");
				//如果是修改数据文件，需要将之前文件清理掉
				if(updateFlag && jeFileManager.existsFile(filePath, "PROJECT")) {
					jeFileManager.deleteFile(filePath, "PROJECT");
				}
				String privateKey = jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PROJECT);
				targerDocument.set("DOCUMENT_PRIVATEKEY", privateKey);
				upgradeContext.append("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "文件操作结果" + privateKey  + "<br/>");
				logger.info("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "文件操作结果" + privateKey  + "<br/>");
				sendUpgradeContext(upgradeContext.toString());
			}
			
			if(updateFlag) {
				targerDocument = documentManager.updateDoc(targerDocument);
				DocumentCacheManager.removeCache(targerDocument.getStr("JE_CORE_DOCUMENT_ID"));
				DocumentCacheManager.removeCache(targerDocument.getStr("DOCUMENT_ADDRESS"));
			} else {
				targerDocument = documentManager.insertDoc(targerDocument);
			}
			upgradeContext.append("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "文件升级完毕<br/>");
			logger.info("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "文件升级完毕<br/>");
			sendUpgradeContext(upgradeContext.toString());
		}

		ApkUserMenuCacheManager.clearAllCache();
		ApkFuncCacheManager.clearAllCache();
		AppFuncInfoCacheManager.clearAllCache();
		AppFuncPermCacheManager.clearAllCache();
		AppFuncCacheManager.clearAllCache();
		upgradeContext.append("手机APK升级完毕，缓存全部已清理...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		logger.info("手机APK升级完毕，缓存全部已清理...<br/>");
		upgradeContext.append("手机文件信息升级完毕...<br/>");
		sendUpgradeContext(upgradeContext.toString());
	}
	
	@Override
	public void upgradeResource(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
		//把之前的文件备份
		String rsBackPath = upgrade.getStr("BACKPATH") + "/resource/";
		jeFileManager.createFolder(rsBackPath, JEFileType.PLATFORM);
		//资源文件
		String basePath = "/JE/resource/";
		String resourceNames = upgrade.getStr("UPHISTORY_RESOURCES");
		if(StringUtil.isNotEmpty(resourceNames)) {
			upgradeContext.append("开始升级前台资源文件...<br/>");
			sendUpgradeContext(upgradeContext.toString());
			for(String filePath : resourceNames.split(",")) {
				if(!isPathWithinBase(filePath)) {
					upgradeContext.append("资源文件路径" + filePath + "无效，已跳过...<br/>");
					logger.warn("资源文件路径" + filePath + "无效，已跳过...");
					sendUpgradeContext(upgradeContext.toString());
					continue;
				}
				jeFileManager.copyFile(basePath + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, rsBackPath + filePath, JEFileType.PLATFORM);
				jeFileManager.copyFile(upgradePath + "/" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, basePath + filePath, JEFileType.PLATFORM);
			}
			upgradeContext.append("前台资源文件升级完毕...<br/>");
			sendUpgradeContext(upgradeContext.toString());
		}
	}

	private static boolean isPathWithinBase(String path) {
		if(path == null) {
			return true;
		}
		for(String segment : path.replace('\\', '/').split("/")) {
			if("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

}
