/*
 * Drives the data-source endpoints through MockMvc as the admin user. One test saves two entries
 * pointing at the test's own database, one with a working password and one with a wrong one. It
 * registers them into the root context, queries through each, then removes both and reads the
 * settings file. The other test runs a good UPDATE and a failing one through doExecute and reads
 * the log rows each leaves in JE_CORE_ZHDOLOG. The marker ties every saved name and logged
 * statement to this run, so cleanup and lookups find only them.
 */
package com.je.datasource.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.datasource.ThirdDataSourceDynamicBeanDefinition;
import com.je.test.ContextTest;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * /je/dataSource: third-party data sources saved to the settings file, registered as the program does at start, a
 * query run on one, the error of a wrong password, and their removal; /je/saas/saasDs/doExecute runs SQL and logs it.
 */
public class DataSourceControllerTest extends ContextTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * nanoTime makes the names differ between runs, so rows left by an earlier run do not collide
     * with these.
     */
    private final String marker = "DS" + System.nanoTime();
    private String tokenId;

    @Before
    public void login() throws Exception {
        tokenId = adminToken();
    }

    @Test
    public void registerTestAndRemoveDataSources() throws Exception {
        // The test database's URL is rewritten to the jdbc:mysql: form to match the mysql database
        // type the entries are saved with.
        String url = ((DruidDataSource) wac.getBean("dataSource")).getUrl().replace("jdbc:mariadb:", "jdbc:mysql:");
        // With the empty password, root connects to the test database here, as the query below
        // proves. The second entry differs only in its password.
        String okId = save(marker + "_OK", url, "");
        String badId = save(marker + "_BAD", url, "wrong-password");
        ConfigurableApplicationContext root = (ConfigurableApplicationContext) wac.getParent();
        // Saving only writes the entries. Running the registrar against the root context's bean
        // factory turns them into data-source beans, as happens at start, and doTest looks them up
        // by name.
        new ThirdDataSourceDynamicBeanDefinition().postProcessBeanDefinitionRegistry((BeanDefinitionRegistry) root.getBeanFactory());

        JSONObject result = answer(post("/je/dataSource/doTest").param("tokenId", tokenId).param("name", marker + "_OK")
                .param("sql", "SELECT USERCODE FROM JE_CORE_ENDUSER WHERE USERID='admin'"));
        JSONArray rows = result.getJSONArray("obj");
        assertEquals(1, rows.size());
        assertEquals("admin", rows.getJSONObject(0).getString("USERCODE"));
        try {
            // The request is expected to throw, with its cause carrying the database's Access
            // denied text. The pool bean for the bad entry is closed either way.
            body(post("/je/dataSource/doTest").param("tokenId", tokenId).param("name", marker + "_BAD").param("sql", "SELECT 1"));
            fail("a wrong password connects");
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getCause()).contains("Access denied"));
        } finally {
            ((DruidDataSource) root.getBean(marker + "_BAD")).close();
        }

        JSONObject removed = answer(post("/je/dataSource/doRemove").param("tokenId", tokenId).param("tableCode", "JE_CORE_THIRDSOURCE")
                .param("ids", okId + "," + badId));
        // Both ids are sent in one comma-separated list and are counted as two deleted records.
        assertEquals("2条记录被删除!", removed.getString("obj"));
        // The settings file is read as ISO-8859-1, the encoding of Java properties files, and must
        // no longer contain the marker in either entry's name.
        assertTrue(!new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(com.je.document.util.JeFileUtil.webrootAbsPath
                + "/JE/data/config/datasource.properties")), "ISO-8859-1").contains(marker));
    }

    @Test
    public void saasDsExecutesSql() throws Exception {
        // No log row holds just the marker as its text, so this UPDATE matches nothing but still
        // answers success.
        JSONObject done = answer(post("/je/saas/saasDs/doExecute").param("tokenId", tokenId).param("type", "sql")
                .param("sql", "UPDATE JE_CORE_ZHDOLOG SET ZHDOLOG_DSNAME='x' WHERE ZHDOLOG_INFO='" + marker + "'"));
        assertEquals("执行成功!", done.getString("obj"));
        // No table is named after the marker, so this statement fails. Its answer is not checked;
        // only the log row it leaves is.
        answer(post("/je/saas/saasDs/doExecute").param("tokenId", tokenId).param("type", "sql").param("sql", "UPDATE " + marker + " SET X=1"));
        // The LIKE pattern starts with the first statement's head and ends with the marker and its
        // closing quote, so it picks that statement's log row and not the failing one's.
        assertEquals("正确", pcServiceTemplate.queryMapBySql("SELECT ZHDOLOG_DOSTATS_NAME FROM JE_CORE_ZHDOLOG WHERE ZHDOLOG_INFO LIKE ?",
                new Object[]{"UPDATE JE_CORE_ZHDOLOG%" + marker + "'"}).get(0).get("ZHDOLOG_DOSTATS_NAME"));
        assertEquals("执行SQL出错了!", pcServiceTemplate.queryMapBySql("SELECT ZHDOLOG_ZXJG FROM JE_CORE_ZHDOLOG WHERE ZHDOLOG_INFO=?",
                new Object[]{"UPDATE " + marker + " SET X=1"}).get(0).get("ZHDOLOG_ZXJG"));
        // Both logged statements contain the marker, so one LIKE removes both log rows.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ZHDOLOG WHERE ZHDOLOG_INFO LIKE ?", new Object[]{"%" + marker + "%"});
    }

    /**
     * Posts one enabled entry to doSave with the given name, URL and password under user root, and
     * answers the JE_CORE_THIRDSOURCE_ID the save returns.
     */
    private String save(String name, String url, String password) throws Exception {
        JSONObject saved = answer(post("/je/dataSource/doSave").param("tokenId", tokenId).param("tableCode", "JE_CORE_THIRDSOURCE")
                .param("THIRDSOURCE_MC", name).param("THIRDSOURCE_DB_CODE", "mysql").param("THIRDSOURCE_LJC_CODE", "druid")
                .param("THIRDSOURCE_LJPZ", url).param("THIRDSOURCE_USERNAME", "root").param("THIRDSOURCE_PASSWORD", password)
                .param("THIRDSOURCE_ZXLJS", "1").param("THIRDSOURCE_ZDLJS", "2").param("THIRDSOURCE_SFQY_CODE", "1"));
        return saved.getJSONObject("obj").getString("JE_CORE_THIRDSOURCE_ID");
    }
}
