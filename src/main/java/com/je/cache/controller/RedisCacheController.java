/*
 * Spring controller, mapped under /je/app/redisCache, for managing Redis-held caches: it lists the
 * entries of one cache, returns a single value, removes entries and reloads some caches. For a
 * listing, load takes the cache name, looks up its item in the JE_CORE_CACHE dictionary and reads
 * that item's Redis hash. It splits a tenant prefix off keys for three caches and asks keyNameMap
 * for display names. keyNameMap picks a table per cache name, and keyNameData runs the query
 * through the inherited serviceTemplate. Each endpoint writes its answer with toWrite, using the
 * inherited jsonAssist or jsonBuilder helpers.
 */
package com.je.cache.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.je.cache.redis.RedisCache;
import com.je.cache.service.EhcacheManager;
import com.je.cache.service.table.TableCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.ArrayUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.dd.vo.DictionaryItemVo;
import com.je.develop.service.FunInfoManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/app/redisCache")
public class RedisCacheController extends AbstractDynaController{

    /**
     * Redis access used by load to read a whole hash of keys and by getData to read one field of a
     * hash.
     */
    @Autowired
    private RedisCache redisCache;
    @Autowired
    private DictionaryManager dictionaryManager;
    @Autowired
    private FunInfoManager funInfoManager;
    @Autowired
    private SysConfigManager sysConfigManager;

    /**
     * 获取所有缓存
     * @param param 参数对象
     */
    @Override
    @ResponseBody
    @RequestMapping("/load")
    public void load(MethodArgument param){
        //获取启动的所有缓存
        HttpServletRequest request = param.getRequest();
        // Expected to be a dictionary item code of JE_CORE_CACHE, such as tableCache or jbpmCache.
        String cacheName = request.getParameter("cacheName");
        //返回数据
        List<Map<String,String>> result = Lists.newArrayList();
        // A blank name gets an empty page with a total of zero instead of an error.
        if(StringUtil.isEmpty(cacheName)){
            toWrite(jsonAssist.buildListPageJson(new Long(0), result,new String[]{},true), param.getRequest(), param.getResponse());
            return;
        }
        //查询数据字典
        QueryInfo query=new QueryInfo();
        // Backslashes and single quotes are doubled before the name is put into the quoted
        // literal, so O'x becomes O''x.
        query.setWhereSql(" and DICTIONARYITEM_ITEMCODE='"+cacheName.trim().replace("\\", "\\\\").replace("'","''")+"'");
        List<DictionaryItemVo> items=dictionaryManager.getDicList("JE_CORE_CACHE",query,false);
        // Only the first matching item is used. With no match, control falls through to the same
        // empty page as a blank name.
        if(items!=null&&!items.isEmpty()){
            //获取字典项目
            DictionaryItemVo itemVo=items.get(0);
            //获取所有缓存key
            Set<String> cacheKeys= (Set<String>) redisCache.hashGet(itemVo.getCode()).keySet().stream().map(p->p.toString()).collect(Collectors.toSet());
            //所有缓存key
            Set<String> keys=Sets.newHashSet();
            //账套id
            Set<String> zhIds=Sets.newHashSet();
            //是否是saas缓存
            boolean isSaasCache=false;
            //获取saas缓存
            if(Lists.newArrayList("funcStaticizeCache","jbpmCache","dicQuickCache").contains(cacheName.trim())){
                // Keys of these three caches start with a tenant id and an underscore.
                isSaasCache=true;
            }
            for (String cacheKey:
                    cacheKeys) {
                String key=cacheKey;
                String zhId="";
                if(isSaasCache){
                    // The tenant id is the text before the first underscore, so t1_FUNC_A gives
                    // tenant t1 and key FUNC_A. A key with no underscore yields itself as the
                    // tenant id and stays unchanged.
                    zhId=cacheKey.split("_")[0];
                    key=cacheKey.replace(zhId+"_","");
                    zhIds.add(zhId);
                }
                // Plain keys are gathered across all rows so that names are fetched with one query
                // rather than one per entry.
                keys.add(key);
                Map<String,String> cache= Maps.newHashMap();
                cache.put("CACHE_HCBM",itemVo.getCode());
                cache.put("CACHE_MC",itemVo.getText());
                // CACHE_BM holds the key without its tenant prefix and is used for name lookup;
                // CACHE_ZBM keeps the full Redis field name.
                cache.put("CACHE_BM",key);
                cache.put("CACHE_ZBM",cacheKey);
                cache.put("SY_JTGSID",zhId);
                // A fresh UUID is made on every call, so row ids are not stable between two loads
                // of the same cache.
                cache.put("JE_REDIS_CACHE_ID", JEUUID.uuid());
                result.add(cache);
            }
            // For caches without tenants zhIds is empty, so keyNameMap returns an empty map
            // without querying.
            Map<String,String> zhNameMap=keyNameMap("saasConfigCache",zhIds);
            //获取中文名称
            Map<String,String> keyNameMap=keyNameMap(cacheName,keys);
            // Names are filled in a second pass because they are only known after every key has
            // been collected.
            for (Map<String,String> cache:result) {
                String key=cache.get("CACHE_BM");
                String zhId=cache.get("SY_JTGSID");
                //如果包含
                if(keyNameMap.containsKey(key)){
                    cache.put("CACHE_ZMC",keyNameMap.get(key));
                }
                // The tenant company name is set only for tenant caches whose id was found in
                // JE_SAAS_YH.
                if(isSaasCache&&zhNameMap.containsKey(zhId)){
                    cache.put("SY_JTGSMC",zhNameMap.get(zhId));
                }
            }
            //排序
            result=result.stream().sorted((a,b)->a.get("CACHE_ZBM").compareTo(b.get("CACHE_ZBM"))).collect(Collectors.toList());
            Map<String,Object> map=Maps.newHashMap();
            map.put("rows",result);
            // The response is built by hand with a fixed totalCount of 0, unlike the empty-result
            // branches, which go through buildListPageJson.
            map.put("totalCount", 0);
            toWrite(JSON.toJSONString(map), param.getRequest(), param.getResponse());
            return;
        }
        toWrite(jsonAssist.buildListPageJson(new Long(0), result,new String[]{},true), param.getRequest(), param.getResponse());
    }

    /**
     * Maps each cache key to a readable name by choosing a table and its code and name columns
     * from the cache name. Unknown cache names give an empty map, and their rows then carry no
     * CACHE_ZMC.
     */
    private Map<String, String> keyNameMap(String cacheName, Set<String> keys) {
        // Returning early here avoids a query with no IN list, which keyNameData would treat as a
        // query for the whole table.
        if(keys.isEmpty()){
            return Maps.newHashMap();
        }
        //表缓存
        if(ArrayUtils.contains(new String[]{"tableCache", "dynaCache"}, cacheName)) {
            return keyNameData("JE_CORE_RESOURCETABLE", "RESOURCETABLE_TABLECODE", "RESOURCETABLE_TABLENAME", keys);
            //功能缓存
        } else if(ArrayUtils.contains(new String[]{"funcStaticizeCache", "funcInfoCache", "funcInfoSaasCache"}, cacheName)) {
            return keyNameData("JE_CORE_FUNCINFO", "FUNCINFO_FUNCCODE", "FUNCINFO_FUNCNAME", keys);
            //流程缓存
        } else if(ArrayUtils.contains(new String[]{"jbpmCache"}, cacheName)) {
            return keyNameData("JE_CORE_PROCESSINFO", "PROCESSINFO_PROCESSDEFINIT_ID", "PROCESSINFO_PROCESSNAME", keys);
            //数据字典缓存
        } else if(ArrayUtils.contains(new String[]{"dicCache", "dicInfoCache", "dicQuickCache"}, cacheName)) {
            return keyNameData("JE_CORE_DICTIONARY", "DICTIONARY_DDCODE", "DICTIONARY_DDNAME", keys);
            //配置缓存
        } else if(ArrayUtils.contains(new String[]{"frontConfigCache", "backConfigCache"}, cacheName)) {
            return keyNameData("JE_CORE_CONFIG", "CONFIG_CODE", "CONFIG_NAME", keys);
            //APK缓存
        } else if(ArrayUtils.contains(new String[]{"apkFuncCache"}, cacheName)) {
            return keyNameData("JE_PHONE_APK", "JE_PHONE_APK_ID", "APK_TEXT", keys);
            //APK推送配置缓存
        } else if(ArrayUtils.contains(new String[]{"gtConfigMsgCache"}, cacheName)) {
            return keyNameData("JE_PHONE_APK", "APK_CODE", "APK_TEXT", keys);
            //用户缓存
        } else if(ArrayUtils.contains(new String[]{"userCache", "onlineUserCache", "loginDetailTokenCache"}, cacheName)) {
            return keyNameData("JE_CORE_ENDUSER", "USERID", "USERNAME", keys);
            //用户权限缓存
        } else if("funcUserPermCache".equals(cacheName)) {
            Map<String, String> keyNameMap = Maps.newHashMap();
            // Whole user and function tables are loaded, because the composite keys cannot serve
            // as IN values directly.
            Map<String, String> userInfos = keyNameData("JE_CORE_ENDUSER", "USERID", "USERNAME", null);
            Map<String, String> funcInfos = keyNameData("JE_CORE_FUNCINFO", "FUNCINFO_FUNCCODE", "FUNCINFO_FUNCNAME", null);
            for (String code : keys) {
                // The key is split at its last underscore, so FUNC_A_u1 gives function FUNC_A and
                // user u1, and the stored name becomes the function name, an underscore, and the
                // user name.
                String funcCode = code.substring(0, code.lastIndexOf("_"));
                String userId = code.substring(code.lastIndexOf("_") + 1);
                if (StringUtil.isNotEmpty(code)) {
                    keyNameMap.put(code, funcInfos.get(funcCode) + "_" + userInfos.get(userId));
                }
            }
            return keyNameMap;
        } else if("saasConfigCache".equalsIgnoreCase(cacheName)) {
            return keyNameData("JE_SAAS_YH", "JE_SAAS_YH_ID", "YH_GSMC", keys);
        }
        return Maps.newHashMap();
    }

    /**
     * Reads code and name pairs from a table. A null or empty key set drops the IN condition, and
     * the query then returns every row.
     */
    private Map<String, String> keyNameData(String tableCode, String codeField, String nameField, Set<String> keys) {
        List<DynaBean> lists= null;
        String whereSql="";
        if(keys!=null&&!keys.isEmpty()){
            // The IN list is built by ArrayUtils from the key set and limits the rows to the
            // requested codes.
            whereSql=" AND "+codeField +" in (" + ArrayUtils.buildStringInSqlByArray(ArrayUtils.getArray(keys)  ) + ")" ;
        }
        // Only the two needed columns are selected.
        lists = this.serviceTemplate.selectList(tableCode, whereSql ,codeField + "," + nameField);
        // The TreeSet, ordered by code, keeps the first row for each code and drops later
        // duplicates, so toMap below does not meet a repeated key.
        return lists.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(p -> p.getStr(codeField, "")))),
                        ArrayList::new)).stream().collect(Collectors.toMap(p -> p.getStr(codeField, ""), p -> p.getStr(nameField, "")));
    }

    @ResponseBody
    @RequestMapping("/getData")
    public void getData(MethodArgument param) {
        // Returns one cached value as the response body: the hash named by cacheName, field
        // cacheKey.
        HttpServletRequest request = param.getRequest();
        String key = request.getParameter("cacheName");
        String childKey = request.getParameter("cacheKey");
        // Both parameters are required; otherwise a failure JSON is written and Redis is not read.
        if(StringUtils.isEmpty(key) || StringUtils.isEmpty(childKey)){
            toWrite(jsonBuilder.returnFailureJson("\"参数错误\""), param.getRequest(), param.getResponse());
        }else{
            Object object=redisCache.hashGet(key,childKey);
            // String values are written unchanged, and any other value is serialised to JSON with
            // fastjson.
            if(object instanceof String){
                toWrite(object+"", param.getRequest(), param.getResponse());
            }else{
                toWrite(JSONObject.toJSONString(object), param.getRequest(), param.getResponse());
            }

        }
    }

    @ResponseBody
    @RequestMapping("/doRemove")
    public void removeCache(MethodArgument param) {
        // With only key set, the whole cache is cleared; with key and childKey set, one entry is
        // removed; with key missing, a failure JSON is written.
        HttpServletRequest request = param.getRequest();
        String key = request.getParameter("key");
        String childKey = request.getParameter("childKey");
        try{
            //全部清空
            if(StringUtils.isNotEmpty(key)&&StringUtils.isEmpty(childKey)){
                EhcacheManager.clearAllCache(key);
                toWrite(jsonBuilder.returnSuccessJson("\"清除["+key+"]成功\""), param.getRequest(), param.getResponse());
                //清理key
            }else if(StringUtils.isNotEmpty(key)&&StringUtils.isNotEmpty(childKey)){
                EhcacheManager.removeCacheWithNoZhId(key,childKey);
                toWrite(jsonBuilder.returnSuccessJson("\"清除["+key+"]["+childKey+"]成功\""), param.getRequest(), param.getResponse());
            }else{
                toWrite(jsonBuilder.returnFailureJson("\"参数错误\""), param.getRequest(), param.getResponse());
            }
        }catch (Exception e){
            throw new PlatformException("删除缓存失败,缓存【"+key+"】KEY:【"+childKey+"】",
                    PlatformExceptionEnum.JE_CORE_CACHE_ERROR,e);
        }
    }

    @ResponseBody
    @RequestMapping("/cleanDatas")
    public void cleanDatas(MethodArgument param) {
        // Passes dynaCache and the fragment CORE to EhcacheManager.removeLikeCache, then always
        // reports success.
        EhcacheManager.removeLikeCache("dynaCache","CORE");
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    @ResponseBody
    @RequestMapping("/reload")
    public void reload(MethodArgument param){
        // Rebuilds a cache chosen by key, then writes one success message. childKeys is a
        // comma-separated list, used only by the tableCache and saasConfigCache branches.
        HttpServletRequest request = param.getRequest();
        String key = request.getParameter("key");
        String childKeys = request.getParameter("childKeys");
        //表格
        if("tableCache".equalsIgnoreCase(key)&&StringUtil.isNotEmpty(childKeys)){
            String[] childKeyArr=childKeys.split(",");
            for (String childKey:childKeyArr){
                // Each table entry is removed before getResourceTable is called, so that call does
                // not find the old entry.
                TableCacheManager.removeCache(childKey);
                BeanUtils.getInstance().getResourceTable(childKey);
            }
            //配置缓存
        }else if(Lists.newArrayList("frontConfigCache","backConfigCache").contains(key)){
            sysConfigManager.doLoadUserConfigVariables();
            //系统参数缓存(用户已经配置的)
        }else if("configConfigCache".equalsIgnoreCase(key)){
            sysConfigManager.doLoadSysDocVariables();
            //系统参数备用
        }else if("sysConfigCache".equalsIgnoreCase(key)){
            sysConfigManager.doLoadSysConfigVariables();
            //账套级参数
        }else if("saasConfigCache".equalsIgnoreCase(key)&&StringUtil.isNotEmpty(childKeys)){
            String[] childKeyArr=childKeys.split(",");
            for (String childKey:childKeyArr){
                // Tenant config is reloaded once per listed tenant id.
                sysConfigManager.doLoadSaasConfig(childKey);
            }
        }else{
            // An unsupported key, or tableCache or saasConfigCache without childKeys, writes a
            // failure and returns before the success message.
            toWrite(jsonBuilder.returnFailureJson("\"暂不支持\""), param.getRequest(), param.getResponse());
            return;
        }
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }
}
