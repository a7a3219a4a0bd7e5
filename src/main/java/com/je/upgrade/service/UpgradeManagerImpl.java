/*
 * Builds upgrade packages from the platform's metadata rows and files, and applies such packages
 * to an installation. doPackage fills a uuid-named temp folder through the package* methods,
 * writes upgrade.json from the package bean, zips the folder and attaches the zip as a document.
 * parseUpgradeZip unzips an uploaded zip, checks its type, its dependencies and, for CORE
 * packages, a signature, and turns upgrade.json into an unsaved UPHISTORY bean. upgrade unzips the
 * stored zip again and runs the upgrade* methods in a fixed order, upserting rows by primary key
 * and backing up files it replaces. Progress text builds up in one StringBuffer that
 * sendUpgradeContext pushes to the current user.
 */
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
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.util.ArrayUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import com.je.core.util.JavaAjaxUtil;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import com.google.common.base.Strings;
import com.je.cache.service.config.ConfigCacheManager;
import org.apache.neethi.builders.xml.RsaDecoder;
import net.sf.json.JSONArray;
import com.je.core.entity.extjs.DbIndex;
import com.je.core.util.DataBaseUtils;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import com.je.core.util.bean.BeanUtils;
import com.je.cache.service.doc.DocumentCacheManager;
import com.je.cache.service.phone.ApkFuncCacheManager;
import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.cache.service.phone.AppFuncCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.TreeUtil;
import com.je.dd.vo.DicInfoVo;
import com.je.document.util.JeFileUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.document.vo.FileType;
import com.je.rbac.model.EndUser;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;

/**
 * Registered under the bean name upgradeManager. The fields hold only injected services, the
 * logger and a shared JSON builder, so each call keeps its own state. Concurrent packaging or
 * upgrade runs are kept apart by the uuid in their temp folder path; parseUpgradeZip is the
 * exception and works directly in the shared tem folder.
 */
@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

    /**
     * Receives the same progress lines that go into the upgrade log, and the warnings for file
     * paths that fail a path check and are skipped.
     */
    private Logger logger = LoggerFactory.getLogger(UpgradeManagerImpl.class);

    /**
     * Used for row-level work: selectList and selectOne take a table code and a condition fragment
     * that starts with " AND", and insert and update persist a DynaBean whose $TABLE_CODE$ names
     * the target table. Every import step upserts through this service.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * Used wherever the class runs hand-built SQL directly: deleting child rows before they are
     * reinserted, dropping and creating views, marking packages, and running the upgrade SQL
     * script.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Only doDeployProcess uses it, to deploy workflows that upgradeProcess imported and marked
     * NO_UP.
     */
    @Autowired
    private WfDeploymentManager wfDeploymentManager;

    /**
     * Handles attachment rows: it looks up the description file and the attachments of functions,
     * portals, Excel groups and phone items, saves the finished zip, and removes old attachments
     * before new ones are registered.
     */
    @Autowired
    private DocumentManager documentManager;

    /**
     * Supplies the view create SQL during packaging and runs the DDL during upgradeTables:
     * createTable, updateTable and deleteIndex.
     */
    @Autowired
    private TableManager tableManager;

    /**
     * Only sendUpgradeContext uses it, to push the progress log to the current user.
     */
    @Autowired
    private DwrManager dwrManager;

    /**
     * All file work goes through this service. Each path is paired with a JEFileType, and copy,
     * zip and unzip calls take one type for the source and one for the target. readTxt is always
     * called with "" as its default value.
     */
    @Autowired
    private JeFileManager jeFileManager;

    /**
     * Supplies index metadata to upgradeTables: the index names of the whole database and the
     * indexes of a single table.
     */
    @Autowired
    private PCDataService pcDataService;

    /**
     * Called with function codes after upgradeFuncInfo updates an existing function and after
     * doDeployProcess deploys a workflow.
     */
    @Autowired
    private StaticizeManager staticizeManager;

    /**
     * One shared instance serializes every export with buildListPageJson(count, list, false) and
     * parses the same files back with toJsonArray during import.
     */
    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    /**
     * Returns the zip's storage path, upgradePath/package/<yyyyMM>/<uuid>.zip, not its display
     * name. The bean is read for the user's selections and is also written to: the package* steps
     * add derived code and name lists, and this method sets SY_PIID, $TABLE_CODE$ and
     * UPPACKAGE_PACKAGEPATH on it. A step that throws ends the method before the zip exists, and
     * the temp folder stays on disk because the delete below only runs after a successful zip.
     */
    @Override
    public String doPackage(DynaBean dynaBean) {
        // sys.upgrade.path is the shared root for temp folders (tem/) and finished zips
        // (package/). parseUpgradeZip and upgrade read the same setting, so all three methods work
        // under one tree.
        String upgradePath = WebUtils.getConfigVar("sys.upgrade.path");
        // A fresh uuid per call keeps two packaging runs from writing into the same temp folder,
        // and the folder is deleted after zipping.
        String uuid = JEUUID.uuid();
        String upgradeTemPath = upgradePath + "/tem/" + uuid;
        // The root folder and its fixed subfolders are created before any step writes, so each
        // package* step can write its JSON straight into a known folder.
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

        // Display name only. For example, UPPACKAGE_BM "crm" and UPPACKAGE_BB "1.2" give
        // "crm-1.2.zip". It becomes the document name and the part before '*' in
        // UPPACKAGE_PACKAGEPATH.
        String packageFileName = dynaBean.getStr("UPPACKAGE_BM") + "-" + dynaBean.getStr("UPPACKAGE_BB") + ".zip";
        // The storage name is a new uuid under a year-month folder, so packaging the same row
        // again never overwrites an earlier zip. The steps that follow must all finish before
        // upgrade.json is written: packageDictionary, packageTimedTask, packageConfig and
        // packageDatas store derived code and name lists on dynaBean, and those lists only reach
        // the package if they are set before the bean is serialized.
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
            // Workflows are exported only when process ids were chosen. The raw comma list is
            // passed on, and packageProcess escapes each id itself before building its IN list.
            packageProcess(dynaBean, dynaBean.getStr("UPPACKAGE_PROCESSIDS"), upgradeTemPath);
        }

        //处理数据增强
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_DATAIMPLIDS"))) {
            // Every optional section below follows the same rule. An empty id field skips the
            // step, and the matching UPHISTORY field that parseUpgradeZip copies from upgrade.json
            // is then empty too, so upgrade skips the import for that section.
            packageDataImpl(dynaBean, upgradeTemPath);
        }
        //处理Excel
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_EXCELIDS"))) {
            // The Excel export also copies the group's uploaded template files into excel/files.
            packageExcel(dynaBean, upgradeTemPath);
        }
        //处理角色
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_ROLEIDS"))) {
            // Roles are exported in LAYER order, and upgradeRole upserts them in that same order.
            packageRole(dynaBean, upgradeTemPath);
        }
        //处理门户
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_PORTALIDS"))) {
            // packagePortal can run from two fields: UPPACKAGE_PORTALIDS here and
            // UPPACKAGE_PROTALIDS further down. When both are set, the second run rewrites the
            // same portal files. parseUpgradeZip copies only UPPACKAGE_PROTALIDS into
            // UPHISTORY_PORTALIDS, which is the field upgrade checks.
            packagePortal(dynaBean.getStr("UPPACKAGE_PORTALIDS"), upgradeTemPath);
        }
        //处理首页
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_HOMEIDS"))) {
            // Home rows are exported as plain rows; upgradeHome upserts them by JE_CORE_HOME_ID.
            packageHome(dynaBean.getStr("UPPACKAGE_HOMEIDS"), upgradeTemPath);
        }
        //处理菜单
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_MENUIDS"))) {
            // Menus are ordered by SY_LAYER and then SY_ORDERINDEX, and upgradeMenu upserts them
            // in file order.
            packageMenu(dynaBean.getStr("UPPACKAGE_MENUIDS"), upgradeTemPath);
        }

        //处理图表
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_CHARTIDS"))) {
            // Only enabled charts are exported, together with the ancestor rows on their paths
            // that have SY_DISABLED '1'.
            packageChart(dynaBean.getStr("UPPACKAGE_CHARTIDS"), upgradeTemPath);
        }

        //处理报表
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_REPORTIDS"))) {
            // Follows the same shape as charts, but writes into reports/, which upgrade reads when
            // UPHISTORY_REPORTIDS is set.
            packageReport(dynaBean.getStr("UPPACKAGE_REPORTIDS"), upgradeTemPath);
        }

        // The phone export is keyed on JE_PHONE_APK_ID, a comma list. The app function, plugin and
        // version id fields that packagePhone also reads are exported only when at least one APK
        // id is set.
        if (StringUtil.isNotEmpty(dynaBean.getStr("JE_PHONE_APK_ID"))) {
            packagePhone(dynaBean, upgradeTemPath);
        }

        //处理数据源
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_SJYIDS")) || StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_DATASOURCEIDS")) || StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_BBSJYIDS")) || StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_GGSJY_ID"))) {
            // Any one of four id fields starts the data source step. Each field defaults to "" so
            // that packageDataSource can split all four without null checks.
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
            // API data is fetched only when UPPACKAGE_API is exactly "1". packageApi makes five
            // network requests, so packaging with this flag needs the remote service to be
            // reachable.
            packageApi(dynaBean, upgradeTemPath);
        }

        //处理说明文件
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_XXSM"))) {
            String htmlPath = dynaBean.getStr("UPPACKAGE_XXSM").split("\\*")[1];
            DynaBean docInfo = documentManager.getDocInfo(htmlPath, "JE_CORE_UPPACKAGE");
            // The suffix keeps the original file type, so the copied file keeps its extension
            // inside the zip.
            String htmlType = jeFileManager.getFileTypeSuffix(htmlPath);
            if (docInfo != null) {
                // The description file goes to the zip root as 说明.<suffix>. parseUpgradeZip looks
                // for exactly that name when it rebuilds the document on import. If no document
                // row is found, nothing is copied.
                jeFileManager.copyFile(docInfo, upgradeTemPath + "/说明." + htmlType, JEFileType.PLATFORM);
            }
        }

        // This is a second portal export from the field that parseUpgradeZip actually maps to
        // UPHISTORY_PORTALIDS.
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_PROTALIDS"))) {
            packagePortal(dynaBean.getStr("UPPACKAGE_PROTALIDS"), upgradeTemPath);
        }

        // SY_PIID is set just before serialization so that upgrade.json carries this fixed
        // platform tag. parseUpgradeZip rejects CORE packages whose tag differs.
        dynaBean.set("SY_PIID", "JEPAAS");
        // upgrade.json holds the whole field map of the package bean, including the lists the
        // package* steps added. parseUpgradeZip reads it back into a HashMap and maps each
        // UPPACKAGE_* key onto the matching UPHISTORY_* field.
        jeFileManager.createFile(upgradeTemPath + "/upgrade.json",
                jsonBuilder.toJson(dynaBean), "UTF-8",
                JEFileType.PLATFORM);
        // This is set after upgrade.json was written, so the table marker never appears in the
        // package file.
        dynaBean.set("$TABLE_CODE$", "JE_CORE_UPPACKAGE");
        // The zip is written to its final storage path straight from the temp folder, and both
        // sides use PLATFORM type.
        jeFileManager.zip(upgradeTemPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, packagePath, JEFileType.PLATFORM);
        // The temp folder is removed only after a successful zip. A failure earlier in the method
        // leaves it in place.
        jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);

        // Sets UPPACKAGE_YDB to '1' on every package row listed in UPPACKAGE_FBIDS.
        if (StringUtil.isNotEmpty(dynaBean.getStr("UPPACKAGE_FBIDS"))) {
            pcServiceTemplate.executeSql("UPDATE JE_CORE_UPPACKAGE SET UPPACKAGE_YDB='1' WHERE JE_CORE_UPPACKAGE_ID IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_FBIDS").split(",")) + ")");
        }

        // Zips already attached to this row through UPPACKAGE_PACKAGEPATH are removed first, so
        // packaging the row again leaves a single attached zip.
        documentManager.doRemoveDocuments("JE_CORE_UPPACKAGE", "UPPACKAGE_PACKAGEPATH", dynaBean.getStr("JE_CORE_UPPACKAGE_ID"));
        // Uses the "name*path" shape that the rest of this class splits on '*': the display name
        // first, then the storage path.
        dynaBean.set("UPPACKAGE_PACKAGEPATH", packageFileName + "*" + packagePath);
        // The zip was written with PLATFORM type and is read back the same way, then registered
        // below as a PROJECT-type document on the package row.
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
        // Callers get the storage path. The display name is only on the bean, in
        // UPPACKAGE_PACKAGEPATH.
        return packagePath;
    }


    /**
     * Closes the open change tags that this package covers. JE_CORE_UPTAG rows with SY_STATUS '1'
     * whose UPTAG_CODE is one of the function or table codes, or whose UPTAG_PKVALUE is a workflow
     * id or a linked dictionary id, get status '0' plus the package id, UPPACKAGE_BM and the
     * current time. For example, functions "A,B", tables "T" and process "P1" give codes [A, B, T]
     * and ids [P1, plus the dictionary ids].
     */
    @Override
    public void doPackageTag(DynaBean upgrade) {
        // Codes and ids are kept in separate lists because tags are matched on two different
        // columns: function and table codes on UPTAG_CODE, workflow and dictionary ids on
        // UPTAG_PKVALUE.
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

        // The dictionary ids come from the package's JE_CORE_UPDD link rows, the same rows that
        // packageDictionary exports.
        List<DynaBean> dicInfos = serviceTemplate.selectList("JE_CORE_UPDD", " AND JE_CORE_UPPACKAGE_ID='" + upgrade.getPkValue()+"'","JE_CORE_DICTIONARY_ID");

        if (!dicInfos.isEmpty()){
            upIds.addAll(dicInfos.stream().map(p -> p.getStr("JE_CORE_DICTIONARY_ID")).collect(Collectors.toList()));
        }

        // StringUtil.format fills {0} to {4} by position from the array below. {3} and {4} become
        // the two IN lists, joined with OR so that a tag matches on either one.
        serviceTemplate.executeSql(StringUtil.format("UPDATE JE_CORE_UPTAG SET SY_STATUS = '0',JE_CORE_UPPACKAGE_ID = '{0}',JE_CORE_UPPACKAGE_NAME = '{1}',UPTAG_PACKAGE_TIME = '{2}' WHERE SY_STATUS = '1' AND (UPTAG_PKVALUE in ({3}) or UPTAG_CODE in ({4})) ",
                new Object[]{upgrade.getPkValue(),
                upgrade.getStr("UPPACKAGE_BM"),
                DateUtils.formatDateTime(DateUtils.getNow()),
                StringUtil.buildArrayToString(upIds),
                StringUtil.buildArrayToString(upCodes)}));
    }

    /**
     * Applies a stored package to this installation. The bean is a JE_CORE_UPHISTORY row as built
     * by parseUpgradeZip: UPHISTORY_ZIPPATH holds "name*path" of the uploaded zip, and the
     * UPHISTORY_* lists decide which steps run. The method also reads DOSEND (default "1") and
     * writes BACKPATH, _NODEPLOYWF_ and UPHISTORY_CONTEXT onto the bean, but never saves the bean
     * itself. It returns true on success; every failure leaves as an exception.
     */
    @Override
    public boolean upgrade(DynaBean upgrade) {
        String upgradePath = WebUtils.getConfigVar("sys.upgrade.path");
        // Each run gets its own uuid folder, unlike parseUpgradeZip, which reuses tem/ directly.
        // The delete before the create only matters if the same path already exists.
        String upgradeTemPath = upgradePath + "/tem/" + JEUUID.uuid() + "/";
        jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);
        jeFileManager.createFolder(upgradeTemPath, JEFileType.PLATFORM);

        // One buffer collects the whole log. Each sendUpgradeContext call pushes the full text so
        // far, not just the newest line, and the final text is stored in UPHISTORY_CONTEXT.
        StringBuffer upgradeContext = new StringBuffer();
        String zipPathStr = upgrade.getStr("UPHISTORY_ZIPPATH");
        String doSend = upgrade.getStr("DOSEND", "1");
        String upView = upgrade.getStr("UPHISTORY_UPVIEW", "0");
        // Putting NOSEND_ at the front makes every later push start with that marker, and
        // sendUpgradeContext treats the marker as "do not send". DOSEND "0" therefore silences the
        // whole run while the log is still recorded.
        if ("0".equals(doSend)) {
            upgradeContext.append("NOSEND_");
        }
        // Index 1 is the stored path of the zip. A null value, or one without '*', throws here,
        // before the check below.
        String upgradeFilePath = zipPathStr.split("\\*")[1];
        DynaBean docInfo = documentManager.getDocInfo(upgradeFilePath, "JE_CORE_UPHISTORY");
        // The zip must still have a document row. If the path is empty or the row is gone, nothing
        // is unzipped and the else branch throws.
        if (!StringUtil.isEmpty(zipPathStr) && docInfo != null) {
            // The document row records how the zip was stored. Missing values fall back to PROJECT
            // and DEFAULT so that unZip can still read the file.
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
            // Files replaced during this run are backed up under a folder named by the current
            // second, in yyyyMMddHHmmss form, so two runs in the same second share one backup
            // folder.
            String backPath = "/JE/data/upgrade/" + DateUtils.formatDate(new Date(), "yyyyMMddHHmmss");
            jeFileManager.createFolder(backPath, JEFileType.PLATFORM);
            // upgradeFiles, upgradeFront, upgradeJar and upgradeResource all read BACKPATH, so it
            // must be set before any of them runs.
            upgrade.set("BACKPATH", backPath);
            // Tables are upgraded before functions, and also when only functions were packaged,
            // because packageFuncInfo puts each function's table into tables/. The function
            // metadata imported next therefore finds its tables already registered.
            if (StringUtil.isNotEmpty(funcCodes) || StringUtil.isNotEmpty(tableCodes)) {
                upgradeContext.append("开始升级资源表...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // noDdlTableCodes lists tables whose metadata is imported but whose DDL is
                // skipped. upView decides whether view create statements carried in the package
                // are run.
                upgradeTables(upgradeTemPath + "/tables", noDdlTableCodes, upgradeContext, upView);
            }
            if (StringUtil.isNotEmpty(funcCodes)) {
                upgradeContext.append("开始升级功能...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // Function import deletes and reinserts each existing function's columns, fields,
                // buttons and related rows, then copies the function attachments.
                upgradeFuncInfo(upgradeTemPath + "/funcInfo", upgradeContext);
            }

            String processIds = upgrade.getStr("UPHISTORY_PROCESSIDS");
            if (StringUtil.isNotEmpty(processIds)) {
                upgradeContext.append("开始升级工作流...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // Imported workflows that carry both editor and engine content are returned and
                // kept on the bean under _NODEPLOYWF_. upgradeProcess also marks every imported
                // row SY_PYJZ 'NO_UP', which is what doDeployProcess later selects.
                List<DynaBean> noDeployWfs = upgradeProcess(upgradeTemPath + "/process", upgradeContext);
                upgrade.set("_NODEPLOYWF_", noDeployWfs);
            }
            String portalIds = upgrade.getStr("UPHISTORY_PORTALIDS");
            if (StringUtil.isNotEmpty(portalIds)) {
                upgradeContext.append("开始升级首页规划...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // Portal rows take their PROTAL_DATA from portal/datas/<id>.json, the files that
                // packagePortal split off.
                upgradePortal(upgradeTemPath + "/portal", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_HOMEIDS"))) {
                upgradeContext.append("开始升级平台首页...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // Home rows are upserted as they are, with no child rows to rebuild.
                upgradeHome(upgradeTemPath + "/home", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_MENUIDS"))) {
                upgradeContext.append("开始升级菜单...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // New menus without a font icon get a default icon, chosen by whether their parent
                // is ROOT.
                upgradeMenu(upgradeTemPath + "/menus", upgradeContext);
            }

            // Any of the four data source fields starts the import, matching the four fields that
            // can trigger the export.
            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_SJYIDS"))
                    || StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_GGSJY_ID"))
                    || StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_DATASOURCEIDS"))
                    || StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_BBSJYIDS"))) {
                upgradeContext.append("开始升级数据源...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // Module rows are upserted first, then the data sources together with their config
                // files.
                upgradeDataSource(upgradeTemPath + "/dataSources", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_CHARTIDS"))) {
                upgradeContext.append("开始升级图表...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // Charts get both config files back from charts/datas.
                upgradeChart(upgradeTemPath + "/charts", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_REPORTIDS"))) {
                upgradeContext.append("开始升级报表...<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // Reports get their data source config back from reports/datas.
                upgradeReport(upgradeTemPath + "/reports", upgradeContext);
            }

            // These steps run with no guard. The timed task, config and data imports take whatever
            // their JSON files list, and upgradeSQL runs the script stored on the bean rather than
            // a file.
            upgradeTimedTasks(upgradeTemPath + "/timedTasks", upgradeContext);
            upgradeConfigs(upgradeTemPath + "/configs", upgradeContext);
            upgradeDatas(upgradeTemPath + "/datas", upgradeContext);
            // The SQL script runs after the data import and before dictionaries, data templates,
            // Excel groups and roles.
            upgradeSQL(upgrade, upgradeContext);
            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_DDCODES"))) {
                // Dictionaries are imported only when UPHISTORY_DDCODES is set. That field comes
                // from UPPACKAGE_DDCODES, which packageDictionary filled.
                upgradeDictionary(upgradeTemPath + "/dictionary", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_DATAIMPLIDS"))) {
                // Data templates are rebuilt from dataimpl/, and their field rows are replaced as
                // a whole.
                upgradeDataImpl(upgradeTemPath + "/dataimpl", upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_EXCELIDS"))) {
                // Excel groups replace their sheets and fields, then restore the group's
                // attachments.
                upgradeExcel(upgradeTemPath + "/excel", upgradeContext);
            }
            if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_ROLEIDS"))) {
                // Roles are upserted by ROLEID.
                upgradeRole(upgradeTemPath + "/role", upgradeContext);
            }
            // From here on the steps copy files. Each backs up the current file under BACKPATH
            // before it overwrites it.
            upgradeFiles(upgradeTemPath + "/files", upgrade, upgradeContext);

            // Front-end library files are read from jslib/, where packageFront copied them.
            upgradeFront(upgradeTemPath + "/jslib", upgrade, upgradeContext);

            // Resource files are read from resource/, where packageResource copied them.
            upgradeResource(upgradeTemPath + "/resource", upgrade, upgradeContext);

            // Jar files are read from jars/, where packageJar copied them.
            upgradeJar(upgradeTemPath + "/jars", upgrade, upgradeContext);

            if ("1".equals(upgrade.getStr("UPHISTORY_API"))) {
                // Runs only when UPHISTORY_API is exactly "1", mirroring the export guard.
                // upgradeApi first deletes the existing API rows.
                upgradeApi(upgradeTemPath + "/api", upgrade, upgradeContext);
            }

            if (StringUtil.isNotEmpty(upgrade.getStr("JE_PHONE_APK_ID"))) {
                // The phone import clears several phone caches when it ends.
                upgradePhone(upgradeTemPath + "/phone", upgrade, upgradeContext);
            }

            upgradeContext.append("升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
            // The log goes onto the bean only; this method does not save the bean.
            upgrade.set("UPHISTORY_CONTEXT", upgradeContext.toString());
            // The temp folder is deleted only when every step succeeds.
            jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);
        } else {
            // The exception carries the raw zip path and the bean, for diagnosis.
            throw new PlatformException("获取压缩包地址出错!", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADE_ERROR, new Object[]{zipPathStr, upgrade});
        }
        return true;
    }




	/**
	 * Exports the named functions into funcInfo/: each function with its parent modules, child
	 * metadata and attached documents. It then gathers each function's table plus the extra table
	 * codes and passes tables and views to packageTables. funcCodes is a comma list matched
	 * against FUNCINFO_FUNCCODE on FUNCFIELD or FUNC nodes, and an unknown code throws. For CORE
	 * packages every exported function and module gets one fixed SY_CREATETIME.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void packageFuncInfo(DynaBean dynaBean, String funcCodes, String fzTableCodes, String upgradeTemPath,String upView) {

		// Stops a module that several functions share from being exported twice.
		Set<String> haveSystemIds = new HashSet<String>();
		// Table codes already collected, shared by the function loop and the extra table list, so
		// each table is looked up and exported once.
		Set<String> tableCodes = new HashSet<String>();

		// Runs in parallel with funcInfos: position k holds the SY_PARENT of funcInfos[k]. It is
		// used below to put a parent function in front of its children.
		List<String> haveFuncIds = new ArrayList<String>();
		// Primary keys in selection order, used only to look up the functions' attachments.
		List<String> funcIds = new ArrayList<String>();

		List<DynaBean> subSystems = new ArrayList<DynaBean>();
		List<DynaBean> funcInfos = new ArrayList<DynaBean>();
		List<DynaBean> tables = new ArrayList<DynaBean>();
		List<DynaBean> views = new ArrayList<DynaBean>();

		if (StringUtil.isNotEmpty(funcCodes)) {
			for (String funcCode : funcCodes.split(",")) {
				// Backslashes and single quotes are doubled so the code stays one SQL literal; only FUNCFIELD and
				// FUNC nodes match.
				DynaBean funcInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE='" + funcCode.replace("\\", "\\\\").replace("'", "''")
						+ "' AND FUNCINFO_NODEINFOTYPE IN ('FUNCFIELD','FUNC')");
				//功能获取子系统
				if (funcInfo == null) {
					// Aborts the whole package and reports the code that was asked for, so no
					// partial zip is produced.
					throw new PlatformException("功能【" + funcCode + "】未找到，请查看该功能是否存在!!",
							PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_FUNCINFO_ERROR, new Object[] { funcCode });
				}
				// SY_PATH is a '/'-separated chain of ancestor ids. For example, "/ROOT/m1/m2/f"
				// leads to lookups of m1 and m2; the empty first piece, ROOT and the function's
				// own id are skipped.
				String path = funcInfo.getStr("SY_PATH");
				for (String id : path.split("/")) {
					if (StringUtil.isEmpty(id) || "ROOT".equalsIgnoreCase(id)) {
						continue;
					}
					if (funcInfo.getPkValue().equals(id)) {// 就是功能
						continue;
					}
					// Every ancestor on the path must exist. A dangling id throws with the id, the
					// path and the function.
					DynaBean subSystem = serviceTemplate.selectOne("JE_CORE_FUNCINFO",
							" AND JE_CORE_FUNCINFO_ID='" + id + "'");
					if (subSystem == null) {
						throw new PlatformException("功能【" + funcInfo.getStr("FUNCINFO_FUNCNAME")
								+ "】路径有问题，请查看该功能路径问题!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_FUNCINFO_ERROR,
								new Object[] { id, path, funcInfo });
					}
					String funcType = subSystem.getStr("FUNCINFO_NODEINFOTYPE");
					// Ancestors that are themselves functions are skipped, so subSystem.json holds
					// only non-function nodes.
					if ("FUNCFIELD".equals(funcType) || "FUNC".equals(funcType)) {
						continue;
					}

					// A module already exported for an earlier function is not added again.
					if (haveSystemIds.contains(subSystem.getPkValue())) {
						continue;
					}
					// CORE packages overwrite SY_CREATETIME with one fixed value, so every
					// installation receives the same creation time whatever the source row holds.
					if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
						subSystem.set("SY_CREATETIME", "2019-07-20 12:04:36");
					}
					subSystems.add(subSystem);
					haveSystemIds.add(subSystem.getPkValue());
				}
				// Puts parents first. Say child C (parent P) was added: funcInfos is [C] and
				// haveFuncIds is [P]. Then P arrives: indexOf(P) is 0, so P is inserted at 0,
				// giving funcInfos [P, C] and haveFuncIds [P's parent, P]. upgradeFuncInfo inserts
				// in file order and needs a new function's parent to exist already.
				if (haveFuncIds.contains(funcInfo.getPkValue())) {
					funcInfos.add(haveFuncIds.indexOf(funcInfo.getPkValue()), funcInfo);
					// The index is recomputed before haveFuncIds changes, so it is the same slot
					// used for funcInfos and the two lists stay aligned.
					haveFuncIds.add(haveFuncIds.indexOf(funcInfo.getPkValue()), funcInfo.getStr("SY_PARENT"));
				} else {
					funcInfos.add(funcInfo);
					haveFuncIds.add(funcInfo.getStr("SY_PARENT"));
				}
				funcIds.add(funcInfo.getPkValue());
			}
		}
		// One folder per function code. The JSON files written here are what upgradeFuncInfo reads
		// back under funcInfo/<code>/.
		for (DynaBean funcInfo : funcInfos) {
			String funcCode = funcInfo.getStr("FUNCINFO_FUNCCODE");
			String funcType = funcInfo.getStr("FUNCINFO_FUNCTYPE");

			jeFileManager.createFolder(upgradeTemPath + "/funcInfo/" + funcCode, JEFileType.PLATFORM);
			// Six child sets are exported for each function, each to its own file: columns,
			// fields, buttons, query strategies, group queries and function permissions.
			// upgradeFuncInfo deletes these same sets on the target before inserting the packaged
			// rows.
			List<DynaBean> resourceColumns = serviceTemplate.selectList("JE_CORE_RESOURCECOLUMN",
					" AND RESOURCECOLUMN_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/columns.json",
					jsonBuilder.buildListPageJson(new Long(resourceColumns.size()), resourceColumns, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceFields = serviceTemplate.selectList("JE_CORE_RESOURCEFIELD",
					" AND RESOURCEFIELD_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/fields.json",
					jsonBuilder.buildListPageJson(new Long(resourceFields.size()), resourceFields, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceButtons = serviceTemplate.selectList("JE_CORE_RESOURCEBUTTON",
					" AND RESOURCEBUTTON_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/buttons.json",
					jsonBuilder.buildListPageJson(new Long(resourceButtons.size()), resourceButtons, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceQuerys = serviceTemplate.selectList("JE_CORE_QUERYSTRATEGY",
					" AND QUERYSTRATEGY_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/querys.json",
					jsonBuilder.buildListPageJson(new Long(resourceQuerys.size()), resourceQuerys, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceGroupQuerys = serviceTemplate.selectList("JE_CORE_GROUPQUERY",
					" AND GROUPQUERY_GNID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/groupquerys.json",
					jsonBuilder.buildListPageJson(new Long(resourceGroupQuerys.size()), resourceGroupQuerys, false),
					"UTF-8", JEFileType.PLATFORM);

			// Only permission rows with SY_ZHID 'FUNC' are exported, and upgradeFuncInfo deletes
			// only that kind before reinserting.
			List<DynaBean> resourceFuncPerms = serviceTemplate.selectList("JE_SAAS_FUNCPERM",
					"AND JE_CORE_FUNCINFO_ID='" + funcInfo.getPkValue() + "' AND SY_ZHID='FUNC'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/funcperms.json",
					jsonBuilder.buildListPageJson(new Long(resourceFuncPerms.size()), resourceFuncPerms, false), "UTF-8",
					JEFileType.PLATFORM);

			// Each child relation carries its association fields nested under a "fields" key as
			// plain value maps. upgradeFuncInfo takes that key out before inserting the relation
			// and inserts the fields as separate rows.
			List<DynaBean> resourceChildrens = serviceTemplate.selectList("JE_CORE_FUNCRELATION",
					" AND FUNCRELATION_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			for (DynaBean children : resourceChildrens) {
				List<DynaBean> childrenFields = serviceTemplate.selectList("JE_CORE_ASSOCIATIONFIELD",
						" AND ASSOCIATIONFIELD_FUNCRELAT_ID='" + children.getPkValue() + "'");
				List<HashMap> childrenFieldValues = new ArrayList<HashMap>();
				for(DynaBean childrenField : childrenFields) {
					childrenFieldValues.add(childrenField.getValues());
				}
				children.set("fields",childrenFieldValues);
			}
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/children.json",//添加属性字段值
					jsonBuilder.buildListPageJson(new Long(resourceChildrens.size()), resourceChildrens, false),
					"UTF-8", JEFileType.PLATFORM);

			// The table choice has three cases: a table already collected is skipped; sql,
			// iditprocedure and procedure functions have no table to export; any other function's
			// table is looked up as a non-MODULE resource table and sorted into views or tables. A
			// table code with no matching row is skipped without error.
			if (tableCodes.contains(funcInfo.getStr("FUNCINFO_TABLENAME"))) {
				//已经有了
			} else if (ArrayUtils.contains(new String[] { "sql", "iditprocedure", "procedure" }, funcType)) {
				//不需要存储表信息啊

			} else {

				DynaBean resourceTable = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE",
						" AND RESOURCETABLE_TABLECODE='" + funcInfo.getStr("FUNCINFO_TABLENAME")
								+ "' AND RESOURCETABLE_TYPE!='MODULE'");
				if (resourceTable != null) {
					if ("VIEW".equals(resourceTable.getStr("RESOURCETABLE_TYPE"))) {
						views.add(resourceTable);
						tableCodes.add(funcInfo.getStr("FUNCINFO_TABLENAME"));
					} else {
						tables.add(resourceTable);
						tableCodes.add(funcInfo.getStr("FUNCINFO_TABLENAME"));
					}
				}

			}
			// The fixed timestamp is set after the child files were written, so it shows up only
			// in funcInfo.json.
			if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
				funcInfo.set("SY_CREATETIME", "2019-07-20 12:04:36");
			}
		}

		// Finds form uploads attached to these functions through formUploadFiles. The lookup uses
		// funcIds, so only the selected functions count, not their modules.
		List<DynaBean> documents = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_CORE_FUNCINFO' "
				+ "AND DOCUMENT_FUNCCODE='JE_CORE_FUNCINFO' AND DOCUMENT_FIELDCODE='formUploadFiles' AND DOCUMENT_TYPE='OTHER' AND DOCUMENT_PKVALUE IN ("
				+ StringUtil.buildArrayToString(ArrayUtils.getArray(funcIds)) + ")", "JE_CORE_FUNCINFO");
		if (documents.size() > 0) {
			jeFileManager.createFolder(upgradeTemPath + "/funcInfo/files", JEFileType.PLATFORM);
		}
		// Each file keeps its stored address as a relative path. For example, address "/up/a.png"
		// becomes funcInfo/files/up/a.png, and upgradeFuncInfo copies it back to "/up/a.png".
		for (DynaBean document : documents) {
			String filePath = document.getStr("DOCUMENT_ADDRESS");
			this.jeFileManager.copyFile(document, upgradeTemPath + "/funcInfo/files" + filePath, JEFileType.PLATFORM);
		}
		jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + "documents.json",
				jsonBuilder.buildListPageJson(new Long(documents.size()), documents, false), "UTF-8",
				JEFileType.PLATFORM);

		// Extra tables named outside any function. Each code is escaped before it goes into the
		// condition, and codes already collected from functions are skipped.
		if (StringUtil.isNotEmpty(fzTableCodes)) {
			for (String fzTableCode : fzTableCodes.split(",")) {
				if (tableCodes.contains(fzTableCode)) {
					//已经有了
				} else {
					DynaBean resourceTable = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE",
							" AND RESOURCETABLE_TABLECODE='" + fzTableCode.replace("\\", "\\\\").replace("'", "''") + "' AND RESOURCETABLE_TYPE!='MODULE'");
					if (resourceTable != null) {
						if ("VIEW".equals(resourceTable.getStr("RESOURCETABLE_TYPE"))) {
							views.add(resourceTable);
							tableCodes.add(fzTableCode);
						} else {
							tables.add(resourceTable);
							tableCodes.add(fzTableCode);
						}
					}
				}
			}
		}

		// Written in the parent-first order built above.
		jeFileManager.createFile(upgradeTemPath + "/funcInfo/funcInfo.json",
				jsonBuilder.buildListPageJson(new Long(funcInfos.size()), funcInfos, false), "UTF-8",
				JEFileType.PLATFORM);
		// Holds the unique modules on the paths, in the order they were first met.
		jeFileManager.createFile(upgradeTemPath + "/funcInfo/subSystem.json",
				jsonBuilder.buildListPageJson(new Long(subSystems.size()), subSystems, false), "UTF-8",
				JEFileType.PLATFORM);
		// Tables and views go to packageTables, which orders them and writes tables/.
		packageTables(dynaBean, tables, views, upgradeTemPath,upView);

	}

	/**
	 * Writes tables/ for the given tables and views. Parent modules go to modules.json; tables go
	 * to tables.json ordered so that each comes after the tables in its
	 * RESOURCETABLE_PARENTTABLECODES, with views appended last. upgradeTables works through
	 * tables.json in this order, so a parent table is registered and built before its children.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public void packageTables(DynaBean dynaBean, List<DynaBean> tables, List<DynaBean> views, String upgradeTemPath,String upView) {

		// Stops a module shared by several tables from being exported twice.
		Set<String> haveModuleIds = new HashSet<String>();

		// Both lists run in parallel with resultTables. haveTableCodes holds each placed table's
		// comma list of parent codes, and haveSelfTableCodes holds its own code.
		List<String> haveTableCodes = new ArrayList<String>();
		List<String> haveSelfTableCodes = new ArrayList<String>();

		List<DynaBean> modules = new ArrayList<DynaBean>();
		List<DynaBean> resultTables = new ArrayList<DynaBean>();

		for (DynaBean table : tables) {
			String path = table.getStr("SY_PATH");
			// Walks the ancestor ids the same way as for functions. Only MODULE rows are kept, and
			// other ancestor types are ignored.
			for (String id : path.split("/")) {
				if (StringUtil.isEmpty(id) || "ROOT".equalsIgnoreCase(id)) {
					continue;
				}
				if (table.getPkValue().equals(id)) {// 就是资源表
					continue;
				}
				// Every ancestor must exist; a dangling id throws with the table, path and id.
				DynaBean module = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", id);
				if (module == null) {
					throw new PlatformException("资源表【" + table.getStr("RESOURCETABLE_TABLENAME") + "】路径有问题，请查看该表路径问题!",
							PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_TABLE_ERROR,
							new Object[] { table, path, id });
				}
				String tableType = module.getStr("RESOURCETABLE_TYPE");
				if ("MODULE".equals(tableType) && !haveModuleIds.contains(module.getPkValue())) {
					// CORE packages give modules the same fixed creation time as functions.
					if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
						module.set("SY_CREATETIME", "2019-07-20 12:04:36");
					}
					modules.add(module);
					haveModuleIds.add(module.getPkValue());
				}
			}
			// First pass: the table is inserted at the first position whose parent list names it,
			// otherwise it is appended. For example, with C (parent B) already placed, B goes to
			// index 0 and gives [B, C].
			Boolean flag = false;
			Integer addIndex = 0;
			// Stops at the first match, so the table lands in front of the earliest placed child
			// that names it.
			for(int i = 0; i < haveTableCodes.size(); i++) {
				String parentTableCodes = haveTableCodes.get(i);
				if(StringUtil.isEmpty(parentTableCodes)) {
					continue;
				}
				for(String parentTableCode : parentTableCodes.split(",")) {
					if (table.getStr("RESOURCETABLE_TABLECODE").equals(parentTableCode)) {
						flag = true;
						break;
					}
				}
				if(flag == false) {
					continue;
				}
				addIndex = i;
				break;
			}
			// Both parallel lists are inserted at the same index so they stay aligned with
			// resultTables.
			if(flag) {
				resultTables.add(addIndex,table);
				haveTableCodes.add(addIndex,table.getStr("RESOURCETABLE_PARENTTABLECODES"));
				haveSelfTableCodes.add(addIndex,table.getStr("RESOURCETABLE_TABLECODE"));
			}else {
				resultTables.add(table);
				haveTableCodes.add(table.getStr("RESOURCETABLE_PARENTTABLECODES"));
				haveSelfTableCodes.add(table.getStr("RESOURCETABLE_TABLECODE"));
			}
		}

		// Second pass, fixing parents that the first pass left behind. Input [C(parent B), A,
		// B(parent A)] becomes [B, C, A] after the first pass. Here, at i=0, B's parent A sits at
		// 2, so A is inserted at 0, its old copy at 3 is removed, giving [A, B, C], and i--
		// rechecks from the start.
		for(int i = 0 ; i < resultTables.size() ; i++) {
			DynaBean table = resultTables.get(i);
			String parentCodes = table.getStr("RESOURCETABLE_PARENTTABLECODES");
			for(String parentCode : parentCodes.split(",")) {
				int parentIndex = haveSelfTableCodes.indexOf(parentCode);
				// Only a parent found later in the list is moved. A parent that is not in the
				// export gives index -1 and is ignored.
				if(parentIndex > i) {
					//移动父级到子级的前面
					DynaBean parent = resultTables.get(parentIndex);
					resultTables.add(i, parent);
					haveSelfTableCodes.add(i,parentCode);
					//先删父级再删子级
					resultTables.remove(parentIndex+1);
					haveSelfTableCodes.remove(parentIndex+1);
					i--;
				}
			}
		}

		// Views are appended after ordering, so they come after every table and are never moved.
		resultTables.addAll(views);
		for (DynaBean table : resultTables) {
			String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
			jeFileManager.createFolder(upgradeTemPath + "/tables/" + tableCode, JEFileType.PLATFORM);

			// Columns, keys and indexes are exported for every table and view. For views,
			// upgradeTables deletes the stored sets and reinserts them.
			List<DynaBean> tableColumns = serviceTemplate.selectList("JE_CORE_TABLECOLUMN",
					" AND TABLECOLUMN_RESOURCETABLE_ID='" + table.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/columns.json",
					jsonBuilder.buildListPageJson(new Long(tableColumns.size()), tableColumns, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> tableKeys = serviceTemplate.selectList("JE_CORE_TABLEKEY",
					" AND TABLEKEY_RESOURCETABLE_ID='" + table.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/keys.json",
					jsonBuilder.buildListPageJson(new Long(tableKeys.size()), tableKeys, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> tableIndexs = serviceTemplate.selectList("JE_CORE_TABLEINDEX",
					" AND TABLEINDEX_RESOURCETABLE_ID='" + table.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/indexs.json",
					jsonBuilder.buildListPageJson(new Long(tableIndexs.size()), tableIndexs, false), "UTF-8",
					JEFileType.PLATFORM);

			// The view's create SQL is exported only when upView is "1". The file name carries the
			// source DBNAME, and upgradeTables looks for the file named after its own DBNAME, so
			// the statement is only used on the same database type.
			if ("VIEW".equals(table.getStr("RESOURCETABLE_TYPE"))&&"1".equals(upView)) {
				String createSql = tableManager.getViewCreateSql(tableCode);
				if(StringUtil.isNotEmpty(createSql)) {
					jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/view_" + PCDaoTemplateImpl.DBNAME + ".json", createSql, "UTF-8",
							JEFileType.PLATFORM);
				}
			}
			// The fixed timestamp is set after the detail files were written, so it shows up only
			// in tables.json.
			if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
				table.set("SY_CREATETIME", "2019-07-20 12:04:36");
			}
		}
		// Written even when empty, because upgradeTables always reads both files.
		jeFileManager.createFile(upgradeTemPath + "/tables/modules.json",
				jsonBuilder.buildListPageJson(new Long(modules.size()), modules, false), "UTF-8",
				JEFileType.PLATFORM);
		jeFileManager.createFile(upgradeTemPath + "/tables/tables.json",
				jsonBuilder.buildListPageJson(new Long(resultTables.size()), resultTables, false), "UTF-8",
				JEFileType.PLATFORM);
	}

	/**
	 * Exports the chosen workflow rows to process/process.json, where upgradeProcess reads them
	 * back. Rows whose id matches nothing are simply absent, with no error.
	 */
	@SuppressWarnings("rawtypes")
	public void packageProcess(DynaBean dynaBean, String processIds, String upgradeTemPath) {
		// Backslashes and quotes in each id are doubled before the ids are joined into the IN list.
		String[] processIdArray = processIds.split(",");
		// Each id gets backslashes and single quotes doubled, so a quote inside an id cannot end
		// the literal in the IN list.
		for (int i = 0; i < processIdArray.length; i++) {
			processIdArray[i] = processIdArray[i].replace("\\", "\\\\").replace("'", "''");
		}
		List<DynaBean> processes = serviceTemplate.selectList("JE_CORE_PROCESSINFO",
				" AND JE_CORE_PROCESSINFO_ID IN (" + StringUtil.buildArrayToString(processIdArray) + ")");
		for (DynaBean process : processes) {
			// CORE packages get the fixed creation time here as well.
			if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
				process.set("SY_CREATETIME", "2019-07-20 12:04:36");
			}
		}

		jeFileManager.createFile(upgradeTemPath + "/process/process.json",
				jsonBuilder.buildListPageJson(new Long(processes.size()), processes, false), "UTF-8",
				JEFileType.PLATFORM);
	}


    /**
     * Exports the dictionaries linked to the package through JE_CORE_UPDD rows. Each dictionary's
     * items go to <DDCODE>_ITEMS.json and the dictionaries themselves to dictionarys.json. The
     * codes and names are written back as comma lists into UPPACKAGE_DDCODES and
     * UPPACKAGE_DDNAMES; the codes become UPHISTORY_DDCODES and decide whether upgradeDictionary
     * runs. A link row pointing at a missing dictionary stops packaging.
     */
    @Override
    public void packageDictionary(DynaBean upPackage, String upgradeTemPath) {
        //获取勾选的要升级的字典
        List<DynaBean> dicInfos = serviceTemplate.selectList("JE_CORE_UPDD", " AND JE_CORE_UPPACKAGE_ID='" + upPackage.getPkValue() + "'");
        // The three lists grow together, one entry per dictionary found, so codes and names keep
        // matching positions.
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
                // The message shows the name and code stored on the link row, because the
                // dictionary row itself was not found.
                throw new PlatformException("数据字典【" + dicInfo.getStr("DICTIONARY_DDNAME") + "{" + dicInfo.getStr("DICTIONARY_DDCODE") + "}】未找到，请查看该字典是否存在!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_DIC_ERROR, new Object[]{dicInfo});
            }
        }
        //将字典名称和编码写入到升级包信息
        upPackage.set("UPPACKAGE_DDCODES", StringUtil.buildSplitString(ArrayUtils.getArray(dicCodes), ","));
        // Written even when no dictionary is linked, and upgrade then skips the import because the
        // code list is empty.
        upPackage.set("UPPACKAGE_DDNAMES", StringUtil.buildSplitString(ArrayUtils.getArray(dicNames), ","));
        //将字典保存成json
        jeFileManager.createFile(upgradeTemPath + "/dictionary/dictionarys.json", jsonBuilder.buildListPageJson(new Long(dicionarys.size()), dicionarys, false), "UTF-8", JEFileType.PLATFORM);
    }

    /**
     * Exports the chosen data templates. Each template's field rows go to <templateId>_ITEMS.json
     * in SY_ORDERINDEX order, and the templates to dataimpls.json. upgradeDataImpl reads the item
     * file by template id, so the key used here must match the one used there.
     */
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

    /**
     * Exports the chosen Excel groups. Per group it writes the sheets to <id>_SHEETS.json and the
     * fields of all its sheets to <id>_ITEMS.json, then writes the groups, their uploaded template
     * files and documents.json. upgradeExcel deletes a group's sheets and fields before
     * reinserting these.
     */
    @Override
    public void packageExcel(DynaBean upPackage, String upgradeTemPath) {
        //查询导入数据
        List<DynaBean> excels = serviceTemplate.selectList("JE_CORE_EXCELGROUP", " AND JE_CORE_EXCELGROUP_ID in (" + StringUtil.buildArrayToString(upPackage.getStr("UPPACKAGE_EXCELIDS", "").split(",")) + ")");
        for (DynaBean excel : excels) {
            //查询导入数据sheet页
            List<DynaBean> sheetItems = serviceTemplate.selectList("JE_CORE_EXCELSHEET", " AND JE_CORE_EXCELGROUP_ID='" + excel.getPkValue() + "' ORDER BY SY_ORDERINDEX");
            // Sheets are written in SY_ORDERINDEX order, and upgradeExcel inserts them before the
            // fields.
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
            // Each file keeps its stored address under excel/files, the same layout upgradeExcel
            // copies back from.
            jeFileManager.copyFile(document, upgradeTemPath + "/excel/files" + filePath, JEFileType.PLATFORM);
        }
        jeFileManager.createFile(upgradeTemPath + "/excel/documents.json", jsonBuilder.buildListPageJson(new Long(documents.size()), documents, false), "UTF-8", JEFileType.PLATFORM);
    }

    /**
     * Exports the chosen roles to role/roles.json in LAYER order. No child rows are exported.
     */
    @Override
    public void packageRole(DynaBean upPackage, String upgradeTemPath) {
        //查询被勾选的角色
        List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID in (" + StringUtil.buildArrayToString(upPackage.getStr("UPPACKAGE_ROLEIDS", "").split(",")) + ") ORDER BY LAYER");
        jeFileManager.createFile(upgradeTemPath + "/role/roles.json", jsonBuilder.buildListPageJson(new Long(roles.size()), roles, false), "UTF-8", JEFileType.PLATFORM);
    }

    /**
     * Exports icons linked through JE_CORE_UPICON rows: the icon rows, their uploaded files under
     * icons/files, and documents.json. The class names and remarks from the link rows are written
     * back into UPPACKAGE_ICONCODES and UPPACKAGE_ICONNAMES. upgradeIcons reads the same file
     * names.
     */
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

    /**
     * Exports timed tasks linked through JE_CORE_UPTIMEDTASK rows to timedTasks/tasks.json. Names
     * and ids are written back into UPPACKAGE_TIMEDTASKS and UPPACKAGE_TIMEDTASKIDS before the
     * rows are read, so the lists show the link rows even when a task row no longer exists.
     */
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

    /**
     * Exports class generator rows linked through JE_CORE_UPFILEBUILDER to
     * fileBuilders/datas.json, and writes their names and ids back onto the package.
     * upgradeFileBuilders reads a datas.json from the folder it is given.
     */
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

    /**
     * Exports the system configuration rows linked through JE_CORE_UPCONFIG to configs/datas.json,
     * and writes their names and ids back onto the package. upgradeConfigs upserts them by
     * JE_CORE_CONFIG_ID.
     */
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

    /**
     * Writes the three SQL texts into sql/: the default script, the MySQL one and the Oracle one.
     * upgradeSQL does not read these files; it takes the same texts from the UPHISTORY_*SQL fields
     * that parseUpgradeZip copied out of upgrade.json.
     */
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

    /**
     * Copies the chosen project files into files/: class files from the web root, their .java
     * sources when /public/pro exists, JS files from /PRO and config files from /public/pro. The
     * fixed custom.css and SingletonUtil.js are copied when their flag is "1". Each list is a
     * comma list of paths relative to its base, and upgradeFiles copies them back to the same
     * places.
     */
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
                    // The source path comes from the class path by text replacement. For example,
                    // "com/a/B.class" becomes "com/a/B.java" under /public/pro.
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
                // JS paths are relative to /PRO. For example, "app/x.js" is read from
                // /PRO/app/x.js and stored at js/app/x.js.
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
        // Only the exact value "1" includes the stylesheet.
        if ("1".equals(sysCss)) {
            jeFileManager.createFolder(upgradeTemPath + "/sysCss", JEFileType.PLATFORM);
            jeFileManager.copyFile("/JE/resource/css/custom.css", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/sysCss/custom.css", JEFileType.PLATFORM);
        }
        if ("1".equals(sysJs)) {
            jeFileManager.createFolder(upgradeTemPath + "/sysJs", JEFileType.PLATFORM);
            jeFileManager.copyFile("/JE/resource/js/SingletonUtil.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/sysJs/SingletonUtil.js", JEFileType.PLATFORM);
        }
    }

    /**
     * Exports the chosen portal rows. Each row's PROTAL_DATA goes to portal/datas/<id>.json and is
     * then blanked in the row, so portals.json holds the rows without that column. Uploaded form
     * files go to portal/files, and their document rows to documents.json. upgradePortal puts
     * PROTAL_DATA back from the data file.
     */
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
            // The data file is written before the column is cleared; reversing the two would
            // export empty data.
            jeFileManager.createFile(upgradeTemPath + "/portal/datas/" + protal.getPkValue() + ".json", protal.getStr("PROTAL_DATA"), "UTF-8", JEFileType.PLATFORM);
            protal.set("PROTAL_DATA", "");
        }
        jeFileManager.createFile(upgradeTemPath + "/portal/portals.json", jsonBuilder.buildListPageJson(new Long(portals.size()), portals, false), "UTF-8", JEFileType.PLATFORM);
        jeFileManager.createFile(upgradeTemPath + "/portal/documents.json", jsonBuilder.buildListPageJson(new Long(documents.size()), documents, false), "UTF-8", JEFileType.PLATFORM);
    }

    /**
     * Exports the chosen home rows to home/homes.json as they are.
     */
    @Override
    public void packageHome(String homeIds, String upgradeTemPath) {
        //根据主页id获取该主页明细信息
        List<DynaBean> homes = serviceTemplate.selectList("JE_CORE_HOME", " AND JE_CORE_HOME_ID IN (" + StringUtil.buildArrayToString(homeIds.split(",")) + ")");
        jeFileManager.createFile(upgradeTemPath + "/home/homes.json", jsonBuilder.buildListPageJson(new Long(homes.size()), homes, false), "UTF-8", JEFileType.PLATFORM);
    }

    /**
     * Exports the chosen menus in SY_LAYER and then SY_ORDERINDEX order, so upgradeMenu upserts
     * rows level by level in that order.
     */
    @Override
    public void packageMenu(String menuIds, String upgradeTemPath) {
        //查询勾选的菜单
        List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", " AND JE_CORE_MENU_ID IN (" + StringUtil.buildArrayToString(menuIds.split(",")) + ") ORDER BY SY_LAYER,SY_ORDERINDEX");
        jeFileManager.createFile(upgradeTemPath + "/menus/menus.json", jsonBuilder.buildListPageJson(new Long(menus.size()), menus, false), "UTF-8", JEFileType.PLATFORM);
    }


	/**
	 * Exports enabled charts and the ancestor rows on their SY_PATH that have SY_DISABLED '1' as
	 * modules. Each chart's CHARTS_ATTRCONFIG and CHARTS_DSCONFIG go to
	 * charts/datas/<id>_ATTRCONFIG.json and <id>_DSCONFIG.json and are blanked in the row before
	 * charts.json is written. upgradeChart reads both files back.
	 */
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
			// An ancestor whose SY_DISABLED is not "1" is skipped, while a missing ancestor
			// throws. For example, path "/ROOT/g1/c" looks up g1 and keeps it as a module only
			// when its flag is "1".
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
			// Each config is written before the column is cleared, for both columns in turn.
			jeFileManager.createFile(upTemPath + "/charts/datas/" + chart.getPkValue() + "_ATTRCONFIG.json", chart.getStr("CHARTS_ATTRCONFIG"), "UTF-8", JEFileType.PLATFORM);
			chart.set("CHARTS_ATTRCONFIG", "");
			jeFileManager.createFile(upTemPath + "/charts/datas/" + chart.getPkValue() + "_DSCONFIG.json", chart.getStr("CHARTS_DSCONFIG"), "UTF-8", JEFileType.PLATFORM);
			chart.set("CHARTS_DSCONFIG", "");
		}
		jeFileManager.createFile(upTemPath + "/charts/charts.json", jsonBuilder.buildListPageJson(new Long(charts.size()), charts, false), "UTF-8", JEFileType.PLATFORM);
	}

	/**
	 * Same shape as packageChart for reports: enabled reports, ancestors with SY_DISABLED '1' as
	 * modules, and REPORT_DSCONFIG moved into reports/datas/<id>_DSCONFIG.json. upgradeReport
	 * reads these files from the reports folder.
	 */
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

	/**
	 * Exports the enabled data sources whose id is in any of the four lists, joined with OR.
	 * Ancestors with SY_DISABLED '1' become modules, and DATASOURCE_CONFIG moves into
	 * dataSources/datas/<id>.json before dataSources.json is written without it.
	 */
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
			// The config is written before the column is cleared, so the data file holds the real
			// configuration.
			jeFileManager.createFile(upTemPath + "/dataSources/datas/" + dataSource.getPkValue() + ".json", dataSource.getStr("DATASOURCE_CONFIG"), "UTF-8", JEFileType.PLATFORM);
			dataSource.set("DATASOURCE_CONFIG", "");
		}
		jeFileManager.createFile(upTemPath + "/dataSources/dataSources.json", jsonBuilder.buildListPageJson(new Long(dataSources.size()), dataSources, false), "UTF-8", JEFileType.PLATFORM);
	}

	/**
	 * Copies the front-end files picked in UPPACKAGE_FRONTTYPE_CODE into jslib/. CORE, TOOL and
	 * RESOURCE each add one library file, LANGUAGE adds both locale files, LOGIN and INDEX add
	 * login.jsp and index.jsp from the web root, and PRO adds nothing. upgradeFront reads the same
	 * codes to copy these files back.
	 */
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
			// Unknown codes fall through every branch and add nothing. For example,
			// "CORE,LOGIN,XYZ" copies the core library and login.jsp.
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
				// Both locale files go together whenever LANGUAGE is chosen.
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

	/**
	 * Copies the chosen files from /JE/resource/ into resource/, keeping their relative paths. A
	 * path that would leave that folder stops packaging with an IllegalArgumentException.
	 */
	@Override
	public void packageResource(DynaBean dynaBean, String upTemPath) {
		String basePath = "/JE/resource/";
		String resourceNames = dynaBean.getStr("UPPACKAGE_RESOURCES");
		if (StringUtil.isNotEmpty(resourceNames)) {
			for (String filePath : resourceNames.split(",")) {
				// Checked before any copy of this entry. Earlier entries are already copied when a
				// later one fails.
				if (!isInsideFolder(basePath, filePath)) {
					throw new IllegalArgumentException("资源路径无效: " + filePath);
				}
				jeFileManager.copyFile(basePath + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upTemPath + "/resource/" + filePath, JEFileType.PLATFORM);
			}
		}
	}

	/**
	 * Path check on text only. base + relative is normalized and must stay under the normalized
	 * base without equalling it. For example, "/JE/resource/" + "css/a.css" passes, while "../x"
	 * normalizes to "/JE/x" and fails. An empty relative path normalizes to the base and fails,
	 * and a syntax error in the path returns false.
	 */
	private static boolean isInsideFolder(String base, String relative) {
		try {
			Path root = Paths.get(base).normalize();
			Path target = Paths.get(base + relative).normalize();
			return target.startsWith(root) && !target.equals(root);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Fetches five API document sets by POST, with type java, javascript, app, method and help,
	 * and stores each response as it is under api/. upgradeApi reads the same five file names and
	 * rebuilds the API tables from them.
	 */
	@Override
	public void packageApi(DynaBean dynaBean, String upTemPath) {
		String url = "http://www.vendor.example/saas/systemInfoAction!loadApi.action";
		// The third argument is null for every request, and the only difference between the five
		// is the type parameter.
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

	/**
	 * Exports the chosen APKs with their root app nodes, the chosen app functions and their
	 * fields, the chosen plugins with their file lists, the chosen version rows, and every
	 * attachment of these. Attachments whose file exists are copied into phone/files. Only those
	 * copied rows are written to documents.json, so upgradePhone never looks for a file that was
	 * not packaged.
	 */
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
			// Each APK's ROOT app node is exported with the chosen functions, so upgradePhone can
			// rebuild the app tree under its root.
			DynaBean rootNode = serviceTemplate.selectOne("JE_PHONE_APP", " AND SY_NODETYPE='ROOT' AND APP_APK_ID='" + apk.getStr("JE_PHONE_APK_ID") + "'");
			if (rootNode != null) {
				apps.add(rootNode);
			}
		}
		// Functions are ordered by SY_LAYER and then SY_ORDERINDEX, so parents come before
		// children in apps.json.
		List<DynaBean> funcInfos = serviceTemplate.selectList("JE_PHONE_APP", " AND JE_PHONE_APP_ID IN (" + StringUtil.buildArrayToString(dynaBean.getStr("UPPACKAGE_APPFUNCIDS", "").split(",")) + ") ORDER BY SY_LAYER ASC,SY_ORDERINDEX ASC");
		for (DynaBean funcInfo : funcInfos) {
			apps.add(funcInfo);
			// Only APP_TYPE "func" entries get a field file, matching the type that upgradePhone
			// rebuilds fields for.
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
			// A document whose file is missing is left out of both the copy and documents.json.
			if (jeFileManager.existsFile(document)) {
				jeFileManager.copyFile(document, upTemPath + "/phone/files" + filePath, JEFileType.PLATFORM);
				resultDocuments.add(document);
			}
		}
		if (documents.size() > 0) {
			jeFileManager.createFolder(upTemPath + "/icons/files", JEFileType.PLATFORM);
		}
		// The five list files are written even when empty, and upgradePhone reads all five.
		jeFileManager.createFile(upTemPath + "/phone/apks.json", jsonBuilder.buildListPageJson(new Long(apks.size()), apks, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/documents.json", jsonBuilder.buildListPageJson(new Long(resultDocuments.size()), resultDocuments, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/apps.json", jsonBuilder.buildListPageJson(new Long(apps.size()), apps, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/plugins.json", jsonBuilder.buildListPageJson(new Long(plugins.size()), plugins, false), "UTF-8", JEFileType.PLATFORM);
		jeFileManager.createFile(upTemPath + "/phone/appversions.json", jsonBuilder.buildListPageJson(new Long(appUps.size()), appUps, false), "UTF-8", JEFileType.PLATFORM);
	}

	/**
	 * Exports business data chosen through JE_CORE_UPTABLE rows. datas.json lists the rows in
	 * SY_ORDERINDEX order, and each table's data goes to <tableCode>.json, filtered by its
	 * UPTABLE_WHERESQL fragment. Rows without a table code are skipped, and the codes and names
	 * used are written back into UPPACKAGE_UPTABLECODES and UPPACKAGE_UPTABLENAMES.
	 */
	@Override
	public void packageDatas(DynaBean dynaBean, String upTemPath) {
		List<DynaBean> upTables = serviceTemplate.selectList("JE_CORE_UPTABLE", " AND JE_CORE_UPPACKAGE_ID='" + dynaBean.getPkValue() + "' order by SY_ORDERINDEX");
		// Written before the loop, so it also lists rows whose table code is empty. upgradeDatas
		// skips those rows too.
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
			// The stored condition fragment is passed as it is; an empty value selects the whole
			// table.
			List<DynaBean> datas = serviceTemplate.selectList(tableCode, upTable.getStr("UPTABLE_WHERESQL", ""));
			jeFileManager.createFile(upTemPath + "/datas/" + tableCode + ".json", jsonBuilder.buildListPageJson(new Long(datas.size()), datas, false), "UTF-8", JEFileType.PLATFORM);
		}
		dynaBean.set("UPPACKAGE_UPTABLECODES", StringUtil.buildSplitString(ArrayUtils.getArray(tableCodes), ","));
		dynaBean.set("UPPACKAGE_UPTABLENAMES", StringUtil.buildSplitString(ArrayUtils.getArray(tableNames), ","));
	}


    /**
     * 将升级包需要的jar包复制到升级临时目录的jars目录下
     * @param dynaBean 升级包
     * @param upgradeTemPath 升级临时目录
     */
    public void packageJar(DynaBean dynaBean, String upgradeTemPath) {
        // CORE and PRO in UPPACKAGE_BACKRES_CODE each add one fixed platform jar. Any names in
        // UPPACKAGE_JARS are added after them, so the same name can appear twice.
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
                // The two fixed platform jars are read from a fixed folder under /JE/data/upgrade,
                // and every other jar from /WEB-INF/lib.
                pathPree = "/JE/data/upgrade/jeJar/";
            }
            jeFileManager.copyFile(pathPree + jar, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, upgradeTemPath + "/jars/" + jar, JEFileType.PLATFORM);
        }
    }

    /**
     * Reads an uploaded zip and returns a new, unsaved JE_CORE_UPHISTORY bean that upgrade can
     * later apply. type is the kind of package the user expects: CORE, SAAS or anything else for a
     * project package. The method throws when the kind differs, when dependencies are not yet
     * applied, or, for CORE, when the signature check fails. Apart from create info, the only
     * thing it saves is the description document.
     */
    @Override
    public DynaBean parseUpgradeZip(String zipPath, String type) {
        String upgradePath = WebUtils.getConfigVar("sys.upgrade.path");
        String upgradeTemPath = upgradePath + "/tem/";

        //清空临时目录并解压升级包
        jeFileManager.deleteFolder(upgradeTemPath, JEFileType.PLATFORM);
        // The whole tem folder was deleted just before this, including any per-run folders that
        // doPackage or upgrade keep there, and is then recreated for this zip.
        jeFileManager.createFolder(upgradeTemPath, JEFileType.PLATFORM);
        // The uploaded zip is read as a PROJECT-type file and unpacked as PLATFORM.
        jeFileManager.unZip(zipPath, JEFileType.PROJECT, JEFileSaveType.DEFAULT, upgradeTemPath, JEFileType.PLATFORM);

        // "" is returned when the file is missing. That text then fails the signature check for
        // CORE packages or the JSON parse below.
        String packageContext = jeFileManager.readTxt(upgradeTemPath + "/upgrade.json", "UTF-8", "", JEFileType.PLATFORM);
        if ("CORE".equals(type)) {//验证升级包签名
            // For CORE packages the verification value is read from the TABLECOLUMN_REMARK of one
            // fixed JE_CORE_TABLECOLUMN row. If the row or the value is missing, the import stops
            // before any signature check.
            DynaBean uniqueBean = serviceTemplate.selectOne("JE_CORE_TABLECOLUMN", " AND JE_CORE_TABLECOLUMN_ID='319fd71e-b5fe-4752-ad43-bf07423613fb'");
            String name = uniqueBean == null ? null : uniqueBean.getStr("TABLECOLUMN_REMARK");
            if(Strings.isNullOrEmpty(name)){
                throw new PlatformException("升级包验证错误！请使用您的证书下载升级包！",PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR);
            }
            // The exception thrown inside the try is caught by the catch below, so a failed
            // verification ends with the second message, the same as an error inside stampVerify.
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
        // Dependencies are the package ids in UPPACKAGE_YLBZJ. Each must match UPHISTORY_SJBZJ on
        // a history row with UPHISTORY_UPGRADE '1'. For example, dependencies {A, B} with only A
        // applied give 1 < 2, and the import stops.
        if (StringUtil.isNotEmpty(ylPackageIds)) {
            String[] ylIdArray = ylPackageIds.split(",");
            // The set removes repeated dependency ids, so "A,A" needs A applied only once.
            Set<String> ylIdSet = new HashSet<>(Arrays.asList(ylIdArray));
            List<DynaBean> upgradedList = serviceTemplate.selectList("JE_CORE_UPHISTORY", " AND UPHISTORY_UPGRADE='1'");
            Set<String> upgradedIds = new HashSet<>();
            for (DynaBean upgradedBean : upgradedList) {
                if (ylIdSet.contains(upgradedBean.getStr("UPHISTORY_SJBZJ"))) {
                    upgradedIds.add(upgradedBean.getStr("UPHISTORY_SJBZJ"));
                }
            }
            if (upgradedIds.size() < ylIdSet.size()) {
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

        // Only CORE packages must carry the platform tag that doPackage stamps into SY_PIID.
        // String concatenation turns a missing tag into "null", which fails the check.
        if (type.equals("CORE")) {//只判断平台包
            String platType = packageValues.get("SY_PIID") + "";
            if (!"JEPAAS".equals(platType)) {
                //非JEPAAS平台包不允许导入
                throw new PlatformException("该包不是JEPAAS平台升级包，请选择JEPAAS平台升级包！", PlatformExceptionEnum.JE_SYS_UPGRADE_PARSEPZIP_ERROR, new Object[]{packageValues});
            }
        }

        DynaBean upgrade = new DynaBean("JE_CORE_UPHISTORY",false);
        upgrade.set("$PK_CODE$","JE_CORE_UPHISTORY_ID");
        // Each parse gets a new history id, so importing the same zip twice gives two history
        // rows.
        upgrade.set("JE_CORE_UPHISTORY_ID", JEUUID.uuid());
        upgrade.set("UPHISTORY_BM", packageValues.get("UPPACKAGE_BM"));
        upgrade.set("UPHISTORY_BB", packageValues.get("UPPACKAGE_BB"));
        // The file name joins UPPACKAGE_BM and UPPACKAGE_BB with no separator, unlike the "-" that
        // doPackage used for the display name.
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
        // The portal fields come from the PROTAL keys. This is the field that upgrade checks
        // before calling upgradePortal.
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
        // Holds the source package's own id. Later imports that list this package as a dependency
        // compare against this field.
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
        // The flag is "1" only when both a bean name and a method were packaged. doCallUpgradeBean
        // runs that method after the history row is applied and then sets the flag back to "0".
        if (StringUtil.isNotEmpty((String) packageValues.get("UPPACKAGE_BEANNAME")) && StringUtil.isNotEmpty((String) packageValues.get("UPPACKAGE_METHOD"))) {
            upgrade.set("UPHISTORY_WZX", "1");
        } else {
            upgrade.set("UPHISTORY_WZX", "0");
        }
        upgrade.set("SY_PIID", packageValues.get("SY_PIID"));
        // A new history row starts as not applied. The dependency check above counts only rows
        // with UPHISTORY_UPGRADE '1'.
        upgrade.set("UPHISTORY_UPGRADE", "0");
        upgrade.set("SYPP", "0");
        //升级说明
        if (StringUtil.isNotEmpty((String) packageValues.get("UPPACKAGE_XXSM"))) {
            String fileInfo = packageValues.get("UPPACKAGE_XXSM") + "";

            // The description file is stored under the upload root in a folder named by the
            // configured date format.
            String filePath = WebUtils.getConfigVar("struts.upload.path") + "/" + DateUtils.formatDate(new Date(), ConfigCacheManager.getCacheValue("struts.upload.dirFormat"));
            jeFileManager.createFolder(filePath, JEFileType.PLATFORM);

            //1.生成文件地址
            String fileName = fileInfo.split("\\*")[0];
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
            String address = filePath + "/" + JEUUID.uuid() + "." + fileType;

            //2.创建文件
            if (!jeFileManager.existsFile(upgradeTemPath + "/说明." + fileType, JEFileType.PLATFORM)) {
                jeFileManager.createFile(upgradeTemPath + "/说明." + fileType, fileInfo, "UTF-8", JEFileType.PLATFORM);
            }
            File file = jeFileManager.readFile(upgradeTemPath + "/说明." + fileType, JEFileType.PLATFORM);
            jeFileManager.copyFile(upgradeTemPath + "/说明." + fileType, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, address, JEFileType.PLATFORM);
            // The copied file is registered as a document on the new history row's UPHISTORY_XXSM,
            // and the field then holds "name*newAddress".
            documentManager.doSaveDcoument(file, "JE_CORE_UPHISTORY", "JE_CORE_UPHISTORY", "UPHISTORY_XXSM", upgrade.getStr("JE_CORE_UPHISTORY_ID"), fileName, address, JEFileType.PLATFORM,"BEAN");
            upgrade.set("UPHISTORY_XXSM", fileName + "*" + address);
        }
        // Fills the create fields on the bean before it is returned; the bean itself is not saved
        // here.
        serviceTemplate.buildModelCreateInfo(upgrade);
        return upgrade;
    }


    /**
     * Imports funcInfo/. Modules come first: existing ones only take the packaged name and code,
     * new ones are inserted whole. Then each function is updated while keeping its local check and
     * version fields, or inserted with those fields reset. After that its child sets are deleted
     * and reinserted from the per-function files, and the attached documents and files are
     * restored.
     */
    @Override
    public void upgradeFuncInfo(String upgradePath, StringBuffer upgradeContext) {
        //获取文件内容
        String subSystemStr = jeFileManager.readTxt(upgradePath + "/subSystem.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> subSystems = jsonBuilder.toJsonArray(subSystemStr);
        for (HashMap subSystem : subSystems) {
            DynaBean targerSubSystem = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", (String) subSystem.get("JE_CORE_FUNCINFO_ID"));
            // An existing module is not overwritten beyond its name and code, so its local
            // position and other fields stay.
            if (targerSubSystem != null) {
                targerSubSystem.set("FUNCINFO_FUNCNAME", subSystem.get("FUNCINFO_FUNCNAME"));
                targerSubSystem.set("FUNCINFO_FUNCCODE", subSystem.get("FUNCINFO_FUNCCODE"));
                serviceTemplate.update(targerSubSystem);
            } else {
                targerSubSystem = new DynaBean("JE_CORE_FUNCINFO", false);
                targerSubSystem.setBeanValues(subSystem);
                targerSubSystem.set("$TABLE_CODE$","JE_CORE_FUNCINFO");
                serviceTemplate.insert(targerSubSystem);
            }
            upgradeContext.append("功能模块【" + targerSubSystem.getStr("FUNCINFO_FUNCNAME") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        String funcInfoStr = jeFileManager.readTxt(upgradePath + "/funcInfo.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> funcInfos = jsonBuilder.toJsonArray(funcInfoStr);
        for (HashMap funcInfo : funcInfos) {
            DynaBean targerFuncInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", (String) funcInfo.get("JE_CORE_FUNCINFO_ID"));
            if (targerFuncInfo != null) {
                //更新
                String checkUser = targerFuncInfo.getStr("FUNCINFO_CHECKUSER");
                String checkUserId = targerFuncInfo.getStr("FUNCINFO_CHECKUSERID");
                String status = targerFuncInfo.getStr("FUNCINFO_CHECKSTATUS");
                String version = targerFuncInfo.getStr("FUNCINFO_VERSION");
                String sfdb = targerFuncInfo.getStr("FUNCINFO_SFXDB");
                targerFuncInfo.setBeanValues(funcInfo);
                targerFuncInfo.set("FUNCINFO_CHECKUSER", checkUser);
                targerFuncInfo.set("FUNCINFO_CHECKUSERID", checkUserId);
                targerFuncInfo.set("FUNCINFO_CHECKSTATUS", status);
                targerFuncInfo.set("FUNCINFO_VERSION", version);
                targerFuncInfo.set("FUNCINFO_SFXDB", sfdb);
                targerFuncInfo.set("$TABLE_CODE$","JE_CORE_FUNCINFO");
                targerFuncInfo = serviceTemplate.update(targerFuncInfo);
                //删除列表
                String funcId = StringUtil.escapeSql(targerFuncInfo.getPkValue());
                String delColumnSql = "DELETE FROM JE_CORE_RESOURCECOLUMN WHERE RESOURCECOLUMN_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delColumnSql);
                //删除关联关系
                String delAssFieldSql = " DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FID='" + funcId + "'";
                pcServiceTemplate.executeSql(delAssFieldSql);
                String delChildSql = "DELETE FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delChildSql);
                String delBtnSql = "DELETE FROM JE_CORE_RESOURCEBUTTON WHERE RESOURCEBUTTON_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delBtnSql);
                String delFieldSql = "DELETE FROM JE_CORE_RESOURCEFIELD WHERE RESOURCEFIELD_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delFieldSql);
                String delQuerySql = "DELETE FROM JE_CORE_QUERYSTRATEGY WHERE QUERYSTRATEGY_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delQuerySql);
                String delGroupQuerySql = "DELETE FROM JE_CORE_GROUPQUERY WHERE GROUPQUERY_GNID='" + funcId + "'";
                pcServiceTemplate.executeSql(delGroupQuerySql);
                // Only SY_ZHID 'FUNC' permissions are deleted, matching what packageFuncInfo
                // exported.
                String delFuncPermSql = "DELETE FROM JE_SAAS_FUNCPERM WHERE JE_CORE_FUNCINFO_ID='" + funcId + "' AND SY_ZHID='FUNC'";
                pcServiceTemplate.executeSql(delFuncPermSql);
                // Clears the function's static output right after the update and before the new
                // child rows go in.
                staticizeManager.clearFuncAllStatize(targerFuncInfo.getStr("FUNCINFO_FUNCCODE"), true);
            } else {
                //插入,看父级是否存在，如果不存在不让进行升级
                DynaBean parentFunc = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", (String) funcInfo.get("SY_PARENT"));
                if (parentFunc == null) {
                    throw new PlatformException("功能【" + funcInfo.get("FUNCINFO_FUNCNAME") + "】找不到父级功能，升级失败!", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADE_FUNCINFO_ERROR, new Object[]{(String) funcInfo.get("SY_PARENT"), funcInfo});
                }
                targerFuncInfo = new DynaBean("JE_CORE_FUNCINFO", false);
                targerFuncInfo.setBeanValues(funcInfo);
                //初始化验证用户
                targerFuncInfo.set("FUNCINFO_CHECKUSER", "");
                targerFuncInfo.set("FUNCINFO_CHECKUSERID", "");
                targerFuncInfo.set("FUNCINFO_CHECKSTATUS", "ITEMIN");
                targerFuncInfo.set("FUNCINFO_VERSION", "0");
                targerFuncInfo.set("FUNCINFO_SFXDB", "0");
                targerFuncInfo.set("$TABLE_CODE$","JE_CORE_FUNCINFO");
                targerFuncInfo = serviceTemplate.insert(targerFuncInfo);
            }
            // The folder name comes from the saved row's code, which setBeanValues copied from the
            // package, so it matches the folder that packageFuncInfo wrote.
            String funcCode = targerFuncInfo.getStr("FUNCINFO_FUNCCODE");
            //插入列
            String columnStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/columns.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> columns = jsonBuilder.toJsonArray(columnStr);
            for (HashMap column : columns) {
                DynaBean columnBean = new DynaBean("JE_CORE_RESOURCECOLUMN", false);
                columnBean.setBeanValues(column);
                columnBean.set("$TABLE_CODE$","JE_CORE_RESOURCECOLUMN");
                serviceTemplate.insert(columnBean);
            }
            //插入字段
            String fieldStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/fields.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> fields = jsonBuilder.toJsonArray(fieldStr);
            for (HashMap field : fields) {
                DynaBean fieldBean = new DynaBean("JE_CORE_RESOURCEFIELD", false);
                fieldBean.setBeanValues(field);
                fieldBean.set("$TABLE_CODE$","JE_CORE_RESOURCEFIELD");
                serviceTemplate.insert(fieldBean);
            }
            //插入查询
            String queryStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/querys.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> querys = jsonBuilder.toJsonArray(queryStr);
            for (HashMap query : querys) {
                DynaBean queryBean = new DynaBean("JE_CORE_QUERYSTRATEGY", false);
                queryBean.setBeanValues(query);
                queryBean.set("$TABLE_CODE$","JE_CORE_QUERYSTRATEGY");
                serviceTemplate.insert(queryBean);
            }
            //插入组合查询
            if (jeFileManager.existsFile(upgradePath + "/" + funcCode + "/groupquerys.json", JEFileType.PLATFORM)) {
                String groupQueryStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/groupquerys.json", "UTF-8", "", JEFileType.PLATFORM);
                if (StringUtil.isNotEmpty(groupQueryStr)) {
                    List<HashMap> groupQuerys = jsonBuilder.toJsonArray(groupQueryStr);
                    if (groupQuerys != null) {
                        for (HashMap groupQuery : groupQuerys) {
                            DynaBean groupQueryBean = new DynaBean("JE_CORE_GROUPQUERY", false);
                            groupQueryBean.setBeanValues(groupQuery);
                            groupQueryBean.set("$TABLE_CODE$","JE_CORE_GROUPQUERY");
                            serviceTemplate.insert(groupQueryBean);
                        }
                    }
                }
            }
            //插入功能授权
            if (jeFileManager.existsFile(upgradePath + "/" + funcCode + "/funcperms.json", JEFileType.PLATFORM)) {
                String funcPermStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/funcperms.json", "UTF-8", "", JEFileType.PLATFORM);
                if (StringUtil.isNotEmpty(funcPermStr)) {
                    List<HashMap> funcPerms = jsonBuilder.toJsonArray(funcPermStr);
                    if (funcPerms != null) {
                        for (HashMap funcPerm : funcPerms) {
                            DynaBean funcPermBean = new DynaBean("JE_SAAS_FUNCPERM", false);
                            funcPermBean.setBeanValues(funcPerm);
                            funcPermBean.set("$TABLE_CODE$","JE_SAAS_FUNCPERM");
                            serviceTemplate.insert(funcPermBean);
                        }
                    }
                }
            }
            //插入按钮
            String buttonStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/buttons.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> buttons = jsonBuilder.toJsonArray(buttonStr);
            for (HashMap button : buttons) {
                DynaBean buttonBean = new DynaBean("JE_CORE_RESOURCEBUTTON", false);
                buttonBean.setBeanValues(button);
                // The button is adjusted before the insert, so older button rows get font icons
                // and style classes.
                formatJe4JeplusBtn(buttonBean);
                buttonBean.set("$TABLE_CODE$","JE_CORE_RESOURCEBUTTON");
                serviceTemplate.insert(buttonBean);
            }
            //插入子功能
            String childrenStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/children.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> childrens = jsonBuilder.toJsonArray(childrenStr);
            for (HashMap children : childrens) {
                // The nested "fields" list is taken out and removed before setBeanValues, so the
                // relation row does not carry it. The fields are inserted one by one after their
                // relation.
                List<HashMap> childrenFields = jsonBuilder.toJsonArray((JSONArray) children.get("fields"));
                children.remove("fields");
                DynaBean childrenBean = new DynaBean("JE_CORE_FUNCRELATION", false);
                childrenBean.setBeanValues(children);
                childrenBean.set("$TABLE_CODE$","JE_CORE_FUNCRELATION");
                serviceTemplate.insert(childrenBean);
                //插入子功能字段
                for (HashMap childrenField : childrenFields) {
                    DynaBean childrenFieldBean = new DynaBean("JE_CORE_ASSOCIATIONFIELD", false);
                    childrenFieldBean.setBeanValues(childrenField);
                    childrenFieldBean.set("$TABLE_CODE$","JE_CORE_ASSOCIATIONFIELD");
                    serviceTemplate.insert(childrenFieldBean);
                }
            }
            upgradeContext.append("功能【" + targerFuncInfo.getStr("FUNCINFO_FUNCNAME") + "(" + targerFuncInfo.getStr("FUNCINFO_FUNCCODE") + ")】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        //处理文档
        String documentStr = jeFileManager.readTxt(upgradePath + "/documents.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> documents = jsonBuilder.toJsonArray(documentStr);
        for (HashMap document : documents) {
            DynaBean targerDocument = serviceTemplate.selectOneByPk("JE_CORE_DOCUMENT", (String) document.get("JE_CORE_DOCUMENT_ID"));
            if (targerDocument != null) {
                targerDocument.setBeanValues(document);
                targerDocument.set("$TABLE_CODE$","JE_CORE_DOCUMENT");
                targerDocument=serviceTemplate.update(targerDocument);
            } else {
                targerDocument = new DynaBean("JE_CORE_DOCUMENT", false);
                targerDocument.setBeanValues(document);
                targerDocument.set("$TABLE_CODE$","JE_CORE_DOCUMENT");
                targerDocument=serviceTemplate.insert(targerDocument);
            }
            String filePath = targerDocument.getStr("DOCUMENT_ADDRESS");
            if (isWithinBasePath(filePath)) {
                jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
            } else {
                logger.warn("文件路径【" + filePath + "】不合法，已跳过...");
            }
        }
    }


    /**
     * Fills icon and style fields for buttons that have neither RESOURCEBUTTON_FONTICONCLS nor
     * RESOURCEBUTTON_FONTICONCOLOR. Known FORM, GRID and ACTION codes get a set icon and style
     * class. Other FORM and GRID buttons get a circle icon, other ACTION buttons get empty values,
     * and other types are left untouched. Only ACTION buttons get a colour.
     */
    private void formatJe4JeplusBtn(DynaBean btn) {
        //如果存在高级属性的话，该按钮不是je4的按钮，不进行替换
        if (btn.containsKey("RESOURCEBUTTON_FONTICONCLS") || btn.containsKey("RESOURCEBUTTON_FONTICONCOLOR")) {
            return;
        }

        String btnCode = btn.getStr("RESOURCEBUTTON_CODE");
        // The type is compared without case, so "form" and "FORM" take the same branch, while
        // button codes must match exactly.
        if ("FORM".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE", ""))) {
            if ("formSaveBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-save");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("formNewBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-plus");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C01");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("formCopyBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-clone");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C06");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("formBackBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-mail-reply");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa fa-circle-o");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            }
        } else if ("GRID".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE", ""))) {
            if ("gridInsertBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-plus");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C01");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridEditBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-edit");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C03");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridUpdateBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-save");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C03");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridRemoveBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-remove");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C04");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridDisabledBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-remove");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C02");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridExportXLSBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-file-excel-o");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_L02");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa fa-circle-o");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            }
        } else if ("ACTION".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE", ""))) {
            if ("actionUpdate".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-ok-2");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else if ("actionEdit".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-brush");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else if ("actionRemove".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-cancel-5");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C06");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else if ("actionAdd".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-plus-squared");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            }
        }
    }

    /**
     * Imports tables/: modules first, then each table or view in tables.json order, registering
     * its columns, keys and indexes and running its DDL unless noDdlTableCodes lists it. View
     * create statements are collected and run at the end, ordered so that a view used in another
     * view's SQL is created first. upView "1" lets packaged view statements run.
     */
    @Override
    public void upgradeTables(String upgradePath,String noDdlTableCodes,StringBuffer upgradeContext,String upView) {
        /*
         * 处理模块的表链接信息
         */
        String moduleStr= jeFileManager.readTxt(upgradePath+"/modules.json","UTF-8","", JEFileType.PLATFORM);
        List<HashMap> modules=jsonBuilder.toJsonArray(moduleStr);
        upgradeContext.append("开始升级资源表模块信息...<br/>");
        sendUpgradeContext(upgradeContext.toString());
        logger.info("开始升级资源表模块信息...");
        for(HashMap module:modules) {
            DynaBean targerModule=serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE",(String) module.get("JE_CORE_RESOURCETABLE_ID"));
            // An existing module only takes the packaged name and code; new ones are inserted
            // whole.
            if(targerModule!=null) {
                targerModule.set("RESOURCETABLE_TABLENAME", module.get("RESOURCETABLE_TABLENAME"));
                targerModule.set("RESOURCETABLE_TABLECODE", module.get("RESOURCETABLE_TABLECODE"));
                serviceTemplate.update(targerModule);
            }else {
                targerModule=new DynaBean("JE_CORE_RESOURCETABLE",false);
                targerModule.setBeanValues(module);
                targerModule.set("$TABLE_CODE$","JE_CORE_RESOURCETABLE");
                serviceTemplate.insert(targerModule);
            }
            logger.info("表模块【"+targerModule.getStr("RESOURCETABLE_TABLENAME")+"】升级完毕...");
            upgradeContext.append("表模块【"+targerModule.getStr("RESOURCETABLE_TABLENAME")+"】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        /*
         * tables.json文件内容：资源表列表
         */
        String tableStr= jeFileManager.readTxt(upgradePath+"/tables.json","UTF-8","", JEFileType.PLATFORM);
        List<HashMap> tables=jsonBuilder.toJsonArray(tableStr);
        List<String> dbTableNames=new ArrayList<String>();
        // The database's table names, which are compared in upper case below to tell whether a
        // table already physically exists.
        dbTableNames=DataBaseUtils.getDataBaseTableNames();

        // All index names in the database, used to avoid a name clash when an index is kept with
        // its packaged name.
        List<String> allIndexs=pcDataService.loadDbIndex();
        /**
         * 创建视图使用
         */
        List<String> viewNames=new ArrayList<String>();
        List<String> viewSqls=new ArrayList<String>();
        logger.info("获取当前数据库"+dbTableNames.size()+"张表信息..."+"<br/>");
        upgradeContext.append("获取当前数据库"+dbTableNames.size()+"张表信息..."+"<br/>");
        sendUpgradeContext(upgradeContext.toString());
        /**
         * 遍历资源表目录
         */
        for(HashMap table:tables) {
            // viewStr is "1" for VIEW rows. Views skip DDL, take all their column, key and index
            // rows from the package, and are always marked as created.
            String viewStr = "VIEW".equalsIgnoreCase((String) table.get("RESOURCETABLE_TYPE")) ? "1" : "0";
            String nowTableCode=(String) table.get("RESOURCETABLE_TABLECODE");
            String nowTableName=(String) table.get("RESOURCETABLE_TABLENAME");
            logger.info("开始升级资源表 【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"信息..." + "<br/>");
            upgradeContext.append("开始升级资源表 【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"信息..." + "<br/>");
            sendUpgradeContext(upgradeContext.toString());
            DynaBean targerTable = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", (String) table.get("JE_CORE_RESOURCETABLE_ID"));
            if (targerTable != null) {
                logger.info("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 已存在，执行修改操作..." + "<br/>");
                upgradeContext.append("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 已存在，执行修改操作..." + "<br/>");
                sendUpgradeContext(upgradeContext.toString());
                // The code is read before setBeanValues overwrites it. For example, if the stored
                // code is T_OLD and the database has T_OLD, RESOURCETABLE_OLDTABLECODE becomes
                // T_OLD; if T_OLD is not in the database, ISCREATE becomes "0", so createTable
                // runs.
                String oldTableCode=targerTable.getStr("RESOURCETABLE_TABLECODE");
                targerTable.setBeanValues(table);
                if (!dbTableNames.contains(oldTableCode.toUpperCase())) {
                    targerTable.set("RESOURCETABLE_ISCREATE","0");//表未创建
                } else {
                    targerTable.set("RESOURCETABLE_OLDTABLECODE", oldTableCode);//修改表名称
                }
                // This runs after the branch above, so a view whose old code is missing from the
                // database still ends up with ISCREATE "1".
                if("1".equals(viewStr)|| dbTableNames.contains(oldTableCode.toUpperCase())) {
                    targerTable.set("RESOURCETABLE_ISCREATE","1");//表已创建
                }
                targerTable.set("$TABLE_CODE$","JE_CORE_RESOURCETABLE");
                targerTable = serviceTemplate.update(targerTable);
            } else {
                upgradeContext.append("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 未存在，执行添加操作..." + "<br/>");
                logger.info("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 未存在，执行添加操作..."  + "<br/>");
                sendUpgradeContext(upgradeContext.toString());
                targerTable = new DynaBean("JE_CORE_RESOURCETABLE", false);
                targerTable.setBeanValues(table);
                String tableCode = targerTable.getStr("RESOURCETABLE_TABLECODE");
                targerTable.set("$TABLE_CODE$","JE_CORE_RESOURCETABLE");
                // New rows are marked created when the table already exists in the database, so
                // updateTable is used instead of createTable.
                if ("1".equals(viewStr) || dbTableNames.contains(tableCode.toUpperCase())) {
                    targerTable.set("RESOURCETABLE_ISCREATE", "1");
                } else {
                    targerTable.set("RESOURCETABLE_ISCREATE", "0");//表未创建
                }
                targerTable = serviceTemplate.insert(targerTable);
            }
            String tableCode=targerTable.getStr("RESOURCETABLE_TABLECODE");
            /*
             * 获取数据库中该表的索引集合
             */
            String isCreate=targerTable.getStr("RESOURCETABLE_ISCREATE");
            List<DbIndex> dbIndexs = new ArrayList<DbIndex>();
            // Live indexes are loaded only for physical tables that exist; for new tables and
            // views the list stays empty.
            if("1".equals(isCreate)&&!"1".equals(viewStr)) {
                dbIndexs=pcDataService.loadTableIndex(tableCode.toUpperCase());
            }
            /*
             * 读取表字段信息
             */
            String columnStr= jeFileManager.readTxt(upgradePath+"/"+tableCode+"/columns.json","UTF-8","", JEFileType.PLATFORM);
            List<HashMap> columns=jsonBuilder.toJsonArray(columnStr);
            // Views drop all their stored columns, keys and indexes first, so the package defines
            // them completely.
            if("1".equals(viewStr)){
                /**
                 * 视图会全部根据最新json文件重新设置一次，这里全部删除重新设置即可
                 */
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID='"+ targerTable.getStr("JE_CORE_RESOURCETABLE_ID") +"'");
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEKEY WHERE TABLEKEY_RESOURCETABLE_ID='"+ targerTable.getStr("JE_CORE_RESOURCETABLE_ID") +"'");
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEINDEX WHERE TABLEINDEX_RESOURCETABLE_ID='"+ targerTable.getStr("JE_CORE_RESOURCETABLE_ID") +"'");
            }
            /*
             * 遍历资源表字段信息
             */
            for(HashMap column:columns) {
                String columnCode=column.get("TABLECOLUMN_CODE")+"";
                // A column is matched by primary key first. If none matches, a row with the same
                // code on the same table is deleted, so the packaged row with its own key is
                // inserted in its place.
                DynaBean columnBean=serviceTemplate.selectOneByPk("JE_CORE_TABLECOLUMN",(String) column.get("JE_CORE_TABLECOLUMN_ID"));
                /**
                 * 按主键未找到时，按编码查找同表的旧字段，
                 * 将其删除，以升级文件中的主键重新添加
                 */
                if(columnBean==null){
                    String tableId=column.get("TABLECOLUMN_RESOURCETABLE_ID")+"";
                    columnBean=serviceTemplate.selectOne("JE_CORE_TABLECOLUMN"," AND TABLECOLUMN_CODE='"+columnCode+"' AND TABLECOLUMN_RESOURCETABLE_ID='"+tableId+"'");
                    if(columnBean!=null){
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLECOLUMN WHERE JE_CORE_TABLECOLUMN_ID='"+ columnBean.getStr("JE_CORE_TABLECOLUMN_ID") +"'");
                        columnBean=null;
                    }
                }
                if(columnBean!=null) {
                    // The stored unique flag is read before the overwrite. The incoming code goes
                    // to TABLECOLUMN_OLDCODE and that flag to TABLECOLUMN_OLDUNIQUE.
                    String unique=columnBean.getStr("TABLECOLUMN_UNIQUE");
                    columnBean.setBeanValues(column);
                    columnBean.set("TABLECOLUMN_OLDCODE",columnCode);
                    columnBean.set("TABLECOLUMN_OLDUNIQUE",unique);
                    // Both VARCHAR4000 and VARCHAR of length 4000 are stored as CLOB. For example,
                    // VARCHAR with length "4000" becomes CLOB, while length "3999" stays VARCHAR.
                    if("VARCHAR4000".equals(columnBean.getStr("TABLECOLUMN_TYPE"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }else if("VARCHAR".equals(columnBean.getStr("TABLECOLUMN_TYPE"))
                            && "4000".equals(columnBean.getStr("TABLECOLUMN_LENGTH"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }
                    columnBean.set("$TABLE_CODE$","JE_CORE_TABLECOLUMN");
                    // SY_TREEORDERINDEX gets length 383 on MYSQL and 900 on any other DBNAME,
                    // whatever the package held.
                    if("SY_TREEORDERINDEX".equals(columnCode)){
                        if("MYSQL".equals(PCDaoTemplateImpl.DBNAME)){
                            columnBean.set("TABLECOLUMN_LENGTH","383");
                        }else{
                            columnBean.set("TABLECOLUMN_LENGTH","900");
                        }
                    }
                    // A column with an empty code is deleted instead of updated.
                    if(StringUtil.isEmpty(columnCode)){
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLECOLUMN WHERE JE_CORE_TABLECOLUMN_ID='"+ columnBean.getStr("JE_CORE_TABLECOLUMN_ID") +"'");
                    }else{
                        serviceTemplate.update(columnBean);
                    }
                }else {
                    columnBean=new DynaBean("JE_CORE_TABLECOLUMN",false);
                    columnBean.setBeanValues(column);
                    columnBean.set("$TABLE_CODE$","JE_CORE_TABLECOLUMN");
                    // New columns on tables start with ISCREATE "0", so the DDL step adds them; on
                    // views they count as created.
                    if("1".equals(viewStr)) {
                        columnBean.set("TABLECOLUMN_ISCREATE","1");
                    }else {
                        columnBean.set("TABLECOLUMN_ISCREATE","0");
                    }
                    if("VARCHAR4000".equals(columnBean.getStr("TABLECOLUMN_TYPE"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }else if("VARCHAR".equals(columnBean.getStr("TABLECOLUMN_TYPE"))
                            && "4000".equals(columnBean.getStr("TABLECOLUMN_LENGTH"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }
                    if("SY_TREEORDERINDEX".equals(columnBean.getStr("TABLECOLUMN_CODE"))){
                        if("MYSQL".equals(PCDaoTemplateImpl.DBNAME)){
                            columnBean.set("TABLECOLUMN_LENGTH","383");
                        }else{
                            columnBean.set("TABLECOLUMN_LENGTH","900");
                        }
                    }
                    // A new column with an empty code is never inserted.
                    if(StringUtil.isNotEmpty(columnCode)){
                        serviceTemplate.insert(columnBean);
                    }
                }
            }
            /*
             * 读取表键信息
             */
            String keyStr= jeFileManager.readTxt(upgradePath+"/"+tableCode+"/keys.json","UTF-8","", JEFileType.PLATFORM);
            List<HashMap> keys=jsonBuilder.toJsonArray(keyStr);
            // For keys, noIds leaves out the key's own row when it already exists, so the clean-up
            // below never deletes the row that is about to be updated.
            for(HashMap key:keys) {
                DynaBean keyBean=serviceTemplate.selectOneByPk("JE_CORE_TABLEKEY",(String) key.get("JE_CORE_TABLEKEY_ID"));
                String keyType=key.get("TABLEKEY_TYPE")+"";
                String tableId=key.get("TABLEKEY_RESOURCETABLE_ID")+"";
                String linkeTable=key.get("TABLEKEY_LINKTABLE")+"";
                String linkeField=key.get("TABLEKEY_LINECOLUMNCODE")+"";
                boolean haveKey=false;
                String noIds="";
                if(keyBean!=null) {
                    noIds=" AND JE_CORE_TABLEKEY_ID!='"+(String) key.get("JE_CORE_TABLEKEY_ID")+"'";
                }
                // A table keeps one Primary key row: other Primary rows are deleted, and if any of
                // them was created in the database the new row inherits ISCREATE "1".
                if("Primary".equals(keyType)) {
                    List<DynaBean> keySize=serviceTemplate.selectList("JE_CORE_TABLEKEY"," AND TABLEKEY_TYPE='Primary' AND TABLEKEY_RESOURCETABLE_ID='"+tableId+"'"+noIds);
                    if(keySize.size()>0) {
                        for(DynaBean k:keySize) {
                            if("1".equals(k.getStr("TABLEKEY_ISCREATE"))) {
                                haveKey=true;
                            }
                        }
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEKEY WHERE 1=1 "+ " AND TABLEKEY_TYPE='Primary' AND TABLEKEY_RESOURCETABLE_ID='"+ tableId +"'"+noIds);
                    }
                }else if("Foreign".equals(keyType)){
                    // Foreign keys are cleaned up only when the key is new: rows with the same
                    // linked table and column are deleted, and their created state is inherited.
                    if(keyBean==null){
                        List<DynaBean> keySize=serviceTemplate.selectList("JE_CORE_TABLEKEY"," AND TABLEKEY_LINKTABLE='"+linkeTable+"' AND TABLEKEY_LINECOLUMNCODE='"+linkeField+"' AND TABLEKEY_TYPE='Foreign' " + " AND TABLEKEY_RESOURCETABLE_ID='"+tableId+"'"+noIds);
                        if(keySize.size()>0) {
                            for(DynaBean k:keySize) {
                                if("1".equals(k.getStr("TABLEKEY_ISCREATE"))) {
                                    haveKey=true;
                                }
                            }
                            pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEKEY WHERE 1=1 "+ " AND TABLEKEY_LINKTABLE='"+ linkeTable +"' AND TABLEKEY_LINECOLUMNCODE='"+ linkeField +"' AND TABLEKEY_TYPE='Foreign' AND TABLEKEY_RESOURCETABLE_ID='"+ tableId +"'"+noIds);
                        }
                    }
                }
                if(keyBean!=null) {
                    keyBean.setBeanValues(key);
                    keyBean.set("$TABLE_CODE$","JE_CORE_TABLEKEY");
                    serviceTemplate.update(keyBean);
                }else {
                    keyBean=new DynaBean("JE_CORE_TABLEKEY",false);
                    keyBean.setBeanValues(key);
                    keyBean.set("$TABLE_CODE$","JE_CORE_TABLEKEY");
                    // A new key counts as created for views, or when a deleted row it replaces had
                    // been created.
                    if("1".equals(viewStr) || (haveKey)) {
                        keyBean.set("TABLEKEY_ISCREATE","1");
                    }else {
                        keyBean.set("TABLEKEY_ISCREATE","0");
                    }
                    serviceTemplate.insert(keyBean);
                }
            }
            /*
             * 读取表索引信息
             */
            String indexStr= jeFileManager.readTxt(upgradePath+"/"+tableCode+"/indexs.json","UTF-8","", JEFileType.PLATFORM);
            List<HashMap> indexs=jsonBuilder.toJsonArray(indexStr);
            // For each index: if the stored row already has the same field and name, only its
            // values are updated. Otherwise other index rows on the same field are removed, the
            // live indexes are checked by name and by column, and ISCREATE and possibly the name
            // are adjusted.
            for(HashMap index:indexs) {
                DynaBean indexBean=serviceTemplate.selectOneByPk("JE_CORE_TABLEINDEX",(String) index.get("JE_CORE_TABLEINDEX_ID"));
                String fieldCode=index.get("TABLEINDEX_FIELDCODE")+"";
                String indexCode=index.get("TABLEINDEX_NAME")+"";
                String tableId=index.get("TABLEINDEX_RESOURCETABLE_ID")+"";
                boolean haveIndex=false;
                boolean haveColumnIndex=false;
                boolean onlyUpdate=false;
                String dbColumnIndexName="";
                // Comparing field and name against the stored row decides whether the clean-up can
                // be skipped.
                if(indexBean!=null&&indexBean.getStr("TABLEINDEX_FIELDCODE").equals(fieldCode)&&indexBean.getStr("TABLEINDEX_NAME","").equals(indexCode)){
                    onlyUpdate=true;
                }
                if(!onlyUpdate) {
                    String noIds="";
                    if(indexBean!=null) {
                        noIds=" AND JE_CORE_TABLEINDEX_ID!='"+(String) index.get("JE_CORE_TABLEINDEX_ID")+"'";
                    }
                    // If the field is not a column of the table and the index is a unique SYS
                    // index whose field name contains 主键, the index is moved onto the table's
                    // primary key column. Only the map is changed, so fieldCode keeps the old
                    // value.
                    long columnSize=serviceTemplate.selectCount("JE_CORE_TABLECOLUMN"," AND TABLECOLUMN_CODE='"+fieldCode+"' AND TABLECOLUMN_RESOURCETABLE_ID='"+tableId+"'");
                    if(columnSize<=0){
                        if("1".equals(index.get("TABLEINDEX_UNIQUE")+"") && "SYS".equals(index.get("TABLEINDEX_CLASSIFY")+"")
                                && (index.get("TABLEINDEX_FIELDNAME")+"").indexOf("主键")!=-1 && StringUtil.isNotEmpty(targerTable.getStr("RESOURCETABLE_PKCODE"))){
                            index.put("TABLEINDEX_FIELDCODE",targerTable.getStr("RESOURCETABLE_PKCODE"));
                        }
                    }
                    List<DynaBean> tableIndexs=serviceTemplate.selectList("JE_CORE_TABLEINDEX"," AND TABLEINDEX_FIELDCODE='"+fieldCode+"' AND TABLEINDEX_RESOURCETABLE_ID='"+tableId+"'"+noIds);
                    if(tableIndexs.size()>0) {
                        for(DynaBean tableIndex:tableIndexs) {
                            String dbIndexCode=tableIndex.getStr("TABLEINDEX_NAME");
                            boolean haveDbIndex=false;
                            for(DbIndex dbIndex:dbIndexs) {
                                if(dbIndexCode.equals(dbIndex.getIndexName())) {
                                    haveDbIndex=true;//是否存在该索引
                                    break;
                                }
                            }
                            // A duplicate index that exists in the database is dropped through
                            // tableManager. One that exists only as a row is just deleted.
                            if(haveDbIndex) {
                                List<DynaBean> delIndexs=new ArrayList<DynaBean>();
                                delIndexs.add(tableIndex);
                                tableManager.deleteIndex(tableCode, delIndexs);
                            }else {
                                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLEINDEX WHERE JE_CORE_TABLEINDEX_ID='"+tableIndex.getStr("JE_CORE_TABLEINDEX_ID")+"'");
                            }
                        }
                    }
                    // Any live index on the same column counts as existing even under another
                    // name, and its name is remembered so the row can take it.
                    for(DbIndex dbIndex:dbIndexs) {
                        if(indexCode.equals(dbIndex.getIndexName())) {
                            haveIndex=true;//是否存在该索引
                        }
                        if(fieldCode.equals(dbIndex.getColumnName())) {//包含该列索引不同名称也认为是存在
                            haveColumnIndex=true;
                            dbColumnIndexName=dbIndex.getIndexName();
                        }
                    }
                }
                if(indexBean!=null) {
                    indexBean.setBeanValues(index);
                    indexBean.set("$TABLE_CODE$","JE_CORE_TABLEINDEX");
                    // Existing rows take ISCREATE "1" when a live index has the same name.
                    // Otherwise a live index on the column lends its name. An index on the primary
                    // key column counts as created. A name used elsewhere in the database is
                    // replaced. In all other cases the index stays uncreated.
                    if("1".equals(viewStr)||(haveIndex)){
                        indexBean.set("TABLEINDEX_ISCREATE","1");
                    }else {
                        // An onlyUpdate row that is not created keeps the ISCREATE value it got
                        // from the package.
                        if(!onlyUpdate) {
                            if(haveColumnIndex && !fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))){
                                indexBean.set("TABLEINDEX_NAME", dbColumnIndexName);//索引名称修改
                                indexBean.set("TABLEINDEX_ISCREATE","1");
                            }else if(fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))) {
                                indexBean.set("TABLEINDEX_ISCREATE","1");
                            }else if(allIndexs.contains(indexCode)) {
                                // The replacement name is "JE_" plus the formatted current time
                                // with '-', ' ' and ':' removed, so two clashes in the same second
                                // get the same name.
                                String nowDateTime=DateUtils.formatDateTime(new Date());
                                nowDateTime=nowDateTime.replaceAll("-","");
                                nowDateTime=nowDateTime.replaceAll(" ","");
                                nowDateTime=nowDateTime.replaceAll(":","");
                                indexBean.set("TABLEINDEX_NAME", "JE_"+nowDateTime);//索引名称修改
                                indexBean.set("TABLEINDEX_ISCREATE","0");
                            }else {
                                indexBean.set("TABLEINDEX_ISCREATE","0");
                            }
                        }
                    }
                    serviceTemplate.update(indexBean);
                }else {
                    indexBean=new DynaBean("JE_CORE_TABLEINDEX",false);
                    indexBean.setBeanValues(index);
                    indexBean.set("$TABLE_CODE$","JE_CORE_TABLEINDEX");
                    if("1".equals(viewStr)||(haveIndex)){
                        indexBean.set("TABLEINDEX_ISCREATE","1");
                    }else {
                        // When a new row adopts a live index's name, ISCREATE is not set here, so
                        // the packaged value stays.
                        if(haveColumnIndex&& !fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))) {
                            indexBean.set("TABLEINDEX_NAME", dbColumnIndexName);//索引名称修改
                        }else if(fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))) {
                            indexBean.set("TABLEINDEX_ISCREATE","1");
                        }else if(allIndexs.contains(indexCode)) {
                            String nowDateTime=DateUtils.formatDateTime(new Date());
                            nowDateTime=nowDateTime.replaceAll("-","");
                            nowDateTime=nowDateTime.replaceAll(" ","");
                            nowDateTime=nowDateTime.replaceAll(":","");
                            indexBean.set("TABLEINDEX_NAME", "JE_"+nowDateTime);//索引名称修改
                            indexBean.set("TABLEINDEX_ISCREATE","0");
                        }else {
                            indexBean.set("TABLEINDEX_ISCREATE","0");
                        }
                    }
                    serviceTemplate.insert(indexBean);
                }
            }
            /**
             * 不是视图的表，创建主表数据库结构
             */
            if(!"1".equals(viewStr)){
                // DDL runs unless the code is listed in noDdlTableCodes. ISCREATE "1" calls
                // updateTable with the second argument true, any other value calls createTable,
                // and both use the table's key.
                if(!Arrays.asList(noDdlTableCodes.split(",")).contains(tableCode)){
                    /**
                     * 创建、修改表数据库字段信息
                     */
                    if("1".equals(isCreate)){
                        tableManager.updateTable(targerTable.getPkValue(),true);
                    }else{
                        tableManager.createTable(targerTable.getPkValue());
                    }
                }
            } else {
                // View statements are collected, not run, and only when upView is "1" and the
                // package has a file for this DBNAME.
                if("1".equals(upView)&&jeFileManager.existsFile(upgradePath+"/"+tableCode+"/view_"+PCDaoTemplateImpl.DBNAME+".json",JEFileType.PLATFORM)) {
                    String createSql=jeFileManager.readTxt(upgradePath+"/"+tableCode+"/view_"+PCDaoTemplateImpl.DBNAME+".json","UTF-8","", JEFileType.PLATFORM);
                    if(StringUtil.isNotEmpty(createSql)) {
                        viewNames.add(tableCode);
                        viewSqls.add(createSql);
                    }
                }
            }
            logger.info("资源表【"+targerTable.getStr("RESOURCETABLE_TABLENAME")+"("+targerTable.getStr("RESOURCETABLE_TABLECODE")+")】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"升级完毕..."+ "<br/>");
            upgradeContext.append("资源表【"+targerTable.getStr("RESOURCETABLE_TABLENAME")+"("+targerTable.getStr("RESOURCETABLE_TABLECODE")+")】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"升级完毕..."+ "<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        /**
         * 创建视图重新排序
         */
        List<String> resultNames=new ArrayList<String>();
        List<String> resultSqls=new ArrayList<String>();
        for(int i=0;i<viewNames.size();i++){
            String createSql=viewSqls.get(i);
            int index=-1;
            for(int j=0;j<resultSqls.size();j++){
                if(resultSqls.get(j).toUpperCase().indexOf(viewNames.get(i).toUpperCase())!=-1){
                    index=j;
                }
            }
            if(index!=-1){
                resultNames.add(index,viewNames.get(i));
                resultSqls.add(index,viewSqls.get(i));
            }else{
                resultNames.add(viewNames.get(i));
                resultSqls.add(createSql);
            }
        }
        /**
         * 创建视图
         */
        for(int i=0;i<resultNames.size();i++){
            String tableCode=resultNames.get(i);
            String createSql=resultSqls.get(i);
            // noDdlTableCodes is checked again here, so listed views keep their current
            // definition.
            if(!Arrays.asList(noDdlTableCodes.split(",")).contains(tableCode)){
                // MYSQL and ORACLE use CREATE OR REPLACE VIEW. Other databases look the name up in
                // sysobjects, drop the view if found, and create it again.
                if("MYSQL".equals(PCDaoTemplateImpl.DBNAME)||"ORACLE".equals(PCDaoTemplateImpl.DBNAME)){
                    pcServiceTemplate.executeSql(" CREATE OR REPLACE VIEW "+ tableCode +" AS "+ createSql);
                }else{
                    List<Map> views=pcServiceTemplate.queryMapBySql("select * from sysobjects t where  t.name= '"+tableCode+"'");
                    if(views!=null&&views.size()>0){
                        pcServiceTemplate.executeSql(" drop view "+tableCode);
                    }
                    pcServiceTemplate.executeSql(" CREATE VIEW "+ tableCode +" AS "+ createSql);
                }
            }
        }
    }


    /**
     * Deploys the workflows that upgradeProcess marked SY_PYJZ 'NO_UP'. The mark is cleared first.
     * A row with both editor and engine content is deployed; the deployed bean, if any, is saved,
     * and the static output of the workflow's function codes is cleared. Rows missing either
     * content are only logged.
     */
    @Override
    public void doDeployProcess(HttpServletRequest request) {
        List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO", " AND SY_PYJZ='NO_UP'");
        for (DynaBean processInfo : processInfos) {
            processInfo.set("SY_PYJZ", "");
            // The mark is cleared and saved before deploying, so a deploy that throws does not
            // leave the row to be picked up again.
            processInfo = serviceTemplate.update(processInfo);
            if (StringUtil.isNotEmpty(processInfo.getStr("PROCESSINFO_EDITORCONTEXT")) && StringUtil.isNotEmpty(processInfo.getStr("PROCESSINFO_JBPMCONTEXT"))) {
                processInfo.getStr("PROCESSINFO_FILENAME");
                processInfo.set("SAVEFILE", "1");
                DynaBean deployedInfo = wfDeploymentManager.doDeploy(processInfo);
                if (deployedInfo != null) {
                    processInfo = deployedInfo;
                    processInfo.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
                    serviceTemplate.update(processInfo);
                }
                // The function codes are joined with the additional function codes, and both sets
                // get their static output cleared in one call. For example, "F1" and "F2,F3" give
                // "F1,F2,F3".
                String funcCodes = processInfo.getStr("PROCESSINFO_FUNCCODE");
                String fsFuncCodes = processInfo.getStr("PROCESSINFO_FSFUNCCODES");
                if (StringUtil.isNotEmpty(fsFuncCodes)) {
                    funcCodes = funcCodes + "," + fsFuncCodes;
                }
                staticizeManager.clearFuncAllStatize(funcCodes, true);
            } else {
                logger.info("工作流【" + processInfo.getStr("PROCESSINFO_PROCESSNAME") + "】数据已升级，但未部署，请手动部署...");
            }
        }
    }

    /**
     * Imports dictionary/. Each dictionary is upserted by id; an existing one first loses all its
     * items, then the items from <DDCODE>_ITEMS.json are inserted in file order. A new dictionary
     * has nothing to delete.
     */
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
                // The key is escaped because it goes into a raw delete.
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DICTIONARYITEM WHERE DICTIONARYITEM_DICTIONARY_ID='" + StringUtil.escapeSql(String.valueOf(targerDictionary.getPkValue())) + "'");
            } else {
                targerDictionary = new DynaBean("JE_CORE_DICTIONARY", false);
                targerDictionary.setBeanValues(dictionary);
                targerDictionary.set("$TABLE_CODE$", "JE_CORE_DICTIONARY");
                targerDictionary = serviceTemplate.insert(targerDictionary);
            }
            // The item file is found by the code on the saved row, which setBeanValues took from
            // the package.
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
            sendUpgradeContext(upgradeContext.toString());
        }
    }

    /**
     * Imports dataimpl/. Each template is upserted by id; an existing one loses all its field
     * rows, then <templateId>_ITEMS.json is inserted in file order.
     */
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
                pcServiceTemplate.executeSql("DELETE FROM JE_SYS_DATAFIELD WHERE JE_SYS_DATATEMPLATE_ID='" + StringUtil.escapeSql(String.valueOf(targerDataImpl.getPkValue())) + "'");
            } else {
                targerDataImpl = new DynaBean("JE_SYS_DATATEMPLATE", false);
                targerDataImpl.setBeanValues(dataImpl);
                targerDataImpl.set("$TABLE_CODE$", "JE_SYS_DATATEMPLATE");
                targerDataImpl = serviceTemplate.insert(targerDataImpl);
            }
            // The item file is named by template id, as packageDataImpl wrote it.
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

    /**
     * Imports excel/. Each group is upserted, an existing one loses its fields and sheets, and
     * then the sheets and fields files are inserted. After that, the uploaded template documents
     * are upserted and their files copied back when the address passes isWithinBasePath.
     */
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
                // Backslashes and quotes are doubled so the key stays a single SQL string literal in the raw
                // deletes below.
                String excelPk = StringUtil.escapeSql(String.valueOf(targerExcel.getPkValue()));
                // Fields are deleted before sheets because the field delete finds its rows through
                // the sheet table.
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_EXCELFIELD WHERE JE_CORE_EXCELSHEET_ID IN (SELECT JE_CORE_EXCELSHEET_ID FROM JE_CORE_EXCELSHEET WHERE JE_CORE_EXCELGROUP_ID='" + excelPk + "')");
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_EXCELSHEET WHERE JE_CORE_EXCELGROUP_ID='" + excelPk + "'");
            } else {
                targerExcel = new DynaBean("JE_CORE_EXCELGROUP", false);
                targerExcel.setBeanValues(excel);
                targerExcel.set("$TABLE_CODE$", "JE_CORE_EXCELGROUP");
                targerExcel = serviceTemplate.insert(targerExcel);
            }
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

    /**
     * Imports role/roles.json. Each role is upserted by ROLEID in the file's LAYER order, and no
     * child rows are touched.
     */
    @Override
    public void upgradeRole(String upgradePath, StringBuffer upgradeContext) {
        String roleStr = jeFileManager.readTxt(upgradePath + "/roles.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> roles = jsonBuilder.toJsonArray(roleStr);
        for (HashMap role : roles) {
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

    /**
     * Imports icons/. Icons are upserted by id and kept in a map by key, then each document is
     * upserted, its file copied back when the address passes isWithinBasePath, and the icon it
     * belongs to is named in the log through DOCUMENT_PKVALUE.
     */
    @Override
    public void upgradeIcons(String upgradePath, StringBuffer upgradeContext) {
        String iconStr = jeFileManager.readTxt(upgradePath + "/icons.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> icons = jsonBuilder.toJsonArray(iconStr);
        Map<String, DynaBean> iconMap = new HashMap<>();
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
            // The icon is found by the document's DOCUMENT_PKVALUE among the icons imported in
            // this call.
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

    /**
     * Imports timedTasks/tasks.json. Each task is upserted by JE_SYS_TIMEDTASK_ID, and the start
     * line is logged only when the file lists at least one task.
     */
    @Override
    public void upgradeTimedTasks(String upgradePath, StringBuffer upgradeContext) {
        String tasksStr = jeFileManager.readTxt(upgradePath + "/tasks.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> tasks = jsonBuilder.toJsonArray(tasksStr);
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

    /**
     * Imports a folder's datas.json as JE_SYS_FILEBUILDER rows, upserted by JE_SYS_FILEBUILDER_ID.
     */
    @Override
    public void upgradeFileBuilders(String upgradePath, StringBuffer upgradeContext) {
        String fileBuilderStr = jeFileManager.readTxt(upgradePath + "/datas.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> fileBuilders = jsonBuilder.toJsonArray(fileBuilderStr);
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
     * Counts path depth and rejects any ".." that would climb above the start. For example,
     * "a/../b" passes, while "a/../../b" goes 1, 0, -1 and fails. Both '/' and '\' separate
     * segments, and empty segments and "." are ignored. A null path returns true, so callers copy
     * to a null address without a check.
     */
    private static boolean isWithinBasePath(String filePath) {
        if (filePath == null) {
            return true;
        }
        int depth = 0;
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


    /**
     * 系统变量升级
     *
     * @param upgradePath
     * @param upgradeContext
     */
    @Override
    public void upgradeConfigs(String upgradePath, StringBuffer upgradeContext) {
        // Reads configs/datas.json, the same file name packageConfig wrote there, and upserts each
        // row by JE_CORE_CONFIG_ID. The start line is logged only when rows exist.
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
        // An empty file ends the step before parsing, which is the case for packages with no data
        // tables.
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
            // String concatenation turns a missing code into "null", which is not empty, so such a
            // row reaches the file lookup.
            String tableCode = data.get("UPTABLE_TABLECODE") + "";
            if (StringUtil.isEmpty(tableCode)) {
                continue;
            }
            String tableName = data.get("UPTABLE_TABLENAME") + "";
            String listStr = jeFileManager.readTxt(upgradePath + "/" + tableCode + ".json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> lists = jsonBuilder.toJsonArray(listStr);
            // The primary key column comes from the table's bean metadata, so each data row is
            // upserted by its own key whatever the table.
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
        // Picks the script by database type: MYSQL uses UPHISTORY_MYSQL_SQL, ORACLE uses
        // UPHISTORY_ORACLE_SQL, and every other DBNAME uses UPHISTORY_SQL. An empty script logs
        // the end line and returns. The end line is appended to the log but not pushed.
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
        // Every ';' ends a piece, including one inside a quoted value. Empty pieces, such as the
        // one after a trailing ';', are skipped.
        String[] sqls = sqlStr.split(";");
        for (String sql : sqls) {
            if (StringUtil.isNotEmpty(sql)) {
                try {
                    pcServiceTemplate.executeSql(sql);
                } catch (Exception e) {
                    // The first failing statement stops the run. Statements before it have already
                    // run, and the failing text is attached to the exception.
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
        // Restores project files. Each class, JS and config file is first backed up from its live
        // place into BACKPATH, then overwritten from the package. Class files go to the
        // JEJAVACLASS root, and .java sources follow when /public/pro exists. Custom CSS and JS
        // are restored when their flags are "1". Paths that fail isWithinBasePath are logged and
        // skipped.
        String backPath = upgrade.getStr("BACKPATH") + "/java/";
        jeFileManager.createFolder(backPath, JEFileType.PLATFORM);
        //Java升级
        String javaFiles = upgrade.getStr("UPHISTORY_JAVAWJ");
        if (StringUtil.isNotEmpty(javaFiles)) {
            upgradeContext.append("开始升级Java文件...<br/>");
            sendUpgradeContext(upgradeContext.toString());
            Boolean haveSource = jeFileManager.existsFile("/public/pro", JEFileType.PLATFORM);
            for (String javaPath : javaFiles.split(",")) {
                if (!isWithinBasePath(javaPath)) {
                    logger.warn("文件路径【" + javaPath + "】不合法，已跳过...");
                    continue;
                }
                // The backup copy runs before the overwrite; reversing the two would back up the
                // new file.
                jeFileManager.copyFile("/" + javaPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, backPath + javaPath, JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/java/" + javaPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, "/" + javaPath, JEFileType.JEJAVACLASS);
                upgradeContext.append("Java文件【" + javaPath + "】升级完毕...<br/>");
                sendUpgradeContext(upgradeContext.toString());
            }
            if (haveSource) {
                for (String javaPath : javaFiles.split(",")) {
                    if (!isWithinBasePath(javaPath)) {
                        continue;
                    }
                    // Sources are matched by text replacement, in the same way packageFiles chose
                    // them.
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
                if (!isWithinBasePath(jsPath)) {
                    logger.warn("文件路径【" + jsPath + "】不合法，已跳过...");
                    continue;
                }
                // JS backups go into BACKPATH/js/ under their relative path, for example
                // BACKPATH/js/app/x.js.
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
                if (!isWithinBasePath(configPath)) {
                    logger.warn("文件路径【" + configPath + "】不合法，已跳过...");
                    continue;
                }
                // Config files are backed up into the java backup folder. When the source folder
                // exists, the /pro-config/pro copy is backed up to the same place, and that backup
                // replaces the first one.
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
            // The backup keeps the full original path under BACKPATH/js.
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
        // Imports portal/. Each row's PROTAL_DATA is read from datas/<id>.json, because
        // packagePortal blanked it in portals.json. The rows are upserted, then the form upload
        // documents are upserted and their files copied back when the address passes
        // isWithinBasePath.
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
                // The data file is set after setBeanValues, so it replaces the empty value that
                // came from portals.json.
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
            if (isWithinBasePath(filePath)) {
                jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
            } else {
                logger.warn("文件路径【" + filePath + "】不合法，已跳过...");
            }
        }

    }

    /**
     * 首页升级
     *
     * @param upgradePath
     */
    @Override
    public void upgradeHome(String upgradePath, StringBuffer upgradeContext) {
        // Imports home/homes.json, upserting by JE_CORE_HOME_ID. Only one line is logged for the
        // whole set.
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
        // Imports menus/menus.json, upserting by JE_CORE_MENU_ID in layer order.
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
                // A new menu with no MENU_FONTICONCLS key gets a default: a circle for menus
                // directly under ROOT and a file icon for deeper ones. Existing menus are never
                // given a default.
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


    /**
     * Imports the workflows listed in process.json and returns the ones that carry
     * both editor and engine content.
     */
    private List<DynaBean> upgradeProcess(String upgradePath, StringBuffer upgradeContext) {
        // Rows are upserted by JE_CORE_PROCESSINFO_ID and marked SY_PYJZ 'NO_UP' so that
        // doDeployProcess finds them. New rows also get PROCESSINFO_DEPLOYSTATUS '0'. The returned
        // list holds every imported row with both contents, and rows without both contents get a
        // line in the log.
        String processStr = jeFileManager.readTxt(upgradePath + "/process.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> processes = jsonBuilder.toJsonArray(processStr);
        List<DynaBean> noDeployWfs = new ArrayList<>();
        for (HashMap process : processes) {
            DynaBean processBean = serviceTemplate.selectOne("JE_CORE_PROCESSINFO",
                    " AND JE_CORE_PROCESSINFO_ID='"
                            + StringUtil.escapeSql(String.valueOf(process.get("JE_CORE_PROCESSINFO_ID"))) + "'");
            if (processBean != null) {
                // The status is read before setBeanValues overwrites it, so an existing row in
                // "SS" state, in any case, is kept at "SS".
                String wfMode = processBean.getStr("PROCESSINFO_DEVELOPSTATUS");
                processBean.setBeanValues(process);
                processBean.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
                processBean.set("SY_PYJZ", "NO_UP");
                // keep the existing development status when it was "SS"
                if ("SS".equalsIgnoreCase(wfMode)) {
                    processBean.set("PROCESSINFO_DEVELOPSTATUS", "SS");
                }
                processBean = serviceTemplate.update(processBean);
            } else {
                processBean = new DynaBean("JE_CORE_PROCESSINFO", false);
                processBean.setBeanValues(process);
                processBean.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
                processBean.set("PROCESSINFO_DEPLOYSTATUS", "0");
                processBean.set("SY_PYJZ", "NO_UP");
                processBean = serviceTemplate.insert(processBean);
            }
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
        for (HashMap module : modules) {
            DynaBean targerModule = serviceTemplate.selectOneByPk("JE_CORE_DATASOURCE",
                    (String) module.get("JE_CORE_DATASOURCE_ID"));
            if (targerModule != null) {
                targerModule.setBeanValues(module);
                targerModule.set("$TABLE_CODE$", "JE_CORE_DATASOURCE");
                targerModule = serviceTemplate.update(targerModule);
                continue;
            }
            targerModule = new DynaBean("JE_CORE_DATASOURCE", false);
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
            // The config file is read before the upsert branch, so both branches set the same
            // value.
            String dsConfig = jeFileManager.readTxt(upgradePath + "/datas/" + dataSource.get("JE_CORE_DATASOURCE_ID")
                    + ".json", "UTF-8", "", JEFileType.PLATFORM);
            if (targerDataSource != null) {
                targerDataSource.setBeanValues(dataSource);
                targerDataSource.set("$TABLE_CODE$", "JE_CORE_DATASOURCE");
                targerDataSource.set("DATASOURCE_CONFIG", dsConfig);
                targerDataSource = serviceTemplate.update(targerDataSource);
            } else {
                targerDataSource = new DynaBean("JE_CORE_DATASOURCE", false);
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

    /**
     * Chart modules are upserted, then each chart gets CHARTS_ATTRCONFIG and CHARTS_DSCONFIG back
     * from the two files per id that packageChart wrote, before it is updated or inserted.
     */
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
            targerModule = new DynaBean("JE_CORE_CHARTS", false);
            targerModule.setBeanValues(module);
            targerModule.set("$TABLE_CODE$", "JE_CORE_CHARTS");
            targerModule = serviceTemplate.insert(targerModule);
        }
        String chartStr = jeFileManager.readTxt(upgradePath + "/charts.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> charts = jsonBuilder.toJsonArray(chartStr);
        for (HashMap chart : charts) {
            DynaBean targerChart = serviceTemplate.selectOneByPk("JE_CORE_CHARTS",
                    (String) chart.get("JE_CORE_CHARTS_ID"));
            String attrConfig = jeFileManager.readTxt(upgradePath + "/datas/" + chart.get("JE_CORE_CHARTS_ID")
                    + "_ATTRCONFIG.json", "UTF-8", "", JEFileType.PLATFORM);
            String dsConfig = jeFileManager.readTxt(upgradePath + "/datas/" + chart.get("JE_CORE_CHARTS_ID")
                    + "_DSCONFIG.json", "UTF-8", "", JEFileType.PLATFORM);
            if (targerChart != null) {
                targerChart.setBeanValues(chart);
                targerChart.set("$TABLE_CODE$", "JE_CORE_CHARTS");
                // Both config values are set after setBeanValues, so they replace the blanks that
                // came from charts.json.
                targerChart.set("CHARTS_ATTRCONFIG", attrConfig);
                targerChart.set("CHARTS_DSCONFIG", dsConfig);
                targerChart = serviceTemplate.update(targerChart);
            } else {
                targerChart = new DynaBean("JE_CORE_CHARTS", false);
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

    /**
     * Report modules are upserted, then each report gets REPORT_DSCONFIG back from
     * datas/<id>_DSCONFIG.json before it is updated or inserted.
     */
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
            targerModule = new DynaBean("JE_CORE_REPORT", false);
            targerModule.setBeanValues(module);
            targerModule.set("$TABLE_CODE$", "JE_CORE_REPORT");
            targerModule = serviceTemplate.insert(targerModule);
        }
        String reportStr = jeFileManager.readTxt(upgradePath + "/reports.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> reports = jsonBuilder.toJsonArray(reportStr);
        for (HashMap report : reports) {
            DynaBean targerReport = serviceTemplate.selectOneByPk("JE_CORE_REPORT",
                    (String) report.get("JE_CORE_REPORT_ID"));
            String dsConfig = jeFileManager.readTxt(upgradePath + "/datas/" + report.get("JE_CORE_REPORT_ID")
                    + "_DSCONFIG.json", "UTF-8", "", JEFileType.PLATFORM);
            if (targerReport != null) {
                targerReport.setBeanValues(report);
                targerReport.set("$TABLE_CODE$", "JE_CORE_REPORT");
                targerReport.set("REPORT_DSCONFIG", dsConfig);
                targerReport = serviceTemplate.update(targerReport);
            } else {
                targerReport = new DynaBean("JE_CORE_REPORT", false);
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

    /**
     * Restores the front-end files chosen by UPHISTORY_FRONTTYPE_CODE, using the same code mapping
     * as packageFront. Each live file is backed up under BACKPATH/js/ with its platform path, then
     * replaced from jslib/. An empty code list does nothing, not even the log lines.
     */
    @Override
    public void upgradeFront(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
        String jsBackPath = upgrade.getStr("BACKPATH") + "/js/";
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
            // Unknown codes add nothing, and PRO adds nothing; this is the same mapping
            // packageFront used.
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
            if (enFlag) {
                // Both locale files are backed up and replaced as a pair whenever LANGUAGE is
                // chosen.
                jeFileManager.copyFile(enPath + "je-lang-en.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        jsBackPath + "JE/coreApp/locale/je-lang-en.js", JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/je-lang-en.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        enPath + "je-lang-en.js", JEFileType.PLATFORM);
                jeFileManager.copyFile(enPath + "je-lang-zh_CN.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        jsBackPath + "JE/coreApp/locale/je-lang-zh_CN.js", JEFileType.PLATFORM);
                jeFileManager.copyFile(upgradePath + "/je-lang-zh_CN.js", JEFileType.PLATFORM, JEFileSaveType.DEFAULT,
                        enPath + "je-lang-zh_CN.js", JEFileType.PLATFORM);
            }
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

    /**
     * Restores jars. CORE and PRO add the two fixed platform jar names, and each extra name from
     * UPHISTORY_JARS must pass isInsideJarFolder. Every jar is backed up from /WEB-INF/lib into
     * BACKPATH/jar and replaced from the package's jars folder.
     */
    @Override
    public void upgradeJar(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
        String jarBackPath = upgrade.getStr("BACKPATH") + "/jar/";
        jeFileManager.createFolder(jarBackPath, JEFileType.PLATFORM);
        List<String> jars = new ArrayList<>();
        String backType = upgrade.getStr("UPHISTORY_BACKRES_CODE");
        String jarFiles = upgrade.getStr("UPHISTORY_JARS");
        String basePath = "/WEB-INF/lib/";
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
                // Unsafe names are logged and skipped, while the rest of the list still goes
                // through.
                if (isInsideJarFolder(basePath, filePath)) {
                    jars.add(filePath);
                } else {
                    logger.warn("Skipping jar entry outside of " + basePath + ": " + filePath);
                }
            }
        }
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
     * Resolves name against folder and requires the result to stay inside it and not equal it. For
     * example, "x.jar" passes; "../x.jar" and "" fail. An absolute name resolves to itself and
     * fails unless it already lies under the folder. A path syntax error returns false.
     */
    private static boolean isInsideJarFolder(String folder, String name) {
        try {
            Path base = Paths.get(folder).normalize();
            Path target = base.resolve(name).normalize();
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

	/**
	 * Imports phone/ in this order: APKs, app nodes with their fields, plugins with their file
	 * lists, version rows, then attachments with their files. Old attachments of updated APKs,
	 * apps, plugins and versions are removed first. The method ends by clearing five phone caches
	 * so the new data is loaded fresh.
	 */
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
			// After the loop, apkName holds the text of the last APK in the file. Documents that
			// do not belong to apps, plugins or versions are logged under that name.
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
			// The display text is kept by app id so that the document loop can name the app a file
			// belongs to.
			appFuncNames.put(appId, "【" + targerApp.getStr("APP_TEXT") + "】【" + targerApp.getStr("APP_CODE") + "】");
			//功能类型的方案需要重建字段列表
			if(ArrayUtils.contains(new String[] {"func"}, appType)) {
				//需要将字段列表删除
				String safeAppId = StringUtil.escapeSql(String.valueOf(appId));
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
			pcServiceTemplate.executeSql(" DELETE FROM JE_PHONE_PLUGIN_FILE WHERE FILE_PLUGIN_ID='" + StringUtil.escapeSql(String.valueOf(pluginId)) + "'");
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
			// The version text is kept by JE_PHONE_UPGRADE_ID for the document log.
			appVersionNames.put(targerAppVersion.getStr("JE_PHONE_UPGRADE_ID"), "【" + targerAppVersion.getStr("UPGRADE_VERSION") + "】");
		}
		
		upgradeContext.append("开始升级手机文件信息...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		String documentStr = jeFileManager.readTxt(upgradePath + "/documents.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> documents = jsonBuilder.toJsonArray(documentStr);
		for(HashMap document : documents) {
			sendUpgradeContext(upgradeContext.toString());
			String documentAddress = String.valueOf(document.get("DOCUMENT_ADDRESS"));
			// Addresses containing a ".." segment are logged and skipped before any row or file is
			// touched.
			if(!isPathWithinBase(documentAddress)) {
				upgradeContext.append("文件路径" + documentAddress + "无效，已跳过...<br/>");
				logger.warn("文件路径" + documentAddress + "无效，已跳过...");
				sendUpgradeContext(upgradeContext.toString());
				continue;
			}
			String beanTableCode = document.get("DOCUMENT_TABLECODE") + "";
			String beanPkValue = document.get("DOCUMENT_PKVALUE") + "";
			String beanText = "";
			// The owner's name for the log is chosen by DOCUMENT_TABLECODE; any other table code
			// falls back to apkName.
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
			
			// Both branches set doFile, so the packaged file is always copied. When the address is
			// unchanged, the old private key is put back first, and the key from the copy then
			// replaces it.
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
				// The copy returns a key that is stored in DOCUMENT_PRIVATEKEY before the row is
				// saved.
				String privateKey = jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PROJECT);
				targerDocument.set("DOCUMENT_PRIVATEKEY", privateKey);
				upgradeContext.append("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "文件操作结果" + privateKey  + "<br/>");
				logger.info("" + beanText + "文件信息" + targerDocument.getStr("DOCUMENT_ADDRESS") + "文件操作结果" + privateKey  + "<br/>");
				sendUpgradeContext(upgradeContext.toString());
			}
			
			// Updates also remove two cache entries, one by document id and one by address, so
			// readers stop seeing the old file.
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
	
	/**
	 * Restores the resource files in UPHISTORY_RESOURCES. Each path must pass isPathWithinBase, is
	 * backed up into BACKPATH/resource under the same relative path, and is then replaced from the
	 * package. Unsafe paths are logged and skipped, where packageResource throws instead.
	 */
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

	/**
	 * Rejects any path that has a ".." segment after trimming, with '\' treated as '/'. For
	 * example, "a/ ../b" fails, while "a/..b" passes. A null path returns true.
	 */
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


	/**
	 * Replaces the API tables from the five files that packageApi wrote. JE_CORE_JEJAVAAPIFUNC and
	 * JE_CORE_HELPMSG are emptied completely, and the other three tables keep only their ROOT
	 * nodes. The rows are then inserted as they are. The help file is optional and skipped when
	 * empty.
	 */
	@Override
	public void upgradeApi(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
		upgradeContext.append("开始升级API...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		//清空API
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEJAVAAPIFUNC ");
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEJAVAAPI WHERE SY_NODETYPE!='ROOT'");
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEAPI WHERE SY_NODETYPE!='ROOT'");
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEAPPAPI WHERE SY_NODETYPE!='ROOT'");
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_HELPMSG ");
		
		//读取JAVA文件
		String javaStr=jeFileManager.readTxt(upgradePath+"/javas.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> javas=jsonBuilder.toJsonArray(javaStr);
		for(HashMap javaItem:javas) {
			DynaBean targerJava=new DynaBean("JE_CORE_JEJAVAAPI",true);
			targerJava.setBeanValues(javaItem);
			targerJava.set("$TABLE_CODE$", "JE_CORE_JEJAVAAPI");
			serviceTemplate.insert(targerJava);
		}
		
		//读取JS文件
		String javascriptStr=jeFileManager.readTxt(upgradePath+"/javascripts.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> javascripts=jsonBuilder.toJsonArray(javascriptStr);
		for(HashMap javascript:javascripts) {
			DynaBean targerJavascript=new DynaBean("JE_CORE_JEAPI",true);
			targerJavascript.setBeanValues(javascript);
			targerJavascript.set("$TABLE_CODE$", "JE_CORE_JEAPI");
			serviceTemplate.insert(targerJavascript);
		}
		
		//APPS文件
		String appStr=jeFileManager.readTxt(upgradePath+"/apps.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> apps=jsonBuilder.toJsonArray(appStr);
		for(HashMap app:apps) {
			DynaBean targerApp=new DynaBean("JE_CORE_JEAPPAPI",true);
			targerApp.setBeanValues(app);
			targerApp.set("$TABLE_CODE$", "JE_CORE_JEAPPAPI");
			serviceTemplate.insert(targerApp);
		}
		
		//方法文件
		String methodStr=jeFileManager.readTxt(upgradePath+"/methods.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> methods=jsonBuilder.toJsonArray(methodStr);
		for(HashMap method:methods) {
			DynaBean targerMethod=new DynaBean("JE_CORE_JEJAVAAPIFUNC",true);
			targerMethod.setBeanValues(method);
			targerMethod.set("$TABLE_CODE$", "JE_CORE_JEJAVAAPIFUNC");
			serviceTemplate.insert(targerMethod);
		}
		
		//HELP文件
		String helpStr=jeFileManager.readTxt(upgradePath+"/helps.json", "UTF-8", "", JEFileType.PLATFORM);
		if(StringUtil.isNotEmpty(helpStr)){
			List<HashMap> helps=jsonBuilder.toJsonArray(helpStr);
			for(HashMap help:helps) {
				DynaBean targerMethod=new DynaBean("JE_CORE_HELPMSG",true);
				targerMethod.setBeanValues(help);
				targerMethod.set("$TABLE_CODE$", "JE_CORE_HELPMSG");
				serviceTemplate.insert(targerMethod);
			}
		}
		upgradeContext.append("API升级完毕...<br/>");
		sendUpgradeContext(upgradeContext.toString());
	}

	/**
	 * Builds the file tree used to pick files for a package, based on params baseType: java lists
	 * /com/ under the class root, js /PRO, config /public/pro/, jar /WEB-INF/lib/ and resource
	 * /JE/resource/. Any other value lists from "" on the platform root. replacePath is the real
	 * root path, which the tree builder uses to shorten node paths.
	 */
	@Override
	public JSONTreeNode getFiles(DicInfoVo dicInfoVo) {
		Map<String,String> params=dicInfoVo.getParams();
		String baseType=params.get("baseType");
		String basePath="";
		String jeFileType=JEFileType.PLATFORM;
		String replacePath=jeFileManager.readFile("", JEFileType.PLATFORM).getPath();
		if("java".equals(baseType)) {
			jeFileType=JEFileType.JEJAVACLASS;
			basePath="/com/";
			replacePath=jeFileManager.readFile("", jeFileType).getPath();
		}else if("js".equals(baseType)) {
			basePath=basePath+"/PRO";
			jeFileType=JEFileType.PLATFORM;
			replacePath=jeFileManager.readFile(basePath, JEFileType.PLATFORM).getPath();
		}else if("config".equals(baseType)) {
			basePath="/public/pro/";
			jeFileType=JEFileType.JEJAVACLASS;
			replacePath=jeFileManager.readFile("/public/pro", JEFileType.JEJAVACLASS).getPath();
		}else if("jar".equals(baseType)) {
			basePath="/WEB-INF/lib/";
			replacePath=jeFileManager.readFile("/WEB-INF/lib/", JEFileType.PLATFORM).getPath();
		}else if("resource".equals(baseType)){
			jeFileType=JEFileType.PLATFORM;
			basePath="/JE/resource/";
			replacePath=jeFileManager.readFile(basePath, jeFileType).getPath();
		}
		JSONTreeNode rootNode=null;
		// A missing base folder gives an empty root node instead of an error, with the field code
		// as node info and the id suffix added to the id.
		if(jeFileManager.existsFile(basePath, jeFileType)) {
			rootNode= JeFileUtil.getFilesTree(basePath, jeFileType, replacePath,dicInfoVo);
		}else {
			rootNode=TreeUtil.buildRootNode();
			rootNode.setId(rootNode.getId()+dicInfoVo.getIdSuffix());
			rootNode.setNodeInfo(dicInfoVo.getFieldCode());
		}
		// The root is always named after the field and given "ROOT" as its parent, in either case.
		rootNode.setText(dicInfoVo.getFieldName());
		rootNode.setParent("ROOT");
		return rootNode;
	}


    /**
     * Merges several package rows into one unsaved package bean. Id-to-name maps are keyed by id,
     * so a repeated id keeps the name from the last package. File lists become sets, SQL texts are
     * joined with ';', descriptions with newlines, and CSS and JS flags are "1" if any package has
     * them. Linked dictionary, icon, task, class and config rows are collected under extra keys.
     */
    @Override
    public DynaBean buildBatchInfo(List<DynaBean> lists) {
        Map<String, String> funcs = new HashMap<String, String>();
        Map<String, String> tables = new HashMap<String, String>();
        Map<String, HashMap> processes = new HashMap<String, HashMap>();
        Map<String, String> portals = new HashMap<String, String>();
        Map<String, String> menus = new HashMap<String, String>();
        Map<String, String> charts = new HashMap<String, String>();
        Map<String, String> dataSources = new HashMap<String, String>();
        Map<String, String> fronts = new HashMap<String, String>();
        Map<String, String> backs = new HashMap<String, String>();
        String sysCss = "0";
        String sysJs = "0";
        Set<String> javas = new HashSet<String>();
        Set<String> jss = new HashSet<String>();
        Set<String> pzs = new HashSet<String>();
        Set<String> qtzys = new HashSet<String>();
        Set<String> jars = new HashSet<String>();
        StringBuffer sqls = new StringBuffer();
        StringBuffer remarks = new StringBuffer();
        Map<String,HashMap> dics = new HashMap<String,HashMap>();
        Map<String,HashMap> icons = new HashMap<String,HashMap>();
        Map<String,HashMap> tasks = new HashMap<String,HashMap>();
        Map<String,HashMap> classes = new HashMap<String,HashMap>();
        Map<String, HashMap> variables = new HashMap<String, HashMap>();
        for (DynaBean pakcage : lists) {
            //前端资源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_FRONTTYPE_CODE"))) {
                // Codes and names are split separately and paired by index, so a name list shorter
                // than its code list throws ArrayIndexOutOfBoundsException.
                String[] codes = pakcage.getStr("UPPACKAGE_FRONTTYPE_CODE").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_FRONTTYPE_NAME").split(",");
                for (int i = 0; i < codes.length; i++) {
                    fronts.put(codes[i], names[i]);
                }
            }
            //后端资源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_BACKRES_CODE"))) {
                String[] codes = pakcage.getStr("UPPACKAGE_BACKRES_CODE").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_BACKRES_NAME").split(",");
                for (int i = 0; i < codes.length; i++) {
                    backs.put(codes[i], names[i]);
                }
            }
            //系统样式
            if ("1".equals(pakcage.getStr("UPPACKAGE_SYSCSS"))) {
                sysCss = "1";
            }
            //系统js
            if ("1".equals(pakcage.getStr("UPPACKAGE_SYSJS"))) {
                sysJs = "1";
            }
            //自定义功能
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_FUNCCODE"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_FUNCCODE").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_FUNCNAME").split(",");
                for (int i = 0; i < ids.length; i++) {
                    funcs.put(ids[i], names[i]);
                }
            }
            //自定义功能表
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_TABLECODES"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_TABLECODES").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_TABLENAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    tables.put(ids[i], names[i]);
                }
            }
            //流程id
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_PROCESSIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_PROCESSIDS").split(",");
                String[] keys = pakcage.getStr("UPPACKAGE_PROCESSKEYS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_PROCESSNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    // Each process keeps its name, key and id together so that the three output
                    // lists stay aligned after merging.
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("name", names[i]);
                    values.put("key", keys[i]);
                    values.put("id", ids[i]);
                    processes.put(ids[i], values);
                }
            }
            //门户id
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_PROTALIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_PROTALIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_PROTALNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    portals.put(ids[i], names[i]);
                }
            }
            //菜单
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_MENUIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_MENUIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_MENUNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    menus.put(ids[i], names[i]);
                }
            }
            //图表
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_CHARTIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_CHARTIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_CHARTNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    charts.put(ids[i], names[i]);
                }
            }
            //数据源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_DATASOURCEIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_DATASOURCEIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_DATASOURCENAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    dataSources.put(ids[i], names[i]);
                }
            }
            //java文件
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_JAVAWJ"))) {
                String[] names = pakcage.getStr("UPPACKAGE_JAVAWJ").split(",");
                for (String name : names) {
                    javas.add(name);
                }
            }
            //js文件
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_JSWJ"))) {
                String[] names = pakcage.getStr("UPPACKAGE_JSWJ").split(",");
                for (String name : names) {
                    jss.add(name);
                }
            }
            //其它资源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_RESOURCES"))) {
                String[] names = pakcage.getStr("UPPACKAGE_RESOURCES").split(",");
                for (String name : names) {
                    qtzys.add(name);
                }
            }

            //配置文件
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_PZWJ"))) {
                String[] names = pakcage.getStr("UPPACKAGE_PZWJ").split(",");
                for (String name : names) {
                    pzs.add(name);
                }
            }
            //jar包
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_JARS"))) {
                String[] names = pakcage.getStr("UPPACKAGE_JARS").split(",");
                for (String name : names) {
                    jars.add(name);
                }
            }
            //sql
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_SQL"))) {
                // A trailing ';' is added when missing. For example, "a" and "b;" merge into
                // "a;b;", and upgradeSQL later splits that back into statements.
                String sql = pakcage.getStr("UPPACKAGE_SQL").trim();
                if (sql.endsWith(";")) {
                    sqls.append(sql);
                } else {
                    sqls.append(sql + ";");
                }
            }
            //说明
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_SM"))) {
                remarks.append(pakcage.getStr("UPPACKAGE_SM") + "\n");
            }

            //字典
            String pkValue = pakcage.getStr("JE_CORE_UPPACKAGE_ID");
            // Linked rows are read per package and keyed by target id, so a dictionary linked from
            // two packages appears once.
            List<DynaBean> dicBeans = this.serviceTemplate.selectList("JE_CORE_UPDD", " AND JE_CORE_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean dicBean : dicBeans) {
                HashMap dicValues = new HashMap();
                dicValues.put("JE_CORE_DICTIONARY_ID",dicBean.getStr("JE_CORE_DICTIONARY_ID"));
                dicValues.put("UPDD_DDCODE",dicBean.getStr("UPDD_DDCODE"));
                dicValues.put("UPDD_DDNAME",dicBean.getStr("UPDD_DDNAME"));
                dicValues.put("UPDD_DDTYPE",dicBean.getStr("UPDD_DDTYPE"));
                dicValues.put("UPDD_DICTYPE",dicBean.getStr("UPDD_DICTYPE"));
                dics.put(dicBean.getStr("JE_CORE_DICTIONARY_ID"),dicValues);
            }
            //图标
            List<DynaBean> iconBeans = this.serviceTemplate.selectList("JE_CORE_UPICON", " AND UPICON_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean iconBean : iconBeans) {
                HashMap iconValues = new HashMap();
                iconValues.put("UPICON_ICON_ID",iconBean.getStr("UPICON_ICON_ID"));
                iconValues.put("UPICON_PATH",iconBean.getStr("UPICON_PATH"));
                iconValues.put("UPICON_REMARK",iconBean.getStr("UPICON_REMARK"));
                iconValues.put("UPICON_ICONCLS",iconBean.getStr("UPICON_ICONCLS"));
                iconValues.put("UPICON_FBL",iconBean.getStr("UPICON_FBL"));
                iconValues.put("UPICON_TYPE",iconBean.getStr("UPICON_TYPE"));
                icons.put(iconBean.getStr("UPICON_ICON_ID"),iconValues);
            }
            //定时任务
            List<DynaBean> taskBeans = this.serviceTemplate.selectList("JE_CORE_UPTIMEDTASK", " AND UPTIMEDTASK_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean taskBean : taskBeans) {
                HashMap taskValues = new HashMap();
                taskValues.put("UPTIMEDTASK_TASK_ID",taskBean.getStr("UPTIMEDTASK_TASK_ID"));
                taskValues.put("UPTIMEDTASK_TIMEDTASKNAME",taskBean.getStr("UPTIMEDTASK_TIMEDTASKNAME"));
                taskValues.put("UPTIMEDTASK_TYPE",taskBean.getStr("UPTIMEDTASK_TYPE"));
                taskValues.put("UPTIMEDTASK_STARTTIME",taskBean.getStr("UPTIMEDTASK_STARTTIME"));
                taskValues.put("UPTIMEDTASK_REMARK",taskBean.getStr("UPTIMEDTASK_REMARK"));
                tasks.put(taskBean.getStr("UPTIMEDTASK_TASK_ID"),taskValues);
            }
            //实体类
            List<DynaBean> classBeans = this.serviceTemplate.selectList("JE_CORE_UPFILEBUILDER", " AND UPFILEBUILDER_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean classBean : classBeans) {
                HashMap classValues = new HashMap();
                classValues.put("UPFILEBUILDER_FILEBUILDER_ID",classBean.getStr("UPFILEBUILDER_FILEBUILDER_ID"));
                classValues.put("UPFILEBUILDER_NAME",classBean.getStr("UPFILEBUILDER_NAME"));
                classValues.put("UPTIMEDTASK_TYPE",classBean.getStr("UPTIMEDTASK_TYPE"));
                classValues.put("UPTIMEDTASK_STARTTIME",classBean.getStr("UPTIMEDTASK_STARTTIME"));
                classValues.put("UPTIMEDTASK_REMARK",classBean.getStr("UPTIMEDTASK_REMARK"));
                classes.put(classBean.getStr("UPFILEBUILDER_FILEBUILDER_ID"),classValues);
            }
            //配置项
            List<DynaBean> varibles = this.serviceTemplate.selectList("JE_CORE_UPCONFIG", " AND UPCONFIG_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean variable : varibles) {
                HashMap variableValues = new HashMap();
                variableValues.put("UPCONFIG_CONFIG_ID",variable.getStr("UPCONFIG_CONFIG_ID"));
                variableValues.put("UPCONFIG_NAME",variable.getStr("UPCONFIG_NAME"));
                variableValues.put("UPCONFIG_CODE",variable.getStr("UPCONFIG_CODE"));
                variableValues.put("UPCONFIG_TYPE_CODE",variable.getStr("UPCONFIG_TYPE_CODE"));
                variableValues.put("UPCONFIG_TYPE_NAME",variable.getStr("UPCONFIG_TYPE_NAME"));
                variableValues.put("UPCONFIG_VALUE",variable.getStr("UPCONFIG_VALUE"));
                variables.put(variable.getStr("UPCONFIG_CONFIG_ID"),variableValues);
            }
        }
        DynaBean dynaBean = new DynaBean("JE_CORE_UPPACKAGE", false);
        dynaBean.set("$PK_CODE$", "JE_CORE_UPPACKAGE_ID");
        dynaBean.set("UPPACKAGE_SYSCSS", sysCss);
        dynaBean.set("UPPACKAGE_SYSJS", sysJs);
        // getInfos turns each map into matching id and name lists, so the same entry position
        // refers to the same item in both fields.
        Map<String, String> values = getInfos(funcs);
        dynaBean.set("UPPACKAGE_FUNCNAME", values.get("name"));
        dynaBean.set("UPPACKAGE_FUNCCODE", values.get("id"));
        values = getInfos(tables);
        dynaBean.set("UPPACKAGE_TABLENAMES", values.get("name"));
        dynaBean.set("UPPACKAGE_TABLECODES", values.get("id"));
        List<String> processKeys = new ArrayList<String>();
        List<String> processIds = new ArrayList<String>();
        List<String> processNames = new ArrayList<String>();
        // Process order follows the map's iteration, the same for all three lists, so position k
        // names one process in each.
        for (HashMap v : processes.values()) {
            processIds.add(v.get("id") + "");
            processKeys.add(v.get("key") + "");
            processNames.add(v.get("name") + "");
        }
        dynaBean.set("UPPACKAGE_PROCESSNAMES", StringUtil.buildSplitString(ArrayUtils.getArray(processNames), ","));
        dynaBean.set("UPPACKAGE_PROCESSKEYS", StringUtil.buildSplitString(ArrayUtils.getArray(processKeys), ","));
        dynaBean.set("UPPACKAGE_PROCESSIDS", StringUtil.buildSplitString(ArrayUtils.getArray(processIds), ","));
        values = getInfos(portals);
        dynaBean.set("UPPACKAGE_PROTALIDS", values.get("id"));
        dynaBean.set("UPPACKAGE_PROTALNAMES", values.get("name"));
        values = getInfos(menus);
        dynaBean.set("UPPACKAGE_MENUIDS", values.get("id"));
        dynaBean.set("UPPACKAGE_MENUNAMES", values.get("name"));
        values = getInfos(charts);
        dynaBean.set("UPPACKAGE_CHARTIDS", values.get("id"));
        dynaBean.set("UPPACKAGE_CHARTNAMES", values.get("name"));
        values = getInfos(dataSources);
        dynaBean.set("UPPACKAGE_SJYNAMES", values.get("name"));
        dynaBean.set("UPPACKAGE_SJYIDS", values.get("id"));
        values = getInfos(fronts);
        dynaBean.set("UPPACKAGE_FRONTTYPE_CODE", values.get("id"));
        dynaBean.set("UPPACKAGE_FRONTTYPE_NAME", values.get("name"));
        values = getInfos(backs);
        dynaBean.set("UPPACKAGE_BACKRES_CODE", values.get("id"));
        dynaBean.set("UPPACKAGE_BACKRES_NAME", values.get("name"));
        dynaBean.set("UPPACKAGE_JAVAWJ", StringUtil.buildSplitString(ArrayUtils.getArray(javas), ","));
        dynaBean.set("UPPACKAGE_JSWJ", StringUtil.buildSplitString(ArrayUtils.getArray(jss), ","));
        dynaBean.set("UPPACKAGE_PZWJ", StringUtil.buildSplitString(ArrayUtils.getArray(pzs), ","));
        dynaBean.set("UPPACKAGE_JARS", StringUtil.buildSplitString(ArrayUtils.getArray(jars), ","));
        dynaBean.set("UPPACKAGE_RESOURCES", StringUtil.buildSplitString(ArrayUtils.getArray(qtzys), ","));
        dynaBean.set("UPPACKAGE_SQL", sqls.toString());
        dynaBean.set("UPPACKAGE_SM", remarks.toString());
        dynaBean.set("dics",dics.values());
        dynaBean.set("icons",icons.values());
        dynaBean.set("tasks",tasks.values());
        dynaBean.set("classes",classes.values());
        dynaBean.set("variables",variables.values());
        return dynaBean;
    }

    /**
     * Turns a code-to-name map into {"id": comma codes, "name": comma names}. Both lists come from
     * one pass over the keys, so they stay aligned even though the map order is arbitrary. For
     * example, {A: x, B: y} may give "B,A" and "y,x".
     */
    private Map<String, String> getInfos(Map<String, String> values) {
        Map<String, String> returnObj = new HashMap<String, String>();
        List<String> names = new ArrayList<String>();
        List<String> codes = new ArrayList<String>();
        for (String key : values.keySet()) {
            codes.add(key);
            names.add(values.get(key));
        }
        returnObj.put("id", StringUtil.buildSplitString(ArrayUtils.getArray(codes), ","));
        returnObj.put("name", StringUtil.buildSplitString(ArrayUtils.getArray(names), ","));
        return returnObj;
    }

    /**
     * Pushes the full log text to the current user through dwrManager, unless the text starts with
     * NOSEND_, the prefix upgrade adds when DOSEND is "0". The current user is read on every call.
     */
    @Override
    public void sendUpgradeContext(String upgradeContext) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (!upgradeContext.startsWith("NOSEND_")) {
            dwrManager.sendMsg(currentUser.getUserId(), "", upgradeContext, "JE.refreshUpgradeInfo", "", false);
        }
    }

    /**
     * Builds an unsaved document row for an uploaded zip on UPHISTORY_ZIPPATH. The type is the
     * text after the last '.', so "p.zip" gives "zip", and a name with no '.' gives the whole
     * name. The file type name, icon class and thumbnail come from jeFileManager, and the create
     * info is filled before the row is returned.
     */
    @Override
    public DynaBean buildDocument(String fileName,String filePath, File file, String idValue) {
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        DynaBean doc = new DynaBean("JE_CORE_DOCUMENT", false);
        doc.set("$PK_CODE$", "JE_CORE_DOCUMENT_ID");
        doc.set("DOCUMENT_TABLECODE", "JE_CORE_UPHISTORY");
        doc.set("DOCUMENT_FIELDCODE", "UPHISTORY_ZIPPATH");
        // The primary key value is set only when given, so the row can also be built before the
        // history row has an id.
        if (StringUtil.isNotEmpty(idValue)) {
            doc.set("DOCUMENT_PKVALUE", idValue);
        }
        doc.set("DOCUMENT_ADDRESS", filePath);
        doc.set("DOCUMENT_DOCSIZE", file.length());
        doc.set("DOCUMENT_DOCNAME", fileName);
        doc.set("DOCUMENT_FORMAT", "");
        doc.set("DOCUMENT_TYPE", fileType);
        doc.set("DOCUMENT_FUNCCODE", "JE_PLATFORM_UPHISTORY");
        doc.set("DOCUMENT_FILETYPE", fileType);
        doc.set("SY_STATUS", "1");
        FileType typeVo = this.jeFileManager.getFileType(fileType);
        doc.set("DOCUMENT_FILETYPENAME", typeVo.getName());
        doc.set("DOCUMENT_ICONCLS", typeVo.getIconCls());
        doc.set("DOCUMENT_THUMBNAILCLS", this.jeFileManager.getImageInfo(filePath, file));
        this.serviceTemplate.buildModelCreateInfo(doc);
        return doc;
    }

    /**
     * Finds the dictionaries used by the given functions. It selects choice-type fields (radio,
     * checkbox, combo and tree pickers) on those functions and takes the first comma piece of each
     * RESOURCEFIELD_CONFIGINFO as a dictionary code. For example, "DD_SEX,code,name" gives
     * "DD_SEX". It returns the dictionary rows with those codes.
     */
    @Override
    public List<DynaBean> getFuncDics(String funcIds) {
        List<DynaBean> fields = this.serviceTemplate.selectList("JE_CORE_RESOURCEFIELD", " AND RESOURCEFIELD_XTYPE IN ('rgroup','cgroup','cbbfield','treessfield','treessareafield','cbblistfield') AND RESOURCEFIELD_FUNCINFO_ID IN (SELECT JE_CORE_FUNCINFO_ID FROM JE_CORE_FUNCINFO WHERE FUNCINFO_FUNCCODE IN ("+ StringUtil.buildArrayToString(escapeSqlLiterals(funcIds.split(","))) +"))");
        List<String> ddCodes = new ArrayList<>();
        for (DynaBean field : fields) {
            String configInfo = field.getStr("RESOURCEFIELD_CONFIGINFO");
            // Fields with an empty config are skipped. Repeated codes are kept, and the IN list
            // simply matches each dictionary once.
            if(StringUtil.isNotEmpty(configInfo)){
                ddCodes.add(configInfo.split(",")[0]);
            }
        }
        List<DynaBean> dics = this.serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND DICTIONARY_DDCODE IN ("+StringUtil.buildArrayToString(escapeSqlLiterals(ArrayUtils.getArray(ddCodes)))+")");
        return dics;
    }

    /**
     * Escapes every element with StringUtil.escapeSql and returns a new array, leaving the input
     * unchanged. It is used so that function codes and dictionary codes can go into quoted IN
     * lists.
     */
    private String[] escapeSqlLiterals(String[] values) {
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = StringUtil.escapeSql(values[i]);
        }
        return escaped;
    }


    /**
     * 调用java方法升级 升级功能--调用自定义方法处理
     */
    @Override
    public void doCallUpgradeBean() {
        // Runs the custom upgrade method of each applied history row that still has UPHISTORY_WZX
        // '1', the flag parseUpgradeZip sets when a bean name and method were packaged. The bean
        // is fetched from the Spring context and the method is called without arguments; the flag
        // is then set to "0" and saved, so each method runs only once.
        List<DynaBean> upHistoryBeans = serviceTemplate.selectList("JE_CORE_UPHISTORY", " AND UPHISTORY_UPGRADE='1' AND UPHISTORY_WZX='1'");
        for (DynaBean upHistoryBean : upHistoryBeans) {
            try {
                String beanName = upHistoryBean.getStr("UPHISTORY_BEANNAME");
                String methodName = upHistoryBean.getStr("UPHISTORY_METHOD");
                if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(methodName)) {
                    Object beanObject = SpringContextHolder.getBean(beanName);
                    ReflectionUtils.getInstance().invokeMethod(beanObject, methodName);
                }
                //执行成功，执行标志位改为0
                upHistoryBean.set("UPHISTORY_WZX", "0");
                serviceTemplate.update(upHistoryBean);
            } catch (Exception e) {
                logger.info("\u5347\u7ea7\u65b9\u6cd5\u6267\u884c\u6709\u95ee\u9898\uff01");
                throw new PlatformException("\u5347\u7ea7\u529f\u80fd\u5347\u7ea7\u6267\u884c\u81ea\u5b9a\u4e49\u65b9\u6cd5\u51fa\u9519", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADE_METHOD_ERROR, new Object[]{upHistoryBean}, e);
            }
        }
    }

    @Override
    public void initJeplus() {

    }
}
