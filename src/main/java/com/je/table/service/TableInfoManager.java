package com.je.table.service;

import com.je.core.util.bean.DynaBean;

import javax.servlet.http.HttpServletRequest;

/**
 * 资源表明细服务：列（JE_CORE_TABLECOLUMN）、键（JE_CORE_TABLEKEY）、索引（JE_CORE_TABLEINDEX）的增删，及树形路径同步。
 */
public interface TableInfoManager {

    /**
     * 添加列
     */
    void addField(DynaBean tableColumn);

    /**
     * 删除列
     *
     * @param dynaBean 带 TABLECOLUMN_TABLECODE
     * @param ids      列主键，逗号分隔
     * @param isDdl    是否同时删除数据库中的列
     * @return 删除的条数
     */
    Integer removeColumn(DynaBean dynaBean, String ids, boolean isDdl);

    /**
     * 增量导入数据库表中新加的列
     */
    void impNewCols(DynaBean dynaBean);

    /**
     * 按字典添加列（参数取自请求）
     */
    void addColumnByDD(HttpServletRequest request);

    /**
     * 按字典列表添加列（参数取自请求）
     */
    void addColumnByDDList(HttpServletRequest request);

    /**
     * 从其他表添加列（参数取自请求）
     *
     * @return 添加的条数
     */
    Integer addColumnByTable(HttpServletRequest request);

    /**
     * 按原子添加列
     *
     * @param strData   原子列信息（JSON 数组）
     * @param tableCode 表编码
     * @param pkValue   资源表主键
     * @return 添加的条数
     */
    Integer addColumnByAtom(String strData, String tableCode, String pkValue);

    /**
     * 由列生成原子
     *
     * @param strData 列信息（JSON 数组）
     * @param atomId  原子主键
     */
    void addAtomByColumn(String strData, String atomId);

    /**
     * 删除索引
     *
     * @param ids 索引主键，逗号分隔
     * @return 删除的条数
     */
    Integer removeIndex(DynaBean dynaBean, String ids);

    /**
     * 删除键
     *
     * @param ids       键主键，逗号分隔
     * @param deleteDdl 是否同时删除数据库中的约束（"1"）
     * @return 删除的条数
     */
    Integer removeKey(DynaBean dynaBean, String ids, String deleteDdl);

    /**
     * 同步树形表的路径（SY_PATH ...）
     *
     * @param tableCode 表编码
     * @param pkCode    主键字段
     * @param preFix    系统字段前缀
     */
    void syncTreePath(String tableCode, String pkCode, String preFix);
}
