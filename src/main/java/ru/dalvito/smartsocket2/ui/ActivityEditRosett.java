/*
 * Lets the user edit or delete one existing socket passed in the launching intent. onCreate fills
 * an icon picker and the form fields from that Socket, builds the socket URL once, and hands both
 * to the click listeners it registers. Done reads the fields, checks them, builds a JSON object
 * and sends it with PUT to that URL. Delete first asks for confirmation and then sends a DELETE to
 * the same URL. On success either request sets RESULT_UPDATE and finishes the activity; on failure
 * it shows a toast and the screen stays open.
 */
package ru.dalvito.smartsocket2.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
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

public class ActivityEditRosett extends CustomActivity {
	/**
	 * Intent extra key under which the caller must put the Socket to edit; onCreate reads it
	 * unconditionally, so a missing extra fails at the first use of socket.
	 */
	public static final String ROSETT_BUNDLE_NAME 		= "ROSETT_BUNDLE_NAME";
	/**
	 * Optional boolean extra; when true, onCreate scrolls the form down to the USSD balance field.
	 */
	public static final String SCROLL_TO_USSD = "scroll_to_ussd";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_rosett);

		final Socket socket = (Socket) getIntent().getExtras().get(ROSETT_BUNDLE_NAME);

		final CustomApplication app = ((CustomApplication) getApplication());

		// Init runs before Get so that netClient is available on the next line.
		DataManager.Init(this);
		final NetClient client = DataManager.Get().netClient;
		final CurrentUser user = app.getCurrentUser();
		// Built once and shared by the delete and save requests, e.g. BASE_URL + "/" + appKey +
		// "/sockets/" + socket_id.
		final String url = client.BASE_URL + "/" + user.appKey + "/sockets/" + socket.socket_id;

		final HorizontalListView hlv = (HorizontalListView)findViewById(R.id.aer_icons_hlistview);
		final List<ARIcon> iconsList = new ArrayList<ARIcon>();
		// Resources are looked up by name rosett_icon_0 up to rosett_icon_(ICONS_COUNT-1); a
		// position in this list is the icon id that is sent to the server as icon_id.
		for (int i = 0; i < ActivityAddRosett.ICONS_COUNT; i++) {
			int id = getResources().getIdentifier("rosett_icon_" + i, "drawable", getPackageName());
			ARIcon icon = new ARIcon(id);
			iconsList.add(icon);
		}
		// Exactly one icon starts selected, e.g. choosenIconId 3 marks the fourth icon, while any
		// value at or beyond the list size falls back to the first icon.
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
				// Keeps a single selection by clearing every flag before setting the tapped one,
				// then redraws the list so the highlight moves.
				ARIcon tapped = (ARIcon) hlv.getItemAtPosition(pos);
				for (ARIcon icon : iconsList) {
					icon.choosen = false;
				}
				tapped.choosen = true;
				adapter.notifyDataSetChanged();
			}
		});


		// The strip's height is fixed to the intrinsic height of the add_icon_nothing drawable,
		// with a 10-pixel top margin.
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
					// getCurrentFocus can return null when no view has focus, which raises an
					// exception; the empty catch swallows it so the activity still finishes.
					inputManager.hideSoftInputFromWindow(ActivityEditRosett.this.getCurrentFocus().getWindowToken(), 0);
				}
				catch (Exception e)
				{}

				ActivityEditRosett.this.finish();
			}
		});

		final EditText phoneET = (EditText) findViewById(R.id.aer_phone_et);
		final EditText nameET = (EditText) findViewById(R.id.aer_name_et);

		final EditText deviceET = (EditText) findViewById(R.id.aer_device_et);
		final EditText placeET = (EditText) findViewById(R.id.aer_place_et);
		final EditText whereET = (EditText) findViewById(R.id.aer_where_et);
		final EditText balanceET = (EditText) findViewById(R.id.ussd_balance_et);

		TextView imeiText = (TextView) findViewById(R.id.aer_imei_value_text);
		// The IMEI is shown as read-only text and is not part of the saved payload.
		imeiText.setText(socket.imei);

		phoneET.setText(socket.msisdn);
		nameET.setText(socket.name);
		deviceET.setText(socket.tag_device);
		placeET.setText(socket.tag_in_room);
		whereET.setText(socket.tag_place_in_room);
		balanceET.setText(socket.ussd_balance_check);



		//DELETE
		final View deleteBtn = findViewById(R.id.aer_btn_delete);

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked before the confirmation dialog, so no dialog appears while offline.
				if(!Utils.getInstance().isInternetEnable(ActivityEditRosett.this))
				{
					Toast.makeText(ActivityEditRosett.this, R.string.no_internet, Toast.LENGTH_LONG).show();
					return;
				}

				String mes = getString(R.string.delete_rosett_q) + " "+socket.name+"?";
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditRosett.this)
				.setTitle(R.string.str_delete)
				.setMessage(mes)
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RequestParams params = new RequestParams();
						// The socket id travels both in the URL path and as a request parameter.
						params.put("socket_id", socket.socket_id);
						client.delete(ActivityEditRosett.this, url, params, new CustomResponseHandler(ActivityEditRosett.this) {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								
								// The same result code RESULT_UPDATE is returned after delete and after
								// save, so the caller cannot tell which one happened from the code
								// alone.
								ActivityEditRosett.this.setResult(ActivityMain.RESULT_UPDATE);
								ActivityEditRosett.this.finish();						
							}

							@Override
							public void onCustomFailure(JSONObject json, int statusCode) {

								// A failed delete only shows a toast, so the user can retry from
								// the same screen.
								Toast.makeText(ActivityEditRosett.this, R.string.error_occured, Toast.LENGTH_LONG).show();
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
				if(!Utils.getInstance().isInternetEnable(ActivityEditRosett.this))
				{
					Toast.makeText(ActivityEditRosett.this, R.string.no_internet, Toast.LENGTH_LONG).show();
					return;
				}
				
				String name = nameET.getText().toString();

				String device = deviceET.getText().toString();
				String place = placeET.getText().toString();
				String where = whereET.getText().toString();
				String phone = phoneET.getText().toString();
				String balance = balanceET.getText().toString();

				// An empty name is replaced by one generated from the current user's data rather
				// than rejected.
				if(name.equals(""))
					name = Utils.getInstance().getAvailableName(user, ActivityEditRosett.this);

				// The phone number is the only required field; an empty one aborts before any
				// request is sent.
				if (phone.equals("")){
					Toast.makeText(ActivityEditRosett.this, R.string.ar_empty_phone, Toast.LENGTH_LONG).show();
					return;
				}

				// Takes the first selected index, defaulting to 0 if none is flagged.
				int iconId = 0;
				for (int i = 0; i <iconsList.size(); i++) {
					ARIcon cur = iconsList.get(i);
					if (cur.choosen){
						iconId = i;
						break;
					}
				}

				// socket_type, icon_id (as a string), msisdn, ussd_balance_check and name are
				// always sent; the three tag fields are added only when non-empty, so blank tags
				// are left out of the body instead of being sent as empty strings.
				JSONObject jsonRosett = new JSONObject();

				try {
					jsonRosett.put("socket_type", "SENSEIT GS-2 M");
					jsonRosett.put("icon_id", String.valueOf(iconId));
					jsonRosett.put("msisdn", phone);
					jsonRosett.put("ussd_balance_check", balance);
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

				// Sends the JSON text as the body of a PUT to the same URL that the delete uses.
				client.put(ActivityEditRosett.this, url, jsonRosett.toString()
						, new CustomResponseHandler(ActivityEditRosett.this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						//**** hide virtual keyboard ****
						Utils.getInstance().TryToHideKeyboard(ActivityEditRosett.this);
						
						// The result is set before finish so the caller receives it in
						// onActivityResult.
						ActivityEditRosett.this.setResult(ActivityMain.RESULT_UPDATE);
						ActivityEditRosett.this.finish();
					}

					@Override
					public void onCustomFailure(JSONObject json, int statusCode) {
						String mess = getString(R.string.error_occured);

						// If the error body has validation_errors.msisdn, the toast shows the
						// wrong-phone text; when either key is missing, getJSONObject or getString
						// throws, the exception is caught and the generic error text is kept.
						if(json != null)
							try {
								json.getJSONObject("validation_errors").getString("msisdn");
								mess = getString(R.string.ar_wrong_phone);
							} catch (Exception e) {
								e.printStackTrace();
							}

						Toast.makeText(ActivityEditRosett.this, mess, Toast.LENGTH_LONG).show();
					}

				});
			}
		});

		
		//scroll to the ussd edittext if requested
		boolean scrollToUssd = getIntent().getExtras().getBoolean(SCROLL_TO_USSD, false);
		// getBoolean returns false when the caller did not set the flag.
		if (scrollToUssd){
			focusOnView();
		}

		findViewById(R.id.aer_ussd_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showAlertDialog(R.string.ussd_popup_msg);
			}
		});

		findViewById(R.id.aer_imei_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showAlertDialog(R.string.imei_dialog_msg);				
			}
		});
	}

	/**
	 * Posting to a Handler delays the scroll until after the current message on the main thread,
	 * by which time layout has run and getBottom of the balance field holds its real position; if
	 * it ran directly in onCreate, getBottom would still be 0.
	 */
	private final void focusOnView(){
	    new Handler().post(new Runnable() {
	        @Override
	        public void run() {
	        	findViewById(R.id.aer_scrollview).scrollTo(0, findViewById(R.id.ussd_balance_et).getBottom());
	        }
	    });
	}
	
	
	//************ALERT DIALOG************
	private void showAlertDialog(int idRes)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(idRes)
				.setCancelable(false)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();		
	}
}
