package com.je.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.je.core.entity.QueryInfo;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

/**
 * 动态Bean(DynaBean)的通用数据服务：按表编码增删改查、建树、编号生成。
 * Spring bean 名称为 "PCDynaServiceTemplate"。
 * <p>
 * whereSql 以 " AND ..." 形式追加在 "WHERE 1=1" 之后；queryFields 为逗号分隔的查询列；
 * params 为 whereSql 中 "?" 占位符的值，或以 ":NAME" 命名占位符对应的 Map。
 */
public interface PCDynaServiceTemplate {

    /**
     * 注入默认创建信息(创建人、创建部门、创建时间、租户等)，当前登录人作为创建人
     */
    void buildModelCreateInfo(DynaBean dynaBean);

    /**
     * 注入默认创建信息，以指定人员作为创建人
     */
    void buildModelCreateInfo(DynaBean dynaBean, EndUser user);

    /**
     * 注入默认修改信息(修改人、修改部门、修改时间)
     */
    void buildModelModifyInfo(DynaBean dynaBean);

    /**
     * 按编号规则为表的字段生成编号
     * @param fieldCode 字段编码
     * @param funcCode 编号规则所属功能(表)编码
     * @param dynaBean 被编号的数据
     * @return 生成的编号
     */
    String buildCode(String fieldCode, String funcCode, DynaBean dynaBean);

    /** 插入，返回插入后的数据(带主键) */
    DynaBean insert(DynaBean dynaBean);

    /** 批量插入 */
    void insert(List<DynaBean> dynaBeans);

    /** 按主键修改，返回修改后的数据 */
    DynaBean update(DynaBean dynaBean);

    /** 按主键删除 */
    int delete(DynaBean dynaBean);

    /** 按主键集合(逗号分隔)删除，返回删除条数 */
    int deleteByIds(String ids, String tableCode, String pkCode);

    /** 按主键集合(逗号分隔)删除树形数据(含子孙节点)，返回删除条数 */
    int deleteTreeByIds(String ids, String tableCode);

    /** 按条件删除，返回删除条数 */
    int deleteByWehreSql(String tableCode, String whereSql);

    /** 假删除：把主键在 ids 中的数据标记为已删除 */
    int deleteFake(String tableCode, String[] ids);

    /** 执行增删改 SQL，返回影响条数 */
    int executeSql(String sql);

    /** 查询 SQL，每行一个 Map(列名 -&gt; 值) */
    List<Map> queryMapBySql(String sql);

    /** 按 dynaBean 中的 $TABLE_CODE$、$WHERE$、$ORDER$、$QUERY_FIELDS$ 查询全部 */
    ArrayList<DynaBean> selectList(DynaBean dynaBean);

    /** 按 dynaBean 中的条件分页查询，总条数放回 dynaBean 的 $A_COUNT$ */
    ArrayList<DynaBean> selectList(DynaBean dynaBean, int start, int limit);

    List<DynaBean> selectList(String tableCode, String whereSql);

    List<DynaBean> selectList(String tableCode, String whereSql, String queryFields);

    /**
     * params supplies the values for ":NAME" marks in whereSql. A null map is treated as an empty
     * one.
     */
    List<DynaBean> selectList(String tableCode, String whereSql, Map<String, Object> params);

    /**
     * When limit > 0, the query pages from start. When limit <= 0, all rows are returned and start
     * is ignored.
     */
    List<DynaBean> selectList(String tableCode, String whereSql, int start, int limit);

    /**
     * An empty queryFields selects every column ("*").
     */
    List<DynaBean> selectList(String tableCode, String whereSql, Object[] params, String queryFields);

    /** 按 dynaBean 中的条件查询一条 */
    DynaBean selectOne(DynaBean dynaBean);

    DynaBean selectOne(String tableCode, String whereSql);

    DynaBean selectOne(String tableCode, String whereSql, String queryFields);

    /**
     * Only the first row is returned when several match, and null when none match. params fill the
     * "?" marks of whereSql in order.
     */
    DynaBean selectOne(String tableCode, String whereSql, Object... params);

    /**
     * An empty pkValue returns null without querying. The key column comes from the table
     * description.
     */
    DynaBean selectOneByPk(String tableCode, String pkValue);

    DynaBean selectOneByPk(String tableCode, String pkValue, String queryFields);

    long selectCount(String tableCode, String whereSql);

    long selectCount(String tableCode, String whereSql, Object... params);

    /**
     * A null map of params is treated as an empty one.
     */
    long selectCount(String tableCode, String whereSql, Map<String, Object> params);

    /**
     * 加载树形数据
     * @param node 根节点ID
     * @param tableCode 表编码
     * @param excludes 排除的字段
     * @param checked 是否带复选框
     * @param queryInfo 查询条件
     */
    List<HashMap> loadTree(String node, String tableCode, String excludes, boolean checked, QueryInfo queryInfo);

    /** 父节点的子节点增减后，重新设定其节点类型(LEAF/GENERAL) */
    void updateTreePanent4NodeType(String tableCode, String parentId);

    /** 删除数据的附件 */
    void removeDocument(String tableCode, String ids);

    /** 删除树形数据(含子孙)的附件 */
    void removeTreeDocument(String tableCode, String ids);
}
