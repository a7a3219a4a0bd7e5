/*
 * Preloads caches described by one JE_CORE_LOADCACHE record: table models, phone package and app
 * function configs, system settings, function configs, workflow definitions, dictionaries, and
 * per-user menus and permissions. doCache reads the record named by the request parameter pkValue,
 * clears that record's earlier log rows, then runs doPublicCache and doZhCache for the SYSTEM
 * tenant; doUserCache clears the same rows and runs doZhUserCache. Each loaded item writes one
 * JE_CORE_CACHELOADLOG row through doCacheLog with result "1" or "0". Per-item failures are caught
 * and logged so the loop moves on, while tenant-scoped cache entries are keyed or scoped by the
 * tenant id.
 */
package com.je.cache.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.cache.service.dic.DicQuickCacheManager;
import com.je.cache.service.phone.ApkFuncCacheManager;
import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.cache.service.rbac.UserCacheManager;
import com.je.cache.service.table.DynaCacheManager;
import com.je.cache.service.table.TableCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDataService;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.dd.vo.DictionaryItemVo;
import com.je.develop.service.FunInfoManager;
import com.je.develop.service.FuncPermManager;
import com.je.phone.service.AppManager;
import com.je.phone.vo.ApkFuncVo;
import com.je.phone.vo.AppFuncVo;
import com.je.rbac.service.PermissionManager;
import com.je.wf.processVo.ProcessVoBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "cacheLoadService". All collaborators are field-injected and
 * never reassigned here, so each call works only on its arguments, the database and the static
 * cache managers.
 */
@Component("cacheLoadService")
public class CacheLoadServiceImpl implements CacheLoadService {
    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * serviceTemplate runs every select, raw SQL statement and log insert in this class;
     * pcServiceTemplate is used only to build the dictionary tree in doZhCache.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    /**
     * pcDataService rebuilds a table's model in doPublicCache after that table's cache entries are
     * dropped.
     */
    @Autowired
    private PCDataService pcDataService;
    @Autowired
    private SysConfigManager sysConfigManager;
    @Autowired
    private FunInfoManager funInfoManager;
    @Autowired
    private DictionaryManager dictionaryManager;
    @Autowired
    private AppManager appManager;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private FuncPermManager funcPermManager;

    /**
     * Public caches are built before the SYSTEM tenant's caches. staticizeFuncs is owned by the
     * caller: doZhCache appends to it, and this method then stamps every entry, including any the
     * caller put in beforehand.
     */
    @Override
    public void doCache(HttpServletRequest request, JSONArray staticizeFuncs) {
        String pkValue = request.getParameter("pkValue");
        DynaBean cacheLoad = serviceTemplate.selectOneByPk("JE_CORE_LOADCACHE", pkValue);

        logger.info("1."+"开始进入【" + cacheLoad.getStr("LOADCACHE_BT") + "】预加载功能...");
        // Deleting by JE_CORE_LOADCACHE_ID before any loading means every log row written
        // afterwards for this record belongs to this run. The id is escaped because it is
        // concatenated into the SQL text.
        serviceTemplate.executeSql("DELETE FROM JE_CORE_CACHELOADLOG WHERE JE_CORE_LOADCACHE_ID='" + StringUtil.escapeSql(cacheLoad.getStr("JE_CORE_LOADCACHE_ID")) + "'");

        logger.info("2."+"开始进入【" + cacheLoad.getStr("LOADCACHE_BT") + "】公共缓存...");
        doPublicCache(cacheLoad);
        logger.info("2."+"加载成功【" + cacheLoad.getStr("LOADCACHE_BT") + "】公共缓存...");

        logger.info("3."+"开始进入【" + cacheLoad.getStr("LOADCACHE_BT") + "】租户缓存...");
        doZhCache(cacheLoad, "SYSTEM", "系统", staticizeFuncs);
        logger.info("3."+"加载成功【" + cacheLoad.getStr("LOADCACHE_BT") + "】租户缓存...");

        // Each entry gets data source "global" and the SYSTEM tenant. For entries added by
        // doZhCache this overwrites zhId and zhMc with the same values that call was given.
        for (int i = 0; i < staticizeFuncs.size(); i++) {
            JSONObject obj = staticizeFuncs.getJSONObject(i);
            obj.put("_ds", "global");
            obj.put("zhId", "SYSTEM");
            obj.put("zhMc", "系统");
        }

        // Only tenants with YH_INIT='1' are read. A tenant type code of "0" keeps all of them; any
        // other code, including null, narrows the list to the comma-separated ids in
        // LOADCACHE_ZHID. Each id is escaped before being joined into the IN list, so "T1,T2"
        // yields an IN list built from T1 and T2.
        String zhSql = " AND YH_INIT='1'";
        if (!"0".equalsIgnoreCase(cacheLoad.getStr("LOADCACHE_ZHTYPE_CODE"))) {
            zhSql += " AND JE_SAAS_YH_ID in (" + StringUtil.buildArrayToString(escapeSqlValues(cacheLoad.getStr("LOADCACHE_ZHID", "").split(","))) + ")";
        }
        List<DynaBean> yhs = serviceTemplate.selectList("JE_SAAS_YH", zhSql, "JE_SAAS_YH_ID,YH_GSMC,YH_DSNAME");
        for (DynaBean yh : yhs) {
            String dsName = yh.getStr("YH_DSNAME");
            String zhId = yh.getStr("JE_SAAS_YH_ID");
            String zhMc = yh.getStr("YH_GSMC");
        }
    }

    /**
     * Clears the record's log rows, then builds user, menu and permission caches for the SYSTEM
     * tenant only. staticizeFuncs is neither read nor changed here.
     */
    @Override
    public void doUserCache(HttpServletRequest request, JSONArray staticizeFuncs) {
        String pkValue = request.getParameter("pkValue");
        DynaBean cacheLoad = serviceTemplate.selectOneByPk("JE_CORE_LOADCACHE", pkValue);
        serviceTemplate.executeSql("DELETE FROM JE_CORE_CACHELOADLOG WHERE JE_CORE_LOADCACHE_ID='" + StringUtil.escapeSql(cacheLoad.getStr("JE_CORE_LOADCACHE_ID")) + "'");
        logger.info("1."+"开始进入【" + cacheLoad.getStr("LOADCACHE_BT") + "】预加载人员权限功能...");

        logger.info("2."+"开始进入【" + cacheLoad.getStr("LOADCACHE_BT") + "】人员、功能权限、APP功能权限缓存...");
        serviceTemplate.executeSql("DELETE FROM JE_CORE_CACHELOADLOG WHERE JE_CORE_LOADCACHE_ID='" + StringUtil.escapeSql(cacheLoad.getStr("JE_CORE_LOADCACHE_ID")) + "'");
        doZhUserCache(cacheLoad, "SYSTEM", "系统");
        logger.info("2."+"加载完成【" + cacheLoad.getStr("LOADCACHE_BT") + "】人员、功能权限、APP功能权限缓存...");

        // Unlike doCache, LOADCACHE_ZHID is not applied here, so every tenant with YH_INIT='1' is
        // selected.
        String zhSql = " AND YH_INIT='1'";
        List<DynaBean> yhs = serviceTemplate.selectList("JE_SAAS_YH", zhSql, "JE_SAAS_YH_ID,YH_GSMC,YH_DSNAME");
        for (DynaBean yh : yhs) {
            String dsName = yh.getStr("YH_DSNAME");
            String zhId = yh.getStr("JE_SAAS_YH_ID");
            String zhMc = yh.getStr("YH_GSMC");
        }
    }

    /**
     * Builds caches shared by all tenants and logs each item under tenant SYSTEM. The steps run in
     * this order: table models for the listed codes, the phone package config, the listed app
     * functions, and then system configuration. The configuration reload runs even when the record
     * names no tables and no package.
     */
    public void doPublicCache(DynaBean cacheLoad) {
        //公共的资源表数据字典信息进行预先缓存
        String tableCodes = cacheLoad.getStr("LOADCACHE_TABLECODE", "");
        if (StringUtil.isNotEmpty(tableCodes)) {
            BeanUtils beanUtils = BeanUtils.getInstance();
            for (String tableCode : tableCodes.split(",")) {
                if (StringUtil.isNotEmpty(tableCode)) {
                    // Both cache entries are dropped before buildModel, so neither old entry
                    // survives the rebuild. This loop has no try, so an exception for one table
                    // ends doPublicCache. Later tables, the package step and the config reload are
                    // then skipped, and no "0" log row is written.
                    TableCacheManager.removeCache(tableCode);
                    DynaCacheManager.removeCache(tableCode);
                    DynaBean table = beanUtils.getResourceTable(tableCode);
                    pcDataService.buildModel(tableCode, "", false, "");
                    doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "TABLE", table.getStr("RESOURCETABLE_TABLENAME"), tableCode, "SYSTEM", "系统", "", "", "1", "");
                }
            }
        }
        if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_APKID"))) {
            String apkId = cacheLoad.getStr("LOADCACHE_APKID");
            // The package entry is removed outside the try. If loading then fails, this apkId has
            // no cached entry at all rather than the old one.
            EhcacheManager.removeCache("apkFuncCache", apkId);
            try {
                // Folder and login entries are left out. Sorting by app_type descending fixes the
                // order in which functions are stored in the ApkFuncVo.
                List<DynaBean> funcs = serviceTemplate.selectList("JE_PHONE_APP", " and APP_APK_ID = '" + StringUtil.escapeSql(apkId) + "' and APP_TYPE NOT IN('folder','login') order by app_type desc");
                // Only plugins that some app of this package points to through APP_BDCJ_ID are
                // loaded.
                List<DynaBean> pluginBds = serviceTemplate.selectList("JE_PHONE_PLUGIN", " AND JE_PHONE_PLUGIN_ID IN (SELECT APP_BDCJ_ID FROM JE_PHONE_APP WHERE APP_APK_ID='" + StringUtil.escapeSql(apkId) + "')");
                ApkFuncVo apkFuncVo = new ApkFuncVo();
                Set<String> badgeCodes = new HashSet<>();
                // Maps plugin id to plugin row. Collectors.toMap throws IllegalStateException on a
                // repeated id, and the catch below then records the whole package step as a failed
                // APP row.
                Map<String, DynaBean> pluginBdMaps = pluginBds.stream().collect(Collectors.toMap(p -> {
                    return p.getStr("JE_PHONE_PLUGIN_ID");
                }, p -> {
                    return p;
                }));
                // A function whose APP_BDCJ_ID points to a loaded plugin copies that plugin's
                // tenant, type, resource file and badge-number settings. Any other function gets
                // an empty tenant and type "FINAL". Functions with APP_APK_BADGE "1" add their
                // APP_CODE to badgeCodes; because it is a set, a repeated code is kept once.
                for (DynaBean func : funcs) {
                    String APP_BDCJ_ID = func.getStr("APP_BDCJ_ID");
                    if (StringUtil.isNotEmpty(APP_BDCJ_ID) && pluginBdMaps.containsKey(APP_BDCJ_ID)) {
                        DynaBean plugin = pluginBdMaps.get(APP_BDCJ_ID);
                        func.setStr("JE_SAAS_YH_ID", plugin.getStr("JE_SAAS_YH_ID"));
                        func.setStr("PLUGIN_TYPE_CODE", plugin.getStr("PLUGIN_TYPE_CODE"));
                        func.setStr("APP_PLUGIN_FILE", plugin.getStr("PLUGIN_ZYBWJ"));
                        func.setStr("APP_NUM", plugin.getStr("PLUGIN_NUM"));
                        func.setStr("APP_NUM_SQL", plugin.getStr("PLUGIN_NUM_SQL"));
                        func.setStr("APP_NUM_FN", plugin.getStr("PLUGIN_NUM_FN"));
                    } else {
                        func.setStr("JE_SAAS_YH_ID", "");
                        func.setStr("PLUGIN_TYPE_CODE", "FINAL");
                    }
                    if ("1".equals(func.getStr("APP_APK_BADGE"))) {
                        badgeCodes.add(func.getStr("APP_CODE"));
                    }
                }
                apkFuncVo.setFuncs(funcs);
                apkFuncVo.setPlugins(pluginBds);
                apkFuncVo.setBadgeCodes(badgeCodes);
                // The vo holds the enriched function rows, the plugin rows and the badge codes,
                // and is cached under the bare apkId.
                ApkFuncCacheManager.putCache(apkId, apkFuncVo);
                doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APP", "手机配置", "apkFuncCache", "SYSTEM", "系统", "", "", "1", "");
            } catch (Exception e) {
                e.printStackTrace();
                doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APP", "手机配置", "apkFuncCache", "SYSTEM", "系统", "", "", "0", StringUtil.buildExcpetionStr(e));
            }
            // Runs even if the package step failed, because that exception was caught. Only rows
            // of type 'func' whose APP_CODE is in the escaped list are rebuilt.
            if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_APPFUNCCODE"))) {
                List<DynaBean> apkFuncs = serviceTemplate.selectList("JE_PHONE_APP", " AND APP_APK_ID='" + StringUtil.escapeSql(apkId) + "' AND APP_TYPE='func' AND APP_CODE IN (" + StringUtil.buildArrayToString(escapeSqlValues(cacheLoad.getStr("LOADCACHE_APPFUNCCODE", "").split(","))) + ")");
                for (DynaBean apkFunc : apkFuncs) {
                    // Package "A1" with code "orders" gives the key "A1_orders". That key is
                    // cleared from both appFuncInfoCache and appFuncCache, but only the info cache
                    // is refilled here.
                    String cacheKey = apkId + "_" + apkFunc.getStr("APP_CODE");
                    try {
                        EhcacheManager.removeCache("appFuncInfoCache", cacheKey);
                        EhcacheManager.removeCache("appFuncCache", cacheKey);
                        // The function vo is built with flag "1" and turned into JSON by
                        // buildFuncData. A failure for one function is logged as "0" and the loop
                        // continues with the next function.
                        AppFuncVo appFuncVo = appManager.doAppFuncVo(apkId, apkFunc.getStr("APP_CODE"), "1");
                        net.sf.json.JSONObject info = appManager.buildFuncData(appFuncVo);
                        AppFuncInfoCacheManager.putCache(cacheKey, info);
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APPFUNC", apkFunc.getStr("APP_TEXT"), apkFunc.getStr("APP_CODE"), "SYSTEM", "系统", "", "", "1", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APPFUNC", apkFunc.getStr("APP_TEXT"), apkFunc.getStr("APP_CODE"), "SYSTEM", "系统", "", "", "0", StringUtil.buildExcpetionStr(e));
                    }
                }
            }
        }
        // Not wrapped in a try, so an exception here propagates to doCache. The CONFIG success row
        // is saved after the first two loads but before user config variables load, so a failure
        // in the last step comes after that row already exists.
        sysConfigManager.doLoadJepfConfig();
        sysConfigManager.doLoadSysConfigVariables();
        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "CONFIG", "系统设置", "sysConfigCache", "SYSTEM", "系统", "", "", "1", "");
        sysConfigManager.doLoadUserConfigVariables();
    }

    /**
     * Builds one tenant's function, workflow and dictionary caches, clearing and rebuilding each
     * item under zhId. cachePdIds carries process definition ids from the function step to the
     * workflow step, where they are skipped. One JSON object per successfully loaded function is
     * appended to the caller's staticizeFuncs.
     */
    @Override
    public void doZhCache(DynaBean cacheLoad, String zhId, String zhMc, JSONArray staticizeFuncs) {
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        List<String> cachePdIds = new ArrayList<>();
        if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_FUNCCODE"))) {
            // Codes are escaped one by one and joined into an IN list. A code with no
            // JE_CORE_FUNCINFO row returns nothing and gets no log entry.
            List<DynaBean> funcInfos = serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE IN (" + StringUtil.buildArrayToString(escapeSqlValues(cacheLoad.getStr("LOADCACHE_FUNCCODE").split(","))) + ")");
            logger.info("开始缓存租户【"+zhMc+"】功能配置信息，共"+funcInfos.size()+"个功能信息");
            for (DynaBean funcInfo : funcInfos) {
                String funcCode = funcInfo.getStr("FUNCINFO_FUNCCODE");
                try {
                    // Only the funcStaticizeCache entry for this code and tenant is cleared.
                    String[] cacheNames = new String[]{"funcStaticizeCache"};
                    for (String cacheName : cacheNames) {
                        EhcacheManager.removeCache(cacheName, funcCode, zhId);
                    }
                    funcInfo.set("_ZHID_", zhId);
                    // The return value is discarded, so the call is made only for its effects.
                    funcPermManager.getFuncInfoSaas(funcCode, zhId, "1");
                    // Process definition ids in the row's _PDID_ field are collected, with blank
                    // pieces dropped.
                    String funcPdIds = funcInfo.getStr("_PDID_");
                    if (StringUtil.isNotEmpty(funcPdIds)) {
                        for (String pdid : funcPdIds.split(",")) {
                            if (StringUtil.isNotEmpty(pdid)) {
                                cachePdIds.add(pdid);
                            }
                        }
                    }
                    // This entry is added only when getFuncInfoSaas did not throw, so failed
                    // functions never reach staticizeFuncs.
                    JSONObject obj = new JSONObject();
                    obj.put("zhId", zhId);
                    obj.put("zhMc", zhMc);
                    obj.put("funcCode", funcCode);
                    obj.put("type", "func");
                    staticizeFuncs.add(obj);
                    logger.info("缓存成功租户【"+zhMc+"】功能配置信息，共"+funcInfos.size()+"个功能信息");
                    doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "FUNC", funcInfo.getStr("FUNCINFO_FUNCNAME"), funcCode, zhId, zhMc, "", "", "1", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "FUNC", funcInfo.getStr("FUNCINFO_FUNCNAME"), funcCode, zhId, zhMc, "", "", "0", StringUtil.buildExcpetionStr(e));
                }
            }
        }
        // Keys already collected by the function step are neither cleared nor rebuilt here. Every
        // other non-blank key has its jbpmCache entry for this tenant removed. If no key remains,
        // no query runs.
        if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_WFKEYS"))) {
            List<String> pdids = new ArrayList<>();
            for (String wfKey : cacheLoad.getStr("LOADCACHE_WFKEYS").split(",")) {
                if (StringUtil.isNotEmpty(wfKey) && !cachePdIds.contains(wfKey)) {
                    pdids.add(wfKey);
                    EhcacheManager.removeCache("jbpmCache", wfKey, zhId);
                }
            }
            if (pdids.size() > 0) {
                // Definitions whose PROCESSINFO_LASTVERSION is 'none' are excluded, so their
                // cleared cache entries are not rebuilt.
                List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO", " AND PROCESSINFO_PROCESSDEFINIT_ID IN (" + StringUtil.buildArrayToString(escapeSqlValues(ArrayUtils.getArray(pdids))) + ") AND PROCESSINFO_LASTVERSION!='none'");
                for (DynaBean processInfo : processInfos) {
                    try {
                        // The tenant is set as _ZHID_ on the row before it is handed to
                        // ProcessVoBuilder.buildProcessInfo. Each failure gets its own "0" row.
                        processInfo.set("_ZHID_", zhId);
                        ProcessVoBuilder.buildProcessInfo(processInfo);
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "WF", processInfo.getStr("JE_CORE_PROCESSINFO_ID"), processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID"), zhId, zhMc, "", "", "1", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "WF", processInfo.getStr("JE_CORE_PROCESSINFO_ID"), processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID"), zhId, zhMc, "", "", "0", StringUtil.buildExcpetionStr(e));
                    }
                }
            }
        }
        if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_DDCODE"))) {
            // When LOADCACHE_ZWHDD is "1", a dictionary whose id is among the tenant's
            // JE_SAAS_CPYHZY rows of type YHDIC is treated as tenant-specific and its code goes
            // into zwfDdCodes. For any other flag value zwfDdCodes stays empty, and every
            // dictionary uses the shared keys and tables.
            String zwf = cacheLoad.getStr("LOADCACHE_ZWHDD");

            List<String> zwfDdCodes = new ArrayList<>();
            List<DynaBean> dictionarys = serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND DICTIONARY_DDCODE IN (" + StringUtil.buildArrayToString(escapeSqlValues(cacheLoad.getStr("LOADCACHE_DDCODE", "").split(","))) + ")");
            logger.info("开始缓存租户【"+zhMc+"】字典信息，共"+dictionarys.size()+"个字典信息");
            if ("1".equalsIgnoreCase(zwf)) {
                List<DynaBean> cpDics = serviceTemplate.selectList("JE_SAAS_CPYHZY", " AND CPYHZY_TYPE='YHDIC' AND CPYHZY_ZHID='" + StringUtil.escapeSql(zhId) + "'");
                List<String> diyIds = new ArrayList<>();
                for (DynaBean cpDic : cpDics) {
                    diyIds.add(cpDic.getStr("CPYHZY_ZYID"));
                }
                for (DynaBean dic : dictionarys) {
                    if (diyIds.contains(dic.getStr("JE_CORE_DICTIONARY_ID"))) {
                        zwfDdCodes.add(dic.getStr("DICTIONARY_DDCODE"));
                    }
                }
            }
            for (DynaBean dictionary : dictionarys) {
                String ddCode = dictionary.getStr("DICTIONARY_DDCODE");
                if (StringUtil.isNotEmpty(ddCode)) {
                    try {
                        // Shared dictionaries are keyed by their code, e.g. "SEX" and "SEX_EN".
                        // Tenant-specific ones add the tenant prefix, so tenant "T1" gives
                        // "T1_SEX" and "T1_SEX_EN". dicInfoCache always uses the bare code.
                        EhcacheManager.removeCache("dicInfoCache", ddCode, zhId);

                        if ("1".equalsIgnoreCase(zwf) && zwfDdCodes.contains(ddCode)) {
                            EhcacheManager.removeCache("dicQuickCache", zhId + "_" + ddCode, zhId);
                        } else {
                            EhcacheManager.removeCache("dicQuickCache", ddCode, zhId);
                        }
                        if ("1".equalsIgnoreCase(zwf) && zwfDdCodes.contains(ddCode)) {
                            EhcacheManager.removeCache("dicCache", zhId + "_" + ddCode + "", zhId);
                            EhcacheManager.removeCache("dicCache", zhId + "_" + ddCode + "_EN", zhId);
                        } else {
                            EhcacheManager.removeCache("dicCache", ddCode, zhId);
                            EhcacheManager.removeCache("dicCache", ddCode + "_EN", zhId);
                        }

                        List<DictionaryItemVo> voList = new ArrayList<>();
                        QueryInfo queryInfo = new QueryInfo();
                        queryInfo.setWhereSql("");
                        // zwfFlag and cacheKey pick the same variant as the removals above.
                        // zwfDdCodes can only be non-empty when the flag is "1", so both checks
                        // agree.
                        String zwfFlag = zwfDdCodes.contains(ddCode) ? "1" : "0";
                        String cacheKey = ddCode;
                        if (zwfDdCodes.contains(ddCode)) {
                            cacheKey = zhId + "_" + ddCode;
                        }
                        // Stored before the item lists are built. A later failure therefore leaves
                        // dicInfoCache filled while dicCache and dicQuickCache for this code stay
                        // cleared.
                        DicInfoCacheManager.putCache(ddCode, dictionary, zhId);

                        dictionaryManager.buildChildrenList(voList, dictionary, false, queryInfo, "", zwfFlag);
                        // buildChildrenList fills voList, and the item count is passed as the
                        // first argument, so three items give 3.
                        String ddValueStr = jsonBuilder.buildObjListToJson(new Long(voList.size()), voList, false);
                        DicCacheManager.putCache(cacheKey, ddValueStr, zhId);

                        String tableName = "";
                        String querySql = "";
                        String rootId = "";
                        // Tenant-specific items are read from JE_JTGS_DICTIONARYITEM, filtered by
                        // dictionary id and SY_ZHID. The root is the row with SY_NODETYPE='ROOT',
                        // and its id is read through the table's $PK_CODE$ field. Shared items use
                        // JE_CORE_DICTIONARYITEM and the root id stored on the dictionary row.
                        if (zwfDdCodes.contains(ddCode)) {
                            tableName = "JE_JTGS_DICTIONARYITEM";
                            querySql = " and DICTIONARYITEM_DICTIONARY_ID='" + StringUtil.escapeSql(dictionary.getStr("JE_CORE_DICTIONARY_ID")) + "' ";
                            DynaBean beanRoot = new DynaBean(tableName, true);
                            String pkCode = beanRoot.getStr("$PK_CODE$");
                            querySql += " AND SY_ZHID='" + StringUtil.escapeSql(zhId) + "'";
                            beanRoot.set("$WHERE$", querySql + " and SY_NODETYPE='ROOT'");
                            beanRoot.set("$QUERY_FIELDS$", "JE_JTGS_DICTIONARYITEM_ID,SY_NODETYPE");
                            beanRoot = serviceTemplate.selectOne(beanRoot);
                            rootId = beanRoot.getStr(pkCode);
                        } else {
                            tableName = "JE_CORE_DICTIONARYITEM";
                            querySql += " and DICTIONARYITEM_DICTIONARY_ID='" + StringUtil.escapeSql(dictionary.getStr("JE_CORE_DICTIONARY_ID")) + "' ";
                            if (StringUtil.isEmpty(rootId)) {
                                rootId = dictionary.getStr("DICTIONARY_ITEMROOT_ID");
                            }
                        }
                        // Both variants keep only items with SY_FLAG='1', ordered by
                        // SY_ORDERINDEX. The item table's column metadata gives the node template,
                        // and the resulting tree list is cached under cacheKey.
                        String orderSql = " ORDER BY SY_ORDERINDEX";
                        querySql += " and SY_FLAG='1'";
                        queryInfo.setWhereSql(querySql);
                        queryInfo.setOrderSql(orderSql);
                        DynaBean table = BeanUtils.getInstance().getResourceTable(tableName);
                        List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
                        JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
                        List<JSONTreeNode> jsonTreeNodeList = pcServiceTemplate.getJsonTreeNodeList(rootId, tableName, template, queryInfo);
                        DicQuickCacheManager.putCache(cacheKey, jsonTreeNodeList, zhId);
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "DIC", ddCode, dictionary.getStr("PROCESSINFO_PROCESSDEFINIT_ID"), zhId, zhMc, "", "", "1", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "DIC", ddCode, dictionary.getStr("PROCESSINFO_PROCESSDEFINIT_ID"), zhId, zhMc, "", "", "0", StringUtil.buildExcpetionStr(e));
                    }
                }
            }

            logger.info("缓存成功租户【"+zhMc+"】字典信息，共"+dictionarys.size()+"个字典信息");
        }
    }

    /**
     * Builds per-user caches for every JE_CORE_ENDUSER row of the tenant. Each user's roles are
     * read once into targers and reused for the menu tree, function permissions, package menu and
     * app function permissions. Every step writes one log row per user, so the number of rows
     * grows with users times items.
     */
    @Override
    public void doZhUserCache(DynaBean cacheLoad, String zhId, String zhMc) {
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND ZHID='" + StringUtil.escapeSql(zhId) + "'");
        JsonAssist jsonAssist = JsonAssist.getInstance();
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        logger.info("开始缓存租户【"+zhMc+"】人员信息，共"+users.size()+"个人员信息");
        for (DynaBean user : users) {
            String userId = user.getStr("USERID");
            // Cached before any try, so an exception from the role query ends the whole method for
            // all remaining users.
            UserCacheManager.putCache(userId, user);
            List<DynaBean> targers = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='" + StringUtil.escapeSql(userId) + "')");
            try {
                // The menu tree starts at "ROOT" and covers what the user's roles allow. Its JSON
                // is cached under the user id.
                JSONTreeNode rootNode = permissionManager.getMenuTree("ROOT", targers, false, "", "");
                String menuStr = jsonAssist.buildModelJson(rootNode);
                MenuStaticizeCacheManager.putCache(userId, menuStr);
                doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "MENU", cacheLoad.getStr("LOADCACHE_APKNAME"), cacheLoad.getStr("LOADCACHE_APPID"), zhId, zhMc, userId, user.getStr("USERNAME"), "1", "");
            } catch (Exception e) {
                e.printStackTrace();
                doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "MENU", cacheLoad.getStr("LOADCACHE_APKNAME"), cacheLoad.getStr("LOADCACHE_APPID"), zhId, zhMc, userId, user.getStr("USERNAME"), "0", StringUtil.buildExcpetionStr(e));
            }
            if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_FUNCID"))) {
                DynaBean u = new DynaBean("JE_CORE_ENDUSER", true);
                u.set("USERID", user.getStr("USERID"));
                u.set("DEPTID", user.getStr("DEPTID"));
                u.set("MONITORDEPTCODE", user.getStr("MONITORDEPTCODE"));
                u.set("ZHID", "FUNC");
                // The three lists are matched by position, and the loop runs over the id count.
                // For example, ids "f1,f2" with codes "c1,c2" pair f1 with c1 and f2 with c2.
                String[] funcIds = cacheLoad.getStr("LOADCACHE_FUNCID").split(",");
                String[] funcCodes = cacheLoad.getStr("LOADCACHE_FUNCCODE").split(",");
                String[] funcnames = cacheLoad.getStr("LOADCACHE_FUNCNAME").split(",");
                for (int i = 0; i < funcIds.length; i++) {
                    String funcId = funcIds[i];
                    String funcName = funcnames[i];
                    String funcCode = funcCodes[i];
                    try {
                        // Permissions are computed from the roles already loaded. The result is
                        // discarded, so the call is made only for its effects.
                        funcPermManager.getFuncUserPerm(funcCode, userId,zhId, targers, "1");
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "FUNCPERM", funcName, funcCode, zhId, zhMc, userId, user.getStr("USERNAME"), "1", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "FUNCPERM", funcName, funcCode, zhId, zhMc, userId, user.getStr("USERNAME"), "0", StringUtil.buildExcpetionStr(e));
                    }
                }
            }
            if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_APKID"))) {
                String apkId = cacheLoad.getStr("LOADCACHE_APKID");
                // Key is apk id plus user id, e.g. "A1_u01", for the menu; an app function's permissions
                // add the app id to it.
                String cacheKey = apkId + "_" + userId;
                try {
                    // Menu ids granted to the roles through "PERM_ROLE" are stored as a JSON array
                    // string.
                    List<String> menuIds = permissionManager.getAppMenuPerm(apkId, targers, "PERM_ROLE", true);
                    String userMenuStr = jsonBuilder.toJson(menuIds);
                    ApkUserMenuCacheManager.putCache(cacheKey, userMenuStr);
                    doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APPMENU", cacheLoad.getStr("LOADCACHE_APKNAME"), cacheLoad.getStr("LOADCACHE_APPID"), zhId, zhMc, userId, user.getStr("USERNAME"), "1", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APPMENU", cacheLoad.getStr("LOADCACHE_APKNAME"), cacheLoad.getStr("LOADCACHE_APPID"), zhId, zhMc, userId, user.getStr("USERNAME"), "0", StringUtil.buildExcpetionStr(e));
                }
                if (StringUtil.isNotEmpty(cacheLoad.getStr("LOADCACHE_APPFUNCCODE"))) {
                    // The same app function query as in doPublicCache, run again for each user.
                    List<DynaBean> apkFuncs = serviceTemplate.selectList("JE_PHONE_APP", " AND APP_APK_ID='" + StringUtil.escapeSql(apkId) + "' AND APP_TYPE='func' AND APP_CODE IN (" + StringUtil.buildArrayToString(escapeSqlValues(cacheLoad.getStr("LOADCACHE_APPFUNCCODE", "").split(","))) + ")");
                    for (DynaBean apkFunc : apkFuncs) {
                        String appId = apkFunc.getStr("JE_PHONE_APP_ID");
                        try {
                            List<String> permIds = permissionManager.getAppFuncPerm(appId, targers, "PERM_ROLE", true);
                            String appFuncPerm = jsonBuilder.toJson(permIds);
                            // For package "A1", user "u01" and app "p7", the key is "A1_u01_p7".
                            AppFuncPermCacheManager.putCache(cacheKey + "_" + appId, appFuncPerm);
                            doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APPFUNCPERM", apkFunc.getStr("APP_TEXT"), apkFunc.getStr("APP_CODE"), zhId, zhMc, userId, user.getStr("USERNAME"), "1", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            doCacheLog(cacheLoad.getStr("JE_CORE_LOADCACHE_ID"), "APPFUNCPERM", apkFunc.getStr("APP_TEXT"), apkFunc.getStr("APP_CODE"), zhId, zhMc, userId, user.getStr("USERNAME"), "0", StringUtil.buildExcpetionStr(e));
                        }
                    }
                }
            }

        }
        logger.info("缓存成功租户【"+zhMc+"】人员信息，共"+users.size()+"个人员信息");
    }

    /**
     * Saves a log row for one loaded item. Types missing from the name map, such as TABLE,
     * APPMENU and APPFUNCPERM, get a null type name. Any result other than "1" (ignoring case) is
     * shown as an error.
     */
    public DynaBean doCacheLog(String cacheLoadPkValue, String type, String name, String code, String zhId, String zhMc, String userId, String userName, String result, String exStr) {
        // The name map is rebuilt on every call, and only these eight codes have a name.
        Map<String, String> typeInfos = new HashMap<>();
        typeInfos.put("FUNC", "功能");
        typeInfos.put("FUNCPERM", "功能权限");
        typeInfos.put("WF", "工作流");
        typeInfos.put("DIC", "数据字典");
        typeInfos.put("APP", "手机配置");
        typeInfos.put("APPFUNC", "手机功能");
        typeInfos.put("MENU", "菜单");
        typeInfos.put("CONFIG", "系统设置");

        DynaBean cacheLog = new DynaBean("JE_CORE_CACHELOADLOG", true);
        // Creation fields are filled first, so the explicit sets that follow override any field
        // that call also fills.
        serviceTemplate.buildModelCreateInfo(cacheLog);
        cacheLog.set("SY_ZHMC", zhMc);
        cacheLog.set("SY_ZHID", zhId);
        cacheLog.set("CACHELOADLOG_LOADTYPE_NAME", typeInfos.get(type));
        cacheLog.set("CACHELOADLOG_LOADTYPE_CODE", type);
        cacheLog.set("CACHELOADLOG_USERNAME", userName);
        cacheLog.set("CACHELOADLOG_USERID", userId);
        cacheLog.set("CACHELOADLOG_DOSTATS_NAME", "1".equalsIgnoreCase(result) ? "正确" : "错误");
        cacheLog.set("CACHELOADLOG_DOSTATS_CODE", result);
        cacheLog.set("JE_CORE_LOADCACHE_ID", cacheLoadPkValue);
        cacheLog.set("CACHELOADLOG_NAME", name);
        cacheLog.set("CACHELOADLOG_CODE", code);
        cacheLog.set("CACHELOADLOG_YCXX", exStr);
        // Each call inserts its row at once, with no batching. The inserted bean is returned,
        // though the callers in this class ignore it.
        return serviceTemplate.insert(cacheLog);
    }

    /**
     * Escapes each element into a new array of the same length and order, leaving the input
     * untouched. Every comma list that is spliced into an IN clause in this class passes through
     * here.
     */
    private static String[] escapeSqlValues(String[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = StringUtil.escapeSql(values[i]);
        }
        return result;
    }
}
