/*
 * A Spring MVC controller under /je/doc/file that manages attachment records and their stored
 * content: filtered listing, streaming one file or a zip of several, upload, create, update,
 * remove and paste into another directory. Record reads and writes go through the inherited
 * serviceTemplate, dynaBeanTemplate and pcServiceTemplate. Reads and deletes of stored content go
 * through the inherited jeFileManager. Work that builds or moves stored files (upload, new file,
 * packaging, paste) is handed to the injected FileManager. Results reach the client either as JSON
 * through toWrite and jsonBuilder, or as raw bytes through the inherited download helper.
 */
package com.je.documentation.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.document.vo.FileType;
import com.je.documentation.service.FileManager;
import com.je.rbac.model.EndUser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 附件动态Controller
 */
@Controller
@RequestMapping("/je/doc/file")
public class FileController extends AbstractDynaController {

    /**
     * Performs the directory-level file work for upload, newFile, downloadPackage and paste; the
     * other endpoints reach storage only through jeFileManager.
     */
    @Autowired
    private FileManager fileManager;

    /**
     * Extends the base listing with four optional request clauses, appended in the order nodeSql,
     * quickSql, baseSql, querySql. Each clause is concatenated as given, with no separator, so
     * each must carry its own leading connective. For example, whereSql " AND A=1" followed by
     * nodeSql " AND B=2" gives " AND A=1 AND B=2".
     */
    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST)
    @ResponseBody
    public void load(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        //节点过滤条件
        String nodeSql = request.getParameter("nodeSql");
        String quickSql = request.getParameter("quickSql");
        String baseSql = request.getParameter("baseSql");
        String querySql = request.getParameter("querySql");
        if (StringUtil.isNotEmpty(nodeSql)) {
            whereSql += nodeSql;
        }
        if (StringUtil.isNotEmpty(quickSql)) {
            whereSql += quickSql;
        }
        if (StringUtil.isNotEmpty(baseSql)) {
            whereSql += baseSql;
        }
        if (StringUtil.isNotEmpty(querySql)) {
            whereSql += querySql;
        }
        DynaBean dynaBean = param.getDynaBean();
        // The combined clause is stored on the bean under $WHERE$ before the inherited load runs,
        // so it has to be complete at this point.
        dynaBean.set("$WHERE$", whereSql);
        super.load(param);
    }

    /**
     * Streams one file by JE_SYS_FILE primary key. When the row exists, its address, name,
     * business type, MIME type and save type replace the request values. The defaults are
     * octet-stream, the DEFAULT save type and the PLATFORM business type. When there is no row,
     * the request's path, fileName and jeFileType are used with the DEFAULT save type.
     */
    @RequestMapping(value = "/doLoadFile")
    @ResponseStatus(HttpStatus.OK)
    public void doLoadFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        InputStream inputStream = null;
        String path = request.getParameter("path");
        String jeFileSaveType = JEFileSaveType.DEFAULT;
        String contextType = "application/octet-stream";
        String pkValue = param.getPkValue();
        String fileName = param.getFileName();
        String jeFileType = param.getJeFileType();

        DynaBean docFile = serviceTemplate.selectOneByPk("JE_SYS_FILE", pkValue, JeFileUtil.queryDocFileFields);
        if (docFile != null) {
            path = docFile.getStr("FILE_ADDRESS");
            fileName = docFile.getStr("FILE_NAME");
            jeFileType = docFile.getStr("FILE_BUSTYPE");
            contextType = docFile.getStr("FILE_FORMAT");
            if (StringUtil.isEmpty(contextType)) {
                contextType = "application/octet-stream";
            }
            if(StringUtil.isNotEmpty(docFile.getStr("FILE_SAVETYPE"))){
                jeFileSaveType = docFile.getStr("FILE_SAVETYPE");
            }
            if (StringUtil.isEmpty(jeFileType)) {
                jeFileType = JEFileType.PLATFORM;
            }
        } else {
            docFile = new DynaBean("JE_SYS_DOCUMENTATION", true);
            docFile.set("DOCUMENTATION_ADDRESS", path);
        }
        // Only the no-row branch can still be empty here, because the found branch already fell
        // back to PLATFORM. So a row with an empty FILE_BUSTYPE reads as PLATFORM, while a missing
        // row with no jeFileType reads as PROJECT.
        if (StringUtil.isEmpty(jeFileType)) {
            jeFileType = JEFileType.PROJECT;
        }
        try {
            // The whole stream is copied into a byte array before writing. Any failure, including
            // a bad path, is rethrown as JE_DOC_FILE_READ_ERROR, and the finally block hands the
            // stream to closeInputStream either way.
            inputStream = jeFileManager.readFileIo(path, jeFileType,jeFileSaveType);
            download(IOUtils.toByteArray(inputStream), fileName, contextType, request, response);
        } catch (Exception e) {
            throw new PlatformException("文件读取错误!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, request, e);
        } finally {
            JeFileUtil.closeInputStream(inputStream);
        }
    }

    /**
     * 文件下载接口
     * @param param
     */
    @RequestMapping(value = "/download")
    @ResponseStatus(HttpStatus.OK)
    public void download(MethodArgument param) {
        // Streams a file described by DOCUMENTATION_* columns in the table named by tableCode,
        // then records the download time.
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        InputStream inputStream = null;
        String tableCode = param.getTableCode();
        String pkValue = param.getPkValue();
        String fileName = param.getFileName();
        String contextType = "application/octet-stream";
        try {
            // When no row matches, fileInfo is null and the next line throws; the catch then
            // reports this as a file read error.
            DynaBean fileInfo = serviceTemplate.selectOneByPk(tableCode, pkValue, "JE_SYS_DOCUMENTATION_ID,DOCUMENTATION_TEXT,DOCUMENTATION_ADDRESS,DOCUMENTATION_DOWNTIME,DOCUMENTATION_BUSTYPE,DOCUMENTATION_SAVETYPE");
            String busType=fileInfo.getStr("DOCUMENTATION_BUSTYPE");
            String saveType=fileInfo.getStr("DOCUMENTATION_SAVETYPE");
            String fileBusType= JEFileType.PLATFORM;
            // Only the exact PROJECT value selects project storage; null, empty or any other
            // stored value reads as PLATFORM.
            if(JEFileType.PROJECT.equals(busType)){
                fileBusType=JEFileType.PROJECT;
            }
            if(StringUtil.isEmpty(saveType)){
                saveType=JEFileSaveType.DEFAULT;
            }
            inputStream = jeFileManager.readFileIo(fileInfo.getStr("DOCUMENTATION_ADDRESS"),fileBusType,saveType);
            // The stored DOCUMENTATION_TEXT replaces any fileName sent with the request as the
            // download name.
            fileName = fileInfo.getStr("DOCUMENTATION_TEXT");
            // JE_SYS_FUNCSELECT rows are served without a timestamp update. For any other table,
            // the time is written after the stream opens and before the bytes are copied.
            if (!"JE_SYS_FUNCSELECT".equals(tableCode)) {
                fileInfo.set("DOCUMENTATION_DOWNTIME", DateUtils.formatDateTime(new Date()));
                serviceTemplate.update(fileInfo);
            }
            download(IOUtils.toByteArray(inputStream), fileName, contextType, request, response);
        } catch (Exception e) {
            throw new PlatformException("文件读取错误!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, request, e);
        } finally {
            JeFileUtil.closeInputStream(inputStream);
        }
    }

    @Override
    @RequestMapping(value = "/uploadFile", method = RequestMethod.POST)
    @ResponseBody
    public void uploadFile(MethodArgument param) {
        // Upload flow: FileManager stores the content and fills the bean, creator fields are set,
        // optional code and batch-file fields are built, then the row is saved and returned as
        // JSON.
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        Map<String, Object> requestParams = getRequestParams(request);
        // 尝试上传附件信息并写入附件信息
        fileManager.uploadFile(dynaBean, request.getParameter("uploadPath"), requestParams, request);
        // 设置创建人等信息
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // This runs before the override below, so the explicit user's values replace the
        // session-based ones rather than the other way round.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // The creator and modifier fields are switched to the JE_CORE_ENDUSER row only when three
        // things hold: login is exactly "TRUE", the session user has an empty id and currentUserId
        // is given. If that id matches no row, the session-based values stay.
        if ("TRUE".equals(request.getParameter("login")) && StringUtil.isEmpty(currentUser.getUserId()) && StringUtil.isNotEmpty(request.getParameter("currentUserId"))) {
            DynaBean currentUserBean = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER", request.getParameter("currentUserId"));
            if (currentUserBean != null) {
                dynaBean.set("SY_CREATEUSER", currentUserBean.getStr("USERCODE"));
                dynaBean.set("SY_CREATEUSERID", currentUserBean.getStr("USERID"));
                dynaBean.set("SY_CREATEUSERNAME", currentUserBean.getStr("USERNAME"));
                dynaBean.set("SY_CREATEORG", currentUserBean.getStr("DEPTCODE"));
                dynaBean.set("SY_CREATEORGID", currentUserBean.getStr("DEPTID"));
                dynaBean.set("SY_CREATEORGNAME", currentUserBean.getStr("DEPTNAME"));
                dynaBean.set("SY_MODIFYUSER", currentUserBean.getStr("USERCODE"));
                dynaBean.set("SY_MODIFYUSERID", currentUserBean.getStr("USERID"));
                dynaBean.set("SY_MODIFYUSERNAME", currentUserBean.getStr("USERNAME"));
                dynaBean.set("SY_MODIFYORG", currentUserBean.getStr("DEPTCODE"));
                dynaBean.set("SY_MODIFYORGID", currentUserBean.getStr("DEPTID"));
                dynaBean.set("SY_MODIFYORGNAME", currentUserBean.getStr("DEPTNAME"));
            }
        }
        //构建编码字段编码
        String codeGenFieldInfo = param.getCodeGenFieldInfo();
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
            dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
        }
        //多附件类型字段
        String batchFilesFields = param.getBatchFilesFields();
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, param.getFuncCode(), true, request);
        }
        // doSave returns the persisted bean, and that bean, not the request bean, is what goes
        // back to the client.
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 新建文件
     */
    @RequestMapping(value = "/newFile", method = RequestMethod.POST)
    @ResponseBody
    public void newFile(MethodArgument param) {
        // FileManager prepares the bean from the fileName, fileType and uploadPath parameters. The
        // inherited doSave persists it afterwards, so that preparation must come first.
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        fileManager.newFile(dynaBean, request.getParameter("fileName"), request.getParameter("fileType"), request.getParameter("uploadPath"));
        super.doSave(param);
    }

    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST)
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();

        String syncFileType = request.getParameter("syncFileType");
        // Type metadata is refreshed only when syncFileType is exactly "1"; otherwise the bean
        // passes to the base update as received.
        if ("1".equals(syncFileType)) {
            String fileName = dynaBean.getStr("FILE_NAME");
            String filePath = dynaBean.getStr("FILE_ADDRESS");
            // The extension is the text after the last dot, so "report.v2.pdf" gives "pdf". A name
            // with no dot gives lastIndexOf -1, so the substring starts at 0 and the whole name is
            // used.
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);

            FileType typeVo = jeFileManager.getFileTypeInfo(fileType);
            dynaBean.set("FILE_FILETYPENAME", typeVo.getName());
            dynaBean.set("FILE_ICONCLS", typeVo.getIconCls());

            // Only images get thumbnail data. Business type falls back to PROJECT, and save type
            // falls back to JeFileUtil.getFileSaveType() rather than the DEFAULT constant used by
            // the download endpoints.
            if (jeFileManager.isImage(filePath)) {
                String jeFileType = JEFileType.PROJECT;
                if (StringUtil.isNotEmpty(dynaBean.getStr("FILE_BUSTYPE"))) {
                    jeFileType = dynaBean.getStr("FILE_BUSTYPE");
                }
                String jeFileSaveType = JeFileUtil.getFileSaveType();
                if (StringUtil.isNotEmpty(dynaBean.getStr("FILE_SAVETYPE"))) {
                    jeFileSaveType = dynaBean.getStr("FILE_SAVETYPE");
                }
                dynaBean.set("FILE_THUMBNAILCLS", jeFileManager.getImageInfo(filePath, jeFileManager.readFileIo(filePath, jeFileType, jeFileSaveType)));
            }
        }
        // The changed bean is put back on the argument because the inherited doUpdate reads the
        // bean from param.
        param.setDynaBean(dynaBean);
        super.doUpdate(param);
    }

    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST)
    @ResponseBody
    public void doRemove(MethodArgument param) {
        // ids is a comma-separated list of JE_SYS_FILE keys; an empty value writes a failure JSON
        // and deletes nothing.
        String ids = param.getIds();
        if (StringUtil.isNotEmpty(ids)) {
            List<DynaBean> lists = serviceTemplate.selectList("JE_SYS_FILE", " AND JE_SYS_FILE_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
            for (DynaBean fileBean : lists) {
                // Stored content is deleted with the PROJECT business type whatever FILE_BUSTYPE
                // the row holds. A missing address is passed as an empty string.
                jeFileManager.deleteFile(fileBean.getStr("FILE_ADDRESS", ""),JEFileType.PROJECT);
            }
            // Rows are removed only after the stored files, with the same id list that selected
            // them.
            pcServiceTemplate.executeSql(" DELETE FROM JE_SYS_FILE WHERE JE_SYS_FILE_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
            toWrite(jsonBuilder.returnSuccessJson("\"删除成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入主键信息错误!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 文件下载接口
     * @param param
     */
    @RequestMapping(value = "/downloadPackage", method = RequestMethod.POST)
    @ResponseBody
    public void downloadPackage(MethodArgument param) {
        // Zips the JE_SYS_FILE rows named by the comma-separated ids and streams the archive. A
        // null ids fails at split and is reported as a read error.
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        InputStream fileIo = null;
        String ids = param.getIds();
        String fileName = param.getFileName();
        String contextType = "application/octet-stream";
        try {
            List<DynaBean> files = serviceTemplate.selectList("JE_SYS_FILE", " AND JE_SYS_FILE_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")", "JE_SYS_FILE_ID,FILE_NAME,FILE_ADDRESS");
            // The package is written under a path keyed by the current user's code. The next line
            // reads back that same base path with ".zip" appended, so the two path strings must
            // stay in step.
            fileManager.writePackageFile(files, "/JE/data/upload/tem/download/" + SecurityUserHolder.getCurrentUser().getUserCode() + "/package_file");
            fileIo = jeFileManager.readFileIo("/JE/data/upload/tem/download/" + SecurityUserHolder.getCurrentUser().getUserCode() + "/package_file.zip", JEFileType.PROJECT);
            // With no fileName, the name is the formatted current date plus ".zip"; otherwise
            // ".zip" is added to the given name.
            if (StringUtil.isEmpty(fileName)) {
                fileName = DateUtils.formatDate(new Date()) + (".zip");
            } else {
                fileName = fileName + ".zip";
            }
            // Decoding the UTF-8 bytes as ISO-8859-1 turns each byte into one char; one Chinese
            // character, three bytes in UTF-8, becomes three chars.
            fileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
            download(IOUtils.toByteArray(fileIo), fileName, contextType, request, response);
        } catch (Exception e) {
            throw new PlatformException("文件读取错误!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, request, e);
        } finally {
            JeFileUtil.closeInputStream(fileIo);
        }
    }

    /**
     * 粘贴文件到目标目录
     *
     * @param param
     */
    @RequestMapping(value = "/paste", method = RequestMethod.POST)
    @ResponseBody
    public void paste(MethodArgument param) {
        // Pastes the files named by ids into the directory in FILE_DIC_ID. The oper parameter is
        // passed unchanged to FileManager.paste, which returns the resulting rows.
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String ids = param.getIds();
        String oper = request.getParameter("oper");
        // Both the ids and the target directory id must be present; otherwise a failure JSON is
        // written and nothing is pasted.
        if (StringUtil.isNotEmpty(ids) && StringUtil.isNotEmpty(dynaBean.getStr("FILE_DIC_ID"))) {
            List<DynaBean> lists = new ArrayList<>();
            if (StringUtil.isNotEmpty(ids)) {
                List<DynaBean> dirFiles = fileManager.paste(dynaBean, ids, oper);
                lists.addAll(dirFiles);
            }
            // The total given to the page JSON is the number of rows returned, with no paging, so
            // total and row count always match.
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.buildListPageJson(new Long(lists.size()), lists, false)), request, param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), request, param.getResponse());
        }
    }

}
