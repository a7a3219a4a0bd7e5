/*
 * Serves the HTTP endpoints for work reports stored in JE_CIRCLE_REPORT: reading one report,
 * listing them with filters, bulk-marking them read and commented, loading the current user's
 * report for a chosen date, saving reports and recording comments. List queries are built in two
 * stages. buildWorkLogWhereSql assembles a WHERE fragment that contains placeholders such as
 * #userId#, and buildWhereSQLTmpl then fills those placeholders with the current user's id and
 * with id lists from the user's branch info, which handleSubordinates merges. Every endpoint takes
 * the acting user from SecurityUserHolder. Writes end with notifications: in-app messages through
 * userMsgManaer, and on several paths dwrManager and gtMsgManager sends plus portal pushes under
 * the RZ key.
 */
package com.je.portal.controller;

import com.google.common.collect.Lists;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.app.ExecuteType;
import com.je.core.constants.push.PushAct;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.result.BaseRespResult;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DwrManager;
import com.je.message.service.GtMsgManager;
import com.je.message.service.UserMsgManaer;
import com.je.message.vo.app.PayloadInfo;
import com.je.message.vo.app.UserMsgAppInfo;
import com.je.portal.Enum.PortalLogEnum;
import com.je.portal.service.PortalManager;
import com.je.portal.service.WorkLogService;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.UserLeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 日志
 */
@Controller
@RequestMapping(value = "/je/workLog")
public class WorkLogController extends AbstractDynaController {
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Data access for the direct JE_CIRCLE_REPORT selects, inserts, updates and deletes made in
     * this controller. List queries go through workLogService instead.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Autowired
    private DwrManager dwrManager;

    @Autowired
    private UserMsgManaer userMsgManaer;

    @Autowired
    private GtMsgManager gtMsgManager;

    @Autowired
    private PortalManager portalManager;

    @Autowired
    private WorkLogService workLogService;

    /**
     * Report type codes handled in this controller. RZ is also passed as the push type and message
     * type in the portal push and user message calls.
     */
    private static final String RZ = "RZ";
    private static final String ZB = "ZB";
    private static final String YB = "YB";

    /**
     * 门户查看日志并写入阅读日志
     *
     * @param param
     */
    @RequestMapping(value = {"/loadTask"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadTask(MethodArgument param) {
        // Marks one report as read by the current user and returns its full content as success
        // JSON.
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String pkValue = request.getParameter("JE_CIRCLE_REPORT_ID");
        // Accepts only ids of exactly 19 or exactly 32 letters and digits. Any other input, such
        // as an id containing a quote or a dash, gets failure JSON before any service call.
        String uuidStr = "^([A-Za-z0-9]{19}|[A-Za-z0-9]{32})$";
        if (pkValue.matches(uuidStr)) {
            //写入阅读日志
            workLogService.insertReportReadLog(pkValue);
            //查询全部信息
            DynaBean report = workLogService.queryReportInfo(pkValue);
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            String loginUserId = currentUser.getUserId();
            //push消息
            portalManager.push(loginUserId, new String[]{RZ}, new String[]{PushAct.ALL});
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(report)), request, response);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), request, response);
        }
    }

    /**
     * 获取日志列表
     *
     * @param param
     */
    @RequestMapping(value = {"/loadTaskList"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadTaskList(MethodArgument param) {
        // Returns one page of reports matching the request filters as list JSON, with the total
        // count.
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        int start = param.getStart();
        int limit = param.getLimit();
        String type = request.getParameter("type");
        String queryText = request.getParameter("queryText");
        String reportBglxCode = request.getParameter("REPORT_BGLX_CODE");
        String startTime = request.getParameter("REPORT_KSSJ");
        String endTime = request.getParameter("REPORT_JSSJ");
        String isComment = request.getParameter("isComment"); //是否点评
        String isRead = request.getParameter("isRead"); //是否阅读
        String auth = request.getParameter("auth"); //是否授权
        String concernid = request.getParameter("concernid");
        String isCommentAuth = request.getParameter("isCommentAuth");//下级点评
        //查询列表数据
        List<Map> reportList = new ArrayList<>();
        String whereSql = buildWorkLogWhereSql(type, queryText, reportBglxCode, startTime, endTime, auth, isComment, isRead, concernid, isCommentAuth);
        String orderSql = "  ORDER BY SY_CREATETIME DESC ";
        // Builds the paging clause in the form "LIMIT offset,count". For example, start=20 and
        // limit=10 gives " LIMIT 20,10", which returns rows 21 to 30.
        String limitSql = " LIMIT " + start + "," + limit;
        Long reportListCount = 0L;
        if (whereSql != null) {
            reportList = workLogService.queryReportList(whereSql, orderSql, limitSql);
            //查询列表总个数
            reportListCount = workLogService.queryReportListCount(whereSql, orderSql);
        }
        //组装数据返回前台
        toWrite(jsonBuilder.buildObjListToJson(reportListCount, reportList, true), request, response);
    }

    /**
     * Splits the comma-separated concern ids and keeps only those found in the current user's
     * merged subordinate list. It then drops the user's own id and any duplicates. For example,
     * "a,b,a,me" with subordinates [a,c] gives [a]. An empty input returns an empty list.
     */
    private List<String> getAuthorizationsByconcernId(String concernId) {
        List<String> concernIds = Lists.newArrayList();
        if (StringUtil.isEmpty(concernId)) {
            return concernIds;
        }
        concernIds.addAll(Arrays.asList(concernId.split(",")));
        List<String> subordinates = handleSubordinates();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String userId = currentUser.getUserId();
        return concernIds.stream()
                .filter(item -> subordinates.contains(item))
                .filter(item -> !item.equals(userId)).distinct()
                .collect(Collectors.toList());

    }

    /**
     * 转义SQL字符串中的引号和反斜杠
     */
    private String escapeSql(String value) {
        // A null input is returned unchanged as null.
        if (value == null) {
            return null;
        }
        // Doubles each backslash first, then each single quote. For example, O'B\x becomes
        // O''B\\x.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 转义SQL取值中的引号和反斜杠
     */
    private String escapeSqlValue(Object value) {
        // Turns any value into text through toString before escaping it. For example, the Integer
        // 7 becomes "7". A null value returns null.
        if (value == null) {
            return null;
        }
        return escapeSql(value.toString());
    }

    /**
     * 构造SQL语句
     *
     * @param type
     * @param queryText
     * @param reportBglxCode
     * @param startTime
     * @param endTime
     * @param auth
     * @return
     */
    private String buildWorkLogWhereSql(String type, String queryText, String reportBglxCode,
                                        String startTime, String endTime, String auth, String isComment, String isRead,
                                        String concernid, String isCommentAuth) {
        // Fails with an IllegalArgumentException when no user is logged in, before any SQL is
        // built.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        Assert.notNull(currentUser, "当前用户不存在");
        StringBuilder whereSql = new StringBuilder();
        //SQL模板
        if ("owner".equals(type)) {
            whereSql.append(" AND SY_CREATEUSERID='#userId#'");
        } else if ("other".equals(type)) {
            // With auth "lowerLevel", the list shows reports from the user's zsUserIds list, minus
            // reports the user wrote.
            if ("lowerLevel".equals(auth)) {
                //自己的直属下级,不包括自己写给自己的日志
                whereSql.append(" AND SY_CREATEUSERID IN (#zsUserIds#) AND SY_CREATEUSERID != '#userId#'");
            } else {
                if (StringUtil.isNotEmpty(concernid)) {
                    // SQL AND binds tighter than OR here. The result is (creator in the concern
                    // ids AND the user named in REPORT_DPR_ID) OR (creator in the authorized ids),
                    // and the authorized ids are the concern ids that are also subordinates.
                    whereSql.append(" AND (SY_CREATEUSERID IN (#concernIds#) AND (REPORT_DPR_ID LIKE '%#userId#%') ");
                    whereSql.append(" OR SY_CREATEUSERID IN (#authorizations#))");
                } else {
                    //排除自己写给自己的日志
                    whereSql.append(" AND ((SY_CREATEUSERID IN (#subordinates#) AND SY_CREATEUSERID != '#userId#') OR REPORT_DPR_ID LIKE'%#userId#%') ");
                }
            }
        } else {
            return " 1!=1 ";
        }

        // isComment "1" keeps commented rows. "0" keeps uncommented rows that name the user in
        // REPORT_DPR_ID. "ALL" keeps every report by someone else that names the user. Any other
        // value adds no condition.
        if ("1".equals(isComment)) {
            whereSql.append(" AND isComment='1'");
        } else if ("0".equals(isComment)) {
            whereSql.append(" AND isComment='0' AND REPORT_DPR_ID LIKE '%#userId#%'  ");
        } else if ("ALL".equals(isComment)) {
            whereSql.append(" AND REPORT_DPR_ID LIKE '%#userId#%' AND SY_CREATEUSERID != '#userId#'");
        }

        // isRead "1" or "0" filters on the read flag. Any other value, including null, leaves read
        // state unfiltered.
        if ("1".equals(isRead)) {
            whereSql.append(" AND isRead='1'");
        } else if ("0".equals(isRead)) {
            whereSql.append(" AND isRead='0' ");
        }

        //查询条件
        if ("1".equals(isCommentAuth)) {
            whereSql.append(" AND commentAuth='1'");
        } else if ("0".equals(isCommentAuth)) {
            whereSql.append(" AND commentAuth='0' ");
        }
        if (StringUtil.isNotEmpty(queryText)) {
            // The search text is escaped and matched as a substring against REPORT_GZZJ or the
            // creator's name.
            whereSql.append(" AND ( REPORT_GZZJ LIKE '%" + escapeSql(queryText) + "%' OR SY_CREATEUSERNAME LIKE '%" + escapeSql(queryText) + "%' )");
        }
        // Every value other than "ALL" filters on the exact type. A missing parameter is
        // concatenated as the text null, giving REPORT_BGLX_CODE='null'.
        if (!"ALL".equals(reportBglxCode)) {
            whereSql.append(" AND REPORT_BGLX_CODE='" + escapeSql(reportBglxCode) + "' ");
        }
        // The date range applies only when both bounds are given. It compares REPORT_KSSJ as text,
        // with both ends inclusive.
        if (StringUtil.isNotEmpty(startTime) && StringUtil.isNotEmpty(endTime)) {
            whereSql.append(" AND REPORT_KSSJ>='" + escapeSql(startTime) + "'").append(" AND REPORT_KSSJ<='" + escapeSql(endTime) + "'");
        }
        // Placeholders are filled last so that every branch above can refer to them freely.
        return buildWhereSQLTmpl(concernid, whereSql.toString());
    }

    /**
     * 构造SQL语句模板
     *
     * @param sqlTmpl 模板格式 A#userId#X
     * @return 构造后的语句
     */
    private String buildWhereSQLTmpl(String concernId, String sqlTmpl) {
        // Throws a PlatformException for an empty template instead of returning an unrestricted
        // condition.
        if (StringUtil.isEmpty(sqlTmpl)) {
            throw new PlatformException("参数异常。。。", PlatformExceptionEnum.UNKOWN_ERROR);
        }
        String tmpl = sqlTmpl;
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        //替换掉#userId#
        tmpl = tmpl.replaceAll("#userId#", currentUser.getUserId());
        //替换掉#zsUserIds#
        List<String> zsUserIds = currentUser.getBranchInfo().getZsUserIds();
        // Only zsUserIds fills #zsUserIds#, whereas #subordinates# below uses the merged list of
        // four id groups.
        tmpl = tmpl.replaceAll("#zsUserIds#", StringUtil.buildArrayToString(zsUserIds));
        if (StringUtil.isNotEmpty(concernId)) {
            //替换掉#concernIds#
            String[] concernIdArray = Arrays.stream(concernId.split(",")).map(this::escapeSql).toArray(String[]::new);
            tmpl = tmpl.replace("#concernIds#", StringUtil.buildArrayToString(concernIdArray));
            //替换掉#authorizations#
            List<String> authorizationList = getAuthorizationsByconcernId(concernId);
            // The authorized ids are recomputed from the raw concern string, so they keep only ids
            // that are also subordinates.
            tmpl = tmpl.replaceAll("#authorizations#", StringUtil.buildArrayToString(authorizationList));
        }
        //替换掉#subordinates#
        List<String> subordinates = handleSubordinates();
        // This substitution runs even when the template has no #subordinates# marker, in which
        // case the template is left as it was.
        tmpl = tmpl.replaceAll("#subordinates#", StringUtil.buildArrayToString(subordinates));
        return tmpl;
    }

    /**
     * 合并对象
     *
     * @return
     */
    private List<String> handleSubordinates() {
        // Merges the four id lists from branch info (zs, zg, jg, fzr) in that order and treats a
        // null list as empty. A LinkedHashSet removes repeats while keeping the first position of
        // each id. For example, zs=[a,b] and zg=[b,c] give [a,b,c].
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        UserLeader branchInfo = currentUser.getBranchInfo();
        List<String> zsUserIds = branchInfo.getZsUserIds() == null ? Lists.newArrayList() : branchInfo.getZsUserIds();
        List<String> zgUserIds = branchInfo.getZgUserIds() == null ? Lists.newArrayList() : branchInfo.getZgUserIds();
        List<String> jgUserIds = branchInfo.getJgUserIds() == null ? Lists.newArrayList() : branchInfo.getJgUserIds();
        List<String> fzrUserIds = branchInfo.getFzrUserIds() == null ? Lists.newArrayList() : branchInfo.getFzrUserIds();
        List<String> userList = new ArrayList<>();
        userList.addAll(zsUserIds);
        userList.addAll(zgUserIds);
        userList.addAll(jgUserIds);
        userList.addAll(fzrUserIds);
        return new ArrayList<>(new LinkedHashSet(userList));
    }

    /**
     * 一键阅读所有日志
     *
     * @param param
     */
    @RequestMapping(value = {"/readTaskAll"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void readTaskAll(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        //查询列表数据
        String whereSql = buildWorkLogWhereSql("other", null, "ALL", null, null, null, null, null, null, "1");
        List<Map> reportList = new ArrayList<>();
        if (whereSql != null) {
            reportList = workLogService.queryReportList(whereSql, "", "");
        }
        List<String> readReporIds = new ArrayList<>();
        List<String> commentReporIds = new ArrayList<>();
        for (Map map : reportList) {
            // String.valueOf turns a missing flag into "null", so rows without the flag count as
            // unread or uncommented.
            String isRead = String.valueOf(map.get("isRead"));
            if (!"1".equals(isRead)) {
                readReporIds.add(String.valueOf(map.get("JE_CIRCLE_REPORT_ID")));
            }
            String isComment = String.valueOf(map.get("isComment"));
            if (!"1".equals(isComment)) {
                commentReporIds.add(String.valueOf(map.get("JE_CIRCLE_REPORT_ID")));
            }
        }
        // Read logs are written for every unread row first. Each uncommented row then gets a
        // comment log and handleReUser, which updates the report and notifies its author.
        for (String readId : readReporIds) {
            workLogService.insertReportReadLog(readId);
        }
        for (String readId : commentReporIds) {
            workLogService.insertReportCommentLog(readId);
            handleReUser(readId);
        }

        toWrite(jsonBuilder.returnSuccessJson("\"操作成功!\""), request, response);
    }

    private void handleReUser(String reportId) {
        // Does nothing when the report id no longer exists.
        DynaBean reportBean = serviceTemplate.selectOneByPk("JE_CIRCLE_REPORT", reportId);
        if (reportBean != null) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            String userId = currentUser.getUserId();
            String userName = currentUser.getUsername();
            String reUserId = reportBean.getStr("REPORT_DPR_ID");
            String ydpUserId = reportBean.getStr("REPORT_YDPR_ID");
            // Adds the current user to REPORT_DPR_ID and REPORT_YDPR_ID unless the id text is
            // already present. For example, "u1" becomes "u1,u2" for user u2, and a blank value
            // becomes "u2".
            if (StringUtils.isBlank(reUserId)) {
                reUserId = userId;
            } else if (!reUserId.contains(userId)) {
                reUserId = reUserId + "," + userId;
            }
            if (StringUtils.isBlank(ydpUserId)) {
                ydpUserId = userId;
            } else if (!ydpUserId.contains(userId)) {
                ydpUserId = ydpUserId + "," + userId;
            }
            reportBean.setStr("REPORT_DPR_ID", reUserId);
            reportBean.setStr("REPORT_YDPR_ID", ydpUserId);
            serviceTemplate.update(reportBean);
            String type = reportBean.getStr("REPORT_BGLX_CODE");
            // Maps RZ, ZB and YB to their display names for the message title. Any other code is
            // used unchanged.
            if ("RZ".equalsIgnoreCase(type)) {
                type = "日志";
            } else if ("ZB".equalsIgnoreCase(type)) {
                type = "周报";
            } else if ("YB".equalsIgnoreCase(type)) {
                type = "月报";
            }
            String title = type + "点评消息";
            String context = userName + "点评了您于 " + reportBean.getStr("SY_CREATETIME") + " 发布的 " + type + "，请查看详情！";
            String reportUserId = reportBean.getStr("SY_CREATEUSERID");
            JSONObject params = new JSONObject();
            params.put("pkValue", reportId);
            List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<>();
            UserMsgAppInfo appInfo = new UserMsgAppInfo("查看日志", "PLUGIN", "JE-PLUGIN-JOURNAL", "form", params);
            userMsgAppInfos.add(appInfo);
            // The message carries a link payload that opens the report's form by pkValue.
            userMsgManaer.sendMsg(reportUserId, title, context, RZ, reportId, userMsgAppInfos);
            // Pushes to the report's author. The commenter gets a second push only when they are
            // not the author, so no user is pushed twice.
            portalManager.push(reportUserId, new String[]{RZ}, new String[]{PushAct.ALL});
            if (!reportUserId.equals(currentUser.getUserId())) {
                portalManager.push(currentUser.getUserId(), new String[]{RZ}, new String[]{PushAct.ALL});
            }
        }
    }

    /**
     * 工作日志点评获取日期字段
     */
    @RequestMapping(value = {"/loadWorkTask"}, method = {RequestMethod.POST})
    @ResponseBody
    public void loadWorkTask(MethodArgument param) {
        // Returns the current user's report matching the type and date, plus the dates on which
        // that user already has reports of that type.
        HttpServletRequest request = param.getRequest();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String type = request.getParameter("type");
        String dateVal = request.getParameter("dateVal");
        String dateSql = "";
        List<String> values = new ArrayList<>();
        //根据日期得到该日期的年、月、week、day
        if (RZ.equalsIgnoreCase(type)) {
            Date nowDate = DateUtils.getDate(dateVal, "yyyy-MM-dd");
            Integer year = DateUtils.getIntYear(nowDate);
            Integer month = DateUtils.getIntMonth(nowDate);
            Integer day = DateUtils.getIntDay(nowDate);
            dateSql = " AND REPORT_YEAR='" + year + "' AND REPORT_MONTH='" + month + "' AND REPORT_BGLX_CODE='RZ' AND REPORT_DAY='" + day + "'";
            List<Map> haveVals = serviceTemplate.queryMapBySql("SELECT REPORT_KSSJ FROM JE_CIRCLE_REPORT WHERE SY_CREATEUSERID='" + currentUser.getUserId() + "' AND REPORT_BGLX_CODE='RZ' AND REPORT_YEAR='" + year + "' AND REPORT_MONTH='" + month + "' GROUP BY REPORT_KSSJ");
            for (Map val : haveVals) {
                values.add(val.get("REPORT_KSSJ") + "");
            }
        } else if (ZB.equalsIgnoreCase(type)) {
            // For a weekly report, the week number comes from DateUtils.getIntWeek on the given
            // day.
            Date nowDate = DateUtils.getDate(dateVal, "yyyy-MM-dd");
            Integer year = DateUtils.getIntYear(nowDate);
            Integer month = DateUtils.getIntMonth(nowDate);
            Integer week = DateUtils.getIntWeek(nowDate);
            dateSql = " AND REPORT_YEAR='" + year + "' AND REPORT_MONTH='" + month + "' AND REPORT_BGLX_CODE='ZB' AND REPORT_WEEK='" + week + "'";
            // Queries the previous, current and next month of the same year, so that a week
            // crossing a month boundary still appears in haveDates.
            List<Map> haveVals = serviceTemplate.queryMapBySql("SELECT REPORT_KSSJ,REPORT_JSSJ FROM JE_CIRCLE_REPORT WHERE SY_CREATEUSERID='" + currentUser.getUserId() + "' AND REPORT_BGLX_CODE='ZB' AND REPORT_YEAR='" + year + "' AND REPORT_MONTH IN ('" + (month - 1) + "','" + month + "','" + (month + 1) + "') GROUP BY REPORT_KSSJ,REPORT_JSSJ");
            for (Map val : haveVals) {
                String kssj = val.get("REPORT_KSSJ") + "";
                String jssj = val.get("REPORT_JSSJ") + "";
                if (StringUtil.isNotEmpty(kssj) && StringUtil.isNotEmpty(jssj)) {
                    Date start = DateUtils.getDate(kssj, "yyyy-MM-dd");
                    Date end = DateUtils.getDate(jssj, "yyyy-MM-dd");
                    // Expands each start-to-end range day by day, including both ends. For
                    // example, a report running from the 1st to the 7th adds seven dates.
                    // Date.setDate rolls past the end of a month into the next one.
                    while (start.getTime() <= end.getTime()) {
                        values.add(DateUtils.formatDate(start));
                        start.setDate(start.getDate() + 1);
                    }
                }
            }
        } else if (YB.equalsIgnoreCase(type)) {
            // For a monthly report, dateVal is yyyy-MM. haveDates lists the start month of each of
            // the user's monthly reports in that year, formatted as yyyy-MM.
            Date nowDate = DateUtils.getDate(dateVal, "yyyy-MM");
            Integer year = DateUtils.getIntYear(nowDate);
            Integer month = DateUtils.getIntMonth(nowDate);
            dateSql = " AND REPORT_YEAR='" + year + "' AND REPORT_MONTH='" + month + "' AND REPORT_BGLX_CODE='YB'";
            List<Map> haveVals = serviceTemplate.queryMapBySql("SELECT REPORT_KSSJ FROM JE_CIRCLE_REPORT WHERE SY_CREATEUSERID='" + currentUser.getUserId() + "' AND REPORT_BGLX_CODE='YB' AND REPORT_YEAR='" + year + "' GROUP BY REPORT_KSSJ");
            for (Map val : haveVals) {
                String kssj = val.get("REPORT_KSSJ") + "";
                if (StringUtil.isNotEmpty(kssj)) {
                    Date start = DateUtils.getDate(kssj, "yyyy-MM-dd");
                    values.add(DateUtils.formatDate(start, "yyyy-MM"));
                }
            }
        }
        // With any other type, dateSql stays empty, so the query returns whichever one report of
        // the user it finds first.
        DynaBean rzInfo = serviceTemplate.selectOne("JE_CIRCLE_REPORT", "AND SY_CREATEUSERID='" + currentUser.getUserId() + "'" + dateSql);
        com.alibaba.fastjson.JSONObject returnObj = new com.alibaba.fastjson.JSONObject();
        returnObj.put("success", true);
        returnObj.put("haveDates", values);
        // When nothing matches, success is false and obj holds a message, but haveDates is still
        // filled.
        if (rzInfo != null) {
            returnObj.put("obj", rzInfo.getValues());
        } else {
            returnObj.put("obj", "未找到日志记录!");
            returnObj.put("success", false);
        }
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    /**
     * 保存日志
     *
     * @param param
     */
    @RequestMapping(value = {"/saveTask"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public BaseRespResult<Map<String, Object>> saveTask(MethodArgument param) {
        // Saves a report, keeping at most one row per report key and user. Reviewers named in
        // REPORT_DPR_ID are then notified.
        DynaBean dynaBean = param.getDynaBean();
        String fj = dynaBean.getStr("REPORT_FJ");
        // An empty attachment value is replaced by an empty list before saving.
        if (StringUtil.isEmpty(fj)) {
            dynaBean.set("REPORT_FJ", new ArrayList<>());
        }
        String dprId = dynaBean.getStr("REPORT_DPR_ID");
        List<String> newdprIds = Lists.newArrayList();
        // A report is identified by type, start, end, year, month, week, day and creator.
        // Placeholders {0} to {7} are filled in that order, and all but the user id are escaped
        // first.
        String whereSql = " AND REPORT_BGLX_CODE='{0}' AND REPORT_KSSJ='{1}' AND REPORT_JSSJ='{2}' AND REPORT_YEAR='{3}' AND REPORT_MONTH='{4}' AND REPORT_WEEK='{5}' AND REPORT_DAY='{6}' AND SY_CREATEUSERID = '{7}'";
        whereSql = StringUtil.format(whereSql, escapeSqlValue(dynaBean.get("REPORT_BGLX_CODE")), escapeSqlValue(dynaBean.get("REPORT_KSSJ")), escapeSqlValue(dynaBean.get("REPORT_JSSJ")), escapeSqlValue(dynaBean.get("REPORT_YEAR")), escapeSqlValue(dynaBean.get("REPORT_MONTH")), escapeSqlValue(dynaBean.get("REPORT_WEEK")), escapeSqlValue(dynaBean.get("REPORT_DAY")), SecurityUserHolder.getCurrentUser().getUserId());
        List<DynaBean> oldBeans = serviceTemplate.selectList("JE_CIRCLE_REPORT", whereSql);
        // A new report gets create and modify info before insert. Every reviewer it lists receives
        // the per-user message.
        if (oldBeans.isEmpty()) {
            serviceTemplate.buildModelCreateInfo(dynaBean);
            serviceTemplate.buildModelModifyInfo(dynaBean);
            dynaBean = serviceTemplate.insert(dynaBean);
            if (StringUtils.isNotBlank(dprId)) {
                newdprIds.addAll(Arrays.asList(dprId.split(",")));
            }
        } else {
            // An existing report takes the id of the first matching row, so the update overwrites
            // that row.
            DynaBean oldBean = oldBeans.get(0);
            String id = oldBean.getStr("JE_CIRCLE_REPORT_ID");
            dynaBean.setStr("JE_CIRCLE_REPORT_ID", id);
            serviceTemplate.buildModelModifyInfo(dynaBean);
            dynaBean = serviceTemplate.update(dynaBean);
            String olddprId = oldBean.getStr("REPORT_DPR_ID");
            // Only reviewers whose id is not already in the old list get the per-user message.
            // When either list is blank, newdprIds stays empty and no per-user message is sent.
            if (StringUtils.isNotBlank(dprId) && StringUtils.isNotBlank(olddprId)) {
                List<String> dprIds = Arrays.asList(dprId.split(","));
                for (String d : dprIds) {
                    if (!olddprId.contains(d)) {
                        newdprIds.add(d);
                    }
                }
            }
            // Clears the JE_CORE_FUNCEDIT rows tied to this report's primary key after the update.
            serviceTemplate.deleteByWehreSql("JE_CORE_FUNCEDIT", " AND FUNCEDIT_FUNCCODE='JE_CIRCLE_REPORT' AND FUNCEDIT_TABLECODE='JE_CIRCLE_REPORT' AND FUNCEDIT_PKVALUE='" + id + "'");
            // Deletes any further rows with the same key, so exactly one row remains.
            oldBeans.remove(0);
            for (DynaBean bean : oldBeans) {
                serviceTemplate.delete(bean);
            }
        }
        //发消息
        String type = dynaBean.getStr("REPORT_BGLX_CODE");
        if ("RZ".equalsIgnoreCase(type)) {
            type = "日志";
        } else if ("ZB".equalsIgnoreCase(type)) {
            type = "周报";
        } else if ("YB".equalsIgnoreCase(type)) {
            type = "月报";
        }
        String title = type + "点评提醒";
        // Reformats the start date from yyyy-MM-dd to the year-month-day text form used in the
        // message body.
        String dateStr = DateUtils.formatDate(DateUtils.getDate(dynaBean.getStr("REPORT_KSSJ"), "yyyy-MM-dd"), "yyyy年MM月dd日");
        String context = SecurityUserHolder.getCurrentUser().getUsername() + "发布了" + dateStr + "的工作" + type + "，请您审阅。";
        String id = dynaBean.getStr("JE_CIRCLE_REPORT_ID");
        for (String i : newdprIds) {
            List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<>();
            JSONObject params = new JSONObject();
            params.put("pkValue", id);
            UserMsgAppInfo appInfo = new UserMsgAppInfo("查看日志", "PLUGIN", "JE-PLUGIN-JOURNAL", "form", params);
            userMsgAppInfos.add(appInfo);
            userMsgManaer.sendMsg(i, title, context, RZ, id, userMsgAppInfos);
        }
        // The DWR message, the multi-user send and the push all receive the whole comma-separated
        // reviewer list, not only the newly added reviewers.
        if (StringUtils.isNotBlank(dprId)) {
            dwrManager.sendMsg(dprId, title, context);
            JSONObject params = new JSONObject();
            params.put("type", "form");
            params.put("pkValue", id);
            PayloadInfo payload = new PayloadInfo(ExecuteType.FUNC, "JE_CIRCLE_REPORT", params);
            gtMsgManager.sendMoreMsg(dprId, title, context, "0", payload);
            portalManager.push(dprId, new String[]{RZ}, new String[]{PushAct.ALL});
        }
        return BaseRespResult.successResult(dynaBean.getValues());
    }

    @RequestMapping(value = {"/saveTaskComment"}, method = {RequestMethod.POST})
    @ResponseBody
    public BaseRespResult<Map<String, Object>> saveTaskComment(MethodArgument param) {
        // The request bean is the comment record. Its JE_CIRCLE_REPORT_ID names the report being
        // commented on, and that report must exist.
        DynaBean dynaBean = param.getDynaBean();
        String reportId = dynaBean.getStr("JE_CIRCLE_REPORT_ID");
        DynaBean reportBean = serviceTemplate.selectOne("JE_CIRCLE_REPORT", " AND JE_CIRCLE_REPORT_ID='" + escapeSql(reportId) + "'");
        if (reportBean != null) {
            // The comment is inserted before the report is updated, so the returned values include
            // what insert produced.
            serviceTemplate.buildModelCreateInfo(dynaBean);
            dynaBean = serviceTemplate.insert(dynaBean);
            String userName = SecurityUserHolder.getCurrentUser().getUsername();
            String userId = SecurityUserHolder.getCurrentUser().getUserId();
            String ydprId = reportBean.getStr("REPORT_YDPR_ID");
            // Appends the commenter to REPORT_YDPR_ID unless the id text is already there, as
            // handleReUser does.
            if (StringUtils.isBlank(ydprId)) {
                ydprId = userId;
            } else if (!ydprId.contains(userId)) {
                ydprId = ydprId + "," + userId;
            }
            reportBean.setStr("REPORT_YDPR_ID", ydprId);
            reportBean = serviceTemplate.update(reportBean);
            String type = reportBean.getStr("REPORT_BGLX_CODE");
            if ("RZ".equalsIgnoreCase(type)) {
                type = "日志";
            } else if ("ZB".equalsIgnoreCase(type)) {
                type = "周报";
            } else if ("YB".equalsIgnoreCase(type)) {
                type = "月报";
            }
            String title = type + "点评消息";
            String context = userName + "点评了您于 " + reportBean.getStr("REPORT_KSSJ") + " 发布的 " + type + "，请查看详情！";
            String reportUserId = reportBean.getStr("SY_CREATEUSERID");
            JSONObject params = new JSONObject();
            params.put("pkValue", dynaBean.getStr("JE_CIRCLE_REPORT_ID"));
            List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<>();
            UserMsgAppInfo appInfo = new UserMsgAppInfo("查看日志", "PLUGIN", "JE-PLUGIN-JOURNAL", "form", params);
            userMsgAppInfos.add(appInfo);
            // The author is notified four ways: an in-app message, a DWR message, a portal push
            // and a multi-user send.
            userMsgManaer.sendMsg(reportUserId, title, context, RZ, reportId, userMsgAppInfos);
            DateUtils.formatDate(DateUtils.getDate(reportBean.getStr("SY_CREATETIME"), "yyyy-MM-dd HH:mm:ss"), "yyyy年MM月dd日");
            dwrManager.sendMsg(reportUserId, title, context);
            portalManager.push(reportUserId, new String[]{RZ}, new String[]{PushAct.ALL});
            JSONObject json = new JSONObject();
            json.put("type", "form");
            json.put("pkValue", reportId);
            PayloadInfo payload = new PayloadInfo(ExecuteType.FUNC, "JE_CIRCLE_REPORT", json);
            gtMsgManager.sendMoreMsg(reportUserId, title, context, "0", payload);
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            // The commenter gets a push only when they are not the report's author.
            if (!reportUserId.equals(currentUser.getUserId())) {
                portalManager.push(currentUser.getUserId(), new String[]{RZ}, new String[]{PushAct.ALL});
            }
            return BaseRespResult.successResult(dynaBean.getValues());
        }
        // Returned when no report matches the given id.
        return BaseRespResult.errorResult("99999", "类型错误!");
    }

    @Override
    public void doUpdate(MethodArgument param) {
        // Notifies reviewers before the standard update runs. The recipients come from the
        // REPORT_DPR_ID stored on the existing row, not from the incoming bean.
        DynaBean dynaBean = param.getDynaBean();
        String reportId = dynaBean.getStr("JE_CIRCLE_REPORT_ID");
        DynaBean reportBean = serviceTemplate.selectOne("JE_CIRCLE_REPORT", " AND JE_CIRCLE_REPORT_ID='" + escapeSql(reportId) + "'");
        String dprIds = reportBean.getStr("REPORT_DPR_ID");
        if (StringUtil.isNotEmpty(dprIds)) {
            String[] split = dprIds.split(",");
            senMsg(dynaBean, split);
        }
        // The parent update persists the bean only after all messages have been sent.
        super.doUpdate(param);
    }

    private void senMsg(DynaBean dynaBean, String userIds[]) {
        // Builds the title and text from the incoming bean's type and start date, using the
        // PortalLogEnum keys and display values.
        String type = dynaBean.getStr("REPORT_BGLX_CODE");
        if (PortalLogEnum.RZ.getKey().equalsIgnoreCase(type)) {
            type = PortalLogEnum.RZ.getValue();
        } else if (PortalLogEnum.ZB.getKey().equalsIgnoreCase(type)) {
            type = PortalLogEnum.ZB.getValue();
        } else if (PortalLogEnum.YB.getKey().equalsIgnoreCase(type)) {
            type = PortalLogEnum.YB.getValue();
        }
        String title = type + "点评提醒";
        String dateStr = DateUtils.formatDate(DateUtils.getDate(dynaBean.getStr("REPORT_KSSJ"), "yyyy-MM-dd"), "yyyy年MM月dd日");
        // Uses the same text as saveTask's reminder, except that it says the report was modified.
        String context = SecurityUserHolder.getCurrentUser().getUsername() + "修改了" + dateStr + "的工作" + type + "，请您审阅。";
        String id = dynaBean.getStr("JE_CIRCLE_REPORT_ID");
        // Sends one message per id in the given array, each carrying a link payload to the report
        // form.
        for (String i : userIds) {
            List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<>();
            JSONObject params = new JSONObject();
            params.put("pkValue", id);
            UserMsgAppInfo appInfo = new UserMsgAppInfo("查看日志", "PLUGIN", "JE-PLUGIN-JOURNAL", "form", params);
            userMsgAppInfos.add(appInfo);
            userMsgManaer.sendMsg(i, title, context, PortalLogEnum.RZ.getKey(), id, userMsgAppInfos);
        }
    }
}
