/*
 * Blocking HTTP helpers the tests use to reach the test server: posting forms, following a share
 * page to its view link, and dumping the server's whole state as JSON. Every body is read to its
 * end and decoded as UTF-8.
 */
package org.vellenor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The replacement server's own test calls (stubs/server/AppServer.java, under /_test/).
 */
public class ServerCalls {
	/** Posts a form of name, value pairs to http://127.0.0.1 + path and answers the body. */
	public static String post(String path, String... pairs) throws Exception {
		// Only values are URL-encoded, names go in as given; an odd count throws at pairs[i + 1].
		// For example ("a", "b c") gives a=b+c.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// getInputStream throws for an error status, so a failed server call fails the calling
		// test.
		return read(con.getInputStream());
	}

	/** The VIEW link on a share link's page (http://HOST/v/KEY), the one a browser hands to the app. */
	public static String viewLink(String shareUrl) throws Exception {
		// The first href using the app's view scheme on the page; its absence is a test failure.
		Matcher link = Pattern.compile("href=\"(vellenor://view/[^\"]*)\"").matcher(read(new URL(shareUrl).openStream()));
		if (!link.find()) {
			throw new AssertionError("no VIEW link on " + shareUrl);
		}
		return link.group(1);
	}

	public static JSONObject dump() throws Exception {
		// One object holding the server's lists, such as devices, reports and the blog entries,
		// read by the tests' search helpers.
		return new JSONObject(read(new URL("http://127.0.0.1/_test/dump").openStream()));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Ends when read returns -1 at end of stream.
		for (int n; (n = in.read(b)) > 0; ) {
			buf.write(b, 0, n);
		}
		in.close();
		// UTF-8 keeps the Japanese text intact, so it compares equal to the tests' strings.
		return buf.toString("UTF-8");
	}
}
