/*
 * Builds the "about" menu screen. It shows the version block and hides the separator, the
 * horizontal list and the other layout section. It wires a share button and the side-menu button.
 * It redraws the notification count both when a push arrives and on every resume. Sharing opens a
 * system chooser under request code RESULT, and returning from it hides the soft keyboard.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.adapters.AboutAdapter;
import ru.dalvito.smartsocket2.customs.HorizontalListView;
import ru.dalvito.smartsocket2.customs.MenuFragment;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class FragmentAbout extends MenuFragment implements View.OnClickListener {
	/**
	 * Request code for the share chooser; onActivityResult only reacts to this value.
	 */
	private int RESULT = 100;
	private View root;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// This local root is the one captured by the push listener below, and it is also stored in
		// the field for onResume.
		View root = inflater.inflate(R.layout.fragment_about, null);
		
		HorizontalListView hlv = (HorizontalListView) root.findViewById(R.id.fa_hlistview);
		List<String> list = new ArrayList<String>();
		// Seven empty strings give the adapter its item count; their contents are blank.
		for(int i=0;i<7;i++){
			list.add("");
		}
		AboutAdapter adapter = new AboutAdapter(list, inflater);
		hlv.setAdapter( adapter );
		
		root.findViewById(R.id.fa_share_btn).setOnClickListener(this);
		root.findViewById(R.id.menu_btn).setOnClickListener(this);
		
		// Only the version block stays visible; the list filled above is hidden right after, so it
		// is never shown.
		root.findViewById(R.id.fa_version_layout).setVisibility(View.VISIBLE);
		root.findViewById(R.id.fa_separator).setVisibility(View.GONE);
		root.findViewById(R.id.fa_hlistview).setVisibility(View.GONE);
		root.findViewById(R.id.fa_layout).setVisibility(View.GONE);
		
		// Each push callback redraws the badge on the root view created in this same call.
		DataManager.Get().PushNotifications.SetOnPushReceived(new OnActionListener() {
			
			@Override
			public void OnAction() {
				DrawNotificationsSize(root);				
			}
		});
		
		// Stored so onResume can redraw the notification count on the current view.
		this.root = root;
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DrawNotificationsSize(root);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a return from the share chooser forces the soft keyboard hidden; other request
		// codes pass straight to the superclass.
		if (requestCode == this.RESULT) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_btn:
				((ActivityMain) getActivity()).toggleMenu();
				break;
				
			case R.id.fa_share_btn:	
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				// ACTION_SEND with text/plain plus EXTRA_TEXT lets any text-sharing app receive
				// the string from about_share.
				sharingIntent.setType("text/plain");
				String shareBody = getString(R.string.about_share);
				String shareBodyTitile = getString(R.string.about_share_title);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivityForResult(Intent.createChooser(sharingIntent, shareBodyTitile), this.RESULT);
				
				break;
	
			default:
				break;
		}
		
	}

}
