/*
 * Spring MVC controller under /je/develop/excel that exports query results to an .xls file and
 * imports uploaded Excel data into configured groups. An export checks the query mode, has
 * ExcelManager write the file into a per-user folder, registers it as a document and, if asked, in
 * a documentation folder, then returns its path. The import handlers (uploadFile, doSave,
 * doUpdate) resolve a file path and pass it, with a group code and a JSONObject, to
 * ExcelManager.impData. uploadFile and doPreviewData choose a failure response when that object
 * comes back holding an "error" key. Every handler writes its JSON through toWrite instead of
 * returning a value.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.ArrayUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.ExcelManager;
import com.je.document.util.DiskFileUtil;
import com.je.document.util.JeFileUtil;
import com.je.documentation.service.DocumentationManager;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Uses jeFileManager, documentManager, serviceTemplate, dynaBeanTemplate, jsonBuilder and toWrite
 * without declaring them here, so they come from AbstractDynaController.
 */
@Controller
@RequestMapping(value = "/je/develop/excel")
public class ExcelController extends AbstractDynaController {

    @Autowired
    private ExcelManager excelManager;
    /**
     * Used only by exp, to file an export into the documentation tree.
     */
    @Autowired
    private DocumentationManager documentationManager;

    /**
     * Exports data in one of three modes chosen by queryType: "procedure", "sql", or table mode
     * for any other value.
     */
    @RequestMapping(value = {"/exp"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void exp(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String whereSql = param.getWhereSql();
        String tableCode = param.getTableCode();
        String orderSql = param.getOrderSql();

        //表名tableCode ,查询条件 whereSql
        String funcId = request.getParameter("funcId");
        String fileName = request.getParameter("fileName");
        String title = request.getParameter("title");
        String styleType = request.getParameter("styleType");
        String docFolderId = request.getParameter("docFolderId");
        //获取查询类型
        String queryType = request.getParameter("queryType");
        //获取数据源
        String datasourceName = request.getParameter("datasourceName");
        //存储过程名称
        String procedureName = request.getParameter("procedureName");
        //自定义sql
        String dbSql = request.getParameter("dbSql");
        //存储过程参数名
        String queryParamStr = request.getParameter("queryParamsStr");
        //存储过程传入参数值
        String queryParamValueStr = request.getParameter("dbQueryObj");
        //查询类型为procedure时,存储过程名称为空，抛出异常
        if ("procedure".equals(queryType)) {
            // funcId is required in every mode, and each mode also requires its own source: a
            // procedure name, a custom SQL or a table code.
            if (StringUtil.isEmpty(procedureName) || StringUtil.isEmpty(funcId)) {
                throw new PlatformException("存储过程名未传入", PlatformExceptionEnum.JE_CORE_EXCEL_PROCEDURE_ERROR, request);
            }
        } else if ("sql".equals(queryType)) {
            if (StringUtil.isEmpty(dbSql) || StringUtil.isEmpty(funcId)) {
                throw new PlatformException("自定义sql未传入", PlatformExceptionEnum.JE_CORE_EXCEL_DIYSQL_ERROR, request);
            }
        } else {
            // Any queryType other than "procedure" or "sql", including a missing one, lands here
            // and needs tableCode.
            if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(funcId)) {
                throw new PlatformException("功能表名未传入", PlatformExceptionEnum.JE_CORE_EXCEL_TABLECODE_ERROR, request);
            }
        }
        // The checks above throw before this try, so they reach the caller unwrapped; only
        // failures from here on are wrapped as JE_CORE_EXCEL_EXP_ERROR.
        try {
            // Each user gets their own export folder; with a config value "/excel/" and user code
            // "admin" this gives "/excel/admin/".
            String folderPath = WebUtils.getConfigVar("develop.excel.path") + SecurityUserHolder.getCurrentUser().getUserCode() + "/";
            // The folder must exist before ExcelManager writes the file into it.
            jeFileManager.createFolder(folderPath, JEFileType.PLATFORM);
            // The stored name is a fresh UUID, so repeated exports by one user never overwrite
            // each other; the name the user sees comes from fileName instead.
            String expPath = folderPath + JEUUID.uuid() + ".xls";
            excelManager.exp(title, expPath, funcId, tableCode, styleType,
                    whereSql, orderSql, queryType, datasourceName, procedureName, queryParamStr, queryParamValueStr, dbSql);

            //导出的文件登记到文档表
            File expFile = jeFileManager.readFile(expPath, JEFileType.PLATFORM);
            // Removes any document record already pointing at this address before a new one is
            // saved, so the path is not registered twice.
            documentManager.doRemoveDocuments4Sql(" AND DOCUMENT_ADDRESS = '" + expPath + "'", "");
            String miniType = "";
            // The MIME type depends on whether fileName contains ".xls"; if it does not, miniType
            // stays an empty string.
            if (fileName.indexOf(".xls") != -1) {
                miniType = "application/vnd.ms-excel";
            } else if (fileName.indexOf(".xls") != -1) {
                miniType = "application/msword";
            }
            // Registers the file under the "JE_EXP_FILE" category with the display name from the
            // request.
            documentManager.saveDocFile(expFile, expPath, fileName, miniType, JEFileType.PROJECT, "JE_EXP_FILE", "","","");
            // Only when a target folder id is given is the export also filed into the
            // documentation tree.
            if (StringUtil.isNotEmpty(docFolderId)) {
                // The new entry becomes a child one layer below the folder and takes the folder's
                // path and file mode.
                DynaBean folder = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", docFolderId);
                DynaBean file = new DynaBean("JE_SYS_DOCUMENTATION", false);
                file.set("$PK_CODE$", "JE_SYS_DOCUMENTATION_ID");
                file.set("SY_PARENT", folder.getStr("JE_SYS_DOCUMENTATION_ID"));
                file.set("SY_PATH", folder.getStr("SY_PATH"));
                file.set("SY_LAYER", folder.getInt("SY_LAYER") + 1);
                file.set("DOCUMENTATION_FILEMODE", folder.getStr("DOCUMENTATION_FILEMODE"));
                // doSaveFile takes a JSON array of {name, path} objects; here it holds exactly one
                // entry for the export.
                JSONArray arrays = new JSONArray();
                JSONObject fileObj = new JSONObject();
                fileObj.put("name", fileName);
                fileObj.put("path", expPath);
                arrays.add(fileObj);
                documentationManager.doSaveFile(file, arrays.toString());
            }
            // The response data is the quoted storage path, which the client uses to fetch the
            // exported file.
            toWrite(jsonBuilder.returnSuccessJson("\"" + expPath + "\""), request, response);
        } catch (Exception e) {
            throw new PlatformException("新版导出Excel出错了", PlatformExceptionEnum.JE_CORE_EXCEL_EXP_ERROR, request, e);
        }
    }

    @Override
    @RequestMapping(value = {"/uploadFile"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void uploadFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // Uploaded files arrive as document beans under "$DOC_INFO$"; only the first one is
        // imported.
        List<DynaBean> docs = (List<DynaBean>) dynaBean.get("$DOC_INFO$");
        if (null != docs && 0 != docs.size()) {
            String groupCode = request.getParameter("groupCode");
            // The group must already exist, so the group record has to be saved before a file can
            // be imported into it.
            DynaBean group = this.serviceTemplate.selectOne("JE_CORE_EXCELGROUP", " AND GROUPCODE='" + StringUtil.escapeSql(groupCode) + "'");
            if (group == null) {
                toWrite(jsonBuilder.returnFailureJson("\"请执行保存后再上传文件！\""), request, response);
                return;
            }
            DynaBean doc = (DynaBean) docs.iterator().next();
            String filePath = doc.getStr("DOCUMENT_ADDRESS");
            JSONObject returnObj = new JSONObject();
            // The stored document address is relative; the default save type's base path is put in
            // front of it to make a readable absolute path.
            this.excelManager.impData(groupCode, DiskFileUtil.getBasePath(JEFileSaveType.DEFAULT) + filePath, request, returnObj);
            // The uploaded file is deleted once impData returns, whether or not the import
            // reported an error.
            this.jeFileManager.deleteFile(filePath, JEFileType.PLATFORM);
            if (returnObj.containsKey("error")) {
                toWrite(jsonBuilder.returnFailureJson("\"" + returnObj.getString("error") + "\""), request, response);
            } else {
                toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), request, response);
            }
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"文件上传失败!\""), request, response);
        }
    }

    @RequestMapping(value = {"/doPreviewData"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doPreviewData(MethodArgument param, String channelId) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String groupCode = request.getParameter("groupCode");
        String temGroupId = request.getParameter("temGroupId");
        String temIds = request.getParameter("temIds");
        // Explicit temIds take priority; otherwise the ids of every template config in the group
        // are joined with commas, e.g. configs "a" and "b" give "a,b".
        if (StringUtil.isEmpty(temIds) && StringUtil.isNotEmpty(temGroupId)) {
            List<DynaBean> temConfigs = serviceTemplate.selectList("JE_EXCEL_CONFIGTEMP", " AND JE_EXCEL_GROUPTEM_ID='" + StringUtil.escapeSql(temGroupId) + "'");
            temIds = StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(temConfigs, "JE_EXCEL_CONFIGTEMP_ID"), ",");
        }
        JSONObject returnObj = new JSONObject();
        // impData and impPreviewData report their outcome by filling returnObj, not by return
        // value.
        this.excelManager.impPreviewData(groupCode, temIds, request, returnObj);
        if (returnObj.containsKey("error")) {
            toWrite(jsonBuilder.returnFailureJson("\"" + returnObj.getString("error") + "\""), request, response);
        } else {
            toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), request, response);
        }
    }

    /**
     * Saves a group template and, if it carries a file, imports that file at once.
     */
    @Override
    @RequestMapping(value = {"/doSave"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSave(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // Creation info is added before the insert so it is saved with the record.
        this.serviceTemplate.buildModelCreateInfo(dynaBean);
        DynaBean inserted = this.dynaBeanTemplate.doSave(dynaBean);
        String fileValue = inserted.getStr("GROUPTEM_FILE");
        if (StringUtil.isNotEmpty(fileValue)) {
            String filePath = fileValue.split("\\*")[1];
            JSONObject returnObj = new JSONObject();
            // impData gets the saved template's id through returnObj; whatever impData adds to
            // returnObj is not sent back here, because the response holds only the saved bean.
            returnObj.put("groupTemId", inserted.getStr("JE_EXCEL_GROUPTEM_ID"));
            // Unlike uploadFile, this path is resolved against the web root, not the document base
            // path.
            this.excelManager.impData(inserted.getStr("GROUPCODE"), JeFileUtil.webrootAbsPath + filePath, request, returnObj);
        }
        String strData = jsonBuilder.toJson(inserted);

        toWrite(jsonBuilder.returnSuccessJson(strData), request, response);
    }

    /**
     * Same flow as doSave, but it updates an existing template instead of inserting one.
     */
    @Override
    @RequestMapping(value = {"/doUpdate"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String batchFilesFields = param.getBatchFilesFields();
        String funcCode = param.getFuncCode();
        this.serviceTemplate.buildModelModifyInfo(dynaBean);
        // Batch file fields are stored before the update, so the updated record already reflects
        // them.
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            this.dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, false, request);
        }
        DynaBean updated = this.serviceTemplate.update(dynaBean);
        String fileValue = updated.getStr("GROUPTEM_FILE");
        if (StringUtil.isNotEmpty(fileValue)) {
            // Uses the same "*" rule as doSave: the part after the first "*" is taken as the file
            // path.
            String filePath = fileValue.split("\\*")[1];
            JSONObject returnObj = new JSONObject();
            returnObj.put("groupTemId", updated.getStr("JE_EXCEL_GROUPTEM_ID"));
            this.excelManager.impData(updated.getStr("GROUPCODE"), JeFileUtil.webrootAbsPath + filePath, request, returnObj);
        }

        String strData = jsonBuilder.toJson(updated);
        toWrite(jsonBuilder.returnSuccessJson(strData), request, response);
    }

    //加载excel，读取sheet信息
    @RequestMapping(value = {"/loadSheetInfo"}, method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadSheetInfo(MethodArgument param) {
        // Replies with the raw sheet array from buildSheetInfo, not wrapped in the success JSON
        // the other handlers use.
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String temId = request.getParameter("groupTemId");
        String groupId = request.getParameter("groupId");
        JSONArray arrays = this.excelManager.buildSheetInfo(groupId, temId);
        toWrite(arrays.toString(), request, response);
    }
}
