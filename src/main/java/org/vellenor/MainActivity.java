/*
 * Main screen host that swaps camera, upload, history, setting and share fragments inside
 * R.id.MainFrame through a single FragmentManager. onCreate sets up crash-report binding,
 * analytics and a one-time settings migration, then gets or checks a token on a worker thread it
 * joins. Once a ucode exists in preferences, it sends the push registration, updates the boot
 * counter and FAQ timer, and chooses the first screen: an image shared in by another app, a view
 * named in the intent, or the camera. Back-key handling walks the current fragments and finishes
 * the activity when the screen came from an implicit intent or a notification. FAQ and review
 * prompts are gated by canShowFaq, which reads preference values that both onCreate and the
 * dialogs write.
 */
package org.vellenor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.beldetix.exception.ExceptionBinder;

import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.fragments.CameraFragment;
import org.vellenor.fragments.GalleryDialog;
import org.vellenor.fragments.SettingFragment;
import org.vellenor.fragments.ShareImageFragment;
import org.vellenor.fragments.ShareVideoFragment;
import org.vellenor.fragments.UploadFragment;
import org.vellenor.fragments.UploadHistoryFragment;
import org.vellenor.gcm.CommonUtilities;
import org.vellenor.managers.TmpFileManager;
import org.vellenor.managers.TokenManager;
import org.vellenor.managers.UploadHistoryListManager.UploadHistoryListItem;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;
import org.vellenor.utils.Utils;

public class MainActivity extends ActionBarActivity {
	public static final String TAG = MainActivity.class.getSimpleName();
	private FragmentManager	mFm;
	private ProgressDialog	mWatingProgressDialog;
	/**
	 * Upload-history cache held by the activity and filled or read through the set/add/get methods
	 * near the end of the class.
	 */
	private List<UploadHistoryListItem> mUploadHistoryListItem	= new ArrayList<UploadHistoryListItem>();
	private int mUploadHistoryListReadCount	= 0;
	/**
	 * Stays -1 until setUploadHistoryTotal stores a real total.
	 */
	private int mUploadHistoryListTotal	= -1;
	private EasyTracker et;
	private Tracker	mGaTracker;
	private ExceptionHelper mExceptionHelper;
	/**
	 * True only during the 2-second window after the first back press on the visible camera
	 * screen. onResume and onPause also clear it.
	 */
	private boolean isFinishFlag;		//終了フラグ
	private int mBootCount;				//起動回数
	/**
	 * Written by worker threads in checkTokenThread and getTokenThread while holding lock.
	 */
	private TokenManager	vm;
	private String ucode		=	"";
	private String token		=	"";
	private Object lock			=	new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is already in force when setContentView
		// inflates the layout.
		setTheme( R.style.AppTheme );
		super.onCreate(savedInstanceState);
		Logger.v(TAG, "onCreate");

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			actionBar.hide();
		}

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		mExceptionHelper = new ExceptionHelper(this);
		// The stored count grows by one on each launch where a bug report is pending, checked
		// before bind(). Any count above 0 makes canShowFaq return false from then on.
		int bugCount = Preferences.getInt(getApplicationContext(), "pref-key-bug-count", 0);
		if (ExceptionBinder.hasBugReport(this)) {
			bugCount ++;
			Preferences.saveInt(getApplicationContext(), bugCount, "pref-key-bug-count");
		}
		mExceptionHelper.bind();

		//Analytics
		et = EasyTracker.getInstance();
		et.setContext(this);
		// This may be null. sendAnalyticsEvent checks for that before sending.
		mGaTracker = EasyTracker.getTracker();

		vm = new TokenManager(getApplicationContext());

		//旧バージョンの設定値を移行
		checkUpdateVersionCode4();



		// The error dialog finishes the activity only when OK is pressed, so onCreate keeps
		// running. Because ucode stays "", the block that sends data to the server is skipped.
		if(!Utils.isExternalStorageMount(this)){
			//ストレージのwrite権限がない場合
			dialogError(getResources().getString(R.string.label_text_error_storage_write), false, true) ;
		}else{
			//写真撮影時の一時fileディレクトリ作成
			File tmpFile	= new File( getExternalFilesDir(null) + "/camtmp/" );
			// Both directories sit under the app's external files dir and are created with any
			// missing parents.
			if ( !tmpFile.exists() ) {
				tmpFile.mkdirs();
			}

			//写真ダウンロード
			File thumbnailFile	= new File(getExternalFilesDir(null)+"/tmp/");
			if( !thumbnailFile.exists() ){
				thumbnailFile.mkdirs();
			}


			//ucodeから端末の判断をする
			ucode = Preferences.getString(getApplicationContext(), "ucode", "");

			// A stored ucode means a token was obtained before, so only a validity check is
			// needed. checkTokenThread blocks until it is done.
			if(!ucode.isEmpty()){
				//ucodeがすでにある場合はこのルートへ進む
				//preferencesに保存されているトークンが有効かチェック
				checkTokenThread();
			}else{
				//まだ、ucodeがない場合はこのルートに進むようにする(一度もトークンがとれてない状態)
				if(!Utils.isOnline(this)){
					//ネットワーク未接続
					Logger.v("test", "ネットワーク接続無効");
					// With no ucode and no network, no token can be fetched, so OK ends the
					// activity.
					dialogError(getResources().getString(R.string.label_text_error_network), false, true) ;
				}else{
					//ucodeなし->のトークン要求したい
					getTokenThread();

					// This is read again after getTokenThread has joined. If the preference is
					// still empty, the dialog ends the activity on OK.
					ucode = Preferences.getString(getApplicationContext(), "ucode", "");
					if(ucode.isEmpty()){
						dialogError(getResources().getString(R.string.label_text_error_ucode), false, true) ;
					}
				}
			}
		}
		Logger.v("test", "MainActivity/ucode:"+ucode+"/token:"+token);

		//ucodeがカラではない(まだ、初期状態ではない)のでサーバーへの送信処理にいく
		if(!ucode.isEmpty()){

			//新規のプッシュ通知用にgcm登録処理------------------------------------
			final String regid = CommonUtilities.getRegistrationId(this);
			Logger.v(TAG, "Already Registerd " + regid);

			// An empty id starts a fresh registration in the background. Otherwise the existing id
			// is sent to the server off the main thread.
			if (regid.isEmpty()) {
				CommonUtilities.registerInBackground(this);
			}else {
				//サーバーへの送信-----------
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {

						try {

							String json_data = CommonUtilities.sendRegister(MainActivity.this, regid,"");

							// A status other than "1" counts as failure. Only code "401" leads to
							// a token refresh and one more sendRegister call.
							if(json_data != null && !json_data.equals("")){

								JSONObject o = new JSONObject(json_data);

								if(!o.getString("status").equals("1")){
									String code = o.getString("code");
									Logger.v("test", "code:"+code);
									String reason = o.getString("reason");
									Logger.v("test", "reason:"+reason);

									if(code.equals("401")){
										Logger.v("test","putViewEvent:トークン期限切れ");
										// A fresh TokenManager and the ucode read from preferences
										// are used here, not the activity's fields.
										TokenManager vm = new TokenManager(getApplicationContext());
										String ucode  = Preferences.getString(getApplicationContext(), "ucode", "");
										Logger.v("test","ucode:"+ucode);
										vm.refresh_token(ucode);

										String json_data2 = CommonUtilities.sendRegister(MainActivity.this, regid,"");

										if(json_data2 != null && !json_data2.equals("")){

											JSONObject o2 = new JSONObject(json_data2);
											if(!o2.getString("status").equals("1")){

											}
										}
									}
								}
							}

						}catch(JSONException e){
							// This also catches a reply that has no "status", "code" or "reason"
							// key, because getString throws when a key is missing. The task then
							// ends quietly.
							e.printStackTrace();
						}

						return null;
					}
				}.execute();
			}
//-----------------------------------------------------------------------------------

			mBootCount = Preferences.getInt(getApplicationContext(), "pref-key-boot-count-main", 0);

			// The first-start dialog appears only when the stored count is 0. The count is raised
			// and saved right after, so later launches skip it.
			if(mBootCount==0){
				//初期起動ダイアログを表示
				Utils.openFirstStartDialog(this, 0);
			}

			mBootCount++;
			Preferences.saveInt(getApplicationContext(), mBootCount, "pref-key-boot-count-main");

			long nextTime = Preferences.getLong(getApplicationContext(), "pref-key-next-show-faq", 0);
			// 0 means the time was never set. It becomes now plus 3*24*60*60*1000 = 259,200,000
			// ms, three days ahead. A stored -1 is left alone so the FAQ stays off.
			if(nextTime == 0){
				nextTime = System.currentTimeMillis() + (3*24*60*60*1000L);
				Preferences.saveLong(getApplicationContext(), nextTime, "pref-key-next-show-faq");
			}

			//アンドロイド標準のOSガレリーを起動した場合（暗黙的インテントでの起動）
			String intentFile = null;
			Cursor cursor = null;
			try{
				// On a normal launch, getExtras() or the EXTRA_STREAM lookup returns null, so
				// toString() throws. The catch block then treats it as an in-app start with
				// intentFile null.
				Uri intentUri = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
				cursor = getContentResolver().query(intentUri, null, null, null, null);
				cursor.moveToFirst();
				// The MediaStore DATA column gives a file path that the bounds check below and
				// UploadFragment use.
				intentFile = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				Logger.v(TAG,"暗黙的Intent:"+intentFile);

				if(!Utils.isExternalStorageMount(this)){
					//ストレージのread権限がない場合
					intentFile = null;
					Toast.makeText(this, getResources().getString(R.string.label_text_error_storage_read), Toast.LENGTH_LONG).show();
				}else{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the image size is decoded. outWidth stays below 1 when the file can't
					// be read as an image, and the share is then dropped.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(intentFile, options);

					if(options.outWidth<1){
						intentFile = null;
						Toast.makeText(this, getResources().getString(R.string.label_text_error_other), Toast.LENGTH_LONG).show();
					}
				}
			}catch(Exception e){
				//普通にアプリ内部で起動
				Logger.v(TAG,"暗黙的Intent:"+e);
				// A lookup that failed after the query leaves its cursor to be closed here.
				if(cursor != null) cursor.close();
			}
			// The fragment methods and onBackPressed below all use mFm, which is assigned here.
			mFm = getSupportFragmentManager();

			// Priority order: a valid shared image opens the upload screen; a "view" extra of
			// "UploadHistoryFragment" opens history, and any other non-empty view opens the
			// camera; otherwise a first launch adds the camera.
			if(intentFile != null){
				changeToUploadFragment(intentFile, true, true);
			}else if(getIntent().hasExtra("view") && !getIntent().getStringExtra("view").isEmpty() ){
				if(getIntent().getStringExtra("view").equals("UploadHistoryFragment")){
					changeToUploadHistoryFragment(true);
				}else{
					changeToCameraFragment();
				}
			}else if (savedInstanceState == null) {
				FragmentTransaction ft = mFm.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// The camera is added with its tag and without a back-stack entry. It is the root
				// screen, and back presses find it by tag.
				ft.add(R.id.MainFrame, CameraFragment.newInstance(), CameraFragment.TAG);
				ft.commit();
			}

		}

		// This cleanup runs on every path through onCreate, including the error ones.
		new TmpFileManager(this).tmpfileDelete();
	}
	@Override
		public void onBackPressed() {
		// The first back press on the visible camera screen only arms isFinishFlag. A second press
		// within 2000 ms either shows the FAQ dialog and stops, or falls through to
		// super.onBackPressed, which leaves the app.
		if(isFinishFlag){
			//二度押し状態
			CameraFragment camerafragment = (CameraFragment) mFm.findFragmentByTag(CameraFragment.TAG);
			if (camerafragment != null && camerafragment.isVisible()) {

				if(canShowFaq()){
					sendAnalyticsEvent("バックボタン押下2回目", "FAQダイアログ表示", "", null);
					openFaqDialog();
					return;
				}
				sendAnalyticsEvent("バックボタン押下2回目", "終了", "", null);
			}
		}else{
			//通常の戻るボタン押下状態
			CameraFragment camerafragment = (CameraFragment) mFm.findFragmentByTag(CameraFragment.TAG);
			// Example: press at t=0 shows the toast and sets the flag. At t=2000 ms the posted
			// Runnable clears it, so a press at t=2500 starts over.
			if (camerafragment != null && camerafragment.isVisible()) {
				//カメラフラグメントの場合,2回押されるとアプリ終了

				//Toast の表示
				Toast.makeText(this, R.string.label_toast_back_pressed_again, Toast.LENGTH_SHORT).show();

				//2回目のbackkeyを認識
				isFinishFlag = true;

				//タイマーの開始
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						//2回目のbackkeyが無いとフラグをクリア
						isFinishFlag = false;
					}
				}, 2000);
				return;
			}
		}

		//Upload中
		final UploadFragment uploadfragment = (UploadFragment) mFm.findFragmentByTag(UploadFragment.TAG);
		// On the upload screen, a press that only ends drawing mode is used up. Drawn data asks
		// for confirmation. With neither, the upload is cancelled and the press goes on.
		if (uploadfragment != null) {
			if(uploadfragment.finishDrawMode()){
				return;
			}

			if(uploadfragment.checkDrawData()){
				//描画データありの場合のみ、確認ダイアログを表示する

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.label_message_upload_back_key);

				dialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendAnalyticsEvent("データ消えるダイアログ", "レビューボタン押下", "", null);

						// MainActivity.super is needed because plain super inside the listener
						// would refer to the anonymous class.
						uploadfragment.uplodeCancel();
						//暗黙的インテントで起動された場合はユーザーに選択させずに終了
						if(uploadfragment.getIntentFlag()){
							Logger.v(TAG, "UploadFragment:暗黙的インテントでの起動なので終了");
							finish();
						}
						MainActivity.super.onBackPressed();
					}
				});
				dialog.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendAnalyticsEvent("データ消えるダイアログ", "いいえボタン押下", "", null);

					}
				});
				AlertDialog d = dialog.create();
				// Touching outside the dialog does not close it; only the two buttons do.
				d.setCanceledOnTouchOutside(false);
				d.show();
				return;
			}
			uploadfragment.uplodeCancel();
			//暗黙的インテントでの起動はバックボタンで終了させる
			sendAnalyticsEvent("バックボタン押下", "ファイルアップロード中", "", null);

			// Uploads started from another app's share intent close the whole activity instead of
			// returning to the camera.
			if(uploadfragment.getIntentFlag()){
				Logger.v(TAG, "UploadFragment:暗黙的インテントでの起動なので終了");
				finish();
			}
		}
		ShareImageFragment shareimagefragment = (ShareImageFragment) mFm
			.findFragmentByTag(ShareImageFragment.TAG);
		// Share screens opened for an implicit intent also finish the activity. Otherwise back
		// falls through to the normal back-stack pop.
		if (shareimagefragment != null && shareimagefragment.getIntentFlag()) {
			Logger.v(TAG, "ShareImageFragment:暗黙的インテントでの起動なので終了");
			finish();
		}
		ShareVideoFragment sharevideofragment = (ShareVideoFragment) mFm
			.findFragmentByTag(ShareVideoFragment.TAG);
		if (sharevideofragment != null && sharevideofragment.getIntentFlag()) {
			Logger.v(TAG, "ShareVideoFragment:暗黙的インテントでの起動なので終了");
			finish();
		}
		//通知からの起動の場合は終了する。
		UploadHistoryFragment uploadhistoryfragment = (UploadHistoryFragment)mFm.findFragmentByTag(UploadHistoryFragment.TAG);
		// A history screen opened from a notification, and visible now, closes the activity.
		if(uploadhistoryfragment != null && uploadhistoryfragment.isVisible() && uploadhistoryfragment.getNotificationFlag()){
			Logger.v(TAG,"UploadHistoryFragment:通知からの起動なので終了");
			finish();
		}
		// This pops the top back-stack entry, or finishes the activity when the stack is empty.
		super.onBackPressed();


	}
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics
		et.activityStart(this);
	}
	@Override
	public void onResume(){
		super.onResume();
		isFinishFlag = false;
		Logger.v(TAG, "onResume:MainActivity");
	}
	@Override
	public void onPause(){
		super.onPause();
		isFinishFlag = false;
		Logger.v(TAG, "onPause:MainActivity");
	}
	@Override
	protected void onStop() {
		super.onStop();
		et.activityStop(this);
	}
	@Override
    public void onDestroy(){
      super.onDestroy();
      Logger.v(TAG, "onDestroy:MainActivity");
      // Any dialog left by the exception helper is dismissed so it does not outlive the activity.
      mExceptionHelper.dialogDismiss();
    }
	/**
	 * The token work runs on a new thread, but join() makes the caller wait, so token is set when
	 * this returns. If the wait is interrupted, an error dialog offers only to finish.
	 */
	public void checkTokenThread(){
		Logger.v("test","checkTokenThread実行開始");
		//トークンチェックの完了を待つためjoinする
		Thread checkTokenRun = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(lock){
					token = vm.check_token(ucode);
					Logger.v("test","checkTokenThread:check_token:"+token);
				}
			}
		});
		checkTokenRun.start();
		try {
			checkTokenRun.join();
		} catch (InterruptedException e) {
			Logger.v(TAG, "checkTokenThread失敗:" + e);
			dialogError(getResources().getString(R.string.label_text_error_unexpected), false, true);
		}
	}
	/**
	 * This works like checkTokenThread but requests a new token with no ucode. join() lets
	 * onCreate read the ucode preference right after.
	 */
	public void getTokenThread(){
		Logger.v("test","getTokenThread実行開始");
		Thread getTokenRun = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(lock){
					token = vm.get_token();
					Logger.v("test","getTokenThread:get_token:"+token);
				}
			}
		});
		getTokenRun.start();
		try {
			getTokenRun.join();
		} catch (InterruptedException e) {
			Logger.v(TAG, "getTokenThread失敗:" + e);
			dialogError(getResources().getString(R.string.label_text_error_unexpected), false, true);
		}
	}

	public void closeWaitingProgressDialog() {
		if (mWatingProgressDialog != null && mWatingProgressDialog.isShowing()) {
			mWatingProgressDialog.dismiss();
		}

		// The field is cleared even when the dialog was not showing, so a later check sees no
		// dialog.
		mWatingProgressDialog = null;
	}
	/**
	 * An existing dialog found by tag is reused, and it is shown only when not already visible, so
	 * repeated calls don't stack copies.
	 */
	public void openGalleryDialog() {
		GalleryDialog mGalleryDialog = (GalleryDialog) mFm
			.findFragmentByTag(GalleryDialog.TAG);
		if (mGalleryDialog == null) {
			mGalleryDialog = GalleryDialog.newInstance();
		}

		if (!mGalleryDialog.isVisible()) {
			mGalleryDialog.show(getSupportFragmentManager(),
				GalleryDialog.TAG);
		}
	}

	public void closeGalleryDialog(){
		GalleryDialog mGalleryDialog = (GalleryDialog) mFm.findFragmentByTag(GalleryDialog.TAG);

		if (mGalleryDialog != null && mGalleryDialog.isVisible()) {
			mGalleryDialog.dismiss();
		}
	}
	/**
	 * The flag goes in a Bundle through setDatas. The transaction is put on the back stack, so
	 * back returns to the screen before it.
	 */
	public void changeToUploadHistoryFragment(Boolean Notification) {
		UploadHistoryFragment uploadhistoryfragment = (UploadHistoryFragment)mFm.findFragmentByTag(UploadHistoryFragment.TAG);
		if(uploadhistoryfragment == null){
			uploadhistoryfragment = UploadHistoryFragment.newInstance();
		}
		Bundle args = new Bundle();
		// 通知からの起動かどうかの判断フラグ
		args.putBoolean("notification_flag", Notification);
		uploadhistoryfragment.setDatas(args);

		FragmentTransaction ft = mFm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.MainFrame, uploadhistoryfragment, UploadHistoryFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	/**
	 * An existing upload fragment is reused with new data. intent_flag is later read back through
	 * getIntentFlag in onBackPressed to decide whether back should finish the activity.
	 */
	public void changeToUploadFragment(String filePath, Boolean Gallery, Boolean implicitIntent) {
		UploadFragment uploadfragment = (UploadFragment)mFm.findFragmentByTag(UploadFragment.TAG);
		if(uploadfragment == null){
			uploadfragment = UploadFragment.newInstance();
		}
		Bundle args = new Bundle();
		// ファイルパス
		args.putString("file_path", filePath);
		// ギャラリーフラグ
		args.putBoolean("galler_flag", Gallery);
		// 暗黙的Intentからの呼び出し
		args.putBoolean("intent_flag", implicitIntent);
		uploadfragment.setDatas(args);

		FragmentTransaction ft = mFm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.MainFrame, uploadfragment, UploadFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	public void changeToSettingFragment(){
		SettingFragment  settingfragment = (SettingFragment)mFm.findFragmentByTag(SettingFragment.TAG);
		if(settingfragment == null){
			settingfragment = SettingFragment.newInstance();
		}

		FragmentTransaction ft = mFm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.MainFrame, settingfragment, SettingFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	/**
	 * The top back-stack entry is popped first, so back from the share screen skips the screen
	 * that opened it, such as the upload screen.
	 */
	public void changeToShareVideoFragment(final Bundle args){
		ShareVideoFragment fragment = (ShareVideoFragment)mFm.findFragmentByTag(ShareVideoFragment.TAG);
		if(fragment == null){
			fragment = ShareVideoFragment.newInstance();
		}

		fragment.setDatas(args);

		mFm.popBackStack();

		FragmentTransaction ft = mFm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.MainFrame, fragment, ShareVideoFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	/**
	 * Same pop-then-replace order as the video share method, so back from the shared image skips
	 * the previous screen.
	 */
	public void changeToShareImageFragment(final Bundle args){
		ShareImageFragment fragment = (ShareImageFragment)mFm.findFragmentByTag(ShareImageFragment.TAG);
		if(fragment == null){
			fragment = ShareImageFragment.newInstance();
		}

		fragment.setDatas(args);

		mFm.popBackStack();

		FragmentTransaction ft = mFm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.MainFrame, fragment, ShareImageFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * The whole back stack is cleared, then the camera replaces the frame without a back-stack
	 * entry, so it becomes the root again.
	 */
	public void changeToCameraFragment(){
		CameraFragment fragment = (CameraFragment)mFm.findFragmentByTag(CameraFragment.TAG);
		if(fragment == null){
			fragment = CameraFragment.newInstance();
		}

		mFm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction ft = mFm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.MainFrame, fragment, CameraFragment.TAG);
		ft.commit();
	}

	/**
	 * レビュー問い合わせ
	 */
	private void openReviewDialog(){
		// Both buttons store -1 as the next FAQ time, so canShowFaq stays false afterwards. Both
		// reset the share counter and finish the activity. Yes first opens the store page in a new
		// task.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.label_title_review);
		dialog.setMessage(R.string.label_message_review);

		dialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				sendAnalyticsEvent("レビューダイアログ", "レビューボタン押下", "", null);

				Preferences.saveLong(getApplicationContext(), -1, "pref-key-next-show-faq");
				Preferences.saveInt(getApplicationContext(), 0, "pref-key-movie-ok-count");

				Uri uri = Uri.parse("market://details?id=org.vellenor");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
		dialog.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendAnalyticsEvent("レビューダイアログ", "いいえボタン押下", "", null);

				Preferences.saveLong(getApplicationContext(), -1, "pref-key-next-show-faq");
				Preferences.saveInt(getApplicationContext(), 0, "pref-key-movie-ok-count");
				finish();
			}
		});
		AlertDialog d = dialog.create();
		d.show();
	}
	/**
	 * FAQ問い合わせ
	 */
	private void openFaqDialog(){
		// Yes pushes the next prompt three days ahead, resets the share counter and opens the FAQ
		// page in a browser. "Satisfied" moves on to the review dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.label_title_need_faq);
		dialog.setMessage(R.string.label_message_need_faq);

		dialog.setPositiveButton(R.string.label_name_need_faq_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Preferences.saveLong(getApplicationContext(), (System.currentTimeMillis() + (3*24*60*60*1000L)), "pref-key-next-show-faq");
				Preferences.saveInt(getApplicationContext(), 0, "pref-key-movie-ok-count");

				sendAnalyticsEvent("FAQダイアログ", "FAQボタン押下", "", null);

				String url = "http://faq-site.example/faq.php";
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}
		});
		dialog.setNegativeButton(R.string.label_name_need_faq_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				sendAnalyticsEvent("FAQダイアログ", "満足ボタン押下", "", null);

				openReviewDialog();
			}
		});
		AlertDialog d = dialog.create();
		d.show();
	}
	//アプリ終了確認ダイアログ
	private void openFinishDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// It cannot be dismissed with the back key; only Yes (finish) or No closes it.
		dialog.setCancelable(false);
		dialog.setTitle(R.string.label_alert_dialog_app_finish);
		dialog.setMessage(R.string.label_alert_dialog_app_finish_message);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create();
		dialog.show();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on back is always consumed. It shows the FAQ prompt when canShowFaq allows
		// it, otherwise the finish confirmation. Other keys go to the default handling.
		boolean Close = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if(canShowFaq()){
				openFaqDialog();
			}else{
				sendAnalyticsEvent("MainActivity", "Backボタン長押し", "", null);
				openFinishDialog();
			}

			Close =  true;
		}else{
			Close = super.onKeyLongPress(keyCode, event);
		}

		return Close;
	}
	private boolean canShowFaq(){
		long nextTime = Preferences.getLong(getApplicationContext(), "pref-key-next-show-faq", 0);
		// -1 means never, and any other value is a time in ms. Example: a time in the past, bug
		// count 0 and share count 10 returns true; a share count of 9 returns false.
		boolean isGetNextShow = (nextTime <= System.currentTimeMillis() && nextTime != -1);

		boolean noBugReport   = Preferences.getInt(getApplicationContext(), "pref-key-bug-count", 0) <= 0;
		boolean isShareOk     = Preferences.getInt(getApplicationContext(), "pref-key-movie-ok-count", 0) >= 10;

		Logger.v(TAG, "canShowFaq : "+isGetNextShow+":"+noBugReport+":"+isShareOk);
		return noBugReport && isGetNextShow && isShareOk;
	}
	/**
	 * The dialog only informs the user and closes on OK; the activity stays open.
	 */
	public void openErrorDialog(final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_text_error);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * エラーダイアログを表示する
	 *
	 * @param errorMessage
	 * @param dialogCancel
	 * @param activityFinish
	 */
	public void dialogError(String errorMessage, boolean dialogCancel, final boolean activityFinish) {
		// With activityFinish true, OK ends the activity. With dialogCancel false, the back key
		// can't close the dialog, so OK is the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorMessage);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (activityFinish) {
					finish();
				} else {
					dialog.dismiss();
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		if (!dialogCancel) {
			alertDialog.setCancelable(false);
		}
		alertDialog.show();
	}


	public void setUploadHistoryItem(List<UploadHistoryListItem> items) {
		// The stored list is replaced, not the reference, so the list returned earlier by
		// getUploadHistoryItem shows the new items.
		mUploadHistoryListItem.clear();
		mUploadHistoryListItem.addAll(items);
	}
	public void addUploadHistoryItem(List<UploadHistoryListItem> items) {
		mUploadHistoryListItem.addAll(items);
	}
	public List<UploadHistoryListItem> getUploadHistoryItem() {
		// This returns the live list, so any change a caller makes changes the stored history.
		return mUploadHistoryListItem;
	}
	public void setUploadHistoryReadCount(int cnt) {
		mUploadHistoryListReadCount = cnt;
	}
	public int getUploadHistoryReadCount() {
		return mUploadHistoryListReadCount;
	}
	public void setUploadHistoryTotal(int total) {
		mUploadHistoryListTotal = total;
	}
	public int getUploadHistoryTotal() {
		return mUploadHistoryListTotal;
	}
	public void sendAnalyticsEvent(String category,String action, String label, Long value){

		if(mGaTracker != null){
			mGaTracker.sendEvent(category, action, label, value);
		}
	}
	/**
	 * One-time migration: a stored 0 for either setting becomes -1, while a missing key reads as
	 * -1 and is left alone. The flag is then set to 1, so later launches skip this.
	 */
	public void checkUpdateVersionCode4() {
		int checkUpdateVersionCode4 = Preferences.getInt(getApplicationContext(), "checkUpdateVersionCode4", 0);
		if(checkUpdateVersionCode4 == 0) {
			int default_view_sec = Preferences.getInt(getApplicationContext(), "pref-key-view-sec-setting", -1);
			if(default_view_sec == 0) {
				Preferences.saveInt(getApplicationContext(), -1, "pref-key-view-sec-setting");
			}
			int default_expired_sec = Preferences.getInt(getApplicationContext(), "pref-key-expired-sec-setting", -1);
			if(default_expired_sec == 0) {
				Preferences.saveInt(getApplicationContext(), -1, "pref-key-expired-sec-setting");
			}
			Preferences.saveInt(getApplicationContext(), 1, "checkUpdateVersionCode4");
		}
	}
	@Override
	public void onNewIntent(Intent intent){
		Logger.v(TAG, "onNewIntent");
		// The activity finishes and restarts with the new intent, so onCreate runs its intent
		// handling again instead of this instance updating in place.
		mExceptionHelper.dialogDismiss();
		//アプリの再起動
		finish();
		startActivity(intent);
	}
}
