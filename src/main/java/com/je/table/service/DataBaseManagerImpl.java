/*
 * Moves the registered schema between MySQL and Oracle conventions and copies table data out to
 * other databases. toOracle and toMysql only rewrite column metadata rows and then call
 * BeanUtils.clearAll. generateSql and the data syncs both start from the created PT/TREE resource
 * tables and render each one through TableManager.generateSql. Copying opens one JdbcUtil
 * connection per target registered in JE_CORE_DB and walks the table list in order. That
 * connection is closed in a finally block even when a table fails.
 */
package com.je.table.service;

import cn.hutool.core.util.StrUtil;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JdbcUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 数据库转换服务的实现。
 * <p>
 * 表结构转换：按目标数据库的限制调整资源表的列（树形排序列的长度 MySQL 为383、Oracle 为900，MySQL 中 VARCHAR4000 改为 CLOB）。
 * 建表SQL：全部已登记的表（PT、TREE）的 CREATE TABLE 写到 /JE/data/upload/sql/数据库类型.sql。
 * 数据同步：把本库的表数据复制到登记的目标库（JE_CORE_DB 中数据库类型为 mysql 或 oracle 的记录），
 * MySQL 目标库中没有的表先按资源表建表，目标表的数据先清空，再插入两边都有的列。
 */
@Component("dataBaseManager")
public class DataBaseManagerImpl implements DataBaseManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private TableManager tableManager;

    @Override
    public void toOracle() {
        // Only the registered length of the tree-order column changes; a real table picks it up
        // the next time it is created or updated from metadata.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_TABLECOLUMN SET TABLECOLUMN_LENGTH=? WHERE TABLECOLUMN_CODE='SY_TREEORDERINDEX'", new Object[]{"900"});
        // Called after the metadata update so later reads of table descriptions go through
        // BeanUtils again after the length and type changes.
        BeanUtils.getInstance().clearAll();
    }

    @Override
    public void toMysql() {
        pcServiceTemplate.executeSql("UPDATE JE_CORE_TABLECOLUMN SET TABLECOLUMN_LENGTH=? WHERE TABLECOLUMN_CODE='SY_TREEORDERINDEX'", new Object[]{"383"});
        // A 4000-character text column is matched either by the VARCHAR4000 type or by plain
        // VARCHAR with length 4000; both become CLOB, which columnDdl renders as text.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_TABLECOLUMN SET TABLECOLUMN_TYPE='CLOB' WHERE TABLECOLUMN_TYPE='VARCHAR4000' "
                + "OR (TABLECOLUMN_TYPE='VARCHAR' AND TABLECOLUMN_LENGTH='4000')");
        BeanUtils.getInstance().clearAll();
    }

    @Override
    public void generateSql(String dbName) {
        StringBuilder sql = new StringBuilder();
        // Tables arrive ordered by SY_TREEORDERINDEX, so the script follows tree order, with a
        // blank line between statements.
        for (DynaBean table : designedTables()) {
            sql.append(tableManager.generateSql(table, "CREATE")).append("\n\n");
        }
        File file = new File(JeFileUtil.webrootAbsPath + "/JE/data/upload/sql/" + dbName + ".sql");
        try {
            // The sql folder is created on first use, and Files.write replaces any script already
            // written for the same database name.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), sql.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PlatformException("写入建表SQL失败", PlatformExceptionEnum.JE_CORE_TABLE_DDL_ERROR, new Object[]{dbName}, e);
        }
    }

    @Override
    public void syncOracleData() throws Exception {
        syncData("oracle", tableCodes(), false);
    }

    @Override
    public void syncMySqlData() throws Exception {
        syncData("mysql", tableCodes(), true);
    }

    @Override
    public void syncOracleJbpm() throws Exception {
        List<String> codes = new ArrayList<String>();
        // The doubled backslash reaches SQL as \_, so the underscore in JBPM4_ matches literally
        // instead of acting as a single-character wildcard; the list comes from the current
        // schema.
        for (Map row : pcServiceTemplate.queryMapBySql("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() "
                + "AND TABLE_TYPE='BASE TABLE' AND TABLE_NAME LIKE 'JBPM4\\_%'")) {
            codes.add(String.valueOf(row.get("TABLE_NAME")));
        }
        syncData("oracle", codes, false);
    }

    /**
     * 已在库中创建的表（PT、TREE）
     */
    private List<DynaBean> designedTables() {
        return serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TYPE IN ('PT','TREE') AND RESOURCETABLE_ISCREATE='1' ORDER BY SY_TREEORDERINDEX");
    }

    private List<String> tableCodes() {
        List<String> codes = new ArrayList<String>();
        for (DynaBean table : designedTables()) {
            codes.add(table.getStr("RESOURCETABLE_TABLECODE"));
        }
        return codes;
    }

    /**
     * 把表数据复制到数据库类型为 dbType 的各目标库
     *
     * @param createTables 目标库中没有的表是否先按资源表建表
     */
    private void syncData(String dbType, List<String> tableCodes, boolean createTables) throws SQLException {
        for (DynaBean db : serviceTemplate.selectList("JE_CORE_DB", " AND DB_DBTYPE_CODE=?", new Object[]{dbType}, null)) {
            // The driver class follows dbType; any value other than mysql gets the Oracle driver.
            String driverName = "mysql".equals(dbType) ? "com.mysql.jdbc.Driver" : "oracle.jdbc.OracleDriver";
            JdbcUtil target = JdbcUtil.getInstance(driverName, db.getStr("DB_ADDRESS"), db.getStr("DB_USERNAME"), db.getStr("DB_PASSWORD"));
            if (target == null) {
                throw new PlatformException("数据库链接错误，请检查链接信息!", PlatformExceptionEnum.JE_CORE_DSFDB_UNKOWN_ERROR, new Object[]{db.getStr("DB_ADDRESS")});
            }
            try {
                for (String tableCode : tableCodes) {
                    // Existence is checked in the target's information_schema, so this only runs
                    // for MySQL targets (createTables is true only from syncMySqlData);
                    // backslashes and quotes in the code are escaped for the quoted literal.
                    if (createTables && target.query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='"
                            + tableCode.replace("\\", "\\\\").replace("'", "''") + "'").isEmpty()) {
                        DynaBean table = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TABLECODE=?", new Object[]{tableCode});
                        String ddl = tableManager.generateSql(table, "CREATE");
                        // The CREATE output of generateSql ends with a semicolon, which is cut off
                        // before the statement is sent over JDBC.
                        target.executeSql(ddl.substring(0, ddl.length() - 1));
                    }
                    // Rows are copied into tables that already existed too, and copyRows replaces
                    // their contents.
                    copyRows(target, tableCode, dbType);
                }
            } finally {
                target.close();
            }
        }
    }

    private void copyRows(JdbcUtil target, String tableCode, String dbType) throws SQLException {
        // The target table is emptied before the source is read, so an empty source table still
        // leaves the target empty after the early return below.
        target.executeSql("DELETE FROM " + name(tableCode, dbType));
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT * FROM " + TableManagerImpl.quote(tableCode));
        if (rows.isEmpty()) {
            return;
        }
        // 只复制目标表中也有的列
        List<String> columns = new ArrayList<String>();
        Set<String> targetColumns = new HashSet<String>();
        // WHERE 1=0 returns no rows but still yields result-set metadata, which supplies the
        // target's column names.
        PreparedStatement meta = target.getConnection().prepareStatement("SELECT * FROM " + name(tableCode, dbType) + " WHERE 1=0");
        try {
            ResultSetMetaData metaData = meta.executeQuery().getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                targetColumns.add(metaData.getColumnName(i).toUpperCase());
            }
        } finally {
            JdbcUtil.close(null, meta);
        }
        // The column list comes from the first source row's keys, matched case-insensitively
        // against the target; source columns the target lacks are left out of the INSERT.
        for (Object column : rows.get(0).keySet()) {
            if (targetColumns.contains(String.valueOf(column).toUpperCase())) {
                columns.add(String.valueOf(column));
            }
        }
        List<String> quoted = new ArrayList<String>();
        for (String column : columns) {
            quoted.add(name(column, dbType));
        }
        // One placeholder per kept column: three shared columns give VALUES(?,?,?).
        PreparedStatement insert = target.getConnection().prepareStatement("INSERT INTO " + name(tableCode, dbType) + "("
                + StrUtil.join(",", quoted) + ") VALUES(" + StrUtil.repeatAndJoin("?", columns.size(), ",") + ")");
        try {
            // Every row goes into a single batch that one executeBatch call sends.
            for (Map row : rows) {
                for (int i = 0; i < columns.size(); i++) {
                    insert.setObject(i + 1, row.get(columns.get(i)));
                }
                insert.addBatch();
            }
            insert.executeBatch();
        } finally {
            JdbcUtil.close(null, insert);
        }
    }

    /**
     * 目标库中的标识符：MySQL 加反引号，Oracle 加双引号
     */
    private static String name(String identifier, String dbType) {
        // For Oracle, embedded double quotes are doubled inside the quoted name; the MySQL branch
        // uses TableManagerImpl.quote, which doubles backticks.
        return "mysql".equals(dbType) ? TableManagerImpl.quote(identifier) : "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
