package com.lorrora.m2mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import m2service.M2Service;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import android.view.SurfaceHolder;

/** Starts the service stand-in on a free port for each test, and drives the app's screens. */
public abstract class AppTestSupport
{
	protected M2Service service;
	protected File uploads;
	/** What the service answers in place of its own reply, by method: a server that answers wrongly. */
	protected final Map<String, String> replies = new HashMap<>();

	@Before
	public void startService() throws Exception
	{
		uploads = Files.createTempDirectory("m2uploads").toFile();
		service = new M2Service(new File(System.getProperty("m2service.data")), uploads)
		{
			@Override
			protected String answer(String method, JSONObject request, String host) throws JSONException, IOException
			{
				return replies.containsKey(method) ? replies.get(method) : super.answer(method, request, host);
			}
		}.start(0, new File(System.getProperty("m2service.keystore")), System.getProperty("m2service.storepass"));
	}

	@After
	public void stopService()
	{
		service.stop();
	}

	protected Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs()
	{
		return app().getSharedPreferences("M2Preferences", Context.MODE_PRIVATE);
	}

	/** The stand-in as the "Other" server, the way OnServerButton stores it. */
	protected void useStandIn()
	{
		prefs().edit().putString("ServerUrl", "https://127.0.0.1:" + service.getPort() + "/")
				.putString("ServerName", "127.0.0.1:" + service.getPort()).commit();
	}

	/** Runs the main looper until the condition holds (replies come from worker threads). */
	protected static void waitUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	protected static String dialogMessage()
	{
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Presses a button of the latest alert and lets its handler run. */
	protected static void press(int which)
	{
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitForDialog(String message)
	{
		waitUntil(() -> message.equals(dialogMessage()));
	}

	/** Whether a progress dialog still stands over the screen. */
	protected static boolean spinnerShown()
	{
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof android.app.ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	protected String text(int id)
	{
		return app().getString(id);
	}

	protected ActivityController<MainActivity> openMain()
	{
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Logs in through the settings tab with a user of the data file. */
	protected ActivityController<MainActivity> loggedInMain(String user, String password)
	{
		useStandIn();
		prefs().edit().putInt("CurrentPagePosition", 0).commit();
		ActivityController<MainActivity> controller = openMain();
		login(controller.get(), user, password, "ACME");
		waitUntil(() -> !prefs().getString("Ticket", "").isEmpty());
		return controller;
	}

	/** Fills the settings tab and presses the login button. */
	protected static void login(MainActivity main, String user, String password, String company)
	{
		((EditText)main.findViewById(R.id.userIdEdit)).setText(user);
		((EditText)main.findViewById(R.id.passwordEdit)).setText(password);
		((EditText)main.findViewById(R.id.companyIdEdit)).setText(company);
		main.findViewById(R.id.loginButton).performClick();
	}

	/** The device's part: the camera view's surface appears with a size. */
	protected static void surfaceReady(android.view.SurfaceView view, int width, int height)
	{
		ShadowSurfaceView.FakeSurfaceHolder registered = ((ShadowSurfaceView)Shadow.extract(view)).getFakeSurfaceHolder();
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public android.graphics.Rect getSurfaceFrame()
			{
				return new android.graphics.Rect(0, 0, width, height);
			}
		};
		for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(registered.getCallbacks()))
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, width, height);
		}
	}

	protected static void showTab(MainActivity main, int position)
	{
		((ViewPager)main.findViewById(R.id.MainViewPager)).setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
