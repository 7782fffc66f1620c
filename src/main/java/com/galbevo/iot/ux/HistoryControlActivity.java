/*
 * Shows one day of control records for a single piece of hardware: a horizontal bar chart that
 * counts the records by control type, and a list of the records. The group and the hardware are
 * looked up in DataCache from the "gid" and "id" intent extras, and if either is missing the
 * screen closes before any view is set up. Every day change goes through loadChartData: the
 * previous and next handlers, the date picker and a retry tap. loadChartData fixes the day window
 * and calls loadHistory, and the response fills mHistoryDataList, which both the chart and the
 * list adapter read.
 */
package com.galbevo.iot.ux;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.HistoryControlRecord;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.ux.view.ControlDetailDialog;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryControlActivity extends BaseCompatActivity {

    private final DataAdapter dataAdapter = new DataAdapter();
    /**
     * Attached to each row's details view in onCreateViewHolder. onBindViewHolder puts the bound
     * record in that view's tag, so the instanceof check skips a view that has no record.
     */
    private final View.OnClickListener onRecordClick = view -> {
        if (view.getTag() instanceof HistoryControlRecord) {
            HistoryControlRecord r = (HistoryControlRecord) view.getTag();
            new ControlDetailDialog(HistoryControlActivity.this, HistoryControlActivity.this.group, r).show();
        }
    };
    private HorizontalBarChart chart;
    /**
     * The day being shown. After loadChartData it holds local midnight of that day, and the next
     * and previous handlers step from it.
     */
    private Date mChartDate = new Date();
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat mShortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private View progressBarChart;
    private TextView tvChartDate, tvChartLoadError;
    private RecyclerView recyclerView;
    private View mLoadFailView;
    private int devId = -1;
    private int id = -1;
    private String address = null;
    private String address2 = null;
    protected Hardware hardware;
    private String name;
    private IotDevice device;
    private String unit;
    /**
     * Null before the first response and after a failed one. The adapter shows the rows in reverse
     * of this list's order.
     */
    private List<HistoryControlRecord> mHistoryDataList;
    private HardwareGroup group;
    private int[] typeIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_control);

        // When loadParams fails it has already called finish, and returning here skips all view
        // setup and the first load.
        if (!loadParams()) return;

        mLoadFailView = findViewById(R.id.ll_load_fail);
        progressBarChart = findViewById(R.id.loading_chart);
        tvChartDate = findViewById(R.id.tv_chart_date);
        tvChartLoadError = findViewById(R.id.tv_chart_load_error);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(dataAdapter);

        chart = findViewById(R.id.chart);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(true);
        chart.setScaleXEnabled(false);
        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);
        chart.setMaxVisibleValueCount(6);
        Legend legend = chart.getLegend();
        legend.setTextColor(Color.WHITE);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setFormSize(8f);
        legend.setXEntrySpace(8f);
        legend.setFormToTextSpace(4f);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        // Labels each x position by matching it against the four CTL_TYPE constants.
        // updateChartData places the bars at x = 1 to 4, and an x value that matches no constant
        // is printed as the number itself.
        xAxis.setValueFormatter(((value, axis) -> {
            int type = (int) value;
            if (type == HistoryControlRecord.CTL_TYPE_USER)
                return "手动";
            else if (type == HistoryControlRecord.CTL_TYPE_TASK)
                return "定时";
            else if (type == HistoryControlRecord.CTL_TYPE_TRIGGER)
                return "触发";
            else if (type == HistoryControlRecord.CTL_TYPE_SCENE)
                return "场景";
            return String.valueOf(value);
        }));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);
        // Both y axes hide their tick labels, and the counts appear as value labels on the bars
        // instead.
        leftAxis.setValueFormatter((value, axis) -> "");

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.WHITE);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter((value, axis) -> "");
        rightAxis.setAxisMinimum(0f);
        chart.setFitBars(true);
        chart.animateXY(500, 500);

        setTitle(String.format("%s(%s)", hardware.name, hardware.addr));

        // Starts on today. loadChartData zeroes the time, so the request covers today from local
        // midnight.
        loadChartData(new Date());

        // Retry reloads the day already shown, not today.
        mLoadFailView.setOnClickListener(view -> loadChartData(mChartDate));
        tvChartDate.setOnClickListener(view -> {
            // The Calendar is seeded from the shown day, so the picker opens on it. The chosen
            // year, month and day replace those fields, and loadChartData then clears the time of
            // day.
            final Calendar c = Calendar.getInstance();
            c.setTime(mChartDate);

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    HistoryControlActivity.this,
                    (view1, year, month, dayOfMonth) -> {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        loadChartData(c.getTime());
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();
        });
    }

    private boolean loadParams() {
        typeIds = getResources().getIntArray(R.array.hwTypeId);

        // -1 when the extra is absent, and the cache lookup then decides whether the screen can go
        // on.
        int gid = getIntent().getIntExtra("gid", -1);
        group = DataCache.getInstance().getHardwareGroup(gid);

        if (group == null) {
            Toast.makeText(this, "参数错误，请同步数据后重试！", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        id = getIntent().getIntExtra("id", -1);
        hardware = group.getHardware(id);

        if (hardware == null) {
            Toast.makeText(this, "参数错误，请同步数据后重试！", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        unit = hardware.unit;
        devId = hardware.devId;
        name = hardware.name;
        address = hardware.addr;
        address2 = hardware.addr2;
        device = group.getDevice(devId);

        return true;
    }

    private void loadChartData(Date date) {
        // Clears any highlighted bar before the data changes.
        chart.highlightValue(null);

        // The passed Date object is stored and changed in place. Every caller passes a newly
        // created Date, or mChartDate itself on retry.
        mChartDate = date;
        mChartDate.setSeconds(0);
        mChartDate.setMinutes(0);
        mChartDate.setHours(0);
        // Dividing by 1000 drops the milliseconds, which the three setters leave untouched, so
        // startT falls on the whole second of midnight. For example, a midnight at 1,700,000,000 s
        // gives endT 1,700,086,400, which is 24 hours later.
        long startT = mChartDate.getTime() / 1000;
        long endT = startT + 24 * 60 * 60;
        tvChartDate.setText(mDateFormat.format(mChartDate));

        loadHistory(hardware.id, startT, endT);
    }

    /**
     * Counts the loaded records per control type and writes one bar per type into the chart. The
     * four data sets are created on first use, and later calls only replace their entries, so the
     * colours and formatters set once are kept.
     */
    private void updateChartData() {
        int value1 = 0;
        int value2 = 0;
        int value3 = 0;
        int value4 = 0;

        if (mHistoryDataList != null) {
            for (HistoryControlRecord record : mHistoryDataList) {
                // parse runs before getType, so the type is read from the parsed record. A record
                // of any other type is not counted.
                record.parse();
                switch (record.getType()) {
                    case HistoryControlRecord.CTL_TYPE_USER:
                        value1++;
                        break;
                    case HistoryControlRecord.CTL_TYPE_TASK:
                        value2++;
                        break;
                    case HistoryControlRecord.CTL_TYPE_TRIGGER:
                        value3++;
                        break;
                    case HistoryControlRecord.CTL_TYPE_SCENE:
                        value4++;
                        break;
                }
            }
        }

        int max = Math.max(Math.max(Math.max(value1, value2), value3), value4);
        // small placeholder height so that empty categories still show a bar
        float minStartValue = Math.min(max / 100.0f, 0.9f);
        // Worked example: counts 50, 0, 3 and 0 give max 50 and minStartValue 0.5, so the two
        // empty types draw a bar 0.5 high that the int formatter labels 0. With max 200 the height
        // is capped at 0.9, and with every count at zero it is 0.
        int[] values = {value1, value2, value3, value4};

        int[] colors = {
                Color.parseColor("#a4579d"),//手动
                Color.parseColor("#17abe3"),//定时
                Color.parseColor("#7cba59"),//触发
                Color.parseColor("#eeb173"),//场景
        };

        String[] titles = {
                "手动控制",
                "定时动作",
                "触发动作",
                "场景动作",
        };

        // Created once. Later calls reuse it, because the per-index branch below updates the
        // existing data sets.
        if (chart.getData() == null) {
            BarData data = new BarData();
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(9f);
            chart.setData(data);
        }

        for (int i = 0; i < 4; i++) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            // Bar i sits at x = i + 1. Each type has its own data set, so each gets its own colour
            // and legend entry.
            entries.add(new BarEntry(i + 1, values[i] == 0 ? minStartValue : values[i]));
            if (chart.getData().getDataSetCount() > i) {
                ((BarDataSet) chart.getData().getDataSetByIndex(i)).setValues(entries);
            } else {
                BarDataSet dataSet = new BarDataSet(entries, titles[i]);
                dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                dataSet.setColor(colors[i]);
                dataSet.setValueTextColor(Color.WHITE);
                dataSet.setValueTextSize(12f);
                dataSet.setDrawValues(true);
                dataSet.setHighLightColor(Color.rgb(244, 117, 117));
                dataSet.setValueFormatter(new IValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        // The cast truncates, which is why placeholder heights below 1 show as 0.
                        return String.valueOf((int) value);
                    }
                });

                chart.getData().addDataSet(dataSet);
            }
        }

        // Both notifications are needed: first the data object recomputes its min and max from the
        // new entries, then the chart recomputes its axes and legend before invalidate redraws it.
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        chart.setVisibility(View.VISIBLE);
        chart.invalidate();
    }

    private void loadHistory(int id, long startT, long endT) {
        progressBarChart.setVisibility(View.VISIBLE);
        mLoadFailView.setVisibility(View.INVISIBLE);

        HttpApiInstance.api.getControlRecord(id, startT, endT).observe(this, response -> {
            progressBarChart.setVisibility(View.INVISIBLE);
            // A null response and an unsuccessful one are handled the same way: the chart is
            // hidden and the failure view shows the load-error text.
            if (response == null || !response.isSuccessful()) {
                // The earlier day's rows go too, so none of them shows under the new date.
                mHistoryDataList = null;
                tvChartLoadError.setText("加载失败");
                mLoadFailView.setVisibility(View.VISIBLE);
                chart.setVisibility(View.INVISIBLE);
            } else {
                mHistoryDataList = response.data;
                // A successful response with a null or empty list shows the no-data text in the
                // same failure view.
                if (mHistoryDataList == null || mHistoryDataList.size() <= 0) {
                    tvChartLoadError.setText("无数据");
                    mLoadFailView.setVisibility(View.VISIBLE);
                    chart.setVisibility(View.INVISIBLE);
                } else {
                    updateChartData();
                }
            }

            // Runs for every outcome, so the list always matches mHistoryDataList, which is null
            // after a failure and may be empty.
            recyclerView.scrollToPosition(0);
            dataAdapter.notifyDataSetChanged();
        });
    }

    public void onClickChartNext(View view) {
        // mChartDate is at midnight, so nextDay is the next midnight. If that is still later than
        // now the call is ignored, which keeps today as the newest day that can be shown.
        long nextD = mChartDate.getTime() + 86400 * 1000L;

        Date today = new Date();
        Date nextDay = new Date(nextD);

        if (nextDay.after(today)) {
            return;
        }

        loadChartData(nextDay);
    }

    public void onClickChartPre(View view) {

        // There is no lower bound, so any earlier day can be requested.
        Date previousDay = new Date(mChartDate.getTime() - 86400 * 1000L);
        loadChartData(previousDay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection is reported as handled, with no action taken.
        return true;
    }

    private static class DataViewHolder extends RecyclerView.ViewHolder {

        public TextView tvTime;
        public TextView tvAction;
        public TextView tvType;
        public ImageView ivHasResponse;
        public View vDetails;


        public DataViewHolder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvAction = itemView.findViewById(R.id.tv_action);
            tvType = itemView.findViewById(R.id.tv_type);
            ivHasResponse = itemView.findViewById(R.id.iv_has_response);
            vDetails = itemView.findViewById(R.id.iv_details);
        }

    }

    private class DataAdapter extends RecyclerView.Adapter<DataViewHolder> {

        @Override
        public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_control, parent, false);
            DataViewHolder holder = new DataViewHolder(v);
            holder.vDetails.setOnClickListener(onRecordClick);
            return holder;
        }

        @Override
        public void onBindViewHolder(DataViewHolder holder, int position) {
            // Rows run in reverse order of the list: with 3 records, position 0 binds index 2 and
            // position 2 binds index 0.
            HistoryControlRecord data = mHistoryDataList.get(mHistoryDataList.size() - position - 1);

            holder.tvTime.setText(mTimeFormat.format(data.getCtime()));
            holder.tvAction.setText(data.getDescription());
            holder.tvType.setText(data.getTypeName());
            // A null or empty response string shows the wrong icon, and any text shows the yes
            // icon.
            holder.ivHasResponse.setImageResource(TextUtils.isEmpty(data.getResponse()) ? R.drawable.ic_wrong : R.drawable.ic_yes);
            // onRecordClick reads this tag back when the details view is tapped.
            holder.vDetails.setTag(data);
        }

        @Override
        public int getItemCount() {
            return mHistoryDataList == null ? 0 : mHistoryDataList.size();
        }

    }

}
