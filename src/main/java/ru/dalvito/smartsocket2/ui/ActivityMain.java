/*
 * Runs the main screen once saved credentials exist, hosting one fragment at a time in the
 * am_content container and switching it from a left sliding menu. Socket data is reloaded through
 * setSyncRosetts, which can be triggered by start-up, login callbacks, new intents, activity
 * results and the twenty-minute staleness check in CheckUpdate. The static flags isOnTop,
 * needToUpdate and lastUpdateTime let a reload be postponed while the screen is hidden and
 * replayed on resume. A timer refreshes the notification count every minute, and a background task
 * registers the device for GCM pushes.
 */
package ru.dalvito.smartsocket2.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.GCMIntentService;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Repositories.interfaces.Response;
import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.customs.CLog;
import ru.dalvito.smartsocket2.customs.CustomFragmentActivity;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Notification;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.data.PushNotifications;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.listeners.OnCallMethodListener;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.auth.ActivityStartScreen;
import ru.dalvito.smartsocket2.ui.fragments.FragmentAbout;
import ru.dalvito.smartsocket2.ui.fragments.FragmentFeedback;
import ru.dalvito.smartsocket2.ui.fragments.FragmentInstruction;
import ru.dalvito.smartsocket2.ui.fragments.FragmentMenuCategory;
import ru.dalvito.smartsocket2.ui.fragments.FragmentNotifications;
import ru.dalvito.smartsocket2.ui.fragments.FragmentProfile;
import ru.dalvito.smartsocket2.ui.fragments.FragmentProfileSettings;

public class ActivityMain extends CustomFragmentActivity implements View.OnClickListener,
        FragmentMenuCategory.OnItemSelectedListener, OnCallMethodListener {

    /**
     * Result code that socket screens return to request a quiet reload; onActivityResult checks
     * only this value and ignores the request code.
     */
    public static final int RESULT_UPDATE = 100042;

    /**
     * Static, so the menu built by the latest onCreate is the one toggled by every handler here.
     */
    private static SlidingMenu slidingMenu;
    /**
     * Static, so the time of the last reload is shared by all instances; it is reset in onCreate
     * and in setSyncRosetts.
     */
    private static long lastUpdateTime = 0;

    public static boolean isOnTop = false;     // value to determine whether the activity is open or not
    public static boolean needToUpdate = false;     // set when an update was postponed

    private CustomApplication app;
    /**
     * Simple class name of the fragment last placed in am_content; onBackPressed compares against
     * it to decide whether to return to the profile.
     */
    public String currentFragment;
    private FragmentAbout fragmentAbout;
    private FragmentFeedback fragmentFeedback;
    private FragmentInstruction fragmentInstruction;
    public FragmentNotifications fragmentNotifications;
    public FragmentProfile fragmentProfile;
    private FragmentProfileSettings fragmentProfileSettings;
    /**
     * Sockets from the previous successful load, kept so that failed-balance flags can be carried
     * over after a restart.
     */
    Socket[] sockets;
    /**
     * Set by UpdateByTimer when the screen is hidden, so the pending back-stack pop happens in the
     * next onResume instead.
     */
    private boolean popBackStepOnResume = false;
    private CurrentUser user;

    int countGetBalance = 48;
    /**
     * Set in onStop and cleared after the next successful load; while true, that load copies
     * failed balances from the previous sockets.
     */
    boolean onRestart = false;
    /**
     * Written by the registration task on its background thread and read in onPostExecute on the
     * UI thread.
     */
    private String deviceId = "";

    /**
     * Guards against stacking a second dialog of the same type while one is still open; reset by
     * either dialog button.
     */
    boolean isCriticalShown = false;
    boolean isClimateShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are checked here, before any layout or DataManager setup, so the start
        // screen opens without initialising this screen.
        String savedLogin = Utils.getInstance().getSavedLogin(this);
        String savedPassword = Utils.getInstance().getSavedPassword(this);
        // With no saved credentials the start screen is opened instead.
        if (savedLogin.equals("") || savedPassword.equals("")) {
            Intent intent = new Intent(this, ActivityStartScreen.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Init must run before the listener is set, because Get() returns the instance that
        // receives this activity as the onCall target.
        DataManager.Init(this);

        DataManager.Get().setOnEventListener(this);

        // Counts as a fresh update, so CheckUpdate called from the onResume that follows does not
        // reload again right away.
        lastUpdateTime = System.currentTimeMillis();
        needToUpdate = false;

        app = (CustomApplication) getApplication();
        // Must run before initSideMenu, which reads the screen width and height to size the menu.
        app.getScreenSize(this);
        user = app.getCurrentUser();

        Tracker t = app.getTracker(CustomApplication.TrackerName.APP_TRACKER);
        t.setScreenName("StartApp");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Each fragment is created once and reused; menu clicks replace the content with these
        // same instances.
        fragmentProfile = new FragmentProfile();
        fragmentProfileSettings = new FragmentProfileSettings();
        fragmentNotifications = new FragmentNotifications();
        fragmentAbout = new FragmentAbout();
        fragmentFeedback = new FragmentFeedback();
        fragmentInstruction = new FragmentInstruction();

        initSideMenu();
        // The profile fragment is shown before any data is requested, so setSyncRosetts finds it
        // and can turn on its loading indicator.
        setFragmentProfile();

        // Without a cached user a login is started; onCall handles "loginSuccess" by loading the
        // sockets with the indicator shown.
        if (user == null) {

            String login = Utils.getInstance().getSavedLogin(this);
            String password = Utils.getInstance().getSavedPassword(this);

            DataManager.Get().Login(login, password);
        } else {

            DataManager.Get().LoadNotoficationListAndUpdateNewNotificationsCountOnIcons();
            setSyncRosetts(true);
        }

        RegisterPushes();

        timer = new Timer();
        task = new CheckCountOfNotificationTask();
        // The first check runs after 60 s and then every 60 s on the timer thread, until onDestroy
        // cancels the timer.
        timer.schedule(task, 60000L, 60000L);

        boolean openFromPushNotification = getIntent().getBooleanExtra("push", false);
        if (openFromPushNotification) {
            Log.w("Log_push", "openFromPushNotification = " + openFromPushNotification);
            Intent intent = new Intent();
            // The empty intent carries neither "update" nor "push", so this call only logs; the
            // notifications fragment is shown by the lines that follow.
            onNewIntent(intent);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentFragment = fragmentNotifications.getClass().getSimpleName();
            transaction.replace(R.id.am_content, fragmentNotifications);
            transaction.commitAllowingStateLoss();
            DisableChoosen();

        }
    }

    private void RegisterPushes() {
        // Registration runs off the UI thread because the lookup is followed by sleeps and
        // polling.
        AsyncTask<Context, Void, Context> registerPush = new AsyncTask<Context, Void, Context>() {
            @Override
            protected Context doInBackground(Context... params) {
                GCMRegistrar.checkDevice(params[0]);
                GCMRegistrar.checkManifest(params[0]);
                deviceId = GCMRegistrar.getRegistrationId(params[0]);
                // An empty id means the device has no registration yet, so one is requested; the
                // id then has to be polled for.
                if (deviceId.equals("")) {
                    GCMRegistrar.register(params[0], "YOUR_GCM_SENDER_ID");
                } else {
                    CLog.v(GCMIntentService.TAG, "Already registered");
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Polls every 2 s after a first 1 s wait. Example: if no id ever arrives, attempts
                // reaches 10 after ten polls (about 21 s) and null is returned.
                int attempts = 0;
                // poll for the registration id, give up after 10 attempts
                while (deviceId.equals("")) {
                    CLog.v(GCMIntentService.TAG, "attempt " + String.valueOf(attempts));
                    deviceId = GCMRegistrar.getRegistrationId(params[0]);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    if (++attempts == 10) {
                        return null;
                    }
                }
                return params[0];
            }

            @Override
            protected void onPostExecute(Context result) {
                super.onPostExecute(result);
                CLog.v(GCMIntentService.TAG, "deviceId: " + deviceId);
                // deviceId is checked instead of result, so the id is saved whenever polling found
                // one; it is sent to the server only if a user is already logged in.
                if (!deviceId.equals("")) {
                    Utils.getInstance().SavedDeviceId(getApplicationContext(), deviceId);
                    if (app.getCurrentUser() != null) {
                        DataManager.Get().RegisterPushes();
                    }
                }
            }
        };
        registerPush.execute(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // "update" takes priority: it triggers a quiet reload, and "push" is not examined then.
        boolean update = intent.getBooleanExtra("update", false);
        Log.w("Log_push", "update = " + update);
        if (update) {
            setSyncRosetts(false);
        } else {
            boolean fromPush = intent.getBooleanExtra("push", false);
            Log.w("Log_push", "push = " + fromPush);
            if (fromPush) {
                Log.w("Log_push", "openFromPushNotification = true");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                currentFragment = fragmentNotifications.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentNotifications);
                transaction.commitAllowingStateLoss();

                DisableChoosen();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnTop = false;
        // Marks the data as needing a reopen and saves the new and old notification lists while
        // the screen goes to the background.
        DataManager.Get().setReopen(true);
        DataManager.Get().PushNotifications.saveNotifiacations(getApplicationContext(), PushNotifications.NotificationType.newNotification);
        DataManager.Get().PushNotifications.saveNotifiacations(getApplicationContext(), PushNotifications.NotificationType.oldNotification);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer stays null when onCreate returned early to the start screen, hence the check.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-initialised on every resume, presumably so DataManager refers to this activity again
        // after another screen used it.
        DataManager.Init(this);

        isOnTop = true;
        if (Utils.getInstance().isInternetEnable(this)) {
            // Offline, both the pending pop and the staleness check are skipped, so they wait for
            // a later resume that has a connection.
            if (popBackStepOnResume) {
                popBackStepOnResume = false;
                getSupportFragmentManager().popBackStack();
            }
            CheckUpdate(false);
        }
    }

    /**
     * Updates the profile if the last update is older than 20 minutes or an update is pending
     */

    public void CheckUpdate(boolean force) {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastUpdateTime;
        // Twenty minutes in ms, 1,200,000. Example: last update at t=0 and now t=1,300,000 gives
        // diff > UPDATE_TIME, so UpdateProfile(force) runs; at t=600,000 it runs only if
        // needToUpdate is set.
        long UPDATE_TIME = 20 * 60 * 1000;

        if (diff > UPDATE_TIME || needToUpdate) {
            UpdateProfile(force);
        }
    }

    /**
     * Inits the side menu
     */
    private void initSideMenu() {

        // The menu-width dimension is the part of the screen the menu leaves uncovered; the behind
        // offset is the screen width minus that value.
        float px = getResources().getDimensionPixelSize(R.dimen.side_menu_width);

        int menuWidth = (int) (app.getScreenWidth() - px);
        int menuItemsCount = 7;
        int menuElementsHeight = getResources().getDimensionPixelSize(R.dimen.side_menu_element_height) * menuItemsCount;

        // Chooses the scrolling menu layout when seven items do not fit. Example: height 1280,
        // status bar 50, items 7×150=1050 leaves 180 > 0, so slide_menu is used; with 7×200=1400
        // the result is -170 and slide_menu_scrolled is used.
        int menuLayout = (app.getScreenHeight() - Utils.getInstance().getStatusBarHeight(this) - menuElementsHeight) > 0
                ? R.layout.slide_menu : R.layout.slide_menu_scrolled;

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setDrawingCacheEnabled(false);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setBehindOffset(menuWidth);
        slidingMenu.setFadeEnabled(false);

        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(menuLayout);

        // These views belong to the menu layout set just above, so the listeners can only be
        // attached after setMenu.
        findViewById(R.id.sm_rosett).setOnClickListener(this);
        findViewById(R.id.sm_data).setOnClickListener(this);
        findViewById(R.id.sm_notifications).setOnClickListener(this);
        findViewById(R.id.sm_instruction).setOnClickListener(this);
        findViewById(R.id.sm_about).setOnClickListener(this);
        findViewById(R.id.sm_feedback).setOnClickListener(this);
        findViewById(R.id.sm_exit).setOnClickListener(this);

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                ((ImageView) findViewById(R.id.menu_btn)).setImageResource(R.drawable.menu_icon_returned);
                // While the menu is open the count badge on the menu button is hidden and the
                // count is drawn inside the menu instead.
                findViewById(R.id.tv_notifications_count).setVisibility(View.GONE);
                DrawNotificationsSize(slidingMenu);
            }
        });

        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                ((ImageView) findViewById(R.id.menu_btn)).setImageResource(R.drawable.menu_icon);
                // On close, the badge reappears only for a positive count; it is not hidden here
                // when the count is zero.
                if (getNotificationsCount() > 0) {
                    findViewById(R.id.tv_notifications_count).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected int getNotificationsCount() {

        // The count comes from getNewNotificationCount, but is forced to 0 when no list of new
        // notifications has been loaded.
        ArrayList<Notification> notifications = DataManager.Get().PushNotifications.getNotifications(PushNotifications.NotificationType.newNotification);
        int count = DataManager.Get().PushNotifications.getNewNotificationCount();
        if (notifications == null) {
            count = 0;
        }
        return count;
    }

    /**
     * Draws the size of notifications on the menu view
     *
     * @param root parent view
     */

    protected void DrawNotificationsSize(final View root) {

        if (this != null) {
            // Posted to the UI thread because callers can run on other threads.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView textView = (TextView) root.findViewById(R.id.tv_count);

                    int size = getNotificationsCount();

                    // Example: 150 new notifications shows "99+", 5 shows "5", and 0 hides the
                    // view.
                    if (size > 99) {
                        textView.setText("99+");
                    } else {
                        textView.setText(String.format("%d", size));
                    }

                    textView.setVisibility((size == 0) ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Loads rosetts from the server.
     */

    public void setSyncRosetts(final boolean loading) {
        // Re-read every call, so a user set by a login after onCreate is picked up.
        user = app.getCurrentUser();

        DataManager.Get().setErrorState(false);

        // The loading indicator is shown only for visible (loading=true) reloads; quiet reloads
        // from an intent or activity result leave it hidden.
        if (fragmentProfile.isAdded()) {
            if (loading) {
                fragmentProfile.setLoadingVisible(true);
            }
            fragmentProfile.updateErrorVisibility();
        }

        // Reset before the request, so a failed load also counts as an update for the
        // twenty-minute check in CheckUpdate.
        needToUpdate = false;
        lastUpdateTime = System.currentTimeMillis();
        user.rosettsListIsEmpty = false;

        SocketsService.getInstance().update(user, new Response<Socket[]>() {
            @Override
            public void onSuccess(Socket[] result) {
                DataManager.Get().setErrorState(false);
                fragmentProfile.setLoadingVisible(false);
                fragmentProfile.updateErrorVisibility();

                // An empty list sets rosettsListIsEmpty, which the profile fragment can use once
                // UpdateData runs.
                if (result.length == 0) {
                    user.rosettsListIsEmpty = true;
                }

                if (fragmentProfile.isAdded()) {
                    fragmentProfile.UpdateData(true);
                }

                DataManager.Get().LoadNotificationSettings(NotificationRules.NotificationTypes.email);
                DataManager.Get().LoadNotificationSettings(NotificationRules.NotificationTypes.push);

                // ShowAlert opens at most one dialog per type at a time, so with several affected
                // sockets only the first one of each type is named.
                for (Socket s : result) {
                    if (s.isPopupRequired(Socket.SocketPopup.climate) && getPopupEnabled(Socket.SocketPopup.climate)) {
                        ShowAlert(Socket.SocketPopup.climate, s.name);
                    }

                    if (s.isPopupRequired(Socket.SocketPopup.critical) && getPopupEnabled(Socket.SocketPopup.critical)) {
                        ShowAlert(Socket.SocketPopup.critical, s.name);
                    }

                    // On quiet reloads a socket whose balance request failed shows its last known
                    // balance again and has its failed flag cleared.
                    if (!loading && s.is_balance_failed && s.isLastKnownBalanceAvailable()) {
                        s.is_balance_failed = false;
                        s.setSocketBalance(s.getLastKnownBalance());
                    }

                    // Called inside the loop, so it runs once per socket and not at all for an
                    // empty result.
                    DataManager.Get().setReopen(false);
                }

                // after a restart keep the failed-balance state of the previously loaded sockets
                if (sockets != null) {
                    if (sockets.length != 0) {
                        if (onRestart) {
                            // Sockets are paired by position, up to the shorter array. Example:
                            // old [A failed, B ok] and new [A', B'] mark A' failed with A's last
                            // known balance and leave B' as loaded.
                            for (int i = 0; i < sockets.length && i < result.length; i++) {
                                Log.w("Log_sockets", "socket[" + i + "].isBalanceFailed = " + sockets[i].is_balance_failed);
                                if (sockets[i].is_balance_failed) {
                                    result[i].is_balance_failed = true;
                                    result[i].setSocketBalance(sockets[i].getLastKnownBalance());
                                }
                            }
                        }
                    }
                }

                sockets = result;
                onRestart = false;
            }

            @Override
            public void onFail() {
                // The error state and empty flag are set before updateErrorVisibility, which reads
                // them to show the error view.
                DataManager.Get().setErrorState(true);
                user.rosettsListIsEmpty = false;

                if (loading) {
                    fragmentProfile.setLoadingVisible(false);
                }
                fragmentProfile.updateErrorVisibility();
            }
        });
    }

    /**
     * The dialog is built before the shown-flag checks, but is discarded if one of that type is
     * already open.
     */
    private void ShowAlert(final Socket.SocketPopup type, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.attention));
        if (type == Socket.SocketPopup.critical) {
            if (isCriticalShown) {
                return;
            }
            builder.setMessage(String.format(getString(R.string.socket_critical_off), name));
        }
        if (type == Socket.SocketPopup.climate) {
            if (isClimateShown) {
                return;
            }
            builder.setMessage(String.format(getString(R.string.socket_climate_off), name));
        }
        builder.setInverseBackgroundForced(true);
        // "OK" keeps the popup enabled and stores the current time, which suppresses this type for
        // the next 24 hours.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setPopupEnabled(type, false);
                if (type == Socket.SocketPopup.critical) {
                    isCriticalShown = false;
                }
                if (type == Socket.SocketPopup.climate) {
                    isClimateShown = false;
                }
                dialog.dismiss();
            }
        });
        // This button sets the "Show" preference to false, after which getPopupEnabled returns
        // false for this type for good.
        builder.setNegativeButton(getString(R.string.dont_show), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setPopupEnabled(type, true);
                if (type == Socket.SocketPopup.critical) {
                    isCriticalShown = false;
                }
                if (type == Socket.SocketPopup.climate) {
                    isClimateShown = false;
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // The flag is set just before show and cleared by either button, so only one dialog of a
        // type is open at a time.
        if (type == Socket.SocketPopup.critical) {
            isCriticalShown = true;
        }
        if (type == Socket.SocketPopup.climate) {
            isClimateShown = true;
        }
        alert.show();
    }

    private boolean getPopupEnabled(Socket.SocketPopup type) {
        boolean result = true;
        // Per type, the preference named type.name() holds the time "OK" was last pressed and
        // type.name()+"Show" holds whether the popup is allowed at all.
        final SharedPreferences prefs = getSharedPreferences("ru.dalvito.smartsocket2", Context.MODE_PRIVATE);
        long time = prefs.getLong(type.name(), -1);
        boolean show = prefs.getBoolean(type.name() + "Show", true);
        if (show) {
            // Example: "OK" stored at T; checked at T+23h, T+24h >= now gives false; checked at
            // T+25h gives true. With no stored time (-1) the popup is allowed.
            if (time != -1) {
                Date date = new Date();
                time += 24 * 60 * 60 * 1000;
                result = time >= date.getTime() ? false : true;
            }
        } else {
            result = false;
        }
        return result;
    }

    private void setPopupEnabled(Socket.SocketPopup type, boolean state) {
        final SharedPreferences prefs = getSharedPreferences("ru.dalvito.smartsocket2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (state) {
            editor.putBoolean(type.name() + "Show", false);
        } else {
            editor.putBoolean(type.name() + "Show", true);
            editor.putLong(type.name(), new Date().getTime());
        }
        editor.apply();
    }

    public void UpdateProfile(boolean force) {
        // Reloads now when forced, or when this screen is visible and the profile settings view is
        // not on top; otherwise the reload is postponed until CheckUpdate sees needToUpdate.
        if ((isOnTop && !fragmentProfile.isSettingsOnTop()) || force) {
            setSyncRosetts(true);
        } else {
            needToUpdate = true;
        }
    }

    Timer timer;
    CheckCountOfNotificationTask task;

    private class CheckCountOfNotificationTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread every minute while the activity exists, even while paused.
            DataManager.Get().LoadNotoficationListAndUpdateNewNotificationsCountOnIcons();
        }
    }

    /**
     * Pops the back stack (now or on resume) and updates the profile
     */

    public void UpdateByTimer() {
        // The back-stack pop is done now only when visible; otherwise onResume performs it.
        // UpdateProfile then reloads or postpones the same way.
        if (isOnTop) {
            getSupportFragmentManager().popBackStack();
        } else {
            popBackStepOnResume = true;
        }

        UpdateProfile(false);
    }

    public void UpdateAdapter() {
        fragmentProfile.UpdateAdapter();
    }

    public void StartConfirmCode() {
        fragmentProfile.StartConfirmationCode();
    }

    /**
     * Sets profile fragment
     */

    public void setFragmentProfile() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Recording the name keeps onBackPressed in step with what am_content shows.
        currentFragment = fragmentProfile.getClass().getSimpleName();
        transaction.replace(R.id.am_content, fragmentProfile);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        boolean checkUpdate;

        // Looks up the add button in the fragment now in am_content so its icon can be restored
        // after a back step.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.am_content);
        ImageView imAddBtn = (ImageView) frag.getView().findViewById(R.id.fp_add_btn);

        // Back from any other fragment always returns to the profile instead of leaving.
        if (!currentFragment.equals(fragmentProfile.getClass().getSimpleName())) {
            setFragmentProfile();
        } else {
            checkUpdate = false;
            // While the profile's conflict layout is visible, Back does nothing.
            if (currentFragment.equals(fragmentProfile.getClass().getSimpleName())
                    && fragmentProfile.checkConflictLayoutVisible()) {
                Log.d("LOG_EXIT", "exit 2");
            } else {
                if (currentFragment.equals(fragmentFeedback.getClass().getSimpleName())
                        && fragmentFeedback.CheckNeedBackPressed()) {
                    super.onBackPressed();
                } else {
                    // Remembers that the settings view was on top, so the reload postponed while
                    // it was open is checked after Back closes it.
                    if (currentFragment.equals(fragmentProfile.getClass().getSimpleName())
                            && fragmentProfile.isSettingsOnTop()) {
                        Log.d("LOG_EXIT", "exit 4");
                        checkUpdate = true;
                    }

                    // CheckSearch decides whether the profile lets the default back handling run;
                    // if it returns false, Back has no further effect here.
                    if (!currentFragment.equals(fragmentProfile.getClass().getSimpleName())
                            || fragmentProfile.CheckSearch()) {
                        super.onBackPressed();
                        if (imAddBtn != null) {
                            imAddBtn.setImageResource(R.drawable.add_icon_actionbar);
                        }

                        if (checkUpdate) {
                            CheckUpdate(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens or closes side menu
     */

    public void toggleMenu() {
        // getCurrentFocus can be null when nothing has focus; the resulting exception is swallowed
        // so the menu still toggles.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }

        slidingMenu.toggle();
    }

    private void DisableChoosen() {
        if (user != null)
            user.DisableChoosen();
    }

    @Override
    public void onClick(View v) {

        // One transaction is opened per click and committed only by branches that switch
        // fragments; the exit branch keeps it for the "No" button.
        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (v.getId()) {
            // The warning views switch to notifications without toggling the menu, since they are
            // not menu items.
            case R.id.iv_warning:
                currentFragment = fragmentNotifications.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentNotifications);
                transaction.commitAllowingStateLoss();
                DisableChoosen();
                break;

            case R.id.warningView:
                currentFragment = fragmentNotifications.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentNotifications);
                transaction.commitAllowingStateLoss();
                DisableChoosen();
                break;

            case R.id.sm_rosett:
                // Each menu item toggles the menu, which closes it, and then swaps the content
                // fragment.
                slidingMenu.toggle();
                currentFragment = fragmentProfile.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentProfile);
                transaction.commitAllowingStateLoss();
                DisableChoosen();
                break;

            case R.id.sm_notifications:
                slidingMenu.toggle();
                currentFragment = fragmentNotifications.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentNotifications);
                transaction.commitAllowingStateLoss();
                DisableChoosen();
                break;

            case R.id.sm_data:
                slidingMenu.toggle();
                currentFragment = fragmentProfileSettings.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentProfileSettings);
                transaction.commitAllowingStateLoss();
                DisableChoosen();
                break;

            case R.id.sm_instruction:
                slidingMenu.toggle();
                currentFragment = fragmentInstruction.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentInstruction);
                transaction.commitAllowingStateLoss();
                DisableChoosen();
                break;

            case R.id.sm_about:
                slidingMenu.toggle();
                currentFragment = fragmentAbout.getClass().getSimpleName();
                transaction.replace(R.id.am_content, fragmentAbout);
                transaction.commitAllowingStateLoss();
                DisableChoosen();
                break;

            case R.id.sm_feedback:
                slidingMenu.toggle();
                // Offline, only a toast is shown and the transaction is left uncommitted, so the
                // current fragment stays.
                if (!Utils.getInstance().isInternetEnable(this)) {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                } else {
                    currentFragment = fragmentFeedback.getClass().getSimpleName();
                    transaction.replace(R.id.am_content, fragmentFeedback);
                    transaction.commitAllowingStateLoss();
                    DisableChoosen();
                }
                break;

            case R.id.sm_exit:
                slidingMenu.toggle();
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.exit)
                        .setMessage(R.string.exit_text)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DataManager.Get().Logout();
                            }
                        })
                        .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "No" commits the transaction opened when the exit item was
                                // clicked, returning to the profile.
                                currentFragment = fragmentProfile.getClass().getSimpleName();
                                transaction.replace(R.id.am_content, fragmentProfile);
                                transaction.commitAllowingStateLoss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            // The hardware menu key toggles the sliding menu and consumes the event; other keys go
            // to the default handling.
            case KeyEvent.KEYCODE_MENU:
                slidingMenu.toggle();
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    @Override
    public void onSelectItem(CategoriesService.Category category) {
        // After a category is chosen the profile data is refreshed only if its fragment is
        // attached, then the top back-stack entry is popped.
        if (fragmentProfile.isAdded()) {
            fragmentProfile.UpdateData(false);
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCall(String methodName, Object[] array) {
        // DataManager reports events by name; only "loginSuccess" and "error" are handled, and any
        // other name is ignored.
        if (methodName != null)
            switch (methodName) {
                case "loginSuccess":
                    setSyncRosetts(true);
                    break;
                case "error":
                    // On "error" the cached user is cleared and the start screen opens with its
                    // getRosettsError flag set; this activity is not finished here.
                    app.ResetCurrentUser();

                    ActivityStartScreen.getRosettsError = true;
                    Intent intent = new Intent(this, ActivityStartScreen.class);
                    startActivity(intent);
                    break;
            }

    }

    /**
     * Reloads the sockets when an activity started with request code 0 returns
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A socket screen that changed something returns RESULT_UPDATE; the sockets reload quietly,
        // without a loading indicator.
        if (resultCode == RESULT_UPDATE) {
            // false keeps the loading indicator hidden.
            setSyncRosetts(false);
        }
    }

    public void startSocketActivity(Intent i, int id) {
        // The request code is passed through unchanged; onActivityResult reacts only to the result
        // code.
        startActivityForResult(i, id);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks that the next successful load follows a stop, so failed balances from the previous
        // sockets are carried over.
        onRestart = true;
    }

}
