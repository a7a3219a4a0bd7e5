/*
 * Stand-in for jBPM 4's org.jbpm.api.task.Task (jbpm-api), holding only the members this project
 * calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.task;

import java.util.Date;

/**
 * A task of a running process instance, as the workflow services read and change it.
 */
public interface Task {

    /** the task's id (the JBPM4_TASK key, as text) */
    String getId();

    /** the task's name; a sub-task's name is built by the caller */
    String getName();

    /** the name of the activity (process node) that created the task */
    String getActivityName();

    /** the assignee: a user id, several user ids joined by "," or a marker built by the caller */
    String getAssignee();

    void setAssignee(String assignee);

    /** when the task was created */
    Date getCreateTime();

    /** free text; the project keeps the ids of users still to act here */
    String getDescription();

    void setDescription(String description);

    /** the project keeps the submit type (e.g. "to_notake", "to_takeround") of a sub-task here */
    String getFormResourceName();

    int getPriority();

    void setPriority(int priority);
}
