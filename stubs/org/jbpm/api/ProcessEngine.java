/*
 * Stand-in for jBPM 4's org.jbpm.api.ProcessEngine (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * The workflow engine: it hands out its services and parts by type.
 */
public interface ProcessEngine {
}
