/*
 * Singleton that builds the app's JSON requests to the server, sends them through NetClient with
 * CustomResponseHandler callbacks, and writes the results into shared app state. Covered calls are
 * login, confirmation code resend, logout, push registration, last-read marker, notification list
 * and per-transport notification settings, phone update and socket profile reset. Results go to
 * CustomApplication's current user, the NotificationRules singleton, the PushNotifications counter
 * and the launcher badge. Screens learn of results through named onCall events or the OnUpdate
 * listener. Init(context) must run before the first Get(), because instance field initializers
 * read the static context, and most handlers cast that context to Activity.
 */
package ru.dalvito.smartsocket2.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.customs.CLog;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.data.NotificationSetting;
import ru.dalvito.smartsocket2.data.PushNotifications;
import ru.dalvito.smartsocket2.data.RosettInner.NotificationsListResult;
import ru.dalvito.smartsocket2.listeners.OnCallMethodListener;
import ru.dalvito.smartsocket2.listeners.OnUpdate;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.auth.ActivityStartScreen;

/**
 * Also implements OnCallMethodListener itself, so its own onCall is the single exit point that
 * request handlers use to report results to the registered screen listener.
 */
public class DataManager implements OnCallMethodListener {
  
	/**
	 * Created on the first Get() call and then reused; the private constructor leaves Get() as the
	 * only way to obtain it.
	 */
	private static DataManager instance;

	/**
	 * Set by Init and used for toasts, string resources and preferences. Handlers that pass it to
	 * CustomResponseHandler or call finish() cast it to Activity or ActivityMain, so it must be
	 * that kind of context when those calls run.
	 */
	public static Context context;
	
	public static CustomApplication cApplication; 

	/**
	 * Runs when the instance is constructed and reads the static context at that moment, so Init
	 * must be called before the first Get().
	 */
	public PushNotifications PushNotifications = new PushNotifications(context);
	
	/**
	 * Filled by Init with every integer from MIN_TEMPERATURE to MAX_TEMPERATURE as strings: "-20",
	 * "-19", … "60", which is 81 entries.
	 */
	public static List<String> temperatures;

	public static final int MAX_TEMPERATURE = 60;
	public static final int MIN_TEMPERATURE = -20;
    
    /**
     * Only stored and returned through getReopen/setReopen; nothing in this class reads it
     * otherwise.
     */
    private boolean reopen = true;
	/**
	 * Receives the event names passed to onCall; only one listener is held at a time.
	 */
	private OnCallMethodListener mOnEventListener;

	/**
	 * Notified by the private OnUpdate() after notification settings are loaded.
	 */
	private OnUpdate listener;

		/**
		 * Replaces any previous listener; passing null stops event delivery without errors,
		 * because onCall checks for null.
		 */
		public void setOnEventListener(OnCallMethodListener listener) {
			mOnEventListener = listener;
		}

		@Override
		public void onCall(String methodName, Object[] args) {
			if (mOnEventListener != null) {
				mOnEventListener.onCall(methodName, args);
			}
		}
	
	
	/**
	 * Resets the local notification state on logout: it clears the rules, sets the in-app counter
	 * to zero and sets the launcher badge to zero.
	 */
	public void ClearAllData() {
		NotificationRules.getInstance().Clear();
		DataManager.Get().PushNotifications.setNewNotificationCount(0);

		ShortcutBadger.with(context).count(0);
	}
	
	public static DataManager Get() {
		// Lazily creates the instance. Its field initializers need the static context, so calling
		// this before Init fails during construction.
		instance = (instance == null) ? new DataManager() : instance;
		return instance;
	}

	/**
	 * Stores the context and derives the application object from it. It also rebuilds the
	 * temperature list from scratch, so calling it again replaces the list instead of appending.
	 */
	public static void Init(Context context) {
		DataManager.context = context;
		cApplication = (CustomApplication) DataManager.context.getApplicationContext();

		temperatures = new ArrayList<>();

		// Both ends are inclusive, so MIN_TEMPERATURE and MAX_TEMPERATURE are both offered.
		for (int i = MIN_TEMPERATURE; i <= MAX_TEMPERATURE; i++) {
			temperatures.add(String.valueOf(i));
		}
	}

	private DataManager() {

	}
	
	//--------------------------------------------------
	// Network
	//--------------------------------------------------
	public NetClient netClient = new NetClient();

	
	/**
	 * Returns silently if Init has not run. Otherwise it posts credentials plus device and app
	 * details. On success it installs the new current user, reports "loginSuccess" and then
	 * refreshes the unread count; on failure it reports "error".
	 */
	public void Login(final String Login, final String Password)
	{
		if (context == null || cApplication == null) 
		{ 
			return; 
		}

		// These defaults are what gets sent if the package lookup below throws
		// NameNotFoundException.
		String versionName = "";
		int versionCode = 3;
		// There is no separator after the prefix, so for example a release string of 9 yields
		// "Android9".
		String androidVersion = "Android" + Build.VERSION.RELEASE; // "Android X.X.X"
				
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;	

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		JSONObject jsonQuery = new JSONObject();
		try {
			jsonQuery.put("login", Login);
			jsonQuery.put("password", Password);
			jsonQuery.put("user_timezone", Utils.getInstance().getTimezoneSec());
			String device_id = Utils.getInstance().getDeviceId(context);
			// A null or empty id is sent as the literal string "null", not as JSON null, so the
			// key is always present in the body.
			if (device_id == null || device_id.equals(""))
				jsonQuery.put("device_id", "null");
			else 
				jsonQuery.put("device_id", device_id);
			
			String imei = Utils.getInstance().getIMEI(context);

			// Same rule as the device id: a missing IMEI becomes the string "null".
			if (imei == null || imei.equals(""))
				jsonQuery.put("device_imei", "null");
			else 
				jsonQuery.put("device_imei", imei);
			
			jsonQuery.put("app_name", context.getString(R.string.app_name));
			jsonQuery.put("app_version_name", versionName);
			jsonQuery.put("app_version_code", versionCode);
			jsonQuery.put("app_os_platform", androidVersion);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A JSONException while building the body is only printed, so the request still goes out
		// with whatever keys were added before the failure.
		netClient.postJSON(context, netClient.BASE_URL + netClient.URL_LOGIN, jsonQuery.toString(),

		  					new CustomResponseHandler(((Activity)context))
		                    {
		                        @Override
		                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
		                        {
		                           super.onSuccess(statusCode, headers, response);
		                           
		                           // The user must be set before the onCall and the list refresh
		                           // below, because the refresh returns early when
		                           // getCurrentUser() is null and needs its appKey.
		                           cApplication.setCurrentUser(new CurrentUser(response));
		                           
		                           onCall("loginSuccess", new Object[]{Login, Password});
		                           
		                           LoadNotoficationListAndUpdateNewNotificationsCountOnIcons();
		                        }

		                        @Override
		                        public void onCustomFailure(JSONObject errResponse, int statusCode) 
		                        {

		                        	onCall("error", new Object[]{errResponse, statusCode});
		                        }
		                    });
	}

	/**
	 * Asks the server to resend a confirmation code to the current user's temporary phone and
	 * stores the returned code on the user. It requires a current user; errors show a generic
	 * toast and nothing is reported through onCall.
	 */
	public void SendCodeAgain() 
	{
		String phone = cApplication.getCurrentUser().getTemporaryPhone();
		JSONObject jsonQuery = new JSONObject();
		try {
			jsonQuery.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		netClient.postJSON(context, netClient.BASE_URL + netClient.URL_CONFIRM_PHONE, jsonQuery.toString(),
				new CustomResponseHandler(((Activity) context)) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// optInt yields -1 both when "code" is missing and when it is not numeric,
						// so either case is treated as an error and the stored code is left
						// unchanged.
						int code = response.optInt("code", -1);
						if (code == -1) {

							Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
						} else {
							cApplication.getCurrentUser().setConfirmationCode(code);
						}
					}

					@Override
					public void onCustomFailure(JSONObject errResponse, int statusCode) {
						Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Posts the logout for the current appKey. On success it clears local notification state,
	 * resets the user, opens the start screen and finishes the current screen, which must be an
	 * ActivityMain for the cast to succeed.
	 */
	public void Logout() 
	{
		String URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + netClient.QUERY_LOGOUT;
		
		netClient.post(URL, null, new CustomResponseHandler(((Activity) context)) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						ClearAllData();
						((CustomApplication)context.getApplicationContext()).ResetCurrentUser();
						context.startActivity(new Intent(context, ActivityStartScreen.class));
						((ActivityMain) context).finish();
					}

					@Override
					public void onCustomFailure(JSONObject errResponse, int statusCode) {
						//      <<------ Ждем 200--->>

						if (statusCode == HttpURLConnection.HTTP_OK) 
						{
							((CustomApplication)context.getApplicationContext()).ResetCurrentUser();
							ClearAllData();
							context.startActivity(new Intent(context, ActivityStartScreen.class));
							((ActivityMain) context).finish();
						} else {
							Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
						}
					}
		});
	}

	public boolean getReopen() {
		return reopen;
	}
	
	public void setReopen(boolean value) {
		reopen = value;
	}
	
	/**
	 * Registers the saved push registration id with the server. Failures are ignored, and the null
	 * activity means no screen is attached to the handler.
	 */
	public void RegisterPushes()
	{
		String deviceId = Utils.getInstance().getSavedDeviceId(context);

        JSONObject resDeviceId = new JSONObject();
		try {
			// With Android's org.json, putting a null value removes the key, so a missing saved id
			// results in an empty JSON object body.
			resDeviceId.put("registration_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        String path = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + netClient.QUERY_PUSHES_REGISTER;
        netClient.postJSON(context, path, resDeviceId.toString(), new CustomResponseHandler(null) {

			@Override
			public void onCustomFailure(JSONObject errResponse, int statusCode) {

			}
		});
	}
	
	/**
	 * Tells the server the highest notification id the user has read. The list is sorted in place,
	 * which reorders the caller's list, and its last element is used; for example [7, 3, 12]
	 * becomes [3, 7, 12] and 12 is sent. An empty list throws IndexOutOfBoundsException before any
	 * request.
	 */
	public void SendLastReadNotification(ArrayList<Integer> listIds)
	{	
		Collections.sort(listIds);

		String URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + netClient.QUERY_LAST_READ_NOTIFICATION + String.valueOf(listIds.get(listIds.size() - 1));
		netClient.post(URL, null, new CustomResponseHandler(null){

			@Override
			public void onCustomFailure(JSONObject errResponse,
					int statusCode) {
				
			}
				
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
		    {
		       super.onSuccess(statusCode, headers, response);
		       Log.w("Log_result_last", "onSuccess()");
		       // Only the in-app counter is reset here; the launcher badge is left as it was.
		       DataManager.Get().PushNotifications.setNewNotificationCount(0);
		    }
		});
	}
	

	/**
	 * Fetches the notification list for the current user. It sets both the in-app unread counter
	 * and the launcher badge to the size of events_new. With no current user it logs and does
	 * nothing.
	 */
	public void LoadNotoficationListAndUpdateNewNotificationsCountOnIcons()
	{
		Log.w("Log_result", "LoadNotoficationListAndUpdateNewNotificationsCountOnIcons");
		if (cApplication.getCurrentUser() == null)
		{
			Log.w("Log_result", "cApplication.getCurrentUser() == null");
			return;
		}
		String URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + netClient.QUERY_NOTIFICATION_LIST;
	  	netClient.get(URL, null, new CustomResponseHandler(null){
			@Override
			public void onCustomFailure(JSONObject errResponse,
					int statusCode) {
				Log.w("Log_result", "onCustomFailure");
			}
			@Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
		    {
		       super.onSuccess(statusCode, headers, response);
		       Log.w("Log_result", "onSuccess");
		       
		       
		       // Gson maps the response onto NotificationsListResult; only its events_new list is
		       // used here.
		       NotificationsListResult notifList = new Gson().fromJson(response.toString(), NotificationsListResult.class);
		       // If the response has no events_new list, the counter and badge keep their previous
		       // values.
		       if (notifList != null && notifList.events_new != null)
		       {
		    	   int countOfNewNotification = notifList.events_new.size();
		    	   DataManager.Get().PushNotifications.setNewNotificationCount(countOfNewNotification);
		           setCountOfNewNotificationOnApplicationIcon(countOfNewNotification);
		       }
		    }
	  	});
	}
	
	/**
	 * Clamps the badge to 99: for example, 150 shows 99 and 5 shows 5. A zero or negative count
	 * removes the badge instead of showing 0.
	 */
	private void setCountOfNewNotificationOnApplicationIcon(int countOfNewNotification)
	{
		if (countOfNewNotification > 0)
		{
			if (countOfNewNotification > 99)
			{
				countOfNewNotification = 99;
			}
			
			ShortcutBadger.with(context).count(countOfNewNotification);
		}
		else
		{
			ShortcutBadger.with(context).remove();
		}
	}
	
	public void saveNotificationRuleJson(String key, String json)
	{
		// The preference file is named after this class, so rule JSON saved here is separate from
		// other preference files. commit() writes synchronously before returning.
		SharedPreferences pref = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, json);
		editor.commit();
	}
	
	public String getNotificationRuleJson(String key)
	{
		SharedPreferences pref = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
		// The default "[]" lets callers parse the result as an empty JSON array when nothing has
		// been saved for the key.
		String json = pref.getString(key, "[]");
		return json;
	}
	
	/**
	 * Loads the server's settings for one transport and merges them into NotificationRules. It
	 * first adds nine default simple rules, then overlays the server entries. It adds aggregate
	 * critical-temperature and low-balance rules, records per-transport flags and notifies the
	 * OnUpdate listener. It returns without a request if there is no user, the type is null or the
	 * type has no matching URL suffix.
	 */
	public void LoadNotificationSettings(final NotificationRules.NotificationTypes type)
	{
		if (cApplication.getCurrentUser() == null || type == null)
		{
			return;
		}
		
		String URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + netClient.QUERY_NOTIFICATION_SETTINGS;

		// Each transport appends its own path suffix to the settings URL and records its name in
		// notifType.
		switch (type) {
		case email:
			URL += netClient.QUERY_NOTIFICATION_EMAIL;
			notifType = "email";
			break;
		case push:
			URL += netClient.QUERY_NOTIFICATION_PUSH;
			notifType = "push";
			break;
		case sms:
			URL += netClient.QUERY_NOTIFICATION_SMS;
			notifType = "sms";
			break;

		default:
			return;
		}

		netClient.get(URL, null, new CustomResponseHandler(null){
				@Override
				public void onCustomFailure(JSONObject errResponse, int statusCode) {
				}
				@Override
			    public void onSuccess(int statusCode, Header[] headers, JSONArray response) 
			    {
			       super.onSuccess(statusCode, headers, response);
			       			       
			       // Stores the raw server array under the enum's name, so
			       // getNotificationRuleJson(type.toString()) later returns this last-loaded copy.
			       saveNotificationRuleJson(type.toString(), response.toString());
			       
			    	// The defaults are added before the server entries, so server data is applied
			    	// to them through UpdateRule rather than added as new rules.
			    	ArrayList<NotificationSetting> arrayNotificationSetting = initNotificationRules(type);
			    	for (NotificationSetting notification : arrayNotificationSetting) 
					{
						NotificationRules.getInstance().AddRule(type, notification);
					}

					boolean criticalEnabled = false;
					boolean lowBalanceEnabled = false;

					// A transport is marked enabled only when the server returns at least one
					// entry; an empty array never sets it back to false here.
					if (response.length() > 0) {
						DataManager.Get().setNotificationTypeEnabled(type, true);
					}
					
					// First pass: critical_temperature entries are handed to
					// AddCriticalTemperature, and every other entry (including low_balance_of_sim)
					// goes to UpdateRule as an enabled simple setting. An entry without event_type
					// throws JSONException and is skipped.
					for (int i = 0; i < response.length(); i++) {
						try {
							JSONObject source = response.getJSONObject(i);
		
							if (source.getString("event_type").equals("critical_temperature")) {
								NotificationRules.getInstance().AddCriticalTemperature(type, source);
								criticalEnabled = true;
							} else {
		
								// The title comes from LocalizationTable, which returns null for
								// an event type that is not among its nine keys.
								NotificationSetting notification = new NotificationSetting(LocalizationTable.get(source.getString("event_type")),
										source.getString("event_type"), source.toString(), true, NotificationSetting.TypeOfNotification.simple);
								
								NotificationRules.getInstance().UpdateRule(type, notification);
							}
		
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Second pass: low_balance_of_sim entries go to AddLowBalance, and every other
					// entry, including critical_temperature ones, is passed to UpdateRule again as
					// a simple setting.
					for (int i = 0; i < response.length(); i++) {
						try {
							JSONObject source = response.getJSONObject(i);
		
							if (source.getString("event_type").equals("low_balance_of_sim")) {
								NotificationRules.getInstance().AddLowBalance(type, source);
								lowBalanceEnabled = true;
							} else {
		
								NotificationSetting notification = new NotificationSetting(LocalizationTable.get(source.getString("event_type")),
										source.getString("event_type"), source.toString(), true, NotificationSetting.TypeOfNotification.simple);
								
								NotificationRules.getInstance().UpdateRule(type, notification);
							}
		
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					DataManager.Get().setCriticalEnabled(type, criticalEnabled);
		
					// Builds one aggregate critical-temperature rule whose enabled state is
					// whatever NotificationRules reports for this transport after the passes
					// above.
					NotificationSetting criticalNotification = new NotificationSetting(context.getString(R.string.notification_setting_critical_temperature),
							"critical", "", NotificationRules.getInstance().isAtLeastOneCriticalEnable(type), NotificationSetting.TypeOfNotification.critical_temperature);
					
					NotificationRules.getInstance().AddRule(type, criticalNotification);
					NotificationRules.getInstance().UpdateRule(type, criticalNotification);
		
					// Builds the matching aggregate rule for low SIM balance, built the same way
					// and using its own enabled check.
					NotificationSetting lowBalanceNotification = new NotificationSetting(context.getString(R.string.notification_setting_low_balance), "low_balance_of_sim", "",
							NotificationRules.getInstance().isAtLeastOneLowBalanceEnable(type), NotificationSetting.TypeOfNotification.critical_balance);
					
					NotificationRules.getInstance().AddRule(type, lowBalanceNotification);
					NotificationRules.getInstance().UpdateRule(type, lowBalanceNotification);
		
					// The critical flag is switched off only when no critical_temperature entry
					// arrived; otherwise the state set by AddCriticalTemperature is kept.
					if (!criticalEnabled) {
						NotificationRules.getInstance().EnableCriticalTemperature(type, criticalEnabled);
					}
		
					if (!lowBalanceEnabled) {
						NotificationRules.getInstance().EnableLowBalance(type, lowBalanceEnabled);
					}
		
					// Runs only after all rules for this transport have been merged, so the
					// listener sees the complete set.
					OnUpdate();
				    }
		  				});
	}
	
	/**
	 * Replaces any previous update listener; null disables notification.
	 */
	public void setListener(OnUpdate listener) 
	{
		this.listener = listener;
	}

	private void OnUpdate() 
	{
		if (listener != null) 
		{
			// Always passes false.
			listener.OnUpdate(false);
		}
	}
	
	/**
	 * Sends the current NotificationRules state for one transport as a JSON array via PUT. On
	 * success it marks the rules as saved through UpdateSavedEnable and shows a confirmation
	 * toast. The array is built before the transport switch, so it is also built for types that
	 * then return without a request.
	 */
	public void SaveNotificationSettings(final NotificationRules.NotificationTypes type, boolean test_mode)
	{		 
		JSONArray jsonArray = NotificationRules.getInstance().getSendingJson(type, test_mode);
		
		CLog.e("sendingJson", "sendingJson " + jsonArray);
		String URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + netClient.QUERY_NOTIFICATION_SETTINGS;

		switch (type) {
		case email:
			URL += netClient.QUERY_NOTIFICATION_EMAIL;
			break;
		case push:
			URL += netClient.QUERY_NOTIFICATION_PUSH;
			break;
		case sms:
			URL += netClient.QUERY_NOTIFICATION_SMS;
			break;

		default:
			return;
		}

		netClient.put(context, URL, jsonArray.toString(), new CustomResponseHandler(((Activity) context)) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
						super.onSuccess(statusCode, headers, response);

						NotificationRules.getInstance().UpdateSavedEnable(type);
						Toast.makeText(context, R.string.update_data, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onCustomFailure(JSONObject errResponse, int statusCode) {
						Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Holds the name of the last transport requested by LoadNotificationSettings.
	 */
	String	notifType = "";
	/**
	 * Maps server event types to localized titles for simple rules. It is filled when the instance
	 * is constructed, so it needs Init's context and keeps the strings of the locale active at
	 * that time.
	 */
	private Hashtable<String, String> LocalizationTable = new Hashtable<String, String>() {{
    	put("device_login",   context.getString(R.string.notification_setting_connected));
        put("ac_power_source_lost",   context.getString(R.string.notification_setting_power_off));
        put("ac_power_source_restore",   context.getString(R.string.notification_setting_power_on));
        put("connection_with_socket_restored",   context.getString(R.string.notification_setting_link_on));
        put("connection_with_socket_lost",   context.getString(R.string.notification_setting_link_off));
        put("socket_turned_on",   context.getString(R.string.notification_setting_on));
        put("socket_turned_off",   context.getString(R.string.notification_setting_off));
        put("temperature_sensor_connected",   context.getString(R.string.notification_setting_temperature_on));
        put("temperature_sensor_disconnected",   context.getString(R.string.notification_setting_temperature_off));
	}};
	
	
	/**
	 * Builds the nine default simple rules for one transport. Each carries a JSON body with its
	 * event_type and the transport name. The list order here is the order in which
	 * LoadNotificationSettings adds them.
	 */
	private ArrayList<NotificationSetting> initNotificationRules(NotificationRules.NotificationTypes transportType) 
	{
		// The enum's name becomes the transport_type value, for example "email".
		String transport = transportType.toString();
		
		// Включено
		JSONObject socketOn = new JSONObject();
		try {
			socketOn.put("event_type", "socket_turned_on");
			// Putting null removes the key in Android's org.json, so these bodies contain only
			// event_type and transport_type.
			socketOn.put("event_settings", null);
			socketOn.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		// Выключено
		JSONObject socketOff = new JSONObject();
		try {
			socketOff.put("event_type", "socket_turned_off");
			socketOff.put("event_settings", null);
			socketOff.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		// This constructor takes no enabled flag, unlike the five-argument one used for server
		// entries.
		NotificationSetting notificationSettingSocketOn = new NotificationSetting(context.getString(R.string.notification_setting_on), // Включено
				"socket_turned_on", socketOn.toString(), NotificationSetting.TypeOfNotification.simple);

		NotificationSetting notificationSettingSocketOff = new NotificationSetting(context.getString(R.string.notification_setting_off), // Выключено
				"socket_turned_off", socketOff.toString(), NotificationSetting.TypeOfNotification.simple);

		
		// Отключение
		JSONObject powerOff = new JSONObject();
		try {
			powerOff.put("event_type", "ac_power_source_lost");
			powerOff.put("event_settings", null);
			powerOff.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		JSONObject powerOn = new JSONObject();
		try {
			powerOn.put("event_type", "ac_power_source_restore");
			powerOn.put("event_settings", null);
			powerOn.put("transport_type", transport);
		} catch (JSONException e1) {

		}
		
		// Включение
		NotificationSetting notificationSettingSocketPowerOn = new NotificationSetting(context.getString(R.string.notification_setting_power_on), // Включение
				"ac_power_source_restore", powerOn.toString(), NotificationSetting.TypeOfNotification.simple);

		// Отключение
		NotificationSetting notificationSettingSocketPowerOff = new NotificationSetting(context.getString(R.string.notification_setting_power_off), // Отключение
				"ac_power_source_lost", powerOff.toString(), NotificationSetting.TypeOfNotification.simple);

		
		// Подключено
		JSONObject deviceOn = new JSONObject();
		try {
			deviceOn.put("event_type", "device_login");
			deviceOn.put("event_settings", null);
			deviceOn.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		NotificationSetting notificationSettingSocketConnected = new NotificationSetting(context.getString(R.string.notification_setting_connected), // Подключено
				"device_login", deviceOn.toString(), NotificationSetting.TypeOfNotification.simple);

		
		// Линии связи
		JSONObject linkOff = new JSONObject();
		try {
			linkOff.put("event_type", "connection_with_socket_lost");
			linkOff.put("event_settings", null);
			linkOff.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		JSONObject linkOn = new JSONObject();
		try {
			linkOn.put("event_type", "connection_with_socket_restored");
			linkOn.put("event_settings", null);
			linkOn.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		// Линия отключена
		NotificationSetting notificationSettingSocketLinkOff = new NotificationSetting(context.getString(R.string.notification_setting_link_off), // Линия отключена
				"connection_with_socket_lost", linkOff.toString(), NotificationSetting.TypeOfNotification.simple);

		// Линия подключена
		NotificationSetting notificationSettingSocketLinkOn = new NotificationSetting(context.getString(R.string.notification_setting_link_on), // Линия восстановлена
				"connection_with_socket_restored", linkOn.toString(), NotificationSetting.TypeOfNotification.simple);
		
		
		// Датчик температуры
		JSONObject tempOn = new JSONObject();
		try {
			tempOn.put("event_type", "temperature_sensor_connected");
			tempOn.put("event_settings", null);
			tempOn.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		JSONObject tempOff = new JSONObject();
		try {
			tempOff.put("event_type", "temperature_sensor_disconnected");
			tempOff.put("event_settings", null);
			tempOff.put("transport_type", transport);
		} catch (JSONException e1) {

		}

		// Датчик подключен
		NotificationSetting notificationTemperatureSensorOn = new NotificationSetting(context.getString(R.string.notification_setting_temperature_on), // Датчик подключен
				"temperature_sensor_connected", tempOn.toString(), NotificationSetting.TypeOfNotification.simple);

		// Датчик не определен
		NotificationSetting notificationTemperatureSensorOff = new NotificationSetting(context.getString(R.string.notification_setting_temperature_off), // Датчик не определён
				"temperature_sensor_disconnected", tempOff.toString(), NotificationSetting.TypeOfNotification.simple);

		
		// The list is filled in an anonymous subclass initializer, so the returned object is a
		// subclass of ArrayList.
		ArrayList<NotificationSetting> arrayNotificationSetting = new ArrayList<NotificationSetting>() 
		{
			{
				add(notificationSettingSocketConnected);
				add(notificationSettingSocketPowerOff);
				add(notificationSettingSocketPowerOn);
				add(notificationSettingSocketLinkOn);
				add(notificationSettingSocketLinkOff);
				add(notificationSettingSocketOn);
				add(notificationSettingSocketOff);
				add(notificationTemperatureSensorOn);
				add(notificationTemperatureSensorOff);
			}
		};

		return arrayNotificationSetting;
	}

	
	/**
	 * Updates the contact phone for the current user. A null phone is ignored silently, and an
	 * empty one shows a toast without a request. The user's local phone changes only after the
	 * server accepts the PUT.
	 */
	public void UpdatePhone(final String phone) 
	{		if (phone == null) { return; }
			else if  (phone.equals("")) 
			{
				Toast.makeText(context, R.string.ar_empty_phone, Toast.LENGTH_LONG).show();
				return;
			}
		
			final CurrentUser user = cApplication.getCurrentUser();
			String URL = netClient.BASE_URL + "/" + user.appKey + netClient.QUERY_USER;
			
			JSONObject jsonQuery = new JSONObject();
			try {
				jsonQuery.put("contact_phone", phone);
				// Timezone and email are resent unchanged so the PUT carries the user's full
				// contact record.
				jsonQuery.put("timezone", user.timezone);
				jsonQuery.put("contact_email", user.contact_email);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			netClient.put(context, URL, jsonQuery.toString(), 
					new CustomResponseHandler( ((Activity) context) ) 
					{
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,	JSONObject response) 
				{
					super.onSuccess(statusCode, headers, response);
					user.setPhone(phone);
					onCall("phoneOk", null);
				}

				@Override
				public void onCustomFailure(JSONObject errResponse, int statusCode) {

					String toastMessage = context.getString(R.string.error_occured);
					// A failure body with status 400 shows the wrong-phone message. A missing or
					// non-numeric status throws, is caught, and leaves the generic message.
					if (errResponse != null)
					{
						try {
							if (errResponse.getInt("status") == HttpURLConnection.HTTP_BAD_REQUEST)
							{
								toastMessage = context.getString(R.string.ar_wrong_phone);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
	

	
	/**
	 * Sends a caller-built JSON query for one transport via PUT and reports
	 * "sendNotificationsSuccess" with the type when the server answers with an array. The path
	 * suffix here is the enum name itself appended to the settings URL.
	 */
	public void SendNotifications(final NotificationRules.NotificationTypes type, final String query) 
	{ 		
		
		String URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + netClient.QUERY_NOTIFICATION_SETTINGS + type.toString();
				
		CLog.i("ChangeEmailRulesEnable", "query:"+query);
		netClient.put(context, URL, query, 
							new CustomResponseHandler( ((Activity) context) )
							{
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONArray response) 
								{
									super.onSuccess(statusCode, headers, response);
									onCall("sendNotificationsSuccess", new Object[]{type});
								}

								@Override
								public void onCustomFailure(JSONObject errResponse, int statusCode) 
								{
									Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
								}
							});
		
	}

	/**
	 * Per-transport enabled flags, all false until LoadNotificationSettings sees entries for a
	 * transport or a caller sets them.
	 */
	private Hashtable<NotificationRules.NotificationTypes, Boolean> TypeEnabledTable = new Hashtable<NotificationRules.NotificationTypes, Boolean>() {
		{
			put(NotificationRules.NotificationTypes.email, false);
			put(NotificationRules.NotificationTypes.push, false);
			put(NotificationRules.NotificationTypes.sms, false);
		}
	};

	public boolean getNotificationTypeEnabled(NotificationRules.NotificationTypes key) {

		// The Boolean is unboxed, so a key missing from the table returns null and throws
		// NullPointerException; the three seeded keys return false until set.
		return TypeEnabledTable.get(key);
	}

	public void setNotificationTypeEnabled(NotificationRules.NotificationTypes key, boolean value) {
		// Hashtable rejects null keys, so a null key throws NullPointerException here.
		TypeEnabledTable.remove(key);

		TypeEnabledTable.put(key, value);
	}

	/**
	 * Per-transport flags that record whether any critical-temperature entry came from the server;
	 * all start as false.
	 */
	private Hashtable<NotificationRules.NotificationTypes, Boolean> CriticalEnabledTable = new Hashtable<NotificationRules.NotificationTypes, Boolean>() {
		{
			put(NotificationRules.NotificationTypes.email, false);
			put(NotificationRules.NotificationTypes.push, false);
			put(NotificationRules.NotificationTypes.sms, false);
		}
	};


	public boolean getCriticalEnabled(NotificationRules.NotificationTypes key) {
		return CriticalEnabledTable.get(key);
	}

	/**
	 * Written by LoadNotificationSettings after each load, so it reflects only the most recent
	 * response for that transport.
	 */
	public void setCriticalEnabled(NotificationRules.NotificationTypes key, boolean value) {
		CriticalEnabledTable.remove(key);

		CriticalEnabledTable.put(key, value);
	}


	/**
	 * Resets the profile of one or more sockets via PUT. It sends their ids, the user's timezone
	 * and DROP for both conflict fields. A null or empty array returns without a request.
	 */
	public void ClearSettings(final Integer[] Ids)
	{
		if (Ids == null || Ids.length==0)
		{
			return;
		}
		JSONArray idsJArr = new JSONArray();
		for (int i =0; i< Ids.length; i++)
		{
			idsJArr.put(Ids[i]);	
		}
		
		JSONObject SendingJSON = new JSONObject();
		
		try {

			SendingJSON.put("socket_ids", idsJArr);
			SendingJSON.put("timezone",  cApplication.getCurrentUser().timezone );
			SendingJSON.put("conflicts_climate_control", "DROP");
			SendingJSON.put("conflicts_schedule", "DROP");
			String URL;

			// With several ids the bulk profile endpoint is used. With one id, the URL takes the
			// socket id from the first entry of the current user's getTargetRosettsList(), not
			// from Ids.
			if (Ids.length>1)
			{// Если розеток много
				SendingJSON.put("socket_ids", idsJArr);
				 URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + "/sockets/profile";

			} else
			{				
				URL = netClient.BASE_URL + "/" + cApplication.getCurrentUser().appKey + "/sockets/" + 
					   cApplication.getCurrentUser().getTargetRosettsList()[0].socket_id + "/profile";
			}
			
			netClient.put(context, URL,  SendingJSON.toString(), 
					new CustomResponseHandler( ((Activity) context) ) 
						{
			                @Override
			                public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
			                {
			                   super.onSuccess(statusCode, headers, response);
			                }

			                @Override
			                public void onCustomFailure(JSONObject errResponse, int statusCode) 
			                {
			                	// The failure body is wrapped in an exception only to print its
			                	// stack trace. A null errResponse throws NullPointerException
			                	// inside the try and is caught the same way.
			                	try {
									throw new Exception(errResponse.toString());
								} catch (Exception e) 
								{
									e.printStackTrace();
								}
			                }
			            });
			
			
		} catch (Exception e) 
		{
		}
		
		
	}
	
	/**
	 * Static, so the flag is shared process-wide rather than per instance; this class only stores
	 * and returns it.
	 */
	private static boolean errorState = false;
	public void setErrorState( boolean value )
	{
		errorState = value;  
	}
	
	public boolean getErrorState( )
	{
		return errorState;  
	}
	
	
}
