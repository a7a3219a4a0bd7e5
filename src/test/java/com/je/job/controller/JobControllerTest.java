/*
 * Tests the personal-job endpoints with the admin and two users. addJobDesign must create a task
 * titled with the unique marker, one job whose JOB_WLQRWS starts at the assignee count, and one
 * calendar entry per assignee. The first test has user A load today's jobs, then receive, finish
 * and star the job. It checks the counters on the job, the detail row and the task, then deletes
 * the task. The second test resaves a once task with its id and expects the old task's job,
 * details and calendar entries to be gone.
 */
package com.je.job.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.bean.DynaBean;
import com.je.test.TwoUsersTest;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Personal jobs (/je/job/job): a one-time task handed to two users, counted by day, received, finished, starred, removed.
 */
public class JobControllerTest extends TwoUsersTest {

    private static final String URL = "/je/job/job/";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Detail rows are found through the JE_SYS_JOB rows of each marked task, so they are deleted
     * before the task rows that those lookups start from.
     */
    @After
    public void removeRows() {
        for (DynaBean task : serviceTemplate.selectList("JE_SYS_TASK", " AND TASK_BT=?", new Object[]{marker}, null)) {
            pcServiceTemplate.executeSql("DELETE FROM JE_SYS_JOBMX WHERE JE_SYS_JOB_ID IN (SELECT JE_SYS_JOB_ID FROM JE_SYS_JOB WHERE JE_SYS_TASK_ID=?)",
                    new Object[]{task.getStr("JE_SYS_TASK_ID")});
        }
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_TASK WHERE TASK_BT=?", new Object[]{marker});
        // User messages addressed to either test user are also removed.
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID IN (?,?)", new Object[]{userA, userB});
    }

    @Test
    public void taskHandedToTwoUsersIsReceivedFinishedAndRemoved() throws Exception {
        // The start time is today at 09:00 so the job shows in the today view, and the due time
        // lies in the far future.
        String today = DateUtils.formatDate(new Date());
        answer(post(URL + "addJobDesign").param("tokenId", adminToken()).param("TASK_BT", marker).param("TASK_TASKFS_CODE", "once")
                .param("TASK_TXFS_CODE", "04").param("TASK_RWKSSJ", today + " 09:00:00").param("TASK_YQWCSJ", "2099-01-01 18:00:00")
                .param("TASK_ZPRID", userA + "," + userB).param("TASK_ZPRNAME", "甲,乙"));
        DynaBean task = serviceTemplate.selectOne("JE_SYS_TASK", " AND TASK_BT=?", new Object[]{marker});
        DynaBean job = serviceTemplate.selectOne("JE_SYS_JOB", " AND JE_SYS_TASK_ID=?", new Object[]{task.getStr("JE_SYS_TASK_ID")});
        // Two assignees give JOB_WLQRWS 2 and two calendar rows for the task.
        assertEquals(2, job.getInt("JOB_WLQRWS"));
        assertEquals(2L, serviceTemplate.selectCount("JE_SYS_CALENDAR", " AND CALENDAR_BUSI_PKVALUE=?", task.getStr("JE_SYS_TASK_ID")));

        String tokenA = login(userA);
        JSONObject loaded = answer(post(URL + "load").param("tokenId", tokenA).param("tableCode", "JE_SYS_JOB_V")
                .param("whereSql", " AND SY_CREATEUSERID='" + userA + "'").param("type", "today").param("start", "0").param("limit", "10"));
        // For user A the today count, the total and the task count are each 1.
        assertEquals(1, loaded.getIntValue("todayCount"));
        assertEquals(1, loaded.getIntValue("totalCount"));
        assertEquals(1, loaded.getIntValue("taskCount"));

        String[] ids = {"JE_SYS_TASK_ID", task.getStr("JE_SYS_TASK_ID"), "JE_SYS_JOB_ID", job.getStr("JE_SYS_JOB_ID")};
        // The three actions run in this order with the same ids. Afterwards JOB_WLQRWS drops from
        // 2 to 1 and JOB_YWCRS is 1 on both job and task. A's detail row also has JOBMX_SFWCRW and
        // JOBMX_JX set to 1.
        for (String action : new String[]{"receiveTask", "finishTask", "addStar"}) {
            answer(post(URL + action).param("tokenId", tokenA).param(ids[0], ids[1]).param(ids[2], ids[3]).param("TASK_TASKFS_CODE", "once")
                    .param("JOB_RWFQRID", "admin").param("JOBMX_FEEDBACK", "done"));
        }
        job = serviceTemplate.selectOneByPk("JE_SYS_JOB", job.getStr("JE_SYS_JOB_ID"));
        assertEquals(1, job.getInt("JOB_WLQRWS"));
        assertEquals(1, job.getInt("JOB_YWCRS"));
        DynaBean detail = serviceTemplate.selectOne("JE_SYS_JOBMX", " AND JE_SYS_JOB_ID=? AND SY_CREATEUSERID=?", new Object[]{ids[3], userA});
        assertEquals("1", detail.getStr("JOBMX_SFWCRW"));
        assertEquals("1", detail.getStr("JOBMX_JX"));
        assertEquals(1, serviceTemplate.selectOneByPk("JE_SYS_TASK", ids[1]).getInt("JOB_YWCRS"));

        // Deleting the once task as user A must remove its job and its calendar entries.
        answer(post(URL + "deleteTask").param("tokenId", tokenA).param(ids[0], ids[1]).param("TASK_TASKFS_CODE", "once"));
        assertEquals(0L, serviceTemplate.selectCount("JE_SYS_JOB", " AND JE_SYS_TASK_ID=?", ids[1]));
        assertEquals(0L, serviceTemplate.selectCount("JE_SYS_CALENDAR", " AND CALENDAR_BUSI_PKVALUE=?", ids[1]));
    }

    @Test
    public void resavingOnceTaskRemovesTheOldTasksJobsAndCalendar() throws Exception {
        String token = adminToken();
        // The request builder is kept so the same save can be posted again with the task id added.
        MockHttpServletRequestBuilder save = post(URL + "addJobDesign").param("tokenId", token).param("TASK_BT", marker)
                .param("TASK_TASKFS_CODE", "once").param("TASK_TXFS_CODE", "04").param("TASK_RWKSSJ", DateUtils.formatDate(new Date()) + " 09:00:00")
                .param("TASK_ZPRID", userA).param("TASK_ZPRNAME", "甲");
        answer(save);
        String oldTask = serviceTemplate.selectOne("JE_SYS_TASK", " AND TASK_BT=?", new Object[]{marker}).getStr("JE_SYS_TASK_ID");
        String oldJob = serviceTemplate.selectOne("JE_SYS_JOB", " AND JE_SYS_TASK_ID=?", new Object[]{oldTask}).getStr("JE_SYS_JOB_ID");
        // Resaving with the old JE_SYS_TASK_ID replaces that task: its job, details and calendar
        // entries must be gone, and A still sees exactly one job.
        answer(save.param("JE_SYS_TASK_ID", oldTask));
        assertEquals(0L, serviceTemplate.selectCount("JE_SYS_JOB", " AND JE_SYS_TASK_ID=?", oldTask));
        assertEquals(0L, serviceTemplate.selectCount("JE_SYS_JOBMX", " AND JE_SYS_JOB_ID=?", oldJob));
        assertEquals(0L, serviceTemplate.selectCount("JE_SYS_CALENDAR", " AND CALENDAR_BUSI_PKVALUE=?", oldTask));
        assertEquals(1, answer(post(URL + "load").param("tokenId", login(userA)).param("tableCode", "JE_SYS_JOB_V")
                .param("whereSql", " AND SY_CREATEUSERID='" + userA + "'").param("start", "0").param("limit", "10")).getIntValue("totalCount"));

        // The replacement task is deleted through the endpoint, since cleanup removes task rows by
        // SQL only.
        String newTask = serviceTemplate.selectOne("JE_SYS_TASK", " AND TASK_BT=?", new Object[]{marker}).getStr("JE_SYS_TASK_ID");
        answer(post(URL + "deleteTask").param("tokenId", token).param("JE_SYS_TASK_ID", newTask).param("TASK_TASKFS_CODE", "once"));
    }
}
