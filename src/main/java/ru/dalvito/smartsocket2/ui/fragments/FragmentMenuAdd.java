/*
 * A pop-up menu fragment with two choices: add a master socket or add a slave socket. While
 * attached, it registers itself in FragmentServiceManager. While ActivityMain's profile fragment
 * points at it, the profile shows a changed add-button icon. A tap on either choice first removes
 * the menu and then opens the matching screen. onDestroyView undoes both links, but only where
 * they still point at this instance, so a newer menu is left in place. The host must be
 * ActivityMain, since both onClick and onDestroyView cast to it.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Services.FragmentServiceManager;
import ru.dalvito.smartsocket2.ui.ActivityAddRosett;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.ActivityWaitTurnOnSlave;

public class FragmentMenuAdd extends Fragment implements View.OnClickListener
{
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Cleared in onDestroyView, and only if no other menu has replaced it meanwhile.
		FragmentServiceManager.instance.socketAddFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_menu_add, null);
		root.findViewById(R.id.fma_add_master).setOnClickListener(this);
		root.findViewById(R.id.fma_add_slave).setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v)
	{
		ActivityMain activity = (ActivityMain) getActivity();

		//закроем меню
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		transaction.remove(this);
		// The state-loss variant does not throw when the activity's state is already saved; the
		// removal may then be lost.
		transaction.commitAllowingStateLoss();

		switch (v.getId())
		{
			case R.id.fma_add_master:
				//через активити: меню уже закрыто, а ActivityMain обновит список по RESULT_UPDATE
				activity.startSocketActivity(new Intent(activity, ActivityAddRosett.class), 0);
				break;
			case R.id.fma_add_slave:
				// The slave wizard is started straight from the fragment, with no result expected.
				startActivity(new Intent(activity, ActivityWaitTurnOnSlave.class));
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroyView()
	{
		if (FragmentServiceManager.instance.socketAddFragment == this)
			FragmentServiceManager.instance.socketAddFragment = null;

		// The profile's reference is cleared and its add button reset only if it still points at
		// this menu. The null check covers a profile whose view is already gone.
		FragmentProfile fragmentProfile = ((ActivityMain) getActivity()).fragmentProfile;
		if (fragmentProfile.fragmentMenuAdd == this)
		{
			fragmentProfile.fragmentMenuAdd = null;
			if (fragmentProfile.getView() != null)
				((ImageView) fragmentProfile.getView().findViewById(R.id.fp_add_btn)).setImageResource(R.drawable.add_icon_actionbar);
		}
		super.onDestroyView();
	}
}
