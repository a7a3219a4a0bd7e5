/*
 * Spring MVC controller under /je/shoppingmall/bill that runs product purchases and account
 * top-ups for the logged-in tenant. It builds the pricing page data, creates and edits orders,
 * routes payment by pay type and receives the asynchronous gateway callbacks. Order saving and
 * scheduled cancellation hold a Redis lock from RedisLockService over a connection borrowed from
 * the JedisPool. Purchase flows through saveOrder, then promptlyPayment or payTheOrder, which
 * dispatch to payByBalance, payByWeChat or payByAli. The two gateway methods split balance-first
 * orders into a balance step (status "20") and a remainder step (status "50"), while callback
 * handlers turn any exception into a failure reply.
 */
package com.je.shoppingmall.controller;

import com.je.cache.redis.service.RedisLockService;
import com.je.cluster.ClusterBooter;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.result.BaseRespResult;
import com.je.core.util.DateUtils;
import com.je.core.util.MathExtend;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.shoppingmall.RechargeTypeEnum;
import com.je.shoppingmall.service.AccountService;
import com.je.shoppingmall.service.BillService;
import com.je.shoppingmall.service.ProductService;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * serviceTemplate, jsonBuilder, jsonAssist and toWrite are used here without being declared, so
 * they come from AbstractDynaController; the void endpoints write their output through toWrite.
 */
@Controller
@RequestMapping(value = "/je/shoppingmall/bill")
public class BillController extends AbstractDynaController {
    /**
     * Order-side service used for order reads, scheme generation, payment calls and the payment
     * callbacks.
     */
    @Autowired
    private BillService billService;
    @Autowired
    private ProductService productService;
    @Autowired
    private AccountService accountService;
    /**
     * Used together with pool: tryGetDistributedLock before the guarded work, then
     * releaseDistributedLock with the same key and requestId afterwards.
     */
    @Autowired
    RedisLockService redisLockService;
    /**
     * Source of Jedis connections; both lock users close the borrowed connection whether or not
     * the lock was obtained.
     */
    @Autowired
    JedisPool pool;
    /**
     * Receives the raw WeChat callback lines and the callback failures.
     */
    protected final Logger log = LoggerFactory.getLogger(BillController.class);


    /**
     * 产生人员限额方案
     */
    public List<DynaBean> generateMenupScheme(int limitNumbersInput, DynaBean productModel, Map<String, Object> result) {


        // Tenant id of the logged-in user, spliced into the purchase-record filter below to find
        // this tenant's earlier purchases of the product.
        String tenantId = SecurityUserHolder.getCurrentUser().getZhId();
        List<DynaBean> schemeModels;

        // Stays 0 unless the tenant-expiry branch runs, so disableSomeMenupSheme receives 0 for an
        // ordinary purchase.
        double refundAmount = 0;

        // expirationType from this map, together with checkTenantExpiration, decides the
        // expansion-after-expiry case, which is the only case here that reports a refund amount
        // and the last purchased SKU.
        Map<String, Object> currentPropductExpireInfo = productService.getCurrentPropductExpireInfo(productModel);
        String expirationType = (String) currentPropductExpireInfo.get("expirationType");

        //判断是否为到期扩容的，如果是，则必须提示回退金额
        if (productService.checkTenantExpiration() && expirationType.equals("01")) {

            //计算租户到期回退金额
            refundAmount = billService.getRefundAmount();

            // Written into the caller's result map so the response carries the refund amount
            // beside the scheme list.
            result.put("refundAmount", refundAmount);

            //判定上一次购买的产品的SKU
            String whereSql = " AND JE_SAAS_YH_ID = '" + tenantId + "' AND JE_SAAS_CP_ID = '" + productModel.getPkValue() + "' AND RECORD_TYPE_CODE = '1'";

            // Only rows with RECORD_TYPE_CODE '1' for this tenant and product are read; the code
            // below reads get(0), so this branch expects at least one such row.
            List<DynaBean> purchaseRecords = this.serviceTemplate.selectList("JE_PURCHASE_RECORD", whereSql);

            //按照时间降序排序
            purchaseRecords.sort(new Comparator<DynaBean>() {
                @Override
                public int compare(DynaBean o1, DynaBean o2) {
                    // Both RECORD_TIME strings are parsed with the pattern yyyy-MM-dd HH:mm:ss
                    // before they are compared.
                    Date purchaseDate1 = DateUtils.getDate(o1.getStr("RECORD_TIME"), "yyyy-MM-dd HH:mm:ss");

                    Date purchaseDate2 = DateUtils.getDate(o2.getStr("RECORD_TIME"), "yyyy-MM-dd HH:mm:ss");

                    // Comparing the second date to the first reverses natural order, so an earlier
                    // and a later record end up later-first and index 0 holds the newest purchase.
                    return purchaseDate2.compareTo(purchaseDate1);

                }
            });

            //获取该产品的最新一次交易记录
            result.put("lastPurchaseProductSku", purchaseRecords.get(0).getStr("RECORD_RPDUCT_SKU"));

        }

        // Schemes are built for the requested head count; disableSomeMenupSheme then adjusts their
        // visibility using the refund amount, so the refund has to be known before this pair runs.
        schemeModels = billService.generatePersonSheme(productModel, limitNumbersInput);


        //配置部分价格方案不可见
        billService.disableSomeMenupSheme(schemeModels, refundAmount);

        //判定最大限额
        int maxNumbers = productService.getMaxPeooleStragegy();
        // maxNumbers lets the page cap its head-count input; callers put their own keys into the
        // same map.
        result.put("maxNumbers", maxNumbers);

        // The caller marks schemes as chosen and adds them to its result; this method only builds
        // them.
        return schemeModels;
    }

    /**
     * 等待支付订单回显
     */
    @RequestMapping(value = "/getWaitingOrder", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult getWaitingOrder(MethodArgument param) {
        // Reloads a saved order so the payment page can be redrawn with the earlier choices
        // preselected.
        String orderId = param.getRequest().getParameter("orderId");

        DynaBean orderModel = billService.getOrderInfoById(orderId);
        String checkedPayType = orderModel.getStr("ORDER_PAYTYPE_CODE");
        List<DynaBean> orderItems = billService.queryOrderItems(orderId);
        // Product, scheme and head count are all read from the first order item only, so the order
        // needs at least one item.
        String productId = orderItems.get(0).getStr("JE_SAAS_CP_ID");
        String checkedSchemeId = orderItems.get(0).getStr("JE_PRICE_STRAGEGY_ID");
        int limitNumbersInput = orderItems.get(0).getInt("ORDERITEM_LIMIT_NUMBERS");

        //不为等待支付状态，返回异常信息
        String orderStatusCode = orderModel.getStr("ORDER_STATUS_CODE");
        // Only status "20", the waiting state named in the error message, is shown; any other
        // status returns 204 before the product, account and scheme lookups.
        if (!orderStatusCode.equals("20")) {
            return BaseRespResult.errorResult("204", "订单状态必须为支付中");
        }

        //获取是否优先采用余额支付
        String useBalance = orderModel.getStr("ORDER_USE_BALANCE_FIRST");

        // Holds every response value; generateMenupScheme also writes into it for MENUP products.
        Map<String, Object> result = new HashMap<>();

        //获取产品信息
        DynaBean productModel = productService.queryProductById(productId);

        //获取方案信息
        List<DynaBean> schemeModels = new ArrayList<>();

        //获取账户信息
        DynaBean accountModel = accountService.getAccountInfo();

        //获取支持人员限额
        int limitNumbers = productService.queryLimitNumbers();

        //获取支持的支付方式,boolean标记choosed
        List<DynaBean> payTypes = billService.queryPayType();
        // Each pay type gets choosed as the string "true" or "false", true where payTypeCode
        // equals the order's stored pay type; when none matches, all are "false".
        for (DynaBean payType : payTypes) {
            if (payType.getStr("payTypeCode").equals(checkedPayType)) {
                payType.setStr("choosed", "true");
            } else {
                payType.setStr("choosed", "false");
            }
        }

        //根据产品类型选择方案
        String productPayType = productModel.getStr("CP_CPTYPE_CODE");
        // CRM products get the official schemes and MENUP products the head-count schemes; any
        // other product type leaves schemeModels empty, so nothing is marked below.
        if (productPayType.equals("CRM")) {
            //CRM为用户、服务版本方案
            schemeModels = billService.generateOfficialScheme(productModel);
        } else if (productPayType.equals("MENUP")) {

            // The saved head count is echoed so the page can refill its input field.
            result.put("limitNumbersInput", limitNumbersInput);
            //人员限额方案
            schemeModels = generateMenupScheme(limitNumbersInput, productModel, result);
        }

        //选择方案
        for (DynaBean schemeModel : schemeModels) {

            // Same choosed marking as the pay types, keyed by the scheme id stored on the first
            // order item.
            if (schemeModel.getStr("schemeId").equals(checkedSchemeId)) {

                schemeModel.setStr("choosed", "true");

            } else {
                schemeModel.setStr("choosed", "false");

            }

        }

        // The keys set here match those of getBillSnapshot, plus useBalance and, for MENUP, the
        // keys written by generateMenupScheme.
        result.put("productInfo", productModel);
        result.put("schemeInfo", schemeModels);
        result.put("accountInfo", accountModel);
        // peekValue is the tenant's current head-count limit from queryLimitNumbers, not the head
        // count of this order.
        result.put("peekValue", limitNumbers);
        result.put("payTypesInfo", payTypes);
        // The order's stored balance-first flag, so the page can restore that choice.
        result.put("useBalance", useBalance);

        return BaseRespResult.successResult(result);
    }

    /**
     * 获取订单快照，即所见即所得
     */
    @RequestMapping(value = "/getBillSnapshot", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult getBillSnapshot(MethodArgument param) {

        // Builds the first view of the purchase page for a product before any order exists;
        // nothing is marked as chosen.
        Map<String, Object> result = new HashMap<>();
        String productId = param.getRequest().getParameter("productId");
        DynaBean productModel = productService.queryProductById(productId);

        //获取方案信息
        List<DynaBean> schemeModels = new ArrayList<>();

        //获取账户信息
        DynaBean accountModel = accountService.getAccountInfo();

        //获取支持人员限额
        int limitNumbers = productService.queryLimitNumbers();

        //获取支持的支付方式
        List<DynaBean> payTypes = billService.queryPayType();

        //根据产品类型选择方案
        String productPayType = productModel.getStr("CP_CPTYPE_CODE");
        // Same product-type split as getWaitingOrder; types other than CRM and MENUP return an
        // empty scheme list.
        if (productPayType.equals("CRM")) {
            //CRM为用户、服务版本方案
            schemeModels = billService.generateOfficialScheme(productModel);
        } else if (productPayType.equals("MENUP")) {

            //需判断当前的value加上默认值以后是否大于最大值
            int currentLimitNumbers = productService.queryLimitNumbers();
            // A MENUP snapshot always starts from a default of 10 extra people, so it is refused
            // when that default would pass the cap: current 95 with cap 100 gives 105 and error
            // 206, current 90 gives exactly 100 and passes.
            if (currentLimitNumbers + 10 > productService.getMaxPeooleStragegy()) {
                return BaseRespResult.errorResult("206", "对不起，蒜瓣暂时仅支持" + productService.getMaxPeooleStragegy() + "人的使用，您已达到最大支持数量。");
            }
            //人员限额方案
            schemeModels = generateMenupScheme(10, productModel, result);
        }

        result.put("productInfo", productModel);
        result.put("schemeInfo", schemeModels);
        result.put("accountInfo", accountModel);
        // peekValue is the limit read before the MENUP branch; the branch reads it again for its
        // own check.
        result.put("peekValue", limitNumbers);
        result.put("payTypesInfo", payTypes);

        return BaseRespResult.successResult(result);
    }

    /**
     * 获取人员价格方案
     */
    @RequestMapping(value = "/getPersonPriceStragegy", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult getPersonPriceStragegy(MethodArgument param) {

        // Recomputes only the head-count schemes when the user changes the count on the page; the
        // response holds schemeInfo alone.
        Map<String, Object> result = new HashMap<>();
        String productId = param.getRequest().getParameter("productId");
        // Fetched only to read the product type; the product is fetched again below for scheme
        // generation.
        DynaBean dynaBean = this.productService.getProductById(productId);
        String productPayType = dynaBean.getStr("CP_CPTYPE_CODE");

        //获取当前的人员限额，用于判定最大限额
        int currentLimitNumbers = productService.queryLimitNumbers();


        //MENUP为人员限额方案
        if (!productPayType.equals("MENUP")) {
            return BaseRespResult.errorResult("208", "订单中选购的产品必须为人员限额");
        }

        // A missing parameter or the exact string "0" gives 205; any other text reaches parseInt,
        // which throws NumberFormatException when it is not an integer.
        if (param.getRequest().getParameter("limitNumbersInput") == null || param.getRequest().getParameter("limitNumbersInput").equals("0")) {
            return BaseRespResult.errorResult("205", "人员限额数量必填");
        } else {
            int limitNumbersInput = Integer.parseInt(param.getRequest().getParameter("limitNumbersInput"));

            // The requested extra people are added to the current limit: input 20 with current 85
            // and cap 100 gives 105 and error 207, while input 15 gives exactly 100 and is
            // allowed, since only a sum above the cap fails.
            if (limitNumbersInput + currentLimitNumbers > productService.getMaxPeooleStragegy()) {
                return BaseRespResult.errorResult("207", "人员限额数量必须小于" + productService.getMaxPeooleStragegy());
            }


            DynaBean productModel = productService.getProductById(productId);


            //获取方案信息
            List<DynaBean> schemeModels;

            //判定是否为到期扩容的，如果是，则必须提示回退金额
            double refundAmount = 0;

            Map<String, Object> currentPropductExpireInfo = productService.getCurrentPropductExpireInfo(productModel);
            String expirationType = (String) currentPropductExpireInfo.get("expirationType");

            // Same expiry test as generateMenupScheme, repeated because this path calls the
            // services directly and returns only the schemes.
            if (productService.checkTenantExpiration() && expirationType.equals("01")) {

                //计算租户到期回退金额
                refundAmount = billService.getRefundAmount();

            }

            // Generation and visibility adjustment run in the same order as in
            // generateMenupScheme, so both endpoints produce the same schemes for the same input
            // and refund.
            schemeModels = billService.generatePersonSheme(productModel, limitNumbersInput);


            //配置部分价格方案不可见
            billService.disableSomeMenupSheme(schemeModels, refundAmount);

            // Unlike generateMenupScheme, no refundAmount, last SKU or maxNumbers is added here.
            result.put("schemeInfo", schemeModels);

            return BaseRespResult.successResult(result);

        }


    }

    /**
     * 点击支付按钮后执行的动作
     * 保存订单信息，校验帐户信息后，返回订单Id
     */
    @RequestMapping(value = "/saveOrder", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult saveOrder(MethodArgument param) {
        //分布式锁过期时间
        int expireTime = 10000;
        // Runs when the user presses pay: validates inputs, takes a per-product Redis lock, saves
        // the order, runs payBefore on it and returns the new order id.
        String useBalance = param.getRequest().getParameter("useBalance");
        String productId = param.getRequest().getParameter("productId");
        final String schemeId = param.getRequest().getParameter("schemeId");
        String payTypeCode = param.getRequest().getParameter("payTypeCode");
        String payTypeName = param.getRequest().getParameter("payTypeName");

        //不为空判定，参数必填
        if (!StringUtil.isEmpty(productId) && !StringUtil.isEmpty(schemeId) && !StringUtil.isEmpty(payTypeCode) && !StringUtil.isEmpty(payTypeName)) {

            // An absent balance-first flag is stored as "0".
            if (StringUtil.isEmpty(useBalance)) {
                useBalance = "0";
            }

            //当前人员限额扩容，用于计算后续金额

            int limitNumbersInput = 0;
            // Read before the product type is known; it is used only by the MENUP check below.
            int currentLimitNumbers = productService.queryLimitNumbers();

            DynaBean productModel = productService.queryProductById(productId);

            String productPayType = productModel.getStr("CP_CPTYPE_CODE");

            // Only MENUP products need a head count; for other types limitNumbersInput stays 0 and
            // is saved as 0.
            if (productPayType.equals("MENUP")) {
                //人员限额必填

                if (param.getRequest().getParameter("limitNumbersInput") == null || param.getRequest().getParameter("limitNumbersInput").equals("0")) {
                    return BaseRespResult.errorResult("205", "人员限额数量必填");
                } else {
                    limitNumbersInput = Integer.parseInt(param.getRequest().getParameter("limitNumbersInput"));

                    // Same rule as getPersonPriceStragegy: a sum above the cap is refused with
                    // 207, a sum equal to it passes.
                    if (limitNumbersInput + currentLimitNumbers > productService.getMaxPeooleStragegy()) {
                        return BaseRespResult.errorResult("207", "人员限额数量必须小于" + productService.getMaxPeooleStragegy());
                    }

                }
            }
            //生成锁标识
            String projectName = ClusterBooter.getClusterProject();
            String index = ClusterBooter.getClusterIndex();
            String clusterName = ClusterBooter.getClusterName();
            // requestId names this node as cluster/project/index, and the same value is given to
            // the release in finally, tying the lock to this node.
            String requestId = clusterName + "/" + projectName + "/" + index;
            // The key is built from the product id alone, so saves for different products never
            // contend for the same lock.
            String lockKey = "SaveOrderLock" + productId;
            Jedis jedis = pool.getResource();
            // expireTime of 10000 is passed to the lock service as the lock's expiry, in the unit
            // that service uses.
            boolean isLock = redisLockService.tryGetDistributedLock(jedis, lockKey, requestId, expireTime);
            //未获取到锁，返回异常
            if (!isLock) {
                // On a missed lock the connection is closed here because the try/finally below is
                // never entered.
                jedis.close();
                return BaseRespResult.errorResult("202", "订单中的产品已在支付过程中，请核查。");
            }
            // From here on every return and every exception passes through finally, which releases
            // the lock and closes the connection.
            try {
                String invoiceNeed = param.getRequest().getParameter("invoiceNeed");
                if (StringUtil.isEmpty(invoiceNeed)) {
                    invoiceNeed = "0";
                }


                //校验账户支付情况，是否该购买此条产品
                //条件1：该条SKU是否已经生成订单，防止重复点击和重复下单
                boolean isOrderPayed = billService.isOrderPayed(productModel);

                // A false result from isOrderPayed means the product is already in an order under
                // payment, answered with the same 202 message as a missed lock.
                if (!isOrderPayed) {
                    return BaseRespResult.errorResult("202", "订单中的产品已在支付过程中，请核查。");
                } else {
                    //开始保存订单

                    DynaBean pageModel = new DynaBean();
                    // pageModel carries the page values under the keys saveOrderInfo reads, with
                    // the fixed billType and billStatus values "10" set alongside.
                    pageModel.setStr("JE_SAAS_CP_ID", productId);
                    pageModel.setStr("schemeId", schemeId);
                    pageModel.setStr("payTypeCode", payTypeCode);
                    pageModel.setStr("payTypeName", payTypeName);
                    // 0 for non-MENUP products, otherwise the validated head count.
                    pageModel.setInt("limitNumbersInput", limitNumbersInput);
                    pageModel.setStr("isInvoiceNeed", invoiceNeed);
                    //单据类型
                    pageModel.setStr("billType", "10");
                    //单据状态
                    pageModel.setStr("billStatus", "10");
                    //是否优先余额支付
                    pageModel.setStr("useBalance", useBalance);

                    // saveOrderInfo returns the new order's primary key; payBefore then receives
                    // the order re-read by that key, so it sees the stored values rather than
                    // pageModel.
                    String orderPkValue = billService.saveOrderInfo(pageModel);

                    //账户信息校验
                    billService.payBefore(billService.getOrderInfoById(orderPkValue));

                    return BaseRespResult.successResult(orderPkValue);
                }
            } catch (Exception e) {
                // Printed and rethrown unchanged; the lock is still released by finally before the
                // exception leaves the method.
                e.printStackTrace();
                throw e;
            } finally {
                // Release uses the same lockKey and requestId that were used to acquire the lock.
                redisLockService.releaseDistributedLock(jedis, lockKey, requestId);
                jedis.close();
            }
        } else {
            // Reached when any of productId, schemeId, payTypeCode or payTypeName is empty;
            // useBalance and invoiceNeed are optional and default to "0".
            return BaseRespResult.errorResult("101", "参数必填");
        }

    }

    /**
     * 获取订单信息
     */
    @RequestMapping(value = "/getOrder", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getOrder(MethodArgument param) {
        // Writes the order as JSON through toWrite instead of returning a value, which is why the
        // method is void.
        String orderId = param.getRequest().getParameter("orderId");

        DynaBean orderModel = billService.getOrderInfoById(orderId);
        this.toWrite(jsonBuilder.returnSuccessJson(jsonAssist.buildModelJson(orderModel)), param.getRequest(), param.getResponse());
    }

    /**
     * 获取账户信息
     */
    @RequestMapping(value = "/getAccountInfo", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getAccountInfo(MethodArgument param) {
        //获取当前账户信息
        DynaBean accountInfo = accountService.getAccountInfo();
        //进行返回
        this.toWrite(jsonBuilder.returnSuccessJson(jsonAssist.buildModelJson(accountInfo)), param.getRequest(), param.getResponse());

    }

    /**
     * 优先使用余额支付，余额不足时部分支付，剩余金额走第三方支付
     */
    private BaseRespResult partialPayByBalance(String validateCodeInput, DynaBean orderModel) {
        // Available funds are ACCOUNT_BALANCE minus the frozen ACCOUNT_AMOUNT, e.g. 120 minus 20
        // gives 100.
        DynaBean accountInfo = this.accountService.getAccountInfo();
        //获取当前账户余额
        double currentAccountBalance = accountInfo.getDouble("ACCOUNT_BALANCE");

        //获取当前冻结金额
        double currentFrozenAmount = accountInfo.getDouble("ACCOUNT_AMOUNT");


        //账户的实际可用金额
        double availableAmount = currentAccountBalance - currentFrozenAmount;

        //如果可用金额为0，返回信息
        if (availableAmount <= 0) {
            // Checked before the phone code, so an account with nothing available is refused
            // without validating the code.
            return BaseRespResult.errorResult("2000", "账户可用金额为0");
        }

        //判断验证码为空则不支持
        if (StringUtil.isEmpty(validateCodeInput)) {
            return BaseRespResult.errorResult("101", "验证码必须输入。");
        }

        // validatePhoneCode returns "300" on success; any other value is passed back to the client
        // as the error code.
        String validateAccountCode = this.accountService.validatePhoneCode(validateCodeInput, orderModel);
        if (!validateAccountCode.equals("300")) {
            //不通过
            return BaseRespResult.errorResult(validateAccountCode, "验证码错误。");
        }
        //获取订单支付金额
        Map<String, String> payResult = new HashMap();
        // The order total picks full or partial balance payment: with 100 available, a total of 80
        // is paid entirely from balance and a total of 150 is split.
        double orderPaymentAmount = orderModel.getDouble("ORDER_PAYMENT");


        //可用金额足够支付订单时，全部使用余额支付
        if (availableAmount - orderPaymentAmount >= 0) {
            //余额支付后，支付方式为余额支付

            orderModel.setStr("ORDER_PAYTYPE_CODE", "10");
            // When the balance covers the order, the pay type is switched to "10" (balance) and
            // stored, so later reads of the order show a balance payment.
            orderModel.setStr("ORDER_PAYTYPE_NAME", "余额支付");


            this.serviceTemplate.buildModelModifyInfo(orderModel);

            // These two keys name JE_PAY_ORDER and its key column for the generic
            // serviceTemplate.update.
            orderModel.set("$PK_CODE$", "JE_PAY_ORDER_ID");
            orderModel.set("$TABLE_CODE$", "JE_PAY_ORDER");
            orderModel = this.serviceTemplate.update(orderModel);


            // Hands the updated bean to payByBalance, which validates the phone code again before
            // paying.
            return payByBalance(orderModel, validateCodeInput);
        }


        // Otherwise the service records the partial balance payment; the remainder is paid later
        // through the gateway's status "50" step, which uses getRemainAmount.
        this.billService.partialPayByBalance(orderModel);

        // The reply carries the order id so the client can start that second gateway step.
        payResult.put("orderId", orderModel.getPkValue());

        //根据支付方式的不同，加以选择

        String payTypeCode = orderModel.getStr("ORDER_PAYTYPE_CODE");


        // The result code follows the order's gateway: "1005" for pay type "20" and "1006" for
        // "30"; any other type returns only orderId.
        if (payTypeCode.equals("20")) {
            //微信支付
            payResult.put("payResult", "1005");
        } else if (payTypeCode.equals("30")) {
            //支付宝支付
            payResult.put("payResult", "1006");
        }

        return BaseRespResult.successResult(payResult);
    }

    /**
     * 获取余额部分支付后剩余的待支付金额
     */
    private double getRemainAmount(DynaBean orderModel) {
        // Stays 0 when no matching payment detail exists, which both gateway methods turn into
        // error 213.
        double remainAmount = 0;
        //寻找该订单下的支付明细，即其他支付方式部分支付后的情况
        double paymentAmount = orderModel.getDouble("ORDER_PAYMENT");

        List<DynaBean> paymentDetails = billService.queryPaymentDetailById(orderModel.getPkValue());

        // The break means only the first detail with PAYMENT_FROM "1" and status "20" counts; its
        // amount is taken off the order total.
        for (DynaBean paymentDetail : paymentDetails) {
            String transactionType = paymentDetail.getStr("PAYMENT_FROM");
            String paymentStatus = paymentDetail.getStr("PAYMENT_PAYSTATUS_CODE");
            //除去余额支付后，其他支付方式的剩余可支付金额
            if (transactionType.equals("1") && paymentStatus.equals("20")) {
                // E.g. total 150 with a detail of 100 gives 50; total 100.00 with 33.33 gives
                // 66.67 after rounding.
                remainAmount = paymentAmount - paymentDetail.getDouble("PAYMENT_AMOUNT");

                BigDecimal bigDecimal = new BigDecimal(remainAmount);

                // The double difference can carry binary noise, so setScale(2, HALF_UP) rounds it
                // to whole cents before it is turned back into a double.
                remainAmount = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                break;
            }
        }
        return remainAmount;
    }

    /**
     * Pays the whole order from balance once the phone code passes; an empty code returns 101
     * before validatePhoneCode is called.
     */
    private BaseRespResult payByBalance(DynaBean orderModel, String validateCodeInput) {
        if (StringUtil.isEmpty(validateCodeInput)) {
            return BaseRespResult.errorResult("101", "验证码必须输入。");
        }
        //"orderId":"","payResult":"1000"
        Map<String, String> payResult = new HashMap();
        String orderId = orderModel.getPkValue();
        String validateAccountCode = this.accountService.validatePhoneCode(validateCodeInput, orderModel);
        // Only "300" lets payTheOrderByBalance run; the reply then carries the order id and
        // payResult "1000".
        if (validateAccountCode.equals("300")) {
            this.billService.payTheOrderByBalance(orderModel);
            payResult.put("orderId", orderId);
            payResult.put("payResult", "1000");

            return BaseRespResult.successResult(payResult);
        } else {
            // Any other validation result becomes the error code with the wrong-code message.
            return BaseRespResult.errorResult(validateAccountCode, "验证码错误。");
        }
    }

    /**
     * 微信支付的情况
     */
    public BaseRespResult payByWeChat(DynaBean orderModel, String validateCodeInput) {

        //0或者1
        String useBalance = orderModel.getStr("ORDER_USE_BALANCE_FIRST");
        // Status and the balance-first flag pick one of three paths: a full WeChat QR payment, the
        // balance step, or a WeChat QR for the remainder.
        String orderStatus = orderModel.getStr("ORDER_STATUS_CODE");
        String orderId = orderModel.getPkValue();
        Map<String, String> payResult = new HashMap<>();

        //如果无需优先余额的情况下
        if (!"1".equals(useBalance)) {

            //调用微信支付，获取二维码路径
            String qrCodePath = this.billService.payByWeChat(orderModel);
            // Without balance-first ("1"), the whole ORDER_PAYMENT is charged through WeChat and
            // the status is not checked on this path.
            payResult.put("orderId", orderId);
            payResult.put("payResult", "1003");
            //直接返回支付金额为订单支付金额
            double paymentAmount = orderModel.getDouble("ORDER_PAYMENT");
            // The amount is sent as text through string concatenation, e.g. a double 150 becomes
            // "150.0".
            payResult.put("paymentAmount", paymentAmount + "");
            payResult.put("qrCodePath", qrCodePath);

            return BaseRespResult.successResult(payResult);
        }


        //第一次部分支付的情况
        if (orderStatus.equals("20")) {

            return partialPayByBalance(validateCodeInput, orderModel);
        }

        //余额部分支付完成后的情况
        if (orderStatus.equals("50")) {

            //执行二次支付的情况

            //二次支付易错点
            //使用微信支付，要考虑当前部分支付的金额

            double remainAmount = getRemainAmount(orderModel);

            // Status "50" with nothing left to pay, or with no matching payment detail, ends in
            // error 213 rather than a zero-amount charge.
            if (remainAmount > 0) {
                //设置本次二次支付金额为二次支付金额
                orderModel.setDouble("ORDER_PAYMENT", remainAmount);

                // ORDER_PAYMENT on this bean was overwritten with the remainder first, so the QR
                // is built for that amount; e.g. total 150 with 100 paid from balance asks for 50.
                String qrCodePath = this.billService.payByWeChat(orderModel);

                payResult.put("orderId", orderId);
                payResult.put("payResult", "1003");
                payResult.put("qrCodePath", qrCodePath);
                // The remainder, not the order total, is returned as paymentAmount.
                payResult.put("paymentAmount", remainAmount + "");

                return BaseRespResult.successResult(payResult);
            }
            return BaseRespResult.errorResult("213", "订单数据产生问题，请联系管理员。");
        }

        // Any status other than "20" or "50" on a balance-first order also ends in 213.
        return BaseRespResult.errorResult("213", "订单数据产生问题，请联系管理员。");

    }

    /**
     * 支付宝部分或者全额支付的情况
     */
    public BaseRespResult payByAli(DynaBean orderModel, String validateCodeInput) {

        // Mirrors payByWeChat with the Alipay service call, replying with the request HTML and
        // payResult "1002" instead of a QR path and "1003", and without a paymentAmount.
        Map<String, String> payResult = new HashMap<>();
        String useBalance = orderModel.getStr("ORDER_USE_BALANCE_FIRST");
        String orderStatus = orderModel.getStr("ORDER_STATUS_CODE");
        String orderId = orderModel.getPkValue();


        //确认本次是不是以全额进行支付
        if (!"1".equals(useBalance)) {

            //调用支付宝支付，获取支付请求页面
            String unifiedOrderRequestHtml = this.billService.payByAli(orderModel);

            // The same three reply keys are used for a full payment and for the remainder step.
            payResult.put("orderId", orderId);
            payResult.put("payResult", "1002");
            payResult.put("unifiedOrderRequestHtml", unifiedOrderRequestHtml);

            return BaseRespResult.successResult(payResult);
        }


        //第一次部分支付的情况
        if (orderStatus.equals("20")) {

            return partialPayByBalance(validateCodeInput, orderModel);

        }

        //余额部分支付完成后的情况
        if (orderStatus.equals("50")) {

            //执行二次支付的情况

            //二次支付易错点
            //使用支付宝支付，要考虑当前部分支付的金额
            double remainAmount = getRemainAmount(orderModel);

            // As in payByWeChat, the remainder has to be positive and replaces ORDER_PAYMENT on
            // the bean before the service call.
            if (remainAmount > 0) {
                //设置本次二次支付金额为二次支付金额
                orderModel.setDouble("ORDER_PAYMENT", remainAmount);

                String unifiedOrderRequestHtml = this.billService.payByAli(orderModel);

                payResult.put("orderId", orderId);
                payResult.put("payResult", "1002");
                payResult.put("unifiedOrderRequestHtml", unifiedOrderRequestHtml);

                return BaseRespResult.successResult(payResult);
            }
            return BaseRespResult.errorResult("213", "订单数据产生问题，请联系管理员。");
        }

        return BaseRespResult.errorResult("213", "订单数据产生问题，请联系管理员。");
    }

    /**
     * 支付某个订单
     */
    @RequestMapping(value = "/payTheOrder", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult payTheOrder(MethodArgument param) {
        //根据订单Id查询订单信息
        String orderId = param.getRequest().getParameter("orderId");
        // Order and items are loaded together because checkOrder validates them as a pair.
        DynaBean orderModel = this.billService.getOrderInfoById(orderId);
        List<DynaBean> orderItems = billService.queryOrderItems(orderId);
        //进行订单校验
        String checkOrderCode = this.billService.checkOrder(orderModel, orderItems);
        // checkOrder has to return "100"; any other code is returned with the generic message.
        if (!checkOrderCode.equals("100")) {
            return BaseRespResult.errorResult(checkOrderCode, "订单数据产生问题，请联系管理员。");
        } else {
            //还需要校验订单是否为支付超时
            boolean timeoutCheckResult = this.billService.checkOrderTimeout(orderModel);

            // A timed-out order is cancelled here before the 211 reply, so a late payment attempt
            // also closes the order.
            if (timeoutCheckResult) {
                //取消超时订单
                this.billService.cancelOrder(orderModel);
                return BaseRespResult.errorResult("211", "订单已超时。请重新下单");
            }

            //获取支付信息
            String payTypeCode = orderModel.getStr("ORDER_PAYTYPE_CODE");
            //根据支付方式决定调用哪种支付
            if (payTypeCode.equals("10")) {
                //余额支付
                return payByBalance(orderModel, param.getRequest().getParameter("validateCode"));
            } else if (payTypeCode.equals("20")) {
                //微信支付
                return payByWeChat(orderModel, param.getRequest().getParameter("validateCode"));
            } else if (payTypeCode.equals("30")) {
                //支付宝支付
                return payByAli(orderModel, param.getRequest().getParameter("validateCode"));
            }
            // Reached for a pay type other than "10", "20" or "30".
            return BaseRespResult.errorResult("2000", "支付失败，原因未知，请联系管理员");
        }
    }

    /**
     * 判断金额是否为数字
     */
    private boolean isMoneyFormate(String amount) {
        // The pattern takes a whole part with no leading zero (or a single 0), then an optional
        // point with up to two digits: "12.34", "0.5" and "5." pass, while "012", ".5", "1.234"
        // and "-1" fail.
        Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$"); // 判断小数点后2位的数字的正则表达式
        //有效数字
        Matcher match = pattern.matcher(amount);
        if (!match.matches()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 充值账户
     */
    @RequestMapping(value = "/rechargeAccount", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult rechargeAccount(MethodArgument param) {

        // Starts a top-up through WeChat or Alipay; the reply's rechargeNo is the serial number
        // that checkChargeSuccess looks up.
        Map<String, String> rechargeResult = new HashMap();
        if (StringUtil.isEmpty(param.getRequest().getParameter("amount"))) {
            return BaseRespResult.errorResult("101", "金额必填");
        }
        String amountStr = param.getRequest().getParameter("amount");
        // The regex runs before parsing, so Double.parseDouble only ever sees plain decimals.
        if (!isMoneyFormate(amountStr)) {
            return BaseRespResult.errorResult("102", "数字金额格式出错");
        }
        double amount = Double.parseDouble(param.getRequest().getParameter("amount"));

        // The regex still lets zero forms such as "0", "0.00" or "0." through, so they are refused
        // here with 9001.
        if (amount <= 0.00) {
            return BaseRespResult.errorResult("9001", "充值金额不能小于等于0");
        }

        String rechargeTypeCode = param.getRequest().getParameter("rechargeTypeCode");

        // Only the code of the enum's WeChat constant picks WeChat; any other rechargeTypeCode
        // falls into the Alipay branch.
        if (rechargeTypeCode.equals(RechargeTypeEnum.微信充值.getCode())) {
            Map<String, Object> returnObject = accountService.unifiedOrderByWechat(amount, rechargeTypeCode);

            // The service map carries the new account-detail bean and the QR path under fixed keys
            // that are read here.
            DynaBean accountDetail = (DynaBean) returnObject.get("accountDetail");
            String qrCodePath = (String) returnObject.get("qrCodePath");


            rechargeResult.put("rechargeNo", accountDetail.getStr("SERIAL_NO"));
            rechargeResult.put("accountDetailId", accountDetail.getPkValue());
            //进入微信支付状态
            rechargeResult.put("payResult", "1003");
            //直接返回付款金额为支付金额
            double paymentAmount = accountDetail.getDouble("ACCOUNT_AMOUNT");

            // paymentAmount comes from the account detail's ACCOUNT_AMOUNT rather than from the
            // request value.
            rechargeResult.put("paymentAmount", paymentAmount + "");
            rechargeResult.put("qrCodePath", qrCodePath);

            return BaseRespResult.successResult(rechargeResult);


        } else {
            // The Alipay service returns its request page under "sHtmlText", passed on as
            // unifiedOrderRequestHtml.
            Map<String, Object> returnObject = this.accountService.unifiedOrderByAli(amount, rechargeTypeCode);
            String unifiedOrderRequestHtml = (String) returnObject.get("sHtmlText");
            DynaBean accountDetail = (DynaBean) returnObject.get("accountDetail");

            rechargeResult.put("rechargeNo", accountDetail.getStr("SERIAL_NO"));
            rechargeResult.put("accountDetailId", accountDetail.getPkValue());
            rechargeResult.put("payResult", "1002");
            rechargeResult.put("unifiedOrderRequestHtml", unifiedOrderRequestHtml);

            return BaseRespResult.successResult(rechargeResult);
        }
    }

    /**
     * 检查订单状态，是否为支付成功
     */
    @RequestMapping(value = "/checkOrderPaySuccess", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void checkOrderPaySuccess(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String orderId = request.getParameter("orderId");

        // The order id is escaped before it is spliced into the filter; a row with this id and
        // status "30" counts as paid.
        String whereSql = " AND ORDER_STATUS_CODE='30' AND JE_PAY_ORDER_ID='" + escapeSql(orderId) + "'";
        long count = serviceTemplate.selectCount("JE_PAY_ORDER", whereSql);

        if (count > 0) {
            // The payload is quoted so the JSON wrapper receives a JSON string literal.
            this.toWrite(jsonBuilder.returnSuccessJson("\"success\""), param.getRequest(), param.getResponse());

        } else {
            this.toWrite(jsonBuilder.returnFailureJson("\"fail\""), param.getRequest(), param.getResponse());

        }

    }

    /**
     * 检查账户充值是否成功
     *
     * @param param 请求参数，含充值流水号serialNo
     */
    @RequestMapping(value = "/checkChargeSuccess", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void checkChargeSuccess(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String serialNo = request.getParameter("serialNo");

        // A top-up counts as done when a JE_ACCOUNT_DETAIL row with this serial number has
        // RECHARGE_STATUS "20"; a null serial number is written into the filter as the text null.
        String whereSql = " AND SERIAL_NO='" + escapeSql(serialNo) + "' AND RECHARGE_STATUS='20'";
        long count = serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", whereSql);

        if (count > 0) {
            this.toWrite(jsonBuilder.returnSuccessJson("\"success\""), param.getRequest(), param.getResponse());

        } else {
            this.toWrite(jsonBuilder.returnFailureJson("\"fail\""), param.getRequest(), param.getResponse());

        }

    }

    @RequestMapping(value = "/rechargeCallbackByAli", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void rechargeCallbackByAli(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        Map requestParams = request.getParameterMap();
        // Starts as "fail" so the finally block writes a failure reply even when the service
        // throws.
        String rechargeResult = "fail";
        try {
            rechargeResult = this.accountService.payByAliCallback(requestParams);
        } catch (Exception e) {
            rechargeResult = "fail";
            log.error(e.getMessage(), e);
            e.printStackTrace();
        } finally {
            // Runs on every path, so the gateway always receives either the service's text or
            // "fail".
            this.toWrite(rechargeResult, param.getRequest(), param.getResponse());
        }
    }

    /**
     * 微信账户充值回调
     */
    @RequestMapping(value = "/rechargeCallbackByWechat", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void rechargeCallbackByWechat(MethodArgument param) {
        // The FAIL XML reply is the default; it is replaced only when the service returns its own
        // reply.
        String rechargeResult = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>";
        HttpServletRequest request = param.getRequest();
        BufferedReader reader = null;
        try {
            reader = request.getReader();
            String line = "";
            String xmlString = null;
            StringBuffer inputString = new StringBuffer();
            // Lines are joined without line breaks, and each line is logged as it arrives.
            while ((line = reader.readLine()) != null) {
                inputString.append(line);
                log.info("账户充值，微信支付回调输出：" + line);

            }
            xmlString = inputString.toString();
            request.getReader().close();
            // parseCallbackXml refuses any document that declares a DOCTYPE, so such a body throws
            // and ends in the catch with the FAIL reply.
            Document doc = parseCallbackXml(xmlString);

            // The parsed document goes to the account-side callback, whose return value is the
            // reply.
            rechargeResult = this.accountService.payByWechatCallback(doc);
        } catch (Exception ex) {
            rechargeResult = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>";
            log.error(ex.getMessage(), ex);
        } finally {
            // Runs on every path, so the caller always gets either the service's reply or the FAIL
            // XML.
            this.toWrite(rechargeResult, param.getRequest(), param.getResponse());
        }
    }

    /**
     * 发送验证码到用户手机
     *
     * @param param 请求参数，含订单Id
     */
    @RequestMapping(value = "/sendValidateCodeToPhone", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void sendValidateCodeToPhone(MethodArgument param) {
        // Sends a code for the given order to the account's phone and returns that phone number to
        // the page as a JSON string.
        String orderId = param.getRequest().getParameter("orderId");
        DynaBean orderModel = this.billService.getOrderInfoById(orderId);
        DynaBean accountInfo = this.accountService.getAccountInfo();
        String userPhoneNumber = accountInfo.getStr("ACCOUNT_PHONE");

        // Both this call and the later validatePhoneCode calls in the balance paths receive the
        // order bean.
        this.accountService.sendValidateCode(accountInfo, orderModel);

        this.toWrite(jsonBuilder.returnSuccessJson("\"" + userPhoneNumber + "\""), param.getRequest(), param.getResponse());
    }

    /**
     * Edits a waiting order's scheme, pay type, head count, invoice flag and balance-first flag,
     * using the same input rules as saveOrder but without a lock.
     */
    @RequestMapping(value = "/updateOrderInfo", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult updateOrderInfo(MethodArgument param) {
        String orderId = param.getRequest().getParameter("orderId");

        final String schemeId = param.getRequest().getParameter("schemeId");
        String payTypeCode = param.getRequest().getParameter("payTypeCode");
        String payTypeName = param.getRequest().getParameter("payTypeName");
        String useBalance = param.getRequest().getParameter("useBalance");
        if (StringUtil.isEmpty(useBalance)) {
            useBalance = "0";
        }

        // Stays 0 for non-MENUP products and is stored as 0.
        int limitNumbersInput = 0;
        //当前人员限额扩容，用于计算后续金额
        int currentLimitNumbers = productService.queryLimitNumbers();

        String isInvoiceNeed = param.getRequest().getParameter("isInvoiceNeed");
        if (StringUtil.isEmpty(isInvoiceNeed)) {
            isInvoiceNeed = "0";
        }
        // The product is taken from the first stored order item, not from the request, so this
        // endpoint cannot change an order's product.
        List<DynaBean> orderItems = billService.queryOrderItems(orderId);


        //判定完成后，可以校验产品信息
        String productId = orderItems.get(0).getStr("JE_SAAS_CP_ID");
        DynaBean productModel = productService.getProductById(productId);


        String productPayType = productModel.getStr("CP_CPTYPE_CODE");

        // MENUP rules match saveOrder: missing or "0" gives 205, a sum above the cap gives 207.
        if (productPayType.equals("MENUP")) {
            //人员限额必填

            if (param.getRequest().getParameter("limitNumbersInput") == null || param.getRequest().getParameter("limitNumbersInput").equals("0")) {
                return BaseRespResult.errorResult("205", "人员限额数量必填");
            } else {
                limitNumbersInput = Integer.parseInt(param.getRequest().getParameter("limitNumbersInput"));

                if (limitNumbersInput + currentLimitNumbers > productService.getMaxPeooleStragegy()) {
                    return BaseRespResult.errorResult("207", "人员限额数量必须小于" + productService.getMaxPeooleStragegy());
                }


            }
        }

        //进行订单修改
        DynaBean pageModel = new DynaBean();
        pageModel.setStr("JE_PAY_ORDER_ID", orderId);
        pageModel.setStr("JE_SAAS_CP_ID", productId);
        pageModel.setStr("schemeId", schemeId);
        pageModel.setStr("payTypeCode", payTypeCode);
        pageModel.setStr("payTypeName", payTypeName);
        pageModel.setInt("limitNumbersInput", limitNumbersInput);
        pageModel.setStr("isInvoiceNeed", isInvoiceNeed);
        //是否优先采用余额支付
        pageModel.setStr("useBalance", useBalance);
        // The status check comes after input validation, so an invalid head count is reported even
        // for an order that is no longer waiting.
        DynaBean orderModel = this.billService.getOrderInfoById(orderId);

        //不为等待支付状态，返回异常信息
        String orderStatusCode = orderModel.getStr("ORDER_STATUS_CODE");
        if (!orderStatusCode.equals("20")) {
            return BaseRespResult.errorResult("204", "订单状态必须为待支付");
        }
        // Only orders in status "20" reach the update; the reply is the unchanged order id.
        this.billService.updateOrderInfo(pageModel);

        return BaseRespResult.successResult(orderId);

    }

    /**
     * 微信扫码支付完成后异步回调支付逻辑
     */
    @RequestMapping(value = "/payTheOrderByWeChatCallback", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void payTheOrderByWeChatCallback(MethodArgument param) {
        // Same read, parse and reply pattern as rechargeCallbackByWechat, but the parsed document
        // goes to the order-payment callback.
        String payResult = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>";
        HttpServletRequest request = param.getRequest();
        BufferedReader reader = null;
        try {
            reader = request.getReader();
            String line = "";
            String xmlString = null;
            StringBuffer inputString = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                inputString.append(line);
                log.info("购买产品，微信支付回调输出：" + line);
            }
            xmlString = inputString.toString();
            request.getReader().close();
            Document doc = parseCallbackXml(xmlString);

            payResult = this.billService.payTheOrderByWechatCallback(doc);
        } catch (Exception ex) {
            // Any failure in reading, parsing or the service leaves the FAIL XML as the reply.
            payResult = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>";
            log.error(ex.getMessage(), ex);
            ex.printStackTrace();
        } finally {
            this.toWrite(payResult, param.getRequest(), param.getResponse());
        }
    }

    /**
     * 购买产品，支付宝支付方式回调
     */
    @RequestMapping(value = "/payTheOrderByAliCallback", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    public void payTheOrderByAliCallback(MethodArgument param) {
        // Order counterpart of rechargeCallbackByAli: the parameter map goes to
        // payTheOrderByAliCallback and its text is written back, or "fail" on any exception.
        HttpServletRequest request = param.getRequest();
        Map requestParams = request.getParameterMap();

        String payResult = "fail";

        try {
            payResult = this.billService.payTheOrderByAliCallback(requestParams);
        } catch (Exception ex) {
            payResult = "fail";
            log.error(ex.getMessage(), ex);
            ex.printStackTrace();
        } finally {
            this.toWrite(payResult, param.getRequest(), param.getResponse());
        }
    }

    /**
     * 手动关闭订单
     */
    @RequestMapping(value = "/cancelOrder", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult cancelOrder(MethodArgument param) {
        String orderId = param.getRequest().getParameter("orderId");
        // With no orderId the order is looked up by orderNo; if that finds nothing, orderId stays
        // empty and is still passed to getOrderInfoById.
        if (StringUtil.isEmpty(orderId)) {
            String orderNo = param.getRequest().getParameter("orderNo");
            // orderNo is escaped before it is spliced into the quoted filter.
            DynaBean orderModel = this.serviceTemplate.selectOne("JE_PAY_ORDER", " AND ORDER_NO = '" + escapeSql(orderNo) + "'");
            if (orderModel != null) {
                orderId = orderModel.getStr("JE_PAY_ORDER_ID");
            }
        }
        DynaBean orderModel = this.billService.getOrderInfoById(orderId);
        //取消订单
        this.billService.cancelOrder(orderModel);
        return BaseRespResult.successResult(orderId);
    }

    /**
     * 直接支付方法，主要用来区分余额支付和其他的支付方式
     */
    @RequestMapping(value = "/promptlyPayment", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult promptlyPayment(MethodArgument param) {

        String orderId = param.getRequest().getParameter("orderId");

        DynaBean orderModel = this.billService.getOrderInfoById(orderId);

        String useBalance = orderModel.getStr("ORDER_USE_BALANCE_FIRST");

        String payTypeCode = orderModel.getStr("ORDER_PAYTYPE_CODE");

        String orderStatus = orderModel.getStr("ORDER_STATUS_CODE");

        Map<String, String> payResult = new HashMap();

        // A waiting order that pays by balance or uses balance first gets payResult "1001" with no
        // payment made, since the balance paths in payTheOrder require validateCode; every other
        // order goes straight to payTheOrder with the same request.
        if ((useBalance.equals("1") || payTypeCode.equals("10")) && orderStatus.equals("20")) {
            payResult.put("orderId", orderId);
            payResult.put("payResult", "1001");

            return BaseRespResult.successResult(payResult);
        } else {
            return payTheOrder(param);
        }

    }

    /**
     * 获取账户详情
     */
    @RequestMapping(value = "/getAccountDetail", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getAccountDetail(MethodArgument param) {
        // Balance and total top-ups come from the V_ACCOUNT_DETAILS view, while total spending is
        // summed separately from purchase records.
        String tenantId = SecurityUserHolder.getCurrentUser().getZhId();

        // Filtered by the session's tenant id, so each tenant sees only its own row.
        DynaBean accountDetail = this.serviceTemplate.selectOne("V_ACCOUNT_DETAILS", " AND JE_SAAS_YH_ID = '" + tenantId + "'");

        //当前账户余额
        double currentAccountBalance = accountDetail.getDouble("ACCOUNT_BALANCE");

        //充值总金额
        double totalRechargeAmount = accountDetail.getDouble("TOTAL_RECHARGE_AMOUNT");

        //消费总金额
        double totalConsumeAmount = getTotalConsumeAmount(tenantId);

        String accountId = accountDetail.getStr("JE_PAY_ACCOUNT_ID");

        // Built as a JSONObject and written as a JSON string inside the success wrapper.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("currentAccountBalance", currentAccountBalance);
        jsonObject.put("totalRechargeAmount", totalRechargeAmount);
        jsonObject.put("totalConsumeAmount", totalConsumeAmount);
        jsonObject.put("accountId", accountId);
        this.toWrite(jsonBuilder.returnSuccessJson(jsonObject.toString()), param.getRequest(), param.getResponse());


    }

    /**
     * 订单超时取消定时器
     */
    @RequestMapping(value = "/cancelOrderBySchedule", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult cancelOrderBySchedule(MethodArgument param) {


        // Timer entry point: the internalRequestKey header has to equal the fixed key, otherwise
        // JE_CORE_ERROR is returned and nothing is cancelled.
        String internalRequestKey = param.getRequest().getHeader("internalRequestKey");
        if (StringUtils.isNotEmpty(internalRequestKey) && internalRequestKey.equals("<INTERNAL_REQUEST_KEY>")) {


            //查询超时的订单信息
            List<DynaBean> timeOutOrders = this.billService.queryTimeoutOrder();

            String projectName = ClusterBooter.getClusterProject();
            String index = ClusterBooter.getClusterIndex();
            String clusterName = ClusterBooter.getClusterName();
            // Each timed-out order is handled on its own under a lock keyed by its id; an order
            // whose lock cannot be taken is skipped in this run.
            for (int i = 0; i < timeOutOrders.size(); i++) {
                DynaBean orderModel = timeOutOrders.get(i);
                //生成锁标识
                String requestId = clusterName + "/" + projectName + "/" + index;
                String lockKey = "cancelOrder" + orderModel.getPkValue();
                int expireTime = 10000;
                // A fresh connection is borrowed per order and closed in both the locked and the
                // skipped branch.
                Jedis jedis = pool.getResource();
                //将某个锁对应的requestid与要执行方法的服务绑定，防止错误解锁
                boolean isLock = redisLockService.tryGetDistributedLock(jedis, lockKey, requestId, expireTime);

                // A failed cancel is printed and the loop moves on, with the lock still released
                // in finally.
                if (isLock) {
                    try {
                        //取消
                        billService.cancelOrder(orderModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        redisLockService.releaseDistributedLock(jedis, lockKey, requestId);
                        jedis.close();
                    }
                } else {
                    jedis.close();
                }
            }
            // The reply is "success" whenever the key matched, even when some orders were skipped
            // or failed.
            return BaseRespResult.successResult("success");
        } else {
            return BaseRespResult.errorResult(PlatformExceptionEnum.JE_CORE_ERROR.getCode(), "内部调用异常");
        }

    }

    /**
     * 计算租户的消费总金额
     */
    private double getTotalConsumeAmount(String zhId) {
        // Counts the tenant's RECORD_TYPE_CODE '1' rows whose pay type is not '40', reading only
        // RECORD_PURCHASE_AMOUNT.
        List<DynaBean> beans = this.serviceTemplate.selectList("JE_PURCHASE_RECORD", " AND RECORD_TYPE_CODE = '1' AND JE_SAAS_YH_ID='" + zhId + "' AND RECORD_PAYTYPE_CODE != '40'", "RECORD_PURCHASE_AMOUNT");
        // The sum is carried as a string through MathExtend.add and converted once at the end;
        // with no rows it stays "0" and the result is 0.0.
        String sum = "0";
        for (DynaBean bean : beans) {

            sum = MathExtend.add(sum, bean.getStr("RECORD_PURCHASE_AMOUNT"));
        }

        return Double.valueOf(sum);
    }

    /**
     * 转义拼接到SQL字符串常量中的请求参数
     */
    private String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled, then single quotes: it's becomes it''s and a\b becomes a\\b; a
        // null value returns null, which string concatenation writes as the text null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 解析回调XML，禁止DOCTYPE声明以防外部实体注入
     */
    private Document parseCallbackXml(String xmlString) throws Exception {
        SAXReader saxReader = new SAXReader();
        // With this feature set, any document carrying a DOCTYPE makes read throw instead of being
        // parsed.
        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Reads the joined request body from a string through a StringReader.
        return saxReader.read(new StringReader(xmlString));
    }


}
