/*
 * Routes a jBPM decision by the transition name that earlier code stored in PI_TARGER_TRANSITION,
 * and removes that variable so a later decision cannot reuse it.
 */
package com.je.wf.handler;

import org.jbpm.api.jpdl.DecisionHandler;
import org.jbpm.api.model.OpenExecution;

public class WfDecisionHandler implements DecisionHandler{

    private static final long serialVersionUID = 2082852526962495106L;

    @Override
    public String decide(OpenExecution execution) {
        String targerTransition = (String) execution.getVariable("PI_TARGER_TRANSITION");
        execution.removeVariable("PI_TARGER_TRANSITION");
        return targerTransition;
    }
}
