/*
 * Drives one launch against the local server and asserts nothing. The host is set before the
 * activity is built, so the requests it fires on start reach 127.0.0.1. The decor view is then
 * measured, laid out and drawn off-screen at display size, and the screen stack is scanned from
 * the top for its first visible child. The finally block stops the server even when a step throws.
 */
package com.seldera.renmai;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.RenmaiServer;

/**
 * The program's start on this host: the server replacement on 127.0.0.1, then the launcher.
 * Saves what shows to target/renmai-start.png and prints the visible screen.
 * Run: mvn -q test -Dtest=RenMaiStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenMaiStart {

	@Test
	public void start() throws Exception {
		RenmaiServer server = RenmaiServer.start();
		try {
			// Set before the activity exists, so the requests it sends while starting go to the
			// local server.
			RenMaiApplicataion.setHost("127.0.0.1");
			RenMaiActivity activity = Robolectric.buildActivity(RenMaiActivity.class).setup().get();
			// Lets the start-up requests (crash report, upgrade check) answer.
			Thread.sleep(1000);
			// Runs the main-looper tasks posted by those responses, so the screen reflects them
			// before it is drawn.
			shadowOf(Looper.getMainLooper()).idle();

			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			View decor = activity.getWindow().getDecorView();
			// The decor is measured and laid out at exactly the display's pixel size before
			// drawing, so the view tree and the bitmap share one size.
			decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
			Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			new File("target").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/renmai-start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			ViewGroup screens = (ViewGroup) activity.findViewById(R.id.pre_login_view).getParent();
			// Children are scanned from last to first because later children draw above earlier
			// ones; the first visible one found is the screen on top.
			for (int i = screens.getChildCount() - 1; i >= 0; i--) {
				View screen = screens.getChildAt(i);
				if (screen.getVisibility() == View.VISIBLE) {
					System.out.println("Screen: " + activity.getResources().getResourceEntryName(screen.getId()));
					break;
				}
			}
			System.out.println("Screenshot: target/renmai-start.png");
		} finally {
			server.stop();
		}
	}
}
