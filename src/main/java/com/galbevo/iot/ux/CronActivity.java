/*
 * Lets the user build a seven-field Quartz cron string, "seconds minute hour day month weekday
 * year", from four tabbed panels for minute, hour, day and month, and returns it to the caller.
 * onCreate splits an incoming "cron" extra into the string fields. Each init method then binds its
 * widgets, attaches listeners and calls a load method that fills edit texts and checks radios and
 * grid boxes to match; checking fires the listeners. Each listener rewrites its own field from the
 * widgets and calls showDescription, so the shown text follows every change. onCheckAndSave
 * rereads the range and step texts, returns the string as the result and finishes.
 */
package com.galbevo.iot.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.utils.CronTranslation;

import java.util.ArrayList;
import java.util.List;

/** A Quartz Cron generator screen. */


public class CronActivity extends AppCompatActivity implements TabLayout.BaseOnTabSelectedListener {

  /**
   * Per field, the "Every" radio sets "*", the "In" radio builds "start-end", the "Round" radio
   * builds "start/step" and the "Spec" radio builds a comma list from a grid of check boxes; day
   * has a fifth radio that switches to the weekday grid.
   */
  private RadioButton rbtnEveryMin;
  private RadioButton rbtnEveryHour;
  private RadioButton rbtnEveryDay;
  private RadioButton rbtnEveryMonth;

  private RadioButton rbtnInMins;
  private RadioButton rbtnInHours;
  private RadioButton rbtnInDays;
  private RadioButton rbtnInMonths;


  private RadioButton rbtnMinRound;
  private RadioButton rbtnHourRound;
  private RadioButton rbtnDayRound;
  private RadioButton rbtnMonthRound;

  private RadioButton rbtnMinSpec;
  private RadioButton rbtnHourSpec;
  private RadioButton rbtnDaySpec;
  private RadioButton rbtnMonthSpec;
  private RadioButton rbtnWeekdaySpec;

  /**
   * RoundStart and Round feed the "a/b" form and Start and End feed the "a-b" form; their text is
   * read only when the matching radio turns checked and again in onCheckAndSave.
   */
  private EditText editMinRoundStart;
  private EditText editMinStart;
  private EditText editMinEnd;
  private EditText editMinRound;

  private EditText editHourRoundStart;
  private EditText editHourStart;
  private EditText editHourEnd;
  private EditText editHourRound;

  private EditText editDayRoundStart;
  private EditText editDayStart;
  private EditText editDayEnd;
  private EditText editDayRound;

  private EditText editMonthRoundStart;
  private EditText editMonthStart;
  private EditText editMonthEnd;
  private EditText editMonthRound;

  /**
   * Every child must be a CompoundButton, because the loops here cast each one. A checked child's
   * value is its index plus an offset: 0 for minute and hour, 1 for day, weekday and month.
   */
  private ViewGroup minGrid;
  private ViewGroup hourGrid;
  private ViewGroup dayGrid;
  private ViewGroup weekdayGrid;
  private ViewGroup monthGrid;


  /**
   * Holds the incoming extra and is read only in onCreate; the output is formatted afresh from the
   * fields below.
   */
  private String cron;
  /**
   * The seven output fields in output order. Nothing here changes seconds or year, so output
   * always starts with "0" and ends with "*". The weekday default is "?" because day starts as
   * "*".
   */
  private String seconds = "0";
  private String minute = "*";
  private String hour = "*";
  private String month = "*";
  private String day = "*";
  private String weekday = "?";
  private String year = "*";

  /**
   * 切换分页时 显示的布局界面
   */
  private View mGroupMinute;
  private View mGroupDay;
  private View mGroupHour;
  private View mGroupMonth;

  private TextView tvDescription;
  /**
   * Indexed by tab position, so its order must match the order the tabs are added in onCreate.
   */
  private View[] mGroups;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cron);


    // Found before the init calls, because the load methods fire listeners that call
    // showDescription, which writes to this view.
    tvDescription = (TextView) findViewById(R.id.txt_description);
    mGroupMinute = findViewById(R.id.group_minutes);
    mGroupDay = findViewById(R.id.group_day);
    mGroupHour = findViewById(R.id.group_hour);
    mGroupMonth = findViewById(R.id.group_month);
    mGroups = new View[] {mGroupMinute, mGroupHour, mGroupDay, mGroupMonth};

    // The extra must have at least six space-separated fields. Index 0 and any index 6 are
    // ignored, so seconds and year keep their defaults. For example "0 0/15 8-18 ? * 2,3 *" gives
    // minute "0/15", hour "8-18", day "?", month "*" and weekday "2,3".
    cron = getIntent().getStringExtra("cron");
    if (cron != null) {
      String[] arr = cron.split(" ");
      minute = arr[1];
      hour = arr[2];
      day = arr[3];
      month = arr[4];
      weekday = arr[5];
    }

    // Added as minute, hour, day, month, matching the order of mGroups, so a tab's position
    // selects its panel.
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
    tabLayout.addTab(tabLayout.newTab().setText("分"));
    tabLayout.addTab(tabLayout.newTab().setText("时"));
    tabLayout.addTab(tabLayout.newTab().setText("日"));
    tabLayout.addTab(tabLayout.newTab().setText("月"));
    // Attached after the tabs, so the automatic selection of the first added tab raises no
    // callback; panel visibility starts as the layout sets it.
    tabLayout.addOnTabSelectedListener(this);

    // Runs after the intent is parsed because each load method reads the parsed fields. A listener
    // fired by one load formats all seven fields, including those a later load has yet to touch.
    initMin();
    initHour();
    initDay();
    initMonth();

  }

  private void initMin() {
    rbtnEveryMin = (RadioButton) findViewById(R.id.rbtn_every_min);
    rbtnInMins = (RadioButton) findViewById(R.id.rbtn_in_minutes);
    rbtnMinRound = (RadioButton) findViewById(R.id.rbtn_min_round);
    rbtnMinSpec = (RadioButton) findViewById(R.id.rbtn_min_spec);

    editMinRoundStart = (EditText) findViewById(R.id.edit_min_round_start);
    editMinRound = (EditText) findViewById(R.id.edit_min_round);
    editMinStart = (EditText) findViewById(R.id.edit_min_start);
    editMinEnd = (EditText) findViewById(R.id.edit_min_end);

    minGrid = (ViewGroup) findViewById(R.id.gl_min);
    // Every grid box reports to onMinuteChecked, whose default branch handles any id that is not a
    // named radio.
    for (int i = 0, count = minGrid.getChildCount(); i < count; i++) {
      CompoundButton cb = (CompoundButton) minGrid.getChildAt(i);
      cb.setOnCheckedChangeListener(onMinuteChecked);
    }

    loadMinute();
  }

  /**
   * 加载分钟
   */
  private void loadMinute() {
    // Attached before any setChecked below, so checking a radio runs the listener and rebuilds
    // minute. setChecked fires the listener only when the state actually changes.
    rbtnEveryMin.setOnCheckedChangeListener(onMinuteChecked);
    rbtnInMins.setOnCheckedChangeListener(onMinuteChecked);
    rbtnMinRound.setOnCheckedChangeListener(onMinuteChecked);
    rbtnMinSpec.setOnCheckedChangeListener(onMinuteChecked);

    // "-" is tested before "/", so a value with both, such as "10-20/5", takes the range branch
    // with end "20/5". An empty minute leaves every widget as the layout sets it.
    if (!TextUtils.isEmpty(minute)) {
      if (TextUtils.equals(minute, "*")) {
        rbtnEveryMin.setChecked(true);
      } else if (minute.contains("-")) {
        String[] range = minute.split("-", -1);
        // The texts are set before the radio is checked because checking fires onMinuteChecked,
        // which rebuilds minute from these fields. For example, "10-20" reloads as "10-20". The -1
        // keeps an empty end, so a range saved half filled, like "10-", reloads as it was.
        editMinStart.setText(range[0]);
        editMinEnd.setText(range[1]);
        rbtnInMins.setChecked(true);

      } else if (minute.contains("/")) {
        String[] round = minute.split("/", -1);
        editMinRoundStart.setText(round[0]);
        editMinRound.setText(round[1]);
        rbtnMinRound.setChecked(true);

      } else {
        // Each entry is taken as a child index with offset 0. For example "5,10" checks children 5
        // and 10. An entry that does not parse leaves i at 0 and checks child 0.
        String[] arr = minute.split(",");
        for (String s : arr) {
          // xx,xx,xx
          int i = 0;
          try {
            i = Integer.parseInt(s);
          } catch (Exception e) {
            e.printStackTrace();
          }
          // This fires onMinuteChecked's default branch, which leaves minute alone while
          // rbtnMinSpec is unchecked.
          CompoundButton cb = (CompoundButton) minGrid.getChildAt(i);
          cb.setChecked(true);
        }
        // rbtnMinSpec's id matches no case in onMinuteChecked, so checking it runs the default
        // branch and rebuilds minute from the boxes just checked.
        rbtnMinSpec.setChecked(true);
      }
    }
  }



  /**
   * 从复选框GROUP中获取复选的值
   * 
   * @param group 复选框GROUP，只能是复选框，否则强制类型转换会异常
   * @param offset 复选框的值从0开始还是1开始
   * @return 返回复选框钩中的值，如果没有，则返回offset，如果全中，则返回*
   */
  private Object[] checkSpecOrSetDefault(ViewGroup group, int offset) {
    // Walks the children in index order and collects i + offset for each checked one. For example,
    // on the day grid (offset 1) with children 0 and 4 checked, it returns [1, 5].
    int count = group.getChildCount();
    List<Integer> arr = new ArrayList<>();
    boolean hasCheck = false;
    boolean allCheck = true;
    for (int i = 0; i < count; i++) {
      CompoundButton cb = (CompoundButton) group.getChildAt(i);
      if (cb.isChecked()) {
        arr.add(i + offset);
        hasCheck = true;
      } else {
        allCheck = false;
      }
    }
    // The setChecked below fires the grid's listener. Every caller runs only while its Spec radio
    // is checked, so that nested call runs this method again, finds child 0 checked and writes the
    // field. This call then returns [offset], which writes the same value.
    if (!hasCheck) {
      // 没有选中，默认将0或1模式选中
      arr.add(offset);
      CompoundButton cb = (CompoundButton) group.getChildAt(0);
      cb.setChecked(true);
    } else if (allCheck) {
      return new String[] {"*"};
    }
    // Holds boxed Integers, or the lone "*" string returned above; join turns either into text.
    return arr.toArray();
  }

  private void showDescription() {
    // Uses the same seven-field format as onCheckAndSave, so the description matches what would be
    // saved. With the field defaults it reads "0 * * * * ? *".
    String cron = String.format("%s %s %s %s %s %s %s", seconds, minute, hour, day, month, weekday,
        year);

    // The string goes to CronTranslation.CronTranslation, and the returned value is shown as is.
    tvDescription.setText(CronTranslation.CronTranslation(cron));
  }



  /**
   * Works like initMin, with hour values equal to grid indexes.
   */
  private void initHour() {
    rbtnEveryHour = (RadioButton) findViewById(R.id.rbtn_every_hour);
    rbtnInHours = (RadioButton) findViewById(R.id.rbtn_in_hours);
    rbtnHourRound = (RadioButton) findViewById(R.id.rbtn_hour_round);
    rbtnHourSpec = (RadioButton) findViewById(R.id.rbtn_hour_spec);

    editHourRoundStart = (EditText) findViewById(R.id.edit_hour_round_start);
    editHourRound = (EditText) findViewById(R.id.edit_hour_round);
    editHourStart = (EditText) findViewById(R.id.edit_hour_start);
    editHourEnd = (EditText) findViewById(R.id.edit_hour_end);

    hourGrid = (ViewGroup) findViewById(R.id.gl_hour);
    for (int i = 0, count = hourGrid.getChildCount(); i < count; i++) {
      CompoundButton cb = (CompoundButton) hourGrid.getChildAt(i);
      cb.setOnCheckedChangeListener(onHourChecked);
    }

    loadHour();
  }

  /**
   * Mirrors loadMinute: listeners first, then "*", then range, then step, then a comma list, so
   * each check rebuilds hour through onHourChecked.
   */
  private void loadHour() {
    rbtnEveryHour.setOnCheckedChangeListener(onHourChecked);
    rbtnInHours.setOnCheckedChangeListener(onHourChecked);
    rbtnHourRound.setOnCheckedChangeListener(onHourChecked);
    rbtnHourSpec.setOnCheckedChangeListener(onHourChecked);

    if (!TextUtils.isEmpty(hour)) {
      if (TextUtils.equals(hour, "*")) {
        rbtnEveryHour.setChecked(true);
      } else if (hour.contains("-")) {
        String[] range = hour.split("-", -1);
        editHourStart.setText(range[0]);
        editHourEnd.setText(range[1]);
        rbtnInHours.setChecked(true);

      } else if (hour.contains("/")) {
        String[] round = hour.split("/", -1);
        editHourRoundStart.setText(round[0]);
        editHourRound.setText(round[1]);
        rbtnHourRound.setChecked(true);

      } else {
        // With offset 0, "8,20" checks children 8 and 20; an entry that does not parse checks
        // child 0.
        String[] arr = hour.split(",");
        for (String s : arr) {
          // xx,xx,xx
          int i = 0;
          try {
            i = Integer.parseInt(s);
          } catch (Exception e) {
            e.printStackTrace();
          }
          CompoundButton cb = (CompoundButton) hourGrid.getChildAt(i);
          cb.setChecked(true);
        }
        rbtnHourSpec.setChecked(true);
      }
    }
  }


  /**
   * Day boxes report to onDayChecked and weekday boxes to onWeekDayChecked, so a change in either
   * grid writes only its own field. The cross-field "?" rule is left to those two listeners.
   */
  private void initDay() {
    rbtnEveryDay = (RadioButton) findViewById(R.id.rbtn_every_day);
    rbtnInDays = (RadioButton) findViewById(R.id.rbtn_in_days);
    rbtnDayRound = (RadioButton) findViewById(R.id.rbtn_day_round);
    rbtnDaySpec = (RadioButton) findViewById(R.id.rbtn_day_spec);
    rbtnWeekdaySpec = (RadioButton) findViewById(R.id.rbtn_weekday_spec);


    editDayRoundStart = (EditText) findViewById(R.id.edit_day_round_start);
    editDayRound = (EditText) findViewById(R.id.edit_day_round);
    editDayStart = (EditText) findViewById(R.id.edit_day_start);
    editDayEnd = (EditText) findViewById(R.id.edit_day_end);

    dayGrid = (ViewGroup) findViewById(R.id.gl_days);
    for (int i = 0, count = dayGrid.getChildCount(); i < count; i++) {
      CompoundButton cb = (CompoundButton) dayGrid.getChildAt(i);
      cb.setOnCheckedChangeListener(onDayChecked);
    }

    weekdayGrid = (ViewGroup) findViewById(R.id.gl_weekdays);
    for (int i = 0, count = weekdayGrid.getChildCount(); i < count; i++) {
      CompoundButton cb = (CompoundButton) weekdayGrid.getChildAt(i);
      cb.setOnCheckedChangeListener(onWeekDayChecked);
    }

    loadDay();
  }


  private void loadDay() {
    rbtnEveryDay.setOnCheckedChangeListener(onDayChecked);
    rbtnInDays.setOnCheckedChangeListener(onDayChecked);
    rbtnDayRound.setOnCheckedChangeListener(onDayChecked);
    rbtnDaySpec.setOnCheckedChangeListener(onDayChecked);
    // The weekday radio uses the weekday listener, unlike the other four radios here.
    rbtnWeekdaySpec.setOnCheckedChangeListener(onWeekDayChecked);

    // A day of "?" means the weekday field is in use, so no day radio is checked here and the day
    // panel keeps its layout state.
    if (!TextUtils.isEmpty(day) && !TextUtils.equals(day, "?")) {
      if (TextUtils.equals(day, "*")) {
        rbtnEveryDay.setChecked(true);
      } else if (day.contains("-")) {
        String[] range = day.split("-", -1);
        editDayStart.setText(range[0]);
        editDayEnd.setText(range[1]);
        rbtnInDays.setChecked(true);

      } else if (day.contains("/")) {
        String[] round = day.split("/", -1);
        editDayRoundStart.setText(round[0]);
        editDayRound.setText(round[1]);
        rbtnDayRound.setChecked(true);

      } else {
        // Values start at 1, so "1,15" checks children 0 and 14. parseInt throws before the
        // subtraction, so an entry that does not parse leaves i at 0 and checks child 0.
        String[] arr = day.split(",");
        for (String s : arr) {
          // xx,xx,xx
          int i = 0;
          try {
            i = Integer.parseInt(s) - 1;
          } catch (Exception e) {
            e.printStackTrace();
          }
          CompoundButton cb = (CompoundButton) dayGrid.getChildAt(i);
          cb.setChecked(true);
        }
        rbtnDaySpec.setChecked(true);
      }
    }

    // If checking a day radio above fired onDayChecked, weekday is already "?" here and this block
    // is skipped.
    if (!TextUtils.isEmpty(weekday) && !TextUtils.equals(weekday, "?")) {
      // With offset 1, "2,6" checks children 1 and 5.
      String[] arr = weekday.split(",");
      for (String s : arr) {
        // xx,xx,xx
        int i = 0;
        try {
          i = Integer.parseInt(s) - 1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        CompoundButton cb = (CompoundButton) weekdayGrid.getChildAt(i);
        cb.setChecked(true);
      }
      rbtnWeekdaySpec.setChecked(true);
    }
  }

  /**
   * Each change event passes through here. An event for a radio turning unchecked changes nothing,
   * but the description is still refreshed.
   */
  CompoundButton.OnCheckedChangeListener onMinuteChecked =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          switch (buttonView.getId()) {
            case R.id.rbtn_every_min:
              if (isChecked) {
                minute = "*";
              }
              break;
            case R.id.rbtn_in_minutes: {
              if (isChecked) {
                String start = editMinStart.getText().toString().trim();
                String end = editMinEnd.getText().toString().trim();
                // The fields are read when this radio turns checked, and again by onCheckAndSave
                // for later edits. With both fields empty the value is "-".
                minute = String.format("%s-%s", start, end);
              }
            }
              break;
            case R.id.rbtn_min_round: {
              if (isChecked) {
                String start = editMinRoundStart.getText().toString().trim();
                String round = editMinRound.getText().toString().trim();
                minute = String.format("%s/%s", start, round);
              }
            }
              break;
            // Covers the grid boxes and rbtnMinSpec itself. It acts only while rbtnMinSpec is
            // checked, so box clicks made under another mode are kept in the grid but leave minute
            // alone.
            default: {
              if (rbtnMinSpec.isChecked()) {
                Object[] values = checkSpecOrSetDefault(minGrid, 0);
                minute = join(values, ",");
              }
            }
              break;
          }
          showDescription();
        }
      };


  /**
   * Same scheme as onMinuteChecked, applied to hour with grid offset 0.
   */
  CompoundButton.OnCheckedChangeListener onHourChecked =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          switch (buttonView.getId()) {
            case R.id.rbtn_every_hour: {
              if (isChecked) {
                hour = "*";
              }
            }
              break;
            case R.id.rbtn_in_hours: {
              if (isChecked) {
                String start = editHourStart.getText().toString().trim();
                String end = editHourEnd.getText().toString().trim();
                hour = String.format("%s-%s", start, end);
              }
            }
              break;
            case R.id.rbtn_hour_round: {
              if (isChecked) {
                String start = editHourRoundStart.getText().toString().trim();
                String round = editHourRound.getText().toString().trim();
                hour = String.format("%s/%s", start, round);
              }
            }
              break;
            default: {
              if (rbtnHourSpec.isChecked()) {
                Object[] values = checkSpecOrSetDefault(hourGrid, 0);
                hour = join(values, ",");
              }
            }
              break;
          }
          showDescription();
        }
      };

  /**
   * Same scheme as onMinuteChecked, applied to day with grid offset 1, plus the weekday rule
   * below.
   */
  CompoundButton.OnCheckedChangeListener onDayChecked =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          switch (buttonView.getId()) {
            case R.id.rbtn_every_day: {
              if (isChecked) {
                day = "*";
              }
            }
              break;
            case R.id.rbtn_in_days: {
              if (isChecked) {
                String start = editDayStart.getText().toString().trim();
                String end = editDayEnd.getText().toString().trim();
                day = String.format("%s-%s", start, end);
              }
            }
              break;
            case R.id.rbtn_day_round: {
              if (isChecked) {
                String start = editDayRoundStart.getText().toString().trim();
                String round = editDayRound.getText().toString().trim();
                day = String.format("%s/%s", start, round);
              }
            }
              break;
            default:
              // check box
            {
              if (rbtnDaySpec.isChecked()) {
                Object[] values = checkSpecOrSetDefault(dayGrid, 1);
                day = join(values, ",");
              }
            }
              break;
          }
          // Keeps day and weekday from both holding values, as Quartz requires. day stays "?" only
          // when an event changes nothing after the weekday listener has set it, and then weekday
          // is kept.
          if (!TextUtils.equals(day, "?"))
            weekday = "?";
          showDescription();
        }
      };

  // 选中，取消日的单选
  CompoundButton.OnCheckedChangeListener onWeekDayChecked =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Does nothing unless the weekday radio is checked, so turning it unchecked leaves day
          // and weekday as they were. The day radio checked next sets weekday to "?" through
          // onDayChecked. Day radios are not unchecked here; only the day field becomes "?".
          if (rbtnWeekdaySpec.isChecked()) {
            day = "?";
            Object[] values = checkSpecOrSetDefault(weekdayGrid, 1);
            weekday = join(values, ",");
            showDescription();
          }
        }
      };


  /**
   * Works like initMin, with the month grid read at offset 1.
   */
  private void initMonth() {
    rbtnEveryMonth = (RadioButton) findViewById(R.id.rbtn_every_month);
    rbtnInMonths = (RadioButton) findViewById(R.id.rbtn_in_months);
    rbtnMonthRound = (RadioButton) findViewById(R.id.rbtn_month_round);
    rbtnMonthSpec = (RadioButton) findViewById(R.id.rbtn_month_spec);

    editMonthRoundStart = (EditText) findViewById(R.id.edit_month_round_start);
    editMonthRound = (EditText) findViewById(R.id.edit_month_round);
    editMonthStart = (EditText) findViewById(R.id.edit_month_start);
    editMonthEnd = (EditText) findViewById(R.id.edit_month_end);

    monthGrid = (ViewGroup) findViewById(R.id.gl_month);
    for (int i = 0, count = monthGrid.getChildCount(); i < count; i++) {
      CompoundButton cb = (CompoundButton) monthGrid.getChildAt(i);
      cb.setOnCheckedChangeListener(onMonthChecked);
    }

    loadMonth();
  }

  /**
   * 加载月
   */
  private void loadMonth() {
    rbtnEveryMonth.setOnCheckedChangeListener(onMonthChecked);
    rbtnInMonths.setOnCheckedChangeListener(onMonthChecked);
    rbtnMonthRound.setOnCheckedChangeListener(onMonthChecked);
    rbtnMonthSpec.setOnCheckedChangeListener(onMonthChecked);

    // Same branch order as loadMinute. An empty month leaves the panel as the layout sets it.
    if (!TextUtils.isEmpty(month)) {
      if (TextUtils.equals(month, "*")) {
        rbtnEveryMonth.setChecked(true);
      } else if (month.contains("-")) {
        String[] range = month.split("-", -1);
        editMonthStart.setText(range[0]);
        editMonthEnd.setText(range[1]);
        rbtnInMonths.setChecked(true);

      } else if (month.contains("/")) {
        String[] round = month.split("/", -1);
        editMonthRoundStart.setText(round[0]);
        editMonthRound.setText(round[1]);
        rbtnMonthRound.setChecked(true);

      } else {
        String[] arr = month.split(",");
        for (String s : arr) {
          // xx,xx,xx
          int i = 0;
          try {
            // With offset 1, "3,6" checks children 2 and 5; an entry that does not parse checks
            // child 0.
            i = Integer.parseInt(s) - 1;
          } catch (Exception e) {
            e.printStackTrace();
          }
          CompoundButton cb = (CompoundButton) monthGrid.getChildAt(i);
          cb.setChecked(true);
        }
        rbtnMonthSpec.setChecked(true);
      }
    }
  }

  /**
   * Same scheme as onMinuteChecked, applied to month with grid offset 1.
   */
  CompoundButton.OnCheckedChangeListener onMonthChecked =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          switch (buttonView.getId()) {
            case R.id.rbtn_every_month: {
              if (isChecked) {
                month = "*";
              }
            }
              break;
            case R.id.rbtn_in_months: {
              if (isChecked) {
                String start = editMonthStart.getText().toString().trim();
                String end = editMonthEnd.getText().toString().trim();
                month = String.format("%s-%s", start, end);
              }
            }
              break;
            case R.id.rbtn_month_round: {
              if (isChecked) {
                String start = editMonthRoundStart.getText().toString().trim();
                String round = editMonthRound.getText().toString().trim();
                month = String.format("%s/%s", start, round);
              }
            }
              break;
            default:
              // check box
            {
              if (rbtnMonthSpec.isChecked()) {
                Object[] values = checkSpecOrSetDefault(monthGrid, 1);
                month = join(values, ",");
              }
            }
              break;
          }
          showDescription();
        }
      };



  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    // The position indexes mGroups directly, so a tab with no matching panel would be out of
    // range.
    mGroups[tab.getPosition()].setVisibility(View.VISIBLE);
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
    // GONE hides the panel and frees its space, so only the selected tab's panel takes room.
    mGroups[tab.getPosition()].setVisibility(View.GONE);
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {
    // Shows the panel again on reselection, so its visibility stays consistent with the selected
    // tab.
    mGroups[tab.getPosition()].setVisibility(View.VISIBLE);
  }

  /**
   * Puts the separator only between elements. For example [1, 5] with "," gives "1,5", ["*"] gives
   * "*" and an empty array gives "".
   */
  public static String join(Object[] arr, String separator) {
    StringBuilder sb = new StringBuilder();
    int length = arr.length;
    for (int i = 0; i < length; i++) {
      sb.append(String.valueOf(arr[i]));
      if (i < length - 1) {
        sb.append(separator);
      }
    }

    return sb.toString();
  }

  /**
   * The View parameter is not read.
   */
  public void onCheckAndSave(View view) {
    // A range or step radio read its fields when it turned checked; values typed since are read
    // here through its listener.
    if (rbtnInMins.isChecked()) onMinuteChecked.onCheckedChanged(rbtnInMins, true);
    if (rbtnMinRound.isChecked()) onMinuteChecked.onCheckedChanged(rbtnMinRound, true);
    if (rbtnInHours.isChecked()) onHourChecked.onCheckedChanged(rbtnInHours, true);
    if (rbtnHourRound.isChecked()) onHourChecked.onCheckedChanged(rbtnHourRound, true);
    if (rbtnInDays.isChecked()) onDayChecked.onCheckedChanged(rbtnInDays, true);
    if (rbtnDayRound.isChecked()) onDayChecked.onCheckedChanged(rbtnDayRound, true);
    if (rbtnInMonths.isChecked()) onMonthChecked.onCheckedChanged(rbtnInMonths, true);
    if (rbtnMonthRound.isChecked()) onMonthChecked.onCheckedChanged(rbtnMonthRound, true);

    // Produces the same layout that onCreate parses, so a saved string can be passed back in under
    // the same "cron" key.
    String cron = String.format("%s %s %s %s %s %s %s", seconds, minute, hour, day, month, weekday,
        year);
    // The string is returned under the "cron" extra with RESULT_OK, and finish closes this screen
    // so the caller receives it.
    Intent cronIntent = new Intent(this, ActivityEditTask.class);
    cronIntent.putExtra("cron", cron);
    setResult(RESULT_OK, cronIntent);
    finish();

  }
}
