/*
 * Base fragment that shows a badge with the number of new push notifications.
 * DrawNotificationsSize schedules a one-shot update 2 seconds later. The timer task then switches
 * back to the UI thread, finds the badge under the given root and sets its text and visibility.
 * onStop cancels the pending timer.
 */
package ru.dalvito.smartsocket2.customs;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.data.Notification;
import ru.dalvito.smartsocket2.data.PushNotifications;
import ru.dalvito.smartsocket2.net.DataManager;

public class MenuFragment extends Fragment {
    private UpdateTimerTask task;
    private Timer timer;

    /**
     * Uses the new-notification counter, but reports zero whenever the new-notification list is
     * null.
     */
    protected int getNotificationsCount() {
        ArrayList<Notification> array = DataManager.Get().PushNotifications.getNotifications(PushNotifications.NotificationType.newNotification);
        int count = DataManager.Get().PushNotifications.getNewNotificationCount();
        if (array == null)
            count = 0;
        return count;
    }


    protected void DrawNotificationsSize(final View root) {
        // Skipped when the fragment is not attached to an activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each call creates a new Timer and replaces the field, so onStop cancels only
                    // the latest one.
                    timer = new Timer();
                    task = new UpdateTimerTask(root);
                    // Fires once, 2000 ms after scheduling.
                    timer.schedule(task, 2000);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // timer is still null when DrawNotificationsSize was never called.
        if (timer != null)
            timer.cancel();
    }

    private class UpdateTimerTask extends TimerTask {

        View root;

        UpdateTimerTask(View root) {
            this.root = root;
        }

        public void run() {
            // Checked again because the fragment may have been detached during the delay.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv_notifications_count = (TextView) root.findViewById(R.id.tv_notifications_count);
                        int size = getNotificationsCount();
                        // 150 shows as "99+", 7 as "7", and 0 hides the badge.
                        if (size > 99) {
                            tv_notifications_count.setText("99+");
                        } else {
                            tv_notifications_count.setText(String.format("%d", size));
                        }
                        tv_notifications_count.setVisibility((size == 0 ? View.GONE : View.VISIBLE));
                    }
                });
            }
        }
    }


}
