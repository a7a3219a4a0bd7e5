/*
 * Drives the mall's endpoints through Spring test request builders (the inherited tenant and admin
 * helpers), while a local HTTP receiver collects the SMS bodies the application sends. setUpMall
 * starts the receiver, points the note-URL setting at it, and creates a CRM product with a
 * 12-month price scheme that both tests order or bind to a voucher. stopGateway stops the receiver
 * after each test. waitForSms takes each SMS from the receiver, and code cuts the code out of the
 * message before the pay or redeem call that needs it.
 */
package com.je.shoppingmall.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.je.core.util.DateUtils;
import com.je.saas.TenantTest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shopping mall's jobs (/je/shoppingmall/bill, product, voucher, message) as a company's administrator posts
 * them: an order saved, read, paid from the account's balance with the code sent by SMS, and cancelled (by hand and
 * by the scheduled cancel); a voucher redeemed for its products. A local receiver stands in for the SMS gateway.
 */
public class ShoppingMallJobTest extends TenantTest {

    /**
     * Receiver for the application's SMS; a new one is bound for each test and stopped in
     * stopGateway.
     */
    private HttpServer smsGateway;
    /**
     * Decoded request bodies in arrival order, filled on the receiver's thread and taken from the
     * end by waitForSms.
     */
    private final List<String> sms = new ArrayList<String>();
    /**
     * Ids of the product and its price scheme made in setUpMall, shared by the order and voucher
     * steps.
     */
    private String crmId;
    private String schemeId;

    @Before
    public void setUpMall() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the setting URL is
        // built.
        smsGateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        smsGateway.createContext("/sms", exchange -> {
            // Each body is URL-decoded before it is kept, so code() matches the message as plain
            // text.
            sms.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            // The declared length of 1 matches the single byte written below.
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('1');
            }
        });
        smsGateway.start();
        // The port picked at bind time goes into the URL, so the application's SMS reach this
        // receiver.
        setting("JE_SYS_NOTE_URL", "http://127.0.0.1:" + smsGateway.getAddress().getPort() + "/sms");
        // A product billed 100 per unit code 2, its code made distinct per tenant by the tenant's
        // phone.
        crmId = product("CP_MC", "TCRM", "CP_DM", "TCRM" + tenantPhone, "CP_CPTYPE_CODE", "CRM", "CP_SFLX_CODE", "1", "CP_MONEY", "100", "CP_UNIT_CODE", "2");
        // 12 units at coefficient 0.8: 100 x 12 = 1200, discounted to 960, the figure the snapshot
        // and payment checks expect.
        schemeId = answer(admin("/je/doSave").param("tableCode", "JE_PRICE_STRAGEGY").param("STRAGEGY_TYPE_CODE", "01").param("JE_SAAS_CP_ID", crmId)
                .param("TIME_LENGTH", "12").param("UNIT_CODE", "2").param("COEFFICIENT", "0.8").param("SY_STATUS", "1")).getJSONObject("obj").getString("JE_PRICE_STRAGEGY_ID");
    }

    @After
    public void stopGateway() {
        smsGateway.stop(0);
    }

    @Test
    public void orderPaidFromTheBalanceAndCancelled() throws Exception {
        JSONObject snapshot = answer(tenant("/je/shoppingmall/bill/getBillSnapshot").param("productId", crmId)).getJSONObject("obj");
        assertEquals(960D, snapshot.getJSONArray("schemeInfo").getJSONObject(0).getJSONObject("values").getDoubleValue("discountPrice"), 0.001);
        // A save with only the product, no scheme or pay type, is answered with code 101.
        assertEquals("101", answer(tenant("/je/shoppingmall/bill/saveOrder").param("productId", crmId)).getString("code"));
        String orderId = saveOrder();
        // Saving the same full order again after the first is answered with 202.
        assertEquals("202", answer(order("/je/shoppingmall/bill/saveOrder")).getString("code"));
        assertEquals("20", answer(tenant("/je/shoppingmall/bill/getOrder").param("orderId", orderId)).getJSONObject("obj").getString("ORDER_STATUS_CODE"));

        // the code sent to the account's phone pays the order from the balance
        pcServiceTemplate.executeSql("UPDATE JE_PAY_ACCOUNT SET ACCOUNT_BALANCE = '1000' WHERE JE_SAAS_YH_ID = ?", new Object[]{tenantId});
        // The call answers with the phone the code went to, which must be the tenant's.
        assertEquals(tenantPhone, answer(tenant("/je/shoppingmall/bill/sendValidateCodeToPhone").param("orderId", orderId)).getString("obj"));
        // Sending is asynchronous, so the receiver is polled for the message before the code is
        // cut out of it.
        String code = code(waitForSms());
        // A wrong code is refused with 402 and the order stays payable for the next call.
        assertEquals("402", answer(tenant("/je/shoppingmall/bill/payTheOrder").param("orderId", orderId).param("validateCode", "zzzz")).getString("code"));
        assertEquals("1000", answer(tenant("/je/shoppingmall/bill/payTheOrder").param("orderId", orderId).param("validateCode", code))
                .getJSONObject("obj").getString("payResult"));
        assertEquals("success", answer(tenant("/je/shoppingmall/bill/checkOrderPaySuccess").param("orderId", orderId)).getString("obj"));
        JSONObject detail = answer(tenant("/je/shoppingmall/bill/getAccountDetail")).getJSONObject("obj");
        // The 1000 written above minus the 960 paid leaves 40.
        assertEquals(40D, detail.getDoubleValue("currentAccountBalance"), 0.001);
        assertEquals(960D, detail.getDoubleValue("totalConsumeAmount"), 0.001);
        assertEquals(1, answer(tenant("/je/shoppingmall/product/queryPurchaseHistory").param("productId", crmId)).getJSONArray("obj").size());

        // a second order, cancelled by hand; a third, cancelled by the schedule once it is past its time
        pcServiceTemplate.executeSql("UPDATE JE_SAAS_CPYH SET CPYH_AZZT_CODE = '0' WHERE JE_SAAS_YH_ID = ?", new Object[]{tenantId});
        String second = saveOrder();
        answer(tenant("/je/shoppingmall/bill/cancelOrder").param("orderId", second));
        assertEquals("40", status(second));
        String third = saveOrder();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR, -1);
        // Moving the creation time one hour back makes the third order overdue without waiting.
        pcServiceTemplate.executeSql("UPDATE JE_PAY_ORDER SET ORDER_CREATETIME = ? WHERE JE_PAY_ORDER_ID = ?", new Object[]{DateUtils.formatDateTime(past.getTime()), third});
        // Without the internal request header the scheduled cancel is refused.
        assertEquals(false, answer(tenant("/je/shoppingmall/bill/cancelOrderBySchedule")).getBooleanValue("success"));
        assertEquals("success", answer(tenant("/je/shoppingmall/bill/cancelOrderBySchedule").header("internalRequestKey", "<INTERNAL_REQUEST_KEY>")).getString("obj"));
        // The schedule gives the overdue order status 40, the same as the hand cancel.
        assertEquals("40", status(third));
    }

    @Test
    public void voucherRedeemedForItsProducts() throws Exception {
        // A voucher saved active (status 1) through the generic save, returning its new id.
        String voucherId = answer(admin("/je/doSave").param("tableCode", "JE_SAAS_VOUCHER").param("VOUCHER_STATUS", "1")).getJSONObject("obj").getString("JE_SAAS_VOUCHER_ID");
        assertEquals("success", answer(admin("/je/shoppingmall/voucher/saveVoucherProduct").param("voucherId", voucherId).param("productId", crmId)
                .param("schemeId", schemeId)).getString("obj"));
        // Binding the same product and scheme to the voucher a second time is refused.
        assertEquals(false, answer(admin("/je/shoppingmall/voucher/saveVoucherProduct").param("voucherId", voucherId).param("productId", crmId)
                .param("schemeId", schemeId)).getBooleanValue("success"));
        // One sub-voucher is generated; its row is then read directly for its number and key code.
        answer(admin("/je/shoppingmall/voucher/saveSubVoucher").param("voucherId", voucherId).param("subVoucherNumbers", "1"));
        // The bean's values go through JSON so the fields can be read by name as strings.
        JSONObject item = JSONObject.parseObject(com.alibaba.fastjson.JSON.toJSONString(serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM",
                " AND JE_SAAS_VOUCHER_ID = ?", new Object[]{voucherId}).getValues()));
        String no = item.getString("ITEM_NO");
        // With no phone bound the sub-voucher answers 705, so the tenant's phone is written
        // straight into the row.
        assertEquals("705", answer(tenant("/je/shoppingmall/voucher/getBindingPhoneNo").param("subVoucherNo", no)).getString("code"));
        pcServiceTemplate.executeSql("UPDATE JE_SAAS_VOUCHER_ITEM SET ITEM_PHONE_NO = ? WHERE JE_SAAS_VOUCHER_ID = ?", new Object[]{tenantPhone, voucherId});

        answer(tenant("/je/shoppingmall/voucher/sendValidateCode").param("subVoucherNo", no));
        String code = code(waitForSms());
        // Redeeming needs the item's key code, the bound phone and the code sent to that phone.
        answer(tenant("/je/shoppingmall/voucher/useSubvoucher").param("subVoucherNo", no).param("keyCode", item.getString("ITEM_KEYCODE"))
                .param("phoneNo", tenantPhone).param("validateCode", code));
        // The bound products come back in the raw body, which must carry the product code prefix
        // TCRM.
        assertTrue(body(tenant("/je/shoppingmall/voucher/queryBindingProduct").param("subVoucherNo", no)).contains("TCRM"));
        assertEquals("success", answer(tenant("/je/shoppingmall/voucher/activeSubVoucher").param("subVoucherNo", no)).getString("obj"));
        // A second activation of the same sub-voucher is answered with 702.
        assertEquals("702", answer(tenant("/je/shoppingmall/voucher/activeSubVoucher").param("subVoucherNo", no)).getString("code"));
        // Activation leaves the product installed for the tenant (code 1) and an order whose pay
        // type is 40.
        assertEquals("1", serviceTemplate.selectOne("JE_SAAS_CPYH", " AND JE_SAAS_CP_ID = ? AND JE_SAAS_YH_ID = ?", new Object[]{crmId, tenantId}).getStr("CPYH_AZZT_CODE"));
        assertEquals("40", serviceTemplate.selectOne("JE_PAY_ORDER", " AND JE_SAAS_YH_ID = ?", new Object[]{tenantId}).getStr("ORDER_PAYTYPE_CODE"));
    }

    private String saveOrder() throws Exception {
        return answer(order("/je/shoppingmall/bill/saveOrder")).getString("obj");
    }

    private org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder order(String url) {
        // All fields a full save needs: product, scheme and balance payment (type 10) with its
        // display name.
        return tenant(url).param("productId", crmId).param("schemeId", schemeId).param("payTypeCode", "10").param("payTypeName", "余额支付");
    }

    private String status(String orderId) {
        // Reads the status from the table itself rather than through an endpoint.
        return serviceTemplate.selectOneByPk("JE_PAY_ORDER", orderId).getStr("ORDER_STATUS_CODE");
    }

    /** the SMS the receiver got last (sending runs on its own thread) */
    private String waitForSms() throws InterruptedException {
        // Up to 100 waits of 50 ms, about five seconds, ending as soon as a message is there.
        for (int i = 0; i < 100 && sms.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue("no SMS reached the gateway", !sms.isEmpty());
        // Removes and returns the newest message.
        return sms.remove(sms.size() - 1);
    }

    private static String code(String message) {
        // The label, an optional 为, a colon, then four digits or lowercase letters: a body ending
        // ":ab12" gives ab12.
        Matcher matcher = Pattern.compile("验证码[为]?:([0-9a-z]{4})").matcher(message);
        // The message is the failure text, so an SMS without a code shows up in the report.
        assertTrue(message, matcher.find());
        return matcher.group(1);
    }
}
