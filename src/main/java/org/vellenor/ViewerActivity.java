/*
 * Opens a shared file link in a viewer whose window blocks screenshots. onCreate reduces the
 * intent path to an alphanumeric hash, makes sure a token exists for the stored ucode, registers
 * for push messages and then calls viewPreparation. viewPreparation shows a spinner, and
 * getFileThread posts the token and hash on a background thread. A status of "1" hands the JSON
 * fields in a Bundle to a video fragment for mp4 or an image fragment for anything else; other
 * statuses lead to the finish fragment with the server's html, and network failures lead to
 * Restart, whose OK runs viewPreparation again with the same hash. The extension field set by the
 * fetch is also read by HomeButtonReceiver, which is registered only between onResume and onPause
 * and covers the shown fragment with a mosaic.
 */
package org.vellenor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.fragments.ViewerFinishFragment;
import org.vellenor.fragments.ViewerImageFragment;
import org.vellenor.fragments.ViewerVideoFragment;
import org.vellenor.gcm.CommonUtilities;
import org.vellenor.managers.TokenManager;
import org.vellenor.utils.ConnectServer;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;
import org.vellenor.utils.Utils;

/**
 * Activity that fetches one file's metadata by hash, shows it in an image or video fragment inside
 * R.id.MainFrame, and switches to a finish fragment or a retry dialog when the fetch fails.
 */
public class ViewerActivity extends FragmentActivity {

	/***************************************************************
	 * 基本
	 **************************************************************/
	// Log
	public static final String TAG 									= ViewerActivity.class.getSimpleName();



	/***************************************************************
	 * Members
	 **************************************************************/
	// View
	private View mMainFrame;
	
	// Fragment
	private FragmentManager mFm;
	
	// ExceptionHelper
	private ExceptionHelper mExceptionHelper;

	// GoogleAnalytics

	private EasyTracker et;
	/**
	 * Stays null if EasyTracker hands back no tracker; sendAnalyticsEvent checks for that before
	 * sending.
	 */
	private Tracker mGaTracker;

	// Intent data

	private String open_data 										= "";
	
	// Thread
	private Thread mThread;

	// Boolean
	private boolean refreshTokenFlag 								= false;

	// Context
	private Context mApplicationContext;
	
	// Int
	private int mBootCount;

	// Home key

	private HomeButtonReceiver mHomeButtonReceiver;
	/**
	 * Holds the single system action the home-key receiver listens for; it is built once in
	 * onCreate and reused on every registration in onResume.
	 */
	private IntentFilter filter;

	
	// String
	private String ucode 											= "";
	/**
	 * Written by checkTokenThread or getTokenThread while holding lock; getFileThread does not
	 * read it and takes the token from preferences instead.
	 */
	private String token 											= "";
	/**
	 * Empty until a fetch succeeds, so the home-key receiver does nothing before content is shown;
	 * "mp4" selects the video fragment and any other value selects the image fragment.
	 */
	private String extension 										= "";

	// Object
	
	private Object lock = new Object();
	
	// TokenManager
	private TokenManager vm;
	
	/***************************************************************
	 * Dialog
	 **************************************************************/
	// ProgressDialog
	private ProgressDialog waitDialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it is in place before any view is
		// inflated.
		setTheme(R.style.AppTheme);
		
		super.onCreate(savedInstanceState);
		Logger.v(TAG, "onCreate");
		Window window = getWindow();
		// FLAG_SECURE makes the system refuse screenshots and hide the window content in the
		// recent-apps preview; it is only applied on ICE_CREAM_SANDWICH and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			Logger.v("test", "スクリーンショット無効:sdk" + Build.VERSION.SDK_INT);
			window.addFlags(LayoutParams.FLAG_SECURE);
		}		
		setContentView(R.layout.activity_viewer);

		mApplicationContext = getApplicationContext();

		// Fragment
		mFm = getSupportFragmentManager();

		// Extract Views
		mMainFrame = findViewById(R.id.MainFrame);

		// ExceptionHelper
		mExceptionHelper = new ExceptionHelper(this);
		mExceptionHelper.bind();

	
		//GoogleAnalytics関連

		et = EasyTracker.getInstance();
		// The context is set on EasyTracker before getTracker is called, so the tracker is fetched
		// after the library has its context.
		et.setContext(this);
		mGaTracker = EasyTracker.getTracker();

		// Home key
		mHomeButtonReceiver = new HomeButtonReceiver();
		filter = new IntentFilter();
		// ACTION_CLOSE_SYSTEM_DIALOGS is the system broadcast sent when the user presses Home,
		// among other cases; it is used here to trigger the mosaic.
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

		// TokenManager
		vm = new TokenManager(getApplicationContext());



		// データ取得: read before the offline branch, so that its retry asks for the same file.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			// The path of the VIEW intent's data URI is the file key; intents with any other
			// action leave open_data empty.
			open_data = getIntent().getData().getPath();
			// Every character outside 0-9, a-z and A-Z is stripped, so a path such as "/ab-12/"
			// becomes "ab12".
			open_data = open_data.replaceAll("[^0-9a-zA-Z]", "");
		}

		// When offline, the Restart dialog is shown and onCreate returns at once, so storage
		// setup, token checks, push registration and the boot count are all skipped on this
		// launch.
		if(!Utils.isOnline(this)){

			Logger.v("test", "ネットワーク接続無効");

			Restart(open_data);

			return;
	    }



		if(!Utils.isExternalStorageMount(this)){

			// A missing external storage shows a dialog that cannot be cancelled and finishes the
			// activity; ucode stays empty here, so the block guarded by the ucode check below is
			// skipped too.
			dialogError(getResources().getString(R.string.label_text_error_storage_write),false,true);

		}else{

		    File tmpFile = new File(getExternalFilesDir(null) + "/camtmp/");
		    // mkdirs also creates any missing parent folders; both folders are under the
		    // app-specific external files directory.
		    if(!tmpFile.exists()) tmpFile.mkdirs();
		    
		    File thumbnailFile = new File(getExternalFilesDir(null) + "/tmp/");
		    if(!thumbnailFile.exists()) thumbnailFile.mkdirs();

			ucode = Preferences.getString(getApplicationContext(), "ucode", "");

			if (!ucode.isEmpty()){

				// With a stored ucode, the existing token is checked. checkTokenThread blocks
				// until its worker thread ends, so token is set before the log line below.
				checkTokenThread();

			}else{

				getTokenThread();

				// ucode is read again after the token request; if preferences still hold none, a
				// dialog that cannot be cancelled finishes the activity.
				ucode = Preferences.getString(getApplicationContext(), "ucode", "");

				if (ucode.isEmpty()){

					dialogError(getResources().getString(R.string.label_text_error_ucode),false,true);

				}
				
			}

		} 
		

		// The token is masked as "***" in the log and never printed.
		Logger.v("test", "MainActivity/ucode:" + this.ucode + "/token:" + (TextUtils.isEmpty(this.token) ? "" : "***"));


		if(!ucode.isEmpty()){

			// An empty registration id means this device has no push registration yet, so one is
			// started in the background; otherwise the existing id is sent to the app's server.
			final String regid = CommonUtilities.getRegistrationId(this);
			String msg = "Already Registerd " + regid;
			Logger.v(TAG,msg);

			// GCMサーバーに既に登録してるか

			if (regid.isEmpty()) {

				// GCMサーバーへ登録
				CommonUtilities.registerInBackground(ViewerActivity.this);

			} else {

				// サーバー側に登録
				new AsyncTask<Void, Void, Void>() {
		    		@Override
		    		protected Void doInBackground(Void... params) {

		    			String tmp_string = CommonUtilities.sendRegister(ViewerActivity.this,regid,"");
		    			
		    			if (tmp_string != null && !tmp_string.equals("")){

							JSONObject rootObject;
									
							try {

								rootObject = new JSONObject(tmp_string);
										
								String status = rootObject.getString("status");

								// Any status other than "1" carries a code and a reason; a missing
								// key throws JSONException, which is caught and only printed.
								if(!status.equals("1")){

									String code = rootObject.getString("code");
									Logger.v("test", "code:" + code);

									String reason = rootObject.getString("reason");
									Logger.v("test", "reason:" + reason);

									// On 401 the token is refreshed for the ucode in preferences
									// and the registration is sent once more; there is no further
									// retry after that.
									if(code.equals("401")){
								
										Logger.v("test", "putViewEvent:トークン期限切れ");

										TokenManager vm = new TokenManager(getApplicationContext());

										String ucode = Preferences.getString(getApplicationContext(), "ucode", "");

										Logger.v("test", "ucode:" + ucode);

										vm.refresh_token(ucode);

		    							tmp_string = CommonUtilities.sendRegister(ViewerActivity.this,regid,"");
		    			
		    			
		    							if (tmp_string != null && !tmp_string.equals("")){

											status = new JSONObject(tmp_string).getString("status");
									
										}
									
									}
					
								}
										
							} catch (JSONException e) {

								e.printStackTrace();

							}

										
						}
		    			return null;
		    		}
		    	}.execute();

			}
			
			// The count of viewer launches that got this far is kept in preferences; on the first
			// launch the default 0 becomes 1 and is saved.
			mBootCount = Preferences.getInt(this, "pref-key-boot-count-viewer", 0);
			mBootCount += 1;
			Preferences.saveInt(this, mBootCount, "pref-key-boot-count-viewer");

			Logger.v(TAG, "open_data:" + open_data);

			// An empty open_data (for example a launch without a VIEW intent) shows the no-data
			// error, which finishes the activity.
			if(!TextUtils.isEmpty(open_data)){
				viewPreparation(open_data);
			}else{
				dialogError(getResources().getString(R.string.label_text_error_nodata),false,true);
			}
	
		}
	
	}

	@Override
	protected void onStart(){
		super.onStart();
		// activityStart here and activityStop in onStop must stay paired, so that EasyTracker sees
		// each visible session.
		et.activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.v(TAG, "onResume");
		// Registered on every resume and unregistered in onPause; removing either call breaks the
		// pairing, and unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		registerReceiver(mHomeButtonReceiver, filter);

	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.v(TAG, "onPause");
		unregisterReceiver(mHomeButtonReceiver);
		// The loading spinner is closed whenever the activity is paused, so it is not left on
		// screen while the activity is in the background.
		closeWaitingProgressDialog();

	}

	@Override
	protected void onStop() {
		super.onStop();
		et.activityStop(this);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.v(TAG, "onDestroy");
		mExceptionHelper.dialogDismiss();
	}

	/**
	 * Runs check_token for the current ucode on a new thread and waits for it with join, so the
	 * calling thread is blocked until token is set; an interruption shows an error dialog that
	 * finishes the activity.
	 */
	public void checkTokenThread(){

		Logger.v("test", "checkTokenThread実行開始");

		Thread checkTokenRun = new Thread(new Runnable(){

				@Override

				public void run(){

					synchronized(lock){

						// Holding lock means this thread and the getTokenThread worker never write
						// token at the same time.
						token = vm.check_token(ucode);

						Logger.v("test", "checkTokenThread:check_token:" + (TextUtils.isEmpty(token) ? "" : "***"));

					}

				}

		});
			
		checkTokenRun.start();

		try {

			checkTokenRun.join();
	
		}catch(InterruptedException e){

			Logger.v(TAG, "checkTokenThread失敗:" + e);

			dialogError(getResources().getString(R.string.label_text_error_unexpected),false,true);

		}

	}

	
	/**
	 * Works like checkTokenThread but asks for a new token without passing a ucode, again blocking
	 * the caller until the worker ends.
	 */
	public void getTokenThread(){

		Logger.v("test", "getTokenThread実行開始");

		Thread getTokenRun = new Thread(new Runnable(){

				@Override

				public void run(){

					synchronized(lock){

						token = vm.get_token();

						Logger.v("test", "getTokenThread:get_token:" + (TextUtils.isEmpty(token) ? "" : "***"));

					}

				}

		});
			
		getTokenRun.start();

		try {

			getTokenRun.join();
	
		}catch(InterruptedException e){

			Logger.v(TAG, "getTokenThread失敗:" + e);

			dialogError(getResources().getString(R.string.label_text_error_unexpected),false,true);

		}

	}

	/**
	 * Every load and every retry from Restart comes through here, so a new spinner is built each
	 * time; back cancels it and finishes the activity, while touches outside it are ignored.
	 */
	private void viewPreparation(final String open_data){
		// ProgressDialog
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getResources().getString(R.string.label_text_dialog_loading));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.v("test","読込みキャンセル");
				finish();
			}
		});
		// The spinner is not shown while the activity is finishing, because showing a dialog for a
		// closing activity can fail.
		if(!isFinishing()) waitDialog.show();


		// The spinner stays up until the finish fragment, a network failure or onPause closes it;
		// on success none of these paths runs.
		getFileThread();
	}



	// ファイル取得

    public void getFileThread(){


		Logger.v("test", "getFileThread実行開始");


		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try{
				
					// The token is read from preferences at the moment each request is made, so a
					// retry after refresh_token sends whatever token has been saved by then.
					String token = Preferences.getString(mApplicationContext, "token", "");

					ConnectServer con = new ConnectServer("server.example","/api/android/get_file/",mApplicationContext);
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			        nameValuePair.add(new BasicNameValuePair("token",token));
					nameValuePair.add(new BasicNameValuePair("hash",open_data));
					nameValuePair.add(new BasicNameValuePair("view","viewer"));

					// A null or empty reply is treated as a network failure and leads to the
					// Restart dialog rather than to the JSON parsing below.
					String json_data = con.sendPostData(nameValuePair);


					if (json_data != null && !json_data.equals("")){

						try {

							JSONObject rootObject = new JSONObject(json_data);
							
							String status = rootObject.getString("status");
			
							// Only status "1" means success; each getString below throws
							// JSONException if its key is missing, and that sends the reply to the
							// JSON error branch.
							if(status.equals("1")){

								String hash = rootObject.getString("hash");

								Logger.v("test", "hash:" + hash);

								String thumb_data = rootObject.getString("thumb_data");

								Logger.v("test", "thumb_data:" + thumb_data);

								extension = rootObject.getString("extension");

								Logger.v("test", "extension:" + extension);

								String file_id = rootObject.getString("file_id");

								Logger.v("test", "file_id:" + file_id);

								String view_sec = rootObject.getString("view_sec");

								Logger.v("test", "view_sec:" + view_sec);

								String view_limit = rootObject.getString("view_limit");

								Logger.v("test", "view_limit:" + view_limit);

								String is_original = rootObject.getString("is_original");

								Logger.v("test", "is_original:" + is_original);
						
								String expired_date = rootObject.getString("expired_date");

								Logger.v("test", "expired_date:" + expired_date);

								String url = rootObject.getString("url");

								Logger.v("test", "url:" + url);

								String created = rootObject.getString("created");

								Logger.v("test", "created:" + created);

								String html = rootObject.getString("html");

								Logger.v("test", "html:" + html);

								String comment = rootObject.getString("comment");

								Logger.v("test", "comment:" + comment);

								String comment_position_num = rootObject.getString("comment_position_num");

								Logger.v("test", "comment_position_num:" + comment_position_num);

								//expired_dateを表示用の日時文字列に変換する

								if(!TextUtils.isEmpty(expired_date)){

									Time time_expired_date = new Time();
									time_expired_date.switchTimezone(Time.TIMEZONE_UTC);
									time_expired_date.parse3339(expired_date);
									long long_expired_date = time_expired_date.normalize(false);

									expired_date = DateFormat.format("yyyy-MM-dd kk:mm:ss",long_expired_date).toString();

									Logger.v("test", "expired_date:" + expired_date);

								}


								// Only an exact "mp4" extension picks the video fragment; any
								// other value, including upper-case "MP4", picks the image
								// fragment, which also receives open_data.
								if(extension.equals("mp4")){

									sendAnalyticsEvent("ビューワ―","動画へ","",null);

									// Viewerfragment
									ViewerVideoFragment fragment = ViewerVideoFragment.newInstance();

									Bundle bundle = new Bundle();
									bundle.putString("hash", hash);
									bundle.putString("thumb_data", thumb_data);
									bundle.putString("extension", extension);
									bundle.putString("file_id", file_id);
									bundle.putString("view_sec", view_sec);
									bundle.putString("view_limit", view_limit);
									bundle.putString("is_original", is_original);
									bundle.putString("expired_date", expired_date);			
									bundle.putString("url", url);
									bundle.putString("created", created);
									bundle.putString("html", html);
									bundle.putString("comment", comment);
									bundle.putString("comment_position_num", comment_position_num);

									fragment.setDatas(bundle);

									// Set fragment as Touch listener
									mMainFrame.setOnTouchListener(fragment);

									// Popping with null and POP_BACK_STACK_INCLUSIVE clears every
									// back-stack entry before the replace, so back does not return
									// to earlier content.
									mFm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									FragmentTransaction ft = mFm.beginTransaction();
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
									ft.replace(R.id.MainFrame,fragment,ViewerVideoFragment.TAG);
									ft.commit();

								}else{

									sendAnalyticsEvent("ビューワ―","静止画へ","",null);

									// Viewerfragment
									ViewerImageFragment fragment = ViewerImageFragment.newInstance();

									Bundle bundle = new Bundle();
									bundle.putString("hash", hash);
									bundle.putString("open_data", open_data);
									bundle.putString("thumb_data", thumb_data);
									bundle.putString("extension", extension);
									bundle.putString("file_id", file_id);
									bundle.putString("view_sec", view_sec);
									bundle.putString("view_limit", view_limit);
									bundle.putString("is_original", is_original);
									bundle.putString("expired_date", expired_date);			
									bundle.putString("url", url);
									bundle.putString("created", created);
									bundle.putString("html", html);
									bundle.putString("comment", comment);
									bundle.putString("comment_position_num", comment_position_num);
	
									fragment.setDatas(bundle);

									// Set fragment as Touch listener
									mMainFrame.setOnTouchListener(fragment);

									// As in the video branch, the back stack is emptied so that
									// only the new image fragment stays in MainFrame.
									mFm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									FragmentTransaction ft = mFm.beginTransaction();
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
									ft.replace(R.id.MainFrame,fragment,ViewerImageFragment.TAG);
									ft.commit();

								}

							}else{

								String code = rootObject.getString("code");
								Logger.v("test", "code:" + code);

								String reason = rootObject.getString("reason");
								Logger.v("test", "reason:" + reason);

								String html = rootObject.getString("html");
								Logger.v("test", "html:" + html);								

								// A 401 means the token has expired; any other code leads directly
								// to the finish screen with the server's html.
								if(code.equals("401")){
						
									Logger.v("test", "getFileThread:トークン期限切れ");

									// refreshTokenFlag allows one refresh for each activity
									// instance: the first 401 refreshes the token, sets the flag
									// and fetches again on a new thread, and a second 401 goes to
									// the finish screen.
									if(refreshTokenFlag ==  false){

										TokenManager vm = new TokenManager(getApplicationContext());

										String ucode = Preferences.getString(getApplicationContext(), "ucode", "");

										Logger.v("test", "ucode:" + ucode);

										vm.refresh_token(ucode);

										refreshTokenFlag = true;

										getFileThread();


									}else{

										Logger.v("test", "getFileThread:トークン再発行エラー");  
										changeToViewerFinishFragment(html);
									}
 
								}else{ 

									Logger.v("test", "getFileThread:その他エラー2:" + reason);  
									changeToViewerFinishFragment(html);
								}

							}
										
						} catch (JSONException e) {


							Logger.v("test", "getFileThread:Jsonエラー:" + json_data + ":" + e);  
							// A reply that is not valid JSON, or that lacks a key, shows an error
							// dialog on the UI thread whose OK finishes the activity.
							runOnUiThread(new Runnable() {
								public void run() {
									dialogError(getResources().getString(R.string.label_text_error_failed),false,true);
								}
							});

						}

					}else{
															
						Logger.v("test", "getFileThread:ネットワーク接続エラー");  
						// Dialogs must be created on the UI thread, so the spinner is closed and
						// the retry dialog is shown through runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								closeWaitingProgressDialog();
								Restart(open_data);
							}
						});

					}

				} catch (Exception e) {

					// Any other exception in the fetch, including one thrown by ConnectServer,
					// takes the same close-spinner-and-retry path as an empty reply.
					Logger.v("test", "getFileThread:その他エラー3:" + e);

					runOnUiThread(new Runnable() {
						public void run() {
							closeWaitingProgressDialog();
							Restart(open_data);
						}
					});

				}

			}

		});
		thread.start();

	}

   /**
    * When dialogCancel is false, back cannot dismiss the dialog; when activityFinish is true, OK
    * finishes the activity, and otherwise OK only closes the dialog.
    */
   public void dialogError(String errorMessage,boolean dialogCancel, final boolean activityFinish){
		
		//AlertDialogを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorMessage);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

				if(activityFinish == true){

					finish();

				}else{

					dialog.dismiss();

				}

            }
        });

        //AlertDialog生成
        final AlertDialog alertDialog = builder.create();
		if(dialogCancel == false) alertDialog.setCancelable(false);
		alertDialog.show();

    }


	
	/**
	 * Shows the generic failure message; OK starts a fresh load through viewPreparation with the
	 * same key, and back cancels the dialog and finishes the activity.
	 */
	public void Restart(final String open_data){

		String errorMessage = getResources().getString(R.string.label_text_error_failed);

		//AlertDialogを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorMessage);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

				viewPreparation(open_data);

            }
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});

        //AlertDialog生成
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false); //ダイアログ以外をタッチ不可に
		alertDialog.show();

    }

	//ProgressDialogを閉じる

	public void closeWaitingProgressDialog(){

		// The field is set to null after dismiss, so further calls do nothing until
		// viewPreparation creates a new spinner.
		if (waitDialog != null && waitDialog.isShowing()) {

			waitDialog.dismiss();

			waitDialog = null;

		}

	}


// Finish画面へ遷移する
	
    public void changeToViewerFinishFragment(final String html){		

       	// Nothing is done once the activity is finishing, which avoids a fragment transaction on
       	// an activity that is closing.
       	if(!isFinishing()){

			sendAnalyticsEvent("ビューワ―","Finish画面へ遷移","",null);

			// ViewerFinishFragment
			ViewerFinishFragment viewerFinishfragment = (ViewerFinishFragment) mFm.findFragmentByTag(ViewerFinishFragment.TAG);
			// A finish fragment already in the manager under its tag is reused and given new data
			// rather than added a second time.
			if (viewerFinishfragment == null) viewerFinishfragment = ViewerFinishFragment.newInstance();

			Bundle bundle = new Bundle();
			bundle.putString("html", html);

			viewerFinishfragment.setDatas(bundle);

			// ViewerFinishFragment;
			FragmentTransaction ft = mFm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.MainFrame, viewerFinishfragment, ViewerFinishFragment.TAG);
			// commitAllowingStateLoss does not throw if this runs after the activity has saved its
			// state; the transaction can then be lost if the state is restored later.
			ft.commitAllowingStateLoss();

			closeWaitingProgressDialog();

		}

    }



	/***************************************************************
	 * GoogleAnalyticsHandler
	 **************************************************************/
	
	/**
	 * Sends a GoogleAnalytics Event.
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	public void sendAnalyticsEvent(String category, String action, String label, Long value) {
		// Events are dropped without an error when no tracker was obtained in onCreate.
		if (mGaTracker != null) {
			mGaTracker.sendEvent(category, action, label, value);
		}



	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.v(TAG,"onNewIntent");
		mExceptionHelper.dialogDismiss();
		// The current instance is finished and the new intent is started again, so a link opened
		// while the viewer is up gets a fresh load and a fresh retry flag.
		finish();
		startActivity(intent);
	}

	/**
	 * Put a mosaic over the fragment that matches extension when the system sends
	 * ACTION_CLOSE_SYSTEM_DIALOGS; it does nothing if that fragment cannot be found by its tag.
	 */
	private class HomeButtonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An empty extension means no file has loaded yet, so there is no content fragment to
			// cover.
			if (!extension.isEmpty()) {
				if (extension.equals("mp4")) {
					ViewerVideoFragment viewerVideoFragment = (ViewerVideoFragment) mFm.findFragmentByTag(ViewerVideoFragment.TAG);
					if (viewerVideoFragment != null) viewerVideoFragment.visibleMosaic();
				} else {
					ViewerImageFragment viewerImageFragment = (ViewerImageFragment) mFm.findFragmentByTag(ViewerImageFragment.TAG);
					if (viewerImageFragment != null) viewerImageFragment.visibleMosaic();
				}
			}
			Logger.v("test","ホームキーか電源キーが押されました");
		}
	}

}
