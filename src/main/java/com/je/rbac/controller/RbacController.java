/*
 * Exposes POST endpoints under /je/rbac/rbac that look up and count users, departments, roles and
 * sentries, and build chart data from the user table and the login log. The lookup endpoints each
 * read an id or code list, a where clause, a cascade flag and a field list from the MethodArgument
 * and its request, then hand them to RbacServiceTemplate. List results are written with the list
 * size as the total, and counts are written as success messages. The chart and log endpoints query
 * through the inherited service templates, scope their SQL to the current user's ZhId, and pass
 * request values through escapeSqlValue before quoting them.
 */
package com.je.rbac.controller;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.DateUtils;
import com.je.core.util.MathExtend;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.RbacServiceTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/rbac/rbac")
public class RbacController extends AbstractDynaController {

    /**
     * Target of every lookup and count endpoint below; the chart endpoints use the inherited
     * templates instead.
     */
    @Autowired
    private RbacServiceTemplate rbacServiceTemplate;

    /**
     * Re-declared only to map the inherited load behaviour to POST /load.
     */
    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST)
    @ResponseBody
    public void load(MethodArgument param) {
        super.load(param);
    }

    /**
     * The total passed to buildListPageJson is the size of the returned list, so the client sees
     * one full page rather than a server-side paged count.
     */
    @RequestMapping(value = "/queryUserByDeptId", method = RequestMethod.POST)
    @ResponseBody
    public void queryUserByDeptId(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String deptIds = request.getParameter("deptIds");
        // whereSql and cascade come from MethodArgument, not from raw request parameters, so their
        // parsing happens outside this class.
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String queryFields = request.getParameter("queryFields");
        // The raw comma-style deptIds string is passed through unchanged; splitting and validation
        // are the service's job.
        List<DynaBean> users = rbacServiceTemplate.queryUserByDeptId(deptIds, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Same flow as queryUserByDeptId, but it selects by department code instead of id.
     */
    @RequestMapping(value = "/queryUserByDeptCode", method = RequestMethod.POST)
    @ResponseBody
    public void queryUserByDeptCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String queryFields = request.getParameter("queryFields");
        String deptCodes = request.getParameter("deptCodes");
        List<DynaBean> users = rbacServiceTemplate.queryUserByDeptCode(deptCodes, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Count endpoints take no queryFields, because only a number comes back.
     */
    @RequestMapping(value = "/countUserByDeptCode", method = RequestMethod.POST)
    @ResponseBody
    public void countUserByDeptCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String deptCodes = request.getParameter("deptCodes");
        Long count = rbacServiceTemplate.countUserByDeptCode(deptCodes, whereSql, cascade);
        // The Long is turned into a string with + "", so a null count from the service is written
        // as the text "null" instead of raising an error.
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/countUserByDeptId", method = RequestMethod.POST)
    @ResponseBody
    public void countUserByDeptId(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String deptIds = request.getParameter("deptIds");
        Long count = rbacServiceTemplate.countUserByDeptId(deptIds, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    /**
     * Role variant of the user lookup: roleIds selects the roles, and cascade and whereSql are
     * forwarded unchanged.
     */
    @RequestMapping(value = "/queryUserByRoleId", method = RequestMethod.POST)
    @ResponseBody
    public void queryUserByRoleId(MethodArgument param) {
        String whereSql = param.getWhereSql();
        HttpServletRequest request = param.getRequest();
        Boolean cascade = param.getCascade();
        String roleIds = request.getParameter("roleIds");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.queryUserByRoleId(roleIds, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Same as queryUserByRoleId, but it matches role codes taken from the roleCodes parameter.
     */
    @RequestMapping(value = "/queryUserByRoleCode", method = RequestMethod.POST)
    @ResponseBody
    public void queryUserByRoleCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String queryFields = request.getParameter("queryFields");
        String roleCodes = request.getParameter("roleCodes");
        List<DynaBean> users = rbacServiceTemplate.queryUserByRoleCode(roleCodes, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Counts users for the role codes using the same service filtering as queryUserByRoleCode,
     * without returning the rows.
     */
    @RequestMapping(value = "/countUserByRoleCode", method = RequestMethod.POST)
    @ResponseBody
    public void countUserByRoleCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String roleCodes = request.getParameter("roleCodes");
        Long count = rbacServiceTemplate.countUserByRoleCode(roleCodes, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/countUserByRoleId", method = RequestMethod.POST)
    @ResponseBody
    public void countUserByRoleId(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String roleIds = request.getParameter("roleIds");
        Long count = rbacServiceTemplate.countUserByRoleId(roleIds, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    /**
     * Sentry variant of the user lookup, keyed by the sentryIds parameter.
     */
    @RequestMapping(value = "/queryUserBySentryId", method = RequestMethod.POST)
    @ResponseBody
    public void queryUserBySentryId(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String sentryIds = request.getParameter("sentryIds");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.queryUserBySentryId(sentryIds, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Same as queryUserBySentryId, but it selects by the sentryCodes parameter.
     */
    @RequestMapping(value = "/queryUserBySentryCode", method = RequestMethod.POST)
    @ResponseBody
    public void queryUserBySentryCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String queryFields = request.getParameter("queryFields");
        String sentryCodes = request.getParameter("sentryCodes");
        List<DynaBean> users = rbacServiceTemplate.queryUserBySentryCode(sentryCodes, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Count counterpart of queryUserBySentryCode; it shares the "null" text behaviour described
     * for the other counts.
     */
    @RequestMapping(value = "/countUserBySentryCode", method = RequestMethod.POST)
    @ResponseBody
    public void countUserBySentryCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String sentryCodes = request.getParameter("sentryCodes");
        Long count = rbacServiceTemplate.countUserBySentryCode(sentryCodes, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/countUserBySentryId", method = RequestMethod.POST)
    @ResponseBody
    public void countUserBySentryId(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String sentryIds = request.getParameter("sentryIds");
        Long count = rbacServiceTemplate.countUserBySentryId(sentryIds, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }


    /**
     * Unlike the keyed lookups, this takes no id or code list and no cascade flag, so whereSql
     * alone limits the users returned.
     */
    @RequestMapping(value = "/queryUser", method = RequestMethod.POST)
    @ResponseBody
    public void queryUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.queryUser(whereSql, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Counts users matching whereSql alone and writes the number as a success message.
     */
    @RequestMapping(value = "/countUser", method = RequestMethod.POST)
    @ResponseBody
    public void countUser(MethodArgument param) {
        String whereSql = param.getWhereSql();
        Long count = rbacServiceTemplate.countUser(whereSql);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    /**
     * Returns department rows from the service; the local list holds whatever queryDeptById
     * returns, even though it is named users.
     */
    @RequestMapping(value = "/queryDeptById", method = RequestMethod.POST)
    @ResponseBody
    public void queryDeptById(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String deptIds = request.getParameter("deptIds");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.queryDeptById(deptIds, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Department lookup by the deptCodes parameter, with the same cascade and field handling as
     * queryDeptById.
     */
    @RequestMapping(value = "/queryDeptByCode", method = RequestMethod.POST)
    @ResponseBody
    public void queryDeptByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String deptCodes = request.getParameter("deptCodes");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.queryDeptByCode(deptCodes, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Department count by code; only deptCodes, whereSql and cascade reach the service.
     */
    @RequestMapping(value = "/countDeptByCode", method = RequestMethod.POST)
    @ResponseBody
    public void countDeptByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String deptCodes = request.getParameter("deptCodes");
        Long count = rbacServiceTemplate.countDeptByCode(deptCodes, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/countDeptById", method = RequestMethod.POST)
    @ResponseBody
    public void countDeptById(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        String deptIds = request.getParameter("deptIds");
        Boolean cascade = param.getCascade();
        Long count = rbacServiceTemplate.countDeptById(deptIds, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    /**
     * Role lookup by id: roleIds, whereSql, cascade and queryFields are forwarded, and the rows
     * are written as one full page.
     */
    @RequestMapping(value = "/queryRoleById", method = RequestMethod.POST)
    @ResponseBody
    public void queryRoleById(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String roleIds = request.getParameter("roleIds");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.queryRoleById(roleIds, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Role lookup by the roleCodes parameter, otherwise identical to queryRoleById.
     */
    @RequestMapping(value = "/queryRoleByCode", method = RequestMethod.POST)
    @ResponseBody
    public void queryRoleByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String roleCodes = request.getParameter("roleCodes");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.queryRoleByCode(roleCodes, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/countRoleByCode", method = RequestMethod.POST)
    @ResponseBody
    public void countRoleByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String roleCodes = request.getParameter("roleCodes");
        Long count = rbacServiceTemplate.countRoleByCode(roleCodes, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/countRoleById", method = RequestMethod.POST)
    @ResponseBody
    public void countRoleById(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String roleIds = request.getParameter("roleIds");
        Long count = rbacServiceTemplate.countRoleById(roleIds, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    /**
     * Sentry lookup by id, built the same way as the department and role lookups.
     */
    @RequestMapping(value = "/querySentryById", method = RequestMethod.POST)
    @ResponseBody
    public void querySentryById(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String sentryIds = request.getParameter("sentryIds");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.querySentryById(sentryIds, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    /**
     * Sentry lookup by the sentryCodes parameter.
     */
    @RequestMapping(value = "/querySentryByCode", method = RequestMethod.POST)
    @ResponseBody
    public void querySentryByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String sentryCodes = request.getParameter("sentryCodes");
        String queryFields = request.getParameter("queryFields");
        List<DynaBean> users = rbacServiceTemplate.querySentryByCode(sentryCodes, whereSql, cascade, queryFields);
        toWrite(jsonBuilder.buildListPageJson(new Long(users.size()), users, false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/countSentryByCode", method = RequestMethod.POST)
    @ResponseBody
    public void countSentryByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String sentryCodes = request.getParameter("sentryCodes");
        Long count = rbacServiceTemplate.countSentryByCode(sentryCodes, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    /**
     * Sentry count by id; the result is written through returnSuccessJson like the other counts.
     */
    @RequestMapping(value = "/countSentryById", method = RequestMethod.POST)
    @ResponseBody
    public void countSentryById(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        Boolean cascade = param.getCascade();
        String sentryIds = request.getParameter("sentryIds");
        Long count = rbacServiceTemplate.countSentryById(sentryIds, whereSql, cascade);
        toWrite(jsonBuilder.returnSuccessJson(count + ""), param.getRequest(), param.getResponse());
    }

    /**
     * Builds a twelve-month hires and leavers chart for the requested year, plus a monthly leaver
     * ratio and the current active headcount, all limited to the current user's ZHID.
     */
    @ResponseBody
    @RequestMapping(value = "/loadUserCount", method = RequestMethod.POST)
    public void loadUserCount(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // The year is only used as a text prefix and in a date literal, so it is expected to be
        // the four-digit form that starts the stored yyyy-MM-dd strings.
        String year = request.getParameter("year");
        JSONObject returnObj = new JSONObject();
        JSONArray types = new JSONArray();
        // The two series labels for the chart legend, in the order the client expects them.
        types.add("离职员工");
        types.add("新入职员工");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String baseSql = " AND ZHID='" + currentUser.getZhId() + "'";
        // The LIKE prefix only works if RZRQ and LZRQ are stored as text beginning with the year;
        // escapeSqlValue doubles quotes and backslashes inside the literal.
        String rzSql = " AND RZRQ LIKE '" + escapeSqlValue(year) + "%'";
        String lzSql = " AND LZRQ LIKE '" + escapeSqlValue(year) + "%'";
        // Hires are grouped by exact date among STATUS='1' rows, so one month can yield many rows;
        // they are summed per month below.
        List<Map> rzInfos = pcServiceTemplate.queryMapBySql(" SELECT RZRQ,count(*) RZNUM FROM JE_CORE_ENDUSER WHERE STATUS='1' " + rzSql + baseSql + "  GROUP BY RZRQ");
        // Leavers are the STATUS='0' rows grouped by leave date; the extra STATUS in GROUP BY does
        // not split groups because STATUS is fixed to '0'.
        List<Map> lzInfos = pcServiceTemplate.queryMapBySql(" SELECT LZRQ,count(*) LZNUM FROM JE_CORE_ENDUSER WHERE STATUS='0' " + lzSql + baseSql + " GROUP BY LZRQ,STATUS");
        // Headcount at the start of the year: valid, active users whose hire date sorts before
        // year-01-01; the string comparison matches date order only for zero-padded yyyy-MM-dd
        // text.
        long beforeRy = serviceTemplate.selectCount("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' AND RZRQ<'" + escapeSqlValue(year) + "-01-01'" + baseSql);
        // Current active headcount with no date limit, returned as userCount.
        long allRy = serviceTemplate.selectCount("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' " + baseSql);
        JSONArray rzArrays = new JSONArray();
        JSONArray lzArrays = new JSONArray();
        JSONArray lzVArrays = new JSONArray();
        JSONArray ryArrays = new JSONArray();
        JSONArray xArrays = new JSONArray();
        // Pre-fills twelve zero slots so the later set(index, …) calls never go out of range;
        // index 0 is January.
        for (int month = 1; month <= 12; month++) {
            rzArrays.add(0);
            lzArrays.add(0);
            ryArrays.add(0);
            lzVArrays.add(0.00);
        }
        for (Map rzInfo : rzInfos) {
            String rzRq = rzInfo.get("RZRQ") + "";
            // Rows without a hire date are skipped rather than being given a month.
            if (StringUtil.isEmpty(rzRq)) {
                continue;
            }
            Date rzDate = DateUtils.getDate(rzRq, "yyyy-MM-dd");
            // A missing RZNUM falls back to "0" before parsing, so such a row adds nothing.
            int num = Integer.parseInt(StringUtil.getDefaultValue(rzInfo.get("RZNUM"), "0"));
            // Date.getMonth is zero-based, so a March date gives index 2 and lands directly in the
            // right slot.
            int month = rzDate.getMonth();
            // Adds instead of overwriting, because several dates in the same month each arrive as
            // their own grouped row.
            rzArrays.set(month, rzArrays.getInt(month) + num);
        }
        for (Map lzInfo : lzInfos) {
            String lzRq = lzInfo.get("LZRQ") + "";
            if (StringUtil.isEmpty(lzRq)) {
                continue;
            }
            Date lzDate = DateUtils.getDate(lzRq, "yyyy-MM-dd");
            // Same month-bucketing as for hires, applied to leave dates and LZNUM.
            int num = Integer.parseInt(StringUtil.getDefaultValue(lzInfo.get("LZNUM"), "0"));
            int month = lzDate.getMonth();
            lzArrays.set(month, lzArrays.getInt(month) + num);
        }
        // lzSum and rzSum hold the leavers and hires of the months already processed, giving a
        // running headcount.
        int lzSum = 0;
        int rzSum = 0;
        for (int month = 1; month <= 12; month++) {
            // Headcount for a month is the opening count plus earlier hires plus this month's
            // hires minus earlier leavers, so this month's leavers are only subtracted from next
            // month. Example: opening 10, January 2 hires and 1 leaver gives January 12; February
            // with no hires gives 10+2+0-1 = 11.
            ryArrays.set(month - 1, beforeRy + rzSum + rzArrays.getInt(month - 1) - lzSum);
            lzSum += lzArrays.getInt(month - 1);
            rzSum += rzArrays.getInt(month - 1);
            // A zero or negative headcount yields a ratio of 0 instead of dividing by it.
            if (ryArrays.getInt(month - 1) <= 0) {
                lzVArrays.set(month - 1, 0);
            } else {
                // The leaver ratio is this month's leavers over this month's headcount, e.g. 1
                // leaver against 12 gives 1/12 in the format MathExtend.divide returns.
                lzVArrays.set(month - 1, MathExtend.divide(lzArrays.getInt(month - 1), ryArrays.getInt(month - 1)));
            }
            // The x-axis labels are built in the same loop, so they line up one-to-one with the
            // twelve data slots.
            xArrays.add(month + "月");
        }
        // The response keys types, x, rz, lz, lzv and userCount are what the client reads;
        // changing them breaks the chart.
        returnObj.put("types", types);
        returnObj.put("x", xArrays);
        returnObj.put("rz", rzArrays);
        returnObj.put("lz", lzArrays);
        returnObj.put("lzv", lzVArrays);
        returnObj.put("userCount", allRy);
        toWrite(returnObj.toString(), request, response);
    }

    /**
     * Ranks departments (type DEPT) or users (any other type) by login-log activity for one day or
     * a date prefix, padding the list with inactive ones up to showNum entries.
     */
    @ResponseBody
    @RequestMapping(value = "/loadDeptUserCount", method = RequestMethod.POST)
    public void loadDeptUserCount(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String type = request.getParameter("type");
        String queryType = request.getParameter("queryType");
        // The login log uses SY_ZHID for the tenant column, while the user and department tables
        // queried below use ZHID.
        String querySql = " AND SY_ZHID='" + currentUser.getZhId() + "'";
        String deptIds = request.getParameter("deptIds");
        // Defaults to 5 entries; a non-numeric showNum makes Integer.parseInt throw
        // NumberFormatException.
        int showNum = 5;
        //展示个数
        String showNumStr = request.getParameter("showNum");
        if (StringUtil.isNotEmpty(showNumStr)) {
            showNum = Integer.parseInt(showNumStr);
        }
        // DAY matches the login date exactly; any other queryType, including a missing one, treats
        // dateVal as a prefix such as a year-month. A null dateVal is concatenated as the text
        // "null".
        if ("DAY".equals(queryType)) {
            String dateVal = request.getParameter("dateVal");
            querySql += " AND LOGINLOG_DLRQ='" + escapeSqlValue(dateVal) + "'";
        } else {
            String dateVal = request.getParameter("dateVal");
            querySql += " AND LOGINLOG_DLRQ LIKE '" + escapeSqlValue(dateVal) + "%'";
        }
        if (StringUtil.isNotEmpty(deptIds)) {
            // The whole deptIds string is escaped first and then split on commas, so each id
            // reaches buildArrayToString already escaped.
            querySql += " AND LOGINLOG_DLDEPT_ID IN (" + StringUtil.buildArrayToString(escapeSqlValue(deptIds).split(",")) + ")";
        }
        // Rows without a department id or name are excluded, so the department ranking never shows
        // a blank bar.
        querySql += " and LOGINLOG_DLDEPT_ID IS NOT NULL  AND LOGINLOG_DLDEPT_ID != ''  AND LOGINLOG_DLDEPT_NAME != ''  AND LOGINLOG_DLDEPT_NAME IS NOT NULL ";
        JSONObject returnObj = new JSONObject();
        JSONArray types = new JSONArray();
        JSONArray csArrays = new JSONArray();
        JSONArray rsArrays = new JSONArray();
        JSONArray xArrays = new JSONArray();
        // In the DEPT branch each grouped row is one user in one department with that user's login
        // count, ordered from most to least logins.
        if ("DEPT".equals(type)) {
            types.add("活跃度");
            types.add("登录人次");

            List<Map> deptInfos = pcServiceTemplate.queryMapBySql(" SELECT DEPT.LOGINLOG_DLDEPT_NAME,DEPT.LOGINLOG_DLDEPT_ID,DEPT.LOGINLOG_DLR_ID,DEPT.TYPESUM FROM (SELECT LOGINLOG_DLDEPT_NAME,LOGINLOG_DLDEPT_ID,LOGINLOG_DLR_ID,COUNT(*) TYPESUM FROM JE_SYS_LOGINLOG WHERE 1=1 " + querySql + " GROUP BY LOGINLOG_DLDEPT_NAME,LOGINLOG_DLDEPT_ID,LOGINLOG_DLR_ID)  DEPT ORDER BY DEPT.TYPESUM DESC");
            // With fewer rows than showNum, departments without logins are appended so the chart
            // still shows showNum bars when the tenant has enough departments.
            if (deptInfos.size() < showNum) {
                int end = showNum - deptInfos.size();
                String queryDept = " ZHID='" + currentUser.getZhId() + "'";
                if (deptInfos.size() > 0) {
                    Set<String> noDeptIds = Sets.newHashSet();
                    for (Map deptInfo : deptInfos) {
                        String deptId = deptInfo.get("LOGINLOG_DLDEPT_ID") + "";
                        noDeptIds.add(deptId);
                    }
                    // Departments already present are excluded by id so they are not added twice.
                    queryDept += " and DEPTID not in (" + StringUtil.buildArrayToString(Lists.newArrayList(noDeptIds)) + ")";
                }
                // The ROOT department is left out, and the padding follows tree order so the
                // filler is stable between calls.
                queryDept += " AND DEPTID!='ROOT' ORDER BY TREEORDERINDEX ASC ";
                if (end > 0) {
                    // The filler rows use the same column aliases as the log query, with a user id
                    // of '0' and TYPESUM 0, so the loop below handles them exactly like real rows;
                    // 0 and end limit the fetch to the missing count.
                    List<Map> deptExtInfos = pcServiceTemplate.queryMapBySql(" SELECT DEPTNAME LOGINLOG_DLDEPT_NAME,deptId LOGINLOG_DLDEPT_ID,'0' LOGINLOG_DLR_ID,0 TYPESUM FROM JE_CORE_DEPARTMENT WHERE  " + queryDept, new ArrayList<>(), 0, end);
                    deptInfos.addAll(deptExtInfos);
                }
            }
            // Entries are keyed by department name in first-seen order, which is highest count
            // first. Once showNum names exist, rows for new names are dropped, but rows for names
            // already present still add to them.
            for (Map deptInfo : deptInfos) {
                String deptName = deptInfo.get("LOGINLOG_DLDEPT_NAME") + "";
                if (xArrays.size() == showNum && !xArrays.contains(deptName)) {
                    continue;
                }
                int num = Integer.parseInt(StringUtil.getDefaultValue(deptInfo.get("TYPESUM"), "0"));
                if (xArrays.contains(deptName)) {
                    int index = xArrays.indexOf(deptName);
                    // rs counts the users seen per department (one row per user), while cs sums
                    // their logins. Example: rows (A,5), (B,3), (A,2) with showNum 2 give x=[A,B],
                    // cs=[7,3], rs=[2,1].
                    rsArrays.set(index, rsArrays.getInt(index) + 1);
                    csArrays.set(index, csArrays.getInt(index) + num);
                } else {
                    xArrays.add(deptName);
                    // A padded department has TYPESUM 0, so it starts with 0 users instead of 1.
                    rsArrays.add(num > 0 ? 1 : 0);
                    csArrays.add(num);
                }
            }
        } else {
            // The user branch ranks individual users and sends a single series label.
            types = new JSONArray();
            types.add("活跃度");
            // Grouping by user name and id gives one row per user with their total logins for the
            // period.
            List<Map> userInfos = pcServiceTemplate.queryMapBySql(" SELECT USERD.LOGINLOG_DLR_NAME,USERD.LOGINLOG_DLR_ID,USERD.TYPESUM FROM (SELECT LOGINLOG_DLR_NAME,LOGINLOG_DLR_ID,COUNT(*) TYPESUM FROM JE_SYS_LOGINLOG WHERE 1=1 " + querySql + " GROUP BY LOGINLOG_DLR_NAME,LOGINLOG_DLR_ID)  USERD ORDER BY USERD.TYPESUM DESC");
            if (userInfos.size() < showNum) {
                int end = showNum - userInfos.size();
                // Padding draws only from valid, active users of the tenant.
                String queryUser = " ZHID='" + currentUser.getZhId() + "' AND STATUS='1' AND VALID='1' ";
                if (userInfos.size() > 0) {
                    Set<String> noUserIds = Sets.newHashSet();
                    for (Map userInfo : userInfos) {
                        String userId = userInfo.get("LOGINLOG_DLR_ID") + "";
                        noUserIds.add(userId);
                    }
                    queryUser += " and USERID not in(" + StringUtil.buildArrayToString(Lists.newArrayList(noUserIds)) + ")";
                }

                // Filler users are ordered by department order and then user order, so the same
                // users are chosen on repeat calls.
                queryUser += " ORDER BY DEPTORDERINDEX ASC , USERORDER ASC";

                if (end > 0) {
                    List<Map> userExtInfos = pcServiceTemplate.queryMapBySql("select USERNAME LOGINLOG_DLR_NAME,USERID LOGINLOG_DLR_ID,0 TYPESUM from JE_CORE_ENDUSER WHERE " + queryUser, new ArrayList<>(), 0, end);
                    userInfos.addAll(userExtInfos);
                }
            }
            for (Map userInfo : userInfos) {
                String userName = userInfo.get("LOGINLOG_DLR_NAME") + "";
                // As in the department branch, the list is capped at showNum names, and rows for
                // existing names are still merged.
                if (xArrays.size() == showNum && !xArrays.contains(userName)) {
                    continue;
                }
                int num = Integer.parseInt(StringUtil.getDefaultValue(userInfo.get("TYPESUM"), "0"));
                if (xArrays.contains(userName)) {
                    int index = xArrays.indexOf(userName);
                    // Rows sharing a user name are merged into one bar by adding their login
                    // counts.
                    csArrays.set(index, csArrays.getInt(index) + num);
                } else {
                    xArrays.add(userName);
                    // rs is kept parallel to x but stays 0 in this branch, since only login counts
                    // are charted per user.
                    rsArrays.add(0);
                    csArrays.add(num);
                }
            }
        }

        // Both branches return the same keys, so the client can draw either ranking the same way.
        returnObj.put("types", types);
        returnObj.put("x", xArrays);
        returnObj.put("cs", csArrays);
        returnObj.put("rs", rsArrays);
        toWrite(returnObj.toString(), request, response);
    }

    /**
     * Builds a login chart in one of three granularities: the days of a month (DAY), the months of
     * a year (MONTH), or one entry per recorded year for any other queryType.
     */
    @ResponseBody
    @RequestMapping(value = "/loadLoginCount", method = RequestMethod.POST)
    public void loadLoginCount(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String queryType = request.getParameter("queryType");
        String dateVal = request.getParameter("dateVal");
        JSONObject returnObj = new JSONObject();
        JSONArray xArrays = new JSONArray();
        JSONArray csArrays = new JSONArray();
        JSONArray rsArrays = new JSONArray();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Unlike the other handlers, this fragment starts with AND and no leading space; each
        // query below adds its own whitespace before it.
        String querySql = "AND SY_ZHID='" + currentUser.getZhId() + "'";
        JSONArray types = new JSONArray();
        types.add("活跃度");
        types.add("登录人次");
        // In DAY mode dateVal is a year-month; the query groups by date and user, so each row is
        // one user's logins on one day.
        if ("DAY".equals(queryType)) {
            StringBuffer sb = new StringBuffer();
            sb.append(" SELECT ");
            sb.append(" 	LOGINLOG_DLRQ, ");
            sb.append(" 	COUNT( * ) TYPENUM, ");
            sb.append(" 	LOGINLOG_DLR_ID, ");
            sb.append(" 	LOGINLOG_DLR_NAME ");
            sb.append(" FROM ");
            sb.append(" 	JE_SYS_LOGINLOG  ");
            sb.append(" WHERE ");
            sb.append(" 	LOGINLOG_DLRQ LIKE '" + escapeSqlValue(dateVal) + "%'  ");
            sb.append(" 	AND LOGINLOG_DLDEPT_ID IS NOT NULL  AND LOGINLOG_DLDEPT_ID != ''  AND LOGINLOG_DLDEPT_NAME != ''  AND LOGINLOG_DLDEPT_NAME IS NOT NULL ");
            sb.append(querySql);
            sb.append(" GROUP BY ");
            sb.append(" 	LOGINLOG_DLRQ,LOGINLOG_DLR_ID,LOGINLOG_DLR_NAME ");
            sb.append(" ORDER BY ");
            sb.append(" 	LOGINLOG_DLRQ ASC ");
            List<Map> dayInfos = pcServiceTemplate.queryMapBySql(sb.toString());
            // Loops once per day of the month that DateUtils.getDays reports for dateVal, and
            // scans every row per day.
            for (int i = 1; i <= DateUtils.getDays(DateUtils.getDate(dateVal, "yyyy-MM")); i++) {
                // Days below 10 are zero-padded so the label matches stored yyyy-MM-dd text, e.g.
                // day 5 becomes dateVal + "-05"; the match below is exact string equality.
                String nowStr = dateVal + "-" + (i < 10 ? "0" + i : i);
                int hyd = 0;
                int dlrc = 0;
                for (Map dayInfo : dayInfos) {
                    String dateStr = dayInfo.get("LOGINLOG_DLRQ") + "";
                    if (dateStr.equals(nowStr)) {
                        // cs sums that day's logins across users, while rs counts the distinct
                        // users who logged in that day.
                        hyd += Integer.parseInt(StringUtil.getDefaultValue(dayInfo.get("TYPENUM"), "0"));
                        dlrc += 1;
                    }
                }
                xArrays.add(nowStr);
                csArrays.add(hyd);
                rsArrays.add(dlrc);
            }
            // Fallback only when the day loop produced no entries; it fills zeros with month-day
            // labels built from the parsed date.
            if (xArrays.size() <= 0) {
                Date date = DateUtils.getDate(dateVal, "yyyy-MM");
                for (int i = 1; i <= DateUtils.getDays(date); i++) {
                    xArrays.add((date.getMonth() + 1) + "月" + i + "日");
                    csArrays.add(0);
                    rsArrays.add(0);
                }
            }
        } else if ("MONTH".equals(queryType)) {
            // In MONTH mode dateVal prefixes the year code, and logins are grouped by month code;
            // each month code must parse as an integer, e.g. "03" becomes 3.
            List<Map> monthInfos = pcServiceTemplate.queryMapBySql("SELECT LOGINLOG_Y_CODE,COUNT(*) TYPENUM FROM JE_SYS_LOGINLOG WHERE LOGINLOG_N_CODE LIKE '" + escapeSqlValue(dateVal) + "%'" + querySql + " GROUP BY LOGINLOG_Y_CODE ORDER BY LOGINLOG_Y_CODE ASC");
            Map<Integer, Integer> yueInfos = new HashMap<>();
            for (Map monthInfo : monthInfos) {
                Integer month = Integer.parseInt(monthInfo.get("LOGINLOG_Y_CODE") + "");
                int num = Integer.parseInt(StringUtil.getDefaultValue(monthInfo.get("TYPENUM"), "0"));
                yueInfos.put(month, num);
            }
            // Always emits twelve month slots; months without logins get 0 in both series.
            for (int month = 1; month <= 12; month++) {
                xArrays.add(month + "月");
                if (yueInfos.containsKey(month)) {
                    csArrays.add(yueInfos.get(month));
                    rsArrays.add((int) (Math.random() * 200));
                } else {
                    csArrays.add(0);
                    rsArrays.add(0);
                }
            }
        } else {
            // Without a recognised queryType there is no date filter: every year code in the
            // tenant's log becomes one entry in ascending order, with rs fixed at 0.
            List<Map> yearInfos = pcServiceTemplate.queryMapBySql("SELECT LOGINLOG_N_CODE,COUNT(*) TYPENUM FROM JE_SYS_LOGINLOG WHERE 1=1 " + querySql + " GROUP BY LOGINLOG_N_CODE ORDER BY LOGINLOG_N_CODE ASC");
            for (Map yearInfo : yearInfos) {
                String year = yearInfo.get("LOGINLOG_N_CODE") + "";
                int num = Integer.parseInt(StringUtil.getDefaultValue(yearInfo.get("TYPENUM"), "0"));
                xArrays.add(year);
                csArrays.add(num);
                rsArrays.add(0);
            }
        }
        // Same response keys as loadDeptUserCount: types, x, cs and rs.
        returnObj.put("types", types);
        returnObj.put("x", xArrays);
        returnObj.put("cs", csArrays);
        returnObj.put("rs", rsArrays);
        toWrite(returnObj.toString(), request, response);
    }

    /**
     * Returns one page of the current tenant's login log, newest first, together with the tenant's
     * total row count.
     */
    @ResponseBody
    @RequestMapping(value = "/loadLoginLog", method = RequestMethod.POST)
    public void loadLoginLog(MethodArgument param) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // ORDER BY is attached only to the list condition; the count below uses the bare tenant
        // filter because a count needs no ordering.
        String querySql = " AND SY_ZHID='" + currentUser.getZhId() + "' ORDER BY LOGINLOG_DLSJ DESC";
        // Paging values come from MethodArgument and go straight to selectList as start and limit.
        int limit = param.getLimit();
        int start = param.getStart();
        long count = serviceTemplate.selectCount("JE_SYS_LOGINLOG", " AND SY_ZHID='" + currentUser.getZhId() + "'");
        List<DynaBean> lists = serviceTemplate.selectList("JE_SYS_LOGINLOG", querySql, start, limit);
        // Unlike the lookup endpoints, the total here is the separate count query, not the page
        // size.
        toWrite(jsonBuilder.buildListPageJson(count, lists, true), param.getRequest(), param.getResponse());
    }

    /**
     * Escapes a request value for use inside a quoted SQL literal; null stays null.
     */
    private static String escapeSqlValue(String value) {
        // A null value is returned unchanged, so callers that concatenate it produce the text
        // "null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before single quotes are doubled, so the quote step never adds
        // new backslashes. Example: O'Neil becomes O''Neil, and a trailing \ becomes \\.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
