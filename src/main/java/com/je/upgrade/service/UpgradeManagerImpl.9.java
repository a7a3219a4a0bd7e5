package com.je.upgrade.service;

import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade manager: applies the upgrade steps for configuration, business data,
 * SQL, files, portals, home pages and menus, reporting progress as each step runs.
 */
@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {
    private Logger logger = LoggerFactory.getLogger(UpgradeManagerImpl.class);
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private JeFileManager jeFileManager;
    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    /**
     * 系统变量升级
     *
     * @param upgradePath
     * @param upgradeContext
     */
    @Override
    public void upgradeConfigs(String upgradePath, StringBuffer upgradeContext) {
        String configStr = jeFileManager.readTxt(upgradePath + "/datas.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> configs = jsonBuilder.toJsonArray(configStr);
        if (configs.size() > 0) {
            upgradeContext.append("开始升级系统变量...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        for (HashMap config : configs) {
            DynaBean targerConfig = serviceTemplate.selectOneByPk("JE_CORE_CONFIG", (String) config.get("JE_CORE_CONFIG_ID"));
            if (targerConfig != null) {
                targerConfig.setBeanValues(config);
                targerConfig.set("$TABLE_CODE$", "JE_CORE_CONFIG");
                targerConfig = serviceTemplate.update(targerConfig);
            } else {
                targerConfig = new DynaBean("JE_CORE_CONFIG", false);
                targerConfig.setBeanValues(config);
                targerConfig.set("$TABLE_CODE$", "JE_CORE_CONFIG");
                targerConfig = serviceTemplate.insert(targerConfig);
            }
            logger.info("系统变量【" + targerConfig.getStr("CONFIG_NAME") + "】升级完毕...<br/>");
            upgradeContext.append("系统变量【" + targerConfig.getStr("CONFIG_NAME") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    /**
     * 业务数据升级
     *
     * @param upgradePath
     * @param upgradeContext
     */
    @Override
    public void upgradeDatas(String upgradePath, StringBuffer upgradeContext) {
        String dataStr = jeFileManager.readTxt(upgradePath + "/datas.json", "UTF-8", "", JEFileType.PLATFORM);
        if (StringUtil.isEmpty(dataStr)) {
            return;
        }
        List<HashMap> datas = jsonBuilder.toJsonArray(dataStr);
        if (datas.size() > 0) {
            upgradeContext.append("开始升级业务数据...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        for (HashMap data : datas) {
            String tableCode = data.get("UPTABLE_TABLECODE") + "";
            if (StringUtil.isEmpty(tableCode)) {
                continue;
            }
            String tableName = data.get("UPTABLE_TABLENAME") + "";
            String listStr = jeFileManager.readTxt(upgradePath + "/" + tableCode + ".json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> lists = jsonBuilder.toJsonArray(listStr);
            String pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
            for (HashMap vals : lists) {
                DynaBean targerVal = serviceTemplate.selectOneByPk(tableCode, (String) vals.get(pkCode));
                if (targerVal != null) {
                    targerVal.setBeanValues(vals);
                    targerVal.set("$TABLE_CODE$", tableCode);
                    targerVal = serviceTemplate.update(targerVal);
                } else {
                    targerVal = new DynaBean(tableCode, false);
                    targerVal.setBeanValues(vals);
                    targerVal.set("$TABLE_CODE$", tableCode);
                    targerVal = serviceTemplate.insert(targerVal);
                }
            }
            logger.info(tableName + "【" + tableCode + "】数据升级完毕...<br/>");
            upgradeContext.append(tableName + "【" + tableCode + "】数据升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    /**
     * 升级SQL
     *
     * @param upgrade
     * @param upgradeContext
     */
    @Override
    public void upgradeSQL(DynaBean upgrade, StringBuffer upgradeContext) {
        upgradeContext.append("开始升级SQL...<br/>");
        sendUpgradeContext(upgradeContext.toString());
        String sqlStr = upgrade.getStr("UPHISTORY_SQL");
        if (PCDaoTemplateImpl.DBNAME.equals("MYSQL")) {
            sqlStr = upgrade.getStr("UPHISTORY_MYSQL_SQL");
        } else if (PCDaoTemplateImpl.DBNAME.equals("ORACLE")) {
            sqlStr = upgrade.getStr("UPHISTORY_ORACLE_SQL");
        }
        if (StringUtil.isEmpty(sqlStr)) {
            upgradeContext.append("SQL升级完毕...<br/>");
            return;
        }
        String[] sqls = sqlStr.split(";");
        for (String sql : sqls) {
            if (StringUtil.isNotEmpty(sql)) {
                try {
                    pcServiceTemplate.executeSql(sql);
                } catch (Exception e) {
                    throw new PlatformException("升级功能升级SQL语句报错", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADE_SQL_ERROR, new Object[]{sql}, e);
                }
            }
        }
        upgradeContext.append("SQL升级完毕...<br/>");
    }

    /**
     * 文件升级
     *
     * @param upgradePath
     * @param upgrade
     */
    @Override
    public void upgradeFiles(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
        String backPath = upgrade.getStr("BACKPATH") + "/java/";
        jeFileManager.createFolder(backPath, JEFileType.PLATFORM);
        //Java升级
        String javaFiles = upgrade.getStr("UPHISTORY_JAVAWJ");
        if (StringUtil.isNotEmpty(javaFiles)) {
            upgradeContext.append("开始升级Java文件...<br/>");
            sendUpgradeContext(upgradeContext.toString());
            Boolean haveSource = jeFileManager.existsFile("/public/pro", JEFileType.PLATFORM);
            for (String javaPath : javaFiles.split(",")) {
                jeFileManager.copyFile("/" + javaPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, backPath + javaPath, JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/java/" + javaPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, "/" + javaPath, JEFileType.JEJAVACLASS);
                upgradeContext.append("Java文件【" + javaPath + "】升级完毕...<br/>");
                sendUpgradeContext(upgradeContext.toString());
            }
            if (haveSource) {
                for (String javaPath : javaFiles.split(",")) {
                    String javaSourcePath = javaPath.replace(".class", ".java");
                    jeFileManager.copyFile("/public/pro/" + javaSourcePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, backPath + javaSourcePath, JEFileType.PLATFORM);
                    jeFileManager.copyFile(upgradePath + "/java/" + javaSourcePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, "/public/pro/" + javaSourcePath, JEFileType.PLATFORM);
                }
            }

        }
        //JS升级
        String jsBackPath = upgrade.getStr("BACKPATH") + "/js/";
        jeFileManager.createFolder(jsBackPath, JEFileType.PLATFORM);
        String jsFiles = upgrade.getStr("UPHISTORY_JSWJ");
        if (StringUtil.isNotEmpty(jsFiles)) {
            upgradeContext.append("开始升级Js文件...<br/>");
            sendUpgradeContext(upgradeContext.toString());
            String jsBasePath = "/PRO";
            for (String jsPath : jsFiles.split(",")) {
                jeFileManager.copyFile(jsBasePath + "/" + jsPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, jsBackPath + "" + jsPath, JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/js/" + jsPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, jsBasePath + "/" + jsPath, JEFileType.PLATFORM);
                upgradeContext.append("Js文件【" + jsPath + "】升级完毕...<br/>");
                sendUpgradeContext(upgradeContext.toString());
            }

        }
        //配置升级
        String configFiles = upgrade.getStr("UPHISTORY_PZWJ");
        if (StringUtil.isNotEmpty(configFiles)) {
            upgradeContext.append("开始升级配置文件...<br/>");
            sendUpgradeContext(upgradeContext.toString());
            Boolean haveSource = jeFileManager.existsFile("/public/pro", JEFileType.PLATFORM);
            for (String configPath : configFiles.split(",")) {
                jeFileManager.copyFile("/public/pro/" + configPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, backPath + configPath, JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/config/" + configPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, "/public/pro/" + configPath, JEFileType.JEJAVACLASS);
                if (haveSource) {
                    jeFileManager.copyFile("/pro-config/pro/" + configPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, backPath + configPath, JEFileType.PLATFORM);
                    jeFileManager.copyFile(upgradePath + "/config/" + configPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, "/pro-config/pro/" + configPath, JEFileType.PLATFORM);
                }
                upgradeContext.append("配置文件【" + configPath + "】升级完毕...<br/>");
                sendUpgradeContext(upgradeContext.toString());
            }

        }
        //系统CSS升级
        if ("1".equals(upgrade.getStr("UPHISTORY_SYSCSS"))) {
            String sysCssPath = "/JE/resource/css/custom.css";
            jeFileManager.copyFile(sysCssPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, jsBackPath + "/JE/resource/css/custom.css", JEFileType.PLATFORM);
            jeFileManager.copyFile(upgradePath + "/sysCss/custom.css", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, sysCssPath, JEFileType.PLATFORM);
            upgradeContext.append("系统CSS升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        //系统JS升级
        if ("1".equals(upgrade.getStr("UPHISTORY_SYSJS"))) {
            String sysJsPath = "/JE/resource/js/SingletonUtil.js";
            jeFileManager.copyFile(sysJsPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, jsBackPath + "/JE/resource/js/SingletonUtil.js", JEFileType.PLATFORM);
            jeFileManager.copyFile(upgradePath + "/sysJs/SingletonUtil.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, sysJsPath, JEFileType.PLATFORM);
            upgradeContext.append("系统JS升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    /**
     * 首页规划 升级
     *
     * @param upgradePath
     */
    @Override
    public void upgradePortal(String upgradePath, StringBuffer upgradeContext) {
        String portalStr = jeFileManager.readTxt(upgradePath + "/portals.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> portals = jsonBuilder.toJsonArray(portalStr);
        if (portals.size() > 0) {
            upgradeContext.append("开始升级首页规划...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        for (HashMap portal : portals) {
            String portalData = jeFileManager.readTxt(upgradePath + "/datas/" + portal.get("JE_CORE_PROTAL_ID") + ".json", "UTF-8", "", JEFileType.PLATFORM);
            DynaBean targerPortal = serviceTemplate.selectOneByPk("JE_CORE_PROTAL", (String) portal.get("JE_CORE_PROTAL_ID"));
            if (targerPortal != null) {
                targerPortal.setBeanValues(portal);
                targerPortal.set("$TABLE_CODE$", "JE_CORE_PROTAL");
                targerPortal.set("PROTAL_DATA", portalData);
                targerPortal = serviceTemplate.update(targerPortal);
            } else {
                targerPortal = new DynaBean("JE_CORE_PROTAL", false);
                targerPortal.setBeanValues(portal);
                targerPortal.set("PROTAL_DATA", portalData);
                targerPortal.set("$TABLE_CODE$", "JE_CORE_PROTAL");
                targerPortal = serviceTemplate.insert(targerPortal);
            }
            upgradeContext.append("首页规划【" + targerPortal.getStr("PROTAL_BT") + ")】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        String documentStr = jeFileManager.readTxt(upgradePath + "/documents.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> documents = jsonBuilder.toJsonArray(documentStr);
        for (HashMap document : documents) {
            DynaBean targerDocument = serviceTemplate.selectOneByPk("JE_CORE_DOCUMENT", (String) document.get("JE_CORE_DOCUMENT_ID"));
            if (targerDocument != null) {
                targerDocument.setBeanValues(document);
                targerDocument.set("$TABLE_CODE$", "JE_CORE_DOCUMENT");
                targerDocument = serviceTemplate.update(targerDocument);
            } else {
                targerDocument = new DynaBean("JE_CORE_DOCUMENT", false);
                targerDocument.setBeanValues(document);
                targerDocument.set("$TABLE_CODE$", "JE_CORE_DOCUMENT");
                targerDocument = serviceTemplate.insert(targerDocument);
            }
            String filePath = targerDocument.getStr("DOCUMENT_ADDRESS");
            jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
        }

    }

    /**
     * 首页升级
     *
     * @param upgradePath
     */
    @Override
    public void upgradeHome(String upgradePath, StringBuffer upgradeContext) {
        String homeStr = jeFileManager.readTxt(upgradePath + "/homes.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> homes = jsonBuilder.toJsonArray(homeStr);
        for (HashMap home : homes) {
            DynaBean targerHome = serviceTemplate.selectOneByPk("JE_CORE_HOME", (String) home.get("JE_CORE_HOME_ID"));
            if (targerHome != null) {
                targerHome.setBeanValues(home);
                targerHome.set("$TABLE_CODE$", "JE_CORE_HOME");
                targerHome = serviceTemplate.update(targerHome);
            } else {
                targerHome = new DynaBean("JE_CORE_HOME", false);
                targerHome.setBeanValues(home);
                targerHome.set("$TABLE_CODE$", "JE_CORE_HOME");
                targerHome = serviceTemplate.insert(targerHome);
            }
        }
        logger.info("平台首页升级完毕...<br/>");
        upgradeContext.append("平台首页升级完毕...<br/>");
        sendUpgradeContext(upgradeContext.toString());
    }

    /**
     * 菜单升级
     *
     * @param upgradePath
     */
    @Override
    public void upgradeMenu(String upgradePath, StringBuffer upgradeContext) {
        String menuStr = jeFileManager.readTxt(upgradePath + "/menus.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> menus = jsonBuilder.toJsonArray(menuStr);
        for (HashMap menu : menus) {
            DynaBean targerMenu = serviceTemplate.selectOneByPk("JE_CORE_MENU", (String) menu.get("JE_CORE_MENU_ID"));
            if (targerMenu != null) {
                targerMenu.setBeanValues(menu);
                targerMenu.set("$TABLE_CODE$", "JE_CORE_MENU");
                targerMenu = serviceTemplate.update(targerMenu);
            } else {
                targerMenu = new DynaBean("JE_CORE_MENU", false);
                targerMenu.setBeanValues(menu);
                targerMenu.set("$TABLE_CODE$", "JE_CORE_MENU");
                if (!targerMenu.containsKey("MENU_FONTICONCLS")) {
                    if ("ROOT".equals(targerMenu.getStr("SY_PARENT"))) {
                        targerMenu.set("MENU_FONTICONCLS", "fa fa-circle-o");
                    } else {
                        targerMenu.set("MENU_FONTICONCLS", "fa fa-file-o");
                    }
                }
                targerMenu = serviceTemplate.insert(targerMenu);
            }
        }
        logger.info("菜单升级完毕...<br/>");
        upgradeContext.append("菜单升级完毕...<br/>");
        sendUpgradeContext(upgradeContext.toString());
    }

}
