package com.je.upgrade.service;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade manager implementation. Packages charts, reports, data sources, front-end files,
 * resources, API documents, phone apps and table data into an upgrade folder, writing their
 * JSON and copying files.
 */
@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private DocumentManager documentManager;
	@Autowired
	private JeFileManager jeFileManager;

	private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

	@Override
	public void packageChart(String chartIds, String upTemPath) {
		List<DynaBean> charts = serviceTemplate.selectList("JE_CORE_CHARTS", " AND JE_CORE_CHARTS_ID IN (" + StringUtil.buildArrayToString(chartIds.split(",")) + ") AND SY_DISABLED='0'");
		List<DynaBean> modules = new ArrayList<>();
		List<String> haveModuleIds = new ArrayList<>();
		if (charts.size() > 0) {
			jeFileManager.createFolder(upTemPath + "/charts/datas", JEFileType.PLATFORM);
		}
		for (DynaBean chart : charts) {
			String path = chart.getStr("SY_PATH");
			for (String id : path.split("/")) {
				if (!StringUtil.isEmpty(id)) {
					if (!("ROOT".equalsIgnoreCase(id) || chart.getPkValue().equals(id))) {
						DynaBean module = serviceTemplate.selectOneByPk("JE_CORE_CHARTS", id);
						if (module != null) {
							if ("1".equals(module.getStr("SY_DISABLED"))) {
								if (!haveModuleIds.contains(module.getPkValue())) {
									modules.add(module);
									haveModuleIds.add(module.getPkValue());
								}
							}
						} else {
							throw new PlatformException("图表【" + chart.getStr("CHARTS_TEXT") + "】路径有问题，请查看路径问题!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_CHART_ERROR, new Object[]{path, id, chart});
						}
					}
				}
			}
		}
		jeFileManager.createFile(upTemPath + "/charts/modules.json", jsonBuilder.buildListPageJson(new Long(modules.size()), modules, false), "UTF-8", JEFileType.PLATFORM);
		for (DynaBean chart : charts) {
			jeFileManager.createFile(upTemPath + "/charts/datas/" + chart.getPkValue() + "_ATTRCONFIG.json", chart.getStr("CHARTS_ATTRCONFIG"), "UTF-8", JEFileType.PLATFORM);
			chart.set("CHARTS_ATTRCONFIG", "");
			jeFileManager.createFile(upTemPath + "/charts/datas/" + chart.getPkValue() + "_DSCONFIG.json", chart.getStr("CHARTS_DSCONFIG"), "UTF-8", JEFileType.PLATFORM);
			chart.set("CHARTS_DSCONFIG", "");
		}
		jeFileManager.createFile(upTemPath + "/charts/charts.json", jsonBuilder.buildListPageJson(new Long(charts.size()), charts, false), "UTF-8", JEFileType.PLATFORM);
	}

	@Override
	public void packageReport(String reportIds, String upTemPath) {
		List<DynaBean> reports = serviceTemplate.selectList("JE_CORE_REPORT", " AND JE_CORE_REPORT_ID IN (" + StringUtil.buildArrayToString(reportIds.split(",")) + ") AND SY_DISABLED='0'");
		List<DynaBean> modules = new ArrayList<>();
		List<String> haveModuleIds = new ArrayList<>();
		if (reports.size() > 0) {
			jeFileManager.createFolder(upTemPath + "/reports/datas", JEFileType.PLATFORM);
		}
		for (DynaBean report : reports) {
			String path = report.getStr("SY_PATH");
			for (String id : path.split("/")) {
				if (!StringUtil.isEmpty(id)) {
					if (!("ROOT".equalsIgnoreCase(id) || report.getPkValue().equals(id))) {
						DynaBean module = serviceTemplate.selectOneByPk("JE_CORE_REPORT", id);
						if (module != null) {
							if ("1".equals(module.getStr("SY_DISABLED"))) {
								if (!haveModuleIds.contains(module.getPkValue())) {
									modules.add(module);
									haveModuleIds.add(module.getPkValue());
								}
							}
						} else {
							throw new PlatformException("报表【" + report.getStr("REPORT_TEXT") + "】路径有问题，请查看路径问题!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_REPORT_ERROR, new Object[]{path, id, report});
						}
					}
				}
			}
		}
		jeFileManager.createFile(upTemPath + "/reports/modules.json", jsonBuilder.buildListPageJson(new Long(modules.size()), modules, false), "UTF-8", JEFileType.PLATFORM);
		for (DynaBean report : reports) {
			jeFileManager.createFile(upTemPath + "/reports/datas/" + report.getPkValue() + "_DSCONFIG.json", report.getStr("REPORT_DSCONFIG"), "UTF-8", JEFileType.PLATFORM);
			report.set("REPORT_DSCONFIG", "");
		}
		jeFileManager.createFile(upTemPath + "/reports/reports.json", jsonBuilder.buildListPageJson(new Long(reports.size()), reports, false), "UTF-8", JEFileType.PLATFORM);
	}

	@Override
	public void packageDataSource(String sjyIds, String dataSourceIds, String bbsjyIds, String ggsjyIds, String upTemPath) {
		List<DynaBean> dataSources = serviceTemplate.selectList("JE_CORE_DATASOURCE", " AND (JE_CORE_DATASOURCE_ID IN (" + StringUtil.buildArrayToString(sjyIds.split(",")) + ") OR JE_CORE_DATASOURCE_ID IN (" + StringUtil.buildArrayToString(dataSourceIds.split(",")) + ") OR JE_CORE_DATASOURCE_ID IN (" + StringUtil.buildArrayToString(bbsjyIds.split(",")) + ") OR JE_CORE_DATASOURCE_ID IN (" + StringUtil.buildArrayToString(ggsjyIds.split(",")) + ")) AND SY_DISABLED='0'");
		List<DynaBean> modules = new ArrayList<>();
		List<String> haveModuleIds = new ArrayList<>();
		if (dataSources.size() > 0) {
			jeFileManager.createFolder(upTemPath + "/dataSources/datas", JEFileType.PLATFORM);
		}
		for (DynaBean dataSource : dataSources) {
			String path = dataSource.getStr("SY_PATH");
			for (String id : path.split("/")) {
				if (!StringUtil.isEmpty(id)) {
					if (!("ROOT".equalsIgnoreCase(id) || dataSource.getPkValue().equals(id))) {
						DynaBean module = serviceTemplate.selectOneByPk("JE_CORE_DATASOURCE", id);
						if (module != null) {
							if ("1".equals(module.getStr("SY_DISABLED"))) {
								if (!haveModuleIds.contains(module.getPkValue())) {
									modules.add(module);
									haveModuleIds.add(module.getPkValue());
								}
							}
						} else {
							throw new PlatformException("数据源【" + dataSource.getStr("DATASOURCE_TEXT") + "】路径有问题，请查看路径问题!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_DATASOURCE_ERROR, new Object[]{path, id, dataSource});
						}
					}
				}
			}
		}
		jeFileManager.createFile(upTemPath + "/dataSources/modules.json", jsonBuilder.buildListPageJson(new Long(modules.size()), modules, false), "UTF-8", JEFileType.PLATFORM);
		for (DynaBean dataSource : dataSources) {
			jeFileManager.createFile(upTemPath + "/dataSources/datas/" + dataSource.getPkValue() + ".json", dataSource.getStr("DATASOURCE_CONFIG"), "UTF-8", JEFileType.PLATFORM);
			dataSource.set("DATASOURCE_CONFIG", "");
		}
		jeFileManager.createFile(upTemPath + "/dataSources/dataSources.json", jsonBuilder.buildListPageJson(new Long(dataSources.size()), dataSources, false), "UTF-8", JEFileType.PLATFORM);
	}

	@Override
	public void packageFront(DynaBean dynaBean, String upTemPath) {
		String frontType = dynaBean.getStr("UPPACKAGE_FRONTTYPE_CODE", "");
		List<String> files = new ArrayList<>();
		String basePath = "/JE/coreApp/lib/";
		String enPath = "/JE/coreApp/locale/";
		String rootPath = "/";
		Boolean login = false;
		Boolean index = false;
		if (StringUtil.isNotEmpty(frontType)) {
			Boolean enFlag = false;
			for (String type : frontType.split(",")) {
				if ("CORE".equals(type)) {
					files.add("JE-all-min.js");
				} else {
					if (!"PRO".equals(type)) {
						if ("TOOL".equals(type)) {
							files.add("JE-tool-min.js");
						} else {
							if ("RESOURCE".equals(type)) {
								files.add("JE-common-min.css");
							} else {
								if ("LANGUAGE".equals(type)) {
									enFlag = true;
								} else {
									if ("LOGIN".equals(type)) {
										login = true;
									} else {
										if ("INDEX".equals(type)) {
											index = true;
										}
									}
								}
							}
						}
					}
				}
			}
			for (String fileName : files) {
				jeFileManager.copyFile(basePath + fileName, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upTemPath + "/jslib/" + fileName, JEFileType.PLATFORM);
			}
			if (enFlag) {
				jeFileManager.copyFile(enPath + "je-lang-en.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upTemPath + "/jslib/je-lang-en.js", JEFileType.PLATFORM);
				jeFileManager.copyFile(enPath + "je-lang-zh_CN.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upTemPath + "/jslib/je-lang-zh_CN.js", JEFileType.PLATFORM);
			}
			if (login) {
				jeFileManager.copyFile(rootPath + "login.jsp", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upTemPath + "/jslib/login.jsp", JEFileType.PLATFORM);
			}
			if (index) {
				jeFileManager.copyFile(rootPath + "index.jsp", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upTemPath + "/jslib/index.jsp", JEFileType.PLATFORM);
			}
		}
	}

	@Override
	public void packageResource(DynaBean dynaBean, String upTemPath) {
		String basePath = "/JE/resource/";
		String resourceNames = dynaBean.getStr("UPPACKAGE_RESOURCES");
		if (StringUtil.isNotEmpty(resourceNames)) {
			for (String filePath : resourceNames.split(",")) {
				if (!isInsideFolder(basePath, filePath)) {
					throw new IllegalArgumentException("资源路径无效: " + filePath);
				}
				jeFileManager.copyFile(basePath + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upTemPath + "/resource/" + filePath, JEFileType.PLATFORM);
			}
		}
	}

	private static boolean isInsideFolder(String base, String relative) {
		try {
			Path root = Paths.get(base).normalize();
			Path target = Paths.get(base + relative).normalize();
			return target.startsWith(root) && !target.equals(root);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	@Override
	public void packageApi(DynaBean dynaBean, String upTemPath) {
		String url = "http://www.vendor.example/saas/systemInfoAction!loadApi.action";
		String javaStr = JavaAjaxUtil.sendPost(url, "phone=1&type=java", null);
		String javascriptStr = JavaAjaxUtil.sendPost(url, "phone=1&type=javascript", null);
		String appStr = JavaAjaxUtil.sendPost(url, "phone=1&type=app", null);
		String methodStr = JavaAjaxUtil.sendPost(url, "phone=1&type=method", null);
		String helpStr = JavaAjaxUtil.sendPost(url, "phone=1&type=help", null);

		jeFileManager.createFile(upTemPath + "/api/javas.json", javaStr, "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/api/javascripts.json", javascriptStr, "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/api/apps.json", appStr, "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/api/methods.json", methodStr, "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/api/helps.json", helpStr, "UTF-8", JEFileType.PLATFORM);
	}

	@Override
	public void packagePhone(DynaBean dynaBean, String upTemPath) {
		List<DynaBean> apks = serviceTemplate.selectList("JE_PHONE_APK", " AND JE_PHONE_APK_ID IN (" + StringUtil.buildArrayToString(dynaBean.getStr("JE_PHONE_APK_ID", "").split(",")) + ")");
		jeFileManager.createFolder(upTemPath + "/phone/files", JEFileType.PLATFORM);
		jeFileManager.createFolder(upTemPath + "/phone/plugins", JEFileType.PLATFORM);
		jeFileManager.createFolder(upTemPath + "/phone/fields", JEFileType.PLATFORM);
		jeFileManager.createFolder(upTemPath + "/phone/versions", JEFileType.PLATFORM);
		List<DynaBean> apps = new ArrayList<>();
		List<DynaBean> documents = new ArrayList<>();
		List<DynaBean> resultDocuments = new ArrayList<>();
		List<DynaBean> plugins = new ArrayList<>();
		List<DynaBean> appUps = new ArrayList<>();
		for (DynaBean apk : apks) {
			String apkId = apk.getStr("JE_PHONE_APK_ID");
			List<DynaBean> apkDocs = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_PHONE_APK' AND DOCUMENT_PKVALUE='" + apkId + "'", "JE_PHONE_APK");
			for (DynaBean apkDoc : apkDocs) {
				documents.add(apkDoc);
			}
			DynaBean rootNode = serviceTemplate.selectOne("JE_PHONE_APP", " AND SY_NODETYPE='ROOT' AND APP_APK_ID='" + apk.getStr("JE_PHONE_APK_ID") + "'");
			if (rootNode != null) {
				apps.add(rootNode);
			}
		}
		List<DynaBean> funcInfos = serviceTemplate.selectList("JE_PHONE_APP", " AND JE_PHONE_APP_ID IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_APPFUNCIDS", "").split(",")) + ") ORDER BY SY_LAYER ASC,SY_ORDERINDEX ASC");
		for (DynaBean funcInfo : funcInfos) {
			apps.add(funcInfo);
			if (ArrayUtils.contains(new String[]{"func"}, funcInfo.getStr("APP_TYPE", ""))) {
				List<DynaBean> appFields = serviceTemplate.selectList("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID='" + funcInfo.getStr("JE_PHONE_APP_ID") + "'");
				jeFileManager.createFile(upTemPath + "/phone/fields/" + funcInfo.getStr("JE_PHONE_APP_ID") + ".json", jsonBuilder.buildListPageJson(new Long(appFields.size()), appFields, false), "UTF-8", JEFileType.PLATFORM);
			}
		}
		List<DynaBean> appDocs = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_PHONE_APP' AND DOCUMENT_PKVALUE IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_APPFUNCIDS", "").split(",")) + ")", "JE_PHONE_APP");
		for (DynaBean appDoc : appDocs) {
			documents.add(appDoc);
		}
		List<DynaBean> appPlugins = serviceTemplate.selectList("JE_PHONE_PLUGIN", " AND JE_PHONE_PLUGIN_ID IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_APPPLUGINIDS", "").split(",")) + ")");
		for (DynaBean appPlugin : appPlugins) {
			plugins.add(appPlugin);
			List<DynaBean> appFiles = serviceTemplate.selectList("JE_PHONE_PLUGIN_FILE", " AND FILE_PLUGIN_ID='" + appPlugin.getStr("JE_PHONE_PLUGIN_ID") + "'");
			jeFileManager.createFile(upTemPath + "/phone/plugins/" + appPlugin.getStr("JE_PHONE_PLUGIN_ID") + ".json", jsonBuilder.buildListPageJson(new Long(appFiles.size()), appFiles, false), "UTF-8", JEFileType.PLATFORM);
		}
		List<DynaBean> pluginDocs = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_PHONE_PLUGIN' AND DOCUMENT_PKVALUE IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_APPPLUGINIDS", "").split(",")) + ")", "JE_PHONE_PLUGIN");
		for (DynaBean pluginDoc : pluginDocs) {
			documents.add(pluginDoc);
		}
		List<DynaBean> appVersions = serviceTemplate.selectList("JE_PHONE_UPGRADE", " AND JE_PHONE_UPGRADE_ID IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_APPVERSIONIDS", "").split(",")) + ")");
		for (DynaBean appVersion : appVersions) {
			appUps.add(appVersion);
		}
		List<DynaBean> appVersionDocs = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_PHONE_UPGRADE' AND DOCUMENT_PKVALUE IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_APPVERSIONIDS", "").split(",")) + ")", "JE_PHONE_PLUGIN");
		for (DynaBean appVersionDoc : appVersionDocs) {
			documents.add(appVersionDoc);
		}
		for (DynaBean document : documents) {
			String filePath = document.getStr("DOCUMENT_ADDRESS");
			if (jeFileManager.existsFile(document)) {
				jeFileManager.copyFile(document, upTemPath + "/phone/files" + filePath, JEFileType.PLATFORM);
				resultDocuments.add(document);
			}
		}
		if (documents.size() > 0) {
			jeFileManager.createFolder(upTemPath + "/icons/files", JEFileType.PLATFORM);
		}
		jeFileManager.createFile(upTemPath + "/phone/apks.json", jsonBuilder.buildListPageJson(new Long(apks.size()), apks, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/documents.json", jsonBuilder.buildListPageJson(new Long(resultDocuments.size()), resultDocuments, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/apps.json", jsonBuilder.buildListPageJson(new Long(apps.size()), apps, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/plugins.json", jsonBuilder.buildListPageJson(new Long(plugins.size()), plugins, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/appversions.json", jsonBuilder.buildListPageJson(new Long(appUps.size()), appUps, false), "UTF-8", JEFileType.PLATFORM);
	}

	@Override
	public void packageDatas(DynaBean dynaBean, String upTemPath) {
		List<DynaBean> upTables = serviceTemplate.selectList("JE_CORE_UPTABLE", " AND JE_CORE_UPPACKAGE_ID='" + dynaBean.getPkValue() + "' order by SY_ORDERINDEX");
		jeFileManager.createFile(upTemPath + "/datas/datas.json", jsonBuilder.buildListPageJson(new Long(upTables.size()), upTables, false), "UTF-8", JEFileType.PLATFORM);
		List<String> tableCodes = new ArrayList<>();
		List<String> tableNames = new ArrayList<>();
		for (DynaBean upTable : upTables) {
			String tableCode = upTable.getStr("UPTABLE_TABLECODE");
			if (StringUtil.isEmpty(tableCode)) {
				continue;
			}
			tableNames.add(upTable.getStr("UPTABLE_TABLENAME"));
			tableCodes.add(tableCode);
			List<DynaBean> datas = serviceTemplate.selectList(tableCode, upTable.getStr("UPTABLE_WHERESQL", ""));
			jeFileManager.createFile(upTemPath + "/datas/" + tableCode + ".json", jsonBuilder.buildListPageJson(new Long(datas.size()), datas, false), "UTF-8", JEFileType.PLATFORM);
		}
		dynaBean.set("UPPACKAGE_UPTABLECODES", StringUtil.buildSplitString(ArrayUtils.getArray(tableCodes), ","));
		dynaBean.set("UPPACKAGE_UPTABLENAMES", StringUtil.buildSplitString(ArrayUtils.getArray(tableNames), ","));
	}

}
