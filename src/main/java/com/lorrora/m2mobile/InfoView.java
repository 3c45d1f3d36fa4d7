/*
 * Shows a summary list with one row each for messages, travel claims, external events and
 * deputies, or a single text row when the user is not logged in or an update is running. Counts
 * arrive through the setters or through mMessageHandler. The handler parses a server response into
 * the same fields and writes a NewMessagesFound flag to the M2Preferences store. UpdateInfoTab
 * then rebuilds the rows from those fields, so a setter alone changes nothing on screen until
 * UpdateInfoTab is called. Row positions also decide which activity a tap opens.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoView extends ListView
{
	private int mMessageCount = 0;
	/**
	 * -1 means no count has arrived yet; every check tests > 0, so both -1 and 0 show no new
	 * messages and store NewMessagesFound as false.
	 */
	private int mNewMessageCount = -1;
	
	private int mDeputyCount = 0;
	private int mReplacerCount = 0;
	
	private int mExternalEventCount = 0;
	
	private int mIncompleteClaimCount = 0;
	private int mApprovedClaimCount = 0;
	private int mSendForApprovalClaimCount = 0;
	private int mPaidClaimCount = 0;
	
	/**
	 * Passed as notLogged on every handler path; it starts false, so a handled response leads to
	 * the four-row summary.
	 */
	private boolean mNotLogged = false;
	
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;
	
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private TitleDescAdapter mAdapter = null;
	private ArrayList<TitleDescItem> mMainInfoList = null;
	
	@SuppressLint("CommitPrefEdits")
	public InfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The handler writes the NewMessagesFound flag to this private preferences file.
		mPreference = context.getSharedPreferences("M2Preferences", Context.MODE_PRIVATE);
		mPreferenceEditor = mPreference.edit();
		
		mContext = context;
	}

	public void setMessageCount(int messageCount)
	{
		mMessageCount = messageCount;
	}
	
	public void setNewMessageCount(int newMessageCount)
	{
		mNewMessageCount = newMessageCount;
	}
	
	public void setDeputyCount(int deputyCount)
	{
		mDeputyCount = deputyCount;
	}
	
	public void setReplacerCount(int replacerCount)
	{
		mReplacerCount = replacerCount;
	}
	
	public void setExternalEventCount(int externalEventCount)
	{
		mExternalEventCount = externalEventCount;
	}
	
	public void setIncompleteClaimCount(int incompleteClaimCount)
	{
		mIncompleteClaimCount = incompleteClaimCount;
	}
	
	public void setApprovedClaimCount(int approvedClaimCount)
	{
		mApprovedClaimCount = approvedClaimCount;
	}
	
	public void setSendForApprovalClaimCount(int sendForApprovalClaimCount)
	{
		mSendForApprovalClaimCount = sendForApprovalClaimCount;
	}
	
	public void setPaidClaimCount(int paidClaimCount)
	{
		mPaidClaimCount = paidClaimCount;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	/**
	 * Handler() binds to the Looper of the thread that builds the view, so handleMessage and the
	 * UpdateInfoTab it calls run on that thread. The message data must be a Bundle holding
	 * StatusCode and, for status 200, ResponseBody.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mMessageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			Bundle bundle = msg.peekData();
			
			int statusCode = bundle.getInt("StatusCode");
			
			if (statusCode == 200)
			{
				try
				{
					JSONObject jObjMainResult = new JSONObject(bundle.getString("ResponseBody"));
					Log.d("mMessageHandler", bundle.getString("ResponseBody"));
					
					JSONObject jObjSubResult = null;
					
					// Fields change only when ReturnCode is 0; a key that is absent or JSON null
					// leaves the previous count in place.
					if (jObjMainResult.getInt("ReturnCode") == 0)
					{
						if (jObjMainResult.isNull("MessageCount") == false)
						{
							mMessageCount = jObjMainResult.getInt("MessageCount");
						}
						
						if (jObjMainResult.isNull("NewMessageCount") == false)
						{
							mNewMessageCount = jObjMainResult.getInt("NewMessageCount");
						}
						
						// Decided from the current field, so if NewMessageCount was absent the
						// flag follows the last known count; commit writes synchronously.
						if (mNewMessageCount > 0)
						{
							mPreferenceEditor = mPreference.edit();
							mPreferenceEditor.putBoolean("NewMessagesFound", true);
							mPreferenceEditor.commit();
						}
						else
						{
							mPreferenceEditor = mPreference.edit();
							mPreferenceEditor.putBoolean("NewMessagesFound", false);
							mPreferenceEditor.commit();
						}
						
						if (jObjMainResult.isNull("DeputySummary") == false)
						{
							jObjSubResult = jObjMainResult.getJSONObject("DeputySummary");
						}
						
						// Inside a present summary object, getInt throws JSONException for a
						// missing key; counts assigned before the throw keep their new values, and
						// the catch still redraws.
						if (jObjSubResult != null)
						{
							mDeputyCount = jObjSubResult.getInt("DeputyCount");
							mReplacerCount = jObjSubResult.getInt("ReplacerCount");
						}
						
						if (jObjMainResult.isNull("ExternalEventCount") == false)
						{
							mExternalEventCount = jObjMainResult.getInt("ExternalEventCount");
						}
						
						// Reset so that the DeputySummary object is not read again as the claim
						// summary when TravelClaimSummary is missing.
						jObjSubResult = null;
						
						if (jObjMainResult.isNull("TravelClaimSummary") == false)
						{
							jObjSubResult = jObjMainResult.getJSONObject("TravelClaimSummary");
						}
						
						if (jObjSubResult != null)
						{
							mIncompleteClaimCount = jObjSubResult.getInt("IncompleteClaimCount");
							mSendForApprovalClaimCount = jObjSubResult.getInt("SendForApprovalClaimCount");
							mApprovedClaimCount = jObjSubResult.getInt("ApprovedClaimCount");
							mPaidClaimCount = jObjSubResult.getInt("PaidClaimCount");
						}
					}
				}
				catch (JSONException e)
				{
					// Parse failures, like non-200 statuses, still redraw with whatever counts are
					// held.
					UpdateInfoTab(mNotLogged, false);
					return;
				}
				
				UpdateInfoTab(mNotLogged, false);
			}
			else
			{
				UpdateInfoTab(mNotLogged, false);
			}
		}
	};
	
	/**
	 * The == comparisons unbox both arguments, so null throws NullPointerException. notLogged true
	 * gives one INFO_NOT_LOGGED row; notLogged false with init true gives one
	 * UPDATE_DIALOG_MESSAGE row; both false builds the four summary rows.
	 */
	public void UpdateInfoTab(Boolean notLogged, Boolean init)
	{
		String displayText = "";
		
		if (init == false || (init == true && notLogged == true))
		{
			displayText = mContext.getString(R.string.INFO_NOT_LOGGED);
		}
		else if (init == true && notLogged == false)
		{
			displayText = mContext.getString(R.string.UPDATE_DIALOG_MESSAGE);
		}

		if (notLogged == false && init == false)
		{
			mMainInfoList = new ArrayList<TitleDescItem>();
			
			TitleDescItem messagesItem;
			// Example: 10 messages with 3 new gives "MESSAGES2-text: 10, MESSAGES3-text: 3"; with
			// 0 or -1 new, only the total is shown.
			if (mNewMessageCount > 0)
			{
				messagesItem = new TitleDescItem(mContext.getString(R.string.MESSAGES1),
						String.format("%s: %d, %s: %d", mContext.getString(R.string.MESSAGES2), mMessageCount, mContext.getString(R.string.MESSAGES3), mNewMessageCount));
			}
			else
			{
				messagesItem = new TitleDescItem(mContext.getString(R.string.MESSAGES1),
						String.format("%s: %d", mContext.getString(R.string.MESSAGES2), mMessageCount));
			}
			

			// The description ends with the platform line separator, which adds a trailing line
			// break under the claims row.
			TitleDescItem claimsItem = new TitleDescItem(mContext.getString(R.string.CLAIMS),
					String.format("%s: %d, %s: %d, %s: %d, %s: %d",
							mContext.getString(R.string.CLAIMS_INCOMPLETED_COUNT), mIncompleteClaimCount,
							mContext.getString(R.string.CLAIMS_SEND_FOR_APPROVAL_COUNT), mSendForApprovalClaimCount,
							mContext.getString(R.string.CLAIMS_APPROVED_COUNT), mApprovedClaimCount,
							mContext.getString(R.string.CLAIMS_PAID_COUNT), mPaidClaimCount) + System.getProperty("line.separator"));
			
			TitleDescItem externalEventsItem = new TitleDescItem(mContext.getString(R.string.EXTERNAL_EVENTS),
					String.format("%s: %d", mContext.getString(R.string.EXTERNAL_EVENTS_INDIRECTED_COUNT), mExternalEventCount));
			
			TitleDescItem deputiesItem = new TitleDescItem(mContext.getString(R.string.DEPUTIES),
					String.format("%s: %d, %s: %d", mContext.getString(R.string.DEPUTIES_DEPUTIES_COUNT), mDeputyCount,
							mContext.getString(R.string.DEPUTIES_REPLACERS_COUNT), mReplacerCount));
			
			// The add order fixes positions 0 to 3, which the click listener below relies on;
			// reordering these lines sends taps to the wrong activity.
			mMainInfoList.add(messagesItem);
			mMainInfoList.add(claimsItem);
			mMainInfoList.add(externalEventsItem);
			mMainInfoList.add(deputiesItem);
			
			// View.findViewById searches this view and its descendants.
			ListView listView = (ListView)findViewById(R.id.infoMainView);
			
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mAdapter = new TitleDescAdapter(mContext, mMainInfoList, mInflater);
			listView.setAdapter(mAdapter);
			
			listView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// A tap opens a detail activity only when that row counts at least one item;
					// any other tap does nothing.
					if (position == 0 && mMessageCount > 0)
					{
						Intent intent = new Intent(mContext, MessageActivity.class);
						mContext.startActivity(intent);
					}
					else if (position == 1 && (mIncompleteClaimCount > 0 || mSendForApprovalClaimCount > 0 || mApprovedClaimCount > 0 || mPaidClaimCount > 0))
					{
						Intent intent = new Intent(mContext, TravelClaimActivity.class);
						mContext.startActivity(intent);
					}
					else if (position == 2 && mExternalEventCount > 0)
					{
						Intent intent = new Intent(mContext, ExternalEventActivity.class);
						mContext.startActivity(intent);
					}
					else if (position == 3 && (mDeputyCount > 0 || mReplacerCount > 0))
					{
						Intent intent = new Intent(mContext, DeputyActivity.class);
						mContext.startActivity(intent);
					}
				}
			});
		}
		else
		{
			// Reuses the existing list object when there is one, dropping the old rows.
			if (mMainInfoList != null)
			{
				mMainInfoList.clear();
			}
			else
			{
				mMainInfoList = new ArrayList<TitleDescItem>();
			}
			
			TitleDescItem textItem = new TitleDescItem("", displayText);
			mMainInfoList.add(textItem);
			
			if (mAdapter == null)
			{
				mAdapter = new TitleDescAdapter(mContext, mMainInfoList, mInflater);
			}
			
			ListView listView = (ListView)findViewById(R.id.infoMainView);
			
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mAdapter = new TitleDescAdapter(mContext, mMainInfoList, mInflater);
			// Puts the adapter in its not-logged mode and hides the show-more image for the single
			// text row.
			mAdapter.setNotLoggedMode();
			mAdapter.setShowMoreImageInvisible();
			listView.setAdapter(mAdapter);
		}
	}
}
