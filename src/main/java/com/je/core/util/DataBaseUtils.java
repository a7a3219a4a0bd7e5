/*
 * Lists the names of ordinary tables visible through the system's JDBC connection, in upper case.
 * The listing method is static and gets its connection from JdbcUtil, so the singleton instance
 * carries no state for it.
 */
package com.je.core.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本系统数据库的结构信息
 */
public class DataBaseUtils {

    private static final DataBaseUtils INSTANCE = new DataBaseUtils();

    private DataBaseUtils() {
    }

    public static DataBaseUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 本系统数据库（当前库/用户下）的全部表名，大写
     */
    public static List<String> getDataBaseTableNames() {
        JdbcUtil jdbcUtil = JdbcUtil.getInstance();
        List<String> tableNames = new ArrayList<String>();
        try {
            Connection connection = jdbcUtil.getConnection();
            DatabaseMetaData meta = connection.getMetaData();
            String schema = null;
            // On Oracle the listing is narrowed to the current user's schema. For other products
            // the schema filter is null, and only the connection's catalog restricts the result.
            if (meta.getDatabaseProductName().toUpperCase().contains("ORACLE")) {
                schema = meta.getUserName();
            }
            // The % pattern matches every name, and the TABLE type leaves out views and system
            // tables.
            ResultSet resultSet = meta.getTables(connection.getCatalog(), schema, "%", new String[]{"TABLE"});
            try {
                while (resultSet.next()) {
                    tableNames.add(resultSet.getString("TABLE_NAME").toUpperCase());
                }
            } finally {
                JdbcUtil.close(resultSet, null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("读取数据库表名失败", e);
        } finally {
            // Runs whether the listing succeeded or threw, after the inner finally has already
            // closed the result set.
            jdbcUtil.close();
        }
        return tableNames;
    }

}
