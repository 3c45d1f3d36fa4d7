/*
 * Lets the user choose a travel claim, a cost claim or an attachment tied to no claim, then writes
 * the choice into the "M2Preferences" shared preferences and finishes. Each resume rebuilds three
 * lists and calls getData, which posts a JSON request to the server on a worker thread. The worker
 * stores the HTTP status and body under the ResponseStatus and Response keys, then posts
 * mUpdateResults to the UI thread. That step reads the same keys back, shows an error dialog or
 * fills both claim lists through updateClaimList, and saves the claims in the local database.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseClaimActivity extends Activity {

    /**
     * Created while the activity is built on the main thread, so runnables the worker thread posts
     * here run on the UI thread, where views and dialogs may be touched.
     */
    final Handler mHandler = new Handler();
    /**
     * Reads the same preference file the worker thread writes to; the ResponseStatus and Response
     * keys are how the request result crosses from that thread to the UI.
     */
    private SharedPreferences mPreference;
    /**
     * One editor is kept for the activity's lifetime and every change is committed right away.
     */
    private SharedPreferences.Editor mPreferenceEditor;
    /**
     * Null means no progress dialog is showing. getData creates one only when null and
     * updateResultsInUi dismisses and resets it, so repeated refreshes never stack dialogs.
     */
    private ProgressDialog mDialog = null;
    private M2Database mDatabase = null;
    /**
     * Index i holds the ReferenceID of row i in the travel list adapter. updateClaimList keeps the
     * two in the same order, and a row click looks the id up by its position.
     */
    private ArrayList<Integer> mTravelClaimIdList = new ArrayList<Integer>();
    private ArrayList<Integer> mCostClaimIdList = new ArrayList<Integer>();

    //Http error values - These should be independent of string resources.
    final static int eHttpTimeout = -3;
    /**
     * These codes are negative so they cannot collide with HTTP status codes, which share the
     * ResponseStatus key and the switch in updateResultsInUi.
     */
    final static int eIllegalArgument = -4;
    final static int eDataConnectionError = -5;
    /**
     * Equals -1, the default updateResultsInUi passes when reading ResponseStatus, so a missing
     * status is reported as an unknown data error.
     */
    final static int eUnknownDataError = -1;
    final static int eInvalidUrlError = -2;

    //Web Service error values - These should be independent of string resources.
    final static int eWsOk = 0;
    final static int eWsUnknownSource = 1;
    final static int eWsVersionTooOld = 2;
    final static int eWsTicketNotValid = 3;
    final static int eWsInvalidCredentials = 4;
    final static int eWsNoMobileAccess = 5;
    final static int eWsInvalidParameters = 6;
    final static int eWsSystemError = 7;
    final static int eWsInvalidFileType = 8;

    /**
     * Every exit path of the worker thread posts this runnable, so the progress dialog is always
     * dismissed once a request has started.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w("chooseclaimactivity","0");
        super.onCreate(savedInstanceState);
        // ClaimSelected is cleared at creation and set to true by each list's click handler just
        // before finish. If the activity is left without a click, the flag stays false.
        mPreference = getSharedPreferences("M2Preferences", MODE_PRIVATE);
        mPreferenceEditor = mPreference.edit();
        mPreferenceEditor.putBoolean("ClaimSelected", false);
        mPreferenceEditor.commit();
        // Opened here and closed in onDestroy; updateClaimList rewrites its claim rows on every
        // successful refresh.
        mDatabase = new M2Database(this);
    }

    @Override
    public void onDestroy() {
        mDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Resources res = getResources();
        // Large screens follow the device sensor; all other screens are locked to portrait.
        if (res.getBoolean(R.bool.screen_large))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout is set in onResume, not onCreate, so each resume starts with empty adapters
        // and fetches the claims again.
        setContentView(R.layout.activity_choose_claim);

        // Prepare "Open Attachment" view.
        ListView openAttachmentView = (ListView) findViewById(R.id.openAttachmentView);
        ArrayList<TitleDescItem> openAttachmentList = new ArrayList<TitleDescItem>();
        // A fixed single row that is always offered, even when no claims load.
        openAttachmentList.add(new TitleDescItem(getString(R.string.OPEN_ATTACHMENT),
                getString(R.string.NOT_CONNECTED_TO_CLAIM)));
        LayoutInflater inflatorAttachment = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        openAttachmentView.setAdapter(new TitleDescAdapter(this, openAttachmentList, inflatorAttachment));
        openAttachmentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // -1 stands for "no claim" and the description is left empty, since this choice is
                // not tied to a claim.
                mPreferenceEditor.putInt("SelectedClaimId", -1);
                mPreferenceEditor.putString("SelectedClaimType", getString(R.string.OPEN_ATTACHMENT));
                mPreferenceEditor.putString("SelectedClaimDescription", "");
                mPreferenceEditor.putBoolean("ClaimSelected", true);
                mPreferenceEditor.commit();
                finish();
            }
        });

        // Prepare travel claim list view.
        ListView travelClaimView = (ListView) findViewById(R.id.travelClaimList);
        // The empty-text view shows while the adapter has no rows, such as before the response
        // arrives or when the server returns no travel claims.
        travelClaimView.setEmptyView(findViewById(R.id.emptyTravelClaimText));
        ArrayList<TitleDescItem> travelClaimList = new ArrayList<TitleDescItem>();
        LayoutInflater inflaterTravel = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        travelClaimView.setAdapter(new TitleDescAdapter(this, travelClaimList, inflaterTravel));
        travelClaimView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // updateClaimList puts the claim description in the title and "date (status)" in
                // the description. The stored text therefore reads "<date> (<status>)
                // <description>".
                String selectedClaim = ((TextView)view.findViewById(R.id.itemDescrText)).getText() + " ";
                selectedClaim += ((TextView)view.findViewById(R.id.itemTitleText)).getText();
                // Position indexes mTravelClaimIdList, which is valid only because updateClaimList
                // appends ids in the same order it adds adapter rows.
                mPreferenceEditor.putInt("SelectedClaimId", mTravelClaimIdList.get(position));
                mPreferenceEditor.putString("SelectedClaimType", getString(R.string.TRAVEL_CLAIM));
                mPreferenceEditor.putString("SelectedClaimDescription", selectedClaim);
                mPreferenceEditor.putBoolean("ClaimSelected", true);
                mPreferenceEditor.commit();
                finish();
            }
        });

        // Prepare cost claim list view.
        ListView costClaimView = (ListView) findViewById(R.id.costClaimList);
        costClaimView.setEmptyView(findViewById(R.id.emptyCostClaimText));
        ArrayList<TitleDescItem> costClaimList = new ArrayList<TitleDescItem>();
        // Same setup as the travel list, but it is backed by mCostClaimIdList and the cost claim
        // type string.
        costClaimView.setAdapter(new TitleDescAdapter(this, costClaimList, inflaterTravel));
        costClaimView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedClaim = ((TextView)view.findViewById(R.id.itemDescrText)).getText() + " ";
                selectedClaim += ((TextView)view.findViewById(R.id.itemTitleText)).getText();
                mPreferenceEditor.putInt("SelectedClaimId", mCostClaimIdList.get(position));
                mPreferenceEditor.putString("SelectedClaimType", getString(R.string.COST_CLAIM));
                mPreferenceEditor.putString("SelectedClaimDescription", selectedClaim);
                mPreferenceEditor.putBoolean("ClaimSelected", true);
                mPreferenceEditor.commit();
                finish();
            }
        });
        getData();
        super.onResume();
    }

    /**
     * Refresh handler taking the clicked View; it just reruns getData with the current ticket.
     */
    public void OnChooseClaimRefreshButton(View view) {
        getData();
    }

    public void getData() {
        Log.w("chooseclaimactivity","1");
        // A stored ticket is required. Without one an error dialog is shown and no request or
        // progress dialog is started.
        if (mPreference.getString("Ticket","").equals("")) {
            Common.showDialog(getString(R.string.ERROR_MESSAGE_TICKET), this, false, null);
            return;
        }

        // Let's show progress dialog as this might take some time.
        if (mDialog == null) {
            mDialog = ProgressDialog.show(this, "", getString(R.string.UPDATE_DIALOG_MESSAGE), true);
        }

        // The network call runs off the UI thread. Its only output is what it commits to
        // preferences before posting mUpdateResults.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Opens the same "M2Preferences" file as mPreference, so values committed here are
                // what updateResultsInUi reads.
                SharedPreferences preference = getSharedPreferences("M2Preferences", MODE_PRIVATE);
                SharedPreferences.Editor preferenceEditor = preference.edit();
                HttpParams httpParameters = new BasicHttpParams();
                // 15000 ms to open the connection and 30000 ms of silence allowed while reading.
                int timeoutConnection = 15000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient client = new DefaultHttpClient(httpParameters);

                // The endpoint is the stored server URL followed by two fixed path parts from
                // string resources.
                String url = preference.getString("ServerUrl", "") +
                        getString(R.string.URL_SERVICE_PART) +
                        getString(R.string.GET_DATA_METHOD);
                Log.w("chooseclaimactivity","url:" + url);
                HttpPost post = new HttpPost(url);
                StringEntity se;
                JSONObject json = new JSONObject();
                int responseCode = eUnknownDataError;
                // The status is reset to eUnknownDataError and the body cleared before any
                // work. Exit paths that never set a status (JSON, encoding, protocol errors) then
                // report an unknown data error instead of reusing the previous result.
                preferenceEditor.putInt("ResponseStatus", responseCode);
                preferenceEditor.putString("Response", "");
                preferenceEditor.commit();
                try {
                    // The credentials and company id come from preferences, and Source and
                    // SoftwareVersion are sent as fixed values.
                    json.put("Username", preference.getString("UserId", ""));
                    json.put("Ticket", preference.getString("Ticket", ""));
                    json.put("Customer", preference.getString("CompanyId", ""));
                    json.put("RequestedDataSets", TitleDescAdapter.DataSet.eTravelClaims);
                    json.put("Source", "2");
                    json.put("SoftwareVersion", "1.0");
                } catch (JSONException e) {
                    // No status is written here, so the UI reports the eUnknownDataError committed
                    // just above.
                    mHandler.post(mUpdateResults);
                    return;
                }
                // The request body carries the ticket, so it is not logged.
                Log.w("chooseclaimactivity", "post");
                try {
                    // The JSON text is sent UTF-8 encoded with a JSON content type header.
                    se = new StringEntity(json.toString(),"UTF-8");
                    post.setEntity(se);
                    post.setHeader( "Content-type", "application/json" );
                } catch (UnsupportedEncodingException e) {
                    mHandler.post(mUpdateResults);
                    return;
                }

                HttpResponse response;
                try {
                    // Blocks this worker thread until the response arrives or a timeout or I/O
                    // error is thrown.
                    response = client.execute(post);
                } catch (ClientProtocolException e) {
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
                // Only status 200 stores the body; any other status is stored with an empty body.
                // A null response leaves the code at eUnknownDataError.
                if (response != null) {
                    responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == 200) {
                        preferenceEditor.putString("Response", Common.getResponseBody(response));
                    }
                }
                preferenceEditor.putInt("ResponseStatus", responseCode);
                preferenceEditor.commit();
                mHandler.post(mUpdateResults);
            }
        };
        t.start();
    }

    /**
     * Runs on the UI thread via mHandler. It turns the committed status and body into either
     * filled lists or one dialog, then always clears the body and dismisses the progress dialog.
     */
    private void updateResultsInUi() {
        Log.w("chooseclaimactivity","3");
        String response = mPreference.getString("Response","");
        int responseStatus = mPreference.getInt("ResponseStatus", -1);
        switch (responseStatus) {
            case HttpStatus.SC_OK:
                // A body longer than 6 characters is parsed as a JSON object. A body of 1 to 6
                // characters is taken as a bare web service error code.
                if ((responseStatus == HttpStatus.SC_OK) && (response.length() > 6)) {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        // ReturnCode 0 means success, and any other value is shown as a web
                        // service error. A missing TravelClaims or CostClaims key throws
                        // JSONException and shows the unknown data error. If only CostClaims is
                        // missing, the travel list has already been rebuilt.
                        int returnCode = json.getInt("ReturnCode");
                        if (returnCode == 0) {
                            // We have valid response. Let's parse the data sets.
                            updateClaimList(json.getString("TravelClaims"), M2Database.Claim.eTypeTravelClaim);
                            // Travel claims are parsed first, then cost claims.
                            updateClaimList(json.getString("CostClaims"), M2Database.Claim.eTypeCostClaim);
                        } else {
                            Common.showWebServiceErrorDialog(returnCode, this, false, null);
                        }
                    } catch (JSONException e) {
                        Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false, null);
                    }
                } else if ((response.length() > 0) && (response.length() <= 6)) {
                    // We have error.
                    mPreferenceEditor.putString("Ticket", "");
                    // Clearing the ticket makes getData refuse further requests until a ticket is
                    // stored again.
                    mPreferenceEditor.commit();
                    // Quotes are stripped before parsing; for example, a body of "3" in quotes
                    // (length 3) becomes 3 and is shown as web service error 3. A body that is
                    // only quotes ends up empty and shows the user login error.
                    response = response.replaceAll("\"", "");
                    if (response.length() > 0) {
                        try {
                            Common.showWebServiceErrorDialog(Integer.parseInt(response), this, false, null);
                        } catch (NumberFormatException e) {
                            Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false, null);
                        }
                    } else {
                        Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_USER), this, false, null);
                    }
                } else {
                    Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false, null);
                }
                break;
            case eHttpTimeout:
            // HTTP 400 shares the timeout message.
            case HttpStatus.SC_BAD_REQUEST:
                Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_TIMEOUT), this, false, null);
                break;
            case eIllegalArgument:
            // An illegal-argument failure, HTTP 401 and HTTP 503 all show the user login error.
            case HttpStatus.SC_UNAUTHORIZED:
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_USER), this, false, null);
                break;
            case eUnknownDataError:
                Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false, null);
                break;
            case eInvalidUrlError:
                Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_INVALID_URL), this, false, null);
                break;
            case eDataConnectionError:
                Common.showDialog(getString(R.string.LOGIN_ERROR_MESSAGE_DATA_CONNECTION), this, false, null);
                break;
            default:
                // Unmapped codes are shown raw after the message; for example, status 500 becomes
                // the HTTP error text followed by " 500".
                Common.showDialog(getString(R.string.ERROR_MESSAGE_HTTP) + " " + responseStatus, this, false, null);
                break;
        }
        // Only the body is cleared; ResponseStatus keeps its value until the next request resets
        // it.
        mPreferenceEditor.putString("Response", "");
        mPreferenceEditor.commit();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void updateClaimList(String claimData, int claimType) {
        int i = 0;
        ListView claimListView = null;
        switch (claimType) {
            case M2Database.Claim.eTypeTravelClaim:
                claimListView = (ListView) findViewById(R.id.travelClaimList);
                mTravelClaimIdList.clear();
                break;
            case M2Database.Claim.eTypeCostClaim:
                claimListView = (ListView) findViewById(R.id.costClaimList);
                mCostClaimIdList.clear();
                break;
            default:
                // An unknown claim type returns before anything is cleared.
                return;
        }
        TitleDescAdapter claimListAdapter = (TitleDescAdapter) claimListView.getAdapter();
        claimListAdapter.clear();
        mDatabase.deleteAllClaims(claimType, mPreference.getInt("UserHash", 0));
        JSONArray claim_data_sets;
        try {
            claim_data_sets = new JSONArray(claimData);
        } catch (JSONException e) {
            return;
        }
        // org.json reports an index past the end as null, so the loop stops at the end of the
        // array or at the first null entry.
        while(!claim_data_sets.isNull(i)) {
            JSONObject claim_data_row;
            String date, description;
            int referenceId, status;
            try {
                // The index advances before the fields are read. A row missing any of the four
                // fields stops the loop, and rows added before it are kept.
                claim_data_row = claim_data_sets.getJSONObject(i++);
                date = claim_data_row.getString("Date");
                description = claim_data_row.getString("Description");
                referenceId = claim_data_row.getInt("ReferenceID");
                status = claim_data_row.getInt("Status");
            } catch (JSONException e) {
                break;
            }
            // Format date as d.M.yyyy.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("d.M.yyyy");
            // Day and month are not zero-padded; day 5 of month 3 prints as "5.3." followed by the
            // four-digit year.
            date = inputDateFormat.format(Common.JsonDateToDate(date));
            // Each row that parses is saved under the UserHash preference, which defaults to 0
            // when unset.
            mDatabase.insertClaim(claimType, date, description, referenceId, status,
                    mPreference.getInt("UserHash", 0));
            String statusString;
            // Only incomplete and completed claims have their own labels; every other value shows
            // as unknown.
            switch(status) {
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
            // The description is the row title, and the date with its status label in parentheses
            // is the row's second line.
            claimListAdapter.add(new TitleDescItem(description, date + " (" + statusString + ")"));
            // The id is appended right after its row, which keeps each id list aligned with its
            // adapter for the click handlers.
            switch(claimType) {
                case M2Database.Claim.eTypeTravelClaim:
                    mTravelClaimIdList.add(referenceId);
                    break;
                case M2Database.Claim.eTypeCostClaim:
                    mCostClaimIdList.add(referenceId);
                    break;
            }
        }
        // Redraws the list once all rows for this response have been added.
        claimListAdapter.notifyDataSetChanged();
    }
}
