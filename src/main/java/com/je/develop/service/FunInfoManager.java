package com.je.develop.service;

import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncInfo;

/**
 * 功能信息服务：功能的创建、初始化、修改、复制、清空、删除，及功能配置信息（FuncInfo）的读取。
 */
public interface FunInfoManager {

    /**
     * 取功能配置信息（带缓存）
     *
     * @param funcCode 功能编码
     */
    FuncInfo getFuncInfo(String funcCode);

    /**
     * 为新建功能填写默认配置
     */
    void buildDefaultFuncInfo(DynaBean funcInfo);

    /**
     * 新建功能后初始化其列、字段、按钮等
     */
    void initFuncInfo(DynaBean funcInfo);

    /**
     * 修改功能信息
     */
    DynaBean updateFunInfo(DynaBean funcInfo);

    /**
     * 删除功能及其下属配置
     */
    void removeFuncInfoById(String funcId);

    /**
     * 把原功能（oldFuncId）的配置复制到目标功能；原功能信息不全时返回 null
     */
    DynaBean copyFuncInfo(DynaBean newFunInfo, String oldFuncId);

    /**
     * 功能的完整配置（JSON 字符串）
     */
    String getStrByFunInfo(DynaBean funcInfo);

    /**
     * 功能软连接复制
     */
    DynaBean copySoftFuncInfo(DynaBean newFunInfo, DynaBean oldFunInfo);

    /**
     * 清空功能配置
     */
    void clearFuncInfo(DynaBean funcInfo);

    /**
     * 解除功能关系
     *
     * @param ids 功能关系主键，逗号分隔
     */
    void removeFuncRelyon(String ids);

    /**
     * 功能树节点拖动
     */
    DynaBean treeMove(DynaBean dynaBean);
}
