/*
 * Creates payment orders in JE_CORE_ORDER, turns an order into a channel-specific payment request,
 * and finishes orders once a channel confirms payment. payOrder applies an optional coupon to the
 * amount or to extra time, fills the order fields and inserts the row as unpaid. doCreatePay reads
 * that row's channel and client type and either calls the WeChat unified-order API, producing a QR
 * image for PC or a client signing bundle for APP, or builds signed Alipay parameters. payCallback
 * saves the paid status and, if the order names a Spring bean and method, invokes it reflectively
 * with the updated order.
 */
package com.je.pay.service;

import com.alipay.config.AlipayConfig;
import com.alipay.util.AlipayCore;
import com.alipay.util.AlipaySubmit;
import com.je.core.entity.QueryInfo;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.FileOperate;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.MathExtend;
import com.je.core.util.QRCodeEntity;
import com.je.core.util.QRCodeUtil;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.document.util.JeFileUtil;
import com.je.pay.vo.AppPay;
import com.je.pay.vo.Pay;
import com.je.saas.service.SaasManager;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("payService")
public class PayServiceImpl implements PayService {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    /**
     * chekYhq returns an empty result when the coupon may be used for this product and customer.
     */
    @Autowired
    private SaasManager saasManager;
    /**
     * Dynamic-bean data access used for every order and coupon read and write here.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private DictionaryManager dictionaryManager;

    @Override
    public DynaBean payOrder(String payType, String payZffs, String ywfl, String cpMc, String cpBh, String cpId,
                             String khMc, String khId, double money, String timeType, int times, String yhqCode, String beanName, String method) {
        DynaBean order = new DynaBean("JE_CORE_ORDER", true);
        if (StringUtil.isNotEmpty(yhqCode)) {
            // Backslashes and single quotes in the coupon code are doubled before it is placed in
            // the SQL condition.
            DynaBean yhq = this.serviceTemplate.selectOne("JE_SAAS_PCODE", " AND PCODE_CXJ='" + yhqCode.replace("\\", "\\\\").replace("'", "''") + "'");
            // A coupon is applied only when it is found and chekYhq returns an empty message.
            if (yhq != null && StringUtil.isEmpty(this.saasManager.chekYhq(yhq, cpId, khId))) {
                String type = yhq.getStr("PCODE_YHCL_CODE");
                // PCODE_YHL must be positive; what it means depends on PCODE_YHCL_CODE.
                if (yhq.getDouble("PCODE_YHL", 0) > 0) {
                    if ("1".equals(type)) {
                        //直降
                        double yhqPrice = yhq.getDouble("PCODE_YHL", 0);
                        // Type 1 subtracts a fixed amount but never goes below 1: a coupon worth
                        // 50 on a price of 30 gives 1, and one worth 20 on 30 gives 10.
                        if (yhqPrice >= money) {
                            money = 1;
                        } else {
                            money = MathExtend.subtract(money, yhqPrice);
                        }
                    } else if ("2".equals(type)) {
                        //折扣
                        double yhqPrice = yhq.getDouble("PCODE_YHL", 0);
                        // Type 2 reads PCODE_YHL as tenths of the price, and the scale-2 divide
                        // keeps two decimals: 8.5 on 200 gives 200 × 0.85 = 170.00.
                        money = MathExtend.divide(MathExtend.multiply(money, MathExtend.divide(yhqPrice, 10.0)), 1.0, 2);
                    } else if ("3".equals(type)) {
                        // Type 3 leaves the price unchanged and stores PCODE_YHL as an integer in
                        // ORDER_YCTS.
                        order.set("ORDER_YCTS", yhq.getInt("PCODE_YHL", 0));
                    }
                    // The coupon code is stored for any positive-value coupon, whatever its type
                    // code.
                    order.set("ORDER_SYJ", yhqCode);
                }
            }
        }
        // The generated code later becomes the channel's out_trade_no, which the callbacks use to
        // find the order.
        order.set("ORDER_CODE", this.serviceTemplate.buildCode("ORDER_CODE", "JE_SAAS_ORDER", order));
        order.set("ORDER_FKZT_NAME", "未付款");
        // Every new order starts with paid status 0; payCallback later sets 1.
        order.set("ORDER_FKZT_CODE", "0");
        // Only "WX", in any letter case, selects WeChat; any other value is stored as Alipay.
        order.set("ORDER_ZFFS_NAME", payZffs.equalsIgnoreCase("WX") ? "微信" : "支付宝");
        order.set("ORDER_ZFFS_CODE", payZffs.equalsIgnoreCase("WX") ? "WX" : "ZFB");
        order.set("ORDER_PAYFL_CODE", ywfl);
        order.set("ORDER_PAYFL_NAME", this.dictionaryManager.getItemNameByCode(this.dictionaryManager.getDicList("JE_CORE_PAYFL", new QueryInfo(), false), ywfl));
        order.set("ORDER_PAYTYPE_CODE", payType);
        // The raw payType is kept as the code, and doCreatePay compares it exactly with PC and
        // APP.
        order.set("ORDER_PAYTYPE_NAME", "PC".equals(payType) ? "PC" : "APP");
        order.set("ORDER_CPMC", cpMc);
        order.set("ORDER_CPBH", cpBh);
        order.set("ORDER_CP_ID", cpId);
        order.set("ORDER_KHMC", khMc);
        order.set("ORDER_KH_ID", khId);
        order.set("ORDER_MONEY", money);
        // When beanName and method are both set, they name the Spring bean method that payCallback
        // invokes after payment.
        order.set("ORDER_BEANNAME", beanName);
        order.set("ORDER_METHOD", method);
        order.set("ORDER_TIMETYPE", timeType);
        order.set("ORDER_TIME", times);
        order.set("ORDER_FHZT_CODE", "0");
        order.set("ORDER_XDRQ", DateUtils.formatDate(new Date()));
        this.serviceTemplate.buildModelCreateInfo(order);
        // The bean returned by insert replaces the local one and is what callers receive.
        order = this.serviceTemplate.insert(order);
        return order;
    }


    /**
     * 生成支付二维码
     *
     * @param order 订单
     * @return
     */
    @Override
    public JSONObject doCreatePay(DynaBean order) {
        // WeChat takes the total in hundredths, so the amount is scaled by 100 and formatted with
        // no decimals: 12.34 becomes 1234.
        double money = MathExtend.multiply(order.getDouble("ORDER_MONEY", 0), 100.0);
        DecimalFormat df = new DecimalFormat("0");
        int bymoney = Integer.parseInt(df.format(money));
        JSONObject returnObj = new JSONObject();
        // These defaults stay unless a branch succeeds, so a channel or client type that matches
        // no branch returns this failure object.
        returnObj.put("success", false);
        returnObj.put("obj", "生成支付失败!");
        if ("WX".equals(order.getStr("ORDER_ZFFS_CODE"))) {
            if ("PC".equals(order.getStr("ORDER_PAYTYPE_CODE"))) {
                //PC端支付
                FileOperate.createFolder(JeFileUtil.webrootAbsPath + "/JE/data/upload/wxpay/");
                String imgPath = "/JE/data/upload/wxpay/" + order.getStr("ORDER_CODE") + ".png";
                // WeChat posts PC payment notifications to this URL on the host held in system
                // variable ZFB_PC_SYS_URL.
                String notifyUrl = "http://" + WebUtils.getSysVar("ZFB_PC_SYS_URL") + "/public/sys/payOrderAction!payCallBack.action";
                Pay pay = new Pay(order.getStr("ORDER_CODE"), order.getStr("JE_CORE_ORDER_ID"), order.getStr("ORDER_CPMC"), bymoney, notifyUrl);
                String resData = "";
                // The unified-order reply is XML; its code_url is the payment link put into the QR
                // image, and a missing element throws inside the try.
                resData = JavaAjaxUtil.sendPost4Xml("https://api.mch.weixin.qq.com/pay/unifiedorder", pay.toString());
                Document doc = null;
                try {
                    //解析成doc对象
                    doc = DocumentHelper.parseText(resData);
                    Element root = doc.getRootElement();
                    Element payUrlXML = (Element) root.elements("code_url").get(0);
                    String payUrl = payUrlXML.getText();
                    QRCodeEntity qrcode = new QRCodeEntity();
                    qrcode.setQrcodePath(JeFileUtil.webrootAbsPath + imgPath);
                    qrcode.setContent(payUrl);
                    qrcode.setWidth(200);
                    qrcode.setHeight(200);
                    qrcode.setVersion(12);
                    qrcode.setQrcodeErrorCorrect('Q');
                    qrcode.setFormat("png");
                    // The image file is named after the order code, so creating payment again for
                    // the same order overwrites it.
                    QRCodeUtil.createQRCode(qrcode);
                    order.set("ORDER_FKEWM", order.getStr("ORDER_CODE") + ".png*" + imgPath);
                    returnObj.put("success", true);
                    returnObj.put("obj", imgPath);
                } catch (Exception e) {
                    // Parse and QR failures are wrapped together with the order.
                    throw new PlatformException("微信支付下订单异常", PlatformExceptionEnum.JE_SAAS_PAY_WXORDER_ERROR, new Object[]{order}, e);
                }
            } else if ("APP".equals(order.getStr("ORDER_PAYTYPE_CODE"))) {
                //APP端支付
                AppPay pay = new AppPay(order.getStr("ORDER_CODE"), order.getStr("JE_CORE_ORDER_ID"), order.getStr("ORDER_CPMC"), bymoney);
                String resData = "";
                resData = JavaAjaxUtil.sendPost4Xml("https://api.mch.weixin.qq.com/pay/unifiedorder", pay.toString());
                Document doc = null;
                try {
                    //解析成doc对象
                    doc = DocumentHelper.parseText(resData);
                    Element root = doc.getRootElement();
                    Element prePayIdXML = (Element) root.elements("prepay_id").get(0);
                    String prePayId = prePayIdXML.getText();
                    Element signXML = (Element) root.elements("sign").get(0);
                    String sign = signXML.getText();
                    // The APP client needs a timestamp in seconds, hence milliseconds divided by
                    // 1000.
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                    JSONObject obj = new JSONObject();
                    obj.put("retcode", 0);
                    obj.put("retmsg", "ok");
                    obj.put("appid", pay.getAppId());
                    obj.put("noncestr", pay.getNonce_str());
                    obj.put("package", "Sign=WXPay");
                    obj.put("partnerid", pay.getMch_id());
                    obj.put("prepayid", prePayId);
                    obj.put("timestamp", timestamp);
                    // The sign handed to the client is the one taken from the unified-order reply.
                    obj.put("sign", sign);
                    returnObj.put("success", true);
                    returnObj.put("obj", obj);
                } catch (Exception e) {
                    throw new PlatformException("微信APP支付下订单异常", PlatformExceptionEnum.JE_SAAS_PAY_WXAPPORDER_ERROR, new Object[]{order}, e);
                }
            }
        } else if ("ZFB".equals(order.getStr("ORDER_ZFFS_CODE"))) {
            // Alipay settings are loaded once on first use and then read from static fields.
            if (!AlipayConfig.init) {
                AlipayConfig.init();
            }
            //回调地址
            String notifyUrl = "http://" + WebUtils.getSysVar("ZFB_PC_SYS_URL") + "/public/sys/payOrderAction!payZfbCallBack.action";
            // The buyer's browser returns to returnUrl after paying, while notifyUrl receives the
            // server-to-server notification.
            String returnUrl = "http://" + WebUtils.getSysVar("ZFB_PC_SYS_URL") + "/JE/resource/wx/paySuccess.jsp";
            //把请求参数打包
            Map<String, String> sParaTemp = new HashMap<String, String>();
            sParaTemp.put("service", AlipayConfig.service);
            sParaTemp.put("partner", AlipayConfig.partner);
            sParaTemp.put("seller_id", AlipayConfig.seller_id);
            sParaTemp.put("_input_charset", AlipayConfig.input_charset);
            sParaTemp.put("payment_type", AlipayConfig.payment_type);
            sParaTemp.put("notify_url", notifyUrl);
            sParaTemp.put("return_url", returnUrl);
            sParaTemp.put("anti_phishing_key", AlipayConfig.anti_phishing_key);
            sParaTemp.put("exter_invoke_ip", AlipayConfig.exter_invoke_ip);
            sParaTemp.put("out_trade_no", order.getStr("ORDER_CODE"));
            sParaTemp.put("subject", order.getStr("ORDER_CPMC"));
            // total_fee is the plain double text, e.g. 170.0, not the hundredths value used for
            // WeChat.
            sParaTemp.put("total_fee", order.getDouble("ORDER_MONEY", 0) + "");
            String nr = order.getStr("ORDER_CPMC");
            if (StringUtil.isNotEmpty(order.getStr("ORDER_CPBH"))) {
                // The body adds the product number when there is one, e.g. "Name 编号:A01".
                nr += " 编号:" + order.getStr("ORDER_CPBH");
            }
            sParaTemp.put("body", nr);
            WebUtils.getSysVar("ZFB_PC_SYS_URL");
            //获取订单信息
            String content = AlipayCore.getOrderInfo(order.getStr("ORDER_CPMC"), nr, order.getDouble("ORDER_MONEY", 0) + "",
                    order.getStr("ORDER_CODE"), notifyUrl, returnUrl);
            //对参数进行签名
            String sign = AlipaySubmit.buildRasSign(content, AlipayConfig.private_key);
            sParaTemp.put("sign", sign);
            sParaTemp.put("sign_type", "RSA");
            returnObj.put("success", true);
            // Every request parameter, sign included, is merged flat into the result beside
            // success and obj, which is how doPay finds them.
            returnObj.putAll(sParaTemp);
        }
        return returnObj;
    }

    @Override
    public void payCallback(DynaBean order) {
        // Paid status and the current time are set and saved first, so the follow-up method
        // receives the stored, paid order.
        order.set("ORDER_FKZT_CODE", "1");
        order.set("ORDER_FKZT_NAME", "已付款");
        order.set("ORDER_FKSJ", DateUtils.formatDateTime(new Date()));
        order = this.serviceTemplate.update(order);
        String beanName = order.getStr("ORDER_BEANNAME");
        String method = order.getStr("ORDER_METHOD");
        // The follow-up runs only when both names are non-empty; the bean is fetched from the
        // Spring context by name and the method is called with the order as its only argument.
        if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(method)) {
            Object bean = SpringContextHolder.getBean(beanName);
            ReflectionUtils.getInstance().invokeMethod(bean, method, new Object[]{order});
        }
    }
}
