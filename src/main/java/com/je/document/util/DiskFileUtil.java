package com.je.document.util;

import com.je.core.constants.doc.JEFileType;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;

/**
 * 本地磁盘文件的根目录
 * <ul>
 * <li>PLATFORM(平台目录)：Web 应用根目录；</li>
 * <li>PROJECT(项目目录)：系统变量 {@value #PROJECT_PATH_VAR} 指定的目录，未设置时同平台目录；</li>
 * <li>JEJAVACLASS：类路径(WEB-INF/classes)；</li>
 * <li>存储方式 DEFAULT(本地默认存储)：平台目录。</li>
 * </ul>
 */
public class DiskFileUtil {

    /** 系统变量：项目文件的根目录(绝对路径) */
    public static final String PROJECT_PATH_VAR = "JE_SYS_DOCPATH";

    /**
     * 取得文件类型(JEFileType)或存储方式(JEFileSaveType)对应的磁盘根目录，不以 / 结尾
     *
     * @param type 文件类型或存储方式，为空时按平台目录
     */
    public static String getBasePath(String type) {
        if (JEFileType.JEJAVACLASS.equals(type)) {
            return JeFileUtil.absClassPath;
        }
        if (JEFileType.PROJECT.equals(type)) {
            String projectPath = null;
            try {
                projectPath = WebUtils.getSysVar(PROJECT_PATH_VAR);
            } catch (RuntimeException e) {
                // 系统变量尚未加载(启动早期)时按平台目录
            }
            if (StringUtil.isNotEmpty(projectPath)) {
                projectPath = projectPath.replace('\\', '/');
                while (projectPath.length() > 1 && projectPath.endsWith("/")) {
                    projectPath = projectPath.substring(0, projectPath.length() - 1);
                }
                return projectPath;
            }
        }
        return JeFileUtil.webrootAbsPath;
    }
}
