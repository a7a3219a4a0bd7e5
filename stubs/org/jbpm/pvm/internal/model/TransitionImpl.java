/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.model.TransitionImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.model;

/**
 * A transition between two activities of a process definition.
 */
public class TransitionImpl {

    private String name;
    private ActivityImpl destination;
    private String condition;

    /** the condition expression of a transition leaving a decision, or null */
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the activity the transition leads to */
    public ActivityImpl getDestination() {
        return destination;
    }

    public void setDestination(ActivityImpl destination) {
        this.destination = destination;
    }
}
