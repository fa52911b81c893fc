/*
 * Lets the user edit low-balance thresholds for one notification type, which is taken from the
 * launching intent. onCreate loads the current user's rules into the NotificationRules singleton
 * and binds that type's list to a LowBalanceAdapter, whose update callback shows a toast. The
 * system back key and the on-screen back button run the same steps: hide the keyboard, copy edited
 * values into each item, save them through DataManager, restore the saved enable state, then
 * close.
 */
package ru.dalvito.smartsocket2.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.LowBalanceAdapter;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.data.RosettInner.LowBalance;
import ru.dalvito.smartsocket2.listeners.OnUpdate;
import ru.dalvito.smartsocket2.net.DataManager;

public class ActivityLowBalance extends CustomActivity implements View.OnClickListener{

    /**
     * Intent extra key whose value must be the name of a NotificationTypes constant.
     */
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    private LowBalanceAdapter adapter = null;
    private ListView listView;
    private NotificationRules.NotificationTypes notificationType;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_balance);
        // The intent must carry NOTIFICATION_TYPE with the exact name of a constant; valueOf
        // throws on any other string and on a missing one.
        this.notificationType = NotificationRules.NotificationTypes.valueOf(this.getIntent().getExtras().getString(NOTIFICATION_TYPE));

        listView = (ListView) findViewById(R.id.act_content_layout);
        this.findViewById(R.id.act_back_btn).setOnClickListener(this);

        // Rules for the current user are loaded before the list for this type is read below.
        NotificationRules.getInstance().LoadBalance(((CustomApplication)this.getApplicationContext()).getCurrentUser(), notificationType);
        ArrayList<LowBalance> list = NotificationRules.getInstance().getLowBalanceList(notificationType);
        if (list != null) {
            adapter = new LowBalanceAdapter(NotificationRules.getInstance().getLowBalanceList(notificationType), getLayoutInflater());
            adapter.setOnUpdate(new OnUpdate() {
                @Override
                public void OnUpdate(boolean showMessage) {
                    // True reports invalid values; false prompts the user to enter a balance.
                    if(showMessage)
                        Toast.makeText(ActivityLowBalance.this.getApplicationContext(), R.string.balance_error_values, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(ActivityLowBalance.this.getApplicationContext(), R.string.input_balance, Toast.LENGTH_LONG).show();
                }
            });
            listView.setAdapter(adapter);
        }
    }

    /**
     * UpdateValues runs on every item before the list is stored back under type, and the save
     * follows with the current critical-enabled flag. Both callers pass this.notificationType, so
     * the parameter and the field agree.
     */
    private void Update(NotificationRules.NotificationTypes type){
        ArrayList<LowBalance> list = NotificationRules.getInstance().getLowBalanceList(this.notificationType);
        // With no list, as onCreate allows, there is nothing to write back or save.
        if(list == null)
            return;
        for(LowBalance ct : list)
            ct.UpdateValues();
        NotificationRules.getInstance().setLowBalanceList(type, list);
        DataManager.Get().SaveNotificationSettings(this.notificationType, DataManager.Get().getCriticalEnabled(this.notificationType));
    }

    @Override
    public void onBackPressed() {
        Utils.getInstance().TryToHideKeyboard(this);
        this.Update(this.notificationType);
        // Runs after Update, so the edited values are saved before the saved enable state is
        // restored.
        NotificationRules.getInstance().RestoreSavedEnable(this.notificationType);
        super.onBackPressed();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_back_btn:
                Utils.getInstance().TryToHideKeyboard(this);
                this.Update(this.notificationType);
                // Same order as onBackPressed, but the activity closes with finish instead.
                NotificationRules.getInstance().RestoreSavedEnable(this.notificationType);
                this.finish();
                break;

            default:
                break;
        }
    }
}
