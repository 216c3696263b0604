/*
 * Robolectric tests that drive the app's push receiver and service, its crash-report dialog, the
 * back-key exit with the FAQ and review prompts, and the start-up cleanup of camtmp files. launch
 * builds MainActivity and runs the main looper. push broadcasts a receive intent, runs the service
 * it starts until the service's wake lock is released, and returns every notification posted so
 * far. Server-side results are read back through ServerCalls.dump, and crashAndStartAgain fakes a
 * process restart by clearing ExceptionBinder's static field between launches. Notifications pile
 * up in the shadow NotificationManager across the pushes of one test, so later pushes are read by
 * id or judged by the total.
 */
package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import jp.beldetix.exception.ExceptionBinder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.vellenor.fragments.UploadHistoryFragment;
import org.vellenor.gcm.CommonUtilities;
import org.vellenor.utils.Preferences;

/** Job 8: push notifications, crash reports, the exit, FAQ and review prompts, old camtmp/ files. */
@RunWith(AppTestRunner.class)
public class PushCrashReportAndPromptsTest {
	/**
	 * The application the activities and services run in, so the Preferences and shadow queues the
	 * tests read are the ones the app writes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorageAndCamera() {
		// The app writes camtmp under the external files directory, so storage must read as
		// mounted before any launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A back-facing camera at index 0 gives the camera start screen a device to open.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	private MainActivity launch(Intent intent) {
		// setup() runs create, start and resume; the idle then runs work those steps posted, so
		// fragments and dialogs are in place before assertions.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Sends a push as the push service does, runs the started service, answers the notifications. */
	private List<Notification> push(String... extras) throws Exception {
		// Extras come as name, value pairs, so push("message", "本文", "lang", "2") puts two extras;
		// an odd count throws at extras[i + 1].
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("org.vellenor");
		for (int i = 0; i < extras.length; i += 2) {
			receive.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(receive);
		shadowOf(Looper.getMainLooper()).idle();
		// Taking the next started service consumes it from the shadow queue; the assertion proves
		// the receiver handed the push to NewGcmIntentService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NewGcmIntentService.class.getName(), started.getComponent().getClassName());
		ServiceController<NewGcmIntentService> service = Robolectric.buildService(NewGcmIntentService.class, started);
		// The service does not run on its own under Robolectric: it is created and given one start
		// command, with start id 1.
		service.create().startCommand(0, 1);
		// The release of the latest wake lock marks the end of the service's work; checking
		// earlier could miss a notification still being posted.
		Waits.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 20);
		service.destroy();
		// Returns all notifications of the test so far, not only this push's.
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private static Intent tap(Notification n) {
		// The intent the notification's PendingIntent would fire on a tap.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushInRangePostsNotificationOpeningTheUriOrTheApp() throws Exception {
		// The range 1.0 to 2.0 brackets the app's version name (1.4, as the crash report shows),
		// and lang 2 passes on a default-locale device, so exactly one notification is posted.
		List<Notification> posted = push("title", "お知らせ", "message", "本文", "tickertext", "新着", "lang", "2",
				"v_name_up", "1.0", "v_name_down", "2.0", "intent", "http://news.example/1");
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("お知らせ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("本文", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("新着", n.tickerText.toString());
		assertEquals(Intent.ACTION_VIEW, tap(n).getAction());
		assertEquals(Uri.parse("http://news.example/1"), tap(n).getData());

		// With no intent extra, the tap opens MainActivity itself without a view extra; it is read
		// by notification id 0.
		push("message", "本文", "lang", "2");
		Intent plain = tap(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));
		assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
		assertFalse(plain.hasExtra("view"));
	}

	@Test
	public void pushWithHistoryViewOpensHistoryWhereBackFinishesTheApp() throws Exception {
		push("message", "本文", "lang", "2");
		// The view extra naming UploadHistoryFragment makes the tap open the upload history.
		push("message", "本文", "lang", "2", "view", "UploadHistoryFragment");
		// the plain notice posted before still opens the app, not the history
		assertFalse(tap(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0)).hasExtra("view"));
		Intent intent = tap(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
		MainActivity activity = launch(intent);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(UploadHistoryFragment.TAG).isVisible());
		// Back on a history opened from a notification finishes the activity rather than falling
		// back to a start screen.
		back(activity, false);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushOutOfVersionRangeLanguageOrTypePostsNothing() throws Exception {
		// Each push below should be dropped: 1.5 as lower bound and 1.3 as upper bound both
		// exclude 1.4, a missing lang and lang 0 fail on a non-Japanese device, and a
		// deleted_messages type is not a message. Since notifications accumulate, the final empty
		// list proves none of the five posted.
		push("message", "本文", "lang", "2", "v_name_up", "1.5");
		push("message", "本文", "lang", "2", "v_name_down", "1.3");
		push("message", "本文");
		push("message", "本文", "lang", "0");
		assertTrue(push("message", "本文", "lang", "2", "message_type", "deleted_messages").isEmpty());
	}

	@Test
	@Config(qualifiers = "ja")
	public void pushLanguageRuleOnJapaneseDevice() throws Exception {
		// On a Japanese device the language rule flips: lang 1 is dropped and lang 0 is posted.
		assertTrue(push("message", "本文", "lang", "1").isEmpty());
		assertEquals(1, push("message", "本文", "lang", "0").size());
	}

	@Test
	public void nextStartResendsTheStoredRegistrationRefreshingAnExpiredTokenOnce() throws Exception {
		// The first start registers: ucode and the registration id are kept to match the server's
		// device entry later.
		launch();
		String ucode = Preferences.getString(app, "ucode", "");
		Waits.until(() -> !CommonUtilities.getRegistrationId(app).isEmpty(), 20);
		String regId = CommonUtilities.getRegistrationId(app);
		String oldToken = Preferences.getString(app, "token", "");
		// The server hook expires every stored token, so the next start must obtain a new one.
		ServerCalls.post("/_test/expire_tokens");

		launch();
		// Waits until the server's device entry carries a token other than the old one.
		Waits.until(() -> !entry("devices", "ucode", ucode).getString("token").equals(oldToken), 20);
		JSONObject device = entry("devices", "ucode", ucode);
		// The new token is both stored locally and sent; the registration id itself stays the same
		// and the device is still enabled.
		assertEquals(Preferences.getString(app, "token", ""), device.getString("token"));
		assertEquals(regId, device.getString("device_token"));
		assertEquals(regId, CommonUtilities.getRegistrationId(app));
		assertEquals("1", device.getString("enabled"));
	}

	/** The entry of the server's list (devices, reports) whose key has the value, or null. */
	private static JSONObject entry(String list, String key, String value) throws Exception {
		JSONArray entries = ServerCalls.dump().getJSONArray(list);
		for (int i = 0; i < entries.length(); i++) {
			// optString yields "" for a missing key, so an entry lacking the key matches only an
			// empty value; the first match wins.
			if (entries.getJSONObject(i).optString(key).equals(value)) {
				return entries.getJSONObject(i);
			}
		}
		// Callers chain getString on the result, so a missing entry fails the test with a
		// NullPointerException.
		return null;
	}

	/** Crashes a started app through the handler it installs, then starts it again in a new process. */
	private MainActivity crashAndStartAgain(String message) throws Exception {
		// Kept so the finally block can put the JVM's real handler back.
		Thread.UncaughtExceptionHandler runtime = Thread.getDefaultUncaughtExceptionHandler();
		Field binder = ExceptionBinder.class.getDeclaredField("exceptionBinder");
		binder.setAccessible(true);
		// Clearing ExceptionBinder's static field through reflection makes the next launch bind
		// from scratch, as in a fresh process.
		binder.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the runtime's, which ends the process
		try {
			launch();
			// Invokes whatever default handler the launch installed, as a real uncaught exception
			// would; the message is what the report's bug text is later checked for.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
			// Cleared again so the second launch behaves like a new process that finds the saved
			// report.
			binder.set(null, null);
			return launch();
		} finally {
			// Restored even when a launch throws, so later tests keep the normal handler.
			Thread.setDefaultUncaughtExceptionHandler(runtime);
		}
	}

	private static View find(View v, Predicate<View> p) {
		// The loop runs only while v itself does not match and has children left, so a matching
		// parent is returned before its children are searched.
		for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null) {
				return found;
			}
		}
		// No match in the subtree gives null.
		return p.test(v) ? v : null;
	}

	private static View view(AlertDialog dialog, int text) {
		String label = RuntimeEnvironment.getApplication().getString(text);
		// Matches any TextView whose text equals the resource string, which covers dialog buttons
		// as well as labels.
		return find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(label));
	}

	@Test
	public void crashIsOfferedOnNextStartAndSentAndFixedLeadsToStore() throws Exception {
		MainActivity activity = crashAndStartAgain("crash-fixed");
		// The crash raised the stored bug count from 0 to 1.
		assertEquals(1, Preferences.getInt(app, "pref-key-bug-count", 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(view(dialog, R.string.label_exception_dialog_message));
		// The ucode makes the comment unique, so entry finds this test's report among others on
		// the shared server.
		String comment = "落ちました " + Preferences.getString(app, "ucode", "");
		((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(comment);
		view(dialog, R.string.label_exception_dialog_button_post).performClick();
		View store = view(dialog, R.string.label_exception_dialog_move_store);
		// The store button shows only once the server has answered the posted report.
		Waits.until(() -> store.getVisibility() == View.VISIBLE, 20);

		JSONObject report = entry("reports", "comment", comment);
		// For version 1.4 the server answers fixed; the report also carries the version, a report
		// body and the stack text with the exception's message.
		assertEquals("fixed", report.getString("answer"));
		assertEquals("1.4", report.getString("ver"));
		assertEquals("BuggyVersionCode:4\n", report.getString("report"));
		assertTrue(report.getString("bug").contains("IllegalStateException: crash-fixed"));
		store.performClick();
		assertEquals(Uri.parse("market://search?q=org.vellenor"), shadowOf(activity).getNextStartedActivity().getData());
		assertFalse(dialog.isShowing());
		// Going to the store closes the dialog and drops the saved report.
		assertFalse(ExceptionBinder.hasBugReport(app));
	}

	@Test
	public void crashReportOfferedAgainIsShownOnTheLatestScreen() throws Exception {
		crashAndStartAgain("crash-again");
		// a new start screen (the first one may be gone, as after a turn of the device) binds again
		MainActivity latest = launch();
		// A later start screen shows the report dialog itself, and the dialog's base context is
		// that newest activity, not the one that crashed.
		new ExceptionHelper(latest).dialogShow();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(view(dialog, R.string.label_exception_dialog_message));
		assertSame(latest, ((ContextWrapper) dialog.getContext()).getBaseContext());
	}

	@Test
	public void crashReportAnsweredNewClosesAndCancelForgetsIt() throws Exception {
		// With version name 2.0 the server answers new instead of fixed, and the dialog closes
		// without a store step.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("org.vellenor").versionName = "2.0";
		crashAndStartAgain("crash-new");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String comment = "新規 " + Preferences.getString(app, "ucode", "");
		((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(comment);
		view(dialog, R.string.label_exception_dialog_button_post).performClick();
		Waits.until(() -> !dialog.isShowing(), 20);
		assertEquals("new", entry("reports", "comment", comment).getString("answer"));

		crashAndStartAgain("crash-cancel");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel closes the dialog and forgets the report, so it is not offered again.
		view(again, R.string.label_exception_dialog_button_cancel).performClick();
		assertFalse(again.isShowing());
		assertFalse(ExceptionBinder.hasBugReport(app));
	}

	@Test
	public void backOnceToastsAndTwiceWithinTwoSecondsExits() {
		MainActivity activity = launch();
		back(activity, false);
		// The first back only toasts.
		assertEquals(activity.getString(R.string.label_toast_back_pressed_again), ShadowToast.getTextOfLatestToast());
		// 2100 ms passes the two-second window, so the next back counts as a first press again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		back(activity, false);
		assertFalse(activity.isFinishing());
		back(activity, false);
		// A second press within the window finishes the activity.
		assertTrue(activity.isFinishing());
	}

	private void faqDue(boolean bug, long nextShow, int uploads) {
		// Writes the three values the FAQ decision reads: bug count 1 or 0, the next time to show,
		// and the upload count.
		Preferences.saveInt(app, bug ? 1 : 0, "pref-key-bug-count");
		Preferences.saveLong(app, nextShow, "pref-key-next-show-faq");
		Preferences.saveInt(app, uploads, "pref-key-movie-ok-count");
	}

	@Test
	public void backTwiceWhenFaqDueShowsFaqWhoseLinkReschedules() {
		// Due: no bug, a show time one second past, and 10 uploads.
		faqDue(false, System.currentTimeMillis() - 1000, 10);
		MainActivity activity = launch();
		back(activity, false);
		back(activity, false);
		assertFalse(activity.isFinishing());
		AlertDialog faq = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_title_need_faq), shadowOf(faq).getTitle().toString());
		// The positive button opens the FAQ page, moves the next show three days ahead and resets
		// the upload count to 0.
		click(faq, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("http://faq-site.example/faq.php"), shadowOf(activity).getNextStartedActivity().getData());
		long next = Preferences.getLong(app, "pref-key-next-show-faq", 0) - System.currentTimeMillis();
		// 86400000L * 3 is 259200000 ms; the lower bound allows up to one minute between the click
		// and this read.
		assertTrue(next > 86400000L * 3 - 60000 && next <= 86400000L * 3);
		assertEquals(0, Preferences.getInt(app, "pref-key-movie-ok-count", -1));
	}

	@Test
	public void satisfiedOpensReviewWhichOpensStoreOrNotAndStopsPrompts() {
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			// Each pass makes the FAQ due again, because the previous pass set the next show to
			// -1.
			faqDue(false, System.currentTimeMillis() - 1000, 10);
			MainActivity activity = launch();
			back(activity, true);
			// The negative answer on the FAQ prompt leads to the review prompt.
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
			AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.label_title_review), shadowOf(review).getTitle().toString());
			click(review, button);
			Intent store = shadowOf(activity).getNextStartedActivity();
			if (button == AlertDialog.BUTTON_POSITIVE) {
				assertEquals(Uri.parse("market://details?id=org.vellenor"), store.getData());
			} else {
				// The negative review button starts no activity.
				assertNull(store);
			}
			// Either review answer stores -1, stopping further prompts, and the activity finishes.
			assertEquals(-1, Preferences.getLong(app, "pref-key-next-show-faq", 0));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void longPressShowsFaqWhenDueElseExitConfirmation() {
		faqDue(false, System.currentTimeMillis() - 1000, 10);
		MainActivity activity = launch();
		back(activity, true);
		assertEquals(activity.getString(R.string.label_title_need_faq), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		long past = System.currentTimeMillis() - 1000;
		// Each case fails one condition: a bug recorded, a show time four days ahead, -1, or 9
		// uploads; any of them makes a long press ask to exit instead.
		for (Runnable unmet : new Runnable[] {() -> faqDue(true, past, 10), () -> faqDue(false, past + 86400000L * 4, 10),
				() -> faqDue(false, -1, 10), () -> faqDue(false, past, 9)}) {
			unmet.run();
			back(activity, true);
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.label_alert_dialog_app_finish), shadowOf(exit).getTitle().toString());
			// The negative button dismisses the exit question without finishing.
			click(exit, AlertDialog.BUTTON_NEGATIVE);
		}
		assertFalse(activity.isFinishing());
		back(activity, true);
		// The positive button on the exit question finishes the activity.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startDeletesCamtmpFilesOlderThanThreeDays() throws Exception {
		File dir = new File(app.getExternalFilesDir(null), "camtmp");
		dir.mkdirs();
		File old = new File(dir, "old.jpg"), recent = new File(dir, "recent.jpg");
		old.createNewFile();
		recent.createNewFile();
		// One minute past three days old is deleted; one minute short of it is kept.
		old.setLastModified(System.currentTimeMillis() - 86400000L * 3 - 60000);
		recent.setLastModified(System.currentTimeMillis() - 86400000L * 3 + 60000);
		launch();
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted, so the next dialog or activity is already visible.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Activity activity, boolean longPress) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(down);
		if (longPress) {
			// A repeat of the same down event, 500 ms later with repeat count 1 and
			// FLAG_LONG_PRESS, is what the activity sees as a long press before the up event.
			activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
