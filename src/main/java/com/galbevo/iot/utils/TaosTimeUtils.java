package com.galbevo.iot.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 解析历史数据中的时间文本，格式为 yyyy-MM-dd HH:mm:ss.SSS（本地时间）
 */
public class TaosTimeUtils {

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe.
     *
     * @return null when the text can't be read
     */
    public static Date parse(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).parse(text);
        } catch (Exception e) {
            return null;
        }
    }
}
