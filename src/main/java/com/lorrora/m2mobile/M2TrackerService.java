/*
 * Runs as a foreground service, or posts an ongoing notification on older releases, while it
 * tracks one open travel record with fused location updates and reports progress to a bound client
 * over Messenger. A client binds or starts it with extras that carry its reply Messenger and,
 * optionally, a travel id. handleBindBundle then picks that travel, else the first open one, else
 * a newly inserted one, and replies with its id. Request and remove commands arrive through
 * IncomingHandler and switch updates on and off. Each accurate fix that moves far enough adds
 * time, distance and a driving entry to the travel, and each stop writes a break entry.
 */
package com.lorrora.m2mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;

public class M2TrackerService extends Service
{
    /**
     * Result codes placed in arg2 of reply messages.
     */
    public static final int eOperationOk = 1;
    public static final int eOperationFailed = -1;

    /**
     * Command codes read from arg1 of incoming messages and echoed in arg1 of replies;
     * eLocationUpdate and eGetTravelId appear only in messages the service sends.
     */
    public static final int eRequestLocationUpdates = 1;
    public static final int eRemoveLocationUpdates = 2;
    public static final int eLocationUpdate = 3;
    public static final int eGetTravelId = 4;

    /**
     * Bundle keys used in the data of reply messages.
     */
    public static final String LOCATION_RECEIVE_TIME = "locationReceiveTime";
    public static final String LOCATION_CHANGE_TIME = "locationChangeTime";
    public static final String TRAVEL_TIME = "travelTime";
    public static final String TRAVEL_DISTANCE = "travelDistance";
    public static final String LOCATION_CHANGED = "locationChanged";
    public static final String GPS_ACCURACY = "gpsAccuracy";
    public static final String TRAVEL_ENTRY_INDEX = "travelEntryIndex";
    public static final String LOCATION_REQUESTED = "locationRequested";
    public static final String TRAVEL_ID = "travelId";

    public static final int NOTIFICATION_ID = 1;
    /**
     * Fixes whose reported accuracy is 50 metres or more are not used for movement, and a move of
     * 5 metres or less from the last accepted fix is ignored.
     */
    public static final float  LOCATION_ACCURACY_THRESHOLD = 50;
    public static final float  LOCATION_CHANGE_DISTANCE_THRESHOLD = 5;
    public static final long LOCATION_CHANGE_TIME_THRESHOLD = 1000;

    /**
     * Binder handed to clients; its handler runs their commands, while mOutMessenger is taken from
     * the first bind bundle that carries one and is cleared on unbind.
     */
    final Messenger mInMessenger = new Messenger(new IncomingHandler());
    private Messenger mOutMessenger = null;


    private NotificationManager mNotificationManager = null;

    private LocationRequest mLocationRequest = null;
    private LocationCallback mLocationCallback = null;
    private FusedLocationProviderClient mFusedLocationClient = null;


    private M2Database mDatabase = null;
    private M2Database.Travel mTravel = null;

    /**
     * Last accepted fix, the reference point for distance; it survives stop and restart of
     * updates.
     */
    private Location mPreviousLocation = null;
    /**
     * Times in milliseconds since the epoch, -1 meaning none since updates were last stopped;
     * mCurrentAccuracy is the last fix's accuracy in metres.
     */
    private long mLocationReceived = -1;
    private long mLocationChanged = -1;
    private float mCurrentAccuracy = -1;

    /**
     * Guards against requesting or removing updates twice; mLocationRequestTime is the start of
     * travel time when the travel has none yet.
     */
    private boolean mLocationsRequested = false;
    private long mLocationRequestTime = 0;



    @Override
    public void onCreate()
    {
        // The same channel id must be used for the builder and the channel created below.
        String CHANNEL_ID = "m2_mobile";
        Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
               .setContentTitle(getString(R.string.TRACKER_SERVICE_NAME))
               .setSmallIcon(R.drawable.ic_launcher)
               .build();// This will be an ongoing Notification.


        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
        {
            // From Android O a channel must exist before the notification is used to promote the
            // service to the foreground; older releases post an ongoing, non-clearable
            // notification under the same id so onDestroy can cancel it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.TRACKER_SERVICE_NAME), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);

                startForeground(NOTIFICATION_ID, notification);

            }
            else
            {
                // NOTIFICATION_ID allows you to update the notification later on.
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Create the location request to start receiving updates
        mLocationRequest = new LocationRequest();
        // Asks for a high-accuracy fix about once a second.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                // A result may batch several locations; each one is handled in delivery order.
                for (Location location : locationResult.getLocations())
                    handleLocation(location);
            }
        };

        // The database stays open for the life of the service and is closed in onDestroy.
        mDatabase = new M2Database(this);
    }

    @Override
    public void onDestroy()
    {
        // Updates are stopped before the database closes, so the final break entry can still be
        // written.
        removeUpdates();
        mDatabase.close();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            stopForeground(true);
        }
        else
            mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The bundle is handled before the binder is returned, so the travel and reply messenger
        // are set before the client can send commands.
        Bundle extras = intent.getExtras();
        handleBindBundle(extras);
        return mInMessenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent)
    {
        // onUnbind returns true, so later binds come here and the rebinding client's bundle is
        // handled the same way.
        Bundle extras = intent.getExtras();
        handleBindBundle(extras);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Replies are dropped until a new bind supplies a messenger.
        mOutMessenger = null;
        return true;
    }

    /**
     * Returns whether updates are active afterwards. Without a travel it stops updates and returns
     * false; if updates are already active it returns true without asking again. A null
     * LocationManager counts as GPS enabled. If GPS is off, permission is missing or the request
     * throws, the flag stays false.
     */
    public boolean requestUpdates()
    {
        if (mTravel == null)
            removeUpdates();
        else if (!mLocationsRequested)
        {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = manager == null || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    try
                    {
                        //noinspection MissingPermission
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                        // The flag and request time are set only after requestLocationUpdates
                        // returns without throwing.
                        mLocationsRequested = true;
                        Date curDate = new Date();
                        mLocationRequestTime = curDate.getTime();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }

        return mLocationsRequested;
    }


    /**
     * Does nothing unless updates are active. If the travel has no time yet, the whole span since
     * the request becomes its time; for example, a request at 10,000 ms and a stop at 70,000 ms
     * give 60,000. Otherwise the span since the last accepted move is added: a move at 50,000 and
     * a stop at 55,000 add 5,000.
     */
    public void removeUpdates()
    {
        if (mLocationsRequested)
        {
            Date curDate = new Date();

            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationsRequested = false;

            if (mTravel != null)
            {
                if (mTravel.mTravelTime <= 0)
                    mTravel.mTravelTime = curDate.getTime() - mLocationRequestTime;
                else
                {
                    if (mLocationChanged > 0)
                    {
                        mTravel.mTravelTime += (curDate.getTime() - mLocationChanged);
                    }
                }

                // The break entry has -1 for the location fields and distance and no Location; a
                // failed insert is swallowed so the state below is still reset.
                try
                {
                    // A break entry marks a pause in the travel
                    mDatabase.insertTravelEntry(mTravel.mId, -1, -1, mTravel.mTravelTime, -1, M2Database.TravelEntry.eBreak, curDate.getTime(), null);
                }
                catch (Exception ignored) {}
            }

            // Reset so the next session measures time from its own request; the time before the
            // first move of a session is not added while travel time is already positive.
            mLocationReceived = -1;
            mLocationChanged = -1;
            mCurrentAccuracy = -1;
        }
    }

    /**
     * A null bundle is ignored. The travel is chosen only while none is held: the explicit id
     * first, then the first open travel in the order selectAllTravels returns, then a newly
     * inserted row.
     */
    private void handleBindBundle(Bundle bundle)
    {
        if (bundle != null)
        {
            if (mOutMessenger == null)
                mOutMessenger = (Messenger) bundle.get("MESSENGER");

            if (mTravel == null)
            {
                long travelId = -1;

                if (bundle.containsKey(TRAVEL_ID))
                    travelId = bundle.getLong(TRAVEL_ID);

                // A missing key or an id of -1 means no explicit travel.
                if (travelId > -1)
                    mTravel = mDatabase.selectTravel(travelId);

                if (mTravel == null)
                {
                    ArrayList<M2Database.Travel> travels = mDatabase.selectAllTravels();

                    for (M2Database.Travel travel : travels)
                    {
                        if (travel.mStatus == M2Database.Travel.eStatusOpen)
                        {
                            // The open travel is copied into a new Travel object of this database
                            // rather than keeping the list element.
                            mTravel = mDatabase.new Travel();
                            mTravel.CopyFrom(travel);
                            break;
                        }
                    }

                    if (mTravel == null)
                        mTravel = mDatabase.insertTravel();
                }
            }

            // Each handled bundle gets an eGetTravelId reply with the current travel id and
            // whether updates are active.
            if (mOutMessenger != null)
            {
                Message backMsg = Message.obtain();
                backMsg.arg1 = eGetTravelId;
                backMsg.arg2 = eOperationOk;
                Bundle backBundle = new Bundle();
                backBundle.putBoolean(LOCATION_REQUESTED, mLocationsRequested);
                backBundle.putLong(TRAVEL_ID, mTravel.mId);
                backMsg.setData(backBundle);
                try
                {
                    mOutMessenger.send(backMsg);
                }
                catch (RemoteException ignored){ }
            }
        }
    }


    /**
     * Handles one delivered fix. With no open travel it stops updates. The first accurate fix only
     * sets the reference point. A later accurate move over 5 m adds the time since the previous
     * move, for example 3,000 ms for moves at 20,000 and 23,000, plus the distance, and stores a
     * driving entry.
     */
    private void handleLocation(Location location)
    {
        if (mTravel != null && mTravel.mStatus == M2Database.Travel.eStatusOpen)
        {
            if (location != null)
            {
                boolean locationChanged = false;
                long travelEntryIndex = -1;
                Date curDate = new Date();

                mLocationReceived = curDate.getTime();
                mCurrentAccuracy = location.getAccuracy();

                if (location.getAccuracy() < LOCATION_ACCURACY_THRESHOLD)
                {
                    if (mPreviousLocation == null)
                        mPreviousLocation = new Location(location);
                    else if (location.distanceTo(mPreviousLocation) > LOCATION_CHANGE_DISTANCE_THRESHOLD)
                    {
                        // Entries and totals change only while updates are requested, but the
                        // reference point and change time still move.
                        if (mLocationsRequested)
                        {
                            // Add the time since the last change to the travel time, or start it from the request time.
                            if (mLocationReceived > 0 && mLocationChanged > 0)
                                mTravel.mTravelTime += (mLocationReceived - mLocationChanged);
                            else if (mTravel.mTravelTime <= 0)
                                mTravel.mTravelTime = mLocationReceived - mLocationRequestTime;

                            // Increase travel distance
                            mTravel.mDistance += location.distanceTo(mPreviousLocation);

                            // A driving entry records a movement.
                            M2Database.TravelEntry entry = mDatabase.insertTravelEntry(mTravel.mId, -1, -1, mTravel.mTravelTime, mTravel.mDistance, M2Database.TravelEntry.eDriving, mLocationReceived, location);
                            // travelEntryIndex stays -1 in the reply whenever no entry was
                            // written.
                            travelEntryIndex = entry.mIndex;
                        }

                        // This time starts the next interval counted here and in removeUpdates.
                        mLocationChanged = mLocationReceived;
                        mPreviousLocation.set(location);
                        locationChanged = true;
                    }
                }

                // A reply goes out for every non-null fix, including inaccurate or too-short ones,
                // so the client sees the current accuracy.
                if (mOutMessenger != null)
                {
                    Message backMsg = Message.obtain();
                    backMsg.arg1 = eLocationUpdate;
                    Bundle bundle = new Bundle();

                    bundle.putBoolean(LOCATION_CHANGED, locationChanged);
                    bundle.putFloat(GPS_ACCURACY, mCurrentAccuracy);
                    bundle.putLong(LOCATION_RECEIVE_TIME, mLocationReceived);
                    bundle.putLong(LOCATION_CHANGE_TIME, mLocationChanged);
                    bundle.putLong(TRAVEL_ENTRY_INDEX, travelEntryIndex);
                    bundle.putLong(TRAVEL_TIME, mTravel.mTravelTime);
                    bundle.putFloat(TRAVEL_DISTANCE, mTravel.mDistance);
                    backMsg.setData(bundle);

                    try
                    {
                        mOutMessenger.send(backMsg);
                    }
                    catch (RemoteException ignored) { }
                }
            }
        }
        else
        {
            // If there is no started travel then stop the location updates.
            removeUpdates();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is skipped; otherwise the extras are handled like a bind bundle.
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            handleBindBundle(extras);
        }
        // We want this service to continue running until it is explicitly
        // stopped, so have the last intent redelivered on restart.
        return START_REDELIVER_INTENT;
    }


    /**
     * Each incoming command gets a reply with the same arg1 and a result code in arg2, and unknown
     * codes get eOperationFailed. Replies are dropped while no client messenger is held.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Message backMsg = Message.obtain();

            backMsg.arg1 = msg.arg1;
            switch (backMsg.arg1)
            {
                case eRequestLocationUpdates:
                    // eOperationOk whenever updates are active after the call, including when they
                    // already were.
                    if (requestUpdates())
                        backMsg.arg2 = eOperationOk;
                    else
                        backMsg.arg2 = eOperationFailed;
                    break;

                case eRemoveLocationUpdates:
                    removeUpdates();
                    backMsg.arg2 = eOperationOk;
                    break;

                default:
                    backMsg.arg2 = eOperationFailed;
                    break;
            }

            if (mOutMessenger != null)
            {
                try
                {
                    mOutMessenger.send(backMsg);
                }
                catch (RemoteException ignored)
                {

                }
            }
        }
    }
}
