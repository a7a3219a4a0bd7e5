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
}
