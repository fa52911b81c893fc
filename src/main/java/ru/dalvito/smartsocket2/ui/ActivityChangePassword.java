/*
 * Screen for changing the account password, with two fields and their eye toggles, a back button
 * and an OK button, all routed through one onClick switch on the view id. OK validates the input
 * locally, then posts the old password hashed (MD5, then SHA-1) together with the new password as
 * typed to the user's change-password endpoint. The result is read in onCustomFailure. A 200
 * status saves the hashed new password with the login and shows a done message; any other status
 * maps the response's status field to an error message. Each eye toggle flips its own flag, so the
 * two fields are shown or hidden independently.
 */
package ru.dalvito.smartsocket2.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;

public class ActivityChangePassword extends CustomActivity implements View.OnClickListener {

    /**
     * The password fields are paired with the eye icons below, and showPassword updates each pair
     * together.
     */
    private EditText actualPasswordET;
    private EditText newPasswordET;

    private ImageView showPasswordImage;
    private ImageView actualShowPassword;


    /**
     * Visibility of the new and the old password. Both start hidden and flip on each tap of the
     * matching eye.
     */
    private boolean passVisible = false;
    private boolean actualPassVisible = false;

    /**
     * Shared client and logged-in user, both set in onCreate and read by the OK handler.
     */
    private NetClient netClient;
    private CurrentUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        final CustomApplication app = (CustomApplication) getApplication();

        // DataManager must be initialised before Get() so the shared client is available.
        DataManager.Init(this);
        netClient = DataManager.Get().netClient;
        user = app.getCurrentUser();

        actualPasswordET = (EditText) findViewById(R.id.acp_actual_password_et);
        newPasswordET = (EditText) findViewById(R.id.acp_new_password_et);

        findViewById(R.id.acp_back_btn).setOnClickListener(this);
        findViewById(R.id.acp_ok_btn).setOnClickListener(this);

        showPasswordImage = (ImageView) findViewById(R.id.acp_show_password);
        showPasswordImage.setOnClickListener(this);
        actualShowPassword = (ImageView) findViewById(R.id.actual_show_password);
        actualShowPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acp_back_btn:
                // Hiding the keyboard is best effort. A null current focus throws, the exception
                // is ignored, and the screen still closes.
                try {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(ActivityChangePassword.this.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    //ignore
                }
                finish();
                break;
            case R.id.acp_ok_btn:
                final String oldPass = actualPasswordET.getText().toString();
                final String newPass = newPasswordET.getText().toString();
                // The checks run in order and stop at the first failure: empty old password, empty
                // new password, new password shorter than 4, then longer than 20. A 3-character
                // new password gets the short message, while 4 to 20 characters pass on to the
                // request.
                if (oldPass.equals("")) {
                    Toast.makeText(ActivityChangePassword.this, R.string.empty_old_password, Toast.LENGTH_LONG).show();
                } else if (newPass.equals("")) {
                    Toast.makeText(ActivityChangePassword.this, R.string.empty_new_password, Toast.LENGTH_LONG).show();
                } else if (newPass.length() < 4) {
                    Toast.makeText(ActivityChangePassword.this, R.string.short_pass_msg, Toast.LENGTH_LONG).show();
                } else if (newPass.length() > 20) {
                    Toast.makeText(ActivityChangePassword.this, R.string.pass_lenght_error, Toast.LENGTH_LONG).show();
                } else {
                    String url = netClient.BASE_URL + "/" + user.appKey + netClient.QUERY_CHANGE_PASSWORD;

                    // The old password is sent as the SHA-1 of its MD5 hash, the same double hash
                    // that is saved for the login on success. The new password is sent as typed.
                    String oldPassHash = Utils.getInstance().encodeMD5(oldPass);
                    oldPassHash = Utils.getInstance().encodeSHA1(oldPassHash);

                    JSONObject sendingJson = new JSONObject();
                    try {
                        sendingJson.put("old_password", oldPassHash);
                        sendingJson.put("new_password", newPass);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The request is posted to BASE_URL, a slash, the appKey and the
                    // change-password path.
                    netClient.postJSON(ActivityChangePassword.this, url, sendingJson.toString(), new CustomResponseHandler(ActivityChangePassword.this) {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onCustomFailure(JSONObject response, int statusCode) {
                            // A 200 status is treated as success here. The new password is hashed
                            // the same way and saved with the user's login, so the stored hash
                            // follows the change.
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                String newPassHash = Utils.getInstance().encodeMD5(newPass);
                                newPassHash = Utils.getInstance().encodeSHA1(newPassHash);

                                Utils.getInstance().SaveLoginPassword(ActivityChangePassword.this, user.login, newPassHash);
                                Utils.getInstance().TryToHideKeyboard(ActivityChangePassword.this);

                                Toast.makeText(ActivityChangePassword.this, R.string.cp_done, Toast.LENGTH_LONG).show();

                            } else {
                                String message = getString(R.string.error_occured);
                                // The JSON status field, not the HTTP code, picks the message. A
                                // value of 500 means a wrong current password and 400 a wrong new
                                // password format. A missing body or any other value keeps the
                                // generic error.
                                int status = -1;
                                if (response != null) {
                                    status = response.optInt("status", -1);
                                }
                                if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    message = getString(R.string.cp_wrong_pass);
                                } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
                                    message = getString(R.string.cp_wrong_pass_format);
                                }
                                Toast.makeText(ActivityChangePassword.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
            case R.id.acp_show_password:
                passVisible = !passVisible;
                showPassword(newPasswordET, showPasswordImage, passVisible);
                break;
            case R.id.actual_show_password:
                actualPassVisible = !actualPassVisible;
                showPassword(actualPasswordET, actualShowPassword, actualPassVisible);
                break;
        }
    }

    // Shows or hides a password field's text, with the eye icon to match.
    private void showPassword(EditText passwordET, ImageView eye, boolean visible) {
        if (visible) {
            // A null transformation shows the text in plain form; a new
            // PasswordTransformationMethod masks it again.
            passwordET.setTransformationMethod(null);
            eye.setImageResource(R.drawable.password_eye_enable);
        } else {
            passwordET.setTransformationMethod(new PasswordTransformationMethod());
            eye.setImageResource(R.drawable.password_eye_disable);
        }

        // The cursor is placed back at the end of the text after the transformation changes.
        passwordET.setSelection(passwordET.getText().length());
    }
}
