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
 * The jPDL attributes the engine acts on are kept as written: assignee and candidates of a task
 * (also of a swimlane, which the engine keeps in the same shape), the expression or handler class
 * of a decision, the multiplicity of a join, the state an end gives the process instance.
 */
public class ActivityImpl {

    private String name;
    private String type;
    private String assignee;
    private String candidateUsers;
    private String candidateGroups;
    private String swimlane;
    private String expression;
    private String handlerClass;
    private String multiplicity;
    private String endState;
    private final List<TransitionImpl> outgoingTransitions = new ArrayList<TransitionImpl>();

    /** the assignee (a user id or an expression #{...}), or null */
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    /** comma-separated candidate user ids (or an expression), or null */
    public String getCandidateUsers() {
        return candidateUsers;
    }

    public void setCandidateUsers(String candidateUsers) {
        this.candidateUsers = candidateUsers;
    }

    /** comma-separated candidate group ids (or an expression), or null */
    public String getCandidateGroups() {
        return candidateGroups;
    }

    public void setCandidateGroups(String candidateGroups) {
        this.candidateGroups = candidateGroups;
    }

    /** the name of the swimlane the task is assigned through, or null */
    public String getSwimlane() {
        return swimlane;
    }

    public void setSwimlane(String swimlane) {
        this.swimlane = swimlane;
    }

    /** the expression of a decision, giving the name of the transition to take */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** the class of a decision's handler (org.jbpm.api.jpdl.DecisionHandler) */
    public String getHandlerClass() {
        return handlerClass;
    }

    public void setHandlerClass(String handlerClass) {
        this.handlerClass = handlerClass;
    }

    /** how many concurrent paths a join waits for (a number or an expression); null: all of them */
    public String getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(String multiplicity) {
        this.multiplicity = multiplicity;
    }

    /** the state an end activity gives the process instance */
    public String getEndState() {
        return endState;
    }

    public void setEndState(String endState) {
        this.endState = endState;
    }

    /** the outgoing transitions, in the order of the process file (then those added at run time) */
    public List<TransitionImpl> getOutgoingTransitions() {
        return outgoingTransitions;
    }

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
        // Unlike jBPM 4, whose createOutgoingTransition also adds the transition to this activity
        // and makes the activity its source, this only constructs it. Nothing here sets a source,
        // and the caller must add the transition itself.
        return new TransitionImpl();
    }

    public void addOutgoingTransition(TransitionImpl transition) {
        outgoingTransitions.add(transition);
    }

    public void removeOutgoingTransition(TransitionImpl transition) {
        outgoingTransitions.remove(transition);
    }
}
