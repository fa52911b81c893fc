/*
 * Builds the notification-settings list for one notification type and keeps it in line with the
 * rules stored in DataManager. onCreate parses the rule JSON with Gson and turns
 * critical-temperature and low-balance rules into per-socket entries. For each kind that has
 * entries, it enables the parent row and inserts a settings row into the shared NotificationRules
 * singleton. Taps on parent rows enable or disable a kind, taps on settings rows open
 * ActivityCriticalTemperature or ActivityLowBalance, and onResume removes a settings row whose
 * per-socket entries are all disabled. The type travels through the NOTIFICATION_TYPE extra to
 * every screen opened here, and leaving by back saves through DataManager.
 */
package ru.dalvito.smartsocket2.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.adapters.NotificationsSettingsAdapter;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.data.CriticalTemperature;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.data.NotificationSetting;
import ru.dalvito.smartsocket2.data.RosettInner.LowBalance;
import ru.dalvito.smartsocket2.data.RulesOfNotification;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.settings.ActivityLowBalance;

public class ActivityNotifications extends CustomActivity implements View.OnClickListener {

    /**
     * Intent extra key. Its value must be the exact name of a NotificationRules.NotificationTypes
     * constant, because onCreate passes it to valueOf, which throws IllegalArgumentException for
     * any other string.
     */
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    private ListView listView;
    private Context context;
    private NotificationsSettingsAdapter adapter = null;

    private ArrayList<NotificationSetting> list;

    private NotificationRules.NotificationTypes notificationType;

    /**
     * Rules parsed from the JSON in onCreate. Only entries whose event_type is
     * critical_temperature or low_balance_of_sim are used.
     */
    private ArrayList<RulesOfNotification> rulesOfNotifications;

    private ImageView TemperatureImage;
    private RelativeLayout TemperatureClickLayout, TemperatureLayout;

    /**
     * A single Toast reused by showToast, so repeated taps replace its text instead of queuing
     * several toasts.
     */
    private Toast currentToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        context = this;

        // The same extra is read again below as the key for the rule JSON, so the enum and the
        // JSON always refer to one type.
        notificationType = NotificationRules.NotificationTypes.valueOf(getIntent().getExtras().getString(NOTIFICATION_TYPE));

        // DataManager.Init must run before the DataManager.Get calls below and in the click
        // handlers.
        DataManager.Init(this);
        list = NotificationRules.getInstance().getRulesList(notificationType);

        String response;
        response = DataManager.Get().getNotificationRuleJson(getIntent().getExtras().getString(NOTIFICATION_TYPE));

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // RulesOfNotification objects rather than untyped maps.
        rulesOfNotifications = gson.fromJson(response, new TypeToken<ArrayList<RulesOfNotification>>() {
        }.getType());

        ArrayList<CriticalTemperature> criticalTemperatureArrayList = new ArrayList<>();
        ArrayList<LowBalance> lowBalanceArrayList = new ArrayList<>();

        CriticalTemperature ct ;
        // Every critical_temperature rule becomes an enabled CriticalTemperature entry. It carries
        // its socket id twice, once as a number and once as decimal text, plus the min_t and max_t
        // limits.
        for(int i = 0; i < rulesOfNotifications.size(); i++){
            if(rulesOfNotifications.get(i).event_type.equals("critical_temperature")){
                ct = new CriticalTemperature(rulesOfNotifications.get(i).socket_id,
                                                                            "" + rulesOfNotifications.get(i).socket_id,
                                                                            notificationType.toString(),
                                                                            true,
                                                                            rulesOfNotifications.get(i).event_settings.min_t,
                                                                            rulesOfNotifications.get(i).event_settings.max_t);
                criticalTemperatureArrayList.add(ct);
            }
        }

        LowBalance lb ;
        for(int i = 0; i < rulesOfNotifications.size(); i++){
            // A low_balance_of_sim rule is taken only when it has event_settings, since its
            // threshold is read from there. Rules without it are skipped.
            if(rulesOfNotifications.get(i).event_type.equals("low_balance_of_sim") && rulesOfNotifications.get(i).event_settings != null){
                lb = new LowBalance(rulesOfNotifications.get(i).socket_id,
                                    "" + rulesOfNotifications.get(i).socket_id,
                                    notificationType.toString(),
                                    true,
                                    rulesOfNotifications.get(i).event_settings.low_balance_of_sim);
                lowBalanceArrayList.add(lb);
            }
        }


        // If critical temperature rules exist
        if(criticalTemperatureArrayList.size() > 0){
            // parentIndex ends at the last row whose type is critical_temperature, or stays 0 if
            // no row matches. For row types [other, critical_temperature, other] the loop leaves
            // it at 1.
            int parentIndex = 0;
            for(int k = 0; k < NotificationRules.getInstance().getRulesList(notificationType).size(); k++){
                if(NotificationRules.getInstance().getRulesList(notificationType).get(k).type == NotificationSetting.TypeOfNotification.critical_temperature){
                    parentIndex = k;
                }
            }

            list.get(parentIndex).enable = true;

            // The enabled flag is written back to the singleton through UpdateRule, as every
            // change in this class is.
            NotificationRules.getInstance().UpdateRule(notificationType, list.get(parentIndex));

            // The settings row is inserted directly after its parent, at parentIndex + 1. onResume
            // looks for the parent in the row above a settings row, and the confirmation dialog
            // removes the row at the parent's position plus one.
            NotificationSetting criticalTemperature = new NotificationSetting(
                    context.getString(R.string.notification_setting_temperature), "critical_temperature_item", "",
                    false, NotificationSetting.TypeOfNotification.critical_temperature_item);
            // Add item
            NotificationRules.getInstance().AddRule(notificationType, criticalTemperature, parentIndex + 1);
            NotificationRules.getInstance().UpdateRule(notificationType, criticalTemperature);

            // CheckTemperatureSwitcher later reads this stored flag back into a row's enable
            // state.
            DataManager.Get().setCriticalEnabled(notificationType, true);

            // onResume counts these per-socket entries to decide whether the settings row stays.
            NotificationRules.getInstance().setCriticalTemperatureList(notificationType, criticalTemperatureArrayList);

        }


        // If low balance
        if(lowBalanceArrayList.size() > 0){
            // Same search as above, but for the critical_balance row, again keeping the last match
            // or 0.
            int parentIndex = 0;
            for(int k = 0; k < NotificationRules.getInstance().getRulesList(notificationType).size(); k++){
                if(NotificationRules.getInstance().getRulesList(notificationType).get(k).type == NotificationSetting.TypeOfNotification.critical_balance){
                    parentIndex = k;
                }
            }

            list.get(parentIndex).enable = true;

            NotificationRules.getInstance().UpdateRule(notificationType, list.get(parentIndex));

            // Unlike the temperature case, AddRule gets no index for this row, and no stored
            // enabled flag is set for balance.
            NotificationSetting lowBalance = new NotificationSetting(
                    context.getString(R.string.notification_setting_balance), "low_balance_item", "",
                    false, NotificationSetting.TypeOfNotification.critical_balance_item);
            // Add item
            NotificationRules.getInstance().AddRule(notificationType, lowBalance);
            NotificationRules.getInstance().UpdateRule(notificationType, lowBalance);
            NotificationRules.getInstance().setLowBalanceList(notificationType, lowBalanceArrayList);

        }

        listView = (ListView) findViewById(R.id.an_listview);
        // The adapter renders the list fetched from NotificationRules at the start of onCreate.
        // Each change below is followed by notifyDataSetChanged to redraw it.
        adapter = new NotificationsSettingsAdapter(list, getLayoutInflater());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                final NotificationSetting notification = (NotificationSetting) listView.getItemAtPosition(position);

                if((notification.type == NotificationSetting.TypeOfNotification.critical_temperature)){ // Type Critical Temperature
                    Log.w("Log_NT", "critical trmperature");
                    // Tapping an enabled parent never disables it directly. The dialog asks first
                    // and does the removal only on yes.
                    if(notification.enable) { // Notification's enable
                        Log.w("Log_NT", "enable");
                        showAlertDialog(notification, R.string.alert_unlock_push_critical_temperature, position);

                    }else{ // Notification's disable
                        Log.w("Log_NT", "!enable");
                        // Enabling needs at least one socket from SocketsService with a connected
                        // temperature sensor. With none, only a toast is shown and nothing
                        // changes.
                        boolean accessTemperature = false;
                        Socket[] array = SocketsService.getInstance().getAll();
                        for (Socket c : array){
                            if(c.is_temperature_sensor_connected)
                                accessTemperature = true;
                        }

                        if (!accessTemperature){
                            showToast(getString(R.string.sensor_required));
                        }else{

                            // The settings row is inserted right below the tapped parent. Then the
                            // parent is enabled and stored, the list is redrawn, and the
                            // temperature settings screen is opened.
                            NotificationSetting criticalTemperature = new NotificationSetting(
                                    context.getString(R.string.notification_setting_temperature), "critical_temperature_item", "",
                                    false, NotificationSetting.TypeOfNotification.critical_temperature_item);

                            // Add item
                            NotificationRules.getInstance().AddRule(notificationType, criticalTemperature, position + 1);
                            NotificationRules.getInstance().UpdateRule(notificationType, criticalTemperature);

                            DataManager.Get().setCriticalEnabled(notificationType, true);
                            notification.enable = true;
                            NotificationRules.getInstance().UpdateRule(notificationType, notification);

                            adapter.notifyDataSetChanged();
                            startCriticalTemperatureActivity();
                        }
                    }
                }else if(notification.type == NotificationSetting.TypeOfNotification.critical_balance){
                    // Type Critical Balance
                    Log.w("Log_NT", "type critical balance");
                    // Balance follows the same confirm-to-disable path as temperature, but
                    // enabling needs no sensor check.
                    if(notification.enable){ // Notification's enable
                        showAlertDialog(notification, R.string.alert_unlock_push_balance, position);


                    }else{
                        NotificationSetting lowBalance = new NotificationSetting(
                                context.getString(R.string.notification_setting_balance), "low_balance_item", "",
                                false, NotificationSetting.TypeOfNotification.critical_balance_item);
                        // Add item
                        NotificationRules.getInstance().AddRule(notificationType, lowBalance);
                        NotificationRules.getInstance().UpdateRule(notificationType, lowBalance);

                        notification.enable = true;
                        NotificationRules.getInstance().UpdateRule(notificationType, notification);

                        adapter.notifyDataSetChanged();
                        startLowBalanceActivity();
                    }

                } else if(notification.type == NotificationSetting.TypeOfNotification.critical_balance_item){
                    // Start activity with settings of balance
                    startLowBalanceActivity();
                }else if(notification.type == NotificationSetting.TypeOfNotification.critical_temperature_item){ // Start activity with settings of critical temperature
                                // Settings rows only open their screens and never change their own
                                // enable flag.
                                startCriticalTemperatureActivity();
                } else {
                    // Any other row type is a plain on/off switch: one tap flips enable and stores
                    // it.
                    notification.enable = !notification.enable;
                    Log.w("Log_NT", "notification.enable = !notification.enable");
                    NotificationRules.getInstance().UpdateRule(notificationType, notification);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        findViewById(R.id.an_back_btn).setOnClickListener(this);

        CheckTemperatureSwitcher();

    }

    /**
     * On yes, it disables the parent row, removes the settings row at position plus one, and
     * clears enable on every stored per-socket entry of that kind, so a later onResume finds none
     * enabled. On no, nothing changes. The dialog cannot be dismissed with back or an outside tap,
     * so one of the two buttons must close it.
     */
    private void showAlertDialog(final NotificationSetting notification, final int msg, final int position){

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    notification.enable = false;
                    NotificationRules.getInstance().RemoveRule(notificationType, notification, position + 1);
                    NotificationRules.getInstance().UpdateRule(notificationType, notification);
                    adapter.notifyDataSetChanged();

                    // Only the two parent kinds that own per-socket entries need this extra
                    // clearing.
                    if(notification.type == NotificationSetting.TypeOfNotification.critical_temperature){
                        ArrayList<CriticalTemperature> criticalTemperatureList = NotificationRules.getInstance().getCriticalTemperatureList(notificationType);
                        for(int i = 0; i < criticalTemperatureList.size(); i++){
                            criticalTemperatureList.get(i).enable = false;
                        }
                    }else if(notification.type == NotificationSetting.TypeOfNotification.critical_balance){
                        ArrayList<LowBalance> lowBalanceArrayList = NotificationRules.getInstance().getLowBalanceList(notificationType);
                        for(int i = 0; i < lowBalanceArrayList.size(); i++){
                            lowBalanceArrayList.get(i).enable = false;
                        }
                    }

                    dialog.cancel();
                }
            })
            .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
    AlertDialog dialog = builder.create();
    dialog.show();
}

    /**
     * Sets a row's enable from the stored critical flag. getChildCount counts only rows currently
     * laid out, so the row read is the last one attached to the ListView. When no rows are laid
     * out yet, the position is -1, getItemAtPosition returns null, and the null check skips the
     * update.
     */
    private void CheckTemperatureSwitcher() {
        // Check temperature switcher
        ListView listView = (ListView) this.findViewById(R.id.an_listview);

        NotificationSetting s = (NotificationSetting) listView.getItemAtPosition(listView.getChildCount() - 1);
        if (s != null) {
            s.enable = DataManager.Get().getCriticalEnabled(notificationType);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from ActivityCriticalTemperature or ActivityLowBalance lands here, so the list
        // is redrawn before the checks below.
        if (adapter != null) adapter.notifyDataSetChanged();

        // If no settings item is enabled any more -> disable the parent item and remove the settings item
        for (int i = 0; i < list.size(); i++) {
            // For each settings row, the loop counts the enabled per-socket entries of its kind.
            // When the count is 0, the parent, taken to be the row above, is disabled and the
            // settings row at index i is removed. For example, a critical_temperature_item at
            // index 3 whose three CriticalTemperature entries all have enable false leads to
            // disabling row 2 and removing row 3. A null or empty entry list leaves the rows
            // untouched.
            if(list.get(i).type == NotificationSetting.TypeOfNotification.critical_temperature_item){
                int countOfCriticalTemperature = 0;
                ArrayList<CriticalTemperature> criticalTemperatureList = NotificationRules.getInstance().getCriticalTemperatureList(notificationType);
                if(criticalTemperatureList != null && criticalTemperatureList.size() != 0){

                    for(int j = 0; j < criticalTemperatureList.size(); j++){
                        if(criticalTemperatureList.get(j).enable)
                            countOfCriticalTemperature = countOfCriticalTemperature + 1;
                    }

                    NotificationSetting notification = (NotificationSetting) listView.getItemAtPosition(i - 1);
                    if(countOfCriticalTemperature == 0){
                        notification.enable = false;
                        NotificationRules.getInstance().RemoveRule(notificationType, notification, i);
                        NotificationRules.getInstance().UpdateRule(notificationType, notification);
                        adapter.notifyDataSetChanged();
                    }
                }
            }else if(list.get(i).type == NotificationSetting.TypeOfNotification.critical_balance_item){
                ArrayList<LowBalance> lowBalanceArrayList = NotificationRules.getInstance().getLowBalanceList(notificationType);
                int countOfLowBalance = 0;
                if(lowBalanceArrayList != null && lowBalanceArrayList.size() > 0){
                    for(int j = 0; j < lowBalanceArrayList.size(); j++){
                        if(lowBalanceArrayList.get(j).enable) {
                            countOfLowBalance = countOfLowBalance + 1;
                        }
                    }

                    NotificationSetting notification = (NotificationSetting) listView.getItemAtPosition(i-1);
                    if(countOfLowBalance == 0){
                        notification.enable = false;
                        NotificationRules.getInstance().RemoveRule(notificationType, notification, i);
                        NotificationRules.getInstance().UpdateRule(notificationType, notification);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key saves the current enable flags as they are, while the on-screen back
        // button calls RestoreSavedEnable before saving.
        setNewSettings();
        super.onBackPressed();
    }

    private void setNewSettings() {

        // Both back paths save through here with the same arguments.
        DataManager.Get().SaveNotificationSettings(notificationType, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.an_back_btn:
                // RestoreSavedEnable runs before the save, so the save writes whatever enable
                // state that call leaves behind.
                NotificationRules.getInstance().RestoreSavedEnable(notificationType);
                setNewSettings();
                finish();
                break;
            case R.id.rl_temperature_layout:

                // Builds the same intent as startCriticalTemperatureActivity, with the type name
                // passed under the NOTIFICATION_TYPE key.
                Intent intent = new Intent(this, ActivityCriticalTemperature.class);
                intent.putExtra("NOTIFICATION_TYPE", notificationType.toString());
                startActivity(intent);

                break;
            default:
                break;
        }
    }

    private void startCriticalTemperatureActivity(){
        Intent intent = new Intent(this, ActivityCriticalTemperature.class);
        // The enum is sent as its name, the same form onCreate reads from its own
        // NOTIFICATION_TYPE extra.
        intent.putExtra("NOTIFICATION_TYPE", notificationType.toString());
        startActivity(intent);
    }

    private void startLowBalanceActivity(){
        Intent intent = new Intent(this, ActivityLowBalance.class);
        intent.putExtra("NOTIFICATION_TYPE", notificationType.toString());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redraws the list when a launched screen returns a result. The request and result codes
        // are not checked.
        adapter.notifyDataSetChanged();
    }

    private void showToast(String text) {
        // The Toast is created on first use only. Later calls reuse it and just swap the text and
        // duration.
        if(currentToast == null)
            currentToast = Toast.makeText(this, text, Toast.LENGTH_LONG);

        currentToast.setText(text);
        currentToast.setDuration(Toast.LENGTH_LONG);
        currentToast.show();
    }

}
