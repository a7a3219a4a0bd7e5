/*
 * Mirrors an organisation tree between the platform's own department and user tables
 * (JE_CORE_DEPARTMENT, JE_CORE_ENDUSER), a local mirror kept in JE_CP_DEPT and JE_CP_USER, and
 * WeChat Work, reached through the WxCpService client. The mirror is filled either from the local
 * tree or from WeChat. autoHook and bindDdAtUser link mirror rows to local records, and
 * syncWxDeptUser pushes the mirror back to WeChat, creating, moving and deleting departments and
 * users there. The client field is assigned only in init, so every method that calls the WeChat
 * API needs init to have run first on this bean. Tree rows are written depth-first by the cascade
 * helpers, and doSend, doYq, doEnableUser and syncUserStatus act on the mirror users.
 */
package com.je.wx.service;

import com.je.cache.service.message.WxCpUserCacheManager;
import com.je.core.constants.message.WxTwType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.EmailManager;
import com.je.message.service.WxMsgManager;
import com.je.message.vo.EmailMsgVo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.chanjar.weixin.common.bean.result.WxError;
import me.chanjar.weixin.common.exception.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpInMemoryConfigStorage;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.WxCpServiceImpl;
import me.chanjar.weixin.cp.bean.WxCpDepart;
import me.chanjar.weixin.cp.bean.WxCpUser;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as the single bean "wxCpManager", so the WeChat client held in its field
 * is shared by every caller, and each init call replaces it for all of them.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
@Component("wxCpManager")
public class WxCpManagerImpl implements WxCpManager {
	// Not injected: it stays null until init builds it. After that, every WeChat department and
	// user call in this class goes through this one instance.
	private WxCpService wxCpService;
	@Autowired
	private WxMsgManager wxMsgManager;
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private EmailManager emailManager;
	@Autowired
	private UserManager userManager;

	@Override
	public void init() throws WxErrorException {
		// Each call builds a new client and configuration from system variables, so changed
		// settings take effect the next time init runs.
		wxCpService = new WxCpServiceImpl();
		WxCpInMemoryConfigStorage config = new WxCpInMemoryConfigStorage();
		String corpId = WebUtils.getSysVar("JE_WXCP_CORPID");
		config.setCorpId(corpId);
		String corpSecret = WebUtils.getSysVar("JE_WXCP_USERCORPSECRET");
		config.setCorpSecret(corpSecret);
		// Both the corp id and the secret must be non-empty. Otherwise a WxErrorException carrying
		// code 10098 is thrown and the configuration is never attached to the client.
		if (StringUtil.isEmpty(corpId) || StringUtil.isEmpty(corpSecret)) {
			WxError errorInfo = new WxError();
			errorInfo.setErrorCode(10098);
			errorInfo.setErrorMsg("企业微信配置信息未配置，请配置后再试!");
			throw new WxErrorException(errorInfo);
		}
		// An unset agent id falls back to "0". A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		config.setAgentId(Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_WXCP_AGENTID"), "0")));// 设置微信企业号应用ID
		config.setToken("...");// 设置微信企业号应用的Token(非使用可不填)
		config.setAesKey("...");// 设置微信企业号应用的EncodingAESKey(非使用可不填)
		wxCpService.setWxCpConfigStorage(config);
	}

	@Override
	public void implSysDeptUser() {
		String rabcJtgsSql = "";
		// In SaaS mode the local tables are restricted to the current user's ZHID. Otherwise the
		// filter stays empty and every local row is read.
		if (WebUtils.isSaas()) {
			rabcJtgsSql = " AND ZHID='" + SecurityUserHolder.getCurrentUser().getZhId() + "'";
		}
		String jtgsSql = WebUtils.getZhSql();
		// 删除所有微信部门(根节点除外)
		pcServiceTemplate.executeSql(" DELETE FROM JE_CP_DEPT WHERE 1=1 AND DEPT_TYPE='WX' AND SY_NODETYPE!='ROOT' " + jtgsSql);
		// The root row survives the delete above and becomes the parent of every first-level copy.
		DynaBean rootNode = serviceTemplate.selectOne("JE_CP_DEPT", " AND SY_NODETYPE='ROOT'");
		// 查询系统用户和部门,排除根节点
		List<DynaBean> sysDepts = serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND NODETYPE!='ROOT' " + rabcJtgsSql + " ORDER BY TREEORDERINDEX");
		// 递归插入系统人员和部门
		List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " " + rabcJtgsSql + " ORDER BY DEPTORDERINDEX ASC,USERORDER ASC");// 查询用户的时候需要排序
		// "ROOT" is the PARENT value of first-level local departments, so the recursion begins
		// with them.
		cascadeSysDeptNode("ROOT", sysDepts, rootNode, sysUsers);
	}

	@Override
	public void implWxDeptUser() throws WxErrorException {
		List<WxCpDepart> wxDepts = wxCpService.departGet();
		// 根据企业微信跟节点部门，查询所有子节点和人员
		WxCpDepart wxRoot = findWxRootDepart(wxDepts);
		// Passing true asks WeChat for users of all sub-departments too, so one call covers the
		// whole tree.
		List<WxCpUser> wxUsers = wxCpService.userList(wxRoot.getId(), true, 0);
		String jtgsSql = WebUtils.getJtgsSql();
		// 删除所有微信部门(根节点除外)
		pcServiceTemplate.executeSql(" DELETE FROM JE_CP_DEPT WHERE 1=1 AND DEPT_TYPE='WX' AND SY_NODETYPE!='ROOT' " + jtgsSql);
		DynaBean rootNode = serviceTemplate.selectOne("JE_CP_DEPT", " AND SY_NODETYPE='ROOT'");
		// 递归插入系统人员和部门
		cascadeInsDeptNode(wxRoot.getParentId(), wxDepts, rootNode, wxUsers);
	}

	@Override
	public void implSysDeptUser(String deptSql) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		// Outside SaaS the mirror tables are filtered to SY_ZHID 'SYSTEM'. In SaaS both the mirror
		// and the local queries use the current user's tenant id.
		String jtgsSql = "  AND SY_ZHID='SYSTEM'";
		String rbacJtgsSql = "";
		if (WebUtils.isSaas()) {
			rbacJtgsSql = " AND ZHID='" + currentUser.getZhId() + "'";
			jtgsSql = "  AND SY_ZHID='" + currentUser.getZhId() + "'";
		}
		List<DynaBean> depts = serviceTemplate.selectList("JE_CP_DEPT", deptSql + jtgsSql);
		for (DynaBean dept : depts) {
			String deptId = dept.getStr("JE_CP_DEPT_ID");
			String sysDeptId = dept.getStr("DEPT_GJBM_ID");
			// The subquery skips local users whose BACKUSERCODE already appears as the USER_ZH of
			// a WX mirror user. The query runs again for each department after earlier inserts, so
			// a user added under one department is not added again under a later one.
			List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + sysDeptId + "' " + rbacJtgsSql + " AND BACKUSERCODE NOT IN (SELECT USER_ZH FROM JE_CP_USER WHERE 1=1  AND USER_TYPE='WX' " + jtgsSql + ")");
			for (DynaBean sysUser : sysUsers) {
				DynaBean user = new DynaBean("JE_CP_USER", true);
				user.set("USER_ENABLE", "1");
				user.set("USER_TYPE", "WX");
				user.set("USER_NAME", sysUser.getStr("USERNAME"));
				user.set("USER_ZH", sysUser.getStr("BACKUSERCODE"));
				// The rows come from local users, so they are created already linked ("1"), with
				// the local user's name and id stored as the binding.
				user.set("USER_SFGJ_CODE", "1");
				user.set("USER_BDYH", sysUser.getStr("USERNAME"));
				user.set("USER_BDYH_ID", sysUser.getStr("USERID"));
				user.set("USER_JR_CODE", "4");// 设置默认未激活
				// An empty sync time marks the row as not yet pushed to WeChat.
				user.set("USER_ZJTBSJ", "");
				user.set("DEPT_NAME", dept.getStr("DEPT_NAME"));
				user.set("USER_SEX_CODE", sysUser.getStr("GENDER"));
				user.set("USER_ZW", sysUser.getStr("EXECUTIVENAME"));
				user.set("USER_SJ", sysUser.getStr("PHONE"));
				user.set("USER_ZJ", sysUser.getStr("ZUOJI"));
				user.set("USER_EMAIL", sysUser.getStr("COMPANYEMAIL"));
				user.set("USER_YWMZ", "");
				user.set("JE_CP_DEPT_ID", deptId);
				serviceTemplate.buildModelCreateInfo(user);
				serviceTemplate.insert(user);
			}
		}
	}
	
	@Override
	public void autoHook(String deptSql,String userSql){
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String jtgsSql = WebUtils.getJtgsSql();
		String deptJtgsSql = "";
		if (WebUtils.isSaas()) {
			// In SaaS mode the local candidates are limited to the current user's JTGSID.
			deptJtgsSql = " AND JTGSID='" + currentUser.getJtgsId() + "'";
		}
		List<DynaBean> wxDepts=serviceTemplate.selectList("JE_CP_DEPT"," AND DEPT_TYPE='WX' AND DEPT_SFGJ_CODE='0' "+deptSql+ jtgsSql);
		// Only local departments with STATUS '1' can be linked. The list is loaded once and
		// searched for every mirror department.
		List<DynaBean> sysDepts = serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND STATUS='1' " + deptJtgsSql);
		for (DynaBean wxDept : wxDepts) {
			String deptName = wxDept.getStr("DEPT_NAME");
			String gjFlag = wxDept.getStr("DEPT_SFGJ_CODE");
			String gjBmId = wxDept.getStr("DEPT_GJBM_ID");
			String gjBmName = wxDept.getStr("DEPT_GJBM_NAME");
			boolean flag=false;
			if ("1".equals(gjFlag) && StringUtil.isNotEmpty(gjBmId)) {
				//先判断标识符是否一致
				DynaBean dept = findBean(gjBmId, new String[] { "DEPTID" }, sysDepts);
				if (dept != null) {
					// 当且仅当 部门名称不一致才更新
					if (!gjBmName.equals(dept.getStr("DEPTNAME"))) {
						wxDept.set("DEPT_GJBM_NAME", dept.getStr("DEPTNAME"));
						serviceTemplate.buildModelModifyInfo(wxDept );
						serviceTemplate.update(wxDept);
					}
					flag=true;
				}
			}
			if(!flag){
				//再判断部门名称
				DynaBean dept = findBean(deptName, new String[] { "DEPTNAME" }, sysDepts);
				if (dept != null) {
					// Setting the flag to "1" takes this row out of the '0' filter, so later runs
					// do not relink it.
					wxDept.set("DEPT_SFGJ_CODE", "1");
					wxDept.set("DEPT_GJBM_NAME", dept.getStr("DEPTNAME"));
					wxDept.set("DEPT_GJBM_ID", dept.getStr("DEPTID"));
					serviceTemplate.buildModelModifyInfo(wxDept);
					serviceTemplate.update(wxDept);
				}
			}
		}
		
		List<DynaBean> wxUsers = serviceTemplate.selectList("JE_CP_USER", " AND USER_TYPE='WX' AND USER_SFGJ_CODE='0' " + userSql + jtgsSql);
		// Only local users with STATUS '1' are candidates, in the same tenant scope used for
		// departments.
		List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND STATUS='1' " + deptJtgsSql);
		for (DynaBean wxUser : wxUsers) {
			String gjFlag = wxUser.getStr("USER_SFGJ_CODE");
			String yhName = wxUser.getStr("USER_BDYH","");
			String yhId = wxUser.getStr("USER_BDYH_ID");
			boolean flag=false;
			if ("1".equals(gjFlag) && StringUtil.isNotEmpty(yhId)) {
				DynaBean user = findBean(yhId, new String[] { "USERID" }, sysUsers);
				if (user != null) {
					// 当且仅当 用户名称不一致才更新
					if (!yhName.equals(user.getStr("USERNAME"))) {
						wxUser.set("USER_BDYH", user.getStr("USERNAME"));
						serviceTemplate.buildModelModifyInfo(wxUser );
						serviceTemplate.update(wxUser);
					}
					flag=true;
				}
			}
			if(!flag){
				//根据用户名,账号,手机号,邮箱查找
				String userName=wxUser.getStr("USER_NAME");
				String userCode=wxUser.getStr("USER_ZH");
				String phone=wxUser.getStr("USER_SJ");
				String email=wxUser.getStr("USER_EMAIL");
				DynaBean user=null;
				// Fallback order is name, then account, then phone, then email, and each later key
				// is tried only when the earlier ones found nothing. For example, a mirror user
				// with no name match but USER_ZH "zs01" equal to a local BACKUSERCODE is linked by
				// account before phone and email are looked at.
				user=findBean(userName, new String[] { "USERNAME" }, sysUsers);
				if(user==null){
					user=findBean(userCode, new String[] { "BACKUSERCODE" }, sysUsers);
					if(user==null){
						// findBean already returns null for an empty value. The explicit checks
						// only avoid the loop call.
						if(StringUtil.isNotEmpty(phone)){
							user=findBean(phone, new String[] { "PHONE" }, sysUsers);
						}
						if(user==null && StringUtil.isNotEmpty(email)){
							user=findBean(email, new String[] { "COMPANYEMAIL" }, sysUsers);
						}
					}
				}
				if(user!=null){
					wxUser.set("USER_SFGJ_CODE", "1");
					wxUser.set("USER_BDYH", user.getStr("USERNAME"));
					wxUser.set("USER_BDYH_ID", user.getStr("USERID"));
					serviceTemplate.buildModelModifyInfo(wxUser);
					serviceTemplate.update(wxUser);
				}
			}
		}
	}
	
	@Override
	public void implWxDeptUser(String deptSql) throws WxErrorException {
		String jtgsSql = WebUtils.getJtgsSql();
		List<DynaBean> wxDepts = serviceTemplate.selectList("JE_CP_DEPT", deptSql + jtgsSql);
		for (DynaBean wxDept : wxDepts) {
			int wxDeptId = wxDept.getInt("DEPT_WXID");
			// Only mirror users of this department can be matched. A WeChat member with no row
			// here gets a new row in this department.
			List<DynaBean> wxUsers = serviceTemplate.selectList("JE_CP_USER", " AND JE_CP_DEPT_ID='" + wxDept.getStr("JE_CP_DEPT_ID") + "'");
			List<WxCpUser> users = wxCpService.userList(wxDeptId, false, 0);
			for (WxCpUser wxUser : users) {
				// Users are matched by WeChat user id first and then by display name, within this
				// department only.
				DynaBean u = findBean(wxUser.getUserId(), new String[] { "USER_ID" }, wxUsers);
				if (u == null) {
					u = findBean(wxUser.getName(), new String[] { "USER_NAME" }, wxUsers);
				}
				if (u != null) {
					// WeChat may return no enable value, and a null is stored as "1".
					u.set("USER_ENABLE", wxUser.getEnable() == null ? "1" : wxUser.getEnable());
					u.set("USER_TJ", wxUser.getAvatar());
					u.set("USER_NAME", wxUser.getName());
					u.set("USER_TYPE", "WX");
					u.set("USER_ZH", wxUser.getUserId());
					u.set("USER_SFGJ_CODE", "0");
					// Worked case: a row holding "3" whose WeChat status is 4 keeps "3". The same
					// row with WeChat status 1 gets 1.
					if("3".equals(u.getStr("USER_JR_CODE")) && wxUser.getStatus() == 4){
						u.set("USER_JR_CODE", "3");// 已邀请但微信中未激活的用户，保持已邀请状态
					}else{
						u.set("USER_JR_CODE", wxUser.getStatus());// 接收微信账号状态值
					}
					u.set("USER_ZJTBSJ", DateUtils.formatDateTime(new Date()));
					u.set("DEPT_NAME", wxDept.getStr("DEPT_NAME"));
					// Only gender "1" maps to MAN. Any other value, including null or "0", is
					// stored as WOMAN.
					u.set("USER_SEX_CODE", "1".equals(wxUser.getGender()) ? "MAN" : "WOMAN");
					u.set("USER_ZW", wxUser.getPosition());
					u.set("USER_SJ", wxUser.getMobile());
					u.set("USER_ZJ", wxUser.getTel());
					u.set("USER_EMAIL", wxUser.getEmail());

					// 将id设置为userId
					u.set("USER_ID", wxUser.getUserId());
					u.set("USER_WXID", wxUser.getWeiXinId());
					serviceTemplate.buildModelModifyInfo(u);
					serviceTemplate.update(u);
				} else { // 插入该对象
					DynaBean user = new DynaBean("JE_CP_USER", true);

					user.set("USER_ENABLE", wxUser.getEnable() == null ? "1" : wxUser.getEnable());
					user.set("USER_TJ", wxUser.getAvatar());
					user.set("USER_TYPE", "WX");
					user.set("USER_NAME", wxUser.getName());
					user.set("USER_ZH", wxUser.getUserId());
					user.set("USER_SFGJ_CODE", "0");
					user.set("USER_JR_CODE", wxUser.getStatus());
					user.set("USER_ZJTBSJ", DateUtils.formatDateTime(new Date()));
					user.set("DEPT_NAME", wxDept.getStr("DEPT_NAME"));
					user.set("USER_SEX_CODE", "1".equals(wxUser.getGender()) ? "MAN" : "WOMAN");
					user.set("USER_ZW", wxUser.getPosition());
					user.set("USER_SJ", wxUser.getMobile());
					user.set("USER_ZJ", wxUser.getTel());
					user.set("USER_EMAIL", wxUser.getEmail());
					user.set("USER_YWMZ", "");
					user.set("USER_SF", "");
					user.set("USER_ID", wxUser.getUserId());
					user.set("JE_CP_DEPT_ID", wxDept.getStr("JE_CP_DEPT_ID"));
					user.set("USER_WXID", wxUser.getWeiXinId());
					serviceTemplate.buildModelCreateInfo(user);
					serviceTemplate.insert(user);
				}
			}
		}
	}

	@Override
	public List<DynaBean> syncWxDeptUser(String deptSql, String userSql, JSONObject returnObj) throws WxErrorException {
		String syncType = "DEPT";
		if (returnObj.containsKey("syncType")) {
			syncType = returnObj.getString("syncType");
		}
		String jtgsSql = WebUtils.getJtgsSql();
		// Ordering by SY_TREEORDERINDEX puts a parent before its children. A parent created
		// earlier in the loop therefore already has DEPT_WXID on its list entry by the time its
		// children look it up.
		List<DynaBean> sysDepts = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='WX' " + deptSql + jtgsSql + " ORDER BY SY_TREEORDERINDEX");
		List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='WX' " + userSql + jtgsSql);
		// 1 强制判断是否有人员信息不完全的,用户名 暂未标记
		Set<String> emptyIds = new HashSet<String>();
		for (DynaBean sysUser : sysUsers) {
			String userName = sysUser.getStr("USER_NAME");
			String phone = sysUser.getStr("USER_SJ");
			String email = sysUser.getStr("USER_EMAIL");
			if (StringUtil.isEmpty(phone)) {
				emptyIds.add(sysUser.getStr("JE_CP_USER_ID"));
			}
			if (StringUtil.isEmpty(email)) {
				emptyIds.add(sysUser.getStr("JE_CP_USER_ID"));
			}
		}
		DynaBean rootDept = null;
		// 若是部门同步，强制判断是否有多个一级部门，若有则不进行同步
		if ("DEPT".equals(syncType) && !returnObj.containsKey("deptId")) {
			for (DynaBean sysDept : sysDepts) {
				// 获取根节点部门
				if ("ROOT".equalsIgnoreCase(sysDept.getStr("SY_PARENT"))) {
					if (rootDept != null) {
						WxError wxError = new WxError();
						wxError.setErrorCode(10099);
						wxError.setErrorMsg("因为微信强制要求，组织机构只能有一个一级部门，请维护后进行同步!");
						throw new WxErrorException(wxError);
					}
					rootDept = sysDept;
				}
			}
		}
		// 2 同步记录为1时，若父级部门未同步，提示先同步父级部门
		if (sysDepts.size() == 1) {
			DynaBean sysDept = sysDepts.get(0);
			if (!"ROOT".equalsIgnoreCase(sysDept.getStr("SY_PARENT"))) {
				DynaBean parent = serviceTemplate.selectOneByPk("JE_CP_DEPT", sysDept.getStr("SY_PARENT"));
				if (StringUtil.isEmpty(parent.getStr("DEPT_WXID"))) {
					returnObj.put("error", "请先将父部门【" + parent.getStr("DEPT_NAME") + "】同步到微信!");
					return sysDepts;
				}
			}
		}
		// 3 开始同步 查询所有微信部门 微信所有用户
		List<WxCpDepart> wxDepts = wxCpService.departGet();
		WxCpDepart wxRootDept = findWxRootDepart(wxDepts);
		// 更新系统的跟节点，并且赋值给更新后的变量
		if ("DEPT".equals(syncType) && !returnObj.containsKey("deptId") && rootDept != null) {
			// 修改名称，添加id 以及排序
			rootDept.set("DEPT_NAME", wxRootDept.getName());
			rootDept.set("DEPT_WXID", wxRootDept.getId());
			rootDept.set("DEPT_WXPX", wxRootDept.getOrder());
			rootDept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));
			rootDept = serviceTemplate.update(rootDept);
			// The bean returned by update gets its table code again before the loop updates this
			// department a second time.
			rootDept.set("$TABLE_CODE$", "JE_CP_DEPT");
		}
		// All WeChat users under the root are fetched once and then matched in memory against each
		// mirror user.
		List<WxCpUser> wxUsers = wxCpService.userList(wxRootDept.getId(), true, 0);

		// 备份 系统 微信 部门和人员id 做标记,更新完成后用于删除
		List<Integer> haveDeptIds = new ArrayList<Integer>();
		List<String> haveUserIds = new ArrayList<String>();
		// Stays -1 unless a single department is synced with "deptId" present. In that case user
		// deletion is limited to that department and department deletion is skipped.
		int oneDeptId = -1;
		for (DynaBean sysDept : sysDepts) {
			sysDept.set("$TABLE_CODE$", "JE_CP_DEPT");
			// An empty DEPT_WXID reads as -1, which sends the lookup on to the parent-and-name
			// fallback below.
			int wxDeptId = sysDept.getInt("DEPT_WXID", -1);
			String parentId = sysDept.getStr("SY_PARENT");
			String deptName = sysDept.getStr("DEPT_NAME");
			// 根据微信Id找到微信节点部门
			WxCpDepart wxDept = findWxDept(wxDepts, wxDeptId);
			if (wxDept == null) {
				// 若微信部门通过保存的微信id获取不到,根据父Id和部门名称查找
				DynaBean parent = findBean(sysDept.getStr("SY_PARENT"), new String[] { "JE_CP_DEPT_ID" }, sysDepts);
				if (parent == null) {
					parent = serviceTemplate.selectOneByPk("JE_CP_DEPT", sysDept.getStr("SY_PARENT"));
				}
				if (parent != null) {
					// 获取父级的wxid，根节点是0,非根节点的父级部门，一定有wxid,因为进行部门同步的时候，若是第一个部门，则判断其父级部门是否同步了，保证了在后续同步中这个ID不会为空
					int wxParentId = -1;
					// A mirror parent whose key is "ROOT" stands for WeChat parent 0. A parent
					// without a WeChat id leaves -1, which only matches a WeChat department that
					// reports -1 as its parent.
					if ("ROOT".equals(parent.getStr("JE_CP_DEPT_ID"))) {
						wxParentId = 0;
					} else if (StringUtil.isNotEmpty(parent.getStr("DEPT_WXID"))) {
						wxParentId = parent.getInt("DEPT_WXID");
					}
					for (WxCpDepart wxd : wxDepts) {// 根据父级信息以及部门名称 直接找
						if (wxd.getParentId() == wxParentId && wxd.getName().equals(deptName)) {
							wxDept = wxd;
							break;
						}
					}
				}
			}
			if (wxDept != null) {
				// 更新记录，放入haveIds中
				haveDeptIds.add(wxDept.getId());
				wxDept.setName(sysDept.getStr("DEPT_NAME"));
				// WeChat order comes from findWxOrder, which reverses the sibling ranking.
				wxDept.setOrder(findWxOrder(sysDept, sysDepts));
				// 是根节点则微信父级设为0
				if ("ROOT".equals(parentId)) {
					if (wxDept.getParentId() != 0) {
						wxDept.setParentId(0);
					}
					wxCpService.departUpdate(wxDept);
					// 更新系统部门同步时间
					sysDept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));
					sysDept = serviceTemplate.update(sysDept);
				} else {
					// 父级部门根据实际查询
					DynaBean parent = findBean(sysDept.getStr("SY_PARENT"), new String[] { "JE_CP_DEPT_ID" }, sysDepts);
					if (parent == null) {
						// 父级不在本次同步范围内则从数据库查询
						parent = serviceTemplate.selectOneByPk("JE_CP_DEPT", sysDept.getStr("SY_PARENT"));
					}
					// When the local parent has changed, the WeChat department is moved under the
					// parent's WeChat id before the update is sent.
					if (wxDept.getParentId() != parent.getInt("DEPT_WXID")) {
						wxDept.setParentId(parent.getInt("DEPT_WXID"));
					}
					wxCpService.departUpdate(wxDept);
					// 更新系统部门 修改名称，添加id
					sysDept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));
					sysDept.set("DEPT_WXID", wxDept.getId());
					sysDept.set("DEPT_WXPX", wxDept.getOrder());
					sysDept.set("DEPT_WXFID", wxDept.getParentId());
					sysDept = serviceTemplate.update(sysDept);
				}
			} else {
				// 新增 直接根据父级查询
				wxDept = new WxCpDepart();
				wxDept.setName(sysDept.getStr("DEPT_NAME"));
				wxDept.setOrder(findWxOrder(sysDept, sysDepts));
				if ("ROOT".equals(parentId)) {
					wxDept.setParentId(0);// 微信根节点的是0
					sysDept.set("DEPT_WXFID", 0);// 微信根节点的是0
				} else {
					// 父级部门根据实际查询
					DynaBean parent = findBean(sysDept.getStr("SY_PARENT"), new String[] { "JE_CP_DEPT_ID" }, sysDepts);
					if (parent == null) {
						// 父级不在本次同步范围内则从数据库查询
						parent = serviceTemplate.selectOneByPk("JE_CP_DEPT", sysDept.getStr("SY_PARENT"));
					} else if (StringUtil.isEmpty(parent.getStr("DEPT_WXID"))) {
						// 父部门未记录微信id时，从数据库重新查询
						parent = serviceTemplate.selectOneByPk("JE_CP_DEPT", sysDept.getStr("SY_PARENT"));
					}
					wxDept.setParentId(parent.getInt("DEPT_WXID"));
					sysDept.set("DEPT_WXFID", parent.getInt("DEPT_WXID"));
				}
				// departCreate returns the id WeChat assigned. It is saved as DEPT_WXID so this
				// department's children can find it as their parent.
				int wxNewDeptId = wxCpService.departCreate(wxDept);
				// 更新系统部门 添加微信id
				sysDept.set("DEPT_WXID", wxNewDeptId);
				// The stored order is SY_ORDERINDEX as it is, not the reversed value sent to
				// WeChat.
				sysDept.set("DEPT_WXPX", sysDept.getInt("SY_ORDERINDEX"));// 部门顺序直接使用记录的排序
				sysDept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));
				sysDept.set("DEPT_WXFID", wxDept.getParentId());// 保存父Id
				sysDept = serviceTemplate.update(sysDept);
			}
			if (sysDepts.size() == 1 && returnObj.containsKey("deptId")) {
				oneDeptId = sysDept.getInt("DEPT_WXID");
			}
		}
		// 比对更新用户信息
		for (DynaBean sysUser : sysUsers) {
			String userId = sysUser.getStr("JE_CP_USER_ID");
			String wxUserId = sysUser.getStr("USER_ID", "");
			// Incomplete users are left untouched in both systems. Only their existing WeChat id
			// is kept off the deletion list.
			if (emptyIds.contains(userId)) {
				// 此人有信息不全的，不进行更新，只进行标记，用于删除判断
				if (StringUtil.isNotEmpty(wxUserId)) {
					haveUserIds.add(wxUserId);
				}
				continue;
			}
			String deptId = sysUser.getStr("JE_CP_DEPT_ID");
			// The user's department comes from this batch or from the database, and its DEPT_WXID
			// becomes the WeChat department used below.
			DynaBean dept = findBean(deptId, new String[] { "JE_CP_DEPT_ID" }, sysDepts);
			if (dept == null) {
				dept = serviceTemplate.selectOneByPk("JE_CP_DEPT", deptId);
			}
			int wxDeptId = dept.getInt("DEPT_WXID");
			// 根据微信用户id匹配，获取微信用户
			WxCpUser wxUser = findWxUser(wxUsers, wxUserId);
			if (wxUser == null) {
				// 根据账号 手机 以及邮箱 匹配
				for (WxCpUser wxu : wxUsers) {
					if (sysUser.getStr("USER_ZH", "").equals(wxu.getUserId())) {
						wxUser = wxu;
						break;
					}
				}
			}
			if (wxUser == null) {
				for (WxCpUser wxu : wxUsers) {
					if (sysUser.getStr("USER_SJ", "").equals(wxu.getMobile())) {
						wxUser = wxu;
						break;
					}
				}
			}
			if (wxUser == null) {
				for (WxCpUser wxu : wxUsers) {
					if (sysUser.getStr("USER_EMAIL", "").equals(wxu.getEmail())) {
						wxUser = wxu;
						break;
					}
				}
			}
			if (wxUser != null) {
				// 若存在，判断是否在变更的部门里面，若没有则设置为该部门
				haveUserIds.add(wxUser.getUserId());
				// Worked case: a WeChat user in departments [3,7] synced to department 7 keeps
				// [3,7]. Synced to department 5, the list becomes [5] and the other memberships
				// are dropped.
				Integer[] deptIds = wxUser.getDepartIds();
				boolean flag = false;
				for (int dId : deptIds) {
					if (dId == wxDeptId) {
						flag = true;
					}
				}
				if (!flag) {
					deptIds = new Integer[] { wxDeptId };
					wxUser.setDepartIds(deptIds);
				}
				// setWxUserVals sets the WeChat userid to USER_ZH, so the USER_ID saved afterwards
				// is the account value.
				setWxUserVals(wxUser, sysUser);
				wxCpService.userUpdate(wxUser);
				// 更新用户信息
				sysUser.set("USER_TJ", wxUser.getAvatar());
				sysUser.set("USER_JR_CODE", wxUser.getStatus());
				sysUser.set("USER_ID", wxUser.getUserId());
				sysUser.set("USER_ZJTBSJ", DateUtils.formatDateTime(new Date()));
				serviceTemplate.update(sysUser);
			} else {
				// 不存在，进行新增，需要为用户设置当前部门的微信id数组
				wxUser = new WxCpUser();
				setWxUserVals(wxUser, sysUser);
				wxUser.setDepartIds(new Integer[] { wxDeptId });
				// New users are created with status 4 and take the mirror department's WeChat id
				// as their only department.
				wxUser.setStatus(4);
				wxCpService.userCreate(wxUser);
				// 同步成功后，系统用户设置微信id
				sysUser.set("USER_ID", wxUser.getUserId());
				sysUser.set("USER_ZJTBSJ", DateUtils.formatDateTime(new Date()));
				serviceTemplate.update(sysUser);
			}
		}

		// 删除微信中未匹配到系统用户的用户（只同步用户时不删除）
		List<String> delUserIds = new ArrayList<String>();
		for (WxCpUser wxUser : wxUsers) {
			if ("USER".equals(syncType)) {
				// 只同步用户，此次删除失效
				continue;
			}
			// In a single-department sync, only WeChat users who belong to that department can be
			// deleted.
			if (oneDeptId != -1) {
				// 存在微信部门id 则只校验此部门的
				Integer[] deptIds = wxUser.getDepartIds();
				// 判断此人员是否存在该部门
				boolean flag = false;
				for (Integer deptId : deptIds) {
					if (deptId == oneDeptId) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					continue;
				}
			}

			if (!haveUserIds.contains(wxUser.getUserId())) {
				delUserIds.add(wxUser.getUserId());
			}
		}
		if (delUserIds.size() > 0) {
			wxCpService.userDelete(ArrayUtils.getArray(delUserIds));
		}
		List<Integer> delDeptIds = new ArrayList<Integer>();
		// 删除微信中未匹配到系统部门的部门
		if (!"USER".equals(syncType) && oneDeptId == -1) {
			for (WxCpDepart wxDept : wxDepts) {
				if (!haveDeptIds.contains(wxDept.getId())) {
					delDeptIds.add(wxDept.getId());
					wxCpService.departDelete(wxDept.getId());
				}
			}
		}
		// The ids of incomplete users are returned comma-joined under "error", with errorType
		// "userinfo", so the caller can report which users were not sent.
		if (emptyIds.size() > 0) {
			returnObj.put("errorType", "userinfo");
			returnObj.put("error", StringUtil.buildSplitString(ArrayUtils.getArray(emptyIds), ","));
		}
		if ("USER".equals(syncType)) {
			return sysUsers;
		} else {
			return sysDepts;
		}
	}

	// Gives a department the WeChat order of its mirror position among siblings that share its
	// SY_PARENT. Example: sibling indexes 1, 2 and 5 sort to [1,2,5] and [5,2,1]. The department
	// with 2 is at position 1 and gets 2, and the one with 1 gets 5. The bean must be in sysDepts
	// itself, or indexOf returns -1 and get throws IndexOutOfBoundsException.
	public Integer findWxOrder(DynaBean wxBean, List<DynaBean> sysDepts) {
		int pxId = wxBean.getInt("SY_ORDERINDEX", 1);
		String parentId = wxBean.getStr("SY_PARENT");
		List<Integer> orders = new ArrayList<Integer>();
		List<Integer> maxOrders = new ArrayList<Integer>();
		for (DynaBean sysDept : sysDepts) {
			if (parentId.equals(sysDept.getStr("SY_PARENT"))) {
				orders.add(sysDept.getInt("SY_ORDERINDEX", 1));
				maxOrders.add(sysDept.getInt("SY_ORDERINDEX", 1));
			}
		}
		orders= orderList(orders, false);
		maxOrders = orderList(maxOrders, true);
		int index = orders.indexOf(pxId);
		return maxOrders.get(index);
	}

	// Bubble sort done in place, ascending or descending by the flag. The returned list is the
	// same list object that was passed in.
	public List<Integer> orderList(List<Integer> lists, boolean desc) {
		for (int i = 0; i < lists.size() - 1; i++) {
			for (int j = 0; j < lists.size() - i - 1; j++) {
				if (desc) {
					if (lists.get(j) < lists.get(j + 1)) {
						int temp = lists.get(j);
						lists.set(j, lists.get(j + 1));
						lists.set(j + 1, temp);
					}
				} else {
					if (lists.get(j) > lists.get(j + 1)) {
						int temp = lists.get(j);
						lists.set(j, lists.get(j + 1));
						lists.set(j + 1, temp);
					}
				}
			}
		}
		return lists;
	}

	@Override
	public void doSend(DynaBean newsBean) {
		List<DynaBean> users = new ArrayList<DynaBean>();
		HashSet<String> userIds = new HashSet<String>();

		String jtgsSql = WebUtils.getJtgsSql();
		if ("1".equals(newsBean.getStr("NEWS_ALL_CODE"))) {
			userIds.add("@all");
		} else {
			users = serviceTemplate.selectList("JE_CP_USER", " AND USER_TYPE='WX' AND USER_ZH IN (" + StringUtil.buildArrayToString(newsBean.getStr("NEWS_CPUSER_CODE", "").split(",")) + ") " + jtgsSql);
			for (DynaBean wxUser : users) {
				// 查询绑定用户id
				userIds.add(wxUser.getStr("USER_BDYH_ID"));
				String uId=wxUser.getStr("USER_BDYH_ID");
				// The cache maps a bound local id to its mirror rows. A row is appended only when
				// no cached row has the same USER_ID, then the list is stored again.
				List<DynaBean> us=WxCpUserCacheManager.getCacheValue(uId);
				if(us==null){
					us=new ArrayList<DynaBean>();
					us.add(wxUser);
				}else{
					boolean flag=false;
					for(DynaBean u:us){
						if(wxUser.getStr("USER_ID").equals(u.getStr("USER_ID"))){
							flag=true;
						}
					}
					if(!flag){
						us.add(wxUser);
					}
				}
				WxCpUserCacheManager.putCache(uId, us);
			}
		}
		String sendUserIds = StringUtil.buildSplitString(ArrayUtils.getArray(userIds), ",");
		String msgType = newsBean.getStr("NEWS_TYPE_CODE", "");
		if (msgType.equals("WZ")) {
			wxMsgManager.sendWz(sendUserIds, newsBean.getStr("NEWS_NR"));
		} else if (msgType.equals("TW")) {
			String picPath="";
			if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FM"))){
				// Stored file fields are '*'-separated, and the second part is used as the path. A
				// non-empty value without '*' throws ArrayIndexOutOfBoundsException.
				picPath=newsBean.getStr("NEWS_FM").split("\\*")[1];
			}
			wxMsgManager.sendTw(sendUserIds, WxTwType.UEditor, newsBean.getStr("NEWS_BT"), newsBean.getStr("NEWS_TWNR"), picPath,newsBean.getStr("NEWS_ZZ"),newsBean.getStr("NEWS_ZY"),newsBean.getStr("NEWS_YWLJ"));
		} else if (msgType.equals("TP")) {
			// 获取当前图片附件
			String filePath="";
			if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))){
				filePath=newsBean.getStr("NEWS_FJ").split("\\*")[1];
			}
			wxMsgManager.sendTp(sendUserIds, filePath);
		} else if (msgType.equals("YY")) {
			String filePath="";
			if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))){
				filePath=newsBean.getStr("NEWS_FJ").split("\\*")[1];
			}
			wxMsgManager.sendYy(sendUserIds, filePath);
		} else if (msgType.equals("SP")) {
			String filePath="";
			if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))){
				filePath=newsBean.getStr("NEWS_FJ").split("\\*")[1];
			}
			wxMsgManager.sendSp(sendUserIds, filePath,newsBean.getStr("NEWS_BT"),newsBean.getStr("NEWS_ZY"));
		} else if (msgType.equals("WJ")) {
			String filePath="";
			if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))){
				filePath=newsBean.getStr("NEWS_FJ").split("\\*")[1];
			}
			wxMsgManager.sendWj(sendUserIds, filePath);
		}
		newsBean.set("NEWS_ZT_CODE", "02");
		serviceTemplate.update(newsBean);
	}

	// 设置微信用户数据
	public void setWxUserVals(WxCpUser wxUser, DynaBean sysUser) {
		wxUser.setName(sysUser.getStr("USER_NAME"));
		wxUser.setUserId(sysUser.getStr("USER_ZH"));
		wxUser.setGender("MAN".equals(sysUser.getStr("USER_SEX_CODE")) ? "1" : ("WOMAN".equals(sysUser.getStr("USER_SEX_CODE")) ? "2" : "0"));
		wxUser.setPosition(sysUser.getStr("USER_ZW"));
		wxUser.setMobile(sysUser.getStr("USER_SJ"));
		wxUser.setTel(sysUser.getStr("USER_ZJ"));
		wxUser.setEmail(sysUser.getStr("USER_EMAIL"));
		if(StringUtil.isNotEmpty(sysUser.getStr("USER_WXID"))){
			wxUser.setWeiXinId(sysUser.getStr("USER_WXID"));
		}
	}

	// Returns the first bean in list order where any of the given fields equals value, or null. An
	// empty or null value returns null at once, so blank keys never match, and a missing field is
	// read as "".
	public DynaBean findBean(String value, String[] fields, List<DynaBean> beans) {
		DynaBean result = null;
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		for (DynaBean bean : beans) {
			boolean flag = false;
			for (String field : fields) {
				String v = bean.getStr(field, "");
				if (value.equals(v)) {
					result = bean;
					flag = true;
					break;
				}
			}
			if (flag) {
				break;
			}
		}
		return result;
	}

	// Linear search by WeChat department id. It returns null when no id matches, which is always
	// the case for the -1 used for unsynced rows.
	private WxCpDepart findWxDept(List<WxCpDepart> wxDepts, int deptId) {
		WxCpDepart dept = null;
		for (WxCpDepart d : wxDepts) {
			if (d.getId() == deptId) {
				dept = d;
				break;
			}
		}
		return dept;
	}

	// Linear search by WeChat user id. userId must not be null, because equals is called on it.
	private WxCpUser findWxUser(List<WxCpUser> wxUsers, String userId) {
		WxCpUser user = null;
		for (WxCpUser u : wxUsers) {
			if (userId.equals(u.getUserId())) {
				user = u;
				break;
			}
		}
		return user;
	}

	// Inserts, depth first, a mirror row for each WeChat department whose parent is wxParentId, in
	// list order. Each row gets its parent's SY_TREEORDERINDEX plus a 6-digit counter. For
	// example, the second child of a parent with "000001" gets "000001000002". Children are
	// inserted before this department's users.
	private void cascadeInsDeptNode(int wxParentId, List<WxCpDepart> wxCpDeparts, DynaBean parentNode, List<WxCpUser> wxUsers) {
		int order = 1;
		for (WxCpDepart wxCpDept : wxCpDeparts) {
			int parentId = wxCpDept.getParentId();
			if (wxParentId != parentId) {
				continue;
			}
			String deptId = JEUUID.uuid();
			DynaBean dept = new DynaBean("JE_CP_DEPT", true);
			dept.set("JE_CP_DEPT_ID", deptId);
			dept.set("DEPT_WXID", wxCpDept.getId());
			dept.set("DEPT_WXFID", wxCpDept.getParentId());
			dept.set("DEPT_NAME", wxCpDept.getName());
			dept.set("DEPT_TYPE", "WX");
			dept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));// 企业微信同步时间
			dept.set("DEPT_SFGJ_CODE", "0");
			dept.set("DEPT_WXPX", wxCpDept.getOrder());
			dept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));
			dept.set("SY_PARENT", parentNode.getStr("JE_CP_DEPT_ID"));
			dept.set("SY_PARENTPATH", parentNode.getStr("SY_PATH"));
			dept.set("SY_PATH", parentNode.getStr("SY_PATH") + "/" + deptId);
			// Layer is the parent's layer plus one, and a parent without a layer counts as 0.
			dept.set("SY_LAYER", parentNode.getInt("SY_LAYER", 0) + 1);
			dept.set("SY_DISABLED", "0");
			dept.set("SY_TREEORDERINDEX", parentNode.getStr("SY_TREEORDERINDEX") + StringUtil.preFillUp("" + order, 6, '0'));
			boolean haveChild = haveChild(wxCpDept.getId(), wxCpDeparts);
			if (haveChild) {// 非叶子节点
				dept.set("SY_NODETYPE", "GENERAL");
			} else {
				dept.set("SY_NODETYPE", "LEAF");
			}
			serviceTemplate.buildModelCreateInfo(dept);
			// The returned bean is passed down as the parent, so children read its JE_CP_DEPT_ID
			// and SY_PATH.
			dept = serviceTemplate.insert(dept);
			order++;
			if (haveChild) {// 非叶子节点
				cascadeInsDeptNode(wxCpDept.getId(), wxCpDeparts, dept, wxUsers);
			}
			for (WxCpUser wxUser : wxUsers) {
				Integer[] deptIds = wxUser.getDepartIds();
				boolean flag = false;// 默认用户无此部门
				// A user who belongs to several WeChat departments gets a separate mirror row
				// under each one.
				for (int dId : deptIds) {
					if (dId == wxCpDept.getId()) {
						flag = true;
					}
				}
				if (flag) {// 用户在此部门下则插入
					DynaBean user = new DynaBean("JE_CP_USER", true);
					user.set("USER_ENABLE", wxUser.getEnable() == null ? "1" : wxUser.getEnable());
					user.set("USER_TJ", wxUser.getAvatar());
					user.set("USER_NAME", wxUser.getName());
					user.set("USER_ZH", wxUser.getUserId());
					user.set("USER_SFGJ_CODE", "0");
					user.set("USER_JR_CODE", wxUser.getStatus());
					user.set("USER_ZJTBSJ", DateUtils.formatDateTime(new Date()));
					user.set("DEPT_NAME", wxCpDept.getName());
					user.set("USER_SEX_CODE", "1".equals(wxUser.getGender()) ? "MAN" : "WOMAN");
					user.set("USER_ZW", wxUser.getPosition());
					user.set("USER_SJ", wxUser.getMobile());
					user.set("USER_TYPE", "WX");
					user.set("USER_ZJ", wxUser.getTel());
					user.set("USER_EMAIL", wxUser.getEmail());
					user.set("USER_YWMZ", "");
					user.set("USER_SF", "");
					// 将id设置为userId
					user.set("USER_ID", wxUser.getUserId());
					user.set("JE_CP_DEPT_ID", deptId);
					user.set("USER_WXID", wxUser.getWeiXinId());
					serviceTemplate.buildModelCreateInfo(user);
					serviceTemplate.insert(user);
				}
			}
		}

	}

	// Same depth-first copy for local departments, keyed by PARENT and DEPTID. It recurses only
	// for NODETYPE "GENERAL". Users are numbered per department in the order of the list given by
	// implSysDeptUser.
	private void cascadeSysDeptNode(String parentId, List<DynaBean> sysDepts, DynaBean parentNode, List<DynaBean> sysUsers) {
		int order = 1;
		for (DynaBean sysDept : sysDepts) {
			String sysParentId = sysDept.getStr("PARENT");
			if (!sysParentId.equals(parentId)) {
				continue;
			}

			String deptId = JEUUID.uuid();
			DynaBean dept = new DynaBean("JE_CP_DEPT", true);
			dept.set("JE_CP_DEPT_ID", deptId);
			dept.set("DEPT_NAME", sysDept.getStr("DEPTNAME"));
			dept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));// 企业微信同步时间
			// One counter feeds DEPT_WXPX, SY_ORDERINDEX and the tree index, so siblings get 1, 2,
			// 3 in loop order.
			dept.set("DEPT_WXPX", order);
			dept.set("DEPT_ZJTBSJ", "");
			dept.set("DEPT_TYPE", "WX");
			dept.set("DEPT_SFGJ_CODE", "1");
			dept.set("DEPT_GJBM_NAME", sysDept.getStr("DEPTNAME"));
			dept.set("DEPT_GJBM_ID", sysDept.getStr("DEPTID"));

			dept.set("SY_PARENT", parentNode.getStr("JE_CP_DEPT_ID"));
			dept.set("SY_PARENTPATH", parentNode.getStr("SY_PATH"));
			dept.set("SY_PATH", parentNode.getStr("SY_PATH") + "/" + deptId);
			dept.set("SY_LAYER", parentNode.getInt("SY_LAYER", 0) + 1);
			dept.set("SY_ORDERINDEX", order);
			dept.set("SY_DISABLED", "0");
			dept.set("SY_TREEORDERINDEX", parentNode.getStr("SY_TREEORDERINDEX") + StringUtil.preFillUp("" + order, 6, '0'));
			dept.set("SY_NODETYPE", sysDept.getStr("NODETYPE"));// 只有根节点，父级，和非父级，
			serviceTemplate.buildModelCreateInfo(dept);
			dept = serviceTemplate.insert(dept);
			order++;
			// 递归插入子节点
			if ("GENERAL".equals(sysDept.getStr("NODETYPE"))) {
				// 非叶子节点
				cascadeSysDeptNode(sysDept.getStr("DEPTID"), sysDepts, dept, sysUsers);
			}
			int userOrder = 1;
			for (DynaBean sysUser : sysUsers) {
				// Users are matched to the department by DEPTID. A user with no DEPTID reads as ""
				// and is never copied.
				String sysDeptId = sysUser.getStr("DEPTID", "");
				if (sysDeptId.equals(sysDept.getStr("DEPTID"))) {
					DynaBean user = new DynaBean("JE_CP_USER", true);
					user.set("USER_ENABLE", "1");
					user.set("USER_NAME", sysUser.getStr("USERNAME"));
					user.set("USER_ZH", sysUser.getStr("BACKUSERCODE"));
					user.set("USER_SFGJ_CODE", "1");
					user.set("USER_BDYH", sysUser.getStr("USERNAME"));
					user.set("USER_BDYH_ID", sysUser.getStr("USERID"));
					user.set("USER_JR_CODE", "4");// 设置默认未激活
					user.set("USER_ZJTBSJ", "");
					user.set("USER_WX", "0");
					user.set("DEPT_NAME", dept.getStr("DEPT_NAME"));
					user.set("USER_SEX_CODE", sysUser.getStr("GENDER"));
					user.set("USER_ZW", sysUser.getStr("EXECUTIVENAME"));
					user.set("USER_SJ", sysUser.getStr("PHONE"));
					user.set("USER_ZJ", sysUser.getStr("ZUOJI"));
					user.set("USER_EMAIL", sysUser.getStr("COMPANYEMAIL"));
					user.set("USER_YWMZ", "");
					user.set("USER_TYPE", "WX");
					user.set("SY_ORDERINDEX", userOrder);
					user.set("JE_CP_DEPT_ID", deptId);
					serviceTemplate.buildModelCreateInfo(user);
					serviceTemplate.insert(user);
					userOrder++;
				}
			}
		}
	}

	// The root is the first department whose parent id is not the id of any listed department. It
	// returns null for an empty list or when every parent is present.
	private WxCpDepart findWxRootDepart(List<WxCpDepart> wxDepts) {
		WxCpDepart wxRoot = null;
		for (WxCpDepart wxDept : wxDepts) {
			int wxParentId = wxDept.getParentId();
			boolean flag = false;
			for (WxCpDepart wxParent : wxDepts) {
				if (wxParentId == wxParent.getId()) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				wxRoot = wxDept;
				break;
			}
		}
		return wxRoot;
	}

	// True as soon as any department lists parentId as its parent. It decides between GENERAL and
	// LEAF and whether to recurse.
	private Boolean haveChild(int parentId, List<WxCpDepart> wxDepts) {
		boolean flag = false;
		for (WxCpDepart wxDept : wxDepts) {
			if (wxDept.getParentId() == parentId) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public void doYq(String userSql) throws WxErrorException {
		String jtgsSql = WebUtils.getJtgsSql();
		List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CP_USER", userSql + jtgsSql);
		String urlStr = WebUtils.getSysVar("JE_WXCP_JOINURL");
		String urlTitle= WebUtils.getSysVar("JE_WXCP_JOINTITLE");
		for (DynaBean sysUser : sysUsers) {
			sysUser.set("USER_JR_CODE","3");
			serviceTemplate.update(sysUser);
		}
		if (StringUtil.isNotEmpty(urlStr)) {
			for (DynaBean sysUser : sysUsers) {
				String email = sysUser.getStr("USER_EMAIL");
				if (StringUtil.isNotEmpty(email)) {
					EndUser currentUser = SecurityUserHolder.getCurrentUser();
					EmailMsgVo msgVo=new EmailMsgVo(email,urlTitle,"HTML",urlTitle+",<a>"+urlStr+"");
					emailManager.send(msgVo, currentUser.getJtgsId());
				}

			}
		}
	}

	@Override
	public void doEnableUser(String userIds,boolean enabled) throws WxErrorException {
		List<DynaBean> users=serviceTemplate.selectList("JE_CP_USER", " AND JE_CP_USER_ID IN ("+StringUtil.buildArrayToString(userIds.split(","))+")");
		for(DynaBean user:users){
			String wxUserId=user.getStr("USER_ID");
			WxCpUser wxUser=null;
			if(StringUtil.isNotEmpty(wxUserId)){
				wxUser=wxCpService.userGet(wxUserId);
			}
			if(wxUser!=null){
				if (enabled) {
					wxUser.setStatus(1);
					wxUser.setEnable(1);
				} else {
					wxUser.setStatus(2);
					wxUser.setEnable(0);
				}
				user.set("USER_JR_CODE",wxUser.getStatus());
				wxCpService.userUpdate(wxUser);
				serviceTemplate.update(user);
			}else{
				if (enabled) {
					//启用
					user.set("USER_JR_CODE","4");
				}else{
					//停用
					user.set("USER_JR_CODE","2");
				}
				serviceTemplate.update(user);
			}
		}
	}

	@Override
	public String doCheckDelete(String type, String ids) {
		String error = "";
		String adminIds = WebUtils.getSysVar("JE_WXCP_ADMINID");
		if (StringUtil.isEmpty(adminIds)) {
			error = "没有指定微信管理员帐号，不能删除任何数据!";
			return error;
		}
		List<DynaBean> users = null;
		if ("USER".equals(type)) {
			users = serviceTemplate.selectList("JE_CP_USER", " AND JE_CP_USER_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ") AND USER_ZH IN (" + StringUtil.buildArrayToString(adminIds.split(",")) + ")");
			if (users.size() > 0) {
				error = "用户【" + StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USER_NAME"), ",") + "】是微信管理员，无法删除!";
			}
		} else {
			List<String> sqls = new ArrayList<>();
			for (String deptId : ids.split(",")) {
				sqls.add("SY_PATH LIKE '%" + deptId + "%'");
			}
			users = serviceTemplate.selectList("JE_CP_USER", " AND JE_CP_DEPT_ID IN (SELECT JE_CP_DEPT_ID FROM JE_CP_DEPT WHERE 1=1 AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(sqls), " OR ") + ")) AND USER_ZH IN (" + StringUtil.buildArrayToString(adminIds.split(",")) + ")");
			if (users.size() > 0) {
				error = "此次删除部门会级联删除微信管理员用户【" + StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USER_NAME"), ",") + "】，无法删除!";
			}
		}
		return error;
	}

	@Override
	public List<DynaBean> syncUserStatus(String userIds) throws WxErrorException {
		String userSql=" AND JE_CP_USER_ID IN ("+StringUtil.buildArrayToString(userIds.split(","))+") ";
		if("@all".equals(userIds)){
			userSql="";
		}
		List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CP_USER", userSql+WebUtils.getJtgsSql());
		if("@all".equals(userIds)){
			List<WxCpDepart> wxDepts = wxCpService.departGet();
			WxCpDepart wxRootDept = findWxRootDepart(wxDepts);
			List<WxCpUser> wxUsers = wxCpService.userList(wxRootDept.getId(), true, 0);
			for(DynaBean sysUser:sysUsers){
				String userId=sysUser.getStr("USER_ID");
				if(StringUtil.isNotEmpty(userId)){
					WxCpUser wxCpUser = findWxUser(wxUsers, userId);
					if (wxCpUser != null) {
						if("3".equals(sysUser.getStr("USER_JR_CODE")) && wxCpUser.getStatus() == 4){
							sysUser.set("USER_JR_CODE", "3");// 已邀请但微信中未激活的用户，保持已邀请状态
						}else{
							sysUser.set("USER_JR_CODE", wxCpUser.getStatus());// 接收微信账号状态值
						}
					}else{
						sysUser.set("USER_JR_CODE", "4");
					}
				}else{
					sysUser.set("USER_JR_CODE", "4");
				}
				serviceTemplate.update(sysUser);
			}
		}else{
			for (DynaBean sysUser : sysUsers) {
				String wxId=sysUser.getStr("USER_ID");
				if(StringUtil.isNotEmpty(wxId)){
					WxCpUser wxCpUser = wxCpService.userGet(wxId);
					if (wxCpUser != null) {
						if("3".equals(sysUser.getStr("USER_JR_CODE")) && wxCpUser.getStatus() == 4){
							sysUser.set("USER_JR_CODE", "3");// 已邀请但微信中未激活的用户，保持已邀请状态
						}else{
							sysUser.set("USER_JR_CODE", wxCpUser.getStatus());// 接收微信账号状态值
						}
					}else{
						sysUser.set("USER_JR_CODE", "4");
					}
				}else{
					sysUser.set("USER_JR_CODE", "4");
				}
				
				serviceTemplate.update(sysUser);
			}
		}
		return sysUsers;
	}
	
	@Override
	public String getDdAtUser(String wxId) {
		List<DynaBean> ddUsers = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='WX' AND USER_WXID='" + wxId + "' AND USER_BDYH_ID!=''");
		if (ddUsers.size() > 0) {
			return ddUsers.get(0).getStr("USER_BDYH_ID");

		}
		return "";

	}

	@Override
	public Boolean bindDdAtUser(String ddId, String userId) throws WxErrorException {// USER_ID=wxid
		List<DynaBean> ddUsers = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='WX' AND USER_ID='" + ddId + "' AND USER_BDYH_ID='" + userId + "'");
		if (ddUsers.size() > 0) {
			return true;
		}
		List<DynaBean> ddUsers2 = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='WX' AND USER_ID='" + ddId + "'");
		// 更新绑定
		if (ddUsers2.size() > 0) {
			DynaBean user = userManager.getUserById(userId);
			for (DynaBean d : ddUsers2) {
				d.set("USER_BDYH", user.getStr("USERNAME"));
				d.set("USER_BDYH_ID", user.getStr("USERID"));
				d.set("USER_SFGJ_CODE", "1");
				serviceTemplate.update(d);
			}
			return true;
		}
		// The client is rebuilt here because the steps below call WeChat, while the two steps
		// above only use the database.
		init();
		List<DynaBean> ddUsers3 = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='WX' AND USER_BDYH_ID='" + userId + "'");
		if (ddUsers3.size() > 0) {
			WxCpUser wxUser = wxCpService.userGet(ddId);
			for (DynaBean d : ddUsers3) {
				d.setStr("USER_WXID", wxUser.getWeiXinId());
				d.setStr("USER_ID", wxUser.getUserId());
				d.set("USER_JR_CODE", wxUser.getStatus());
				d.set("USER_TJ", wxUser.getAvatar());
				d.set("SY_MODIFYTIME", DateUtils.getStringDate(new Date()));
				d.set("USER_ZJTBSJ", DateUtils.getStringDate(new Date()));
				d.set("USER_ZW", wxUser.getPosition());
				d.set("USER_EMAIL", wxUser.getEmail());
				d.set("USER_ZJ", wxUser.getTel());
				serviceTemplate.update(d);
			}
			return true;
		}

		WxCpUser wxUser = wxCpService.userGet(ddId);
		DynaBean user = userManager.getUserById(userId);
		String deptID = user.getStr("DEPTID");
		List<DynaBean> ddDepts = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='WX' AND DEPT_GJBM_ID='" + deptID + "'");
		// The new row goes under the first WX mirror department linked to the user's local DEPTID.
		// If there is none, it goes under the first top-level WX department.
		if (ddDepts.size() > 0) {
			CreatedWXuser(user, wxUser, ddDepts.get(0));
			return true;
		}
		List<DynaBean> wxdept2 = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='WX' AND SY_PARENT='ROOT'");
		if (wxdept2.size() > 0) {
			CreatedWXuser(user, wxUser, wxdept2.get(0));
			return true;
		}
		return false;
	}

	
	// Builds one linked mirror row from a local user, a WeChat user and a mirror department.
	// Gender "" stores "", "1" stores MAN and "2" stores WOMAN. Any other value leaves the sex
	// code unset, and a null gender makes equals throw NullPointerException.
	public void CreatedWXuser(DynaBean users, WxCpUser wxUser, DynaBean wxdept) {
		DynaBean userwx = new DynaBean("JE_CP_USER", true);
		userwx.set("USER_BDYH", users.getStr("USERNAME"));
		userwx.set("USER_BDYH_ID", users.getStr("USERID"));
		userwx.set("USER_SFGJ_CODE", "1");
		userwx.set("USER_WXID", wxUser.getWeiXinId());
		userwx.set("USER_NAME", wxUser.getName());
		userwx.set("USER_ID", wxUser.getUserId());
		userwx.set("JE_CP_DEPT_ID", wxdept.getStr("JE_CP_DEPT_ID"));
		userwx.set("DEPT_NAME", wxdept.getStr("DEPT_NAME"));
		userwx.set("USER_ZW", wxUser.getPosition());
		userwx.set("USER_ZH", wxUser.getUserId());
		if (wxUser.getGender().equals("")) {
			userwx.set("USER_SEX_CODE", "");
		} else if (wxUser.getGender().equals("1")) {
			userwx.set("USER_SEX_CODE", "MAN");
		} else if (wxUser.getGender().equals("2")) {
			userwx.set("USER_SEX_CODE", "WOMAN");
		}
		userwx.set("USER_SJ", wxUser.getMobile());
		userwx.set("USER_ZJ", wxUser.getTel());
		userwx.set("SY_MODIFYTIME", DateUtils.getStringDate(new Date()));
		userwx.set("USER_ZJTBSJ", DateUtils.getStringDate(new Date()));
		userwx.set("USER_EMAIL", wxUser.getEmail());
		userwx.set("USER_ENABLE", "1");
		userwx.set("USER_TYPE", "WX");
		userwx.set("USER_JR_CODE", wxUser.getStatus());
		userwx.set("USER_TJ", wxUser.getAvatar());
		serviceTemplate.buildModelCreateInfo(userwx);
		serviceTemplate.insert(userwx);
	}

}
