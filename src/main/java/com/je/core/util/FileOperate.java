/*
 * Local file helpers: create directories and text files, empty a directory tree, and read a file
 * as Base64. Create and read failures become IllegalStateException with the path in the message,
 * while deletion reports nothing. createFile calls createFolder to prepare the parent directory
 * first.
 */
package com.je.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Base64;

/**
 * 本地文件操作
 */
public class FileOperate {

    /**
     * 创建目录（含上级目录），已存在时不做处理
     *
     * @param folderPath 目录的绝对路径
     */
    public static void createFolder(String folderPath) {
        File folder = new File(folderPath);
        // An existing path is left alone, even if it is a regular file.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("创建目录[" + folderPath + "]失败");
        }
    }

    /**
     * 创建（覆盖）文本文件，上级目录不存在时创建
     *
     * @param filePath 文件的绝对路径
     * @param content  内容
     * @param encoding 编码
     */
    public static void createFile(String filePath, String content, String encoding) {
        File file = new File(filePath);
        // A bare file name has no parent, so no directory is made and the path resolves against
        // the working directory.
        if (file.getParentFile() != null) {
            createFolder(file.getParentFile().getAbsolutePath());
        }
        try {
            // Null content writes an empty file; an unknown encoding name makes Charset.forName
            // throw before anything is written.
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(Charset.forName(encoding)));
        } catch (IOException e) {
            throw new IllegalStateException("写入文件[" + filePath + "]失败", e);
        }
    }

    /**
     * 删除目录中的全部文件和子目录，目录本身保留
     *
     * @param folderPath 目录的绝对路径
     */
    public static void delAllFile(String folderPath) {
        File folder = new File(folderPath);
        File[] children = folder.listFiles();
        // listFiles returns null when the path is missing or not a directory, so there is nothing
        // to delete.
        if (children == null) {
            return;
        }
        for (File child : children) {
            delete(child);
        }
    }

    private static void delete(File file) {
        // Children go first because File.delete cannot remove a directory that still has entries;
        // its result is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * 读取文件内容并编码为 Base64 字符串
     *
     * @param filePath 文件的绝对路径
     */
    public static String encodeBase64File(String filePath) {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(filePath).toPath()));
        } catch (IOException e) {
            throw new IllegalStateException("读取文件[" + filePath + "]失败", e);
        }
    }

}
