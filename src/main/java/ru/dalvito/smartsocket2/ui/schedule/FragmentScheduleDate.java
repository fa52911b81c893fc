/*
 * A date picker fragment built from three side-by-side wheel lists (day, month, year). Each list
 * keeps its centred row painted black, and the other rows are painted blue. During a scroll each
 * list samples its centre row and reports changes through OnScheduleDateListener. When the scroll
 * stops, the list snaps that row to the exact middle. Month and year changes rebuild the day list
 * to fit the month's length, and the arrows switch onChooseNow, which tags every value sent to the
 * listener. The views exist only after onCreateView, and the target date must be set before it
 * runs.
 */
package ru.dalvito.smartsocket2.ui.schedule;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.SettingsScheduleDateAdapter;
import ru.dalvito.smartsocket2.listeners.OnScheduleDateListener;

public class FragmentScheduleDate extends Fragment implements View.OnClickListener {
    private View root;
    private ListView daysLV, monthsLV, yearsLV;
    private ImageView leftArrow, rightArrow;
    private List<String> daysList = new ArrayList<String>();
    private List<String> monthList = new ArrayList<String>();
    private List<String> yearsList = new ArrayList<String>();
    private SettingsScheduleDateAdapter adapterDaysOn;
    /**
     * Adapter row indexes of the centre row in each list, not the chosen values themselves; they
     * are the rows the Update*LVPosition methods snap to.
     */
    private int dayItemPosition, monthItemPosition, yearItemPosition;
    /**
     * Row view currently painted black, so it can be repainted blue when another row takes the
     * centre.
     */
    private View previousViewDay = null;
    /**
     * Text of the centred day row; getCurrentValueString and the listener calls parse this.
     */
    private String previousDay = "";
    /**
     * Counts onScroll callbacks so the centre is sampled only on every fifth one.
     */
    private int stepDay = 0;
    private View previousViewMonth = null;
    private String previousMonth = "";
    private int stepMonth = 0;
    private View previousViewYear = null;
    private String previousYear = "";
    private int stepYear = 0;
    /**
     * Cleared by each Update*LVPosition so the onScroll fired by its own setSelectionFromTop is
     * ignored; the first ignored callback sets the flag back to true.
     */
    private boolean updateDayScroll = true;
    private boolean updateMonthScroll = true;
    private boolean updateYearScroll = true;
    private OnScheduleDateListener listener = null;
    /**
     * Tells which of the two dates the picker is editing; it is passed unchanged to every listener
     * call and switched by the arrow clicks.
     */
    private boolean onChooseNow = true;
    
    /**
     * Left at 0 unless setTargetDate runs first; the offsets in initListViewOn are computed from
     * these values.
     */
    private int targetDay = 0;
    private int targetMonth = 0;
    private int targetYear = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_schedule_date, null);

        daysLV = (ListView) root.findViewById(R.id.fsd_turn_day_lv);
        monthsLV = (ListView) root.findViewById(R.id.fsd_turn_month_lv);
        yearsLV = (ListView) root.findViewById(R.id.fsd_turn_year_lv);
        leftArrow = (ImageView) root.findViewById(R.id.fsd_left_arrow);
        rightArrow = (ImageView) root.findViewById(R.id.fsd_right_arrow);

        root.findViewById(R.id.fsd_left_arrow).setOnClickListener(this);
        root.findViewById(R.id.fsd_right_arrow).setOnClickListener(this);
        root.findViewById(R.id.fsd_done_layout).setOnClickListener(this);
        root.findViewById(R.id.fsd_content_layout).setOnClickListener(this);

        // Uses getActivity() and getResources(), so it needs the fragment attached, which holds
        // during onCreateView.
        initListViewOn();

        return root;
    }
    
    
    /**
     * Must be called before onCreateView, because initListViewOn reads the target date only once
     * while building the lists.
     */
    public void setTargetDate(int targetDay, int targetMonth, int targetYear) {
        this.targetDay = targetDay;
        this.targetMonth = targetMonth;
        this.targetYear = targetYear;
    }

    private void initListViewOn() {
        // Starts with 31 days whatever the month; checkDaysCountInMonth shortens the list once a
        // month or year is chosen.
        for (int i = 0; i < 31; i++) {
            daysList.add(String.valueOf(i + 1));
        }
        for (int i = 0; i < 12; i++) {
            // Looks up the string resources month_0 to month_11 by name, so a month's index in
            // monthList is the zero-based month passed to Calendar and Utils.
            int id = getResources().getIdentifier("month_" + i, "string", getActivity().getPackageName());
            monthList.add(getString(id));
        }
        // Ten years from the current one.
        for (int i = 0; i < 10; i++) {
            // Gives the current year and the nine after it, as text.
            yearsList.add(String.valueOf(i + Calendar.getInstance().get(Calendar.YEAR)));
        }

        // Each wheel gets half the screen width and the height of three rows, so exactly three
        // rows show and the centre one is the selection.
        final int halfWidth = ((CustomApplication) getActivity().getApplication()).getScreenWidth() / 2;
        final int lvHeightFrom = getResources().getDimensionPixelSize(R.dimen.settings_temperature_item_height) * 3;

        adapterDaysOn = new SettingsScheduleDateAdapter(daysList, getActivity().getLayoutInflater());
        daysLV.setAdapter(adapterDaysOn);
        // setSelection puts the row at the top, and the centre row is one below it. With 31 days
        // and targetDay 0 the top is 15 + 0 - 2 = 13, and the centre is row 14, showing "15".
        int dOffset = targetDay-2;
        daysLV.setSelection(adapterDaysOn.getCount() / 2 + dOffset);
        dayItemPosition = adapterDaysOn.getCount() / 2 + dOffset;

        // Posted so it runs after layout, when the visible positions and child views exist; before
        // that getChildAt would have nothing to return.
        daysLV.post(new Runnable() {
            @Override
            public void run() {
                if (daysLV != null) {
                    int first = daysLV.getFirstVisiblePosition();
                    int last = daysLV.getLastVisiblePosition();
                    // The middle of the visible range, for example first 13 and last 15 give (15 -
                    // 13) / 2 + 13 = 14.
                    dayItemPosition = ((last - first) / 2) + first;
                    String selected = (String) daysLV.getItemAtPosition(dayItemPosition);

                    // getChildAt counts only the visible children, so it takes the offset from the
                    // first visible row and not the adapter position.
                    View listItem = daysLV.getChildAt((last - first) / 2);
                    if (listItem != null) {
                        TextView text = (TextView) listItem.findViewById(R.id.vsdt_text);
                        text.setTextColor(Color.parseColor("#000000"));

                        previousDay = selected;
                        previousViewDay = listItem;

                        // Snaps the centred row to the exact vertical middle of the list.
                        UpdateDayLVPosition();
                    }
                }
            }
        });

        daysLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The centre is sampled only on every fifth scroll, so it is taken once
                    // more before the snap.
                    stepDay = 5;
                    // The three count arguments are not read by onScroll, so zeros are enough
                    // here.
                    onScroll(view, 0, 0, 0);
                    UpdateDayLVPosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // When the flag is false this callback is skipped and the flag is restored, so the
                // snap's own scroll is not taken as a user change.
                if (updateDayScroll) {
                    if (daysLV != null) {
                        // Starting at 0, the counter reaches 5 after five calls and the sixth
                        // samples; after a sample it restarts at 1, so sampling then repeats on
                        // every fifth call.
                        if (stepDay == 5) {
                            int first = daysLV.getFirstVisiblePosition();
                            int last = daysLV.getLastVisiblePosition();
                            dayItemPosition = ((last - first) / 2) + first;
                            String selected = (String) daysLV.getItemAtPosition(dayItemPosition);

                            // Repaints and notifies only when the centre text differs, so repeated
                            // samples of the same row cost no listener call.
                            if (!selected.equals(previousDay)) {
                                View listItem = daysLV.getChildAt((last - first) / 2);
                                if (listItem != null) {
                                    TextView text = (TextView) listItem.findViewById(R.id.vsdt_text);
                                    text.setTextColor(Color.parseColor("#000000"));

                                    previousDay = selected;

                                    if (previousViewDay != null) {
                                        TextView textP = (TextView) previousViewDay.findViewById(R.id.vsdt_text);
                                        textP.setTextColor(Color.parseColor("#00A9F8"));
                                    }
                                    previousViewDay = listItem;

                                    if (listener != null) {
                                        // Sends the flag, the "day.month.year" text and Utils'
                                        // unixtime computed from the day, the zero-based month
                                        // index and the year.
                                        listener.onDateChangeValue(onChooseNow, getCurrentValueString(),
                                                Utils.getInstance().getDateUnixtime(
                                                        Integer.parseInt(previousDay),
                                                        monthList.indexOf(previousMonth),
                                                        Integer.parseInt(previousYear)));
                                    }
                                }
                            }

                            stepDay = 0;
                        }
                        stepDay += 1;
                    }
                } else {
                    updateDayScroll = true;
                }
            }
        });

        daysLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down, the parent may not intercept, so an enclosing scroll
                // view cannot take the vertical drag from the wheel. ACTION_UP gives control back.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The event is forwarded to the list itself and then reported as consumed, so the
                // list scrolls and no other handler receives it.
                return true;
            }
        });

        // Centred vertically inside the RelativeLayout parent; these params replace the ones from
        // the layout file.
        RelativeLayout.LayoutParams lph = new RelativeLayout.LayoutParams(halfWidth, lvHeightFrom);
        lph.addRule(RelativeLayout.CENTER_VERTICAL);
        daysLV.setLayoutParams(lph);

        SettingsScheduleDateAdapter adapterMonthsOn = new SettingsScheduleDateAdapter(monthList,
                getActivity().getLayoutInflater());
        monthsLV.setAdapter(adapterMonthsOn);
        // With 12 months the top row is 6 - 1 + targetMonth - 1 = 4 + targetMonth, and the centre
        // row is 5 + targetMonth.
        int mOffset = targetMonth -1;
        monthsLV.setSelection(adapterMonthsOn.getCount() / 2 - 1 + mOffset);
        monthItemPosition = adapterMonthsOn.getCount() / 2 - 1 + mOffset;

        monthsLV.post(new Runnable() {
            @Override
            public void run() {
                if (monthsLV != null) {
                    int first = monthsLV.getFirstVisiblePosition();
                    int last = monthsLV.getLastVisiblePosition();
                    monthItemPosition = ((last - first) / 2) + first;
                    String selected = (String) monthsLV.getItemAtPosition(monthItemPosition);

                    // Same centre lookup as the day list: the child index is relative to the first
                    // visible row.
                    View listItem = monthsLV.getChildAt((last - first) / 2);
                    if (listItem != null) {
                        TextView text = (TextView) listItem.findViewById(R.id.vsdt_text);
                        text.setTextColor(Color.parseColor("#000000"));

                        previousMonth = selected;
                        previousViewMonth = listItem;

                        // Snaps the month wheel as the day wheel's post does; all three posts
                        // clear all three scroll flags.
                        UpdateMonthLVPosition();
                    }
                }
            }
        });

        monthsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    stepMonth = 5;
                    onScroll(view, 0, 0, 0);
                    UpdateMonthLVPosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (updateMonthScroll) {
                    if (monthsLV != null) {
                        if (stepMonth == 5) {
                            int first = monthsLV.getFirstVisiblePosition();
                            int last = monthsLV.getLastVisiblePosition();
                            monthItemPosition = ((last - first) / 2) + first;
                            String selected = (String) monthsLV.getItemAtPosition(monthItemPosition);

                            if (!selected.equals(previousMonth)) {
                                View listItem = monthsLV.getChildAt((last - first) / 2);
                                if (listItem != null) {
                                    TextView text = (TextView) listItem.findViewById(R.id.vsdt_text);
                                    text.setTextColor(Color.parseColor("#000000"));

                                    previousMonth = selected;

                                    if (previousViewMonth != null) {
                                        TextView textP = (TextView) previousViewMonth.findViewById(R.id.vsdt_text);
                                        textP.setTextColor(Color.parseColor("#00A9F8"));
                                    }
                                    previousViewMonth = listItem;

                                    // Runs before the listener is called, so the day list fits the
                                    // new month and previousDay is already reset when the value is
                                    // sent.
                                    checkDaysCountInMonth();
                                    if (listener != null) {
                                        listener.onDateChangeValue(onChooseNow, getCurrentValueString(),
                                                Utils.getInstance().getDateUnixtime(
                                                        Integer.parseInt(previousDay),
                                                        monthList.indexOf(previousMonth),
                                                        Integer.parseInt(previousYear)));
                                    }
                                }
                            }

                            stepMonth = 0;
                        }
                        stepMonth += 1;
                    }
                } else {
                    updateMonthScroll = true;
                }
            }
        });

        monthsLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        RelativeLayout.LayoutParams lpm = new RelativeLayout.LayoutParams(halfWidth, lvHeightFrom);
        lpm.addRule(RelativeLayout.CENTER_VERTICAL);
        monthsLV.setLayoutParams(lpm);

        SettingsScheduleDateAdapter adapterYearsOn = new SettingsScheduleDateAdapter(yearsList,
                getActivity().getLayoutInflater());
        yearsLV.setAdapter(adapterYearsOn);
        // The middle of the long list shows the first year, so the centre row, one below the top,
        // shows targetYear.
        int yOffset = targetYear - Calendar.getInstance().get(Calendar.YEAR) - 1;
        yearsLV.setSelection(adapterYearsOn.getCount() / 2 + yOffset);
        yearItemPosition = adapterYearsOn.getCount() / 2 + yOffset;

        yearsLV.post(new Runnable() {
            @Override
            public void run() {
                if (yearsLV != null) {
                    int first = yearsLV.getFirstVisiblePosition();
                    int last = yearsLV.getLastVisiblePosition();
                    yearItemPosition = ((last - first) / 2) + first;
                    String selected = (String) yearsLV.getItemAtPosition(yearItemPosition);

                    // The visible child in the middle, matched to yearItemPosition.
                    View listItem = yearsLV.getChildAt((last - first) / 2);
                    if (listItem != null) {
                        TextView text = (TextView) listItem.findViewById(R.id.vsdt_text);
                        text.setTextColor(Color.parseColor("#000000"));

                        previousYear = selected;
                        previousViewYear = listItem;

                        UpdateYearLVPosition();
                    }
                }
            }
        });

        yearsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    stepYear = 5;
                    onScroll(view, 0, 0, 0);
                    UpdateYearLVPosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (updateYearScroll) {
                    if (yearsLV != null) {
                        if (stepYear == 5) {
                            int first = yearsLV.getFirstVisiblePosition();
                            int last = yearsLV.getLastVisiblePosition();
                            yearItemPosition = ((last - first) / 2) + first;
                            String selected = (String) yearsLV.getItemAtPosition(yearItemPosition);

                            if (!selected.equals(previousYear)) {
                                View listItem = yearsLV.getChildAt((last - first) / 2);
                                if (listItem != null) {
                                    TextView text = (TextView) listItem.findViewById(R.id.vsdt_text);
                                    text.setTextColor(Color.parseColor("#000000"));

                                    previousYear = selected;

                                    if (previousViewYear != null) {
                                        TextView textP = (TextView) previousViewYear.findViewById(R.id.vsdt_text);
                                        textP.setTextColor(Color.parseColor("#00A9F8"));
                                    }
                                    previousViewYear = listItem;

                                    // A year change also rebuilds the days, since February's
                                    // length depends on the year.
                                    checkDaysCountInMonth();
                                    if (listener != null) {
                                        listener.onDateChangeValue(onChooseNow, getCurrentValueString(),
                                                Utils.getInstance().getDateUnixtime(
                                                        Integer.parseInt(previousDay),
                                                        monthList.indexOf(previousMonth),
                                                        Integer.parseInt(previousYear)));
                                    }
                                }
                            }

                            // Restarts the sampling counter; it ends at 1 after the increment
                            // below.
                            stepYear = 0;
                        }
                        stepYear += 1;
                    }
                } else {
                    updateYearScroll = true;
                }
            }
        });

        yearsLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        RelativeLayout.LayoutParams lpy = new RelativeLayout.LayoutParams(halfWidth, lvHeightFrom);
        lpy.addRule(RelativeLayout.CENTER_VERTICAL);
        yearsLV.setLayoutParams(lpy);
    }

    private void UpdateDayLVPosition() {
        // All three flags are cleared, not only the day one: the next onScroll each list receives
        // is ignored once.
        updateDayScroll = false;
        updateMonthScroll = false;
        updateYearScroll = false;
        int height = daysLV.getHeight();
        // Needs at least one laid-out child, which holds when this runs from the posts or from the
        // idle callback.
        int itemHeight = daysLV.getChildAt(0).getHeight();
        // Places the row's top half an item above the middle so the row is centred; a 300px list
        // with 100px rows gives a top offset of 100.
        daysLV.setSelectionFromTop(dayItemPosition, height / 2 - itemHeight / 2);
    }

    private void UpdateMonthLVPosition() {
        updateDayScroll = false;
        updateMonthScroll = false;
        updateYearScroll = false;
        int height = monthsLV.getHeight();
        int itemHeight = monthsLV.getChildAt(0).getHeight();
        monthsLV.setSelectionFromTop(monthItemPosition, height / 2 - itemHeight / 2);
    }

    private void UpdateYearLVPosition() {
        updateDayScroll = false;
        updateMonthScroll = false;
        updateYearScroll = false;
        int height = yearsLV.getHeight();
        int itemHeight = yearsLV.getChildAt(0).getHeight();
        yearsLV.setSelectionFromTop(yearItemPosition, height / 2 - itemHeight / 2);
    }

    public void setOnScheduleDateListener(OnScheduleDateListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the flag; the arrow images stay as they are.
     */
    public void setOnChooseNow(boolean onChooseNow) {
        this.onChooseNow = onChooseNow;
    }

    /**
     * Sets the flag and the arrow images to match without calling the listener; it reads leftArrow
     * and rightArrow, so it needs onCreateView to have run.
     */
    public void setDateChoose(boolean onChooseNow) {
        this.onChooseNow = onChooseNow;
        if (onChooseNow) {
            // The pale left arrow and the full right arrow mark the first date as active; the else
            // branch shows the opposite.
            leftArrow.setImageResource(R.drawable.blue_pale_arrow_left);
            rightArrow.setImageResource(R.drawable.blue_arrow_right);
        } else {
            leftArrow.setImageResource(R.drawable.blue_arrow_left);
            rightArrow.setImageResource(R.drawable.blue_pale_arrow_right);
        }
    }

    private String getCurrentValueString() {
        // Turns the month into a one-based number, so day "5" with month index 2 gives "5.3."
        // followed by the year text.
        return previousDay+"."+(monthList.indexOf(previousMonth)+1)+"."+previousYear;
    }

    private int checkDaysCountInMonth(){
        Calendar calendar = Calendar.getInstance();
        // Zero-based index in monthList, which matches Calendar.MONTH.
        int month = monthList.indexOf(previousMonth);
        int year = Integer.parseInt(previousYear);
        // Start from the first day so the month does not roll over
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The year and month are set only after the day is moved to 1: if today is the 31st,
        // setting April with day 31 would move the calendar into May and report May's 31 days.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        // Gives 28 to 31 and accounts for leap years through the chosen year.
        int numDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        daysList.clear();
        for (int i = 0; i < numDays; i++) {
            daysList.add(String.valueOf(i + 1));
        }
        // The adapter receives the new count directly, and notifyDataSetChanged redraws the wheel
        // with it.
        adapterDaysOn.setItemsCount(numDays);
        adapterDaysOn.notifyDataSetChanged();
        // After the rebuild the day wheel starts from the middle row again, not from the
        // previously chosen day; the row below it, in the centre, becomes the chosen day.
        daysLV.setSelection(adapterDaysOn.getCount() / 2);
        dayItemPosition = adapterDaysOn.getCount() / 2 + 1;
        // previousDay is taken from the adapter at the new centre row, so it may differ from the
        // day shown before the rebuild.
        previousDay = (String) adapterDaysOn.getItem(dayItemPosition);
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The arrows switch between the two dates and the done layout reports the final value; any
        // other clicked view matches no case.
        switch (v.getId()) {
            case R.id.fsd_left_arrow:
                // The listener and the images change only when switching from the second date to
                // the first, but the flag is set to true in every case.
                if (!onChooseNow && listener != null) {
                    listener.onDateLeftArrow();
                    leftArrow.setImageResource(R.drawable.blue_pale_arrow_left);
                    rightArrow.setImageResource(R.drawable.blue_arrow_right);
                }
                onChooseNow = true;
                break;
            case R.id.fsd_right_arrow:
                // The mirror of the left arrow: it acts only when the first date was active, then
                // makes the second one active.
                if (onChooseNow && listener != null) {
                    listener.onDateRightArrow();
                    leftArrow.setImageResource(R.drawable.blue_arrow_left);
                    rightArrow.setImageResource(R.drawable.blue_pale_arrow_right);
                }
                onChooseNow = false;
                break;
            case R.id.fsd_done_layout:
                if (listener != null) {
                    // Reports the same three values as the scroll listeners, but through
                    // onDateDoneChoose.
                    listener.onDateDoneChoose(onChooseNow, getCurrentValueString(),
                            Utils.getInstance().getDateUnixtime(
                                    Integer.parseInt(previousDay),
                                    monthList.indexOf(previousMonth),
                                    Integer.parseInt(previousYear)));
                }
                break;
        }
    }
}
