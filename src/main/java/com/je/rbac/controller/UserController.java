/*
 * Serves the user-management endpoints under /je/rbac/user. They list, create, update, enable,
 * disable and remove JE_CORE_ENDUSER rows, and handle password, lock, profile and external-binding
 * changes. Most handlers take a MethodArgument, hand the work to UserManager or the inherited
 * service templates, and write a JSON success or failure body through toWrite. Several write
 * handlers end with the same follow-up calls: ImManager sync, removeLeaderAndBranch for a tenant
 * id, and in SaaS mode a getSaasPermInfo call with flag "1". The caller comes from
 * SecurityUserHolder, and some handlers change that EndUser object in place and put it back into
 * the token cache.
 */
package com.je.rbac.controller;

import com.google.common.eventbus.AsyncEventBus;
import com.je.cache.service.rbac.TokenUserCacheManager;
import com.je.cache.service.rbac.UserBranchCacheManager;
import com.je.cache.service.rbac.UserCacheManager;
import com.je.cache.service.rbac.UserErrorPwCacheManager;
import com.je.cache.service.rbac.UserLeaderCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.result.BaseRespResult;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.im.service.ImManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.UserLeader;
import com.je.rbac.service.RbacServiceTemplate;
import com.je.rbac.service.UserManager;
import com.je.saas.service.SaasManager;
import com.je.saas.vo.SaasPermInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.providers.encoding.Md5PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/rbac/user")
public class UserController extends AbstractDynaController {

	private static final Logger log = LoggerFactory.getLogger(UserController.class);

	@Autowired
	private UserManager userManager;

	@Autowired
	private RbacServiceTemplate rbacServiceTemplate;

	@Autowired
	private SaasManager saasManager;

	@Autowired
	private ImManager imManager;

	/**
	 * Used only by doSave, which posts a JSON text with type "all" after a user is created;
	 * Guava's AsyncEventBus delivers it to subscribers through its executor rather than inline.
	 */
	@Autowired
	private AsyncEventBus asyncEventBus;

	@Override
	@RequestMapping(value = { "/load" }, method = { RequestMethod.POST })
	@ResponseBody
	public void load(MethodArgument param) {
		// Narrows the inherited list query by rewriting the bean's $WHERE$ entry before delegating
		// to the base load; in SaaS mode rows are limited to the caller's JTGSID.
		DynaBean dynaBean = param.getDynaBean();
		if (WebUtils.isSaas()) {
			EndUser endUser = SecurityUserHolder.getCurrentUser();
			String whereSql = param.getWhereSql();
			whereSql += " AND JTGSID='" + endUser.getJtgsId() + "'";
			dynaBean.set("$WHERE$", whereSql);
		}
		// When JE_SYS_ADMINPERM is "1", any caller whose back-user code differs from JE_SYS_ADMIN
		// sees only rows whose DEPTID is among their visible departments; this block starts again
		// from param.getWhereSql().
		if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
				String whereSql = param.getWhereSql();
				whereSql += " AND DEPTID IN (" + StringUtil
						.buildArrayToString(ArrayUtils.getArray(user.getAdminPermInfo().getDeptSees())) + ")";
				dynaBean.set("$WHERE$", whereSql);
			}
		}
		// The same bean is set back so the base load reads the rewritten $WHERE$ entry.
		param.setDynaBean(dynaBean);
		super.load(param);
	}

	@Override
	@RequestMapping(value = { "/doSave" }, method = { RequestMethod.POST })
	@ResponseBody
	public void doSave(MethodArgument param) {
		// In SaaS mode the tenant quota is read with flag "0", and one more valid user must fit
		// under the total limit. With 9 valid of 10 allowed, 9+1>10 is false and the save goes on;
		// with 10 of 10 it throws.
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		if (WebUtils.isSaas()) {
			SaasPermInfo si = saasManager.getSaasPermInfo(endUser.getZhId(), "0");
			if (si.getValidUserLimit() + 1 > si.getAllUserLimit()) {
				throw new PlatformException("人员超过上限了,当前有效人员为" + si.getValidUserLimit() + "人。",
						PlatformExceptionEnum.JE_SAAS_USER_ERROR);
			}
		}
		DynaBean dynaBean = param.getDynaBean();

		// Generated codes and batch file fields are applied to the bean before the insert, so they
		// are stored with the row.
		if (StringUtil.isNotEmpty(param.getCodeGenFieldInfo())) {
			dynaBeanTemplate.buildCode(param.getCodeGenFieldInfo(), dynaBean);
		}
		if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
			dynaBeanTemplate.doSaveBatchFiles(dynaBean, param.getBatchFilesFields(), param.getFuncCode(), true,
					param.getRequest());
		}
		// The group and tenant id/name pairs default to the creator's own only when the request
		// left them blank, so an explicit form value is kept.
		if (StringUtil.isEmpty(dynaBean.getStr("JTGSID", ""))) {
			dynaBean.set("JTGSID", endUser.getJtgsId());
			dynaBean.set("JTGSMC", endUser.getJtgsMc());
		}
		if (StringUtil.isEmpty(dynaBean.getStr("ZHID", ""))) {
			dynaBean.set("ZHID", endUser.getZhId());
			dynaBean.set("ZHMC", endUser.getZhMc());
		}
		// Creator audit fields are always overwritten with the current user, department and time,
		// whatever the request sent.
		dynaBean.set("CREATEUSER", endUser.getUserCode());
		dynaBean.set("CREATEUSERID", endUser.getUserId());
		dynaBean.set("CREATEUSERNAME", endUser.getUsername());
		dynaBean.set("CREATEORG", endUser.getDeptCode());
		dynaBean.set("CREATEORGID", endUser.getDeptId());
		dynaBean.set("CREATEORGNAME", endUser.getDeptName());
		dynaBean.set("CREATETIME", DateUtils.formatDateTime(new Date()));
		// UserManager performs the insert and returns the stored row; every later step reads from
		// that returned bean, not from the request bean.
		DynaBean inserted = userManager.doSave(dynaBean, param.getRequest());
		// Only a user saved with ISMANAGER "1" triggers the department supervisor sync for its
		// USERID.
		if ("1".equals(inserted.getStr("ISMANAGER"))) {
			userManager.syncDeptZgld(inserted.getStr("USERID"), false);
		}
		userManager.updateUserPhoneAt(inserted);
		imManager.addUser4Im(inserted);
		// Leader and branch data are cleared for the creator's tenant, and in SaaS mode the quota
		// is fetched again with flag "1" after the new user exists.
		userManager.removeLeaderAndBranch(endUser.getZhId());
		if (WebUtils.isSaas()) {
			saasManager.getSaasPermInfo(endUser.getZhId(), "1");
		}
		asyncEventBus.post("{\"type\":\"all\"}");
		// The reply carries the inserted row as JSON inside the success wrapper.
		String strData = jsonBuilder.toJson(inserted);
		this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/loadQueryInfo" }, method = { RequestMethod.POST })
	@ResponseBody
	public void loadQueryInfo(MethodArgument param) {
		// The tree nodes are returned as one page whose total is the list size; getExcludes() is
		// split on commas, so the request must supply it.
		List<JSONTreeNode> children = userManager.loadQueryInfo();
		this.toWrite(JsonAssist.getInstance().buildListPageJson(Long.valueOf(children.size()), children,
				param.getExcludes().split(","), false), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/loadDeptInfo" }, method = { RequestMethod.POST })
	@ResponseBody
	public void loadDeptInfo(MethodArgument param) {
		// The client's whereSql goes straight to UserManager to build the department tree, which
		// is serialized with the "checked" property excluded.
		JSONTreeNode rootNode = userManager.loadDeptInfo(param.getWhereSql());
		this.toWrite(JsonAssist.getInstance().buildModelJson(rootNode, "checked".split(",")), param.getRequest(),
				param.getResponse());
	}

	@RequestMapping(value = { "/loadSentryParams" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void loadSentryParams(MethodArgument param) {
		// SENTRYIDS must be present; without it the caller gets a failure message saying there is
		// no post information, not an empty list.
		DynaBean dynaBean = param.getDynaBean();
		String sentryIds = dynaBean.getStr("SENTRYIDS");
		String userId = dynaBean.getStr("USERID");
		if (StringUtil.isNotEmpty(sentryIds)) {
			List<DynaBean> sentrys = userManager.loadSentryParams(sentryIds, userId);
			this.toWrite(jsonBuilder.buildListPageJson(Long.valueOf(sentrys.size()), sentrys, false),
					param.getRequest(), param.getResponse());
		} else {
			this.toWrite(jsonBuilder.returnFailureJson("\"暂无岗位信息!\""), param.getRequest(), param.getResponse());
		}
	}

	@RequestMapping(value = { "/modifyPassWord" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void modifyPassWord(MethodArgument param) {
		// The old password is hashed with Spring's Md5PasswordEncoder and no salt, then compared
		// with the hash held on the session EndUser, so the check itself makes no database query.
		HttpServletRequest request = param.getRequest();
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		String oldPassword = request.getParameter("oldPw");
		String newPassword = request.getParameter("newPw");
		String phone = request.getParameter("phone");
		String theme = request.getParameter("theme");
		Md5PasswordEncoder md5 = new Md5PasswordEncoder();
		oldPassword = md5.encodePassword(oldPassword, null);
		if (oldPassword.equals(endUser.getPassword())) {
			newPassword = md5.encodePassword(newPassword, null);
			// backslashes and quotes are doubled so the request values stay inside the SQL literals
			String phoneSql = ",PHONE='" + StringUtil.escapeSql(phone) + "'";
			String themeSql = ",theme='" + StringUtil.escapeSql(theme) + "'";
			// A phone that is empty or the literal "1" leaves PHONE out of the UPDATE; any other
			// value is written and copied onto the session user.
			if (StringUtil.isEmpty(phone) || "1".equals(phone)) {
				phoneSql = "";
			} else {
				endUser.setPhone(phone);
			}
			// An empty theme leaves the theme column out of the UPDATE; otherwise it is written
			// and set on the session user.
			if (StringUtil.isEmpty(theme)) {
				themeSql = "";
			} else {
				endUser.setTheme(theme);
			}
			// A single UPDATE writes the new hash plus whichever optional column fragments are
			// left, keyed by the caller's USERID.
			pcServiceTemplate.executeSql(" UPDATE JE_CORE_ENDUSER SET PASSWORD='" + newPassword + "'" + phoneSql
					+ themeSql + " WHERE USERID='" + endUser.getUserId() + "'");
			endUser.setTheme(theme);
			this.toWrite(jsonBuilder.returnSuccessJson("\"修改成功!\""), request, param.getResponse());
		} else {
			// A hash mismatch changes nothing and replies with a message that the original
			// password is wrong.
			this.toWrite(jsonBuilder.returnFailureJson("\"原始密码不正确，请重新输入!\""), request, param.getResponse());
		}
	}

	@RequestMapping(value = { "/doUpdateInfo" }, method = { RequestMethod.POST })
	@ResponseBody
	public void doUpdateInfo(MethodArgument param) {
		// Only non-empty values among THEME, PHONE, PHOTO, SOUND and MENUTYPE are copied onto the
		// session EndUser; empty ones keep the value it already had.
		DynaBean dynaBean = param.getDynaBean();
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		String theme = dynaBean.getStr("THEME");
		if (StringUtil.isNotEmpty(theme)) {
			endUser.setTheme(theme);
		}
		String phone = dynaBean.getStr("PHONE");
		if (StringUtil.isNotEmpty(phone)) {
			endUser.setPhone(phone);
		}
		String photo = dynaBean.getStr("PHOTO");
		if (StringUtil.isNotEmpty(photo)) {
			endUser.setPhoto(photo);
		}
		String sound = dynaBean.getStr("SOUND");
		if (StringUtil.isNotEmpty(sound)) {
			endUser.setSound(sound);
		}
		String menuType = dynaBean.getStr("MENUTYPE");
		if (StringUtil.isNotEmpty(menuType)) {
			endUser.setMenuType(menuType);
		}

		// The changed EndUser is put back under the current token, so later requests with that
		// token see the new values; without a token this step is skipped.
		String tokenId = SecurityUserHolder.getToken();
		if (StringUtil.isNotEmpty(tokenId)) {
			TokenUserCacheManager.putCache(tokenId, endUser);
		}

		// The per-user cache entry is dropped and the inherited doUpdate writes the bean, so the
		// IM and supervisor sync in this class's doUpdate do not run on this path.
		UserCacheManager.removeCache(endUser.getUserId());
		super.doUpdate(param);
	}

	@RequestMapping(value = { "/resetPassWord" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void resetPassWord(String ids, MethodArgument param) {
		// ids is a comma-separated USERID list; each id is quote-escaped before it goes into the
		// IN clause.
		List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER",
				" AND USERID IN (" + StringUtil.buildArrayToString(escapeQuotes(ids.split(","))) + ")");
		// The plain password comes from JE_SYS_PASSWORD, with a built-in fallback passed to
		// getDefaultValue, and is hashed once and reused for every user.
		String password = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_PASSWORD"), "123456");
		Md5PasswordEncoder md5 = new Md5PasswordEncoder();
		String newPassword = md5.encodePassword(password, null);
		// Each UPDATE matches on BACKUSERCODE, not USERID, so every row sharing a selected user's
		// back-user code receives the new hash.
		for (DynaBean user : users) {
			pcServiceTemplate.executeSql(" UPDATE JE_CORE_ENDUSER SET PASSWORD='" + newPassword + "' WHERE BACKUSERCODE='"
					+ StringUtil.escapeSql(user.getStr("BACKUSERCODE")) + "'");
		}
		// The plain reset password is echoed back in the success message.
		this.toWrite(jsonBuilder.returnSuccessJson("\"密码已重置为" + password + "!\""), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/resetLocked" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void resetLocked(String ids, MethodArgument param) {
		// The lock flag is cleared in the table first; the selected rows are then read back to
		// find every identifier under which failed-attempt entries may be cached.
		pcServiceTemplate.executeSql(" UPDATE JE_CORE_ENDUSER SET LOGINLOCKED='0' WHERE USERID IN ("
				+ StringUtil.buildArrayToString(escapeQuotes(ids.split(","))) + ")");
		List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER",
				" AND USERID IN (" + StringUtil.buildArrayToString(escapeQuotes(ids.split(","))) + ")");
		if (users != null && users.size() > 0) {
			for (DynaBean user : users) {
				// Each non-blank identifier column is cleared both bare and with the "__CODE__"
				// prefix; a user with USERID u1 and PHONE p1 loses the keys u1, __CODE__u1, p1 and
				// __CODE__p1.
				String[] fileds = { "USERID", "USERNAME", "BACKUSERCODE", "PHONE", "COMPANYEMAIL", "JOBNUM",
						"USERCARD" };
				for (String filed : fileds) {
					if (StringUtils.isNotBlank(user.getStr(filed))) {
						UserErrorPwCacheManager.removeCache(user.getStr(filed));
						UserErrorPwCacheManager.removeCache("__CODE__" + user.getStr(filed));
					}
				}

			}
		}
		this.toWrite(jsonBuilder.returnSuccessJson("\"用户已解锁!\""), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/resetLockedCode" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void resetLockedCode(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		// Clears the two cache keys for one userCode only; LOGINLOCKED in the table is left as it
		// is, and the reply is success even when userCode is empty.
		String userCode = request.getParameter("userCode");
		if (StringUtil.isNotEmpty(userCode)) {
			UserErrorPwCacheManager.removeCache(userCode);
			UserErrorPwCacheManager.removeCache("__CODE__" + userCode);
		}
		this.toWrite(jsonBuilder.returnSuccessJson("\"用户已解锁!\""), param.getRequest(), param.getResponse());
	}

	@Override
	@RequestMapping(value = { "/doUpdate" }, method = { RequestMethod.POST })
	@ResponseBody
	public void doUpdate(MethodArgument param) {
		// UserManager.doUpdate runs on the bean first; the modify audit fields and batch files are
		// then added before the generic update writes the row.
		DynaBean dynaBean = param.getDynaBean();
		HttpServletRequest request = param.getRequest();
		String userId = dynaBean.getStr("USERID");
		userManager.doUpdate(dynaBean, request);
		serviceTemplate.buildModelModifyInfo(dynaBean);
		if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
			dynaBeanTemplate.doSaveBatchFiles(dynaBean, param.getBatchFilesFields(), param.getFuncCode(), false,
					request);
		}
		DynaBean updated = serviceTemplate.update(dynaBean);
		// IM and supervisor sync use the request bean and its USERID, and the leader/branch caches
		// and SaaS quota are refreshed for the bean's ZHID, not for the caller's tenant.
		imManager.updateUser4Im(dynaBean);
		userManager.syncDeptZgld(userId, false);
		userManager.removeLeaderAndBranch(dynaBean.getStr("ZHID"));
		if (WebUtils.isSaas()) {
			saasManager.getSaasPermInfo(dynaBean.getStr("ZHID"), "1");
		}
		// When the form had upload fields, the row is read again by primary key so the reply shows
		// the stored columns; every field named in ckeditorFields is removed from the reply.
		if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
			updated = serviceTemplate.selectOneByPk(param.getTableCode(), updated.getPkValue());
			String ckeditorFields = request.getParameter("ckeditorFields");
			if (StringUtil.isNotEmpty(ckeditorFields)) {
				for (String f : ckeditorFields.split(",")) {
					updated.remove(f);
				}
			}
		}
		String strData = jsonBuilder.toJson(updated);
		this.toWrite(jsonBuilder.returnSuccessJson(strData), request, param.getResponse());
	}

	@Override
	@RequestMapping(value = { "/doUpdateList" }, method = { RequestMethod.POST })
	@ResponseBody
	public void doUpdateList(MethodArgument param) {
		// Batch grid save: rows with a primary key are updates and rows without one are inserts.
		// The stored rows for all submitted USERIDs are loaded once and mapped by USERID so VALID
		// changes can be compared.
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		DynaBean dynaBean = param.getDynaBean();
		String tableCode = dynaBean.getStr("$TABLE_CODE$");
		List<DynaBean> updateList = new ArrayList<>();
		List<DynaBean> lists = BeanUtils.getInstance().buildUpdateList(param.getStrData(), tableCode);

		List<DynaBean> oldUsers = serviceTemplate.selectList("JE_CORE_ENDUSER",
				" AND USERID IN (" + StringUtil.buildArrayToString(escapeQuotes(ArrayUtils.getBeanFieldArray(lists, "USERID"))) + ")");
		Map<String, DynaBean> oldUserInfos = new HashMap<String, DynaBean>();
		for (DynaBean oldUser : oldUsers) {
			oldUserInfos.put(oldUser.getStr("USERID"), oldUser);
		}

		// number of users switched to valid by this request
		Integer yxNum = 0;
		// Counts keyed rows that carry VALID, whose new VALID is "1" and differs, ignoring case,
		// from the stored value; a stored empty VALID counts as a change.
		for (DynaBean bean : lists) {
			String pkValue = bean.getPkValue();
			if (StringUtil.isNotEmpty(pkValue)) {
				if (bean.containsKey("VALID")) {
					DynaBean oldBean = oldUserInfos.get(pkValue);
					if ((!oldBean.getStr("VALID", "").equalsIgnoreCase(bean.getStr("VALID"))
							&& ("1".equalsIgnoreCase(bean.getStr("VALID"))))) {
						yxNum++;
					}
				}
			}
		}

		// The quota check runs only when at least one user becomes valid and before any row is
		// written, so a rejected batch writes nothing. Like doSave, it compares the current valid
		// count plus one with the total limit.
		if (yxNum>0&&WebUtils.isSaas()) {
			EndUser endUser = SecurityUserHolder.getCurrentUser();
			SaasPermInfo si = saasManager.getSaasPermInfo(endUser.getZhId(), "0");
			if (si.getValidUserLimit() + 1 > si.getAllUserLimit()) {
				throw new PlatformException("人员超过上限了,当前有效人员为" + si.getValidUserLimit() + "人。",
						PlatformExceptionEnum.JE_SAAS_USER_ERROR);
			}
		}

		for (DynaBean bean : lists) {
			String pkValue = bean.getPkValue();
			if (StringUtil.isNotEmpty(pkValue)) {
				// A keyed row whose VALID changes to "0" has clearUserToken called for its USERID
				// before the update is written.
				if (bean.containsKey("VALID")) {
					DynaBean oldBean = oldUserInfos.get(pkValue);
					if ((!oldBean.getStr("VALID", "").equalsIgnoreCase(bean.getStr("VALID"))
							&& ("0".equalsIgnoreCase(bean.getStr("VALID"))))) {
						// 清空用户所有token
						userManager.clearUserToken(pkValue);
					}
				}
				// Updates get modify audit fields and IM update; rows without a key get create
				// audit fields, are inserted and added to IM. The stored bean returned by either
				// path replaces the loop variable.
				serviceTemplate.buildModelModifyInfo(bean);
				bean = serviceTemplate.update(bean);
				imManager.updateUser4Im(bean);
			} else {
				serviceTemplate.buildModelCreateInfo(bean);
				bean = serviceTemplate.insert(bean);
				imManager.addUser4Im(bean);
			}
			updateList.add(bean);
		}

		// After the loop, supervisor sync runs once over all saved USERIDs joined by commas, and
		// caches and SaaS quota are refreshed for the caller's tenant.
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		userManager.syncDeptZgld(
				StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(updateList, "USERID"), ","), false);
		userManager.removeLeaderAndBranch(endUser.getZhId());
		if (WebUtils.isSaas()) {
			saasManager.getSaasPermInfo(endUser.getZhId(), "1");
		}

		// The message count is the number of rows saved, inserts included.
		this.toWrite(jsonBuilder.returnSuccessJson("\"" + updateList.size() + "条记录被更新\""), request, response);
	}

	@Override
	@RequestMapping(value = { "/doDisable" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doDisable(MethodArgument param) {
		// doRemove with false disables; the count in the message is the number of comma-separated
		// ids sent, not a count returned by the service.
		String ids = param.getIds();
		if (StringUtil.isNotEmpty(ids)) {
			userManager.doRemove(ids, false);
			this.toWrite(jsonBuilder.returnSuccessJson("\"" + ids.split(",").length + "条记录已禁用!\""), param.getRequest(),
					param.getResponse());
		} else {
			this.toWrite(jsonBuilder.returnFailureJson("\"传入信息无错误 ！\""), param.getRequest(), param.getResponse());
		}
	}

	@Override
	@RequestMapping(value = { "/doRemove" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doRemove(MethodArgument param) {
		String ids = param.getIds();
		if (StringUtil.isNotEmpty(ids)) {
			// doRemove with true deletes, after which the users are removed from IM and
			// leader/branch data are cleared for the caller's tenant.
			userManager.doRemove(ids, true);
			imManager.deleteUser4Im(ids);
			userManager.removeLeaderAndBranch(SecurityUserHolder.getCurrentUser().getZhId());
			this.toWrite(jsonBuilder.returnSuccessJson("\"" + ids.split(",").length + "条记录已删除!\""), param.getRequest(),
					param.getResponse());
		} else {
			this.toWrite(jsonBuilder.returnFailureJson("\"传入信息无错误 ！\""), param.getRequest(), param.getResponse());
		}
	}

	@RequestMapping(value = { "/loadAppUser" }, method = { RequestMethod.POST })
	@ResponseBody
	public void loadAppUser(MethodArgument param) {
		// Builds one JSON config per dictionary code, each rooted at ROOT with empty filter and
		// order; the client's whereSql and onlyItem go to queryAppUser alongside, and excludes
		// must be present for the split.
		Boolean onlyItem = param.getOnlyItem();
		String whereSql = param.getWhereSql();
		String excludes = param.getExcludes();
		String[] ddCodes = new String[] { "JE_CORE_DEPTUSER", "JE_CORE_VROLEUSER", "JE_CORE_VSENTRYUSER" };
		JSONArray jsonArray = new JSONArray();
		for (String ddCode : ddCodes) {
			JSONObject obj = new JSONObject();
			obj.put("ddCode", ddCode);
			obj.put("ddName", "");
			obj.put("rootId", "ROOT");
			obj.put("nodeInfo", ddCode);
			obj.put("whereSql", "");
			obj.put("orderSql", "");
			jsonArray.add(obj);
		}
		List array = rbacServiceTemplate.queryAppUser(jsonArray, onlyItem, whereSql);
		this.toWrite(jsonAssist.buildListPageJson(Long.valueOf(array.size()), array, excludes.split(","), false),
				param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/doEnabled" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doEnabled(MethodArgument param) {
		String ids = param.getIds();
		if (StringUtil.isNotEmpty(ids)) {
			// Enables the listed ids, clears leader/branch data for the caller's tenant and
			// reports the number of ids sent.
			userManager.doEnabled(ids);
			userManager.removeLeaderAndBranch(SecurityUserHolder.getCurrentUser().getZhId());
			this.toWrite(jsonBuilder.returnSuccessJson("\"" + ids.split(",").length + "条记录已启用!\""), param.getRequest(),
					param.getResponse());
		} else {
			this.toWrite(jsonBuilder.returnFailureJson("\"传入信息无错误 ！\""), param.getRequest(), param.getResponse());
		}
	}

	@RequestMapping(value = { "/doUpdateDept" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doUpdateDept(MethodArgument param) {
		// Moves the users in ids to the deptId request parameter through UserManager, then clears
		// leader/branch data for the caller's tenant.
		HttpServletRequest request = param.getRequest();
		String ids = param.getIds();
		String deptId = request.getParameter("deptId");
		userManager.doUpdateDept(ids, deptId);
		userManager.removeLeaderAndBranch(SecurityUserHolder.getCurrentUser().getZhId());
		this.toWrite(jsonBuilder.returnSuccessJson("\"操作成功!\""), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/getCurrentUserInfo" }, method = { RequestMethod.POST })
	@ResponseBody
	public void getCurrentUserInfo(HttpServletRequest request, HttpServletResponse response) {
		// Leader and branch info are looked up in two caches keyed by USERID; if either is
		// missing, both are recomputed, stored on the session EndUser and the user is put back
		// under the token.
		EndUser user = SecurityUserHolder.getCurrentUser();
		UserLeader leaderObj = UserLeaderCacheManager.getCacheValue(user.getUserId());
		UserLeader branchObj = UserBranchCacheManager.getCacheValue(user.getUserId());
		if (leaderObj == null || branchObj == null) {
			leaderObj = userManager.getUserLeaderInfo(user.getUserId());
			branchObj = userManager.getUserBranchInfo(user.getUserId());
			user.setLeaderInfo(leaderObj);
			user.setBranchInfo(branchObj);
			TokenUserCacheManager.putCache(SecurityUserHolder.getToken(), user);
		}
		// Password, permissions, excluded perms, proxy user and admin permission info are left out
		// of the serialized user.
		String json = jsonAssist.buildModelJson(user,
				new String[] { "proxyUser", "excludePerms", "password", "permissions", "adminPermInfo" });
		this.toWrite(json, request, response);
	}

	@RequestMapping(value = { "/updateUserLocked" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void updateUserLocked(MethodArgument param) {
		// The locked flag is set only on the session EndUser object; nothing is written to the
		// table or put back into the token cache here.
		HttpServletRequest request = param.getRequest();
		String locked = request.getParameter("locked");
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		endUser.setLocked(locked);
		this.toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/doCallAt" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doCallAt(MethodArgument param) {
		// Unbinds one external account from the caller's JE_CORE_AT row: type qq, wx, dt, email or
		// phone picks the columns to blank, and any other value blanks nothing but still rebuilds
		// the summary.
		HttpServletRequest request = param.getRequest();
		String atType = request.getParameter("type");
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		DynaBean at = serviceTemplate.selectOne("JE_CORE_AT", " AND USERID='" + endUser.getUserId() + "'");
		if (at != null) {
			List<String> rzfs = new ArrayList<String>();
			List<String> rzfsName = new ArrayList<String>();
			if ("qq".equals(atType)) {
				at.set("AT_QQ_OPENID", "");
				at.set("AT_QQ_NAME", "");
				at.set("AT_QQ_T", "");
			} else if ("wx".equals(atType)) {
				at.set("AT_WX_OPENID", "");
				at.set("AT_WX_NAME", "");
				at.set("AT_WX_T", "");
			} else if ("dt".equals(atType)) {
				at.set("AT_DD_OPENID", "");
				at.set("AT_DD_NAME", "");
				at.set("AT_DD_T", "");
			} else if ("email".equals(atType)) {
				at.set("AT_EMAIL", "");
				at.set("AT_EMAIL_T", "");
			} else if ("phone".equals(atType)) {
				at.set("AT_PHONE", "");
				at.set("AT_PHONE_T", "");
			}
			// AT_RZFS_CODE and AT_RZFS_NAME are rebuilt as parallel comma-joined lists of the
			// bindings left, in the fixed order QQ, WX, EMAIL, PHONE, DT; with only WX and PHONE
			// left, the code becomes WX,PHONE.
			if (StringUtil.isNotEmpty(at.getStr("AT_QQ_OPENID"))) {
				rzfs.add("QQ");
				rzfsName.add("QQ");
			}
			if (StringUtil.isNotEmpty(at.getStr("AT_WX_OPENID"))) {
				rzfs.add("WX");
				rzfsName.add("微信");
			}
			if (StringUtil.isNotEmpty(at.getStr("AT_EMAIL"))) {
				rzfs.add("EMAIL");
				rzfsName.add("邮箱");
			}
			if (StringUtil.isNotEmpty(at.getStr("AT_PHONE"))) {
				rzfs.add("PHONE");
				rzfsName.add("手机");
			}
			if (StringUtil.isNotEmpty(at.getStr("AT_DD_OPENID"))) {
				rzfs.add("DT");
				rzfsName.add("钉钉");
			}
			at.set("AT_RZFS_CODE", StringUtil.buildSplitString(ArrayUtils.getArray(rzfs), ","));
			at.set("AT_RZFS_NAME", StringUtil.buildSplitString(ArrayUtils.getArray(rzfsName), ","));
			serviceTemplate.update(at);
		}
		// Success is reported even when the caller has no JE_CORE_AT row and nothing was changed.
		this.toWrite(jsonBuilder.returnSuccessJson("\"取消成功!\""), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/loadUserInfo" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void loadUserInfo(MethodArgument param) {
		// Lists users with STATUS '1', limited to the caller's ZHID in SaaS mode, reading only id,
		// code, name and photo columns.
		String whereSql = " AND STATUS='1'";
		if (WebUtils.isSaas()) {
			EndUser endUser = SecurityUserHolder.getCurrentUser();
			whereSql += " AND ZHID='" + endUser.getZhId() + "'";
		}
		List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", whereSql,
				"USERID,USERCODE,USERNAME,PHOTO");
		List<DynaBean> documents = documentManager.getDocInfoList(
				" AND DOCUMENT_FIELDCODE='PHOTO' AND DOCUMENT_TABLECODE='JE_CORE_ENDUSER' AND DOCUMENT_PKVALUE IN ("
						+ StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(users, "USERID")) + ")",
				"JE_CORE_ENDUSER",
				"JE_CORE_DOCUMENT_ID,DOCUMENT_PKVALUE,DOCUMENT_ADDRESS,DOCUMENT_SAVETYPE,DOCUMENT_PRIVATEKEY");
		// PHOTO documents are mapped by DOCUMENT_PKVALUE, which holds the user id; if a user has
		// several, the last one read wins. PHOTOURL stays empty when there is no document or its
		// DOCUMENT_PRIVATEKEY is empty.
		Map<String, DynaBean> documentInfos = new HashMap<String, DynaBean>();
		for (DynaBean document : documents) {
			documentInfos.put(document.getStr("DOCUMENT_PKVALUE"), document);
		}
		for (DynaBean user : users) {
			String userId = user.getStr("USERID");
			user.set("PHOTOURL", "");
			if (documentInfos.containsKey(userId)) {
				DynaBean docInfo = documentInfos.get(userId);
				if (StringUtil.isNotEmpty(docInfo.getStr("DOCUMENT_PRIVATEKEY"))) {
					user.set("PHOTOURL", docInfo.getStr("DOCUMENT_PRIVATEKEY"));
				}
			}
		}
		this.toWrite(jsonBuilder.buildListPageJson(Long.valueOf(users.size()), users, false), param.getRequest(),
				param.getResponse());
	}

	@Override
	@RequestMapping(value = { "/checkFieldUniquen" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void checkFieldUniquen(MethodArgument param) {
		// Outside SaaS mode a non-empty whereSql gets SHADOW='0' added, so only those rows count
		// toward uniqueness; in SaaS mode, or with no whereSql, the bean is passed on unchanged.
		HttpServletRequest request = param.getRequest();
		String whereSql = param.getWhereSql();
		DynaBean dynaBean = param.getDynaBean();
		String fieldCode = request.getParameter("FIELDCODE");
		if (!WebUtils.isSaas()) {
			if (StringUtil.isNotEmpty(whereSql)) {
				whereSql += " AND SHADOW='0'";
				dynaBean.set("$WHERE$", whereSql);
			}
		}
		Boolean success = dynaBeanTemplate.checkFieldUniquen(dynaBean, fieldCode);
		if (success) {
			this.toWrite(jsonBuilder.returnSuccessJson("\"验证成功!\""), param.getRequest(), param.getResponse());
		} else {
			this.toWrite(jsonBuilder.returnFailureJson("\"违反唯一性约束!\""), param.getRequest(), param.getResponse());
		}
	}

	@RequestMapping(value = { "/getUserStatistic" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void getUserStatistic(MethodArgument param) {
		// Reads the caller's tenant quota with flag "1", as the write handlers do after changes,
		// and returns the limit, non-disabled total, valid and not-valid counts as strings.
		String zhId = SecurityUserHolder.getCurrentUser().getZhId();
		JSONObject returnObj = new JSONObject();
		SaasPermInfo si = saasManager.getSaasPermInfo(zhId, "1");
		returnObj.put("limitNumbers", si.getAllUserLimit() + "");// 人员限制数
		returnObj.put("totalUsersBesideDisabled", si.getNowUserLimit() + "");// 人员总数(除禁用)
		returnObj.put("totalAvailableUsers", si.getValidUserLimit() + "");// 生效人员总数
		returnObj.put("totalUnavailableUsers", si.getNoValidUserLimit() + "");// 未生效人员总数
		this.toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
	}

	/**
	 * 查询用户的默认角色
	 */
	@RequestMapping(value = { "/findUserDefaultRoles" }, method = {
			RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public BaseRespResult findUserDefaultRoles(MethodArgument param) {
		// A null or empty role list becomes an error result with the unknown-error code; otherwise
		// the list is returned wrapped in a success result.
		String tenantId = SecurityUserHolder.getCurrentUser().getZhId();
		List<DynaBean> userDefaultRoles = userManager.findUserDefaultRoles(tenantId);
		if (userDefaultRoles != null && userDefaultRoles.size() > 0) {
			return BaseRespResult.successResult(userDefaultRoles);
		} else {
			return BaseRespResult.errorResult(PlatformExceptionEnum.UNKOWN_ERROR.getCode(), "找不到用户的默认角色");
		}
	}

	/**
	 * Returns a new array with StringUtil.escapeSql applied to each element and leaves the input
	 * unchanged; an empty array gives an empty array. Handlers use it before putting request ids
	 * into IN lists.
	 */
	private static String[] escapeQuotes(String[] values) {
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			escaped[i] = StringUtil.escapeSql(values[i]);
		}
		return escaped;
	}
}
