/*
 * Each test logs in as admin, calls one controller action through MockMvc and checks the JSON
 * answer. It also checks the cached value from WebUtils.getSysVar and, where it matters, the table
 * row. Before each test the rows of the four touched setting codes are copied. Afterwards those
 * codes are deleted, the copies inserted again and the test's JE_CORE_CONFIG row removed. Both
 * variable caches are then reloaded, so they match the restored tables.
 */
package com.je.config.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONObject;
import com.je.cache.service.config.FrontCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;

/**
 * System variables through /je/sysConfig/sysConfig: read all of them, read the login page's ones, write them,
 * run the variable-page updates, save the global CSS and JS (rows JE_SYS_CSS / JE_SYS_JS of JE_CORE_SETTING).
 * Every JE_CORE_SETTING row a test touches is put back as it was; JE_CORE_CONFIG rows use codes of their own.
 */
public class SysConfigControllerTest extends ContextTest {

    private static final String URL = "/je/sysConfig/sysConfig/";
    /**
     * A code of the test's own, written by writeSysVariables.
     */
    private static final String VAR = "JE_TEST_J4_VAR";
    /**
     * A real system code, which is why its row is saved and restored around each test.
     */
    private static final String HTML_VAR = "JE_SYS_HOMEEMPTYHTML";
    /**
     * Code of the FRONT config row that insertFrontVar adds and restoreSettings deletes.
     */
    private static final String FRONT_VAR = "JE_TEST_J4_FRONT";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private SysConfigManager sysConfigManager;

    /**
     * Raw rows read before each test; restoreSettings inserts them back column by column.
     */
    private final List<Map> savedSettings = new ArrayList<Map>();
    private String token;

    @Before
    public void logInAndKeepSettings() throws Exception {
        // Read before anything changes; a code that has no row adds nothing here, so after the
        // test it is simply deleted.
        savedSettings.addAll(pcServiceTemplate.queryMapBySql("SELECT * FROM JE_CORE_SETTING WHERE CODE IN (?,?,?,?)",
                new Object[]{VAR, HTML_VAR, "JE_SYS_CSS", "JE_SYS_JS"}));
        token = adminToken();
    }

    @After
    public void restoreSettings() {
        // Deleting first removes rows the test created or changed, so the reinserted copies are
        // the only rows left for these codes.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SETTING WHERE CODE IN (?,?,?,?)",
                new Object[]{VAR, HTML_VAR, "JE_SYS_CSS", "JE_SYS_JS"});
        for (Map row : savedSettings) {
            DynaBean setting = new DynaBean("JE_CORE_SETTING", true);
            for (Object column : row.keySet()) {
                // Each column name and value from the query goes into the bean as is, so the
                // restored row keeps its original ID and audit fields.
                setting.set(String.valueOf(column), row.get(column));
            }
            serviceTemplate.insert(setting);
        }
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_CONFIG WHERE CONFIG_CODE=?", new Object[]{FRONT_VAR});
        // Both caches are reloaded so later tests read the restored tables, not values left by
        // this test.
        sysConfigManager.doLoadSysConfigVariables();
        sysConfigManager.doLoadUserConfigVariables();
    }

    @Test
    public void loadSysVariables() throws Exception {
        insertFrontVar("front value");
        // Reloaded so the new FRONT row is in the cached user variables, which the assertion below
        // expects to find in the answer.
        sysConfigManager.doLoadUserConfigVariables();

        JSONObject answer = answer(post(URL + "loadSysVariables").param("tokenId", token));

        assertTrue(answer.getBooleanValue("success"));
        JSONObject vars = answer.getJSONObject("obj");
        assertEquals("0", vars.getString("JE_SYS_INTERNET"));
        // Compared with the cached title rather than a literal, so the test holds whatever title
        // this database sets.
        assertEquals(WebUtils.getSysVar("JE_SYS_TITLE"), vars.getString("JE_SYS_TITLE"));
        assertEquals("the front variables come with the system ones", "front value", vars.getString(FRONT_VAR));
    }

    @Test
    public void loadLoginSysVariables() throws Exception {
        // the login page asks before anyone is logged in
        JSONObject answer = answer(post(URL + "loadLoginSysVariables").cookie(new Cookie("loginUserCode", "admin")));

        assertTrue(answer.getBooleanValue("success"));
        JSONObject vars = answer.getJSONObject("obj");
        assertEquals(WebUtils.getSysVar("JE_SYS_TITLE"), vars.getString("JE_SYS_TITLE"));
        assertEquals("DEFAULT", vars.getString("JE_SYSMODE"));
        // The value of the loginUserCode cookie comes back as COOKIE_USERCODE.
        assertEquals("admin", vars.getString("COOKIE_USERCODE"));
        // only the login page's variables go out, not the others (e.g. JE_SYS_PASSWORD)
        assertEquals(new HashSet<String>(Arrays.asList("JE_SYS_TITLE", "JE_SYS_COPYRIGHT", "JE_SYSMODE",
                "JE_ICON_VERSION", "WX_LOGIN_APPID", "WX_LOGIN_APPURL", "QQ_LOGIN_APPID", "QQ_LOGIN_APPURL",
                "COOKIE_USERCODE")), vars.keySet());
    }

    @Test
    public void writeSysVariables() throws Exception {
        // allFields names the request parameters to write; both codes are listed and then sent
        // under those same names.
        JSONObject answer = answer(post(URL + "writeSysVariables").param("tokenId", token)
                .param("allFields", VAR + "," + HTML_VAR).param(VAR, "written").param(HTML_VAR, "<p>empty</p>"));

        assertTrue(answer.getBooleanValue("success"));
        assertEquals("written", answer.getJSONObject("obj").getString(VAR));
        assertFalse("the page HTML variables are not sent back", answer.getJSONObject("obj").containsKey(HTML_VAR));
        assertEquals("written", WebUtils.getSysVar(VAR));
        assertEquals("<p>empty</p>", WebUtils.getSysVar(HTML_VAR));
        // Reading the row back shows that the write reached the table as well as the cache.
        assertEquals("written", serviceTemplate.selectOne("JE_CORE_SETTING", " AND CODE=?", (Object) VAR).getStr("VALUE"));
    }

    @Test
    public void doUpdateList() throws Exception {
        insertFrontVar("before");
        // strData is a JSON array whose objects each carry one sql; this single UPDATE matches the
        // one row inserted above, hence "1条记录被更新!".
        String strData = "[{\"sql\":\"UPDATE JE_CORE_CONFIG SET CONFIG_VALUE='after' WHERE CONFIG_CODE='" + FRONT_VAR + "'\"}]";

        JSONObject answer = answer(post(URL + "doUpdateList").param("tokenId", token).param("strData", strData));

        assertTrue(answer.getBooleanValue("success"));
        assertEquals("1条记录被更新!", answer.getString("obj"));
        assertEquals("the user variables are reloaded", "after", FrontCacheManager.getCacheValue(FRONT_VAR));
    }

    @Test
    public void doUpdateListWithoutDataIsRefused() throws Exception {
        JSONObject answer = answer(post(URL + "doUpdateList").param("tokenId", token));

        assertFalse(answer.getBooleanValue("success"));
        // With no strData at all, the action answers with success false and this message.
        assertEquals("传入修改信息为空!", answer.getString("obj"));
    }

    @Test
    public void saveCssFile() throws Exception {
        // Removing the row means the save must create it.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SETTING WHERE CODE='JE_SYS_CSS'");

        JSONObject answer = answer(post(URL + "saveCssFile").param("tokenId", token).param("context", ".x{color:red}"));

        assertTrue(answer.getBooleanValue("success"));
        assertEquals("全局脚本保存成功，请刷新缓存!", answer.getString("obj"));
        assertEquals(".x{color:red}", WebUtils.getSysVar("JE_SYS_CSS"));
    }

    @Test
    public void saveCssFileAgainChangesTheOneRowAndKeepsWhoMadeIt() throws Exception {
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SETTING WHERE CODE='JE_SYS_CSS'");
        // A row with a known creation time and user is seeded so the checks below can show the
        // save updated it in place.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_SETTING (JE_CORE_SETTING_ID,CODE,VALUE,SY_CREATETIME,SY_CREATEUSER,SY_ZHID)"
                + " VALUES (?,?,?,?,?,?)", new Object[]{JEUUID.uuid(), "JE_SYS_CSS", ".x{color:red}", "2024-01-01 00:00:00", "earlier", ""});

        JSONObject answer = answer(post(URL + "saveCssFile").param("tokenId", token).param("context", ".x{color:blue}"));

        assertTrue(answer.getBooleanValue("success"));
        assertEquals(".x{color:blue}", WebUtils.getSysVar("JE_SYS_CSS"));
        // A count of 1 shows that no second JE_SYS_CSS row was inserted.
        assertEquals(1L, serviceTemplate.selectCount("JE_CORE_SETTING", " AND CODE=?", "JE_SYS_CSS"));
        DynaBean row = serviceTemplate.selectOne("JE_CORE_SETTING", " AND CODE=?", (Object) "JE_SYS_CSS");
        assertEquals("2024-01-01 00:00:00", row.getStr("SY_CREATETIME"));
        assertEquals("earlier", row.getStr("SY_CREATEUSER"));
        // The modifier is the admin whose token made the call, while the creator fields stay as
        // seeded.
        assertEquals("admin", row.getStr("SY_MODIFYUSER"));
    }

    @Test
    public void saveJsFile() throws Exception {
        // As with the CSS test, the row is removed so the save has to create it.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SETTING WHERE CODE='JE_SYS_JS'");

        JSONObject answer = answer(post(URL + "saveJsFile").param("tokenId", token).param("context", "var x = 1;"));

        assertTrue(answer.getBooleanValue("success"));
        assertEquals("var x = 1;", WebUtils.getSysVar("JE_SYS_JS"));
    }

    /**
     * Adds one FRONT-type config row under FRONT_VAR per call; restoreSettings deletes it by that
     * code.
     */
    private void insertFrontVar(String value) {
        DynaBean config = new DynaBean("JE_CORE_CONFIG", true);
        config.set("JE_CORE_CONFIG_ID", JEUUID.uuid());
        config.set("CONFIG_CODE", FRONT_VAR);
        config.set("CONFIG_NAME", FRONT_VAR);
        config.set("CONFIG_VALUE", value);
        config.set("CONFIG_TYPE_CODE", "FRONT");
        serviceTemplate.insert(config);
    }
}
