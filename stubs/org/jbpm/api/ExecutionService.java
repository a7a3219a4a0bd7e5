/*
 * Stand-in for jBPM 4's org.jbpm.api.ExecutionService (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

import java.util.Map;
import java.util.Set;

/**
 * Starts, ends and deletes process instances and keeps their variables.
 */
public interface ExecutionService {

    /**
     * Starts the latest deployed version of the process with this key.
     *
     * @param processDefinitionKey the process key
     * @param processInstanceKey   the business key of the instance (the project passes the record's id)
     */
    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String processInstanceKey);

    /** the process instance with this id, or null */
    ProcessInstance findProcessInstanceById(String processInstanceId);

    /** a query over the running process instances */
    ProcessInstanceQuery createProcessInstanceQuery();

    /** ends the process instance, recording the given end state */
    void endProcessInstance(String processInstanceId, String state);

    /** deletes the process instance */
    void deleteProcessInstance(String processInstanceId);

    /** deletes the process instance together with its history */
    void deleteProcessInstanceCascade(String processInstanceId);

    /** the value of a variable of the execution, or null */
    Object getVariable(String executionId, String variableName);

    /** the values of the named variables that the execution has */
    Map<String, Object> getVariables(String executionId, Set<String> variableNames);

    void setVariable(String executionId, String name, Object value);

    void setVariables(String executionId, Map<String, ?> variables);
}
