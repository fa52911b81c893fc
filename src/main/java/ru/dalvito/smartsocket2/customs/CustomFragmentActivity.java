/*
 * Fragment-based counterpart of the user persistence in CustomActivity, without view counting. It
 * saves the current user in the instance-state bundle under the CurrentUser simple name. On
 * re-creation it puts the user back into the application and calls getScreenSize.
 */
package ru.dalvito.smartsocket2.customs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.data.CurrentUser;

public class CustomFragmentActivity extends FragmentActivity {

    public CustomFragmentActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a re-created activity has a bundle; any failure is logged and creation continues.
        if (savedInstanceState != null) {
            try {
                CustomApplication app = (CustomApplication) getApplication();
                CurrentUser user = (CurrentUser) savedInstanceState.getSerializable(CurrentUser.class.getSimpleName());
                app.setCurrentUser(user);
                app.getScreenSize(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Errors are logged so saving the rest of the state is not interrupted.
        try {
            CustomApplication app = (CustomApplication) getApplication();
            CurrentUser user = app.getCurrentUser();
            outState.putSerializable(CurrentUser.class.getSimpleName(), user);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
