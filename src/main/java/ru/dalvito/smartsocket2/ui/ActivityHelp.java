/*
 * Shows a help screen with two collapsible text sections and buttons that lead to other screens.
 * Tapping either heading flips that section's own flag, shows or hides the matching layout and
 * swaps the arrow drawn at the heading's end. The cancel image and the list button open
 * ActivityMain, and the reconnect button opens ActivityWaitTurnOnSlave. The two sections keep
 * separate flags, so opening one never closes the other.
 */
package ru.dalvito.smartsocket2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalvito.smartsocket2.R;

public class ActivityHelp extends Activity{

    LinearLayout layoutHelp1, layoutHelp2;

    ImageView imgHelpCancel;

    TextView tvHelpIfLightIndicator, tvHelpIfDontLightIndicator, tvSupport;

    Button btnAgainList, btnRepeatConnect;

    /**
     * Both sections start collapsed. Each flag must stay in step with its layout's visibility,
     * because the click handlers decide what to do only from the flag and never look at the view.
     */
    boolean visible1 = false, visible2 = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        layoutHelp1 = (LinearLayout)findViewById(R.id.layoutHelp1);
        layoutHelp2 = (LinearLayout)findViewById(R.id.layoutHelp2);

        tvHelpIfLightIndicator = (TextView)findViewById(R.id.txtStatus);
        tvHelpIfLightIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing shows the downward arrow and expanding shows the upward one. The
                // drawable goes in the end slot because only the third of the four arguments is
                // non-zero.
                if(visible1){
                    layoutHelp1.setVisibility(View.GONE);
                    tvHelpIfLightIndicator.setCompoundDrawablesWithIntrinsicBounds(0 ,0, R.drawable.black_arrow_bottom, 0);
                    visible1 = false;
                }else{
                    layoutHelp1.setVisibility(View.VISIBLE);
                    tvHelpIfLightIndicator.setCompoundDrawablesWithIntrinsicBounds(0 , 0, R.drawable.black_arrow_top, 0);
                    visible1 = true;
                }
            }
        });
        tvHelpIfDontLightIndicator = (TextView)findViewById(R.id.txtStatus2);
        tvHelpIfDontLightIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(visible2){
                    layoutHelp2.setVisibility(View.GONE);
                    tvHelpIfDontLightIndicator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.black_arrow_bottom, 0);
                    visible2 = false;
                }else{
                    layoutHelp2.setVisibility(View.VISIBLE);
                    tvHelpIfDontLightIndicator.setCompoundDrawablesWithIntrinsicBounds(0 , 0, R.drawable.black_arrow_top, 0);
                    visible2 = true;
                }
            }
        });
        imgHelpCancel = (ImageView) findViewById(R.id.hp_cancel_btn);
        imgHelpCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ActivityMain is started on top of this one. This activity is not finished
                // here, so it stays in the back stack.
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(intent);
            }
        });
        btnAgainList = (Button) findViewById(R.id.again_list_devices);
        btnAgainList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(intent);
            }
        });

        btnRepeatConnect = (Button) findViewById(R.id.repeat_connect);
        btnRepeatConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the step wizard at its first step, since that activity always begins with
                // FragmentStepOne.
                Intent intent = new Intent(getApplicationContext(), ActivityWaitTurnOnSlave.class);
                startActivity(intent);
            }
        });

        tvSupport = (TextView) findViewById(R.id.help_tv_support);
        tvSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
