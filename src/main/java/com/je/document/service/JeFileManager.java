/*
 * Declares file access on relative paths whose root is chosen by jeFileType, in three shapes:
 * plain path methods, overloads that add a jeFileSaveType, and overloads that take an attachment
 * record. It also declares lookups from a suffix to a FileType, read from the cache or from the
 * table, and helpers that build image thumbnails.
 */
package com.je.document.service;

import com.je.core.util.bean.DynaBean;
import com.je.document.vo.FileType;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * 文件存取：路径是相对路径(如 /JE/data/upload/...)，jeFileType(JEFileType)决定根目录，
 * jeFileSaveType(JEFileSaveType)决定存储方式。
 */
public interface JeFileManager {

    /**
     * Returns the resolved File, which need not exist.
     */
    File readFile(String path, String jeFileType);

    File readFile(String path, String jeFileType, String jeFileSaveType);

    /**
     * 读取文件流，文件不存在返回 null
     */
    InputStream readFileIo(String path, String jeFileType);

    InputStream readFileIo(String path, String jeFileType, String jeFileSaveType);

    /**
     * 读取文本，行之间用 lineSeparator 连接
     */
    String readTxt(String path, String encoding, String lineSeparator, String jeFileType);

    String readTxt(String path, String encoding, String lineSeparator, String jeFileType, String jeFileSaveType);

    /**
     * 探测文本文件编码
     */
    String readFileEncoding(String path, String jeFileType, String jeFileSaveType);

    /**
     * Also true when the path is a directory.
     */
    boolean existsFile(String path, String jeFileType);

    boolean existsFile(String path, String jeFileType, String jeFileSaveType);

    /**
     * 附件文件是否存在
     */
    boolean existsFile(DynaBean document);

    /**
     * 写文本文件(覆盖)，目录不存在时创建
     */
    void createFile(String path, String content, String encoding, String jeFileType);

    /**
     * Creates missing parent folders too; an existing folder is not an error.
     */
    void createFolder(String path, String jeFileType);

    /**
     * An empty path or a missing file is ignored.
     */
    void deleteFile(String path, String jeFileType);

    /**
     * 删除附件对应的文件
     */
    void deleteFile(DynaBean document);

    /**
     * Removes the folder with everything under it; the root itself is refused.
     */
    void deleteFolder(String path, String jeFileType);

    /**
     * 复制文件，返回目标文件的存储标识
     */
    String copyFile(String sourcePath, String sourceJeFileType, String sourceSaveType, String targetPath, String targetJeFileType);

    /**
     * 复制附件文件到目标路径
     */
    void copyFile(DynaBean document, String targetPath, String targetJeFileType);

    /**
     * Copies an absolute local file to the relative target path.
     */
    void saveFile(File file, String path, String jeFileType);

    /**
     * 保存 Base64 编码的内容为文件
     */
    void saveBase64File(String base64, String path, String jeFileType);

    /**
     * 下载网络文件保存到路径
     */
    void downloadFile(String url, String path, String jeFileType);

    /**
     * 压缩文件夹
     */
    void zip(String sourcePath, String sourceJeFileType, String sourceSaveType, String zipPath, String zipJeFileType);

    /**
     * 把一组附件压缩为一个 zip
     */
    void zipFiles(List<DynaBean> documents, String zipPath, String jeFileType);

    /**
     * Extracts into the target folder, overwriting files already there.
     */
    void unZip(String zipPath, String zipJeFileType, String zipSaveType, String targetPath, String targetJeFileType);

    /**
     * 取文件名的后缀(不含点)
     */
    String getFileTypeSuffix(String fileName);

    /**
     * Unknown suffixes get a generic type rather than null.
     */
    FileType getFileType(String fileType);

    /**
     * Same result as getFileType, but read from the table on each call.
     */
    FileType getFileTypeInfo(String fileType);

    /**
     * Decided by the path's suffix alone, not by the file's content.
     */
    boolean isImage(String filePath);

    /**
     * 图片缩略图信息
     */
    String getImageInfo(String filePath, InputStream inputStream);

    /**
     * Same as the stream form, but opens the File itself.
     */
    String getImageInfo(String filePath, File file);
}
