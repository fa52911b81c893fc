/*
 * Shows the signed-in user's socket event notifications as two stacked sections, unread and read,
 * built from the server's notification-list response. onCreateView wires the views and two
 * adapters over lists held by DataManager, registers a push listener and starts
 * LoadNotificationList. onResume starts a Timer that calls onUpdate every minute, and a swipe also
 * calls onUpdate. Each successful response is cached in SharedPreferences and parsed into
 * Notification rows, with row adds and Update posted through runOnUiThread. When a request fails
 * while both adapters are empty, the cached JSON is parsed instead. Fetching new events reports
 * their ids through SendLastReadNotification and triggers another fetch.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.Header;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.adapters.NotificationsAdapter;
import ru.dalvito.smartsocket2.customs.MenuFragment;
import ru.dalvito.smartsocket2.data.Notification;
import ru.dalvito.smartsocket2.data.PushNotifications;
import ru.dalvito.smartsocket2.data.RosettInner.NotificationsListResult;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.ActivityMain;

/**
 * Acts as its own click listener only for the menu button; tv_info and the swipe layout get their
 * own anonymous listeners.
 */
public class FragmentNotifications extends MenuFragment implements View.OnClickListener {

	/**
	 * The push listener redraws counts on the root inflated last.
	 */
	private View root;

	/**
	 * Section containers that Update hides when their adapter is empty.
	 */
	private LinearLayout ll_new, ll_old;
	/**
	 * tv_new and tv_old are section captions; tv_info carries the info text with a trailing icon.
	 */
	private TextView tv_new, tv_old, tv_info;
	/**
	 * Receive the row views that redrawListView builds from each adapter.
	 */
	private LinearLayout lv_new, lv_old;
	private ScrollView sv_main;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Taken from DataManager in the constructor, and cleared before each parse of a response.
	 */
	private ArrayList<Notification> newList, oldList;
	/**
	 * Built over newList and oldList in onCreateView; parsed rows reach them through addNewRow.
	 */
	private NotificationsAdapter newNotifications, oldNotifications;

	/**
	 * Created in onResume and cancelled in onPause; a cancelled java.util.Timer cannot schedule
	 * again, so each resume builds a new one.
	 */
	private UpdateTimerTask task;
	private Timer timer;
	/**
	 * SharedPreferences key that holds the last successful response as raw JSON.
	 */
	public static final String CACHE_NOTIFICATIONS = "cache_notification";

	/**
	 * Set at the end of onCreateView; until then Update does nothing, so a push or timer callback
	 * that arrives early never touches unset view fields.
	 */
	private boolean IsViewInitialized = false;

	public FragmentNotifications() {
		newList = DataManager.Get().PushNotifications
				.getNotifications(PushNotifications.NotificationType.newNotification);
		oldList = DataManager.Get().PushNotifications
				.getNotifications(PushNotifications.NotificationType.oldNotification);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Opening the screen clears the count badge on the launcher icon.
		if (getActivity() != null) {
			ShortcutBadger.with(getActivity().getApplicationContext())
					.remove();
		}
		root = inflater.inflate(R.layout.fragment_notifications, null);

		root.findViewById(R.id.menu_btn).setOnClickListener(this);

		ll_new = (LinearLayout) root.findViewById(R.id.ll_new);
		tv_new = (TextView) root.findViewById(R.id.tv_new);
		ll_old = (LinearLayout) root.findViewById(R.id.ll_old);
		tv_old = (TextView) root.findViewById(R.id.tv_old);

		lv_new = (LinearLayout) root.findViewById(R.id.lv_new);
		lv_old = (LinearLayout) root.findViewById(R.id.lv_old);
		tv_info = (TextView) root.findViewById(R.id.tv_info);
		sv_main = (ScrollView) root.findViewById(R.id.sv_main);

		swipeRefreshLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.swipeRefreshLayout);
		// The swipe only calls onUpdate and never learns when the request ends, so the spinner is
		// turned off on a fixed 5 second delay instead.
		swipeRefreshLayout.setColorScheme(R.color.app_blue);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						onUpdate();
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								swipeRefreshLayout.setRefreshing(false);
							}
						}, 5000);
					}
				});

		newNotifications = new NotificationsAdapter(getActivity(), newList,
				getLayoutInflater(savedInstanceState));
		oldNotifications = new NotificationsAdapter(getActivity(), oldList,
				getLayoutInflater(savedInstanceState));

		// Four spaces are appended, and the span covers indices length-4 to length-1, three of
		// them; for a 10 character string, info has length 14, the icon spans 10 to 13, and the
		// last space stays plain text.
		String info = getString(R.string.notifications_info) + "    ";
		SpannableStringBuilder ssb = new SpannableStringBuilder(info);

		Bitmap questionIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.question_circle);
		ssb.setSpan(
				new ImageSpan(questionIcon, ImageSpan.ALIGN_BASELINE),
				info.length() - 4,
				info.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_info.setText(ssb, TextView.BufferType.SPANNABLE);

		// With LinkMovementMethod the text view handles touches on its spans; a tap anywhere on it
		// opens the report-event dialog.
		tv_info.setMovementMethod(LinkMovementMethod.getInstance());

		tv_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showAlertDialog(getActivity(), R.string.report_event_msg);
			}
		});

		// The listener uses the root from this onCreateView, so a push refreshes the lists and
		// redraws counts on that view.
		DataManager.Get().PushNotifications.SetOnPushReceived(new OnActionListener() {

			@Override
			public void OnAction() {
				Update();
				DrawNotificationsSize(root);
			}
		});

		// Set before DrawNotificationsSize and the first load so that Update calls reached from
		// them proceed.
		this.IsViewInitialized = true;
		DrawNotificationsSize(root);
		if (getActivity() != null) {
			LoadNotificationList(getActivity());
		}
		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_btn:
			((ActivityMain) getActivity()).toggleMenu();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first timer fetch comes 60 s after resume and then every 60 s, while Update redraws
		// right away from whatever the adapters hold.
		timer = new Timer();
		task = new UpdateTimerTask();
		timer.schedule(task, 60000L, 60000L);

		Update();
		DataManager.Get().PushNotifications.UpdateBalanceFailed();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		// Stops periodic fetches while paused; onResume starts a new timer.
		timer.cancel();
		super.onPause();
	}

	/**
	 * Redraws both sections on the UI thread from the adapters' current contents and scrolls to
	 * the top; it is a no-op before onCreateView finishes or once the fragment has no activity.
	 */
	private void Update() {
		if (IsViewInitialized && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DataManager.Get().PushNotifications.UpdateNotifications();

					ll_new.setVisibility(newNotifications.isEmpty() ? View.GONE
							: View.VISIBLE);
					// The caption background appears only while its section is visible; resource 0
					// clears it.
					tv_new.setBackgroundResource(ll_new.getVisibility() == View.VISIBLE ? R.drawable.notification_caption
							: 0);
					ll_old.setVisibility(oldNotifications.isEmpty() ? View.GONE
							: View.VISIBLE);
					tv_old.setBackgroundResource(ll_old.getVisibility() == View.VISIBLE ? R.drawable.notification_caption
							: 0);
					// Picks the plural string when the count is above one, so 3 new rows give the
					// many form filled with 3 and 1 gives the single form; zero also takes the
					// single form, but the section is hidden then.
					tv_new.setText(String.format(newNotifications.getCount() > 1 ? getString(R.string.notifications_caption_new_many)
							: getString(R.string.notifications_caption_new_one),
							newNotifications.getCount()));
					newNotifications.Update();
					oldNotifications.Update();

					redrawListView(lv_new, newNotifications);
					redrawListView(lv_old, oldNotifications);

					lv_new.requestLayout();
					lv_old.requestLayout();

					sv_main.fullScroll(ScrollView.FOCUS_UP);
				}
			});
		}
	}

	/**
	 * Rebuilds every row view on each call, passing no convertView, so nothing is recycled and the
	 * cost grows with the list length.
	 */
	private void redrawListView(LinearLayout ll, NotificationsAdapter adapter) {
		ll.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, null);
			ll.addView(v);
		}
	}

	/**
	 * Runs on the Timer's own thread; onUpdate only checks the activity and starts the request,
	 * and the UI work it leads to is posted through runOnUiThread.
	 */
	protected class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			onUpdate();
		}
	}

	/**
	 * Periodic and swipe fetch: on success the response is cached and handed to fillData; on
	 * failure the cache is used only when both adapters are empty, so a failed refresh never
	 * replaces rows already on screen.
	 */
	private void onUpdate() {
		if (getActivity() != null) {
			final CustomApplication cApplication = (CustomApplication) getActivity()
					.getApplicationContext();
			if (cApplication.getCurrentUser() != null) {
				NetClient netClient = new NetClient();
				// The endpoint is BASE_URL, a slash, the current user's appKey, then
				// QUERY_NOTIFICATION_LIST.
				String url = netClient.BASE_URL + "/"
						+ cApplication.getCurrentUser().appKey
						+ netClient.QUERY_NOTIFICATION_LIST;
				netClient.get(url, null, new CustomResponseHandler(null) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (getActivity() != null) {
							saveNotifications(getActivity()
									.getApplicationContext(), response
									.toString());
							fillData(response.toString());
						}
					}

					@Override
					public void onCustomFailure(JSONObject json, int statusCode) {
						if ((oldNotifications == null || oldNotifications
								.getCount() <= 0)
								&& (newNotifications == null || newNotifications
										.getCount() <= 0)) {

							if(getActivity()!=null){
								fillData(getSavedNotifications(getActivity()
										.getApplicationContext()));
							}
						}
					}
				});
			}
		}
	}



	/**
	 * Retry counter for LoadNotificationList while no user is signed in; it is never reset, so one
	 * fragment instance retries at most three times in total.
	 */
	int count = 0;

	/**
	 * First load, with the response parsed inline rather than through fillData. If no user is set
	 * yet, it retries every 2 s: count goes 0 to 1, 1 to 2, 2 to 3, and a fourth call with count
	 * at 3 and still no user does nothing.
	 */
	public void LoadNotificationList(final Context context) {

		if (getActivity() != null) {
			final CustomApplication cApplication = (CustomApplication) getActivity()
					.getApplicationContext();
			final NetClient netClient = new NetClient();
			if (cApplication.getCurrentUser() == null && count < 3) {
				count++;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						LoadNotificationList(context);
					}
				}, 2000);
			} else if (cApplication.getCurrentUser() != null) {
				String url = netClient.BASE_URL + "/"
						+ cApplication.getCurrentUser().appKey
						+ netClient.QUERY_NOTIFICATION_LIST;
				netClient.get(url, null, new CustomResponseHandler(null) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (getActivity() != null) {
							saveNotifications(getActivity()
									.getApplicationContext(), response
									.toString());
						}

						// Parsing the same string that was cached keeps the cache and the screen
						// in step.
						NotificationsListResult NotificationFromjson = new Gson()
								.fromJson(response.toString(),
										NotificationsListResult.class);
						if (NotificationFromjson != null) {
							// Clears the shared lists before rows are added again; unlike
							// fillData, this path does not clear the adapters themselves.
							oldList.clear();
							newList.clear();
							if (NotificationFromjson.events_read != null
									&& NotificationFromjson.events_read.size() != 0) {
								for (int i = 0; i < NotificationFromjson.events_read
										.size(); i++) {
									// Each row starts from the launcher icon and takes its
									// socket's icon when one matches.
									int idNoti = R.drawable.ic_launcher;
									for (Socket socket : DataManager.cApplication
											.getCurrentUser().getSocketList()) {
										if (socket.socket_id == NotificationFromjson.events_read
												.get(i).socket_id) {
											// getIdentifier returns 0 when no drawable has that
											// name, so a socket whose choosenIconId has no
											// matching icon gets 0 instead of the launcher icon.
											idNoti = context
													.getResources()
													.getIdentifier(
															"rosett_icon_"
																	+ socket.choosenIconId,
															"drawable",
															context.getPackageName());
											break;
										}
									}

									// The calendar always holds the parse time, not the event
									// time; the event time reaches the row only as
									// happened_at_string.
									GregorianCalendar calendar = new GregorianCalendar();
									calendar.setTime(new Date());

									String eventType = NotificationFromjson.events_read
											.get(i).event_type;

									// Stays empty unless extra_data exists and carries non-empty
									// error text.
									String error_text = "";
									if (NotificationFromjson.events_read
											.get(i).extra_data != null
											&& NotificationFromjson.events_read
													.get(i).extra_data.error_text != null
											&& NotificationFromjson.events_read
													.get(i).extra_data.error_text
													.length() > 0) {
										error_text = NotificationFromjson.events_read
												.get(i).extra_data.error_text;
									}

									// The false flag marks a read row; rows built from events_new
									// below pass true.
									final Notification newData = new Notification(
											idNoti,
											NotificationFromjson.events_read
													.get(i).title,
											NotificationFromjson.events_read
													.get(i).text,
											NotificationFromjson.events_read
													.get(i).happened_at_string,
											calendar, false, eventType,
											error_text);

									// Each add is posted separately, and the Update posted after
									// the loop runs after all of them, since runOnUiThread keeps
									// the order of posts from the same thread.
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														oldNotifications
																.addNewRow(newData);
													}
												});
									}
								}
								if (getActivity() != null) {
									getActivity().runOnUiThread(
											new Runnable() {
												@Override
												public void run() {
													Update();
												}
											});
								}
							}
							if (NotificationFromjson.events_new != null
									&& NotificationFromjson.events_new.size() != 0) {
								// Every new event id is collected here and reported once the loop
								// ends.
								ArrayList<Integer> newEventIDs = new ArrayList<Integer>();
								for (int i = 0; i < NotificationFromjson.events_new
										.size(); i++) {
									newEventIDs
											.add(NotificationFromjson.events_new
													.get(i).event_id);
									int idNoti = R.drawable.ic_launcher;
									for (Socket socket : DataManager.cApplication
											.getCurrentUser().getSocketList()) {
										if (socket.socket_id == NotificationFromjson.events_new
												.get(i).socket_id) {
											idNoti = context
													.getResources()
													.getIdentifier(
															"rosett_icon_"
																	+ socket.choosenIconId,
															"drawable",
															context.getPackageName());
											break;
										}
									}

									GregorianCalendar calendar = new GregorianCalendar();
									calendar.setTime(new Date());

									String eventType = NotificationFromjson.events_new
											.get(i).event_type;

									String error_text = "";
									if (NotificationFromjson.events_new.get(i).extra_data != null
											&& NotificationFromjson.events_new
													.get(i).extra_data.error_text != null
											&& NotificationFromjson.events_new
													.get(i).extra_data.error_text
													.length() > 0) {
										error_text = NotificationFromjson.events_new
												.get(i).extra_data.error_text;
									}
									final Notification newData = new Notification(
											idNoti,
											NotificationFromjson.events_new
													.get(i).title,
											NotificationFromjson.events_new
													.get(i).text,
											NotificationFromjson.events_new
													.get(i).happened_at_string,
											calendar, true, eventType,
											error_text);

									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														newNotifications
																.addNewRow(newData);
													}
												});
									}
								}
								if (getActivity() != null) {
									getActivity().runOnUiThread(
											new Runnable() {
												@Override
												public void run() {
													Update();
												}
											});
								}
								// A follow-up fetch through onUpdate runs only when at least one
								// new id was reported; the list is never null at that point.
								DataManager.Get().SendLastReadNotification(
										newEventIDs);
								if (newEventIDs != null
										&& newEventIDs.size() > 0) {
									onUpdate();
								}
							}
						}
					}

					@Override
					public void onCustomFailure(JSONObject json, int statusCode) {
						// Same fallback as in onUpdate: cached data is shown only when both
						// adapters are empty.
						if ((oldNotifications == null || oldNotifications
								.getCount() <= 0)
								&& (newNotifications == null || newNotifications
										.getCount() <= 0)) {
							if (getActivity() != null) {
								fillData(getSavedNotifications(getActivity()
										.getApplicationContext()));
							}
						}
					}

				});
			}
		}
	}

	/**
	 * Parses a response string into both sections; the adapter clear is posted before any row add,
	 * so it runs first and each parse replaces the old rows rather than adding to them. A cached
	 * value of "{}" parses to an object with no event lists, so the screen ends up empty. Icons
	 * are resolved through getActivity rather than a passed context.
	 */
	protected void fillData(String response) {
		NotificationsListResult NotificationFromjson = new Gson().fromJson(
				response, NotificationsListResult.class);

		if (NotificationFromjson != null) {
			oldList.clear();
			newList.clear();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					oldNotifications.clear();
					newNotifications.clear();
				}
			});

			if (NotificationFromjson.events_read != null
					&& NotificationFromjson.events_read.size() != 0) {
				for (int i = 0; i < NotificationFromjson.events_read.size(); i++) {

					// As in the loading method, a row whose socket matches nothing shows the
					// launcher icon.
					int idNoti = R.drawable.ic_launcher;
					for (Socket socket : DataManager.cApplication.getCurrentUser()
							.getSocketList()) {
						if (socket.socket_id == NotificationFromjson.events_read
								.get(i).socket_id) {
							idNoti = getActivity().getResources()
									.getIdentifier(
											"rosett_icon_"
													+ socket.choosenIconId,
											"drawable",
											getActivity().getPackageName());
							break;
						}

					}

					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(new Date());

					String eventType = NotificationFromjson.events_read.get(i).event_type;
					String error_text = "";
					if (NotificationFromjson.events_read.get(i).extra_data != null
							&& NotificationFromjson.events_read.get(i).extra_data.error_text != null
							&& NotificationFromjson.events_read.get(i).extra_data.error_text
									.length() > 0) {
						error_text = NotificationFromjson.events_read.get(i).extra_data.error_text;
					}
					final Notification newData = new Notification(idNoti,
							NotificationFromjson.events_read.get(i).title,
							NotificationFromjson.events_read.get(i).text,
							NotificationFromjson.events_read.get(i).happened_at_string,
							calendar, false, eventType, error_text);

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								oldNotifications.addNewRow(newData);
							}
						});
					}

				}
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Update();
						}
					});
				}
			}
			if (NotificationFromjson.events_new != null
					&& NotificationFromjson.events_new.size() != 0) {
				ArrayList<Integer> newEventIDs = new ArrayList<Integer>();
				for (int i = 0; i < NotificationFromjson.events_new.size(); i++) {
					newEventIDs.add(NotificationFromjson.events_new.get(i).event_id);
					int idNoti = R.drawable.ic_launcher;
					for (Socket socket : DataManager.cApplication.getCurrentUser()
							.getSocketList()) {
						if (socket.socket_id == NotificationFromjson.events_new
								.get(i).socket_id) {
							idNoti = getActivity().getResources()
									.getIdentifier(
											"rosett_icon_"
													+ socket.choosenIconId,
											"drawable",
											getActivity().getPackageName());
							break;
						}

					}

					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(new Date());
					String eventType = NotificationFromjson.events_new.get(i).event_type;

					String error_text = "";
					if (NotificationFromjson.events_new.get(i).extra_data != null
							&& NotificationFromjson.events_new.get(i).extra_data.error_text != null
							&& NotificationFromjson.events_new.get(i).extra_data.error_text
									.length() > 0) {
						error_text = NotificationFromjson.events_new.get(i).extra_data.error_text;
					}

					final Notification newData = new Notification(idNoti,
							NotificationFromjson.events_new.get(i).title,
							NotificationFromjson.events_new.get(i).text,
							NotificationFromjson.events_new.get(i).happened_at_string,
							calendar, true, eventType, error_text);

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								newNotifications.addNewRow(newData);
							}
						});
					}
				}
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Update();
						}
					});
					// Here the ids are reported, and the follow-up fetch runs, only while the
					// fragment is still attached to an activity.
					DataManager.Get().SendLastReadNotification(newEventIDs);
					if(newEventIDs != null && newEventIDs.size() > 0){
						onUpdate();
					}
				}
			}
		}
	}

	/**
	 * Show alert dialog
	 */
	private void showAlertDialog(Context context, int msg) {
		// With cancelling disabled, back or an outside tap cannot close the dialog; only OK closes
		// it.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context).setMessage(msg).setCancelable(false)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Uses a preferences file named after this class; commit writes synchronously, so the cache is
	 * on disk before fillData runs.
	 */
	public void saveNotifications(Context context, String json) {
		SharedPreferences preferences = context.getSharedPreferences(
				this.getClass().getName(), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(CACHE_NOTIFICATIONS, json);

		editor.commit();

	}

	public String getSavedNotifications(Context context) {

		SharedPreferences preferences = context.getSharedPreferences(
				this.getClass().getName(), Context.MODE_PRIVATE);

		// The "{}" default lets fillData parse an empty result when nothing has been cached yet.
		return preferences.getString(CACHE_NOTIFICATIONS, "{}");
	}

	/**
	 * Subtracts the zone and DST offsets and 86,400,000 ms from the current millis, then converts
	 * to seconds; with now at 1,000,000,000,000 ms and an offset of 10,800,000 ms, the result is
	 * (1,000,000,000,000 − 10,800,000 − 86,400,000) / 1000 = 999,902,800.
	 */
	private long getCurrentTimeInMillsMinus24hour() {
		Calendar rightNow = Calendar.getInstance();
		long offset = rightNow.get(Calendar.ZONE_OFFSET)
				+ rightNow.get(Calendar.DST_OFFSET);
		return (rightNow.getTimeInMillis() - offset - (24 * 60 * 60 * 1000)) / 1000;
	}

}
