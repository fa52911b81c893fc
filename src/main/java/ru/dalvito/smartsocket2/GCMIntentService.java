/*
 * Turns each GCM push message into a status-bar notification, an optional launcher badge count, a
 * refresh of the main screen and a stored notification record. onMessage reads text, title,
 * socket_id, event_type and an optional badge from the intent extras, drops messages whose title
 * or text is empty, and takes the icon of the matching socket from DataManager's current user. The
 * chosen drawable goes into the static currentId, which must be set before getNotificationIcon and
 * the builder read it. Any exception while handling a message is printed and that message produces
 * no notification.
 */
package ru.dalvito.smartsocket2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.dalvito.smartsocket2.data.PushNotifications;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class GCMIntentService extends GCMBaseIntentService {

    public final static String TAG = GCMIntentService.class.getSimpleName();
    public  static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * GCMBaseIntentService uses this sender id when registering the app with GCM.
	 */
	public GCMIntentService() {
		super(SENDER_ID);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {		
		return super.onRecoverableError(context, errorId);
	}	
	
	@Override
	protected void onError(Context context, String errorId) {		
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

    /**
     * Drawable resource for the notification now being built; it is written in onMessage, returned
     * by getNotificationIcon on older releases, and saved in the stored notification record.
     */
    private static int currentId;

    private int getNotificationIcon() {
        // Releases after KitKat (API 19) get the white small icon; KitKat and older reuse the
        // socket's own icon as the small icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT);
        return useWhiteIcon ? R.drawable.ic_launcher_white : currentId;
    }
	
	@Override
	protected void onMessage(Context context, Intent intent) {
        try {
            String text = (String) intent.getExtras().get("text");
            String title = (String) intent.getExtras().get("title");
            // A missing or non-numeric socket_id makes parseInt throw NumberFormatException, which
            // the catch below handles, so nothing is shown.
            int socket_id = Integer.parseInt((String) intent.getExtras().get("socket_id"));
            String type = (String) intent.getExtras().get("event_type");
            // -1 marks a push with no badge extra, which leaves the launcher count untouched.
            int badge = -1;
            if (intent.getExtras().get("badge") != null) {
                badge = Integer.parseInt((String) intent.getExtras().get("badge"));
            }

            Log.w("Log_intent", intent.getExtras().toString());

            if (text == null || text.equals("") || title == null || title.equals("")) {
                return;
            }

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            RingtoneManager.setActualDefaultRingtoneUri(GCMIntentService.this, RingtoneManager.TYPE_NOTIFICATION, alarmSound);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            long when = Calendar.getInstance().getTimeInMillis();

            // Default icon; it is replaced by the drawable named "rosett_icon_" plus the
            // choosenIconId of the socket whose socket_id matches the push, resolved by name with
            // getIdentifier.
            currentId = R.drawable.ic_launcher;

            if (DataManager.cApplication != null) {
                if (DataManager.cApplication.getCurrentUser() != null && DataManager.cApplication.getCurrentUser().getSocketList() != null) {

                    for (Socket r : DataManager.cApplication.getCurrentUser().getSocketList()) {
                        if (r != null && r.socket_id == socket_id) {
                            Log.w("Log_push", "r.choosenIconId" + r.choosenIconId);
                            currentId = getApplication().getResources().getIdentifier("rosett_icon_" + r.choosenIconId, "drawable", getApplication().getPackageName());
                            break;
                        }
                    }
                }
            }

            // Only non-negative values reach ShortcutBadger, so a badge of 0 is sent as a count of
            // 0; for example 250 is sent as 99.
            if (badge >= 0) {

                // Ограничиваем значок двумя цифрами
                if (badge > 99) {
                    badge = 99;
                }

                ShortcutBadger.with(getApplicationContext())
                        .count(badge);
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setWhen(when)
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), currentId))
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSound(alarmSound)
                            .setAutoCancel(true);


            Intent notificationIntent = new Intent(this, ActivityMain.class);
            notificationIntent.putExtra("push", true);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // With request code 0 and FLAG_UPDATE_CURRENT, each notification shares one
            // PendingIntent whose extras are refreshed to the latest intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();

            // The custom layout shows the socket icon, title and text; it is assigned after
            // build(), so it replaces the content view the builder made.
            RemoteViews contentViews = new RemoteViews(getPackageName(), R.layout.notification);
            contentViews.setImageViewResource(R.id.notification_image, currentId);
            contentViews.setTextViewText(R.id.notification_title, title);
            contentViews.setTextViewText(R.id.notification_text, text);

            notification.contentView = contentViews;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;

            // Truncating the millisecond timestamp to int gives pushes arriving at different
            // moments different ids, so they stack instead of replacing one another.
            int mId = (int) when;
            mNotificationManager.notify(mId, notification);

            // A visible ActivityMain is relaunched at once with the "update" extra; otherwise the
            // static flag is set so the update can happen later.
            if (ActivityMain.isOnTop) {
                Intent in = new Intent(this, ActivityMain.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("update", true);
                startActivity(in);
            } else {
                ActivityMain.needToUpdate = true;
            }

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            // The record keeps the icon, title, text, the time of receipt, the flag true and the
            // push's event type.
            DataManager.Get().PushNotifications.AddNewNotification(context,
                    new ru.dalvito.smartsocket2.data.Notification(currentId, title, text, calendar, true, type));
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

    /**
     * Counts stored notifications of type newNotification, giving 0 when the list is null.
     */
    protected int getNotificationsCount() {
        ArrayList<ru.dalvito.smartsocket2.data.Notification> notifications = DataManager.Get().PushNotifications.getNotifications(PushNotifications.NotificationType.newNotification);
        return notifications == null ? 0 : notifications.size();
    }

}
