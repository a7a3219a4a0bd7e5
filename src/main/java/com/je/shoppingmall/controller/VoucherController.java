/*
 * Exposes POST endpoints under /je/shoppingmall/voucher that list charge products, validate a
 * product's configuration, attach a priced product to a voucher, create sub-vouchers, and let a
 * holder activate, inspect and redeem a sub-voucher by its number. Each handler reads plain
 * request parameters from the MethodArgument and hands lookups and persistence to the voucher,
 * product and bill services. It answers either by writing JSON through the inherited toWrite and
 * jsonBuilder, or by returning a BaseRespResult. The sub-voucher handlers call
 * voucherService.checkSubVoucherNo first and continue only when its resultCode is "700".
 * Redemption also expects the SMS code sent by sendValidateCode to pass verification before
 * useSubVoucher runs.
 */
package com.je.shoppingmall.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.result.BaseRespResult;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.shoppingmall.service.BillService;
import com.je.shoppingmall.service.ProductService;
import com.je.shoppingmall.service.VoucherService;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Stateless apart from the three injected services, so one instance can serve concurrent requests;
 * the jsonBuilder and toWrite used below come from AbstractDynaController.
 */
@Controller
@RequestMapping("/je/shoppingmall/voucher")
public class VoucherController extends AbstractDynaController {

    /**
     * Owns voucher and sub-voucher lookups, validation codes and persistence used by every
     * sub-voucher endpoint.
     */
    @Autowired
    VoucherService voucherService;

    /**
     * Supplies product and price-strategy beans plus the person-limit bounds checked in
     * getProductConfig.
     */
    @Autowired
    ProductService productService;

    /**
     * Used only for convertUnits, which supplies the unit-conversion factor in the price formulas
     * of saveVoucherProduct.
     */
    @Autowired
    BillService billService;

    /**
     * 获取所有计费产品
     *
     * @param param
     */
    @RequestMapping(value = "/queryAllChargeProducts", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void queryAllChargeProducts(MethodArgument param) {
        //构建该包月等产品关联的json结构
        JSONArray productsByJsonArray = new JSONArray();
        //获取所有计费产品信息
        List<DynaBean> productModels = productService.queryAllChargeProducts();
        // An empty product list yields an empty JSON array, not an error.
        for (DynaBean productModel : productModels) {
            JSONObject productByJson = new JSONObject();
            // The primary key, not a named column, becomes productId, which matches the productId
            // parameter later passed to getProductById.
            productByJson.put("productId", productModel.getPkValue());
            productByJson.put("productName", productModel.getStr("CP_MC"));
            // Exposing the pay type code lets the client know whether a person limit must be sent
            // to getProductConfig.
            productByJson.put("productPayType", productModel.getStr("CP_CPTYPE_CODE"));
            productsByJsonArray.add(productByJson);
        }
        // The array is serialised to a string before wrapping, so the success payload carries it
        // as JSON text.
        toWrite(jsonBuilder.returnSuccessJson(productsByJsonArray.toString()), param.getRequest(), param.getResponse());
    }


    /**
     * 获取产品可扩展字段配置
     *
     * @param param
     */
    @RequestMapping(value = "/getProductConfig", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult getProductConfig(MethodArgument param) {
        // productId must name an existing product, because its pay type is read on the next lines
        // without a null check.
        String productId = param.getRequest().getParameter("productId");
        //根据产品ID获取产品信息
        DynaBean productModel = productService.getProductById(productId);
        // Only the "MENUP" pay type triggers the person-limit validation; any other type skips it
        // and passes 0 as the limit.
        String productPayType = productModel.getStr("CP_CPTYPE_CODE");
        int limitNumbersInput = 0;
        if (productPayType.equals("MENUP")) {
            // Missing, empty and "0" are all treated as absent and rejected with code 205 before
            // any parsing.
            if (param.getRequest().getParameter("limitNumbersInput") == null || param.getRequest().getParameter("limitNumbersInput").equals("") || param.getRequest().getParameter("limitNumbersInput").equals("0")) {
                throw new PlatformException("人员限额数量必填", PlatformExceptionEnum.CHECK_ORDER_CODE_FAIL_205, param.getRequest());
            }
            // A non-numeric value makes Integer.parseInt throw NumberFormatException instead of a
            // PlatformException.
            limitNumbersInput = Integer.parseInt(param.getRequest().getParameter("limitNumbersInput"));
            // Only a value exactly equal to the default limit is rejected here; with a default of
            // 5, an input of 5 fails with code 209.
            if (limitNumbersInput == productService.getDefaultLimitNumbers()) {
                throw new PlatformException("人员限额数量必须大于" + productService.getDefaultLimitNumbers(), PlatformExceptionEnum.CHECK_ORDER_CODE_FAIL_209, param.getRequest());
            }
            // The upper bound is inclusive: with a maximum of 100, the value 100 passes and 101
            // fails with code 207.
            if (limitNumbersInput > productService.getMaxPeooleStragegy()) {
                throw new PlatformException("人员限额数量必须小于" + productService.getMaxPeooleStragegy(), PlatformExceptionEnum.CHECK_ORDER_CODE_FAIL_207, param.getRequest());
            }
        }
        // limitNumbersInput is still 0 when the product is not "MENUP", so the service receives 0
        // for those products.
        JSONObject result = voucherService.getProductConfig(productId, limitNumbersInput);
        return BaseRespResult.successResult(result);
    }

    /**
     * Builds one JE_VOUCHER_PRODUCT row from the voucher, product and price strategy named in the
     * request, prices it, and saves it unless the service reports the voucher already holds that
     * product.
     */
    @RequestMapping(value = "/saveVoucherProduct", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void saveVoucherProduct(MethodArgument param) {
        //红包ID
        String voucherId = param.getRequest().getParameter("voucherId");
        //产品ID
        String productId = param.getRequest().getParameter("productId");
        //人员限制数量
        int limitNumbers = 0;
        // An absent or empty limitNumbers leaves the count at 0; a non-numeric value throws
        // NumberFormatException.
        if (param.getRequest().getParameter("limitNumbers") != null && !"".equals(param.getRequest().getParameter("limitNumbers"))) {
            limitNumbers = Integer.parseInt(param.getRequest().getParameter("limitNumbers"));
        }
        //价格策略ID
        String schemeId = param.getRequest().getParameter("schemeId");
        //根据价格策略ID获取价格策略实体
        DynaBean schemeModel = productService.getPriceStragegyById(schemeId);
        //价格策略折扣系数
        double coefficient = schemeModel.getDouble("COEFFICIENT");
        //实际使用时长
        int timeLength = schemeModel.getInt("TIME_LENGTH");
        //实际使用时长单位编码
        String timeLengthCode = schemeModel.getStr("UNIT_CODE");
        //时长单位名称
        String timeLengthName = schemeModel.getStr("UNIT_NAME");
        //根据ID获取红包信息
        DynaBean voucherModel = voucherService.getVoucherById(voucherId);
        //根据产品ID获取产品信息
        DynaBean productModel = productService.getProductById(productId);
        //产品单价
        double productUnitPrice = productModel.getDouble("CP_MONEY");
        //产品原始金额
        double productPrice = 0d;
        //产品折后价格
        double discountPrice = 0d;
        //计费类型编码 计时 or 包月
        String productPayTypeCode = productModel.getStr("CP_CPTYPE_CODE");
        //计费类型名称 计时 or 包月
        String productPayTypeName = productModel.getStr("CP_CPTYPE_NAME");
        //产品计价单位编码
        String productValuationUnit = productModel.getStr("CP_UNIT_CODE");
        //产品SKU
        String productSku = "";
        //产品
        DynaBean productItemModel = new DynaBean("JE_VOUCHER_PRODUCT", true);

        // Price is conversion factor × strategy length × unit price × people, and the discounted
        // price also multiplies by the coefficient. Example: factor 1, timeLength 3, unit price
        // 100, limitNumbers 5 and coefficient 0.8 give 1500 and 1200.
        if (productPayTypeCode.equals("MENUP")) {
            // Only this branch records a person count, so other pay types leave PRODUCT_AMOUNT
            // unset.
            productItemModel.setInt("PRODUCT_AMOUNT", limitNumbers);
            // The SKU is product name, "*", people, "人*", then length and unit name; for example,
            // with 5 people and 3 months of a named product, the SKU reads name*5人*3 followed by
            // the unit name.
            productSku = productModel.getStr("CP_MC") + "*" + limitNumbers + "人*" + timeLength + timeLengthName;
            discountPrice = billService.convertUnits(productValuationUnit, timeLengthCode) * timeLength * productUnitPrice * coefficient * limitNumbers;
            productPrice = billService.convertUnits(productValuationUnit, timeLengthCode) * timeLength * productUnitPrice * limitNumbers;
        } else if (productPayTypeCode.equals("CRM")) {
            productSku = productModel.getStr("CP_MC") + "*" + timeLength + timeLengthName;
            discountPrice = billService.convertUnits(productValuationUnit, timeLengthCode) * timeLength * productUnitPrice * coefficient;
            productPrice = billService.convertUnits(productValuationUnit, timeLengthCode) * timeLength * productUnitPrice;
        }
        // Everything from here on is copied onto the row whatever the pay type, so strategy and
        // unit data are always stored with the product.
        productItemModel.setStr("JE_SAAS_CP_ID", productId);
        // The link column takes the loaded voucher's primary key, not the raw request string.
        productItemModel.setStr("JE_SAAS_VOUCHER_ID", voucherModel.getPkValue());
        productItemModel.setStr("PRODUCT_CPTYPE_NAME", productPayTypeName);
        productItemModel.setStr("PRODUCT_CPTYPE_CODE", productPayTypeCode);
        productItemModel.setStr("PRODUCT_SCDWMC", timeLengthName);
        productItemModel.setStr("PRODUCT_CPMC", productModel.getStr("CP_MC"));
        productItemModel.setStr("PRODUCT_SKU", productSku);
        //产品原价
        productItemModel.setDouble("PRODUCT_PRICE", productPrice);
        //产品折扣价格
        productItemModel.setDouble("PRODUCT_DISCOUNT_PRICE", discountPrice);
        // The strategy id is kept alongside the coefficient and length derived from it.
        productItemModel.setStr("JE_PRICE_STRAGEGY_ID", schemeId);
        //使用时长
        productItemModel.setInt("PRODUCT_TIMELENGTH", timeLength);
        //使用时长计价单位编码
        productItemModel.setStr("PRODUCT_SCDW", timeLengthCode);
        //价格系数
        productItemModel.setDouble("PRODUCT_COEFFICIENT", coefficient);
        //产品计价单位
        productItemModel.setStr("PRODUCT_CPJJDW", productValuationUnit);
        //校验是否可以添加该规格的产品，同一规格的产品不允许添加两次
        boolean checkResult = voucherService.checkBeforeCreateVoucherProduct(productId, voucherId);
        // The check runs after the row is fully built, so a rejected duplicate still costs the
        // lookups and price calculation but writes nothing.
        if (checkResult) {
            //经过以上计算，保存推广红包产品表
            voucherService.createVoucherProduct(productItemModel);
            toWrite(jsonBuilder.returnSuccessJson("\"success\""), param.getRequest(), param.getResponse());
        } else {
            // A refusal is reported as a failure JSON message, not an exception.
            toWrite(jsonBuilder.returnFailureJson("\"不可以添加重复的产品规格\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Asks the service to create subVoucherNumbers sub-vouchers under voucherId and always reports
     * success if no exception is thrown.
     */
    @RequestMapping(value = "/saveSubVoucher", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void saveSubVoucher(MethodArgument param) {
        String voucherId = param.getRequest().getParameter("voucherId");
        // A missing or non-numeric count makes parseInt throw before the service is reached.
        int subVoucherNumbers = Integer.parseInt(param.getRequest().getParameter("subVoucherNumbers"));
        voucherService.createSubVoucher(voucherId,subVoucherNumbers);
        toWrite(jsonBuilder.returnSuccessJson("\"success\""), param.getRequest(), param.getResponse());
    }

    /**
     * Activates a sub-voucher only when its number passes checkSubVoucherNo and its ITEM_SFDJH
     * flag is "1".
     */
    @RequestMapping(value = "/activeSubVoucher", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult activeSubVoucher(MethodArgument param) {
        String subVoucherNo = param.getRequest().getParameter("subVoucherNo");
        Map<String, String> checkSubVoucherNoResult = voucherService.checkSubVoucherNo(subVoucherNo);
        String checkResultCode = checkSubVoucherNoResult.get("resultCode");
        String checkResultMsg = checkSubVoucherNoResult.get("resultMessage");
        // Any result code other than "700" is returned as an error response, using the code as
        // both code fields and the service's message as text.
        if (!checkResultCode.equals("700")) {
            return BaseRespResult.errorResult(checkResultCode, checkResultCode, checkResultMsg);
        }
        DynaBean subVoucherModel = voucherService.getSubVoucherByNo(subVoucherNo);
        // From here on the check code is already "700", so only the flag decides the outcome.
        String isWaitActive = subVoucherModel.getStr("ITEM_SFDJH");
        if (checkResultCode.equals("700") && isWaitActive.equals("1")) {
            voucherService.activeSubVoucher(subVoucherNo);
            return BaseRespResult.successResult("success");
        } else if (isWaitActive.equals("0")) {
            throw new PlatformException("渠道子卷未通过认证，不能使用", PlatformExceptionEnum.SUBVOUCHER_TOKEN_CHECK_FAIL, param.getRequest());
        } else {
            throw new PlatformException("未知错误", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, param.getRequest());
        }
    }

    /**
     * 子卷兑换之前，向绑定的手机号发送短信验证码
     *
     * @param param
     */
    @RequestMapping(value = "/sendValidateCode", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void sendValidateCode(MethodArgument param) {
        // Sends an SMS validation code for this sub-voucher; the service returns the phone number,
        // which is echoed back to the client.
        String subVoucherNo = param.getRequest().getParameter("subVoucherNo");
        String phoneNo = voucherService.sendValidateCode(subVoucherNo);
        // The phone number is wrapped in quotes so the success payload is a JSON string.
        toWrite(jsonBuilder.returnSuccessJson("\"" + phoneNo + "\""), param.getRequest(), param.getResponse());
    }

    /**
     * Redeems a sub-voucher after checking, in order: four required parameters, sub-voucher
     * validity, key code, bound phone number and the SMS code; useSubVoucher runs only when all
     * pass.
     */
    @RequestMapping(value = "/useSubvoucher", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult useSubvoucher(MethodArgument param) {
        String subVoucherNo = param.getRequest().getParameter("subVoucherNo");
        String keyCode = param.getRequest().getParameter("keyCode");
        String phoneNo = param.getRequest().getParameter("phoneNo");
        String validateCode = param.getRequest().getParameter("validateCode");
        // Each empty parameter is rejected separately, so the first missing one in this order
        // decides the message.
        if (StringUtil.isEmpty(subVoucherNo)) {
            throw new PlatformException("请输入兑换码", PlatformExceptionEnum.MISS_EXPECTED_PARAMETER, param.getRequest());
        }

        if (StringUtil.isEmpty(keyCode)) {
            throw new PlatformException("请输入密钥", PlatformExceptionEnum.MISS_EXPECTED_PARAMETER, param.getRequest());
        }

        if (StringUtil.isEmpty(phoneNo)) {
            throw new PlatformException("请输入手机号", PlatformExceptionEnum.MISS_EXPECTED_PARAMETER, param.getRequest());
        }
        if (StringUtil.isEmpty(validateCode)) {
            throw new PlatformException("请输入验证码", PlatformExceptionEnum.MISS_EXPECTED_PARAMETER, param.getRequest());
        }

        //验证子卷合法性
        Map<String, String> checkSubVoucherNoResult = voucherService.checkSubVoucherNo(subVoucherNo);
        // As in the other handlers, only "700" lets redemption continue; other codes come back as
        // an error response, not an exception.
        if (!checkSubVoucherNoResult.get("resultCode").equals("700")) {
            return BaseRespResult.errorResult(checkSubVoucherNoResult.get("resultCode"), checkSubVoucherNoResult.get("resultCode"), checkSubVoucherNoResult.get("resultMessage"));
        }
        //密钥和子卷号是对应的
        boolean keyCodeCheckResult = voucherService.checkKeyCode(keyCode, subVoucherNo);
        if (!keyCodeCheckResult) {
            throw new PlatformException("密钥错误", PlatformExceptionEnum.SUBVOUCHER_KEY_CODE_CHECK_FAIL, param.getRequest());
        }
        //手机号和子卷号是对应的
        boolean phoneNoCheckResult = voucherService.checkPhoneNo(phoneNo, subVoucherNo);
        if (!phoneNoCheckResult) {
            throw new PlatformException("手机号错误", PlatformExceptionEnum.SUBVOUCHER_PHONENO_CHECK_FAIL, param.getRequest());
        }
        //短信验证码是正确的
        //校验手机验证码的合法性
        String checkValidateResult = voucherService.verifyTheValidateCode(validateCode, subVoucherNo);
        // Unlike the sub-voucher check, this one expects "800"; any other returned code is
        // reported with a fixed wrong-code message.
        if (!checkValidateResult.equals("800")) {
            return BaseRespResult.errorResult(checkValidateResult, checkValidateResult, "验证码错误");
        }
        // Called last, so a failed check at any earlier step leaves the sub-voucher unused.
        voucherService.useSubVoucher(subVoucherNo);
        return BaseRespResult.successResult("success");
    }

    /**
     * 获取子卷绑定的所有产品
     *
     * @param param
     */
    @RequestMapping(value = "/queryBindingProduct", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult queryBindingProduct(MethodArgument param) {
        // Returns the sub-voucher number, its creation date and its bound products, under the same
        // "700" and ITEM_SFDJH rules as activeSubVoucher.
        String subVoucherNo = param.getRequest().getParameter("subVoucherNo");
        // The bean is loaded before the validity check, but its flag is read only after the check
        // returns "700".
        DynaBean subVoucherModel = voucherService.getSubVoucherByNo(subVoucherNo);
        Map<String, String> checkResult = voucherService.checkSubVoucherNo(subVoucherNo);
        String checkResultCode = checkResult.get("resultCode");
        String checkResultMsg = checkResult.get("resultMessage");
        if (!checkResultCode.equals("700")) {
            return BaseRespResult.errorResult(checkResultCode, checkResultCode, checkResultMsg);
        }
        String isWaitActive = subVoucherModel.getStr("ITEM_SFDJH");
        if (checkResultCode.equals("700") && isWaitActive.equals("1")) {
            JSONArray products = voucherService.queryBindingProduct(subVoucherNo);
            // The sub-voucher is fetched again here to read ITEM_CREATE_DATE rather than reusing
            // subVoucherModel.
            String subVoucherCreateDate = voucherService.getSubVoucherByNo(subVoucherNo).getStr("ITEM_CREATE_DATE");
            JSONObject result = new JSONObject();
            result.put("subVoucherNo", subVoucherNo);
            result.put("subVoucherCreateDate", subVoucherCreateDate);
            result.put("products", products);
            return BaseRespResult.successResult(result);
        } else if (isWaitActive.equals("0")) {
            throw new PlatformException("渠道子卷未通过认证，不能使用", PlatformExceptionEnum.SUBVOUCHER_TOKEN_CHECK_FAIL, param.getRequest());
        } else {
            throw new PlatformException("未知错误", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, param.getRequest());
        }
    }

    /**
     * Returns the phone number bound to a sub-voucher, but only when checkSubVoucherNo reports
     * "700"; otherwise the service's code and message are returned as an error.
     */
    @RequestMapping(value = "/getBindingPhoneNo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult getBindingPhoneNo(MethodArgument param) {
        String subVoucherNo = param.getRequest().getParameter("subVoucherNo");
        Map<String, String> checkResultMap = voucherService.checkSubVoucherNo(subVoucherNo);
        String checkResultCode = checkResultMap.get("resultCode");
        String checkResultMessage = checkResultMap.get("resultMessage");
        if (checkResultCode.equals("700")) {
            String bindingPhoneNo = voucherService.getBindingPhoneNo(subVoucherNo);
            return BaseRespResult.successResult(bindingPhoneNo);
        } else {
            return BaseRespResult.errorResult(checkResultCode, checkResultCode, checkResultMessage);
        }
    }
}
