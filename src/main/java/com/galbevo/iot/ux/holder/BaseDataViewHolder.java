/*
 * Base list row for one hardware item: it shows name, icon and online state, and offers swipe
 * actions to edit the item, write a value or view history. Each holder registers itself with the
 * shared MQTT manager when constructed. setData binds a group and a hardware item, seeds value,
 * value2 and isConnected from the manager's cache, and calls fillData. Later onDataUpdate calls
 * for the same mac copy new readings into the bound Hardware and post fillData again, which
 * subclasses override to draw their own views. The swipe actions check the group's auth bits
 * before launching a screen with the item's id and gid.
 */
package com.galbevo.iot.ux.holder;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aitsuki.swipe.SwipeItemLayout;
import com.galbevo.iot.R;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.push.RealtimeDataListener;
import com.galbevo.iot.utils.IconUtils;
import com.galbevo.iot.ux.ActivityEditHardware;
import com.galbevo.iot.ux.ActivitySetHardwareValue;
import com.galbevo.iot.ux.HistoryControlActivity;
import com.galbevo.iot.ux.HistoryDataActivity;

import java.util.Map;

public class BaseDataViewHolder extends RecyclerView.ViewHolder implements RealtimeDataListener {

    protected TextView txtTitle;
    protected View devStatus;
    protected ImageView icon;
    protected View btnSettings;
    protected View btnData;
    protected View btnSetValue;
    public boolean editEnabled = true;
    /**
     * Bound item; it stays null until the first setData, which is why onDataUpdate checks it.
     */
    protected Hardware hwData;
    protected SwipeItemLayout swipeItemLayout;
    protected HardwareGroup group;

    /**
     * Singleton shared by every holder; it supplies both the cached readings used on bind and the
     * pushed updates.
     */
    private MqttServiceManager mqttServiceManager = MqttServiceManager.getInstance();

    public BaseDataViewHolder(View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        devStatus = itemView.findViewById(R.id.dev_status);
        icon = itemView.findViewById(R.id.icon);
        swipeItemLayout = itemView.findViewById(R.id.swipe_layout);

        btnData = swipeItemLayout.findViewById(R.id.btn_data);
        btnSettings = swipeItemLayout.findViewById(R.id.btn_settings);
        btnSetValue = swipeItemLayout.findViewById(R.id.btn_set_value);

        // A row layout may lack any of the action buttons, so listeners are attached only to those
        // found.
        if (btnSetValue != null) {
            btnSetValue.setOnClickListener(this::onClick);
        }
        if (btnData != null) {
            btnData.setOnClickListener(this::onClick);
        }
        if (btnSettings != null) {
            btnSettings.setOnClickListener(this::onClick);
        }
        // Registration happens per holder, so each created holder receives every push and filters
        // it by mac in onDataUpdate.
        mqttServiceManager.addRealtimeDataListener(this);
    }

    private void onClick(View v) {
        // The swipe menu is closed before acting, so the row is not left open behind the next
        // screen or snackbar.
        swipeItemLayout.close();
        if (v == btnSettings) {
            gotoEditHardware();
        } else if (v == btnSetValue) {
            gotoSetValue();
        } else if (v == btnData) {
            gotoHistoryData();
        }
    }

    public void setData(HardwareGroup group, Hardware hw) {
        this.group = group;
        this.hwData = hw;
        // The tag exposes the bound item to code that only holds the row view.
        this.itemView.setTag(hw);
        hwData.isConnected = mqttServiceManager.isOnline(hw.mac);
        // Cached readings replace whatever the Hardware held, so a row shows the latest pushed
        // value as soon as it is bound.
        hw.value = mqttServiceManager.getRealtimeData(hw.mac, hw.addr);
        if (!TextUtils.isEmpty(hw.addr2)) {
            hw.value2 = mqttServiceManager.getRealtimeData(hw.mac, hw.addr2);
        }
        txtTitle.setText(hwData.name);
        int iconId = IconUtils.getResourceId(icon.getContext(), hw.icon);
        icon.setImageResource(iconId);

        // Writing a value needs addr2. gotoSetValue also returns early when it is empty. Set both
        // ways, since holders are recycled across items.
        if (btnSetValue != null) {
            btnSetValue.setVisibility(TextUtils.isEmpty(hw.addr2) ? View.GONE : View.VISIBLE);
        }
        fillData();
    }

    public void fillData() {
        // isConnected is a Boolean; null is drawn the same as offline.
        devStatus.setActivated(hwData.isConnected != null && hwData.isConnected);
    }

    @Override
    public void onDataUpdate(String aMac, Map<String, Object> realtimeData) {
        // A holder not yet bound takes no update.
        if (hwData != null && TextUtils.equals(aMac, hwData.mac)) {
            // Only addresses present in the push overwrite stored values; an absent address keeps
            // its previous reading.
            if (realtimeData.containsKey(hwData.addr)) {
                hwData.value = realtimeData.get(hwData.addr);
            }
            if (!TextUtils.isEmpty(hwData.addr2) && realtimeData.containsKey(hwData.addr2)) {
                hwData.value2 = realtimeData.get(hwData.addr2);
            }

            // Online state is read again from the manager on each update rather than taken from
            // the payload.
            hwData.isConnected = mqttServiceManager.isOnline(aMac);

            // post runs fillData on the UI thread through the row's view, after the fields above
            // have been updated.
            txtTitle.post(new Runnable() {
                @Override
                public void run() {
                    fillData();
                }
            });
        }
    }


    private void gotoEditHardware() {
        // bit 4: permission to edit the group
        if ((group.auth & PermissionDef.EDIT) == 0) {
            // Without the edit bit a snackbar explains the refusal and no screen opens.
            Snackbar.make(itemView, "您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT)
                    .show();
            return;
        }
        Context context = itemView.getContext();
        Intent intent = new Intent(context, ActivityEditHardware.class);
        intent.putExtra("id", hwData.id);
        intent.putExtra("gid", group.gid);
        context.startActivity(intent);
    }

    private void gotoSetValue() {
        if (TextUtils.isEmpty(hwData.addr2)) {
            return;
        }
        Context context = itemView.getContext();
        // bit 2: permission to operate devices
        if ((group.auth & PermissionDef.CONTROL) == 0) {
            Snackbar.make(itemView, "您无权限操作，请联系分组管理员。", Snackbar.LENGTH_SHORT)
                    .show();
            return;
        }
        Intent intent = new Intent(context, ActivitySetHardwareValue.class);
        intent.putExtra("id", hwData.id);
        intent.putExtra("gid", group.gid);
        context.startActivity(intent);
    }

    private void gotoHistoryData() {
        Context context = itemView.getContext();
        Intent intent;
        // Relay items open the control history screen; every other type opens the data history
        // screen.
        if (hwData.type == HardwareType.RELAY) {
            intent = new Intent(context, HistoryControlActivity.class);
        } else {
            intent = new Intent(context, HistoryDataActivity.class);
        }
        intent.putExtra("id", hwData.id);
        intent.putExtra("gid", group.gid);
        context.startActivity(intent);
    }
}
