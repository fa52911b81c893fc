package ru.dalvito.smartsocket2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.dalvito.smartsocket2.R;

/**
 * Shown when pairing a slave socket timed out: help, a new try or back to the list.
 */
public class ActivityFailConnectSlave extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_connect_slave);

        findViewById(R.id.afcs_help).setOnClickListener(this);
        findViewById(R.id.afcs_repeat).setOnClickListener(this);
        findViewById(R.id.afcs_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.afcs_help:
                // Help opens over this screen, which stays open so the user can come back to it.
                startActivity(new Intent(this, ActivityHelp.class));
                break;
            case R.id.afcs_repeat:
                // The wizard finished itself when this screen came up, so a new one is started.
                startActivity(new Intent(this, ActivityWaitTurnOnSlave.class));
                finish();
                break;
            case R.id.afcs_back:
                // Back closes only this screen and returns to the one below it.
                finish();
                break;
            default:
                break;
        }
    }
}
