/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.repository.RepositoryCache (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.repository;

/**
 * The engine's cache of parsed deployments (process definitions).
 */
public interface RepositoryCache {

    /** forgets every cached deployment, so that definitions are read again */
    void clear();
}
