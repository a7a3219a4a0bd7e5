/*
 * Posts to the staticize actions with an administrator token. A function's Chinese and English
 * configuration is saved and read back by language, then the Chinese one is replaced alone, and an
 * unknown function reads as an empty body. A user menu put in the cache is read back and then
 * cleared by resetMenuStaticize.
 */
package com.je.staticize.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.cache.service.MenuStaticizeCacheManager;
import com.je.test.ContextTest;

import javax.servlet.http.Cookie;

import org.junit.Test;

/**
 * Staticize (/je/staticize/staticize): a function's static configuration kept in Chinese and English and read back, the
 * menus of the users cleared by resetMenuStaticize.
 */
public class StaticizeControllerTest extends ContextTest {

    private static final String URL = "/je/staticize/staticize/";

    @Test
    public void functionConfigurationIsStaticizedAndMenusReset() throws Exception {
        String token = adminToken();
        // nanoTime gives a function code that no earlier run has used.
        String funcCode = "ST" + System.nanoTime();
        answer(post(URL + "doFuncInfo").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("FUNCINFO_FUNCCODE", funcCode)
                .param("strData", "{\"lang\":\"zh\"}").param("strData_en", "{\"lang\":\"en\"}"));
        assertEquals("{\"lang\":\"zh\"}", body(post(URL + "loadStaticize").param("tokenId", token).param("type", "FUNC").param("funcCode", funcCode)));
        // The je-local-lang cookie set to en selects the English text.
        assertEquals("{\"lang\":\"en\"}", body(post(URL + "loadStaticize").param("tokenId", token).param("type", "FUNC").param("funcCode", funcCode)
                .cookie(new Cookie("je-local-lang", "en"))));
        // doFuncInfo4Zh rewrites only the Chinese configuration.
        answer(post(URL + "doFuncInfo4Zh").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("FUNCINFO_FUNCCODE", funcCode)
                .param("strData", "{\"lang\":\"zh2\"}"));
        assertEquals("{\"lang\":\"zh2\"}", body(post(URL + "loadStaticize").param("tokenId", token).param("type", "FUNC").param("funcCode", funcCode)));
        assertEquals("", body(post(URL + "loadStaticize").param("tokenId", token).param("type", "FUNC").param("funcCode", funcCode + "X")));

        // The admin menu is put straight into the cache, read back through type MENU, and must be
        // gone after the reset.
        MenuStaticizeCacheManager.putCache("admin", "{}");
        assertEquals("{}", body(post(URL + "loadStaticize").param("tokenId", token).param("type", "MENU").param("excludes", "")));
        answer(post(URL + "resetMenuStaticize").param("tokenId", token));
        assertEquals(null, MenuStaticizeCacheManager.getCacheValue("admin"));
    }
}
