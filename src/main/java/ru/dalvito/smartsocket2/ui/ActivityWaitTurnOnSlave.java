/*
 * Runs a three-step wizard by swapping fragments in the fragment_steps container. The first step
 * is added without a back-stack entry, and each later step replaces the current one with an entry.
 * So the back-stack count equals the index of the step on screen, and onBackPressed copies that
 * count into currentStep. The cancel image calls onCancelPaired on step three when it is shown and
 * then ends the activity. onPause also ends it, so leaving the screen abandons the wizard.
 */
package ru.dalvito.smartsocket2.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.ui.fragments.FragmentStepOne;
import ru.dalvito.smartsocket2.ui.fragments.FragmentStepThree;
import ru.dalvito.smartsocket2.ui.fragments.FragmentStepTwo;

/**
 * Three-step pairing wizard in one fragment container; currentStep tracks how far the continue button has
 * gone.
 */
public class ActivityWaitTurnOnSlave extends FragmentActivity {
    Fragment fg_step_one, fg_step_two;
    FragmentStepThree fg_step_three;
    /**
     * Starts at 0 by Java's default for int fields, matching step one being shown.
     */
    int currentStep;

    FragmentTransaction fragmentTransaction;

    ImageView btnCancelStep;
    Button btnContinueStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_turn_on_slave);

        // Step one is added without addToBackStack, so pressing back on it leaves nothing to pop
        // and the activity closes.
        fg_step_one = new FragmentStepOne();

        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.fragment_steps, fg_step_one);

        fragmentTransaction.commit();

        btnCancelStep = (ImageView) findViewById(R.id.btn_cancel_step);
        btnCancelStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fails silently when the current step is not the third one
                try {
                    // When step one or two is shown, the cast throws ClassCastException. A null
                    // focused view makes getCurrentFocus().getWindowToken() throw. Either way the
                    // catch skips the rest and finish still runs.
                    fg_step_three = (FragmentStepThree) getSupportFragmentManager().findFragmentById(R.id.fragment_steps);
                    fg_step_three.onCancelPaired(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }catch (Exception ex){
                }

                finish();
            }
        });

        btnContinueStep = (Button) findViewById(R.id.btnContinue);
        btnContinueStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentStep == 0){
                    fg_step_two = new FragmentStepTwo();
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // The back-stack entry is named by the fragment's simple class name, and the
                    // count it adds is what onBackPressed reads.
                    fragmentTransaction.replace(R.id.fragment_steps, fg_step_two).addToBackStack(fg_step_two.getClass().getSimpleName());
                    fragmentTransaction.commit();
                    currentStep = 1;
                }else if(currentStep == 1){
                    fg_step_three = new FragmentStepThree();
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_steps, fg_step_three).addToBackStack(fg_step_three.getClass().getSimpleName());
                    fragmentTransaction.commit();
                    // currentStep is not moved to 2, but once the button is hidden no more clicks arrive.
                    btnContinueStep.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After going back a step the continue button is shown again, and currentStep follows the step
        // now shown (the back stack holds one entry per step after the first).
        super.onBackPressed();
        // From step three the count is 2 and back pops it to 1, so currentStep becomes 1 and the
        // next continue tap builds step three again.
        currentStep = getSupportFragmentManager().getBackStackEntryCount();
        btnContinueStep.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("LOG_WAIT_SLAVE" , "onPause");
        // Calling finish here ends the wizard on any pause, such as another activity covering it
        // or the screen turning off, so the wizard cannot be resumed later.
        super.finish();
    }

}
