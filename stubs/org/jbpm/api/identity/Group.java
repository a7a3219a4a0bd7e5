/*
 * Stand-in for jBPM 4's org.jbpm.api.identity.Group (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.identity;

/**
 * A group of users as the workflow engine knows it.
 */
public interface Group {
}
