/*
 * Stand-in for jBPM 4's org.jbpm.api.task.Participation (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.task;

/**
 * A user's (or group's) part in a task, e.g. "candidate", "viewer", "client", "replaced-assignee".
 */
public interface Participation {

    /** the participation id (the JBPM4_PARTICIPATION key DBID_, as text) */
    String getId();

    String getUserId();

    String getGroupId();

    /** the participation type */
    String getType();
}
