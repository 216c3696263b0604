/*
 * Posts a title and body to a blog through an XML-RPC metaWeblog.newPost call, guiding the user
 * through Android dialogs. blogPost or blogPostText stores the title, body and share URLs in
 * fields, then opens the credentials dialog if no account is saved, or goes straight to the post
 * editor. The editor builds an entity-encoded HTML body and runs post on an AsyncTask, which
 * decrypts the saved password, sends the request and maps the reply to a result code. The outcome
 * is shown as a Toast and, when a Handler was given, sent to it as SEND_OK, SEND_NG or
 * SEND_CANCEL.
 */
package org.vellenor.blogpost;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.vellenor.R;
import org.vellenor.blogpost.utils.Encrypter;
import org.vellenor.blogpost.utils.Utils;

public class Naver {
    public static final String TAG = Naver.class.getSimpleName();
    
    /**
     * Seed passed to Encrypter.getRawKey in saveUserInfo; the derived key is stored Base64-encoded
     * under NAVER_BLOG_API_PASS_KEY and read back by post to decrypt the password.
     */
    private static final String CRYPT_SEED = "phantom";
    
    private static final int LOGIN_OK = -1;
    /**
     * post returns this on success; onPostExecute compares against it, and it has the same value
     * as SEND_OK.
     */
    private static final int POST_OK = -1;

    /**
     * Sent to mHandler as the message's what value; every flow ends with exactly one of these when
     * a handler exists.
     */
    public static final int SEND_OK = -1;
    public static final int SEND_NG = 1;
    public static final int SEND_CANCEL = 2;
    
    /**
     * Failure codes returned by post; onPostExecute does not tell them apart and reports any of
     * them as SEND_NG.
     */
    private static final int ERROR_CODE_NETWORK = 1;
    private static final int ERROR_CODE_AUTH = 2;
    private static final int ERROR_CODE_OTHER = 3;
    private static final int ERROR_CODE_SEND = 4;

    public static final int SHARE_IMAGE = 0;
    public static final int SHARE_MOVIE = 1;

    /**
     * Preference keys for the saved account; checkUserInfo needs all three to be non-empty before
     * posting is allowed.
     */
    public static final String NAVER_BLOG_ID = "naver-blog-id";
    public static final String NAVER_BLOG_API_PASS = "naver-blog-api-pass";
    public static final String NAVER_BLOG_API_PASS_KEY = "naver-blog-api-pass-key";
    
    private String mEndPoint = "https://api.blog.naver.com/xmlrpc";
    
    private Context mContext;
    /**
     * Null when the one-argument constructor is used, in which case every result is reported only
     * by Toast.
     */
    private Handler mHandler;

    private SharedPreferences mPrefs;

    /**
     * Set by blogPost or blogPostText and read later by openInputDialog's callbacks, so each new
     * call replaces the previous post's content.
     */
    private String mTitle;
    private String mBody;
    private String mShareUrl;
    private String mShareImageUrl;

    private boolean isTimeOutShare;
    
    public Naver(Context context)
    {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    public Naver(Context context, Handler hdl)
    {
        mContext = context;
        mHandler = hdl;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    
    public void blogPost(int shareType, String shareUrl, String viewLimit, String expiredDate) {
    	isTimeOutShare = false;
        mShareUrl = shareUrl;
        // The image URL is the share URL with every "/v/" turned into "/s/", for example "x/v/abc"
        // becomes "x/s/abc"; shareUrl must not be null here.
        mShareImageUrl = shareUrl.replace("/v/", "/s/");
        mTitle = Utils.makeTitle(mContext, shareType);
        mBody = Utils.makeBodyNoTitle(mContext, shareType, shareUrl, viewLimit, expiredDate);

        if (checkUserInfo()) {
            openInputDialog();
        } else {
            openAuthDialog();
        }
    }

    /**
     * Unlike blogPost, the body is taken as given, and an empty shareUrl leaves both URL fields
     * empty so the editor appends no link or image.
     */
    public void blogPostText(String text, String title, String shareUrl) {
        isTimeOutShare = true;
        mShareUrl = "";
        mShareImageUrl = "";
        if (!TextUtils.isEmpty(shareUrl)) {
            mShareUrl = shareUrl;
            mShareImageUrl = shareUrl.replace("/v/", "/s/");
        }

        mTitle = "";
        if (!TextUtils.isEmpty(title)) {
            mTitle = title;
        }
        mBody = text;

        if (checkUserInfo()) {
            openInputDialog();
        } else {
            openAuthDialog();
        }
    }

    // Escapes XML special characters in values placed inside the request
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return TextUtils.htmlEncode(value);
    }

    /**
     * Builds the metaWeblog.newPost call with parameters in the order blog id, user id, password,
     * a struct of title and description, and a publish flag of 1. The same id fills both the blog
     * id and the user id. The body goes in as given, because openInputDialog has already
     * entity-encoded it; an XML parser decodes "&#60;br /&#62;" back to "<br />" in the string the
     * server receives.
     */
    private static String generateXmlRpcRequestStr(String id, String pass, String title,String body) {
    	String blogId = "         <string>" + escapeXml(id) + "</string>";
    	String userId = "         <string>" + escapeXml(id) + "</string>";
    	String userPass = "         <string>" + escapeXml(pass) + "</string>";
    	String blogTitle = "          <member><name>title</name><value><string>"
                + escapeXml(title) + "</string></value></member>";
    	String blogBody = "          <member><name>description</name><value><string>"
                + body + "</string></value></member>";
        return "<?xml version=\"1.0\"?>"
                + "<methodCall>"
                    + "  <methodName>metaWeblog.newPost</methodName>"
                    + "  <params>"
                    + "    <param>"
                        + "      <value>" + blogId
                        + "      </value>"
                    + "    </param>"
                    + "    <param>"
                        + "      <value>" + userId
                        + "      </value>"
                    + "    </param>"
                    + "    <param>"
                        + "      <value>" + userPass
                        + "      </value>"
                    + "    </param>"
                    + "    <param>"
                        + "      <value>"
                        + "        <struct>"
                        + blogTitle
                        + blogBody
                        + "        </struct>"
                        + "      </value>"
                    + "    </param>"
                    + "    <param>"
                        + "      <value>"
                        + "         <boolean>1</boolean>"
                        + "      </value>"
                    + "    </param>"
                    +"  </params>"
                + "</methodCall>";
    }

    /**
     * Runs on the AsyncTask's background thread and returns POST_OK or one of the ERROR_CODE
     * values; it blocks for the whole HTTP exchange.
     */
    private int post(String title, String body)
    {
        int retVal = ERROR_CODE_OTHER;

        final String userId = mPrefs.getString(NAVER_BLOG_ID, "");
        final String pass = mPrefs.getString(NAVER_BLOG_API_PASS, "");
        final String key = mPrefs.getString(NAVER_BLOG_API_PASS_KEY, "");

        HttpURLConnection urlCon = null;

        String request = "";
        try {
            // The key is Base64-decoded with NO_WRAP, matching how saveUserInfo encoded it.
            // Decryption runs before any network work, so a failure here reaches the final catch
            // and yields ERROR_CODE_AUTH.
            String decryptPass = Encrypter.decrypt(Base64.decode(key.getBytes(), Base64.NO_WRAP), pass);
            URL url = new URL(mEndPoint);
            urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setRequestMethod("POST");
            urlCon.setRequestProperty("Content-Type", "text/xml");
            urlCon.setDoOutput(true);
            PrintStream ps = new PrintStream(urlCon.getOutputStream());
            request = generateXmlRpcRequestStr(userId, decryptPass, title, body);
            ps.print(request);
            // The request stream is closed before the response is read; getInputStream throws
            // IOException on an HTTP error status, which maps to ERROR_CODE_NETWORK.
            ps.close();
            InputStream is = urlCon.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String strLine = "";
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators; the text is used only to look for a fault
            // element.
            while ((strLine = br.readLine()) != null) {
                sb.append(strLine);
            }

            is.close();

            String ret = sb.toString();
            // An XML-RPC error reply carries a <fault> element, so any readable reply without one
            // counts as success.
            if (ret.contains("<fault>")) {
                retVal = ERROR_CODE_SEND;
            } else {
                retVal = POST_OK;
            }

        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            retVal = ERROR_CODE_NETWORK;
        }
        catch (ProtocolException e) {
            e.printStackTrace();
            retVal = ERROR_CODE_NETWORK;
        }
        catch (IOException e) {
            e.printStackTrace();
            retVal = ERROR_CODE_NETWORK;
        }
        catch (Exception e) {
            e.printStackTrace();
            retVal = ERROR_CODE_AUTH;
        }
        finally {
            // Runs on every path, including failures, so the connection is released.
            if (urlCon != null)
                urlCon.disconnect();
        }

        return retVal;
    }

    /**
     * An empty string is treated the same as a missing key, which is how deleteAccount marks the
     * account as gone.
     */
    public boolean checkUserInfo() {
        String userId = mPrefs.getString(NAVER_BLOG_ID, "");
        String pass = mPrefs.getString(NAVER_BLOG_API_PASS, "");
        String key = mPrefs.getString(NAVER_BLOG_API_PASS_KEY, "");

        if (userId.equals("") || pass.equals("") || key.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false without saving when either value is empty or encryption throws; the exception
     * is dropped, so the caller only sees false. commit writes synchronously, so post can read the
     * values right after.
     */
    public boolean saveUserInfo(String id, String pass) {

        if (!id.equals("") && !pass.equals("")) {
            try {
                byte[] rawkey = Encrypter.getRawKey(CRYPT_SEED.getBytes());
                String encryptPass = Encrypter.encrypt(rawkey, pass);
                
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(NAVER_BLOG_ID, id);
                editor.putString(NAVER_BLOG_API_PASS, encryptPass);
                editor.putString(NAVER_BLOG_API_PASS_KEY, Base64.encodeToString(rawkey, Base64.NO_WRAP));
                editor.commit();

                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * The OK button saves the credentials and continues to the post editor; a failed save or
     * Cancel ends the flow with a Toast and a SEND_NG or SEND_CANCEL message.
     */
    public void openAuthDialog() {
        final LayoutInflater factoryForAuth = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because AlertDialog supplies the parent when the view is set.
        View authDialog = factoryForAuth.inflate(R.layout.blogpost_auth_dialog, null);
        TextView textViewInfo = (TextView)authDialog.findViewById(R.id.blog_post_auth_info);
        textViewInfo.setText(R.string.label_dialog_message_blog_auth_naver);
        textViewInfo.setVisibility(View.VISIBLE);

        final EditText editTextId = (EditText)authDialog.findViewById(R.id.blog_post_auth_user_id);
        final EditText editTextPass = (EditText)authDialog.findViewById(R.id.blog_post_auth_user_pass);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.label_dialog_title_blog_auth_naver);
        builder.setView(authDialog);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id = editTextId.getText().toString();
                String pass = editTextPass.getText().toString();

                if (!saveUserInfo(id, pass)) {
                    Toast.makeText(mContext, R.string.label_toast_blog_auth_faild, Toast.LENGTH_SHORT).show();
                    if (mHandler != null)
                        mHandler.sendMessage(mHandler.obtainMessage(Naver.SEND_NG));
                } else {
                    openInputDialog();
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext, R.string.label_toast_blog_auth_cancel, Toast.LENGTH_SHORT).show();
                if (mHandler != null)
                    mHandler.sendMessage(mHandler.obtainMessage(Naver.SEND_CANCEL));
            }
        });

        AlertDialog alert = builder.create();
        // Back and outside taps cannot dismiss the dialog, so the flow always ends through a
        // button that reports a result.
        alert.setCancelable(false);
        alert.show();
    }

    private void openInputDialog() {
        final LayoutInflater factoryForInput = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputDialog = factoryForInput.inflate(R.layout.blogpost_input_dialog, null);

        final EditText editTextTitle = (EditText)inputDialog.findViewById(R.id.blog_post_input_title);
        // A null title leaves the layout's initial text.
        if (mTitle != null) {
        	editTextTitle.setText(mTitle);
        }
        final EditText editTextBody = (EditText)inputDialog.findViewById(R.id.blog_post_input_body);
        editTextBody.setText(mBody);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.label_dialog_title_blog_post_naver);
        builder.setView(inputDialog);
        builder.setPositiveButton(R.string.label_post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bodyText = editTextBody.getText().toString();
                String body = "";

                if (bodyText == null || bodyText.isEmpty()) {
                } else {
                	// htmlEncode escapes markup characters, then each CRLF or LF becomes one
                	// encoded break; for example "a\nb" becomes "a&#60;br /&#62;b". CRLF is tried
                	// first so the pair yields one break, not two; an empty body is left as "".
                	bodyText = TextUtils.htmlEncode(bodyText).replaceAll("\\r\\n|\\n", "&#60;br /&#62;");
                }

                // Without a share URL the text is only wrapped in body tags; otherwise two breaks
                // and a link to mShareUrl around an 80%-wide image from mShareImageUrl are added
                // inside it.
                if (TextUtils.isEmpty(mShareUrl)) {
                    body = "&#60;body&#62;" + bodyText + "&#60;/body&#62;";
                } else {
                    body = "&#60;body&#62;" + bodyText
                            + "&#60;br /&#62;&#60;br /&#62;&#60;a href=\"" + mShareUrl
                            + "\"&#62;&#60;img src=\"" + mShareImageUrl
                            + "\" width=\"80%\"&#62;&#60;/a&#62;&#60;/body&#62;";
                }

                // onPreExecute and onPostExecute run on the UI thread and doInBackground on a
                // worker, so post never blocks the UI.
                new AsyncTask<String, Void, Integer>() {
                    private ProgressDialog mProgress;
                    
                    @Override
                    protected void onPreExecute() {
                        mProgress = new ProgressDialog(mContext);
                        // Not cancelable, so the spinner stays until onPostExecute dismisses it.
                        mProgress.setCancelable(false);
                        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgress.setMessage(mContext.getResources().getString(R.string.label_progress_message_blog_post_wait));
                        mProgress.show();
                    }

                    @Override
                    protected Integer doInBackground(String... params) {
                        // params[0] is the title and params[1] the body, matching the order of the
                        // execute arguments.
                        int result = post(params[0], params[1]);
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // Guarded because the dialog may already have been dismissed, for example
                        // if its window was torn down.
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                            mProgress = null;
                        }
                        // The Integer result is unboxed here; every value other than POST_OK
                        // counts as a failure.
                        if (result == POST_OK) {
                            Toast.makeText(mContext, R.string.label_toast_blog_post_success, Toast.LENGTH_SHORT).show();
                            if (mHandler != null)
                                mHandler.sendMessage(mHandler.obtainMessage(Naver.SEND_OK));
                        } else {
                            Toast.makeText(mContext, R.string.label_toast_blog_post_faild, Toast.LENGTH_SHORT).show();
                            if (mHandler != null)
                                mHandler.sendMessage(mHandler.obtainMessage(Naver.SEND_NG));
                        }
                    }
                }.execute(editTextTitle.getText().toString(), body);
            }
        });
        // Reports SEND_CANCEL without posting; the dialog is not cancelable, so this button is the
        // only way out without posting.
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext, R.string.label_toast_blog_post_cancel, Toast.LENGTH_SHORT).show();
                if (mHandler != null)
                    mHandler.sendMessage(mHandler.obtainMessage(Naver.SEND_CANCEL));
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    public String getAccountId() {
        // Returns an empty string when no account is saved or after deleteAccount.
        String ret = mPrefs.getString(NAVER_BLOG_ID, "");
        return ret;
    }

    /**
     * Writes empty strings rather than removing the keys; checkUserInfo then returns false, so the
     * next post opens the credentials dialog again.
     */
    public void deleteAccount() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(Naver.NAVER_BLOG_ID, "");
        editor.putString(Naver.NAVER_BLOG_API_PASS, "");
        editor.putString(Naver.NAVER_BLOG_API_PASS_KEY, "");
        editor.commit();
    }

    /**
     * Only Yes clears the account; neither button sends a Handler message, and this dialog, unlike
     * the others, can be dismissed with Back.
     */
    public void openDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.label_delete);
        builder.setMessage(R.string.label_message_delete_confirm);
        builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteAccount();
                Toast.makeText(mContext, R.string.label_message_deleted, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
