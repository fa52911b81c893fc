/*
 * Shows the current user's login, e-mail and phone, with buttons for the side menu, password
 * change, and the e-mail and push notification settings. While the view exists, a received push
 * redraws the notifications indicator through the inherited DrawNotificationsSize, and onResume
 * redraws it as well. A notification settings screen opens only once NotificationRules holds rules
 * of that type. Otherwise OpenNotifications asks DataManager to load them and retries from the
 * update callback.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.MenuFragment;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.listeners.OnUpdate;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityChangePassword;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.ActivityNotifications;

public class FragmentProfileSettings extends MenuFragment implements View.OnClickListener
{
	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// This local shadows the field. It is final so the push callback can capture it, and it is
		// copied into the field at the end for onResume.
		final View root = inflater.inflate(R.layout.fragment_profile_settings, null);

		DataManager.Init(getActivity());
		CurrentUser user = ((CustomApplication) getActivity().getApplication()).getCurrentUser();
		((TextView) root.findViewById(R.id.fps_login)).setText(user.login);
		((TextView) root.findViewById(R.id.fps_email)).setText(user.contact_email);
		((TextView) root.findViewById(R.id.fps_phone)).setText(user.getPhone());

		root.findViewById(R.id.menu_btn).setOnClickListener(this);
		root.findViewById(R.id.fps_change_password).setOnClickListener(this);
		root.findViewById(R.id.fps_email_notifications).setOnClickListener(this);
		root.findViewById(R.id.fps_push_notifications).setOnClickListener(this);

		//нотификации
		DataManager.Get().PushNotifications.SetOnPushReceived(new OnActionListener()
		{
			public void OnAction()
			{
				DrawNotificationsSize(root);
			}
		});

		this.root = root;
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onResume runs after onCreateView, so the stored root is set by then.
		DrawNotificationsSize(root);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.menu_btn:
				((ActivityMain) getActivity()).toggleMenu();
				break;
			case R.id.fps_change_password:
				startActivity(new Intent(getActivity(), ActivityChangePassword.class));
				break;
			case R.id.fps_email_notifications:
				OpenNotifications(NotificationRules.NotificationTypes.email);
				break;
			case R.id.fps_push_notifications:
				OpenNotifications(NotificationRules.NotificationTypes.push);
				break;
			default:
				break;
		}
	}

	//открывает настройки уведомлений, когда правила этого типа загружены
	private void OpenNotifications(final NotificationRules.NotificationTypes type)
	{
		// The type goes into the intent as its enum name string.
		if (NotificationRules.getInstance().ContainsRules(type))
		{
			Intent intent = new Intent(getActivity(), ActivityNotifications.class);
			intent.putExtra(ActivityNotifications.NOTIFICATION_TYPE, type.toString());
			startActivity(intent);
			return;
		}

		DataManager.Get().setListener(new OnUpdate()
		{
			@Override
			public void OnUpdate(boolean successful)
			{
				// Updates that do not yet bring this type's rules leave the listener in place,
				// failed ones included. Once the rules exist, the listener is removed first. The
				// retry then takes the opening branch, unless the fragment has been detached
				// meanwhile.
				if (!NotificationRules.getInstance().ContainsRules(type)) return;
				DataManager.Get().setListener(null);
				if (getActivity() != null) OpenNotifications(type);
			}
		});
		DataManager.Get().LoadNotificationSettings(type);
	}
}
