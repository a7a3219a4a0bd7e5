/*
 * Serves two POST endpoints that start from the same lookup. Both read the JE_SAAS_CPYHZY rows of
 * type YHDIC for the cpId and yhId request parameters and collect their CPYHZY_ZYID values into a
 * set. load turns that set into an IN filter on JE_CORE_DICTIONARY_ID and hands the request to
 * dynaManager.load. doSyncYhDic passes the set, comma-joined, to saasManager.impCpyhDicInfo
 * together with the matching JE_SAAS_CPYH row, then writes a success JSON.
 */
package com.je.saas.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.saas.service.SaasManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/saas/cpYhDic")
public class CpYhDicController extends AbstractDynaController{

    @Autowired
    private SaasManager saasManager;
    @Override
    @RequestMapping( value="/load",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void load(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        String yhId = request.getParameter("yhId");
        // The HashSet drops duplicate CPYHZY_ZYID values, so each dictionary id appears once in
        // the filter, but row order is not kept.
        Set<String> dicIds = new HashSet<>();
        List<DynaBean> cpDics = serviceTemplate.selectList("JE_SAAS_CPYHZY"," AND CPYHZY_TYPE='YHDIC' AND CPYHZY_ZHID='"+StringUtil.escapeSql(yhId)+"' AND CPYHZY_CPID='"+StringUtil.escapeSql(cpId)+"'","CPYHZY_ZYID");
        for (DynaBean cpDic : cpDics) {
            dicIds.add(cpDic.getStr("CPYHZY_ZYID"));
        }
        DynaBean dynaBean = param.getDynaBean();
        // The same clause is stored in the bean's $WHERE$ entry and in param's where SQL before
        // dynaManager.load runs, so both carry the dictionary restriction.
        String whereSql = " AND JE_CORE_DICTIONARY_ID IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(dicIds))+")";
        dynaBean.set("$WHERE$",whereSql);
        param.setWhereSql(whereSql);
        dynaManager.load(param);
    }


    @RequestMapping( value="/doSyncYhDic",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSyncYhDic(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        String yhId = request.getParameter("yhId");
        Set<String> dicIds = new HashSet<>();
        List<DynaBean> cpDics = serviceTemplate.selectList("JE_SAAS_CPYHZY"," AND CPYHZY_TYPE='YHDIC' AND CPYHZY_ZHID='"+StringUtil.escapeSql(yhId)+"' AND CPYHZY_CPID='"+StringUtil.escapeSql(cpId)+"'","CPYHZY_ZYID");
        for (DynaBean cpDic : cpDics) {
            dicIds.add(cpDic.getStr("CPYHZY_ZYID"));
        }
        // The JE_SAAS_CPYH row is matched on both JE_SAAS_YH_ID and JE_SAAS_CP_ID, using the same
        // escaped parameters as the id query above.
        DynaBean cpYh = serviceTemplate.selectOne("JE_SAAS_CPYH"," AND JE_SAAS_YH_ID='"+StringUtil.escapeSql(yhId)+"' AND JE_SAAS_CP_ID='"+StringUtil.escapeSql(cpId)+"'");
        // The ids are joined with commas rather than quoted as an IN list. The empty string and
        // true are passed unchanged into impCpyhDicInfo.
        saasManager.impCpyhDicInfo(cpYh, StringUtil.buildSplitString(ArrayUtils.getArray(dicIds),","),"",true);
        toWrite(jsonBuilder.returnSuccessJson("\"同步成功!\""), param.getRequest(), param.getResponse());
    }
}
