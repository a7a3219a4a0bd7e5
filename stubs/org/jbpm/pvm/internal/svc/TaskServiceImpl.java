/*
 * Part of the workflow engine that stands in for jBPM 4 (see README): own code, written from this
 * project's calls. The task service (Spring bean "taskService").
 */
package org.jbpm.pvm.internal.svc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryComment;
import org.jbpm.api.task.Participation;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.engine.JbpmDb;
import org.jbpm.pvm.internal.engine.ProcessRunner;
import org.jbpm.pvm.internal.model.TransitionImpl;
import org.jbpm.pvm.internal.task.TaskImpl;

/**
 * Finds, assigns and completes tasks; keeps their participants and comments. Queries see the open
 * tasks of running processes, not sub-tasks.
 */
public class TaskServiceImpl implements TaskService {

    private final JbpmDb db;
    private final ProcessRunner runner;

    public TaskServiceImpl(JbpmDb db) {
        this.db = db;
        this.runner = new ProcessRunner(db);
    }

    private TaskImpl task(String taskId) {
        TaskImpl task = db.findTask(taskId);
        if (task == null) {
            // A missing task throws IllegalArgumentException in this stub, whereas jBPM 4's task
            // commands throw JbpmException.
            throw new IllegalArgumentException("任务【" + taskId + "】不存在");
        }
        return task;
    }

    private static long dbid(String taskId) {
        try {
            return Long.parseLong(taskId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("任务【" + taskId + "】不存在");
        }
    }

    @Override
    public Task getTask(String taskId) {
        return db.findTask(taskId);
    }

    @Override
    public TaskQuery createTaskQuery() {
        return new TaskQuery() {
            private final StringBuilder where = new StringBuilder("SUPERTASK_ IS NULL");
            private final List<Object> args = new ArrayList<Object>();

            private TaskQuery and(String condition, Object arg) {
                where.append(" AND ").append(condition);
                if (arg != null) {
                    args.add(arg);
                }
                return this;
            }

            @Override
            public TaskQuery processInstanceId(String processInstanceId) {
                return and("PROCINST_=(SELECT DBID_ FROM JBPM4_EXECUTION WHERE ID_=? AND PARENT_ IS NULL)", processInstanceId);
            }

            @Override
            public TaskQuery processDefinitionId(String processDefinitionId) {
                return and("EXECUTION_ IN (SELECT DBID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_=?)", processDefinitionId);
            }

            @Override
            public TaskQuery activityName(String activityName) {
                return and("ACTIVITY_NAME_=?", activityName);
            }

            @Override
            public TaskQuery unassigned() {
                return and("(ASSIGNEE_ IS NULL OR ASSIGNEE_='')", null);
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public List<Task> list() {
                return (List) db.findTasks(where.toString(), args.toArray());
            }

            @Override
            public Task uniqueResult() {
                List<Task> tasks = list();
                // With several matching tasks this stub returns the first one, whereas jBPM 4's
                // uniqueResult fails when the query has more than one result.
                return tasks.isEmpty() ? null : tasks.get(0);
            }
        };
    }

    @Override
    public void assignTask(String taskId, String userId) {
        task(taskId).setAssignee(userId);
    }

    @Override
    public void completeTask(String taskId, String outcome) {
        runner.completeTask(task(taskId), outcome);
    }

    @Override
    public Set<String> getOutcomes(String taskId) {
        Set<String> outcomes = new LinkedHashSet<String>();
        for (TransitionImpl transition : task(taskId).getExecution().getActivity().getOutgoingTransitions()) {
            outcomes.add(transition.getName());
        }
        return outcomes;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<Task> getSubTasks(String taskId) {
        return (List) db.findTasks("SUPERTASK_=?", dbid(taskId));
    }

    @Override
    public void addTaskComment(String taskId, String message) {
        db.insertComment(task(taskId).getDbid(), message);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<HistoryComment> getTaskComments(String taskId) {
        return (List) db.findComments(dbid(taskId));
    }

    @Override
    public void addTaskParticipatingUser(String taskId, String userId, String participationType) {
        db.insertParticipation(task(taskId).getDbid(), userId, null, participationType);
    }

    @Override
    public void removeTaskParticipatingUser(String taskId, String userId, String participationType) {
        db.jdbc().update("DELETE FROM JBPM4_PARTICIPATION WHERE TASK_=? AND USERID_=? AND TYPE_=?", dbid(taskId), userId, participationType);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<Participation> getTaskParticipations(String taskId) {
        return (List) db.findParticipations(dbid(taskId));
    }
}
