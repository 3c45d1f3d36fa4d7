/*
 * Holds one deputy or replacer row as parsed in DeputyActivity: id, names, date range, replacer
 * flag and role bit mask. It implements Parcelable by writing the fields in a fixed order that the
 * private Parcel constructor reads back in the same order. Dates are written as epoch milliseconds
 * and the flag as 1 or 0.
 */
package com.lorrora.m2mobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/*
 * Used with the DeputyActivity class
 */
class DeputyItem implements Parcelable {
	private int referenceId;
	private String firstName;
	private String lastName;
	private Date startDate;
	private Date endDate;
	/**
	 * True for entries from ReplacerItems and false for entries from DeputyItems.
	 */
	private Boolean isReplacer = false;
	/**
	 * Bit mask of roles; DeputyActivity reads bits 1, 2, 4 and 8.
	 */
	private int deputyRoles;

	public DeputyItem(int _referenceId, String _firstName, String _lastName, Date _startDate,
			Date _endDate, Boolean _isReplacer, int _deputyRoles) {
		referenceId = _referenceId;
		firstName = _firstName;
		lastName = _lastName;
		startDate = _startDate;
		endDate = _endDate;
		isReplacer = _isReplacer;
		deputyRoles = _deputyRoles;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other misreads every later field.
	 */
	private DeputyItem(Parcel in) {
		referenceId = in.readInt();
		firstName = in.readString();
		lastName = in.readString();
		startDate = new Date(in.readLong());
		endDate = new Date(in.readLong());
		isReplacer = in.readInt() == 1;
		deputyRoles = in.readInt();
	}
	
	public int getDeputyRole() {
		return deputyRoles;
	}
	
	public void setDeputyRole(int _deputyRoles) {
		deputyRoles = _deputyRoles;
	}

	public int getReferenceId() {
		return referenceId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String _firstName) {
		firstName = _firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String _lastName) {
		lastName = _lastName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date _startDate) {
		startDate = _startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date _endDate) {
		endDate = _endDate;
	}

	public Boolean isReplacer() {
		return isReplacer;
	}

	public void setReplacer(Boolean _isReplacer) {
		isReplacer = _isReplacer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(referenceId);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeLong(startDate.getTime());
		out.writeLong(endDate.getTime());
		out.writeInt(isReplacer ? 1 : 0);
		out.writeInt(deputyRoles);
	}

	/**
	 * Lets the platform rebuild single items and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<DeputyItem> CREATOR = new Parcelable.Creator<DeputyItem>() {
		public DeputyItem createFromParcel(Parcel in) {
			return new DeputyItem(in);
		}

		public DeputyItem[] newArray(int size) {
			return new DeputyItem[size];
		}
	};
}
