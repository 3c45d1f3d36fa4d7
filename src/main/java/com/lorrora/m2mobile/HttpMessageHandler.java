package com.lorrora.m2mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the looper of the thread that creates it. It turns the Bundle sent by HttpPostHandler
 * into a callback, or into an error dialog plus callback.
 */
public class HttpMessageHandler extends Handler 
{
	private Activity mActivity = null;
	private Context mContext = null;
	private HttpMessageCallback mCallback = null;
	private boolean mErrorMessagesInCallback = false;
	
	static final int eTicketMessageId = 1;
	static final int eTestTicketMessageId = 2;
	
	public HttpMessageHandler(Activity activity, HttpMessageCallback callback)
	{
		setData(activity, callback, false);
	}
	
	/**
	 * With errorMessagesInCallback true, errors reach the callback as {"ErrorMessage": text}
	 * instead of a dialog.
	 */
	public HttpMessageHandler(Activity activity, HttpMessageCallback callback, boolean errorMessagesInCallback)
	{
		setData(activity, callback, errorMessagesInCallback);
	}
		
	private void setData(Activity activity, HttpMessageCallback callback, boolean errorMessagesInCallback)
	{
		mActivity = activity;
		mContext = activity;
		mCallback = callback;
		mErrorMessagesInCallback = errorMessagesInCallback;
	}
	
	@Override
	public void handleMessage(Message msg) 
	{
		super.handleMessage(msg);
		Bundle data = msg.peekData();
		// The Error key is set by HttpPostHandler; any value other than eNoError means the server
		// was never reached.
		if (data == null || data.getInt("Error") != HttpPostHandler.eNoError)
		{
			String errorMessage = getString(R.string.LOGIN_ERROR_MESSAGE_UNKNOWN);
			// eUnknownError, a missing Bundle and any other code keep the generic message.
			switch (data == null ? HttpPostHandler.eUnknownError : data.getInt("Error"))
			{
				case HttpPostHandler.eHttpTimeoutError:
					errorMessage = getString(R.string.LOGIN_ERROR_MESSAGE_DATA_CONNECTION);
					break;
				case HttpPostHandler.eUnknownHostError:
					errorMessage = getString(R.string.LOGIN_ERROR_MESSAGE_INVALID_URL);
					break;
			}
			handleErrorCallback(errorMessage, msg.what);
		}
		else
		{ //It was possible to reach the server
			// StatusCode is -1 when the request finished without a response object.
			int statusCode = data.getInt("StatusCode");
			if (statusCode != HttpStatus.SC_OK)
			{
				String errorMessage = "";
				switch (statusCode)
				{
					case HttpStatus.SC_UNAUTHORIZED:
						errorMessage = getString(R.string.LOGIN_ERROR_MESSAGE_DATA_CONNECTION);
						break;
					case HttpStatus.SC_BAD_REQUEST:
						errorMessage = getString(R.string.LOGIN_ERROR_MESSAGE_DATA_CONNECTION);
						break;
					default:
						errorMessage = getString(R.string.ERROR_MESSAGE_HTTP) + " " + statusCode;
						break;
				}
				handleErrorCallback(errorMessage, msg.what);
			}
			else
			{ //The server responded and everything is looking good so far
				String responseBody = data.getString("ResponseBody");
				String errorMessage;
				// Bodies longer than 6 characters are parsed as JSON. Bodies of 1 to 6 characters
				// are read as a quoted numeric code; for example "\"1003\"" is exactly 6
				// characters and becomes 1003. A short body that is not a number is a data error.
				if (responseBody.length() > 6)
				{ //It's possible the responseBody is a JSON object
					JSONObject jsonObject;
					try 
					{
						  jsonObject = new JSONObject(responseBody);
					} 
					catch (JSONException e) 
					{
						//Could not create the JSON object. Something was wrong with the responseBody
						errorMessage = getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN);
						handleErrorCallback(errorMessage, msg.what);
						return;
					}
					try 
					{  //If the ReturnCode is found and it is 0, all is well
						// getInt throws when ReturnCode is absent, and the catch below treats that
						// as success.
						int returnCode = jsonObject.getInt("ReturnCode");
						if (returnCode == 0)
						{
							handleCallback(jsonObject, msg.what);
							return;
						}
						else
						{
							errorMessage = Common.getWebServiceError(returnCode, mActivity);
						}
					} 
					catch (JSONException e) 
					{ //ReturnCode did not exist, which means the responseBody wasn't supposed to return a
					  //return code. Everything is fine.
						handleCallback(jsonObject, msg.what);
						return;
					}
				}
				else if (responseBody.length() > 0 && responseBody.length() <= 6)
				{  //It may be an error code
					// A body made only of quotes, such as "\"\"", is empty after stripping and
					// falls through to the ticket error.
					responseBody = responseBody.replaceAll("\"", "");  //Get rid of the added quotes ("")
					if (responseBody.length() > 0)
					{ //Just making sure
						try
						{
							errorMessage = Common.getWebServiceError(Integer.parseInt(responseBody), mActivity);
						}
						catch (NumberFormatException e)
						{
							errorMessage = getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN);
						}
					}
					else
					{
						errorMessage = getString(R.string.ERROR_MESSAGE_WS_TICKET);
					}
				}
				else
				{
					// An empty body is reported as a data error.
					errorMessage = getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN);
				}
				handleErrorCallback(errorMessage, msg.what);
			}
		}
	}
	
	private void handleErrorCallback(String errorMessage, int callbackMessageID)
	{
		JSONObject message = null;
		if (mErrorMessagesInCallback)
		{
			message = new JSONObject();
			try
			{
				message.put("ErrorMessage", errorMessage);
			}
			catch (JSONException e)
			{
				// If building the error object fails, the callback receives null instead.
				message = null;
			}
			handleCallback(message, callbackMessageID);
		}
		else
		{
			// In dialog mode the callback still fires, with null, so the activity can react.
			Common.showDialog(errorMessage, mActivity);
			handleCallback(null, callbackMessageID);
		}
	}
		
	/**
	 * A null callback is allowed; the result is then dropped.
	 */
	private void handleCallback(JSONObject message, int callbackMessageID)
	{
		//After everything is handled, call back to the original activity, in order to react according to the implementation of this activity
		if (mCallback != null)
			mCallback.messageHandled(message, callbackMessageID);
	}
	
	private String getString(int value)
	{
		return mContext.getString(value);
	}
}
