/*
 * Shows one hardware item's readings for a single day as a line chart and as a list with the
 * newest reading first. onCreate finds the hardware from the group and hardware ids in the intent,
 * sets up the chart, and loads today. loadChartData moves a date to its midnight and asks
 * loadHistory for that day's span. The callback of loadHistory fills mHistoryDataList, then either
 * redraws the chart through updateChartData or shows the failure view. The chart and the list
 * share mHistoryDataList, and chart x values count milliseconds from mChartDate, so mChartDate
 * must be the shown day whenever either one formats a time.
 */
package com.galbevo.iot.ux;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.HistoryDataItem;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.ux.view.ChartMarkerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryDataActivity extends BaseCompatActivity {

    private LineChart                   chart;
    private int[]                       typeIds;
    private HardwareGroup               group;
    private IotDevice                   device;
    /**
     * Rows of the day shown, in the order the server returns them. It is null before the first
     * load and after a failed one, and both the chart and DataAdapter read it.
     */
    private List<HistoryDataItem>       mHistoryDataList;
    private String                      unit;
    private String                      name;
private RecyclerView recyclerView;
    private View                        mLoadFailView;
    private View                        progressBarChart;
    private TextView                    tvChartDate;
    private TextView                    tvChartLoadError;
    /**
     * Created with the activity and set on the RecyclerView in onCreate; it reads mHistoryDataList
     * directly and keeps no list of its own.
     */
    private final DataAdapter dataAdapter =new DataAdapter();

    protected Hardware hardware;
    /**
     * Midnight of the shown day once loadChartData has run; both chart formatters add x values to
     * it.
     */
    private Date mChartDate = new Date();
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat mShortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private int devId=-1;
    private int id=-1;
    private String address=null;
    private String address2=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // When the group or the hardware is missing, loadParams has already finished the activity,
        // so no view is set up.
        if(!loadParams()){
            return;
        }
        mLoadFailView = findViewById(R.id.ll_load_fail);
        progressBarChart=findViewById(R.id.loading_chart);
        tvChartDate=(TextView)findViewById(R.id.tv_chart_date);
        tvChartLoadError=(TextView) findViewById(R.id.tv_chart_load_error);

        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(dataAdapter);

        chart=(LineChart)findViewById(R.id.chart);
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

            }

            @Override
            public void onNothingSelected() {

            }
        });
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleXEnabled(true);
        chart.setDrawGridBackground(false);
        // The marker on a tapped point labels it with HH:mm:ss, while the axis labels below use
        // HH:mm.
        ChartMarkerView mv = new ChartMarkerView(this, R.layout.chart_marker_view);
        // Entry x values are milliseconds from mChartDate, the day's midnight, which a float holds
        // to a few milliseconds over a day, so adding mChartDate back gives the Date.
        mv.setXValueFormatter((value, axis) -> {
            Date d=new Date(mChartDate.getTime()+(long) value);
            return mTimeFormat.format(d);
        });
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart
        Legend l=chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setEnabled(true);
        // Forced count: exactly five labels spread evenly over the visible x range.
        xAxis.setLabelCount(5,true);
        xAxis.setValueFormatter((value, axis) -> {
            Date d=new Date(mChartDate.getTime()+(long) value);
            return mShortTimeFormat.format(d);
        });
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawGridLines(false);

        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis carries values; updateChartData binds the data set to it.
        rightAxis.setEnabled(false);
        chart.animateXY(1000,1000);
        setTitle(String.format("%s(%s)",hardware.name,hardware.addr));
        // Today's date, which loadChartData moves back to midnight.
        loadChartData(new Date());
        // Retry reloads the day already shown.
        mLoadFailView.setOnClickListener(v -> loadChartData(mChartDate));
        tvChartDate.setOnClickListener(v -> {
            // The picker opens on the shown day. Its month is zero-based like Calendar's, so the
            // value is set back unchanged, and loadChartData clears the time of day left in
            // calendar.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(mChartDate);
            DatePickerDialog dialog=new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, dayOfMonth);

                loadChartData(calendar.getTime());
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
            dialog.show();
        });
    }

    /**
     * Finds the hardware from the "gid" and "id" intent extras, both -1 when absent, through the
     * cached group. If either lookup fails it shows a toast, calls finish() and returns false, so
     * the caller must stop. On success it copies the unit, name and addresses, and finds the
     * device by devId, whose mac loadChartData needs later.
     */
    private boolean loadParams(){
        typeIds=getResources().getIntArray(R.array.hwTypeId);
        int gid=getIntent().getIntExtra("gid",-1);
        group=DataCache.getInstance().getHardwareGroup(gid);
        if(group==null){
            Toast.makeText(this,"参数错误，请同步数据后重试！",Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        id=getIntent().getIntExtra("id",-1);
        hardware=group.getHardware(id);
        if(hardware==null){
            Toast.makeText(this,"参数错误，请同步数据后重试！",Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        unit=hardware.unit;
        devId = hardware.devId;
        name=hardware.name;
        address=hardware.addr;
        address2=hardware.addr2;
        device=group.getDevice(devId);
        return true;
    }

    /**
     * The passed Date becomes mChartDate and is changed in place: it becomes the day's midnight in
     * the default time zone, milliseconds included, from which the chart's x values count.
     */
    private void loadChartData(Date date) {
        // Clears any marker so it does not point at a value from the old day.
        chart.highlightValue(null);
        mChartDate = date;
        mChartDate.setSeconds(0);
        mChartDate.setMinutes(0);
        mChartDate.setHours(0);
        mChartDate.setTime(mChartDate.getTime()/1000*1000);
        // ts is the day's midnight in epoch seconds. The request covers ts to ts+86400, for
        // example 1000000 to 1086400.
        long ts=(mChartDate.getTime()/1000);
        tvChartDate.setText(mDateFormat.format(date));
        // The device mac and the hardware address select the series.
        loadHistory(device.mac,hardware.addr,ts,ts+60*60*24);
    }

    /**
     * Builds entries only from rows that have both a date and a value. x is the row's offset from
     * midnight, so a reading at 01:30 gets 5,400,000. If the chart already has a data set, its
     * values are replaced and its styling kept; otherwise a new filled cubic line set is created,
     * labelled with name, address and unit.
     */
    private void updateChartData() {
        ArrayList<Entry> values = new ArrayList<>();
        if(mHistoryDataList!=null){
            for(HistoryDataItem item:mHistoryDataList){
                Date d=item.date();
                Number n=item.value();
                if(d!=null&&n!=null){
                    values.add(new Entry(d.getTime()-mChartDate.getTime(),n.floatValue()));
                }
            }
        }
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet)chart.getData().getDataSetByIndex(0);
            set.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else{
            LineDataSet set=new LineDataSet(values,String.format("%s(%s) 单位：%s",hardware.name,hardware.addr,hardware.unit));
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setColor(ColorTemplate.getHoloBlue());
            set.setValueTextColor(ColorTemplate.getHoloBlue());
            set.setLineWidth(1.5f);
            set.setDrawCircles(false);
            set.setDrawValues(false);
            set.setFillAlpha(65);
            set.setFillColor(ColorTemplate.getHoloBlue());
            set.setHighLightColor(Color.rgb(244, 117, 117));
            set.setDrawCircleHole(false);
            set.setDrawFilled(true);
            set.setFillDrawable(getDrawable(R.drawable.bg_history_data_chart));
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            LineData data=new LineData(set);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(9f);
            chart.setData(data);
        }
        // loadHistory hides the chart after an empty or failed load, so it is shown again here.
        chart.setVisibility(View.VISIBLE);
        chart.invalidate();
    }

    /**
     * Shows the spinner and hides the failure view, then observes the request's result tied to
     * this activity's lifecycle; start and end are epoch seconds.
     */
    private void loadHistory(String mac,String hwAddr,long start,long end){
        progressBarChart.setVisibility(View.VISIBLE);
        mLoadFailView.setVisibility(View.INVISIBLE);
        HttpApiInstance.api.getHistoryData(mac,hwAddr,start,end).observe(this, result -> {
            progressBarChart.setVisibility(View.INVISIBLE);
            if (result!=null && result.isSuccessful()) {
                mHistoryDataList = result.data;
                // A successful but empty answer shows the no-data text in place of the chart.
                if(mHistoryDataList!=null && mHistoryDataList.size()>0){
                    updateChartData();
                }else {
                    tvChartLoadError.setText("无数据");
                    mLoadFailView.setVisibility(View.VISIBLE);
                    chart.setVisibility(View.INVISIBLE);
                }
            } else {
                // The earlier day's rows go too, so none of them shows under the new date.
                mHistoryDataList = null;
                tvChartLoadError.setText("加载失败");
                mLoadFailView.setVisibility(View.VISIBLE);
                chart.setVisibility(View.INVISIBLE);
            }
            // Runs on every outcome, so the list always matches mHistoryDataList and starts at its
            // newest row.
            recyclerView.scrollToPosition(0);
            dataAdapter.notifyDataSetChanged();
        });
    }

    /**
     * The next day's midnight is the current midnight plus 86,400,000 ms. It is loaded only while
     * that midnight is not later than now, so today is the last day reachable.
     */
    public void onClickChartNext(View view) {
        long timestamp=mChartDate.getTime()+86400000L;
        Date todayDate=new Date();
        Date nextDate=new Date(timestamp);
        // do not move past the current day
        if(nextDate.after(todayDate)){
            return;
        }
        loadChartData(nextDate);
    }

    /**
     * Has no lower bound; any earlier day can be requested.
     */
    public void onClickChartPre(View view) {
        long timestamp=mChartDate.getTime()-86400000L;
        Date previousDate=new Date(timestamp);
        loadChartData(previousDate);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       return true;
    }

    /**
     * Holds the time and value views of one list row.
     */
    private static class DataViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTime;
        public TextView tvValue;

        public DataViewHolder(View itemView) {
            super(itemView);
            tvTime=(TextView)itemView.findViewById(R.id.tv_time);
            tvValue=(TextView)itemView.findViewById(R.id.tv_value);
        }
    }

    private class DataAdapter extends RecyclerView.Adapter<DataViewHolder> {

        public DataAdapter(){
        }

        @Override
        public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_data,parent,false);
            return new DataViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DataViewHolder holder, int position) {
            // newest entries first
            HistoryDataItem item=mHistoryDataList.get(mHistoryDataList.size()-position-1);
            // Position 0 maps to the last row of mHistoryDataList, so with five rows, positions 0
            // to 4 read indexes 4 to 0. The time is blank when a row has no date, and the value
            // shows two decimals.
            holder.tvTime.setText(item.date() == null ? "" : mDateTimeFormat.format(item.date()));
            holder.tvValue.setText(String.format(Locale.getDefault(),"%.2f",item.value()));
        }

        @Override
        public int getItemCount() {
            // Zero until a load succeeds, so binding never touches a null list.
            return mHistoryDataList==null ?0:mHistoryDataList.size();
        }
    }

}
