/*
 * Binds TitleDescItem entries to list rows, each row showing a title and a description text. Rows
 * are recycled: a holder kept in the view's tag caches the two text views, so getView doesn't look
 * them up again. Flags set on the adapter before display hide the more arrow or show a delete
 * button on every row, and the button carries the row position as its tag.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class TitleDescAdapter extends ArrayAdapter<TitleDescItem> 
{
    /**
     * Bit flags paired with string names for each kind of list content. The numbers are distinct
     * powers of two, so several can be combined in one int.
     */
    public class DataSet 
    {
    	static final int eNone = 0;
    	static final int eTravelClaims = 1;
    	static final int eMessagesSummary = 2;
    	static final int eMessagesAll = 4;
    	static final int eTravelClaimsSummary = 8;
    	static final int eTravelClaimsAll = 16;
    	static final int eExternalEventsSummary = 32;
    	static final int eExternalEventsAll = 64;
    	static final int eDeputiesSummary = 128;
    	static final int eDeputiesAll = 256;
        static final int eMessagesWithUpdateAllRead = 512;
    	static final String none = "None";
        static final String travelClaims = "TravelClaims";
        static final String messagesSummary = "MessagesSummary";
        static final String messagesAll = "MessagesAll";
        static final String travelClaimsSummary = "TravelClaimsSummary";
        static final String travelClaimsAll = "TravelClaimsAll";
        static final String externalEventsSummary = "ExternalEventsSummary";
        static final String externalEventsAll = "ExternalEventsAll";
        static final String deputiesSummary = "DeputiesSummary";
        static final String deputiesAll = "DeputiesAll";
        static final String messagesWithUpdateAllRead = "MessagesWithUpdateAllRead";
    }

    private TitleDescHolder titleDescHolder;
    private LayoutInflater layoutInflater;
    private ArrayList<TitleDescItem> items;
    
    /**
     * Display flags can only be switched on; once set, they apply to every row drawn afterwards.
     */
    private Boolean showMoreImageInvisible = false;
    private Boolean deleteButtonVisible = false;    
    private String deleteButtonText = "";
    
    public TitleDescAdapter(Context context, ArrayList<TitleDescItem> items, LayoutInflater layoutInflater) 
    {
        super(context, R.layout.title_desc_list_item, items);
        this.layoutInflater = layoutInflater;
        this.items = items;
    }

    public void setShowMoreImageInvisible() 
    { 
        showMoreImageInvisible = true; 
    }
    
    public void setNotLoggedMode() { }

    public void setDeleteButtonVisible() 
    {
    	deleteButtonVisible = true;
    }
    
    public void setDeleteButtonText(String text)
    {
    	deleteButtonText = text;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View getView(int pos, View view, ViewGroup parent) 
    {
        View v = view;
        
        // A new row is inflated with no parent and its holder stored as its tag; a recycled row
        // reuses the holder it already has.
        if (v == null) 
        {
            v = layoutInflater.inflate(R.layout.title_desc_list_item, null);            
            titleDescHolder = new TitleDescHolder();
            titleDescHolder.title = (TextView) v.findViewById(R.id.itemTitleText);
            titleDescHolder.description = (TextView) v.findViewById(R.id.itemDescrText);
            v.setTag(titleDescHolder);
        }
        
        else 
        {
        	titleDescHolder = (TitleDescHolder) v.getTag();
        }
        
        TitleDescItem titleDescItem = items.get(pos);
        
        // For a null item the texts are left as they are, and the 0s below clear both drawables.
        if (titleDescItem != null) 
        {
        	titleDescHolder.title.setText(titleDescItem.getTitle());
        	titleDescHolder.description.setText(titleDescItem.getDescription());
        }
        
        // Made invisible rather than gone, so the row keeps the arrow's space.
        if (showMoreImageInvisible) 
        {
            ImageView moreImage = (ImageView) v.findViewById(R.id.moreImage);
            moreImage.setVisibility(View.INVISIBLE);
        }

        final int drawableLeft = titleDescItem != null ? titleDescItem.getDrawableLeft() : 0;
        final int drawableRight = titleDescItem != null ? titleDescItem.getDrawableRight() : 0;
        
        // Drawables are set on every row, 0 clearing one, so a recycled row never keeps the
        // drawables of the item it showed before.
        titleDescHolder.title.setCompoundDrawablesWithIntrinsicBounds(
    		drawableLeft,
    		0,
    		drawableRight,
    		0
    	);
        
        if(deleteButtonVisible)
        {
        	Button deleteButton = (Button) v.findViewById(R.id.deleteButton);
        	deleteButton.setVisibility(View.VISIBLE);
        	deleteButton.setText(deleteButtonText);
        	// The row position in the tag lets a click listener tell which row the button belongs
        	// to.
        	deleteButton.setTag(pos);
        }

        return v;
    }

    /**
     * Cached views of one row, kept in that row's tag.
     */
    private class TitleDescHolder 
    {
    	TextView title;
    	TextView description;
    }
}
