/*
 * Implements the file manager on local disk: every operation first turns a relative path and a
 * root type into a File through readFile, which hands both to DiskFileUtil.resolve, then works on
 * that File with java.nio, commons-io or java.util.zip. Save-type arguments are accepted to match
 * the interface but are never consulted. Overloads that take an attachment record read the path
 * from DOCUMENT_ADDRESS and the root type through docFileType. Most I/O failures surface as
 * PlatformException carrying a not-found, read, write or path error code. Type lookups read the
 * cache that FileTypeManager fills, loading it on first use, while getFileTypeInfo queries the
 * table directly.
 */
package com.je.document.service;

import com.je.cache.service.EhcacheManager;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.DiskFileUtil;
import com.je.document.util.JeFileUtil;
import com.je.document.vo.FileType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 本地磁盘上的文件存取。相对路径(/JE/data/...)按文件类型接在根目录之后(见 {@link DiskFileUtil})，
 * 离开根目录的路径被拒绝。本地磁盘是唯一的存储方式(JEFileSaveType.DEFAULT)，带存储方式的读取也在本地按路径读取；
 * 本地存储的文件除路径外没有另外的存储标识。
 */
@Service("jeFileManager")
public class JeFileManagerImpl implements JeFileManager {

    /** 缩略图的最大边长(像素) */
    private static final int THUMBNAIL_SIZE = 96;
    /** 按图片处理的文件后缀 */
    private static final Set<String> IMAGE_SUFFIXES = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"));
    /** 下载网络文件的连接、读取超时(毫秒) */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Used only by getFileType, to fill the type cache when it is found empty.
     */
    @Autowired
    private FileTypeManager fileTypeManager;
    /**
     * Used only by getFileTypeInfo for its direct table query.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Override
    public File readFile(String path, String jeFileType) {
        return DiskFileUtil.resolve(path, jeFileType);
    }

    @Override
    public File readFile(String path, String jeFileType, String jeFileSaveType) {
        return readFile(path, jeFileType);
    }

    @Override
    public InputStream readFileIo(String path, String jeFileType) {
        // This call does not go through DiskFileUtil.resolve here; resolving the path and handling
        // a missing file are left to JeFileUtil.
        return JeFileUtil.getInstance().readFileIo(path, jeFileType);
    }

    @Override
    public InputStream readFileIo(String path, String jeFileType, String jeFileSaveType) {
        return readFileIo(path, jeFileType);
    }

    @Override
    public String readTxt(String path, String encoding, String lineSeparator, String jeFileType) {
        // existing() rejects an empty path or a missing file before the whole file is read into
        // memory; a null or empty encoding falls back to UTF-8.
        byte[] bytes = readBytes(existing(path, jeFileType));
        Charset charset = Charset.forName(StringUtil.isEmpty(encoding) ? "UTF-8" : encoding);
        String text = new String(bytes, charset);
        // Decoding the UTF-8 bytes EF BB BF yields U+FEFF, so a UTF-8 BOM is dropped here instead
        // of leaking into the first line.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // Limit -1 keeps trailing empty strings, and CRLF is listed first so it counts as one
        // break, not two. Example: a CRLF b LF splits into "a", "b", "".
        String[] lines = text.split("\r\n|\n|\r", -1);
        int count = lines.length;
        // 文件末尾的换行不再带出一个空行
        if (count > 0 && lines[count - 1].isEmpty()) {
            count--;
        }
        // A null separator joins with LF. Tracing the example with <br>: count drops from 3 to 2
        // and the result is a<br>b. An empty file splits into one empty string, count becomes 0,
        // and the result is empty.
        return String.join(lineSeparator == null ? "\n" : lineSeparator, Arrays.asList(lines).subList(0, count));
    }

    @Override
    public String readTxt(String path, String encoding, String lineSeparator, String jeFileType, String jeFileSaveType) {
        return readTxt(path, encoding, lineSeparator, jeFileType);
    }

    /**
     * 按 BOM 判断，没有 BOM 时是合法 UTF-8 的为 UTF-8，否则为 GBK
     */
    @Override
    public String readFileEncoding(String path, String jeFileType, String jeFileSaveType) {
        // Reads the whole file; the save type plays no part.
        byte[] bytes = readBytes(existing(path, jeFileType));
        // BOMs are checked before the UTF-8 test because FE and FF bytes never occur in valid
        // UTF-8, so UTF-16 files would otherwise be reported as GBK.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        try {
            // The strict decoder throws on the first malformed sequence instead of substituting.
            // Pure ASCII and an empty file both decode and report UTF-8, and anything that fails
            // is assumed to be GBK without further checks.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    @Override
    public boolean existsFile(String path, String jeFileType) {
        // exists() is also true for a directory, unlike the attachment overload, which requires a
        // regular file.
        return readFile(path, jeFileType).exists();
    }

    @Override
    public boolean existsFile(String path, String jeFileType, String jeFileSaveType) {
        return existsFile(path, jeFileType);
    }

    @Override
    public boolean existsFile(DynaBean document) {
        // An empty address returns false without resolving any path.
        String address = document.getStr("DOCUMENT_ADDRESS");
        return StringUtil.isNotEmpty(address) && readFile(address, docFileType(document)).isFile();
    }

    @Override
    public void createFile(String path, String content, String encoding, String jeFileType) {
        File file = readFile(path, jeFileType);
        Charset charset = Charset.forName(StringUtil.isEmpty(encoding) ? "UTF-8" : encoding);
        try {
            // commons-io creates missing parent directories and overwrites an existing file; null
            // content writes an empty file.
            FileUtils.writeByteArrayToFile(file, (content == null ? "" : content).getBytes(charset));
        } catch (IOException e) {
            throw new PlatformException("写文件[" + path + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, e);
        }
    }

    @Override
    public void createFolder(String path, String jeFileType) {
        File folder = readFile(path, jeFileType);
        // An existing directory is a no-op; mkdirs fails when, for example, a regular file already
        // sits at that path.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new PlatformException("创建目录[" + path + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR);
        }
    }

    @Override
    public void deleteFile(String path, String jeFileType) {
        // An empty path means there is nothing to delete, so the method returns before resolving
        // it to the root.
        if (StringUtil.isEmpty(path)) {
            return;
        }
        File file = readFile(path, jeFileType);
        // A missing path or a directory is skipped silently; only a regular file that cannot be
        // removed raises an error.
        if (file.isFile() && !file.delete()) {
            throw new PlatformException("删除文件[" + path + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR);
        }
    }

    @Override
    public void deleteFile(DynaBean document) {
        deleteFile(document.getStr("DOCUMENT_ADDRESS"), docFileType(document));
    }

    @Override
    public void deleteFolder(String path, String jeFileType) {
        File folder = readFile(path, jeFileType);
        // The root is what an empty path resolves to, and File.equals compares the two path names.
        if (folder.equals(readFile("", jeFileType))) {
            throw new PlatformException("不能删除文件根目录", PlatformExceptionEnum.JE_DOC_FILE_PATH_ERROR);
        }
        try {
            // A directory is removed recursively, a plain file directly, and a missing path is
            // left alone.
            if (folder.isDirectory()) {
                FileUtils.deleteDirectory(folder);
            } else if (folder.isFile()) {
                Files.delete(folder.toPath());
            }
        } catch (IOException e) {
            throw new PlatformException("删除目录[" + path + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, e);
        }
    }

    /**
     * 复制文件或目录(目标的上级目录不存在时创建)。本地存储没有另外的存储标识，返回 null
     */
    @Override
    public String copyFile(String sourcePath, String sourceJeFileType, String sourceSaveType, String targetPath, String targetJeFileType) {
        // The source must exist, either as a file or as a directory; the target need not.
        File source = existing(sourcePath, sourceJeFileType);
        File target = readFile(targetPath, targetJeFileType);
        copy(source, target, targetPath);
        return null;
    }

    @Override
    public void copyFile(DynaBean document, String targetPath, String targetJeFileType) {
        // DOCUMENT_SAVETYPE is passed through, but the path-based overload does not use it.
        copyFile(document.getStr("DOCUMENT_ADDRESS"), docFileType(document), document.getStr("DOCUMENT_SAVETYPE"), targetPath, targetJeFileType);
    }

    @Override
    public void saveFile(File file, String path, String jeFileType) {
        // The source is an absolute File and is not resolved against a root; only the target path
        // is.
        if (file == null || !file.isFile()) {
            throw new PlatformException("文件[" + (file == null ? "" : file.getPath()) + "]未找到!", PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR);
        }
        copy(file, readFile(path, jeFileType), path);
    }

    /**
     * 内容可以带 "data:...;base64," 前缀
     */
    @Override
    public void saveBase64File(String base64, String path, String jeFileType) {
        String data = base64 == null ? "" : base64.trim();
        // Example: data:image/png;base64,AAAA keeps only AAAA; without a comma the text is decoded
        // as it stands.
        if (data.startsWith("data:") && data.indexOf(',') > 0) {
            data = data.substring(data.indexOf(',') + 1);
        }
        byte[] bytes;
        try {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so wrapped input decodes. A null or blank input decodes to zero bytes and
            // writes an empty file.
            bytes = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new PlatformException("文件内容不是Base64编码", PlatformExceptionEnum.JE_DOC_FILE_WRITEPARAM_ERROR, e);
        }
        try {
            FileUtils.writeByteArrayToFile(readFile(path, jeFileType), bytes);
        } catch (IOException e) {
            throw new PlatformException("写文件[" + path + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, e);
        }
    }

    /**
     * 只下载 http、https 地址
     */
    @Override
    public void downloadFile(String url, String path, String jeFileType) {
        // The target is resolved before any network access.
        File target = readFile(path, jeFileType);
        HttpURLConnection connection = null;
        try {
            // A malformed URL raises MalformedURLException, which is an IOException, and ends in
            // the read-error wrapper below.
            URL address = new URL(url);
            String protocol = address.getProtocol().toLowerCase(Locale.ROOT);
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new PlatformException("只能下载http(s)地址[" + url + "]", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR);
            }
            connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            // getResponseCode sends the request; any status from 400 up is reported as not found,
            // with the code in the message.
            if (connection.getResponseCode() >= 400) {
                throw new PlatformException("下载文件[" + url + "]失败，状态码" + connection.getResponseCode(), PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR);
            }
            try (InputStream in = connection.getInputStream()) {
                // Creates parent directories and overwrites an existing target.
                FileUtils.copyInputStreamToFile(in, target);
            }
        } catch (IOException e) {
            throw new PlatformException("下载文件[" + url + "]失败", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, e);
        } finally {
            if (connection != null) {
                // Runs after success or failure alike, once a connection has been opened.
                connection.disconnect();
            }
        }
    }

    /**
     * 压缩文件夹：条目为文件夹下的相对路径(不含文件夹本身的名称)；源为文件时压缩这一个文件
     */
    @Override
    public void zip(String sourcePath, String sourceJeFileType, String sourceSaveType, String zipPath, String zipJeFileType) {
        // A missing source fails with not-found, and an existing zip at the target is truncated by
        // newOutputStream.
        File source = existing(sourcePath, sourceJeFileType);
        File zipFile = readFile(zipPath, zipJeFileType);
        zipFile.getParentFile().mkdirs();
        // Entry names are taken relative to base. For a folder /a holding b/c.txt the entry is
        // b/c.txt; for a single file /a/x.txt it is x.txt.
        Path base = source.isDirectory() ? source.toPath() : source.toPath().getParent();
        // Closing the walk stream in the same try releases the directory handles that Files.walk
        // holds open.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()), StandardCharsets.UTF_8);
             Stream<Path> paths = source.isDirectory() ? Files.walk(source.toPath()) : Stream.of(source.toPath())) {
            // Sorting lists each directory before its contents, so folder entries come before
            // their files in the archive.
            for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
                // base itself would give an empty entry name. The zip being written may also lie
                // inside the walked folder, and including it would copy a file that is still being
                // written.
                if (p.equals(base) || p.equals(zipFile.toPath())) {
                    continue;
                }
                // Windows separators become the forward slashes that zip entry names use.
                String name = base.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    // The trailing slash marks a directory entry, which keeps empty folders in the
                    // archive.
                    out.putNextEntry(new ZipEntry(name + "/"));
                    out.closeEntry();
                } else {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(p, out);
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new PlatformException("压缩[" + sourcePath + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, e);
        }
    }

    /**
     * 条目名为附件名称(DOCUMENT_DOCNAME)，同名时加序号；文件不存在的附件跳过
     */
    @Override
    public void zipFiles(List<DynaBean> documents, String zipPath, String jeFileType) {
        File zipFile = readFile(zipPath, jeFileType);
        zipFile.getParentFile().mkdirs();
        // Shared across the loop so uniqueName sees every name already written.
        Set<String> names = new HashSet<String>();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()), StandardCharsets.UTF_8)) {
            for (DynaBean document : documents) {
                // Missing attachments and ones without an address are skipped instead of failing
                // the whole archive.
                if (!existsFile(document)) {
                    continue;
                }
                File file = readFile(document.getStr("DOCUMENT_ADDRESS"), docFileType(document));
                // DOCUMENT_DOCNAME is read with the stored file's name passed as the default.
                String name = uniqueName(document.getStr("DOCUMENT_DOCNAME", file.getName()), names);
                out.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new PlatformException("压缩附件失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, e);
        }
    }

    /**
     * 条目名按 UTF-8 读取，不是合法 UTF-8 时按 GBK；条目解压后离开目标目录时拒绝
     */
    @Override
    public void unZip(String zipPath, String zipJeFileType, String zipSaveType, String targetPath, String targetJeFileType) {
        // Extraction is tried with UTF-8 names first.
        File zip = existing(zipPath, zipJeFileType);
        Path target = readFile(targetPath, targetJeFileType).toPath();
        try {
            unZip(zip, target, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // ZipFile reports names that do not decode in the given charset as
            // IllegalArgumentException, so the archive is reopened with GBK. Entries that the
            // failed pass already wrote are overwritten when they are extracted again.
            unZip(zip, target, Charset.forName("GBK"));
        }
    }

    private void unZip(File zip, Path target, Charset charset) {
        try (ZipFile zipFile = new ZipFile(zip, charset)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize collapses .. segments, so an entry such as ../x lands outside target
                // and is refused; entries extracted before it stay on disk.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new PlatformException("压缩包条目[" + entry.getName() + "]超出了解压目录", PlatformExceptionEnum.JE_DOC_FILE_PATH_ERROR);
                }
                if (entry.isDirectory()) {
                    // Directory entries are created explicitly so empty folders survive; file
                    // entries get their parent folders from copyInputStreamToFile.
                    Files.createDirectories(out);
                } else {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, out.toFile());
                    }
                }
            }
        } catch (IOException e) {
            throw new PlatformException("解压[" + zip.getName() + "]失败", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, e);
        }
    }

    @Override
    public String getFileTypeSuffix(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return "";
        }
        // Both kinds of separator are stripped first, so a dot in a folder name is never taken as
        // the suffix. Examples: dir.v1/readme gives "", C:\x\y.PDF gives PDF with its case kept,
        // and a.tar.gz gives gz.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * 文件类型缓存(fileTypeCache)中的类型；缓存还没有加载时先加载
     */
    @Override
    public FileType getFileType(String fileType) {
        // Trimmed and lowercased to match the cache keys, so " DOCX" finds docx.
        String code = fileType == null ? "" : fileType.trim().toLowerCase(Locale.ROOT);
        FileType type = (FileType) EhcacheManager.getCacheValue(FileTypeManagerImpl.CACHE_NAME, code);
        // The cache is loaded only when it holds nothing at all; a miss in a filled cache falls
        // through to otherType without reloading.
        if (type == null && EhcacheManager.getAllCache(FileTypeManagerImpl.CACHE_NAME).isEmpty()) {
            fileTypeManager.doLoadFileType();
            type = (FileType) EhcacheManager.getCacheValue(FileTypeManagerImpl.CACHE_NAME, code);
        }
        return type == null ? otherType(code) : type;
    }

    /**
     * 直接从文件类型表(JE_SYS_FILETYPE)中取得类型
     */
    @Override
    public FileType getFileTypeInfo(String fileType) {
        String code = fileType == null ? "" : fileType.trim().toLowerCase(Locale.ROOT);
        // Queries the table on every call. Rows come in SY_ORDERINDEX order and the first matching
        // row wins, the same rule doLoadFileType applies.
        for (DynaBean row : serviceTemplate.selectList(FileTypeManagerImpl.TABLE_CODE, FileTypeManagerImpl.ORDER_SQL, FileTypeManagerImpl.QUERY_FIELDS)) {
            for (String c : row.getStr("FILETYPE_CODE").split(",")) {
                // An empty code never matches, so it ends in otherType.
                if (code.length() > 0 && code.equals(c.trim().toLowerCase(Locale.ROOT))) {
                    return new FileType(code, row.getStr("FILETYPE_NAME"), row.getStr("FILETYPE_ICONCLS"));
                }
            }
        }
        return otherType(code);
    }

    @Override
    public boolean isImage(String filePath) {
        // Case-insensitive, so A.JPG counts as an image; a null path has no suffix and does not.
        return IMAGE_SUFFIXES.contains(getFileTypeSuffix(filePath).toLowerCase(Locale.ROOT));
    }

    /**
     * 图片的缩略图(最大 96 像素)，为 img 标签(内容为 data URI)；不是图片或读不出时为 null。读完关闭流
     */
    @Override
    public String getImageInfo(String filePath, InputStream inputStream) {
        try {
            // Returns null when there is no stream or the suffix is not an image; the stream is
            // still closed in finally.
            if (inputStream == null || !isImage(filePath)) {
                return null;
            }
            // ImageIO.read returns null for formats that no installed reader handles.
            BufferedImage image = ImageIO.read(inputStream);
            if (image == null) {
                return null;
            }
            // Thumbnailator keeps the aspect ratio inside the 96-pixel box, so 400x200 becomes
            // 96x48.
            BufferedImage thumb = Thumbnails.of(image).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            // JPEG has no alpha channel, so the thumbnail is drawn onto an opaque RGB image filled
            // with white, and transparent areas end up white.
            BufferedImage rgb = new BufferedImage(thumb.getWidth(), thumb.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.drawImage(thumb, 0, 0, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", out);
            // width and height come from the thumbnail, so the tag shows it at its own size.
            return "<img src=\"data:image/jpeg;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
                    + "\" width=\"" + rgb.getWidth() + "\" height=\"" + rgb.getHeight() + "\"/>";
        } catch (IOException e) {
            return null;
        } finally {
            JeFileUtil.closeInputStream(inputStream);
        }
    }

    @Override
    public String getImageInfo(String filePath, File file) {
        // These checks run before the file is opened, so no stream is created for a rejected file;
        // the overload called below closes the stream it is given.
        if (file == null || !file.isFile() || !isImage(filePath)) {
            return null;
        }
        try {
            return getImageInfo(filePath, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            // Covers the file vanishing between the check and the open.
            return null;
        }
    }

    /** 附件的文件类型，没有记录时为项目文件 */
    private static String docFileType(DynaBean document) {
        return document.getStr("DOCUMENT_BUSTYPE", JEFileType.PROJECT);
    }

    /** 没有登记的文件类型 */
    private static FileType otherType(String code) {
        // Example: xyz gives the name XYZ文件 with the generic file icon; an empty code gives just
        // 文件.
        return new FileType(code, code.length() == 0 ? "文件" : code.toUpperCase(Locale.ROOT) + "文件", "jeicon jeicon-file");
    }

    /** 存在的文件或目录，不存在时抛出未找到 */
    private File existing(String path, String jeFileType) {
        File file = readFile(path, jeFileType);
        // An empty path counts as missing because it resolves to the root folder, which exists.
        if (StringUtil.isEmpty(path) || !file.exists()) {
            throw new PlatformException("文件[" + path + "]未找到!", PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR);
        }
        return file;
    }

    private static byte[] readBytes(File file) {
        try {
            // Loads the whole file into memory.
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new PlatformException("文件[" + file.getName() + "]读取异常!", PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR, e);
        }
    }

    private static void copy(File source, File target, String targetPath) {
        try {
            // Canonical paths catch the same file reached through different spellings, so copying
            // a file onto itself becomes a no-op.
            if (source.getCanonicalFile().equals(target.getCanonicalFile())) {
                return;
            }
            if (source.isDirectory()) {
                // copyDirectory merges the source's contents into target, creating it if needed
                // and overwriting files with the same name.
                FileUtils.copyDirectory(source, target);
            } else {
                FileUtils.copyFile(source, target);
            }
        } catch (IOException e) {
            throw new PlatformException("复制文件到[" + targetPath + "]失败", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, e);
        }
    }

    private static String uniqueName(String name, Set<String> names) {
        String result = name;
        int index = name.lastIndexOf('.');
        String base = index < 0 ? name : name.substring(0, index);
        String ext = index < 0 ? "" : name.substring(index);
        // add returns false on a clash, so the loop tries base(1)ext, base(2)ext and so on until a
        // name is new. Example: a.txt twice gives a.txt, then a(1).txt; readme twice gives readme,
        // then readme(1).
        for (int i = 1; !names.add(result); i++) {
            result = base + "(" + i + ")" + ext;
        }
        return result;
    }
}
