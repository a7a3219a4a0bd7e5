package com.je.config.service;

import com.je.core.util.bean.DynaBean;

/**
 * 系统配置：把平台配置、系统变量、用户变量、文档变量加载到缓存，写回系统变量。
 * Spring bean 名称为 "sysConfigManager"。
 */
public interface SysConfigManager {

    /** 加载平台配置(jepf 配置)到缓存 */
    void doLoadJepfConfig();

    /** 加载系统变量到缓存 */
    void doLoadSysConfigVariables();

    /** 加载用户(前端)变量到缓存 */
    void doLoadUserConfigVariables();

    /** 加载文档相关变量到缓存 */
    void doLoadSysDocVariables();

    /** 加载一个租户(SAAS)的配置到缓存 */
    void doLoadSaasConfig(String zhId);

    /**
     * 写入系统变量
     * @param sysVariable 变量编码 -&gt; 值
     * @param allFields 写入的变量编码
     */
    void doWriteSysConfigVariables(DynaBean sysVariable, String[] allFields);

    /** 写入开发模式变量 */
    void doWriteDevelopConfigVariables(DynaBean developVariable);

    /** 写入系统模式(JE_CORE_MODE) */
    void doWriteSysModeVariables(String mode);

    /** 初始化平台版本号 */
    void initJepfVersion();

    /** 平台版本号 */
    String getJepfVersion();

    /** 写入平台版本号(升级后) */
    void doWriteJepfVersion(String version);
}
