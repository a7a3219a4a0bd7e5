/*
 * Handles listing, tree loading, saving and updating of chart and report definitions. The
 * SY_JECORE system variable decides how the incoming where clause is rewritten before the
 * inherited load and getTree run. Saves stamp new records with SY_JECORE "0" and SY_JESYS "1".
 * Creating or updating a JE_CORE_CHARTS or JE_CORE_REPORT row also writes an entry through
 * DevelopLogManager.
 */
package com.je.report.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/sys/sysChart")
public class SysChartController extends AbstractDynaController {
    /**
     * Records create and update actions on charts and reports.
     */
    @Autowired
    private DevelopLogManager developLogManager;

    @Override
    @RequestMapping(value = {"/load"}, method = RequestMethod.POST)
    public @ResponseBody
    void load(MethodArgument param) {
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        // When SY_JECORE is "1", an exact SY_JESYS='1' term is widened so that rows with SY_JECORE
        // other than '1' are also included. For example, "AND SY_JESYS='1'" becomes "AND
        // (SY_JESYS='1' OR SY_JECORE!='1')". Without that term, rows with SY_JECORE='1' are
        // excluded instead.
        if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
            // The match is on the exact text. A term written with different spacing or quoting is
            // left unchanged and falls to the append branch.
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR SY_JECORE!='1')");
            } else {
                whereSql = whereSql + " AND SY_JECORE!='1'";
            }
            dynaBean.set("$WHERE$", whereSql);
        } else {
            // When SY_JECORE is not "1", an SY_JESYS='1' term becomes 1=1, which removes that
            // restriction. If the term is absent, the clause passes through unchanged.
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "1=1");
                dynaBean.set("$WHERE$", whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        // The rewritten clause is set both on the bean's $WHERE$ and on the argument, so either
        // one reflects the change.
        param.setWhereSql(whereSql);
        super.load(param);
    }

    @Override
    @RequestMapping(value = {"/getTree"}, method = RequestMethod.POST)
    public @ResponseBody
    void getTree(MethodArgument param) {
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                // Unlike load, this version also tests IS NULL. In SQL, NULL != '1' is not true,
                // so tree nodes with no SY_JECORE value would otherwise be dropped.
                whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR (SY_JECORE!='1' OR SY_JECORE IS NULL))");
            } else {
                whereSql = whereSql + " AND (SY_JECORE!='1' OR SY_JECORE IS NULL)";
            }
            dynaBean.set("$WHERE$", whereSql);
        } else {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "1=1");
                dynaBean.set("$WHERE$", whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        super.getTree(param);
    }

    @Override
    @RequestMapping(value = {"/doSave"}, method = RequestMethod.POST)
    public @ResponseBody
    void doSave(MethodArgument param) {
        String tableCode = param.getTableCode();
        DynaBean dynaBean = param.getDynaBean();
        // Every record saved through this handler is stamped SY_JECORE "0" and SY_JESYS "1",
        // whatever the client sent.
        dynaBean.set("SY_JECORE", "0");
        dynaBean.set("SY_JESYS", "1");
        if (tableCode.equals("JE_CORE_CHARTS")) {
            // The primary key is generated before logging so that the log entry can carry the new
            // record's ID.
            dynaBean.set("JE_CORE_CHARTS_ID", JEUUID.uuid());
            developLogManager.doDevelopLog("CREATE", "创建", "CHART", "图表", dynaBean.getStr("CHARTS_TEXT"), dynaBean.getStr("CHARTS_CODE"), dynaBean.getStr("JE_CORE_CHARTS_ID"));
        } else if ("JE_CORE_REPORT".equals(tableCode)) {
            // Reports follow the same order as charts: generate the ID, log it, then save. Other
            // tables are saved without an ID or a log entry.
            dynaBean.set("JE_CORE_REPORT_ID", JEUUID.uuid());
            developLogManager.doDevelopLog("CREATE", "创建", "REPORT", "报表", dynaBean.getStr("REPORT_TEXT"), dynaBean.getStr("REPORT_CODE"), dynaBean.getStr("JE_CORE_REPORT_ID"));
        }
        param.setDynaBean(dynaBean);
        super.doSave(param);
    }

    @Override
    @RequestMapping(value = {"/doUpdate"}, method = RequestMethod.POST)
    public @ResponseBody
    void doUpdate(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = param.getTableCode();
        // The log entry is written before the inherited update runs, using the submitted text,
        // code and ID.
        if (tableCode.equals("JE_CORE_CHARTS")) {
            developLogManager.doDevelopLog("UPDATE", "修改", "CHART", "图表", dynaBean.getStr("CHARTS_TEXT"), dynaBean.getStr("CHARTS_CODE"), dynaBean.getStr("JE_CORE_CHARTS_ID"));
        } else if (("JE_CORE_REPORT").equals(tableCode)) {
            developLogManager.doDevelopLog("UPDATE", "修改", "REPORT", "报表", dynaBean.getStr("REPORT_TEXT"), dynaBean.getStr("REPORT_CODE"), dynaBean.getStr("JE_CORE_REPORT_ID"));
        }
        super.doUpdate(param);
    }
}
