/*
 * Drives a deployed test process through the task-info HTTP endpoints as admin and user B, and
 * checks each step both in the JSON answers and directly in the tables behind them: the record's
 * SY_ columns, JE_CORE_PROMPTLOG and the engine's JBPM4_ tables. Each test deploys its own
 * process, creates a fresh record and starts it as admin, and most then submit it to B's 审核 node
 * before taking one path. The paths are a full run with delegation and countersign, reject,
 * rollback, withdraw, returnback, a handler-chosen decision, fork and join, refused claims, and
 * suspend, activate, end and recall. Every assert reads what the earlier submits left, so the
 * steps inside a test must keep their order.
 */
package com.je.wf.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.wf.WfTest;

/**
 * A process run through /je/jbpm/taskInfo as the task forms post it, by the administrator and a
 * second user B, on a record of JE_CORE_UPHISTORY; with the engine's branches the run rests on.
 */
public class TaskInfoControllerTest extends WfTest {

    /**
     * Asks getCurrentTask for the user's first page of up to 10 rows; the tests read
     * preapprovCount from the PI_PREAPPROV list and ownerCount from the PI_OWNER list.
     */
    private JSONObject pending(String token, String queryType) throws Exception {
        return answer(as(token, "/je/jbpm/taskInfo/getCurrentTask", "queryType", queryType, "start", "0", "limit", "10"));
    }

    /**
     * One record from start to end: admin fills in 填写 and sends it to B's 审核, B delegates it back,
     * admin sends it to a countersign of both, and the two passes end the process.
     */
    @Test
    public void processRun() throws Exception {
        String pdid = deployProcess();
        String record = newRecord("请假三天");
        // openTasks maps each open task name to its assignee ids, so a singleton map means exactly
        // one open task.
        assertEquals("填写", start(admin, pdid, record).getString("taskName"));
        assertEquals(Collections.singletonMap("填写", (Object) "admin"), openTasks(record));
        submitToB(admin, pdid, record);

        // After the submit, B has exactly one pending row, this record's 审核, while admin has
        // nothing to approve but one entry in the PI_OWNER list.
        JSONObject pendingB = pending(tokenB, "PI_PREAPPROV");
        assertEquals(1, pendingB.getIntValue("preapprovCount"));
        assertEquals(record, pendingB.getJSONArray("rows").getJSONObject(0).getString("pkValue"));
        assertEquals("审核", pendingB.getJSONArray("rows").getJSONObject(0).getString("taskName"));
        assertEquals(0, pending(admin, "PI_PREAPPROV").getIntValue("preapprovCount"));
        assertEquals(1, pending(admin, "PI_OWNER").getIntValue("ownerCount"));

        // SY_PIID ties the record to its process instance; doPrompt and the JBPM4_HIST_PROCINST
        // checks below are keyed by it.
        String piid = (String) record(record).get("SY_PIID");
        // Urges B with prompt type DWR; the success text comes back in obj, and exactly one
        // JE_CORE_PROMPTLOG row is written for this piid.
        JSONObject urged = answer(as(admin, "/je/jbpm/taskInfo/doPrompt", "pdid", pdid, "piid", piid, "promptType", "DWR",
                "promptContext", "请尽快审核", "userIds", userB, "userNames", "用户B"));
        assertEquals("催办成功!", urged.getString("obj"));
        assertEquals(1, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JE_CORE_PROMPTLOG WHERE PROMPTLOG_PIID=?", Integer.class, piid));

        // B delegates the task to the administrator, who sends it on to a countersign of both
        submit(tokenB, pdid, record, "to_entrust", "assigeeId", "admin", "assigeeName", "管理员");
        // Delegation does not move the node: the same 审核 task is now assigned to admin.
        assertEquals(Collections.singletonMap("审核", (Object) "admin"), openTasks(record));
        // Both users go into countersignUserIds as one comma-joined list, so the single 会签 task
        // reports the assignee "admin,<B>".
        String countersign = "{\"会签\":{\"countersignType\":\"PROPORTION_YES\",\"countersignProportion\":1,\"countersignUserIds\":\"admin," + userB
                + "\",\"countersignUserNames\":\"管理员,用户B\",\"countersignOrder\":false}}";
        // The assignee id "countersign" together with countersignInfos sends the task along
        // tran_sign to 会签.
        submit(admin, pdid, record, "to_submit", "targerTaskName", "会签", "targerTransition", "tran_sign", "assigeeId", "countersign",
                "assigeeName", "会签", "countersignInfos", countersign);
        assertEquals(Collections.singletonMap("会签", (Object) ("admin," + userB)), openTasks(record));
        // With proportion 1 and both users listed, admin's pass leaves the process WAIT and only
        // B's pass ends it.
        assertEquals("WAIT", submit(admin, pdid, record, "to_pass").getString("audFlag"));
        assertEquals("ENDED", submit(tokenB, pdid, record, "to_pass").getString("audFlag"));

        // The end is written back onto the record: status ENDED, current task 已结束, and both
        // approvers in SY_APPROVEDUSERS.
        Map<String, Object> ended = record(record);
        assertEquals("ENDED", ended.get("SY_AUDFLAG"));
        assertEquals("已结束", ended.get("SY_CURRENTTASK"));
        assertEquals("admin," + userB, ended.get("SY_APPROVEDUSERS"));
        assertTrue(openTasks(record).isEmpty());
        assertEquals("ended", jdbcTemplate.queryForObject("SELECT STATE_ FROM JBPM4_HIST_PROCINST WHERE ID_=?", String.class, piid));

        // The history comes back as a JSON array with one entry per step; each entry is flattened
        // to "node:transCode:assignee " with a trailing space, for one string compare.
        JSONArray history = JSON.parseArray(body(as(admin, "/je/jbpm/processInfo/loadProcessHistory", "tableCode", TABLE, "pkValue", record)));
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < history.size(); i++) {
            JSONObject step = history.getJSONObject(i);
            steps.append(step.getString("nodeName")).append(':').append(step.getString("transCode")).append(':').append(step.getString("assignee")).append(' ');
        }
        // There are four steps; B's display name carries the key suffix, and the countersign step
        // joins both assignees with <br/>.
        assertEquals("填写:to_submit:管理员 审核:to_entrust:用户B" + key + " 审核:to_submit:管理员 会签:to_submit:管理员<br/>用户B" + key + " ", steps.toString());
        // Entry 1 is B's delegation, whose comment is the submit type plus 意见. Entry 3 is the
        // countersign step, so its comment is only checked with contains.
        assertEquals("to_entrust意见", history.getJSONObject(1).getString("comments"));
        assertTrue(history.getJSONObject(3).getString("comments").contains("to_pass意见"));
    }

    /**
     * The three ways back to 填写 are tried one after another on one record, each time after a fresh
     * submit to B.
     */
    @Test
    public void returnRejectAndWithdrawSendTheTaskBack() throws Exception {
        String pdid = deployProcess();
        String record = newRecord("退回");
        start(admin, pdid, record);
        submitToB(admin, pdid, record);
        // reject: to the node set for it (填写), through the relay task, to whoever did it
        assertEquals("填写", submit(tokenB, pdid, record, "to_reject").getString("taskName"));
        assertEquals(Collections.singletonMap("填写", (Object) "admin"), openTasks(record));
        submitToB(admin, pdid, record);
        // return (rollback): along the transition the workflow builds back to the node before
        assertEquals("填写", submit(tokenB, pdid, record, "to_rollback").getString("taskName"));
        assertEquals(Collections.singletonMap("填写", (Object) "admin"), openTasks(record));
        // After the rollback the record names B as the last user who handled it.
        assertEquals(userB, record(record).get("SY_LASTFLOWUSERID"));
        submitToB(admin, pdid, record);
        // withdraw: the submitter takes the task back before B has done it
        assertEquals("填写", submit(admin, pdid, record, "to_withdraw").getString("taskName"));
        // Withdrawing leaves the process running, so the record stays WAIT.
        assertEquals("WAIT", record(record).get("SY_AUDFLAG"));
        // passed lists node:transition in order. Reject passes through the relay
        // ENTRUST_TRANSMIT_TASK via to_填写, and the final 填写 with no transition is the task still
        // open.
        assertEquals(Arrays.asList("填写:to_submit", "审核:to_reject", "ENTRUST_TRANSMIT_TASK:to_填写", "填写:to_submit", "审核:to_rollback",
                "填写:to_submit", "审核:to_withdraw", "填写:"), passed(record));
    }

    @Test
    public void returnbackSendsTheTaskToTheFirstNodeOfTheStarter() throws Exception {
        // String.replace inserts a to_returnback transition to ENTRUST_TRANSMIT_TASK in front of
        // every to_reject transition of the standard definition.
        String pdid = deployProcess(taskJson(), jpdl().replace("<transition name=\"to_reject\"",
                "<transition name=\"to_returnback\" to=\"ENTRUST_TRANSMIT_TASK\"/><transition name=\"to_reject\""));
        String record = newRecord("退回第一节点");
        start(admin, pdid, record);
        submitToB(admin, pdid, record);
        submit(tokenB, pdid, record, "to_returnback");
        assertEquals(Collections.singletonMap("填写", (Object) "admin"), openTasks(record));
    }

    @Test
    public void decisionByHandlerTakesTheChosenTransition() throws Exception {
        String pdid = deployProcess();
        String record = newRecord("直接通过");
        start(admin, pdid, record);
        submitToB(admin, pdid, record);
        // B picks the end node 结束 by tran_pass; the history shows the decision 审核_decision taking
        // it, and the engine records 结束 as the end activity.
        JSONObject done = submit(tokenB, pdid, record, "to_submit", "targerTaskName", "结束", "targerTransition", "tran_pass");
        assertEquals("ENDED", done.getString("audFlag"));
        assertEquals(Arrays.asList("填写:to_submit", "审核:to_submit", "审核_decision:tran_pass"), passed(record));
        assertEquals("结束", jdbcTemplate.queryForObject("SELECT ENDACTIVITY_ FROM JBPM4_HIST_PROCINST WHERE ID_=?", String.class,
                record(record).get("SY_PIID")));
    }

    /**
     * Builds forkInfos for the node 分支 with branches A and B, both for admin; doTask "1" chooses a
     * branch and "0" parks it, as the fork test shows.
     */
    private static String fork(String a, String b) {
        return "{\"分支\":[{\"taskName\":\"A\",\"taskType\":\"task\",\"doTask\":\"" + a + "\",\"assgineeInfo\":{\"userIds\":\"admin\",\"userNames\":\"管理员\"}},"
                + "{\"taskName\":\"B\",\"taskType\":\"task\",\"doTask\":\"" + b + "\",\"assgineeInfo\":{\"userIds\":\"admin\",\"userNames\":\"管理员\"}}]}";
    }

    @Test
    public void forkAndJoinWaitForTheChosenBranches() throws Exception {
        String pdid = deployProcess(forkTaskJson(), forkJpdl());
        String both = newRecord("两个分支");
        start(admin, pdid, both);
        submit(admin, pdid, both, "to_submit", "targerTaskName", "分支", "assigeeId", "fork", "assigeeName", "fork", "forkInfos", fork("1", "1"));
        Map<String, Object> branches = openTasks(both);
        assertEquals("[A, B]", branches.keySet().toString());
        // Three executions share the instance: the process execution and one child per branch.
        assertEquals(3, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JBPM4_EXECUTION WHERE INSTANCE_=(SELECT DBID_ FROM JBPM4_EXECUTION WHERE ID_=?)",
                Integer.class, record(both).get("SY_PIID")));
        // Branch tasks run on child executions whose ids are the piid followed by a dot, so this
        // finds A's task.
        String a = jdbcTemplate.queryForObject("SELECT DBID_ FROM JBPM4_TASK WHERE NAME_='A' AND EXECUTION_ID_ LIKE ?", String.class, record(both).get("SY_PIID") + ".%");
        // This first submit completes B; the next asserts show the join still waiting, with A the
        // only open task.
        submit(admin, pdid, both, "to_submit", "targerTaskName", "汇合", "assigeeId", "admin", "assigeeName", "管理员");
        assertEquals("the join waits for A", "WAIT", record(both).get("SY_AUDFLAG"));
        assertEquals(a, openTask(both));
        // Completing A lets the join fire, and the process ends.
        assertEquals("ENDED", submit(admin, pdid, both, "to_submit", "targerTaskName", "汇合", "assigeeId", "admin", "assigeeName", "管理员")
                .getString("audFlag"));

        // a branch not chosen is parked, and the join goes on without it
        String one = newRecord("一个分支");
        start(admin, pdid, one);
        submit(admin, pdid, one, "to_submit", "targerTaskName", "分支", "assigeeId", "fork", "assigeeName", "fork", "forkInfos", fork("1", "0"));
        // The branch that was not chosen is given to PI_SYS_AUTOUSER instead of admin.
        assertEquals("PI_SYS_AUTOUSER", openTasks(one).get("B"));
        String onlyA = jdbcTemplate.queryForObject("SELECT DBID_ FROM JBPM4_TASK WHERE NAME_='A' AND EXECUTION_ID_ LIKE ?", String.class, record(one).get("SY_PIID") + ".%");
        // completeTask is called with A's task id given explicitly, since A and the parked B are
        // both open.
        JSONObject done = answer(as(admin, "/je/jbpm/taskInfo/completeTask", "pdid", pdid, "beanId", one, "taskId", onlyA, "submitType", "to_submit",
                "submitComments", "A完成", "targerTaskName", "汇合", "assigeeId", "admin", "assigeeName", "管理员"));
        assertEquals("ENDED", done.getJSONObject("obj").getString("audFlag"));
        // The LIKE piid% pattern covers the root execution and its children; no task is left on
        // any of them.
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JBPM4_TASK WHERE EXECUTION_ID_ LIKE ?", Integer.class,
                record(one).get("SY_PIID") + "%"));
    }

    @Test
    public void takingOrSubmittingATaskThatIsNotOpenToTheUser() throws Exception {
        String pdid = deployProcess();
        String record = newRecord("认领");
        // The id of the first task is kept so it can be taken and submitted again once it is done.
        String first = start(admin, pdid, record).getString("taskId");
        submitToB(admin, pdid, record);
        // Admin tries to take B's open task and is refused; obj names B by display name with the
        // key suffix.
        JSONObject taken = answer(as(admin, "/je/jbpm/taskInfo/taskTask", "pdid", pdid, "beanId", record, "taskId", openTask(record)));
        assertFalse(taken.getBooleanValue("success"));
        assertEquals("此任务已被用户B" + key + "处理", taken.getString("obj"));
        assertEquals("此任务已完成", answer(as(tokenB, "/je/jbpm/taskInfo/taskTask", "pdid", pdid, "beanId", record, "taskId", first)).getString("obj"));
        try {
            // Submitting the completed task fails inside the request, so mvc.perform throws, and
            // the engine's message is found in the exception's cause.
            mvc.perform(as(admin, "/je/jbpm/taskInfo/completeTask", "pdid", pdid, "beanId", record, "taskId", first, "submitType", "to_submit"));
            fail("a completed task was submitted again");
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("任务节点查询失败!"));
        }
    }

    @Test
    public void handUpActivateEndAndRecall() throws Exception {
        String pdid = deployProcess();
        String record = newRecord("挂起");
        start(admin, pdid, record);
        submitToB(admin, pdid, record);
        String piid = (String) record(record).get("SY_PIID");
        // Suspension is written both to the answer and to the engine history; B's pending list
        // drops to 0 until activateProcess restores it.
        assertEquals("HANDUPED", answer(as(admin, "/je/jbpm/taskInfo/handUpProcess", "pdid", pdid, "beanId", record)).getJSONObject("obj").getString("audFlag"));
        assertEquals("HANDUPED", jdbcTemplate.queryForObject("SELECT STATE_ FROM JBPM4_HIST_PROCINST WHERE ID_=?", String.class, piid));
        assertEquals(0, pending(tokenB, "PI_PREAPPROV").getIntValue("preapprovCount"));
        answer(as(admin, "/je/jbpm/taskInfo/activateProcess", "pdid", pdid, "beanId", record));
        assertEquals(1, pending(tokenB, "PI_PREAPPROV").getIntValue("preapprovCount"));
        // endProcess answers SUSPEND and stores the user id and the comment, joined by #, as the
        // history state.
        JSONObject ended = answer(as(admin, "/je/jbpm/taskInfo/endProcess", "pdid", pdid, "beanId", record, "piid", piid, "submitComments", "不再需要"));
        assertEquals("SUSPEND", ended.getJSONObject("obj").getString("audFlag"));
        assertEquals("admin#不再需要", jdbcTemplate.queryForObject("SELECT STATE_ FROM JBPM4_HIST_PROCINST WHERE ID_=?", String.class, piid));
        assertEquals(0, pending(tokenB, "PI_PREAPPROV").getIntValue("preapprovCount"));

        String recalled = newRecord("撤销");
        start(admin, pdid, recalled);
        String recalledPiid = (String) record(recalled).get("SY_PIID");
        // Recalling a record that was only started resets it to NOSTATUS and removes its history
        // row entirely.
        answer(as(admin, "/je/jbpm/taskInfo/callProcess", "pdid", pdid, "beanId", recalled, "piid", recalledPiid));
        assertEquals("NOSTATUS", record(recalled).get("SY_AUDFLAG"));
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JBPM4_HIST_PROCINST WHERE ID_=?", Integer.class, recalledPiid));
    }
}
