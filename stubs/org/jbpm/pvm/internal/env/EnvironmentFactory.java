/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.env.EnvironmentFactory (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.env;

/**
 * Opens environments: the scope in which a piece of engine work runs.
 */
public interface EnvironmentFactory {

    /** opens a new environment; the caller closes it when the work is done */
    EnvironmentImpl openEnvironment();
}
