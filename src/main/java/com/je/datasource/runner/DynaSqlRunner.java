/*
 * Hands out one runner per data source name and runs SQL queries on the DataSource bean of that
 * name, returning each result row as a DynaBean. getInstance looks the bean up in the Spring
 * context once and keeps the runner in a static map. queryDynaBeanList then borrows a new
 * connection for every call.
 */
package com.je.datasource.runner;

import com.je.core.util.SpringContextHolder;
import com.je.core.util.bean.DynaBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 在第三方数据源上执行SQL。数据源是 ThirdDataSourceDynamicBeanDefinition 按配置文件注册的 Bean，
 * 以数据源名称（配置中的 NAME）为 Bean 名称。
 */
public class DynaSqlRunner {

    /**
     * Keyed by data source bean name. Entries are never removed, so the DataSource found on first
     * use is kept for the life of the class.
     */
    private static final Map<String, DynaSqlRunner> RUNNERS = new ConcurrentHashMap<>();

    private final DataSource dataSource;

    private DynaSqlRunner(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 取数据源的执行器
     *
     * @param dataSourceName 数据源名称（Bean 名称）
     */
    public static DynaSqlRunner getInstance(String dataSourceName) {
        DynaSqlRunner runner = RUNNERS.get(dataSourceName);
        if (runner == null) {
            DataSource dataSource = SpringContextHolder.getBean(dataSourceName);
            runner = new DynaSqlRunner(dataSource);
            RUNNERS.put(dataSourceName, runner);
        }
        return runner;
    }

    /**
     * 执行查询，每行一个 DynaBean，键为列的别名（无别名时为列名）
     *
     * @param sql 查询SQL
     */
    public List<DynaBean> queryDynaBeanList(String sql) throws SQLException {
        List<DynaBean> list = new ArrayList<>();
        // Closes the result set, statement and connection in that order even when reading fails;
        // any SQLException reaches the caller.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            while (rs.next()) {
                DynaBean bean = new DynaBean();
                for (int i = 1; i <= count; i++) {
                    // JDBC columns run from 1 to count. The label is the alias when one is given,
                    // so SELECT CODE AS C yields key C. A query with no rows gives an empty list.
                    bean.set(meta.getColumnLabel(i), rs.getObject(i));
                }
                list.add(bean);
            }
        }
        return list;
    }
}
