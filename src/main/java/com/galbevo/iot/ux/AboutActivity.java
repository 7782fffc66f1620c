package com.galbevo.iot.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galbevo.iot.BuildConfig;
import com.galbevo.iot.R;

/**
 * The app's name and version, with links to the user agreement and the privacy policy.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("关于");
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tv_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_version)).setText("版本 " + BuildConfig.VERSION_NAME);
    }

    public void onUserPolicyClick(View view) {
        openPage(BuildConfig.URL_USER_POLICY, getString(R.string.usr_policy_title));
    }

    public void onPrivacyPolicyClick(View view) {
        openPage(BuildConfig.URL_PRIVACY_POLICY, getString(R.string.privacy_policy_title));
    }

    private void openPage(String url, String title) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
