/*
 * Runs the app's main tabbed screen, with tabs for login settings, an info summary, unsent
 * attachments, recorded travels and the M2Blue page, and sends data to a web service. The
 * SharedPreferences file "M2Preferences" is the shared state: UI code writes a "SendWhat" mode
 * plus payload keys, and getData's background thread reads them, posts JSON, and writes
 * "ResponseStatus" and "Response" back. It then posts mUpdateResults, so updateResultsInUi runs on
 * the UI thread and reads those keys. Attachments and closed travels go one at a time: each
 * success deletes the item, reloads its tab and calls the send-first method again, until the list
 * is empty. Login, the info counts and the M2Blue URL use HttpPostHandler instead, and their
 * replies arrive through messageHandled or mMessageHandler.
 */
package com.lorrora.m2mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the pager's page-change listener and as the callback that HttpMessageHandler reports
 * login replies to.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class MainActivity extends Activity implements ViewPager.OnPageChangeListener, HttpMessageCallback {
	// The negative codes share the "ResponseStatus" preference with real HTTP status codes, so
	// they must stay below zero to avoid clashing with values such as 200 or 401 in
	// updateResultsInUi's switch.
	final static int eUnknownLoginError = -1;
	final static int eInvalidUrlError = -2;
	final static int eHttpTimeout = -3;
	final static int eIllegalArgument = -4;
	final static int eInvalidUserData = -5;
	final static int eDataConnectionError = -6;
	final static int eUnknownDataError = -7;
	final static int eEndAbsence = 5;
	// Request code for the M2Blue web view; onActivityResult acts only on results that carry it.
	final static int eM2BlueIntent = 1;
	// Values stored under "SendWhat"; getData picks the endpoint and payload from them, and
	// eGetInfoData and eGetM2BlueUrl are also passed as message ids so mMessageHandler can tell
	// the two replies apart.
	final static int eSendNone = 0;
	final static int eSendAttachment = 1;
	final static int eSendTravel = 2;
	final static int eSendTestTicket = 3;
	final static int eGetInfoData = 4;
	final static int eGetM2BlueUrl = 6;
	// Shared by the UI thread and getData's worker thread, which reads the same preference file by
	// name.
	private SharedPreferences mPreference;
	// Reassigned in mMessageHandler, so later writes through this field may use a different editor
	// than the one made in onCreate.
	private SharedPreferences.Editor mPreferenceEditor;
	private M2Database mDatabase = null;
	// Filled by UpdateAttachmentsTab and null until that tab has been built; the send methods read
	// index 0 as the next attachment to send.
	private ArrayList<M2Database.Attachment> mAttachments = null;
	// Claims loaded with the attachments, so each attachment's claim type and description can be
	// looked up by reference id and user hash.
	private ArrayList<M2Database.Claim> mClaims = null;
	private ArrayList<M2Database.Travel> mOpenTravels = null;
	// Queue for SendFirstUnsendTravel, rebuilt by UpdateTravelTab in database order.
	private ArrayList<M2Database.Travel> mClosedTravels = null;
	// One progress dialog shared by every request path; null means none is showing, and every path
	// sets it back to null after dismissing.
	private ProgressDialog mDialog = null;
	private String mVersionName = "";
	// Set to true only by the warning dialog's send button, and cleared on each press of the
	// send-all button; SendFirstUnsendAttachment reads it to detach claim links.
	private boolean mAllowSendingAsOpen = false;
	// A Handler built with no Looper binds to the constructing thread, which is the main thread,
	// so runnables posted from getData's thread run on the UI thread.
	final Handler mHandler = new Handler();
	// Kept only so the progress dialog's cancel listener can abort the login or ticket-test post
	// it belongs to.
	private HttpPostHandler mPostHandler = null;
	// Blocks a second doHttpPost until messageHandled runs or the dialog is cancelled.
	private boolean mHttpPostCalled = false;
	private MainPagerAdapter mMainPagerAdapter = null;
	private ViewPager mMainPager = null;
	// Mirrored into the "CurrentPagePosition" preference so the tab survives the layout rebuild in
	// onResume.
	private int mCurrentPagePosition = 0;
	// Set just before an info request is posted and cleared at the end of each focus change, so
	// the focus gain that follows a page switch does not send a second request.
	private Boolean mPrepareUpdateInfoPageCalled = false;
	/* Used to track popup messages in order to avoid showing
	 * multiple popups for example when getting information fails.
	 */
	private Boolean mShowPopUp = false;
	/* Runnable to reload the results in the UI */
	final Runnable mUpdateResults = new Runnable() {
		// Runs on the UI thread through mHandler after the worker thread has committed its
		// results.
		public void run() {
			updateResultsInUi();
		}
	};
	
	// Receives HttpPostHandler replies on the main thread; msg.what is the id given to doHttpPost,
	// and the data Bundle holds "StatusCode" and "ResponseBody".
	public Handler mMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// An M2Blue URL reply opens the web view only when the call succeeded and a non-empty
			// URL came back; every other outcome shows a dialog.
			if (msg.what==eGetM2BlueUrl) {
				String url="";
				
				super.handleMessage(msg);
				
				// Get the bundle from the message
				Bundle data = msg.peekData();
				int statusCode = data.getInt("StatusCode");
				
				// Only HTTP 200 bodies are parsed; inside them a "ReturnCode" of 0 means the
				// service accepted the request.
				if (statusCode == 200) {
					try {
						JSONObject responseBody = new JSONObject(data.getString("ResponseBody"));
						int returnCode = responseBody.getInt("ReturnCode");
						
						// We have no User Message at this point
						if (returnCode == 0) {
							
							// isNull is true both for a missing key and for a JSON null, so the
							// URL stays empty and the unknown-data dialog is shown.
							if (!responseBody.isNull("Url"))
								url=responseBody.getString("Url");
							if (url != null && url.length() > 0)
								showM2BlueWithURL(url);
							else
								Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), MainActivity.this, false, null);
						} else {
							// Display service error to the user.
							Common.showWebServiceErrorDialog(returnCode, MainActivity.this, false, null);
						}
					} catch (JSONException e) {
						Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), MainActivity.this, false, null);
					}

				} else {
					Common.showDialog(getString(R.string.CONNECTION_PROBLEM), MainActivity.this, false, null);
				}
				
			}				
			else {
					
				// Any message id other than eGetM2BlueUrl is taken as an info reply; every branch
				// below ends by pushing the counts into the info view.
				Boolean notLogged = mPreference.getString("Ticket", "").equals("");
				InfoView v = (InfoView)findViewById(R.id.infoMainView);
				int messageCount=0;
				// Stays -1 unless the reply carries "NewMessageCount", so the view is given -1
				// rather than 0 when nothing was received.
				int newMessageCount=-1;
				int deputyCount=0;
				int replacerCount=0;
				int incompleteClaimCount=0;
				int externalEventCount=0;
				int sendForApprovalClaimCount=0;
				int approvedClaimCount=0;
				int paidClaimCount=0;
				
				super.handleMessage(msg);
				
				// Get the bundle from the message
				Bundle data = msg.peekData();
				int statusCode = data.getInt("StatusCode");
			
				if (statusCode == 200) {
					try {
						JSONObject responseBody = new JSONObject(data.getString("ResponseBody"));
						int returnCode = responseBody.getInt("ReturnCode");
						
						// We have no User Message at this point
						if (returnCode == 0) {
							
							JSONObject deputySummary=null;
							JSONObject claimSummary=null;
							// Each top-level field is optional; a field that is absent keeps its
							// default of 0.
							if (!responseBody.isNull("MessageCount"))
								messageCount=responseBody.getInt("MessageCount");
							if (!responseBody.isNull("NewMessageCount"))
								newMessageCount=responseBody.getInt("NewMessageCount");
							
							// Store whether new messages were found
							if (newMessageCount>0) {
								mPreferenceEditor = mPreference.edit();
								mPreferenceEditor.putBoolean("NewMessagesFound", true);
								mPreferenceEditor.commit();
							}
							else {
								mPreferenceEditor = mPreference.edit();
								mPreferenceEditor.putBoolean("NewMessagesFound", false);
								mPreferenceEditor.commit();
							}
								
							if (!responseBody.isNull("DeputySummary"))
								deputySummary=responseBody.getJSONObject("DeputySummary");
							// The summary objects are optional, but once present their counts are
							// required, and a missing one throws into the catch below.
							if (deputySummary!=null) {
								deputyCount=deputySummary.getInt("DeputyCount");
								replacerCount=deputySummary.getInt("ReplacerCount");
							}
							if (!responseBody.isNull("ExternalEventCount"))
								externalEventCount=responseBody.getInt("ExternalEventCount");							
							if (!responseBody.isNull("TravelClaimSummary"))
								claimSummary=responseBody.getJSONObject("TravelClaimSummary");
							if (claimSummary!=null) {
								incompleteClaimCount=claimSummary.getInt("IncompleteClaimCount");
								sendForApprovalClaimCount=claimSummary.getInt("SendForApprovalClaimCount");
								approvedClaimCount=claimSummary.getInt("ApprovedClaimCount");
								paidClaimCount=claimSummary.getInt("PaidClaimCount");
							}								
						} 
						
					} catch (JSONException e) {
						// Counts parsed before the failure are kept. For example, if
						// "MessageCount" was 4 and the claim summary lacks "PaidClaimCount", the
						// view still gets 4 messages and the other claim counts read before the
						// failing one.
						v.setMessageCount(messageCount);
						v.setNewMessageCount(newMessageCount);
						v.setDeputyCount(deputyCount);
						v.setReplacerCount(replacerCount);
						v.setIncompleteClaimCount(incompleteClaimCount);
						v.setExternalEventCount(externalEventCount);
						v.setSendForApprovalClaimCount(sendForApprovalClaimCount);
						v.setApprovedClaimCount(approvedClaimCount);
						v.setPaidClaimCount(paidClaimCount);
					
						v.UpdateInfoTab(notLogged, false);
						return;
					}
					// A non-zero ReturnCode also reaches here, with every count still at its
					// default.
					v.setMessageCount(messageCount);
					v.setNewMessageCount(newMessageCount);
					v.setDeputyCount(deputyCount);
					v.setReplacerCount(replacerCount);
					v.setIncompleteClaimCount(incompleteClaimCount);
					v.setExternalEventCount(externalEventCount);
					v.setSendForApprovalClaimCount(sendForApprovalClaimCount);
					v.setApprovedClaimCount(approvedClaimCount);
					v.setPaidClaimCount(paidClaimCount);
					v.UpdateInfoTab(notLogged, false);					
				
				} else {
					// A failed HTTP call shows zero counts and a new-message count of -1.
					v.setMessageCount(messageCount);
					v.setNewMessageCount(newMessageCount);
					v.setDeputyCount(deputyCount);
					v.setReplacerCount(replacerCount);
					v.setIncompleteClaimCount(incompleteClaimCount);
					v.setExternalEventCount(externalEventCount);
					v.setSendForApprovalClaimCount(sendForApprovalClaimCount);
					v.setApprovedClaimCount(approvedClaimCount);
					v.setPaidClaimCount(paidClaimCount);
					v.UpdateInfoTab(notLogged, false);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The version name feeds the settings tab's version text; it stays empty if the lookup
			// fails.
			mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Should not happen because this goes to package name of this application
		}
		mPreference = getSharedPreferences("M2Preferences", Context.MODE_PRIVATE);
		mPreferenceEditor = mPreference.edit();
		String url = mPreference.getString("ServerUrl", "");

		// On first run the first entries of the parallel server_urls and server_names arrays
		// become the default server.
		if (url.equals("")) {
			Resources res = getResources();
			
			// No server stored yet, set the server to default value
			mPreferenceEditor.putString("ServerUrl", res.getStringArray(R.array.server_urls)[0]);
			mPreferenceEditor.putString("ServerName", res.getStringArray(R.array.server_names)[0]);
		}
		else {
			// Remove services/M2RE and anything after it so that the correct URL is saved.
			if (url.contains("services/M2RE")) {
				int end = url.indexOf("services/M2RE");
				url = url.substring(0, end);
			}

			// Remove all whitespace from the URL
			mPreferenceEditor.putString("ServerUrl", url.replaceAll("\\s",""));
		}

		// Selection flags are cleared whenever the activity is created, so an old selection is not
		// carried over.
		mPreferenceEditor.putBoolean("ClaimSelected", false);
		mPreferenceEditor.putBoolean("AttachmentSelected", false);
		mPreferenceEditor.commit();
		// Opened once per activity instance and closed in onDestroy.
		mDatabase = new M2Database(this);
	}

	@Override
	public void onDestroy() {
		// The database is closed before the superclass teardown.
		mDatabase.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added gives an empty options menu.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Update info page if application didn't stop
		if(hasFocus) {
			// Uses the stored position rather than mCurrentPagePosition; onPageSelected keeps the
			// two equal.
			int pagePosition = mPreference.getInt("CurrentPagePosition", 0);
			if (!mShowPopUp &&
					!mPrepareUpdateInfoPageCalled && 
					mMainPagerAdapter != null && 
					mMainPagerAdapter.getViewId(pagePosition)==R.layout.info_tab)
				{
					PrepareUpdateInfoPage();
				}
			// The focus that comes back when a popup closes is skipped once; later ones update.
			mShowPopUp = false;
		}
		super.onWindowFocusChanged(hasFocus);
		// Cleared after every focus change, so the guard only suppresses the focus gain that
		// directly follows a request.
		mPrepareUpdateInfoPageCalled = false;
	}
	
	@Override
	public void onResume() {
		// If the device lock was removed, the M2Blue secured flag is dropped, and M2Blue then asks
		// for a new login from a secured device.
		if (!Common.isDeviceSecured((KeyguardManager)getSystemService(KEYGUARD_SERVICE))) {
			mPreferenceEditor.remove(M2BlueSecured.M2BlueSecured);
			mPreferenceEditor.commit();
		}
		// A UserHash of 0 stands for no logged-in user; attachments stamped with 0 are not
		// compared against it in OnSendAllAttachButton.
		if (mPreference.getString("Ticket", "").equals("")) {
			mPreferenceEditor.putInt("UserHash", 0);
			mPreferenceEditor.commit();
		}
		else {
			// A login made by the QR reader
			storeUserHash();
		}
		// While the tracker service is running, the screen jumps to TravelActivity, using the same
		// -1 "SelectedTravel" marker as onNewTravelButton. TravelActivity sets
		// "ReturnFromTravelActivity" when it sends the user back, which skips this check once.
		if (!mPreference.getBoolean("ReturnFromTravelActivity", false)) {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (manager != null) {
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if (M2TrackerService.class.getName().equals(service.service.getClassName())) {
						mPreferenceEditor.putLong("SelectedTravel", -1);
						mPreferenceEditor.commit();
						Intent intent = new Intent(this, TravelActivity.class);
						startActivity(intent);
						// super.onResume is called before finish because Activity requires it from
						// every onResume.
						super.onResume();
						finish();
					}
				}
			}
		}
		else {
			// The return flag is consumed here, so only one resume skips the tracker check.
			mPreferenceEditor.putBoolean("ReturnFromTravelActivity", false);
			mPreferenceEditor.commit();
		}

		// Large screens follow the sensor; all others stay in portrait.
		if(getResources().getBoolean(R.bool.screen_large)) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		
		// The whole layout and pager adapter are rebuilt on each resume, so every tab reflects the
		// current preferences and database.
		setContentView(R.layout.activity_main);
		updateMainPagerAdapter();
		super.onResume();
	}

	// Required by ViewPager.OnPageChangeListener; scroll state is not used.
	public void onPageScrollStateChanged(int state) { }

	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	// Shows a one-row placeholder (not logged in, or updating), then on the info tab either
	// requests the counts or tells the view that no one is logged in. The reply reaches
	// mMessageHandler with id eGetInfoData.
	private void PrepareUpdateInfoPage() {
			
		InfoView v = (InfoView)findViewById(R.id.infoMainView);
		if (v != null) {
			ArrayList<TitleDescItem> mainInfoList = new ArrayList<TitleDescItem>();
			String displayText;
			if (mPreference.getString("Ticket", "").equals("")) {
				displayText = getString(R.string.INFO_NOT_LOGGED);
			}
			else {
				displayText = getString(R.string.UPDATE_DIALOG_MESSAGE);
			}
			TitleDescItem item = new TitleDescItem("", displayText);
			mainInfoList.add(item);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TitleDescAdapter adapter = new TitleDescAdapter(this, mainInfoList, inflater);
			adapter.setNotLoggedMode();
			adapter.setShowMoreImageInvisible();
			v.setAdapter(adapter);
			
			if (!mPreference.getString("Ticket", "").equals("") && 
					mMainPagerAdapter.getViewId(mCurrentPagePosition)==R.layout.info_tab) {		
				
				// Get information from web service
				HttpPostHandler ph = new HttpPostHandler();
				// The four data-set flags are ORed into one integer, so a single request asks for
				// all four summaries.
				int datasets=TitleDescAdapter.DataSet.eMessagesSummary | TitleDescAdapter.DataSet.eTravelClaimsSummary
						| TitleDescAdapter.DataSet.eExternalEventsSummary | TitleDescAdapter.DataSet.eDeputiesSummary;
		        JSONObject obj = new JSONObject();
		        try {
					obj.put("Username", mPreference.getString("UserId", ""));
					obj.put("Customer", mPreference.getString("CompanyId", ""));
					obj.put("Ticket", mPreference.getString("Ticket", ""));
					obj.put("RequestedDataSets", datasets);
					obj.put("Source", "2");
					obj.put("SoftwareVersion", "1.0");
				} catch (JSONException e) {
					
				}
		        String url = mPreference.getString("ServerUrl", "") + 
		        		getString(R.string.URL_SERVICE_PART) +
		        		getString(R.string.GET_DATA_METHOD);
				// Set before posting so the next focus change does not send the same request
				// again.
				mPrepareUpdateInfoPageCalled = true;
		        ph.doHttpPost(url, obj.toString(), mMessageHandler, eGetInfoData);
			}
			else if (mPreference.getString("Ticket", "").equals("") && 
					mMainPagerAdapter.getViewId(mCurrentPagePosition)==R.layout.info_tab) {
				v.UpdateInfoTab(true, false);
			}
		}
	}
		
	// Saves the page, refreshes the info tab, saves the login fields, and re-validates the ticket
	// when the settings page is shown.
	public void onPageSelected(int position) {
		
		// Set current page to preferences
		mCurrentPagePosition = position;
		mPreferenceEditor.putInt("CurrentPagePosition", mCurrentPagePosition);
		mPreferenceEditor.commit();
		
		// Update info page
		PrepareUpdateInfoPage();
		
		// Store information login tab when swiping to other tabs
		// For example when swiping from login tab to info tab user id 
		// would not be saved otherwise.
		EditText userIdEdit = (EditText)findViewById(R.id.userIdEdit);
		// The login fields exist only while the settings page is in the pager's view hierarchy;
		// when they are present, their trimmed text is saved so input typed before swiping away is
		// not lost.
		if (userIdEdit != null) {
			mPreferenceEditor.putString("UserId", userIdEdit.getText().toString().trim());
			EditText companyIdEdit = (EditText)findViewById(R.id.companyIdEdit);
			mPreferenceEditor.putString("CompanyId", companyIdEdit.getText().toString().trim());
			mPreferenceEditor.commit();
		}
		// Reads back the position committed just above. A logged-in user landing on settings
		// triggers a ticket test through getData(false), with no progress dialog; a rejected
		// ticket is cleared in updateResultsInUi.
		int pagePosition = mPreference.getInt("CurrentPagePosition", 0);
		if (mMainPagerAdapter != null && mMainPagerAdapter.getViewId(pagePosition)==R.layout.settings_tab && 
				!mPreference.getString("Ticket", "").equals("")) {
			mPreferenceEditor.putInt("SendWhat", eSendTestTicket);
			mPreferenceEditor.commit();
			getData(false);
		}
	}

	@Override
	public void onBackPressed() {
	    // Sends the task to the background instead of finishing, so back never destroys the main
	    // screen.
	    moveTaskToBack(true);
	}
	
	// Called when Send all attachments button is pressed
	public void OnSendAllAttachButton(View view) {
		mAllowSendingAsOpen = false;
		if (!mPreference.getString("Ticket", "").equals("")) {
			// Check that all attachments connected to a claim are sent by the same user logged in now. If not show a warning.
			boolean allowSending = true;
			// Attachments keep the hash of the user who linked them to a claim, and 0 when not
			// linked to any user. For example, if the current hash differs from a stored non-zero
			// hash, the warning dialog is shown instead of sending.
			int currentUserHash = mPreference.getInt("UserHash", 0);
			for (int i = 0; i < mAttachments.size(); i++) {
				int userHash = mAttachments.get(i).userHash;
				// Warn about attachments already connected to a claim and sent by a previous user
				if (userHash != 0 && userHash != currentUserHash) {
					allowSending = false;
					break;
				}
			}
			if (allowSending == true)
				SendFirstUnsendAttachment();
			else {
				// Warn about sending open attachment
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.ATTACHMENT_IS_IN_USE_OF_ANOTHER_USER)
				.setCancelable(true)
				.setPositiveButton(R.string.ANSWER_SEND_OPEN_ATTACHMENTS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Sending this way makes SendFirstUnsendAttachment send mismatched
						// attachments with no claim link.
						mAllowSendingAsOpen = true;
						SendFirstUnsendAttachment(); 
					}
				})
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}				
		}
		else
			Common.showDialog(getString(R.string.ERROR_MESSAGE_TICKET), this, false, null);
	}

	@SuppressWarnings("deprecation")
	public void onNewAttachmentButton(View view) {
		// Without camera permission it only asks for it, with request code 0; the attachment
		// screen opens on a later press once the permission is granted.
		if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.CAMERA},
					0);
		} else {
			Intent intent = new Intent(this, NewAttachmentActivity.class);
			startActivity(intent);
			// The main screen finishes, so it is built again through onCreate and onResume when
			// shown next.
			finish(); 
		}
	}

	public void onNewTravelButton(View view) {
		// -1 as "SelectedTravel" asks TravelActivity for a new travel rather than an existing one.
		mPreferenceEditor.putLong("SelectedTravel", -1);
		mPreferenceEditor.commit();
		Intent intent = new Intent(this, TravelActivity.class);
		startActivity(intent);
		finish();
	}

	public void OnSendAllTravelsButton(View view) {
		
		// Sending needs a ticket; without one only the ticket error dialog is shown.
		if (mPreference.getString("Ticket", "").equals("")) {
			Common.showDialog(getString(R.string.ERROR_MESSAGE_TICKET), this, false, null);
		} 

		else {
			SendFirstUnsendTravel();
		}
	}
	
	public void OnOpenM2BlueButton(View view) {
		
		// Does nothing while logged out; UpdateM2BlueTab also disables this button in that case.
		if(!mPreference.getString("Ticket", "").equals("")) {
			// The secured flag is set only when a login succeeded on a device with a lock, so a
			// login made without one must be redone.
			if (!mPreference.getBoolean(M2BlueSecured.M2BlueSecured, false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.M2BLUE_DEVICE_NOT_SECURED)
				.setCancelable(true)
				.setPositiveButton(R.string.M2BLUE_RELOGIN, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						emptyTicketAndGoToSetting();
					}
				})
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
				GetM2BlueUrl();
		}
	}

	protected void emptyTicketAndGoToSetting() {
		// Clearing the ticket logs the user out; the pager then moves to its first page.
		mPreferenceEditor.putString("Ticket", "");
		mPreferenceEditor.commit();
		mMainPager.setCurrentItem(0);
	}

	public void OnServerButton(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SERVER)
		.setCancelable(true)
		.setItems(R.array.server_names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Resources res = getResources();
				String[] serverNames = res.getStringArray(R.array.server_names);
				if (serverNames.length-1 == which) {
					// Other was selected
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

					alert.setTitle(getString(R.string.SERVER));

					// Set an EditText view to get user input 
					final EditText input = new EditText(MainActivity.this);
					input.setMaxLines(1);
					input.setSingleLine();
					
					// Restore server name
					input.setText(mPreference.getString("OtherServerName", ""));
					alert.setView(input);

					alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Blank input is ignored and the previous server stays selected.
							String otherServerName = input.getText().toString().trim();
							if (!otherServerName.equals("")) {
								String[] serverUrls = getResources().getStringArray(R.array.server_urls);
								int indexOfOtherUrl = serverUrls.length - 1;
								
								// Insert the server name into the last URL template
								mPreferenceEditor.putString("ServerUrl", String.format(serverUrls[indexOfOtherUrl], otherServerName));
								mPreferenceEditor.putString("ServerName", otherServerName);
								mPreferenceEditor.putString("OtherServerName", otherServerName);
								mPreferenceEditor.commit();
								Button serverButton = (Button)findViewById(R.id.serverButton);
								serverButton.setText(otherServerName);
							}
						}
					});

					alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					alert.show();
				}
				else {

					// Something standard in server list
					String serverName = res.getStringArray(R.array.server_names)[which];
					mPreferenceEditor.putString("ServerUrl", res.getStringArray(R.array.server_urls)[which]);
					mPreferenceEditor.putString("ServerName", serverName);
					mPreferenceEditor.commit();
					Button serverButton = (Button)findViewById(R.id.serverButton);
					serverButton.setText(serverName);
				}
			}
		})
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void OnLoginButton(View view) {
		EditText userEdit = (EditText)findViewById(R.id.userIdEdit);
		String userId = userEdit.getText().toString();
		EditText passwordEdit = (EditText)findViewById(R.id.passwordEdit);
		String password = passwordEdit.getText().toString();
		EditText companyEdit = (EditText)findViewById(R.id.companyIdEdit);
		String companyId = companyEdit.getText().toString();

		// All three fields must be non-empty; the check uses the untrimmed text, while the saved
		// ids are trimmed.
		if (userId.length() > 0 && password.length() > 0 && companyId.length() > 0) {
			// For security purposes remove password from the screen
			passwordEdit.setText(R.string.NONE);
			mPreferenceEditor.putString("UserId", userId.trim());
			// The password is held under "Temp" only until doHttpPost reads and removes it.
			mPreferenceEditor.putString("Temp", password);
			mPreferenceEditor.putString("CompanyId", companyId.trim());
			// eSendNone records that no data send is pending while the login request runs.
			mPreferenceEditor.putInt("SendWhat", eSendNone);
			mPreferenceEditor.commit();
			doHttpPost(HttpMessageHandler.eTicketMessageId);
		}
		else
			Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_MISSING), this, false, null);
	}

	public void OnForgetButton(View view) {
		mPreferenceEditor.putString("Ticket", "");
		mPreferenceEditor.commit();
		// With the ticket cleared, the settings tab unlocks the login fields and disables the
		// forget button.
		UpdateSettingsTab();
	}
	
	public void OnReadQrButton(View view) {
		
		// Same permission pattern as onNewAttachmentButton; onResume stores the user hash for a
		// ticket obtained this way.
		if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.CAMERA},
					0);
		} else {
			startActivity(new Intent(this, QrReaderActivity.class));
		}
	}

	// Takes all its input from preferences: "SendWhat" chooses the endpoint and payload, and each
	// mode reads its own keys. The worker thread writes the outcome back to preferences and always
	// ends by posting mUpdateResults, including on its early returns.
	public void getData(boolean showSendDialog) {

		// A new progress dialog is shown only when asked for and none exists, so a chain of sends
		// keeps one dialog open.
		if (showSendDialog && mDialog == null) {
			if(mPreference.getInt("SendWhat", eSendNone) != eSendNone)
				mDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.SEND_DIALOG_MESSAGE), true);
			else
				mDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.UPDATE_DIALOG_MESSAGE), true);
		}

		Thread t = new Thread() {

			public void run() {
				// getSharedPreferences returns the same instance for the same name within the
				// process, so this thread sees the UI thread's committed writes.
				SharedPreferences preference = getSharedPreferences("M2Preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor preferenceEditor = preference.edit();

				HttpParams httpParameters = new BasicHttpParams();
				// 15 seconds to connect and 30 seconds to wait for data; running past either lands
				// in the timeout handlers below.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient client = new DefaultHttpClient(httpParameters);

				// Ticket test and info data have their own methods, every other send mode uses the
				// save method, and eSendNone requests a new ticket.
				String url = preference.getString("ServerUrl", "") + getString(R.string.URL_SERVICE_PART);
				if(preference.getInt("SendWhat", eSendNone) == eSendTestTicket)
					url += getString(R.string.TEST_TICKET_METHOD);
				else if(preference.getInt("SendWhat", eSendNone) == eGetInfoData)
					url += getString(R.string.GET_DATA_METHOD);
				else if(preference.getInt("SendWhat", eSendNone) != eSendNone)
					url += getString(R.string.SAVE_DATA_METHOD);
				else
					url += getString(R.string.GET_TICKET_METHOD);

				// If the URL fails the pattern check, no request is made and updateResultsInUi
				// shows the invalid-URL dialog.
				if (!Patterns.WEB_URL.matcher(url).matches()) {
					// The URL does not look valid, for example a wrong custom server was given
					preferenceEditor.putInt("ResponseStatus", eInvalidUrlError);
					preferenceEditor.commit();
					mHandler.post(mUpdateResults);
				}
				else {
					HttpPost post = new HttpPost(url);
					JSONObject object = new JSONObject();
					// The login path keeps -1, which equals eUnknownLoginError. Each data mode
					// first commits eUnknownDataError, so any early return below reports that
					// code; for example, a missing travel file produces the unknown-data dialog.
					int statusCode = -1;
					if(preference.getInt("SendWhat", eSendNone) == eSendTestTicket) {
						statusCode = eUnknownDataError;
						preferenceEditor.putInt("ResponseStatus", statusCode);
						preferenceEditor.commit();
						try {
							object.put("Username", preference.getString("UserId", ""));
							object.put("Customer", preference.getString("CompanyId", ""));
							object.put("Ticket", preference.getString("Ticket", ""));
							object.put("Source", "2");
							object.put("SoftwareVersion", "1.0");
						} catch (JSONException e) {
							mHandler.post(mUpdateResults);
							return;
						}
					}
					else if(preference.getInt("SendWhat", eSendNone) == eSendAttachment) {
						statusCode = eUnknownDataError;
						preferenceEditor.putInt("ResponseStatus", statusCode);
						preferenceEditor.commit();
						JSONObject attachment = new JSONObject();
						try {
							// -1 is the default reference when no claim is linked, the same value
							// SendFirstUnsendAttachment uses for open attachments.
							attachment.put("ReferenceID", preference.getInt("AttachmentReferenceID", -1));
							attachment.put("AttachmentBytes", preference.getString("AttachmentBytes", ""));
							// The Base64 file copy is cleared from preferences as soon as it has
							// been read into the JSON.
							preferenceEditor.putString("AttachmentBytes", "");
							preferenceEditor.commit();
							attachment.put("Filename", preference.getString("AttachmentFilenameForServer", ""));
							attachment.put("Description", preference.getString("AttachmentDescription", ""));
						} catch (JSONException e) {
							mHandler.post(mUpdateResults);
							return;
						}
						JSONArray array = new JSONArray();
						array.put(attachment);
						try {
							object.put("Username", preference.getString("UserId", ""));
							object.put("Customer", preference.getString("CompanyId", ""));
							object.put("Ticket", preference.getString("Ticket", ""));
							object.put("Source", "2");
							object.put("SoftwareVersion", "1.0");
							object.put("Attachments", array);
						} catch (JSONException e) {
							mHandler.post(mUpdateResults);
							return;
						}

					}

					else if(preference.getInt("SendWhat", eSendNone) == eSendTravel) {
						statusCode = eUnknownDataError;
						preferenceEditor.putInt("ResponseStatus", statusCode);
						preferenceEditor.commit();
						FileInputStream input;
						try {
							// The file was written by SendFirstUnsendTravel under the name stored
							// in "TravelFileName".
							input = openFileInput(preference.getString("TravelFileName", ""));
						} catch (FileNotFoundException e) {
							mHandler.post(mUpdateResults);
							return;
						}
						if (input == null) {
							mHandler.post(mUpdateResults);
							return;
						}
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						try {
							// read returns -1 at end of file; each chunk of up to 1024 bytes is
							// copied until then.
							for (int length = 0; (length = input.read(buffer)) != -1; ) {
							    outputStream.write(buffer, 0, length);
							}
						} catch (IOException e) {
							mHandler.post(mUpdateResults);
							return;
						} finally {
							try { input.close(); } catch (IOException e) { }
						}
						JSONArray array = new JSONArray();
						// NO_WRAP puts the Base64 on one line, and URL_SAFE uses '-' and '_' in
						// place of '+' and '/'.
						array.put(Base64.encodeToString(outputStream.toByteArray(),Base64.NO_WRAP|Base64.URL_SAFE));
						try {
							object.put("Username", preference.getString("UserId", ""));
							object.put("Customer", preference.getString("CompanyId", ""));
							object.put("Ticket", preference.getString("Ticket", ""));
							object.put("Source", "2");
							object.put("SoftwareVersion", "1.0");
							object.put("Trips", array);
						} catch (JSONException e) {
							mHandler.post(mUpdateResults);
							return;
						}
					}
					else if(preference.getInt("SendWhat", eSendNone) == eGetInfoData) {
						statusCode = eUnknownDataError;
						preferenceEditor.putInt("ResponseStatus", statusCode);
						preferenceEditor.commit();
						try {
							object.put("Username", preference.getString("UserId", ""));
							object.put("Customer", preference.getString("CompanyId", ""));
							object.put("Ticket", preference.getString("Ticket", ""));
							object.put("RequestedDataSets", "2");
							object.put("Source", "2");
							object.put("SoftwareVersion", "1.0");
						} catch (JSONException e) {
							mHandler.post(mUpdateResults);
							return;
						}
					}
					else if (preference.getInt("SendWhat", eSendNone) == eSendTestTicket) {
						statusCode = eUnknownDataError;
						preferenceEditor.putInt("ResponseStatus", statusCode);
						preferenceEditor.commit();
						try {
							object.put("Username", preference.getString("UserId", ""));
							object.put("Customer", preference.getString("CompanyId", ""));
							object.put("Ticket", preference.getString("Ticket", ""));
							object.put("Source", "2");
							object.put("SoftwareVersion", "1.0");
						} catch (JSONException e) {
							mHandler.post(mUpdateResults);
							return;
						}
					}
					else {
						// Before a login, Response and Ticket are cleared and the password is
						// removed, so a failed login leaves the user logged out with no password
						// kept.
						preferenceEditor.putInt("ResponseStatus", statusCode);
						String temp = preference.getString("Temp", "");
						preferenceEditor.remove("Temp");
						preferenceEditor.putString("Response", "");
						preferenceEditor.putString("Ticket", "");
						preferenceEditor.commit();
						try {
							object.put("Username", preference.getString("UserId", ""));
							object.put("Password", temp);
							object.put("Customer", preference.getString("CompanyId", ""));
							object.put("Source", "2");
							object.put("SoftwareVersion", "1.0");
						} catch (JSONException e) {
							mHandler.post(mUpdateResults);
							return;
						}
					}

					try {
						// The body is sent as UTF-8 JSON.
						StringEntity se = new StringEntity(object.toString(), HTTP.UTF_8);
						post.setEntity(se);
						post.setHeader("Content-type", "application/json");
					} catch (UnsupportedEncodingException e) { 
						mHandler.post(mUpdateResults);
						return;
					}
					HttpResponse response;
					try {
						// The more specific IOException subclasses are caught first, so timeouts,
						// certificate failures and protocol errors each keep their own status
						// instead of falling into the generic data-connection case.
						response = client.execute(post);
					} catch (ClientProtocolException e) {
						// A protocol error changes no status, so the code committed above is
						// reported.
						mHandler.post(mUpdateResults);
						return;
					} catch (SocketTimeoutException e) {
						preferenceEditor.putInt("ResponseStatus", eHttpTimeout);
						preferenceEditor.commit();
						mHandler.post(mUpdateResults);
						return;
					} catch (ConnectTimeoutException e) {
						preferenceEditor.putInt("ResponseStatus", eHttpTimeout);
						preferenceEditor.commit();
						mHandler.post(mUpdateResults);
						return;
					}
					// The server certificate could not be verified
					catch (SSLPeerUnverifiedException e) {
						preferenceEditor.putInt("ResponseStatus", eInvalidUserData);
						preferenceEditor.commit();
						mHandler.post(mUpdateResults);
						return;
					} catch (IOException e) { 
						preferenceEditor.putInt("ResponseStatus", eDataConnectionError);
						preferenceEditor.commit();
						mHandler.post(mUpdateResults);
						return;
					} catch (IllegalArgumentException e) { 
						preferenceEditor.putInt("ResponseStatus", eIllegalArgument);
						preferenceEditor.commit();
						mHandler.post(mUpdateResults);
						return;
					}
					// Only a 200 body is kept; other codes are stored as they are, so a 401, for
					// example, gives the user-data error dialog.
					if (response != null) {
						statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == 200) {
							preferenceEditor.putString("Response", Common.getResponseBody(response));
						}
					}
					preferenceEditor.putInt("ResponseStatus", statusCode);
					preferenceEditor.commit();
					mHandler.post(mUpdateResults);
				}				
			}
		};
		t.start();
	}

	// Runs on the UI thread after getData's worker; it turns the stored status and body into
	// dialogs, saves the ticket, or continues an attachment or travel chain.
	private void updateResultsInUi() {
		int status;
	    String response = mPreference.getString("Response", "");
		status = mPreference.getInt("ResponseStatus", -1);
		int sendWhat = mPreference.getInt("SendWhat", eSendNone);
		boolean attachmentSendSuccessful = false;
		boolean travelSendSuccessful = false;
		// The temporary travel file is deleted whatever the outcome; SendFirstUnsendTravel writes
		// it again before each try.
		if (sendWhat == eSendTravel) {
			deleteFile(mPreference.getString("TravelFileName", ""));
		}
		if (status != 200) {
			// Set with every error dialog so that the focus gain when the dialog closes does not
			// refresh the info page.
			mShowPopUp = true;
			switch (status) {
			case eHttpTimeout:
			case 400:   // Bad Request
				Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_TIMEOUT), this, false, null);
				break;
			case eIllegalArgument:
			case eInvalidUserData:
			case 401:  // Unauthorized
			case 503:
				Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_USER), this, false, null);
				break;
			case eUnknownLoginError:
				Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_UNKNOWN), this, false, null);
				break;
			case eInvalidUrlError:
				Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_INVALID_URL), this, false, null);
				break;
			case eDataConnectionError:
				Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_DATA_CONNECTION), this, false, null);
				break;
			case eUnknownDataError:
				Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false, null);
				break;
			default:
				// Http response errors
				Common.showDialog(getString(R.string.ERROR_MESSAGE_HTTP) + " " + status, this, false, null);
				break;
			}
		}
		else {
			if (response.length() == 0) {
				mShowPopUp = true;
				Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false, null);
			}
			else if (response.length() <= 6 && (sendWhat == eSendNone || !response.replaceAll("\"", "").equals("0"))) {
				if (response.length() > 0 && response.length() <= 6) {
					// Quotes are stripped before parsing, e.g. a reply of "17" in quotes gives
					// code 17; a reply that is not a number is a data error.
					response = response.replaceAll("\"", "");
					if (response.length() > 0) {
						mShowPopUp = true;
						try {
							Common.showWebServiceErrorDialog(Integer.parseInt(response), this, false, null);
						} catch (NumberFormatException e) {
							Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false, null);
						}
						// A rejected ticket test logs the user out and unlocks the login fields.
						if (sendWhat == eSendTestTicket) {
							mPreferenceEditor.putString("Ticket", "");
							mPreferenceEditor.commit();
							UpdateSettingsTab();
						}
					}
					else {
						mShowPopUp = true;
						Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_USER), this, false, null);
					}
				} else {
					mShowPopUp = true;
					Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_UNKNOWN), this, false, null);
				}
			}
			else if (sendWhat == eSendAttachment) {
				attachmentSendSuccessful = true;
			}
			else if (sendWhat == eSendTravel) {
				travelSendSuccessful = true;
			}
			else if (sendWhat != eSendTestTicket) {
				// A longer reply to a login is the ticket itself, stored without its quotes.
				response = response.replaceAll("\"", "");
				mPreferenceEditor.putString("Ticket", response);
				// The secured flag is set only when the device has a lock, which M2Blue requires.
				if (Common.isDeviceSecured((KeyguardManager)getSystemService(KEYGUARD_SERVICE))) {
					mPreferenceEditor.putBoolean(M2BlueSecured.M2BlueSecured, true);
				}
				mPreferenceEditor.commit();
				storeUserHash();
			}
		}
		// The body is cleared so the next result cannot read an old reply.
		mPreferenceEditor.putString("Response", "");
		mPreferenceEditor.commit();
		
		// After a successful send the dialog stays open and the next item is sent; the chain ends
		// when the send-first method finds an empty list and dismisses the dialog. A failed send
		// closes the dialog and stops the chain.
		if (sendWhat != eSendNone) {
			if (attachmentSendSuccessful) {
				mDatabase.deleteAttachment(mPreference.getString("AttachmentFilename", ""));
				UpdateAttachmentsTab();
				SendFirstUnsendAttachment();
			}
			else if(travelSendSuccessful) {
				mDatabase.deleteTravelAndEntries(mPreference.getLong("TravelId", -1));
				UpdateTravelTab();
				SendFirstUnsendTravel();
			} else if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} else {
			// Login and ticket-test results refresh the settings tab to show the new login state.
			UpdateSettingsTab();
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}
	
	private void storeUserHash() {
		// Concatenates user id, company id and server URL and stores the String.hashCode of the
		// result, so the same three values always give the same hash.
		String userHashString = mPreference.getString("UserId", "");
		userHashString += mPreference.getString("CompanyId", "");
		userHashString += mPreference.getString("ServerUrl", "");
		mPreferenceEditor.putInt("UserHash", userHashString.hashCode());
		mPreferenceEditor.commit();
	}

	// Posts through HttpPostHandler behind a cancellable dialog. mHttpPostCalled blocks a second
	// request until messageHandled runs or the dialog is cancelled. eTicketMessageId requests a
	// ticket and eTestTicketMessageId tests one; any other id shows an error.
	@SuppressWarnings("unused")
	private void doHttpPost(int messageId) {
		
		if(!mHttpPostCalled)
		{
	        JSONObject obj = new JSONObject();
			String url = mPreference.getString("ServerUrl", "") + getString(R.string.URL_SERVICE_PART);
	        
			try {
		        switch (messageId) {
		            case HttpMessageHandler.eTicketMessageId:
		            	url += getString(R.string.GET_TICKET_METHOD);
		            	JsonHandler.addGetTicketParameters(obj, mPreference.getString("UserId", ""),
		                                               mPreference.getString("Temp", ""),
		                                               mPreference.getString("CompanyId", ""));
						// The password leaves preferences as soon as it is copied into the
						// request.
						mPreferenceEditor.remove("Temp");
						mPreferenceEditor.commit();
		                break;
		            case HttpMessageHandler.eTestTicketMessageId:
		            	url += getString(R.string.TEST_TICKET_METHOD);
		                JsonHandler.addTestTicketParameters(obj, mPreference.getString("UserId", ""),
		                                               mPreference.getString("CompanyId", ""),
		                                               mPreference.getString("Ticket", ""));
		                break;
					default:
						Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false);
						return;
				}
			} catch (JSONException e) {
				Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false);
				return;
			}

			if (!Patterns.WEB_URL.matcher(url).matches()) {
				// The URL does not look valid, for example a wrong custom server was given
				Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_INVALID_URL), this, false, null);
			}
			else {

				// The dialog is shown before the guard is set; the guard is cleared again by
				// messageHandled or by cancelling the dialog.
				showUpdateDialog();
				mHttpPostCalled = true;
				mPostHandler = new HttpPostHandler();
				// This activity is both the Context and the HttpMessageCallback, so the reply
				// comes back through messageHandled.
				HttpMessageHandler httpMessageHandler = new HttpMessageHandler(this, this);
				mPostHandler.doHttpPost(url, obj.toString(), httpMessageHandler, messageId);
			}
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void SendFirstUnsendAttachment() {
		if (mAttachments.size() > 0) {
			String filename = mAttachments.get(0).filename;
			File file = new File(filename);
			// If file is missing on device, remove attachment under examination from database.
			if (!file.exists()) {
				// A file that no longer exists is removed from the database and reported, which
				// stops the chain.
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				mDatabase.deleteAttachment(filename);
				Common.showDialog(getString(R.string.PICTURE_MISSING_ERROR_SENDING), this, false, null);
			}
			else {
				
				// Send the first attachment
				int length = (int)file.length();
				byte[] data = new byte[length];
				try {
					FileInputStream input = new FileInputStream(file);
					try {
						// A single read may return less than the whole file.
						new DataInputStream(input).readFully(data);
					} finally {
						input.close();
					}
				} catch (Exception e) {
					// Any read failure closes the dialog and stops the chain without a message.
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					return;
				}
				
				// Name the file for the server by its modification time
				Date modified = new Date(file.lastModified());
				// kk gives hours 1 to 24.
				SimpleDateFormat  formatter = new SimpleDateFormat ("yyyyMMddkkmmss");				
				
				// The server name is the modification time plus the original extension. For
				// example, a file named photo.jpg under any directory becomes the timestamp
				// followed by ".jpg"; a name with no dot gets no extension.
				String filenameForServer = filename;
				String extension = "";
				int index = filenameForServer.lastIndexOf('/');
				if (index >= 0)
					filenameForServer = filenameForServer.substring(index + 1);
				index = filenameForServer.lastIndexOf('.');
				if (index >= 0)
					extension = filenameForServer.substring(index);

				filenameForServer = formatter.format(modified) + extension;
				int claimId = mAttachments.get(0).claimId;
				int userHash = mAttachments.get(0).userHash;
				// The claim link is dropped only when the stored hash differs from the current
				// user's and the user chose to send as open; otherwise the stored claim id is
				// sent.
				if (userHash != mPreference.getInt("UserHash", 0)) {
					if (mAllowSendingAsOpen) {
						// Sending the attachment connected to a claim as
						// open attachment because user did not want to relogin.
						// Deleting the link is done when the attachment has been successfully sent.
						claimId = -1;
					}
				}
				mPreferenceEditor.putInt("SendWhat", eSendAttachment);
				mPreferenceEditor.putInt("AttachmentReferenceID", claimId);
				// The whole file goes into preferences as Base64 for getData's thread, which
				// clears it once it has been read.
				mPreferenceEditor.putString("AttachmentBytes", Base64.encodeToString(data,Base64.NO_WRAP|Base64.URL_SAFE));
				mPreferenceEditor.putString("AttachmentFilename", filename);
				mPreferenceEditor.putString("AttachmentFilenameForServer", filenameForServer);
				mPreferenceEditor.putString("AttachmentDescription", mAttachments.get(0).description);
				mPreferenceEditor.commit();
				getData(true);
			}
		}
		else {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}			
			// Delete all claims without travels
			mDatabase.deleteAllClaims(M2Database.Claim.eTypeNotSpecified,0);
		}
	}
	
	// Asks the service for an M2Blue URL; the reply reaches mMessageHandler as eGetM2BlueUrl, and
	// no progress dialog is shown. A JSON error returns without sending anything.
	private void GetM2BlueUrl() {
		
		// Get M2Blue url from web service
		HttpPostHandler ph = new HttpPostHandler();
        JSONObject obj = new JSONObject();
        try {
			obj.put("Username", mPreference.getString("UserId", ""));
			obj.put("Customer", mPreference.getString("CompanyId", ""));
			obj.put("Ticket", mPreference.getString("Ticket", ""));
			obj.put("Source", "2");
			obj.put("SoftwareVersion", "1.3");
		} catch (JSONException e) {
			return;
		}
        String url = mPreference.getString("ServerUrl", "") +
        		getString(R.string.URL_SERVICE_PART) + 
        		getString(R.string.GET_URL_TO_M2_BLUE_METHOD);
        ph.doHttpPost(url, obj.toString(), mMessageHandler, eGetM2BlueUrl);
		
	}
	
	// Started for a result so onActivityResult can report why the web view closed.
	public void showM2BlueWithURL(String url) {
		Intent intent = new Intent(this, M2BlueWebViewActivity.class);
		intent.putExtra("url", url);
		startActivityForResult(intent, eM2BlueIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == eM2BlueIntent && resultCode == RESULT_OK) {
			// A missing extra counts as eSession, which shows nothing.
			int m2BlueTimeout = data.getIntExtra(M2BlueTimeout.M2BlueTimeout, M2BlueTimeout.eSession);
			// M2Blue reports an expired ticket as eTicket.
			if (m2BlueTimeout == M2BlueTimeout.eTicket) {
				Common.showDialog(getString(R.string.M2BLUE_TICKET_TIMEOUT), this, false);
			}
		}
	}

	// Writes the first closed travel to an internal file named after its id, for example 42.rb3
	// for travel 42, then hands it to getData as an eSendTravel send.
	private void SendFirstUnsendTravel() {
		if (mClosedTravels.size() > 0) {
			long travelId = mClosedTravels.get(0).mId;
			String fileName = String.valueOf(travelId) + ".rb3";
			boolean success = true;
			try {
				// Any leftover file with the same name is removed before it is written again.
				deleteFile(fileName);
				FileOutputStream f = openFileOutput(fileName, Context.MODE_PRIVATE);
				success = mDatabase.externalizeTravelToFile(travelId, f);
			} catch (InvalidParameterException e) {
				// Should not happen
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				return;
			} catch (FileNotFoundException e) {
				// Should not happen
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				return;
			} catch (NumberFormatException e) {
				// Should not happen
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				return;
			} catch (IOException e) {
				// Should not happen
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				return;
			}
			if (!success) {
				// Other table entries for travel could not be found, remove travel entry and try next
				mDatabase.deleteTravelAndEntries(travelId);
				UpdateTravelTab();
				SendFirstUnsendTravel();
			}
			else {
				mPreferenceEditor.putInt("SendWhat", eSendTravel);
				mPreferenceEditor.putString("TravelFileName", fileName);
				mPreferenceEditor.putLong("TravelId", travelId);
				mPreferenceEditor.commit();
				getData(true);
			}
		}
		else {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}			
		}
	}

	private void UpdateAttachmentsTab() {
		// Reloads attachments and claims from the database and rebuilds the list; the click
		// handler relies on the list rows matching mAttachments by position.
		final ListView listView = (ListView)findViewById(R.id.unsendAttachView);
		listView.setEmptyView(findViewById(R.id.emptyUnsendAttachText));
		ArrayList<TitleDescItem> titleDescList = new ArrayList<TitleDescItem>();
		
		// Get unsend attachments
		mAttachments = mDatabase.selectAllAttachments();
		// Get all claims to show the description of attachments
		mClaims = mDatabase.selectAllClaims(M2Database.Claim.eTypeNotSpecified,0);	
		
		// An empty list disables the send button and shows the empty view.
		if(mAttachments.size()==0)
			findViewById(R.id.sendAllAttachButton).setEnabled(false);
		else {
			for (int i = 0; i < mAttachments.size(); ++i) {
				String description = mAttachments.get(i).description;
				// If description is an empty string show 'No description' to user
				if (description.equals("")) {
					description = getString(R.string.NO_ATTACHMENT_DESCRIPTION);
				}
				// Rows use the long claim description.
				titleDescList.add(new TitleDescItem(
						description,
						GetClaimDescription(mAttachments.get(i).claimId, mAttachments.get(i).userHash, false)));
			}		
		}

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new TitleDescAdapter(this, titleDescList, inflater));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Called when unsend attachment is clicked
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The edit screen receives the index and the short claim description through
				// preferences, then this activity finishes.
				mPreferenceEditor.putBoolean("AttachmentSelected", true);
				mPreferenceEditor.putInt("AttachmentIndex", position);
				mPreferenceEditor.putString("AttachmentClaimType", 
						GetClaimType(mAttachments.get(position).claimId, mAttachments.get(position).userHash));
				mPreferenceEditor.putString("AttachmentClaimDescr", 
						GetClaimDescription(mAttachments.get(position).claimId, mAttachments.get(position).userHash, true));
				mPreferenceEditor.commit();
				Intent intent = new Intent(MainActivity.this, EditAttachmentActivity.class);
				startActivity(intent);
				finish();
			}
		} );
	}

	@SuppressLint("SimpleDateFormat")
	private void UpdateTravelTab() {
		ArrayList<M2Database.Travel> allTravels = mDatabase.selectAllTravels();
		ArrayList<TitleDescItem> openTitleDescList = new ArrayList<TitleDescItem>();
		ArrayList<TitleDescItem> closedTitleDescList = new ArrayList<TitleDescItem>();
		mOpenTravels = new ArrayList<M2Database.Travel>();
		mClosedTravels = new ArrayList<M2Database.Travel>();
		for (int i = 0; i < allTravels.size(); ++i) {
			M2Database.Travel travel = allTravels.get(i);
			ArrayList<M2Database.Travel> travels;
			ArrayList<TitleDescItem> titleDescList;
			if (travel.mStatus == M2Database.Travel.eStatusOpen) {
				travels = mOpenTravels;
				titleDescList = openTitleDescList;
			} else if (travel.mStatus == M2Database.Travel.eStatusClosed) {
				travels = mClosedTravels;
				titleDescList = closedTitleDescList;
			} else {
				// Should not happen, travel with unknown status should not be stored in database
				continue;
			}
			
			String description = travel.mDescription;
			long startTime = travel.mStartTime;
			// A start time of zero or less keeps the not-started text.
			String timeString = getString(R.string.TRAVEL_NOT_STARTED);
			if (description.equals("")) {
				description = getString(R.string.NO_TRAVEL_DESCRIPTION);
			}

			if (startTime > 0) {
				SimpleDateFormat  formatter = new SimpleDateFormat ("dd.MM.yyyy kk:mm");

				timeString = formatter.format(new Date(startTime));
			}

			travels.add(travel);
			// The distance is divided by 1000 before it is placed in the time-and-distance format
			// string.
			titleDescList.add(new TitleDescItem(description, 
					String.format(getString(R.string.TRAVEL_TIME_AND_DISTANCE), timeString, travel.mDistance/1000)));
		}

		// If Google Play services are missing, the check shows an error dialog and every travel
		// control is disabled.
		if (checkGooglePlayServices()) {
			// Enable/disable new travel button depending on open travels found
			if (mOpenTravels.isEmpty()) {
				findViewById(R.id.newTravelButton).setEnabled(true);
			} else {
				findViewById(R.id.newTravelButton).setEnabled(false);
			}

			// Enable/disable send travel button depending on if travels found in database
			if (mClosedTravels.isEmpty()) {
				findViewById(R.id.sendAllTravelsButton).setEnabled(false);
			} else {
				findViewById(R.id.sendAllTravelsButton).setEnabled(true);
			}
		} else {
			findViewById(R.id.newTravelButton).setEnabled(false);
			findViewById(R.id.sendAllTravelsButton).setEnabled(false);
			findViewById(R.id.openUnsendTripView).setEnabled(false);
			findViewById(R.id.closedUnsendTripView).setEnabled(false);
		}

		ListView listView = (ListView)findViewById(R.id.openUnsendTripView);
		listView.setEmptyView(findViewById(R.id.emptyOpenUnsendTripsText));
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new TitleDescAdapter(this, openTitleDescList, inflater));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Called when open travel is clicked
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPreferenceEditor.putLong("SelectedTravel", mOpenTravels.get(position).mId);
				mPreferenceEditor.commit();
				Intent intent = new Intent(MainActivity.this, TravelActivity.class);
				startActivity(intent);
				finish();
			}
		});

		ListView listView1 = (ListView)findViewById(R.id.closedUnsendTripView);
		listView1.setEmptyView(findViewById(R.id.emptyClosedUnsendTripsText));
		listView1.setAdapter(new TitleDescAdapter(this, closedTitleDescList, inflater));
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Called when completed travel is clicked
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPreferenceEditor.putLong("SelectedTravel", mClosedTravels.get(position).mId);
				mPreferenceEditor.commit();
				Intent intent = new Intent(MainActivity.this, TravelActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	// Fills the login fields from preferences; logged in means the inputs are locked and only the
	// forget button works.
	private void UpdateSettingsTab() {
		EditText userIdEdit = (EditText)findViewById(R.id.userIdEdit);
		userIdEdit.setText(mPreference.getString("UserId", ""));
		EditText companyIdEdit = (EditText)findViewById(R.id.companyIdEdit);
		companyIdEdit.setText(mPreference.getString("CompanyId", ""));
		Button serverButton = (Button)findViewById(R.id.serverButton);
		serverButton.setText(mPreference.getString("ServerName", ""));
		TextView versionText = (TextView)findViewById(R.id.versionText);
		versionText.setText(String.format(getString(R.string.VERSION_TEXT), mVersionName));

		if (mPreference.getString("Ticket", "").equals("")) {
			userIdEdit.setEnabled(true);
			EditText passwordEdit = (EditText)findViewById(R.id.passwordEdit);
			passwordEdit.setEnabled(true);
			companyIdEdit.setEnabled(true);
			serverButton.setEnabled(true);
			Button loginButton = (Button)findViewById(R.id.loginButton);
			loginButton.setEnabled(true);
			Button readQrButton = (Button)findViewById(R.id.readQrButton);
			readQrButton.setEnabled(true);
			Button forgetButton = (Button)findViewById(R.id.forgetButton);
			forgetButton.setEnabled(false);
			TextView loginStatusText = (TextView)findViewById(R.id.loginStatusText);
			// Html.fromHtml renders the font tag, so the status word shows in color.
			loginStatusText.setText(Html.fromHtml(getString(R.string.LOGIN_STATUS) + " <font color='#FF0000'>" + getString(R.string.NOT_LOGGED) + "</font>"));
		}
		else {
			userIdEdit.setEnabled(false);
			EditText passwordEdit = (EditText)findViewById(R.id.passwordEdit);
			passwordEdit.setEnabled(false);
			companyIdEdit.setEnabled(false);
			serverButton.setEnabled(false);
			Button loginButton = (Button)findViewById(R.id.loginButton);
			loginButton.setEnabled(false);
			Button readQrButton = (Button)findViewById(R.id.readQrButton);
			readQrButton.setEnabled(false);
			Button forgetButton = (Button)findViewById(R.id.forgetButton);
			forgetButton.setEnabled(true);
			TextView loginStatusText = (TextView)findViewById(R.id.loginStatusText);
			loginStatusText.setText(Html.fromHtml(getString(R.string.LOGIN_STATUS) + " <font color='#008000'>" + getString(R.string.LOGGED_IN) + "</font>"));
		}
	}

	private void UpdateM2BlueTab() {
		// Each check overrides the previous text, so not logged in wins over an old Android
		// version, which wins over a missing lock. For example, a logged-out user on an unsecured
		// device sees the not-logged text.
		String displayText = getString(R.string.M2BLUE_INFO);
		Boolean notLogged = mPreference.getString("Ticket", "").equals("");
		Boolean tooOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
		Boolean noPinCode = !Common.isDeviceSecured((KeyguardManager)getSystemService(KEYGUARD_SERVICE));

		if (noPinCode) {
			displayText = getString(R.string.M2BLUE_NO_PIN_CODE);
		}
		if (tooOldAndroid) {
			displayText = getString(R.string.TOO_OLD_ANDROID);
		}
		if (notLogged) {
			displayText = getString(R.string.M2BLUE_NOT_LOGGED);
		}
		TextView textView = (TextView)findViewById(R.id.m2BlueMainView);
		textView.setText(displayText);
		Button openM2BlueButton = (Button)findViewById(R.id.openM2BlueButton);
		// The button needs both a device lock and a ticket; the Android version only changes the
		// text.
		openM2BlueButton.setEnabled(!(noPinCode || notLogged));
	}
	
	// A claim must match both reference id and user hash. Other claim types, no match, and -1 all
	// give the open-attachment text.
	private String GetClaimType(int claimId, int userHash) {

		String type = getString(R.string.OPEN_ATTACHMENT);
		if (mClaims == null || claimId == -1) {
			return type;
		}
		for (int i = 0; i < mClaims.size(); ++i) {
			if (mClaims.get(i).referenceId == claimId && mClaims.get(i).userHash == userHash) {
				if (mClaims.get(i).type == M2Database.Claim.eTypeTravelClaim) {
					type = getString(R.string.TRAVEL_CLAIM);
					break;
				}
				else if (mClaims.get(i).type == M2Database.Claim.eTypeCostClaim) {
					type = getString(R.string.COST_CLAIM);
					break;
				}
			}
		}
		
		return type;
	}	

	// A new adapter is made on each call. A saved position at or beyond the page count falls back
	// to page 0.
	private void updateMainPagerAdapter() {
		mMainPagerAdapter = new MainPagerAdapter();
		mMainPagerAdapter.setup(this);

		mMainPager = (ViewPager)findViewById(R.id.MainViewPager);
		mMainPager.setAdapter(mMainPagerAdapter);
		// This activity is the listener, so onPageSelected saves positions and refreshes tabs.
		mMainPager.setOnPageChangeListener(this);
		// Restore tab position from preferences
		mCurrentPagePosition=mPreference.getInt("CurrentPagePosition", 0);
		if (mMainPagerAdapter.getCount()>mCurrentPagePosition)
			mMainPager.setCurrentItem(mCurrentPagePosition);
		else
			mMainPager.setCurrentItem(0);
	}

	// Fills the tab whose layout id is given; ids not listed are ignored.
	public void HandlePagerInstantiateItem(int viewId) {
		switch (viewId) {
			case R.layout.settings_tab:
				UpdateSettingsTab();
				break;
			case R.layout.info_tab:
				InfoView v = (InfoView)findViewById(R.id.infoMainView);
				Boolean notLogged = mPreference.getString("Ticket", "").equals("");
				// The second argument is true here and false in the update paths.
				v.UpdateInfoTab(notLogged, true);
				break;
			case R.layout.attachments_tab:
				UpdateAttachmentsTab();
				break;
			case R.layout.r2t_tab:
				UpdateTravelTab();
				break;
			case R.layout.m2blue_tab:
				UpdateM2BlueTab();
				break;
		}
	}
	
	// The short form, date then status in parentheses then description, goes to the edit screen;
	// the long form, type then date then description, goes to list rows. No claim, -1, or no match
	// give the not-connected texts.
	private String GetClaimDescription(int claimId, int userHash, boolean shortDescription) {
		
		if (mClaims == null || claimId == -1) {
			if (shortDescription)
				return getString(R.string.NOT_CONNECTED_TO_CLAIM);
			else
				return getString(R.string.OPEN_ATTACHMENT_NOT_CONNECTED);
		}
		for (int i = 0; i < mClaims.size(); ++i) {
			if (mClaims.get(i).referenceId == claimId && mClaims.get(i).userHash == userHash) {
				String type = "";
				if (mClaims.get(i).type == M2Database.Claim.eTypeTravelClaim)
					type = getString(R.string.TRAVEL_CLAIM) + " ";
				else if (mClaims.get(i).type == M2Database.Claim.eTypeCostClaim)
					type = getString(R.string.COST_CLAIM) + " ";
				String statusString;
				switch (mClaims.get(i).status)
				{
				case M2Database.Claim.eStatusIncomplete:
					statusString = getString(R.string.CLAIM_STATUS_INCOMPLETE);
					break;
				case M2Database.Claim.eStatusCompleted:
					statusString = getString(R.string.CLAIM_STATUS_COMPLETED);
					break;
				default:
					statusString = getString(R.string.CLAIM_STATUS_UNKNOWN);
					break;
				}
				if (shortDescription)
					return(mClaims.get(i).date + " (" + statusString + ") " +
							mClaims.get(i).description);
				else
					return(type +
						mClaims.get(i).date + " " +
						mClaims.get(i).description);
			}
		}
		if (shortDescription)
			return getString(R.string.NOT_CONNECTED_TO_CLAIM);
		else
			return getString(R.string.OPEN_ATTACHMENT_NOT_CONNECTED);
	}
	
	// The cancel listener aborts the post and clears the guard only when mPostHandler is set,
	// which is true for dialogs opened by doHttpPost.
	private void showUpdateDialog() {
		if (mDialog == null) {
			// Create a progress dialog for showing when communicating with the server
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.UPDATE_DIALOG_MESSAGE));
			mDialog.setCancelable(true);
			mDialog.setIndeterminate(true);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mPostHandler != null) {
						mPostHandler.cancelHttpPost();
						mPostHandler = null;
						mDialog = null;
						mHttpPostCalled = false;
					}
				}
			});
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	if (mDialog != null) {
			    		// cancel rather than dismiss, so the cancel listener runs and the post is
			    		// aborted.
			    		mDialog.cancel();
			    	}
			    }
			});
			mDialog.show();
		}
	}
	
	private void dismissUpdateDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	// Callback for doHttpPost replies. It always closes the dialog and releases the request guard,
	// even for a null object. Only eTicketMessageId is acted on.
	public void messageHandled(JSONObject object, int messageId) {
		// The dialog and guard are released before the reply is read, so a failed or empty reply
		// still allows a new login.
		dismissUpdateDialog();
		mHttpPostCalled=false;
		
		if (object != null) {
			switch (messageId) {
				case HttpMessageHandler.eTicketMessageId:
					// A reply without "Ticket" changes nothing and leaves the user logged out.
					if (!object.isNull("Ticket")) {
						try {
							mPreferenceEditor.putString("Ticket", object.getString("Ticket"));
							// The M2Blue secured flag is set only when the device has a lock.
							if (Common.isDeviceSecured((KeyguardManager)getSystemService(KEYGUARD_SERVICE))) {
								mPreferenceEditor.putBoolean(M2BlueSecured.M2BlueSecured, true);
							}
							mPreferenceEditor.commit();
							storeUserHash();
							UpdateSettingsTab();
						} catch (JSONException e) { 
							// Should not happen, Ticket is not missing
						}
					}
					break;
			}
		}
	}
	
	private boolean checkGooglePlayServices() {
		boolean googleServicesOk = true;
		// Any result other than SUCCESS shows the library's error dialog, with request code 1, on
		// every call and returns false.
		int checkStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS != checkStatus) {
			Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, checkStatus, 1);
			errorDialog.show();
			googleServicesOk = false;
		}
		return googleServicesOk;
	}
}
