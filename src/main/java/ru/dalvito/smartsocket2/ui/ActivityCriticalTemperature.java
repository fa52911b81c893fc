/*
 * Screen that edits the critical temperature rules for one notification type, named in the
 * NOTIFICATION_TYPE extra. onCreate loads that type's list from NotificationRules and shows it
 * through an adapter, which reports input problems through OnUpdate toasts. The back key and the
 * back button run the same steps in the same order: hide the keyboard, write each entry's edited
 * values into the list and save the settings, then restore the saved enable state before closing.
 */
package ru.dalvito.smartsocket2.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.CriticalTemperatureAdapter;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.data.CriticalTemperature;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.listeners.OnUpdate;
import ru.dalvito.smartsocket2.net.DataManager;

public class ActivityCriticalTemperature extends CustomActivity implements View.OnClickListener {

    /**
     * Intent extra key. Its value must be the exact name of a NotificationTypes constant, because
     * valueOf throws on any other string, and the extras must be present.
     */
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    private ListView listView;
    private CriticalTemperatureAdapter adapter = null;

    private NotificationRules.NotificationTypes notificationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_critical_temperature);

        notificationType = NotificationRules.NotificationTypes.valueOf(getIntent().getExtras().getString(NOTIFICATION_TYPE));

        listView = (ListView) findViewById(R.id.act_content_layout);

        findViewById(R.id.act_back_btn).setOnClickListener(this);

        // The list is read only after it has been loaded for the current user and this type.
        NotificationRules.getInstance().LoadCriticalTemperature(((CustomApplication) getApplicationContext()).getCurrentUser(), notificationType);

        // If there is no list for this type, no adapter is created and the screen stays empty.
        if (NotificationRules.getInstance().getCriticalTemperatureList(notificationType) != null) {
            adapter = new CriticalTemperatureAdapter(NotificationRules.getInstance().getCriticalTemperatureList(notificationType), getLayoutInflater());
            adapter.setOnUpdate(new OnUpdate() {
                @Override
                public void OnUpdate(boolean error) {
                    // When error is true the bad-values message appears; when false, the prompt to
                    // enter a temperature.
                    if (error)
                        Toast.makeText(getApplicationContext(), R.string.temperature_error_values, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), R.string.input_temperature, Toast.LENGTH_LONG).show();
                }
            });
            listView.setAdapter(adapter);
        }
    }

    private void Update(NotificationRules.NotificationTypes notificationType) {
        ArrayList<CriticalTemperature> list = NotificationRules.getInstance().getCriticalTemperatureList(notificationType);
        // With no list onCreate showed nothing, so there is nothing to save.
        if (list == null)
            return;
        // UpdateValues runs on each entry before the list is stored back. The settings are then
        // saved with the type's current enabled flag.
        for (CriticalTemperature ct : list) {
            ct.UpdateValues();
        }

        NotificationRules.getInstance().setCriticalTemperatureList(notificationType, list);
        DataManager.Get().SaveNotificationSettings(notificationType, DataManager.Get().getCriticalEnabled(notificationType));
    }

    @Override
    public void onBackPressed() {
        Utils.getInstance().TryToHideKeyboard(ActivityCriticalTemperature.this);
        // The values are saved before RestoreSavedEnable runs and before the screen closes, the
        // same order as in the back button handler.
        Update(notificationType);
        NotificationRules.getInstance().RestoreSavedEnable(notificationType);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_back_btn:
                Utils.getInstance().TryToHideKeyboard(ActivityCriticalTemperature.this);
                Update(notificationType);
                NotificationRules.getInstance().RestoreSavedEnable(notificationType);
                finish();
                break;
        }
    }
}
