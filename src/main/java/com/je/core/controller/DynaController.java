/*
 * Mounts the inherited handlers under /je, for example /je/load and /je/doSave, and adds no
 * members of its own.
 */
package com.je.core.controller;

import com.je.core.base.AbstractDynaController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/je")
public class DynaController extends AbstractDynaController {

}
