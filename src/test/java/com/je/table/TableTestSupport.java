package com.je.table;

import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.table.service.TableInfoManager;
import com.je.table.service.TableManager;
import com.je.test.ContextTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the table-design tests: designs made here (unique codes) are dropped with their tables afterwards.
 */
public abstract class TableTestSupport extends ContextTest {

    @Autowired
    protected TableManager tableManager;
    @Autowired
    protected TableInfoManager tableInfoManager;
    @Autowired
    protected PCServiceTemplate pcServiceTemplate;

    /**
     * The nanoTime is taken modulo 1e9 and written in base 36, which gives at most six characters,
     * since 36^6 exceeds 1e9. For example, 123456789 gives "JE_T21I3V9".
     */
    protected final String marker = "JE_T" + Long.toString(System.nanoTime() % 1000000000L, 36).toUpperCase();
    protected String tokenId;
    private final List<String> designs = new ArrayList<String>();

    @Before
    public void login() throws Exception {
        // This runs before every test, so each test gets a fresh admin token.
        tokenId = adminToken();
    }

    @After
    public void dropDesigns() {
        // Designs are dropped newest first. A table made later, such as a child holding a foreign
        // key to an earlier parent, goes before the table it depends on.
        for (int i = designs.size() - 1; i >= 0; i--) {
            tableManager.removeTable(designs.get(i), true);
        }
    }

    /** Keeps a design made by the test so that it is dropped afterwards. */
    protected String keep(String tableId) {
        // Ids returned by the controllers are passed through here too, so they are also dropped.
        designs.add(tableId);
        return tableId;
    }

    /** A table design (PT) under the root, with the given business columns (code:type), not yet created. */
    protected String design(String tableCode, String... columns) {
        DynaBean table = new DynaBean("JE_CORE_RESOURCETABLE", true);
        table.set("RESOURCETABLE_TABLECODE", tableCode);
        table.set("RESOURCETABLE_TABLENAME", tableCode);
        table.set("RESOURCETABLE_TYPE", "PT");
        table.set("SY_PARENT", "ROOT");
        // The design is kept before its columns are added, so it is still dropped if addField
        // throws.
        String tableId = keep(tableManager.doSave(table).getStr("JE_CORE_RESOURCETABLE_ID"));
        for (String column : columns) {
            DynaBean field = new DynaBean("JE_CORE_TABLECOLUMN", true);
            // Each column is written "code:type". A spec without ":" throws
            // ArrayIndexOutOfBoundsException.
            field.set("TABLECOLUMN_CODE", column.split(":")[0]);
            field.set("TABLECOLUMN_TYPE", column.split(":")[1]);
            field.set("TABLECOLUMN_RESOURCETABLE_ID", tableId);
            tableInfoManager.addField(field);
        }
        return tableId;
    }

    /** The column types of a table in the database (column name to COLUMN_TYPE). */
    protected Map<String, Object> dbColumns(String tableCode) {
        Map<String, Object> types = new java.util.HashMap<String, Object>();
        // DATABASE() limits the lookup to the current schema. A table that does not exist yields
        // an empty map, which the tests use to check a drop.
        for (Map row : pcServiceTemplate.queryMapBySql("SELECT COLUMN_NAME,COLUMN_TYPE FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?", new Object[]{tableCode})) {
            types.put(String.valueOf(row.get("COLUMN_NAME")), row.get("COLUMN_TYPE"));
        }
        return types;
    }

    /** The id of a design's column. */
    protected String columnId(String tableId, String columnCode) {
        // get(0) throws when the column is not in the design, so a bare call works as an existence
        // check.
        return String.valueOf(pcServiceTemplate.queryMapBySql("SELECT JE_CORE_TABLECOLUMN_ID FROM JE_CORE_TABLECOLUMN "
                + "WHERE TABLECOLUMN_RESOURCETABLE_ID=? AND TABLECOLUMN_CODE=?", new Object[]{tableId, columnCode}).get(0).get("JE_CORE_TABLECOLUMN_ID"));
    }
}
