/*
 * Sends one JSON string as an HTTP POST on a background thread and reports the outcome to a
 * Handler as a Message. The Message's what is the caller's id; its Bundle holds an Error code and,
 * after a completed exchange, a StatusCode plus a ResponseBody for status 200, the keys
 * HttpMessageHandler reads. mThread is the only state. doHttpPost starts work only when no earlier
 * thread is alive, and cancelHttpPost interrupts that thread so it sends nothing once it sees the
 * flag.
 */
package com.lorrora.m2mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpPostHandler {

	private Thread mThread = null;
	
	/**
	 * Codes stored under the "Error" key: eNoError means the server answered, whatever its status;
	 * the negative codes mean there is no usable answer.
	 */
	static final int eUnknownError = -1;
	static final int eNoError = 0;
	static final int eHttpTimeoutError = -2;
	static final int eUnknownHostError = -3;
	
	public HttpPostHandler()
	{
	}
	
	public void doHttpPost(final String url, final String message, final Handler messageHandler, final int messageId)
	{
		// A call made while the previous request is still running is ignored, and no message is
		// sent for it.
		if (mThread == null || !mThread.isAlive())
		{
			mThread = new Thread()
			{
		        public void run() 
		        {			
		        	//Set the timeout in milliseconds until a connection is established.
		    		final int timeoutConnection = 10000;
		    		//Set the socket timeout in milliseconds.
		    		final int timeoutSocket = 15000;
		    		HttpParams httpParameters = new BasicHttpParams();
		    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    		HttpClient client = new DefaultHttpClient(httpParameters);
		    		HttpPost request = new HttpPost(url);
		    		Message msg = Message.obtain();
		    		Bundle data = new Bundle();
		    		// Error starts as eUnknownError, so any failure path that sets no more
		    		// specific code reports this one.
		    		data.putInt("Error", eUnknownError); //Default to unknown error
		    		msg.what = messageId;	
		    		try 
		    		{
		    			StringEntity se = new StringEntity(message, HTTP.UTF_8);
						request.setEntity(se);
						request.setHeader("Content-type", "application/json");
					}
		    		catch (UnsupportedEncodingException e)
					{					
		    			msg.setData(data);
		                if (!isInterrupted())
		                	messageHandler.sendMessage(msg);
		    			return;
					}
		    		HttpResponse response = null;
		    		if (!isInterrupted())
		    		{
		    			boolean error = false;
		    			// SocketTimeoutException, UnknownHostException and ClientProtocolException
		    			// all extend IOException, so they must be caught before it;
		    			// ClientProtocolException and other IOExceptions keep eUnknownError.
		    			try
		                {
							response = client.execute(request);
						}
		                catch (ClientProtocolException e) 
		                {
		                	error = true;
						}
		                catch (SocketTimeoutException e)
		                {
		                	data.putInt("Error", eHttpTimeoutError);
		                	error = true;
		                }
		                catch (UnknownHostException e)
		                {
		                	data.putInt("Error", eUnknownHostError);
		                	error = true;
		                }
		                catch (IOException e) 
		                {
							error = true;
						}
		    			if (!isInterrupted())
		    			{
		    				if (error)
		    				{
		    					msg.setData(data);
				                messageHandler.sendMessage(msg);
		    				}
		    				else
		    				{  //No error
		    					// When execute returned no response, -1 is sent as the status, and
		    					// the receiver handles it as a non-200 status.
		    					int statusCode = -1;
		    					if (response != null)
		    					{
		    						statusCode = response.getStatusLine().getStatusCode();
		    						if (statusCode == HttpStatus.SC_OK)
		    							data.putString("ResponseBody", Common.getResponseBody(response));
		    					}
		    					data.putInt("StatusCode", statusCode);
		    					data.putInt("Error", eNoError);
		    					msg.setData(data);
				    			// The flag is checked again because reading the body takes time,
				    			// and cancelHttpPost may have run meanwhile.
				    			if (!isInterrupted())
				    				messageHandler.sendMessage(msg); 
		    				}
		    			}
		    		}
		        }
			};
			mThread.start();
		}
	}
	
	public void cancelHttpPost()
	{
		if (mThread != null && mThread.isAlive())
		{
			mThread.interrupt();
		}
		// Clearing mThread lets the next doHttpPost start a new thread at once, even while the
		// interrupted one is still finishing.
		mThread = null;
	}
}
