/*
 * Stand-in for jBPM 4's org.jbpm.api.DeploymentQuery (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * A query over the deployments.
 */
public interface DeploymentQuery {

    DeploymentQuery deploymentId(String deploymentId);

    /** the one matching deployment, or null */
    Deployment uniqueResult();
}
