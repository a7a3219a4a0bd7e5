/*
 * Starts payment for a stored JE_CORE_ORDER row and receives the payment channels' asynchronous
 * notifications. doPay asks PayService for a WeChat QR code or signed Alipay parameters and passes
 * the result to later requests through the HTTP session, and checkOrder reports the paid flag. The
 * callback endpoints parse the channel's payload, check its signature with WxPayNotify or
 * AlipayNotify, and look the order up by ORDER_CODE or SAAS_ORDER_ID. Only then do they call
 * PayService.payCallback, which marks the order paid and runs any configured follow-up method.
 * Each endpoint writes its reply straight to the response through toWrite and returns nothing.
 */
package com.je.pay.controller;

import com.alipay.util.AlipayNotify;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.pay.WxPayNotify;
import com.je.pay.service.PayService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/pay/payOrder")
public class PayOrderController extends AbstractDynaController {

    /**
     * Builds channel payment requests and records completed payments; doPay and every callback
     * share it.
     */
    @Autowired
    private PayService payService;

    /**
     * 获取二维码
     *
     * @param param
     */
    @RequestMapping(value = "/doPay", method = RequestMethod.POST)
    @ResponseBody
    public void doPay(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // orderId is the JE_CORE_ORDER primary key sent by the paying page.
        String orderId = request.getParameter("orderId");
        DynaBean order = this.serviceTemplate.selectOneByPk("JE_CORE_ORDER", orderId);
        JSONObject returnObj = this.payService.doCreatePay(order);
        HttpSession session = request.getSession();
        // doCreatePay always sets success, defaulting to false with a message in obj, so the
        // branch here follows the service's outcome.
        if (returnObj.getBoolean("success")) {
            // For WeChat the QR image path and an order summary are stored in the session for
            // later requests, and the reply body only tells the page which channel succeeded.
            if ("WX".equals(order.getStr("ORDER_ZFFS_CODE"))) {
                String imgPath = returnObj.getString("obj");
                session.setAttribute("PAYIMG", imgPath);
                session.setAttribute("NAME", order.getStr("ORDER_CPMC"));
                session.setAttribute("MONEY", order.getStr("ORDER_MONEY"));
                session.setAttribute("ORDER", order.getStr("ORDER_CODE"));
                session.setAttribute("ORDERID", order.getStr("JE_CORE_ORDER_ID"));
                //返回结果
                this.toWrite("\"wxsuccess\"", param.getRequest(), param.getResponse());
            } else {
                // For Alipay the service merges every signed request parameter flat into
                // returnObj, so each key, including success, obj, sign and sign_type, is copied
                // into the session as a string.
                for (Object keyObj : returnObj.keySet()) {
                    String key = keyObj + "";
                    session.setAttribute(key, returnObj.getString(key));
                }
                this.toWrite("\"zfbsuccess\"", param.getRequest(), param.getResponse());
            }
        } else {
            // On failure obj holds the message, which is kept in the session under error.
            session.setAttribute("error", returnObj.getString("obj"));
            this.toWrite("\"ERROR\"", param.getRequest(), param.getResponse());
        }
    }

    /**
     * 校验订单是否已付款
     *
     * @param param
     */
    @RequestMapping(value = "/checkOrder", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void checkOrder(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String orderId = request.getParameter("orderId");
        DynaBean orderBean = this.serviceTemplate.selectOneByPk("JE_CORE_ORDER", orderId);
        // An order counts as paid only when it exists and ORDER_FKZT_CODE is "1", the value
        // payCallback writes; an unknown id reports unpaid instead of throwing.
        long order = (orderBean != null && "1".equals(orderBean.getStr("ORDER_FKZT_CODE"))) ? 1 : 0;
        if (order > 0) {
            this.toWrite(this.jsonBuilder.returnSuccessJson("\"已付款!\""), param.getRequest(), param.getResponse());
        } else {
            this.toWrite(this.jsonBuilder.returnFailureJson("\"未付款!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 更新订单为已付款
     *
     * @param param
     */
    @RequestMapping(value = "/doFkCallback", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doFkCallback(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String orderId = request.getParameter("orderId");
        DynaBean order = this.serviceTemplate.selectOneByPk("JE_CORE_ORDER", orderId);
        // The order is marked paid only if it exists and the request also carries parameters whose
        // signature verifies for the order's own channel.
        if (order != null && paymentConfirmed(order, request)) {
            this.payService.payCallback(order);
            this.toWrite(this.jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
        } else {
            this.toWrite(this.jsonBuilder.returnFailureJson("\"执行失败!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 微信PC版回调
     *
     * @param param
     */
    @RequestMapping(value = "/payCallBack", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void payCallBack(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        BufferedReader reader = null;
        String xmlString = null;
        try {
            //从request中取得输入流
            reader = request.getReader();
            String line = "";
            StringBuffer inputString = new StringBuffer();
            //读取流
            while ((line = reader.readLine()) != null) {
                inputString.append(line);
            }
            xmlString = inputString.toString();
            request.getReader().close();
            Document doc = null;
            //解析成doc对象，禁止DOCTYPE以防外部实体注入
            SAXReader saxReader = new SAXReader();
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = saxReader.read(new StringReader(xmlString));
            Element root = doc.getRootElement();
            // Each direct child element becomes one name/text pair, the flat map
            // WxPayNotify.verify checks; a repeated element name keeps the last text.
            Map<String, String> notification = new HashMap<String, String>();
            for (Object field : root.elements()) {
                notification.put(((Element) field).getName(), ((Element) field).getText());
            }
            // A payload that fails the signature check gets FAIL before any order is read.
            if (!WxPayNotify.verify(notification)) {
                this.toWrite("<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>", param.getRequest(), param.getResponse());
                return;
            }
            // out_trade_no is the ORDER_CODE sent when the payment was created and time_end is the
            // pay time as yyyyMMddHHmmss; a missing element makes get(0) throw, which the catch
            // answers with FAIL.
            Element out_trade_noXML = (Element) root.elements("out_trade_no").get(0);
            Element time_endXML = (Element) root.elements("time_end").get(0);
            String out_trade_no = out_trade_noXML.getText();
            String time_end = time_endXML.getText();
            //获取订单
            DynaBean order = this.serviceTemplate.selectOne("JE_CORE_ORDER", " AND ORDER_CODE='" + StringUtil.escapeSql(out_trade_no) + "'");
            if (order == null) {
                this.toWrite("<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>", param.getRequest(), param.getResponse());
                return;
            }
            // Converts the 14-digit channel timestamp into the platform's date-time text.
            order.set("ORDER_FKSJ", DateUtils.formatDateTime(DateUtils.getDate(time_end, "yyyyMMddHHmmss")));
            this.payService.payCallback(order);
        } catch (Exception e) {
            this.logger.error("微信回调参数值：" + xmlString);
            e.printStackTrace();
            this.toWrite("<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>", param.getRequest(), param.getResponse());
            return;
        }
        // SUCCESS is written only after payCallback returns without throwing.
        this.toWrite("<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>", param.getRequest(), param.getResponse());
        return;
    }

    /**
     * 支付宝回调
     *
     * @param param
     */
    @RequestMapping(value = "/payZfbCallBack", method = RequestMethod.POST)
    @ResponseBody
    public void payZfbCallBack(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        Map<String, String> params = new HashMap<String, String>();
        try {
            Map requestParams = request.getParameterMap();
            // Form fields with several values are joined with commas, so values "a" and "b" become
            // "a,b", giving the single-string map that AlipayNotify.verify checks.
            for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                String[] values = (String[]) requestParams.get(name);
                String valueStr = "";
                for (int i = 0; i < values.length; i++) {
                    valueStr = (i == values.length - 1) ? (valueStr + values[i]) : (valueStr + values[i] + ",");
                }
                params.put(name, valueStr);
            }
            String out_trade_no = request.getParameter("out_trade_no");
            String trade_status = request.getParameter("trade_status");
            // Only verified notifications act: TRADE_FINISHED changes nothing and writes nothing,
            // TRADE_SUCCESS marks the order paid, and any other status answers fail.
            if (AlipayNotify.verify(params)) {
                if (trade_status.equals("TRADE_FINISHED")) {
                    //交易已完结，不做处理
                } else if (trade_status.equals("TRADE_SUCCESS")) {
                    //获取订单
                    DynaBean order = this.serviceTemplate.selectOne("JE_CORE_ORDER", " AND ORDER_CODE='" + StringUtil.escapeSql(out_trade_no) + "'");
                    if (order != null) {
                        // The current server time is recorded as the pay time.
                        order.set("ORDER_FKSJ", DateUtils.formatDateTime(new Date()));
                        this.payService.payCallback(order);
                        this.toWrite("\"success\"", param.getRequest(), param.getResponse());
                    } else {
                        this.toWrite("\"fail\"", param.getRequest(), param.getResponse());
                    }
                } else {
                    this.toWrite("\"fail\"", param.getRequest(), param.getResponse());
                }
            }
        } catch (Exception e) {
            this.logger.error("支付宝回调参数值：" + this.jsonBuilder.toJson(params));
            this.toWrite("\"fail\"", param.getRequest(), param.getResponse());
        }
    }

    /**
     * APP支付回调
     *
     * @param param
     */
    @RequestMapping(value = "/payAppCallback", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void payAppCallback(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        BufferedReader reader = null;
        String xmlString = null;
        try {
            //从request中取得输入流
            reader = request.getReader();
            String line = "";
            StringBuffer inputString = new StringBuffer();
            //读取流
            while ((line = reader.readLine()) != null) {
                inputString.append(line);
            }
            xmlString = inputString.toString();
            // The APP notification body is parsed as a JSON object; an empty body answers fail.
            if (StringUtil.isNotEmpty(xmlString)) {
                JSONObject params = JSONObject.fromObject(xmlString);
                // The order id sits in the nested optional object; the order is found by
                // SAAS_ORDER_ID, and only after WxPayNotify.verify accepts the whole JSON object.
                JSONObject payInfo = params.getJSONObject("optional");
                if (payInfo != null && payInfo.containsKey("orderId") && WxPayNotify.verify(params)) {
                    String orderId = payInfo.getString("orderId");
                    //获取订单
                    DynaBean order = this.serviceTemplate.selectOne("JE_CORE_ORDER", " AND SAAS_ORDER_ID='" + StringUtil.escapeSql(orderId) + "'");
                    if (order != null) {
                        this.payService.payCallback(order);
                        this.toWrite("\"success\"", param.getRequest(), param.getResponse());
                    } else {
                        this.toWrite("\"fail\"", param.getRequest(), param.getResponse());
                    }
                } else {
                    this.toWrite("\"fail\"", param.getRequest(), param.getResponse());
                }
            } else {
                this.toWrite("\"fail\"", param.getRequest(), param.getResponse());
            }

        } catch (Exception e) {
            this.logger.error("微信回调参数值：" + xmlString);
            e.printStackTrace();
            this.toWrite("\"fail\"", param.getRequest(), param.getResponse());
            return;
        } finally {
            // The finally block runs on every path, including the early return from the catch; a
            // failure while closing is rethrown as a PlatformException.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new PlatformException("微信APP支付回调链接关闭流异常", PlatformExceptionEnum.JE_SAAS_PAY_WXAPP_ERROR, request, e);
                }
            }
        }
    }

    /**
     * 支付渠道（支付宝或微信支付）是否确认了该订单的付款
     */
    private static boolean paymentConfirmed(DynaBean order, HttpServletRequest request) {
        // Each parameter's values are joined with commas, the same shape payZfbCallBack builds;
        // ORDER_ZFFS_CODE picks the verifier, so ZFB uses AlipayNotify and any other code uses
        // WxPayNotify.
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            params.put(entry.getKey(), StringUtil.buildSplitString(entry.getValue(), ","));
        }
        return "ZFB".equals(order.getStr("ORDER_ZFFS_CODE")) ? AlipayNotify.verify(params) : WxPayNotify.verify(params);
    }
}
