package com.je.upgrade.service;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private JeFileManager jeFileManager;
    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    /**
     * Imports the workflows listed in process.json and returns the ones that carry
     * both editor and engine content.
     */
    private List<DynaBean> upgradeProcess(String upgradePath, StringBuffer upgradeContext) {
        String processStr = jeFileManager.readTxt(upgradePath + "/process.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> processes = jsonBuilder.toJsonArray(processStr);
        List<DynaBean> noDeployWfs = new ArrayList<>();
        for (HashMap process : processes) {
            DynaBean processBean = serviceTemplate.selectOne("JE_CORE_PROCESSINFO",
                    " AND JE_CORE_PROCESSINFO_ID='"
                            + String.valueOf(process.get("JE_CORE_PROCESSINFO_ID")).replace("'", "''") + "'");
            if (processBean != null) {
                String wfMode = processBean.getStr("PROCESSINFO_DEVELOPSTATUS");
                // wfMode is read before the imported values are copied in, because that copy can
                // overwrite PROCESSINFO_DEVELOPSTATUS. This is what lets an "SS" status be
                // restored afterwards.
                processBean.setBeanValues(process);
                processBean.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
                processBean.set("SY_PYJZ", "NO_UP");
                // keep the existing development status when it was "SS"
                if ("SS".equalsIgnoreCase(wfMode)) {
                    processBean.set("PROCESSINFO_DEVELOPSTATUS", "SS");
                }
                processBean = serviceTemplate.update(processBean);
            } else {
                processBean = new DynaBean("JE_CORE_PROCESSINFO", Boolean.valueOf(false));
                processBean.setBeanValues(process);
                processBean.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
                // New workflows start with deploy status "0". Existing rows keep whatever status
                // the stored row and the imported values leave.
                processBean.set("PROCESSINFO_DEPLOYSTATUS", "0");
                processBean.set("SY_PYJZ", "NO_UP");
                processBean = serviceTemplate.insert(processBean);
            }
            // Only workflows that have both editor and engine content are returned. The rest are
            // still saved, but they are reported as needing manual deployment.
            if (StringUtil.isNotEmpty(processBean.getStr("PROCESSINFO_EDITORCONTEXT"))
                    && StringUtil.isNotEmpty(processBean.getStr("PROCESSINFO_JBPMCONTEXT"))) {
                processBean.getStr("PROCESSINFO_FILENAME");
                noDeployWfs.add(processBean);
            } else {
                upgradeContext.append("\u5de5\u4f5c\u6d41\u3010" + processBean.getStr("PROCESSINFO_PROCESSNAME")
                        + "\u3011\u6570\u636e\u5df2\u5347\u7ea7\uff0c\u4f46\u672a\u90e8\u7f72\uff0c\u8bf7\u624b\u52a8\u90e8\u7f72...<br/>");
            }
            logger.info("\u5de5\u4f5c\u6d41\u3010" + processBean.getStr("PROCESSINFO_PROCESSNAME") + "\u3011\u3010"
                    + processBean.getStr("PROCESSINFO_PROCESSKEY")
                    + "\u3011\u6570\u636e\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            upgradeContext.append("\u5de5\u4f5c\u6d41\u3010" + processBean.getStr("PROCESSINFO_PROCESSNAME")
                    + "\u3011\u3010" + processBean.getStr("PROCESSINFO_PROCESSKEY")
                    + "\u3011\u6570\u636e\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            // Each call receives the whole accumulated text, not just the line added last.
            sendUpgradeContext(upgradeContext.toString());
        }
        return noDeployWfs;
    }

    @Override
    public void upgradeDataSource(String upgradePath, StringBuffer upgradeContext) {
        upgradeContext.append("\u5f00\u59cb\u5347\u7ea7\u6570\u636e\u6e90...<br/>");
        sendUpgradeContext(upgradeContext.toString());
        // module rows first, then the data sources with their configuration files
        String moduleStr = jeFileManager.readTxt(upgradePath + "/modules.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> modules = jsonBuilder.toJsonArray(moduleStr);
        // Rows from modules.json go into the same JE_CORE_DATASOURCE table, keyed by
        // JE_CORE_DATASOURCE_ID. They are inserted or updated before the data sources. The ID must
        // be a String, or the cast fails.
        for (HashMap module : modules) {
            DynaBean targerModule = serviceTemplate.selectOneByPk("JE_CORE_DATASOURCE",
                    (String) module.get("JE_CORE_DATASOURCE_ID"));
            if (targerModule != null) {
                targerModule.setBeanValues(module);
                // This is set after the copy so the table code wins over any value carried in the
                // imported row.
                targerModule.set("$TABLE_CODE$", "JE_CORE_DATASOURCE");
                targerModule = serviceTemplate.update(targerModule);
                continue;
            }
            targerModule = new DynaBean("JE_CORE_DATASOURCE", Boolean.valueOf(false));
            targerModule.setBeanValues(module);
            targerModule.set("$TABLE_CODE$", "JE_CORE_DATASOURCE");
            targerModule = serviceTemplate.insert(targerModule);
        }
        String dataSourceStr = jeFileManager.readTxt(upgradePath + "/dataSources.json", "UTF-8", "",
                JEFileType.PLATFORM);
        List<HashMap> dataSources = jsonBuilder.toJsonArray(dataSourceStr);
        for (HashMap dataSource : dataSources) {
            DynaBean targerDataSource = serviceTemplate.selectOneByPk("JE_CORE_DATASOURCE",
                    (String) dataSource.get("JE_CORE_DATASOURCE_ID"));
            // datas/<ID>.json is read before the branch, so the stored DATASOURCE_CONFIG always
            // comes from this file and never from dataSources.json.
            String dsConfig = jeFileManager.readTxt(upgradePath + "/datas/" + dataSource.get("JE_CORE_DATASOURCE_ID")
                    + ".json", "UTF-8", "", JEFileType.PLATFORM);
            if (targerDataSource != null) {
                targerDataSource.setBeanValues(dataSource);
                targerDataSource.set("$TABLE_CODE$", "JE_CORE_DATASOURCE");
                targerDataSource.set("DATASOURCE_CONFIG", dsConfig);
                targerDataSource = serviceTemplate.update(targerDataSource);
            } else {
                targerDataSource = new DynaBean("JE_CORE_DATASOURCE", Boolean.valueOf(false));
                targerDataSource.setBeanValues(dataSource);
                targerDataSource.set("$TABLE_CODE$", "JE_CORE_DATASOURCE");
                targerDataSource.set("DATASOURCE_CONFIG", dsConfig);
                targerDataSource = serviceTemplate.insert(targerDataSource);
            }
            logger.info("\u6570\u636e\u6e90\u3010" + targerDataSource.getStr("DATASOURCE_TEXT")
                    + "\u3011\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            upgradeContext.append("\u6570\u636e\u6e90\u3010" + targerDataSource.getStr("DATASOURCE_TEXT")
                    + "\u3011\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeChart(String upgradePath, StringBuffer upgradeContext) {
        upgradeContext.append("\u5f00\u59cb\u5347\u7ea7\u56fe\u8868...<br/>");
        sendUpgradeContext(upgradeContext.toString());
        String moduleStr = jeFileManager.readTxt(upgradePath + "/modules.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> modules = jsonBuilder.toJsonArray(moduleStr);
        for (HashMap module : modules) {
            DynaBean targerModule = serviceTemplate.selectOneByPk("JE_CORE_CHARTS",
                    (String) module.get("JE_CORE_CHARTS_ID"));
            if (targerModule != null) {
                targerModule.setBeanValues(module);
                targerModule.set("$TABLE_CODE$", "JE_CORE_CHARTS");
                targerModule = serviceTemplate.update(targerModule);
                continue;
            }
            targerModule = new DynaBean("JE_CORE_CHARTS", Boolean.valueOf(false));
            targerModule.setBeanValues(module);
            targerModule.set("$TABLE_CODE$", "JE_CORE_CHARTS");
            targerModule = serviceTemplate.insert(targerModule);
        }
        String chartStr = jeFileManager.readTxt(upgradePath + "/charts.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> charts = jsonBuilder.toJsonArray(chartStr);
        for (HashMap chart : charts) {
            DynaBean targerChart = serviceTemplate.selectOneByPk("JE_CORE_CHARTS",
                    (String) chart.get("JE_CORE_CHARTS_ID"));
            // Each chart has two side files, datas/<ID>_ATTRCONFIG.json and
            // datas/<ID>_DSCONFIG.json. Both replace the matching column values from charts.json.
            String attrConfig = jeFileManager.readTxt(upgradePath + "/datas/" + chart.get("JE_CORE_CHARTS_ID")
                    + "_ATTRCONFIG.json", "UTF-8", "", JEFileType.PLATFORM);
            String dsConfig = jeFileManager.readTxt(upgradePath + "/datas/" + chart.get("JE_CORE_CHARTS_ID")
                    + "_DSCONFIG.json", "UTF-8", "", JEFileType.PLATFORM);
            if (targerChart != null) {
                targerChart.setBeanValues(chart);
                targerChart.set("$TABLE_CODE$", "JE_CORE_CHARTS");
                targerChart.set("CHARTS_ATTRCONFIG", attrConfig);
                targerChart.set("CHARTS_DSCONFIG", dsConfig);
                targerChart = serviceTemplate.update(targerChart);
            } else {
                targerChart = new DynaBean("JE_CORE_CHARTS", Boolean.valueOf(false));
                targerChart.setBeanValues(chart);
                targerChart.set("$TABLE_CODE$", "JE_CORE_CHARTS");
                targerChart.set("CHARTS_ATTRCONFIG", attrConfig);
                targerChart.set("CHARTS_DSCONFIG", dsConfig);
                targerChart = serviceTemplate.insert(targerChart);
            }
            upgradeContext.append("\u56fe\u8868\u3010" + targerChart.getStr("CHARTS_TEXT")
                    + "\u3011\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeReport(String upgradePath, StringBuffer upgradeContext) {
        upgradeContext.append("\u5f00\u59cb\u5347\u7ea7\u62a5\u8868...<br/>");
        sendUpgradeContext(upgradeContext.toString());
        String moduleStr = jeFileManager.readTxt(upgradePath + "/modules.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> modules = jsonBuilder.toJsonArray(moduleStr);
        for (HashMap module : modules) {
            DynaBean targerModule = serviceTemplate.selectOneByPk("JE_CORE_REPORT",
                    (String) module.get("JE_CORE_REPORT_ID"));
            if (targerModule != null) {
                targerModule.setBeanValues(module);
                targerModule.set("$TABLE_CODE$", "JE_CORE_REPORT");
                targerModule = serviceTemplate.update(targerModule);
                continue;
            }
            targerModule = new DynaBean("JE_CORE_REPORT", Boolean.valueOf(false));
            targerModule.setBeanValues(module);
            targerModule.set("$TABLE_CODE$", "JE_CORE_REPORT");
            targerModule = serviceTemplate.insert(targerModule);
        }
        String reportStr = jeFileManager.readTxt(upgradePath + "/reports.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> reports = jsonBuilder.toJsonArray(reportStr);
        for (HashMap report : reports) {
            DynaBean targerReport = serviceTemplate.selectOneByPk("JE_CORE_REPORT",
                    (String) report.get("JE_CORE_REPORT_ID"));
            // A report has only a data source config file, datas/<ID>_DSCONFIG.json, and it
            // replaces REPORT_DSCONFIG from reports.json.
            String dsConfig = jeFileManager.readTxt(upgradePath + "/datas/" + report.get("JE_CORE_REPORT_ID")
                    + "_DSCONFIG.json", "UTF-8", "", JEFileType.PLATFORM);
            if (targerReport != null) {
                targerReport.setBeanValues(report);
                targerReport.set("$TABLE_CODE$", "JE_CORE_REPORT");
                targerReport.set("REPORT_DSCONFIG", dsConfig);
                targerReport = serviceTemplate.update(targerReport);
            } else {
                targerReport = new DynaBean("JE_CORE_REPORT", Boolean.valueOf(false));
                targerReport.setBeanValues(report);
                targerReport.set("$TABLE_CODE$", "JE_CORE_REPORT");
                targerReport.set("REPORT_DSCONFIG", dsConfig);
                targerReport = serviceTemplate.insert(targerReport);
            }
            logger.info("\u62a5\u8868\u3010" + targerReport.getStr("REPORT_TEXT")
                    + "\u3011\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            upgradeContext.append("\u62a5\u8868\u3010" + targerReport.getStr("REPORT_TEXT")
                    + "\u3011\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeFront(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
        String jsBackPath = upgrade.getStr("BACKPATH") + "/js/";
        // The backup folder is created even when no front-end type is selected and nothing gets
        // copied.
        jeFileManager.createFolder(jsBackPath, JEFileType.PLATFORM);
        String frontType = upgrade.getStr("UPHISTORY_FRONTTYPE_CODE");
        List<String> files = new ArrayList<>();
        String basePath = "/JE/coreApp/lib/";
        String enPath = "/JE/coreApp/locale/";
        String rootPath = "/";
        if (StringUtil.isNotEmpty(frontType)) {
            upgradeContext.append("\u5f00\u59cb\u5347\u7ea7\u5e73\u53f0JS\u6587\u4ef6...<br/>");
            sendUpgradeContext(upgradeContext.toString());
            Boolean enFlag = false;
            Boolean login = false;
            Boolean index = false;
            // Codes are matched exactly after splitting on commas, so " TOOL" with a leading space
            // matches nothing. PRO has no front-end file and is skipped, and unknown codes are
            // ignored.
            for (String type : frontType.split(",")) {
                if ("CORE".equals(type)) {
                    files.add("JE-all-min.js");
                } else if (!"PRO".equals(type)) {
                    if ("TOOL".equals(type)) {
                        files.add("JE-tool-min.js");
                    } else if ("RESOURCE".equals(type)) {
                        files.add("JE-common-min.css");
                    } else if ("LANGUAGE".equals(type)) {
                        enFlag = true;
                    } else if ("LOGIN".equals(type)) {
                        login = true;
                    } else if ("INDEX".equals(type)) {
                        index = true;
                    }
                }
            }
            // back up each current file, then replace it with the upgraded one
            for (String file : files) {
                jeFileManager.copyFile(basePath + file, JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        jsBackPath + "JE/coreApp/lib/" + file, JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/" + file, JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        basePath + file, JEFileType.PLATFORM);
            }
            // LANGUAGE replaces both the English and the zh_CN locale files, and each is backed up
            // before it is replaced.
            if (enFlag) {
                jeFileManager.copyFile(enPath + "je-lang-en.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        jsBackPath + "JE/coreApp/locale/je-lang-en.js", JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/je-lang-en.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        enPath + "je-lang-en.js", JEFileType.PLATFORM);
                jeFileManager.copyFile(enPath + "je-lang-zh_CN.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        jsBackPath + "JE/coreApp/locale/je-lang-zh_CN.js", JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/je-lang-zh_CN.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        enPath + "je-lang-zh_CN.js", JEFileType.PLATFORM);
            }
            // login.jsp and index.jsp sit at the platform root and are backed up directly under
            // the js backup folder, without the lib or locale subpath.
            if (login) {
                jeFileManager.copyFile(rootPath + "login.jsp", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        jsBackPath + "login.jsp", JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/login.jsp", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        rootPath + "login.jsp", JEFileType.PLATFORM);
            }
            if (index) {
                jeFileManager.copyFile(rootPath + "index.jsp", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        jsBackPath + "index.jsp", JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/index.jsp", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        rootPath + "index.jsp", JEFileType.PLATFORM);
            }
            upgradeContext.append("\u5e73\u53f0JS\u6587\u4ef6\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeJar(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
        String jarBackPath = upgrade.getStr("BACKPATH") + "/jar/";
        jeFileManager.createFolder(jarBackPath, JEFileType.PLATFORM);
        List<String> jars = new ArrayList<>();
        String backType = upgrade.getStr("UPHISTORY_BACKRES_CODE");
        String jarFiles = upgrade.getStr("UPHISTORY_JARS");
        String basePath = "/WEB-INF/lib/";
        // Only CORE and PRO map to jar names; any other code is ignored.
        if (StringUtil.isNotEmpty(backType)) {
            for (String type : backType.split(",")) {
                if ("CORE".equals(type)) {
                    jars.add("jeplus-5.0.jar");
                } else if ("PRO".equals(type)) {
                    jars.add("jeplus-config-5.0.jar");
                }
            }
        }
        if (StringUtil.isNotEmpty(jarFiles)) {
            for (String filePath : jarFiles.split(",")) {
                // Only entries from UPHISTORY_JARS go through this check; the fixed CORE and PRO
                // jar names are added without it. Entries are used exactly as split on commas,
                // with no trimming.
                if (isInsideFolder(basePath, filePath)) {
                    jars.add(filePath);
                } else {
                    logger.warn("Skipping jar entry outside of " + basePath + ": " + filePath);
                }
            }
        }
        // The start and end messages are sent only when at least one jar will be copied, but the
        // backup folder above is created either way.
        if (jars.size() > 0) {
            upgradeContext.append("\u5f00\u59cb\u5347\u7ea7Jar\u5305...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        // back up each current jar, then replace it with the upgraded one
        for (String jar : jars) {
            jeFileManager.copyFile(basePath + jar, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, jarBackPath + jar,
                    JEFileType.PLATFORM);
            jeFileManager.copyFile(upgradePath + "/" + jar, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, basePath + jar,
                    JEFileType.PLATFORM);
        }
        if (jars.size() > 0) {
            upgradeContext.append("Jar\u5305\u5347\u7ea7\u5b8c\u6bd5...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    /**
     * Accepts name only if, after resolving it against folder and dropping "." and ".." segments,
     * it points strictly below folder. With folder "/WEB-INF/lib/": "a.jar" gives
     * "/WEB-INF/lib/a.jar" and passes; "../web.xml" gives "/WEB-INF/web.xml" and fails; "" or "."
     * resolve to the folder itself and fail. A name that cannot be parsed as a path also fails.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            Path base = Paths.get(folder).normalize();
            // An absolute name replaces the base when resolved, so it passes only if it already
            // lies under the folder.
            Path target = base.resolve(name).normalize();
            // startsWith compares whole path elements, so "/WEB-INF/libx/a.jar" does not count as
            // inside "/WEB-INF/lib".
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
