/*
 * Stand-in for com.alipay.util.AlipayCore of Alipay's merchant integration kit: the parameter
 * handling shared by the request builder and the notification check, holding only the members this
 * project (and the other com.alipay stand-ins) call.
 */
package com.alipay.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alipay.config.AlipayConfig;

/**
 * Parameter handling for Alipay requests and notifications.
 */
public class AlipayCore {

    private AlipayCore() {
    }

    /**
     * The parameters without empty values and without sign and sign_type: what is signed.
     */
    public static Map<String, String> paraFilter(Map<String, String> params) {
        Map<String, String> result = new HashMap<String, String>();
        if (params == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (value == null || value.isEmpty()
                    || "sign".equalsIgnoreCase(entry.getKey()) || "sign_type".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /**
     * The parameters as "k1=v1&amp;k2=v2...", ordered by name.
     */
    public static String createLinkString(Map<String, String> params) {
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                text.append('&');
            }
            text.append(keys.get(i)).append('=').append(params.get(keys.get(i)));
        }
        return text.toString();
    }

    /**
     * The order text of a mobile (app) payment, to be signed with RSA and handed to the app.
     *
     * @param subject    the goods name
     * @param body       the goods description
     * @param price      the amount in yuan
     * @param outTradeNo the merchant's order number
     * @param notifyUrl  where Alipay posts the result
     * @param returnUrl  where the buyer is sent after paying
     */
    public static String getOrderInfo(String subject, String body, String price, String outTradeNo,
                                      String notifyUrl, String returnUrl) {
        StringBuilder info = new StringBuilder();
        info.append("partner=\"").append(AlipayConfig.partner).append('"');
        info.append("&seller_id=\"").append(AlipayConfig.seller_id).append('"');
        info.append("&out_trade_no=\"").append(outTradeNo).append('"');
        info.append("&subject=\"").append(subject).append('"');
        info.append("&body=\"").append(body).append('"');
        info.append("&total_fee=\"").append(price).append('"');
        info.append("&notify_url=\"").append(notifyUrl).append('"');
        info.append("&service=\"mobile.securitypay.pay\"");
        info.append("&payment_type=\"").append(AlipayConfig.payment_type).append('"');
        info.append("&_input_charset=\"").append(AlipayConfig.input_charset).append('"');
        info.append("&it_b_pay=\"30m\"");
        info.append("&return_url=\"").append(returnUrl).append('"');
        return info.toString();
    }
}
