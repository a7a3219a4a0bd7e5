/*
 * Stand-in for jBPM 4's org.jbpm.api.ProcessInstanceQuery (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * A query over the running process instances.
 */
public interface ProcessInstanceQuery {

    ProcessInstanceQuery processInstanceId(String processInstanceId);

    /** the one matching instance, or null (e.g. when it has ended) */
    ProcessInstance uniqueResult();
}
