/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.task.TaskImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md): it loads
 * and stores these objects in JBPM4_TASK / JBPM4_PARTICIPATION.
 */
package org.jbpm.pvm.internal.task;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.model.ExecutionImpl;

/**
 * A task: its name and activity, assignee, state, sub-tasks and participants, and the execution and
 * process instance it belongs to.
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
    private ExecutionImpl execution;
    private ExecutionImpl processInstance;
    private Set<Task> subTasks = new LinkedHashSet<Task>();
    private Set<ParticipationImpl> participations = new LinkedHashSet<ParticipationImpl>();

    public TaskImpl() {
        this.createTime = new Date();
    }

    /**
     * Creates an open sub-task with the given name, belonging to the same execution and process
     * instance as this task, and adds it to this task's sub-tasks.
     */
    @Override
    public Task createSubTask(String name) {
        TaskImpl subTask = new TaskImpl();
        subTask.setName(name);
        subTask.setExecution(execution);
        subTask.setProcessInstance(processInstance);
        subTasks.add(subTask);
        return subTask;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getFormResourceName() {
        return formResourceName;
    }

    public void setFormResourceName(String formResourceName) {
        this.formResourceName = formResourceName;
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
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDuedate(Date duedate) {
        this.duedate = duedate;
    }

    /** the execution that reached the task's activity */
    public ExecutionImpl getExecution() {
        return execution;
    }

    public void setExecution(ExecutionImpl execution) {
        this.execution = execution;
    }

    /** the process instance the task belongs to */
    public ExecutionImpl getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ExecutionImpl processInstance) {
        this.processInstance = processInstance;
    }

    public Set<Task> getSubTasks() {
        return subTasks;
    }

    /** every participation of the task */
    public Set<ParticipationImpl> getAllParticipants() {
        return participations;
    }
}
