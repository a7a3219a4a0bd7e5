/*
 * Schedules rows of the JE_SYS_TIMEDTASK table as jobs in the default Quartz scheduler and runs
 * their work when fired. Each job and trigger is named by the row's JE_SYS_TIMEDTASK_ID in group
 * DEFAULT, and the whole row is copied into the job data map of a PcTimedTaskJob. addTimedTask
 * turns the row's cycle, count, start and end into a trigger. doLoadTaskJob and the two
 * executeTaskSql overloads feed rows into it, the latter after inserting a new PRO, SQL-strategy
 * row. The callTimedTask overloads remove jobs by the same key, and executeTimedTask runs a row
 * either as a reflective call on a Spring bean or as a series of SQL statements.
 */
package com.je.task.service;

import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.task.job.PcTimedTaskJob;
import com.je.task.vo.TimedTaskParamsVo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 定时作业
 */
@Component("timedTaskManager")
public class TimedTaskManagerImpl implements TimedTaskManager {
    private static final Logger logger = LoggerFactory.getLogger(TimedTaskManagerImpl.class);
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Override
    public void callTimedTask(DynaBean dynaBean) {
        try {
            // The job is looked up by the same row id and DEFAULT group that addTimedTask used;
            // Quartz's deleteJob returns false rather than throwing when no such job exists.
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.deleteJob(new JobKey(dynaBean.getStr("JE_SYS_TIMEDTASK_ID"), "DEFAULT"));
        } catch (SchedulerException e) {
            throw new PlatformException("定时任务取消任务异常!", PlatformExceptionEnum.JE_SYS_TASK_CALL_ERROR, new Object[]{dynaBean}, e);
        }
    }

    /**
     * Cancels every PRO-type task with this code. Backslashes and single quotes are doubled before the code is
     * embedded in the SQL literal. A null code is concatenated as the text null.
     */
    @Override
    public void callTimedTask(String taskCode) {
        //转义反斜杠和单引号,防止拼接SQL注入
        String safeCode = StringUtil.escapeSql(taskCode);
        // The matching rows are read first because their ids are the job keys; each job is
        // unscheduled before the rows themselves are deleted.
        List<DynaBean> tasks = this.serviceTemplate.selectList("JE_SYS_TIMEDTASK", " AND TIMEDTASK_TASKCODE='" + safeCode + "' AND TIMEDTASK_TYPE='PRO'");
        for (DynaBean task : tasks) {
            this.callTimedTask(task);
        }
        this.pcServiceTemplate.executeSql("DELETE FROM JE_SYS_TIMEDTASK WHERE TIMEDTASK_TASKCODE='" + safeCode + "' AND TIMEDTASK_TYPE='PRO'");
    }

    @Override
    public DynaBean addTimedTask(DynaBean dynaBean) {
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            // The job name is the row id, so adding a row whose job is still scheduled makes
            // scheduleJob throw, and that failure reaches the caller wrapped as the
            // PlatformException below.
            JobDetailImpl jobDetail = new JobDetailImpl(dynaBean.getStr("JE_SYS_TIMEDTASK_ID"), "DEFAULT", PcTimedTaskJob.class);
            // Every column of the row goes into the job data map, so the fired job gets the whole
            // task row.
            JobDataMap params = new JobDataMap(dynaBean.getValues());
            jobDetail.setJobDataMap(params);

            String cycle = dynaBean.getStr("TIMEDTASK_CYCLE");
            Integer cycleNum = dynaBean.getInt("TIMEDTASK_CYCLENUMBER");
            Integer executeNum = dynaBean.getInt("TIMEDTASK_EXECUTENUMBER");
            String startTime = dynaBean.getStr("TIMEDTASK_STARTTIME");
            Date start = DateUtils.getDate(startTime, "yyyy-MM-dd HH:mm:ss");

            Boolean foreverExecute = false;
            // Milliseconds per cycle, used only for the catch-up below; MONTH and any unknown
            // cycle leave it at zero. For example, MINUTE with a number of 5 gives 300000.
            Long msec = 0L;
            if ("SECOND".equals(cycle)) {
                msec = Long.valueOf(cycleNum.intValue() * 1000);
            } else if ("MINUTE".equals(cycle)) {
                msec = Long.valueOf(cycleNum.intValue() * 60 * 1000);
            } else if ("HOUR".equals(cycle)) {
                msec = Long.valueOf(cycleNum.intValue() * 60 * 60 * 1000);
            } else if ("DAY".equals(cycle)) {
                msec = Long.valueOf(cycleNum.intValue() * 86400000L);
            } else if ("WEEK".equals(cycle)) {
                msec = Long.valueOf(cycleNum.intValue() * 604800000L);
            }

            // A count of 99999 or more means repeat without limit.
            if (executeNum.intValue() >= 99999) {
                //永远执行
                foreverExecute = true;
            }
            Date now = new Date();
            //如果配置时间在当前时间之前,则修改开始时间在现在的时间以后下一次运行次数
            //月份计算不支持补刷
            if (start.before(now) && !"MONTH".equals(cycle)) {
                Long beforeNum = now.getTime() - start.getTime();//开始执行时间到现在时间的时间差
                Long execute = Long.valueOf(0L);
                // With a zero interval no shift is possible, so addMs ends up zero and start stays
                // where it was.
                if (msec.longValue() == 0) {
                    execute = Long.valueOf(0L);
                } else {
                    execute = Long.valueOf(beforeNum.longValue() / msec.longValue());//计算中间会执行几次
                }
                Long addMs = (execute.longValue() + 1) * msec.longValue();//计算开始时间距离当前时间需要加的毫秒数

                //如果是永远执行的设置,直接将开始时间设置为当前最近一次时间
                if (foreverExecute) {
                    start.setTime(start.getTime() + addMs);
                } else {
                    //已错过执行时,顺延开始时间并扣减剩余执行次数
                    if (execute.longValue() > 0) {
                        start.setTime(start.getTime() + addMs);
                        if (executeNum.intValue() > Integer.parseInt(execute + "") + 1) {
                            executeNum = Integer.valueOf(executeNum.intValue() - Integer.parseInt(execute + "") - 1);
                        } else {
                            executeNum = 1;
                        }
                    }
                }
            }

            // Only the six listed cycles create a builder; any other value leaves it null, so
            // startAt throws and the caller gets the PlatformException below.
            TriggerBuilder builder = null;
            if ("SECOND".equals(cycle)) {
                if (foreverExecute) {
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(cycleNum.intValue()));
                } else {
                    // Quartz takes the total count first and the interval second, so executeNum is
                    // the number of fires, not the number of repeats.
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatSecondlyForTotalCount(executeNum.intValue(), cycleNum.intValue()));
                }
                msec = Long.valueOf(cycleNum.intValue() * 1000);
            } else if ("MINUTE".equals(cycle)) {
                if (foreverExecute) {
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(cycleNum.intValue()));
                } else {
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatMinutelyForTotalCount(executeNum.intValue(), cycleNum.intValue()));
                }
                msec = Long.valueOf(cycleNum.intValue() * 60 * 1000);
            } else if ("HOUR".equals(cycle)) {
                if (foreverExecute) {
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatHourlyForever(cycleNum.intValue()));
                } else {
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatHourlyForTotalCount(executeNum.intValue(), cycleNum.intValue()));
                }
                msec = Long.valueOf(cycleNum.intValue() * 60 * 60 * 1000);
            } else if ("DAY".equals(cycle)) {
                if (foreverExecute) {
                    // Days are expressed as hours, so DAY with a number of 2 repeats every 48
                    // hours.
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatHourlyForever(cycleNum.intValue() * 24));
                } else {
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatHourlyForTotalCount(executeNum.intValue(), cycleNum.intValue() * 24));
                }
                msec = Long.valueOf(cycleNum.intValue() * 60 * 60 * 1000 * 24);
            } else if ("WEEK".equals(cycle)) {
                if (foreverExecute) {
                    // Weeks are also expressed as hours, so WEEK with a number of 1 repeats every
                    // 168 hours.
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatHourlyForever(cycleNum.intValue() * 24 * 7));
                } else {
                    builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(SimpleScheduleBuilder.repeatHourlyForTotalCount(executeNum.intValue(), cycleNum.intValue() * 24 * 7));
                }
                msec = Long.valueOf(cycleNum.intValue() * 60 * 60 * 1000 * 24 * 7);
            } else if ("MONTH".equals(cycle)) {
                //按月间隔执行
                builder = TriggerBuilder.newTrigger().withIdentity(dynaBean.getStr("JE_SYS_TIMEDTASK_ID")).withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule().withIntervalInMonths(cycleNum.intValue()));
                //计算月份下一个时间起点
                Date nowTime = new Date();
                // A past start keeps the configured day and time but moves to the current year and
                // month. If that moment has already passed, it moves one month on. For example, day
                // 15 when today is day 20 becomes day 15 of next month.
                if (start.before(nowTime)) {
                    start.setYear(nowTime.getYear());
                    start.setMonth(nowTime.getMonth());
                    if(start.getTime()<=nowTime.getTime()){
                        // A month index of 12 is normalized by Date into January of the following
                        // year.
                        start.setMonth(start.getMonth() + 1);
                    }
                }
            }

            //设置开始启动时间
            builder = builder.startAt(start);
            //设置结束时间
            String endTimeStr = dynaBean.getStr("TIMEDTASK_ENDTIME");
            // If the start, after any shift, lies after the end, the task is logged and null is
            // returned without scheduling anything. The row stays unended, so the next
            // doLoadTaskJob tries it again.
            if (StringUtil.isNotEmpty(endTimeStr)) {
                Date endTime = DateUtils.getDate(endTimeStr, "yyyy-MM-dd HH:mm:ss");
                if (start.after(endTime)) {
                    logger.error("定时任务{}的开始时间{}不能晚于结束时间{}！", dynaBean.getStr("TIMEDTASK_TASKNAME"), start, endTime);
                    return null;
                }
                // TriggerBuilder changes itself and returns itself, so the end is applied even
                // though the returned value is not reassigned.
                builder.endAt(endTime);
            }

            //触发注册
            Trigger trigger = builder.build();
            // Registration is done before start so the trigger is already present when the default
            // scheduler begins running; start is called on every add.
            scheduler.scheduleJob(jobDetail, trigger);
            scheduler.start();

            //已经过期的定时任务没有下次触发时间,需要标记下已经结束
            if (trigger.getNextFireTime() != null) {
                return dynaBean;
            }
            dynaBean.set("TIMEDTASK_ENDED", "1");
            return this.serviceTemplate.update(dynaBean);
        } catch (Exception e) {
            // This catch also covers date parsing and a missing cycle number or count, so every
            // failure reaches callers as this one exception type.
            throw new PlatformException("定时任务添加任务异常!", PlatformExceptionEnum.JE_SYS_TASK_ADD_ERROR, new Object[]{dynaBean}, e);
        }
    }

    @Override
    public void executeTimedTask(DynaBean dynaBean) {
        // Only the METHOD and SQL strategies do anything; a row with any other strategy returns
        // without effect.
        if ("METHOD".equals(dynaBean.getStr("TIMEDTASK_STRATEGY"))) {
            String beanName = dynaBean.getStr("TIMEDTASK_BEAN");
            String method = dynaBean.getStr("TIMEDTASK_METHOD");
            if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(method)) {
                Object bean = SpringContextHolder.getBean(beanName);
                // With the flag set to 1, the method receives a single TimedTaskParamsVo argument;
                // otherwise it is called with no arguments.
                if ("1".equals(dynaBean.getStr("TIMEDTASK_PARAMS"))) {
                    TimedTaskParamsVo paramsVo = new TimedTaskParamsVo();
                    paramsVo.setFireTime(new Date());
                    paramsVo.setTaskId(dynaBean.getStr("JE_SYS_TIMEDTASK_ID"));
                    paramsVo.setTaskName(dynaBean.getStr("TIMEDTASK_TASKNAME"));
                    Map<String, String> paramsMap = new HashMap<>();
                    String paramsStr = dynaBean.getStr("TIMEDTASK_PARAMSVALUE");
                    if (StringUtil.isNotEmpty(paramsStr)) {
                        // The value is a JSON array of objects with code and value. Entries with
                        // an empty code are skipped, and for a repeated code the later value
                        // replaces the earlier one in the map.
                        JSONArray arrays = JSONArray.fromObject(paramsStr);
                        for (Integer i = 0; i < arrays.size(); i++) {
                            JSONObject obj = arrays.getJSONObject(i);
                            if (StringUtil.isNotEmpty(obj.getString("code"))) {
                                paramsMap.put(obj.getString("code"), obj.getString("value"));
                            }
                        }
                    }
                    paramsVo.setParams(paramsMap);
                    ReflectionUtils.getInstance().invokeMethod(bean, method, new Object[]{paramsVo});
                } else {
                    ReflectionUtils.getInstance().invokeMethod(bean, method, null);
                }

            } else {
                // A METHOD task that lacks either a bean name or a method name fails at fire time
                // rather than being skipped.
                throw new PlatformException("定时任务执行自定义方法任务异常!", PlatformExceptionEnum.JE_SYS_TASK_EXECUTE_ERROR, new Object[]{dynaBean});
            }
        } else if ("SQL".equals(dynaBean.getStr("TIMEDTASK_STRATEGY"))) {
            if (StringUtil.isNotEmpty(dynaBean.getStr("TIMEDTASK_SQL"))) {
                String sqlStr = dynaBean.getStr("TIMEDTASK_SQL", "");
                if (StringUtil.isNotEmpty(sqlStr)) {
                    // Statements are split on semicolons and run one by one. The first failure
                    // stops the rest and is rethrown with that statement attached, while the
                    // statements before it have already run.
                    String[] sqls = sqlStr.split(";");
                    for (String sql : sqls) {
                        if (StringUtil.isNotEmpty(sql)) {
                            try {
                                this.pcServiceTemplate.executeSql(sql);
                            } catch (Exception e) {
                                throw new PlatformException("定时任务执行SQL任务异常!", PlatformExceptionEnum.JE_SYS_TASK_EXECUTE_ERROR, new Object[]{sql, dynaBean}, e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void executeTaskSql(String taskName, String taskCode, String startTime, List<String> sqls, String endTime, String zhouType, Integer zhouNum, Integer execute) {
        // The new row is a PRO-type, SQL-strategy task, which makes it one that callTimedTask with
        // a task code can cancel and delete again.
        DynaBean task = new DynaBean("JE_SYS_TIMEDTASK", false);
        task.set("$PK_CODE$", "JE_SYS_TIMEDTASK_ID");
        task.set("TIMEDTASK_TASKNAME", taskName);
        task.set("TIMEDTASK_TASKCODE", taskCode);
        task.set("TIMEDTASK_STARTTIME", startTime);
        task.set("TIMEDTASK_ENDTIME", endTime);
        task.set("TIMEDTASK_CYCLE", zhouType);
        task.set("TIMEDTASK_CYCLENUMBER", zhouNum);
        task.set("TIMEDTASK_EXECUTENUMBER", execute);
        task.set("TIMEDTASK_ENABLED", "1");
        task.set("TIMEDTASK_ENDED", "0");
        task.set("TIMEDTASK_TYPE", "PRO");
        task.set("TIMEDTASK_STRATEGY", "SQL");
        StringBuffer sqlStr = new StringBuffer();
        for (String sql : sqls) {
            // Each statement ends with a semicolon so that executeTimedTask can split them apart
            // again.
            sqlStr.append(sql + ";\n");
        }
        task.set("TIMEDTASK_SQL", sqlStr.toString());
        this.serviceTemplate.buildModelCreateInfo(task);
        // Without a start time the row is neither inserted nor scheduled, so the call has no
        // effect. The result of addTimedTask is not checked, so a task rejected for starting after
        // its end stays as an inserted row.
        if (StringUtil.isNotEmpty(startTime)) {
            task = this.serviceTemplate.insert(task);
            this.addTimedTask(task);
        }
    }

    @Override
    public void executeTaskSql(String taskName, String taskCode, String startTime, List<String> sqls) {
        DynaBean task = new DynaBean("JE_SYS_TIMEDTASK", false);
        task.set("$PK_CODE$", "JE_SYS_TIMEDTASK_ID");
        task.set("TIMEDTASK_TASKNAME", taskName);
        task.set("TIMEDTASK_TASKCODE", taskCode);
        task.set("TIMEDTASK_STARTTIME", startTime);
        task.set("TIMEDTASK_ENDTIME", "");
        task.set("TIMEDTASK_CYCLE", "MINUTE");
        // A one-minute cycle with a count of 1 fires once. For a past start, such as start 10:00
        // and now 10:03, execute is 3, start moves to 10:04, and the count stays 1.
        task.set("TIMEDTASK_CYCLENUMBER", "1");
        task.set("TIMEDTASK_EXECUTENUMBER", 1);
        task.set("TIMEDTASK_ENABLED", "1");
        task.set("TIMEDTASK_ENDED", "0");
        task.set("TIMEDTASK_TYPE", "PRO");
        task.set("TIMEDTASK_STRATEGY", "SQL");
        StringBuffer sqlStr = new StringBuffer();
        for (String sql : sqls) {
            sqlStr.append(sql + ";\n");
        }
        task.set("TIMEDTASK_SQL", sqlStr.toString());
        this.serviceTemplate.buildModelCreateInfo(task);
        if (StringUtil.isNotEmpty(startTime)) {
            task = this.serviceTemplate.insert(task);
            this.addTimedTask(task);
        }
    }

    /**
     * A task that can't be scheduled (a row stored by a save whose scheduling failed) is logged and skipped, so the
     * other tasks and the start that calls this load on.
     */
    @Override
    public void doLoadTaskJob() {
        //加载系统所有启动的定时任务
        List<DynaBean> tasks = this.serviceTemplate.selectList("JE_SYS_TIMEDTASK", " AND TIMEDTASK_ENDED='0' AND TIMEDTASK_ENABLED='1'");
        for (DynaBean task : tasks) {
            try {
                // addTimedTask wraps all of its failures in PlatformException, so this catch is
                // enough to keep one row's failure from stopping the loop.
                this.addTimedTask(task);
            } catch (PlatformException e) {
                logger.error("定时任务{}加载失败！", task.getStr("TIMEDTASK_TASKNAME"), e);
            }
        }
    }
}
