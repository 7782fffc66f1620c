/*
 * Drives one screen through three modes (sign in, sign up and password reset), held in mMode and
 * applied to the views by setMode. Layout click handlers switch modes or submit. Each submit first
 * validates fields with required, then shows the progress bar and observes a call on
 * HttpApiInstance.api. Every callback passes through checkResponse, which hides the progress bar
 * and reports failures, before acting on success. A successful sign in stores the session and
 * opens the main screen; a successful sign up or reset returns to sign-in mode with the phone
 * number kept.
 */
package com.galbevo.iot.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.http.bean.SmsCodeRequest;

/**
 * Sign in with phone and password; the same screen signs up and resets the password with an SMS
 * code. A user already signed in goes straight to the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * These values select what setMode shows and which call onSubmitClick makes; only MODE_SIGN_IN
     * hides the SMS code row and needs no code.
     */
    private static final int MODE_SIGN_IN = 0;
    private static final int MODE_SIGN_UP = 1;
    private static final int MODE_RESET = 2;

    private int mMode = MODE_SIGN_IN;
    private EditText mEditPhone, mEditPassword, mEditSmsCode;
    private View mSmsCodeView, mProgress;
    private Button mBtnSubmit;
    private TextView mTvSignUp, mTvReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored session skips setContentView entirely, so every view field stays null on this
        // path; openMain finishes the activity before any of them is used.
        if (UserSession.getInstance().isSignin()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        mEditPhone = findViewById(R.id.edit_phone);
        mEditPassword = findViewById(R.id.edit_password);
        mEditSmsCode = findViewById(R.id.edit_sms_code);
        mSmsCodeView = findViewById(R.id.ll_sms_code);
        mProgress = findViewById(R.id.progressBar);
        mBtnSubmit = findViewById(R.id.btn_submit);
        mTvSignUp = findViewById(R.id.tv_sign_up);
        mTvReset = findViewById(R.id.tv_reset_password);
        // Applied explicitly so the views match mMode from the start instead of whatever the
        // layout declares.
        setMode(MODE_SIGN_IN);
    }

    private void setMode(int mode) {
        mMode = mode;
        mSmsCodeView.setVisibility(mode == MODE_SIGN_IN ? View.GONE : View.VISIBLE);
        mTvSignUp.setVisibility(mode == MODE_SIGN_IN ? View.VISIBLE : View.GONE);
        mTvReset.setText(mode == MODE_SIGN_IN ? "忘记密码" : "返回登录");
        mEditPassword.setHint(mode == MODE_RESET ? "新密码" : "密码");
        if (mode == MODE_SIGN_UP) {
            setTitle("注册");
            mBtnSubmit.setText("注册");
        } else if (mode == MODE_RESET) {
            setTitle("重置密码");
            mBtnSubmit.setText("重置密码");
        } else {
            setTitle("登录");
            mBtnSubmit.setText("登录");
        }
    }

    public void onSignUpClick(View view) {
        setMode(MODE_SIGN_UP);
    }

    public void onResetPasswordClick(View view) {
        // Acts as a toggle: from sign in it opens reset, and from either sign up or reset it
        // returns to sign in, matching the back label setMode gives this link outside sign-in
        // mode.
        setMode(mMode == MODE_SIGN_IN ? MODE_RESET : MODE_SIGN_IN);
    }

    private String required(EditText edit) {
        // Trimmed first, so a field of only spaces counts as empty; a null return tells the caller
        // to stop, leaving the error mark and focus on this field.
        String text = edit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            edit.setError(getString(R.string.field_required));
            edit.requestFocus();
            return null;
        }
        return text;
    }

    private void showMsg(String msg) {
        Snackbar.make(mBtnSubmit, msg, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows why a call failed and returns false, or returns true when it succeeded.
     */
    private boolean checkResponse(ApiResponse<?> response) {
        // Hidden before any branch, so the progress bar clears on every outcome, success included.
        mProgress.setVisibility(View.GONE);
        if (response == null) {
            showMsg("服务不可用");
        } else if (response.hasNetworkError()) {
            showMsg("网络异常，请稍候重试！");
        } else if (!response.isHttpSuccessful() || !response.isSuccessful()) {
            // Covers both an HTTP failure and a body that reports failure; the server's message is
            // shown when present, else a generic one.
            showMsg(TextUtils.isEmpty(response.message) ? "服务异常" : response.message);
        } else {
            return true;
        }
        return false;
    }

    public void onGetSmsCodeClick(View view) {
        String phone = required(mEditPhone);
        if (phone == null) {
            return;
        }
        SmsCodeRequest request = new SmsCodeRequest();
        request.mobile = phone;
        mProgress.setVisibility(View.VISIBLE);
        HttpApiInstance.api.getSmsCode(request).observe(this, response -> {
            if (checkResponse(response)) {
                showMsg("验证码已发送");
            }
        });
    }

    public void onSubmitClick(View view) {
        // Phone then password are checked in that order and each check returns early, so only the
        // first empty field gets the error.
        String phone = required(mEditPhone);
        if (phone == null) {
            return;
        }
        String password = required(mEditPassword);
        if (password == null) {
            return;
        }
        if (mMode == MODE_SIGN_IN) {
            mProgress.setVisibility(View.VISIBLE);
            HttpApiInstance.api.signIn(phone, password).observe(this, response -> {
                if (checkResponse(response)) {
                    UserSession.getInstance().onUserSignin(response.data);
                    openMain();
                }
            });
            return;
        }
        // The SMS code is only required in sign-up and reset modes, since the sign-in branch above
        // has already returned.
        String smsCode = required(mEditSmsCode);
        if (smsCode == null) {
            return;
        }
        mProgress.setVisibility(View.VISIBLE);
        if (mMode == MODE_SIGN_UP) {
            HttpApiInstance.api.signUp(phone, password, smsCode).observe(this, response -> {
                if (checkResponse(response)) {
                    onAccountReady("注册成功，请登录");
                }
            });
        } else {
            HttpApiInstance.api.resetPassword(phone, password, smsCode).observe(this, response -> {
                if (checkResponse(response)) {
                    onAccountReady("密码已重置，请登录");
                }
            });
        }
    }

    private void onAccountReady(String msg) {
        // Clears the password and code but keeps the phone number, so the user can sign in right
        // away.
        mEditPassword.setText("");
        mEditSmsCode.setText("");
        setMode(MODE_SIGN_IN);
        showMsg(msg);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
