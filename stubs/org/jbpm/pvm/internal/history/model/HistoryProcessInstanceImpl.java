/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.history.model.HistoryProcessInstanceImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.history.model;

import java.util.Date;

import org.jbpm.api.history.HistoryProcessInstance;

/**
 * A row of the process instance history (JBPM4_HIST_PROCINST).
 */
public class HistoryProcessInstanceImpl implements HistoryProcessInstance {

    private String state;
    private String endActivityName;
    private Date startTime;
    private Date endTime;

    @Override
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getEndActivityName() {
        return endActivityName;
    }

    public void setEndActivityName(String endActivityName) {
        this.endActivityName = endActivityName;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
