/*
 * Stand-in for com.alipay.config.AlipayConfig of Alipay's merchant integration kit (the settings
 * class a merchant fills in), holding only the members this project reads. The settings are read
 * from the platform's system variables by init().
 */
package com.alipay.config;

import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;

/**
 * Alipay settings, as static fields. {@link #init()} fills them from the system variables
 * ZFB_PARTNER, ZFB_SELLER_ID, ZFB_KEY (MD5 key), ZFB_PRIVATE_KEY (the merchant's RSA private key,
 * PKCS#8, Base64) and ZFB_PUBLIC_KEY (Alipay's RSA public key, Base64).
 */
public class AlipayConfig {

    /** stays false: callers call init() before each use, so that changed system variables take effect */
    public static boolean init = false;

    /** the merchant's partner id (2088...) */
    public static String partner = "";

    /** the seller's Alipay account id; the same as the partner id unless set */
    public static String seller_id = "";

    /** the MD5 signing key */
    public static String key = "";

    /** the merchant's RSA private key (PKCS#8, Base64) */
    public static String private_key = "";

    /** Alipay's RSA public key (Base64), to check notifications signed with RSA */
    public static String alipay_public_key = "";

    /** how requests are signed: MD5 or RSA */
    public static String sign_type = "MD5";

    /** the interface called: instant payment on the web */
    public static String service = "create_direct_pay_by_user";

    /** the payment type: 1 = buying goods */
    public static String payment_type = "1";

    /** the character set of requests */
    public static String input_charset = "utf-8";

    /** anti-phishing timestamp; empty when not used */
    public static String anti_phishing_key = "";

    /** the buyer's IP address checked by Alipay; empty when not used */
    public static String exter_invoke_ip = "";

    /** Alipay's gateway */
    public static String gateway = "https://mapi.alipay.com/gateway.do?";

    private AlipayConfig() {
    }

    /**
     * Reads the settings from the system variables.
     */
    public static synchronized void init() {
        partner = value("ZFB_PARTNER");
        String sellerId = value("ZFB_SELLER_ID");
        seller_id = StringUtil.isNotEmpty(sellerId) ? sellerId : partner;
        key = value("ZFB_KEY");
        private_key = value("ZFB_PRIVATE_KEY");
        alipay_public_key = value("ZFB_PUBLIC_KEY");
        sign_type = StringUtil.isNotEmpty(key) ? "MD5" : "RSA";
    }

    private static String value(String name) {
        String value = WebUtils.getSysVar(name);
        return value == null ? "" : value.trim();
    }
}
