/*
 * A dialog-like fragment for entering a phone number to confirm. Close pops it off the back stack
 * and hides the keyboard. OK with a non-empty number stores it on the current user as a temporary
 * phone and asks DataManager to send a code again. It then pops itself and has ActivityMain start
 * code entry. A logged-in CurrentUser and an ActivityMain host are required.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class FragmentPhoneConfirmation extends Fragment implements 
	View.OnClickListener
{
	private EditText phoneET;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_phone_confirmation, null);
		
		phoneET = (EditText) root.findViewById(R.id.fpc_phone_et);
		root.findViewById(R.id.fpc_btn_close).setOnClickListener(this);
		root.findViewById(R.id.fpc_btn_ok).setOnClickListener(this);
		
		return root;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.fpc_btn_close:
			{
				getActivity().getSupportFragmentManager().popBackStack();
				
				//скроем клаву, если надо
				Utils.getInstance().TryToHideKeyboard(getActivity());
				
				break;
			}
			case R.id.fpc_btn_ok:
			{
				String phone = phoneET.getText().toString();
				// Only an exactly empty field is refused, with a toast, and the fragment stays
				// open. Spaces alone pass this check.
				if (phone.equals(""))
				{
					Toast.makeText(getActivity(), R.string.ar_empty_phone, Toast.LENGTH_LONG).show();
					break;
				}
				
				//запомним телефон и запросим код подтверждения
				((CustomApplication) getActivity().getApplication()).getCurrentUser().setTemporaryPhone(phone);
				// DataManager is initialized with the activity before Get() is used.
				DataManager.Init(getActivity());
				DataManager.Get().SendCodeAgain();
				
				//закроем свой фрагмент и перейдем к вводу кода
				getActivity().getSupportFragmentManager().popBackStack();
				((ActivityMain) getActivity()).StartConfirmCode();
				
				break;
			}
			default:
				break;
		}
	}
}
