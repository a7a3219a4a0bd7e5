/*
 * Stand-in for jBPM 4's org.jbpm.api.history.HistoryDetailQuery (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.history;

import java.util.List;

/**
 * A query over history details.
 */
public interface HistoryDetailQuery {

    /** only the details of this task */
    HistoryDetailQuery taskId(String taskId);

    List<HistoryDetail> list();
}
