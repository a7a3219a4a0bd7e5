/*
 * Chooses one of three fixed sets of SQL function spellings. It compares PCDaoTemplateImpl.DBNAME
 * with ORACLE and SQLSERVER, and falls back to the MySQL set for any other value, including null.
 * Each set is a stateless constant shared by all callers.
 */
package com.je.core.util;

import com.je.core.dao.PCDaoTemplateImpl;

/**
 * 按当前数据库类型（PCDaoTemplateImpl.DBNAME）给出 SQL 中使用的函数写法
 */
public class DBSqlUtils {

    /**
     * 各数据库的 SQL 函数写法
     */
    public interface PcDBMethodManager {

        /**
         * 截取字符串的函数名，用法：函数名(字段, 开始位置, 长度)
         */
        String getSubString();

        /**
         * 在 SQL 中生成 32 位主键的表达式
         */
        String getGenerateUUID();
    }

    private static final PcDBMethodManager MYSQL = new PcDBMethodManager() {
        @Override
        public String getSubString() {
            return "SUBSTRING";
        }

        @Override
        public String getGenerateUUID() {
            // Each UUID expression yields 32 hex characters. Here and for NEWID, the hyphens are
            // stripped from a 36-character UUID. Oracle's 16-byte GUID is hex-encoded and
            // lower-cased.
            return "REPLACE(UUID(),'-','')";
        }
    };

    private static final PcDBMethodManager ORACLE = new PcDBMethodManager() {
        @Override
        public String getSubString() {
            return "SUBSTR";
        }

        @Override
        public String getGenerateUUID() {
            return "LOWER(RAWTOHEX(SYS_GUID()))";
        }
    };

    private static final PcDBMethodManager SQLSERVER = new PcDBMethodManager() {
        @Override
        public String getSubString() {
            return "SUBSTRING";
        }

        @Override
        public String getGenerateUUID() {
            return "LOWER(REPLACE(NEWID(),'-',''))";
        }
    };

    /**
     * 当前数据库类型的函数写法
     */
    public static PcDBMethodManager getPcDBMethodManager() {
        // The comparison is exact and case-sensitive, so a value such as oracle selects the MySQL
        // set.
        if ("ORACLE".equals(PCDaoTemplateImpl.DBNAME)) {
            return ORACLE;
        } else if ("SQLSERVER".equals(PCDaoTemplateImpl.DBNAME)) {
            return SQLSERVER;
        }
        return MYSQL;
    }

}
