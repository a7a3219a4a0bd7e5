/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.history.model.HistoryTaskImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.history.model;

/**
 * A row of the task history (JBPM4_HIST_TASK).
 */
public class HistoryTaskImpl {

    private String id;
    private String assignee;

    /** the task id (the same as the live task's id) */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }
}
