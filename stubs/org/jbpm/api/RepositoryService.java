/*
 * Stand-in for jBPM 4's org.jbpm.api.RepositoryService (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * Deploys and undeploys process files and queries the deployed definitions.
 */
public interface RepositoryService {

    NewDeployment createDeployment();

    DeploymentQuery createDeploymentQuery();

    ProcessDefinitionQuery createProcessDefinitionQuery();

    /** deletes the deployment with its process definitions, their instances and history */
    void deleteDeploymentCascade(String deploymentId);
}
