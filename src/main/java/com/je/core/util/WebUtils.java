/*
 * Reads platform variables from caches: system variables from the sysConfigCache region,
 * per-tenant overrides from SaasCacheManager, and back-end and config-file values. It also builds
 * SQL filter fragments for the current user's tenant and group company. Tenant overrides apply
 * only when the global JE_SYSMODE is SAAS and the current user has a non-empty tenant id, and
 * getSysVar and getAllSysVar both go through getCurrentSaasVars for that check. The SQL fragments
 * start with " AND " so callers append them to an existing WHERE clause.
 */
package com.je.core.util;

import com.je.cache.service.EhcacheManager;
import com.je.cache.service.config.BackCacheManager;
import com.je.cache.service.config.ConfigCacheManager;
import com.je.cache.service.config.SaasCacheManager;
import com.je.rbac.model.EndUser;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取平台变量的工具类。
 * <ul>
 * <li>系统变量：SysConfigManager.doLoadSysConfigVariables 加载到缓存区 {@value #SYS_CONFIG_CACHE}，
 * 每个变量一条（键为变量编码，值为字符串）；</li>
 * <li>租户变量（SAAS 模式）：SysConfigManager.doLoadSaasConfig(zhId) 加载到 SaasCacheManager，
 * 键为租户主键（JE_SAAS_YH_ID），值为该租户的变量 Map（变量编码 -> 值），同名时覆盖系统变量；</li>
 * <li>后台变量：BackCacheManager；配置文件变量：ConfigCacheManager。</li>
 * </ul>
 */
public class WebUtils {

    /** 系统变量缓存区 */
    private static final String SYS_CONFIG_CACHE = "sysConfigCache";
    /** 系统变量：系统模式（SAAS、DEFAULT、PLUS，对应 JE_SYS_HEADERHTML_SAAS 等页头） */
    private static final String SYSMODE_VAR = "JE_SYSMODE";
    /** SAAS（多租户）模式 */
    private static final String SAAS_MODE = "SAAS";
    /** 配置变量：是否集群部署（1/true 是） */
    private static final String CLUSTER_VAR = "je.cluster";

    /**
     * 取得系统变量。SAAS 模式下当前用户所在租户设置了该变量时取租户的值
     *
     * @param name 变量编码
     * @return 变量值，没有时为 null
     */
    public static String getSysVar(String name) {
        // A tenant value wins only when it is non-null; a tenant entry holding null falls through
        // to the global value.
        Map<String, Object> saasVars = getCurrentSaasVars();
        if (saasVars != null && saasVars.get(name) != null) {
            return String.valueOf(saasVars.get(name));
        }
        return getGlobalSysVar(name);
    }

    /**
     * 取得全部系统变量（可修改的副本）。SAAS 模式下合并当前租户的变量
     */
    public static Map<String, Object> getAllSysVar() {
        // A fresh map is built on each call, so callers may change the result without touching
        // either cache.
        Map<String, Object> vars = new HashMap<String, Object>();
        Map<String, Object> sysVars = EhcacheManager.getAllCache(SYS_CONFIG_CACHE);
        if (sysVars != null) {
            vars.putAll(sysVars);
        }
        Map<String, Object> saasVars = getCurrentSaasVars();
        if (saasVars != null) {
            // Tenant entries overwrite same-named system entries, but null tenant values are
            // skipped so the system value survives; e.g. system A=1 with tenant A=null and B=2
            // gives A=1, B=2.
            for (Map.Entry<String, Object> entry : saasVars.entrySet()) {
                if (entry.getValue() != null) {
                    vars.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return vars;
    }

    /**
     * 取得后台变量（JE_CORE_CONFIG 中的后台变量）
     *
     * @param name 变量编码
     */
    public static String getBackVar(String name) {
        return BackCacheManager.getCacheValue(name);
    }

    /**
     * 取得配置文件中的变量（如 struts.upload.path）
     *
     * @param name 变量名
     */
    public static String getConfigVar(String name) {
        return ConfigCacheManager.getCacheValue(name);
    }

    /**
     * 是否 SAAS（多租户）模式：系统变量 JE_SYSMODE 为 SAAS
     */
    public static boolean isSaas() {
        // Reads the global variable rather than calling getSysVar, because getSysVar calls
        // getCurrentSaasVars, which calls isSaas again and would recurse without end; a tenant
        // value therefore cannot change the mode.
        return SAAS_MODE.equals(getGlobalSysVar(SYSMODE_VAR));
    }

    /**
     * 是否集群部署：本节点配置文件中 {@value #CLUSTER_VAR} 为 1 或 true
     */
    public static boolean isCluster() {
        String cluster = getConfigVar(CLUSTER_VAR);
        // Null or any other value such as "yes" counts as not clustered; "TRUE" matches because of
        // the case-insensitive compare.
        return "1".equals(cluster) || "true".equalsIgnoreCase(cluster);
    }

    /**
     * 取得集群中本节点的变量：本节点配置文件中的值优先，未配置时取系统变量
     *
     * @param name 变量编码
     */
    public static String getClusterVar(String name) {
        String value = getConfigVar(name);
        // An empty config value counts as unset, so a blank entry in the node's config file falls
        // back to the global system variable instead of returning "".
        if (StringUtil.isNotEmpty(value)) {
            return value;
        }
        return getGlobalSysVar(name);
    }

    /**
     * SAAS 模式下按当前租户过滤的条件（业务表租户字段 SY_ZHID），非 SAAS 模式为空串
     */
    public static String getZhSql() {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Returns "" instead of a condition when tenancy does not apply, so appending the result
        // leaves the query unfiltered by tenant.
        if (!isSaas() || currentUser == null || StringUtil.isEmpty(currentUser.getZhId())) {
            return "";
        }
        return " AND SY_ZHID='" + escape(currentUser.getZhId()) + "'";
    }

    /**
     * SAAS 模式下按当前集团公司过滤的条件（字段 SY_JTGSID），非 SAAS 模式为空串
     */
    public static String getJtgsSql() {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (!isSaas() || currentUser == null || StringUtil.isEmpty(currentUser.getJtgsId())) {
            return "";
        }
        return " AND SY_JTGSID='" + escape(currentUser.getJtgsId()) + "'";
    }

    /**
     * 租户已安装的产品（JE_SAAS_CPYH）的条件：安装状态为已安装
     */
    public static String getCpYhWhere() {
        return " AND CPYH_AZZT_CODE='1'";
    }

    /**
     * Reads only the system cache and never tenant overrides; non-string cache values are
     * converted with String.valueOf.
     */
    private static String getGlobalSysVar(String name) {
        Object value = EhcacheManager.getCacheValue(SYS_CONFIG_CACHE, name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 当前用户所在租户的变量，非 SAAS 模式或无租户时为 null
     */
    private static Map<String, Object> getCurrentSaasVars() {
        // Outside SAAS mode the current user is never looked up.
        if (!isSaas()) {
            return null;
        }
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (currentUser == null || StringUtil.isEmpty(currentUser.getZhId())) {
            return null;
        }
        // Both callers treat a null result here as having no tenant overrides.
        return SaasCacheManager.getCacheValue(currentUser.getZhId());
    }

    private static String escape(String value) {
        // Doubles backslashes and single quotes before the value is placed between quotes, e.g.
        // a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
