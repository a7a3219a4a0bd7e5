/*
 * Stand-in for jBPM 4's org.jbpm.api.identity.User (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.identity;

/**
 * A user as the workflow engine knows it; the platform's user class (EndUser) is one.
 */
public interface User {
}
