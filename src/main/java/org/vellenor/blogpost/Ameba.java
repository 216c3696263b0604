/*
 * Drives a blog post through the blog's Atom API, from credentials to a published entry, using
 * dialogs on the UI thread and AsyncTasks for the network calls. A public entry point (blogPost or
 * blogPostText) stores the title, body and share links in fields, then either runs
 * AuthorizationTask with the saved account or opens the login dialog first. A successful login
 * fetches the service document, records its link endpoints in mEndPoints and saves the
 * credentials; only then does the input dialog appear, whose post button sends the edited entry to
 * the "service.post" endpoint. Every outcome is shown as a toast and, when a Handler was supplied,
 * sent as a SEND_OK, SEND_NG or SEND_CANCEL message.
 */
package org.vellenor.blogpost;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.vellenor.R;
import org.vellenor.blogpost.utils.Utils;
import org.vellenor.utils.Encrypter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ameba {
	
	public static final String TAG = Ameba.class.getSimpleName();

	private Context mContext = null;
	private Handler mHandler = null;
	/**
	 * Default shared preferences hold the account id and password under AMEBA_ID and AMEBA_PASS;
	 * an empty string in either means no account is saved.
	 */
	private SharedPreferences mPrefs;
	private static final String AMEBA_ID = "abeba-id";							///保存するキー
	private static final String AMEBA_PASS = "abeba-pass";						///保存するキー
	private static final String ENDPOINT_KEY = "service.post";
	
	/**
	 * Filled by Authorization from each link element's rel and href; post reads the "service.post"
	 * entry, so a successful Authorization on this same instance must come before post. Entries
	 * are never cleared, and a later link with the same rel overwrites an earlier one.
	 */
	private Map<String, String> mEndPoints = new HashMap<String, String>();
	/**
	 * Title and body only prefill the input dialog; post sends whatever the user leaves in the
	 * dialog, not these fields.
	 */
	private String mTitle = null;
	private String mBody = "";
	
	/**
	 * When mShareUrl is empty post sends the body alone; otherwise it appends a linked image built
	 * from mShareUrl and mShareImageUrl.
	 */
	private String mShareUrl = "";
	private String mShareImageUrl = null;
	private boolean isTimeOutShare = false;
	

	
	/**
	 * Result codes of Authorization and post; the success values LOGIN_OK and POST_OK are -1 so
	 * they never collide with these.
	 */
	private static final int ERROR_CODE_NETWORK = 1;
	private static final int ERROR_CODE_AUTH = 2;
	private static final int ERROR_CODE_OTHER = 3;
	
	private static final int LOGIN_OK = -1;
	
	private static final int POST_OK = -1;
	

	public static final int SHARE_IMAGE = 0;
	public static final int SHARE_MOVIE = 1;
	

	/**
	 * Values put in Message.what for the caller's Handler: SEND_OK after a successful post,
	 * SEND_NG when the login dialog is submitted with an empty id or password, SEND_CANCEL for
	 * every other failure or cancel.
	 */
	public static final int SEND_OK = -1;
	public static final int SEND_NG = 1;
	public static final int SEND_CANCEL = 2;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public Ameba(Context context) {
		// With no Handler, results are shown only as toasts and the caller gets no message.
		this.mContext = context;
		this.mHandler = null;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public Ameba(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Builds the title and body through Utils from shareType and the share data, then authorizes;
	 * shareUrl must not be null since it is used without a check.
	 */
	public void blogPost(int shareType, String shareUrl, String viewLimit, String expiredDate) {
		isTimeOutShare = false;
		this.mShareUrl = shareUrl;
		// Every "/v/" segment becomes "/s/", so a share path ending "/v/abc" gives an image path
		// ending "/s/abc".
		this.mShareImageUrl = shareUrl.replace("/v/", "/s/");
		this.mTitle = Utils.makeTitle(mContext, shareType);
		this.mBody = Utils.makeBodyNoTitle(mContext, shareType, shareUrl, viewLimit, expiredDate);
		
		// A saved account is used straight away; otherwise the login dialog collects one and
		// starts AuthorizationTask itself.
		if (checkUserInfo()) {
			String accountId = mPrefs.getString(AMEBA_ID, "");
			String accountPass = mPrefs.getString(AMEBA_PASS, "");
			
			new AuthorizationTask().execute(accountId, accountPass);
		} else {
			
			openAuthDialog();
		}
		
	}
	
	/**
	 * An empty or null shareUrl leaves both link fields empty so post sends the text with no
	 * linked image; a null or empty title becomes "", which post later swaps for the default
	 * empty-title string.
	 */
	public void blogPostText(String shareText, String title, String shareUrl) {
		
		this.isTimeOutShare = true;
		this.mShareUrl = "";
		this.mShareImageUrl = "";
		if(!TextUtils.isEmpty(shareUrl)){
			this.mShareUrl = shareUrl;
			this.mShareImageUrl = shareUrl.replace("/v/", "/s/");
		}
		this.mTitle = "";
		if(!TextUtils.isEmpty(title)){
			this.mTitle = title;
		}
		this.mBody = shareText;
		
		if (checkUserInfo()) {
			String accountId = mPrefs.getString(AMEBA_ID, "");
			String accountPass = mPrefs.getString(AMEBA_PASS, "");
			
			new AuthorizationTask().execute(accountId, accountPass);
		} else {
			
			openAuthDialog();
		}
	}
	
	/**
	 * Runs Authorization off the UI thread behind a non-cancelable spinner and routes the result:
	 * success opens the input dialog, a rejected login reopens the login dialog for another try,
	 * and network or other errors end the flow with SEND_CANCEL.
	 */
	private class AuthorizationTask extends AsyncTask<String, Void, Integer> {
		
		private ProgressDialog mProgress;
		
		protected void onPreExecute() {
			mProgress = new ProgressDialog(mContext);
			mProgress.setCancelable(false);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage(
					mContext.getResources().getString(R.string.label_progress_message_blog_auth_wait));
			mProgress.show();
		}
		
		protected Integer doInBackground(String... strings)
		{
			// strings[0] is the account id and strings[1] the password value as stored, which
			// after the login dialog is the result of makeMD5Pass.
			int errorCode = Authorization(strings[0], strings[1]);
			return errorCode;
		}

		protected void onPostExecute(Integer errorCode) {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}
			
			// Because an auth error reopens the login dialog, the loop continues until login
			// succeeds or the user cancels.
			if (errorCode == LOGIN_OK) {
				openInputDialog();
			} else if (errorCode == ERROR_CODE_AUTH) {
				Toast.makeText(mContext, R.string.label_toast_blog_auth_faild, Toast.LENGTH_SHORT).show();
				openAuthDialog();
			} else if (errorCode == ERROR_CODE_NETWORK) {
				Toast.makeText(mContext, R.string.label_toast_blog_auth_faild, Toast.LENGTH_SHORT).show();
				// Network and other failures end the flow here with SEND_CANCEL rather than asking
				// again.
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(SEND_CANCEL));
				}
			} else if (errorCode == ERROR_CODE_OTHER) {
				Toast.makeText(mContext, R.string.label_toast_blog_auth_faild, Toast.LENGTH_SHORT).show();
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(SEND_CANCEL));
				}
			}
		}
		
	}
	
	/**
	 * Checks the credentials with a GET of the service document signed by a WSSE UsernameToken
	 * and, on HTTP 200, parses it for endpoints and saves the credentials. Returns LOGIN_OK,
	 * ERROR_CODE_AUTH for 401, ERROR_CODE_NETWORK for a null response or any other status, and
	 * ERROR_CODE_OTHER for protocol, I/O or XML exceptions.
	 */
	public int Authorization(String id, String pass)
	{
		int result = LOGIN_OK;
		
		String userToken = makeUserToken(id, pass);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet("http://atomblog.ameba.jp/servlet/_atom/blog/");
		httpGet.setHeader("Accept", "application/x.atom+xml, application/xml, text/xml, */*");
		// This header only names the WSSE profile; the credentials travel in X-WSSE, rebuilt for
		// every request so its nonce and timestamp are fresh.
		httpGet.setHeader("Authorization", "WSSE profile=\"UsernameToken\"");
		httpGet.setHeader("Content-Type", "application/x.atom+xml");
		httpGet.setHeader("User-Agent", "PEAR HTTP_Request class ( http://pear.php.net/ )");
		httpGet.setHeader("X-WSSE", userToken);
		httpGet.setHeader("Proxy-Connection", "Keep-Alive");
		httpGet.setHeader("Accept-Language", "ja-jp");
		httpGet.setHeader("Accept-Encoding", "gzip, deflate");
		httpGet.setHeader("Cache-Control", "no-cache");

		try {
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse == null){
				return ERROR_CODE_NETWORK;
			}
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
				HttpEntity  responseEntity = httpResponse.getEntity();
	            InputStream inputStream = responseEntity.getContent();
	            // The feed comes gzip-compressed when the server takes up the Accept-Encoding above.
	            if (responseEntity.getContentEncoding() != null && responseEntity.getContentEncoding().getValue().contains("gzip")) {
	            	inputStream = new GZIPInputStream(inputStream);
	            }

				// パーサを取得
				XmlPullParser xpp = Xml.newPullParser();
				// パースの対象となるXMLを設定
				xpp.setInput(inputStream, null);
				// イベント種別を取得
				int eventType = xpp.getEventType();
				
				// XMLの最後まで繰り返します（途中のタグは気にせずに）
				while( eventType != XmlPullParser.END_DOCUMENT ){
				    // XMLタグを判定
				    if( eventType == XmlPullParser.START_DOCUMENT ){
				        Log.d("XmlPullParserSample", "Start document" );
				    }else if( eventType == XmlPullParser.END_DOCUMENT ){
				        Log.d("XmlPullParserSample", "End document" );
				    }else if( eventType == XmlPullParser.START_TAG ){
				        Log.d("XmlPullParserSample", "Start tag " + xpp.getName() );
				        
				        // Every link element anywhere in the document is collected; one lacking
				        // either rel or href is skipped.
				        if( ("link").equals( xpp.getName() ) ) {
				        	String rel = null, href = null;
				        	int cnt = xpp.getAttributeCount();
				        	for (int i = 0; i < cnt; i++) {
				        		if (("rel").equals(xpp.getAttributeName(i))) {
				        			rel = xpp.getAttributeValue(i);
				        		}
				        		if (("href").equals(xpp.getAttributeName(i))) {
				        			href = xpp.getAttributeValue(i);
				        		}
				        	}
				        	if ((rel != null) && (href != null)) {
				        		mEndPoints.put(rel, href);
				        	}
				        }
				    }
				    // 次の要素へ移動
				    eventType = xpp.next();
				}
				
				
				// Saving comes only after a 200, so credentials typed into the login dialog are
				// stored only once the server accepts them.
				saveUserInfo(id, pass);
				
				result = LOGIN_OK;
				
			} else if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				Log.v(TAG, "認証エラー: statusCode=" + httpResponse.getStatusLine().getStatusCode());
				
				result = ERROR_CODE_AUTH;
			} else {
				// Any status other than 200 or 401, such as 500, is reported as a network error.
				result = ERROR_CODE_NETWORK;
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = ERROR_CODE_OTHER;
		} catch (IOException e) {
			e.printStackTrace();
			result = ERROR_CODE_OTHER;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = ERROR_CODE_OTHER;
		} finally {
			// Runs on every path, including the early return for a null response.
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * Builds an Atom entry from the edited title and body and POSTs it with a fresh WSSE token;
	 * returns POST_OK only when no exception occurs and the status is 200 or 201, otherwise
	 * ERROR_CODE_OTHER. The lint suppression covers Html.escapeHtml, called only on API 16 or
	 * later.
	 */
	@SuppressLint("NewApi")
	private int post(String title, String body) {
		int result = POST_OK;
		
		// title must not be null; an empty one gets the default title string.
		if (title.equals("")) {
			title = mContext.getResources().getString(R.string.label_text_blog_post_title_empty);
		}
		
		String linebreak = "<br />";
		// Line breaks become "<br />", e.g. "a\r\nb\nc" becomes "a<br />b<br />c"; a lone "\r" is
		// left as is.
		body = body.replaceAll("\\r\\n|\\n", linebreak);
		
		String entry = null;
		// The content element uses mode="escaped", so the whole HTML body, tags included, is
		// escaped once before it goes into the XML.
		if(TextUtils.isEmpty(mShareUrl)){
			// Html.escapeHtml exists only from Jelly Bean, so older devices use Utils.toHtmlString
			// instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				title = Utils.toHtmlString(title);
				body = Utils.toHtmlString(String.format("%s", body));
			}else {
				title = Html.escapeHtml(title);
				body = Html.escapeHtml(String.format("%s", body));
			}
			entry = String.format(
					"<entry xmlns=\"http://purl.org/atom/ns#\"" +
					"><title>%s</title><content type=\"text/html\" mode=\"escaped\">%s</content></entry>",
					title, body);
		}else{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				title = Utils.toHtmlString(title);
				body = Utils.toHtmlString(String.format("%s" + linebreak + linebreak + "<a href=\"%s\"><img src=\"%s\"></a>", body, mShareUrl, mShareImageUrl));
			}else {
				title = Html.escapeHtml(title);
				body = Html.escapeHtml(String.format("%s" + linebreak + linebreak + "<a href=\"%s\"><img src=\"%s\"></a>", body, mShareUrl, mShareImageUrl));
			}
			
			entry = String.format(
					"<entry xmlns=\"http://purl.org/atom/ns#\"" +
					"><title>%s</title><content type=\"text/html\" mode=\"escaped\">%s</content></entry>",
					title, body);
		}
		
		// The token is signed with the saved credentials, so an account must still be stored when
		// posting.
		String accountId = mPrefs.getString(AMEBA_ID, "");
		String accountPass = mPrefs.getString(AMEBA_PASS, "");
		
		String userToken = makeUserToken(accountId, accountPass);

		HttpURLConnection con = null;
		try {
			
			URL url = new URL(mEndPoints.get(ENDPOINT_KEY));
			con = (HttpURLConnection)url.openConnection();
			// Connect and read each time out after 10 seconds, which ends as an IOException and
			// ERROR_CODE_OTHER.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			
			con.setRequestProperty("Accept", "application/x.atom+xml, application/xml, text/xml, */*");
			con.setRequestProperty("Authorization", "WSSE profile=\"UsernameToken\"");
			con.setRequestProperty("Content-Type", "application/x.atom+xml");
			con.setRequestProperty("User-Agent", "PEAR HTTP_Request class ( http://pear.php.net/ )");
			con.setRequestProperty("X-WSSE", userToken);
			con.setRequestProperty("Proxy-Connection", "Keep-Alive");
			con.setRequestProperty("Accept-Language", "ja-jp");
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");
			con.setRequestProperty("Cache-Control", "no-cache");
			

			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print(entry);
			ps.close();
			
			// Any other status marks failure; getInputStream on an error status then throws,
			// landing in the IOException handler with the same code.
			if ((con.getResponseCode() != HttpURLConnection.HTTP_OK)
					&& (con.getResponseCode() != HttpURLConnection.HTTP_CREATED)) {
				result = ERROR_CODE_OTHER;
			}
			
			InputStream input = con.getInputStream();
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = ERROR_CODE_OTHER;
		} catch (IOException e) {
			e.printStackTrace();
			result = ERROR_CODE_OTHER;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * Created is the current UTC time formatted yyyy-MM-dd'T'HH:mm:ss'Z'; the raw nonce is Created
	 * followed by the absolute value of a random int, and the header carries its Base64 form. For
	 * Created C and random 42 the raw nonce is "C42" and the digest covers "C42" + "C" + password.
	 */
	private String makeUserToken(String accountId, String accountPass)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		String created = sdf.format(now.getTime());
		
		Integer random = Math.abs(new Random().nextInt());
		
		String nonce = null, digest = null;
		try {
			String tmpNonce = new StringBuilder(created).append(random.toString()).toString();
			nonce = Base64.encodeToString(tmpNonce.getBytes("utf-8"), Base64.NO_WRAP);
			// The raw nonce, not its Base64 form, feeds the digest, following the WSSE rule
			// PasswordDigest = Base64(SHA-1(nonce + created + password)).
			String buf = new StringBuilder(tmpNonce).append(created).append(accountPass).toString();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(buf.getBytes("utf-8"));
			digest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// If hashing or encoding throws, digest and nonce stay null and are concatenated as such.
		return "UsernameToken Username=\"" + accountId + "\", PasswordDigest=\"" + digest + "\", Nonce=\"" + nonce + "\", Created=\"" + created + "\"";
	}
	
	/**
	 * True only when both stored id and password are non-empty; blogPost and blogPostText use it
	 * to choose between AuthorizationTask and the login dialog.
	 */
	public boolean checkUserInfo()
	{
		boolean result = true;
		
		String accountId = mPrefs.getString(AMEBA_ID, "");
		String accountPass = mPrefs.getString(AMEBA_PASS, "");
		if (accountId.equals("") || accountPass.equals("")) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns "" for an empty password or when Encrypter throws, which the login dialog treats as
	 * missing input; pass must not be null.
	 */
	public String makeMD5Pass(String pass) {
		String md5Pass = "";
		
		if (!pass.equals("")) {
			
			try {
				md5Pass = Encrypter.cryptStr(pass, "MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return md5Pass;
	}
	
	/**
	 * Returns false and writes nothing when either value is empty; otherwise commit blocks until
	 * both are written, and Authorization calls it from its background thread.
	 */
	public boolean saveUserInfo(String accountId, String accountPass)
	{
		boolean result = true;
		
		if (accountId.equals("") || accountPass.equals("")) {
			result = false;
		} else {
			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AMEBA_ID, accountId);
			editor.putString(AMEBA_PASS, accountPass);
			editor.commit();
		}
		
		return result;
	}
	
	/**
	 * Shows the non-cancelable login dialog; OK passes the id and the makeMD5Pass form of the
	 * typed password to AuthorizationTask, which stores them only after the server accepts them,
	 * and Cancel ends the flow with SEND_CANCEL.
	 */
	public void openAuthDialog()
	{
		View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.blogpost_auth_dialog, null);
		
		final EditText editTextId = (EditText)view.findViewById(R.id.blog_post_auth_user_id);
		final EditText editTextPass = (EditText)view.findViewById(R.id.blog_post_auth_user_pass);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.label_dialog_title_blog_auth_ameba);
		builder.setView(view);
		
		// yesの場合の処理を追加します
		builder.setPositiveButton(
				R.string.label_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						
						String accountId = editTextId.getText().toString();
						String accountPass = editTextPass.getText().toString();
						String md5Pass = makeMD5Pass(accountPass);
						// An empty id, or a password that is empty or could not be hashed, ends
						// the flow with SEND_NG instead of reopening the dialog.
						if (accountId.equals("") || md5Pass.equals("")) {
							
							Toast.makeText(mContext, R.string.label_toast_blog_auth_faild, Toast.LENGTH_SHORT).show();
							if (mHandler != null) {
								mHandler.sendMessage(mHandler.obtainMessage(SEND_NG));
							}
						} else {

							new AuthorizationTask().execute(accountId, md5Pass);
						}
					}
				});
		
		// noの場合の処理を追加します、
		// EditTextは変更を無視して終了するだけです
		builder.setNegativeButton(
				R.string.label_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						
						Toast.makeText(mContext, R.string.label_toast_blog_auth_cancel, Toast.LENGTH_SHORT).show();
						if (mHandler != null) {
							mHandler.sendMessage(mHandler.obtainMessage(SEND_CANCEL));
						}
					}
				});
		
		// ダイアログを作成します
		AlertDialog dialog = builder.create();
		// Back presses and outside touches can't dismiss it, so the flow always ends through one
		// of the two buttons.
		dialog.setCancelable(false);
      
		dialog.show();
	}
	
	/**
	 * Only reached after a successful Authorization, which post depends on for its endpoint; Post
	 * runs post on a background task with the edited text, and Cancel reports SEND_CANCEL.
	 */
	private void openInputDialog()
	{
		// タイトルと、はじめのテキストを設定します
		View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.blogpost_input_dialog, null);
		
		final EditText editTextTitle = (EditText)view.findViewById(R.id.blog_post_input_title);
		// A null title leaves the field empty so the hint shows; post substitutes that same
		// default text for an empty title.
		if (mTitle != null) {
			editTextTitle.setText(mTitle);
		}
		editTextTitle.setHint(R.string.label_text_blog_post_title_empty);
		final EditText editTextBody = (EditText)view.findViewById(R.id.blog_post_input_body);
		editTextBody.setText(mBody);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.label_dialog_title_blog_post_ameba);
		builder.setView(view);
		
		// yesの場合の処理を追加します
		builder.setPositiveButton(
				R.string.label_post,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						
						new AsyncTask<String, Void, Integer>() {
							
							private ProgressDialog mProgress;
							
							protected void onPreExecute() {
								mProgress = new ProgressDialog(mContext);
								mProgress.setCancelable(false);
								mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								mProgress.setMessage(
										mContext.getResources().getString(R.string.label_progress_message_blog_post_wait));
								mProgress.show();
							}
							
							protected Integer doInBackground(String... strings)
							{
								// strings[0] is the edited title and strings[1] the edited body,
								// in the order passed to execute below.
								int errorCode = post(strings[0], strings[1]);
								
								return errorCode;
							}

							protected void onPostExecute(Integer errorCode) {
								
								if (mProgress != null && mProgress.isShowing()) {
									mProgress.dismiss();
									mProgress = null;
								}
								if (errorCode == POST_OK) {
									Toast.makeText(mContext, R.string.label_toast_blog_post_success, Toast.LENGTH_SHORT).show();
									if (mHandler != null) {
										mHandler.sendMessage(mHandler.obtainMessage(SEND_OK));
									}
								} else {
									// A failed post is reported as SEND_CANCEL, not SEND_NG.
									Toast.makeText(mContext, R.string.label_toast_blog_post_faild, Toast.LENGTH_SHORT).show();
									if (mHandler != null) {
										mHandler.sendMessage(mHandler.obtainMessage(SEND_CANCEL));
									}
								}
							}
						}.execute(editTextTitle.getText().toString(), editTextBody.getText().toString());
					}
				});
		
		// noの場合の処理を追加します、
		// EditTextは変更を無視して終了するだけです
		builder.setNegativeButton(
				R.string.label_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						
						Toast.makeText(mContext, R.string.label_toast_blog_post_cancel, Toast.LENGTH_SHORT).show();
						if (mHandler != null) {
							mHandler.sendMessage(mHandler.obtainMessage(SEND_CANCEL));
						}
					}
				});
		
		// ダイアログを作成します
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);

		dialog.show();
	}
	
	/**
	 * アカウントIDを取得する
	 * @return id
	 */
	public String getAccountId() {
		// Returns "" when no account is saved or after deleteAccount.
		String accountId = mPrefs.getString(AMEBA_ID, "");
		return accountId;
	}
	
	/**
	 * アカウントの削除
	 */
	public void deleteAccount() {
		// Blanks both values rather than removing the keys; checkUserInfo treats empty as absent,
		// so the next post opens the login dialog. Endpoints already in mEndPoints are kept.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(AMEBA_ID, "");
		editor.putString(AMEBA_PASS, "");
		editor.commit();
	}

	/**
	 * 削除確認ダイアログ
	 */
	public void openDeleteConfirmDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.label_delete);
		builder.setMessage(R.string.label_message_delete_confirm);
		builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Deletes only after the user confirms; no Handler message is sent either way.
				deleteAccount();
				Toast.makeText(mContext, R.string.label_message_deleted, Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
