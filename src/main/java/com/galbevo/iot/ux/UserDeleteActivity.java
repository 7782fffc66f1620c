/*
 * Guards account deletion behind a small arithmetic check and a confirm dialog. onCreate picks two
 * random addends and stores their sum as text, and onDeleteUserClick compares the typed answer
 * with it and then asks for confirmation. Only after that does onUserRemove call the delete API. A
 * successful response leads to onUserRemoved, which clears the session and finishes the activity
 * once the user acknowledges the result.
 */
package com.galbevo.iot.ux;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.HttpApiInstance;

import java.util.Locale;
import java.util.Random;

public class UserDeleteActivity extends AppCompatActivity {

    private TextView tvInput;
    /**
     * Sum of the two shown addends as decimal text; the typed answer is matched against it as a
     * plain string, not as a number.
     */
    private String mExpectedValue;
    private View vProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_user);
        tvInput = findViewById(R.id.edit_result);
        vProgress = findViewById(R.id.view_progress);

        // nextInt(100) yields 0 to 99, so the sum ranges from 0 to 198; each run of onCreate,
        // including a recreated activity, draws a new pair.
        int a = Math.abs(new Random().nextInt(100));
        int b = Math.abs(new Random().nextInt(100));
        // Example: a=37 and b=45 give "82"; an input of " 82 " matches after trim, but "082" does
        // not.
        mExpectedValue = String.valueOf(a + b);
        String desc = String.format(Locale.getDefault(), "%d + %d = ?", a, b);
        ((TextView)findViewById(R.id.txt_expression)).setText(desc);
    }

    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void onUserRemoved() {
        new AlertDialog.Builder(this).setMessage("您的账户已成功注销")
                .setPositiveButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    // The session is cleared only after the user acknowledges the success dialog,
                    // just before the activity closes.
                    UserSession.getInstance().cleanSession();
                    finish();
                }).show();
    }


    private void onUserRemove() {
        vProgress.setVisibility(View.VISIBLE);
        int uid = UserSession.getInstance().getUid();
        // observe ties the callback to this activity's lifecycle. The response is treated as
        // failed unless it is non-null, has no network error, the HTTP call succeeded and result
        // is 0.
        HttpApiInstance.api.deleteUser(uid).observe(this, response -> {
            vProgress.setVisibility(View.INVISIBLE);
            if (response == null) {
                showMsg("服务不可用");
            } else if (response.hasNetworkError()) {
                showMsg("网络异常");
            } else if (!response.isHttpSuccessful() || response.result != 0) {
                // Shows the server's own message when it is non-empty, otherwise a generic service
                // error.
                showMsg(TextUtils.isEmpty(response.message) ? "服务异常" : response.message);
            } else {
                onUserRemoved();
            }
        });
    }

    public void onDeleteUserClick(View view) {
        String value = tvInput.getText().toString().trim();
        boolean isEqual = TextUtils.equals(value, mExpectedValue);
        if (!isEqual) {
            showMsg("请输入表达式的正确值");
            return;
        }
        new AlertDialog.Builder(this).setMessage("请您再三确认是否要注销账号")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onUserRemove shows the progress view itself, so the dialog only has to start it.
                onUserRemove();
                dialog.dismiss();
            }
        }).show();
    }
}
