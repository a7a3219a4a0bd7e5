/*
 * Does decimal arithmetic through BigDecimal: add and round take numeric strings and return plain
 * decimal strings, while subtract, multiply and divide take doubles and turn the exact result back
 * into a double. The string methods share toDecimal, so null or blank input counts as zero.
 */
package com.je.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的浮点数运算（以 BigDecimal 计算，避免 double 的精度误差）
 */
public class MathExtend {

    /** 除法默认保留的小数位数 */
    private static final int DEFAULT_DIV_SCALE = 10;

    /**
     * 加法：两个数字字符串相加，空串按 0 计算
     */
    public static String add(String v1, String v2) {
        // toPlainString avoids exponent form, so add("1e3", "0") gives "1000"; non-numeric text
        // throws NumberFormatException.
        return toDecimal(v1).add(toDecimal(v2)).toPlainString();
    }

    /**
     * 减法
     */
    public static double subtract(double v1, double v2) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so subtract(0.3,
        // 0.1) is 0.2 rather than 0.19999999999999998.
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }

    /**
     * 乘法
     */
    public static double multiply(double v1, double v2) {
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
    }

    /**
     * 除法，保留 10 位小数（四舍五入）
     */
    public static double divide(double v1, double v2) {
        return divide(v1, v2, DEFAULT_DIV_SCALE);
    }

    /**
     * 除法，保留指定位数的小数（四舍五入）
     *
     * @param scale 小数位数
     */
    public static double divide(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("小数位数不能小于0");
        }
        // A zero divisor throws ArithmeticException; divide(2, 3, 2) rounds 0.666... up to 0.67.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 四舍五入到指定位数的小数
     *
     * @param v     数字字符串
     * @param scale 小数位数
     */
    public static String round(String v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("小数位数不能小于0");
        }
        return toDecimal(v).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal toDecimal(String v) {
        if (v == null || v.trim().length() == 0) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.trim());
    }

}
