/*
 * Stand-in for jBPM 4's org.jbpm.api.NewDeployment (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * A deployment being put together: its process files are added, then it is deployed.
 */
public interface NewDeployment {

    /** adds the process file (jPDL XML) found at this path */
    NewDeployment addResourceFromClasspath(String resourceName);

    /** deploys the added files and returns the new deployment's id */
    String deploy();
}
