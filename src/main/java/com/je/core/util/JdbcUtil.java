/*
 * Wraps one JDBC connection, opened either from the system data source in the Spring context or
 * from a driver, URL and credentials. Each factory opens the connection at once and keeps it in a
 * field shared by query, executeSql and close, and resetConnection reopens it with the same
 * settings. Statements and result sets are closed after each call. The connection stays open until
 * close, which the caller must call.
 */
package com.je.core.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

/**
 * 直接以 JDBC 访问数据库：本系统的数据库（数据源 Bean “dataSource”），或按地址连接的另一个数据库（数据迁移）
 */
public class JdbcUtil {

    /** 本系统数据源的 Bean 名称 */
    private static final String DATA_SOURCE_BEAN = "dataSource";

    /**
     * Set only for address-based connections; all are null when dataSource is used.
     */
    private final String driverName;
    private final String url;
    private final String username;
    private final String password;
    /**
     * Non-null only for the system database; openConnection prefers it over the address fields.
     */
    private final DataSource dataSource;
    private Connection connection;

    private JdbcUtil(String driverName, String url, String username, String password, DataSource dataSource) {
        this.driverName = driverName;
        this.url = url;
        this.username = username;
        this.password = password;
        this.dataSource = dataSource;
    }

    /**
     * 连接指定的数据库
     *
     * @param driverName 驱动类名（类路径上没有时交给 DriverManager 按地址查找驱动）
     * @param url        JDBC 地址
     * @param username   用户名
     * @param password   密码
     * @return 连接成功时的工具对象，连接失败时为 null
     */
    public static JdbcUtil getInstance(String driverName, String url, String username, String password) {
        // A failed connection gives a null result rather than an exception, so callers must check
        // for null.
        JdbcUtil util = new JdbcUtil(driverName, url, username, password, null);
        try {
            util.connection = util.openConnection();
        } catch (SQLException e) {
            return null;
        }
        return util;
    }

    /**
     * 连接本系统的数据库
     */
    public static JdbcUtil getInstance() {
        DataSource dataSource = SpringContextHolder.getBean(DATA_SOURCE_BEAN);
        // Unlike the address-based factory, a missing bean here is an error.
        if (dataSource == null) {
            throw new IllegalStateException("没有找到数据源Bean[" + DATA_SOURCE_BEAN + "]");
        }
        JdbcUtil util = new JdbcUtil(null, null, null, null, dataSource);
        try {
            util.connection = util.openConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("连接本系统数据库失败", e);
        }
        return util;
    }

    private Connection openConnection() throws SQLException {
        if (dataSource != null) {
            return dataSource.getConnection();
        }
        if (StringUtil.isNotEmpty(driverName)) {
            try {
                // Loading the class registers the driver; if it is absent, the catch lets
                // DriverManager still look up a registered driver by URL.
                Class.forName(driverName);
            } catch (ClassNotFoundException e) {
                // 交给 DriverManager 按地址查找已注册的驱动
            }
        }
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * 当前连接，未连接时为 null
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * 关闭当前连接并重新连接（长时间的数据迁移中释放资源）
     */
    public void resetConnection() {
        // With a data source this takes a new connection from it; otherwise it reconnects with the
        // stored address and credentials.
        close();
        try {
            connection = openConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("重新连接数据库失败", e);
        }
    }

    /**
     * 查询，每行一个 HashMap（键为列的别名，无别名时为列名）
     *
     * @param sql 查询 SQL
     */
    public List<HashMap> query(String sql) {
        List<HashMap> rows = new ArrayList<HashMap>();
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            // Needs an open connection: after close the field is null and this line throws
            // NullPointerException.
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            ResultSetMetaData meta = resultSet.getMetaData();
            int count = meta.getColumnCount();
            while (resultSet.next()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= count; i++) {
                    // Two columns with the same label leave only the later value in the row.
                    row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("执行查询失败：" + sql, e);
        } finally {
            close(resultSet, statement);
        }
        return rows;
    }

    /**
     * 执行更新 SQL
     *
     * @param sql SQL
     */
    public void executeSql(String sql) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            // The row count is discarded and no commit is issued, so changes persist only in
            // auto-commit mode, the JDBC default for new connections.
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("执行SQL失败：" + sql, e);
        } finally {
            close(null, statement);
        }
    }

    /**
     * 关闭当前连接
     */
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            // Clearing the field makes a second close do nothing.
            connection = null;
        }
    }

    /**
     * 关闭结果集和语句，参数可为 null
     */
    public static void close(ResultSet resultSet, Statement statement) {
        // The result set is closed before its statement; close errors are ignored.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException ignored) {
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ignored) {
            }
        }
    }

}
