/*
 * Static date helpers built on Calendar and SimpleDateFormat in the default time zone. They cover
 * formatting, tolerant parsing, calendar field access, day differences, week lists, collision-free
 * time stamps and readable durations. A formatter is created on each call, so none is shared
 * between threads. The only shared state is LAST_UNIQUE_TIME, which getUniqueTime updates
 * atomically.
 */
package com.je.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 日期工具类
 */
public class DateUtils {

    /** 日期格式 */
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    /** 日期时间格式 */
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /** 时间格式 */
    private static final String TIME_PATTERN = "HH:mm:ss";

    /** 尝试解析的格式，从长到短 */
    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", DATETIME_PATTERN, "yyyy-MM-dd HH:mm", DATE_PATTERN, "yyyy-MM", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"
    };

    /**
     * The last millisecond value handed out by getUniqueTime. It only grows, which keeps the
     * stamps distinct within this JVM.
     */
    private static final AtomicLong LAST_UNIQUE_TIME = new AtomicLong();

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 当前时间
     */
    public static Date getNow() {
        return new Date();
    }

    /**
     * 格式化为 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return formatDate(date, DATE_PATTERN);
    }

    /**
     * 按指定格式格式化日期，date 为 null 时返回空串
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // An empty pattern falls back to yyyy-MM-dd. A new formatter on each call avoids sharing
        // SimpleDateFormat state between threads.
        return new SimpleDateFormat(StringUtil.isEmpty(pattern) ? DATE_PATTERN : pattern).format(date);
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(Date date) {
        return formatDate(date, DATETIME_PATTERN);
    }

    /**
     * 格式化为 HH:mm:ss
     */
    public static String formatTime(Date date) {
        return formatDate(date, TIME_PATTERN);
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss（修改时间、同步时间等字段使用）
     */
    public static String getStringDate(Date date) {
        return formatDateTime(date);
    }

    /**
     * 解析日期字符串，依次尝试 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyy-MM-dd 等格式；为空时返回 null
     */
    public static Date getDate(String dateStr) {
        if (StringUtil.isEmpty(dateStr)) {
            return null;
        }
        String value = dateStr.trim();
        for (String pattern : PARSE_PATTERNS) {
            // Only patterns of the same length as the input are tried first, strictly. This lets
            // the pattern that spans the whole input win before a pattern that might parse only a
            // prefix.
            if (pattern.length() != value.length()) {
                continue;
            }
            Date date = tryParse(value, pattern);
            if (date != null) {
                return date;
            }
        }
        // The second pass handles inputs whose length fits no pattern, such as unpadded months or
        // days, or extra trailing text, because parse(String) need not consume the whole string.
        // If this pass also fails, the method throws instead of returning null.
        for (String pattern : PARSE_PATTERNS) {
            Date date = tryParse(value, pattern);
            if (date != null) {
                return date;
            }
        }
        throw new IllegalArgumentException("无法解析的日期：" + dateStr);
    }

    /**
     * 按指定格式解析日期字符串；为空时返回 null
     */
    public static Date getDate(String dateStr, String pattern) {
        if (StringUtil.isEmpty(dateStr)) {
            return null;
        }
        try {
            // Unlike tryParse, this keeps the formatter's default lenient mode, so out-of-range
            // fields roll over instead of failing.
            return new SimpleDateFormat(pattern).parse(dateStr.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期[" + dateStr + "]不符合格式[" + pattern + "]", e);
        }
    }

    private static Date tryParse(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict mode rejects a value such as month 13 instead of rolling it into the next year.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 去掉时间部分（当天 00:00:00.000）
     */
    public static Date clearTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 两个日期相差的天数（按日历日计算，忽略时间部分），end 早于 start 时为负数
     */
    public static Integer daysBetweenDate(Date start, Date end) {
        Calendar startDay = Calendar.getInstance();
        startDay.setTime(clearTime(start));
        Calendar endDay = Calendar.getInstance();
        endDay.setTime(clearTime(end));
        // 加上时区偏移，避免夏令时造成的误差
        long startMs = startDay.getTimeInMillis() + startDay.get(Calendar.ZONE_OFFSET) + startDay.get(Calendar.DST_OFFSET);
        long endMs = endDay.getTimeInMillis() + endDay.get(Calendar.ZONE_OFFSET) + endDay.get(Calendar.DST_OFFSET);
        return (int) Math.floorDiv(endMs - startMs, DAY);
    }

    /**
     * 年份
     */
    public static Integer getIntYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    /**
     * 月份（1-12）
     */
    public static Integer getIntMonth(Date date) {
        // Calendar.MONTH is zero-based.
        return get(date, Calendar.MONTH) + 1;
    }

    /**
     * 一年中的第几周（周一为一周的第一天）
     */
    public static Integer getIntWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Set before the date so that WEEK_OF_YEAR uses Monday-first weeks. The minimum number of
        // days in the first week still follows the default locale.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * 月中的第几天
     */
    public static Integer getIntDay(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * 当前年份
     */
    public static Integer getIntYearNow() {
        return getIntYear(new Date());
    }

    /**
     * 当前月份（1-12）
     */
    public static Integer getIntMonthNow() {
        return getIntMonth(new Date());
    }

    /**
     * 当前是一年中的第几周
     */
    public static Integer getIntWeekNow() {
        return getIntWeek(new Date());
    }

    /**
     * 今天是本月的第几天
     */
    public static Integer getIntDayNow() {
        return getIntDay(new Date());
    }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    /**
     * 日期所在月份的天数
     */
    public static int getDays(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum accounts for month length and leap years, giving 29 for February in a
        // leap year.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 日期所在周（周一到周日）的七天，按指定格式返回
     */
    public static List<String> weekDays(Date date, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // 周日为 1，换算成距周一的天数
        int offset = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
        calendar.add(Calendar.DATE, -offset);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        List<String> days = new ArrayList<String>(7);
        for (int i = 0; i < 7; i++) {
            days.add(format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
        }
        return days;
    }

    /**
     * 以毫秒时间生成唯一的时间串（yyyyMMddHHmmssSSS），同一毫秒内多次调用也不重复
     */
    public static String getUniqueTime() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = LAST_UNIQUE_TIME.get();
            // If the clock has not passed the last value, the stamp is last + 1. So three calls
            // within one millisecond t return t, t+1 and t+2, and stamps can run slightly ahead of
            // the clock. A backward clock step is absorbed the same way.
            long next = now > last ? now : last + 1;
            // When another thread took a value in between, compareAndSet fails and the loop
            // retries with a fresh last value, so no two callers get the same stamp.
            if (LAST_UNIQUE_TIME.compareAndSet(last, next)) {
                return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(next));
            }
        }
    }

    /**
     * 毫秒数转成时长描述，如 “2天3小时5分钟”，不足一分钟时为 “35秒”
     */
    public static String getTimeDescByMS(long ms) {
        if (ms < MINUTE) {
            // Negative input is clamped to 0, giving 0秒.
            return Math.max(ms, 0) / SECOND + "秒";
        }
        // Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, which gives 1天1小时1分钟.
        // Seconds are dropped once the value reaches a minute, and zero units are left out.
        long days = ms / DAY;
        long hours = ms % DAY / HOUR;
        long minutes = ms % HOUR / MINUTE;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("天");
        }
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (minutes > 0) {
            sb.append(minutes).append("分钟");
        }
        return sb.toString();
    }

    /**
     * 毫秒数转成耗时描述，如 “1小时2分3秒45毫秒”，省略为零的前导单位
     */
    public static String getDurationByMS(long ms) {
        if (ms <= 0) {
            return "0毫秒";
        }
        long hours = ms / HOUR;
        long minutes = ms % HOUR / MINUTE;
        long seconds = ms % MINUTE / SECOND;
        long millis = ms % SECOND;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        // Once a larger unit has been printed, smaller units are printed even when zero, so
        // 3600005 gives 1小时0分0秒5毫秒. Hours are not split into days.
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("分");
        }
        if (sb.length() > 0 || seconds > 0) {
            sb.append(seconds).append("秒");
        }
        sb.append(millis).append("毫秒");
        return sb.toString();
    }

}
