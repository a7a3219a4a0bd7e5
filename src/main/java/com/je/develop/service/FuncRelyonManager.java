package com.je.develop.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

/**
 * 功能依赖服务：功能的列（JE_CORE_RESOURCECOLUMN）、查询策略（JE_CORE_QUERYSTRATEGY）等配置变动时，
 * 同步到依赖该功能的功能（JE_CORE_FUNCRELYON）上。
 */
public interface FuncRelyonManager {

    /**
     * 新增配置后同步到依赖功能
     *
     * @param tableCode 配置表
     * @param funcId    所属功能
     * @param dynaBean  新增的配置
     */
    void doSave(String tableCode, String funcId, DynaBean dynaBean);

    /**
     * 修改配置后同步到依赖功能
     *
     * @param tableCode 配置表
     * @param funcId    所属功能
     * @param dynaBean  修改的内容
     */
    void doUpdate(String tableCode, String funcId, DynaBean dynaBean);

    /**
     * 批量修改配置后同步到依赖功能
     *
     * @param tableCode 配置表
     * @param funcId    所属功能（可为空，按各配置自身所属功能）
     * @param beans     修改的配置
     */
    void doUpdateList(String tableCode, String funcId, List<DynaBean> beans);

    /**
     * 删除配置时删除依赖功能上的对应配置
     *
     * @param tableCode 配置表
     * @param funcId    所属功能（可为空）
     * @param ids       配置主键，逗号分隔
     * @param whereSql  附加条件（可为空）
     */
    void doRemove(String tableCode, String funcId, String ids, String whereSql);

    /**
     * 取修改前后有变化的字段（带主键）
     *
     * @param tableCode 配置表
     * @param newBean   修改后
     * @param oldBean   修改前
     */
    DynaBean getUpdateBean(String tableCode, DynaBean newBean, DynaBean oldBean);

    /**
     * 功能导入列后同步到依赖功能
     */
    void doImpl(String funcId);

    /**
     * 功能同步字段后同步到依赖功能
     */
    void doSyncField(String funcId);
}
