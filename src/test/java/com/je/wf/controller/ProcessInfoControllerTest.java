/*
 * Drives the process-design endpoints as administrator against rows tagged with the base class's
 * key. The first test walks one lifecycle in which each step depends on the state left by the one
 * before: save with deploy, deploy again, read info and trees, start a record and render images,
 * disable, copy, a refused remove, undeploy and finally remove. versions() renders each row as
 * "LASTVERSION:definition id", sorted, so each step's version bookkeeping is checked in a single
 * assertion. The second test checks that clearing dirty data ends the process of a deleted record
 * while another record's process stays open.
 */
package com.je.wf.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSONObject;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.DiskFileUtil;
import com.je.wf.WfTest;

/**
 * Process design through /je/jbpm/processInfo (and the picture through /je/mxGraph/mxGraph): a
 * process saved as the designer posts it and deployed, deployed again, shown, disabled, copied,
 * undeployed and removed. Saving and removing post a licence event each.
 */
public class ProcessInfoControllerTest extends WfTest {

    /**
     * The first test inserts a public function permission under this id so the process tree
     * includes the process's function; the After method deletes both rows.
     */
    private final String permission = JEUUID.uuid();

    @After
    public void removePermission() {
        jdbcTemplate.update("DELETE FROM JE_CORE_PUBLICPERM WHERE PERMID=?", permission);
        jdbcTemplate.update("DELETE FROM JE_CORE_PERMISSION WHERE PERID=?", permission);
    }

    private List<String> versions() {
        // Sorting is on text, so "0" and "1" come before "none", and a row with no definition id
        // prints as "none:".
        return jdbcTemplate.queryForList("SELECT CONCAT(PROCESSINFO_LASTVERSION, ':', IFNULL(PROCESSINFO_PROCESSDEFINIT_ID, '')) FROM JE_CORE_PROCESSINFO"
                + " WHERE PROCESSINFO_PROCESSKEY=? ORDER BY PROCESSINFO_LASTVERSION", String.class, key);
    }

    private String post(String url, String... params) throws Exception {
        // Answers the raw response body of an administrator post rather than parsed JSON.
        return body(as(admin, url, params));
    }

    @Test
    public void designDeployShowAndRemove() throws Exception {
        DynaBean fields = processFields();
        fields.set("PROCESSINFO_CLASSIFYCODE", "CYLC");
        fields.set("PROCESSINFO_JBPMCONTEXT", encode(jpdl()));
        MockHttpServletRequestBuilder save = as(admin, "/je/jbpm/processInfo/doSave", "tableCode", "JE_CORE_PROCESSINFO", "jpdlXmlInfo", encode(jpdl()),
                "deployFlag", "true", "imgXmlInfo", encode(imageXml()), "imgWidth", "520", "imgHeight", "120");
        // Every field processFields set is posted as a parameter, except nulls and names starting
        // with "$"; save also carries the jPDL, picture and deployFlag true.
        for (Object name : fields.getValues().keySet()) {
            if (!String.valueOf(name).startsWith("$") && fields.get((String) name) != null) {
                save.param((String) name, fields.getStr((String) name));
            }
        }
        assertTrue(answer(save).getBooleanValue("success"));
        // One save with deploy leaves two rows, the deployed version "1" and the working copy
        // "none", both bound to "<key>-1".
        assertEquals(Arrays.asList("1:" + key + "-1", "none:" + key + "-1"), versions());
        // The join on JBPM4_LOB requires that the deployment with this pdid also stored its
        // content.
        assertEquals(key + "-1", jdbcTemplate.queryForObject("SELECT p.STRINGVAL_ FROM JBPM4_DEPLOYPROP p JOIN JBPM4_LOB l ON l.DEPLOYMENT_=p.DEPLOYMENT_"
                + " WHERE p.KEY_='pdid' AND p.OBJNAME_=?", String.class, key));
        assertTrue(new File(DiskFileUtil.getBasePath("") + "/JE/data/jbpm/deployed/" + key + "-1.jpdl.xml").isFile());

        String working = jdbcTemplate.queryForObject("SELECT JE_CORE_PROCESSINFO_ID FROM JE_CORE_PROCESSINFO WHERE PROCESSINFO_PROCESSKEY=?"
                + " AND PROCESSINFO_LASTVERSION='none'", String.class, key);
        // Deploying the working copy again makes version 2: the old row becomes "0", a new "1" row
        // appears and the working copy moves to "<key>-2".
        JSONObject deployed = answer(as(admin, "/je/jbpm/processInfo/deploy", "tableCode", "JE_CORE_PROCESSINFO", "JE_CORE_PROCESSINFO_ID", working));
        assertEquals(2, deployed.getJSONObject("obj").getIntValue("PROCESSINFO_PDVERSION"));
        assertEquals(Arrays.asList("0:" + key + "-1", "1:" + key + "-2", "none:" + key + "-2"), versions());
        String pdid = key + "-2";

        JSONObject info = answer(as(admin, "/je/jbpm/processInfo/getProcessInfo", "tableCode", TABLE, "SY_PDID", pdid)).getJSONObject("obj");
        assertEquals("填写", info.getString("firstTaskNode"));
        // Without SY_PDID the answer's obj holds an error message instead of the process info.
        assertEquals("传入流程定义id错误!", answer(as(admin, "/je/jbpm/processInfo/getProcessInfo", "tableCode", TABLE)).getString("obj"));
        // PERMCODE is the process's function id, as the tree lookup matches it.
        jdbcTemplate.update("INSERT INTO JE_CORE_PERMISSION (PERID,PERMCODE,PERMTYPE) VALUES (?,?,'FUNC')", permission, fields.getStr("PROCESSINFO_FUNCID"));
        jdbcTemplate.update("INSERT INTO JE_CORE_PUBLICPERM (PERMID) VALUES (?)", permission);
        String tree = post("/je/jbpm/processInfo/getProcessTree", "tableCode", "JE_CORE_PROCESSINFO");
        assertTrue(tree, tree.contains("\"code\":\"CYLC\"") && tree.contains("\"code\":\"" + key + "\""));

        String record = newRecord("看图");
        start(admin, pdid, record);
        String piid = (String) record(record).get("SY_PIID");
        assertTrue(post("/je/jbpm/processInfo/showImage", "tableCode", "JE_CORE_PROCESSINFO", "pdids", pdid, "piids", piid)
                .contains("/JE/data/jbpm/deployed/" + pdid + ".png"));
        assertTrue(new File(DiskFileUtil.getBasePath("") + "/JE/data/jbpm/deployed/" + pdid + ".png").isFile());
        assertEquals("流程实例传入出错！", answer(as(admin, "/je/jbpm/processInfo/showImage", "tableCode", "JE_CORE_PROCESSINFO", "pdids", pdid)).getString("obj"));
        String taskTree = post("/je/jbpm/processInfo/getCurrentTaskTree", "tableCode", "JE_CORE_PROCESSINFO", "whereSql", " AND PDID='" + pdid + "'");
        assertTrue(taskTree, taskTree.contains("\"text\":\"填写\""));
        // With a record the image comes back as a base64 data URL; with only xml the answer is the
        // fixed path checked next.
        assertTrue(post("/je/mxGraph/mxGraph/expImg", "tableCode", TABLE, "pkValue", record, "type", "base64").startsWith("data:image/png;base64,"));
        assertEquals("/graphImage.png", post("/je/mxGraph/mxGraph/expImg", "xml", encode(imageXml())));
        JSONObject instances = answer(as(admin, "/je/jbpm/processInstance/load", "tableCode", "JE_CORE_VPROCESSINSTANCE", "whereSql", " AND PDID='" + pdid + "'"));
        assertEquals(1, instances.getIntValue("totalCount"));
        // The display template is {bean.UPHISTORY_SM}, so the instance shows the record's title
        // "看图".
        assertEquals("看图", instances.getJSONArray("rows").getJSONObject(0).getString("DISPLAYTEMPLETE"));

        // Disabling only the working copy turns off all three rows of the key.
        post("/je/jbpm/processInfo/doUpdateList", "tableCode", "JE_CORE_PROCESSINFO", "strData",
                "[{\"JE_CORE_PROCESSINFO_ID\":\"" + working + "\",\"PROCESSINFO_ENABLED\":\"0\"}]");
        assertEquals(Arrays.asList("0", "0", "0"), jdbcTemplate.queryForList("SELECT PROCESSINFO_ENABLED FROM JE_CORE_PROCESSINFO WHERE PROCESSINFO_PROCESSKEY=?",
                String.class, key));
        // The copy's id is kept so the final remove can delete it along with the working copy.
        String copy = answer(as(admin, "/je/jbpm/processInfo/doCopy", "tableCode", "JE_CORE_PROCESSINFO", "pkValue", working))
                .getJSONObject("obj").getString("JE_CORE_PROCESSINFO_ID");
        JSONObject refused = answer(as(admin, "/je/jbpm/processInfo/doRemove", "tableCode", "JE_CORE_PROCESSINFO", "ids", working));
        // Removal of the working copy is refused while the process still has deployed versions.
        assertFalse(refused.getBooleanValue("success"));

        // After clearing, the deployed version rows are gone and the working copy and the copy
        // remain without a definition id; the deployment properties and the started instance's
        // history are deleted as well.
        assertEquals("清除流程定义成功!", answer(as(admin, "/je/jbpm/processInfo/callDeploy", "tableCode", "JE_CORE_PROCESSINFO",
                "PROCESSINFO_PROCESSKEY", key)).getString("obj"));
        assertEquals(Arrays.asList("none:", "none:"), versions());
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JBPM4_DEPLOYPROP WHERE OBJNAME_=?", Integer.class, key));
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JBPM4_HIST_PROCINST WHERE ID_=?", Integer.class, piid));
        // Both remaining rows are removed in one call, leaving no row for the key.
        assertEquals("2条记录被删除!", answer(as(admin, "/je/jbpm/processInfo/doRemove", "tableCode", "JE_CORE_PROCESSINFO", "ids", working + "," + copy))
                .getString("obj"));
        assertTrue(versions().isEmpty());
    }

    @Test
    public void clearDirtyDataEndsTheProcessesOfRemovedRecords() throws Exception {
        String pdid = deployProcess();
        String kept = newRecord("保留");
        String removed = newRecord("删除");
        start(admin, pdid, kept);
        start(admin, pdid, removed);
        String piid = (String) record(removed).get("SY_PIID");
        // The record is deleted directly, so its running instance no longer has a record.
        jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE " + PK + "=?", removed);
        assertEquals("清理成功!", answer(as(admin, "/je/jbpm/processInfo/clearDirtyData", "tableCode", "JE_CORE_PROCESSINFO")).getString("obj"));
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JBPM4_EXECUTION WHERE ID_=?", Integer.class, piid));
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM JBPM4_HIST_PROCINST WHERE ID_=?", Integer.class, piid));
        // Only the kept record's instance still has its first task open.
        assertEquals("[填写]", openTasks(kept).keySet().toString());
    }
}
