package com.je.db.service;

import com.je.core.util.JdbcUtil;
import com.je.core.util.bean.DynaBean;

import java.util.List;

/**
 * 数据库迁移服务：把平台数据（表、功能、系统配置、流程、业务数据）从本库同步到目标库，及表结构信息的导出。
 */
public interface DBService {

    /**
     * 用本库的表结构与数据覆盖目标库
     *
     * @param dynaBean 目标库信息（DB_ADDRESS、DB_USERNAME ...）
     */
    void doOverrideDB(DynaBean dynaBean);

    /**
     * 按主子表关系排序资源表（父表在前）
     */
    List<DynaBean> orderTable(List<DynaBean> tables);

    /**
     * 把表数据同步到目标库
     *
     * @param deleteData 是否先删除目标库中的数据
     */
    List<DynaBean> syncTableData(JdbcUtil jdbcUtil, String tableCode, String whereSql, Boolean deleteData);

    /**
     * 资源表中在数据库里不存在的表
     */
    List<String> checkDbTableInfo(DynaBean dynaBean);

    /**
     * 同步目标库
     */
    void doDb(DynaBean dynaBean);

    /**
     * 同步前后核对各类信息的数量
     *
     * @param before 是否同步前
     */
    void doCheckInfo(JdbcUtil jdbcUtil, DynaBean dynaBean, Boolean before);

    /**
     * 同步功能信息
     */
    void doFuncInfo(JdbcUtil jdbcUtil, DynaBean dynaBean);

    /**
     * 同步系统信息（字典、系统变量 ...）
     */
    void doSysInfo(JdbcUtil jdbcUtil, DynaBean dynaBean);

    /**
     * 同步平台核心基础数据
     */
    void doSyncCoreInfo(JdbcUtil jdbcUtil, DynaBean dynaBean);

    /**
     * 同步流程数据
     */
    void doWfData(JdbcUtil jdbcUtil, DynaBean dynaBean);

    /**
     * 同步业务数据
     */
    void doYwData(JdbcUtil jdbcUtil, DynaBean dynaBean);

    /**
     * 导出表结构信息（Excel）
     *
     * @param type    PRO 等表范围
     * @param expPath 导出路径
     */
    void doTableInfo(String title, String type, String whereSql, String expPath);

    /**
     * 同步树形数据的路径
     */
    void doSyncTreePath(JdbcUtil jdbcUtil, DynaBean dynaBean);
}
