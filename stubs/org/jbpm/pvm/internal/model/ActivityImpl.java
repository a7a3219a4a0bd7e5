/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.model.ActivityImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a process definition (task, decision, fork, join ...) and its outgoing transitions.
 * The workflow services add transitions at run time to send a task back to an earlier node.
 */
public class ActivityImpl {

    private String name;
    private String type;
    private final List<TransitionImpl> outgoingTransitions = new ArrayList<TransitionImpl>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the jPDL node type, e.g. "task", "decision", "fork", "join" */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** whether a transition of this name leaves the activity */
    public boolean hasOutgoingTransition(String transitionName) {
        return getOutgoingTransition(transitionName) != null;
    }

    /** the first outgoing transition of this name, or null */
    public TransitionImpl getOutgoingTransition(String transitionName) {
        for (TransitionImpl transition : outgoingTransitions) {
            if (transitionName == null ? transition.getName() == null : transitionName.equals(transition.getName())) {
                return transition;
            }
        }
        return null;
    }

    /**
     * A new, empty transition for this activity; the activity leaves by it only once it is added
     * with {@link #addOutgoingTransition(TransitionImpl)}.
     */
    public TransitionImpl createOutgoingTransition() {
        return new TransitionImpl();
    }

    public void addOutgoingTransition(TransitionImpl transition) {
        outgoingTransitions.add(transition);
    }

    public void removeOutgoingTransition(TransitionImpl transition) {
        outgoingTransitions.remove(transition);
    }
}
