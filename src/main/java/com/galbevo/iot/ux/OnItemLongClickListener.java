package com.galbevo.iot.ux;

import android.view.View;

import com.galbevo.iot.model.Hardware;

/**
 * Long press on a hardware tile: the pressed view, its hardware and the adapter's tag.
 */
public interface OnItemLongClickListener {
    void onItemLongClicked(View view, Hardware hw, String tag);
}
