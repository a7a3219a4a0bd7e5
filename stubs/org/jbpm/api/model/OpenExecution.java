/*
 * Stand-in for jBPM 4's org.jbpm.api.model.OpenExecution (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.model;

/**
 * An execution as a handler (e.g. a decision handler) sees it: its variables can be read and removed.
 */
public interface OpenExecution {

    /** the value of the variable, or null when the execution has none of that name */
    Object getVariable(String key);

    /** removes the variable from the execution */
    void removeVariable(String key);
}
