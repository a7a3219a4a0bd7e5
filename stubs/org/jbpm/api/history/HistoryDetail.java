/*
 * Stand-in for jBPM 4's org.jbpm.api.history.HistoryDetail (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.history;

/**
 * A detail recorded in a task's history (e.g. a comment).
 */
public interface HistoryDetail {
}
