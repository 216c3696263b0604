/*
 * A fragment that shows one video behind a mosaic image and reveals it only while the viewer holds
 * a finger on the screen. The host calls setDatas with a Bundle before onCreateView, which checks
 * the fields and wires the views. It then decodes the thumbnail on a worker thread and posts
 * setVideoURI back to the UI thread. The onPrepared, onCompletion and onError listeners and
 * onTouch share three flags that track preparation, first play and end of playback. On the first
 * press, putViewEvent reports the view to the server on its own thread and retries once after a
 * 401 token refresh.
 */
package org.vellenor.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.VideoView;

import java.io.IOException;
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

/****************************************************
 * このファイルはViewer画面の動画表示関係を実現するFragmentクラスである
 ****************************************************/
public class ViewerVideoFragment extends Fragment implements View.OnTouchListener, View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Tag string built from the class name, for use by callers as a log or fragment tag.
     */
    public final static String TAG = ViewerVideoFragment.class.getSimpleName();

    //ViewerActivityインスタンス
    private ViewerActivity mViewerActivity = null;
    //ルートView
    private View mRoot = null;

    //モザイク画面の表示画像
    private ImageView mMosaicFilter = null;
    private SurfaceView mSurfaceViewMain = null;

    //下部表示リニアレイアウト
    private LinearLayout mLinearLayoutDescription = null;
    //下部表示リニアレイアウト(再生終了後)
    private LinearLayout mLinearLayoutFinish = null;
    //WebView
    private WebView webViewFinish;

    //コメントレイアウト
    private LinearLayout mLinearLayoutComment = null;
    //コメントText
    private TextView mTextComment = null;

    //期限切れ
    private ImageView image_expired_date;
    private TextView text_expired_date;
    //閲覧制限
    private ImageView image_view_limit;
    private TextView text_view_limit;
    //ライブ
    private ImageView image_live;

    /**
     * These fields hold the Bundle values copied in setDatas. They stay "" until then, so a
     * missing call sends onCreateView down its error path.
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

    /**
     * Copy of url made in onCreateView and read inside the posted Runnable that calls setVideoURI.
     */
    private String uriVideo = null;    //URI

    /**
     * Created in onCreateView on the UI thread, so its posts run there. The decoding thread uses
     * it to touch views and the VideoView.
     */
    private Handler imgHandler = null;    //Threadで使用するハンドラ

    /**
     * Set by the decoding thread, then replaced in onPrepared by a copy scaled to the video's
     * width and height.
     */
    private Bitmap mosaicPic = null;

    private VideoView videoView = null;

    /**
     * Set true only in onPrepared. onTouch ignores presses that would start playback until then.
     */
    private boolean mIsPlayPrepared = false;    //trueの場合は再生可能
    /**
     * Despite its name, this is set when playback completes. After that a touch no longer reveals
     * the video and the description stays hidden.
     */
    private boolean mIsPlayTimeOut = false;        //true:再生タイムアウト、false:タイムアウトでない
    /**
     * Set on the first successful start, so the view event is sent and start() is called at most
     * once per view setup.
     */
    private boolean mIsPlayed = false;            //true:再生済み、false:再生されていない

    /**
     * Takes no arguments; the content arrives later through setDatas.
     */
    public static ViewerVideoFragment newInstance() {
        return new ViewerVideoFragment();
    }

    /**
     * Casts the host to ViewerActivity, so the fragment can only live in that activity. Every
     * later call on mViewerActivity relies on this cast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ViewerActivityインスタンス取得
        mViewerActivity = (ViewerActivity) getActivity();

        //アナリティクスにイベントを送る
        mViewerActivity.sendAnalyticsEvent(
                "ビューワ―",
                "動画",
                "",
                null
        );
    }

    /**
     * Uses the fields filled by setDatas. Any empty required field shows an error dialog and skips
     * the video setup, but the WebView below is still configured so onResume and onPause can use
     * it.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third argument is false because the fragment framework attaches the returned view to
        // the container itself.
        mRoot = inflater.inflate(R.layout.fragment_viewer_video, container, false);
        //動画画面
        //ImageView取得
        mMosaicFilter = (ImageView) mRoot.findViewById(R.id.mosaic_filter);
        // The mosaic image is the only touch target. Holding it reveals the video and releasing it
        // covers it again.
        mMosaicFilter.setOnTouchListener(this);

        //説明表示用リニアレイアウト
        mLinearLayoutDescription = (LinearLayout) mRoot.findViewById(R.id.linearLayoutDescription);

        //終了表示レイアウト
        mLinearLayoutFinish = (LinearLayout) mRoot.findViewById(R.id.linearLayoutFinish);

        //コメントText: looked up before the check below, since onPause uses it on the error path too
        mTextComment = (TextView) mRoot.findViewById(R.id.textComment);

        //再生タイムアウトFlag False
        mIsPlayTimeOut = false;

        //再生済みFlag False
        mIsPlayed = false;

        // Logs the received fields joined by colons, so an empty one shows up as two colons in a
        // row.
        Logger.v("test",hash + ":" + thumb_data + ":" + extension + ":" + file_id + ":" + view_sec + ":" + view_limit + ":" + expired_date + ":" + url + ":" + created);

        // TextUtils.isEmpty is true for null as well as "", so a key missing from the Bundle
        // counts as empty. The fields html, comment and comment_position_num are optional and are
        // not checked here.
        if(TextUtils.isEmpty(hash) || TextUtils.isEmpty(thumb_data) || TextUtils.isEmpty(extension) ||
                TextUtils.isEmpty(file_id) || TextUtils.isEmpty(view_sec) || TextUtils.isEmpty(view_limit) ||
                TextUtils.isEmpty(is_original) || TextUtils.isEmpty(expired_date) || TextUtils.isEmpty(url) ||
                TextUtils.isEmpty(created)){
            // Shows the generic failure dialog. The same flags passed to dialogError are used on
            // every error path in this class.
            Logger.v("test","エラー:データ取得失敗");
            //データ取得に失敗した場合
            mViewerActivity.dialogError(getResources().getString(
                    R.string.label_text_error_failed),false,true
            );

        } else{

            //コメントLinearLayout
            mLinearLayoutComment = (LinearLayout) mRoot.findViewById(R.id.linearLayoutComment);

            //コメントがあったら表示
            if(!TextUtils.isEmpty(comment) && !TextUtils.isEmpty(comment_position_num)){
                //GONEの解除
                mLinearLayoutComment.setVisibility(View.VISIBLE);
                //位置設定
                if(comment_position_num.equals("0")) {
                    //上
                    mLinearLayoutComment.setGravity(Gravity.TOP);
                } else if(comment_position_num.equals("1")) {
                    //中央
                    mLinearLayoutComment.setGravity(Gravity.CENTER);
                } else {
                    //下
                    mLinearLayoutComment.setGravity(Gravity.BOTTOM);
                }
                //コメント設定
                mTextComment.setText(comment);
            }

            //期限切れ
            image_expired_date = (ImageView) mRoot.findViewById(R.id.image_expired_date);
            // The string must match yyyy-MM-dd HH:mm:ss and is read in the device's default time
            // zone. For example, "2030-03-05 12:00:00" shows as "03/05".
            text_expired_date = (TextView) mRoot.findViewById(R.id.text_expired_date);
            // A parse failure is only logged, and the icon and text keep the layout's default
            // visibility.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long long_expired_date = sdf.parse(expired_date).getTime();
                // The upper bound is Integer.MAX_VALUE seconds expressed in milliseconds. A date
                // at or before the epoch, or past that bound, hides both the icon and the text
                // instead of showing a date.
                if(long_expired_date > 0 && long_expired_date <= 2147483647000L){
                    text_expired_date.setText(DateFormat.format("MM/dd", long_expired_date).toString());
                } else {
                    image_expired_date.setVisibility(View.GONE);
                    text_expired_date.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.v("test","エラー:" + e);
            }
            //閲覧制限
            image_view_limit = (ImageView) mRoot.findViewById(R.id.image_view_limit);
            // A non-numeric view_limit is caught below and leaves both views as the layout set
            // them.
            text_view_limit = (TextView) mRoot.findViewById(R.id.text_view_limit);
            try {
                // A limit of 0 hides the limit display. Any other integer is shown with grouping
                // for the default locale, such as 1234 as "1,234" in an English locale.
                if(Integer.parseInt(view_limit) == 0) {
                    image_view_limit.setVisibility(View.GONE);
                    text_view_limit.setVisibility(View.GONE);
                } else {
                    NumberFormat nfNum = NumberFormat.getNumberInstance() ;
                    text_view_limit.setText(nfNum.format(Integer.parseInt(view_limit)));
                }
            } catch (Exception e) {
                Logger.v("test","エラー:" + e);
            }
            //ライブ
            image_live = (ImageView) mRoot.findViewById(R.id.image_live);
            // An is_original of 0 hides the live badge. Any other integer keeps it, and a
            // non-numeric value is logged and also keeps it.
            try {
                if(Integer.parseInt(is_original) == 0) {
                    image_live.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.v("test","エラー:" + e);
            }


            // The three listeners are registered before setVideoURI is called from the posted
            // Runnable, so none of their callbacks can be missed.
            videoView = (VideoView) mRoot.findViewById(R.id.videoView);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Reached only after the decoding thread set mosaicPic, because setVideoURI is
                    // posted only after a successful decode.
                    Logger.v("test", "動画読込完了");
                    //読込完了後処理
                    mosaicPic = Bitmap.createScaledBitmap(mosaicPic, mp.getVideoWidth(), mp.getVideoHeight(), false);
                    mMosaicFilter.setImageBitmap(mosaicPic);
                    mIsPlayPrepared = true;    //再生可能の設定

                    //プログレスダイアログの破棄
                    mViewerActivity.closeWaitingProgressDialog();
                }
            });

            // Sets the end flag and swaps the description for the finish layout, which holds the
            // HTML WebView. The mosaic is shown again whether or not a finger is still down.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp){
                    mIsPlayTimeOut = true;    //再生タイムアウトFlag True

                    //モザイク画像
                    mMosaicFilter.setVisibility(View.VISIBLE);
                    //コメント非表示
                    mTextComment.setVisibility(View.GONE);
                    //説明非表示
                    mLinearLayoutDescription.setVisibility(View.GONE);
                    //終了画面
                    mLinearLayoutFinish.setVisibility(View.VISIBLE);

                }
            });

            // Any playback error shows the video error dialog.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Logger.v("test", "動画再生失敗:" + what + ":" + extra);

                    //エラーダイアログの表示
                    mViewerActivity.dialogError(getResources().getString(
                            R.string.label_text_error_video),false,true
                    );

                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener. The finish screen therefore does not appear
                    // after an error.
                    return true;
                }
            });

            // The url is passed to Uri.parse as given, with no check of its form.
            uriVideo = url;
            imgHandler = new Handler();
            // Base64 decoding and bitmap decoding run off the UI thread. Only the view calls are
            // posted back through imgHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An invalid Base64 string throws IllegalArgumentException, which the
                        // catch below handles the same way as a failed decode.
                        byte[] videoImg = Base64.decode(thumb_data, Base64.DEFAULT);
                        mosaicPic = BitmapFactory.decodeByteArray(videoImg, 0, videoImg.length);
                        // onPrepared scales the mosaic: a thumbnail that is no picture ends below.
                        if (mosaicPic == null) {
                            throw new IOException("thumb_data does not decode");
                        }
                        imgHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.v("test", "動画準備開始:" + uriVideo);
                                videoView.setVideoURI(Uri.parse(uriVideo));
                            }
                        });
                    } catch (Exception e) {
                        // Reached when the Base64 is invalid or the bytes are not an image.
                        e.printStackTrace();
                        // No mosaic, no video: the error ends the viewer.
                        imgHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Closes the waiting dialog first, since onPrepared will never run
                                // to close it.
                                mViewerActivity.closeWaitingProgressDialog();
                                mViewerActivity.dialogError(mViewerActivity.getResources().getString(
                                        R.string.label_text_error_failed),false,true
                                );
                            }
                        });
                    }
                }
            }).start();

        }

        //再生終了後HTML読み込み
        webViewFinish = (WebView)mRoot.findViewById(R.id.webViewFinish);
        //WebViewの設定
        //Javascript許可
        webViewFinish.getSettings().setJavaScriptEnabled(true);
        // スクロールバー
        webViewFinish.setVerticalScrollBarEnabled(false);
        //透過WebView
        webViewFinish.setBackgroundColor(Color.TRANSPARENT);
        //レイヤータイプをSOFTWAREに指定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, hence the version check.
            webViewFinish.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The returned view is built the same way on both paths, and only the success path
        // attaches listeners and starts loading the video.
        return mRoot;
    }

    /**
     * onResume（再描画時）
     */
    @Override
    public void onResume() {
        // Reloads the HTML on every resume and restarts timers paused in onPause. Timers are
        // global to all WebViews in the process.
        super.onResume();
        //タイマー再開
        webViewFinish.resumeTimers();
        //HTML読み込み
        webViewFinish.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * onPause処理
     */
    @Override
    public void onPause() {
        // Puts the mosaic back and hides the comment so the video is covered when the fragment
        // returns. Playback itself is not paused here.
        super.onPause();
        //モザイク画像
        mMosaicFilter.setVisibility(View.VISIBLE);
        //コメント非表示
        mTextComment.setVisibility(View.GONE);
        //タイマー停止
        webViewFinish.pauseTimers();
    }

    /**
     * 画面クリック処理
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Returning false leaves a long click unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    //タッチ処理
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press can start playback and reveal the video in the same event, because the reveal
        // check below runs after mIsPlayed is set.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.v("test", "MotionEvent:ACTION_DOWN");
            // Nothing starts until onPrepared has set mIsPlayPrepared, so an early press does
            // nothing. Being offline shows a network error and leaves mIsPlayed false, so a later
            // press can try again.
            if(!mIsPlayed){
                if(mIsPlayPrepared){
                    //ネットワーク接続確認
                    if(Utils.isOnline(mViewerActivity)) {
                        //ネットワーク接続有効
                        Logger.v("test","ネットワーク接続有効");

                        //サーバーへ動画再生の送信(非同期)
                        putViewEvent();

                        //動画再生開始
                        videoView.start();
                        //再生済みの設定
                        mIsPlayed = true;

                    } else {
                        //ネットワーク接続無効
                        Logger.v("test","ネットワーク接続無効");
                        //ネットワークエラーダイアログの表示
                        mViewerActivity.dialogError(getResources().getString(
                                R.string.label_text_error_network),false,true
                        );

                    }
                }
            }

            //動画再生中のタッチ処理
            if(mIsPlayed && !mIsPlayTimeOut){
                //モザイク非表示
                mMosaicFilter.setVisibility(View.GONE);
                //テキストコメント表示
                mTextComment.setVisibility(View.VISIBLE);
                //説明フレーム非表示
                mLinearLayoutDescription.setVisibility(View.GONE);
            }

        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Releasing covers the video again, but playback keeps running under the mosaic. The
            // description comes back only while playback has not yet completed.
            Logger.v("test", "MotionEvent:ACTION_UP");
            //モザイク表示
            mMosaicFilter.setVisibility(View.VISIBLE);
            //テキストコメント非表示
            mTextComment.setVisibility(View.GONE);

            //再生がタイムアウトしていない場合のみ
            if(!mIsPlayTimeOut){
                //説明フレーム表示
                mLinearLayoutDescription.setVisibility(View.VISIBLE);
            }
        }
        // Consuming every event, including ACTION_DOWN, is what makes the matching ACTION_UP get
        // delivered to this listener.
        return true;
    }

    /**
     * モザイクフィルターを表示
     */
    public void visibleMosaic() {
        //モザイク表示
        mMosaicFilter.setVisibility(View.VISIBLE);
    }

    //refresh token判定フラグ
    private boolean refreshTokenFlag = false;

    /**
     * View Eventを送信する
     */
    public void putViewEvent() {
        // Posts token and file_id to the view-event endpoint on a new thread, so onTouch returns
        // at once. The result is only logged and never changes the screen.
        Logger.v("test","putViewEvent実行開始");

        //非同期処理
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //プリファレンスからtoken取得
                    String token = Preferences.getString(mViewerActivity.getApplicationContext(), "token", "");

                    //サーバー接続指定
                    ConnectServer con = new ConnectServer(
                            "viewer-api.example",
                            "/api/android/put_view_event/",
                            mViewerActivity
                    );

                    //送信用データ設定
                    List<NameValuePair> list = new ArrayList<NameValuePair>();
                    // The form body carries only these two pairs.
                    list.add( new BasicNameValuePair("token", token) );
                    list.add( new BasicNameValuePair("file_id", file_id) );

                    //送信
                    String json_data = con.sendPostData(list);

                    //返却値を判定
                    if (json_data == null || json_data.equals("")) {
                        // An empty or null reply is logged and still passed to the parser. The
                        // resulting exception is caught by one of the catches below.
                        Logger.v("test", "putViewEvent:ネットワーク接続エラー");
                    }

                    //JSON解析
                    try {
                        JSONObject object = new JSONObject(json_data);
                        // getString throws JSONException when a key is missing, including code or
                        // reason on a failure reply. That lands in the Jsonエラー catch.
                        String status = object.getString("status");

                        //判定
                        if (status.equals("1")) {
                            //成功
                            Logger.v("test", "putViewEvent:成功");
                        } else {
                            //失敗
                            String code = object.getString("code");
                            // Any status other than "1" is treated as a failure, and only code
                            // "401" triggers a refresh.
                            Logger.v("test", "code:" + code);    //エラーコード
                            String reason = object.getString("reason");
                            Logger.v("test", "reason:" + reason);    //エラー内容

                            if (code.equals("401")) {
                                //トークンエラー
                                Logger.v("test", "putViewEvent:トークン期限切れ");

                                //refresh tokenのAPI呼び出し
                                //まだ呼び出していない場合
                                if (!refreshTokenFlag) {
                                    //TokenManagerインスタンス生成
                                    TokenManager vm = new TokenManager(mViewerActivity.getApplicationContext());

                                    //ucode取得
                                    String ucode = Preferences.getString(mViewerActivity.getApplicationContext(), "ucode", "");
                                    // Logs only whether a ucode exists, not its value.
                                    Logger.v("test", "ucode取得:" + !ucode.isEmpty());

                                    //refresh
                                    vm.refresh_token(ucode);

                                    //再度取得処理実行
                                    refreshTokenFlag = true;
                                    // The flag is set before the recursive call, so a second 401
                                    // goes to the else branch instead of looping. The retry runs
                                    // on a new thread, and the flag is never cleared for this
                                    // fragment instance.
                                    putViewEvent();
                                } else {
                                    // 2回目なので終了(エラー)
                                    Logger.v("test", "putViewEvent:トークン再発行エラー");
                                }

                            } else {
                                //その他のエラー
                                Logger.v("test", "putViewEvent:その他エラー:" + reason);

                            }

                        }

                    } catch (JSONException json_ex) {
                        // Logs the raw reply with the parse error. No retry is made.
                        Logger.v("test", "putViewEvent:Jsonエラー:" + json_data + ":" + json_ex);
                    }

                } catch (Exception ex) {
                    // Catches anything else thrown in this thread so the failure is logged and not
                    // raised.
                    Logger.v("test", "putViewEvent:その他エラー:" + ex);
                }
            }
        }).start();
    }

    //データ取得
    public void setDatas(Bundle b) {
        // A null Bundle leaves every field unchanged. Values must be set before onCreateView runs,
        // because that is where they are read.
        if(b != null){
            hash = b.getString("hash");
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
