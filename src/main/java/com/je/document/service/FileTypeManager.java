package com.je.document.service;

/**
 * 文件类型(JE_SYS_FILETYPE)
 */
public interface FileTypeManager {

    /**
     * 加载文件类型表到缓存
     */
    void doLoadFileType();
}
