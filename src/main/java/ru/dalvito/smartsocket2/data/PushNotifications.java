package ru.dalvito.smartsocket2.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.listeners.OnActionListener;

/**
 * Keeps two notification lists in memory and persists each one as JSON in SharedPreferences, in a
 * file named after this class.
 */
public final class PushNotifications {

    public enum NotificationType {
        newNotification,
        oldNotification
    }

    /**
     * The add methods recreate the lists when null, because RestPushNotofication and other writers
     * may swap in new list objects.
     */
    private ArrayList<Notification> newNotifications = new ArrayList<>();

    private ArrayList<Notification> oldNotifications = new ArrayList<>();

    private OnActionListener pushListener;
    public final static String NEW_NOTIFICATIONS = "NEW_NOTIFICATIONS";
    public final static String OLD_NOTIFICATIONS = "OLD_NOTIFICATIONS";
    /**
     * This count is set from outside and is never derived from newNotifications.size(), so the two
     * can differ.
     */
    private int newNotificationCount;

    private Context context;

    /**
     * Constructor for new instance of PushNotification class
     *
     * @param context - Context for get preferences
     */
    public PushNotifications(Context context) {
        this.context = context;
    }

    /**
     * Set the new notification count and notify the push listener
     *
     * @param newNotificationCount count of new notifications
     */
    public void setNewNotificationCount(int newNotificationCount) {
        this.newNotificationCount = newNotificationCount;
        // The listener runs on every count change, even when the value did not change.
        this.OnPushReceived();
    }

    /**
     * Return count of new notifications
     *
     * @return newNotificationCount
     */
    public int getNewNotificationCount() {
        return newNotificationCount;
    }

    /**
     * Clear new notifications array
     */
    public void clearNewNotofications() {
        newNotifications.clear();
    }

    /**
     * Clear old notifications array
     */
    public void clearOldNotofications() {
        oldNotifications.clear();
    }

    /**
     * Get notifications by type
     *
     * @param type of notifications. Must be from newNotification, oldNotification
     * @return ArrayList of Notification class
     */
    public ArrayList<Notification> getNotifications(final NotificationType type) {
        // Returns the live list and not a copy, so changes made by callers show up in later saves.
        ArrayList<Notification> val = null;
        switch (type) {
            case newNotification:
                val = newNotifications;
                break;
            case oldNotification:
                val = oldNotifications;
                break;
        }
        return val;
    }

    /**
     * Add notification to the beginning of the new notifications list, save the list and notify the push listener.
     *
     * @param context        Application context. Use for load SharedPreferences
     * @param notification   Notification object
     * @see #AddOldNotification(Context, Notification)
     * @see #saveNotifiacations(Context, NotificationType)
     * @see #getSavedNotifications(Context, NotificationType)
     */
    public void AddNewNotification(Context context, Notification notification) {
        if (newNotifications == null)
            newNotifications = new ArrayList<>();
        // Inserting at index 0 keeps the newest notification first; the old list appends instead,
        // so the two lists have opposite order.
        this.newNotifications.add(0, notification);
        // The list is saved before the listener runs, so a listener that reloads from preferences
        // sees the new entry.
        saveNotifiacations(context, NotificationType.newNotification);
        this.OnPushReceived();
    }

    /**
     * Add notification to the end of the old notifications list, save the list and notify the push listener.
     *
     * @param context        Application context. Use for load SharedPreferences
     * @param notification   Notification object
     * @see #AddNewNotification(Context, Notification)
     * @see #saveNotifiacations(Context, NotificationType)
     * @see #getSavedNotifications(Context, NotificationType)
     */
    public void AddOldNotification(Context context, Notification notification) {
        if (oldNotifications == null)
            oldNotifications = new ArrayList<>();
        this.oldNotifications.add(notification);
        saveNotifiacations(context, NotificationType.oldNotification);
        this.OnPushReceived();
    }

    public void UpdateBalanceFailed(){
        // Clears the failed-balance flag only on master sockets from SocketsService; slaves keep
        // their flag.
        for (Socket s : SocketsService.getInstance().getAllMaster()) {
            s.is_balance_failed = false;
        }
    }

    /**
     * Notify the push listener, if one is set.
     *
     * @see #SetOnPushReceived(OnActionListener)
     */
    public void OnPushReceived() {
        if (pushListener != null)
            pushListener.OnAction();
    }

    /***
     * Set the listener for push receiving
     * @param listener OnActionListener
     * @see #OnPushReceived()
     */
    public void SetOnPushReceived(OnActionListener listener) {
        pushListener = listener;
    }

    /**
     * Remove old notifications that are older than one day and save the rest.
     */
    public void UpdateNotifications() {
        // The cutoff is exactly 24 hours back by the calendar; for example, run at 10:00 it drops
        // entries timed before 10:00 the day before.
        Date d = new Date();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        for (Iterator<Notification> i = oldNotifications.iterator(); i.hasNext(); ) {
            Notification item = i.next();
            // Entries with no Time are kept forever. Only old notifications are pruned; new ones
            // are never aged out.
            if (item != null && item.Time != null && item.Time.before(calendar))
                i.remove();
        }

        // Uses the context stored by the constructor, so this needs a non-null context passed at
        // construction.
        saveNotifiacations(context, NotificationType.oldNotification);
    }

    /**
     * Save notifications of the given type to SharedPreferences as JSON.
     *
     * @param context application context for get SharedPreferences
     * @param type    Type of notification. Must be from newNotification, oldNotification
     * @see #newNotifications
     * @see #oldNotifications
     */
    public void saveNotifiacations(final Context context, final NotificationType type) {
        // The file name comes from getClass(), so a subclass would read
        // and write a different file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        ArrayList<Notification> notifications = new ArrayList<>();
        String json = "";

        switch (type) {
            case newNotification:
                notifications = newNotifications;
                // A null list writes nothing, and the value stored before stays in place.
                if (notifications != null) {
                    json = gson.toJson(notifications);
                    editor.putString(NEW_NOTIFICATIONS, json);
                    // commit() writes synchronously, which blocks the calling thread until the
                    // disk write ends.
                    editor.commit();
                }
                break;
            case oldNotification:
                notifications = oldNotifications;
                if (notifications != null) {
                    json = gson.toJson(notifications);
                    editor.putString(OLD_NOTIFICATIONS, json);
                    editor.commit();
                }
                break;
        }
    }

    /**
     * Load saved notifications of the given type from SharedPreferences.
     *
     * @param context application context for get SharedPreferences
     * @param type    Type of notification. Must be from newNotification, oldNotification
     * @return notification ArrayList
     * @see #newNotifications
     * @see #oldNotifications
     */
    public ArrayList<Notification> getSavedNotifications(final Context context, final NotificationType type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        String json = "";

        switch (type) {
            case newNotification:
                // A missing key gives "[]", so the first load returns an empty list and not null.
                json = sharedPreferences.getString(NEW_NOTIFICATIONS, "[]");
                break;
            case oldNotification:
                json = sharedPreferences.getString(OLD_NOTIFICATIONS, "[]");
                break;
        }
        Gson gson = new Gson();
        // Returns a new list and does not replace newNotifications or oldNotifications; callers
        // must assign it themselves.
        ArrayList<Notification> notifications = gson.fromJson(json, new TypeToken<ArrayList<Notification>>() {
        }.getType());
        return notifications;
    }

    /**
     * Empties both stored lists and the in-memory lists, but leaves newNotificationCount unchanged
     * and does not call the listener.
     */
    public void RestPushNotofication(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(NEW_NOTIFICATIONS, "[]");
        editor.commit();

        editor.putString(OLD_NOTIFICATIONS, "[]");
        editor.commit();

        newNotifications = new ArrayList<>();
        oldNotifications = new ArrayList<>();
    }
}
