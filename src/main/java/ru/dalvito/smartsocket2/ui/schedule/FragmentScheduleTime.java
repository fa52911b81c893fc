/*
 * Shows a two-column wheel picker of hours (0–23) and minutes (00–59) and reports the centred time
 * to an OnScheduleTimeListener. onCreateView finds the views, builds both lists in initListViews,
 * wires the clicks and applies the start/end mode to the arrow icons. For each list, a posted
 * runnable, a scroll listener and an Update…LVPosition snap method share the same state: the
 * centred row's index, value and view, a throttling counter, and skip flags that the snap clears.
 * A changed centre is reported as "hour:minute" with startChooseNow. The arrows switch that mode
 * through the listener, and the done area reports the final time.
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
import java.util.List;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.adapters.SettingsTimerAdapter;
import ru.dalvito.smartsocket2.listeners.OnScheduleTimeListener;

public class FragmentScheduleTime extends Fragment implements View.OnClickListener {

    private View root;

    /**
     * View and value of the hour row drawn in black. The value goes into every reported time and
     * stays empty until the posted runnable or a scroll sample fills it.
     */
    private View previousViewHour = null;
    private String previousHour = "";
    /**
     * Counts onScroll calls. The centre is re-read only when this reaches 5, then it restarts at
     * 1, so the lookup runs about once every five calls.
     */
    private int stepHour = 0;

    private View previousViewMinute = null;
    private String previousMinute = "";
    private int stepMinute = 0;

    private ListView hoursLV;
    private ListView minutesLV;

    /**
     * Adapter index of the centred hour row, which UpdateHoursLVPosition uses to recentre the
     * list.
     */
    private int hoursItemPosition;
    private int minutesItemPosition;

    /**
     * Both flags are cleared by each snap method, so the next onScroll on each list only sets its
     * flag back to true and samples nothing.
     */
    private boolean updateHoursScroll = true;
    private boolean updateMinutesScroll = true;

    private ImageView leftArrow;
    private ImageView rightArrow;

    private OnScheduleTimeListener listener = null;
    /**
     * Passed to the listener with every time. When true, the left arrow is pale and the right one
     * normal; when false, the reverse.
     */
    private boolean startChooseNow = true;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.root = inflater.inflate(R.layout.fragment_schedule_time, null);

        leftArrow = (ImageView) root.findViewById(R.id.fst_left_arrow);
        rightArrow = (ImageView) root.findViewById(R.id.fst_right_arrow);

        hoursLV = (ListView) root.findViewById(R.id.fst_hours_listview);
        minutesLV = (ListView) root.findViewById(R.id.fst_minutes_listview);

        initListViews(inflater);

        root.findViewById(R.id.fst_left_arrow).setOnClickListener(this);
        root.findViewById(R.id.fst_right_arrow).setOnClickListener(this);
        root.findViewById(R.id.fst_done_layout).setOnClickListener(this);
        // fst_content_layout has no case in onClick, so clicks on it do nothing there.
        root.findViewById(R.id.fst_content_layout).setOnClickListener(this);

        // Applies a mode set earlier through setStartChooseNow to the icons; this needs leftArrow
        // and rightArrow, found above, to be non-null.
        setTimeChoose(startChooseNow);

        return root;
    }

    private void initListViews(LayoutInflater inflater) {
        List<String> hoursList = new ArrayList<>();
        List<String> minutesList = new ArrayList<>();

        // Hours are not zero-padded, so a reported time can look like "9:05".
        for (int i = 0; i < 24; i++)
            hoursList.add(String.valueOf(i));

        // Minutes get a leading zero below ten, for example 7 becomes "07".
        for (int i = 0; i < 60; i++) {
            String minute = String.valueOf(i);
            if (minute.length() == 1)
                minute = "0" + minute;

            minutesList.add(minute);
        }

        // Each list takes half the screen width and three item heights, so one row sits in the
        // middle with one row above and one below.
        int halfWidth = ((CustomApplication) getActivity().getApplication()).getScreenWidth() / 2;
        int lvHeightFrom = getResources().getDimensionPixelSize(R.dimen.settings_temperature_item_height) * 3;
        SettingsTimerAdapter hoursAdapter = new SettingsTimerAdapter(hoursList, inflater, true,
                getString(R.string.str_h), getString(R.string.str_m));
        hoursLV.setAdapter(hoursAdapter);
        // Starts near the middle of the range: 24 / 2 = 12 puts hour 12 at the top. The index is
        // only a placeholder until the runnable below recomputes it after layout.
        hoursLV.setSelection(hoursAdapter.getCount() / 2);
        hoursItemPosition = hoursAdapter.getCount() / 2;

        // Runs after layout to mark the initial centre. With rows 12..14 visible, (14 − 12) / 2 +
        // 12 = 13, and child 1 is that row's view. The row is coloured, stored and snapped to the
        // centre; the listener is not called here.
        hoursLV.post(new Runnable() {
            @Override
            public void run() {
                if (hoursLV != null) {
                    int first = hoursLV.getFirstVisiblePosition();
                    int last = hoursLV.getLastVisiblePosition();
                    hoursItemPosition = ((last - first) / 2) + first;

                    String hour = (String) hoursLV.getItemAtPosition(hoursItemPosition);

                    // getChildAt counts from the first visible row, so the offset is not added to
                    // first.
                    View listItem = hoursLV.getChildAt((last - first) / 2);
                    if (listItem != null) {
                        TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                        text.setTextColor(Color.parseColor("#000000"));

                        previousHour = hour;
                        previousViewHour = listItem;

                        UpdateHoursLVPosition();
                    }
                }
            }
        });

        hoursLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // At SCROLL_STATE_IDLE, when the user lets go, the list is snapped so the
                // chosen item sits centred. The centre is sampled only on every fifth scroll, so it
                // is taken once more first.
                if (scrollState == SCROLL_STATE_IDLE) {
                    stepHour = 5;
                    onScroll(view, 0, 0, 0);
                    UpdateHoursLVPosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // After a snap has cleared the flag, this call is swallowed and the flag restored,
                // so the scroll caused by repositioning does not resample.
                if (updateHoursScroll) {
                    if (stepHour == 5) {
                        int first = hoursLV.getFirstVisiblePosition();
                        int last = hoursLV.getLastVisiblePosition();
                        hoursItemPosition = ((last - first) / 2) + first;

                        String hour = (String) hoursLV.getItemAtPosition(hoursItemPosition);

                        if (hoursLV != null) {
                            // Work happens only when the centre value changes: the new row turns
                            // black, the old stored view goes back to the list colour, and the
                            // listener is notified.
                            if (!hour.equals(previousHour)) {

                                View listItem = hoursLV.getChildAt((last - first) / 2);
                                if (listItem != null) {
                                    TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                                    text.setTextColor(Color.parseColor("#000000"));
                                    previousHour = hour;

                                    if (previousViewHour != null) {
                                        TextView textP = (TextView) previousViewHour.findViewById(R.id.vstr_text);
                                        textP.setTextColor(Color.parseColor("#00A9F8"));
                                    }
                                    previousViewHour = listItem;

                                    if (listener != null) {
                                        // For example, hour "13" with minute "30" gives "13:30",
                                        // sent with the current mode.
                                        String time = previousHour + ":" + previousMinute;
                                        listener.onTimeChangeValue(startChooseNow, time);
                                    }
                                }
                            }
                        }

                        stepHour = 0;
                    }

                    stepHour++;
                } else updateHoursScroll = true;
            }
        });

        RelativeLayout.LayoutParams lph = new RelativeLayout.LayoutParams(halfWidth,
                lvHeightFrom);
        lph.addRule(RelativeLayout.CENTER_VERTICAL);
        hoursLV.setLayoutParams(lph);

        SettingsTimerAdapter minutesAdapter = new SettingsTimerAdapter(minutesList, inflater,
                false, getString(R.string.str_h), getString(R.string.str_m));
        minutesLV.setAdapter(minutesAdapter);
        // 60 / 2 = 30 puts minute 30 at the top until the runnable below recomputes the centre.
        minutesLV.setSelection(minutesAdapter.getCount() / 2);
        minutesItemPosition = minutesAdapter.getCount() / 2;

        // Same initial centring as for hours, for example rows 30..32 give centre 31 and child 1.
        minutesLV.post(new Runnable() {
            @Override
            public void run() {
                if (minutesLV != null) {
                    int first = minutesLV.getFirstVisiblePosition();
                    int last = minutesLV.getLastVisiblePosition();
                    minutesItemPosition = ((last - first) / 2) + first;

                    String minute = (String) minutesLV.getItemAtPosition(minutesItemPosition);

                    View listItem = minutesLV.getChildAt((last - first) / 2);
                    if (listItem != null) {
                        TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                        text.setTextColor(Color.parseColor("#000000"));

                        previousMinute = minute;
                        previousViewMinute = listItem;

                        UpdateMinutesLVPosition();
                    }
                }
            }
        });

        minutesLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Same idle handling as the hours list: force a sample, then snap the chosen row
                // to the centre.
                if (scrollState == SCROLL_STATE_IDLE) {
                    stepMinute = 5;
                    onScroll(view, 0, 0, 0);
                    UpdateMinutesLVPosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Mirrors the hours logic. A minute change is reported with the stored hour, so
                // "13" and "05" give "13:05".
                if (updateMinutesScroll) {
                    if (stepMinute == 5) {
                        int first = minutesLV.getFirstVisiblePosition();
                        int last = minutesLV.getLastVisiblePosition();
                        minutesItemPosition = ((last - first) / 2) + first;

                        String minute = (String) minutesLV.getItemAtPosition(minutesItemPosition);

                        if (minutesLV != null) {
                            if (!minute.equals(previousMinute)) {

                                View listItem = minutesLV.getChildAt((last - first) / 2);
                                if (listItem != null) {
                                    TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                                    text.setTextColor(Color.parseColor("#000000"));
                                    previousMinute = minute;

                                    if (previousViewMinute != null) {
                                        TextView textP = (TextView) previousViewMinute.findViewById(R.id.vstr_text);
                                        textP.setTextColor(Color.parseColor("#00A9F8"));
                                    }
                                    previousViewMinute = listItem;

                                    if (listener != null) {
                                        String time = previousHour + ":" + previousMinute;
                                        listener.onTimeChangeValue(startChooseNow, time);
                                    }
                                }
                            }
                        }

                        stepMinute = 0;
                    }

                    stepMinute++;
                } else updateMinutesScroll = true;
            }
        });

        RelativeLayout.LayoutParams lpm = new RelativeLayout.LayoutParams(halfWidth,
                lvHeightFrom);
        lpm.addRule(RelativeLayout.CENTER_VERTICAL);
        // Places the minutes column directly to the right of the hours column.
        lpm.addRule(RelativeLayout.RIGHT_OF, R.id.fst_hours_listview);
        minutesLV.setLayoutParams(lpm);

        // Passes every event to the list itself and returns true, so the list scrolls while its
        // parent is kept from taking the gesture between down and up.
        minutesLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        // Same touch handling as the minutes list, applied to the hours list.
        hoursLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Offsets the centred row so its middle matches the list's middle: a 300 px list with 100 px
     * rows gives a top of 150 − 50 = 100. It relies on the list having at least one laid-out
     * child.
     */
    private void UpdateHoursLVPosition() {
        // Clears the minutes flag too, so the next onScroll of either list is skipped once, not
        // only this one.
        updateHoursScroll = false;
        updateMinutesScroll = false;

        int height = hoursLV.getHeight();
        int itemHeight = hoursLV.getChildAt(0).getHeight();
        hoursLV.setSelectionFromTop(hoursItemPosition, height / 2 - itemHeight / 2);
    }

    /**
     * Same centring for minutes, with both skip flags cleared in the same way.
     */
    private void UpdateMinutesLVPosition() {
        updateHoursScroll = false;
        updateMinutesScroll = false;

        int height = minutesLV.getHeight();
        int itemHeight = minutesLV.getChildAt(0).getHeight();
        minutesLV.setSelectionFromTop(minutesItemPosition, height / 2 - itemHeight / 2);
    }

    public void setOnScheduleTimeListener(OnScheduleTimeListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the flag and not the icons, so it can be called before onCreateView. The icons
     * follow when onCreateView calls setTimeChoose.
     */
    public void setStartChooseNow(boolean startChooseNow) {
        this.startChooseNow = startChooseNow;
    }

    /**
     * Touches the arrow views, so it may be called only after onCreateView has found them.
     */
    public void setTimeChoose(boolean startChooseNow) {
        this.startChooseNow = startChooseNow;

        if (startChooseNow) {
            leftArrow.setImageResource(R.drawable.blue_pale_arrow_left);
            rightArrow.setImageResource(R.drawable.blue_arrow_right);
        } else {
            leftArrow.setImageResource(R.drawable.blue_arrow_left);
            rightArrow.setImageResource(R.drawable.blue_pale_arrow_right);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fst_left_arrow:
                // Acts only when the mode is false. The listener call and the icon swap need a
                // listener, but the flag becomes true in every case.
                if (!startChooseNow) {
                    if (listener != null) {
                        listener.onTimeLeftArrow();

                        leftArrow.setImageResource(R.drawable.blue_pale_arrow_left);
                        rightArrow.setImageResource(R.drawable.blue_arrow_right);
                    }
                }

                startChooseNow = true;
                break;
            case R.id.fst_right_arrow:
                // Symmetric to the left arrow: it acts only when the mode is true, and the flag
                // becomes false whether or not a listener is set.
                if (startChooseNow) {
                    if (listener != null) {
                        listener.onTimeRightArrow();

                        leftArrow.setImageResource(R.drawable.blue_arrow_left);
                        rightArrow.setImageResource(R.drawable.blue_pale_arrow_right);
                    }
                }

                startChooseNow = false;
                break;
            case R.id.fst_done_layout:
                // Uses the last sampled values, not a fresh read of the lists. Before any sample
                // both strings are empty, giving ":".
                String time = previousHour + ":" + previousMinute;

                if (listener != null)
                    listener.onTimeDoneChoose(startChooseNow, time);

                break;
        }
    }
}
