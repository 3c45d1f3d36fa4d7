/*
 * Holds the title, description and optional left and right drawable resource ids of one list row,
 * as read by TitleDescAdapter. It is Parcelable, but only the title and description are written
 * and read back, in that order, so the drawable ids come back as 0.
 */
package com.lorrora.m2mobile;

import android.os.Parcel;
import android.os.Parcelable;

class TitleDescItem implements Parcelable 
{
    private String title;
    private String description;
    private int drawableLeft;
    private int drawableRight;
    
    public String getTitle() 
    { 
        return title; 
    }
    
    public void setTitle(String title) 
    { 
        this.title = title; 
    }
    
    public void setDrawableLeft(int drawableLeft)
    {
    	this.drawableLeft = drawableLeft;
    }
    
    public void setDrawableRight(int drawableRight)
    {
    	this.drawableRight = drawableRight;
    }
    
    public int getDrawableLeft()
    {
    	return this.drawableLeft;
    }
    
    public int getDrawableRight()
    {
    	return this.drawableRight;
    }
    
    public String getDescription() 
    { 
        return description; 
    }
    
    public void setDescription(String description) 
    { 
        this.description = description; 
    }

   public TitleDescItem(String title, String description) 
   {
       this.title = title;
       this.description = description;
   }
   
   /**
    * Android rebuilds items from a parcel through this creator and the private constructor.
    */
   public static final Parcelable.Creator<TitleDescItem> CREATOR = new Parcelable.Creator<TitleDescItem>() 
   {
       public TitleDescItem createFromParcel(Parcel in) 
       {
           return new TitleDescItem(in);
       }

       public TitleDescItem[] newArray(int size) 
       {
           return new TitleDescItem[size];
       }
   };
   
   @Override
   public int describeContents() 
   {
       return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) 
   {
       // The write order must match the Parcel constructor, which reads the title, then the
       // description.
       out.writeString(title);
       out.writeString(description);
   }
 
   private TitleDescItem(Parcel in) 
   {
       title = in.readString();
       description = in.readString();
   }
}
