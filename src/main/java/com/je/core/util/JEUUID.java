package com.je.core.util;

import java.util.UUID;

/**
 * 主键生成器：生成 32 位（不含分隔符）的 UUID 字符串
 */
public class JEUUID {

    /**
     * 生成一个 32 位的唯一标识
     *
     * @return 32 位小写十六进制字符串
     */
    public static String uuid() {
        // A random UUID has four hyphens; removing them leaves exactly 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
