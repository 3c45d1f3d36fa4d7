/*
 * Lists the user's server messages. Each resume shows a progress dialog and posts a JSON request
 * built from saved preferences. The handler parses the reply into MessageItem objects, and
 * updateView turns them into TitleDescItem rows in a ListView. Tapping a row opens
 * MessageActivitySingle with the matching MessageItem. A stored NewMessagesFound flag switches the
 * request to a different data set and is cleared when the request is sent.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity
 {
	
	
	/**
	 * mMessages and mMessageTitleDescItems are built in the same order, so a row position indexes
	 * mMessages directly.
	 */
	private ArrayList<MessageItem> mMessages;
	private ArrayList<TitleDescItem> mMessageTitleDescItems;
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;
	private String mGetMethodName;
	private ProgressDialog mProgressDialog;
	private MessageItem mSelectedItem;

	@SuppressLint("HandlerLeak")
	private Handler mMessageHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // The list is rebuilt only for HTTP 200 with ReturnCode 0; anything else shows an
            // error in place of the progress dialog. mMessages is replaced before parsing, so a
            // JSON error leaves it empty or partly filled while the shown list stays unchanged.
            Bundle data = msg.peekData();
            // StatusCode and ResponseBody are read from the message's data bundle; any status
            // other than 200 is treated as a connection problem.
            if (data.getInt("StatusCode") == HttpURLConnection.HTTP_OK)
            {
                mMessages = new ArrayList<MessageItem>();

                try
                {
                	JSONObject json = new JSONObject(data.getString("ResponseBody"));
                	Log.d("mMessageHandler - response", data.getString("ResponseBody"));
                	            		
            		if (json.getInt("ReturnCode") == 0)
            		{
                		JSONArray messageArray = json.getJSONArray("Messages");
                		
                		String title;
                		String text;
                		Date creationDate;
                		int importance;
                		int isNew;
                		
                		for (int index = 0; index < messageArray.length(); index++)
                		{
                			JSONObject obj = messageArray.getJSONObject(index);
                			// A JSON null Title or Text becomes an empty string, a null Importance
                			// becomes 0 and a null IsNew becomes -1. CreationDate is read with no
                			// null check, so a missing key throws and the reply is shown as a data
                			// error.
                			title = "";
                			text = "";
                			creationDate = null;
                			importance = 0;
                			isNew = -1;
                			
                			if (!obj.isNull("Title"))
                				title = obj.getString("Title");
                			if (!obj.isNull("Text"))
                				text = obj.getString("Text");
                			creationDate = Common.JsonDateToDate(obj.getString("CreationDate"));
                			if (!obj.isNull("Importance"))
                				importance = obj.getInt("Importance");
                			if (!obj.isNull("IsNew"))
                				isNew = obj.getInt("IsNew");
                			
                			MessageItem msgItem = new MessageItem(title,text,creationDate,importance,isNew);
                			mMessages.add(msgItem);
                		}
                		
                		updateView();
                	}
            		else
            		{
            			// Each failure path dismisses the dialog itself; on success, updateView
            			// dismisses it.
            			mProgressDialog.dismiss();
            			Common.showWebServiceErrorDialog(json.getInt("ReturnCode"), MessageActivity.this, false, null);
            		}
                }
            	catch (JSONException e)
            	{
            		mProgressDialog.dismiss();
            		Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), MessageActivity.this);
            	}
            }
            else
            {
            	mProgressDialog.dismiss();
            	Common.showDialog(getString(R.string.CONNECTION_PROBLEM), MessageActivity.this);
            }
        }
    };
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	// This preferences file supplies the user id, company id, ticket, server url and the
    	// new-messages flag.
    	mPreference	= getSharedPreferences("M2Preferences", MODE_PRIVATE);
		mPreferenceEditor = mPreference.edit();
		
		mGetMethodName = getString(R.string.GET_DATA_METHOD);
    }

    private void changeToMessageActivitySingle(MessageItem msg)
	{
		Intent intent = new Intent(this,MessageActivitySingle.class);
		Bundle b = new Bundle();
		b.putParcelable("Message",msg);
		intent.putExtras(b);
		startActivity(intent);
	}
    
    @Override
    @SuppressLint("DefaultLocale")
    public void onResume()
	{
		// The dialog is shown and the layout set before the request, and both are redone on every
		// resume, which replaces any list shown before.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.UPDATE_DIALOG_MESSAGE));
		mProgressDialog.show();

    	setContentView(R.layout.messages);
		super.onResume();

		HttpPostHandler ph = new HttpPostHandler();
        JSONObject obj = new JSONObject();
        
        try
 		{
 			// Missing preferences are sent as empty strings.
 			obj.put("Username", mPreference.getString("UserId",""));
 			obj.put("Customer",mPreference.getString("CompanyId",""));
 			obj.put("Ticket",mPreference.getString("Ticket",""));
 			// The flag is cleared before the response arrives. The next resume asks for
 			// eMessagesAll whether or not this request succeeds.
 			if (mPreference.getBoolean("NewMessagesFound",false) == true)
 			{
 				// Request only the new messages
 				obj.put("RequestedDataSets", TitleDescAdapter.DataSet.eMessagesWithUpdateAllRead);

 				// Reset new messages found
 				mPreferenceEditor = mPreference.edit();
				mPreferenceEditor.putBoolean("NewMessagesFound", false);    			
				mPreferenceEditor.commit();
 			}
 			else
 				obj.put("RequestedDataSets", TitleDescAdapter.DataSet.eMessagesAll);

 			// The language is the locale's three-letter ISO code in upper case, for example "deu"
 			// becoming "DEU", mapped through Common.getM2Language.
 			obj.put("Language", Common.getM2Language(Locale.getDefault().getISO3Language().toUpperCase()));
 			obj.put("Source", "2");
 			obj.put("SoftwareVersion", "1.0");
 		}
        catch (JSONException e) { }   
        
        // The url is the stored server url, then the service path string, then the method name
        // string.
        String url = mPreference.getString("ServerUrl", "") + getString(R.string.URL_SERVICE_PART) + mGetMethodName;
        // The request body carries the user's ticket, so only the url is logged
        Log.d("doHttpPost",url);
        ph.doHttpPost(url, obj.toString(), mMessageHandler, MainActivity.eGetInfoData);
    }

	@SuppressLint("SimpleDateFormat")
	private void updateView() 
	{
		if (mProgressDialog != null) 
			mProgressDialog.dismiss();
		
		// Dates are shown as two-digit day, two-digit month and four-digit year, separated by
		// dots.
		Format formatter = new SimpleDateFormat("dd.MM.yyyy");
		
		mMessageTitleDescItems = new ArrayList<TitleDescItem>();
		
		for (int i = 0; i < mMessages.size(); i++)
		{
			MessageItem item = mMessages.get(i);
			// A description over 200 characters is cut to its first 200 plus "...", so 250
			// characters become 203. A non-empty result is prefixed with ": " after the date, and
			// an empty one leaves the date alone.
			String descriptionShort = "";
			String description = item.getDescription();
			if (description.length() > 200)
				descriptionShort = description.substring(0, 200) + "...";
			else if (description.length() > 0)
				descriptionShort = description;
			
			if (description.length() > 0)
				descriptionShort = ": " + descriptionShort;

			
			TitleDescItem titleDescItem = new TitleDescItem(item.getTitle(),formatter.format(item.getCreationDate()) + descriptionShort);
				
			// Messages with IsNew 1 get a mail icon on the left, and importance 3 gets a warning
			// icon on the right.
			if (item.getIsNew() == 1)
				titleDescItem.setDrawableLeft(android.R.drawable.ic_dialog_email);
			if (item.getImportance() == 3)
				titleDescItem.setDrawableRight(android.R.drawable.stat_sys_warning);
			
			mMessageTitleDescItems.add(titleDescItem);	
		}
		
        LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TitleDescAdapter adapter = new TitleDescAdapter(this,mMessageTitleDescItems,inflater);
		ListView v = (ListView)findViewById(R.id.infoMessageView);
		v.setAdapter(adapter);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The row position indexes mMessages because rows were built from it in the same
				// order.
				mSelectedItem = mMessages.get(position);
				changeToMessageActivitySingle(mSelectedItem); 
			}
		});
	}
	
	
}
