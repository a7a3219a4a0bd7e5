/*
 * Handles a tenant's SMS service: status, requests, purchase and top-up completion. loadInfo finds
 * the current user's JE_SAAS_YH row and derives NOTE_STATUS from that tenant's JE_SAAS_DXSQ rows.
 * sqDx and updateDx insert a pending request (DXSQ_SFCL_CODE '0') of type '0' or '1' for the
 * caller's own tenant, and loadInfo then reports it as WAIT. doPayOrder creates an order through
 * PayService, naming saasManager and doNoteCallback as the callback. complateCz adds each selected
 * JE_SAAS_DXDC row's DXDC_CZTS to its tenant's counters and marks the row handled.
 */
package com.je.saas.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.pay.service.PayService;
import com.je.rbac.model.EndUser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/saas/saasNote")
public class SaasNoteController extends AbstractDynaController {

    @Autowired
    private PayService payService;

    @RequestMapping(value = "/loadInfo",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadInfo(MethodArgument param){
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        DynaBean yhInfo = serviceTemplate.selectOne("JE_SAAS_YH", " AND JE_SAAS_YH_ID='" + currentUser.getZhId() + "'");
        if(yhInfo!=null){
            // Requests are sorted newest first, so the first pending row found is the latest one,
            // and its date and type go into the message.
            List<DynaBean> dxsqs = serviceTemplate.selectList("JE_SAAS_DXSQ", " AND JE_SAAS_YH_ID='" + yhInfo.getStr("JE_SAAS_YH_ID")+ "' ORDER BY SY_CREATETIME DESC");
            Boolean flag = true;
            String msg = "";
            for (DynaBean dxsq : dxsqs) {
                if("0".equals(dxsq.get("DXSQ_SFCL_CODE"))){
                    flag = false;
                    // The creation time is reformatted from yyyy-MM-dd HH:mm:ss to a
                    // year-month-day form. Type '0' gives the service-opening wording; any other
                    // type gives the signature-change wording, which includes DXSQ_DXQM.
                    msg = "您于"+ DateUtils.formatDate(DateUtils.getDate(dxsq.getStr("SY_CREATETIME"),"yyyy-MM-dd HH:mm:ss"),"yyyy年MM月dd日")+("0".equals(dxsq.getStr("DXSQ_DXSCLX_CODE"))?"申请了短信私有化服务":"申请了签名变更服务，变更后【"+dxsq.getStr("DXSQ_DXQM")+"】")+"我们将在一个工作日内完成处理，请耐心等待。";
                    break;
                }
            }
            if(!flag){
                yhInfo.set("NOTE_STATUS","WAIT");
                yhInfo.set("NOTE_MSG",msg);
                toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(yhInfo)), param.getRequest(), param.getResponse());
                return;
            }
            // Reached only when no request is pending. Any request at all gives ENDED with the
            // tenant's YH_DXQM signature, for example two requests both marked '1'. No requests
            // gives NOSTATUS.
            if(dxsqs.size()>0){
                yhInfo.set("NOTE_STATUS","ENDED");
                yhInfo.set("NOTE_MSG","您已成为短信私有服务用户，短信签名【"+yhInfo.getStr("YH_DXQM")+"】");
                toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(yhInfo)), param.getRequest(), param.getResponse());
            }else{
                yhInfo.set("NOTE_STATUS","NOSTATUS");
                yhInfo.set("NOTE_MSG","您未开通短信私有化服务！");
                toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(yhInfo)), param.getRequest(), param.getResponse());
            }
        }else{
            toWrite(jsonBuilder.returnFailureJson("\"未找到用户信息!\""), param.getRequest(), param.getResponse());
        }
    }


    @RequestMapping(value = "/sqDx",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void sqDx(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        String dxqm = request.getParameter("dxqm");
        String yhId = request.getParameter("yhId");
        // yhId must equal the logged-in user's zhId. Otherwise yhInfo stays null and the not-found
        // failure is returned, so a caller can only file for their own tenant.
        DynaBean yhInfo = yhId != null && yhId.equals(SecurityUserHolder.getCurrentUser().getZhId()) ? serviceTemplate.selectOneByPk("JE_SAAS_YH", yhId) : null;
        if(yhInfo!=null){
            DynaBean dxsq = new DynaBean("JE_SAAS_DXSQ",true);
            dxsq.set("DXSQ_GSMC",yhInfo.getStr("YH_GSMC"));
            dxsq.set("DXSQ_GSBM",yhInfo.getStr("YH_GSBM"));
            // '0' is the pending value loadInfo looks for, so the new request shows as WAIT until
            // its DXSQ_SFCL_CODE changes.
            dxsq.set("DXSQ_SFCL_CODE","0");
            dxsq.set("DXSQ_DXQM",dxqm);
            dxsq.set("DXSQ_DXSCLX_CODE","0");
            dxsq.set("DXSQ_DXSCLX_NAME","服务开通");
            dxsq.set("JE_SAAS_YH_ID",yhInfo.getStr("JE_SAAS_YH_ID"));
            // Creation info is filled in before the insert so that the stored row carries it.
            serviceTemplate.buildModelCreateInfo(dxsq);
            serviceTemplate.insert(dxsq);
            toWrite(jsonBuilder.returnSuccessJson("\"申请成功!\""), param.getRequest(), param.getResponse());
        }else{
            toWrite(jsonBuilder.returnFailureJson("\"未找到用户信息!\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = "/updateDx",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void updateDx(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        String dxqm = request.getParameter("dxqm");
        String yhId = request.getParameter("yhId");
        DynaBean yhInfo = yhId != null && yhId.equals(SecurityUserHolder.getCurrentUser().getZhId()) ? serviceTemplate.selectOneByPk("JE_SAAS_YH", yhId) : null;
        if(yhInfo!=null){
            DynaBean dxsq = new DynaBean("JE_SAAS_DXSQ",true);
            dxsq.set("DXSQ_GSMC",yhInfo.getStr("YH_GSMC"));
            dxsq.set("DXSQ_GSBM",yhInfo.getStr("YH_GSBM"));
            dxsq.set("DXSQ_SFCL_CODE","0");
            dxsq.set("DXSQ_DXQM",dxqm);
            // Identical to sqDx except for type '1' and its name; loadInfo reports this type with
            // the signature-change wording and the new DXSQ_DXQM.
            dxsq.set("DXSQ_DXSCLX_CODE","1");
            dxsq.set("DXSQ_DXSCLX_NAME","签名变更");
            dxsq.set("JE_SAAS_YH_ID",yhInfo.getStr("JE_SAAS_YH_ID"));
            serviceTemplate.buildModelCreateInfo(dxsq);
            serviceTemplate.insert(dxsq);
            toWrite(jsonBuilder.returnSuccessJson("\"申请成功!\""), param.getRequest(), param.getResponse());
        }else{
            toWrite(jsonBuilder.returnFailureJson("\"未找到用户信息!\""), param.getRequest(), param.getResponse());
        }
    }


    @RequestMapping(value = "/doPayOrder",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doPayOrder(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        String yhId = request.getParameter("yhId");
        String cpId = request.getParameter("cpId");
        String money = request.getParameter("money");
        String payType = request.getParameter("payType");
        String type = request.getParameter("type");
        DynaBean yhInfo = serviceTemplate.selectOneByPk("JE_SAAS_YH", yhId);
        // The count is chosen from the exact money string: 200 gives 2200, 500 gives 6200, 2000
        // gives 28000 and 10000 gives 200000. Any other string, such as "200.00", leaves 0.
        int ts = 0;
        if("200".equals(money)){
            ts = 2200;
        }else if("500".equals(money)){
            ts = 6200;
        }else if("2000".equals(money)){
            ts = 28000;
        }else if("10000".equals(money)){
            ts = 200000;
        }
        // money is also parsed as a double for the amount, so a non-numeric value throws here.
        // cpId is passed in two argument positions, and the callback is named by bean and method
        // strings.
        DynaBean order = payService.payOrder(payType, type, "note", "短信"+money+"元套餐", cpId, cpId, yhInfo.getStr("YH_GSMC"),yhInfo.getStr("JE_SAAS_YH_ID"), Double.parseDouble(money), "T", ts, "", "saasManager", "doNoteCallback");
        JSONObject returnObj = new JSONObject();
        returnObj.put("JE_CORE_ORDER_ID",order.getStr("JE_CORE_ORDER_ID"));
        toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/complateCz",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void complateCz(MethodArgument param){
        String ids = param.getIds();
        // The ids are escaped and then split on commas, and each piece becomes one element of the
        // IN list.
        List<DynaBean> czs = serviceTemplate.selectList("JE_SAAS_DXDC", " AND JE_SAAS_DXDC_ID IN ("+StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(","))+")" );
        for (DynaBean cz : czs) {
            String yhId = cz.getStr("JE_SAAS_YH_ID");
            int ts = cz.getInt("DXDC_CZTS",0);
            DynaBean yhInfo = serviceTemplate.selectOneByPk("JE_SAAS_YH", yhId);
            if(yhInfo!=null){
                // Both YH_DXZTS and YH_SYDXTS grow by DXDC_CZTS, and YH_DXGLYTX resets to '0'.
                // With 100 and 40 stored and a top-up of 500, they become 600 and 540.
                yhInfo.set("YH_DXZTS",yhInfo.getInt("YH_DXZTS",0)+ts );
                yhInfo.set("YH_SYDXTS",yhInfo.getInt("YH_SYDXTS",0)+ts);
                yhInfo.set("YH_DXGLYTX","0");
                serviceTemplate.update(yhInfo);
            }
            // The top-up row is marked '1' even when no tenant was found, in which case no counter
            // was changed.
            cz.set("DXDC_DXDCZT_CODE","1");
            serviceTemplate.update(cz);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"处理成功!\""), param.getRequest(), param.getResponse());
    }


}
