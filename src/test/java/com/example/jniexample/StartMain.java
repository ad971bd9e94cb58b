package com.example.jniexample;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): plays Android's part, launching the manifest's MAIN/LAUNCHER activity,
 * prints the log and writes a PNG of the screen to target/start.png.
 * Its name is not one surefire runs by default: only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

	@Test
	public void start() throws Exception {
		// Sends every Android log line to the console.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		// This is null when the manifest declares no launcher activity, and the next line then
		// fails.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup creates, starts and resumes the activity. Idling then runs posted work before
		// drawing.
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws if layout left the width or height at 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist. PNG
		// ignores the quality of 100.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + activityClass.getName() + " written to target/start.png");
	}
}
