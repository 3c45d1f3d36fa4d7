/*
 * Shows every field of one external event, which the list screen passes as a Parcelable under the
 * key "ExternalEvent". On each resume it sets the layout, reads the item from the launching intent
 * and fills pairs of label and value text views. If the intent has no extras, the layout is shown
 * with its fields unfilled. Numbers use two decimals in the default locale and dates a
 * day.month.year pattern.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class ExternalEventActivitySingle extends Activity {
	/**
	 * Read from the intent on each resume; stays null when the intent has no extras.
	 */
	private ExternalEventItem mExternalEvent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// All the filling happens in onResume, so the content is rebuilt each time the screen
		// returns.
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onResume()
	{
		// used for formatting the date strings
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

		setContentView(R.layout.externaleventsingle);

		super.onResume();
		// get the selected external event from the previous view
		Bundle b = getIntent().getExtras();

		// When extras exist they must hold an ExternalEvent, because its getters are called
		// directly below.
		if (b!=null){
			mExternalEvent = b.getParcelable("ExternalEvent");

			TextView titleView;
			TextView descrView;

			// Event type
			titleView = (TextView)findViewById(R.id.eventTypeTitle);
			titleView.setText(getString(R.string.EVENT_TYPE));
			descrView = (TextView)findViewById(R.id.eventTypeValue);
			descrView.setText(mExternalEvent.getEventType());

			// credit card name / travel agency
			titleView = (TextView)findViewById(R.id.creditCardNameTitle);
			// The flag only switches the label; the value shown is the card name either way.
			if(mExternalEvent.getTravelAgencyTransaction()) {
				titleView.setText(getString(R.string.TRAVEL_AGENCY));
			}
			else {
				titleView.setText(getString(R.string.CREDIT_CARD_NAME));
			}
			descrView = (TextView)findViewById(R.id.creditCardNameValue);
			descrView.setText(mExternalEvent.getCardName());

			// credit card number
			titleView = (TextView)findViewById(R.id.creditCardNumberTitle);
			titleView.setText(getString(R.string.CREDIT_CARD_NUMBER));
			descrView = (TextView)findViewById(R.id.creditCardNumberValue);
			descrView.setText(mExternalEvent.getCardNumber());

			// person number
			titleView = (TextView)findViewById(R.id.personNumberTitle);
			titleView.setText(getString(R.string.PERSON_NUMBER));
			descrView = (TextView)findViewById(R.id.personNumberValue);
			descrView.setText(mExternalEvent.getPersonNumber());

			// person name
			titleView = (TextView)findViewById(R.id.personNameTitle);
			titleView.setText(getString(R.string.PERSON_NAME));
			descrView = (TextView)findViewById(R.id.personNameValue);
			descrView.setText(mExternalEvent.getPersonName());

			// member firm
			titleView = (TextView)findViewById(R.id.memberFirmTitle);
			titleView.setText(getString(R.string.MEMBER_FIRM));
			descrView = (TextView)findViewById(R.id.memberFirmValue);
			descrView.setText(mExternalEvent.getMemberFirm());

			// purchase place
			titleView = (TextView)findViewById(R.id.purchasePlaceTitle);
			titleView.setText(getString(R.string.PURCHASE_PLACE));
			descrView = (TextView)findViewById(R.id.purchasePlaceValue);
			descrView.setText(mExternalEvent.getPurchasePlace());

			// country
			titleView = (TextView)findViewById(R.id.countryTitle);
			titleView.setText(getString(R.string.COUNTRY));
			descrView = (TextView)findViewById(R.id.countryValue);
			descrView.setText(mExternalEvent.getCountry());

			// purchase date
			titleView = (TextView)findViewById(R.id.purchaseDateTitle);
			titleView.setText(getString(R.string.PURCHASE_DATE));
			descrView = (TextView)findViewById(R.id.purchaseDateValue);
			// Unlike the list screen, the epoch default for an unknown date is not replaced by
			// "-"; it is formatted like any other date.
			descrView.setText(formatter.format(mExternalEvent.getPurchaseDate()));

			// travel start date
			titleView = (TextView)findViewById(R.id.travelStartDateTitle);
			titleView.setText(getString(R.string.TRAVEL_START_DATE));
			descrView = (TextView)findViewById(R.id.travelStartDateValue);
			descrView.setText(formatter.format(mExternalEvent.getTravelStartDate()));

			// archive number
			titleView = (TextView)findViewById(R.id.archiveNumberTitle);
			titleView.setText(getString(R.string.ARCHIVE_NUMBER));
			descrView = (TextView)findViewById(R.id.archiveNumberValue);
			descrView.setText(mExternalEvent.getArchiveNumber());

			// line code
			titleView = (TextView)findViewById(R.id.lineCodeTitle);
			titleView.setText(getString(R.string.LINE_CODE));
			descrView = (TextView)findViewById(R.id.lineCodeValue);
			descrView.setText(mExternalEvent.getLineCode());

			// invoice number
			titleView = (TextView)findViewById(R.id.invoiceNumberTitle);
			titleView.setText(getString(R.string.INVOICE_NUMBER));
			descrView = (TextView)findViewById(R.id.invoiceNumberValue);
			descrView.setText(mExternalEvent.getInvoiceNumber());

			// invoicing period
			titleView = (TextView)findViewById(R.id.invoicingPeriodTitle);
			titleView.setText(getString(R.string.INVOICING_PERIOD));
			descrView = (TextView)findViewById(R.id.invoicingPeriodValue);
			// Shown as a plain integer, 0 when the service sent none.
			descrView.setText(Integer.toString(mExternalEvent.getInvoicingPeriod()));

			// currency rate
			titleView = (TextView)findViewById(R.id.currencyRateTitle);
			titleView.setText(getString(R.string.CURRENCY_RATE));
			descrView = (TextView)findViewById(R.id.currencyrateValue);
			// Rounded to two decimals, so a rate of 1.23456 shows as "1.23".
			descrView.setText(String.format("%.2f", mExternalEvent.getCurrencyRate()));

			// amount
			titleView = (TextView)findViewById(R.id.amountTitle);
			titleView.setText(getString(R.string.AMOUNT));
			descrView = (TextView)findViewById(R.id.amountValue);
			// The amount is paired with the default currency code, e.g. "100.00 EUR".
			descrView.setText(String.format("%.2f", mExternalEvent.getAmount())
					+ " " + mExternalEvent.getDefaultCurrencyCode());

			// currency amount
			titleView = (TextView)findViewById(R.id.currencyAmountTitle);
			titleView.setText(getString(R.string.CURRENCY_AMOUNT));
			descrView = (TextView)findViewById(R.id.currencyAmountValue);
			// The currency amount uses the event's own currency code, so it can sit beside the
			// amount above in a different currency.
			descrView.setText(String.format("%.2f", mExternalEvent.getCurrencyAmount())
					+ " " + mExternalEvent.getCurrencyCode());

			// VAT percentage
			titleView = (TextView)findViewById(R.id.vatPercentageTitle);
			titleView.setText(getString(R.string.VAT_PERCENTAGE));
			descrView = (TextView)findViewById(R.id.vatPercentageValue);
			descrView.setText(String.format("%.2f", mExternalEvent.getVatPercentage()));

			// cross checked
			titleView = (TextView)findViewById(R.id.crossCheckedTitle);
			titleView.setText(getString(R.string.CROSS_CHECKED));
			descrView = (TextView)findViewById(R.id.crossCheckedValue);
			// The flag defaults to false during parsing, so a missing value shows the NO text.
			descrView.setText(mExternalEvent.getCrossChecked() ? 
					getString(R.string.YES) : getString(R.string.NO));
		}
	}
}
