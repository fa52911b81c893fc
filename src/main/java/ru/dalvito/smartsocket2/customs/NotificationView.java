/*
 * Binds one Notification to a row's icon, caption, description, time and star views.
 * SetDisplayObject stores the object and refreshes the views at once, so the same wrapper can be
 * rebound as rows are recycled. Caption and description are colored through a static map: red for
 * failures, losses and low-balance types, and black otherwise. A null object leaves the row's
 * views unchanged.
 */
package ru.dalvito.smartsocket2.customs;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.data.Notification;

public class NotificationView extends ItemView {
    private final ImageView iv_icon;
    private final TextView tv_caption;
    private final TextView tv_description;
    private final TextView tv_time;
    private final TextView tv_star;
    /**
     * The notification shown now; it is replaced on each SetDisplayObject.
     */
    private Notification DisplayObject;
    /**
     * Static and shared by every row; a type missing from the map falls back to the blank-key
     * entry.
     */
    private static HashMap<String, Integer> ColorMap = new HashMap<String, Integer>() {{
        put("device_login", Color.BLACK);
        put("fsk_module_abnormal", Color.RED);
        put("ac_power_source_lost", Color.RED);
        put("ac_power_source_restore", Color.BLACK);
        put("slave_paired", Color.BLACK);
        put("slave_detached", Color.BLACK);
        put("slave_connected_to_network", Color.BLACK);
        put("slave_disconnected_from_network", Color.RED);
        put("connection_with_socket_restored", Color.BLACK);
        put("connection_with_socket_lost", Color.RED);
        put("socket_turned_on", Color.BLACK);
        put("socket_turned_off", Color.RED);
        put("critical_temperature", Color.RED);
        put("sim_balance_update_received", Color.BLACK);
        put("insufficient_funds_on_account", Color.RED);
        put("socket_turned_off_by_schedule", Color.BLACK);
        put("socket_turned_on_by_schedule", Color.BLACK);
        put("socket_turned_off_by_user", Color.BLACK);
        put("socket_turned_on_by_user", Color.BLACK);
        put("socket_turned_on_by_hardware_button", Color.BLACK);
        put("socket_turned_off_by_hardware_button", Color.BLACK);
        put("socket_turned_on_by_climate_control", Color.BLACK);
        put("socket_turned_off_by_climate_control", Color.BLACK);
        put("socket_turned_on_by_timer", Color.BLACK);
        put("socket_turned_off_by_timer", Color.BLACK);
        put("temperature_sensor_connected", Color.BLACK);
        put("temperature_sensor_disconnected", Color.RED);
        put("manual_relay_switch", Color.BLACK);
        put("first_connection", Color.BLACK);
        put("critical", Color.RED);
        put("balance_check_done", Color.BLACK);
        put("balance_check_error", Color.RED);
        put("balance_check_error_no_answer", Color.RED);
        put("sim_low_balance", Color.RED);
        // Fallback entry used whenever a row is not colored by its type.
        put("", Color.BLACK);
    }};

    public NotificationView(View view) {
        super(view);
        // Views are looked up once per row, so later binds do not search the view tree.
        iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        tv_caption = (TextView) view.findViewById(R.id.tv_caption);
        tv_description = (TextView) view.findViewById(R.id.tv_description);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        tv_star = (TextView) view.findViewById(R.id.tv_star);
    }

    public void SetDisplayObject(Notification displayObject) {
        DisplayObject = displayObject;
        UpdateFromDisplayObject();
    }

    private void UpdateFromDisplayObject() {
        // With a null object nothing is touched, so the row keeps its previous content.
        if (DisplayObject != null) {
            iv_icon.setImageResource(DisplayObject.IconId);
            tv_caption.setText(DisplayObject.Name);
            tv_description.setText(DisplayObject.Description);
            // The HappenedAt text is preferred; getTime is used only when it is null.
            if (DisplayObject.HappenedAt != null) {
                tv_time.setText(DisplayObject.HappenedAt);
            } else {
                tv_time.setText(DisplayObject.getTime());
            }
            // GONE also frees the star's space, not just hides it.
            tv_star.setVisibility(DisplayObject.Visible ? View.VISIBLE : View.GONE);

            // Colors are applied only when IsError is non-empty and the type is mapped; otherwise
            // the blank type's color is set, so a recycled row does not keep an earlier color.
            if (DisplayObject.IsError != null && DisplayObject.IsError.length() > 0 && ColorMap.containsKey(DisplayObject.Type)) {
                // A "critical_temperature" notification with a non-empty IsError gets a red
                // caption and description; one of type "socket_turned_on" gets black.
                tv_caption.setTextColor(ColorMap.get(DisplayObject.Type));
                tv_description.setTextColor(ColorMap.get(DisplayObject.Type));
            } else {
                tv_caption.setTextColor(ColorMap.get(""));
                tv_description.setTextColor(ColorMap.get(""));
            }
        }

    }
}
