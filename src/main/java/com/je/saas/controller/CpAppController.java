/*
 * Handles POST /je/saas/cpApp/load by appending the request's cpSql parameter to the supplied
 * where clause, storing the combined text under "$WHERE$" on the request's DynaBean, then
 * delegating to the inherited load.
 */
package com.je.saas.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.saas.service.SaasManager;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/saas/cpApp")
public class CpAppController extends AbstractDynaController{

    @Autowired
    private SaasManager saasManager;


    @Override
    @RequestMapping( value="/load",method = RequestMethod.POST)
    @ResponseBody
    public void load(MethodArgument param) {
        String whereSql = param.getWhereSql();
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        // A null where clause becomes empty so the concatenation below cannot yield a leading
        // "null".
        whereSql= StringUtil.getDefaultValue(whereSql,"");
        String cpSql = StringUtil.getDefaultValue(request.getParameter("cpSql"), "");

        // Appended with no separator: " AND A=1" plus " AND B=2" gives " AND A=1 AND B=2".
        whereSql += cpSql;
        dynaBean.set("$WHERE$",whereSql);
        super.load(param);
    }

}
