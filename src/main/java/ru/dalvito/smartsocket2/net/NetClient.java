/*
 * Wraps one AsyncHttpClient behind get, post, postJSON, put and delete methods, and holds the base
 * URL and the path fragments that callers join into full URLs. Every call goes through the same
 * client instance, so AbortAllRequests cancels any request started through this object. Each
 * method takes a CustomResponseHandler, which receives the outcome asynchronously.
 */
package ru.dalvito.smartsocket2.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class NetClient
{
	public static int CODE_CONFLICT = 10016;
	
	/**
	 * Each request runs in a context of its own. In the one context that the client shares,
	 * parallel requests read each other's connection, and one fails as shut down.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// The httpContext argument is dropped in favour of a fresh BasicHttpContext, so
			// anything set on the client's shared context does not reach the request.
			return super.sendRequest(client, new BasicHttpContext(), uriRequest, contentType, responseHandler, context);
		}
	};

	/**
	 * The full request URL is this base, then "/", the user's appKey, then one of the paths below.
	 * The system property "smartsocket.base_url" points it at another service.
	 */
	public String BASE_URL = System.getProperty("smartsocket.base_url", "https://api.socketservice.example/smarthome/v2.0");
		
	public NetClient()
	{
	}

	/**
	 * Each path starts with "/" and is appended after the appKey; for example, BASE_URL + "/" +
	 * appKey + QUERY_SOCKETS ends in "/<appKey>/sockets".
	 */
	final public String URL_LOGIN = "/login";
	final public String URL_CONFIRM_EMAIL = "/confirm_email";
	final public String URL_CONFIRM_PHONE = "/confirm_phone";
	final public String URL_REGISTER = "/register";

	final public String QUERY_LOGOUT = "/logout";

	final public String QUERY_USER = "/user";
	final public String QUERY_CHANGE_PASSWORD = "/change_password";
	final public String QUERY_RESET_PASSWORD = "/reset_password";
	final public String QUERY_SOCKETS = "/sockets";
	final public String QUERY_COMMANDS = "/sockets/commands";
	final public String QUERY_FEEDBACK = "/feedback";
	final public String QUERY_BALANCE = "/sockets/commands/check_balance";

	final public String QUERY_LAST_READ_NOTIFICATION = "/notifications/last_read/";
	final public String QUERY_PUSHES_REGISTER = "/notifications/gcm/register";
	final public String QUERY_NOTIFICATION_TEST = "/test_notifications";
	final public String QUERY_NOTIFICATION_SETTINGS = "/notifications/rules/";
	final public String QUERY_NOTIFICATION_LIST = "/notifications/list";
	/**
	 * These three have no leading slash, unlike the paths above. Joined after
	 * QUERY_NOTIFICATION_SETTINGS, which ends in one, they give paths such as
	 * "/notifications/rules/email".
	 */
	final public String QUERY_NOTIFICATION_EMAIL = "email";
	final public String QUERY_NOTIFICATION_PUSH = "push";
	final public String QUERY_NOTIFICATION_SMS = "sms";

	public void AbortAllRequests() {
		// Passing true also interrupts requests that are already running, not just queued ones.
		client.cancelAllRequests(true);
	}

	/**
	 * url must be absolute, and the library encodes params into the query string.
	 */
	public void get(String url, RequestParams params,
			CustomResponseHandler responseHandler)
	{
		client.get(url, params, responseHandler);
	}

	/**
	 * The library sends params as a form body, and uses multipart when files are among them.
	 */
	public void post(String url, RequestParams params,
			CustomResponseHandler responseHandler)
	{
		client.post(url, params, responseHandler);
	}
	
	public void postJSON (Context context, String url, String json, CustomResponseHandler responseHandler)
	{
		StringEntity s = null;
		try
		{
			// The JSON text goes out as a UTF-8 body, labelled application/json both on the entity
			// and through the content-type argument.
			s = new StringEntity(json, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		s.setContentType(new BasicHeader("Content-Type",
				"application/json"));
		
		client.post(context, url, s, "application/json", responseHandler);
	}

	public void put(Context context, String url, String jsonString, CustomResponseHandler responseHandler)
	{
		
		StringEntity s = null;
		try
		{
			// Builds the same UTF-8 body as postJSON, but the content type is given only through
			// the call's argument and is not set on the entity.
			s = new StringEntity(jsonString, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		 client.put(context, url, s,"application/json", responseHandler);
	}

	public void delete(Context context, String url, RequestParams params, CustomResponseHandler responseHandler)
	{
		// No extra headers are sent, and the library adds params to the URL as a query string.
		client.delete(context,  url, null, params, responseHandler);
	}

}
