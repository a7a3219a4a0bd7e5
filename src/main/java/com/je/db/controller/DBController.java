/*
 * Exposes POST endpoints under /je/db/db that act on one database record from JE_CORE_DB, loaded
 * by the primary key in the request. Most endpoints pick a JDBC driver from the record's type
 * code, open a JdbcUtil with the record's address and credentials, hand the work to DBService,
 * then close the connection and write a JSON reply. Other endpoints reconcile the business tables
 * registered in JE_CORE_RESOURCETABLE with the live schema: they create or update tables, report
 * or drop columns that are not registered, drop listed tables, rename foreign keys and copy table
 * data. Failures travel back on the record itself as an "ERROR" attribute, which writeResult turns
 * into a failure reply. The static dataTables set persists across requests and holds the tables
 * whose data has already been copied.
 */
package com.je.db.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.extjs.DbIndex;
import com.je.core.entity.extjs.DbModel;
import com.je.core.service.PCDataService;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DataBaseUtils;
import com.je.core.util.FileOperate;
import com.je.core.util.JdbcUtil;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.db.service.DBService;
import com.je.document.util.JeFileUtil;
import com.je.table.service.TableManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Relies on serviceTemplate, pcServiceTemplate, jsonBuilder and toWrite, which this class does not
 * declare and so inherits from AbstractDynaController; every endpoint writes its reply through
 * toWrite rather than returning a value.
 */
@Controller
@RequestMapping(value = "/je/db/db")
public class DBController extends AbstractDynaController {
    /**
     * Does the per-database work; the record passed to it is where it leaves results or an "ERROR"
     * text.
     */
    @Autowired
    private DBService dbService;
    /**
     * Creates or updates physical tables from their registered definitions, keyed by
     * JE_CORE_RESOURCETABLE_ID.
     */
    @Autowired
    private TableManager tableManager;
    /**
     * Reads live column and index metadata of a table by its code.
     */
    @Autowired
    private PCDataService pcDataService;

    /**
     * No connection is opened here; DBService.doDb works from the record alone and reports a
     * problem by setting "ERROR" on it, which the branch below turns into a failure reply.
     */
    @RequestMapping(value = "/doDb", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doDb(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);

        // 解析数据库
        dbService.doDb(db);

        // 判断是否错误
        if (StringUtil.isNotEmpty(db.getStr("ERROR", ""))) {
            // The error text is wrapped in quotes so it forms a JSON string literal inside the
            // reply.
            toWrite(jsonBuilder.returnFailureJson("\"" + db.getStr("ERROR") + "\""), request, response);
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"成功！\""), request, response);
        }
    }

    /**
     * Reads the target database through its own connection, and DBService fills the record with
     * what it finds. The record is then saved and sent back as JSON.
     */
    @RequestMapping(value = "/doCheckInfo", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doCheckInfo(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);

        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        // Address, user name and password are passed to JdbcUtil.getInstance exactly as stored on
        // the record.
        String dbAddress = db.getStr("DB_ADDRESS");
        String dbUsername = db.getStr("DB_USERNAME");
        String dbPassword = db.getStr("DB_PASSWORD");
        // The type code chooses the driver: "mysql" selects MySQL and "oracle" selects Oracle, and
        // any other value, null included, keeps the SQL Server default. For example, "MYSQL" is
        // compared case-sensitively and so still gets SQL Server.
        if ("mysql".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        // A null result means no usable connection, which the next check turns into a failure
        // reply with no further work.
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null) {
            System.out.println("数据库链接错误，请检查链接信息!");
            toWrite(jsonBuilder.returnFailureJson("\"数据库链接错误，请检查链接信息!\""), request, response);
            return;
        }

        // The true flag is passed on to DBService unchanged; the service writes its findings onto
        // db before the save on the next line.
        dbService.doCheckInfo(jdbcUtil, db, true);
        // update returns the stored bean and replaces db, so the reply reflects what was
        // persisted.
        db = serviceTemplate.update(db);

        // 关闭jdbc
        jdbcUtil.close();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(db)), request, response);
    }

    /**
     * Uses the same driver and connection steps as doCheckInfo, but runs two service calls and
     * sends the record back without saving it.
     */
    @RequestMapping(value = "/doSyncCoreInfo", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSyncCoreInfo(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);

        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = db.getStr("DB_ADDRESS");
        String dbUsername = db.getStr("DB_USERNAME");
        String dbPassword = db.getStr("DB_PASSWORD");
        if ("mysql".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null) {
            System.out.println("数据库链接错误，请检查链接信息!");
            toWrite(jsonBuilder.returnFailureJson("\"数据库链接错误，请检查链接信息!\""), request, response);
            return;
        }

        // Tree paths are synced before core info, and both calls share one open connection, so the
        // connection must stay open until both return.
        dbService.doSyncTreePath(jdbcUtil, db);
        dbService.doSyncCoreInfo(jdbcUtil, db);

        // 关闭jdbc
        jdbcUtil.close();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(db)), request, response);
    }

    /**
     * Opens a connection the same way as doCheckInfo and runs DBService.doWfData over it. The
     * record is returned unsaved.
     */
    @RequestMapping(value = "/doWfData", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doWfData(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);

        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = db.getStr("DB_ADDRESS");
        String dbUsername = db.getStr("DB_USERNAME");
        String dbPassword = db.getStr("DB_PASSWORD");
        if ("mysql".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null) {
            System.out.println("数据库链接错误，请检查链接信息!");
            toWrite(jsonBuilder.returnFailureJson("\"数据库链接错误，请检查链接信息!\""), request, response);
            return;
        }

        // The connection is closed only after this call returns; an exception here would skip the
        // close and the reply.
        dbService.doWfData(jdbcUtil, db);

        // 关闭jdbc
        jdbcUtil.close();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(db)), request, response);
    }

    /**
     * Opens a connection the same way as doCheckInfo and runs DBService.doYwData over it. The
     * record is returned without being saved.
     */
    @RequestMapping(value = "/doYwData", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doYwData(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);

        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = db.getStr("DB_ADDRESS");
        String dbUsername = db.getStr("DB_USERNAME");
        String dbPassword = db.getStr("DB_PASSWORD");
        if ("mysql".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null) {
            System.out.println("数据库链接错误，请检查链接信息!");
            toWrite(jsonBuilder.returnFailureJson("\"数据库链接错误，请检查链接信息!\""), request, response);
            return;
        }

        dbService.doYwData(jdbcUtil, db);

        // 关闭jdbc
        jdbcUtil.close();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(db)), request, response);
    }

    /**
     * Opens a connection the same way as doCheckInfo and runs DBService.doFuncInfo over it, then
     * echoes the record as JSON.
     */
    @RequestMapping(value = "/doFuncInfo", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doFuncInfo(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);

        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = db.getStr("DB_ADDRESS");
        String dbUsername = db.getStr("DB_USERNAME");
        String dbPassword = db.getStr("DB_PASSWORD");
        if ("mysql".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null) {
            System.out.println("数据库链接错误，请检查链接信息!");
            toWrite(jsonBuilder.returnFailureJson("\"数据库链接错误，请检查链接信息!\""), request, response);
            return;
        }

        dbService.doFuncInfo(jdbcUtil, db);

        // 关闭jdbc
        jdbcUtil.close();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(db)), request, response);
    }

    /**
     * Opens a connection the same way as doCheckInfo and runs DBService.doSysInfo over it, then
     * echoes the record as JSON.
     */
    @RequestMapping(value = "/doSysInfo", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSysInfo(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);

        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = db.getStr("DB_ADDRESS");
        String dbUsername = db.getStr("DB_USERNAME");
        String dbPassword = db.getStr("DB_PASSWORD");
        if ("mysql".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(db.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null) {
            System.out.println("数据库链接错误，请检查链接信息!");
            toWrite(jsonBuilder.returnFailureJson("\"数据库链接错误，请检查链接信息!\""), request, response);
            return;
        }

        dbService.doSysInfo(jdbcUtil, db);

        // 关闭jdbc
        jdbcUtil.close();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(db)), request, response);
    }

    /**
     * Exports table information to a file under the web root and replies with that file's
     * web-relative path. type, title and whereSql are handed to DBService as given.
     */
    @RequestMapping(value = "/expDbExcel", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void expDbExcel(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String type = request.getParameter("type");
        String title = request.getParameter("title");
        String whereSql = request.getParameter("whereSql");
        String fileName = request.getParameter("fileName");

        // Ensures the export folder exists before the name check and before DBService writes into
        // it.
        FileOperate.createFolder(JeFileUtil.webrootAbsPath + "/JE/data/upload/tableinfo");
        // String.valueOf turns a missing fileName into the text "null" instead of throwing. A name
        // such as "../x.xls" resolves outside the folder and is refused, while "a.xls" passes.
        if (!isInsideFolder(JeFileUtil.webrootAbsPath + "/JE/data/upload/tableinfo", String.valueOf(fileName))) {
            toWrite(jsonBuilder.returnFailureJson("\"文件名不合法!\""), request, response);
            return;
        }
        // 获取临时文件地址
        String expath = "/JE/data/upload/tableinfo/" + fileName;
        // expath is relative to the web root; DBService gets this relative form, and the same
        // string is returned to the client.
        dbService.doTableInfo(title, type, whereSql, expath);

        toWrite(jsonBuilder.returnSuccessJson("\"" + expath + "\""), request, response);
    }

    /**
     * Canonical forms resolve "." and ".." segments and symbolic links before the paths are
     * compared. Path.startsWith compares whole name elements, so a sibling "tableinfo2" is not
     * inside "tableinfo". The name must point strictly below the folder: "." resolves to the
     * folder itself and is refused. Any IOException from resolving either path also yields false.
     */
    private boolean isInsideFolder(String folder, String fileName) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 同步结果：库信息上记下的错误，或成功
     */
    private void writeResult(DynaBean db, MethodArgument param) {
        // A missing "ERROR" attribute defaults to "", so a record with no error set is reported as
        // success.
        if (StringUtil.isNotEmpty(db.getStr("ERROR", ""))) {
            toWrite(jsonBuilder.returnFailureJson("\"" + db.getStr("ERROR") + "\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * DBService.doOverrideDB records any failure as "ERROR" on the bean, and writeResult reads it
     * afterwards on the same instance.
     */
    @RequestMapping(value = "/doOverrideDB", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doOverrideDB(MethodArgument param) {
        String pkValue = param.getPkValue();
        DynaBean dynaBean = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);
        dbService.doOverrideDB(dynaBean);
        writeResult(dynaBean, param);
    }

    /**
     * Calls doOverrideTableDB directly as a plain method on the loaded record, then reports the
     * "ERROR" that method may have set.
     */
    @RequestMapping(value = "/doSyncTableDB", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSyncTableDB(MethodArgument param) {
        String pkValue = param.getPkValue();
        DynaBean dynaBean = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);
        doOverrideTableDB(dynaBean);
        writeResult(dynaBean, param);
    }


    /**
     * 按系统中登记的业务表同步数据库表结构
     *
     * @param dynaBean
     */
    @RequestMapping(value = "/doOverrideTableDB", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doOverrideTableDB(DynaBean dynaBean) {
        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        // The record's credentials are used only to test that a connection can be made; that
        // connection is closed at once. The later steps here never use jdbcUtil and work through
        // the system's own templates, DataBaseUtils and TableManager.
        String dbAddress = dynaBean.getStr("DB_ADDRESS");
        String dbUsername = dynaBean.getStr("DB_USERNAME");
        String dbPassword = dynaBean.getStr("DB_PASSWORD");
        if ("mysql".equals(dynaBean.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(dynaBean.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null || (jdbcUtil != null && jdbcUtil.getConnection() == null)) {
            // On failure the message is stored on the bean and the method returns before touching
            // any table, so callers learn of it only through writeResult.
            System.out.println("数据库链接错误，请检查链接信息!");
            dynaBean.set("ERROR", "数据库链接错误，请检查链接信息!");
            return;
        }
        // Closed straight after the check, because nothing below uses this connection.
        jdbcUtil.close();

        // 核心表不处理
        String[] dbTables = new String[]{"JE_CORE_RESOURCETABLE", "JE_CORE_TABLECOLUMN", "JE_CORE_TABLEINDEX", "JE_CORE_TABLEKEY"};
        // 查找所有业务表数据
        List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TYPE IN ('TREE','PT') AND RESOURCETABLE_TABLECODE NOT IN (" + StringUtil.buildArrayToString(dbTables) + ")");
        // Tables are processed in the order DBService.orderTable returns. The query has already
        // excluded the four JE_CORE table-definition tables and kept only TREE and PT types.
        List<DynaBean> resultTables = dbService.orderTable(tables);

        // The instance is requested before the static name lookup on the next line, and its return
        // value is ignored.
        DataBaseUtils.getInstance();
        // Existence is tested with contains against the upper-cased code, so a table counts as
        // present only if this list holds its name in upper case.
        List<String> nowTableCodes = DataBaseUtils.getDataBaseTableNames();

        for (DynaBean table : resultTables) {
            // A missing code becomes "", and upper-casing lets "je_demo" match a listed "JE_DEMO".
            String targerTableCode = table.getStr("RESOURCETABLE_TABLECODE", "").toUpperCase();
            String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");

            String tableType = table.getStr("RESOURCETABLE_TYPE");

            // The query admits only PT and TREE rows, so for these rows this test always passes
            // and the else branch does not run.
            if ("PT".equals(tableType) || "TREE".equals(tableType)) {
                // 判断数据库表是否存在
                if (nowTableCodes.contains(targerTableCode)) {
                    // 表中已有的字段
                    List<DbModel> dbModels = pcDataService.loadTableColumn(targerTableCode);

                    // 表中已有的索引
                    List<DbIndex> dbIndexs = pcDataService.loadTableIndex(targerTableCode);
                    // 删除树形结构排序索引
                    for (DbIndex dbIndex : dbIndexs) {
                        // Any index on the column SY_TREEORDERINDEX is dropped using SQL Server
                        // bracket syntax in the dbo schema, before updateTable runs on this table.
                        if ("SY_TREEORDERINDEX".equals(dbIndex.getColumnName())) {
                            pcServiceTemplate.executeSql("DROP INDEX [" + dbIndex.getIndexName() + "] ON [dbo].[" + targerTableCode + "] WITH ( ONLINE = OFF );");
                        }
                    }

                    // 系统中登记的字段
                    List<DynaBean> fields = serviceTemplate.selectList("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_RESOURCETABLE_ID='" + tableId + "'");
                    // Each registered column that the live table lacks gets TABLECOLUMN_ISCREATE
                    // set to "0" and is saved. This happens before updateTable is called with
                    // false.
                    for (DynaBean field : fields) {
                        String fieldCode = field.getStr("TABLECOLUMN_CODE", "").toUpperCase();

                        Boolean have = false;
                        // The registered code is upper-cased but dbModel.getCode() is compared as
                        // is. For example, registered "name" matches live "NAME" but not live
                        // "name". The loop has no break, so have stays true once any element
                        // matches.
                        for (DbModel dbModel : dbModels) {
                            if (fieldCode.equals(dbModel.getCode())) {
                                have = true;
                            }
                        }
                        if (!have) {
                            // Each flagged column is saved on its own row through
                            // serviceTemplate.update.
                            field.set("TABLECOLUMN_ISCREATE", "0");
                            serviceTemplate.update(field);
                        }
                    }

                    // 表已存在，更新表结构
                    tableManager.updateTable(table.getStr("JE_CORE_RESOURCETABLE_ID"), false);
                } else {
                    // 将数据库与系统的关系重置
                    pcServiceTemplate.executeSql(" UPDATE JE_CORE_TABLECOLUMN SET TABLECOLUMN_ISCREATE='0' WHERE TABLECOLUMN_RESOURCETABLE_ID='" + tableId + "'");
                    // When the table does not exist, the column, key and index flags for this
                    // table are all reset to "0" before createTable builds it from the registered
                    // definitions.
                    pcServiceTemplate.executeSql(" UPDATE JE_CORE_TABLEKEY SET TABLEKEY_ISCREATE='0' WHERE TABLEKEY_RESOURCETABLE_ID='" + tableId + "'");
                    pcServiceTemplate.executeSql(" UPDATE JE_CORE_TABLEINDEX SET TABLEINDEX_ISCREATE='0' WHERE TABLEINDEX_RESOURCETABLE_ID='" + tableId + "'");
                    // 创建表
                    tableManager.createTable(table.getStr("JE_CORE_RESOURCETABLE_ID"));
                }
                continue;
            } else {
                // 其他类型的表不处理
                continue;
            }
        }
    }

    /**
     * 系统同步数据
     *
     * @param param
     */
    @RequestMapping(value = "/doSyncTableData", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSyncTableData(MethodArgument param) {
        // Copies data for the registered business tables using this record's connection settings,
        // then reports any "ERROR" the copy set.
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);
        doOverrideTableData(db);
        writeResult(db, param);
    }

    @RequestMapping(value = "/doCheckTableInfo", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doCheckTableInfo(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);
        // DBService returns the table names to report; the same list is dropped below when ddl is
        // "1".
        List<String> noTables = dbService.checkDbTableInfo(db);

        if ("1".equals(request.getParameter("ddl"))) {
            for (String noTable : noTables) {
                // Each DROP runs on its own, so a failing table is printed and the remaining
                // tables are still dropped.
                try {
                    pcServiceTemplate.executeSql(" DROP TABLE " + noTable + "");
                } catch (Exception e) {
                    System.out.println("表" + noTable + " 删除异常");
                }
            }
        }

        // Names are joined with "<br/>" inside one JSON string. An empty list still gives a
        // success reply with just the "表名：" prefix.
        toWrite(jsonBuilder.returnSuccessJson("\"表名：" + StringUtil.buildSplitString(ArrayUtils.getArray(noTables), "<br/>") + "\""), param.getRequest(), param.getResponse());
    }

    /**
     * Reports business tables whose live columns are not registered, and drops those columns when
     * ddl is "1".
     */
    @RequestMapping(value = "/doCheckTableFieldDB", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doCheckTableFieldDB(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", param.getPkValue());
        String ddl = request.getParameter("ddl");
        // ddl is stored on the record because checkTableMoreField reads it from the bean, not from
        // the request.
        db.set("ddl", ddl);

        String error = checkTableMoreField(db);

        // Both outcomes are sent as success replies; only the message differs, either "成功" or the
        // column list.
        if (StringUtil.isEmpty(error)) {
            toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Compares every registered foreign or inline key with the live constraints and lists those
     * whose columns match but whose constraint name differs. With ddl "1", non-inline keys are
     * recreated under the registered name.
     */
    @RequestMapping(value = "/doCheckKey", method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doCheckKey(MethodArgument param) throws SQLException {
        HttpServletRequest request = param.getRequest();

        String pkValue = param.getPkValue();
        DynaBean db = serviceTemplate.selectOneByPk("JE_CORE_DB", pkValue);
        String ddl = request.getParameter("ddl");

        // Only key records whose TABLEKEY_TYPE is 'Foreign' or 'Inline' are checked, across all
        // tables.
        List<DynaBean> tableKeys = serviceTemplate.selectList("JE_CORE_TABLEKEY", " AND TABLEKEY_TYPE IN ('Foreign','Inline')");

        StringBuffer buffer = new StringBuffer();

        for (DynaBean tableKey : tableKeys) {
            String tableCode = tableKey.getStr("TABLEKEY_TABLECODE");
            // 获取该表的外键信息
            String mysqlKeySql = "SELECT distinct C.TABLE_SCHEMA, " +
                    "           C.REFERENCED_TABLE_NAME, " +
                    "          C.REFERENCED_COLUMN_NAME, " +
                    "          C.TABLE_NAME, " +
                    "          C.COLUMN_NAME, " +
                    "          C.CONSTRAINT_NAME, " +
                    "          T.TABLE_COMMENT, " +
                    "          R.UPDATE_RULE, " +
                    "          R.DELETE_RULE " +
                    "      FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE C " +
                    "      JOIN INFORMATION_SCHEMA. TABLES T " +
                    "        ON T.TABLE_NAME = C.TABLE_NAME " +
                    "      JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R " +
                    "        ON R.TABLE_NAME = C.TABLE_NAME " +
                    "       AND R.CONSTRAINT_NAME = C.CONSTRAINT_NAME " +
                    "       AND R.REFERENCED_TABLE_NAME = C.REFERENCED_TABLE_NAME " +
                    "      WHERE C.REFERENCED_TABLE_NAME IS NOT NULL AND C.TABLE_SCHEMA='jepaas' AND C.TABLE_NAME='" + tableCode.toLowerCase() + "'";

            // Each map is one live constraint column on the table, with the referenced table and
            // column.
            List<Map> vals = pcServiceTemplate.queryMapBySql(mysqlKeySql);
            for (Map rs : vals) {
                // 外键关联一致但约束名不同
                if (tableKey.getStr("TABLEKEY_LINKTABLE", "").equalsIgnoreCase(rs.get("REFERENCED_TABLE_NAME") + "")
                        && tableKey.getStr("TABLEKEY_LINECOLUMNCODE", "").equalsIgnoreCase(rs.get("REFERENCED_COLUMN_NAME") + "")
                        && tableKey.getStr("TABLEKEY_COLUMNCODE", "").equalsIgnoreCase(rs.get("COLUMN_NAME") + "")
                        && !tableKey.getStr("TABLEKEY_CODE", "").equals(rs.get("CONSTRAINT_NAME"))) {
                    // Each mismatch adds "TABLE registeredName liveName<br/>". For example,
                    // registered FK_A against live fk_a_1 on the same columns gives "T FK_A
                    // fk_a_1<br/>".
                    buffer.append(tableCode + " " + tableKey.getStr("TABLEKEY_CODE", "") + " " + rs.get("CONSTRAINT_NAME") + "<br/>");
                    // The live constraint is dropped before the registered one is added, so the
                    // name is free for the ADD. Inline keys are only reported and never altered.
                    if ("1".equalsIgnoreCase(request.getParameter("ddl")) && !"Inline".equalsIgnoreCase(tableKey.getStr("TABLEKEY_TYPE"))) {
                        pcServiceTemplate.executeSql(" ALTER TABLE " + tableCode.toLowerCase() + " DROP FOREIGN KEY " + rs.get("CONSTRAINT_NAME") + "");
                        pcServiceTemplate.executeSql(" ALTER TABLE " + tableCode.toLowerCase() + " ADD CONSTRAINT " + tableKey.getStr("TABLEKEY_CODE") +
                                " FOREIGN KEY (" + tableKey.getStr("TABLEKEY_COLUMNCODE", "") +
                                ") REFERENCES " + tableKey.getStr("TABLEKEY_LINKTABLE", "").toLowerCase() +
                                " (" + tableKey.getStr("TABLEKEY_LINECOLUMNCODE", "") +
                                ")  ON DELETE CASCADE ON UPDATE CASCADE ");
                    }
                }
            }
        }

        // buffer is empty when nothing mismatches, which gives a success reply with an empty
        // string.
        toWrite(jsonBuilder.returnSuccessJson("\"" + buffer + "\""), param.getRequest(), param.getResponse());
    }

    public String checkTableMoreField(DynaBean dynaBean) {
        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        // Returns a message for the first business table that has live columns not registered for
        // it, or "" when none do. When the ddl attribute is "1", the extra columns of that table
        // are dropped.
        String dbAddress = dynaBean.getStr("DB_ADDRESS");
        String dbUsername = dynaBean.getStr("DB_USERNAME");
        String dbPassword = dynaBean.getStr("DB_PASSWORD");
        if ("mysql".equals(dynaBean.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(dynaBean.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil == null || (jdbcUtil != null && jdbcUtil.getConnection() == null)) {
            // Unlike doOverrideTableDB, a failed connection only sets "ERROR" here, and the scan
            // below still runs.
            System.out.println("数据库链接错误，请检查链接信息!");
            dynaBean.set("ERROR", "数据库链接错误，请检查链接信息!");
        } else {
            jdbcUtil.close();
        }

        // 核心表不处理
        String[] dbTables = new String[]{"JE_CORE_RESOURCETABLE", "JE_CORE_TABLECOLUMN", "JE_CORE_TABLEINDEX", "JE_CORE_TABLEKEY"};
        // 查找所有业务表数据
        String whereSql = " ";
        // whereSql is a single space, so the filter matches the one used in doOverrideTableDB.
        List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TYPE IN ('TREE','PT') " + whereSql + " AND RESOURCETABLE_TABLECODE NOT IN (" + StringUtil.buildArrayToString(dbTables) + ")");
        List<DynaBean> resultTables = dbService.orderTable(tables);

        for (DynaBean table : resultTables) {
            String targerTableCode = table.getStr("RESOURCETABLE_TABLECODE", "").toUpperCase();
            String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
            List<String> moreFields = new ArrayList<String>();
            // Live columns are read by table code through the system's data service, not through
            // this record's connection.
            List<DbModel> dbModels = pcDataService.loadTableColumnBySql(targerTableCode);
            List<DynaBean> columns = serviceTemplate.selectList("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_RESOURCETABLE_ID='" + tableId + "'");

            for (DbModel dbModel : dbModels) {
                Boolean have = false;
                for (DynaBean column : columns) {
                    // Codes are compared ignoring case, and the loop stops at the first registered
                    // match.
                    if (column.getStr("TABLECOLUMN_CODE").equalsIgnoreCase(dbModel.getCode())) {
                        have = true;
                        break;
                    }
                }
                // A live column named JE_DEMO_RKD_ID is never reported or dropped, even when it is
                // not registered.
                if (!have && !"JE_DEMO_RKD_ID".equals(dbModel.getCode())) {
                    moreFields.add(dbModel.getCode());
                }
            }
            if (moreFields.size() > 0) {
                if ("1".equals(dynaBean.getStr("ddl"))) {
                     for (String fieldCode : moreFields) {
                        // PCDaoTemplateImpl.DBNAME picks the branch; both branches issue ALTER
                        // TABLE ... DROP COLUMN for one column at a time.
                        if (PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("oracle")) {
                            pcServiceTemplate.executeSql("alter table " + targerTableCode + " drop COLUMN " + fieldCode + " ");
                        } else {
                            pcServiceTemplate.executeSql("alter table " + targerTableCode + " drop COLUMN " + fieldCode + "");
                        }
                    }

                }
                // Returns at the first table with extra columns, so later tables are neither
                // checked nor altered in this call. For example, table T with extras A and B gives
                // "表名：【T】 字段：A<br/>B".
                return "表名：【" + targerTableCode + "】 字段：" + StringUtil.buildSplitString(ArrayUtils.getArray(moreFields), "<br/>");
            }
        }
        return "";
    }

    /**
     * Static, so it is shared by every request and controller instance. The code shown only adds
     * to it, so a table copied once is skipped by every later call while the class stays loaded.
     */
    public static Set<String> dataTables = new HashSet<>();

    /**
     * Copies data for each registered business table not yet in dataTables, then always copies
     * three more tables. A failed connection sets "ERROR" instead.
     */
    public void doOverrideTableData(DynaBean dynaBean) {
        // 数据库连接工具
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = dynaBean.getStr("DB_ADDRESS");
        String dbUsername = dynaBean.getStr("DB_USERNAME");
        String dbPassword = dynaBean.getStr("DB_PASSWORD");
        if ("mysql".equals(dynaBean.getStr("DB_DBTYPE_CODE"))) {
            driverName = "com.mysql.jdbc.Driver";
        } else if ("oracle".equals(dynaBean.getStr("DB_DBTYPE_CODE"))) {
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);

        // 检测是否能连接成功
        if (jdbcUtil != null && (jdbcUtil == null || jdbcUtil.getConnection() != null)) {
            // 核心表不处理
            String[] dbTables = new String[]{"JE_CORE_RESOURCETABLE", "JE_CORE_TABLECOLUMN", "JE_CORE_TABLEINDEX", "JE_CORE_TABLEKEY"};
            // Same filter as doOverrideTableDB, and tables are copied in DBService.orderTable
            // order.
            List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TYPE IN ('TREE','PT') AND RESOURCETABLE_TABLECODE NOT IN (" + StringUtil.buildArrayToString(dbTables) + ")");
            List<DynaBean> resultsTables = dbService.orderTable(tables);
            for (DynaBean table : resultsTables) {
                String tableCode = table.getStr("RESOURCETABLE_TABLECODE", "");
                // Tables copied by any earlier call are skipped, so a repeat request copies only
                // what is new.
                if (dataTables.contains(tableCode)) {
                    continue;
                }
                // The connection is closed and reopened before each table, so each syncTableData
                // call gets a fresh connection built from the same settings.
                jdbcUtil.close();
                jdbcUtil = JdbcUtil.getInstance(driverName, dbAddress, dbUsername, dbPassword);
                String whereSql = "";
                // For TREE tables, whereSql is handed to syncTableData to skip ROOT rows and
                // return rows ordered by layer. JE_CORE_DEPARTMENT, JE_CORE_ROLE and
                // JE_CORE_SENTRY use NODETYPE and LAYER without the SY_ prefix.
                if (table.getStr("RESOURCETABLE_TYPE", "").equals("TREE")) {
                    whereSql = " AND SY_NODETYPE!='ROOT' OR SY_NODETYPE IS NULL ORDER BY SY_LAYER";
                    if (ArrayUtils.contains(new String[]{"JE_CORE_DEPARTMENT", "JE_CORE_ROLE", "JE_CORE_SENTRY"}, tableCode)) {
                        whereSql = " AND NODETYPE!='ROOT' OR NODETYPE IS NULL ORDER BY LAYER";
                    }
                }
                dbService.syncTableData(jdbcUtil, tableCode, whereSql, true);
                // Recorded only after syncTableData returns, so a table whose copy throws is not
                // marked and will be tried again.
                dataTables.add(tableCode);
            }

            // These three tables are copied on every call whatever dataTables holds, over the last
            // connection opened in the loop, or the first one when the loop copied nothing.
            dbService.syncTableData(jdbcUtil, "JE_CORE_ROLE_USER", "", true);
            dbService.syncTableData(jdbcUtil, "JE_CORE_ROLE_PERM", "", true);
            dbService.syncTableData(jdbcUtil, "JE_CORE_ASSOCIATIONFIELD", "", true);
            jdbcUtil.close();
        } else {
            // The message goes onto the record so that doSyncTableData's writeResult reports it as
            // a failure.
            System.out.println("数据库链接错误，请检查链接信息!");
            dynaBean.set("ERROR", "数据库链接错误，请检查链接信息!");
            return;
        }
    }
}
