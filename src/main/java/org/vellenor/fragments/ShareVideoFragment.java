/*
 * Shows a shared video hidden behind a mosaic thumbnail that plays only while the user holds a
 * finger on it. The same screen shows the share link, expiry date, view limit and buttons that
 * pass the link to sharing targets. Its state arrives as strings through setDatas or a restored
 * Bundle, and onCreateView turns them into labels, shows a spinner and calls getDataThread. That
 * worker uses the local video and thumbnail files when both exist; otherwise it asks the server
 * for a video URL and a Base64 thumbnail, and posts the result or an error dialog back through
 * imgHandler. Once the VideoView is prepared, the mosaic is scaled to the video size and the
 * spinner goes.
 */
package org.vellenor.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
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

/**
 * Acts as the touch listener on the mosaic, the click listener on the share buttons, the copy area
 * and both nav buttons, and the long-click listener on the copy area; each handler branches on the
 * view id.
 */
public class ShareVideoFragment extends Fragment implements OnTouchListener,
		OnClickListener ,OnLongClickListener{
	public final static String TAG = ShareVideoFragment.class
			.getSimpleName();

	private View mRoot;
	private TextView share_text;
	private MainActivity mMainActivity;
	/**
	 * Bundle keys. SHARE_URL, VIEW_LIMIT, IS_ORIGINAL, EXPIED_DATE, FILE_PATH, THUMB_PATH,
	 * COMMENT, COMMENT_POSITION_NUM and INTENT_FLAG are written by onSaveInstanceState and read
	 * back by setDatas, so both sides must keep the same spelling.
	 */
	public static final String SHARE_URL = "share_url";
	public static final String THUMB_DATA = "thumb_data";
	public static final String VIEWED_CNT = "viewed_cnt";
	public static final String VIEW_LIMIT = "view_limit";
	public static final String IS_ORIGINAL = "is_original";
	public static final String EXPIED_DATE = "expired_date";
	public static final String FILE_PATH = "filePath";
	public static final String THUMB_PATH = "thumbPath";
	public static final String EXTENSION = "extension";
	public static final String VIEW_SEC = "view_sec";
	public static final String CREATED = "created";
	public static final String FILE_ID = "file_id";
	public static final String HASH = "hash";
	public static final String EXPIED_SEC = "expired_sec";
	public static final String INTENT_FLAG = "intent_flag";
	public static final String COMMENT = "comment";
	public static final String COMMENT_POSITION_NUM = "comment_position_num";
	/**
	 * Display values are kept as the strings received; onCreateView parses view_limit and
	 * is_original as integers and expired_date as a date, so one malformed value only skips its
	 * own label.
	 */
	private String share_url = "";
	private String thumb_data = "";
	private String view_limit = "";
	private String is_original = "";
	private String expired_date = "";
	private String filePath = "";
	private String thumbPath = "";
	/**
	 * Set only by setDatas and read through getIntentFlag; nothing here changes it otherwise.
	 */
	private Boolean intentflag = false;
	private LinearLayout mBbuttonShare1;
	private LinearLayout mBbuttonShare2;
	private LinearLayout mBbuttonShare3;
	private LinearLayout mBbuttonShare4;
	private LinearLayout mBbuttonShare5;
	private LinearLayout mBbuttonShare6;
	private TextView mTextComment;
	private LinearLayout mLinearLayoutComment;
	private String comment = "";
	/**
	 * "0" places the comment at the top, "1" in the center, and any other value at the bottom.
	 */
	private String comment_position_num = "";
	private LinearLayout mLayoutShare;
	private FrameLayout mFrameLayoutHeader;
	/**
	 * Expiry text handed to every share target; it stays empty when the date is missing,
	 * unparseable or outside the accepted range.
	 */
	private String mShareExpiredDate = "";
	private ImageView image_expired_date;
	private TextView text_expired_date;
	private ImageView image_view_limit;
	private TextView text_view_limit;
	private ImageView image_live;
	//ビデオ再生用変数 S-----
	private String uriVideo = null;
	private String uriMosaic = null;
	private Handler imgHandler = null;
	/**
	 * Written by the worker thread and read by onPrepared on the UI thread; setVideoURI is posted
	 * only after this is non-null, so onPrepared finds a decoded bitmap.
	 */
	private Bitmap mosaicPic = null;
	private VideoView videoView = null;
	private ImageView mMosaicFilter = null;
	/**
	 * While true, a press does not lift the mosaic; onCompletion raises it and lowers it again
	 * before returning.
	 */
	private boolean mIsPlayTimeOut = false;
	/**
	 * Guards videoView.start() so repeated presses during one run do not restart playback;
	 * onCompletion clears it.
	 */
	private boolean mIsPlayed = false;
	//ビデオ再生用変数 E-----
	private ProgressDialog progressDialog;
	/**
	 * Allows one token refresh per fragment instance: the first 401 sets it, and a later 401 shows
	 * the server's reason instead of retrying. It is never cleared here.
	 */
	private boolean refreshTokenFlag = false;

	public static ShareVideoFragment newInstance(){
		return new ShareVideoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment restores its strings here, before onCreateView reads them.
		if(savedInstanceState!=null){
			setDatas(savedInstanceState);
		}
		// The host must be MainActivity, or this cast throws.
		mMainActivity = (MainActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_share_video,container,false);
		Logger.v("test",share_url+":"+filePath+":"+thumbPath);

		mLinearLayoutComment = (LinearLayout)mRoot.findViewById(R.id.linearLayoutComment);
		mTextComment = (TextView)mRoot.findViewById(R.id.textComment);
		// The comment layer appears only when both text and position are non-empty; otherwise it
		// keeps the visibility the layout gives it.
		if(!TextUtils.isEmpty(comment)&&!TextUtils.isEmpty(comment_position_num)){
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


		image_expired_date = (ImageView)mRoot.findViewById(R.id.image_expired_date);
		text_expired_date = (TextView)mRoot.findViewById(R.id.text_expired_date);
		try{
			// Expiry arrives as "yyyy-MM-dd HH:mm:ss" in the default time zone. A parse failure,
			// including a null string, is caught below and leaves the icon and label as the layout
			// has them, with an empty share date.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long long_expired_date = simpleDateFormat.parse(expired_date).getTime();
			// Only a positive millisecond value no larger than 2147483647000 is shown; anything
			// else hides the expiry icon and text.
			if(long_expired_date > 0 && long_expired_date <= 2147483647000L){
				//期限表示日付
				text_expired_date.setText(DateFormat.format("MM/dd", long_expired_date).toString());
				//シェアで使用する期限日付
				mShareExpiredDate = DateFormat.format(getResources().getString(R.string.label_date_format_share), long_expired_date).toString();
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
			// A limit of "0" hides the counter; otherwise the number is grouped per locale, so
			// "1500" shows as "1,500" in an English locale. Non-numeric text throws and is only
			// logged.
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
			// The live badge stays unless is_original parses to 0.
			if(Integer.parseInt(is_original) == 0){
				image_live.setVisibility(View.GONE);
			}
		}catch(Exception e){
			Logger.v("test", "エラー:"+e);
		}

		share_text = (TextView)mRoot.findViewById(R.id.share_text);
		share_text.setText(share_url);
		LinearLayout share_url_copy = (LinearLayout)mRoot.findViewById(R.id.share_url_copy);
		share_url_copy.setOnClickListener(this);
		share_url_copy.setOnLongClickListener(this);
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
		Button btnTopNavCheck = (Button)mRoot.findViewById(R.id.btn_top_nav_check);
		btnTopNavCheck.setOnClickListener(this);

		//プログレス表示
		progressDialog = new ProgressDialog(mMainActivity);
		// The spinner stays up until onPrepared, onError, an error posted by the worker or
		// onDestroyView dismisses it; because it is not cancelable, the back key cannot close it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.label_text_dialog_loading));
		progressDialog.show();

		//ビデオ再生準備 S-----
		mMosaicFilter = (ImageView)mRoot.findViewById(R.id.mosaic_filter);
		// Presses on the mosaic drive playback through onTouch.
		mMosaicFilter.setOnTouchListener(this);

		// Reset because onCreateView can run again on the same instance, which keeps its fields
		// but gets a new view.
		mIsPlayTimeOut = false;
		mIsPlayed = false;

		videoView = (VideoView)mRoot.findViewById(R.id.videoView);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    // 用意ができたら呼ばれる
		    @Override
		    public void onPrepared(MediaPlayer mp) {
		        Logger.v("test","動画読込完了");
		        // Scaling without filtering keeps the thumbnail blocky and gives the overlay the
		        // video's own pixel width and height.
		        mosaicPic = Bitmap.createScaledBitmap(mosaicPic, mp.getVideoWidth(), mp.getVideoHeight(), false);
		        mMosaicFilter.setImageBitmap(mosaicPic);
		        if(progressDialog.isShowing()){
		        	progressDialog.dismiss();
		        }
		    }
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer mp) {
		        Logger.v("test","動画再生終了");
		        // Puts the mosaic back, hides the comment and rewinds, then clears both flags so
		        // the next press plays from the start.
		        mIsPlayTimeOut = true;
		        mMosaicFilter.setVisibility(View.VISIBLE);
		        mTextComment.setVisibility(View.GONE);
		        videoView.seekTo(0);
		        mIsPlayTimeOut = false;
		        mIsPlayed = false;
		    }
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		    @Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		        Logger.v("test","動画再生失敗:"+what+":"+extra);
		        // onPrepared never comes for this video, so the spinner ends here.
		        if(progressDialog.isShowing()){
		        	progressDialog.dismiss();
		        }
		        // Returning false leaves the error to VideoView's own handling as well.
		        return false;
		    }
		});
		//ビデオ再生準備 E-----

		uriVideo = filePath;
		uriMosaic = thumbPath;
		// The handler is created on the UI thread, so everything the worker thread posts to it
		// runs where views and dialogs may be touched; what it posts after this fragment has left
		// its activity is dropped.
		imgHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if (isAdded()) super.dispatchMessage(msg);
			}
		};
		// Started only after the listeners and imgHandler exist, because the worker posts to the
		// handler and its results reach the listeners.
		getDataThread();

		return mRoot;
	}

	/**
	 * Runs the whole load off the UI thread and reports only through imgHandler. Each path ends by
	 * posting one runnable: setVideoURI on success, a token refresh with a rerun, or a dismissed
	 * spinner with an error dialog.
	 */
	public void getDataThread(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					File fileVideo  = new File(uriVideo);
					File fileMosaic  = new File(uriMosaic);

					// Local playback needs both the video and its thumbnail; if either is missing,
					// the server copy is used.
					if(fileVideo.exists()&&fileMosaic.exists()){
						Logger.v("test","ファイルあり");

						//------------------
						//先頭に「file://」を追加する
						uriVideo = "file://"+filePath;
						Logger.v(TAG,uriVideo);
						//------------------

						//モザイク画像
						mosaicPic = BitmapFactory.decodeFile(fileMosaic.getPath());
					}else{
						Logger.v("test","ファイルなし");

						//short_codeを取得
						String url_array[] = share_url.split("/");
						String file_key = url_array[url_array.length-1];
						Logger.v("test", "file_key:"+file_key);

						// An empty token is still sent; the server's answer decides what follows.
						String token = Preferences.getString(mMainActivity.getApplicationContext(), "token", "");
						ConnectServer con = new ConnectServer("share-host.example", "/api/android/get_file/", mMainActivity);
						List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
						nameValuePair.add(new BasicNameValuePair("token", token));
						nameValuePair.add(new BasicNameValuePair("hash", file_key));
						nameValuePair.add(new BasicNameValuePair("view", "share"));
						String json_data = con.sendPostData(nameValuePair);
						// A null or empty reply is treated as a network failure.
						if(json_data==null||json_data.equals("")){
							Logger.v("test","getDataThread:ネットワーク接続エラー");
							imgHandler.post(new Runnable() {
								@Override
								public void run() {
				                     if(progressDialog.isShowing()){
				                          progressDialog.dismiss();
				                    }
									mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
								}
							});
							return;
						}else{
							try{
								JSONObject json_object = new JSONObject(json_data);
								String status = json_object.getString("status");
								// Any status other than "1" is a failure that must carry code and
								// reason; if either key is missing, the JSONException branch below
								// reports it.
								if(!status.equals("1")){
									String code = json_object.getString("code");
									Logger.v("test", "code:"+code);
									final String reason = json_object.getString("reason");
									Logger.v("test", "reason:"+reason);
									// 401 means the token expired. The retry runs on the UI
									// thread: it refreshes the token, sets refreshTokenFlag and
									// starts a new worker, which reads the token from Preferences
									// again.
									if (code.equals("401")){
										Logger.v("test","getDataThread:トークン期限切れ");
										imgHandler.post(new Runnable() {
											@Override
											public void run() {
												if(!refreshTokenFlag){
													TokenManager vm = new TokenManager(mMainActivity.getApplicationContext());
													String ucode = Preferences.getString(mMainActivity.getApplicationContext(), "ucode", "");
													Logger.v("test","ucode取得");
													vm.refresh_token(ucode);
													refreshTokenFlag = true;
													getDataThread();
												}else{
													Logger.v("test","getDataThread:トークン再発行エラー");
													if(progressDialog.isShowing()){
												          progressDialog.dismiss();
												    }
													mMainActivity.dialogError(reason, false, false);
												}
											}
										});
									}else{
										Logger.v("test","getDataThread:その他エラー:"+reason);
										imgHandler.post(new Runnable() {
											@Override
											public void run() {
												if(progressDialog.isShowing()){
											          progressDialog.dismiss();
											    }
												mMainActivity.dialogError(reason, false, false);
											}
										});
									}
									// Failure paths return here so the code below never posts
									// setVideoURI.
									return;
								}else{
									// On success the server gives a playable URL and the thumbnail
									// as Base64 in thumb_data.
									uriVideo = json_object.getString("url");
									Logger.v("test","uriVideo:"+uriVideo);
									thumb_data = json_object.getString("thumb_data");
									Logger.v("test","thumb_data:"+thumb_data);
									Logger.v("test","getDataThread:成功");

									byte [] encodeByte = Base64.decode(thumb_data, Base64.DEFAULT);
									// decodeByteArray returns null for bytes that are no image,
									// and the check below turns that into an error.
									mosaicPic = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
								}
							}catch (JSONException e) {
								Logger.v("test","getDataThread:Jsonエラー:"+json_data+":"+e);
								imgHandler.post(new Runnable() {
									@Override
									public void run() {
										if(progressDialog.isShowing()){
									          progressDialog.dismiss();
									    }
										mMainActivity.dialogError(getResources().getString(R.string.label_text_error_failed), false, false);
									}
								});
								return;
							}
						}
					}
					// onPrepared scales the mosaic: a thumbnail that is no picture ends in the error below.
					if (mosaicPic == null) {
						throw new IOException("mosaic does not decode");
					}
					// setVideoURI must run on the UI thread; preparation then continues
					// asynchronously until onPrepared.
					imgHandler.post(new Runnable() {
						@Override
						public void run() {
							Logger.v("test", "動画準備開始:" + uriVideo);
							videoView.setVideoURI(Uri.parse(uriVideo));
						}
					});
				}catch(Exception e){
					// Any other failure, such as a null path, malformed Base64 or a mosaic that
					// does not decode, shows the unexpected-error dialog.
					Logger.v("test","getDataThread:その他エラー:"+e);
					imgHandler.post(new Runnable() {
						@Override
						public void run() {
							if(progressDialog.isShowing()){
						          progressDialog.dismiss();
						    }
							mMainActivity.dialogError(getResources().getString(R.string.label_text_error_unexpected), false, false);
						}
					});
				}
			}
        });
		thread.start();
	}


	@Override
	public void onClick(View v) {
		// Each share branch first logs an analytics event, then hands share_url, view_limit and
		// mShareExpiredDate to the chosen target.
		int vId = v.getId();
		// The device language picks the targets of the third, fourth and fifth buttons: Japanese,
		// Russian and Korean each get their own target on button three, and Japanese also gets its
		// own targets on buttons four and five.
		String language = Locale.getDefault().getLanguage();
		if (vId == R.id.buttonShare1) {
			mMainActivity.sendAnalyticsEvent("シェア画面(動画)","twitter","",null);
			IntentExec.Twitter(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
		}else if(vId == R.id.buttonShare2){
			mMainActivity.sendAnalyticsEvent("シェア画面(動画)","facebook","",null);
			IntentExec.Facebook(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
		}else if(vId == R.id.buttonShare3){
			if(language.equals(Locale.JAPANESE.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","Line","",null);
				IntentExec.Line(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
			}else if(language.toLowerCase().equals("ru")){
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","VK","",null);
				IntentExec.Vk(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
			}else if(language.equals(Locale.KOREAN.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","Naver","",null);
				// The blog-post targets check connectivity first and show the network error
				// instead of posting.
				if(!Utils.isOnline(mMainActivity)){
					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
				}else{
					new Naver(mMainActivity).blogPost(Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate);
				}
			}else{
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","Google+","",null);
				IntentExec.GooglePlus(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
			}
		}else if(vId == R.id.buttonShare4){
			if(language.equals(Locale.JAPANESE.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","アメブロ","",null);
				if(!Utils.isOnline(mMainActivity)){
					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
				}else{
					new Ameba(mMainActivity).blogPost(Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate);
				}
			}else{
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","WordPress","",null);
				IntentExec.WordPress(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
			}
		}else if(vId == R.id.buttonShare5){
			if(language.equals(Locale.JAPANESE.toString())){
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","Livedoor","",null);
				IntentExec.Livedoor(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
			}else{
				mMainActivity.sendAnalyticsEvent("シェア画面(動画)","Blogger","",null);
				IntentExec.Blogger(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate, new Handler());
			}
		}else if(vId == R.id.buttonShare6){
			mMainActivity.sendAnalyticsEvent("シェア画面(動画)","共有(その他)","",null);
			// The generic share sends plain text built from the same fields, and the user picks
			// the receiving app.
			String body = org.vellenor.blogpost.utils.Utils.makeBody(mMainActivity,Consts.SHARE_MOVIE,share_url,view_limit,mShareExpiredDate);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(intent);
		}
		else if(vId == R.id.share_url_copy){
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)","URLコピー(クリック)","",null);
			// Uses the older android.text.ClipboardManager, which holds plain text only.
			ClipboardManager cm = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(share_url);
			Toast.makeText(mMainActivity, getResources().getString(R.string.label_copied), Toast.LENGTH_LONG).show();
		}
		else if(vId == R.id.btn_top_nav_check){
			//カメラ画面に戻る
			mMainActivity.sendAnalyticsEvent("シェア画面(動画)","カメラ画面へ","",null);
			// An existing camera fragment found by its tag is reused; popping the whole back stack
			// before the replace leaves it as the only screen state.
			Fragment fragment = mMainActivity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
			if(fragment==null){
				fragment = CameraFragment.newInstance();
			}
			FragmentManager mFm = mMainActivity.getSupportFragmentManager();
			mFm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction ft = mFm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.MainFrame, fragment,CameraFragment.TAG);
			ft.commit();
		}
		else if(vId == R.id.btn_share_upload_history){
			//アップロード履歴一覧画面へ
			mMainActivity.sendAnalyticsEvent("シェア画面(静止画)","アップロード画面へ","",null);
			mMainActivity.changeToUploadHistoryFragment(false);
		}
	}

	@Override
	public boolean onLongClick(View v) {
	    boolean result = false;

	    // Returning true consumes the long press, so the click handler does not copy a second
	    // time.
	    if(v.getId() == R.id.share_url_copy) {
	    	mMainActivity.sendAnalyticsEvent("シェア画面(静止画)","URLコピー(ロングクリック)","",null);
	        result = true;
	        ClipboardManager cm = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(share_url);
			Toast.makeText(mMainActivity, getResources().getString(R.string.label_copied), Toast.LENGTH_LONG).show();
	    }
	    return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press-and-hold viewing: pressing starts playback once and lifts the mosaic, and lifting
		// the finger covers the video again and brings back the share controls. Release does not
		// pause the video; it keeps running behind the mosaic until onCompletion.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.v("test","MotionEvent:ACTION_DOWN");
			if(!mIsPlayed){
				videoView.start();
				mIsPlayed = true;
			}
			if(!mIsPlayTimeOut){
				mMosaicFilter.setVisibility(View.GONE);
				mTextComment.setVisibility(View.VISIBLE);
			}
			mLayoutShare.setVisibility(View.GONE);
			mFrameLayoutHeader.setVisibility(View.GONE);
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			Logger.v("test","MotionEvent:ACTION_UP");
			mMosaicFilter.setVisibility(View.VISIBLE);
			mTextComment.setVisibility(View.GONE);
			mLayoutShare.setVisibility(View.VISIBLE);
			mFrameLayoutHeader.setVisibility(View.VISIBLE);
		}
		// Consuming every event is what lets ACTION_UP reach this listener after ACTION_DOWN.
		return true;
	}

	public boolean getIntentFlag(){
		return intentflag;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A load still running when the view goes leaves no spinner on the old window.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * The display fields and intentflag are saved; thumb_data is not, so the mosaic is loaded
	 * again from thumbPath or the server after a restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SHARE_URL, share_url);
		outState.putString(VIEW_LIMIT, view_limit);
		outState.putString(IS_ORIGINAL, is_original);
		outState.putString(EXPIED_DATE, expired_date);
		outState.putString(FILE_PATH, filePath);
		outState.putString(THUMB_PATH, thumbPath);
		outState.putString(COMMENT, comment);
		outState.putString(COMMENT_POSITION_NUM, comment_position_num);
		outState.putBoolean(INTENT_FLAG, intentflag);
	}

	/**
	 * Overwrites the fields using the same keys as onSaveInstanceState and must run before
	 * onCreateView to take effect. A missing string key yields null: the label parsing and the
	 * worker catch that as an error, and TextUtils.isEmpty treats a null comment as empty.
	 */
	public void setDatas(Bundle b){
		if (b != null) {
			share_url = b.getString(SHARE_URL);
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
