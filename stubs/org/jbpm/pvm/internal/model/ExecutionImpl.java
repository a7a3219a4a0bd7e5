/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.model.ExecutionImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see README): a row of
 * JBPM4_EXECUTION, whose variables live in JBPM4_VARIABLE.
 */
package org.jbpm.pvm.internal.model;

import org.jbpm.api.model.OpenProcessInstance;
import org.jbpm.pvm.internal.engine.JbpmDb;

/**
 * An execution (for the top one: the process instance) of a process definition: where it stands
 * and the variables it carries. Concurrent executions (below a fork) have the one that forked as
 * parent; variables are looked up from the execution up to the process instance.
 */
public class ExecutionImpl implements OpenProcessInstance {

    /** the process instance, waiting at its activity */
    public static final String STATE_ACTIVE_ROOT = "active-root";
    /** a concurrent path below a fork */
    public static final String STATE_ACTIVE_CONCURRENT = "active-concurrent";
    /** a parent whose concurrent paths are running */
    public static final String STATE_INACTIVE_CONCURRENT_ROOT = "inactive-concurrent-root";
    /** a concurrent path waiting in a join */
    public static final String STATE_INACTIVE_JOIN = "inactive-join";

    private long dbid;
    private String id;
    private String key;
    private String processDefinitionId;
    private String activityName;
    private String state;
    private long parentDbid;
    private long instanceDbid;

    /** the JBPM4_EXECUTION key */
    public long getDbid() {
        return dbid;
    }

    public void setDbid(long dbid) {
        this.dbid = dbid;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** the business key the process instance was started with (the project passes the record's id) */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** the dbid of the execution that forked this one, 0 for the process instance */
    public long getParentDbid() {
        return parentDbid;
    }

    public void setParentDbid(long parentDbid) {
        this.parentDbid = parentDbid;
    }

    /** the dbid of the process instance this execution belongs to (its own for the process instance) */
    public long getInstanceDbid() {
        return instanceDbid;
    }

    public void setInstanceDbid(long instanceDbid) {
        this.instanceDbid = instanceDbid;
    }

    /** the activity the execution is in, from the (cached) process definition */
    public ActivityImpl getActivity() {
        return JbpmDb.get().findDefinition(processDefinitionId).findActivity(activityName);
    }

    @Override
    public Object getVariable(String key) {
        return JbpmDb.get().getVariable(this, key);
    }

    @Override
    public void removeVariable(String key) {
        JbpmDb.get().removeVariable(this, key);
    }
}
