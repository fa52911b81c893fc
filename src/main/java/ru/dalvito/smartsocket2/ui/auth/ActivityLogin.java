/*
 * Runs the login screen: it checks the typed email and password, hashes the password and hands
 * both to the shared DataManager, which reports back through onCall. DataManager is initialised,
 * pointed at this activity as its event listener and cleared in onCreate, before any login can be
 * sent. A "loginSuccess" event loads notification settings, saves the credentials and opens the
 * main screen; an "error" event shows a toast. A hidden spinner, shown only by a special email
 * entry, rewrites the network client's base URL.
 */
package ru.dalvito.smartsocket2.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.listeners.OnCallMethodListener;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class ActivityLogin extends Activity implements View.OnClickListener, OnCallMethodListener {

    /**
     * Starts hidden; its only job is to choose which API base URL later requests go to.
     */
    private Spinner serverList;

    // typing the magic word into the email field reveals the server selector
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Only an exact match of the whole field text shows the spinner, and nothing here
            // hides it again.
            if (s.toString().equals("changeapiurl")) serverList.setVisibility(View.VISIBLE);
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private EditText emailET;
    private EditText passwordET;
    private ImageView showPasswordImage;

    private boolean passVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Init must run before Get, and the listener is set here so that results of Login in
        // onClick reach onCall.
        DataManager.Init(this);
        DataManager.Get().setOnEventListener(this);
        DataManager.Get().ClearAllData();

        ((CustomApplication) getApplicationContext()).ResetCurrentUser();

        serverList =  (Spinner) findViewById(R.id.server_list);

        emailET = (EditText) findViewById(R.id.al_edittext_email);
        emailET.addTextChangedListener(emailWatcher);

        passwordET = (EditText) findViewById(R.id.al_edittext_password);
        showPasswordImage = (ImageView) findViewById(R.id.al_show_password);
        showPasswordImage.setOnClickListener(this);
        findViewById(R.id.al_back_btn_layout).setOnClickListener(this);
        findViewById(R.id.al_forgot_pass_layout).setOnClickListener(this);
        findViewById(R.id.al_btn_login).setOnClickListener(this);

        // для реализации спинера
        serverList.setVisibility(View.GONE);

        // Spinner positions index this array, so its order must stay the same as the adapter's.
        final String[] data = new String[]{
                "https://api.vendor.example/smarthome/v2.0",
                "https://api-dev.vendor.example/smarthome/latest",
                "https://api-testing.vendor.example/smarthome/latest"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverList.setAdapter(adapter);

        serverList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Overwrites BASE_URL on the shared client, so every later request from any screen
                // uses the chosen server.
                DataManager.Get().netClient.BASE_URL = data[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the start screen and finishes this one, instead of returning to
        // whatever screen came before.
        startActivity(new Intent(this, ActivityStartScreen.class));
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.al_btn_login:
                // Checks run in order (network, empty email, empty password), and each `break`
                // leaves the switch after its toast, so nothing is sent.
                if (!Utils.getInstance().isInternetEnable(this)){
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    break;
                }

                String login = emailET.getText().toString();
                String pass = passwordET.getText().toString();

                if (login.equals("")){
                    Toast.makeText(this, R.string.empty_email, Toast.LENGTH_LONG).show();
                    break;
                }

                if (pass.equals("")){
                    Toast.makeText(this, R.string.empty_password, Toast.LENGTH_LONG).show();
                    break;
                }

                // The password is hashed twice: SHA-1 is taken of the string MD5 returns, and only
                // that value leaves this screen.
                String md5Pass = Utils.getInstance().encodeMD5(pass);
                String sha1Pass = Utils.getInstance().encodeSHA1(md5Pass);

                // Returns without waiting; the result arrives later as a "loginSuccess" or "error"
                // call to onCall.
                DataManager.Get().Login(login, sha1Pass);
                break;

            case R.id.al_back_btn_layout:
                startActivity(new Intent(this, ActivityStartScreen.class));
                finish();
                break;

            case R.id.al_forgot_pass_layout:
                startActivity(new Intent(this, ActivityRestorePassword.class));
                break;

            case R.id.al_show_password:
                passVisible = !passVisible;

                if (passVisible){
                    // A null transformation shows the password as plain text; the else branch
                    // masks it again.
                    passwordET.setTransformationMethod(null);
                    showPasswordImage.setImageResource(R.drawable.password_eye_enable);
                }
                else {
                    passwordET.setTransformationMethod(new PasswordTransformationMethod());
                    showPasswordImage.setImageResource(R.drawable.password_eye_disable);
                }

                // Moves the caret to the end, since swapping the transformation can move it.
                passwordET.setSelection(passwordET.getText().length());
                break;
        }
    }

    @Override
    public void onCall(String methodName, Object[] params) {

        if (methodName == null) return;

        switch (methodName) {

            // params is read as two strings at indices 0 and 1, which are handed to
            // SaveLoginPassword before this screen closes.
            case "loginSuccess":
                DataManager.Get().LoadNotificationSettings(NotificationRules.NotificationTypes.email);
                DataManager.Get().LoadNotificationSettings(NotificationRules.NotificationTypes.push);

                Utils.getInstance().SaveLoginPassword(this, (String) params[0], (String) params[1]);

                Intent intent = new Intent(this, ActivityMain.class);
                startActivity(intent);
                finish();
                break;

            case "error":
                String message = getString(R.string.error_occured);

                // A null object falls through to the generic message.
                JSONObject obj = (JSONObject) params[0];

                if (obj != null){
                    // A missing error_code reads as -1, which gives the generic message.
                    int errorCode = obj.optInt("error_code", -1);

                    // Only these two codes pick the wrong email or password text; any other code
                    // keeps the generic one.
                    if (errorCode == 10002 || errorCode == 10004) message = getString(R.string.wrong_password_or_email);
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
