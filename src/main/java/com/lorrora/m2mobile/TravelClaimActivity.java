/*
 * Fetches the user's travel claims from the server each time the screen resumes and shows them as
 * four expandable groups: incomplete, sent for approval, approved and paid. onResume posts a JSON
 * request built from stored login settings, and the reply comes back to mMessageHandler. The
 * handler parses the four claim arrays into TravelClaimItem lists and reads the paid-claims
 * period, then calls updateView, which turns every item into a TitleDescItem row and binds all
 * groups to the ExpandableListView. The handler writes the claim lists and paid dates and
 * updateView reads them, so updateView must only run after a successful parse. Date(0) stands for
 * a missing date throughout.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ExpandableListView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelClaimActivity extends Activity
{
	/**
	 * Holds the login and server settings (UserId, CompanyId, Ticket, ServerUrl) that onResume
	 * reads for every request.
	 */
	private SharedPreferences mPreference;
	/**
	 * Appended to the server URL in onResume to form the request endpoint.
	 */
	private String mGetMethodName;
	/**
	 * Created and shown once in onCreate; dismissed by updateView or by one of the handler's error
	 * branches.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Replaced with new lists on every HTTP 200 reply, then read by updateView.
	 */
	private ArrayList<TravelClaimItem> mIncompleteClaims;
	private ArrayList<TravelClaimItem> mSendForApprovalClaims;
	private ArrayList<TravelClaimItem> mApprovedClaims;
	private ArrayList<TravelClaimItem> mPaidClaims;
	/**
	 * Display rows rebuilt from the matching claim list on each updateView call.
	 */
	private ArrayList<TitleDescItem> mIncompleteTitleDescItems;
	private ArrayList<TitleDescItem> mSendForApprovalTitleDescItems;
	private ArrayList<TitleDescItem> mApprovedTitleDescItems;
	private ArrayList<TitleDescItem> mPaidTitleDescItems;
	/**
	 * Period covered by the paid claims; Date(0) when the server sends null, and then it shows as
	 * an empty string in the group title.
	 */
	private Date mPaidClaimsStartDate;
	private Date mPaidClaimsEndDate;

	/**
	 * The progress dialog shown here is dismissed by updateView, or with an error dialog in its
	 * place when the response is not HTTP 200, has a nonzero ReturnCode or fails to parse.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
		// onResume reads the credentials and server URL from this preference file, and missing
		// keys become empty strings.
		mPreference = getSharedPreferences("M2Preferences", MODE_PRIVATE);

    	mGetMethodName = getString(R.string.GET_DATA_METHOD);
    	
        // Shown before any request goes out, because onResume always runs after onCreate.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.UPDATE_DIALOG_MESSAGE));
        mProgressDialog.show();
    }
    
	@Override
	public void onResume()
	{
		// The layout is set before the request is sent, so the infoClaimsView that updateView
		// looks up exists when the reply arrives.
		setContentView(R.layout.travelclaims);
		
		super.onResume();
		
		HttpPostHandler ph = new HttpPostHandler();

		// If put throws, the exception is swallowed and the request is still sent with whichever
		// fields were added before it.
		JSONObject obj  = new JSONObject();
		try
		{
			obj.put("Username", mPreference.getString("UserId", ""));
			obj.put("Customer", mPreference.getString("CompanyId", ""));
			obj.put("Ticket", mPreference.getString("Ticket", ""));
			// Asks for all travel claim data sets in one call; the handler expects all four claim
			// arrays in the reply.
			obj.put("RequestedDataSets", TitleDescAdapter.DataSet.eTravelClaimsAll);
			obj.put("Source", "2");
			obj.put("SoftwareVersion", "1.0");
		}
		catch (JSONException e)
		{
		}
		
		String serverUrl = mPreference.getString("ServerUrl", "");
   		// The URL is ServerUrl, then the service path resource, then the method name, joined with
   		// no separators added here.
   		String url = serverUrl + getString(R.string.URL_SERVICE_PART) + mGetMethodName;	
   		// The reply arrives as a Message for mMessageHandler whose Bundle the handler reads for
   		// StatusCode and ResponseBody.
   		ph.doHttpPost(url, obj.toString(), mMessageHandler, MainActivity.eGetInfoData);
	}

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the activity, and
	 * handleMessage may update views and fields directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			Bundle bundle = msg.peekData();
			int statusCode = bundle.getInt("StatusCode");

 			// Any other status shows a connection error, and the lists keep their earlier contents.
 			if (statusCode == 200)
			{
 				// Fresh lists are assigned before parsing. If parsing then fails, they stay empty
 				// or partly filled, updateView is not called, and the list view keeps its earlier
 				// adapter.
 				mIncompleteClaims = new ArrayList<TravelClaimItem>();
 				mSendForApprovalClaims = new ArrayList<TravelClaimItem>();
 				mApprovedClaims = new ArrayList<TravelClaimItem>();
 				mPaidClaims = new ArrayList<TravelClaimItem>();
 				
				try
				{
					JSONObject resp = new JSONObject(bundle.getString("ResponseBody"));
					// A missing ReturnCode throws here and leads to the data error dialog.
					int returnCode = resp.getInt("ReturnCode");
					
					// Any nonzero code skips parsing and passes the code to
					// Common.showWebServiceErrorDialog.
					if (returnCode == 0)
					{
						// All four arrays are required. getJSONArray throws if any is absent or
						// null, and then only the data error is shown.
						JSONArray incompleteClaims = resp.getJSONArray("IncompleteClaims");
						JSONArray sendForApprovalClaims = resp.getJSONArray("SendForApprovalClaims");
						JSONArray approvedClaims = resp.getJSONArray("ApprovedClaims");
						JSONArray paidClaims = resp.getJSONArray("PaidClaims");
						// Each paid-period date is optional; null or absent gives Date(0), which
						// updateView prints as an empty string.
						mPaidClaimsStartDate = (!resp.isNull("PaidClaimsStartDate")) ? Common.JsonDateToDate(resp.getString("PaidClaimsStartDate")) : new Date(0);
						mPaidClaimsEndDate = (!resp.isNull("PaidClaimsEndDate")) ? Common.JsonDateToDate(resp.getString("PaidClaimsEndDate")) : new Date(0);
						
						// Every claim field is optional: isNull is true for both an absent key and
						// JSON null, giving 0, "" or Date(0). Sums are narrowed from double to
						// float, so 19.99 becomes the nearest float and later prints as 19.99.
						for (int k = 0; k < incompleteClaims.length(); k++)
						{
							JSONObject incompleteClaim = incompleteClaims.getJSONObject(k);
							
							int referenceID = (!incompleteClaim.isNull("ReferenceID")) ? incompleteClaim.getInt("ReferenceID") : 0;
							int status = (!incompleteClaim.isNull("Status")) ? incompleteClaim.getInt("Status") : 0;
							String destination = (!incompleteClaim.isNull("Destination")) ? incompleteClaim.getString("Destination") : "";
							Date startDate = (!incompleteClaim.isNull("StartDate")) ? Common.JsonDateToDate(incompleteClaim.getString("StartDate")) : new Date(0);
							Date endDate = (!incompleteClaim.isNull("EndDate")) ? Common.JsonDateToDate(incompleteClaim.getString("EndDate")) : new Date(0);
							int type = (!incompleteClaim.isNull("Type")) ? incompleteClaim.getInt("Type") : 0;
							float totalSum = (!incompleteClaim.isNull("TotalSum")) ? (float)incompleteClaim.getDouble("TotalSum") : 0;
							float toBePaidSum = (!incompleteClaim.isNull("ToBePaidSum")) ? (float)incompleteClaim.getDouble("ToBePaidSum") : 0;
							String defaultCurrencyCode = (!incompleteClaim.isNull("DefaultCurrencyCode")) ? incompleteClaim.getString("DefaultCurrencyCode") : "";
							
							mIncompleteClaims.add(new TravelClaimItem(referenceID, status, destination, startDate, endDate, totalSum, toBePaidSum, type, defaultCurrencyCode));
						}
						
						// Same per-field defaults as the incomplete claims.
						for (int k = 0; k < sendForApprovalClaims.length(); k++)
						{
							JSONObject sendForApprovalClaim = sendForApprovalClaims.getJSONObject(k);

							int referenceID = (!sendForApprovalClaim.isNull("ReferenceID")) ? sendForApprovalClaim.getInt("ReferenceID") : 0;
							int status = (!sendForApprovalClaim.isNull("Status")) ? sendForApprovalClaim.getInt("Status") : 0;
							String destination = (!sendForApprovalClaim.isNull("Destination")) ? sendForApprovalClaim.getString("Destination") : "";
							Date startDate = (!sendForApprovalClaim.isNull("StartDate")) ? Common.JsonDateToDate(sendForApprovalClaim.getString("StartDate")) : new Date(0);
							Date endDate = (!sendForApprovalClaim.isNull("EndDate")) ? Common.JsonDateToDate(sendForApprovalClaim.getString("EndDate")) : new Date(0);
							int type = (!sendForApprovalClaim.isNull("Type")) ? sendForApprovalClaim.getInt("Type") : 0;
							float totalSum = (!sendForApprovalClaim.isNull("TotalSum")) ? (float)sendForApprovalClaim.getDouble("TotalSum") : 0;
							float toBePaidSum = (!sendForApprovalClaim.isNull("ToBePaidSum")) ? (float)sendForApprovalClaim.getDouble("ToBePaidSum") : 0;
							String defaultCurrencyCode = (!sendForApprovalClaim.isNull("DefaultCurrencyCode")) ? sendForApprovalClaim.getString("DefaultCurrencyCode") : "";
							
							mSendForApprovalClaims.add(new TravelClaimItem(referenceID, status, destination, startDate, endDate, totalSum, toBePaidSum, type, defaultCurrencyCode));
						}
						
						// Same per-field defaults as the incomplete claims.
						for (int k = 0; k < approvedClaims.length(); k++)
						{
							JSONObject approvedClaim = approvedClaims.getJSONObject(k);
							
							int referenceID = (!approvedClaim.isNull("ReferenceID")) ? approvedClaim.getInt("ReferenceID") : 0;
							int status = (!approvedClaim.isNull("Status")) ? approvedClaim.getInt("Status") : 0;
							String destination = (!approvedClaim.isNull("Destination")) ? approvedClaim.getString("Destination") : "";
							Date startDate = (!approvedClaim.isNull("StartDate")) ? Common.JsonDateToDate(approvedClaim.getString("StartDate")) : new Date(0);
							Date endDate = (!approvedClaim.isNull("EndDate")) ? Common.JsonDateToDate(approvedClaim.getString("EndDate")) : new Date(0);
							int type = (!approvedClaim.isNull("Type")) ? approvedClaim.getInt("Type") : 0;
							float totalSum = (!approvedClaim.isNull("TotalSum")) ? (float)approvedClaim.getDouble("TotalSum") : 0;
							float toBePaidSum = (!approvedClaim.isNull("ToBePaidSum")) ? (float)approvedClaim.getDouble("ToBePaidSum") : 0;
							String defaultCurrencyCode = (!approvedClaim.isNull("DefaultCurrencyCode")) ? approvedClaim.getString("DefaultCurrencyCode") : "";
							
							mApprovedClaims.add(new TravelClaimItem(referenceID, status, destination, startDate, endDate, totalSum, toBePaidSum, type, defaultCurrencyCode));
						}
							
						// Same per-field defaults as the incomplete claims.
						for (int k = 0; k < paidClaims.length(); k++)
						{
							JSONObject paidClaim = paidClaims.getJSONObject(k);

							int referenceID = (!paidClaim.isNull("ReferenceID")) ? paidClaim.getInt("ReferenceID") : 0;
							int status = (!paidClaim.isNull("Status")) ? paidClaim.getInt("Status") : 0;
							String destination = (!paidClaim.isNull("Destination")) ? paidClaim.getString("Destination") : "";
							Date startDate = (!paidClaim.isNull("StartDate")) ? Common.JsonDateToDate(paidClaim.getString("StartDate")) : new Date(0);
							Date endDate = (!paidClaim.isNull("EndDate")) ? Common.JsonDateToDate(paidClaim.getString("EndDate")) : new Date(0);
							int type = (!paidClaim.isNull("Type")) ? paidClaim.getInt("Type") : 0;
							float totalSum = (!paidClaim.isNull("TotalSum")) ? (float)paidClaim.getDouble("TotalSum") : 0;
							float toBePaidSum = (!paidClaim.isNull("ToBePaidSum")) ? (float)paidClaim.getDouble("ToBePaidSum") : 0;
							String defaultCurrencyCode = (!paidClaim.isNull("DefaultCurrencyCode")) ? paidClaim.getString("DefaultCurrencyCode") : "";
							
							mPaidClaims.add(new TravelClaimItem(referenceID, status, destination, startDate, endDate, totalSum, toBePaidSum, type, defaultCurrencyCode));
						}

						// Runs only after all four lists are filled; it also dismisses the
						// progress dialog.
						updateView();
					}
					else
					{
						mProgressDialog.dismiss();
						Common.showWebServiceErrorDialog(returnCode, TravelClaimActivity.this, false, null);
					}
				}
		    	catch (JSONException e)
		    	{
		    		mProgressDialog.dismiss();
		    		Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), TravelClaimActivity.this);
		    	}
 			}
 			else
 			{
 				mProgressDialog.dismiss();
 				Common.showDialog(getString(R.string.CONNECTION_PROBLEM), TravelClaimActivity.this);
 			}
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	private void updateView()
	{
		// Guarded because the dialog field is only assigned in onCreate.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		
	    // Formats dates as two-digit day, two-digit month and four-digit year, separated by dots,
	    // in the device's default time zone.
	    Format formatter = new SimpleDateFormat("dd.MM.yyyy");
	    
	    mIncompleteTitleDescItems = new ArrayList<TitleDescItem>();
	    mSendForApprovalTitleDescItems = new ArrayList<TitleDescItem>();
	    mApprovedTitleDescItems = new ArrayList<TitleDescItem>();
	    mPaidTitleDescItems = new ArrayList<TitleDescItem>();
	    
	    for (int i = 0; i < mIncompleteClaims.size(); i++)
	    {
	    	TravelClaimItem e = mIncompleteClaims.get(i);
	    	// A missing start date prints "-" and a missing end date prints nothing, so a claim
	    	// with neither gets the header "- - :". The sums use "%.2f" in the default locale, so
	    	// totalSum 12.5 with code EUR prints "12.50 EUR", or "12,50 EUR" where the decimal
	    	// separator is a comma.
	    	String startDate = !e.getStartDate().equals(new Date(0)) ? formatter.format(e.getStartDate()) : "-";
	    	String endDate = !e.getEndDate().equals(new Date(0)) ? formatter.format(e.getEndDate()) : "";
	    	mIncompleteTitleDescItems.add(new TitleDescItem(GetDestination(e), startDate + " - " + endDate + ":" + 
	    			System.getProperty("line.separator") + getString(R.string.TOTAL_SUM) + " " + String.format("%.2f", e.getTotalSum()) + " " + e.getDefaultCurrencyCode() + ", " +
	    			getString(R.string.TO_BE_PAID_SUM) + " " + String.format("%.2f", e.getToBePaidSum()) + " " + e.getDefaultCurrencyCode()));
	    }
	    
	    // Same row format as the incomplete claims.
	    for (int i = 0; i < mSendForApprovalClaims.size(); i++)
	    {
	    	TravelClaimItem e = mSendForApprovalClaims.get(i);
	    	String startDate = !e.getStartDate().equals(new Date(0)) ? formatter.format(e.getStartDate()) : "-";
	    	String endDate = !e.getEndDate().equals(new Date(0)) ? formatter.format(e.getEndDate()) : "";
	    	mSendForApprovalTitleDescItems.add(new TitleDescItem(GetDestination(e), startDate + " - " + endDate + ":" + 
	    			System.getProperty("line.separator") + getString(R.string.TOTAL_SUM) + " " + String.format("%.2f", e.getTotalSum()) + " " + e.getDefaultCurrencyCode() + ", " +
	    			getString(R.string.TO_BE_PAID_SUM) + " " + String.format("%.2f", e.getToBePaidSum()) + " " + e.getDefaultCurrencyCode()));
	    }
	    
	    // Same row format as the incomplete claims.
	    for (int i = 0; i < mApprovedClaims.size(); i++)
	    {
	    	TravelClaimItem e = mApprovedClaims.get(i);
	    	String startDate = !e.getStartDate().equals(new Date(0)) ? formatter.format(e.getStartDate()) : "-";
	    	String endDate = !e.getEndDate().equals(new Date(0)) ? formatter.format(e.getEndDate()) : "";
	    	mApprovedTitleDescItems.add(new TitleDescItem(GetDestination(e), startDate + " - " + endDate + ":" + 
	    			System.getProperty("line.separator") + getString(R.string.TOTAL_SUM) + " " + String.format("%.2f", e.getTotalSum()) + " " + e.getDefaultCurrencyCode() + ", " +
	    			getString(R.string.TO_BE_PAID_SUM) + " " + String.format("%.2f", e.getToBePaidSum()) + " " + e.getDefaultCurrencyCode()));
	    }
	    
	    // Same row format as the incomplete claims.
	    for (int i = 0; i < mPaidClaims.size(); i++)
	    {
	    	TravelClaimItem e = mPaidClaims.get(i);
	    	String startDate = !e.getStartDate().equals(new Date(0)) ? formatter.format(e.getStartDate()) : "-";
	    	String endDate = !e.getEndDate().equals(new Date(0)) ? formatter.format(e.getEndDate()) : "";
	    	mPaidTitleDescItems.add(new TitleDescItem(GetDestination(e), startDate + " - " + endDate + ":" + 
	    			System.getProperty("line.separator") + getString(R.string.TOTAL_SUM) + " " + String.format("%.2f", e.getTotalSum()) + " " + e.getDefaultCurrencyCode() + ", " +
	    			getString(R.string.TO_BE_PAID_SUM) + " " + String.format("%.2f", e.getToBePaidSum()) + " " + e.getDefaultCurrencyCode()));
	    }
	    
	    // These stay empty when the matching paid-period date is Date(0).
	    String paidStartDate = "";
	    String paidEndDate = "";
	    
	    if (!mPaidClaimsStartDate.equals(new Date(0)))
	    {
	    	paidStartDate = formatter.format(mPaidClaimsStartDate);
	    }
	    
	    if (!mPaidClaimsEndDate.equals(new Date(0)))
	    {
	    	paidEndDate = formatter.format(mPaidClaimsEndDate);
	    }
	    
	    // The order in which the groups are added sets group indexes 0 to 3, which the expandGroup
	    // calls below rely on.
	    List<Common.ParentItem> items = new ArrayList<Common.ParentItem>();

	    Common.ParentItem incompleteGroup = new Common.ParentItem (mIncompleteTitleDescItems, getString(R.string.INCOMPLETE_CLAIMS));
	    Common.ParentItem sendForApprovalGroup = new Common.ParentItem (mSendForApprovalTitleDescItems, getString(R.string.SEND_FOR_APPROVAL_CLAIMS));
	    Common.ParentItem approvedGroup = new Common.ParentItem (mApprovedTitleDescItems, getString(R.string.APPROVED_CLAIMS));
	    // With both period dates missing, the title ends in " ( - )".
	    Common.ParentItem paidGroup = new Common.ParentItem (mPaidTitleDescItems, getString(R.string.PAID_CLAIMS) + " (" + paidStartDate + " - " + paidEndDate + ")");
	    
	    items.add(incompleteGroup);
	    items.add(sendForApprovalGroup);
	    items.add(approvedGroup);
	    items.add(paidGroup);
	    
	    ExpandableListViewAdapter adapter = new ExpandableListViewAdapter(this, items);
		
	    ExpandableListView v = (ExpandableListView)findViewById(R.id.infoClaimsView);
	    adapter.setShowMoreImageInvisible();
		v.setAdapter(adapter);
		// Opens all four groups so every row is visible at once.
		v.expandGroup(0);
		v.expandGroup(1);
		v.expandGroup(2);
		v.expandGroup(3);
	}
	
	/**
	 * Chooses the row title from the claim type. Type 2 falls back to the TRAVEL_CLAIM label only
	 * when the destination is an empty string. Types 3 and 4 always replace the destination, so
	 * type 3 with destination "Oslo" shows the KILOMETRE_CLAIM text. Any other type keeps the
	 * destination as it is, including null, because "".equals(null) is false.
	 */
	private String GetDestination(TravelClaimItem item)
	{
   		String destination = item.getDestination();
   		int travelClaimType = item.getType();
   		
   		if (("".equals(destination)) && (travelClaimType == 2))
   		{
   			destination = getString(R.string.TRAVEL_CLAIM);
   		}
   		else if (travelClaimType == 3)
   		{
   			destination = getString(R.string.KILOMETRE_CLAIM);
   		}
   		else if (travelClaimType == 4)
   		{
   			destination = getString(R.string.COST_CLAIM);
   		}
   		
   		return destination;
	}
}
