/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.history.model.HistoryProcessInstanceImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.history.model;

import java.util.Date;

import org.jbpm.api.history.HistoryProcessInstance;
import org.jbpm.pvm.internal.engine.JbpmDb;

/**
 * A row of the process instance history (JBPM4_HIST_PROCINST). A state set on a row that the engine
 * handed out is written to the row at once (the project marks suspended instances "HANDUPED").
 */
public class HistoryProcessInstanceImpl implements HistoryProcessInstance {

    private long dbid;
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
        // Unlike jBPM 4's plain setter, this updates a row the engine handed out at once.
        if (dbid != 0) {
            JbpmDb.get().update("JBPM4_HIST_PROCINST", "STATE_", state, dbid);
        }
    }

    /** attaches the history to its row (the JBPM4_HIST_PROCINST key) */
    public void setDbid(long dbid) {
        this.dbid = dbid;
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
