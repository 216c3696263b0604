/*
 * Shows an uploaded picture under a coarse mosaic, with its share URL, expiry, view-limit and live
 * badges and an optional comment, and lets the user share or copy the URL or move to the camera or
 * upload-history screens. The values arrive as strings through setDatas, either from the caller or
 * from the saved state restored in onCreate. onCreateView reads them to set up the badges, shows a
 * blocking spinner and starts getDataThread. That worker takes the picture from the local file
 * when it exists; otherwise it asks the server for an image URL and a base64 thumbnail, downloads
 * and caches the picture, and then posts both bitmaps to the UI thread. Pressing on the mosaic
 * hides it and reveals the picture and comment until the finger lifts.
 */
package org.vellenor.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.MainActivity;
import org.vellenor.R;
import org.vellenor.blogpost.Ameba;
import org.vellenor.blogpost.IntentExec;
import org.vellenor.blogpost.Naver;
import org.vellenor.blogpost.utils.Consts;
import org.vellenor.managers.TokenManager;
import org.vellenor.utils.ConnectServer;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;
import org.vellenor.utils.Utils;

// シェア画像画面Fragment
public class ShareImageFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = ShareImageFragment.class.getSimpleName();
	/**
	 * Bundle keys; of these, this class reads and writes only SHARE_URL, VIEW_SEC, VIEW_LIMIT,
	 * IS_ORIGINAL, EXPIED_DATE, FILE_PATH, THUMB_PATH, COMMENT, COMMENT_POSITION_NUM and
	 * INTENT_FLAG, through setDatas and onSaveInstanceState.
	 */
	public static final String FILE_ID = "file_id";
	public static final String INTENT_FLAG = "intent_flag";
	public static final String SHARE_URL = "share_url";
	public static final String EXTENSION = "extension";
	public static final String VIEW_SEC = "view_sec";
	public static final String VIEW_LIMIT = "view_limit";
	public static final String VIEWED_CNT = "viewed_cnt";
	public static final String IS_ORIGINAL = "is_original";
	public static final String COMMENT = "comment";
	public static final String COMMENT_POSITION_NUM = "comment_position_num";
	
	public static final String THUMB_DATA ="thumb_data";
	public static final String HASH = "hash";
	public static final String EXPIED_DATE = "expired_date";
	public static final String EXPIED_SEC = "expired_sec";
	public static final String CREATED = "created";


	public static final String THUMB_PATH = "thumbPath";
	public static final String FILE_PATH = "filePath";

	private MainActivity mMainActivity;
	private View mRoot;

	private ImageView ctImageView;
	private ImageView image_expired_date;
	private ImageView image_view_limit;
	private TextView text_expired_date;
	private TextView text_view_limit;
	private ImageView image_live;
	private TextView share_text;

	private LinearLayout mBbuttonShare1;
	private LinearLayout mBbuttonShare2;
	private LinearLayout mBbuttonShare3;
	private LinearLayout mBbuttonShare4;
	private LinearLayout mBbuttonShare5;
	private LinearLayout mBbuttonShare6;

	private FrameLayout mFrameLayoutHeader;
	private LinearLayout mLayoutShare;

	private LinearLayout mLinearLayoutComment;
	private TextView mTextComment;

	/**
	 * Loading spinner shown in onCreateView; each outcome that getDataThread posts back dismisses
	 * it.
	 */
	private ProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * Spinner that mHandler shows when a share helper sends it a message; onResume, onStop and
	 * onDestroyView dismiss it.
	 */
	private ProgressDialog mSharePgDialog;

	/**
	 * The fields down to comment_position_num hold the screen's values as strings. They start
	 * empty, and setDatas replaces them, which leaves a field null when its key is missing from
	 * the Bundle.
	 */
	private String share_url = "";
	private String thumb_data = "";
	private String view_sec = "";
	private String view_limit = "";
	private String is_original = "";
	private String expired_date = "";
	private String filePath = "";
	private String thumbPath = "";
	private Boolean intentflag = false;
	private String comment = "";
	private String comment_position_num ="";

	/**
	 * Expiry text passed to every share helper; it stays empty when the expiry is unparsable or
	 * outside the accepted range.
	 */
	private String mShareExpiredDate = "";
	/**
	 * Starts as filePath; on the network path the worker overwrites it with the server URL, while
	 * the cache file was already built from the original path.
	 */
	private String uriImage = null;
	private String uriMosaic = null;
	private Handler imgHandler = null;
	/**
	 * Written on the worker thread and read on the UI thread inside the runnable the worker posts
	 * at the end.
	 */
	private Bitmap bitmapPic = null;
	private Bitmap mosaicPic = null;

	private ImageView imageView = null;
	private ImageView mMosaicFilter = null;

	private int mRetryCount = 0;
	/**
	 * Allows one token refresh per fragment instance; a second 401 reply shows the server's reason
	 * instead.
	 */
	private boolean refreshTokenFlag = false;

	/**
	 * Returns an empty fragment whose fields keep their empty defaults until setDatas is called.
	 */
	public static ShareImageFragment newInstance() {

		return new ShareImageFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same restore path a caller uses, so a recreated fragment gets back the values that
		// onSaveInstanceState wrote.
		if(savedInstanceState != null){
			setDatas(savedInstanceState);
		}

		mMainActivity = (MainActivity) getActivity();

		//メッセージ受信時に共有ダイアログを表示する
		mHandler = new Handler(){
		    @Override
		    public void dispatchMessage(Message msg) {
		        super.dispatchMessage(msg);

		        if(mSharePgDialog != null && !mSharePgDialog.isShowing()){
	               Logger.v(TAG, "show shareDialog");
		           mSharePgDialog.show();
		        }
		    }
		};


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRoot = inflater.inflate(R.layout.fragment_share_image, container, false);
		Logger.v("test", share_url +":" + filePath + ":" + thumbPath);

		//▼▼▼コメント▼▼▼
		mLinearLayoutComment = (LinearLayout)mRoot.findViewById(R.id.linearLayoutComment);
		mTextComment = (TextView)mRoot.findViewById(R.id.textComment);
		// The comment box appears only when both the text and the position are non-empty. Position
		// "0" puts it at the top, "1" in the centre, and any other value at the bottom.
		if(!TextUtils.isEmpty(comment) && !TextUtils.isEmpty(comment_position_num )){
			mLinearLayoutComment.setVisibility(View.VISIBLE);
			if(comment_position_num.equals("0")){
				mLinearLayoutComment.setGravity(Gravity.TOP);
			}else if(comment_position_num.equals("1")){
				mLinearLayoutComment.setGravity(Gravity.CENTER);
			}else{
				mLinearLayoutComment.setGravity(Gravity.BOTTOM);
			}
			mTextComment.setText(comment);
		}
		//▲▲▲コメント▲▲▲

		//ピンが何表示されるのか
		image_expired_date = (ImageView)mRoot.findViewById(R.id.image_expired_date);
		text_expired_date = (TextView)mRoot.findViewById(R.id.text_expired_date);
		try{
			// Parsed in the device's default time zone; an empty or null date throws here, so the
			// badges stay as the layout set them and mShareExpiredDate stays empty.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long long_expired_date = dateFormat.parse(expired_date).getTime();
			//1970から2038問題がありますので回避
			if (long_expired_date > 0 && long_expired_date <= 2147483647000L){
				// The badge shows only month and day, while the shared text uses the longer
				// pattern from resources.
				text_expired_date.setText(DateFormat.format("MM/dd",long_expired_date ).toString());
				mShareExpiredDate = DateFormat.format(
						getResources().getString(R.string.label_date_format_share),
						long_expired_date).toString();
			}else{
				image_expired_date.setVisibility(View.GONE);
				text_expired_date.setVisibility(View.GONE);
				mShareExpiredDate = "";
			}
		}catch(Exception e){
			Logger.v("test", "エラー:"+e);
		}

		image_view_limit = (ImageView)mRoot.findViewById(R.id.image_view_limit);
		text_view_limit = (TextView)mRoot.findViewById(R.id.text_view_limit);
		try{
			// A limit of 0 hides the badge; any other count is shown with locale grouping, e.g.
			// "12000" becomes "12,000" in an English locale. A non-numeric value is only logged.
			if(Integer.parseInt(view_limit) == 0){
				image_view_limit.setVisibility(View.GONE);
				text_view_limit.setVisibility(View.GONE);
			}else{
				NumberFormat numberFormat = NumberFormat.getNumberInstance();
				 text_view_limit.setText(numberFormat.format(Integer.parseInt(view_limit)));
			}
		}catch(Exception e){
			Logger.v("test", "エラー:"+e);
		}

		image_live = (ImageView)mRoot.findViewById(R.id.image_live);
		try{
			// Only the value 0 hides the live marker; any other number keeps it, and a non-numeric
			// value is only logged.
			if(Integer.parseInt(is_original) == 0){
				image_live.setVisibility(View.GONE);
			}
		}catch(Exception e){
			Logger.v("test", "エラー:"+e);
		}

		share_text = (TextView)mRoot.findViewById(R.id.share_text);
		share_text.setText(share_url);
		LinearLayout share_url_copy = (LinearLayout)mRoot.findViewById(R.id.share_url_copy);
		// Tap and long press both copy the URL; onLongClick returns true, so a long press does not
		// also fire the tap.
		share_url_copy.setOnClickListener(this);
		share_url_copy.setOnLongClickListener(this);

		//top_nav
		Button mBtnShareUploadHistory = (Button)mRoot.findViewById(R.id.btn_share_upload_history);
		mBtnShareUploadHistory.setOnClickListener(this);

		mLayoutShare = (LinearLayout)mRoot.findViewById(R.id.layout_share);
		mFrameLayoutHeader = (FrameLayout)mRoot.findViewById(R.id.frameLayoutHeader);

		mBbuttonShare1 = (LinearLayout)mRoot.findViewById(R.id.buttonShare1);
		mBbuttonShare1.setOnClickListener(this);
		mBbuttonShare2 = (LinearLayout)mRoot.findViewById(R.id.buttonShare2);
		mBbuttonShare2.setOnClickListener(this);
		mBbuttonShare3 = (LinearLayout)mRoot.findViewById(R.id.buttonShare3);
		mBbuttonShare3.setOnClickListener(this);
		mBbuttonShare4 = (LinearLayout)mRoot.findViewById(R.id.buttonShare4);
		mBbuttonShare4.setOnClickListener(this);
		mBbuttonShare5 = (LinearLayout)mRoot.findViewById(R.id.buttonShare5);
		mBbuttonShare5.setOnClickListener(this);
		mBbuttonShare6 = (LinearLayout)mRoot.findViewById(R.id.buttonShare6);
		mBbuttonShare6.setOnClickListener(this);

		// Not cancelable, so the screen stays blocked until the worker posts a result or an error.
		progressDialog = new ProgressDialog(mMainActivity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.label_text_dialog_loading));
        progressDialog.show();

		//▼▼▼モザイクフィルタ▼▼▼
		mMosaicFilter = (ImageView) mRoot.findViewById(R.id.mosaic_filter);
		// Touches on the mosaic go to onTouch, which switches between the covered and revealed
		// states.
		mMosaicFilter.setOnTouchListener(this);
		//▲▲▲モザイクフィルタ▲▲▲
		ctImageView = (ImageView)mRoot.findViewById(R.id.ctTimer);
		// The timer drawable is looked up by name, e.g. view_sec "5" selects timer_5; a value of 0
		// hides the timer.
		ctImageView.setImageResource(getResources().getIdentifier("timer_" + view_sec, "drawable", mMainActivity.getPackageName()));
		if(Integer.parseInt(view_sec) == 0){
			ctImageView.setVisibility(View.GONE);
		}
		imageView = (ImageView)mRoot.findViewById (R.id.imageView);
		// Copied so the worker can replace uriImage with the server URL without changing filePath,
		// which onSaveInstanceState still saves.
		uriImage = filePath;
		uriMosaic = thumbPath;
        // What the load thread posts after this fragment has left its activity is dropped.
        imgHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (isAdded()) super.dispatchMessage(msg);
            }
        };
        // Runs last among the loading steps because the worker posts to imgHandler and touches
        // progressDialog, mMosaicFilter and imageView, which must all be set first.
        getDataThread();

        //▼▼▼top▼▼▼
        Button btnTopNavCheck = (Button) mRoot.findViewById(R.id.btn_top_nav_check);
        btnTopNavCheck.setOnClickListener(this);
        //▲▲▲top▲▲▲


		mSharePgDialog = new ProgressDialog(mMainActivity);
		mSharePgDialog.setCancelable(false);
		mSharePgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSharePgDialog.setMessage(getResources().getString(R.string.label_toast_app_installed));

		return mRoot;
	}

	/**
	 * Starts a background thread that fills bitmapPic and mosaicPic from the cached file or from
	 * the server. Every outcome is reported by posting to imgHandler: the images on success, an
	 * error dialog on failure, or a restart after a token refresh.
	 */
	public void getDataThread(){
    	new Thread(new Runnable() {

            @Override
            public void run () {

                try{

                	// まずsdcardにファイルがあるか確認
	            	File fileImage = new File(uriImage);
	            	if(fileImage.exists()){	// ファイルあり

	            		Logger.v("test", "ファイルあり"+uriImage);

	            		// ファイルから読み込む
	            		bitmapPic = BitmapFactory.decodeFile(fileImage.getPath());
	            		// 幅25pxに縮小してモザイクを作る
	            	    double ratio = 25.0 / bitmapPic.getWidth();
	            	    int heigh = (int) Math.ceil( bitmapPic.getHeight() * ratio );
	            	    mosaicPic = Bitmap.createScaledBitmap(bitmapPic, 25, heigh, false);
            	    }else{ // ファイルなし

            	    	Logger.v("test", "ファイルなし"+uriImage);

	            		// The file key is the URL's last path segment, e.g. ".../abc123" gives
	            		// "abc123"; String.split drops trailing empty strings, so a trailing slash
	            		// still yields the segment before it.
	            		String[] share_url_parts = share_url.split("/");
	                    String file_key = share_url_parts[share_url_parts.length -1];

	                    Logger.v("test", "file_key:" + file_key);

	                    //JSONからURLを取得
	                    //通信の準備
	                    String token = Preferences.getString(mMainActivity.getApplicationContext(), "token", "");
	                    ConnectServer con = new ConnectServer("share-host.example", "/api/android/get_file/", mMainActivity);

	                    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
	                    nameValuePair.add(new BasicNameValuePair("token", token));
	                    nameValuePair.add(new BasicNameValuePair("hash", file_key));
	                    nameValuePair.add(new BasicNameValuePair("view", "share"));

	                    //取得したJSONデータ
	                    String json_data = con.sendPostData(nameValuePair);

	                    JSONObject json_object;


	                	//jsonがnullじゃないか確認
	                    if((json_data == null) || (json_data.equals(""))) {
		                	Logger.v("test", "getDataThread:ネットワーク接続エラー");
		                	imgHandler.post(new Runnable() {
		                    	@Override
		                        public void run(){
		                            if(progressDialog.isShowing()){
		                        	    progressDialog.dismiss();
		                            }
		                            mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
		                        }
		                    });
		                	return;
		                }

	                    try{
			                	//jsonからステータスを取得
			                	json_object = new JSONObject(json_data);
			                	String status = json_object.getString("status");
			                	// Status "1" must carry both "url" and "thumb_data"; a missing key
			                	// throws JSONException and ends in the "failed" dialog.
			                	if(status.equals("1")){	// 成功
			            			uriImage = json_object.getString("url");
			            			Logger.v("test", "uriImage:" + uriImage);
			            			thumb_data = json_object.getString("thumb_data");
			            			Logger.v("test", "thumb_data:" + thumb_data);
			            			Logger.v("test", "getDataThread:成功");
			                	}else{	// 失敗
			                		String code = json_object.getString("code");
			                		Logger.v("test", "code:"+code);
			                		final String reason = json_object.getString("reason");
			                		Logger.v("test", "reason:"+reason);
			                		if(code.equals("401")){	// トークン期限切れ
			                			Logger.v("test", "getDataThread:トークン期限切れ");
			                			imgHandler.post(new Runnable() {
					                    	@Override
					                        public void run(){
					                    		// First 401: refresh the token with the stored
					                    		// ucode, mark the refresh as done and start a new
					                    		// worker, keeping the spinner up. Any later 401
					                    		// shows the server's reason.
					                    		if(!refreshTokenFlag){
					                    			// 先にトークンを再取得する
					                    			TokenManager vm = new TokenManager(mMainActivity.getApplicationContext());
					        	               		String ucode = Preferences.getString(mMainActivity.getApplicationContext(), "ucode", "");
					        	               		Logger.v("test", "ucode取得");
					        	               		vm.refresh_token(ucode);
					        	               		refreshTokenFlag = true;
			            			                getDataThread();
					                    		}else{
					                    			Logger.v("test", "getDataThread:トークン再発行エラー");
					                    			if(progressDialog.isShowing()){
											            progressDialog.dismiss();
											        }
			                            			mMainActivity.dialogError(reason, false, false);
					                    		}
					                        }
					                    });
					                    return;
			                		}else{		// その他のエラー
			                			Logger.v("test", "getDataThread:その他エラー:"+reason);
			                			imgHandler.post(new Runnable() {
					                    	@Override
					                        public void run(){
					                            if(progressDialog.isShowing()){
					                        	    progressDialog.dismiss();
					                            }
			                			        mMainActivity.dialogError(reason, false, false);
					                        }
					                    });
					                	return;
			                		}
			                	}
			                }catch(JSONException e){
			                	Logger.v("test", "getDataThread:Jsonエラー:"+json_data+":"+e);
			                	imgHandler.post(new Runnable() {
			                    	@Override
			                        public void run(){
			                            if(progressDialog.isShowing()){
			                        	    progressDialog.dismiss();
			                            }
		                                mMainActivity.dialogError(getResources().getString(R.string.label_text_error_failed), false, false);
			                        }
			                    });
			                	return;
			                }


	            		//urlから読み込む
	            		InputStream is = new URL(uriImage).openStream();
	            		bitmapPic = BitmapFactory.decodeStream(is);
	            		is.close();

	            		//サムネから読み込む
	            		byte[] thumbByteArray = Base64.decode(thumb_data, Base64.DEFAULT);
	            		mosaicPic = BitmapFactory.decodeByteArray(thumbByteArray, 0, thumbByteArray.length);

	            		//sdcardへ書き込み
	                	fileImage.getParentFile().mkdir();
	                	FileOutputStream tmp = new FileOutputStream(fileImage);
	                	try{
	                		bitmapPic.compress(Bitmap.CompressFormat.JPEG, 100, tmp);
	                	}finally{
	                		tmp.close();
	                	}

                    }

                    // Both the cached path and the network path end here with bitmapPic and
                    // mosaicPic set; thumb_data that is no picture ends in the error below.
                    if (mosaicPic == null) {
                    	throw new IOException("thumb_data does not decode");
                    }
                    imgHandler.post(new Runnable(){
                    	@Override
                        public void run(){
                    	   //モザイクのサイズを画像と揃える
                    	   mosaicPic = Bitmap.createScaledBitmap(mosaicPic, bitmapPic.getWidth(), bitmapPic.getHeight(), false);
                    	   mMosaicFilter.setImageBitmap(mosaicPic);
                    	   imageView.setImageBitmap(bitmapPic);
                    	   if(progressDialog.isShowing()){
               	            progressDialog.dismiss();
               	        }
                        }
                    });

                } catch (Exception e){
                	Logger.v("test", "getDataThread:その他エラー:" + e);
                    imgHandler.post(new Runnable(){
                    	@Override
                        public void run(){
                            if(progressDialog.isShowing()){
                        	    progressDialog.dismiss();
                            }
                            mMainActivity.dialogError(getResources().getString(R.string.label_text_error_unexpected), false, false);
                        }
                    });
                }
            }

}).start();
	}


	@Override
	public void onStart() {
		super.onStart();
		Logger.v(TAG, "Fragment-onStart");
	}

	@Override
	public void onResume() {

		super.onResume();

		Logger.v(TAG, "Fragment-onResume");

        // Clears the share spinner when the user comes back to this screen, e.g. after a share app
        // finishes.
        if(mSharePgDialog != null && mSharePgDialog.isShowing()){
            Logger.v(TAG, "dissmiss shareDialog");
        	mSharePgDialog.dismiss();
        }


	}

	@Override
	public void onPause() {

		super.onPause();
		Logger.v(TAG, "Fragment-onPause");
	}

	@Override
	public void onStop() {

		super.onStop();
		Logger.v(TAG, "Fragment-onStop");
        // Besides closing the share spinner, this resets the covered state, so the screen returns
        // masked even if ACTION_UP never arrived while it was hidden.
        if(mSharePgDialog != null && mSharePgDialog.isShowing()){
            Logger.v(TAG, "dissmiss shareDialog_onStop");
        	mSharePgDialog.dismiss();
        }

		//モザイクとシェアボタンを初期表示に戻す
		mMosaicFilter.setVisibility(View.VISIBLE);
		mTextComment.setVisibility(View.GONE);
		mLayoutShare.setVisibility(View.VISIBLE);
		mFrameLayoutHeader.setVisibility(View.VISIBLE);


	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		Logger.v(TAG, "Fragment-onDestroyView");
		if(mSharePgDialog != null && mSharePgDialog.isShowing()){
        	mSharePgDialog.dismiss();
        }
        mSharePgDialog = null;
        // The loading spinner is dismissed but its reference is kept.
        if(progressDialog != null && progressDialog.isShowing()){
        	progressDialog.dismiss();
        }
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Logger.v(TAG, "Fragment-onDestroy");
	}

	@Override
	public void onDetach() {

		super.onDetach();
		Logger.v(TAG, "Fragment-onDetach");
	}

	@Override
	public void onClick(View v) {

		int vId = v.getId();

		//多言語対応
		String language = Locale.getDefault().getLanguage();

		if(vId == R.id.buttonShare1){
			//twitter
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "twitter","", null);

			IntentExec.Twitter(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);

		}else if(vId == R.id.buttonShare2){
			//facebook
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "facebook","", null);
			IntentExec.Facebook(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);

		}else if(vId == R.id.buttonShare3){
			//Line,VK,Naver,Google+
			if(language.equals(Locale.JAPANESE.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "Line","", null);
				IntentExec.Line(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}
			else if(language.toLowerCase().equals("ru")){
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "VK","", null);
				IntentExec.Vk(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}else if(language.equals(Locale.KOREAN.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "Naver","", null);
				// The two blog-post paths check connectivity first and show the network error when
				// offline; the intent-based helpers get no such check.
				if(!Utils.isOnline(mMainActivity)){

					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
				}else{

					new Naver(mMainActivity).blogPost(Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate);
				}
			}
			else{
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "Google+","", null);
				IntentExec.GooglePlus(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}

		}else if(vId == R.id.buttonShare4){
			if(language.equals(Locale.JAPANESE.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "アメブロ","", null);
				if(!Utils.isOnline(mMainActivity)){

					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
				}else{

					new Ameba(mMainActivity).blogPost(Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate);
				}

			}
			else if(language.equals(Locale.KOREAN.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "KakaoTalk","", null);
				IntentExec.KakaoTalk(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}
			else{
  				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "WordPress","", null);
				IntentExec.WordPress(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}

		}else if(vId == R.id.buttonShare5){
			if(language.equals(Locale.JAPANESE.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "Livedoor","", null);
				IntentExec.Livedoor(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}else if(language.equals(Locale.KOREAN.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "KakaoStory","", null);
				IntentExec.KakaoStory(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}
			else{
				mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "Blogger","", null);
				IntentExec.Blogger(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate, mHandler);
			}

		}else if(vId == R.id.buttonShare6){
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "共有(その他)","", null);
			// The "other" button sends the same body the helpers build as plain text through
			// ACTION_SEND.
			String body = org.vellenor.blogpost.utils.Utils.makeBody(mMainActivity, Consts.SHARE_IMAGE, share_url, view_limit, mShareExpiredDate);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(intent);

		}else if(vId == R.id.share_url_copy){
			//クリップボードコピー
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "URLコピー(クリック)","", null);
			// Uses the older text ClipboardManager API, which stores only plain text.
			ClipboardManager cm = (ClipboardManager)mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(share_url);
			Toast.makeText(mMainActivity, getResources().getString(R.string.label_copied), Toast.LENGTH_LONG).show();

		}else if(vId == R.id.btn_top_nav_check){
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "カメラ画面へ","", null);
			// Reuses a CameraFragment already registered under its tag, or creates a new one.
			CameraFragment fragment = (CameraFragment) mMainActivity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
            if (fragment == null) {
                fragment = CameraFragment.newInstance();
            }
            FragmentManager mFm = mMainActivity.getSupportFragmentManager();
            // Popping the whole back stack inclusively makes the camera screen the root, so Back
            // does not return to this screen.
            mFm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = mFm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.MainFrame, fragment, CameraFragment.TAG);
            ft.commit();
		}else if(vId == R.id.btn_share_upload_history){
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "アップロード画面へ","", null);
			mMainActivity.changeToUploadHistoryFragment(false);
		}
	}

	@Override
	public boolean onLongClick(View v) {

		boolean isConsumed = false;
		if(v.getId() == R.id.share_url_copy){
			//クリップボードコピー

			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)", "URLコピー(ロングクリック)","", null);
			ClipboardManager cm = (ClipboardManager)mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(share_url);
			Toast.makeText(mMainActivity, getResources().getString(R.string.label_copied), Toast.LENGTH_LONG).show();
			isConsumed = true;
		}
		return isConsumed;
	}

    @Override
	public boolean onTouch(View v, MotionEvent event){

		// Only ACTION_DOWN and ACTION_UP change the view; returning true on ACTION_DOWN is what
		// makes the matching ACTION_UP arrive here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.v("test", "MotionEvent:ACTION_DOWN");
			//モザイク非表示とシェアボタン変更
			mMosaicFilter.setVisibility(View.GONE);
			mTextComment.setVisibility(View.VISIBLE);
			mLayoutShare.setVisibility(View.GONE);
			mFrameLayoutHeader.setVisibility(View.GONE);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			//モザイク表示とシェアボタン変更
			Logger.v("test", "MotionEvent:ACTION_UP");
			mMosaicFilter.setVisibility(View.VISIBLE);
			mTextComment.setVisibility(View.GONE);
			mLayoutShare.setVisibility(View.VISIBLE);
			mFrameLayoutHeader.setVisibility(View.VISIBLE);
		}
		return true;

	}


	/**
	 * Returns the flag set through setDatas or restored state; this class only stores and saves
	 * it.
	 */
	public boolean getIntentFlag(){
		return intentflag;
 	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SHARE_URL,share_url);
		outState.putString(VIEW_SEC,view_sec);
		outState.putString(VIEW_LIMIT,view_limit);
		outState.putString(IS_ORIGINAL,is_original);
		outState.putString(EXPIED_DATE,expired_date);
		outState.putString(FILE_PATH,filePath);
		outState.putString(THUMB_PATH,thumbPath);
		outState.putString(COMMENT,comment);
		outState.putString(COMMENT_POSITION_NUM,comment_position_num);
		outState.putBoolean(INTENT_FLAG,intentflag);
	}

	/**
	 * A null Bundle leaves every field unchanged. A missing key sets its string field to null and
	 * intentflag to false.
	 */
	public void setDatas(Bundle b){
		if(b != null){
			share_url = b.getString(SHARE_URL);
			view_sec = b.getString(VIEW_SEC);
			view_limit = b.getString(VIEW_LIMIT);
			is_original = b.getString(IS_ORIGINAL);
			expired_date = b.getString(EXPIED_DATE);
			filePath = b.getString(FILE_PATH);
			thumbPath = b.getString(THUMB_PATH);
			intentflag = b.getBoolean(INTENT_FLAG);
			comment = b.getString(COMMENT);
			comment_position_num = b.getString(COMMENT_POSITION_NUM);
		}
	}

}
