/*
 * Shows a seven-page tutorial in a ViewPager with a row of seven dot indicators, and highlights
 * the dot of the selected page. Indicator views are found by building their id names at run time,
 * and the adapter gets the same count of 7, so the layout has to define all seven ids. The menu
 * button toggles the activity's side menu, and the notification counter is redrawn on resume and
 * on each push.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.adapters.AuthTutorialAdapter;
import ru.dalvito.smartsocket2.customs.MenuFragment;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class FragmentInstruction extends MenuFragment implements 
	View.OnClickListener
{
	private View root;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_instruction, null);

		//создадим индикаторы
		final ImageView[] indicators = new ImageView[7]; 
		for (int i = 0; i < 7; i++) 
		{
    		// The id name is built at run time, e.g. i = 3 gives fi_indicator_3; every such id has
    		// to exist because the page listener uses each entry without a null check.
    		int id = getResources().getIdentifier("fi_indicator_"+i, "id", getActivity().getPackageName());
    		indicators[i] = (ImageView)root.findViewById(id);
    	}
		
		//иниц
		AuthTutorialAdapter adapter = new AuthTutorialAdapter(inflater, 7);
    	ViewPager viewPager = (ViewPager) root.findViewById(R.id.fi_tutorial_viewpager);
    	viewPager.setAdapter(adapter);
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
    	{
			@Override public void onPageScrollStateChanged(int state) {}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int page) 
			{
				// Every dot is reset on each selection, so exactly one is orange: for page 2, dot
				// 2 is orange and dots 0, 1 and 3 to 6 are pale.
				for (int i = 0; i < 7; i++) 
				{
					if (i==page)
					{
						indicators[i].setImageResource(R.drawable.indicator_orange);
					}
					else
					{
						indicators[i].setImageResource(R.drawable.indicator_orange_pale);
					}
				}
			}
		});
    	
    	root.findViewById(R.id.menu_btn).setOnClickListener(this);
    	
    	//нотификации
    	DataManager.Get().PushNotifications.SetOnPushReceived(new OnActionListener() 
		{
			public void OnAction() 
			{
				DrawNotificationsSize(root);
			}
		});
    	
    	this.root = root; //сохранить ссылку на корень
		return root;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		DrawNotificationsSize(root);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
			case R.id.menu_btn: {
				((ActivityMain)getActivity()).toggleMenu();
				break;
			}
			default:
				break;
		}
	}
}
