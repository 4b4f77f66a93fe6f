/*
 * Drives UseCameraActivity under Robolectric and checks its round trip with the camera. The
 * activity starts an image-capture intent for result whose EXTRA_OUTPUT URI ends in .jpg. When
 * that request comes back with RESULT_OK, the activity finishes with RESULT_OK and puts the output
 * path under IMAGE_PATH. The second case recreates the activity between the request and the
 * result, so the path must reach the new instance.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.seldera.renmai.util.UseCameraActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** UseCameraActivity asks the camera for a photo file and returns that file's path. */
public class CameraJobTest extends JobTest {

	@Test
	public void cameraReturnsThePhotoPathItAskedFor() throws Exception {
		// as the card editor starts it for an avatar
		Intent start = new Intent(RenMaiApplicataion.getInstance(), UseCameraActivity.class).putExtra("capture_flag", 0);
		UseCameraActivity camera = Robolectric.buildActivity(UseCameraActivity.class, start).setup().get();
		final ShadowActivity shadow = shadowOf(camera);
		// waitFor allows the capture request to be queued after setup has returned, instead of
		// demanding it at once.
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(out.getPath().endsWith(".jpg"));

		// The result carries no data intent, so the path under IMAGE_PATH can only come from what
		// the activity kept of its own EXTRA_OUTPUT.
		shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(out.getPath(), shadow.getResultIntent().getStringExtra(UseCameraActivity.IMAGE_PATH));
	}

	@Test
	public void turnedWhileTheCameraIsOpenStillReturnsThePhotoPath() throws Exception {
		Intent start = new Intent(RenMaiApplicataion.getInstance(), UseCameraActivity.class).putExtra("capture_flag", 0);
		ActivityController<UseCameraActivity> controller = Robolectric.buildActivity(UseCameraActivity.class, start).setup();
		final ShadowActivity first = shadowOf(controller.get());
		waitFor(() -> first.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult capture = first.getNextStartedActivityForResult();
		Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		controller.recreate(); // the device is turned while the camera shows
		ShadowActivity shadow = shadowOf(controller.get());
		// The result goes to the new instance from controller.get(), not to the one that sent the
		// request, so the output path has to survive recreation.
		shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(out.getPath(), shadow.getResultIntent().getStringExtra(UseCameraActivity.IMAGE_PATH));
	}
}
