/*
 * Drives ViewerActivity under Robolectric as a browser would open it, through VIEW links to
 * uploads other users make with the test server's upload hook. open resolves each link through the
 * package manager to prove the manifest sends it to ViewerActivity, then builds the activity;
 * waitFor and picture poll until the viewer's fragment and downloaded mosaic exist. Tests then
 * hold and release the mosaic with touches, move the paused main looper forward by seconds to run
 * the countdown, and read the server's view counts from its dump. Other tests cover the finish
 * page, refreshed tokens, offline retry and the error dialogs that close the viewer.
 */
package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.vellenor.fragments.ViewerFinishFragment;
import org.vellenor.fragments.ViewerImageFragment;
import org.vellenor.fragments.ViewerVideoFragment;
import org.vellenor.utils.Preferences;

/** Job 7: the viewer, opened by a share link's VIEW link vellenor://view/KEY. */
@RunWith(AppTestRunner.class)
public class ViewerTest {
	/**
	 * A 40 x 30 JPEG of one colour as base64 with no line breaks, the form the upload hook takes;
	 * its width of 40 is checked against the mosaic later.
	 */
	private static String jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	private static JSONObject addUser() throws Exception {
		return new JSONObject(ServerCalls.post("/api/android/add_user/"));
	}

	/** An upload by another user, made through the server's test hook. */
	private static JSONObject upload(String extension, String data, String viewSec, String viewLimit) throws Exception {
		// Each upload comes from a newly added user, so the viewer is never its owner; the
		// thumbnail, comment, comment position and one-day expiry are fixed, and the answer
		// carries the url, file_id, hash and expired_date the tests use.
		return new JSONObject(ServerCalls.post("/_test/upload", "token", addUser().getString("token"),
				"extension", extension, "data", data, "thumbnail", jpeg(Color.GRAY), "view_sec", viewSec,
				"view_limit", viewLimit, "expired_sec", "86400", "comment", "見てね", "comment_position_num", "0"));
	}

	/** A viewer that has started before: its user and token stored as the app stores them. */
	private static String storeUser() throws Exception {
		JSONObject user = addUser();
		Context app = RuntimeEnvironment.getApplication();
		Preferences.saveString(app, user.getString("ucode"), "ucode");
		Preferences.saveString(app, user.getString("token"), "token");
		// The far-future expiry is stored with the token so the viewer starts from this token as
		// it is; the stale-token test relies on that.
		Preferences.saveString(app, "2100-01-01 00:00:00", "expired");
		return user.getString("token");
	}

	private static int viewed(JSONObject upload) throws Exception {
		JSONArray uploads = ServerCalls.dump().getJSONArray("uploads");
		for (int i = 0; i < uploads.length(); i++) {
			// The upload is found by file_id in the full server dump; a missing one fails the test
			// instead of answering 0.
			if (uploads.getJSONObject(i).getString("file_id").equals(upload.getString("file_id"))) {
				return uploads.getJSONObject(i).getInt("viewed_cnt");
			}
		}
		throw new AssertionError("no upload " + upload);
	}

	/**
	 * Opens the link as a browser would: a share link (http) by the VIEW link on its page, whose
	 * activity the manifest's filter picks.
	 */
	private static ActivityController<ViewerActivity> open(String link) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (link.startsWith("http:")) {
			// An http share link is first turned into its VIEW link.
			link = ServerCalls.viewLink(link);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// The intent carries the BROWSABLE category, so the assertion checks that the manifest's
		// filter, not an explicit class, picks ViewerActivity.
		assertEquals(ViewerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		return Robolectric.buildActivity(ViewerActivity.class, intent).setup();
	}

	private static <T extends Fragment> T waitFor(final ViewerActivity activity, final String tag) throws Exception {
		// A fragment only counts once its view has been created; the cast to the caller's type is
		// unchecked.
		Waits.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null, 30);
		return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Waits for the picture viewer with its picture downloaded. */
	private static View picture(ViewerActivity activity) throws Exception {
		final View root = waitFor(activity, ViewerImageFragment.TAG).getView();
		// The mosaic gets a drawable only after the download, so this waits for the picture as
		// well as the fragment.
		Waits.until(() -> ((ImageView) root.findViewById(R.id.mosaic_filter)).getDrawable() != null, 30);
		return root;
	}

	private static void touch(View view, int action) {
		// Touches land at (10, 10) and the looper is idled so the handlers' posted work has run
		// before anything is read.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int shownResource(View root, int id) {
		// The drawable's source resource id identifies which countdown image is shown.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void pictureShowsMosaicAndBadgesThenHoldRevealsItCountsTheViewAndCountsDownToTheFinish() throws Exception {
		// Three seconds of viewing and a limit of two views.
		JSONObject upload = upload("jpg", jpeg(Color.RED), "3", "2");
		ViewerActivity activity = open(upload.getString("url")).get();
		View root = picture(activity);
		View mosaic = root.findViewById(R.id.mosaic_filter);

		// the viewer got a user of its own, as the start does
		String ucode = Preferences.getString(activity, "ucode", "");
		// A viewer with nothing stored registers a user of its own, which the server's user list
		// must contain.
		assertTrue(ucode, !ucode.isEmpty() && ServerCalls.dump().getJSONArray("users").toString().contains(ucode));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, mosaic.getVisibility());
		assertEquals(40, ((BitmapDrawable) ((ImageView) mosaic).getDrawable()).getBitmap().getWidth());
		assertEquals("2", text(root, R.id.text_view_limit));
		Date expiry = Date.from(Instant.parse(upload.getString("expired_date")));
		assertEquals(new SimpleDateFormat("MM/dd").format(expiry), text(root, R.id.text_expired_date));
		assertEquals(View.VISIBLE, root.findViewById(R.id.image_live).getVisibility());
		// The countdown starts at the upload's three seconds.
		assertEquals(R.drawable.timer_3, shownResource(root, R.id.ctTimer));

		// Holding the mosaic hides it, reveals the comment and reports one view.
		touch(mosaic, MotionEvent.ACTION_DOWN);
		assertEquals(View.GONE, mosaic.getVisibility());
		assertEquals("見てね", text(root, R.id.textComment));
		assertEquals(View.VISIBLE, root.findViewById(R.id.textComment).getVisibility());
		Waits.until(() -> viewed(upload) == 1, 30);

		// One second of main-looper time moves the countdown one step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.timer_2, shownResource(root, R.id.ctTimer));
		// Letting go covers the picture again and shows the description; holding again uncovers it
		// and the countdown goes on.
		touch(mosaic, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, mosaic.getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.linearLayoutDescription).getVisibility());
		touch(mosaic, MotionEvent.ACTION_DOWN);
		assertEquals(View.GONE, mosaic.getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.timer_1, shownResource(root, R.id.ctTimer));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.timer_0, shownResource(root, R.id.ctTimer));
		// At zero the finish view is not shown yet; it appears one second later, with the mosaic
		// back over the picture.
		assertEquals(View.GONE, root.findViewById(R.id.linearLayoutFinish).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, root.findViewById(R.id.linearLayoutFinish).getVisibility());
		assertEquals(View.VISIBLE, mosaic.getVisibility());
		// Two holds of the same picture still count one view.
		assertEquals(1, viewed(upload));
	}

	@Test
	public void homeKeyCoversTheHeldPictureAndStoppingTheScreenEndsTheViewing() throws Exception {
		JSONObject upload = upload("jpg", jpeg(Color.RED), "5", "0");
		ActivityController<ViewerActivity> controller = open(upload.getString("url"));
		View root = picture(controller.get());
		View mosaic = root.findViewById(R.id.mosaic_filter);
		touch(mosaic, MotionEvent.ACTION_DOWN);
		assertEquals(View.GONE, mosaic.getVisibility());
		Waits.until(() -> viewed(upload) == 1, 30);

		// ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast the Home key sends; it covers the held
		// picture.
		controller.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mosaic.getVisibility());

		// Stopping and restarting the activity ends the viewing: the finish view shows, the
		// countdown reads zero and a touch no longer uncovers.
		controller.pause().stop().start().resume();
		assertEquals(View.VISIBLE, root.findViewById(R.id.linearLayoutFinish).getVisibility());
		assertEquals(R.drawable.timer_0, shownResource(root, R.id.ctTimer));
		touch(mosaic, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, mosaic.getVisibility());
	}

	/** A player as the device gives one, with its video's size. */
	private static MediaPlayer player() {
		// Only the video size is overridden, 64 x 48, which the viewer reads from the player it is
		// handed.
		return new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 64;
			}

			@Override
			public int getVideoHeight() {
				return 48;
			}
		};
	}

	/** Opens a video upload and waits until its player is handed the file. */
	private static View openVideo(JSONObject upload) throws Exception {
		View root = waitFor(open(upload.getString("url")).get(), ViewerVideoFragment.TAG).getView();
		final VideoView view = root.findViewById(R.id.videoView);
		// Polls until the player has been given a video URI, which must end with the upload's hash
		// and the mp4 extension under files.
		Waits.until(() -> shadowOf(view).getVideoURIString() != null, 30);
		assertTrue(shadowOf(view).getVideoURIString().endsWith("/files/" + upload.getString("hash") + ".mp4"));
		return root;
	}

	@Test
	public void videoPlaysOnceOnTouchAfterItIsPreparedAndCompletionShowsTheFinish() throws Exception {
		JSONObject upload = upload("mp4", Base64.encodeToString("not a real video".getBytes(), Base64.NO_WRAP), "0", "0");
		View root = openVideo(upload);
		ShadowVideoView player = shadowOf((VideoView) root.findViewById(R.id.videoView));
		View mosaic = root.findViewById(R.id.mosaic_filter);

		touch(mosaic, MotionEvent.ACTION_DOWN);
		// Before the player is prepared a touch neither starts the video nor uncovers it.
		assertNotEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, mosaic.getVisibility());
		touch(mosaic, MotionEvent.ACTION_UP);

		// The prepared callback is fired by hand with the 64 x 48 player; the mosaic is then
		// rebuilt at that width of 64.
		player.getOnPreparedListener().onPrepared(player());
		assertEquals(64, ((BitmapDrawable) ((ImageView) mosaic).getDrawable()).getBitmap().getWidth());
		touch(mosaic, MotionEvent.ACTION_DOWN);
		// Once prepared, holding starts playback, uncovers the video and reports the view.
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.GONE, mosaic.getVisibility());
		Waits.until(() -> viewed(upload) == 1, 30);
		touch(mosaic, MotionEvent.ACTION_UP);

		// Completion shows the finish view, after which touches leave the mosaic in place and the
		// count stays at one.
		player.getOnCompletionListener().onCompletion(player());
		assertEquals(View.VISIBLE, root.findViewById(R.id.linearLayoutFinish).getVisibility());
		touch(mosaic, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, mosaic.getVisibility());
		assertEquals(1, viewed(upload));
	}

	@Test
	public void videoPlaybackErrorShowsItsDialogWhoseOkClosesTheViewer() throws Exception {
		View root = openVideo(upload("mp4", Base64.encodeToString(new byte[16], Base64.NO_WRAP), "0", "0"));
		// The fragment's root view has the activity as its context.
		ViewerActivity video = (ViewerActivity) root.getContext();
		// The error callback is fired by hand, as the player would on a playback failure.
		shadowOf((VideoView) root.findViewById(R.id.videoView)).getOnErrorListener().onError(player(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(video.getString(R.string.label_text_error_video), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isFinishing());
	}

	@Test
	public void videoWhoseMosaicIsNoPictureShowsTheErrorWhoseOkClosesTheViewer() throws Exception {
		JSONObject upload = new JSONObject(ServerCalls.post("/_test/upload", "token", addUser().getString("token"),
				"extension", "mp4", "data", Base64.encodeToString(new byte[16], Base64.NO_WRAP),
				"thumbnail", Base64.encodeToString("no picture".getBytes(), Base64.NO_WRAP), "view_sec", "0", "view_limit", "0"));
		ViewerActivity activity = open(upload.getString("url")).get();
		View root = waitFor(activity, ViewerVideoFragment.TAG).getView();
		String failed = activity.getString(R.string.label_text_error_failed);
		Waits.until(() -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30);
		// With the mosaic unusable the player is never given the video.
		assertNull(shadowOf((VideoView) root.findViewById(R.id.videoView)).getVideoURIString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewersGivenDataWithoutItsRequiredFieldsOfferTheirErrorAndCanBePaused() throws Exception {
		// An empty key gives an activity to host the fragments; each fragment gets an empty Bundle
		// for its data.
		ActivityController<ViewerActivity> controller = open("vellenor://view/");
		ViewerImageFragment image = ViewerImageFragment.newInstance();
		image.setDatas(new Bundle());
		ViewerVideoFragment video = ViewerVideoFragment.newInstance();
		video.setDatas(new Bundle());
		// as the viewer hands them on: the picture's fragment, replaced (and so paused) by the video's
		for (Fragment viewer : new Fragment[] {image, video}) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// commitNow adds each fragment at once; each must raise a new alert because its data
			// lacks what it needs.
			controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.MainFrame, viewer).commitNow();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before);
		}
		controller.pause();
		// The picture's fragment was replaced by the video's, so pausing the activity touches only
		// the video's.
		assertFalse(image.isAdded());
	}

	@Test
	public void secondViewerPastTheViewLimitGetsTheFinishPageWithTheServersHtml() throws Exception {
		// A limit of one view, which the following put_view_event by another user uses up.
		JSONObject upload = upload("jpg", jpeg(Color.RED), "3", "1");
		// the first viewer, another user, takes the only view
		ServerCalls.post("/api/android/put_view_event/", "token", addUser().getString("token"),
				"file_id", upload.getString("file_id"));

		ViewerActivity activity = open(upload.getString("url")).get();
		WebView page = waitFor(activity, ViewerFinishFragment.TAG).getView().findViewById(R.id.webViewFinish);
		// Past the limit the viewer shows the finish fragment with the server's page loaded into
		// its WebView and never adds the picture's fragment.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("閲覧回数の上限に達しました"));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(ViewerImageFragment.TAG));
		Waits.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 30);
		// Reaching the finish page does not count another view.
		assertEquals(1, viewed(upload));
	}

	@Test
	public void staleTokenIsRefreshedOnceAndTheFileFetchedAgain() throws Exception {
		JSONObject upload = upload("jpg", jpeg(Color.RED), "3", "0");
		// The stored user's token is expired by the hook before the viewer starts, so the first
		// fetch is refused.
		String stale = storeUser();
		ServerCalls.post("/_test/expire_tokens");

		ViewerActivity activity = open(upload.getString("url")).get();
		picture(activity);
		// The picture still arrives and the stored token has been replaced.
		assertNotEquals(stale, Preferences.getString(activity, "token", ""));
	}

	@Test
	public void offlineStartOffersARetryWhoseOkFetchesTheLinksFile() throws Exception {
		JSONObject upload = upload("jpg", jpeg(Color.RED), "3", "0");
		storeUser();
		ConnectivityManager manager = (ConnectivityManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(manager);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// The network is gone before the activity starts, so the first fetch fails at once.
		network.setActiveNetworkInfo(null);

		ViewerActivity activity = open(upload.getString("url")).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_text_error_failed), shadowOf(dialog).getMessage().toString());
		network.setActiveNetworkInfo(online);
		// With the network back, the dialog's OK fetches the link's file again and the picture
		// loads.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		picture(activity);
	}

	@Test
	public void linkWithoutKeyShowsTheNoDataDialogWhoseOkClosesTheViewer() throws Exception {
		ViewerActivity activity = open("vellenor://view/").get();
		// A link with no key gives the no-data dialog and nothing is fetched.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_text_error_nodata), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
