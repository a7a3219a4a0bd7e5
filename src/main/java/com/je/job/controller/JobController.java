/*
 * Serves the HTTP endpoints of a task and job module: a filtered, paged list with date-bucket
 * counters, saving and deleting tasks, enabling and disabling them, and per-user receive, finish,
 * archive and star actions on jobs. Each endpoint reads plain request parameters, runs SQL through
 * the inherited service templates, and writes a JSON reply with toWrite. Tasks whose
 * TASK_TASKFS_CODE is "once" carry generated JE_SYS_JOB, JE_SYS_JOBMX and JE_SYS_CALENDAR rows,
 * which removeTask deletes and addJobDesign rebuilds. Saving a repeat task, and every delete, stop
 * and start, ends with JobUtil.syncTaskList. Job-detail actions match rows by job ID plus the
 * current user's SY_CREATEUSERID, so each call touches only that user's detail row.
 */
package com.je.job.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.push.PushAct;
import com.je.core.util.DBSqlUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncInfo;
import com.je.job.util.JobUtil;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller mapped under /je/job/job; serviceTemplate, pcServiceTemplate,
 * dynaBeanTemplate, jsonBuilder, pcMessageManager and logger are inherited from
 * AbstractDynaController.
 */
@Controller
@RequestMapping(value = "/je/job/job")
public class JobController extends AbstractDynaController {

    /**
     * Used only by addJobDesign, to push TRANSACTION and CALENDAR refreshes to each assignee.
     */
    @Autowired
    private PortalManager portalManager;
    /**
     * Looks up each assignee's EndUser so calendar rows get that user's create info, and is also
     * handed on to JobUtil.addJob.
     */
    @Autowired
    private UserManager userManager;

    /**
     * Overrides the generic load so that the reply carries, besides rows and totalCount, counters
     * for today, tomorrow, this week, this month and overdue, plus per-user task, owner and
     * history counts. The optional request parameter type narrows the rows to one of those
     * buckets, while the counters always use the unnarrowed filter.
     */
    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void load(MethodArgument param) {
        String order = dynaBeanTemplate.buildOrderSql(param.getSort(), param.getOrderSql(), param.getUseOrderSql());
        DynaBean dynaBean = param.getDynaBean();

        dynaBean.set("$ORDER$", order);

        // When expandSql is set, $WHERE$ is rebuilt from whereSql plus expandSql; otherwise the
        // bean's own $WHERE$ is kept.
        if (StringUtil.isNotEmpty(param.getExpandSql())) {
            dynaBean.set("$WHERE$", param.getWhereSql() + param.getExpandSql());
        }

        // Captured before extSql is appended further down, so the bucket counters ignore the type
        // filter while the row query honours it.
        String baseWhereSql = dynaBean.getStr("$WHERE$");

        JSONObject returnObj = new JSONObject();

        //获取今天日期和本周日期
        Calendar now = Calendar.getInstance();
        String today = DateUtils.formatDate(now.getTime(), "yyyy-MM-dd");
        List<String> weeks = DateUtils.weekDays(now.getTime(), "yyyy-MM-dd");
        String month = DateUtils.formatDate(now.getTime(), "yyyy-MM");

        // Step forward one day for tomorrow, then back again so the month steps below start from
        // today.
        now.add(Calendar.DATE, 1);
        String tomorrow = DateUtils.formatDate(now.getTime(), "yyyy-MM-dd");
        now.add(Calendar.DATE, -1);

        // Back one month for the previous month, then forward two for the next one. On a day such
        // as the 31st, Calendar clamps the day to the shorter month's end, but only yyyy-MM is
        // kept, so the months still come out right.
        now.add(Calendar.MONTH, -1);
        //上月
        String monthPre = DateUtils.formatDate(now.getTime(), "yyyy-MM");
        now.add(Calendar.MONTH, 2);
        //下月
        String monthNext = DateUtils.formatDate(now.getTime(), "yyyy-MM");

        // Substring function name from the current database method manager, used to cut
        // TASK_RWKSSJ down to its first 10 characters, the yyyy-MM-dd day.
        String subStr = DBSqlUtils.getPcDBMethodManager().getSubString();

        // Three months (previous, current, next) are fetched so that a week or a tomorrow crossing
        // a month boundary is still counted.
        String countWhereSql = " AND (TASK_RWKSSJ like '" + monthPre + "%' or TASK_RWKSSJ like '" + month + "%' or TASK_RWKSSJ like '" + monthNext + "%') ";
        // One grouped query yields a row per day with its count, and every bucket below is summed
        // in memory from it. Example: rows (today, 3) and (tomorrow, 2) give todayCount 3 and
        // tomorrowCount 2, and monthCount 5 when both days fall in the current month.
        List<Map> dateNums = serviceTemplate.queryMapBySql(" SELECT job.DATESTR,COUNT(*) AS NUM FROM (SELECT " + subStr + "(TASK_RWKSSJ,1, 10) AS DATESTR from JE_SYS_JOB_V where 1=1 " + baseWhereSql + countWhereSql + ") job GROUP BY job.DATESTR order by job.DATESTR");
        //今天
        Long todayCount = dateNums.stream().filter(p -> p.get("DATESTR").toString().equals(today)).collect(Collectors.summingLong(p -> Long.parseLong(p.get("NUM").toString())));
        //本周
        Long weekCount = dateNums.stream().filter(p -> weeks.contains(p.get("DATESTR").toString())).collect(Collectors.summingLong(p -> Long.parseLong(p.get("NUM").toString())));
        //本月
        Long monthCount = dateNums.stream().filter(p -> p.get("DATESTR").toString().contains(month)).collect(Collectors.summingLong(p -> Long.parseLong(p.get("NUM").toString())));
        //明天
        Long tomorrowCount = dateNums.stream().filter(p -> p.get("DATESTR").toString().equals(tomorrow)).collect(Collectors.summingLong(p -> Long.parseLong(p.get("NUM").toString())));
        //延期
        String nowStr = DateUtils.formatDate(new Date(), "yyyy-MM-dd HH");
        // Overdue is a string comparison against "yyyy-MM-dd HH". A due value inside the current
        // hour, that prefix followed by ":30:00", sorts after the shorter string, so only values
        // before the current hour began are counted; empty TASK_YQWCSJ values are excluded.
        Long delayCount = serviceTemplate.selectCount("JE_SYS_JOB_V", " AND TASK_YQWCSJ != '' AND TASK_YQWCSJ <  '" + nowStr + "' " + baseWhereSql);

        returnObj.put("todayCount", todayCount);
        returnObj.put("weekCount", weekCount);
        returnObj.put("monthCount", monthCount);
        returnObj.put("tomorrowCount", tomorrowCount);
        returnObj.put("delayCount", delayCount);

        // type picks the row bucket; any other value, or none, leaves extSql empty and lists every
        // row matching the base filter.
        String type = param.getRequest().getParameter("type");

        String extSql = "";

        if ("today".equalsIgnoreCase(type)) {
            extSql = " AND TASK_RWKSSJ like '" + today + "%' ";
        } else if ("tomorrow".equalsIgnoreCase(type)) {
            extSql = " AND TASK_RWKSSJ like '" + tomorrow + "%' ";
        } else if ("week".equalsIgnoreCase(type)) {
            // Builds a quoted, comma-separated IN list of the week's days, and setLength drops the
            // last comma; three days give 'd1','d2','d3'.
            StringBuffer sb = new StringBuffer();
            weeks.forEach(p -> {
                sb.append("'").append(p).append("',");
            });
            sb.setLength(sb.length() - 1);
            // Compares only the first 10 characters, so a TASK_RWKSSJ with a time part still
            // matches its day.
            extSql = " AND " + subStr + "(TASK_RWKSSJ,1, 10) in (" + sb.toString() + ") ";
        } else if ("month".equalsIgnoreCase(type)) {
            extSql = " AND TASK_RWKSSJ like '" + month + "%' ";
        } else if ("delay".equalsIgnoreCase(type)) {
            // Same overdue test as delayCount, so this list and that counter agree.
            extSql = " AND TASK_YQWCSJ != '' AND TASK_YQWCSJ < '" + nowStr + "' ";
        }

        dynaBean.set("$WHERE$", baseWhereSql + extSql);

        ArrayList<DynaBean> list = new ArrayList<DynaBean>();

        // Explicit queryColumns win; otherwise, with a function code set and lazy columns, the
        // function's configured query columns are used; if neither applies, $QUERY_FIELDS$ is left
        // as the bean had it.
        if (StringUtil.isNotEmpty(param.getQueryColumns())) {
            dynaBean.set("$QUERY_FIELDS$", param.getQueryColumns());
        } else if (StringUtil.isNotEmpty(param.getFuncCode()) && param.getColumnLazy()) {
            FuncInfo funcInfo = funInfoManager.getFuncInfo(param.getFuncCode());
            String queryColumns = funcInfo.getQueryColumns();
            dynaBean.set("$QUERY_FIELDS$", queryColumns);
        }

        // A limit of -1 means no paging.
        if (param.getLimit() == -1) {
            list = serviceTemplate.selectList(dynaBean);
        } else {
            list = serviceTemplate.selectList(dynaBean, param.getStart(), param.getLimit());
        }

        // Mark info and function-edit info are added to the loaded rows only when the request
        // flags ask for them.
        if (param.getMark()) {
            String funcId = param.getFuncId();
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            dynaBeanTemplate.buildMarkInfo(list, param.getTableCode(), currentUser, funcId);
        }

        //随时记录
        String postilTableCode = "JE_SYS_TASK";
        // Postil info is always attached against JE_SYS_TASK with a fixed identifier string,
        // whatever table the list came from.
        dynaBeanTemplate.buildPostilInfo(list, postilTableCode, "my3ipcScyidWKYmHYON");

        if (param.getFuncEdit()) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            String funcCode = param.getFuncCode();
            dynaBeanTemplate.buildFuncEditInfo(list, param.getTableCode(), currentUser, funcCode);
        }

        // $A_COUNT$ is read back from the bean after the list query has run and goes out as
        // totalCount.
        Long count = dynaBean.getLong("$A_COUNT$");
        returnObj.put("totalCount", count);

        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // These counts depend only on the current user's SY_CREATEUSERID, not on the list filter:
        // JE_SYS_JOB_V rows with JOBMX_SFBJLS not '1' and equal to '1', the flag that finishTask
        // and setHistory set.
        long taskCount = serviceTemplate.selectCount("JE_SYS_JOB_V", " AND SY_CREATEUSERID='" + currentUser.getUserId() + "' AND JOBMX_SFBJLS !='1'");
        // ownerCount counts the task definitions in JE_SYS_TASK created by the user.
        long ownerCount = serviceTemplate.selectCount("JE_SYS_TASK", "  AND SY_CREATEUSERID='" + currentUser.getUserId() + "'");
        long historyCount = serviceTemplate.selectCount("JE_SYS_JOB_V", " AND SY_CREATEUSERID='" + currentUser.getUserId() + "' AND JOBMX_SFBJLS ='1'");

        returnObj.put("taskCount", taskCount);
        returnObj.put("ownerCount", ownerCount);
        returnObj.put("historyCount", historyCount);

        // Rows and all counters go out in one JSON object.
        returnObj.put("rows", jsonBuilder.buildDynaValues(list));
        String strData = returnObj.toString();
        toWrite(strData, param.getRequest(), param.getResponse());
    }


    /**
     * Saves a task from request parameters. An edit is a delete plus an insert: the old task, and
     * for a once task its jobs, details and calendar rows, is removed and a new row with a fresh
     * UUID is written, so the task ID changes on every save. A once task then gets its jobs and
     * one calendar entry per assignee, while a repeat task triggers syncTaskList. The reply echoes
     * strData.
     */
    @RequestMapping(value = "/addJobDesign", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void addJobDesign(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String JE_SYS_TASK_ID = request.getParameter("JE_SYS_TASK_ID"); //主键ID
        String TASK_BT = request.getParameter("TASK_BT"); //标题
        String TASK_RWNR = request.getParameter("TASK_RWNR"); //任务内容
        String TASK_RWZD = request.getParameter("TASK_RWZD"); //任务质点
        String TASK_XGFJ = request.getParameter("TASK_XGFJ"); //相关附件
        String TASK_TASKFS_NAME = request.getParameter("TASK_TASKFS_NAME"); //任务方式
        String TASK_TASKFS_CODE = request.getParameter("TASK_TASKFS_CODE"); //任务方式
        String TASK_FSFS_NAME = request.getParameter("TASK_FSFS_NAME"); //分配方式
        String TASK_TXFS_NAME = request.getParameter("TASK_TXFS_NAME"); //提醒方式
        String TASK_FSFS_CODE = request.getParameter("TASK_FSFS_CODE"); //分配方式
        String TASK_TXFS_CODE = request.getParameter("TASK_TXFS_CODE"); //提醒方式
        String TASK_RWKSSJ = request.getParameter("TASK_RWKSSJ"); //任务开始时间
        String TASK_YQWCSJ = request.getParameter("TASK_YQWCSJ"); //预期完成时间
        String TASK_YQJTHWC = request.getParameter("TASK_YQJTHWC"); //允许加填汇完成
        String TASK_XHSXRQ = request.getParameter("TASK_XHSXRQ"); //循环失效日期
        String TASK_JGTS = request.getParameter("TASK_JGTS"); //间隔天数
        String TASK_Y_CODE = request.getParameter("TASK_Y_CODE"); //年
        String TASK_Y_NAME = request.getParameter("TASK_Y_NAME");
        String TASK_WEEK_CODE = request.getParameter("TASK_WEEK_CODE"); //周
        String TASK_RY_NAME = request.getParameter("TASK_RY_NAME"); //日
        String TASK_WEEK_NAME = request.getParameter("TASK_WEEK_NAME");
        String TASK_RY_CODE = request.getParameter("TASK_RY_CODE");
        String TASK_YWFL = request.getParameter("TASK_YWFL");
        String TASK_YWSJIDJH = request.getParameter("TASK_YWSJIDJH");
        String TASK_YWSJNAMEJH = request.getParameter("TASK_YWSJNAMEJH");
        String TASK_CFFS_CODE = request.getParameter("TASK_CFFS_CODE");
        String TASK_CFFS_NAME = request.getParameter("TASK_CFFS_NAME");
        String TASK_ZPRNAME = request.getParameter("TASK_ZPRNAME");
        String TASK_ZPRID = request.getParameter("TASK_ZPRID");
        String TASK_SF = request.getParameter("TASK_SF");
        String TASK_ZXFF = request.getParameter("TASK_ZXFF");

        String strData = param.getStrData();
        // removeTask chooses what to delete by the TASK_TASKFS_CODE sent with this request.
        if (StringUtil.isNotEmpty(JE_SYS_TASK_ID)) {
            //如果是修改,先删掉库里记录
            removeTask(JE_SYS_TASK_ID, TASK_TASKFS_CODE);
            // Cleared so nothing below reuses the old key; the new row takes the UUID set further
            // down.
            JE_SYS_TASK_ID = null;
        }

        DynaBean JE_SYS_TASK = new DynaBean();
        JE_SYS_TASK.setStr("$TABLE_CODE$", "JE_SYS_TASK");
        JE_SYS_TASK.setStr("$PK_CODE$", "JE_SYS_TASK_ID");
        // Fills the standard create fields before the form values are copied in.
        serviceTemplate.buildModelCreateInfo(JE_SYS_TASK);
        JE_SYS_TASK.setStr("TASK_BT", TASK_BT);
        JE_SYS_TASK.setStr("TASK_RWNR", TASK_RWNR);
        JE_SYS_TASK.setStr("TASK_RWZD", TASK_RWZD);
        JE_SYS_TASK.setStr("TASK_XGFJ", TASK_XGFJ);
        JE_SYS_TASK.setStr("TASK_TASKFS_NAME", TASK_TASKFS_NAME);
        JE_SYS_TASK.setStr("TASK_TASKFS_CODE", TASK_TASKFS_CODE);
        // Optional fields go through getDefaultValue with "" as fallback; TASK_YQJTHWC and
        // TASK_JGTS below use "0" instead.
        JE_SYS_TASK.setStr("TASK_FSFS_NAME", StringUtil.getDefaultValue(TASK_FSFS_NAME, ""));
        JE_SYS_TASK.setStr("TASK_FSFS_CODE", StringUtil.getDefaultValue(TASK_FSFS_CODE, ""));
        JE_SYS_TASK.setStr("TASK_TXFS_NAME", TASK_TXFS_NAME);
        JE_SYS_TASK.setStr("TASK_TXFS_CODE", TASK_TXFS_CODE);
        // A once task keeps TASK_RWKSSJ as sent; a repeat task drops a " 00:00:00" suffix, so a
        // midnight time becomes a bare yyyy-MM-dd. Any other code leaves TASK_RWKSSJ unset.
        if ("once".equals(TASK_TASKFS_CODE)) {
            JE_SYS_TASK.setStr("TASK_RWKSSJ", TASK_RWKSSJ);
        } else if ("repeat".equals(TASK_TASKFS_CODE)) {
            JE_SYS_TASK.setStr("TASK_RWKSSJ", TASK_RWKSSJ.replace(" 00:00:00", ""));
        }
        JE_SYS_TASK.setStr("TASK_YQWCSJ", StringUtil.getDefaultValue(TASK_YQWCSJ, ""));
        JE_SYS_TASK.setStr("TASK_YQJTHWC", StringUtil.getDefaultValue(TASK_YQJTHWC, "0"));
        JE_SYS_TASK.setStr("TASK_XHSXRQ", StringUtil.getDefaultValue(TASK_XHSXRQ, ""));
        JE_SYS_TASK.setStr("TASK_JGTS", StringUtil.getDefaultValue(TASK_JGTS, "0"));
        JE_SYS_TASK.setStr("TASK_Y_CODE", StringUtil.getDefaultValue(TASK_Y_CODE, ""));
        JE_SYS_TASK.setStr("TASK_Y_NAME", StringUtil.getDefaultValue(TASK_Y_NAME, ""));
        JE_SYS_TASK.setStr("TASK_WEEK_CODE", StringUtil.getDefaultValue(TASK_WEEK_CODE, ""));
        JE_SYS_TASK.setStr("TASK_WEEK_NAME", StringUtil.getDefaultValue(TASK_WEEK_NAME, ""));
        JE_SYS_TASK.setStr("TASK_RY_NAME", StringUtil.getDefaultValue(TASK_RY_NAME, ""));
        JE_SYS_TASK.setStr("TASK_RY_CODE", StringUtil.getDefaultValue(TASK_RY_CODE, ""));
        JE_SYS_TASK.setStr("TASK_YWFL", StringUtil.getDefaultValue(TASK_YWFL, ""));
        // New tasks start with TASK_QY_CODE "1", the value startTask writes; stopTask writes "0".
        JE_SYS_TASK.setStr("TASK_QY_CODE", "1");
        JE_SYS_TASK.setStr("TASK_YWSJIDJH", StringUtil.getDefaultValue(TASK_YWSJIDJH, ""));
        JE_SYS_TASK.setStr("TASK_YWSJNAMEJH", StringUtil.getDefaultValue(TASK_YWSJNAMEJH, ""));
        JE_SYS_TASK.setStr("TASK_CFFS_CODE", StringUtil.getDefaultValue(TASK_CFFS_CODE, ""));
        JE_SYS_TASK.setStr("TASK_CFFS_NAME", StringUtil.getDefaultValue(TASK_CFFS_NAME, ""));
        JE_SYS_TASK.setStr("TASK_ZPRNAME", TASK_ZPRNAME);
        JE_SYS_TASK.setStr("TASK_ZPRID", TASK_ZPRID);
        JE_SYS_TASK.setStr("TASK_SF", TASK_SF);
        JE_SYS_TASK.setStr("TASK_ZXFF", StringUtil.getDefaultValue(TASK_ZXFF, ""));

        // A fresh key on every save, edits included.
        JE_SYS_TASK.set("JE_SYS_TASK_ID", JEUUID.uuid());

        //批量处理附件地址
        String batchFilesFields = "TASK_XGFJ";
        // doSaveBatchFiles gets the bean and the request before the insert, so whatever it writes
        // into TASK_XGFJ is what gets stored.
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            dynaBeanTemplate.doSaveBatchFiles(JE_SYS_TASK, batchFilesFields, "TASK_XGFJ", true, request);
        }

        // The insert has to come first, because JobUtil.addJob and the calendar rows below read
        // the saved bean, including its JE_SYS_TASK_ID.
        JE_SYS_TASK = serviceTemplate.insert(JE_SYS_TASK);

        if ("once".equals(TASK_TASKFS_CODE)) {
            JobUtil.addJob(JE_SYS_TASK, serviceTemplate, pcServiceTemplate, pcMessageManager, userManager);

            // TASK_ZPRID is a comma-separated list of user IDs, and each one gets its own calendar
            // row and push. Example: "u1,u2" inserts two JE_SYS_CALENDAR rows, sends two pushes,
            // then logs once.
            String zprIdStr = JE_SYS_TASK.getStr("TASK_ZPRID");
            if (StringUtils.isNotBlank(zprIdStr)) {
                String[] zprIds = zprIdStr.split(",");
                for (String zprId : zprIds) {
                    DynaBean calendar = new DynaBean("JE_SYS_CALENDAR");
                    calendar.setStr("CALENDAR_TITLE", JE_SYS_TASK.getStr("TASK_BT"));
                    calendar.setStr("CALENDAR_NOTES", JE_SYS_TASK.getStr("TASK_RWNR"));
                    calendar.setStr("CALENDAR_STARTTIME", JE_SYS_TASK.getStr("TASK_RWKSSJ"));
                    // Without a TASK_YQWCSJ the entry ends at its start time.
                    String endTime = JE_SYS_TASK.getStr("TASK_YQWCSJ");
                    if (StringUtil.isEmpty(endTime)) {
                        calendar.setStr("CALENDAR_ENDTIME", JE_SYS_TASK.getStr("TASK_RWKSSJ"));
                    } else {
                        calendar.setStr("CALENDAR_ENDTIME", endTime);
                    }
                    // Links the entry to the task; removeTask deletes calendar rows by this value.
                    calendar.setStr("CALENDAR_BUSI_PKVALUE", JE_SYS_TASK.getStr("JE_SYS_TASK_ID"));
                    calendar.setStr("CALENDAR_YESORNO_CODE", "1");
                    calendar.setStr("CALENDAR_YESORNO_NAME", "是");
                    calendar.setStr("CALENDAR_CALENDARTYPE_CODE", "1");
                    calendar.setStr("CALENDAR_CALENDARTYPE_NAME", "日常记录");
                    calendar.setStr("CALENDAR_REMINDER_CODE", "1");
                    calendar.setStr("CALENDAR_REMINDER_NAME", "从不");
                    calendar.setStr("CALENDAR_MESSAGETYPE_CODE", "DWR");
                    calendar.setStr("CALENDAR_MESSAGETYPE_NAME", "页面,站内信");
                    EndUser zpr = userManager.getUserInfoById(zprId);
                    // Create info is built for the assignee, not the logged-in user, so the entry
                    // is recorded under the assignee.
                    serviceTemplate.buildModelCreateInfo(calendar, zpr);
                    serviceTemplate.insert(calendar);
                    //推送信息到页面
                    portalManager.push(zprId, new String[]{"TRANSACTION", "CALENDAR"}, new String[]{PushAct.ALL, PushAct.ALL});
                }
                logger.info("已给" + TASK_ZPRNAME + "人推送了事务跟日历的推送!");
            }
        } else if ("repeat".equals(TASK_TASKFS_CODE)) {
            // Repeat tasks get no jobs or calendar rows here.
            JobUtil.syncTaskList(serviceTemplate);
        }
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


    /**
     * Deletes a task through removeTask, then runs syncTaskList whatever the task type, and
     * replies with strData.
     */
    @RequestMapping(value = "/deleteTask", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void deleteTask(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_TASK_ID = request.getParameter("JE_SYS_TASK_ID");
        String TASK_TASKFS_CODE = request.getParameter("TASK_TASKFS_CODE");
        String strData = param.getStrData();
        removeTask(JE_SYS_TASK_ID, TASK_TASKFS_CODE);
        JobUtil.syncTaskList(serviceTemplate);

        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 删掉事务；单次事务连同它生成的任务、任务明细和日程
     */
    private void removeTask(String JE_SYS_TASK_ID, String TASK_TASKFS_CODE) {
        // The task row goes for any code; child rows go only for once tasks, the only kind
        // addJobDesign creates them for.
        pcServiceTemplate.executeSql("delete from JE_SYS_TASK where JE_SYS_TASK_ID = '" + StringUtil.escapeSql(JE_SYS_TASK_ID) + "'");
        //删除相关子任务
        if ("once".equals(TASK_TASKFS_CODE)) {
            // Detail rows must go before job rows because the subquery finds them through
            // JE_SYS_JOB; in the reverse order the details would be left behind.
            pcServiceTemplate.executeSql("delete from JE_SYS_JOBMX where JE_SYS_JOB_ID in (select JE_SYS_JOB_ID from JE_SYS_JOB where JE_SYS_TASK_ID = ?)", new Object[]{JE_SYS_TASK_ID});
            pcServiceTemplate.executeSql("delete from JE_SYS_JOB where JE_SYS_TASK_ID = '" + StringUtil.escapeSql(JE_SYS_TASK_ID) + "'");
            // Removes the calendar entries addJobDesign created for each assignee.
            pcServiceTemplate.executeSql("delete from JE_SYS_CALENDAR where CALENDAR_BUSI_PKVALUE = '" + StringUtil.escapeSql(JE_SYS_TASK_ID) + "'");
        }
    }


    /**
     * Disables a task by setting TASK_QY_CODE to '0', then runs syncTaskList.
     */
    @RequestMapping(value = "/stopTask", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void stopTask(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_TASK_ID = request.getParameter("JE_SYS_TASK_ID");
        String strData = param.getStrData();
        pcServiceTemplate.executeSql("update JE_SYS_TASK set TASK_QY_CODE = '0' where JE_SYS_TASK_ID = '" + StringUtil.escapeSql(JE_SYS_TASK_ID) + "'");
        JobUtil.syncTaskList(serviceTemplate);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


    /**
     * Counterpart of stopTask: sets TASK_QY_CODE back to '1', then runs syncTaskList.
     */
    @RequestMapping(value = "/startTask", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void startTask(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_TASK_ID = request.getParameter("JE_SYS_TASK_ID");
        String strData = param.getStrData();
        pcServiceTemplate.executeSql("update JE_SYS_TASK set TASK_QY_CODE = '1' where JE_SYS_TASK_ID = '" + StringUtil.escapeSql(JE_SYS_TASK_ID) + "'");
        JobUtil.syncTaskList(serviceTemplate);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


    /**
     * Records that the current user received a job. It moves one from JOB_WLQRWS to JOB_YLQRWS on
     * the job, stamps the user's detail row with JOBMX_SFLQRW '1' and the time, and for once tasks
     * moves the same counters on the task row. It then sends a DWR message to JOB_RWFQRID. Nothing
     * checks for an earlier receipt, so a repeated call shifts the counters again.
     */
    @RequestMapping(value = "/receiveTask", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void receiveTask(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_TASK_ID = request.getParameter("JE_SYS_TASK_ID");
        String JE_SYS_JOB_ID = request.getParameter("JE_SYS_JOB_ID");
        String TASK_TASKFS_CODE = request.getParameter("TASK_TASKFS_CODE");
        String JOB_RWFQRID = request.getParameter("JOB_RWFQRID");
        String strData = param.getStrData();
        EndUser loginUser = SecurityUserHolder.getCurrentUser();
        // Both counters change in one statement, so their sum stays the same: 2 and 3 become 3 and
        // 2.
        pcServiceTemplate.executeSql("update JE_SYS_JOB set JOB_YLQRWS = (JOB_YLQRWS+1) , JOB_WLQRWS = (JOB_WLQRWS -1) where JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "'");
        // Only the current user's detail row is marked.
        pcServiceTemplate.executeSql("update JE_SYS_JOBMX set JOBMX_SFLQRW = '1' ,JOBMX_LQSJ = '" + DateUtils.formatDateTime(new Date()) + "' where JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "' and SY_CREATEUSERID = '" + loginUser.getUserId() + "'");
        if ("once".equals(TASK_TASKFS_CODE)) {
            pcServiceTemplate.executeSql("update JE_SYS_TASK set JOB_YLQRWS = (JOB_YLQRWS+1) , JOB_WLQRWS = (JOB_WLQRWS -1) where JE_SYS_TASK_ID = '" + StringUtil.escapeSql(JE_SYS_TASK_ID) + "'");
        }
        //通知原发起人
        pcMessageManager.sendDwr(JOB_RWFQRID, "任务领取提醒", "您发起的任务已经被【"
                + loginUser.getUsername() + "】领取," + DateUtils.formatDateTime(new Date()) + "。");

        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


    /**
     * Marks the current user's detail row finished and archived with feedback, adds one to
     * JOB_YWCRS on the job and, for once tasks, on the task row, then notifies JOB_RWFQRID. A
     * repeated call adds one again.
     */
    @RequestMapping(value = "/finishTask", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void finishTask(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_TASK_ID = request.getParameter("JE_SYS_TASK_ID");
        String JE_SYS_JOB_ID = request.getParameter("JE_SYS_JOB_ID");
        String TASK_TASKFS_CODE = request.getParameter("TASK_TASKFS_CODE");
        String JOB_RWFQRID = request.getParameter("JOB_RWFQRID");

        String JOBMX_FEEDBACK = request.getParameter("JOBMX_FEEDBACK");
        String JOBMX_FEEDBACK_FILE = request.getParameter("JOBMX_FEEDBACK_FILE");

        String strData = param.getStrData();
        EndUser loginUser = SecurityUserHolder.getCurrentUser();
        pcServiceTemplate.executeSql("update JE_SYS_JOB set JOB_YWCRS = (JOB_YWCRS+1)   where JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "'");

        //同时更改子任务的状态
        DynaBean mxUpdate = serviceTemplate.selectOne("JE_SYS_JOBMX", " AND JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "' and SY_CREATEUSERID = '" + loginUser.getUserId() + "'");
        // The loaded row gets the same job-plus-user condition as $WHERE$, so
        // serviceTemplate.update writes back to that row.
        mxUpdate.setStr("$WHERE$", " AND JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "' and SY_CREATEUSERID = '" + loginUser.getUserId() + "'");
        mxUpdate.setStr("JOBMX_SFWCRW", "1");
        // JOBMX_SFBJLS '1' moves this job from the user's taskCount to historyCount in load.
        mxUpdate.setStr("JOBMX_SFBJLS", "1");

        mxUpdate.setStr("JOBMX_WCSJ", DateUtils.formatDateTime(new Date()));
        mxUpdate.setStr("JOBMX_FEEDBACK", JOBMX_FEEDBACK);
        mxUpdate.setStr("JOBMX_FEEDBACK_FILE", JOBMX_FEEDBACK_FILE);
        //批量处理附件地址
        String batchFilesFields = "JOBMX_FEEDBACK_FILE";
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            // Feedback files are processed on the bean before the update saves it.
            dynaBeanTemplate.doSaveBatchFiles(mxUpdate, batchFilesFields, "JOBMX_FEEDBACK_FILE", true, request);
        }

        serviceTemplate.update(mxUpdate);

        if ("once".equals(TASK_TASKFS_CODE)) {
            pcServiceTemplate.executeSql("update JE_SYS_TASK set JOB_YWCRS = (JOB_YWCRS+1)   where JE_SYS_TASK_ID = '" + StringUtil.escapeSql(JE_SYS_TASK_ID) + "'");
        }
        //通知原发起人
        pcMessageManager.sendDwr(JOB_RWFQRID, "任务完成提醒", "您发起的任务已经被【"
                + loginUser.getUsername() + "】完成," + DateUtils.formatDateTime(new Date()) + "。");

        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


    /**
     * Archives the current user's detail row for a job by setting JOBMX_SFBJLS to '1', the same
     * flag finishTask sets, without marking the job finished.
     */
    @RequestMapping(value = "/setHistory", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void setHistory(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_JOB_ID = request.getParameter("JE_SYS_JOB_ID");
        String strData = param.getStrData();
        EndUser loginUser = SecurityUserHolder.getCurrentUser();
        pcServiceTemplate.executeSql("update JE_SYS_JOBMX set JOBMX_SFBJLS = '1' where JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "' and SY_CREATEUSERID = '" + loginUser.getUserId() + "'");
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


    /**
     * Sets JOBMX_JX to '1' on the current user's detail row for the job; repeating the call
     * changes nothing.
     */
    @RequestMapping(value = "/addStar", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void addStar(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_JOB_ID = request.getParameter("JE_SYS_JOB_ID");
        String strData = param.getStrData();
        EndUser loginUser = SecurityUserHolder.getCurrentUser();
        pcServiceTemplate.executeSql("update JE_SYS_JOBMX set JOBMX_JX = '1' where JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "' and SY_CREATEUSERID = '" + loginUser.getUserId() + "'");
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Sets JOBMX_JX back to '0' on that same row, undoing addStar.
     */
    @RequestMapping(value = "/cancelStar", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void cancelStar(MethodArgument param) {

        HttpServletRequest request = param.getRequest();
        String JE_SYS_JOB_ID = request.getParameter("JE_SYS_JOB_ID");
        String strData = param.getStrData();
        EndUser loginUser = SecurityUserHolder.getCurrentUser();
        pcServiceTemplate.executeSql("update JE_SYS_JOBMX set JOBMX_JX = '0' where JE_SYS_JOB_ID = '" + StringUtil.escapeSql(JE_SYS_JOB_ID) + "' and SY_CREATEUSERID = '" + loginUser.getUserId() + "'");
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


}
