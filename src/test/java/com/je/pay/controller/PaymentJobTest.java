/*
 * Drives the payment endpoints through MockMvc. setUpPayments gives each test the ZFB settings and
 * one product. Orders from cpOrder are paid through the payOrder pages, mall bills through
 * promptlyPayment, and recharges through the ZFB and WeChat callbacks. Each test runs its notices
 * in a fixed order: first while AlipayNotify and WxPayNotify refuse, checking that nothing
 * changed, then after acceptForTest(true), when the same notices are posted again on the same
 * orders. refuseAgain resets both switches, so the order matters only within a test.
 */
package com.je.pay.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.util.AlipayNotify;
import com.je.pay.WxPayNotify;
import com.je.saas.TenantTest;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * The payments (/je/pay/payOrder and the mall bill's pay) and their callbacks. Alipay and WeChat Pay are billing
 * services that are not rebuilt: every notification leaves the order unpaid, until the test itself makes the
 * stand-ins accept; then the same notifications mark the orders paid and install the products, or fill the account.
 */
public class PaymentJobTest extends TenantTest {

    /**
     * Id of the product saved in setUpPayments. Every order, price scheme and CPYH lookup in the
     * tests refers to it.
     */
    private String productId;

    @Before
    public void setUpPayments() throws Exception {
        // A fresh RSA key pair is made for each test, so ZFB_PRIVATE_KEY holds an encoded private
        // key that doPay can sign with. Its value is never checked, only the length of the
        // signature it produces.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The partner value is read back from the session in the first test, which shows that
        // doPay used these settings.
        setting("ZFB_PARTNER", "2088000000000013");
        setting("ZFB_KEY", "t13md5key");
        setting("ZFB_PRIVATE_KEY", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()));
        setting("ZFB_PC_SYS_URL", "localhost");
        // Arguments alternate column and value. CP_DM gets tenantPhone appended, and CP_MONEY 50
        // is the price that reappears as total_fee 50.00 in the mall's request page.
        productId = product("CP_MC", "TOA", "CP_DM", "TOA" + tenantPhone, "CP_CPTYPE_CODE", "CRM", "CP_SFLX_CODE", "1", "CP_MONEY", "50", "CP_UNIT_CODE", "2");
    }

    /**
     * Static switches outlive the test instance, so they are turned off after every test, even a
     * failed one, before the next test starts.
     */
    @After
    public void refuseAgain() {
        AlipayNotify.acceptForTest(false);
        WxPayNotify.acceptForTest(false);
    }

    @Test
    public void payOrderBuildsTheSignedRequestAndStaysUnpaid() throws Exception {
        String orderId = cpOrder("ZFB");
        MockHttpSession session = new MockHttpSession();
        // The session is passed in so that the attributes doPay stores in it can be read
        // afterwards. The body itself is only the quoted JSON string.
        assertEquals("\"zfbsuccess\"", body(admin("/je/pay/payOrder/doPay").param("orderId", orderId).session(session)));
        assertEquals("2088000000000013", session.getAttribute("partner"));
        assertEquals("RSA", session.getAttribute("sign_type"));
        // A 1024-bit RSA signature is 128 bytes, which is 172 characters in Base64 or 256 in hex.
        // A sign longer than 100 characters therefore rules out a 32-character MD5 hex digest.
        assertTrue(((String) session.getAttribute("sign")).length() > 100);
        // No callback has come yet, so checkOrder still answers with the unpaid message in obj.
        assertEquals("未付款!", answer(admin("/je/pay/payOrder/checkOrder").param("orderId", orderId)).getString("obj"));

        // the mall's order paid by Alipay: the request page, signed with the MD5 key
        String schemeId = answer(admin("/je/doSave").param("tableCode", "JE_PRICE_STRAGEGY").param("STRAGEGY_TYPE_CODE", "01").param("JE_SAAS_CP_ID", productId)
                .param("TIME_LENGTH", "1").param("UNIT_CODE", "2").param("SY_STATUS", "1")).getJSONObject("obj").getString("JE_PRICE_STRAGEGY_ID");
        // The bill is saved under the price scheme just made, with pay type code 30. saveOrder
        // returns its id as a plain string in obj, and promptlyPayment takes that id as orderId.
        String billId = answer(tenant("/je/shoppingmall/bill/saveOrder").param("productId", productId).param("schemeId", schemeId)
                .param("payTypeCode", "30").param("payTypeName", "支付宝支付")).getString("obj");
        JSONObject pay = answer(tenant("/je/shoppingmall/bill/promptlyPayment").param("orderId", billId)).getJSONObject("obj");
        assertEquals("1002", pay.getString("payResult"));
        // Worked price: the scheme has TIME_LENGTH 1 and UNIT_CODE 2, the same unit as the
        // product's CP_UNIT_CODE. So 1 × 50 gives the form field total_fee, written with two
        // decimals as 50.00.
        assertTrue(pay.getString("unifiedOrderRequestHtml").contains("name=\"total_fee\" value=\"50.00\""));
    }

    /**
     * One ZFB order, one WX order and one recharge each get the refused round and then the
     * accepted round. The database checks in between prove that the refused round left every row
     * untouched.
     */
    @Test
    public void paymentCallbacksLeaveOrdersUnpaidUnlessTheProviderAccepts() throws Exception {
        String zfbOrder = cpOrder("ZFB");
        String wxOrder = cpOrder("WX");
        // The callbacks carry ORDER_CODE as out_trade_no, not the primary key that cpOrder
        // returns, so the code is read from the saved row.
        String zfbCode = serviceTemplate.selectOneByPk("JE_CORE_ORDER", zfbOrder).getStr("ORDER_CODE");
        String wxCode = serviceTemplate.selectOneByPk("JE_CORE_ORDER", wxOrder).getStr("ORDER_CODE");
        // This notice carries only return_code, out_trade_no and time_end. The same string is
        // posted in both rounds.
        String wxNotice = "<xml><return_code>SUCCESS</return_code><out_trade_no>" + wxCode + "</out_trade_no><time_end>20260101120000</time_end></xml>";

        // Refused, this callback answers with an empty body. The sign x is arbitrary, and the
        // accepted round further down sends no sign at all.
        assertEquals("", body(post("/je/pay/payOrder/payZfbCallBack").param("out_trade_no", zfbCode).param("trade_status", "TRADE_SUCCESS").param("sign", "x")));
        assertTrue(body(post("/je/pay/payOrder/payCallBack").contentType(MediaType.TEXT_XML).content(wxNotice)).contains("FAIL"));
        // The JSON body names an order x that was never created, and the answer is the quoted
        // string fail.
        assertEquals("\"fail\"", body(post("/je/pay/payOrder/payAppCallback").content("{\"optional\":{\"orderId\":\"x\"}}")));
        assertEquals("执行失败!", answer(admin("/je/pay/payOrder/doFkCallback").param("orderId", zfbOrder)).getString("obj"));
        // rechargeAccount returns the recharge number inside obj. Both recharge callbacks use that
        // number as out_trade_no.
        String recharge = answer(tenant("/je/shoppingmall/bill/rechargeAccount").param("amount", "80.5").param("rechargeTypeCode", "1"))
                .getJSONObject("obj").getString("rechargeNo");
        assertEquals("fail", body(post("/je/shoppingmall/bill/rechargeCallbackByAli").param("out_trade_no", recharge).param("total_fee", "80.5")
                .param("trade_no", "T" + recharge).param("trade_status", "TRADE_SUCCESS")));
        // After all the refused calls, both orders keep ORDER_FKZT_CODE 0 and the tenant's balance
        // still reads 0.
        assertEquals("0", serviceTemplate.selectOneByPk("JE_CORE_ORDER", zfbOrder).getStr("ORDER_FKZT_CODE"));
        assertEquals("0", serviceTemplate.selectOneByPk("JE_CORE_ORDER", wxOrder).getStr("ORDER_FKZT_CODE"));
        assertEquals(0D, balance(), 0.001);

        AlipayNotify.acceptForTest(true);
        WxPayNotify.acceptForTest(true);
        assertEquals("\"success\"", body(post("/je/pay/payOrder/payZfbCallBack").param("out_trade_no", zfbCode).param("trade_status", "TRADE_SUCCESS")));
        assertEquals("已付款!", answer(admin("/je/pay/payOrder/checkOrder").param("orderId", zfbOrder)).getString("obj"));
        // The CPYH row is found by product and tenant together. Its CPYH_AZZT_CODE reads 1 once
        // the ZFB callback is accepted.
        assertEquals("1", serviceTemplate.selectOne("JE_SAAS_CPYH", " AND JE_SAAS_CP_ID = ? AND JE_SAAS_YH_ID = ?", new Object[]{productId, tenantId}).getStr("CPYH_AZZT_CODE"));
        assertTrue(body(post("/je/pay/payOrder/payCallBack").contentType(MediaType.TEXT_XML).content(wxNotice)).contains("SUCCESS"));
        assertEquals("1", serviceTemplate.selectOneByPk("JE_CORE_ORDER", wxOrder).getStr("ORDER_FKZT_CODE"));
        assertEquals("success", body(post("/je/shoppingmall/bill/rechargeCallbackByAli").param("out_trade_no", recharge).param("total_fee", "80.5")
                .param("trade_no", "T" + recharge).param("trade_status", "TRADE_SUCCESS")));
        // The account starts at 0 and the callback's total_fee is 80.5, so 0 + 80.5 = 80.5.
        assertEquals(80.5D, balance(), 0.001);
        // checkChargeSuccess takes the recharge number under the name serialNo.
        assertEquals("success", answer(tenant("/je/shoppingmall/bill/checkChargeSuccess").param("serialNo", recharge)).getString("obj"));
    }

    /**
     * The same notice is posted three times. Refused, the balance stays at 0. Accepted, it rises
     * to 80.5. After the third post, whose answer is not checked, the assertion requires the
     * balance to still be 80.5, so a repeated notice must credit nothing.
     */
    @Test
    public void wechatRechargeNotificationCreditsTheBalanceOnce() throws Exception {
        String recharge = answer(tenant("/je/shoppingmall/bill/rechargeAccount").param("amount", "80.5").param("rechargeTypeCode", "1"))
                .getJSONObject("obj").getString("rechargeNo");
        // total_fee 8050 credits a balance of 80.5: the notice gives the amount in hundredths, and
        // 8050 / 100 = 80.5. transaction_id is W followed by the recharge number.
        String notice = "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><out_trade_no>" + recharge
                + "</out_trade_no><transaction_id>W" + recharge + "</transaction_id><total_fee>8050</total_fee></xml>";
        assertTrue(body(post("/je/shoppingmall/bill/rechargeCallbackByWechat").contentType(MediaType.TEXT_XML).content(notice)).contains("FAIL"));
        assertEquals(0D, balance(), 0.001);

        WxPayNotify.acceptForTest(true);
        assertTrue(body(post("/je/shoppingmall/bill/rechargeCallbackByWechat").contentType(MediaType.TEXT_XML).content(notice)).contains("SUCCESS"));
        assertEquals(80.5D, balance(), 0.001);
        body(post("/je/shoppingmall/bill/rechargeCallbackByWechat").contentType(MediaType.TEXT_XML).content(notice));
        assertEquals(80.5D, balance(), 0.001);
    }

    /** an order of the company's product for 12 months, as the product page posts it */
    private String cpOrder(String type) throws Exception {
        // type chooses ZFB or WX, months is fixed at 12 and payType at PC, and zhId is the
        // tenant's id. The returned JE_CORE_ORDER_ID is the row's key, not its ORDER_CODE.
        return answer(admin("/je/saas/saas/doPayCpOrder").param("cpId", productId).param("months", "12").param("type", type).param("payType", "PC")
                .param("zhId", tenantId)).getJSONObject("obj").getString("JE_CORE_ORDER_ID");
    }

    private double balance() {
        // Reads the tenant's JE_PAY_ACCOUNT row and passes 0 as the default for an unset balance,
        // so an account never credited reads 0.
        return serviceTemplate.selectOne("JE_PAY_ACCOUNT", " AND JE_SAAS_YH_ID = ?", new Object[]{tenantId}).getDouble("ACCOUNT_BALANCE", 0D);
    }

    /**
     * Builds a bare POST with nothing added by the test base, used for the provider notifications;
     * the admin and tenant builders are used for user requests.
     */
    private static org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder post(String url) {
        return org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(url);
    }
}
