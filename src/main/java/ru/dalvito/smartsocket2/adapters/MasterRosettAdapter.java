/*
 * Binds a list of Socket objects to rows of two layouts. Master sockets get a full-size row with
 * balance, warning and signal views, and slave sockets get a smaller row without them.
 * getItemViewType picks the layout from is_master_socket, and getView builds a row once through
 * one of the two prototype builders, then rebinds every cached child view on each call because
 * rows are recycled. A static callback on Socket refreshes the whole list when a balance changes.
 * Taps on the warning views go to the single listener set through SetOnWarningListener, while
 * settings and balance taps open edit screens on the host ActivityMain or start a balance update
 * through SocketsService.
 */
package ru.dalvito.smartsocket2.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;
import ru.dalvito.smartsocket2.customs.Utils;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityEditRosett;
import ru.dalvito.smartsocket2.ui.ActivityEditRosettSlave;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class MasterRosettAdapter extends CustomBaseAdapter {
    private final Activity activity;
    /**
     * Height in pixels given to every row's halfSetLayout in getView.
     */
    private final int iconHeight;
    /**
     * Basis for the tag width cap: each tag text may be at most 30% of (deviceWidth - 100) pixels
     * wide.
     */
    private final int deviceWidth;
    /**
     * Holds at most one listener; while it is null, warning taps do nothing.
     */
    private OnClickListener warningListener;

    public MasterRosettAdapter(final Activity activity, List<?> someList, LayoutInflater inflater, int iconHeight, int deviceWidth) {
        super(someList, inflater);
        this.iconHeight = iconHeight;
        this.activity = activity;
        this.deviceWidth = deviceWidth;
        // The callback is registered through a static setter on Socket, not on one socket, and
        // each time it fires it refreshes every row of this adapter.
        Socket.setBalancePropertyChangedListener(new OnActionListener() {
            @Override
            public void OnAction() {
                // The callback moves to the UI thread because notifyDataSetChanged must run there,
                // whatever thread reports the balance change.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("Log_adapter", "Update");
                        Update();
                    }
                });
            }
        });

    }

    /**
     * Asks the list to call getView again for the visible rows, which then reread each Socket's
     * current fields; the balance callback uses it.
     */
    public void Update() {
        super.notifyDataSetChanged();
    }


    /**
     * Builds a recycled slave row and caches its child views in a ViewHolder tag. The slave layout
     * never gets tv_balance, iv_warning or warningView, so those holder fields stay null for type
     * 0 rows.
     */
    private View createSlavePrototype() {
        ViewHolder vh = new ViewHolder();
        View slavePrototypeConvertView = inflater.inflate(R.layout.view_added_rosett_slave, null, false);
        vh.selectedIcon = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_icon_selected);
        vh.statusIcon = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_rosett_status_icon);

        vh.balanceIcon = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_btn_balance);
        vh.settingIcon = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_btn_settings);
        vh.iconSlave = (TextView) slavePrototypeConvertView.findViewById(R.id.var_icon_slave);

        vh.icon = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_icon_img);
        vh.imgError = (ImageView) slavePrototypeConvertView.findViewById(R.id.img_error);
        vh.iconSchedule = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_icon_schedule);
        vh.iconTemperature = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_icon_temperature);
        vh.iconTimer = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_icon_timer);
        vh.iconSignal = (ImageView) slavePrototypeConvertView.findViewById(R.id.var_signal_icon);
        vh.name = (TextView) slavePrototypeConvertView.findViewById(R.id.var_rosett_name);
        vh.temperature = (TextView) slavePrototypeConvertView.findViewById(R.id.var_temperature_text);
        vh.tagsLayout = (LinearLayout) slavePrototypeConvertView.findViewById(R.id.var_tags_layout);
        vh.halfSetLayout = (LinearLayout) slavePrototypeConvertView.findViewById(R.id.var_half_set_layout);
        vh.middleLayout = (RelativeLayout) slavePrototypeConvertView.findViewById(R.id.var_middle_layout);
        vh.iconLayout = (RelativeLayout) slavePrototypeConvertView.findViewById(R.id.var_icon_layout);
        vh.errorScreenElectr = (RelativeLayout) slavePrototypeConvertView.findViewById(R.id.error_screen_electr);
        vh.errorScreenConnect = (RelativeLayout) slavePrototypeConvertView.findViewById(R.id.error_screen_connect);


        // Slave rows never show a slave-count badge, so it is hidden here; getView also hides it
        // on every bind before deciding for masters.
        vh.iconSlave.setVisibility(View.GONE);

        // Slave icons get the small dimension and master icons get var_icon_layout_size;
        // getDimension returns pixels, which are truncated to int here.
        ViewGroup.LayoutParams params = vh.iconLayout.getLayoutParams();
        params.width = (int) activity.getResources().getDimension(R.dimen.var_icon_layout_size_small);
        params.height = (int) activity.getResources().getDimension(R.dimen.var_icon_layout_size_small);
        vh.iconLayout.setLayoutParams(params);
        // INVISIBLE rather than GONE keeps the signal icon's space in the layout; getView sets
        // both of these views again on every bind.
        vh.iconSignal.setVisibility(View.INVISIBLE);
        vh.errorScreenConnect.setVisibility(View.GONE);

        slavePrototypeConvertView.setTag(vh);
        return slavePrototypeConvertView;
    }

    /**
     * Builds a recycled master row the same way as createSlavePrototype, but with the full-size
     * icon layout, a visible slave badge and the three balance and warning views that only the
     * master layout provides. getView touches those three views only for master sockets.
     */
    private View createMasterPrototype() {
        ViewHolder vh = new ViewHolder();
        View masterPrototypeConvertView = inflater.inflate(R.layout.view_added_rosett, null, false);
        vh.selectedIcon = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_icon_selected);
        vh.statusIcon = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_rosett_status_icon);

        vh.balanceIcon = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_btn_balance);
        vh.settingIcon = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_btn_settings);
        vh.iconSlave = (TextView) masterPrototypeConvertView.findViewById(R.id.var_icon_slave);

        vh.icon = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_icon_img);
        vh.imgError = (ImageView) masterPrototypeConvertView.findViewById(R.id.img_error);
        vh.iconSchedule = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_icon_schedule);
        vh.iconTemperature = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_icon_temperature);
        vh.iconTimer = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_icon_timer);
        vh.iconSignal = (ImageView) masterPrototypeConvertView.findViewById(R.id.var_signal_icon);
        vh.name = (TextView) masterPrototypeConvertView.findViewById(R.id.var_rosett_name);
        vh.temperature = (TextView) masterPrototypeConvertView.findViewById(R.id.var_temperature_text);
        vh.tagsLayout = (LinearLayout) masterPrototypeConvertView.findViewById(R.id.var_tags_layout);
        vh.halfSetLayout = (LinearLayout) masterPrototypeConvertView.findViewById(R.id.var_half_set_layout);
        vh.middleLayout = (RelativeLayout) masterPrototypeConvertView.findViewById(R.id.var_middle_layout);
        vh.iconLayout = (RelativeLayout) masterPrototypeConvertView.findViewById(R.id.var_icon_layout);
        vh.errorScreenElectr = (RelativeLayout) masterPrototypeConvertView.findViewById(R.id.error_screen_electr);
        vh.errorScreenConnect = (RelativeLayout) masterPrototypeConvertView.findViewById(R.id.error_screen_connect);
        // The badge starts visible here, but getView sets it from the slave count on every bind.
        vh.iconSlave.setVisibility(View.VISIBLE);
        vh.tv_balance = (TextView) masterPrototypeConvertView.findViewById(R.id.tv_balance);
        vh.iv_warning = (ImageView) masterPrototypeConvertView.findViewById(R.id.iv_warning);
        vh.warningView = masterPrototypeConvertView.findViewById(R.id.warningView);

        ViewGroup.LayoutParams params = vh.iconLayout.getLayoutParams();
        params.width = (int) activity.getResources().getDimension(R.dimen.var_icon_layout_size);
        params.height = (int) activity.getResources().getDimension(R.dimen.var_icon_layout_size);
        vh.iconLayout.setLayoutParams(params);

        masterPrototypeConvertView.setTag(vh);
        return masterPrototypeConvertView;
    }

    /**
     * Returns 1 for master sockets and 0 for slaves. These values must stay in
     * 0..getViewTypeCount()-1, and the switch in getView handles exactly these two. The list
     * recycles a row only into positions of the same type, so a master row's holder always has the
     * balance views.
     */
    @Override
    public int getItemViewType(int position) {
        Socket socket = (Socket) getItem(position);
        return socket.is_master_socket ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    public void SetOnWarningListener(OnClickListener listener) {
        warningListener = listener;
    }

    /**
     * Forwards a tap to the registered listener together with the tapped view; with no listener
     * set, the tap is ignored.
     */
    private void onWarning(View v) {
        if (warningListener != null)
            warningListener.onClick(v);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Socket socket = (Socket) getItem(position);
        int type = getItemViewType(position);
        System.out.println("getView " + position + " " + convertView + " type = " + type);

        // Only a fresh row is built here; a recycled row already carries a ViewHolder of the
        // matching type, since the list hands back views by getItemViewType.
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = createSlavePrototype();
                    break;
                case 1:
                    convertView = createMasterPrototype();
                    break;
            }
        }
        final ViewHolder vh = (ViewHolder) convertView.getTag();
        // Loaded on each bind and shared by the automatic spinner start below and by this row's
        // balance tap listener.
        final Animation animationRotateCenter = AnimationUtils.loadAnimation(activity,
                R.anim.rotate_center);
        // Cap for each tag's text width; for example, a deviceWidth of 1080 gives (1080 - 100) *
        // 0.3 = 294 pixels, truncated to int.
        final int textWidth = (int) ((deviceWidth - 100) * 0.3);
        // Listeners are set again on every bind so that they capture this position's socket rather
        // than the socket the recycled row showed last.
        vh.settingIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity != null) {
                    // Masters and slaves have separate edit screens, and both receive the socket
                    // under ROSETT_BUNDLE_NAME. The cast requires the host activity to be an
                    // ActivityMain, or it throws ClassCastException.
                    if (socket.is_master_socket) {
                        Intent intent = new Intent(activity, ActivityEditRosett.class);
                        intent.putExtra("ROSETT_BUNDLE_NAME", socket);
                        ((ActivityMain) activity).startSocketActivity(intent, 0);
                    } else {
                        Intent intent = new Intent(activity, ActivityEditRosettSlave.class);
                        intent.putExtra("ROSETT_BUNDLE_NAME", socket);
                        ((ActivityMain) activity).startSocketActivity(intent, 0);
                    }
                }
            }
        });
        // The balance views are non-null here because a master socket's row always comes from
        // createMasterPrototype.
        if (socket.is_master_socket) {
            Log.w("Log_balance", "balance = " + socket.getSocketBalance());
            // A balance of exactly 0 shows the placeholder ---,-- instead; any other value is
            // inserted by its string form, followed by the ruble suffix.
            vh.tv_balance.setText(String.format("%s р.", socket.getSocketBalance() == 0 ? "---,--" : socket.getSocketBalance()));
            // A failed balance read turns the text red and shows both warning views; otherwise the
            // warning views are removed from the layout.
            vh.tv_balance.setTextColor(socket.is_balance_failed ? Color.RED : Color.BLACK);
            vh.iv_warning.setVisibility(socket.is_balance_failed ? View.VISIBLE : View.GONE);
            vh.warningView.setVisibility(socket.is_balance_failed ? View.VISIBLE : View.GONE);
            vh.balanceIcon.setVisibility(View.VISIBLE);
            // All three balance views report to the same warning listener through onWarning.
            vh.iv_warning.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onWarning(v);
                }
            });
            vh.tv_balance.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onWarning(v);
                }
            });
            vh.warningView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onWarning(v);
                }
            });
            // The spinner reflects an update already in progress, and a recycled row that was
            // spinning stops when this socket is idle.
            if (socket.getIsBalanceUpdating())
                vh.balanceIcon.startAnimation(animationRotateCenter);
            else
                vh.balanceIcon.clearAnimation();
        } else {
            // Slave rows hide the balance button, so the click listener set below does not fire
            // for them.
            vh.balanceIcon.setVisibility(View.GONE);
        }

        vh.balanceIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order. With no balance support, the user is offered a link
                // opened in the browser. With balance support but no USSD setup, the user is
                // offered the master edit screen. Only when both exist and no update is running
                // does a new update start.
                if (!socket.getBalanceAvailable()) {
                    Utils.ShowAlert(activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Both the link text and startActivity go through
                                    // DataManager.context rather than through the activity.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.context.getString(R.string.check_link)));
                                    DataManager.context.startActivity(browserIntent);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, DataManager.context.getString(R.string.check_more),
                            DataManager.context.getString(R.string.check_close),
                            DataManager.context.getString(R.string.check_message));
                } else if (!socket.ussdAvailable()) {
                    Utils.ShowAlert(activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(activity, ActivityEditRosett.class);
                                    intent.putExtra("ROSETT_BUNDLE_NAME", socket);
                                    intent.putExtra("scroll_to_ussd", true);
                                    ((ActivityMain) activity).startSocketActivity(intent, 0);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, DataManager.context.getString(R.string.ussd_more),
                            DataManager.context.getString(R.string.ussd_close),
                            DataManager.context.getString(R.string.ussd_message));
                } else if (socket.getBalanceAvailable() && !socket.getIsBalanceUpdating()) {
                    // The getBalanceAvailable() test is already known to be true at this point, so
                    // only the updating flag matters, and it blocks a second request while one is
                    // running. The spinner starts at once, and a later bind that sees no update in
                    // progress stops it.
                    vh.balanceIcon.startAnimation(animationRotateCenter);
                    SocketsService.getInstance().UpdateBalance(socket);
                }
            }
        });

        // Recycled rows still hold the previous socket's tag chips, so the chips are cleared
        // before up to three tags are added.
        vh.tagsLayout.removeAllViews();

        // tag device
        if (socket.tag_device != null && !socket.tag_device.equals("null") && !socket.tag_device.equals("")) {
            // Reached only for a tag that is not null, not empty and not the literal text null;
            // each such tag gets its own inflated chip, with width capped at textWidth.
            LinearLayout tagDeviceLayout = (LinearLayout) inflater.inflate(R.layout.view_rosett_tag,
                    null, false);
            TextView deviceText = (TextView) tagDeviceLayout.findViewById(R.id.vrt_tag);
            deviceText.setMaxWidth(textWidth);
            deviceText.setText(socket.tag_device);
            vh.tagsLayout.addView(tagDeviceLayout);
        }

        // tag in room
        if (socket.tag_in_room != null && !socket.tag_in_room.equals("null") && !socket.tag_in_room.equals("")) {
            LinearLayout tagPlaceLayout = (LinearLayout) inflater.inflate(R.layout.view_rosett_tag,
                    null, false);
            TextView placeText = (TextView) tagPlaceLayout.findViewById(R.id.vrt_tag);
            placeText.setMaxWidth(textWidth);
            placeText.setText(socket.tag_in_room);
            vh.tagsLayout.addView(tagPlaceLayout);
        }

        // tag place in room
        if (socket.tag_place_in_room != null && !socket.tag_place_in_room.equals("null") && !socket.tag_place_in_room.equals("")) {
            LinearLayout tagWhereLayout = (LinearLayout) inflater.inflate(R.layout.view_rosett_tag,
                    null, false);
            TextView whereText = (TextView) tagWhereLayout.findViewById(R.id.vrt_tag);
            whereText.setMaxWidth(textWidth);
            whereText.setText(socket.tag_place_in_room);
            vh.tagsLayout.addView(tagWhereLayout);
        }

        // Each feature icon is set both ways because a recycled row may still carry the previous
        // socket's visibility.
        if (socket.hasSchedule()) {
            vh.iconSchedule.setVisibility(View.VISIBLE);
        } else {
            vh.iconSchedule.setVisibility(View.GONE);
        }

        if (socket.hasClimatControle()) {
            vh.iconTemperature.setVisibility(View.VISIBLE);
        } else {
            vh.iconTemperature.setVisibility(View.GONE);
        }

        if (socket.hasTimer()) {
            vh.iconTimer.setVisibility(View.VISIBLE);
        } else {
            vh.iconTimer.setVisibility(View.GONE);
        }

        // The selection mark may be hidden again below if the socket is in an error state.
        if (socket.isChoosen)
            vh.selectedIcon.setVisibility(View.VISIBLE);
        else
            vh.selectedIcon.setVisibility(View.GONE);

        // Positive readings get a plus sign and every non-empty reading gets the unit: 23 becomes
        // +23 °C, 0 becomes 0 °C and -5 becomes -5 °C, while an empty reading stays empty. A
        // non-empty reading must parse as an integer.
        if (socket.is_temperature_sensor_connected) {
            String text = socket.temperature;
            if (!text.equals("")) {
                if (Integer.parseInt(text) > 0)
                    text = "+" + text;
                text = text + " °C";
            }
            vh.temperature.setText(text);
        } else {
            vh.temperature.setText("");
        }

        // The icon resource is looked up by name; for example, choosenIconId 3 resolves the
        // drawable rosett_icon_3 in the app package.
        int iconId = activity.getResources().getIdentifier(
                "rosett_icon_" + socket.choosenIconId, "drawable",
                activity.getPackageName());
        vh.icon.setImageResource(iconId);

        vh.name.setText(socket.name);

        // height icon_half
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, iconHeight);
        // Every row's halfSetLayout gets the full width and the fixed iconHeight, replacing
        // whatever layout params it had.
        vh.halfSetLayout.setLayoutParams(lp);
        // All error views start hidden on each bind, and the error checks below turn on at most
        // one error screen.
        vh.imgError.setVisibility(View.GONE);
        vh.errorScreenElectr.setVisibility(View.GONE);
        vh.errorScreenConnect.setVisibility(View.GONE);

        // Hidden for every row first, so slave rows and masters without slaves show no badge.
        vh.iconSlave.setVisibility(View.GONE);
        if (socket.is_master_socket) {
            // A signal of -1 means no reading and hides the icon; otherwise the strength picks one
            // of four images. For example, 60 gives rosett_signal_2, and exactly 20 gives
            // rosett_signal_0 because each bound is strict.
            if (socket.signal == -1)
                vh.iconSignal.setVisibility(View.INVISIBLE);
            else if (socket.signal > 75)
                vh.iconSignal.setImageResource(R.drawable.rosett_signal_3);
            else if (socket.signal > 50)
                vh.iconSignal.setImageResource(R.drawable.rosett_signal_2);
            else if (socket.signal > 20)
                vh.iconSignal.setImageResource(R.drawable.rosett_signal_1);
            else
                vh.iconSignal.setImageResource(R.drawable.rosett_signal_0);

            // For example, a master with 2 slaves shows the badge with the text 2.
            int slavesCount = socket.getSlaves().length;
            if (slavesCount == 0)
                vh.iconSlave.setVisibility(View.GONE);
            else {
                vh.iconSlave.setVisibility(View.VISIBLE);
                vh.iconSlave.setText(Integer.toString(slavesCount));
            }
        }

        // Master rows with a signal reading show the signal icon; the error states below can
        // still hide it again.
        if (socket.is_master_socket && socket.signal != -1) {
            vh.iconSignal.setVisibility(View.VISIBLE);
        }

        // Only the first matching state applies, in the order power lost, slave disconnected,
        // offline. Each of these states hides the selection mark and the signal icon and shows the
        // shared error image with one of the two error screens.
        if (socket.is_power_lost) {
            vh.selectedIcon.setVisibility(View.GONE);
            vh.errorScreenElectr.setVisibility(View.VISIBLE);
            vh.errorScreenConnect.setVisibility(View.GONE);
            vh.imgError.setVisibility(View.VISIBLE);

            vh.iconSignal.setVisibility(View.INVISIBLE);
        } else if (socket.slave_disconnected_from_network) {
            vh.imgError.setVisibility(View.VISIBLE);
            vh.errorScreenConnect.setVisibility(View.VISIBLE);
            vh.errorScreenElectr.setVisibility(View.GONE);
            vh.selectedIcon.setVisibility(View.GONE);

            vh.iconSignal.setVisibility(View.INVISIBLE);
        } else if (!socket.is_online) {
            vh.imgError.setVisibility(View.VISIBLE);
            vh.errorScreenConnect.setVisibility(View.VISIBLE);
            vh.errorScreenElectr.setVisibility(View.GONE);
            vh.selectedIcon.setVisibility(View.GONE);

            vh.iconSignal.setVisibility(View.INVISIBLE);
        }

        // The relay state picks the status image for every row, whether or not an error screen is
        // showing.
        if (socket.state_relay)
            vh.statusIcon.setImageResource(R.drawable.rosett_statuc_icon_turn_on);
        else
            vh.statusIcon.setImageResource(R.drawable.rosett_statuc_icon);
        return convertView;
    }

    /**
     * Caches each row's child views in its tag so that rebinding skips findViewById; the
     * master-only fields stay null in slave rows.
     */
    private class ViewHolder {
        ImageView selectedIcon;
        ImageView statusIcon;
        ImageView settingIcon;
        ImageView balanceIcon;
        TextView iconSlave;
        ImageView imgError;
        ImageView imgErrorSlave;
        ImageView icon;
        ImageView iconSchedule;
        ImageView iconTemperature;
        ImageView iconTimer;
        ImageView iconSignal;
        TextView name;
        TextView temperature;
        LinearLayout tagsLayout;
        LinearLayout halfSetLayout;
        RelativeLayout middleLayout;
        RelativeLayout iconLayout;
        RelativeLayout errorScreenElectr;
        RelativeLayout errorScreenConnect;
        ImageView iv_warning;
        TextView tv_balance;
        View warningView;
    }
}
