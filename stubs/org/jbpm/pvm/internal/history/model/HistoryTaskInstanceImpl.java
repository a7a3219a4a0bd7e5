/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.history.model.HistoryTaskInstanceImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.history.model;

/**
 * The passage through a task activity, with the history of the task it created.
 */
public class HistoryTaskInstanceImpl extends HistoryActivityInstanceImpl {

    private HistoryTaskImpl historyTask;

    public HistoryTaskImpl getHistoryTask() {
        return historyTask;
    }

    public void setHistoryTask(HistoryTaskImpl historyTask) {
        this.historyTask = historyTask;
    }
}
