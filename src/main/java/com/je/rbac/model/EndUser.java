/*
 * Serves as the signed-in user in two roles at once: as a Spring Security UserDetails it supplies
 * the username, password, authorities and account-status checks, and as a jBPM identity User it
 * reports userId as its id. Authorities are rebuilt on each call from the Role objects in roles,
 * while the account checks read only the string flags loginLocked and valid. Related data hangs
 * off it by reference: a Department, sets of Role and Sentry, admin permissions, leader data and,
 * for proxy logins, another EndUser. All other state is set through setters with no validation.
 */
package com.je.rbac.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jbpm.api.identity.User;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.UserDetails;

/**
 * 当前登录用户。由 SecurityManagerImpl / LoginServiceImpl 从 JE_CORE_ENDUSER、JE_CORE_DEPARTMENT、
 * JE_CORE_ROLE、JE_CORE_SENTRY 构造，作为 Spring Security 的用户主体（也是工作流引擎的用户），并放入缓存（可序列化）。
 */
public class EndUser implements UserDetails, User {

    /**
     * UserDetails extends Serializable, so an instance may be written out whole with its
     * Department, roles, sentries, permission lists and any proxyUser; the fixed id keeps earlier
     * streams readable after fields are added.
     */
    private static final long serialVersionUID = 1L;

    /** 用户基本信息（JE_CORE_ENDUSER） */
    private String userId;
    private String userCode;
    private String backUserCode;
    /**
     * Returned by getUsername for Spring Security; it is a separate field from userCode, so the
     * login identifier Spring Security sees is whatever was stored here.
     */
    private String username;
    /**
     * Returned unchanged by getPassword; the class neither hashes nor clears it, and the field is
     * not transient, so it stays in the object and in any serialized copy.
     */
    private String password;
    private String userCard;
    private String gender;
    private String photo;
    private String iconCls;
    private String phone;
    private String zuoJi;
    private String companyEmail;
    private String audFlag;
    private String createOrg;
    private String createOrgName;
    private String isSysUser;
    private String isManager;
    private String valid;
    private String loginLocked;
    private String identPhone;
    private String loginTime;
    /**
     * A primitive int, so it reads 0 until set rather than null.
     */
    private int loginNumber;
    /** 监管部门、下属 */
    private String monitorDept;
    private String monitorDeptCode;
    private String subordinates;
    /** 角色、岗位（用户表冗余字段） */
    private String roleIds;
    /**
     * roleIds, roleCodes and roleNames are single strings held beside the roles set;
     * getAuthorities reads only the set, so changing these strings alone does not change the
     * granted authorities.
     */
    private String roleCodes;
    private String roleNames;
    /**
     * Likewise sentryIds, sentryCodes and sentryNames sit beside the sentrys set, and nothing here
     * links the two.
     */
    private String sentryIds;
    private String sentryCodes;
    private String sentryNames;
    /** 行政职务、直属领导 */
    private String executiveCode;
    private String executiveName;
    private String zsldId;
    private String zsldName;
    /** 个性设置 */
    private String theme;
    private String shadow;
    private String sound;
    private String menuType;
    private String plusAutoLogin;
    private String plusRememberPass;
    private String plusUserCode;
    private String plusUserPass;
    /** 租户 */
    private String zhId;
    private String zhMc;
    private String zhDs;
    /**
     * saas and saasAdmin are primitive booleans defaulting to false; their accessors are named
     * getSaas and getSaasAdmin, a form java.beans also accepts for boolean properties.
     */
    private boolean saas;
    private boolean saasAdmin;
    /** 部门、集团公司 */
    private String deptId;
    /**
     * These flat department fields duplicate values also held in dept; setDept does not copy into
     * them and their setters do not touch dept.
     */
    private String deptCode;
    private String deptName;
    private String jtgsId;
    private String jtgsDm;
    private String jtgsMc;
    private String gsbmId;
    private Department dept;
    /** 角色、岗位 */
    private Set<Role> roles = new HashSet<Role>();
    /**
     * roles and sentrys start as empty HashSets; Role and Sentry do not override equals or
     * hashCode, so a set drops only the same object added twice, and two objects with equal ids
     * both stay.
     */
    private Set<Sentry> sentrys = new HashSet<Sentry>();
    /** 领导、下属 */
    private UserLeader leaderInfo;
    private UserLeader branchInfo;
    /** 权限 */
    private boolean funcConfig;
    private String excludePerms;
    /**
     * Starts as an empty AdminPermInfo so its getters can be called at once;
     * setAdminPermInfo(null) removes that guarantee.
     */
    private AdminPermInfo adminPermInfo = new AdminPermInfo();
    /** 代理登录：proxyUser 为被代理人，loginUser* 为实际登录人 */
    private boolean proxy;
    /**
     * getId, getUsername and getAuthorities of this object still read its own fields, never
     * proxyUser's, and the proxy flag is stored separately from this reference.
     */
    private EndUser proxyUser;
    private String loginUserId;
    private String loginUserCode;
    private String loginUserName;
    /** 免登录（手机、第三方、TOKEN 等方式登录） */
    private String singleLogin;
    /** 锁屏状态 */
    private String locked;

    /**
     * 工作流引擎中的用户标识：用户主键
     */
    public String getId() {
        // Same value as getUserId, so setUserId also changes the identity the workflow engine
        // sees.
        return userId;
    }

    /**
     * 授权：用户的角色编码
     */
    @Override
    public GrantedAuthority[] getAuthorities() {
        // Built fresh on every call with no cache, so changes to roles show up at the next call.
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        // A null roles set, possible after setRoles(null), yields an empty array instead of an
        // exception.
        if (roles != null) {
            for (Role role : roles) {
                // Roles with a null or empty code are skipped: roles coded ADMIN, empty and null
                // give one authority, ADMIN. Equal codes from two Role objects both go in, and the
                // order follows HashSet iteration.
                if (role.getRoleCode() != null && role.getRoleCode().length() > 0) {
                    authorities.add(new GrantedAuthorityImpl(role.getRoleCode()));
                }
            }
        }
        // Sized exactly to the list, so the array has no trailing null slots.
        return authorities.toArray(new GrantedAuthority[authorities.size()]);
    }

    @Override
    public boolean isAccountNonExpired() {
        // Expiry is never checked; the result is true whatever the stored fields hold.
        return true;
    }

    /**
     * LOGINLOCKED=1 为密码错误次数过多被锁定
     */
    @Override
    public boolean isAccountNonLocked() {
        // The constant is compared first, so a null loginLocked counts as not locked; only the
        // exact string 1 locks, while 0, true or a blank string do not.
        return !"1".equals(loginLocked);
    }

    @Override
    public boolean isCredentialsNonExpired() {
        // Credential expiry is not checked either; the result is always true.
        return true;
    }

    /**
     * VALID=0 为离职（无效）
     */
    @Override
    public boolean isEnabled() {
        // Null-safe in the same way: only the exact string 0 disables, so a null valid, as on a
        // freshly built object, counts as enabled.
        return !"0".equals(valid);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getBackUserCode() {
        return backUserCode;
    }

    public void setBackUserCode(String backUserCode) {
        this.backUserCode = backUserCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserCard() {
        return userCard;
    }

    public void setUserCard(String userCard) {
        this.userCard = userCard;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getZuoJi() {
        return zuoJi;
    }

    public void setZuoJi(String zuoJi) {
        this.zuoJi = zuoJi;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public String getAudFlag() {
        return audFlag;
    }

    public void setAudFlag(String audFlag) {
        this.audFlag = audFlag;
    }

    public String getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(String createOrg) {
        this.createOrg = createOrg;
    }

    public String getCreateOrgName() {
        return createOrgName;
    }

    public void setCreateOrgName(String createOrgName) {
        this.createOrgName = createOrgName;
    }

    public String getIsSysUser() {
        return isSysUser;
    }

    public void setIsSysUser(String isSysUser) {
        this.isSysUser = isSysUser;
    }

    public String getIsManager() {
        return isManager;
    }

    public void setIsManager(String isManager) {
        this.isManager = isManager;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public String getLoginLocked() {
        return loginLocked;
    }

    public void setLoginLocked(String loginLocked) {
        this.loginLocked = loginLocked;
    }

    public String getIdentPhone() {
        return identPhone;
    }

    public void setIdentPhone(String identPhone) {
        this.identPhone = identPhone;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public int getLoginNumber() {
        return loginNumber;
    }

    public void setLoginNumber(int loginNumber) {
        this.loginNumber = loginNumber;
    }

    public String getMonitorDept() {
        return monitorDept;
    }

    public void setMonitorDept(String monitorDept) {
        this.monitorDept = monitorDept;
    }

    public String getMonitorDeptCode() {
        return monitorDeptCode;
    }

    public void setMonitorDeptCode(String monitorDeptCode) {
        this.monitorDeptCode = monitorDeptCode;
    }

    public String getSubordinates() {
        return subordinates;
    }

    public void setSubordinates(String subordinates) {
        this.subordinates = subordinates;
    }

    public String getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(String roleIds) {
        this.roleIds = roleIds;
    }

    public String getRoleCodes() {
        return roleCodes;
    }

    public void setRoleCodes(String roleCodes) {
        this.roleCodes = roleCodes;
    }

    public String getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(String roleNames) {
        this.roleNames = roleNames;
    }

    public String getSentryIds() {
        return sentryIds;
    }

    public void setSentryIds(String sentryIds) {
        this.sentryIds = sentryIds;
    }

    public String getSentryCodes() {
        return sentryCodes;
    }

    public void setSentryCodes(String sentryCodes) {
        this.sentryCodes = sentryCodes;
    }

    public String getSentryNames() {
        return sentryNames;
    }

    public void setSentryNames(String sentryNames) {
        this.sentryNames = sentryNames;
    }

    public String getExecutiveCode() {
        return executiveCode;
    }

    public void setExecutiveCode(String executiveCode) {
        this.executiveCode = executiveCode;
    }

    public String getExecutiveName() {
        return executiveName;
    }

    public void setExecutiveName(String executiveName) {
        this.executiveName = executiveName;
    }

    public String getZsldId() {
        return zsldId;
    }

    public void setZsldId(String zsldId) {
        this.zsldId = zsldId;
    }

    public String getZsldName() {
        return zsldName;
    }

    public void setZsldName(String zsldName) {
        this.zsldName = zsldName;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getShadow() {
        return shadow;
    }

    public void setShadow(String shadow) {
        this.shadow = shadow;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getPlusAutoLogin() {
        return plusAutoLogin;
    }

    public void setPlusAutoLogin(String plusAutoLogin) {
        this.plusAutoLogin = plusAutoLogin;
    }

    public String getPlusRememberPass() {
        return plusRememberPass;
    }

    public void setPlusRememberPass(String plusRememberPass) {
        this.plusRememberPass = plusRememberPass;
    }

    public String getPlusUserCode() {
        return plusUserCode;
    }

    public void setPlusUserCode(String plusUserCode) {
        this.plusUserCode = plusUserCode;
    }

    public String getPlusUserPass() {
        return plusUserPass;
    }

    public void setPlusUserPass(String plusUserPass) {
        this.plusUserPass = plusUserPass;
    }

    public String getZhId() {
        return zhId;
    }

    public void setZhId(String zhId) {
        this.zhId = zhId;
    }

    public String getZhMc() {
        return zhMc;
    }

    public void setZhMc(String zhMc) {
        this.zhMc = zhMc;
    }

    public String getZhDs() {
        return zhDs;
    }

    public void setZhDs(String zhDs) {
        this.zhDs = zhDs;
    }

    public boolean getSaas() {
        return saas;
    }

    public void setSaas(boolean saas) {
        this.saas = saas;
    }

    public boolean getSaasAdmin() {
        return saasAdmin;
    }

    public void setSaasAdmin(boolean saasAdmin) {
        this.saasAdmin = saasAdmin;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getJtgsId() {
        return jtgsId;
    }

    public void setJtgsId(String jtgsId) {
        this.jtgsId = jtgsId;
    }

    public String getJtgsDm() {
        return jtgsDm;
    }

    public void setJtgsDm(String jtgsDm) {
        this.jtgsDm = jtgsDm;
    }

    public String getJtgsMc() {
        return jtgsMc;
    }

    public void setJtgsMc(String jtgsMc) {
        this.jtgsMc = jtgsMc;
    }

    public String getGsbmId() {
        return gsbmId;
    }

    public void setGsbmId(String gsbmId) {
        this.gsbmId = gsbmId;
    }

    public Department getDept() {
        return dept;
    }

    public void setDept(Department dept) {
        this.dept = dept;
    }

    /**
     * Returns the live set, so adding a Role to it changes the next getAuthorities result.
     */
    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public Set<Sentry> getSentrys() {
        return sentrys;
    }

    public void setSentrys(Set<Sentry> sentrys) {
        this.sentrys = sentrys;
    }

    public UserLeader getLeaderInfo() {
        return leaderInfo;
    }

    public void setLeaderInfo(UserLeader leaderInfo) {
        this.leaderInfo = leaderInfo;
    }

    public UserLeader getBranchInfo() {
        return branchInfo;
    }

    public void setBranchInfo(UserLeader branchInfo) {
        this.branchInfo = branchInfo;
    }

    public boolean getFuncConfig() {
        return funcConfig;
    }

    public void setFuncConfig(boolean funcConfig) {
        this.funcConfig = funcConfig;
    }

    public String getExcludePerms() {
        return excludePerms;
    }

    public void setExcludePerms(String excludePerms) {
        this.excludePerms = excludePerms;
    }

    public AdminPermInfo getAdminPermInfo() {
        return adminPermInfo;
    }

    public void setAdminPermInfo(AdminPermInfo adminPermInfo) {
        this.adminPermInfo = adminPermInfo;
    }

    /**
     * Not derived from proxyUser: a set proxyUser with proxy false, or the reverse, is possible,
     * so callers check the field they actually mean.
     */
    public boolean getProxy() {
        return proxy;
    }

    public void setProxy(boolean proxy) {
        this.proxy = proxy;
    }

    public EndUser getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(EndUser proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getLoginUserCode() {
        return loginUserCode;
    }

    public void setLoginUserCode(String loginUserCode) {
        this.loginUserCode = loginUserCode;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getSingleLogin() {
        return singleLogin;
    }

    public void setSingleLogin(String singleLogin) {
        this.singleLogin = singleLogin;
    }

    /**
     * A separate string from loginLocked; isAccountNonLocked reads only loginLocked, so setting
     * this does not make Spring Security treat the account as locked.
     */
    public String getLocked() {
        return locked;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }
}
