/*
 * Holds a work calendar: the working weekdays, one daily working window in whole hours, and a set
 * of holiday keys. It shifts a start time forward by working days or working hours. initXqt and
 * initHolidayList must fill this state before the add methods are used. Until initXqt runs, no
 * weekday counts as working, so for any positive count the add methods run until their loop guards
 * stop them. Both add methods clone their input and test each day with isWorkDay, which builds
 * keys with dayKey in the same format initHolidayList stores.
 */
package com.je.core.util;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * 工作日历：按工作日(星期)、每天的上下班时间和节假日，计算加上若干工作日或工作小时后的时间。
 * 用于流程预警、延期时间(按工作日计算的预警配置)。
 */
public class CalendarHoliday {

    /** 工作的星期，取值为 Calendar.DAY_OF_WEEK */
    private final Set<Integer> workWeekDays = new HashSet<Integer>();
    /** 节假日 yyyy-MM-dd */
    private final Set<String> holidays = new HashSet<String>();
    /** 上班时间(点) */
    private int workStart = 8;
    /** 下班时间(点) */
    private int workEnd = 18;

    /**
     * 设置工作的星期和每天的工作时间。
     *
     * @param xqStrs 工作的星期：1~7 依次为周一至周日(0 也表示周日)；没有有效值时为周一至周五
     * @param start  上班时间(点，0~23)
     * @param end    下班时间(点，1~24)，不大于上班时间时按上班时间后8小时
     */
    public void initXqt(String[] xqStrs, int start, int end) {
        // The previous weekdays are discarded, so each call replaces the configuration rather than
        // extending it.
        workWeekDays.clear();
        if (xqStrs != null) {
            for (String xq : xqStrs) {
                if (xq == null || xq.trim().length() == 0) {
                    continue;
                }
                int day;
                try {
                    day = Integer.parseInt(xq.trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                // Example: {1, 3, 7, x} gives Monday, Wednesday and Sunday; x and numbers outside
                // 0 to 7 are skipped.
                if (day == 0 || day == 7) {
                    workWeekDays.add(Calendar.SUNDAY);
                } else if (day >= 1 && day <= 6) {
                    // 周一(1) -> Calendar.MONDAY(2) ... 周六(6) -> Calendar.SATURDAY(7)
                    workWeekDays.add(day + 1);
                }
            }
        }
        // Falls back to Monday through Friday when no valid day was given, so the set is never
        // empty after this call.
        if (workWeekDays.isEmpty()) {
            for (int day = Calendar.MONDAY; day <= Calendar.FRIDAY; day++) {
                workWeekDays.add(day);
            }
        }
        // Start is clamped to 0..23 and end capped at 24. An end not after start becomes start +
        // 8, capped at 24. So 9 and 0 give 9 to 17, and 20 and 6 give 20 to 24.
        workStart = Math.max(0, Math.min(23, start));
        workEnd = Math.min(24, end);
        if (workEnd <= workStart) {
            workEnd = Math.min(24, workStart + 8);
        }
    }

    /**
     * 加入一个节假日。
     *
     * @param date 日期 yyyy-MM-dd(月、日可不补零)；多出的前缀段(如重复的年份)被忽略
     */
    public void initHolidayList(String date) {
        if (date == null) {
            return;
        }
        String[] parts = date.trim().split("-");
        if (parts.length < 3) {
            return;
        }
        try {
            // Parts are read from the end, so a value with more than three dash-separated parts
            // uses its last three. dayKey zero-pads month and day, so an unpadded entry still
            // matches the keys isWorkDay builds.
            int year = Integer.parseInt(parts[parts.length - 3].trim());
            int month = Integer.parseInt(parts[parts.length - 2].trim());
            int day = Integer.parseInt(parts[parts.length - 1].trim());
            holidays.add(dayKey(year, month, day));
        } catch (NumberFormatException e) {
            // 不是日期的配置不计入节假日
        }
    }

    /**
     * 是否工作日：工作的星期且不是节假日
     */
    private boolean isWorkDay(Calendar day) {
        if (!workWeekDays.contains(day.get(Calendar.DAY_OF_WEEK))) {
            return false;
        }
        // Calendar.MONTH is zero-based, hence the + 1 to match the month numbers stored by
        // initHolidayList.
        return !holidays.contains(dayKey(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * 加上若干个工作日，时刻不变。
     *
     * @param from 开始时间(不被修改)
     * @param days 工作日数
     * @return 新的时间
     */
    public Calendar addDateByWorkDay(Calendar from, int days) {
        Calendar result = (Calendar) from.clone();
        int count = 0;
        // 最多向后找十年，防止没有工作日时死循环
        int guard = 0;
        // Counting starts on the day after from, so from itself never counts, and zero or negative
        // days returns an unchanged copy. Example: with Monday to Friday working and no holidays,
        // one day from a Friday lands on the next Monday at the same time. The guard allows about
        // ten years of non-working days beyond the count, then returns wherever the scan stopped.
        while (count < days && guard < 3660 + days) {
            result.add(Calendar.DAY_OF_MONTH, 1);
            guard++;
            if (isWorkDay(result)) {
                count++;
            }
        }
        return result;
    }

    /**
     * 加上若干个工作小时：只计算工作日上班时间内的时长，不足的部分顺延到下一个工作日的上班时间。
     *
     * @param from  开始时间(不被修改)
     * @param hours 工作小时数
     * @return 新的时间
     */
    public Calendar addHourByWorkDay(Calendar from, int hours) {
        Calendar current = (Calendar) from.clone();
        // Hours are turned into milliseconds in long arithmetic, so large hour counts do not
        // overflow int.
        long remaining = hours * 60L * 60L * 1000L;
        if (remaining <= 0) {
            return current;
        }
        int guard = 0;
        while (guard < 3660) {
            Calendar dayStart = atHour(current, workStart);
            Calendar dayEnd = atHour(current, workEnd);
            // A non-working day, or a time at or after the end of the window, moves to the window
            // start on the next day. The guard limits how many days are stepped over.
            if (!isWorkDay(current) || !current.before(dayEnd)) {
                current = nextDayAt(current, workStart);
                guard++;
                continue;
            }
            // A time before the window is moved to the window start, so time outside working hours
            // is never counted.
            if (current.before(dayStart)) {
                current = dayStart;
            }
            long available = dayEnd.getTimeInMillis() - current.getTimeInMillis();
            // Example with an 8 to 18 window: starting at 16:00 on a working day with 3 hours, 2
            // hours are available and 1 remains, so the result is 09:00 on the next working day. A
            // remainder that exactly fills the window ends at 18:00 that day.
            if (remaining <= available) {
                current.setTimeInMillis(current.getTimeInMillis() + remaining);
                return current;
            }
            remaining -= available;
            current = nextDayAt(current, workStart);
            guard++;
        }
        return current;
    }

    /** 同一天的某个整点(24 表示当天结束，即次日零点) */
    private Calendar atHour(Calendar day, int hour) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The hour is added rather than set, so 24 rolls over to midnight at the start of the next
        // day.
        c.add(Calendar.HOUR_OF_DAY, hour);
        return c;
    }

    /** 次日的某个整点 */
    private Calendar nextDayAt(Calendar day, int hour) {
        Calendar c = atHour(day, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.HOUR_OF_DAY, hour);
        return c;
    }

    private static String dayKey(int year, int month, int day) {
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
