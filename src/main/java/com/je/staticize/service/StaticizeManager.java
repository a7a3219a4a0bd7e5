package com.je.staticize.service;

/**
 * 静态化信息（菜单、功能配置、权限）的缓存维护
 */
public interface StaticizeManager {

	/**
	 * 缓存用户的菜单静态信息
	 *
	 * @param userId    用户ID
	 * @param menuStr   菜单信息
	 * @param enMenuStr 英文菜单信息
	 */
	void doMenu(String userId, String menuStr, String enMenuStr);

	/**
	 * 清空功能所有相关的缓存，包括功能信息，权限信息等
	 *
	 * @param funcCodes 功能编码，逗号分隔
	 * @param allZh     是否所有租户
	 */
	void clearFuncAllStatize(String funcCodes, Boolean allZh);

	/**
	 * 清空功能相关的权限信息
	 *
	 * @param funcCodes 功能编码，逗号分隔
	 */
	void clearFuncPermStatize(String funcCodes);

	/**
	 * 清空用户的静态信息
	 *
	 * @param whereSql  用户条件，为空时清空所有用户
	 * @param userCache 是否清理用户缓存
	 */
	void clearUserStatize(String whereSql, Boolean userCache);

	/**
	 * 缓存功能的静态信息
	 *
	 * @param funcCode    功能编码
	 * @param funcValue   功能信息
	 * @param funcEnValue 英文功能信息
	 */
	void doFuncInfo(String funcCode, String funcValue, String funcEnValue);
}
