/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.model.ProcessDefinitionImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see README).
 */
package org.jbpm.pvm.internal.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.api.ProcessDefinition;

/**
 * A deployed process definition, parsed from its jPDL file: its activities by name, the start
 * activity and the swimlanes. The engine keeps one object per definition in the repository cache,
 * so transitions the workflow services add at run time are followed until the cache is cleared.
 */
public class ProcessDefinitionImpl implements ProcessDefinition {

    private String id;
    private String name;
    private String key;
    private long version;
    private String deploymentId;
    private ActivityImpl initial;
    private final Map<String, ActivityImpl> activities = new LinkedHashMap<String, ActivityImpl>();
    private final Map<String, ActivityImpl> swimlanes = new LinkedHashMap<String, ActivityImpl>();

    /** the definition id: key and version, e.g. "leave-3" */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    /** the start activity */
    public ActivityImpl getInitial() {
        return initial;
    }

    public void setInitial(ActivityImpl initial) {
        this.initial = initial;
    }

    /** adds an activity of the definition (kept under its name) */
    public void addActivity(ActivityImpl activity) {
        activities.put(activity.getName(), activity);
    }

    /** the activity of this name, or null */
    public ActivityImpl findActivity(String activityName) {
        return activities.get(activityName);
    }

    /** the swimlanes by name; a swimlane carries the assignee and candidates its tasks share */
    public Map<String, ActivityImpl> getSwimlanes() {
        return swimlanes;
    }
}
