/*
 * Stand-in for jBPM 4's org.jbpm.api.Deployment (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

/**
 * A deployment: the process files deployed together.
 */
public interface Deployment {
}
