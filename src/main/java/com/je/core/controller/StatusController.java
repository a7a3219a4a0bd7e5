/*
 * Exposes a liveness endpoint at /je/status/healthy that always returns the plain string ok and
 * checks nothing else.
 */
package com.je.core.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/status")
public class StatusController {

    @RequestMapping(value = "/healthy", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String Healthy() {
        return "ok";
    }
}
