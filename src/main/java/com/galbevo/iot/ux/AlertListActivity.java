/*
 * Shows two switchable lists in one RecyclerView: device trigger history and user notifications,
 * chosen by two radio buttons. Trigger history flows through the shared DataCache LiveData:
 * loadTriggerHistory fetches from the HTTP API and adds to the cache, and the activity's cache
 * observer pushes the result into DeviceAlertAdapter. Notifications are fetched straight into
 * UserNotifyAdapter. Checking a button swaps the adapter and starts a fresh load. The shared empty
 * view follows the active adapter's item count, and one lazily created ProgressDialog covers each
 * request.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.TriggerHistory;
import com.galbevo.iot.model.UserNotification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlertListActivity extends AppCompatActivity {

  private View emptyView;
  private RadioButton rbtnTriggerHistory;
  private RadioButton rbtnNofity;
  private DeviceAlertAdapter alertAdapter;
  private UserNotifyAdapter userNotifyAdapter;
  private RecyclerView recyclerView;

  private ProgressDialog progressDialog;

  /**
   * Theme text color used for trigger messages that are not alarms. It falls back to gray when the
   * theme gives none.
   */
  private int mNotifyColor;
  /**
   * Color for messages whose entry has alertEnabled == 1.
   */
  private int mAlertColor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_alert_list);
    emptyView = findViewById(R.id.layout_empty);
    rbtnNofity = findViewById(R.id.rbtn_notify);
    rbtnTriggerHistory = findViewById(R.id.rbtn_trigger);

    mAlertColor = getResources().getColor(R.color.deep_orange);
    // Resolves the theme's textAppearance style, then reads that style's textColor. The TypedArray
    // is recycled once the color has been read.
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textAppearance, typedValue, true);
    int[] textColorAttr = new int[]{android.R.attr.textColor};
    TypedArray typedArray = obtainStyledAttributes(typedValue.resourceId, textColorAttr);
    mNotifyColor = typedArray.getColor(0, Color.GRAY);
    typedArray.recycle();

    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    alertAdapter = new DeviceAlertAdapter();
    userNotifyAdapter = new UserNotifyAdapter();

    // Registered before any tab is checked, so cache updates made by loadTriggerHistory always
    // reach the adapter. The empty view is only touched while the trigger tab is active, so it
    // cannot override the notification tab's state.
    DataCache.getInstance().getDeviceAlertLiveData()
        .observe(this, new Observer<List<TriggerHistory>>() {
          @Override
          public void onChanged(List<TriggerHistory> deviceAlerts) {
            alertAdapter.setData(deviceAlerts);
            if (rbtnTriggerHistory.isChecked()) {
              emptyView.setVisibility(alertAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
            }
          }
        });

    // Each time a tab is checked it sets the empty state, swaps the adapter and refetches, so
    // switching back and forth repeats the requests.
    rbtnTriggerHistory.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        emptyView.setVisibility(alertAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        recyclerView.setAdapter(alertAdapter);
        loadTriggerHistory();
      }
    });
    rbtnNofity.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        recyclerView.setAdapter(userNotifyAdapter);
        loadUserNotification();
      }
    });
    // Runs after both listeners are attached, so this check change is handled by the notify
    // listener and loads notifications at startup.
    rbtnNofity.setChecked(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The dialog is dismissed so it does not stay attached to the window of a destroyed activity.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  private void loadTriggerHistory() {
    showLoading();
    // The API range is in seconds, not milliseconds.
    long endTime = System.currentTimeMillis() / 1000;
    List<TriggerHistory> cachedAlerts = DataCache.getInstance().getDeviceAlertLiveData()
        .getValue();
    // Fetch only entries newer than the cached ones, otherwise the last seven days
    long startTime;
    if (cachedAlerts != null && cachedAlerts.size() > 0) {
      // Index 0 is treated as the newest cached entry. Starting one second after its timestamp
      // skips it, e.g. a newest timestamp of 1000 gives a startTime of 1001.
      TriggerHistory last = cachedAlerts.get(0);
      startTime = last.getTimestamp() + 1;
    } else {
      // With an empty cache the request covers 604800 seconds, which is seven days before now.
      startTime = endTime - (7 * 86400L);
    }
    HttpApiInstance.api.getTriggerHistory(UserSession.getInstance().getUid(),
        startTime,
        endTime).observe(this, new Observer<ApiResponse<ArrayList<TriggerHistory>>>() {
      @Override
      public void onChanged(ApiResponse<ArrayList<TriggerHistory>> response) {
        hideLoading();
        // On success the data only goes into the cache; the cache observer then updates the
        // adapter and the empty view. On failure the empty view is refreshed from the items
        // already shown.
        if (response != null && response.data != null) {
          DataCache.getInstance().addDeviceAlertList(response.data);
        } else {
          emptyView.setVisibility(alertAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        }
      }
    });
  }

  /**
   * The response replaces the whole list, and a failed request leaves the previous list in place.
   */
  private void loadUserNotification() {
    showLoading();
    HttpApiInstance.api.listNotification(UserSession.getInstance().getUid())
        .observe(this, response -> {
          hideLoading();
          if (response != null && response.data != null) {
            userNotifyAdapter.setData(response.data);
          }
          // Evaluated after either outcome, so a failed first load shows the empty view.
          emptyView.setVisibility(userNotifyAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        });
  }

  /**
   * One dialog is reused across loads. It is not cancelable, so the user waits for each response.
   */
  private void showLoading() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage("加载中，请稍候...");
      progressDialog.setCancelable(false);
    }
    progressDialog.show();
  }

  /**
   * hide keeps the dialog for reuse. This relies on showLoading having created it, which every
   * caller does first.
   */
  private void hideLoading() {
    progressDialog.hide();
  }

  class DeviceAlertAdapter extends RecyclerView.Adapter<DeviceAlertHolder> {

    private List<TriggerHistory> alertList;

    @Override
    public DeviceAlertHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(R.layout.device_alert_card, parent, false);
      return new DeviceAlertHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceAlertHolder holder, int position) {
      TriggerHistory info = alertList.get(position);
      String message;
      // The doubles are compared with a tolerance, so values closer than 0.00001 count as equal.
      // BigDecimal with toPlainString prints 25.0 as "25" and 1.0E-5 as "0.00001", avoiding
      // exponent form.
      if (Math.abs(info.hwValue - info.triggerValue) < 0.00001d) {
        message = String.format(Locale.getDefault(), "%s值为%s，等于触发值", info.hwName,
            new BigDecimal(String.valueOf(info.hwValue)).stripTrailingZeros().toPlainString());
      } else if (info.hwValue < info.triggerValue) {
        message = String.format(Locale.getDefault(), "%s值为%s，小于触发值%s", info.hwName,
            new BigDecimal(String.valueOf(info.hwValue)).stripTrailingZeros().toPlainString(),
            new BigDecimal(String.valueOf(info.triggerValue)).stripTrailingZeros().toPlainString());
      } else {
        message = String.format(Locale.getDefault(), "%s值为%s，大于触发值%s", info.hwName,
            new BigDecimal(String.valueOf(info.hwValue)).stripTrailingZeros().toPlainString(),
            new BigDecimal(String.valueOf(info.triggerValue)).stripTrailingZeros().toPlainString());
      }
      // Non-empty alert text leads the message, with the comparison text in parentheses after it.
      if (!TextUtils.isEmpty(info.alert)) {
        message = String.format(Locale.getDefault(), "%s(%s)", info.alert, message);
      }
      // Only alertEnabled == 1 gets the alarm label and alert color; any other value is shown as a
      // condition-trigger notice in the theme color.
      if (info.alertEnabled == 1) {
        holder.txtMessageType.setText("设备报警通知");
        holder.txtMessage.setTextColor(mAlertColor);
      } else {
        holder.txtMessageType.setText("条件触发通知");
        holder.txtMessage.setTextColor(mNotifyColor);
      }
      holder.txtMessage.setText(message);
      holder.txtTime.setText(info.ts);
      holder.txtDeviceName.setText(info.devName);
      holder.txtDeviceId.setText(info.mac);
    }

    @Override
    public int getItemCount() {
      // alertList is null until the first setData, which gives zero items.
      return alertList != null ? alertList.size() : 0;
    }

    /**
     * The caller's list reference is kept as is, and the whole list is redrawn.
     */
    public void setData(List<TriggerHistory> alertList) {
      this.alertList = alertList;
      notifyDataSetChanged();
    }
  }

  /**
   * Holds the card's views, each found once when the card is inflated.
   */
  static class DeviceAlertHolder extends RecyclerView.ViewHolder {

    TextView txtMessageType;
    TextView txtDeviceId;
    TextView txtDeviceName;
    TextView txtTime;
    TextView txtMessage;

    public DeviceAlertHolder(View itemView) {
      super(itemView);
      txtMessageType = itemView.findViewById(R.id.txt_message_type);
      txtDeviceId = itemView.findViewById(R.id.txt_dev_id);
      txtDeviceName = itemView.findViewById(R.id.txt_dev_name);
      txtTime = itemView.findViewById(R.id.txt_time);
      txtMessage = itemView.findViewById(R.id.txt_message);
    }
  }

  class UserNotifyAdapter extends RecyclerView.Adapter<UserNotifyHolder> {

    private List<UserNotification> dataList;

    @Override
    public UserNotifyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_user_notify_card, parent, false);
      return new UserNotifyHolder(view);
    }

    @Override
    public void onBindViewHolder(UserNotifyHolder holder, int position) {
      UserNotification notification = dataList.get(position);
      // A null ctime shows as empty; otherwise each "T" between the date and time parts becomes a
      // space.
      holder.tvTime.setText(notification.ctime != null ? notification.ctime.replace("T", " ") : "");
      // content is preferred, and msg is used when content is null or empty.
      holder.tvMsg.setText(TextUtils.isEmpty(notification.content) ? notification.msg : notification.content);
    }

    @Override
    public int getItemCount() {
      return dataList != null ? dataList.size() : 0;
    }

    public void setData(List<UserNotification> dataList) {
      this.dataList = dataList;
      notifyDataSetChanged();
    }
  }

  static class UserNotifyHolder extends RecyclerView.ViewHolder {

    TextView tvTime;
    TextView tvMsg;

    public UserNotifyHolder(View itemView) {
      super(itemView);
      tvTime = itemView.findViewById(R.id.txt_time);
      tvMsg = itemView.findViewById(R.id.tv_msg);
    }
  }
}
