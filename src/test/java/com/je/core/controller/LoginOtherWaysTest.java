/*
 * Drives the /rbac/login endpoints with requests that carry no token and checks each alternative
 * login path from start to finish. The SMS test starts a local HTTP receiver on a free port and
 * points the note URL variable at it. It reads the sent text back from a queue and uses its
 * six-digit code for validation, a password change and a normal login. The picture-code test makes
 * two failed logins to raise the captcha state, and clears that cached state in a finally block.
 * The QR part then links a PC code to a phone token, and the last test decodes the JWT that a
 * remembered login returns.
 */
package com.je.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.je.cache.service.rbac.UserErrorPwCacheManager;
import com.je.rbac.controller.RbacTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Login's other ways in /rbac/login: the SMS code (sent to the gateway that JE_SYS_NOTE_URL names, here a receiver
 * on this machine), checked and used to set a new password; the picture code after two wrong passwords; the SSO state;
 * the QR login (the PC shows a code, the logged-in phone binds it, the PC reads the phone's token).
 */
public class LoginOtherWaysTest extends RbacTestSupport {

    @Test
    public void smsCodeSetsANewPassword() throws Exception {
        // The login name also serves as the phone number that the SMS endpoints look up.
        String phone = "m" + run;
        String userId = user(phone, "短信", "ROOT");
        // A JE_CORE_AT row carrying the phone is added for the new user before any SMS endpoint is
        // called.
        jdbc.update("INSERT INTO JE_CORE_AT(JE_CORE_AT_ID,USERID,AT_PHONE) VALUES(?,?,?)", "T" + run, userId, phone);
        // Capacity 4 leaves room for more than the one expected message; add throws if the queue
        // is full rather than blocking the handler thread.
        BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
        // Port 0 lets the system pick a free port, which is read back later through getAddress; a
        // backlog of 0 means the system default.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The form body is URL-decoded so that the message text and its code can be
                // matched as plain text.
                received.add(URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            }
            // The declared length of 1 must match the single byte written next.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        gateway.start();
        try {
            // The root context matches every path, so /sms is served by the handler above.
            setNoteUrl("http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms");
            // A phone that is not registered, made by an x prefix, must be answered with the
            // not-registered message.
            assertEquals("该手机号未注册!", login("/rbac/login/sendRandom", "type", "PHONE", "cz", "LOGIN", "email", "x" + phone).getString("message"));
            // cz ZH asks for the password-change code; the number travels in a parameter named
            // email even for the PHONE type.
            assertTrue(login("/rbac/login/sendRandom", "type", "PHONE", "cz", "ZH", "email", phone).getBooleanValue("success"));
            // poll waits at most ten seconds and returns null if nothing arrived, so the next
            // assertion then fails.
            String sms = received.poll(10, TimeUnit.SECONDS);
            assertTrue(sms, sms.contains("mobile=" + phone));
            // Takes the six digits that follow the code label in the received text.
            Matcher code = Pattern.compile("验证码是:(\\d{6})").matcher(sms);
            assertTrue(code.find());
            // The same code must be the active row, SY_STATUS '1', for this phone in
            // JE_CORE_RANDOMNUM.
            assertEquals(code.group(1), value("SELECT RANDOMNUM_YZM FROM JE_CORE_RANDOMNUM WHERE RANDOMNUM_ZH=? AND SY_STATUS='1'", phone));

            // A wrong code fails before the real one succeeds.
            assertFalse(login("/rbac/login/validateRandom", "type", "PHONE", "cz", "ZH", "email", phone, "code", "x").getBooleanValue("success"));
            assertTrue(login("/rbac/login/validateRandom", "type", "PHONE", "cz", "ZH", "email", phone, "code", code.group(1)).getBooleanValue("success"));
            assertEquals("can", login("/rbac/login/validateRegister", "type", "PHONE", "email", phone).getString("obj"));
            // modifyPw takes the same SMS code again with the new password sms1, which the
            // ordinary login below must accept.
            assertEquals("密码修改成功!", login("/rbac/login/modifyPw", "type", "PHONE", "j_username", phone, "j_password", "sms1",
                    "code", code.group(1)).getString("message"));
            assertTrue(login("/rbac/login/login", "j_username", phone, "j_password", "sms1").getBooleanValue("success"));
        } finally {
            // Both the reset and the server stop run even on failure, so later tests do not send
            // SMS to a closed port.
            setNoteUrl("");
            gateway.stop(0);
        }
    }

    @Test
    public void pictureCodeStateAndQrLogin() throws Exception {
        String code = "c" + run;
        user(code, "扫码", "ROOT");
        try {
            // Before any failed attempt, checkLoginCode reports success for the name.
            assertTrue(login("/rbac/login/checkLoginCode", "j_username", code).getBooleanValue("success"));
            // Two wrong passwords in a row are expected to raise the picture-code requirement for
            // this name.
            login("/rbac/login/login", "j_username", code, "j_password", "bad");
            login("/rbac/login/login", "j_username", code, "j_password", "bad");
            JSONObject picture = login("/rbac/login/checkLoginCode", "j_username", code);
            assertEquals("WARNCODE", picture.getString("code"));
            // Without a code, loginNew fails with the wrong-code message, and its obj carries the
            // expected picture code; the next call passes that code back with the right password
            // 123456 and gets OK.
            JSONObject noCode = login("/rbac/login/loginNew", "j_username", code, "j_password", "123456");
            assertEquals("验证码错误!", noCode.getString("message"));
            assertEquals("OK", login("/rbac/login/loginNew", "j_username", code, "j_password", "123456", "code", noCode.getString("obj")).getString("code"));
        } finally {
            // Failures are cached under the name and the picture code under __CODE__ plus the
            // name; both are removed so the user is not left needing a code.
            UserErrorPwCacheManager.removeCache(code);
            UserErrorPwCacheManager.removeCache("__CODE__" + code);
        }
        // With loginType WX the state starts with WX_; without a loginType the answer is
        // ERRORTYPE.
        assertTrue(login("/rbac/login/createState", "type", "PC", "loginType", "WX").getJSONObject("obj").getString("STATE").startsWith("WX_"));
        assertEquals("ERRORTYPE", login("/rbac/login/createState", "type", "PC").getString("code"));

        // A random six-digit QR code, zero-padded: a draw of 42 becomes 000042.
        String qr = String.format("%06d", new Random().nextInt(1000000));
        assertTrue(login("/rbac/login/setQRcode", "code", qr).getBooleanValue("success"));
        // Until a phone binds it, asking with token 1 gives the not-activated message.
        assertEquals("二维码未激活!", login("/rbac/login/getQRcodeLoginInfo", "code", qr, "token", "1").getString("msg"));
        // An ordinary login returns the phone user's token in obj.
        String phoneToken = login("/rbac/login/login", "j_username", code, "j_password", "123456").getString("obj");
        // callAs sends the request as that user; the unknown code abc is refused, and then the
        // real code is bound.
        assertEquals("请扫描示例应用登录二维码!", JSONObject.parseObject(callAs(phoneToken, "/rbac/login/setPhoneQRcode", "code", "abc")).getString("msg"));
        assertEquals("绑定成功!", JSONObject.parseObject(callAs(phoneToken, "/rbac/login/setPhoneQRcode", "code", qr)).getString("msg"));
        // Once the code is bound, token 1 hands the phone's token to the PC, while token 0 returns
        // the phone's login name under phone.
        assertEquals(phoneToken, login("/rbac/login/getQRcodeLoginInfo", "code", qr, "token", "1").getJSONObject("obj").getString("token"));
        assertEquals(code, login("/rbac/login/getQRcodeLoginInfo", "code", qr, "token", "0").getJSONObject("obj").getString("phone"));
    }

    @Test
    public void tokenLoginRememberedForAWeek() throws Exception {
        // noSession together with expiration 1 asks for a remembered login; the JWT comes back in
        // the Authorization header with a Bearer prefix.
        String token = mvc.perform(post("/j_spring_security_check").header("noSession", "1").param("j_username", "admin")
                .param("j_password", "admin").param("expiration", "1")).andReturn().getResponse().getHeader("Authorization");
        DecodedJWT jwt = JWT.decode(token.replace("Bearer ", ""));
        // Expiry minus issue time must be exactly seven days, that is 604800000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(7), jwt.getExpiresAt().getTime() - jwt.getIssuedAt().getTime());
    }

    /** A post with no token, as the login page sends it. */
    private JSONObject login(String url, String... fields) throws Exception {
        // fields are name, value pairs; the i + 1 bound drops a trailing name that has no value.
        org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request = post(url);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            request.param(fields[i], fields[i + 1]);
        }
        return answer(request);
    }

    private void setNoteUrl(String url) throws Exception {
        // allFields lists the variables to write, and each value is sent under its own name.
        call("/je/sysConfig/sysConfig/writeSysVariables", "allFields", "JE_SYS_NOTE_URL", "JE_SYS_NOTE_URL", url);
    }
}
