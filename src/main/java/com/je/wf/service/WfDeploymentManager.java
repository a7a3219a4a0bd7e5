/*
 * Declares deploying a process record, withdrawing all versions of a key, and purging one
 * definition's engine data.
 */
package com.je.wf.service;

import com.je.core.util.bean.DynaBean;

public interface WfDeploymentManager {
    public DynaBean doDeploy(DynaBean processInfo);

    public void callDeploy(String processKey);

    public void clearPdData(String processId);

}
