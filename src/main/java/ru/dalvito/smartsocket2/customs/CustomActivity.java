/*
 * Base activity that keeps the current user across re-creation by saving it in the instance-state
 * bundle and restoring it into the application in onCreate. It also counts screen views in the Tag
 * Manager data layer, in a map stored under the activity's local class name. Both onCreate and
 * onResume add to the "views" count.
 */
package ru.dalvito.smartsocket2.customs;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.data.CurrentUser;

public class CustomActivity extends Activity {

    public CustomActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume follows onCreate, so a fresh launch raises the count by 2.
        UpdateKey("views", Operations.inc);
        // Restores only on re-creation; any failure, such as a failed cast, is logged and the
        // activity carries on.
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
    protected void onResume() {
        super.onResume();
        UpdateKey("views", Operations.inc);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            CustomApplication app = (CustomApplication) getApplication();
            CurrentUser user = app.getCurrentUser();
            // Stored under the same simple-class-name key that onCreate reads back.
            outState.putSerializable(CurrentUser.class.getSimpleName(), user);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    enum Operations {
        inc, dec, none
    }

    private void UpdateKey(String key, Operations operation) {
        if (key != null && !key.equals("") && operation != null) {
            // count is the delta: +1 for inc, -1 for dec, 0 for none.
            int count = 0;
            switch (operation) {
                case inc:
                    count++;
                    break;
                case dec:
                    count--;
                    break;
            }
            DataLayer datalayer = TagManager.getInstance(this).getDataLayer();

            // The stored value must be such a map; any other type makes this cast throw.
            HashMap<String, Integer> table = (HashMap<String, Integer>) datalayer.get(getLocalClassName());
            if (table != null) {
                // Assumes an existing map already holds the key; a missing key unboxes null and
                // throws.
                int all = table.get(key) + count;
                table.remove(key);
                table.put(key, all);
            } else {
                final int finalCount = count;
                // First use stores just the delta, e.g. {views=1} after one inc.
                table = new HashMap<String, Integer>() {{
                    put(key, finalCount);
                }};
            }
            // The map is pushed back under the class name so the next call finds it.
            datalayer.push(getLocalClassName(), table);
        }
    }

}
