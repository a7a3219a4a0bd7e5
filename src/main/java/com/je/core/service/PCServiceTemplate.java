package com.je.core.service;

import java.util.List;
import java.util.Map;

import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;

/**
 * 通用 SQL/HQL 服务：直接执行 SQL、按 SQL 查询、树形节点构建。
 * Spring bean 名称为 "PCServiceTemplateImpl"。
 */
public interface PCServiceTemplate {

    /** 执行增删改 SQL，返回影响条数 */
    Long executeSql(String sql);

    /** 执行带 "?" 占位符的增删改 SQL */
    Long executeSql(String sql, Object[] params);

    /** 执行带 ":NAME" 命名占位符的增删改 SQL */
    Long executeSql(String sql, Map<String, Object> params);

    /** 执行 count SQL，返回第一行第一列 */
    Long countBySql(String sql);

    /** 执行 count HQL */
    Long countByHql(String hql);

    /** 查询 SQL，每行为一个值(单列)或值数组(多列) */
    List<Object> queryBySql(String sql);

    /** 查询 SQL，每行映射为 clazz 的实体 */
    <T> List<T> queryBySql(String sql, Class<T> clazz);

    /** 分页查询 SQL，每行映射为 clazz 的实体 */
    <T> List<T> queryBySql(String sql, int start, int limit, Class<T> clazz);

    /** 查询 SQL，每行一个 Map(列名 -&gt; 值) */
    List<Map> queryMapBySql(String sql);

    /** 查询带 "?" 占位符的 SQL */
    List<Map> queryMapBySql(String sql, Object[] params);

    /** 分页查询带 "?" 占位符的 SQL */
    List<Map> queryMapBySql(String sql, Object[] params, int start, int limit);

    /** 分页查询带 "?" 占位符的 SQL */
    List<Map> queryMapBySql(String sql, List<Object> params, int start, int limit);

    /**
     * 按模版查出树形表 rootId 以下的全部节点(平铺的列表)
     */
    List<JSONTreeNode> getJsonTreeNodeList(String rootId, String tableName, JSONTreeNode template);

    /**
     * Same as the three-argument form, but adds the where clause and ordering from queryInfo, and
     * queryInfo's ordering replaces the template's order column. A null queryInfo adds no
     * condition. Without a path column the where clause is applied at every level, so a node it
     * filters out also drops its whole subtree.
     */
    List<JSONTreeNode> getJsonTreeNodeList(String rootId, String tableName, JSONTreeNode template, QueryInfo queryInfo);

    /**
     * 异步树：只查出 rootId 的直接子节点
     * @param isRoot rootId 是否为根
     * @param onlyWhereSql 是否只用 queryInfo 的条件
     */
    List<JSONTreeNode> getAsynJsonTreeNodeList(String rootId, String tableName, JSONTreeNode template, QueryInfo queryInfo,
                                               boolean isRoot, boolean onlyWhereSql);

    /**
     * 把平铺的节点列表组装成以 rootId 为根的树，返回根节点
     */
    JSONTreeNode buildJSONNewTree(List<JSONTreeNode> list, String rootId);
}
