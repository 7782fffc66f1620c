package com.galbevo.iot.utils;

/**
 * 将Quartz cron表达式（秒 分 时 日 月 周 年）翻译为简短的中文说明
 * 支持 *、范围a-b、步长a/b、列表a,b，以及日、周中表示不指定的 ?
 * 表达式为null或字段尚在编辑（如"5-"、"/"）时不抛异常
 */
public class CronTranslation {

    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    public static String CronTranslation(String cron) {
        if (cron == null || cron.trim().isEmpty()) {
            return "";
        }
        String[] f = new String[7];
        String[] arr = cron.trim().split("\\s+");
        for (int i = 0; i < f.length; i++) {
            f[i] = i < arr.length ? arr[i] : "";
        }
        String seconds = f[0], minute = f[1], hour = f[2], day = f[3], month = f[4], weekday = f[5], year = f[6];

        StringBuilder sb = new StringBuilder();
        if (!year.isEmpty() && !"*".equals(year)) {
            append(sb, field(year, "年", "每年", "年"));
        }
        boolean daySpecified = !day.isEmpty() && !"*".equals(day) && !"?".equals(day);
        if ("*".equals(month)) {
            if (daySpecified) {
                append(sb, "每月");
            }
        } else if (!month.isEmpty()) {
            append(sb, field(month, "月", "每月", "个月"));
        }
        if ("?".equals(day) || day.isEmpty()) {
            append(sb, weekday(weekday));
        } else {
            append(sb, field(day, "日", "每天", "天"));
        }
        append(sb, field(hour, "时", "每小时", "小时"));
        append(sb, field(minute, "分", "每分钟", "分钟"));
        if (!"0".equals(seconds)) {
            append(sb, field(seconds, "秒", "每秒", "秒"));
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (part.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(part);
    }

    /**
     * @param unit  数值后的单位，如"8时"
     * @param every "*"的说明
     * @param step  步长的单位，如"每2小时"
     */
    private static String field(String value, String unit, String every, String step) {
        if (value.isEmpty() || "?".equals(value)) {
            return "";
        }
        if ("*".equals(value)) {
            return every;
        }
        if (value.contains("/")) {
            String[] round = value.split("/", -1);
            String start = num(round[0]);
            if ("*".equals(round[0]) || round[0].isEmpty()) {
                return "每" + num(round[1]) + step;
            }
            return "从" + start + unit + "起每" + num(round[1]) + step;
        }
        if (value.contains("-")) {
            String[] range = value.split("-", -1);
            return num(range[0]) + unit + "到" + num(range[1]) + unit;
        }
        return value.replace(",", "、") + unit;
    }

    private static String weekday(String value) {
        if (value.isEmpty() || "?".equals(value)) {
            return "";
        }
        if ("*".equals(value)) {
            return "每天";
        }
        if (value.contains("/")) {
            String[] round = value.split("/", -1);
            return "从" + weekName(round[0]) + "起每" + num(round[1]) + "天";
        }
        if (value.contains("-")) {
            String[] range = value.split("-", -1);
            return "每" + weekName(range[0]) + "到" + weekName(range[1]);
        }
        String[] arr = value.split(",");
        StringBuilder sb = new StringBuilder("每");
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append('、');
            }
            sb.append(weekName(arr[i]));
        }
        return sb.toString();
    }

    /**
     * Quartz的周从1（周日）到7（周六）
     */
    private static String weekName(String value) {
        try {
            int i = Integer.parseInt(value.trim());
            if (i >= 1 && i <= 7) {
                return WEEKDAYS[i - 1];
            }
        } catch (NumberFormatException e) {
            // 尚未填写或不是数字，原样显示
        }
        return num(value);
    }

    private static String num(String value) {
        return value.isEmpty() ? "…" : value;
    }
}
