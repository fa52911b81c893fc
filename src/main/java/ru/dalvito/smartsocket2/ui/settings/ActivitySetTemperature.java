/*
 * Edits a climate-control range (a minimum and a maximum from two wheels) and a cooling or heating
 * mode for the current user's target sockets. create() builds the views and takes the starting
 * mode and wheel positions from the first target socket. The save button doubles as a delete
 * button: it reads Delete while both wheels and the mode still match those starting values, and
 * Save once any of them changes. SaveTemperature sends a PUT for either one socket or a batch.
 * Success returns a result code and closes the screen. A server conflict error opens a panel whose
 * Replace button resends the request with conflict set.
 */
package ru.dalvito.smartsocket2.ui.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.adapters.SettingsTemperatureAdapter;
import ru.dalvito.smartsocket2.customs.CLog;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.fragments.FragmentAllSettings;

public class ActivitySetTemperature extends CustomActivity implements View.OnClickListener {

    public static final int UPDATE_STEP = 5;

    private TextView setHotText;
    private TextView setColdText;
    private ImageView switcherThumb;
    private Button saveDeleteButton;
    private RelativeLayout conflictSolverLayout;

    /**
     * Wheel index used for both wheels when the first target socket has no stored range.
     */
    private int START_OFFSET = 40;

    private boolean setCold = true;       // показывает какое положение переключателя

    WheelVerticalView wheelViewFrom;
    WheelVerticalView wheelViewAfter;

    private SettingsTemperatureAdapter fromSettingsTemperatureAdapter;
    private SettingsTemperatureAdapter afterSettingsTemperatureAdapter;
    /**
     * Wheel indices and mode captured at the end of create(); the scroll listeners compare against
     * them to choose Delete or Save.
     */
    private int from;
    private int after;
    private boolean savedCold;
    private NetClient netClient;
    private CurrentUser user;

    public static final int MAX_VISIBLE_ITEMS = 3;

    protected void onResume() {
        Log.w("OnResume", "Start");
        super.onResume();
        Log.w("OnResume", "Stop");
    }

    private void create(){
        DataManager.Init(this);     // инициализация для получения netClient
        this.netClient = DataManager.Get().netClient;
        user = ((CustomApplication)this.getApplication()).getCurrentUser();

        setHotText = (TextView) findViewById(R.id.ast_set_hot_text);
        setColdText = (TextView) findViewById(R.id.ast_set_cold_text);
        switcherThumb = (ImageView) findViewById(R.id.ast_switcher_thumb);
        saveDeleteButton = (Button)findViewById(R.id.ast_btn_save);
        saveDeleteButton.setOnClickListener(this);

        wheelViewFrom = (WheelVerticalView) findViewById(R.id.wheel_from);
        // Each wheel shows a single item at a time.
        wheelViewFrom.setVisibleItems(1);
        wheelViewFrom.setBackgroundResource(R.drawable.wheel_background);
        wheelViewFrom.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // While the wheel moves, the highlight goes to the midpoint of the old and new
                // index; for example, old 40 and new 41 give 81 / 2 = 40 by integer division.
                fromSettingsTemperatureAdapter.SetSelected(Math.abs((oldValue + newValue)/2));
                wheel.invalidateItemsLayout(false);
            }
        });
        wheelViewFrom.addScrollingListener(new OnWheelScrollListener(){
            public void onScrollingStarted(AbstractWheel wheel){}
            public void onScrollingFinished(AbstractWheel wheel){
                // Once scrolling stops, the highlight is set to the exact resting item, replacing
                // the midpoint set while the wheel moved.
                fromSettingsTemperatureAdapter.SetSelected(wheel.getCurrentItem());
                wheel.invalidateItemsLayout(false);
                // Both wheels at the values loaded at start, in the mode loaded at start, turn the
                // button into Delete; anything else turns it into Save.
                if(wheel.getCurrentItem() == from && wheelViewAfter.getCurrentItem() == after && setCold == savedCold)
                    saveDeleteButton.setText(getString(R.string.str_delete));
                else
                    saveDeleteButton.setText(getString(R.string.save));
            }
        });

        wheelViewAfter = (WheelVerticalView) findViewById(R.id.wheel_after);
        wheelViewAfter.setVisibleItems(1);
        wheelViewAfter.setBackgroundResource(R.drawable.wheel_background);
        wheelViewAfter.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                afterSettingsTemperatureAdapter.SetSelected(Math.abs((oldValue + newValue)/2));
                wheel.invalidateItemsLayout(false);
            }
        });
        wheelViewAfter.addScrollingListener(new OnWheelScrollListener(){
            public void onScrollingStarted(AbstractWheel wheel){}
            public void onScrollingFinished(AbstractWheel wheel){
                afterSettingsTemperatureAdapter.SetSelected(wheel.getCurrentItem());
                wheel.invalidateItemsLayout(false);
                // Both wheels at the values loaded at start, in the mode loaded at start, turn the
                // button into Delete; anything else turns it into Save.
                if(wheelViewFrom.getCurrentItem() == from && wheel.getCurrentItem() == after && setCold == savedCold)
                    saveDeleteButton.setText(getString(R.string.str_delete));
                else
                    saveDeleteButton.setText(getString(R.string.save));
            }
        });

        // Both adapters show the same DataManager.temperatures list, so a wheel index maps to the
        // same item text on either wheel; SaveTemperature parses that text as an integer.
        fromSettingsTemperatureAdapter = new SettingsTemperatureAdapter(this, DataManager.temperatures, getLayoutInflater());
        afterSettingsTemperatureAdapter = new SettingsTemperatureAdapter(this, DataManager.temperatures, getLayoutInflater());

        wheelViewFrom.setViewAdapter(fromSettingsTemperatureAdapter);
        wheelViewAfter.setViewAdapter(afterSettingsTemperatureAdapter);
        // Highlights the default items before any position is set from socket data.
        fromSettingsTemperatureAdapter.SetSelected(wheelViewFrom.getCurrentItem());
        wheelViewFrom.invalidateItemsLayout(false);
        afterSettingsTemperatureAdapter.SetSelected(wheelViewAfter.getCurrentItem());
        wheelViewAfter.invalidateItemsLayout(false);

        this.findViewById(R.id.ast_btn_close).setOnClickListener(this);
        this.findViewById(R.id.ast_switcher_layout).setOnClickListener(this);

        conflictSolverLayout = (RelativeLayout) findViewById(R.id.ast_conflict_solver_layout);
        conflictSolverLayout.setOnClickListener(this);
        // Conflict panel stays hidden until the server answers with NetClient.CODE_CONFLICT.
        conflictSolverLayout.setVisibility(View.GONE);

        // Only Cancel and Replace are offered in the conflict panel.
        this.findViewById(R.id.vcs_append).setVisibility(View.GONE);
        this.findViewById(R.id.vcs_cancel).setOnClickListener(this);
        this.findViewById(R.id.vcs_replace).setOnClickListener(this);

        // The first target socket alone sets the starting mode and range; with an empty list the
        // wheels keep their default positions.
        if(this.user.getTargetRosettsList().length >= 1){
            Socket socket = this.user.getTargetRosettsList()[0];
            // setCold starts true, so one SwitcherClick turns the mode to heating and moves the
            // thumb left. The match ignores case.
            if(socket.climateControlType.equalsIgnoreCase("HEATING"))
                SwitcherClick();

            if(socket.climateTemperatureMin != Socket.temperatureValueForEmpty){
                // A stored range means the screen opens in Delete mode.
                saveDeleteButton.setText(R.string.str_delete);
                // A temperature becomes a wheel index by adding the absolute value of
                // MIN_TEMPERATURE. For example, a stored 5 with a MIN_TEMPERATURE of -10 would sit
                // at index 15.
                wheelViewFrom.setCurrentItem(socket.climateTemperatureMin + Math.abs(DataManager.MIN_TEMPERATURE));
                wheelViewAfter.setCurrentItem(socket.climateTemperatureMax + Math.abs(DataManager.MIN_TEMPERATURE));
            }
            else{
                wheelViewFrom.setCurrentItem(START_OFFSET);
                wheelViewAfter.setCurrentItem(START_OFFSET);
            }

            // Reapplies the highlight to the exact items set above, overriding any midpoint the
            // changing listener may have set while the position jumped.
            fromSettingsTemperatureAdapter.SetSelected(wheelViewFrom.getCurrentItem());
            wheelViewFrom.invalidateItemsLayout(false);
            afterSettingsTemperatureAdapter.SetSelected(wheelViewAfter.getCurrentItem());
            wheelViewAfter.invalidateItemsLayout(false);
        }

        // Saved starting positions and mode that the scroll listeners compare against to choose
        // Delete or Save.
        from = wheelViewFrom.getCurrentItem();
        after = wheelViewAfter.getCurrentItem();
        savedCold = setCold;
    }

    // Вызывается при создании Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("OnCreate", "Start");
        setContentView(R.layout.activity_set_temperature);
        // create() runs in onPreExecute, on the main thread before the progress dialog is shown,
        // so the views are set up before the user can act.
        TestTask task = new TestTask(this);
        task.execute();
        Log.w("OnCreate", "Stop");
    }

    /**
     * doInBackground does no work, so the task's effect is create() followed by the progress
     * dialog, which onPostExecute dismisses.
     */
    private class TestTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog wait;

        public TestTask(Context context) {
            this.wait=new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            create();
            wait.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
           return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            wait.dismiss();
        }
    }

    /**
     * Changing the mode changes the setting, so Delete turns into Save; a Save label is left as it
     * is.
     */
    private void CheckButtonState(){
        if(saveDeleteButton.getText().toString().equals(getString(R.string.str_delete)))
            saveDeleteButton.setText(R.string.save);
    }

    @Override
    public void onBackPressed() {
        // With the conflict panel open, back only closes the panel and keeps the activity.
        if(conflictSolverLayout.getVisibility() == View.VISIBLE)
            conflictSolverLayout.setVisibility(View.GONE);
        else
          super.onBackPressed();
    }

    // Сохранение или удаление настроек климат-контроля для одной или нескольких розеток
    private void SaveTemperature(final boolean conflict){
        // The button's current label alone decides between deleting and saving.
        final boolean delete = saveDeleteButton.getText().toString().equals(getString(R.string.str_delete));

        String climateType = "";
        // In delete mode the type stays empty and both bounds keep the empty marker.
        int tempMin = Socket.temperatureValueForEmpty;
        int tempMax = Socket.temperatureValueForEmpty;

        if(!delete){
            climateType = (this.setCold ? "cooling" : "heating");
            // Each wheel's item text is parsed as an integer temperature.
            tempMin = Integer.valueOf((String) fromSettingsTemperatureAdapter.getItemText(this.wheelViewFrom.getCurrentItem()));
            tempMax = Integer.valueOf((String) afterSettingsTemperatureAdapter.getItemText(this.wheelViewAfter.getCurrentItem()));

            // Both modes apply the same check: a minimum above the maximum is rejected with a
            // toast and nothing is sent. For example, 25 and 20 are rejected, while 20 and 20
            // pass.
            if(climateType.equals("cooling")){
                if(tempMin > tempMax) {
                    Toast.makeText(this, R.string.temperature_error_values, Toast.LENGTH_LONG).show(); // "оценка" температуры неверна...
                    return;
                }
            }
            else{
                if(tempMin > tempMax) {
                    Toast.makeText(this, R.string.temperature_error_values, Toast.LENGTH_LONG).show(); // "оценка" температуры неверна...
                    return;
                }
            }
        }

        // Exactly one target socket picks the per-socket request and CODE_UPDATE_TEMPERATURE; any
        // other count picks the batch request and CODE_UPDATE_FULL.
        final boolean updateOne = this.user.getTargetRosettsList().length == 1;

        int updateCode = (updateOne ? FragmentAllSettings.CODE_UPDATE_TEMPERATURE : FragmentAllSettings.CODE_UPDATE_FULL);
        // A new Socket is built from the first socket's JSON, last profile data and schedules. The
        // edits below land on this new object, and the user's socket fields change only in
        // onSuccess.
        Socket socketCopy = new Socket(this.user.getTargetRosettsList()[0].getInJson(), this.user.getTargetRosettsList()[0].index);
        socketCopy.initLastProfileDate(this.user.getTargetRosettsList()[0].getLastDataJsonModel());
        socketCopy.CopySchedule(this.user.getTargetRosettsList()[0].getSchedulesList());
        final JSONObject sendingJSON;

        if(updateOne) {
            socketCopy.climateControlType = climateType;
            socketCopy.climateTemperatureMin = tempMin;
            socketCopy.climateTemperatureMax = tempMax;

            // A timezone of 0 is treated as unset and replaced by the user's timezone.
            if(socketCopy.timezone == 0)
                socketCopy.timezone = this.user.timezone;

            // A single socket sends its whole profile model with the new climate fields.
            sendingJSON = socketCopy.getLastDataJsonModel();
        }
        else{
            // The batch body holds every target socket_id, the user's timezone and one
            // climate_control object shared by all of them.
            JSONArray jsonIds = new JSONArray();
            for(int i = 0; i < this.user.getTargetRosettsList().length; i++)
                jsonIds.put(this.user.getTargetRosettsList()[i].socket_id);

            sendingJSON = new JSONObject();
            try {
                sendingJSON.put("socket_ids", jsonIds);
                sendingJSON.put("timezone", this.user.timezone);
                JSONObject jsonClimate = new JSONObject();
                jsonClimate.put("climate_control_type", climateType);
                jsonClimate.put("temperature_min", tempMin);
                jsonClimate.put("temperature_max", tempMax);
                sendingJSON.put("climate_control", jsonClimate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            sendingJSON.put("conflicts_schedule", "KEEP");    // всегда
            // Delete sends DROP. A single socket always sends REPLACE. A batch sends REPLACE only
            // when conflict is true, so its first attempt carries no flag; a server conflict
            // answer then opens the panel, and Replace resends with conflict true.
            if(delete)
                sendingJSON.put("conflicts_climate_control", "DROP");
            else if(conflict || updateOne)
                sendingJSON.put("conflicts_climate_control", "REPLACE"); // замена
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CLog.e("sendingJSON", "sendingJSON " + sendingJSON);

        String url;
        // A single socket uses its own profile path; a batch uses the shared sockets profile path.
        if(updateOne)
            url = this.netClient.BASE_URL + "/" + this.user.appKey + "/sockets/" + this.user.getTargetRosettsList()[0].socket_id + "/profile";
        else
            url = this.netClient.BASE_URL + "/" + this.user.appKey + "/sockets/profile";

        // Final copies that the response callback can read.
        final String climate = climateType;
        final int temperatureMin = tempMin;
        final int temperatureMax = tempMax;

        // The request is asynchronous; the handlers below run when the server answers.
        this.netClient.put(this, url, sendingJSON.toString(),
                new CustomResponseHandler(this) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Only the single-socket case writes the new values into the user's socket
                        // object; a batch leaves local sockets unchanged and reports
                        // CODE_UPDATE_FULL.
                        if(updateOne){
                            ActivitySetTemperature.this.user.getTargetRosettsList()[0].climateControlType = climate;
                            ActivitySetTemperature.this.user.getTargetRosettsList()[0].climateTemperatureMax = temperatureMax;
                            ActivitySetTemperature.this.user.getTargetRosettsList()[0].climateTemperatureMin = temperatureMin;
                        }

                        // The result code tells the calling screen whether one socket's
                        // temperature or the full data changed.
                        ActivitySetTemperature.this.setResult(updateCode);
                        ActivitySetTemperature.this.finish();
                    }

                    @Override
                    public void onCustomFailure(JSONObject json, int statusCode) {
                        // A failure without a JSON body always shows the generic error.
                        if(json == null)
                            Toast.makeText(ActivitySetTemperature.this, R.string.error_occured, Toast.LENGTH_LONG).show();
                        else{
                            try {
                                // A body without an integer error_code throws and falls through to
                                // the generic error toast.
                                int errorCode = json.getInt("error_code");
                                // Конфликт ли это?
                                if (errorCode == NetClient.CODE_CONFLICT)
                                    ActivitySetTemperature.this.conflictSolverLayout.setVisibility(View.VISIBLE);
                                else
                                    Toast.makeText(ActivitySetTemperature.this, R.string.error_occured, Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                Toast.makeText(ActivitySetTemperature.this, R.string.error_occured, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
    }

    // Перемещение ползунка
    private void SwitcherClick(){
        Log.w("SwitcherClick", "Start");
        // Each call flips the mode. Cooling gives white cold text and a right-aligned thumb;
        // heating gives white hot text and a left-aligned thumb.
        this.setCold = !this.setCold;
        if(this.setCold){   // Холод
            setColdText.setTextColor(Color.parseColor("#FFFFFF"));
            setHotText.setTextColor(Color.parseColor("#8DCEFB"));

            // Fresh layout params replace the thumb's existing ones, leaving only these rules.
            RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpr.addRule(RelativeLayout.CENTER_VERTICAL);
            lpr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            switcherThumb.setLayoutParams(lpr);
        }
        else{               // Жарко
            setColdText.setTextColor(Color.parseColor("#8DCEFB"));
            setHotText.setTextColor(Color.parseColor("#FFFFFF"));

            RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpl.addRule(RelativeLayout.CENTER_VERTICAL);
            lpl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            switcherThumb.setLayoutParams(lpl);
        }
        Log.w("SwitcherClick", "Stop");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ast_switcher_layout:
                // The label is checked before the toggle, so any mode change first turns Delete
                // into Save.
                CheckButtonState();
                SwitcherClick();
                break;
            case R.id.ast_btn_close:
                this.finish();
                break;
            case R.id.ast_btn_save:
                // A plain save carries no conflict flag; only Replace in the conflict panel
                // resends with conflict true.
                this.SaveTemperature(false);
                break;
            case R.id.vcs_cancel:
                this.conflictSolverLayout.setVisibility(View.GONE);
                break;
            case R.id.vcs_replace:
                this.SaveTemperature(true);
                break;
            default:
        }
    }
}
