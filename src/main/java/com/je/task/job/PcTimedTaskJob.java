/*
 * Runs one scheduled task as a Quartz job, reading its settings from the JobDataMap. In cluster
 * mode, a Redis lock named after the job key decides which node runs it, and a node that fails to
 * get the lock returns at once. A JE_SYS_TASKLOG row is inserted first. The fire time is then
 * checked against the task's exclusion rules, and the run is abandoned on the first match. The job
 * executes either semicolon-separated SQL or a method on a Spring bean found by reflection, and
 * records success or a stack trace. Finally it marks the task ended when Quartz has no next fire
 * time and updates the log row according to the TIMEDTASK_CWRZ flag.
 */
package com.je.task.job;

import com.je.cluster.RedisLock;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.task.vo.TimedTaskParamsVo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class PcTimedTaskJob implements Job {
    private static final Logger logger = LoggerFactory.getLogger(PcTimedTaskJob.class);

    /**
     * Assigned on each clustered execution; it is not used outside execute.
     */
    private RedisLock redisLock;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDetail jobDetail = context.getJobDetail();
        JobDataMap params = jobDetail.getJobDataMap();
        //集群模式下，只有抢占到任务锁的机器才可以使用本机执行任务！
        if (WebUtils.isCluster()) {
            // The lock name joins group and name with an underscore, so group "DEFAULT" and name
            // "task1" give "DEFAULT_task1". Every node firing the same job competes for that one
            // name.
            String uniqueName = String.format("%s_%s", jobDetail.getKey().getGroup(), jobDetail.getKey().getName());
            logger.debug("集群模式，开始抢占{}任务锁！", uniqueName);
            //获取redis客户端
            RedisTemplate redisTemplate = (RedisTemplate) SpringContextHolder.getBean("redisTemplate");
            //创建redis分布式锁客户端
            redisLock = new RedisLock(uniqueName, redisTemplate);
            //尝试获取锁操作
            boolean success = redisLock.lock();
            if (!success) {
                logger.debug("抢占{}任务锁失败！停止执行本机任务！", uniqueName);
                return;
            }
            logger.debug("抢占{}任务锁成功！使用本机执行任务！", uniqueName);
        }
        // Services are looked up from the Spring context because Quartz creates this job itself,
        // not through injection.
        PCDynaServiceTemplate serviceTemplate = (PCDynaServiceTemplate) SpringContextHolder.getBean("PCDynaServiceTemplate");
        PCServiceTemplate pcServiceTemplate = (PCServiceTemplate) SpringContextHolder.getBean("PCServiceTemplateImpl");
        //创建日志
        DynaBean taskLog = new DynaBean("JE_SYS_TASKLOG", false);
        taskLog.set("$PK_CODE$", "JE_SYS_TASKLOG_ID");
        Date fireTime = context.getFireTime();
        taskLog.set("TASKLOG_EXECUTETIME", DateUtils.formatDateTime(context.getFireTime()));
        taskLog.set("TASKLOG_NEXTEXECUTETIME", DateUtils.formatDateTime(context.getNextFireTime()));
        serviceTemplate.buildModelCreateInfo(taskLog);
        // The log row is inserted before the exclusion checks. An excluded run returns before the
        // final update, leaving a row with only the two times set.
        taskLog = serviceTemplate.insert(taskLog);
        //判断现在的时间是否需要排除执行
        List<DynaBean> excludes = new ArrayList<DynaBean>();
        // Exclusion rules are queried only when the map holds JE_SYS_TASKEXCLUDES and its value
        // parses to a number above zero.
        if (params.containsKey("JE_SYS_TASKEXCLUDES") && Integer.parseInt(StringUtil.getDefaultValue(params.get("JE_SYS_TASKEXCLUDES") + "", "0")) > 0) {
            excludes = serviceTemplate.selectList("JE_SYS_TASKEXCLUDES", " AND TASKEXCLUDES_TIMEDTASK_ID='" + params.getString("JE_SYS_TIMEDTASK_ID") + "'");
        }
        for (DynaBean exclude : excludes) {
            String type = exclude.getStr("TASKEXCLUDES_EXCLUDETYPE_CODE");
            // DAYS matches when the comma list contains the fire date in the form
            // DateUtils.formatDate produces.
            if ("DAYS".equals(type)) {
                String days = exclude.getStr("TASKEXCLUDES_VALUES");
                if (StringUtil.isNotEmpty(days) && ArrayUtils.contains(days.split(","), DateUtils.formatDate(fireTime))) {
                    return;
                }
            } else if ("WEEKEND".equals(type)) {
                // Date.getDay counts from Sunday as 0, so 0 and 6 cover Sunday and Saturday.
                Integer day = fireTime.getDay();
                if (day == 0 || day == 6) {
                    return;
                }
            } else if ("FESTIVAL".equals(type)) {
                // The festival variable is a JSON array whose entries hold comma-separated dates
                // under "value". All of them are merged into one set and compared with the
                // formatted fire date.
                String festivalStr = WebUtils.getSysVar("JE_CALENDAR_FESTIVAL");
                Set<String> dates = new HashSet<>();
                if (StringUtil.isNotEmpty(festivalStr)) {
                    JSONArray arrays = JSONArray.fromObject(festivalStr);
                    for (Integer i = 0; i < arrays.size(); i++) {
                        JSONObject festival = arrays.getJSONObject(i);
                        String days = festival.getString("value");
                        if (StringUtil.isNotEmpty(days)) {
                            for (String day : days.split(",")) {
                                dates.add(day);
                            }
                        }
                    }
                }
                if (dates.contains(DateUtils.formatDate(fireTime))) {
                    return;
                }
            } else if ("MONTHS".equals(type)) {
                // Date.getMonth is zero-based, so March gives 2 + 1 = 3; the list must hold "3",
                // not "03".
                Integer month = (fireTime.getMonth() + 1);
                String months = exclude.getStr("TASKEXCLUDES_VALUES");
                if (StringUtil.isNotEmpty(months) && ArrayUtils.contains(months.split(","), month + "")) {
                    return;
                }
            } else if ("HOURS".equals(type)) {
                String hours = exclude.getStr("TASKEXCLUDES_VALUES");
                // HOURS entries are a full date plus hour in "yyyy-MM-dd HH" form, so each one
                // excludes a single hour on a single day.
                if (StringUtil.isNotEmpty(hours) && ArrayUtils.contains(hours.split(","), DateUtils.formatDate(fireTime, "yyyy-MM-dd HH"))) {
                    return;
                }
            } else if ("DAYHOURS".equals(type)) {
                // DAYHOURS compares the bare hour, 0 to 23, without padding, so a 9 o'clock run
                // matches "9" but not "09".
                Integer hour = fireTime.getHours();
                String hours = exclude.getStr("TASKEXCLUDES_VALUES");
                if (StringUtil.isNotEmpty(hours) && ArrayUtils.contains(hours.split(","), hour + "")) {
                    return;
                }
            }
        }
        try {
            // Any strategy other than "SQL", including a missing one, goes down the bean-method
            // path.
            String taskType = params.getString("TIMEDTASK_STRATEGY");
            if ("SQL".equals(taskType)) {
                String sqlStr = params.getString("TIMEDTASK_SQL");
                if (StringUtil.isNotEmpty(sqlStr)) {
                    // Empty pieces are skipped, so "A;B;" runs A and then B. An exception in one
                    // piece jumps to the catch, and the later pieces are not run.
                    String[] sqls = sqlStr.split(";");
                    for (String sql : sqls) {
                        if (StringUtil.isNotEmpty(sql)) {
                            pcServiceTemplate.executeSql(sql);
                        }
                    }
                }
            } else {
                String beanName = params.getString("TIMEDTASK_BEAN");
                String method = params.getString("TIMEDTASK_METHOD");
                Object bean = SpringContextHolder.getBean(beanName);
                // When TIMEDTASK_PARAMS is "1", the method receives a TimedTaskParamsVo; otherwise
                // it is invoked with no arguments.
                if ("1".equals(params.getString("TIMEDTASK_PARAMS"))) {
                    TimedTaskParamsVo paramsVo = new TimedTaskParamsVo();
                    //执行时间
                    paramsVo.setFireTime(fireTime);
                    paramsVo.setTaskId(params.getString("JE_SYS_TIMEDTASK_ID"));
                    paramsVo.setTaskName(params.getString("TIMEDTASK_TASKNAME"));
                    Map<String, String> paramsMap = new HashMap<>();
                    String paramsStr = params.getString("TIMEDTASK_PARAMSVALUE");
                    if (StringUtil.isNotEmpty(paramsStr)) {
                        JSONArray arrays = JSONArray.fromObject(paramsStr);
                        for (Integer i = 0; i < arrays.size(); i++) {
                            JSONObject obj = arrays.getJSONObject(i);
                            // Entries with an empty code are dropped. A repeated code keeps the
                            // value of its last entry, because HashMap.put overwrites.
                            if (StringUtil.isNotEmpty(obj.getString("code"))) {
                                paramsMap.put(obj.getString("code"), obj.getString("value"));
                            }
                        }
                    }
                    paramsVo.setParams(paramsMap);
                    ReflectionUtils.getInstance().invokeMethod(bean, method, new Object[]{paramsVo});
                } else {
                    ReflectionUtils.getInstance().invokeMethod(bean, method);
                }
            }
            taskLog.set("TASKLOG_TIMEDTASK_ID", params.getString("JE_SYS_TIMEDTASK_ID"));
            taskLog.set("TASKLOG_RESULT", "1");
            taskLog.set("TASKLOG_ENDTIME", DateUtils.formatDateTime(new Date()));
        } catch (Exception e) {
            e.printStackTrace();
            taskLog.set("TASKLOG_RESULT", "0");
            taskLog.set("TASKLOG_TIMEDTASK_ID", params.getString("JE_SYS_TIMEDTASK_ID"));
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            String stackTrace = sw.toString();
            // The stack trace's newlines are replaced with HTML breaks and indentation before it
            // is stored.
            taskLog.set("TASKLOG_EXCEPTION", stackTrace.replaceAll("\n", "<br />&nbsp;&nbsp;&nbsp;&nbsp;"));
            taskLog.set("TASKLOG_ENDTIME", DateUtils.formatDateTime(new Date()));
        }
        //如果是最后一条执行记录，就将定时任务标记为已结束
        if (context.getNextFireTime() == null) {
            // A null next fire time means the trigger will not fire again, so the task is flagged
            // ended whether this run succeeded or failed.
            pcServiceTemplate.executeSql("UPDATE JE_SYS_TIMEDTASK SET TIMEDTASK_ENDED='1' WHERE JE_SYS_TIMEDTASK_ID='" + params.getString("JE_SYS_TIMEDTASK_ID") + "'");
        }
        Date endTime = new Date();
        // The duration runs from the scheduled fire time, so it includes any delay before
        // execution started, such as the lock and exclusion steps.
        long hs = endTime.getTime() - fireTime.getTime();
        taskLog.set("TASKLOG_HS", hs);
        // With TIMEDTASK_CWRZ set to "1", only failed runs get their result written back;
        // successful runs keep the inserted row with just the times.
        if ("1".equals(params.get("TIMEDTASK_CWRZ"))) {
            if ("0".equals(taskLog.getStr("TASKLOG_RESULT"))) {
                serviceTemplate.update(taskLog);
            }
        } else {
            serviceTemplate.update(taskLog);
        }
    }
}
