/*
 * Overrides the standard save, update, batch update and remove handlers for query strategies so
 * each change is mirrored into the function dependency records kept by FuncRelyonManager. The save
 * and update handlers write through the inherited templates first. They then pass the table code
 * JE_CORE_QUERYSTRATEGY, the owning function id from QUERYSTRATEGY_FUNCINFO_ID, and the written
 * beans to the matching manager call. Removal clears the dependency entries before the inherited
 * manager deletes the strategies themselves.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FuncRelyonManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 查询策略Controller
 */
@Controller
@RequestMapping("/je/develop/queryStrategy")
public class QueryStrategyController extends AbstractDynaController {
    /**
     * Keeps the dependency table in step with query strategy inserts, updates and removals.
     */
    @Autowired
    private FuncRelyonManager funcRelyonManager;

    /**
     * 添加数据
     *
     * @param arguments
     */
    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSave(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        DynaBean dynaBean = arguments.getDynaBean();
        // The bean returned by the insert, not the posted one, is serialized for the reply and
        // passed to the dependency table.
        dynaBean = serviceTemplate.insert(dynaBean);
        String strData = jsonBuilder.toJson(dynaBean);
        /** 当插入查询策略时，插入到依赖表中**/
        funcRelyonManager.doSave("JE_CORE_QUERYSTRATEGY", dynaBean.getStr("QUERYSTRATEGY_FUNCINFO_ID"), dynaBean);
        toWrite(jsonBuilder.returnSuccessJson(strData), request, response);
    }

    /**
     * 修改数据
     *
     * @param arguments
     */
    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdate(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        DynaBean dynaBean = arguments.getDynaBean();
        // Modify info is stamped on the posted bean before the update, and the bean returned by
        // the update is the one mirrored.
        serviceTemplate.buildModelModifyInfo(dynaBean);
        dynaBean = serviceTemplate.update(dynaBean);
        String strData = jsonBuilder.toJson(dynaBean);
        /** 当更新查询策略时，同步更新到依赖表中**/
        funcRelyonManager.doUpdate("JE_CORE_QUERYSTRATEGY", dynaBean.getStr("QUERYSTRATEGY_FUNCINFO_ID"), dynaBean);
        toWrite(jsonBuilder.returnSuccessJson(strData), request, response);
    }

    /**
     * 修改数据列表
     *
     * @param arguments
     */
    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdateList(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        DynaBean dynaBean = arguments.getDynaBean();
        String strData = arguments.getStrData();
        String tableCode = arguments.getTableCode();
        // The batch write is done by dynaBeanTemplate from the posted rows; the dependency call
        // gets an empty function id, and the reply reports how many beans came back.
        List<DynaBean> updateList = dynaBeanTemplate.doUpdateList(dynaBean, strData);
        /** 当保存策略时*/
        String funcId = request.getParameter("funcId");
        funcRelyonManager.doUpdateList("JE_CORE_QUERYSTRATEGY", "", updateList);
        toWrite(jsonBuilder.returnSuccessJson("\"" + updateList.size() + "条记录被更新!\""), request, response);
    }

    /**
     * 删除数据
     *
     * @param arguments
     */
    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument arguments) {
        String ids = arguments.getIds();
        //删除依赖中的关联
        funcRelyonManager.doRemove("JE_CORE_QUERYSTRATEGY", null, ids, null);
        dynaManager.doRemove(arguments);
    }
}
