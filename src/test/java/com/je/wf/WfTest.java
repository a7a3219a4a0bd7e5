/*
 * Sets up each workflow test: gets the administrator token, inserts user B under the unique key as
 * code and logs in as that user. The helpers drive the task endpoints with a token (start, submit,
 * submitToB) and read the engine's state straight from the JBPM4 tables through the record's
 * SY_PIID (openTask, openTasks, passed). Other helpers build what the designer saves: a function
 * row, the process fields, node JSON, jPDL, the layout and the picture. deployProcess inserts and
 * deploys a process and answers the definition id that start and submit take. After each test
 * removeRows undeploys the key and deletes the rows tagged with the key or user B.
 */
package com.je.wf;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;
import com.je.wf.service.WfDeploymentManager;

/**
 * Base of the workflow tests: a second user, and a process as the designer saves it, deployed on
 * the record table JE_CORE_UPHISTORY (which has the SY_ workflow columns). The process: start →
 * 填写 (task) → 审核 (task whose decision leads by "tran_pass" to 结束 or by "tran_sign" to 会签, a
 * countersign) → 结束; every task can go by "to_entrust" / "to_reject" to the relay task
 * ENTRUST_TRANSMIT_TASK, which leads back by "to_&lt;node&gt;" to each node. Rows are marked with
 * the unique process key.
 */
public abstract class WfTest extends ContextTest {

    /**
     * Process records live in this table under this key column; newRecord, record, removeRows and
     * processFields all go through these two names.
     */
    protected static final String TABLE = "JE_CORE_UPHISTORY";
    protected static final String PK = "JE_CORE_UPHISTORY_ID";

    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected PCDynaServiceTemplate serviceTemplate;
    @Autowired
    protected WfDeploymentManager wfDeploymentManager;

    /**
     * Unique per test instance; it serves as the process key, jPDL process name, function code,
     * user B's code and the records' UPHISTORY_FUNCCODE, which is how removeRows finds every row
     * this test made.
     */
    protected final String key = "wf" + System.nanoTime();
    protected String admin;
    protected String userB;
    protected String tokenB;

    @Before
    public void createUserB() throws Exception {
        admin = adminToken();
        userB = JEUUID.uuid();
        // User B is inserted directly with department ROOT, its status, system-user and valid
        // flags "1", and its code set to the key; the login below therefore uses the key as user
        // name with password "admin", which the stored PASSWORD value must satisfy.
        jdbcTemplate.update("INSERT INTO JE_CORE_ENDUSER (USERID,USERCODE,BACKUSERCODE,USERNAME,PASSWORD,DEPTID,STATUS,ISSYSUSER,VALID,EXPIRYDATE,ZHID)"
                + " VALUES (?,?,?,?,'21232f297a57a5a743894a0e4a801fc3','ROOT','1','1','1','YJ','SYSTEM')", userB, key, key, "用户B" + key);
        // The login answer's obj is the token that later posts for user B carry.
        tokenB = answer(post("/rbac/login/login").param("j_username", key).param("j_password", "admin")).getString("obj");
    }

    @After
    public void removeRows() {
        // The key's deployed definitions are cleared before the process rows themselves are
        // deleted.
        wfDeploymentManager.callDeploy(key);
        jdbcTemplate.update("DELETE FROM JE_CORE_PROCESSINFO WHERE PROCESSINFO_PROCESSKEY=?", key);
        // Messages addressed to user B go before the user row.
        jdbcTemplate.update("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID=?", userB);
        jdbcTemplate.update("DELETE FROM JE_CORE_ENDUSER WHERE USERID=?", userB);
        jdbcTemplate.update("DELETE FROM JE_CORE_FUNCINFO WHERE FUNCINFO_FUNCCODE=?", key);
        // Records are matched by UPHISTORY_FUNCCODE, which newRecord sets to the key.
        jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE UPHISTORY_FUNCCODE=?", key);
    }

    /** starts the process on the record as the user; the answer's obj */
    protected JSONObject start(String token, String pdid, String record) throws Exception {
        JSONObject started = answer(as(token, "/je/jbpm/taskInfo/startProcess", "pdid", pdid, "beanId", record));
        // The whole answer is the assertion message, so a refused start shows the server's reply.
        assertTrue(started.toJSONString(), started.getBooleanValue("success"));
        return started.getJSONObject("obj");
    }

    /** what the task form posts to do the record's open task: the submit type, a comment and the given fields */
    protected JSONObject submit(String token, String pdid, String record, String type, String... fields) throws Exception {
        // Parameters are a flat name/value array: the first ten entries are five fixed pairs and
        // the caller's pairs follow, e.g. submitToB's six extra entries give sixteen.
        String[] params = new String[10 + fields.length];
        // The task id is read now, so the task done is the newest open top-level task at the
        // moment of the call; the comment is the submit type followed by "意见".
        System.arraycopy(new String[]{"pdid", pdid, "beanId", record, "taskId", openTask(record), "submitType", type, "submitComments", type + "意见"}, 0, params, 0, 10);
        System.arraycopy(fields, 0, params, 10, fields.length);
        JSONObject answer = answer(as(token, "/je/jbpm/taskInfo/completeTask", params));
        assertTrue(answer.toJSONString(), answer.getBooleanValue("success"));
        return answer.getJSONObject("obj");
    }

    /** submits the record's open task to 审核 for user B */
    protected JSONObject submitToB(String token, String pdid, String record) throws Exception {
        // Sends the open task to the node 审核 with user B's id as assignee and a display name.
        return submit(token, pdid, record, "to_submit", "targerTaskName", "审核", "assigeeId", userB, "assigeeName", "用户B");
    }

    /** the id of the newest open task of the record's process instance */
    protected String openTask(String record) {
        // MAX(DBID_) picks the newest top-level task (SUPERTASK_ null) of the execution whose ID_
        // is the record's SY_PIID; with no such task the result is null.
        return jdbcTemplate.queryForObject("SELECT MAX(DBID_) FROM JBPM4_TASK WHERE SUPERTASK_ IS NULL AND PROCINST_="
                + "(SELECT DBID_ FROM JBPM4_EXECUTION WHERE ID_=?)", String.class, record(record).get("SY_PIID"));
    }

    /** the open tasks of the record's process instance: name → assignee */
    protected Map<String, Object> openTasks(String record) {
        // A TreeMap sorts by task name so the printed form is stable, e.g. "[填写]"; two tasks with
        // one name keep the assignee of the last row read.
        Map<String, Object> tasks = new java.util.TreeMap<String, Object>();
        for (Map<String, Object> row : jdbcTemplate.queryForList("SELECT NAME_, ASSIGNEE_ FROM JBPM4_TASK WHERE SUPERTASK_ IS NULL AND PROCINST_="
                + "(SELECT DBID_ FROM JBPM4_EXECUTION WHERE ID_=?)", record(record).get("SY_PIID"))) {
            tasks.put((String) row.get("NAME_"), row.get("ASSIGNEE_"));
        }
        return tasks;
    }

    /** the activities the record's process instance passed: name:transition, in order */
    protected java.util.List<String> passed(String record) {
        // Each history row becomes "activity:transition", with nothing after the colon when no
        // transition was taken, ordered by DBID_.
        return jdbcTemplate.queryForList("SELECT CONCAT(ACTIVITY_NAME_, ':', IFNULL(TRANSITION_, '')) FROM JBPM4_HIST_ACTINST WHERE HPROCI_="
                + "(SELECT DBID_ FROM JBPM4_HIST_PROCINST WHERE ID_=?) ORDER BY DBID_", String.class, record(record).get("SY_PIID"));
    }

    /** a post with the user's token */
    protected static MockHttpServletRequestBuilder as(String token, String url, String... params) {
        // params must hold name/value pairs; an odd length reads past the end on the last name,
        // e.g. ("pdid","x","beanId","y") adds two parameters.
        MockHttpServletRequestBuilder request = post(url).param("tokenId", token);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return request;
    }

    /** a record of the process's table, its id */
    protected String newRecord(String title) {
        String id = JEUUID.uuid();
        // A new record starts with audit flag NOSTATUS and no SY_PIID; every engine query here
        // reads SY_PIID, so it only works after the record was started.
        jdbcTemplate.update("INSERT INTO " + TABLE + " (" + PK + ",UPHISTORY_FUNCCODE,UPHISTORY_SM,SY_AUDFLAG) VALUES (?,?,?,'NOSTATUS')", id, key, title);
        return id;
    }

    protected Map<String, Object> record(String id) {
        // Answers all columns of the record; Spring's queryForMap throws when no row matches.
        return jdbcTemplate.queryForMap("SELECT * FROM " + TABLE + " WHERE " + PK + "=?", id);
    }

    protected static String encode(String text) {
        try {
            // UTF-8 is always supported by the platform, so the checked exception is only rethrown
            // unchecked.
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the fields the process designer posts for the process (without the jPDL, image and deploy flags) */
    protected DynaBean processFields() {
        // Each call inserts a new function row with code key on TABLE and PK; removeRows deletes
        // them all by that code.
        String funcId = JEUUID.uuid();
        jdbcTemplate.update("INSERT INTO JE_CORE_FUNCINFO (JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE,FUNCINFO_FUNCNAME,FUNCINFO_NODEINFOTYPE,FUNCINFO_TABLENAME,FUNCINFO_PKNAME)"
                + " VALUES (?,?,?,'FUNC',?,?)", funcId, key, "流程功能" + key, TABLE, PK);
        DynaBean process = new DynaBean("JE_CORE_PROCESSINFO", true);
        process.set("PROCESSINFO_PROCESSNAME", "测试流程" + key);
        process.set("PROCESSINFO_PROCESSKEY", key);
        process.set("PROCESSINFO_FILENAME", key);
        process.set("PROCESSINFO_FUNCID", funcId);
        process.set("PROCESSINFO_FUNCCODE", key);
        process.set("PROCESSINFO_FUNCNAME", "流程功能" + key);
        process.set("PROCESSINFO_TABLECODE", TABLE);
        process.set("PROCESSINFO_PKNAME", PK);
        process.set("PROCESSINFO_STARTNODENAME", "start");
        process.set("PROCESSINFO_ROLLBACKABLE", "1");
        process.set("PROCESSINFO_WITHDRAWABLE", "1");
        process.set("PROCESSINFO_ENTRUSTABLE", "1");
        // LASTVERSION "none" marks the working copy; deployed versions get numbered rows beside
        // it.
        process.set("PROCESSINFO_LASTVERSION", "none");
        process.set("PROCESSINFO_MESSAGETYPE", "DWR");
        // The display template names the record's UPHISTORY_SM, so an instance shows the record's
        // title.
        process.set("PROCESSINFO_DISPLAYCONFIGINFO", "{bean.UPHISTORY_SM}");
        process.set("PROCESSINFO_EVENTJSON", "[]");
        process.set("PROCESSINFO_BUTTONJSON", "[]");
        process.set("PROCESSINFO_TASKJSON", taskJson());
        process.set("PROCESSINFO_NODEINFO", nodeInfo());
        // Editor context and picture are URL-encoded, as the designer posts them.
        process.set("PROCESSINFO_EDITORCONTEXT", encode("<mxGraphModel><root><mxCell id=\"0\"/></root></mxGraphModel>"));
        process.set("PROCESSINFO_IMAGEXML", encode(imageXml()));
        return process;
    }

    /** saves the process row and deploys it as the deploy job does (writing its files); its definition id */
    protected String deployProcess() {
        return deployProcess(taskJson(), jpdl());
    }

    protected String deployProcess(String taskJson, String jpdl) {
        // The task JSON and jPDL are parameters so the fork process can be deployed in place of
        // the default one.
        DynaBean process = processFields();
        process.set("PROCESSINFO_TASKJSON", taskJson);
        process.set("PROCESSINFO_ENABLED", "1");
        process.set("PROCESSINFO_DEPLOYSTATUS", "0");
        process.set("PROCESSINFO_JBPMCONTEXT", encode(jpdl));
        process = serviceTemplate.insert(process);
        // SAVEFILE "1" is set after the insert, so doDeploy writes the definition's files.
        process.set("SAVEFILE", "1");
        process = wfDeploymentManager.doDeploy(process);
        // The bean answered by doDeploy is given its table code before the update that stores the
        // deployment fields.
        process.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
        serviceTemplate.update(process);
        // The definition id is the key, "-" and the version, e.g. "<key>-1" after a first deploy.
        return process.getStr("PROCESSINFO_PROCESSDEFINIT_ID");
    }

    /** the jPDL the designer writes for the process */
    protected String jpdl() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><process name=\"" + key + "\" xmlns=\"http://jbpm.org/4.4/jpdl\">");
        xml.append("<start name=\"start\"><transition name=\"to_submit\" to=\"填写\"/></start>");
        for (String task : new String[]{"填写", "审核", "会签"}) {
            // The nested choice sends 填写 to 审核, 审核 to the decision and 会签 to 结束; each of the three
            // tasks also gets to_entrust and to_reject towards the relay task.
            xml.append("<task name=\"").append(task).append("\"><transition name=\"to_submit\" to=\"")
                    .append("填写".equals(task) ? "审核" : "审核".equals(task) ? "审核_decision" : "结束").append("\"/>")
                    .append("<transition name=\"to_entrust\" to=\"ENTRUST_TRANSMIT_TASK\"/><transition name=\"to_reject\" to=\"ENTRUST_TRANSMIT_TASK\"/></task>");
        }
        // 审核's to_submit lands here; the handler class chooses between tran_pass to 结束 and
        // tran_sign to 会签.
        xml.append("<decision name=\"审核_decision\"><handler class=\"com.je.wf.handler.WfDecisionHandler\"/>")
                .append("<transition name=\"tran_pass\" to=\"结束\"/><transition name=\"tran_sign\" to=\"会签\"/></decision>");
        xml.append("<task name=\"ENTRUST_TRANSMIT_TASK\"><transition name=\"to_填写\" to=\"填写\"/><transition name=\"to_审核\" to=\"审核\"/>")
                .append("<transition name=\"to_会签\" to=\"会签\"/></task>");
        xml.append("<end name=\"结束\"/></process>");
        return xml.toString();
    }

    /**
     * Twelve designer settings start empty, entrust is allowed and countersignAll is "0";
     * transitions come in triples of name, label and target, e.g. six strings give two
     * transitions, and a count that is not a multiple of three throws.
     */
    private static JSONObject node(String name, String type, String before, String after, String... transitions) {
        // The true flag makes fastjson keep insertion order, so the JSON keeps the order in which
        // the fields are put.
        JSONObject node = new JSONObject(true);
        node.put("name", name);
        node.put("label", name);
        node.put("type", type);
        for (String field : new String[]{"enabledButtons", "editFields", "readOnlyFields", "hideFields", "showFields", "editChildren", "hideChildren",
                "showChildren", "fieldsConfig", "countersignAssgineId", "countersignAssgineName", "countersignType"}) {
            node.put(field, "");
        }
        node.put("beforeTaskNames", before);
        node.put("afterTaskNames", after);
        node.put("entrustAble", "1");
        node.put("countersignAll", "0");
        node.put("eventInfos", new JSONArray());
        JSONArray list = new JSONArray();
        for (int i = 0; i < transitions.length; i += 3) {
            JSONObject transition = new JSONObject(true);
            transition.put("name", transitions[i]);
            transition.put("label", transitions[i + 1]);
            transition.put("info", "");
            transition.put("to", transitions[i + 2]);
            list.add(transition);
        }
        node.put("transitions", list);
        return node;
    }

    /** the node settings the designer saves (PROCESSINFO_TASKJSON) */
    protected String taskJson() {
        JSONArray nodes = new JSONArray();
        nodes.add(node("start", "start", "", "填写"));
        JSONObject write = node("填写", "task", "start", "审核", "to_submit", "提交", "审核");
        nodes.add(write);
        // In the designer's JSON 审核 is one decision node, while the jPDL splits it into a task and
        // 审核_decision; rejection back to 填写 and one two-hour warning are enabled on it.
        JSONObject check = node("审核", "decision", "填写", "结束,会签", "tran_pass", "通过", "结束", "tran_sign", "会签", "会签");
        check.put("rejectAble", "1");
        check.put("rejectNodes", "填写");
        check.put("warnAble", "1");
        check.put("warnConfig", JSONArray.parseArray("[{\"id\":\"2\",\"code\":\"YJZRR\",\"text\":\"2小时预警\",\"config\":\"\",\"timeType\":\"H\"}]"));
        nodes.add(check);
        JSONObject sign = node("会签", "countersign", "审核", "结束", "to_submit", "会签通过", "结束");
        // The countersign uses PROPORTION_YES with proportion "1"; the configs send the result
        // SUCCESS by to_submit and FAILURE by to_rollback.
        sign.put("countersignType", "PROPORTION_YES");
        sign.put("countersignProportion", "1");
        sign.put("countersignConfigs", "[{\"result\":\"SUCCESS\",\"transition\":\"to_submit\"},{\"result\":\"FAILURE\",\"transition\":\"to_rollback\"}]");
        nodes.add(sign);
        nodes.add(node("结束", "end", "审核,会签", ""));
        return nodes.toJSONString();
    }

    /**
     * A process with parallel branches: 申请 → 分支 (a fork: the submitter picks the branches A and B
     * to run) → A, B → 汇合 (a join, waiting for the branches picked) → 结束.
     */
    protected String forkTaskJson() {
        JSONArray nodes = new JSONArray();
        nodes.add(node("start", "start", "", "申请"));
        nodes.add(node("申请", "task", "start", "分支", "to_submit", "提交", "分支"));
        // The fork's transitions toA and toB are the branches the submitter may pick.
        nodes.add(node("分支", "fork", "申请", "A,B", "toA", "A", "A", "toB", "B", "B"));
        nodes.add(node("A", "task", "分支", "汇合", "to_submit", "提交", "汇合"));
        nodes.add(node("B", "task", "分支", "汇合", "to_submit", "提交", "汇合"));
        nodes.add(node("汇合", "join", "A,B", "结束", "to_submit", "提交", "结束"));
        nodes.add(node("结束", "end", "汇合", ""));
        return nodes.toJSONString();
    }

    protected String forkJpdl() {
        // The join waits for as many arrivals as the process variable 分支_JOIN_SIZE holds, so the
        // branches picked decide when 汇合 opens.
        return "<process name=\"" + key + "\"><start name=\"start\"><transition to=\"申请\"/></start>"
                + "<task name=\"申请\"><transition name=\"to_submit\" to=\"分支\"/></task>"
                + "<task name=\"分支\"><transition name=\"to_submit\" to=\"分支_fork\"/></task>"
                + "<fork name=\"分支_fork\"><transition name=\"toA\" to=\"A\"/><transition name=\"toB\" to=\"B\"/></fork>"
                + "<task name=\"A\"><transition name=\"to_submit\" to=\"汇合_join\"/></task>"
                + "<task name=\"B\"><transition name=\"to_submit\" to=\"汇合_join\"/></task>"
                + "<join name=\"汇合_join\" multiplicity=\"#{分支_JOIN_SIZE}\"><transition to=\"汇合\"/></join>"
                + "<task name=\"汇合\"><transition name=\"to_submit\" to=\"结束\"/></task><end name=\"结束\"/></process>";
    }

    /** where the designer drew the nodes and lines (PROCESSINFO_NODEINFO) */
    protected static String nodeInfo() {
        // Boxes sit in one row at y 40, 80 by 40, at x 20 to 420 in steps of 100.
        String[][] boxes = {{"start", "20"}, {"填写", "120"}, {"审核", "220"}, {"会签", "320"}, {"结束", "420"}};
        JSONObject info = new JSONObject(true);
        for (int i = 0; i < boxes.length; i++) {
            JSONObject node = new JSONObject(true);
            node.put("name", boxes[i][0]);
            // By index, 0 is start, 4 is end and the rest are tasks, so 审核 is drawn as a task
            // here.
            node.put("type", i == 0 ? "start" : i == 4 ? "end" : "task");
            node.put("box", JSONObject.parseObject("{\"x\":" + boxes[i][1] + ",\"y\":40,\"w\":80,\"h\":40}"));
            JSONObject target = new JSONObject(true);
            // Each node gets lines to at most the next two boxes: 填写 (x 120) gets lines from x 200
            // at y 60 to 审核 at 220 and 会签 at 320, and 结束 gets none.
            for (int j = i + 1; j < boxes.length && j <= i + 2; j++) {
                target.put(boxes[j][0], JSONArray.parseArray("[{\"x\":" + (Integer.parseInt(boxes[i][1]) + 80) + ",\"y\":60},{\"x\":" + boxes[j][1] + ",\"y\":60}]"));
            }
            node.put("target", target);
            info.put(boxes[i][0], node);
        }
        return info.toJSONString();
    }

    /** the picture of the process as mxGraph's canvas commands */
    protected static String imageXml() {
        StringBuilder xml = new StringBuilder("<output width=\"520\" height=\"120\">");
        // Draws five rounded boxes at x 20 to 420, the same places as nodeInfo, on a 520 by 120
        // canvas.
        for (int x = 20; x <= 420; x += 100) {
            xml.append("<strokecolor color=\"black\"/><roundrect x=\"").append(x).append("\" y=\"40\" w=\"80\" h=\"40\" dx=\"6\" dy=\"6\"/><stroke/>");
        }
        return xml.append("</output>").toString();
    }
}
