/*
 * Holds one service message: title, text, creation time, importance and a new flag. It travels
 * through a Parcel. writeToParcel and CREATOR must keep the same order: two strings, the date as
 * epoch milliseconds, then the two ints.
 */
package com.lorrora.m2mobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One message from the service. It travels to MessageActivitySingle in a Bundle.
 */
class MessageItem implements Parcelable
{
	private String title;
	private String description;
	private Date creationDate;
	private int importance;
	private int isNew;

	public MessageItem(String _title, String _description, Date _creationDate, int _importance, int _isNew)
	{
		title = _title;
		description = _description;
		creationDate = _creationDate;
		importance = _importance;
		isNew = _isNew;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public int getImportance()
	{
		return importance;
	}

	public int getIsNew()
	{
		return isNew;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		// creationDate must not be null here. Only its millisecond value travels, so the receiver
		// rebuilds a Date equal to it.
		out.writeLong(creationDate.getTime());
		out.writeInt(importance);
		out.writeInt(isNew);
	}

	public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>()
	{
		public MessageItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads run in the same order as the
			// writes in writeToParcel.
			return new MessageItem(in.readString(), in.readString(), new Date(in.readLong()), in.readInt(), in.readInt());
		}

		public MessageItem[] newArray(int size)
		{
			return new MessageItem[size];
		}
	};
}
