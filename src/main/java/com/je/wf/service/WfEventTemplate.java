/*
 * Spring bean registered as "wfEventTemplate" that holds the dynamic and plain service templates,
 * the user manager and the workflow service template as protected injected fields, so extending
 * classes can use them, and offers lookups of the logged-in user and department.
 */
package com.je.wf.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.SecurityUserHolder;
import com.je.rbac.model.Department;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfEventTemplate")
public class WfEventTemplate {

    @Autowired
    protected PCDynaServiceTemplate serviceTemplate;

    @Autowired
    protected PCServiceTemplate pcServiceTemplate;

    @Autowired
    protected UserManager userManager;

    @Autowired
    protected WfServiceTemplate wfServiceTemplate;

    /**
     * Reads SecurityUserHolder on every call, so the result follows whoever is held there at that
     * moment rather than being cached in this singleton bean.
     */
    public EndUser getCurrentUser() {
        return SecurityUserHolder.getCurrentUser();
    }

    public Department getCurrentDept() {
        return SecurityUserHolder.getCurrentUserDept();
    }
}
