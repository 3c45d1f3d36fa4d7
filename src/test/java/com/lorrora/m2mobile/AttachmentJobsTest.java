/*
 * Drives the attachment screens end to end against the service started by AppTestSupport and the
 * DeviceMediaStore provider. The tests take or pick a picture, describe it, link it to a claim,
 * edit or delete it from the main screen's list, and send every attachment. Each test follows the
 * screens by taking the intent an activity started and building the next activity from it. It then
 * checks the rows M2Database holds, the preferences, the dialog texts and the files that reached
 * the service's uploads folder. Replies from worker threads are awaited with waitUntil.
 */
package com.lorrora.m2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** J11 new attachment, J12 link to a claim, J13 edit or delete, J14 send all attachments. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest extends AppTestSupport
{
	private DeviceMediaStore media;

	@Before
	public void device()
	{
		media = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/**
	 * Fails unless the activity that from started last is of the given type. It then starts that
	 * type with the same intent, so the new screen gets the extras that were passed to it. Taking
	 * the intent consumes it, so each started activity can be followed only once.
	 */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void clickRow(ListView list, int position)
	{
		// Builds the row view from the adapter, as the list would show it, and passes the position
		// as the row id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void describe(EditAttachmentActivity edit, String description)
	{
		// Row 0 of the edit screen is the description. Clicking it opens an input alert whose view
		// is an EditText, and OK applies the typed text.
		clickRow((ListView)edit.findViewById(R.id.newAttachDescrView), 0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(input).getView()).setText(description);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is already true, so this only idles the main looper once, letting the OK
		// handler's queued work run.
		waitUntil(() -> true);
	}

	/**
	 * Opens and closes the database on each call, so every call reads the current rows.
	 */
	private ArrayList<M2Database.Attachment> stored()
	{
		M2Database db = new M2Database(app());
		ArrayList<M2Database.Attachment> attachments = db.selectAllAttachments();
		db.close();
		return attachments;
	}

	private static ListView attachmentList(MainActivity main)
	{
		return (ListView)main.findViewById(R.id.unsendAttachView);
	}

	@Test
	public void newAttachmentFromTheCameraIsDescribedSavedAndListed()
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		// Tab 3 is the one that holds the unsent attachment list and its buttons.
		showTab(main, 3);
		main.findViewById(R.id.newAttachmentButton).performClick();
		NewAttachmentActivity camera = next(main, NewAttachmentActivity.class).get();
		// Reports the camera view's surface to its callbacks as 480 by 640 before the picture
		// button is pressed.
		surfaceReady((SurfaceView)camera.findViewById(R.id.cameraView), 480, 640);
		camera.findViewById(R.id.takePictureButton).performClick();
		// Reads the activity's mCamera field by reflection. If the capture asked for auto focus, a
		// successful focus callback is fired so the capture goes on.
		Camera device = org.robolectric.util.ReflectionHelpers.getField(camera, "mCamera");
		if (shadowOf(device).hasRequestedAutoFocus())
			shadowOf(device).invokeAutoFocusCallback(true, device);
		// The screens hand the picture's path on through the ImagePath preference.
		String picture = prefs().getString("ImagePath", "");
		assertTrue(new File(picture).exists());

		EditAttachmentActivity edit = next(camera, EditAttachmentActivity.class).get();
		describe(edit, "Hotel receipt");
		edit.findViewById(R.id.saveAttachButton).performClick();
		ArrayList<M2Database.Attachment> attachments = stored();
		assertEquals(1, attachments.size());
		assertEquals(picture, attachments.get(0).filename);
		assertEquals("Hotel receipt", attachments.get(0).description);
		// A claim id of -1 marks an attachment linked to no claim. The user hash is the one the
		// login stored.
		assertEquals(-1, attachments.get(0).claimId);
		assertEquals(prefs().getInt("UserHash", 0), attachments.get(0).userHash);

		MainActivity back = next(edit, MainActivity.class).get();
		showTab(back, 3);
		TitleDescItem row = (TitleDescItem)attachmentList(back).getAdapter().getItem(0);
		assertEquals("Hotel receipt", row.getTitle());
		assertEquals(text(R.string.OPEN_ATTACHMENT_NOT_CONNECTED), row.getDescription());
	}

	@Test
	public void galleryPictureIsSavedAndANewAttachmentStarted() throws Exception
	{
		// It is the first image in the provider, so it gets id 1: hence ImageId 1 and the cache
		// file IMG_1.jpg below.
		Uri picture = media.addImage(new byte[] { 1, 2, 3 });
		NewAttachmentActivity camera = Robolectric.buildActivity(NewAttachmentActivity.class).setup().get();
		camera.findViewById(R.id.galleryButton).performClick();
		// Answers the pick request that the gallery button started with the picture's URI, as a
		// gallery app would.
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(1, prefs().getLong("ImageId", -1));
		EditAttachmentActivity edit = next(camera, EditAttachmentActivity.class).get();
		edit.findViewById(R.id.saveAndNewAttachButton).performClick();
		assertEquals(new File(app().getCacheDir(), "IMG_1.jpg").getPath(), stored().get(0).filename);
		// Save-and-new leads back to the camera screen.
		next(edit, NewAttachmentActivity.class);
	}

	@Test
	public void galleryPictureInUseOrMissingIsRefused() throws Exception
	{
		Uri used = media.addImage(new byte[] { 1, 2, 3 });
		String usedPath = new File(app().getCacheDir(), "IMG_1.jpg").getPath();
		M2Database db = new M2Database(app());
		// Stores a row that already uses IMG_1.jpg. Picking that same picture again must then be
		// refused.
		db.insertAttachment(usedPath, "", -1, 1, 0);
		db.close();
		ActivityController<NewAttachmentActivity> controller = Robolectric.buildActivity(NewAttachmentActivity.class).setup();
		NewAttachmentActivity camera = controller.get();
		camera.findViewById(R.id.galleryButton).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(used));
		// The refusal is checked after a pause and resume that follow the delivered result.
		controller.pause().resume();
		assertEquals(text(R.string.PICTURE_IN_USE_ERROR), dialogMessage());

		// This path exists nowhere on disk. The edit screen opened with it shows the
		// missing-picture error, and OK finishes the screen and starts MainActivity.
		prefs().edit().putString("ImagePath", "/gone/IMG_9.jpg").putLong("ImageId", 9).commit();
		EditAttachmentActivity edit = Robolectric.buildActivity(EditAttachmentActivity.class).setup().get();
		assertEquals(text(R.string.PICTURE_MISSING_ERROR), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

		// a picture picked on the edit screen that has left the media store meanwhile
		Uri gone = media.addImage(new byte[] { 4 });
		// Removing the image from the provider leaves its URI with an empty query result.
		media.delete(gone, null, null);
		// Points ImagePath back at an existing file so the edit screen itself opens without an
		// error. Only the newly picked picture is missing.
		prefs().edit().putString("ImagePath", usedPath).commit();
		ActivityController<EditAttachmentActivity> again = Robolectric.buildActivity(EditAttachmentActivity.class).setup();
		again.get().findViewById(R.id.galleryButton).performClick();
		shadowOf(again.get()).receiveResult(shadowOf(again.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gone));
		again.pause().resume();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(text(R.string.PICTURE_MISSING_ERROR), dialogMessage());
	}

	@Test
	public void attachmentIsLinkedToAChosenClaimAndUnlinkedAgain() throws Exception
	{
		loggedInMain("anna", "secret");
		Uri picture = media.addImage(new byte[] { 1, 2, 3 });
		prefs().edit().putString("ImagePath", new File(app().getCacheDir(), "IMG_1.jpg").getPath())
				.putLong("ImageId", 1).commit();
		ActivityController<EditAttachmentActivity> controller = Robolectric.buildActivity(EditAttachmentActivity.class).setup();
		EditAttachmentActivity edit = controller.get();
		describe(edit, "Hotel receipt");
		ListView rows = (ListView)edit.findViewById(R.id.newAttachDescrView);
		clickRow(rows, 1);
		ChooseClaimActivity choose = next(edit, ChooseClaimActivity.class).get();
		ListView travelClaims = (ListView)choose.findViewById(R.id.travelClaimList);
		// Claims arrive from the service on a worker thread. For anna the service's data holds two
		// travel claims and one cost claim.
		waitUntil(() -> travelClaims.getAdapter().getCount() == 2);
		assertEquals(1, ((ListView)choose.findViewById(R.id.costClaimList)).getAdapter().getCount());
		TitleDescItem first = (TitleDescItem)travelClaims.getAdapter().getItem(0);
		assertEquals("Customer visit Oulu", first.getTitle());
		assertEquals("10.3.2026 (incomplete)", first.getDescription());
		clickRow(travelClaims, 0);
		// Picking a claim closes the chooser, and the edit screen shows the choice after it
		// resumes.
		assertTrue(choose.isFinishing());

		controller.pause().resume();
		rows = (ListView)edit.findViewById(R.id.newAttachDescrView);
		assertEquals("Travel claim | 10.3.2026 (incomplete) Customer visit Oulu",
				((TitleDescItem)rows.getAdapter().getItem(1)).getTitle() + " | " + ((TitleDescItem)rows.getAdapter().getItem(1)).getDescription());
		// another gallery picture picked on the edit screen is the one saved
		Uri other = media.addImage(new byte[] { 4 });
		edit.findViewById(R.id.galleryButton).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(other));
		controller.pause().resume();
		edit.findViewById(R.id.saveAttachButton).performClick();
		// The later gallery pick, id 2 and IMG_2.jpg, replaces the first picture. The description
		// and claim link set earlier are kept.
		assertEquals(new File(app().getCacheDir(), "IMG_2.jpg").getPath(), stored().get(0).filename);
		assertEquals(2, stored().get(0).galleryId);
		assertEquals("Hotel receipt", stored().get(0).description);
		// 501 is the id of the travel claim chosen from the list.
		assertEquals(501, stored().get(0).claimId);
		MainActivity main = next(edit, MainActivity.class).get();
		showTab(main, 3);
		TitleDescItem listed = (TitleDescItem)attachmentList(main).getAdapter().getItem(0);
		assertEquals("Hotel receipt | Travel claim 10.3.2026 Customer visit Oulu", listed.getTitle() + " | " + listed.getDescription());

		// "Open attachment" unlinks it
		clickRow(attachmentList(main), 0);
		ActivityController<EditAttachmentActivity> again = next(main, EditAttachmentActivity.class);
		describe(again.get(), "Hotel, two nights");
		clickRow((ListView)again.get().findViewById(R.id.newAttachDescrView), 1);
		ChooseClaimActivity chooseAgain = next(again.get(), ChooseClaimActivity.class).get();
		// Row 0 of openAttachmentView unlinks the attachment. Pressing back on the edit screen
		// then saves it with claim -1 and the new description.
		clickRow((ListView)chooseAgain.findViewById(R.id.openAttachmentView), 0);
		again.pause().resume();
		again.get().onBackPressed();
		assertEquals(-1, stored().get(0).claimId);
		assertEquals("Hotel, two nights", stored().get(0).description);
	}

	@Test
	public void claimsNeedALogin()
	{
		Robolectric.buildActivity(ChooseClaimActivity.class).setup();
		// Without a login the chooser shows the login error at once.
		assertEquals(text(R.string.ERROR_MESSAGE_TICKET), dialogMessage());
	}

	@Test
	public void wrongClaimRepliesShowAnErrorAndFreeTheScreen()
	{
		loggedInMain("anna", "secret");
		// A reply that carries only ReturnCode 0, with no claim data, must give the unknown-data
		// error and close the progress dialog.
		replies.put("GetData", "{\"ReturnCode\":0}");
		ChooseClaimActivity choose = Robolectric.buildActivity(ChooseClaimActivity.class).setup().get();
		waitForDialog(text(R.string.DATA_ERROR_MESSAGE_UNKNOWN));
		assertFalse(spinnerShown());

		ShadowDialog.getLatestDialog().dismiss();
		// A reply that is not JSON at all must give the same error after a refresh.
		replies.put("GetData", "oops");
		choose.findViewById(R.id.chooseClaimRefreshButton).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && text(R.string.DATA_ERROR_MESSAGE_UNKNOWN).equals(dialogMessage()));
		assertFalse(spinnerShown());
	}

	@Test
	public void listedAttachmentIsEditedOnBackOrDeleted() throws Exception
	{
		media.addImage(new byte[] { 1 });
		String path = new File(app().getCacheDir(), "IMG_1.jpg").getPath();
		M2Database db = new M2Database(app());
		// Stores an unlinked row (claim -1) for IMG_1.jpg. Listing and editing it need no login.
		db.insertAttachment(path, "Taxi", -1, 1, 0);
		db.close();
		MainActivity main = openMain().get();
		showTab(main, 3);
		clickRow(attachmentList(main), 0);
		EditAttachmentActivity edit = next(main, EditAttachmentActivity.class).get();
		assertEquals("Taxi", ((TitleDescItem)((ListView)edit.findViewById(R.id.newAttachDescrView)).getAdapter().getItem(0)).getDescription());
		describe(edit, "Taxi to airport");
		// Back saves the edited description; no save button is pressed.
		edit.onBackPressed();
		assertEquals("Taxi to airport", stored().get(0).description);

		main = next(edit, MainActivity.class).get();
		showTab(main, 3);
		clickRow(attachmentList(main), 0);
		edit = next(main, EditAttachmentActivity.class).get();
		// Delete asks first, and the row goes only after OK.
		edit.findViewById(R.id.deleteAttachButton).performClick();
		assertEquals(text(R.string.ASK_DELETE), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored().isEmpty());
	}

	/**
	 * Writes a file whose bytes are its description and sets its modification time. It then stores
	 * a row with that path, claim and user hash, and returns the path.
	 */
	private String addAttachment(String name, String description, int claimId, int userHash, long modified) throws Exception
	{
		File file = new File(app().getCacheDir(), name);
		Files.write(file.toPath(), description.getBytes("UTF-8"));
		file.setLastModified(modified);
		M2Database db = new M2Database(app());
		db.insertAttachment(file.getPath(), description, claimId, 0, userHash);
		db.close();
		return file.getPath();
	}

	@Test
	public void sendAllSendsEachAttachmentAndEmptiesTheList() throws Exception
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		int me = prefs().getInt("UserHash", 0);
		addAttachment("a.jpg", "Hotel", 501, me, 1700000000000L);
		addAttachment("b.png", "Parking", -1, me, 1700000100000L);
		showTab(main, 3);
		main.findViewById(R.id.sendAllAttachButton).performClick();
		// Sending is done once the database is empty and the latest dialog, the progress dialog,
		// has closed.
		waitUntil(() -> stored().isEmpty() && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		String[] sent = uploads.list();
		java.util.Arrays.sort(sent);
		// Two attachments give four uploaded files, a picture and a JSON file for each. After
		// sorting, the first file is the hotel picture and the second carries its claim as
		// ReferenceID 501.
		assertEquals(4, sent.length);
		assertTrue(sent[0].endsWith(".jpg"));
		assertEquals("Hotel", new String(Files.readAllBytes(new File(uploads, sent[0]).toPath()), "UTF-8"));
		assertEquals(501, new JSONObject(new String(Files.readAllBytes(new File(uploads, sent[1]).toPath()), "UTF-8")).getInt("ReferenceID"));
		assertEquals(0, attachmentList(main).getAdapter().getCount());
	}

	@Test
	public void sendingNeedsALoginAndWarnsAboutAnotherUsersAttachments() throws Exception
	{
		// This row belongs to user hash 12345, not the logged-in user, and links claim 502.
		addAttachment("c.jpg", "Lunch", 502, 12345, 1700000000000L);
		MainActivity main = openMain().get();
		showTab(main, 3);
		main.findViewById(R.id.sendAllAttachButton).performClick();
		assertEquals(text(R.string.ERROR_MESSAGE_TICKET), dialogMessage());

		main = loggedInMain("anna", "secret").get();
		showTab(main, 3);
		main.findViewById(R.id.sendAllAttachButton).performClick();
		// After login, the other user's row brings a warning first, and OK goes on with the
		// sending.
		assertEquals(text(R.string.ATTACHMENT_IS_IN_USE_OF_ANOTHER_USER), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> stored().isEmpty());
		File meta = uploads.listFiles((dir, name) -> name.endsWith(".json"))[0];
		// The other user's claim link is not kept: the sent metadata says -1 instead of 502.
		assertEquals(-1, new JSONObject(new String(Files.readAllBytes(meta.toPath()), "UTF-8")).getInt("ReferenceID"));
	}

	@Test
	public void attachmentWhosePictureIsGoneIsDroppedWhenSending() throws Exception
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		String path = addAttachment("d.jpg", "Gone", -1, prefs().getInt("UserHash", 0), 1700000000000L);
		// The picture file is deleted before sending, so its row is dropped and the sending error
		// is shown.
		new File(path).delete();
		showTab(main, 3);
		main.findViewById(R.id.sendAllAttachButton).performClick();
		assertEquals(text(R.string.PICTURE_MISSING_ERROR_SENDING), dialogMessage());
		assertTrue(stored().isEmpty());
	}
}
