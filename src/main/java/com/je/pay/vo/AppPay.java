package com.je.pay.vo;

import com.je.core.util.WebUtils;

/**
 * 微信 APP 支付的统一下单请求。
 * <p>
 * 应用ID、商户号与签名密钥取自系统变量 WX_PAY_APP_APPID、WX_PAY_APP_MCHID、WX_PAY_APP_KEY；
 * 支付结果通知到本系统的订单回调（/je/pay/payOrder/payCallBack）。
 */
public class AppPay extends Pay {

    /**
     * @param outTradeNo 商户订单号
     * @param orderId    订单主键（附加数据，通知时原样返回）
     * @param body       商品描述
     * @param totalFee   金额（分）
     */
    public AppPay(String outTradeNo, String orderId, String body, int totalFee) {
        // Uses the WX_PAY_APP_* variables and trade type APP. The notify URL is built from
        // ZFB_PC_SYS_URL when the order is created.
        super("WX_PAY_APP", "APP", outTradeNo, body, totalFee,
                "http://" + WebUtils.getSysVar("ZFB_PC_SYS_URL") + "/je/pay/payOrder/payCallBack");
        // orderId goes into attach. A null or empty value is left out of both the XML and the
        // signature.
        setParam("attach", orderId);
    }

    /** 应用ID */
    public String getAppId() {
        // These getters read back the request parameters, so they return exactly what gets signed.
        return getParam("appid");
    }

    /** 商户号 */
    public String getMch_id() {
        return getParam("mch_id");
    }

    /** 随机字符串 */
    public String getNonce_str() {
        return getParam("nonce_str");
    }
}
