/*
 * Declares the attachment service: saving uploaded or existing files and recording them, looking
 * records up by address, key or condition, copying a field's attachments to other data, checking
 * and clearing records, and storing files for the documentation library. Upload handling is split
 * into processFileUpload, which walks a multipart request, and processUploadedFiles, which saves
 * files already given; in DocumentManagerImpl both add built but uninserted records to a list. The
 * insert, update and delete methods keep the cache used by the two single-record lookups in step.
 */
package com.je.document.service;

import com.je.core.base.MethodArgument;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartFile;

/**
 * 附件(JE_CORE_DOCUMENT)与文档(JE_SYS_DOCUMENTATION)的保存、查询、复制与清理
 * 附件地址保存在业务字段中，格式为 "文件名*地址"，多个用逗号分隔。
 */
public interface DocumentManager {

    /**
     * 处理上传请求中的文件：保存文件，构建附件信息放入 dynaBean 的 $DOC_INFO$
     *
     * @param type FUNC功能附件 / OTHER其他附件 / BEAN业务字段附件
     */
    void processFileUpload(HttpServletRequest request, Map<String, Object> params, DynaBean dynaBean, EndUser currentUser, String type);

    /**
     * 保存一组文件到目录，附件信息加入 documentInfo
     */
    void processUploadedFiles(String folderPath, String fileNamePrefix, DynaBean dynaBean, String fieldCode, String pkValue,
                              File[] files, String[] fileNames, String[] contentTypes, List<DynaBean> documentInfo,
                              String docType, String jeFileType, String funcCode, EndUser currentUser);

    /**
     * 按功能编码得到上传文件的保存目录
     */
    String getFolderPath(String funcCode, String fieldCode, String uploadPath);

    /**
     * 根据请求参数解析文件的真实地址、文件类型、存储类型、名称与内容类型，写回 param
     */
    void doBuildFileInfo(MethodArgument param);

    /**
     * 按地址取附件信息
     */
    DynaBean getDocInfo(String path, String beanTableCode);

    /**
     * 按主键取附件信息
     */
    DynaBean getDocInfoByPk(String pkValue, String beanTableCode);

    /**
     * Returns every record matching the condition; in DocumentManagerImpl a null condition adds no
     * filter.
     */
    List<DynaBean> getDocInfoList(String whereSql, String beanTableCode);

    /**
     * Same, reading only the listed columns; an empty column list falls back to all columns.
     */
    List<DynaBean> getDocInfoList(String whereSql, String beanTableCode, String queryFields);

    DynaBean insertDoc(DynaBean doc);

    /**
     * Drops cached copies under the old and the new address and key before updating, so later
     * lookups read the database.
     */
    DynaBean updateDoc(DynaBean doc);

    /**
     * Leaves the files in place; doRemoveDocuments4Sql deletes them as well.
     */
    void deleteDoc(String whereSql, String beanTableCode);

    /**
     * 按文件类型设置附件的类型名称、图标与缩略图
     */
    void buildIconCls(DynaBean document);

    /**
     * 删除业务数据某字段的全部附件(记录与文件)
     */
    void doRemoveDocuments(String tableCode, String fieldCode, String pkValue);

    /**
     * Counterpart of deleteDoc that deletes each file before the records.
     */
    void doRemoveDocuments4Sql(String whereSql, String beanTableCode);

    /**
     * 保存已存在的文件为附件
     */
    void saveDocFile(File file, String filePath, String fileName, String contentType, String jeFileType,
                     String funcCode, String tableCode, String pkValue, String fieldCode);

    /**
     * Registers the file read from filePath under address; without a field code it is recorded as
     * an OTHER attachment.
     */
    void doSaveDcoument(String filePath, String jeFileType, String funcCode, String tableCode, String fieldCode,
                        String pkValue, String fileName, String address);

    /**
     * Like the other overload, but the File is passed directly and the caller chooses the
     * attachment type.
     */
    void doSaveDcoument(File file, String funcCode, String tableCode, String fieldCode, String pkValue,
                        String fileName, String address, String jeFileType, String docType);

    /**
     * 复制源数据字段的附件到目标功能数据，返回目标字段值
     */
    String doCopyDocument(DynaBean dynaBean, String fieldCode, String targetFuncCode, String targetTableCode,
                          String targetFieldCode, String targetPkValue);

    /**
     * 复制源数据字段的多附件到目标功能数据，返回目标字段值
     */
    String doCopyBatchDocument(DynaBean dynaBean, String fieldCode, String targetFuncCode, String targetTableCode,
                               String targetFieldCode, String targetPkValue);

    /**
     * Writes check results onto each matching record and deletes nothing.
     */
    void doCheckDoc(String whereSql);

    void doClearNoDataDoc(String whereSql);

    /**
     * Deletes only the records whose file is gone, since there is no file left to delete.
     */
    void doClearNoExistDoc(String whereSql);

    void doClearDisableDoc(String whereSql);

    void doSaveDiskDoc(String whereSql);

    String[] buildFileNamesArr(List<MultipartFile> files);

    String[] buildFileContentTypeArr(List<MultipartFile> files);

    void saveDocumention(File file, String fileName, DynaBean dynaBean, String contentType);

    void saveDocumentionFile(File file, String type, DynaBean dynaBean, String contentType);

    void saveDocumentionMultipart(MultipartFile file, String fileName, DynaBean dynaBean, String contentType);

    void saveDocumentionMultipartFile(MultipartFile file, String fileName, DynaBean dynaBean, String contentType);

    /**
     * 复制文档文件
     */
    void copyDocumention(DynaBean file, DynaBean newFile);
}
