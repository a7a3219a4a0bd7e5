/*
 * Runs the mall's order lifecycle on top of database tables, with no shared instance state except
 * the TransactionTemplate built after injection. Price strategies become priced schemes, a chosen
 * scheme becomes an order with one item, and payBefore binds an account and moves the order to
 * paying. From there the order is paid entirely from balance, or partly from balance with the rest
 * sent to WeChat Pay or Alipay. The gateway's asynchronous notification then claims the payment
 * detail and completes the order. Each status change is conditioned on the status just read, so
 * concurrent payment, notification and cancellation cannot both succeed, and fulfillment runs in
 * the same transaction as the final status change.
 */
package com.je.shoppingmall.service;

import com.alipay.config.AlipayConfig;
import com.alipay.util.AlipayNotify;
import com.alipay.util.AlipaySubmit;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.FileOperate;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.QRCodeEntity;
import com.je.core.util.QRCodeUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.message.service.DwrManager;
import com.je.pay.WxPayNotify;
import com.je.pay.vo.Pay;
import com.je.rbac.model.EndUser;
import com.je.shoppingmall.constants.ShoppingContantVars;
import com.je.shoppingmall.exception.AccountException;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 商城订单服务。
 * <ul>
 * <li>订单 JE_PAY_ORDER 与明细 JE_PAY_ORDERITEM：订单的原价 ORDER_TOTALFEE 是明细原价 ORDERITEM_SALEPRICE 之和，
 * 应付 ORDER_PAYMENT 是明细应付 ORDERITEM_PAYMENT（折后价减去回退金额 ORDERITEM_REFOUND）之和；</li>
 * <li>订单状态：10 待支付 →（支付前校验账户）20 支付中 → 30 已支付；余额先付一部分时 20 → 50 部分支付 → 30；
 * 10、20、50 可取消为 40（50 时解冻已冻结的余额）；每次状态变化都以“原状态”为条件更新，并发的支付、回调、取消只有一个生效；</li>
 * <li>支付明细 JE_PAY_PAYMENT：每笔付款一条（PAYMENT_FROM 1 余额、2 微信、3 支付宝，兑换码为 4），
 * 状态 20 处理中、10 成功、30 失败；付给微信、支付宝的商户订单号是支付明细的编号 PAYMENT_NO；</li>
 * <li>支付完成后按明细生成购买记录 JE_PURCHASE_RECORD、安装记录 JE_INSTALL_RECORD 并为租户安装产品。</li>
 * </ul>
 * 微信、支付宝是外部服务：统一下单请求发往它们，本机无法连通时在那里结束（支付明细置为失败并抛出异常）。
 */
@Service
public class BillServiceImpl implements BillService {

    private static final Logger log = LoggerFactory.getLogger(BillServiceImpl.class);

    /** 待支付、支付中订单的支付时限（分钟），与发给支付渠道的订单失效时间一致 */
    static final int ORDER_TIMEOUT_MINUTES = 30;

    /** 支付明细的付款来源 */
    static final String PAYMENT_FROM_BALANCE = "1";
    static final String PAYMENT_FROM_WECHAT = "2";
    static final String PAYMENT_FROM_ALIPAY = "3";

    /**
     * Endpoint that payByWeChat posts the signed XML of a Pay object to; the XML reply is parsed
     * with parseXml and must carry a code_url for the QR code.
     */
    private static final String WECHAT_UNIFIED_ORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    /**
     * Reply bodies for WeChat notifications; payTheOrderByWechatCallback returns the success body
     * only when completeGatewayPayment returns true and the failure body on every rejected check.
     */
    private static final String WECHAT_SUCCESS = "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>";
    private static final String WECHAT_FAIL = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>";
    /**
     * Plain-text reply bodies for Alipay notifications, chosen the same way as the WeChat ones in
     * payTheOrderByAliCallback.
     */
    private static final String ALIPAY_SUCCESS = "success";
    private static final String ALIPAY_FAIL = "fail";

    /** 账户启用状态（AccountService.initAccount） */
    private static final String ACCOUNT_STATUS_ENABLED = "20";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private ProductService productService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private DwrManager dwrManager;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Null until initTransactionTemplate runs; every multi-step write below goes through it, so a
     * runtime exception thrown inside a callback rolls back all of that callback's inserts and
     * updates together.
     */
    private TransactionTemplate transactionTemplate;

    /**
     * Runs after field injection, so transactionManager is already set when the template is built.
     */
    @PostConstruct
    public void initTransactionTemplate() {
        transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /* ------------------------------------------------------------------ 查询 */

    /**
     * 按主键取订单；订单不存在，或登录用户属于另一个租户（SYSTEM 租户除外）时抛出异常
     */
    @Override
    public DynaBean getOrderInfoById(String orderId) {
        if (StringUtil.isEmpty(orderId)) {
            throw new PlatformException("订单主键必填", PlatformExceptionEnum.MISS_EXPECTED_PARAMETER);
        }
        DynaBean order = serviceTemplate.selectOneByPk("JE_PAY_ORDER", orderId);
        if (order == null) {
            throw new PlatformException("订单不存在", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{orderId});
        }
        // With no logged-in user, or a user without a tenant, currentTenantId returns an empty
        // string and the tenant check below is skipped; the SYSTEM tenant may read any order.
        String zhId = currentTenantId();
        if (StringUtil.isNotEmpty(zhId) && !"SYSTEM".equals(zhId) && !zhId.equals(order.getStr("JE_SAAS_YH_ID"))) {
            throw new PlatformException("无权查看其它租户的订单", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{orderId});
        }
        return order;
    }

    @Override
    public List<DynaBean> queryOrderItems(String orderId) {
        // Items come back in creation order; fulfillOrder, orderSubject and updatePurchaseNum all
        // read the items through this query, so they see what is stored, not what a caller holds.
        return serviceTemplate.selectList("JE_PAY_ORDERITEM", " AND JE_PAY_ORDER_ID = ? ORDER BY SY_CREATETIME", new Object[]{orderId}, null);
    }

    @Override
    public List<DynaBean> queryOrderItemsByNO(String orderNo) {
        return serviceTemplate.selectList("JE_PAY_ORDERITEM", " AND ORDERITEM_ORDERNO = ? ORDER BY SY_CREATETIME", new Object[]{orderNo}, null);
    }

    @Override
    public List<DynaBean> queryPaymentDetailById(String orderId) {
        // All details of the order, whatever their status or source; completeGatewayPayment
        // filters this list to the successful ones and sums them against the amount owed.
        return serviceTemplate.selectList("JE_PAY_PAYMENT", " AND JE_PAY_ORDER_ID = ? ORDER BY PAYMENT_ADDTIME", new Object[]{orderId}, null);
    }

    /**
     * 余额支付总是可用；微信支付在设置了商户（WX_PAY_PC_APPID、WX_PAY_PC_MCHID）时可用，支付宝在设置了合作者（ZFB_PARTNER）时可用
     */
    @Override
    public List<DynaBean> queryPayType() {
        // Balance payment is always listed first, followed by WeChat and then Alipay when their
        // system variables are set, so the list has between one and three entries.
        List<DynaBean> payTypes = new ArrayList<DynaBean>();
        payTypes.add(payType(ShoppingContantVars.PAY_TYPE_CODE_01, ShoppingContantVars.PAY_TYPE_NAME_01));
        if (StringUtil.isNotEmpty(WebUtils.getSysVar("WX_PAY_PC_APPID")) && StringUtil.isNotEmpty(WebUtils.getSysVar("WX_PAY_PC_MCHID"))) {
            payTypes.add(payType(ShoppingContantVars.PAY_TYPE_CODE_02, "微信支付"));
        }
        if (StringUtil.isNotEmpty(WebUtils.getSysVar("ZFB_PARTNER"))) {
            payTypes.add(payType(ShoppingContantVars.PAY_TYPE_CODE_03, "支付宝支付"));
        }
        return payTypes;
    }

    private static DynaBean payType(String code, String name) {
        DynaBean payType = new DynaBean();
        payType.setStr("payTypeCode", code);
        payType.setStr("payTypeName", name);
        return payType;
    }

    /* ------------------------------------------------------------------ 价格方案 */

    /**
     * 人数区间含 limitNumbersInput 的人员限额价格策略，每条按 产品单价 × 时长（换算为产品计价单位）× 人数 计价，再乘以折扣系数
     */
    @Override
    public List<DynaBean> generatePersonSheme(DynaBean productModel, int limitNumbersInput) {
        List<DynaBean> schemes = new ArrayList<DynaBean>();
        // Each strategy from queryPeopleDiscount becomes one scheme priced for limitNumbersInput
        // people.
        for (DynaBean stragegy : productService.queryPeopleDiscount(limitNumbersInput)) {
            schemes.add(buildScheme(productModel, stragegy, limitNumbersInput));
        }
        return schemes;
    }

    /**
     * 产品的时长价格策略，每条按 产品单价 × 时长（换算为产品计价单位）计价，再乘以折扣系数
     */
    @Override
    public List<DynaBean> generateOfficialScheme(DynaBean productModel) {
        List<DynaBean> schemes = new ArrayList<DynaBean>();
        for (DynaBean stragegy : productService.queryProductDiscount(productModel)) {
            // Passing 0 people makes buildScheme skip the people multiplier, so these schemes are
            // priced by time length alone.
            schemes.add(buildScheme(productModel, stragegy, 0));
        }
        return schemes;
    }

    /**
     * 方案：schemeId、schemeName、timeLength、unitCode、unitName、coefficient、limitNumbers、unitPrice、
     * originalPrice（原价）、discountPrice（折后价）、sku、disabled
     *
     * @param limitNumbers 人数，0 表示不按人数计价
     */
    private DynaBean buildScheme(DynaBean product, DynaBean stragegy, int limitNumbers) {
        // A strategy with no time length prices at 0, and a missing coefficient counts as 1,
        // meaning no discount.
        int timeLength = stragegy.getInt("TIME_LENGTH", 0);
        String unitCode = stragegy.getStr("UNIT_CODE");
        String unitName = StringUtil.getDefaultValue(stragegy.getStr("UNIT_NAME"), unitName(unitCode));
        double coefficient = stragegy.getDouble("COEFFICIENT", 1D);
        double unitPrice = product.getDouble("CP_MONEY", 0D);
        // Price is product unit price times the number of product units in one strategy unit times
        // the strategy length. Example: a product priced 100 per month and a 1-year strategy give
        // convertUnits(month, year) = 12, so 12 × 1 × 100 = 1200; for 10 people this becomes
        // 12000.
        BigDecimal price = BigDecimal.valueOf(convertUnits(product.getStr("CP_UNIT_CODE"), unitCode))
                .multiply(BigDecimal.valueOf(timeLength)).multiply(BigDecimal.valueOf(unitPrice));
        if (limitNumbers > 0) {
            price = price.multiply(BigDecimal.valueOf(limitNumbers));
        }
        DynaBean scheme = new DynaBean();
        scheme.setStr("schemeId", stragegy.getStr("JE_PRICE_STRAGEGY_ID"));
        // Without a strategy name the scheme name is the length followed by the unit name, for
        // example 3 and the month name.
        scheme.setStr("schemeName", StringUtil.getDefaultValue(stragegy.getStr("STRAGEGY_NAME"), timeLength + unitName));
        scheme.setInt("timeLength", timeLength);
        scheme.setStr("unitCode", unitCode);
        scheme.setStr("unitName", unitName);
        scheme.setDouble("coefficient", coefficient);
        scheme.setInt("limitNumbers", limitNumbers);
        scheme.setDouble("unitPrice", unitPrice);
        // Both prices are rounded half up to cents, but the discount price is computed from the
        // unrounded price; with coefficient 0.8, 1200 gives 960.00.
        scheme.setDouble("originalPrice", money(price));
        scheme.setDouble("discountPrice", money(price.multiply(BigDecimal.valueOf(coefficient))));
        scheme.setStr("sku", sku(product.getStr("CP_MC"), limitNumbers, timeLength, unitName));
        // Every scheme starts selectable; only disableSomeMenupSheme turns it off when an
        // extension refund exceeds the price.
        scheme.setStr("disabled", "false");
        return scheme;
    }

    /**
     * 折后价低于回退金额的方案不可选（disabled=true）；每个方案写上回退金额 refundAmount 与回退后应付的 payAmount
     */
    @Override
    public void disableSomeMenupSheme(List<DynaBean> schemeModels, double refundAmount) {
        for (DynaBean scheme : schemeModels) {
            double discountPrice = scheme.getDouble("discountPrice", 0D);
            // A price equal to the refund stays selectable with payAmount 0. Example:
            // discountPrice 960 and refund 120.5 give payAmount 839.50; discountPrice 500 and
            // refund 620.5 give disabled and payAmount 0.
            boolean disabled = discountPrice < refundAmount;
            scheme.setStr("disabled", String.valueOf(disabled));
            scheme.setDouble("refundAmount", refundAmount);
            scheme.setDouble("payAmount", disabled ? 0D : money(BigDecimal.valueOf(discountPrice).subtract(BigDecimal.valueOf(refundAmount))));
        }
    }

    /**
     * 当前租户在扩容期内再次扩容时回退的金额：最近一次购买人员扩展产品（非兑换码）所付金额 × 剩余天数 / 所购天数
     */
    @Override
    public double getRefundAmount() {
        DynaBean person = productService.getPersonExtendProduct();
        String productId = person.getStr("JE_SAAS_CP_ID");
        String tenantId = currentTenantId();
        // No refund when there is no person extension product, no current tenant, or
        // checkTenantExpiration reports false.
        if (StringUtil.isEmpty(productId) || StringUtil.isEmpty(tenantId) || !productService.checkTenantExpiration()) {
            return 0D;
        }
        // Takes the newest purchase record of the first record type for this tenant and product,
        // which is the record insertPurchaseRecord writes when an order is delivered.
        DynaBean record = serviceTemplate.selectOne("JE_PURCHASE_RECORD",
                " AND JE_SAAS_YH_ID = ? AND JE_SAAS_CP_ID = ? AND RECORD_TYPE_CODE = ? ORDER BY RECORD_TIME DESC",
                new Object[]{tenantId, productId, ShoppingContantVars.PURCHASE_RECORD_TYPE_CODE_01});
        // A record paid with pay type 40 never earns a refund.
        if (record == null || ShoppingContantVars.ORDER_PAY_TYPE_CODE_40.equals(record.getStr("RECORD_PAYTYPE_CODE"))) {
            return 0D;
        }
        // Bought days are the record's length converted to days: convertUnits(days, year) is 365,
        // so a 1-year record gives 365 and a 3-month record gives 90. A zero length or zero days
        // returns 0, which also avoids dividing by zero below.
        long boughtDays = Math.round(convertUnits(ShoppingContantVars.TIME_LEGNTH_UNIT_DAYS, record.getStr("RECORD_SCDW"))
                * record.getInt("RECORD_TIMELENGTH", 0));
        if (boughtDays <= 0) {
            return 0D;
        }
        Object remain = productService.getCurrentPropductExpireInfo(person).get("remainDays");
        // Remaining days are clamped between 0 and the bought days; a missing or non-numeric
        // remainDays counts as 0, so the refund never exceeds what was paid.
        long remainDays = Math.min(boughtDays, Math.max(0, remain instanceof Number ? ((Number) remain).longValue() : 0L));
        // Refund is the amount paid prorated by remaining days, divided at 10 decimal places and
        // then rounded to cents. Example: 1200 paid for 365 days with 73 days left gives 1200 × 73
        // / 365 = 240.00.
        return money(BigDecimal.valueOf(record.getDouble("RECORD_PURCHASE_AMOUNT", 0D)).multiply(BigDecimal.valueOf(remainDays))
                .divide(BigDecimal.valueOf(boughtDays), 10, RoundingMode.HALF_UP));
    }

    /* ------------------------------------------------------------------ 下单 */

    /**
     * 当前租户没有该产品的未完成订单（待支付、支付中且未超时，或部分支付）时为 true
     */
    @Override
    public boolean isOrderPayed(DynaBean productModel) {
        String tenantId = currentTenantId();
        // Counts this tenant's orders containing the product that are pending or paying and
        // created after the timeout cutoff, or partly paid at any age; pending and paying orders
        // older than the cutoff are treated as expired and do not block a new order.
        long count = serviceTemplate.selectCount("JE_PAY_ORDER",
                " AND JE_SAAS_YH_ID = ? AND ((ORDER_STATUS_CODE IN (?,?) AND ORDER_CREATETIME > ?) OR ORDER_STATUS_CODE = ?)"
                        + " AND JE_PAY_ORDER_ID IN (SELECT JE_PAY_ORDER_ID FROM JE_PAY_ORDERITEM WHERE JE_SAAS_CP_ID = ?)",
                new Object[]{tenantId, ShoppingContantVars.ORDER_STATUS_CODE_10, ShoppingContantVars.ORDER_STATUS_CODE_20, timeoutCutoff(),
                        ShoppingContantVars.ORDER_STATUS_CODE_50, productModel.getStr("JE_SAAS_CP_ID")});
        return count == 0;
    }

    /**
     * pageModel：JE_SAAS_CP_ID、schemeId、payTypeCode、payTypeName、limitNumbersInput、isInvoiceNeed、billType、billStatus、useBalance
     */
    @Override
    public String saveOrderInfo(final DynaBean pageModel) {
        // Ordering requires a tenant; a user without one is rejected before any lookup.
        final String tenantId = currentTenantId();
        if (StringUtil.isEmpty(tenantId)) {
            throw new PlatformException("当前用户不属于任何租户，不能下单", PlatformExceptionEnum.JE_SAAS_USER_ERROR);
        }
        final DynaBean product = productService.queryProductById(pageModel.getStr("JE_SAAS_CP_ID"));
        // An empty account key makes findAccount look up the tenant's account, and it may open one
        // for a tenant administrator; that happens before and outside the order transaction.
        final DynaBean account = findAccount(tenantId, "");
        return transactionTemplate.execute(new TransactionCallback<String>() {
            @Override
            public String doInTransaction(TransactionStatus status) {
                String orderNo = generateOrderSerialNo();
                List<DynaBean> items = new ArrayList<DynaBean>();
                // This path always creates exactly one item, so ORDER_ITEMNUM is 1.
                items.add(buildOrderItem(product, pageModel, orderNo));
                DynaBean tenantProduct = productService.getTenantAndProduct(product.getStr("JE_SAAS_CP_ID"), tenantId);
                // The order counts as a renewal when the tenant already has this product in the
                // installed state.
                boolean renew = tenantProduct != null && ShoppingContantVars.INSTALL_CODE_1.equals(tenantProduct.getStr("CPYH_AZZT_CODE"));
                String billType = StringUtil.getDefaultValue(pageModel.getStr("billType"), ShoppingContantVars.BILL_TYPE_CODE_01);
                // Callers may pass a starting status; without one the order starts as pending.
                String billStatus = StringUtil.getDefaultValue(pageModel.getStr("billStatus"), ShoppingContantVars.ORDER_STATUS_CODE_10);

                DynaBean order = new DynaBean("JE_PAY_ORDER", true);
                order.set("ORDER_NO", orderNo);
                order.set("JE_PAY_ACCOUNT_ID", account == null ? "" : account.getStr("JE_PAY_ACCOUNT_ID"));
                order.set("JE_SAAS_YH_ID", tenantId);
                order.set("ORDER_TYPE_CODE", billType);
                order.set("ORDER_TYPE_NAME", ShoppingContantVars.BILL_TYPE_CODE_01.equals(billType) ? ShoppingContantVars.BILL_TYPE_NAME_01 : billType);
                order.set("ORDER_STATUS_CODE", billStatus);
                order.set("ORDER_STATUS_NAME", orderStatusName(billStatus));
                // Version starts at 1; updateOrderInfo and changeOrderStatus each write the next
                // version.
                order.set("ORDER_VERSION", 1);
                order.set("ORDER_CLASSIFY_CODE", renew ? ShoppingContantVars.ORDER_CLASSIFY_CODE_20 : ShoppingContantVars.ORDER_CLASSIFY_CODE_10);
                order.set("ORDER_CLASSIFY_NAME", renew ? ShoppingContantVars.ORDER_CLASSIFY_NAME_20 : ShoppingContantVars.ORDER_CLASSIFY_NAME_10);
                order.set("ORDER_CREATETIME", DateUtils.formatDateTime(new Date()));
                setOrderChoices(order, pageModel);
                setOrderTotals(order, items);
                serviceTemplate.buildModelCreateInfo(order);
                // After insert the order bean carries its primary key, which every item then
                // references.
                serviceTemplate.insert(order);
                for (DynaBean item : items) {
                    item.set("JE_PAY_ORDER_ID", order.getStr("JE_PAY_ORDER_ID"));
                    serviceTemplate.buildModelCreateInfo(item);
                    serviceTemplate.insert(item);
                }
                return order.getStr("JE_PAY_ORDER_ID");
            }
        });
    }

    /**
     * 重新按所选方案生成明细并改写支付方式、是否优先余额、是否开发票；订单须为支付中
     */
    @Override
    public void updateOrderInfo(final DynaBean pageModel) {
        // getOrderInfoById also enforces the tenant check, so one tenant cannot rewrite another's
        // order.
        final DynaBean order = getOrderInfoById(pageModel.getStr("JE_PAY_ORDER_ID"));
        final String status = order.getStr("ORDER_STATUS_CODE");
        if (!ShoppingContantVars.ORDER_STATUS_CODE_20.equals(status)) {
            throw new PlatformException("订单状态必须为支付中", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{order.getPkValue()});
        }
        final DynaBean product = productService.queryProductById(pageModel.getStr("JE_SAAS_CP_ID"));
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus transactionStatus) {
                String orderId = order.getStr("JE_PAY_ORDER_ID");
                List<DynaBean> items = new ArrayList<DynaBean>();
                // The order keeps its number; only the items and the amounts derived from them are
                // replaced.
                items.add(buildOrderItem(product, pageModel, order.getStr("ORDER_NO")));
                // Scratch bean used only to reuse setOrderChoices and setOrderTotals for the
                // values written by the UPDATE below.
                DynaBean changed = new DynaBean("JE_PAY_ORDER", true);
                setOrderChoices(changed, pageModel);
                setOrderTotals(changed, items);
                // Conditioned on the status read above, so if a payment, notification or
                // cancellation moved the order on meanwhile no row changes.
                int updated = pcServiceTemplate.executeSql("UPDATE JE_PAY_ORDER SET ORDER_PAYTYPE_CODE = ?, ORDER_PAYTYPE_NAME = ?,"
                                + " ORDER_USE_BALANCE_FIRST = ?, ORDER_INVOICE_NEED = ?, ORDER_TOTALFEE = ?, ORDER_PAYMENT = ?, ORDER_REFUND = ?,"
                                + " ORDER_ITEMNUM = ?, ORDER_VERSION = ?, SY_MODIFYTIME = ? WHERE JE_PAY_ORDER_ID = ? AND ORDER_STATUS_CODE = ?",
                        new Object[]{changed.getStr("ORDER_PAYTYPE_CODE"), changed.getStr("ORDER_PAYTYPE_NAME"), changed.getStr("ORDER_USE_BALANCE_FIRST"),
                                changed.getStr("ORDER_INVOICE_NEED"), changed.get("ORDER_TOTALFEE"), changed.get("ORDER_PAYMENT"), changed.get("ORDER_REFUND"),
                                items.size(), order.getInt("ORDER_VERSION", 1) + 1, DateUtils.formatDateTime(new Date()), orderId, status}).intValue();
                // Throwing here rolls back the transaction before the old items are deleted, so
                // the order and its items stay consistent.
                if (updated == 0) {
                    throw new PlatformException("订单状态已变化，不能修改", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{orderId});
                }
                // Old items are removed only after the order row was updated, and removal and
                // reinsertion share the transaction, so a failure leaves the previous items in
                // place.
                pcServiceTemplate.executeSql("DELETE FROM JE_PAY_ORDERITEM WHERE JE_PAY_ORDER_ID = ?", new Object[]{orderId});
                for (DynaBean item : items) {
                    item.set("JE_PAY_ORDER_ID", orderId);
                    serviceTemplate.buildModelCreateInfo(item);
                    serviceTemplate.insert(item);
                }
                return null;
            }
        });
    }

    /**
     * 明细：按所选价格方案计价（人员限额产品按 limitNumbersInput 人），人员扩容期内再次扩容时扣除回退金额
     */
    private DynaBean buildOrderItem(DynaBean product, DynaBean pageModel, String orderNo) {
        DynaBean stragegy = productService.getPriceStragegyById(pageModel.getStr("schemeId"));
        if (stragegy == null) {
            throw new PlatformException("价格方案不存在", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{pageModel.getStr("schemeId")});
        }
        String productId = product.getStr("JE_SAAS_CP_ID");
        // Person-limit products are priced per person by a people strategy; any other product must
        // use a duration strategy of its own.
        boolean person = ShoppingContantVars.PRODUCT_PAY_TYPE_CODE_MENUP.equals(product.getStr("CP_CPTYPE_CODE"));
        int limitNumbers = person ? pageModel.getInt("limitNumbersInput", 0) : 0;
        if (person) {
            int min = stragegy.getInt("MIN_NUMBERS", 0);
            // A strategy without MAX_NUMBERS has no upper bound; without MIN_NUMBERS the lower
            // bound is 0, but at least one person is required anyway.
            int max = stragegy.getInt("MAX_NUMBERS", Integer.MAX_VALUE);
            if (limitNumbers <= 0) {
                throw new PlatformException("人员限额数量必填", PlatformExceptionEnum.CHECK_ORDER_CODE_FAIL_205);
            }
            // The strategy must be a people strategy whose range includes the count. Example: a
            // strategy for 10 to 50 people rejects an order for 60.
            if (!ShoppingContantVars.STRAGEGY_TYPE_CODE_02.equals(stragegy.getStr("STRAGEGY_TYPE_CODE")) || limitNumbers < min || limitNumbers > max) {
                throw new PlatformException("价格方案不适用于" + limitNumbers + "人", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{stragegy.getPkValue()});
            }
        } else if (!ShoppingContantVars.STRAGEGY_TYPE_CODE_01.equals(stragegy.getStr("STRAGEGY_TYPE_CODE"))
                || !productId.equals(stragegy.getStr("JE_SAAS_CP_ID"))) {
            throw new PlatformException("价格方案不属于该产品", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{stragegy.getPkValue()});
        }
        DynaBean scheme = buildScheme(product, stragegy, limitNumbers);
        double refund = 0D;
        // Only a person product bought while the tenant's extension period is running carries a
        // refund of the earlier purchase.
        if (person && productService.checkTenantExpiration()) {
            refund = getRefundAmount();
        }
        double discountPrice = scheme.getDouble("discountPrice", 0D);
        // A price equal to the refund is accepted with a payment of 0. Example: discountPrice 300
        // and refund 450.5 are rejected, while 960 and 240 give a payment of 720.00.
        if (discountPrice < refund) {
            throw new PlatformException("所选方案的金额低于回退金额" + refund + "，请选择更长的时长或更多的人数", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR);
        }
        double payment = money(BigDecimal.valueOf(discountPrice).subtract(BigDecimal.valueOf(refund)));

        DynaBean item = new DynaBean("JE_PAY_ORDERITEM", true);
        item.set("ORDERITEM_ORDERNO", orderNo);
        item.set("JE_SAAS_CP_ID", productId);
        item.set("ORDERITEM_CPNAME", product.getStr("CP_MC"));
        item.set("ORDERITEM_SKU", scheme.getStr("sku"));
        item.set("ORDERITEM_SALEPRICE", scheme.getDouble("originalPrice", 0D));
        item.set("ORDERITEM_PAYMENT", payment);
        // The invoice amount is the amount actually owed after the refund, not the list price.
        item.set("ORDERITEM_INVOICE", payment);
        // fulfillOrder reads this refund: a positive value makes it uninstall the tenant's current
        // person product before installing the new limit.
        item.set("ORDERITEM_REFOUND", refund);
        item.set("ORDERITEM_UNIT_PRICE", product.getDouble("CP_MONEY", 0D));
        item.set("ORDERITEM_TIMELENGTH", scheme.getInt("timeLength", 0));
        item.set("ORDERITEM_DISCOUNT", scheme.getDouble("coefficient", 1D));
        item.set("ORDERITEM_LIMIT_NUMBERS", limitNumbers);
        item.set("JE_PRICE_STRAGEGY_ID", stragegy.getStr("JE_PRICE_STRAGEGY_ID"));
        item.set("ORDERITEM_CPJJDW", product.getStr("CP_UNIT_CODE"));
        item.set("ORDERITEM_SCDW", scheme.getStr("unitCode"));
        item.set("ORDERITEM_SCDWMC", scheme.getStr("unitName"));
        item.set("ORDERITEM_CPTYPE_CODE", product.getStr("CP_CPTYPE_CODE"));
        // The item's tenant comes from the current user, whereas the order's tenant is passed in.
        item.set("SY_ZHID", currentTenantId());
        return item;
    }

    private static void setOrderChoices(DynaBean order, DynaBean pageModel) {
        order.set("ORDER_PAYTYPE_CODE", pageModel.getStr("payTypeCode"));
        order.set("ORDER_PAYTYPE_NAME", pageModel.getStr("payTypeName"));
        // Without a choice, balance-first defaults to USE_BALANCE_0 and the invoice flag to "0".
        order.set("ORDER_USE_BALANCE_FIRST", StringUtil.getDefaultValue(pageModel.getStr("useBalance"), ShoppingContantVars.USE_BALANCE_0));
        order.set("ORDER_INVOICE_NEED", StringUtil.getDefaultValue(pageModel.getStr("isInvoiceNeed"), "0"));
    }

    /**
     * 订单金额由明细汇总：原价、应付、回退金额各为明细之和
     */
    static void setOrderTotals(DynaBean order, List<DynaBean> items) {
        // Amounts are summed in BigDecimal and rounded once. Example: items of 1200 and 300.5 give
        // 1500.50. An empty list gives zeros and an item count of 0. Package-private and static so
        // that checkOrder can rebuild totals on a plain bean.
        BigDecimal totalFee = BigDecimal.ZERO;
        BigDecimal payment = BigDecimal.ZERO;
        BigDecimal refund = BigDecimal.ZERO;
        for (DynaBean item : items) {
            totalFee = totalFee.add(BigDecimal.valueOf(item.getDouble("ORDERITEM_SALEPRICE", 0D)));
            payment = payment.add(BigDecimal.valueOf(item.getDouble("ORDERITEM_PAYMENT", 0D)));
            refund = refund.add(BigDecimal.valueOf(item.getDouble("ORDERITEM_REFOUND", 0D)));
        }
        order.set("ORDER_TOTALFEE", money(totalFee));
        order.set("ORDER_PAYMENT", money(payment));
        order.set("ORDER_REFUND", money(refund));
        order.set("ORDER_ITEMNUM", items.size());
    }

    /**
     * 校验并绑定租户的账户（没有时为租户管理员开户），账户须为启用；待支付的订单转为支付中。
     * 校验不通过时取消订单并抛出异常
     */
    @Override
    public void payBefore(DynaBean orderModel) {
        // Reloading gives the stored status and account, so the caller's copy of the order may be
        // stale.
        DynaBean order = reload(orderModel);
        String orderId = order.getStr("JE_PAY_ORDER_ID");
        // The order's own account is preferred, then the tenant's; findAccount may open one if the
        // current user administers that tenant.
        DynaBean account = findAccount(order.getStr("JE_SAAS_YH_ID"), order.getStr("JE_PAY_ACCOUNT_ID"));
        String error = null;
        if (account == null) {
            error = "租户还没有账户，请由租户管理员开通";
        } else if (!ACCOUNT_STATUS_ENABLED.equals(account.getStr("ACCOUNT_STATUS_CODE"))) {
            error = "账户未启用，不能支付";
        }
        if (error != null) {
            // The order is cancelled before the error is thrown; for an order that is already
            // paid, cancelOrder throws its own exception instead of this one.
            cancelOrder(order);
            throw new PlatformException(error, PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId});
        }
        String status = order.getStr("ORDER_STATUS_CODE");
        // Only a pending order moves to paying; any other status is written back unchanged, so for
        // an order already paying or partly paid the call just binds the account.
        String newStatus = ShoppingContantVars.ORDER_STATUS_CODE_10.equals(status) ? ShoppingContantVars.ORDER_STATUS_CODE_20 : status;
        // Conditioned on the status just read, so a concurrent change makes this update a no-op,
        // which is reported below.
        int updated = pcServiceTemplate.executeSql("UPDATE JE_PAY_ORDER SET JE_PAY_ACCOUNT_ID = ?, ORDER_STATUS_CODE = ?, ORDER_STATUS_NAME = ?"
                        + " WHERE JE_PAY_ORDER_ID = ? AND ORDER_STATUS_CODE = ?",
                new Object[]{account.getStr("JE_PAY_ACCOUNT_ID"), newStatus, orderStatusName(newStatus), orderId, status}).intValue();
        if (updated == 0) {
            throw new PlatformException("订单状态已变化", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{orderId});
        }
        // Keeps the caller's bean in step with the row so that later calls made with it see
        // paying.
        orderModel.set("JE_PAY_ACCOUNT_ID", account.getStr("JE_PAY_ACCOUNT_ID"));
        orderModel.set("ORDER_STATUS_CODE", newStatus);
        orderModel.set("ORDER_STATUS_NAME", orderStatusName(newStatus));
    }

    /**
     * 100 通过；201 订单不存在，203 没有明细，204 不是支付中或部分支付，212 金额与明细不符，214 不是当前租户的订单，
     * 215 明细中的产品不存在
     */
    @Override
    public String checkOrder(DynaBean orderModel, List<DynaBean> orderItems) {
        // Checks run in this order and the first failure is returned, so an order with no items
        // reports 203 even if its status is also wrong.
        if (orderModel == null) {
            return "201";
        }
        if (orderItems == null || orderItems.isEmpty()) {
            return "203";
        }
        String status = orderModel.getStr("ORDER_STATUS_CODE");
        if (!ShoppingContantVars.ORDER_STATUS_CODE_20.equals(status) && !ShoppingContantVars.ORDER_STATUS_CODE_50.equals(status)) {
            return "204";
        }
        String tenantId = currentTenantId();
        if (StringUtil.isNotEmpty(tenantId) && !"SYSTEM".equals(tenantId) && !tenantId.equals(orderModel.getStr("JE_SAAS_YH_ID"))) {
            return "214";
        }
        DynaBean totals = new DynaBean();
        // Totals are rebuilt from the given items and compared within half a cent. Example: items
        // summing to 1500.50 against an order total of 1500.49 differ by 0.01 and return 212.
        setOrderTotals(totals, orderItems);
        if (!sameMoney(totals.getDouble("ORDER_TOTALFEE"), orderModel.getDouble("ORDER_TOTALFEE", 0D))
                || !sameMoney(totals.getDouble("ORDER_PAYMENT"), orderModel.getDouble("ORDER_PAYMENT", 0D))) {
            return "212";
        }
        for (DynaBean item : orderItems) {
            // A negative item payment is reported with the same code as a missing product.
            if (item.getDouble("ORDERITEM_PAYMENT", 0D) < 0 || productService.getProductById(item.getStr("JE_SAAS_CP_ID")) == null) {
                return "215";
            }
        }
        return "100";
    }

    /**
     * 待支付、支付中、部分支付的订单，创建超过 {@value #ORDER_TIMEOUT_MINUTES} 分钟即为超时
     */
    @Override
    public boolean checkOrderTimeout(DynaBean orderModel) {
        // Only pending, paying and partly paid orders can time out; paid and cancelled orders
        // never do.
        String status = orderModel.getStr("ORDER_STATUS_CODE");
        if (!ShoppingContantVars.ORDER_STATUS_CODE_10.equals(status) && !ShoppingContantVars.ORDER_STATUS_CODE_20.equals(status)
                && !ShoppingContantVars.ORDER_STATUS_CODE_50.equals(status)) {
            return false;
        }
        String createTime = orderModel.getStr("ORDER_CREATETIME");
        // Timestamps are compared as text against the cutoff. Example: an order created at 10:00
        // checked at 10:31 has a cutoff of 10:01 and is timed out. A missing creation time never
        // times out.
        return StringUtil.isNotEmpty(createTime) && createTime.compareTo(timeoutCutoff()) < 0;
    }

    /**
     * 未支付（待支付、支付中、部分支付）的订单改为已取消：部分支付的解冻已冻结的余额，处理中的支付明细置为失败。
     * 已取消的不再处理，已支付的不能取消
     */
    @Override
    public void cancelOrder(DynaBean orderModel) {
        if (orderModel == null) {
            throw new PlatformException("订单不存在", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR);
        }
        // Decisions are based on the stored status, not the caller's copy.
        final DynaBean order = reload(orderModel);
        final String status = order.getStr("ORDER_STATUS_CODE");
        // Cancelling twice is a no-op, so payBefore and timeout handling may both cancel the same
        // order.
        if (ShoppingContantVars.ORDER_STATUS_CODE_40.equals(status)) {
            return;
        }
        if (ShoppingContantVars.ORDER_STATUS_CODE_30.equals(status)) {
            throw new PlatformException("订单已支付，不能取消", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{order.getPkValue()});
        }
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus transactionStatus) {
                String orderId = order.getStr("JE_PAY_ORDER_ID");
                // Conditioned on the status just read; if a payment completed in between, this
                // throws and nothing in the transaction is written.
                changeOrderStatus(order, status, ShoppingContantVars.ORDER_STATUS_CODE_40);
                // Unfreezes only when the order has more freeze entries than unfreeze entries; a
                // pending or paying order normally has none, so only partly paid orders release
                // balance.
                if (hasFrozenBalance(orderId)) {
                    try {
                        accountService.unfreezeAccount(order);
                    } catch (AccountException e) {
                        throw new PlatformException("取消订单时解冻余额失败：" + e.getMessage() + "，错误编码：" + e.getErrorCode(),
                                PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId}, e);
                    }
                }
                // Payment details still in progress become failed, so a gateway notification
                // arriving later cannot claim them and completeGatewayPayment reports it for
                // manual refund.
                pcServiceTemplate.executeSql("UPDATE JE_PAY_PAYMENT SET PAYMENT_PAYSTATUS_CODE = ?, PAYMENT_PAYSTATUS_NAME = ?, PAYMENT_ENDTIME = ?"
                                + " WHERE JE_PAY_ORDER_ID = ? AND PAYMENT_PAYSTATUS_CODE = ?",
                        new Object[]{ShoppingContantVars.PAYMENT_STATUS_CODE_30, ShoppingContantVars.PAYMENT_STATUS_NAME_30,
                                DateUtils.formatDateTime(new Date()), orderId, ShoppingContantVars.PAYMENT_STATUS_CODE_20});
                return null;
            }
        });
        orderModel.set("ORDER_STATUS_CODE", ShoppingContantVars.ORDER_STATUS_CODE_40);
        orderModel.set("ORDER_STATUS_NAME", ShoppingContantVars.ORDER_STATUS_NAME_40);
    }

    @Override
    public List<DynaBean> queryTimeoutOrder() {
        // Selects the same orders that checkOrderTimeout flags, oldest first, using the same
        // cutoff.
        return serviceTemplate.selectList("JE_PAY_ORDER", " AND ORDER_STATUS_CODE IN (?,?,?) AND ORDER_CREATETIME < ? ORDER BY ORDER_CREATETIME",
                new Object[]{ShoppingContantVars.ORDER_STATUS_CODE_10, ShoppingContantVars.ORDER_STATUS_CODE_20,
                        ShoppingContantVars.ORDER_STATUS_CODE_50, timeoutCutoff()}, null);
    }

    /* ------------------------------------------------------------------ 支付 */

    /**
     * 支付中的订单以余额全额支付：订单置为已支付，从账户划账，记录支付明细，再交付产品（一个事务）
     */
    @Override
    public void payTheOrderByBalance(DynaBean orderModel) {
        final DynaBean order = reload(orderModel);
        final String orderId = order.getStr("JE_PAY_ORDER_ID");
        if (!ShoppingContantVars.ORDER_STATUS_CODE_20.equals(order.getStr("ORDER_STATUS_CODE"))) {
            throw new PlatformException("订单不是支付中，不能余额支付", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId});
        }
        // Binding the account happens before and outside the payment transaction, so it stays even
        // if the payment fails.
        bindAccount(order);
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus transactionStatus) {
                double amount = order.getDouble("ORDER_PAYMENT", 0D);
                // The pay type is set on the bean before changeOrderStatus because that method
                // writes the bean's pay type columns.
                order.set("ORDER_PAYTYPE_CODE", ShoppingContantVars.PAY_TYPE_CODE_01);
                order.set("ORDER_PAYTYPE_NAME", ShoppingContantVars.PAY_TYPE_NAME_01);
                // The status moves to paid before the money moves; if transferAccount fails, the
                // exception rolls back the status change, so the order stays paying.
                changeOrderStatus(order, ShoppingContantVars.ORDER_STATUS_CODE_20, ShoppingContantVars.ORDER_STATUS_CODE_30);
                try {
                    accountService.transferAccount(amount, order);
                } catch (AccountException e) {
                    throw new PlatformException("余额支付失败：" + e.getMessage() + "，错误编码：" + e.getErrorCode(),
                            PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId}, e);
                }
                insertPayment(order, PAYMENT_FROM_BALANCE, amount, ShoppingContantVars.PAYMENT_STATUS_CODE_10, ShoppingContantVars.PAYMENT_STATUS_NAME_10);
                // Products are delivered in the same transaction, so a failure during delivery
                // also undoes the debit and the paid status.
                fulfillOrder(order);
                return null;
            }
        });
        orderModel.set("ORDER_STATUS_CODE", ShoppingContantVars.ORDER_STATUS_CODE_30);
        orderModel.set("ORDER_STATUS_NAME", ShoppingContantVars.ORDER_STATUS_NAME_30);
    }

    /**
     * 支付中的订单先以账户全部可用余额（不足应付金额）支付：冻结这部分余额，记录处理中的余额支付明细，订单置为部分支付；
     * 余下的金额由微信或支付宝支付，支付成功时划走冻结的余额
     */
    @Override
    public void partialPayByBalance(DynaBean orderModel) {
        final DynaBean order = reload(orderModel);
        final String orderId = order.getStr("JE_PAY_ORDER_ID");
        if (!ShoppingContantVars.ORDER_STATUS_CODE_20.equals(order.getStr("ORDER_STATUS_CODE"))) {
            throw new PlatformException("订单不是支付中，不能部分支付", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId});
        }
        DynaBean account = bindAccount(order);
        double payment = order.getDouble("ORDER_PAYMENT", 0D);
        // Available balance is the balance minus ACCOUNT_AMOUNT, truncated to cents. Example:
        // 150.678 and 50 give 100.67.
        final double available = BigDecimal.valueOf(account.getDouble("ACCOUNT_BALANCE", 0D))
                .subtract(BigDecimal.valueOf(account.getDouble("ACCOUNT_AMOUNT", 0D))).setScale(2, RoundingMode.DOWN).doubleValue();
        if (available <= 0) {
            throw new PlatformException("账户可用余额为0", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId});
        }
        // Partial payment is only for a balance that is positive but short. Example: with 300 owed
        // and 100.67 available, 100.67 is frozen and 199.33 remains for a gateway.
        if (available >= payment) {
            throw new PlatformException("账户可用余额足够支付订单，请使用余额全额支付", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId});
        }
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus transactionStatus) {
                // The order becomes partly paid before the freeze, so a failed freeze rolls the
                // status back to paying.
                changeOrderStatus(order, ShoppingContantVars.ORDER_STATUS_CODE_20, ShoppingContantVars.ORDER_STATUS_CODE_50);
                try {
                    accountService.frozenAccount(available, order);
                } catch (AccountException e) {
                    throw new PlatformException("冻结余额失败：" + e.getMessage() + "，错误编码：" + e.getErrorCode(),
                            PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId}, e);
                }
                // The balance detail stays in progress until settleFrozenBalance transfers the
                // frozen money and marks it successful.
                insertPayment(order, PAYMENT_FROM_BALANCE, available, ShoppingContantVars.PAYMENT_STATUS_CODE_20, ShoppingContantVars.PAYMENT_STATUS_NAME_20);
                return null;
            }
        });
        orderModel.set("ORDER_STATUS_CODE", ShoppingContantVars.ORDER_STATUS_CODE_50);
        orderModel.set("ORDER_STATUS_NAME", ShoppingContantVars.ORDER_STATUS_NAME_50);
    }

    /**
     * 以微信扫码支付 orderModel 的 ORDER_PAYMENT（部分支付后调用方放入的是剩余金额）：记录处理中的支付明细，向微信统一下单，
     * 把返回的支付链接生成二维码，返回二维码图片的路径
     */
    @Override
    public String payByWeChat(DynaBean orderModel) {
        DynaBean order = reload(orderModel);
        // The status check uses the reloaded order, but the amount comes from the caller's bean,
        // so after a partial payment the caller must have placed the remainder in ORDER_PAYMENT.
        double amount = orderModel.getDouble("ORDER_PAYMENT", 0D);
        checkGatewayPayable(order, amount);
        // The detail is inserted before the remote call and outside any transaction, so it
        // persists; on failure the catch below marks it failed rather than deleting it.
        DynaBean payment = insertPayment(order, PAYMENT_FROM_WECHAT, amount, ShoppingContantVars.PAYMENT_STATUS_CODE_20, ShoppingContantVars.PAYMENT_STATUS_NAME_20);
        String paymentNo = payment.getStr("PAYMENT_NO");
        try {
            // The gateway's expiry is creation time plus the order time limit, so the QR code
            // stops working when the order times out.
            String timeExpire = new SimpleDateFormat("yyyyMMddHHmmss").format(orderExpiry(order));
            // WeChat amounts are in fen. Example: 199.33 becomes 19933. An amount too large for an
            // int throws here and is handled by the catch below.
            int totalFee = BigDecimal.valueOf(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
            String notifyUrl = "http://" + WebUtils.getSysVar("WX_PAY_PC_SYS_URL") + "/je/shoppingmall/bill/payTheOrderByWeChatCallback";
            Pay pay = new Pay(paymentNo, order.getStr("JE_PAY_ORDER_ID"), orderSubject(order), totalFee, timeExpire, notifyUrl, "PC");
            String resData = JavaAjaxUtil.sendPost4Xml(WECHAT_UNIFIED_ORDER_URL, pay.toString());
            Element root = parseXml(resData).getRootElement();
            // Success needs both the communication and the business result codes and a non-empty
            // payment link; anything else is turned into an exception.
            boolean success = "SUCCESS".equals(root.elementText("return_code")) && "SUCCESS".equals(root.elementText("result_code"))
                    && StringUtil.isNotEmpty(root.elementText("code_url"));
            if (!success) {
                throw new IllegalStateException("微信统一下单失败：" + root.elementText("return_msg") + " " + StringUtil.getDefaultValue(root.elementText("err_code_des"), ""));
            }
            // The QR image is saved under the web root, named by payment number, as a 200 by 200
            // PNG, and the returned web-relative path is what the page shows.
            String folder = "/JE/data/upload/wxpay/";
            FileOperate.createFolder(JeFileUtil.webrootAbsPath + folder);
            String imgPath = folder + paymentNo + ".png";
            QRCodeEntity qrcode = new QRCodeEntity();
            qrcode.setQrcodePath(JeFileUtil.webrootAbsPath + imgPath);
            qrcode.setContent(root.elementText("code_url"));
            qrcode.setWidth(200);
            qrcode.setHeight(200);
            qrcode.setVersion(12);
            qrcode.setQrcodeErrorCorrect('Q');
            qrcode.setFormat("png");
            QRCodeUtil.createQRCode(qrcode);
            return imgPath;
        } catch (Exception e) {
            failPayment(payment);
            log.error("订单{}微信支付下单失败：{}", order.getStr("ORDER_NO"), e.getMessage());
            throw new PlatformException("微信支付下单失败：" + e.getMessage(), PlatformExceptionEnum.JE_SAAS_PAY_WXORDER_ERROR,
                    new Object[]{order.getStr("JE_PAY_ORDER_ID")}, e);
        }
    }

    /**
     * 以支付宝支付 orderModel 的 ORDER_PAYMENT（部分支付后调用方放入的是剩余金额）：记录处理中的支付明细，
     * 返回提交到支付宝网关的（已签名）请求页面
     */
    @Override
    public String payByAli(DynaBean orderModel) {
        DynaBean order = reload(orderModel);
        double amount = orderModel.getDouble("ORDER_PAYMENT", 0D);
        checkGatewayPayable(order, amount);
        DynaBean payment = insertPayment(order, PAYMENT_FROM_ALIPAY, amount, ShoppingContantVars.PAYMENT_STATUS_CODE_20, ShoppingContantVars.PAYMENT_STATUS_NAME_20);
        try {
            // Alipay settings are loaded lazily on the first Alipay payment.
            if (!AlipayConfig.init) {
                AlipayConfig.init();
            }
            String host = "http://" + WebUtils.getSysVar("WX_PAY_PC_SYS_URL");
            String subject = orderSubject(order);
            Map<String, String> params = new HashMap<String, String>();
            params.put("service", AlipayConfig.service);
            params.put("partner", AlipayConfig.partner);
            params.put("seller_id", AlipayConfig.seller_id);
            params.put("_input_charset", AlipayConfig.input_charset);
            params.put("payment_type", AlipayConfig.payment_type);
            params.put("notify_url", host + "/je/shoppingmall/bill/payTheOrderByAliCallback");
            params.put("return_url", host + "/JE/resource/wx/paySuccess.jsp");
            params.put("anti_phishing_key", AlipayConfig.anti_phishing_key);
            params.put("exter_invoke_ip", AlipayConfig.exter_invoke_ip);
            // The payment number, not the order number, is the merchant trade number, so each
            // attempt on an order is a separate Alipay trade and the notification finds this exact
            // detail.
            params.put("out_trade_no", payment.getStr("PAYMENT_NO"));
            params.put("subject", subject);
            params.put("total_fee", BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
            // Minutes left until the order's expiry, rounded down and at least 1. Example: created
            // at 10:00, called at 10:12:30, 17.5 minutes remain and "17m" is sent; past the expiry
            // "1m" is sent.
            long minutesLeft = (orderExpiry(order).getTime() - System.currentTimeMillis()) / 60000L;
            params.put("it_b_pay", Math.max(1L, minutesLeft) + "m");
            params.put("body", subject);
            return AlipaySubmit.buildRequest(params, "get", "确认");
        } catch (RuntimeException e) {
            failPayment(payment);
            log.error("订单{}支付宝支付下单失败：{}", order.getStr("ORDER_NO"), e.getMessage());
            throw new PlatformException("支付宝支付下单失败：" + e.getMessage(), PlatformExceptionEnum.JE_SAAS_PAY_ERROR,
                    new Object[]{order.getStr("JE_PAY_ORDER_ID")}, e);
        }
    }

    /**
     * 微信支付结果通知：经微信支付确认（WxPayNotify）、核对支付明细与金额后完成支付。已处理过的同一通知回答成功
     */
    @Override
    public String payTheOrderByWechatCallback(Document doc) {
        Element root = doc.getRootElement();
        // A notification reporting failure is answered with failure and nothing is changed.
        if (!"SUCCESS".equals(root.elementText("return_code")) || !"SUCCESS".equals(root.elementText("result_code"))) {
            log.error("微信支付回调为失败：{} {}", root.elementText("return_msg"), root.elementText("err_code_des"));
            return WECHAT_FAIL;
        }
        if (!WxPayNotify.verify(accountService.convertWeChatRequest(doc))) {
            log.error("微信支付回调验证未通过，商户订单号{}", root.elementText("out_trade_no"));
            return WECHAT_FAIL;
        }
        String paymentNo = root.elementText("out_trade_no");
        String tradeNo = root.elementText("transaction_id");
        // The lookup also requires WeChat as the source, so a payment number belonging to a
        // balance or Alipay detail is not matched.
        DynaBean payment = serviceTemplate.selectOne("JE_PAY_PAYMENT", " AND PAYMENT_NO = ? AND PAYMENT_FROM = ?", new Object[]{paymentNo, PAYMENT_FROM_WECHAT});
        if (payment == null) {
            log.error("微信支付回调的商户订单号{}没有对应的支付明细", paymentNo);
            return WECHAT_FAIL;
        }
        // The stored amount is converted to fen and compared as text with the trimmed total_fee.
        // Example: 199.33 must arrive as "19933"; a missing total_fee becomes an empty string and
        // never matches.
        long expectedFee = BigDecimal.valueOf(payment.getDouble("PAYMENT_AMOUNT", 0D)).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
        if (!String.valueOf(expectedFee).equals(StringUtil.getDefaultValue(root.elementText("total_fee"), "").trim())) {
            log.error("微信支付回调金额{}与支付明细{}的金额{}分不符", root.elementText("total_fee"), paymentNo, expectedFee);
            return WECHAT_FAIL;
        }
        return completeGatewayPayment(payment, tradeNo) ? WECHAT_SUCCESS : WECHAT_FAIL;
    }

    /**
     * 支付宝支付结果通知：验签（AlipayNotify）、交易成功、核对支付明细与金额后完成支付。已处理过的同一通知回答 success
     */
    @Override
    public String payTheOrderByAliCallback(Map requestParams) {
        // Request parameters may be string arrays; multiple values are joined with commas and
        // nulls become empty strings before verification.
        Map<String, String> params = new HashMap<String, String>();
        for (Iterator<?> it = requestParams.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
            Object value = entry.getValue();
            if (value instanceof String[]) {
                params.put(String.valueOf(entry.getKey()), StringUtil.buildSplitString((String[]) value, ","));
            } else {
                params.put(String.valueOf(entry.getKey()), value == null ? "" : String.valueOf(value));
            }
        }
        if (!AlipayNotify.verify(params)) {
            log.error("支付宝支付回调验签失败，商户订单号{}", params.get("out_trade_no"));
            return ALIPAY_FAIL;
        }
        String tradeStatus = params.get("trade_status");
        // Only a successful or finished trade completes a payment; other statuses are answered
        // with failure.
        if (!"TRADE_SUCCESS".equals(tradeStatus) && !"TRADE_FINISHED".equals(tradeStatus)) {
            log.error("支付宝支付回调交易状态为{}", tradeStatus);
            return ALIPAY_FAIL;
        }
        String paymentNo = params.get("out_trade_no");
        DynaBean payment = serviceTemplate.selectOne("JE_PAY_PAYMENT", " AND PAYMENT_NO = ? AND PAYMENT_FROM = ?", new Object[]{paymentNo, PAYMENT_FROM_ALIPAY});
        if (payment == null) {
            log.error("支付宝支付回调的商户订单号{}没有对应的支付明细", paymentNo);
            return ALIPAY_FAIL;
        }
        try {
            // A missing total_fee makes parseDouble throw and a non-numeric one fails to parse;
            // both are caught below and answered with failure.
            if (!sameMoney(Double.parseDouble(params.get("total_fee")), payment.getDouble("PAYMENT_AMOUNT", 0D))) {
                log.error("支付宝支付回调金额{}与支付明细{}的金额不符", params.get("total_fee"), paymentNo);
                return ALIPAY_FAIL;
            }
        } catch (RuntimeException e) {
            log.error("支付宝支付回调金额[{}]无效", params.get("total_fee"));
            return ALIPAY_FAIL;
        }
        return completeGatewayPayment(payment, params.get("trade_no")) ? ALIPAY_SUCCESS : ALIPAY_FAIL;
    }

    /**
     * 渠道支付成功：支付明细由处理中改为成功（只有一次生效；同一交易号的重复通知视为已完成）；部分支付的订单划走冻结的余额；
     * 成功的支付合计达到应付金额时订单置为已支付并交付产品，通知下单人
     */
    private boolean completeGatewayPayment(final DynaBean payment, final String tradeNo) {
        final String paymentId = payment.getStr("JE_PAY_PAYMENT_ID");
        // This status was read before the transaction. An already successful detail is answered
        // with success only when the same non-empty trade number repeats, so a duplicate
        // notification is acknowledged without paying twice.
        if (ShoppingContantVars.PAYMENT_STATUS_CODE_10.equals(payment.getStr("PAYMENT_PAYSTATUS_CODE"))) {
            return StringUtil.isNotEmpty(tradeNo) && tradeNo.equals(payment.getStr("PAYMENT_TRADE_NO"));
        }
        final DynaBean order;
        try {
            // Any exception inside rolls back the whole callback, including the claim, so the
            // detail stays in progress and a repeated notification can try again.
            order = transactionTemplate.execute(new TransactionCallback<DynaBean>() {
                @Override
                public DynaBean doInTransaction(TransactionStatus status) {
                    // The claim moves the detail from in progress to successful; among concurrent
                    // notifications only one changes a row, and a detail that was cancelled or
                    // failed changes none.
                    int claimed = pcServiceTemplate.executeSql("UPDATE JE_PAY_PAYMENT SET PAYMENT_PAYSTATUS_CODE = ?, PAYMENT_PAYSTATUS_NAME = ?,"
                                    + " PAYMENT_TRADE_NO = ?, PAYMENT_ENDTIME = ? WHERE JE_PAY_PAYMENT_ID = ? AND PAYMENT_PAYSTATUS_CODE = ?",
                            new Object[]{ShoppingContantVars.PAYMENT_STATUS_CODE_10, ShoppingContantVars.PAYMENT_STATUS_NAME_10, tradeNo,
                                    DateUtils.formatDateTime(new Date()), paymentId, ShoppingContantVars.PAYMENT_STATUS_CODE_20}).intValue();
                    if (claimed == 0) {
                        throw new PlatformException("支付明细" + payment.getStr("PAYMENT_NO") + "不是处理中（订单可能已取消），需人工退款",
                                PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{paymentId});
                    }
                    // The order is reloaded inside the transaction because its status may have
                    // changed since the notification arrived.
                    DynaBean current = serviceTemplate.selectOneByPk("JE_PAY_ORDER", payment.getStr("JE_PAY_ORDER_ID"));
                    String status2 = current == null ? "" : current.getStr("ORDER_STATUS_CODE");
                    if (!ShoppingContantVars.ORDER_STATUS_CODE_20.equals(status2) && !ShoppingContantVars.ORDER_STATUS_CODE_50.equals(status2)) {
                        throw new PlatformException("订单不是支付中或部分支付，需人工退款", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{paymentId});
                    }
                    // For a partly paid order the frozen balance is settled first so that its
                    // balance detail counts as successful in the sum below.
                    if (ShoppingContantVars.ORDER_STATUS_CODE_50.equals(status2)) {
                        settleFrozenBalance(current);
                    }
                    // The sum includes the detail claimed above, since the query runs in the same
                    // transaction.
                    double paid = 0D;
                    for (DynaBean detail : queryPaymentDetailById(current.getStr("JE_PAY_ORDER_ID"))) {
                        if (ShoppingContantVars.PAYMENT_STATUS_CODE_10.equals(detail.getStr("PAYMENT_PAYSTATUS_CODE"))) {
                            paid += detail.getDouble("PAYMENT_AMOUNT", 0D);
                        }
                    }
                    // The order completes only when successful payments reach the amount owed,
                    // within half a cent. Example: 100.67 from balance plus 199.33 from WeChat
                    // against 300.00 completes; 199.33 alone throws and rolls back.
                    if (money(BigDecimal.valueOf(paid)) + 0.005 < current.getDouble("ORDER_PAYMENT", 0D)) {
                        throw new PlatformException("支付合计" + paid + "不足订单应付金额", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{paymentId});
                    }
                    // Conditioned on the status read above, so a concurrent cancellation makes
                    // this throw and undoes the claim and the settlement.
                    changeOrderStatus(current, status2, ShoppingContantVars.ORDER_STATUS_CODE_30);
                    fulfillOrder(current);
                    return current;
                }
            });
        } catch (RuntimeException e) {
            log.error("完成支付明细" + payment.getStr("PAYMENT_NO") + "失败：" + e.getMessage(), e);
            return false;
        }
        // The push message is sent after the transaction commits; if it fails the payment still
        // counts as completed.
        try {
            String context = "{\"orderId\":\"" + order.getStr("JE_PAY_ORDER_ID") + "\",\"payResult\":\"success\"}";
            dwrManager.sendMsg(order.getStr("SY_CREATEUSERID"), "支付消息通知", context, "window.PAY_SUCCESS_RES_PAGE", "", false);
        } catch (RuntimeException e) {
            log.warn("订单{}支付成功的消息未能推送：{}", order.getStr("ORDER_NO"), e.getMessage());
        }
        return true;
    }

    /**
     * 部分支付订单：解冻冻结的余额并划账，余额支付明细置为成功
     */
    private void settleFrozenBalance(DynaBean order) {
        String orderId = order.getStr("JE_PAY_ORDER_ID");
        // Only balance details still in progress are settled; they are read before the unfreeze so
        // the list does not depend on it.
        List<DynaBean> balancePayments = serviceTemplate.selectList("JE_PAY_PAYMENT", " AND JE_PAY_ORDER_ID = ? AND PAYMENT_FROM = ? AND PAYMENT_PAYSTATUS_CODE = ?",
                new Object[]{orderId, PAYMENT_FROM_BALANCE, ShoppingContantVars.PAYMENT_STATUS_CODE_20}, null);
        try {
            if (hasFrozenBalance(orderId)) {
                accountService.unfreezeAccount(order);
            }
            for (DynaBean balancePayment : balancePayments) {
                // Each balance detail's amount is transferred and then the detail is marked
                // successful; an AccountException is rethrown as a runtime exception, which rolls
                // back the caller's transaction.
                accountService.transferAccount(balancePayment.getDouble("PAYMENT_AMOUNT", 0D), order);
                pcServiceTemplate.executeSql("UPDATE JE_PAY_PAYMENT SET PAYMENT_PAYSTATUS_CODE = ?, PAYMENT_PAYSTATUS_NAME = ?, PAYMENT_ENDTIME = ?"
                                + " WHERE JE_PAY_PAYMENT_ID = ?",
                        new Object[]{ShoppingContantVars.PAYMENT_STATUS_CODE_10, ShoppingContantVars.PAYMENT_STATUS_NAME_10,
                                DateUtils.formatDateTime(new Date()), balancePayment.getStr("JE_PAY_PAYMENT_ID")});
            }
        } catch (AccountException e) {
            throw new PlatformException("划走冻结余额失败：" + e.getMessage() + "，错误编码：" + e.getErrorCode(),
                    PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{orderId}, e);
        }
    }

    /**
     * 交付已支付的订单：每条明细生成购买记录与安装记录，并为订单的租户安装产品（已有安装记录的明细跳过）；
     * 人员扩容期内再次扩容（明细有回退金额）时，先退回默认限额再按新方案扩容。最后更新采购次数
     */
    private void fulfillOrder(DynaBean order) {
        String orderId = order.getStr("JE_PAY_ORDER_ID");
        String tenantId = order.getStr("JE_SAAS_YH_ID");
        // Items are read from the database, so delivery follows the stored items rather than the
        // caller's.
        for (DynaBean item : queryOrderItems(orderId)) {
            String productId = item.getStr("JE_SAAS_CP_ID");
            String itemId = item.getStr("JE_PAY_ORDERITEM_ID");
            // An existing install record means the item was already delivered; skipping it lets
            // delivery run again without installing twice.
            if (checkExistInstallRecord(productId, orderId, itemId)) {
                continue;
            }
            insertPurchaseRecord(item);
            saveInstallRecord(productId, orderId, itemId);
            // Length is converted to days for installation. Example: 3 months gives 90 days and 1
            // year gives 365.
            int days = (int) Math.round(convertUnits(ShoppingContantVars.TIME_LEGNTH_UNIT_DAYS, item.getStr("ORDERITEM_SCDW"))
                    * item.getInt("ORDERITEM_TIMELENGTH", 0));
            // A person product bought with a refund replaces the current limit: the tenant's
            // person product is uninstalled first, then installed again with the new count.
            if (ShoppingContantVars.PRODUCT_PAY_TYPE_CODE_MENUP.equals(item.getStr("ORDERITEM_CPTYPE_CODE"))
                    && item.getDouble("ORDERITEM_REFOUND", 0D) > 0) {
                productService.uninstallPersonProduct(serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId));
            }
            productService.setupProduct(productId, tenantId, days, item.getInt("ORDERITEM_LIMIT_NUMBERS", 0));
        }
        // Counters rise on every call, even when all items were skipped as already delivered.
        updatePurchaseNum(order);
    }

    /* ------------------------------------------------------------------ 编号、单位、记录 */

    /**
     * 单位编码：1 年、2 月、5 日；一年按 12 个月、365 天，一月按 30 天
     */
    @Override
    public double convertUnits(String targetUnitCode, String unitCode) {
        // Both codes are validated first, so an unknown unit throws even for the year and month
        // pair.
        double target = unitDays(targetUnitCode, "计价");
        double unit = unitDays(unitCode, "时长");
        // Returns how many target units fit in one given unit. Year and month convert exactly,
        // giving 12 and 1/12 instead of 365/30. Other pairs use days: convertUnits(days, month) is
        // 30 and convertUnits(year, days) is 1/365.
        if (ShoppingContantVars.TIME_LEGNTH_UNIT_YEAR.equals(unitCode) && ShoppingContantVars.TIME_LEGNTH_UNIT_MONTH.equals(targetUnitCode)) {
            return 12D;
        }
        if (ShoppingContantVars.TIME_LEGNTH_UNIT_MONTH.equals(unitCode) && ShoppingContantVars.TIME_LEGNTH_UNIT_YEAR.equals(targetUnitCode)) {
            return 1D / 12D;
        }
        return unit / target;
    }

    /**
     * The second argument only names the unit's role in the error message.
     */
    private static double unitDays(String unitCode, String what) {
        if (ShoppingContantVars.TIME_LEGNTH_UNIT_YEAR.equals(unitCode)) {
            return 365D;
        } else if (ShoppingContantVars.TIME_LEGNTH_UNIT_MONTH.equals(unitCode)) {
            return 30D;
        } else if (ShoppingContantVars.TIME_LEGNTH_UNIT_DAYS.equals(unitCode)) {
            return 1D;
        }
        throw new PlatformException("未知的" + what + "单位[" + unitCode + "]，单位应为 1 年、2 月、5 日", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR,
                new Object[]{unitCode});
    }

    /**
     * Unknown codes fall back to the day name, whereas unitDays throws for them.
     */
    private static String unitName(String unitCode) {
        if (ShoppingContantVars.TIME_LEGNTH_UNIT_YEAR.equals(unitCode)) {
            return "年";
        } else if (ShoppingContantVars.TIME_LEGNTH_UNIT_MONTH.equals(unitCode)) {
            return "月";
        }
        return "日";
    }

    @Override
    public String generateOrderSerialNo() {
        // The number comes from the platform's coding rule for the order function code, built on
        // an empty order bean.
        return serviceTemplate.buildCode("ORDER_NO", ShoppingContantVars.ORDER_FUNCTION_CODE, new DynaBean("JE_PAY_ORDER", true));
    }

    @Override
    public String generatePaymentNo() {
        return serviceTemplate.buildCode("PAYMENT_NO", "JE_PAY_PAYMENT", new DynaBean("JE_PAY_PAYMENT", true));
    }

    /**
     * 购买记录：订单的租户与支付方式，明细的产品、SKU、所付金额、时长与人数
     */
    @Override
    public void insertPurchaseRecord(DynaBean orderItem) {
        // The order is found by key, or else by the item's order number; without either, nothing
        // is recorded and an exception is thrown.
        DynaBean order = serviceTemplate.selectOneByPk("JE_PAY_ORDER", orderItem.getStr("JE_PAY_ORDER_ID"));
        if (order == null) {
            order = serviceTemplate.selectOne("JE_PAY_ORDER", " AND ORDER_NO = ?", new Object[]{orderItem.getStr("ORDERITEM_ORDERNO")});
        }
        if (order == null) {
            throw new PlatformException("订单明细没有对应的订单", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{orderItem.getPkValue()});
        }
        int limitNumbers = orderItem.getInt("ORDERITEM_LIMIT_NUMBERS", 0);
        int timeLength = orderItem.getInt("ORDERITEM_TIMELENGTH", 0);
        String unitName = StringUtil.getDefaultValue(orderItem.getStr("ORDERITEM_SCDWMC"), unitName(orderItem.getStr("ORDERITEM_SCDW")));
        DynaBean record = new DynaBean("JE_PURCHASE_RECORD", true);
        record.set("JE_SAAS_YH_ID", order.getStr("JE_SAAS_YH_ID"));
        record.set("JE_SAAS_CP_ID", orderItem.getStr("JE_SAAS_CP_ID"));
        record.set("JE_PAY_ORDER_ID", order.getStr("JE_PAY_ORDER_ID"));
        record.set("JE_PAY_ORDERITEM_ID", orderItem.getStr("JE_PAY_ORDERITEM_ID"));
        record.set("RECORD_ORDERNO", order.getStr("ORDER_NO"));
        record.set("RECORD_TYPE_CODE", ShoppingContantVars.PURCHASE_RECORD_TYPE_CODE_01);
        record.set("RECORD_TYPE_NAME", ShoppingContantVars.PURCHASE_RECORD_TYPE_NAME_01);
        record.set("RECORD_TIME", DateUtils.formatDateTime(new Date()));
        record.set("RECORD_CPMC", orderItem.getStr("ORDERITEM_CPNAME"));
        // Uses the item's stored SKU, or rebuilds one the same way buildScheme does.
        record.set("RECORD_RPDUCT_SKU", StringUtil.getDefaultValue(orderItem.getStr("ORDERITEM_SKU"),
                sku(orderItem.getStr("ORDERITEM_CPNAME"), limitNumbers, timeLength, unitName)));
        // Records the amount the item actually cost after any refund; getRefundAmount later
        // prorates this value.
        record.set("RECORD_PURCHASE_AMOUNT", orderItem.getDouble("ORDERITEM_PAYMENT", 0D));
        record.set("RECORD_PAYTYPE_CODE", order.getStr("ORDER_PAYTYPE_CODE"));
        record.set("RECORD_PAYTYPE_NAME", order.getStr("ORDER_PAYTYPE_NAME"));
        record.set("RECORD_TIMELENGTH", timeLength);
        record.set("RECORD_SCDW", orderItem.getStr("ORDERITEM_SCDW"));
        record.set("RECORD_SCDWMC", unitName);
        record.set("RECORD_LIMIT_NUMBERS", limitNumbers);
        record.set("SY_ZHID", order.getStr("JE_SAAS_YH_ID"));
        serviceTemplate.buildModelCreateInfo(record);
        serviceTemplate.insert(record);
    }

    @Override
    public boolean checkExistInstallRecord(String productId, String orderId, String orderItemId) {
        // All three keys must match, so only this item of this order counts as delivered.
        return serviceTemplate.selectCount("JE_INSTALL_RECORD", " AND JE_SAAS_CP_ID = ? AND JE_PAY_ORDER_ID = ? AND JE_PAY_ORDERITEM_ID = ?",
                new Object[]{productId, orderId, orderItemId}) > 0;
    }

    /**
     * 安装记录（已安装）：订单的租户、明细的产品；同一明细只能有一条（表的唯一键）
     */
    @Override
    public void saveInstallRecord(String productId, String orderId, String orderItemId) {
        DynaBean order = serviceTemplate.selectOneByPk("JE_PAY_ORDER", orderId);
        if (order == null) {
            throw new PlatformException("订单不存在", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{orderId});
        }
        DynaBean product = productService.getProductById(productId);
        DynaBean record = new DynaBean("JE_INSTALL_RECORD", true);
        record.set("JE_SAAS_YH_ID", order.getStr("JE_SAAS_YH_ID"));
        record.set("JE_SAAS_CP_ID", productId);
        record.set("JE_PAY_ORDER_ID", orderId);
        record.set("JE_PAY_ORDERITEM_ID", orderItemId);
        // A product that no longer exists is recorded with an empty name.
        record.set("INSTALL_CPMC", product == null ? "" : product.getStr("CP_MC"));
        record.set("INSTALL_STATUS_CODE", ShoppingContantVars.INSTALL_CODE_1);
        record.set("INSTALL_STATUS_NAME", ShoppingContantVars.INSTALL_NAME_1);
        record.set("INSTALL_TIME", DateUtils.formatDateTime(new Date()));
        record.set("SY_ZHID", order.getStr("JE_SAAS_YH_ID"));
        serviceTemplate.buildModelCreateInfo(record);
        serviceTemplate.insert(record);
    }

    /**
     * 订单中每个产品的销售数量（CP_XSSL）加一，订单租户的采购次数（YH_CGCS）加一
     */
    @Override
    public void updatePurchaseNum(DynaBean orderModel) {
        // A product appearing in several items of one order is counted once; IFNULL treats a
        // missing count as 0.
        Set<String> productIds = new LinkedHashSet<String>();
        for (DynaBean item : queryOrderItems(orderModel.getStr("JE_PAY_ORDER_ID"))) {
            productIds.add(item.getStr("JE_SAAS_CP_ID"));
        }
        for (String productId : productIds) {
            pcServiceTemplate.executeSql("UPDATE JE_SAAS_CP SET CP_XSSL = IFNULL(CP_XSSL, 0) + 1 WHERE JE_SAAS_CP_ID = ?", new Object[]{productId});
        }
        if (StringUtil.isNotEmpty(orderModel.getStr("JE_SAAS_YH_ID"))) {
            pcServiceTemplate.executeSql("UPDATE JE_SAAS_YH SET YH_CGCS = IFNULL(YH_CGCS, 0) + 1 WHERE JE_SAAS_YH_ID = ?",
                    new Object[]{orderModel.getStr("JE_SAAS_YH_ID")});
        }
    }

    /* ------------------------------------------------------------------ 内部 */

    /** 按主键重新读取订单（取得最新状态） */
    private DynaBean reload(DynaBean orderModel) {
        // Throws when the order no longer exists, so callers never work with a null order.
        DynaBean order = serviceTemplate.selectOneByPk("JE_PAY_ORDER", orderModel.getStr("JE_PAY_ORDER_ID"));
        if (order == null) {
            throw new PlatformException("订单不存在", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{orderModel.getStr("JE_PAY_ORDER_ID")});
        }
        return order;
    }

    /**
     * 以原状态为条件改变订单状态（已支付时写支付时间，已支付、已取消时写结束时间），没有改到时抛出异常
     */
    private void changeOrderStatus(DynaBean order, String fromStatus, String toStatus) {
        String now = DateUtils.formatDateTime(new Date());
        boolean finished = ShoppingContantVars.ORDER_STATUS_CODE_30.equals(toStatus) || ShoppingContantVars.ORDER_STATUS_CODE_40.equals(toStatus);
        // The pay time is written only when moving to paid, and the end time when moving to paid
        // or cancelled; otherwise the bean's existing values are written back.
        String payTime = ShoppingContantVars.ORDER_STATUS_CODE_30.equals(toStatus) ? now : order.getStr("ORDER_PAYTIME");
        String endTime = finished ? now : order.getStr("ORDER_ENDTIME");
        // Optimistic check: the stored version, with null treated as 1, must equal the bean's.
        // Example: a bean at version 3 moving from paying to paid writes version 4 only where the
        // row still has version 3 and status paying.
        int version = order.getInt("ORDER_VERSION", 1) + 1;
        int updated = pcServiceTemplate.executeSql("UPDATE JE_PAY_ORDER SET ORDER_STATUS_CODE = ?, ORDER_STATUS_NAME = ?, ORDER_PAYTYPE_CODE = ?,"
                        + " ORDER_PAYTYPE_NAME = ?, ORDER_PAYTIME = ?, ORDER_ENDTIME = ?, ORDER_VERSION = ?, SY_MODIFYTIME = ?"
                        + " WHERE JE_PAY_ORDER_ID = ? AND ORDER_STATUS_CODE = ? AND IFNULL(ORDER_VERSION, 1) = ?",
                new Object[]{toStatus, orderStatusName(toStatus), order.getStr("ORDER_PAYTYPE_CODE"), order.getStr("ORDER_PAYTYPE_NAME"),
                        payTime, endTime, version, now, order.getStr("JE_PAY_ORDER_ID"), fromStatus, version - 1}).intValue();
        // No matching row means the status or version moved on; the exception rolls back the
        // caller's transaction.
        if (updated == 0) {
            throw new PlatformException("订单状态已变化（不再是" + orderStatusName(fromStatus) + "）", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR,
                    new Object[]{order.getStr("JE_PAY_ORDER_ID")});
        }
        // The bean is updated to match the row, so a later changeOrderStatus on the same bean uses
        // the new version.
        order.set("ORDER_STATUS_CODE", toStatus);
        order.set("ORDER_STATUS_NAME", orderStatusName(toStatus));
        order.set("ORDER_PAYTIME", payTime);
        order.set("ORDER_ENDTIME", endTime);
        order.set("ORDER_VERSION", version);
    }

    private DynaBean insertPayment(DynaBean order, String from, double amount, String status, String statusName) {
        DynaBean payment = new DynaBean("JE_PAY_PAYMENT", true);
        // Each detail gets its own payment number, which is also the merchant trade number sent to
        // the gateways.
        payment.set("PAYMENT_NO", generatePaymentNo());
        payment.set("JE_PAY_ORDER_ID", order.getStr("JE_PAY_ORDER_ID"));
        payment.set("PAYMENT_ORDERNO", order.getStr("ORDER_NO"));
        payment.set("PAYMENT_ADDTIME", DateUtils.formatDateTime(new Date()));
        payment.set("PAYMENT_PAYTYPE_CODE", ShoppingContantVars.PAYMENT_TYPE_CODE_20);
        payment.set("PAYMENT_PAYTYPE_NAME", ShoppingContantVars.PAYMENT_TYPE_NAME_20);
        // Amounts are stored rounded to cents; the WeChat callback converts this stored value to
        // fen for comparison.
        payment.set("PAYMENT_AMOUNT", money(BigDecimal.valueOf(amount)));
        payment.set("PAYMENT_PAYSTATUS_CODE", status);
        payment.set("PAYMENT_PAYSTATUS_NAME", statusName);
        payment.set("PAYMENT_FROM", from);
        payment.set("SY_ZHID", order.getStr("JE_SAAS_YH_ID"));
        serviceTemplate.buildModelCreateInfo(payment);
        return serviceTemplate.insert(payment);
    }

    private void failPayment(DynaBean payment) {
        // Only an in-progress detail becomes failed; a detail already marked successful by a
        // notification is left untouched.
        pcServiceTemplate.executeSql("UPDATE JE_PAY_PAYMENT SET PAYMENT_PAYSTATUS_CODE = ?, PAYMENT_PAYSTATUS_NAME = ?, PAYMENT_ENDTIME = ?"
                        + " WHERE JE_PAY_PAYMENT_ID = ? AND PAYMENT_PAYSTATUS_CODE = ?",
                new Object[]{ShoppingContantVars.PAYMENT_STATUS_CODE_30, ShoppingContantVars.PAYMENT_STATUS_NAME_30, DateUtils.formatDateTime(new Date()),
                        payment.getStr("JE_PAY_PAYMENT_ID"), ShoppingContantVars.PAYMENT_STATUS_CODE_20});
    }

    /** 渠道支付前：订单须为支付中或部分支付，金额大于 0 */
    private static void checkGatewayPayable(DynaBean order, double amount) {
        String status = order.getStr("ORDER_STATUS_CODE");
        if (!ShoppingContantVars.ORDER_STATUS_CODE_20.equals(status) && !ShoppingContantVars.ORDER_STATUS_CODE_50.equals(status)) {
            throw new PlatformException("订单不是支付中或部分支付，不能支付", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{order.getPkValue()});
        }
        // Applies to the amount the caller passed, not the order's stored amount.
        if (amount <= 0) {
            throw new PlatformException("支付金额必须大于0", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{order.getPkValue()});
        }
    }

    /** 订单冻结过余额且还没有解冻 */
    private boolean hasFrozenBalance(String orderId) {
        // A freeze without a matching unfreeze means balance is still held. Example: one freeze
        // and no unfreeze gives true; after an unfreeze the counts are equal and it gives false.
        long frozen = serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", " AND JE_PAY_ORDER_ID = ? AND OPERATION_TYPE_CODE = ?",
                new Object[]{orderId, ShoppingContantVars.ACCOUNT_OPERATION_TYPE_CODE_1});
        long unfrozen = serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", " AND JE_PAY_ORDER_ID = ? AND OPERATION_TYPE_CODE = ?",
                new Object[]{orderId, ShoppingContantVars.ACCOUNT_OPERATION_TYPE_CODE_2});
        return frozen > unfrozen;
    }

    /**
     * 租户的账户（按账户主键或租户），没有时若当前用户是该租户的管理员则为租户开户
     */
    private DynaBean findAccount(String tenantId, String accountId) {
        // Lookup order: the given account key, then the tenant's account, then a new account
        // opened only when the current user is an administrator of that same tenant.
        DynaBean account = StringUtil.isEmpty(accountId) ? null : serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT", accountId);
        if (account == null && StringUtil.isNotEmpty(tenantId)) {
            account = accountService.getAccountInfo(tenantId);
        }
        EndUser user = SecurityUserHolder.getCurrentUser();
        if (account == null && user != null && user.getSaasAdmin() && tenantId.equals(user.getZhId())) {
            DynaBean tenant = serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId);
            if (tenant != null) {
                account = accountService.initAccount(tenant);
            }
        }
        return account;
    }

    /** 订单绑定的账户，没有绑定时按租户查找并绑定 */
    private DynaBean bindAccount(DynaBean order) {
        DynaBean account = findAccount(order.getStr("JE_SAAS_YH_ID"), order.getStr("JE_PAY_ACCOUNT_ID"));
        if (account == null) {
            throw new PlatformException("租户还没有账户", PlatformExceptionEnum.JE_SAAS_PAY_ERROR, new Object[]{order.getPkValue()});
        }
        // The account is written onto the order only when it differs, without any status
        // condition.
        if (!account.getStr("JE_PAY_ACCOUNT_ID").equals(order.getStr("JE_PAY_ACCOUNT_ID"))) {
            pcServiceTemplate.executeSql("UPDATE JE_PAY_ORDER SET JE_PAY_ACCOUNT_ID = ? WHERE JE_PAY_ORDER_ID = ?",
                    new Object[]{account.getStr("JE_PAY_ACCOUNT_ID"), order.getStr("JE_PAY_ORDER_ID")});
            order.set("JE_PAY_ACCOUNT_ID", account.getStr("JE_PAY_ACCOUNT_ID"));
        }
        return account;
    }

    private String orderSubject(DynaBean order) {
        List<String> names = new ArrayList<String>();
        for (DynaBean item : queryOrderItems(order.getStr("JE_PAY_ORDER_ID"))) {
            names.add(item.getStr("ORDERITEM_CPNAME"));
        }
        // Product names joined with commas, or the mall's default subject with the order number
        // when the order has no items.
        return names.isEmpty() ? "商城订单" + order.getStr("ORDER_NO") : StringUtil.buildSplitString(names.toArray(new String[0]), ",");
    }

    private static Document parseXml(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        // Rejects any document containing a DOCTYPE declaration, so no DTD or external entity is
        // read; such a reply throws and payByWeChat marks the payment failed.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader.read(new StringReader(xml));
    }

    private static String sku(String productName, int limitNumbers, int timeLength, String unitName) {
        // Example: product "CRM", 20 people and 1 year give "CRM*20人*1年"; without a people count
        // the middle part is left out.
        return limitNumbers > 0 ? productName + "*" + limitNumbers + "人*" + timeLength + unitName : productName + "*" + timeLength + unitName;
    }

    static String orderStatusName(String status) {
        if (ShoppingContantVars.ORDER_STATUS_CODE_10.equals(status)) {
            return ShoppingContantVars.ORDER_STATUS_NAME_10;
        } else if (ShoppingContantVars.ORDER_STATUS_CODE_20.equals(status)) {
            return ShoppingContantVars.ORDER_STATUS_NAME_20;
        } else if (ShoppingContantVars.ORDER_STATUS_CODE_30.equals(status)) {
            return ShoppingContantVars.ORDER_STATUS_NAME_30;
        } else if (ShoppingContantVars.ORDER_STATUS_CODE_40.equals(status)) {
            return ShoppingContantVars.ORDER_STATUS_NAME_40;
        } else if (ShoppingContantVars.ORDER_STATUS_CODE_50.equals(status)) {
            return ShoppingContantVars.ORDER_STATUS_NAME_50;
        }
        // Unknown codes are returned unchanged as their own name.
        return status;
    }

    /** 支付时限的起点：早于它创建的未支付订单已超时 */
    private static String timeoutCutoff() {
        // Example: at 10:31 the cutoff is 10:01; unpaid orders created earlier than that have
        // timed out.
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.MINUTE, -ORDER_TIMEOUT_MINUTES);
        return DateUtils.formatDateTime(cutoff.getTime());
    }

    /** 订单的支付截止时间：创建后 {@value #ORDER_TIMEOUT_MINUTES} 分钟，与超时取消的时限相同 */
    private static Date orderExpiry(DynaBean order) {
        // Example: an order created at 10:00:00 expires at 10:30:00; a creation time in another
        // format fails to parse here.
        return new Date(DateUtils.getDate(order.getStr("ORDER_CREATETIME"), "yyyy-MM-dd HH:mm:ss").getTime() + ORDER_TIMEOUT_MINUTES * 60000L);
    }

    private static double money(BigDecimal value) {
        // Half-up rounding to cents. Example: 2.345 becomes 2.35.
        return value.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static boolean sameMoney(double a, double b) {
        // Amounts count as equal when they differ by less than half a cent.
        return Math.abs(a - b) < 0.005;
    }

    private static String currentTenantId() {
        EndUser user = SecurityUserHolder.getCurrentUser();
        // An empty string when there is no logged-in user or the user has no tenant; callers treat
        // empty as having no tenant.
        return user == null ? "" : StringUtil.getDefaultValue(user.getZhId(), "");
    }
}
