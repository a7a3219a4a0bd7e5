package com.je.core.util;

/**
 * 随机数工具类
 */
public class RandomUtil {

    /**
     * 生成 [min, max) 之间的随机整数
     */
    public static int randomInt(int min, int max) {
        // max is exclusive, so randomInt(1, 10) never returns 10.
        return cn.hutool.core.util.RandomUtil.randomInt(min, max);
    }

    /**
     * 生成指定长度的随机数字串
     */
    public static String randomNumbers(int length) {
        // Digits only, and the result may start with 0. Keep it as a string if the length matters.
        return cn.hutool.core.util.RandomUtil.randomNumbers(length);
    }

    /**
     * 从给定的字符中随机取字符，组成指定长度的字符串
     *
     * @param chars  可选字符
     * @param length 长度
     */
    public static String produceResultByCustom(String chars, int length) {
        // Characters are picked independently, so they may repeat.
        return cn.hutool.core.util.RandomUtil.randomString(chars, length);
    }

}
