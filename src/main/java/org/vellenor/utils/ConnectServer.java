/*
 * Sends URL-encoded form posts to one fixed endpoint and returns the response text; every failure
 * becomes an empty string, so callers never see an exception.
 */
package org.vellenor.utils;

import android.content.Context;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form to one of the app's API paths over http and hands back the answer's body.
 */
public class ConnectServer {
	public static final String TAG = ConnectServer.class.getSimpleName();
	private String mUrl;
	private Context mContext;

	public ConnectServer(String host, String path, Context ctx) {
		// Host and path are joined as they are, so the path needs its own leading slash.
		mUrl = "http://" + host + path;
		mContext = ctx;
	}

	/**
	 * @return the body of the answer, or "" when the request fails in any way
	 */
	public String sendPostData(List<NameValuePair> pairs) {
		try {
			HttpPost post = new HttpPost(mUrl);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			// A new client is made for each call, so no cookies carry over between posts. The
			// status code is not checked, so an error page's body comes back just like a
			// successful one.
			HttpResponse response = new DefaultHttpClient().execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return body == null ? "" : body;
		} catch (Exception e) {
			Logger.v(TAG, "sendPostData:" + mUrl + ":" + e);
			return "";
		}
	}
}
