/*
 * Holds one record of twenty-three values (ids, amounts, rates, texts, two dates and two flags)
 * and lets Android carry it between components as a Parcel. Each getter and setter reads or stores
 * one field as is. The public constructor sets every field at once. writeToParcel flattens the
 * same twenty-three fields and the private Parcel constructor rebuilds them, so both must keep one
 * fixed order for the rebuilt item to match. CREATOR is the hook Android calls to rebuild single
 * items and arrays of them.
 */
package com.lorrora.m2mobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Package-private, so only code in com.lorrora.m2mobile can name this type directly.
 */
class ExternalEventItem implements Parcelable {
	
	private int referenceID;
	private float currencyAmount;
	private String cardName;
	private String memberFirm;
	private String currencyCode;
	private String eventType;
	private String cardNumber;
	private String personNumber;
	private String personName;
	private String purchasePlace;
	private String country;
	private String archiveNumber;
	private String lineCode;
	private String invoiceNumber;
	private int invoicingPeriod;
	private float amount;
	private float vatPercentage;
	private float currencyRate;
	/**
	 * The date getters and setters hand over the Date reference itself, so a caller that changes a
	 * returned or passed Date changes this item too.
	 */
	private Date purchaseDate;
	private Date travelStartDate;
	private String defaultCurrencyCode;
	private boolean crossChecked;
	private boolean travelAgencyTransaction;
	
	public String getEventType() {
		return eventType;
	}

	public void setEventType(String _eventType) {
		eventType = _eventType;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String _cardNumber) {
		cardNumber = _cardNumber;
	}

	public String getPersonNumber() {
		return personNumber;
	}

	public void setPersonNumber(String _personNumber) {
		personNumber = _personNumber;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String _personName) {
		personName = _personName;
	}

	public String getPurchasePlace() {
		return purchasePlace;
	}

	public void setPurchasePlace(String _purchasePlace) {
		purchasePlace = _purchasePlace;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String _country) {
		country = _country;
	}

	public String getArchiveNumber() {
		return archiveNumber;
	}

	public void setArchiveNumber(String _archiveNumber) {
		archiveNumber = _archiveNumber;
	}

	public String getLineCode() {
		return lineCode;
	}

	public void setLineCode(String _lineCode) {
		lineCode = _lineCode;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String _invoiceNumber) {
		invoiceNumber = _invoiceNumber;
	}

	public int getInvoicingPeriod() {
		return invoicingPeriod;
	}

	public void setInvoicingPeriod(int _invoicingPeriod) {
		invoicingPeriod = _invoicingPeriod;
	}

	public float getCurrencyRate() {
		return currencyRate;
	}

	public void setCurrencyRate(float _currencyRate) {
		currencyRate = _currencyRate;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float _amount) {
		amount = _amount;
	}

	public float getVatPercentage() {
		return vatPercentage;
	}

	public void setVatPercentage(float _vatPercentage) {
		vatPercentage = _vatPercentage;
	}

	public boolean getCrossChecked() {
		return crossChecked;
	}

	public void setCrossChecked(boolean _crossChecked) {
		crossChecked = _crossChecked;
	}

	public boolean getTravelAgencyTransaction() {
		return travelAgencyTransaction;
	}

	public void setTravelAgencyTransaction(boolean _travelAgencyTransaction) {
		travelAgencyTransaction = _travelAgencyTransaction;
	}

	public String getDefaultCurrencyCode() {
		return defaultCurrencyCode;
	}

	public void setDefaultCurrencyCode(String _defaultCurrencyCode) {
		defaultCurrencyCode = _defaultCurrencyCode;
	}

	public int getReferenceID() {
		return referenceID;
	}

	public void setReferenceID(int _referenceID) {
		referenceID = _referenceID;
	}

	public float getCurrencyAmount() {
		return currencyAmount;
	}

	public void setCurrencyAmount(float _currencyAmount) {
		currencyAmount = _currencyAmount;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String _cardName) {
		cardName = _cardName;
	}

	public String getMemberFirm() {
		return memberFirm;
	}

	public void setMemberFirm(String _memberFirm) {
		memberFirm = _memberFirm;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date _purchaseDate) {
		purchaseDate = _purchaseDate;
	}

	public Date getTravelStartDate() {
		return travelStartDate;
	}

	public void setTravelStartDate(Date _travelStartDate) {
		travelStartDate = _travelStartDate;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String _currencyCode) {
		currencyCode = _currencyCode;
	}

	/**
	 * Assigns each argument to its field with no checks, so nulls and any float values are stored
	 * as given; its parameter order is its own and differs from the Parcel order.
	 */
	public ExternalEventItem(
			int _referenceID,
			float _currencyAmount,
			String _cardName,
			String _memberFirm,
			Date _purchaseDate,
			Date _travelStartDate,
			String _currencyCode,
			String _defaultCurrencyCode,
			String _eventType, 
			String _cardNumber, 
			String _personNumber, 
			String _personName,
			String _purchasePlace,
			String _country,
			String _archiveNumber,
			String _lineCode,
			String _invoiceNumber,
			int _invoicingPeriod,
			float _currencyRate,
			float _amount,
			float _vatPercentage,
			boolean _crossChecked,
			boolean _travelAgencyTransaction) {
		
		referenceID = _referenceID;  
		currencyAmount = _currencyAmount;
		cardName = _cardName;
		memberFirm = _memberFirm;
		purchaseDate = _purchaseDate;  
		travelStartDate = _travelStartDate;
		currencyCode = _currencyCode;
		defaultCurrencyCode = _defaultCurrencyCode;
		eventType = _eventType;
		cardNumber = _cardNumber;
		personNumber = _personNumber;
		personName = _personName;
		purchasePlace = _purchasePlace;
		country = _country;
		archiveNumber = _archiveNumber;
		lineCode = _lineCode;
		invoiceNumber = _invoiceNumber;
		invoicingPeriod = _invoicingPeriod;
		currencyRate = _currencyRate;
		amount = _amount;
		vatPercentage = _vatPercentage;
		crossChecked = _crossChecked;
		travelAgencyTransaction = _travelAgencyTransaction;
	}
	
	//Parcelable methods below
	
	@Override
	public int describeContents() {
		// Zero tells Android the parcel holds no special objects such as file descriptors.
		return 0;
	}

	/**
	 * Writes the fields in a fixed sequence that the Parcel constructor reads back one for one.
	 * Adding, removing or reordering a write without the same change there shifts every later
	 * value into the wrong field. The flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(referenceID);
		out.writeString(currencyCode);
		out.writeString(defaultCurrencyCode);
		out.writeString(eventType);
		out.writeString(cardName);
		out.writeString(cardNumber);
		out.writeString(personNumber);
		out.writeString(personName);
		out.writeString(memberFirm);
		out.writeString(purchasePlace);
		out.writeString(country);
		// Dates travel as milliseconds since the epoch, so both dates must be non-null here or
		// getTime throws a NullPointerException.
		out.writeLong(purchaseDate.getTime());
		out.writeLong(travelStartDate.getTime());
		out.writeString(archiveNumber);
		out.writeString(lineCode);
		out.writeString(invoiceNumber);
		out.writeInt(invoicingPeriod);
		out.writeFloat(currencyRate);
		out.writeFloat(amount);
		out.writeFloat(currencyAmount);
		out.writeFloat(vatPercentage);
		// Booleans are encoded as the int 1 for true and 0 for false.
		out.writeInt(crossChecked ? 1 : 0);
		out.writeInt(travelAgencyTransaction ? 1 : 0);		
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild items from a Parcel, so it must
	 * stay public, static and final.
	 */
	public static final Parcelable.Creator<ExternalEventItem> CREATOR = new Parcelable.Creator<ExternalEventItem>()
	{	
		@Override
		public ExternalEventItem createFromParcel(Parcel in) {
			return new ExternalEventItem(in);
		}

		@Override
		public ExternalEventItem[] newArray(int size) {
			// Returns an array of the requested length holding only nulls, for Android to fill.
			return new ExternalEventItem[size];
		}
	}; 
		
	/**
	 * Reads values back in exactly the order writeToParcel wrote them.
	 */
	private ExternalEventItem(Parcel in) {
		referenceID = in.readInt();
		currencyCode = in.readString();
		defaultCurrencyCode = in.readString();
		eventType = in.readString();
		cardName = in.readString();
		cardNumber = in.readString();
		personNumber = in.readString();
		personName = in.readString();
		memberFirm = in.readString();
		purchasePlace = in.readString();
		country = in.readString();
		// Each date is rebuilt as a new Date from its millisecond value, so the rebuilt item
		// shares no Date object with the sender.
		purchaseDate = new Date(in.readLong());
		travelStartDate = new Date(in.readLong());
		archiveNumber = in.readString();
		lineCode = in.readString();
		invoiceNumber = in.readString();
		invoicingPeriod = in.readInt();
		currencyRate = in.readFloat();
		amount = in.readFloat();
		currencyAmount = in.readFloat();
		vatPercentage = in.readFloat();
		// Only 1 reads as true; 0 or any other value reads as false.
		crossChecked = in.readInt() == 1;
		travelAgencyTransaction = in.readInt() == 1;
	}
}
