/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.model.ProcessDefinitionImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.api.ProcessDefinition;

/**
 * A deployed process definition: its activities by name.
 */
public class ProcessDefinitionImpl implements ProcessDefinition {

    private final Map<String, ActivityImpl> activities = new LinkedHashMap<String, ActivityImpl>();

    /** adds an activity of the definition (kept under its name) */
    public void addActivity(ActivityImpl activity) {
        activities.put(activity.getName(), activity);
    }

    /** the activity of this name, or null */
    public ActivityImpl findActivity(String activityName) {
        return activities.get(activityName);
    }
}
