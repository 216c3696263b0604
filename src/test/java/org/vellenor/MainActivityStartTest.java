/*
 * Launches MainActivity from the launcher intent with one back camera and checks start-up. With
 * storage mounted, the device code and token are saved, the camera screen and first-start dialog
 * appear, and the device shows up registered and enabled on the local server. With storage
 * removed, only an error dialog appears, and confirming it finishes the activity.
 */
package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.vellenor.fragments.CameraFragment;
import org.vellenor.gcm.CommonUtilities;
import org.vellenor.utils.Preferences;

/** Job 1: the start, from the launcher. */
@RunWith(AppTestRunner.class)
public class MainActivityStartTest {
	private MainActivity launch() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// One back-facing camera is enough for the camera screen to open.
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

		// Both values are saved during start-up, so they can be read as soon as launch returns
		// with the looper idle.
		String ucode = Preferences.getString(activity, "ucode", "");
		assertTrue(ucode, ucode.matches("^[0-9a-zA-Z]{40,50}$"));
		assertTrue(!Preferences.getString(activity, "token", "").isEmpty());
		// the code is also kept in the app's own files, not on storage that other apps read
		assertEquals(ucode, new String(Files.readAllBytes(new File(activity.getFilesDir(), "phantom/devdata").toPath()), "UTF-8"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "phantom/devdata").exists());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG).isVisible());
		// the first-start dialog
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_message_first_start), shadowOf(dialog).getMessage().toString());

		// the push service's registration id, once the server has it enabled, is stored
		Waits.until(() -> !CommonUtilities.getRegistrationId(activity).isEmpty(), 20);
		// dump returns the server's stored state, and the device whose ucode matches this launch
		// is picked out of its devices array.
		JSONArray devices = ServerCalls.dump().getJSONArray("devices");
		JSONObject device = null;
		for (int i = 0; i < devices.length(); i++) {
			// The last matching entry wins; with no match, device stays null and the getString
			// below fails the test.
			device = devices.getJSONObject(i).getString("ucode").equals(ucode) ? devices.getJSONObject(i) : device;
		}
		assertEquals(CommonUtilities.getRegistrationId(activity), device.getString("device_token"));
		// enabled is compared as the string "1".
		assertEquals("1", device.getString("enabled"));
	}

	@Test
	public void missingStorageShowsTheErrorDialogAndNoScreen() {
		// Set before launch, because the storage check runs during start-up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_text_error_storage_write), shadowOf(dialog).getMessage().toString());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG));
		// Idling runs the work the click posts, after which the activity is finishing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
