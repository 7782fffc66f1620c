package com.galbevo.permissionutil;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions with an explanation first: the beans whose permissions are not all
 * held are listed in a dialog (ExplainListAdapter), then their permissions are requested and the
 * callback learns whether all were granted. When all are held already it is called at once. The
 * request is made from a headless fragment, so the activity is a FragmentActivity (every screen of
 * the app is).
 */
public class ExplainPermissionsUtil {

    /**
     * How far the request interrupts the user. MEDIUM: an explaining dialog, then the system's
     * request.
     */
    public enum Intercept {
        MEDIUM
    }

    private static final String FRAGMENT_TAG = "explain_permissions";
    private static final int REQUEST_CODE = 0x5e;

    public static void requestPermission(Activity activity, Intercept intercept, PermissionCallback callback, ExplainBean... beans) {
        List<ExplainBean> deniedBeans = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        for (ExplainBean bean : beans) {
            boolean held = true;
            for (String permission : bean.permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    held = false;
                    if (!deniedPermissions.contains(permission)) {
                        deniedPermissions.add(permission);
                    }
                }
            }
            if (!held) {
                deniedBeans.add(bean);
            }
        }
        if (deniedPermissions.isEmpty()) {
            callback.onPermissionGranted(true);
            return;
        }

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new ExplainListAdapter(deniedBeans));
        new AlertDialog.Builder(activity).setTitle("权限申请")
                .setView(recyclerView)
                .setCancelable(false)
                .setNegativeButton("取消", (dialog, which) -> callback.onPermissionGranted(false))
                .setPositiveButton("确定", (dialog, which) -> {
                    RequestFragment fragment = new RequestFragment();
                    fragment.callback = callback;
                    fragment.permissions = deniedPermissions.toArray(new String[0]);
                    ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
                }).show();
    }

    /**
     * Headless fragment that makes the request and receives its result.
     */
    public static class RequestFragment extends Fragment {
        PermissionCallback callback;
        String[] permissions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (permissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) {
                callback.onPermissionGranted(granted);
            }
        }
    }
}
