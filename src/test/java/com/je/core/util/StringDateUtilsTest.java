/*
 * Pins down the string and date helpers with exact inputs and outputs, one test for StringUtil and
 * one for DateUtils.
 */
package com.je.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringDateUtilsTest {

    @Test
    public void stringRules() {
        // A string of only whitespace counts as empty.
        assertTrue(StringUtil.isEmpty(" ") && StringUtil.isNotEmpty("a"));
        assertEquals("d", StringUtil.getDefaultValue("", "d"));
        // A non-string value is turned into its text rather than replaced by the default.
        assertEquals("12", StringUtil.getDefaultValue(12, "d"));
        assertEquals("'a','b'", StringUtil.buildArrayToString(new String[]{"a", "b"}));
        assertEquals("''", StringUtil.buildArrayToString(new String[0]));
        // A null element leaves an empty slot between separators instead of being skipped.
        assertEquals("a,,c", StringUtil.buildSplitString(new String[]{"a", null, "c"}, ","));
        // Leading, trailing and doubled commas are all dropped.
        assertEquals("a,b", StringUtil.replaceSplit(",a,,b,"));
        assertEquals("000042", StringUtil.preFillUp("42", 6, '0'));
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("@USER_ID@", "u1");
        vars.put("@DEPT_ID@", null);
        // Each {@KEY@} placeholder is replaced by its value, and a null value by nothing. {X} has
        // no matching key, so it stays as it stands.
        assertEquals("A='u1' AND B='' AND C='{X}'", StringUtil.parseKeyWord("A='{@USER_ID@}' AND B='{@DEPT_ID@}' AND C='{X}'", vars.entrySet()));
    }

    @Test
    public void dateRules() {
        Date date = DateUtils.getDate("2026-03-01 08:09:10");
        assertEquals("2026-03-01 08:09:10", DateUtils.formatDateTime(date));
        assertEquals("2026-03-01", DateUtils.formatDate(DateUtils.getDate("2026-03-01")));
        // Going from 1 March back to 1 February 23:59:59 gives -28. That is the count of calendar
        // days, even though less than 28 full days lie between the two times.
        assertEquals(Integer.valueOf(-28), DateUtils.daysBetweenDate(date, DateUtils.getDate("2026-02-01 23:59:59")));
        assertNull(DateUtils.getDate(""));
        try {
            // Month 13, day 45 must throw rather than roll over into a later date.
            DateUtils.getDate("2026-13-45");
            fail("an impossible date must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
