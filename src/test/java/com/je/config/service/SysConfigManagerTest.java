/*
 * Integration tests that write rows into the settings and config tables, call the SysConfigManager
 * load and write methods, and read the results back through the static lookups of WebUtils and
 * FrontCacheManager. The caches are shared across the process. A value shows up only after the
 * matching doLoad call and stays stale until the next one. Test rows use the fixed codes below.
 * The cleanup after each test deletes them and reloads both variable sets, so no test code stays
 * cached for later tests.
 */
package com.je.config.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.je.cache.service.config.FrontCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;

/**
 * System variables (JE_CORE_SETTING), user variables (JE_CORE_CONFIG) and the configuration files, loaded by
 * SysConfigManager into the caches that WebUtils reads.
 */
public class SysConfigManagerTest extends ContextTest {

    /**
     * Codes that clash with no seeded variable; cleanUp deletes rows by these exact codes.
     */
    private static final String VAR = "JE_TEST_C_SYSVAR";
    private static final String FRONT_VAR = "JE_TEST_C_FRONTVAR";
    private static final String BACK_VAR = "JE_TEST_C_BACKVAR";

    @Autowired
    private SysConfigManager sysConfigManager;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Runs even when a test fails, so rows left half-way through a test are still removed.
     */
    @After
    public void cleanUp() {
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SETTING WHERE CODE=?", new Object[]{VAR});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_CONFIG WHERE CONFIG_CODE IN (?,?)", new Object[]{FRONT_VAR, BACK_VAR});
        // Reloading after the deletes drops the test codes from the caches; deleting alone would
        // leave them cached.
        sysConfigManager.doLoadSysConfigVariables();
        sysConfigManager.doLoadUserConfigVariables();
    }

    @Test
    public void systemVariablesAreLoadedAndAChangedVariableIsReadBackAfterReload() {
        DynaBean setting = new DynaBean("JE_CORE_SETTING", true);
        setting.set("JE_CORE_SETTING_ID", JEUUID.uuid());
        setting.set("CODE", VAR);
        setting.set("VALUE", "first");
        // as the administrator saves it (SysConfigController.saveCssFile): tenant SYSTEM, i.e. no tenant
        setting.set("SY_ZHID", "SYSTEM");
        serviceTemplate.insert(setting);

        // The insert alone changes nothing WebUtils sees; only this load copies the table into the
        // cache.
        sysConfigManager.doLoadSysConfigVariables();
        assertEquals("first", WebUtils.getSysVar(VAR));
        // the variables the program reads at start are seeded into the same table
        assertEquals("0", WebUtils.getSysVar("JE_SYS_INTERNET"));

        // A direct SQL update goes around the manager, so the next assert shows the cache keeping
        // "first" until the reload below.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_SETTING SET VALUE=? WHERE CODE=?", new Object[]{"second", VAR});
        assertEquals("the cache holds the loaded value until reload", "first", WebUtils.getSysVar(VAR));
        sysConfigManager.doLoadSysConfigVariables();
        assertEquals("second", WebUtils.getSysVar(VAR));

        // Deleting and reloading checks that a load replaces the cached set rather than only
        // adding to it.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SETTING WHERE CODE=?", new Object[]{VAR});
        sysConfigManager.doLoadSysConfigVariables();
        assertNull("a variable removed from the table is gone after reload", WebUtils.getSysVar(VAR));
    }

    @Test
    public void writtenSystemVariablesAreStoredOnceAndLoaded() {
        // The bean holds the value under the variable code, the same code named in the array
        // passed with it.
        DynaBean values = new DynaBean();
        values.set(VAR, "a");
        sysConfigManager.doWriteSysConfigVariables(values, new String[]{VAR});
        values.set(VAR, "b");
        // Writing the same code twice, "a" then "b": the count of 1 below shows the second write
        // updates the existing row instead of inserting another.
        sysConfigManager.doWriteSysConfigVariables(values, new String[]{VAR});
        sysConfigManager.doLoadSysConfigVariables();

        assertEquals("b", WebUtils.getSysVar(VAR));
        assertEquals(1L, serviceTemplate.selectCount("JE_CORE_SETTING", " AND CODE=?", VAR));
    }

    @Test
    public void userVariablesGoToTheFrontAndBackCachesByType() {
        // CONFIG_TYPE_CODE picks the cache: the FRONT row is expected in FrontCacheManager, the
        // BACK row in the back-variable cache of WebUtils.
        insertConfig(FRONT_VAR, "front value", "FRONT");
        insertConfig(BACK_VAR, "back value", "BACK");

        sysConfigManager.doLoadUserConfigVariables();

        assertEquals("front value", FrontCacheManager.getCacheValue(FRONT_VAR));
        assertEquals("back value", WebUtils.getBackVar(BACK_VAR));
        // A FRONT row must not show up in the back cache as well.
        assertNull(WebUtils.getBackVar(FRONT_VAR));
    }

    @Test
    public void configurationFilesAndVersionAreLoaded() {
        // initJepfVersion runs after the two loads here; the asserts expect one version both from
        // getJepfVersion and as the system variable JE_JEPF_VERSION.
        sysConfigManager.doLoadSysDocVariables();
        sysConfigManager.doLoadJepfConfig();
        sysConfigManager.initJepfVersion();

        // The expected path comes from the configuration files loaded above and changes if those
        // files change.
        assertEquals("/JE/data/upload", WebUtils.getConfigVar("struts.upload.path"));
        assertNotNull(sysConfigManager.getJepfVersion());
        assertEquals(sysConfigManager.getJepfVersion(), WebUtils.getSysVar("JE_JEPF_VERSION"));
    }

    /**
     * Inserts one row straight into JE_CORE_CONFIG with a fresh UUID key, using the code as its
     * name too; nothing is cached until doLoadUserConfigVariables runs.
     */
    private void insertConfig(String code, String value, String type) {
        DynaBean config = new DynaBean("JE_CORE_CONFIG", true);
        config.set("JE_CORE_CONFIG_ID", JEUUID.uuid());
        config.set("CONFIG_CODE", code);
        config.set("CONFIG_NAME", code);
        config.set("CONFIG_VALUE", value);
        config.set("CONFIG_TYPE_CODE", type);
        serviceTemplate.insert(config);
    }
}
