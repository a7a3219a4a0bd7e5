/*
 * Runs the upgrade endpoints end to end against the live context. The first test builds a
 * subsystem node, two functions and their created tables, then saves them as a PRO package and
 * packages it. It downloads the zip, deletes all of them, and then imports and installs the zip,
 * checking that the rows, the resource columns and the physical tables return. The second test
 * posts hand-built zips and expects the import to throw a given message. The private helpers build
 * the multipart import request, a one-entry zip, and function-tree rows; marker, tokenId, mvc,
 * tableManager, design and dbColumns are inherited.
 */
package com.je.upgrade.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FunInfoManager;
import com.je.table.TableTestSupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * /je/upgrade: a package made from a subsystem, two functions and their tables, exported as a zip, imported after
 * they were removed and installed (they come back, tables created); imports the signature or type check refuses.
 */
public class UpgradeControllerTest extends TableTestSupport {

    /**
     * Used both to fill and initialise the function rows that func inserts and to remove those
     * functions again.
     */
    @Autowired
    private FunInfoManager funInfoManager;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Test
    public void packageExportImportAndInstall() throws Exception {
        // The subsystem is a MODEL node with no table, directly under ROOT; its id becomes the
        // parent of both functions, and "/ROOT/" plus that id is the prefix of their SY_PATH.
        String subId = func(marker + "_SYS", "MODEL", null, "ROOT", "/ROOT");
        String[] tableIds = new String[2];
        String[] funcIds = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each table has the single column UP_NAME designed as VARCHAR 100 and is physically
            // created, so the install can later be checked to recreate it as varchar(100).
            tableIds[i] = design(marker + "_UP" + i, "UP_NAME:VARCHAR100");
            tableManager.createTable(tableIds[i]);
            funcIds[i] = func(marker + "_F" + i, "FUNC", marker + "_UP" + i, subId, "/ROOT/" + subId);
        }
        // The package's function list is these codes comma-joined in this order; the history row
        // made by the import must report exactly the same string.
        String funcCodes = marker + "_F0," + marker + "_F1";
        try {
            // doSave stores a package row with code marker, version 1.0 and type PRO; the new key
            // it answers in obj is what doPackage then packages.
            JSONObject saved = answer(post("/je/upgrade/doSave").param("tokenId", tokenId).param("tableCode", "JE_CORE_UPPACKAGE")
                    .param("UPPACKAGE_BM", marker).param("UPPACKAGE_BB", "1.0").param("UPPACKAGE_TYPE", "PRO")
                    .param("UPPACKAGE_FUNCCODE", funcCodes));
            JSONObject packaged = answer(post("/je/upgrade/doPackage").param("tokenId", tokenId).param("tableCode", "JE_CORE_UPPACKAGE")
                    .param("pkValue", saved.getJSONObject("obj").getString("JE_CORE_UPPACKAGE_ID")));
            String packagePath = packaged.getJSONObject("obj").getString("UPPACKAGE_PACKAGEPATH");
            // The stored path begins with the package code, "-", the version and ".zip", and then
            // has more after the asterisk.
            assertTrue(packagePath.startsWith(marker + "-1.0.zip*"));
            // The download answers the raw zip bytes, which are the exact input of the later
            // import.
            byte[] zip = mvc.perform(post("/je/doc/document/download").param("tokenId", tokenId).param("path", packagePath)
                    .header("User-Agent", "Mozilla/5.0"))
                    .andReturn().getResponse().getContentAsByteArray();

            // Functions, the subsystem row and both tables are all removed first, so anything
            // found after the import can only have come from the package.
            for (String funcId : funcIds) {
                funInfoManager.removeFuncInfoById(funcId);
            }
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCINFO WHERE JE_CORE_FUNCINFO_ID=?", new Object[]{subId});
            tableManager.removeTable(tableIds[0] + "," + tableIds[1], true);
            // An empty column map shows that the physical table no longer exists before the
            // import.
            assertEquals(0, dbColumns(marker + "_UP0").size());

            // The type posted is PRO, matching the package's UPPACKAGE_TYPE, so the type check
            // lets it through.
            JSONObject imported = answer(upload(zip, "PRO"));
            String historyId = imported.getJSONObject("obj").getString("JE_CORE_UPHISTORY_ID");
            assertEquals(funcCodes, imported.getJSONObject("obj").getString("UPHISTORY_FUNCCODE"));
            // The import only records a history row; installing is a separate call on that row,
            // and UPHISTORY_UPGRADE "1" marks it installed.
            JSONObject installed = answer(post("/je/upgrade/doUpgrade").param("tokenId", tokenId).param("tableCode", "JE_CORE_UPHISTORY")
                    .param("pkValue", historyId));
            assertEquals("1", installed.getJSONObject("obj").getString("UPHISTORY_UPGRADE"));

            // The three rows return under the same primary keys they had before removal, so the
            // package carries the ids and not just the codes.
            assertEquals(3, serviceTemplate.selectCount("JE_CORE_FUNCINFO", " AND JE_CORE_FUNCINFO_ID IN (?,?,?)", subId, funcIds[0], funcIds[1]));
            // Resource columns of the second function show that the function's child rows were
            // restored too, not only its FUNCINFO row.
            assertTrue(serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", funcIds[1]) > 0);
            for (int i = 0; i < 2; i++) {
                // RESOURCETABLE_ISCREATE "1" together with the real column type shows that each
                // table came back both as metadata and as a created database table.
                assertEquals("1", serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", tableIds[i]).getStr("RESOURCETABLE_ISCREATE"));
                assertEquals("varchar(100)", dbColumns(marker + "_UP" + i).get("UP_NAME"));
            }
        } finally {
            // Runs whether or not an assertion failed, so the function rows and the subsystem row
            // made by this test never outlive it.
            for (String funcId : funcIds) {
                funInfoManager.removeFuncInfoById(funcId);
            }
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCINFO WHERE JE_CORE_FUNCINFO_ID=?", new Object[]{subId});
        }
    }

    /** A CORE package needs this installation's certificate and a signature that verifies; a package of another type is refused too. */
    @Test
    public void importRefusesAnUnsignedCorePackageAndAPackageOfAnotherType() throws Exception {
        // An unsigned CORE package posted as CORE must fail with the certificate message, and a
        // PRO package posted as SAAS must fail with the type message.
        assertRefused(upload(zipOf("{\"UPPACKAGE_TYPE\":\"CORE\",\"SY_PIID\":\"JEPAAS\"}"), "CORE"), "升级包验证错误！请使用您的证书下载升级包！");
        assertRefused(upload(zipOf("{\"UPPACKAGE_TYPE\":\"PRO\"}"), "SAAS"), "该包不是SAAS升级包,请选择SAAS升级包！");
    }

    private void assertRefused(MockHttpServletRequestBuilder request, String message) {
        try {
            // fail throws an AssertionError, which is an Error and not an Exception, so it escapes
            // the catch and fails the test; controller exceptions arrive wrapped, hence the
            // deepest cause's message is compared.
            mvc.perform(request);
            fail("the import passed");
        } catch (Exception e) {
            assertEquals(message, NestedExceptionUtils.getMostSpecificCause(e).getMessage());
        }
    }

    /** The import form: the zip in the file field UPHISTORY_ZIPPATH, the package type chosen. */
    private MockHttpServletRequestBuilder upload(byte[] zip, String type) throws Exception {
        // The multipart body is written by hand: each part is "--", the boundary, CRLF, its
        // headers, a blank line, the value and a CRLF; the boundary must equal the one named in
        // the Content-Type header.
        String boundary = "JeUpgradeBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"tokenId", tokenId}, {"tableCode", "JE_CORE_UPHISTORY"}, {"UPHISTORY_TYPE", type}};
        for (String[] field : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The filename attribute makes the server treat this part as an uploaded file; the marker
        // keeps the name unique to the test.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"UPHISTORY_ZIPPATH\"; filename=\"" + marker
                + ".zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip);
        // The file's bytes are closed by a CRLF and the final "--boundary--" line, without which
        // the multipart body is incomplete.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post("/je/upgrade/implUpgradeFile").contentType("multipart/form-data; boundary=" + boundary).content(body.toByteArray());
    }

    private byte[] zipOf(String upgradeJson) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream through try-with-resources writes the zip's central directory before
        // toByteArray; bytes taken before that would not read as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("upgrade.json"));
            zip.write(upgradeJson.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A node of the function tree, saved as FuncInfoController.doSave saves it (without its licence event). */
    private String func(String code, String type, String tableCode, String parentId, String parentPath) {
        DynaBean func = new DynaBean("JE_CORE_FUNCINFO", true);
        func.set("FUNCINFO_FUNCCODE", code);
        func.set("FUNCINFO_FUNCNAME", code);
        func.set("FUNCINFO_NODEINFOTYPE", type);
        func.set("FUNCINFO_TABLENAME", tableCode);
        func.set("SY_PARENT", parentId);
        // The id is chosen before the insert so SY_PATH, the parent path plus "/" plus this id, is
        // set in the same insert; the functions use the subsystem's path built this way.
        String funcId = JEUUID.uuid();
        func.set("JE_CORE_FUNCINFO_ID", funcId);
        func.set("SY_PATH", parentPath + "/" + funcId);
        // Only FUNC nodes get default settings before the insert; after it, when the row has its
        // key, they are marked complete and initFuncInfo builds their columns, fields and buttons
        // before the update.
        if ("FUNC".equals(type)) {
            funInfoManager.buildDefaultFuncInfo(func);
        }
        serviceTemplate.buildModelCreateInfo(func);
        DynaBean inserted = serviceTemplate.insert(func);
        if ("FUNC".equals(type)) {
            inserted.set("FUNCINFO_ISCOMPLETE", "1");
            funInfoManager.initFuncInfo(inserted);
            serviceTemplate.update(inserted);
        }
        return funcId;
    }
}
