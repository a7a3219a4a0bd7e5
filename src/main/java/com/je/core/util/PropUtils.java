/*
 * Reads jdbc.properties from the classpath once, on the first getJdbc call, and serves every later
 * lookup from the cached Properties.
 */
package com.je.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下的属性文件
 */
public class PropUtils {

    /** 数据库连接配置文件 */
    private static final String JDBC_FILE = "jdbc.properties";

    private static volatile Properties jdbcProps;

    /**
     * 读取类路径下 jdbc.properties 中的配置项
     *
     * @param key 配置项，如 jdbc.dialect
     * @return 值，文件或配置项不存在时为 null
     */
    public static String getJdbc(String key) {
        // Double-checked lazy load: the volatile field lets readers skip the lock once loaded, and
        // the second null check under the lock keeps two first callers from loading twice.
        Properties props = jdbcProps;
        if (props == null) {
            synchronized (PropUtils.class) {
                if (jdbcProps == null) {
                    // A missing file is cached as empty Properties, so every later key returns
                    // null without another attempt to read it.
                    jdbcProps = load(JDBC_FILE);
                }
                props = jdbcProps;
            }
        }
        String value = props.getProperty(key);
        return value == null ? null : value.trim();
    }

    private static Properties load(String fileName) {
        Properties props = new Properties();
        // Uses the thread's context class loader first and falls back to this class's own loader
        // when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PropUtils.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(fileName);
        if (in == null) {
            return props;
        }
        try {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("读取配置文件" + fileName + "失败", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return props;
    }

}
