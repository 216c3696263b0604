/*
 * Shows a live camera preview, takes a still from one preview frame and saves it as a JPEG in a
 * cache folder, then passes its path to the upload screen through MainActivity. It also lists up
 * to nine recent media thumbnails, toggles the torch, switches between the front and back camera,
 * and has a recording thread that drives MediaRecorder. The camera handle and the chosen camera id
 * are static, so every instance of the fragment shares them. onCreateView finds the camera ids,
 * onResume opens the camera and adds a CameraPreview whose surface callbacks attach the camera,
 * and onPause waits for the recording thread, then releases the recorder, then the camera. Taps go
 * through one onClick, which ignores everything while a capture is in progress.
 */
package org.vellenor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.vellenor.MainActivity;
import org.vellenor.R;
import org.vellenor.managers.MediaListManager;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Utils;

public class CameraFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = CameraFragment.class.getSimpleName();
	/* メインレイアウト */
	private View mRoot;
	/*	ヘッダー	*/
	// ヘッダーメインレイアウト
	private LinearLayout mLinearLayoutHeader;
	// アップロード履歴ボタン
	private Button mBtnTopNavUpHistory;
	// フラッシュボタン
	private Button mBtnTopNavFlash;
	// インカメボタン
	private Button mBtnTopNavIncam;
	// メニューボタン
	private Button mBtnTopNavMenu;
	
	/*	カメラプレビュー	*/
	// サーフェスメイン
	private SurfaceView mSurfaceViewMain;
	// カメラプレビュー
	private FrameLayout mCamFrame;
	// SurfaceView
	private CameraPreview mPreview;
	// CameraPreview配置場所
	private FrameLayout mPreviewContainer;
	
	/*	ギャラリー	*/
	// ギャラリーボタン
	private Button mBtnOpenGallery;
	// ギャラリーダイアログ
	private GalleryDialog mGalleryDialog;
	// ギャラリーサムネイル枠
	private FrameLayout mGalleryThumb1;
	private FrameLayout mGalleryThumb2;
	private FrameLayout mGalleryThumb3;
	private FrameLayout mGalleryThumb4;
	private FrameLayout mGalleryThumb5;
	private FrameLayout mGalleryThumb6;
	private FrameLayout mGalleryThumb7;
	private FrameLayout mGalleryThumb8;
	private FrameLayout mGalleryThumb9;
	
	private ImageView mGalleryThumbImage1;
	private ImageView mGalleryThumbImage2;
	private ImageView mGalleryThumbImage3;
	private ImageView mGalleryThumbImage4;
	private ImageView mGalleryThumbImage5;
	private ImageView mGalleryThumbImage6;
	private ImageView mGalleryThumbImage7;
	private ImageView mGalleryThumbImage8;
	private ImageView mGalleryThumbImage9;
	private ImageView mGalleryThumbImage1Movie;
	private ImageView mGalleryThumbImage2Movie;
	private ImageView mGalleryThumbImage3Movie;
	private ImageView mGalleryThumbImage4Movie;
	private ImageView mGalleryThumbImage5Movie;
	private ImageView mGalleryThumbImage6Movie;
	private ImageView mGalleryThumbImage7Movie;
	private ImageView mGalleryThumbImage8Movie;
	private ImageView mGalleryThumbImage9Movie;
	
	/*	REC	*/
	private Button mBtnRec;
	
	/* カメラ関係 */
	public enum LayoutMode {
		FitToParent, NoBlank
	}
	public static LayoutMode mLayoutMode = LayoutMode.NoBlank;
	// フロントカメラID
	private int mFrontCameraId = -1;
	// バックカメラID
	private int mBackCameraId = -1;
	// カメラカウント
	private int mCameraCnt = 0;
	// 現在のカメラID
	private static int sCurrentCameraId = 0;
	// カメラインスタンス
	private static Camera sCamera;
	// ムービーリストのインスタンス
	private MediaListManager mMovieListManager;
	// リスト作成完了済みかどうか
	private static boolean mListMaked;
	// MainActivity
	private MainActivity mMainActivity;
	// Activity横幅
	private int mDisplayWidth;
	// Activity縦幅
	private int mDisplayHeight;
	// 撮影した動画ファイルパス
	private String mMovieFilePath = "";
	// 画像サイズ上限
	public static final int IMAGE_MAX_SIZE = 1280;
	// ムービーレコーダ
	private MediaRecorder mMediaRecorder;
	// 録画スレッド
	private RecordingThread mRecordingThread;
	// 動画時間上限
	private long mMaxRecordingTime;
	// 動画累計時間
	public long mElapsedAllTime;
	// ギャラリーボタン押下
	static final int REQUEST_PICK_PHOTO = 1;
	/**
	 * Recording time in milliseconds that the recording thread keeps recording before it checks
	 * isRecording. It is also the starting value of mElapsedAllTime, so with the 10000 ms cap set
	 * in onCreateView a run has 9000 ms left.
	 */
	private static final long MIN_RECORDING_TIME = 1 * 1000;
	// 動画ファイル選択
	static final int REQUEST_PICK_MOVIE = 2;
	/**
	 * Set on the UI thread and polled by RecordingThread's wait loop. It is cleared by a second
	 * tap on the rec button and by onPause, and either way the loop stops after the minimum time
	 * has passed.
	 */
	private boolean isRecording;

	// 写真添付時にキャッシュするファイルパス
	public static final String ATTACH_CACHE_DIR = "camtmp";
	// 撮影ボタン押下中どうか
	private boolean mIsShooting = false;
	
	/*	オートフォーカス関連	*/
	private boolean mDoAutofocus = false;
	/**
	 * Runs when a focus pass ends, whether it succeeded or not. It clears mDoAutofocus so the next
	 * tap on the preview can start another pass, and it puts the shoot button background back to
	 * normal.
	 */
	private Camera.AutoFocusCallback mAutoFocusListner = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			mDoAutofocus = false;
			mBtnRec.setBackgroundResource(R.drawable.button_shot);
		}
	};

	/**
	 * 画像取得((JPEG形式)
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		// Receives a single NV21 frame, because onClick registers this with
		// setOneShotPreviewCallback. The preview is stopped first so the picture stays frozen
		// while the frame is converted and written.
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// 画像取得前にプレビュー停止
			mPreview.stopPreview();
			// プレビュー画像幅高さ取得
			int ps_width = camera.getParameters().getPreviewSize().width;
			int ps_height = camera.getParameters().getPreviewSize().height;
			// 画像回転角度と表示反転指定
			float rotate = 0.0f;
			// Example: a portrait hold on the back camera gives rotate=90 with no mirror, and on
			// the front camera rotate=270 with rev=true. In landscape the back camera gets 0/false
			// and the front camera gets 0/true.
			boolean rev = false;

				// The choice compares sCurrentCameraId with the ids found in onCreateView. With
				// one camera, the id that was never found stays -1 and cannot match, so that
				// branch is skipped.
				if (isPortrait()) {
					// 縦持ち画像回転角度判断
					if (sCurrentCameraId == mBackCameraId) {
						// バックカメラ
						rotate = 90.0f;
					} else if (sCurrentCameraId == mFrontCameraId) {
						// フロントカメラ
						rotate = 270.0f;
						// 左右反転
						rev = true;
					}
				} else {
					// フロントカメラ
					if (sCurrentCameraId == mFrontCameraId) {
						// 左右反転
						rev = true;
					}
				}

				// ファイル名日時
				String date = DateFormat.format("yyyy-MM-dd_kk_mm_ss",
						System.currentTimeMillis()).toString()
						+ ".jpg";
				// キャッシュディレクトリ確定
				String camTempPath = mMainActivity.getExternalFilesDir(null)
						+ "/" + ATTACH_CACHE_DIR + "/";

				// キャッシュディレクトリ有無確認
				File mkdir = new File(camTempPath);
				// If mkdirs fails, the FileOutputStream below throws FileNotFoundException, and
				// the catch re-arms the preview and the button.
				if (!mkdir.exists()) {
					// ディレクトリ作成
					mkdir.mkdirs();
				}
				// jpgファイルストリーム
				FileOutputStream fos = null;
				// 保存用bitmap
				Bitmap bmp = null;
				
				// Order: NV21 to a bitmap at preview size, then turn and flip (which recycles the
				// first bitmap when it makes a new one), then JPEG at quality 100 into the cache
				// file, then the upload screen gets its path.
				try {
					// 保存用ファイル確定
					File file = new File(camTempPath, date);
					// jpg変換後bitmap取得
					bmp = getReSizeBitmapImageFromYUV(data, ps_width,
							ps_height);
					// 回転・反転
					bmp = reduceDrawablefromBitmap(bmp, IMAGE_MAX_SIZE,
							rotate, rev);
					// Tempファイル保存ストリーム確定
					fos = new FileOutputStream(file);
					// jpg圧縮保存
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					// アップロードフラグメントへ移動
					mMainActivity.changeToUploadFragment(file.toString(),
							false, false);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// The capture failed: the preview and the shoot button are ready for another.
					mPreview.startPreview();
					mBtnRec.setBackgroundResource(R.drawable.button_shot);
					mBtnRec.setOnClickListener(CameraFragment.this);
					mIsShooting = false;
				} finally {
					// Runs on success and on failure. By this point compress has finished, so the
					// bitmap can be freed. The isRecycled check covers a bitmap already freed by
					// reduceDrawablefromBitmap.
					if (bmp != null && !bmp.isRecycled()) {
						// bm解放
						bmp.recycle();
					}
					// Close errors are swallowed, so a capture whose compress already succeeded is
					// not reported as failed.
					if (fos != null) {
						// ファイルストリーム
						try {
							// ストリーム閉じる
							fos.close();
						} catch (IOException e2) {
						}
					}
				}
		}
	};

	/**
	 * フラグメント生成
	 * @return
	 */
	public static CameraFragment newInstance() {
		return new CameraFragment();
	}

	// 生成
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity must be MainActivity or this cast throws. Every navigation, dialog and
		// analytics call in the fragment goes through this reference.
		mMainActivity = (MainActivity) getActivity();
		/* MediaListManagerインスタンスGet */
		mMovieListManager = MediaListManager
				.getInstance(mMainActivity.getApplicationContext());
		/* リスト作成完了フラグクリア */
		mListMaked = false;

		// ディスプレイサイズ取得
		WindowManager wm = (WindowManager) mMainActivity
				.getSystemService(Context.WINDOW_SERVICE);
		// The display size comes from getWidth/getHeight before API 13 and from getSize on later
		// versions. Both give pixel sizes.
		Display disp = wm.getDefaultDisplay();
		// APIバージョン判断
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			// 横幅取得
			mDisplayWidth = disp.getWidth();
			// 縦幅
			mDisplayHeight = disp.getHeight();
		} else {
			// 新しいやり方で取得
			Point outSize = new Point();
			disp.getSize(outSize);
			// 横幅
			mDisplayWidth = outSize.x;
			// 縦幅
			mDisplayHeight = outSize.y;
		}
		Logger.v(TAG, "dispWidth : " + mDisplayWidth + " : dispHeight : "
				+ mDisplayHeight);
	}

	/**
	 * レイアウト生成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.v(TAG, "onCreateView");
		// キャンバス確定
		View root = inflater.inflate(R.layout.fragment_camera, container,
				false);
		// The first lookup of camera ids happens here, before onResume opens sCurrentCameraId.
		mRoot = root;
		/* まずカメラの数取得 */
		mCameraCnt = Camera.getNumberOfCameras();
		Logger.v(TAG, "CameraCount:" + mCameraCnt);
		// When no camera is reported, both ids stay -1 and sCurrentCameraId keeps its previous
		// static value.
		if (mCameraCnt != 0) {
			// With a single camera, id 0 is recorded as back or front from its facing value and
			// becomes the current camera.
			if (mCameraCnt == 1) {
				// カメラ1つ
				Camera.CameraInfo cInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(0, cInfo);
				if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mBackCameraId = 0;
				} else {
					mFrontCameraId = 0;
				}
				sCurrentCameraId = 0;
			} else {
				// One CameraInfo object is reused and refilled on each pass through the loop.
				Camera.CameraInfo cInfo = new Camera.CameraInfo();
				for (int i = 0; i < mCameraCnt; i++) {
					// カメラインフォ取得
					Camera.getCameraInfo(i, cInfo);
					if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						Logger.v(TAG, "back:" + i);
						// Only the first back camera and the first front camera are kept. Each new
						// view selects the first back camera again, which resets the static id
						// left over from an earlier switch. Example: facings back, front, back
						// give back=0, front=1, current=0.
						if (mBackCameraId == -1) {
							mBackCameraId = i;
							sCurrentCameraId = i;
						}
					} else if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						Logger.v(TAG, "front:" + i);
						if (mFrontCameraId == -1) {
							mFrontCameraId = i;
						}
					}
				}
			}
		}

		// A tap anywhere on the preview container reaches onClick as an autofocus request.
		mPreviewContainer = (FrameLayout) root.findViewById(R.id.linearLayoutMain);
		mPreviewContainer.setOnClickListener(this);
		
		// Total recording cap in milliseconds, compared against mElapsedAllTime plus the current
		// run.
		mMaxRecordingTime = 10000;
		mElapsedAllTime = MIN_RECORDING_TIME;
		
		/* ギャラリーボタン登録 */
		mBtnOpenGallery = (Button) root.findViewById(R.id.btn_opne_gallery);
		mBtnOpenGallery.setOnClickListener(this);
		// ギャラリーサムネイル枠
		mGalleryThumb1 = (FrameLayout) root.findViewById(R.id.gallery_thumb1);
		mGalleryThumb2 = (FrameLayout) root.findViewById(R.id.gallery_thumb2);
		mGalleryThumb3 = (FrameLayout) root.findViewById(R.id.gallery_thumb3);
		mGalleryThumb4 = (FrameLayout) root.findViewById(R.id.gallery_thumb4);
		mGalleryThumb5 = (FrameLayout) root.findViewById(R.id.gallery_thumb5);
		mGalleryThumb6 = (FrameLayout) root.findViewById(R.id.gallery_thumb6);
		mGalleryThumb7 = (FrameLayout) root.findViewById(R.id.gallery_thumb7);
		mGalleryThumb8 = (FrameLayout) root.findViewById(R.id.gallery_thumb8);
		mGalleryThumb9 = (FrameLayout) root.findViewById(R.id.gallery_thumb9);
		// ギャラリーサムネイルクリックイベント登録
		mGalleryThumb1.setOnClickListener(this);
		mGalleryThumb2.setOnClickListener(this);
		mGalleryThumb3.setOnClickListener(this);
		mGalleryThumb4.setOnClickListener(this);
		mGalleryThumb5.setOnClickListener(this);
		mGalleryThumb6.setOnClickListener(this);
		mGalleryThumb7.setOnClickListener(this);
		mGalleryThumb8.setOnClickListener(this);
		mGalleryThumb9.setOnClickListener(this);
		// ギャラリーサムネイルイメージ
		mGalleryThumbImage1 = (ImageView) root.findViewById(R.id.gallery_thumb_image1);
		mGalleryThumbImage2 = (ImageView) root.findViewById(R.id.gallery_thumb_image2);
		mGalleryThumbImage3 = (ImageView) root.findViewById(R.id.gallery_thumb_image3);
		mGalleryThumbImage4 = (ImageView) root.findViewById(R.id.gallery_thumb_image4);
		mGalleryThumbImage5 = (ImageView) root.findViewById(R.id.gallery_thumb_image5);
		mGalleryThumbImage6 = (ImageView) root.findViewById(R.id.gallery_thumb_image6);
		mGalleryThumbImage7 = (ImageView) root.findViewById(R.id.gallery_thumb_image7);
		mGalleryThumbImage8 = (ImageView) root.findViewById(R.id.gallery_thumb_image8);
		mGalleryThumbImage9 = (ImageView) root.findViewById(R.id.gallery_thumb_image9);
		// ギャラリーサムネイルイメージ(「動画」表示)
		mGalleryThumbImage1Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image1_movie);
		mGalleryThumbImage2Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image2_movie);
		mGalleryThumbImage3Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image3_movie);
		mGalleryThumbImage4Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image4_movie);
		mGalleryThumbImage5Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image5_movie);
		mGalleryThumbImage6Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image6_movie);
		mGalleryThumbImage7Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image7_movie);
		mGalleryThumbImage8Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image8_movie);
		mGalleryThumbImage9Movie = (ImageView) root.findViewById(R.id.gallery_thumb_image9_movie);

		//REC BUTTON
		mBtnRec = (Button) root.findViewById(R.id.btn_rec);

		/* ギャラリーリストを作成 */
		asyncListMake();

		// ヘッダーリストボタン
		mBtnTopNavUpHistory = (Button) root.findViewById(R.id.btn_top_nav_up_history);
		mBtnTopNavFlash = (Button) root.findViewById(R.id.btn_top_nav_flash);
		mBtnTopNavIncam = (Button) root.findViewById(R.id.btn_top_nav_incam);
		
		mBtnTopNavUpHistory.setOnClickListener(this);
		mBtnTopNavFlash.setOnClickListener(this);
		mBtnTopNavIncam.setOnClickListener(this);
		
		// With one camera there is nothing to switch to, so the switch button is removed from the
		// layout.
		if(mCameraCnt == 1){
			mBtnTopNavIncam.setVisibility(View.GONE);
		}
		
		// フラッシュ機能無しの場合はフラッシュボタン消す
		if(!hasFeatureFlash(mMainActivity)||sCurrentCameraId == mFrontCameraId) {
			// The flash button stays hidden when the device lacks the flash feature or the front
			// camera is current. The camera switch in onClick shows it again when returning to the
			// back camera.
			mBtnTopNavFlash.setVisibility(View.GONE);
		}
		
		return root;
	}

	/**
	 * 再開
	 */
	@Override
	public void onResume() {
		// This also re-arms the shoot button after returning from the upload screen. A successful
		// capture leaves its listener null and mIsShooting true.
		super.onResume();

		Logger.v(TAG, "onResume");

		// 録画ボタン
		mBtnRec.setOnClickListener(this);
		mIsShooting = false;
		mDoAutofocus = false;

		// カメラプレビュー
		if (sCamera == null) {
			// The camera is opened only when sCamera is null. onPause and the camera switch set it
			// to null, so reopening here uses the current static id.
			sCamera = getCameraInstance();
		}
		// プレビューセット
		if (sCamera != null) {
			// サーフェスビュー作成
			mPreview = new CameraPreview(mMainActivity);
			// レイアウト貼り付け
			mPreviewContainer.addView(mPreview);
		}
	}

	/**
	 * 一時停止
	 */
	@Override
	public void onPause() {
		super.onPause();

		Logger.v(TAG, "onPause");
		
		// Clearing isRecording lets the recording loop exit once the minimum time has passed. The
		// loop below then waits until the thread clears mRecordingThread, which it does on each of
		// its exit paths.
		isRecording = false;
		// releaseMediaRecorder locks sCamera, so it must run before releaseCamera sets sCamera to
		// null. The preview is removed last because the next onResume adds a fresh one.
		while(mRecordingThread != null){}  //録画スレッド終了待ち
		// MediaRecorder初期化
		releaseMediaRecorder();
		// カメラリセット
		releaseCamera();
		// プレビュー削除
		mPreviewContainer.removeView(mPreview);
	}
	
	/**
	 * 終了
	 */
	@Override
	public void onStop() {
		super.onStop();

		Logger.v(TAG, "onStop");
	}

	/**
	 * ファイルチェック
	 * @param path
	 */
	public Boolean filechk(String path) {
		// Reads only the header of the file, since inJustDecodeBounds is true, to check that it
		// decodes as an image before going to the upload screen. Returns false after showing a
		// dialog if storage is not mounted, or after a toast if the width is below 1.
		Boolean b = true;
		BitmapFactory.Options imgOps = null;
		//外部ストレージ状態確認
		if(!Utils.isExternalStorageMount(mMainActivity)) {
			//アラート
			mMainActivity.dialogError(getResources().getString(R.string.label_text_error_storage_read), false, false);
			b = false;
		}else {
			imgOps = new BitmapFactory.Options();
			imgOps.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, imgOps);
			// BitmapFactory leaves outWidth at -1 when it cannot decode the file, which makes the
			// check below fail.
			int pictureWidth = imgOps.outWidth;
			//ファイルデコードチェック
			if(pictureWidth < 1) {
				//アラート
				Toast toast = Toast.makeText(mMainActivity, getResources().getString(R.string.label_text_error_other), Toast.LENGTH_LONG);
				toast.show();
				b = false;
			}
		}
		return b;
	}
	
	/**
	 * タップイベント
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		
		// Each id maps to one action. While mIsShooting is true the whole method does nothing, so
		// no other action can start during a capture.
		int vId = v.getId();
		Logger.v(TAG, "onClick()" + vId);
		
		//撮影ボタン押下中(ギャラリー含める)はタップイベント拾わない
		if(!mIsShooting) {
			if (vId == R.id.btn_opne_gallery) {
				// ギャラリー
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "ダイアログ表示", "",
						null);
				if(!Utils.isExternalStorageMount(mMainActivity)) {
					//アラート
					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_storage_read), false, false);
				}else {
					//ギャラリー開く
					mMainActivity.openGalleryDialog();
				}

			} else if (vId == R.id.linearLayoutMain) {
				// オートフォーカス
				if (hasFeatureAutoFocus(mMainActivity)) {
					// オートフォーカス中じゃなかったら
					if (!mDoAutofocus) {
						// The flag is set before autoFocus so repeated taps are ignored until the
						// callback clears it.
						mDoAutofocus = true;
						sCamera.autoFocus(mAutoFocusListner);
					}
				}
			} else if (vId == R.id.gallery_thumb1) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				// Thumbnail slot n opens item n of the same list that asyncListMake used to fill
				// the slots.
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(0);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb2) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(1);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb3) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(2);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb4) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(3);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb5) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(4);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb6) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(5);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb7) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(6);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb8) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(7);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.gallery_thumb9) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("ギャラリー", "下部から選択", "",
						null);
				MediaListManager.MovieListItem item = mMovieListManager
						.getListMin().get(8);
				Boolean b = filechk(item.path);
				if(b) {
					mMainActivity.changeToUploadFragment(item.path, true, false);
				}
			} else if (vId == R.id.btn_top_nav_up_history) {
				/* ログ */
				mMainActivity.sendAnalyticsEvent("アップロード履歴ボタン", "押下", "",
						null);
				// アップロード履歴一覧へ遷移
				//外部ストレージ状態確認
				if(!Utils.isExternalStorageMount(mMainActivity)) {
					//アラート
					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_storage_read), false, false);
				}else {
					mMainActivity.changeToUploadHistoryFragment(false);
				}
			} else if (vId == R.id.btn_top_nav_flash) {
				// フラッシュ機能あり且つインカメ利用じゃなかったら
				if (hasFeatureFlash(mMainActivity)) {
					// The torch is toggled only on the back camera. Any flash mode other than
					// TORCH, including OFF, switches the torch on.
					if (sCurrentCameraId == mBackCameraId) {
						Camera.Parameters camParam = sCamera.getParameters();
						// 点灯中なら消灯
						if (camParam.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
							camParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							// ログ
							mMainActivity.sendAnalyticsEvent("フラッシュライトボタン", "消灯", "",
									null);
							// 消灯中なら点灯
						} else {
							camParam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							// ログ
							mMainActivity.sendAnalyticsEvent("フラッシュライトボタン", "点灯", "",
									null);
						}
						// setParameters can throw when the driver rejects the mode. The error is
						// logged and the torch state is left unchanged.
						try {
							sCamera.setParameters(camParam);
						} catch(Exception e) {
							e.printStackTrace();
							Logger.v(TAG, "Flash Error");
						}
					}
				}
			} else if (vId == R.id.btn_top_nav_incam) {
				// カメラ台数が1台より多い場合のみ
				if (mCameraCnt >= 2) {
					// カメラ切り替え
					mDoAutofocus = false;
					
					// バックカメラ選択中の場合
					if (sCurrentCameraId == mBackCameraId) {
						// The front id is taken whether or not it was found. The flash button is
						// hidden because onCreateView hides it for the front camera as well.
						sCurrentCameraId = mFrontCameraId;
						mBtnTopNavFlash.setVisibility(View.GONE);
						// ログ
						mMainActivity.sendAnalyticsEvent("カメラ切り替えボタン", "フロント選択", "", null);
						// フロントカメラ選択中の場合		
					} else {
						// Returning to the back camera shows the flash button again only if the
						// device reports the flash feature.
						sCurrentCameraId = mBackCameraId;
						if(hasFeatureFlash(mMainActivity)) {
							mBtnTopNavFlash.setVisibility(View.VISIBLE);
						}
						// ログ
						mMainActivity.sendAnalyticsEvent("カメラ切り替えボタン", "バック選択", "", null);
					}

					// カメラリセット
					if (sCamera != null) {
						// The open camera is released before the other id is opened. Android keeps
						// one client per camera, so opening it while still held would fail.
						sCamera.stopPreview();
						sCamera.release();
						sCamera = null;
					}
					// プレビューリセット
					mPreviewContainer.removeView(mPreview);
					// The old preview view is removed so that its surface goes away before the new
					// CameraPreview attaches the new camera.
					mPreview = null;
					// 新カメラプレビュー
					sCamera = getCameraInstance();

					// プレビューセット: as in onResume, only for a camera that opened
					if (sCamera != null) {
						mPreview = new CameraPreview(mMainActivity);
						// レイアウト貼り付け
						mPreviewContainer.addView(mPreview);
					}
				}
			}else if (vId == R.id.btn_rec) {
				//外部ストレージ状態確認
				if(!Utils.isExternalStorageMount(mMainActivity)) {
					//アラート
					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_storage_write), false, false);
				}else {
					// A tap while recording stops the loop through isRecording and goes straight
					// to the upload screen with mMovieFilePath. Otherwise the tap captures a still
					// from the next preview frame.
					if(isRecording) {
						isRecording = false;
						movieRecFinish();
					}else if(sCamera != null) {
						//撮影中へ
						//ボタン押下抑制
						
						mBtnRec.setOnClickListener(null);
						
						// The listener is removed and mIsShooting is set so that a second tap
						// cannot register another callback before previewCallback runs.
						sCamera.setOneShotPreviewCallback(previewCallback);
						Logger.v(TAG, "PS : " + mPreview.getHeight() + ":" + mPreview.getWidth());
						//ボタン切り替え
						mBtnRec.setBackgroundResource(R.drawable.button_shot_on);
						//抑制
						mIsShooting = true;
					}
				}
			}
		}
	}

	/**
	 * 縦横判断
	 * @return
	 */
	protected boolean isPortrait() {
		// Reads the current configuration at each call. The capture rotation, recorder orientation
		// hint and display orientation all use it.
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * YUV_NV21からBitmap取得
	 * 
	 * @param data
	 *            YUV_NV21データ
	 * @param width
	 *            画像横幅
	 * @param height
	 *            画像縦幅
	 * @return
	 */
	public Bitmap getReSizeBitmapImageFromYUV(byte[] data, int width, int height) {
		// フォーマットNV21のYuvImageインスタンス作成
		YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height,
				null);
		// バイト配列出力ストリーム作成
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// YUV画像を任意のサイズにしてJPEG圧縮
		yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
		// バイト配列へ変換
		byte[] jdata = baos.toByteArray();

		// BitmapFactoryの設定
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888. Example: a 1280x720 frame
		// decodes to about 1.8 MB instead of 3.7 MB.
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// バイト配列からBitmapを取得
		Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length,
				options);
		int bmpw = bmp.getWidth();
		int bmph = bmp.getHeight();
		Logger.v(TAG, "テストサイズ2:" + bmpw + bmph);
		return bmp;
	}

	/**
	 * 画像の回転・反転
	 * @param bitmap
	 * @param size
	 * @param rotate
	 * @param rev
	 * @return
	 */
	public static Bitmap reduceDrawablefromBitmap(Bitmap bitmap, int size,
			float rotate, boolean rev) {
		// 回転角度と反転の指定
		Matrix mt = new Matrix();
		
		if (rotate > 0.0f) {
			// 指定角度に回転させる
			mt.postRotate(rotate);
		}
		// preScale applies the flip before the rotation in the matrix. With rotate=270, the
		// vertical flip of the source ends up as a left-right mirror of the turned picture.
		// Example: a 640x480 frame turned 90 or 270 comes out 480x640.
		if (rev) {
			// 上下反転
			mt.preScale(1.0f, -1.0f);
		}
		
		// 回転・反転したBitmapを作成
		Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mt, false); // 回転・反転
		
		// リサイズなしで解放 (with no turn or flip, createBitmap hands back the input itself, which stays)
		if (newbm != bitmap) bitmap.recycle();
		
		// The input bitmap has been recycled unless it is the one returned; callers must use only
		// the returned one.
		return newbm;
	}

	/**
	 * カメラ録画準備
	 * @return
	 */
	private boolean prepareVideoRecorder() {
		// Builds the recorder in the order MediaRecorder requires: unlock the camera, setCamera,
		// audio and video sources, then format, encoders and size, then output file and preview
		// surface, then prepare. Returns true only when prepare succeeds. On failure the recorder
		// is released and the camera locked again.
		boolean ret = false;
		if (sCamera == null) Log.e(TAG, "prepareVideoRecorder mCamera is null");
		else {
			// An earlier recorder is reset and released first so that only one holds the camera.
			if (mMediaRecorder != null) {
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
	
			mMediaRecorder = new MediaRecorder();
	
			// The same portrait table as the still capture: back 90, front 270, landscape 0.
			// Unlike the still, a recording is not mirrored.
			int rotate = 0;
			if (isPortrait()) {
				if (sCurrentCameraId == mBackCameraId) {
					// バックカメラ
					rotate = 90;
				} else if (sCurrentCameraId == mFrontCameraId) {
					// フロントカメラ
					rotate = 270;
				}
			}
			try {
				mMediaRecorder.setOrientationHint(rotate);
			} catch (RuntimeException e) {
				Log.e(TAG, "prepareVideoRecorder mMediaRecorder.setOrientationHint(rotate) ERROR:"+e.toString());
			}
			
			// The camera must be unlocked before MediaRecorder can take it through setCamera. A
			// failed unlock is only logged, and the later calls then fail.
			try {
				sCamera.unlock();
			} catch (RuntimeException e) {
				Log.e(TAG, "prepareVideoRecorder mCamera.unlock() ERROR:"+e.toString());
			}
			mMediaRecorder.setCamera(sCamera);
	
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	
			// Sources must already be set here, because setProfile and setOutputFormat come after
			// them in MediaRecorder's call order.
			setRecordingParameter();
	
			// ファイル名日時
			String date = DateFormat.format("yyyy-MM-dd_kk_mm_ss",System.currentTimeMillis()).toString() + ".mp4";
			// キャッシュディレクトリ確定
			String camTempPath = mMainActivity.getExternalFilesDir(null)+ "/" + ATTACH_CACHE_DIR + "/";
	
			// キャッシュディレクトリ有無確認
			File mkdir = new File(camTempPath);
			if (!mkdir.exists()) {
				// ディレクトリ作成
				mkdir.mkdirs();
			}
	
			// 動画ファイルパス
			mMovieFilePath = camTempPath + date;
			Log.v(TAG, "mMovieFilePath:"+mMovieFilePath);
			mMediaRecorder.setOutputFile(mMovieFilePath);
			// Uses the current CameraPreview's surface, so mPreview must be attached when this
			// runs.
			mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
	
			try {
				mMediaRecorder.prepare();
				ret = true;
			} catch (IllegalStateException e) {
				Log.d(TAG, "IllegalStateException preparing MediaRecorder: "+ e.getMessage());
				releaseMediaRecorder();
			} catch (IOException e) {
				Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
				releaseMediaRecorder();
			}
		}

		return ret;
	}

	private void setRecordingParameter() {
		// Starts from the QUALITY_HIGH profile of the current camera for the frame size.
		CamcorderProfile profile = CamcorderProfile
				.get(sCurrentCameraId, CamcorderProfile.QUALITY_HIGH);

		int w = profile.videoFrameWidth;
		int h = profile.videoFrameHeight;
		Logger.v(TAG, "videoFrame:"+w+":"+h);
		String model = Build.MODEL;
		Logger.v(TAG, "MODEL:"+model);
		// For the model strings in this first list, the frame size is forced to 640x480 instead of
		// the profile size.
		if(model.equals("PC36100") || model.equals("Galaxy Nexus") || model.equals("IS11S")) {
			w=640;
			h=480;
		}
		// For the model strings in this list, the whole profile sets format and encoders. Other
		// devices get MPEG-4 with the default audio encoder and H.264 video.
		if(model.equals("SC-06D") || model.equals("SC-03E") || model.equals("SC-04E") || model.equals("SC-02E") || model.equals("SC-02F") || model.equals("SC-01F") || model.equals("SCL22") || model.equals("SCL21")) {
			mMediaRecorder.setProfile(profile);
		}else {
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		}
		// Bit rate and size are applied after the profile, so they replace its values. 2500000 is
		// 2.5 megabits per second.
		mMediaRecorder.setVideoEncodingBitRate(2500000);
		mMediaRecorder.setVideoSize(w, h);
	}     

	/**
	 * カメラ撮影状態解除
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			// The camera is locked again so that this process can use it for preview and stills
			// after the recorder lets it go.
			sCamera.lock(); // lock camera for later use
		}
	}
	
	/**
	 * カメラ解放
	 */
	private void releaseCamera() {
		// Setting sCamera to null makes onResume and the camera switch open a fresh instance.
		if (sCamera != null) {
			sCamera.stopPreview();
			sCamera.release(); // カメラを解放
			sCamera = null;
		}
	}
	
	// REC終了
	private void movieRecFinish() {
		//アップロードへ
		mMainActivity.changeToUploadFragment(mMovieFilePath, false, false);
	}
	
	/* 動画レコーダ開始用スレッド */
	public class RecordingThread extends Thread {
		// スレッド動作
		public void run(){
			// Runs one recording pass on its own thread. It stops the preview, prepares and starts
			// the recorder, waits in 10 ms steps, then stops, locks the camera and restarts the
			// preview. Each exit path sets mRecordingThread to null, which the busy wait in
			// onPause depends on.
			Logger.v(TAG, "RecordingThread START mElapsedAllTime:"+mElapsedAllTime);
			boolean error = false,alllast=false;
			// When the budget is already used up or recording was cancelled, the else branch goes
			// straight to the upload screen.
			if((mElapsedAllTime < mMaxRecordingTime)
					&& isRecording) {
				mPreview.stopPreview();
				Logger.v(TAG, "RecordingThread PREPARE START");
				if(prepareVideoRecorder()) {
					Logger.v(TAG, "RecordingThread PREPARE TRUE");
					// Camera is available and unlocked, MediaRecorder is prepared,
					// now you can start recording
					// 記録開始
					try{
						mMediaRecorder.start();
					} catch (IllegalStateException e){
						Log.e(TAG, "mMediaRecorder.start() ERROR:"+e.toString());
						error = true;
						e.printStackTrace();
					} catch (Exception e) {
						Log.e(TAG, "mMediaRecorder.start() ERROR:"+e.toString());
						error = true;
						e.printStackTrace();
					}
					if(!error) {
						long startTime = System.currentTimeMillis();
						Logger.v(TAG, "RecordingThread RECORDING START mRecordingThread:"+ mRecordingThread);
						Logger.v(TAG, "RecordingThread RECORDING START isRecording:"+ isRecording);
						// The loop runs while the thread is still registered in mRecordingThread.
						// It leaves through one of the breaks below or stops at once if the field
						// is already null.
						while(mRecordingThread != null) {
							try {
								long el = System.currentTimeMillis() - startTime;
								long elapsedtime = mElapsedAllTime + el;
								// Example with mElapsedAllTime=1000 and a cap of 10000: the first
								// 1000 ms are always recorded. After that the pass continues while
								// isRecording holds, and at el=9000 the total reaches 10000, which
								// sets alllast.
								if(el < MIN_RECORDING_TIME) {
									Thread.sleep(10);
								}else if(elapsedtime < mMaxRecordingTime) {
									if(isRecording) {
										Thread.sleep(10);
									}else {
										break;
									}
								}else {
									alllast = true;
									break;
								}
							} catch (InterruptedException e) {
								isRecording = false;
								e.printStackTrace();
								break;
							}
						}
						Logger.v(TAG, "RecordingThread RECORDING END mRecordingThread:"+ mRecordingThread);
						// The actual duration of this pass is added to the running total, so a
						// later pass has only the remaining budget.
						mElapsedAllTime = mElapsedAllTime + (System.currentTimeMillis() - startTime);
						// 記録終了
						try{
							mMediaRecorder.stop();  // 停止
							mMediaRecorder.reset();   // 初期状態へリセット
						} catch (IllegalStateException e){
							Log.e(TAG, "STOP IllegalStateException :"+e.toString());
						} catch (Exception e) {
							Log.e(TAG, "STOP Exception :"+e.toString());
						}
						// reset runs again outside the try, so the recorder returns to its idle
						// state even when stop threw.
						mMediaRecorder.reset();   // 初期状態へリセット
						// Lock camera for later use i.e taking it back from MediaRecorder
						sCamera.lock();
						//プレビュー再開
						mPreview.startPreview();
						// The field is cleared before the hand-off to the upload screen, which
						// releases the wait in onPause.
						mRecordingThread = null;
						// The move to the upload screen happens only when the cap ended the pass
						// and recording was still on. A stop by the user already went there from
						// onClick.
						if(alllast) {
							if(isRecording) {
								mMainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										//アップロードへ
										movieRecFinish();
									}
								});
							}
						}
					}else {
						// When start fails, the camera is locked back. Here the preview is not
						// restarted, unlike the prepare-failure branch.
						Log.e(TAG, "録画開始失敗");
						//失敗
						mRecordingThread = null;
						//ロック
						try{
							sCamera.lock();
						} catch (Exception e) {
							Log.e(TAG, "カメラロック失敗 ERROR:"+e.toString());
						}
						//リセット
						mMediaRecorder.reset();   // 初期状態へリセット
					}
				}else {
					// prepareVideoRecorder has already released the recorder on this path. The
					// camera is locked and the preview restarted.
					Log.v(TAG, "RecordingThread PREPARE FALSE");
					//初期化
					sCamera.lock();
					//プレビュー再開
					mPreview.startPreview();
					//終わって消す
					mRecordingThread = null;
					mRecordingThread = null;
				}
			}else {
				// When called after the budget is spent or with recording off, this goes to the
				// upload screen on the UI thread, because view changes must run there.
				Logger.v(TAG, "RecordingThread 既に終わっている");
				mRecordingThread = null;
				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//アップロードへ
						movieRecFinish();
					}
				});
			}
		}
	};
	
	/**
	 * 表示リストの作成
	 */
	private void asyncListMake() {
		// Builds the media list and loads thumbnails off the UI thread, then posts each finished
		// thumbnail to the UI thread one slot at a time.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// リスト作成
				mMovieListManager.makeListmin();
				final List<MediaListManager.MovieListItem> listmin = mMovieListManager
						.getListMin();
				// An empty list leaves all nine slots as the layout defines them.
				if (listmin.size() != 0) {
					// At most nine slots, one per thumbnail frame. Example: a list of 4 fills
					// slots 0 to 3 and leaves slots 4 to 8 untouched.
					for (int i = 0; i < 9; i++) {
						if (listmin.size() - 1 < i) {
							break;
						}
						final int num = i;
						final Bitmap bitmap;
						Bitmap bmp = null;
						final MediaListManager.MovieListItem item = listmin.get(i);
						final String type = item.mediatype;
						Bitmap thumbmp;
						// Video items get a video thumbnail from MediaStore and every other type
						// an image thumbnail, both at micro size and keyed by the item id.
						if(type.equals("video")) {
							thumbmp = MediaStore.Video.Thumbnails.getThumbnail(
									mMainActivity.getContentResolver(), 
									item.id, 
									MediaStore.Images.Thumbnails.MICRO_KIND,
									null);
						}else {
							thumbmp = MediaStore.Images.Thumbnails.getThumbnail(
									mMainActivity.getContentResolver(), 
									item.id, 
									MediaStore.Images.Thumbnails.MICRO_KIND,
									null);
						}

						int orientation = 0;
						// A missing thumbnail posts a null bitmap, which clears the ImageView
						// while the slot is still made visible.
						if(thumbmp == null) {
							bitmap = null;
						}else {
							try {
								// The orientation comes from the EXIF data of the file at
								// item.path. When reading it fails, -1 falls through the switch
								// and the thumbnail is not turned.
								ExifInterface exif = new ExifInterface(item.path);
								orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				    		} catch (IOException e) {
				    			orientation = -1;
				    			e.printStackTrace();

				    		}
							int degree = 0;
				    		// Only 90, 180 and 270 turn the thumbnail. Flipped or transposed EXIF
				    		// values fall through and leave the degree at 0.
				    		switch (orientation) {
				    		case ExifInterface.ORIENTATION_NORMAL:
				    			break;
				    		case ExifInterface.ORIENTATION_ROTATE_180:
				    			degree = 180;
				    			break;
				    		case ExifInterface.ORIENTATION_ROTATE_90:
				    			degree = 90;
				    			break;
				    		case ExifInterface.ORIENTATION_ROTATE_270:
				    			degree = 270;
				    			break;
				    		}
				    		
							// 回転
							Matrix matrix = new Matrix();
							matrix.postRotate(degree);
							bmp = Bitmap.createBitmap(thumbmp, 0, 0, thumbmp.getWidth(), thumbmp.getHeight(), matrix, true);
							// A mutable copy is posted to the UI thread so each slot gets its own
							// bitmap.
							bitmap = bmp.copy(bmp.getConfig(), true);
						}
						// num, bitmap and type are final copies for this pass, so each posted
						// Runnable fills its own slot even after the loop has moved on.
						mMainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Case n fills thumbnail frame n+1: it shows the frame, sets the
								// image, and shows the movie marker only for video items.
								switch (num) {
								case 0:
									mGalleryThumb1.setVisibility(View.VISIBLE);
									mGalleryThumbImage1.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage1Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage1Movie.setVisibility(View.GONE);
									}
									break;
								
								case 1:
									mGalleryThumb2.setVisibility(View.VISIBLE);
									mGalleryThumbImage2.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage2Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage2Movie.setVisibility(View.GONE);
									}
									break;

								case 2:
									mGalleryThumb3.setVisibility(View.VISIBLE);
									mGalleryThumbImage3.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage3Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage3Movie.setVisibility(View.GONE);
									}
									break;

								case 3:
									mGalleryThumb4.setVisibility(View.VISIBLE);
									mGalleryThumbImage4.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage4Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage4Movie.setVisibility(View.GONE);
									}
									break;

								case 4:
									mGalleryThumb5.setVisibility(View.VISIBLE);
									mGalleryThumbImage5.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage5Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage5Movie.setVisibility(View.GONE);
									}
									break;

								case 5:
									mGalleryThumb6.setVisibility(View.VISIBLE);
									mGalleryThumbImage6.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage6Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage6Movie.setVisibility(View.GONE);
									}
									break;

								case 6:
									mGalleryThumb7.setVisibility(View.VISIBLE);
									mGalleryThumbImage7.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage7Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage7Movie.setVisibility(View.GONE);
									}
									break;

								case 7:
									mGalleryThumb8.setVisibility(View.VISIBLE);
									mGalleryThumbImage8.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage8Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage8Movie.setVisibility(View.GONE);
									}
									break;

								case 8:
									mGalleryThumb9.setVisibility(View.VISIBLE);
									mGalleryThumbImage9.setImageBitmap(bitmap);
									if(type.equals("video")) {
										mGalleryThumbImage9Movie.setVisibility(View.VISIBLE);
									}else {
										mGalleryThumbImage9Movie.setVisibility(View.GONE);
									}
									break;

								default:
									break;
								}
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * カメラインスタンスを取得する
	 * @return
	 */
	public Camera getCameraInstance() {
		// Returns null when opening fails, after showing an error dialog. onResume and the camera
		// switch check for null before adding a preview.
		Camera c = null;
		try {
			// カメラオブジェクトの取得
			c = Camera.open(sCurrentCameraId);
			
			
			// The block below only logs the supported picture sizes, preview sizes, focus modes
			// and flash modes. It changes no setting.
			if(c != null){
			//対応している画像サイズと写真サイズを取得
				//画像サイズ指定（撮れるサイズいくつあるか）
				List<Camera.Size> sizes = c.getParameters().getSupportedPictureSizes();
				if(sizes != null){
					for(int i = 0 ; i < sizes.size(); i++){
						Camera.Size size = sizes.get(i);
						Logger.v(TAG, "CameraPictureSize:"+size.width+":"+size.height);
					}
				}else{
					Logger.v(TAG, "CameraPictureSize:isNull");
				}
				//プレビューサイズ（対応しているサイズいくつあるか）
				List<Camera.Size> sizes2 = c.getParameters().getSupportedPreviewSizes();
				if(sizes2 != null){
					for(int i = 0 ; i < sizes2.size(); i++){
						Camera.Size size = sizes2.get(i);
						Logger.v(TAG, "CameraPreviewSize:"+size.width+":"+size.height);
					}
				}else{
					Logger.v(TAG, "CameraPreviewSize:isNull");
				}
				//対応しているフォーカスモードを取得
				List<String> fModes = c.getParameters().getSupportedFocusModes();
				if(fModes != null){
					for(int i = 0 ; i < fModes.size(); i++){
						Logger.v(TAG, "FocusModes:"+fModes.get(i));
					}
				}else{
					Logger.v(TAG, "FocusModes:isNull");
				}
				//対応しているフラッシュモードを取得
				List<String> fFlashes = c.getParameters().getSupportedFlashModes();
				if(fFlashes != null){
					for(int i = 0 ; i < fFlashes.size(); i++){
						Logger.v(TAG, "FlashModes:"+fFlashes.get(i));
					}
				}else{
					Logger.v(TAG, "FlashModes:isNull");
				}
			}
			Logger.v(TAG, "AutoFocus:"+hasFeatureAutoFocus(mMainActivity));
		} catch (Exception e) {
			String mess = e.getLocalizedMessage(); 
			Log.e(TAG, "getCameraInstance ERROR:"+mess);
			e.printStackTrace();
			// The error text is lowercased and searched, so "high temperature" in any case selects
			// the overheating message. Any other text gets the general connection error.
			if(mess.toLowerCase().indexOf("high temperature") == -1) {
				mMainActivity.dialogError(getResources().getString(R.string.label_text_error_camera_connect), false, true);
			}else {
				//カメラオーバーヒート
				mMainActivity.dialogError(getResources().getString(R.string.label_text_error_camera_connect_high_temperature), false, true);
			}
		}
		// 取得失敗時はnull
		return c;
	}

	/**
	 * オートフォーカス対応の有無
	 * @param context
	 * @return
	 */
	/*
	 * hasSystemFeature(String feature) でカメラのフォーカスサポートの有無を判別する。
	 * 	
	 * PackageManager.FEATURE_CAMERA_AUTOFOCUS (フォーカスサポートの有無を判別)
	 * PackageManager.FEATURE_CAMERA_FLASH (フラッシュサポートの有無を判別)
	 */ 
	private boolean hasFeatureAutoFocus(Context context) {
		            
		// The autofocus feature flag describes the device, not the camera currently open.
		return context.getApplicationContext()
				              .getPackageManager()
				              .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS); 
	}

	/**
	 * フラッシュ対応の有無
	 * @param context
	 * @return
	 */
	private boolean hasFeatureFlash(Context context) {
		
		// The flash feature flag also covers the whole device. Whether the front camera has a
		// flash is decided by the camera id checks elsewhere.
		return context.getApplicationContext()
				              .getPackageManager()
				              .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	//*************************************************************
	//SurfaceView and Camera Capture
	//*************************************************************
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		// サーフェスホルダー
		private SurfaceHolder mHolder;
		/**
		 * Adding this view to mPreviewContainer creates its surface, and the callbacks below then
		 * bind sCamera to it and size the preview. sCamera must be open by then, since
		 * surfaceCreated and surfaceChanged use it without a null check.
		 */
		public CameraPreview(Context context) {
			super(context);

			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setKeepScreenOn(false);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			if (sCamera != null) {
				Camera.Parameters param = sCamera.getParameters();
				mPreviewSizeList = param.getSupportedPreviewSizes();
				mPictureSizeList = param.getSupportedPictureSizes();
			}
		}
		
		/**
		 * Binds the camera to this surface. Without setPreviewDisplay, startPreview in
		 * surfaceChanged would show nothing.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				sCamera.setPreviewDisplay(mHolder);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Error camera startPreview: " + e.getMessage());
			}
		}

		/**
		 * No cleanup happens here. The camera is released by onPause and by the camera switch.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			// empty. Take care of releasing the Camera preview in your activity.
			if(sCamera == null) {
			}
		}

		// サーフェス変更
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Logger.v(TAG, "surface : " + w + ":" + h);

			// Restarting the preview needs a stop, then orientation and size, then start, because
			// display orientation and preview size are applied while the preview is stopped.
			if (mHolder.getSurface() != null) {
				sCamera.stopPreview();

				// Portrait turns the preview by 90 degrees. Landscape uses the sensor's own
				// orientation.
				if (isPortrait()) {
					// カメラ回転
					sCamera.setDisplayOrientation(90);

				} else {
					sCamera.setDisplayOrientation(0);
				}

				// プレビューサイズセット
				setPreviewSize();
				// プレビュー再開
				startPreview();
			}
		}
		
		protected List<Camera.Size> mPreviewSizeList;
		protected List<Camera.Size> mPictureSizeList;

		protected Camera.Size mPreviewSize;
		protected Camera.Size mPictureSize;
		
		/**
		 * Failures are logged and not raised, so the preview-frame callback and the recording
		 * thread can call this directly.
		 */
		public void startPreview() {
			if (sCamera != null) {
				try {
					sCamera.startPreview();
					Camera.Size size01 = sCamera.getParameters().getPreviewSize();
					Logger.v(TAG, "CameraPreviewSize : "+size01.width+":"+size01.height);
					Camera.Size size02 = sCamera.getParameters().getPictureSize();
					Logger.v(TAG, "CameraPictureSize : "+size02.width+":"+size02.height);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error camera startPreview: " + e.getMessage());
				}
			}
		}

		// プレビュー停止
		public void stopPreview() {
			if (sCamera != null) {
				try {
					sCamera.stopPreview();
				} catch (Exception e) {
					Log.e(TAG, "Error camera stopPreview: " + e.getMessage());
				}
			}
		}

		// プレビューサイズ変更[縦持ちセット]
		public void setPreviewSize() {
			// Picks the camera preview size and resizes this view to fill its container with the
			// camera's aspect ratio, cropping instead of leaving blank bars. It shows the
			// connection error dialog if anything throws.
			Log.d(TAG, "setPreviewSize()");
			if (sCamera != null) {
				try {
					// プレビューサイズ取得
					Camera.Parameters parameters = sCamera.getParameters();

					// The largest-size branch runs above API 10. Older versions keep the camera's
					// default preview size and only resize the view.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						// カメラプレビューサイズ縦持ち確定
						Log.d(TAG,
								"current preview size: "
										+ parameters.getPreviewSize().width
										+ ", "
										+ parameters.getPreviewSize().height);
						List<Camera.Size> preview_sizes = parameters
								.getSupportedPreviewSizes();
						if (preview_sizes.size() > 0) {
							// プレビューサイズセット
							Camera.Size best_size = preview_sizes.get(0);
							for (Camera.Size size : preview_sizes) {
								Log.d(TAG, " supported preview size: "
										+ size.width + ", " + size.height);
								// Chooses the supported size with the largest area. Example:
								// 640x480 (307200) loses to 1280x720 (921600).
								if (size.width * size.height > best_size.width
										* best_size.height) {
									best_size = size;
								}
							}
							parameters.setPreviewSize(best_size.width,
									best_size.height);
							// ログ
							Log.d(TAG, "new preview size: "
									+ parameters.getPreviewSize().width + ", "
									+ parameters.getPreviewSize().height);

							FrameLayout.LayoutParams layout_params = (FrameLayout.LayoutParams) getLayoutParams();
							int w = getWidth();
							// Camera sizes are in landscape, so the view width is matched to the
							// size's height. Example: width 1080 with 1920x1080 gives wi=1.0 and
							// h=1920.
							float wi = (float) w / best_size.height;
							int h = (int) (best_size.width * wi);
							// If the view is taller than that, the height is kept and the width
							// scaled up instead. Example: height 2160 gives he=2160/1920=1.125 and
							// w=1215, so the sides overflow instead of leaving bars.
							if (getHeight() > h) {
								h = getHeight();
								float he = (float) h / best_size.width;
								w = (int) (best_size.height * he);
							}
							// The layout is changed only when the size differs, because
							// setLayoutParams asks for a new layout pass.
							if (h != getHeight() || w != getWidth()) {
								layout_params.height = h;
								layout_params.width = w;
								setLayoutParams(layout_params);
							}
							// カメラパラメータセット
							sCamera.setParameters(parameters);
						}
					} else {
						Camera.Size defaultPrevSize = parameters
								.getPreviewSize();
						FrameLayout.LayoutParams layout_params = (FrameLayout.LayoutParams) getLayoutParams();
						int w = getWidth();
						// Example: width 720 with a default 640x480 gives wi=1.5 and h=960. The
						// view is centred in its frame.
						float wi = (float) w / defaultPrevSize.height;
						int h = (int) (defaultPrevSize.width * wi);
						if (h != getHeight() || w != getWidth()) {
							layout_params.height = h;
							layout_params.width = w;
							layout_params.gravity = Gravity.CENTER;
							setLayoutParams(layout_params);
						}
					}
				} catch (Exception e) {
					// カメラ接続エラー
					mMainActivity.dialogError(getResources().getString(R.string.label_text_error_camera_connect), false, true);
				}
			}
		}
	}
}
