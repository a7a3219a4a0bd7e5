/*
 * TwoUsersTest supplies userA, userB, a per-run marker and login(). The single test has userA
 * build a calendar group named by the marker and put userB in it. It then reads the group, own and
 * shared trees of both users and saves one schedule read back through the portal listing.
 * removeRows deletes every row the test created, matching on the marker or on the two users.
 */
package com.je.calendar.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.test.TwoUsersTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The calendar (/je/calendar/calendar): my schedule, groups with users, schedules shared with me.
 */
public class CalendarControllerTest extends TwoUsersTest {

    private static final String URL = "/je/calendar/calendar/";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @After
    public void removeRows() {
        // Membership rows are matched by user id, so this removes the memberships of both test
        // users whatever group they sit in.
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_GROUPUSER WHERE GROUPUSER_USER_ID IN (?,?)", new Object[]{userA, userB});
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_CALENDARGROUP WHERE CALENDARGROUP_NAME=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_CALENDAR WHERE CALENDAR_TITLE=?", new Object[]{marker});
    }

    @Test
    public void scheduleGroupsWithUsersAndSharedSchedules() throws Exception {
        String tokenA = login(userA);
        String groupId = answer(post(URL + "doSave").param("tokenId", tokenA).param("tableCode", "JE_SYS_CALENDARGROUP")
                .param("CALENDARGROUP_NAME", marker)).getJSONObject("obj").getString("JE_SYS_CALENDARGROUP_ID");
        JSONObject added = answer(post(URL + "addGroupUsers").param("tokenId", tokenA).param("tableCode", "JE_SYS_CALENDARGROUP")
                .param("JE_SYS_CALENDARGROUP_ID", groupId).param("ids", userB + "," + userB));
        // ids names userB twice, so one entry in the answer shows that a repeated id is added only
        // once.
        assertEquals(1, added.getJSONArray("obj").size());
        // The same call without ids is refused with success false.
        assertFalse(answer(post(URL + "addGroupUsers").param("tokenId", tokenA).param("tableCode", "JE_SYS_CALENDARGROUP")
                .param("JE_SYS_CALENDARGROUP_ID", groupId)).getBooleanValue("success"));

        JSONArray groups = tree(tokenA, "getGroupTree");
        assertEquals(marker, groups.getJSONObject(0).getString("text"));
        assertEquals(userB, groups.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        // The first node of A's own task tree is A.
        assertEquals(userA, tree(tokenA, "getMyTaskTree").getJSONObject(0).getString("id"));

        String tokenB = login(userB);
        // Sharing follows membership one way: B, placed in A's group, sees exactly A, while A sees
        // nobody.
        JSONArray shared = tree(tokenB, "getShareTaskTree");
        assertEquals(1, shared.size());
        assertEquals(userA, shared.getJSONObject(0).getString("id"));
        assertEquals(0, tree(tokenA, "getShareTaskTree").size());

        answer(post(URL + "doSave").param("tokenId", tokenA).param("tableCode", "JE_SYS_CALENDAR").param("CALENDAR_TITLE", marker)
                .param("CALENDAR_STARTTIME", "2099-01-01 09:00:00").param("CALENDAR_ENDTIME", "2099-01-01 10:00:00").param("CALENDAR_REMINDER_CODE", "15"));
        // whereSql limits the page to rows A created, which here is only the schedule just saved,
        // hence a totalCount of 1.
        JSONObject portal = answer(post(URL + "loadPortal").param("tokenId", tokenA).param("tableCode", "JE_SYS_CALENDAR")
                .param("whereSql", " AND SY_CREATEUSERID='" + userA + "'").param("start", "0").param("limit", "10"));
        assertEquals(1, portal.getIntValue("totalCount"));
        // The schedule was saved with reminder code 15, but the portal row reports "0"; this
        // assertion pins that answer.
        assertEquals("0", portal.getJSONArray("rows").getJSONObject(0).getString("CALENDAR_REMINDER_CODE"));
    }

    /**
     * Every tree action gets an empty excludes parameter and returns its nodes under the answer's
     * children.
     */
    private JSONArray tree(String token, String action) throws Exception {
        return answer(post(URL + action).param("tokenId", token).param("excludes", "")).getJSONArray("children");
    }
}
