/*
 * Exposes HTTP endpoints that read and change named caches through the static methods of
 * EhcacheManager. Every endpoint first compares its sec parameter with the security constant and
 * returns an error text if it is empty or different. It then checks that each required parameter
 * is non-empty, and on failure returns a message that echoes the received values. Only after both
 * checks does it call EhcacheManager. Write endpoints return a plain text message, read endpoints
 * return the result serialized by fastjson, and the class keeps no state apart from the constant.
 */
package com.je.cache.controller;

import com.alibaba.fastjson.JSON;
import com.je.cache.service.EhcacheManager;
import com.je.core.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/je/mycache")
public class MyCacheTestController {

    /**
     * Every endpoint's sec parameter must equal this value exactly before anything else runs.
     */
    private static final String security = "CACHE_SECRET_PLACEHOLDER";

    /**
     * Spring binds the simple String arguments from request parameters of the same names, so a
     * missing parameter arrives as null and fails the emptiness checks.
     */
    @RequestMapping(value = "/putCache")
    public String putCache(String sec,String cacheName, String key, String value){
        // The secret check comes before the parameter check, so without the right sec the reply
        // never echoes the submitted parameters.
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName) || StringUtil.isEmpty(key) || StringUtil.isEmpty(value)) {
            return String.format("参数异常cacheName:%s,key:%s,value:%s", cacheName, key, value);
        }

        EhcacheManager.putCache(cacheName, key, value);
        return String.format("在[%s]中添加了key:[%s]:value:[%s]的信息", cacheName, key, value);
    }

    @RequestMapping(value = "/putCacheZhId")
    public String putCacheZhId(String sec,String cacheName, String key, String value,String zhId){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName) || StringUtil.isEmpty(key) || StringUtil.isEmpty(value)|| StringUtil.isEmpty(zhId)) {
            return String.format("参数异常cacheName:%s,key:%s,value:%s,zhId:%s", cacheName, key, value,zhId);
        }

        EhcacheManager.putCache(cacheName, key, value,zhId);
        // The confirmation names the cache, key and value but leaves out zhId.
        return String.format("在[%s]中添加了key:[%s]:value:[%s]的信息", cacheName, key, value);
    }

    @RequestMapping(value = "/removeCache")
    public String removeCache(String sec,String cacheName, String key){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName) || StringUtil.isEmpty(key)) {
            return String.format("参数异常cacheName:%s,key:%s", cacheName, key);
        }

        EhcacheManager.removeCache(cacheName, key);
        // The reply notes that the value spliced in when no user is logged in is SYSTEM.
        return String.format("操作成功,注意如果没有用户登录，那么自动拼接进去的为%s","SYSTEM");
    }

    @RequestMapping(value = "/clearAllCache")
    public String clearAllCache(String sec,String cacheName){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName)) {
            return String.format("参数异常cacheName:%s", cacheName);
        }

        EhcacheManager.clearAllCache(cacheName);
        return String.format("操作成功");
    }

    @RequestMapping(value = "/removeLikeCache")
    public String removeLikeCache(String sec,String cacheName, String key){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName) || StringUtil.isEmpty(key)) {
            return String.format("参数异常cacheName:%s,key:%s", cacheName, key);
        }

        // The key is passed to removeLikeCache unchanged.
        EhcacheManager.removeLikeCache(cacheName, key);
        return String.format("操作成功");
    }

    @RequestMapping(value = "/removeCacheZhId")
    public String removeCacheZhId(String sec,String cacheName, String key,String zhId){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName) || StringUtil.isEmpty(key)|| StringUtil.isEmpty(zhId)) {
            return String.format("参数异常cacheName:%s,key:%s,zhId:%s", cacheName, key,zhId);
        }

        // Same as removeCache above, but the tenant id is passed explicitly as a third argument.
        EhcacheManager.removeCache(cacheName, key,zhId);
        return String.format("操作成功");
    }

    /**
     * 是否是所有租户,allZh 1 表示所有租户 其他 其他租户
     * @param allZh  1 表示所有租户 其他 其他租户
     */
    @RequestMapping(value = "/removeCacheAllZh")
    public String removeCacheAllZh(String sec,String cacheName, String key,String allZh){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        // The error message labels allZh as zhId.
        if (StringUtil.isEmpty(cacheName) || StringUtil.isEmpty(key)|| StringUtil.isEmpty(allZh)) {
            return String.format("参数异常cacheName:%s,key:%s,zhId:%s", cacheName, key,allZh);
        }

        // Only the exact string "1" selects true; any other non-empty value, such as "0" or "yes",
        // selects false.
        if("1".equals(allZh)){
            EhcacheManager.removeCache(cacheName, key,true);
        }else{
            EhcacheManager.removeCache(cacheName, key,false);
        }
        return String.format("操作成功");
    }

    @RequestMapping(value = "/removeCacheWithNoZhId")
    public String removeCacheWithNoZhId(String sec,String cacheName, String key){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName) || StringUtil.isEmpty(key)) {
            return String.format("参数异常cacheName:%s,key:%s", cacheName, key);
        }

        EhcacheManager.removeCacheWithNoZhId(cacheName, key);
        return String.format("操作成功");
    }

    @RequestMapping(value = "/getKeys")
    public String getKeys(String sec,String cacheName){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }
        if (StringUtil.isEmpty(cacheName)) {
            return String.format("参数异常cacheName:%s", cacheName);
        }
        // The raw list is serialized without any success wrapper.
        List list = EhcacheManager.getKeys(cacheName);
        return JSON.toJSONString(list);
    }

    @RequestMapping(value = "/getAllCache")
    public String getAllCache(String sec,String cacheName){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }
        if (StringUtil.isEmpty(cacheName)) {
            return String.format("参数异常cacheName:%s", cacheName);
        }
        // The map from EhcacheManager is serialized as is, so its keys become JSON property names.
        Map<String, Object> map = EhcacheManager.getAllCache(cacheName);


        return JSON.toJSONString(map);
    }

    @RequestMapping(value = "/getOneValue")
    public String getOneValue(String sec,String cacheName,String key){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }
        if (StringUtil.isEmpty(cacheName)||StringUtil.isEmpty(key)) {
            return String.format("参数异常cacheName:%s,key:%s", cacheName,key);
        }
        // The first argument "1" selects the lookup for this endpoint, and getTwoValue passes "2"
        // instead; an empty result here returns a text message.
        Object object = EhcacheManager.getTestCacheValue("1",cacheName,key);
        if(null==object){
            return "内容为空";
        }
        return JSON.toJSONString(object);
    }

    @RequestMapping(value = "/getTwoValue")
    public String getTwoValue(String sec,String cacheName,String key){
        if(StringUtil.isEmpty(sec)||!security.equals(sec)){
            return "秘钥错误";
        }

        if (StringUtil.isEmpty(cacheName)||StringUtil.isEmpty(key)) {
            return String.format("参数异常cacheName:%s,key:%s", cacheName,key);
        }
        Object object = EhcacheManager.getTestCacheValue("2",cacheName,key);
        // Unlike getOneValue, a missing value returns null instead of a message.
        if(null==object){
            return null;
        }
        return JSON.toJSONString(object);
    }

}
