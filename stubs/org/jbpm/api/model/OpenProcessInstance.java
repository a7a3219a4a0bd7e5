/*
 * Stand-in for jBPM 4's org.jbpm.api.model.OpenProcessInstance (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.model;

import org.jbpm.api.ProcessInstance;

/**
 * The process instance execution, with its variables open to change.
 */
public interface OpenProcessInstance extends OpenExecution, ProcessInstance {
}
