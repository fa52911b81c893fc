/*
 * Shows two scrolling wheels for hours and minutes and an on/off switch, then sends a countdown
 * timer to the server for the targeted sockets. onCreate fills the wheels, then posts work that
 * runs after layout to highlight and centre the middle row. The scroll listeners track the centred
 * value in previousHour and previousMinute, and setTimer reads those values when the button is
 * tapped. The button's own text acts as the mode: when it reads delete, an empty array is sent
 * instead of the timer body. On success the cached sockets are updated, a result code is set for
 * the caller and the activity finishes.
 */
package ru.dalvito.smartsocket2.ui.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.adapters.SettingsTimerAdapter;
import ru.dalvito.smartsocket2.customs.CLog;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.fragments.FragmentAllSettings;

public class ActivitySetTimer extends CustomActivity implements View.OnClickListener {

    private NetClient netClient;
    /**
     * Source of the target socket list, the app key and the timezone that setTimer uses to build
     * the request.
     */
    private CurrentUser user;

    private ListView hoursListView;
    /**
     * Row currently drawn in black as the centred hour; when the centre moves, it is turned back
     * to blue.
     */
    private View previousViewHour = null;
    /**
     * Text of the centred hour row, compared on each throttled scroll to spot a change and parsed
     * to an int by setTimer.
     */
    private String previousHour = "";
    /**
     * Counts onScroll callbacks so that the centre is only looked up when the count reaches 5,
     * which thins out work during a fling.
     */
    private int stepHour = 0;
    /**
     * Adapter position of the centred hour, which UpdateHoursLVPosition scrolls back to the middle
     * of the list.
     */
    private int hoursItemPosition;

    private ListView minutesListView;
    private View previousViewMinute = null;
    private String previousMinute = "";
    private int stepMinute = 0;
    private int minutesItemPosition;

    private Button saveDeleteButton;
    private TextView setTurnOn;
    private TextView setTurnOff;
    private ImageView switcherThumb;

    /**
     * Chosen relay state: setTimer sends true as "OPENED" and false as "CLOSED". It starts false,
     * so the switch begins in its off position.
     */
    private boolean turnOn = false;
    /**
     * When false, the next onScroll of the hours list is skipped and the flag is set back to true.
     * The snap methods and the switcher clear it so that the callback their scroll causes does not
     * recompute the centre.
     */
    private boolean updateHoursScroll = true;
    private boolean updateMinutesScroll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_timer);

        final CustomApplication app = (CustomApplication) getApplication();
        DataManager.Init(this);
        this.netClient = DataManager.Get().netClient;
        this.user = app.getCurrentUser();

        this.setTurnOn = (TextView) this.findViewById(R.id.astr_set_turn_on_text);
        this.setTurnOff = (TextView) this.findViewById(R.id.astr_set_turn_off_text);
        this.switcherThumb = (ImageView) this.findViewById(R.id.astr_switcher_thumb);
        this.saveDeleteButton = (Button) this.findViewById(R.id.astr_btn_save);
        this.saveDeleteButton.setOnClickListener(this);

        List<String> hoursList = new ArrayList<String>();
        List<String> minutesList = new ArrayList<String>();

        int i;
        // Hours are 0 to 23 without padding, while minutes are padded to two characters, 00 to 59;
        // Integer.parseInt still reads "05" as 5.
        for (i = 0; i < 24; i++) hoursList.add(String.valueOf(i));
        for (i = 0; i < 60; i++) {
            String minute = String.valueOf(i);
            if (minute.length() == 1) minute = "0" + minute;
            minutesList.add(minute);
        }

        // Each wheel takes half the screen width side by side, and is three item heights tall so
        // that three rows show with one in the middle.
        int halfWidth = ((CustomApplication) this.getApplication()).getScreenWidth() / 2;
        int listViewHeight = this.getResources().getDimensionPixelSize(R.dimen.settings_temperature_item_height) * 3;

        this.hoursListView = (ListView) findViewById(R.id.astr_hours_listview);
        SettingsTimerAdapter hoursAdapter = new SettingsTimerAdapter(hoursList, this.getLayoutInflater(), true, this.getString(R.string.str_h), this.getString(R.string.str_m));
        this.hoursListView.setAdapter(hoursAdapter);
        // Starts near the middle of the data, at position 12 of 24 hours (and 30 of 60 minutes
        // below).
        this.hoursListView.setSelection(hoursAdapter.getCount() / 2);
        // Posted so that it runs after layout, when the visible positions and child views exist.
        // For example, if positions 12 to 14 are visible, the centre is (14-12)/2+12 = 13 and its
        // view is child index 1, because getChildAt counts from the first visible row.
        this.hoursListView.post(new Runnable() {
            @Override
            public void run() {
                int first = ActivitySetTimer.this.hoursListView.getFirstVisiblePosition();
                int last = ActivitySetTimer.this.hoursListView.getLastVisiblePosition();

                ActivitySetTimer.this.hoursItemPosition = ((last - first) / 2) + first;

                String hour = (String) ActivitySetTimer.this.hoursListView.getItemAtPosition(ActivitySetTimer.this.hoursItemPosition);

                View listItem = ActivitySetTimer.this.hoursListView.getChildAt((last - first) / 2);
                TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                text.setTextColor(Color.parseColor("#000000"));

                ActivitySetTimer.this.previousHour = hour;
                ActivitySetTimer.this.previousViewHour = listItem;
                ActivitySetTimer.this.UpdateHoursLVPosition();
            }
        });
        this.hoursListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When a scroll or fling stops, the current centre row is snapped into the exact
                // middle.
                if (scrollState == SCROLL_STATE_IDLE)
                    ActivitySetTimer.this.UpdateHoursLVPosition();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (ActivitySetTimer.this.updateHoursScroll) {
                    if (ActivitySetTimer.this.stepHour == 5) {
                        int first = ActivitySetTimer.this.hoursListView.getFirstVisiblePosition();
                        int last = ActivitySetTimer.this.hoursListView.getLastVisiblePosition();

                        ActivitySetTimer.this.hoursItemPosition = ((last - first) / 2) + first;

                        String hour = (String) ActivitySetTimer.this.hoursListView.getItemAtPosition(ActivitySetTimer.this.hoursItemPosition);
                        // Work is done only when the centred value changed: the button is turned
                        // from delete back to save, the new row is drawn black, and the old row
                        // goes back to blue.
                        if (!hour.equals(ActivitySetTimer.this.previousHour)) {
                            ActivitySetTimer.this.CheckButtonState();
                            View listItem = ActivitySetTimer.this.hoursListView.getChildAt((last - first) / 2);
                            TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                            text.setTextColor(Color.parseColor("#000000"));

                            ActivitySetTimer.this.previousHour = hour;

                            if (ActivitySetTimer.this.previousViewHour != null) {
                                TextView textP = (TextView) ActivitySetTimer.this.previousViewHour.findViewById(R.id.vstr_text);
                                textP.setTextColor(Color.parseColor("#00A9F8"));
                            }
                            ActivitySetTimer.this.previousViewHour = listItem;
                        }
                        // The counter is reset to 0 and then incremented to 1 below, so after the
                        // first lookup it runs on every fifth callback.
                        ActivitySetTimer.this.stepHour = 0;
                    }
                    ActivitySetTimer.this.stepHour++;
                } else {
                    ActivitySetTimer.this.updateHoursScroll = true;
                }
            }
        });

        // The lists are sized here in code rather than by the layout, using the half-width and
        // three-row height worked out above.
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(halfWidth, listViewHeight);
        llp.addRule(RelativeLayout.CENTER_VERTICAL);
        this.hoursListView.setLayoutParams(llp);

        this.minutesListView = (ListView) findViewById(R.id.astr_minutes_listview);
        SettingsTimerAdapter minutesAdapter = new SettingsTimerAdapter(minutesList, this.getLayoutInflater(), false, this.getString(R.string.str_h), this.getString(R.string.str_m));
        this.minutesListView.setAdapter(minutesAdapter);
        this.minutesListView.setSelection(minutesAdapter.getCount() / 2);
        this.minutesListView.post(new Runnable() {
            @Override
            public void run() {
                int first = ActivitySetTimer.this.minutesListView.getFirstVisiblePosition();
                int last = ActivitySetTimer.this.minutesListView.getLastVisiblePosition();

                ActivitySetTimer.this.minutesItemPosition = ((last - first) / 2) + first;

                String minute = (String) ActivitySetTimer.this.minutesListView.getItemAtPosition(ActivitySetTimer.this.minutesItemPosition);

                View listItem = ActivitySetTimer.this.minutesListView.getChildAt((last - first) / 2);
                TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                text.setTextColor(Color.parseColor("#000000"));

                ActivitySetTimer.this.previousMinute = minute;
                ActivitySetTimer.this.previousViewMinute = listItem;
                ActivitySetTimer.this.UpdateMinutesLVPosition();
            }
        });
        this.minutesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE)
                    ActivitySetTimer.this.UpdateMinutesLVPosition();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (ActivitySetTimer.this.updateMinutesScroll) {
                    if (ActivitySetTimer.this.stepMinute == 5) {
                        int first = ActivitySetTimer.this.minutesListView.getFirstVisiblePosition();
                        int last = ActivitySetTimer.this.minutesListView.getLastVisiblePosition();

                        ActivitySetTimer.this.minutesItemPosition = ((last - first) / 2) + first;

                        String minute = (String) ActivitySetTimer.this.minutesListView.getItemAtPosition(ActivitySetTimer.this.minutesItemPosition);
                        if (!minute.equals(ActivitySetTimer.this.previousMinute)) {
                            ActivitySetTimer.this.CheckButtonState();
                            View listItem = ActivitySetTimer.this.minutesListView.getChildAt((last - first) / 2);
                            TextView text = (TextView) listItem.findViewById(R.id.vstr_text);
                            text.setTextColor(Color.parseColor("#000000"));

                            ActivitySetTimer.this.previousMinute = minute;

                            if (ActivitySetTimer.this.previousViewMinute != null) {
                                TextView textP = (TextView) ActivitySetTimer.this.previousViewMinute.findViewById(R.id.vstr_text);
                                textP.setTextColor(Color.parseColor("#00A9F8"));
                            }
                            ActivitySetTimer.this.previousViewMinute = listItem;
                        }
                        ActivitySetTimer.this.stepMinute = 0;
                    }
                    ActivitySetTimer.this.stepMinute++;
                } else {
                    ActivitySetTimer.this.updateMinutesScroll = true;
                }
            }
        });

        RelativeLayout.LayoutParams lms = new RelativeLayout.LayoutParams(halfWidth, listViewHeight);
        lms.addRule(RelativeLayout.CENTER_VERTICAL);
        // Places the minutes wheel to the right of the hours wheel, which completes the two
        // half-width columns.
        lms.addRule(RelativeLayout.RIGHT_OF, R.id.astr_hours_listview);
        this.minutesListView.setLayoutParams(lms);

        // With exactly one target socket, the screen starts from that socket's timer. "OPENED"
        // flips the switch on (turnOn starts false), and an existing timer makes the button read
        // delete. With several sockets, these defaults are left unchanged.
        if (user.getTargetRosettsList().length == 1) {
            Socket socket = user.getTargetRosettsList()[0];
            if (socket.timerRelayState.equalsIgnoreCase("OPENED")) this.SwitcherClick();
            if (socket.hasTimer()) this.saveDeleteButton.setText(R.string.str_delete);
        }

        this.findViewById(R.id.astr_btn_close).setOnClickListener(this);
        this.findViewById(R.id.astr_switcher_layout).setOnClickListener(this);
    }

    /**
     * Any change to a wheel or the switch turns a delete button back into save, so that the next
     * tap stores the new timer instead of removing the old one.
     */
    private void CheckButtonState() {
        if (this.saveDeleteButton.getText().toString().equals(this.getString(R.string.str_delete)))
            this.saveDeleteButton.setText(R.string.save);
    }

    private void setTimer() {
        final boolean updateOne;
        if (user.getTargetRosettsList().length == 1) updateOne = true;
        else updateOne = false;

        // Delete mode is read back from the button text, which is set to delete in onCreate and
        // cleared by CheckButtonState.
        final boolean delete = this.saveDeleteButton.getText().toString().equals(this.getString(R.string.str_delete));

        String url;
        // One socket uses its own timers path. Several sockets share a single path, and their ids
        // go in the body.
        if (updateOne)
            url = netClient.BASE_URL + "/" + user.appKey + "/sockets/" + user.getTargetRosettsList()[0].socket_id + "/timers";
        else
            url = netClient.BASE_URL + "/" + user.appKey + "/sockets/timers";

        // For example, 1 h and 30 min give 3600 + 1800 = 5400 seconds.
        final int hours = Integer.parseInt(this.previousHour);
        final int minutes = Integer.parseInt(this.previousMinute);
        final int sec = (hours * 3600) + (minutes * 60);

        // This check runs before the delete branch, so with 0 h and 00 min selected no request is
        // sent, whether the button reads save or delete.
        if (sec == 0) return;

        final String relayState = (this.turnOn) ? "OPENED" : "CLOSED";

        // Body for one socket: timezone, default_relay_state and activate_by, which is the number
        // of seconds.
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("timezone", this.user.timezone);
            tempJson.put("default_relay_state", relayState);
            tempJson.put("activate_by", sec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject sendingJson = tempJson;

        // For several sockets, the single timer object is wrapped as {"socket_ids": [...],
        // "timers": [timer]}.
        if (!updateOne) {
            JSONArray jsonIds = new JSONArray();
            for (int i = 0; i < this.user.getTargetRosettsList().length; i++) {
                jsonIds.put(this.user.getTargetRosettsList()[i].socket_id);
            }
            try {
                tempJson = new JSONObject();
                tempJson.put("socket_ids", jsonIds);

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(sendingJson);
                tempJson.put("timers", jsonArray);

                sendingJson = tempJson;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        CLog.e("sendingJson", "sendingJson " + sendingJson);

        final int resultCode;
        // Tells the caller whether one socket's timer changed or the whole set needs updating.
        resultCode = (updateOne) ? FragmentAllSettings.CODE_UPDATE_TIMER : FragmentAllSettings.CODE_UPDATE_FULL;

        // An empty array removes the existing timers
        this.netClient.put(this, url, delete ? "[]" : sendingJson.toString(), new CustomResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                // Only element 0 of the target list gets its timer fields updated, for a delete or
                // a single-socket save. A save for several sockets leaves their cached timer
                // fields as they were.
                if (delete) {
                    user.getTargetRosettsList()[0].hasTimer = false;
                    user.getTargetRosettsList()[0].secondsLeft = 0;
                } else if (updateOne) {
                    user.getTargetRosettsList()[0].hasTimer = true;
                    user.getTargetRosettsList()[0].secondsLeft = sec;
                    user.getTargetRosettsList()[0].timerRelayState = relayState;
                }

                // Every target socket has its schedule list cleared and its climate settings reset.
                Socket[] sockets = user.getTargetRosettsList();
                for (Socket s : sockets) {
                    s.getSchedulesList().clear();
                    s.ResetClimateSettings();
                }

                // The result is set before finish so that the caller receives the code when this
                // screen closes.
                ActivitySetTimer.this.setResult(resultCode);
                ActivitySetTimer.this.finish();
            }

            @Override
            public void onCustomFailure(JSONObject json, int statusCode) {
                Toast.makeText(ActivitySetTimer.this, R.string.error_occured, Toast.LENGTH_LONG).show();
            }

        });

    }

    /**
     * Scrolls hoursItemPosition so that its row is centred: the top offset is half the list height
     * minus half a row. For example, 300 px and 100 px rows give 150 - 50 = 100. It uses child 0's
     * height for every row. Both scroll flags are cleared first so that the resulting callback is
     * skipped.
     */
    private void UpdateHoursLVPosition() {
        this.updateHoursScroll = false;
        this.updateMinutesScroll = false;

        int height = this.hoursListView.getHeight();
        int itemHeight = this.hoursListView.getChildAt(0).getHeight();

        this.hoursListView.setSelectionFromTop(this.hoursItemPosition, (height / 2) - (itemHeight / 2));
    }

    /**
     * Same centring as the hours wheel, applied to minutesItemPosition in the minutes list.
     */
    private void UpdateMinutesLVPosition() {
        this.updateHoursScroll = false;
        this.updateMinutesScroll = false;

        int height = this.minutesListView.getHeight();
        int itemHeight = this.minutesListView.getChildAt(0).getHeight();

        this.minutesListView.setSelectionFromTop(this.minutesItemPosition, (height / 2) - (itemHeight / 2));
    }

    /**
     * Toggles turnOn. On moves the thumb to the left and makes the on label white; off moves it
     * right and makes the off label white.
     */
    private void SwitcherClick() {
        this.turnOn = !this.turnOn;
        if (turnOn) {
            this.setTurnOn.setTextColor(Color.parseColor("#FFFFFF"));
            this.setTurnOff.setTextColor(Color.parseColor("#8DCEFB"));

            RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpl.addRule(RelativeLayout.CENTER_VERTICAL);
            lpl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            this.switcherThumb.setLayoutParams(lpl);
        } else {
            this.turnOn = false;
            this.setTurnOn.setTextColor(Color.parseColor("#8DCEFB"));
            this.setTurnOff.setTextColor(Color.parseColor("#FFFFFF"));

            RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpr.addRule(RelativeLayout.CENTER_VERTICAL);
            lpr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.switcherThumb.setLayoutParams(lpr);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both scroll flags are cleared before the toggle, so the next onScroll of each list
            // is skipped. CheckButtonState runs too, because changing the relay state turns delete
            // into save.
            case R.id.astr_switcher_layout:
                this.updateHoursScroll = false;
                this.updateMinutesScroll = false;
                this.CheckButtonState();
                this.SwitcherClick();
                break;
            case R.id.astr_btn_close:
                this.finish();
                break;
            // Saves, or deletes, depending on the button's current text; see setTimer.
            case R.id.astr_btn_save:
                this.setTimer();
                break;
            default:
                break;
        }
    }
}
