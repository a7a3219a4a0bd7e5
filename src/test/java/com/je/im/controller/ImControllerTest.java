/*
 * Checks the IM directory endpoints against a small tenant built each run. It has two departments,
 * the second under the first, one user in each, and all four are stamped with a tenant id through
 * JDBC. Most answers are JSON arrays of rows with an ID, which byId turns into id-to-field maps.
 * Both users are then set online through updateOnLionUser and u2 is disabled. doSyncUser for the
 * tenant must drop u2 from DwrUtil's online list and keep u1, and u1 is set offline at the end.
 */
package com.je.im.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.message.util.DwrUtil;
import com.je.rbac.controller.RbacTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The IM directory /rbac/im: a tenant's organisation tree with its users and their counts, users by id, and the
 * online state that the IM client reports and that the user sync clears for disabled users.
 */
public class ImControllerTest extends RbacTestSupport {

    @Test
    public void organisationTreeUsersAndOnlineState() throws Exception {
        String tenant = "Z" + run;
        String a = dept("IA", "ROOT");
        String b = dept("IB", a);
        String u1 = user("i1" + run, "甲" + run, a);
        String u2 = user("i2" + run, "乙" + run, b);
        jdbc.update("UPDATE JE_CORE_DEPARTMENT SET ZHID=? WHERE DEPTID IN (?,?)", tenant, a, b);
        jdbc.update("UPDATE JE_CORE_ENDUSER SET ZHID=? WHERE USERID IN (?,?)", tenant, u1, u2);

        // The tree has four nodes; a counts 2, its own user u1 plus u2 through b, and b counts 1.
        Map<String, Object> nums = byId(call("/rbac/im/getAllOrgTree", "userId", u1), "num");
        assertEquals(4, nums.size());
        assertEquals(2, nums.get(a));
        assertEquals(1, nums.get(b));
        // getOrgs gives three rows for u1, while an unknown user id gets an empty array further
        // down.
        assertEquals(3, byId(call("/rbac/im/getOrgs", "userId", u1), "TEXT").size());
        // The children of a are exactly b and u1, so u2 appears only below b.
        assertEquals(byId(call("/rbac/im/getOrgsAndUsersByOrgId", "userId", u1, "parentId", a), "ID").keySet(), setOf(b, u1));
        assertEquals(u2, JSON.parseArray(call("/rbac/im/getOrgTreeById", "userId", u1, "searchText", "乙" + run)).getJSONObject(0).getString("ID"));
        assertEquals(4, JSON.parseArray(call("/rbac/im/getUserByOrgId", "userId", u1, "orgId", a)).size());
        assertEquals(4, json("/rbac/im/getOrgById", "userId", u1, "orgId", a).getIntValue("USERSIZE"));
        assertEquals(0, JSON.parseArray(call("/rbac/im/getOrgs", "userId", "nobody" + run)).size());

        // getUserById is given the code passed to user rather than the returned id, and it must
        // still resolve to u2.
        assertEquals(u2, json("/rbac/im/getUserById", "userId", "i2" + run).getString("USERID"));
        assertEquals(2, JSON.parseArray(call("/rbac/im/getUserByIds", "userIds", u1 + "," + u2)).size());
        // limit caps the ordered list, so only one of the two requested users comes back.
        assertEquals(1, JSON.parseArray(call("/rbac/im/getUserByIdsOrderByZH", "userIds", u1 + "," + u2, "limit", "1")).size());
        assertEquals(2, json("/rbac/im/accessToTeanantInfo", "tenantId", tenant).getIntValue("totalCount"));
        // An empty tenant id answers with success false instead of an empty list.
        assertFalse(json("/rbac/im/accessToTeanantInfo", "tenantId", "").getBooleanValue("success"));

        call("/rbac/im/updateOnLionUser", "userId", u1, "flag", "1");
        call("/rbac/im/updateOnLionUser", "userId", u2, "flag", "1");
        jdbc.update("UPDATE JE_CORE_ENDUSER SET STATUS='0' WHERE USERID=?", u2);
        assertTrue(json("/rbac/im/doSyncUser", "zhId", tenant).getBooleanValue("success"));
        assertTrue(DwrUtil.getOnlineUser(null).contains(u1));
        assertFalse(DwrUtil.getOnlineUser(null).contains(u2));
        call("/rbac/im/updateOnLionUser", "userId", u1, "flag", "0");
    }

    /**
     * Each row is keyed by its ID; if a later row has the same ID, it replaces the earlier value.
     */
    private static Map<String, Object> byId(String answer, String field) {
        Map<String, Object> values = new HashMap<String, Object>();
        JSONArray rows = JSON.parseArray(answer);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            values.put(row.getString("ID"), row.get(field));
        }
        return values;
    }

    private static java.util.Set<String> setOf(String... ids) {
        return new java.util.HashSet<String>(java.util.Arrays.asList(ids));
    }
}
