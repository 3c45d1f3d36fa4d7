/*
 * Tests the settings tab: the tabs and server shown on start, choosing a server, logging in and
 * out, the login errors, QR-code login through a simulated camera, and the ticket check that runs
 * when the user comes back to settings. Server and login state are read back from shared
 * preferences. The scanner is fed frames built with ZXing and driven through the shadow camera and
 * surface. The last test restarts the service to make a stored ticket fail.
 */
package com.lorrora.m2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** J1 open the app, J2 choose the server, J3 log in and out, J4 QR login, J5 ticket check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestSupport
{
	@Test
	public void opensOnSettingsTabWithFiveTabsAndFirstServer()
	{
		// Tab titles are read through the pager adapter, in order.
		MainActivity main = openMain().get();
		ViewPager pager = (ViewPager)main.findViewById(R.id.MainViewPager);
		String[] titles = new String[pager.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = pager.getAdapter().getPageTitle(i).toString();
		assertEquals("[Settings, Info, Travels, Attachments, M2Blue]", java.util.Arrays.toString(titles));
		assertEquals(0, pager.getCurrentItem());
		assertEquals("M2 Cloud", ((Button)main.findViewById(R.id.serverButton)).getText().toString());
		// With nothing stored, the first server is chosen and its URL saved.
		assertEquals("https://m2.example.com/", prefs().getString("ServerUrl", ""));
		assertEquals("Status: not logged in", ((TextView)main.findViewById(R.id.loginStatusText)).getText().toString());
		assertFalse(main.findViewById(R.id.forgetButton).isEnabled());
	}

	@Test
	public void storedServerUrlIsNormalisedOnStart()
	{
		// The leading space and everything after the host's slash are dropped, leaving scheme,
		// host and one trailing slash.
		prefs().edit().putString("ServerUrl", " https://m2.example.org/ services/M2RE/GetTicket").commit();
		openMain();
		assertEquals("https://m2.example.org/", prefs().getString("ServerUrl", ""));
	}

	@Test
	public void otherServerFillsTheTemplateAndEmptyNameChangesNothing()
	{
		MainActivity main = openMain().get();
		// A blank name is ignored and the URL stays as it was.
		chooseOther(main, "   ");
		assertEquals("https://m2.example.com/", prefs().getString("ServerUrl", ""));
		chooseOther(main, "127.0.0.1:8443");
		assertEquals("https://127.0.0.1:8443/", prefs().getString("ServerUrl", ""));
		assertEquals("127.0.0.1:8443", ((Button)main.findViewById(R.id.serverButton)).getText().toString());
		main.findViewById(R.id.serverButton).performClick();
		// Picking item 0 again restores the first server's URL.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals("https://m2.example.com/", prefs().getString("ServerUrl", ""));
	}

	private static void chooseOther(MainActivity main, String name)
	{
		main.findViewById(R.id.serverButton).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the server list opens the dialog that asks for a name.
		list.getListView().performItemClick(null, 1, 1);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(input).getView()).setText(name);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so any work the positive button posted has run before the caller
		// reads preferences.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void loginStoresTicketAndLogoutClearsIt()
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		assertEquals("Status: logged in", ((TextView)main.findViewById(R.id.loginStatusText)).getText().toString());
		assertFalse(main.findViewById(R.id.userIdEdit).isEnabled());
		assertFalse(main.findViewById(R.id.loginButton).isEnabled());
		// The password field is emptied after a login.
		assertEquals("", ((EditText)main.findViewById(R.id.passwordEdit)).getText().toString());
		// A non-zero user hash is stored; its value is not checked.
		assertTrue(prefs().getInt("UserHash", 0) != 0);
		main.findViewById(R.id.forgetButton).performClick();
		// The default "x" shows that the key still exists but holds an empty ticket.
		assertEquals("", prefs().getString("Ticket", "x"));
		assertTrue(main.findViewById(R.id.loginButton).isEnabled());
	}

	@Test
	public void loginErrors()
	{
		useStandIn();
		MainActivity main = openMain().get();
		// An empty password fails before any request is sent, so the dialog is already there.
		login(main, "anna", "", "ACME");
		assertEquals(text(R.string.LOGIN_ERROR_MESSAGE_MISSING), dialogMessage());

		// The service rejects the wrong password and no ticket is stored.
		login(main, "anna", "wrong", "ACME");
		waitForDialog(text(R.string.ERROR_MESSAGE_WS_CREDENTIALS));
		assertEquals("", prefs().getString("Ticket", ""));

		// An answer that can't be parsed gives the unknown data error.
		replies.put("GetTicket", "oops");
		login(main, "anna", "secret", "ACME");
		waitForDialog(text(R.string.DATA_ERROR_MESSAGE_UNKNOWN));
		assertEquals("", prefs().getString("Ticket", ""));

		// A host name with spaces can't form a URL, so the check fails before sending.
		prefs().edit().putString("ServerUrl", "https://no such host/").commit();
		login(main, "anna", "secret", "ACME");
		assertEquals(text(R.string.LOGIN_ERROR_MESSAGE_INVALID_URL), dialogMessage());
	}

	@Test
	public void cancelledLoginLeavesTheInfoRequestsWorking()
	{
		useStandIn();
		MainActivity main = openMain().get();
		login(main, "anna", "secret", "ACME");
		// The login's progress dialog is the latest dialog; cancelling it has to clear
		// mPostHandler, which the reflection read checks.
		ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
		progress.cancel();
		waitUntil(() -> true);
		assertNull(ReflectionHelpers.getField(main, "mPostHandler"));
		// A later login goes through and the info tab still gets its counts
		login(main, "anna", "secret", "ACME");
		// The second login stores a ticket, and the info tab then loads its four rows.
		waitUntil(() -> !prefs().getString("Ticket", "").isEmpty());
		showTab(main, 1);
		InfoView info = (InfoView)main.findViewById(R.id.infoMainView);
		waitUntil(() -> info.getAdapter() != null && info.getAdapter().getCount() == 4);
	}

	@Test
	public void qrCodeLogsInWithGuid() throws Exception
	{
		// The permission is granted first, so the button starts the scanner instead of asking for
		// it.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = openMain().get();
		main.findViewById(R.id.readQrButton).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(QrReaderActivity.class.getName(), started.getComponent().getClassName());

		QrReaderActivity reader = startScanner(started);
		// Two fields are too few, so the code is rejected without a request.
		showQrCode(reader, "anna;ACME");
		assertEquals(text(R.string.ERROR_MESSAGE_WS_INVALID_QRCODE), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().cancel();

		// Four fields: user, company, server and guid; the service doesn't know this guid, so the
		// rejection comes after a request and no ticket is stored.
		showQrCode(reader, "anna;ACME;127.0.0.1:" + service.getPort() + ";unknown-guid");
		waitForDialog(text(R.string.ERROR_MESSAGE_WS_INVALID_QRCODE));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals("", prefs().getString("Ticket", ""));

		// The known guid logs in, and the scanner finishes once user, company, server URL and
		// server name are saved.
		showQrCode(reader, "anna;ACME;127.0.0.1:" + service.getPort() + ";7d1c4e2a-anna");
		waitUntil(reader::isFinishing);
		assertFalse(prefs().getString("Ticket", "").isEmpty());
		assertEquals("anna", prefs().getString("UserId", ""));
		assertEquals("ACME", prefs().getString("CompanyId", ""));
		assertEquals("https://127.0.0.1:" + service.getPort() + "/", prefs().getString("ServerUrl", ""));
		assertEquals("127.0.0.1:" + service.getPort(), prefs().getString("ServerName", ""));
	}

	private QrReaderActivity startScanner(Intent intent)
	{
		// A back-facing camera at index 0 is registered before the activity opens one.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		ActivityController<QrReaderActivity> controller = Robolectric.buildActivity(QrReaderActivity.class, intent).setup();
		QrReaderActivity reader = controller.get();
		// Reports the preview surface as ready at 640x480, as a device would once the view exists.
		surfaceReady((SurfaceView)reader.findViewById(R.id.cameraView), 640, 480);
		return reader;
	}

	@Test
	public void scannerResumesAfterACancelAndLetsGoOfTheCamera() throws Exception
	{
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		QrReaderActivity reader = startScanner(new Intent(app(), QrReaderActivity.class));
		// The scanner's own camera object, read by reflection so its shadow can fire callbacks.
		Camera camera = ReflectionHelpers.getField(reader, "mCamera");

		// a server that takes the request and never answers; focus completes while it waits
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The socket is bound with a backlog of one and never accepts, so the request waits
			// and the progress dialog stays up.
			showQrCode(reader, "anna;ACME;127.0.0.1:" + silent.getLocalPort() + ";7d1c4e2a-anna");
			// Autofocus completes while the request is still waiting.
			shadowOf(camera).invokeAutoFocusCallback(true, camera);
			((ProgressDialog)ShadowDialog.getLatestDialog()).cancel();
			waitUntil(() -> true);
			// After the cancel the scanner has asked for focus again, so scanning goes on.
			assertTrue(shadowOf(camera).hasRequestedAutoFocus());
			// A new code is read and rejected, showing that preview frames are handled again.
			showQrCode(reader, "anna;ACME");
			assertEquals(text(R.string.ERROR_MESSAGE_WS_INVALID_QRCODE), dialogMessage());
		}

		// the surface goes away when the scanner goes to the background
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)Shadow.extract(reader.findViewById(R.id.cameraView))).getFakeSurfaceHolder();
		// The callbacks are copied first so that one removing itself during the call doesn't break
		// the loop; destroying the surface has to release the camera.
		for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks()))
			callback.surfaceDestroyed(holder);
		assertTrue(shadowOf(camera).isReleased());
	}

	/** One camera preview frame (Y plane, then chroma) that shows the code. */
	private static void showQrCode(QrReaderActivity reader, String content) throws Exception
	{
		Camera camera = ReflectionHelpers.getField(reader, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square as tall as the preview, placed in the middle of its width.
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size.height, size.height);
		// A Y plane of width*height bytes plus half as much again for chroma; for 640x480 that is
		// 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 makes the chroma neutral; every Y byte is overwritten below.
		java.util.Arrays.fill(frame, (byte)128);
		// Left edge of the centred square: (640 - 480) / 2 = 80 for a 640x480 preview; dark
		// modules become 0 and all else 255.
		int left = (size.width - size.height) / 2;
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte)(x >= left && x < left + size.height && matrix.get(x - left, y) ? 0 : 255);
		// Delivers the frame as a preview callback, as if the camera had captured it.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void swipingToSettingsTestsTheTicket() throws Exception
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		// Leaving settings and coming back runs the ticket check; with the service's normal answer
		// the ticket stays.
		showTab(main, 1);
		showTab(main, 0);
		waitUntil(() -> true);
		// The sleep and the waits around it give the check time to finish before the ticket is
		// read.
		Thread.sleep(300);
		waitUntil(() -> true);
		assertFalse(prefs().getString("Ticket", "").isEmpty());

		// the same answer in quotes
		replies.put("TestTicket", "\"0\"");
		// Resetting the stored status to 0 makes the wait below see the 200 of this new check, not
		// one left from the last.
		prefs().edit().putInt("ResponseStatus", 0).commit();
		showTab(main, 1);
		showTab(main, 0);
		// A quoted "0" answer is accepted like the plain one, leaving an empty stored response and
		// the ticket in place.
		waitUntil(() -> prefs().getInt("ResponseStatus", 0) == 200 && prefs().getString("Response", "x").isEmpty());
		assertFalse(prefs().getString("Ticket", "").isEmpty());
		replies.remove("TestTicket");

		int port = service.getPort();
		// After restarting the service on the same port, the next check fails with the ticket
		// error, the ticket is cleared and login is enabled again.
		service.stop();
		service = new m2service.M2Service(new java.io.File(System.getProperty("m2service.data")), uploads)
				.start(port, new java.io.File(System.getProperty("m2service.keystore")), System.getProperty("m2service.storepass"));
		showTab(main, 1);
		showTab(main, 0);
		waitForDialog(text(R.string.ERROR_MESSAGE_WS_TICKET));
		assertEquals("", prefs().getString("Ticket", "x"));
		assertTrue(main.findViewById(R.id.loginButton).isEnabled());
	}
}
