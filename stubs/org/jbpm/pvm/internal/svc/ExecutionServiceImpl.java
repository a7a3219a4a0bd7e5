/*
 * Part of the workflow engine that stands in for jBPM 4 (see README): own code, written from this
 * project's calls. The execution service (Spring bean "executionService").
 */
package org.jbpm.pvm.internal.svc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.ProcessInstanceQuery;
import org.jbpm.pvm.internal.engine.JbpmDb;
import org.jbpm.pvm.internal.engine.ProcessRunner;
import org.jbpm.pvm.internal.model.ExecutionImpl;

/**
 * Starts process instances (of the latest version of a key), finds, ends and deletes them, and
 * reads and sets their variables. A process instance that has ended is no longer found; its
 * variables read as null.
 */
public class ExecutionServiceImpl implements ExecutionService {

    private final JbpmDb db;
    private final ProcessRunner runner;

    public ExecutionServiceImpl(JbpmDb db) {
        this.db = db;
        this.runner = new ProcessRunner(db);
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String processInstanceKey) {
        String pdid = db.findLatestDefinitionId(processDefinitionKey);
        if (pdid == null) {
            // An undeployed key throws IllegalArgumentException in this stub, whereas jBPM 4
            // throws its JbpmException, so a caller that catches JbpmException does not catch this
            // case.
            throw new IllegalArgumentException("流程【" + processDefinitionKey + "】未部署");
        }
        return runner.start(db.findDefinition(pdid), processInstanceKey);
    }

    @Override
    public ProcessInstance findProcessInstanceById(String processInstanceId) {
        ExecutionImpl execution = db.findExecution(processInstanceId);
        return execution == null || execution.getParentDbid() != 0 ? null : execution;
    }

    @Override
    public ProcessInstanceQuery createProcessInstanceQuery() {
        return new ProcessInstanceQuery() {
            private String processInstanceId;

            @Override
            public ProcessInstanceQuery processInstanceId(String id) {
                this.processInstanceId = id;
                return this;
            }

            @Override
            public ProcessInstance uniqueResult() {
                return findProcessInstanceById(processInstanceId);
            }
        };
    }

    private ExecutionImpl processInstance(String processInstanceId) {
        ExecutionImpl execution = (ExecutionImpl) findProcessInstanceById(processInstanceId);
        if (execution == null) {
            throw new IllegalArgumentException("流程实例【" + processInstanceId + "】不存在");
        }
        return execution;
    }

    @Override
    public void endProcessInstance(String processInstanceId, String state) {
        runner.end(processInstance(processInstanceId).getDbid(), state, null);
    }

    @Override
    public void deleteProcessInstance(String processInstanceId) {
        db.deleteRuntime(processInstance(processInstanceId).getDbid());
    }

    @Override
    public void deleteProcessInstanceCascade(String processInstanceId) {
        ExecutionImpl execution = (ExecutionImpl) findProcessInstanceById(processInstanceId);
        if (execution != null) {
            db.deleteRuntime(execution.getDbid());
        }
        db.deleteHistory(processInstanceId);
    }

    @Override
    public Object getVariable(String executionId, String variableName) {
        ExecutionImpl execution = db.findExecution(executionId);
        // An unknown execution id gives null here, and an empty map in getVariables below, unlike
        // jBPM 4, which throws JbpmException for an execution that does not exist.
        return execution == null ? null : db.getVariable(execution, variableName);
    }

    @Override
    public Map<String, Object> getVariables(String executionId, Set<String> variableNames) {
        Map<String, Object> values = new HashMap<String, Object>();
        ExecutionImpl execution = db.findExecution(executionId);
        if (execution != null) {
            Map<String, Object> variables = db.getVariables(execution);
            for (String name : variableNames) {
                if (variables.containsKey(name)) {
                    values.put(name, variables.get(name));
                }
            }
        }
        return values;
    }

    private ExecutionImpl execution(String executionId) {
        ExecutionImpl execution = db.findExecution(executionId);
        if (execution == null) {
            throw new IllegalArgumentException("流程执行【" + executionId + "】不存在");
        }
        return execution;
    }

    @Override
    public void setVariable(String executionId, String name, Object value) {
        db.setVariable(execution(executionId), name, value);
    }

    @Override
    public void setVariables(String executionId, Map<String, ?> variables) {
        ExecutionImpl execution = execution(executionId);
        for (Map.Entry<String, ?> variable : variables.entrySet()) {
            db.setVariable(execution, variable.getKey(), variable.getValue());
        }
    }
}
