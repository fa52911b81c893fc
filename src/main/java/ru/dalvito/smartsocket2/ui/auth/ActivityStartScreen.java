/*
 * Decides on launch whether to show the start screen at all. When a saved login and password are
 * both non-empty and getRosettsError is false, it opens ActivityMain and finishes at once.
 * Otherwise it shows a tutorial ViewPager with a row of page indicators and the login and
 * registration buttons. A button press first checks the network, then opens the chosen screen and
 * finishes this one. getRosettsError is public and static, so other code can set it to force this
 * screen to show even with saved credentials.
 */
package ru.dalvito.smartsocket2.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.AuthTutorialAdapter;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class ActivityStartScreen extends Activity implements View.OnClickListener{
	/**
	 * Entry i is the indicator image for tutorial page i. The array is filled in onCreate and
	 * repainted on every page change.
	 */
	private ImageView[] indicators = new ImageView[INDICATORS_COUNT];
	/**
	 * When true, onCreate skips the shortcut to ActivityMain. It is cleared again once the start
	 * screen has been built.
	 */
	public static boolean getRosettsError = false;
	private String deviceId ="";
	public static final int INDICATORS_COUNT = 7;

	@Override
	protected void onCreate ( final Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		String login = Utils.getInstance().getSavedLogin(this);
		String password = Utils.getInstance().getSavedPassword(this);
		// Both saved values must be non-empty, so a login without a password still lands on the
		// start screen.
		if(!getRosettsError && !login.equals("") && !password.equals("")){
			Intent intent = new Intent(this, ActivityMain.class);
			startActivity(intent);
			finish();
		} else{
			setContentView( R.layout.activity_start_screen );
			((CustomApplication)getApplication()).getScreenSize(this);

			// Indicator ids are resolved by name at runtime. For example, i = 3 looks up
			// "as_indicator_3", so the layout needs ids 0 through INDICATORS_COUNT - 1.
			for(int i=0;i<INDICATORS_COUNT;i++){
				String ind = "as_indicator_"+i;
				int id = getResources().getIdentifier(ind, "id", getPackageName());
				indicators[i] = (ImageView) findViewById(id);
			}
			
			AuthTutorialAdapter adapter = new AuthTutorialAdapter( getLayoutInflater(), INDICATORS_COUNT );
			ViewPager viewPager = (ViewPager) findViewById( R.id.as_tutorial_viewpager );
			// Setting the offscreen limit to the page count keeps every tutorial page alive
			// instead of recreating pages while swiping.
			viewPager.setOffscreenPageLimit(INDICATORS_COUNT);
			viewPager.setAdapter( adapter );
			
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// Only the selected page's indicator gets the solid orange image; all the
					// others are reset to the pale one.
					for(int i=0 ; i<INDICATORS_COUNT; i++){
						if(i == position){
							indicators[i].setImageResource(R.drawable.indicator_orange);
						} else {
							indicators[i].setImageResource(R.drawable.indicator_orange_pale);
						}
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			
			findViewById(R.id.as_btn_login).setOnClickListener(this);
			findViewById(R.id.as_btn_registration).setOnClickListener(this);
			
			// Clearing the flag here means a later launch with saved credentials goes straight to
			// ActivityMain again.
			getRosettsError = false;
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons need the network, so the check runs before the switch and blocks either
		// choice with a toast.
		if(!Utils.getInstance().isInternetEnable(this)){
			Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
		} else {
			switch (v.getId()) {
				case R.id.as_btn_registration:
					startActivity(new Intent(ActivityStartScreen.this, ActivityRegistration.class));
					// Finishing here keeps Back on the next screen from returning to this one.
					this.finish();
					break;
					
				case R.id.as_btn_login:
					startActivity(new Intent(ActivityStartScreen.this, ActivityLogin.class));
					this.finish();
					break;
					
				default:
					break;
			}
		}
	}
}
