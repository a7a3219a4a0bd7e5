package com.je.core.dao;

/**
 * 数据访问模版。
 */
public class PCDaoTemplateImpl {

    /**
     * 当前数据库类型：MYSQL、ORACLE、SQLSERVER。启动时由 SysContextListener 按 jdbc.dialect 设定。
     */
    public static String DBNAME = "MYSQL";
}
