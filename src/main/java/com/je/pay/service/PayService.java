package com.je.pay.service;

import com.je.core.util.bean.DynaBean;

import net.sf.json.JSONObject;

/**
 * Creates orders, prepares channel payment data, and marks orders paid. The beanName and method
 * given to payOrder name a Spring bean method that payCallback later invokes with the order.
 */
public interface PayService {


    /**
     * 生成订单
     *
     * @param cpId     id
     * @param cpMc     名称
     * @param cpBh     编号
     * @param khMc     客户名称
     * @param khId     客户id
     * @param money    金额
     * @param yhqCode  优惠券
     * @param beanName 不为空则会调用回调方法
     * @param method   回调方法
     * @return
     */
    DynaBean payOrder(String payType, String payZffs, String ywfl, String cpMc, String cpBh, String cpId,
                      String khMc, String khId, double money, String timeType, int times, String yhqCode, String beanName, String method);

    /**
     * 生成支付二维码
     *
     * @param order 订单
     * @return
     */
    JSONObject doCreatePay(DynaBean order);

    /**
     * 支付成功回调
     *
     * @param order
     */
    void payCallback(DynaBean order);
}
