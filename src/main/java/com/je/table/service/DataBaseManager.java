package com.je.table.service;

/**
 * 数据库转换服务：平台表结构与数据在 MySQL、Oracle 之间的转换与同步。
 */
public interface DataBaseManager {

    /**
     * 把平台表结构转换到 Oracle
     */
    void toOracle();

    /**
     * 把平台表结构转换到 MySQL
     */
    void toMysql();

    /**
     * 生成指定数据库的建表SQL
     *
     * @param dbName 数据库类型（MYSQL ...）
     */
    void generateSql(String dbName);

    /**
     * 同步数据到 Oracle
     */
    void syncOracleData() throws Exception;

    /**
     * 同步数据到 MySQL
     */
    void syncMySqlData() throws Exception;

    /**
     * 同步流程引擎表到 Oracle
     */
    void syncOracleJbpm() throws Exception;
}
