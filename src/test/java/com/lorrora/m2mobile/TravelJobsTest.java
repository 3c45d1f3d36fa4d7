/*
 * Tests recording a travel, sending closed travels and keeping stored travels. Location fixes go
 * through the shadow LocationManager at metre offsets north of a start point. Results are read
 * back from M2Database, and from TravelActivity's fields by reflection. Closed travels are written
 * straight into the database, sent from the travels tab and checked by parsing the uploaded file
 * record by record. The last test writes a version-1 database by hand, so opening M2Database has
 * to upgrade it without losing rows.
 */
package com.lorrora.m2mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** J15 record a travel, J16 send closed travels, J18 keep old data. */
@RunWith(RobolectricTestRunner.class)
public class TravelJobsTest extends AppTestSupport
{
	/**
	 * Start point of every fix; offsets change only the latitude.
	 */
	private static final double LAT = 65.0121, LON = 25.4651;
	/**
	 * Time source for fixes, moved on 2 s per fix so each fix is newer than the one before.
	 */
	private long clock = System.currentTimeMillis();

	private void gps(boolean on)
	{
		shadowOf((LocationManager)app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** The device's GPS reports a fix north of the start point. */
	private void fix(double metresNorth, float accuracy)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// About 111195 m to a degree of latitude, so 100 m north adds roughly 0.0009 degrees.
		location.setLatitude(LAT + metresNorth / 111195.0);
		location.setLongitude(LON);
		location.setAccuracy(accuracy);
		location.setTime(clock += 2000);
		// Elapsed time is kept in step with the fix time, converted from ms to ns.
		location.setElapsedRealtimeNanos(clock * 1000000L);
		shadowOf((LocationManager)app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		waitUntil(() -> true);
	}

	private M2Database db()
	{
		return new M2Database(app());
	}

	private TravelActivity openTravel(Intent intent)
	{
		TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, intent).setup().get();
		// The screen is ready only once both the map and the travel record are set.
		waitUntil(() -> ReflectionHelpers.getField(travel, "mGoogleMap") != null
				&& ReflectionHelpers.getField(travel, "mTravel") != null);
		return travel;
	}

	private static Intent next(Activity from, Class<?> type)
	{
		// The intent is popped; assertNotNull gives a clear failure when nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The travels tab's new button, and the travel screen it opens. */
	private TravelActivity newTravel()
	{
		MainActivity main = openMain().get();
		showTab(main, 2);
		main.findViewById(R.id.newTravelButton).performClick();
		return openTravel(next(main, TravelActivity.class));
	}

	@Test
	public void recordADrivenTravelAndCloseIt()
	{
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps(true);
		TravelActivity travel = newTravel();
		M2Database.Travel record = ReflectionHelpers.getField(travel, "mTravel");
		// A new travel starts with status 1; closing sets 2.
		assertEquals(1, record.mStatus);

		travel.findViewById(R.id.drivingButton).performClick();
		waitUntil(() -> true);
		fix(0, 10);      // the first fix only sets where the travel starts
		fix(100, 10);
		fix(300, 80);    // too inaccurate
		fix(103, 10);    // closer than 5 m to the last one
		fix(250, 10);
		List<M2Database.TravelEntry> entries = db().selectTravelEntries(record.mId);
		assertEquals(2, entries.size());
		assertEquals(M2Database.TravelEntry.eDriving, entries.get(1).mEntryType);
		M2Database.Travel stored = db().selectTravel(record.mId);
		// The distance is 100 m plus 150 m from the accepted fixes; the rejected fixes at 300 m
		// and 103 m add nothing.
		assertEquals(250, stored.mDistance, 1);
		GoogleMap map = ReflectionHelpers.getField(travel, "mGoogleMap");
		assertEquals(1, map.getPolylines().size());
		assertEquals(2, map.getPolylines().get(0).getPoints().size());
		// Scrolling the map is off while driving.
		assertFalse(map.getUiSettings().isScrollGesturesEnabled());
		// The distance text shows km to two decimals, so 250 m gives "0.25 km".
		waitUntil(() -> ((TextView)travel.findViewById(R.id.travelDistanceText)).getText().toString().equals("0.25 km"));

		travel.findViewById(R.id.drivingButton).performClick();   // a break
		waitUntil(() -> db().selectTravelEntries(record.mId).size() == 3);
		// Pressing again while driving stores a break as the third entry.
		assertEquals(M2Database.TravelEntry.eBreak, db().selectTravelEntries(record.mId).get(2).mEntryType);

		((ListView)travel.findViewById(R.id.travelDescriptionView)).performItemClick(null, 0, 0);
		((EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Customer visit Oulu");
		press(DialogInterface.BUTTON_POSITIVE);
		// Row 0 of the description list opens a text dialog, and accepting saves the text to the
		// record.
		assertEquals("Customer visit Oulu", db().selectTravel(record.mId).mDescription);

		travel.findViewById(R.id.closeTravelButton).performClick();
		assertEquals(text(R.string.ASK_CLOSE_TRAVEL), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		M2Database.Travel closed = db().selectTravel(record.mId);
		// Closing sets status 2 and an end time, returns to the main screen and finishes.
		assertEquals(2, closed.mStatus);
		assertTrue(closed.mEndTime > 0);
		next(travel, MainActivity.class);
		assertTrue(travel.isFinishing());
	}

	@Test
	public void openTravelIsLeftOpenReopenedFromTheTabAndDeleted()
	{
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps(true);
		TravelActivity travel = newTravel();
		long id = ((M2Database.Travel)ReflectionHelpers.getField(travel, "mTravel")).mId;
		// Back on an open travel asks whether to leave it open; the neutral button keeps status 1.
		travel.onBackPressed();
		assertEquals(text(R.string.LEAVE_TRAVEL_OPEN), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, db().selectTravel(id).mStatus);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next(travel, MainActivity.class)).setup().get();
		showTab(main, 2);
		// While a travel is open the new button is disabled and that travel is listed instead.
		assertFalse(main.findViewById(R.id.newTravelButton).isEnabled());
		ListView open = (ListView)main.findViewById(R.id.openUnsendTripView);
		assertEquals(1, open.getAdapter().getCount());
		open.performItemClick(null, 0, 0);
		TravelActivity again = openTravel(next(main, TravelActivity.class));
		assertEquals(id, ((M2Database.Travel)ReflectionHelpers.getField(again, "mTravel")).mId);

		again.findViewById(R.id.deleteTravelButton).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting removes the record, so selectTravel returns null.
		assertEquals(null, db().selectTravel(id));
	}

	@Test
	public void drivingNeedsThePermissionAndGps()
	{
		TravelActivity travel = newTravel();
		travel.findViewById(R.id.drivingButton).performClick();
		// Without the permission the button asks for it and stays unchecked.
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				shadowOf(travel).getLastRequestedPermission().requestedPermissions);
		assertFalse(((android.widget.ToggleButton)travel.findViewById(R.id.drivingButton)).isChecked());

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps(false);
		travel.findViewById(R.id.drivingButton).performClick();
		// With GPS off a dialog offers the settings and the button stays unchecked.
		assertEquals(text(R.string.ASK_TO_ACTIVATE_GPS_SETTINGS), dialogMessage());
		assertFalse(((android.widget.ToggleButton)travel.findViewById(R.id.drivingButton)).isChecked());

		// pressed before the tracker service is connected, then before the map has come
		gps(true);
		// The messenger is saved and put back around the first press: without it the button stays
		// off, while a missing map alone still lets it turn on.
		Object messenger = ReflectionHelpers.getField(travel, "mTrackerMessenger");
		ReflectionHelpers.setField(travel, "mTrackerMessenger", null);
		travel.findViewById(R.id.drivingButton).performClick();
		assertFalse(((android.widget.ToggleButton)travel.findViewById(R.id.drivingButton)).isChecked());
		ReflectionHelpers.setField(travel, "mTrackerMessenger", messenger);
		ReflectionHelpers.setField(travel, "mGoogleMap", null);
		travel.findViewById(R.id.drivingButton).performClick();
		assertTrue(((android.widget.ToggleButton)travel.findViewById(R.id.drivingButton)).isChecked());
	}

	/** A closed travel with entries: start, drive 100 m, drive 200 m more, break, drive again, break. */
	private long closedTravel(M2Database db, String description, long start)
	{
		long id = db.insertTravel().mId;
		// -1 marks a break with no location; other values are metres north, so the trip drives 0,
		// 100 and 300, breaks, drives 300 and 400, and breaks.
		double[] north = { 0, 100, 300, -1, 300, 400, -1 };
		for (int i = 0; i < north.length; i++)
		{
			Location l = null;
			if (north[i] >= 0)
			{
				l = new Location("gps");
				l.setLatitude(LAT + north[i] / 111195.0);
				l.setLongitude(LON);
			}
			// Type 1 for an entry with a fix and 2 for a break, one minute apart.
			db.insertTravelEntry(id, -1, -1, -1, -1, north[i] >= 0 ? 1 : 2, start + i * 60000L, l);
		}
		// Status 2 closes it; the end is seven minutes after the start, and 420000 and 400 match
		// those seven minutes in ms and the 100 + 200 + 100 m driven.
		db.updateTravel(id, description, 2, start, start + north.length * 60000L, 420000, 400);
		return id;
	}

	@Test
	public void closedTravelsAreSentAsTravelFilesAndDeleted() throws Exception
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		M2Database db = db();
		long empty = db.insertTravel().mId;
		db.updateTravel(empty, "Nothing recorded", 2, -1, 1700000000000L, -1, -1);
		closedTravel(db, "Oulu & back", 1700000000000L);
		showTab(main, 2);
		main.findViewById(R.id.sendAllTravelsButton).performClick();
		// Both travels are deleted after sending, yet only one file arrives, so the travel with no
		// entries uploads nothing.
		waitUntil(() -> db().selectAllTravels().isEmpty() && new File(uploads, "trip-1.rb3").exists());
		assertEquals(1, uploads.list().length);

		byte[] file = Files.readAllBytes(new File(uploads, "trip-1.rb3").toPath());
		// A 9-byte ASCII header ending in a zero byte; records follow from offset 9.
		assertEquals("RBDATAV3\0", new String(file, 0, 9, "US-ASCII"));
		List<Integer> types = new ArrayList<>();
		List<Long> distances = new ArrayList<>();
		List<Integer> speeds = new ArrayList<>();
		for (int pos = 9; pos < file.length; )
		{
			// Each record has a 2-byte little-endian type, a 2-byte little-endian size covering
			// the whole record, and a last byte that is the XOR of all bytes before it.
			int type = (file[pos] & 0xff) | (file[pos + 1] & 0xff) << 8;
			int size = (file[pos + 2] & 0xff) | (file[pos + 3] & 0xff) << 8;
			assertEquals(Common.xorOfByteArray(java.util.Arrays.copyOfRange(file, pos, pos + size - 1), size - 1), file[pos + size - 1]);
			types.add(type);
			// In type 7 records the 16-bit speed sits at offset 17 and the 32-bit distance at
			// offset 21, both little-endian.
			if (type == 7)
				speeds.add((file[pos + 17] & 0xff) | (file[pos + 18] & 0xff) << 8);
			if (type == 7)
				distances.add((file[pos + 21] & 0xffL) | (file[pos + 22] & 0xffL) << 8 | (file[pos + 23] & 0xffL) << 16 | (file[pos + 24] & 0xffL) << 24);
			if (type == 1)
				assertEquals("Oulu &amp; back", new String(file, pos + 9, size - 10, "ISO-8859-1"));
			pos += size;
		}
		// There are five type 7 records for the five located entries and two type 6 for the two
		// breaks, and each driving stretch opens with a type 5.
		assertEquals("[1, 3, 5, 7, 7, 7, 6, 5, 7, 7, 6, 2]", types.toString());
		// the distance restarts after the break
		assertEquals(5, distances.size());
		assertEquals(0L, (long)distances.get(0));
		// In the first stretch the distance goes 0, 100, 300 m; after the break it starts again at
		// 0 and reaches 100.
		assertEquals(300, distances.get(2), 2);
		assertEquals(0L, (long)distances.get(3));
		assertEquals(100, distances.get(4), 2);
		// km/h of each step: 100 m and then 200 m in a minute
		assertEquals(5, speeds.size());
		assertEquals(0, (int)speeds.get(0));
		// 100 m in 60 s is 6 km/h and 200 m in 60 s is 12 km/h; the first point has 0.
		assertEquals(6, speeds.get(1), 1);
		assertEquals(12, speeds.get(2), 1);
		assertEquals(6, speeds.get(4), 1);
	}

	@Test
	public void sendingTravelsNeedsALogin()
	{
		closedTravel(db(), "", 1700000000000L);
		MainActivity main = openMain().get();
		showTab(main, 2);
		main.findViewById(R.id.sendAllTravelsButton).performClick();
		// Without a login the send stops with the ticket error and the closed travel is kept.
		assertEquals(text(R.string.ERROR_MESSAGE_TICKET), dialogMessage());
		assertEquals(1, db().selectAllTravels().size());
	}

	@Test
	public void closedTravelWithoutAFinalBreakGetsOne()
	{
		M2Database db = db();
		long id = db.insertTravel().mId;
		Location l = new Location("gps");
		l.setLatitude(LAT);
		l.setLongitude(LON);
		db.insertTravelEntry(id, -1, -1, -1, -1, 1, 1700000000000L, l);
		db.updateTravel(id, null, 2, -1, 1700000060000L, -1, -1);
		// Selecting the travel through preferences lets TravelActivity open it without an intent.
		prefs().edit().putLong("SelectedTravel", id).commit();
		Robolectric.buildActivity(TravelActivity.class).setup();
		// Opening a closed travel whose last entry is not a break reports that and adds one.
		assertEquals(text(R.string.ERROR_MESSAGE_BREAK_MISSING), dialogMessage());
		List<M2Database.TravelEntry> entries = db().selectTravelEntries(id);
		assertEquals(2, entries.size());
		assertEquals(M2Database.TravelEntry.eBreak, entries.get(1).mEntryType);
		// The added break takes the last entry's time, not the travel's end time of 1700000060000.
		assertEquals(1700000000000L, entries.get(1).mTime);
	}

	@Test
	public void versionOneDatabaseKeepsItsTravels()
	{
		File path = app().getDatabasePath("M2.db");
		path.getParentFile().mkdirs();
		// Builds the version-1 schema by hand; its travels table has start_time and travel_time
		// but no end time column.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT NOT NULL, description TEXT, claimid INTEGER, galleryid INTEGER, userhash INTEGER)");
		old.execSQL("CREATE TABLE claims (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, date TEXT NOT NULL, description TEXT, claimid INTEGER, status INTEGER, userhash INTEGER)");
		old.execSQL("CREATE TABLE travels (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, status INTEGER, start_time INTEGER, travel_time INTEGER, distance REAL, travelentries_index INTEGER)");
		old.execSQL("CREATE TABLE travelentries (_id INTEGER PRIMARY KEY AUTOINCREMENT, travel_id INTEGER, _index INTEGER, type INTEGER, time INTEGER, latitude REAL, longitude REAL, description TEXT)");
		ContentValues travel = new ContentValues();
		travel.put("description", "Old trip");
		travel.put("status", 2);
		travel.put("start_time", 1600000000000L);
		travel.put("travel_time", 600000L);
		travel.put("distance", 1234.5);
		travel.put("travelentries_index", 1);
		long id = old.insert("travels", null, travel);
		travel.put("description", "Still open");
		travel.put("status", 1);
		old.insert("travels", null, travel);
		ContentValues entry = new ContentValues();
		entry.put("travel_id", id);
		entry.put("_index", 0);
		entry.put("type", 2);
		entry.put("time", 1600000500000L);
		old.insert("travelentries", null, entry);
		entry.put("_index", 1);
		entry.put("time", 1600000600000L);
		old.insert("travelentries", null, entry);
		// Version 1 makes the next M2Database open run its upgrade.
		old.setVersion(1);
		old.close();

		ArrayList<M2Database.Travel> travels = db().selectAllTravels();
		assertEquals(2, travels.size());
		assertEquals("Old trip", travels.get(0).mDescription);
		assertEquals(1234.5f, travels.get(0).mDistance, 0.01f);
		// The closed trip's end time is start_time plus travel_time: 1600000000000 + 600000 =
		// 1600000600000.
		assertEquals(1600000600000L, travels.get(0).mEndTime);
		// The open trip gets an end time of 0.
		assertEquals(0L, travels.get(1).mEndTime);
		// Both entries of the old trip survive the upgrade.
		assertEquals(2, db().selectTravelEntries(id).size());
	}
}
