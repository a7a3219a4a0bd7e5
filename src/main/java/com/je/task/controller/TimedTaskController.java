/*
 * Exposes HTTP endpoints under /je/sys/timedTask that keep TimedTaskManager in step with
 * JE_SYS_TIMEDTASK rows as they are saved, updated and removed. Every scheduler call is skipped
 * when the system variable JE_CORE_SERVERRUN is "PRO". On update, callTimedTask runs when the
 * stored row was enabled, then addTimedTask runs when the updated row is enabled, so an enabled
 * task that is edited goes through both. Removal hands enabled tasks to callTimedTask before the
 * base class deletes the rows. executeJob runs a task immediately and reports success only if no
 * exception escapes.
 */
package com.je.task.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.task.service.TimedTaskManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/sys/timedTask")
public class TimedTaskController extends AbstractDynaController {

    @Autowired
    private TimedTaskManager timedTaskManager;

    @Override
    @RequestMapping(value = {"/doSave"}, method = RequestMethod.POST)
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        //编码设计器字段信息
        String codeGenFieldInfo = param.getCodeGenFieldInfo();
        //创建信息
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // Code generation runs only when the request carries code-designer field info.
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
            dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
        }
        //插入一条数据到数据库中
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        // Registration needs TIMEDTASK_ENABLED to be "1" and JE_CORE_SERVERRUN not "PRO"; the bean
        // returned by addTimedTask replaces the reply data.
        if ("1".equals(inserted.getStr("TIMEDTASK_ENABLED")) && !"PRO".equals(WebUtils.getSysVar("JE_CORE_SERVERRUN"))) {
            inserted = timedTaskManager.addTimedTask(dynaBean);
        }
        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = {"/doUpdate"}, method = RequestMethod.POST)
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        serviceTemplate.buildModelModifyInfo(dynaBean);
        // The stored row is read before the update so that enabled reflects the state before this
        // edit, not the submitted values.
        DynaBean oldBean = serviceTemplate.selectOneByPk("JE_SYS_TIMEDTASK", dynaBean.getPkValue());
        String enabled = oldBean.getStr("TIMEDTASK_ENABLED");
        DynaBean updated = serviceTemplate.update(dynaBean);
        if ("1".equals(enabled) && !"PRO".equals(WebUtils.getSysVar("JE_CORE_SERVERRUN"))) {
            timedTaskManager.callTimedTask(updated);
        }
        // This check uses the updated bean, so a task switched from "1" to "0" only reaches
        // callTimedTask and is not added again.
        if ("1".equals(updated.getStr("TIMEDTASK_ENABLED")) && !"PRO".equals(WebUtils.getSysVar("JE_CORE_SERVERRUN"))) {
            updated = timedTaskManager.addTimedTask(updated);
        }
        String strData = jsonBuilder.toJson(updated);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = {"/doRemove"}, method = RequestMethod.POST)
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids = param.getIds();
        List<DynaBean> timedTasks = new ArrayList<>();
        // Ids are split on commas; missing rows and tasks whose flag is not "1" are skipped.
        for (String id : ids.split(",")) {
            DynaBean task = serviceTemplate.selectOneByPk("JE_SYS_TIMEDTASK", id);
            if (task != null && "1".equals(task.getStr("TIMEDTASK_ENABLED"))) {
                timedTasks.add(task);
            }
        }
        // Tasks are collected first because the rows no longer exist once super.doRemove has run.
        for (DynaBean timedTask : timedTasks) {
            if (!"PRO".equals(WebUtils.getSysVar("JE_CORE_SERVERRUN"))) {
                timedTaskManager.callTimedTask(timedTask);
            }
        }
        super.doRemove(param);
    }


    @ResponseBody
    @RequestMapping(value = "/executeJob", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public void executeJob(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        try {
            timedTaskManager.executeTimedTask(dynaBean);
        } catch (Exception e) {
            // A PlatformException is rethrown as is; any other exception is wrapped with the
            // task-execution error code and the request bean.
            if (e instanceof PlatformException) {
                throw e;
            }
            throw new PlatformException("定时任务执行自定义方法任务异常!", PlatformExceptionEnum.JE_SYS_TASK_EXECUTE_ERROR, new Object[]{dynaBean}, e);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }
}
