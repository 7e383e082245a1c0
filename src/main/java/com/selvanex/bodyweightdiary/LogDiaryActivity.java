/*
 * Runs a body weight diary screen: weight and height come from number pickers, aenta stores an
 * entry with its BMI through DManage, and the activity restarts itself so onCreate reloads every
 * row. Rows are inflated one per handler message into a list that tag search filters through the
 * static searchMap. The stats tab groups rows into averaged kg, lb and BMI lines for four time
 * spans, and the analysis tab shows two averages and a two-bar count. A fourth tab, added only
 * when Container.music_is_ok, runs a stepped flow kept in static guessStep and DiaryExt fields;
 * button handlers and a press-and-hold slider advance it, and each of them restarts the activity.
 * Rows can also be exported as CSV, and reminder events added to the device calendar, after
 * runtime permission checks.
 */
package com.selvanex.bodyweightdiary;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.facebook.ads.AudienceNetworkAds;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;

public class LogDiaryActivity extends AppCompatActivity
{
    /**
     * Static, but onCreate resets it to false, so the first ACTION_DOWN in each instance captures
     * sliderStartY and sliderEndY from that instance's laid-out views.
     */
    private static boolean sliderStartSaved;
    private RelativeLayout stepOne;
    private RelativeLayout stepTwo;
    private RelativeLayout stepThree;
    private RelativeLayout stepFour;
    private Typeface customTypeface;

    /**
     * Current top of the moving image in pixels. A press sets it from getTop, and each
     * slideRunnable tick raises it by one.
     */
    private static int sliderY;
    /**
     * Lowest top the moving image can take inside the pressed image: pressImage bottom minus
     * movingImage height. Only the first press of an instance copies it into sliderEndY.
     */
    private static int sliderMaxY;
    private static int sliderStartY;
    private static int sliderEndY;
    /**
     * pressImage takes the touches and switches between oldinfoa and oldinfob. movingImage is
     * shown and slides down while the finger is held.
     */
    private ImageView pressImage,movingImage;
    /**
     * Gives 100 ms pulses on press and at the end of the slide, but only while Container.musicOff
     * is false.
     */
    private Vibrator vibrator;
    private Context activityContext;
    /**
     * A single static Handler carries slideRunnable, so removeCallbacks on finger-up cancels the
     * pending tick whichever touch posted it.
     */
    private static final Handler handler = new Handler();
    /**
     * Set while one radio listener mirrors its choice into the other group. The mirrored
     * setChecked call then does nothing, instead of saving the unit and reloading heights a second
     * time.
     */
    private boolean unitChanging = false;
    /**
     * Asks loadHeights to move heightIndex to the middle of the newly loaded list once, after a
     * unit switch. loadHeights clears it again.
     */
    private boolean recenterHeight = false;
    /**
     * showGuessTab sets this to 3, and onCreate reads it when it adds the fourth tab.
     */
    private int savedTab = 0;
    /**
     * Selects which step showGuessTab shows, 0 to 3. It is static so it survives the activity restarts
     * that move between steps.
     */
    public static int guessStep = 0;

    /**
     * Positions 0 to 2 open the diary, stats and analysis panels. Position 3 exists only when
     * onCreate added the extra tab.
     */
    private TabLayout mainTabs;
    private TabLayout statTabs;
    private TabLayout graphTabs;
    private RelativeLayout diaryPanel;
    private RelativeLayout statPanel;
    private RelativeLayout addEntryPanel;
    private RelativeLayout addCalPanel;
    private RelativeLayout analysisPanel;
    private RelativeLayout oldPanel;

    /**
     * statTabs switches between these two through statshow and infoshow.
     */
    private RelativeLayout statsPanel,infoPanel;

    /**
     * While true, all three tab listeners ignore selections. onCreate raises it around the
     * programmatic selection of the stored graph tab.
     */
    private boolean tabsLocked;

    /**
     * Filled by initGraphs on the first showStatPanel that has data. Index 0 to 3 follows
     * graphType.
     */
    private GraphView hourGraph, dayGraph, monthGraph, dateGraph;
    private Button dateButton, timeButton;
    /**
     * These labels hold the dialog results as text, and addCalendarEvent parses them back.
     */
    private TextView dateText,timeText;
    /**
     * Seeds for the date and time dialogs, refreshed to the current date and time each time a
     * dialog opens.
     */
    private int btYear,btMonth,btDay,btHour,btMinute;

    /**
     * Format of each entry's stored time text. graphPoints parses it back, and addEntryRow splits
     * it on spaces.
     */
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat hourFormat = new SimpleDateFormat("h aa");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("d.");
    private SimpleDateFormat monthFormat = new SimpleDateFormat("M.");

    /**
     * initGraphs styles the four graphs once per instance. Later visits only redraw series.
     */
    private boolean graphsBuilt = false;
    /**
     * Which stats graph is shown and how graphPoints groups rows: 0 is today by hour, 1 this month
     * by day, 2 this year by month, 3 all rows by day. It is static, so the choice survives
     * restarts and onCreate reselects its tab.
     */
    private static int graphType = 1;
    /**
     * X bounds in epoch milliseconds. graphPoints sets them and drawGraph applies them to the
     * viewport.
     */
    private long rangeMin, rangeMax;
    /**
     * Running extremes over all three averaged series, so one y range fits the kg, lb and BMI
     * lines together.
     */
    private float maxValue = Float.NEGATIVE_INFINITY;
    private float minValue = Float.POSITIVE_INFINITY;
    /**
     * Set before each self-restart from the fourth tab. onCreate then selects tab 3 and clears it.
     */
    private static boolean reopenMusicTab = false;
    /**
     * Rows from DManage.listRows with their count and a cursor. addNextRow walks them, and
     * entryCount also gates the empty-diary views.
     */
    private ArrayList<String[]> entryRows;
    private int entryCount;
    private int rowIndex;
    /**
     * kgIndex and lbIndex are always set together, because index i in kgValues and lbValues stands
     * for the same weight.
     */
    private int kgIndex = 0;
    private int lbIndex = 0;
    /**
     * Index into heightValues, the list for the current unit. It is persisted under "htvabx".
     */
    private int heightIndex = 0;

    /**
     * Shared static handle. loadDiary and drawGraph each close the previous helper and open a new
     * one before reading.
     */
    private static SQLiteDatabase db;
    private static DManage dbHelper;
    private static Context appContext;
    private Context context;

    /**
     * Maps tag text to the ids of entries carrying that tag. loadDiary clears it, addEntryRow
     * fills it and the delete handler prunes it.
     */
    private static HashMap<String, HashSet<String>> searchMap = new HashMap();
    /**
     * Ids of every row added. This class only adds to it, so it can hold ids whose rows are gone,
     * and performSearch skips those through its catch.
     */
    private static HashSet<String> entryList = new HashSet();
    private static ArrayList<String> tagList;
    /**
     * Guards performSearch against a nested call while it is still changing views.
     */
    private boolean searchBusy;
    private NumberPicker heightPickerB;

    /**
     * One-shot flags that make the next callback of unitGroup (Cm) or unitGroupB (Imp) skip its
     * work. Each listener clears its own flag after any callback.
     */
    private boolean suppressCm,suppressImp;
    /**
     * Stay true until the matching listener has run once during startup, which lets onCreate tell
     * whether checking a button fired the listener.
     */
    private boolean initCm,initImp;
    /**
     * Points at heightsCm or heightsIn, depending on the saved HEIGHTUNIT.
     */
    private String heightValues[];
    /**
     * Filled in onCreate with "40" to "220", one entry per centimetre.
     */
    private String heightsCm[] = new String[181];
    /**
     * Filled in onCreate with "15" to "86", one entry per inch.
     */
    private String heightsIn[] = new String[72];
    private String[] lbValues,kgValues;

    private boolean gridStyled = false;
    private RadioGroup unitGroup,unitGroupB;
    private SharedPreferences inputPrefs;
    /**
     * The bar graph is rebuilt only while this is true. It starts true and is set again after each
     * delete.
     */
    private boolean reloadBar;
    /**
     * One stale flag per graphType. Only the shown graph's flag is cleared when it redraws.
     */
    private boolean[] reloadStats = new boolean[4];
    private float[] coords;

    public static boolean firstTryEn = true;

    /**
     * Request codes matched in onRequestPermissionsResult to resume csvExport (112) or
     * addCalendarEvent (114).
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int REQUEST_WRITE_STORAGE_CAL = 114;

    // ON CREATE STARTING POINT *********************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content. The action bar is
        // hidden right after.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        // Showing activity layout
        setContentView(R.layout.activity_log_diary);

        // Initialize Audience Network SDK
        AudienceNetworkAds.initialize(this);

        // Overall context initialization for usage outside this activity
        Container.overallCtx = this;

        // Advertisements
        Ads.showInterstitial(this);
        Ads.showBanner(this);

        // Flagged events
        suppressCm = false;
        // The suppress and init flags start cleared. The unit block near the end of onCreate sets
        // them around its programmatic checks.
        suppressImp = false;
        initCm = false;
        initImp = false;

        // Height units initialization
        for(int i = 0; i < heightsCm.length; i++)
            heightsCm[i] = String.valueOf(40 + i);
        for(int i = 0; i < heightsIn.length; i++)
            heightsIn[i] = String.valueOf(15 + i);

        // Weight values initialization (kg and lb)
        kgValues = new String[1401];
        lbValues = new String[1401];
        for(int i = 0; i < kgValues.length; i++)
        {
            kgValues[i] = String.valueOf((100 + i)/10f);
            lbValues[i] = String.valueOf((Math.round((100 + i)/10f*2.20462f*10f)/10f));
        }

        // Old panel layouts
        stepOne = (RelativeLayout)findViewById(R.id.oldeone);
        stepTwo = (RelativeLayout)findViewById(R.id.oldetwo);
        stepThree = (RelativeLayout)findViewById(R.id.oldethree);
        stepFour = (RelativeLayout)findViewById(R.id.oldefour);

        // Flags
        tabsLocked = false;
        searchBusy = false;
        reloadBar = true;
        reloadStats[0] = true;
        reloadStats[1] = true;
        reloadStats[2] = true;
        reloadStats[3] = true;

        // Context assigns
        context = this;
        appContext = this;

        // pre-made formatting types
        dateTimeFormat = new SimpleDateFormat("dd/MM/yyy hh:mm:ss aa");

        // initialize
        coords = new float[2];

        // Restore saved picker positions
        SharedPreferences restorePrefs = getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        // Picker positions saved by aenta and the height listeners. The defaults are 750, which is
        // 85.0 kg, and 90, which is 130 cm in the centimetre list.
        kgIndex = restorePrefs.getInt("kgvabx", 750);
        lbIndex = restorePrefs.getInt("lbvabx", 750);
        heightIndex = restorePrefs.getInt("htvabx", 90);

        // Setting kg num picker
        NumberPicker np = (NumberPicker)findViewById(R.id.np);
        // Wrapping is off, so scrolling stops at 10.0 and 150.0 kg instead of jumping from one end
        // to the other.
        np.setMinValue(0);
        np.setMaxValue(kgValues.length - 1);
        np.setWrapSelectorWheel(false);
        np.setValue(kgIndex);
        np.setDisplayedValues(kgValues);

        // Setting lb num picker
        final NumberPicker np1 = (NumberPicker)findViewById(R.id.np1);
        np1.setMinValue(0);
        np1.setMaxValue(lbValues.length - 1);
        np1.setWrapSelectorWheel(false);
        np1.setValue(lbIndex);
        np1.setDisplayedValues(lbValues);

        // Setting ht num picker
        final NumberPicker np2 = (NumberPicker)findViewById(R.id.np2);
        // The two weight pickers share one index, so turning either one moves the other to the
        // same weight in its own unit.
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                kgIndex = newVal;
                lbIndex = newVal;
                np1.setValue(newVal);
            }
        });
        np1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                kgIndex = newVal;
                lbIndex = newVal;
                np.setValue(newVal);
            }
        });

        // Tabs
        mainTabs = (TabLayout)findViewById(R.id.menuBard);
        // Tabs 0 to 2 also reset guessStep, so the fourth tab reopens at its first step. Tab 3
        // reacts only when Container.music_is_ok.
        mainTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(!tabsLocked) {
                    if(tab.getPosition() == 0) {
                        LogDiaryActivity.guessStep = 0;
                        showDiaryTab();
                    }
                    else if(tab.getPosition() == 1) {
                        LogDiaryActivity.guessStep = 0;
                        showStatTab();
                    }
                    else if(tab.getPosition() == 2) {
                        LogDiaryActivity.guessStep = 0;
                        showAnalysisTab();
                    }
                    else if(tab.getPosition() == 3) {
                        if(Container.music_is_ok) {
                            hideKeyBoardAndFocus();
                            showGuessTab();
                        }
                    }
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        statTabs = (TabLayout)findViewById(R.id.menuBdc);
        statTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(!tabsLocked) {
                    if(tab.getPosition() == 0) {
                        statshow();
                    }
                    else if(tab.getPosition() == 1) {
                        infoshow();
                    }
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        graphTabs = (TabLayout)findViewById(R.id.menuBd);
        // The tab position becomes graphType. showStatTab then redraws only if that graph's stale
        // flag is set.
        graphTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(!tabsLocked) {
                    graphType = tab.getPosition();
                    showStatTab();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Panels
        diaryPanel = (RelativeLayout)findViewById(R.id.contDa);
        statPanel = (RelativeLayout)findViewById(R.id.contStat);
        addEntryPanel = (RelativeLayout)findViewById(R.id.zcona);
        addCalPanel = (RelativeLayout)findViewById(R.id.zconacal);
        analysisPanel = (RelativeLayout)findViewById(R.id.contAnl);
        oldPanel = (RelativeLayout)findViewById(R.id.contOld);

        statsPanel = (RelativeLayout)findViewById(R.id.statLa);
        infoPanel = (RelativeLayout)findViewById(R.id.infoLa);

        // Select the stored graph tab without triggering the listener
        tabsLocked = true;
        TabLayout.Tab selectedTab = graphTabs.getTabAt(graphType);
        selectedTab.select();
        tabsLocked = false;

        // If music is working - create music tab
        if(Container.music_is_ok) {
            // The extra tab is appended as position 3. If creating it throws, the bar keeps three
            // tabs.
            try {
                TabLayout.Tab musTab = mainTabs.newTab();
                musTab.setText(getResources().getString(R.string.app_framebu));
                if(savedTab == 3)
                    musTab.select();
                mainTabs.addTab(musTab);
            } catch (Exception ignored) {
            }
        }

        // custom text insert for analysis panel
        TextView infogra = (TextView)findViewById(R.id.infogra);
        TextView infogrb = (TextView)findViewById(R.id.infogrb);
        // colorString2 renders "A/B" with each side in its own color. If that throws, the plain
        // joined text is shown instead, and the same is done for the second label.
        try {
            CharSequence seqa = colorString2(getResources().getString(R.string.goodA),getResources().getString(R.string.goodB),
                    getResources().getColor(R.color.colorkg),getResources().getColor(R.color.colorht));
            infogra.setText(seqa);
        } catch (Exception e) {
            String sera = getResources().getString(R.string.goodA) + "/" + getResources().getString(R.string.goodB);
            infogra.setText(sera);
        }
        try {
            CharSequence seqb = colorString2(getResources().getString(R.string.goodA),getResources().getString(R.string.goodB),
                    getResources().getColor(R.color.colorkg),getResources().getColor(R.color.colorht));
            infogrb.setText(seqb);
        } catch (Exception e) {
            String serb = getResources().getString(R.string.goodA) + "/" + getResources().getString(R.string.goodB);
            infogrb.setText(serb);
        }

        // Date and time picker initialize
        dateButton = (Button) findViewById(R.id.btn_date);
        timeButton = (Button) findViewById(R.id.btn_time);
        dateText = (TextView)findViewById(R.id.idat);
        timeText = (TextView)findViewById(R.id.itim);

        // Date picker on click
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar currentDate = Calendar.getInstance();
                btYear = currentDate.get(Calendar.YEAR);
                btMonth = currentDate.get(Calendar.MONTH);
                btDay = currentDate.get(Calendar.DATE);
                DatePickerDialog datePickerDialog = new DatePickerDialog(LogDiaryActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                dateText.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
                            }
                        }, btYear, btMonth, btDay);
                datePickerDialog.show();
            }
        });

        // Time picker on click
        timeButton.setOnClickListener(new View.OnClickListener() {
            // hourOfDay runs 0 to 23 and neither part is zero-padded, so nine past five in the
            // evening shows as 17:9. addCalendarEvent splits it on ":".
            @Override
            public void onClick(View view) {
                Calendar currentTime = Calendar.getInstance();
                btHour = currentTime.get(Calendar.HOUR_OF_DAY);
                btMinute = currentTime.get(Calendar.MINUTE);
                TimePickerDialog timePickerDialog = new TimePickerDialog(LogDiaryActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                timeText.setText(hourOfDay + ":" + minute);
                            }
                        }, btHour, btMinute, false);
                timePickerDialog.show();
            }
        });

        // Search bar initialize
        SearchView sv = (SearchView)findViewById(R.id.searchbar);
        // loadDiary sets entryCount, which decides whether the search, graph and suggestion views
        // show or the empty-diary texts do.
        loadDiary();
        if(entryCount == 0)
        {
            TextView dInfa = (TextView)findViewById(R.id.dInfa);
            dInfa.setVisibility(View.GONE);
            ScrollView scAd = (ScrollView)findViewById(R.id.scAd);
            scAd.setVisibility(View.GONE);
            sv.setVisibility(View.GONE);
            TableLayout suggesttable = (TableLayout)findViewById(R.id.suggesttable);
            suggesttable.setVisibility(View.GONE);
            graphTabs.setVisibility(View.GONE);
            ((GraphView)findViewById(R.id.diag)).setVisibility(View.GONE);
            ((GraphView)findViewById(R.id.diaga)).setVisibility(View.GONE);
            ((GraphView)findViewById(R.id.diagb)).setVisibility(View.GONE);
            ((GraphView)findViewById(R.id.diagc)).setVisibility(View.GONE);

            TextView ndajr = (TextView)findViewById(R.id.ndajr);
            ndajr.setVisibility(View.VISIBLE);
            TextView ndstz = (TextView)findViewById(R.id.ndstz);
            ndstz.setVisibility(View.VISIBLE);

            LinearLayout zrecl = (LinearLayout)findViewById(R.id.zrecl);
            zrecl.setVisibility(View.GONE);
        }
        else
        {
            TextView ndajr = (TextView)findViewById(R.id.ndajr);
            ndajr.setVisibility(View.GONE);
            TextView ndstz = (TextView)findViewById(R.id.ndstz);
            ndstz.setVisibility(View.GONE);

            LinearLayout zrecl = (LinearLayout)findViewById(R.id.zrecl);
            zrecl.setVisibility(View.VISIBLE);

            sv.setVisibility(View.VISIBLE);
            TableLayout suggesttable = (TableLayout)findViewById(R.id.suggesttable);
            suggesttable.setVisibility(View.VISIBLE);
        }

        // Launch music tab if necessary
        if(Container.music_is_ok)
            if(reopenMusicTab) {
                reopenMusicTab = false;
                TabLayout.Tab musTab = mainTabs.getTabAt(3);
                musTab.select();
            }

        sv.setQueryHint(getResources().getString(R.string.searchfield));
        sv.setIconifiedByDefault(false);

        // Manage search bar interaction
        sv.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    TableLayout suggesttable = (TableLayout)findViewById(R.id.suggesttable);
                    suggesttable.setVisibility(View.GONE);
                }
                else {
                    TableLayout suggesttable = (TableLayout)findViewById(R.id.suggesttable);
                    suggesttable.setVisibility(View.VISIBLE);
                    addEntryPanel.setVisibility(View.GONE);
                    addCalPanel.setVisibility(View.GONE);
                }
            }
        });
        // Every keystroke re-filters the rows. Submitting filters again and drops focus; returning
        // false leaves the SearchView's default submit handling in place.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                performSearch(query);
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                hideKeyBoardAndFocus();
                return false;
            }
        });

        // init shared preferences
        inputPrefs = getSharedPreferences("INPUTS", Context.MODE_PRIVATE);

        // height picker B num picker
        heightPickerB = (NumberPicker)findViewById(R.id.npx);
        // heightPickerB and np2 show the same list and move together. Each change updates
        // DiaryExt.height from heightValues and saves the index as "htvabx", so a restart restores
        // it.
        heightPickerB.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                heightIndex = newVal;
                np2.setValue(newVal);
                DiaryExt.height = Float.parseFloat(heightValues[newVal]);

                try {
                    SharedPreferences restorePrefs = getSharedPreferences(
                            getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = restorePrefs.edit();
                    editor.putInt("htvabx", newVal).apply();
                } catch (Exception ignored) {
                }
            }
        });
        np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                heightIndex = newVal;
                heightPickerB.setValue(newVal);
                DiaryExt.height = Float.parseFloat(heightValues[newVal]);

                try {
                    SharedPreferences restorePrefs = getSharedPreferences(
                            getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = restorePrefs.edit();
                    editor.putInt("htvabx", newVal).apply();
                } catch (Exception ignored) {
                }
            }
        });

        // First radio button group
        unitGroup = (RadioGroup)findViewById(R.id.radun);
        // Mirrors a unitGroup choice into unitGroupB. It saves HEIGHTUNIT, flags a recenter,
        // checks the matching button in the other group while unitChanging is set so that listener
        // does nothing, relabels the height row and reloads the height lists. It skips all of this
        // while suppressCm is set, and clears suppressCm and initCm on every call.
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rbt;
                rbt = (RadioButton) group.findViewById(checkedId);

                if(rbt.isChecked())
                    if(!unitChanging)
                        if(!suppressCm) {
                            unitChanging = true;
                            // A button counts as centimetres when its text equals the centimeters
                            // string. HEIGHTUNIT 1 means centimetres and 0 means inches, the
                            // values loadHeights reads.
                            if (rbt.getText().equals(getResources().getString(R.string.centimeters))) {
                                inputPrefs.edit().putInt("HEIGHTUNIT", 1).commit();
                                recenterHeight = true;
                                RadioButton chn = (RadioButton) findViewById(R.id.radcea);
                                chn.setChecked(true);
                                TextView rowunita = (TextView)findViewById(R.id.rowunita);
                                rowunita.setText(getResources().getString(R.string.htt));
                            } else {
                                inputPrefs.edit().putInt("HEIGHTUNIT", 0).commit();
                                recenterHeight = true;
                                RadioButton chn = (RadioButton) findViewById(R.id.radina);
                                chn.setChecked(true);
                                TextView rowunita = (TextView)findViewById(R.id.rowunita);
                                rowunita.setText(getResources().getString(R.string.htta));
                            }
                            loadHeights();
                            unitChanging = false;
                        }
                suppressCm = false;
                initCm = false;
            }
        });

        // Second radio button group
        unitGroupB = (RadioGroup)findViewById(R.id.raduna);
        // Works like the unitGroup listener with the groups swapped and suppressImp as its guard.
        // Here the centimetre button is recognised by the httcm string.
        unitGroupB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rbt;
                rbt = (RadioButton) group.findViewById(checkedId);

                if(rbt.isChecked())
                    if(!unitChanging)
                        if(!suppressImp) {
                            unitChanging = true;
                            if (rbt.getText().equals(getResources().getString(R.string.httcm))) {
                                inputPrefs.edit().putInt("HEIGHTUNIT", 1).commit();
                                recenterHeight = true;
                                RadioButton chn = (RadioButton) findViewById(R.id.radce);
                                chn.setChecked(true);
                                TextView rowunita = (TextView)findViewById(R.id.rowunita);
                                rowunita.setText(getResources().getString(R.string.htt));
                            } else {
                                inputPrefs.edit().putInt("HEIGHTUNIT", 0).commit();
                                recenterHeight = true;
                                RadioButton chn = (RadioButton) findViewById(R.id.radin);
                                chn.setChecked(true);
                                TextView rowunita = (TextView)findViewById(R.id.rowunita);
                                rowunita.setText(getResources().getString(R.string.htta));
                            }
                            loadHeights();
                            unitChanging = false;
                        }
                suppressImp = false;
                initImp = false;
            }
        });

        // The default unit is centimetres (1). Both suppress flags go up before the saved unit's
        // buttons are checked, so the listeners neither save the unit again nor recenter the index
        // restored from "htvabx".
        if(inputPrefs.getInt("HEIGHTUNIT", 1) == 1)
        {
            suppressCm = true;
            suppressImp = true;
            initCm = true;
            initImp = true;

            RadioButton chn = (RadioButton)findViewById(R.id.radce);
            RadioButton chb = (RadioButton)findViewById(R.id.radcea);
            chn.setChecked(true);
            chb.setChecked(true);
            TextView rowunita = (TextView)findViewById(R.id.rowunita);
            rowunita.setText(getResources().getString(R.string.htt));
            // If checking a button fired its listener, that listener already cleared both flags.
            // If the button was already checked, nothing fired, initCm is still true and the flag
            // is cleared here, so the first real user change is not swallowed.
            if(initCm)
                suppressCm = false;
            if(initImp)
                suppressImp = false;
        }
        else
        {
            suppressCm = true;
            suppressImp = true;
            initCm = true;
            initImp = true;

            RadioButton chn = (RadioButton)findViewById(R.id.radin);
            RadioButton chb = (RadioButton)findViewById(R.id.radina);
            chn.setChecked(true);
            chb.setChecked(true);
            TextView rowunita = (TextView)findViewById(R.id.rowunita);
            rowunita.setText(getResources().getString(R.string.htta));
            if(initCm)
                suppressCm = false;
            if(initImp)
                suppressImp = false;
        }
        // Loads the lists for the saved unit into both height pickers and selects heightIndex.
        loadHeights();

        // on create music activities
        activityContext = this;
        // Cleared so the first press in this instance records fresh slider bounds.
        sliderStartSaved = false;

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        pressImage = (ImageView) findViewById(R.id.imageViewr);
        movingImage = (ImageView) findViewById(R.id.imageVier);
        // The slider in the fourth tab reacts only through touchListener.
        pressImage.setOnTouchListener(touchListener);
    }
    //*********************** ON CREATE ENDING POINT

    // Show stats panel
    public void statshow() {
        // Shows the stats sub-panel and hides the info panel and both add panels. infoshow does
        // the reverse for the first two.
        statsPanel.setVisibility(View.VISIBLE);
        infoPanel.setVisibility(View.GONE);
        addEntryPanel.setVisibility(View.GONE);
        addCalPanel.setVisibility(View.GONE);
    }

    // Show info panel
    public void infoshow() {
        statsPanel.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);
        addEntryPanel.setVisibility(View.GONE);
        addCalPanel.setVisibility(View.GONE);
    }

    // Perform search in diary page
    public void performSearch(String str)
    {
        // searchBusy stops re-entry while views change. The outer try discards any exception
        // thrown during filtering.
        try {
            if (!searchBusy) {
                searchBusy = true;

                LinearLayout table = (LinearLayout) findViewById(R.id.table);
                TableLayout suggesttable = (TableLayout) findViewById(R.id.suggesttable);
                suggesttable.removeAllViews();
                // The query is trimmed, so a query of only spaces counts as empty.
                str = str.trim();

                // An empty query hides the suggestions and makes every row in entryList visible
                // again.
                if (str.length() == 0) {
                    suggesttable.setVisibility(View.GONE);
                    for (String str2 : entryList) {
                        try {
                            // findViewWithTag returns null for ids whose row was deleted. The
                            // resulting exception is caught per id, so the loop carries on.
                            View currentView = table.findViewWithTag(str2);
                            currentView.setVisibility(View.VISIBLE);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    HashSet<String> tmpList = new HashSet();
                    int z = 0;
                    // Matching is a case-sensitive prefix test on tag text. Every matching tag
                    // adds its ids, but only the first five matches in HashMap order become
                    // suggestion rows.
                    for (Object key : searchMap.keySet()) {
                        if (key.toString().startsWith(str)) {
                            HashSet<String> currentSet = searchMap.get(key);
                            Iterator<String> currentInterator = currentSet.iterator();
                            while (currentInterator.hasNext()) {
                                tmpList.add(currentInterator.next());
                            }
                            if (z < 5) {
                                suggesttable.setVisibility(View.VISIBLE);
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                TableRow row = (TableRow) inflater.inflate(R.layout.searchrow, null);
                                TextView searchText = (TextView) row.findViewById(R.id.searchtext);
                                SpannableStringBuilder sb = new SpannableStringBuilder(key.toString());
                                StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
                                // Bolds the typed prefix. The range fits because the key starts
                                // with str.
                                sb.setSpan(b, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                searchText.setText(sb);
                                suggesttable.addView(row);
                                z++;
                            }
                        }
                    }
                    // Rows whose id is under any matching tag stay visible, the rest are hidden.
                    // For example "ru" keeps rows tagged "run" or "rugby".
                    for (String str2 : entryList) {
                        boolean tmpshow = tmpList.contains(str2);
                        try {
                            if (tmpshow)
                                table.findViewWithTag(str2).setVisibility(View.VISIBLE);
                            else
                                table.findViewWithTag(str2).setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                }
                searchBusy = false;
            }
        } catch (Exception ignored) { }
    }

    // Manage diary panel
    public void showDiaryTab() {
        hideKeyBoardAndFocus();
        ScrollView scAd = (ScrollView)findViewById(R.id.scAd);
        scAd.setVisibility(View.GONE);
        diaryPanel.setVisibility(View.VISIBLE);
        statPanel.setVisibility(View.GONE);
        addEntryPanel.setVisibility(View.GONE);
        addCalPanel.setVisibility(View.GONE);
        analysisPanel.setVisibility(View.GONE);
        oldPanel.setVisibility(View.GONE);

        // The scroll view is hidden first and shown again from a runnable that a new thread hands
        // back to the UI thread, so it reappears after the current tab switch has been processed.
        if(entryCount > 0) {
            TextView dInfa = (TextView)findViewById(R.id.dInfa);
            dInfa.setVisibility(View.VISIBLE);
            TextView ndajr = (TextView)findViewById(R.id.ndajr);
            ndajr.setVisibility(View.GONE);

            Thread thread = new Thread() {
                public void run() {
                    synchronized (this)
                    {
                        runOnUiThread (new Runnable(){

                            @Override
                            public void run() {
                                ScrollView scAd = (ScrollView)findViewById(R.id.scAd);
                                scAd.setVisibility(View.VISIBLE);
                            }});
                    }
                }
            };
            thread.start();
        }
        else {
            TextView dInfa = (TextView)findViewById(R.id.dInfa);
            dInfa.setVisibility(View.GONE);
            TextView ndajr = (TextView)findViewById(R.id.ndajr);
            ndajr.setVisibility(View.VISIBLE);
        }
    }

    // Manage old panels
    public void showGuessTab() {
        // Shows the panel for the current guessStep. The state the steps share lives in static
        // DiaryExt fields, so it is still there after each restart.
        diaryPanel.setVisibility(View.GONE);
        statPanel.setVisibility(View.GONE);
        addEntryPanel.setVisibility(View.GONE);
        addCalPanel.setVisibility(View.GONE);
        analysisPanel.setVisibility(View.GONE);
        oldPanel.setVisibility(View.VISIBLE);

        savedTab = 3;

        // Step 0 resets the DiaryExt state. The round counter, shown as n/3 in steps 1 and 2,
        // starts at 1, and the numeric values start at 0 until npat fills them.
        if(guessStep == 0)
        {
            DiaryExt.iwefiwefhuerhuf = 1;
            DiaryExt.jwheufhwefher = 0;
            DiaryExt.idwhuhuewfhuerh = 0;
            DiaryExt.hudwhuedwehuwf = 0;
            DiaryExt.iehwhfuewhufh = true;
            DiaryExt.iwiuefuwefuew = false;
        }

        // The icon follows Container.musicOff, which musiofon toggles before restarting.
        ImageView musio = (ImageView)findViewById(R.id.musio);
        if(Container.musicOff)
            musio.setImageResource(R.drawable.music_notok);
        else
            musio.setImageResource(R.drawable.music_ok);

        if(guessStep == 0)
        {
            stepOne.setVisibility(View.VISIBLE);
            stepTwo.setVisibility(View.GONE);
            stepThree.setVisibility(View.GONE);
            stepFour.setVisibility(View.GONE);
        }
        else if(guessStep == 1)
        {
            stepOne.setVisibility(View.GONE);
            stepTwo.setVisibility(View.VISIBLE);
            stepThree.setVisibility(View.GONE);
            stepFour.setVisibility(View.GONE);

            // Shows the round counter, which ltan and gtan raise by one per press.
            TextView headicou = (TextView)findViewById(R.id.headicou);
            headicou.setText(String.valueOf(DiaryExt.iwefiwefhuerhuf) + "/3");

            try
            {
                // Container.doHC runs only when Container.hc is non-empty and
                // Container.lastActivity names another class, and lastActivity is updated first.
                // The catch also covers null values.
                if(!Container.hc.equals(""))
                    if(!Container.lastActivity.equals(this.getClass().getSimpleName()))
                    {
                        Container.lastActivity = this.getClass().getSimpleName();
                        Container.doHC(Container.lastActivity);
                    }
            }
            catch (Exception ignored)
            {
            }
        }
        else if(guessStep == 2)
        {
            stepOne.setVisibility(View.GONE);
            stepTwo.setVisibility(View.GONE);
            stepThree.setVisibility(View.VISIBLE);
            stepFour.setVisibility(View.GONE);

            TextView headiCouar = (TextView)findViewById(R.id.headiCouar);
            // The counter can reach 4 before step 3, so it is capped at "3/3" here.
            if(DiaryExt.iwefiwefhuerhuf > 3)
                headiCouar.setText("3/3");
            else
                headiCouar.setText(String.valueOf(DiaryExt.iwefiwefhuerhuf) + "/3");

            TextView estr = (TextView)findViewById(R.id.estr);
            TextView estr2 = (TextView)findViewById(R.id.estr2);
            // Both values are rounded to two decimals, so 68.0388 shows as 68.04.
            estr.setText(String.valueOf(Math.round(DiaryExt.hudquwhdhew*100f)/100f));
            estr2.setText(String.valueOf(Math.round(DiaryExt.hudwhuedwehuwf*100f)/100f));

            try
            {
                if(!Container.hc.equals(""))
                    if(!Container.lastActivity.equals(this.getClass().getSimpleName()))
                    {
                        Container.lastActivity = this.getClass().getSimpleName();
                        Container.doHC(Container.lastActivity);
                    }
            }
            catch (Exception ignored)
            {
            }
        }
        else if(guessStep == 3)
        {
            stepOne.setVisibility(View.GONE);
            stepTwo.setVisibility(View.GONE);
            stepThree.setVisibility(View.GONE);
            stepFour.setVisibility(View.VISIBLE);

            // (990 + 0..10) / 1000 gives a factor from 0.990 to 1.000 in steps of 0.001, so the
            // shown weight is scaled down by at most 1%.
            Random random = new Random();
            float factor = (990 + random.nextInt(11))/1000f;

            TextView kgtx = (TextView)findViewById(R.id.kgtx);
            TextView lbtx = (TextView)findViewById(R.id.lbtx);
            TextView httx = (TextView)findViewById(R.id.httx);
            ImageView panel = (ImageView)findViewById(R.id.panel);
            // remhtunit is the unit npat saved: 1 picks the oldinfo image, any other value
            // oldinfoo.
            if(DiaryExt.remhtunit == 1)
                panel.setImageResource(R.drawable.oldinfo);
            else
                panel.setImageResource(R.drawable.oldinfoo);

            // Each typeface step has its own try, so a missing asset or view leaves only that text
            // in the default font.
            try
            {
                customTypeface = Typeface.createFromAsset(getAssets(), "fonts/zre_ttq.ttf");
            }catch (Exception ignored){}
            try
            {
                kgtx.setTypeface(customTypeface);
            }catch (Exception ignored){}
            try
            {
                lbtx.setTypeface(customTypeface);
            }catch (Exception ignored){}
            try
            {
                httx.setTypeface(customTypeface);
            }catch (Exception ignored){}

            // Example: a value of 80 with factor 0.99 shows 79.2 kg and 79.2 × 2.20462 = 174.6 lb.
            kgtx.setText(String.valueOf(Math.round(DiaryExt.hudquwhdhew*factor*10f)/10f));
            lbtx.setText(String.valueOf(Math.round((DiaryExt.hudquwhdhew*factor*2.20462f)*10f)/10f));
            // The remembered height is truncated to a whole number, in the unit it was picked in.
            httx.setText(String.valueOf((int)DiaryExt.remht));
        }
    }

    // Manage stat panel
    public void showStatTab() {
        // The search field loses focus first, so its suggestion table cannot cover the graphs.
        hideKeyBoardAndFocus();
        showStatPanel();
    }

    public void showStatPanel()
    {
        diaryPanel.setVisibility(View.GONE);
        statPanel.setVisibility(View.VISIBLE);
        addEntryPanel.setVisibility(View.GONE);
        addCalPanel.setVisibility(View.GONE);
        analysisPanel.setVisibility(View.GONE);
        oldPanel.setVisibility(View.GONE);

        // With no entries, the graph tabs and all four graphs are hidden and the empty-stats text
        // is shown.
        if(entryCount > 0) {
            graphTabs.setVisibility(View.VISIBLE);

            if (graphType == 0) {
                ((GraphView) findViewById(R.id.diag)).setVisibility(View.VISIBLE);
                ((GraphView) findViewById(R.id.diaga)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diagb)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diagc)).setVisibility(View.GONE);
            } else if (graphType == 1) {
                ((GraphView) findViewById(R.id.diag)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diaga)).setVisibility(View.VISIBLE);
                ((GraphView) findViewById(R.id.diagb)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diagc)).setVisibility(View.GONE);
            } else if (graphType == 2) {
                ((GraphView) findViewById(R.id.diag)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diaga)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diagb)).setVisibility(View.VISIBLE);
                ((GraphView) findViewById(R.id.diagc)).setVisibility(View.GONE);
            } else if (graphType == 3) {
                ((GraphView) findViewById(R.id.diag)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diaga)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diagb)).setVisibility(View.GONE);
                ((GraphView) findViewById(R.id.diagc)).setVisibility(View.VISIBLE);
            }

            TextView ndstz = (TextView)findViewById(R.id.ndstz);
            ndstz.setVisibility(View.GONE);

            LinearLayout zrecl = (LinearLayout)findViewById(R.id.zrecl);
            zrecl.setVisibility(View.VISIBLE);

            // The graphs are styled once per instance, on the first visit that has data.
            if (!graphsBuilt) {
                graphsBuilt = true;
                initGraphs();
            }
            // Only the shown graph's stale flag is cleared. The other graphs still redraw on their
            // next visit.
            if (reloadStats[0] && graphType == 0 || reloadStats[1] && graphType == 1 ||
                    reloadStats[2] && graphType == 2 || reloadStats[3] && graphType == 3) {
                if (reloadStats[0] && graphType == 0)
                    reloadStats[0] = false;
                else if (reloadStats[1] && graphType == 1)
                    reloadStats[1] = false;
                else if (reloadStats[2] && graphType == 2)
                    reloadStats[2] = false;
                else if (reloadStats[3] && graphType == 3)
                    reloadStats[3] = false;

                // Graph tabs stop taking clicks while drawGraph runs, so graphType cannot change in
                // the middle of a rebuild.
                LinearLayout ll = (LinearLayout) graphTabs.getChildAt(0);
                ll.setEnabled(false);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    child.setClickable(false);
                }

                // graphPoints only narrows these bounds through Math.min and Math.max, so they must be
                // reset before every rebuild.
                minValue = Float.POSITIVE_INFINITY;
                maxValue = Float.NEGATIVE_INFINITY;
                drawGraph();

                ll.setEnabled(true);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    child.setClickable(true);
                }
            }
        }
        else {
            graphTabs.setVisibility(View.GONE);
            ((GraphView) findViewById(R.id.diag)).setVisibility(View.GONE);
            ((GraphView) findViewById(R.id.diaga)).setVisibility(View.GONE);
            ((GraphView) findViewById(R.id.diagb)).setVisibility(View.GONE);
            ((GraphView) findViewById(R.id.diagc)).setVisibility(View.GONE);
            TextView ndstz = (TextView)findViewById(R.id.ndstz);
            ndstz.setVisibility(View.VISIBLE);
            LinearLayout zrecl = (LinearLayout)findViewById(R.id.zrecl);
            zrecl.setVisibility(View.GONE);
        }
    }

    // Manage analysis panel
    public void showAnalysisTab() {
        hideKeyBoardAndFocus();

        // DManage.averages supplies two values, read here as index 0 and 1.
        float[] averages = DManage.averages(db);
        ProgressBar syspb = (ProgressBar) findViewById(R.id.syspb);
        ProgressBar diapb = (ProgressBar) findViewById(R.id.diapb);
        TextView syspbtext = (TextView)findViewById(R.id.syspbtext);
        TextView diapbtext = (TextView)findViewById(R.id.diapbtext);

        // Each average is set in its own try, so a missing value leaves only its bar and label
        // unchanged. The bar takes the truncated value and the label one decimal: 24.37 gives
        // progress 24 and text 24.4.
        try {
            syspb.setProgress((int)averages[0]);
            syspbtext.setText(String.valueOf(Math.round(averages[0]*10f)/10f));
        }catch (Exception ignored){}
        try {
            diapb.setProgress((int)averages[1]);
            diapbtext.setText(String.valueOf(Math.round(averages[1]*10f)/10f));
        }catch (Exception ignored){}

        // fillBarGraph does nothing unless reloadBar was set since the last build.
        fillBarGraph();
        diaryPanel.setVisibility(View.GONE);
        statPanel.setVisibility(View.GONE);
        addEntryPanel.setVisibility(View.GONE);
        addCalPanel.setVisibility(View.GONE);
        analysisPanel.setVisibility(View.VISIBLE);
        oldPanel.setVisibility(View.GONE);
    }

    // Data load
    public void loadDiary() {
        // Any earlier helper is closed before the new one replaces the static db, which every
        // other method reads through.
        if (dbHelper != null) dbHelper.close();
        dbHelper = new DManage(context);
        db = dbHelper.getWritableDatabase();

        // Tag list
        tagList = DManage.tagslist(db);

        // Only the first two entries of tagList are inflated into tagsuggests.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout tagsuggests = (LinearLayout)findViewById(R.id.tagsuggests);
        int count = 0;
        for (String mapKey : tagList) {
            if (count < 2) {
                View tagsstwo = inflater.inflate(R.layout.tagsstwo, null);
                TextView tagtext = (TextView) tagsstwo.findViewById(R.id.tagtext);
                tagtext.setText(mapKey);
                tagsuggests.addView(tagsstwo);
                count++;
            } else
                break;
        }

        // Load diary list
        LinearLayout table = (LinearLayout) findViewById(R.id.table);
        // Old rows are removed first, so a reload never shows them twice.
        table.removeAllViews();
        // The rows are rebuilt, so their tags are indexed anew: a deleted entry's id may be reused.
        searchMap.clear();

        entryRows = DManage.listRows(db);
        entryCount = entryRows.size();
        rowIndex = 0;

        // Each row is added in its own handler message, with the next one posted 1 ms later. The
        // main thread can draw between rows while a long diary fills in, and addNextRow returning
        // false ends the chain.
        if (entryCount > 0) {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (addNextRow())
                        handler.postDelayed(this, 1);
                }
            });
        }
    }

    public void fillBarGraph() {
        // Rebuilds only when reloadBar is set: once per activity start and again after each
        // delete.
        if(reloadBar) {
            final GraphView bargraph = (GraphView) findViewById(R.id.bargraph);

            // Styling and the label formatter are applied once. Later rebuilds only replace the
            // series.
            if (!gridStyled) {
                bargraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
                bargraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorDarkA));
                bargraph.getGridLabelRenderer().setVerticalLabelsVisible(false);
                bargraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
                bargraph.getGridLabelRenderer().setHighlightZeroLines(false);
                bargraph.getLegendRenderer().setVisible(false);
                bargraph.getGridLabelRenderer().reloadStyles();

                bargraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        if (isValueX)
                            return super.formatLabel(value, isValueX);
                        else
                            return super.formatLabel((int)Math.floor(value), isValueX);


                    }
                });
                gridStyled = true;
            }

            ArrayList<String[]> rows = DManage.allRows(db);
            int counts[] = new int[2];

            // counts[0] counts entries whose data[3] value is below 30, and counts[1] counts all
            // entries, so the second bar holds the rest.
            for (String[] data : rows) {
                counts[1] = counts[1]+1;
                float bmi = Float.parseFloat(data[3]);
                if (bmi >= 25 && bmi < 30)
                    counts[0] = counts[0] + 1;
                else if (bmi >= 18.5f && bmi < 25)
                    counts[0] = counts[0] + 1;
                else if (bmi < 18.5f)
                    counts[0] = counts[0] + 1;
            }

            // max always ends up equal to counts[1], the total. With 10 entries, 7 of them below 30,
            // the bars read 7 and 3 and the y axis runs from 0 to 11.
            int max = Math.max(counts[0], (counts[1]-counts[0]));
            max = Math.max(max, counts[1]);

            // X runs from 0 to 4, so the two bar pairs near 1 and 3 sit apart. Y runs from 0 to
            // one above max.
            bargraph.getViewport().setMinX(0);
            bargraph.getViewport().setMaxX(4);
            bargraph.getViewport().setMinY(0);
            bargraph.getViewport().setMaxY(max+1);
            bargraph.getViewport().setYAxisBoundsManual(true);
            bargraph.getViewport().setXAxisBoundsManual(true);

            bargraph.removeAllSeries();

            // A zero count would draw no bar, so it is drawn at 1% of max instead: 0.1 when max is
            // 10. With no rows, max is 0 and so is minBar.
            float minBar = 0.01f * max;

            float bars[] = new float[2];
            bars[0] = counts[0];
            bars[1] = counts[1]-counts[0];

            if(bars[0] == 0)
                bars[0] = minBar;
            if(bars[1] == 0)
                bars[1] = minBar;

            // The same two values are drawn twice, as the pairs at 0.75/1.25 and 2.75/3.25.
            BarGraphSeries<DataPoint> series = new BarGraphSeries<>(new DataPoint[] {
                    new DataPoint(0.75, bars[0]),
                    new DataPoint(1.25, bars[1]),
                    new DataPoint(2.75, bars[0]),
                    new DataPoint(3.25, bars[1]),});
            bargraph.addSeries(series);

            series.setValueDependentColor(new ValueDependentColor<DataPoint>() {
                @Override
                public int get(DataPoint data) {
                    float x = (float)data.getX();
                    // Each x is an exact binary fraction, so comparing against the float literals
                    // matches. The colors alternate colorkg and colorht across both pairs.
                    if(x == 0.75f)
                        return getResources().getColor(R.color.colorkg);
                    else if (x == 1.25f)
                        return getResources().getColor(R.color.colorht);
                    else if (x == 2.75f)
                        return getResources().getColor(R.color.colorkg);
                    else if (x == 3.25f)
                        return getResources().getColor(R.color.colorht);
                    else
                        return getResources().getColor(R.color.colorGrra);
                }});

            // Spacing and data width set how wide each bar is relative to the gap between
            // neighbours.
            series.setSpacing(50);
            series.setDataWidth(1);

            series.setDrawValuesOnTop(true);
            series.setValuesOnTopColor(getResources().getColor(R.color.colorGrra));
            series.setValuesOnTopSize(25);
            // The chart keeps these series until a delete marks it stale again.
            reloadBar = false;
        }
    }

    // Append the chosen tag to the tags field
    public void addTagto(View v) {
        // Appends the tapped tag to the tags field with a comma in between. "gym" becomes
        // "gym,run,", "gym," becomes "gym,run,", and an empty field becomes "run,".
        String tmp = "";
        String tmp2 = "";
        TextView tagtext = (TextView)v.findViewById(R.id.tagtext);
        tmp = tagtext.getText().toString();

        EditText editags = (EditText)findViewById(R.id.editags);
        String editVal = editags.getText().toString();
        editVal = editVal.trim();
        if(editVal.length() > 0)
        {
            // Only the last non-space character decides whether a separating comma is needed, but
            // the text appended to is the untrimmed field.
            tmp2 = tmp2 + editVal.charAt(editVal.length()-1);
        }
        editags.append(((tmp2.equals("") || tmp2.equals(","))?"":",") + tmp+",");
    }

    // Search by tag
    public void addTagtoo(View v) {
        String tmp = "";
        TextView tagtext = (TextView)v.findViewById(R.id.tagtext);
        tmp = tagtext.getText().toString();

        SearchView sv = (SearchView)findViewById(R.id.searchbar);
        // Submitting the query runs onQueryTextSubmit, which filters and then hides the
        // suggestions.
        sv.setQuery(tmp,true);
    }

    // Search by click suggest
    public void rowClicked(View v) {
        TextView searchText = (TextView)v.findViewById(R.id.searchtext);
        String tag = searchText.getText().toString();
        SearchView sv = (SearchView)findViewById(R.id.searchbar);
        // Setting the query without submitting fires onQueryTextChange when the text differs,
        // which filters the rows. The keyboard and suggestions are then cleared here.
        sv.setQuery(tag,false);

        hideKeyBoardAndFocus();
    }

    // Load diary entries
    public boolean addNextRow() {
        // Assumes rowIndex < entryCount. loadDiary only starts the chain when there is at least one
        // row, and returning false after the last row ends it.
        LinearLayout table = (LinearLayout) findViewById(R.id.table);
        // Rows come in the order DManage.listRows returned them and each is appended at the end.
        String[] tmp = entryRows.get(rowIndex);
        addEntryRow(table,tmp,-1);
        rowIndex++;
        if(rowIndex < entryCount)
            return true;
        else
            return false;
    }

    public void addEntryRow(final LinearLayout container, String[] tmp,int targetIdx) {
        // tmp[3] picks the color of the third value: 30 and up colorht, 25 to 30 colorYelloww,
        // 18.5 to 25 colorkg, below 18.5 colorBlueA. The last branch is reached only by NaN, which
        // fails every comparison.
        float z = Float.parseFloat(tmp[3]);
        int bcolor = 0;
        if (z >= 30)
            bcolor = getResources().getColor(R.color.colorht);
        else if (z >= 25 && z < 30)
            bcolor = getResources().getColor(R.color.colorYelloww);
        else if (z >= 18.5f && z < 25)
            bcolor = getResources().getColor(R.color.colorkg);
        else if (z < 18.5f)
            bcolor = getResources().getColor(R.color.colorBlueA);
        else
            bcolor = getResources().getColor(R.color.colorBTA);

        int kgColor = getResources().getColor(R.color.colorBTA);
        int lbColor = getResources().getColor(R.color.colorBTA);
        // tmp[0] follows dateTimeFormat, so splitting on spaces gives date, clock time and the
        // AM/PM marker. The last two are shown together in timexv.
        String[] datetime = tmp[0].split(" ");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View itms = inflater.inflate(R.layout.itms, null);
        // The entry id becomes the view tag. performSearch finds rows by it, and the delete
        // handler passes it to DManage.deleteEntry.
        itms.setTag(tmp[4]);
        // A long press asks for confirmation before deleting. Declining closes the dialog with
        // nothing changed.
        itms.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View row) {

                android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(
                        LogDiaryActivity.this);
                String dialogTitle = getString(R.string.delq);
                builderSingle.setMessage(dialogTitle);
                builderSingle.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion works from the pressed view's own tag, so it removes exactly
                        // that row even after other rows were added or removed.
                        DManage.deleteEntry(db,String.valueOf(row.getTag()));
                        container.removeView(row);
                        // The entry's tags no longer find it, and a tag left with no entry goes.
                        for (Iterator<HashSet<String>> ids = searchMap.values().iterator(); ids.hasNext(); ) {
                            HashSet<String> idSet = ids.next();
                            if (idSet.remove(row.getTag()) && idSet.isEmpty()) ids.remove();
                        }
                        // The lower entryCount keeps the empty-state checks in showDiaryTab and
                        // showStatPanel in step. At zero they show the no-data texts.
                        entryCount = entryCount - 1;
                        // Every graph and the bar chart are marked stale, so each is redrawn from
                        // the database the next time it is shown.
                        reloadBar = true;
                        reloadStats[0] = true;
                        reloadStats[1] = true;
                        reloadStats[2] = true;
                        reloadStats[3] = true;
                    }
                });
                builderSingle.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builderSingle.show();
                return true;
            }
        });

        TextView time = (TextView)itms.findViewById(R.id.time);
        time.setText(datetime[0]);
        TextView timexv = (TextView)itms.findViewById(R.id.timexv);
        timexv.setText(datetime[1]+" "+datetime[2]);
        TextView sysVal = (TextView)itms.findViewById(R.id.sysVal);
        // The kg and lb values share colorBTA. Only the third value is colored by band.
        sysVal.setText(colorString(tmp[1],kgColor));
        TextView diaVal = (TextView)itms.findViewById(R.id.diaVal);
        diaVal.setText(colorString(tmp[2],lbColor));
        TextView pulVal = (TextView)itms.findViewById(R.id.pulVal);
        pulVal.setText(colorString(tmp[3],bcolor));

        // An empty tag string skips this block and leaves tagcontent as the layout defines it.
        if(!tmp[5].equals(""))
        {
            // "gym, run," splits into "gym" and " run" because split drops the trailing empty
            // piece, and both are trimmed. ", ," yields only blanks, so tagShown stays false and
            // the strip is hidden again.
            String[] tags = tmp[5].split(",");
            int tagCount = tags.length;
            LinearLayout tagcontentpart = (LinearLayout) itms.findViewById(R.id.tagcontentpart);
            RelativeLayout tagcontent = (RelativeLayout) itms.findViewById(R.id.tagcontent);
            boolean tagShown = false;
            if(tagCount > 0)
                tagcontent.setVisibility(View.VISIBLE);
            for (int z2 = 0; z2 < tagCount; z2++) {
                String tmpva = tags[z2];
                tmpva = tmpva.trim();
                if(!tmpva.equals(""))
                {
                    try {
                        // Each non-blank tag maps to this entry's id. The set is created on first
                        // use, and a tag repeated in one entry adds the id only once.
                        HashSet<String> tmpset = searchMap.get(tmpva);
                        if (tmpset == null)
                            tmpset = new HashSet<>();
                        tmpset.add(tmp[4]);
                        searchMap.put(tmpva, tmpset);
                    } catch (Exception ignored) {
                    }

                    LayoutInflater inflater2 = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View tagss = inflater2.inflate(R.layout.tagss, null);
                    TextView tagtext = (TextView) tagss.findViewById(R.id.tagtext);
                    tagtext.setText(tmpva);
                    tagcontentpart.addView(tagss);
                    tagShown = true;
                }
            }
            if(!tagShown)
                tagcontent.setVisibility(View.GONE);
        }
        // entryList keeps the id so an empty query in performSearch can make this row visible
        // again.
        entryList.add(tmp[4]);
        // -1 appends at the end, as addNextRow does. Any other value inserts at that child index.
        if(targetIdx == -1)
            container.addView(itms);
        else
            container.addView(itms, targetIdx);
    }

    // Graphs construction
    public void initGraphs()
    {
        // The four graphs get identical styling. They differ only in the x label format, text
        // size, label count and axis title that their formatters apply.
        hourGraph = (GraphView)findViewById(R.id.diag);
        hourGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        hourGraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorDarkA));
        hourGraph.getGridLabelRenderer().setVerticalLabelsVisible(true);
        hourGraph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
        hourGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.dayA));
        hourGraph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        14, getResources().getDisplayMetrics()));
        hourGraph.getGridLabelRenderer().setHighlightZeroLines(false);
        hourGraph.getLegendRenderer().setVisible(false);
        hourGraph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
        hourGraph.getLegendRenderer().setTextColor(getResources().getColor(R.color.colorWhite));
        hourGraph.getLegendRenderer().setBackgroundColor(getResources().getColor(R.color.colorTrda));
        hourGraph.getGridLabelRenderer().reloadStyles();

        // The formatter resets the axis title, text size and label count every time an x label is
        // formatted, so this graph's initial dayA title turns into hourA once labels are drawn.
        hourGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    hourGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.hourA));
                    hourGraph.getGridLabelRenderer().setTextSize(
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    14, getResources().getDisplayMetrics()));
                    hourGraph.getGridLabelRenderer().setNumHorizontalLabels(5);
                    hourGraph.getGridLabelRenderer().setHumanRounding(false);
                    // X values are epoch milliseconds, shown as the hour of day, for example "9
                    // AM".
                    return hourFormat.format(new Date((long) value));
                } else {
                    // Y labels are truncated to whole numbers.
                    return super.formatLabel((int) value, isValueX);
                }
            }
        });

        dayGraph = (GraphView)findViewById(R.id.diaga);
        dayGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        dayGraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorDarkA));
        dayGraph.getGridLabelRenderer().setVerticalLabelsVisible(true);
        dayGraph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
        dayGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.dayA));
        dayGraph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        14, getResources().getDisplayMetrics()));
        dayGraph.getGridLabelRenderer().setHighlightZeroLines(false);
        dayGraph.getLegendRenderer().setVisible(false);
        dayGraph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
        dayGraph.getLegendRenderer().setTextColor(getResources().getColor(R.color.colorWhite));
        dayGraph.getLegendRenderer().setBackgroundColor(getResources().getColor(R.color.colorTrda));
        dayGraph.getGridLabelRenderer().reloadStyles();

        dayGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    dayGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.dayA));
                    dayGraph.getGridLabelRenderer().setTextSize(
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    12, getResources().getDisplayMetrics()));
                    dayGraph.getGridLabelRenderer().setNumHorizontalLabels(10);
                    dayGraph.getGridLabelRenderer().setHumanRounding(false);
                    // Shows the day of the month followed by a dot, 10 labels across the month.
                    return dayFormat.format(new Date((long) value));
                } else {
                    return super.formatLabel((int) value, isValueX);
                }
            }
        });

        monthGraph = (GraphView)findViewById(R.id.diagb);
        monthGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        monthGraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorDarkA));
        monthGraph.getGridLabelRenderer().setVerticalLabelsVisible(true);
        monthGraph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
        monthGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.dayA));
        monthGraph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        14, getResources().getDisplayMetrics()));
        monthGraph.getGridLabelRenderer().setHighlightZeroLines(false);
        monthGraph.getLegendRenderer().setVisible(false);
        monthGraph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
        monthGraph.getLegendRenderer().setTextColor(getResources().getColor(R.color.colorWhite));
        monthGraph.getLegendRenderer().setBackgroundColor(getResources().getColor(R.color.colorTrda));
        monthGraph.getGridLabelRenderer().reloadStyles();

        monthGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    monthGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.monthA));
                    monthGraph.getGridLabelRenderer().setTextSize(
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    15, getResources().getDisplayMetrics()));
                    monthGraph.getGridLabelRenderer().setNumHorizontalLabels(4);
                    monthGraph.getGridLabelRenderer().setHumanRounding(false);
                    // Shows the month number followed by a dot, 4 labels across the year.
                    return monthFormat.format(new Date((long) value));
                } else {
                    return super.formatLabel((int) value, isValueX);
                }
            }
        });

        dateGraph = (GraphView)findViewById(R.id.diagc);
        dateGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        dateGraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorDarkA));
        dateGraph.getGridLabelRenderer().setVerticalLabelsVisible(true);
        dateGraph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
        dateGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.dayA));
        dateGraph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        14, getResources().getDisplayMetrics()));
        dateGraph.getGridLabelRenderer().setHighlightZeroLines(false);
        dateGraph.getLegendRenderer().setVisible(false);
        dateGraph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
        dateGraph.getLegendRenderer().setTextColor(getResources().getColor(R.color.colorWhite));
        dateGraph.getLegendRenderer().setBackgroundColor(getResources().getColor(R.color.colorTrda));
        dateGraph.getGridLabelRenderer().reloadStyles();

        dateGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    dateGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.dateA));
                    dateGraph.getGridLabelRenderer().setTextSize(
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    13, getResources().getDisplayMetrics()));
                    dateGraph.getGridLabelRenderer().setNumHorizontalLabels(3);
                    dateGraph.getGridLabelRenderer().setHumanRounding(false);
                    // Shows a full date, 3 labels across the all-rows range.
                    return dateFormat.format(new Date((long) value));
                } else {
                    return super.formatLabel((int) value, isValueX);
                }
            }
        });
    }
    /**
     * Replaces the current graph's series with the kg, lb and BMI lines from graphPoints, then fits the
     * viewport to the range and values it produced.
     */
    public void drawGraph()
    {
        // The static helper is replaced before every redraw, as in loadDiary, so graphPoints reads
        // through a freshly opened database.
        if (dbHelper != null) dbHelper.close();
        dbHelper = new DManage(context);
        db = dbHelper.getWritableDatabase();

        // Only the current graphType's graph is cleared and refilled. The other three keep their
        // series until their own reload.
        if (graphType == 0) hourGraph.removeAllSeries();
        else if (graphType == 1) dayGraph.removeAllSeries();
        else if (graphType == 2) monthGraph.removeAllSeries();
        else if (graphType == 3) dateGraph.removeAllSeries();

        // Also sets rangeMin, rangeMax, minValue and maxValue as side effects, which the viewport
        // code below relies on.
        DataPoint[][] points = graphPoints();

        // With no points none of the three series is added, and the zeroed bounds give a y range
        // of -5 to 5.
        if (points[0].length > 0)
        {
            LineGraphSeries<DataPoint> series = new LineGraphSeries<>(points[0]);
            series.setThickness(3);
            series.setTitle(getResources().getString(R.string.kgAAA));
            series.setColor(getResources().getColor(R.color.colorkg));
            series.setDrawDataPoints(true);
            series.setDataPointsRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    5, getResources().getDisplayMetrics()));
            series.setOnDataPointTapListener(new OnDataPointTapListener() {
                @Override
                public void onTap(Series series, DataPointInterface dataPoint) {
                    // The toast truncates the y value, so a 72.8 point reads 72.
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.kgA)+": "+(int)dataPoint.getY(),
                            Toast.LENGTH_SHORT).show();

                }
            });
            series.setBackgroundColor(getResources().getColor(R.color.colorkgAA));
            series.setDrawBackground(true);

            if (graphType == 0) hourGraph.addSeries(series);
            else if (graphType == 1) dayGraph.addSeries(series);
            else if (graphType == 2) monthGraph.addSeries(series);
            else if (graphType == 3) dateGraph.addSeries(series);

            LineGraphSeries<DataPoint> series2 = new LineGraphSeries<>(points[1]);
            series2.setThickness(3);
            series2.setTitle(getResources().getString(R.string.lbAAA));
            series2.setColor(getResources().getColor(R.color.colorlb));
            series2.setDrawDataPoints(true);
            series2.setDataPointsRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    5, getResources().getDisplayMetrics()));
            series2.setOnDataPointTapListener(new OnDataPointTapListener() {
                @Override
                public void onTap(Series series, DataPointInterface dataPoint) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.lbA)+": "+(int)dataPoint.getY(),
                            Toast.LENGTH_SHORT).show();
                }
            });
            series2.setBackgroundColor(getResources().getColor(R.color.colorlbAA));
            series2.setDrawBackground(true);

            if (graphType == 0) hourGraph.addSeries(series2);
            else if (graphType == 1) dayGraph.addSeries(series2);
            else if (graphType == 2) monthGraph.addSeries(series2);
            else if (graphType == 3) dateGraph.addSeries(series2);

            LineGraphSeries<DataPoint> series3 = new LineGraphSeries<>(points[2]);
            series3.setThickness(3);
            series3.setTitle(getResources().getString(R.string.bmiAAA));
            series3.setColor(getResources().getColor(R.color.colorht));
            series3.setDrawDataPoints(true);
            series3.setDataPointsRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    5, getResources().getDisplayMetrics()));
            series3.setOnDataPointTapListener(new OnDataPointTapListener() {
                @Override
                public void onTap(Series series, DataPointInterface dataPoint) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.bmiAA)+": "+(int)dataPoint.getY(),
                            Toast.LENGTH_SHORT).show();
                }
            });
            series3.setBackgroundColor(getResources().getColor(R.color.colorhtAA));
            series3.setDrawBackground(true);

            if (graphType == 0) hourGraph.addSeries(series3);
            else if (graphType == 1) dayGraph.addSeries(series3);
            else if (graphType == 2) monthGraph.addSeries(series3);
            else if (graphType == 3) dateGraph.addSeries(series3);
        }
        else
        {
            maxValue = 0;
            minValue = 0;
        }

        // A single bucket in the all-rows view makes both ends equal. One extra millisecond keeps
        // the x range from being empty.
        if (rangeMin == rangeMax) rangeMax++;

        Viewport viewPort = null;
        if (graphType == 0)
            viewPort = hourGraph.getViewport();
        else if (graphType == 1)
            viewPort = dayGraph.getViewport();
        else if (graphType == 2)
            viewPort = monthGraph.getViewport();
        else
            viewPort = dateGraph.getViewport();

        // The bounds are fixed by hand so every graph spans its whole period and not just the span
        // of its points.
        viewPort.setScrollable(true);
        viewPort.setXAxisBoundsManual(true);
        viewPort.setYAxisBoundsManual(true);
        viewPort.setMinX(rangeMin);
        viewPort.setMaxX(rangeMax);
        // Adds five units of padding, then truncates toward zero: extremes of 24.1 and 82.6 give a
        // y range of 19 to 87.
        viewPort.setMinY((int)(minValue - 5));
        viewPort.setMaxY((int)(maxValue + 5));
    }
    private DataPoint[][] graphPoints()
    {
        // Today's year, month and day pick which rows are read and where the x range of graph
        // types 0 to 2 starts.
        Calendar cal = Calendar.getInstance();
        Date currentDate = new Date();
        cal.setTime(currentDate);
        int curyear = cal.get(Calendar.YEAR);
        int curmonth = cal.get(Calendar.MONTH);
        int curday = cal.get(Calendar.DAY_OF_MONTH);

        ArrayList<String[]> rows = null;
        // Type 0 spans today from midnight to the next midnight. 1 spans the first of this month
        // to the first of the next. 2 spans 1 January to the next 1 January. 3 takes its range
        // from the data.
        if (graphType == 0)
        {
            rows = DManage.dayRows(db,curday,curmonth,curyear);
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyy");
                // The date text is built with a 1-based month and parsed back to local midnight,
                // and the Calendar add then gives the end.
                Date dateObject = dateFormat.parse(curday + "/" + (curmonth+1) + "/" + curyear);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateObject);
                rangeMin = calendar.getTime().getTime();
                calendar.add(Calendar.DATE, 1);
                rangeMax = calendar.getTime().getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else if (graphType == 1)
        {
            rows = DManage.monthRows(db,curmonth,curyear);
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyy");
                Date dateObject = dateFormat.parse("01" + "/" + (curmonth+1) + "/" + curyear);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateObject);
                rangeMin = calendar.getTime().getTime();
                calendar.add(Calendar.MONTH, 1);
                rangeMax = calendar.getTime().getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else if (graphType == 2)
        {
            rows = DManage.yearRows(db,curyear);
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyy");
                Date dateObject = dateFormat.parse("01" + "/" + "01" + "/" + curyear);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateObject);
                rangeMin = calendar.getTime().getTime();
                calendar.add(Calendar.YEAR, 1);
                rangeMax = calendar.getTime().getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else
            rows = DManage.allRows(db);

        int rowCount = rows.size();
        ArrayList<String[]> averages = new ArrayList();

        long time1 = 0;
        String key1 = "";
        int count = 0;
        int groupSize = 0;
        float kgSum = 0;
        float lbSum = 0;
        float bmiSum = 0;

        for (String[] data : rows) {
            if (count > 0)
            {
                // A change in data[4] from the previous row closes the running group. Its averages
                // are stored under the bucket time of its first row and folded into minValue and
                // maxValue. Only consecutive rows are grouped, so the query order decides the
                // groups.
                if(!key1.equals(data[4]))
                {
                    String[] tmpvrs = new String[4];
                    tmpvrs[0] = String.valueOf(time1);
                    // groupSize is at least 1 here, because every group holds at least the row that
                    // opened it.
                    tmpvrs[1] = String.valueOf(kgSum / groupSize);
                    tmpvrs[2] = String.valueOf(lbSum / groupSize);
                    tmpvrs[3] = String.valueOf(bmiSum / groupSize);
                    averages.add(tmpvrs);
                    minValue = Math.min(Float.parseFloat(tmpvrs[1]), minValue);
                    minValue = Math.min(Float.parseFloat(tmpvrs[2]), minValue);
                    minValue = Math.min(Float.parseFloat(tmpvrs[3]), minValue);
                    maxValue = Math.max(Float.parseFloat(tmpvrs[1]), maxValue);
                    maxValue = Math.max(Float.parseFloat(tmpvrs[2]), maxValue);
                    maxValue = Math.max(Float.parseFloat(tmpvrs[3]), maxValue);

                    groupSize = 0;
                    kgSum = 0;
                    lbSum = 0;
                    bmiSum = 0;
                    time1 = 0;
                }
            }

            // time1 is 0 right after a group closes, so only a group's first row sets its bucket.
            // If parsing fails it stays 0 and the next row tries again.
            if(time1 == 0)
            {
                try {
                    // Type 0 truncates to the hour, types 1 and 3 to midnight, and type 2 to the
                    // first of the month, matching each graph's x labels. A 9:47:12 AM entry lands
                    // at 9:00:00 for type 0 and at midnight of its day for types 1 and 3.
                    if (graphType == 0) {
                        Date date1 = dateTimeFormat.parse(data[0]);
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTime(date1);
                        calendar1.set(Calendar.MINUTE,0);
                        calendar1.set(Calendar.SECOND,0);
                        time1 = calendar1.getTime().getTime();
                    } else if (graphType == 1) {
                        Date date1 = dateTimeFormat.parse(data[0]);
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTime(date1);
                        calendar1.set(Calendar.HOUR_OF_DAY,0);
                        calendar1.set(Calendar.MINUTE,0);
                        calendar1.set(Calendar.SECOND,0);
                        time1 = calendar1.getTime().getTime();
                    } else if (graphType == 2) {
                        Date date1 = dateTimeFormat.parse(data[0]);
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTime(date1);
                        calendar1.set(Calendar.DAY_OF_MONTH,1);
                        calendar1.set(Calendar.HOUR_OF_DAY,0);
                        calendar1.set(Calendar.MINUTE,0);
                        calendar1.set(Calendar.SECOND,0);
                        time1 = calendar1.getTime().getTime();
                    } else if (graphType == 3) {
                        Date date1 = dateTimeFormat.parse(data[0]);
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTime(date1);
                        calendar1.set(Calendar.HOUR_OF_DAY,0);
                        calendar1.set(Calendar.MINUTE,0);
                        calendar1.set(Calendar.SECOND,0);
                        time1 = calendar1.getTime().getTime();
                    }
                }catch (Exception ignored)
                {
                    time1 = 0;
                }
            }

            // In the all-rows view the first row's bucket starts the x range and the last row's
            // bucket ends it.
            if (graphType == 3)
            {
                if (count == 0)
                    rangeMin = time1;
                if (count + 1 == rowCount)
                    rangeMax = time1;
            }


            String[] values = new String[3];
            values[0] = data[1];
            values[1] = data[2];
            values[2] = data[3];
            // "-" fields are read as 0 so that parseFloat does not throw, and the row still counts
            // toward groupSize.
            if(values[0].equals("-"))
                values[0] = "0";
            if(values[1].equals("-"))
                values[1] = "0";
            if(values[2].equals("-"))
                values[2] = "0";
            kgSum = kgSum + Float.parseFloat(values[0]);
            lbSum = lbSum + Float.parseFloat(values[1]);
            bmiSum = bmiSum + Float.parseFloat(values[2]);
            groupSize++;

            count++;
            // The last row has no following row to trigger the close above, so its group is closed
            // here. Two rows of 80.0 and 81.0 kg in one group give a point at 80.5.
            if (count == rowCount)
            {
                String[] tmpvrs = new String[4];
                tmpvrs[0] = String.valueOf(time1);
                tmpvrs[1] = String.valueOf(kgSum / groupSize);
                tmpvrs[2] = String.valueOf(lbSum / groupSize);
                tmpvrs[3] = String.valueOf(bmiSum / groupSize);
                averages.add(tmpvrs);
                minValue = Math.min(Float.parseFloat(tmpvrs[1]), minValue);
                minValue = Math.min(Float.parseFloat(tmpvrs[2]), minValue);
                minValue = Math.min(Float.parseFloat(tmpvrs[3]), minValue);
                maxValue = Math.max(Float.parseFloat(tmpvrs[1]), maxValue);
                maxValue = Math.max(Float.parseFloat(tmpvrs[2]), maxValue);
                maxValue = Math.max(Float.parseFloat(tmpvrs[3]), maxValue);
            }
            // The key is remembered only after the row has been summed, so the next row compares
            // against it.
            key1 = data[4];
        }

        // Index 0 holds the data[1] averages, 1 the data[2] averages and 2 the data[3] averages.
        // drawGraph draws them as the kg, lb and BMI series in that order. X values are epoch
        // milliseconds.
        DataPoint[][] points = new DataPoint[3][averages.size()];
        for (int z = 0; z < averages.size(); z++)
        {
            String[] tmpa = averages.get(z);
            DataPoint p = new DataPoint(Long.parseLong(tmpa[0]), Float.parseFloat(tmpa[1]));
            points[0][z] = p;
            DataPoint p2 = new DataPoint(Long.parseLong(tmpa[0]), Float.parseFloat(tmpa[2]));
            points[1][z] = p2;
            DataPoint p3 = new DataPoint(Long.parseLong(tmpa[0]), Float.parseFloat(tmpa[3]));
            points[2][z] = p3;
        }
        return points;
    }

    // Add a diary entry
    public void aenta(View v) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // The field order matches what addEntryRow reads: 0 date-time text, 1 kg, 2 lb, 3 BMI, 4 id,
        // 5 tags, then day, zero-based month, year and hour.
        String[] tmpos = new String[10];
        EditText editags = (EditText)findViewById(R.id.editags);
        String editVal = editags.getText().toString();
        editVal = editVal.trim();

        // The entry is stamped with the current time, whatever the date and time dialogs hold.
        tmpos[0] = dateTimeFormat.format(c.getTime());
        tmpos[1] = kgValues[kgIndex];
        tmpos[2] = lbValues[lbIndex];
        inputPrefs = getSharedPreferences("INPUTS", Context.MODE_PRIVATE);
        int heightUnit = inputPrefs.getInt("HEIGHTUNIT", 1);
        // heightValues holds the list for the current unit, so the picked entry is read and then
        // converted to centimetres when HEIGHTUNIT is 0.
        float heightCm = Float.parseFloat(heightValues[heightIndex]);
        if(heightUnit == 0)
            heightCm = heightCm * 2.54f;
        float weightKg = Float.parseFloat(kgValues[kgIndex]);
        float heightM = heightCm/100f;
        // Example: 85.0 kg at 180 cm gives 85 / 3.24 = 26.23, stored as 26.2. With inches, 70 in
        // first becomes 177.8 cm.
        float bmi = weightKg/(heightM*heightM);
        tmpos[3] = String.valueOf(Math.round(bmi*10f)/10f);
        // A new entry takes the id one above DManage.maxId(db). That id later tags the row's view
        // for search and deletion.
        tmpos[4] = String.valueOf(DManage.maxId(db) + 1);
        // An empty field is stored as "-", the marker graphPoints turns back into 0.
        if (tmpos[1].equals(""))
        {
            tmpos[1] = "-";
        }
        if (tmpos[2].equals(""))
        {
            tmpos[2] = "-";
        }
        if (tmpos[3].equals(""))
        {
            tmpos[3] = "-";
        }

        tmpos[5] = editVal;
        tmpos[6] = String.valueOf(day);
        tmpos[7] = String.valueOf(month);
        tmpos[8] = String.valueOf(year);
        tmpos[9] = String.valueOf(hour);

        // The tags go in as typed, trimmed only at the ends. addEntryRow splits and trims each tag
        // when it shows the row.
        DManage.addEntry(db,tmpos);
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.addedA),Toast.LENGTH_LONG).show();

        // The picker positions are saved so the restarted activity reopens on the same weight and
        // height.
        SharedPreferences restorePrefs = getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = restorePrefs.edit();
        editor.putInt("kgvabx", kgIndex).apply();
        editor.putInt("lbvabx", lbIndex).apply();
        editor.putInt("htvabx", heightIndex).apply();

        // Finishing and restarting with the same intent rebuilds the screen, which reloads the
        // diary with the new row and resets every reload flag.
        guessStep = 0;
        finish();
        startActivity(getIntent());
    }
    /**
     * Wraps str in one foreground span covering all of it. colorRes is an already resolved color
     * int, as every caller passes getColor results.
     */
    public CharSequence colorString(String str, int colorRes) {
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(colorRes), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(ss);
    }

    /**
     * Builds "str/strb" with each side in its own color and the slash uncolored.
     */
    public CharSequence colorString2(String str, String strb, int colorRes, int colorResb) {
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(colorRes), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ssb = new SpannableString(strb);
        ssb.setSpan(new ForegroundColorSpan(colorResb), 0, strb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(ss,"/",ssb);
    }

    // Close the add-entry panel
    public void closeaddonev(View v) {
        // Hides the add-entry panel. onBackPressed closes the same panel first when it is open.
        final RelativeLayout panel = (RelativeLayout)findViewById(R.id.zcona);
        panel.setVisibility(View.GONE);
    }

    /**
     * Clearing focus on the SearchView fires its focus listener, which also hides the suggestion
     * table. The table is hidden directly as well, because no focus change happens when the field
     * was not focused.
     */
    public void hideKeyBoardAndFocus() {
        try {
            SearchView searchView = (SearchView) findViewById(R.id.searchbar);
            searchView.clearFocus();
        } catch (Exception e) {
        }

        TableLayout suggesttable = (TableLayout) findViewById(R.id.suggesttable);
        suggesttable.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant resumes the action that asked for it. A denial or an empty result, as when the
        // dialog is cancelled, does nothing.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                csvExport();
        }
        else if(requestCode == REQUEST_WRITE_STORAGE_CAL)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                addCalendarEvent();
        }
    }
    
    public void csvexport(View v) {
        final RelativeLayout panel = (RelativeLayout)findViewById(R.id.zcona);
        // The add panel closes before the permission check, so it stays closed whichever path
        // runs.
        panel.setVisibility(View.GONE);

            try {
                // Below API 23 the permission is granted at install, so the export runs at once.
                // From 23 on, a missing permission defers it to onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                    } else {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            csvExport();
                    }
                } else
                    csvExport();
            } catch (Exception ignored) {
            }
    }
    public void csvExport() {
        try {
            // Writes everything DManage.csvData returns to BWData.csv at the external storage
            // root, separated by ";", replacing any earlier file. The toast appears only after
            // writing finishes, and failures show nothing.
            String str = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "BWData.csv";
            File csvfile = new File(str);
            CSVWriter writer = new CSVWriter(new FileWriter(str), ';');
            writer.writeAll(DManage.csvData(db));
            writer.close();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.csvexporta), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    public void addentrc(View v) {
        // The two add panels are exclusive: opening this one hides the calendar panel.
        hideKeyBoardAndFocus();
        final RelativeLayout panel = (RelativeLayout)findViewById(R.id.zconacal);
        panel.setVisibility(View.GONE);
        final RelativeLayout panela = (RelativeLayout)findViewById(R.id.zcona);
        panela.setVisibility(View.VISIBLE);
    }
    public void opencalc(View v) {
        try
        {
            // Builds the calendar provider's time URI for the current moment, which a calendar app
            // opens at that time. If no app handles it, the exception is ignored.
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");

            Calendar cal = Calendar.getInstance();
            long time = cal.getTimeInMillis();
            ContentUris.appendId(builder, time);

            Intent viewCalendar = new Intent(Intent.ACTION_VIEW).setData(
                    builder.build());
            startActivity(viewCalendar);
        }catch (Exception ignored){}
    }
    public void closeaddonevcal(View v) {
        final RelativeLayout panel = (RelativeLayout)findViewById(R.id.zconacal);
        panel.setVisibility(View.GONE);
    }
    /**
     * The mirror of addentrc: opening the calendar panel hides the add-entry panel.
     */
    public void addcalc(View v) {
        hideKeyBoardAndFocus();
        final RelativeLayout panel = (RelativeLayout)findViewById(R.id.zcona);
        panel.setVisibility(View.GONE);
        final RelativeLayout panela = (RelativeLayout)findViewById(R.id.zconacal);
        panela.setVisibility(View.VISIBLE);
    }
    public void addcalcc(View v) {
        // Same permission pattern as csvexport, with request code 114 resuming addCalendarEvent.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.WRITE_CALENDAR},
                        REQUEST_WRITE_STORAGE_CAL);
            }
            else
            {
                if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                addCalendarEvent();
            }
        }
        else
            addCalendarEvent();
    }
    public void addCalendarEvent()
    {
        String rrule = "";
        int[] dateNums = new int[3];
        int[] timeNums = new int[2];
        boolean convertion = true;

        try {
            // The labels hold the text the date and time dialogs wrote: day/month/year and
            // hour:minute.
            String[] date = ((TextView) findViewById(R.id.idat))
                    .getText().toString().split("/");
            String[] time = ((TextView) findViewById(R.id.itim))
                    .getText().toString().split(":");

            dateNums[0] = Integer.parseInt(date[0]);
            // The month is made zero-based for Calendar, so a label of 5/3 with a year gives day 5
            // and Calendar month 2.
            dateNums[1] = Integer.parseInt(date[1]) - 1;
            dateNums[2] = Integer.parseInt(date[2]);
            timeNums[0] = Integer.parseInt(time[0]);
            timeNums[1] = Integer.parseInt(time[1]);
            CheckBox repeatBox = (CheckBox) findViewById(R.id.calendareventbox);
            // A checked box makes the event repeat every day.
            if (repeatBox.isChecked())
                rrule = "FREQ=DAILY";
        } catch (Exception e) {
            // If a label was never set by its dialog or lacks a part, parsing throws. The error
            // toast shows and the panel stays open.
            Toast.makeText(this, getResources().getString(R.string.calenahcd), Toast.LENGTH_SHORT).show();
            convertion = false;
        }

        if (convertion) {
            final RelativeLayout panel = (RelativeLayout) findViewById(R.id.zconacal);
            panel.setVisibility(View.GONE);
            // Arguments are passed as year, zero-based month, day, hour and minute.
            addEventToCalendar(getResources().getString(R.string.opencalx),
                    getResources().getString(R.string.opencal) + " https://app.example",
                    dateNums[2], dateNums[1], dateNums[0], timeNums[0], timeNums[1], rrule);
        }
    }
    public void addEventToCalendar(String title, String description,
                                   int year, int month, int dayOfMonth, int hour, int minute, String rrule) {
        try {
            Toast.makeText(this, getResources().getString(R.string.opencaly), Toast.LENGTH_SHORT).show();
            ContentValues event = new ContentValues();
            Calendar mCalendar;
            mCalendar = Calendar.getInstance();
            // Date and time come from the parsed labels, interpreted in the device's default time
            // zone, which is also stored with the event.
            mCalendar.set(year, month, dayOfMonth, hour, minute);
            // Writes to calendar id 1. The event starts and ends at the same instant, carries an
            // alarm, and gets the daily rule only when rrule is non-empty.
            event.put(CalendarContract.Events.CALENDAR_ID, 1);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.DTSTART, mCalendar.getTimeInMillis());
            event.put(CalendarContract.Events.DTEND, mCalendar.getTimeInMillis());
            event.put(CalendarContract.Events.HAS_ALARM, true);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            if (!rrule.equals(""))
                event.put(CalendarContract.Events.RRULE, rrule);
            event.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, getPackageName());
            event.put(CalendarContract.Events.CUSTOM_APP_URI, "myAppointment://1");

            // The insert runs only while WRITE_CALENDAR is granted. Otherwise only the opening
            // toast appears.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED){
                Uri addedUri = getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
                // The provider returns the new event's URI, and its last segment is the id the
                // reminder row must reference.
                long eventId = Long.parseLong(addedUri.getLastPathSegment());
                ContentValues reminders = new ContentValues();
                reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
                // A zero-minute alert reminder fires at the event's start.
                reminders.put(CalendarContract.Reminders.MINUTES, 0);
                reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                Toast.makeText(this, getResources().getString(R.string.opencalyy), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure, including a null URI from the insert, ends with the failure toast.
            Toast.makeText(this, getResources().getString(R.string.opencalyyy), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both transition animations use R.anim.nothing, which also applies to the self-restarts
        // that end in onResume.
        overridePendingTransition(R.anim.nothing, R.anim.nothing);

        try
        {
            // The same Container.doHC check as in showGuessTab, run whenever this activity
            // resumes.
            if(!Container.hc.equals(""))
                if(!Container.lastActivity.equals(this.getClass().getSimpleName()))
                {
                    Container.lastActivity = this.getClass().getSimpleName();
                    Container.doHC(Container.lastActivity);
                }
        }
        catch (Exception ignored)
        {
        }
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        guessStep = 0;

        // Back first closes whichever add panel is open. Only when both are closed does it show
        // the return interstitial and leave. guessStep is reset either way.
        final RelativeLayout panela = (RelativeLayout)findViewById(R.id.zcona);
        if(panela.getVisibility() == View.VISIBLE)
        {
            panela.setVisibility(View.GONE);
            return;
        }
        final RelativeLayout panelb = (RelativeLayout)findViewById(R.id.zconacal);
        if(panelb.getVisibility() == View.VISIBLE)
        {
            panelb.setVisibility(View.GONE);
            return;
        }

        Ads.showReturnInterstitial(this);
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // The banner is released before the activity itself is torn down.
        Ads.destroyBanner(this);
        super.onDestroy();
    }

    /**
     * Points heightValues at the list for the saved HEIGHTUNIT, rebuilds both height pickers over
     * it, and pushes the selected height into DiaryExt.height and the "htvabx" preference.
     */
    public void loadHeights()
    {
        inputPrefs = getSharedPreferences("INPUTS", Context.MODE_PRIVATE);
        int heightUnit = inputPrefs.getInt("HEIGHTUNIT", 1);

        if(heightUnit == 1)
            heightValues = heightsCm;
        else
            heightValues = heightsIn;

        NumberPicker np2 = (NumberPicker)findViewById(R.id.np2);
        // The displayed values are cleared before the range is reset, so a picker never holds an
        // array shorter than its range while switching between the 181 centimetre and 72 inch
        // lists.
        np2.setDisplayedValues(null);
        np2.setMinValue(0);
        np2.setMaxValue(heightValues.length - 1);
        np2.setWrapSelectorWheel(false);
        np2.setDisplayedValues(heightValues);
        np2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        heightPickerB.setDisplayedValues(null);
        heightPickerB.setMinValue(0);
        heightPickerB.setMaxValue(heightValues.length - 1);
        heightPickerB.setWrapSelectorWheel(false);
        heightPickerB.setDisplayedValues(heightValues);
        heightPickerB.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The middle of the new list: 181 / 2 = 90, which is 130 cm, or 72 / 2 = 36, which is 51
        // in.
        if(recenterHeight)
            heightIndex = heightValues.length/2;
        recenterHeight = false;

        // heightValues[heightIndex] below requires heightIndex within the current list: 0 to 180
        // for centimetres or 0 to 71 for inches.
        np2.setValue(heightIndex);
        heightPickerB.setValue(heightIndex);
        DiaryExt.height = Float.parseFloat(heightValues[heightIndex]);

        try {
            SharedPreferences restorePrefs = getSharedPreferences(
                    getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = restorePrefs.edit();
            editor.putInt("htvabx", heightIndex).apply();
        } catch (Exception ignored) {
        }
    }
    public void npat(View v) {

        // The chosen height is remembered raw in DiaryExt.remht and in the "HEIGHTREAL"
        // preference, together with its unit. DiaryExt.height is then overwritten with the same
        // height in inches.
        DiaryExt.remht = DiaryExt.height;
        inputPrefs.edit().putFloat("HEIGHTREAL", DiaryExt.height).commit();
        DiaryExt.remhtunit = inputPrefs.getInt("HEIGHTUNIT", 1);
        // Centimetres are converted with 0.393701, so 180 cm becomes 70.87 in. A height already in
        // inches is used as is.
        float inches = DiaryExt.height;
        if(DiaryExt.remhtunit == 1)
            inches = DiaryExt.height * 0.393701f;
        DiaryExt.height = inches;

        // Interpolate the table values for the height (in inches)
        for(int i = 0 ; i < DiaryExt.hewhhwehfu.length ; i = i+1)
            if(DiaryExt.hewhhwehfu[i][0] >= inches)
            {
                // An exact table match copies both values without blending.
                if(DiaryExt.hewhhwehfu[i][0] == inches)
                {
                    DiaryExt.jwheufhwefher = (float)DiaryExt.hewhhwehfu[i][1];
                    DiaryExt.idwhuhuewfhuerh = (float)DiaryExt.hewhhwehfu[i][2];
                }
                else
                {
                    // The blend weight is the fractional part of inches to two places, so 68.37 in
                    // takes 0.37 of row i and 0.63 of row i - 1.
                    float fraction = ((int)(inches*100f)%100)/100f;
                    DiaryExt.jwheufhwefher = (float)(DiaryExt.hewhhwehfu[i][1]*fraction+
                            DiaryExt.hewhhwehfu[i-1][1]*(1f-fraction));
                    DiaryExt.idwhuhuewfhuerh = (float)(DiaryExt.hewhhwehfu[i][2]*fraction+
                            DiaryExt.hewhhwehfu[i-1][2]*(1f-fraction));
                }
                break;
            }
        // Takes the mean of the two table values, then multiplies it by 0.453592 and rounds to two
        // decimals: a mean of 150 gives 68.04.
        DiaryExt.hudwhuedwehuwf = (DiaryExt.idwhuhuewfhuerh + DiaryExt.jwheufhwefher)/2f;
        DiaryExt.hudquwhdhew = Math.round(DiaryExt.hudwhuedwehuwf*0.453592f*100f)/100f;

        // Restarts into step 1 with the fourth tab reopened.
        reopenMusicTab = true;
        guessStep = 1;
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * A plain message dialog whose OK button only dismisses it.
     */
    public void showInfoDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_info1title));
        builder.setMessage(getString(R.string.app_info3msg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Toggling restarts the activity on the fourth tab, so showGuessTab picks the matching music
     * icon and the slider follows the new setting.
     */
    public void musiofon(View v) {
        Container.musicOff = !Container.musicOff;
        reopenMusicTab = true;
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * The first call, while OPENTIMES is not 1, stores 1 with commit and shows MessageDialogBox
     * over a transparent window background, which an outside touch cannot close. Every later call
     * shows showInfoDialog.
     */
    public void mksta2(View v) {
        try {
            SharedPreferences restorePrefs = activityContext.getSharedPreferences(
                    "RATE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = restorePrefs.edit();
            int tmpa = restorePrefs.getInt("OPENTIMES", 0);
            if (tmpa != 1) {
                editor.putInt("OPENTIMES", 1).commit();
                MessageDialogBox dialog = new MessageDialogBox(this, activityContext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                showInfoDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the same OPENTIMES flag but never writes it. While the flag is not 1 it opens the
     * store details page for this package if an app handles that intent, and otherwise does
     * nothing.
     */
    public void mksta(View v) {
        try {
            SharedPreferences restorePrefs = activityContext.getSharedPreferences(
                    "RATE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = restorePrefs.edit();
            int tmpa = restorePrefs.getInt("OPENTIMES", 0);
            if (tmpa != 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                showInfoDialog();
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Moves DiaryExt.idwhuhuewfhuerh onto the current midpoint and recomputes the midpoint,
     * halving the gap between the two bounds. Bounds 140 and 160 with midpoint 150 become 140 and
     * 150, giving 145 and 145 × 0.453592 ≈ 65.77, which is not rounded here.
     */
    public void ltan(View v) {
        DiaryExt.idwhuhuewfhuerh = DiaryExt.hudwhuedwehuwf;
        DiaryExt.iehwhfuewhufh = true;
        // The counter starts at 1 in step 0, so the third press makes it 4 and leads to step 3.
        DiaryExt.iwefiwefhuerhuf = DiaryExt.iwefiwefhuerhuf + 1;
        DiaryExt.hudwhuedwehuwf = (DiaryExt.idwhuhuewfhuerh + DiaryExt.jwheufhwefher)/2f;
        DiaryExt.hudquwhdhew = DiaryExt.hudwhuedwehuwf*0.453592f;
        // Every choice restarts the activity. guessStep picks the step and reopenMusicTab brings
        // back tab 3.
        if(DiaryExt.iwefiwefhuerhuf > 3) {
            reopenMusicTab = true;
            guessStep = 3;
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.infonobn),Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        else {
            reopenMusicTab = true;
            guessStep = 1;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
    /**
     * The mirror of ltan: it moves DiaryExt.jwheufhwefher onto the midpoint. Bounds 140 and 160
     * become 150 and 160, and the new midpoint is 155.
     */
    public void gtan(View v) {
        DiaryExt.jwheufhwefher = DiaryExt.hudwhuedwehuwf;
        DiaryExt.iehwhfuewhufh = true;
        DiaryExt.iwefiwefhuerhuf = DiaryExt.iwefiwefhuerhuf + 1;
        DiaryExt.hudwhuedwehuwf = (DiaryExt.idwhuhuewfhuerh + DiaryExt.jwheufhwefher)/2f;
        DiaryExt.hudquwhdhew = DiaryExt.hudwhuedwehuwf*0.453592f;
        if(DiaryExt.iwefiwefhuerhuf > 3) {
            reopenMusicTab = true;
            guessStep = 3;
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.infonobn),Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        else
        {
            reopenMusicTab = true;
            guessStep = 1;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    // Music call back
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Press starts the slide, sound and vibration. Release before the end cancels all three.
        // Reaching the end is handled in slideRunnable.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The event is forwarded to the view's own handler before the actions below are
            // checked.
            v.onTouchEvent(event);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Lifting the finger cancels the pending tick, puts the image back at the saved
                // start and stops the sound. guessStep does not change.
                handler.removeCallbacks(slideRunnable);
                pressImage.setImageResource(R.drawable.oldinfoa);
                movingImage.setVisibility(View.INVISIBLE);
                movingImage.setY(sliderStartY);

                try {
                    // The Music object is created on first use and kept in Container, so later
                    // instances reuse it. While Container.musicOff is true, no sound plays and
                    // no vibration happens.
                    if (Container.music == null)
                        Container.music = new Music(R.raw.zre_music, activityContext);
                    if(!Container.musicOff)
                        Container.music.stopPlaying();
                } catch (Exception ignored) {
                }
            }
            else if(event.getAction()== MotionEvent.ACTION_DOWN)
            {
                pressImage.setImageResource(R.drawable.oldinfob);
                movingImage.setVisibility(View.VISIBLE);
                // The slide starts from wherever the moving image's layout top is now.
                sliderY = movingImage.getTop();
                sliderMaxY = pressImage.getBottom()-movingImage.getHeight();

                // Only the first press of this instance fixes the start and end, so later presses
                // slide over the same track.
                if(!sliderStartSaved){
                    sliderEndY = sliderMaxY;
                    sliderStartSaved = true;
                    sliderStartY = sliderY;
                }
                // The first tick runs 1 ms later. slideRunnable then reposts itself every 20 ms.
                handler.postDelayed(slideRunnable, 1);

                try {
                    if (Container.music == null)
                        Container.music = new Music(R.raw.zre_music, activityContext);
                    if(!Container.musicOff)
                        Container.music.playNote();
                } catch (Exception ignored) {
                }

                // Vibration follows musicOff, like the sound.
                if(!Container.musicOff)
                    vibrator.vibrate(100);
            }
            // Returning true consumes the gesture, so this view also receives the ACTION_UP.
            return true;
        }
    };
    private final Runnable slideRunnable = new Runnable() {
        public void run() {
            // The image moves one pixel per tick, 20 ms apart, so a 300-pixel track takes about 6
            // seconds of holding.
            sliderY = sliderY +1;
            if(sliderY >= sliderEndY)
            {
                if(!Container.musicOff)
                    vibrator.vibrate(100);

                try {
                    if (Container.music == null)
                        Container.music = new Music(R.raw.zre_music, activityContext);
                    if(!Container.musicOff)
                        Container.music.stopPlaying();
                } catch (Exception ignored) {
                }

                // Reaching the end moves the flow to step 2 and restarts the activity on the
                // fourth tab.
                DiaryExt.iehwhfuewhufh = false;
                reopenMusicTab = true;
                LogDiaryActivity.guessStep = 2;
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
            else
            {
                movingImage.setY(sliderY);
                // Reposts itself until the end is reached or a finger-up removes it from the
                // handler.
                handler.postDelayed(this, 20);
            }
        }
    };
}
