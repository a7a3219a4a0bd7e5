/*
 * Checks the warnings and messages a submit produces for the next assignee, and how doLoadWarn
 * fills the static warning list in WfMessageManagerImpl. The warning rows sit in JE_CORE_WFWARN
 * and the messages in JE_SYS_USERMSG. The list is shared across tests, so tests that insert rows
 * delete them and reload it afterwards. Loaded warnings are matched to a test by its process id,
 * task id or key.
 */
package com.je.wf.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.wf.WfTest;
import com.je.wf.service.WfServiceTemplateImpl;

/**
 * Warnings and messages of a submit: the node 审核 warns after 2 hours (JE_CORE_WFWARN, loaded by
 * doLoadWarn into the warnings to send) and the process sends system messages (DWR: JE_SYS_USERMSG).
 */
public class WfMessageManagerTest extends WfTest {

    @Autowired
    private WfMessageManager wfMessageManager;
    @Autowired
    private WfServiceTemplateImpl wfServiceTemplate;

    /**
     * Returns the ids of the loaded warnings whose WFWARN_SY_PDID or WFWARN_TASKID equals the
     * marker, in the list's own order, which the ordering test relies on.
     */
    private static List<String> loadedWarnings(String marker) {
        List<String> ids = new ArrayList<String>();
        for (DynaBean warn : WfMessageManagerImpl.warns) {
            if (marker.equals(warn.getStr("WFWARN_SY_PDID")) || marker.equals(warn.getStr("WFWARN_TASKID"))) {
                ids.add(warn.getStr("JE_CORE_WFWARN_ID"));
            }
        }
        return ids;
    }

    @Test
    public void submitWarnsAndMessagesTheNextAssignee() throws Exception {
        String pdid = deployProcess();
        String record = newRecord("预警");
        start(admin, pdid, record);
        // The time is taken before the submit, so the warning's due time can be measured from it.
        long submitted = System.currentTimeMillis();
        submitToB(admin, pdid, record);
        String task = openTask(record);

        Map<String, Object> warn = jdbcTemplate.queryForMap("SELECT * FROM JE_CORE_WFWARN WHERE WFWARN_TASKID=?", task);
        assertEquals(userB, warn.get("WFWARN_USERID"));
        assertEquals("审核", warn.get("WFWARN_TASKNAME"));
        assertEquals("YJ", warn.get("WFWARN_TYPE"));
        assertEquals("0", warn.get("WFWARN_ZX"));
        long due = DateUtils.getDate((String) warn.get("WFWARN_TIME"), "yyyy-MM-dd HH:mm:ss").getTime() - submitted;
        // The window of 7,190,000 to 7,210,000 ms is the 2 hours (7,200,000 ms) plus or minus 10
        // seconds.
        assertTrue(due > 7190000 && due < 7210000);
        assertEquals(1, loadedWarnings(task).size());

        // A message is keyed by the task id, "_", and the receiver's id.
        Map<String, Object> message = jdbcTemplate.queryForMap("SELECT * FROM JE_SYS_USERMSG WHERE USERMSG_WFID=?", task + "_" + userB);
        assertEquals(userB, message.get("USERMSG_JSR_ID"));
        assertEquals("WF", message.get("USERMSG_MSGTYPE_CODE"));
        assertEquals("0", message.get("USERMSG_YD"));
        assertEquals("流程[测试流程" + key + "]提醒", message.get("USERMSG_BT"));

        submit(tokenB, pdid, record, "to_submit", "targerTaskName", "结束", "targerTransition", "tran_pass");
        // Finishing the task deletes its warning row and drops it from the loaded list.
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JE_CORE_WFWARN WHERE WFWARN_TASKID=?", Integer.class, task));
        assertTrue(loadedWarnings(task).isEmpty());
    }

    @Test
    public void doLoadWarnLoadsTheWarningsNotYetSentEarliestFirst() {
        String later = JEUUID.uuid();
        String earlier = JEUUID.uuid();
        String sent = JEUUID.uuid();
        try {
            // Two unsent rows (ZX "0") are inserted out of time order, along with a sent one (ZX
            // "1") that is the earliest of all. The expected list holds earlier and then later,
            // without the sent row.
            for (Object[] row : new Object[][]{{later, "2030-01-02 00:00:00", "0"}, {earlier, "2030-01-01 00:00:00", "0"}, {sent, "2029-01-01 00:00:00", "1"}}) {
                jdbcTemplate.update("INSERT INTO JE_CORE_WFWARN (JE_CORE_WFWARN_ID,WFWARN_SY_PDID,WFWARN_TIME,WFWARN_ZX) VALUES (?,?,?,?)", row[0], key, row[1], row[2]);
            }
            wfMessageManager.doLoadWarn();
            assertEquals(java.util.Arrays.asList(earlier, later), loadedWarnings(key));
        } finally {
            jdbcTemplate.update("DELETE FROM JE_CORE_WFWARN WHERE WFWARN_SY_PDID=?", key);
            // Reloading after the delete keeps these rows out of the shared list for later tests.
            wfMessageManager.doLoadWarn();
        }
    }

    @Test
    public void dueWarningOfAMissingRecordIsStillMarkedHandled() {
        String pdid = deployProcess();
        String warn = JEUUID.uuid();
        try {
            // The warning is already due and points at a random key that no row of TABLE has.
            jdbcTemplate.update("INSERT INTO JE_CORE_WFWARN (JE_CORE_WFWARN_ID,WFWARN_SY_PDID,WFWARN_TABLECODE,WFWARN_PKVALUE,WFWARN_TASKNAME,WFWARN_TYPE,"
                    + "WFWARN_USERID,WFWARN_SENDUSER,WFWARN_TIME,WFWARN_ZX) VALUES (?,?,?,?,'审核','YJ',?,'admin','2020-01-01 00:00:00','0')",
                    warn, pdid, TABLE, JEUUID.uuid(), userB);
            // only this warning: the due ones of others are theirs
            wfServiceTemplate.doWfWarn(serviceTemplate.selectList("JE_CORE_WFWARN", " AND JE_CORE_WFWARN_ID=?", new Object[]{warn}, "*"));
            // Even with no record behind it, doWfWarn sets WFWARN_ZX to "1".
            assertEquals("1", jdbcTemplate.queryForObject("SELECT WFWARN_ZX FROM JE_CORE_WFWARN WHERE JE_CORE_WFWARN_ID=?", String.class, warn));
        } finally {
            jdbcTemplate.update("DELETE FROM JE_CORE_WFWARN WHERE JE_CORE_WFWARN_ID=?", warn);
        }
    }
}
