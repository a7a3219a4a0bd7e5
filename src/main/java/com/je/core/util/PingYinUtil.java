/*
 * Turns Chinese text into lowercase pinyin through hutool's PinyinUtil, as whole syllables or as
 * first letters, joined with no separator; callers reach it through the one shared instance.
 */
package com.je.core.util;

import cn.hutool.extra.pinyin.PinyinUtil;

/**
 * 汉字转拼音（hutool 的 PinyinUtil，拼音引擎为类路径上的 pinyin4j）
 */
public class PingYinUtil {

    private static final PingYinUtil INSTANCE = new PingYinUtil();

    private PingYinUtil() {
    }

    public static PingYinUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 全拼（小写，无分隔符），非汉字原样保留，如 “张三a” = “zhangsana”
     */
    public String getFullSpell(String chinese) {
        // Whitespace-only input also returns an empty string, since isEmpty trims first.
        if (StringUtil.isEmpty(chinese)) {
            return "";
        }
        return PinyinUtil.getPinyin(chinese, "");
    }

    /**
     * 每个汉字拼音的首字母（小写），非汉字原样保留，如 “张三” = “zs”
     */
    public String getFirstSpell(String chinese) {
        if (StringUtil.isEmpty(chinese)) {
            return "";
        }
        return PinyinUtil.getFirstLetter(chinese, "");
    }

}
