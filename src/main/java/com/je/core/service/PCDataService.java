package com.je.core.service;

import java.util.List;

import com.je.core.entity.extjs.DbIndex;
import com.je.core.entity.extjs.DbModel;

/**
 * 表结构服务：读取数据库中的列、索引，生成前端数据模型。
 */
public interface PCDataService {

    /**
     * 生成表的前端数据模型(字段列表的 JSON)
     * @param tableName 表编码
     * @param modelName 模型名称(无表编码时按名称)
     * @param doTree 是否树形模型
     * @param excludes 排除的字段(逗号分隔)
     */
    String buildModel(String tableName, String modelName, Boolean doTree, String excludes);

    /** 读取数据库中表的列 */
    List<DbModel> loadTableColumn(String tableCode);

    /** 通过查询表的 SQL 结果集元数据读取列 */
    List<DbModel> loadTableColumnBySql(String tableCode);

    /** 读取数据库中表的索引 */
    List<DbIndex> loadTableIndex(String tableCode);

    /** 读取数据库中全部索引的名称 */
    List<String> loadDbIndex();
}
