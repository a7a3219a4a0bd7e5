/*
 * Checks DynaBean: the table code set by its constructor, the primary key found through $PK_CODE$,
 * the typed getters with their conversions and fallbacks, and clone giving a copy with its own
 * map.
 */
package com.je.core.util.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

public class DynaBeanTest {

    @Test
    public void carriesTableCodeAndPrimaryKey() {
        DynaBean bean = new DynaBean("JE_DEMO_ORDER", false);
        assertEquals("JE_DEMO_ORDER", bean.getStr("$TABLE_CODE$"));
        assertFalse(bean.containsKey("$PK_CODE$"));
        bean.set("$PK_CODE$", "JE_DEMO_ORDER_ID");
        bean.set("JE_DEMO_ORDER_ID", "abc");
        // getPkValue reads $PK_CODE$ to learn which field holds the key and returns that field; a
        // bean without $PK_CODE$ answers an empty string.
        assertEquals("abc", bean.getPkValue());
        assertEquals("", new DynaBean().getPkValue());
    }

    @Test
    public void typedGettersConvertAndFallBack() {
        DynaBean bean = new DynaBean("JE_DEMO_ORDER", false);
        bean.set("N", "42");
        bean.set("D", new BigDecimal("1E+2"));
        bean.set("EMPTY", "");
        bean.set("TEXT", "x1");
        assertEquals(42, bean.getInt("N"));
        assertEquals(42L, bean.getLong("N"));
        // BigDecimal 1E+2 is given as plain 100, not in scientific form, and converts to 100.0 as
        // a double.
        assertEquals("100", bean.getStr("D"));
        assertEquals(100.0, bean.getDouble("D"), 0);
        // Text that is not a number falls back to the given default. A missing key with no default
        // gives 0 or an empty string, while plain get gives null.
        assertEquals(7, bean.getInt("TEXT", 7));
        assertEquals(0, bean.getInt("MISSING"));
        assertEquals("", bean.getStr("MISSING"));
        assertEquals("dflt", bean.getStr("EMPTY", "dflt"));
        assertNull(bean.get("MISSING"));
        assertEquals("dflt", bean.get("MISSING", "dflt"));
    }

    @Test
    public void cloneHasItsOwnValues() {
        DynaBean bean = new DynaBean("JE_DEMO_ORDER", false);
        bean.set("A", "1");
        DynaBean copy = bean.clone();
        copy.set("A", "2");
        // Removing a key in the copy leaves the original's table code in place, so the copy's map
        // is separate and not just its values.
        copy.remove("$TABLE_CODE$");
        assertEquals("1", bean.getStr("A"));
        assertEquals("JE_DEMO_ORDER", bean.getStr("$TABLE_CODE$"));
        assertEquals("2", copy.getStr("A"));
    }
}
