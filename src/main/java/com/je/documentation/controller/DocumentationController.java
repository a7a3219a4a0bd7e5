/*
 * Serves the document library: folders and files kept as rows of JE_SYS_DOCUMENTATION, arranged as
 * a tree through SY_PARENT, SY_PATH, SY_LAYER and SY_TREEORDERINDEX. It overrides the base load,
 * save, update, remove and upload handlers to add file-mode filtering, permission filters and
 * file-type metadata. It also adds endpoints for batch folder creation, single-file and zip
 * downloads, soft delete and restore, hard delete, paste, packaging and starring. Most handlers
 * write a JSON reply through toWrite, while the download handlers buffer file bytes and hand them
 * to super.download. Soft delete sets SY_STATUS to '0', and doRemove and doClear only purge rows
 * already in that state, so a row must be disabled before it can be removed.
 */
package com.je.documentation.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.PingYinUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.document.vo.FileType;
import com.je.documentation.service.DocumentationManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.model.Sentry;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/je/doc/documentation")
public class DocumentationController extends AbstractDynaController {

    /**
     * Handles the heavier document work this controller delegates: uploads, new files, zip
     * packaging, paste and cut, menu trees, permission updates and star ordering.
     */
    @Autowired
    private DocumentationManager documentationManager;

    @Override
    @RequestMapping(value = "/load", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void load(MethodArgument param) {
        // Builds one WHERE fragment by appending, in this order, the base, query, permission,
        // quick, file-mode and tenant conditions, then hands it to the inherited load under the
        // $WHERE$ key.
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        String baseSql = request.getParameter("baseSql");
        String querySql = request.getParameter("querySql");
        String permSql = request.getParameter("permSql");
        String quickSql = request.getParameter("quickSql");
        if (StringUtil.isNotEmpty(baseSql)) {
            whereSql += baseSql;
        }
        if (StringUtil.isNotEmpty(querySql)) {
            whereSql += querySql;
        }
        String fileMode = request.getParameter("fileMode");
        // 加入权限过滤SQL
        if (StringUtil.isNotEmpty(permSql)) {
            // A non-empty permSql only acts as a switch here. In USER mode the client's own
            // permSql is appended. In any other mode it is ignored, and the server-built company
            // filter is used instead.
            if ("USER".equals(fileMode)) {
                whereSql += permSql;
            } else {
                // 是否需要查询权限
                String dirOnlyStr = request.getParameter("dirOnly");
                boolean dirOnly = false;
                // Only the exact string "true" turns on dirOnly. When it is on, the company
                // permission filter is skipped completely.
                if (StringUtil.isNotEmpty(dirOnlyStr) && "true".equals(dirOnlyStr)) {
                    dirOnly = true;
                }
                if (!dirOnly) {
                    whereSql += getCompanyPermSql();
                }
            }
        }
        if (StringUtil.isNotEmpty(quickSql)) {
            whereSql += quickSql;
        }
        // The file-mode condition is always added, so rows from other spaces never appear, even
        // when no other filter was sent.
        whereSql += " AND DOCUMENTATION_FILEMODE='" + StringUtil.escapeSql(fileMode) + "'";
        // In SaaS deployments the company space is also narrowed to the current user's tenant id,
        // so tenants sharing the table do not see each other's public files.
        if ("COMPANY".equals(fileMode) && WebUtils.isSaas()) {
            whereSql += " AND SY_ZHID='" + SecurityUserHolder.getCurrentUser().getZhId() + "'";
        }
        DynaBean dynaBean = param.getDynaBean();
        // The inherited load reads the combined condition from this $WHERE$ key of the bean.
        dynaBean.set("$WHERE$", whereSql);
        super.load(param);
    }

    @Override
    @RequestMapping(value = "/doUpdate", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        // File-type metadata is refreshed only when syncFileType is "1". Otherwise the bean is
        // updated exactly as sent.
        String syncFileType = request.getParameter("syncFileType");
        if ("1".equals(syncFileType)) {
            String fileName = dynaBean.getStr("DOCUMENTATION_TEXT");
            // The extension is whatever follows the last dot. For "plan.v2.pdf" it is "pdf". A
            // name with no dot gives lastIndexOf -1, so the substring starts at 0 and the whole
            // name is used as the type.
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
            String filePath = dynaBean.getStr("DOCUMENTATION_ADDRESS");
            FileType typeVo = jeFileManager.getFileTypeInfo(fileType);
            dynaBean.set("DOCUMENTATION_FILETYPENAME", typeVo.getName());
            dynaBean.set("DOCUMENTATION_ICONCLS", typeVo.getIconCls());
            // A thumbnail is rebuilt only for images. The bytes are read with the record's own
            // business type and save type when they are set, and with PROJECT and the configured
            // default save type when they are not.
            if (jeFileManager.isImage(filePath)) {
                String jeFileType = JEFileType.PROJECT;
                if (StringUtil.isNotEmpty(dynaBean.getStr("DOCUMENTATION_BUSTYPE"))) {
                    jeFileType = dynaBean.getStr("DOCUMENTATION_BUSTYPE");
                }
                String jeFileSaveType = JeFileUtil.getFileSaveType();
                if(StringUtil.isNotEmpty(dynaBean.getStr("DOCUMENTATION_SAVETYPE"))){
                    jeFileSaveType = dynaBean.getStr("DOCUMENTATION_SAVETYPE");
                }
                dynaBean.set("DOCUMENTATION_THUMBNAILCLS",
                        jeFileManager.getImageInfo(filePath,
                                jeFileManager.readFileIo(filePath, jeFileType, jeFileSaveType)));
            }
        }
        super.doUpdate(param);
    }

    @Override
    @RequestMapping(value = "/doSave", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // Modify info and the active status flags (SY_STATUS 1, SY_CHILDRENSTATUS 0) are stamped
        // before the inherited save runs, so every new row starts active.
        serviceTemplate.buildModelModifyInfo(dynaBean);
        // 新增根据配置的状态信息
        dynaBean.set("SY_STATUS", "1");
        dynaBean.set("SY_CHILDRENSTATUS", "0");
        // 如果是公共文件夹重新赋予授权属性
        if ("COMPANY".equals(dynaBean.getStr("DOCUMENTATION_FILEMODE"))
                && "DIR".equalsIgnoreCase(dynaBean.getStr("DOCUMENTATION_TYPE"))
                && "0".equalsIgnoreCase(dynaBean.getStr("DOCUMENTATION_PACKAGE"))) {
            // 父层级
            DynaBean parent = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION",
                    dynaBean.getStr("SY_PARENT"), "JE_SYS_DOCUMENTATION_ID,DOCUMENTATION_PARENTUSERIDS,SY_CREATEUSERID");
            Set<String> parentUserIds = new HashSet<String>();
            // The new list is the parent's list plus the parent's creator. For a parent with
            // "u1,u2" created by u3, the set is {u1,u2,u3}, joined by commas in HashSet order. An
            // empty parent list splits into one empty string, which also enters the set.
            for (String userId : parent.getStr("DOCUMENTATION_PARENTUSERIDS", "").split(",")) {
                parentUserIds.add(userId);
            }
            parentUserIds.add(parent.getStr("SY_CREATEUSERID"));
            dynaBean.set("DOCUMENTATION_PARENTUSERIDS", StringUtil.buildSplitString(ArrayUtils.getArray(parentUserIds), ","));
        }
        super.doSave(param);
    }

    @RequestMapping(value = "/saveDirs", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void saveDirs(MethodArgument param) {
        // strData is a JSON array of {id, pId, name} objects. Each one becomes a folder row that
        // uses the client-supplied id as its primary key and as the last segment of its SY_PATH.
        String strData = param.getStrData();
        HttpServletRequest request = param.getRequest();
        if (StringUtil.isNotEmpty(strData)) {
            JSONArray arrays = JSONArray.fromObject(strData);
            String parentId = request.getParameter("pId");
            DynaBean parentNode = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", parentId);
            List<DynaBean> lists = new ArrayList<DynaBean>();
            for (int i = 0; i < arrays.size(); i++) {
                JSONObject obj = arrays.getJSONObject(i);
                String id = obj.getString("id");
                String pId = obj.getString("pId");
                String name = obj.getString("name");
                // Each entry is inserted before the next is read, so a later entry can name an
                // earlier entry's id as its pId and find it already stored. Array order therefore
                // matters for nested folders.
                DynaBean bean = new DynaBean("JE_SYS_DOCUMENTATION", true);
                bean.set("DOCUMENTATION_TEXT", name);
                // The folder code is the first-letter spelling of the folder name, computed by
                // PingYinUtil.
                bean.set("DOCUMENTATION_CODE", PingYinUtil.getInstance().getFirstSpell(name));
                bean.set("DOCUMENTATION_ICONCLS", "je_document_dir16");
                bean.set("DOCUMENTATION_BIGICONCLS", "je_document_dir48");
                bean.set("DOCUMENTATION_THUMBNAILCLS", "<div class=\"je_document_dir96\"> </div>");
                bean.set("DOCUMENTATION_TYPE", "DIR");
                // 文件空间
                String fileMode = request.getParameter("fileMode");
                // A missing fileMode is stored as an empty string, not null.
                if (fileMode == null) {
                    fileMode = "";
                }
                bean.set("DOCUMENTATION_FILEMODE", fileMode);
                bean.set("DOCUMENTATION_FILETYPE", "dir");
                bean.set("DOCUMENTATION_FILETYPENAME", "文件夹");
                bean.set("SY_NODETYPE", "GENERAL");
                bean.set("DOCUMENTATION_PACKAGE", "0");
                bean.set("JE_SYS_DOCUMENTATION_ID", id);
                serviceTemplate.buildModelModifyInfo(bean);
                bean.set("SY_STATUS", "1");
                bean.set("SY_CHILDRENSTATUS", "0");
                // The pId "NO" means "attach under the folder named by the request's pId
                // parameter". Any other value is looked up as an existing row id.
                if ("NO".equals(pId)) {
                    // The child path is the parent path plus "/id". For a parent at "/ROOT/a" with
                    // layer 1, a new id "b" gets "/ROOT/a/b", layer 2, and SY_PARENTPATH
                    // "/ROOT/a".
                    bean.set("SY_PATH", parentNode.getStr("SY_PATH") + "/" + id);
                    bean.set("SY_LAYER", parentNode.getInt("SY_LAYER", 0) + 1);
                    bean.set("SY_PARENT", parentNode.getStr("JE_SYS_DOCUMENTATION_ID"));
                    bean.set("SY_PARENTPATH", parentNode.getStr("SY_PATH"));
                    // The order index is the parent's index with "000001" appended. Every folder
                    // created under the same parent in one batch therefore gets the same index.
                    bean.set("SY_TREEORDERINDEX", parentNode.getStr("SY_TREEORDERINDEX") + "000001");
                    // 公共文件夹
                    if ("COMPANY".equals(fileMode)) {
                        Set<String> parentUserIds = new HashSet<>();
                        for (String userId : parentNode.getStr("DOCUMENTATION_PARENTUSERIDS", "").split(",")) {
                            parentUserIds.add(userId);
                        }
                        parentUserIds.add(parentNode.getStr("SY_CREATEUSERID"));
                        bean.set("DOCUMENTATION_PARENTUSERIDS", StringUtil.buildSplitString(ArrayUtils.getArray(parentUserIds), ","));
                    }
                } else {
                    DynaBean pNode = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", pId);
                    bean.set("SY_PATH", pNode.getStr("SY_PATH") + "/" + id);
                    bean.set("SY_LAYER", pNode.getInt("SY_LAYER", 0) + 1);
                    bean.set("SY_PARENT", pNode.getStr("JE_SYS_DOCUMENTATION_ID"));
                    bean.set("SY_PARENTPATH", pNode.getStr("SY_PATH"));
                    bean.set("SY_TREEORDERINDEX", pNode.getStr("SY_TREEORDERINDEX") + "000001");
                    // 公共文件夹
                    if ("COMPANY".equals(fileMode)) {
                        Set<String> parentUserIds = new HashSet<>();
                        for (String userId : pNode.getStr("DOCUMENTATION_PARENTUSERIDS", "").split(",")) {
                            parentUserIds.add(userId);
                        }
                        parentUserIds.add(pNode.getStr("SY_CREATEUSERID"));
                        bean.set("DOCUMENTATION_PARENTUSERIDS", StringUtil.buildSplitString(ArrayUtils.getArray(parentUserIds), ","));
                    }
                }
                // Create info is stamped after modify info, just before the insert. The inserted
                // bean, as returned, is what goes into the reply.
                serviceTemplate.buildModelCreateInfo(bean);
                bean = serviceTemplate.insert(bean);
                lists.add(bean);
            }
            // The reply is a list page whose total equals the number of folders created.
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.buildListPageJson(new Long(lists.size()), lists, false)),
                    param.getRequest(), param.getResponse());
        } else {
            // An empty strData creates nothing and returns a failure message.
            toWrite(jsonBuilder.returnFailureJson("\"文件夹信息错误!\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = "/doLoadFile", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseStatus(HttpStatus.OK)
    public void doLoadFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // The request's path and file name are only fallbacks. When a row exists for pkValue, its
        // stored address, name, business type, MIME format and save type replace them.
        String path = request.getParameter("path");
        String pkValue = param.getPkValue();
        String jeFileSaveType = JEFileSaveType.DEFAULT;
        String contextType = "application/octet-stream";
        DynaBean dynaBean = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", pkValue, JeFileUtil.queryDocFields);
        String fileName = param.getFileName();
        String jeFileType = param.getJeFileType();
        if (dynaBean != null) {
            path = dynaBean.getStr("DOCUMENTATION_ADDRESS");
            fileName = dynaBean.getStr("DOCUMENTATION_TEXT");
            jeFileType = dynaBean.getStr("DOCUMENTATION_BUSTYPE");
            contextType = dynaBean.getStr("DOCUMENTATION_FORMAT");
            // An empty stored format falls back to a generic binary content type.
            if(StringUtil.isEmpty(contextType)){
                contextType = "application/octet-stream";
            }
            if(StringUtil.isNotEmpty(dynaBean.getStr("DOCUMENTATION_SAVETYPE"))){
                jeFileSaveType = dynaBean.getStr("DOCUMENTATION_SAVETYPE");
            }
            // A found row with no business type is read as PLATFORM.
            if(StringUtil.isEmpty(jeFileType)){
                jeFileType = JEFileType.PLATFORM;
            }
        } else {
            dynaBean = new DynaBean("JE_SYS_DOCUMENTATION", true);
            dynaBean.set("DOCUMENTATION_ADDRESS", path);
        }
        // This only takes effect when no row was found and the request gave no file type, so the
        // file is read as PROJECT.
        if(StringUtil.isEmpty(jeFileType)){
            jeFileType = JEFileType.PROJECT;
        }
        InputStream downloadFile = null;
        try {
            downloadFile = jeFileManager.readFileIo(path, jeFileType, jeFileSaveType);
            // The whole file is loaded into memory as a byte array before the inherited download
            // writes it to the response.
            super.download(IOUtils.toByteArray(downloadFile), fileName, contextType, request, response);
        } catch (Exception e) {
            throw new PlatformException("文件读取错误!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR,
                    request, e);
        } finally {
            // The stream is closed in finally, so it is released whether the read succeeds or the
            // error is rethrown.
            JeFileUtil.closeInputStream(downloadFile);
        }
    }

    @RequestMapping(value = "/download", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseStatus(HttpStatus.OK)
    public void download(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String tableCode = "JE_SYS_DOCUMENTATION";
        String pkValue = param.getPkValue();
        // A row is looked up by primary key first. Only when no key is sent is it looked up by
        // stored address, with backslashes and single quotes doubled before they go into the
        // condition.
        String path = param.getPath();
        InputStream downloadFile = null;
        try {
            DynaBean documentation = null;
            if (StringUtil.isNotEmpty(pkValue)) {
                documentation = serviceTemplate.selectOneByPk(tableCode, pkValue, JeFileUtil.queryDocFields);
            } else if (StringUtil.isNotEmpty(path)) {
                documentation = serviceTemplate.selectOne(tableCode,
                        " AND DOCUMENTATION_ADDRESS='" + path.replace("\\", "\\\\").replace("'", "''") + "'",
                        JeFileUtil.queryDocFields);
            }
            // This throw is inside the try, so the catch below wraps it again as a file-read
            // error.
            if (documentation == null) {
                throw new PlatformException("文件库文件未找到主键" + pkValue + " 地址:" + path, PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR,
                        request);
            }
            String busType = documentation.getStr("DOCUMENTATION_BUSTYPE");
            String saveType = documentation.getStr("DOCUMENTATION_SAVETYPE");
            String fileBusType = JEFileType.PLATFORM;
            // Only the exact PROJECT business type is read as PROJECT. Any other value, empty
            // included, is read as PLATFORM.
            if(JEFileType.PROJECT.equals(busType)){
                fileBusType = JEFileType.PROJECT;
            }
            if(StringUtil.isEmpty(saveType)){
                saveType = JEFileSaveType.DEFAULT;
            }
            downloadFile = jeFileManager.readFileIo(documentation.getStr("DOCUMENTATION_ADDRESS"),fileBusType,saveType);
            String fileName = documentation.getStr("DOCUMENTATION_TEXT");
            // tableCode is fixed to JE_SYS_DOCUMENTATION in this method, so this test always
            // passes and the download time is always saved back to the row.
            if (!"JE_SYS_FUNCSELECT".equals(tableCode)) {
                // 回写下载时间
                documentation.set("DOCUMENTATION_DOWNTIME", DateUtils.formatDateTime(new Date()));
                serviceTemplate.update(documentation);
            }
            String contextType = "application/octet-stream";
            super.download(IOUtils.toByteArray(downloadFile), fileName, contextType, request, response);
        } catch (Exception e) {
            throw new PlatformException("文件读取错误!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, request, e);
        } finally {
            JeFileUtil.closeInputStream(downloadFile);
        }
    }

    @RequestMapping(value = "/downloadPackage", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseStatus(HttpStatus.OK)
    public void downloadPackage(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // "1!=1" matches no rows. This condition is passed to the packager along with the single
        // selected row.
        String whereSql = " AND 1!=1 ";
        String pkValue = param.getPkValue();
        InputStream downloadFile = null;
        try {
            DynaBean documentation = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", pkValue, JeFileUtil.queryDocFields);
            // The package is written under a folder named by the current user's code and then read
            // back from the same base path with ".zip" appended. The write must finish before the
            // read, and concurrent requests by the same user share this location.
            documentationManager.writePackageFile(documentation,
                    "/JE/data/upload/tem/download/" + SecurityUserHolder.getCurrentUser().getUserCode() + "/package",
                    whereSql, true);
            downloadFile = jeFileManager.readFileIo(
                    "/JE/data/upload/tem/download/" + SecurityUserHolder.getCurrentUser().getUserCode() + "/package.zip",
                    JEFileType.PROJECT);
            String fileName = param.getFileName();
            String ieFlag = request.getParameter("ieFlag");
            if ("1".equals(ieFlag)) {
                // The file name is re-encoded so that each byte becomes one ISO-8859-1 character
                // for the response header. It uses GBK bytes when ieFlag is "1" and UTF-8 bytes
                // otherwise, so "文" becomes three characters under UTF-8.
                fileName = new String(fileName.getBytes("GBK"), "iso-8859-1");
            } else {
                fileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
            }
            // 回写下载时间
            documentation.set("DOCUMENTATION_DOWNTIME", DateUtils.formatDateTime(new Date()));
            serviceTemplate.update(documentation);
            String contextType = "application/octet-stream";
            super.download(IOUtils.toByteArray(downloadFile), fileName, contextType, request, response);
        } catch (Exception e) {
            throw new PlatformException("文件读取错误!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, request, e);
        } finally {
            JeFileUtil.closeInputStream(downloadFile);
        }
    }

    @RequestMapping(value = "/downloadZip", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseStatus(HttpStatus.OK)
    public void downloadZip(MethodArgument param) {
        String tableCode = "JE_SYS_DOCUMENTATION";
        // Without querySql the condition matches nothing, so the zip holds no files.
        String whereSql = " AND 1!=1 ";
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String querySql = request.getParameter("querySql");
        if (StringUtil.isNotEmpty(querySql)) {
            // The single-argument URLDecoder.decode uses the platform default charset to decode
            // the query condition.
            whereSql = URLDecoder.decode(querySql);
        }
        // email=1 switches the source to JE_SYS_EMAILSELECT. The download-time update below is
        // then skipped, because that table is not the documentation table.
        if ("1".equalsIgnoreCase(request.getParameter("email"))) {
            tableCode = "JE_SYS_EMAILSELECT";
        }
        InputStream downloadFile = null;
        try {
            List<DynaBean> files = serviceTemplate.selectList(tableCode, whereSql);
            documentationManager.writePackageFile(files,
                    "/JE/data/upload/tem/download/" + SecurityUserHolder.getCurrentUser().getUserCode() + "/package");
            if ("JE_SYS_DOCUMENTATION".equals(tableCode)) {
                // The download time is stamped on every row matched by the same condition used to
                // select the packaged files.
                pcServiceTemplate.executeSql("UPDATE " + tableCode + " SET DOCUMENTATION_DOWNTIME='"
                        + DateUtils.formatDateTime(new Date()) + "' WHERE 1=1 " + whereSql);
            }
            downloadFile = jeFileManager.readFileIo(
                    "/JE/data/upload/tem/download/" + SecurityUserHolder.getCurrentUser().getUserCode() + "/package.zip",
                    JEFileType.PROJECT);
            // File name re-encoding follows the same GBK or UTF-8 to ISO-8859-1 rule as
            // downloadPackage.
            String ieFlag = request.getParameter("ieFlag");
            String fileName = param.getFileName();
            if ("1".equals(ieFlag)) {
                fileName = new String(fileName.getBytes("GBK"), "iso-8859-1");
            } else {
                fileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
            }
            String contextType = "application/octet-stream";
            super.download(IOUtils.toByteArray(downloadFile), fileName, contextType, request, response);
        } catch (Exception e) {
            throw new PlatformException("文件读取错误!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, request, e);
        } finally {
            JeFileUtil.closeInputStream(downloadFile);
        }
    }

    /**
     * 逻辑删除
     */
    @RequestMapping(value = "/doDisable", method = {RequestMethod.POST})
    @ResponseBody
    @Override
    public void doDisable(MethodArgument param) {
        // ids is a comma-separated list. Each id is handled with three statements whose order
        // matters: star entries are removed first, then descendants are disabled, then the node
        // itself.
        String ids = param.getIds();
        if (StringUtil.isNotEmpty(ids)) {
            for (String id : ids.split(",")) {
                // 文件加星删除
                pcServiceTemplate.executeSql(
                        " DELETE FROM JE_SYS_FASTERDOC WHERE FASTERDOC_DOC_ID IN (SELECT JE_SYS_DOCUMENTATION_ID FROM JE_SYS_DOCUMENTATION WHERE DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='0' AND SY_PATH LIKE '%"
                                + StringUtil.escapeSql(id) + "%')");
                // Descendants get SY_CHILDRENSTATUS '1', which marks them as disabled through an
                // ancestor. The selected node itself gets '0'.
                pcServiceTemplate.executeSql("UPDATE JE_SYS_DOCUMENTATION SET SY_STATUS='0',SY_CHILDRENSTATUS='1' WHERE SY_PATH LIKE '%"
                        + StringUtil.escapeSql(id) + "%' AND JE_SYS_DOCUMENTATION_ID!='" + StringUtil.escapeSql(id) + "'");
                pcServiceTemplate.executeSql("UPDATE JE_SYS_DOCUMENTATION SET SY_STATUS='0',SY_CHILDRENSTATUS='0' WHERE JE_SYS_DOCUMENTATION_ID='"
                        + StringUtil.escapeSql(id) + "'");
            }
            toWrite(jsonBuilder.returnSuccessJson("\"删除成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入主键信息错误!\""), param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = "/doRestore", method = {RequestMethod.POST})
    @ResponseBody
    public void doRestore(MethodArgument param) {
        String ids = param.getIds();
        if (StringUtil.isNotEmpty(ids)) {
            for (String id : ids.split(",")) {
                // Restore sets every row whose path contains the id back to active, the node and
                // all its descendants alike. It sets status 1 and childrenstatus 0, whether a row
                // was disabled directly or through an ancestor.
                pcServiceTemplate.executeSql("UPDATE JE_SYS_DOCUMENTATION SET SY_STATUS='1',SY_CHILDRENSTATUS='0' WHERE  SY_PATH LIKE '%"
                        + StringUtil.escapeSql(id) + "%'");
            }
            toWrite(jsonBuilder.returnSuccessJson("\"还原成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入主键信息错误!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 物理删除
     */
    @Override
    @RequestMapping(value = "/doRemove", method = {RequestMethod.POST})
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids = param.getIds();
        HttpServletRequest request = param.getRequest();
        // fileMode narrows deletion to one space, so matching disabled rows in other spaces stay
        // in place.
        String fileMode = request.getParameter("fileMode");
        if (StringUtil.isNotEmpty(ids)) {
            for (String id : ids.split(",")) {
                // Only rows already disabled (SY_STATUS '0') are selected, so an active row is
                // never purged by this endpoint.
                List<DynaBean> lists = serviceTemplate.selectList("JE_SYS_DOCUMENTATION",
                        " AND SY_STATUS='0' AND SY_PATH LIKE '%" + StringUtil.escapeSql(id) + "%' AND DOCUMENTATION_FILEMODE='" + StringUtil.escapeSql(fileMode) + "'");
                for (DynaBean fileBean : lists) {
                    // Stored files are deleted before the rows, because the rows hold the
                    // addresses. Folders have no stored content, and every file is deleted with
                    // the PROJECT type.
                    if ("FILE".equals(fileBean.getStr("DOCUMENTATION_TYPE"))) {
                        jeFileManager.deleteFile(fileBean.getStr("DOCUMENTATION_ADDRESS"), JEFileType.PROJECT);
                    }
                }
                pcServiceTemplate.executeSql("DELETE FROM JE_SYS_DOCUMENTATION WHERE SY_STATUS='0' AND SY_PATH LIKE '%"
                        + StringUtil.escapeSql(id) + "%' AND DOCUMENTATION_FILEMODE='" + StringUtil.escapeSql(fileMode) + "'");
            }
            toWrite(jsonBuilder.returnSuccessJson("\"删除成功!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入主键信息错误!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 物理删除
     */
    @RequestMapping(value = "/doClear", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doClear(MethodArgument param) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // By default, clearing is limited to disabled rows created by the current user's code.
        String whereSql = " AND SY_CREATEUSER='" + currentUser.getUserCode() + "'";
        HttpServletRequest request = param.getRequest();
        String fileMode = request.getParameter("fileMode");
        // 公共文件夹
        if ("COMPANY".equalsIgnoreCase(fileMode)) {
            whereSql = "";
        }
        List<DynaBean> lists = serviceTemplate.selectList("JE_SYS_DOCUMENTATION",
                " AND SY_STATUS='0' AND DOCUMENTATION_FILEMODE='" + StringUtil.escapeSql(fileMode) + "' AND JE_SYS_DOCUMENTATION_ID!='ROOT'" + whereSql);
        String[] idArray = new String[lists.size()];
        for (Integer i = 0; i < lists.size(); i++) {
            DynaBean fileBean = lists.get(i);
            idArray[i] = fileBean.getStr("JE_SYS_DOCUMENTATION_ID");
            if ("FILE".equals(fileBean.getStr("DOCUMENTATION_TYPE"))) {
                jeFileManager.deleteFile(fileBean.getStr("DOCUMENTATION_ADDRESS"), JEFileType.PROJECT);
            }
        }
        // The delete runs only when at least one id was collected, so an empty IN list is never
        // sent. The reply reports success either way.
        if (idArray.length > 0) {
            pcServiceTemplate
                    .executeSql("DELETE FROM JE_SYS_DOCUMENTATION WHERE SY_STATUS='0'  AND DOCUMENTATION_FILEMODE='"
                            + StringUtil.escapeSql(fileMode) + "' AND JE_SYS_DOCUMENTATION_ID IN (" + StringUtil.buildArrayToString(idArray) + ")");
        }
        toWrite(jsonBuilder.returnSuccessJson("\"清空成功!\""), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = "/uploadFile", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void uploadFile(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        // 上传附件
        documentationManager.uploadFile(dynaBean, getRequestParams(request), request);
        // 使用配置的基本信息
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Create info is stamped first, so the override below can replace the audit fields.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // The override applies only when login is "TRUE", the session user has no id, and a
        // currentUserId is sent. In that case the creator, modifier, department and group-company
        // fields are all copied from that JE_CORE_ENDUSER row. If no row is found, the stamped
        // values stay.
        if ("TRUE".equals(request.getParameter("login")) && StringUtil.isEmpty(currentUser.getUserId())
                && StringUtil.isNotEmpty(request.getParameter("currentUserId"))) {
            DynaBean currentUserBean = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER",
                    request.getParameter("currentUserId"));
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
                dynaBean.set("SY_JTGSID", currentUserBean.getStr("JTGSID"));
                dynaBean.set("SY_JTGSMC", currentUserBean.getStr("JTGSMC"));
            }
        }
        // 构建编码字段
        String codeGenFieldInfo = param.getCodeGenFieldInfo();
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
            // Code-generation fields are filled before the insert, so the generated codes are
            // saved with the row.
            dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
        }
        // 上传文件批量字段，解析文件批量字段内容
        String batchFilesFields = param.getBatchFilesFields();
        String funcCode = param.getFuncCode();
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, true, request);
        }
        // 调用统一接口，执行默认插入
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), request, param.getResponse());
    }

    @RequestMapping(value = "/newFile", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void newFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // The manager prepares the bean from the given name and type. The parent class's doSave
        // then persists it, not the override in this class, so the status defaults and company
        // permission inheritance added there are not applied.
        documentationManager.newFile(param.getDynaBean(), request.getParameter("fileName"),
                request.getParameter("fileType"));
        super.doSave(param);
    }

    @RequestMapping(value = "/doSaveFile", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSaveFile(MethodArgument param) {
        documentationManager.doSaveFile(param.getDynaBean(), param.getStrData());
        toWrite(jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/getFileMenuTree", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getFileMenuTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String fileMode = request.getParameter("fileMode");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // The tree is built for the current session user and the requested file space. Fields
        // listed in the comma-separated excludes are left out of the JSON.
        JSONTreeNode rootNode = documentationManager.getFileMenuTree(currentUser, fileMode);
        toWrite(jsonAssist.buildModelJson(rootNode, param.getExcludes().split(",")), request, response);
    }

    @RequestMapping(value = "/paste", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void paste(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String ids = param.getIds();
        // 文件类型
        String fileMode = request.getParameter("fileMode");
        String oper = request.getParameter("oper");
        String funcIds = request.getParameter("funcFileIds");
        // 目标文件夹
        DynaBean targerDir = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", dynaBean.getPkValue());
        // 判断两者是否有一个满足
        if ((StringUtil.isNotEmpty(ids) || StringUtil.isNotEmpty(funcIds)) && targerDir != null) {
            List<DynaBean> lists = new ArrayList<DynaBean>();
            // 文件或文件夹复制或剪切
            if (StringUtil.isNotEmpty(ids)) {
                // oper is passed through to the manager, which performs the copy or cut of the
                // selected documents into the target.
                List<DynaBean> dirFiles = documentationManager.paste(ids, oper, targerDir);
                lists.addAll(dirFiles);
            }
            // 功能文件复制
            if (StringUtil.isNotEmpty(funcIds)) {
                // Function-attached files are copied after the documents, and all results are
                // combined into one reply list.
                lists.addAll(documentationManager.pasteFunc(funcIds, fileMode, targerDir));
            }
            toWrite(jsonBuilder
                    .returnSuccessJson(jsonBuilder.buildListPageJson(new Long(lists.size()), lists, false)),
                    request, param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), request, param.getResponse());
        }
    }

    @RequestMapping(value = "/packageFile", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void packageFile(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String ids = param.getIds();
        HttpServletRequest request = param.getRequest();
        // 文件类型
        String fileMode = request.getParameter("fileMode");
        // 目标文件夹
        DynaBean targerDir = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", dynaBean.getPkValue());
        if (StringUtil.isNotEmpty(ids) && targerDir != null) {
            // The submitted DOCUMENTATION_TEXT becomes the package name. The listed ids are
            // packaged into the target folder.
            List<DynaBean> dirFiles = documentationManager.packageFile(ids, dynaBean.getStr("DOCUMENTATION_TEXT"),
                    fileMode, targerDir);
            toWrite(jsonBuilder
                    .returnSuccessJson(jsonBuilder.buildListPageJson(new Long(dirFiles.size()), dirFiles, false)),
                    request, param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), request, param.getResponse());
        }
    }

    @RequestMapping(value = "/getFuncInfoTree", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getFuncInfoTree(MethodArgument param) {
        // The tree is built without user or file-mode arguments, and the same excludes handling as
        // getFileMenuTree applies.
        JSONTreeNode rootNode = documentationManager.getFuncInfoTree();
        toWrite(jsonAssist.buildModelJson(rootNode, param.getExcludes().split(",")), param.getRequest(),
                param.getResponse());
    }

    @RequestMapping(value = "/doOpenFile", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doOpenFile(MethodArgument param) {
        // Only the open time of the single row named by the primary key is stamped. No file
        // content is read.
        pcServiceTemplate.executeSql(" UPDATE JE_SYS_DOCUMENTATION SET DOCUMENTATION_OPENTIME='"
                + DateUtils.formatDateTime(new Date()) + "' WHERE JE_SYS_DOCUMENTATION_ID='" + StringUtil.escapeSql(param.getPkValue()) + "'");
        toWrite(jsonBuilder.returnSuccessJson("\"打开时间已更新\""), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = "/treeMove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void treeMove(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // A tree drag-move reuses the paste logic as a "cut" into the folder named by the bean's
        // SY_PARENT.
        DynaBean targerDir = serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", dynaBean.getStr("SY_PARENT"));
        List<DynaBean> lists = documentationManager.paste(dynaBean.getPkValue(), "cut", targerDir);
        // The move counts as successful only when exactly one moved row comes back, and that row
        // is returned.
        if (lists.size() == 1) {
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(lists.get(0))), param.getRequest(),
                    param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"后台出错，请联系管理员!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 授权处理
     * 包含子节点
     */
    @RequestMapping(value = "/doUpdatePerm", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdatePerm(MethodArgument param) {
        // cascadeChild is passed on unchanged. The manager decides whether the permission change
        // reaches child nodes.
        String cascadeChild = param.getRequest().getParameter("cascadeChild");
        documentationManager.doUpdatePerm(param.getIds(), param.getDynaBean(), cascadeChild);
        toWrite(jsonBuilder.returnSuccessJson("\"授权成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 文件加星标
     */
    @RequestMapping(value = "/addFaster", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void addFaster(MethodArgument param) {
        String fileMode = param.getRequest().getParameter("fileMode");
        // The listed ids are starred within the given file space.
        documentationManager.addFaster(param.getIds(), fileMode);
        toWrite(jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 排序至Top
     */
    @RequestMapping(value = "/orderFaster", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void orderFaster(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String fileMode = request.getParameter("fileMode");
        // Only doTop equal to "1" requests moving to the top. Any other value, or none, passes
        // false.
        documentationManager.orderFaster(param.getIds(), fileMode, "1".equals(request.getParameter("doTop")));
        toWrite(jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 加载公共过滤权限
     */
    private String getCompanyPermSql() {
        // Returns the company-space visibility filter. It is an empty string for document
        // administrators and, for everyone else, a condition that folders and files must meet.
        StringBuffer whereSql = new StringBuffer();
        String permSql = "";
        String dirSql = " AND DOCUMENTATION_FILEMODE='COMPANY' AND DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='0'";
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String adminIds = WebUtils.getSysVar("JE_SYS_DOCADMINID");
        // Admin status is a substring test of the user id against the JE_SYS_DOCADMINID system
        // variable. A match skips all filtering.
        if (StringUtil.isNotEmpty(adminIds) && adminIds.indexOf(currentUser.getUserId()) != -1) {
            whereSql.append("");
        } else {
            // Each visibility rule is appended with a trailing "OR". The rules are: creator,
            // inherited parent users, viewer users, viewer department, each sentry, and each role
            // whose type is ROLE. All of them use substring LIKE matches against comma lists.
            whereSql.append(" AND ( SY_CREATEUSERID='" + currentUser.getUserId() + "' OR");
            whereSql.append(" DOCUMENTATION_PARENTUSERIDS LIKE '%" + currentUser.getUserId() + "%' OR");
            whereSql.append(" DOCUMENTATION_SEEUSERIDS LIKE '%" + currentUser.getUserId() + "%' OR");
            whereSql.append(" DOCUMENTATION_SEEDEPTIDS LIKE '%" + currentUser.getDeptId() + "%' OR");
            for (Sentry sentry : currentUser.getSentrys()) {
                whereSql.append(" DOCUMENTATION_SEESENTRYIDS LIKE '%" + sentry.getSentryId() + "%' OR");
            }
            for (Role role : currentUser.getRoles()) {
                if ("ROLE".equalsIgnoreCase(role.getRoleType())) {
                    whereSql.append(" DOCUMENTATION_SEEROLEIDS LIKE '%" + role.getRoleId() + "%' OR");
                }
            }
            // Removes the final "OR" before closing the bracket. Because the creator and
            // department rules are always added, there is always an "OR" to remove.
            whereSql.delete(whereSql.length() - 2, whereSql.length());
            whereSql.append(")");
            // A file, or a package folder, is visible when its parent is a company non-package
            // folder that passes the user rules. A plain folder is visible when it passes the
            // rules itself. For user u1 in department d1, a folder shared only with d1 shows,
            // along with every file directly in it.
            permSql = " AND (((DOCUMENTATION_TYPE='FILE' OR (DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='1')) AND SY_PARENT IN (SELECT JE_SYS_DOCUMENTATION_ID FROM JE_SYS_DOCUMENTATION WHERE 1=1 "
                    + dirSql + " " + whereSql.toString() + ")) OR ";
            permSql += "(DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='0' " + whereSql.toString() + "))";
        }
        return permSql;
    }

}
