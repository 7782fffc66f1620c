/*
 * Translates sensor names between the server's spelling and local resource names, and resolves a
 * name to an icon resource id with a default icon as the last fallback.
 */
package com.galbevo.iot.utils;

import android.content.Context;
import android.content.res.Resources;

import com.galbevo.iot.R;

/**
 * 服务器上的设备名称与Android系统中使用的名称不一致，在两者之间做映射。
 */
public class IconUtils {

    /**
     * Matching is exact and case-sensitive, so "ph" or "Co" pass through unchanged, as does any
     * name outside the six listed. A null input returns null.
     */
    public static String adaptToLocalName(String remoteName) {
        String localName = remoteName;
        if(localName != null) {
            switch (localName) {
                case "PH":
                    localName = "ph";
                    break;
                case "CO":
                    localName = "co";
                    break;
                case "CO2":
                    localName = "co2";
                    break;
                case "pm2.5":
                    localName = "pm25";
                    break;
                case "SO2":
                    localName = "so2";
                    break;
                case "SO201":
                    localName = "so201";
                    break;
            }
        }
        return localName;
    }

    /**
     * Exact inverse of adaptToLocalName for the same six names, so converting one of them to local
     * and back returns the original. Any other name, or null, is returned unchanged.
     */
    public static String adaptToRemoteName(String localName) {
        String remoteName = localName;
        if(remoteName != null) {
            switch (remoteName) {
                case "ph":
                    remoteName = "PH";
                    break;
                case "co":
                    remoteName = "CO";
                    break;
                case "co2":
                    remoteName = "CO2";
                    break;
                case "pm25":
                    remoteName = "pm2.5";
                    break;
                case "so2":
                    remoteName = "SO2";
                    break;
                case "so201":
                    remoteName = "SO201";
                    break;
            }
        }
        return remoteName;
    }

    /**
     * A null name or context yields the default icon without any lookup.
     */
    public static int getResourceId(Context context, String iconName) {
        if(iconName == null || context == null) {
            return R.mipmap.moren;
        }
        String name = adaptToLocalName(iconName);
        Resources res = context.getResources();
        // getIdentifier returns 0 when no resource matches. For example, "pm2.5" becomes "pm25",
        // then mipmap/pm25 is tried, then drawable/pm25, and if both are missing R.mipmap.moren is
        // returned.
        int resId = res.getIdentifier(name, "mipmap", context.getPackageName());
        if(resId == 0) {
            resId = res.getIdentifier(name, "drawable", context.getPackageName());
        }
        if(resId == 0) {
            resId = R.mipmap.moren;
        }
        return resId;
    }
}
