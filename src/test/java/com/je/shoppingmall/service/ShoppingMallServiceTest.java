/*
 * Calls BillService, ProductService and AccountService directly in a Spring context. setUpMall
 * makes a fresh tenant, logs in its SaaS administrator, and creates a CRM product with a 12-month
 * scheme and a person-expansion product. Each test saves an order through saveOrder and moves it
 * on with payBefore. It then pays, part-pays, notifies or cancels the order, checking status
 * codes, the account's balance and frozen amount, and the tenant-product row. tearDownMall deletes
 * the tenant's rows, child rows before their orders, resets the WeChat acceptance switch and
 * clears the login.
 */
package com.je.shoppingmall.service;

import com.je.core.exception.PlatformException;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.pay.WxPayNotify;
import com.je.rbac.model.EndUser;
import com.je.test.ContextTest;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The mall's rules that orders, payments and installs rest on: an order's totals come from its lines, a payment
 * (by balance or by a gateway's notification) completes an order once, a cancelled order gives back the frozen
 * balance, and a person expansion adds to the default head count until it expires.
 * Each test logs in as the administrator of a tenant of its own and removes its rows afterwards.
 */
public class ShoppingMallServiceTest extends ContextTest {

    @Autowired
    private BillService billService;
    @Autowired
    private ProductService productService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Ids made in setUpMall, used both by the service calls and by the deletes in tearDownMall.
     */
    private String tenantId;
    private String accountId;
    private String crmId;
    private String crmSchemeId;
    private String personId;
    /**
     * True only when setUpMall had to create the person product, so tearDownMall deletes it too.
     */
    private boolean ownPersonProduct;
    private String personSchemeId;
    /**
     * A daily scheme tied to the person product, used to show that a scheme of another product is
     * refused.
     */
    private String otherSchemeId;

    @Before
    public void setUpMall() {
        // A fresh tenant id for each test keeps the rows of different tests apart; its first
        // characters also make the user and product codes.
        tenantId = JEUUID.uuid();
        DynaBean tenant = bean("JE_SAAS_YH", "JE_SAAS_YH_ID", tenantId, "YH_GSMC", "P4测试公司", "YH_LXR", "张三", "YH_LXDH", "13900000000", "YH_INIT", "1");
        EndUser user = new EndUser();
        user.setUserId("P4" + tenantId.substring(0, 10));
        user.setUserCode(user.getUserId());
        user.setUsername("P4测试");
        user.setZhId(tenantId);
        user.setZhMc("P4测试公司");
        user.setSaasAdmin(true);
        // Logs the user in on this thread as the tenant's SaaS administrator before any service
        // call.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "", new GrantedAuthority[0]));

        // CRM: 100 a month; 12 months at 0.8
        crmId = bean("JE_SAAS_CP", "CP_MC", "P4客户管理", "CP_DM", "P4CRM" + tenantId.substring(0, 6), "CP_CPTYPE_CODE", "CRM",
                "CP_SFLX_CODE", "1", "CP_MONEY", "100", "CP_UNIT_CODE", "2").getStr("JE_SAAS_CP_ID");
        // Scheme type 01 for the CRM: 12 months (unit 2) at 0.8, so a sale price of 100 x 12 =
        // 1200 and 960 to pay.
        crmSchemeId = bean("JE_PRICE_STRAGEGY", "STRAGEGY_TYPE_CODE", "01", "JE_SAAS_CP_ID", crmId, "TIME_LENGTH", 12, "UNIT_CODE", "2",
                "UNIT_NAME", "月", "COEFFICIENT", 0.8).getStr("JE_PRICE_STRAGEGY_ID");
        // person expansion: 10 a person a month; 1 to 50 people for a year at 0.9
        DynaBean person = serviceTemplate.selectOne("JE_SAAS_CP", " AND CP_DM = ?", new Object[]{ProductServiceImpl.PERSON_PRODUCT_CODE});
        ownPersonProduct = person == null;
        if (ownPersonProduct) {
            person = bean("JE_SAAS_CP", "CP_MC", "人员扩容", "CP_DM", ProductServiceImpl.PERSON_PRODUCT_CODE, "CP_CPTYPE_CODE", "MENUP",
                    "CP_SFLX_CODE", "1", "CP_MONEY", "10", "CP_UNIT_CODE", "2");
        }
        personId = person.getStr("JE_SAAS_CP_ID");
        // Type 02 head-count scheme: one year (unit 1) at 0.9 for 1 to 50 people, tied to no
        // product.
        personSchemeId = bean("JE_PRICE_STRAGEGY", "STRAGEGY_TYPE_CODE", "02", "TIME_LENGTH", 1, "UNIT_CODE", "1", "UNIT_NAME", "年",
                "COEFFICIENT", 0.9, "MIN_NUMBERS", 1, "MAX_NUMBERS", 50).getStr("JE_PRICE_STRAGEGY_ID");
        otherSchemeId = bean("JE_PRICE_STRAGEGY", "STRAGEGY_TYPE_CODE", "01", "JE_SAAS_CP_ID", personId, "TIME_LENGTH", 1,
                "UNIT_CODE", "5", "UNIT_NAME", "日", "COEFFICIENT", 1).getStr("JE_PRICE_STRAGEGY_ID");

        // The account is initialised for the tenant and its frozen amount zeroed, so part payments
        // start from nothing.
        accountId = accountService.initAccount(tenant).getStr("JE_PAY_ACCOUNT_ID");
        pcServiceTemplate.executeSql("UPDATE JE_PAY_ACCOUNT SET ACCOUNT_AMOUNT = '0' WHERE JE_PAY_ACCOUNT_ID = ?", new Object[]{accountId});
    }

    @After
    public void tearDownMall() {
        // Sub-select for the order-child tables; those are cleared before JE_PAY_ORDER, whose rows
        // the sub-select reads.
        String orders = "SELECT JE_PAY_ORDER_ID FROM JE_PAY_ORDER WHERE JE_SAAS_YH_ID = ?";
        Object[] tenant = {tenantId};
        pcServiceTemplate.executeSql("DELETE FROM JE_PAY_ORDERITEM WHERE JE_PAY_ORDER_ID IN (" + orders + ")", tenant);
        pcServiceTemplate.executeSql("DELETE FROM JE_PAY_PAYMENT WHERE JE_PAY_ORDER_ID IN (" + orders + ")", tenant);
        pcServiceTemplate.executeSql("DELETE FROM JE_ACCOUNT_DETAIL WHERE JE_PAY_ACCOUNT_ID = ?", new Object[]{accountId});
        // Tenant-owned tables, deleted only after the order lines and payments, with the tenant
        // row last.
        for (String table : new String[]{"JE_PAY_ORDER", "JE_PURCHASE_RECORD", "JE_INSTALL_RECORD", "JE_SAAS_CPYH", "JE_PAY_ACCOUNT", "JE_SAAS_YH"}) {
            pcServiceTemplate.executeSql("DELETE FROM " + table + " WHERE JE_SAAS_YH_ID = ?", tenant);
        }
        pcServiceTemplate.executeSql("DELETE FROM JE_PRICE_STRAGEGY WHERE JE_PRICE_STRAGEGY_ID IN (?,?,?)", new Object[]{crmSchemeId, personSchemeId, otherSchemeId});
        // When the person product was not created here, crmId is passed twice so only the CRM
        // product is deleted.
        pcServiceTemplate.executeSql("DELETE FROM JE_SAAS_CP WHERE JE_SAAS_CP_ID IN (?,?)", new Object[]{crmId, ownPersonProduct ? personId : crmId});
        // Puts WeChat notices back to refused, so one test's acceptance does not reach the next.
        WxPayNotify.acceptForTest(false);
        SecurityContextHolder.clearContext();
    }

    /* ------------------------------------------------------------------ orders */

    @Test
    public void orderTotalsComeFromItsLinesAndAreChecked() {
        // Balance payment (10) without using the balance first (0).
        String orderId = saveOrder(crmId, crmSchemeId, 0, "10", "0");
        DynaBean order = billService.getOrderInfoById(orderId);
        List<DynaBean> items = billService.queryOrderItems(orderId);
        assertEquals(1, items.size());
        // One line: 100 x 12 = 1200 before the 0.8 coefficient and 960 after; the order's totals
        // repeat the line's figures.
        assertEquals(1200D, items.get(0).getDouble("ORDERITEM_SALEPRICE"), 0.001);
        assertEquals(960D, items.get(0).getDouble("ORDERITEM_PAYMENT"), 0.001);
        assertEquals(1200D, order.getDouble("ORDER_TOTALFEE"), 0.001);
        assertEquals(960D, order.getDouble("ORDER_PAYMENT"), 0.001);
        assertEquals("10", order.getStr("ORDER_STATUS_CODE"));
        assertEquals("10", order.getStr("ORDER_CLASSIFY_CODE"));

        // payBefore moves the order from 10 to 20 and attaches the tenant's account.
        billService.payBefore(order);
        order = billService.getOrderInfoById(orderId);
        assertEquals("20", order.getStr("ORDER_STATUS_CODE"));
        assertEquals(accountId, order.getStr("JE_PAY_ACCOUNT_ID"));
        // checkOrder answers 100 when the order's amount agrees with its lines.
        assertEquals("100", billService.checkOrder(order, items));
        assertEquals(false, billService.isOrderPayed(productService.getProductById(crmId)));

        // an order whose amount no longer matches its lines does not pass
        pcServiceTemplate.executeSql("UPDATE JE_PAY_ORDER SET ORDER_PAYMENT = '1' WHERE JE_PAY_ORDER_ID = ?", new Object[]{orderId});
        // The 1 written above against the lines' 960 gives 212 instead of 100.
        assertEquals("212", billService.checkOrder(billService.getOrderInfoById(orderId), items));

        // a scheme of another product is refused
        try {
            // otherSchemeId belongs to the person product, so saving it against the CRM must throw
            // PlatformException.
            saveOrder(crmId, otherSchemeId, 0, "10", "0");
            fail("a scheme of another product was accepted");
        } catch (PlatformException expected) {
        }
    }

    /* ------------------------------------------------------------------ payments */

    @Test
    public void balancePaymentCompletesTheOrderOnce() {
        setBalance(1000);
        String orderId = saveOrder(crmId, crmSchemeId, 0, "10", "0");
        // Every test calls payBefore before any payment and re-reads the order in between, so each
        // call sees the saved status.
        billService.payBefore(billService.getOrderInfoById(orderId));
        billService.payTheOrderByBalance(billService.getOrderInfoById(orderId));

        DynaBean order = billService.getOrderInfoById(orderId);
        // A paid order reaches 30; 1000 - 960 leaves a balance of 40.
        assertEquals("30", order.getStr("ORDER_STATUS_CODE"));
        assertEquals(40D, account().getDouble("ACCOUNT_BALANCE"), 0.001);
        DynaBean tenantProduct = productService.getTenantAndProduct(crmId, tenantId);
        // Payment installs the product (code 1) with due type 01 and an expiry 360 days from
        // today, with one purchase and one install record.
        assertEquals("1", tenantProduct.getStr("CPYH_AZZT_CODE"));
        assertEquals("01", tenantProduct.getStr("CPYH_DQLX_CODE"));
        assertEquals(DateUtils.formatDate(daysFromToday(360)), tenantProduct.getStr("CPYH_DQSJ"));
        assertEquals(1L, count("JE_PURCHASE_RECORD"));
        assertEquals(1L, count("JE_INSTALL_RECORD"));

        try {
            // A second balance payment of the same order throws, and the checks after it show no
            // money, expiry or record moved.
            billService.payTheOrderByBalance(order);
            fail("a paid order was paid again");
        } catch (PlatformException expected) {
        }
        assertEquals(40D, account().getDouble("ACCOUNT_BALANCE"), 0.001);
        assertEquals(DateUtils.formatDate(daysFromToday(360)), productService.getTenantAndProduct(crmId, tenantId).getStr("CPYH_DQSJ"));
        assertEquals(1L, count("JE_PURCHASE_RECORD"));
        try {
            // A paid order can't be cancelled either.
            billService.cancelOrder(order);
            fail("a paid order was cancelled");
        } catch (PlatformException expected) {
        }
    }

    @Test
    public void wechatNotificationCompletesAPartlyPaidOrderOnce() throws Exception {
        setBalance(100);
        // Balance 100 against 960: pay type 20 with useBalance 1, so the balance is taken first.
        String orderId = saveOrder(crmId, crmSchemeId, 0, "20", "1");
        billService.payBefore(billService.getOrderInfoById(orderId));
        billService.partialPayByBalance(billService.getOrderInfoById(orderId));
        // The part payment leaves the order at 50 and holds the 100 in ACCOUNT_AMOUNT.
        assertEquals("50", billService.getOrderInfoById(orderId).getStr("ORDER_STATUS_CODE"));
        assertEquals(100D, account().getDouble("ACCOUNT_AMOUNT"), 0.001);

        // the gateway can't be reached here: the attempt ends there and its payment is marked failed
        DynaBean order = billService.getOrderInfoById(orderId);
        // The remainder, 960 - 100 = 860, set only on the in-memory order passed to the gateway
        // call.
        order.set("ORDER_PAYMENT", 860D);
        try {
            billService.payByWeChat(order);
            fail("the unreachable gateway answered");
        } catch (PlatformException expected) {
        }
        // The failed attempt leaves exactly one payment from source 2 with status 30.
        assertEquals(1L, serviceTemplate.selectCount("JE_PAY_PAYMENT", " AND JE_PAY_ORDER_ID = ? AND PAYMENT_FROM = '2' AND PAYMENT_PAYSTATUS_CODE = '30'",
                new Object[]{orderId}));

        // a pending WeChat payment of the remainder, as a successful unified order leaves it
        String paymentNo = "P4WX" + System.currentTimeMillis();
        // A pending (20) WeChat (20) payment of 860 for the remainder, found again by its number
        // in the notices.
        bean("JE_PAY_PAYMENT", "PAYMENT_NO", paymentNo, "JE_PAY_ORDER_ID", orderId, "PAYMENT_AMOUNT", "860.0", "PAYMENT_FROM", "2",
                "PAYMENT_PAYSTATUS_CODE", "20", "PAYMENT_PAYTYPE_CODE", "20");

        // WeChat Pay is a billing service: until a test says otherwise every notice leaves the order unpaid
        String notice = wechatNotice(paymentNo, "86000");
        assertEquals(true, billService.payTheOrderByWechatCallback(DocumentHelper.parseText(notice)).contains("FAIL"));
        WxPayNotify.acceptForTest(true);
        // Even with notices accepted, a fee of 100 cents that doesn't match the 860 payment fails
        // and the order stays at 50.
        assertEquals(true, billService.payTheOrderByWechatCallback(DocumentHelper.parseText(wechatNotice(paymentNo, "100"))).contains("FAIL"));
        assertEquals("50", billService.getOrderInfoById(orderId).getStr("ORDER_STATUS_CODE"));

        // The matching notice completes the order: status 30, the frozen 100 spent so balance and
        // frozen amount are both 0, and an expiry 360 days out.
        assertTrue(billService.payTheOrderByWechatCallback(DocumentHelper.parseText(notice)).contains("SUCCESS"));
        assertEquals("30", billService.getOrderInfoById(orderId).getStr("ORDER_STATUS_CODE"));
        assertEquals(0D, account().getDouble("ACCOUNT_BALANCE"), 0.001);
        assertEquals(0D, account().getDouble("ACCOUNT_AMOUNT"), 0.001);
        assertEquals(DateUtils.formatDate(daysFromToday(360)), productService.getTenantAndProduct(crmId, tenantId).getStr("CPYH_DQSJ"));

        // WeChat repeats a notice until it is acknowledged: the repeat is acknowledged and changes nothing
        assertTrue(billService.payTheOrderByWechatCallback(DocumentHelper.parseText(notice)).contains("SUCCESS"));
        // The expiry isn't extended a second time and no second purchase record appears.
        assertEquals(DateUtils.formatDate(daysFromToday(360)), productService.getTenantAndProduct(crmId, tenantId).getStr("CPYH_DQSJ"));
        assertEquals(1L, count("JE_PURCHASE_RECORD"));
        assertEquals(0D, account().getDouble("ACCOUNT_BALANCE"), 0.001);
    }

    @Test
    public void cancellingAPartlyPaidOrderGivesBackTheBalance() {
        setBalance(100);
        // Pay type 30 with the balance used first, so the part payment freezes the whole 100.
        String orderId = saveOrder(crmId, crmSchemeId, 0, "30", "1");
        billService.payBefore(billService.getOrderInfoById(orderId));
        billService.partialPayByBalance(billService.getOrderInfoById(orderId));
        assertEquals(100D, account().getDouble("ACCOUNT_AMOUNT"), 0.001);

        // Cancelling moves the order to 40, returns the frozen 100 to the balance and leaves no
        // pending payment.
        billService.cancelOrder(billService.getOrderInfoById(orderId));
        assertEquals("40", billService.getOrderInfoById(orderId).getStr("ORDER_STATUS_CODE"));
        assertEquals(0D, account().getDouble("ACCOUNT_AMOUNT"), 0.001);
        assertEquals(100D, account().getDouble("ACCOUNT_BALANCE"), 0.001);
        assertEquals(0L, serviceTemplate.selectCount("JE_PAY_PAYMENT", " AND JE_PAY_ORDER_ID = ? AND PAYMENT_PAYSTATUS_CODE = '20'", new Object[]{orderId}));
        // A second cancel returns nothing more: the frozen amount stays 0.
        billService.cancelOrder(billService.getOrderInfoById(orderId));
        assertEquals(0D, account().getDouble("ACCOUNT_AMOUNT"), 0.001);
        assertEquals(true, billService.isOrderPayed(productService.getProductById(crmId)));
    }

    /* ------------------------------------------------------------------ head count */

    @Test
    public void personExpansionAddsToTheDefaultUntilItExpires() {
        DynaBean tenant = serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId);
        int defaults = productService.getDefaultLimitNumbers();
        productService.initPersonProduct(tenant);
        // Before any purchase the limit is the default head count and checkTenantExpiration
        // reports false.
        assertEquals(defaults, productService.queryLimitNumbers());
        assertEquals(false, productService.checkTenantExpiration());

        setBalance(2000);
        // Ten people on the yearly 0.9 scheme, paid from a balance of 2000.
        String orderId = saveOrder(personId, personSchemeId, 10, "10", "0");
        // 10 people x 12 months x 10, at 0.9
        assertEquals(1080D, billService.getOrderInfoById(orderId).getDouble("ORDER_PAYMENT"), 0.001);
        billService.payBefore(billService.getOrderInfoById(orderId));
        billService.payTheOrderByBalance(billService.getOrderInfoById(orderId));
        // Paying raises the limit by the 10 bought, and checkTenantExpiration now reports true.
        assertEquals(defaults + 10, productService.queryLimitNumbers());
        assertEquals(true, productService.checkTenantExpiration());
        // nothing of the year is used yet: expanding again gives back all that was paid
        assertEquals(1080D, billService.getRefundAmount(), 0.001);

        DynaBean tenantProduct = productService.getTenantAndProduct(personId, tenantId);
        // The expiry is moved to yesterday, then the expiration check is run by hand for that
        // tenant-product row.
        pcServiceTemplate.executeSql("UPDATE JE_SAAS_CPYH SET CPYH_DQSJ = ? WHERE JE_SAAS_CPYH_ID = ?",
                new Object[]{DateUtils.formatDate(daysFromToday(-1)), tenantProduct.getStr("JE_SAAS_CPYH_ID")});
        productService.checkProductExpiration(tenantProduct.getStr("JE_SAAS_CPYH_ID"));
        // An expired expansion drops the limit back to the default, sets due type 02 and leaves
        // nothing to refund.
        assertEquals(defaults, productService.queryLimitNumbers());
        assertEquals("02", productService.getTenantAndProduct(personId, tenantId).getStr("CPYH_DQLX_CODE"));
        assertEquals(0D, billService.getRefundAmount(), 0.001);
    }

    /* ------------------------------------------------------------------ helpers */

    private String saveOrder(String productId, String schemeId, int people, String payTypeCode, String useBalance) {
        // Carries what the order form would: product, scheme, pay type, head count (0 for products
        // not sold by head), no invoice, bill type and status 10, and whether to use the balance
        // first (1).
        DynaBean pageModel = new DynaBean();
        pageModel.setStr("JE_SAAS_CP_ID", productId);
        pageModel.setStr("schemeId", schemeId);
        pageModel.setStr("payTypeCode", payTypeCode);
        pageModel.setStr("payTypeName", "test");
        pageModel.setInt("limitNumbersInput", people);
        pageModel.setStr("isInvoiceNeed", "0");
        pageModel.setStr("billType", "10");
        pageModel.setStr("billStatus", "10");
        pageModel.setStr("useBalance", useBalance);
        return billService.saveOrderInfo(pageModel);
    }

    private DynaBean bean(String tableCode, Object... values) {
        DynaBean bean = new DynaBean(tableCode, true);
        // Values come as name, value pairs; an odd count fails on the last name with an index out
        // of bounds.
        for (int i = 0; i < values.length; i += 2) {
            bean.set((String) values[i], values[i + 1]);
        }
        // Every row but the tenant row itself is tagged with the tenant id in SY_ZHID.
        if (!"JE_SAAS_YH".equals(tableCode)) {
            bean.set("SY_ZHID", tenantId);
        }
        // Creation fields are filled before the insert, and the inserted bean is returned so
        // callers can read its generated id.
        serviceTemplate.buildModelCreateInfo(bean);
        return serviceTemplate.insert(bean);
    }

    private void setBalance(double balance) {
        // Stored as text: 1000 becomes "1000.0".
        pcServiceTemplate.executeSql("UPDATE JE_PAY_ACCOUNT SET ACCOUNT_BALANCE = ? WHERE JE_PAY_ACCOUNT_ID = ?", new Object[]{String.valueOf(balance), accountId});
    }

    private DynaBean account() {
        return serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT", accountId);
    }

    private long count(String tableCode) {
        // Counts the tenant's rows in any table keyed by JE_SAAS_YH_ID.
        return serviceTemplate.selectCount(tableCode, " AND JE_SAAS_YH_ID = ?", new Object[]{tenantId});
    }

    private static Date daysFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls over months and years, so 360 days crosses them correctly; negative
        // values go back.
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** A WeChat payment notice */
    private static String wechatNotice(String paymentNo, String totalFee) {
        // A TreeMap puts the elements in key order, so the same inputs always give the same XML.
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("return_code", "SUCCESS");
        fields.put("result_code", "SUCCESS");
        fields.put("out_trade_no", paymentNo);
        // The transaction id is the payment number with a fixed prefix, so it differs for each
        // payment.
        fields.put("transaction_id", "4200000" + paymentNo);
        fields.put("total_fee", totalFee);
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Each value goes inside CDATA, e.g. <total_fee><![CDATA[86000]]></total_fee>.
            xml.append('<').append(field.getKey()).append("><![CDATA[").append(field.getValue()).append("]]></").append(field.getKey()).append('>');
        }
        return xml.append("</xml>").toString();
    }
}
