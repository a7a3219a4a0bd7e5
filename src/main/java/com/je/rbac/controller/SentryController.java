/*
 * Spring endpoints under /je/rbac/sentry that list, create, update, disable, remove, enable and
 * move nodes of the sentry tree in JE_CORE_SENTRY, and that attach users to or detach them from a
 * sentry. Most endpoints follow one pattern. When system variable JE_SYS_ADMINPERM is "1" and the
 * current user's back-user code differs from JE_SYS_ADMIN, the sentry ids involved are checked
 * against the user's admin-perm sets, getSentrySees for reads and getSentryUpdates for writes. On
 * a miss the endpoint writes a failure JSON and returns. Otherwise it delegates to SentryManager
 * or the inherited AbstractDynaController method and writes the result with toWrite. Reads are
 * narrowed by rewriting the where SQL that is passed on in the bean under "$WHERE$".
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.RoleManager;
import com.je.rbac.service.SentryManager;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value ={"/je/rbac/sentry"})
public class SentryController extends AbstractDynaController {
	
	// Does the sentry-specific persistence work: save, update, disable/remove, enable, user links,
	// move and user-info sync.
	@Autowired
	private SentryManager sentryManager;
	// Used here only in doSave, to derive a new child's tree order index.
	@Autowired
	private RoleManager roleManager;

	@Override
	@RequestMapping(value = { "/load" }, method = { RequestMethod.POST })
	@ResponseBody
	public void load(final MethodArgument param) {
		String whereSql = param.getWhereSql();
		DynaBean dynaBean = param.getDynaBean();
		// In SaaS mode only the tenant filter is added and the admin-perm filter is not, whereas
		// getTree can apply both.
		if (WebUtils.isSaas()) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			// The tenant id is escaped before being quoted into SQL; the result replaces "$WHERE$"
			// so the inherited load reads the narrowed condition.
			whereSql = whereSql + " AND ZHID='" + StringUtil.escapeSql(user.getZhId()) + "'";
			dynaBean.set("$WHERE$", whereSql);
		} else {
			if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
				EndUser user = SecurityUserHolder.getCurrentUser();
				if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
					// Restricts rows to the sentry ids the user may see, joined into the IN list
					// by StringUtil.buildArrayToString.
					whereSql = whereSql + " AND SENTRYID IN ("
							+ StringUtil.buildArrayToString(ArrayUtils.getArray((user.getAdminPermInfo().getSentrySees())))
							+ ")";
					dynaBean.set("$WHERE$", whereSql);
				}
			}
		}
		// Hands the possibly rewritten bean back before the inherited load runs.
		param.setDynaBean(dynaBean);
		super.load(param);
	}

	@Override
	@RequestMapping(value = { "/doSave" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doSave(final MethodArgument param) {
		final DynaBean dynaBean = param.getDynaBean();
		final String codeGenFieldInfo = param.getCodeGenFieldInfo();
		final String batchFilesFields = param.getBatchFilesFields();
		final String funcCode = param.getFuncCode();
		final HttpServletRequest request = param.getRequest();
		// Standard create info is filled first, so the code generation and batch-file steps see a
		// complete bean.
		serviceTemplate.buildModelCreateInfo(dynaBean);
		if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
			dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
		}
		if (StringUtil.isNotEmpty(batchFilesFields)) {
			dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, true, request);
		}
		// Only a save that carries PATH, meaning a child under an existing node, gets tree fields.
		// For example, with PATH "/r/p" and a generated uuid u, the primary-key field named by
		// "$PK_CODE$" becomes u, PARENTPATH becomes "/r/p" and PATH becomes "/r/p/u", so each path
		// ends in the node's own id.
		if (StringUtil.isNotEmpty(dynaBean.getStr("PATH"))) {
			String uuid = JEUUID.uuid();
			dynaBean.setStr(dynaBean.getStr("$PK_CODE$"), uuid);
			dynaBean.set("PARENTPATH", dynaBean.getStr("PATH"));
			dynaBean.set("PATH", dynaBean.getStr("PATH") + "/" + uuid);
			dynaBean.set("LAYER", dynaBean.getStr("LAYER"));
			// The parent is loaded by PARENT. Creating a child requires update rights on the
			// parent's SENTRYID, not on the new node.
			DynaBean parent = serviceTemplate.selectOneByPk(dynaBean.getStr("$TABLE_CODE$"),
					dynaBean.getStr("PARENT"));
			//判断是否有权限修改
			if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
				EndUser user = SecurityUserHolder.getCurrentUser();
				if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
					if (!user.getAdminPermInfo().getSentryUpdates().contains(parent.getStr("SENTRYID"))) {
						toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + parent.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
						return;
					}
				}
			}
			// A parent that was a LEAF becomes GENERAL once it gets a child; the NODETYPE!='ROOT'
			// condition keeps a ROOT node unchanged.
			if ("LEAF".equals(parent.getStr("NODETYPE"))) {
				pcServiceTemplate.executeSql(" UPDATE JE_CORE_SENTRY SET NODETYPE='GENERAL' where SENTRYID = '"
						+ StringUtil.escapeSql(dynaBean.getStr("PARENT")) + "' AND NODETYPE!='" + "ROOT"
						+ "'");
			}
			// The child starts with the parent's TREEORDERINDEX, which generateTreeOrderIndex
			// receives on the bean to derive the child's own index.
			dynaBean.set("TREEORDERINDEX", parent.get("TREEORDERINDEX"));
			roleManager.generateTreeOrderIndex(dynaBean);
		}
		EndUser user = SecurityUserHolder.getCurrentUser();
		//生成对应的表名称
		dynaBean.setStr("TABLECODE","JE_CORE_SENTRY_" + dynaBean.getStr("SENTRYCODE").toUpperCase());
		// Group and tenant fields are filled from the current user only when the request left them
		// empty; supplied values are kept.
		if(StringUtil.isEmpty(dynaBean.getStr("JTGSID",""))) {
			dynaBean.set("JTGSID", user.getJtgsId());
			dynaBean.set("JTGSMC", user.getJtgsMc());
		}
		if(StringUtil.isEmpty(dynaBean.getStr("ZHID",""))) {
			dynaBean.set("ZHID", user.getZhId());
			dynaBean.set("ZHMC", user.getZhMc());
		}
		// Creator fields and CREATETIME are always overwritten from the current user and the
		// server clock, whatever the request sent.
		dynaBean.set("CREATEUSER", user.getUserCode());
		dynaBean.set("CREATEUSERID", user.getUserId());
		dynaBean.set("CREATEUSERNAME", user.getUsername());
		dynaBean.set("CREATEORG", user.getDeptCode());
		dynaBean.set("CREATEORGID", user.getDeptId());
		dynaBean.set("CREATEORGNAME", user.getDeptName());
		dynaBean.set("CREATETIME", DateUtils.formatDateTime(new Date()));
		// The bean returned by the manager is serialized into the success JSON.
		DynaBean insert = this.sentryManager.doSave(dynaBean);
		final String strData = jsonBuilder.toJson(insert);
		toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
	}

	@Override
	@RequestMapping(value = { "/doUpdate" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doUpdate(final MethodArgument param) {
		final DynaBean dynaBean = param.getDynaBean();
		HttpServletRequest request = param.getRequest();
		// A non-empty SY_NODETYPE request parameter overrides the bean's NODETYPE before saving.
		if (StringUtil.isNotEmpty(request.getParameter("SY_NODETYPE"))) {
			dynaBean.set("NODETYPE", request.getParameter("SY_NODETYPE"));
		}
		//判断是否有权限修改
		if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
				// The write check uses the bean's own SENTRYID, and the failure message uses the
				// submitted SENTRYNAME.
				if (!user.getAdminPermInfo().getSentryUpdates().contains(dynaBean.getStr("SENTRYID"))) {
					toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dynaBean.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
					return;
				}
			}
		}
		//修改岗位信息
		this.sentryManager.doUpdate(dynaBean);
		//判断是否需要同步人员岗位信息
		List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND SENTRYIDS LIKE '%" + StringUtil.escapeSql(dynaBean.getStr("SENTRYID")) + "%'");
		// The inherited doUpdate also runs with the same param after the manager's update.
		super.doUpdate(param);
		// User info is synced only after both updates, and only when at least one user matched.
		if (users.size() > 0) {
			this.sentryManager.syncUserInfo(users);
		}
	}

	@Override
	@RequestMapping(value = { "/doDisable" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doDisable(final MethodArgument param) {
		final String tableCode = param.getTableCode();
		final String ids = param.getIds();
		// tableCode must be non-empty even though only ids reach the manager.
		if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
			toWrite(this.jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
			return;
		}
		if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
				// ids is comma-separated, and the first id outside the update set aborts the
				// request. For example, ids "a,b" with update set {a} fails on b, names b's
				// SENTRYNAME and disables nothing.
				for (String id : ids.split(",")) {
					if (!user.getAdminPermInfo().getSentryUpdates().contains(id)) {
						DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", id);
						toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
						return;
					}
				}
			}
		}
		// Shares the manager's doRemove with the remove endpoint; the only difference is the
		// second argument, false here.
		Integer count = sentryManager.doRemove(ids, false);
		// The success message reports the count returned by the manager.
		toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被更新!\""), param.getRequest(), param.getResponse());
	}

	@Override
	@RequestMapping(value = { "/doRemove" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doRemove(final MethodArgument param) {
		final String tableCode = param.getTableCode();
		final String ids = param.getIds();
		if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
			toWrite(this.jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
			return;
		}
		//判断是否有岗位的修改权限
		if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
				// Same all-or-nothing check as doDisable: every id must be in the update set
				// before anything is removed.
				for (String id : ids.split(",")) {
					if (!user.getAdminPermInfo().getSentryUpdates().contains(id)) {
						DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", id);
						toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
						return;
					}
				}
			}
		}
		// Second argument true, compared with false in doDisable.
		Integer count = sentryManager.doRemove(ids, true);
		toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被更新!\""), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/doEnabled" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doEnabled(final MethodArgument param) {
		final String tableCode = param.getTableCode();
		final String ids = param.getIds();
		if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
			toWrite(this.jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), param.getRequest(), param.getResponse());
			return;
		}
		if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
				// Every id must pass the update check before any is enabled.
				for (String id : ids.split(",")) {
					if (!user.getAdminPermInfo().getSentryUpdates().contains(id)) {
						DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", id);
						toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
						return;
					}
				}
			}
		}
		// The returned count is reported as the number of enabled records.
		Integer count = sentryManager.doEnabled(ids);
		toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被启用!\""), param.getRequest(), param.getResponse());
		return;
	}

	/**
	 * 加载当前岗位下的人员
	 */
	@RequestMapping(value = { "/loadSentryUsers" }, method = { RequestMethod.POST })
	@ResponseBody
	public void loadSentryUsers(final MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		String sentryId = request.getParameter("sentryId");
		// Selects users linked to the sentry through JE_CORE_SENTRY_USER, ordered by department
		// order and then user order; this endpoint performs no admin-perm check.
		List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID='" + StringUtil.escapeSql(sentryId) + "') ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC");
		// The total is the list size, so the client gets the whole list as a single page.
		toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = { "/implUsers" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void implUsers(final MethodArgument param) {
		String ids = param.getIds();
		String pkValue = param.getPkValue();
		// Both the user ids and pkValue, the target sentry id, must be non-empty; otherwise a
		// failure JSON is written.
		if (StringUtil.isNotEmpty(ids) && StringUtil.isNotEmpty(pkValue)) {
			if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
				EndUser user = SecurityUserHolder.getCurrentUser();
				if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
					// Only the sentry itself is checked against the update set, not the users
					// being attached.
					if (!user.getAdminPermInfo().getSentryUpdates().contains(pkValue)) {
						DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", pkValue);
						toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
						return;
					}
				}
			}
			// ids is passed unchanged to the manager, which creates the links.
			this.sentryManager.implUsers(ids, pkValue);
			toWrite(jsonBuilder.returnSuccessJson("\"更新成功!\""), param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
		}
	}

	@RequestMapping(value = { "/removeUsers" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void removeUsers(final MethodArgument param) {
		String ids = param.getIds();
		String pkValue = param.getPkValue();
		// Same preconditions as implUsers: user ids plus the sentry id in pkValue.
		if (StringUtil.isNotEmpty(ids) && StringUtil.isNotEmpty(pkValue)) {
			//判断当前登录人是否具有岗位修改权限
			if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
				EndUser user = SecurityUserHolder.getCurrentUser();
				if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
					if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
						// Update rights on the sentry are required to detach users from it.
						if (!user.getAdminPermInfo().getSentryUpdates().contains(pkValue)) {
							DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", pkValue);
							toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
							return;
						}
					}
				}
			}
			// The manager removes the links for the listed users from this sentry.
			this.sentryManager.removeUsers(ids, pkValue);
			toWrite(jsonBuilder.returnSuccessJson("\"移除成功!\""), param.getRequest(), param.getResponse());
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
		}
	}

	@Override
	@RequestMapping(value = { "/getTree" }, method = { RequestMethod.POST })
	@ResponseBody
	public void getTree(final MethodArgument param) {
		String whereSql = param.getWhereSql();
		DynaBean dynaBean = param.getDynaBean();
		// Unlike load, the tenant filter and the admin-perm filter can both apply, each appending
		// to the same whereSql.
		if (WebUtils.isSaas()) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			whereSql = whereSql + " AND ZHID='" + StringUtil.escapeSql(user.getZhId()) + "'";
			dynaBean.set("$WHERE$", whereSql);
		}
		if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
				// Limits tree nodes to the sentries the user may see.
				whereSql = whereSql + " AND SENTRYID IN ("
						+ StringUtil.buildArrayToString(ArrayUtils.getArray((user.getAdminPermInfo().getSentrySees())))
						+ ")";
				System.out.println(whereSql);
				dynaBean.set("$WHERE$", whereSql);
			}
		}
		param.setDynaBean(dynaBean);
		// The inherited getTree builds the tree from the bean carrying the rewritten "$WHERE$".
		super.getTree(param);
	}

	@Override
	@RequestMapping(value = { "/treeMove" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void treeMove(final MethodArgument param) {
		final Set<String> includes = null;
		final HttpServletRequest request = param.getRequest();
		DynaBean dynaBean = param.getDynaBean();
		//判断是否有权限
		if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
			EndUser user = SecurityUserHolder.getCurrentUser();
			if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
				// A move needs update rights on both the new parent, taken from SY_PARENT, and the
				// node being moved; the parent is checked first.
				String newParentId = request.getParameter("SY_PARENT");
				if (!user.getAdminPermInfo().getSentryUpdates().contains(newParentId)) {
					DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", newParentId);
					toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
					return;
				}
				if (!user.getAdminPermInfo().getSentryUpdates().contains(dynaBean.getStr("SENTRYID"))) {
					DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", dynaBean.getStr("SENTRYID"));
					toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
					return;
				}
			}
		}
		// The manager receives the raw request as well, so it can read move parameters not held on
		// the bean.
		final DynaBean dynaBean2 = this.sentryManager.sentryMove(dynaBean, request);
		toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(dynaBean2)), param.getRequest(), param.getResponse());
	}

	@Override
	@RequestMapping(value = { "/doUpdateList" }, method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doUpdateList(final MethodArgument param) {
		String strData = param.getStrData();
		DynaBean dynaBean = param.getDynaBean();
		if (StringUtil.isNotEmpty(strData)) {
			// Field keys in the raw JSON text are renamed before parsing. The first replacement
			// does not touch "SY_TREEORDERINDEX", since "SY_" is followed by "TREE" there, so the
			// second rename still finds it.
			strData = strData.replaceAll("SY_ORDERINDEX", "ORDERINDEX");
			strData = strData.replaceAll("SY_TREEORDERINDEX", "TREEORDERINDEX");
			// The rewritten text is stored back so the inherited doUpdateList sees the renamed
			// fields too.
			param.setStrData(strData);
			String tableCode = dynaBean.getStr("$TABLE_CODE$");
			// Builds one bean per submitted row for the table named in "$TABLE_CODE$".
			List<DynaBean> lists = BeanUtils.getInstance().buildUpdateList(strData, tableCode);
			//判断是否有岗位修改权限
			if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM"))) {
				EndUser user = SecurityUserHolder.getCurrentUser();
				if (!WebUtils.getSysVar("JE_SYS_ADMIN").equals(user.getBackUserCode())) {
					// All rows are checked before any update, so one failing row aborts the whole
					// batch.
					for (DynaBean bean : lists) {
						if (!user.getAdminPermInfo().getSentryUpdates().contains(bean.getStr("SENTRYID"))) {
							DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", bean.getStr("SENTRYID"));
							toWrite(jsonBuilder.returnFailureJson("\"" + "您没有岗位【" + dept.getStr("SENTRYNAME") + "】修改权限!" + "\""), param.getRequest(), param.getResponse());
							return;
						}
					}
				}
			}
			// Each row is updated through the manager. The inherited doUpdateList then processes
			// the same strData, and when strData is empty only the inherited method runs.
			for (DynaBean bean : lists) {
				this.sentryManager.doUpdate(bean);
			}
		}
		super.doUpdateList(param);
	}
	
}
