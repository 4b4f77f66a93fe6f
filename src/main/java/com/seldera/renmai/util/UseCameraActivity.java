/*
 * Opens the device camera to take one photo, saves it under the camera path with a timestamp name,
 * and returns that path to the caller. On first creation it shows a wait spinner; a background
 * thread waits half a second, dismisses the spinner and starts the capture intent.
 * onActivityResult returns RESULT_OK with the path in IMAGE_PATH, or RESULT_CANCELED, and finishes
 * in both cases. mImagePath is saved across recreation, so the result still names the file.
 */
package com.seldera.renmai.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.seldera.renmai.R;

import java.io.File;

public class UseCameraActivity extends Activity {

	View mCameraView;
	Activity mContext;
	private ProgressDialog pd_wait;
	private String mImagePath;
	public final static int GET_IMAGE_REQ = 5000;
	public final static int GET_CARD_REQ = 5001;
	public final static String IMAGE_PATH = "image_path";
	public static final String CAPTURE_FLAG = "capture_flag";
	/**
	 * Read from the CAPTURE_FLAG extra. A value of 1 makes onActivityResult pass the image path to
	 * Function_Utility.WriteFileEx; any other value skips that call.
	 */
	int mCaptureFlat = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Recreated while the camera is open (e.g. turned), the screen keeps the path the camera
		// writes to and waits for its result instead of opening it again.
		if (savedInstanceState != null) {
			mCaptureFlat = getIntent().getIntExtra(CAPTURE_FLAG, 0);
			mImagePath = savedInstanceState.getString(IMAGE_PATH);
		} else
			initialUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(IMAGE_PATH, mImagePath);
	}

	public void initialUI() {

		mCaptureFlat = getIntent().getIntExtra(CAPTURE_FLAG, 0);
		DialogWait();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					UmsLog.error(e);
				}
				pd_wait.dismiss();

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE); // 调用android的相机

				long ts = System.currentTimeMillis();
				// The current millisecond count plus .jpg is joined directly to the camera path.
				// It is also the file the camera writes through EXTRA_OUTPUT.
				mImagePath = Function_Utility.getCameraPath() + ts + ".jpg";
				File out = new File(mImagePath);
				Uri uri = Uri.fromFile(out);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 告诉相机拍摄完毕输出图片到该路径
				mContext.startActivityForResult(intent, GET_IMAGE_REQ);
			}
		}).start();

	}

	void DialogWait() {
		pd_wait = new ProgressDialog(mContext);
		String wait_note = mContext.getString(R.string.open_camera_info);

		pd_wait.setMessage(wait_note);
		pd_wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling only hides the spinner; the thread still starts the camera after the delay.
		pd_wait.setCancelable(true);
		pd_wait.show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed capture, or any other request code, returns RESULT_CANCELED with
		// no data.
		if (GET_IMAGE_REQ == requestCode && resultCode == Activity.RESULT_OK) {
			if (mCaptureFlat == 1) {
				Function_Utility.WriteFileEx(mImagePath);
			}
			Intent rsl = new Intent();
			rsl.putExtra(IMAGE_PATH, mImagePath);
			mContext.setResult(Activity.RESULT_OK, rsl);
		} else
			mContext.setResult(Activity.RESULT_CANCELED);
		mContext.finish();
	}

}
