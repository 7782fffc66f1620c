/*
 * Mirrors three AppSettings flags in switches, writing each change straight back, and offers
 * account deletion and sign out. Both ways out of the session end in gotoLogin, which closes the
 * push connection and restarts the app at the login screen.
 */
package com.galbevo.iot.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.galbevo.iot.R;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.push.MqttServiceManager;

/**
 * Settings: the camera, scene tab and control focus switches, account deletion and sign out.
 */
public class SettingsEntryActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置");
        setContentView(R.layout.activity_settings);

        CompoundButton swCamera = findViewById(R.id.sw_camera_standalone);
        // The saved value is applied before the listener is attached, so this initial setChecked
        // does not write back to AppSettings.
        swCamera.setChecked(AppSettings.isCameraStandalone());
        swCamera.setOnCheckedChangeListener((v, checked) -> AppSettings.setCameraStandalone(checked));

        CompoundButton swSceneTab = findViewById(R.id.sw_home_scene_tab);
        swSceneTab.setChecked(AppSettings.isHomeSceneTabShown());
        swSceneTab.setOnCheckedChangeListener((v, checked) -> AppSettings.setHomeShowSceneTab(checked));

        CompoundButton swFocusable = findViewById(R.id.sw_control_focusable);
        swFocusable.setChecked(AppSettings.isControlFocusable());
        swFocusable.setOnCheckedChangeListener((v, checked) -> AppSettings.setFocusableOnControl(checked));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account was deleted in UserDeleteActivity, which ended the session.
        if (!UserSession.getInstance().isSignin()) {
            gotoLogin();
        }
    }

    public void onDeleteUserClick(View view) {
        startActivity(new Intent(this, UserDeleteActivity.class));
    }

    public void onSignOutClick(View view) {
        // The session is cleared before the login screen starts, so LoginActivity sees no user and
        // stays on its form.
        UserSession.getInstance().cleanSession();
        gotoLogin();
    }

    private void gotoLogin() {
        MqttServiceManager.close();
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes every screen behind login, so back cannot return to a
        // signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
