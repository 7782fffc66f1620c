/*
 * Shows the text_input layout and nothing else: no views are looked up and nothing is returned.
 */
package com.galbevo.iot.ux;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galbevo.iot.R;

public class TextInputActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_input);


    }


}
