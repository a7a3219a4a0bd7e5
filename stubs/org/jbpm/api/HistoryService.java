/*
 * Stand-in for jBPM 4's org.jbpm.api.HistoryService (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api;

import org.jbpm.api.history.HistoryActivityInstanceQuery;
import org.jbpm.api.history.HistoryDetailQuery;
import org.jbpm.api.history.HistoryProcessInstanceQuery;

/**
 * Queries over the history of process instances.
 */
public interface HistoryService {

    HistoryProcessInstanceQuery createHistoryProcessInstanceQuery();

    HistoryActivityInstanceQuery createHistoryActivityInstanceQuery();

    HistoryDetailQuery createHistoryDetailQuery();
}
