/*
 * A jBPM decision handler that always routes an execution down the transition named to_submit,
 * without reading the execution or its variables.
 */
package com.je.wf.handler;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.ArrayList;
import java.util.List;

import org.jbpm.api.jpdl.DecisionHandler;
import org.jbpm.api.model.OpenExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellDecisionHandler implements DecisionHandler {

    private static final long serialVersionUID = 9219440571941553671L;

    private static Logger logger = LoggerFactory.getLogger(ShellDecisionHandler.class);

    @Override
    public String decide(OpenExecution execution) {
        // The returned name must match an outgoing transition of the decision node, or jBPM cannot
        // route the execution.
        return "to_submit";
    }

    private Interpreter getInterpreterContext(Object targetObject, String targetUserId, String targetRoleId) throws EvalError {
        Interpreter i = new Interpreter();
        return i;
    }

    private List<String> scriptNames = new ArrayList<String>();
}
