/*
 * Part of the workflow engine that stands in for jBPM 4 (see README): own code, written from this
 * project's calls. It moves process instances through their jPDL activities.
 */
package org.jbpm.pvm.internal.engine;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;

import org.jbpm.api.jpdl.DecisionHandler;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.jbpm.pvm.internal.model.ProcessDefinitionImpl;
import org.jbpm.pvm.internal.model.TransitionImpl;
import org.jbpm.pvm.internal.task.TaskImpl;

/**
 * How executions move: a process instance starts at the start activity and leaves it by its first
 * transition; a task activity creates a task and waits until it is completed along one of its
 * transitions; a decision leaves at once by the transition its handler or expression names, or
 * else by the first one whose condition holds; a fork sends one concurrent execution along every
 * transition; a join waits until as many of them have arrived as its multiplicity says (all of
 * them without one), ends the concurrent executions still running and lets the parent go on; an
 * end activity ends the process instance. Expressions ({@code #{...}}) are evaluated by BeanShell
 * over the variables the execution sees.
 */
public class ProcessRunner {

    private static final Pattern EXPRESSION = Pattern.compile("#\\{(.*?)\\}");

    private final JbpmDb db;

    public ProcessRunner(JbpmDb db) {
        this.db = db;
    }

    /** starts a process instance of the definition with this business key */
    public ExecutionImpl start(ProcessDefinitionImpl definition, String businessKey) {
        ExecutionImpl processInstance = new ExecutionImpl();
        processInstance.setDbid(db.nextDbid());
        processInstance.setId(definition.getKey() + "." + processInstance.getDbid());
        processInstance.setKey(businessKey);
        processInstance.setProcessDefinitionId(definition.getId());
        processInstance.setActivityName(definition.getInitial().getName());
        processInstance.setState(ExecutionImpl.STATE_ACTIVE_ROOT);
        processInstance.setInstanceDbid(processInstance.getDbid());
        db.insertExecution(processInstance);
        db.insertHistoryProcessInstance(processInstance);
        take(processInstance, definition.getInitial().getOutgoingTransitions().get(0));
        return processInstance;
    }

    /**
     * Completes the task and moves its execution along the transition of this name (the first
     * transition when the outcome is null).
     */
    public void completeTask(TaskImpl task, String outcome) {
        ExecutionImpl execution = task.getExecution();
        if (execution == null || task.getSupertask() != null) {
            throw new IllegalStateException("任务【" + task.getId() + "】不属于运行中的流程");
        }
        ActivityImpl activity = db.findDefinition(execution.getProcessDefinitionId()).findActivity(task.getActivityName());
        List<TransitionImpl> transitions = activity.getOutgoingTransitions();
        TransitionImpl transition = outcome == null && !transitions.isEmpty() ? transitions.get(0) : activity.getOutgoingTransition(outcome);
        if (transition == null && !transitions.isEmpty()) {
            throw new IllegalArgumentException("任务【" + task.getActivityName() + "】没有名为【" + outcome + "】的出口");
        }
        db.completeHistoryTask(task, outcome);
        db.endHistoryActivityOfTask(task.getDbid(), transition == null ? outcome : transition.getName());
        db.deleteTask(task.getDbid());
        if (transition == null) {
            end(execution.getInstanceDbid(), "ended", activity.getName());
        } else {
            take(execution, transition);
        }
    }

    /** ends the process instance: its history gets the end state and activity, what runs of it is deleted */
    public void end(long instanceDbid, String state, String endActivity) {
        db.endHistoryProcessInstance(instanceDbid, state, endActivity);
        db.deleteRuntime(instanceDbid);
    }

    private void take(ExecutionImpl execution, TransitionImpl transition) {
        ActivityImpl destination = transition.getDestination();
        execution.setActivityName(destination.getName());
        db.updateExecution(execution);
        String type = destination.getType();
        if ("task".equals(type)) {
            createTask(execution, destination);
        } else if ("decision".equals(type)) {
            TransitionImpl chosen = decide(execution, destination);
            db.insertHistoryActivity(execution, destination, null, chosen.getName());
            take(execution, chosen);
        } else if ("fork".equals(type)) {
            db.insertHistoryActivity(execution, destination, null, null);
            fork(execution, destination);
        } else if ("join".equals(type)) {
            join(execution, destination);
        } else if ("end".equals(type)) {
            end(execution.getInstanceDbid(), destination.getEndState(), destination.getName());
        } else {
            throw new IllegalStateException("流程不能进入【" + destination.getName() + "】(" + type + ")");
        }
    }

    private void createTask(ExecutionImpl execution, ActivityImpl activity) {
        TaskImpl task = new TaskImpl();
        task.setName(activity.getName());
        task.setActivityName(activity.getName());
        task.setExecutionId(execution.getId());
        task.setProcinst(execution.getInstanceDbid());
        ActivityImpl assignment = activity;
        String assignee = null;
        if (activity.getSwimlane() != null) {
            assignment = db.findDefinition(execution.getProcessDefinitionId()).getSwimlanes().get(activity.getSwimlane());
            if (assignment == null) {
                throw new IllegalStateException("任务【" + activity.getName() + "】的泳道不存在：" + activity.getSwimlane());
            }
            List<Map<String, Object>> swimlanes = db.jdbc().queryForList("SELECT DBID_, ASSIGNEE_ FROM JBPM4_SWIMLANE WHERE EXECUTION_=? AND NAME_=?",
                    execution.getInstanceDbid(), activity.getSwimlane());
            if (swimlanes.isEmpty()) {
                assignee = text(evaluate(assignment.getAssignee(), execution));
                task.setSwimlane(db.nextDbid());
                db.jdbc().update("INSERT INTO JBPM4_SWIMLANE (DBID_, DBVERSION_, NAME_, ASSIGNEE_, EXECUTION_) VALUES (?, 0, ?, ?, ?)",
                        task.getSwimlane(), activity.getSwimlane(), assignee, execution.getInstanceDbid());
            } else {
                assignee = (String) swimlanes.get(0).get("ASSIGNEE_");
                task.setSwimlane(((Number) swimlanes.get(0).get("DBID_")).longValue());
            }
        } else {
            assignee = text(evaluate(activity.getAssignee(), execution));
        }
        task.setAssignee(assignee);
        db.insertTask(task, execution.getDbid());
        addCandidates(task, text(evaluate(assignment.getCandidateUsers(), execution)), false);
        addCandidates(task, text(evaluate(assignment.getCandidateGroups(), execution)), true);
        db.insertHistoryTask(task);
        db.insertHistoryActivity(execution, activity, task.getDbid(), null);
    }

    private void addCandidates(TaskImpl task, String ids, boolean groups) {
        if (ids == null) {
            return;
        }
        for (String id : ids.split(",")) {
            if (id.trim().length() > 0) {
                db.insertParticipation(task.getDbid(), groups ? null : id.trim(), groups ? id.trim() : null, "candidate");
            }
        }
    }

    private TransitionImpl decide(ExecutionImpl execution, ActivityImpl decision) {
        String name;
        if (decision.getHandlerClass() != null) {
            DecisionHandler handler;
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // A new handler is built with its no-argument constructor on every decision, and
                // no fields are set on it, whereas jBPM 4 can also fill the handler's fields from
                // <field> children.
                handler = (DecisionHandler) Class.forName(decision.getHandlerClass(), true, loader != null ? loader : getClass().getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("决策节点【" + decision.getName() + "】的处理类不可用：" + decision.getHandlerClass(), e);
            }
            name = handler.decide(execution);
        } else if (decision.getExpression() != null) {
            name = text(evaluate(decision.getExpression(), execution));
        } else {
            for (TransitionImpl transition : decision.getOutgoingTransitions()) {
                if (transition.getCondition() == null || Boolean.TRUE.equals(evaluate(transition.getCondition(), execution))) {
                    return transition;
                }
            }
            throw new IllegalStateException("决策节点【" + decision.getName() + "】没有满足条件的出口");
        }
        TransitionImpl transition = decision.getOutgoingTransition(name);
        if (transition == null) {
            throw new IllegalStateException("决策节点【" + decision.getName() + "】没有名为【" + name + "】的出口");
        }
        return transition;
    }

    private void fork(ExecutionImpl parent, ActivityImpl fork) {
        parent.setState(ExecutionImpl.STATE_INACTIVE_CONCURRENT_ROOT);
        db.updateExecution(parent);
        List<TransitionImpl> transitions = fork.getOutgoingTransitions();
        ExecutionImpl[] children = new ExecutionImpl[transitions.size()];
        for (int i = 0; i < children.length; i++) {
            ExecutionImpl child = new ExecutionImpl();
            child.setDbid(db.nextDbid());
            child.setId(parent.getId() + "." + child.getDbid());
            child.setProcessDefinitionId(parent.getProcessDefinitionId());
            child.setActivityName(fork.getName());
            child.setState(ExecutionImpl.STATE_ACTIVE_CONCURRENT);
            child.setParentDbid(parent.getDbid());
            child.setInstanceDbid(parent.getInstanceDbid());
            db.insertExecution(child);
            children[i] = child;
        }
        for (int i = 0; i < children.length; i++) {
            if (db.findExecution(children[i].getDbid()) != null) {
                take(children[i], transitions.get(i));
            }
        }
    }

    private void join(ExecutionImpl execution, ActivityImpl join) {
        TransitionImpl out = join.getOutgoingTransitions().isEmpty() ? null : join.getOutgoingTransitions().get(0);
        if (out == null) {
            throw new IllegalStateException("聚合节点【" + join.getName() + "】没有出口");
        }
        if (execution.getParentDbid() == 0) {
            db.insertHistoryActivity(execution, join, null, out.getName());
            take(execution, out);
            return;
        }
        execution.setState(ExecutionImpl.STATE_INACTIVE_JOIN);
        db.updateExecution(execution);
        db.insertHistoryActivity(execution, join, null, out.getName());
        ExecutionImpl parent = db.findExecution(execution.getParentDbid());
        List<ExecutionImpl> children = db.findChildExecutions(parent.getDbid());
        int arrived = 0;
        for (ExecutionImpl child : children) {
            if (ExecutionImpl.STATE_INACTIVE_JOIN.equals(child.getState()) && join.getName().equals(child.getActivityName())) {
                arrived++;
            }
        }
        int needed = children.size();
        if (join.getMultiplicity() != null) {
            needed = Integer.parseInt(text(evaluate(join.getMultiplicity(), execution)).trim());
        }
        if (arrived < needed) {
            return;
        }
        for (ExecutionImpl child : children) {
            db.deleteExecution(child);
        }
        parent.setState(parent.getParentDbid() == 0 ? ExecutionImpl.STATE_ACTIVE_ROOT : ExecutionImpl.STATE_ACTIVE_CONCURRENT);
        take(parent, out);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The value of the text: itself when it holds no expression; the value of the expression when it
     * is one {@code #{...}}; else the text with each expression replaced by its value.
     */
    Object evaluate(String text, ExecutionImpl execution) {
        if (text == null || !text.contains("#{")) {
            return text;
        }
        Map<String, Object> variables = db.getVariables(execution);
        Matcher matcher = EXPRESSION.matcher(text);
        if (matcher.matches()) {
            return evaluate(matcher.group(1), variables);
        }
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(evaluate(matcher.group(1), variables))));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static Object evaluate(String expression, Map<String, Object> variables) {
        // jBPM 4 evaluates #{...} with JUEL by default, but here each expression runs as a
        // BeanShell script, so EL-only operators such as eq, and, or and empty are not understood.
        Interpreter interpreter = new Interpreter();
        try {
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                if (isName(variable.getKey())) {
                    interpreter.set(variable.getKey(), variable.getValue());
                }
            }
            Object value = interpreter.eval(expression);
            return value == Primitive.VOID || value == Primitive.NULL ? null : value;
        } catch (EvalError e) {
            throw new IllegalArgumentException("流程表达式【" + expression + "】计算出错：" + e.getMessage(), e);
        }
    }

    private static boolean isName(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (!Character.isJavaIdentifierPart(c)) {
                return false;
            }
        }
        return true;
    }
}
