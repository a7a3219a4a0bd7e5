/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.task.TaskImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see README): it loads
 * and stores these objects in JBPM4_TASK / JBPM4_PARTICIPATION.
 */
package org.jbpm.pvm.internal.task;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.engine.JbpmDb;
import org.jbpm.pvm.internal.model.ExecutionImpl;

/**
 * A task (a row of JBPM4_TASK): its name and activity, assignee, state, sub-tasks and participants,
 * and the execution and process instance it belongs to.
 * <p>
 * A task the engine hands out is attached to its row: what the caller sets on it (assignee,
 * description, priority, form) is written to the row at once, and while the caller holds it the
 * engine hands out this same object for the task, so it sees what is done to the task through the
 * task service (e.g. its assignment). The project also reads task rows with
 * its own SQL into this class (the row mapper sets the properties named after the columns: DBID_,
 * DESCR_, FORM_, CREATE_, EXECUTION_ID_, PROCINST_ ...); such a copy is not attached and only read.
 */
public class TaskImpl implements OpenTask {

    /** state of a task that is still to be done */
    public static final String STATE_OPEN = "open";

    private String id;
    private String name;
    private String activityName;
    private String assignee;
    private String description;
    private String formResourceName;
    private String state = STATE_OPEN;
    private int priority;
    private Date createTime;
    private Date duedate;
    private String executionId;
    private Long procinst;
    private Long supertask;
    private Long swimlane;
    private boolean attached;

    public TaskImpl() {
        this.createTime = new Date();
    }

    /** whether what is set on the task is written to its row */
    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    private void write(String column, Object value) {
        if (attached) {
            // The row is updated at once, not on Hibernate flush as in jBPM; a copy that is not
            // attached only changes the field.
            JbpmDb.get().updateTask(getDbid(), column, value);
        }
    }

    /**
     * Creates an open sub-task with the given name, belonging to the same execution and process
     * instance as this task, and stores it under this task.
     */
    @Override
    public Task createSubTask(String name) {
        TaskImpl subTask = new TaskImpl();
        subTask.setName(name);
        subTask.setActivityName(activityName);
        subTask.setExecutionId(executionId);
        subTask.setProcinst(procinst);
        subTask.setSupertask(getDbid());
        JbpmDb.get().insertTask(subTask, null);
        return subTask;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** the JBPM4_TASK key */
    public long getDbid() {
        // The key is parsed from the id here, so a task with no id throws NumberFormatException;
        // jBPM keeps dbid as a long field.
        return Long.parseLong(id);
    }

    /** column DBID_ */
    public void setDbid(Long dbid) {
        this.id = dbid == null ? null : String.valueOf(dbid);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getAssignee() {
        return assignee;
    }

    @Override
    public void setAssignee(String assignee) {
        this.assignee = assignee;
        if (attached) {
            JbpmDb.get().assignTask(this, assignee);
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
        write("DESCR_", description);
    }

    /** column DESCR_ */
    public void setDescr(String descr) {
        this.description = descr;
    }

    @Override
    public String getFormResourceName() {
        return formResourceName;
    }

    public void setFormResourceName(String formResourceName) {
        this.formResourceName = formResourceName;
        write("FORM_", formResourceName);
    }

    /** column FORM_ */
    public void setForm(String form) {
        this.formResourceName = form;
    }

    /** "open" while the task is to be done */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
        write("PRIORITY_", priority);
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    /** column CREATE_ */
    public void setCreate(Date create) {
        this.createTime = create;
    }

    public Date getDuedate() {
        return duedate;
    }

    public void setDuedate(Date duedate) {
        this.duedate = duedate;
    }

    /** the id (ID_) of the execution that reached the task's activity */
    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    /** the dbid of the process instance execution */
    public Long getProcinst() {
        return procinst;
    }

    public void setProcinst(Long procinst) {
        this.procinst = procinst;
    }

    /** the dbid of the task this one is a sub-task of, or null */
    public Long getSupertask() {
        return supertask;
    }

    public void setSupertask(Long supertask) {
        this.supertask = supertask;
    }

    /** the dbid of the swimlane (JBPM4_SWIMLANE) the task is assigned through, or null */
    public Long getSwimlane() {
        return swimlane;
    }

    public void setSwimlane(Long swimlane) {
        this.swimlane = swimlane;
    }

    /** the execution that reached the task's activity */
    public ExecutionImpl getExecution() {
        return JbpmDb.get().findExecution(executionId);
    }

    /** the process instance the task belongs to */
    public ExecutionImpl getProcessInstance() {
        return procinst == null ? null : JbpmDb.get().findExecution(procinst);
    }

    /** the sub-tasks of the task, oldest first */
    public Set<Task> getSubTasks() {
        return new LinkedHashSet<Task>(JbpmDb.get().findTasks("SUPERTASK_=?", getDbid()));
    }

    /** every participation of the task */
    public Set<ParticipationImpl> getAllParticipants() {
        return new LinkedHashSet<ParticipationImpl>(JbpmDb.get().findParticipations(getDbid()));
    }
}
