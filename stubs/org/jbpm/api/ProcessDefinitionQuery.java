/*
 * Stand-in for jBPM 4's org.jbpm.api.ProcessDefinitionQuery (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * A query over the deployed process definitions.
 */
public interface ProcessDefinitionQuery {

    ProcessDefinitionQuery processDefinitionId(String processDefinitionId);

    /** the one matching definition, or null */
    ProcessDefinition uniqueResult();
}
