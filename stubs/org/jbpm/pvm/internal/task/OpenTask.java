/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.task.OpenTask (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.task;

import org.jbpm.api.task.Task;

/**
 * A task that can be given sub-tasks.
 */
public interface OpenTask extends Task {

    /** creates a new open sub-task of this task with the given name and returns it */
    Task createSubTask(String name);
}
