/*
 * Manages the menu tree held in JE_CORE_MENU: it saves a new leaf with any missing ancestors,
 * reads the tree from the root or from a given node, moves a node under a new parent, and exports
 * chosen menus to an Excel sheet. Rows are read and written through the dynamic bean service. Tree
 * JSON comes from the template service, using a node template built from the table's columns. The
 * export walks menus recursively, one column further right per level, and merges cells so a parent
 * spans its children's rows.
 */
package com.je.menu.service;

import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import com.je.core.constants.doc.JEFileType;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.FileOperation;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.document.util.JeFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("menuManager")
public class MenuManagerImpl implements MenuManager {
	private static Logger logger = LoggerFactory.getLogger(MenuManagerImpl.class);
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private JeFileManager jeFileManager;

	@Override
	public void doSaveMenuInfo(JSONObject itemInfo, JSONArray menuInfo) {
		// Holds the id of the last resolved node on the path, so each inserted node hangs under
		// the one before it; it stays empty until the path yields an id.
		String parentId = "";
		for (int i = 0; i < menuInfo.size(); i++) {
			JSONObject treeNode = menuInfo.getJSONObject(i);
			String itemId = treeNode.getString("id");
			if (StringUtil.isNotEmpty(itemId)) {
				// A "root" entry leaves parentId unchanged, while "null" marks a node that does
				// not exist yet and must be inserted.
				if ("root".equalsIgnoreCase(itemId) || "null".equalsIgnoreCase(itemId)) {
					if ("null".equalsIgnoreCase(itemId)) {
						DynaBean menu = new DynaBean("JE_CORE_MENU", false);
						menu.set("$PK_CODE$", "JE_CORE_MENU_ID");
						menu.set("MENU_MENUNAME", treeNode.getString("text"));
						menu.set("SY_LAYER", treeNode.getInt("depth"));
						// Depth 1 becomes a ROOT node and anything deeper becomes GENERAL.
						if (1 == menu.getInt("SY_LAYER")) {
							menu.set("SY_NODETYPE", "ROOT");
						} else {
							menu.set("SY_NODETYPE", "GENERAL");
						}
						menu.set("SY_PARENT", parentId);
						menu = serviceTemplate.insert(menu);
						// The generated key becomes the parent of the next entry, e.g. a path
						// [root, null A, null B] inserts A under the empty parent, B under A, and
						// then the leaf under B.
						parentId = menu.getStr("JE_CORE_MENU_ID");
					}
				} else {
					parentId = itemId;
				}
			}
		}

		DynaBean item = new DynaBean("JE_CORE_MENU", false);
		item.set("$PK_CODE$", "JE_CORE_MENU_ID");
		// The leaf's layer is the path length, so a path of three entries gives layer 3.
		item.set("SY_LAYER", menuInfo.size());
		item.set("SY_NODETYPE", "LEAF");
		item.set("MENU_NODEINFO", itemInfo.getString("nodeInfo"));
		item.set("MENU_NODEINFOTYPE", itemInfo.getString("nodeInfoType"));
		item.set("SY_PARENT", parentId);
		item.set("MENU_MENUNAME", itemInfo.getString("text"));
		serviceTemplate.insert(item);

		Map<String, String> updateInfo = new HashMap<String, String>();
		updateInfo.put("status", "1");
		updateInfo.put("code", "");
		// Marks the source XML entry as handled by setting status to 1 and clearing code.
		FileOperation.updateXmlInfo(itemInfo.getString("xmlPath"), updateInfo);
	}

	@Override
	public List<List<JSONTreeNode>> getMenuRoot(QueryInfo queryInfo) {
		List<List<JSONTreeNode>> menuList = new ArrayList<List<JSONTreeNode>>();
		StringBuffer whereSql = new StringBuffer();
		whereSql.append(" and SY_NODETYPE='ROOT'");
		if (null != queryInfo) {
			// The extra SQL is appended directly after the ROOT filter, so it must start with its
			// own conjunction; the result holds at most one list and is empty when no root
			// matches.
			whereSql.append(queryInfo.getWhereSql());
		}
		DynaBean root = serviceTemplate.selectOne("JE_CORE_MENU", whereSql.toString());
		DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_MENU");
		List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
		JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
		if (root != null) {
			List<JSONTreeNode> jsonRootList = pcServiceTemplate.getJsonTreeNodeList(root.getStr("JE_CORE_MENU_ID"), "JE_CORE_MENU", template);
			menuList.add(jsonRootList);
		}
		return menuList;
	}

	@Override
	public JSONTreeNode getMenuTreeByMenuId(String menuId) {
		if (StringUtil.isEmpty(menuId)) {
			// An empty id falls back to "ROOT" as the starting id of the tree.
			menuId = "ROOT";
		}
		DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_MENU");
		List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
		JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
		List<JSONTreeNode> children = pcServiceTemplate.getJsonTreeNodeList(menuId, "JE_CORE_MENU", template);
		JSONTreeNode root = pcServiceTemplate.buildJSONNewTree(children, menuId);
		return root;
	}

	@Override
	public DynaBean doUpdateTree(DynaBean menu) {
		DynaBean m = null;
		// Both the id and the new parent are required; otherwise the call logs and returns null,
		// and it also returns null when no row has that id. Only SY_PARENT is changed.
		if (null != menu && StringUtils.isNotEmpty(menu.getStr("JE_CORE_MENU_ID")) && StringUtils.isNotEmpty(menu.getStr("SY_PARENT"))) {
			m = serviceTemplate.selectOneByPk("JE_CORE_MENU", menu.getStr("JE_CORE_MENU_ID"));
			if (null != m) {
				m.set("SY_PARENT", menu.getStr("SY_PARENT"));
				m = serviceTemplate.update(m);
			}
		} else {
			logger.error("menu, menuId, parentId is null!");
		}
		return m;
	}
	
	/**
	 * 导出系统菜单
	 */
	@Override
	public String expSysExcel(String moduleIds) {
		//查出选中的菜单
		List<String> menuIds = new ArrayList<String>();
		// Ids that match no menu are dropped; if none remain, no query runs and the sheet is
		// written with no menus.
		for (String moduleId : moduleIds.split(",")) {
			DynaBean found = serviceTemplate.selectOneByPk("JE_CORE_MENU", moduleId);
			if (found != null) {
				menuIds.add(found.getStr("JE_CORE_MENU_ID"));
			}
		}
		// Only enabled menus (SY_STATUS 1) are exported, in SY_ORDERINDEX order.
		List<DynaBean> menus = menuIds.isEmpty() ? new ArrayList<DynaBean>() : serviceTemplate.selectList("JE_CORE_MENU", " AND SY_STATUS='1' AND JE_CORE_MENU_ID IN ("+StringUtil.buildArrayToString(menuIds.toArray(new String[0]))+")  ORDER BY SY_ORDERINDEX");
		//设置初始行
		int startRow=1;
		String filePath="/JE/data/upload/menu/JEPAAS_MENU.xls";
		jeFileManager.createFolder("/JE/data/upload/menu",JEFileType.PLATFORM);
		// The fixed file name is deleted first, so each export replaces the previous one.
		jeFileManager.deleteFile(filePath,JEFileType.PLATFORM);
		ExcelWriter writer=ExcelUtil.getWriter(JeFileUtil.webrootAbsPath+filePath);
		for(DynaBean menu:menus) {
			int startColumn=0;
			int firstRow=startRow;
			// writeExcel returns the last row of this menu's block; a merge happens only when the
			// block spans three or more rows, and the increment below moves on to the next free
			// row.
			startRow=writeExcel(menu,writer,startRow,startColumn);
			if( startRow-firstRow>1) {
				writer.merge(firstRow, startRow, startColumn, startColumn, menu.getStr("MENU_MENUNAME"), false);
			}
			startRow++;
		}
		writer.close();
		return filePath;
	}


	/**
	 * 递归写入Excel
	 * @param menu
	 * @param writer
	 * @param startRow
	 * @param startColumn
	 */
	private int writeExcel(DynaBean menu,ExcelWriter writer,int startRow,int startColumn) {
		//写入菜单名称
		writer.writeCellValue(startColumn, startRow, menu.getStr("MENU_MENUNAME"));
		//当前菜单如果是模块的情况
		if("MT".equals(menu.getStr("MENU_NODEINFOTYPE"))) {
			// For a module menu, MENU_NODEINFO holds the function code; if no function matches,
			// only the name row is written.
			DynaBean funcInfo=serviceTemplate.selectOne("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE='"+menu.getStr("MENU_NODEINFO")+"'");
			if(funcInfo==null) {
				return startRow;
			}
			//查询出当前功能可用的功能按钮
			List<DynaBean> buttons=serviceTemplate.selectList("JE_CORE_RESOURCEBUTTON", " AND RESOURCEBUTTON_DISABLED!='1' AND RESOURCEBUTTON_FUNCINFO_ID='"+funcInfo.getStr("JE_CORE_FUNCINFO_ID")+"' ORDER BY SY_ORDERINDEX");
			// The query entry shares the name's row, and kept buttons follow one per row below it
			// in the next column.
			writer.writeCellValue(startColumn+1, startRow, "查询");
			startRow++;
			for(DynaBean button:buttons) {
				//过滤掉不需要导出的按钮
				if(ArrayUtils.contains(new String[] {"gridRemoveBtn","formBackBtn","gridUpdateBtn"}, button.getStr("RESOURCEBUTTON_CODE"))) {
					continue;
				}
				// Each label is the button name followed by a form or list marker chosen from
				// RESOURCEBUTTON_TYPE.
				writer.writeCellValue(startColumn+1, startRow, button.getStr("RESOURCEBUTTON_NAME")+"->"+("FORM".equals(button.getStr("RESOURCEBUTTON_TYPE"))?"表单":"列表"));
				startRow++;
			}
			//按钮写完开始写关联功能
			List<DynaBean> childs=serviceTemplate.selectList("JE_CORE_FUNCRELATION", " AND FUNCRELATION_FUNCINFO_ID='"+funcInfo.getStr("JE_CORE_FUNCINFO_ID")+"' ORDER BY SY_ORDERINDEX");
			for(DynaBean child:childs) {
				// Each related function's name goes in the next column on its first row, and its
				// query entry and buttons go one column further right.
				writer.writeCellValue(startColumn+1, startRow, child.getStr("FUNCRELATION_NAME"));
				//查出关联功能的按钮
				List<DynaBean> btns=serviceTemplate.selectList("JE_CORE_RESOURCEBUTTON", " AND RESOURCEBUTTON_DISABLED!='1' AND RESOURCEBUTTON_FUNCINFO_ID='"+child.getStr("FUNCRELATION_FUNCID")+"' ORDER BY SY_ORDERINDEX");
				int childFirstRow=startRow;
				//先写一个查询
				writer.writeCellValue(startColumn+1+1, startRow, "查询");
				startRow++;
				//开始写入关联功能下的按钮
				for(DynaBean btn:btns) {
					//过滤掉不需要的按钮
					if(ArrayUtils.contains(new String[] {"gridRemoveBtn","formBackBtn","gridUpdateBtn"}, btn.getStr("RESOURCEBUTTON_CODE"))) {
						continue;
					}
					writer.writeCellValue(startColumn+1+1, startRow, btn.getStr("RESOURCEBUTTON_NAME")+"->"+("FORM".equals(btn.getStr("RESOURCEBUTTON_TYPE"))?"表单":"列表"));
					startRow++;
				}
				if(btns.size()>0) {
					// Steps back to the relation's last button row so the merge covers exactly its
					// rows; the increment below then moves to the next free row.
					startRow--;
					if( startRow-childFirstRow>1) {
						writer.merge(childFirstRow, startRow, startColumn+1, startColumn+1, child.getStr("FUNCRELATION_NAME"), false);
					}
				}
				startRow++;
			}
			//有按钮或关联功能时回退到最后写入的行
			if(childs.size()>0||buttons.size()>0) {
				// Steps back so the method returns the last written row rather than the next free
				// one, the same rule the callers rely on.
				startRow--;
			}
		}else {
			//开始遍历下级菜单
			List<DynaBean> menus=serviceTemplate.selectList("JE_CORE_MENU", "  AND SY_STATUS='1' AND SY_PARENT='"+menu.getStr("JE_CORE_MENU_ID")+"' ORDER BY SY_ORDERINDEX");
			for(DynaBean m:menus) {
				int firstRow=startRow;
				// E.g. a child module at row 4 with two kept buttons and no relations writes rows
				// 4 to 6 and returns 6, so 6 - 4 > 1 merges rows 4 to 6 in its column.
				startRow=writeExcel(m,writer,startRow,startColumn+1);
				if(startRow-firstRow>1) {
					writer.merge(firstRow, startRow, startColumn+1, startColumn+1, m.getStr("MENU_MENUNAME"), false);
				}
				startRow++;
			}
			if(menus.size()>0) {
				startRow--;
			}
		}
		return startRow;
	}

	@Override
	public DynaBean getMenuById(String menuId) {
		// A plain primary-key lookup with no status filter, unlike the export queries.
		DynaBean menu=serviceTemplate.selectOneByPk("JE_CORE_MENU", menuId);
		return menu;
	}
}
