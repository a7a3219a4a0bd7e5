/*
 * Rebuilds the suffix-to-type cache from the file type table. Rows arrive in sort order, and each
 * row's comma-separated code list is split into trimmed, lowercased suffixes. Each suffix that is
 * not cached yet gets a FileType built from that row's name and icon class.
 */
package com.je.document.service;

import com.je.cache.service.EhcacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.document.vo.FileType;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件类型(JE_SYS_FILETYPE)：每行的 FILETYPE_CODE 是逗号分隔的一组文件后缀，
 * 加载到缓存区 {@value #CACHE_NAME}，每个后缀(小写)一条 {@link FileType}。
 */
@Service("fileTypeManager")
public class FileTypeManagerImpl implements FileTypeManager {

    /** 文件类型缓存区：键为小写的文件后缀 */
    public static final String CACHE_NAME = "fileTypeCache";
    /** 文件类型表 */
    static final String TABLE_CODE = "JE_SYS_FILETYPE";
    /** 查询的列 */
    static final String QUERY_FIELDS = "FILETYPE_CODE,FILETYPE_NAME,FILETYPE_ICONCLS";
    /** 按排序取，同一后缀出现在多行时排在前面的为准 */
    static final String ORDER_SQL = " ORDER BY SY_ORDERINDEX ASC";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Override
    public void doLoadFileType() {
        // The cache is emptied first so that suffixes removed from the table do not survive a
        // reload.
        EhcacheManager.clearAllCache(CACHE_NAME);
        for (DynaBean row : serviceTemplate.selectList(TABLE_CODE, ORDER_SQL, QUERY_FIELDS)) {
            for (String code : row.getStr("FILETYPE_CODE").split(",")) {
                String key = code.trim().toLowerCase(Locale.ROOT);
                // The first row to claim a suffix keeps it, and the empty pieces that ",," or a
                // trailing comma produce are skipped. Example: "doc, DOCX" yields the keys doc and
                // docx.
                if (key.length() > 0 && EhcacheManager.getCacheValue(CACHE_NAME, key) == null) {
                    EhcacheManager.putCache(CACHE_NAME, key, new FileType(key, row.getStr("FILETYPE_NAME"), row.getStr("FILETYPE_ICONCLS")));
                }
            }
        }
    }
}
