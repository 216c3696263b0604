/*
 * Drives MainActivity in Robolectric against the test server to check the upload history list and
 * the settings screen. Each test calls launch first and then creates uploads directly on the
 * server through ServerCalls with the app's stored token, so launch must come before upload, token
 * or openHistory. openHistory taps the camera screen's history button and waits until the
 * activity's history items and the list's rows match. Tests then read rows, badges and dialogs,
 * and confirm effects on the server with onServer. Alert dialogs are read and answered through the
 * latest alert dialog, so each check must follow the click that opened that dialog.
 */
package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.vellenor.blogpost.Naver;
import org.vellenor.fragments.CameraFragment;
import org.vellenor.fragments.SettingFragment;
import org.vellenor.fragments.ShareImageFragment;
import org.vellenor.fragments.UploadFragment;
import org.vellenor.fragments.UploadHistoryFragment;
import org.vellenor.managers.BitmapCacheManager;
import org.vellenor.utils.Preferences;

/** Jobs 5 and 6: the upload history, from the camera screen's button, and the settings. */
@RunWith(AppTestRunner.class)
public class UploadHistoryAndSettingsTest {
	/**
	 * A 20x20 plain grey JPEG in Base64, used as the data of every upload and as the thumbnail
	 * wherever no other is given.
	 */
	private static final String GRAY = jpeg(20, 20, Color.GRAY);
	private MainActivity activity;

	private void launch() {
		// A back-facing camera is registered as camera 0 before the activity is built, so the
		// camera screen that launch opens has one to use.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
	}

	private static void idle() {
		// Runs only the tasks already queued on the main looper; results that arrive from other
		// threads later need Waits.until.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String token() {
		// The token the app keeps in Preferences; the server calls below send it as the app's
		// user. It gives "" when none is stored, so it is only useful after launch.
		return Preferences.getString(activity, "token", "");
	}

	/** A real JPEG of w x h in vertical stripes of the given colours, Base64. */
	private static String jpeg(int w, int h, int... colors) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// x * colors.length / w picks the stripe: with w 90 and three colours, x 0–29
				// takes colour 0, 30–59 colour 1 and 60–89 colour 2. Multiplying before dividing
				// keeps the stripes even.
				bitmap.setPixel(x, y, colors[x * colors.length / w]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		// NO_WRAP keeps the Base64 on one line, so it goes as a single form value.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** An upload of the app's user, made on the server. */
	private JSONObject upload(String ext, String thumb, int viewSec, int viewLimit, int expiredSec) throws Exception {
		// All numbers are sent as strings. In the history a 0 for view_sec, view_limit or
		// expired_sec shows as ∞, as rows 0 and 5 of the first test expect.
		return new JSONObject(ServerCalls.post("/_test/upload", "token", token(), "extension", ext, "data", GRAY,
				"thumbnail", thumb, "view_sec", "" + viewSec, "view_limit", "" + viewLimit, "expired_sec", "" + expiredSec));
	}

	/** The server's record of an upload made here. */
	private static JSONObject onServer(JSONObject made) throws Exception {
		JSONArray uploads = ServerCalls.dump().getJSONArray("uploads");
		// The loop has no bound of its own: it returns the first record with a matching hash, and
		// an unlisted hash ends in a JSONException from getJSONObject, not a null.
		for (int i = 0; ; i++) {
			if (uploads.getJSONObject(i).getString("hash").equals(made.getString("hash"))) {
				return uploads.getJSONObject(i);
			}
		}
	}

	private Fragment shown(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The camera screen's history button; waits for the first page. */
	private PhantomListView openHistory(int rows) throws Exception {
		activity.findViewById(R.id.btn_top_nav_up_history).performClick();
		idle();
		PhantomListView list = (PhantomListView) shown(UploadHistoryFragment.TAG).getView().findViewById(R.id.list_history);
		// Both the item count and the drawn rows must match. Math.min caps the rows awaited at
		// five, so a 20-item page waits for five children and an empty history for none.
		Waits.until(() -> activity.getUploadHistoryItem().size() == rows && list.getChildCount() >= Math.min(rows, 5), 30);
		return list;
	}

	private static String text(View root, int... ids) {
		String text = "";
		for (int id : ids) {
			// Texts are joined with single spaces, so a history row reads as its time followed by,
			// for example, "10秒 0/5 42秒".
			text += (text.isEmpty() ? "" : " ") + ((TextView) root.findViewById(id)).getText();
		}
		return text;
	}

	private static String message() {
		// Reads the latest alert dialog even if it is already dismissed, so a call must follow the
		// click that opens the dialog being checked.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void clickYes() {
		// Idling after the click lets the button's handler and whatever it posts run before the
		// next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** An upload kept for one second, which then passes. */
	private void uploadExpired() throws Exception {
		// Kept for one second, then a 1.1 s sleep, so the row already shows as expired when the
		// history loads.
		upload("jpg", GRAY, 3, 0, 1);
		Thread.sleep(1100);
	}

	@Test
	@Config(qualifiers = "h900dp")
	public void historyRowsShowSquareThumbnailTimesViewsTimeLeftAndCaptureBadges() throws Exception {
		launch();
		// Times are taken before the uploads and after the list loads; each row must start with
		// one of them, which allows for the minute turning over in between.
		String before = DateFormat.format("yyyy/MM/dd kk:mm", System.currentTimeMillis()).toString();
		uploadExpired();
		// A 90x30 thumbnail in blue, red and blue thirds: its centre 30x30 square is all red,
		// which the thumbnail check below relies on.
		JSONObject days = upload("jpg", jpeg(90, 30, Color.BLUE, Color.RED, Color.BLUE), 5, 3, 3 * 86400);
		// One view event on this upload makes its row read 1/3.
		ServerCalls.post("/api/android/put_view_event/", "token", token(), "file_id", days.getString("file_id"));
		// A capture without data counts only as a capture and gives the captured badge; the
		// capture with data below gives the picture badge instead.
		ServerCalls.post("/_test/capture", "hash", days.getString("hash"));
		JSONObject hours = upload("jpg", GRAY, 1, 1, 7200);
		ServerCalls.post("/_test/capture", "hash", hours.getString("hash"), "data", jpeg(40, 30, Color.RED));
		upload("jpg", GRAY, 2, 2, 600);
		upload("jpg", GRAY, 10, 5, 50);
		upload("mp4", GRAY, 0, 0, 0);

		PhantomListView list = openHistory(6);
		String after = DateFormat.format("yyyy/MM/dd kk:mm", System.currentTimeMillis()).toString();
		// Rows come newest first, so the mp4 is row 0 and the expired upload row 5. Time left
		// rounds down: 50 s reads as two-digit seconds, 600 s as 9分, 7200 s as 1時間 and three days
		// as 2日.
		String[] expected = {"∞ 0/∞ ∞", "10秒 0/5 \\d\\d秒", "2秒 0/2 9分", "1秒 0/1 1時間", "5秒 1/3 2日", "3秒 0/∞ 期限切れ"};
		for (int i = 0; i < 6; i++) {
			String row = text(list.getChildAt(i), R.id.history_upload_time, R.id.history_view_sec, R.id.history_view_limit, R.id.history_expired_sec);
			assertTrue(row, row.startsWith(before) || row.startsWith(after));
			// before.length() + 1 skips the time and its space; both stamps use one fixed format,
			// so they have the same length.
			assertTrue(row, row.substring(before.length() + 1).matches(expected[i]));
		}
		// the thumbnail is the red centre square, scaled to the row's size
		Bitmap thumb = ((BitmapDrawable) ((ImageView) list.getChildAt(4).findViewById(R.id.thumb_history)).getDrawable()).getBitmap();
		int size = (int) activity.getResources().getDimension(R.dimen.thumb_history_size);
		assertEquals(size + "x" + size, thumb.getWidth() + "x" + thumb.getHeight());
		// Samples near both edges and at the centre of the middle line. Red above 180 and blue
		// below 90 everywhere shows that the blue thirds were cropped away rather than squeezed
		// in; the thresholds leave room for JPEG loss.
		for (int x : new int[] {size / 16, size / 2, size - size / 16}) {
			int pixel = thumb.getPixel(x, size / 2);
			assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 180 && Color.blue(pixel) < 90);
		}
		// badges: captures without a picture (row 4), with one (row 3); the movie icon on the video (row 0)
		int[][] badges = {{R.id.captured_cnt, 4}, {R.id.has_picture_cnt, 3}, {R.id.movieIcon, 0}};
		for (int[] badge : badges) {
			for (int i = 0; i < 6; i++) {
				assertEquals(i == badge[1] ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(badge[0]).getVisibility());
			}
		}
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndPullingReloadsTheFirst() throws Exception {
		launch();
		for (int i = 0; i < 21; i++) {
			// 21 uploads are one more than a page: the first page holds 20 and keeps the footer
			// for the next page.
			upload("jpg", GRAY, 1, 0, 0);
		}
		PhantomListView list = openHistory(20);
		assertEquals(1, list.getFooterViewsCount());
		// Selecting position 20 scrolls to the footer, which loads the 21st item. With nothing
		// left, the footer is then removed.
		list.setSelection(20);
		Waits.until(() -> activity.getUploadHistoryItem().size() == 21, 30);
		idle();
		assertEquals(0, list.getFooterViewsCount());

		// a new upload, then the list is pulled down from its top
		String newest = upload("jpg", GRAY, 1, 0, 0).getString("file_id");
		// The pull starts with the list back at its top.
		list.setSelection(0);
		idle();
		View pull = shown(UploadHistoryFragment.TAG).getView().findViewById(R.id.ptr_layout);
		// the spinner's animation ends, and calls the listener, only when drawn
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		try {
			long t = SystemClock.uptimeMillis();
			// Down at y 100, moves to 140, 300 and 700, then up at 700, 20 ms apart: a 600-pixel
			// downward drag.
			int[] ys = {100, 140, 300, 700, 700};
			for (int i = 0; i < ys.length; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
			}
			// Advances the main looper's clock by a second, so the spinner animation runs to its
			// end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} finally {
			// Restores the default shadows even if the drag throws, so later tests draw as before.
			ShadowView.setUseRealViewAnimations(false);
			ShadowView.setUseRealDrawTraversals(false);
		}
		// The refresh replaces the list with the first page: 20 items again, the new upload first
		// and the footer back.
		Waits.until(() -> activity.getUploadHistoryItem().size() == 20, 30);
		assertEquals(newest, "" + activity.getUploadHistoryItem().get(0).file_id);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void aPullThatFailsLeavesScrollingToLoadThePageAfterTheRowsHeld() throws Exception {
		launch();
		for (int i = 0; i < 21; i++) {
			upload("jpg", GRAY, 1, 0, 0);
		}
		PhantomListView list = openHistory(20);
		// the pull's fetch fails: the server knows neither the token nor the code to refresh it
		String ucode = Preferences.getString(activity, "ucode", ""), token = token();
		Preferences.saveString(activity, "unknown", "ucode");
		Preferences.saveString(activity, "unknown", "token");
		((UploadHistoryFragment) shown(UploadHistoryFragment.TAG)).onRefreshStarted(list);
		String expired = activity.getString(R.string.label_text_error_token_expiration);
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().equals(expired), 30);
		// The negative button dismisses the expired-token dialog; the real credentials are then
		// restored for the next fetch.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Preferences.saveString(activity, ucode, "ucode");
		Preferences.saveString(activity, token, "token");

		list.setSelection(20);
		// Waits for any change in the count and then requires 21: the failed pull left the 20 rows
		// in place, and the next page was fetched after them.
		Waits.until(() -> activity.getUploadHistoryItem().size() != 20, 30);
		assertEquals(21, activity.getUploadHistoryItem().size());
	}

	@Test
	public void tapOpensTheShareScreenAndAnExpiredRowShowsTheExpiredDialog() throws Exception {
		launch();
		uploadExpired();
		upload("jpg", GRAY, 3, 0, 86400);
		PhantomListView list = openHistory(2);

		// Row 1 is the older, expired upload; row 0 is the one kept for a day.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals(activity.getString(R.string.label_text_error_expiration), message());
		// The dialog is dismissed before the next tap.
		clickYes();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertTrue(shown(ShareImageFragment.TAG).isVisible());
	}

	@Test
	public void longPressAsksThenDeletesOnTheServerAndFromTheList() throws Exception {
		launch();
		JSONObject kept = upload("jpg", GRAY, 3, 0, 0);
		JSONObject gone = upload("jpg", GRAY, 3, 0, 0);
		PhantomListView list = openHistory(2);

		// The listener is called directly; row 0 is the newer upload, gone.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals(activity.getString(R.string.label_message_delete_confirm), message());
		clickYes();
		Waits.until(() -> activity.getUploadHistoryItem().size() == 1, 30);
		assertEquals(kept.getInt("file_id"), activity.getUploadHistoryItem().get(0).file_id);
		assertEquals(activity.getString(R.string.label_message_deleted), ShadowToast.getTextOfLatestToast());
		// Only the confirmed row is marked removed on the server; the other upload stays.
		assertEquals("true false", onServer(gone).getBoolean("removed") + " " + onServer(kept).getBoolean("removed"));
	}

	/** Robolectric's WebView loads nothing: this one keeps what the captured-pictures page is posted. */
	@Implements(WebView.class)
	public static class PostedWebView extends ShadowWebView {
		/**
		 * Static, so the test can read the last post after the click. Each post overwrites all
		 * three fields.
		 */
		static WebView webView;
		static String url;
		static String data;
		@RealObject WebView real;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			webView = real;
			PostedWebView.url = url;
			// The posted bytes are decoded with the platform's default charset.
			PostedWebView.data = new String(data);
		}
	}

	@Test
	@Config(shadows = PostedWebView.class)
	public void captureBadgesShowTheCountAndThePicturesPageWhoseImageLinkOpensTheZoom() throws Exception {
		launch();
		JSONObject counted = upload("jpg", GRAY, 3, 0, 0);
		// Two captures without data give the badge a count of 2.
		ServerCalls.post("/_test/capture", "hash", counted.getString("hash"));
		ServerCalls.post("/_test/capture", "hash", counted.getString("hash"));
		JSONObject pictured = upload("jpg", GRAY, 3, 0, 0);
		ServerCalls.post("/_test/capture", "hash", pictured.getString("hash"), "data", jpeg(40, 30, Color.RED));
		PhantomListView list = openHistory(2);

		list.getChildAt(1).findViewById(R.id.captured_cnt).performClick();
		assertEquals(activity.getString(R.string.label_message_captured_cnt, 2, activity.getString(R.string.label_picture)), message());
		clickYes();
		list.getChildAt(0).findViewById(R.id.has_picture_cnt).performClick();
		assertTrue(message().endsWith(activity.getString(R.string.label_message_has_picture_cnt)));
		clickYes();
		assertEquals(activity.getString(R.string.url_has_picture_cnt), PostedWebView.url);
		// The page is posted as a form holding the token and the upload's hash.
		assertEquals("token=" + token() + "&hash=" + pictured.getString("hash"), PostedWebView.data);

		// the page the server serves to that post, and its open-image link
		String page = ServerCalls.post("/captured/", "token", token(), "hash", pictured.getString("hash"));
		Matcher link = Pattern.compile("href=\"(phantom://open-image/[^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		WebViewClient client = shadowOf(PostedWebView.webView).getWebViewClient();
		// The page is reported finished before the link is followed, as a loaded WebView would
		// report.
		client.onPageFinished(PostedWebView.webView, PostedWebView.url);
		// true means the client handled the link itself and opened the zoom dialog instead of
		// loading it.
		assertTrue(client.shouldOverrideUrlLoading(PostedWebView.webView, link.group(1)));
		ImageView zoom = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.zoomImageView);
		Bitmap picture = ((BitmapDrawable) zoom.getDrawable()).getBitmap();
		// The zoom shows the captured 40x30 red picture at its own size; (20, 15) is its centre.
		assertEquals("40x30", picture.getWidth() + "x" + picture.getHeight());
		assertTrue(Color.red(picture.getPixel(20, 15)) > 200 && Color.green(picture.getPixel(20, 15)) < 60);
	}

	@Test
	public void emptyHistoryShowsTheEmptyTextAndTopButtonsOpenSettingsAndTheCamera() throws Exception {
		launch();
		openHistory(0);
		View history = shown(UploadHistoryFragment.TAG).getView();
		// The empty text appears once the load ends, by which time the progress bar must be GONE.
		Waits.until(() -> history.findViewById(R.id.text_upload_history_empty).getVisibility() == View.VISIBLE, 30);
		assertEquals(View.GONE, history.findViewById(R.id.progressBar1).getVisibility());

		history.findViewById(R.id.btn_top_nav_setting).performClick();
		idle();
		assertTrue(shown(SettingFragment.TAG).isVisible());
		activity.onBackPressed();
		idle();
		// The history view is looked up again after going back, not reused from before.
		shown(UploadHistoryFragment.TAG).getView().findViewById(R.id.btn_back_camera).performClick();
		idle();
		assertTrue(shown(CameraFragment.TAG).isVisible());
		// Returning to the camera leaves no back stack entries.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void expiredTokenIsRefreshedAndRetriedForTheHistoryAndTheDelete() throws Exception {
		launch();
		upload("jpg", GRAY, 3, 0, 0);
		JSONObject gone = upload("jpg", GRAY, 3, 0, 0);
		String first = token();
		// Makes the server reject the current token, so the history load must refresh it and
		// retry; the stored token therefore changes.
		ServerCalls.post("/_test/expire_tokens");
		PhantomListView list = openHistory(2);
		String second = token();
		assertTrue(!second.equals(first));

		// Expired again before the delete, so the delete also has to refresh and retry.
		ServerCalls.post("/_test/expire_tokens");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		clickYes();
		Waits.until(() -> activity.getUploadHistoryItem().size() == 1, 30);
		assertTrue(onServer(gone).getBoolean("removed"));
		assertTrue(!token().equals(second));
	}

	@Test
	public void connectionFailureShowsTheConnectionDialog() throws Exception {
		launch();
		// With the server stopped, the history fetch fails with a connection error.
		AppTestRunner.stopServer();
		try {
			activity.findViewById(R.id.btn_top_nav_up_history).performClick();
			String failure = activity.getString(R.string.label_text_error_connection);
			Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().equals(failure), 30);
		} finally {
			AppTestRunner.startServer();
			// the new server numbers its uploads from 1 again: thumbnails cached by file id are stale
			ReflectionHelpers.setStaticField(BitmapCacheManager.class, "mBitmapCacheManager", null);
		}
		// After the failure the history screen stays open with no items.
		assertTrue(shown(UploadHistoryFragment.TAG).isVisible());
		assertTrue(activity.getUploadHistoryItem().isEmpty());
	}

	@Test
	public void settingsShowStoredDefaultsStorePicksAtOnceAndTheNextUploadScreenStartsFromThem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Stored before launch, so the settings screen shows them at once: 5 s, 7 and 86400 s,
		// which reads as 1日.
		Preferences.saveInt(context, 5, "pref-key-view-sec-setting");
		Preferences.saveInt(context, 7, "pref-key-view-limit-setting");
		Preferences.saveInt(context, 86400, "pref-key-expired-sec-setting");
		launch();
		activity.changeToSettingFragment();
		idle();
		View settings = shown(SettingFragment.TAG).getView();
		int[] shownIds = {R.id.select_view_sec, R.id.select_view_limit, R.id.select_expired_sec};
		assertEquals("5秒 7人 1日", text(settings, shownIds));

		settings.findViewById(R.id.setting_view_sec).performClick();
		// Item 2 of the view-seconds list gives 2秒.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settings.findViewById(R.id.setting_view_limit).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1a2");
		clickYes();
		assertEquals("2秒 12人 1日", text(settings, shownIds));
		assertEquals(12, Preferences.getInt(context, "pref-key-view-limit-setting", -1));
		settings.findViewById(R.id.setting_view_limit).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("");
		clickYes();
		settings.findViewById(R.id.setting_expired_sec).performClick();
		// Item 3 of the expiry list is 604800 seconds, shown as 1週間.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("2秒 無制限 1週間", text(settings, shownIds));
		assertEquals("2 0 604800", Preferences.getInt(context, "pref-key-view-sec-setting", -1) + " "
				+ Preferences.getInt(context, "pref-key-view-limit-setting", -1) + " " + Preferences.getInt(context, "pref-key-expired-sec-setting", -1));

		// a picture from the gallery opens the upload screen
		File picture = new File(activity.getExternalFilesDir(null), "picture.jpg");
		MediaProvider.addPicture(picture, 64, 48, Color.GRAY, 0);
		// The upload screen has to start from the stored picks: 2 s, no limit, one week.
		activity.changeToUploadFragment(picture.getPath(), true, false);
		idle();
		assertEquals("2秒 無制限 1週間", text(shown(UploadFragment.TAG).getView(), R.id.text_view_sec, R.id.text_view_limit, R.id.text_expired_sec));
	}

	@Test
	public void settingsShowTheLinkedAccountRowOnlyWithAStoredAccountAndUnlinkingClearsIt() throws Exception {
		launch();
		activity.changeToSettingFragment();
		idle();
		// With no stored account, the account list row is GONE.
		assertEquals(View.GONE, shown(SettingFragment.TAG).getView().findViewById(R.id.setting_share_account_list).getVisibility());
		activity.onBackPressed();
		// Stores an account, so the settings shown next include the account row.
		new Naver(activity).saveUserInfo("naver_user", "naver_pass");
		activity.changeToSettingFragment();
		idle();
		View settings = shown(SettingFragment.TAG).getView();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_share_account_title).getVisibility());
		settings.findViewById(R.id.setting_share_account_list).performClick();
		View accounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("naver_user", text(accounts, R.id.dialog_share_setting_naver_account));
		assertEquals(View.GONE, accounts.findViewById(R.id.dialog_share_setting_ameba).getVisibility());
		// Tapping the stored account and confirming unlinks it, leaving an empty account id.
		accounts.findViewById(R.id.dialog_share_setting_naver).performClick();
		clickYes();
		assertEquals("", new Naver(activity).getAccountId());
	}

	@Test
	public void settingsOpenNewsSupportTermsAndPrivacyAndShowTheVersion() throws Exception {
		launch();
		activity.changeToSettingFragment();
		idle();
		View settings = shown(SettingFragment.TAG).getView();
		int[][] links = {{R.id.setting_news, R.string.url_news}, {R.id.setting_support, R.string.url_support},
				{R.id.setting_agree, R.string.url_agree}, {R.id.setting_privacy, R.string.url_privacy}};
		for (int[] link : links) {
			settings.findViewById(link[0]).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Each row starts a VIEW intent whose data is that row's URL string.
			assertEquals(Intent.ACTION_VIEW + " " + activity.getString(link[1]), intent.getAction() + " " + intent.getDataString());
		}
		// The version line is the label followed directly by "1.4".
		assertEquals(activity.getString(R.string.label_version) + "1.4", text(settings, R.id.text_version_info));
	}
}
