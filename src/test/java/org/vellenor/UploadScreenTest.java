/*
 * Drives MainActivity's upload screen end to end under Robolectric against the test server reached
 * through ServerCalls. Each test starts the activity with launch, reaches the UploadFragment
 * either by changeToUploadFragment from the camera path or by an ACTION_SEND intent, and usually
 * waits for the upload the screen begins on opening by polling its uploadFlag field. Assertions
 * read the screen's views, the files it writes under the external files directory (camtmp/tmp.jpg,
 * tmp/thumbnail.jpg, camtmp/<file_id>.jpg) and the server's records of this device's uploads,
 * picked out by the ucode kept in Preferences. Every helper but jpeg and the static ones needs
 * launch to have run first, since they go through activity and the fragment found by its tag. Work
 * posted to the main looper runs only when idle() or a wait drains it.
 */
package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.vellenor.fragments.CameraFragment;
import org.vellenor.fragments.ShareImageFragment;
import org.vellenor.fragments.UploadFragment;
import org.vellenor.utils.Encrypter;
import org.vellenor.utils.Preferences;

/** Job 3: the upload screen, and pictures shared from other apps. */
@RunWith(AppTestRunner.class)
public class UploadScreenTest {
	/**
	 * Each test gets a fresh folder for its generated pictures, removed when the test ends.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity activity;

	private void launch(Intent intent) {
		// Storage reported mounted and one back-facing camera registered at index 0 before the
		// activity is built, so the camera screen it starts on can open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// setClass keeps the caller's action, type and extras and only makes the target explicit;
		// setup() then runs the activity through create, start and resume.
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
	}

	/** A picture from the camera screen's strip opens the upload screen; waits for its upload. */
	private void open(File picture) throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		activity.changeToUploadFragment(picture.getPath(), true, false);
		idle();
		uploaded();
	}

	/** Waits for the upload the screen starts at once. */
	private void uploaded() throws Exception {
		final UploadFragment screen = screen();
		// The flag is private, so it is read by reflection; the wait fails if it is not true
		// within the limit.
		Waits.until(() -> (Boolean) ReflectionHelpers.getField(screen, "uploadFlag"), 60);
	}

	private void open() throws Exception {
		// A uniform grey 800 x 600 picture for tests whose checks do not depend on its content.
		open(jpeg(800, 600, Color.GRAY, Color.GRAY));
	}

	private UploadFragment screen() {
		// Answers null once the fragment has left the manager, which the submit and back tests
		// check after the screen closes.
		return (UploadFragment) activity.getSupportFragmentManager().findFragmentByTag(UploadFragment.TAG);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// Goes through screen().getView(), so it throws if the upload screen has already been
		// removed.
		return (T) screen().getView().findViewById(id);
	}

	private boolean shown(String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment still held by the manager but hidden counts as not shown.
		return fragment != null && fragment.isVisible();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static void idle() {
		// The main looper is paused in these tests, so clicks and touches that post work need this
		// before their effects can be read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A w x h JPEG, its top half one colour, its bottom half another. */
	private File jpeg(int w, int h, int top, int bottom) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The whole bitmap takes the bottom colour first and the top half is painted over it; for
		// h = 1536 the rectangle covers rows 0 to 767.
		bitmap.eraseColor(bottom);
		Paint paint = new Paint();
		paint.setColor(top);
		new Canvas(bitmap).drawRect(0, 0, w, h / 2, paint);
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// JPEG at quality 95 keeps colours close but not exact, which is why pixel checks go
		// through near() with a tolerance.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** My uploads on the server, oldest first. */
	private List<JSONObject> mine() throws Exception {
		JSONArray all = ServerCalls.dump().getJSONArray("uploads");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			// Only uploads whose owner equals the stored ucode count, so uploads other users make
			// on the same server are left out.
			if (all.getJSONObject(i).getString("owner").equals(Preferences.getString(activity, "ucode", ""))) mine.add(all.getJSONObject(i));
		}
		return mine;
	}

	/** Submits, waits for the share screen and answers my saved upload. */
	private JSONObject submit() throws Exception {
		view(R.id.submit_data).performClick();
		Waits.until(() -> shown(ShareImageFragment.TAG), 60);
		// The last of this device's uploads is taken as the one just submitted; the submit
		// screen's opening upload stays unsaved until then, as the first test shows.
		JSONObject saved = mine().get(mine().size() - 1);
		assertTrue(saved.getBoolean("saved"));
		return saved;
	}

	/** The uploaded picture as kept in camtmp/<file_id>.jpg, the same as the server's. */
	private Bitmap kept(JSONObject upload) throws Exception {
		File file = new File(activity.getExternalFilesDir(null), "camtmp/" + upload.getInt("file_id") + ".jpg");
		// Comparing the local file's SHA-1 with the server's record proves the copy kept is the
		// one the server holds before it is decoded.
		assertEquals(upload.getString("sha1"), Encrypter.cryptFile(file.getPath(), "SHA-1"));
		return BitmapFactory.decodeFile(file.getPath());
	}

	private int pixel(int id, int x, int y) {
		// Fails with a ClassCastException unless the ImageView holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap().getPixel(x, y);
	}

	private static boolean near(int a, int b, int tolerance) {
		// Red, green and blue are compared one by one and alpha is ignored; rgb(90, 140, 200)
		// against rgb(95, 138, 196) is near at tolerance 6, since the channel differences are 5, 2
		// and 4.
		return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
	}

	private static AlertDialog dialog() {
		// The most recent alert of the whole test, which may be one left from an earlier step;
		// tests that need a new one compare it with the dialog they saw before.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0 and meta state is 0; the event is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Touches a colour swatch where it shows now. */
	private void pick(int swatch) {
		// Idling first lets the palette's pending layout and visibility changes apply before the
		// swatch's on-screen rectangle is read; the touch then goes to the palette container at
		// that rectangle's centre.
		idle();
		Rect r = new Rect();
		view(swatch).getGlobalVisibleRect(r);
		touch(view(R.id.colorPallet), MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
	}

	private static void stroke(View view, float x0, float y0, float x1, float y1) {
		// Down, one move at the midpoint, a move at the end and up; a stroke from (10, 10) to
		// (100, 100) passes through (55, 55).
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	private static Intent send(File file) {
		// The provider must be installed before a file is registered with it; the content URI it
		// returns becomes the shared stream.
		MediaProvider.install();
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, MediaProvider.addFile(file, 1));
	}

	@Test
	public void preparesAnUprightPictureAndMosaicAndUploadsThemAtOnce() throws Exception {
		// 2048 x 1536, red above blue, to be turned a quarter clockwise
		File picture = jpeg(2048, 1536, Color.RED, Color.BLUE);
		// Orientation 6 is written into the file's EXIF so the screen has to turn the picture
		// before using it.
		ExifInterface exif = new ExifInterface(picture.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		open(picture);

		File tmp = new File(activity.getExternalFilesDir(null), "camtmp/tmp.jpg");
		Bitmap upright = BitmapFactory.decodeFile(tmp.getPath());
		// The turned picture is 1536 x 2048 and is kept halved at 768 x 1024; after the quarter
		// turn the red top half lies on the right, so x = 700 is red and x = 60 is blue.
		assertEquals(768, upright.getWidth());
		assertEquals(1024, upright.getHeight());
		assertTrue(near(Color.RED, upright.getPixel(700, 512), 40));
		assertTrue(near(Color.BLUE, upright.getPixel(60, 512), 40));
		File thumbnail = new File(activity.getExternalFilesDir(null), "tmp/thumbnail.jpg");
		// The thumbnail is kept at 25 x 34 beside the picture.
		assertEquals(25, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
		assertEquals(34, BitmapFactory.decodeFile(thumbnail.getPath()).getHeight());

		// One upload already exists before any submit, matching tmp.jpg and the thumbnail's size,
		// and it stays unsaved until the settings are submitted.
		assertEquals(1, mine().size());
		assertEquals(Encrypter.cryptFile(tmp.getPath(), "SHA-1"), mine().get(0).getString("sha1"));
		assertEquals(thumbnail.length(), mine().get(0).getLong("thumbnail_size"));
		assertFalse(mine().get(0).getBoolean("saved"));
	}

	@Test
	public void filterButtonsShowEachFilterAndSubmitBakesTheChosenOne() throws Exception {
		int colour = Color.rgb(90, 140, 200);
		open(jpeg(640, 480, colour, colour));
		// The edit button shows the filter strip, whose thumbnails are read below.
		view(R.id.pic_edit).performClick();
		assertEquals(View.VISIBLE, view(R.id.filterScrollView).getVisibility());

		List<Integer> looks = new ArrayList<Integer>();
		// The ids run in the order of the strip; each thumbnail must be square at
		// FILTER_THUMB_SIZE and differ at (96, 96) from every earlier one by more than 8 in some
		// channel.
		for (int id : new int[] {R.id.normal, R.id.monochrome, R.id.brannan, R.id.gotham, R.id.hefe, R.id.lordkelvin, R.id.nashville, R.id.xpro}) {
			Bitmap thumb = ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
			assertEquals(UploadFragment.FILTER_THUMB_SIZE, thumb.getWidth());
			assertEquals(UploadFragment.FILTER_THUMB_SIZE, thumb.getHeight());
			for (int other : looks) assertFalse(near(thumb.getPixel(96, 96), other, 8));
			looks.add(thumb.getPixel(96, 96));
		}
		// The first, unfiltered thumbnail keeps the picture's own colour within 6.
		assertTrue(near(colour, looks.get(0), 6));

		// Index 3 is gotham in the order of the ids above.
		int gotham = looks.get(3);
		view(R.id.gotham).performClick();
		assertTrue(near(gotham, pixel(R.id.imageView, 320, 240), 4));
		assertTrue(near(gotham, kept(submit()).getPixel(320, 240), 6));
		// Two uploads: the one from opening and the filtered picture sent again on submit.
		assertEquals(2, mine().size());
	}

	@Test
	public void drawingTakesTheTenColoursUndoesClearsAndIsBakedAtThePictureScale() throws Exception {
		open(jpeg(800, 600, Color.WHITE, Color.WHITE));
		view(R.id.btnDrawStart).performClick();
		// The palette's first child holds the ten swatches; each pick must set the draw button's
		// background to that swatch's colour.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) view(R.id.colorPallet)).getChildAt(0);
		for (int i = 0; i < 10; i++) {
			pick(swatches.getChildAt(i).getId());
			assertEquals(((ColorDrawable) swatches.getChildAt(i).getBackground()).getColor(),
					((ColorDrawable) view(R.id.btnDrawStart).getBackground()).getColor());
		}

		TouchPaint paint = view(R.id.drawView);
		stroke(paint, 10, 10, 100, 100);
		// cleared while the next stroke is under way: that stroke takes no more points
		touch(paint, MotionEvent.ACTION_DOWN, 10, 50);
		touch(paint, MotionEvent.ACTION_MOVE, 100, 50);
		// A long click on the undo button asks before clearing everything; the positive button
		// clears.
		view(R.id.btnDrawBack).performLongClick();
		assertEquals(activity.getString(R.string.label_message_draw_all_clear), message());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		touch(paint, MotionEvent.ACTION_MOVE, 120, 50);
		touch(paint, MotionEvent.ACTION_UP, 120, 50);
		idle();
		// The moves made after the clear add no points, so nothing is left to draw.
		assertFalse(paint.checkDrawData());

		// Red draws the diagonal x = y and blue the other one, x + y = 110.
		pick(R.id.colorSelectRed);
		stroke(paint, 10, 10, 100, 100);
		pick(R.id.colorSelectBlue);
		stroke(paint, 100, 10, 10, 100);
		// The undo button shows the colour of the stroke it would undo; after one undo it shows
		// red, the stroke now last.
		assertEquals(Color.BLUE, ((ColorDrawable) view(R.id.btnDrawBack).getBackground()).getColor());
		view(R.id.btnDrawBack).performClick();
		assertEquals(Color.RED, ((ColorDrawable) view(R.id.btnDrawBack).getBackground()).getColor());
		view(R.id.btn_finish_draw).performClick();

		// the red stroke at the picture's scale; the undone blue one crossed it at (80, 30)
		Bitmap sent = kept(submit());
		// View coordinates are scaled to the 800 x 600 picture, so a point checked on the red line
		// maps to the same place in the sent bitmap.
		float sx = 800f / paint.getWidth(), sy = 600f / paint.getHeight();
		assertTrue(near(Color.RED, sent.getPixel((int) (30 * sx), (int) (30 * sy)), 40));
		assertTrue(near(Color.WHITE, sent.getPixel((int) (80 * sx), (int) (30 * sy)), 10));
	}

	@Test
	public void commentOpensClosesDragsAndIsSentWithItsPosition() throws Exception {
		open();
		// The overlay and the input field have no view ids read here, so they are taken from the
		// fragment's fields by reflection.
		View overlay = ReflectionHelpers.getField(screen(), "rl_comment");
		ImeInterceptEditText input = ReflectionHelpers.getField(screen(), "mCommentInput");
		TextView comment = view(R.id.commentText);

		// the hint opens it; Back with nothing typed closes it, with no comment
		view(R.id.commentTextHint).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// onKeyPreIme with Back is how the input is closed while the keyboard is up.
		input.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(View.GONE, view(R.id.commentLayout).getVisibility());
		assertEquals(View.GONE, view(R.id.commentHintLayout).getVisibility());
		// the picture opens it; a tap outside the input closes it
		view(R.id.pictureFrame).performClick();
		input.setText("やあ");
		overlay.performClick();
		// Closing by a tap outside keeps what was typed as the comment.
		assertEquals("やあ", text(R.id.commentText));
		// the comment opens it with its text; Done closes it
		comment.performClick();
		assertEquals("やあ", input.getText().toString());
		input.setText("みんなへ");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.commentLayout).getVisibility());
		assertEquals("みんなへ", text(R.id.commentText));

		int height = view(R.id.pictureFrame).getHeight();
		// Three drops near the top, at the middle and near the bottom of the picture frame; each
		// drag starts at (10, 10) and passes (10, 80) before the drop.
		int[] ends = {5, height / 2, height - 5};
		int[] gravities = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
		for (int i = 0; i < 3; i++) {
			touch(comment, MotionEvent.ACTION_DOWN, 10, 10);
			touch(comment, MotionEvent.ACTION_MOVE, 10, 80);
			touch(comment, MotionEvent.ACTION_MOVE, 10, ends[i]);
			touch(comment, MotionEvent.ACTION_UP, 10, ends[i]);
			// Masking with VERTICAL_GRAVITY_MASK ignores any horizontal gravity the layout also
			// carries.
			assertEquals(gravities[i], ((LinearLayout) view(R.id.commentLayout)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		}
		JSONObject saved = submit();
		assertEquals("みんなへ", saved.getString("comment"));
		// The last drop was at the bottom, and the submit sends that position as 2.
		assertEquals(2, saved.getInt("comment_position_num"));
	}

	@Test
	public void pickersStartFromTheSettingsOrTheLastSubmitAndTheirChoiceIsSent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// These preferences are written before the screen opens so its pickers start from them.
		Preferences.saveInt(app, 5, "pref-key-view-sec-setting");
		Preferences.saveInt(app, 7, "pref-key-view-sec");
		Preferences.saveInt(app, 3, "pref-key-view-limit");
		Preferences.saveInt(app, 604800, "pref-key-expired-sec");
		open();
		// The seconds label takes the value 5 from pref-key-view-sec-setting, not the 7 of
		// pref-key-view-sec; 604800 seconds, 7 x 86400, shows as one week.
		assertEquals("5秒", text(R.id.text_view_sec));
		assertEquals("3人", text(R.id.text_view_limit));
		assertEquals("1週間", text(R.id.text_expired_sec));

		view(R.id.spinner_view_sec).performClick();
		// Item 6 of the seconds list is the unlimited choice, which also shows its toast and is
		// sent below as 0.
		shadowOf(dialog()).clickOnItem(6);
		assertEquals("無制限", text(R.id.text_view_sec));
		assertEquals(activity.getString(R.string.label_toast_view_sec_unlimited), ShadowToast.getTextOfLatestToast());
		view(R.id.spinner_expired_sec).performClick();
		// Item 1 of the expiry list is one day, sent as 86400.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("1日", text(R.id.text_expired_sec));
		// the view limit takes digits only; empty is unlimited
		String[] typed = {"1a2", "", "4"}, shown = {"12人", "無制限", "4人"};
		for (int i = 0; i < 3; i++) {
			view(R.id.spinner_view_limit).performClick();
			((EditText) shadowOf(dialog()).getView()).setText(typed[i]);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(shown[i], text(R.id.text_view_limit));
		}

		JSONObject saved = submit();
		assertEquals(0, saved.getInt("view_sec"));
		assertEquals(4, saved.getInt("view_limit"));
		assertEquals(86400, saved.getInt("expired_sec"));
		// The submit stores the view limit and expiry it sent, so the next opening starts from
		// them.
		assertEquals(4, Preferences.getInt(app, "pref-key-view-limit", -1));
		assertEquals(86400, Preferences.getInt(app, "pref-key-expired-sec", -1));
	}

	@Test
	public void submitSendsTheSettingsAndOpensTheShareScreenWithTheLink() throws Exception {
		open();
		// The hash of the prepared picture is taken before submit so it can be matched against the
		// saved record.
		String sha1 = Encrypter.cryptFile(activity.getExternalFilesDir(null) + "/camtmp/tmp.jpg", "SHA-1");
		JSONObject saved = submit();
		kept(saved);
		assertEquals(sha1, saved.getString("sha1"));
		// Still one upload: a submit without edits saves the settings on the picture uploaded at
		// opening instead of sending it again.
		assertEquals(1, mine().size());
		// With no stored preferences the screen sends 1 for view seconds, 0 for the view limit,
		// 3600 for expiry and 0 for is_original.
		assertEquals(1, saved.getInt("view_sec"));
		assertEquals(0, saved.getInt("view_limit"));
		assertEquals(3600, saved.getInt("expired_sec"));
		assertEquals(0, saved.getInt("is_original"));

		View share = activity.getSupportFragmentManager().findFragmentByTag(ShareImageFragment.TAG).getView();
		// The share screen shows the link built from the saved upload's hash and an expiry date of
		// two digits, a slash and two digits.
		assertEquals("http://share-host.example/v/" + saved.getString("hash"), ((TextView) share.findViewById(R.id.share_text)).getText().toString());
		assertTrue(((TextView) share.findViewById(R.id.text_expired_date)).getText().toString().matches("\\d\\d/\\d\\d"));
		// The upload screen is gone once the share screen has replaced it.
		assertNull(screen());
	}

	@Test
	public void backLeavesDrawModeThenAsksBeforeDiscardingADrawing() throws Exception {
		open();
		UploadFragment screen = screen();
		// Kept to prove the first Back raises no new dialog.
		AlertDialog before = dialog();
		view(R.id.btnDrawStart).performClick();
		stroke(view(R.id.drawView), 10, 10, 100, 100);
		// The first Back only leaves draw mode, bringing the submit button back.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, view(R.id.submit_data).getVisibility());
		assertEquals(before, dialog());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.label_message_upload_back_key), message());
		// The negative answer keeps the screen and its drawing.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(screen.isVisible());
		activity.onBackPressed();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive answer marks the upload cancelled and returns to the camera screen without
		// finishing the activity.
		assertTrue((Boolean) ReflectionHelpers.getField(screen, "uploadcancelFlag"));
		assertNull(screen());
		assertTrue(shown(CameraFragment.TAG));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aPictureSharedFromAnotherAppOpensTheScreenAndBackFinishes() throws Exception {
		// Launched by ACTION_SEND, the activity opens the upload screen directly instead of the
		// camera screen.
		launch(send(jpeg(800, 600, Color.GREEN, Color.GREEN)));
		assertTrue(screen().isVisible());
		assertFalse(shown(CameraFragment.TAG));
		uploaded();
		assertEquals(1, mine().size());

		activity.onBackPressed();
		// With no camera screen under it, Back from a shared picture finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aVideoOpensTheScreenWithItsPlayer() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		File video = folder.newFile("movie.mp4");
		// Four bytes are enough here, as only the choice of view is checked and no upload is
		// awaited.
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
		// false as the first flag, where the picture tests pass true.
		activity.changeToUploadFragment(video.getPath(), false, false);
		idle();
		assertEquals(View.VISIBLE, view(R.id.videoView).getVisibility());
		assertEquals(View.GONE, view(R.id.imageView).getVisibility());
	}

	@Test
	public void anUndecodableSharedFileGivesTheErrorToast() throws Exception {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// Text bytes that no image decoder can read.
		out.write("not a picture".getBytes("UTF-8"));
		out.close();
		launch(send(file));
		assertEquals(activity.getString(R.string.label_text_error_other), ShadowToast.getTextOfLatestToast());
		assertNull(screen());
		// Instead of the upload screen the camera screen shows, with the error toast.
		assertTrue(shown(CameraFragment.TAG));
	}

	@Test
	public void aServerRefusalShowsItsReason() throws Exception {
		open();
		// the file is gone from the server before its settings arrive
		ServerCalls.post("/api/android/remove_files/", "token", Preferences.getString(activity, "token", ""),
				"file_ids[]", mine().get(0).getString("file_id"));
		view(R.id.submit_data).performClick();
		// The dialog's text is the server's reason; the screen stays open for another try.
		Waits.until(() -> message().equals("ファイルが見つかりません"), 30);
		assertTrue(screen().isVisible());
	}

	@Test
	public void anExpiredTokenIsRefreshedOnceAndTheSubmitRetried() throws Exception {
		open();
		String token = Preferences.getString(activity, "token", "");
		// The test hook expires every token, so the submit's first call is refused and must
		// refresh the token to succeed.
		ServerCalls.post("/_test/expire_tokens");
		submit();
		assertFalse(token.equals(Preferences.getString(activity, "token", "")));
	}

	@Test
	public void aSubmitThatLosesTheNetworkBeforeItsUploadEndsWithTheErrorAndALaterOneUploads() throws Exception {
		int colour = Color.rgb(90, 140, 200);
		open(jpeg(640, 480, colour, colour));
		view(R.id.pic_edit).performClick();
		// The gotham thumbnail's centre pixel is kept to compare with the picture the later submit
		// sends.
		int gotham = pixel(R.id.gotham, 96, 96);
		view(R.id.gotham).performClick();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// the submit's worker waits on the screen's lock, and the network is gone before it uploads
		synchronized (ReflectionHelpers.getField(screen(), "lockObject")) {
			view(R.id.submit_data).performClick();
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		Waits.until(() -> activity.getString(R.string.label_text_error_update).equals(ShadowToast.getTextOfLatestToast()), 30);
		// The failed submit must also dismiss its progress dialog, and nothing new reaches the
		// server.
		Waits.until(() -> !((Dialog) ReflectionHelpers.getField(screen(), "progressDialog")).isShowing(), 10);
		assertEquals(1, mine().size());

		shadowOf(cm).setActiveNetworkInfo(online);
		// the later submit filters the picture once, not the one the failed submit filtered
		assertTrue(near(gotham, kept(submit()).getPixel(320, 240), 6));
		assertEquals(2, mine().size());
	}

	@Test
	public void offlineTheUploadWaitsAndIsRetriedOnSubmitOnceOnline() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The network is removed before the screen opens, so its opening upload cannot start.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.changeToUploadFragment(jpeg(800, 600, Color.GRAY, Color.GRAY).getPath(), true, false);
		idle();
		assertEquals(activity.getString(R.string.label_text_error_network), message());
		view(R.id.submit_data).performClick();
		// A submit while still offline fails with the update error and sends nothing.
		assertEquals(activity.getString(R.string.label_text_error_update), message());
		assertEquals(0, mine().size());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the submit performs the upload that never happened and saves it, leaving
		// one upload.
		kept(submit());
		assertEquals(1, mine().size());
	}
}
