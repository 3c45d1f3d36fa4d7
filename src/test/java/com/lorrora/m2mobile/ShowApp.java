/*
 * Builds MainActivity under Robolectric with native graphics and prints each visible text view
 * with its text or hint and, if clickable, its enabled state. It then draws the window into
 * target/app.png and takes the activity through pause, stop and destroy. main runs the class
 * through JUnitCore so it can be started as a program, and the exit code says whether it passed.
 */
package com.lorrora.m2mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (`mvn -q test-compile exec:java`): runs the real MainActivity under
 * Robolectric through its lifecycle, prints what the screen shows and writes target/app.png.
 * Not a *Test, so surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp
{
	@Test
	public void show() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		print(root, "");
		// The bitmap takes the decor view's laid-out size; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/app.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/app.png");
		// Runs the rest of the lifecycle so the activity is torn down before exit.
		controller.pause().stop().destroy();
	}

	private static void print(View view, String indent)
	{
		// Views not shown, or with no visible area, are skipped along with all their children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect()))
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView)view;
			// Empty text prints the hint in brackets, and "[null]" when there is no hint.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' ')
					+ (view.isClickable() ? (view.isEnabled() ? " (enabled)" : " (disabled)") : ""));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
	}

	public static void main(String[] args)
	{
		// Set before the run starts so the Robolectric runner reads it.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(ShowApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		// Exit code 0 only if the test passed, so a calling script can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
