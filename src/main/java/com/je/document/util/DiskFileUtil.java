package com.je.document.util;

import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 本地磁盘文件的根目录。
 * <p>
 * 平台的文件都放在一个存储根目录下：JVM 系统属性 {@value #ROOT_PROPERTY} 指定(相对路径按工作目录解析)，
 * 未设置时为工作目录下的 {@value #DEFAULT_ROOT} 目录。代码使用的相对路径(/JE/data/upload/...、/JE/data/config/... 等)
 * 不变，接在根目录之后。
 * <ul>
 * <li>PLATFORM(平台目录)、PROJECT(项目目录)与存储方式 DEFAULT(本地默认存储)：存储根目录
 * (即 {@link JeFileUtil#webrootAbsPath})；</li>
 * <li>JEJAVACLASS：类路径(WEB-INF/classes)。</li>
 * </ul>
 */
public class DiskFileUtil {

    /** JVM 系统属性：文件存储根目录 */
    public static final String ROOT_PROPERTY = "je.file.root";
    /** 未设置 {@value #ROOT_PROPERTY} 时的存储根目录(相对工作目录) */
    public static final String DEFAULT_ROOT = "data";

    /**
     * 取得文件类型(JEFileType)或存储方式(JEFileSaveType)对应的磁盘根目录，不以 / 结尾
     *
     * @param type 文件类型或存储方式，为空时按平台目录
     */
    public static String getBasePath(String type) {
        // Only JEJAVACLASS maps to the class path. Any other value, including null, uses the
        // storage root.
        if (JEFileType.JEJAVACLASS.equals(type)) {
            return JeFileUtil.absClassPath;
        }
        return JeFileUtil.webrootAbsPath;
    }

    /**
     * 取得相对路径在文件类型根目录下的文件(不检查是否存在)。
     * 路径以 / 或 \ 分隔，开头的 / 可有可无；解析后离开根目录的路径(如含 "../")被拒绝。
     *
     * @param path 相对路径，为空时为根目录本身
     * @param type 文件类型或存储方式
     * @throws PlatformException 路径离开了根目录或不是合法路径
     */
    public static File resolve(String path, String type) {
        // Both sides are made absolute and normalized first, so the startsWith check below
        // compares like with like.
        Path base = Paths.get(getBasePath(type)).toAbsolutePath().normalize();
        String relative = path == null ? "" : path.replace('\\', '/');
        // Leading slashes are dropped because Path.resolve on an absolute path returns that path
        // and ignores base. For example, "/JE/data/x" becomes "JE/data/x".
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        Path target;
        try {
            target = base.resolve(relative).normalize();
        } catch (InvalidPathException e) {
            throw new PlatformException("文件路径[" + path + "]不合法", PlatformExceptionEnum.JE_DOC_FILE_PATH_ERROR, e);
        }
        // Path.startsWith compares whole name elements, so a base of "/srv/data" does not accept
        // "/srv/data2/x". "a/../../etc" normalizes to outside the base and is rejected. An empty
        // path yields the base itself.
        if (!target.startsWith(base)) {
            throw new PlatformException("文件路径[" + path + "]超出了文件目录", PlatformExceptionEnum.JE_DOC_FILE_PATH_ERROR);
        }
        return target.toFile();
    }
}
