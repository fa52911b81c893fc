/*
 * Lets the user confirm a new phone number by typing a code, then saves that number on the server.
 * onCreateView gets the current user from the application and the network client from the data
 * manager, and routes three views to onClick. The confirm branch checks the typed text against the
 * code held on the user in memory. UpdatePhone then sends a PUT with the temporary phone, timezone
 * and email. The phone is stored on the user and the add-socket activity opened only after the
 * server reports success.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.ActivityAddRosett;

public class FragmentCodeConfirmation extends Fragment implements 
	View.OnClickListener
{
	/**
	 * Shared user object from the application; it holds both the expected confirmation code and
	 * the pending phone that UpdatePhone sends.
	 */
	private CurrentUser user;
	private EditText codeET;
	private NetClient netClient;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_code_confirmation, null);
		
		//получим пользователя
		CustomApplication app = (CustomApplication) getActivity().getApplication();
		this.user = app.getCurrentUser();
		
		//инит ссылок
		DataManager.Init(getActivity());
		// The client is read right after Init, and every later request in this fragment reuses
		// this one instance.
		this.netClient = DataManager.Get().netClient;
		codeET = (EditText) root.findViewById(R.id.fcc_confirmation_et);
		root.findViewById(R.id.fcc_btn_close_confirmation).setOnClickListener(this);
		root.findViewById(R.id.fcc_btn_confirmation_ok).setOnClickListener(this);
		root.findViewById(R.id.fcc_confirmation_send_again_layout).setOnClickListener(this);
		
		return root;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.fcc_btn_close_confirmation:
			{
				// Closing only pops the back stack; nothing on the user object is changed here.
				getActivity().getSupportFragmentManager().popBackStack();
				
				//скроем клаву, если надо
				Utils.getInstance().TryToHideKeyboard(getActivity());
				
				break;
			}
			case R.id.fcc_btn_confirmation_ok:
			{
				String codeS = codeET.getText().toString();
				// Empty input is caught before the comparison, so it gets its own message rather
				// than the wrong-code one.
				if (codeS.equals(""))
				{
					Toast.makeText(getActivity(), R.string.empty_confirmation_code, Toast.LENGTH_LONG).show();
					break;
				}
				
				// The text must equal String.valueOf of the stored code exactly: if that gives
				// "42", then "042" or "42 " is rejected.
				if (!codeS.equals(String.valueOf(user.getConfirmationCode())))
				{
					Toast.makeText(getActivity(), R.string.wrong_code, Toast.LENGTH_LONG).show();
					break;
				}
				
				//все проверки ок. теперь обновляем телефон пользователя
				UpdatePhone();
				
				break;
			}
			case R.id.fcc_confirmation_send_again_layout:
			{
				//запускаем повтоную отправку кода подтверждения
				DataManager.Init(getActivity());
				// Resending is handed entirely to the data manager; this fragment shows no
				// feedback for it.
				DataManager.Get().SendCodeAgain();
				
				break;
			}
			default:
				break;
		}
	}
	
	//METHODS *********************************************************************************************************************************************************
	private void UpdatePhone()
	{
		// Final so the success callback can store this same phone once the request returns.
		final String phone = user.getTemporaryPhone();
		
		// Built as base, a slash, the user's app key, then the user query path.
		String url = netClient.BASE_URL + "/" + user.appKey + netClient.QUERY_USER;	
		
		JSONObject sendingJson = new JSONObject();
		try 
		{
			sendingJson.put("contact_phone", phone);
			sendingJson.put("timezone", user.timezone);
			sendingJson.put("contact_email", user.contact_email);
						
		} catch (JSONException e) 
		{
			// A failed put is only logged, and the partly filled object is still sent.
			e.printStackTrace();
		}
		
		//делаем запрос
		netClient.put(getActivity(), 
				url, 
		  		sendingJson.toString(),
		  		new CustomResponseHandler(getActivity())
		  		{
  					@Override
  					public void onSuccess(int statusCode, org.apache.http.Header[] headers,	JSONObject response) 
  					{
  						super.onSuccess(statusCode, headers, response);
  						
  						// The phone is set before the isAdded check, so it is saved even if the
  						// fragment was detached while the request ran.
  						user.setPhone(phone);	
  						if (!isAdded())
  							return;
  						
  						//загрузим активити добавления новой розетки
  						Intent intent = new Intent (getActivity(), ActivityAddRosett.class);
  						// Started from this fragment; the popBackStack below then removes the
  						// confirmation screen underneath it.
  						startActivityForResult(intent, 0);
  						
  						//закроем свой фрагмент
  						getActivity().getSupportFragmentManager().popBackStack();
  						
  						//скроем клаву, если надо
  						Utils.getInstance().TryToHideKeyboard(getActivity());
  					}
  					
  					@Override
  					public void onCustomFailure(JSONObject json, int statusCode)
  					{
  						if (isAdded())
  							Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
  					}
	  			});
	}
}
