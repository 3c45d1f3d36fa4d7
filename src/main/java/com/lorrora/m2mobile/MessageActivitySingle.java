/*
 * Shows the title and full text of one MessageItem, received as the Parcelable extra "Message"
 * that MessageActivity puts in its intent.
 */
package com.lorrora.m2mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MessageActivitySingle extends Activity
 {
		
	
	private MessageItem mMessage;
	

	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
  
    @Override
    public void onResume()
	{
    	// The layout is set and filled on each resume; without extras the text views keep the
    	// layout's own values.
    	setContentView(R.layout.messagesingle);
		super.onResume();
		
		Bundle b = getIntent().getExtras();
        if (b != null) 
        {
        	mMessage = b.getParcelable("Message");
        	
        	TextView title = (TextView) findViewById(R.id.titleText);
        	title.setText(mMessage.getTitle());
        	
        	TextView descr = (TextView) findViewById(R.id.descrText);
        	descr.setText(mMessage.getDescription());
        }
        
    }

	
}
