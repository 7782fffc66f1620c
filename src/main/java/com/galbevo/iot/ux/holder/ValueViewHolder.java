/*
 * Numeric row that adds a value and a unit to the base row. setData sets the unit once per bind,
 * while fillData runs on bind and on each pushed update to redraw the value, showing "--" when
 * none is present.
 */
package com.galbevo.iot.ux.holder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.utils.FontUtils;

public class ValueViewHolder extends BaseDataViewHolder {

    private TextView txtValue;
    private TextView txtUnit;
    public ValueViewHolder(View itemView) {
        super(itemView);
        txtValue = itemView.findViewById(R.id.txtValue);
        txtUnit = itemView.findViewById(R.id.txtUnit);
        Typeface typeFace = FontUtils.getFontFromAssets(itemView.getContext(), "fonts/DIN-Medium.otf");
        // If the font can't be loaded, the default typeface stays.
        if (typeFace != null) {
            txtValue.setTypeface(typeFace);
        }
    }

    @Override
    public void setData(HardwareGroup group, Hardware hw) {
        super.setData(group, hw);
        txtUnit.setText(hwData.unit);
    }

    @Override
    public void fillData() {
        super.fillData();
        txtValue.setText(hwData.value != null ? String.valueOf(hwData.value) : "--");
    }
}
