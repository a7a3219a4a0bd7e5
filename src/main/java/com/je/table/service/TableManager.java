package com.je.table.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

/**
 * 资源表服务：资源表（JE_CORE_RESOURCETABLE）及其列、键、索引的维护，与数据库表结构的创建、同步。
 */
public interface TableManager {

    /**
     * 保存资源表（同时生成默认的主键列、系统列）
     */
    DynaBean doSave(DynaBean dynaBean);

    /**
     * 修改资源表信息
     */
    DynaBean doUpdate(DynaBean dynaBean);

    /**
     * 删除资源表
     *
     * @param ids     资源表主键，逗号分隔
     * @param physics 是否同时删除数据库中的表
     * @return 是否成功
     */
    Boolean removeTable(String ids, boolean physics);

    /**
     * 按资源表信息在数据库中创建表
     *
     * @param tableId 资源表主键
     */
    void createTable(String tableId);

    /**
     * 按资源表信息更新数据库表结构
     *
     * @param tableId 资源表主键
     * @param isFuncs 是否同步更新使用该表的功能
     */
    void updateTable(String tableId, boolean isFuncs);

    /**
     * 复制资源表
     *
     * @return 新表，出错时为 null
     */
    DynaBean copyTable(DynaBean dynaBean);

    /**
     * 导入数据库中已有的表
     */
    DynaBean impTable(DynaBean dynaBean);

    /**
     * 导入数据库中已有的视图
     */
    DynaBean impView(DynaBean dynaBean);

    /**
     * 创建视图
     */
    DynaBean createView(DynaBean dynaBean);

    /**
     * 保存视图的列信息
     *
     * @param fields 列信息（JSON 数组）
     */
    DynaBean saveViewInfo(DynaBean table, String fields);

    /**
     * 修改视图
     */
    DynaBean updateView(DynaBean dynaBean);

    /**
     * 更新视图的列信息
     *
     * @param fields 列信息（JSON 数组）
     * @param sync   是否与数据库同步
     */
    DynaBean updateViewInfo(DynaBean table, String fields, boolean sync);

    /**
     * 取视图的创建SQL
     */
    String getViewCreateSql(String tableCode);

    /**
     * 按数据库中的表结构同步资源表
     */
    DynaBean syncTable(DynaBean table);

    /**
     * 生成表的SQL
     *
     * @param type SQL类型
     */
    String generateSql(DynaBean table, String type);

    /**
     * 粘贴（复制）资源表为新表
     *
     * @param newTableCode 新表编码
     * @param useNewName   是否使用新名称
     */
    DynaBean pasteTable(String newTableCode, DynaBean dynaBean, String useNewName);

    /**
     * 资源表树节点移动
     *
     * @param oldParentId 原父节点
     */
    DynaBean tableMove(DynaBean table, String oldParentId);

    /**
     * 为表生成SaaS列
     */
    void initSaasColumns(DynaBean table);

    /**
     * 为表生成扩展列
     */
    void initExtendColumns(DynaBean table);

    /**
     * 为表生成流程列
     */
    void initProcessColumns(DynaBean table);

    /**
     * 为表生成修改信息列（SY_MODIFYTIME ...）
     */
    void initUpdateColumns(DynaBean table);

    /**
     * 为表生成审核信息列（SY_ACKFLAG ...）
     */
    void initShColumns(DynaBean table);

    /**
     * 记录表结构变更痕迹
     *
     * @param tableCode 变更的资源表（JE_CORE_TABLECOLUMN、JE_CORE_TABLEKEY、JE_CORE_TABLEINDEX）
     * @param oldBean   变更前
     * @param newBean   变更后
     * @param type      变更类型（UPDATE ...）
     * @param tableId   资源表主键
     */
    void saveTableTrace(String tableCode, DynaBean oldBean, DynaBean newBean, String type, String tableId);

    /**
     * 删除表的索引（数据库索引与索引信息）
     */
    void deleteIndex(String tableCode, List<DynaBean> indexs);

    /**
     * 按字段创建索引
     *
     * @return 索引信息，失败为 null
     */
    DynaBean createIndexByColumn(DynaBean funcInfo, DynaBean resourceTable, String fieldCode, String columnId);

    /**
     * 按字段删除索引
     *
     * @return 错误信息，成功为空
     */
    String removeIndexByColumn(String funcId, String fieldCode, String columnId);
}
