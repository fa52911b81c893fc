/*
 * Screen for registering a new socket with the server. onCreate builds a row of five selectable
 * icons and wires up the help dialogs and the close button. The create button checks connectivity,
 * then requires a phone number and a 15-character IMEI before it posts a JSON description to the
 * sockets endpoint under the user's appKey. A name left empty is replaced by a generated one. On
 * success the screen reports RESULT_UPDATE to its caller, switches the category to all, records a
 * hint flag and finishes; on failure it shows a toast chosen from the error body.
 */
package ru.dalvito.smartsocket2.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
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
import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.IconsARAdapter;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.customs.HorizontalListView;
import ru.dalvito.smartsocket2.data.ARIcon;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.fragments.FragmentProfile;

public class ActivityAddRosett extends CustomActivity
{
	private FragmentProfile fragmentProfile;
	private CurrentUser user;
	/**
	 * Icons come from the drawables rosett_icon_0 to rosett_icon_4, looked up by name, and the
	 * chosen icon's index is what the server receives as icon_id.
	 */
	public static final int ICONS_COUNT = 5;
	
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_rosett);

		CustomApplication app = (CustomApplication)getApplication();

		DataManager.Init(this);
		final NetClient client = DataManager.Get().netClient;
		
		user = app.getCurrentUser();

		fragmentProfile = new FragmentProfile();
		final HorizontalListView hlv = (HorizontalListView) findViewById(R.id.adr_icons_hlistview);
		final List<ARIcon> iconsList = new ArrayList<ARIcon>();

		for (int i = 0; i < ICONS_COUNT; i++)
		{
			// getIdentifier returns 0 when no drawable has that name; for example, i = 2 looks up
			// rosett_icon_2.
			int resId = getResources().getIdentifier("rosett_icon_"+i, "drawable",
					getPackageName());
			iconsList.add(new ARIcon(resId));
		}
		
		// The first icon starts selected, so exactly one icon is chosen from the outset, and the
		// click handler keeps it that way.
		iconsList.get(0).choosen = true;
		final IconsARAdapter adapter = new IconsARAdapter(iconsList, getLayoutInflater());
		hlv.setAdapter(adapter);

		hlv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ARIcon icon = (ARIcon) hlv.getItemAtPosition(position);

				// Clearing every flag before setting the clicked one keeps a single selection, and
				// notifyDataSetChanged redraws the row to show it.
				for(ARIcon _icon:iconsList)
				{
					_icon.choosen = false;
				}
				
				icon.choosen = true;
				
				adapter.notifyDataSetChanged();
			}
		});

		// The row is sized to the intrinsic height of add_icon_nothing at full width, with a
		// 10-pixel top margin.
		Drawable d = getResources().getDrawable(R.drawable.add_icon_nothing);
		int h = d.getIntrinsicHeight();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
		lp.setMargins(0, 10, 0, 0);
		hlv.setLayoutParams(lp);

		// Обработчик кнопки "отмены и выхода"
		findViewById(R.id.adr_close_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// With no focused view, getCurrentFocus returns null; the resulting exception is
				// swallowed so that finish still runs.
				try
				{
					InputMethodManager inputMethodManager = (InputMethodManager) ActivityAddRosett.this.getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(ActivityAddRosett.this.getCurrentFocus().getWindowToken(), 0);
				}
				catch (Exception ignored)
				{
				}
				finish();
			}
		});

		final EditText nameET = (EditText) findViewById(R.id.adr_name_et);
		
		// The hint shows the same generated name that is sent when the field is left empty.
		nameET.setHint(Utils.getInstance().getAvailableName(user, this));
	
		final EditText phoneET = (EditText) findViewById(R.id.adr_phone_et);
		
		final EditText deviceET = (EditText) findViewById(R.id.adr_device_et);
		final EditText placeET = (EditText) findViewById(R.id.adr_place_et);
		final EditText whereET = (EditText) findViewById(R.id.adr_where_et);
		final EditText imeiET = (EditText) findViewById(R.id.adr_imei_et);
		final EditText balanceET = (EditText) findViewById(R.id.ussd_balance_et);
		imeiET.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override public void onFocusChange(View v, boolean hasFocus)
			{
				// On focus, an empty IMEI field is prefilled with ar_imei_value and the cursor
				// moves to the end; text already typed is kept.
				if(hasFocus && imeiET.getText().toString().equals("")){
					imeiET.setText(R.string.ar_imei_value);
					imeiET.setSelection(imeiET.getText().length());
				}
			}
		});

		findViewById(R.id.aer_ussd_img).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				showAlertDialog(R.string.ussd_popup_msg);
			}
		});

		findViewById(R.id.adr_imei_img).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				showAlertDialog(R.string.imei_dialog_msg);
			}
		});

		findViewById(R.id.adr_btn_create).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Offline, nothing is validated or sent, and a no_internet toast is shown instead.
				if (Utils.getInstance().isInternetEnable(ActivityAddRosett.this))
				{
					String name = nameET.getText().toString();
					String device = deviceET.getText().toString();
					String place = placeET.getText().toString();
					String where = whereET.getText().toString();
					String imei = imeiET.getText().toString();
					String phone = phoneET.getText().toString();
					String ussd_balance = balanceET.getText().toString();

					if(name.equals("")){
						name = Utils.getInstance().getAvailableName(user, ActivityAddRosett.this);
					}

					// Checks run in order: phone non-empty, IMEI non-empty, IMEI exactly 15
					// characters. The first check that fails shows its own toast and nothing is
					// sent. The length test counts characters only, so a 14-digit IMEI, for
					// example, gives ar_wrong_imei.
					if (!phone.equals(""))
					{
						if (!imei.equals(""))
						{
							if (imei.length()==15)
						{
							// Index of the selected icon, 0 if none is flagged; for example, after
							// a click on the third icon it is 2 and is sent as the string "2".
							int choosenIconId=0;
							for (int i=0; i<iconsList.size();i++)
							{
								ARIcon icon = iconsList.get(i);
								if (icon.choosen)
								{
									choosenIconId=i;
									break;
								}
							}

							JSONObject jsonRosett = new JSONObject();
							
							try
							{
								// socket_type, icon_id, msisdn, name, imei and ussd_balance_check
								// are always sent, the last even when empty; the three tags are
								// sent only when filled in.
								jsonRosett.put("socket_type","SENSEIT GS-2 M");
								jsonRosett.put("icon_id",String.valueOf(choosenIconId));
								jsonRosett.put("msisdn",phone);
								jsonRosett.put("name",name);
								jsonRosett.put("imei",imei);
                                jsonRosett.put("ussd_balance_check",ussd_balance);


								if(!device.equals("")){
									jsonRosett.put("tag_device",device);
								}
								if(!place.equals("")){
									jsonRosett.put("tag_in_room",place);
								}
								if(!where.equals("")){
									jsonRosett.put("tag_place_in_room",where);

								}
								

							}
							catch (JSONException e1)
							{
								e1.printStackTrace();
							}
							
							// Posts to BASE_URL + "/" + appKey + "/sockets", with this activity
							// serving both as the request context and as the owner of the
							// handler's progress dialog.
							client.postJSON(ActivityAddRosett.this, client.BASE_URL + "/" + user.appKey + client.QUERY_SOCKETS, jsonRosett.toString(), new CustomResponseHandler(ActivityAddRosett.this)
							{
								@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response)
								{
									// Calling super first dismisses the progress dialog before the
									// activity finishes.
									super.onSuccess(statusCode, headers, response);
									
									Utils.getInstance().TryToHideKeyboard(ActivityAddRosett.this);

									// The caller receives RESULT_UPDATE, with the all-sockets
									// title in the name extra.
									Intent intent = new Intent();
									intent.putExtra("name", "Все розетки");
									setResult(ActivityMain.RESULT_UPDATE, intent);

									CategoriesService.getInstance().setCurrentCategory(CategoriesService.Category.all);

									// getPreferences uses this activity's own preferences file, so
									// SAW_HINTS_2 is stored there and not in the app's default
									// shared file; commit writes it synchronously.
									SharedPreferences sawHints = getPreferences(MODE_PRIVATE);
									SharedPreferences.Editor ed = sawHints.edit();
									ed.putString("SAW_HINTS_2", "add first master");
									ed.commit(); // Не забудьте подтвердить изменения

									ActivityAddRosett.this.finish();
								}

								@Override public void onCustomFailure(JSONObject errorResponse, int statusCode)
								{
									// Starts from the generic error message, which a null body
									// keeps.
									String message = getString(R.string.error_occured);
									
									if(errorResponse != null)
									{
										try {
											// Телефон не тот
											errorResponse.getJSONObject("validation_errors").getString("msisdn");
											// Reached only if the body had
											// validation_errors.msisdn, since getJSONObject or
											// getString throws when either key is missing.
											message = getString(R.string.ar_wrong_phone);
										} catch (Exception e) {
											// Without a phone error, a message containing "IMEI
											// already in use" gets its own toast and returns
											// early; any other body falls through to the generic
											// toast.
											if(errorResponse.optString("message").contains("IMEI already in use")){
												Toast.makeText(ActivityAddRosett.this, R.string.ar_already_imei, Toast.LENGTH_LONG).show();
												return;
											}
											e.printStackTrace();
										}
									}

									Toast.makeText(ActivityAddRosett.this, message, Toast.LENGTH_LONG).show();
								}
							});
							
						}
						else
						{
							Toast.makeText(ActivityAddRosett.this, R.string.ar_wrong_imei, Toast.LENGTH_LONG).show();
						}
						}
						else
						{
							Toast.makeText(ActivityAddRosett.this, R.string.ar_empty_imei, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(ActivityAddRosett.this, R.string.ar_empty_phone, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(ActivityAddRosett.this, R.string.no_internet, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * The dialog is not cancelable, so only the OK button closes it; msg is a string resource id.
	 */
	private void showAlertDialog(int msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
