package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.vellenor.fragments.CameraFragment;
import org.vellenor.utils.Preferences;

/** Job 1: the start, from the launcher. */
@RunWith(AppTestRunner.class)
public class MainActivityStartTest {
	private MainActivity launch() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void launcherStartGetsTokenRegistersAndShowsCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = launch();

		String ucode = Preferences.getString(activity, "ucode", "");
		assertTrue(ucode, ucode.matches("^[0-9a-zA-Z]{40,50}$"));
		assertTrue(!Preferences.getString(activity, "token", "").isEmpty());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG).isVisible());
		// the first-start dialog
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_message_first_start), shadowOf(dialog).getMessage().toString());

		// no push service: the device is still sent, disabled
		JSONArray devices = ServerCalls.dump().getJSONArray("devices");
		boolean sent = false;
		for (int i = 0; i < devices.length(); i++) {
			sent |= devices.getJSONObject(i).toString().contains(ucode) && devices.getJSONObject(i).getString("enabled").equals("0");
		}
		assertTrue(devices.toString(), sent);
	}

	@Test
	public void missingStorageShowsTheErrorDialogAndNoScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_text_error_storage_write), shadowOf(dialog).getMessage().toString());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
