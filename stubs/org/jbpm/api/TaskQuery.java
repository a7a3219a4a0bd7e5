/*
 * Stand-in for jBPM 4's org.jbpm.api.TaskQuery (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

import java.util.List;

import org.jbpm.api.task.Task;

/**
 * A query over the open tasks; each condition narrows it and returns the same query.
 */
public interface TaskQuery {

    TaskQuery processInstanceId(String processInstanceId);

    TaskQuery processDefinitionId(String processDefinitionId);

    /** only tasks of the activity with this name */
    TaskQuery activityName(String activityName);

    /** only tasks with no assignee */
    TaskQuery unassigned();

    List<Task> list();

    /** the one matching task, or null */
    Task uniqueResult();
}
