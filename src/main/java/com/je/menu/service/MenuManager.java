/*
 * Declares the menu service contract: menu trees come back as JSONTreeNode values, single menus as
 * DynaBean records, saving takes JSON input, and export yields a file path.
 */
package com.je.menu.service;

import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public interface MenuManager {
	/**
	 * 根据菜单Id获取对应子目录树
	 * 
	 * @param menuId
	 *            --目录Id
	 * 
	 */
	public JSONTreeNode getMenuTreeByMenuId(String menuId);

	/**
	 * Takes a JSONObject for the item and a JSONArray of menu entries, and returns nothing.
	 */
	public void doSaveMenuInfo(JSONObject itemInfo, JSONArray menuInfo);

	/**
	 * 获取根菜单树
	 * 
	 * 
	 */
	public List<List<JSONTreeNode>> getMenuRoot(QueryInfo queryInfo);
	
	
	/**
	 * 根据主键获取菜单
	 */
	public DynaBean getMenuById(String menuId);
	
	public DynaBean doUpdateTree(DynaBean menu);
	/**
	 * 导出选中的系统菜单
	 * @param moduleIdStr
	 * @return 导出文件路径
	 */
	public String expSysExcel(String moduleIdStr);
}
