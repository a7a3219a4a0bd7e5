/*
 * Maintains the static caches behind menus, function info and permissions. doMenu and doFuncInfo
 * store JSON per user id or function code, with an _en suffix on the key for the English copy. The
 * clear methods evict entries by function code or by user, by exact key or through
 * removeLikeCache, and clearUserStatize first queries users to learn which ids to evict.
 */
package com.je.staticize.service;

import com.je.cache.service.MenuStaticizeCacheManager;
import com.je.cache.service.funcInfo.FuncInfoCacheManager;
import com.je.cache.service.funcInfo.FuncInfoSaasCacheManager;
import com.je.cache.service.funcInfo.FuncStaticizeCacheManager;
import com.je.cache.service.funcInfo.FuncUserPermCacheManager;
import com.je.cache.service.phone.ApkUserMenuCacheManager;
import com.je.cache.service.phone.AppFuncCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.cache.service.rbac.UserHomeCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("staticizeManager")
public class StaticizeManagerImpl implements StaticizeManager {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;

	@Override
	public void doMenu(String userId, String menuStr, String enMenuStr) {
		// Empty strings are skipped, so a call with one language empty keeps that language's
		// existing entry.
		if (StringUtil.isNotEmpty(menuStr)) {
			MenuStaticizeCacheManager.putCache(userId, menuStr);
		}
		if (StringUtil.isNotEmpty(enMenuStr)) {
			MenuStaticizeCacheManager.putCache(userId + "_en", enMenuStr);
		}
	}

	/**
	 * 清空功能所有相关的缓存，包括功能信息，权限信息等
	 * 
	 * @param funcCodes
	 * @param allZh
	 */
	@Override
	public void clearFuncAllStatize(String funcCodes, Boolean allZh) {
		if (StringUtil.isNotEmpty(funcCodes)) {
			// Function codes are comma-separated; each one is evicted from both the web and the
			// app caches.
			for (String funcCode : funcCodes.split(",")) {
				AppFuncInfoCacheManager.removeLikeCache(funcCode);
				AppFuncCacheManager.removeLikeCache(funcCode);
				AppFuncPermCacheManager.removeLikeCache(funcCode);
				FuncInfoCacheManager.removeCache(funcCode);
				FuncInfoSaasCacheManager.removeCache(funcCode);
				FuncStaticizeCacheManager.removeCache(funcCode);
				FuncUserPermCacheManager.removeLikeCache(funcCode);
			}
		}
	}

	/**
	 * 清空功能相关的权限信息
	 * 
	 * @param funcCodes
	 */
	@Override
	public void clearFuncPermStatize(String funcCodes) {
		if (StringUtil.isNotEmpty(funcCodes)) {
			for (String funcCode : funcCodes.split(",")) {
				FuncUserPermCacheManager.removeLikeCache(funcCode);
				AppFuncPermCacheManager.removeLikeCache(funcCode);
			}
		}
	}

	/**
	 * 清空静态信息
	 * 
	 * @param whereSql
	 * @param userCache
	 */
	@Override
	public void clearUserStatize(String whereSql, Boolean userCache) {
		// A non-empty whereSql selects users from JE_CORE_ENDUSER and evicts only their entries;
		// an empty one clears these caches for everyone.
		if (StringUtil.isNotEmpty(whereSql)) {
			List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", whereSql, "USERID,USERCODE");
			for (DynaBean user : users) {
				String userId = user.getStr("USERID");
				UserHomeCacheManager.removeCache(userId);
				MenuStaticizeCacheManager.removeCache(userId);
				// Both language keys of the menu cache are removed, for example u1 and u1_en.
				MenuStaticizeCacheManager.removeCache(userId + "_en");
				// 功能权限控制
				FuncUserPermCacheManager.removeLikeCache(userId);
				// 移动端
				ApkUserMenuCacheManager.removeLikeCache(userId);
				AppFuncPermCacheManager.removeLikeCache(userId);
			}
		} else {
			UserHomeCacheManager.clearAllCache();
			MenuStaticizeCacheManager.clearAllCache();
			// 清空功能权限
			FuncUserPermCacheManager.clearAllCache();
			// 移动端
			ApkUserMenuCacheManager.clearAllCache();
			AppFuncPermCacheManager.clearAllCache();
		}
	}

	@Override
	public void doFuncInfo(String funcCode, String funcValue, String funcEnValue) {
		// The default value is stored even when empty, unlike doMenu; the English copy is stored
		// only when non-empty.
		FuncStaticizeCacheManager.putCache(funcCode, funcValue);
		if (StringUtil.isNotEmpty(funcEnValue)) {
			FuncStaticizeCacheManager.putCache(funcCode + "_en", funcEnValue);
		}
	}
}
