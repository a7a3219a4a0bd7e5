/*
 * Stand-in for jBPM 4's org.jbpm.api.history.HistoryActivityInstance (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.history;

/**
 * The passage of a process instance through one activity.
 */
public interface HistoryActivityInstance {

    String getActivityName();
}
