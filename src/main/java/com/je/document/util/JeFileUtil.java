/*
 * Works out two disk roots once, when the class loads: the storage root from the system property
 * or "data" under the working directory, and the class path from where this class was loaded.
 * Instance methods turn a relative path into a file under the root of a file type through
 * DiskFileUtil.resolve, which rejects paths that leave that root, and then test, read or overwrite
 * that file. getFilesTree walks a directory recursively into JSON tree nodes.
 * DiskFileUtil.getBasePath reads the static fields directly, and that first read runs the static
 * block, so the roots are set before any path is resolved.
 */
package com.je.document.util;

import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.WebUtils;
import com.je.dd.vo.DicInfoVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 平台文件工具：平台目录(文件存储根目录)、类路径目录，按文件类型(JEFileType)读写相对路径(如 /JE/data/config/...)的文件。
 * 相对路径都以各类型的根目录(DiskFileUtil.getBasePath)为基准。
 */
public class JeFileUtil {

    /**
     * 平台目录：文件存储根目录的绝对路径(不以 / 结尾)，/JE/data/... 等相对路径接在其后。
     * 由 JVM 系统属性 {@value DiskFileUtil#ROOT_PROPERTY} 指定，未设置时为工作目录下的 {@value DiskFileUtil#DEFAULT_ROOT}
     */
    public static String webrootAbsPath;
    /** 类路径(WEB-INF/classes)的绝对路径(不以 / 结尾) */
    public static String absClassPath;

    /** 附件下载时查询 JE_CORE_DOCUMENT 的字段 */
    public static final String queryFileFields = "JE_CORE_DOCUMENT_ID,DOCUMENT_DOCNAME,DOCUMENT_ADDRESS,DOCUMENT_BUSTYPE,DOCUMENT_SAVETYPE,DOCUMENT_FORMAT,DOCUMENT_DOCSIZE,DOCUMENT_PRIVATEKEY";
    /** 文档库下载时查询 JE_SYS_DOCUMENTATION 的字段 */
    public static final String queryDocFields = "JE_SYS_DOCUMENTATION_ID,DOCUMENTATION_TEXT,DOCUMENTATION_ADDRESS,DOCUMENTATION_BUSTYPE,DOCUMENTATION_SAVETYPE,DOCUMENTATION_FORMAT,DOCUMENTATION_DOWNTIME";
    /** 文件夹文件下载时查询 JE_SYS_FILE 的字段 */
    public static final String queryDocFileFields = "JE_SYS_FILE_ID,FILE_NAME,FILE_ADDRESS,FILE_BUSTYPE,FILE_SAVETYPE,FILE_FORMAT";

    /** 系统变量：文件存储方式(JEFileSaveType)，未设置时为 DEFAULT */
    public static final String SAVE_TYPE_VAR = "JE_SYS_FILESAVETYPE";

    /**
     * Created before the static block runs, which is harmless because the private constructor does
     * nothing.
     */
    private static final JeFileUtil INSTANCE = new JeFileUtil();

    static {
        absClassPath = trimEnd(findClassPath());
        // The property is read only here, at class load, so setting it later has no effect.
        String root = System.getProperty(DiskFileUtil.ROOT_PROPERTY);
        if (StringUtil.isEmpty(root)) {
            root = DiskFileUtil.DEFAULT_ROOT;
        }
        // Example with the working directory /opt/app: unset gives /opt/app/data, " ../store "
        // gives /opt/store, and "/srv/files/" gives /srv/files; backslashes become forward
        // slashes.
        webrootAbsPath = trimEnd(new File(root.trim()).getAbsoluteFile().toPath().normalize().toString().replace('\\', '/'));
    }

    private JeFileUtil() {
    }

    public static JeFileUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 取得文件(不检查是否存在)；离开根目录的路径被拒绝，见 {@link DiskFileUtil#resolve(String, String)}
     *
     * @param path       相对路径
     * @param jeFileType 文件类型
     */
    public File readFile(String path, String jeFileType) {
        // A null or empty path gives the type's root itself; a path that escapes the root throws
        // PlatformException.
        return DiskFileUtil.resolve(path, jeFileType);
    }

    public boolean existsFile(String path, String jeFileType) {
        // Also true for directories.
        return readFile(path, jeFileType).exists();
    }

    /**
     * 读取文件流，文件不存在时返回 null
     */
    public InputStream readFileIo(String path, String jeFileType) {
        File file = readFile(path, jeFileType);
        // Missing files and directories both give null; the catch covers a file that cannot be
        // opened after the check. The caller must close the returned stream, for example with
        // closeInputStream.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * 写文本文件(覆盖)，上级目录不存在时创建
     */
    public void createFile(String path, String content, String encoding, String jeFileType) {
        // Resolved outside the try, so a path error surfaces as PlatformException and is not
        // wrapped.
        File file = readFile(path, jeFileType);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is ignored; if it fails, Files.write throws, and that is
                // rethrown as UncheckedIOException.
                parent.mkdirs();
            }
            // An unknown encoding name throws an unchecked charset exception that is not wrapped.
            // Null content writes an empty file, and an existing file is truncated.
            Charset charset = Charset.forName(StringUtil.isEmpty(encoding) ? "UTF-8" : encoding);
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(charset));
        } catch (IOException e) {
            throw new UncheckedIOException("写文件[" + file.getPath() + "]失败", e);
        }
    }

    public static void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // 关闭失败不影响业务
            }
        }
    }

    public static void closeOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // 关闭失败不影响业务
            }
        }
    }

    /**
     * 当前的文件存储方式
     */
    public static String getFileSaveType() {
        String saveType = WebUtils.getSysVar(SAVE_TYPE_VAR);
        return StringUtil.isEmpty(saveType) ? JEFileSaveType.DEFAULT : saveType;
    }

    /**
     * 构建目录下全部文件的树：节点ID为去掉 replacePath 后的路径(以 / 分隔)，文件夹在前，同类按名称排序
     *
     * @param basePath    相对路径
     * @param jeFileType  文件类型
     * @param replacePath 从节点路径中去掉的前缀(一般为根目录)
     * @param dicInfoVo   字典信息(节点信息用字段编码，根节点ID加后缀)
     */
    public static JSONTreeNode getFilesTree(String basePath, String jeFileType, String replacePath, DicInfoVo dicInfoVo) {
        JSONTreeNode rootNode = TreeUtil.buildRootNode();
        // The suffix must be added before the children are built, because they take the root's
        // final id as their parent id.
        rootNode.setId(rootNode.getId() + dicInfoVo.getIdSuffix());
        rootNode.setNodeInfo(dicInfoVo.getFieldCode());
        File dir = getInstance().readFile(basePath, jeFileType);
        // Stripping works on absolute, forward-slash paths, because resolve returns absolute
        // files. Example: root /opt/app/data, basePath /JE/data/config, replacePath /opt/app/data;
        // the file /opt/app/data/JE/data/config/a.json gets the id /JE/data/config/a.json.
        String prefix = replacePath == null ? "" : replacePath.replace('\\', '/');
        rootNode.setChildren(buildFileNodes(dir, prefix, rootNode.getId(), dicInfoVo.getFieldCode()));
        return rootNode;
    }

    private static List<JSONTreeNode> buildFileNodes(File dir, String prefix, String parentId, String fieldCode) {
        List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, so a missing
        // basePath gives a root with no children.
        if (files == null) {
            return nodes;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Directories come first, then names in String.compareTo order, which is
                // case-sensitive: "B" sorts before "a".
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });
        for (File file : files) {
            String path = file.getPath().replace('\\', '/');
            // Only an exact string prefix is removed; otherwise the node keeps the full absolute
            // path.
            if (prefix.length() > 0 && path.startsWith(prefix)) {
                path = path.substring(prefix.length());
            }
            // A prefix ending in "/" leaves "JE/x", which becomes "/JE/x".
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            boolean isDir = file.isDirectory();
            // The stripped path is the node id, and child nodes of a directory get it as their
            // parent id.
            JSONTreeNode node = TreeUtil.buildTreeNode(path, file.getName(), path, fieldCode,
                    isDir ? "DIR" : "FILE", isDir ? "jeicon jeicon-folders" : "jeicon jeicon-file", parentId);
            node.setNodePath(path);
            if (isDir) {
                node.setChildren(buildFileNodes(file, prefix, path, fieldCode));
                // An empty or unreadable directory is marked as a leaf.
                node.setLeaf(node.getChildren() == null || node.getChildren().isEmpty());
            } else {
                node.setLeaf(true);
            }
            nodes.add(node);
        }
        return nodes;
    }

    private static String trimEnd(String path) {
        String p = path;
        // A lone "/" is kept, so a filesystem root is not reduced to an empty string.
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * 类路径根目录：本类所在的 classes 目录(WEB-INF/lib 下的 jar 对应 WEB-INF/classes)
     */
    private static String findClassPath() {
        try {
            // This is a directory when classes run unpacked, or the jar file when they are
            // packaged.
            URL location = JeFileUtil.class.getProtectionDomain().getCodeSource().getLocation();
            File file = Paths.get(location.toURI()).toFile();
            if (file.isDirectory()) {
                return file.getPath().replace('\\', '/');
            }
            // 打成 jar 放在 WEB-INF/lib 下时，类路径为同级的 WEB-INF/classes
            File lib = file.getParentFile();
            // Example: /app/WEB-INF/lib/core.jar maps to /app/WEB-INF/classes; the result is not
            // checked to exist.
            if (lib != null && "lib".equals(lib.getName()) && lib.getParentFile() != null
                    && "WEB-INF".equals(lib.getParentFile().getName())) {
                return new File(lib.getParentFile(), "classes").getPath().replace('\\', '/');
            }
            // Next fallback: the context class loader's root resource, used only when it is a
            // file: URL.
            URL root = Thread.currentThread().getContextClassLoader() == null ? null
                    : Thread.currentThread().getContextClassLoader().getResource("");
            if (root != null && "file".equals(root.getProtocol())) {
                return Paths.get(root.toURI()).toString().replace('\\', '/');
            }
            // Last fallback: the directory that holds the jar.
            return file.getParentFile().getPath().replace('\\', '/');
        } catch (URISyntaxException | RuntimeException e) {
            // A null code source, or a URI that Paths.get cannot map, ends here and falls back to
            // the working directory.
            return new File("").getAbsolutePath().replace('\\', '/');
        }
    }
}
