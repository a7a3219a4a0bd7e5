/*
 * Authenticates users and issues session tokens. login builds a user filter from the request. The
 * filter can match the typed account name against configured columns, an SMS code, an external id
 * from QQ, WeChat, DingTalk or their enterprise editions, a configured token bean, or a stored
 * login key. It then screens the matching user rows. If exactly one account passes and it has no
 * active proxy, a token is issued at once. Otherwise a candidate list is cached, and checkUser
 * finishes the login later with the same checkStateId. Both paths build an EndUser through
 * buildCurrentUser and pick the token through buildTokenId, which applies the per-user web and
 * mobile session rules. Password failures and four-digit verification codes are counted per login
 * name in UserErrorPwCacheManager.
 */
package com.je.core.security.service;

import cn.hutool.core.util.RandomUtil;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiUserGetuserinfoRequest;
import com.dingtalk.api.response.OapiUserGetuserinfoResponse;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.je.cache.redis.RedisCache;
import com.je.cache.service.rbac.LoginCheckUserCacheManager;
import com.je.cache.service.rbac.LoginDetailTokenCacheManager;
import com.je.cache.service.rbac.LoginStateCacheManager;
import com.je.cache.service.rbac.TokenUserCacheManager;
import com.je.cache.service.rbac.UserErrorPwCacheManager;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.result.BaseRespResult;
import com.je.core.security.vo.TokenLoginVo;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.HttpClientUtil;
import com.je.core.util.JEUUID;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;
import com.je.dingding.service.DingDingCpManager;
import com.je.message.service.GtMsgManager;
import com.je.rbac.model.Department;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.model.Sentry;
import com.je.rbac.service.AdminPermManager;
import com.je.rbac.service.UserManager;
import com.je.wx.service.WxCpManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.dingding.common.bean.result.DdError;
import me.chanjar.dingding.common.exception.DdErrorException;
import me.chanjar.dingding.cp.api.DdCpInMemoryConfigStorage;
import me.chanjar.dingding.cp.api.DdCpService;
import me.chanjar.dingding.cp.api.DdCpServiceImpl;
import me.chanjar.weixin.common.bean.result.WxError;
import me.chanjar.weixin.common.exception.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpInMemoryConfigStorage;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.WxCpServiceImpl;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.providers.encoding.Md5PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean named loginService. The wxCpService and ddCpService fields at the
 * end of the class are replaced each time wxInit or dingTalkinit runs, so they hold the client
 * built by the most recent enterprise login.
 */
@Component("loginService")
public class LoginServiceImpl implements LoginService {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    /**
     * Every database read and write in this class goes through this template, using DynaBean rows,
     * table names and named :PARAM bindings.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used only by buildUserInfo, and only when the JE_SYS_ADMINPERM switch is "1" and the user is
     * not the configured admin account.
     */
    @Autowired
    private AdminPermManager adminPermManager;
    @Autowired
    private GtMsgManager gtMsgManager;
    @Autowired
    private UserManager userManager;
    /**
     * Read only by doCheckLoginLog, which replays the Redis list named loginLog into the database.
     */
    @Autowired
    private RedisCache redisCache;

    /**
     * Maps a DingTalk user id to a platform USERID during QYDT login, and binds the two ids when
     * authLoginType is authDT.
     */
    @Autowired
    private DingDingCpManager dingDingCpManager;
    /**
     * The enterprise WeChat counterpart: maps a WeChat corp user id to a USERID in QYWX login, and
     * binds the two for authWX.
     */
    @Autowired
    private WxCpManager wxCpManager;
    /**
     * Records one LOGIN entry with the user's name and id each time a token is issued, in both
     * login and checkUser.
     */
    @Autowired
    private DevelopLogManager developLogManager;

    /**
     * The result is one of three things: a token with status "OK", a JSON page of candidate
     * accounts with status "CHECK" (to be finished through checkUser), or an error code with a
     * message. The filter starts as " AND 1!=1", which matches no row. So when there is no
     * username and no branch replaces the filter, the query finds nothing and the result is
     * ERRORPASSWORD. JE_CORE_ERRORPW sets the failure limit; it defaults to -1, and lockout only
     * applies when it is above 2.
     */
    @Override
    public BaseRespResult<String> login(HttpServletRequest request) {
        String j_username = request.getParameter("j_username");
        String j_password = request.getParameter("j_password");
        String loginType = request.getParameter("loginType");
        String code = request.getParameter("code");
        String state = request.getParameter("state");
        String deptId = request.getParameter("deptId");
        String authLoginType = request.getParameter("authLoginType");

        // A non-empty cid marks a mobile client. It makes buildTokenId use the "mobile" session
        // rules, and it skips the verification-code challenge that web clients get after repeated
        // failures.
        String cid = request.getParameter("cid");

        //密码错误次数
        Integer errorPwVal =  Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CORE_ERRORPW"),"-1"));
        //是否免登录
        Boolean singleLogin = false;
        //查询SQL
        String whereSql = " AND 1!=1";
        //StateBean
        DynaBean stateBean = null;

        // Filled only by the QYWX and QYDT branches. It is returned with NOTCERTIFIED so the
        // client learns which external user id has no linked account.
        String dsfUserId = null;

        Map<String,Object> userParams = new HashMap();
        // JE_CORE_VERIFY is a comma list of codes. Each known code adds one OR condition, and
        // every condition is bound to the same typed name. For example, "ZW,PHONE" gives " AND
        // (USERNAME=:USERNAME OR PHONE=:PHONE)". Unknown codes are ignored.
        if(StringUtil.isNotEmpty(j_username)){
            String[] verifys = WebUtils.getSysVar("JE_CORE_VERIFY").split(",");
            List<String> sqls = new ArrayList<String>();
            for(String verify:verifys){
                if("ZW".equals(verify)){
                    sqls.add("USERNAME=:USERNAME");
                    userParams.put("USERNAME",j_username);
                }else if("BM".equals(verify)){
                    sqls.add("BACKUSERCODE=:BACKUSERCODE");
                    userParams.put("BACKUSERCODE",j_username);
                }else if("PHONE".equals(verify)){
                    sqls.add("PHONE=:PHONE");
                    userParams.put("PHONE",j_username);
                }else if("EMAIL".equals(verify)){
                    sqls.add("COMPANYEMAIL=:COMPANYEMAIL");
                    userParams.put("COMPANYEMAIL",j_username);
                }else if("CARD".equals(verify)){
                    sqls.add("JOBNUM=:JOBNUM");
                    userParams.put("JOBNUM",j_username);
                }else if("CODE".equals(verify)){
                    sqls.add("USERCARD=:USERCARD");
                    userParams.put("USERCARD",j_username);
                }
            }
            // If no code in the list was recognized, the name is matched against BACKUSERCODE
            // alone.
            if(sqls.size()<=0){
                whereSql = " and BACKUSERCODE=:BACKUSERCODE";
                userParams.put("BACKUSERCODE",j_username );
            }else{
                whereSql = " AND ("+StringUtil.buildSplitString(ArrayUtils.getArray(sqls), " OR ")+")";
            }
        }
        // A state can be used once. It is removed from the cache as soon as it is read, and its
        // LOGINTYPE overrides any loginType sent in the request. The external login branches below
        // only change the filter when this cached state was found.
        if(StringUtil.isNotEmpty(state)){
            stateBean = LoginStateCacheManager.getCacheValue(state);
            if(stateBean!=null){
                LoginStateCacheManager.removeCache(state);
                loginType = stateBean.getStr("LOGINTYPE");
            }
        }
        // SMS login. A JE_CORE_RANDOMNUM row must match the account and code, have purpose LOGIN
        // and status "1", and the current time must fall between its creation time and
        // RANDOMNUM_SXSJ. The times are compared as formatted date-time strings. If no row
        // matches, the result is ERRORCODE.
        if("PHONE".equalsIgnoreCase(loginType)){
            String j_code = request.getParameter("j_code");
            String nowDateStr = DateUtils.formatDateTime(new Date());
            Map<String,Object> randParams = new HashMap<>();
            randParams.put("RANDOMNUM_ZH",j_username);
            randParams.put("RANDOMNUM_YZM",j_code);
            randParams.put("NOWDATESTR",nowDateStr);
            long count = serviceTemplate.selectCount("JE_CORE_RANDOMNUM", " AND RANDOMNUM_ZH=:RANDOMNUM_ZH AND RANDOMNUM_YZM=:RANDOMNUM_YZM AND RANDOMNUM_CZ='LOGIN' AND SY_STATUS='1' AND SY_CREATETIME<=:NOWDATESTR AND RANDOMNUM_SXSJ>=:NOWDATESTR",randParams);
            if(count<=0){
                return BaseRespResult.errorResult("ERRORCODE",SecurityUserHolder.getLoginError("ERRORCODE"));
            }
            // The phone lookup replaces any filter built from the username. Accounts are found
            // through the phone stored in JE_CORE_AT, not the PHONE column of the user row.
            whereSql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_PHONE=:AT_PHONE)";
            userParams.put("AT_PHONE",j_username);
            // A phone number can belong to several accounts, so a real deptId narrows the match to
            // one department. The value "default" and any value ending in _PROXY are ignored.
            if(StringUtil.isNotEmpty(deptId) && !"default".equalsIgnoreCase(deptId) && !deptId.endsWith("_PROXY")){
                whereSql += " AND DEPTID=:DEPTID ";
                userParams.put("DEPTID",deptId);
            }
            // With singleLogin set, the password check and the failure lockout below are skipped
            // for this login.
            singleLogin = true;
        } else if("EMAIL".equalsIgnoreCase(loginType)){
            if(StringUtil.isNotEmpty(code) && stateBean!=null){
                whereSql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_EMAIL=:AT_EMAIL)";
                userParams.put("AT_EMAIL",code);
            }
            singleLogin = true;
        } else if("QQ".equalsIgnoreCase(loginType)){
            if(StringUtil.isNotEmpty(code) && stateBean!=null){
                whereSql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_QQ_OPENID=:AT_QQ_OPENID)";
                userParams.put("AT_QQ_OPENID",code);
            }
            singleLogin = true;
        } else if("WX".equalsIgnoreCase(loginType)){
            if(StringUtil.isNotEmpty(code) && stateBean!=null){
                whereSql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_WX_OPENID=:AT_WX_OPENID)";
                userParams.put("AT_WX_OPENID",code);
            }
            singleLogin = true;
        } else if("QYWX".equalsIgnoreCase(loginType)){
            if(StringUtil.isNotEmpty(code) && stateBean!=null){
                HashMap<String, String> map = getCompanyWXwhereInfo(whereSql, code, userParams);
                whereSql = map.get("whereSql");
                dsfUserId = map.get("dsfUserId");
            }
            singleLogin = true;
        } else if("QYDT".equalsIgnoreCase(loginType)){
            if(StringUtil.isNotEmpty(code) && stateBean!=null){

                HashMap<String, String> map = getCompanyDingTalkInfo(whereSql, code, userParams);
                whereSql = map.get("whereSql");
                dsfUserId = map.get("dsfUserId");
            }
            singleLogin = true;
        } else if("DT".equals(loginType)){
            if(StringUtil.isNotEmpty(code) && stateBean!=null){
                whereSql = " AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_DD_OPENID=:AT_DD_OPENID)";
                userParams.put("AT_DD_OPENID",code);
            }
        } else if("TOKEN".equals(loginType)){
            String beanName = WebUtils.getSysVar("JE_CORE_TOKENBEAN");
            String beanMethod = WebUtils.getSysVar("JE_CORE_TOKENMETHOD");
            if(StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(beanMethod)){
                Object bean = SpringContextHolder.getBean(beanName);
                TokenLoginVo tokenVo = new TokenLoginVo();
                tokenVo.setRequest(request);
                String userId = ReflectionUtils.getInstance().invokeMethod(bean,beanMethod,new Object[]{tokenVo})+"";
                whereSql=" AND USERID=:USERID";
                userParams.put("USERID",userId);
            }else{
                whereSql = " AND 1!=1";
            }
            singleLogin = true;
        } else if("JEKEY".equals(loginType)){
            // Here code is the primary key of a JE_CORE_LOGININFO row. A missing row gives
            // ERRORLOGINKEY. A row of TYPE "YXQ" is rejected with INVALIDLOGINKEY once its YXTIME
            // has passed.
            DynaBean loginInfo = serviceTemplate.selectOneByPk("JE_CORE_LOGININFO",code);
            if(loginInfo==null){
                return BaseRespResult.errorResult("ERRORLOGINKEY",SecurityUserHolder.getLoginError("ERRORLOGINKEY"));
            }
            //有效期
            if("YXQ".equals(loginInfo.getStr("TYPE"))){
                Date time = DateUtils.getDate(loginInfo.getStr("YXTIME",""),"yyyy-MM-dd HH:mm:ss");
                if(time.getTime()<(new Date()).getTime()){
                    return BaseRespResult.errorResult("INVALIDLOGINKEY",SecurityUserHolder.getLoginError("INVALIDLOGINKEY"));
                }
            }
            whereSql = " AND USERID=:USERID";
            userParams.put("USERID",loginInfo.getStr("USERID"));

            String loginParams = "";
            if("grid".equals(loginInfo.getStr("SHOWVIEW"))){
                loginParams = "funcCode="+loginInfo.getStr("FUNCCODE")+"&showView="+loginInfo.getStr("SHOWVIEW")+"&whereSql="+loginInfo.getStr("MODELID");
            }else{
                loginParams = "funcCode="+loginInfo.getStr("FUNCCODE")+"&showView="+loginInfo.getStr("SHOWVIEW")+"&modelID="+loginInfo.getStr("MODELID");
            }
            singleLogin = true;
        }
        //多次登录后，输入验证码重新发送错误信息
        if(!singleLogin && StringUtil.isNotEmpty(j_username) && errorPwVal>2){

            // Gate for password logins with a username, used only when the limit is above 2. For
            // example, with a limit of 5 and 5 recorded failures, the result is WARNLOCKED. For
            // web clients with 2 or more failures, the code parameter must equal the cached
            // __CODE__ value for that name. If it does not, a new four-digit code is cached and
            // returned with WARNCODE.
            Integer nowError = UserErrorPwCacheManager.getCacheValue(j_username);
            //超过最大次数条件
            if(nowError!=null && nowError>=errorPwVal){
                return BaseRespResult.errorResult("WARNLOCKED","账号或者密码错误超过["+errorPwVal+"]次,请使用其他方式登录!");
            }

            //多次登录后，需要输入正确的验证码才可登录
            if(StringUtil.isEmpty(cid)){
                //之前登录错误两次
                if(nowError != null && nowError>=2){
                    Integer randomCode = UserErrorPwCacheManager.getCacheValue("__CODE__"+j_username);
                    code = StringUtil.getDefaultValue(code,"");
                    // With no cached code, randomCode is null and the comparison is against the
                    // text "null". Any supplied code then fails, and a fresh code is issued.
                    if(!code.equals(randomCode + "")){
                        randomCode = RandomUtil.randomInt(1000, 9999);
                        UserErrorPwCacheManager.putCache("__CODE__"+j_username,randomCode);
                        return BaseRespResult.errorResult("WARNCODE","",randomCode+"","验证码错误!");
                    }
                }
            }
        }
        // All matching rows are loaded. One login name can match several accounts, for example one
        // per department, and each is screened on its own.
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", whereSql, userParams);
        List<DynaBean> results = new ArrayList<DynaBean>();
        String errorCode = "";

        // An unknown account gets the same ERRORPASSWORD code as a wrong password, so it also
        // counts as a failure below.
        if(users.size()<=0){
            errorCode = "ERRORPASSWORD";
        }
        // Checks run in a fixed order: password (for non-single logins), STATUS, ISSYSUSER,
        // expiry, VALID, then DEPTID. A rejected row records its reason and the loop moves on.
        // errorCode therefore keeps the reason of the last rejected row, and every row that passes
        // goes into results.
        for(DynaBean user:users){
            if(!singleLogin){
                if(!StringUtil.isNotEmpty(j_password)){
                    errorCode = "ERRORPASSWORD";
                    continue;
                }
                // The stored PASSWORD is compared with an unsalted MD5 encoding of the submitted
                // password, since the salt argument is null.
                Md5PasswordEncoder md5 = new Md5PasswordEncoder();
                //密码加密查询
                String md5Password=md5.encodePassword(j_password, null);
                if(!md5Password.equals(user.getStr("PASSWORD",""))){
                    errorCode = "ERRORPASSWORD";
                    continue;
                }
            }
            // STATUS "0" marks a disabled account.
            if("0".equals(user.getStr("STATUS"))){
                errorCode = "DISABLED";
                continue;
            }
            // Only rows with ISSYSUSER exactly "1" may log in; null or any other value gives
            // NOSYS.
            if(!"1".equals(user.getStr("ISSYSUSER"))){
                errorCode = "NOSYS";
                continue;
            }
            //到期时间
            if(!"YJ".equals(user.getStr("EXPIRYDATE"))){
                // EXPIRYDATE "YJ" skips the expiry check. Otherwise a non-empty FAILURETIME, in
                // yyyy-MM-dd HH:mm:ss format, that lies in the past rejects the row as INVALID.
                String failureTimeStr = user.getStr("FAILURETIME");
                if(StringUtil.isNotEmpty(failureTimeStr)){
                    Date failureTime = DateUtils.getDate(failureTimeStr,"yyyy-MM-dd HH:mm:ss");
                    if(failureTime.before(new Date())){
                        errorCode = "INVALID";
                        continue;
                    }
                }
            }
            //有效
            if("0".equals(user.getStr("VALID"))){
                // A VALID value of "0" gives the same INVALID code as an expired account.
                errorCode = "INVALID";
                continue;
            }
            // buildCurrentUser loads the department by this DEPTID, so rows without one are
            // rejected with ERRORDEPT.
            if(StringUtil.isEmpty(user.getStr("DEPTID"))){
                errorCode = "ERRORDEPT";
                continue;
            }
            results.add(user);
        }

        //登录错误次数加一
        if(results.size()<=0 && "ERRORPASSWORD".equals(errorCode) && errorPwVal>2){

            //登录错误次数
            Integer nowError = 0;
            // Runs only when no row passed, the last reason was ERRORPASSWORD, and the limit is
            // above 2. The counter is keyed by the typed login name. Example with a limit of 5:
            // the first failure stores 1 and returns WARNLOCKED with 4 tries left. A second
            // failure from a web client stores 2 and returns WARNCODE with a fresh code and 3
            // tries left.
            nowError = UserErrorPwCacheManager.getCacheValue(j_username);
            if(nowError==null){
                nowError = 0;
            }
            Integer nowTimes = nowError + 1;
            UserErrorPwCacheManager.putCache(j_username,nowTimes);

            //错误两次以下，不用验证码
            if(StringUtil.isEmpty(cid) && nowTimes >= 2){
                //生成4位验证码
                Integer randomCode = RandomUtil.randomInt(1000, 9999);
                UserErrorPwCacheManager.putCache("__CODE__"+j_username, randomCode);
                return BaseRespResult.errorResult("WARNCODE","",randomCode+"","账号或密码错误,您还剩余["+(errorPwVal-nowTimes)+"]次个人密码登录机会!");
            }
            // For external login types, a missing match is reported as NOTCERTIFIED and carries
            // the external user id, instead of the remaining-tries message.
            Set authType = Sets.newHashSet("WX", "DT", "QQ","QYDT","QYWX");
            // 用户未认证
            if(authType.contains(loginType)){
                return BaseRespResult.errorResult("NOTCERTIFIED","",dsfUserId,"用户未认证!");
            }
            return BaseRespResult.errorResult("WARNLOCKED","账号或密码错误,您还剩余["+(errorPwVal-nowTimes)+"]次个人密码登录机会!");
        }

        // Reached when nothing passed and no failure was counted, for example a disabled account
        // or a limit of 2 or less. The recorded code is turned into a message by
        // SecurityUserHolder.getLoginError.
        if(results.size()<=0){
            if(StringUtil.isNotEmpty(errorCode)){
                return BaseRespResult.errorResult(errorCode,SecurityUserHolder.getLoginError(errorCode));
            }else{

                Set authType = Sets.newHashSet("WX", "DT", "QQ", "QYDT", "QYWX");
                // 用户未认证
                if(authType.contains(loginType)){
                    return BaseRespResult.errorResult("NOTCERTIFIED","",dsfUserId,"用户未认证!");
                }else {
                    return BaseRespResult.errorResult("ERRORPASSWORD", "", "帐号或密码错误!");
                }
            }
        }

        // Finds active proxies where any accepted account is the proxy (USERPROXY_PROXYID), the
        // proxy is enabled, and today's date lies within its start and end dates, ordered by
        // SY_ORDERINDEX. Any such proxy forces the selection step, even for a single account.
        String nowDate = DateUtils.formatDate(new Date());

        List<DynaBean> proxys = serviceTemplate.selectList("JE_CORE_USERPROXY", " AND USERPROXY_PROXYID IN ("+StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(results, "USERID"))+") AND USERPROXY_ENDABLED='1' AND USERPROXY_STARTDATE<='"+nowDate+"' AND USERPROXY_ENDDATE>='"+nowDate+"' ORDER BY SY_ORDERINDEX", "JE_CORE_USERPROXY_ID,USERPROXY_DEPTID,USERPROXY_USERNAME,USERPROXY_DEPTNAME,USERPROXY_USERID");
        //单人登录，无代理设置
        if(results.size()==1 && proxys.size()<=0) {
            DynaBean user = results.get(0);
            EndUser currentUser = buildCurrentUser(user,"");
            doGtInfo(currentUser,request);
            DynaBean userBean = new DynaBean("JE_CORE_ENDUSER",true);
            userBean.set("USERID",user.getStr("USERID"));
            userBean.setStr("LOGINTIME", DateUtils.formatDateTime(new Date()));
            // A fresh UUID is offered, but buildTokenId may return an existing live token for this
            // user instead. Whichever it returns is the key the new EndUser is cached under.
            String tokenId = JEUUID.uuid();
            tokenId = buildTokenId(currentUser.getUserId(),StringUtil.isNotEmpty(cid) ? "mobile":"web",cid,tokenId);

            // From here on, a request carrying tokenId resolves to this EndUser.
            TokenUserCacheManager.putCache(tokenId,currentUser);
            // Failure counters are keyed by what was typed, which may differ from the user code,
            // so both names are cleared.
            clearLoginMisses(currentUser.getUserCode());
            clearLoginMisses(j_username);

            developLogManager.doDevelopLog("LOGIN","登录","SYSTEM","系统",currentUser.getUsername(),"",currentUser.getUserId());

            // When authLoginType asks for binding, the external code is linked to the user. If
            // linking fails, the result is AUTHERROR instead of the token.
            if("authWX".equals(authLoginType) || "authDT".equals(authLoginType)){
                Boolean aBoolean = doUserRz(authLoginType, currentUser.getUserId(), code);
                if(!aBoolean){
                    return BaseRespResult.errorResult("AUTHERROR", "", null, "认证失败!");
                }
            }
            return new BaseRespResult(true,tokenId,"OK","","","");
        } else {
            //多人登录，或者有临时代理设置
            List<DynaBean> checkUsers = new ArrayList<DynaBean>();
            // Collects every account id the user may pick. checkUser accepts only ids in this
            // list.
            List<String> checkUserIds = new ArrayList<String>();
            // Random key under which the choices are cached. The client sends it back to checkUser
            // as checkStateId.
            String checkStateId = JEUUID.uuid();
            for(DynaBean result:results){
                // A direct-account choice: DEPTNAME comes from the row's JTGSMC, TEXT shows the
                // tenant name ZHMC, and PROXYID stays empty.
                DynaBean user = new DynaBean("JE_CORE_ENDUSER",true);
                user.set("CHECKID",checkStateId);
                user.set("DEPTID",result.get("DEPTID"));
                user.set("DEPTNAME",result.get("JTGSMC"));
                user.set("ZHID",result.get("ZHID"));
                user.set("ZHMC",result.get("ZHMC"));
                user.set("USERID",result.get("USERID"));
                user.set("TEXT",result.getStr("ZHMC"));
                user.set("PROXYID","");

                checkUsers.add(user);
                checkUserIds.add(result.getStr("USERID"));
            }
            for(DynaBean proxy:proxys){
                // A proxy choice: USERID is the user who set up the delegation (USERPROXY_USERID),
                // TEXT is labelled with that user's name, and PROXYID holds the proxy's key for
                // checkUser.
                DynaBean user = new DynaBean("JE_CORE_ENDUSER",true);
                user.set("CHECKID",checkStateId);
                user.set("DEPTID",proxy.get("USERPROXY_DEPTID"));
                user.set("DEPTNAME",proxy.get("USERPROXY_DEPTNAME"));
                user.set("ZHID",proxy.get("SY_ZHID"));
                user.set("ZHMC",proxy.get("SY_ZHMC"));
                user.set("USERID",proxy.get("USERPROXY_USERID"));
                user.set("TEXT","代理("+proxy.getStr("USERPROXY_USERNAME")+")");
                user.set("PROXYID",proxy.getStr("JE_CORE_USERPROXY_ID"));

                //排除重复用户
                if(!checkUserIds.contains(user.getStr("USERID"))){
                    // Accounts come first, so a proxy whose USERID is already listed is dropped
                    // and the direct entry wins.
                    checkUsers.add(user);
                    checkUserIds.add(user.getStr("USERID"));
                }
            }
            clearLoginMisses(j_username);
            // No token exists yet. The candidates are only cached and are consumed by checkUser.
            LoginCheckUserCacheManager.putCache(checkStateId,checkUserIds);
            // The data is a JSON page built from checkUsers and their count, returned with status
            // "CHECK".
            return new BaseRespResult(true,JsonBuilder.getInstance().buildListPageJson(new Long(checkUsers.size()),checkUsers,false),"CHECK","","","");
        }
    }


    /**
     * 清除登录名下记的密码错误次数和验证码
     */
    private void clearLoginMisses(String loginName) {
        // Removes both the failure count and the pending verification code; empty names are
        // ignored.
        if(StringUtil.isNotEmpty(loginName)){
            UserErrorPwCacheManager.removeCache(loginName);
            UserErrorPwCacheManager.removeCache("__CODE__" + loginName);
        }
    }

    /**
     * Second step of a multi-account login. The checkStateId must still be cached and must list
     * the chosen userId. A chosen proxy must also still be valid. Then the user is built, a token
     * is issued as in login, and LOGINTIME is saved.
     */
    @Override
    public BaseRespResult<String> checkUser(HttpServletRequest request) {
        String checkStateId = request.getParameter("checkStateId");
        String userId = request.getParameter("userId");
        String proxyId = request.getParameter("proxyId");

        String cid = request.getParameter("cid");

        List<String> userIds = LoginCheckUserCacheManager.getCacheValue(checkStateId);
        // The state is removed as soon as it is found, even if the chosen user is then rejected,
        // so any retry needs a fresh login.
        if(userIds!=null){
            LoginCheckUserCacheManager.removeCache(checkStateId);
        }
        if(userIds!=null && userIds.contains(userId)){
            DynaBean user = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER", userId);
            // A proxy choice is checked again: the proxy row must delegate to this userId, its
            // proxy user must be one of the cached ids, and it must be enabled and within its date
            // range. It is then given the "_PROXY" suffix; for example "p1" becomes "p1_PROXY",
            // which buildCurrentUser splits back to "p1".
            if(StringUtil.isNotEmpty(proxyId)){
                String nowDate = DateUtils.formatDate(new Date());
                Map<String,Object> proxyParams = new HashMap<>();
                proxyParams.put("PROXYPK",proxyId);
                proxyParams.put("PROXYUSERID",userId);
                proxyParams.put("NOWDATE",nowDate);
                long proxyCount = serviceTemplate.selectCount("JE_CORE_USERPROXY", " AND JE_CORE_USERPROXY_ID=:PROXYPK AND USERPROXY_USERID=:PROXYUSERID AND USERPROXY_PROXYID IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(userIds))+") AND USERPROXY_ENDABLED='1' AND USERPROXY_STARTDATE<=:NOWDATE AND USERPROXY_ENDDATE>=:NOWDATE",proxyParams);
                if(proxyCount<=0){
                    return BaseRespResult.errorResult("OTHER","状态机不对，请重新登录!");
                }
                proxyId = proxyId+"_PROXY";
            }
            EndUser currentUser = buildCurrentUser(user,proxyId);
            doGtInfo(currentUser,request);
            //更新登录时间
            user.setStr("LOGINTIME", DateUtils.formatDateTime(new Date()));
            // Unlike the single-account path in login, this path writes the new LOGINTIME back to
            // the user row.
            serviceTemplate.update(user);
            String tokenId = JEUUID.uuid();
            tokenId = buildTokenId(currentUser.getUserId(),StringUtil.isNotEmpty(cid) ? "mobile":"web",cid,tokenId);
            TokenUserCacheManager.putCache(tokenId,currentUser);
            clearLoginMisses(currentUser.getUserCode());

            developLogManager.doDevelopLog("LOGIN","登录","SYSTEM","系统",currentUser.getUsername(),"",currentUser.getUserId());

            return new BaseRespResult(true,tokenId,"OK","","","");
        }
        // Reached when the state has expired or was already used, or when the chosen user is not
        // among the cached candidates.
        return BaseRespResult.errorResult("OTHER","状态机不对，请重新登录!");
    }

    public void doGtInfo(EndUser currentUser, HttpServletRequest request){
    }

    /**
     * Builds the session user from buildUserInfo, then adds the department, enabled roles, tenant
     * data and enabled sentries. The deptId argument is only checked for the _PROXY suffix; the
     * department itself always comes from the row's DEPTID. Returns null when a proxy row, or the
     * user it names, cannot be found.
     */
    public EndUser buildCurrentUser(DynaBean user,String deptId) {
        EndUser u = buildUserInfo(user);
        // If no department row exists, the EndUser keeps no department fields and no Department
        // object.
        DynaBean dept = serviceTemplate.selectOne("JE_CORE_DEPARTMENT", " AND DEPTID='"+user.getStr("DEPTID")+"'");
        if (null != dept) {
            Department d = buildDeptInfo(dept);
            u.setDeptCode(dept.getStr("DEPTCODE"));
            u.setDeptId(dept.getStr("DEPTID"));
            u.setDeptName(dept.getStr("DEPTNAME"));
            u.setJtgsId(dept.getStr("JTGSID"));
            u.setJtgsDm(dept.getStr("JTGSDM"));
            u.setJtgsMc(dept.getStr("JTGSMC"));
            u.setGsbmId(dept.getStr("GSBMID"));
            u.setDept(d);
        }
        // The saas flag starts false and becomes true when any enabled role has rank SYS and type
        // ROLE. Any enabled role with DEVELOP "1" turns on funcConfig.
        u.setSaas(false);
        Set<Role> roles = new HashSet<Role>();
        List<DynaBean> rs = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='"+u.getUserId()+"')");
        for(DynaBean role:rs) {
        	Role r = buildRoleInfo(role);
        	//角色禁用
        	if("0".equals(r.getStatus())) {
        		continue;
        	}
        	roles.add(r);
            //有配置角色
            if("1".equals(r.getDevelop())){
                u.setFuncConfig(true);
            }
            if("SYS".equals(r.getRoleRank())&&"ROLE".equalsIgnoreCase(r.getRoleType())){
                u.setSaas(true);
            }
        }
        u.setRoles(roles);

        u.setSaasAdmin(false);
        // Tenant users read their data source name from JE_SAAS_YH, and SYSTEM users get
        // "_global". saasAdmin is set when the user id appears anywhere inside the YH_GLYID text,
        // because the test is a substring search.
        if(!"SYSTEM".equals(u.getZhId())){
            DynaBean zhInfo = serviceTemplate.selectOneByPk("JE_SAAS_YH", u.getZhId(),"YH_GSMC,YH_GLYID,YH_GLYBMID,YH_DSNAME,JE_SAAS_YH_ID");
            if(zhInfo !=null ){
                u.setZhDs(zhInfo.getStr("YH_DSNAME"));
                if(zhInfo.getStr("YH_GLYID","").indexOf(u.getUserId())!=-1){
                    u.setSaasAdmin(true);
                }
            }
        }else{
            u.setZhDs("_global");
        }

        // Sentries are linked through JE_CORE_SENTRY_USER; those with STATUS "0" are left out.
        Set<Sentry> sentrys = new HashSet<Sentry>();
        List<DynaBean> sens = serviceTemplate.selectList("JE_CORE_SENTRY", " AND SENTRYID IN (SELECT SENTRYID FROM JE_CORE_SENTRY_USER WHERE USERID='"+u.getUserId()+"')");
        for(DynaBean sent:sens) {
        	Sentry s = buildSentryInfo(sent);
        	if("0".equals(s.getStatus())) {
        		continue;
        	}
        	sentrys.add(s);
        }
        u.setSentrys(sentrys);

        if(StringUtil.isNotEmpty(deptId) && deptId.endsWith("_PROXY")){
            // The proxy key is the text before the first underscore, so "p1_PROXY" gives "p1". A
            // key that contains its own underscore would be cut at that point.
            String proxyId = deptId.split("_")[0];
            DynaBean proxy = serviceTemplate.selectOneByPk("JE_CORE_USERPROXY", proxyId,"JE_CORE_USERPROXY_ID,USERPROXY_USERID,USERPROXY_ROLES,USERPROXY_DEPTS,USERPROXY_SENTRYS,USERPROXY_PROXYID,USERPROXY_EXCLUDEPERMS");
            if(proxy==null){
                return null;
            }
            DynaBean proxyUser = serviceTemplate.selectOne("JE_CORE_ENDUSER", " AND USERID='"+proxy.getStr("USERPROXY_PROXYID")+"'");
            if(proxyUser==null){
                return null;
            }
            // Adds the proxy user's identity and permissions to u in place.
            buildProxyInfo(u,proxyUser,proxy);
        }
        return u;
    }

    @Override
    public EndUser buildUserInfo(DynaBean user){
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
        // A missing LOGINNUMBER is read as 0.
        u.setLoginNumber(user.getInt("LOGINNUMBER",0));
        u.setLoginTime(user.getStr("LOGINTIME"));
        u.setIdentPhone(user.getStr("IDENTPHONE"));
        u.setValid(user.getStr("VALID"));

        if(StringUtil.isEmpty(u.getZhId())){
            u.setZhMc("系统");
            u.setZhId("SYSTEM");
        }
        u.setLeaderInfo(userManager.getUserLeaderInfo(u.getUserId()));
        u.setBranchInfo(userManager.getUserBranchInfo(u.getUserId()));
        String monitorDeptCode = user.getStr("MONITORDEPTCODE");
        String subordinates = null;
        // subordinates holds MONITORDEPTCODE split on commas and formatted by buildArrayToString.
        // With no code, it holds the literal text '' (two single quotes).
        if(StringUtil.isNotEmpty(monitorDeptCode)) {
        	subordinates = StringUtil.buildArrayToString(monitorDeptCode.split(","));
        }else {
        	subordinates="''";
        }
        u.setSubordinates(subordinates);
        // Direct users start with no excluded permissions. buildProxyInfo sets them from the proxy
        // row for the proxy user.
        u.setExcludePerms("");
        // Extra admin permissions are loaded only when JE_SYS_ADMINPERM is "1" and the user's
        // BACKUSERCODE differs from JE_SYS_ADMIN.
        if("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM")) && !WebUtils.getSysVar("JE_SYS_ADMIN").equals(u.getBackUserCode())){
            adminPermManager.initAdminPerm(u);
        }
        return u;
    }


    @Override
    public void doCheckLoginLog(){
        long size = redisCache.listSize("loginLog");
        if(size >0){
            List<Object> lists = redisCache.listRange("loginLog", (new Long(0)), size);
            for(Object obj : lists){
               DynaBean logBean = (DynaBean) obj;
               serviceTemplate.insert(logBean);
            }
        }
    }


    @Override
    public void doLoginLog(EndUser currentUser,JSONObject loginInfo) {
        if("0".equalsIgnoreCase(WebUtils.getSysVar("JE_SYS_LOGINLOG"))){
            return;
        }
        Date now = new Date();
        DynaBean loginLog = new DynaBean("JE_SYS_LOGINLOG",false);
        loginLog.set("$PK_CODE$","JE_SYS_LOGINLOG_ID");
        loginLog.set("LOGINLOG_DLR_NAME",currentUser.getUsername());
        loginLog.set("LOGINLOG_DLR_CODE",currentUser.getUserCode());
        loginLog.set("LOGINLOG_DLR_ID",currentUser.getUserId());
        loginLog.set("LOGINLOG_DLDEPT_NAME",currentUser.getDeptName());
        loginLog.set("LOGINLOG_DLDEPT_ID",currentUser.getDeptId());
        loginLog.set("LOGINLOG_DLRQ",DateUtils.formatDate(now));
        loginLog.set("LOGINLOG_DLSJ",DateUtils.formatDateTime(now));

        String ip = "127.0.0.1";
        if(loginInfo.containsKey("ip")){
            ip = loginInfo.getString("ip");
        }
        loginLog.set("LOGINLOG_DLIP",ip);
        loginLog.set("LOGINLOG_YYS","未知");
        loginLog.set("LOGINLOG_DLDD","本公司");

        loginLog.set("LOGINLOG_DLRQ",DateUtils.formatDate(now));
        loginLog.set("LOGINLOG_DLSJ",DateUtils.formatDateTime(now));
        loginLog.set("LOGINLOG_N_CODE",DateUtils.formatDate(now,"yyyy"));
        loginLog.set("LOGINLOG_Y_CODE",DateUtils.formatDate(now,"M"));
        serviceTemplate.buildModelCreateInfo(loginLog,currentUser);
        serviceTemplate.insert(loginLog);
    }

    /**
     * Maps department columns onto a Department object; no lookups.
     */
    private Department buildDeptInfo(DynaBean dept){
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

    /**
     * Maps sentry columns onto a Sentry object. STATUS is copied so callers can skip disabled
     * sentries.
     */
    private Sentry buildSentryInfo(DynaBean sent){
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
	 * Maps role columns onto a Role object. Callers use STATUS, DEVELOP, ROLERANK, ROLETYPE and
	 * SAAS to filter roles and set flags.
	 */
	private Role buildRoleInfo(DynaBean role) {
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
     * Builds a second EndUser for proxyUser with its own department, roles and sentries, filtered
     * by the proxy's exclusion lists. It marks that user as a proxy with the exclusions from
     * USERPROXY_EXCLUDEPERMS, records u as the logged-in user, and attaches it to u as proxyUser.
     */
    private void buildProxyInfo(EndUser u,DynaBean proxyUser, DynaBean proxy){
        EndUser proxyEndUser = buildUserInfo(proxyUser);
        DynaBean proxyDept = serviceTemplate.selectOne("JE_CORE_DEPARTMENT", " AND DEPTID='"+proxyUser.getStr("DEPTID")+"'");

        // Each list is a comma string of role ids. Splitting an empty string gives one empty
        // entry, so an empty list excludes no role that has a real id.
        String[] excludeRoles = proxy.getStr("USERPROXY_ROLES","").split(",");
        String[] excludeDepts = proxy.getStr("USERPROXY_DEPTS","").split(",");
        String[] excludeSentrys = proxy.getStr("USERPROXY_SENTRYS","").split(",");

        Set<String> excludeSentryIds = new HashSet<String>();

        if(null != proxyDept){
            Department d = buildDeptInfo(proxyDept);
            proxyEndUser.setDeptCode(proxyDept.getStr("DEPTCODE"));
            proxyEndUser.setDeptId(proxyDept.getStr("DEPTID"));
            proxyEndUser.setDeptName(proxyDept.getStr("DEPTNAME"));
            proxyEndUser.setJtgsId(proxyDept.getStr("JTGSID"));
            proxyEndUser.setJtgsDm(proxyDept.getStr("JTGSDM"));
            proxyEndUser.setJtgsMc(proxyDept.getStr("JTGSMC"));
            proxyEndUser.setGsbmId(proxyDept.getStr("GSBMID"));
            proxyEndUser.setDept(d);
        }
        Set<Role> proxyRoles = new HashSet<Role>();
        List<DynaBean> rs = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='"+proxyEndUser.getUserId()+"')");
        for(DynaBean role:rs) {
            Role r = buildRoleInfo(role);
            //角色禁用
            if("0".equals(r.getStatus())) {
                continue;
            }
            // Roles are sorted by type: ROLE and DEPT roles are kept unless excluded, and SENTRY
            // roles are kept or have their sentry recorded for exclusion. Roles of any other type
            // are dropped.
            if("ROLE".equals(r.getRoleType()) && !ArrayUtils.contains(excludeRoles,r.getRoleId())){
                proxyRoles.add(r);
                //有配置角色
                if("1".equals(r.getDevelop())){
                    proxyEndUser.setFuncConfig(true);
                }
                // In this method the saas flag follows the role's SAAS column, not the SYS-rank
                // test used in buildCurrentUser.
                if("1".equals(r.getSaas())){
                    proxyEndUser.setSaas(true);
                }
            }else if("DEPT".equals(r.getRoleType()) && !ArrayUtils.contains(excludeDepts,r.getRoleId())){
                proxyRoles.add(r);
            }else if("SENTRY".equals(r.getRoleType())){
                if(!ArrayUtils.contains(excludeSentrys,r.getRoleId())){
                    proxyRoles.add(r);
                }else{
                    // When a SENTRY role is excluded, its linked sentry is also removed in the
                    // loop below.
                    excludeSentryIds.add(r.getSentryId());
                }
            }
        }
        proxyEndUser.setRoles(proxyRoles);
        Set<Sentry> proxySentrys = new HashSet<Sentry>();

        List<DynaBean> sens = serviceTemplate.selectList("JE_CORE_SENTRY", " AND SENTRYID IN (SELECT SENTRYID FROM JE_CORE_SENTRY_USER WHERE USERID='"+proxyEndUser.getUserId()+"')");
        for (DynaBean sent:sens) {
            Sentry s = buildSentryInfo(sent);
            //禁用岗位
            if("0".equals(s.getStatus()) || excludeSentryIds.contains(s.getSentryId())) {
                continue;
            }
            proxySentrys.add(s);
        }
        proxyEndUser.setSentrys(proxySentrys);
        proxyEndUser.setExcludePerms(proxy.getStr("USERPROXY_EXCLUDEPERMS"));
        proxyEndUser.setProxy(true);

        proxyEndUser.setLoginUserName(u.getUsername());
        proxyEndUser.setLoginUserCode(u.getUserCode());
        proxyEndUser.setLoginUserId(u.getUserId());
        u.setProxy(true);
        u.setProxyUser(proxyEndUser);
    }

    /**
     * Resolves a QQ or WeChat identity from a cached login state and an authorization code. It
     * returns the union id, or an empty string if none was found. obj always gets access_token,
     * openid and unionid keys: first set to empty strings, then overwritten when the exchange
     * succeeds.
     */
    public String getDsfLoginOpenId(DynaBean dsfStateBean,String dsfCode,JSONObject obj){
        String unionId = "";
        obj.put("access_token","");
        obj.put("openid","");
        obj.put("unionid","");
        String loginType = dsfStateBean.getStr("LOGINTYPE");
        if("QQ".equals(loginType)){
            //APP登录
            if("APP".equals(dsfStateBean.getStr("TYPE"))){
                String access_token = obj.getString("access_token");
                obj.put("access_token",access_token);
                String openIdStr = JavaAjaxUtil.sendGet("https://graph.qq.com/oauth2.0/me?access_token="+access_token+"&unionid=1", "");
                if(StringUtil.isNotEmpty(openIdStr) && openIdStr.indexOf("callback(") != -1){
                    openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                    JSONObject openIdParams = JSONObject.fromObject(openIdStr);
                    if(openIdParams.containsKey("unionid")) {
                        unionId = openIdParams.getString("unionid");
                    }
                }
            }else {
                String qqAppId = WebUtils.getSysVar("QQ_LOGIN_APPID");
                String qqAppKey = WebUtils.getSysVar("QQ_LOGIN_APPKEY");
                String qqUrl = WebUtils.getSysVar("QQ_LOGIN_APPURL");
                // QQ web flow. The token endpoint replies as a query string, which is split on &
                // and then on =. Pairs that do not split into exactly two parts are dropped. For
                // example, "access_token=a1&expires_in=60" gives two entries.
                String responseStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/token", "code=" + dsfCode + "&grant_type=authorization_code&client_id=" + qqAppId + "&client_secret=" + qqAppKey + "&redirect_uri=http%3a%2f%2f" + qqUrl + "%2fj_spring_security_check&state=" + dsfStateBean.getStr("STATE"), null);
                Map<String, String> tokenParams = new HashMap<String, String>();
                if (StringUtil.isNotEmpty(responseStr)) {
                    for (String paramStr : responseStr.split("&")) {
                        if (StringUtil.isNotEmpty(paramStr)) {
                            paramStr = paramStr.replaceAll("\n", "");
                            String[] paramArray = paramStr.split("=");
                            if (paramArray.length == 2) {
                                tokenParams.put(paramArray[0], paramArray[1]);
                            }
                        }
                    }
                }
                if(tokenParams.containsKey("access_token")){
                    obj.put("access_token", tokenParams.get("access_token"));
                    // The /me endpoint replies as "callback( {...} );". The JSON is cut from just
                    // after the 9-character "callback(" to the last ")".
                    String openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token="+tokenParams.get("access_token")+"&unionid=1", null);
                    if(StringUtil.isNotEmpty(openIdStr) && openIdStr.indexOf("callback(") != -1){
                        openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                        JSONObject openIdParams = JSONObject.fromObject(openIdStr);
                        // If QQ answers error 100048 to the union id request, the call is repeated
                        // without unionid=1, and the openid is then used as the union id.
                        if(openIdParams.containsKey("error") && "100048".equals(openIdParams.get("error")+"")){
                            openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token="+tokenParams.get("access_token")+"", null);
                            if(StringUtil.isNotEmpty(openIdStr) && openIdStr.indexOf("callback(") != -1){
                                openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                                openIdParams = JSONObject.fromObject(openIdStr);
                                if(openIdParams.containsKey("openid")){
                                    openIdParams.put("unionid",openIdParams.get("openid"));
                                }
                            }
                        }
                        // obj is updated only when a union id was found; otherwise its fields stay
                        // empty.
                        if(openIdParams.containsKey("unionid")){
                            obj.put("openid",openIdParams.get("openid"));
                            unionId = openIdParams.getString("unionid");
                            obj.put("unionid",unionId);
                        }
                    }
                }
            }
        }else if("WX".equals(loginType)){
            String wxAppId = WebUtils.getSysVar("WX_LOGIN_APPID");
            String wxAppSecret = WebUtils.getSysVar("WX_LOGIN_APPSECRET");
            //APP登录
            if("APP".equals(dsfStateBean.getStr("TYPE"))){
                unionId = obj.getString("unionid");
            }else {
                // WeChat web flow. The JSON reply is used only if it has an access_token. When
                // unionid is absent, the openid is used in its place.
                String responseStr = JavaAjaxUtil.sendPost("https://api.weixin.qq.com/sns/oauth2/access_token", "code=" + dsfCode + "&grant_type=authorization_code&appid=" + wxAppId + "&secret=" + wxAppSecret, null);
                JSONObject tokenParams = new JSONObject();
                if(StringUtil.isNotEmpty(responseStr)){
                    tokenParams = JSONObject.fromObject(responseStr);
                }
                if(tokenParams.containsKey("access_token")){
                    String openId = tokenParams.getString("openid");
                    if(tokenParams.containsKey("unionid")){
                        unionId = tokenParams.getString("unionid");
                    }else{
                        unionId = openId;
                    }
                    obj.put("unionid",unionId);
                    String access_token = tokenParams.getString("access_token");
                    obj.put("access_token", access_token);
                    obj.put("openid",openId);
                }
            }
        }
        return unionId;
    }

    /**
     * Chooses the token for a new login and updates the user's session list, whose entries hold
     * uid, tokenId and loginType. For web logins: when JE_SYS_PCLOGIN is "1", a web token that is
     * still live is returned again for reuse; otherwise all earlier web tokens are evicted and the
     * new one is returned. Mobile logins follow the same rules by uid: a live token with the same
     * uid is reused unless JE_SYS_APPLOGIN is "0", which evicts every earlier mobile token. Any
     * loginType other than empty or "web" is treated as mobile.
     */
    public String buildTokenId(String userId,String loginType,String uid,String tokenId){
        boolean isWebLogin = false;
        boolean isMobildLogin = true;
        String webLogin = WebUtils.getSysVar("JE_SYS_PCLOGIN");
        String mobileLogin = WebUtils.getSysVar("JE_SYS_APPLOGIN");
        if(StringUtils.isNotEmpty(webLogin) && webLogin.equals("1")){
            isWebLogin = true;
        }
        if(StringUtils.isNotEmpty(mobileLogin) && mobileLogin.equals("0")){
            isMobildLogin = false;
        }
        List<Map<String,String>> userLoginInfos =   LoginDetailTokenCacheManager.get(userId);
        Map<String,String> loginInfo = Maps.newHashMap();
        loginInfo.put("uid",uid);
        loginInfo.put("tokenId" , tokenId);
        String finalLoginType ;
        if(StringUtils.isEmpty(loginType)|| loginType.equals("web") ){
            loginInfo.put("loginType" , "web");
            finalLoginType = "web";
        }else{
            loginInfo.put("loginType" , "mobile");
            finalLoginType = "mobile";
        }
        if(null != userLoginInfos && userLoginInfos.size()>0){
            if(finalLoginType.equals("web")){
                if(isWebLogin){
                    String oldTokenId = "";
                    List<Map<String,String>> newLoginInfos = Lists.newArrayList();
                    for (Map<String,String> userLoginInfo : userLoginInfos){
                        // If several web entries exist, the last one is taken as the token to
                        // reuse; all non-web entries are kept.
                        if(userLoginInfo.get("loginType").equals("web")){
                            oldTokenId =  userLoginInfo.get("tokenId");
                        }else{
                            newLoginInfos.add(userLoginInfo);
                        }
                    }
                    if(StringUtils.isNotEmpty(oldTokenId)){
                        EndUser endUser = TokenUserCacheManager.getCacheValue(oldTokenId);
                        // The earlier token is no longer cached, for example after logOut, so its
                        // entry is replaced by the new one.
                        if(null == endUser){
                            oldTokenId = tokenId;
                            newLoginInfos.add(loginInfo);
                            LoginDetailTokenCacheManager.put(userId,newLoginInfos);
                        }else{
                            // The reused token is still live. The cache entry of every other web
                            // token is removed, but the stored list is left as it was, and the old
                            // token is returned. Example: the list holds [web T1], and T1 is live,
                            // so T1 is returned and the caller replaces T1's EndUser.
                            for (Map<String,String> userLoginInfo : userLoginInfos) {
                                if((userLoginInfo.get("loginType").equals("web") && userLoginInfo.get("tokenId").equals(oldTokenId)) || userLoginInfo.get("loginType").equals("mobile")){

                                }else{
                                    TokenUserCacheManager.removeCache(userLoginInfo.get("tokenId"));
                                }
                            }
                        }
                    }else{
                        oldTokenId = tokenId;
                        newLoginInfos.add(loginInfo);
                        LoginDetailTokenCacheManager.put(userId,newLoginInfos);
                    }
                    return oldTokenId;
                }else{
                    // Single web session, newest wins: the cache entries of all earlier web tokens
                    // are removed, they are dropped from the list, and the new token is added.
                    List<Map<String,String>> newLoginInfos = Lists.newArrayList();
                    for (Map<String,String> userLoginInfo : userLoginInfos){
                        if(userLoginInfo.get("loginType").equals("web")){
                            String removeTokenId = userLoginInfo.get("tokenId");
                            TokenUserCacheManager.removeCache(removeTokenId);
                        }else {
                            newLoginInfos.add(userLoginInfo);
                        }
                    }
                    newLoginInfos.add(loginInfo);
                    LoginDetailTokenCacheManager.put(userId,newLoginInfos);
                    return tokenId;
                }
            }else{
                List<Map<String,String>> newLoginInfos = Lists.newArrayList();
                if(isMobildLogin){
                    String oldTokenId = "";
                    for (Map<String,String> userLoginInfo : userLoginInfos){
                        // Mobile reuse only matches an entry whose uid equals this login's cid, so
                        // each device keeps its own token.
                        if(userLoginInfo.get("loginType").equals("mobile") && userLoginInfo.get("uid").equals(uid)){
                            oldTokenId =  userLoginInfo.get("tokenId");
                        }else{
                            newLoginInfos.add(userLoginInfo);
                        }
                    }
                    if(StringUtils.isNotEmpty(oldTokenId)){
                        EndUser endUser = TokenUserCacheManager.getCacheValue(oldTokenId);
                        if(null == endUser){
                            oldTokenId = tokenId;
                            newLoginInfos.add(loginInfo);
                            LoginDetailTokenCacheManager.put(userId,newLoginInfos);
                        }else{
                            for (Map<String,String> userLoginInfo : userLoginInfos) {
                                if((userLoginInfo.get("loginType").equals("mobile") && userLoginInfo.get("tokenId").equals(oldTokenId) && userLoginInfo.get("uid").equals(uid)) || userLoginInfo.get("loginType").equals("web")){

                                }else{
                                    TokenUserCacheManager.removeCache(userLoginInfo.get("tokenId"));
                                }
                            }
                        }
                    }else{
                        oldTokenId = tokenId;
                        newLoginInfos.add(loginInfo);
                        LoginDetailTokenCacheManager.put(userId,newLoginInfos);
                    }
                    return oldTokenId;
                }else{
                    // Single mobile session: the cache entries of every earlier mobile token are
                    // removed, whatever the device, and only web entries stay in the list.
                    for (Map<String,String> userLoginInfo : userLoginInfos) {
                        if(userLoginInfo.get("loginType").equals("mobile")){
                            String removeTokenId = userLoginInfo.get("tokenId");
                            TokenUserCacheManager.removeCache(removeTokenId);
                        }else {
                            newLoginInfos.add(userLoginInfo);
                        }
                    }
                    newLoginInfos.add(loginInfo);
                    LoginDetailTokenCacheManager.put(userId,newLoginInfos);
                    return tokenId;
                }
            }
        }else{
            // The first login recorded for this user starts a one-entry list.
            LoginDetailTokenCacheManager.put(userId, Lists.newArrayList(loginInfo));
            return tokenId;
        }
    }

    @Override
    public void logOut(String tokenId){
        if(StringUtils.isNotEmpty(tokenId)){
            TokenUserCacheManager.removeCache(tokenId);
        }
    }

    /**
     * Same exchange as the three-argument overload, except that APP logins read access_token (QQ)
     * or unionid (WeChat) straight from the request parameters.
     */
    public String getDsfLoginOpenId(DynaBean dsfStateBean,String dsfCode,JSONObject obj,HttpServletRequest request){
        String unionId = "";
        obj.put("access_token","");
        obj.put("openid","");
        obj.put("unionid","");
        String loginType = dsfStateBean.getStr("LOGINTYPE");
        if("QQ".equals(loginType)){
            //APP登录
            if("APP".equals(dsfStateBean.getStr("TYPE"))){
                String access_token = request.getParameter("access_token");
                obj.put("access_token",access_token);
                String openIdStr = JavaAjaxUtil.sendGet("https://graph.qq.com/oauth2.0/me?access_token="+access_token+"&unionid=1", "");
                if(StringUtil.isNotEmpty(openIdStr) && openIdStr.indexOf("callback(") != -1){
                    openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                    JSONObject openIdParams = JSONObject.fromObject(openIdStr);
                    if(openIdParams.containsKey("unionid")) {
                        unionId = openIdParams.getString("unionid");
                    }
                }
            }else {
                String qqAppId = WebUtils.getSysVar("QQ_LOGIN_APPID");
                String qqAppKey = WebUtils.getSysVar("QQ_LOGIN_APPKEY");
                String qqUrl = WebUtils.getSysVar("QQ_LOGIN_APPURL");
                String responseStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/token", "code=" + dsfCode + "&grant_type=authorization_code&client_id=" + qqAppId + "&client_secret=" + qqAppKey + "&redirect_uri=http%3a%2f%2f" + qqUrl + "%2fj_spring_security_check&state=" + dsfStateBean.getStr("STATE"), null);
                Map<String, String> tokenParams = new HashMap<String, String>();
                if (StringUtil.isNotEmpty(responseStr)) {
                    for (String paramStr : responseStr.split("&")) {
                        if (StringUtil.isNotEmpty(paramStr)) {
                            paramStr = paramStr.replaceAll("\n", "");
                            String[] paramArray = paramStr.split("=");
                            if (paramArray.length == 2) {
                                tokenParams.put(paramArray[0], paramArray[1]);
                            }
                        }
                    }
                }
                if(tokenParams.containsKey("access_token")){
                    obj.put("access_token", tokenParams.get("access_token"));
                    String openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token="+tokenParams.get("access_token")+"&unionid=1", null);
                    if(StringUtil.isNotEmpty(openIdStr) && openIdStr.indexOf("callback(") != -1){
                        openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                        JSONObject openIdParams = JSONObject.fromObject(openIdStr);
                        if(openIdParams.containsKey("error") && "100048".equals(openIdParams.get("error")+"")){
                            openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token="+tokenParams.get("access_token")+"", null);
                            if(StringUtil.isNotEmpty(openIdStr) && openIdStr.indexOf("callback(") != -1){
                                openIdStr = openIdStr.substring(openIdStr.indexOf("callback(") + 9, openIdStr.lastIndexOf(")")).trim();
                                openIdParams = JSONObject.fromObject(openIdStr);
                                if(openIdParams.containsKey("openid")){
                                    openIdParams.put("unionid",openIdParams.get("openid"));
                                }
                            }
                        }
                        if(openIdParams.containsKey("unionid")){
                            obj.put("openid",openIdParams.get("openid"));
                            unionId = openIdParams.getString("unionid");
                            obj.put("unionid",unionId);
                        }
                    }
                }
            }
        }else if("WX".equals(loginType)){
            String wxAppId = WebUtils.getSysVar("WX_LOGIN_APPID");
            String wxAppSecret = WebUtils.getSysVar("WX_LOGIN_APPSECRET");
            //APP登录
            if("APP".equals(dsfStateBean.getStr("TYPE"))){
                unionId = request.getParameter("unionid");
            }else {
                String responseStr = JavaAjaxUtil.sendPost("https://api.weixin.qq.com/sns/oauth2/access_token", "code=" + dsfCode + "&grant_type=authorization_code&appid=" + wxAppId + "&secret=" + wxAppSecret, null);
                JSONObject tokenParams = new JSONObject();
                if(StringUtil.isNotEmpty(responseStr)){
                    tokenParams = JSONObject.fromObject(responseStr);
                }
                if(tokenParams.containsKey("access_token")){
                    String openId = tokenParams.getString("openid");
                    if(tokenParams.containsKey("unionid")){
                        unionId = tokenParams.getString("unionid");
                    }else{
                        unionId = openId;
                    }
                    obj.put("unionid",unionId);
                    String access_token = tokenParams.getString("access_token");
                    obj.put("access_token", access_token);
                    obj.put("openid",openId);
                }
            }
        }
        return unionId;
    }

    /**
     * 钉钉登录
     */
    private HashMap<String,String> getCompanyDingTalkInfo(String whereSql,String code,Map<String,Object> userParams) {
        HashMap<String, String> map = new HashMap<>(2);
        String dingTalkUserId = "";
        try {
            dingTalkinit();
            String accessToken = ddCpService.getAccessToken();
            DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/getuserinfo");
            OapiUserGetuserinfoRequest request = new OapiUserGetuserinfoRequest();
            request.setCode(code);
            request.setHttpMethod("GET");
            OapiUserGetuserinfoResponse response = client.execute(request, accessToken);
            dingTalkUserId = response.getUserid();
            String userId = dingDingCpManager.getDdAtUser(dingTalkUserId);
            if(StringUtil.isNotEmpty(userId)){
                whereSql = " and USERID=:USERID";
                userParams.put("USERID",userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("whereSql",whereSql);
        map.put("dsfUserId",dingTalkUserId);
        return map;
    }

    /**
     * Replaces ddCpService with a new client on every call. The corp id is read from
     * DINGTALK_APPKEY and the secret from DINGTALK_APPID. If either is empty, a DdErrorException
     * with code 10098 is thrown; otherwise the agent id comes from DINGTALK_AGENTID, defaulting to
     * 0.
     */
    public void dingTalkinit() throws DdErrorException {
        ddCpService = new DdCpServiceImpl();
        DdCpInMemoryConfigStorage config = new DdCpInMemoryConfigStorage();
        String corpId = WebUtils.getSysVar("DINGTALK_APPKEY");
        config.setCorpId(corpId);
        String corpSecret = WebUtils.getSysVar("DINGTALK_APPID");
        config.setCorpSecret(corpSecret);
        if(StringUtil.isEmpty(corpId) || StringUtil.isEmpty(corpSecret)){
            DdError errorInfo = new DdError();
            errorInfo.setErrorCode(10098);
            errorInfo.setErrorMsg("钉钉配置信息未配置，请配置后再试!");
            throw new DdErrorException(errorInfo);
        }else{
            //设置应用ID
            config.setAgentId(Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("DINGTALK_AGENTID"),"0")));
            config.setToken("...");
            config.setAesKey("...");
            ddCpService.setWxCpConfigStorage(config);
        }
    }

    /**
     * Both clients are rebuilt by wxInit and dingTalkinit at the start of each enterprise login
     * and are only read after that call.
     */
    private WxCpService wxCpService;
    private DdCpService ddCpService;
    /**
     * 企业微信登录
     */
    private HashMap<String,String> getCompanyWXwhereInfo(String whereSql,String code,Map<String,Object> userParams) {
        HashMap<String, String> map = new HashMap<>(2);
        String dsfUserId = "";
        try {
            wxInit();
            String accessToken = wxCpService.getAccessToken();
            final String url = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?access_token=" + accessToken + "&code=" + code + "";
            String get = HttpClientUtil.HttpDoGet(url);
            final JSONObject result = JSONObject.fromObject(get);
            dsfUserId = result.getString("UserId");
            final String userId = wxCpManager.getDdAtUser(dsfUserId);
            if(StringUtil.isNotEmpty(userId)){
                whereSql = " and USERID=:USERID";
                userParams.put("USERID",userId);
            }
        } catch (WxErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        map.put("whereSql",whereSql);
        map.put("dsfUserId",dsfUserId);
        return map;
    }
    /**
     * Replaces wxCpService with a new client built from the JE_WXCP system variables. If the corp
     * id or secret is empty, it throws a WxErrorException with code 10098. The agent id defaults
     * to 0 when JE_WXCP_AGENTID is unset.
     */
    public void wxInit() throws WxErrorException {
        wxCpService = new WxCpServiceImpl();
        WxCpInMemoryConfigStorage config = new WxCpInMemoryConfigStorage();
        String corpId = WebUtils.getSysVar("JE_WXCP_CORPID");
        config.setCorpId(corpId);
        String corpSecret = WebUtils.getSysVar("JE_WXCP_USERCORPSECRET");
        corpSecret = "YOUR_WXCP_CORP_SECRET";
        config.setCorpSecret(corpSecret);
        if(StringUtil.isEmpty(corpId) || StringUtil.isEmpty(corpSecret)){
            WxError errorInfo = new WxError();
            errorInfo.setErrorCode(10098);
            errorInfo.setErrorMsg("企业微信配置信息未配置，请配置后再试!");
            throw new WxErrorException(errorInfo);
        }else{
            //设置应用ID
            config.setAgentId(Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_WXCP_AGENTID"),"0")));
            config.setToken("...");
            config.setAesKey("...");
            wxCpService.setWxCpConfigStorage(config);
        }
    }

    /**
     * Links an external login code to a platform user through the matching manager. It returns
     * false for an unknown type or when the manager throws; the exception is only printed. Type
     * matching here ignores case, while login calls it only for the exact values authWX and
     * authDT.
     */
    private Boolean doUserRz(String authLoginType, String userId, String code) {
        Boolean auth=false;
        if ("authWX".equalsIgnoreCase(authLoginType)) {
            try {
                auth= wxCpManager.bindDdAtUser(code, userId);
            } catch (WxErrorException e) {
                e.printStackTrace();
            }
        } else if ("authDT".equalsIgnoreCase(authLoginType)) {
            try {
                auth= dingDingCpManager.bindDdAtUser(code, userId);
            } catch (DdErrorException e) {
                e.printStackTrace();
            }
        }
        return auth;
    }
}
