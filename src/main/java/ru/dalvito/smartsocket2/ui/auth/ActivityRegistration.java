/*
 * Registers a new account in two steps. The form click checks the email and password, then
 * SendToConfirm posts the email and keeps the numeric code that comes back in the response,
 * showing the confirmation overlay. Pressing OK there runs Registration, which compares the typed
 * code with the stored one and posts the account data with app and device details. On success it
 * sets the application's current user, loads notification settings, saves the email with the
 * hashed password and opens the main screen. The email, pass, confirmationCode and lastQueryTime
 * fields carry state between these steps and the network callbacks.
 */
package ru.dalvito.smartsocket2.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class ActivityRegistration extends Activity implements View.OnClickListener{

    private EditText emailET;
    private EditText passwordET;
    private EditText confirmationCodeET;

    private ImageView showPasswordImage;
    private RelativeLayout confirmationLayout;

    private boolean passVisible = false;

    /**
     * Taken from DataManager after Init, so it shares BASE_URL with the other screens.
     */
    private NetClient netClient;
    /**
     * Holds -1 until a confirmation response has set it; -1 also means the server sent no code.
     */
    private int confirmationCode = -1;
    /**
     * email and pass are set on the form click and read again in Registration; the success
     * callback uses pass to build the saved hash.
     */
    private String email = "";
    private String pass = "";
    /**
     * Zero means no confirmation request has been sent yet, so the first one is never
     * rate-limited.
     */
    private long lastQueryTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        DataManager.Init(this);
        netClient = DataManager.Get().netClient;
        DataManager.Get().ClearAllData();

        ((CustomApplication) getApplicationContext()).ResetCurrentUser();

        confirmationLayout = (RelativeLayout) findViewById(R.id.ar_confirmation_layout);
        confirmationLayout.setOnClickListener(this);
        // Stays hidden until SendToConfirm receives a valid code.
        confirmationLayout.setVisibility(View.GONE);

        emailET = (EditText) findViewById(R.id.ar_edittext_email);
        passwordET = (EditText) findViewById(R.id.ar_edittext_password);
        confirmationCodeET = (EditText) findViewById(R.id.vac_confirmation_et);
        showPasswordImage = (ImageView) findViewById(R.id.ar_show_password);
        showPasswordImage.setOnClickListener(this);
        findViewById(R.id.ar_back_btn_layout).setOnClickListener(this);
        findViewById(R.id.ar_btn_registration).setOnClickListener(this);
        findViewById(R.id.vac_btn_close_confirmation).setOnClickListener(this);
        findViewById(R.id.vac_confirmation_send_again_layout).setOnClickListener(this);
        findViewById(R.id.vac_btn_confirmation_ok).setOnClickListener(this);
        findViewById(R.id.ar_rules_layout).setOnClickListener(this);

        // passVisible starts false, so this first toggle makes the password visible, with the
        // matching eye icon.
        ShowPassword();
    }

    private void Registration(){
        if (!Utils.getInstance().isInternetEnable(this)){
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
            return;
        }

        String codeS = confirmationCodeET.getText().toString();

        if (codeS.equals("")){
            Toast.makeText(this, R.string.empty_confirmation_code, Toast.LENGTH_LONG).show();
            return;
        }

        // The check compares strings, so "0123" does not match a stored 123.
        if (!codeS.equals(String.valueOf(confirmationCode))){
            Toast.makeText(this, R.string.wrong_code, Toast.LENGTH_LONG).show();
            return;
        }

        // Reads the fields again, so any edit made after the code was requested is what gets
        // registered.
        email = emailET.getText().toString();
        pass = passwordET.getText().toString();

        String versionName = "";
        // If the package lookup fails, versionName stays "" and versionCode keeps this default of
        // 3.
        int versionCode = 3;

        // Has no separator: release "9" gives "Android9".
        String androidVersion = "Android" + Build.VERSION.RELEASE;

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String deviceId = Utils.getInstance().getDeviceId(this);
        String imei = Utils.getInstance().getIMEI(this);

        // A null or empty ID is sent as the four-letter text "null", not as JSON null; the IMEI
        // below gets the same treatment.
        if (deviceId == null || deviceId.equals("")) deviceId = "null";

        if (imei == null || imei.equals("")) imei = "null";

        JSONObject jsonQuery = new JSONObject();

        try {
            jsonQuery.put("email", email);
            jsonQuery.put("password", pass);
            jsonQuery.put("user_timezone", Utils.getInstance().getTimezoneSec());
            jsonQuery.put("device_id", deviceId);
            jsonQuery.put("device_imei", imei);
            // The code goes out as a string, while app_version_code goes out as a number.
            jsonQuery.put("confirmation_code", String.valueOf(confirmationCode));
            jsonQuery.put("app_name", getString(R.string.app_name));
            jsonQuery.put("app_version_name", versionName);
            jsonQuery.put("app_version_code", versionCode);
            jsonQuery.put("app_os_platform", androidVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        netClient.postJSON(this, netClient.BASE_URL + netClient.URL_REGISTER, jsonQuery.toString(), new CustomResponseHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // super.onSuccess runs first, before the user is built from the response.
                super.onSuccess(statusCode, headers, response);

                CurrentUser user = new CurrentUser(response);
                ((CustomApplication) getApplication()).setCurrentUser(user);
                DataManager.Get().LoadNotificationSettings(NotificationRules.NotificationTypes.push);
                DataManager.Get().LoadNotificationSettings(NotificationRules.NotificationTypes.email);

                // Stores the same MD5-then-SHA-1 hash that the login screen sends, not the plain
                // password sent in this request.
                String md5Pass = Utils.getInstance().encodeMD5(pass);
                String sha1Pass = Utils.getInstance().encodeSHA1(md5Pass);

                Utils.getInstance().SaveLoginPassword(ActivityRegistration.this, email, sha1Pass);

                Intent intent = new Intent(ActivityRegistration.this, ActivityMain.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onCustomFailure(JSONObject json, int statusCode) {
                // Only a body message containing "Email already in use" changes the text; every
                // other failure shows the generic error.
                String message = getString(R.string.error_occured);

                if (json != null){
                    String jsonMessage = json.optString("message", "");
                    if (jsonMessage.contains("Email already in use"))
                        message = getString(R.string.already_email);
                }

                Toast.makeText(ActivityRegistration.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * again only decides whether the "new code sent" toast appears; the request itself is the
     * same.
     */
    private void SendToConfirm(String email, final boolean again){
        if (!Utils.getInstance().isInternetEnable(this)){
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
            return;
        }

        // allow at most one confirmation request per minute
        if (lastQueryTime != 0){
            // Whole seconds are truncated: 25,400 ms since the last request gives 25, so the toast
            // reports 35 seconds left.
            long timeNow = System.currentTimeMillis();
            int secondsDiff = (int) ((timeNow - lastQueryTime) / 1000);

            if (secondsDiff < 60){
                int secondsLeft = 60 - secondsDiff;
                String msg = getString(R.string.again_email_interval) + " " + secondsLeft + " " + getString(R.string.again_email_interval_s);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Set before the request is sent, so a failed request also starts the 60-second wait.
        lastQueryTime = System.currentTimeMillis();

        JSONObject jsonQuery = new JSONObject();

        try {
            jsonQuery.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        netClient.postJSON(this, netClient.BASE_URL + netClient.URL_CONFIRM_EMAIL, jsonQuery.toString(), new CustomResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // A response without "code" gives -1, which shows an error and leaves the overlay
                // hidden.
                confirmationCode = response.optInt("code", -1);

                if (confirmationCode == -1)
                    Toast.makeText(ActivityRegistration.this, R.string.error_occured, Toast.LENGTH_LONG).show();
                else{

                    if (again){
                        Toast.makeText(ActivityRegistration.this, R.string.new_code_send, Toast.LENGTH_LONG).show();
                    }

                    Utils.getInstance().TryToHideKeyboard(ActivityRegistration.this);
                    confirmationLayout.setVisibility(View.VISIBLE);
                    // Clears any earlier entry so an old code is not left in the field after a
                    // resend.
                    confirmationCodeET.setText("");
                }
            }

            @Override
            public void onCustomFailure(JSONObject json, int statusCode) {
                String message = getString(R.string.error_occured);

                if (json != null){
                    String errorMessage = "";

                    try {
                        // getJSONObject throws when validation_errors is absent; the catch leaves
                        // errorMessage empty, so the generic message is shown.
                        JSONObject errorsObj = json.getJSONObject("validation_errors");
                        errorMessage = errorsObj.optString("email", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!errorMessage.equals(""))
                        message = errorMessage;
                }

                Toast.makeText(ActivityRegistration.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes the confirmation overlay, and only leaves for the start screen when
        // the overlay is already hidden.
        if (confirmationLayout.getVisibility() == View.VISIBLE)
            confirmationLayout.setVisibility(View.GONE);
        else {
            startActivity(new Intent(this, ActivityStartScreen.class));
            finish();
        }
    }

    /**
     * Flips passVisible and switches the field between plain and masked text, then puts the caret
     * at the end.
     */
    private void ShowPassword(){
        passVisible = !passVisible;

        if (passVisible){
            passwordET.setTransformationMethod(null);
            showPasswordImage.setImageResource(R.drawable.password_eye_enable);
        }
        else {
            passwordET.setTransformationMethod(new PasswordTransformationMethod());
            showPasswordImage.setImageResource(R.drawable.password_eye_disable);
        }

        passwordET.setSelection(passwordET.getText().length());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.ar_back_btn_layout:
                startActivity(new Intent(this, ActivityStartScreen.class));
                finish();
                break;

            case R.id.ar_show_password:
                ShowPassword();
                break;

            // Checks run in order (network, empty fields, a password length of 4 to 20 characters,
            // Cyrillic letters, then the pattern); each stops at its own toast.
            case R.id.ar_btn_registration:
                if (!Utils.getInstance().isInternetEnable(this)){
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    break;
                }

                email = emailET.getText().toString();
                pass = passwordET.getText().toString();

                if (email.equals("")){
                    Toast.makeText(this, R.string.empty_email, Toast.LENGTH_LONG).show();
                    break;
                }

                if (pass.equals("")){
                    Toast.makeText(this, R.string.empty_password, Toast.LENGTH_LONG).show();
                    break;
                }

                if (pass.length() < 4){
                    Toast.makeText(this, R.string.short_pass_msg, Toast.LENGTH_LONG).show();
                    break;
                }

                if (pass.length() > 20){
                    Toast.makeText(this, R.string.pass_lenght_error, Toast.LENGTH_LONG).show();
                    break;
                }

                // The inner `break` only leaves the for loop, so this flag is needed to also leave
                // the switch case.
                boolean exitFunction = false;

                for (int index = 0; index < email.length(); index++){
                    if (isCyrillic(email.charAt(index))) {
                        exitFunction = true;
                        Toast.makeText(this, R.string.cyrillic_msg, Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                if (exitFunction) break;


                if (!isEmailValid(email)){
                    Toast.makeText(this, R.string.cyrillic_msg, Toast.LENGTH_LONG).show();
                    break;
                }

                // Sends a code request only; the account is created later by the OK button in the
                // overlay.
                SendToConfirm(email, false);
                break;

            case R.id.ar_rules_layout:
                String url = "http://smart.vendor.example/agreement";
                // Opens the agreement page through ACTION_VIEW, which hands the URL to an external
                // app.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;

            case R.id.vac_btn_close_confirmation:
                confirmationLayout.setVisibility(View.GONE);
                break;

            case R.id.vac_confirmation_send_again_layout:
                // Resends to whatever the email field holds now; the 60-second limit in
                // SendToConfirm still applies.
                email = emailET.getText().toString();
                SendToConfirm(email, true);
                break;

            case R.id.vac_btn_confirmation_ok:
                // Registration does its own network and code checks before posting.
                Registration();

                break;

        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\+\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Only the basic CYRILLIC Unicode block counts; letters in other Cyrillic blocks such as
     * Cyrillic Supplement return false.
     */
    boolean isCyrillic(char ch) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);
        return (Character.UnicodeBlock.CYRILLIC.equals(unicodeBlock));
    }

}
