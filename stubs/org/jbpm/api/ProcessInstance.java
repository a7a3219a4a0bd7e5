/*
 * Stand-in for jBPM 4's org.jbpm.api.ProcessInstance (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * A running instance of a deployed process definition.
 */
public interface ProcessInstance {

    /** the process instance id (e.g. "leave.10001") */
    String getId();

    /** the id of the process definition it runs (e.g. "leave-3") */
    String getProcessDefinitionId();
}
