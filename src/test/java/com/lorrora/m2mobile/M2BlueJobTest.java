/*
 * Tests the M2Blue tab, whose text and button depend on being logged in and on the device having a
 * screen lock. The button starts M2BlueWebViewActivity for a result, on the address the service
 * returns. The web screen is driven by handing logout addresses to its WebViewClient's
 * onPageStarted. It then finishes with RESULT_OK, and the result is fed back to the main activity,
 * whose response shows as a dialog or the lack of one.
 */
package com.lorrora.m2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J17 M2Blue. */
@RunWith(RobolectricTestRunner.class)
public class M2BlueJobTest extends AppTestSupport
{
	/**
	 * Sets whether the keyguard reports a secure device, which is the screen-lock condition the
	 * tab checks.
	 */
	private void screenLock(boolean on)
	{
		shadowOf((KeyguardManager)app().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(on);
	}

	private static String tabText(MainActivity main)
	{
		return ((TextView)main.findViewById(R.id.m2BlueMainView)).getText().toString();
	}

	/** Opens M2Blue and returns the web view screen on the address the service gave. */
	private M2BlueWebViewActivity openM2Blue(MainActivity main)
	{
		showTab(main, 4);
		assertEquals(text(R.string.M2BLUE_INFO), tabText(main));
		main.findViewById(R.id.openM2BlueButton).performClick();
		// The button asks the service first, so the start for result appears only after its
		// answer.
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(M2BlueWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		M2BlueWebViewActivity blue = Robolectric.buildActivity(M2BlueWebViewActivity.class, started.intent).setup().get();
		WebView web = (WebView)blue.findViewById(R.id.simpleWebView);
		// The expected address carries the test service's port and the user id as a query.
		assertEquals("https://127.0.0.1:" + service.getPort() + "/M2Blue/Index?user=anna", shadowOf(web).getLastLoadedUrl());
		return blue;
	}

	private static Intent reach(M2BlueWebViewActivity blue, String url)
	{
		WebView web = (WebView)blue.findViewById(R.id.simpleWebView);
		// Reports a page start straight to the installed client, as navigating to that address
		// would.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertTrue(blue.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(blue).getResultCode());
		return shadowOf(blue).getResultIntent();
	}

	@Test
	public void openM2BlueAndEndItOnATicketTimeout()
	{
		screenLock(true);
		MainActivity main = loggedInMain("anna", "secret").get();
		M2BlueWebViewActivity blue = openM2Blue(main);
		// A logout address with reason=ticket counts as a ticket timeout and brings up its dialog.
		Intent result = reach(blue, "https://127.0.0.1/Logout/MobileTicket?reason=ticket");
		shadowOf(main).receiveResult(new Intent(main, M2BlueWebViewActivity.class), Activity.RESULT_OK, result);
		assertEquals(text(R.string.M2BLUE_TICKET_TIMEOUT), dialogMessage());
	}

	@Test
	public void sessionLogoutEndsM2BlueSilently()
	{
		screenLock(true);
		MainActivity main = loggedInMain("anna", "secret").get();
		// A logout address without a reason gives no timeout dialog.
		Intent result = reach(openM2Blue(main), "https://127.0.0.1/logout/MOBILEINDEX");
		shadowOf(main).receiveResult(new Intent(main, M2BlueWebViewActivity.class), Activity.RESULT_OK, result);
		assertNotEquals(text(R.string.M2BLUE_TICKET_TIMEOUT), dialogMessage());
	}

	@Test
	public void tabNeedsALoginAndAScreenLock()
	{
		MainActivity main = openMain().get();
		showTab(main, 4);
		// Logged out, the tab shows the not-logged text and the button is disabled.
		assertEquals(text(R.string.M2BLUE_NOT_LOGGED), tabText(main));
		assertFalse(main.findViewById(R.id.openM2BlueButton).isEnabled());

		main = loggedInMain("anna", "secret").get();
		showTab(main, 4);
		// Logged in without a screen lock, the button stays disabled and the tab shows the no-PIN
		// text.
		assertEquals(text(R.string.M2BLUE_NO_PIN_CODE), tabText(main));
		assertFalse(main.findViewById(R.id.openM2BlueButton).isEnabled());
	}

	@Test
	public void loginMadeWithoutAScreenLockIsOfferedANewLogin()
	{
		loggedInMain("anna", "secret");
		// The lock is turned on only after logging in, so the stored login was made on an
		// unsecured device.
		screenLock(true);
		ActivityController<MainActivity> controller = openMain();
		MainActivity main = controller.get();
		showTab(main, 4);
		assertTrue(main.findViewById(R.id.openM2BlueButton).isEnabled());
		main.findViewById(R.id.openM2BlueButton).performClick();
		assertEquals(text(R.string.M2BLUE_DEVICE_NOT_SECURED), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		// Accepting clears the ticket and moves the pager back to the settings tab for a new
		// login.
		assertEquals("", prefs().getString("Ticket", "x"));
		assertEquals(0, ((ViewPager)main.findViewById(R.id.MainViewPager)).getCurrentItem());
	}

	@Test
	public void refusedTicketShowsTheServiceErrorInsteadOfOpening()
	{
		screenLock(true);
		MainActivity main = loggedInMain("anna", "secret").get();
		// The service refuses this ticket, so the click shows the ticket error and starts nothing.
		prefs().edit().putString("Ticket", "expired").commit();
		showTab(main, 4);
		main.findViewById(R.id.openM2BlueButton).performClick();
		waitForDialog(text(R.string.ERROR_MESSAGE_WS_TICKET));
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
	}
}
