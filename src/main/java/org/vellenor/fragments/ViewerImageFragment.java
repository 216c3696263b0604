/*
 * Shows one downloaded picture under a mosaic overlay, revealing it only while the overlay is held
 * down and only until a countdown or a stop of the fragment ends the viewing. The data arrives as
 * strings through setDatas, either from a caller or from the saved state, and onCreateView checks
 * it before building anything. If any required value is missing, onCreateView hands open_data to
 * the activity's Restart instead. The first touch posts a view event to the server on a worker
 * thread and starts the countdown. The picture download and the event post run on their own
 * threads and return to the main thread through imgHandler.
 */
package org.vellenor.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.R;
import org.vellenor.ViewerActivity;
import org.vellenor.managers.TokenManager;
import org.vellenor.utils.ConnectServer;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;
import org.vellenor.utils.Utils;

/**
 * Touches on the mosaic overlay come through onTouch; the countdown, the lifecycle callbacks and
 * the touch handler all read and write the same flags and views below.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewerImageFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {

	/**
	 * Tag debug.
	 */
	public static final String TAG = ViewerImageFragment.class.getSimpleName();
	private View mRoot;
	
	/**
	 * View内部
	 */
	private SurfaceView mSurfaceViewMain;
    private WebView webViewFinish;
    private ImageView ctImageView;
    private LinearLayout mLinearLayoutComment;
    private TextView mTextComment;
    private LinearLayout mLinearLayoutDescription;
    private LinearLayout mLinearLayoutFinish;
    private ImageView image_expired_date;
    private TextView text_expired_date;
    private ImageView image_view_limit;
    private ImageView image_live;
    private TextView text_view_limit;
    
    private ViewerActivity mViewerActivity;
    
    /**
     * フィールド変数受取
     */
    private String open_data = "";
    /**
     * Each of these fields starts as an empty string and changes only in setDatas. onCreateView
     * treats the first ten of them, from hash through created, as required, and a null or empty
     * value in any of them means missing data.
     */
    private String hash = "";
    private String thumb_data = "";
    private String extension = "";
    private String file_id = "";
    private String view_sec = "";
    private String view_limit = "";
    private String is_original = "";
    private String expired_date = "";
    private String url = "";
    private String created = "";
    private String html = "";
    private String comment = "";
    private String comment_position_num = "";
    
    private String uriImage = null;
    /**
     * Made on the main thread in onCreateView's success branch. Both worker threads post their UI
     * work through it, so it must exist before putViewEvent runs.
     */
    private Handler imgHandler = null;
    private Bitmap bitmapPic = null;
    private Bitmap mosaicPic = null;
    private ImageView imageView = null;
    private ImageView mMosaicFilter = null;
    
    /**
     * フラグ類
     */
    private boolean mIsPlayTimeOut = false;
    /**
     * Set on the first ACTION_DOWN that finds a network, so the view event and the countdown start
     * at most once per view.
     */
    private boolean isTimerStarted = false;
    /**
     * Allows one token refresh per fragment instance. It is never reset, so a second 401 is only
     * logged.
     */
    private boolean refreshTokenFlag = false;
    /**
     * Stays null when view_sec is "0", because no countdown is built then.
     */
    private MycountDownTimer  cTimer ;

    /**
     * Returns an empty fragment; setDatas must fill it before the view is created, or onCreateView
     * falls through to Restart.
     */
    public static ViewerImageFragment newInstance() {
		return new ViewerImageFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation, the values come back under the same keys that onSaveInstanceState wrote.
		if (savedInstanceState != null) {
            setDatas(savedInstanceState);
        }
		// The cast fails with ClassCastException if the host is not a ViewerActivity.
		mViewerActivity = (ViewerActivity) getActivity();
		mViewerActivity.sendAnalyticsEvent("ビューワ―", "静止画", "", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_viewer_image, container, false);
		
		// モザイクを表示
	    mMosaicFilter = (ImageView) mRoot.findViewById(R.id.mosaic_filter);
	    mMosaicFilter.setOnTouchListener(this);
		
		// ファイル情報レイアウト取得(初期はGone)
		mLinearLayoutDescription = (LinearLayout) mRoot.findViewById(R.id.linearLayoutDescription);
		
		// タイムアップ(初期はGone)
		mLinearLayoutFinish = (LinearLayout) mRoot.findViewById(R.id.linearLayoutFinish);
		// Reset on every new view, so a timed-out state does not carry over to a fresh layout.
		mIsPlayTimeOut = false;
		
		ctImageView=(ImageView) mRoot.findViewById(R.id.ctTimer);
		// Looked up before the check below: onPause and onStop use it on the restart path too.
		mTextComment = (TextView) mRoot.findViewById(R.id.textComment);
		
		// on after data receiving, run left code
		Logger.v("test", hash+ ":"+thumb_data+":"+extension+":"+file_id+":"+view_sec+":"+view_limit+":"+expired_date+":"+url+":"+created);
		// TextUtils.isEmpty counts null as empty, so keys missing from a restored Bundle also lead
		// here.
		if (TextUtils.isEmpty(hash)|| TextUtils.isEmpty(thumb_data)|| TextUtils.isEmpty(extension)|| TextUtils.isEmpty(file_id) || TextUtils.isEmpty(view_sec)
				|| TextUtils.isEmpty(view_limit) || TextUtils.isEmpty(is_original) || TextUtils.isEmpty(expired_date)
				|| TextUtils.isEmpty(url) || TextUtils.isEmpty(created)) {
			// インテントに情報なし
	        mViewerActivity.Restart(open_data);
	        Logger.v("test" ,"エラー:データ取得失敗");
		} else {
	        // set image timer
	    	ctImageView.setImageResource(getResources().getIdentifier("timer_"+view_sec, "drawable", mViewerActivity.getPackageName()));
	    	// Integer.parseInt throws on a non-numeric view_sec, and nothing here catches it.
	    	if (Integer.parseInt(view_sec)==0) {
	    		ctImageView.setVisibility(View.GONE);
	    	} else {
	    		// The extra second pairs with remainingTime starting at view_sec+1. For example,
	    		// view_sec "5" gives 6000 ms in 1000 ms steps, and each tick lowers remainingTime
	    		// before picking timer_5, then timer_4, and so on.
	    		cTimer = new MycountDownTimer(Integer.parseInt(view_sec)*1000+1000, 1000);
	    	}

			// set comment
	    	mLinearLayoutComment = (LinearLayout) mRoot.findViewById(R.id.linearLayoutComment);
	    	// The comment shows only when both the text and its position are set. Position "0"
	    	// places it at the top, "1" at the center, and any other value at the bottom.
	    	if (!TextUtils.isEmpty(comment) && !TextUtils.isEmpty(comment_position_num)) {
	    		mLinearLayoutComment.setVisibility(View.VISIBLE);
	    		if (comment_position_num.equals("0")) {
	    			mLinearLayoutComment.setGravity(Gravity.TOP);
	    		} else if (comment_position_num.equals("1")) {
	    			mLinearLayoutComment.setGravity(Gravity.CENTER);
	    		} else {
	    			mLinearLayoutComment.setGravity(Gravity.BOTTOM);
	    		}
	    		mTextComment.setText(comment);
	    	}
			
			// 有効期限(MM/dd で表示)
	    	image_expired_date = (ImageView) mRoot.findViewById(R.id.image_expired_date);
	    	text_expired_date = (TextView) mRoot.findViewById(R.id.text_expired_date);
	    	try {
	    		// The date is parsed in the device's default time zone, so the shown day can
	    		// differ between zones.
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		long long_expired_date = sdf.parse(expired_date).getTime();
	    		// 2147483647000 ms is Integer.MAX_VALUE seconds. A time at or before the epoch, or
	    		// past that limit, hides both the icon and the text.
	    		if (long_expired_date <= 0 || long_expired_date > 2147483647000L) {
	    			image_expired_date.setVisibility(View.GONE);
	    			text_expired_date.setVisibility(View.GONE);
	    		} else {
	    			text_expired_date.setText(DateFormat.format("MM/dd", long_expired_date).toString());
	    		}
	    	} catch (Exception e) {
	    		// A parse failure only logs, and leaves the icon and the text as the layout
	    		// defines them.
	    		Logger.v("test", "エラー:"+e);
	    	}
			
			// 閲覧制限アイコンと回数を設置
	    	image_view_limit = (ImageView) mRoot.findViewById(R.id.image_view_limit);
	    	text_view_limit = (TextView) mRoot.findViewById(R.id.text_view_limit);
	    	try {
	    		// A limit of 0 hides the icon and the count. Any other number is shown with the
	    		// locale's grouping, so 1200 reads as "1,200" in English locales.
	    		if (Integer.parseInt(view_limit) == 0) {
	    			image_view_limit.setVisibility(View.GONE);
	    			text_view_limit.setVisibility(View.GONE);
	    		} else {
	    			NumberFormat nf = NumberFormat.getNumberInstance();
	    			text_view_limit.setText(nf.format(Integer.parseInt(view_limit)));
	    		}
	    	} catch (Exception e) {
	    		Logger.v("test", "エラー:"+e);
	    	}
			
			// LIVE
	    	image_live = (ImageView) mRoot.findViewById(R.id.image_live);
	    	try {
	    		// Only the value 0 hides the icon; any other number leaves it visible, and a
	    		// non-numeric value is only logged.
	    		if (Integer.parseInt(is_original) == 0) {
	    			image_live.setVisibility(View.GONE);
	    		}
	    	} catch (Exception e) {
	    		Logger.v("test", "エラー:"+e);
	    	}
			
	        // 写真の取得
	        imageView=(ImageView) mRoot.findViewById(R.id.imageView);
	        uriImage = url;
	        imgHandler = new Handler();
	        // Network I/O runs off the main thread; every view change from here is posted through
	        // imgHandler.
	        new Thread(new Runnable(){
	        	public void run(){
	        		try {
	        			InputStream is = null;
	        			URL connectURL = new URL(url);
	        			URLConnection uc = connectURL.openConnection();
	        			try {
	        				// These timeouts are 10 s for a read and 15 s for the connect. Failing
	        				// either leaves is null, so the decode below is skipped.
	        				uc.setReadTimeout(10000);
	        				uc.setConnectTimeout(15000);
	        				uc.connect();
	        				is = uc.getInputStream();
	        			} catch (Exception e) {
        					Logger.v("test", "タイムアウトエラーですがな:"+e);
        					// Restart and closing the dialog must run on the main thread, hence
        					// the post.
        					imgHandler.post(new Runnable(){
        						public void run(){
        							mViewerActivity.Restart(open_data);
        							mViewerActivity.closeWaitingProgressDialog();
        						}
        					});

	        			}
	        			if (is!=null) {
	        				// decodeStream returns null for data that is not a picture; the check
	        				// below catches that.
	        				bitmapPic =  BitmapFactory.decodeStream(is);
	        				is.close();

							byte[] bitmapArray;
							// Invalid Base64 throws IllegalArgumentException, which the outer
							// catch turns into the same retry.
							bitmapArray = Base64.decode(thumb_data, Base64.DEFAULT);
							mosaicPic = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
							// The runnable below scales both: either one that is no picture ends in the retry.
							if (mosaicPic == null || bitmapPic == null) {
								throw new IOException("the picture or its mosaic does not decode");
							}

	        				// Both bitmaps are known to be non-null here, so the scaling inside
	        				// this runnable cannot meet a null.
	        				imgHandler.post(new Runnable(){
	        					public void run(){
	        						// リサイズ
	        		    	        mosaicPic = Bitmap.createScaledBitmap(mosaicPic,bitmapPic.getWidth(),bitmapPic.getHeight(), false);
	        						mMosaicFilter.setImageBitmap(mosaicPic);
	        						imageView.setImageBitmap(bitmapPic);
	        						mViewerActivity.closeWaitingProgressDialog();
	        					}
	        				});
	        			}
	        		} catch (Exception e) {
	        	        // Catches URL, decode and close failures, so any of them ends in Restart
	        	        // rather than a blank view.
	        	        e.printStackTrace();
	        	        // A bad link, thumbnail or download offers the retry, as a timeout does.
	        	        imgHandler.post(new Runnable(){
	        	        	public void run(){
	        	        		mViewerActivity.Restart(open_data);
	        	        		mViewerActivity.closeWaitingProgressDialog();
	        	        	}
	        	        });
	        	    }
	        	}
	        }).start();	        
        }

		// htmlソースの貼り付け
		webViewFinish = (WebView) mRoot.findViewById(R.id.webViewFinish);
		// The WebView is transparent and uses a software layer, so the finish page can be drawn
		// over the picture with alpha.
		webViewFinish.getSettings().setJavaScriptEnabled(true);
		webViewFinish.setVerticalScrollBarEnabled(false);
		webViewFinish.setBackgroundColor(Color.TRANSPARENT);
		// アルファ値設定
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webViewFinish.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		return mRoot;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Logger.v(TAG, "Fragment-onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The HTML is reloaded on every resume, so the finish page starts over each time.
		webViewFinish.resumeTimers();
        webViewFinish.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	    Logger.v(TAG, "Fragment-onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen covers the picture again, even while a finger is still down.
		mMosaicFilter.setVisibility(View.VISIBLE);
		mTextComment.setVisibility(View.GONE);
	    webViewFinish.pauseTimers();
		Logger.v(TAG, "Fragment-onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Logger.v(TAG, "Fragment-onStop");

		// view_secが0の時はタイマーが生成されていない
		if(cTimer != null) cTimer.cancel();
    	// Stopping the fragment counts as the end of viewing. mIsPlayTimeOut blocks any later
    	// reveal, and the finish layout takes the place of the description.
    	ctImageView.setImageResource(R.drawable.timer_0);
		Logger.v("test", "非表示になったので終了");
		mIsPlayTimeOut=true;
		mMosaicFilter.setVisibility(View.VISIBLE);
		mTextComment.setVisibility(View.GONE);
    	mLinearLayoutDescription.setVisibility(View.GONE);
    	mLinearLayoutFinish.setVisibility(View.VISIBLE);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.v(TAG, "Fragment-onDestroyView");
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
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN and ACTION_UP change anything; moves and other actions just return
		// true.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.v("test", "MotionEvent:ACTION_DOWN");
			// Timerがスタートしていない時のみ
			if (!isTimerStarted) {
				// ネットワーク接続確認
				if (Utils.isOnline(mViewerActivity)) {
					Logger.v("test", "ネットワーク接続有効");
					// ---------
					/**
					 * ビューイベントAPIを起動
					 */
					// ---------
					putViewEvent();
					// cTimer exists only when view_sec is nonzero, and this check keeps it from
					// being started when it is null.
					if (Integer.parseInt(view_sec) != 0) cTimer.start();
					isTimerStarted = true;
				} else {
					Logger.v("test", "ネットワーク接続無効");
			        // When offline, isTimerStarted stays false, so the reveal check below does not
			        // pass either.
			        mViewerActivity.Restart(open_data);
				}
			}
			// Timerがスタートしてまだタイムアウトしてない時のみ
			if (isTimerStarted && !mIsPlayTimeOut) {
	        	mMosaicFilter.setVisibility(View.GONE);
	        	mTextComment.setVisibility(View.VISIBLE);
		    	mLinearLayoutDescription.setVisibility(View.GONE);
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			Logger.v("test", "MotionEvent:ACTION_UP");
        	mMosaicFilter.setVisibility(View.VISIBLE);
        	mTextComment.setVisibility(View.GONE);
        	// After a timeout, the description stays hidden, because the finish layout has
        	// replaced it.
        	if (!mIsPlayTimeOut) {
		    	mLinearLayoutDescription.setVisibility(View.VISIBLE);
        	}
		}
		// Returning true takes the whole gesture, so the matching ACTION_UP reaches this listener.
		return true;
	}
	
	private class MycountDownTimer extends CountDownTimer{
		/**
		 * Set from view_sec when the timer is built, one above it, because each tick lowers it
		 * before use.
		 */
		int remainingTime = Integer.parseInt(view_sec)+1;
    	
		public MycountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
	    	// Runs on the main thread when time runs out; it matches onStop's end state.
	    	ctImageView.setImageResource(R.drawable.timer_0);
			Logger.v("test", "カウントダウン終了");
			mIsPlayTimeOut = true;
			mMosaicFilter.setVisibility(View.VISIBLE);
			mTextComment.setVisibility(View.GONE);
	    	mLinearLayoutDescription.setVisibility(View.GONE);
	    	mLinearLayoutFinish.setVisibility(View.VISIBLE);
    	}
		@Override
		public void onTick(long millisUntilFinished) {
			Logger.v("test", "カウントダウン:" + Long.toString(millisUntilFinished/1000-1));
    		remainingTime--;
    		Logger.v("test", "remainingTime:"+remainingTime);
	    	// The drawable is looked up by name from the current remainingTime, so a timer_N
	    	// drawable must exist for each value reached.
	    	ctImageView.setImageResource(getResources().getIdentifier("timer_"+Integer.toString(remainingTime), "drawable", mViewerActivity.getPackageName()));
    	}
	}

	public void visibleMosaic() {
		//モザイク表示
		mMosaicFilter.setVisibility(View.VISIBLE);
	}

	/**
	 * ビューイベント登録
	 */
	public void putViewEvent() {
		// The POST runs on a new thread, with the token read from preferences at that moment.
		Logger.v("test", "putViewEvent実行開始");
		new Thread(new Runnable(){
			public void run(){
				try {
					// 接続準備
					String token = Preferences.getString(mViewerActivity.getApplicationContext(), "token", "");
					ConnectServer con = new ConnectServer("viewer-api.example","/api/android/put_view_event/", mViewerActivity);

					// POSTデータ準備
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					nameValuePair.add(new BasicNameValuePair("token", token));
					nameValuePair.add(new BasicNameValuePair("file_id", file_id));
					String json_data = con.sendPostData(nameValuePair);

					// データ取得成功時
					if (json_data != null && !json_data.equals("")) {
						try {
							JSONObject objData = new JSONObject(json_data);
							// データ取得成功時
							if (objData.getString("status").equals("1")) {
								Logger.v("test", "putViewEvent:成功");
							}
							// データ取得失敗時
							else {
								// エラーコードを取得
								String code = objData.getString("code");
								Logger.v("test", "code:"+code);
								String reason = objData.getString("reason");
								Logger.v("test", "reason:"+reason);
								// トークン有効期限切れの場合
								if (code.equals("401")) {
									Logger.v("test", "putViewEvent:トークン期限切れ");
									// トークンの再生成に一回も失敗しなければ
									if (!refreshTokenFlag) {
										TokenManager vm = new TokenManager(mViewerActivity.getApplicationContext());
										String ucode = Preferences.getString(mViewerActivity.getApplicationContext(), "ucode", "");
										Logger.v("test", "ucode:"+(TextUtils.isEmpty(ucode) ? "empty" : "set"));
										vm.refresh_token(ucode);
										// The flag is set before the retry, so a second 401 in the
										// new call logs instead of refreshing again.
										refreshTokenFlag = true;
										// トークン更新後に再発行
										putViewEvent();
									} else {
										Logger.v("test", "putViewEvent:トークン再発行エラー");
									}
								} else {
									Logger.v("test", "putViewEvent:その他エラー:"+reason);
								}
							}
						} catch (JSONException e) {
							Logger.v("test", "putViewEvent:Jsonエラー:"+json_data+":"+e);
						}
					}
					else {
						Logger.v("test", "putViewEvent:ネットワーク接続エラー");
						// Activityを再起動
						imgHandler.post(new Runnable(){
							public void run(){
								mViewerActivity.Restart(open_data);
							}
						});
					}
				}
				catch (Exception e) {
					Logger.v("test", "putViewEvent:その他エラー:"+e);
				}
			}
		}).start();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here match the keys setDatas reads, so a restored fragment passes the
        // same checks.
        super.onSaveInstanceState(outState);
        outState.putString("hash", hash);
        outState.putString("open_data", open_data);
        outState.putString("thumb_data", thumb_data);
        outState.putString("extension", extension);
        outState.putString("file_id", file_id);
        outState.putString("view_sec", view_sec);
        outState.putString("view_limit", view_limit);
        outState.putString("is_original", is_original);
        outState.putString("expired_date", expired_date);
        outState.putString("url", url);
        outState.putString("created", created);
        outState.putString("html", html);
        outState.putString("comment", comment);
        outState.putString("comment_position_num", comment_position_num);
    }
    
    /**
     * A null Bundle changes nothing. A key that is absent comes back as null, which onCreateView
     * then reports as missing data.
     */
    public void setDatas(Bundle b) {
    	if (b != null) {
    		hash = b.getString("hash");
    		open_data = b.getString("open_data");
        	thumb_data = b.getString("thumb_data");
        	extension = b.getString("extension");
        	file_id = b.getString("file_id");
        	view_sec = b.getString("view_sec");
        	view_limit = b.getString("view_limit");
        	is_original = b.getString("is_original");
        	expired_date = b.getString("expired_date");
        	url = b.getString("url");
        	created = b.getString("created");
        	html = b.getString("html");
        	comment = b.getString("comment");
        	comment_position_num = b.getString("comment_position_num");
    	}
    }
    
}
