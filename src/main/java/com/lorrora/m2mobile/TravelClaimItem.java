/*
 * Holds one travel claim: its reference, status, destination, date range, the two sums, a type
 * code and a currency code. Instances come from the public constructor when the activity parses
 * the server reply, or from the private Parcel constructor through CREATOR. writeToParcel and the
 * Parcel constructor must use the same field order and types, or restored items get shifted
 * values.
 */
package com.lorrora.m2mobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

class TravelClaimItem implements Parcelable
{
	/**
	 * referenceID has no setter, so only the constructors assign it.
	 */
	private int referenceID;
	private int status;
	private String destination;
	/**
	 * writeToParcel calls getTime on both dates, so they must be non-null when parceled; the
	 * activity passes Date(0) for missing dates.
	 */
	private Date startDate;
	private Date endDate;
	private float totalSum;
	private float toBePaidSum;
	private int type;
	private String defaultCurrencyCode;
	
	public int getReferenceID()
	{
		return referenceID;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int _status)
	{
		status = _status;
	}
	
	public String getDestination()
	{
		return destination;
	}
	
	public void setDestination(String _destination)
	{
		destination = _destination;
	}
	
	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date _startDate)
	{
		startDate = _startDate;
	}
	
	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date _endDate)
	{
		endDate = _endDate;
	}

	public float getTotalSum()
	{
		return totalSum;
	}
	
	public void setTotalSum(float _totalSum)
	{
		totalSum = _totalSum;
	}

	public float getToBePaidSum()
	{
		return toBePaidSum;
	}
	
	public void setToBePaidSum(float _toBePaidSum)
	{
		toBePaidSum = _toBePaidSum;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int _type)
	{
		type = _type;
	}
	
	public String getDefaultCurrencyCode()
	{
		return defaultCurrencyCode;
	}
	
	public void setDefaultCurrencyCode(String _defaultCurrencyCode)
	{
		defaultCurrencyCode = _defaultCurrencyCode;
	}
	
	public TravelClaimItem(int _referenceID
						, int _status
						, String _destination
						, Date _startDate
						, Date _endDate
						, float _totalSum
						, float _toBePaidSum
						, int _type
						, String _defaultCurrencyCode)
	{
		referenceID = _referenceID;
		status = _status;
		destination = _destination;
		startDate = _startDate;
		endDate = _endDate;
		totalSum = _totalSum;
		toBePaidSum = _toBePaidSum;
		type = _type;
		defaultCurrencyCode = _defaultCurrencyCode;
	}

	@Override
	public int describeContents()
	{
		// Zero means the parceled data holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(referenceID);
		out.writeInt(status);
		// writeString accepts null and readString gives null back, so a null destination or
		// currency code survives a round trip.
		out.writeString(destination);
		// Dates are stored as epoch milliseconds, so a Date(0) sentinel comes back equal to
		// Date(0).
		out.writeLong(startDate.getTime());
		out.writeLong(endDate.getTime());
		out.writeFloat(totalSum);
		out.writeFloat(toBePaidSum);
		out.writeInt(type);
		out.writeString(defaultCurrencyCode);
	}
    
	/**
	 * Android looks up a Parcelable's static field by the name CREATOR when unparceling.
	 */
	public  static final Parcelable.Creator<TravelClaimItem> CREATOR = new Parcelable.Creator<TravelClaimItem>()
	{
        @Override
        public TravelClaimItem createFromParcel(Parcel in)
        {
            return new TravelClaimItem(in);
        }

        @Override
        public TravelClaimItem[] newArray(int size)
        {
            return new TravelClaimItem[size];
        }
    };
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private TravelClaimItem(Parcel in)
    {
    	referenceID = in.readInt();
    	status = in.readInt();
    	destination = in.readString();
    	startDate = new Date(in.readLong());
    	endDate = new Date(in.readLong());
    	totalSum = in.readFloat();
    	toBePaidSum = in.readFloat();
    	type = in.readInt();
    	defaultCurrencyCode = in.readString();
    }
}
