/*
 * Binds NotificationSetting entries to rows of two layouts: critical temperature and critical
 * balance items use view_notification_temperature, and every other type uses
 * view_row_notifications_settings. No view types are declared, so a recycled row may have the
 * other layout. getView detects this from the cached icon's view id and inflates a fresh row when
 * the layout does not match. Plain rows show their icon only while the setting is enabled, and
 * every row shows the setting's name.
 */
package ru.dalvito.smartsocket2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;
import ru.dalvito.smartsocket2.data.NotificationSetting;

public class NotificationsSettingsAdapter extends CustomBaseAdapter {

    public NotificationsSettingsAdapter(List<?> someList, LayoutInflater inflater) {
        super(someList, inflater);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isSettingNotification;
        ViewHolder vh;
        NotificationSetting notification = (NotificationSetting) getItem(position);

        // Only these two types use the temperature layout; every other type takes the plain
        // settings row.
        if (notification.type == NotificationSetting.TypeOfNotification.critical_temperature_item ||
                notification.type == NotificationSetting.TypeOfNotification.critical_balance_item)
            isSettingNotification = true;
        else
            isSettingNotification = false;

        if (convertView == null) {
            vh = new ViewHolder();
            if (isSettingNotification) {
                convertView = inflater.inflate(R.layout.view_notification_temperature, null,
                        false);
                vh.icon = (ImageView) convertView.findViewById(R.id.vnt_img);
                vh.text = (TextView) convertView.findViewById(R.id.vnt_text);
            } else {
                convertView = inflater.inflate(R.layout.view_row_notifications_settings, null,
                        false);
                vh.icon = (ImageView) convertView.findViewById(R.id.vrns_img);
                vh.text = (TextView) convertView.findViewById(R.id.vrns_text);
            }
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();

            // A cached icon with id vrns_img marks the plain layout, so a critical item landing on
            // it needs a new row; the next branch handles the opposite case, where a plain item
            // lands on a temperature row.
            if (isSettingNotification && vh != null && vh.icon.getId() == R.id.vrns_img) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.view_notification_temperature, null,
                        false);
                vh.icon = (ImageView) convertView.findViewById(R.id.vnt_img);
                vh.text = (TextView) convertView.findViewById(R.id.vnt_text);
                convertView.setTag(vh);
            } else if (!isSettingNotification && vh != null && vh.icon.getId() != R.id.vrns_img) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.view_row_notifications_settings, null,
                        false);
                vh.icon = (ImageView) convertView.findViewById(R.id.vrns_img);
                vh.text = (TextView) convertView.findViewById(R.id.vrns_text);
                convertView.setTag(vh);
            }
        }

        // INVISIBLE keeps the icon's space in the row; critical rows leave their icon untouched.
        if (!isSettingNotification) {
            if (notification.enable) {
                vh.icon.setVisibility(View.VISIBLE);
            } else {
                vh.icon.setVisibility(View.INVISIBLE);
            }
        }
        vh.text.setText(notification.name);

        return convertView;
    }

    /**
     * Holds the two child views of either layout; the icon's id tells which layout they came from.
     */
    private class ViewHolder {
        ImageView icon;
        TextView text;
    }
}
