/*
 * Exercises function configuration endpoints on two throwaway functions, a main one and a child
 * one, both built over JE_SYS_LOGINLOG. Each test posts to an endpoint, then checks the stored
 * rows directly or through another endpoint's answer. The names follow from one code made unique
 * by nanoTime: the child's code is code + "_C", and code is also the permission function code and
 * the Gantt model id. Teardown deletes the association field, relation, permission and Gantt rows
 * written under the main function's id or the code, and then removes both functions.
 */
package com.je.develop.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FunInfoManager;
import com.je.test.ContextTest;
import com.je.test.TestFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A function's child functions (/je/develop/funRelation) with their association fields (/je/develop/associationField),
 * its dependencies (/je/develop/funRelyon), its permissions (/je/develop/funcPerm) and the Gantt tree (/je/develop/gantt),
 * on functions over the schema's JE_SYS_LOGINLOG.
 */
public class FunRelationControllerTest extends ContextTest {

    private static final String URL = "/je/develop/";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private FunInfoManager funInfoManager;

    /**
     * Unique for each test instance, so rows from different runs never share a code.
     */
    private final String code = "TL" + System.nanoTime();
    private String token;
    private String mainId;
    private String childId;

    @Before
    public void functions() throws Exception {
        token = adminToken();
        mainId = TestFunctions.create(serviceTemplate, funInfoManager, code, "JE_SYS_LOGINLOG").getStr("JE_CORE_FUNCINFO_ID");
        childId = TestFunctions.create(serviceTemplate, funInfoManager, code + "_C", "JE_SYS_LOGINLOG").getStr("JE_CORE_FUNCINFO_ID");
    }

    @After
    public void removeRows() {
        // These rows are keyed to the main function or to code, and they are deleted before the
        // functions themselves are removed.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FID=?", new Object[]{mainId});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID=?", new Object[]{mainId});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNC_PERM WHERE PERM_FUNCINFO_ID=?", new Object[]{mainId});
        pcServiceTemplate.executeSql("DELETE FROM JE_SAAS_FUNCPERM WHERE JE_CORE_FUNCINFO_ID=?", new Object[]{mainId});
        pcServiceTemplate.executeSql("DELETE FROM JE_GANTT_TASK WHERE TASK_MODELID=?", new Object[]{code});
        funInfoManager.removeFuncInfoById(mainId);
        funInfoManager.removeFuncInfoById(childId);
    }

    @Test
    public void childFunctionWithAssociationFields() throws Exception {
        // The relation makes the child function a child of the main one; its new id is the key for
        // the association fields below.
        JSONObject relation = answer(post(URL + "funRelation/doSave").param("tokenId", token).param("tableCode", "JE_CORE_FUNCRELATION")
                .param("FUNCRELATION_FUNCINFO_ID", mainId).param("FUNCRELATION_CODE", code + "_C").param("FUNCRELATION_NAME", "子功能")
                .param("FUNCRELATION_TABLENAME", "JE_SYS_LOGINLOG").param("FUNCRELATION_FUNCID", childId));
        String relationId = relation.getJSONObject("obj").getString("JE_CORE_FUNCRELATION_ID");
        // Saving a relation under the child with the same relation code, and without a name, table
        // or target function, is answered with success false.
        assertFalse(answer(post(URL + "funRelation/doSave").param("tokenId", token).param("tableCode", "JE_CORE_FUNCRELATION")
                .param("FUNCRELATION_FUNCINFO_ID", childId).param("FUNCRELATION_CODE", code + "_C")).getBooleanValue("success"));

        // The association field links the main table's key to the child's LOGINLOG_DLR_CODE field
        // within the relation.
        String fieldId = answer(post(URL + "associationField/doSave").param("tokenId", token).param("tableCode", "JE_CORE_ASSOCIATIONFIELD")
                .param("ASSOCIATIONFIELD_FUNCRELAT_ID", relationId).param("ASSOCIATIONFIELD_FID", mainId).param("ASSOCIATIONFIELD_PRIFIELDCODE", "JE_SYS_LOGINLOG_ID")
                .param("ASSOCIATIONFIELD_CHIFIELDCODE", "LOGINLOG_DLR_CODE")).getJSONObject("obj").getString("JE_CORE_ASSOCIATIONFIELD_ID");
        // strData is a JSON array of changes, each holding the primary key plus the fields to set;
        // here it sets WHERECON to "1".
        answer(post(URL + "associationField/doUpdateList").param("tokenId", token).param("tableCode", "JE_CORE_ASSOCIATIONFIELD").param("funcId", mainId)
                .param("strData", "[{\"JE_CORE_ASSOCIATIONFIELD_ID\":\"" + fieldId + "\",\"ASSOCIATIONFIELD_WHERECON\":\"1\"}]"));
        assertEquals("1", serviceTemplate.selectOneByPk("JE_CORE_ASSOCIATIONFIELD", fieldId).getStr("ASSOCIATIONFIELD_WHERECON"));

        answer(post(URL + "funRelation/doRemove").param("tokenId", token).param("tableCode", "JE_CORE_FUNCRELATION").param("ids", relationId));
        // Removing the relation also removes its association fields, so none remain for it.
        assertEquals(0L, serviceTemplate.selectCount("JE_CORE_ASSOCIATIONFIELD", " AND ASSOCIATIONFIELD_FUNCRELAT_ID=?", relationId));
    }

    @Test
    public void dependencyOfASoftCopyIsRemoved() throws Exception {
        // The soft copy writes dependency rows; the one on the child's side has FUNCRELYON_REGARD
        // 'ZT'.
        funInfoManager.copySoftFuncInfo(serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", childId), serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", mainId));
        DynaBean copySide = serviceTemplate.selectOne("JE_CORE_FUNCRELYON", " AND FUNCRELYON_FUNCINFO_ID=? AND FUNCRELYON_REGARD='ZT'", new Object[]{childId});
        // Removing by that one row's key removes the dependency rows for both functions, as the
        // count over both ids shows.
        assertTrue(answer(post(URL + "funRelyon/removeRelyon").param("tokenId", token).param("tableCode", "JE_CORE_FUNCRELYON")
                .param("pkValue", copySide.getPkValue())).getBooleanValue("success"));
        assertEquals(0L, serviceTemplate.selectCount("JE_CORE_FUNCRELYON", " AND FUNCRELYON_FUNCINFO_ID IN (?,?)", mainId, childId));
        // A second removal of the same key is answered with success false.
        assertFalse(answer(post(URL + "funRelyon/removeRelyon").param("tokenId", token).param("tableCode", "JE_CORE_FUNCRELYON")
                .param("pkValue", copySide.getPkValue())).getBooleanValue("success"));
    }

    @Test
    public void permissionsOfAFunctionReachItsStaticizedPerm() throws Exception {
        // saveType SQL saves the permission SQL and visible users, and strData holds one
        // permission row for role ADMIN.
        answer(post(URL + "funcPerm/doUpdatePerm").param("tokenId", token).param("tableCode", "JE_SAAS_FUNCPERM").param("JE_CORE_FUNCINFO_ID", mainId)
                .param("FUNCPERM_FUNCCODE", code).param("FUNCINFO_PERMSQL", " AND 1=1").param("FUNCINFO_SEEUSERIDS", "admin").param("saveType", "SQL")
                .param("strData", "[{\"PERM_TARGERTYPE\":\"SQLCONFIG\",\"PERM_ROLE_ID\":\"ADMIN\",\"PERM_FUNCINFO_ID\":\"" + mainId + "\"}]"));
        JSONObject perm = answer(post(URL + "funcPerm/getFuncPerm").param("tokenId", token).param("tableCode", "JE_SAAS_FUNCPERM").param("JE_CORE_FUNCINFO_ID", mainId));
        assertEquals(" AND 1=1", perm.getString("FUNCINFO_PERMSQL"));
        // FUNCPERM groups the permission rows by role id; ADMIN has the single row sent above.
        assertEquals(1, perm.getJSONObject("FUNCPERM").getJSONArray("ADMIN").size());
        // refresh=1 rebuilds the staticized permission for the code, and it must then carry the
        // saved SQL and the visible user.
        JSONObject staticized = answer(post("/je/staticize/staticize/loadStaticize").param("tokenId", token).param("type", "FUNCPERM")
                .param("funcCode", code).param("refresh", "1"));
        assertEquals(" AND 1=1", staticized.getString("permSql"));
        assertEquals("admin", staticized.getJSONArray("seeUserIds").getString(0));
    }

    @Test
    public void ganttTreeStartsWithItsRoot() throws Exception {
        // Setup writes no Gantt rows, yet after loading the tree from ROOT exactly one ROOT task
        // exists for the model id.
        String tree = body(post(URL + "gantt/loadGridTree").param("tokenId", token).param("tableCode", "JE_GANTT_TASK").param("modelId", code).param("node", "ROOT"));
        assertEquals(1L, serviceTemplate.selectCount("JE_GANTT_TASK", " AND TASK_MODELID=? AND SY_NODETYPE='ROOT'", code));
        assertTrue(tree.contains("children"));
    }
}
