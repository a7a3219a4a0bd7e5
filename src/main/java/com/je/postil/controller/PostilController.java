/*
 * Serves the postil endpoints under /je/postil/postil. Each handler reads the request, takes the
 * current user from SecurityUserHolder where it needs one, passes the work to PostilService and
 * writes the JSON result straight to the response.
 */
package com.je.postil.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.bean.DynaBean;
import com.je.postil.service.PostilService;
import com.je.postil.vo.PostilVo;
import com.je.rbac.model.EndUser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/postil/postil")
public class PostilController extends AbstractDynaController {
    @Autowired
    private PostilService postilService;

    /**
     * 加载
     *
     * @param param
     */
    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void load(MethodArgument param) {
        // Delegates unchanged to the base load; the override only binds it to /load with POST.
        super.load(param);
    }

    /**
     * 批注
     *
     * @param param
     */
    @Override
    @RequestMapping(value = "/savePostil", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void savePostil(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        List<DynaBean> lists = postilService.savePostil(dynaBean, currentUser);
        // The total passed is the size of the saved list, so the response reads as one complete
        // page.
        toWrite(jsonBuilder.buildListPageJson(new Long(lists.size()), lists, false), param.getRequest(), param.getResponse());
    }

    /**
     * 加载批注列表
     *
     * @param param
     */
    @RequestMapping(value = "/loadPostil", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadPostil(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        JSONObject returnObj = new JSONObject();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        //获取关键字
        String keyWord = request.getParameter("keyword");
        // 开始时间
        String startDate = request.getParameter("startTime");
        // 结束时间
        String endDate = request.getParameter("endTime");
        // 批注类型
        String type = request.getParameter("type");
        // returnObj goes to the service before rows is added, so the service can write its own
        // keys; a rows key it sets is replaced below.
        List<PostilVo> postilVos = postilService.loadPostils(type, currentUser.getUserId(), keyWord, startDate, endDate, param.getStart(), param.getLimit(), returnObj);
        returnObj.put("rows", postilVos);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    /**
     * 全部已读
     *
     * @param param
     */
    @RequestMapping(value = "/readAllPostil", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void readAllPostil(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String keyWord = request.getParameter("keyword");
        // Only the keyword is passed, with no user id. Success is written whenever the call
        // returns without throwing.
        postilService.readAllPostil(keyWord);
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }
}
