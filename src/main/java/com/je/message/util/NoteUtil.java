/*
 * Sends SMS through an HTTP gateway and prepares, checks and explains the texts around that call.
 * A caller runs checkSendText on raw input, passes formatSendText's output to sendNote, and turns
 * a non-positive result into a message with formatSendError. sendNote reads the gateway address
 * and credentials from system variables on every call, and swaps in a company's own account when
 * getCompany finds one. It then posts the form and parses the reply as an integer. Local failures
 * return -3, -100, -101 or -102, and formatSendError explains these alongside the gateway's codes.
 */
package com.je.message.util;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.HttpUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * 短信网关(HTTP)。
 * <p>
 * 网关地址取系统变量 {@value #URL_VAR}，账号密码取 JE_SYS_NOTE_USER / JE_SYS_NOTE_PASSWORD；
 * 指定集团公司时，该公司(JE_SAAS_YH.SY_JTGSID)配置了自己的短信账号则用公司的账号。
 * 以 POST 表单(account、password、mobile、content，UTF-8)提交，网关回应一个整数：
 * 大于0为计费条数，小于等于0为错误代码。
 * </p>
 */
public class NoteUtil {

    private static final Logger logger = LoggerFactory.getLogger(NoteUtil.class);

    /** 系统变量：短信网关地址 */
    public static final String URL_VAR = "JE_SYS_NOTE_URL";
    /** 本进程启动后已发送的短信条数 */
    public static volatile int send_count = 0;

    /** 单条短信字数上限 */
    private static final int MAX_LENGTH = 500;

    /**
     * Single shared instance; the class has no instance fields, so all callers share it without
     * per-call state.
     */
    private static final NoteUtil INSTANCE = new NoteUtil();

    private NoteUtil() {
    }

    public static NoteUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 发送短信
     *
     * @param phoneNumber 手机号码，多个用逗号分隔
     * @param context     已整理(formatSendText)的内容
     * @param jtgsId      集团公司ID，可为空
     * @return 大于0为发送条数，其余为错误代码(见 formatSendError)
     */
    public Integer sendNote(String phoneNumber, String context, String jtgsId) {
        // An empty number list is rejected before any configuration is read, with the same -3 that
        // formatSendError reports as a wrong phone number.
        if (StringUtil.isEmpty(phoneNumber)) {
            return -3;
        }
        // Without a gateway address nothing is sent and -100 is returned, which formatSendError
        // turns into a hint naming the system variable.
        String url = WebUtils.getSysVar(URL_VAR);
        if (StringUtil.isEmpty(url)) {
            return -100;
        }
        String account = WebUtils.getSysVar("JE_SYS_NOTE_USER");
        String password = WebUtils.getSysVar("JE_SYS_NOTE_PASSWORD");
        // The company account replaces the system one only when its JE_SYS_NOTE_USER is non-empty,
        // and its password is then taken as is, so user and password always come from the same
        // source.
        if (StringUtil.isNotEmpty(jtgsId)) {
            // getCompany returns null when the lookup fails, which keeps the system account.
            DynaBean company = getCompany(jtgsId);
            if (company != null && StringUtil.isNotEmpty(company.getStr("JE_SYS_NOTE_USER"))) {
                account = company.getStr("JE_SYS_NOTE_USER");
                password = company.getStr("JE_SYS_NOTE_PASSWORD");
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        // Missing credentials are sent as empty strings so every form field is present.
        params.put("account", StringUtil.getDefaultValue(account, ""));
        params.put("password", StringUtil.getDefaultValue(password, ""));
        // Full-width commas become ASCII commas and all spaces are removed, e.g. "138 0000
        // 0000，139 0000 0000" becomes "13800000000,13900000000".
        params.put("mobile", phoneNumber.replace("，", ",").replace(" ", ""));
        params.put("content", context == null ? "" : context);
        String result;
        // Only runtime exceptions from the post are caught and mapped to -102; the log names the
        // URL but not the credentials.
        try {
            result = HttpUtils.post(url, params);
        } catch (RuntimeException e) {
            logger.error("短信网关[" + url + "]连接失败", e);
            return -102;
        }
        try {
            // The reply is trimmed before parsing, e.g. " 2\n" gives 2; a null or non-numeric
            // reply gives -101.
            return Integer.valueOf(result == null ? "" : result.trim());
        } catch (NumberFormatException e) {
            logger.error("短信网关返回无法识别：" + result);
            return -101;
        }
    }

    /**
     * 整理短信内容：去掉HTML标签，末尾加系统名称签名【JE_SYS_SYSTEM】(内容中已有签名时不加)
     */
    public String formatSendText(String context) {
        if (context == null) {
            return "";
        }
        // <br>, <br/> and <BR /> become newlines before all other tags are stripped, so line
        // breaks survive. Entities are unescaped only after stripping, so an escaped "&lt;b&gt;"
        // ends as the literal text "<b>".
        String text = context.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
        text = HtmlUtils.htmlUnescape(text).trim();
        String sign = WebUtils.getSysVar("JE_SYS_SYSTEM");
        // The signature is added only when one is configured and the text has no 【 yet, e.g. "Hi"
        // with JE_SYS_SYSTEM "Demo" becomes "Hi【Demo】".
        if (StringUtil.isNotEmpty(sign) && text.indexOf('【') < 0) {
            text = text + "【" + sign + "】";
        }
        return text;
    }

    /**
     * 检查短信内容，合法时返回空串，否则返回错误说明
     */
    public String checkSendText(String context) {
        if (StringUtil.isEmpty(context) || context.trim().length() == 0) {
            return "短信内容不能为空!";
        }
        // Length is measured after formatting, so the appended signature counts toward MAX_LENGTH
        // while stripped tags do not.
        String text = formatSendText(context);
        if (text.length() > MAX_LENGTH) {
            return "短信内容不能超过" + MAX_LENGTH + "字!";
        }
        // Brackets are checked on the raw input, not the formatted text, because formatting adds
        // them itself.
        if (context.indexOf('【') >= 0 || context.indexOf('】') >= 0) {
            return "短信内容不能包含【】，签名由系统添加!";
        }
        return "";
    }

    /**
     * 错误代码的说明
     */
    public String formatSendError(Integer code) {
        if (code == null) {
            return "短信发送失败!";
        }
        // -100, -101 and -102 are produced by sendNote itself; any unmatched code, including a
        // positive one, falls to default and shows the number.
        switch (code) {
            case -999:
                return "短信剩余条数不足，请充值后再发送!";
            case -100:
                return "未配置短信网关地址(" + URL_VAR + ")!";
            case -101:
                return "短信网关返回结果无法识别!";
            case -102:
                return "短信网关连接失败!";
            case -1:
                return "短信账号或密码错误!";
            case -2:
                return "短信账号余额不足!";
            case -3:
                return "手机号码错误!";
            case -4:
                return "短信内容含有敏感词!";
            case -5:
                return "短信内容过长!";
            case 0:
                return "短信发送失败!";
            default:
                return "短信发送失败，错误代码：" + code;
        }
    }

    private DynaBean getCompany(String jtgsId) {
        try {
            PCDynaServiceTemplate serviceTemplate = SpringContextHolder.getBean(PCDynaServiceTemplate.class);
            // Takes the JE_SAAS_YH row whose SY_JTGSID matches the bound parameter; a runtime
            // failure is logged as a warning and yields null, so sending continues with the system
            // account.
            return serviceTemplate.selectOne("JE_SAAS_YH", " AND SY_JTGSID=?", new Object[]{jtgsId});
        } catch (RuntimeException e) {
            logger.warn("读取集团公司[" + jtgsId + "]的短信账号失败：" + e.getMessage());
            return null;
        }
    }
}
