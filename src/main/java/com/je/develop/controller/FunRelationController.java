/*
 * Serves the HTTP endpoints that manage a function's sub-function relations: saving one relation,
 * importing relations in bulk from existing function records, updating a list, and removing
 * relations. Save and import first reject a child function code that is already a child in another
 * relation or is referenced by a menu entry of type MT. Only then do they insert the relation and
 * call doChildByTable, which derives association-field rows linking the child table to the parent
 * function's table. Every value placed in a hand-built query string first goes through escapeSql.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.service.PermissionManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/develop/funRelation")
public class FunRelationController extends AbstractDynaController {

	/**
	 * Writes failure JSON at the first conflict and stops, so the relation check is reported ahead
	 * of the menu check. Only when both checks pass is the record numbered, saved, given
	 * association fields and linked into the children tree.
	 */
	@Override
	@RequestMapping(value = "/doSave", method = RequestMethod.POST,
			produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doSave(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		DynaBean dynaBean = param.getDynaBean();
		String codeGenFieldInfo = param.getCodeGenFieldInfo();
		String funcCode = param.getFuncCode();

		//处理创建更新信息
		serviceTemplate.buildModelCreateInfo(dynaBean);

		String funcChildCode = dynaBean.getStr("FUNCRELATION_CODE");

		String error = "";
		//如果当前添加的是一个子功能，并且这个子功能出现在功能表中，则不允许添加
		List<DynaBean> funcChilds = serviceTemplate.selectList("JE_CORE_FUNCRELATION"
				," AND FUNCRELATION_CODE='"+escapeSql(funcChildCode)+"'");
		// Only the first matching relation is used to name the owning function. For example, if
		// code X is already a child of function A, the message names A.
		if(funcChilds.size()>0){
			DynaBean mainFunc = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcChilds.get(0).getStr("FUNCRELATION_FUNCINFO_ID"));
			error = "子功能编码【"+funcChildCode+"】已在功能【"+mainFunc.getStr("FUNCINFO_FUNCNAME")+"】中是子功能，无法重复添加!";
		}
		if(StringUtil.isNotEmpty(error)){
			toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), request, response);
			return;
		}
		List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", " AND MENU_NODEINFO='"+escapeSql(funcChildCode)+"' AND MENU_NODEINFOTYPE='MT'");
		if(menus.size()>0){
			error = "功能【"+funcChildCode+"】已在菜单【"+menus.get(0).getStr("MENU_MENUNAME")+"】中引用，无法重复添加!";
		}
		if(StringUtil.isNotEmpty(error)){
			toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), request, response);
			return;
		}
		// Code generation runs only when the request carries field info for it. It runs before the
		// save so that the generated value is stored with the record.
		if(StringUtil.isNotEmpty(codeGenFieldInfo)) {
			dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
		}

		DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
		// Association fields are built only for these status values. Any other status skips
		// doChildByTable but still goes through doChildrenTree.
		if(ArrayUtils.contains(new String[]{"func","tree","view","childfuncfield","procedure","iditprocedure","sql"},inserted.getStr("SY_STATUS"))) {
			doChildByTable(inserted);
		}
		dynaBeanTemplate.doChildrenTree(inserted, funcCode);

		String strData = jsonBuilder.toJson(inserted);
		toWrite(jsonBuilder.returnSuccessJson(strData), request, response);

		serviceTemplate.buildModelCreateInfo(dynaBean);
	}
	
	/**
	 * Reports how many records the template updated from strData. For example, three changed rows
	 * give the message "3条记录被更新!".
	 */
	@Override
	@RequestMapping(value = "/doUpdateList", method = RequestMethod.POST,
			produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doUpdateList(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		DynaBean dynaBean = param.getDynaBean();
		String tableCode = param.getTableCode();
		String strData = param.getStrData();

		List<DynaBean> updateList = dynaBeanTemplate.doUpdateList(dynaBean, strData);
		toWrite(jsonBuilder.returnSuccessJson("\"" + updateList.size() + "条记录被更新!\""), request, response);
	}

	/**
	 * 保存业务数据
	 *
	 * @param param 封装参数
	 */
	@RequestMapping(value = "/insertAny", method = RequestMethod.POST,
			produces = {"application/json; charset=utf-8"})
	@ResponseBody
	public void insertAny(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		DynaBean dynaBean = param.getDynaBean();
		//功能编码唯一性校验
		DynaBean funInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " and FUNCINFO_FUNCCODE='" + escapeSql(dynaBean.getStr("FUNCRELATION_CODE")) + "'");
		// A non-null match means a function with this code already exists, so nothing is saved and
		// failure JSON is returned.
		if(funInfo != null){
			toWrite(jsonBuilder.returnFailureJson("\"功能编码重复\""), request, response);
			return;
		}

		dynaManager.doSave(param);
		//返回成功标志
		toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"添加成功\""), request, response);
	}

	@Autowired
	private PermissionManager permissionManager;
	/**
	 * Permission and association-field cleanup runs only when ids is non-empty, and it happens
	 * before dynaManager removes the relation rows. ids is comma-separated; each part is escaped
	 * and joined into the IN clause.
	 */
	@Override
	@RequestMapping(value="/doRemove",method = RequestMethod.POST,
			produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doRemove(MethodArgument param) {
		String ids = param.getIds();
		if(StringUtil.isNotEmpty(ids)){
			//清除子功能授权信息
			permissionManager.clearPermData("SUB_FUNC",ids,false);
			//清除子功能匹配字段
			pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FUNCRELAT_ID IN ("+ StringUtil.buildArrayToString(escapeSql(ids.split(",")))+")");
		}
		dynaManager.doRemove(param);
	}
	
	@RequestMapping(value = "/doImpl", method = RequestMethod.POST,
			produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doImpl(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		try {
			String ids = param.getIds();
			DynaBean dynaBean = param.getDynaBean();
			if (StringUtils.isNotEmpty(ids)) {
				List<DynaBean> funcInfos = serviceTemplate.selectList("JE_CORE_FUNCINFO"," AND JE_CORE_FUNCINFO_ID IN ("+StringUtil.buildArrayToString(escapeSql(ids.split(",")))+")");
				//如果当前添加的是一个子功能，并且这个子功能出现在功能表中，则不允许添加
				String error = "";
				for(DynaBean funcInfo:funcInfos){
					List<DynaBean> funcChilds = serviceTemplate.selectList("JE_CORE_FUNCRELATION", " AND FUNCRELATION_CODE='"+escapeSql(funcInfo.getStr("FUNCINFO_FUNCCODE"))+"'");
					if(funcChilds.size()>0){
						DynaBean mainFunc = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcChilds.get(0).getStr("FUNCRELATION_FUNCINFO_ID"));
						error = "功能【"+funcInfo.getStr("FUNCINFO_FUNCNAME")+"】已在功能【"+mainFunc.getStr("FUNCINFO_FUNCNAME")+"】中是子功能，无法重复添加!";
						break;
					}
					List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", " AND MENU_NODEINFO='"+escapeSql(funcInfo.getStr("FUNCINFO_FUNCCODE"))+"' AND MENU_NODEINFOTYPE='MT'");
					if(menus.size()>0){
						error = "功能【"+funcInfo.getStr("FUNCINFO_FUNCNAME")+"】已在菜单【"+menus.get(0).getStr("MENU_MENUNAME")+"】中引用，无法重复添加!";
						break;
					}
				}
				if(StringUtil.isNotEmpty(error)){
					toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), request, response);
					return;
				}
				// Each new relation points at the imported function as the child and at the
				// request's FUNCRELATION_FUNCINFO_ID as the parent.
				for(DynaBean funcInfo:funcInfos){
					DynaBean funcRelation=new DynaBean("JE_CORE_FUNCRELATION",false);
					funcRelation.set("$PK_CODE$","JE_CORE_FUNCRELATION_ID");
					funcRelation.set("FUNCRELATION_NAME",funcInfo.getStr("FUNCINFO_FUNCNAME"));
					funcRelation.set("FUNCRELATION_CODE",funcInfo.getStr("FUNCINFO_FUNCCODE"));
					funcRelation.set("FUNCRELATION_FUNCID",funcInfo.getStr("JE_CORE_FUNCINFO_ID"));
					funcRelation.set("FUNCRELATION_ENABLED","1");
					funcRelation.set("FUNCRELATION_COPY","1");
					funcRelation.set("FUNCRELATION_ENTITYNAME","");
					funcRelation.set("FUNCRELATION_TABLENAME",funcInfo.getStr("FUNCINFO_TABLENAME"));
					funcRelation.set("FUNCRELATION_FUNCINFO_ID",dynaBean.getStr("FUNCRELATION_FUNCINFO_ID"));
					// Functions of type tree get status tree; every other type gets func. Both
					// statuses lead to association fields below.
					if("tree".equals(funcInfo.getStr("FUNCINFO_FUNCTYPE"))){
						funcRelation.set("SY_STATUS","tree");
					}else{
						funcRelation.set("SY_STATUS","func");
					}
					
					//处理创建更新信息
					serviceTemplate.buildModelCreateInfo(funcRelation);
					DynaBean inserted = serviceTemplate.insert(funcRelation);
					//新功能如果以表为根基，则处理好表对应的关联字段
					doChildByTable(inserted);
				}
				
				toWrite(jsonBuilder.returnSuccessJson("\"导入成功!\""), request, response);
			} else {
				toWrite(jsonBuilder.returnFailureJson("\"传入信息失败!\""), request, response);
			}
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("\"导入出错，出错信息：" + e.getMessage() + "\""), request, response);
		}
	}
	
	/**
	 * 构造该功能的关联字段
	 * @param inserted
	 */
	private void doChildByTable(DynaBean inserted){
		DynaBean parentFunc = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", inserted.getStr("FUNCRELATION_FUNCINFO_ID"));
		String parentTableCode = parentFunc.getStr("FUNCINFO_TABLENAME");
		//子功能表名
		String childTableCode = inserted.getStr("FUNCRELATION_TABLENAME");
		//子表外键对应主功能信息
		List<DynaBean> keys = serviceTemplate.selectList("JE_CORE_TABLEKEY"," AND TABLEKEY_TABLECODE='"+escapeSql(childTableCode)+"' AND TABLEKEY_LINKTABLE='"+escapeSql(parentTableCode)
				+"' AND TABLEKEY_TYPE='Foreign' AND TABLEKEY_ISCREATE='1'");
		//子功能表特殊字段和主功能信息
		String sql="";
		// Outside Oracle, empty strings are excluded as well as nulls. Oracle stores an empty
		// string as NULL, so IS NOT NULL alone covers both there.
		if(!"ORACLE".equals(PCDaoTemplateImpl.DBNAME)) {
			sql = " AND TABLECOLUMN_CHILDCONFIG!='' AND TABLECOLUMN_CHILDCONFIG IS NOT NULL";
		}
		else{
			sql = " AND TABLECOLUMN_CHILDCONFIG IS NOT NULL";
		}
		List<DynaBean> columns = serviceTemplate.selectList("JE_CORE_TABLECOLUMN","AND TABLECOLUMN_TABLECODE='"+escapeSql(childTableCode)+"'"+sql);

		String foreignKey = "";
		for(DynaBean key : keys){
			DynaBean assField = new DynaBean("JE_CORE_ASSOCIATIONFIELD",false);
			assField.set("$PK_CODE$","JE_CORE_ASSOCIATIONFIELD_ID");
			assField.set("ASSOCIATIONFIELD_FUNCRELAT_ID",inserted.getStr("JE_CORE_FUNCRELATION_ID"));
			assField.set("ASSOCIATIONFIELD_FID",inserted.getStr("FUNCRELATION_FUNCINFO_ID"));
			assField.set("ASSOCIATIONFIELD_PID",inserted.getStr("FUNCRELATION_FUNCID"));
			assField.set("ASSOCIATIONFIELD_WHERECON","1");
			assField.set("ASSOCIATIONFIELD_TRANSMIT","1");
			assField.set("ASSOCIATIONFIELD_HARD","0");
			assField.set("ASSOCIATIONFIELD_DELCHILD","1");
			assField.set("ASSOCIATIONFIELD_CASCADEUPDATE","1");
			assField.set("ASSOCIATIONFIELD_ASSOCIATION","=");
			assField.set("ASSOCIATIONFIELD_CHIFIELDCODE",key.getStr("TABLEKEY_COLUMNCODE"));
			assField.set("ASSOCIATIONFIELD_CHIFIELDNAME","外键");
			assField.set("ASSOCIATIONFIELD_PRIFIELDCODE",key.getStr("TABLEKEY_LINECOLUMNCODE"));
			// Keeps only the parent column of the last key processed. The column loop uses it to
			// skip a duplicate of that link.
			foreignKey = key.getStr("TABLEKEY_LINECOLUMNCODE");
			assField.set("ASSOCIATIONFIELD_PRIFIELDNAME","主键ID");
			//处理创建更新信息
			serviceTemplate.buildModelCreateInfo(assField);
			serviceTemplate.insert(assField);
		}
		//取这些特殊字段中包含主功能信息的字段
		for(DynaBean column : columns){
			String childConfig = column.getStr("TABLECOLUMN_CHILDCONFIG");
			// A config such as "PARENT_T,PARENT_ID", with PARENT_T as the parent table, yields a
			// row mapping this column to PARENT_ID. A value with one part, three parts or another
			// table name is ignored.
			String[] childArray = childConfig.split(",");
			//主功能对应的主键字段编码
			if(childArray.length==2 && parentTableCode.equals(childArray[0]) && StringUtil.isNotEmpty(childArray[1])){
				//如果特殊字段包含外键用的主功能主键字段则不再处理
				if (foreignKey.equals(childArray[1])) {
					// Skipped because that parent column is already linked through the foreign-key
					// row.
					continue;
				}
				DynaBean parentColumn = serviceTemplate.selectOne("JE_CORE_TABLECOLUMN", "AND TABLECOLUMN_TABLECODE='"+escapeSql(parentTableCode)+"' AND TABLECOLUMN_CODE='"+escapeSql(childArray[1])+"'");
				DynaBean assField = new DynaBean("JE_CORE_ASSOCIATIONFIELD",false);
				assField.set("$PK_CODE$","JE_CORE_ASSOCIATIONFIELD_ID");
				assField.set("ASSOCIATIONFIELD_FUNCRELAT_ID",inserted.getStr("JE_CORE_FUNCRELATION_ID"));
				assField.set("ASSOCIATIONFIELD_FID",inserted.getStr("FUNCRELATION_FUNCINFO_ID"));
				assField.set("ASSOCIATIONFIELD_PID",inserted.getStr("FUNCRELATION_FUNCID"));
				assField.set("ASSOCIATIONFIELD_WHERECON","0");
				assField.set("ASSOCIATIONFIELD_TRANSMIT","1");
				assField.set("ASSOCIATIONFIELD_HARD","0");
				assField.set("ASSOCIATIONFIELD_DELCHILD","0");
				assField.set("ASSOCIATIONFIELD_CASCADEUPDATE","0");
				assField.set("ASSOCIATIONFIELD_ASSOCIATION","no");
				assField.set("ASSOCIATIONFIELD_CHIFIELDCODE",column.getStr("TABLECOLUMN_CODE"));
				assField.set("ASSOCIATIONFIELD_CHIFIELDNAME",column.getStr("TABLECOLUMN_NAME"));
				assField.set("ASSOCIATIONFIELD_PRIFIELDCODE",parentColumn.getStr("TABLECOLUMN_CODE"));
				assField.set("ASSOCIATIONFIELD_PRIFIELDNAME",parentColumn.getStr("TABLECOLUMN_NAME"));
				//处理创建更新信息
				serviceTemplate.buildModelCreateInfo(assField);
				serviceTemplate.insert(assField);
			}
		}
	}

	/**
	 * Doubles single quotes and, unless the database is Oracle, also doubles backslashes. For
	 * example, O'B\x becomes O''B\\x. A null value is returned as null.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		String escaped = value.replace("'", "''");
		if (!"ORACLE".equals(PCDaoTemplateImpl.DBNAME)) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped;
	}

	/**
	 * Escapes each element into a new array of the same length and leaves the input array
	 * unchanged.
	 */
	private static String[] escapeSql(String[] values) {
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			escaped[i] = escapeSql(values[i]);
		}
		return escaped;
	}
}
