/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.repository.DeploymentImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.repository;

import java.util.HashMap;
import java.util.Map;

import org.jbpm.api.Deployment;

/**
 * A deployment (JBPM4_DEPLOYMENT) and, per process key, the id and version of the process
 * definition it deployed.
 */
public class DeploymentImpl implements Deployment {

    private String id;
    private final Map<String, String> processDefinitionIds = new HashMap<String, String>();
    private final Map<String, Long> processDefinitionVersions = new HashMap<String, Long>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** records that this deployment deployed version {@code version} of process {@code key} as {@code processDefinitionId} */
    public void addProcessDefinition(String key, String processDefinitionId, Long version) {
        processDefinitionIds.put(key, processDefinitionId);
        processDefinitionVersions.put(key, version);
    }

    /** the id of the definition of this process key in the deployment, or null */
    public String getProcessDefinitionId(String key) {
        return processDefinitionIds.get(key);
    }

    /** the version of the definition of this process key in the deployment, or null */
    public Long getProcessDefinitionVersion(String key) {
        return processDefinitionVersions.get(key);
    }
}
