/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.model.ExecutionImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.model;

import java.util.HashMap;
import java.util.Map;

import org.jbpm.api.model.OpenProcessInstance;

/**
 * An execution (for the top one: the process instance) of a process definition: where it stands
 * and the variables it carries.
 */
public class ExecutionImpl implements OpenProcessInstance {

    private String id;
    private String processDefinitionId;
    private ActivityImpl activity;
    private final Map<String, Object> variables = new HashMap<String, Object>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    /** the activity the execution is in */
    public ActivityImpl getActivity() {
        return activity;
    }

    public void setActivity(ActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public Object getVariable(String key) {
        return variables.get(key);
    }

    public void setVariable(String key, Object value) {
        variables.put(key, value);
    }

    @Override
    public void removeVariable(String key) {
        variables.remove(key);
    }
}
