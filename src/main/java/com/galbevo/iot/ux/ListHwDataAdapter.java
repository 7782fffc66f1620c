/*
 * Shows the hardware items of one HardwareGroup as RecyclerView rows, picking a layout and holder
 * from each item's type, and keeps MQTT subscriptions matched to the MACs in that group. setData
 * stores the group and calls notifyDataSetChanged; the data observer registered in the constructor
 * then runs onDataSetChanged, which subscribes new MACs and unsubscribes dropped ones. Each holder
 * listens to MqttServiceManager for realtime values, seeds its Hardware from the manager's cache
 * when bound, and redraws when an update for its MAC arrives. Relay rows send switch commands
 * through HttpApiInstance after checking group.auth and the online flag, and every row can open
 * edit and history screens.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aitsuki.swipe.SwipeItemLayout;
import com.galbevo.iot.R;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.http.bean.SendCmdRequest;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.push.RealtimeDataListener;
import com.galbevo.iot.utils.FontUtils;
import com.galbevo.iot.utils.IconUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ListHwDataAdapter extends RecyclerView.Adapter implements View.OnLongClickListener {

    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until setData(HardwareGroup) is called. getItemCount reports zero for a null group or
     * list, so getItemViewType and onBindViewHolder are only asked for positions that exist.
     */
    private HardwareGroup group;
    private UxActionListener uxActionListener;

    public void setUxActionListener(UxActionListener uxActionListener)
    {
        this.uxActionListener = uxActionListener;
    }

    /**
     * Registering here makes every notifyDataSetChanged on this adapter also update subscriptions,
     * so callers never manage topics themselves.
     */
    public ListHwDataAdapter() {
        this.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's HardwareType number is used directly as the view type, which is why
        // onCreateViewHolder switches on the same constants.
        return group.hardwareList.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        SimpleViewHolder holder = null;
        View v;
        // RELAY_STATE and RELAY share RelayViewHolder and differ only in the inflated layout;
        // DIGITAL_VALUE gets ValueViewHolder.
        switch (viewType) {
            case HardwareType.RELAY_STATE:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_warehouse_status, viewGroup, false);
                holder = new RelayViewHolder(v);
                break;
            case HardwareType.RELAY:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_warehouse_relay, viewGroup, false);
                holder = new RelayViewHolder(v);
                break;

            case HardwareType.DIGITAL_VALUE:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_warehouse_show_value, viewGroup, false);
                holder = new ValueViewHolder(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SimpleViewHolder) holder).bindData(group.gid, group.hardwareList.get(position));
    }

    @Override
    public int getItemCount() {
        return (group == null || group.hardwareList == null) ? 0 : group.hardwareList.size();
    }

    public void setData(String str) {

    }

    public void setData(HardwareGroup group) {
        this.group = group;
        // Besides redrawing, this whole-set notification is what triggers the subscription diff
        // through dataObserver.
        notifyDataSetChanged();
    }

    /**
     * MACs this adapter is currently subscribed for; onDataSetChanged diffs the new group against
     * it.
     */
    private Set<String> mMacSet = new HashSet<>();

    /**
     * Only onChanged is overridden, so item-range notifications leave subscriptions as they are;
     * setData uses the whole-set notification.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            onDataSetChanged();
        }
    };

    // Keeps MQTT subscriptions in sync with the MAC addresses of the current group
    private void onDataSetChanged() {
        // Example: tracked {A, B}, new list {B, C}. B is found in both and removed from addSet, A
        // goes to removeSet, so addSet ends as {C}. mMacSet becomes {B, C}, C is subscribed and A
        // unsubscribed. A MAC shared by several items enters the set once.
        Set<String> removeSet = new HashSet<>();
        Set<String> addSet = new HashSet<>();
        // A null group or list leaves addSet empty, so every tracked MAC lands in removeSet and is
        // unsubscribed.
        if (group != null && group.hardwareList != null) {
            for (Hardware hardware : group.hardwareList) {
                addSet.add(hardware.mac);
            }
        }
        for (String mac : mMacSet) {
            if (addSet.contains(mac)) {
                addSet.remove(mac);
            } else {
                removeSet.add(mac);
            }
        }
        // addSet now holds only MACs not yet tracked and removeSet only tracked ones, so the two
        // sets are disjoint and these two calls can run in either order.
        mMacSet.addAll(addSet);
        mMacSet.removeAll(removeSet);

        // Each call is skipped when its set is empty, so a change that keeps the same MACs sends
        // nothing to the MQTT manager.
        if (addSet.size() > 0)
            MqttServiceManager.getInstance().subscribeTopics(generateTopics(addSet));
        if (removeSet.size() > 0)
            MqttServiceManager.getInstance().unSubscribeTopics(generateTopics(removeSet));
    }

    /**
     * Scratch buffer reused by generateTopics; it is cleared before each MAC so topics do not run
     * together.
     */
    private StringBuilder sb = new StringBuilder();

    /**
     * Builds one topic per non-empty MAC by prefixing "/v1/corx/data/", e.g. MAC X gives
     * "/v1/corx/data/X". It serves both the subscribe and the unsubscribe path despite the
     * parameter name. Empty or null MACs are skipped, so the result can be an empty set.
     */
    private Set<String> generateTopics(Set<String> addSet) {
        Set<String> topics = new HashSet<>();
        for (String mac : addSet) {
            if (TextUtils.isEmpty(mac))
                continue;
            sb.setLength(0);
            sb.append("/v1/corx/data/").append(mac);
            topics.add(sb.toString());
        }
        return topics;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false in both branches, so the long click is never consumed; a tag that is not a
        // Hardware also shows a short Snackbar.
        if (v.getTag() instanceof Hardware) {
            // long clicks on hardware items are not consumed
        }else{
            Snackbar.make(v, "该项无数据", Snackbar.LENGTH_SHORT).show();
        }
        return false;
    }

    public void setOnLongClickListener(OnItemLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    private OnItemLongClickListener onLongClickListener;

    /**
     * Relay row. Swipe button0, button1 and button2 map to on, stop and off, each allowed only
     * with the CONTROL bit in group.auth and a device marked online. fillData sets which buttons
     * show and the status text from subType and the cached values.
     */
    private class RelayViewHolder extends SimpleViewHolder {

        /**
         * Both flags are recomputed from subType in each fillData, because a recycled holder may
         * be bound to a different relay.
         */
        protected boolean isCombined;
        protected boolean isTriggerPulse;

        RelayViewHolder(@NonNull View itemView) {
            super(itemView);

            // Not cancelable, so the user waits until sendCmd's observer hides it.
            progressDialog = new ProgressDialog(itemView.getContext());
            progressDialog.setMessage("正在执行，请稍候...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onRight0Click() {
            // Permission is checked before connectivity. isConnected is a Boolean, and null counts
            // as offline just like false.
            if ((group.auth & PermissionDef.CONTROL) != 0) {
                if (mHardware.isConnected != null && mHardware.isConnected) {
                    doSwitchOn(itemView.getContext());
                } else {
                    showMsg("设备不在线！");
                }
            } else {
                showMsg("无操作权限");
            }

        }

        @Override
        protected void onRight1Click() {
            if ((group.auth & PermissionDef.CONTROL) != 0) {
                if (mHardware.isConnected != null && mHardware.isConnected) {
                    doSwitchStop(itemView.getContext());
                } else {
                    showMsg("设备不在线！");
                }
            } else {
                showMsg("无操作权限");
            }
        }

        @Override
        protected void onRight2Click() {
            if ((group.auth & PermissionDef.CONTROL) != 0) {
                if (mHardware.isConnected != null && mHardware.isConnected) {
                    doSwitchOff(itemView.getContext());
                } else {
                    showMsg("设备不在线！");
                }
            } else {
                showMsg("无操作权限");
            }
        }

        protected void doSwitchStop(Context context) {
            // Stop sends 0 and 0 for every subtype.
            SendCmdRequest req = new SendCmdRequest(mHardware, 0, 0);
            sendCmd(req);
        }

        protected void doSwitchOn(Context context) {
            SendCmdRequest req;
            // Combined relays take two values, with on sending 1 and 0 and off sending 0 and 1;
            // other relays get a single 1 or 0.
            if (isCombined) {
                req = new SendCmdRequest(mHardware, 1, 0);
            } else {
                req = new SendCmdRequest(mHardware, 1);
            }
            sendCmd(req);
        }

        protected void doSwitchOff(Context context) {
            SendCmdRequest req;
            if (isCombined) {
                req = new SendCmdRequest(mHardware, 0, 1);
            } else {
                req = new SendCmdRequest(mHardware, 0);
            }
            sendCmd(req);
        }

        ProgressDialog progressDialog;
        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.hide();
                removeMessages(-1);
                if (msg.what == -1) {
                    showMsg("操作超时，请稍候再试！");
                } else if (msg.arg1 != 1) {
                    showMsg("操作失败，请稍候再试！");
                }
            }
        };

        private void sendCmd(SendCmdRequest req) {
            progressDialog.show();
            // The dialog is hidden on any response. Result 2003 is reported as no response in
            // time, any other failed result as a failure, and success shows nothing.
            HttpApiInstance.api.sendCmd(req).observeForever(new Observer<ApiResponse<EmptyDataBean>>() {
                @Override
                public void onChanged(ApiResponse<EmptyDataBean> apiResponse) {
                    progressDialog.hide();

                    if (apiResponse == null) {
                        showMsg("服务不可用");
                    } else if (apiResponse.hasNetworkError()) {
                        showMsg("网络异常");
                    } else if (!apiResponse.isHttpSuccessful()) {
                        showMsg("服务不可用");
                    } else if (apiResponse.result == 2003) {
                        showMsg("超时未响应");
                    } else if (!apiResponse.isSuccessful()) {
                        showMsg("操作失败，请稍候再试！");
                    }
                }
            });
        }

        private void showMsg(String msg) {
            // Anchored to this row's view, so the message appears in the list's window.
            Snackbar.make(itemView, msg, Snackbar.LENGTH_SHORT).show();
        }

        @Override
        protected void fillData() {
            // Three modes follow from subType: combined shows all three buttons; the pulse subtype
            // hides button2 and relabels button0 with state0 or a default; any other shows on and
            // off only.
            isCombined = mHardware.subType == HardwareType.SUB_TYPE_RELAY_COMBIINED;
            isTriggerPulse = mHardware.subType == HardwareType.SUB_TYPE_RELAY_DIANDONG;

            if (mMenuRight1 != null)
                mMenuRight1.setVisibility(isCombined ? View.VISIBLE : View.GONE);
            if (mMenuRight2 != null)
                mMenuRight2.setVisibility(isTriggerPulse ? View.GONE : View.VISIBLE);
            if (mMenuRight0 != null) {
                ((TextView) mMenuRight0).setText(isTriggerPulse ? (TextUtils.isEmpty(mHardware.state0) ? "触发" : mHardware.state0) : "开");
            }

            // Tri-state, with null meaning unknown. Combined, value 1 gives true whatever value2
            // is, value 0 with value2 1 gives false, and both 0 stays null and shows the stop
            // text. Other modes give true only for Integer 1; any other Integer gives false, and a
            // null or non-Integer value stays null.
            Boolean isOn = null;

            if (mHardware.value instanceof Integer) {
                if (isCombined) {
                    if ((Integer) (mHardware.value) == 1) {
                        isOn = true;
                    } else if (mHardware.value2 instanceof Integer && (Integer) (mHardware.value2) == 1) {
                        isOn = false;
                    }
                } else {
                    isOn = (Integer) (mHardware.value) == 1;
                }
            }

            if (isTriggerPulse) {
                if (isOn != null) {
                    if (isOn) {
                        mValueView.setText("已触发");
                        mValueView.setTextColor(ContextCompat.getColor(mValueView.getContext(), R.color.relay_on));
                    } else {
                        mValueView.setText("未触发");
                        mValueView.setTextColor(ContextCompat.getColor(mValueView.getContext(), R.color.relay_off));
                    }
                } else {
                    // Reset as well, since holders are recycled across items.
                    mValueView.setText("未知");
                    mValueView.setTextColor(ContextCompat.getColor(mValueView.getContext(), R.color.relay_stop));
                }
            } else {
                // Reset to visible on every bind, since a recycled view may carry another state.
                mValueView.setVisibility(View.VISIBLE);
                if (isOn == null) {
                    mValueView.setText(isCombined ? "停" : "未知");
                    mValueView.setTextColor(ContextCompat.getColor(mValueView.getContext(), R.color.relay_stop));
                } else if (isOn) {
                    // Non-empty custom labels state1 and state0 replace the default on and off
                    // texts.
                    mValueView.setText(TextUtils.isEmpty(mHardware.state1) ? "开" : mHardware.state1);
                    mValueView.setTextColor(ContextCompat.getColor(mValueView.getContext(), R.color.relay_on));
                } else {
                    mValueView.setText(TextUtils.isEmpty(mHardware.state0) ? "关" : mHardware.state0);
                    mValueView.setTextColor(ContextCompat.getColor(mValueView.getContext(), R.color.relay_off));
                }
            }
        }
    }

    /**
     * Numeric row that shows the current value with its unit. A set-value button appears only when
     * addr2 is non-empty and, with the CONTROL bit, opens ActivitySetHardwareValue with the
     * hardware id and group gid.
     */
    private class ValueViewHolder extends SimpleViewHolder {

        private View mBtnSetValue;

        ValueViewHolder(@NonNull View itemView) {
            super(itemView);

            // Loaded once per holder; when the asset gives no typeface, the layout's font stays.
            Typeface typeface = FontUtils.getFontFromAssets(itemView.getContext(), "fonts/DIN-Medium.otf");
            if (typeface != null) {
                mValueView.setTypeface(typeface);
            }

            mBtnSetValue = itemView.findViewById(R.id.btn_set_value);
            mBtnSetValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the visibility rule in bindData: without addr2 there is no address
                    // to write, so nothing opens.
                    if (TextUtils.isEmpty(mHardware.addr2)) return;

                    Context context = itemView.getContext();
                    if ((group.auth & PermissionDef.CONTROL) == 0) {
                        Snackbar.make(itemView, "您无权限操作，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(context, ActivitySetHardwareValue.class);
                    intent.putExtra("id", mHardware.id);
                    intent.putExtra("gid", group.gid);
                    context.startActivity(intent);

                }
            });
        }

        @Override
        public void bindData(int gid, Hardware hardware) {
            // The parent call fills the model and runs fillData; unit text and button visibility
            // are set afterwards.
            super.bindData(gid, hardware);
            if (hardware != null)
                mUnit.setText(hardware.unit);
            if (TextUtils.isEmpty(hardware.addr2)) {
                mBtnSetValue.setVisibility(View.GONE);
            } else {
                mBtnSetValue.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void fillData() {
            if (mHardware != null && mHardware.value != null) {
                // Whatever object the cache or an MQTT update stored is shown through toString; a
                // missing value shows a dash placeholder.
                mValueView.setText(mHardware.value.toString());
            } else {
                mValueView.setText("--");
            }
        }
    }

    /**
     * Base row holder. It finds the views shared by all layouts, routes clicks by view id,
     * refreshes its Hardware from the MQTT cache on bind and takes realtime updates as a listener.
     * Subclasses supply fillData and may override the three right-button handlers.
     */
    private abstract class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RealtimeDataListener {

        private MqttServiceManager mqttServiceManager = MqttServiceManager.getInstance();
        private final SwipeItemLayout mSwipeItemLayout;
        protected final View mMenuRight0;
        protected final View mMenuRight1;
        protected final View mMenuRight2;
        private final TextView mTitleView;
        protected final TextView mValueView;
        protected final View mMenuSettings;
        protected final View mDevStatusView;
        protected final ImageView mIcon;
        protected final TextView mUnit;

        protected Hardware mHardware;
        protected int gid;

        SimpleViewHolder(@NonNull View v) {
            super(v);
            // Registered once at creation, so the holder receives updates for every device
            // whatever item it is bound to; onDataUpdate filters by MAC.
            mqttServiceManager.addRealtimeDataListener(this);
            mSwipeItemLayout = v.findViewById(R.id.swipe_layout);
            mMenuRight0 = v.findViewById(R.id.button0);
            mMenuRight1 = v.findViewById(R.id.button1);
            mMenuRight2 = v.findViewById(R.id.button2);
            mTitleView = v.findViewById(R.id.tv_title);
            mValueView = v.findViewById(R.id.tv_value);
            mMenuSettings = v.findViewById(R.id.btn_settings);
            mDevStatusView = v.findViewById(R.id.hw_status);
            mIcon = v.findViewById(R.id.icon);
            mUnit = v.findViewById(R.id.tv_unit);

            mSwipeItemLayout.setSwipeEnable(true);
            v.findViewById(R.id.btn_data).setOnClickListener(this);
            mMenuSettings.setOnClickListener(this);
            // The three right buttons are absent from some layouts, hence the null checks, while
            // btn_data and btn_settings are used without checks.
            if (mMenuRight1 != null)
                mMenuRight1.setOnClickListener(this);
            if (mMenuRight2 != null)
                mMenuRight2.setOnClickListener(this);
            if (mMenuRight0 != null)
                mMenuRight0.setOnClickListener(this);
        }

        public void bindData(int gid, Hardware hardware) {
            this.gid = gid;
            this.mHardware = hardware;

            // Overwrites the model's online flag and both values from the manager's cache on every
            // bind, so a rebound row shows the latest known state rather than what the item was
            // loaded with.
            this.mHardware.isConnected = mqttServiceManager.isOnline(mHardware.mac);
            this.mHardware.value = mqttServiceManager.getRealtimeData(mHardware.mac, mHardware.addr);
            this.mHardware.value2 = mqttServiceManager.getRealtimeData(mHardware.mac, mHardware.addr2);

            mTitleView.setText(hardware.name);

            mIcon.setImageResource(IconUtils.getResourceId(mIcon.getContext(), hardware.icon));
            // Status and fillData run only after the model is refreshed, so both read current
            // values.
            updateDevStatus();

            fillData();
        }

        private void updateDevStatus() {
            // An unknown online state shows as inactive.
            boolean isActivated = (mHardware.isConnected != null) ? mHardware.isConnected : false;
            mDevStatusView.setActivated(isActivated);
        }

        protected abstract void fillData();

        @Override
        public void onClick(View v) {
            // The swipe menu closes on any click, before the null check, so it closes even on a
            // row with no item bound.
            mSwipeItemLayout.close();
            if (mHardware == null) {
                return;
            }
            // Views with other ids fall through and do nothing.
            switch (v.getId()) {
                case R.id.btn_settings:
                    gotoEditHardware();
                    break;
                case R.id.btn_data:
                    gotoHistoryData();
                    break;
                case R.id.button0:
                    onRight0Click();
                    break;
                case R.id.button1:
                    onRight1Click();
                    break;
                case R.id.button2:
                    onRight2Click();
                    break;
            }

        }

        /**
         * No-ops by default; only RelayViewHolder overrides the three right-button handlers.
         */
        protected void onRight0Click() {
        }

        protected void onRight1Click() {
        }

        protected void onRight2Click() {
        }

        private void gotoHistoryData() {
            Context context = itemView.getContext();
            // Only RELAY items open HistoryControlActivity; RELAY_STATE and value items open
            // HistoryDataActivity.
            Class clazz = mHardware.type == HardwareType.RELAY ? HistoryControlActivity.class : HistoryDataActivity.class;
            Intent intent = new Intent(context, clazz);
            intent.putExtra("id", mHardware.id);
            intent.putExtra("gid", group.gid);
            context.startActivity(intent);
        }

        private void gotoEditHardware() {
            // Editing requires the EDIT bit of group.auth, a different bit from the CONTROL bit
            // used for commands.
            if ((group.auth & PermissionDef.EDIT) == 0) {
                Snackbar.make(itemView, "您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
                return;
            }

            Context context = itemView.getContext();
            Intent intent = new Intent(context, ActivityEditHardware.class);
            intent.putExtra("id", mHardware.id);
            // The gid saved at bind time, which onBindViewHolder takes from the same group.
            intent.putExtra("gid", gid);
            context.startActivity(intent);
        }

        @Override
        public void onDataUpdate(String did, Map<String, Object> values) {
            // Every holder receives every device's update, so only updates for the bound MAC are
            // applied; a holder not yet bound takes none. The model is updated here, and
            // redrawing is posted to the view's thread.
            if (mHardware != null && TextUtils.equals(did, mHardware.mac)) {
                // Only keys present in the map replace values, so a partial update keeps the other
                // value. value2 is touched only when addr2 is set, and the online flag is read
                // again on each update.
                if (values.containsKey(mHardware.addr)) {
                    mHardware.value = values.get(mHardware.addr);
                }
                if (!TextUtils.isEmpty(mHardware.addr2) && values.containsKey(mHardware.addr2)) {
                    mHardware.value2 = values.get(mHardware.addr2);
                }
                mHardware.isConnected = mqttServiceManager.isOnline(did);
                mTitleView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDevStatus();
                        fillData();
                    }
                });
            }
        }
    }

    public interface UxActionListener {
        /**
         * Receives the affected Hardware and an action name as a string.
         */
        void onHardwareMenuClick(Hardware hardware, String action);
    }
}
