/*
 * Checks how BuildingSql.getUpdateSql turns a map into an UPDATE statement for a table whose
 * columns come from the table cache. Before each test, describeTable puts a design for T_SQLTEST
 * with columns T_ID, NAME and QTY into TableCacheManager, so the builder can tell real columns
 * from other keys. The tests then assert the exact SQL text for a good record, and an
 * IllegalArgumentException for records or table codes that must be refused.
 */
package com.je.core.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.je.cache.service.table.TableCacheManager;
import com.je.core.util.bean.DynaBean;

import org.junit.Before;
import org.junit.Test;

public class BuildingSqlTest {

    private final BuildingSql buildingSql = BuildingSql.getInstance();

    /**
     * Builds a bare column bean that carries only its code, which is what the column list in the
     * cached design holds here.
     */
    private static DynaBean column(String code) {
        DynaBean column = new DynaBean("JE_CORE_TABLECOLUMN", false);
        column.set("TABLECOLUMN_CODE", code);
        return column;
    }

    @Before
    public void describeTable() {
        DynaBean table = new DynaBean("JE_CORE_RESOURCETABLE", false);
        table.set("$TABLECOLUMNS$", Arrays.asList(column("T_ID"), column("NAME"), column("QTY")));
        TableCacheManager.putCache("T_SQLTEST", table);
    }

    @Test
    public void updateSetsKnownColumnsAndEscapesValues() {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("T_ID", "k1");
        record.put("NAME", "O'Brien\\");
        record.put("QTY", 5);
        record.put("NOT_A_COLUMN", "x");
        // The key goes to the WHERE clause and the unknown key is dropped. The number is written
        // unquoted. In the name, both the single quote and the backslash are doubled, so O'Brien\
        // becomes 'O''Brien\\'.
        assertEquals("UPDATE T_SQLTEST SET NAME='O''Brien\\\\',QTY=5 WHERE T_ID='k1'",
                buildingSql.getUpdateSql("T_SQLTEST", "T_ID", record));
    }

    @Test
    public void refusesRecordsThatCannotBeUpdated() {
        Map<String, Object> noKey = new LinkedHashMap<String, Object>();
        noKey.put("NAME", "a");
        Map<String, Object> onlyKey = new LinkedHashMap<String, Object>();
        onlyKey.put("T_ID", "k1");
        // Three cases are refused: a record without the key, a record with nothing but the key (so
        // nothing is left to SET), and a table code that is not a plain name.
        for (Object[] bad : new Object[][]{{"T_SQLTEST", "T_ID", noKey}, {"T_SQLTEST", "T_ID", onlyKey}, {"T; DROP", "T_ID", onlyKey}}) {
            try {
                buildingSql.getUpdateSql((String) bad[0], (String) bad[1], (Map) bad[2]);
                fail("expected a refusal for " + bad[2]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
