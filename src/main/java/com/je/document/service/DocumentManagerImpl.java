/*
 * Saves files under dated folders and records them as rows of JE_CORE_DOCUMENT, or fills
 * documentation and folder-file beans for the library. A new file's path comes from getFolderPath,
 * a UUID and suffixPart, and buildDocument turns it into a record; processFileUpload and
 * processUploadedFiles only collect records, while register and copyAttachment insert them through
 * insertDoc. Lookups by address or key go through DocumentCacheManager, which holds each record
 * under both, so updateDoc and deleteRows call uncache before writing. Maintenance methods select
 * records by a caller's condition and test them with hasBusinessData or jeFileManager.existsFile.
 */
package com.je.document.service;

import com.je.cache.service.doc.DocumentCacheManager;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.document.vo.FileType;
import com.je.rbac.model.EndUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 附件(JE_CORE_DOCUMENT)与文档库(JE_SYS_DOCUMENTATION、JE_SYS_FILE)的文件保存与记录。
 * <p>
 * 上传的文件保存为项目文件(JEFileType.PROJECT)，路径为 {@link #getFolderPath} 的目录下以 UUID 命名的文件，
 * 本地存储(JEFileSaveType.DEFAULT)。附件记录都在 JE_CORE_DOCUMENT 中，参数 beanTableCode 是调用方所在的业务表，
 * 按地址、主键或条件查找附件时不需要它。附件信息按地址和主键缓存在 DocumentCacheManager 中。
 * <p>
 * 上传请求的附件信息(未插入的 JE_CORE_DOCUMENT 记录的列表)放在 DynaBean 的 $DOC_INFO$ 中；
 * 业务字段附件(BEAN)同时把字段值设为 "文件名*地址"(多个用逗号分隔)，多附件字段(请求参数 batchFilesFields 中的字段)除外。
 */
@Service("docManager")
public class DocumentManagerImpl implements DocumentManager {

    /** 附件表 */
    private static final String DOC_TABLE = "JE_CORE_DOCUMENT";
    /**
     * Primary-key column; it is also set as the bean's key column before insert and update and
     * passed to deleteByIds.
     */
    private static final String DOC_PK = "JE_CORE_DOCUMENT_ID";
    /** 业务字段附件 */
    private static final String TYPE_BEAN = "BEAN";
    /** 其它附件(不关联业务字段) */
    private static final String TYPE_OTHER = "OTHER";
    /** 附件信息在 DynaBean 中的键 */
    private static final String DOC_INFO = "$DOC_INFO$";
    /** 配置项缺少时的上传目录、文档库目录 */
    private static final String DEFAULT_UPLOAD_PATH = "/JE/data/upload";
    private static final String DEFAULT_DOCUMENTATION_PATH = "/JE/data/documentation";
    /**
     * Used when neither the caller nor URLConnection's name-based guess gives a content type.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Resolves addresses to files and does the saving, copying, deleting, type and image lookups.
     */
    @Autowired
    private JeFileManager jeFileManager;

    @SuppressWarnings("unchecked")
    @Override
    public void processFileUpload(HttpServletRequest request, Map<String, Object> params, DynaBean dynaBean, EndUser currentUser, String type) {
        // Unwraps the request to its multipart form; a request without one returns at once and
        // leaves dynaBean untouched.
        MultipartHttpServletRequest multipart = org.springframework.web.util.WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        if (multipart == null) {
            return;
        }
        // The table comes from the bean first and the tableCode parameter second; it becomes the
        // default function code and each record's table code.
        String tableCode = dynaBean == null ? "" : dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        if (StringUtil.isEmpty(tableCode)) {
            tableCode = param(params, "tableCode");
        }
        // A missing bean is replaced by a new one stored as the dynaBean request attribute, so the
        // collected $DOC_INFO$ stays reachable through the request after this method returns.
        if (dynaBean == null) {
            dynaBean = StringUtil.isEmpty(tableCode) ? new DynaBean() : new DynaBean(tableCode, false);
            request.setAttribute("dynaBean", dynaBean);
        }
        String funcCode = StringUtil.getDefaultValue(param(params, "funcCode"), tableCode);
        String pkValue = param(params, "pkValue");
        // Falls back to the bean's own key only when the bean knows its key column.
        if (StringUtil.isEmpty(pkValue) && StringUtil.isNotEmpty(dynaBean.getStr(DynaBean.KEY_PK_CODE))) {
            pkValue = dynaBean.getPkValue();
        }
        // Splits batchFilesFields on any run of characters other than letters, digits and
        // underscore, so "A_1, B_2" gives A_1 and B_2; an absent parameter gives a set holding
        // only the empty string, which matches no field.
        Set<String> batchFields = new HashSet<String>(Arrays.asList(param(params, "batchFilesFields").split("[^A-Za-z0-9_]+")));
        // Appends to records already collected on the bean, so repeated uploads into one bean
        // accumulate.
        List<DynaBean> docs = dynaBean.get(DOC_INFO) instanceof List ? (List<DynaBean>) dynaBean.get(DOC_INFO) : new ArrayList<DynaBean>();
        String uploadPath = configVar("struts.upload.path", DEFAULT_UPLOAD_PATH);
        MultiValueMap<String, MultipartFile> fileMap = multipart.getMultiFileMap();
        for (Map.Entry<String, List<MultipartFile>> entry : fileMap.entrySet()) {
            String fieldCode = entry.getKey();
            // Only BEAN uploads get a per-field subfolder; other types share the function's dated
            // folder.
            String folderPath = getFolderPath(funcCode, TYPE_BEAN.equals(type) ? fieldCode : "", uploadPath);
            List<String> values = new ArrayList<String>();
            for (MultipartFile file : entry.getValue()) {
                // Skips parts with no original name, such as a file input left empty.
                if (StringUtil.isEmpty(file.getOriginalFilename())) {
                    continue;
                }
                String name = cleanName(file.getOriginalFilename());
                // The stored name is a UUID plus the original's lower-cased suffix, so two uploads
                // of report.PDF get different paths such as <folder>/<uuid>.pdf while the original
                // name is kept only in the record.
                String path = folderPath + "/" + JEUUID.uuid() + suffixPart(name);
                // Resolves the project-file location; copyInputStreamToFile creates any missing
                // parent folders.
                File target = jeFileManager.readFile(path, JEFileType.PROJECT);
                try (InputStream in = file.getInputStream()) {
                    FileUtils.copyInputStreamToFile(in, target);
                } catch (IOException e) {
                    // A write failure stops the whole upload with a platform error naming the
                    // file.
                    throw new PlatformException("保存上传文件[" + name + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, request, e);
                }
                // The record is built with a fresh key but not inserted here.
                docs.add(buildDocument(target, path, name, file.getContentType(), JEFileType.PROJECT, type, funcCode, tableCode, fieldCode, pkValue, currentUser));
                // Field value entry in name*path form, for example report.pdf*<folder>/<uuid>.pdf.
                values.add(name + "*" + path);
            }
            // Only BEAN uploads write the field, and listed batch fields keep their value; a field
            // with three files becomes three name*path entries joined by commas.
            if (TYPE_BEAN.equals(type) && !values.isEmpty() && !batchFields.contains(fieldCode)) {
                dynaBean.set(fieldCode, StringUtil.buildSplitString(values.toArray(new String[0]), ","));
            }
        }
        // Set even when no file was saved, so $DOC_INFO$ holds a list after any multipart request.
        dynaBean.set(DOC_INFO, docs);
    }

    @Override
    public void processUploadedFiles(String folderPath, String fileNamePrefix, DynaBean dynaBean, String fieldCode, String pkValue,
                                     File[] files, String[] fileNames, String[] contentTypes, List<DynaBean> documentInfo,
                                     String docType, String jeFileType, String funcCode, EndUser currentUser) {
        // Without a bean the records get an empty table code and no field value is written.
        String tableCode = dynaBean == null ? "" : dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        String prefix = fileNamePrefix == null ? "" : fileNamePrefix;
        List<String> values = new ArrayList<String>();
        // A null files array saves nothing; names and content types are matched by index and may
        // be shorter than files.
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            // A missing or blank name falls back to the name of the File itself.
            String name = fileNames != null && i < fileNames.length && StringUtil.isNotEmpty(fileNames[i]) ? cleanName(fileNames[i]) : file.getName();
            String contentType = contentTypes != null && i < contentTypes.length ? contentTypes[i] : null;
            // The prefix goes directly before the UUID, giving folderPath/<prefix><uuid>.<suffix>.
            String path = folderPath + "/" + prefix + JEUUID.uuid() + suffixPart(name);
            // Saves the file to path in the given file type's storage; the record is then built
            // from the file read back at that path, so its size is the saved copy's.
            jeFileManager.saveFile(file, path, jeFileType);
            documentInfo.add(buildDocument(jeFileManager.readFile(path, jeFileType), path, name, contentType, jeFileType, docType,
                    funcCode, tableCode, fieldCode, pkValue, currentUser));
            values.add(name + "*" + path);
        }
        // Unlike processFileUpload, batch fields are not excluded, and the field is written only
        // for BEAN records with a field code.
        if (TYPE_BEAN.equals(docType) && dynaBean != null && StringUtil.isNotEmpty(fieldCode) && !values.isEmpty()) {
            dynaBean.set(fieldCode, StringUtil.buildSplitString(values.toArray(new String[0]), ","));
        }
    }

    /**
     * 上传目录/功能编码[/字段编码]/日期(yyyyMMdd)；编码中字母、数字、下划线、横线以外的字符换成下划线
     *
     * @param uploadPath 上传目录，为空时取配置项 struts.upload.path
     */
    @Override
    public String getFolderPath(String funcCode, String fieldCode, String uploadPath) {
        String base = StringUtil.isEmpty(uploadPath) ? configVar("struts.upload.path", DEFAULT_UPLOAD_PATH) : uploadPath;
        // Strips trailing slashes or backslashes but keeps a lone "/", so "/data/upload//" becomes
        // "/data/upload".
        while (base.length() > 1 && (base.endsWith("/") || base.endsWith("\\"))) {
            base = base.substring(0, base.length() - 1);
        }
        // A missing function code uses the folder name common; funcCode "SALES.ORDER" with field
        // "FILE 1" gives <base>/SALES_ORDER/FILE_1/<yyyyMMdd>.
        StringBuilder folder = new StringBuilder(base).append('/').append(StringUtil.isEmpty(funcCode) ? "common" : segment(funcCode));
        if (StringUtil.isNotEmpty(fieldCode)) {
            folder.append('/').append(segment(fieldCode));
        }
        // The date is read on each call, so files saved around midnight can land in different day
        // folders.
        return folder.append('/').append(DateUtils.formatDate(new Date(), "yyyyMMdd")).toString();
    }

    /**
     * 请求参数 path(或 realPath，可为 "文件名*地址")对应的附件记录优先，其次文档库记录(JE_SYS_DOCUMENTATION)，
     * 都没有时按请求参数 fileName、jeFileType(默认 PROJECT)、jeFileSaveType、contextType
     */
    @Override
    public void doBuildFileInfo(MethodArgument param) {
        // path wins over realPath when both are given.
        String path = StringUtil.isNotEmpty(param.getPath()) ? param.getPath() : param.getRealPath();
        String fileName = param.getFileName();
        if (StringUtil.isNotEmpty(path) && path.indexOf('*') >= 0) {
            if (StringUtil.isEmpty(fileName)) {
                fileName = path.substring(0, path.indexOf('*'));
            }
            path = path.substring(path.indexOf('*') + 1);
        }
        String jeFileType = StringUtil.getDefaultValue(param.getJeFileType(), JEFileType.PROJECT);
        String jeFileSaveType = StringUtil.getDefaultValue(param.getJeFileSaveType(), JEFileSaveType.DEFAULT);
        String contextType = param.getContextType();
        // The attachment record is tried first, and the documentation table only when no
        // attachment matches and the address is not empty.
        DynaBean document = getDocInfo(path, "");
        DynaBean documentation = document != null || StringUtil.isEmpty(path) ? null
                : first(serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND DOCUMENTATION_ADDRESS=?", new Object[]{path}, JeFileUtil.queryDocFields));
        // A found record overrides the caller's file type and save type, falling back to PROJECT
        // and DEFAULT rather than to the parameters; name and content type keep the caller's
        // values only where the record lacks them.
        if (document != null) {
            fileName = document.getStr("DOCUMENT_DOCNAME", fileName);
            jeFileType = document.getStr("DOCUMENT_BUSTYPE", JEFileType.PROJECT);
            jeFileSaveType = document.getStr("DOCUMENT_SAVETYPE", JEFileSaveType.DEFAULT);
            contextType = document.getStr("DOCUMENT_FORMAT", contextType);
        } else if (documentation != null) {
            fileName = documentation.getStr("DOCUMENTATION_TEXT", fileName);
            jeFileType = documentation.getStr("DOCUMENTATION_BUSTYPE", JEFileType.PROJECT);
            jeFileSaveType = documentation.getStr("DOCUMENTATION_SAVETYPE", JEFileSaveType.DEFAULT);
            contextType = documentation.getStr("DOCUMENTATION_FORMAT", contextType);
        }
        // Last resort for the name is the address's final segment after / or \.
        if (StringUtil.isEmpty(fileName) && StringUtil.isNotEmpty(path)) {
            fileName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        }
        param.setRealPath(path);
        param.setFileName(fileName);
        param.setJeFileType(jeFileType);
        param.setJeFileSaveType(jeFileSaveType);
        // An empty content type falls back to a guess from the file name, then to
        // application/octet-stream.
        param.setContextType(StringUtil.isEmpty(contextType) ? contentType(fileName, null) : contextType);
    }

    @Override
    public DynaBean getDocInfo(String path, String beanTableCode) {
        if (StringUtil.isEmpty(path)) {
            return null;
        }
        // Address keys here and record keys in getDocInfoByPk share one cache; the clone keeps
        // callers from altering the cached bean.
        DynaBean cached = DocumentCacheManager.getCacheValue(path);
        if (cached != null) {
            return cached.clone();
        }
        // If several records share this address, only the first one returned is used.
        DynaBean doc = first(serviceTemplate.selectList(DOC_TABLE, " AND DOCUMENT_ADDRESS=?", new Object[]{path}, null));
        // Finding nothing caches nothing, so later calls for an unknown address query the database
        // again.
        cache(doc);
        return doc;
    }

    @Override
    public DynaBean getDocInfoByPk(String pkValue, String beanTableCode) {
        if (StringUtil.isEmpty(pkValue)) {
            return null;
        }
        DynaBean cached = DocumentCacheManager.getCacheValue(pkValue);
        if (cached != null) {
            return cached.clone();
        }
        // Loading by key also caches under the record's address, so a later getDocInfo for that
        // address hits the cache.
        DynaBean doc = serviceTemplate.selectOneByPk(DOC_TABLE, pkValue);
        cache(doc);
        return doc;
    }

    @Override
    public List<DynaBean> getDocInfoList(String whereSql, String beanTableCode) {
        // beanTableCode is not used; every query runs against JE_CORE_DOCUMENT, and list results
        // bypass the cache.
        return serviceTemplate.selectList(DOC_TABLE, whereSql == null ? "" : whereSql);
    }

    @Override
    public List<DynaBean> getDocInfoList(String whereSql, String beanTableCode, String queryFields) {
        if (StringUtil.isEmpty(queryFields)) {
            return getDocInfoList(whereSql, beanTableCode);
        }
        return serviceTemplate.selectList(DOC_TABLE, whereSql == null ? "" : whereSql, queryFields);
    }

    /**
     * 补齐主键、状态、文件类型信息与创建信息后插入
     */
    @Override
    public DynaBean insertDoc(DynaBean doc) {
        // Forces the target table and key column whatever the bean carried, so any bean can be
        // inserted as an attachment.
        doc.set(DynaBean.KEY_TABLE_CODE, DOC_TABLE);
        doc.set(DynaBean.KEY_PK_CODE, DOC_PK);
        if (StringUtil.isEmpty(doc.getStr(DOC_PK))) {
            doc.set(DOC_PK, JEUUID.uuid());
        }
        if (StringUtil.isEmpty(doc.getStr("SY_STATUS"))) {
            doc.set("SY_STATUS", "1");
        }
        // An empty type name means icon data was never built, so buildIconCls fills suffix, type
        // name, icon and, for images, the thumbnail.
        if (StringUtil.isEmpty(doc.getStr("DOCUMENT_FILETYPENAME"))) {
            buildIconCls(doc);
        }
        if (StringUtil.isEmpty(doc.getStr("SY_CREATETIME"))) {
            serviceTemplate.buildModelCreateInfo(doc);
        }
        // Nothing is cached on insert; the record enters the cache on its first lookup.
        return serviceTemplate.insert(doc);
    }

    @Override
    public DynaBean updateDoc(DynaBean doc) {
        doc.set(DynaBean.KEY_TABLE_CODE, DOC_TABLE);
        doc.set(DynaBean.KEY_PK_CODE, DOC_PK);
        // Reads the stored address first so that a changed address also drops the cache entry
        // under the old one.
        DynaBean old = serviceTemplate.selectOneByPk(DOC_TABLE, doc.getStr(DOC_PK), DOC_PK + ",DOCUMENT_ADDRESS");
        if (old != null) {
            uncache(old);
        }
        // Also drops entries under the new key and address, which may still hold an older copy.
        uncache(doc);
        serviceTemplate.buildModelModifyInfo(doc);
        // The cache is not refilled; the next lookup reloads it.
        return serviceTemplate.update(doc);
    }

    /**
     * 只删除记录(文件由调用方处理)；条件为空时不删除
     */
    @Override
    public void deleteDoc(String whereSql, String beanTableCode) {
        // Rejects null, empty and whitespace-only conditions, so this method never deletes the
        // whole table.
        if (StringUtil.isEmpty(whereSql) || whereSql.trim().isEmpty()) {
            return;
        }
        // Selects only key and address so each record's cache entries can be removed before the
        // rows are deleted by key.
        deleteRows(serviceTemplate.selectList(DOC_TABLE, whereSql, DOC_PK + ",DOCUMENT_ADDRESS"));
    }

    /**
     * 按文件后缀(DOCUMENT_FILETYPE，没有时取名称或地址的后缀)设置类型名称与图标，图片另设缩略图
     */
    @Override
    public void buildIconCls(DynaBean document) {
        String address = document.getStr("DOCUMENT_ADDRESS");
        String suffix = document.getStr("DOCUMENT_FILETYPE");
        if (StringUtil.isEmpty(suffix)) {
            // Without a stored suffix, it is taken from the document name or, failing that, the
            // address, then lower-cased and written back.
            suffix = jeFileManager.getFileTypeSuffix(document.getStr("DOCUMENT_DOCNAME", address)).toLowerCase();
            document.set("DOCUMENT_FILETYPE", suffix);
        }
        FileType type = jeFileManager.getFileType(suffix);
        document.set("DOCUMENT_FILETYPENAME", type.getName());
        document.set("DOCUMENT_ICONCLS", type.getIconCls());
        // Thumbnail data is built only for images, reading the file with the record's file type
        // and save type.
        if (StringUtil.isNotEmpty(address) && jeFileManager.isImage(address)) {
            document.set("DOCUMENT_THUMBNAILCLS", jeFileManager.getImageInfo(address,
                    jeFileManager.readFileIo(address, document.getStr("DOCUMENT_BUSTYPE", JEFileType.PROJECT), document.getStr("DOCUMENT_SAVETYPE"))));
        }
    }

    @Override
    public void doRemoveDocuments(String tableCode, String fieldCode, String pkValue) {
        // Table, field and key are all required; if any is missing nothing is deleted, so one call
        // cannot clear a whole table or field.
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(fieldCode) || StringUtil.isEmpty(pkValue)) {
            return;
        }
        removeDocuments(serviceTemplate.selectList(DOC_TABLE, " AND DOCUMENT_TABLECODE=? AND DOCUMENT_FIELDCODE=? AND DOCUMENT_PKVALUE=?",
                new Object[]{tableCode, fieldCode, pkValue}, null));
    }

    /**
     * 删除条件下附件的文件与记录；条件为空时不删除
     */
    @Override
    public void doRemoveDocuments4Sql(String whereSql, String beanTableCode) {
        if (StringUtil.isEmpty(whereSql) || whereSql.trim().isEmpty()) {
            return;
        }
        removeDocuments(serviceTemplate.selectList(DOC_TABLE, whereSql));
    }

    /**
     * 登记文件为附件：文件不在 filePath 时先复制过去。有字段编码时为业务字段附件(BEAN)，否则为其它附件(OTHER)
     */
    @Override
    public void saveDocFile(File file, String filePath, String fileName, String contentType, String jeFileType,
                            String funcCode, String tableCode, String pkValue, String fieldCode) {
        // Unlike the upload paths, this inserts the record at once through register.
        register(file, filePath, fileName, contentType, jeFileType, StringUtil.isEmpty(fieldCode) ? TYPE_OTHER : TYPE_BEAN,
                funcCode, tableCode, fieldCode, pkValue);
    }

    /**
     * 登记 filePath 处的文件为地址为 address 的附件(两者不同时复制到 address)
     */
    @Override
    public void doSaveDcoument(String filePath, String jeFileType, String funcCode, String tableCode, String fieldCode,
                               String pkValue, String fileName, String address) {
        // The source is resolved from filePath in the given file type's storage and saved to
        // address in that same storage; the content type is left to name-based guessing.
        register(jeFileManager.readFile(filePath, jeFileType), address, fileName, null, jeFileType,
                StringUtil.isEmpty(fieldCode) ? TYPE_OTHER : TYPE_BEAN, funcCode, tableCode, fieldCode, pkValue);
    }

    @Override
    public void doSaveDcoument(File file, String funcCode, String tableCode, String fieldCode, String pkValue,
                               String fileName, String address, String jeFileType, String docType) {
        // docType is stored as given, so the caller picks BEAN, OTHER or another type directly.
        register(file, address, fileName, null, jeFileType, docType, funcCode, tableCode, fieldCode, pkValue);
    }

    /**
     * 字段值 "文件名*地址"(多个用逗号分隔)中的每个文件复制为目标数据的附件，返回目标字段值
     */
    @Override
    public String doCopyDocument(DynaBean dynaBean, String fieldCode, String targetFuncCode, String targetTableCode,
                                 String targetFieldCode, String targetPkValue) {
        String value = dynaBean.getStr(fieldCode);
        List<String> values = new ArrayList<String>();
        for (String item : value.split(",")) {
            if (StringUtil.isEmpty(item.trim())) {
                continue;
            }
            int star = item.indexOf('*');
            // An entry without a star is taken as a bare address and named after its last path
            // segment.
            String path = star < 0 ? item.trim() : item.substring(star + 1).trim();
            String name = star < 0 ? path.substring(path.lastIndexOf('/') + 1) : item.substring(0, star).trim();
            String newPath = copyAttachment(name, path, targetFuncCode, targetTableCode, targetFieldCode, targetPkValue);
            values.add(name + "*" + newPath);
        }
        return StringUtil.buildSplitString(values.toArray(new String[0]), ",");
    }

    /**
     * 多附件字段值(JSON 数组，每项 {name, path})中的每个文件复制为目标数据的附件，返回换了 path 的 JSON 数组
     */
    @Override
    public String doCopyBatchDocument(DynaBean dynaBean, String fieldCode, String targetFuncCode, String targetTableCode,
                                      String targetFieldCode, String targetPkValue) {
        String value = dynaBean.getStr(fieldCode);
        // A blank value returns an empty string rather than "[]".
        if (StringUtil.isEmpty(value.trim())) {
            return "";
        }
        JSONArray files = JSONArray.fromObject(value);
        JSONArray result = new JSONArray();
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = JSONObject.fromObject(files.getJSONObject(i));
            String path = file.getString("path");
            // Without a name key the file name is the last segment of path.
            String name = file.containsKey("name") ? file.getString("name") : path.substring(path.lastIndexOf('/') + 1);
            // Only path is replaced; other keys, such as name, are carried into the result
            // unchanged.
            file.put("path", copyAttachment(name, path, targetFuncCode, targetTableCode, targetFieldCode, targetPkValue));
            result.add(file);
        }
        return result.toString();
    }

    /**
     * 检查条件下的附件：业务数据是否存在、文件是否存在；结果记在 DOCUMENT_CHECKTIME、DOCUMENT_CHECKSTATUS(1 无问题、0 有问题)、
     * DOCUMENT_CHECKINFO
     */
    @Override
    public void doCheckDoc(String whereSql) {
        // One timestamp for the whole run, so every record checked in one call shows the same
        // check time.
        String now = DateUtils.formatDateTime(new Date());
        for (DynaBean doc : serviceTemplate.selectList(DOC_TABLE, whereSql == null ? "" : whereSql)) {
            List<String> problems = new ArrayList<String>();
            if (!hasBusinessData(doc)) {
                problems.add("业务数据不存在");
            }
            if (!jeFileManager.existsFile(doc)) {
                problems.add("文件不存在");
            }
            // Updates through a fresh bean holding only the key and check columns, so the record's
            // other columns are not written back.
            DynaBean check = new DynaBean(DOC_TABLE, false);
            check.set(DynaBean.KEY_PK_CODE, DOC_PK);
            check.set(DOC_PK, doc.getStr(DOC_PK));
            check.set("DOCUMENT_CHECKTIME", now);
            check.set("DOCUMENT_CHECKSTATUS", problems.isEmpty() ? "1" : "0");
            // Problems are joined with a full-width comma: with both, the info reads 业务数据不存在，文件不存在
            // and the status is 0; with none, the status is 1.
            check.set("DOCUMENT_CHECKINFO", StringUtil.buildSplitString(problems.toArray(new String[0]), "，"));
            serviceTemplate.update(check);
        }
    }

    /**
     * 删除业务数据已不存在的附件(文件与记录)；不关联业务数据的附件不动
     */
    @Override
    public void doClearNoDataDoc(String whereSql) {
        // Collects matches first and removes them after the loop, so the rows go in a single
        // deleteByIds call.
        List<DynaBean> noData = new ArrayList<DynaBean>();
        for (DynaBean doc : serviceTemplate.selectList(DOC_TABLE, whereSql == null ? "" : whereSql)) {
            if (!hasBusinessData(doc)) {
                noData.add(doc);
            }
        }
        removeDocuments(noData);
    }

    /**
     * 删除文件已不存在的附件记录
     */
    @Override
    public void doClearNoExistDoc(String whereSql) {
        List<DynaBean> noFile = new ArrayList<DynaBean>();
        for (DynaBean doc : serviceTemplate.selectList(DOC_TABLE, whereSql == null ? "" : whereSql)) {
            if (!jeFileManager.existsFile(doc)) {
                noFile.add(doc);
            }
        }
        // Only rows are deleted, because the files are already missing.
        deleteRows(noFile);
    }

    /**
     * 删除已禁用(SY_STATUS='0')的附件(文件与记录)
     */
    @Override
    public void doClearDisableDoc(String whereSql) {
        // The status condition is appended after the caller's, so a null condition clears every
        // disabled record.
        removeDocuments(serviceTemplate.selectList(DOC_TABLE, (whereSql == null ? "" : whereSql) + " AND SY_STATUS='0'"));
    }

    /**
     * 文件在本地存在的附件：按本地文件重新记录大小、类型信息，存储方式记为本地存储
     */
    @Override
    public void doSaveDiskDoc(String whereSql) {
        for (DynaBean doc : serviceTemplate.selectList(DOC_TABLE, whereSql == null ? "" : whereSql)) {
            // Records whose file cannot be found are left unchanged.
            if (!jeFileManager.existsFile(doc)) {
                continue;
            }
            File file = jeFileManager.readFile(doc.getStr("DOCUMENT_ADDRESS"), doc.getStr("DOCUMENT_BUSTYPE", JEFileType.PROJECT));
            // Size is re-read from disk and the save type reset to local storage before icon data
            // is rebuilt.
            doc.set("DOCUMENT_DOCSIZE", file.length());
            doc.set("DOCUMENT_SAVETYPE", JEFileSaveType.DEFAULT);
            buildIconCls(doc);
            // updateDoc also refreshes modify info and drops the cached copies under key and
            // address.
            updateDoc(doc);
        }
    }

    @Override
    public String[] buildFileNamesArr(List<MultipartFile> files) {
        // A null list gives an empty array; each name is stripped of any client path, and a null
        // name becomes an empty string.
        if (files == null) {
            return new String[0];
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cleanName(files.get(i).getOriginalFilename());
        }
        return names;
    }

    @Override
    public String[] buildFileContentTypeArr(List<MultipartFile> files) {
        if (files == null) {
            return new String[0];
        }
        String[] types = new String[files.size()];
        for (int i = 0; i < types.length; i++) {
            // Uses the part's content type when set, otherwise a guess from the name, otherwise
            // application/octet-stream.
            types[i] = contentType(files.get(i).getOriginalFilename(), files.get(i).getContentType());
        }
        return types;
    }

    /**
     * 复制文件到文档库目录，文件信息写入文档(JE_SYS_DOCUMENTATION)；名称没有文件的后缀时补上
     */
    @Override
    public void saveDocumention(File file, String fileName, DynaBean dynaBean, String contentType) {
        String name = nameWithSuffix(fileName, file);
        // The stored file is named by UUID with the name's suffix, while the possibly extended
        // display name goes to the bean.
        String path = documentationFolder() + "/" + JEUUID.uuid() + suffixPart(name);
        jeFileManager.saveFile(file, path, JEFileType.PROJECT);
        // The bean is filled but not saved here.
        fillDocumentation(dynaBean, path, name, contentType);
    }

    /**
     * 复制文件到上传目录，文件信息写入文件夹文件(JE_SYS_FILE)
     *
     * @param type 文件名称
     */
    @Override
    public void saveDocumentionFile(File file, String type, DynaBean dynaBean, String contentType) {
        String name = nameWithSuffix(type, file);
        // Uses the general upload folder with JE_SYS_FILE as the function code, not the
        // documentation folder.
        String path = getFolderPath("JE_SYS_FILE", "", null) + "/" + JEUUID.uuid() + suffixPart(name);
        jeFileManager.saveFile(file, path, JEFileType.PROJECT);
        // Writes FILE_-prefixed columns with FILE_NAME as the name column; unlike
        // fillDocumentation, no size is recorded.
        fillFile(dynaBean, "FILE_", "FILE_NAME", path, name, contentType);
    }

    @Override
    public void saveDocumentionMultipart(MultipartFile file, String fileName, DynaBean dynaBean, String contentType) {
        // An empty fileName falls back to the upload's original name without client path; unlike
        // saveDocumention, no suffix is appended.
        String name = StringUtil.isEmpty(fileName) ? cleanName(file.getOriginalFilename()) : fileName;
        String path = documentationFolder() + "/" + JEUUID.uuid() + suffixPart(name);
        writeMultipart(file, path);
        // An empty content type falls back to the part's own, then to name-based guessing in
        // fillFile.
        fillDocumentation(dynaBean, path, name, StringUtil.isEmpty(contentType) ? file.getContentType() : contentType);
    }

    /**
     * Same steps as saveDocumentionMultipart, but the file goes under the JE_SYS_FILE upload
     * folder and into FILE_ columns.
     */
    @Override
    public void saveDocumentionMultipartFile(MultipartFile file, String fileName, DynaBean dynaBean, String contentType) {
        String name = StringUtil.isEmpty(fileName) ? cleanName(file.getOriginalFilename()) : fileName;
        String path = getFolderPath("JE_SYS_FILE", "", null) + "/" + JEUUID.uuid() + suffixPart(name);
        writeMultipart(file, path);
        fillFile(dynaBean, "FILE_", "FILE_NAME", path, name, StringUtil.isEmpty(contentType) ? file.getContentType() : contentType);
    }

    /**
     * 复制文档 file 的文件到文档库目录，新文件信息写入 newFile
     */
    @Override
    public void copyDocumention(DynaBean file, DynaBean newFile) {
        String source = file.getStr("DOCUMENTATION_ADDRESS");
        // The name falls back to the last segment of the source address.
        String name = file.getStr("DOCUMENTATION_TEXT", source.substring(source.lastIndexOf('/') + 1));
        // The new file's suffix comes from the source address, not from the name.
        String path = documentationFolder() + "/" + JEUUID.uuid() + suffixPart(source);
        // Reads the source with its recorded file type and save type and writes the copy as a
        // local project file.
        jeFileManager.copyFile(source, file.getStr("DOCUMENTATION_BUSTYPE", JEFileType.PROJECT), file.getStr("DOCUMENTATION_SAVETYPE"),
                path, JEFileType.PROJECT);
        fillDocumentation(newFile, path, name, file.getStr("DOCUMENTATION_FORMAT"));
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * 构建(未插入的)附件记录
     */
    private DynaBean buildDocument(File file, String path, String name, String contentType, String jeFileType, String docType,
                                   String funcCode, String tableCode, String fieldCode, String pkValue, EndUser user) {
        // Builds the whole record in memory with a fresh UUID key, which insertDoc keeps because
        // the key is already set.
        DynaBean doc = new DynaBean(DOC_TABLE, false);
        doc.set(DynaBean.KEY_PK_CODE, DOC_PK);
        doc.set(DOC_PK, JEUUID.uuid());
        doc.set("DOCUMENT_DOCNAME", name);
        doc.set("DOCUMENT_ADDRESS", path);
        // Size comes from the File passed in, so callers pass the saved copy rather than the
        // source.
        doc.set("DOCUMENT_DOCSIZE", file.length());
        doc.set("DOCUMENT_FORMAT", contentType(name, contentType));
        doc.set("DOCUMENT_FILETYPE", jeFileManager.getFileTypeSuffix(name).toLowerCase());
        doc.set("DOCUMENT_TYPE", docType);
        doc.set("DOCUMENT_BUSTYPE", StringUtil.getDefaultValue(jeFileType, JEFileType.PROJECT));
        doc.set("DOCUMENT_SAVETYPE", JEFileSaveType.DEFAULT);
        // Null codes become empty strings, so hasBusinessData treats records without a table or
        // key as unlinked.
        doc.set("DOCUMENT_FUNCCODE", StringUtil.getDefaultValue(funcCode, ""));
        doc.set("DOCUMENT_TABLECODE", StringUtil.getDefaultValue(tableCode, ""));
        doc.set("DOCUMENT_FIELDCODE", StringUtil.getDefaultValue(fieldCode, ""));
        doc.set("DOCUMENT_PKVALUE", StringUtil.getDefaultValue(pkValue, ""));
        doc.set("SY_STATUS", "1");
        // Icon data is built here, so insertDoc skips rebuilding it whenever a type name was set.
        buildIconCls(doc);
        // A given user fills the creator fields; otherwise the service template's own creator
        // lookup is used.
        if (user != null) {
            serviceTemplate.buildModelCreateInfo(doc, user);
        } else {
            serviceTemplate.buildModelCreateInfo(doc);
        }
        return doc;
    }

    /**
     * 登记文件为附件并插入记录
     */
    private DynaBean register(File file, String address, String fileName, String contentType, String jeFileType, String docType,
                              String funcCode, String tableCode, String fieldCode, String pkValue) {
        // Fails with a not-found error when file is null or not a regular file, before anything is
        // saved.
        if (file == null || !file.isFile()) {
            throw new PlatformException("文件[" + address + "]未找到!", PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR);
        }
        String type = StringUtil.getDefaultValue(jeFileType, JEFileType.PROJECT);
        // The file is saved to address first and the record built from the file at address, so the
        // size is the saved copy's.
        jeFileManager.saveFile(file, address, type);
        // The display name falls back to the source File's own name.
        String name = StringUtil.isEmpty(fileName) ? file.getName() : fileName;
        return insertDoc(buildDocument(jeFileManager.readFile(address, type), address, name, contentType, type, docType,
                funcCode, tableCode, fieldCode, pkValue, null));
    }

    /**
     * 复制附件文件到目标功能的上传目录并插入目标的附件记录，返回新地址
     */
    private String copyAttachment(String name, String path, String targetFuncCode, String targetTableCode,
                                  String targetFieldCode, String targetPkValue) {
        // The source record supplies the file type, save type and content type; without one, the
        // file is read as a local project file and its type is guessed from the name.
        DynaBean source = getDocInfo(path, "");
        String sourceType = source == null ? JEFileType.PROJECT : source.getStr("DOCUMENT_BUSTYPE", JEFileType.PROJECT);
        // New files go to the target function and field's dated folder, for example
        // <upload>/TARGET/FIELD/<date>/<uuid>.pdf.
        String newPath = getFolderPath(targetFuncCode, targetFieldCode, null)
                + "/" + JEUUID.uuid() + suffixPart(name);
        jeFileManager.copyFile(path, sourceType, source == null ? JEFileSaveType.DEFAULT : source.getStr("DOCUMENT_SAVETYPE"),
                newPath, JEFileType.PROJECT);
        // In this method copies are always recorded as BEAN project files for the target table,
        // field and key.
        insertDoc(buildDocument(jeFileManager.readFile(newPath, JEFileType.PROJECT), newPath, name,
                source == null ? null : source.getStr("DOCUMENT_FORMAT"), JEFileType.PROJECT, TYPE_BEAN,
                targetFuncCode, targetTableCode, targetFieldCode, targetPkValue, null));
        return newPath;
    }

    /** 删除附件的文件与记录 */
    private void removeDocuments(List<DynaBean> docs) {
        // Files are deleted before rows; if a file deletion throws, no rows are deleted.
        for (DynaBean doc : docs) {
            jeFileManager.deleteFile(doc);
        }
        deleteRows(docs);
    }

    /** 删除附件记录并移除缓存 */
    private void deleteRows(List<DynaBean> docs) {
        // An empty list returns early, so deleteByIds is never called with an empty ID string.
        if (docs.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<String>();
        for (DynaBean doc : docs) {
            // Drops each record's cache entries so lookups by key or address cannot return deleted
            // rows.
            uncache(doc);
            ids.add(doc.getStr(DOC_PK));
        }
        // Deletes all rows in one call with a comma-joined list of keys.
        serviceTemplate.deleteByIds(StringUtil.buildSplitString(ids.toArray(new String[0]), ","), DOC_TABLE, DOC_PK);
    }

    /**
     * 附件关联的业务数据是否存在；不关联业务数据(表编码或主键为空)的算存在
     */
    private boolean hasBusinessData(DynaBean doc) {
        String tableCode = doc.getStr("DOCUMENT_TABLECODE");
        String pkValue = doc.getStr("DOCUMENT_PKVALUE");
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(pkValue)) {
            return true;
        }
        // Table codes with characters other than letters, digits and underscore count as missing,
        // and such a code is never used in a query.
        if (!tableCode.matches("[A-Za-z0-9_]+")) {
            return false;
        }
        // The table must be known to the platform's resource table metadata; an unknown table
        // counts as missing.
        DynaBean table = BeanUtils.getInstance().getResourceTable(tableCode);
        if (table == null) {
            return false;
        }
        String pkCode = BeanUtils.getInstance().getPKeyFieldNames(table);
        // Counts rows whose key column equals the stored key; a record pointing at table ORDERS
        // with key 42 counts as present only if that row exists.
        return serviceTemplate.selectCount(tableCode, " AND " + pkCode + "=?", new Object[]{pkValue}) > 0;
    }

    private void fillDocumentation(DynaBean bean, String path, String name, String contentType) {
        // Writes DOCUMENTATION_ columns with DOCUMENTATION_TEXT as the name column, then adds the
        // size and, only when unset, the type FILE.
        File file = fillFile(bean, "DOCUMENTATION_", "DOCUMENTATION_TEXT", path, name, contentType);
        bean.set("DOCUMENTATION_SIZE", file.length());
        if (StringUtil.isEmpty(bean.getStr("DOCUMENTATION_TYPE"))) {
            bean.set("DOCUMENTATION_TYPE", "FILE");
        }
    }

    /**
     * 文件信息写入 bean：名称写入 nameField，其余写入 prefix 加 ADDRESS、FILETYPE、FILETYPENAME、ICONCLS、THUMBNAILCLS、
     * FORMAT、BUSTYPE、SAVETYPE。返回文件
     */
    private File fillFile(DynaBean bean, String prefix, String nameField, String path, String name, String contentType) {
        // Reads the stored file back from the project area, so the file must already have been
        // saved at path.
        File file = jeFileManager.readFile(path, JEFileType.PROJECT);
        String suffix = jeFileManager.getFileTypeSuffix(name).toLowerCase();
        FileType type = jeFileManager.getFileType(suffix);
        bean.set(nameField, name);
        bean.set(prefix + "ADDRESS", path);
        bean.set(prefix + "FILETYPE", suffix);
        bean.set(prefix + "FILETYPENAME", type.getName());
        bean.set(prefix + "ICONCLS", type.getIconCls());
        // Called for every file here, unlike buildIconCls, which asks only for images.
        bean.set(prefix + "THUMBNAILCLS", jeFileManager.getImageInfo(path, file));
        bean.set(prefix + "FORMAT", contentType(name, contentType));
        // File type and save type are fixed to local project storage, the same storage every
        // caller of this method saves to.
        bean.set(prefix + "BUSTYPE", JEFileType.PROJECT);
        bean.set(prefix + "SAVETYPE", JEFileSaveType.DEFAULT);
        return file;
    }

    private void writeMultipart(MultipartFile file, String path) {
        try (InputStream in = file.getInputStream()) {
            // Streams the upload to the project location, creating missing folders;
            // try-with-resources closes the stream.
            FileUtils.copyInputStreamToFile(in, jeFileManager.readFile(path, JEFileType.PROJECT));
        } catch (IOException e) {
            throw new PlatformException("保存上传文件[" + file.getOriginalFilename() + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, e);
        }
    }

    private String documentationFolder() {
        // Uses struts.documentation.path, or /JE/data/documentation, as the base with
        // JE_SYS_DOCUMENTATION as the function folder, giving
        // <base>/JE_SYS_DOCUMENTATION/<yyyyMMdd>.
        return getFolderPath("JE_SYS_DOCUMENTATION", "", configVar("struts.documentation.path", DEFAULT_DOCUMENTATION_PATH));
    }

    /** 名称没有文件的后缀时补上 */
    private String nameWithSuffix(String fileName, File file) {
        String suffix = file == null ? "" : jeFileManager.getFileTypeSuffix(file.getName());
        // An empty name falls back to the file's own name.
        if (StringUtil.isEmpty(fileName)) {
            return file == null ? "" : file.getName();
        }
        // Compares ignoring case, so a name already ending in the suffix in any case is kept,
        // while a name without it gets a dot and the suffix appended.
        if (suffix.length() > 0 && !fileName.toLowerCase().endsWith("." + suffix.toLowerCase())) {
            return fileName + "." + suffix;
        }
        return fileName;
    }

    private void cache(DynaBean doc) {
        if (doc != null) {
            // Stores separate clones under key and address, so changing a bean handed to a caller
            // cannot change the cached copies.
            DocumentCacheManager.putCache(doc.getStr(DOC_PK), doc.clone());
            if (StringUtil.isNotEmpty(doc.getStr("DOCUMENT_ADDRESS"))) {
                DocumentCacheManager.putCache(doc.getStr("DOCUMENT_ADDRESS"), doc.clone());
            }
        }
    }

    /**
     * Removes entries for whichever of key and address the bean holds; a bean with neither changes
     * nothing.
     */
    private static void uncache(DynaBean doc) {
        if (StringUtil.isNotEmpty(doc.getStr(DOC_PK))) {
            DocumentCacheManager.removeCache(doc.getStr(DOC_PK));
        }
        if (StringUtil.isNotEmpty(doc.getStr("DOCUMENT_ADDRESS"))) {
            DocumentCacheManager.removeCache(doc.getStr("DOCUMENT_ADDRESS"));
        }
    }

    /** 文件的后缀部分(".后缀"，小写)；后缀不是 1~10 个字母数字时为空 */
    private String suffixPart(String name) {
        String suffix = jeFileManager.getFileTypeSuffix(name).toLowerCase();
        // A suffix PDF becomes .pdf; an empty suffix, one over 10 characters or one with other
        // characters gives an empty string, leaving the stored name as the bare UUID.
        return suffix.matches("[a-z0-9]{1,10}") ? "." + suffix : "";
    }

    /** 去掉浏览器带上的客户端路径 */
    private static String cleanName(String name) {
        if (name == null) {
            return "";
        }
        // Keeps the text after the last slash or backslash and trims it, so C:\docs\a.txt becomes
        // a.txt.
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
    }

    private static String segment(String code) {
        // Makes a code usable as a single folder name: characters other than letters, digits,
        // underscore and hyphen become underscores, so ../x becomes ___x.
        return code.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String contentType(String name, String contentType) {
        if (StringUtil.isNotEmpty(contentType)) {
            return contentType;
        }
        // URLConnection guesses from the file name's extension; when it finds no type,
        // application/octet-stream is used.
        String guessed = name == null ? null : URLConnection.guessContentTypeFromName(name);
        return guessed == null ? DEFAULT_CONTENT_TYPE : guessed;
    }

    private static String configVar(String name, String defaultValue) {
        // Empty or missing config values fall back to the given default.
        return StringUtil.getDefaultValue(WebUtils.getConfigVar(name), defaultValue);
    }

    private static String param(Map<String, Object> params, String name) {
        Object value = params == null ? null : params.get(name);
        // A missing map or key gives an empty string, so callers can split or test the value
        // without null checks.
        return value == null ? "" : value.toString();
    }

    private static DynaBean first(List<DynaBean> list) {
        // A null or empty query result gives null.
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
