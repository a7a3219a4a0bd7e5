/*
 * Turns a mobile app record and its field records into one JSON configuration for a phone function
 * page, and also builds permission settings with a SQL filter. buildFunc copies app properties,
 * then walks the fields in order. For each field it picks a CSS class set and one of the HTML
 * templates held in the instance fields, and fills the template's {placeholders} from a
 * JSONObject. Along the way it collects dictionary codes, referenced app codes, default values and
 * per-field options. buildFuncObj reads the title, script and style back out of the object
 * buildFunc returns. buildFuncPerm maps the comma-separated permission codes through the Perm enum
 * into OR-joined SQL conditions.
 */
package com.je.phone.util;

import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class FuncUtil {
	//配置外观标签、输入HTML
	String fieldLabel = "\t\t\t\t<label style='{labelStyle}'><span class='je-input-required' style='visibility:hidden'></span>{label}</label>\r\n";
	String uxField = "\t\t\t<div class='mui-input-row {cls}'>\r\n"
			+ "{fieldLabel}"
			+ "\t\t\t\t<div class='je-field'>\r\n\t\t\t\t<div class='je-field-body'>\r\n\t\t\t\t<div class='je-submit-field je-input-body {inputCls}' style='{fieldStyle}' data-name='{name}' data-xtype='{xtype}'></div>\r\n\t\t\t\t</div>\r\n\t\t\t\t</div>\r\n\t\t\t</div>\r\n";
	String inputField = "\t\t\t<div class='mui-input-row {cls}'>\r\n"
			+ "{fieldLabel}"
			+ "\t\t\t\t<div class='je-field'>\r\n\t\t\t\t<div class='je-field-body'>\r\n"
			+ "\t\t\t\t\t<div class='je-input-body'></div>\r\n"
			+ "\t\t\t\t\t<{nodeName} {inputAttrTpl} class='je-submit-field {inputCls}' {fieldExtendTpl} style='{fieldStyle}' data-name='{name}' data-xtype='{xtype}' placeholder='{emptyText}'></{nodeName}>\r\n"
			+ "\t\t\t\t\t{selectIconTpl}\r\n\t\t\t\t</div>\r\n\t\t\t\t</div>\r\n\t\t\t</div>\r\n";
	String hiddenField="\t\t\t<input type='hidden' class='je-submit-field' data-name='{name}' data-xtype='{xtype}'>\r\n";
	String switchField = "\t\t\t<div class='mui-input-row je-input-switch'>\r\n{fieldLabel}\t\t\t\t<div class='je-submit-field mui-switch mui-switch-mini' data-name='{name}' data-xtype='{xtype}'>\r\n\t\t\t\t\t<div class='mui-switch-handle'></div>\r\n\t\t\t\t</div>\r\n\t\t\t</div>\r\n";
	String fieldset = "\t\t\t<div class='mui-input-group'>\r\n{fields}\t\t\t</div>\r\n";
	String formitem = "\t\t\t<div class='mui-input-row {cls}' data-name='{name}' data-xtype='{xtype}'></div>\r\n";
	String separator = "\t\t\t<h6 class='je-input-separator {emptycls}'>{text}</h6>\r\n";

	/**
	 * 构建移动端配置JSON
	 */
	@SuppressWarnings("unchecked")
	public JSONObject buildFunc(DynaBean app, List<DynaBean> fields)
	{
		JSONObject info=new JSONObject();
		info.put("appId", app.getStr("JE_PHONE_APP_ID"));
		info.put("apkId", app.getStr("APP_APK_ID"));
		info.put("appName", app.getStr("APP_TEXT"));
		info.put("appCode", app.getStr("APP_CODE"));
		info.put("tableName", app.getStr("APP_FUNC_TABLENAME"));
		info.put("funcId", app.getStr("APP_FUNC_ID"));
		info.put("funcName", app.getStr("APP_FUNC_NAME"));
		info.put("funcCode", app.getStr("APP_FUNC_CODE"));
		info.put("pkName", app.getStr("APP_FUNC_PKNAME"));
		info.put("pageSize", app.getStr("APP_FUNC_PAGESIZE","10"));
		info.put("action", app.getStr("APP_FUNC_ACTION"));
		info.put("loadAction", app.getStr("APP_FUNC_LOADACTION"));
		info.put("whereSql", app.getStr("APP_FUNC_WHERESQL"));
		info.put("orderSql", app.getStr("APP_FUNC_ORDERSQL"));
		info.put("renderer", app.getStr("APP_FUNC_RENDERER","function(data){return '';}"));
		info.put("buttons", app.getStr("APP_FUNC_BUTTONS"));
		info.put("headerBGColor", app.getStr("APP_HEADER_BGCOLOR"));
		info.put("headerTextColor", app.getStr("APP_HEADER_TEXTCOLOR"));
		info.put("headerBtnColor", app.getStr("APP_HEADER_BTNCOLOR"));
		info.put("searchs", app.getStr("APP_FUNC_SEARCHS"));
		info.put("useWF", app.getStr("APP_FUNC_USEWF"));
		info.put("disableEdit", app.getStr("APP_FUNC_DISABLEEDIT"));
		info.put("homePage", app.getStr("APP_FUNC_HOMEPAGE","LIST"));
		info.put("formTitle", app.getStr("APP_FUNC_FORMTITLE",app.getStr("APP_TEXT")));
		info.put("gridTitle", app.getStr("APP_FUNC_FORMTITLE",app.getStr("APP_TEXT")));
		info.put("jsInfo", app.getStr("APP_FUNC_JS"));
		info.put("cssInfo", app.getStr("APP_FUNC_CSS"));
		
		
		// An empty search config is read as "[]". Only entries whose visible is "1" have their
		// code recorded, and only fields whose code is on that list get search templates further
		// down.
		JSONArray searchs=JSONArray.fromObject(StringUtil.isEmpty(app.getStr("APP_FUNC_SEARCHS"))?"[]":app.getStr("APP_FUNC_SEARCHS"));
		
		List<String> searchCodes =  new ArrayList<String>();
		for(int i=0;i<searchs.size();i++)
		{
			JSONObject search=searchs.getJSONObject(i);
			if("1".equals(search.getString("visible")))
			{
				searchCodes.add(search.getString("code"));
			}
		}
		JSONArray dics = new JSONArray();
		// Splitting and then skipping empty entries turns an empty value or "A,,B" into no codes
		// or ["A","B"]. Codes found later in cgroup and rgroup fields are added only if they are
		// not already present.
		String[] funcDics = app.getStr("APP_FUNC_DICS","").split(",");
		for (String dicCode : funcDics) {
			if(StringUtil.isNotEmpty(dicCode)) {
				dics.add(dicCode);
			}
		}
		
		JSONArray apps=new JSONArray();
		JSONArray childFunc=new JSONArray();
		JSONObject defVals=new JSONObject();
		
		JSONObject infoFields=new JSONObject();
		JSONObject formItems=new JSONObject();
		StringBuffer fieldsHtml=new StringBuffer();
		StringBuffer fieldGroup=new StringBuffer();
		StringBuffer hiddenGroup=new StringBuffer();
		
		List<String> batchFilesFields=new ArrayList<String>();
		List<String> uploadableFields=new ArrayList<String>();
		JSONArray codeGenFieldInfo=new JSONArray();
		List<String> ckeditorFields=new ArrayList<String>();
		
		// A null list is treated as empty, so the result still carries every key, just with empty
		// collections and HTML.
		if(null==fields) {
			fields=new ArrayList<DynaBean>();
		}
		for(DynaBean field:fields)
		{
			String xtype=field.getStr("APPFIELD_XTYPE");
			String name=field.getStr("APPFIELD_CODE");
			String cls="";
			String inputCls="";
			String inputAttrTpl="";
			String fieldExtendTpl="";
			String nodeName="";
			String fieldStyle="";
			String type="inputField";
			String selectIconCls="";
			String selectIconTpl="";
			// Defaults to "[]" so that buildSeparator always gets a JSON array it can parse.
			String separators = StringUtil.isEmpty(field.getStr("APPFIELD_SEPARATORS"))?"[]":field.getStr("APPFIELD_SEPARATORS");
			
			if("fieldset".equals(xtype)) {
				continue;
			}
			
			JSONObject options=new JSONObject();
			options.put("id", field.getStr("JE_PHONE_APPFIELD_ID",""));
			options.put("configInfo", field.getStr("APPFIELD_CONFIGINFO",""));
			options.put("allowBlank", field.getStr("APPFIELD_ALLOWBLANK"));
			options.put("readOnly", field.getStr("APPFIELD_READONLY"));
			options.put("height", field.getStr("APPFIELD_HEIGHT"));
			options.put("hidden", field.getStr("APPFIELD_HIDDEN"));
			options.put("value", field.getStr("APPFIELD_VALUE"));
			options.put("xtype", field.getStr("APPFIELD_XTYPE"));
			options.put("name", field.getStr("APPFIELD_CODE"));
			options.put("label", field.getStr("APPFIELD_NAME"));
			options.put("labelColor", field.getStr("APPFIELD_LABELCOLOR"));
			options.put("hideLabel", field.getStr("APPFIELD_HIDELABEL"));
			options.put("textAlign", field.getStr("APPFIELD_TEXTALIGN"));
			options.put("whereSql", field.getStr("APPFIELD_WHERESQL"));
			options.put("otherConfig", field.getStr("APPFIELD_OTHERCONFIG"));
			options.put("enableExp", field.getStr("APPFIELD_ENABLEEXP"));
			options.put("enableTip", field.getStr("APPFIELD_ENABLETIP"));
			options.put("editable", field.getStr("APPFIELD_EDITABLE",""));
			options.put("unitTpl", field.getStr("APPFIELD_UNITTPL",""));
			options.put("bindingExp",field.getStr("APPFIELD_BINDING"));
			options.put("visibleExp", field.getStr("APPFIELD_INTERPRETER"));
			options.put("readOnlyExp",field.getStr("APPFIELD_READONLYEXP"));
			options.put("allowBlankExp",field.getStr("APPFIELD_ALLOWBLANKEXP"));
			
			// Only non-empty configured values become entries in defaultValues.
			if(StringUtils.isNotEmpty(options.getString("value"))) {
				defVals.put(name, options.getString("value"));
			}
			// indexOf on the comma list is a substring test, not an exact match. Fields matched
			// here become a placeholder div in the visible group and are stored in formitems, not
			// in fields. continue skips all of the input-rendering logic below.
			if("button,link,childfuncfield,child".indexOf(xtype)!=-1) {
				String _cls=xtype;
				boolean flag=true;
				if("childfuncfield,child".indexOf(xtype)!=-1) {
					// For child types, configInfo must be JSON holding funcCode. The code is added
					// to apps once, while childfuncfield adds it to childFunc without checking for
					// duplicates. If parsing or reading funcCode throws, flag drops the field
					// completely.
					try {
						JSONObject cfg=JSONObject.fromObject(options.getString("configInfo"));
						String code=cfg.getString("funcCode");
						if(StringUtil.isNotEmpty(code) && !apps.contains(code)) {
							apps.add(code);
						}
						if("childfuncfield".equals(xtype)) {
							childFunc.add(code);
						}
						_cls="childfunc";
					}catch(Exception ex) {
						flag=false;
					}
				}
				if(flag) {
					String tpl=formitem;
					JSONObject obj=new JSONObject();
					obj.put("xtype", xtype);
					obj.put("name", name);
					obj.put("cls", "je-formitem je-formitem-"+_cls);
					// Replaces each {key} in the template with its value. For a child field, for
					// example, {cls} becomes "je-formitem je-formitem-childfunc".
					Iterator<String> it = obj.keys();
					while (it.hasNext()) {
					    String key = it.next();
					    String value=obj.getString(key);
					    tpl=tpl.replace("{"+key+"}", value);
					}
					tpl=buildSeparator(separators,tpl);
					fieldGroup.append(tpl);
					formItems.put(name, options);
				}
				continue;
			}else if("datefield,datemonthfield,datetimefield,timefield".indexOf(xtype)!=-1) {
				cls="je-input-date";
				selectIconCls="je-icon-date";
				// The between marker makes the search section below produce a second template for
				// the end of a range.
				options.put("between", "date");
			}else if("cgroup,rgroup".indexOf(xtype)!=-1) {
				cls="je-input-crgroup";
				selectIconCls="je-icon-crgroup";
				// The dictionary code is the first comma-separated part of configInfo. For
				// "SEX,x", dicCode is "SEX".
				String dicCode=options.getString("configInfo").split(",")[0];
				options.put("dicCode", dicCode);
				if(StringUtil.isNotEmpty(dicCode)&&!dics.contains(dicCode)) {
					dics.add(dicCode);
				}
			}
			if("uxfilefield".equals(xtype)) {
				cls="je-input-file";
				selectIconCls="je-icon-file";
			}
			if("treessfield".equals(xtype)) {
				cls="je-input-ssfield";
				selectIconCls="je-icon-tree";
				if("1".equals(options.getString("editable"))) {
					cls+=" je-select-editable";
				}
			}else if("gridssfield".equals(xtype)) {
				cls="je-input-ssfield";
				selectIconCls="je-icon-grid";
				if("1".equals(options.getString("editable"))) {
					cls+=" je-select-editable";
				}
				// As with the dictionary code above, the first comma-separated part of configInfo
				// is the code of the app referenced by this grid selector.
				String code=options.getString("configInfo").split(",")[0];
				if(StringUtil.isNotEmpty(code) && !apps.contains(code)) {
					apps.add(code);
				}
			}else if("queryuserfield".equals(xtype)) {
				cls="je-input-ssfield";
				selectIconCls="je-icon-user";
			}else if("range".equals(xtype)) {
				cls="mui-input-range";
				inputAttrTpl="value='0' min='0' max='100'";
			}else if("textfield,numberfield".contains(xtype)) {
				if("numberfield".equals(xtype)) {
					options.put("between", "number");
				}
			}else if("passwordfield".equals(xtype)) {
				cls="mui-password";
				inputCls="mui-input-password";
			}else if("switch".equals(xtype)) {
				type="switchField";
			}else if("displayfield".equals(xtype)) {
				
			}else if("fieldset".equals(xtype)) {
				type="fieldset";
			}else if("image".equals(xtype)) {
				cls="je-input-image";
				type="uxField";
				batchFilesFields.add(name);
			}else if("imagefile".equals(xtype)) {
				cls="je-input-image";
				type="uxField";
				uploadableFields.add(name);
			}else if("textcode".equals(xtype)) {
				JSONObject jb=new JSONObject();
				jb.put("code", name);
				jb.put("configInfo", options.get("configInfo"));
				jb.put("funcId", app.getStr("APP_FUNC_ID"));
				jb.put("funcName", app.getStr("APP_FUNC_NAME"));
				jb.put("funcCode", app.getStr("APP_FUNC_CODE"));
				jb.put("tableCode", app.getStr("APP_FUNC_TABLENAME"));
				codeGenFieldInfo.add(jb);
				cls="je-input-textcode";
				type="uxField";
			}else if("ckeditor".equals(xtype)) {
				ckeditorFields.add(name);
				cls="je-input-ckeditor";
				type="uxField";
			}
			// Any xtype that does not appear in this list of plain input types gets
			// je-input-body-show.
			if("textfield,numberfield,passwordfield,range,textarea".indexOf(xtype)==-1) {
				cls+=" je-input-body-show";
			}
			if("inputField".equals(type)) {
				nodeName="input";
				inputCls+=" mui-input-clear";
				if("textfield,numberfield,passwordfield,range".indexOf(xtype)!=-1) {
					// The type attribute is the xtype with "field" removed: textfield gives text,
					// numberfield gives number, passwordfield gives password, and range stays
					// range.
					inputAttrTpl+=" type='"+xtype.replace("field", "")+"' ";
					if("numberfield".equals(xtype)) {
						// Adds an oninput handler that rewrites the value through a regex replace,
						// filtering what can be typed into number inputs.
						fieldExtendTpl="oninput = \"value=value.replace(/[^\\d^\\.]+/g,'')\"";
					}
				}else if("textarea".indexOf(xtype)!=-1) {
					nodeName="textarea";
				}else if("displayfield".equals(xtype)||StringUtil.isNotEmpty(selectIconCls)) {
					// Display fields and selector fields render as read-only text inputs. The
					// generic clear class is removed because selectors get their own clear span
					// just below.
					inputAttrTpl+=" type='text'  readonly='readonly' ";
					inputCls=inputCls.replace(" mui-input-clear", "");
				}
				if(StringUtils.isNotEmpty(selectIconCls)) {
					selectIconTpl="<span class='je-select-clear'></span><span class='je-select-icon "+selectIconCls+"'></span>";
					cls+=" je-select-field";
				}
			}
			
			// The hidden template is the fallback when type is none of the three named templates.
			String tpl=hiddenField;
			if("uxField".equals(type)) {
				tpl=uxField;
			}else if("inputField".equals(type)) {
				tpl=inputField;
			}else if("switchField".equals(type)) {
				tpl=switchField;
			}
			// Search templates are filled from the template, class and attributes chosen so far.
			// This happens before the hidden, readOnly and height adjustments below, so the search
			// version never carries them. The label is blank, the node is always input, and
			// textcode falls back to the plain input template.
			if(searchCodes.contains(field.getStr("APPFIELD_CODE"))) {
				String searchTpl=tpl;
				String searchCls=cls;
				if("textcode".equals(xtype)) {
					searchTpl=inputField;
					searchCls="";
				}
				// Strings are immutable, so betweenTpl still holds the unfilled template after
				// searchTpl has been rewritten.
				String betweenTpl=searchTpl;
				JSONObject searchObj=new JSONObject();
				searchObj.put("name", field.getStr("APPFIELD_CODE"));
				searchObj.put("xtype", field.getStr("APPFIELD_XTYPE"));
				searchObj.put("cls",searchCls);
				searchObj.put("inputCls",inputCls);
				searchObj.put("inputAttrTpl",StringUtils.isEmpty(inputAttrTpl)?" type='text' ":inputAttrTpl);
				searchObj.put("fieldExtendTpl", fieldExtendTpl);
				searchObj.put("nodeName", "input");
				searchObj.put("selectIconTpl", selectIconTpl);
				searchObj.put("fieldLabel", "");
				searchObj.put("fieldStyle", "");
				searchObj.put("emptyText", "");
				if(options.containsKey("between")&&"date".equals(options.getString("between"))) {
					searchObj.put("emptyText", "开始");
				}
				
				Iterator<String> it = searchObj.keys();
				while (it.hasNext()) {
				    String key = it.next();
				    String value=searchObj.getString(key);
				    searchTpl=searchTpl.replace("{"+key+"}", value);
				}
				options.put("searchTpl", searchTpl);
				
				// Range fields get a second search input named with a _between suffix, for example
				// START_DATE_between. For dates it uses the end placeholder instead of the start
				// one.
				if(options.containsKey("between")) {
					if("date".equals(options.getString("between"))) {
						searchObj.put("emptyText", "结束");
					}
					searchObj.put("name", field.getStr("APPFIELD_CODE")+"_between");
					it = searchObj.keys();
					while (it.hasNext()) {
					    String key = it.next();
					    String value=searchObj.getString(key);
					    betweenTpl=betweenTpl.replace("{"+key+"}", value);
					}
					options.put("betweenTpl", betweenTpl);
				}
			}
			
			// A hidden flag overrides whatever template was chosen, and it sends the output into
			// hiddenGroup, which is emitted after all visible fields.
			if("1".equals(options.getString("hidden"))){
				type="hiddenField";
				tpl=hiddenField;
			}
			if("1".equals(options.getString("readOnly"))){
				cls+=" je-input-readonly";
				inputAttrTpl+=" readonly='readonly' ";
			}
			String height=options.getString("height");
			// parseInt throws on a height that is not numeric, and that exception leaves
			// buildFunc. A height of 0 or less adds no style.
			if(StringUtils.isNotEmpty(height)&&Integer.parseInt(height)>0){
				fieldStyle+="height:"+height+"px;";
			}
			
			String textalign=field.getStr("APPFIELD_TEXTALIGN");
			textalign=StringUtil.isEmpty(textalign)?"left":textalign;
			cls+=" textalign-"+textalign;
			
			
			JSONObject obj=new JSONObject();
			obj.put("name", field.getStr("APPFIELD_CODE"));
			// The substitution relies on json-lib keeping keys in insertion order. fieldLabel is
			// put before label and labelStyle, so the {label} and {labelStyle} it brings in are
			// still replaced in the same pass.
			obj.put("fieldLabel", "1".equals(field.getStr("APPFIELD_HIDELABEL"))?"":fieldLabel);
			obj.put("xtype",field.getStr("APPFIELD_XTYPE"));
			obj.put("value", field.getStr("APPFIELD_VALUE"));
			// "(必填)" is appended to the placeholder unless allowBlank is "1".
			obj.put("emptyText",field.getStr("APPFIELD_EMPTYTEXT")+("1".equals(field.getStr("APPFIELD_ALLOWBLANK"))?"":"(必填)"));
			obj.put("cls",cls);
			obj.put("inputCls",inputCls);
			obj.put("inputAttrTpl",inputAttrTpl);
			obj.put("fieldExtendTpl", fieldExtendTpl);
			obj.put("nodeName", nodeName);
			obj.put("fieldStyle", fieldStyle);
			obj.put("type",type); 
			obj.put("label", field.getStr("APPFIELD_NAME"));
			obj.put("labelStyle", "");
			obj.put("selectIconTpl", selectIconTpl);
			obj.put("separators", separators);
			
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
			    String key = it.next();
			    String value=obj.getString(key);
			    tpl=tpl.replace("{"+key+"}", value);
			}
			tpl=buildSeparator(obj.getString("separators"),tpl);
			if("hiddenField".equals(type)) {
				hiddenGroup.append(tpl);
			}else {
				fieldGroup.append(tpl);
			}
			infoFields.put(field.getStr("APPFIELD_CODE"), options);
		}
		
		// When at least one visible field or form item exists, the group is framed by an empty
		// separator above and below. Hidden inputs come after that frame.
		if(StringUtil.isNotEmpty(fieldGroup.toString())) {
			String sTpl = separator.replace("{text}", "").replace("{emptycls}", "empty");
			fieldsHtml.append(sTpl).append(fieldGroup.toString()).append(sTpl);
		}
		
		fieldsHtml.append(hiddenGroup.toString());
		
		info.put("fields", infoFields);
		info.put("fieldsHtml", fieldsHtml.toString());
		info.put("formitems", formItems);
		
		info.put("dics", dics);
		info.put("apps", apps);
		info.put("childFunc", childFunc);
		// The two field-name lists are returned as comma-joined strings rather than arrays.
		info.put("batchFilesFields", StringUtil.buildSplitString(ArrayUtils.getArray(batchFilesFields), ","));
		info.put("codeGenFieldInfo", codeGenFieldInfo);
		info.put("uploadableFields", StringUtil.buildSplitString(ArrayUtils.getArray(uploadableFields), ","));
		info.put("defaultValues", defVals);
		return info;
	}
	/**
	 * Expects the object returned by buildFunc. A type of "FORM", in any letter case, selects
	 * formTitle, and any other type selects gridTitle.
	 */
	public JSONObject buildFuncObj(JSONObject info,String type) {
		JSONObject obj=new JSONObject();
		obj.put("title", type.equalsIgnoreCase("FORM")?info.getString("formTitle"):info.getString("gridTitle"));
		obj.put("javascript", info.getString("jsInfo"));
		obj.put("css", info.getString("cssInfo"));
		return obj;
	}
	/**
	 * 构建权限信息配置
	 * @param funcInfo
	 * @return
	 */
	public JSONObject buildFuncPerm(DynaBean funcInfo){
		JSONObject permInfo=new JSONObject();
		// Every value read from funcInfo defaults to "", so otherPerm is never null when it is
		// searched and split below.
		permInfo.put("useCjglNames", funcInfo.get("FUNCINFO_USECJGLNAMES",""));
		permInfo.put("useCjgls", funcInfo.get("FUNCINFO_USECJGLIDS",""));
		permInfo.put("seeUsers",  funcInfo.get("FUNCINFO_SEEUSERIDS",""));
		permInfo.put("seeUserNames",  funcInfo.get("FUNCINFO_SEEUSERNAMES",""));
		permInfo.put("seeDepts",  funcInfo.get("FUNCINFO_SEEDEPTIDS",""));
		permInfo.put("seeDeptNames",  funcInfo.get("FUNCINFO_SEEDEPTNAMES",""));
		permInfo.put("seeRoles",  funcInfo.get("FUNCINFO_SEEROLEIDS",""));
		permInfo.put("seeRoleNames",  funcInfo.get("FUNCINFO_SEEROLENAMES",""));
		permInfo.put("seeSentrys",  funcInfo.get("FUNCINFO_SEESENTRYIDS",""));
		permInfo.put("seeSentryNames",  funcInfo.get("FUNCINFO_SEESENTRYNAMES",""));
		permInfo.put("otherPerm", funcInfo.get("FUNCINFO_PERMCONFIG",""));
		
		String otherPerm=permInfo.getString("otherPerm");
		
		// Both flags are substring tests on the whole permission string, not checks on individual
		// tokens.
		Boolean selfUpdate=otherPerm.indexOf("SELF_UPDATE")!=-1;
		permInfo.put("selfUpdate", selfUpdate);
		Boolean selfDelete=otherPerm.indexOf("SELF_DELETE")!=-1;
		permInfo.put("selfDelete", selfDelete);
		
		String permSql="";
		if(StringUtils.isNotEmpty(otherPerm)) {
			List<String> sqls=new ArrayList<String>();
			// Each comma token must name a Perm constant. getPerm throws IllegalArgumentException
			// on an unknown or empty token, which aborts the method. Tokens that have no case,
			// such as SELF_UPDATE, add no SQL.
			String[] ps=otherPerm.split(",");
			for(String p:ps) {
				String sql="";
				switch(Perm.getPerm(p)) {
				case SELF_CREATE:
					// The {@...@} markers are left unresolved in the SQL text returned here.
					sql= " SY_CREATEUSER = '{@USER_CODE@}'";
					break;
				case LEAD_DEPT:
					sql=" (SY_CREATEORG = '{@DEPT_CODE@}' AND '1' = '{@IS_MANAGER@}')";
					break;
				case SELF_DEPT:
					sql=" SY_CREATEORG = '{@DEPT_CODE@}' ";
					break;
				case SELF_ZSDEPT:
					sql=" SY_CREATEUSER IN (SELECT USERCODE FROM JE_CORE_ENDUSER WHERE STATUS='1' AND ZSLDID='{@USER_ID@}')";
					break;
				case SELF_FZRDEPT:
					sql=" SY_CREATEORG IN (SELECT DEPTCODE FROM JE_CORE_DEPARTMENT WHERE STATUS='1' AND (CHARGEUSER = '{@USER_CODE@}' OR CHARGEUSER LIKE '{@USER_CODE@},%' OR CHARGEUSER LIKE '%,{@USER_CODE@}' OR CHARGEUSER LIKE '%,{@USER_CODE@},%'))";
					break;
				case WF_PREAPPROV:
					sql=" SY_PREAPPROVUSERS like '%{@USER_ID@}%'";
					break;
				case WF_APPROVED:
					sql=" SY_APPROVEDUSERS like '%{@USER_ID@}%'";
					break;
				case MONITOR_DEPT:
					// This case emits template tags. When the current user has no monitor
					// department code, the condition becomes 1!=1 and matches nothing.
					sql=" <tpl if='JE.isNotEmpty(JE.currentUser.monitorDeptCode)'> SY_CREATEORG in ({@USER_MONITORDEPT@}) <tpl else> 1!=1 </tpl>";
					break;
				case SELF_COMPANY:
					sql=" SY_JTGSID = '{@USER_JTGSID@}'";
					break;
				default:
					break;
				}
				if(StringUtils.isNotEmpty(sql))sqls.add(sql);
			}
			// The conditions are OR-joined behind a leading AND. "SELF_CREATE,SELF_DEPT" gives "
			// and ( SY_CREATEUSER = '{@USER_CODE@}' or  SY_CREATEORG = '{@DEPT_CODE@}' )", while
			// no matching tokens leave permSql empty.
			if(sqls.size()>0) {
				permSql=" and ("+StringUtil.buildSplitString(ArrayUtils.getArray(sqls), " or ")+")";
			}
		}
		permInfo.put("permSql", permSql);
		return permInfo;
	}
	
	// 按分隔符配置在模板前后追加分隔标题
	private String buildSeparator(String ss, String tpl) {
		// Only entries whose enable is "1" apply. A position of "top" prepends and any other
		// position appends, so with two enabled top separators A then B the result is B, A, then
		// the template. An empty text gets the "empty" class.
		JSONArray separators = JSONArray.fromObject(ss);
		for (int k = 0; k < separators.size(); k++) {
			JSONObject s = separators.getJSONObject(k);
			if("1".equals(s.getString("enable"))) {
				String text = s.getString("text");
				String sTpl = separator.replace("{text}", text).replace("{emptycls}", StringUtils.isEmpty(text)?"empty":"");
				tpl = "top".equals(s.getString("position"))?sTpl+tpl:tpl+sTpl;
			}
		}
		return tpl;
	}
	
	public enum Perm{
		
		SELF_DELETE,
		
		SELF_UPDATE,
		
		SELF_CREATE,
		
		LEAD_DEPT,
		
		SELF_ZSDEPT,
		
		SELF_FZRDEPT,
		
		FZR_DEPT,
		
		SELF_DEPT,
		
		WF_PREAPPROV,
		
		WF_APPROVED,
		
		SELF_COMPANY,
		MONITOR_DEPT,
		MONITOR_COMPANY,
		MONITOR_COMPANY_DEPT;
		/**
		 * Upper-casing the code first means "self_dept" resolves to SELF_DEPT. valueOf throws for
		 * any name that is not a constant.
		 */
		public static Perm getPerm(String perm) {
			return Perm.valueOf(perm.toUpperCase());
		}
	}
	
}
