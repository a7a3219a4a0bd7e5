/*
 * Builds a WeChat Pay unified-order request from a sorted parameter map and renders it as signed
 * XML. The protected constructor fills the common fields from system variables under a prefix, the
 * caller's order data, a random nonce and this host's address. The public constructors add PC
 * fields, and subclasses add their own through setParam. toString walks the map in key order,
 * writes each non-empty entry as a CDATA element, and appends an MD5 signature over those same
 * entries plus the key.
 */
package com.je.pay.vo;

import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 微信支付统一下单请求（https://api.mch.weixin.qq.com/pay/unifiedorder）。
 * <p>
 * 商户号、应用ID与签名密钥取自系统变量 WX_PAY_PC_APPID、WX_PAY_PC_MCHID、WX_PAY_PC_KEY；
 * {@link #toString()} 给出带 MD5 签名的请求 XML。
 */
public class Pay {

    /** PC 扫码支付 */
    private static final String PAY_TYPE_PC = "PC";
    /** 微信的扫码支付交易类型 */
    private static final String TRADE_TYPE_NATIVE = "NATIVE";

    /** 请求参数（按参数名排序，签名按此顺序） */
    private final SortedMap<String, String> params = new TreeMap<String, String>();
    /** 签名密钥（不随请求发送） */
    private final String key;

    /**
     * PC 扫码支付
     *
     * @param outTradeNo 商户订单号
     * @param productId  商品ID（订单主键）
     * @param body       商品描述
     * @param totalFee   金额（分）
     * @param notifyUrl  支付结果通知地址
     */
    public Pay(String outTradeNo, String productId, String body, int totalFee, String notifyUrl) {
        // Delegates with a null timeExpire and type "PC"; the next constructor maps "PC" to
        // NATIVE, and time_expire fails the emptiness check, so it stays out of both the XML and
        // the signature.
        this(outTradeNo, productId, body, totalFee, null, notifyUrl, PAY_TYPE_PC);
    }

    /**
     * @param outTradeNo 商户订单号
     * @param productId  商品ID
     * @param body       商品描述
     * @param totalFee   金额（分）
     * @param timeExpire 订单失效时间（yyyyMMddHHmmss），可为空
     * @param notifyUrl  支付结果通知地址
     * @param payType    支付方式：PC 为扫码支付（NATIVE），其它按微信的交易类型原样传递
     */
    public Pay(String outTradeNo, String productId, String body, int totalFee, String timeExpire, String notifyUrl, String payType) {
        // Maps "PC" to NATIVE and passes any other payType through unchanged, e.g. "JSAPI" stays
        // "JSAPI".
        this("WX_PAY_PC", PAY_TYPE_PC.equals(payType) ? TRADE_TYPE_NATIVE : payType, outTradeNo, body, totalFee, notifyUrl);
        params.put("product_id", productId);
        params.put("time_expire", timeExpire);
    }

    /**
     * @param settingPrefix 系统变量前缀，取 前缀_APPID、前缀_MCHID、前缀_KEY
     * @param tradeType     微信的交易类型
     */
    protected Pay(String settingPrefix, String tradeType, String outTradeNo, String body, int totalFee, String notifyUrl) {
        // The key is read first and kept outside params, so it enters only the signature string
        // and never the XML.
        this.key = StringUtil.getDefaultValue(WebUtils.getSysVar(settingPrefix + "_KEY"), "");
        params.put("appid", WebUtils.getSysVar(settingPrefix + "_APPID"));
        params.put("mch_id", WebUtils.getSysVar(settingPrefix + "_MCHID"));
        // 32 hex characters from a random UUID with the dashes removed; it is fixed for the
        // object's life, so every toString call signs the same nonce.
        params.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        params.put("body", body);
        params.put("out_trade_no", outTradeNo);
        // Sent as the decimal string of the int, e.g. 150 becomes "150"; no range check is made.
        params.put("total_fee", String.valueOf(totalFee));
        params.put("spbill_create_ip", localIp());
        params.put("notify_url", notifyUrl);
        params.put("trade_type", tradeType);
    }

    /** 设置请求参数（空值不发送） */
    protected void setParam(String name, String value) {
        // Replaces any existing value for the name; the map is sorted, so the order of calls does
        // not change the output.
        params.put(name, value);
    }

    /** 取得请求参数 */
    protected String getParam(String name) {
        return params.get(name);
    }

    /**
     * 签名：非空参数按参数名排序拼成 k1=v1&amp;k2=v2...&amp;key=密钥，MD5 后转大写
     */
    private String sign() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Skips entries that fail the emptiness check, and any entry named sign, so the
            // signature never covers itself.
            if (StringUtil.isNotEmpty(entry.getValue()) && !"sign".equals(entry.getKey())) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        // The key goes last, after the sorted pairs; e.g. {appid=A, body=B} with key K gives
        // "appid=A&body=B&key=K", which is then hashed as UTF-8 bytes to uppercase MD5 hex.
        text.append("key=").append(key);
        return DigestUtils.md5Hex(text.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private static String localIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Falls back to the loopback address when the local host cannot be resolved.
            return "127.0.0.1";
        }
    }

    /**
     * 带签名的请求 XML
     */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (StringUtil.isNotEmpty(entry.getValue())) {
                appendElement(xml, entry.getKey(), entry.getValue());
            }
        }
        // The signature is computed at render time and appended after all the sorted elements.
        appendElement(xml, "sign", sign());
        return xml.append("</xml>").toString();
    }

    private static void appendElement(StringBuilder xml, String name, String value) {
        // Splits any "]]>" in the value across two CDATA sections so the section cannot close
        // early; "a]]>b" is written as "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
        xml.append('<').append(name).append("><![CDATA[")
                .append(value.replace("]]>", "]]]]><![CDATA[>"))
                .append("]]></").append(name).append('>');
    }
}
