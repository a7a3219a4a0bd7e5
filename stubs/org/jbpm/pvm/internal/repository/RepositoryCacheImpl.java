/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.repository.RepositoryCacheImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parsed objects of each deployment (e.g. its process definitions), kept by deployment id and
 * object name.
 */
public class RepositoryCacheImpl implements RepositoryCache {

    private final Map<String, Map<String, Object>> deployments = new ConcurrentHashMap<String, Map<String, Object>>();

    @Override
    public void clear() {
        deployments.clear();
    }

    /** the cached object of this name of the deployment, or null */
    public Object get(String deploymentId, String objectName) {
        Map<String, Object> objects = deployments.get(deploymentId);
        return objects == null ? null : objects.get(objectName);
    }

    /** caches an object of the deployment under its name */
    public void set(String deploymentId, String objectName, Object object) {
        Map<String, Object> objects = deployments.get(deploymentId);
        if (objects == null) {
            objects = new ConcurrentHashMap<String, Object>();
            deployments.put(deploymentId, objects);
        }
        objects.put(objectName, object);
    }

    /** forgets the objects of the deployment */
    public void remove(String deploymentId) {
        deployments.remove(deploymentId);
    }
}
