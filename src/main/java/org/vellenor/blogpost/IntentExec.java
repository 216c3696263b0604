/*
 * Hands share text or links to specific social, blog and messaging apps through Android intents.
 * Each target has two entry points: one builds the text from the share parameters via Utils and
 * reports launches to a Handler, and an "OfTimeOut" variant that takes ready-made text and reports
 * nothing. Each method first probes for the target package, then sends ACTION_SEND restricted to
 * that package. When the app is missing or won't take the send, Twitter and Facebook fall back to
 * their web share pages, Tumblr opens its store page, and most other targets only show a
 * not-installed toast.
 */
package org.vellenor.blogpost;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.vellenor.R;
import org.vellenor.blogpost.utils.Utils;

public class IntentExec {

	public static final String TAG = IntentExec.class.getSimpleName();

	/**
	 * No method in this class reads these codes; each method hands its ShareTarget int on to Utils
	 * unchanged.
	 */
	public static final int SHARE_IMAGE = 0;
	public static final int SHARE_MOVIE = 1;

	// *******************************
	// Twitter
	// *******************************
	public static void Twitter(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String twitterPackage = "com.twitter.android";
		// Web-intent endpoint used when the app path fails; the URL-encoded share text is appended
		// as the value of the text query parameter.
		String tweetUrl = "http://twitter.com/intent/tweet?text=";

			// The same text goes to the app as EXTRA_TEXT or, after encoding, into the web URL, so
			// both routes post identical content.
			String shareText = Utils.makeBody(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			// looked up but not appended to the shared text
			String hashTag = c
					.getResources()
					.getString(R.string.label_text_blog_post_hashtag);

			String text = shareText;
			try {

				// The GET_META_DATA flag is moot: the returned info is discarded; the call
				// only probes the install and throws NameNotFoundException when the package is
				// absent. That lands in the same fallback as ActivityNotFoundException, which
				// startActivity throws when the package is present but has no activity for a
				// text/plain send.
				c.getPackageManager().getApplicationInfo(twitterPackage, PackageManager.GET_META_DATA);
				// setPackage limits resolution to the probed app, so the system shows no chooser.
				// If that app cannot take a text/plain send, startActivity throws instead.
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setPackage(twitterPackage);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, text);
				// NEW_TASK lets the launch succeed even when c is not an Activity, such as an
				// application or service context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
				// Message what=1 is sent after either the app or the browser launch, so the caller
				// gets it on all three paths of this method.
				_handler.sendMessage(_handler.obtainMessage(1));

			} catch (ActivityNotFoundException e) {

				// Starts empty so that, if encoding failed, the URL would end at "text=". UTF-8 is
				// a charset every Java platform must support, so the catch is not reached in
				// practice.
				String encode_url = "";
				try {
					// Form encoding turns spaces into '+' and escapes reserved characters, for
					// example "Hi there&x" becomes "Hi+there%26x". Without it, an '&' in the text
					// would cut the text parameter short.
					encode_url = URLEncoder.encode(text, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setData(Uri.parse(tweetUrl + encode_url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NEW_TASK together with MULTIPLE_TASK makes the browser open in a fresh task each
				// time, rather than bringing an existing task forward.
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				c.startActivity(intent);

				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (NameNotFoundException e) {

				// Builds the same web intent as the ActivityNotFoundException branch; only the
				// trigger differs (the package probe failed).
				String encode_url = "";
				try {
					encode_url = URLEncoder.encode(text, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setData(Uri.parse(tweetUrl + encode_url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				c.startActivity(intent);
				_handler.sendMessage(_handler.obtainMessage(1));
			}

	}

	/**
	 * Same app-then-web route as Twitter, but the caller supplies the finished text and no Handler
	 * message is sent.
	 */
	public static void TwitterOfTimeOut(Context c, String shareText) {
		final String twitterPackage = "com.twitter.android";
		String tweetUrl = "http://twitter.com/intent/tweet?text=";

		try {

			c.getPackageManager().getApplicationInfo(twitterPackage, PackageManager.GET_META_DATA);
			// The toast appears once the probe succeeds, before startActivity runs. So it still
			// shows when the send then fails and the web fallback takes over.
			Toast.makeText(c, R.string.label_toast_app_installed,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setPackage(twitterPackage);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);

		} catch (ActivityNotFoundException e) {

			String encode_url = "";
			try {
				encode_url = URLEncoder.encode(shareText, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(Uri.parse(tweetUrl + encode_url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			c.startActivity(intent);

		} catch (NameNotFoundException e) {

			String encode_url = "";
			try {
				encode_url = URLEncoder.encode(shareText, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(Uri.parse(tweetUrl + encode_url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			c.startActivity(intent);

		}

	}

	// *******************************
	// Facebook
	// *******************************
	public static void Facebook(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String facebookPackage = "com.facebook.katana";
		String title = "";
		String body = "";

			// The title is used only in the web fallback URL. The app path sends nothing but the
			// link.
			title = Utils.makeTitle(c, ShareTarget);
			body = shareUrl;

			try {
				c.getPackageManager().getApplicationInfo(facebookPackage, PackageManager.GET_META_DATA);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(facebookPackage);
				intent.setType("text/plain");
				// The app receives shareUrl alone, not the composed body that the other targets
				// build with Utils.makeBody.
				intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				try {
					intent.setData(Uri.parse("http://www.facebook.com/sharer.php?t="
							+ title
							+ "&u="
							+ URLEncoder.encode(body, "UTF-8")));
				} catch (UnsupportedEncodingException e1) {
					// If encoding threw, setData would be skipped and the intent would go out with
					// no URI. UTF-8 support is required on every Java platform, so this is not
					// reached in practice.
					e1.printStackTrace();
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				c.startActivity(intent);
				// what=1 follows the web launch too, matching the app path.
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (NameNotFoundException e) {

				Intent intent = new Intent(Intent.ACTION_VIEW);

				try {
					intent.setData(Uri.parse("http://www.facebook.com/sharer.php?t="
							+ title
							+ "&u="
							+ URLEncoder.encode(body, "UTF-8")));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				c.startActivity(intent);
				_handler.sendMessage(_handler.obtainMessage(1));
			}

	}

	/**
	 * Sends the caller's text as-is to the app. On failure, the same text becomes the u= parameter
	 * of the web sharer, with t= left empty.
	 */
	public static void FacebookOfTimeOut(Context c, String shareText) {
		final String facebookPackage = "com.facebook.katana";

		try {
			c.getPackageManager().getApplicationInfo(facebookPackage, PackageManager.GET_META_DATA);

			Toast.makeText(c, R.string.label_toast_app_installed,
					Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(facebookPackage);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			try {
				intent.setData(Uri.parse("http://www.facebook.com/sharer.php?t="
						+ ""
						+ "&u="
						+ URLEncoder.encode(shareText, "UTF-8")));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			c.startActivity(intent);

		} catch (NameNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			try {
				intent.setData(Uri.parse("http://www.facebook.com/sharer.php?t="
						+ ""
						+ "&u="
						+ URLEncoder.encode(shareText, "UTF-8")));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			c.startActivity(intent);
		}

	}

	// *******************************
	// Line
	// *******************************
	public static void Line(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String linePackage = "jp.naver.line.android";

			// Unlike Facebook, the full composed body is sent rather than just the link.
			String shareText = Utils.makeBody(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			try {
				c.getPackageManager().getApplicationInfo(linePackage, PackageManager.GET_META_DATA);

				// No FLAG_ACTIVITY_NEW_TASK is set on this launch (LineOfTimeOut does set it), so
				// c needs to be an Activity context here.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);// インテント生成
				intent.setPackage(linePackage);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定

				c.startActivity(intent);
				// The Handler hears only about a successful launch. Both failure branches show a
				// toast and send no message.
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {

				// There is no web fallback for this target; both failures end with the same
				// not-installed toast.
				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Unlike the Twitter and Facebook timeout variants, no "installed" toast is shown before
	 * launching.
	 */
	public static void LineOfTimeOut(Context c, String shareText) {
		final String linePackage = "jp.naver.line.android";

		try {
			c.getPackageManager().getApplicationInfo(linePackage, PackageManager.GET_META_DATA);

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);// インテント生成
			intent.setPackage(linePackage);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	// *******************************
	// Tumblr
	// *******************************
	public static void Tumblr(Context c, String url) {
		// Skips the package probe and relies only on startActivity throwing
		// ActivityNotFoundException. Takes no Handler, so the caller gets no launch message.
		final String tumblrPackage = "com.tumblr";

		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);// インテント生成
			intent.setPackage(tumblrPackage);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, url);// テキスト指定
			// No NEW_TASK flag is set on this launch, so c needs to be an Activity context for it.
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {

			// Tumblr is not installed: open its store page
			Uri uri = Uri
					.parse("market://details?id=com.tumblr&feature=search_result");

			// The market: URI resolves only to an app-store handler. If none exists, this second
			// startActivity throws ActivityNotFoundException, which is not caught here and reaches
			// the caller.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			c.startActivity(intent);
		}

	}

	// *******************************
	// Mail
	// *******************************
	public static void Mail(Context c, String url) {

		// SENDTO with a bare "mailto:" matches only apps that handle mailto, and leaves the
		// recipient blank. There is no try block, so an ActivityNotFoundException from a device
		// without such an app reaches the caller.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));// 空メーラーを起動
		// The subject is always the app's name; the URL travels in the body.
		intent.putExtra(Intent.EXTRA_SUBJECT, c.getResources().getString(R.string.app_name));// タイトル指定
		intent.putExtra(Intent.EXTRA_TEXT, url);// テキスト指定
		c.startActivity(intent);

	}

	// *******************************
	// Livedoor
	// *******************************
	public static void Livedoor(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String livedoorPackage = "jp.co.livedoor.android.blog";

		String imgUrl_s = shareUrl.replace("/v/", "/s/");

		String title = "";
		String body = "";

			title = Utils.makeTitle(c, ShareTarget);

			String shareText = Utils.makeBody(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			// The \r\n alternative is tried first so a CRLF pair becomes one tag. For example
			// "a\r\nb\nc" becomes "a<br />b<br />c", not "a\r<br />b<br />c".
			shareText = shareText.replaceAll("\\r\\n|\\n", "<br />");
			shareText = shareText + "<br /><br />" + "<a href=\"" + shareUrl
					+ "\">" + "<img src=\"" + imgUrl_s + "\">" + "</a>";

			body = shareText;

			try {

				c.getPackageManager().getApplicationInfo(livedoorPackage, PackageManager.GET_META_DATA);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(livedoorPackage);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);// テキスト指定
				// The title travels in both EXTRA_TITLE and EXTRA_SUBJECT, so whichever extra the
				// receiver reads carries it.
				intent.putExtra(Intent.EXTRA_TITLE, title);
				intent.putExtra(Intent.EXTRA_SUBJECT, title);// タイトル指定
				c.startActivity(intent);
				// what=1 is sent only after a successful launch; the toast branches send nothing.
				_handler.sendMessage(_handler.obtainMessage(1));

			} catch (ActivityNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			}

	}

	/**
	 * Passes the caller's text untouched: no newline-to-HTML conversion, no image block and no
	 * title extra.
	 */
	public static void LivedoorOfTimeOut(Context c, String shareText) {
		final String livedoorPackage = "jp.co.livedoor.android.blog";

		try {

			c.getPackageManager().getApplicationInfo(livedoorPackage, PackageManager.GET_META_DATA);

			Toast.makeText(c, R.string.label_toast_app_installed,
					Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(livedoorPackage);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);

		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		}

	}

	// *******************************
	// GooglePlus
	// *******************************
	public static void GooglePlus(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String googleplusPackage = "com.google.android.apps.plus";

		String imgUrl_s = shareUrl.replace("/v/", "/s/");

		String body = "";

			String shareText = Utils.makeBody(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			// looked up but not appended to the shared text
			String hashTag = c
					.getResources()
					.getString(R.string.label_text_blog_post_hashtag);

			// The plain makeBody text is sent without the HTML conversion that Livedoor and
			// Blogger apply.
			body = shareText;

			try {
				c.getPackageManager().getApplicationInfo(googleplusPackage,
						PackageManager.GET_META_DATA);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(googleplusPackage);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);// テキスト指定
				// Launched without NEW_TASK, unlike the timeout variant, so c needs to be an
				// Activity context.
				c.startActivity(intent);
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Shows the "installed" toast once the probe succeeds, then sends the caller's text.
	 */
	public static void GooglePlusOfTimeOut(Context c, String shareText) {
		final String googleplusPackage = "com.google.android.apps.plus";

		try {
			c.getPackageManager().getApplicationInfo(googleplusPackage, PackageManager.GET_META_DATA);
			Toast.makeText(c, R.string.label_toast_app_installed,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(googleplusPackage);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	// *******************************
	// VK
	// *******************************
	public static void Vk(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String vkPackage = "com.vkontakte.android";

		String imgUrl_s = shareUrl.replace("/v/", "/s/");

			// looked up but not appended to the shared text
			String hashTag = c
					.getResources()
					.getString(R.string.label_text_blog_post_hashtag);
			String title = Utils.makeTitle(c, ShareTarget);
			// Uses the VK-specific body builder instead of makeBody.
			String Body_ = Utils.makeBodyVK(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);
			// The link is written twice, for example body "B" and url "u" give "B u\nu": once
			// after a space on the body line and again on its own line.
			String shareText = Body_
					+ " " + shareUrl + "\n"
					+ shareUrl;

			try {
				c.getPackageManager().getApplicationInfo(vkPackage, PackageManager.GET_META_DATA);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(vkPackage);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定
				c.startActivity(intent);
				// what=1 is sent only after a successful launch.
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Sends the caller's text as-is, without the doubled link that Vk appends.
	 */
	public static void VkOfTimeOut(Context c, String shareText) {
		final String vkPackage = "com.vkontakte.android";

		try {
			c.getPackageManager().getApplicationInfo(vkPackage, PackageManager.GET_META_DATA);
			Toast.makeText(c, R.string.label_toast_app_installed,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(vkPackage);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	// *******************************
	// Blogger
	// *******************************
	public static void Blogger(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String bloggerPackage = "com.google.android.apps.blogger";

		String imgUrl_s = shareUrl.replace("/v/", "/s/");

		String title = "";
		String body = "";

			title = Utils.makeTitle(c, ShareTarget);

			String shareText = Utils.makeBody(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			// The same CRLF-first newline conversion as Livedoor, so "a\r\nb" becomes "a<br />b".
			shareText = shareText.replaceAll("\\r\\n|\\n", "<br />");
			// Appends the same linked-image block as Livedoor, with the "/s/" URL as the image and
			// shareUrl as the link.
			shareText = shareText + "<br />" + "<br />" + "<a href=\""
					+ shareUrl + "\">" + "<img src=\"" + imgUrl_s + "\">"
					+ "</a>";

			body = shareText;

			try {
				c.getPackageManager().getApplicationInfo(bloggerPackage, PackageManager.GET_META_DATA);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(bloggerPackage);
				intent.setType("text/plain");
				// Only EXTRA_TEXT is sent here; no title or subject extra.
				intent.putExtra(Intent.EXTRA_TEXT, body);// テキスト指定
				c.startActivity(intent);
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Sends the caller's text unchanged, without the HTML block that Blogger builds.
	 */
	public static void BloggerOfTimeOut(Context c, String shareText) {
		final String bloggerPackage = "com.google.android.apps.blogger";

		try {
			c.getPackageManager().getApplicationInfo(bloggerPackage, PackageManager.GET_META_DATA);
			Toast.makeText(c, R.string.label_toast_app_installed,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(bloggerPackage);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	// *******************************
	// WordPress
	// *******************************
	public static void WordPress(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String wordpressPackage = "org.wordpress.android";

		String imgUrl_s = shareUrl.replace("/v/", "/s/");

		String title = "";
		String body = "";

			title = Utils.makeTitle(c, ShareTarget);

			// The body builder used here is makeBodyNoTitle, and the title goes separately in
			// EXTRA_SUBJECT.
			String shareText = Utils.makeBodyNoTitle(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			body = shareText;

			try {
				c.getPackageManager().getApplicationInfo(wordpressPackage, PackageManager.GET_META_DATA);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(wordpressPackage);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);// テキスト指定
				intent.putExtra(Intent.EXTRA_SUBJECT, title);// タイトル指定
				c.startActivity(intent);
				// The Handler is told only when the launch succeeds.
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Only EXTRA_TEXT is set here; no subject is added, unlike WordPress.
	 */
	public static void WordPressOfTimeOut(Context c, String shareText) {
		final String wordpressPackage = "org.wordpress.android";

		try {
			c.getPackageManager().getApplicationInfo(wordpressPackage, PackageManager.GET_META_DATA);
			Toast.makeText(c, R.string.label_toast_app_installed,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(wordpressPackage);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);// テキスト指定
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);

		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	// =======================================
	// KakaoTalk
	// =======================================
	public static void KakaoTalk(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String kakaotalkPackage = "com.kakao.talk";

			// The plain makeBody text is sent unchanged.
			String body = Utils.makeBody(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			// looked up but not appended to the shared text
			String HashTag = c.getResources()
					.getString(R.string.label_text_blog_post_hashtag);

			try {
				c.getPackageManager().getApplicationInfo(kakaotalkPackage, PackageManager.GET_META_DATA);

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setPackage(kakaotalkPackage);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, body);
				// NEW_TASK is set here, unlike in Line, so this launch works from a non-Activity
				// context too.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
				// what=1 is sent only after a successful launch; the toast branches send nothing.
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Like LineOfTimeOut, shows no "installed" toast before launching.
	 */
	public static void KakaoTalkOfTimeOut(Context c, String shareText) {
		final String kakaotalkPackage = "com.kakao.talk";

		try {

			c.getPackageManager().getApplicationInfo(kakaotalkPackage, PackageManager.GET_META_DATA);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(kakaotalkPackage);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);

		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	// =======================================
	// KakaoStory
	// =======================================
	public static void KakaoStory(Context c, int ShareTarget, String shareUrl,
			String viewlimit, String ExpiredDate, Handler _handler) {
		final String kakaostoryPackage = "com.kakao.story";

			// The plain makeBody text is sent unchanged, as in KakaoTalk.
			String body = Utils.makeBody(c, ShareTarget, shareUrl,
					viewlimit, ExpiredDate);

			// looked up but not appended to the shared text
			String HashTag = c.getResources()
					.getString(R.string.label_text_blog_post_hashtag);

			try {
				c.getPackageManager().getApplicationInfo(kakaostoryPackage,
						PackageManager.GET_META_DATA);

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setPackage(kakaostoryPackage);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
				// what=1 is sent only after a successful launch.
				_handler.sendMessage(_handler.obtainMessage(1));
			} catch (ActivityNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();

			} catch (NameNotFoundException e) {

				Toast.makeText(c, R.string.label_toast_app_no_installed,
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Mirrors KakaoTalkOfTimeOut: probe, send the given text, or show the not-installed toast.
	 */
	public static void KakaoStoryOfTimeOut(Context c, String shareText) {
		final String kakaostoryPackage = "com.kakao.story";

		try {

			c.getPackageManager().getApplicationInfo(kakaostoryPackage, PackageManager.GET_META_DATA);

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(kakaostoryPackage);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);

		} catch (ActivityNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();

		} catch (NameNotFoundException e) {

			Toast.makeText(c, R.string.label_toast_app_no_installed,
					Toast.LENGTH_SHORT).show();
		}

	}
}
