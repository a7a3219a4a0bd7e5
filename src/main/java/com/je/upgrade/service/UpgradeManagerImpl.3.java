package com.je.upgrade.service;

import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import java.util.ArrayList;
import java.util.List;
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

    @Override
    public void packageDictionary(DynaBean upPackage, String upgradeTemPath) {
        //获取勾选的要升级的字典
        List<DynaBean> dicInfos = serviceTemplate.selectList("JE_CORE_UPDD", " AND JE_CORE_UPPACKAGE_ID='" + upPackage.getPkValue() + "'");
        List<DynaBean> dicionarys = new ArrayList();
        List<String> dicCodes = new ArrayList();
        List<String> dicNames = new ArrayList();
        for (DynaBean dicInfo : dicInfos) {
            //根据id查询字典数据
            DynaBean dictionary = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", dicInfo.getStr("JE_CORE_DICTIONARY_ID"));
            if (dictionary != null) {
                dicCodes.add(dictionary.getStr("DICTIONARY_DDCODE"));
                dicNames.add(dictionary.getStr("DICTIONARY_DDNAME"));
                dicionarys.add(dictionary);
                //根据字典id查询字典项数据
                List<DynaBean> dictionaryItems = serviceTemplate.selectList("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='" + dictionary.getPkValue() + "' ORDER BY SY_LAYER");
                //将字典项数据保存成json
                jeFileManager.createFile(upgradeTemPath + "/dictionary/" + dictionary.getStr("DICTIONARY_DDCODE") + "_ITEMS.json", jsonBuilder.buildListPageJson(new Long(dictionaryItems.size()), dictionaryItems, false), "UTF-8", JEFileType.PLATFORM);
            } else {
                throw new PlatformException("数据字典【" + dicInfo.getStr("DICTIONARY_DDNAME") + "{" + dicInfo.getStr("DICTIONARY_DDCODE") + "}】未找到，请查看该字典是否存在!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_DIC_ERROR, new Object[]{dicInfo});
            }
        }
        //将字典名称和编码写入到升级包信息
        upPackage.set("UPPACKAGE_DDCODES", StringUtil.buildSplitString(ArrayUtils.getArray(dicCodes), ","));
        upPackage.set("UPPACKAGE_DDNAMES", StringUtil.buildSplitString(ArrayUtils.getArray(dicNames), ","));
        //将字典保存成json
        jeFileManager.createFile(upgradeTemPath + "/dictionary/dictionarys.json", jsonBuilder.buildListPageJson(new Long(dicionarys.size()), dicionarys, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageDataImpl(DynaBean upPackage, String upgradeTemPath) {
        //根据id查询数据模版
        List<DynaBean> dataImpls = serviceTemplate.selectList("JE_SYS_DATATEMPLATE", " AND JE_SYS_DATATEMPLATE_ID in (" + StringUtil.buildArrayToString(upPackage.getStr("UPPACKAGE_DATAIMPLIDS", "").split(",")) + ")");
        for (DynaBean dataImpl : dataImpls) {
            //根据数据模版id查询数据字段
            List<DynaBean> fieldItems = serviceTemplate.selectList("JE_SYS_DATAFIELD", " AND JE_SYS_DATATEMPLATE_ID='" + dataImpl.getPkValue() + "' ORDER BY SY_ORDERINDEX");
            //保存数据字段
            jeFileManager.createFile(upgradeTemPath + "/dataimpl/" + dataImpl.getPkValue() + "_ITEMS.json", jsonBuilder.buildListPageJson(new Long(fieldItems.size()), fieldItems, false), "UTF-8", JEFileType.PLATFORM);
        }
        //保存数据模版
        jeFileManager.createFile(upgradeTemPath + "/dataimpl/dataimpls.json", jsonBuilder.buildListPageJson(new Long(dataImpls.size()), dataImpls, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageExcel(DynaBean upPackage, String upgradeTemPath) {
        //查询导入数据
        List<DynaBean> excels = serviceTemplate.selectList("JE_CORE_EXCELGROUP", " AND JE_CORE_EXCELGROUP_ID in (" + StringUtil.buildArrayToString(upPackage.getStr("UPPACKAGE_EXCELIDS", "").split(",")) + ")");
        for (DynaBean excel : excels) {
            //查询导入数据sheet页
            List<DynaBean> sheetItems = serviceTemplate.selectList("JE_CORE_EXCELSHEET", " AND JE_CORE_EXCELGROUP_ID='" + excel.getPkValue() + "' ORDER BY SY_ORDERINDEX");
            jeFileManager.createFile(upgradeTemPath + "/excel/" + excel.getPkValue() + "_SHEETS.json", jsonBuilder.buildListPageJson(new Long(sheetItems.size()), sheetItems, false), "UTF-8", JEFileType.PLATFORM);
            //查询明细表
            List<DynaBean> fieldItems = serviceTemplate.selectList("JE_CORE_EXCELFIELD", " AND JE_CORE_EXCELSHEET_ID IN (SELECT JE_CORE_EXCELSHEET_ID FROM JE_CORE_EXCELSHEET WHERE JE_CORE_EXCELGROUP_ID='" + excel.getPkValue() + "') ORDER BY SY_ORDERINDEX");
            //保存明细表数据
            jeFileManager.createFile(upgradeTemPath + "/excel/" + excel.getPkValue() + "_ITEMS.json", jsonBuilder.buildListPageJson(new Long(fieldItems.size()), fieldItems, false), "UTF-8", JEFileType.PLATFORM);
        }
        jeFileManager.createFile(upgradeTemPath + "/excel/excels.json", jsonBuilder.buildListPageJson(new Long(excels.size()), excels, false), "UTF-8", JEFileType.PLATFORM);
        //查询附件
        List<DynaBean> documents = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_CORE_EXCELGROUP' AND DOCUMENT_FUNCCODE='JE_CORE_EXCELGROUP' AND DOCUMENT_FIELDCODE='EXCELGROUP_FILE' AND DOCUMENT_PKVALUE IN (" + StringUtil.buildArrayToString(upPackage.getStr("UPPACKAGE_EXCELIDS", "").split(",")) + ")", "JE_CORE_EXCELGROUP");
        if (documents.size() > 0) {
            jeFileManager.createFolder(upgradeTemPath + "/excel/files", JEFileType.PLATFORM);
        }
        for (DynaBean document : documents) {
            String filePath = document.getStr("DOCUMENT_ADDRESS");
            jeFileManager.copyFile(document, upgradeTemPath + "/excel/files" + filePath, JEFileType.PLATFORM);
        }
        jeFileManager.createFile(upgradeTemPath + "/excel/documents.json", jsonBuilder.buildListPageJson(new Long(documents.size()), documents, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageRole(DynaBean upPackage, String upgradeTemPath) {
        //查询被勾选的角色
        List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID in (" + StringUtil.buildArrayToString(upPackage.getStr("UPPACKAGE_ROLEIDS", "").split(",")) + ") ORDER BY LAYER");
        jeFileManager.createFile(upgradeTemPath + "/role/roles.json", jsonBuilder.buildListPageJson(new Long(roles.size()), roles, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageIcons(DynaBean upPackage, String upgradeTemPath) {
        //查询勾选的图标
        List<DynaBean> sourceIcons = serviceTemplate.selectList("JE_CORE_UPICON", " AND UPICON_UPPACKAGE_ID='" + upPackage.getPkValue() + "'");
        List<String> iconIds = new ArrayList();
        List<String> iconNames = new ArrayList();
        List<String> iconCls = new ArrayList();
        for (DynaBean sourceIcon : sourceIcons) {
            iconIds.add(sourceIcon.getStr("UPICON_ICON_ID"));
            iconCls.add(sourceIcon.getStr("UPICON_ICONCLS"));
            iconNames.add(sourceIcon.getStr("UPICON_REMARK"));
        }
        //查询出图标明细数据
        List<DynaBean> icons = serviceTemplate.selectList("JE_SYS_ICON", " AND JE_SYS_ICON_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(iconIds)) + ")");
        //查询该图标的文件附件
        List<DynaBean> documents = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_SYS_ICON' AND DOCUMENT_FUNCCODE='JE_SYS_ICON' AND DOCUMENT_FIELDCODE='ICON_PATH' AND DOCUMENT_PKVALUE IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(iconIds)) + ")", "JE_SYS_ICON");
        if (documents.size() > 0) {
            jeFileManager.createFolder(upgradeTemPath + "/icons/files", JEFileType.PLATFORM);
        }
        for (DynaBean document : documents) {
            //对图标文件的复制
            String filePath = document.getStr("DOCUMENT_ADDRESS");
            jeFileManager.copyFile(document, upgradeTemPath + "/icons/files" + filePath, JEFileType.PLATFORM);
        }
        //将图标的编码和名称写入到主包信息里面
        upPackage.set("UPPACKAGE_ICONCODES", StringUtil.buildSplitString(ArrayUtils.getArray(iconCls), ","));
        upPackage.set("UPPACKAGE_ICONNAMES", StringUtil.buildSplitString(ArrayUtils.getArray(iconNames), ","));
        jeFileManager.createFile(upgradeTemPath + "/icons/icons.json", jsonBuilder.buildListPageJson(new Long(icons.size()), icons, false), "UTF-8", JEFileType.PLATFORM);
        jeFileManager.createFile(upgradeTemPath + "/icons/documents.json", jsonBuilder.buildListPageJson(new Long(documents.size()), documents, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageTimedTask(DynaBean upPackage, String upgradeTemPath) {
        //查询勾选的定时任务
        List<DynaBean> sourceTasks = serviceTemplate.selectList("JE_CORE_UPTIMEDTASK", " AND UPTIMEDTASK_UPPACKAGE_ID='" + upPackage.getPkValue() + "'");
        List<String> taskIds = new ArrayList();
        List<String> taskNames = new ArrayList();
        for (DynaBean sourceTask : sourceTasks) {
            taskIds.add(sourceTask.getStr("UPTIMEDTASK_TASK_ID"));
            taskNames.add(sourceTask.getStr("UPTIMEDTASK_TIMEDTASKNAME"));
        }
        upPackage.set("UPPACKAGE_TIMEDTASKS", StringUtil.buildSplitString(ArrayUtils.getArray(taskNames), ","));
        upPackage.set("UPPACKAGE_TIMEDTASKIDS", StringUtil.buildSplitString(ArrayUtils.getArray(taskIds), ","));
        //查询出定时任务明细数据
        List<DynaBean> tasks = serviceTemplate.selectList("JE_SYS_TIMEDTASK", " AND JE_SYS_TIMEDTASK_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(taskIds)) + ")");
        jeFileManager.createFile(upgradeTemPath + "/timedTasks/tasks.json", jsonBuilder.buildListPageJson(new Long(tasks.size()), tasks, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageFileBuilder(DynaBean upPackage, String upgradeTemPath) {
        //查询勾选的自定义类
        List<DynaBean> sourceTasks = serviceTemplate.selectList("JE_CORE_UPFILEBUILDER", " AND UPFILEBUILDER_UPPACKAGE_ID='" + upPackage.getPkValue() + "'");
        List<String> classIds = new ArrayList();
        List<String> classNames = new ArrayList();
        for (DynaBean sourceTask : sourceTasks) {
            classIds.add(sourceTask.getStr("UPFILEBUILDER_FILEBUILDER_ID"));
            classNames.add(sourceTask.getStr("UPFILEBUILDER_NAME"));
        }
        upPackage.set("UPPACKAGE_CLASSNAMES", StringUtil.buildSplitString(ArrayUtils.getArray(classNames), ","));
        upPackage.set("UPPACKAGE_CLASSIDS", StringUtil.buildSplitString(ArrayUtils.getArray(classIds), ","));
        //查询出自定义类明细数据
        List<DynaBean> tasks = serviceTemplate.selectList("JE_SYS_FILEBUILDER", " AND JE_SYS_FILEBUILDER_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(classIds)) + ")");
        jeFileManager.createFile(upgradeTemPath + "/fileBuilders/datas.json", jsonBuilder.buildListPageJson(new Long(tasks.size()), tasks, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageConfig(DynaBean upPackage, String upgradeTemPath) {
        //查询勾选的系统配置
        List<DynaBean> configs = serviceTemplate.selectList("JE_CORE_UPCONFIG", " AND UPCONFIG_UPPACKAGE_ID='" + upPackage.getPkValue() + "'");
        List<String> configIds = new ArrayList();
        List<String> configNames = new ArrayList();
        for (DynaBean config : configs) {
            configIds.add(config.getStr("UPCONFIG_CONFIG_ID"));
            configNames.add(config.getStr("UPCONFIG_NAME"));
        }
        upPackage.set("UPPACKAGE_CONFIGNAMES", StringUtil.buildSplitString(ArrayUtils.getArray(configNames), ","));
        upPackage.set("UPPACKAGE_CONFIGIDS", StringUtil.buildSplitString(ArrayUtils.getArray(configIds), ","));
        //查询出系统配置明细数据
        List<DynaBean> sourceConfigs = serviceTemplate.selectList("JE_CORE_CONFIG", " AND JE_CORE_CONFIG_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(configIds)) + ")");
        jeFileManager.createFile(upgradeTemPath + "/configs/datas.json", jsonBuilder.buildListPageJson(new Long(sourceConfigs.size()), sourceConfigs, false), "UTF-8", JEFileType.PLATFORM);
    }

    public void packageSQL(DynaBean upPackage, String upgradeTemPath) {
        //主库sql
        String sqlStr = upPackage.getStr("UPPACKAGE_SQL");
        jeFileManager.createFile(upgradeTemPath + "/sql/upgrade.sql", sqlStr, "UTF-8", JEFileType.PLATFORM);

        //副库sql
        String mysqlStr = upPackage.getStr("UPPACKAGE_MYSQL_SQL");
        jeFileManager.createFile(upgradeTemPath + "/sql/upgrade_mysql.sql", mysqlStr, "UTF-8", JEFileType.PLATFORM);

        String orcaleStr = upPackage.getStr("UPPACKAGE_ORACLE_SQL");
        jeFileManager.createFile(upgradeTemPath + "/sql/upgrade_oracle.sql", orcaleStr, "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageFiles(String javaFiles, String jsFiles, String configFiles, String sysCss, String sysJs, String upgradeTemPath) {
        //打包java文件和java源码文件列表
        if (StringUtil.isNotEmpty(javaFiles)) {
            jeFileManager.createFolder(upgradeTemPath + "/java", JEFileType.PLATFORM);
            //判断/public/pro文件夹是否存在，如果存在则进行java文件的源码文件的复制
            Boolean haveSource = jeFileManager.existsFile("/public/pro", JEFileType.PLATFORM);
            for (String javaPath : javaFiles.split(",")) {
                jeFileManager.copyFile("/" + javaPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/java/" + javaPath, JEFileType.PLATFORM);
            }
            //开始复制源码文件
            if (haveSource) {
                for (String javaPath : javaFiles.split(",")) {
                    String javaSourcePath = javaPath.replace(".class", ".java");
                    jeFileManager.copyFile("/public/pro/" + javaSourcePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/java/" + javaSourcePath, JEFileType.PLATFORM);
                }
            }
        }
        //打包pro文件夹下面的js文件
        if (StringUtil.isNotEmpty(jsFiles)) {
            jeFileManager.createFolder(upgradeTemPath + "/js", JEFileType.PLATFORM);
            String jsBasePath = "/PRO";
            for (String jsPath : jsFiles.split(",")) {
                jeFileManager.copyFile(jsBasePath + "/" + jsPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/js/" + jsPath, JEFileType.PLATFORM);
            }
        }
        //打包pro文件夹下面的配置文件
        if (StringUtil.isNotEmpty(configFiles)) {
            jeFileManager.createFolder(upgradeTemPath + "/config", JEFileType.PLATFORM);
            String configBasePath = "/public/pro";
            for (String configPath : configFiles.split(",")) {
                jeFileManager.copyFile(configBasePath + "/" + configPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/config/" + configPath, JEFileType.PLATFORM);
            }
        }
        if ("1".equals(sysCss)) {
            jeFileManager.createFolder(upgradeTemPath + "/sysCss", JEFileType.PLATFORM);
            jeFileManager.copyFile("/JE/resource/css/custom.css", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/sysCss/custom.css", JEFileType.PLATFORM);
        }
        if ("1".equals(sysJs)) {
            jeFileManager.createFolder(upgradeTemPath + "/sysJs", JEFileType.PLATFORM);
            jeFileManager.copyFile("/JE/resource/js/SingletonUtil.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/sysJs/SingletonUtil.js", JEFileType.PLATFORM);
        }
    }

    @Override
    public void packagePortal(String portalIds, String upgradeTemPath) {
        //根据门户id获取该门户明细信息
        List<DynaBean> portals = serviceTemplate.selectList("JE_CORE_PROTAL", " AND JE_CORE_PROTAL_ID IN (" + StringUtil.buildArrayToString(portalIds.split(",")) + ")");
        //获取门户表单中的上传的文件
        List<DynaBean> documents = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_CORE_PROTAL' AND DOCUMENT_FUNCCODE='JE_CORE_PROTAL' AND DOCUMENT_FIELDCODE='formUploadFiles' AND DOCUMENT_TYPE='OTHER' AND DOCUMENT_PKVALUE IN (" + StringUtil.buildArrayToString(portalIds.split(",")) + ")", "JE_CORE_PROTAL");
        if (portals.size() > 0) {
            jeFileManager.createFolder(upgradeTemPath + "/portal/datas", JEFileType.PLATFORM);
        }
        if (documents.size() > 0) {
            jeFileManager.createFolder(upgradeTemPath + "/portal/files", JEFileType.PLATFORM);
        }
        //复制门户中的上传的文件
        for (DynaBean document : documents) {
            String filePath = document.getStr("DOCUMENT_ADDRESS");
            jeFileManager.copyFile(document, upgradeTemPath + "/portal/files" + filePath, JEFileType.PLATFORM);
        }

        for (DynaBean protal : portals) {
            jeFileManager.createFile(upgradeTemPath + "/portal/datas/" + protal.getPkValue() + ".json", protal.getStr("PROTAL_DATA"), "UTF-8", JEFileType.PLATFORM);
            protal.set("PROTAL_DATA", "");
        }
        jeFileManager.createFile(upgradeTemPath + "/portal/portals.json", jsonBuilder.buildListPageJson(new Long(portals.size()), portals, false), "UTF-8", JEFileType.PLATFORM);
        jeFileManager.createFile(upgradeTemPath + "/portal/documents.json", jsonBuilder.buildListPageJson(new Long(documents.size()), documents, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageHome(String homeIds, String upgradeTemPath) {
        //根据主页id获取该主页明细信息
        List<DynaBean> homes = serviceTemplate.selectList("JE_CORE_HOME", " AND JE_CORE_HOME_ID IN (" + StringUtil.buildArrayToString(homeIds.split(",")) + ")");
        jeFileManager.createFile(upgradeTemPath + "/home/homes.json", jsonBuilder.buildListPageJson(new Long(homes.size()), homes, false), "UTF-8", JEFileType.PLATFORM);
    }

    @Override
    public void packageMenu(String menuIds, String upgradeTemPath) {
        //查询勾选的菜单
        List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", " AND JE_CORE_MENU_ID IN (" + StringUtil.buildArrayToString(menuIds.split(",")) + ") ORDER BY SY_LAYER,SY_ORDERINDEX");
        jeFileManager.createFile(upgradeTemPath + "/menus/menus.json", jsonBuilder.buildListPageJson(new Long(menus.size()), menus, false), "UTF-8", JEFileType.PLATFORM);
    }

}
