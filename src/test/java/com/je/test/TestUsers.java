package com.je.test;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;

/**
 * Users that a test makes for itself: copies of the seeded administrator under a unique code (password admin).
 */
public final class TestUsers {

    private TestUsers() {
    }

    /** Inserts the user (USERID, USERCODE and BACKUSERCODE are the code); answers the code. */
    public static String create(PCDynaServiceTemplate serviceTemplate, String code, String name) {
        DynaBean user = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER", "admin");
        user.set("USERID", code);
        user.set("USERCODE", code);
        user.set("BACKUSERCODE", code);
        user.set("USERNAME", name);
        serviceTemplate.insert(user);
        return code;
    }

    /** Removes the users made by {@link #create}. */
    public static void remove(PCDynaServiceTemplate serviceTemplate, String... codes) {
        for (String code : codes) {
            serviceTemplate.deleteByIds(code, "JE_CORE_ENDUSER", "USERID");
        }
    }
}
