/*
 * Works FunInfoManager directly, without HTTP. Each test builds functions through newFunc the way
 * the controller's save does, and records their ids so @After can remove them through the manager
 * before dropping the shared table. The first test checks that getFuncInfo builds a FuncInfo from
 * the function and column rows and returns the same cached object until updateFunInfo is called.
 * It then checks that the FuncInfo is rebuilt and that removal clears the column, button and
 * function rows. The second checks that copyFuncInfo fills a target from a source, including
 * relation and association rows, with new ids that point at the target.
 */
package com.je.develop.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncInfo;
import com.je.test.ContextTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A function's configuration as FunInfoManager builds, caches, copies and removes it, on a test table of its own.
 */
public class FunInfoManagerTest extends ContextTest {

    private static final String TABLE = "JE_TEST_P2FUNC";

    @Autowired
    private FunInfoManager funInfoManager;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Ids of every function newFunc inserted during the current test; JUnit creates a new instance
     * per test, so the list starts empty each time.
     */
    private final List<String> funcIds = new ArrayList<String>();

    @Before
    public void createTable() {
        // Columns are the key, P2_NAME with a comment, P2_NUM, and the SY_ system column that the
        // hidden-column rule applies to.
        pcServiceTemplate.executeSql("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + TABLE + "_ID varchar(32) NOT NULL PRIMARY KEY,"
                + " P2_NAME varchar(100) COMMENT '名称', P2_NUM int, SY_CREATETIME varchar(20))");
        BeanUtils.getInstance().clearCache(TABLE);
    }

    @After
    public void removeFunctionsAndTable() {
        for (String funcId : funcIds) {
            funInfoManager.removeFuncInfoById(funcId);
        }
        pcServiceTemplate.executeSql("DROP TABLE IF EXISTS " + TABLE);
        BeanUtils.getInstance().clearCache(TABLE);
    }

    @Test
    public void funcInfoIsBuiltFromTheFunctionRowsCachedAndRebuiltAfterAnUpdate() {
        String code = "P2TEST_" + System.nanoTime();
        DynaBean func = newFunc(code, TABLE);
        String funcId = func.getStr("JE_CORE_FUNCINFO_ID");
        assertEquals(TABLE + "_ID", func.getStr("FUNCINFO_PKNAME"));

        FuncInfo info = funInfoManager.getFuncInfo(code);
        assertEquals(funcId, info.getFuncId());
        assertEquals(TABLE, info.getTableCode());
        // the key, then the shown columns; SY_ columns are hidden
        assertEquals(TABLE + "_ID,P2_NAME,P2_NUM", info.getQueryColumns());
        // A second call returns the identical object, so the result is cached per code.
        assertSame(info, funInfoManager.getFuncInfo(code));

        // the column editor hides P2_NUM and marks SY_CREATETIME as always loaded; the function is then saved
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCECOLUMN SET RESOURCECOLUMN_HIDDEN='1' WHERE RESOURCECOLUMN_FUNCINFO_ID=? AND RESOURCECOLUMN_CODE='P2_NUM'", new Object[]{funcId});
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCECOLUMN SET RESOURCECOLUMN_LAZYLOAD='1' WHERE RESOURCECOLUMN_FUNCINFO_ID=? AND RESOURCECOLUMN_CODE='SY_CREATETIME'", new Object[]{funcId});
        DynaBean change = new DynaBean("JE_CORE_FUNCINFO", true);
        change.set("JE_CORE_FUNCINFO_ID", funcId);
        change.set("FUNCINFO_WHERESQL", " AND P2_NUM>0");
        // The next getFuncInfo must show both the new where clause and the column rows changed
        // directly in SQL. The query columns become key, P2_NAME, SY_CREATETIME: P2_NUM is now
        // hidden, and SY_CREATETIME is added by its lazy-load flag.
        funInfoManager.updateFunInfo(change);

        FuncInfo rebuilt = funInfoManager.getFuncInfo(code);
        assertEquals(" AND P2_NUM>0", rebuilt.getWhereSql());
        assertEquals(TABLE + "_ID,P2_NAME,SY_CREATETIME", rebuilt.getQueryColumns());

        funInfoManager.removeFuncInfoById(funcId);
        assertEquals(0, serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", funcId));
        assertEquals(0, serviceTemplate.selectCount("JE_CORE_RESOURCEBUTTON", " AND RESOURCEBUTTON_FUNCINFO_ID=?", funcId));
        assertEquals(0, serviceTemplate.selectCount("JE_CORE_FUNCINFO", " AND JE_CORE_FUNCINFO_ID=?", funcId));
    }

    @Test
    public void copyReplacesTheTargetConfigWithItsOwnRowsAndChildLinks() {
        // The source gets one relation row, P2CHILD, and one association field that points at both
        // the relation and the source function, so the copy can be checked for remapped ids.
        DynaBean source = newFunc("P2SRC_" + System.nanoTime(), TABLE);
        String sourceId = source.getStr("JE_CORE_FUNCINFO_ID");
        DynaBean relation = new DynaBean("JE_CORE_FUNCRELATION", true);
        relation.set("FUNCRELATION_FUNCINFO_ID", sourceId);
        relation.set("FUNCRELATION_CODE", "P2CHILD");
        relation.set("FUNCRELATION_ENABLED", "1");
        String sourceRelationId = serviceTemplate.insert(relation).getStr("JE_CORE_FUNCRELATION_ID");
        DynaBean assField = new DynaBean("JE_CORE_ASSOCIATIONFIELD", true);
        assField.set("ASSOCIATIONFIELD_FUNCRELAT_ID", sourceRelationId);
        assField.set("ASSOCIATIONFIELD_FID", sourceId);
        assField.set("ASSOCIATIONFIELD_CHIFIELDCODE", "P2_PARENT_ID");
        serviceTemplate.insert(assField);

        // The target is created with an empty table name; after copying, its table name comes from
        // the source.
        DynaBean target = newFunc("P2TGT_" + System.nanoTime(), "");
        String targetId = target.getStr("JE_CORE_FUNCINFO_ID");
        long sourceColumns = serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", sourceId);

        // Copying twice and comparing counts afterwards checks that a copy replaces the target's
        // column rows instead of adding to them: N source columns copied twice must still leave N.
        funInfoManager.copyFuncInfo(target, sourceId);
        DynaBean copied = funInfoManager.copyFuncInfo(target, sourceId);

        // The copy takes the source's table but keeps the target's own code.
        assertEquals(TABLE, copied.getStr("FUNCINFO_TABLENAME"));
        assertEquals(target.getStr("FUNCINFO_FUNCCODE"), copied.getStr("FUNCINFO_FUNCCODE"));
        assertEquals(sourceColumns, serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", targetId));
        DynaBean targetRelation = serviceTemplate.selectOne("JE_CORE_FUNCRELATION", " AND FUNCRELATION_FUNCINFO_ID=?", new Object[]{targetId});
        assertNotNull(targetRelation);
        // The target's relation is a new row, and its association field points back to the target
        // (FID is targetId). The source relation still has its one association field.
        assertNotEquals(sourceRelationId, targetRelation.getStr("JE_CORE_FUNCRELATION_ID"));
        DynaBean targetField = serviceTemplate.selectOne("JE_CORE_ASSOCIATIONFIELD", " AND ASSOCIATIONFIELD_FUNCRELAT_ID=?",
                new Object[]{targetRelation.getStr("JE_CORE_FUNCRELATION_ID")});
        assertEquals(targetId, targetField.getStr("ASSOCIATIONFIELD_FID"));
        assertEquals(1, serviceTemplate.selectCount("JE_CORE_ASSOCIATIONFIELD", " AND ASSOCIATIONFIELD_FUNCRELAT_ID=?", sourceRelationId));
    }

    /** A function saved as FuncInfoController.doSave saves it */
    private DynaBean newFunc(String code, String tableCode) {
        DynaBean func = new DynaBean("JE_CORE_FUNCINFO", true);
        func.set("FUNCINFO_FUNCCODE", code);
        func.set("FUNCINFO_FUNCNAME", code);
        func.set("FUNCINFO_TABLENAME", tableCode);
        func.set("FUNCINFO_NODEINFOTYPE", "FUNC");
        // Defaults are filled before the insert; the key name asserted in the first test,
        // JE_TEST_P2FUNC_ID, comes out of these save steps.
        funInfoManager.buildDefaultFuncInfo(func);
        serviceTemplate.buildModelCreateInfo(func);
        DynaBean inserted = serviceTemplate.insert(func);
        // The id is recorded right after the insert, so @After removes the function even if
        // initialisation or the update throws.
        funcIds.add(inserted.getStr("JE_CORE_FUNCINFO_ID"));
        inserted.set("FUNCINFO_ISCOMPLETE", "1");
        // initFuncInfo runs on the inserted, completed row and produces the configuration rows the
        // tests count; callers get the row returned by the final update.
        funInfoManager.initFuncInfo(inserted);
        return serviceTemplate.update(inserted);
    }
}
