/*
 * Runs caller-supplied SQL for report screens through PcDbSQLManager and returns the results as
 * page JSON. getSelectModel returns column models for a query. select accepts only text starting
 * with SELECT and pages the full result in memory.
 */
package com.je.core.controller;

import com.google.common.base.Strings;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.Model;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.service.PcDbSQLManager;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/report")
public class DbSQLController extends AbstractDynaController {

    @Autowired
    private PcDbSQLManager pcDbSQLManager;

    @RequestMapping(value = "/getSelectModel", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getSelectModel(MethodArgument param,
                               HttpServletRequest request,
                               HttpServletResponse response) {
        String sql = param.getSql();
        List<Model> models = pcDbSQLManager.selectModel(sql);
        // The total is the model count, and "".split(",") yields a one-element array holding an
        // empty string as the exclude list.
        toWrite(JsonAssist.getInstance().buildListPageJson(Long.valueOf(models.size()), models, "".split(","), false), request, response);
    }

    @RequestMapping(value = "/select", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void select(MethodArgument param, HttpServletRequest request, HttpServletResponse response) {
        String sql = param.getSql();
        if (Strings.isNullOrEmpty(sql)) {
            toWrite(jsonBuilder.returnFailureJson("\"传入的SQL为空!\""), request, response);
            return;
        }
        String trSql = sql.trim();
        // Case-sensitive check on the trimmed text, so a lowercase "select ..." is rejected while
        // leading spaces are allowed. The untrimmed sql is what gets passed on.
        if (!trSql.startsWith("SELECT")) {
            toWrite(jsonBuilder.returnFailureJson("\"传入的SQL无法执行!\""), request, response);
            return;
        }
        int limit = param.getLimit();
        int start = param.getStart();
        // beforeLimit defaults to -1 when absent; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int dataLimit = Integer.parseInt(StringUtil.getDefaultValue(request.getParameter("beforeLimit"), "-1"));

        List<DynaBean> lists = pcDbSQLManager.select(sql, dataLimit);

        // The total reported is the row count before paging.
        Integer rowCount = lists.size();
        // Example with 25 rows: start 20 and limit 10 give endIndex 30, which is clipped to 25, so
        // rows 20 to 24 are returned. Start 40 is clipped to 25, giving an empty page. A limit of
        // -1 returns every row.
        if (limit != -1) {
            int endIndex = start + limit;
            if (endIndex > lists.size()) {
                endIndex = lists.size();
            }
            if (start > endIndex) {
                start = endIndex;
            }
            lists = lists.subList(start, endIndex);
        }
        toWrite(jsonBuilder.buildListPageJson((long) rowCount.intValue(), lists, true), request, response);
    }
}
