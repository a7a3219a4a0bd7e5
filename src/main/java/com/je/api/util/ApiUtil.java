/*
 * Decides whether a call to an @Api endpoint may go ahead: it returns null to allow it, or a
 * message saying why it is refused. A non-empty jetoken header selects the token path. Otherwise
 * the request is treated as signed with app_key. Either path leaves the matched JE_API_AUTH row in
 * auth, and the later interface-code, version and date checks all read that row. ignoreSign
 * returns before any lookup, and ignoreValidate returns after the credential check.
 */
package com.je.api.util;

import com.je.api.annotion.Api;
import com.je.api.service.JwtManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 对外接口（@Api）调用的校验。调用方的授权在 JE_API_AUTH，其秘钥 AUTH_TOKEN 由 /je/api/api/genToken 生成、doClearToken 清空：
 * <ul>
 * <li>凭证方式（HttpTokenClient）：请求头 jetoken 为秘钥，须能验证（JwtManager）且与授权当前的秘钥相同；</li>
 * <li>KEY、SECRET 方式（HttpMd5Client）：app_key 为授权主键，以秘钥为 secret 按 SignUtil 签名，sign 须相符。</li>
 * </ul>
 * ignoreValidate 为假时再校验授权的接口编码（AUTH_JKBM）、版本（AUTH_SYJKBB）和起止日期（AUTH_QSSJ、AUTH_JZSJ）。
 */
public class ApiUtil {

    /**
     * 校验一次调用，通过时返回 null，否则返回拒绝的原因
     */
    public static String check(HttpServletRequest request, Api api) {
        if (api.ignoreSign()) {
            return null;
        }
        PCDynaServiceTemplate serviceTemplate = SpringContextHolder.getBean("PCDynaServiceTemplate");
        DynaBean auth;
        String token = request.getHeader("jetoken");
        if (StringUtil.isNotEmpty(token)) {
            String id;
            try {
                JwtManager jwtManager = SpringContextHolder.getBean("jwtManager");
                // An exception from verification or from reading the id claim lands in the catch
                // and is reported as an invalid credential.
                id = jwtManager.verfiyJwt(token).get("id").asString();
            } catch (Exception e) {
                return "接口凭证无效!";
            }
            auth = serviceTemplate.selectOneByPk("JE_API_AUTH", id);
            // Comparing against the stored value means a token that still verifies stops working
            // once AUTH_TOKEN is regenerated or cleared.
            if (auth == null || !token.equals(auth.getStr("AUTH_TOKEN"))) {
                return "接口凭证无效或已被清空!";
            }
        } else {
            String appKey = request.getParameter("app_key");
            // An empty app_key skips the lookup and is refused the same way as an unknown key.
            auth = StringUtil.isEmpty(appKey) ? null : serviceTemplate.selectOneByPk("JE_API_AUTH", appKey);
            if (auth == null || StringUtil.isEmpty(auth.getStr("AUTH_TOKEN"))) {
                return "接口未授权或秘钥已被清空!";
            }
            Map<String, String> params = new HashMap<String, String>();
            // Every parameter, sign included, is copied with only its first value. A parameter
            // that arrives with no values becomes an empty string.
            for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
                params.put(entry.getKey(), entry.getValue().length == 0 ? "" : entry.getValue()[0]);
            }
            // Calling equals on the computed sign means a missing sign parameter is refused
            // instead of throwing.
            if (!SignUtil.createSign(params, auth.getStr("AUTH_TOKEN")).equals(request.getParameter("sign"))) {
                return "接口签名错误!";
            }
        }
        if (api.ignoreValidate()) {
            return null;
        }
        // An empty AUTH_JKBM or AUTH_SYJKBB leaves that check open, so a grant with neither set
        // covers every interface name and version.
        if (StringUtil.isNotEmpty(auth.getStr("AUTH_JKBM")) && !api.name().equals(auth.getStr("AUTH_JKBM"))
                || StringUtil.isNotEmpty(auth.getStr("AUTH_SYJKBB")) && !api.version().equals(auth.getStr("AUTH_SYJKBB"))) {
            return "未授权调用接口【" + api.name() + "】" + api.version() + "!";
        }
        String today = DateUtils.formatDate(new Date());
        String start = auth.getStr("AUTH_QSSJ");
        String end = auth.getStr("AUTH_JZSJ");
        // Both bounds compare as strings on their first ten characters, which drops any time part
        // a stored value has. Because compareTo returns 0 on the start and end days themselves,
        // both days count as inside the range.
        if (StringUtil.isNotEmpty(start) && today.compareTo(start.substring(0, Math.min(10, start.length()))) < 0
                || StringUtil.isNotEmpty(end) && today.compareTo(end.substring(0, Math.min(10, end.length()))) > 0) {
            return "接口授权不在有效期内!";
        }
        return null;
    }
}
