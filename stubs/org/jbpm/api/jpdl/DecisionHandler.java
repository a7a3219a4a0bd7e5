/*
 * Stand-in for jBPM 4's org.jbpm.api.jpdl.DecisionHandler (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.jpdl;

import java.io.Serializable;

import org.jbpm.api.model.OpenExecution;

/**
 * Chooses the outgoing transition of a jPDL decision node; the class is named in the process file.
 */
public interface DecisionHandler extends Serializable {

    /** the name of the transition the execution leaves the decision by */
    String decide(OpenExecution execution);
}
