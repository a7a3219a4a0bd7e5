/*
 * Stand-in for jBPM 4's org.jbpm.api.ProcessDefinition (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * A deployed process definition, as the repository queries answer it.
 */
public interface ProcessDefinition {
}
