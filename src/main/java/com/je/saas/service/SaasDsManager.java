package com.je.saas.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 用于SaaS实现多数据源的动态切换管理接口
 */
public interface SaasDsManager {

    /**
     * 执行操作
     *
     * @param request 执行操作所需的参数都在request中传入
     */
    void doExecute(HttpServletRequest request);

    /**
     * 保存执行日志
     *
     * @param type    执行类型 method/sql/url
     * @param dsName  数据源名称，为空时从配置文件加载
     * @param zxInfo  具体的执行信息
     * @param status  执行是否成功 0否 1是
     * @param result  执行结果
     * @param exStr   错误日志
     * @return 保存的日志
     */
    DynaBean doExecuteLog(String type, String dsName, String zxInfo, String status, String result, String exStr);

    /**
     * 查询现阶段数据库配置的数据源
     * @return 数据源名称列表
     */
    List<String> findDataSource();
}
