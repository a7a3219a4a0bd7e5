package com.je.shoppingmall.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * 商城订单服务：订单（JE_PAY_ORDER、JE_PAY_ORDERITEM）的生成、价格方案、支付（余额、微信、支付宝）、
 * 回调、取消，以及购买、安装记录
 */
public interface BillService {

    /**
     * 按主键取订单
     */
    DynaBean getOrderInfoById(String orderId);

    /**
     * 订单明细
     */
    List<DynaBean> queryOrderItems(String orderId);

    /**
     * 按订单编号取订单明细
     */
    List<DynaBean> queryOrderItemsByNO(String orderNo);

    /**
     * 订单的支付明细（JE_PAY_PAYMENT）
     */
    List<DynaBean> queryPaymentDetailById(String orderId);

    /**
     * 支持的支付方式（每条含 payTypeCode）
     */
    List<DynaBean> queryPayType();

    /**
     * 人员限额产品的价格方案（每条含 schemeId）
     */
    List<DynaBean> generatePersonSheme(DynaBean productModel, int limitNumbersInput);

    /**
     * 用户、服务版本产品的价格方案（每条含 schemeId）
     */
    List<DynaBean> generateOfficialScheme(DynaBean productModel);

    /**
     * 设置部分人员限额价格方案不可选
     */
    void disableSomeMenupSheme(List<DynaBean> schemeModels, double refundAmount);

    /**
     * 当前租户到期扩容时回退的金额
     */
    double getRefundAmount();

    /**
     * 该产品是否可以下单（没有正在支付的订单）
     */
    boolean isOrderPayed(DynaBean productModel);

    /**
     * 保存订单，返回订单主键
     */
    String saveOrderInfo(DynaBean pageModel);

    /**
     * 修改待支付的订单
     */
    void updateOrderInfo(DynaBean pageModel);

    /**
     * 支付前校验账户
     */
    void payBefore(DynaBean orderModel);

    /**
     * 校验订单，通过时为 "100"，否则为错误编码
     */
    String checkOrder(DynaBean orderModel, List<DynaBean> orderItems);

    /**
     * 订单是否已支付超时
     */
    boolean checkOrderTimeout(DynaBean orderModel);

    /**
     * 取消订单
     */
    void cancelOrder(DynaBean orderModel);

    /**
     * 已超时的待支付订单
     */
    List<DynaBean> queryTimeoutOrder();

    /**
     * 余额全额支付订单
     */
    void payTheOrderByBalance(DynaBean orderModel);

    /**
     * 余额部分支付订单
     */
    void partialPayByBalance(DynaBean orderModel);

    /**
     * 微信扫码支付，返回二维码图片路径
     */
    String payByWeChat(DynaBean orderModel);

    /**
     * 支付宝支付，返回提交到支付宝的请求页面
     */
    String payByAli(DynaBean orderModel);

    /**
     * 微信支付结果回调，返回应答微信的 XML
     */
    String payTheOrderByWechatCallback(Document doc);

    /**
     * 支付宝支付结果回调，返回应答支付宝的 success 或 fail
     */
    String payTheOrderByAliCallback(Map requestParams);

    /**
     * 时长单位换算：1 个 unitCode 单位折合多少个 targetUnitCode 单位（单位编码：1 年、2 月、5 日）
     */
    double convertUnits(String targetUnitCode, String unitCode);

    /**
     * 生成订单编号
     */
    String generateOrderSerialNo();

    /**
     * 生成支付（收益）编号
     */
    String generatePaymentNo();

    /**
     * 为订单明细生成购买记录（JE_PURCHASE_RECORD）
     */
    void insertPurchaseRecord(DynaBean orderItem);

    /**
     * 订单明细是否已有安装记录
     */
    boolean checkExistInstallRecord(String productId, String orderId, String orderItemId);

    /**
     * 保存安装记录
     */
    void saveInstallRecord(String productId, String orderId, String orderItemId);

    /**
     * 更新采购次数
     */
    void updatePurchaseNum(DynaBean orderModel);
}
