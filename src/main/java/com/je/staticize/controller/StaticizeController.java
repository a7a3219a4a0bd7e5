/*
 * Serves cached JSON fragments to the client and lets the client store or reset them.
 * loadStaticize picks its work from the request's type parameter. Menu trees come from a per-user
 * cache keyed by user id, with an _en suffix for English; on a miss the tree is built from the
 * user's roles and written back through StaticizeManager. Function info is read only from the
 * function cache, while function permissions and workflow lists are worked out on each call.
 * doFuncInfo and doFuncInfo4Zh store function JSON posted by the client, and resetMenuStaticize
 * drops every user's menu and home caches.
 */
package com.je.staticize.controller;

import com.je.cache.service.MenuStaticizeCacheManager;
import com.je.cache.service.funcInfo.FuncStaticizeCacheManager;
import com.je.cache.service.rbac.UserHomeCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.StaticizeType;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FuncPermManager;
import com.je.develop.vo.FuncInfoSaas;
import com.je.develop.vo.FuncPermVo;
import com.je.develop.vo.FuncUserPerm;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.service.PermissionManager;
import com.je.staticize.service.StaticizeManager;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.WebUtils;

@Controller
@RequestMapping(value = "/je/staticize/staticize")
public class StaticizeController extends AbstractDynaController {

	@Autowired
	private PermissionManager permissionManager;
	@Autowired
	private FuncPermManager funcPermManager;
	@Autowired
	private StaticizeManager staticizeManager;

	/**
	 * 加载静态化数据
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/loadStaticize", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void loadStaticize(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		String strData = param.getStrData();
		String node = param.getNode();
		String funcCode = param.getFuncCode();
		String excludes = param.getExcludes();
		String type = request.getParameter("type");

		// English is chosen only when the je-local-lang cookie holds exactly en; a missing cookie
		// or any other value gives the default language.
		Boolean en = false;
		Cookie jeLang = WebUtils.getCookie(request, "je-local-lang");
		if (jeLang != null && "en".equals(jeLang.getValue())) {
			en = true;
		}

		if (StaticizeType.MENU.equals(type)) {
			EndUser currentUser = SecurityUserHolder.getCurrentUser();
			// 获取menu缓存
			String key = currentUser.getUserId();
			if (en) {
				key = currentUser.getUserId() + "_en";
			}

			// Proxy users skip both the cache read here and the write below, so their menu is
			// rebuilt from roles on every request.
			if (!currentUser.getProxy()) {
				strData = MenuStaticizeCacheManager.getCacheValue(key);
				if (StringUtil.isNotEmpty(strData)) {
					toWrite(strData, param.getRequest(), param.getResponse());
					return;
				}
			}

			// Loads every role row linked to the current user through JE_CORE_ROLE_USER.
			List<DynaBean> targers = serviceTemplate.selectList(
					"JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='"
							+ currentUser.getUserId() + "')");
			// Refreshes the current user's role set and comma-joined role names, ids and codes
			// from these rows before the tree is built.
			buildCurrentRoles(targers);

			// An empty node, or root in any letter case, becomes ROOT so the tree starts at the
			// top level.
			if (StringUtil.isEmpty(node) || "ROOT".equalsIgnoreCase(node)) {
				node = "ROOT";
			}

			JSONTreeNode rootNode = permissionManager.getMenuTree(node, targers, en,
					currentUser.getExcludePerms(),"");

			// The comma-separated excludes parameter is split into field names passed on to
			// buildModelJson.
			strData = jsonAssist.buildModelJson(rootNode, excludes.split(","));
			if (!currentUser.getProxy()) {
				// Only one language slot is filled per call; doMenu skips an empty string, so the
				// other language's cached menu is left as it was.
				if (en) {
					staticizeManager.doMenu(currentUser.getUserId(), "", strData);
				} else {
					staticizeManager.doMenu(currentUser.getUserId(), strData, "");
				}
			}
			toWrite(strData, param.getRequest(), param.getResponse());
		} else if (StaticizeType.FUNC.equals(type)) {
			String key = funcCode;
			if (en) {
				key = funcCode + "_en";
			}
			// A cache miss writes an empty body; the function JSON is not built here.
			String funcStr = FuncStaticizeCacheManager.getCacheValue(key);
			if (StringUtil.isNotEmpty(funcStr)) {
				toWrite(funcStr, param.getRequest(), param.getResponse());
			} else {
				toWrite("", param.getRequest(), param.getResponse());
			}
		} else if (StaticizeType.FUNCPERM.equals(type)) {
			// The refresh parameter is passed to both lookups, and the permission result is then
			// derived from the function's configured permission together with the user's
			// permission for that function.
			String refresh = request.getParameter("refresh");
			FuncInfoSaas funcInfoSaas = funcPermManager.getFuncInfoSaas(funcCode, refresh);
			FuncUserPerm funcUserPerm = funcPermManager.getFuncUserPerm(funcCode, refresh);
			FuncPermVo funcPermVo = funcPermManager.getFuncPerm(funcInfoSaas.getFuncPerm(), funcUserPerm);
			toWrite(jsonBuilder.toJson(funcPermVo), param.getRequest(), param.getResponse());
		} else if (StaticizeType.FUNCWF.equals(type)) {
			// The workflow branch always passes 0 as the refresh flag.
			FuncInfoSaas funcInfoSaas = funcPermManager.getFuncInfoSaas(funcCode, "0");

			List<ProcessInfo> wfs = new ArrayList<ProcessInfo>();
			// Each process definition id of the function is resolved to its process info, in the
			// function's order.
			for (String pdid : funcInfoSaas.getWfs()) {
				ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
				wfs.add(processInfo);
			}
			// Sent as a list page whose total equals the number of workflows, with no field names
			// excluded.
			toWrite(jsonAssist.buildListPageJson(new Long(wfs.size()), wfs, new String[] {}, false), param.getRequest(), param.getResponse());
		}
	}

	@RequestMapping(value = "/doFuncInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void doFuncInfo(MethodArgument param) {
		HttpServletRequest request = param.getRequest();

		// The English JSON comes from the raw strData_en parameter, while the default JSON comes
		// from strData.
		String strData_en = request.getParameter("strData_en");

		DynaBean dynaBean = param.getDynaBean();
		String strData = param.getStrData();
		// The function code is read from the FUNCINFO_FUNCCODE field of the posted bean; the
		// English copy is stored only when it is non-empty.
		staticizeManager.doFuncInfo(dynaBean.getStr("FUNCINFO_FUNCCODE"), strData, strData_en);
		toWrite(jsonBuilder.returnSuccessJson("\"静态化成功\""), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = "/doFuncInfo4Zh", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void doFuncInfo4Zh(MethodArgument param) {
		param.getRequest();

		DynaBean dynaBean = param.getDynaBean();
		String strData = param.getStrData();

		// Writes only the default-language entry straight into the cache, leaving any _en entry
		// untouched.
		FuncStaticizeCacheManager.putCache(dynaBean.getStr("FUNCINFO_FUNCCODE"), strData);

		toWrite(jsonBuilder.returnSuccessJson("\"静态化成功\""), param.getRequest(), param.getResponse());
	}

	/**
	 * 重新静态化菜单
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/resetMenuStaticize", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void resetMenuStaticize(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();

		// 清空人员相关的静态化，包括首页缓存和静态菜单
		UserHomeCacheManager.clearAllCache();
		MenuStaticizeCacheManager.clearAllCache();

		// 返回成功信息
		toWrite(jsonBuilder.returnSuccessJson("\"重新静态化成功!\""), request, response);
	}

	/**
	 * Copies each role row into a Role on the current user; the role name, id and code strings
	 * take only rows whose ROLETYPE is ROLE, so other role types are in the set but not in those
	 * strings.
	 */
	private void buildCurrentRoles(List<DynaBean> roles) {
		Set<Role> rs = new HashSet<Role>();
		List<DynaBean> roleLists = new ArrayList<DynaBean>();
		for (DynaBean role : roles) {
			Role r = new Role();
			r.setRoleCode(role.getStr("ROLECODE"));
			r.setRoleName(role.getStr("ROLENAME"));
			r.setNodeInfo(role.getStr("NODEINFO"));
			r.setIsSuperAdmin(role.getStr("ISSUPERADMIN"));
			r.setRoleId(role.getStr("ROLEID"));
			r.setRoleType(role.getStr("ROLETYPE"));
			r.setDeptId(role.getStr("DEPTID"));
			r.setDevelop(role.getStr("DEVELOP"));
			r.setSentryId(role.getStr("SENTRYID"));
			r.setGroupCode(role.getStr("GROUPCODE"));
			r.setGroupName(role.getStr("GROUPNAME"));
			r.setIconCls(role.getStr("ICONCLS"));
			r.setRoleRank(role.getStr("ROLERANK"));
			r.setCpName(role.getStr("CPNAME"));
			r.setCpId(role.getStr("CPID"));
			r.setSaas(role.getStr("SAAS"));
			r.setBaseRoleName(role.getStr("BASEROLENAME"));
			r.setBaseRoleId(role.getStr("BASEROLEID"));
			r.setExtendGroupCode(role.getStr("EXTENDGROUPCODE"));
			r.setExtendGroupName(role.getStr("EXTENDGROUPNAME"));
			r.setRejectGroupCode(role.getStr("REJECTGROUPCODE"));
			r.setRejectGroupName(role.getStr("REJECTGROUPNAME"));
			rs.add(r);
			if("ROLE".equals(role.getStr("ROLETYPE"))){
				roleLists.add(role);
			}
		}
		EndUser u = SecurityUserHolder.getCurrentUser();
		u.setRoles(rs);
		// Names, ids and codes are each collected from the same filtered rows and joined with a
		// comma.
		u.setRoleNames(StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(roleLists, "ROLENAME"), ","));
		u.setRoleIds(StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(roleLists, "ROLEID"), ","));
		u.setRoleCodes(StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(roleLists, "ROLECODE"), ","));
	}
}
