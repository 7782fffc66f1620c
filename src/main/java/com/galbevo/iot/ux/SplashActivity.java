/*
 * Full-screen launch screen that lets the user in only after they accept the current policy
 * version, then hands off to LoginActivity. onResume runs the policy check once per visible
 * period, and onStop re-arms it. If the stored agreed version is older than
 * BuildConfig.POLICY_VERSION, it shows a tip whose two policy titles are clickable spans opening
 * WebviewActivity. Agreeing stores the version and continues; disagreeing finishes. finishSplash
 * initializes the SDK, starts login and finishes. Two permission helpers report through
 * onRequestPermissionsResult: requestPermissions uses one fixed code and one stored callback,
 * while checkPermissions gives each call a new code with a wrapper kept in mPermissionCallbacks
 * until its result arrives.
 */
package com.galbevo.iot.ux;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galbevo.iot.BuildConfig;
import com.galbevo.iot.R;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.videogo.EzvizApplication;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {

    private TextView mTvPolicy;
    private View mPolicyView;
    private final long AD_TIME = 5000L;
    private ImageView imageView, mLoadingView;
    /**
     * Results with this code go to the first branch of onRequestPermissionsResult. Wrapper ids
     * count up from 1 and go to the default branch, so the two are told apart only while wrapper
     * ids stay below this value.
     */
    private final int mRequestCode = 1024;
    /**
     * Only one is kept, so each requestPermissions call replaces the callback of any earlier
     * request still waiting for its result.
     */
    private PermissionCallback mRequestPermissionCallBack;
    /**
     * True at start and after every onStop, so the policy check runs on the first resume after
     * each stop and not on every resume.
     */
    private boolean mCheckPolicy = true;

    /**
     * onDestroy removes this from imageView's message queue, so a run posted there cannot start
     * login after the activity is gone.
     */
    private Runnable pendingRunFinish = new Runnable() {
        @Override
        public void run() {
            finishSplash();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        mTvPolicy = findViewById(R.id.tv_policy);
        mPolicyView = findViewById(R.id.ll_policy);
        imageView = findViewById(R.id.imageView);
        mLoadingView = findViewById(R.id.loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mCheckPolicy){
            // The flag is cleared before the check. Returning from a stop, for example after a
            // policy page is opened, repeats the check and rebuilds the spans.
            mCheckPolicy = false;
            if(AppSettings.getAgreedPolicyVersion() < BuildConfig.POLICY_VERSION){
                String tip = getString(R.string.policy_tip);
                String usrPolicy = getString(R.string.usr_policy_title);
                String privacyPolicy = getString(R.string.privacy_policy_title);

                // Both titles must appear verbatim in the tip string, because these positions
                // bound the clickable spans.
                int pos1 = tip.indexOf(usrPolicy);
                int pos2 = tip.indexOf(privacyPolicy);

                SpannableString ss = new SpannableString(tip);
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Intent intent = new Intent(SplashActivity.this, WebviewActivity.class);
                        intent.putExtra("url", "https://www.app-vendor.example/apps/android/user_policy.html");
                        intent.putExtra("title", usrPolicy);
                        SplashActivity.this.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Draws the link in the accent colour with no underline, instead of the
                        // default link style.
                        ds.setColor(getResources().getColor(R.color.colorAccent));
                        ds.setUnderlineText(false);
                    }
                }, pos1, pos1 + (usrPolicy.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Intent intent = new Intent(SplashActivity.this, WebviewActivity.class);
                        intent.putExtra("url", "https://www.app-vendor.example/apps/android/app_privacy_policy.html");
                        intent.putExtra("title", privacyPolicy);
                        SplashActivity.this.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.colorAccent));
                        ds.setUnderlineText(false);
                    }
                }, pos2, pos2 + privacyPolicy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTvPolicy .setText(ss);
                // Without LinkMovementMethod, taps on a TextView never reach its ClickableSpans.
                mTvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                mPolicyView.setVisibility(View.VISIBLE);
                mPolicyView.findViewById(R.id.btn_agree).setOnClickListener(v -> {
                    // The version is stored before moving on, so the next launch with the same
                    // POLICY_VERSION skips the panel.
                    AppSettings.setAgreedPolicyVersion(BuildConfig.POLICY_VERSION);
                    onPermissionGranted();
                });
                mPolicyView.findViewById(R.id.btn_disagree).setOnClickListener(v -> {
                    finish();
                });
            }else {
                // The policy is already accepted at this version, so the screen goes straight to
                // login.
                mPolicyView.setVisibility(View.GONE);
                onPermissionGranted();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCheckPolicy = true;
    }

    private void onPermissionGranted(){
        // No permission is requested on this path; it only leaves the splash.
        finishSplash();
    }

    private void loadAdInfo() {
        // Only a non-empty URL is loaded. It is trimmed first, and the spinner is hidden only
        // then. Glide is given the application context, so the load is not tied to this activity's
        // lifecycle.
        HttpApiInstance.api.getAdinfo().observe(this, new Observer<ApiResponse<String>>() {
            @Override
            public void onChanged(@Nullable ApiResponse<String> response) {
                if (response != null && !TextUtils.isEmpty(response.data)) {
                    Context context = getApplicationContext();

                    Glide.with(context)
                            .load(response.data.trim())
                            .into(imageView);
                    mLoadingView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Public with a single View parameter, the form required of a handler named in an XML onClick
     * attribute.
     */
    public void onSkipClick(View view){
        finishSplash();
    }

    private void finishSplash(){
        // The SDK is initialized immediately before leaving for login, on every exit path that
        // goes through here.
        EzvizApplication.initSDK();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(imageView != null){
            imageView.removeCallbacks(pendingRunFinish);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults (an interrupted request) grant nothing.
        boolean bFlag = grantResults.length > 0;
        StringBuilder permissionTip = new StringBuilder();
        for (String permission : permissions) {
            permissionTip.append(permission + "\r\n");
        }
        // mRequestCode is requestPermissions' code; any other is a wrapper's from checkPermissions.
        switch (requestCode) {
            // mRequestCode is a final field set from a constant, which makes it a constant
            // expression allowed as a case label.
            case mRequestCode:
                // The loop stops at the first denial.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        bFlag = false;
                        // A denial with no rationale to show means the system will not prompt
                        // again, so the dialog offers the app's settings page instead.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            new AlertDialog.Builder(this)
                                    .setTitle("权限检查")
                                    .setMessage("获取相关权限失败，将导致部分功能无法正常使用，需要到设置页面手动授权")
                                    .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // Targets this app's own details page, built from its
                                            // package name.
                                            intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                                            SplashActivity.this.startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            SplashActivity.this.finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mRequestPermissionCallBack.onDenied();
                                            SplashActivity.this.finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                        // The denial is reported once, below.
                        break;
                    }else{
                        // Set for each granted entry, and it matters only if the loop never hits a
                        // denial. For example, [GRANTED, DENIED] breaks at index 1 with false and
                        // reports onDenied, while [GRANTED, GRANTED] reports onGranted(true).
                        bFlag = true;
                    }
                }
                if (bFlag) {
                    mRequestPermissionCallBack.onGranted(true);
                }else{
                    mRequestPermissionCallBack.onDenied();
                }
                break;
            default:
                // The wrapper that issued the code is dropped and its callback told the outcome.
                for (PermissionCallbackWrapper wrapper : mPermissionCallbacks) {
                    if (wrapper.id == requestCode) {
                        mPermissionCallbacks.remove(wrapper);
                        for (int result : grantResults) {
                            // bFlag starts as "grantResults is not empty" and is ANDed with each
                            // result, so one denial makes the whole request denied.
                            bFlag &= result == PackageManager.PERMISSION_GRANTED;
                        }
                        if (wrapper.callback != null && bFlag) {
                            // false tells the callback that permissions had to be requested;
                            // checkPermissions passes true when nothing was missing.
                            wrapper.callback.onGranted(false);
                        } else if (wrapper.callback != null) {
                            wrapper.callback.onDenied();
                        }
                        break;
                    }
                }
        }
    }

    /**
     * Checks permissions in order and stops at the first one not held. It then either shows an
     * explanation whose confirm button requests the whole array, or requests at once. The outcome
     * arrives later in onRequestPermissionsResult under mRequestCode. The context is cast to
     * Activity, so it must be one.
     */
    public void requestPermissions(final Context context, String[] permissions,
                                      PermissionCallback callback) {
        mRequestPermissionCallBack = callback;
        StringBuilder permissionTip = new StringBuilder();
        for (String permission : permissions) {
            permissionTip.append(permission + "\r\n");
        }
        boolean bPermissionFlag = true;
        for (final String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(context, permission)) {
                bPermissionFlag = false;
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    new AlertDialog.Builder(this)
                            .setTitle("权限检查")
                            .setMessage("您好，需要如下权限：" + permissionTip
                                    + " 请允许，否则将影响部分功能的正常使用。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions((Activity) context, permissions, mRequestCode);
                                }
                            })
                            .show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, permissions, mRequestCode);
                }
                break;
            } else {
                // Reset for each held permission; the break above keeps false once one is missing.
                bPermissionFlag = true;
            }
        }
        // When every permission is held, including for an empty array, the callback is told at
        // once without any prompt.
        if (bPermissionFlag) {
            mRequestPermissionCallBack.onGranted(true);
        }
    }


    /**
     * Asks only for permissions not yet held. Each call consumes a new wrapper id even when
     * nothing has to be requested, and a null callback is allowed.
     */
    public void checkPermissions(PermissionCallback callback, final String ... permissions) {
        final PermissionCallbackWrapper wrapper = new PermissionCallbackWrapper(callback);
        ArrayList<String> pending = new ArrayList<>();
        for(final String permission : permissions){
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                pending.add(permission);
            }
        }
        if(!pending.isEmpty()){
            // Held until its result comes, where it is dropped.
            mPermissionCallbacks.add(wrapper);
            ActivityCompat.requestPermissions(this, pending.toArray(new String[0]), wrapper.id);
        }else if(wrapper.callback != null){
            wrapper.callback.onGranted(true);
        }
    }

    public interface PermissionCallback {
        /**
         * requestPermissions passes true both immediately and after a granted request;
         * checkPermissions passes true only when nothing had to be requested.
         */
        void onGranted(boolean isAlreadyDef);
        void onDenied();
    }


    private static class PermissionCallbackWrapper {
        /**
         * Static, so ids keep rising across every instance of this activity in the process and are
         * never reset.
         */
        static int idCount = 1;
        int id;
        PermissionCallback callback;
        PermissionCallbackWrapper(PermissionCallback callback){
            this.callback = callback;
            this.id = idCount++;
        }
    }

    /**
     * Wrappers waiting for their permission result; onRequestPermissionsResult removes each one
     * when its id comes back.
     */
    private ArrayList<PermissionCallbackWrapper> mPermissionCallbacks = new ArrayList<>();

}
