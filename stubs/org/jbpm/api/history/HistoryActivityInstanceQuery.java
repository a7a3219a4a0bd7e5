/*
 * Stand-in for jBPM 4's org.jbpm.api.history.HistoryActivityInstanceQuery (jbpm-api), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.api.history;

import java.util.List;

/**
 * A query over the activity history of process instances.
 */
public interface HistoryActivityInstanceQuery {

    HistoryActivityInstanceQuery processInstanceId(String processInstanceId);

    /** orders ascending by the given property (or order text such as "startTime asc,dbid asc") */
    HistoryActivityInstanceQuery orderAsc(String property);

    /** orders descending by the given property (or order text such as "startTime desc,dbid desc") */
    HistoryActivityInstanceQuery orderDesc(String property);

    List<HistoryActivityInstance> list();
}
