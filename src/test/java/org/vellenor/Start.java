/*
 * Launches one activity in Robolectric with an intent chosen by the "start" system property, then
 * drains the main looper for about three seconds so that replies and posted work can land. It then
 * prints which activity, which visible fragments and whether a dialog are showing. Last, it writes
 * a PNG of the window with any showing dialog drawn centred over it. The send case first registers
 * the picture with MediaProvider, so the intent carries the Uri it returns.
 */
package org.vellenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches the app in Robolectric against the replacement server as a phone would,
 * prints the screen that shows and saves a screenshot. -Dstart picks the intent: "launcher" (the
 * default), "view:vellenor://view/KEY" (the VIEW link on a share link's page) or
 * "send:/path/picture.jpg" (a picture shared from another app); -Dscreenshot names the PNG
 * (target/start.png).
 */
@RunWith(AppTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Set before the activity is built, so that setup already sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String start = System.getProperty("start", "launcher");
		Class<? extends Activity> activity = MainActivity.class;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (start.startsWith("view:")) {
			activity = ViewerActivity.class;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(start.substring(5)));
		} else if (start.startsWith("send:")) {
			MediaProvider.install();
			// The timestamp is in seconds since the epoch, hence the division of the millisecond
			// clock by 1000.
			Uri picture = MediaProvider.addFile(new File(start.substring(5)), System.currentTimeMillis() / 1000);
			intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
		}
		// Only the view case switches to ViewerActivity; the launcher and send intents both go to
		// MainActivity.
		intent.setClass(RuntimeEnvironment.getApplication(), activity);
		Activity shown = Robolectric.buildActivity(activity, intent).setup().get();
		// Thirty rounds of idling with 100 ms sleeps give work on other threads about three
		// seconds to post results back. A single idle would miss replies that arrive later.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		String screen = shown.getClass().getSimpleName();
		if (shown instanceof FragmentActivity) {
			// Visible fragments are appended in the manager's order, giving for example
			// "MainActivity > CameraFragment"; null entries in the list are skipped.
			for (Fragment f : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
				if (f != null && f.isVisible()) {
					screen += " > " + f.getClass().getSimpleName();
				}
			}
		}
		// The latest dialog may be null or already dismissed, so both are checked here and again
		// before drawing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen += " + dialog";
		}
		System.out.println("SCREEN: " + screen + (shown.isFinishing() ? " (finishing)" : ""));

		View decor = shown.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. The dialog has its own window, so it is
		// drawn onto the same canvas separately.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		decor.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// Translating by half the size difference centres the dialog: a 480x800 window and a
			// 400x300 dialog shift by (40, 250).
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File file = new File(System.getProperty("screenshot", "target/start.png"));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("SCREENSHOT: " + file.getAbsolutePath());
	}
}
