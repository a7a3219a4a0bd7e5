/*
 * Authenticates a login for Spring Security by turning the request parameters into one SQL
 * condition on the JE_CORE_ENDUSER table. It then checks the matched account and builds the
 * EndUser principal, with its department, roles, sentries and optional proxy view. The caller must
 * first store the request and its parameter map on the current thread with setRequest and
 * setParams, because the bean is shared and keeps them in ThreadLocals. loadUserByUsername decides
 * which column or binding table to match from the login type: plain identifier, phone code, QQ,
 * WX, DT, token, JEKEY or SSO. Every rejection is thrown as a UsernameNotFoundException whose
 * message is a short code such as NONE, DISABLED or USERLOCKED.
 */
package com.je.core.security;

import com.je.cache.service.rbac.LoginStateCacheManager;
import com.je.cache.service.rbac.UserErrorPwCacheManager;
import com.je.core.jcapt.ImageCaptchaServiceSingleton;
import com.je.core.security.vo.TokenLoginVo;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.GtMsgManager;
import com.je.rbac.model.Department;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.model.Sentry;
import com.je.rbac.service.AdminPermManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.security.providers.encoding.Md5PasswordEncoder;
import org.springframework.security.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Repository;

/**
 * Spring bean named securityManager; the queries shown here go through the injected
 * serviceTemplate and pcServiceTemplate rather than the inherited Hibernate template.
 */
@Repository("securityManager")
public class SecurityManagerImpl extends HibernateDaoSupport implements SecurityManager {
    /**
     * Runs selects by table name plus a where fragment that starts with " AND", so every SQL piece
     * built below begins with AND.
     */
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used only for the update that writes LOGINLOCKED='1' when the error counter reaches the
     * limit.
     */
    private PCServiceTemplate pcServiceTemplate;
    private GtMsgManager gtMsgManager;
    private AdminPermManager adminPermManager;
    /**
     * 登录相关参数传递，每个登录线程各自一份
     */
    private final ThreadLocal<Map<String, Object>> localParams = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };
    /**
     * Has no initial value, so getRequest returns null until setRequest runs on the same thread;
     * the captcha, SSO, TOKEN and JEKEY paths use this request.
     */
    private final ThreadLocal<HttpServletRequest> localRequest = new ThreadLocal<HttpServletRequest>();

    /**
     * Passes the session factory bean named sf to the inherited HibernateDaoSupport setter.
     */
    @Resource(name = "sf")
    public void setSuperSessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }


    /**
     * 在Spring Security体系中，存在User跟UserDetails两个接口，其中User类实现了UserDetails接口。AuthenticationProvider 会通过 UserDetailsService.loadUserByUsername 返回一个 UserDetails 对象， 后面对 URL 进行访问时，会根据UserDetails的 Authority 等信息决定用户是否有权限访问请求的地址。
     */
    @Override
    public EndUser loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        // "default" means no department was chosen, and no DEPTID filter is added; sql is
        // overwritten on every path before the final query.
        String j_deptId = "default", sql = " ", verifySql = "";
        Map<String, Object> params = getParams();
        HttpServletRequest request = getRequest();
        try {
            // Re-reads the bytes as UTF-8 so a name that the servlet container decoded as
            // ISO-8859-1 gets its original characters back.
            username = new String(username.getBytes("ISO8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Escaped once here; the identifier fragments below insert username directly, so this step
        // must stay ahead of them.
        username = StringUtil.escapeSql(username);

        // Only the first j_dept value is used, and it may carry a proxy suffix handled further
        // down.
        String[] deptIds = (String[]) params.get("j_dept");
        if (deptIds != null && deptIds.length > 0) {
            j_deptId = StringUtil.escapeSql(deptIds[0]);
        }
        String loginType = getParams("loginType");
        String phonemumber = getParams("phonemumber");
        DynaBean dsfStateBean = null;
        String dsfCode = "";
        boolean haveCode = false;
        String proxyId = "";
        Boolean ssoFlag=false;
        //如果启用了验证码就启用（TOKEN、JEKEY 登录除外）
        if ("1".equals(WebUtils.getSysVar("JE_CORE_JCAPTCHA")) && !("TOKEN".equals(loginType)) && !("JEKEY".equals(loginType))) {
            String captchId = request.getSession().getId();
            String captchValue = request.getParameter("j_captchacode");
            try {
                boolean flag = ImageCaptchaServiceSingleton.getInstance().validateResponseForID(captchId, captchValue);
                if (!flag) {
                    throw new UsernameNotFoundException("ERRORJCAPTCHA");
                }
            } catch (Exception e) {
                throw new UsernameNotFoundException("ERRORJCAPTCHA");
            }
        }

        // With SSO on, a configured bean method resolves the user id from the request; a non-empty
        // id sets ssoFlag, which bypasses the identifier path and later marks the login as single
        // login.
        if("1".equals(WebUtils.getSysVar("JE_CORE_SSOFLAG"))){
            String beanName = WebUtils.getSysVar("JE_CORE_SSOBEAN");
            String beanMethod = WebUtils.getSysVar("JE_CORE_SSOMETHOD");
            if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(beanMethod)){
                Object bean = SpringContextHolder.getBean(beanName);
                TokenLoginVo tokenVo = new TokenLoginVo();
                tokenVo.setRequest(request);
                // The reflective call gets a TokenLoginVo that wraps the request, and its result
                // becomes a String by concatenation with "".
                String userId = ReflectionUtils.getInstance().invokeMethod(bean,beanMethod,new Object[]{tokenVo})+"";
                if(StringUtil.isNotEmpty(userId)){
                    ssoFlag=true;
                    sql=" AND USERID='"+StringUtil.escapeSql(userId)+"'";
                }
            }else{
                // SSO is on but no bean or method is configured; a non-empty username still
                // replaces this match-nothing condition in the next block.
                sql=" AND 1!=1";
            }
        }
        if (StringUtil.isNotEmpty(username) && !ssoFlag) {
            // Each comma-separated code in JE_CORE_VERIFY adds one column test on the same value:
            // ZW to USERNAME, BM to BACKUSERCODE, PHONE to PHONE, EMAIL to COMPANYEMAIL, CARD to
            // JOBNUM, CODE to USERCARD; for example "ZW,PHONE" matches either USERNAME or PHONE,
            // and unknown codes are ignored.
            String[] verifys = WebUtils.getSysVar("JE_CORE_VERIFY").split(",");
            List<String> sqls = new ArrayList<String>();
            for (String verify : verifys) {
                if ("ZW".equals(verify)) {
                    sqls.add("USERNAME='" + username + "'");
                } else if ("BM".equals(verify)) {
                    sqls.add("BACKUSERCODE='" + username + "'");
                    haveCode = true;
                } else if ("PHONE".equals(verify)) {
                    sqls.add("PHONE='" + username + "'");
                } else if ("EMAIL".equals(verify)) {
                    sqls.add("COMPANYEMAIL='" + username + "'");
                } else if ("CARD".equals(verify)) {
                    sqls.add("JOBNUM='" + username + "'");
                } else if ("CODE".equals(verify)) {
                    sqls.add("USERCARD='" + username + "'");
                }
            }
            // No recognised code in the setting falls back to matching BACKUSERCODE alone.
            if (sqls.size() <= 0) {
                sql = " and BACKUSERCODE='" + username + "'";
                haveCode = true;
            } else {
                sql = " AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(sqls), " OR ") + ")";
            }
        } else {
            if (!ssoFlag) {
                // With no username, the query matches nothing unless a login-type branch below
                // replaces sql; a third-party callback supplies code and state, and the cached
                // state's LOGINTYPE overrides the request's loginType.
                sql = " AND 1!=1";
                dsfCode = getParams("code");
                String dsfState = getParams("state");
                if (StringUtil.isNotEmpty(dsfCode) && StringUtil.isNotEmpty(dsfState)) {
                    dsfStateBean = LoginStateCacheManager.getCacheValue(dsfState);
                    if (dsfStateBean != null) {
                        loginType = dsfStateBean.getStr("LOGINTYPE");
                    }
                }
            }
        }
        // A phonemumber parameter overrides the username and forces the PHONE branch, which
        // replaces the identifier condition built above.
        if (StringUtil.isNotEmpty(phonemumber)) {
            username = StringUtil.escapeSql(phonemumber);
            loginType = "PHONE";
        }

        if (StringUtil.isNotEmpty(j_deptId) && !"default".equalsIgnoreCase(j_deptId)) {
            // A department value like "P1_D9_PROXY" splits into three parts, filtering on DEPTID
            // D9 with proxy record P1; "P1_PROXY" has two parts and adds no department filter; any
            // other non-default value is used as the DEPTID itself.
            if (j_deptId.endsWith("_PROXY") && j_deptId.split("_").length == 3) {
                sql += " AND DEPTID='" + j_deptId.split("_")[1] + "'";
                proxyId = j_deptId.split("_")[0];
            } else if (j_deptId.endsWith("_PROXY") && j_deptId.split("_").length == 2) {
                proxyId = j_deptId.split("_")[0];
            } else if (!j_deptId.endsWith("_PROXY") && !WebUtils.isSaas()) {
                sql += " AND DEPTID='" + j_deptId + "'";
            } else {
                sql += " AND DEPTID='" + j_deptId + "'";
            }
        }

        // On a third-party phone callback the user is found through the JE_CORE_AT binding on the
        // returned code; otherwise the SMS code must be verified first.
        if ("PHONE".equals(loginType)) {
            String j_code = StringUtil.escapeSql(getParams("j_code"));
            if (StringUtil.isNotEmpty(dsfCode) && dsfStateBean != null) {
                sql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_PHONE='" + StringUtil.escapeSql(dsfCode) + "')";
            } else {
                String nowDateStr = DateUtils.formatDateTime(new Date());
                // A code row must match account and code, have RANDOMNUM_CZ LOGIN or ZC, have
                // SY_STATUS '1', and have now lie between its creation time and RANDOMNUM_SXSJ;
                // the times are compared as formatted date-time strings.
                long count = serviceTemplate.selectCount("JE_CORE_RANDOMNUM", " AND RANDOMNUM_ZH='" + username + "' AND RANDOMNUM_YZM='" + j_code + "' AND (RANDOMNUM_CZ='LOGIN' OR RANDOMNUM_CZ = 'ZC') AND SY_STATUS='1' AND SY_CREATETIME<='" + nowDateStr + "' AND RANDOMNUM_SXSJ>='" + nowDateStr + "'");
                if(count<=0){
                    throw new UsernameNotFoundException("ERRORCODE");
                }
                // When a password is sent with the code, it is hashed with Md5PasswordEncoder, no
                // salt, and compared with PASSWORD on the JE_CORE_ENDUSER rows that have this
                // phone.
                String j_password = getParams("j_password");
                if (StringUtil.isNotEmpty(j_password)) {
                    List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND PHONE = '" + username + "'");
                    Md5PasswordEncoder md5 = new Md5PasswordEncoder();
                    String md5Password = md5.encodePassword(j_password, null);
                    for (int i = 0; i < users.size(); i++) {
                        DynaBean dynaBean = users.get(i);
                        String password = dynaBean.getStr("PASSWORD");
                        if (!password.equals(md5Password)) {
                            if (i == users.size() - 1 && !password.equals(md5Password)) {
                                throw new UsernameNotFoundException("ERRORPASSWORD");
                            }
                        }
                    }
                }
                // Replacing sql drops the department filter added earlier, so it is added again
                // here for plain department values but not for the proxy forms.
                sql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_PHONE='" + username + "')";
                if (StringUtil.isNotEmpty(j_deptId) && !"default".equalsIgnoreCase(j_deptId) && !j_deptId.endsWith("_PROXY")) {
                    sql += " AND DEPTID='" + j_deptId + "'";
                }
            }
        } else if ("EMAIL".equals(loginType)) {
            // Only a third-party email callback changes sql here; otherwise the condition built
            // earlier is kept.
            if (StringUtil.isNotEmpty(dsfCode) && dsfStateBean != null) {
                sql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_EMAIL='" + StringUtil.escapeSql(dsfCode) + "')";
            }
        } else if ("QQ".equals(loginType)) {
            JSONObject obj = new JSONObject();
            String openId = "";
            String access_token = "";
            String oldOpenId = "";
            String unionId = "";
            // A code of "UNIONID" means the client sent the id directly in the unionId parameter;
            // APP-type states use the code itself; web states exchange the code through
            // getDsfLoginOpenId, which also fills obj.
            if ("UNIONID".equals(dsfCode)) {
                openId = getParams("unionId");
            } else {
                if ("APP".equals(dsfStateBean.getStr("TYPE"))) {
                    openId = dsfCode;
                } else {
                    openId = getDsfLoginOpenId(dsfStateBean, dsfCode, obj);
                    access_token = obj.getString("access_token");
                    oldOpenId = obj.getString("openid");
                    unionId = obj.getString("unionid");
                }
            }
            // The binding row keyed by AT_QQ_OPENID supplies AT_PHONE, and the end user is then
            // matched by PHONE, using the first binding row found.
            List<DynaBean> users = serviceTemplate.selectList("JE_CORE_AT", " AND AT_QQ_OPENID='" + StringUtil.escapeSql(openId) + "'");
            if (users.size() > 0) {
                String at_phone = users.get(0).getStr("AT_PHONE");
                sql = " AND PHONE='" + StringUtil.escapeSql(at_phone) + "'";
                if (StringUtil.isNotEmpty(j_deptId) && !"default".equalsIgnoreCase(j_deptId) && !j_deptId.endsWith("_PROXY")) {
                    sql = sql + " AND DEPTID='" + j_deptId + "'";
                }
            } else {
                if (StringUtil.isNotEmpty(access_token) && StringUtil.isNotEmpty(oldOpenId) && StringUtil.isNotEmpty(unionId)) {
                    // No binding exists but the exchange succeeded, so the token data is sent back
                    // in the message as "NOREGISTER@" followed by token, openid and unionid,
                    // separated by "#", with the QQ suffix last.
                    throw new UsernameNotFoundException("NOREGISTER@" + access_token + "#" + oldOpenId + "#" + unionId + "#QQ");
                } else {
                    // Without complete token data the login ends at the final query with NONE.
                    sql = " AND 1!=1";
                }
            }
        } else if ("WX".equals(loginType)) {
            // Same resolution as the QQ branch, but the binding is looked up by AT_WX_OPENID.
            JSONObject obj = new JSONObject();
            String openId = "";
            String access_token = "";
            String oldOpenId = "";
            String unionId = "";
            if ("UNIONID".equals(dsfCode)) {
                openId = getParams("unionId");
            } else {
                if ("APP".equals(dsfStateBean.getStr("TYPE"))) {
                    openId = dsfCode;
                } else {
                    openId = getDsfLoginOpenId(dsfStateBean, dsfCode, obj);
                    access_token = obj.getString("access_token");
                    oldOpenId = obj.getString("openid");
                    unionId = obj.getString("unionid");
                }
            }
            List<DynaBean> users = serviceTemplate.selectList("JE_CORE_AT", " AND AT_WX_OPENID='" + StringUtil.escapeSql(openId) + "'");
            if (users.size() > 0) {
                String at_phone = users.get(0).getStr("AT_PHONE");
                sql = " AND PHONE ='" + StringUtil.escapeSql(at_phone) + "'";
                if (StringUtil.isNotEmpty(j_deptId) && !"default".equalsIgnoreCase(j_deptId) && !j_deptId.endsWith("_PROXY")) {
                    sql = sql + " AND DEPTID='" + j_deptId + "'";
                }
            } else {
                if (StringUtil.isNotEmpty(access_token) && StringUtil.isNotEmpty(oldOpenId) && StringUtil.isNotEmpty(unionId)) {
                    throw new UsernameNotFoundException("NOREGISTER@" + access_token + "#" + oldOpenId + "#" + unionId + "#WX");
                } else {
                    sql = " AND 1!=1";
                }
            }
        } else if ("DT".equals(loginType)) {
            // Same resolution as the QQ branch, but the binding is looked up by AT_DD_OPENID.
            JSONObject obj = new JSONObject();
            String openId = "";
            String access_token = "";
            String oldOpenId = "";
            String unionId = "";
            if ("UNIONID".equals(dsfCode)) {
                openId = getParams("unionId");
            } else {
                if ("APP".equals(dsfStateBean.getStr("TYPE"))) {
                    openId = dsfCode;
                } else {
                    openId = getDsfLoginOpenId(dsfStateBean, dsfCode, obj);
                    access_token = obj.getString("access_token");
                    oldOpenId = obj.getString("openid");
                    unionId = obj.getString("unionid");
                }
            }
            List<DynaBean> users = serviceTemplate.selectList("JE_CORE_AT", " AND AT_DD_OPENID='" + StringUtil.escapeSql(openId) + "'");
            if (users.size() > 0) {
                String at_phone = users.get(0).getStr("AT_PHONE");
                sql = " AND PHONE='" + StringUtil.escapeSql(at_phone) + "'";
                if (StringUtil.isNotEmpty(j_deptId) && !"default".equalsIgnoreCase(j_deptId) && !j_deptId.endsWith("_PROXY")) {
                    sql = sql + " AND DEPTID='" + j_deptId + "'";
                }
            } else {
                if (StringUtil.isNotEmpty(access_token) && StringUtil.isNotEmpty(oldOpenId) && StringUtil.isNotEmpty(unionId)) {
                    throw new UsernameNotFoundException("NOREGISTER@" + access_token + "#" + oldOpenId + "#" + unionId + "#WX");
                } else {
                    sql = " AND 1!=1";
                }
            }
        } else if ("TOKEN".equals(loginType)) {
            // A configured bean method turns the request into a user id, and the user is matched
            // by USERID; with no configuration nothing matches.
            String beanName = WebUtils.getSysVar("JE_CORE_TOKENBEAN");
            String beanMethod = WebUtils.getSysVar("JE_CORE_TOKENMETHOD");
            if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(beanMethod)) {
                Object bean = SpringContextHolder.getBean(beanName);
                TokenLoginVo tokenVo = new TokenLoginVo();
                tokenVo.setRequest(request);
                String userId = ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, new Object[]{tokenVo}) + "";
                sql = " AND USERID='" + StringUtil.escapeSql(userId) + "'";
            } else {
                sql = " AND 1!=1";
            }
        } else if ("JEKEY".equals(loginType)) {
            // The jekey parameter is the primary key of a JE_CORE_LOGININFO row; a missing row
            // gives ERRORLOGINKEY.
            String keyId = getParams("jekey");
            DynaBean loginInfo = serviceTemplate.selectOneByPk("JE_CORE_LOGININFO", keyId);
            if (loginInfo == null) {
                throw new UsernameNotFoundException("ERRORLOGINKEY");
            }
            // Only TYPE "YXQ" keys expire: YXTIME is parsed as yyyy-MM-dd HH:mm:ss, and a time
            // earlier than now gives INVALIDLOGINKEY.
            if ("YXQ".equals(loginInfo.getStr("TYPE"))) {
                Date time = DateUtils.getDate(loginInfo.getStr("YXTIME", ""),"yyyy-MM-dd HH:mm:ss");
                if(time.getTime() < new Date().getTime()){
                    throw new UsernameNotFoundException("INVALIDLOGINKEY");
                }
            }
            sql = " AND USERID='" + StringUtil.escapeSql(loginInfo.getStr("USERID")) + "'";
            String loginParams = "";
            // A grid view passes MODELID as whereSql; any other view passes it as modelID.
            if("grid".equals(loginInfo.getStr("SHOWVIEW"))){
                loginParams = "funcCode="+loginInfo.getStr("FUNCCODE")+"&showView="+loginInfo.getStr("SHOWVIEW")+"&whereSql="+loginInfo.getStr("MODELID");
            }else{
                loginParams = "funcCode="+loginInfo.getStr("FUNCCODE")+"&showView="+loginInfo.getStr("SHOWVIEW")+"&modelID="+loginInfo.getStr("MODELID");
            }
            // Stores the function parameters in the session under __JEKEYPARAMS__ for code that
            // runs after the login.
            request.getSession().setAttribute("__JEKEYPARAMS__", loginParams);
        }
        // Every path ends in this one query, and when several rows match, the first returned row
        // is the account.
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", sql);
        if (users.size() <= 0) {
            throw new UsernameNotFoundException("NONE");
        }
        DynaBean user = users.get(0);
        // The checks run in a fixed order, so the first failure names the code: DISABLED for
        // STATUS "0", then NOSYS unless ISSYSUSER is "1", then INVALID for an expired account,
        // then ERRORDEPT when DEPTID is empty.
        if ("0".equals(user.getStr("STATUS"))) {
            throw new UsernameNotFoundException("DISABLED");
        }
        if (!"1".equals(user.getStr("ISSYSUSER"))) {
            throw new UsernameNotFoundException("NOSYS");
        }
        // EXPIRYDATE "YJ" skips the expiry check; otherwise a FAILURETIME earlier than now rejects
        // the account.
        if (!"YJ".equals(user.getStr("EXPIRYDATE"))) {
            String failureTimeStr = user.getStr("FAILURETIME");
            if (StringUtil.isNotEmpty(failureTimeStr)) {
                Date failureTime = DateUtils.getDate(failureTimeStr,"yyyy-MM-dd HH:mm:ss");
                if (failureTime.before(new Date())) {
                    throw new UsernameNotFoundException("INVALID");
                }
            }
        }
        if (StringUtil.isEmpty(user.getStr("DEPTID"))) {
            throw new UsernameNotFoundException("ERRORDEPT");
        }

        //校验是否合法,可优化
        int errorCs = 0;
        // Lockout applies only when JE_CORE_ERRORPW is above 2; with "5", a cached count of 5 or
        // more for this USERID locks the account, while a setting of "2" turns the check off.
        String errorVal = WebUtils.getSysVar("JE_CORE_ERRORPW") + "";
        if (StringUtil.isNotEmpty(errorVal)) {
            errorCs = Integer.parseInt(errorVal);
        }
        if (errorCs > 2) {
            if ("1".equals(user.getStr("LOGINLOCKED"))) {
                throw new UsernameNotFoundException("USERLOCKED");
            } else {
                //密码错误次数
                Integer nowError = UserErrorPwCacheManager.getCacheValue(user.getStr("USERID"));
                if (nowError != null && nowError.intValue() >= errorCs) {
                    // Writing LOGINLOCKED makes later attempts fail on the flag directly, whatever
                    // the cache holds; this method only reads the counter and never increments it.
                    pcServiceTemplate.executeSql(" update JE_CORE_ENDUSER SET LOGINLOCKED='1' WHERE USERID='" + user.getStr("USERID") + "'");
                    throw new UsernameNotFoundException("USERLOCKED");
                }
            }
        }

        // The raw department value is passed on so buildCurrentUser can spot a proxy suffix and
        // build the proxied view.
        EndUser currentUser = buildCurrentUser(user, j_deptId, null);

        // Every login type except the plain identifier path is marked as single login.
        if("PHONE".equals(loginType) || "WX".equals(loginType) || "QQ".equals(loginType) || "TOKEN".equals(loginType) || "JEKEY".equals(loginType) || "EMAIL".equals(loginType) || "DT".equals(loginType)|| ssoFlag){
            currentUser.setSingleLogin("1");
        }
        return currentUser;
    }

    @Override
    public Map<String, String> loadUrlAuthorities() {
        Map<String, String> urlAuthorities = new HashMap<String, String>();
        urlAuthorities.put("ROOT", "/app/index.action");
        return urlAuthorities;
    }

    @Override
    public EndUser buildCurrentUser(DynaBean user, String j_deptId, Session session) {
        EndUser u = buildUserInfo(user);
        // When no department row matches, the department fields stay as buildUserInfo left them.
        DynaBean dept = serviceTemplate.selectOne("JE_CORE_DEPARTMENT", " AND DEPTID='" + user.getStr("DEPTID") + "'");
        if (null != dept) {
            Department d = buildDeptInfo(dept);
            u.setDeptCode(dept.getStr("DEPTCODE"));
            u.setDeptId(dept.getStr("DEPTID"));
            u.setDeptName(dept.getStr("DEPTNAME"));
            //为用户加入集团相关的信息
            u.setJtgsId(dept.getStr("JTGSID"));
            u.setJtgsDm(dept.getStr("JTGSDM"));
            u.setJtgsMc(dept.getStr("JTGSMC"));
            u.setGsbmId(dept.getStr("GSBMID"));
            u.setDept(d);
        }
        Set<Role> roles = new HashSet<Role>();
        // Roles come through the JE_CORE_ROLE_USER link table; roles with STATUS "0" are skipped,
        // and an enabled role with DEVELOP "1" or SAAS "1" turns on funcConfig or saas for the
        // user.
        List<DynaBean> rs = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='" + u.getUserId() + "')");
        for (DynaBean role : rs) {
            Role r = buildRoleInfo(role);
            if ("0".equals(r.getStatus())) {
                continue;
            }
            roles.add(r);
            if ("1".equals(r.getDevelop())) {
                u.setFuncConfig(true);
            }
            if ("1".equals(r.getSaas())) {
                u.setSaas(true);
            }
        }
        u.setRoles(roles);

        Set<Sentry> sentrys = new HashSet<Sentry>();
        // Sentries come through the JE_CORE_SENTRY_USER link table, and those with STATUS "0" are
        // skipped.
        List<DynaBean> sens = serviceTemplate.selectList("JE_CORE_SENTRY", " AND SENTRYID IN (SELECT SENTRYID FROM JE_CORE_SENTRY_USER WHERE USERID='" + u.getUserId() + "')");
        for (DynaBean sent : sens) {
            Sentry s = buildSentryInfo(sent);
            if ("0".equals(s.getStatus())) {
                continue;
            }
            sentrys.add(s);
        }
        u.setSentrys(sentrys);

        // 代理登录处理
        if (StringUtil.isNotEmpty(j_deptId) && j_deptId.endsWith("_PROXY")) {
            // The first underscore segment is the JE_CORE_USERPROXY primary key; for "P1_D9_PROXY"
            // that is P1.
            String proxyId = j_deptId.split("_")[0];
            DynaBean proxy = serviceTemplate.selectOneByPk("JE_CORE_USERPROXY", proxyId, "JE_CORE_USERPROXY_ID,USERPROXY_USERID,USERPROXY_ROLES,USERPROXY_DEPTS,USERPROXY_SENTRYS,USERPROXY_EXCLUDEPERMS");
            if (proxy == null) {
                return null;
            }
            DynaBean proxyUser = serviceTemplate.selectOne("JE_CORE_ENDUSER", " AND USERID='" + proxy.getStr("USERPROXY_USERID") + "'");
            if (proxyUser == null) {
                return null;
            }
            // The logged-in user stays the principal and gets the proxied user's filtered view
            // attached.
            buildProxyInfo(u, proxyUser, proxy);
        }
        return u;
    }

    /**
     * 构造用户信息
     */
    private EndUser buildUserInfo(DynaBean user) {
        // Copies the user row's columns onto a new EndUser; saas starts false so that only roles
        // can turn it on.
        EndUser u = new EndUser();
        u.setAudFlag(user.getStr("AUDFLAG"));
        u.setCreateOrg(user.getStr("CREATEORG"));
        u.setCreateOrgName(user.getStr("CREATEORGNAME"));
        u.setUserCard(user.getStr("USERCARD"));
        u.setUserCode(user.getStr("USERCODE"));
        u.setBackUserCode(user.getStr("BACKUSERCODE"));
        u.setUserId(user.getStr("USERID"));
        u.setUsername(user.getStr("USERNAME"));
        u.setPassword(user.getStr("PASSWORD"));
        u.setMonitorDept(user.getStr("MONITORDEPT"));

        u.setIsSysUser(user.getStr("ISSYSUSER"));

        u.setIsManager(user.getStr("ISMANAGER"));

        u.setMonitorDeptCode(user.getStr("MONITORDEPTCODE"));
        u.setRoleCodes(user.getStr("ROLECODES"));
        u.setRoleNames(user.getStr("ROLENAMES"));
        u.setRoleIds(user.getStr("ROLEIDS"));
        u.setSentryIds(user.getStr("SENTRYIDS"));
        u.setSentryCodes(user.getStr("SENTRYCODES"));
        u.setSentryNames(user.getStr("SENTRYNAMES"));
        u.setPhoto(user.getStr("PHOTO"));
        u.setGender(user.getStr("GENDER"));
        u.setIconCls(user.getStr("ICONCLS"));

        u.setExecutiveCode(user.getStr("EXECUTIVECODE"));
        u.setExecutiveName(user.getStr("EXECUTIVENAME"));
        u.setCompanyEmail(user.getStr("COMPANYEMAIL"));
        u.setPhone(user.getStr("PHONE"));
        u.setShadow(user.getStr("SHADOW"));
        u.setTheme(user.getStr("THEME"));
        u.setZuoJi(user.getStr("ZUOJI"));

        u.setZsldId(user.getStr("ZSLDID"));
        u.setZsldName(user.getStr("ZSLDNAME"));
        u.setSaas(false);
        u.setSound(user.getStr("SOUND"));
        u.setPlusAutoLogin(user.getStr("PLUSAUTOLOGIN"));
        u.setPlusRememberPass(user.getStr("PLUSREMEMBERPASS"));
        u.setPlusUserCode(user.getStr("PLUSUSERCODE"));
        u.setPlusUserPass(user.getStr("PLUSUSERPASS"));
        u.setMenuType(user.getStr("MENUTYPE"));
        u.setLoginLocked(user.getStr("LOGINLOCKED"));

        u.setZhMc(user.getStr("ZHMC"));
        u.setZhId(user.getStr("ZHID"));
        //登录次数
        u.setLoginNumber(user.getInt("LOGINNUMBER", 0));
        //登录时间
        u.setLoginTime(user.getStr("LOGINTIME"));
        //手机号校验结果
        u.setIdentPhone(user.getStr("IDENTPHONE"));

        // A user with no ZHID is placed under the SYSTEM id with the name 系统.
        if (StringUtil.isEmpty(u.getZhId())) {
            u.setZhMc("系统");
            u.setZhId("SYSTEM");
        }
        String monitorDeptCode = user.getStr("MONITORDEPTCODE");
        String subordinates = null;
        // MONITORDEPTCODE is split on commas and handed to buildArrayToString; an empty value
        // gives the two-quote literal '' instead.
        if (StringUtil.isNotEmpty(monitorDeptCode)) {
            subordinates = StringUtil.buildArrayToString(monitorDeptCode.split(","));
        } else {
            subordinates = "''";
        }
        u.setSubordinates(subordinates);
        //初始化该用户排除权限
        u.setExcludePerms("");
        // Admin permissions load only when JE_SYS_ADMINPERM is "1" and the user's BACKUSERCODE
        // differs from the JE_SYS_ADMIN value.
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM")) && !WebUtils.getSysVar("JE_SYS_ADMIN").equals(u.getBackUserCode())) {
            adminPermManager.initAdminPerm(u);
        }
        return u;
    }

    /**
     * 构造部门信息
     */
    private Department buildDeptInfo(DynaBean dept) {
        // Copies the department row, including the group company columns that the callers also
        // copy onto the user.
        Department d = new Department();
        d.setDeptCode(dept.getStr("DEPTCODE"));
        d.setDeptId(dept.getStr("DEPTID"));
        d.setDeptName(dept.getStr("DEPTNAME"));
        d.setChargeUserName(dept.getStr("CHARGEUSERNAME"));
        d.setChargeUser(dept.getStr("CHARGEUSER"));
        d.setJtjggsName(dept.getStr("JTJGGSNAME"));
        d.setJtjggsCode(dept.getStr("JTJGGSCODE"));
        d.setJtjggsId(dept.getStr("JTJGGSID"));
        d.setJtgsMc(dept.getStr("JTGSMC"));
        d.setJtgsDm(dept.getStr("JTGSDM"));
        d.setJtgsId(dept.getStr("JTGSID"));
        d.setGsbmId(dept.getStr("GSBMID"));
        return d;
    }

    private Sentry buildSentryInfo(DynaBean sent) {
        // STATUS and SENTRYID are copied because callers skip sentries whose status is "0" and
        // filter them by id.
        Sentry s = new Sentry();
        s.setSentryCode(sent.getStr("SENTRYCODE"));
        s.setSentryName(sent.getStr("SENTRYNAME"));
        s.setNodeInfo(sent.getStr("NODEINFO"));
        s.setNodeInfoType(sent.getStr("NODEINFOTYPE"));
        s.setNodeType(sent.getStr("NODETYPE"));
        s.setMainDuty(sent.getStr("MAINDUTY"));
        s.setJtgsDm(sent.getStr("JTGSDM"));
        s.setJtgsId(sent.getStr("JTGSID"));
        s.setJtgsMc(sent.getStr("JTGSMC"));
        s.setJtjggsName(sent.getStr("JTJGGSNAME"));
        s.setJtjggsId(sent.getStr("JTJGGSID"));
        s.setJtjggsCode(sent.getStr("JTJGGSCODE"));
        s.setStatus(sent.getStr("STATUS"));
        s.setSentryId(sent.getStr("SENTRYID"));
        return s;
    }

    /**
     * 构造角色信息
     */
    private Role buildRoleInfo(DynaBean role) {
        // ROLETYPE, SENTRYID, STATUS, DEVELOP and SAAS are read by callers to filter roles and set
        // user flags.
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
        r.setStatus(role.getStr("STATUS"));
        return r;
    }

    /**
     * 构造代理登录当前用户信息
     */
    private void buildProxyInfo(EndUser u, DynaBean proxyUser, DynaBean proxy) {
        // The proxied user's view gets the same department setup as a normal login, but its roles
        // and sentries are cut by the proxy record's exclusion lists.
        EndUser proxyEndUser = buildUserInfo(proxyUser);
        DynaBean proxyDept = serviceTemplate.selectOne("JE_CORE_DEPARTMENT", " AND DEPTID='" + proxyUser.getStr("DEPTID") + "'");
        // Each list is comma-separated role ids, and an empty value splits to one empty string,
        // which excludes nothing.
        String[] excludeRoles = proxy.getStr("USERPROXY_ROLES", "").split(",");
        String[] excludeDepts = proxy.getStr("USERPROXY_DEPTS", "").split(",");
        String[] excludeSentrys = proxy.getStr("USERPROXY_SENTRYS", "").split(",");
        Set<String> excludeSentryIds = new HashSet<String>();
        if (null != proxyDept) {
            Department d = buildDeptInfo(proxyDept);
            proxyEndUser.setDeptCode(proxyDept.getStr("DEPTCODE"));
            proxyEndUser.setDeptId(proxyDept.getStr("DEPTID"));
            proxyEndUser.setDeptName(proxyDept.getStr("DEPTNAME"));
            //为用户加入集团相关的信息
            proxyEndUser.setJtgsId(proxyDept.getStr("JTGSID"));
            proxyEndUser.setJtgsDm(proxyDept.getStr("JTGSDM"));
            proxyEndUser.setJtgsMc(proxyDept.getStr("JTGSMC"));
            proxyEndUser.setGsbmId(proxyDept.getStr("GSBMID"));
            proxyEndUser.setDept(d);
        }

        Set<Role> proxyRoles = new HashSet<Role>();
        List<DynaBean> rs = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='" + proxyEndUser.getUserId() + "')");
        for (DynaBean role : rs) {
            Role r = buildRoleInfo(role);
            if ("0".equals(r.getStatus())) {
                continue;
            }
            // ROLE and DEPT roles are kept unless listed in USERPROXY_ROLES or USERPROXY_DEPTS;
            // SENTRY roles are checked against USERPROXY_SENTRYS; roles of any other type are
            // dropped.
            if ("ROLE".equals(r.getRoleType()) && !ArrayUtils.contains(excludeRoles, r.getRoleId())) {
                proxyRoles.add(r);
                if ("1".equals(r.getDevelop())) {
                    proxyEndUser.setFuncConfig(true);
                }
                if ("1".equals(r.getSaas())) {
                    proxyEndUser.setSaas(true);
                }
            } else if ("DEPT".equals(r.getRoleType()) && !ArrayUtils.contains(excludeDepts, r.getRoleId())) {
                proxyRoles.add(r);
            } else if ("SENTRY".equals(r.getRoleType())) {
                if (!ArrayUtils.contains(excludeSentrys, r.getRoleId())) {
                    proxyRoles.add(r);
                } else {
                    // An excluded sentry role records its SENTRYID so the sentry loop below also
                    // drops that sentry, so this loop must run first.
                    excludeSentryIds.add(r.getSentryId());
                }
            }
        }
        proxyEndUser.setRoles(proxyRoles);

        Set<Sentry> proxySentrys = new HashSet<Sentry>();
        List<DynaBean> sens = serviceTemplate.selectList("JE_CORE_SENTRY", " AND SENTRYID IN (SELECT SENTRYID FROM JE_CORE_SENTRY_USER WHERE USERID='" + proxyEndUser.getUserId() + "')");
        for (DynaBean sent : sens) {
            Sentry s = buildSentryInfo(sent);
            if ("0".equals(s.getStatus()) || excludeSentryIds.contains(s.getSentryId())) {
                continue;
            }
            proxySentrys.add(s);
        }
        proxyEndUser.setSentrys(proxySentrys);
        // Set after buildUserInfo cleared it, so the proxied view carries the proxy record's
        // USERPROXY_EXCLUDEPERMS.
        proxyEndUser.setExcludePerms(proxy.getStr("USERPROXY_EXCLUDEPERMS"));
        proxyEndUser.setProxy(true);
        // The proxied view records the real logged-in user's name, code and id.
        proxyEndUser.setLoginUserName(u.getUsername());
        proxyEndUser.setLoginUserCode(u.getUserCode());
        proxyEndUser.setLoginUserId(u.getUserId());

        u.setProxy(true);
        u.setProxyUser(proxyEndUser);
    }

    /**
     * 根据第三方返回的授权码获取openId(返回unionId)
     */
    public String getDsfLoginOpenId(DynaBean dsfStateBean, String dsfCode, JSONObject obj) {
        // Returns the unionid for a QQ or WX state and fills obj with access_token, openid and
        // unionid when they are obtained; "" is returned when nothing resolves.
        String unionId = "";
        // All three keys are reset to "" first, so the callers' getString reads find each key even
        // when the exchange fails.
        obj.put("access_token", "");
        obj.put("openid", "");
        obj.put("unionid", "");
        String loginType = dsfStateBean.getStr("LOGINTYPE");
        if ("QQ".equals(loginType)) {
            if ("APP".equals(dsfStateBean.getStr("TYPE"))) {
                String access_token = getParams("access_token");
                obj.put("access_token", access_token);
                // The APP flow takes the access_token from the request parameters and asks QQ for
                // the ids, requesting the unionid.
                String openIdStr = JavaAjaxUtil.sendGet("https://graph.qq.com/oauth2.0/me?access_token=" + access_token + "&unionid=1", "");
                if (StringUtil.isNotEmpty(openIdStr)) {
                    if (openIdStr.indexOf("callback(") != -1) {
                        // "callback(" has 9 characters, so the text between it and the last ")" is
                        // the JSON; for callback( {"openid":"o"} ); that is {"openid":"o"} after
                        // trimming.
                        openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                        JSONObject openIdParams = JSONObject.fromObject(openIdStr);
                        if (openIdParams.containsKey("unionid")) {
                            unionId = openIdParams.getString("unionid");
                        }
                    }
                }
            } else {
                //WEB模式登录跳转到QQ后，登录成功会带此返回参数
                String qqAppId = WebUtils.getSysVar("QQ_LOGIN_APPID");
                String qqAppKey = WebUtils.getSysVar("QQ_LOGIN_APPKEY");
                String qqUrl = WebUtils.getSysVar("QQ_LOGIN_APPURL");
                // Exchanges the authorization code; the redirect URI is built from QQ_LOGIN_APPURL
                // and the security check path, and the state comes from the cached state record.
                String responseStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/token", "code=" + dsfCode + "&grant_type=authorization_code&client_id=" + qqAppId + "&client_secret=" + qqAppKey + "&redirect_uri=http%3a%2f%2f" + qqUrl + "%2fj_spring_security_check&state=" + dsfStateBean.getStr("STATE"), null);
                Map<String, String> tokenParams = new HashMap<String, String>();
                if (StringUtil.isNotEmpty(responseStr)) {
                    // The token reply is form encoded; for "access_token=T&expires_in=7776000" the
                    // map gets both pairs, and any pair that does not split into exactly two parts
                    // on "=" is dropped.
                    String[] paramsArray = responseStr.split("&");
                    for (String paramStr : paramsArray) {
                        if (StringUtil.isNotEmpty(paramStr)) {
                            paramStr = paramStr.replaceAll("\n", "");
                            String[] paramArray = paramStr.split("=");
                            if (paramArray.length == 2) {
                                tokenParams.put(paramArray[0], paramArray[1]);
                            }
                        }
                    }
                }
                if (tokenParams.containsKey("access_token")) {
                    obj.put("access_token", tokenParams.get("access_token"));
                    String openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token=" + tokenParams.get("access_token") + "&unionid=1", null);
                    if (StringUtil.isNotEmpty(openIdStr)) {
                        if (openIdStr.indexOf("callback(") != -1) {
                            openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                            JSONObject openIdParams = JSONObject.fromObject(openIdStr);
                            // When QQ answers error 100048 to the unionid request, the call is
                            // repeated without it and the openid is copied into unionid.
                            if (openIdParams.containsKey("error") && "100048".equals(openIdParams.get("error") + "")) {
                                openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token=" + tokenParams.get("access_token") + "", null);
                                if (StringUtil.isNotEmpty(openIdStr)) {
                                    if (openIdStr.indexOf("callback(") != -1) {
                                        openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                                        openIdParams = JSONObject.fromObject(openIdStr);
                                        if (openIdParams.containsKey("openid")) {
                                            openIdParams.put("unionid", openIdParams.get("openid"));
                                        }
                                    }
                                }
                            }
                            // obj gets openid and unionid only when a unionid came back; otherwise
                            // they stay "".
                            if (openIdParams.containsKey("unionid")) {
                                obj.put("openid", openIdParams.get("openid"));
                                unionId = openIdParams.getString("unionid");
                                obj.put("unionid", unionId);
                            }
                        }
                    }
                }
            }
        } else if ("WX".equals(loginType)) {
            String wxAppId = WebUtils.getSysVar("WX_LOGIN_APPID");
            String wxAppSecret = WebUtils.getSysVar("WX_LOGIN_APPSECRET");
            if ("APP".equals(dsfStateBean.getStr("TYPE"))) {
                // The WX APP flow reads the unionid request parameter and leaves obj with its ""
                // values.
                unionId = getParams("unionid");
            } else {
                // The WX web flow exchanges the code with appid and secret from the system
                // settings and reads a JSON reply.
                String responseStr = JavaAjaxUtil.sendPost("https://api.weixin.qq.com/sns/oauth2/access_token", "code=" + dsfCode + "&grant_type=authorization_code&appid=" + wxAppId + "&secret=" + wxAppSecret, null);
                JSONObject tokenParams = new JSONObject();
                if (StringUtil.isNotEmpty(responseStr)) {
                    tokenParams = JSONObject.fromObject(responseStr);
                }
                if (tokenParams.containsKey("access_token")) {
                    String openId = tokenParams.getString("openid");
                    // When the reply has no unionid, the openid is used in its place, so a reply
                    // with openid "o" only returns "o".
                    if (tokenParams.containsKey("unionid")) {
                        unionId = tokenParams.getString("unionid");
                    } else {
                        unionId = openId;
                    }
                    obj.put("unionid", unionId);
                    String access_token = tokenParams.getString("access_token");
                    obj.put("access_token", access_token);
                    obj.put("openid", openId);
                }
            }
        }
        return unionId;
    }

    private String getParams(String param) {
        // Gives the first value of a parameter stored as String[], or "" when it is missing or
        // empty.
        String val = "";
        String[] paramVals = (String[]) getParams().get(param);
        if (paramVals != null && paramVals.length > 0) {
            val = paramVals[0];
        }
        return val;
    }

    public Map<String, Object> getParams() {
        // Returns this thread's map, which is the empty initial map if setParams was never called
        // here.
        return localParams.get();
    }

    public void setParams(Map<String, Object> params) {
        // Must run on the login thread before loadUserByUsername; the given map replaces the
        // thread's initial map.
        localParams.set(params);
    }

    /**
     * Injected by bean name; every table select in this class goes through it.
     */
    @Resource(name = "PCDynaServiceTemplate")
    public void setServiceTemplate(PCDynaServiceTemplate serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    @Resource(name = "gtMsgManager")
    public void setGtMsgManager(GtMsgManager gtMsgManager) {
        this.gtMsgManager = gtMsgManager;
    }

    @Resource(name = "adminPermManager")
    public void setAdminPermManager(AdminPermManager adminPermManager) {
        this.adminPermManager = adminPermManager;
    }

    /**
     * Injected by bean name; used only for the lockout update.
     */
    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }

    public HttpServletRequest getRequest() {
        // Null unless setRequest ran earlier on this thread.
        return localRequest.get();
    }

    public void setRequest(HttpServletRequest request) {
        // Must run on the login thread before loadUserByUsername whenever the captcha, SSO, TOKEN
        // or JEKEY paths can run.
        localRequest.set(request);
    }
}
