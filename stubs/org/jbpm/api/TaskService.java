/*
 * Stand-in for jBPM 4's org.jbpm.api.TaskService (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

import java.util.List;
import java.util.Set;

import org.jbpm.api.history.HistoryComment;
import org.jbpm.api.task.Participation;
import org.jbpm.api.task.Task;

/**
 * Reads, assigns and completes tasks, their participants and comments.
 */
public interface TaskService {

    /** the task with this id, or null when there is none (e.g. already completed) */
    Task getTask(String taskId);

    /** a query over the open tasks */
    TaskQuery createTaskQuery();

    /** sets the assignee of the task (null or "" leaves it unassigned) */
    void assignTask(String taskId, String userId);

    /** completes the task and leaves its activity along the outgoing transition of this name */
    void completeTask(String taskId, String outcome);

    /** the names of the outgoing transitions of the task's activity */
    Set<String> getOutcomes(String taskId);

    /** the sub-tasks of the task */
    List<Task> getSubTasks(String taskId);

    /** adds a comment to the task's history */
    void addTaskComment(String taskId, String message);

    /** the comments of the task, oldest first */
    List<HistoryComment> getTaskComments(String taskId);

    /** adds a participation of the user in the given role (e.g. "candidate", "replaced-assignee") */
    void addTaskParticipatingUser(String taskId, String userId, String participationType);

    /** removes that participation of the user */
    void removeTaskParticipatingUser(String taskId, String userId, String participationType);

    /** the participations of the task */
    List<Participation> getTaskParticipations(String taskId);
}
