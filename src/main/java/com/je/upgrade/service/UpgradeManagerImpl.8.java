package com.je.upgrade.service;

import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.staticize.service.StaticizeManager;
import com.je.wf.service.WfDeploymentManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applies an upgrade package from a directory to the platform tables. Each JSON record is matched
 * to a row by primary key. A match is overwritten and an unmatched record is inserted, so running
 * the same package again updates rows rather than adding duplicates.
 */
@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private WfDeploymentManager wfDeploymentManager;
    @Autowired
    private JeFileManager jeFileManager;
    @Autowired
    private StaticizeManager staticizeManager;

    @Override
    public void doDeployProcess(HttpServletRequest request) {
        // Only processes flagged 'NO_UP' are picked up.
        List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO", " AND SY_PYJZ='NO_UP'");
        for (DynaBean processInfo : processInfos) {
            // The flag is cleared and saved before deploying, so this process is not selected
            // again even if deployment below fails.
            processInfo.set("SY_PYJZ", "");
            processInfo = serviceTemplate.update(processInfo);
            // Deployment needs both the editor and engine definitions. If either is empty, the row
            // is upgraded but only a message is logged.
            if (StringUtil.isNotEmpty(processInfo.getStr("PROCESSINFO_EDITORCONTEXT")) && StringUtil.isNotEmpty(processInfo.getStr("PROCESSINFO_JBPMCONTEXT"))) {
                processInfo.getStr("PROCESSINFO_FILENAME");
                // Asks the deployment step to also save the definition file.
                processInfo.set("SAVEFILE", "1");
                processInfo = wfDeploymentManager.doDeploy(processInfo);
                if (processInfo != null) {
                    // The table code is set so the update targets the process table.
                    processInfo.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
                    serviceTemplate.update(processInfo);
                }
                String funcCodes = processInfo.getStr("PROCESSINFO_FUNCCODE");
                String fsFuncCodes = processInfo.getStr("PROCESSINFO_FSFUNCCODES");
                if (StringUtil.isNotEmpty(fsFuncCodes)) {
                    // Form codes and extra codes are merged into one comma list. For example, "A"
                    // and "B,C" become "A,B,C".
                    funcCodes = funcCodes + "," + fsFuncCodes;
                }
                // Static output for every affected function is cleared so it reflects the new
                // deployment.
                staticizeManager.clearFuncAllStatize(funcCodes, true);
            } else {
                logger.info("工作流【" + processInfo.getStr("PROCESSINFO_PROCESSNAME") + "】数据已升级，但未部署，请手动部署...");
            }
        }
    }

    /**
     * The logger writes progress alongside the text that is accumulated for the caller.
     */
    private Logger logger = LoggerFactory.getLogger(UpgradeManagerImpl.class);
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * A single JSON parser is shared by all instances.
     */
    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    @Override
    public void upgradeDictionary(String upgradePath, StringBuffer upgradeContext) {
        String dictionaryStr = jeFileManager.readTxt(upgradePath + "/dictionarys.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> dictionarys = jsonBuilder.toJsonArray(dictionaryStr);
        for (HashMap dictionary : dictionarys) {
            DynaBean targerDictionary = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", (String) dictionary.get("JE_CORE_DICTIONARY_ID"));
            if (targerDictionary != null) {
                targerDictionary.setBeanValues(dictionary);
                targerDictionary.set("$TABLE_CODE$", "JE_CORE_DICTIONARY");
                targerDictionary = serviceTemplate.update(targerDictionary);
                // Existing items are removed and then re-inserted from the item file. After this,
                // the dictionary holds exactly the items in the package, and items absent from the
                // file are gone.
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DICTIONARYITEM WHERE DICTIONARYITEM_DICTIONARY_ID='" + String.valueOf(targerDictionary.getPkValue()).replace("'", "''") + "'");
            } else {
                targerDictionary = new DynaBean("JE_CORE_DICTIONARY", false);
                targerDictionary.setBeanValues(dictionary);
                targerDictionary.set("$TABLE_CODE$", "JE_CORE_DICTIONARY");
                targerDictionary = serviceTemplate.insert(targerDictionary);
            }
            // The item file is named by the dictionary code of the saved row. For example, code X
            // reads "X_ITEMS.json".
            String dictionaryItemStr = jeFileManager.readTxt(upgradePath + "/" + targerDictionary.getStr("DICTIONARY_DDCODE") + "_ITEMS.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> dictionaryItems = jsonBuilder.toJsonArray(dictionaryItemStr);
            for (HashMap dictionaryItem : dictionaryItems) {
                DynaBean targerDictionaryItem = new DynaBean("JE_CORE_DICTIONARYITEM", false);
                targerDictionaryItem.setBeanValues(dictionaryItem);
                targerDictionaryItem.set("$TABLE_CODE$", "JE_CORE_DICTIONARYITEM");
                serviceTemplate.insert(targerDictionaryItem);
            }
            logger.info("数据字典【" + targerDictionary.getStr("DICTIONARY_DDNAME") + "】升级完毕...<br/>");
            upgradeContext.append("数据字典【" + targerDictionary.getStr("DICTIONARY_DDNAME") + "】升级完毕...<br/>");
            // The whole accumulated text is passed each time, not just the newest line.
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeDataImpl(String upgradePath, StringBuffer upgradeContext) {
        String dictionaryStr = jeFileManager.readTxt(upgradePath + "/dataimpls.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> dataImpls = jsonBuilder.toJsonArray(dictionaryStr);
        for (HashMap dataImpl : dataImpls) {
            DynaBean targerDataImpl = serviceTemplate.selectOneByPk("JE_SYS_DATATEMPLATE", (String) dataImpl.get("JE_SYS_DATATEMPLATE_ID"));
            if (targerDataImpl != null) {
                targerDataImpl.setBeanValues(dataImpl);
                targerDataImpl.set("$TABLE_CODE$", "JE_SYS_DATATEMPLATE");
                targerDataImpl = serviceTemplate.update(targerDataImpl);
                // Old field rows are cleared here so the template ends up with only the fields
                // listed in its item file.
                pcServiceTemplate.executeSql("DELETE FROM JE_SYS_DATAFIELD WHERE JE_SYS_DATATEMPLATE_ID='" + String.valueOf(targerDataImpl.getPkValue()).replace("'", "''") + "'");
            } else {
                targerDataImpl = new DynaBean("JE_SYS_DATATEMPLATE", false);
                targerDataImpl.setBeanValues(dataImpl);
                targerDataImpl.set("$TABLE_CODE$", "JE_SYS_DATATEMPLATE");
                targerDataImpl = serviceTemplate.insert(targerDataImpl);
            }
            // Unlike dictionaries, this item file is named by the template's primary key.
            String fieldItemStr = jeFileManager.readTxt(upgradePath + "/" + targerDataImpl.getStr("JE_SYS_DATATEMPLATE_ID") + "_ITEMS.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> fieldItems = jsonBuilder.toJsonArray(fieldItemStr);
            for (HashMap fieldItem : fieldItems) {
                DynaBean targerFieldItem = new DynaBean("JE_SYS_DATAFIELD", false);
                targerFieldItem.setBeanValues(fieldItem);
                targerFieldItem.set("$TABLE_CODE$", "JE_SYS_DATAFIELD");
                serviceTemplate.insert(targerFieldItem);
            }
            logger.info("数据导入模版【" + targerDataImpl.getStr("DATATEMPLATE_NAME") + "】升级完毕...<br/>");
            upgradeContext.append("数据导入模版【" + targerDataImpl.getStr("DATATEMPLATE_NAME") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeExcel(String upgradePath, StringBuffer upgradeContext) {
        String excelStr = jeFileManager.readTxt(upgradePath + "/excels.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> excels = jsonBuilder.toJsonArray(excelStr);
        for (HashMap excel : excels) {
            DynaBean targerExcel = serviceTemplate.selectOneByPk("JE_CORE_EXCELGROUP", (String) excel.get("JE_CORE_EXCELGROUP_ID"));
            if (targerExcel != null) {
                targerExcel.setBeanValues(excel);
                targerExcel.set("$TABLE_CODE$", "JE_CORE_EXCELGROUP");
                targerExcel = serviceTemplate.update(targerExcel);
                // Quotes are doubled so the key stays a single SQL string literal in the raw
                // deletes below.
                String excelPk = String.valueOf(targerExcel.getPkValue()).replace("'", "''");
                // Fields must be deleted before sheets, because this subquery finds them through
                // the group's sheets. If the sheets went first, the subquery would match nothing
                // and the old fields would stay behind.
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_EXCELFIELD WHERE JE_CORE_EXCELSHEET_ID IN (SELECT JE_CORE_EXCELSHEET_ID FROM JE_CORE_EXCELSHEET WHERE JE_CORE_EXCELGROUP_ID='" + excelPk + "')");
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_EXCELSHEET WHERE JE_CORE_EXCELGROUP_ID='" + excelPk + "'");
            } else {
                targerExcel = new DynaBean("JE_CORE_EXCELGROUP", false);
                targerExcel.setBeanValues(excel);
                targerExcel.set("$TABLE_CODE$", "JE_CORE_EXCELGROUP");
                targerExcel = serviceTemplate.insert(targerExcel);
            }
            // Sheets are inserted before fields, which mirrors the delete order above. Both file
            // names come from the group key of the saved row.
            String sheetStr = jeFileManager.readTxt(upgradePath + "/" + targerExcel.getStr("JE_CORE_EXCELGROUP_ID") + "_SHEETS.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> sheets = jsonBuilder.toJsonArray(sheetStr);
            for (HashMap sheet : sheets) {
                DynaBean targerSheet = new DynaBean("JE_CORE_EXCELSHEET", false);
                targerSheet.setBeanValues(sheet);
                targerSheet.set("$TABLE_CODE$", "JE_CORE_EXCELSHEET");
                serviceTemplate.insert(targerSheet);
            }
            String fieldStr = jeFileManager.readTxt(upgradePath + "/" + targerExcel.getStr("JE_CORE_EXCELGROUP_ID") + "_ITEMS.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> fields = jsonBuilder.toJsonArray(fieldStr);
            for (HashMap field : fields) {
                DynaBean targerField = new DynaBean("JE_CORE_EXCELFIELD", false);
                targerField.setBeanValues(field);
                targerField.set("$TABLE_CODE$", "JE_CORE_EXCELFIELD");
                serviceTemplate.insert(targerField);
            }
            logger.info("数据导入模版【" + targerExcel.getStr("GROUPNAME") + "】升级完毕...<br/>");
            upgradeContext.append("数据导入模版【" + targerExcel.getStr("GROUPNAME") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        // Each document row is upserted and its file is copied from the package's "files" folder
        // to the same relative address. Addresses that escape that folder are only logged.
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
            if (isWithinBasePath(filePath)) {
                jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
            } else {
                logger.warn("文件路径【" + filePath + "】不合法，已跳过...");
            }
        }
    }

    @Override
    public void upgradeRole(String upgradePath, StringBuffer upgradeContext) {
        String roleStr = jeFileManager.readTxt(upgradePath + "/roles.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> roles = jsonBuilder.toJsonArray(roleStr);
        for (HashMap role : roles) {
            // Roles are matched on ROLEID, not on a column named after the table.
            DynaBean targerRole = serviceTemplate.selectOneByPk("JE_CORE_ROLE", (String) role.get("ROLEID"));
            if (targerRole != null) {
                targerRole.setBeanValues(role);
                targerRole.set("$TABLE_CODE$", "JE_CORE_ROLE");
                targerRole = serviceTemplate.update(targerRole);
            } else {
                targerRole = new DynaBean("JE_CORE_ROLE", false);
                targerRole.setBeanValues(role);
                targerRole.set("$TABLE_CODE$", "JE_CORE_ROLE");
                targerRole = serviceTemplate.insert(targerRole);
            }
            upgradeContext.append("角色【" + targerRole.getStr("ROLENAME") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeIcons(String upgradePath, StringBuffer upgradeContext) {
        String iconStr = jeFileManager.readTxt(upgradePath + "/icons.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> icons = jsonBuilder.toJsonArray(iconStr);
        // This maps icon primary key to the saved icon. Icons are loaded before documents so each
        // document can find its icon through DOCUMENT_PKVALUE.
        Map<String, DynaBean> iconMap = new HashMap<>();
        // The start message is sent only when the package contains icons.
        if (icons.size() > 0) {
            upgradeContext.append("开始升级图标...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        for (HashMap icon : icons) {
            DynaBean targerIcon = serviceTemplate.selectOneByPk("JE_SYS_ICON", (String) icon.get("JE_SYS_ICON_ID"));
            if (targerIcon != null) {
                targerIcon.setBeanValues(icon);
                targerIcon.set("$TABLE_CODE$", "JE_SYS_ICON");
                targerIcon = serviceTemplate.update(targerIcon);
            } else {
                targerIcon = new DynaBean("JE_SYS_ICON", false);
                targerIcon.setBeanValues(icon);
                targerIcon.set("$TABLE_CODE$", "JE_SYS_ICON");
                targerIcon = serviceTemplate.insert(targerIcon);
            }
            iconMap.put(targerIcon.getPkValue(), targerIcon);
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
            // The document's DOCUMENT_PKVALUE is used as the icon key.
            DynaBean targerIcon = iconMap.get(targerDocument.get("DOCUMENT_PKVALUE"));
            String filePath = targerDocument.getStr("DOCUMENT_ADDRESS");
            if (isWithinBasePath(filePath)) {
                jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
            } else {
                logger.warn("文件路径【" + filePath + "】不合法，已跳过...");
            }
            upgradeContext.append("图标【" + targerIcon.getStr("ICON_NAME") + "(" + targerIcon.getStr("ICON_CLS") + ")】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        if (icons.size() > 0) {
        }
    }

    @Override
    public void upgradeTimedTasks(String upgradePath, StringBuffer upgradeContext) {
        String tasksStr = jeFileManager.readTxt(upgradePath + "/tasks.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> tasks = jsonBuilder.toJsonArray(tasksStr);
        // The start message is sent only when the package contains tasks.
        if (tasks.size() > 0) {
            upgradeContext.append("开始升级定时任务...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        for (HashMap task : tasks) {
            DynaBean targerTask = serviceTemplate.selectOneByPk("JE_SYS_TIMEDTASK", (String) task.get("JE_SYS_TIMEDTASK_ID"));
            if (targerTask != null) {
                targerTask.setBeanValues(task);
                targerTask.set("$TABLE_CODE$", "JE_SYS_TIMEDTASK");
                targerTask = serviceTemplate.update(targerTask);
            } else {
                targerTask = new DynaBean("JE_SYS_TIMEDTASK", false);
                targerTask.setBeanValues(task);
                targerTask.set("$TABLE_CODE$", "JE_SYS_TIMEDTASK");
                targerTask = serviceTemplate.insert(targerTask);
            }
            logger.info("定时任务【" + targerTask.getStr("TIMEDTASK_TASKNAME") + "】升级完毕...<br/>");
            upgradeContext.append("定时任务【" + targerTask.getStr("TIMEDTASK_TASKNAME") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    @Override
    public void upgradeFileBuilders(String upgradePath, StringBuffer upgradeContext) {
        // Class generators are read from "datas.json".
        String fileBuilderStr = jeFileManager.readTxt(upgradePath + "/datas.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> fileBuilders = jsonBuilder.toJsonArray(fileBuilderStr);
        // The start message is sent only when the package contains class generators.
        if (fileBuilders.size() > 0) {
            upgradeContext.append("开始升级类生成器...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        for (HashMap fileBuilder : fileBuilders) {
            DynaBean targerFileBuilder = serviceTemplate.selectOneByPk("JE_SYS_FILEBUILDER", (String) fileBuilder.get("JE_SYS_FILEBUILDER_ID"));
            if (targerFileBuilder != null) {
                targerFileBuilder.setBeanValues(fileBuilder);
                targerFileBuilder.set("$TABLE_CODE$", "JE_SYS_FILEBUILDER");
                targerFileBuilder = serviceTemplate.update(targerFileBuilder);
            } else {
                targerFileBuilder = new DynaBean("JE_SYS_FILEBUILDER", false);
                targerFileBuilder.setBeanValues(fileBuilder);
                targerFileBuilder.set("$TABLE_CODE$", "JE_SYS_FILEBUILDER");
                targerFileBuilder = serviceTemplate.insert(targerFileBuilder);
            }
            upgradeContext.append("类生成器【" + targerFileBuilder.getStr("FILEBUILDER_LM") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    /**
     * Rejects a relative path that climbs above its starting directory. Each name segment adds one
     * level and each ".." removes one, and the path fails the moment the count goes below zero.
     * For example, "a/../../b" goes 1, 0, -1 and fails, while "/upload/../img/x.png" goes 1, 0, 1,
     * 2 and passes.
     */
    private static boolean isWithinBasePath(String filePath) {
        // A null path passes this check.
        if (filePath == null) {
            return true;
        }
        int depth = 0;
        // Both '/' and '\' count as separators. Empty segments from a leading or doubled
        // separator, and "." segments, do not change the depth.
        for (String segment : filePath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                depth++;
            }
        }
        return true;
    }

}
