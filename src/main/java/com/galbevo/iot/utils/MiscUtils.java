package com.galbevo.iot.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Pair;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiscUtils {

    /**
     * A large or extra-large screen counts as a pad.
     */
    public static boolean isPad(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The Wi-Fi interface's hardware address as hex digits, or "" when it can't be read.
     */
    public static String getLocalMac(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a trigger's time windows, "start-end" in minutes of the day, several joined by ",",
     * e.g. "510-1080". Entries that can't be read are skipped; never null.
     */
    public static List<Pair<Integer, Integer>> parseDurationList(String text) {
        List<Pair<Integer, Integer>> list = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        for (String item : text.split(",")) {
            String[] parts = item.trim().split("-");
            if (parts.length != 2) {
                continue;
            }
            try {
                list.add(new Pair<>(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return list;
    }
}
