/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.history.model.HistoryActivityInstanceImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.history.model;

import java.util.Date;

import org.jbpm.api.history.HistoryActivityInstance;

/**
 * A row of the activity history (JBPM4_HIST_ACTINST): one passage of an execution through an
 * activity, with its times and the transition it left by.
 */
public class HistoryActivityInstanceImpl implements HistoryActivityInstance {

    private String executionId;
    private String activityName;
    private String type;
    private String transitionName;
    private Date startTime;
    private Date endTime;
    private long duration;

    /** the id of the execution that passed the activity */
    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /** the jPDL node type, e.g. "task", "decision", "fork", "join" */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** the name of the transition the activity was left by; null while it is not left */
    public String getTransitionName() {
        return transitionName;
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /** null while the activity is not left */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /** milliseconds from start to end */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
