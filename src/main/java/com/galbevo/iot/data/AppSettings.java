/*
 * Keeps UI and device preferences in a private "settings" SharedPreferences file, behind static
 * getters and setters that all use one shared field. init must run with the Application before any
 * other call, since every accessor dereferences that field. Setters write with apply(), so the new
 * value can be read at once while the write to disk finishes in the background. Per-item values
 * get one key each, made from a fixed prefix plus an id.
 */
package com.galbevo.iot.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

    public static final int HARDWARE_DISPLAY_STYLE_GRID = 0;//网格视图风格
    public static final int HARDWARE_DISPLAY_STYLE_LIST = 1;//列表视图风格

    /**
     * Stays null until init, so a getter or setter called before init throws NullPointerException.
     */
    private static SharedPreferences sp;

    public static synchronized void init(Application app) {
        // Later init calls keep the first preferences object.
        if (sp == null) {
            sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
    }

    public static boolean isCameraStandalone() {
        return sp.getBoolean("camera_standalone", false);
    }

    public static void setCameraStandalone(boolean standalone) {
        sp.edit().putBoolean("camera_standalone", standalone).apply();
    }

    public static boolean isHomeCameraDisplay(int which) {
        // Builds one key per slot. For example, which 2 reads "home_camera_display_2", and a slot
        // that was never set reads as false.
        return sp.getBoolean("home_camera_display_"+which, false);

    }

    public static void setHomeCameraDisplay(int which,boolean display) {
        sp.edit().putBoolean("home_camera_display_"+which, display).apply();
    }

    public static int getHardwareDisplayStyle() {
        // Returns the grid style (0) when nothing is stored. The setter stores any int as given.
        return sp.getInt("hardware_show_style", HARDWARE_DISPLAY_STYLE_GRID);
    }

    public static void setHardwareDisplayStyle(int style) {
        sp.edit().putInt("hardware_show_style", style).apply();
    }

    public static void setDefaultCameraIndex(int id, int cameraIndex) {
        sp.edit().putInt("camera_index_of_" + id, cameraIndex).apply();
    }
    //获取默认摄像头索引
    public static int getDefaultCameraIndex(int id) {
        // The int id and the String cameraId used for channels go into separate key families. An
        // unknown id reads 0.
        return sp.getInt("camera_index_of_" + id, 0);
    }

    public static void setDefaultCameraChannel(String cameraId, int channelId){
        sp.edit().putInt("camera_channel_of_" + cameraId, channelId).apply();
    }

    public static int getDefaultCameraChannel(String cameraId){
        return sp.getInt("camera_channel_of_" + cameraId, 0);
    }

    public static void setFocusableOnControl(boolean focusable){
        sp.edit().putBoolean("control_focusable", focusable).apply();
    }

    public static boolean isControlFocusable(){
        return sp.getBoolean("control_focusable", false);
    }

    public static String getGroupSortType(){
        // Returns "NONE" until a sort type is stored.
        return sp.getString("group_sort_type", "NONE");
    }

    public static void setGroupSortType(String type){
        sp.edit().putString("group_sort_type", type).apply();
    }

    public static void setHomeShowSceneTab(boolean show) {
        sp.edit().putBoolean("home_show_scene_tab", show).apply();
    }

    public static boolean isHomeSceneTabShown() {
        return sp.getBoolean("home_show_scene_tab", false);
    }

    public static void setHomeTab(String tag) {
        sp.edit().putString("home_tab", tag).apply();
    }

    public static String getHomeTab() {
        return sp.getString("home_tab", "data");
    }

    public static void setAgreedPolicyVersion(int version) {
        sp.edit().putInt("agreed_policy_version", version).apply();
    }

    public static int getAgreedPolicyVersion() {
        // Returns -1 while no version has been stored.
        return sp.getInt("agreed_policy_version", -1);
    }
}
