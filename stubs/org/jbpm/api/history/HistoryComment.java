/*
 * Stand-in for jBPM 4's org.jbpm.api.history.HistoryComment (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.history;

/**
 * A comment in a task's history.
 */
public interface HistoryComment extends HistoryDetail {

    /** the comment text */
    String getMessage();

    /** the user the comment is recorded for (the project also keeps markers such as "userId_batchtask" here) */
    String getUserId();
}
