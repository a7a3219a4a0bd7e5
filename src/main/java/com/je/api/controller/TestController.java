/*
 * Exposes a POST endpoint, marked by @Api as api.test version 1.0, that ignores its input and
 * always answers with a fixed success JSON; the @Api annotation is kept at runtime so it can be
 * read from the method by reflection.
 */
package com.je.api.controller;

import com.je.api.annotion.Api;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/api/test")
public class TestController extends AbstractDynaController {

    @Api(name = "api.test", version = "1.0")
    @RequestMapping(value = "/test", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void test(MethodArgument param) {
        toWrite(jsonBuilder.returnSuccessJson("\"调用成功！\""), param.getRequest(), param.getResponse());
    }
}
