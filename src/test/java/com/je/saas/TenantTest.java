package com.je.saas;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.cache.service.EhcacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.test.ContextTest;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.After;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Tests of the companies' jobs: the administrator logs in, and a company of the test's own is set up as the back
 * office does it (its row saved by /je/doSave, then /je/saas/saas/initCompany); its first user, the company's
 * administrator, logs in with the default password.
 */
public abstract class TenantTest extends ContextTest {

    @Autowired
    protected PCDynaServiceTemplate serviceTemplate;
    @Autowired
    protected PCServiceTemplate pcServiceTemplate;
    @Autowired
    private SysConfigManager sysConfigManager;

    protected String adminToken;
    /** the company made for the test, its administrator's phone (user code) and token */
    protected String tenantId;
    protected String tenantPhone;
    protected String tenantToken;

    @Before
    public void setUpTenant() throws Exception {
        // Comes first because newTenant posts through admin(), which sends this token.
        adminToken = adminToken();
        // Always an 11-digit number: 139 and then 8 digits, since the upper bound 99999999 is
        // exclusive. Being random, it keeps the company's names, codes and user apart from earlier
        // runs.
        tenantPhone = "139" + ThreadLocalRandom.current().nextInt(10000000, 99999999);
        tenantId = newTenant("T公司" + tenantPhone, tenantPhone);
        // Only after initCompany has the company's administrator user been made, with the phone as
        // its user code.
        tenantToken = login(tenantPhone);
    }

    @After
    public void forgetSettings() {
        // Reloads the system variables, so values written by setting() last only for the test that
        // wrote them.
        sysConfigManager.doLoadSysConfigVariables();
    }

    /** Saves a company and initialises it; answers its id */
    protected String newTenant(String name, String phone) throws Exception {
        String id = answer(admin("/je/doSave").param("tableCode", "JE_SAAS_YH").param("YH_GSMC", name).param("YH_LXR", "T")
                .param("YH_LXDH", phone)).getJSONObject("obj").getString("JE_SAAS_YH_ID");
        answer(admin("/je/saas/saas/initCompany").param("khIds", id));
        return id;
    }

    protected String login(String userCode) throws Exception {
        JSONObject login = answer(post("/rbac/login/login").param("j_username", userCode).param("j_password", "123456"));
        return login.getString("obj");
    }

    protected MockHttpServletRequestBuilder admin(String url) {
        return post(url).param("tokenId", adminToken);
    }

    protected MockHttpServletRequestBuilder tenant(String url) {
        return post(url).param("tokenId", tenantToken);
    }

    /** Sets a system variable for this JVM (as the settings page does after saving), until the test ends */
    protected static void setting(String code, String value) {
        // Writes to the JVM-wide cache, so every later request in this JVM reads the value, not
        // only this test's.
        EhcacheManager.putCache("sysConfigCache", code, value);
    }

    /** Saves a product (JE_SAAS_CP) with the given fields, by the generic save; answers its id */
    protected String product(String... fields) throws Exception {
        MockHttpServletRequestBuilder save = admin("/je/doSave").param("tableCode", "JE_SAAS_CP").param("SY_STATUS", "1");
        for (int i = 0; i < fields.length; i += 2) {
            save.param(fields[i], fields[i + 1]);
        }
        return answer(save).getJSONObject("obj").getString("JE_SAAS_CP_ID");
    }
}
