/*
 * Shows and edits settings for the user's target sockets: schedules, a temperature range and a
 * countdown timer. Rows are drawn only when exactly one socket is targeted. Schedule and
 * temperature rows come from the socket data already held by CurrentUser. The timer is fetched
 * from the server and then counted down locally by a java.util.Timer that posts each tick to the
 * UI thread. Every row and add button opens an editor activity with request code 0.
 * onActivityResult then uses the result code to rebuild just the matching section, or to pop this
 * fragment and reload the profile. timerTick is shared by setTimers, Tick, setTimerTick and
 * onDestroyView.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Schedule;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.schedule.ActivitySchedule;
import ru.dalvito.smartsocket2.ui.settings.ActivitySetTemperature;
import ru.dalvito.smartsocket2.ui.settings.ActivitySetTimer;

public class FragmentAllSettings extends Fragment implements View.OnClickListener {
	public static final String CONFLICT_APPEND = "APPEND";
	public static final String CONFLICT_REPLACE = "REPLACE";
	public static final String CONFLICT_KEEP = "KEEP";
	public static final String CONFLICT_DROP = "DROP";
	
	private LinearLayout scheduleContentLayout, temperatureContentLayout, timerContentLayout;
	private CurrentUser user;
	/**
	 * The two lists are parallel. The API day code at index i in daysOfWeekValues ("Mon" to "Sun")
	 * maps to the localized name at the same index in daysOfWeekList.
	 */
	private List<String> daysOfWeekList = new ArrayList<String>(); 
	private List<String> daysOfWeekValues = new ArrayList<String>(); 
	
	private RelativeLayout addTemperature, addTimer;
	private LayoutInflater inflater;
	private NetClient netClient;
	
	/**
	 * The running countdown, or null when no countdown is active.
	 */
	private Timer timerTick = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_all_settings, null);
		
		this.inflater = inflater;
		user = ((CustomApplication)getActivity().getApplication()).getCurrentUser();
		
		// DataManager must be initialized before its netClient is read on the next line.
		DataManager.Init(getActivity());
		netClient = DataManager.Get().netClient;
		
		// Both lists are fields, so they are cleared first; otherwise recreating the view would
		// append a second set of seven days.
		daysOfWeekList.clear();
		daysOfWeekValues.clear();
		daysOfWeekValues.add("Mon");
		daysOfWeekValues.add("Tue");
		daysOfWeekValues.add("Wed");
		daysOfWeekValues.add("Thu");
		daysOfWeekValues.add("Fri");
		daysOfWeekValues.add("Sat");
		daysOfWeekValues.add("Sun");
		
		daysOfWeekList.add(getString(R.string.s_monday));
		daysOfWeekList.add(getString(R.string.s_tuesday));
		daysOfWeekList.add(getString(R.string.s_wednesday));
		daysOfWeekList.add(getString(R.string.s_thursday));
		daysOfWeekList.add(getString(R.string.s_friday));
		daysOfWeekList.add(getString(R.string.s_saturday));
		daysOfWeekList.add(getString(R.string.s_sunday));
		
		addTemperature = (RelativeLayout) root.findViewById(R.id.fas_add_temperature_layout);
		addTemperature.setOnClickListener(this);
		addTimer = (RelativeLayout) root.findViewById(R.id.fas_add_timer_layout);
		addTimer.setOnClickListener(this);
		root.findViewById(R.id.fas_back_btn).setOnClickListener(this);
		root.findViewById(R.id.fas_add_schedule_layout).setOnClickListener(this);
		
		temperatureContentLayout = (LinearLayout) root.findViewById(R.id.fas_temperatures_content);
		scheduleContentLayout = (LinearLayout) root.findViewById(R.id.fas_schedules_content);
		timerContentLayout = (LinearLayout) root.findViewById(R.id.fas_timers_content);
		timerContentLayout.setOnClickListener(this);
		
		setTemperatureValue();
		setSchedules();
		
		// The timer is fetched only for a single target socket, the same condition under which
		// setTimers draws anything.
		if(user.getTargetRosettsList().length == 1){
			getRosettTimer();
		}
		
		// Swallows clicks so they don't reach views underneath the action bar
		root.findViewById(R.id.fas_actionbar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});
		
		return root;
	}
	
	private void getRosettTimer(){
		// For example, the URL becomes BASE_URL + "/" + appKey + "/sockets/" + socket_id +
		// "/timers" for the only target socket.
		final String url = netClient.BASE_URL+"/"+user.appKey+"/sockets/"+user.getTargetRosettsList()[0].socket_id+"/timers";
		netClient.get(url, null, new CustomResponseHandler(null){
			@Override
			public void onSuccess(int statusCode, Header[] headers,	JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				
				// -1 means "no running timer". Only the first element of the response array is
				// read.
				int secondsLeft = -1;
				String relayState = "";
				if(response.length() > 0){
					try {
						JSONObject jsonTimer = response.getJSONObject(0);
						secondsLeft = jsonTimer.optInt("seconds_left", -1);
						relayState = jsonTimer.optString("default_relay_state", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// A reply with no timer, or with zero or negative seconds, changes neither the
				// socket nor the timer row.
				if(secondsLeft > 0){
					Socket socket = user.getTargetRosettsList()[0];
					socket.secondsLeft = secondsLeft;
					socket.timerRelayState = relayState;
					// A reply that comes after the screen was left only updates the socket.
					if(getView() != null) setTimers();
				}
			}

			// Failures are ignored, so the timer section keeps whatever was drawn before.
			@Override
			public void onCustomFailure(JSONObject json, int statusCode) {
			}
		});
	}
	
	
	private void setSchedules(){
		// The section is always rebuilt from scratch, so calling this again after an edit does not
		// duplicate rows.
		scheduleContentLayout.removeAllViews();
		user.checkRosettsSchedulesNumber();
		if(user.getTargetRosettsList().length == 1){
			Socket socket = user.getTargetRosettsList()[0];
			List<Schedule> schedulesList = socket.getSchedulesList();
			
			for(int i=0;i<schedulesList.size();i++){
				final Schedule s = schedulesList.get(i);
				View scheduleLayout = inflater.inflate(R.layout.view_row_schedule, null);
				scheduleLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ActivitySchedule.class);
						intent.putExtra("PASSED_SCHEDULE", s);
						// Every editor is started with request code 0; onActivityResult tells them
						// apart by result code only.
						startActivityForResult(intent, 0);	
					}
				});
				
				TextView numberText = (TextView) scheduleLayout.findViewById(R.id.vrs_schedule_number);
				TextView daysText = (TextView) scheduleLayout.findViewById(R.id.vrs_schedule_day);
				TextView timeText = (TextView) scheduleLayout.findViewById(R.id.vrs_schedule_time);
				TextView dateText = (TextView) scheduleLayout.findViewById(R.id.vrs_schedule_date);

				// Schedule numbers are zero-based, so the first schedule is shown as 1.
				numberText.setText(String.valueOf(s.number + 1));
				if(s.getDaysDiapason().size() > 0){
					if(s.getDaysDiapason().size() == 1){
						// Each day code must be one of the seven values. For example, "Wed" has
						// index 2 and maps to the s_wednesday string.
						String day = daysOfWeekList.get(daysOfWeekValues.indexOf( s.getDaysDiapason().get(0) ));
						daysText.setText(day);
						
					} else {
						// Joins the localized names with ", " and no trailing separator. For
						// example, codes Mon and Fri give "<Monday>, <Friday>".
						String sdays = "";
						int size = s.getDaysDiapason().size();
						for(int j=0;j<size;j++){
							String sday = daysOfWeekList.get(daysOfWeekValues.indexOf( s.getDaysDiapason().get(j) ));
							if(j < size-1){
								sdays+=sday+", ";
							} else {
								sdays+=sday;
							}
						}
						daysText.setText(sdays);
					}
				} else {
					daysText.setVisibility(View.GONE);
				}
				
				// The end time is shown only when there is a start time. For example, a start of
				// "08:00" and an end of "09:30" gives "08:00 - 09:30".
				if(s.getTimeRange()[0] != null){
					String time = s.getTimeRange()[0];
					if(s.getTimeRange()[1] != null){
						time = time + " - "+s.getTimeRange()[1];
					}
					timeText.setText(time);
				} else {
					timeText.setVisibility(View.GONE);
				}
				
				// -1 marks "no date". The stored values are seconds since the epoch, so they are
				// multiplied by 1000L and the product stays a long.
				if(s.getDateRange()[0] != -1L){
					Calendar c = Calendar.getInstance();
					long milisOn = s.getDateRange()[0]*1000L;
					c.setTimeInMillis(milisOn);
					int dayOn = c.get(Calendar.DAY_OF_MONTH);
					String monthOn = String.valueOf(c.get(Calendar.MONTH)+1);
					if(monthOn.length() == 1){
						monthOn = "0"+monthOn;
					}
					int yearOn = c.get(Calendar.YEAR);
					
					// The month is zero-padded but the day is not. For example, day 5 of month 3
					// prints as "5.03." followed by the year.
					String date = dayOn+"."+monthOn+"."+yearOn;
					
					if(s.getDateRange()[1] != -1L){
						long milisOff = s.getDateRange()[1]*1000L;
						c.setTimeInMillis(milisOff);
						int dayOff = c.get(Calendar.DAY_OF_MONTH);
						String monthOff = String.valueOf(c.get(Calendar.MONTH)+1);
						if(monthOff.length() == 1){
							monthOff = "0"+monthOff;
						}
						int yearOff = c.get(Calendar.YEAR);						
						date = date+" - "+dayOff+"."+monthOff+"."+yearOff;
					}
					
					dateText.setText(date);
				} else {
					dateText.setVisibility(View.GONE);
				}
				
				scheduleContentLayout.addView(scheduleLayout);
			}
			
		}
	}
	
	private void setTemperatureValue(){
		temperatureContentLayout.removeAllViews();
		if(user.getTargetRosettsList().length == 1){
			final Socket socket = user.getTargetRosettsList()[0];
			// An empty type or a -100 minimum or maximum means no climate control is set, so only
			// the add button is shown.
			if(socket.climateControlType.equals("") || socket.climateTemperatureMin == -100 || socket.climateTemperatureMax == -100){
				addTemperature.setVisibility(View.VISIBLE);
			} else {
				View temperatureLayout = inflater.inflate(R.layout.view_row_temperature, null);
				temperatureLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentTemperature = new Intent(getActivity(), ActivitySetTemperature.class);
						startActivityForResult(intentTemperature, 0);						
					}
				});
				
				TextView temperatureText = (TextView) temperatureLayout.findViewById(R.id.vrt_temperature);
				String temperatureS = "";
				
				if(socket.climateControlType.equalsIgnoreCase("cooling")){
					temperatureS = getString(R.string.set_cold);
				} else {
					temperatureS = getString(R.string.set_hot);
				}
				
				// Cooling lists the maximum first and heating lists the minimum first. For
				// example, heating with min 18 and max 22 reads "<hot> <from> 18°C <until> 22°C".
				if(socket.climateControlType.equalsIgnoreCase("cooling")){
					temperatureS+=" "+getString(R.string.temperature_from)+" "+socket.climateTemperatureMax+"°C "+getString(R.string.temperature_until)+" "+socket.climateTemperatureMin+"°C";
				} else {
					temperatureS+=" "+getString(R.string.temperature_from)+" "+socket.climateTemperatureMin+"°C "+getString(R.string.temperature_until)+" "+socket.climateTemperatureMax+"°C";
				}
				
				temperatureText.setText(temperatureS);
				temperatureContentLayout.addView(temperatureLayout);
				addTemperature.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Stops the ticker so it no longer fires once this fragment's view is gone.
		if(timerTick != null){
			timerTick.cancel();
			timerTick = null;
		}
		super.onDestroyView();
	}
	
	private void setTimers(){
		timerContentLayout.removeAllViews();
		if(user.getTargetRosettsList().length == 1){
			Socket socket = user.getTargetRosettsList()[0];
			// Cancels any earlier ticker so only one counts down, or none once the timer is gone;
			// otherwise secondsLeft would drop faster than once per second.
			if(timerTick != null){
				timerTick.cancel();
				timerTick = null;
			}
			// hasTimer, not secondsLeft, decides whether a row is drawn.
			if(socket.hasTimer){
				View timerLayout = inflater.inflate(R.layout.view_row_timer, null);
				timerLayout.setOnClickListener(this);
				// Giving the row the row_timer id makes onClick treat a tap on it like the
				// add-timer button.
				timerLayout.setId(R.id.row_timer);
				
				TextView timerText = (TextView) timerLayout.findViewById(R.id.vrtr_temperature);
				
				// The schedule delay is 0, so the first tick runs at once and the shown time
				// starts one second below secondsLeft.
				Tick(socket, timerText);
				
				timerContentLayout.addView(timerLayout);
				addTimer.setVisibility(View.GONE);
			} else {
				addTimer.setVisibility(View.VISIBLE);
			}
		}
	}

	// Counts the socket timer down once per second on the UI thread
	private void Tick(final Socket socket, final TextView timerText) {
		timerTick = new Timer();
		timerTick.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// A tick that fires or is queued as the screen closes finds no activity, or a
				// detached fragment, and draws nothing.
				FragmentActivity activity = getActivity();
				if(activity == null)
					return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(timerText != null && socket != null && isAdded()){
							// The decrement changes the shared Socket object, so the remaining
							// time persists there beyond this view.
							socket.secondsLeft--;
							setTimerTick(socket, timerText);
						}
					}
				});
			}
		}, 0L, 1000L);
	}

	private void setTimerTick(Socket socket, TextView timerText){
		String text;
		
		// A relay state of "CLOSED", in any case, uses the timer_to_off text; every other value
		// uses timer_to_on.
		if(socket.timerRelayState.equalsIgnoreCase("CLOSED")){
			text = getString(R.string.timer_to_off);
     	} else {
     		text = getString(R.string.timer_to_on);
     	}
		
      	// Worked example: 3725 seconds gives allMinutes 62, minutes 62 % 60 = 2, hours (62 - 2) /
      	// 60 = 1 and secs 3725 - 3600 - 120 = 5, shown as 1 h 2 min 5 s.
      	int allMinutes = (int) (socket.secondsLeft/60.00);
      	int minutes = allMinutes%60;
      	int hours = (int) ((allMinutes-minutes)/60.00);
      	int secs = socket.secondsLeft - hours*60*60 - minutes*60; 
		// At zero the text is not updated, so the last shown value stays. Nulling timerTick makes
		// UpdateByTimer run only once per countdown.
		if(hours == 0 && minutes == 0 && secs == 0){
			if(timerTick != null){
				timerTick.cancel();
				timerTick = null;
				((ActivityMain)getActivity()).UpdateByTimer();
			}
			
		} else {
			text+=" "+hours+" "+getString(R.string.timer_hours)+" "+minutes+" "+getString(R.string.timer_minutes)+" "+secs+" "+getString(R.string.timer_seconds);
			timerText.setText(text);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each return refreshes the main adapter and the schedule count, whatever the result code
		// is, before one section is chosen.
		super.onActivityResult(requestCode, resultCode, data);
		((ActivityMain)getActivity()).UpdateAdapter();
		user.checkRosettsSchedulesNumber();
		
		if(resultCode == CODE_UPDATE_TIMER){
			setTimers();
		} else if (resultCode == CODE_UPDATE_TEMPERATURE){
			setTemperatureValue();
		} else if(resultCode == CODE_UPDATE_SCHEDULE){
			setSchedules();
		} else if(resultCode == CODE_UPDATE_FULL){
			// A full update leaves this screen and reloads the profile instead of redrawing a
			// single section.
			getActivity().getSupportFragmentManager().popBackStack();
			((ActivityMain)getActivity()).UpdateProfile(false);
		}
	}
	
	/**
	 * Result codes matched in onActivityResult; each one selects which section is rebuilt.
	 */
	public static final int CODE_UPDATE_TIMER = 1336;
	public static final int CODE_UPDATE_TEMPERATURE = 1337;
	public static final int CODE_UPDATE_SCHEDULE = 1338;
	public static final int CODE_UPDATE_FULL = 1339;
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fas_back_btn:
				// Going back pops this fragment and asks ActivityMain to check for updates.
				getActivity().getSupportFragmentManager().popBackStack();
				((ActivityMain)getActivity()).CheckUpdate(true);
				break;
				
			case R.id.fas_add_schedule_layout:
				if(!Utils.getInstance().isInternetEnable(getActivity())){
					Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
				} else {
					Intent intentSchedule = new Intent(getActivity(), ActivitySchedule.class);
					startActivityForResult(intentSchedule, 0);	
				}
				break;
				
			 case R.id.fas_add_temperature_layout:
				if(!Utils.getInstance().isInternetEnable(getActivity())){
					Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
				} else {
					Socket[] selectedList = user.getTargetRosettsList();
					// Every selected socket must have a temperature sensor connected. The first
					// socket without one shows a toast and stops. An empty selection does nothing.
					if(selectedList.length != 0){
						for(Socket r:selectedList){
							if(!r.is_temperature_sensor_connected){
								Toast.makeText(getActivity(), R.string.all_settings_no_temperature, Toast.LENGTH_LONG).show();
								return;
							}
						}
						
						Intent intentTemperature = new Intent(getActivity(), ActivitySetTemperature.class);
						startActivityForResult(intentTemperature, 0);
					}
				}
				break;
			 
			 case R.id.fas_add_timer_layout:
			 case R.id.row_timer:				 
				 if(!Utils.getInstance().isInternetEnable(getActivity())){
						Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
				 } else {
					 Socket[] selectedList = user.getTargetRosettsList();
					 // If any selected socket has a schedule or climate control, a confirmation
					 // dialog is shown first; otherwise the timer editor opens directly.
					 for(Socket s:selectedList){
						 if(s.hasSchedule() || s.hasClimatControle()){
							 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							 builder.setMessage(getString(R.string.timer_popup_text)).setPositiveButton(getString(R.string.timer_positive), dialogClickListener).setNegativeButton(getString(R.string.timer_negative), dialogClickListener)
							 .show();
							 return;
						 }
					 }
					 
					 Intent intentTimer = new Intent(getActivity(), ActivitySetTimer.class);
						startActivityForResult(intentTimer, 0);
				 }
				 break;
			
			default:
				break;
		}
	}
	
	/**
	 * Only the positive button opens the timer editor; the negative button just dismisses the
	 * dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	Intent intentTimer = new Intent(getActivity(), ActivitySetTimer.class);
				startActivityForResult(intentTimer, 0);
	            break;

	        default:
	            break;
	        }
	    }
	};
}
