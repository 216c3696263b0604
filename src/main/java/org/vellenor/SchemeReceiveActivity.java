/*
 * Handles a VIEW intent by reading the "service", "text", "title" and "url" query parameters from
 * its URI and dispatching the text to the matching sharing helper. The Ameba and Naver paths post
 * title and URL too, and keep the activity open until their Handler receives a message. Every
 * other path calls an IntentExec helper, or falls back to a plain-text ACTION_SEND, and then
 * finishes at once.
 */
package org.vellenor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import org.vellenor.blogpost.Ameba;
import org.vellenor.blogpost.IntentExec;
import org.vellenor.blogpost.Naver;
import org.vellenor.utils.Logger;

public class SchemeReceiveActivity extends Activity {
	public static final String TAG = SchemeReceiveActivity.class
			.getSimpleName();

	String open_data = "";

	String mService = "";
	String mText = "";
	String mTitle = "";
	String mShareUrl = "";

	int share_type = 0;
	String share_url = "";
	String view_limit = "";
	String expired_date = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent schemeIntent = getIntent();

		// Only a VIEW action fills the fields. Otherwise they stay "" and the activity just
		// finishes.
		if (schemeIntent.getAction() != null
				&& schemeIntent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri uri = schemeIntent.getData();
			mService = uri.getQueryParameter("service");
			mText = uri.getQueryParameter("text");
			// A '+' in the text becomes a space, so "hello+world" reads "hello world".
			if (!TextUtils.isEmpty(mText)) {
				mText = mText.replace("+", " ");
			}
			Logger.v(TAG, "service:" + mService);
			Logger.v(TAG, "text:" + mText);
			mTitle = uri.getQueryParameter("title");
			if (!TextUtils.isEmpty(mTitle)) {
				mTitle = mTitle.replace("+", " ");
			}
			mShareUrl = uri.getQueryParameter("url");
		}

		// Both service and text are required; TextUtils.isEmpty also covers null parameters.
		// Without them nothing is dispatched.
		if (!TextUtils.isEmpty(mService) && !TextUtils.isEmpty(mText)) {
			if (mService.equals("twitter")) {
				IntentExec.TwitterOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("facebook")) {
				IntentExec.FacebookOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("ameblo")) {
				// Created in onCreate, this Handler runs on the main thread. Any message it
				// receives, whatever its what value, finishes the activity.
				Handler h = new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						super.dispatchMessage(msg);
						Logger.v(TAG, String.valueOf(msg.what));
						SchemeReceiveActivity.this.finish();
					}
				};

				Ameba ameba = new Ameba(this, h);
				ameba.blogPostText(mText, mTitle, mShareUrl);
				// Returning here skips the finish() at the end, so the activity stays open until
				// the Handler fires.
				return;
			} else if (mService.equals("line")) {
				IntentExec.LineOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("livedoor")) {
				IntentExec.LivedoorOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("naver")) {

				// This Handler behaves like the Ameba one and finishes the activity on any
				// message.
				Handler h = new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						super.dispatchMessage(msg);
						Logger.v(TAG, String.valueOf(msg.what));
						SchemeReceiveActivity.this.finish();
					}
				};

				Naver naver = new Naver(this, h);
				naver.blogPostText(mText, mTitle, mShareUrl);
				return;
			} else if (mService.equals("wordpress")) {
				IntentExec.WordPressOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("blogger")) {
				IntentExec.BloggerOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("vk")) {
				IntentExec.VkOfTimeOut(getApplicationContext(), mText);
			} else if (mService.equals("googleplus")) {
				IntentExec.GooglePlusOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("kakaotalk")) {
				IntentExec.KakaoTalkOfTimeOut(getApplicationContext(),
						mText);
			} else if (mService.equals("kakaostory")) {
				IntentExec.KakaoStoryOfTimeOut(getApplicationContext(),
						mText);
			} else {
				// For any other service the text is sent as plain text with ACTION_SEND.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, mText);
				startActivity(intent);
			}
		}
		// This is reached by every service except Ameba and Naver.
		finish();
	}

}
