package com.je.rbac.service;

import com.je.core.util.bean.DynaBean;

/**
 * 岗位参数（JE_CORE_SENTRYPARAMS）
 */
public interface SentryParamManager {

    /**
     * 保存岗位参数
     */
    Boolean doSave(DynaBean dynaBean);

    /**
     * 批量修改岗位参数，返回修改数
     */
    Integer doUpdateList(String strData, DynaBean dynaBean);

    /**
     * 删除岗位参数
     */
    void doRemove(String ids);
}
