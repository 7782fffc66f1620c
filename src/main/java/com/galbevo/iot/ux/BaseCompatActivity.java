/*
 * Signed-in gate for subclasses: if UserSession reports no sign-in, the activity closes itself and
 * opens LoginActivity.
 */
package com.galbevo.iot.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galbevo.iot.data.UserSession;

public class BaseCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UserSession.getInstance().isSignin()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
