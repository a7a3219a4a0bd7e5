package com.je.core.service;

import java.util.List;

import com.je.core.entity.extjs.Model;
import com.je.core.util.bean.DynaBean;

/**
 * 执行前端输入的查询 SQL：读取结果列模型、查询数据。
 */
public interface PcDbSQLManager {

    /** SQL 结果集的列模型 */
    List<Model> selectModel(String sql);

    /**
     * 执行查询 SQL
     * @param dataLimit 最多读取的条数，-1 不限
     */
    List<DynaBean> select(String sql, int dataLimit);
}
