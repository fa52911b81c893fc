/*
 * Screen for adding a socket. The user picks one of five icons from a horizontal list, gives a
 * name and three optional tags, and the create button sends them as JSON in a PUT to the user's
 * sockets endpoint. The icon list is built once in onCreate and shared by two handlers: the click
 * listener moves the single chosen flag, and the create handler reads the chosen index back. On
 * success the activity returns RESULT_UPDATE to its caller and closes; on failure it stays open
 * and shows a toast.
 */
package ru.dalvito.smartsocket2.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.IconsARAdapter;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.customs.HorizontalListView;
import ru.dalvito.smartsocket2.data.ARIcon;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;

public class ActivityAddRosettSlave extends CustomActivity {

    /**
     * Number of icons offered. The drawables are looked up by name as rosett_icon_0 up to
     * rosett_icon_4, so each index below this count needs a matching resource.
     */
    public static final int ICONS_COUNT = 5;

    /**
     * Logged-in user taken from the application. Its appKey builds the request URL, and it is
     * passed in when a default name is generated.
     */
    private CurrentUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_rosett_slave);
        final CustomApplication app = (CustomApplication) getApplication();

        // DataManager is initialised before Get() so that the shared network client can be read
        // from it.
        DataManager.Init(this);
        final NetClient client = DataManager.Get().netClient;
        user = app.getCurrentUser();

        final HorizontalListView hlv = (HorizontalListView) findViewById(R.id.adr_icons_hlistview);

        final List<ARIcon> iconsList = new ArrayList<ARIcon>();
        for (int i = 0; i < ICONS_COUNT; i++) {
            // getIdentifier resolves the drawable by name at runtime. A name with no matching
            // resource yields 0 rather than failing here.
            final int resId = getResources().getIdentifier("rosett_icon_" + i, "drawable", getPackageName());
            iconsList.add(new ARIcon(resId));
        }
        // The first icon starts selected, so the create handler finds a choice even if the user
        // never taps an icon.
        iconsList.get(0).choosen = true;

        final IconsARAdapter adapter = new IconsARAdapter(iconsList, getLayoutInflater());
        hlv.setAdapter(adapter);

        hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every flag is cleared before the tapped icon is set, which keeps exactly one
                // icon chosen. notifyDataSetChanged then redraws the highlights.
                final ARIcon icon = (ARIcon) hlv.getItemAtPosition(position);
                for (ARIcon i : iconsList) {
                    i.choosen = false;
                }
                icon.choosen = true;
                adapter.notifyDataSetChanged();
            }
        });

        // The list height is fixed to this drawable's intrinsic height, with full width and a
        // 10-pixel top margin.
        final Drawable d = getResources().getDrawable(R.drawable.add_icon_nothing);
        final int h = d.getIntrinsicHeight();

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        lp.setMargins(0, 10, 0, 0);
        hlv.setLayoutParams(lp);

        findViewById(R.id.adr_close_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hiding the keyboard is best effort. With no focused view,
                        // getCurrentFocus returns null, and the exception is swallowed so the
                        // screen still closes.
                        try {
                            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(ActivityAddRosettSlave.this.getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception e) {
                            //ignore
                        }
                        finish();
                    }
                });

        final EditText nameET = (EditText) findViewById(R.id.adr_name_et);
        // The hint shows the same generated name that is used when the field is left empty.
        nameET.setHint(Utils.getInstance().getAvailableName(user, this));

        final EditText deviceET = (EditText) findViewById(R.id.adr_device_et);
        final EditText placeET = (EditText) findViewById(R.id.adr_place_et);
        final EditText whereET = (EditText) findViewById(R.id.adr_where_et);

        findViewById(R.id.adr_btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first. When offline nothing is sent and only a toast
                // appears.
                if (Utils.getInstance().isInternetEnable(ActivityAddRosettSlave.this)) {
                    String name = nameET.getText().toString();
                    String device = deviceET.getText().toString();
                    String place = placeET.getText().toString();
                    String where = whereET.getText().toString();

                    // An empty name is replaced by a generated one, so the request always carries
                    // a name.
                    if (name.equals("")) {
                        name = Utils.getInstance().getAvailableName(user, ActivityAddRosettSlave.this);
                    }

                    // The icon's position in the list is sent as icon_id; tapping the third icon,
                    // for example, sends "2". The value stays 0 if no flag is set.
                    int choosenIconId = 0;
                    for (int i = 0; i < iconsList.size(); i++) {
                        ARIcon icon = iconsList.get(i);
                        if (icon.choosen) {
                            choosenIconId = i;
                            break;
                        }
                    }

                    JSONObject jsonRosett = new JSONObject();
                    try {
                        jsonRosett.put("socket_type", "SENSEIT GS-2 M");
                        jsonRosett.put("icon_id", String.valueOf(choosenIconId));
                        jsonRosett.put("name", name);

                        // Each tag is added only when its field is non-empty, so blank fields are
                        // left out of the JSON instead of being sent as empty strings.
                        if (!device.equals("")) {
                            jsonRosett.put("tag_device", device);
                        }
                        if (!place.equals("")) {
                            jsonRosett.put("tag_in_room", place);
                        }
                        if (!where.equals("")) {
                            jsonRosett.put("tag_place_in_room", where);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The URL is BASE_URL, a slash, the user's appKey and the sockets query path,
                    // and the JSON text is the PUT body.
                    client.put(ActivityAddRosettSlave.this, client.BASE_URL + "/" + ActivityAddRosettSlave.this.user.appKey + client.QUERY_SOCKETS, jsonRosett.toString(), new CustomResponseHandler(ActivityAddRosettSlave.this) {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Utils.getInstance().TryToHideKeyboard(ActivityAddRosettSlave.this);

                            final Intent intent = new Intent();
                            // RESULT_UPDATE is returned so the screen that started this one can
                            // react to the new socket.
                            ActivityAddRosettSlave.this.setResult(ActivityMain.RESULT_UPDATE, intent);
                            ActivityAddRosettSlave.this.finish();
                        }

                        @Override
                        public void onCustomFailure(JSONObject response, int statusCode) {
                            Toast.makeText(ActivityAddRosettSlave.this, R.string.error_occured, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Toast.makeText(ActivityAddRosettSlave.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
