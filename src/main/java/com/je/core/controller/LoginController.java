/*
 * Serves the /rbac/login endpoints around authentication. Password login, logout and user checks
 * go to LoginService, while the rest of the class handles one-time verification codes, SSO state,
 * a QR-code login handshake and OAuth code exchanges. Verification codes are rows of
 * JE_CORE_RANDOMNUM keyed by account, type and operation (cz), with SY_STATUS and a three-minute
 * expiry; sendRandom writes them and validateRandom and modifyPw read them. The QR login runs in
 * the order setQRcode, setPhoneQRcode, getQRcodeLoginInfo, and those calls share a code through
 * that table and the Redis cache.
 */
package com.je.core.controller;

import cn.hutool.core.util.RandomUtil;

import com.je.cache.redis.RedisCache;
import com.je.cache.service.rbac.LoginStateCacheManager;
import com.je.cache.service.rbac.UserErrorPwCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.result.BaseRespResult;
import com.je.core.security.service.LoginService;
import com.je.core.util.DateUtils;
import com.je.core.util.HttpClientUtil;
import com.je.core.util.JEUUID;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;
import com.je.message.service.NoteManager;
import com.je.rbac.model.EndUser;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.providers.encoding.Md5PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/rbac/login")
public class LoginController extends AbstractDynaController {

    /**
     * SPRING_SECURITY 校验登陆用户账户是否有效
     */
    @Autowired
    private LoginService loginService;

    /**
     * Maps a QR login code to the session token of the user who scanned it; setPhoneQRcode writes
     * the entry and getQRcodeLoginInfo reads it back.
     */
    @Autowired
    private RedisCache redisCache;

    @Autowired
    private DevelopLogManager developLogManager;

    /**
     * Sends the plain-text verification message in sendRandom to whatever the email parameter
     * holds, which is a phone number when type is PHONE.
     */
    @Autowired
    private NoteManager noteManager;

    /**
     * Used with matches(), so the whole code must be exactly six digits: "123456" passes, while
     * "12345" or "1234567" fail.
     */
    private static Pattern SIX_FIGURES = Pattern.compile("\\d{6}");


    /**
     * Passes the raw request to LoginService.login and returns its result as is; loginNew below
     * maps a second URL onto the same call.
     */
    @ResponseBody
    @RequestMapping(value = "/login", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public BaseRespResult<String> login(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        BaseRespResult<String> returnObj = loginService.login(request);
        return returnObj;
    }

    @ResponseBody
    @RequestMapping(value = "/loginNew", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public BaseRespResult<String> loginNew(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        BaseRespResult<String> returnObj = loginService.login(request);
        return returnObj;
    }

    /**
     * 退出登录
     *
     * @return BaseRespResult
     */
    @ResponseBody
    @RequestMapping(value = "/logout", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public BaseRespResult<String> logout(MethodArgument param) {
        // The session to end is named by the tokenId request parameter, not taken from the
        // caller's security context, and success is returned once logOut returns.
        String tokenId = param.getRequest().getParameter("tokenId");
        loginService.logOut(tokenId);
        return BaseRespResult.successResult("成功");
    }

    /**
     * 校验账户是否有效
     *
     * @return BaseRespResult
     */
    @RequestMapping(value = "/checkUser", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult<String> checkUser(MethodArgument param) {
        // Validation is left wholly to LoginService.checkUser with the raw request.
        return loginService.checkUser(param.getRequest());
    }

    /**
     * 校验账户是否需要验证码
     *
     * @return BaseRespResult
     */
    @RequestMapping(value = "/checkLoginCode", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult<String> checkLoginCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String j_username = request.getParameter("j_username");
        if (StringUtil.isNotEmpty(j_username)) {
            // errorPw is the cached count of wrong passwords for this user name. The limit comes
            // from system variable JE_CORE_ERRORPW and defaults to -1, which fails the > 2 test
            // below.
            Integer errorPw = UserErrorPwCacheManager.getCacheValue(j_username);
            Integer errorPwVal = Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CORE_ERRORPW"), "-1"));
            // A code is required only from the second failure up to the limit. With a limit of 5,
            // counts 2, 3 and 4 return WARNCODE, while 0, 1, or 5 and above return success. A
            // limit of 2 or less turns this branch off.
            if (errorPw != null && errorPwVal > 2 && errorPw >= 2 && errorPw < errorPwVal) {
                // The four-digit number is cached under "__CODE__" plus the user name and is also
                // passed as the third argument of the WARNCODE result.
                Integer randomCode = RandomUtil.randomInt(1000,9999);
                UserErrorPwCacheManager.putCache("__CODE__"+j_username,randomCode);
                return BaseRespResult.errorResult("WARNCODE","",randomCode+"","");
            }
        }
        return BaseRespResult.successResult("");
    }

    /**
     * 发送验证码
     *
     * @return BaseRespResult
     */
    @RequestMapping(value = "/sendRandom", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult<String> sendRandom(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        // For both types the email parameter carries the target account: an address for EMAIL and
        // a phone number for PHONE. cz names the operation the code is for, such as LOGIN, RZ, or
        // ZH, which modifyPw checks.
        String type = param.getType();
        String cz = request.getParameter("cz");
        String email = request.getParameter("email");

        //登录时查询手机号是否已注册
        if("PHONE".equals(type)&&"LOGIN".equals(cz)){
            // For a phone login the number must already exist in JE_CORE_AT; otherwise no code is
            // sent.
            long count = serviceTemplate.selectCount("JE_CORE_AT", " AND AT_PHONE=?", new Object[]{email});
            if (count <= 0) {
                return BaseRespResult.errorResult("99999","该手机号未注册!");
            }
        }
        //注册查询去重
        if("RZ".equals(cz)){
            // For registration (RZ) the account must not be taken yet, and the type selects which
            // JE_CORE_AT column is checked.
            String querySql= " 1!=1";
            Map<String,Object> params=new HashMap<>();
            if("PHONE".equals(type)){
                querySql= " AND  AT_PHONE=:AT_PHONE";
                params.put("AT_PHONE",email);
            }else if("EMAIL".equals(type)){
                querySql= " AND  AT_EMAIL=:AT_EMAIL";
                params.put("AT_EMAIL",email);
            }
            long count = serviceTemplate.selectCount("JE_CORE_AT", querySql, params);
            if (count> 0) {
                if("PHONE".equals(type)){
                    return BaseRespResult.errorResult("99999","该手机号已被其他用户使用!");
                }else if("EMAIL".equals(type)){
                    return BaseRespResult.errorResult("99999","该邮箱已被其他用户使用!");
                }
            }
        }

        // randomNumbers(6) yields six digit characters and keeps leading zeros, e.g. "042917".
        String code = RandomUtil.randomNumbers(6);
        String context = "您好，您的验证码是:" + code;

        // The message goes out before the table is touched, so if the send throws, the earlier
        // codes stay active and no new row is stored.
        noteManager.send(email, context);


        // Retires every earlier live code for the same account, type and operation, so only the
        // row inserted below can pass validateRandom.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RANDOMNUM SET SY_STATUS='0' WHERE  RANDOMNUM_ZH=? AND RANDOMNUM_TYPE=? AND RANDOMNUM_CZ=?", new Object[]{email, type, cz});
        DynaBean randomNum = new DynaBean("JE_CORE_RANDOMNUM", false);
        //自定义主键名称
        randomNum.set("$PK_CODE$", "JE_CORE_RANDOMNUM_ID");
        randomNum.set("RANDOMNUM_ZH", email);
        randomNum.set("RANDOMNUM_YZM", code);
        randomNum.set("SY_STATUS", "1");
        Date now = new Date();
        randomNum.set("SY_CREATETIME", DateUtils.formatDateTime(now));
        // Expiry is creation time plus three minutes: a row created at 10:00:00 gets
        // RANDOMNUM_SXSJ 10:03:00. The same Date is changed after its first format, so the two
        // sets must stay in this order.
        now.setMinutes(now.getMinutes() + 3);
        randomNum.set("RANDOMNUM_SXSJ", DateUtils.formatDateTime(now));
        randomNum.set("RANDOMNUM_CZ", cz);
        randomNum.set("RANDOMNUM_TYPE", type);
        // Fills the bean's creation metadata before the insert.
        serviceTemplate.buildModelCreateInfo(randomNum);
        serviceTemplate.insert(randomNum);
        return BaseRespResult.successResult("验证码已发送，请查收!");
    }

    /**
     * 创建SSO state
     *
     * @return BaseRespResult
     */
    @RequestMapping(value = "/createState", method = {RequestMethod.POST})
    @ResponseBody
    public BaseRespResult<HashMap> createState(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String type = request.getParameter("type");
        String loginType = request.getParameter("loginType");

        if (StringUtil.isEmpty(loginType)) {
            return BaseRespResult.errorResult("ERRORTYPE","获取登录类型失败!");
        }
        // loginType WX gives a state such as WX_ followed by an upper-case UUID, so the login type
        // can be read from the state value itself.
        String state = loginType + "_" + JEUUID.uuid().toUpperCase();
        DynaBean ssoState = new DynaBean("JE_CORE_SSOSTATE", true);
        ssoState.setStr("TIME", DateUtils.formatDateTime(new Date()));
        ssoState.setStr("STATE", state);
        ssoState.setStr("TYPE", type);
        ssoState.setStr("LOGINTYPE", loginType);
        // The state is cached under its own value so it can be looked up later, and the bean's
        // values (TIME, STATE, TYPE, LOGINTYPE) are returned to the client.
        LoginStateCacheManager.putCache(state, ssoState);
        return BaseRespResult.successResult(ssoState.getValues());
    }

    /**
     * 校验手机是否已经注册
     *
     * @return BaseRespResult
     */
    @RequestMapping(value = "/validateRegister", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult<String> validateRegister(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String email = request.getParameter("email");
        String type = param.getType();

        String whereSql="";
        Map<String,Object> userParams=new HashMap<>();
        if("EMAIL".equals(type)){
            whereSql=" AND AT_EMAIL=:AT_EMAIL";
            userParams.put("AT_EMAIL",email);
        }else if("PHONE".equals(type)){
            whereSql=" AND AT_PHONE=:AT_PHONE";
            userParams.put("AT_PHONE",email);
        }

        long count = serviceTemplate.selectCount("JE_CORE_AT", whereSql,userParams);
        // Three or more JE_CORE_AT rows for the account mean its company limit is reached
        // ("occupy"), and one or two give "can"; for example, a count of 2 returns "can". Zero
        // rows give an error result.
        if (count >= 3) {
            return BaseRespResult.successResult("occupy","手机号码已经存在,并且注册公司已达上限!");
        } else if (count < 3 && count > 0) {
            return BaseRespResult.successResult("can","手机号码已经存在,并且注册公司未达上限!");
        } else {
            return BaseRespResult.errorResult("OTHER","手机号未注册!");
        }
    }

    /**
     * 校验验证码是否正确
     *
     * @return BaseRespResult
     */
    @RequestMapping(value = "/validateRandom", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult<String> validateRandom(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String sbm = param.getCode();
        String email = request.getParameter("email");
        String type = param.getType();
        String cz = request.getParameter("cz");

        String nowDateStr = DateUtils.formatDateTime(new Date());
        // A code matches only if account, type, code and operation all match, the code is still
        // active (SY_STATUS 1), and now lies between SY_CREATETIME and RANDOMNUM_SXSJ. The row is
        // not retired here, so it can be checked again until it expires or a new code replaces it.
        Long count = serviceTemplate.selectCount("JE_CORE_RANDOMNUM", " AND RANDOMNUM_ZH=? AND RANDOMNUM_TYPE=? AND RANDOMNUM_YZM=? AND RANDOMNUM_CZ=? AND SY_STATUS='1' AND SY_CREATETIME<=? AND RANDOMNUM_SXSJ>=?",
                new Object[]{email, type, sbm, cz, nowDateStr, nowDateStr});

        if (count > 0) {
            return BaseRespResult.successResult("success","验证码正确!");
        } else {
            return BaseRespResult.errorResult("fail","验证码不存在!");
        }
    }

    /**
     * 通过验证码修改密码
     *
     * @return BaseRespResult
     */
    @RequestMapping(value = "/modifyPw", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult<String> modifyPw(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String password = request.getParameter("j_password");
        String email = request.getParameter("j_username");
        String DEPTID = request.getParameter("j_dept") ;
        String code = param.getCode();
        String type = param.getType();

        String nowDateStr = DateUtils.formatDateTime(new Date());
        // Only codes issued with cz ZH are accepted, and RANDOMNUM_TYPE is not matched, so a code
        // sent for either type to this account qualifies.
        Long count = serviceTemplate.selectCount("JE_CORE_RANDOMNUM", " AND RANDOMNUM_ZH=? AND RANDOMNUM_YZM=? AND RANDOMNUM_CZ='ZH' AND SY_STATUS='1' AND SY_CREATETIME<=? AND RANDOMNUM_SXSJ>=?",
                new Object[]{email, code, nowDateStr, nowDateStr}
        );

        if (count <= 0) {
            return BaseRespResult.errorResult("failed","验证码过期或错误!");
        }

        // Hashes the new password as MD5 with a null salt before it is written.
        Md5PasswordEncoder md5 = new Md5PasswordEncoder();
        password = md5.encodePassword(password, null);

        String whereSql="";
        Map<String,Object> userParams=new HashMap<>();
        // When j_dept is given, the update is narrowed to that department; the account clause is
        // put in front so that both conditions apply.
        if(StringUtil.isNotEmpty(DEPTID)){
            whereSql=" AND DEPTID =:DEPTID";
            userParams.put("DEPTID",DEPTID);
        }
        // Updates every JE_CORE_ENDUSER row whose USERID belongs to the account in JE_CORE_AT,
        // which can be several rows. For type values other than EMAIL and PHONE, no UPDATE runs.
        if("EMAIL".equals(type)){
            whereSql=" AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_EMAIL=:AT_EMAIL)" + whereSql;
            userParams.put("AT_EMAIL",email);
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ENDUSER SET PASSWORD='" + password + "' WHERE 1=1" + whereSql, userParams);
        } else if("PHONE".equals(type)){
            whereSql=" AND USERID IN (SELECT USERID FROM JE_CORE_AT WHERE AT_PHONE=:AT_PHONE)" + whereSql;
            userParams.put("AT_PHONE",email);
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ENDUSER SET PASSWORD='" + password + "' WHERE 1=1" + whereSql, userParams);
        }
        return BaseRespResult.successResult("success","密码修改成功!");
    }


    /**
     * 查询用户关联的公司
     *
     * @return Map
     */
    @RequestMapping(value = "/searchUserCompany", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public Map<String, Object> searchUserCompany() {
        Map<String, Object> map = new HashMap<>();
        // Expects a logged-in user. The companies are all end-user rows sharing its back-user
        // code, and only the JTGSMC and JTGSID columns are selected.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String backUserCode = currentUser.getBackUserCode();
        List<DynaBean> companys = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND BACKUSERCODE =?", new Object[]{backUserCode}, "JTGSMC,JTGSID");
        map.put("success", true);
        map.put("obj", companys);
        map.put("msg", "获取成功!");
        return map;
    }

    @RequestMapping(value = "/setQRcode", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public Map<String, Object> setQRcode(MethodArgument param) {
        Map<String, Object> map = new HashMap<>();

        String code = param.getCode();

        if (StringUtil.isEmpty(code)) {
            map.put("success", false);
            map.put("obj", "false");
            map.put("msg", "获取失败!");
            return map;
        }
        // Inserts a placeholder row with account TEMP and SY_STATUS 0, which marks the QR code as
        // issued but not yet bound to a user; it expires three minutes after creation.
        DynaBean randomNum = new DynaBean("JE_CORE_RANDOMNUM", false);
        //自定义主键名称
        randomNum.set("$PK_CODE$", "JE_CORE_RANDOMNUM_ID");
        randomNum.set("RANDOMNUM_ZH", "TEMP");
        randomNum.set("RANDOMNUM_YZM", code);
        randomNum.set("SY_STATUS", "0");
        Date now = new Date();
        randomNum.set("SY_CREATETIME", DateUtils.formatDateTime(now));
        now.setMinutes(now.getMinutes() + 3);
        randomNum.set("RANDOMNUM_SXSJ", DateUtils.formatDateTime(now));
        randomNum.set("RANDOMNUM_CZ", "LOGIN");
        randomNum.set("RANDOMNUM_TYPE", "PHONE");
        serviceTemplate.insert(randomNum);

        map.put("success", true);
        map.put("obj", "success");
        map.put("msg", "获取成功!");
        return map;
    }


    @RequestMapping(value = "/setPhoneQRcode", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public Map<String, Object> setPhoneQRcode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String code = request.getParameter("code");
        Map<String, Object> map = new HashMap<>();
        String nowDateStr = DateUtils.formatDateTime(new Date());

        EndUser endUser = SecurityUserHolder.getCurrentUser();

        // The format check runs before the login check, so a malformed code is rejected even for a
        // signed-out caller.
        boolean matches = SIX_FIGURES.matcher(code).matches();
        if(!matches) {
            map.put("success", false);
            map.put("obj", "none");
            map.put("msg", "请扫描示例应用登录二维码!");
            return map;
        }
        if (endUser == null) {
            map.put("success", false);
            map.put("obj", "none");
            map.put("msg", "账号未登录!");
            return map;
        }

        String phone = endUser.getBackUserCode();
        // The scanning user's session token is stored under the code, so the polling side can get
        // it back from getQRcodeLoginInfo with token=1.
        String tokenId = SecurityUserHolder.getToken();
        redisCache.put(code,tokenId);
        //先通过随机数 验证码 和是否使用判断验证码是否正确并存在以及是否过期
        DynaBean dynaBean = serviceTemplate.selectOne("JE_CORE_RANDOMNUM", " AND RANDOMNUM_ZH = 'TEMP' AND SY_STATUS = '0' AND RANDOMNUM_YZM = ? AND SY_CREATETIME<=? AND RANDOMNUM_SXSJ>=? ", new Object[]{code, nowDateStr, nowDateStr});
        if (dynaBean != null) {
            // Binding replaces TEMP with the user's back-user code and sets SY_STATUS to 1, the
            // state that getQRcodeLoginInfo looks for.
            dynaBean.set("RANDOMNUM_ZH",phone);
            dynaBean.set("SY_STATUS","1");
            serviceTemplate.update(dynaBean);
            map.put("success", true);
            map.put("obj", "success");
            map.put("msg", "绑定成功!");
        } else {
            map.put("success", false);
            map.put("obj", "none");
            map.put("msg", "二维码失效!");
        }

        return map;
    }

    @RequestMapping(value = "/getQRcodeLoginInfo", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public Map<String, Object> getQRcodeLoginInfo(MethodArgument param) throws UnsupportedEncodingException{
        HttpServletRequest request = param.getRequest();
        String code = request.getParameter("code");
        String token = request.getParameter("token");
        Map<String, Object> map = new HashMap<>();
        String nowDateStr = DateUtils.formatDateTime(new Date());
        // Counts live, unbound rows (SY_STATUS 0) for this code. Exactly one means the QR code was
        // issued but not yet scanned, so the poller gets success with a null obj and polls again.
        long state = serviceTemplate.selectCount("JE_CORE_RANDOMNUM", " AND SY_STATUS = '0' AND RANDOMNUM_YZM =? AND SY_CREATETIME<=? AND RANDOMNUM_SXSJ>=?", new Object[]{code, nowDateStr, nowDateStr});

        if(state == 1){
            map.put("success", true);
            map.put("obj", null);
            map.put("msg", "二维码未激活!");
            return map;
        }
        // Otherwise looks for the row bound by setPhoneQRcode; if there is none, the code has
        // expired or never existed.
        DynaBean dynaBean = serviceTemplate.selectOne("JE_CORE_RANDOMNUM", " AND SY_STATUS = '1' AND RANDOMNUM_YZM =? AND SY_CREATETIME<=? AND RANDOMNUM_SXSJ>=?", new Object[]{code,nowDateStr, nowDateStr});
        if (dynaBean != null) {
            HashMap<String, String> hashMap=new HashMap<>(2);
            // With token=1 the reply holds the session token stored in Redis under the code. Any
            // other value returns the bound phone and the code itself, along with the token
            // parameter as sent.
            if(token.equals("1")){
                token= String.valueOf((Object) redisCache.get(code));
                hashMap.put("token",token);
            }else {
                hashMap.put("phone", dynaBean.getStr("RANDOMNUM_ZH"));
                hashMap.put("j_code",code);
            }
            hashMap.put("token",token);
            map.put("success", true);
            map.put("obj", hashMap);
            map.put("msg", "获取成功!");
        } else {
            map.put("success", false);
            map.put("obj", "none");
            map.put("msg", "二维码失效!");
        }

        return map;
    }

    @RequestMapping(value = "/transferWeChat", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public JSONObject transferWeChat(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String appid = request.getParameter("appid");
        String code = request.getParameter("code");
        String grant_type = request.getParameter("grant_type");
        String secret = request.getParameter("secret");

        // Forwards the caller-supplied appid, secret, code and grant_type to the WeChat OAuth
        // access-token endpoint and returns its JSON reply unchanged.
        String resObjStr = JavaAjaxUtil.sendGet("https://api.weixin.qq.com/sns/oauth2/access_token", "appid=" + appid + "&secret=" + secret + "&code=" + code + "&grant_type=" + grant_type + "");
        JSONObject userInfo = JSONObject.fromObject(resObjStr);
        return userInfo;
    }


    /**
     * 通过临时授权码获取钉钉持久授权码
     *
     * @return JSONObject
     */
    @RequestMapping(value = "/transferDingTalk", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public JSONObject transferDingTalk(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String appid = request.getParameter("appid");
        String appsecret = request.getParameter("appsecret");

        String code = request.getParameter("code");
        //获取accessToken
        String resObjStr = JavaAjaxUtil.sendGet("https://oapi.dingtalk.com/sns/gettoken", "appid=" + appid + "&appsecret=" + appsecret);
        JSONObject jsonObject = JSONObject.fromObject(resObjStr);
        // An errcode of 0 means the access token was issued; any other reply is returned to the
        // caller as received.
        Integer errcode = (Integer) jsonObject.get("errcode");
        //如果错误码等于0，继续获取持久授权码
        if (errcode == 0) {
            String access_token = jsonObject.getString("access_token");
            JSONObject jsonObj = new JSONObject();
            // The temporary auth code from the request is posted as JSON, together with the access
            // token, to exchange it for a persistent code.
            jsonObj.put("tmp_auth_code", code);
            String jsonStr = jsonObj.toString();
            //获取持久授权码
            resObjStr = HttpClientUtil.HttpPostWithJson("https://oapi.dingtalk.com/sns/get_persistent_code?access_token=" + access_token, jsonStr);
            jsonObject = JSONObject.fromObject(resObjStr);
            return jsonObject;
        } else {
            return jsonObject;
        }
    }

}
