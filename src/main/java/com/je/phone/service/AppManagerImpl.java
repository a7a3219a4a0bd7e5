/*
 * Serves a mobile app shell. It loads the apps set up for an apk from JE_PHONE_APP and
 * JE_PHONE_PLUGIN, overlays plugin settings on them, and answers badge counts, per-app form data,
 * dictionary items and permission lists for the current user. Most lookups read through a static
 * cache manager keyed by apk id, app code and/or user id: on a miss the value is built from the
 * database and stored. doApkFuncVo and doAppFuncVo are the shared loaders that getAllFuncs,
 * getAllFuncBadge, initFuncData and buildAppFuncInfo start from. A refresh value of "1" skips the
 * cache read but still writes the rebuilt value back.
 */
package com.je.phone.service;

import com.je.cache.service.config.BackCacheManager;
import com.je.cache.service.config.FrontCacheManager;
import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.cache.service.phone.ApkFuncCacheManager;
import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.cache.service.phone.AppFuncCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.core.entity.QueryInfo;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.dd.vo.DictionaryItemVo;
import com.je.develop.service.FunInfoManager;
import com.je.develop.service.FuncPermManager;
import com.je.develop.vo.FuncInfo;
import com.je.develop.vo.FuncPermVo;
import com.je.phone.util.FuncUtil;
import com.je.phone.vo.ApkFuncVo;
import com.je.phone.vo.AppFuncVo;
import com.je.portal.vo.PushActVo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("appManager")
public class AppManagerImpl implements AppManager {

    /**
     * Built directly rather than injected; turns an app row plus its field rows into the JSON
     * returned by buildFuncData and buildFuncForm.
     */
    private FuncUtil funcUtil = new FuncUtil();
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private DictionaryManager dictionaryManager;
    @Autowired
    private FuncPermManager funcPermManager;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private FunInfoManager funInfoManager;
    /**
     * Static, so one builder is shared by every instance; it is set once in the static block
     * below.
     */
    private static JsonBuilder jsonBuilder = null;

    static {
        //获取JsonBuilder实例
        jsonBuilder = JsonBuilder.getInstance();
    }

    /**
     * Input maps each app code to a count SQL. Each non-empty SQL has its keywords filled from the
     * current user's info and is then counted. Codes with an empty SQL are left out of the result,
     * so {"a":"select ...","b":""} yields only key "a".
     */
    @Override
    public JSONObject getAppBadge(JSONObject sqls) {
        JSONObject nums = new JSONObject();
        // Holds the current user's info entries, which parseKeyWord substitutes into each SQL.
        Set<Map.Entry> ddSet = new HashSet<Map.Entry>();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        ddSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
        Iterator<String> i = sqls.keys();
        while (i.hasNext()) {
            String appCode = i.next();
            String sql = sqls.getString(appCode);
            if (StringUtil.isNotEmpty(sql)) {
                sql = StringUtil.parseKeyWord(sql, ddSet);
                Long count = new Long(0);
                // A failing count becomes 0 instead of aborting, so one bad SQL does not lose the
                // other apps' badges.
                try {
                    count = pcServiceTemplate.countBySql(sql);
                } catch (Exception e) {
                    count = new Long(0);
                }
                nums.put(appCode, count);
            }
        }
        return nums;
    }

    /**
     * Reads the apk's app list through the cache (refresh "0") and keeps only the rows for which
     * getFuncBadge returns a badge.
     */
    @Override
    public List<PushActVo> getAllFuncBadge(HttpServletRequest request) {
        String apkId = request.getParameter("apkId");

        List<PushActVo> badges = new ArrayList<PushActVo>();
        ApkFuncVo apkFuncVo = this.doApkFuncVo(apkId, "0");
        List<DynaBean> funcs = apkFuncVo.getFuncs();
        for (DynaBean func : funcs) {
            PushActVo pushActVo = this.getFuncBadge(func);
            if (pushActVo != null) {
                badges.add(pushActVo);
            }
        }
        return badges;
    }

    /**
     * Returns null when the row has no APP_CODE or APP_APK_NUM is not "1". Otherwise APP_NUM picks
     * how the count is made: "sql", "fn", "wf" or "funcedit". Any other value, empty included,
     * still gives a badge, with count 0.
     */
    @Override
    public PushActVo getFuncBadge(DynaBean func) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String badge = func.getStr("APP_NUM", "");
        long count = 0;
        PushActVo pushActVo = null;
        if (StringUtil.isEmpty(func.getStr("APP_CODE"))) {
            return null;
        }
        if (!"1".equals(func.getStr("APP_APK_NUM"))) {
            return null;
        }
        if ("sql".equals(badge)) {
            // In sql mode a missing APP_NUM_SQL means no badge at all, not a zero badge.
            if (StringUtil.isEmpty(func.getStr("APP_NUM_SQL"))) {
                return null;
            }
            Set<Map.Entry> ddSet = new HashSet<Map.Entry>();
            String sql = func.getStr("APP_NUM_SQL");
            ddSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
            sql = StringUtil.parseKeyWord(sql, ddSet);
            count = pcServiceTemplate.countBySql(sql);
        } else if ("fn".equals(badge) && StringUtil.isNotEmpty(func.getStr("APP_NUM_FN"))) {
            if (StringUtil.isEmpty(func.getStr("APP_NUM_FN"))) {
                return null;
            }
            String fnConfig = func.getStr("APP_NUM_FN");
            String beanName = fnConfig.split(",")[0];
            String beanMethod = fnConfig.split(",")[1];
            Object bean = SpringContextHolder.getBean(beanName);
            count = (Long) ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, new Object[0]);
        } else if ("wf".equals(badge)) {
            String funcCode = func.getStr("APP_FUNC_CODE");
            String permSql = funcPermManager.buildPermSql(funcCode);
            FuncInfo funcInfo = funInfoManager.getFuncInfo(funcCode);
            String whereSql = funcInfo.getWhereSql();
            if (StringUtil.isNotEmpty(whereSql)) {
                Set<Map.Entry> varSet = new HashSet<Map.Entry>();
                varSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
                varSet.addAll(FrontCacheManager.getCacheValues().entrySet());
                varSet.addAll(BackCacheManager.getCacheValues().entrySet());
                varSet.addAll(WebUtils.getAllSysVar().entrySet());
                whereSql = StringUtil.parseKeyWord(whereSql, varSet);
            }
            // Keeps records waiting for approval whose SY_PREAPPROVUSERS contains the user id
            // anywhere in the text.
            String wfSql = " AND SY_AUDFLAG='WAIT' AND SY_PREAPPROVUSERS LIKE '%" + currentUser.getUserId() + "%'";
            count = serviceTemplate.selectCount(funcInfo.getTableCode(), whereSql + permSql + wfSql);
        } else if ("funcedit".equals(badge)) {
            String funcCode = func.getStr("APP_FUNC_CODE");
            String permSql = funcPermManager.buildPermSql(funcCode);
            FuncInfo funcInfo = funInfoManager.getFuncInfo(funcCode);
            if (!funcInfo.getFuncEdit()) { //如果未开启功能编辑提醒
                return null;
            }
            String whereSql = funcInfo.getWhereSql();
            if (StringUtil.isNotEmpty(whereSql)) {
                Set<Map.Entry> varSet = new HashSet<Map.Entry>();
                varSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
                varSet.addAll(FrontCacheManager.getCacheValues().entrySet());
                varSet.addAll(BackCacheManager.getCacheValues().entrySet());
                varSet.addAll(WebUtils.getAllSysVar().entrySet());
                whereSql = StringUtil.parseKeyWord(whereSql, varSet);
            }
            // A record counts when its primary key has no JE_CORE_FUNCEDIT row for this function,
            // table and user with FUNCEDIT_NEW of '0' or '1'.
            String editSql = " AND " + funcInfo.getPkCode() + " NOT IN (SELECT FUNCEDIT_PKVALUE FROM JE_CORE_FUNCEDIT"
                    + " WHERE FUNCEDIT_FUNCCODE='" + funcInfo.getFuncCode() + "'"
                    + " AND FUNCEDIT_TABLECODE='" + funcInfo.getTableCode() + "'"
                    + " AND FUNCEDIT_USERID='" + currentUser.getUserId() + "'"
                    + " AND FUNCEDIT_NEW IN ('0','1'))";
            count = serviceTemplate.selectCount(funcInfo.getTableCode(), whereSql + permSql + editSql);
        }
        // Every mode that reaches here builds the same shape: the count under "badge", type
        // APPFUNC, and the app code as the code.
        pushActVo = new PushActVo();
        pushActVo.setBadge(true);
        JSONObject badgeObj = new JSONObject();
        badgeObj.put("badge", count);
        pushActVo.setBadgeObj(badgeObj);
        pushActVo.setType("APPFUNC");
        pushActVo.setCode(func.getStr("APP_CODE"));
        pushActVo.setApkBadge(false);
        // The badge is shown on the apk icon only when APP_APK_BADGE is "1".
        if ("1".equals(func.getStr("APP_APK_BADGE"))) {
            pushActVo.setApkBadge(true);
        }
        return pushActVo;
    }

    /**
     * Returns the apk's app rows as JSON value maps after bringing their plugin fields up to date.
     * The "plugins" parameter is a JSON array of cloud plugin descriptors and defaults to "[]".
     */
    @Override
    public JSONArray getAllFuncs(HttpServletRequest request) {
        String apkId = request.getParameter("apkId");
        String appType = request.getParameter("cid");
        String getType = request.getParameter("type");
        String plugins = request.getParameter("plugins");
        Boolean pushCache = false;
        ApkFuncVo apkFuncVo = this.doApkFuncVo(apkId, "0");
        List<DynaBean> funcs = apkFuncVo.getFuncs();
        List<DynaBean> pluginBds = apkFuncVo.getPlugins();
        Set<String> badgeCodes = apkFuncVo.getBadgeCodes();
        JSONArray pluginArr = JSONArray.fromObject(StringUtil.getDefaultValue(plugins, "[]"));
        //如果云插件或者功能插件存在，则对图标等信息重新设置一遍
        if (pluginArr.size() > 0 || pluginBds.size() > 0) {
            for (DynaBean func : funcs) {
                //更新为最新插件
                if ("plugin_cloud".equals(func.getStr("APP_TYPE", ""))) {
                    String appPluginCode = func.getStr("APP_PLUGIN_CLOUD_CODE");
                    for (int i = 0; i < pluginArr.size(); i++) {
                        JSONObject obj = pluginArr.getJSONObject(i);
                        if (appPluginCode.equals(obj.getString("CP_DM"))) {
                            Boolean update = false;
                            if (!func.getStr("APP_VERSION", "").equals(obj.getString("CP_BB"))) {
                                update = true;
                            }
                            func.set("APP_VERSION", obj.getString("CP_BB"));
                            func.set("APP_NUM", obj.getString("CP_SZTS_CODE"));
                            func.set("APP_NUM_SQL", obj.getString("CP_APPSQL"));
                            func.set("APP_NUM_FN", obj.getString("CP_APPFN"));
                            func.set("APP_PLUGIN_CLOUD_ICON", obj.getString("CP_LOGO"));
                            func.set("CLOUD_FLAG", obj.getString("AZ_FLAG"));
                            if (update) {
                                // Names the target table for the update below.
                                func.set("$TABLE_CODE$", "JE_PHONE_APP");
                                serviceTemplate.update(func);
                                // Marks that the cached apk list must be replaced once the loop
                                // ends.
                                pushCache = true;
                            }
                            break;
                        }
                    }
                } else if ("plugin".equals(func.getStr("APP_TYPE", ""))) {
                    // A local plugin app is matched on APP_BDCJ_ID against JE_PHONE_PLUGIN_ID. The
                    // copied values are not persisted here and do not set pushCache.
                    String bdcjId = func.getStr("APP_BDCJ_ID");
                    for (DynaBean pluginBd : pluginBds) {
                        if (pluginBd.getStr("JE_PHONE_PLUGIN_ID", "").equals(bdcjId)) {
                            func.set("APP_VERSION", pluginBd.getStr("PLUGIN_VERSION"));
                            func.set("APP_NUM", pluginBd.getStr("PLUGIN_NUM"));
                            func.set("APP_NUM_SQL", pluginBd.getStr("PLUGIN_NUM_SQL"));
                            func.set("APP_NUM_FN", pluginBd.getStr("PLUGIN_NUM_FN"));
                            func.set("APP_PLUGIN_FILE", pluginBd.getStr("PLUGIN_ZYBWJ"));
                            func.set("APP_PLUGIN_DIY", pluginBd.getStr("PLUGIN_DIY"));
                            break;
                        }
                    }
                }
                // Adds to the apk's badge code set; being a set, codes already present are not
                // repeated.
                if ("1".equals(func.getStr("APP_APK_BADGE"))) {
                    badgeCodes.add(func.getStr("APP_CODE"));
                }
            }
        }
        // The cache entry is replaced only when at least one cloud plugin version changed.
        if (pushCache) {
            apkFuncVo.setFuncs(funcs);
            apkFuncVo.setPlugins(pluginBds);
            apkFuncVo.setBadgeCodes(badgeCodes);
            ApkFuncCacheManager.putCache(apkId, apkFuncVo);
        }
        JSONArray apps = new JSONArray();
        for (DynaBean func : funcs) {
            apps.add(func.getValues());
        }
        return apps;
    }

    /**
     * Reads comma-separated "appCodes" and "apkId"; both must be set for the "apps" part. Empty or
     * unknown codes are skipped. "perms" is added only when "appId" is given, and "permGSBean" is
     * always "{}".
     */
    @Override
    public JSONObject initFuncData(DynaBean params) {
        JSONObject result = new JSONObject();
        DynaBean apk = new DynaBean();

        String appCodes = params.getStr("appCodes");
        String apkId = params.getStr("apkId");

        if (StringUtils.isNotEmpty(apkId) && StringUtils.isNotEmpty(appCodes)) {
            JSONObject appObjs = new JSONObject();
            if (StringUtils.isNotEmpty(appCodes)) {
                for (String appCode : appCodes.split(",")) {
                    if (StringUtil.isEmpty(appCode)) {
                        continue;
                    }
                    AppFuncVo appFuncVo = this.doAppFuncVo(apkId, appCode, "0");
                    if (appFuncVo == null) {
                        continue;
                    }
                    JSONObject info = this.buildFuncData(appFuncVo);
                    appObjs.put(appCode, info);
                }
            }
            result.put("apps", appObjs);
        }

        String appId = params.getStr("appId");
        if (StringUtils.isNotEmpty(appId)) {
            String perms = this.getAppFuncPerm(appId);
            result.put("perms", perms);
        }

        result.put("permGSBean", "{}");

        return result;
    }

    /**
     * Input maps each app code to {tableCode, sqls:[{sql, name}]}. Each SQL, with user keywords
     * filled in, is run as a full list query on that table. totalCount is the size of the list,
     * and rows is that list as page JSON.
     */
    @Override
    public JSONObject getAppDataNum(JSONObject params) {
        Set<Map.Entry> ddSet = new HashSet<Map.Entry>();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        ddSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
        JSONObject result = new JSONObject();
        Iterator<String> i = params.keys();
        while (i.hasNext()) {
            String appCode = i.next();
            JSONObject appInfo = params.getJSONObject(appCode);
            String tableCode = appInfo.getString("tableCode");
            JSONArray sqls = appInfo.getJSONArray("sqls");
            JSONArray appResult = new JSONArray();
            for (int j = 0; j < sqls.size(); j++) {
                JSONObject obj = sqls.getJSONObject(j);
                String sql = obj.getString("sql");
                sql = StringUtil.parseKeyWord(sql, ddSet);
                List list = serviceTemplate.selectList(tableCode, sql);
                int totalCount = list.size();
                String rows = jsonBuilder.buildListPageJson(new Long(totalCount), list, false);
                JSONObject _obj = new JSONObject();
                _obj.put("totalCount", totalCount);
                _obj.put("rows", rows);
                _obj.put("name", obj.getString("name"));
                appResult.add(_obj);
            }
            result.put(appCode, appResult);
        }
        return result;
    }

    /**
     * Cached per apk id and app code. Refresh "1" skips this cache and, passed on, the AppFuncVo
     * cache too. When the app does not exist it returns null and nothing is stored.
     */
    @Override
    public JSONObject buildAppFuncInfo(String apkId, String appCode, String refresh) {
        String cacheKey = apkId + "_" + appCode;
        JSONObject info = null;
        if (!"1".equalsIgnoreCase(refresh)) {
            info = AppFuncInfoCacheManager.getCacheValue(cacheKey);
        }
        if (info == null) {
            AppFuncVo appFuncVo = this.doAppFuncVo(apkId, appCode, refresh);
            if (appFuncVo == null) {
                return null;
            }
            info = this.buildFuncData(appFuncVo);
            AppFuncInfoCacheManager.putCache(cacheKey, info);
        }
        return info;
    }

    /**
     * Combines the function's permission settings, the app's permission ids for this user (cached
     * per apk, app code and user) and the monitor where clauses.
     */
    @Override
    public JSONObject buildAppFuncPerm(String apkId, JSONObject appFuncInfo, EndUser currentUser) {
        String funcId = appFuncInfo.getString("funcId");
        String appId = appFuncInfo.getString("appId");
        String funcCode = appFuncInfo.getString("funcCode");
        String appCode = appFuncInfo.getString("appCode");

        JSONObject funcPerm = new JSONObject();
        String key = funcCode + "_" + currentUser.getUserId();

        FuncPermVo funcPermVo = funcPermManager.getFuncPerm(funcCode);
        String appFuncPerm = this.getAppFuncPerm(apkId, appId, appCode, currentUser);

        //配置监控权限
        JSONObject ywcjPerm = new JSONObject();
        Set<String> permConfig = funcPermVo.getPermConfig();
        // Each monitor scope present in the permission config gets an entry: "JTGS" for company
        // and "DEPT" for company department. The value is an empty string when no condition bean
        // comes back.
        if (permConfig.contains("MONITOR_COMPANY")) {
            String ywcjSql = "";
            // The configured ids are joined with commas before being passed on.
            DynaBean gsBean = funcPermManager.getYwcjPermSql(StringUtil.buildSplitString(ArrayUtils.getArray(funcPermVo.getUseCjglIds()), ","), "JTGS");
            if (gsBean != null) {
                ywcjSql = gsBean.getStr("_WHERESQL_");
            }
            ywcjPerm.put("MONITOR_COMPANY", ywcjSql);
        }
        if (permConfig.contains("MONITOR_COMPANY_DEPT")) {
            String ywcjSql = "";
            DynaBean gsBean = funcPermManager.getYwcjPermSql(StringUtil.buildSplitString(ArrayUtils.getArray(funcPermVo.getUseCjglIds()), ","), "DEPT");
            if (gsBean != null) {
                ywcjSql = gsBean.getStr("_WHERESQL_");
            }
            ywcjPerm.put("MONITOR_COMPANY_DEPT", ywcjSql);
        }

        funcPerm.put("funcPerm", funcPermVo);
        funcPerm.put("perms", appFuncPerm);
        funcPerm.put("companyPerm", ywcjPerm); // 公司监控权限
        return funcPerm;
    }

    /**
     * The default workflow dictionaries are always appended. For example "A" becomes
     * "A,JE_WF_MESSAGETYPE,JE_WF_MESSAGETYPE,JE_WF_APPROOPINION". A repeated code only overwrites
     * the same key in the result.
     */
    @Override
    public JSONObject buildDicInfo(String ddListCodes) {
        String defDics = "JE_WF_MESSAGETYPE,JE_WF_MESSAGETYPE,JE_WF_APPROOPINION";
        JSONObject ddValues = new JSONObject();
        if (StringUtils.isEmpty(ddListCodes)) {
            ddListCodes = defDics;
        } else {
            ddListCodes += "," + defDics;
        }
        for (String ddCode : ddListCodes.split(",")) {
            if (StringUtil.isEmpty(ddCode)) {
                continue;
            }
            // Lookup order is the item JSON cache, then the dictionary row cache, then the
            // database, restricted to LIST dictionaries.
            String ddValueStr = DicCacheManager.getCacheValue(ddCode);
            if (StringUtil.isEmpty(ddValueStr)) {
                DynaBean dictionary = DicInfoCacheManager.getCacheValue(ddCode);
                if (dictionary == null) {
                    // The code is escaped before it is placed inside the quoted SQL literal.
                    dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", new StringBuilder().append(" AND DICTIONARY_DDCODE='").append(StringUtil.escapeSql(ddCode)).append("' AND DICTIONARY_DDTYPE='").append("LIST").append("'").toString());
                }
                if (dictionary == null) {
                    ddValueStr = "[]";
                }
                List<DictionaryItemVo> voList = new ArrayList<DictionaryItemVo>();
                QueryInfo queryInfo = new QueryInfo();
                if (dictionary != null) {
                    dictionaryManager.buildChildrenList(voList, dictionary, false, queryInfo, "", "0");
                }
                // An unknown dictionary leaves voList empty, so an empty list with count 0 is
                // built and cached as well.
                ddValueStr = jsonBuilder.buildObjListToJson(new Long(voList.size()), voList, false);
                DicCacheManager.putCache(ddCode, ddValueStr);
            }
            ddValues.put(ddCode, ddValueStr);
        }
        return ddValues;
    }

    /**
     * Cached per apk and user. On a miss it asks for the menu ids granted to the current user's
     * roles under PERM_ROLE and stores them as JSON.
     */
    @Override
    public String getAppMenuPerm(String apkId) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String cacheKey = apkId + "_" + currentUser.getUserId();
        String userMenuStr = ApkUserMenuCacheManager.getCacheValue(cacheKey);
        if (StringUtil.isEmpty(userMenuStr)) {
            List<DynaBean> targers = permissionManager.getCurrentPermRoles();
            List<String> menuIds = permissionManager.getAppMenuPerm(apkId, targers, "PERM_ROLE", true);
            userMenuStr = jsonBuilder.toJson(menuIds);
            ApkUserMenuCacheManager.putCache(cacheKey, userMenuStr);
        }
        return userMenuStr;
    }

    /**
     * Reads FUNCINFO_FUNCCODE from the row and returns that function's permission settings as
     * JSON, with no caching here.
     */
    @Override
    public String getFuncPerm(DynaBean funcInfo) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String funcCode = funcInfo.getStr("FUNCINFO_FUNCCODE");
        String key = funcCode + "_" + currentUser.getUserId();
        FuncPermVo funcPermVo = funcPermManager.getFuncPerm(funcCode);
        return jsonBuilder.toJson(funcPermVo);
    }

    /**
     * Cached per apk id. It loads the apk's apps, leaving out folder and login types, and every
     * plugin row that any app of the apk points to. It then tags each app with plugin data and
     * collects the codes whose badge shows on the apk icon.
     */
    @Override
    public ApkFuncVo doApkFuncVo(String apkId, String refresh) {
        ApkFuncVo apkFuncVo = null;
        if (!"1".equalsIgnoreCase(refresh)) {
            apkFuncVo = ApkFuncCacheManager.getCacheValue(apkId);
        }
        if (apkFuncVo == null) {
            // 反斜杠和单引号转义，防止SQL注入
            String safeApkId = StringUtil.escapeSql(apkId);
            //自定义App、APP插件的应用或者标识
            List<DynaBean> funcs = serviceTemplate.selectList("JE_PHONE_APP", " and APP_APK_ID = '" + safeApkId + "' and APP_TYPE NOT IN('folder','login')"
            );
            List<DynaBean> pluginBds = serviceTemplate.selectList("JE_PHONE_PLUGIN", " AND JE_PHONE_PLUGIN_ID IN (SELECT APP_BDCJ_ID FROM JE_PHONE_APP WHERE APP_APK_ID='" + safeApkId + "')");
            Set<String> badgeCodes = new HashSet<String>();
            // Indexes plugins by id. Collectors.toMap throws IllegalStateException if two rows
            // share an id.
            Map<String, DynaBean> pluginBdMaps = pluginBds.stream().collect(Collectors.toMap(p -> p.getStr("JE_PHONE_PLUGIN_ID"), p -> p));
            for (DynaBean func : funcs) {
                String APP_BDCJ_ID = func.getStr("APP_BDCJ_ID");
                // Apps tied to a loaded plugin take its owner, type, file and badge settings. All
                // others get an empty owner and type "FINAL".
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

            apkFuncVo = new ApkFuncVo();
            apkFuncVo.setFuncs(funcs);
            apkFuncVo.setPlugins(pluginBds);
            apkFuncVo.setBadgeCodes(badgeCodes);
            ApkFuncCacheManager.putCache(apkId, apkFuncVo);
        }
        return apkFuncVo;
    }

    /**
     * Cached per apk id and app code. It loads the app row and its field rows, dropping fieldset
     * entries and keeping SY_ORDERINDEX order. It returns null when no app matches, and that null
     * is not cached.
     */
    @Override
    public AppFuncVo doAppFuncVo(String apkId, String appCode, String refresh) {
        AppFuncVo appFuncVo = null;
        String cacheKey = apkId + "_" + appCode;
        if (!"1".equalsIgnoreCase(refresh)) {
            appFuncVo = AppFuncCacheManager.getCacheValue(cacheKey);
        }
        if (appFuncVo == null) {
            appFuncVo = new AppFuncVo();
            //功能配置
            DynaBean app = serviceTemplate.selectOne("JE_PHONE_APP", " and APP_APK_ID='" + StringUtil.escapeSql(apkId) + "' AND APP_CODE='" + StringUtil.escapeSql(appCode) + "'");
            if (app == null) {
                return null;
            }
            appFuncVo.setApp(app);
            //功能字段
            List<DynaBean> fields = serviceTemplate.selectList("JE_PHONE_APPFIELD", "AND APPFIELD_XTYPE not in ('fieldset') AND APPFIELD_APP_ID='" + app.getStr("JE_PHONE_APP_ID") + "'  ORDER BY SY_ORDERINDEX");
            appFuncVo.setFields(fields);
            AppFuncCacheManager.putCache(cacheKey, appFuncVo);
        }
        return appFuncVo;
    }

    /**
     * Hands the app row and its ordered fields to FuncUtil.buildFunc and returns its JSON as is.
     */
    @Override
    public JSONObject buildFuncData(AppFuncVo appFuncVo) {
        DynaBean app = appFuncVo.getApp();
        String appId = app.getPkValue();
        List<DynaBean> fields = appFuncVo.getFields();
        JSONObject info = funcUtil.buildFunc(app, fields);
        return info;
    }

    /**
     * Not cached. It returns, as a JSON list, the permission ids under the given ids that the
     * current user's roles hold through PERM_ROLE.
     */
    @Override
    public String getAppFuncPerm(String funcIds) {
        List<DynaBean> targers = permissionManager.getCurrentPermRoles();
        List<String> permIds = permissionManager.getAppFuncPerm(funcIds, targers, "PERM_ROLE", true);
        return jsonBuilder.toJson(permIds);
    }

    /**
     * Cached per apk, app code and user. An empty cached string counts as a miss and is rebuilt
     * from appId.
     */
    @Override
    public String getAppFuncPerm(String apkId, String appId, String appCode, EndUser currentUser) {
        String cacheKey = apkId + "_" + appCode + "_" + currentUser.getUserId();
        String appFuncPerm = AppFuncPermCacheManager.getCacheValue(cacheKey);
        if (StringUtil.isEmpty(appFuncPerm)) {
            appFuncPerm = this.getAppFuncPerm(appId);
            AppFuncPermCacheManager.putCache(cacheKey, appFuncPerm);
        }
        return appFuncPerm;
    }

    /**
     * Builds the FORM object from the function info and puts the info's "fieldsHtml" into it under
     * "fields".
     */
    @Override
    public JSONObject buildFuncForm(JSONObject info) {
        String fieldsHtml = info.getString("fieldsHtml");
        JSONObject obj = funcUtil.buildFuncObj(info, "FORM");
        obj.put("fields", fieldsHtml);
        return obj;
    }

}
