package com.je.cache.service;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSONArray;
import com.je.core.util.bean.DynaBean;

/**
 * 缓存加载服务：按缓存加载配置（JE_CORE_LOADCACHE）预先加载各类缓存
 */
public interface CacheLoadService {

    /**
     * 加载公共缓存（与租户无关的部分）
     * @param request 请求
     * @param staticizeFuncs 收集加载成功的功能
     */
    void doCache(HttpServletRequest request, JSONArray staticizeFuncs);

    /**
     * 加载用户缓存
     * @param request 请求
     * @param staticizeFuncs 收集加载成功的功能
     */
    void doUserCache(HttpServletRequest request, JSONArray staticizeFuncs);

    /**
     * 加载一个租户的功能、流程、字典缓存
     * @param cacheLoad 缓存加载配置
     * @param zhId 租户ID
     * @param zhMc 租户名称
     * @param staticizeFuncs 收集加载成功的功能
     */
    void doZhCache(DynaBean cacheLoad, String zhId, String zhMc, JSONArray staticizeFuncs);

    /**
     * 加载一个租户的用户缓存
     * @param cacheLoad 缓存加载配置
     * @param zhId 租户ID
     * @param zhMc 租户名称
     */
    void doZhUserCache(DynaBean cacheLoad, String zhId, String zhMc);
}
