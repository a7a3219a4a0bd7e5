package com.je.upgrade.service;

import com.google.common.base.Strings;
import com.je.cache.service.config.ConfigCacheManager;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.neethi.builders.xml.RsaDecoder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Autowired
    private DocumentManager documentManager;

    @Autowired
    private JeFileManager jeFileManager;

    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    /**
     * 将升级包需要的jar包复制到升级临时目录的jars目录下
     * @param dynaBean 升级包
     * @param upgradeTemPath 升级临时目录
     */
    public void packageJar(DynaBean dynaBean, String upgradeTemPath) {
        List<String> jars = new ArrayList<>();// 要复制的jar包
        String backType = dynaBean.getStr("UPPACKAGE_BACKRES_CODE");
        String jarFiles = dynaBean.getStr("UPPACKAGE_JARS");
        String basePath = "/WEB-INF/lib/";
        if(StringUtil.isNotEmpty(backType)){
            for(String type : backType.split(",")){
                if("CORE".equals(type)){
                    jars.add("jeplus-5.0.jar");
                }else if("PRO".equals(type)){
                    jars.add("jeplus-config-5.0.jar");
                }
            }
        }
        if(StringUtil.isNotEmpty(jarFiles)){
            for(String filePath : jarFiles.split(",")){
                jars.add(filePath);
            }
        }
        for (String jar : jars) {
            String pathPree = basePath;
            //平台jar包从固定目录复制
            if(jar.equals("jeplus-5.0.jar") || jar.equals("jeplus-config-5.0.jar")){
                pathPree = "/JE/data/upgrade/jeJar/";
            }
            jeFileManager.copyFile(pathPree + jar, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/jars/" + jar, JEFileType.PLATFORM);
        }
    }

    @Override
    public DynaBean parseUpgradeZip(String zipPath, String type) {
        String upgradePath = WebUtils.getConfigVar("sys.upgrade.path");
        String upgradeTemPath = upgradePath + "/tem/";

        //清空临时目录并解压升级包
        jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath, JEFileType.PLATFORM);
        jeFileManager.unZip(zipPath, JEFileType.PROJECT, JEFileSaveType.DEFAULT, upgradeTemPath, JEFileType.PLATFORM);

        String packageContext = jeFileManager.readTxt(upgradeTemPath + "/upgrade.json", "UTF-8", "", JEFileType.PLATFORM);
        if ("CORE".equals(type)) {//验证升级包签名
            DynaBean uniqueBean = serviceTemplate.selectOne("JE_CORE_TABLECOLUMN", " AND JE_CORE_TABLECOLUMN_ID='319fd71e-b5fe-4752-ad43-bf07423613fb'");
            String name = uniqueBean.getStr("TABLECOLUMN_REMARK");
            if(Strings.isNullOrEmpty(name)){
                throw new PlatformException("升级包验证错误！请使用您的证书下载升级包！",PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR);
            }
            try {
                if(!RsaDecoder.stampVerify(packageContext,name)){
                    throw new PlatformException("升级包验证错误！请使用您的证书下载升级包！",PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR);
                }
            }catch (Exception e){
                throw new PlatformException("请使用您的证书授权的平台升级包！",PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR);
            }
        }

        HashMap packageValues = (HashMap) jsonBuilder.fromJson(packageContext, HashMap.class);
        //升级依赖包
        String ylPackageName = (String) packageValues.get("UPPACKAGE_YLBM");
        String ylPackageIds = (String) packageValues.get("UPPACKAGE_YLBZJ");
        if (StringUtil.isNotEmpty(ylPackageIds)) {
            String[] ylIdArray = ylPackageIds.split(",");
            Set<String> ylIdSet = new HashSet<>(Arrays.asList(ylIdArray));
            List<DynaBean> upgradedList = serviceTemplate.selectList("JE_CORE_UPHISTORY", " AND UPHISTORY_UPGRADE='1'");
            int oldUpgradeCount = 0;
            for (DynaBean upgradedBean : upgradedList) {
                if (ylIdSet.contains(upgradedBean.getStr("UPHISTORY_SJBZJ"))) {
                    oldUpgradeCount++;
                }
            }
            if (oldUpgradeCount < ylIdArray.length) {
                throw new PlatformException("导入失败,依赖升级包:【" + ylPackageName + "】未升级！", PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR, new Object[]{packageValues});
            }
        }

        //判断当前升级包是否为选择的升级包
        if (!type.equals(packageValues.get("UPPACKAGE_TYPE"))) {
            if (type.equals("CORE")) {
                throw new PlatformException("该包为项目升级包,请选择平台升级包！", PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR, new Object[]{packageValues});
            } else if (type.equals("SAAS")) {
                throw new PlatformException("该包不是SAAS升级包,请选择SAAS升级包！", PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR, new Object[]{packageValues});
            } else {
                throw new PlatformException("该包不是项目升级包,请选择项目升级包！", PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR, new Object[]{packageValues});
            }
        }

        if (type.equals("CORE")) {//只判断平台包
            String platType = packageValues.get("SY_PIID") + "";
            if (!"JEPAAS".equals(platType)) {
                //非JEPAAS平台包不允许导入
                throw new PlatformException("该包不是JEPAAS平台升级包，请选择JEPAAS平台升级包！", PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR, new Object[]{packageValues});
            }
        }

        DynaBean upgrade = new DynaBean("JE_CORE_UPHISTORY",false);
        upgrade.set("$PK_CODE$","JE_CORE_UPHISTORY_ID");
        upgrade.set("JE_CORE_UPHISTORY_ID", JEUUID.uuid());
        upgrade.set("UPHISTORY_BM", packageValues.get("UPPACKAGE_BM"));
        upgrade.set("UPHISTORY_BB", packageValues.get("UPPACKAGE_BB"));
        upgrade.set("FILENAME", packageValues.get("UPPACKAGE_BM") + "" + packageValues.get("UPPACKAGE_BB") + ".zip");
        upgrade.set("UPHISTORY_SYSJS", packageValues.get("UPPACKAGE_SYSJS"));
        upgrade.set("UPHISTORY_SYSCSS", packageValues.get("UPPACKAGE_SYSCSS"));
        upgrade.set("UPHISTORY_FUNCNAME", packageValues.get("UPPACKAGE_FUNCNAME"));
        upgrade.set("UPHISTORY_FUNCCODE", packageValues.get("UPPACKAGE_FUNCCODE"));
        upgrade.set("UPHISTORY_TABLENAMES", packageValues.get("UPPACKAGE_TABLENAMES"));
        upgrade.set("UPHISTORY_TABLECODES", packageValues.get("UPPACKAGE_TABLECODES"));
        upgrade.set("UPHISTORY_PROCESSNAMES", packageValues.get("UPPACKAGE_PROCESSNAMES"));
        upgrade.set("UPHISTORY_PROCESSKEYS", packageValues.get("UPPACKAGE_PROCESSKEYS"));
        upgrade.set("UPHISTORY_PROCESSIDS", packageValues.get("UPPACKAGE_PROCESSIDS"));
        upgrade.set("UPHISTORY_JAVAWJ", packageValues.get("UPPACKAGE_JAVAWJ"));
        upgrade.set("UPHISTORY_JSWJ", packageValues.get("UPPACKAGE_JSWJ"));
        upgrade.set("UPHISTORY_PZWJ", packageValues.get("UPPACKAGE_PZWJ"));
        upgrade.set("UPHISTORY_SM", packageValues.get("UPPACKAGE_SM"));
        upgrade.set("UPHISTORY_DDNAMES", packageValues.get("UPPACKAGE_DDNAMES"));
        upgrade.set("UPHISTORY_DDCODES", packageValues.get("UPPACKAGE_DDCODES"));
        upgrade.set("UPHISTORY_ICONNAMES", packageValues.get("UPPACKAGE_ICONNAMES"));
        upgrade.set("UPHISTORY_ICONCODES", packageValues.get("UPPACKAGE_ICONCODES"));
        upgrade.set("UPHISTORY_UPTABLENAMES", packageValues.get("UPPACKAGE_UPTABLENAMES"));
        upgrade.set("UPHISTORY_UPTABLECODES", packageValues.get("UPPACKAGE_UPTABLECODES"));
        upgrade.set("UPHISTORY_CLASSNAMES", packageValues.get("UPPACKAGE_CLASSNAMES"));
        upgrade.set("UPHISTORY_CLASSIDS", packageValues.get("UPPACKAGE_CLASSIDS"));
        upgrade.set("UPHISTORY_TIMEDTASKS", packageValues.get("UPPACKAGE_TIMEDTASKS"));
        upgrade.set("UPHISTORY_TIMEDTASKIDS", packageValues.get("UPPACKAGE_TIMEDTASKIDS"));
        upgrade.set("UPHISTORY_PORTALIDS", packageValues.get("UPPACKAGE_PROTALIDS"));
        upgrade.set("UPHISTORY_PORTALNAMES", packageValues.get("UPPACKAGE_PROTALNAMES"));
        upgrade.set("UPHISTORY_HOMEIDS", packageValues.get("UPPACKAGE_HOMEIDS"));
        upgrade.set("UPHISTORY_HOMENAMES", packageValues.get("UPPACKAGE_HOMENAMES"));
        upgrade.set("UPHISTORY_MENUIDS", packageValues.get("UPPACKAGE_MENUIDS"));
        upgrade.set("UPHISTORY_MENUNAMES", packageValues.get("UPPACKAGE_MENUNAMES"));
        upgrade.set("UPHISTORY_DATASOURCEIDS", packageValues.get("UPPACKAGE_DATASOURCEIDS"));
        upgrade.set("UPHISTORY_SJYIDS", packageValues.get("UPPACKAGE_SJYIDS"));
        upgrade.set("UPHISTORY_CHARTIDS", packageValues.get("UPPACKAGE_CHARTIDS"));
        upgrade.set("UPHISTORY_SJYNAMES", packageValues.get("UPPACKAGE_SJYNAMES"));
        upgrade.set("UPHISTORY_CHARTNAMES", packageValues.get("UPPACKAGE_CHARTNAMES"));
        upgrade.set("UPHISTORY_DATASOURCENAMES", packageValues.get("UPPACKAGE_DATASOURCENAMES"));
        upgrade.set("UPHISTORY_SJBZJ", packageValues.get("JE_CORE_UPPACKAGE_ID"));
        upgrade.set("UPHISTORY_SJBM", packageValues.get("UPPACKAGE_BM"));
        upgrade.set("UPHISTORY_CONFIGIDS", packageValues.get("UPPACKAGE_CONFIGIDS"));
        upgrade.set("UPHISTORY_CONFIGNAMES", packageValues.get("UPPACKAGE_CONFIGNAMES"));
        upgrade.set("UPHISTORY_SQL", packageValues.get("UPPACKAGE_SQL"));
        upgrade.set("UPHISTORY_ORACLE_SQL", packageValues.get("UPPACKAGE_ORACLE_SQL"));
        upgrade.set("UPHISTORY_MYSQL_SQL", packageValues.get("UPPACKAGE_MYSQL_SQL"));
        upgrade.set("UPHISTORY_ZQFW", packageValues.get("UPPACKAGE_ZQFW"));
        upgrade.set("UPHISTORY_FRONTTYPE_CODE", packageValues.get("UPPACKAGE_FRONTTYPE_CODE"));
        upgrade.set("UPHISTORY_FRONTTYPE_NAME", packageValues.get("UPPACKAGE_FRONTTYPE_NAME"));
        upgrade.set("UPHISTORY_BACKRES_CODE", packageValues.get("UPPACKAGE_BACKRES_CODE"));
        upgrade.set("UPHISTORY_BACKRES_NAME", packageValues.get("UPPACKAGE_BACKRES_NAME"));
        upgrade.set("UPHISTORY_TYPE", packageValues.get("UPPACKAGE_TYPE"));
        upgrade.set("UPHISTORY_RESOURCES", packageValues.get("UPPACKAGE_RESOURCES"));
        upgrade.set("UPHISTORY_JARS", packageValues.get("UPPACKAGE_JARS"));
        upgrade.set("UPHISTORY_PACKAGEUSERNAME", packageValues.get("UPPACKAGE_PACKAGEUSERNAME"));
        upgrade.set("UPHISTORY_PACKAGEUSERID", packageValues.get("UPPACKAGE_PACKAGEUSERID"));
        upgrade.set("UPHISTORY_PACKAGETIME", packageValues.get("UPPACKAGE_PACKAGETIME"));
        upgrade.set("UPHISTORY_REPORTNAMES", packageValues.get("UPPACKAGE_REPORTNAMES"));
        upgrade.set("UPHISTORY_REPORTIDS", packageValues.get("UPPACKAGE_REPORTIDS"));
        upgrade.set("UPHISTORY_BBSJYNAMES", packageValues.get("UPPACKAGE_BBSJYNAMES"));
        upgrade.set("UPHISTORY_BBSJYIDS", packageValues.get("UPPACKAGE_BBSJYIDS"));
        upgrade.set("UPHISTORY_GGSJY_ID", packageValues.get("UPPACKAGE_GGSJY_ID"));
        upgrade.set("UPHISTORY_GGSJY_NAME", packageValues.get("UPPACKAGE_GGSJY_NAME"));
        upgrade.set("UPHISTORY_DATAIMPLNAMES", packageValues.get("UPPACKAGE_DATAIMPLNAMES"));
        upgrade.set("UPHISTORY_DATAIMPLIDS", packageValues.get("UPPACKAGE_DATAIMPLIDS"));
        upgrade.set("UPHISTORY_API", packageValues.get("UPPACKAGE_API"));
        upgrade.set("UPHISTORY_BEANNAME", packageValues.get("UPPACKAGE_BEANNAME"));
        upgrade.set("UPHISTORY_METHOD", packageValues.get("UPPACKAGE_METHOD"));
        upgrade.set("UPHISTORY_NODDLTABLENAME", packageValues.get("UPPACKAGE_NODDLTABLENAME"));
        upgrade.set("UPHISTORY_NODDLTABLECODE", packageValues.get("UPPACKAGE_NODDLTABLECODE"));
        upgrade.set("UPHISTORY_EXCELNAMES", packageValues.get("UPPACKAGE_EXCELNAMES"));
        upgrade.set("UPHISTORY_EXCELIDS", packageValues.get("UPPACKAGE_EXCELIDS"));
        upgrade.set("UPHISTORY_ROLENAMES", packageValues.get("UPPACKAGE_ROLENAMES"));
        upgrade.set("UPHISTORY_ROLEIDS", packageValues.get("UPPACKAGE_ROLEIDS"));
        upgrade.set("UPHISTORY_UPVIEW", packageValues.get("UPPACKAGE_UPVIEW"));
        upgrade.set("UPHISTORY_UPTYPE_NAME", packageValues.get("UPPACKAGE_UPTYPE_NAME"));
        upgrade.set("JE_PHONE_APK_ID", packageValues.get("JE_PHONE_APK_ID"));
        upgrade.set("UPHISTORY_APPFUNCNAMES", packageValues.get("UPPACKAGE_APPFUNCNAMES"));
        upgrade.set("UPHISTORY_APPFUNCIDS", packageValues.get("UPPACKAGE_APPFUNCIDS"));
        upgrade.set("UPHISTORY_UPTYPE_CODE", packageValues.get("UPPACKAGE_UPTYPE_CODE"));
        upgrade.set("UPHISTORY_APKTEXT", packageValues.get("UPPACKAGE_APKTEXT"));
        upgrade.set("UPHISTORY_APPVERSION", packageValues.get("UPPACKAGE_APPVERSION"));
        upgrade.set("UPHISTORY_APPPLUGINNAMES", packageValues.get("UPPACKAGE_APPPLUGINNAMES"));
        upgrade.set("UPHISTORY_APPPLUGINIDS", packageValues.get("UPPACKAGE_APPPLUGINIDS"));
        upgrade.set("UPHISTORY_APPVERSIONIDS", packageValues.get("UPPACKAGE_APPVERSIONIDS"));
        upgrade.set("UPHISTORY_APPVERSIONNAMES", packageValues.get("UPPACKAGE_APPVERSIONNAMES"));
        if (StringUtil.isNotEmpty(packageValues.get("UPPACKAGE_BEANNAME") + "") && StringUtil.isNotEmpty(packageValues.get("UPPACKAGE_METHOD") + "")) {
            upgrade.set("UPHISTORY_WZX", "1");
        } else {
            upgrade.set("UPHISTORY_WZX", "0");
        }
        upgrade.set("SY_PIID", packageValues.get("SY_PIID"));
        upgrade.set("UPHISTORY_UPGRADE", "0");
        upgrade.set("SYPP", "0");
        //升级说明
        if (StringUtil.isNotEmpty(packageValues.get("UPPACKAGE_XXSM") + "")) {
            String fileInfo = packageValues.get("UPPACKAGE_XXSM") + "";

            String filePath = WebUtils.getConfigVar("struts.upload.path") + "/" + DateUtils.formatDate(new Date(), ConfigCacheManager.getCacheValue("struts.upload.dirFormat"));
            jeFileManager.createFolder(filePath, JEFileType.PLATFORM);

            //1.生成文件地址
            String fileName = fileInfo.split("\\*")[0];
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
            String address = filePath + "/" + JEUUID.uuid() + "." + fileType;

            //2.创建文件
            jeFileManager.createFile(upgradeTemPath + "/说明." + fileType, fileInfo, "UTF-8", JEFileType.PLATFORM);
            File file = jeFileManager.readFile(upgradeTemPath + "/说明." + fileType, JEFileType.PLATFORM);
            jeFileManager.copyFile(upgradeTemPath + "/说明." + fileType, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, address, JEFileType.PLATFORM);
            documentManager.doSaveDcoument(file, "JE_CORE_UPHISTORY", "JE_CORE_UPHISTORY", "UPHISTORY_XXSM", upgrade.getStr("JE_CORE_UPHISTORY_ID"), fileName, address, JEFileType.PLATFORM,"BEAN");
            upgrade.set("UPHISTORY_XXSM", fileName + "*" + address);
        }
        serviceTemplate.buildModelCreateInfo(upgrade);
        return upgrade;
    }

}
