/*
 * Read-only relay row that turns the bound value into a status drawable and label. An Integer 1
 * shows the on drawable with state1, any other Integer shows the off drawable with state0, and
 * anything else, null included, shows the stop drawable with an unknown label.
 */
package com.galbevo.iot.ux.holder;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.galbevo.iot.R;

public class StatusViewHolder extends BaseDataViewHolder {

    protected View vStatus;
    protected TextView txtStatus;


    public StatusViewHolder(View itemView) {
        super(itemView);
        vStatus = itemView.findViewById(R.id.status);
        txtStatus = itemView.findViewById(R.id.txt_status);
    }

    @Override
    public void fillData() {
        // The base call redraws the online indicator first.
        super.fillData();
        if (!(hwData.value instanceof Integer)) {
            vStatus.setBackground(ContextCompat.getDrawable(vStatus.getContext(), R.drawable.relay_status_stop));
            txtStatus.setText("未知");
        } else if ((int)hwData.value == 1) {
            vStatus.setBackground(ContextCompat.getDrawable(vStatus.getContext(), R.drawable.relay_status_on));
            txtStatus.setText(hwData.state1);
        } else {
            vStatus.setBackground(ContextCompat.getDrawable(vStatus.getContext(), R.drawable.relay_status_off));
            txtStatus.setText(hwData.state0);
        }
    }
}
