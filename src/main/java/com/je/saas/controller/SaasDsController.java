/*
 * Lists tenants as data-source rows and triggers a data-source action. load turns every JE_SAAS_YH
 * row into a JE_CORE_ZHDS bean carrying the tenant's name, id, contact fields and YH_DSNAME,
 * builds the beans in memory without inserting them, and writes them as one page. doExecute hands
 * the raw request to saasDsManager.doExecute and then reports success.
 */
package com.je.saas.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.saas.service.SaasDsManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 租户数据源controller
 *
 */
@Controller
@RequestMapping("/je/saas/saasDs")
public class SaasDsController extends AbstractDynaController{

    @Autowired
    private SaasDsManager saasDsManager;

    @Override
    public void load(MethodArgument param) {
        // An empty where string reads all tenants, and nothing is paged, so the whole set is
        // returned at once.
        List<DynaBean> yhs = serviceTemplate.selectList("JE_SAAS_YH","");
        List<DynaBean> lists = new ArrayList<>();
        for (DynaBean yh : yhs) {
            DynaBean upMx = new DynaBean("JE_CORE_ZHDS",true);
            upMx.set("ZHDS_ZHMC",yh.getStr("YH_GSMC"));
            upMx.set("ZHDS_ZHID",yh.getStr("JE_SAAS_YH_ID"));
            upMx.set("ZHDS_ZHLXR",yh.getStr("YH_LXR"));
            upMx.set("ZHDS_ZHLXDH",yh.getStr("YH_LXDH"));
            upMx.set("ZHDS_ZHLXEMAIL",yh.getStr("YH_LXYX"));
            upMx.set("ZHDS_DATASOURCE",yh.getStr("YH_DSNAME"));
            // A fresh uuid is drawn on every call, so row ids are not stable between loads.
            upMx.set("JE_CORE_ZHDS_ID",JEUUID.uuid());
            lists.add(upMx);
        }
        // The total equals the list size because the whole list goes out as one page.
        toWrite(jsonBuilder.buildListPageJson(new Long(lists.size()), lists, true), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/doExecute",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doExecute(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        // The success message is written only after doExecute returns; an exception from it ends
        // the request before the write.
        saasDsManager.doExecute(request);
        toWrite(jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }


}
