/*
 * Robolectric tests of the share screens: uploads are made straight through the server's hook,
 * then opened by tapping a row of the upload history. They check how a picture or video is shown
 * with its badges and mosaic, the share buttons per device language, blog posting through sign-in
 * and post dialogs, and share links handled by SchemeReceiveActivity. Fields a, root, key and link
 * are set by launch, fromHistory and the upload helpers and read by the others; key picks this
 * test's entries out of the server dump.
 */
package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.vellenor.fragments.CameraFragment;
import org.vellenor.fragments.ShareImageFragment;
import org.vellenor.fragments.ShareVideoFragment;
import org.vellenor.fragments.UploadHistoryFragment;
import org.vellenor.utils.Preferences;

/** Job 4: the share screens, their share targets, blog posting, and share links. */
@RunWith(AppTestRunner.class)
public class ShareScreenTest {
	/**
	 * Taken once at class load and restored after each test, since one test switches the default
	 * zone.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	private MainActivity a;
	private View root;
	private String key;
	private String link;

	@Before
	public void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void zone() {
		TimeZone.setDefault(ZONE);
	}

	private void launch() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Camera info with default fields at index 0, so the camera start screen finds a device.
		ShadowCamera.addCameraInfo(0, info);
		a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] jpeg(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// At quality 95 a solid color decodes close to, but not exactly at, its value, hence
		// assertNear.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/**
	 * Uploads through the server's hook with view_sec, view_limit, expired_sec, is_original, comment and
	 * comment_position_num, keeps its key and share link, and answers it.
	 */
	private JSONObject upload(String ext, byte[] data, String... v) throws Exception {
		// v holds, in order, view_sec, view_limit, expired_sec, is_original, comment and
		// comment_position_num; fewer than six throws. The token the app stored ties the upload to
		// this device.
		JSONObject up = new JSONObject(ServerCalls.post("/_test/upload", "token", Preferences.getString(a, "token", ""),
				"extension", ext, "data", Base64.encodeToString(data, Base64.NO_WRAP), "view_sec", v[0], "view_limit", v[1],
				"expired_sec", v[2], "is_original", v[3], "comment", v[4], "comment_position_num", v[5]));
		// hash is the upload's key and url its share link.
		key = up.getString("hash");
		link = up.getString("url");
		return up;
	}

	/** An upload like upload's whose thumbnail, the mosaic, is no picture. */
	private void uploadWithBrokenMosaic(String ext) throws Exception {
		// The thumbnail bytes are no image, so decoding the mosaic fails; there is no view limit
		// and no expiry.
		key = new JSONObject(ServerCalls.post("/_test/upload", "token", Preferences.getString(a, "token", ""), "extension", ext,
				"data", Base64.encodeToString(jpeg(80, 60, Color.RED), Base64.NO_WRAP),
				"thumbnail", Base64.encodeToString("no picture".getBytes(), Base64.NO_WRAP),
				"view_sec", "3", "view_limit", "0", "expired_sec", "0")).getString("hash");
	}

	/** The upload history's list once it shows the given number of rows. */
	private PhantomListView rows(int count) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Waits for exactly count rows, not at least count.
		Waits.until(() -> ((PhantomListView) a.findViewById(R.id.list_history)).getChildCount() == count, 30);
		return (PhantomListView) a.findViewById(R.id.list_history);
	}

	/** Opens the newest upload's share screen as a tap on its row in the upload history does. */
	private void fromHistory() throws Exception {
		a.findViewById(R.id.btn_top_nav_up_history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PhantomListView list = (PhantomListView) a.findViewById(R.id.list_history);
		// Waits for both the loaded items and drawn rows before tapping the newest one at position
		// 0.
		Waits.until(() -> a.getUploadHistoryItem().size() > 0 && list.getChildCount() > 0, 30);
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// root is whatever fragment the tap placed in MainFrame, the share screen the helpers then
		// search.
		root = a.getSupportFragmentManager().findFragmentById(R.id.MainFrame).getView();
	}

	private void showPicture() throws Exception {
		fromHistory();
		// The picture loads asynchronously; it is ready once the image view has a drawable.
		Waits.until(() -> ((ImageView) root.findViewById(R.id.imageView)).getDrawable() != null, 20);
	}

	private void picture() throws Exception {
		launch();
		// Three seconds to view, 5 viewers, expiry after 86400 s, original, no comment.
		upload("jpg", jpeg(80, 60, Color.RED), "3", "5", "86400", "1", "", "0");
		showPicture();
	}

	/** Where the share screen keeps the upload's picture: camtmp/<file_id>.jpg. */
	private File kept(JSONObject up) throws Exception {
		return new File(a.getExternalFilesDir(null), "camtmp/" + up.getString("file_id") + ".jpg");
	}

	private static Bitmap bitmap(View v) {
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	private void click(int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	private static Intent started() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void install(String pkg) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	private static void assertNear(int expected, int actual) {
		// Compares blue, green and red (shifts 0, 8 and 16), each within 11; alpha is skipped. For
		// example 0xFFFF0000 against 0xFFF80302 passes.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 12);
		}
	}

	private static boolean toasted(int id) {
		// Looks only at the latest toast, so an earlier one does not count.
		return s(id).equals(ShadowToast.getTextOfLatestToast());
	}

	/** The labels of share buttons 3 to 5. */
	private String labels() {
		String labels = "";
		for (int id : new int[] {R.id.buttonShare3, R.id.buttonShare4, R.id.buttonShare5}) {
			// Each share button is a group whose first child is its label; labels are joined by
			// single spaces.
			labels += (labels.isEmpty() ? "" : " ") + ((TextView) ((ViewGroup) root.findViewById(id)).getChildAt(0)).getText();
		}
		return labels;
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits for the dialog with the title, fills in the sign-in fields when given, and presses a button. */
	private static void answer(int title, String id, String pass, int button) throws Exception {
		// Earlier dialogs stay the latest until a new one shows, so the title must match too;
		// String.valueOf turns a missing title into text that never matches.
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& s(title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A null id means a dialog without sign-in fields.
		if (id != null) {
			((EditText) d.findViewById(R.id.blog_post_auth_user_id)).setText(id);
			((EditText) d.findViewById(R.id.blog_post_auth_user_pass)).setText(pass);
		}
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String posted(String list, String field) throws Exception {
		JSONArray posts = ServerCalls.dump().getJSONArray(list);
		for (int i = 0; i < posts.length(); i++) {
			// Matches on the key anywhere in the entry's JSON text; with no match the result is
			// null, which some tests assert.
			if (posts.getJSONObject(i).toString().contains(key)) {
				return posts.getJSONObject(i).getString(field);
			}
		}
		return null;
	}

	@Test
	public void pictureDownloadedWhenFileGoneShowsBadgesAndRevealsOnlyWhileHeld() throws Exception {
		launch();
		// A view limit of 1500, comment position 1 and a comment.
		JSONObject up = upload("jpg", jpeg(80, 60, Color.RED), "3", "1500", "86400", "1", "やあ", "1");
		showPicture();

		// The picture file was missing at the kept path until the screen downloaded it there.
		assertTrue(kept(up).exists());
		ImageView mosaic = root.findViewById(R.id.mosaic_filter);
		// The mosaic is as wide as the picture, 80 px, and gray where the picture is red.
		assertEquals(80, bitmap(mosaic).getWidth());
		assertNear(Color.RED, bitmap(root.findViewById(R.id.imageView)).getPixel(40, 30));
		assertNear(Color.GRAY, bitmap(mosaic).getPixel(40, 30));
		// A limit of 1500 shows with grouping as 1,500.
		assertEquals("1,500", ((TextView) root.findViewById(R.id.text_view_limit)).getText().toString());
		Time expiry = new Time();
		expiry.switchTimezone("UTC");
		// The expiry is parsed as UTC and shown as month/day.
		expiry.parse3339(up.getString("expired_date"));
		assertEquals(DateFormat.format("MM/dd", expiry.normalize(false)).toString(),
				((TextView) root.findViewById(R.id.text_expired_date)).getText().toString());
		assertEquals(View.VISIBLE, root.findViewById(R.id.ctTimer).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.image_live).getVisibility());
		// With position 1 the comment row is centered.
		assertEquals(Gravity.CENTER, ((LinearLayout) root.findViewById(R.id.linearLayoutComment)).getGravity() & Gravity.CENTER);
		assertEquals("やあ", ((TextView) root.findViewById(R.id.textComment)).getText().toString());

		// Holding the mosaic hides it and the share bar and shows the comment; releasing reverses
		// all three.
		touch(mosaic, MotionEvent.ACTION_DOWN);
		assertEquals(View.GONE, mosaic.getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.textComment).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.layout_share).getVisibility());
		touch(mosaic, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, mosaic.getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.textComment).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.layout_share).getVisibility());
	}

	@Test
	public void aMosaicThatIsNoPictureLeavesTheRowBlankAndEachShareScreenShowsTheError() throws Exception {
		launch();
		uploadWithBrokenMosaic("jpg");
		uploadWithBrokenMosaic("mp4");
		String error = s(R.string.label_text_error_unexpected);
		// The mp4 upload is newest, so the first row opens the video screen, whose mosaic fails
		// with the unexpected-error message.
		fromHistory();
		Waits.until(() -> error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20);
		AlertDialog video = ShadowAlertDialog.getLatestAlertDialog();
		video.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a.onBackPressed();
		// Back on the history, row 1 is the picture upload, whose screen must show its own new
		// error dialog.
		PhantomListView list = rows(2);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != video
				&& error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20);
	}

	@Test
	public void leavingAShareScreenWhileItLoadsEndsItsSpinnerAndDropsTheLoadsError() throws Exception {
		launch();
		uploadWithBrokenMosaic("jpg");
		uploadWithBrokenMosaic("mp4");
		a.findViewById(R.id.btn_top_nav_up_history).performClick();
		for (int row = 0; row < 2; row++) {
			PhantomListView list = rows(2);
			list.performItemClick(list.getChildAt(row), row, row);
			// Running the transaction now creates the fragment and its spinner before the looper
			// runs anything the load posts.
			a.getSupportFragmentManager().executePendingTransactions();
			Dialog spinner = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.MainFrame), "progressDialog");
			assertTrue(spinner.isShowing());
			// Back comes before what the load posts can run
			a.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(spinner.isShowing());
			// Row 0 is the video, row 1 the picture; after their background work ends the history
			// is still shown with no error dialog left open.
			Waits.forWorkersOf(row == 0 ? ShareVideoFragment.class : ShareImageFragment.class, 20);
			assertTrue(a.getSupportFragmentManager().findFragmentByTag(UploadHistoryFragment.TAG).isVisible());
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
	}

	@Test
	public void keptPictureShownWithoutBadgesForNoLimitExpiryTimerOrLive() throws Exception {
		launch();
		// All zeros: no time limit, viewer limit, expiry or original flag.
		JSONObject up = upload("jpg", jpeg(80, 60, Color.RED), "0", "0", "0", "0", "", "0");
		kept(up).getParentFile().mkdirs();
		// A blue 100 x 50 picture at the kept path; the blue pixel and width 100 prove the screen
		// used this file rather than downloading the red upload.
		FileOutputStream out = new FileOutputStream(kept(up));
		out.write(jpeg(100, 50, Color.BLUE));
		out.close();
		showPicture();

		assertNear(Color.BLUE, bitmap(root.findViewById(R.id.imageView)).getPixel(50, 25));
		assertEquals(100, bitmap(root.findViewById(R.id.mosaic_filter)).getWidth());
		for (int id : new int[] {R.id.text_view_limit, R.id.text_expired_date, R.id.ctTimer, R.id.image_live}) {
			// None of the four badges shows when its value is 0.
			assertEquals(View.GONE, root.findViewById(id).getVisibility());
		}
	}

	@Test
	public void copyLinkByTapAndLongPressPutsTheLinkOnTheClipboard() throws Exception {
		picture();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		click(R.id.share_url_copy);
		assertEquals(link, cm.getText().toString());
		assertTrue(toasted(R.string.label_copied));
		cm.setText("");
		// A long press is handled, returns true, and copies the link again after the clipboard was
		// cleared.
		assertTrue(root.findViewById(R.id.share_url_copy).performLongClick());
		assertEquals(link, cm.getText().toString());
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseShareButtonsReachInstalledAppsElseWebOrToast() throws Exception {
		picture();
		assertEquals("ja", Locale.getDefault().getLanguage());
		assertEquals("http://share-host.example/v/" + key, link);
		// On a Japanese device buttons 3 to 5 carry these labels.
		assertEquals("LINE アメブロ livedoor", labels());

		click(R.id.buttonShare1);
		// With no app installed the first button opens a web page whose text states the expiry, 5
		// viewers (the upload's limit) and the link.
		Intent web = started();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		String text = web.getData().getQueryParameter("text");
		assertTrue(web.getDataString(), web.getDataString().startsWith("http://twitter.com/intent/tweet?text="));
		assertTrue(text, text.startsWith("写真をシェアしました\n期限：") && text.endsWith("\n閲覧できる人数：5人\n写真はこちら：" + link));
		click(R.id.buttonShare2);
		assertEquals(link, started().getData().getQueryParameter("u"));
		// Button 3 needs its app: missing, it only toasts and starts nothing.
		click(R.id.buttonShare3);
		assertTrue(toasted(R.string.label_toast_app_no_installed));
		assertNull(started());
		click(R.id.buttonShare6);
		Intent send = started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The generic send button shares the same text.
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

		// Once the packages exist, buttons 3 and 1 send directly to them with the same text.
		install("jp.naver.line.android");
		install("com.twitter.android");
		click(R.id.buttonShare3);
		Intent line = started();
		assertEquals("jp.naver.line.android", line.getPackage());
		assertEquals(text, line.getStringExtra(Intent.EXTRA_TEXT));
		click(R.id.buttonShare1);
		assertEquals("com.twitter.android", started().getPackage());
		// the app is on its way: the screen's "launching" dialog
		assertEquals(s(R.string.label_toast_app_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "ko")
	public void otherLanguagesShareButtonsPickTheirTargets() throws Exception {
		picture();
		assertEquals("ko", Locale.getDefault().getLanguage());
		// On a Korean device the labels change, button 4 reaches its installed package and button
		// 5, whose app is missing, toasts.
		assertEquals("NAVER KakaoTalk KakaoStory", labels());
		install("com.kakao.talk");
		click(R.id.buttonShare4);
		Intent talk = started();
		assertEquals("com.kakao.talk", talk.getPackage());
		assertTrue(talk.getStringExtra(Intent.EXTRA_TEXT).endsWith("写真はこちら：" + link));
		click(R.id.buttonShare5);
		assertTrue(toasted(R.string.label_toast_app_no_installed));
		assertNull(started());

		// The targets follow the locale at click time, so changing it without relaunching changes
		// where button 3 sends.
		Locale.setDefault(new Locale("ru"));
		install("com.vkontakte.android");
		click(R.id.buttonShare3);
		assertEquals("com.vkontakte.android", started().getPackage());

		Locale.setDefault(Locale.ENGLISH);
		install("com.google.android.apps.plus");
		install("org.wordpress.android");
		install("com.google.android.apps.blogger");
		click(R.id.buttonShare3);
		assertEquals("com.google.android.apps.plus", started().getPackage());
		click(R.id.buttonShare4);
		Intent wp = started();
		assertEquals("org.wordpress.android", wp.getPackage());
		assertEquals("写真をシェアしました", wp.getStringExtra(Intent.EXTRA_SUBJECT));
		click(R.id.buttonShare5);
		// In English, button 5 builds HTML whose image points at the share link with /v/ turned
		// into /s/.
		assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).contains("<img src=\"" + link.replace("/v/", "/s/")));
	}

	@Test
	public void videoScreenPlaysUnderTheMosaicAndSharesAsVideo() throws Exception {
		launch();
		// Four bytes are enough: the screen only needs a URL, which points at the server's file
		// named by the key.
		upload("mp4", new byte[] {0, 0, 0, 24}, "5", "0", "0", "1", "", "0");
		fromHistory();
		ShadowVideoView video = shadowOf((VideoView) root.findViewById(R.id.videoView));
		Waits.until(() -> video.getVideoURIString() != null, 20);
		assertEquals("http://server.example/files/" + key + ".mp4", video.getVideoURIString());

		// the host decodes no video: the player reports the size a real one would
		MediaPlayer player = new MediaPlayer();
		// Robolectric decodes no video, so the shadow player is given a 64 x 48 size before the
		// prepared callback.
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 64);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 48);
		video.getOnPreparedListener().onPrepared(player);
		ImageView mosaic = root.findViewById(R.id.mosaic_filter);
		// The mosaic takes its height, 48, from the video, and preparing closes the spinner.
		assertEquals(48, bitmap(mosaic).getHeight());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		touch(mosaic, MotionEvent.ACTION_DOWN);
		// Holding the mosaic starts playback as well as hiding it.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.GONE, mosaic.getVisibility());
		touch(mosaic, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, mosaic.getVisibility());

		click(R.id.buttonShare6);
		String text = started().getStringExtra(Intent.EXTRA_TEXT);
		// A video's share text uses the video wording and link line.
		assertTrue(text, text.startsWith("動画をシェアしました") && text.endsWith("動画はこちら：" + link));
	}

	@Test
	public void aVideoThatCannotPlayEndsTheSpinner() throws Exception {
		launch();
		upload("mp4", new byte[] {0, 0, 0, 24}, "5", "0", "0", "1", "", "0");
		fromHistory();
		VideoView view = root.findViewById(R.id.videoView);
		Waits.until(() -> shadowOf(view).getVideoURIString() != null, 20);
		Dialog spinner = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.MainFrame), "progressDialog");
		assertTrue(spinner.isShowing());
		// A playback error with an unknown code ends the spinner.
		shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(spinner.isShowing());
	}

	@Test
	@Config(qualifiers = "ja")
	public void amebaSignInStoresMd5AndPostReachesTheServer() throws Exception {
		// a Japanese device's clock, nine hours ahead of UTC: the sign-in's time is UTC all the same
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		picture();
		click(R.id.buttonShare4);
		answer(R.string.label_dialog_title_blog_auth_ameba, "ameba_user", "ameba_pass", AlertDialog.BUTTON_POSITIVE);
		answer(R.string.label_dialog_title_blog_post_ameba, null, null, AlertDialog.BUTTON_POSITIVE);
		Waits.until(() -> toasted(R.string.label_toast_blog_post_success), 20);

		// The stored value is the password's MD5 as 32 lowercase hex digits; %032x keeps leading
		// zeros.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("ameba_pass".getBytes("UTF-8"))));
		assertEquals(md5, PreferenceManager.getDefaultSharedPreferences(a).getString("abeba-pass", ""));
		assertEquals("写真をシェアしました", posted("ameba_entries", "title"));
		String picture = link.replace("/v/", "/s/");
		assertTrue(posted("ameba_entries", "content").endsWith("<a href=\"" + link + "\"><img src=\"" + picture + "\"></a>"));
		// the post's picture is the upload's mosaic (the hook's gray 25 px thumbnail), not the picture
		Bitmap mosaic = BitmapFactory.decodeStream(new URL(picture).openStream());
		assertEquals(25, mosaic.getWidth());
		assertNear(Color.GRAY, mosaic.getPixel(12, 12));
	}

	@Test
	@Config(qualifiers = "ja")
	public void amebaWrongPasswordAsksAgainAndCancelToasts() throws Exception {
		picture();
		click(R.id.buttonShare4);
		answer(R.string.label_dialog_title_blog_auth_ameba, "ameba_user", "wrong", AlertDialog.BUTTON_POSITIVE);
		// A wrong password only toasts a failure and shows the sign-in dialog again.
		Waits.until(() -> toasted(R.string.label_toast_blog_auth_faild), 20);
		answer(R.string.label_dialog_title_blog_auth_ameba, null, null, AlertDialog.BUTTON_NEGATIVE);
		// Cancelling toasts and leaves no password stored.
		assertTrue(toasted(R.string.label_toast_blog_auth_cancel));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("abeba-pass", ""));
	}

	@Test
	@Config(qualifiers = "ko")
	public void naverPostReachesXmlRpcWithTheDecryptedPassword() throws Exception {
		picture();
		click(R.id.buttonShare3);
		answer(R.string.label_dialog_title_blog_auth_naver, "naver_user", "naver_pass", AlertDialog.BUTTON_POSITIVE);
		// The stored password differs from what was typed, yet the post succeeds.
		assertFalse("naver_pass".equals(PreferenceManager.getDefaultSharedPreferences(a).getString("naver-blog-api-pass", "")));
		answer(R.string.label_dialog_title_blog_post_naver, null, null, AlertDialog.BUTTON_POSITIVE);
		Waits.until(() -> toasted(R.string.label_toast_blog_post_success), 20);
		assertEquals("写真をシェアしました", posted("naver_posts", "title"));
		// The description is HTML with the expiry, 5 viewers and the link on lines joined by br
		// tags.
		assertTrue(posted("naver_posts", "description").startsWith("<body><br />期限：")
				&& posted("naver_posts", "description").contains("<br />閲覧できる人数：5人<br />写真はこちら：" + link + "<br /><br /><a href="));
	}

	@Test
	@Config(qualifiers = "ko")
	public void naverFaultToastsFailure() throws Exception {
		picture();
		click(R.id.buttonShare3);
		// The wrong password is accepted at sign-in and fails only at posting, which toasts and
		// records nothing.
		answer(R.string.label_dialog_title_blog_auth_naver, "naver_user", "wrong", AlertDialog.BUTTON_POSITIVE);
		answer(R.string.label_dialog_title_blog_post_naver, null, null, AlertDialog.BUTTON_POSITIVE);
		Waits.until(() -> toasted(R.string.label_toast_blog_post_faild), 20);
		assertNull(posted("naver_posts", "title"));
	}

	@Test
	public void topButtonsGoToTheCameraWithBackStackClearedAndToTheHistory() throws Exception {
		picture();
		click(R.id.btn_share_upload_history);
		assertTrue(a.getSupportFragmentManager().findFragmentByTag(UploadHistoryFragment.TAG).isVisible());
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The view is looked up again, since the one found before the history was opened may be
		// gone.
		root = a.getSupportFragmentManager().findFragmentById(R.id.MainFrame).getView();
		click(R.id.btn_top_nav_check);
		assertTrue(a.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG).isVisible());
		// The check button shows the camera with the back stack emptied.
		assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
	}

	private SchemeReceiveActivity link(String query) {
		// A share URI carrying the given query, as a web page would open the app with.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vellenor://share?" + query));
		SchemeReceiveActivity s = Robolectric.buildActivity(SchemeReceiveActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	@Test
	public void linkForAHelperServiceSendsTheTextToItsAppInANewTask() {
		install("jp.naver.line.android");
		// A helper service finishes at once, sending the decoded text to its app in a new task.
		assertTrue(link("service=line&text=hello+world").isFinishing());
		Intent line = started();
		assertEquals("jp.naver.line.android", line.getPackage());
		assertEquals("hello world", line.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((line.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void linkForAmebaPostsTitleAndTextThenFinishes() throws Exception {
		// A unique key lets posted find this entry among earlier ones.
		key = "k" + System.nanoTime();
		SchemeReceiveActivity s = link("service=ameblo&title=My+post&text=from+" + key + "&url=http://share-host.example/v/" + key);
		// It stays open while the dialogs run and finishes only after the post.
		assertFalse(s.isFinishing());
		answer(R.string.label_dialog_title_blog_auth_ameba, "ameba_user", "ameba_pass", AlertDialog.BUTTON_POSITIVE);
		answer(R.string.label_dialog_title_blog_post_ameba, null, null, AlertDialog.BUTTON_POSITIVE);
		Waits.until(s::isFinishing, 20);
		assertEquals("My post", posted("ameba_entries", "title"));
		assertTrue(posted("ameba_entries", "content").startsWith("from " + key + "<br /><br /><a href=\"http://share-host.example/v/" + key
				+ "\"><img src=\"http://share-host.example/s/" + key));
	}

	@Test
	public void linkForAnUnknownServiceSendsPlainTextAndWithoutTextJustFinishes() {
		// An unknown service falls back to a plain-text send.
		assertTrue(link("service=mail&text=hi+there").isFinishing());
		Intent send = started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("hi there", send.getStringExtra(Intent.EXTRA_TEXT));

		// Without text it finishes and starts nothing.
		assertTrue(link("service=mail").isFinishing());
		assertNull(started());
	}
}
