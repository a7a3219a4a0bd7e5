/*
 * Declares building a named transition from a task's activity to a target.
 */
package com.je.wf.service;

import org.jbpm.pvm.internal.task.TaskImpl;

public interface WfTransitionManager {
	String buildPreStepTransition(TaskImpl taskImpl, String rollBackTaskName, String transitionName);

}
