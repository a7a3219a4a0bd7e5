/*
 * Part of the workflow engine that stands in for jBPM 4 (see README): own code, written from this
 * project's calls. It keeps the engine's state in the JBPM4_* tables, which the project's own SQL
 * also reads and changes.
 */
package org.jbpm.pvm.internal.engine;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.pvm.internal.history.model.HistoryActivityInstanceImpl;
import org.jbpm.pvm.internal.history.model.HistoryCommentImpl;
import org.jbpm.pvm.internal.history.model.HistoryProcessInstanceImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskInstanceImpl;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.jbpm.pvm.internal.model.ProcessDefinitionImpl;
import org.jbpm.pvm.internal.repository.DeploymentImpl;
import org.jbpm.pvm.internal.repository.RepositoryCacheImpl;
import org.jbpm.pvm.internal.task.ParticipationImpl;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * The engine's rows: ids, executions and their variables, tasks and participations, swimlanes,
 * history (process instances, activities, tasks, comments) and deployments with their process
 * files. Every key (DBID_) comes from one counter, the row "next.dbid" of JBPM4_PROPERTY, taken in
 * blocks. The objects it hands out read further rows through {@link #get()}.
 */
public class JbpmDb {

    /**
     * Keys are reserved 100 at a time, so one write to JBPM4_PROPERTY serves 100 keys. Keys left
     * in a block when the JVM stops are skipped and never handed out again.
     */
    private static final long ID_BLOCK = 100;
    /**
     * The last JbpmDb constructed. It is volatile so that every thread sees it once it is set.
     */
    private static volatile JbpmDb current;

    private final JdbcTemplate jdbc;
    private final RepositoryCacheImpl repositoryCache;
    /**
     * Holds one weak reference per task key, so a task row has only one TaskImpl while someone
     * holds it. Entries whose object was collected stay in the map until register() clears them.
     */
    private final Map<Long, WeakReference<TaskImpl>> liveTasks = new ConcurrentHashMap<Long, WeakReference<TaskImpl>>();
    /**
     * nextId and idLimit are only read and changed inside the synchronized nextDbid(). When nextId
     * equals idLimit (both 0 at start), no block is held.
     */
    private long nextId;
    private long idLimit;

    public JbpmDb(JdbcTemplate jdbc, RepositoryCacheImpl repositoryCache) {
        this.jdbc = jdbc;
        this.repositoryCache = repositoryCache;
        // A second instance replaces the first for get().
        current = this;
    }

    /** the engine's rows (the one the Spring context created) */
    public static JbpmDb get() {
        if (current == null) {
            throw new IllegalStateException("工作流引擎未创建");
        }
        return current;
    }

    public JdbcTemplate jdbc() {
        return jdbc;
    }

    /** a new key, unique over all engine tables */
    public synchronized long nextDbid() {
        // Loops until a block is reserved. For example, a row with VALUE_ "201" and VERSION_ 4
        // becomes "301" with VERSION_ 5, and this JVM then hands out 201 to 300.
        while (nextId >= idLimit) {
            List<Map<String, Object>> rows = jdbc.queryForList("SELECT VALUE_, VERSION_ FROM JBPM4_PROPERTY WHERE KEY_='next.dbid'");
            if (rows.isEmpty()) {
                // INSERT IGNORE lets two processes create the row at the same time without
                // failing; the loop then reads the row again. The first block starts at 1.
                jdbc.update("INSERT IGNORE INTO JBPM4_PROPERTY (KEY_, VERSION_, VALUE_) VALUES ('next.dbid', 0, '1')");
                continue;
            }
            // VALUE_ is kept as text; text that is not a number throws NumberFormatException.
            long value = Long.parseLong(String.valueOf(rows.get(0).get("VALUE_")));
            int version = ((Number) rows.get(0).get("VERSION_")).intValue();
            // This only succeeds while VERSION_ is still the value just read. A count of 0 means
            // another process took a block first, so the loop reads again.
            if (jdbc.update("UPDATE JBPM4_PROPERTY SET VALUE_=?, VERSION_=? WHERE KEY_='next.dbid' AND VERSION_=?",
                    String.valueOf(value + ID_BLOCK), version + 1, version) == 1) {
                nextId = value;
                idLimit = value + ID_BLOCK;
            }
        }
        // Hands out the current key, then moves on to the next.
        return nextId++;
    }

    /** sets one column of the row with this key */
    public void update(String table, String column, Object value, long dbid) {
        // table and column go into the SQL text as given; only value and dbid are bound as
        // parameters.
        jdbc.update("UPDATE " + table + " SET " + column + "=? WHERE DBID_=?", value, dbid);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static Long toLong(Object value) {
        // Keeps SQL NULL as null. The driver may return any Number type.
        return value == null ? null : ((Number) value).longValue();
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /* ------------------------------------------------------------ executions and variables */

    private static final String EXECUTION_SELECT = "SELECT DBID_, ID_, KEY_, PROCDEFID_, ACTIVITYNAME_, STATE_, PARENT_, INSTANCE_ FROM JBPM4_EXECUTION WHERE ";

    private static final RowMapper<ExecutionImpl> EXECUTION_MAPPER = (rs, i) -> {
        ExecutionImpl execution = new ExecutionImpl();
        execution.setDbid(rs.getLong("DBID_"));
        execution.setId(rs.getString("ID_"));
        execution.setKey(rs.getString("KEY_"));
        execution.setProcessDefinitionId(rs.getString("PROCDEFID_"));
        execution.setActivityName(rs.getString("ACTIVITYNAME_"));
        execution.setState(rs.getString("STATE_"));
        // A NULL PARENT_ is read as 0. parent() and insertExecution both treat 0 as "no parent".
        execution.setParentDbid(rs.getLong("PARENT_"));
        execution.setInstanceDbid(rs.getLong("INSTANCE_"));
        return execution;
    };

    private ExecutionImpl findOneExecution(String where, Object arg) {
        List<ExecutionImpl> executions = jdbc.query(EXECUTION_SELECT + where, EXECUTION_MAPPER, arg);
        return executions.isEmpty() ? null : executions.get(0);
    }

    /** the execution with this id (ID_), or null */
    public ExecutionImpl findExecution(String id) {
        // A null id gives null without running a query.
        return id == null ? null : findOneExecution("ID_=?", id);
    }

    /** the execution with this key, or null */
    public ExecutionImpl findExecution(long dbid) {
        return findOneExecution("DBID_=?", dbid);
    }

    /** the executions that this one forked, oldest first */
    public List<ExecutionImpl> findChildExecutions(long parentDbid) {
        return jdbc.query(EXECUTION_SELECT + "PARENT_=? ORDER BY DBID_", EXECUTION_MAPPER, parentDbid);
    }

    /** stores a new execution (its dbid, id and instance already set) */
    public void insertExecution(ExecutionImpl execution) {
        // A parent key of 0 is stored as NULL, which marks the execution as top level. HASVARS_
        // starts at 0, and setVariable sets it to 1 when it inserts.
        jdbc.update("INSERT INTO JBPM4_EXECUTION (DBID_, CLASS_, DBVERSION_, ACTIVITYNAME_, PROCDEFID_, HASVARS_, KEY_, ID_, STATE_, PRIORITY_, PARENT_, INSTANCE_)"
                        + " VALUES (?, 'pvm', 0, ?, ?, 0, ?, ?, ?, 0, ?, ?)", execution.getDbid(), execution.getActivityName(),
                execution.getProcessDefinitionId(), execution.getKey(), execution.getId(), execution.getState(),
                execution.getParentDbid() == 0 ? null : execution.getParentDbid(), execution.getInstanceDbid());
    }

    /** writes where the execution stands and its state */
    public void updateExecution(ExecutionImpl execution) {
        jdbc.update("UPDATE JBPM4_EXECUTION SET ACTIVITYNAME_=?, STATE_=?, DBVERSION_=DBVERSION_+1 WHERE DBID_=?",
                execution.getActivityName(), execution.getState(), execution.getDbid());
    }

    /** deletes a concurrent execution with its open tasks and variables */
    public void deleteExecution(ExecutionImpl execution) {
        // Only tasks that are not sub-tasks are selected here, because deleteTask removes each
        // one's sub-tasks recursively.
        for (TaskImpl task : findTasks("EXECUTION_ID_=? AND SUPERTASK_ IS NULL", execution.getId())) {
            deleteTask(task.getDbid());
        }
        jdbc.update("DELETE FROM JBPM4_VARIABLE WHERE EXECUTION_=?", execution.getDbid());
        jdbc.update("DELETE FROM JBPM4_EXECUTION WHERE DBID_=?", execution.getDbid());
    }

    /** deletes everything that runs of the process instance: executions, variables, tasks, participations, swimlanes */
    public void deleteRuntime(long instanceDbid) {
        // The task keys are read before any task row goes, because the participations are found
        // through them.
        List<Long> taskIds = jdbc.queryForList("SELECT DBID_ FROM JBPM4_TASK WHERE PROCINST_=?", Long.class, instanceDbid);
        for (Long taskId : taskIds) {
            jdbc.update("DELETE FROM JBPM4_PARTICIPATION WHERE TASK_=?", taskId);
        }
        // Sub-task rows go before the tasks they point to through SUPERTASK_.
        jdbc.update("DELETE FROM JBPM4_TASK WHERE PROCINST_=? AND SUPERTASK_ IS NOT NULL", instanceDbid);
        jdbc.update("DELETE FROM JBPM4_TASK WHERE PROCINST_=?", instanceDbid);
        // Only swimlanes kept on the process instance execution itself are deleted.
        jdbc.update("DELETE FROM JBPM4_SWIMLANE WHERE EXECUTION_=?", instanceDbid);
        // This must run before the executions are deleted, because the subquery finds the
        // variables through JBPM4_EXECUTION.
        jdbc.update("DELETE FROM JBPM4_VARIABLE WHERE EXECUTION_ IN (SELECT DBID_ FROM JBPM4_EXECUTION WHERE INSTANCE_=?)", instanceDbid);
        // Child executions go before the instance row.
        jdbc.update("DELETE FROM JBPM4_EXECUTION WHERE INSTANCE_=? AND PARENT_ IS NOT NULL", instanceDbid);
        jdbc.update("DELETE FROM JBPM4_EXECUTION WHERE DBID_=?", instanceDbid);
    }

    /**
     * Looks only in this one execution; it does not walk up to the parents.
     */
    private Map<String, Object> variableRow(long executionDbid, String name) {
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT DBID_, CLASS_, STRING_VALUE_, LONG_VALUE_, DOUBLE_VALUE_, DATE_VALUE_ FROM JBPM4_VARIABLE"
                + " WHERE EXECUTION_=? AND KEY_=?", executionDbid, name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * CLASS_ decides which column holds the value. The tag "null" and any unknown tag give null.
     * Booleans are kept as text in STRING_VALUE_, and "int" is kept in LONG_VALUE_ and narrowed
     * back to int.
     */
    private static Object variableValue(Map<String, Object> row) {
        String type = str(row.get("CLASS_"));
        if ("string".equals(type)) {
            return str(row.get("STRING_VALUE_"));
        } else if ("boolean".equals(type)) {
            return Boolean.valueOf(str(row.get("STRING_VALUE_")));
        } else if ("int".equals(type)) {
            return ((Number) row.get("LONG_VALUE_")).intValue();
        } else if ("long".equals(type)) {
            return toLong(row.get("LONG_VALUE_"));
        } else if ("double".equals(type)) {
            return ((Number) row.get("DOUBLE_VALUE_")).doubleValue();
        } else if ("date".equals(type)) {
            // Returns a plain Date, not the Timestamp the driver gives.
            return new Date(((Date) row.get("DATE_VALUE_")).getTime());
        }
        return null;
    }

    /** the value of the variable in the execution or, when it has none of that name, in the executions above it */
    public Object getVariable(ExecutionImpl execution, String name) {
        // The nearest execution that has a row wins. A row tagged "null" also ends the search, so
        // it hides a value held higher up.
        for (ExecutionImpl scope = execution; scope != null; scope = parent(scope)) {
            Map<String, Object> row = variableRow(scope.getDbid(), name);
            if (row != null) {
                return variableValue(row);
            }
        }
        return null;
    }

    /** every variable the execution sees, those of the execution itself over those above it */
    public Map<String, Object> getVariables(ExecutionImpl execution) {
        // Scopes are collected top first, so a child's value, put later, overrides its parents'.
        // For example, instance a=1 and child a=2 give a=2.
        List<ExecutionImpl> scopes = new ArrayList<ExecutionImpl>();
        for (ExecutionImpl scope = execution; scope != null; scope = parent(scope)) {
            scopes.add(0, scope);
        }
        Map<String, Object> variables = new LinkedHashMap<String, Object>();
        for (ExecutionImpl scope : scopes) {
            for (Map<String, Object> row : jdbc.queryForList("SELECT KEY_, CLASS_, STRING_VALUE_, LONG_VALUE_, DOUBLE_VALUE_, DATE_VALUE_"
                    + " FROM JBPM4_VARIABLE WHERE EXECUTION_=? ORDER BY DBID_", scope.getDbid())) {
                variables.put(str(row.get("KEY_")), variableValue(row));
            }
        }
        return variables;
    }

    /**
     * Costs one query for each level walked.
     */
    private ExecutionImpl parent(ExecutionImpl execution) {
        return execution.getParentDbid() == 0 ? null : findExecution(execution.getParentDbid());
    }

    /**
     * Sets the variable where the execution sees it (in an execution above it when that one has it),
     * else on the execution itself. Strings, numbers, booleans and dates are kept; null is kept as null.
     */
    public void setVariable(ExecutionImpl execution, String name, Object value) {
        String type;
        String string = null;
        Long number = null;
        Double decimal = null;
        Timestamp date = null;
        if (value == null) {
            type = "null";
        } else if (value instanceof String) {
            type = "string";
            string = (String) value;
        } else if (value instanceof Boolean) {
            type = "boolean";
            string = value.toString();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            type = "int";
            number = ((Number) value).longValue();
        } else if (value instanceof Long) {
            type = "long";
            number = (Long) value;
        } else if (value instanceof Number) {
            type = "double";
            decimal = ((Number) value).doubleValue();
        } else if (value instanceof Date) {
            type = "date";
            date = new Timestamp(((Date) value).getTime());
        } else {
            throw new IllegalArgumentException("流程变量【" + name + "】的类型不支持：" + value.getClass().getName());
        }
        // Overwrites the row where it is first found up the chain, so a parent's variable is
        // changed in place rather than shadowed.
        for (ExecutionImpl scope = execution; scope != null; scope = parent(scope)) {
            Map<String, Object> row = variableRow(scope.getDbid(), name);
            if (row != null) {
                jdbc.update("UPDATE JBPM4_VARIABLE SET CLASS_=?, STRING_VALUE_=?, LONG_VALUE_=?, DOUBLE_VALUE_=?, DATE_VALUE_=?, DBVERSION_=DBVERSION_+1"
                        + " WHERE DBID_=?", type, string, number, decimal, date, row.get("DBID_"));
                return;
            }
        }
        // A new row always goes on the execution passed in, and HASVARS_ is set only in this case.
        jdbc.update("INSERT INTO JBPM4_VARIABLE (DBID_, CLASS_, DBVERSION_, KEY_, HIST_, EXECUTION_, STRING_VALUE_, LONG_VALUE_, DOUBLE_VALUE_, DATE_VALUE_)"
                + " VALUES (?, ?, 0, ?, 0, ?, ?, ?, ?, ?)", nextDbid(), type, name, execution.getDbid(), string, number, decimal, date);
        jdbc.update("UPDATE JBPM4_EXECUTION SET HASVARS_=1 WHERE DBID_=?", execution.getDbid());
    }

    /** removes the variable from where the execution sees it */
    public void removeVariable(ExecutionImpl execution, String name) {
        // Deletes only the nearest row. If a parent also has the name, getVariable then sees the
        // parent's value.
        for (ExecutionImpl scope = execution; scope != null; scope = parent(scope)) {
            if (jdbc.update("DELETE FROM JBPM4_VARIABLE WHERE EXECUTION_=? AND KEY_=?", scope.getDbid(), name) > 0) {
                return;
            }
        }
    }

    /* ------------------------------------------------------------ tasks and participations */

    private static final RowMapper<TaskImpl> TASK_MAPPER = (rs, i) -> {
        TaskImpl task = new TaskImpl();
        task.setDbid(rs.getLong("DBID_"));
        task.setName(rs.getString("NAME_"));
        task.setDescr(rs.getString("DESCR_"));
        task.setState(rs.getString("STATE_"));
        task.setAssignee(rs.getString("ASSIGNEE_"));
        task.setForm(rs.getString("FORM_"));
        task.setPriority(rs.getInt("PRIORITY_"));
        task.setCreate(rs.getTimestamp("CREATE_"));
        task.setDuedate(rs.getTimestamp("DUEDATE_"));
        task.setExecutionId(rs.getString("EXECUTION_ID_"));
        task.setActivityName(rs.getString("ACTIVITY_NAME_"));
        // getObject keeps NULL as null; getLong would give 0.
        task.setProcinst(toLong(rs.getObject("PROCINST_")));
        task.setSupertask(toLong(rs.getObject("SUPERTASK_")));
        task.setSwimlane(toLong(rs.getObject("SWIMLANE_")));
        return task;
    };

    /**
     * The one object of the task while someone holds it, brought up to the row just read (or the
     * row's object, which becomes the one).
     */
    private TaskImpl live(TaskImpl row) {
        WeakReference<TaskImpl> reference = liveTasks.get(row.getDbid());
        TaskImpl task = reference == null ? null : reference.get();
        if (task == null) {
            register(row);
            return row;
        }
        // The object already handed out is updated to the row just read, so every holder sees the
        // same values. It is detached while the values are copied in.
        task.setAttached(false);
        task.setName(row.getName());
        task.setDescr(row.getDescription());
        task.setState(row.getState());
        task.setAssignee(row.getAssignee());
        task.setForm(row.getFormResourceName());
        task.setPriority(row.getPriority());
        task.setCreate(row.getCreateTime());
        task.setDuedate(row.getDuedate());
        task.setExecutionId(row.getExecutionId());
        task.setActivityName(row.getActivityName());
        task.setProcinst(row.getProcinst());
        task.setSupertask(row.getSupertask());
        task.setSwimlane(row.getSwimlane());
        task.setAttached(true);
        return task;
    }

    private void register(TaskImpl task) {
        task.setAttached(true);
        // Cleared references are only swept once the map holds over 1000 entries. Entries still
        // held stay, so the map is not capped.
        if (liveTasks.size() > 1000) {
            liveTasks.values().removeIf(reference -> reference.get() == null);
        }
        liveTasks.put(task.getDbid(), new WeakReference<TaskImpl>(task));
    }

    /** the tasks matching the condition (on JBPM4_TASK's columns), oldest first */
    public List<TaskImpl> findTasks(String where, Object... args) {
        List<TaskImpl> tasks = new ArrayList<TaskImpl>();
        // where goes into the SQL text; args are bound.
        for (TaskImpl row : jdbc.query("SELECT DBID_, NAME_, DESCR_, STATE_, ASSIGNEE_, FORM_, PRIORITY_, CREATE_, DUEDATE_, EXECUTION_ID_, ACTIVITY_NAME_,"
                + " PROCINST_, SUPERTASK_, SWIMLANE_ FROM JBPM4_TASK WHERE " + where + " ORDER BY DBID_", TASK_MAPPER, args)) {
            tasks.add(live(row));
        }
        return tasks;
    }

    /** the task with this id, or null (also for an id that is not a task id) */
    public TaskImpl findTask(String taskId) {
        long dbid;
        try {
            // null, "" and text that is not a number (e.g. "abc") give null; surrounding spaces
            // are ignored.
            dbid = Long.parseLong(taskId == null ? "" : taskId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        List<TaskImpl> tasks = findTasks("DBID_=?", dbid);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /** stores a new task (a sub-task when its supertask is set) and attaches it */
    public void insertTask(TaskImpl task, Long executionDbid) {
        // Any dbid set before is replaced. The create time must be set, since it is read with
        // getTime().
        task.setDbid(nextDbid());
        // STATE_ is always open, SIGNALLING_ is 1 and DELAYTASK_ is '0'. TASKDEFNAME_ takes the
        // activity name.
        jdbc.update("INSERT INTO JBPM4_TASK (DBID_, CLASS_, DBVERSION_, NAME_, DESCR_, STATE_, ASSIGNEE_, FORM_, PRIORITY_, CREATE_, DUEDATE_,"
                        + " SIGNALLING_, EXECUTION_ID_, ACTIVITY_NAME_, HASVARS_, SUPERTASK_, EXECUTION_, PROCINST_, SWIMLANE_, TASKDEFNAME_, DELAYTASK_)"
                        + " VALUES (?, 'Task', 0, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, 0, ?, ?, ?, ?, ?, '0')", task.getDbid(), task.getName(),
                task.getDescription(), TaskImpl.STATE_OPEN, task.getAssignee(), task.getFormResourceName(), task.getPriority(),
                new Timestamp(task.getCreateTime().getTime()), task.getDuedate(), task.getExecutionId(), task.getActivityName(),
                task.getSupertask(), executionDbid, task.getProcinst(), task.getSwimlane(), task.getActivityName());
        register(task);
    }

    /** sets one column of the task's row */
    public void updateTask(long dbid, String column, Object value) {
        // column goes into the SQL text; only the value and dbid are bound.
        jdbc.update("UPDATE JBPM4_TASK SET " + column + "=?, DBVERSION_=DBVERSION_+1 WHERE DBID_=?", value, dbid);
    }

    /**
     * Writes the task's assignee (null or "": unassigned) to its row, its history and the swimlane it
     * is assigned through.
     */
    public void assignTask(TaskImpl task, String assignee) {
        updateTask(task.getDbid(), "ASSIGNEE_", assignee);
        // The history task shares the task's key (see insertHistoryTask), so the same dbid finds
        // it.
        jdbc.update("UPDATE JBPM4_HIST_TASK SET ASSIGNEE_=? WHERE DBID_=?", assignee, task.getDbid());
        if (task.getSwimlane() != null) {
            update("JBPM4_SWIMLANE", "ASSIGNEE_", assignee, task.getSwimlane());
        }
    }

    /** deletes the task with its sub-tasks and participations */
    public void deleteTask(long dbid) {
        // Sub-tasks, at any depth, are deleted before their parent task.
        for (Long subTask : jdbc.queryForList("SELECT DBID_ FROM JBPM4_TASK WHERE SUPERTASK_=?", Long.class, dbid)) {
            deleteTask(subTask);
        }
        jdbc.update("DELETE FROM JBPM4_PARTICIPATION WHERE TASK_=?", dbid);
        jdbc.update("DELETE FROM JBPM4_TASK WHERE DBID_=?", dbid);
    }

    /** adds a participation of a user or group in the task */
    public void insertParticipation(long taskDbid, String userId, String groupId, String type) {
        // One of userId and groupId is normally null. HANDLE_ is always '0'.
        jdbc.update("INSERT INTO JBPM4_PARTICIPATION (DBID_, DBVERSION_, GROUPID_, USERID_, TYPE_, TASK_, HANDLE_) VALUES (?, 0, ?, ?, ?, ?, '0')",
                nextDbid(), groupId, userId, type, taskDbid);
    }

    /** the participations of the task, oldest first, attached to their rows */
    public List<ParticipationImpl> findParticipations(long taskDbid) {
        return jdbc.query("SELECT DBID_, USERID_, GROUPID_, TYPE_ FROM JBPM4_PARTICIPATION WHERE TASK_=? ORDER BY DBID_", (rs, i) -> {
            ParticipationImpl participation = new ParticipationImpl();
            participation.setId(rs.getString("DBID_"));
            participation.setUserId(rs.getString("USERID_"));
            participation.setGroupId(rs.getString("GROUPID_"));
            participation.setType(rs.getString("TYPE_"));
            participation.attach();
            return participation;
        }, taskDbid);
    }

    /* ------------------------------------------------------------ history */

    /** starts the history of a process instance (same key as the instance) */
    public void insertHistoryProcessInstance(ExecutionImpl processInstance) {
        // The history row takes the instance's key, which is why activity history (HPROCI_) can
        // use execution.getInstanceDbid().
        jdbc.update("INSERT INTO JBPM4_HIST_PROCINST (DBID_, DBVERSION_, ID_, PROCDEFID_, KEY_, START_, STATE_, NEXTIDX_) VALUES (?, 0, ?, ?, ?, ?, 'active', 1)",
                processInstance.getDbid(), processInstance.getId(), processInstance.getProcessDefinitionId(), processInstance.getKey(), now());
    }

    /** ends the history of a process instance with this state and end activity */
    public void endHistoryProcessInstance(long dbid, String state, String endActivity) {
        // The duration is counted in whole seconds, then multiplied by 1000; for example, 75 s
        // gives 75000.
        jdbc.update("UPDATE JBPM4_HIST_PROCINST SET END_=?, DURATION_=TIMESTAMPDIFF(SECOND, START_, ?)*1000, STATE_=?, ENDACTIVITY_=?,"
                + " DBVERSION_=DBVERSION_+1 WHERE DBID_=?", now(), now(), state, endActivity, dbid);
    }

    /** the history of the process instance with this id, attached to its row, or null */
    public HistoryProcessInstanceImpl findHistoryProcessInstance(String processInstanceId) {
        List<HistoryProcessInstanceImpl> list = jdbc.query("SELECT DBID_, STATE_, ENDACTIVITY_, START_, END_ FROM JBPM4_HIST_PROCINST WHERE ID_=?",
                (rs, i) -> {
                    HistoryProcessInstanceImpl history = new HistoryProcessInstanceImpl();
                    history.setState(rs.getString("STATE_"));
                    history.setEndActivityName(rs.getString("ENDACTIVITY_"));
                    history.setStartTime(rs.getTimestamp("START_"));
                    history.setEndTime(rs.getTimestamp("END_"));
                    history.setDbid(rs.getLong("DBID_"));
                    return history;
                }, processInstanceId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** records the history of a new task */
    public void insertHistoryTask(TaskImpl task) {
        // This must run after insertTask, because it reuses the task's dbid as its own key.
        jdbc.update("INSERT INTO JBPM4_HIST_TASK (DBID_, DBVERSION_, EXECUTION_, ASSIGNEE_, PRIORITY_, STATE_, CREATE_, NEXTIDX_) VALUES (?, 0, ?, ?, ?, ?, ?, 1)",
                task.getDbid(), task.getExecutionId(), task.getAssignee(), task.getPriority(), TaskImpl.STATE_OPEN, now());
    }

    /** records that the task was completed along this outcome */
    public void completeHistoryTask(TaskImpl task, String outcome) {
        jdbc.update("UPDATE JBPM4_HIST_TASK SET END_=?, DURATION_=TIMESTAMPDIFF(SECOND, CREATE_, ?)*1000, STATE_='completed', OUTCOME_=?, ASSIGNEE_=?,"
                + " DBVERSION_=DBVERSION_+1 WHERE DBID_=?", now(), now(), outcome, task.getAssignee(), task.getDbid());
    }

    /**
     * Records the passage of an execution through an activity: a task activity is open until its
     * task is completed; any other is left at once along the transition given.
     */
    public void insertHistoryActivity(ExecutionImpl execution, ActivityImpl activity, Long taskDbid, String transition) {
        boolean task = taskDbid != null;
        Timestamp now = now();
        // A task activity is left with END_ and DURATION_ NULL until endHistoryActivityOfTask
        // closes it. Any other activity gets END_ equal to START_ and DURATION_ 0. CLASS_ "task"
        // tells findHistoryActivities to attach the task history.
        jdbc.update("INSERT INTO JBPM4_HIST_ACTINST (DBID_, CLASS_, DBVERSION_, HPROCI_, TYPE_, EXECUTION_, ACTIVITY_NAME_, START_, END_, DURATION_, TRANSITION_, NEXTIDX_, HTASK_)"
                        + " VALUES (?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?)", nextDbid(), task ? "task" : "act", execution.getInstanceDbid(), activity.getType(),
                execution.getId(), activity.getName(), now, task ? null : now, task ? null : 0L, transition, taskDbid);
    }

    /** records that the task's activity was left along this transition */
    public void endHistoryActivityOfTask(long taskDbid, String transition) {
        // Only the passage still open (END_ NULL) for this task is closed.
        jdbc.update("UPDATE JBPM4_HIST_ACTINST SET END_=?, DURATION_=TIMESTAMPDIFF(SECOND, START_, ?)*1000, TRANSITION_=?, DBVERSION_=DBVERSION_+1"
                + " WHERE HTASK_=? AND END_ IS NULL", now(), now(), transition, taskDbid);
    }

    /**
     * The activity history of the process instance in the given order (columns of
     * JBPM4_HIST_ACTINST); task activities come with the history of their task.
     */
    public List<HistoryActivityInstance> findHistoryActivities(String processInstanceId, String orderSql) {
        // orderSql is appended to the SQL unbound. The LEFT JOIN keeps task activities that have
        // no history task row; those get no history task.
        return jdbc.query("SELECT a.*, t.DBID_ AS T_DBID, t.ASSIGNEE_ AS T_ASSIGNEE FROM JBPM4_HIST_ACTINST a LEFT JOIN JBPM4_HIST_TASK t ON t.DBID_=a.HTASK_"
                + " WHERE a.HPROCI_=(SELECT DBID_ FROM JBPM4_HIST_PROCINST WHERE ID_=?) ORDER BY " + orderSql, (rs, i) -> {
            HistoryActivityInstanceImpl activity;
            if ("task".equals(rs.getString("CLASS_"))) {
                HistoryTaskInstanceImpl taskActivity = new HistoryTaskInstanceImpl();
                if (rs.getObject("T_DBID") != null) {
                    HistoryTaskImpl historyTask = new HistoryTaskImpl();
                    historyTask.setId(rs.getString("T_DBID"));
                    historyTask.setAssignee(rs.getString("T_ASSIGNEE"));
                    taskActivity.setHistoryTask(historyTask);
                }
                activity = taskActivity;
            } else {
                activity = new HistoryActivityInstanceImpl();
            }
            activity.setExecutionId(rs.getString("EXECUTION_"));
            activity.setActivityName(rs.getString("ACTIVITY_NAME_"));
            activity.setType(rs.getString("TYPE_"));
            activity.setTransitionName(rs.getString("TRANSITION_"));
            activity.setStartTime(rs.getTimestamp("START_"));
            activity.setEndTime(rs.getTimestamp("END_"));
            // An open task activity has DURATION_ NULL, which is read as 0.
            activity.setDuration(rs.getLong("DURATION_"));
            return activity;
        }, processInstanceId);
    }

    /** adds a comment to the task's history */
    public void insertComment(long taskDbid, String message) {
        // USERID_ is not written here.
        jdbc.update("INSERT INTO JBPM4_HIST_DETAIL (DBID_, CLASS_, DBVERSION_, TIME_, HTASK_, MESSAGE_) VALUES (?, 'comment', 0, ?, ?, ?)",
                nextDbid(), now(), taskDbid, message);
    }

    /** the comments of the task, oldest first, attached to their rows */
    public List<HistoryCommentImpl> findComments(long taskDbid) {
        return jdbc.query("SELECT DBID_, USERID_, MESSAGE_, TIME_ FROM JBPM4_HIST_DETAIL WHERE HTASK_=? AND CLASS_='comment' ORDER BY DBID_", (rs, i) -> {
            HistoryCommentImpl comment = new HistoryCommentImpl();
            comment.setId(rs.getString("DBID_"));
            comment.setUserId(rs.getString("USERID_"));
            comment.setMessage(rs.getString("MESSAGE_"));
            comment.setTime(rs.getTimestamp("TIME_"));
            comment.attach();
            return comment;
        }, taskDbid);
    }

    /** deletes the history of the process instance */
    public void deleteHistory(String processInstanceId) {
        // If the instance has no history, nothing is deleted.
        Long dbid = jdbc.queryForList("SELECT DBID_ FROM JBPM4_HIST_PROCINST WHERE ID_=?", Long.class, processInstanceId).stream().findFirst().orElse(null);
        if (dbid == null) {
            return;
        }
        // Comments and history tasks are found through the activity rows, so they must go before
        // those rows are deleted below.
        List<Long> taskIds = jdbc.queryForList("SELECT HTASK_ FROM JBPM4_HIST_ACTINST WHERE HPROCI_=? AND HTASK_ IS NOT NULL", Long.class, dbid);
        for (Long taskId : taskIds) {
            jdbc.update("DELETE FROM JBPM4_HIST_DETAIL WHERE HTASK_=?", taskId);
            jdbc.update("DELETE FROM JBPM4_HIST_TASK WHERE DBID_=?", taskId);
        }
        jdbc.update("DELETE FROM JBPM4_HIST_VAR WHERE HPROCI_=?", dbid);
        jdbc.update("DELETE FROM JBPM4_HIST_ACTINST WHERE HPROCI_=?", dbid);
        jdbc.update("DELETE FROM JBPM4_HIST_PROCINST WHERE DBID_=?", dbid);
    }

    /* ------------------------------------------------------------ deployments and definitions */

    /**
     * Stores a deployment of one process file: the file (JBPM4_LOB) and, for the definition it
     * holds, its id, key and version (JBPM4_DEPLOYPROP, under the process name). Returns its id.
     */
    public String insertDeployment(String resourceName, byte[] content, ProcessDefinitionImpl definition) {
        // The deployment, the file and each property each take a key from the counter.
        long deployment = nextDbid();
        jdbc.update("INSERT INTO JBPM4_DEPLOYMENT (DBID_, NAME_, TIMESTAMP_, STATE_) VALUES (?, ?, ?, 'active')", deployment, resourceName,
                System.currentTimeMillis());
        jdbc.update("INSERT INTO JBPM4_LOB (DBID_, DBVERSION_, BLOB_VALUE_, DEPLOYMENT_, NAME_) VALUES (?, 0, ?, ?, ?)", nextDbid(), content,
                deployment, resourceName);
        String objectName = definition.getName();
        insertProperty(deployment, objectName, "pdid", definition.getId(), null);
        insertProperty(deployment, objectName, "pdkey", definition.getKey(), null);
        insertProperty(deployment, objectName, "pdversion", null, definition.getVersion());
        insertProperty(deployment, objectName, "langid", "jpdl-4.4", null);
        definition.setDeploymentId(String.valueOf(deployment));
        // Caching the definition here means findDefinition does not have to parse the file again.
        repositoryCache.set(definition.getDeploymentId(), objectName, definition);
        return definition.getDeploymentId();
    }

    private void insertProperty(long deployment, String objectName, String key, String stringValue, Long longValue) {
        jdbc.update("INSERT INTO JBPM4_DEPLOYPROP (DBID_, DEPLOYMENT_, OBJNAME_, KEY_, STRINGVAL_, LONGVAL_) VALUES (?, ?, ?, ?, ?, ?)", nextDbid(),
                deployment, objectName, key, stringValue, longValue);
    }

    /** the next version of the process with this key: one more than the highest deployed */
    public long nextVersion(String key) {
        // Takes the highest version over every deployment of the key; none gives 1. For example,
        // versions 1 to 3 give 4, and after the deployment of version 3 is deleted, the next
        // version is 3 again.
        Long version = jdbc.queryForObject("SELECT MAX(v.LONGVAL_) FROM JBPM4_DEPLOYPROP k JOIN JBPM4_DEPLOYPROP v ON v.DEPLOYMENT_=k.DEPLOYMENT_"
                + " AND v.OBJNAME_=k.OBJNAME_ AND v.KEY_='pdversion' WHERE k.KEY_='pdkey' AND k.STRINGVAL_=?", Long.class, key);
        return version == null ? 1 : version + 1;
    }

    /** the id of the latest deployed definition of the process with this key, or null */
    public String findLatestDefinitionId(String key) {
        // The highest version comes first, and only that row is used.
        List<String> ids = jdbc.queryForList("SELECT i.STRINGVAL_ FROM JBPM4_DEPLOYPROP k JOIN JBPM4_DEPLOYPROP v ON v.DEPLOYMENT_=k.DEPLOYMENT_"
                + " AND v.OBJNAME_=k.OBJNAME_ AND v.KEY_='pdversion' JOIN JBPM4_DEPLOYPROP i ON i.DEPLOYMENT_=k.DEPLOYMENT_ AND i.OBJNAME_=k.OBJNAME_"
                + " AND i.KEY_='pdid' WHERE k.KEY_='pdkey' AND k.STRINGVAL_=? ORDER BY v.LONGVAL_ DESC", String.class, key);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** the deployment with this id and the definitions it deployed, or null */
    public DeploymentImpl findDeployment(String deploymentId) {
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT DEPLOYMENT_, OBJNAME_, KEY_, STRINGVAL_, LONGVAL_ FROM JBPM4_DEPLOYPROP"
                + " WHERE DEPLOYMENT_=(SELECT DBID_ FROM JBPM4_DEPLOYMENT WHERE DBID_=?) ORDER BY DBID_", deploymentId);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Map<String, Object>> objects = new LinkedHashMap<String, Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            String objectName = str(row.get("OBJNAME_"));
            if (!objects.containsKey(objectName)) {
                objects.put(objectName, new LinkedHashMap<String, Object>());
            }
            // Properties are grouped by process name in the order first seen. Each property's
            // value is STRINGVAL_ when set, else LONGVAL_.
            objects.get(objectName).put(str(row.get("KEY_")), row.get("STRINGVAL_") != null ? row.get("STRINGVAL_") : row.get("LONGVAL_"));
        }
        DeploymentImpl deployment = new DeploymentImpl();
        deployment.setId(deploymentId);
        for (Map<String, Object> properties : objects.values()) {
            deployment.addProcessDefinition(str(properties.get("pdkey")), str(properties.get("pdid")), toLong(properties.get("pdversion")));
        }
        return deployment;
    }

    /**
     * The deployed definition with this id, or null. It is parsed from its process file once and
     * then kept in the repository cache, so changes made to it at run time hold until the cache is
     * cleared.
     */
    public ProcessDefinitionImpl findDefinition(String processDefinitionId) {
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT DEPLOYMENT_, OBJNAME_ FROM JBPM4_DEPLOYPROP WHERE KEY_='pdid' AND STRINGVAL_=?",
                processDefinitionId);
        if (rows.isEmpty()) {
            return null;
        }
        String deploymentId = str(rows.get(0).get("DEPLOYMENT_"));
        String objectName = str(rows.get(0).get("OBJNAME_"));
        // The cache is keyed by deployment id and process name.
        ProcessDefinitionImpl definition = (ProcessDefinitionImpl) repositoryCache.get(deploymentId, objectName);
        if (definition == null) {
            List<byte[]> files = jdbc.queryForList("SELECT BLOB_VALUE_ FROM JBPM4_LOB WHERE DEPLOYMENT_=? ORDER BY DBID_", byte[].class, deploymentId);
            // Every file of the deployment is parsed; if several files carry the name, the last
            // one wins.
            for (byte[] file : files) {
                ProcessDefinitionImpl parsed = JpdlParser.parse(new ByteArrayInputStream(file));
                if (objectName.equals(parsed.getName())) {
                    definition = parsed;
                }
            }
            if (definition == null) {
                return null;
            }
            DeploymentImpl deployment = findDeployment(deploymentId);
            definition.setId(processDefinitionId);
            definition.setVersion(deployment.getProcessDefinitionVersion(definition.getKey()));
            definition.setDeploymentId(deploymentId);
            repositoryCache.set(deploymentId, objectName, definition);
        }
        return definition;
    }

    /** deletes the deployment: its process files and properties, and forgets its definitions */
    public void deleteDeployment(String deploymentId) {
        // Only the deployment is deleted here. The runtime and history rows of its instances are
        // not touched.
        jdbc.update("DELETE FROM JBPM4_LOB WHERE DEPLOYMENT_=?", deploymentId);
        jdbc.update("DELETE FROM JBPM4_DEPLOYPROP WHERE DEPLOYMENT_=?", deploymentId);
        jdbc.update("DELETE FROM JBPM4_DEPLOYMENT WHERE DBID_=?", deploymentId);
        repositoryCache.remove(deploymentId);
    }
}
