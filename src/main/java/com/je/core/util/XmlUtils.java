/*
 * Reads and writes XML files with dom4j. Both methods wrap checked failures (DocumentException,
 * IOException) in an IllegalStateException that carries the path, so callers get an unchecked
 * exception instead of a null document or a silent failure.
 */
package com.je.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML 文件读写（dom4j）
 */
public class XmlUtils {

    /**
     * 读取 XML 文件
     *
     * @param path 文件的绝对路径
     */
    public static Document loadXMLFile(String path) {
        try {
            return new SAXReader().read(new File(path));
        } catch (DocumentException e) {
            throw new IllegalStateException("读取XML文件[" + path + "]失败", e);
        }
    }

    /**
     * 以缩进格式把 XML 文档写入文件，目录不存在时创建
     *
     * @param doc      文档
     * @param encoding 编码
     * @param path     文件的绝对路径
     */
    public static void saveFormatXMLDocumentToFile(Document doc, String encoding, String path) {
        File file = new File(path);
        // getParentFile is null for a bare name such as "a.xml", and directory creation is then
        // skipped; the result of mkdirs is not checked, so a failure surfaces as an IOException
        // from FileOutputStream.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding(encoding);
        try (OutputStream out = new FileOutputStream(file)) {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
            // Pushes the writer's buffered output into the stream before try-with-resources closes
            // it.
            writer.flush();
        } catch (IOException e) {
            throw new IllegalStateException("写入XML文件[" + path + "]失败", e);
        }
    }

}
