/*
 * Lets the user edit or delete an existing socket using a smaller form than the full editor, with
 * only the name, three tags and an icon. As in the full editor, onCreate builds one socket URL and
 * one icon list and shares them with the click listeners. Done sends the edited fields with PUT to
 * that URL, and Delete sends a DELETE after a confirmation dialog. A successful delete sets
 * RESULT_UPDATE and finishes. A successful save also switches the shared category state to all
 * sockets and relaunches ActivityMain in a cleared task.
 */
package ru.dalvito.smartsocket2.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.IconsARAdapter;
import ru.dalvito.smartsocket2.customs.CLog;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.customs.HorizontalListView;
import ru.dalvito.smartsocket2.data.ARIcon;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;

public class ActivityEditRosettSlave extends CustomActivity {
	/**
	 * Intent extra key for the Socket to edit; onCreate casts and uses it without a null check.
	 */
	public static final String ROSETT_BUNDLE_NAME 		= "ROSETT_BUNDLE_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_rosett_slave);

		final Socket socket = (Socket) getIntent().getExtras().get(ROSETT_BUNDLE_NAME);

		final CustomApplication app = ((CustomApplication) getApplication());

		// Must run before Get so netClient is set up.
		DataManager.Init(this);
		final NetClient client = DataManager.Get().netClient;
		final CurrentUser user = app.getCurrentUser();
		// One URL, e.g. BASE_URL + "/" + appKey + "/sockets/" + socket_id, is used by both the
		// delete and the save requests.
		final String url = client.BASE_URL + "/" + user.appKey + "/sockets/" + socket.socket_id;

		final HorizontalListView hlv = (HorizontalListView)findViewById(R.id.aer_icons_hlistview);
		final List<ARIcon> iconsList = new ArrayList<ARIcon>();
		// The icon count comes from ActivityAddRosettSlave, and a list position is the icon_id
		// sent on save.
		for (int i = 0; i < ActivityAddRosettSlave.ICONS_COUNT; i++) {
			int id = getResources().getIdentifier("rosett_icon_" + i, "drawable", getPackageName());
			ARIcon icon = new ARIcon(id);
			iconsList.add(icon);
		}
		// Preselects the stored icon, falling back to index 0 when choosenIconId is at or past the
		// list size.
		if (socket.choosenIconId < iconsList.size()) {
			iconsList.get(socket.choosenIconId).choosen = true;
		} else {
			iconsList.get(0).choosen = true;
		}

		final IconsARAdapter adapter = new IconsARAdapter(iconsList, getLayoutInflater());
		hlv.setAdapter(adapter);
		hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Clears every flag, then sets the tapped icon, so at most one icon stays selected
				// when Done reads the list.
				ARIcon tapped = (ARIcon) hlv.getItemAtPosition(pos);
				for (ARIcon icon : iconsList) {
					icon.choosen = false;
				}
				tapped.choosen = true;
				adapter.notifyDataSetChanged();
			}
		});


		// The strip height matches the add_icon_nothing drawable's intrinsic height, with a
		// 10-pixel top margin.
		Drawable drw = getResources().getDrawable(R.drawable.add_icon_nothing);
		int height = drw.getIntrinsicHeight();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		lp.setMargins(0, 10, 0, 0);
		hlv.setLayoutParams(lp);

		findViewById(R.id.aer_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				//**** hide virtual keyboard ****
				try
				{
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// getCurrentFocus may be null; the resulting exception is ignored so closing
					// always reaches finish.
					inputManager.hideSoftInputFromWindow(ActivityEditRosettSlave.this.getCurrentFocus().getWindowToken(), 0);
				}
				catch (Exception e)
				{}

				ActivityEditRosettSlave.this.finish();
			}
		});

		final EditText nameET = (EditText) findViewById(R.id.aer_name_et);

		final EditText deviceET = (EditText) findViewById(R.id.aer_device_et);
		final EditText placeET = (EditText) findViewById(R.id.aer_place_et);
		final EditText whereET = (EditText) findViewById(R.id.aer_where_et);

		nameET.setText(socket.name);
		deviceET.setText(socket.tag_device);
		placeET.setText(socket.tag_in_room);
		whereET.setText(socket.tag_place_in_room);



		//DELETE
		final View deleteBtn = findViewById(R.id.aer_btn_delete);

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connectivity check runs before the confirmation dialog is built.
				if(!Utils.getInstance().isInternetEnable(ActivityEditRosettSlave.this))
				{
					Toast.makeText(ActivityEditRosettSlave.this, R.string.no_internet, Toast.LENGTH_LONG).show();
					return;
				}

				String mes = getString(R.string.delete_rosett_q) + " "+socket.name+"?";
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditRosettSlave.this)
				.setTitle(R.string.str_delete)
				.setMessage(mes)
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RequestParams params = new RequestParams();
						// socket_id is sent as a parameter in addition to being part of the URL.
						params.put("socket_id", socket.socket_id);
						client.delete(ActivityEditRosettSlave.this, url, params, new CustomResponseHandler(ActivityEditRosettSlave.this) {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								
								ActivityEditRosettSlave.this.setResult(ActivityMain.RESULT_UPDATE);
								ActivityEditRosettSlave.this.finish();						
							}

							@Override
							public void onCustomFailure(JSONObject json, int statusCode) {

								// On failure the activity stays open, and only a generic error
								// toast is shown.
								Toast.makeText(ActivityEditRosettSlave.this, R.string.error_occured, Toast.LENGTH_LONG).show();
							}

						});
					}
				})
				.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		//DONE
		findViewById(R.id.aer_done_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(!Utils.getInstance().isInternetEnable(ActivityEditRosettSlave.this))
				{
					Toast.makeText(ActivityEditRosettSlave.this, R.string.no_internet, Toast.LENGTH_LONG).show();
					return;
				}
				
				String name = nameET.getText().toString();

				String device = deviceET.getText().toString();
				String place = placeET.getText().toString();
				String where = whereET.getText().toString();

				// A blank name is replaced with a generated one instead of blocking the save.
				if(name.equals(""))
					name = Utils.getInstance().getAvailableName(user, ActivityEditRosettSlave.this);

				// Index of the first selected icon; 0 if none is selected.
				int iconId = 0;
				for (int i = 0; i <iconsList.size(); i++) {
					ARIcon cur = iconsList.get(i);
					if (cur.choosen){
						iconId = i;
						break;
					}
				}

				// Only icon_id and name are always present; tags are included only when non-empty,
				// and no phone, balance or socket_type is sent from this form.
				JSONObject jsonRosett = new JSONObject();

				try {
					jsonRosett.put("icon_id", String.valueOf(iconId));
					jsonRosett.put("name", name);
					if (!device.equals(""))
						jsonRosett.put("tag_device", device);

					if (!place.equals(""))
						jsonRosett.put("tag_in_room", place);

					if (!where.equals(""))
						jsonRosett.put("tag_place_in_room", where);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				CLog.e("jsonRosett", "jsonRosett "+jsonRosett);

				client.put(ActivityEditRosettSlave.this, url, jsonRosett.toString()
						, new CustomResponseHandler(ActivityEditRosettSlave.this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						//**** hide virtual keyboard ****
						Utils.getInstance().TryToHideKeyboard(ActivityEditRosettSlave.this);
						
						// start All sockets category
						Intent intent = new Intent(app.getApplicationContext(), ActivityMain.class);
						intent.putExtra("name", "Все розетки");
						// CLEAR_TASK only takes effect together with NEW_TASK; the pair replaces
						// the current task with a fresh ActivityMain.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ActivityEditRosettSlave.this.setResult(ActivityMain.RESULT_UPDATE);
						// The shared category singleton is set to all before startActivity, so it
						// already holds that category when the new ActivityMain starts.
						CategoriesService catService = CategoriesService.getInstance();
						catService.setCurrentCategory(CategoriesService.Category.all);
						startActivity(intent);
						
						ActivityEditRosettSlave.this.finish();
					}

					@Override
					public void onCustomFailure(JSONObject json, int statusCode) {
						String mess = getString(R.string.error_occured);

						// Checks validation_errors.msisdn in the error body; if either key is
						// absent the exception is caught and the generic message remains.
						if(json != null)
							try {
								json.getJSONObject("validation_errors").getString("msisdn");
								mess = getString(R.string.ar_wrong_phone);
							} catch (Exception e) {
								e.printStackTrace();
							}

						Toast.makeText(ActivityEditRosettSlave.this, mess, Toast.LENGTH_LONG).show();
					}

				});
			}
		});

	}
}
