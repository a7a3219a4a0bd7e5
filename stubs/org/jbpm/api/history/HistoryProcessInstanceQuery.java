/*
 * Stand-in for jBPM 4's org.jbpm.api.history.HistoryProcessInstanceQuery (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.history;

/**
 * A query over process instance history.
 */
public interface HistoryProcessInstanceQuery {

    HistoryProcessInstanceQuery processInstanceId(String processInstanceId);

    /** the one matching history, or null */
    HistoryProcessInstance uniqueResult();
}
