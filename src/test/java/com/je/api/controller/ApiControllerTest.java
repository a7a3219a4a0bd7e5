package com.je.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.api.util.SignUtil;
import com.je.rbac.controller.RbacTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The outside API: /je/api/api/genToken makes an authorization's key (a JWT), /je/api/test/test answers a call that
 * carries it (the jetoken header, as HttpTokenClient sends it) or that is signed with it (app_key, timestamp, sign, as
 * HttpMd5Client sends them); a wrong signature, another interface's key and a cleared key are refused.
 */
public class ApiControllerTest extends RbacTestSupport {

    @Test
    public void tokenAndSignedCalls() throws Exception {
        String auth = authorization("api.test");
        String other = authorization("api.other");
        assertEquals("生成秘钥成功！", json("/je/api/api/genToken", "id", auth).getString("obj"));
        // A second authorization gets its own key, so the test can show that a valid key of
        // another interface is refused.
        json("/je/api/api/genToken", "id", other);
        // The key is read from JE_API_AUTH because genToken answers with a message only.
        String key = value("SELECT AUTH_TOKEN FROM JE_API_AUTH WHERE JE_API_AUTH_ID=?", auth);

        assertEquals("调用成功！", answer(post("/je/api/test/test").header("jetoken", key)).getString("obj"));
        assertEquals("调用成功！", signed(auth, key).getString("obj"));
        assertEquals("接口签名错误!", signed(auth, "wrong").getString("obj"));
        // Three dot-separated parts, shaped like a JWT but not one that verifies.
        assertEquals("接口凭证无效!", answer(post("/je/api/test/test").header("jetoken", "x.y.z")).getString("obj"));
        String otherKey = value("SELECT AUTH_TOKEN FROM JE_API_AUTH WHERE JE_API_AUTH_ID=?", other);
        assertFalse(answer(post("/je/api/test/test").header("jetoken", otherKey)).getBooleanValue("success"));

        assertEquals("成功清空秘钥，现在可以重新生成！", json("/je/api/api/doClearToken", "id", auth).getString("obj"));
        // Clearing an ID that does not exist fails.
        assertEquals("清空失败！", json("/je/api/api/doClearToken", "id", "none" + run).getString("obj"));
        // After clearing, the same key gets a different refusal on the token path and on the
        // signed path.
        assertEquals("接口凭证无效或已被清空!", answer(post("/je/api/test/test").header("jetoken", key)).getString("obj"));
        assertEquals("接口未授权或秘钥已被清空!", signed(auth, key).getString("obj"));
    }

    private String authorization(String api) throws Exception {
        // run makes the code unique per run. The dates span the current date of any test run.
        JSONObject saved = json("/je/api/api/doSave", "tableCode", "JE_API_AUTH", "AUTH_CSBM", "V" + run, "AUTH_JKBM", api,
                "AUTH_SYJKBB", "1.0", "AUTH_QSSJ", "2020-01-01", "AUTH_JZSJ", "2099-12-31");
        assertTrue(saved.getBooleanValue("success"));
        return saved.getJSONObject("obj").getString("JE_API_AUTH_ID");
    }

    /** A call signed the way HttpMd5Client signs it, with the given secret. */
    private JSONObject signed(String appKey, String secret) throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        data.put("app_key", appKey);
        // The sign is made over timestamp and app_key before sign itself is added to the map.
        data.put("sign", SignUtil.createSign(data, secret));
        return answer(post("/je/api/test/test").param("timestamp", data.get("timestamp")).param("app_key", appKey).param("sign", data.get("sign")));
    }
}
