/*
 * Calls SysContextListener.contextInitialized by hand on the test's servlet context and checks
 * what it changes. Beforehand the test adds a JE_CORE_UPHISTORY row that names a bean and a method
 * with UPHISTORY_WZX set to 1, and it writes an open URL into the JE_SYS_URLPATTERN setting.
 * Afterwards it expects that variable to be loaded, the URL to be in SessionFilter.noFilters, and
 * the row's flag to be 0. The finally block empties the setting and reloads the variables.
 */
package com.je.core.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.je.config.service.SysConfigManager;
import com.je.core.filter.SessionFilter;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The program's start (web.xml's listener after the Spring context): the variables are loaded, then the open URLs
 * (security-url.xml and the variable JE_SYS_URLPATTERN), and an installed upgrade package's start method is called once.
 */
public class SysContextListenerTest extends ContextTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private SysConfigManager sysConfigManager;

    @Test
    public void startLoadsVariablesOpenUrlsAndCallsTheUpgradeMethods() {
        // The login URLs must already be open before the listener is called again here.
        assertTrue(SessionFilter.noFilters.contains("/rbac/login/**"));

        // nanoTime makes the URL and the history code unique, so a match shows that this run's
        // data was loaded.
        String openUrl = "/je/open" + System.nanoTime() + "/**";
        DynaBean history = new DynaBean("JE_CORE_UPHISTORY", true);
        history.set("UPHISTORY_BM", "START" + System.nanoTime());
        history.set("UPHISTORY_UPGRADE", "1");
        history.set("UPHISTORY_WZX", "1");
        // The Spring bean name and method that the listener is expected to call for this upgrade
        // row.
        history.set("UPHISTORY_BEANNAME", "sysConfigManager");
        history.set("UPHISTORY_METHOD", "doLoadSysDocVariables");
        String historyId = serviceTemplate.insert(history).getStr("JE_CORE_UPHISTORY_ID");
        // The setting holds a JSON array of url entries, and this one is marked enabled with '1'.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_SETTING SET VALUE=? WHERE CODE='JE_SYS_URLPATTERN'",
                new Object[]{"[{\"enabled\":\"1\",\"url\":\"" + openUrl + "\"}]"});
        try {
            new SysContextListener().contextInitialized(new ServletContextEvent(wac.getServletContext()));

            assertTrue(WebUtils.getSysVar("JE_SYS_URLPATTERN").contains(openUrl));
            assertTrue(SessionFilter.noFilters.contains(openUrl));
            // The flag dropping from 1 to 0 shows that the listener ran the named method and
            // marked it done.
            assertEquals("0", serviceTemplate.selectOneByPk("JE_CORE_UPHISTORY", historyId).getStr("UPHISTORY_WZX"));
        } finally {
            pcServiceTemplate.executeSql("UPDATE JE_CORE_SETTING SET VALUE='' WHERE CODE='JE_SYS_URLPATTERN'");
            // Reloading after emptying the setting puts JE_SYS_URLPATTERN back in its empty state
            // for the tests that follow.
            sysConfigManager.doLoadSysConfigVariables();
        }
    }
}
