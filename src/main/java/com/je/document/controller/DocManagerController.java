/*
 * Maps POST endpoints under /je/doc/docManager that maintain document records. Each check, clear
 * and save endpoint passes the request's where clause to documentManager and then writes a fixed
 * success message. doRemove also deletes the stored files and cache entries of the matching
 * JE_CORE_DOCUMENT rows before it deletes rows from the requested table. Results are written to
 * the response through toWrite, so every handler returns void.
 */
package com.je.document.controller;

import com.je.cache.service.doc.DocumentCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 资源管理相关的接口
 */
@Controller
@RequestMapping("/je/doc/docManager")
public class DocManagerController extends AbstractDynaController {

    /**
     * 检查文档的有效性，时间点针对，无问题，有问题
     *
     * @param param 回调基类
     */
    @RequestMapping(value = "/doCheckDoc", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doCheckDoc(MethodArgument param) {
        // The success JSON is written only after doCheckDoc returns; if that call throws, no
        // message is written.
        documentManager.doCheckDoc(param.getWhereSql());
        toWrite(jsonBuilder.returnSuccessJson("\"检查成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 文档对应的表数据不存在，文档的数据记录被干掉了，清除文档
     *
     * @param param
     */
    @RequestMapping(value = "/doClearNoDataDoc", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doClearNoDataDoc(MethodArgument param) {
        // As with the check endpoint, the where clause from the request decides which documents
        // are affected.
        documentManager.doClearNoDataDoc(param.getWhereSql());
        toWrite(jsonBuilder.returnSuccessJson("\"清除成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 文档对应的表数据存在，文档的数据记录存在，文件不存在类似这种数据，干掉
     *
     * @param param
     */
    @RequestMapping(value = "/doClearNoExistDoc", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doClearNoExistDoc(MethodArgument param) {
        documentManager.doClearNoExistDoc(param.getWhereSql());
        toWrite(jsonBuilder.returnSuccessJson("\"清除成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 清除已经禁用的文档记录
     */
    @RequestMapping(value = "/doClearDisableDoc", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doClearDisableDoc(MethodArgument param) {
        documentManager.doClearDisableDoc(param.getWhereSql());
        toWrite(jsonBuilder.returnSuccessJson("\"清除成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 保存本地存在的文档
     *
     * @param param
     */
    @RequestMapping(value = "/doSaveDiskDoc", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSaveDiskDoc(MethodArgument param) {
        documentManager.doSaveDiskDoc(param.getWhereSql());
        toWrite(jsonBuilder.returnSuccessJson("\"保存成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 删除资源，同时删除资源关联的文件
     *
     * @param param 回调参数对象
     */
    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // Both the table code and the ids are required. Without them, a failure JSON is written
        // and the method returns before any file or row is touched.
        if (StringUtil.isEmpty(param.getTableCode()) || StringUtil.isEmpty(param.getIds())) {
            toWrite(jsonAssist.buildReturnFailureJson4Obj("\"传入表名或者主键失败!\""), request, response);
            return;
        }

        //附件关联的文档一起删掉
        List<DynaBean> docs = serviceTemplate.selectList("JE_CORE_DOCUMENT", " AND JE_CORE_DOCUMENT_ID IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(param.getIds()).split(",")) + ")");
        for (DynaBean d : docs) {
        	//TODO  考虑这里是否加个动态的开关 启动后本地文件才删除
            jeFileManager.deleteFile(d);
            // The document's primary key and its DOCUMENT_ADDRESS are both used as cache keys, so
            // both are evicted after the file is deleted.
            String pkValue = d.getStr("JE_CORE_DOCUMENT_ID");
            String path = d.getStr("DOCUMENT_ADDRESS");
            DocumentCacheManager.removeCache(path);
            DocumentCacheManager.removeCache(pkValue);
        }

        // The count stays 0 only if neither delete branch runs. Otherwise it holds the number that
        // the chosen delete returns.
        Integer count = 0;
        // Tree tables go through deleteTreeByIds. Flat tables delete by the primary-key column
        // named in the bean's $PK_CODE$ field.
        if (param.getDoTree()) {
            count = serviceTemplate.deleteTreeByIds(param.getIds(), param.getTableCode());
        } else {
            DynaBean dynaBean = param.getDynaBean();
            count = serviceTemplate.deleteByIds(param.getIds(), param.getTableCode(), dynaBean.getStr("$PK_CODE$"));
        }
        // The count is placed inside quotes so the message is a JSON string. For example, 3 gives
        // "3条记录被删除!".
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被删除!\""), request, response);
    }
}
