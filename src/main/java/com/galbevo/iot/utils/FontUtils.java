/*
 * Loads assets fonts lazily, so each path reads the asset file only on its first request.
 */
package com.galbevo.iot.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取assets中的字体，并按路径缓存
 * 获取的字体不一定都可以使用，部分字体可能不被Android系统支持
 */
public class FontUtils {
    /**
     * Keyed by asset path; it is static and entries are never removed, so fonts stay cached for
     * the life of the process.
     */
    private static final Map<String, Typeface> sFontMap = new HashMap<>();

    public static Typeface getFontFromAssets(Context context, String path) {
        Typeface typeface = sFontMap.get(path);
        if(typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            sFontMap.put(path, typeface);
        }
        return typeface;
    }
}
