/*
 * Fetches the signed-in user's deputies and replacers from a web service and shows them in two
 * lists, with a button to end an absence. onCreate reads the preferences and shows a progress
 * dialog. Each onResume sets the layout and posts a data request, and the reply arrives in
 * mMessageHandler. The handler parses deputies and then replacers into one shared list, records
 * where the deputies end, and calls updateView, which splits the list at that index into the two
 * adapters. The end-absence request is confirmed in a dialog and posted through the same handler.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Shows the information of current deputy and current replacers
 */
public class DeputyActivity extends Activity {
	/**
	 * Holds the user id, company id, ticket and server URL that every request reads; a missing key
	 * gives an empty string.
	 */
	private SharedPreferences mPreference;

	private String mGetMethodName;
	private String mEndAbsenceMethodName;

	/**
	 * Split index into mDeputies: entries below it came from DeputyItems and the rest from
	 * ReplacerItems. With 2 deputies and 3 replacers the list holds 5 items and this is 2.
	 */
	private int mNumberOfDeputies = 0;

	private ProgressDialog mProgressDialog;
	private ArrayList<DeputyItem> mDeputies;
	private DeputyItem mSelectedItem;
	/**
	 * Rebuilt on each updateView from mDeputies, one row per entry, for the deputies and replacers
	 * lists.
	 */
	private ArrayList<TitleDescItem> mDeputyTitleDescItems;
	private ArrayList<TitleDescItem> mReplacerTitleDescItems;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreference = getSharedPreferences("M2Preferences", Context.MODE_PRIVATE);

		mGetMethodName = getString(R.string.GET_DATA_METHOD);
		mEndAbsenceMethodName = getString(R.string.END_ABSENCE_METHOD);

		// Shown once at creation and dismissed when the first reply has been handled.
		mProgressDialog = new ProgressDialog(DeputyActivity.this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.UPDATE_DIALOG_MESSAGE));
		mProgressDialog.show();
	}

	@SuppressLint("DefaultLocale")
	public void onResume() {
		// The layout is set again on every resume, so both lists stay empty until the reply to the
		// request below has been handled.
		setContentView(R.layout.deputies);
		super.onResume();

		HttpPostHandler ph = new HttpPostHandler();

		JSONObject obj = new JSONObject();

		try {
			obj.put("Username", mPreference.getString("UserId", ""));
			obj.put("Customer", mPreference.getString("CompanyId", ""));
			obj.put("Ticket", mPreference.getString("Ticket", ""));
			// The default locale's three-letter language code, upper-cased, is mapped by
			// Common.getM2Language before it is sent.
			obj.put("Language",
					Common.getM2Language(Locale.getDefault().getISO3Language().toUpperCase()));
			obj.put("RequestedDataSets", TitleDescAdapter.DataSet.eDeputiesAll);
			obj.put("Source", "2");
			obj.put("SoftwareVersion", "1.0");
		} catch (JSONException e) {
			// A failed put is only logged; the request is still sent with whatever fields were
			// set.
			Log.d("deputy put", "putting values failed");
		}

		// The endpoint is the stored server URL, then the service path, then the method name; the
		// reply comes back to mMessageHandler tagged eGetInfoData.
		String url = mPreference.getString("ServerUrl", "") + getString(R.string.URL_SERVICE_PART)
				+ mGetMethodName;
		ph.doHttpPost(url, obj.toString(), mMessageHandler, MainActivity.eGetInfoData);
	}

	/**
	 * Posts the end-absence call with the same credentials as onResume but with no language or
	 * data set; the reply goes to mMessageHandler tagged eEndAbsence.
	 */
	private void endAbsence(DeputyItem item) {
		HttpPostHandler ph = new HttpPostHandler();
		JSONObject obj = new JSONObject();

		try {
			obj.put("Username", mPreference.getString("UserId", ""));
			obj.put("Customer", mPreference.getString("CompanyId", ""));
			obj.put("Ticket", mPreference.getString("Ticket", ""));

			obj.put("Source", "2");
			obj.put("SoftwareVersion", "1.0");
		} catch (JSONException e) {
			// If building the body fails, nothing is sent.
			return;
		}

		String url = mPreference.getString("ServerUrl", "") + getString(R.string.URL_SERVICE_PART)
				+ mEndAbsenceMethodName;
		ph.doHttpPost(url, obj.toString(), mMessageHandler, MainActivity.eEndAbsence);
	}

	@SuppressLint("SimpleDateFormat")
	private void updateView() {
		// Dismisses the dialog shown in onCreate; on later resumes it has already been dismissed.
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}

		// Dates show as day.month.four-digit year.
		Format formatter = new SimpleDateFormat("dd.MM.yyyy");

		mDeputyTitleDescItems = new ArrayList<TitleDescItem>();
		mReplacerTitleDescItems = new ArrayList<TitleDescItem>();

		for (int i = 0; i < mNumberOfDeputies; i++) {
			DeputyItem item = mDeputies.get(i);

			String firstName = item.getFirstName();
			String lastName = item.getLastName();

			String startDate = "-";
			String endDate = "";

			// Date(0), the epoch, is the parser's marker for a missing date: a missing start shows
			// as "-" and a missing end as empty, so an entry with neither reads "(- - )".
			if (!item.getStartDate().equals(new Date(0))) {
				startDate = formatter.format(item.getStartDate());
			}

			if (!item.getEndDate().equals(new Date(0))) {
				endDate = formatter.format(item.getEndDate());
			}

			String roles = "";

			// DeputyRoles is a bit mask, and each of bits 1, 2, 4 and 8 adds one line of role
			// text; a value of 5 yields the travel-claim level-1 and plan level-1 lines.
			if ((mDeputies.get(i).getDeputyRole() & 1) == 1) {
				roles += getString(R.string.DEPUTIES_TRAVEL_CLAIM_APPROVING_LEVEL1)
						+ System.getProperty("line.separator");
			}

			if ((mDeputies.get(i).getDeputyRole() & 2) == 2) {
				roles += getString(R.string.DEPUTIES_TRAVEL_CLAIM_APPROVING_FINAL)
						+ System.getProperty("line.separator");
			}

			if ((mDeputies.get(i).getDeputyRole() & 4) == 4) {
				roles += getString(R.string.DEPUTIES_PLAN_APPROVING_LEVEL1)
						+ System.getProperty("line.separator");
			}

			if ((mDeputies.get(i).getDeputyRole() & 8) == 8) {
				roles += getString(R.string.DEPUTIES_PLAN_APPROVING_FINAL)
						+ System.getProperty("line.separator");
			}

			// The title is the full name, a line break, then the date range in brackets; the role
			// lines form the description.
			mDeputyTitleDescItems.add(new TitleDescItem(firstName + " " + lastName
					+ System.getProperty("line.separator") + "(" + startDate + " - " + endDate
					+ ")", roles));
		}

		// Entries from the split index onward are replacers and use the same formatting.
		if (mDeputies.size() > mNumberOfDeputies) {
			for (int i = mNumberOfDeputies; i < mDeputies.size(); i++) {
				DeputyItem item = mDeputies.get(i);

				String firstName = item.getFirstName();
				String lastName = item.getLastName();

				String startDate = "-";
				String endDate = "";

				if (!item.getStartDate().equals(new Date(0))) {
					startDate = formatter.format(item.getStartDate());
				}

				if (!item.getEndDate().equals(new Date(0))) {
					endDate = formatter.format(item.getEndDate());
				}

				String roles = "";

				if ((mDeputies.get(i).getDeputyRole() & 1) == 1) {
					roles += getString(R.string.DEPUTIES_TRAVEL_CLAIM_APPROVING_LEVEL1)
							+ System.getProperty("line.separator");
				}

				if ((mDeputies.get(i).getDeputyRole() & 2) == 2) {
					roles += getString(R.string.DEPUTIES_TRAVEL_CLAIM_APPROVING_FINAL)
							+ System.getProperty("line.separator");
				}

				if ((mDeputies.get(i).getDeputyRole() & 4) == 4) {
					roles += getString(R.string.DEPUTIES_PLAN_APPROVING_LEVEL1)
							+ System.getProperty("line.separator");
				}

				if ((mDeputies.get(i).getDeputyRole() & 8) == 8) {
					roles += getString(R.string.DEPUTIES_PLAN_APPROVING_FINAL)
							+ System.getProperty("line.separator");
				}

				mReplacerTitleDescItems.add(new TitleDescItem(firstName + " " + lastName
						+ System.getProperty("line.separator") + "(" + startDate + " - " + endDate
						+ ")", roles));
			}
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The deputies list gets an adapter only when it has rows.
		if (mDeputyTitleDescItems.size() > 0) {
			TitleDescAdapter itemAdapter = new TitleDescAdapter(this, mDeputyTitleDescItems,
					layoutInflater);
			itemAdapter.setShowMoreImageInvisible();

			ListView listView = (ListView) findViewById(R.id.infoDeputiesView);
			listView.setAdapter(itemAdapter);
		}

		if (mReplacerTitleDescItems.size() >= 0) {
			TitleDescAdapter itemAdapter = new TitleDescAdapter(this, mReplacerTitleDescItems,
					layoutInflater);
			itemAdapter.setShowMoreImageInvisible();

			ListView listView = (ListView) findViewById(R.id.infoReplacersView);

			Button endAbsenceButton = (Button) findViewById(R.id.endAbsenceButton);

			// The end-absence button is shown only when at least one replacer row exists.
			if (mReplacerTitleDescItems.size() > 0) {
				endAbsenceButton.setText(getString(R.string.END_ABSENCE));
				endAbsenceButton.setVisibility(View.VISIBLE);
			} else {
				endAbsenceButton.setVisibility(View.GONE);
			}

			listView.setAdapter(itemAdapter);
		}
	}

	/**
	 * Asks for confirmation; on OK the entry at index 0 of mDeputies is passed to endAbsence. That
	 * entry is the first deputy, or the first replacer when DeputyItems was empty or missing.
	 */
	public void endAbsenceButtonClick(View view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(DeputyActivity.this);
		dialog.setMessage(getString(R.string.CONFIRM_END_ABSENCE))
				.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mSelectedItem = mDeputies.get(0);

								endAbsence(mSelectedItem);
							}
						})
				.setNegativeButton(getString(R.string.CANCEL),
						new DialogInterface.OnClickListener() {
							// Cancel does nothing beyond closing the dialog.
							public void onClick(DialogInterface dialog, int id) {

							}
						}).show();
	}

	@SuppressLint("HandlerLeak")
	private Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle b = msg.peekData();
			int statuscode = b.getInt("StatusCode");

			Log.d("statuscode", Integer.toString(statuscode));
			if (statuscode == 200) {
				// The list is replaced before parsing, and the split point with it. If a
				// JSONException occurs, it stays partly filled and updateView is not called.
				mDeputies = new ArrayList<DeputyItem>();
				mNumberOfDeputies = 0;
				try {
					JSONObject jsonObject = new JSONObject(b.getString("ResponseBody"));
					Log.d("mMessageHandler - response", b.getString("ResponseBody"));
					// The view is refreshed only when both HTTP 200 and ReturnCode 0 are returned;
					// anything else shows an error in place of the progress dialog.
					if (jsonObject.getInt("ReturnCode") == 0) {
						JSONArray itemsArray = null;
						// A missing or null DeputyItems leaves the split index at 0, so every
						// parsed entry counts as a replacer.
						if (!jsonObject.isNull("DeputyItems")) {
							itemsArray = jsonObject.getJSONArray("DeputyItems");
						}

						if (null != itemsArray) {
							// Set from the array length before the loop, so it equals the number
							// of deputies added next.
							mNumberOfDeputies = itemsArray.length();

							for (int i = 0; i < itemsArray.length(); i++) {
								JSONObject entry = itemsArray.getJSONObject(i);

								// Each field falls back to a default when it is absent or null: 0
								// for ids and roles, empty names, and Date(0) for dates, which
								// updateView treats as no date.
								int referenceId = 0;
								if (!entry.isNull("ReferenceID")) {
									referenceId = entry.getInt("ReferenceID");
								}

								String firstName = "";
								if (!entry.isNull("FirstName")) {
									firstName = entry.getString("FirstName");
								}

								String lastName = "";
								if (!entry.isNull("LastName")) {
									lastName = entry.getString("LastName");
								}

								Date startDate = new Date(0);
								if (!entry.isNull("StartDate")) {
									startDate = Common
											.JsonDateToDate(entry.getString("StartDate"));
								}

								Date endDate = new Date(0);
								if (!entry.isNull("EndDate")) {
									endDate = Common.JsonDateToDate(entry.getString("EndDate"));
								}
								
								int deputyRoles = 0;
								if (!entry.isNull("DeputyRoles")) {
									deputyRoles = entry.getInt("DeputyRoles");
								}

								// Deputies are added first, flagged as not replacers, so they fill
								// the indices below the split index.
								mDeputies.add(new DeputyItem(referenceId, firstName, lastName,
										startDate, endDate, false, deputyRoles));
							}
						}

						itemsArray = null;
						if (!jsonObject.isNull("ReplacerItems")) {
							itemsArray = jsonObject.getJSONArray("ReplacerItems");
						}

						if (null != itemsArray) {
							for (int i = 0; i < itemsArray.length(); i++) {
								JSONObject entry = itemsArray.getJSONObject(i);

								int referenceId = 0;
								if (!entry.isNull("ReferenceID")) {
									referenceId = entry.getInt("ReferenceID");
								}

								String firstName = "";
								if (!entry.isNull("FirstName")) {
									firstName = entry.getString("FirstName");
								}

								String lastName = "";
								if (!entry.isNull("LastName")) {
									lastName = entry.getString("LastName");
								}

								Date startDate = new Date(0);
								if (!entry.isNull("StartDate")) {
									startDate = Common
											.JsonDateToDate(entry.getString("StartDate"));
								}

								Date endDate = new Date(0);
								if (!entry.isNull("EndDate")) {
									endDate = Common.JsonDateToDate(entry.getString("EndDate"));
								}

								int deputyRoles = 0;
								if (!entry.isNull("DeputyRoles")) {
									deputyRoles = entry.getInt("DeputyRoles");
								}

								// Replacers are added after all deputies and flagged true.
								mDeputies.add(new DeputyItem(referenceId, firstName, lastName,
										startDate, endDate, true, deputyRoles));
							}
						}

						updateView();
					} else {
						// A nonzero ReturnCode is passed to Common.showWebServiceErrorDialog.
						mProgressDialog.dismiss();
						Common.showWebServiceErrorDialog(jsonObject.getInt("ReturnCode"), DeputyActivity.this, false, null);
					}
				} catch (JSONException e) {
					mProgressDialog.dismiss();
					Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), DeputyActivity.this);
				}
			} else {
				// Any HTTP status other than 200 shows a connection-problem dialog.
				mProgressDialog.dismiss();
				Common.showDialog(getString(R.string.CONNECTION_PROBLEM), DeputyActivity.this);
			}
		}
	};
}
