package com.je.test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;

import org.junit.After;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the tests that need two users besides the administrator: copies of the seeded administrator under unique codes
 * (password admin), made before each test and removed after it. {@link #marker} is unique per test.
 */
public abstract class TwoUsersTest extends ContextTest {

    @Autowired
    protected PCDynaServiceTemplate serviceTemplate;

    protected final String marker = getClass().getSimpleName().substring(0, 4) + System.nanoTime();
    protected final String userA = marker + "A";
    protected final String userB = marker + "B";

    @Before
    public void createUsers() {
        for (String code : new String[]{userA, userB}) {
            DynaBean user = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER", "admin");
            user.set("USERID", code);
            user.set("USERCODE", code);
            user.set("BACKUSERCODE", code);
            user.set("USERNAME", code);
            serviceTemplate.insert(user);
        }
    }

    @After
    public void removeUsers() {
        serviceTemplate.deleteByIds(userA + "," + userB, "JE_CORE_ENDUSER", "USERID");
    }

    /** Logs in as the user; answers the token. */
    protected String login(String code) throws Exception {
        return answer(post("/rbac/login/login").param("j_username", code).param("j_password", "admin")).getString("obj");
    }
}
