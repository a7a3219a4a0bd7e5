package com.je.upgrade.service;

import com.google.common.collect.Lists;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDataService;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import com.je.message.service.DwrManager;
import com.je.staticize.service.StaticizeManager;
import com.je.table.service.TableManager;
import com.je.wf.service.WfDeploymentManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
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
    private WfDeploymentManager wfDeploymentManager;

    @Autowired
    private DocumentManager documentManager;

    @Autowired
    private TableManager tableManager;

    @Autowired
    private DwrManager dwrManager;

    @Autowired
    private JeFileManager jeFileManager;

    @Autowired
    private PCDataService pcDataService;

    @Autowired
    private StaticizeManager staticizeManager;

    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    @Override
    public String doPackage(DynaBean dynaBean) {
        String upgradePath = WebUtils.getConfigVar("sys.upgrade.path");
        String uuid = JEUUID.uuid();
        String upgradeTemPath = upgradePath + "/tem/" + uuid;
        jeFileManager.createFolder(upgradeTemPath, JEFileType.PLATFORM);

        jeFileManager.createFolder(upgradeTemPath + "/funcInfo", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/tables", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/dictionary", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/timedTasks", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/process", JEFileType.PLATFORM);

        jeFileManager.createFolder(upgradeTemPath + "/files", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/portal", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/home", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/menus", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/charts", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/dataSources", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/configs", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/sql", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/jslib", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/jars", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/resource", JEFileType.PLATFORM);

        jeFileManager.createFolder(upgradeTemPath + "/dataimpl", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/phone", JEFileType.PLATFORM);

        jeFileManager.createFolder(upgradeTemPath + "/api", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/datas", JEFileType.PLATFORM);

        jeFileManager.createFolder(upgradeTemPath + "/excel", JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath + "/role", JEFileType.PLATFORM);

        String packageFileName = dynaBean.getStr("UPPACKAGE_BM") + "-" + dynaBean.getStr("UPPACKAGE_BB") + ".zip";
        String packagePath = upgradePath + "/package/" + DateUtils.formatDate(new Date(), "yyyyMM") + "/" + JEUUID.uuid() + ".zip";

        //处理字典
        packageDictionary(dynaBean, upgradeTemPath);

        //处理定时任务
        packageTimedTask(dynaBean, upgradeTemPath);

        //处理配置
        packageConfig(dynaBean, upgradeTemPath);

        //处理数据
        packageDatas(dynaBean, upgradeTemPath);

        //处理SQL脚本
        packageSQL(dynaBean, upgradeTemPath);

        //处理资源表及功能数据
        packageFuncInfo(dynaBean, dynaBean.getStr("UPPACKAGE_FUNCCODE"), dynaBean.getStr("UPPACKAGE_TABLECODES"), upgradeTemPath, dynaBean.getStr("UPPACKAGE_UPVIEW"));

        //处理工作流
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_PROCESSIDS"))) {
            packageProcess(dynaBean, dynaBean.getStr("UPPACKAGE_PROCESSIDS"), upgradeTemPath);
        }

        //处理数据增强
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_DATAIMPLIDS"))) {
            packageDataImpl(dynaBean, upgradeTemPath);
        }
        //处理Excel
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_EXCELIDS"))) {
            packageExcel(dynaBean, upgradeTemPath);
        }
        //处理角色
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_ROLEIDS"))) {
            packageRole(dynaBean, upgradeTemPath);
        }
        //处理门户
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_PORTALIDS"))) {
            packagePortal(dynaBean.getStr("UPPACKAGE_PORTALIDS"), upgradeTemPath);
        }
        //处理首页
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_HOMEIDS"))) {
            packageHome(dynaBean.getStr("UPPACKAGE_HOMEIDS"), upgradeTemPath);
        }
        //处理菜单
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_MENUIDS"))) {
            packageMenu(dynaBean.getStr("UPPACKAGE_MENUIDS"), upgradeTemPath);
        }

        //处理图表
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_CHARTIDS"))) {
            packageChart(dynaBean.getStr("UPPACKAGE_CHARTIDS"), upgradeTemPath);
        }

        //处理报表
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_REPORTIDS"))) {
            packageReport(dynaBean.getStr("UPPACKAGE_REPORTIDS"), upgradeTemPath);
        }

        if (StringUtil.isNotEmpty(dynaBean.getStr("JE_PHONE_APK_ID"))) {
            packagePhone(dynaBean, upgradeTemPath);
        }

        //处理数据源
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_SJYIDS")) || StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_DATASOURCEIDS")) || StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_BBSJYIDS")) || StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_GGSJY_ID"))) {
            packageDataSource(dynaBean.getStr("UPPACKAGE_SJYIDS", ""), dynaBean.getStr("UPPACKAGE_DATASOURCEIDS", ""), dynaBean.getStr("UPPACKAGE_BBSJYIDS", ""), dynaBean.getStr("UPPACKAGE_GGSJY_ID", ""), upgradeTemPath);
        }

        //处理文件
        packageFiles(dynaBean.getStr("UPPACKAGE_JAVAWJ"), dynaBean.getStr("UPPACKAGE_JSWJ"), dynaBean.getStr("UPPACKAGE_PZWJ"), dynaBean.getStr("UPPACKAGE_SYSCSS")
            , dynaBean.getStr("UPPACKAGE_SYSJS"), upgradeTemPath + "/files");

        //处理前端
        packageFront(dynaBean, upgradeTemPath);

        //处理JAR
        packageJar(dynaBean, upgradeTemPath);

        //处理静态资源
        packageResource(dynaBean, upgradeTemPath);

        //处理API
        if ("1".equals(dynaBean.getStr("UPPACKAGE_API"))) {
            packageApi(dynaBean, upgradeTemPath);
        }

        //处理说明文件
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_XXSM"))) {
            String htmlPath = dynaBean.getStr("UPPACKAGE_XXSM").split("\\*")[1];
            DynaBean docInfo = documentManager.getDocInfo(htmlPath, "JE_CORE_UPPACKAGE");
            String htmlType = jeFileManager.getFileTypeSuffix(htmlPath);
            if (docInfo != null) {
                jeFileManager.copyFile(docInfo, upgradeTemPath + "/说明." + htmlType, JEFileType.PLATFORM);
            }
        }

        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_PROTALIDS"))) {
            packagePortal(dynaBean.getStr("UPPACKAGE_PROTALIDS"), upgradeTemPath);
        }

        dynaBean.set("SY_PIID", "JEPAAS");
        jeFileManager.createFile(upgradeTemPath + "/upgrade.json",
                jsonBuilder.toJson(dynaBean), "UTF-8",
                JEFileType.PLATFORM);
        dynaBean.set("$TABLE_CODE$", "JE_CORE_UPPACKAGE");
        jeFileManager.zip(upgradeTemPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, packagePath, JEFileType.PLATFORM);
        jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);

        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_FBIDS"))) {
            pcServiceTemplate.executeSql("UPDATE JE_CORE_UPPACKAGE SET UPPACKAGE_YDB='1' WHERE JE_CORE_UPPACKAGE_ID IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_FBIDS").split(",")) + ")");
        }

        documentManager.doRemoveDocuments("JE_CORE_UPPACKAGE", "UPPACKAGE_PACKAGEPATH", dynaBean.getStr("JE_CORE_UPPACKAGE_ID"));
        dynaBean.set("UPPACKAGE_PACKAGEPATH", packageFileName + "*" + packagePath);
        File packageFile = jeFileManager.readFile(packagePath, JEFileType.PLATFORM);

        documentManager.saveDocFile(packageFile,
                packagePath,
                packageFileName,
                "application/zip",
                JEFileType.PROJECT,
                "JE_CORE_UPPACKAGE",
                "JE_CORE_UPPACKAGE",
                dynaBean.getStr("JE_CORE_UPPACKAGE_ID"),
                "UPPACKAGE_PACKAGEPATH");
        return packagePath;
    }


    @Override
    public void doPackageTag(DynaBean upgrade) {
        List<String> upCodes = Lists.newArrayList();
        List<String> upIds = Lists.newArrayList();
        String FUNCCODE = upgrade.getStr("UPPACKAGE_FUNCCODE");
        String TABLECODES = upgrade.getStr("UPPACKAGE_TABLECODES");

        String PROCESSIDS = upgrade.getStr("UPPACKAGE_PROCESSIDS");

        if (StringUtil.isNotEmpty(FUNCCODE)) {
            upCodes.addAll(Arrays.asList(FUNCCODE.split(",")));
        }
        if (StringUtil.isNotEmpty(TABLECODES)) {
            upCodes.addAll(Arrays.asList(TABLECODES.split(",")));
        }
        if (StringUtil.isNotEmpty(PROCESSIDS)) {
            upIds.addAll(Arrays.asList(PROCESSIDS.split(",")));
        }

        List<DynaBean> dicInfos = serviceTemplate.selectList("JE_CORE_UPDD", " AND JE_CORE_UPPACKAGE_ID='" + upgrade.getPkValue()+"'","JE_CORE_DICTIONARY_ID");

        if (!dicInfos.isEmpty()){
            upIds.addAll(dicInfos.stream().map(p -> p.getStr("JE_CORE_DICTIONARY_ID")).collect(Collectors.toList()));
        }

        serviceTemplate.executeSql(StringUtil.format("UPDATE JE_CORE_UPTAG SET SY_STATUS = '0',JE_CORE_UPPACKAGE_ID = '{0}',JE_CORE_UPPACKAGE_NAME = '{1}',UPTAG_PACKAGE_TIME = '{2}' WHERE SY_STATUS = '1' AND (UPTAG_PKVALUE in ({3}) or UPTAG_CODE in ({4})) ",
                new Object[]{upgrade.getPkValue(),
                upgrade.getStr("UPPACKAGE_BM"),
                DateUtils.formatDateTime(DateUtils.getNow()),
                StringUtil.buildArrayToString(upIds),
                StringUtil.buildArrayToString(upCodes)}));
    }

    @Override
    public boolean upgrade(DynaBean upgrade) {
        String upgradePath = WebUtils.getConfigVar("sys.upgrade.path");
        String upgradeTemPath = upgradePath + "/tem/" + JEUUID.uuid() + "/";
        jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath, JEFileType.PLATFORM);

        StringBuffer upgradeContext = new StringBuffer();
        String zipPathStr = upgrade.getStr("UPHISTORY_ZIPPATH");
        String doSend = upgrade.getStr("DOSEND", "1");
        String upView = upgrade.getStr("UPHISTORY_UPVIEW", "0");
        if ("0".equals(doSend)) {
            upgradeContext.append("NOSEND_");
        }
        String upgradeFilePath = zipPathStr.split("\\*")[1];
        DynaBean docInfo = documentManager.getDocInfo(upgradeFilePath, "JE_CORE_UPHISTORY");
        if (!StringUtil.isEmpty(zipPathStr) && docInfo != null) {
            String jeFileType = docInfo.getStr("DOCUMENT_BUSTYPE");
            String jeFileSaveType = docInfo.getStr("DOCUMENT_SAVETYPE");
            if (StringUtil.isEmpty(jeFileType)) {
                jeFileType = JEFileType.PROJECT;
            }
            if (StringUtil.isEmpty(jeFileSaveType)) {
                jeFileSaveType = JEFileSaveType.DEFAULT;
            }
            jeFileManager.unZip(zipPathStr.split("\\*")[1], jeFileType, jeFileSaveType, upgradeTemPath, JEFileType.PLATFORM);
            String funcCodes = upgrade.getStr("UPHISTORY_FUNCCODE");
            String tableCodes = upgrade.getStr("UPHISTORY_TABLECODES");
            String noDdlTableCodes = upgrade.getStr("UPHISTORY_NODDLTABLECODE", "");
            String backPath = "/JE/data/upgrade/" + DateUtils.formatDate(new Date(), "yyyyMMddHHmmss");
            jeFileManager.createFolder(backPath, JEFileType.PLATFORM);
            upgrade.set("BACKPATH", backPath);
            if (StringUtil.isNotEmpty(funcCodes) || StringUtil.isNotEmpty(tableCodes)) {
                upgradeContext.append("开始升级资源表...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradeTables(upgradeTemPath + "/tables", noDdlTableCodes, upgradeContext, upView);
            }
            if (StringUtil.isNotEmpty(funcCodes)) {
                upgradeContext.append("开始升级功能...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradeFuncInfo(upgradeTemPath + "/funcInfo", upgradeContext);
            }

            String processIds = upgrade.getStr("UPHISTORY_PROCESSIDS");
            if (StringUtil.isNotEmpty(processIds)) {
                upgradeContext.append("开始升级工作流...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                List<DynaBean> noDeployWfs = upgradeProcess(upgradeTemPath + "/process", upgradeContext);
                upgrade.set("_NODEPLOYWF_", noDeployWfs);
            }
            String portalIds = upgrade.getStr("UPHISTORY_PORTALIDS");
            if (StringUtil.isNotEmpty(portalIds)) {
                upgradeContext.append("开始升级首页规划...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradePortal(upgradeTemPath + "/portal", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_HOMEIDS"))) {
                upgradeContext.append("开始升级平台首页...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradeHome(upgradeTemPath + "/home", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_MENUIDS"))) {
                upgradeContext.append("开始升级菜单...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradeMenu(upgradeTemPath + "/menus", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_SJYIDS"))
                    || StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_GGSJY_ID"))
                    || StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_DATASOURCEIDS"))
                    || StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_BBSJYIDS"))) {
                upgradeContext.append("开始升级数据源...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradeDataSource(upgradeTemPath + "/dataSources", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_CHARTIDS"))) {
                upgradeContext.append("开始升级图表...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradeChart(upgradeTemPath + "/charts", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_REPORTIDS"))) {
                upgradeContext.append("开始升级报表...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                upgradeReport(upgradeTemPath + "/reports", upgradeContext);
            }

            upgradeTimedTasks(upgradeTemPath + "/timedTasks", upgradeContext);
            upgradeConfigs(upgradeTemPath + "/configs", upgradeContext);
            upgradeDatas(upgradeTemPath + "/datas", upgradeContext);
            upgradeSQL(upgrade, upgradeContext);
            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_DDCODES"))) {
                upgradeDictionary(upgradeTemPath + "/dictionary", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_DATAIMPLIDS"))) {
                upgradeDataImpl(upgradeTemPath + "/dataimpl", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_EXCELIDS"))) {
                upgradeExcel(upgradeTemPath + "/excel", upgradeContext);
            }
            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_ROLEIDS"))) {
                upgradeRole(upgradeTemPath + "/role", upgradeContext);
            }
            upgradeFiles(upgradeTemPath + "/files", upgrade, upgradeContext);

            upgradeFront(upgradeTemPath + "/jslib", upgrade, upgradeContext);

            upgradeResource(upgradeTemPath + "/resource", upgrade, upgradeContext);

            upgradeJar(upgradeTemPath + "/jars", upgrade, upgradeContext);

            if ("1".equals(upgrade.getStr("UPHISTORY_API"))) {
                upgradeApi(upgradeTemPath + "/api", upgrade, upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("JE_PHONE_APK_ID"))) {
                upgradePhone(upgradeTemPath + "/phone", upgrade, upgradeContext);
            }

            upgradeContext.append("升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
            upgrade.set("UPHISTORY_CONTEXT", upgradeContext.toString());
            jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);
        } else {
            throw new PlatformException("获取压缩包地址出错!", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADE_ERROR, new Object[]{zipPathStr, upgrade});
        }
        return true;
    }



}
