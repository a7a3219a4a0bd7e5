package com.je.develop.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

/**
 * 功能列服务（JE_CORE_RESOURCECOLUMN）
 */
public interface ResColumnManager {

    /**
     * 按功能表的列导入功能列
     *
     * @param funcInfo 功能
     * @return 错误信息，成功为空
     */
    String impl(DynaBean funcInfo);

    /**
     * 同步功能列与表的列
     */
    void doSync(DynaBean dynaBean);

    /**
     * 为新建的特殊列（morecolumn、actioncolumn、markcolumn、postilcolumn、funceditcolumn）填写默认值
     */
    void buildDefault(DynaBean dynaBean);

    /**
     * 功能字典配置中用到的树形表编码
     *
     * @param funcInfo 功能（FUNCINFO_FUNCDICCONFIG、FUNCINFO_TABLENAME、FUNCINFO_PKNAME、JE_CORE_FUNCINFO_ID）
     */
    List<String> getTreeTableCodes(DynaBean funcInfo);
}
