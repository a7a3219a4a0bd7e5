/*
 * Declares the operations for upgrade packages: package* methods take record ids or a batch bean
 * plus a temporary path, and upgrade* methods take an unzipped path plus a StringBuffer.
 * Batch-level methods produce a package string, parse an upgrade zip into a bean, build batch info
 * from dictionary beans, and run a whole upgrade that reports success as a boolean. Every
 * per-content upgrade* method receives the same kind of StringBuffer, so one buffer can collect
 * output across a sequence of them. A few methods instead take a servlet request, a context string
 * or no arguments at all.
 */
package com.je.upgrade.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DicInfoVo;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Only signatures are declared here, so callers depend on the parameter shapes and not on any
 * processing order.
 */
public interface UpgradeManager {
    String doPackage(DynaBean batchInfo);

    void doPackageTag(DynaBean bean);

    void doDeployProcess(HttpServletRequest request);

    /**
     * The zip path and the target directory are separate arguments, and the result of parsing
     * comes back as a single DynaBean.
     */
    DynaBean parseUpgradeZip(String filePath, String unzipDir);

    DynaBean buildBatchInfo(List<DynaBean> dicInfos);

    JSONTreeNode getFiles(DicInfoVo vo);

    List<DynaBean> getFuncDics(String funcids);

    void doCallUpgradeBean();

    void initJeplus();

    void sendUpgradeContext(String context);

	/**
	 * Takes the batch bean, in the same shape buildBatchInfo returns, and reports the outcome as a
	 * boolean and not through a buffer.
	 */
	boolean upgrade(DynaBean batchInfo);

    /**
     * Unlike the other upgrade* methods, this one also takes a table-column code and a URL
     * alongside the unzipped path and the shared buffer.
     */
    void upgradeTables(String unzipFile, String JE_CORE_TABLECOLUMN, StringBuffer sb, String pcUrl);

    void upgradeFuncInfo(String unzipFile, StringBuffer sb);

    void upgradePortal(String unzipFile, StringBuffer sb);

    void upgradeHome(String unzipFile, StringBuffer sb);

    void upgradeMenu(String unzipFile, StringBuffer sb);

    void upgradeDataSource(String unzipFile, StringBuffer sb);

    void upgradeChart(String unzipFile, StringBuffer sb);

    void upgradeReport(String unzipFile, StringBuffer sb);

    void upgradeIcons(String unzipFile, StringBuffer sb);

    void upgradeTimedTasks(String unzipFile, StringBuffer sb);

    void upgradeFileBuilders(String unzipFile, StringBuffer sb);

    void upgradeConfigs(String unzipFile, StringBuffer sb);

    void upgradeDatas(String unzipFile, StringBuffer sb);

    /**
     * Takes the batch bean instead of an unzipped path, so the SQL work is driven by batch data.
     */
    void upgradeSQL(DynaBean batchInfo,StringBuffer sb);

    void upgradeFiles(String unzipFile, DynaBean batchInfo, StringBuffer sb);

    void upgradeFront(String unzipFile, DynaBean batchInfo, StringBuffer sb);

    void upgradeJar(String unzipFile, DynaBean batchInfo, StringBuffer sb);

    void upgradePhone(String unzipFile, DynaBean batchInfo, StringBuffer sb);

    void upgradeResource(String unzipFile, DynaBean batchInfo, StringBuffer sb);

    void upgradeApi(String unzipFile, DynaBean batchInfo, StringBuffer sb);

    void upgradeDictionary(String unzipFile, StringBuffer sb);

    void upgradeDataImpl(String unzipFile, StringBuffer sb);

    void upgradeExcel(String unzipFile, StringBuffer sb);

    void upgradeRole(String unzipFile, StringBuffer sb);

    /**
     * Builds a bean from a display name, a URL, a File and a document name, so packaged files can
     * be recorded as document beans.
     */
    DynaBean buildDocument(String name,String url,File file,String docName);

    void packageDictionary(DynaBean upPackage, String upgradeTemPath);

    void packageDataImpl(DynaBean upPackage, String upgradeTemPath);

    void packageExcel(DynaBean upPackage, String upgradeTemPath);

    void packageRole(DynaBean upPackage, String upgradeTemPath);

    void packageIcons(DynaBean upPackage, String upgradeTemPath);

    void packageTimedTask(DynaBean upPackage, String upgradeTemPath);

    void packageFileBuilder(DynaBean upPackage, String upgradeTemPath);

    void packageConfig(DynaBean upPackage, String upgradeTemPath);

    /**
     * Each file category is passed as its own string, and all of them share one temporary path.
     */
    void packageFiles(String javaFiles, String jsFiles, String configFiles, String sysCss, String sysJs, String upgradeTemPath);

    void packagePortal(String portalIds, String upgradeTemPath);

    void packageHome(String homeIds, String upgradeTemPath);

    void packageMenu(String menuIds, String upgradeTemPath);

    void packageChart(String chartIds, String upTemPath);

    void packageReport(String reportIds, String upTemPath);

    /**
     * Four separate id strings are accepted for different data-source groups, all packaged under
     * the same path.
     */
    void packageDataSource(String sjyIds, String dataSourceIds, String bbsjyIds, String ggsjyIds, String upTemPath);

    void packageFront(DynaBean dynaBean, String upTemPath);

    void packageResource(DynaBean dynaBean, String upTemPath);

    void packageApi(DynaBean dynaBean, String upTemPath);

    void packagePhone(DynaBean dynaBean, String upTemPath);

    void packageDatas(DynaBean dynaBean, String upTemPath);
}
