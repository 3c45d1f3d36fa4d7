/*
 * Fetches the stored user's external events from the web service each time the screen resumes,
 * lists them, and opens a detail screen for a tapped row. onResume shows a progress dialog, builds
 * a JSON request from saved preferences and hands it to HttpPostHandler with mMessageHandler as
 * the reply target. The handler parses each event into an ExternalEventItem, filling in defaults
 * for absent fields, then calls updateView, which turns each item into a title and description
 * row. mExternalEvents and the list rows share one order, so a tapped row's position picks the
 * matching item.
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

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalEventActivity extends Activity {
	/**
	 * Supplies the user, company, ticket and server URL read in onResume.
	 */
	private SharedPreferences mPreference;
	/**
	 * Method name appended to the service path when the request URL is built.
	 */
	private String mGetMethodName;
	private ProgressDialog mProgressDialog;
	/**
	 * Row texts built by updateView, one per parsed event, in the same order as mExternalEvents.
	 */
	private ArrayList<TitleDescItem> mExternalEventTitleDescItems;
	private ArrayList<ExternalEventItem> mExternalEvents;
	private ExternalEventItem mSelectedItem;
	/**
	 * Taken from the ExternalEvents array length; updateView loops up to this count rather than
	 * the list size.
	 */
	private int mNumberOfExternalEvents = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keys missing from this preference file are read as empty strings in onResume.
		mPreference = getSharedPreferences("M2Preferences", MODE_PRIVATE);
		mGetMethodName = getString(R.string.GET_DATA_METHOD);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onResume()
	{
		// show the status dialog when returning to the view
		mProgressDialog = new ProgressDialog(this);
		// The dialog is dismissed in updateView after a 200 reply with ReturnCode 0, or when any
		// other reply shows its error.
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.UPDATE_DIALOG_MESSAGE));
		mProgressDialog.show();

		// The layout is set on every resume, before the request, so updateView finds the list view
		// in the current content.
		setContentView(R.layout.externalevents);

		super.onResume();

		HttpPostHandler postHandler = new HttpPostHandler();

		// The request body carries the credentials from preferences plus the requested data set,
		// language and fixed source and version values.
		JSONObject obj = new JSONObject();
		// Any JSONException is ignored, so whatever was put before it is still sent.
		try {
			obj.put("Username", mPreference.getString("UserId", ""));
			obj.put("Customer", mPreference.getString("CompanyId", ""));
			obj.put("Ticket", mPreference.getString("Ticket", ""));
			obj.put("RequestedDataSets", TitleDescAdapter.DataSet.eExternalEventsAll);
			// The default locale's three-letter language code is upper-cased before
			// Common.getM2Language maps it, e.g. "fin" becomes "FIN".
			obj.put("Language", Common.getM2Language(Locale.getDefault().getISO3Language().toUpperCase()));
			obj.put("Source", "2");
			obj.put("SoftwareVersion", "1.0");
		} catch (JSONException e) {
		}

		// Server URL, service path resource and method name are joined with no separators added,
		// so the stored parts must already carry them.
		String url = mPreference.getString("ServerUrl", "")+getString(R.string.URL_SERVICE_PART)+mGetMethodName;
		// The reply arrives through mMessageHandler as a Message whose data bundle holds
		// StatusCode and ResponseBody.
		postHandler.doHttpPost(url, obj.toString(), mMessageHandler, MainActivity.eGetInfoData);
	}

	/*
	 * This message handler is used for fetching the data (external event) from 
	 * the server. After data has been received, it will be shown to the user
	 * in the view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mMessageHandler = new Handler() {
		// The handler is created with the activity on the main thread, so this runs there and may
		// update views and dialogs directly.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.peekData();
			// Any status other than 200 leaves the list as it was and shows a connection error.
			int statusCode = data.getInt("StatusCode");
			if (statusCode==200) {
				// Each 200 reply replaces the previous list with a fresh one.
				mExternalEvents = new ArrayList<ExternalEventItem>();

				try {
					JSONObject object = new JSONObject(data.getString("ResponseBody"));
					Log.d("reponsebody (externalevents)", data.getString("ResponseBody"));
					// A non-zero ReturnCode shows the service error and nothing new.
					if (object.getInt("ReturnCode")==0) {
						JSONArray externalEventArray = object.getJSONArray("ExternalEvents");
						// The count is set before items are added, and updateView relies on it
						// matching the list once the loop finishes.
						mNumberOfExternalEvents = externalEventArray.length();
						for(int i=0; i<externalEventArray.length(); i++){
							JSONObject obj = externalEventArray.getJSONObject(i);
							// Defaults used when a key is absent or null; dates default to the
							// epoch, which updateView shows as "-".
							int referenceID 			= 0;
							float currencyAmount		= 0;
							String cardName				= "";
							String memberFirm			= "";
							Date purchaseDate			= new Date(0);
							Date travelStartDate		= new Date(0);
							String currencyCode			= "";
							String defaultCurrencyCode	= "";
							String eventType			= "";
							String cardNumber			= "";
							String personNumber			= "";
							String personName			= "";
							String purchasePlace		= "";
							String country				= "";
							String archiveNumber		= "";
							String lineCode				= "";
							String invoiceNumber		= "";
							int invoicingPeriod			= 0;
							float currencyRate			= 0;
							float amount				= 0;
							float vatPercentage			= 0;
							boolean crossChecked		= false;
							boolean travelAgencyTransaction = false;
							// isNull is true both for a missing key and for JSON null, so either
							// keeps the default; a value of the wrong type throws into the catch
							// below.
							if (!obj.isNull("ReferenceID")) referenceID = obj.getInt("ReferenceID");
							if (!obj.isNull("CurrencyAmount")) currencyAmount = (float)obj.getDouble("CurrencyAmount");
							if (!obj.isNull("MemberFirm")) memberFirm = obj.getString("MemberFirm");
							if (!obj.isNull("PurchaseDate")) purchaseDate = Common.JsonDateToDate(obj.getString("PurchaseDate"));
							if (!obj.isNull("TravelStartDate")) travelStartDate = Common.JsonDateToDate(obj.getString("TravelStartDate"));
							if (!obj.isNull("CardName")) cardName = obj.getString("CardName");
							if (!obj.isNull("CurrencyCode")) currencyCode = obj.getString("CurrencyCode");
							if (!obj.isNull("DefaultCurrencyCode")) defaultCurrencyCode = obj.getString("DefaultCurrencyCode");
							if (!obj.isNull("EventType")) eventType = obj.getString("EventType");
							if (!obj.isNull("CardNumber")) cardNumber = obj.getString("CardNumber");
							// The service key PersonCode is stored as the person number.
							if (!obj.isNull("PersonCode")) personNumber = obj.getString("PersonCode");
							if (!obj.isNull("PersonName")) personName = obj.getString("PersonName");
							if (!obj.isNull("PurchasePlace")) purchasePlace = obj.getString("PurchasePlace");
							if (!obj.isNull("CountryName")) country = obj.getString("CountryName");
							if (!obj.isNull("ArchiveNumber")) archiveNumber = obj.getString("ArchiveNumber");
							if (!obj.isNull("LineCode")) lineCode = obj.getString("LineCode");
							if (!obj.isNull("InvoiceNumber")) invoiceNumber = obj.getString("InvoiceNumber");
							if (!obj.isNull("InvoicingPeriod")) invoicingPeriod = obj.getInt("InvoicingPeriod");
							if (!obj.isNull("CurrencyRate")) currencyRate = (float)obj.getDouble("CurrencyRate");
							if (!obj.isNull("Amount")) amount = (float)obj.getDouble("Amount");
							if (!obj.isNull("VATPercentage")) vatPercentage = (float)obj.getDouble("VATPercentage");
							if (!obj.isNull("CrossChecked")) crossChecked = obj.getBoolean("CrossChecked");
							if (!obj.isNull("TravelAgencyTransaction")) travelAgencyTransaction = obj.getBoolean("TravelAgencyTransaction");


							// Arguments must stay in the constructor's order, since several
							// neighbouring parameters share a type and a swap would still compile.
							mExternalEvents.add(new ExternalEventItem(
									referenceID, currencyAmount, cardName, memberFirm, 
									purchaseDate, travelStartDate, currencyCode, defaultCurrencyCode,
									eventType, cardNumber, personNumber, personName, 
									purchasePlace, country, archiveNumber, lineCode, 
									invoiceNumber, invoicingPeriod, currencyRate, amount, 
									vatPercentage, crossChecked, travelAgencyTransaction));
						}

						updateView();
					} else {
						mProgressDialog.dismiss();
						Common.showWebServiceErrorDialog(object.getInt("ReturnCode"), ExternalEventActivity.this, false, null);
					}

				}catch (JSONException e){
					// failed parsing data
					mProgressDialog.dismiss();
					// A parse error anywhere, including partway through the array, shows a generic
					// message and skips updateView, leaving the list view unchanged.
					Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), ExternalEventActivity.this);
				}
			} else {
				mProgressDialog.dismiss();
				Common.showDialog(getString(R.string.CONNECTION_PROBLEM), ExternalEventActivity.this);
			}
		}
	};

	/*
	 * If an external event has been selected from the list, this method creates
	 * a new view where all the external event data can be viewed.
	 */
	private void changeToExternalEventActivitySingle(ExternalEventItem item)
	{
		// The item travels as a Parcelable under "ExternalEvent", the key
		// ExternalEventActivitySingle reads back.
		Intent intent = new Intent(this, ExternalEventActivitySingle.class);
		Bundle b = new Bundle();
		b.putParcelable("ExternalEvent", item);
		intent.putExtras(b);
		startActivity(intent);
	}

	/*
	 * Updates the view with the new received and parsed data.
	 */
	@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
	private void updateView() {
		// dismiss the progress dialog if it has been showed 
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Two-digit day and month and four-digit year, separated by dots.
		Format formatter = new SimpleDateFormat("dd.MM.yyyy");

		mExternalEventTitleDescItems = new ArrayList<TitleDescItem>();

		for (int i=0; i<mNumberOfExternalEvents;i++) {
			String title;
			// Two decimals in the default locale, e.g. 12.5 becomes "12.50", or "12,50" where the
			// comma is the decimal separator.
			String currencyAmount = String.format("%.2f", mExternalEvents.get(i).getCurrencyAmount());
			String currencyCode = mExternalEvents.get(i).getCurrencyCode();
			String memberFirm = mExternalEvents.get(i).getMemberFirm();
			String desc;
			// The epoch default set during parsing marks an unknown purchase date and is shown as
			// "-".
			String purchaseDate = mExternalEvents.get(i).getPurchaseDate().equals(new Date(0)) ? "-" : formatter.format(mExternalEvents.get(i).getPurchaseDate());
			String cardName = mExternalEvents.get(i).getCardName();
			
			// For example, amount 12.5, code "EUR" and firm "Shop" give the title "12.50 EUR
			// Shop"; the description is the formatted date, a colon, then the card name.
			title = currencyAmount + " " + currencyCode + " " + memberFirm;
			desc = purchaseDate + ": " + cardName;
			TitleDescItem item = new TitleDescItem(title, desc);
			mExternalEventTitleDescItems.add(item);
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TitleDescAdapter adapter = new TitleDescAdapter(this, mExternalEventTitleDescItems, inflater);
		adapter.setShowMoreImageInvisible();
		ListView listView = (ListView)findViewById(R.id.infoExternalEventsView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows were built in list order, so position indexes the same event in
				// mExternalEvents.
				mSelectedItem = mExternalEvents.get(position);
				changeToExternalEventActivitySingle(mSelectedItem);
			}
		});
	}
}
