/*
 * Maps /je/wx/wxDv to a controller with no handlers of its own beyond what AbstractDynaController
 * supplies.
 */
package com.je.wx.controller;

import com.je.core.base.AbstractDynaController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/je/wx/wxDv")
public class WxDvController extends AbstractDynaController {
}
