/*
 * Validates a promotion code, sent as j_code, for a product, sent as cpId, and answers with JSON.
 * It reads the JE_SAAS_PCODE row whose PCODE_CXJ equals the code and whose PCODE_YESORNO_CODE is
 * '1'. It then checks, in order, the date window, the use count, the product match and, depending
 * on PCODE_SYCL_CODE, earlier orders by the current user's tenant. The first failing check writes
 * a failure message and returns. When every check passes, it returns the code with PCODE_YHCL_CODE
 * as type and PCODE_YHL as price.
 */
package com.je.saas.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/saas/cpYhq")
public class CpYhqController extends AbstractDynaController {

    @RequestMapping(value = "/checkYhq",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void checkYhq(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String j_code = request.getParameter("j_code");
        String cpId = request.getParameter("cpId");
        DynaBean yhq = serviceTemplate.selectOne("JE_SAAS_PCODE", " AND PCODE_CXJ='" + j_code + "' AND PCODE_YESORNO_CODE='1'");
        if(yhq!=null){
            Date startDate = DateUtils.getDate(yhq.getStr("PCODE_STARTSJ"),"yyyy-MM-dd");
            Date endDate = DateUtils.getDate(yhq.getStr("PCODE_ENDSJ"),"yyyy-MM-dd");
            Date nowDate = new Date();
            // Today is cut to midnight, so both boundary days count as valid. For a code ending on
            // day D, any hour of D becomes midnight of D, which is not greater than the parsed end
            // date, so the code passes.
            nowDate = DateUtils.clearTime(nowDate);
            if(nowDate.getTime()>endDate.getTime() || nowDate.getTime()<startDate.getTime()){
                toWrite(jsonBuilder.returnFailureJson("\"您输入的优惠券已过期\""), param.getRequest(), param.getResponse());
                return;
            }
            // Missing counts default to 0, so a code without PCODE_KYCS fails as over the limit (0
            // >= 0). With kycs 5, yycs 4 passes and yycs 5 fails.
            int kycs = yhq.getInt("PCODE_KYCS",0);
            int yycs = yhq.getInt("PCODE_YYCS",0);
            if(yycs>=kycs){
                toWrite(jsonBuilder.returnFailureJson("\"您输入的优惠券使用次数超限\""), param.getRequest(), param.getResponse());
                return;
            }
            // The "" default means a code with no product never matches. A missing cpId parameter
            // is null, and equals(null) is false, so it is rejected as well.
            String yhqCpId = yhq.getStr("JE_SAAS_CP_ID","");
            if(!yhqCpId.equals(cpId)){
                toWrite(jsonBuilder.returnFailureJson("\"该优惠券不适用于本产品\""), param.getRequest(), param.getResponse());
                return;
            }
            // Values '1' and '2' run the same tenant lookup and order count and differ only in the
            // failure message. Any other value skips the order check entirely.
            String sycl = yhq.getStr("PCODE_SYCL_CODE");
            if("1".equals(sycl)){
                DynaBean khInfo = serviceTemplate.selectOne("JE_SAAS_YH", " AND JE_SAAS_YH_ID='" + currentUser.getZhId() + "'");
                if(khInfo==null){
                    toWrite(jsonBuilder.returnFailureJson("\"当前未发现该租户信息\""), param.getRequest(), param.getResponse());
                    return;
                }
                // A single order with this code in ORDER_SYJ, for the same product and tenant, is
                // enough to reject the code.
                long count = serviceTemplate.selectCount("JE_CORE_ORDER", " AND ORDER_SYJ='" + j_code + "' AND ORDER_CP_ID='" + cpId + "' AND ORDER_KH_ID='" + khInfo.getStr("JE_SAAS_YH_ID", "") + "'");
                if (count>0) {
                    toWrite(jsonBuilder.returnFailureJson("\"您已使用过该优惠券\""), param.getRequest(), param.getResponse());
                    return;
                }
            }else if("2".equals(sycl)){
                DynaBean khInfo = serviceTemplate.selectOne("JE_SAAS_YH", " AND JE_SAAS_YH_ID='" + currentUser.getZhId() + "'");
                if(khInfo==null){
                    toWrite(jsonBuilder.returnFailureJson("\"当前未发现该租户信息\""), param.getRequest(), param.getResponse());
                    return;
                }
                long count = serviceTemplate.selectCount("JE_CORE_ORDER", " AND ORDER_SYJ='" + j_code + "' AND ORDER_CP_ID='" + cpId + "' AND ORDER_KH_ID='" + khInfo.getStr("JE_SAAS_YH_ID", "") + "'");
                if (count>0) {
                    toWrite(jsonBuilder.returnFailureJson("\"您优惠券仅初次购买时使用\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
            // The use count PCODE_YYCS is only read here, never incremented, so a successful check
            // does not consume the code.
            JSONObject returnObj = new JSONObject();
            returnObj.put("code",j_code);
            returnObj.put("type",yhq.getStr("PCODE_YHCL_CODE"));
            returnObj.put("price",yhq.getStr("PCODE_YHL"));
            toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
        }else{
            toWrite(jsonBuilder.returnFailureJson("\"未检测到该优惠券\""), param.getRequest(), param.getResponse());
        }
    }

}
