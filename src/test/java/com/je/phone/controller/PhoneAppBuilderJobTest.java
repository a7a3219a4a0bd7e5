/*
 * Exercises the phone app builder over MockMvc with an admin token taken before each test. A
 * random code, T plus seven digits, names every function, apk, app and plugin a test makes, so
 * rows and folders from earlier runs are unlikely to collide. The first test builds an app from a
 * two-field function, checks the pages and version zip written under JeFileUtil.webrootAbsPath,
 * then copies, moves, exports and imports it. The second test builds and imports a plugin and then
 * toggles the developers' lock. Stored results are read back through serviceTemplate rather than
 * through the endpoints.
 */
package com.je.phone.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.test.ContextTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The phone app builder (/je/phone): an app made of a function's fields, built into its pages and a version under
 * the file root, copied, exported and imported into another app; a plugin added and built; the developers' lock.
 */
public class PhoneAppBuilderJobTest extends ContextTest {

    /**
     * Reads rows straight from the database, to check what the endpoints stored.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    private String tokenId;
    private String code;

    @Before
    public void login() throws Exception {
        tokenId = adminToken();
        // nextInt(1000000, 9999999) yields seven digits, so a code looks like T4821937. Folder
        // names below are built from it.
        code = "T" + ThreadLocalRandom.current().nextInt(1000000, 9999999);
    }

    @Test
    public void appBuiltFromAFunctionCopiedExportedAndImported() throws Exception {
        String funcId = save("JE_CORE_FUNCINFO", "FUNCINFO_FUNCCODE", code, "FUNCINFO_FUNCNAME", code, "SY_PARENT", "ROOT").getString("JE_CORE_FUNCINFO_ID");
        // The function has one textfield and one cbbfield. The app must copy both, and it turns
        // the cbbfield into rgroup.
        save("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_FUNCINFO_ID", funcId, "RESOURCEFIELD_CODE", "F_NAME", "RESOURCEFIELD_XTYPE", "textfield");
        save("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_FUNCINFO_ID", funcId, "RESOURCEFIELD_CODE", "F_KIND", "RESOURCEFIELD_XTYPE", "cbbfield");
        String apkId = apk(code);
        // The apk's app row coded FUNC is read right after doAddApk and used as the new app's
        // parent folder, so the apk must already have that row.
        String folder = app(apkId, "FUNC").getPkValue();
        // APP_TYPE func with APP_FUNC_ID and APP_FUNC_CODE makes an app from the function's
        // fields. APP_FUNC_BUTTONS is an empty list.
        String appId = answer(phone("/je/phone/doAddModel").param("tableCode", "JE_PHONE_APP").param("APP_TYPE", "func").param("APP_CODE", code)
                .param("APP_TEXT", "T应用").param("APP_APK_ID", apkId).param("APP_FUNC_ID", funcId).param("APP_FUNC_CODE", code).param("SY_PARENT", folder)
                .param("APP_FUNC_BUTTONS", "[]")).getJSONObject("obj").getString("JE_PHONE_APP_ID");
        assertEquals("rgroup", serviceTemplate.selectOne("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID = ? AND APPFIELD_CODE = 'F_KIND'", new Object[]{appId}).getStr("APPFIELD_XTYPE"));

        // doVersion takes both the JE_PHONE_APPVERSION fields and the appType, appId and version
        // parameters. Its body is not checked; the files and APP_VERSION below show what it did.
        body(phone("/je/phone/doVersion").param("tableCode", "JE_PHONE_APPVERSION").param("APPVERSION_APP_ID", appId).param("APPVERSION_VERSION", "1.0.0")
                .param("appType", "func").param("appId", appId).param("version", "1.0.0"));
        // The app folder is named code_apkId, for example /static/ux/phone/app/T4821937_<apkId>/.
        // The version zip sits in a folder of the same name under version.
        String folderPath = "/static/ux/phone/app/" + code + "_" + apkId + "/";
        // form.html holds a data-name attribute for each copied field, and index.html holds the
        // app's text.
        assertTrue(read(folderPath + "form.html").contains("data-name='F_NAME'"));
        assertTrue(read(folderPath + "index.html").contains("T应用"));
        assertTrue(file("/static/ux/phone/version/" + code + "_" + apkId + "/1.0.0.zip").isFile());
        assertEquals("1.0.0", serviceTemplate.selectOneByPk("JE_PHONE_APP", appId).getStr("APP_VERSION"));

        // a copy stands beside the app with its own path, so that moving it leaves the app where it is
        String copyId = answer(phone("/je/phone/doCopyApp").param("JE_PHONE_APP_ID", appId).param("APP_CODE", code + "C").param("APP_TEXT", "副本"))
                .getJSONObject("obj").getString("JE_PHONE_APP_ID");
        // The copy is moved under the apk's PLUGIN folder. The request sends that folder's SY_PATH
        // together with its id.
        DynaBean plugins = app(apkId, "PLUGIN");
        answer(phone("/je/phone/doTreeNodeMove").param("tableCode", "JE_PHONE_APP").param("JE_PHONE_APP_ID", copyId)
                .param("SY_PARENT", plugins.getPkValue()).param("SY_PATH", plugins.getStr("SY_PATH")));
        // The original app keeps its FUNC parent, and its SY_PATH still ends in folder/appId after
        // the copy moved.
        assertEquals(folder, serviceTemplate.selectOneByPk("JE_PHONE_APP", appId).getStr("SY_PARENT"));
        assertTrue(serviceTemplate.selectOneByPk("JE_PHONE_APP", appId).getStr("SY_PATH").endsWith(folder + "/" + appId));
        // The copy owns its own two JE_PHONE_APPFIELD rows, found under the copy's id.
        assertEquals(2L, serviceTemplate.selectCount("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID = ?", new Object[]{copyId}));

        // exportApps returns the zip's path in obj. importApps takes that path as file, for a
        // second apk, with docId none.
        String zip = answer(phone("/je/phone/exportApps").param("apkId", apkId).param("ids", appId)).getString("obj");
        String otherApk = apk(code + "B");
        answer(phone("/je/phone/importApps").param("apkId", otherApk).param("file", zip).param("docId", "none"));
        // The imported app is found under the second apk with the original APP_CODE, and its two
        // fields came with it.
        DynaBean imported = serviceTemplate.selectOne("JE_PHONE_APP", " AND APP_APK_ID = ? AND APP_CODE = ?", new Object[]{otherApk, code});
        assertEquals(2L, serviceTemplate.selectCount("JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID = ?", new Object[]{imported.getPkValue()}));
    }

    @Test
    public void pluginBuiltAndTheDevelopersLock() throws Exception {
        String pluginId = save("JE_PHONE_PLUGIN", "PLUGIN_CODE", code, "PLUGIN_TEXT", code).getString("JE_PHONE_PLUGIN_ID");
        answer(phone("/je/phone/doPluginAdd").param("pkValue", pluginId));
        // buildPlugin writes the code_plugin folder and sets PLUGIN_VERSION to 1. The import below
        // reads the zip 1.zip that this build produced.
        answer(phone("/je/phone/buildPlugin").param("pluginId", pluginId));
        String pluginPath = "/static/ux/phone/app/" + code + "_plugin/";
        assertTrue(read(pluginPath + "index.html").contains("js/index.js"));
        assertTrue(file(pluginPath + "css").isDirectory());
        assertEquals("1", serviceTemplate.selectOneByPk("JE_PHONE_PLUGIN", pluginId).getStr("PLUGIN_VERSION"));
        answer(phone("/je/phone/importPlugin").param("file", "/static/ux/phone/version/" + code + "_plugin/1.zip").param("fileName", "1.zip"));
        // After the import, JE_SAAS_CP has a row whose key is the plugin's id and whose CP_DM is
        // the plugin code.
        assertEquals(code, serviceTemplate.selectOneByPk("JE_SAAS_CP", pluginId).getStr("CP_DM"));

        // No app row has this id; the lock endpoints are called with the id alone.
        String appId = "TLOCK" + code;
        // The first lock succeeds. A second lock on the same id answers with the locked message in
        // obj, and isLock reports true until unLock.
        assertEquals(true, answer(phone("/je/phone/devFunLock").param("appId", appId)).getBooleanValue("success"));
        assertEquals("功能已经被锁定!", answer(phone("/je/phone/devFunLock").param("appId", appId)).getString("obj"));
        assertEquals(true, answer(phone("/je/phone/isLock").param("appId", appId)).getBooleanValue("obj"));
        answer(phone("/je/phone/unLock").param("appId", appId));
        assertEquals(false, answer(phone("/je/phone/isLock").param("appId", appId)).getBooleanValue("obj"));
    }

    private String apk(String apkCode) throws Exception {
        return answer(phone("/je/phone/doAddApk").param("tableCode", "JE_PHONE_APK").param("APK_CODE", apkCode)).getJSONObject("obj").getString("JE_PHONE_APK_ID");
    }

    private DynaBean app(String apkId, String appCode) {
        return serviceTemplate.selectOne("JE_PHONE_APP", " AND APP_APK_ID = ? AND APP_CODE = ?", new Object[]{apkId, appCode});
    }

    /**
     * Fields come as name/value pairs. An odd count fails at fields[i + 1] with an index out of
     * bounds.
     */
    private com.alibaba.fastjson.JSONObject save(String tableCode, String... fields) throws Exception {
        MockHttpServletRequestBuilder save = phone("/je/doSave").param("tableCode", tableCode);
        for (int i = 0; i < fields.length; i += 2) {
            save.param(fields[i], fields[i + 1]);
        }
        return answer(save).getJSONObject("obj");
    }

    private MockHttpServletRequestBuilder phone(String url) {
        // Every builder request carries the admin token from login as tokenId.
        return post(url).param("tokenId", tokenId);
    }

    private static File file(String path) {
        // Paths begin with a slash and are appended to webrootAbsPath as they stand.
        return new File(JeFileUtil.webrootAbsPath + path);
    }

    private static String read(String path) throws Exception {
        // Decodes as UTF-8 so that the Chinese app text written into index.html compares equal.
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }
}
