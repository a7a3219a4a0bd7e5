/*
 * Checks what the phone client reads from /je/phone/app, setting up each case through the generic
 * /je/doSave, /je/doUpdate and /je/load endpoints with an admin token. Each test draws a code, TB
 * plus seven digits. That code names its apk, app, function, dictionary, data sources, report,
 * chart and plugin, and in the version checks it also stands as a tenant id. Data rows are
 * JE_CORE_UPHISTORY records tagged with the code in UPHISTORY_FUNCCODE, so counts, reports and
 * charts see only the rows of the running test. The helpers at the end turn name/value pairs into
 * request parameters.
 */
package com.je.phone.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.test.ContextTest;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * What the phone app reads from /je/phone/app besides its workflow: its apk, login page and home (apps, granted apps,
 * badges, data counts), the list and form set-up of an app made from a function, the newer app and plugin versions,
 * and reports and charts from their data sources.
 */
public class PhoneAppJobTest extends ContextTest {

    private String tokenId;
    private String code;

    @Before
    public void login() throws Exception {
        tokenId = adminToken();
        // The seven random digits make a code such as TB4821937, which keeps this test's rows
        // apart from rows left by earlier runs.
        code = "TB" + ThreadLocalRandom.current().nextInt(1000000, 9999999);
    }

    @Test
    public void homeOfTheApkWithItsAppsBadgesAndData() throws Exception {
        String apkId = apk();
        assertEquals(code, answer(app("loadApk", "apkCode", code)).getJSONObject("obj").getString("APK_CODE"));
        // An unknown apk code does not fail the request; obj carries the not-found message
        // instead.
        assertEquals("未找到apk", answer(app("loadApk", "apkCode", code + "X")).getString("obj"));
        // The first pair is JE_PHONE_APP_ID, so save goes to doUpdate and sets the login config on
        // the apk's __LOGIN app. loadLoginCfg, called with the parameter apkID, answers with that
        // JSON, so its title is the code.
        save("JE_PHONE_APP", "JE_PHONE_APP_ID", child(apkId, "__LOGIN"), "APP_LOGIN_CFG", "{\"title\":\"" + code + "\"}");
        assertEquals(code, answer(app("loadLoginCfg", "apkID", apkId)).getString("title"));

        // The app shows a number and a badge taken from APP_NUM_SQL. That SQL counts the code's
        // records created by the user in {@USER_CODE@}. The admin saves two records below and the
        // badge reads 2, which shows the placeholder resolves to the caller.
        String appId = model(apkId, "func", "APP_APK_NUM", "1", "APP_APK_BADGE", "1", "APP_NUM", "sql", "APP_NUM_SQL",
                "SELECT COUNT(*) FROM JE_CORE_UPHISTORY WHERE UPHISTORY_FUNCCODE='" + code + "' AND SY_CREATEUSER='{@USER_CODE@}'");
        record("甲", "1");
        record("乙", "2");
        // Permission ids take the form apkId#APP#appId. After the grant, perms holds exactly this
        // app's id.
        grant(apkId + "#APP#" + appId);
        JSONObject home = answer(app("loadHome", "apkId", apkId));
        // every app of the apk is listed, those without a badge (the home page) too
        String funcs = home.getJSONArray("funcs").toJSONString();
        // The whole funcs JSON is passed as the failure message, so a missing code shows what was
        // listed.
        assertTrue(funcs, funcs.contains("\"APP_CODE\":\"" + code + "\"") && funcs.contains("\"APP_CODE\":\"__HOME\""));
        assertEquals("[\"" + appId + "\"]", home.getString("perms"));

        JSONObject badge = JSON.parseArray(body(app("loadHomeBadge", "apkId", apkId))).getJSONObject(0);
        assertEquals(code, badge.getString("code"));
        assertEquals(2, badge.getJSONObject("badgeObj").getIntValue("badge"));
        // an app code the apk doesn't hold gives no badge
        assertEquals(1, JSON.parseArray(body(app("loadPortalBadge", "apkId", apkId, "pushTypes", "APPFUNC,APPFUNC", "pushCodes", code + "," + code + "X"))).size());

        // strData maps an app code to a table and named where clauses, and each clause yields a
        // totalCount. all matches the two records (2). kind2 matches only the record of type 2
        // (1). The counts come back in the order of sqls.
        String sqls = "{\"" + code + "\":{\"tableCode\":\"JE_CORE_UPHISTORY\",\"sqls\":[{\"name\":\"all\",\"sql\":\" AND UPHISTORY_FUNCCODE='" + code
                + "'\"},{\"name\":\"kind2\",\"sql\":\" AND UPHISTORY_FUNCCODE='" + code + "' AND UPHISTORY_TYPE='2'\"}]}}";
        JSONArray counts = answer(app("getAppDataNum", "strData", sqls)).getJSONArray(code);
        assertEquals(2, counts.getJSONObject(0).getIntValue("totalCount"));
        assertEquals(1, counts.getJSONObject(1).getIntValue("totalCount"));
    }

    @Test
    public void listAndFormOfAnAppMadeFromAFunction() throws Exception {
        // The dictionary is saved first, because the UPHISTORY_TYPE field's config names it by the
        // code.
        dictionary();
        // The function reads JE_CORE_UPHISTORY through its key, so the app's list and form are
        // built on that table.
        String funcId = save("JE_CORE_FUNCINFO", "FUNCINFO_FUNCCODE", code, "FUNCINFO_FUNCNAME", code, "FUNCINFO_NODEINFOTYPE", "FUNC",
                "FUNCINFO_TABLENAME", "JE_CORE_UPHISTORY", "FUNCINFO_PKNAME", "JE_CORE_UPHISTORY_ID", "SY_PARENT", "ROOT").getString("JE_CORE_FUNCINFO_ID");
        save("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_FUNCINFO_ID", funcId, "RESOURCEFIELD_CODE", "UPHISTORY_FUNCNAME", "RESOURCEFIELD_XTYPE", "textfield");
        save("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_FUNCINFO_ID", funcId, "RESOURCEFIELD_CODE", "UPHISTORY_TYPE", "RESOURCEFIELD_XTYPE", "cbbfield",
                "RESOURCEFIELD_CONFIGINFO", code + ",UPHISTORY_TYPE,code,S");
        String apkId = apk();
        // The app has two buttons, ADD and DEL, but only ADD is granted below. The permission
        // lists further down therefore hold ADD alone.
        String appId = model(apkId, "func", "APP_FUNC_ID", funcId, "APP_FUNC_CODE", code,
                "APP_FUNC_BUTTONS", "[{\"id\":\"" + code + "ADD\",\"code\":\"add\"},{\"id\":\"" + code + "DEL\",\"code\":\"del\"}]");
        grant(apkId + "#APPBUTTON#" + code + "ADD");

        // the app's renderer is a script function, which json-lib writes as such
        net.sf.json.JSONObject list = net.sf.json.JSONObject.fromObject(body(app("doInitList", "apkId", apkId, "appCodes", code, "ddListCodes", code, "loadPerm", "1",
                "funcId", funcId, "funcCode", code, "appId", appId, "appCode", code)));
        // dics holds the dictionary's two leaf items, 1 and 2, under the code passed in
        // ddListCodes.
        assertEquals(2, list.getJSONObject("dics").getJSONArray(code).size());
        net.sf.json.JSONObject listed = list.getJSONObject("apps").getJSONObject(code);
        // The cbbfield comes back as rgroup in the app's field info.
        assertEquals("rgroup", listed.getJSONObject("info").getJSONObject("fields").getJSONObject("UPHISTORY_TYPE").getString("xtype"));
        assertEquals("[\"" + code + "ADD\"]", listed.getJSONObject("permInfo").getString("perms"));
        // With loadPerm 1, the granted button appears both in the app's permInfo and in the
        // function's funcPerm.
        assertEquals("[\"" + code + "ADD\"]", list.getJSONObject("funcPerm").getString("perms"));

        net.sf.json.JSONObject form = net.sf.json.JSONObject.fromObject(body(app("doInitForm", "apkId", apkId, "appCodes", code))).getJSONObject("apps").getJSONObject(code);
        // The form's fieldsHtml carries a data-name attribute for the textfield.
        assertTrue(form.getJSONObject("info").getString("fieldsHtml").contains("data-name='UPHISTORY_FUNCNAME'"));
    }

    @Test
    public void newerAppAndPluginVersions() throws Exception {
        // The stamp gives versions S0, S1 and S2 that are unique to this run. The checks below
        // send S0, S1 and S2 as the caller's version.
        String stamp = "Z" + System.currentTimeMillis();
        String finalId = save("JE_PHONE_UPGRADE", "UPGRADE_VERSION", stamp + "1", "UPGRADE_TYPE_CODE", "FINAL").getString("JE_PHONE_UPGRADE_ID");
        // The FINAL version S1 has no JE_SAAS_YH_ID. The TEST version S2 is saved for the tenant
        // id equal to the code.
        save("JE_PHONE_UPGRADE", "UPGRADE_VERSION", stamp + "2", "UPGRADE_TYPE_CODE", "TEST", "JE_SAAS_YH_ID", code);
        // Uploads a three-byte file onto the FINAL row. Its DOCUMENT_ADDRESS is then stored in
        // UPGRADE_FILE after the name and an asterisk.
        String path = answer(multipart("/je/doc/document/uploadFile", new String[]{"tokenId", tokenId, "tableCode", "JE_PHONE_UPGRADE", "pkValue", finalId},
                new Object[]{"formUploadFiles", "app.apk", "apk".getBytes()})).getJSONObject("obj").getString("DOCUMENT_ADDRESS");
        save("JE_PHONE_UPGRADE", "JE_PHONE_UPGRADE_ID", finalId, "UPGRADE_FILE", "app.apk*" + path);
        // A tenant without a TEST row, codeX, gets FINAL S1, with UPGRADE_EXISTFILE 1 since a file
        // is attached. The code tenant gets its TEST S2, and at S2 it is told it already has the
        // latest version.
        JSONObject released = answer(app("checkVersion", "version", stamp + "0", "zhId", code + "X")).getJSONObject("obj");
        assertEquals(stamp + "1", released.getString("UPGRADE_VERSION"));
        assertEquals("1", released.getString("UPGRADE_EXISTFILE"));
        assertEquals(stamp + "2", answer(app("checkVersion", "version", stamp + "0", "zhId", code)).getJSONObject("obj").getString("UPGRADE_VERSION"));
        assertEquals("已经是最新版本!", answer(app("checkVersion", "version", stamp + "2", "zhId", code)).getString("obj"));

        save("JE_PHONE_PLUGIN", "PLUGIN_CODE", code, "PLUGIN_VERSION", "2", "PLUGIN_TYPE_CODE", "FINAL");
        // The plugin has three versions: 2 is FINAL, 3 is TEST for SYSTEM, and 4 is TEST for the
        // code tenant.
        save("JE_PHONE_PLUGIN", "PLUGIN_CODE", code, "PLUGIN_VERSION", "3", "PLUGIN_TYPE_CODE", "TEST", "JE_SAAS_YH_ID", "SYSTEM");
        save("JE_PHONE_PLUGIN", "PLUGIN_CODE", code, "PLUGIN_VERSION", "4", "PLUGIN_TYPE_CODE", "TEST", "JE_SAAS_YH_ID", code);
        // The request carries no zhId, and the answer is 3, not 4: the SYSTEM test version is
        // offered and the code tenant's is not. A caller already at 3 gets success false.
        assertEquals("3", answer(app("checkPluginVersion", "pluginCode", code, "version", "1")).getJSONObject("obj").getString("PLUGIN_VERSION"));
        assertFalse(answer(app("checkPluginVersion", "pluginCode", code, "version", "3")).getBooleanValue("success"));
    }

    @Test
    public void reportsAndChartsFromTheirDataSources() throws Exception {
        dictionary();
        record("甲", "1");
        record("乙", "2");
        // K counts the caller's records per type, giving two rows (types 1 and 2). T is a table
        // source whose {kind} takes the request's kind parameter. N lists names ordered by type.
        String byKind = dataSource("K", "sql", "SELECT UPHISTORY_TYPE AS label, COUNT(*) AS value FROM JE_CORE_UPHISTORY WHERE UPHISTORY_FUNCCODE='" + code
                + "' AND SY_CREATEUSER='{@USER_CODE@}' GROUP BY UPHISTORY_TYPE", "[]");
        String ofKind = dataSource("T", "table", "SELECT UPHISTORY_FUNCNAME AS name FROM JE_CORE_UPHISTORY WHERE UPHISTORY_FUNCCODE='" + code
                + "' AND UPHISTORY_TYPE='{kind}'", "[\"kind\"]");
        dataSource("N", "sql", "SELECT UPHISTORY_FUNCNAME AS name FROM JE_CORE_UPHISTORY WHERE UPHISTORY_FUNCCODE='" + code + "' ORDER BY UPHISTORY_TYPE", "[]");
        // The report combines K and T by their ids, so doReportInit returns two data sources.
        save("JE_CORE_REPORT", "REPORT_CODE", code, "REPORT_DSIDS", byKind + "," + ofKind);

        assertEquals(2, answer(app("doReportInit", "reportCode", code)).getJSONObject("ds").size());
        // Sources are named by code plus suffix. With kind 2, K still returns both groups, while T
        // returns only 乙, the record of type 2.
        JSONObject loaded = answer(app("doReportLoad", "_dsCodes", code + "K," + code + "T", "kind", "2"));
        assertEquals(2, loaded.getJSONArray(code + "K").size());
        assertEquals("乙", loaded.getJSONArray(code + "T").getJSONObject(0).getString("name"));

        // Labels come from N.name, data from K.value, and series from the dictionary. N is ordered
        // by type, so the first label is 甲, and the first series item is the dictionary's item 1.
        save("JE_CORE_CHARTS", "CHARTS_CODE", code, "CHARTS_DSCONFIG", "{\"label\":\"" + code + "N.name\",\"data\":\"" + code + "K.value\",\"series\":\"DIC." + code + "\"}");
        JSONObject chart = answer(app("doChartLoad", "chartCode", code));
        assertEquals(2, chart.getJSONArray("data").size());
        assertEquals("甲", chart.getJSONArray("labels").getJSONObject(0).getString("name"));
        assertEquals("一", chart.getJSONArray("series").getJSONObject(0).getString("text"));

        // an action data source: a bean's method; a year without paid orders sums to nothing
        assertEquals("00,000.00", answer(app("loadDS", "__className", "saasManager", "__methedName", "operationOne",
                "__params", "[\"nowYear\"]", "nowYear", "1901")).getJSONObject("obj").getString("BN"));
    }

    private String apk() throws Exception {
        return answer(post("/je/phone/doAddApk").param("tokenId", tokenId).param("tableCode", "JE_PHONE_APK").param("APK_CODE", code))
                .getJSONObject("obj").getString("JE_PHONE_APK_ID");
    }

    /** an app of the apk in its FUNC folder, coded as the test */
    private String model(String apkId, String type, String... fields) throws Exception {
        // Extra pairs are added after the fixed parameters. MockMvc appends values, so repeating a
        // fixed name sends it twice rather than replacing it.
        MockHttpServletRequestBuilder request = post("/je/phone/doAddModel").param("tokenId", tokenId).param("tableCode", "JE_PHONE_APP")
                .param("APP_TYPE", type).param("APP_CODE", code).param("APP_TEXT", code).param("APP_APK_ID", apkId).param("SY_PARENT", child(apkId, "FUNC"));
        return answer(fields(request, fields)).getJSONObject("obj").getString("JE_PHONE_APP_ID");
    }

    private String child(String apkId, String appCode) throws Exception {
        // /je/load with limit 1 returns the apk's app of the given code. The apk must already have
        // it, because an empty rows array fails at index 0.
        JSONArray rows = answer(post("/je/load").param("tokenId", tokenId).param("tableCode", "JE_PHONE_APP").param("start", "0").param("limit", "1")
                .param("whereSql", " AND APP_APK_ID='" + apkId + "' AND APP_CODE='" + appCode + "'")).getJSONArray("rows");
        return rows.getJSONObject(0).getString("JE_PHONE_APP_ID");
    }

    /** grants the administrator's role the apk's permissions (PERMCODE#TYPE#...) */
    private void grant(String permIds) throws Exception {
        // addPermIds are granted to the ADMIN role under ROOT, as PERM_ROLE permissions.
        answer(post("/je/rbac/perm/doUpdatePerm").param("tokenId", tokenId).param("tableCode", "JE_CORE_ROLE").param("ROLEID", "ADMIN")
                .param("PARENT", "ROOT").param("permType", "PERM_ROLE").param("addPermIds", permIds));
    }

    private void record(String name, String kind) throws Exception {
        // Each test that needs data saves two records: 甲 of type 1 and 乙 of type 2.
        save("JE_CORE_UPHISTORY", "UPHISTORY_FUNCCODE", code, "UPHISTORY_FUNCNAME", name, "UPHISTORY_TYPE", kind);
    }

    /** a list dictionary coded as the test: 1 一, 2 二 */
    private void dictionary() throws Exception {
        // This prefix is shared by both leaf items: the parent is the root item codeR, at layer 1.
        // The leaves get ids code1 and code2 and paths /codeR/code1 and /codeR/code2.
        String item = "{\"DICTIONARYITEM_DICTIONARY_ID\":\"" + code + "\",\"SY_PARENT\":\"" + code + "R\",\"SY_NODETYPE\":\"LEAF\",\"SY_LAYER\":1,";
        answer(post("/je/dd/dd/doSaveDic").param("tokenId", tokenId)
                .param("dicStr", "[{\"JE_CORE_DICTIONARY_ID\":\"" + code + "\",\"DICTIONARY_DDCODE\":\"" + code + "\",\"DICTIONARY_DDTYPE\":\"LIST\"}]")
                .param("strData", "[{\"JE_CORE_DICTIONARYITEM_ID\":\"" + code + "R\",\"DICTIONARYITEM_DICTIONARY_ID\":\"" + code
                        + "\",\"DICTIONARYITEM_ITEMCODE\":\"ROOT\",\"SY_NODETYPE\":\"ROOT\",\"SY_PATH\":\"/" + code + "R\",\"SY_LAYER\":0},"
                        + item + "\"JE_CORE_DICTIONARYITEM_ID\":\"" + code + "1\",\"DICTIONARYITEM_ITEMCODE\":\"1\",\"DICTIONARYITEM_ITEMNAME\":\"一\",\"SY_ORDERINDEX\":1,\"SY_PATH\":\"/"
                        + code + "R/" + code + "1\"}," + item + "\"JE_CORE_DICTIONARYITEM_ID\":\"" + code + "2\",\"DICTIONARYITEM_ITEMCODE\":\"2\","
                        + "\"DICTIONARYITEM_ITEMNAME\":\"二\",\"SY_ORDERINDEX\":2,\"SY_PATH\":\"/" + code + "R/" + code + "2\"}]"));
    }

    private String dataSource(String suffix, String type, String sql, String params) throws Exception {
        // A source is coded code+suffix. DATASOURCE_CONFIG wraps params as {"params":[...]}, so
        // ["kind"] names the request parameter that fills {kind}.
        return save("JE_CORE_DATASOURCE", "DATASOURCE_CODE", code + suffix, "DATASOURCE_TYPE", type, "DATASOURCE_DATA", sql,
                "DATASOURCE_CONFIG", "{\"params\":" + params + "}").getString("JE_CORE_DATASOURCE_ID");
    }

    /** saves the record (updates it when the fields hold its primary key) as a form posts it */
    private JSONObject save(String tableCode, String... fields) throws Exception {
        // Update is chosen when the first name is the table's key, for example JE_PHONE_APP_ID for
        // JE_PHONE_APP. fields must not be empty, or fields[0] fails.
        boolean update = fields[0].equals(tableCode + "_ID");
        return answer(fields(post(update ? "/je/doUpdate" : "/je/doSave").param("tokenId", tokenId).param("tableCode", tableCode), fields)).getJSONObject("obj");
    }

    private MockHttpServletRequestBuilder app(String job, String... fields) {
        // The job name is appended to /je/phone/app/, and every request carries the admin token.
        return fields(post("/je/phone/app/" + job).param("tokenId", tokenId), fields);
    }

    private static MockHttpServletRequestBuilder fields(MockHttpServletRequestBuilder request, String... fields) {
        // The i + 1 < length bound skips a trailing name that has no value, instead of failing.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            request.param(fields[i], fields[i + 1]);
        }
        return request;
    }
}
