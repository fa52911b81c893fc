/*
 * Lets the user type a feedback message, posts it to the server, then covers the screen with a
 * thank-you overlay. onCreateView inflates the form, adds the overlay to the root under a fixed id
 * so onClick can recognise it, and registers a push listener that redraws the notification count.
 * Sending first checks for a network connection and a non-empty message, then posts JSON. Both
 * success and a failure callback carrying HTTP 200 show the overlay and hide the keyboard. Tapping
 * the overlay, or back handling through CheckNeedBackPressed, switches to the profile fragment and
 * hides the overlay again.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.customs.MenuFragment;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class FragmentFeedback extends MenuFragment implements 
	View.OnClickListener
{
	private EditText messageET;
	private NetClient netClient;
	private CurrentUser user;
	private RelativeLayout feedbackSendLayout;
	/**
	 * Kept so onResume can redraw the notification counter on this view.
	 */
	private View root;
	/**
	 * Id assigned to the overlay at run time; being a final int initialised with a literal, it is
	 * a constant and can serve as a case label in onClick.
	 */
	private final int feedbackSendId = 421337;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Cast to RelativeLayout because the overlay is added with RelativeLayout layout
		// parameters.
		RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_feedback, null);
		
		this.messageET = (EditText) root.findViewById(R.id.ff_edittext);
		root.findViewById(R.id.menu_btn).setOnClickListener(this);
		root.findViewById(R.id.ff_btn_send).setOnClickListener(this);
		
		//инициализация ссылок
		CustomApplication app = (CustomApplication) getActivity().getApplication();
		DataManager.Init(getActivity());
		this.netClient = DataManager.Get().netClient;
		this.user = app.getCurrentUser();
		
		//иниц. вьюхи поздравления с обратной связью
		this.feedbackSendLayout = (RelativeLayout) inflater.inflate(R.layout.view_feedback_send, null);
		feedbackSendLayout.setId(feedbackSendId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		feedbackSendLayout.setLayoutParams(lp);
		root.addView(feedbackSendLayout);
		// Hidden until a send succeeds; its click listener lets a tap anywhere on it leave the
		// screen.
		feedbackSendLayout.setVisibility(View.GONE);
		feedbackSendLayout.setOnClickListener(this);
		
		//нотификации
		DataManager.Get().PushNotifications.SetOnPushReceived(new OnActionListener() 
		{
			public void OnAction() 
			{
				// Each push makes this screen redraw its notification counter.
				DrawNotificationsSize(root);
			}
		});
		
		this.root = root; //сохраним ссылку на корень
		return root;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		DrawNotificationsSize(root);
	}
	
	//возвращает true, если нужно вернуть onBackPressed и false, если не нужно
	public boolean CheckNeedBackPressed()
	{
		// Returns true when the caller should carry on with normal back handling, and false when
		// the overlay was showing and back has been turned into a move to the profile.
		boolean ret = true;
		
		if (feedbackSendLayout.getVisibility() == View.VISIBLE)
		{
			ret = false; //не надо вызывай onBackPressed
			
			((ActivityMain)getActivity()).setFragmentProfile(); //открываем фрагмент профиля
			
			if (feedbackSendLayout != null)
			{
				feedbackSendLayout.setVisibility(View.GONE);
			}
		}
		
		return ret;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.ff_btn_send: 
			{
				// Connectivity is checked first, so no request is made offline and the typed
				// message stays in the field.
				if (!Utils.getInstance().isInternetEnable(getActivity()))
				{
					Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
					break;
				}
					
				String msg = messageET.getText().toString();
				// Only an exactly empty string is rejected; a message made only of spaces is still
				// sent.
				if (msg.equals(""))
				{
					Toast.makeText(getActivity(), R.string.feedback_empty_message, Toast.LENGTH_LONG).show();
					break;
				}
				
				// Same URL shape as the other requests: base, slash, app key, then the feedback
				// path.
				String url = netClient.BASE_URL + "/" + user.appKey + netClient.QUERY_FEEDBACK;				
				
				JSONObject sendingJson = new JSONObject();
				try 
				{
					sendingJson.put("text", msg);
					
				} catch (JSONException e1) 
				{
					e1.printStackTrace();
				}
				
				//делаем запрос
				netClient.postJSON(getActivity(),
						url, 
					  		sendingJson.toString(),
					  		new CustomResponseHandler(getActivity())
					  		{							
			  					@Override
			  					public void onSuccess(int statusCode, Header[] headers,	JSONObject response) 
			  					{
			  						// Unlike the status-200 failure branch below, this path leaves
			  						// the typed message in the field.
			  						super.onSuccess(statusCode, headers, response);

	  								//показываем вью отправленного запроса
	          						feedbackSendLayout.setVisibility(View.VISIBLE);  								
	        						
	        						//скрываем клавиатуру
	        						try 
	        						{
	        	            	        // Wrapped in a catch-all because getCurrentFocus can
	        	            	        // return null when no view has focus; any error is ignored
	        	            	        // and the overlay stays shown.
	        	            	        InputMethodManager inputMethodManager = 
	        	            	        		(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
	        	            	        
	        	            	        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	        							
	        						} catch (Exception e) {}	
			  					}
			  					
			  					@Override
			  					public void onCustomFailure(JSONObject json, int statusCode)
			  					{
			  						// A failure callback with HTTP 200 counts as delivered: the
			  						// field is cleared and the overlay shown as on success. Any
			  						// other status only shows an error toast and keeps the text.
			  						if (statusCode == HttpURLConnection.HTTP_OK)
			  						{
			  							messageET.setText("");
			  							
			  							//показываем вью отправленного запроса
		          						feedbackSendLayout.setVisibility(View.VISIBLE);	
		        						
		        						//скрываем клавиатуру
		        						try 
		        						{
		        	            	        InputMethodManager inputMethodManager = 
		        	            	        		(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		        	            	        
		        	            	        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		        							
		        						} catch (Exception e) {}
			  						}
			  						else
			  						{
			  							Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
			  						}
			  					}
					  		});
				break;
			}
			case R.id.menu_btn: 
			{
				((ActivityMain)getActivity()).toggleMenu();
				break;
			}
			// A tap on the overlay, matched by the id set in onCreateView.
			case feedbackSendId: 
			{
				((ActivityMain)getActivity()).setFragmentProfile(); //открываем фрагмент профиля
				
				if (feedbackSendLayout != null)
				{
					feedbackSendLayout.setVisibility(View.GONE);
				}
				break;
			}
			default:
				break;
		}
	}
}
