/*
 * Base JSON response handler that wraps each request in a blocking progress dialog and log lines.
 * onStart records the request URL and start time, which CheckTime later reads to log the elapsed
 * seconds. It also shows the dialog when an activity is given and is not finishing. Every callback
 * ends by dismissing the dialog, and the three failure callbacks first pass control to the
 * subclass's onCustomFailure. With a null activity no dialog is shown and the handler only logs.
 */
package ru.dalvito.smartsocket2.net;

import android.app.Activity;
import android.app.ProgressDialog;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CLog;

public abstract class CustomResponseHandler extends JsonHttpResponseHandler
{
	private final String TAG = CustomResponseHandler.class.getSimpleName();
	private ProgressDialog mDialog = null;
	private Activity activity = null;
	private String loadTitle = "";
	private String URL = "";
	/**
	 * Stays -1 until onStart stamps it, and CheckTime measures from this value.
	 */
	private long startTime = -1;

	/**
	 * A null activity is allowed: loadTitle then stays empty and onStart shows no dialog.
	 */
	public CustomResponseHandler (Activity activity)
	{
		this.activity = activity;
		if (this.activity != null)
			loadTitle = activity.getString(R.string.please_wait);
	}
	
	@Override
    public void onStart() {
		super.onStart();
		URL = getRequestURI().toString();
		startTime = System.currentTimeMillis();
		if (URL!=null)
			CLog.i(TAG, "REQUEST URL:"+URL);
		if(activity != null && !activity.isFinishing())
		{
			// The dialog is indeterminate and not cancelable, so the user cannot close it; it
			// stays up until DismissDialog runs from a success or failure callback.
			mDialog = ProgressDialog.show(activity, "", loadTitle, true, false);
			mDialog.show();
		}
    }

	@Override
	public void onSuccess (int statusCode, Header[] headers,
			JSONObject response)
	{
		// Subclasses that override onSuccess must call super, as ActivityAddRosett does, or the
		// dialog is never dismissed.
		super.onSuccess(statusCode, headers, response);
		CheckTime();
		CLog.i(TAG, "\nRESPONSE (s):"+response);
		DismissDialog();
	}
	
	@Override
	public void onSuccess (int statusCode, Header[] headers, JSONArray response)
	{
		super.onSuccess(statusCode, headers, response);
		CheckTime();
		CLog.i(TAG, "\nRESPONSE (s):"+response);
		DismissDialog();
	}
	
	@Override
	public void onFailure (int statusCode, Header[] headers,
			String responseString, Throwable throwable)
	{
		super.onFailure(statusCode, headers, responseString, throwable);
		try
		{
			// The subclass callback runs before the dialog is dismissed. An exception from it
			// lands in the catch, and the dialog is dismissed after it all the same.
			onCustomFailure(null, statusCode);
			CheckTime();
			CLog.w(TAG, "\nRESPONSE (f):"+responseString);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		DismissDialog();
	}
	
	@Override
	public void onFailure (int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse)
	{
		super.onFailure(statusCode, headers, throwable, errorResponse);
		try
		{
			// Only this failure variant hands the parsed JSON error body to the subclass; the
			// other two pass null.
			onCustomFailure(errorResponse, statusCode);
			CheckTime();
			CLog.w(TAG, "\nRESPONSE (f):"+errorResponse);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		DismissDialog();
	}
	
	@Override
	public void onFailure (int statusCode, Header[] headers,
			Throwable throwable, JSONArray errorResponse)
	{
		super.onFailure(statusCode, headers, throwable, errorResponse);
		try
		{
			onCustomFailure(null, statusCode);
			CheckTime();
			CLog.w(TAG, "\nRESPONSE (f):"+errorResponse);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		DismissDialog();
	}

	@Override
	public boolean getUseSynchronousMode ()
	{
		// false selects the library's asynchronous mode, in which callbacks are posted to the
		// Looper of the thread that created the handler, so the dialog work happens on that
		// thread.
		return false;
	}
	
	private void CheckTime()
	{
		if (URL!=null)
		{
			final long deltaTime = System.currentTimeMillis()-startTime;
			// Converting milliseconds to milliseconds leaves the value unchanged, and dividing by
			// 1000.0 gives seconds; for example, a delta of 1530 ms logs TIME:1.53.
			double time = (TimeUnit.MILLISECONDS.convert(deltaTime, TimeUnit.MILLISECONDS))/1000.0;
			CLog.i(TAG, "RESPONSE URL:"+URL+"\nTIME:"+time);
		}
	}
	
	// A dialog whose activity was destroyed has lost its window, and dismissing it would throw.
	private void DismissDialog()
	{
		if (activity != null && mDialog != null && mDialog.getWindow().getDecorView().getParent() != null)
			mDialog.dismiss();
	}
	
	/**
	 * Called from each of the three failure callbacks, and anything it throws is caught and
	 * printed. errorResponse is non-null only when the server's error body parsed as a JSON
	 * object, so implementations must handle null.
	 */
	public abstract void onCustomFailure(JSONObject errorResponse, int statusCode);
}
