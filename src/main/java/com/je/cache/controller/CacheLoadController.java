/*
 * Builds a cache-load record from an upgrade-history row for the client to review, and passes
 * cache-refresh requests to CacheLoadService. getUpgradeImpl loads one JE_CORE_UPHISTORY row by
 * primary key. It gathers table codes and names from that row and from the tables behind its
 * listed functions, copies the workflow, dictionary and APK fields, and writes the new
 * JE_CORE_LOADCACHE bean as success JSON without inserting it. The cache endpoints each create an
 * empty JSONArray, let the service fill it and write it out. The tenant variants first load a
 * JE_CORE_LOADCACHE row by primary key and also pass the tenant id and the zhMc request parameter.
 */
package com.je.cache.controller;

import com.alibaba.fastjson.JSONArray;
import com.je.cache.service.CacheLoadService;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/cache/calendarLoad")
public class CacheLoadController extends AbstractDynaController{

    /**
     * Does the actual cache work; this controller only gathers request data, calls it and writes
     * the reply.
     */
    @Autowired
    private CacheLoadService cacheLoadService;


    @RequestMapping(value = { "/getUpgradeInfo" }, method = { RequestMethod.POST }, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getUpgradeImpl(MethodArgument param) {
        String pkValue = param.getPkValue();
        // The primary key comes from the request, and every later step reads fields of this row.
        DynaBean upgrade = this.serviceTemplate.selectOneByPk("JE_CORE_UPHISTORY", pkValue);
        DynaBean cacheLoad = new DynaBean("JE_CORE_LOADCACHE", true);
        // tableCodes and tableNames are parallel lists, so index i of one always describes the
        // same table as index i of the other; funcTableCodes collects the tables of the listed
        // functions for the merge further down.
        List<String> tableCodes = new ArrayList<>();
        List<String> tableNames = new ArrayList<>();
        List<String> funcTableCodes = new ArrayList();
        if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_TABLECODES"))) {
            String[] tCodes = upgrade.getStr("UPHISTORY_TABLECODES", "").split(",");
            String[] tNames = upgrade.getStr("UPHISTORY_TABLENAMES", "").split(",");
            // Codes and names are paired by their position in the two comma strings, and an empty
            // code drops the name at the same index, e.g. codes "A,,B" with names "x,y,z" give
            // [A,B] and [x,z].
            for (int i = 0; i < tCodes.length; i++) {
                if (StringUtil.isNotEmpty(tCodes[i])) {
                    tableCodes.add(tCodes[i]);
                    tableNames.add(tNames[i]);
                }
            }
        }
        if (StringUtil.isNotEmpty(upgrade.getStr("UPHISTORY_FUNCCODE"))) {
            List<String> funcNames = new ArrayList<>();
            List<String> funcCodes = new ArrayList<>();
            List<String> funcIds = new ArrayList<>();
            // Only the four named columns are fetched for each function whose code appears in the
            // comma list UPHISTORY_FUNCCODE.
            List<DynaBean> funcs = this.serviceTemplate.selectList("JE_CORE_FUNCINFO", " FUNCINFO_FUNCCODE IN (" + StringUtil.buildArrayToString(upgrade.getStr("UPHISTORY_FUNCCODE", "").split(",")) + ")", "JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE,FUNCINFO_FUNCNAME,FUNCINFO_TABLENAME");
            for (DynaBean func : funcs) {
                funcNames.add(func.getStr("FUNCINFO_FUNCNAME"));
                funcCodes.add(func.getStr("FUNCINFO_FUNCCODE"));
                funcIds.add(func.getStr("JE_CORE_FUNCINFO_ID"));
                funcTableCodes.add(func.getStr("FUNCINFO_TABLENAME"));
            }
            // Ids, codes and names are joined in the order the rows came back, so position k in
            // each comma string refers to the same function.
            cacheLoad.set("LOADCACHE_FUNCID", StringUtil.buildSplitString(ArrayUtils.getArray(funcIds), ","));
            cacheLoad.set("LOADCACHE_FUNCCODE", StringUtil.buildSplitString(ArrayUtils.getArray(funcCodes), ","));
            cacheLoad.set("LOADCACHE_FUNCNAME", StringUtil.buildSplitString(ArrayUtils.getArray(funcNames), ","));
        }
        // Merges in the tables owned by the functions, skipping any code already taken from the
        // upgrade row so both lists stay in step, e.g. upgrade tables [A] and function tables A,B
        // give [A,B].
        if (funcTableCodes.size() > 0) {
            List<DynaBean> tables = this.serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TABLECODE IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(funcTableCodes)) + ")");
            for (DynaBean table : tables) {
                if (!tableCodes.contains(table.getStr("RESOURCETABLE_TABLECODE"))) {
                    tableCodes.add(table.getStr("RESOURCETABLE_TABLECODE"));
                    tableNames.add(table.getStr("RESOURCETABLE_TABLENAME"));
                }
            }
        }
        cacheLoad.set("LOADCACHE_TABLENAME", StringUtil.buildSplitString(ArrayUtils.getArray(tableNames), ","));
        cacheLoad.set("LOADCACHE_TABLECODE", StringUtil.buildSplitString(ArrayUtils.getArray(tableCodes), ","));
        // Workflow, dictionary and APK text fields are copied unchanged, so null or empty values
        // pass straight through.
        cacheLoad.set("LOADCACHE_WFNAME", upgrade.getStr("UPHISTORY_PROCESSNAMES"));
        cacheLoad.set("LOADCACHE_WFID", upgrade.getStr("UPHISTORY_PROCESSIDS"));
        cacheLoad.set("LOADCACHE_WFKEYS", upgrade.getStr("UPHISTORY_PROCESSKEYS"));
        cacheLoad.set("LOADCACHE_DDNAME", upgrade.getStr("UPHISTORY_DDNAMES"));
        cacheLoad.set("LOADCACHE_DDCODE", upgrade.getStr("UPHISTORY_DDCODES"));
        cacheLoad.set("LOADCACHE_APKNAME", upgrade.getStr("UPHISTORY_APKTEXT"));
        cacheLoad.set("LOADCACHE_APKID", upgrade.getStr("JE_PHONE_APK_ID"));
        // App fields are filled only when an APK id is set: the app key comes from the APK row and
        // the function codes come from the JE_PHONE_APP rows named in UPHISTORY_APPFUNCIDS.
        if (StringUtil.isNotEmpty(upgrade.getStr("JE_PHONE_APK_ID"))) {
            DynaBean apk = this.serviceTemplate.selectOneByPk("JE_PHONE_APK", upgrade.getStr("JE_PHONE_APK_ID"));
            cacheLoad.set("LOADCACHE_APPID", apk.getStr("APK_KEY"));
            List<DynaBean> appFuncs = this.serviceTemplate.selectList("JE_PHONE_APP", " AND JE_PHONE_APP_ID IN (" + StringUtil.buildArrayToString(upgrade
                    .getStr("UPHISTORY_APPFUNCIDS", "").split(",")) + ")");
            List<String> appFuncCodes = new ArrayList<>();
            for (DynaBean appFunc : appFuncs) {
                appFuncCodes.add(appFunc.getStr("APP_CODE"));
            }
            // Names are copied from the upgrade row as stored, while the codes follow the order of
            // the query results.
            cacheLoad.set("LOADCACHE_APPFUNCNAME", upgrade.getStr("UPHISTORY_APPFUNCNAMES"));
            cacheLoad.set("LOADCACHE_APPFUNCCODE", StringUtil.buildSplitString(ArrayUtils.getArray(appFuncCodes), ","));
        }
        toWrite(this.jsonBuilder.returnSuccessJson(this.jsonBuilder.toJson(cacheLoad)), param.getRequest(), param.getResponse());
    }

    /**
     * The array filled by the service is written as is, without the success wrapper that
     * doUserCache adds.
     */
    @RequestMapping(value = {"/doCache"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doCache(MethodArgument param) {
        JSONArray staticizeFuncs = new JSONArray();
        this.cacheLoadService.doCache(param.getRequest(), staticizeFuncs);
        toWrite(staticizeFuncs.toString(), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = { "/doUserCache" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
    @ResponseBody
    public void doUserCache(MethodArgument param) {
        JSONArray staticizeFuncs = new JSONArray();
        this.cacheLoadService.doUserCache(param.getRequest(),staticizeFuncs);
        toWrite(this.jsonBuilder.returnSuccessJson(staticizeFuncs.toString()), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/doZhCache"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doZhCache(MethodArgument param) {
        // The cache-load row is loaded by primary key; the tenant id comes from MethodArgument and
        // the tenant name from the zhMc parameter.
        DynaBean cacheLoad = this.serviceTemplate.selectOneByPk("JE_CORE_LOADCACHE", param.getPkValue());
        String zhMc = param.getRequest().getParameter("zhMc");
        JSONArray staticizeFuncs = new JSONArray();
        this.cacheLoadService.doZhCache(cacheLoad, param.getZhId(), zhMc, staticizeFuncs);
        toWrite(staticizeFuncs.toString(), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/doZhUserCache"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doZhUserCache(MethodArgument param){
        DynaBean cacheLoad = this.serviceTemplate.selectOneByPk("JE_CORE_LOADCACHE", param.getPkValue());
        String zhMc = param.getRequest().getParameter("zhMc");
        // No result array is kept here; once the service returns, the reply is always the same
        // fixed success message.
        this.cacheLoadService.doZhUserCache(cacheLoad, param.getZhId(), zhMc);
        toWrite(this.jsonBuilder.returnSuccessJson("\"租户缓存成功\""), param.getRequest(), param.getResponse());
    }
}
