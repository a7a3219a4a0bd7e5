package com.je.task.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.task.service.TimedTaskManager;
import com.je.test.ContextTest;

/**
 * Timed tasks through /je/sys/timedTask: a task saved as started runs on its cycle (its log rows) until it is
 * stopped, one runs once by hand, a wrong cycle gives the code's error, and the start-up loader
 * (TimedTaskManager.doLoadTaskJob, which SysContextListener calls) schedules the started tasks again.
 * Every task the test saves is stopped and its job removed afterwards.
 */
public class TimedTaskControllerTest extends ContextTest {

    private static final String URL = "/je/sys/timedTask/";
    private static final String CODE = "JE_TEST_I11_TASK";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private TimedTaskManager timedTaskManager;

    private final List<String> taskIds = new ArrayList<String>();
    private Scheduler scheduler;
    private String token;

    @Before
    public void logIn() throws Exception {
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        token = adminToken();
    }

    @After
    public void stopTasks() throws Exception {
        pcServiceTemplate.executeSql("UPDATE JE_SYS_TIMEDTASK SET TIMEDTASK_ENABLED='0' WHERE TIMEDTASK_TASKCODE=?", new Object[]{CODE});
        for (String id : taskIds) {
            scheduler.deleteJob(new JobKey(id, "DEFAULT"));
        }
    }

    @Test
    public void doSaveRunsTheTaskUntilDoUpdateStopsIt() throws Exception {
        JSONObject saved = answer(task(post(URL + "doSave"), "SECOND", "1"));
        assertTrue(saved.getBooleanValue("success"));
        String id = saved.getJSONObject("obj").getString("JE_SYS_TIMEDTASK_ID");
        taskIds.add(id);
        assertTrue(scheduler.checkExists(new JobKey(id, "DEFAULT")));
        long deadline = System.currentTimeMillis() + 10000;
        while (logCount(id) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue("the task ran and wrote its log", logCount(id) > 0);

        JSONObject stopped = answer(task(post(URL + "doUpdate"), "SECOND", "0").param("JE_SYS_TIMEDTASK_ID", id));
        assertEquals("0", stopped.getJSONObject("obj").getString("TIMEDTASK_ENABLED"));
        assertFalse(scheduler.checkExists(new JobKey(id, "DEFAULT")));
    }

    @Test
    public void executeJobRunsTheTaskOnceByHand() throws Exception {
        DynaBean target = insertTask("0");
        JSONObject ran = answer(post(URL + "executeJob").param("tokenId", token).param("tableCode", "JE_SYS_TIMEDTASK")
                .param("TIMEDTASK_STRATEGY", "SQL")
                .param("TIMEDTASK_SQL", "UPDATE JE_SYS_TIMEDTASK SET TIMEDTASK_TASKNAME='ran by hand' WHERE JE_SYS_TIMEDTASK_ID='"
                        + target.getStr("JE_SYS_TIMEDTASK_ID") + "';"));
        assertEquals("执行成功!", ran.getString("obj"));
        assertEquals("ran by hand", serviceTemplate.selectOneByPk("JE_SYS_TIMEDTASK", target.getStr("JE_SYS_TIMEDTASK_ID")).getStr("TIMEDTASK_TASKNAME"));

        assertError("定时任务执行自定义方法任务异常!", post(URL + "executeJob").param("tokenId", token)
                .param("tableCode", "JE_SYS_TIMEDTASK").param("TIMEDTASK_STRATEGY", "METHOD").param("TIMEDTASK_METHOD", "doLoadSysDocVariables"));
    }

    @Test
    public void doSaveWithAnUnknownCycleGivesTheCodesError() throws Exception {
        assertError("定时任务添加任务异常!", task(post(URL + "doSave"), "FORTNIGHT", "1"));
    }

    @Test
    public void doLoadTaskJobSchedulesTheStartedTasksAgain() throws Exception {
        // a started row whose scheduling fails (an unknown cycle, as a refused save leaves it) doesn't stop the others
        DynaBean unknownCycle = insertTask("1");
        unknownCycle.set("TIMEDTASK_CYCLE", "FORTNIGHT");
        serviceTemplate.update(unknownCycle);
        DynaBean started = insertTask("1");
        DynaBean stopped = insertTask("0");
        timedTaskManager.doLoadTaskJob();
        assertTrue(scheduler.checkExists(new JobKey(started.getStr("JE_SYS_TIMEDTASK_ID"), "DEFAULT")));
        assertFalse(scheduler.checkExists(new JobKey(stopped.getStr("JE_SYS_TIMEDTASK_ID"), "DEFAULT")));
    }

    @Test
    public void doLoadTaskJobTakesTheMissedRunsOffTheRemainingRuns() throws Exception {
        // hourly, 5 runs, started 150 minutes ago: the runs at -150, -90 and -30 minutes are gone, 2 remain (1 repeat)
        SimpleTrigger trigger = (SimpleTrigger) loadedTrigger("HOUR", new Date(System.currentTimeMillis() - 150 * 60000L));
        assertEquals(1, trigger.getRepeatCount());
    }

    @Test
    public void doLoadTaskJobMovesAMonthlyTaskStartedYearsAgoToItsNextDayThisYear() throws Exception {
        Calendar twoYearsAgo = Calendar.getInstance();
        twoYearsAgo.add(Calendar.YEAR, -2);
        Date start = loadedTrigger("MONTH", twoYearsAgo.getTime()).getStartTime();
        assertTrue(start.toString(), start.after(new Date()) && start.getTime() < System.currentTimeMillis() + 32 * 86400000L);
    }

    /** the trigger doLoadTaskJob gives a started task of 5 runs, one cycle apart, from the start */
    private Trigger loadedTrigger(String cycle, Date start) throws Exception {
        DynaBean task = insertTask("1");
        task.set("TIMEDTASK_CYCLE", cycle);
        task.set("TIMEDTASK_EXECUTENUMBER", "5");
        task.set("TIMEDTASK_STARTTIME", DateUtils.formatDateTime(start));
        serviceTemplate.update(task);
        timedTaskManager.doLoadTaskJob();
        return scheduler.getTrigger(new TriggerKey(task.getStr("JE_SYS_TIMEDTASK_ID")));
    }

    /** the form of a task that calls a bean method of this program every second since an hour ago, started or not */
    private MockHttpServletRequestBuilder task(MockHttpServletRequestBuilder request, String cycle, String enabled) {
        return request.param("tokenId", token).param("tableCode", "JE_SYS_TIMEDTASK")
                .param("TIMEDTASK_TASKNAME", "test task").param("TIMEDTASK_TASKCODE", CODE)
                .param("TIMEDTASK_CYCLE", cycle).param("TIMEDTASK_CYCLENUMBER", "1").param("TIMEDTASK_EXECUTENUMBER", "99999")
                .param("TIMEDTASK_STARTTIME", DateUtils.formatDateTime(new Date(System.currentTimeMillis() - 3600000L)))
                .param("TIMEDTASK_ENABLED", enabled).param("TIMEDTASK_ENDED", "0").param("TIMEDTASK_STRATEGY", "METHOD")
                .param("TIMEDTASK_BEAN", "sysConfigManager").param("TIMEDTASK_METHOD", "doLoadSysDocVariables").param("TIMEDTASK_PARAMS", "0");
    }

    /** a task row of one hourly run an hour from now, started or not */
    private DynaBean insertTask(String enabled) {
        DynaBean task = new DynaBean("JE_SYS_TIMEDTASK", true);
        task.set("JE_SYS_TIMEDTASK_ID", JEUUID.uuid());
        task.set("TIMEDTASK_TASKNAME", "test task");
        task.set("TIMEDTASK_TASKCODE", CODE);
        task.set("TIMEDTASK_CYCLE", "HOUR");
        task.set("TIMEDTASK_CYCLENUMBER", "1");
        task.set("TIMEDTASK_EXECUTENUMBER", "1");
        task.set("TIMEDTASK_STARTTIME", DateUtils.formatDateTime(new Date(System.currentTimeMillis() + 3600000L)));
        task.set("TIMEDTASK_ENABLED", enabled);
        task.set("TIMEDTASK_ENDED", "0");
        task.set("TIMEDTASK_STRATEGY", "SQL");
        task.set("TIMEDTASK_SQL", "SELECT 1");
        taskIds.add(task.getStr("JE_SYS_TIMEDTASK_ID"));
        return serviceTemplate.insert(task);
    }

    private long logCount(String taskId) {
        return serviceTemplate.selectCount("JE_SYS_TASKLOG", " AND TASKLOG_TIMEDTASK_ID=? AND TASKLOG_RESULT='1'", taskId);
    }

    private void assertError(String message, MockHttpServletRequestBuilder request) {
        try {
            mvc.perform(request);
            fail("expected: " + message);
        } catch (Exception e) {
            assertTrue(ExceptionUtils.getStackTrace(e), ExceptionUtils.getStackTrace(e).contains(message));
        }
    }
}
