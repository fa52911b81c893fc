/*
 * Posts the typed email to the password-reset endpoint of the shared network client and reports
 * the result in a toast. A success callback, or a failure callback carrying HTTP 200, both show
 * the done message. Other failures read a "status" number from the JSON body and choose between an
 * unknown-email message, a wrong-email message and a generic error.
 */
package ru.dalvito.smartsocket2.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;

public class ActivityRestorePassword extends Activity implements View.OnClickListener{

    /**
     * Taken from DataManager after Init, so reset requests go to the same BASE_URL as the other
     * screens.
     */
    private NetClient netClient;

    private EditText emailET;
    private TextView hintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        emailET = (EditText) findViewById(R.id.arp_edittext_email);

        DataManager.Init(this);
        netClient = DataManager.Get().netClient;

        hintText = (TextView) findViewById(R.id.arp_text);

        findViewById(R.id.arp_btn_restore).setOnClickListener(this);
        findViewById(R.id.arp_back_btn_layout).setOnClickListener(this);
        // Tapping the email field hides the explanatory text.
        findViewById(R.id.arp_edittext_email).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.arp_edittext_email:
                hintText.setVisibility(View.GONE);
                break;

            case R.id.arp_back_btn_layout:
                // Only finishes, which returns to the screen that started this one.
                finish();
                break;

            case R.id.arp_btn_restore:
                if (!Utils.getInstance().isInternetEnable(this)){
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    break;
                }

                String email = emailET.getText().toString();

                if (email.equals("")){
                    Toast.makeText(this, R.string.empty_email, Toast.LENGTH_LONG).show();
                    break;
                }

                // Sends no local email format check; only emptiness is checked above.
                String url = netClient.BASE_URL + netClient.QUERY_RESET_PASSWORD;
                JSONObject sendingJson = new JSONObject();

                try {
                    sendingJson.put("email", email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                netClient.postJSON(this, url, sendingJson.toString(), new CustomResponseHandler(this){

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // Stays on this screen after success; only the HTTP 200 failure path below
                        // finishes.
                        Utils.getInstance().TryToHideKeyboard(ActivityRestorePassword.this);
                        Toast.makeText(ActivityRestorePassword.this, R.string.rp_done, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCustomFailure(JSONObject json, int statusCode) {

                        // a 200 reported as failure still means the reset was accepted
                        if (statusCode == HttpURLConnection.HTTP_OK){
                            // Same outcome as onSuccess, but it also closes the screen.
                            Utils.getInstance().TryToHideKeyboard(ActivityRestorePassword.this);
                            Toast.makeText(ActivityRestorePassword.this, R.string.rp_done, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        String message = getString(R.string.error_occured);

                        // The status comes from the JSON body, not from statusCode: 500 picks the
                        // unknown-email text, 400 the wrong-email text, and anything else,
                        // including a null body, keeps the generic error.
                        int status = -1;

                        if (json != null)
                            status = json.optInt("status", -1);

                        if (status == HttpURLConnection.HTTP_INTERNAL_ERROR)
                            message = getString(R.string.rp_unknown_email);
                        else if (status == HttpURLConnection.HTTP_BAD_REQUEST)
                            message = getString(R.string.rp_wrong_email);

                        Toast.makeText(ActivityRestorePassword.this, message, Toast.LENGTH_LONG).show();
                    }
                });

                break;
        }
    }
}
