/*
 * Exposes HTTP endpoints that manage third-party database connection records and keep a shared
 * properties file in step with them. Saving a record appends a new numbered block of
 * JE.DATASOURCE_<n>.* keys. Updating rewrites the block whose NAME equals the record's stored
 * THIRDSOURCE_MC, and removing deletes that block before the rows themselves are deleted. Each
 * write path loads the whole file through jeFileManager, changes the in-memory Properties, then
 * writes the full set back, so the NAME value is the only link between a database row and its
 * block. A separate endpoint runs a submitted query against a named data source and returns the
 * rows as JSON.
 */
package com.je.datasource.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.datasource.runner.DynaSqlRunner;
import com.je.develop.service.FunInfoManager;
import com.je.develop.vo.FuncInfo;
import com.je.document.service.JeFileManager;
import com.je.rbac.model.EndUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Mapped under /je/dataSource. The generic save, update and remove handlers from
 * AbstractDynaController are overridden so that each also changes the data-source file.
 * serviceTemplate, dynaBeanTemplate, jsonBuilder and logger are not declared here and come from
 * the parent.
 */
@Controller
@RequestMapping(value = "/je/dataSource")
public class DataSourceController extends AbstractDynaController {

    /**
     * Checks, creates, reads and rewrites /JE/data/config/datasource.properties in the PLATFORM
     * file area for all three write handlers.
     */
    @Autowired
    private JeFileManager jeFileManager;
    /**
     * Used only by doRemove, to load the function definition that decides whether child rows are
     * removed too.
     */
    @Autowired
    private FunInfoManager funInfoManager;

    /**
     * Runs the sql request parameter against the data source chosen by the name parameter and
     * writes the rows back as a success JSON array; no record or file is changed here.
     */
    @RequestMapping(value = "/doTest", method = RequestMethod.POST)
    @ResponseBody
    public void doTest(MethodArgument param) throws SQLException {
        HttpServletRequest request = param.getRequest();
        String dataSourceName = request.getParameter("name");
        String sql = request.getParameter("sql");

        // The runner is picked by the name parameter alone, and the sql string is passed to it
        // unchanged.
        DynaSqlRunner sqlRunner = DynaSqlRunner.getInstance(dataSourceName);
        List<DynaBean> resultList = sqlRunner.queryDynaBeanList(sql);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(resultList)), param.getRequest(), param.getResponse());
    }

    /**
     * 保存，并将第三方数据源写入配置文件
     *
     * @param param 请求参数
     */
    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST)
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String codeGenFieldInfo = param.getCodeGenFieldInfo();
        String batchFilesFields = param.getBatchFilesFields();
        // funcCode drives both the batch-file handling and the child-tree step after the save.
        String funcCode = param.getFuncCode();
        HttpServletRequest request = param.getRequest();
        BeanUtils beanUtils = BeanUtils.getInstance();
        serviceTemplate.buildModelCreateInfo(dynaBean);

        //根据字段信息生成编号
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
            // When codeGenFieldInfo is sent, codes are generated on the bean; in SaaS mode the
            // current user's ZhId is passed as an extra argument.
            if (WebUtils.isSaas()) {
                EndUser currentUser = SecurityUserHolder.getCurrentUser();
                dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean, currentUser.getZhId());
            } else {
                dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
            }
        }

        //批量上传的字段
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            // Batch-uploaded files named in batchFilesFields are handled with the request before
            // the row is written.
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, true, request);
        }

        // The row is stored first. The response returns inserted, while the properties block below
        // is built from the submitted dynaBean.
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        dynaBeanTemplate.doChildrenTree(inserted, funcCode);

        String viewTableCode = request.getParameter("viewTableCode");
        // If viewTableCode is given, the response is replaced by the row re-read from that table,
        // using inserted's value of that table's primary key field; an empty key value leaves
        // inserted as it is.
        if (StringUtil.isNotEmpty(viewTableCode)) {
            String pkName = beanUtils.getPKeyFieldNames(viewTableCode);
            String pkVal = inserted.getStr(pkName);
            if (StringUtil.isNotEmpty(pkVal)) {
                inserted = serviceTemplate.selectOneByPk(viewTableCode, pkVal);
            }
        }

        //删除不需要放在前台的ckeditor的大数据
        String ckeditorFields = request.getParameter("ckeditorFields");
        // ckeditorFields is a comma list such as "A,B". Those fields are dropped from the response
        // object only, after the save, so the stored row keeps them.
        if (StringUtil.isNotEmpty(ckeditorFields)) {
            for (String f : ckeditorFields.split(",")) {
                inserted.remove(f);
            }
        }

        InputStream inputStream = null;
        try {
            // doUpdate and doRemove use the same path and file type; all three must agree, or a
            // block written here will not be found later.
            String dataSourcePath = "/JE/data/config/datasource.properties";
            File propFile = jeFileManager.readFile(dataSourcePath, JEFileType.PLATFORM);
            // A missing file is created empty, so the load below reads zero keys and the first
            // block gets index 1.
            if (!jeFileManager.existsFile(dataSourcePath, JEFileType.PLATFORM)) {
                logger.info("没有解析到第三方数据源配置文件，将自动生成该文件...");
                propFile.createNewFile();
            }
            Properties props = new Properties();
            inputStream = jeFileManager.readFileIo(dataSourcePath, JEFileType.PLATFORM);
            props.load(inputStream);
            Set<Object> keyObjs = props.keySet();
            // The dot is unescaped and matches any character; find locates the prefix inside keys
            // such as JE.DATASOURCE_12.URL.
            String regEx = "JE.DATASOURCE_\\d+";
            Pattern pattern = Pattern.compile(regEx);
            int maxValue = 0;
            for (Object keyObj : keyObjs) {
                Matcher matcher = pattern.matcher(keyObj.toString());
                if (matcher.find()) {
                    // Splitting "JE.DATASOURCE_12" at the underscore gives "12". For keys written
                    // by this class, whose prefix contains no other underscore, element 1 is the
                    // digits.
                    String dataSourceIndex = matcher.group().split("_")[1];
                    if (Integer.valueOf(dataSourceIndex) > maxValue) {
                        maxValue = Integer.valueOf(dataSourceIndex);
                    }
                }
            }
            // Keys JE.DATASOURCE_1.NAME and JE.DATASOURCE_3.URL give maxValue 3, so the new block
            // is numbered 4; gaps left by removals are not reused.
            maxValue = maxValue + 1;
            // Ten keys are written in all, each taken from the submitted bean's THIRDSOURCE_*
            // fields.
            props.setProperty("JE.DATASOURCE_" + maxValue + ".POOLTYPE", dynaBean.getStr("THIRDSOURCE_LJC_CODE"));
            props.setProperty("JE.DATASOURCE_" + maxValue + ".NAME", dynaBean.getStr("THIRDSOURCE_MC"));
            // Only the codes sqlserver, mysql and oracle are accepted, and each sets its own
            // dialect and JDBC driver class. Any other code throws before the file is written, so
            // the file stays as it was.
            if ("sqlserver".equals(dynaBean.getStr("THIRDSOURCE_DB_CODE"))) {
                props.setProperty("JE.DATASOURCE_" + maxValue + ".DIALECT", "com.je.core.dialect.PCSQLServerDialect");
                props.setProperty("JE.DATASOURCE_" + maxValue + ".DRIVERCLASSNAME", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else if ("mysql".equals(dynaBean.getStr("THIRDSOURCE_DB_CODE"))) {
                props.setProperty("JE.DATASOURCE_" + maxValue + ".DIALECT", "com.je.core.dialect.PCMySQLDialect");
                props.setProperty("JE.DATASOURCE_" + maxValue + ".DRIVERCLASSNAME", "com.mysql.jdbc.Driver");
            } else if ("oracle".equals(dynaBean.getStr("THIRDSOURCE_DB_CODE"))) {
                props.setProperty("JE.DATASOURCE_" + maxValue + ".DIALECT", "org.hibernate.dialect.Oracle10gDialect");
                props.setProperty("JE.DATASOURCE_" + maxValue + ".DRIVERCLASSNAME", "oracle.jdbc.OracleDriver");
            } else {
                throw new PlatformException("暂时不支持此类型数据库", PlatformExceptionEnum.JE_CORE_DSFDB_UNKOWN_ERROR, new Object[]{dynaBean});
            }
            props.setProperty("JE.DATASOURCE_" + maxValue + ".URL", dynaBean.getStr("THIRDSOURCE_LJPZ"));
            props.setProperty("JE.DATASOURCE_" + maxValue + ".USERNAME", dynaBean.getStr("THIRDSOURCE_USERNAME"));
            props.setProperty("JE.DATASOURCE_" + maxValue + ".PASSWORD", dynaBean.getStr("THIRDSOURCE_PASSWORD"));
            props.setProperty("JE.DATASOURCE_" + maxValue + ".INITIALSIZE", dynaBean.getStr("THIRDSOURCE_ZXLJS"));
            props.setProperty("JE.DATASOURCE_" + maxValue + ".MAXACTIVE", dynaBean.getStr("THIRDSOURCE_ZDLJS"));
            props.setProperty("JE.DATASOURCE_" + maxValue + ".ENABLE", dynaBean.getStr("THIRDSOURCE_SFQY_CODE"));
            // store rewrites the whole file: every loaded key plus the new block, under a header
            // comment line.
            OutputStream out = new FileOutputStream(propFile);
            props.store(out, "Update By User Setting...");
            out.close();
        } catch (IOException ioe) {
            // IO failures while creating, reading or writing surface as PlatformException with the
            // bean attached.
            throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, ioe);
        } finally {
            // Only the input stream is closed here; out was closed right after storing.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, e);
                }
            }
        }

        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 修改，并同步更新配置文件中的第三方数据源
     *
     * @param param 请求参数
     */
    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST)
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        // The properties block is written first, and the database update is then delegated to the
        // parent. An unknown database code or an IO error therefore stops the request before
        // super.doUpdate runs.
        DynaBean dynaBean = param.getDynaBean();
        String updateTableCode = param.getTableCode();
        // The stored row is read before the update so that its old THIRDSOURCE_MC can locate the
        // block even when the name is being changed. If no row is found, the submitted name is
        // used instead.
        DynaBean oldBean = serviceTemplate.selectOneByPk(updateTableCode, dynaBean.getStr(BeanUtils.getInstance().getPKeyFieldNames(updateTableCode)));
        String oldName = oldBean != null ? oldBean.getStr("THIRDSOURCE_MC") : dynaBean.getStr("THIRDSOURCE_MC");
        InputStream inputStream = null;
        OutputStream out = null;
        try {
            String dataSourcePath = "/JE/data/config/datasource.properties";
            File propFile = jeFileManager.readFile(dataSourcePath, JEFileType.PLATFORM);
            if (!jeFileManager.existsFile(dataSourcePath, JEFileType.PLATFORM)) {
                System.out.println("没有解析到第三方数据源配置文件，将自动生成该文件...");
                propFile.createNewFile();
            }
            Properties props = new Properties();
            inputStream = jeFileManager.readFileIo(dataSourcePath, JEFileType.PLATFORM);
            props.load(inputStream);
            Set<Object> keyObjs = props.keySet();
            String regEx = "JE.DATASOURCE_\\d+";
            Pattern pattern = Pattern.compile(regEx);
            // The loop takes the first index whose NAME equals oldName. keySet order follows the
            // hash table, so if two blocks share a name, which one is chosen is not fixed.
            Integer currentIdex = null;
            for (Object keyObj : keyObjs) {
                Matcher matcher = pattern.matcher(keyObj.toString());
                if (matcher.find()) {
                    String dataSourceIndex = matcher.group().split("_")[1];
                    if (oldName.equals(props.getProperty("JE.DATASOURCE_" + dataSourceIndex + ".NAME"))) {
                        currentIdex = Integer.valueOf(dataSourceIndex);
                        break;
                    }
                }
            }
            // When no block matches, a new one is numbered one past the highest index, the same
            // way doSave numbers its blocks.
            if (currentIdex == null) {
                int maxValue = 0;
                for (Object keyObj : keyObjs) {
                    Matcher matcher = pattern.matcher(keyObj.toString());
                    if (matcher.find()) {
                        String dataSourceIndex = matcher.group().split("_")[1];
                        if (Integer.valueOf(dataSourceIndex) > maxValue) {
                            maxValue = Integer.valueOf(dataSourceIndex);
                        }
                    }
                }
                currentIdex = maxValue + 1;
            }

            // Keys at currentIdex are overwritten in place, so a renamed record keeps its index
            // and only the values change.
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".POOLTYPE", dynaBean.getStr("THIRDSOURCE_LJC_CODE"));
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".NAME", dynaBean.getStr("THIRDSOURCE_MC"));
            if ("sqlserver".equals(dynaBean.getStr("THIRDSOURCE_DB_CODE"))) {
                props.setProperty("JE.DATASOURCE_" + currentIdex + ".DIALECT", "com.je.core.dialect.PCSQLServerDialect");
                props.setProperty("JE.DATASOURCE_" + currentIdex + ".DRIVERCLASSNAME", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else if ("mysql".equals(dynaBean.getStr("THIRDSOURCE_DB_CODE"))) {
                props.setProperty("JE.DATASOURCE_" + currentIdex + ".DIALECT", "com.je.core.dialect.PCMySQLDialect");
                props.setProperty("JE.DATASOURCE_" + currentIdex + ".DRIVERCLASSNAME", "com.mysql.jdbc.Driver");
            } else if ("oracle".equals(dynaBean.getStr("THIRDSOURCE_DB_CODE"))) {
                props.setProperty("JE.DATASOURCE_" + currentIdex + ".DIALECT", "org.hibernate.dialect.Oracle10gDialect");
                props.setProperty("JE.DATASOURCE_" + currentIdex + ".DRIVERCLASSNAME", "oracle.jdbc.OracleDriver");
            } else {
                throw new PlatformException("暂时不支持此类型数据库", PlatformExceptionEnum.JE_CORE_DSFDB_UNKOWN_ERROR, new Object[]{dynaBean});
            }
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".URL", dynaBean.getStr("THIRDSOURCE_LJPZ"));
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".USERNAME", dynaBean.getStr("THIRDSOURCE_USERNAME"));
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".PASSWORD", dynaBean.getStr("THIRDSOURCE_PASSWORD"));
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".INITIALSIZE", dynaBean.getStr("THIRDSOURCE_ZXLJS"));
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".MAXACTIVE", dynaBean.getStr("THIRDSOURCE_ZDLJS"));
            props.setProperty("JE.DATASOURCE_" + currentIdex + ".ENABLE", dynaBean.getStr("THIRDSOURCE_SFQY_CODE"));

            // The file is stored before super.doUpdate. out stays open until the finally block
            // closes it, after the parent returns.
            out = new FileOutputStream(propFile);
            props.store(out, "Update By User Setting...");
            super.doUpdate(param);
        } catch (IOException ioe) {
            throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, ioe);
        } finally {
            // The output stream is closed before the input stream, and a failure to close either
            // one throws.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, e);
                }
            }
        }
    }

    /**
     * 根据主键删除记录，并从配置文件中移除对应的第三方数据源
     *
     * @param param 请求参数
     */
    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument param) {
        // Removes the selected rows, their config blocks, optional child rows and attached files,
        // then reports how many rows were deleted.
        String tableCode = param.getTableCode();
        String ids = param.getIds();
        JsonAssist jsonAssist = JsonAssist.getInstance();
        DynaBean dynaBean = param.getDynaBean();
        String funcCode = param.getFuncCode();
        Boolean doTree = param.getDoTree();
        HttpServletRequest request = param.getRequest();
        String batchFilesFields = param.getBatchFilesFields();
        // A missing table code or ids ends the request with a failure message, and nothing is
        // touched.
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
        } else {
            String pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
            // The rows are loaded before deletion because their THIRDSOURCE_MC names are needed to
            // find the blocks. An ids value like "a,b" becomes the IN list built by
            // buildArrayToString.
            List<DynaBean> beanList = serviceTemplate.selectList(tableCode, " AND " + pkCode + " IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
            InputStream inputStream = null;
            OutputStream out = null;
            try {
                String dataSourcePath = "/JE/data/config/datasource.properties";
                File propFile = jeFileManager.readFile(dataSourcePath, JEFileType.PLATFORM);
                if (!jeFileManager.existsFile(dataSourcePath, JEFileType.PLATFORM)) {
                    logger.info("没有解析到第三方数据源配置文件，将自动生成该文件...");
                    // Unlike the other handlers, this one creates a missing file through
                    // jeFileManager with empty UTF-8 content.
                    jeFileManager.createFile(dataSourcePath, "", "UTF-8", JEFileType.PLATFORM);
                }
                Properties props = new Properties();

                inputStream = jeFileManager.readFileIo(dataSourcePath, JEFileType.PLATFORM);
                props.load(inputStream);
                Set<Object> keyObjs = props.keySet();
                String regEx = "JE.DATASOURCE_\\d+";
                Pattern pattern = Pattern.compile(regEx);
                Integer currentIdex;
                for (DynaBean delBean : beanList) {
                    // The index is reset for each row so that one row's match is not reused for
                    // the next.
                    currentIdex = null;
                    for (Object keyObj : keyObjs) {
                        Matcher matcher = pattern.matcher(keyObj.toString());
                        if (matcher.find()) {
                            String dataSourceIndex = matcher.group().split("_")[1];
                            if (delBean.getStr("THIRDSOURCE_MC").equals(props.getProperty("JE.DATASOURCE_" + dataSourceIndex + ".NAME"))) {
                                currentIdex = Integer.valueOf(dataSourceIndex);
                                break;
                            }
                        }
                    }
                    // A row with no matching NAME leaves the file unchanged for that row. A match
                    // removes all ten keys of its block, which leaves a gap in the numbering.
                    if (currentIdex != null) {
                        props.remove("JE.DATASOURCE_" + currentIdex + ".POOLTYPE");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".NAME");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".DIALECT");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".DRIVERCLASSNAME");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".URL");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".USERNAME");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".PASSWORD");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".INITIALSIZE");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".MAXACTIVE");
                        props.remove("JE.DATASOURCE_" + currentIdex + ".ENABLE");
                    }
                }
                // The file is rewritten even when nothing matched, and always before any row is
                // deleted.
                out = new FileOutputStream(propFile);
                props.store(out, "Update By User Setting...");
            } catch (IOException ioe) {
                throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, ioe);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, e);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        throw new PlatformException("写入配置文件出错", PlatformExceptionEnum.JE_CORE_DSFDB_WRITECONFIG_ERROR, new Object[]{dynaBean}, e);
                    }
                }
            }
            // Child rows are considered only when a funcCode is given and decideDeleteChildren
            // approves for that function.
            if (StringUtil.isNotEmpty(funcCode)) {
                FuncInfo funcInfo = funInfoManager.getFuncInfo(funcCode);
                if (dynaBeanTemplate.decideDeleteChildren(funcInfo)) {
                    String sql = " AND " + pkCode + " IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")";
                    // For tree data, the IN filter is replaced by path matches. Ids "a,b" give "
                    // AND (1!=1  OR SY_PATH LIKE '%a%' OR SY_PATH LIKE '%b%')"; the always-false
                    // 1!=1 lets every id be appended with OR.
                    if (doTree) {
                        sql = "";
                        for (String id : ids.split(",")) {
                            // Backslashes and single quotes in each id are doubled so that they
                            // stay inside the quoted LIKE pattern.
                            sql += " OR SY_PATH LIKE '%" + id.replace("\\", "\\\\").replace("'", "''") + "%'";
                        }
                        sql = " AND (1!=1 " + sql + ")";
                    }
                    List<DynaBean> lists = serviceTemplate.selectList(tableCode, sql);
                    for (DynaBean bean : lists) {
                        dynaBeanTemplate.removeChild(bean, funcInfo);
                    }
                }
            }
            // Documents tied to the rows are removed only when uploadableFields is sent, using the
            // tree or flat variant according to doTree.
            String uploadableFields = request.getParameter("uploadableFields");
            if (StringUtil.isNotEmpty(uploadableFields)) {
                if (doTree) {
                    serviceTemplate.removeTreeDocument(tableCode, ids);
                } else {
                    serviceTemplate.removeDocument(tableCode, ids);
                }
            }

            //删除批量上传的文件
            if (StringUtil.isNotEmpty(batchFilesFields)) {
                if (doTree) {
                    dynaBeanTemplate.doRemoveTreeBatchFiles(tableCode, ids);
                } else {
                    dynaBeanTemplate.doRemoveBatchFiles(tableCode, ids);
                }
            }
            // Tree deletes go by ids alone; flat deletes also pass the $PK_CODE$ value from the
            // submitted bean.
            Integer count = 0;
            if (doTree) {
                count = serviceTemplate.deleteTreeByIds(ids, tableCode);
            } else {
                count = serviceTemplate.deleteByIds(ids, tableCode, dynaBean.getStr("$PK_CODE$"));
            }

            // The count returned by the delete call is placed into the success message.
            toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被删除!\""), param.getRequest(), param.getResponse());
        }
    }
}
