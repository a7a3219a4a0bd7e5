/*
 * Stand-in for jBPM 4's org.jbpm.api.history.HistoryProcessInstance (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.history;

import java.util.Date;

/**
 * The history of one process instance.
 */
public interface HistoryProcessInstance {

    /** the end state; the project records "userId#reason" when a process is ended by hand */
    String getState();

    /** the name of the activity the instance ended in */
    String getEndActivityName();

    Date getStartTime();

    Date getEndTime();
}
