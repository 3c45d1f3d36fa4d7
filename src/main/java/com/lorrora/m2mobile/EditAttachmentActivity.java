/*
 * Edits one picture attachment, either an existing database row (when the "AttachmentSelected"
 * preference is true) or a new gallery picture whose id and path were left in preferences.
 * onResume loads these values once, checks that the picture file still exists, shows it in a
 * WebView, takes up any claim chosen on the claim screen, and rebuilds a two-row list of
 * description and claim. The user can edit the description, pick another gallery picture or link a
 * claim. Back writes an update for an existing row, the save buttons insert a new one, and the
 * delete actions remove the row or the gallery picture. SharedPreferences carry values between
 * this screen and the main, claim and new-attachment screens.
 */
package com.lorrora.m2mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class EditAttachmentActivity extends Activity
{

    /**
     * Request code that onActivityResult matches to recognise the gallery pick started by
     * onGalleryButton.
     */
    private final int REQ_CODE_PICK_IMAGE = 1;
    /**
     * Opened in onCreate and closed in onDestroy, so it is usable in every handler in between.
     */
    private M2Database mDatabase = null;

	private SharedPreferences mPreference;
    /**
     * Used only to clear the "ClaimSelected" flag once onResume has read it.
     */
    private SharedPreferences.Editor mPreferenceEditor;
    /**
     * MediaStore id of the current picture, with -1 when none is known; onActivityResult compares
     * against it and onDeleteAttImage builds the content URI to delete from it.
     */
    private long mGalleryId = -1;
    /**
     * Either a gallery content URI or a plain path parsed as a URI; every use goes through
     * getPathFromUri so both forms give a file path.
     */
    private Uri mCurrentImageUri;
    /**
     * Path the attachment had when loaded; updateAttachment gets it next to the current path, so a
     * row whose picture was replaced can still be matched.
     */
    private String mOldFilename = "";
    private String mDescription = "";
    private String mClaimType = "";
    private String mClaimDescription = "";
    /**
     * Claim id linked to the attachment; -1 means no claim.
     */
    private int mSelectedClaim = -1;

    /**
     * Set after a return from the claim screen, so onBackPressed reports the claim link as
     * changed.
     */
    private boolean mClaimSelected = false;
    /**
     * Blocks a second insert when a save button is tapped again before the activity finishes.
     */
    private boolean mAttachmentSaved = false;
    /**
     * onActivityResult runs before onResume, so the error is flagged here and shown by the next
     * onResume after the layout is rebuilt.
     */
    private boolean mShowPictureInUseError = false;
    /**
     * The attachment's values are loaded on the first resume only, so a return from the gallery
     * or the claim screen keeps what was picked and typed during this visit.
     */
    private boolean mValuesLoaded = false;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		mPreference = getSharedPreferences("M2Preferences", MODE_PRIVATE);
    	mPreferenceEditor = mPreference.edit();

        mDatabase = new M2Database(this);
    }
    
    @Override
    public void onDestroy()
    {
    	mDatabase.close();
        super.onDestroy();
    }
    
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    @Override
    public void onResume()
	{
		// Remembers whether this pass disabled the save buttons, so the end of onResume re-enables
		// only those.
		boolean saveButtonsDisabled = false;
		
		/* In large screen devices, let the sensor decide the orientation. */
        /* Smartphones always have portrait mode                           */
        if(getResources().getBoolean(R.bool.screen_large)) 
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else 
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    		
        }
		// The layout is inflated again on every resume, so all visibility and enabled states below
		// must be reapplied each time.
		setContentView(R.layout.activity_edit_attachment);
		
		if (mPreference.getBoolean("AttachmentSelected", false) == true)
		{
			if (mValuesLoaded == false)
			{
				/* Query the database for its information */
				mClaimType = mPreference.getString("AttachmentClaimType", "");
				mClaimDescription = mPreference.getString("AttachmentClaimDescr", "");
				// The index defaults to -1 when the preference is absent.
				M2Database.Attachment attachment = mDatabase.selectAttachment(mPreference.getInt("AttachmentIndex", -1));
				mOldFilename = attachment.filename;
				// The stored filename is a plain path, so the parsed URI has no scheme and
				// getPathFromUri returns it unchanged.
				mCurrentImageUri = Uri.parse(mOldFilename);
				mDescription = attachment.description;
				mSelectedClaim = attachment.claimId;
				mGalleryId = attachment.galleryId;
			}
			
			/* This attachment is reachable via the database, so deleting only the picture is not allowed. */
			ImageButton button = (ImageButton)findViewById(R.id.deleteAttImageButton);
			// INVISIBLE keeps the button's space in the layout, while the save buttons below use
			// GONE and free theirs.
			button.setVisibility(View.INVISIBLE);
			
			Button saveAndNewButton = (Button)findViewById(R.id.saveAndNewAttachButton);
			saveAndNewButton.setVisibility(View.GONE);
			Button saveButton = (Button)findViewById(R.id.saveAttachButton);
			saveButton.setVisibility(View.GONE);
		}
		else
		{
			/* Disable the save buttons while the picture is not saved in the database yet. */
			/* They are re-enabled after the picture has been loaded. */
			Button saveAndNewButton = (Button)findViewById(R.id.saveAndNewAttachButton);
			saveAndNewButton.setEnabled(false);
			Button saveButton = (Button)findViewById(R.id.saveAttachButton);
			saveButton.setEnabled(false);
			saveButtonsDisabled = true;
			
			if (mValuesLoaded == false)
			{
				/* The Gallery has provided us with a new picture. */
				mGalleryId = mPreference.getLong("ImageId", -1);

				mOldFilename = mPreference.getString("ImagePath", "");
				mCurrentImageUri = Uri.parse(mOldFilename);
			}
			
			/* The attachment is not in the database yet, so hide the delete button */
			Button deleteAttachButton = (Button)findViewById(R.id.deleteAttachButton);
			deleteAttachButton.setVisibility(View.GONE);
		}
		// Set after both branches, so later resumes keep the picture, description and claim chosen
		// during this visit.
		mValuesLoaded = true;
		
        /* Check if the picture is still available */
        File file = new File(getPathFromUri(mCurrentImageUri));
        if (file.exists() == false)
        {
        	// The row is deleted by the same resolved path, and the dialog leads back to
        	// MainActivity.
        	mDatabase.deleteAttachment(getPathFromUri(mCurrentImageUri));
		    Intent intent = new Intent(this, MainActivity.class);	
		    Common.showDialog(getString(R.string.PICTURE_MISSING_ERROR), this, true, intent);
        }
        else
        {
        	WebView view = (WebView)findViewById(R.id.attachImageView);
        	WebSettings webSettings = view.getSettings();
        	webSettings.setBuiltInZoomControls(true);
        	view.loadUrl("file://" + getPathFromUri(mCurrentImageUri));
        }
        
    	if (mPreference.getBoolean("ClaimSelected", false) == true)
		{
    		/* Returning from the claim screen */
    		mClaimSelected = true;
    		// The flag is cleared and committed at once, so a later resume does not read the same
    		// claim choice again.
    		mPreferenceEditor.putBoolean("ClaimSelected", false);
    		mPreferenceEditor.commit();
    		
    		/* Now check if the user has canceled the claim screen */
    		mSelectedClaim = mPreference.getInt("SelectedClaimId", -1);
    		// An id of -1, which is also the default when the key is missing, clears both claim
    		// texts; setDescriptionListView then shows its placeholders.
    		if (mSelectedClaim == -1)
    		{
    			mClaimType = "";
    			mClaimDescription = "";
    		}
    		else
    		{
    			mClaimType = mPreference.getString("SelectedClaimType", "");	
    			mClaimDescription = mPreference.getString("SelectedClaimDescription", "");	
    		}
		}
    	// Passes false because the freshly inflated ListView has no click listener yet.
    	setDescriptionListView(mDescription, mClaimType, mClaimDescription, false);
    	
    	if (mShowPictureInUseError == true)
    	{
    		/* Tell the user that the picture already exists in the database */
    		mShowPictureInUseError = false;
    		Common.showDialog(getString(R.string.PICTURE_IN_USE_ERROR), this, false, null);
    	}
    	// Re-enabled only after the file check and the list setup above have run.
    	if (saveButtonsDisabled == true)
		{
			Button saveAndNewButton = (Button)findViewById(R.id.saveAndNewAttachButton);
			saveAndNewButton.setEnabled(true);
			Button saveButton = (Button)findViewById(R.id.saveAttachButton);
			saveButton.setEnabled(true);
		}
    	
    	super.onResume();
    }
	
    @Override
    public void onBackPressed()
    {
    	if (mPreference.getBoolean("AttachmentSelected", false) == true)
		{
    		/* Attachment update: write the changes into the database */
			int userHash = mPreference.getInt("UserHash", 0);
			boolean claimLinkChanged = false;
			if (mClaimSelected == true)
			{
				claimLinkChanged = true;
			}
    		mDatabase.updateAttachment(mOldFilename, getPathFromUri(mCurrentImageUri), mDescription, mSelectedClaim, mGalleryId, userHash, claimLinkChanged);
    		Intent intent = new Intent(EditAttachmentActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
    	else
    	{
    		// The new attachment is not stored yet, so leaving asks for confirmation and discards
    		// it on YES.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.ASK_LEAVE_WITHOUT_SAVE)
    		       .setCancelable(true)
    		       .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
    		       {
    		           public void onClick(DialogInterface dialog, int id)
    		           {
    			    	    Intent intent = new Intent(EditAttachmentActivity.this, MainActivity.class);	
    			    	    EditAttachmentActivity.this.startActivity(intent);
    				        EditAttachmentActivity.this.finish();
    		           }
    		       })
    		       .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
    		       {
    		           public void onClick(DialogInterface dialog, int id)
    		           {
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}	
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{ 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode)
		{
			case REQ_CODE_PICK_IMAGE:
				if (resultCode == RESULT_OK)
				{
					Uri imageUri = imageReturnedIntent.getData();
					// Picking the same picture again changes nothing; with mGalleryId 42 and a
					// returned URI ending in /42 the block is skipped.
					if (mGalleryId != ContentUris.parseId(imageUri))
					{
						/* Use URI as filename. The image is rejected if it already */
						/* exists in the database. */
						M2Database.Attachment attachment = mDatabase.selectAttachment(getPathFromUri(imageUri));
						if (attachment == null)
						{
							/* Save URI and Id for processing when the database is written */
							mCurrentImageUri = imageUri;
							mGalleryId = ContentUris.parseId(mCurrentImageUri);
						}						
						else
						{
							mShowPictureInUseError = true;
						}
					}
				}
            default:
            	break;
		}
	}

	/**
	 * Builds a two-row list, description first and claim second; an empty argument keeps the
	 * current field value, and placeholders fill in when both are empty. Passing update as true
	 * refills the list without adding another click listener.
	 */
	private void setDescriptionListView(final String description, final String claimType, final String claimDescription, final boolean update)
	{
		ListView 	listView;
		listView = (ListView) findViewById(R.id.newAttachDescrView);
		ArrayList<TitleDescItem> titleDescList = new ArrayList<TitleDescItem>(); 

		/* The string may be empty when the ListView is filled the first time */
		if (description.equals(""))
		{
			String descr = mDescription;
			if (descr.equals(""))
			{
				// The placeholder is only displayed; mDescription stays empty, so saving does not
				// store the prompt text.
				descr = getString(R.string.INPUT_DESCRIPTION);
			}
    		titleDescList.add(new TitleDescItem(getString(R.string.ATTACHMENT_DESCRIPTION), descr));
		}
		else
		{
			mDescription = description;
			titleDescList.add(new TitleDescItem(getString(R.string.ATTACHMENT_DESCRIPTION), mDescription));
		}
		
		if (claimType.equals(""))
		{
			if (mClaimType.equals(""))
			{
				// Unlike the other placeholders, this one is stored in mClaimType and stays as the
				// claim row's title.
				mClaimType = getString(R.string.OPEN_ATTACHMENT);
			}
		}
		else
		{
			mClaimType = claimType;
		}
		
		if (claimDescription.equals(""))
		{
			String descr = mClaimDescription;
			if (descr.equals(""))
			{
				// Shown only; mClaimDescription stays empty.
				descr = getString(R.string.NOT_CONNECTED_TO_CLAIM);
			}
			titleDescList.add(new TitleDescItem(mClaimType, descr));
		}
		else
		{
			mClaimDescription = claimDescription;
			titleDescList.add(new TitleDescItem(mClaimType, mClaimDescription));
		}
	    LayoutInflater layoutInflater =	(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new adapter is set on each call, so the list always reflects the current fields.
	    listView.setAdapter(new TitleDescAdapter(this, titleDescList, layoutInflater));
	    
	    if (update == false)
	    {
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		    {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Row 0 is the description; any other row, which here is the claim row, opens
					// the claim screen.
					if (position == 0)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(EditAttachmentActivity.this);

						alert.setTitle(getString(R.string.ATTACHMENT_DESCRIPTION));

						final EditText input = new EditText(EditAttachmentActivity.this);
						input.setMaxLines(1);
						input.setSingleLine();
						// Prefilled with the current description, so OK without edits keeps it.
						input.setText(mDescription);
						alert.setView(input);

						alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int whichButton)
						    {
							    mDescription = input.getText().toString();
							    // Passes true because the listener set on the first fill is still
							    // attached.
							    setDescriptionListView(mDescription, mClaimType, mClaimDescription, true);
						    }
						});

						alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int whichButton)
						    {
						        // Cancel
						    }
						});

						alert.show();
					}
					else
					{
						/* Go to the claim screen */
						Intent intent = new Intent(getApplicationContext(), ChooseClaimActivity.class);
				        // Started without a result; the chosen claim comes back through
				        // preferences that onResume reads.
				        EditAttachmentActivity.this.startActivity(intent);
					}
				}
			});
	    }
	}

	/**
	 * Reachable only for new attachments, since onResume hides this button when editing a stored
	 * row. Without CAMERA permission the tap only requests it (request code 0); the delete runs
	 * only on a tap made while the permission is held.
	 */
	public void onDeleteAttImage(View unused)
	{
        /* Check the camera permission */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
        else
        {
            /* Delete just no longer required MediaStore picture and then start a new attachment. */
            Uri pictureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Appending the gallery id to the external images URI gives the MediaStore row of this
            // picture, and deleting that row removes the picture from the media store.
            pictureUri = ContentUris.withAppendedId(pictureUri, mGalleryId);
            getContentResolver().delete(pictureUri, null, null);
            Intent intent = new Intent(getApplicationContext(), NewAttachmentActivity.class);
            startActivity(intent);
            finish();
        }
	}
	
	public void onGalleryButton(View unused)
	{
		// ACTION_PICK on external images lets the user choose one picture; its content URI arrives
		// in onActivityResult.
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		/* Pass to Android to let it show the gallery */
		startActivityForResult(pickIntent, REQ_CODE_PICK_IMAGE);
	}
	
	/**
	 * After confirmation, deletes the row matched by the resolved path and returns to
	 * MainActivity.
	 */
	public void OnDeleteAttachButton(View unused)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ASK_DELETE)
		       .setCancelable(true)
		       .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
			    	    mDatabase.deleteAttachment(getPathFromUri(mCurrentImageUri));	    			    	        		    		
			    	    Intent intent = new Intent(EditAttachmentActivity.this, MainActivity.class);	
			    	    EditAttachmentActivity.this.startActivity(intent);
				        EditAttachmentActivity.this.finish();
		           }
		       })
		       .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The view is the tapped save button; both save buttons are disabled and the flag set before
	 * the insert, so repeated taps insert only once.
	 */
	public void OnSaveAttachButton(View view)
	{
		/* Insert the new attachment into the database and return to the overview */
		if(mAttachmentSaved == false)
		{
			mAttachmentSaved = true;
			view.setEnabled(false);
			Button saveAndNewButton = (Button)findViewById(R.id.saveAndNewAttachButton);
			saveAndNewButton.setEnabled(false);
			int userHash = mPreference.getInt("UserHash", 0);
			mDatabase.insertAttachment(getPathFromUri(mCurrentImageUri), mDescription, mSelectedClaim, mGalleryId, userHash);
			Intent intent = new Intent(this, MainActivity.class);	
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Same insert as OnSaveAttachButton, but it first needs CAMERA permission. mAttachmentSaved is
	 * set only once the permission is held, so a tap that only requested permission can be
	 * repeated.
	 */
	public void OnSaveAndNewAttachButton(View view)
	{
        if(mAttachmentSaved == false)
        {
            /* Check the camera permission */
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            }
            else
            {
                /* Insert the new attachment into the database, and jump to new attachment activity */
                mAttachmentSaved = true;
                view.setEnabled(false);
                Button saveButton = (Button) findViewById(R.id.saveAttachButton);
                saveButton.setEnabled(false);
                int userHash = mPreference.getInt("UserHash", 0);
                mDatabase.insertAttachment(getPathFromUri(mCurrentImageUri), mDescription, mSelectedClaim, mGalleryId, userHash);
                Intent intent = new Intent(getApplicationContext(), NewAttachmentActivity.class);
                startActivity(intent);
                finish();
            }
        }
	}
	
	/**
	 * Resolves a URI to a file path by querying the media store DATA column. managedQuery leaves
	 * the cursor's lifetime to the activity.
	 */
	private String getPathFromUri(Uri uri)
	{
	      String [] proj={MediaStore.Images.Media.DATA};
	      Cursor cursor = managedQuery( uri,         proj, 
	                                    null,     null,                      null);

	     String imagePath = null;
	     // moveToFirst is false when the query matched no row, which sends the lookup to the path
	     // fallback.
	     if (cursor != null && cursor.moveToFirst())
	     {
	         int column_index = cursor
	         .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	         imagePath = cursor.getString(column_index);	    	    
	     }
	     else
	     {
	    	 // With no cursor or no row, the URI's path part is used as is, so a plain file path
	    	 // parsed as a URI comes back unchanged, and a picture gone from the media store gives
	    	 // a path that does not exist.
	    	 imagePath = uri.getPath();
	     }
	     return imagePath;
    }
}
