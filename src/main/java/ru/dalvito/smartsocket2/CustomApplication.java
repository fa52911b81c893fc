/*
 * Keeps app-wide state shared by the screens: the logged-in CurrentUser, a screen size captured
 * from an Activity, and one analytics Tracker per TrackerName. Each Tracker is created on its
 * first request and then reused. ResetCurrentUser drops the user from memory and also overwrites
 * the saved login and password with empty strings. Until getScreenSize has run, the size getters
 * fall back to the resources' display metrics.
 */
package ru.dalvito.smartsocket2;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import ru.dalvito.smartsocket2.data.CurrentUser;

/**
 * Holds the logged-in user, the measured screen size and the analytics trackers.
 */
public class CustomApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private CurrentUser currentUser;
    private int screenWidth, screenHeight;
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public CurrentUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(CurrentUser user) {
        currentUser = user;
    }

    /**
     * Empty saved credentials are the logged-out state: ActivityMain then opens the start screen
     * instead, as the account tests check.
     */
    public void ResetCurrentUser() {
        currentUser = null;
        Utils.getInstance().SaveLoginPassword(this, "", "");
    }

    public void getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public int getScreenWidth() {
        return screenWidth > 0 ? screenWidth : getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return screenHeight > 0 ? screenHeight : getResources().getDisplayMetrics().heightPixels;
    }

    public synchronized Tracker getTracker(TrackerName id) {
        if (!trackers.containsKey(id)) {
            trackers.put(id, new Tracker());
        }
        return trackers.get(id);
    }
}
