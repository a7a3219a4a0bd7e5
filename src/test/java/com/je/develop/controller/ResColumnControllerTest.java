/*
 * Checks a function's column and field endpoints against a table created directly with SQL, and
 * that each change made on the original function also lands on its soft copy. The @Before method
 * creates the table with a key, R_NAME and R_OLD, and clears the bean cache for it. It then
 * creates the original function and a second function on the same table, and links the second as
 * the soft copy of the first. @After removes both functions through the manager, drops the table
 * and clears the cache again. The count helper counts one configuration table's rows for a given
 * function id and code.
 */
package com.je.develop.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FunInfoManager;
import com.je.test.ContextTest;
import com.je.test.TestFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A function's columns and fields (/je/develop/resColumn) and its query strategies (/je/develop/queryStrategy): imported and
 * synced with the table, special columns, changes that reach the function's soft copy.
 */
public class ResColumnControllerTest extends ContextTest {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private FunInfoManager funInfoManager;

    private final String table = "TR" + System.nanoTime();
    private String token;
    private String funcId;
    private String softId;

    @Before
    public void functionAndSoftCopy() throws Exception {
        token = adminToken();
        // The table name is unique per instance. R_NAME carries a column comment, and R_OLD is
        // there to be dropped by the first test.
        pcServiceTemplate.executeSql("CREATE TABLE " + table + " (" + table + "_ID varchar(32) NOT NULL PRIMARY KEY, R_NAME varchar(50) COMMENT '名称', R_OLD int)");
        // The cache entry for the table is cleared after every statement in this class that
        // changes its columns, before any function is built from it.
        BeanUtils.getInstance().clearCache(table);
        funcId = TestFunctions.create(serviceTemplate, funInfoManager, table, table).getStr("JE_CORE_FUNCINFO_ID");
        // Both functions use the same table; the second one gets code table_S.
        DynaBean soft = TestFunctions.create(serviceTemplate, funInfoManager, table + "_S", table);
        softId = soft.getStr("JE_CORE_FUNCINFO_ID");
        // copySoftFuncInfo(soft, original) makes soft the copy of the original; from here on,
        // edits made under funcId are expected under softId too.
        funInfoManager.copySoftFuncInfo(soft, serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcId));
    }

    @After
    public void removeFunctionsAndTable() {
        for (String id : new String[]{funcId, softId}) {
            funInfoManager.removeFuncInfoById(id);
        }
        pcServiceTemplate.executeSql("DROP TABLE IF EXISTS " + table);
        BeanUtils.getInstance().clearCache(table);
    }

    @Test
    public void columnsImportedAndSyncedWithTheTableReachTheSoftCopy() throws Exception {
        // The table gains R_NEW and loses R_OLD, so import and sync can be told apart. Import only
        // adds R_NEW, and R_OLD stays on the copy. Sync also removes R_OLD.
        pcServiceTemplate.executeSql("ALTER TABLE " + table + " ADD R_NEW varchar(20) COMMENT '新列', DROP COLUMN R_OLD");
        BeanUtils.getInstance().clearCache(table);
        // impl brings the table's new column into the function. The R_NEW field appears on the
        // original and the R_NEW column on the soft copy, while R_OLD is still present after the
        // import.
        answer(post("/je/develop/resColumn/impl").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCECOLUMN").param("RESOURCECOLUMN_FUNCINFO_ID", funcId));
        assertEquals(1L, count("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD", funcId, "R_NEW"));
        assertEquals(1L, count("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN", softId, "R_NEW"));
        assertEquals(1L, count("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN", softId, "R_OLD"));

        // Q_SUM is a query column with no table column behind it; the sync that follows must keep
        // it even though the table has no Q_SUM.
        answer(post("/je/develop/resColumn/doQuerySave").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCECOLUMN")
                .param("RESOURCECOLUMN_FUNCINFO_ID", funcId).param("RESOURCECOLUMN_CODE", "Q_SUM").param("RESOURCECOLUMN_NAME", "合计"));
        // doSync makes the function match the table, so R_OLD is gone from both the original's
        // columns and the copy's fields.
        answer(post("/je/develop/resColumn/doSync").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCECOLUMN").param("RESOURCECOLUMN_FUNCINFO_ID", funcId));
        assertEquals(0L, count("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN", funcId, "R_OLD"));
        assertEquals(0L, count("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD", softId, "R_OLD"));
        assertEquals(1L, count("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN", funcId, "Q_SUM"));

        // Importing for an unknown function id answers success false.
        assertFalse(answer(post("/je/develop/resColumn/impl").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCECOLUMN")
                .param("RESOURCECOLUMN_FUNCINFO_ID", "none")).getBooleanValue("success"));
    }

    @Test
    public void specialColumnsAndColumnChangesReachTheSoftCopy() throws Exception {
        // A column saved with xtype actioncolumn and no code or name gets code ACTIONCOLUMN and
        // name 操作, and the copy gets the same column.
        DynaBean action = serviceTemplate.selectOneByPk("JE_CORE_RESOURCECOLUMN", answer(post("/je/develop/resColumn/doSave").param("tokenId", token)
                .param("tableCode", "JE_CORE_RESOURCECOLUMN").param("RESOURCECOLUMN_FUNCINFO_ID", funcId).param("RESOURCECOLUMN_XTYPE", "actioncolumn"))
                .getJSONObject("obj").getString("JE_CORE_RESOURCECOLUMN_ID"));
        assertEquals("ACTIONCOLUMN", action.getStr("RESOURCECOLUMN_CODE"));
        assertEquals("操作", action.getStr("RESOURCECOLUMN_NAME"));
        assertEquals(1L, count("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN", softId, "ACTIONCOLUMN"));
        // A save with xtype textfield and no code is refused.
        assertFalse(answer(post("/je/develop/resColumn/doSave").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCECOLUMN")
                .param("RESOURCECOLUMN_FUNCINFO_ID", funcId).param("RESOURCECOLUMN_XTYPE", "textfield")).getBooleanValue("success"));

        // R_NAME's column row was generated when the function was created. Its width is changed on
        // the original and read back on the copy.
        String nameId = serviceTemplate.selectOne("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=? AND RESOURCECOLUMN_CODE='R_NAME'",
                new Object[]{funcId}).getStr("JE_CORE_RESOURCECOLUMN_ID");
        answer(post("/je/develop/resColumn/doUpdate").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCECOLUMN")
                .param("JE_CORE_RESOURCECOLUMN_ID", nameId).param("RESOURCECOLUMN_WIDTH", "150"));
        assertEquals("150", serviceTemplate.selectOne("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=? AND RESOURCECOLUMN_CODE='R_NAME'",
                new Object[]{softId}).getStr("RESOURCECOLUMN_WIDTH"));
        // Removing the action column from the original removes it from the copy.
        answer(post("/je/develop/resColumn/doRemove").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCECOLUMN").param("ids", action.getPkValue()));
        assertEquals(0L, count("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN", softId, "ACTIONCOLUMN"));

        String url = "/je/develop/queryStrategy/";
        // Query strategies follow the same rule. A strategy is saved on the original, renamed
        // through doUpdateList (a JSON array of partial rows keyed by id) and then removed. Each
        // step shows on the copy, and at the end neither function has a strategy.
        String strategyId = answer(post(url + "doSave").param("tokenId", token).param("tableCode", "JE_CORE_QUERYSTRATEGY").param("QUERYSTRATEGY_FUNCINFO_ID", funcId)
                .param("QUERYSTRATEGY_CODE", "BIG").param("QUERYSTRATEGY_NAME", "大单").param("QUERYSTRATEGY_WHERESQL", " AND 1=1"))
                .getJSONObject("obj").getString("JE_CORE_QUERYSTRATEGY_ID");
        answer(post(url + "doUpdateList").param("tokenId", token).param("tableCode", "JE_CORE_QUERYSTRATEGY")
                .param("strData", "[{\"JE_CORE_QUERYSTRATEGY_ID\":\"" + strategyId + "\",\"QUERYSTRATEGY_NAME\":\"超大单\"}]"));
        assertEquals("超大单", serviceTemplate.selectOne("JE_CORE_QUERYSTRATEGY", " AND QUERYSTRATEGY_FUNCINFO_ID=? AND QUERYSTRATEGY_CODE='BIG'",
                new Object[]{softId}).getStr("QUERYSTRATEGY_NAME"));
        answer(post(url + "doRemove").param("tokenId", token).param("tableCode", "JE_CORE_QUERYSTRATEGY").param("ids", strategyId));
        assertEquals(0L, serviceTemplate.selectCount("JE_CORE_QUERYSTRATEGY", " AND QUERYSTRATEGY_FUNCINFO_ID IN (?,?)", funcId, softId));
    }

    /**
     * Counts rows of tableCode whose prefix_FUNCINFO_ID and prefix_CODE match. For example, prefix
     * RESOURCEFIELD checks RESOURCEFIELD_FUNCINFO_ID and RESOURCEFIELD_CODE, so each table passed
     * in must follow that naming.
     */
    private long count(String tableCode, String prefix, String funcId, String code) {
        return serviceTemplate.selectCount(tableCode, " AND " + prefix + "_FUNCINFO_ID=? AND " + prefix + "_CODE=?", funcId, code);
    }
}
