/*
 * Shows one stored travel with its route on a map, a running traveling-time clock, the distance,
 * the GPS signal state and an editable description, and lets the user start or pause tracking,
 * close the travel or delete it. onResume loads the travel whose id is stored in the preferences,
 * then starts and binds the tracker service through BindNewService. The service's replies arrive
 * in that method's Handler, which updates the travel fields, redraws the route with updateMap and
 * can rebuild the screen with setMainView. Requests to start or stop location updates go back
 * through the Messenger that mServiceConnection stores once binding succeeds. A CountDownRunner
 * thread started by setMainView calls updateView five times a second, and updateView reads the
 * timing and signal fields that the handler and the buttons write.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each screen action that leaves for MainActivity first commits ReturnFromTravelActivity to the
 * shared preferences and stops the tracker service.
 */
public class TravelActivity extends Activity {
    private SharedPreferences mPreference;
    private SharedPreferences.Editor mPreferenceEditor;
    
    /**
     * If the newest location is older than this, updateView shows the red no-signal text even
     * while tracking.
     */
    private final long NOT_MOVING_TIME_THRESHOLD = 5000; // mS (milliseconds)
    /**
     * Created once by setMainView when a travel is present and interrupted in onDestroy, which
     * ends its loop.
     */
    private Thread mCountDownRunner = null;
    /**
     * Null until onServiceConnected runs, and RequestLocationUpdates refuses to start tracking
     * while it is null.
     */
    private Messenger mTrackerMessenger = null;
    /**
     * Tells onDestroy whether a binding has to be released. BindNewService sets it and
     * StopTrackerService clears it.
     */
    private boolean mServiceRunning = false;
    private GoogleMap mGoogleMap = null;
    /**
     * Used for the first camera move and for every full redraw in updateMap, and it lies inside
     * the 5 to 16 zoom limits set in onMapReady.
     */
    private final float initialZoom = 15;   // level of zoom Google Maps
    /**
     * True while the driving toggle is on, whether the user set it or the service reported that
     * locations were already being requested. updateView uses it to choose between counting and
     * pausing the clock.
     */
    private boolean mTracking = false;
    /**
     * True once the tracker service has been asked for location updates. It also decides whether
     * map panning is allowed.
     */
    private boolean mGpsOn = false;
    /**
     * Wall-clock time in ms at which the current tracking run began. -1 means the clock is not
     * counting.
     */
    private long mStartTime = -1;
    /**
     * Traveling time in seconds from earlier runs, which updateView adds to the running part.
     */
    private long mCurrentTravelTime = 0;
    /**
     * Last accuracy reported by the service. It is compared with 50 to pick the green or yellow
     * signal text.
     */
    private float mGpsAccuracy = -1;
    /**
     * Time in ms of the service's last location, checked against NOT_MOVING_TIME_THRESHOLD.
     */
    private long mLastLocationReceived = 0;
    private M2Database mDatabase = null;
    private M2Database.Travel mTravel = null;
    /**
     * False only for a closed travel. The eGetTravelId reply then stops the service instead of
     * reloading the travel.
     */
    private boolean mServiceNeeded = true;
    /**
     * Set by onResume and cleared by the first eGetTravelId reply, so that reply rebuilds the main
     * view once with the service's state.
     */
    private boolean mMainViewUpdateNeeded = false;

    /**
     * Called from the CountDownRunner thread. The work is posted to the UI thread because views
     * may only be touched there.
     */
    public void updateView() {
        runOnUiThread(new Runnable() {
            @SuppressLint("SimpleDateFormat")
            public void run() {
                // Any exception inside a tick is swallowed, so that tick leaves the views as they
                // were and the next tick tries again.
                try {
                    Date curDate = new Date();
                    // The signal text has four states: black when not tracking, red when no
                    // location came within the threshold, otherwise green or yellow by accuracy.
                    if(!mTracking) {
                        ((TextView)findViewById(R.id.gpsAccuracyText)).setText(Html.fromHtml("<font color='black'>" + getString(R.string.NULL_GPS_SIGNAL) + "</font>"));
                    }
                    else {
                        // Example: last location at 10000 ms and now at 15500 ms gives 5500, which
                        // exceeds 5000, so the red text is shown.
                        if(curDate.getTime() - mLastLocationReceived > NOT_MOVING_TIME_THRESHOLD) {
                            ((TextView)findViewById(R.id.gpsAccuracyText)).setText(Html.fromHtml("<font color='red'>" + getString(R.string.NO_GPS_SIGNAL) + "</font>"));
                        }
                        else {
                            // An accuracy of 49.9 shows green, while 50 or more shows yellow.
                            if(mGpsAccuracy < 50.0F) {
                                ((TextView)findViewById(R.id.gpsAccuracyText)).setText(Html.fromHtml("<font color='green'>" + getString(R.string.GOOD_GPS_SIGNAL) + "</font>"));
                            }
                            else {
                                ((TextView)findViewById(R.id.gpsAccuracyText)).setText(Html.fromHtml("<font color='yellow'>" + getString(R.string.BAD_GPS_SIGNAL) + "</font>"));
                            }
                        }
                    }

                    long secondsSinceStart = 0;
                    int hours = 0;
                    int minutes = 0;

                    // The kk pattern writes the hour of the day as 1 to 24, so midnight is shown
                    // as 24.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss");
                    // An open travel shows a running clock and the distance, which is kept in
                    // metres and shown in km (2500 becomes 2.5). Any other status shows when the
                    // travel was closed: its end time if it has entries, otherwise its start time.
                    if(mTravel.mStatus == M2Database.Travel.eStatusOpen) {
                        ((TextView) findViewById(R.id.timeOrClosedTitleText)).setText(getString(R.string.CLOCK));
                        ((TextView) findViewById(R.id.timeOrClosedTimeText)).setText(formatter.format(curDate));
                        ((TextView)findViewById(R.id.travelDistanceText)).setText(String.format(getString(R.string.TRAVEL_DISTANCE_KM), mTravel.mDistance / 1000));
                    }
                    else {
                        Date closedDate;
                        if(mTravel.mTravelEntriesIndex > 0) {
                            closedDate = new Date(mTravel.mEndTime);
                        }
                        else {
                            closedDate = new Date(mTravel.mStartTime);
                        }
                        ((TextView) findViewById(R.id.timeOrClosedTitleText)).setText(getString(R.string.CLOSED));
                        ((TextView) findViewById(R.id.timeOrClosedTimeText)).setText(formatter.format(closedDate));
                    }

                    // The running part is counted only while a run is active. Otherwise
                    // secondsSinceStart stays 0.
                    if(mStartTime > -1) {
                        // Add current travel time to previous travel time
                        secondsSinceStart = ((curDate.getTime() - mStartTime) / 1000) + mCurrentTravelTime;
                    }

                    // Example: a run started 90 s ago plus 3600 stored seconds gives 3690 s, which
                    // is 1 h 1 min 30 s.
                    int seconds = (int)(secondsSinceStart % 60);
                    // On the first tick after tracking starts, only the start time is recorded.
                    // The displayed time is left unchanged until the next tick.
                    if(mTracking && mStartTime == -1) {
                        mStartTime = curDate.getTime();
                    }
                    else if(mTracking) {
                        // Hours are not wrapped at 24, so a 26-hour total shows as 26.
                        minutes = (int) ((secondsSinceStart / 60) % 60);
                        hours = (int) ((secondsSinceStart / 60) / 60);
                        ((TextView) findViewById(R.id.travelingTimeText)).setText(String.format(getString(R.string.TRAVELING_TIME), hours, minutes, seconds));
                    }
                    else if(!mTracking && mStartTime > 0) {
                        // Set this as current travel time for the time when paused
                        mCurrentTravelTime = secondsSinceStart;

                        minutes = (int) ((secondsSinceStart / 60) % 60);
                        hours = (int) ((secondsSinceStart / 60) / 60);
                        ((TextView) findViewById(R.id.travelingTimeText)).setText(String.format(getString(R.string.TRAVELING_TIME), hours, minutes, seconds));
                        mStartTime = -1;    // Stop updating timer class
                    }
                }
                catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    /**
     * Sets up preferences, the layout, the asynchronous map and the database. Loading the travel
     * and contacting the service are left to onResume, which runs after this.
     */
    @SuppressLint({"NewApi", "CommitPrefEdits"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The same M2Preferences file holds SelectedTravel, read in onResume, and
        // ReturnFromTravelActivity, written before going back to MainActivity.
        mPreference = getSharedPreferences("M2Preferences", MODE_PRIVATE);
        mPreferenceEditor = mPreference.edit();

		// A layout inflation failure is swallowed here, and the following findViewById calls then
		// fail.
		try {
			setContentView(R.layout.activity_travel);
        }
        catch(Exception e) {
        }

        MapFragment mapFragment = (MapFragment) this.getFragmentManager().findFragmentById(R.id.mapFragment);
        // The map arrives later through this callback. Until then mGoogleMap is null, and
        // updateMap and the gesture changes skip it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                // A fixed starting point, kept until updateMap moves the camera to the route.
                LatLng initialTarget = new LatLng(60.1698557, 24.9383791);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(initialTarget).zoom(initialZoom).build();
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // The zoom limits are 5 to 16, and initialZoom 15 lies within them.
                mGoogleMap.setMaxZoomPreference(16);
                mGoogleMap.setMinZoomPreference(5);
                UiSettings settings = mGoogleMap.getUiSettings();
                // Panning stays off when tracking started before the map was ready.
                settings.setScrollGesturesEnabled(!mGpsOn);
                settings.setZoomGesturesEnabled(true);
                settings.setZoomControlsEnabled(true);
                // Draws the whole stored route in case onResume loaded the travel before the map
                // was ready.
                updateMap(0);
            }
        });

        // Open database connection
        mDatabase = new M2Database(this);

        ((TextView)findViewById(R.id.gpsAccuracyText)).setText(Html.fromHtml("<font color='black'>" + getString(R.string.NULL_GPS_SIGNAL) + "</font>"));
    }

    /**
     * Runs on every return to the screen. It reloads the travel, refreshes the views, and then
     * connects to the tracker service or checks a closed travel's entries.
     */
    @Override
    public void onResume() {
        if(getResources().getBoolean(R.bool.screen_large)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);       // Use sensor on large screen
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);     // Force portrait on small screen
        }

        // Get selected travel
        long curTravelId = mPreference.getLong("SelectedTravel", -1);
        // -1 is the default when nothing is selected. In that case any mTravel from an earlier
        // resume is kept.
        if(curTravelId > -1) {
            mTravel = mDatabase.selectTravel(curTravelId);
            if (mTravel != null) {
                // Redraws the route from the first entry. This does nothing while the map is still
                // loading.
                updateMap(0);
            }
        }
        // A closed travel needs no tracker service. With no travel selected, the service is still
        // started.
        mServiceNeeded = mTravel == null || mTravel.mStatus != M2Database.Travel.eStatusClosed;

        // Shows the stored values first. Once the service reports, eGetTravelId calls setMainView again
        // with the service's location state if mMainViewUpdateNeeded is set.
        setMainView(false);
        // The running state is detected by matching the service class name among the running
        // services, not taken from memory.
        mServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (M2TrackerService.class.getName().equals(service.service.getClassName())) {
                    mServiceRunning = true;
                    break;
                }
            }
        }
        // A running service is always bound. If the travel is closed, the service's status message
        // makes the handler stop it (eGetTravelId).
        if(mServiceRunning) {
            if(mServiceNeeded) {
                // This is caseback from background
                // Update all Views based on service results
                mMainViewUpdateNeeded = true;
            }
            // A running service is bound even for a closed travel, so the handler can receive its
            // status reply and stop it.
            BindNewService(curTravelId);
        }
        else {
            if(mServiceNeeded) {
                mMainViewUpdateNeeded = true;
                BindNewService(curTravelId);
            }
            else {
                // Without a service no eGetTravelId reply will come, so the closed travel's
                // entries are checked here.
                VerifyTravelEntries();
            }
        }
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // No travel, or a closed one, has nothing to keep tracking, so the screen goes straight
        // back.
        if(mTravel == null || mTravel.mStatus == M2Database.Travel.eStatusClosed) {
            mPreferenceEditor.putBoolean("ReturnFromTravelActivity", true);
            // commit() writes synchronously, so the flag is stored before MainActivity starts.
            mPreferenceEditor.commit();

            StopTrackerService();   // Stop also Offline Tracking service
            Intent myIntent = new Intent(TravelActivity.this, MainActivity.class);
            startActivity(myIntent);
            this.finish();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.LEAVE_TRAVEL_OPEN)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ANSWER_CLOSE_TRAVEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stopping the service comes before CloseTravel, which then saves the
                            // closed status and end time.
                            StopTrackerService();   // Stop also Offline Tracking service
                            CloseTravel();
                            mPreferenceEditor.putBoolean("ReturnFromTravelActivity", true);
                            mPreferenceEditor.commit();
                            Intent myIntent = new Intent(TravelActivity.this, MainActivity.class);
                            startActivity(myIntent);
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.ANSWER_LEAVE_OPEN, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the service is stopped. The travel keeps its open status in the
                            // database.
                            StopTrackerService();   // Stop also Offline Tracking service
                            mPreferenceEditor.putBoolean("ReturnFromTravelActivity", true);
                            mPreferenceEditor.commit();
                            Intent myIntent = new Intent(TravelActivity.this, MainActivity.class);
                            startActivity(myIntent);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Releases the binding, stops the clock thread and then closes the database. The thread is
     * stopped first so no later tick touches a closed activity.
     */
    protected void onDestroy() {
        if(mServiceRunning) {
            unbindService(mServiceConnection);
        }
        if(mCountDownRunner != null) {
            mCountDownRunner.interrupt();
            mCountDownRunner = null;
        }
        mDatabase.close();
        super.onDestroy();
    }

	/**
	 * StartGps can refuse, for example when the location permission is still being asked for, GPS
	 * is off or the service is not connected yet. The toggle is then unchecked again.
	 */
	public void onDrivingButton(View view) {
        if(((ToggleButton) view).isChecked()) {
        	// Start GPS traffic and map update
        	if(StartGps()) {
            	mTracking = true;
        	}
        	else {
        		((ToggleButton) view).setChecked(false);
        	}
        }
        else {
        	// Stop map and GPS traffic
        	StopGps();
            // updateView sees this change on its next tick and freezes the traveling time.
            mTracking = false;
        }
    }
  
    public void OnCloseTravelButton(View view) {
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ASK_CLOSE_TRAVEL)
		.setCancelable(true)
		.setPositiveButton(R.string.ANSWER_CLOSE_TRAVEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        // Close Travel
		   		StopTrackerService();   // Stop also Offline Tracking service
		    	// After this the activity finishes, so the disabled buttons set by CloseTravel are
		    	// not seen again.
		    	CloseTravel();

                // Write start activity (back to Main)
                mPreferenceEditor.putBoolean("ReturnFromTravelActivity", true);
                mPreferenceEditor.commit();

                Intent myIntent = new Intent(TravelActivity.this, MainActivity.class);
		    	startActivity(myIntent);
		    	finish();
			}
		})
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// just cancel dialog
				dialog.cancel();
			}
		});
   		AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the travel and all its entries after confirmation, then returns to MainActivity.
     */
    public void OnDeleteTravelButton(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ASK_DELETE)
                .setCancelable(true)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close Travel
                        StopTrackerService();   // Stop also Offline Tracking service
                        // This needs a loaded travel, because mTravel.mId is read without a null
                        // check.
                        mDatabase.deleteTravelAndEntries(mTravel.mId);

                        // Write start activity (back to Main)
                        mPreferenceEditor.putBoolean("ReturnFromTravelActivity", true);
                        mPreferenceEditor.commit();

                        Intent myIntent = new Intent(TravelActivity.this, MainActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // just cancel dialog
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills the static parts of the screen from mTravel: start time, stored traveling time,
     * distance, description and closed state. The gps argument is true when the service reported
     * that locations are already being requested.
     */
    @SuppressLint("SimpleDateFormat")
    private void setMainView(boolean gps) {
    	// Only one clock thread is ever started for this activity, however often this is called.
    	if(mTravel != null && mCountDownRunner == null) {
	    	// Timer start
		    mCountDownRunner = new Thread(new CountDownRunner());
		    mCountDownRunner.start();       		
    	}
        Date curDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss");
        // Without a stored start time the current time is shown as the start.
        String travelStart = formatter.format(curDate);
        if (mTravel != null && mTravel.mStartTime > 0) {
            Date date = new Date(mTravel.mStartTime);
            travelStart = formatter.format(date);
        }

        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        float travelDistance = 0;

        if(mTravel != null) {
        	travelDistance = mTravel.mDistance;
            // Stored time is in ms. Example: 7265000 ms becomes 7265 s, which is 2 h 1 min 5 s.
            mCurrentTravelTime = mTravel.mTravelTime / 1000;
        }
        if(mCurrentTravelTime > 0) {
            seconds = (int) (mCurrentTravelTime % 60);
            minutes = (int) ((mCurrentTravelTime / 60) % 60);
            hours = (int) ((mCurrentTravelTime / 60) / 60);
        }

        // A closed travel cannot be tracked or closed again, so both buttons are disabled.
        if (mTravel != null && mTravel.mStatus == M2Database.Travel.eStatusClosed) {
    		setTitle(getString(R.string.CLOSED_TRAVEL));
            ((TextView) findViewById(R.id.timeOrClosedTitleText)).setText(getString(R.string.CLOSED));
    		findViewById(R.id.drivingButton).setEnabled(false);
    		findViewById(R.id.closeTravelButton).setEnabled(false);
            if(mTravel.mTravelEntriesIndex > 0) {
                Date closedDate = new Date(mTravel.mEndTime);
                ((TextView) findViewById(R.id.timeOrClosedTimeText)).setText(formatter.format(closedDate));
            }
            else {
                ((TextView) findViewById(R.id.timeOrClosedTimeText)).setText(travelStart);
            }
    	}
        else {
            // A false value leaves the toggle and flags as they are. It never switches tracking
            // off.
            if(gps) {
                ((ToggleButton)findViewById(R.id.drivingButton)).setChecked(true);
                mTracking = true;
                mGpsOn = true;
            }
        }
        if (mTravel == null) {
            setDescriptionListView("", false);
        }
        else {
            setDescriptionListView(mTravel.mDescription, false);
        }
        ((TextView)findViewById(R.id.startTimeText)).setText(travelStart);
        ((TextView)findViewById(R.id.travelingTimeText)).setText(String.format(getString(R.string.TRAVELING_TIME), hours, minutes, seconds));
        ((TextView)findViewById(R.id.travelDistanceText)).setText(String.format(getString(R.string.TRAVEL_DISTANCE_KM), travelDistance / 1000));
    }
   	   
    /**
     * Rebuilds the one-row description list. The update flag is true when the row is only being
     * refreshed, so the click listener attached on the first call is kept.
     */
    private void setDescriptionListView(final String description, boolean update) {
		final ListView listView = (ListView) findViewById(R.id.travelDescriptionView);
		// Prepare a list of titles and their descriptions.
		ArrayList<TitleDescItem> titleDescList = new ArrayList<>();
	    // An empty description shows the input prompt in place of the text.
	    if(description.length() == 0) {
	        titleDescList.add(new TitleDescItem(getString(R.string.DESCRIPTION), getString(R.string.INPUT_DESCRIPTION)));
	    }
	    else {
	        titleDescList.add(new TitleDescItem(getString(R.string.DESCRIPTION), description));
	    }

	    // Create an object for LayoutInflator
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Creating the Adapter
	    TitleDescAdapter adapter = new TitleDescAdapter(this, titleDescList, inflater);
	    
	    // Set adapter to ListView
	    listView.setAdapter(adapter);
	    
	    // Skip this part when updating view
	    if(update == false) {
		    // Attach a listener to ListView items
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            // according to the position
		            if (position == 0) {
		        		AlertDialog.Builder alert = new AlertDialog.Builder(TravelActivity.this);	
		
		        		alert.setTitle(getString(R.string.TRAVEL_DESCRIPTION));
		
		        		// Set an EditText view to get user input
		        		final EditText input = new EditText(TravelActivity.this);
		        		input.setMaxLines(1);
		        		input.setSingleLine();
		        		if(mTravel != null) {
                            input.setText(mTravel.mDescription);
		        		}
		        		alert.setView(input);
		
		        		alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int whichButton) {
		        				// Update description to List
		        				if(mTravel != null) {
                                    // The in-memory travel is changed first, so the list and the
                                    // database both get the new text.
                                    mTravel.mDescription = input.getText().toString();
		        					setDescriptionListView(mTravel.mDescription, true);
		            				// Update description to DB.
	                                mDatabase.updateTravel(mTravel.mId, mTravel.mDescription, M2Database.Travel.eStatusNoUpdate, -1, -1, -1, -1);
		        				}
		        			}
		        		});
		
		        		alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int whichButton) {
		        				// Canceled.
		        			}
		        		});
		
		        		alert.show();  
		            }
		            else {
		    	        Intent myIntent = new Intent(TravelActivity.this.getApplicationContext(), ChooseClaimActivity.class);
		    	        TravelActivity.this.startActivity(myIntent);
		            }
		        }
		    });
	    }
    }
   
    // Messenger from Tracker
    @SuppressLint("HandlerLeak")
    private void BindNewService(long travelId) {
	    // Handles the service's replies on the thread that creates it, which is the main thread
	    // when onResume calls this. msg.arg1 selects the reply type.
	    Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // peekData returns null when the message carries no bundle, so each case checks it
	            // before reading.
	            Bundle data = msg.peekData();
                switch (msg.arg1) {
                    case M2TrackerService.eLocationUpdate:
                    {
                        if(data != null) {
                            mGpsAccuracy = data.getFloat(M2TrackerService.GPS_ACCURACY);
                            mLastLocationReceived = data.getLong(M2TrackerService.LOCATION_RECEIVE_TIME);

                            // Only a changed location redraws the route, starting from the entry
                            // index the service reports.
                            if (data.getBoolean(M2TrackerService.LOCATION_CHANGED)) {
                                // Update route to map
                                updateMap(data.getLong(M2TrackerService.TRAVEL_ENTRY_INDEX));
                            }

                            // Keeps the in-memory travel current, so updateView and a later
                            // setMainView show the service's time and distance.
                            if (mTravel != null) {
                                mTravel.mTravelTime = data.getLong(M2TrackerService.TRAVEL_TIME);
                                mTravel.mDistance = data.getFloat(M2TrackerService.TRAVEL_DISTANCE);
                            }
                        }
                        break;
                    }
                    // Service status. When the travel needs no tracking, the service is stopped
                    // here. Otherwise, with arg2 eOperationOk, the travel the service reports is
                    // reloaded from the database and the whole route is redrawn.
                    case M2TrackerService.eGetTravelId:
                    {
                        // A closed travel needs no tracking, so the reply is used only to stop the
                        // service.
                        if(mServiceNeeded == false) {
                            StopTrackerService();
                            // The closed travel's entries are checked as when no service ran.
                            VerifyTravelEntries();
                            break;
                        }
                        if(msg.arg2 == M2TrackerService.eOperationOk) {
                            if (data != null) {
                                // -1 is the fallback when the reply has no travel id. selectTravel
                                // may then return null, which skips the redraw.
                                long travelId = data.getLong(M2TrackerService.TRAVEL_ID, -1);
                                mTravel = mDatabase.selectTravel(travelId); // Get travel
                                if (mTravel != null) {
                                    // Reloading from the database replaces the in-memory travel,
                                    // and the whole route is redrawn from entry 0.
                                    VerifyTravelEntries();
                                    updateMap(0);
                                }
                                if(mMainViewUpdateNeeded) {
                                    mMainViewUpdateNeeded = false;
                                    // LOCATION_REQUESTED tells whether the service is already
                                    // tracking, so the toggle and flags match it after a return
                                    // from the background.
                                    setMainView(data.getBoolean(M2TrackerService.LOCATION_REQUESTED, false));
                                }
                            }
                        }
                        break;
                    }
                }
	        }
	    };
	    // Start the tracker service with a messenger for its replies and bind to it.
	    Intent intent = new Intent(this, M2TrackerService.class);
	    // The service replies through this Messenger, which wraps the handler above. Each call
	    // creates a new handler and messenger.
	    Messenger messenger = new Messenger(handler);
	    intent.putExtra("MESSENGER", messenger);
	    intent.putExtra(M2TrackerService.TRAVEL_ID, travelId);
        // From Android O on, a started background service has to be started as a foreground
        // service.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
        else {
            startService(intent);
        }
	    // Set before binding, so onDestroy releases the binding even if the connection has not
	    // completed.
	    mServiceRunning = true;
	    // BIND_AUTO_CREATE keeps the service alive while this binding lasts.
	    bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Supplies the Messenger used to send location requests to the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // saving the Messenger in the onServiceConnected() callback, which is executed when binding is successful.
            mTrackerMessenger = new Messenger(service);
        }

		// Called when the service's process goes away. The null value makes RequestLocationUpdates
		// return false.
		public void onServiceDisconnected(ComponentName className) {
			mTrackerMessenger = null;
		}
    };

    /**
     * Returns whether location updates are on after the call. It is false while permission is
     * asked for, when the GPS provider is off, or when the request could not be sent.
     */
    private boolean StartGps() {
        if(mGpsOn) {
            return(true);
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The permission request is asynchronous, so this call still returns false and the user
        // has to press the toggle again after granting it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Below method will invoke the Location Permission Alert Dialog.
            ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},0);
        }
        else if(manager == null || !manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
            ((ToggleButton) findViewById(R.id.drivingButton)).setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ASK_TO_ACTIVATE_GPS_SETTINGS)
                    .setCancelable(true)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                TravelActivity.this.startActivity(intent);
                            }
                            catch(ActivityNotFoundException ex) {
                                // Some devices have no activity for that settings action, so a
                                // manual instruction is shown instead.
                                Common.showDialog(getString(R.string.ASK_TO_ACTIVATE_GPS_MANUALLY), TravelActivity.this, false, null);
                            }
                        }
                    })
                    .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
    		if(RequestLocationUpdates()) {
    			mGpsOn = true;
    			// Panning is turned off while tracking, because each location update moves the
    			// camera to the newest point. StopGps turns it back on. A map that is not ready
    			// yet is set up so when it arrives.
    			if (mGoogleMap != null) {
    				UiSettings settings = mGoogleMap.getUiSettings();
                    settings.setScrollGesturesEnabled(false);
    			}
			}
        }
        return(mGpsOn);
    }
    /**
     * This does nothing when updates are already off, so it is safe to call from CloseTravel and
     * the toggle.
     */
    private void StopGps() {
        if(mGpsOn) {
        	RemoveLocationUpdates();
            mGpsOn = false;
            if (mGoogleMap != null) {
                mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
            }
        }
    }

    /**
     * Closing is final for this screen: tracking stops, the driving and close buttons are
     * disabled, and the closed status is saved with the end time.
     */
    private void CloseTravel() {
        ToggleButton button = (ToggleButton) findViewById(R.id.drivingButton);
    	// A running track is stopped first, so the service stops recording before the closed
    	// status is saved.
    	if(mTracking) {
            button.setChecked(false);
            StopGps();
            mTracking = false;
    	}
    	button.setEnabled(false);
    	findViewById(R.id.closeTravelButton).setEnabled(false);
        setTitle(getString(R.string.CLOSED_TRAVEL));
        if (mTravel != null) {
            mTravel.mStatus = M2Database.Travel.eStatusClosed;
            // The end time is stored in ms, the same unit as mStartTime, and updateView shows it
            // for closed travels with entries.
            mTravel.mEndTime = (new Date()).getTime();  // mS
            mDatabase.updateTravel(mTravel.mId, null, M2Database.Travel.eStatusClosed, -1, mTravel.mEndTime, -1, -1);
        }
    }

    /**
     * Returns false when the service is not connected or the send fails. StartGps then leaves
     * mGpsOn false.
     */
    private boolean RequestLocationUpdates() {
        boolean success = true;
        // Create a Message
        Message msg = Message.obtain();
        // eRequestLocationUpdates asks the tracker service to start location updates;
        // eRemoveLocationUpdates (RemoveLocationUpdates) asks it to stop.
        msg.arg1 = M2TrackerService.eRequestLocationUpdates;
        // Before the service is connected there is nobody to ask, and tracking does not start.
        if (mTrackerMessenger == null) {
            return(false);
        }
        // A RemoteException means the service's side of the Messenger is gone.
        try {
            mTrackerMessenger.send(msg);
        }
        catch (RemoteException e) {
            success = false;
        }
        return(success);
    }
    /**
     * Sends the stop request without reporting failure. It is only called from StopGps while
     * mGpsOn is true.
     */
    private void RemoveLocationUpdates() {
        Message msg = Message.obtain();
        msg.arg1 = M2TrackerService.eRemoveLocationUpdates;
        try {
            mTrackerMessenger.send(msg);
        }
        catch (RemoteException ignore) {
        }
    }

    /**
     * stopService returns true only when the service was running. Only then is the binding
     * released and the flag cleared, so unbinding never happens twice here.
     */
    private void StopTrackerService() {
		Intent intent = new Intent(this, M2TrackerService.class);
		if(stopService(intent)) {
			unbindService(mServiceConnection);
			mServiceRunning = false;
		}
    }

    /**
     * Checks only closed travels, and is run both from onResume without a service and from the
     * eGetTravelId reply.
     */
    private void VerifyTravelEntries() {
        // Add a missing break entry to the end of a closed travel
        if (mTravel != null && mTravel.mStatus == M2Database.Travel.eStatusClosed) {
            // Entries are read from one before mTravelEntriesIndex, the same one-back step
            // updateMap takes, so the last entry is part of the result.
            ArrayList<M2Database.TravelEntry> travelEntries = mDatabase.selectTravelEntries(mTravel.mId, mTravel.mTravelEntriesIndex - 1);
            if(travelEntries != null) {
                if(travelEntries.size() != 0) {
                    M2Database.TravelEntry travelEntry = travelEntries.get(travelEntries.size() - 1);
                    // A closed travel must end with a break entry. If it does not, one is added at
                    // the time and place of the last entry and the user is told.
                    if(travelEntry.mEntryType != M2Database.TravelEntry.eBreak) {
                        // The added break copies the last entry's time and location. The -1
                        // arguments are the values this class passes for data it does not set.
                        mDatabase.insertTravelEntry(mTravel.mId, -1, -1, -1, -1, M2Database.TravelEntry.eBreak, travelEntry.mTime, travelEntry.mLocation);
                        Common.showDialog(getString(R.string.ERROR_MESSAGE_BREAK_MISSING), this, false, null);
                    }
                }
            }
        }
    }

	/**
	 * entryIndex 0 redraws the whole route. A larger index appends only the entries from one
	 * before it, as reported in a location update.
	 */
	private void updateMap(long entryIndex) {
        // Map
        if(mTravel != null && mGoogleMap != null) {
            if(entryIndex > 0) {
                // Example: index 8 reads from entry 7, so the new line starts at the last drawn
                // point and joins the old one.
                entryIndex -= 1; // get one last point also
            }
            ArrayList<M2Database.TravelEntry> travelEntries = mDatabase.selectTravelEntries(mTravel.mId, entryIndex);
            if (travelEntries != null && !travelEntries.isEmpty()) {
                // Only a full redraw clears the map. Incremental calls add lines on top of the
                // earlier ones.
                if(entryIndex == 0) {
                    // Clear map from old points
                    mGoogleMap.clear();
                }
                // Tracks whether the current polyline has points that have not been added to the
                // map yet.
                boolean moreDataToDraw = false;
                PolylineOptions polylineOptions = createNewPolylineOptions();
                LatLng nextPoint = null;
                for (M2Database.TravelEntry travelEntry : travelEntries) {
                    // A driving entry is a location point. Any other type ends the current line,
                    // so the route is drawn with gaps where those entries occur.
                    if (travelEntry.mEntryType == M2Database.TravelEntry.eDriving) {
                        nextPoint = new LatLng(travelEntry.mLocation.getLatitude(), travelEntry.mLocation.getLongitude());
                        polylineOptions.add(nextPoint);
                        moreDataToDraw = true;
                    } else {
                        if (moreDataToDraw) {
                            mGoogleMap.addPolyline(polylineOptions);
                            moreDataToDraw = false;
                            polylineOptions = createNewPolylineOptions();
                        }
                    }
                }
                if (moreDataToDraw) {
                    // Add rest of the data
                    mGoogleMap.addPolyline(polylineOptions);
                }
                // The camera follows the newest driving point. If the batch held no driving
                // entries, the camera stays where it is.
                if(nextPoint != null) {
                    if(entryIndex == 0) {
                        // Center map and set zoom back to initial level.
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(nextPoint)
                                .zoom(initialZoom)
                                .build();
                        // A full redraw jumps to the point with a 1 ms animation and resets the
                        // zoom to initialZoom.
                        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1, null);
                    } else {
                        // Incremental updates keep whatever zoom the user chose.
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(nextPoint)
                                .zoom(mGoogleMap.getCameraPosition().zoom)
                                .build();
                        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            }
        }
	}

	/**
	 * Every route segment is drawn red and 3 screen pixels wide.
	 */
	private PolylineOptions createNewPolylineOptions() {
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.RED);
		polylineOptions.width(3);
		return (polylineOptions);
	}

    /**
     * Drives the on-screen clock by calling updateView every 200 ms until onDestroy interrupts the
     * thread.
     */
    class CountDownRunner implements Runnable{
		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				try {
					updateView();
					Thread.sleep(200);
				}
				catch(InterruptedException e) {
					// Catching InterruptedException clears the interrupt flag. Setting it again
					// makes the loop condition end the thread.
					Thread.currentThread().interrupt();
		        }
				catch(Exception e) {
					// Ignore
		        }
			}
		}
    }
}
