/*
 * Integration tests for the model endpoints under /je/doAct/doAct. These turn a table, a SQL
 * function's resource columns or a Java class into a list of front-end field descriptions, each
 * with a name and a type. Each test logs in first, and the field helper searches the returned
 * array by name. The SQL-function test writes its own resource-column rows and removes them in a
 * finally block.
 */
package com.je.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.NestedExceptionUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.exception.PlatformException;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

/**
 * The model jobs of /je/doAct/doAct: a table's front-end model fields, several models at once, and the stored text.
 */
public class DoActControllerTest extends ContextTest {

    private String token;

    @Before
    public void logIn() throws Exception {
        token = adminToken();
    }

    @Test
    public void getModelFields() throws Exception {
        // excludes names columns to leave out of the answer, which the null lookup below checks.
        JSONArray fields = JSON.parseArray(body(post("/je/doAct/doAct/getModelFields").param("tokenId", token).param("tableName", "JE_CORE_BTNLOG")
                .param("excludes", "SY_STATUS")));
        assertEquals("string", field(fields, "JE_CORE_BTNLOG_ID").getString("type"));
        assertEquals("int", field(fields, "SY_ORDERINDEX").getString("type"));
        assertNull(field(fields, "SY_STATUS"));
    }

    @Test
    public void loadMultiModels() throws Exception {
        // Four requests in one: the table model, the same table as a tree, a model class by name,
        // and a class name that does not exist.
        String strData = "[{\"tableName\":\"JE_CORE_BTNLOG\",\"modelName\":\"\",\"doTree\":false},"
                + "{\"tableName\":\"JE_CORE_BTNLOG\",\"modelName\":\"\",\"doTree\":true},"
                + "{\"tableName\":\"\",\"modelName\":\"com.je.core.entity.extjs.Model\",\"doTree\":false},"
                + "{\"tableName\":\"\",\"modelName\":\"com.je.NoSuchModel\",\"doTree\":false}]";
        JSONObject models = answer(post("/je/doAct/doAct/loadMultiModels").param("tokenId", token).param("strData", strData));
        // Table models are keyed "dynabean." plus the table name; the tree variant adds "_tree"
        // and includes a boolean leaf field.
        assertEquals("string", field(models.getJSONArray("dynabean.JE_CORE_BTNLOG"), "BTNLOG_ANID").getString("type"));
        assertEquals("boolean", field(models.getJSONArray("dynabean.JE_CORE_BTNLOG_tree"), "leaf").getString("type"));
        assertEquals("string", field(models.getJSONArray("com.je.core.entity.extjs.Model"), "name").getString("type"));
        assertFalse(models.containsKey("com.je.NoSuchModel"));
        // Three keys only: the missing class adds no entry instead of failing the whole request.
        assertEquals(3, models.size());
    }

    /** A SQL (or procedure) function's fields are its resource columns marked SY_FLAG=1. */
    @Test
    public void getModelFieldsOfASqlFunction() throws Exception {
        // A fresh function id keeps these rows apart from any real function and lets the finally
        // block delete exactly them.
        String funcId = JEUUID.uuid();
        PCDaoTemplateImpl dao = wac.getBean(PCDaoTemplateImpl.class);
        String insert = "INSERT INTO JE_CORE_RESOURCECOLUMN (JE_CORE_RESOURCECOLUMN_ID,RESOURCECOLUMN_FUNCINFO_ID,RESOURCECOLUMN_CODE,SY_FLAG)"
                + " VALUES (?,?,?,?)";
        try {
            dao.update(insert, JEUUID.uuid(), funcId, "SHOWN", "1");
            dao.update(insert, JEUUID.uuid(), funcId, "HIDDEN", "0");
            // type=sql makes the endpoint read the resource columns of funcId instead of a table;
            // only SHOWN, flagged 1, comes back.
            JSONArray fields = JSON.parseArray(body(post("/je/doAct/doAct/getModelFields").param("tokenId", token).param("type", "sql").param("funcId", funcId)));
            assertEquals(1, fields.size());
            assertEquals("SHOWN", fields.getJSONObject(0).getString("name"));
        } finally {
            dao.update("DELETE FROM JE_CORE_RESOURCECOLUMN WHERE RESOURCECOLUMN_FUNCINFO_ID=?", funcId);
        }
    }

    /** A table that is neither a resource table nor in the database has no model. */
    @Test
    public void getModelFieldsOfAnUnknownTableFails() throws Exception {
        try {
            // The controller's exception is not turned into a JSON answer; it is thrown out of
            // perform.
            mvc.perform(post("/je/doAct/doAct/getModelFields").param("tokenId", token).param("tableName", "JE_NO_SUCH_TABLE"));
            fail("no model for a missing table");
        } catch (PlatformException e) {
            // getMostSpecificCause returns the deepest cause, or the exception itself when it has
            // none, so the check works whether or not the exception is wrapped.
            Throwable cause = NestedExceptionUtils.getMostSpecificCause(e);
            assertTrue(cause instanceof PlatformException);
            assertEquals("表【JE_NO_SUCH_TABLE】不存在", cause.getMessage());
        }
    }

    @Test
    public void loadTx() throws Exception {
        // Posted with no other parameters, the endpoint answers a failure with the not-found
        // message.
        JSONObject answer = answer(post("/je/doAct/doAct/loadTx").param("tokenId", token));
        assertFalse(answer.getBooleanValue("success"));
        assertEquals("找不到相关资源！", answer.getString("obj"));
    }

    /**
     * Linear search on the name property; returns null when no field has that name, which the
     * tests use to check absence.
     */
    private static JSONObject field(JSONArray fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (name.equals(fields.getJSONObject(i).getString("name"))) {
                return fields.getJSONObject(i);
            }
        }
        return null;
    }
}
