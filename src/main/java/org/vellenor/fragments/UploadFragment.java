package org.vellenor.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.ImeInterceptEditText;
import org.vellenor.MainActivity;
import org.vellenor.R;
import org.vellenor.TouchPaint;
import org.vellenor.managers.TokenManager;
import org.vellenor.utils.ConnectServer;
import org.vellenor.utils.Encrypter;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;
import org.vellenor.utils.Utils;

/**
 * Upload Fragment.
 */
public class UploadFragment extends Fragment implements OnClickListener, OnLongClickListener {

    public static final String TAG = UploadFragment.class
            .getSimpleName();
	// Constants
    public static final String FILE_PATH   = "file_path";
    public static final String GALLERY_FLAG   = "galler_flag";
    public static final String INTENT_FLAG   = "intent_flag";

	/**
	 * Filter ids held in mSelectedFilter and compared in onClick and on submit. FILTER_NOMAL is
	 * the unfiltered default: on submit, tmp.jpg is rewritten only for other ids or when there is
	 * a drawing.
	 */
	public static final int FILTER_NOMAL   = 0;
    public static final int FILTER_MONOCHROME   = 1;
    public static final int FILTER_BRANNAN   = 2;
    public static final int FILTER_GOTHAM   = 3;
    public static final int FILTER_HEFE   = 4;
    public static final int FILTER_LORDKELVIN   = 5;
    public static final int FILTER_NASHVILLE   = 6;
    public static final int FILTER_XPRO   = 7;
    /**
     * Edge length in pixels of the square previews on the eight filter buttons; onCreateView crops
     * the picture to a centered square and scales it to this size.
     */
    public static final int FILTER_THUMB_SIZE = 192;

    // Attributes
    private MainActivity mMainActivity;
    private SharedPreferences mPrefs;
    private View mRoot;
    private ImageView imageView;

    /**
     * Last filter button tapped. Until submit it only changes what the ImageView shows; tmp.jpg
     * itself is left as it is.
     */
    private int mSelectedFilter = FILTER_NOMAL;
    private ArrayList<GPUImageToneCurveFilter> mFilterList = new ArrayList<GPUImageToneCurveFilter>();
    private LinearLayout drawTools;
    private TouchPaint drawView;
    private ImageButton btnDrawBack, btnDrawStart;
    private LinearLayout colorPallet;
    /**
     * Indexes into adapter_view_sec and adapter_expired_sec, not the second values themselves;
     * selected_view_limit, by contrast, holds the viewer count directly, with 0 meaning unlimited.
     */
    private int selected_view_sec = 0;
    private int selected_view_limit = 0;
    private int selected_expired_sec = 0;
    /**
     * Values gathered while uploading: the file worker sets hash and file_id, and the settings
     * response sets share_url and expired_date. view_sec, view_limit and expired_sec are the
     * strings sent to the server and handed on to the share screen.
     */
    private String hash = "";
    private String share_url = "";
    private String extension = "";
    private String file_id = "";
    private String view_sec = "";
    private String view_limit = "";
    private String expired_sec = "";
    private String expired_date = "";
    /**
     * filePath is the source picture or video from setDatas. tmpfilePath is the JPEG that
     * bitmapResize writes under camtmp; the previews, the filters and the upload all read that
     * file, and it stays empty until a decode succeeds.
     */
    private String filePath = "";
    private String tmpfilePath = "";
    /**
     * Bitmap returned by bitmapResize: 25 pixels wide for a decoded picture, the error icon
     * otherwise. fileUpload saves it as the thumbnail part.
     */
    private Bitmap mosaicPic = null;
    /**
     * Restored from the Bundle. galleryflag decides the is_original field of the settings post,
     * and intentflag is passed unchanged to the share screen.
     */
    private Boolean galleryflag = false;
    private Boolean intentflag = false;
    private String thumbPath = "";

    private ImageButton normal,monochrome,brannan,gotham,hefe,lordkelvin,nashville,xpro;
    private Button submit_data;
    private ImageButton spinner_view_limit,spinner_expired_sec,spinner_view_sec,pic_edit;
    private ImageButton spinner_view_sec_on;
    private AlertDialog alertDialog;
    private Handler imgHandler;
    private Handler toastHandler;
    private VideoView videoView;
    /**
     * Video length in whole seconds, rounded up when the player is prepared. While it is 0, submit
     * sends the chosen view-seconds entry instead.
     */
    private int video_sec_int = 0;
    private double video_sec_double = 0;
    private TextView text_view_sec,text_view_limit,text_expired_sec;
    private RelativeLayout rl_comment;
    private ImeInterceptEditText mCommentInput;
    private TextView mCommentText;
    private LinearLayout mCommentLayout;
    private LinearLayout mLinearLayoutHeader;
    private LinearLayout mLinearLayoutFooter;
    private Button mBtnFinishDraw;


    /**
     * Monitor shared by the file-upload worker and the submit worker. uploadFlag turns true when
     * an upload attempt has ended either way; uploadErrorFlag is 1 after a failure and 0 after a
     * success; picEditFlag is 1 when submit rewrote tmp.jpg, so the edited file must be uploaded
     * again.
     */
    private Object lockObject = new Object();
    private boolean uploadFlag = false;
    private int uploadErrorFlag = 0;
    private int picEditFlag = 0;
    /**
     * Code field of the last failed upload response, kept as a string.
     */
    private String uploadErrorcode = "";
    private HorizontalScrollView filter_scroll_view;

    /**
     * Whether the filter strip is open and whether draw mode is on. The click handlers never leave
     * both true, and both must be false before a tap on the picture opens comment input.
     */
    private boolean mIsOpenMenu;
    private boolean mIsDrawStart;

    private ProgressDialog progressDialog;
    /**
     * Set by uplodeCancel. The upload worker checks it before adding the file parts, before
     * sending and after the response, and clears it when it stops at one of those points.
     */
    private boolean uploadcancelFlag = false;
    private Point mScreenSize;

    /**
     * Each flag allows a single token refresh and retry after a 401: refreshTokenFlag for the file
     * upload, refreshTokenFlag2 for the settings post. Neither is reset, so a second 401 in this
     * fragment's life ends as a failure.
     */
    private boolean refreshTokenFlag = false;
    private boolean refreshTokenFlag2 = false;

    /**
     * Window manager and layout used to show rl_comment as its own window; onResume adds it with
     * these params and onPause removes it.
     */
    private WindowManager mWm;
    private LayoutParams params;
    private int[] mCommentPosY = new int[3];
    /**
     * Caption band: 0 top, 1 center, 2 bottom. It is set when a drag ends and is sent as
     * comment_position_num.
     */
    private int mCommentViewPosType = 1;


    private FrameLayout mPictureFrame;

    private TextView commentTextHint;
    private LinearLayout commentHintLayout;
    /**
     * Values and labels loaded from resources and matched by index, so adapter_view_sec[i] is
     * shown as adapter_view_sec_label[i]; the expired pair works the same way.
     */
    private  int[] adapter_view_sec;
    private  String[] adapter_view_sec_label;
    private  int[] adapter_expired_sec;
    private  String[] adapter_expired_sec_label;
    /**
     * Tone-curve filters filled by setToneCurve and shared by the button previews, the full-size
     * previews and the submit path, so setToneCurve must run before any of them.
     */
    private GPUImageToneCurveFilter brannanFilter;
    private GPUImageToneCurveFilter gothamFilter;
    private GPUImageToneCurveFilter hefeFilter;
    private GPUImageToneCurveFilter lordkelvinFilter;
    private GPUImageToneCurveFilter nashvilleFilter;
    private GPUImageToneCurveFilter xproFilter;

    /**
     * create new fragment
     * @return Fragment Upload
     */
    public static UploadFragment newInstance() {
        // Returns a fragment with empty paths; filePath has to arrive through setDatas or a saved
        // Bundle before onCreateView, which builds everything from it.
        return new UploadFragment();
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // recall data
        if (savedInstanceState != null) {
            // A restored fragment gets its path and flags back here, before onCreateView reads
            // filePath.
            setDatas(savedInstanceState);
        }
        mMainActivity = (MainActivity) getActivity();
        // Distance in pixels the caption must move before a touch counts as a drag rather than a
        // tap.
        mTouchSlop = ViewConfiguration.get(mMainActivity).getScaledTouchSlop();
        mTouchStartX = 0;
        mTouchStartY = 0;

    }

    /**
     * Builds the whole screen in one pass. It prepares tmp.jpg and starts the first upload,
     * renders the filter previews, shows the video or picture, loads the saved settings, wires the
     * caption editor and drag, sizes the drawing layer to the picture, and sets up the color
     * palette. Several steps read tmpfilePath, so their order after bitmapResize matters.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.fragment_upload, container, false);
        // Missing external storage only shows an error here; the view is still built, and submit
        // checks storage again.
        boolean isext = Utils.isExternalStorageMount(mMainActivity);
        if(!isext){
            mMainActivity.dialogError(
                    getResources().getString(R.string.label_text_error_storage_write), false, false);
        }
         /**
          *  --------------
          * 引数処理
          */
        mosaicPic = bitmapResize(filePath);
        Logger.v("test","filePath:"+filePath);
        // Only "mp4" switches to video handling, here and when the settings result arrives; any
        // other extension is treated as a picture.
        extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        Logger.v("test","extension:"+extension);

        imgHandler = new Handler();
        toastHandler = new Handler();
        // The upload of tmp.jpg starts in the background as soon as the screen opens, before the
        // user edits anything; submit later waits for its outcome through lockObject.
        fileUpload();
        imageView = (ImageView) mRoot.findViewById(R.id.imageView);
        videoView = (VideoView) mRoot.findViewById(R.id.videoView);

        // Curves must be loaded before the preview loop below applies them.
        setToneCurve();
        Bitmap bitmap = BitmapFactory.decodeFile(tmpfilePath);
        // A video (or any file bitmapResize could not decode) has no tmp.jpg: the thumbnails show
        // what bitmapResize returned instead.
        if (bitmap == null) bitmap = mosaicPic;

        if(tmpfilePath == null){
        	Logger.v(TAG,"tmpfilePath is ぬるぬる"+tmpfilePath);
        }
        Logger.v(TAG,"tmpfilePath is ぬるぬる2"+tmpfilePath);

        // フィルタボタン用の正方形サムネイル
        int width = bitmap.getWidth();
        // Center-crops the longer side to a square. A 1008×756 picture gives sa = 126 and keeps
        // the 756×756 square starting at x = 126; a 756×1008 one keeps the square starting at y =
        // 126.
        int height = bitmap.getHeight();
        if(width > height){
	        int sa = (int) Math.floor( (width-height)/2);
	        bitmap = Bitmap.createBitmap(bitmap, sa, 0, height, height);

        }else if(width < height){
	        int sa = (int) Math.floor( (height-width)/2);
            bitmap = Bitmap.createBitmap(bitmap, 0, sa, width, width);
        }

        // Scaled to 192×192 without filtering. The single GPUImage below then renders each filter
        // onto this same small bitmap, and the normal button shows it unfiltered.
        bitmap = Bitmap.createScaledBitmap(bitmap, FILTER_THUMB_SIZE, FILTER_THUMB_SIZE, false);
        GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
        mImage.setImage(bitmap);

        normal = (ImageButton) mRoot.findViewById(R.id.normal);
        normal.setImageBitmap(bitmap);

        monochrome = (ImageButton) mRoot.findViewById(R.id.monochrome);
        mImage.setFilter(new GPUImageGrayscaleFilter());
        monochrome.setImageBitmap(mImage.getBitmapWithFilterApplied());

        brannan = (ImageButton) mRoot.findViewById(R.id.brannan);
        mImage.setFilter(brannanFilter);
        brannan.setImageBitmap(mImage.getBitmapWithFilterApplied());

        gotham = (ImageButton) mRoot.findViewById(R.id.gotham);
        mImage.setFilter(gothamFilter);
        gotham.setImageBitmap(mImage.getBitmapWithFilterApplied());

        hefe = (ImageButton) mRoot.findViewById(R.id.hefe);
        mImage.setFilter(hefeFilter);
        hefe.setImageBitmap(mImage.getBitmapWithFilterApplied());

        lordkelvin = (ImageButton) mRoot.findViewById(R.id.lordkelvin);
        mImage.setFilter(lordkelvinFilter);
        lordkelvin.setImageBitmap(mImage.getBitmapWithFilterApplied());

        nashville = (ImageButton) mRoot.findViewById(R.id.nashville);
        mImage.setFilter(nashvilleFilter);
        nashville.setImageBitmap(mImage.getBitmapWithFilterApplied());

        xpro = (ImageButton) mRoot.findViewById(R.id.xpro);
        mImage.setFilter(xproFilter);
        xpro.setImageBitmap(mImage.getBitmapWithFilterApplied());

        // All eight buttons go to onClick, which picks the filter by view id.
        normal.setOnClickListener(this);
        monochrome.setOnClickListener(this);
        brannan.setOnClickListener(this);
        gotham.setOnClickListener(this);
        hefe.setOnClickListener(this);
        lordkelvin.setOnClickListener(this);
        nashville.setOnClickListener(this);
        xpro.setOnClickListener(this);

        /*-----------------
          * フィルタメニュー用処理
          */

        //メニュー表示スタイル
        mIsOpenMenu = false;//最初は閉じた状態
        spinner_view_sec = (ImageButton) mRoot.findViewById(R.id.spinner_view_sec);
        spinner_view_sec_on = (ImageButton) mRoot.findViewById(R.id.spinner_view_sec_on);
        spinner_view_limit = (ImageButton) mRoot.findViewById(R.id.spinner_view_limit);
        spinner_expired_sec = (ImageButton) mRoot.findViewById(R.id.spinner_expired_sec);
        pic_edit = (ImageButton) mRoot.findViewById(R.id.pic_edit);
        pic_edit.setOnClickListener(this);
        filter_scroll_view = (HorizontalScrollView) mRoot.findViewById(R.id.filterScrollView);
        text_view_sec = (TextView) mRoot.findViewById(R.id.text_view_sec);
        text_view_limit =(TextView) mRoot.findViewById(R.id.text_view_limit);
        text_expired_sec = (TextView) mRoot.findViewById(R.id.text_expired_sec);


        Logger.v("test","dispSize:"+container.getHeight()+"*"+container.getWidth());
        // Screen size is only logged here.
        mScreenSize = Utils.getDispSize(mMainActivity);
        Logger.v("test","dispSize:"+mScreenSize.x+"*"+mScreenSize.y);

        /**
         * 動画＆静止画表示
         */

        if(extension.equals("mp4")){
        	// A video plays in the VideoView and restarts from the start when it ends; its length
        	// is filled in once the player is prepared.
        	imageView.setVisibility(View.GONE);
            videoView.setVideoPath(filePath);
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
            videoView.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
                    Logger.v("test","onPrepared getDuration = "+mp.getDuration());
                    // The duration in milliseconds becomes whole seconds, rounded up: 12345 ms
                    // gives 12.345 and then 13. The BigDecimal is built from the string form, so
                    // the rounding works on the printed decimal value.
                    video_sec_double = mp.getDuration();
                    video_sec_double = video_sec_double/1000;
                    Logger.v("test","video_sec_double = "+video_sec_double);
                    BigDecimal bd = new BigDecimal(String.valueOf(video_sec_double));
                    bd = bd.setScale(0, RoundingMode.CEILING);
                    video_sec_int = (int) bd.doubleValue();
                    Logger.v("test","video_sec_int = "+video_sec_int);
                    // Once the length is known, the view-seconds control is swapped for its
                    // alternate button and shows the video length, because submit sends that
                    // length instead of a chosen entry.
                    spinner_view_sec.setVisibility(View.GONE);
                    spinner_view_sec_on.setVisibility(View.VISIBLE);
                    text_view_sec.setText(video_sec_int+"秒");
                    text_view_sec.setTextColor(Color.parseColor("#666666"));
				}
            });

            videoView.setOnCompletionListener(new OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                            videoView.seekTo(0);
                            videoView.start();
                    }

            });
        }else{
        	videoView.setVisibility(View.GONE);
        	// Pictures show tmp.jpg rather than the source, so the preview already carries the
        	// EXIF rotation applied in bitmapResize.
        	imageView.setImageURI(Uri.parse("file://" + tmpfilePath));
        	imageView.setVisibility(View.VISIBLE);
        }

        /**
         * 閲覧秒数
         */

        selected_view_sec = 0;
        adapter_view_sec = getResources().getIntArray(R.array.array_view_sec);
        adapter_view_sec_label = getResources().getStringArray(R.array.array_view_sec_label);

        // A "-setting" key wins when it holds 0 or more; otherwise the value saved by the last
        // submit is used, and with neither, the first array entry.
        int default_view_sec = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-view-sec-setting",-1);
        if(default_view_sec < 0){
        	default_view_sec = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-view-sec" ,adapter_view_sec[selected_view_sec]);
        }
        Logger.v("test","default_view_sec:"+default_view_sec);

        // Maps the stored seconds back to an index. If no entry matches, selected_view_sec stays 0
        // and the first label is shown.
        for(int i = 0; i < adapter_view_sec.length; i++)
            if(adapter_view_sec[i] == default_view_sec) {
            	selected_view_sec = i;
                break;
            }
        text_view_sec.setText(adapter_view_sec_label[selected_view_sec]);

        spinner_view_sec.setOnClickListener(this);

        /**
         * 閲覧人数
         */
        int default_view_limit = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-view-limit-setting",-1);
        // Same two-key lookup for the viewer limit, but the number is kept as it is: 0 shows the
        // unlimited label, and 5 shows 5 followed by the label_people string.
        if(default_view_limit < 0){
        	default_view_limit = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-view-limit",0);
        }
        Logger.v("test","default_view_limit:"+default_view_limit);
        selected_view_limit = default_view_limit;
        if(selected_view_limit == 0){
            text_view_limit.setText(getResources().getString(R.string.label_unlimited));
        }else{
            text_view_limit.setText(selected_view_limit+getResources().getString(R.string.label_people));
        }
        spinner_view_limit.setOnClickListener(this);


        /**
         * 保存期間
         */

        selected_expired_sec = 0;
        adapter_expired_sec = getResources().getIntArray(R.array.array_expired_sec);
        adapter_expired_sec_label = getResources().getStringArray(R.array.array_expired_sec_label);
        int default_expired_sec = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-expired-sec-setting",-1);
        if(default_expired_sec < 0){
        	// Same two-key lookup as view seconds, matched to an index of adapter_expired_sec.
        	default_expired_sec = Preferences.getInt(mMainActivity.getApplicationContext(),"pref-key-expired-sec",adapter_expired_sec[selected_expired_sec]);
        }

        Logger.v("test","default_expired_sec:"+default_expired_sec);
        for(int i = 0; i < adapter_expired_sec.length; i++)
            if(adapter_expired_sec[i] == default_expired_sec) {
            	selected_expired_sec = i;

                break;
            }
            text_expired_sec.setText(adapter_expired_sec_label[selected_expired_sec]);

        spinner_expired_sec.setOnClickListener(this);

        submit_data = (Button) mRoot.findViewById(R.id.submit_data);
        submit_data.setOnClickListener(this);

        mBtnFinishDraw = (Button) mRoot.findViewById(R.id.btn_finish_draw);
        mBtnFinishDraw.setOnClickListener(this);

        mLinearLayoutHeader = (LinearLayout) mRoot.findViewById(R.id.linearLayoutHeader);
        mLinearLayoutFooter = (LinearLayout) mRoot.findViewById(R.id.linearLayoutFooter);

        mPictureFrame = (FrameLayout) mRoot.findViewById(R.id.pictureFrame);
        // Taps on the picture area open comment input or close the filter strip; see the
        // pictureFrame branch of onClick.
        mPictureFrame.setOnClickListener(this);

        //---------コメント入力
        LayoutInflater inflaterComment =
                (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The comment editor is inflated without a parent, so it is not part of this view tree;
        // onResume shows it as a separate window, and it starts hidden.
        rl_comment = (RelativeLayout) inflaterComment.inflate(R.layout.layout_comment, null);
        rl_comment.setVisibility(View.GONE);
        // A tap on the overlay outside the input ends comment input and keeps the typed text.
        rl_comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	mMainActivity.sendAnalyticsEvent("アップロード画面", "コメント入力", "範囲外押下", null);
        		finishCommentInputMode();
            }
        });

        mCommentLayout = (LinearLayout) mRoot.findViewById(R.id.commentLayout);
        // The caption starts centered, matching position type 1.
        mCommentViewPosType = 1;
        mCommentLayout.setGravity(Gravity.CENTER);
        mCommentText = (TextView) mRoot.findViewById(R.id.commentText);
        mCommentText.setOnClickListener(this);

        mCommentInput = (ImeInterceptEditText) rl_comment.findViewById(R.id.commentInput);
        // A Back key pressed while the keyboard is up reaches this listener before the IME; input
        // mode ends, and returning false still lets the key close the keyboard.
        mCommentInput.setOnKeyPreImeListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
                    mMainActivity.sendAnalyticsEvent("アップロード画面", "コメント入力", "BackキーでIME閉じる", null);
                	finishCommentInputMode();
                }
				return false;
			}
        });

        mCommentInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Ends input on the Done action, which comes without a key event, or on an Enter
				// key event. Returning false leaves the default editor handling in place.
				if((event == null && actionId == EditorInfo.IME_ACTION_DONE) ||
						(event != null && event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER)) {
                	mMainActivity.sendAnalyticsEvent("アップロード画面", "コメント入力", "入力完了", null);
					finishCommentInputMode();
				}
				Logger.v(TAG, "editor action");
				return false;
			}
        });

        // Drags the caption up and down over the picture and, on release, snaps it to a top,
        // center or bottom band.
        mCommentText.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true only for drag steps, so a tap that stays within the slop reaches
				// the view's own handling and fires the click that opens editing.
				boolean ret = false;
				// The caption cannot be dragged while draw mode is on.
				if(!mIsDrawStart) {
					Logger.v(TAG, "moveY : " + (int)event.getRawY());
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						mTouchStartX = (int)event.getX();
						mTouchStartY = (int)event.getY();
						motionEventAction = 0;
						Logger.v(TAG, "comment Down");
					} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
						// The first move beyond the slop on either axis starts a drag, although
						// only the vertical movement is used afterwards.
						if(motionEventAction == 0 && (Math.abs(event.getY() - mTouchStartY) > mTouchSlop
								|| Math.abs(event.getX() - mTouchStartX) > mTouchSlop)) {

							motionEventAction = HORIZONTAL_SLIDE;

							mTouchMoveY = (int)event.getRawY();
							ret = true;

						} else if(motionEventAction == HORIZONTAL_SLIDE) {
							motionEventAction = HORIZONTAL_SLIDE;
							Logger.v(TAG, "comment Move :" + ((int)event.getRawY() - mTouchMoveY) + " : " + mTouchMoveY + " : " + (int)event.getRawY() + " : " + mCommentText.getTop());
							// Moves the caption by the raw Y change since the last event: a top of
							// 300 and a 20-pixel move down puts it at 320. mTouchMoveY then
							// advances, so each step adds only its own change.
							int moveY = mCommentText.getTop() + ((int)event.getRawY() - mTouchMoveY);
							mCommentText.layout(0, moveY, mCommentText.getRight(), mCommentText.getHeight()+moveY);
							mTouchMoveY = (int)event.getRawY();
							ret = true;
						}
					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						Logger.v(TAG, "comment UP");
						mTouchStartX = 0;
						mTouchStartY = 0;
						if(motionEventAction == HORIZONTAL_SLIDE) {
							// Setting 1 stops further MOVE events from continuing the drag until a
							// new DOWN resets the phase to 0.
							motionEventAction = 1;
							// The drop point picks one of three bands of the picture frame. With a
							// height of 1200, a raw Y below 400 means top (0), above 800 means
							// bottom (2), and anything else means center (1); the gravity change
							// then snaps the caption into place.
							int height = mPictureFrame.getHeight();
							if((int)event.getRawY() < (height / 3)) {
								mCommentViewPosType = 0;
								mCommentLayout.setGravity(Gravity.TOP);
							} else if((int)event.getRawY() > ((height / 3) * 2)) {
								mCommentViewPosType = 2;
								mCommentLayout.setGravity(Gravity.BOTTOM);
							} else {
								mCommentViewPosType = 1;
								mCommentLayout.setGravity(Gravity.CENTER_VERTICAL);
							}
							ret = true;
						}
					}
				}
				return ret;
			}
        });

        mWm = (WindowManager)mMainActivity.getSystemService(Context.WINDOW_SERVICE);

        // The overlay fills the screen, asks for the keyboard to stay visible and is translucent;
        // FLAG_NOT_TOUCH_MODAL and FLAG_WATCH_OUTSIDE_TOUCH let touches outside the window go to
        // the windows behind it.
        params = new WindowManager.LayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        		WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
        		WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
        		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;

        // Three candidate caption Y positions: the margin from the top, half the container height,
        // and the margin from the bottom.
        int margin = mMainActivity.getResources().getDimensionPixelSize(R.dimen.comment_position_margin_size);
        mCommentPosY[0] = margin;
        mCommentPosY[1] = container.getHeight() / 2;
        mCommentPosY[2] = container.getHeight() - margin;

        mIsDrawStart = false;
		drawTools = (LinearLayout)mRoot.findViewById(R.id.drawTools);

		// 画像をコンテナ内に収めるサイズ
        BitmapFactory.Options bmpOp = new BitmapFactory.Options();
		// Reads only the dimensions of tmp.jpg, without decoding pixels, to size the drawing
		// layer.
		bmpOp.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(tmpfilePath, bmpOp);

		double fileWidth = bmpOp.outWidth;
		double fileHeight = bmpOp.outHeight;

		// Fits the picture inside the container while keeping its aspect. In a 1080×1600
		// container, a 1008×756 picture scaled to full height would be about 2133 wide, which is
		// too wide, so it is scaled to full width instead: 1080×810.
		double scaleH = container.getHeight() / fileHeight;
		int resizeHeight = container.getHeight();
		int resizeWidth = (int) (fileWidth * scaleH);
		if((fileWidth * scaleH) > container.getWidth() ){
			double scaleW =  container.getWidth() / fileWidth;

			resizeHeight = (int) (fileHeight * scaleW);
			resizeWidth = container.getWidth();
		}

		// The drawing layer takes the picture's displayed size, so on submit its strokes can be
		// stretched onto the full picture. It starts with drawing off and the pen in black.
		drawView = (TouchPaint)mRoot.findViewById(R.id.drawView);
		ViewGroup.LayoutParams lp= drawView.getLayoutParams();
		lp.width = resizeWidth;
		lp.height = resizeHeight;
		drawView.setLayoutParams(lp);
		drawView.changeColor(Color.BLACK);
		drawView.setDrawStatus(false);

		// TouchPaint reports stroke events here. A stroke start hides the tools, caption, hint
		// (while the hint preference is still on) and header; a stroke end brings them back and
		// shows the undo button tinted with the last stroke's color. DATA_ZERO hides undo once
		// nothing is left.
		Handler h = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				if(msg.what == TouchPaint.MESSAGE_DRAW_START) {
					drawTools.setVisibility(View.GONE);
					if(!TextUtils.isEmpty(mCommentText.getText())) {
						mCommentLayout.setVisibility(View.GONE);
					}
		            if(Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-is-visible-comment-hint",1) == 1 ){
		            	commentHintLayout.setVisibility(View.GONE);
		            }
					mLinearLayoutHeader.setVisibility(View.GONE);
				} else if(msg.what == TouchPaint.MESSAGE_DRAW_END) {
					drawTools.setVisibility(View.VISIBLE);
					btnDrawBack.setVisibility(View.VISIBLE);
					btnDrawBack.setBackgroundColor(drawView.getLastColorData());
					if(!TextUtils.isEmpty(mCommentText.getText())) {
						mCommentLayout.setVisibility(View.VISIBLE);
					}
		            if(Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-is-visible-comment-hint",1) == 1 ){
		            	commentHintLayout.setVisibility(View.VISIBLE);
		            }
					mLinearLayoutHeader.setVisibility(View.VISIBLE);
				} else if(msg.what == TouchPaint.MESSAGE_DRAW_DATA_ZERO) {
					btnDrawBack.setVisibility(View.GONE);
				} else if(msg.what == TouchPaint.MESSAGE_DRAW_CANCEL) {

				}
			}
		};
		drawView.setHandler(h);

		btnDrawStart = (ImageButton)mRoot.findViewById(R.id.btnDrawStart);
		btnDrawStart.setBackgroundColor(Color.TRANSPARENT);
		btnDrawStart.setOnClickListener(this);

		btnDrawBack = (ImageButton)mRoot.findViewById(R.id.btnDrawBack);
		btnDrawBack.setOnClickListener(this);
		btnDrawBack.setOnLongClickListener(this);

		colorPallet = (LinearLayout)mRoot.findViewById(R.id.colorPallet);

		// Hit-tests the raw touch point against each swatch in the palette's first child, with
		// each swatch's right edge widened by 25 pixels. The first swatch hit sets both the start
		// button's tint and the pen color. Returning true makes the palette take every touch,
		// moves included, so sliding across it keeps changing the color.
		colorPallet.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int menuCnt = ((LinearLayout)((LinearLayout)v).getChildAt(0)).getChildCount();
				for(int i = 0; i < menuCnt; i++) {
					View colorView = ((LinearLayout)((LinearLayout)v).getChildAt(0)).getChildAt(i);
					int viewId = colorView.getId();
					Rect r = new Rect();
					colorView.getGlobalVisibleRect(r);
					r.right = r.right + 25;
					if(!r.contains((int)event.getRawX(), (int)event.getRawY())) {
						continue;
					}

					if(viewId == R.id.colorSelectBlack) {
						btnDrawStart.setBackgroundColor(Color.BLACK);
						drawView.changeColor(Color.BLACK);
					} else if(viewId == R.id.colorSelectGray) {
						btnDrawStart.setBackgroundColor(Color.GRAY);
						drawView.changeColor(Color.GRAY);
					} else if(viewId == R.id.colorSelectWhite) {
						btnDrawStart.setBackgroundColor(Color.WHITE);
						drawView.changeColor(Color.WHITE);
					} else if(viewId == R.id.colorSelectRed) {
						btnDrawStart.setBackgroundColor(Color.RED);
						drawView.changeColor(Color.RED);
					} else if(viewId == R.id.colorSelectGreen) {
						btnDrawStart.setBackgroundColor(Color.GREEN);
						drawView.changeColor(Color.GREEN);
					} else if(viewId == R.id.colorSelectBlue) {
						btnDrawStart.setBackgroundColor(Color.BLUE);
						drawView.changeColor(Color.BLUE);
					} else if(viewId == R.id.colorSelectYellow) {
						btnDrawStart.setBackgroundColor(Color.YELLOW);
						drawView.changeColor(Color.YELLOW);
					} else if(viewId == R.id.colorSelectPurple) {
						int color = Color.parseColor("#800080");
						btnDrawStart.setBackgroundColor(color);
						drawView.changeColor(color);
					} else if(viewId == R.id.colorSelectBrown) {
						int color = Color.parseColor("#A52A2A");
						btnDrawStart.setBackgroundColor(color);
						drawView.changeColor(color);
					} else if(viewId == R.id.colorSelectPink) {
						int color = Color.parseColor("#FFC0CB");
						btnDrawStart.setBackgroundColor(color);
						drawView.changeColor(color);
					}
					break;
				}

				return true;
			}

		});
		// The palette shows only in draw mode.
		colorPallet.setVisibility(View.GONE);
        // The hint preference stays 1 until comment input is opened for the first time; after that
        // the hint no longer appears.
        int is_visible_comment_hint = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-is-visible-comment-hint",1);
        commentHintLayout = (LinearLayout)mRoot.findViewById(R.id.commentHintLayout);
        commentTextHint = (TextView)mRoot.findViewById(R.id.commentTextHint);
        commentTextHint.setOnClickListener(this);
        if(is_visible_comment_hint == 1) {
        	commentHintLayout.setVisibility(View.VISIBLE);
        } else {
        	commentHintLayout.setVisibility(View.GONE);
        }

        return mRoot;

    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v){

    	// One handler for every button, chosen by view id. Submit validates, stores the chosen
    	// settings, writes any filter and drawing into tmp.jpg and starts uploadInfoThread; the
    	// other branches switch between comment, draw and filter modes or open setting dialogs.
    	if( v.getId() == R.id.submit_data ){
    		//投稿ボタン押下時の処理

    		Logger.v("test","onClick:"+"submit_data");
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "アップロードボタン", "", null);

    	        // Storage and connectivity are checked again at submit; either failure only shows
    	        // a dialog, and nothing is sent.
    	        boolean isext = Utils.isExternalStorageMount(mMainActivity);
    	        if(!isext){
	    	        mMainActivity.dialogError(
                            getResources().getString(R.string.label_text_error_storage_write), false, false);
    	        }else if ( !Utils.isOnline(mMainActivity)) {
                    mMainActivity.dialogError(
                            getResources().getString(R.string.label_text_error_update), false, false);
    	        }else{

                    // The spinner dialog cannot be cancelled; the submit worker's finally block
                    // dismisses it whatever the outcome.
                    progressDialog = new ProgressDialog(mMainActivity);
                    // プログレス ダイアログのメッセージを設定します
                    progressDialog.setMessage(getResources().getString(R.string.label_text_dialog_uploading));
                    // プログレス ダイアログのスタイルを設定します
                    // スタイル・パラメータは、STYLE_SPINNER（くるくる）
                    // または STYLE_HORIZONTAL（棒グラフ）の
                    // いずれかを選択できます。今回は STYLE_SPINNERにします
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // set this progress dialog cancelable or not
                    progressDialog.setCancelable(false);
                    // 最後にプログレス ダイアログを表示させます
                    progressDialog.show();



	        		// A video sends its measured length. A picture sends the chosen entry and
	        		// stores it under the key that onCreateView falls back to next time.
	        		if(video_sec_int > 0){
	        			view_sec = String.valueOf(video_sec_int);
	        		}else{
		    	        view_sec = String.valueOf(adapter_view_sec[selected_view_sec]);
	        			//Preference保存
                        Preferences.saveInt(mMainActivity.getApplicationContext(), adapter_view_sec[selected_view_sec], "pref-key-view-sec");
	        		}

		    	    // The viewer limit and retention are stored the same way, as fallbacks for the
		    	    // next screen.
		    	    view_limit = String.valueOf(selected_view_limit);
                    //Preference保存
                    Preferences.saveInt(mMainActivity.getApplicationContext(), selected_view_limit, "pref-key-view-limit");

		    	    expired_sec = String.valueOf(adapter_expired_sec[selected_expired_sec]);
                    //Preference保存
                    Preferences.saveInt(mMainActivity.getApplicationContext(), adapter_expired_sec[selected_expired_sec], "pref-key-expired-sec");

		    	    Logger.v("test",view_sec+"/"+view_limit+"/"+expired_sec);
		    	    if(mSelectedFilter != UploadFragment.FILTER_NOMAL || drawView.checkDrawData()){
		    	    	// tmp.jpg is made again from the original first, so that a submit after a
		    	    	// failed one does not filter and draw on an already edited picture.
		    	    	mosaicPic = bitmapResize(filePath);
		    	    	//ファイル上書き
				    	File tmpPath =  new File(tmpfilePath);

				    	FileInputStream fis = null;
						try {
							fis = new FileInputStream(tmpPath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

                        Bitmap mutable_bmp = BitmapFactory.decodeStream(fis);
                        try {
                        	if (fis != null) fis.close();
                        } catch (IOException e) {
                        	e.printStackTrace();
                        }
                        // Canvas needs a mutable bitmap to paint the drawing onto, so the decoded
                        // tmp.jpg is copied as mutable first.
                        Bitmap bitmap_image = mutable_bmp.copy(mutable_bmp.getConfig(), true);
                        GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
                        // Each branch renders the full-size picture through the chosen filter and
                        // sets picEditFlag, so uploadInfoThread uploads the result again.
                        // FILTER_NOMAL matches none of the branches and leaves the bitmap as
                        // decoded.
                        if(mSelectedFilter == FILTER_MONOCHROME) {
                    	     mImage.setImage(bitmap_image);
    				    	 Logger.v("test","フィルター："+tmpfilePath);
    				   		 mImage.setFilter(new GPUImageGrayscaleFilter());

    				   		bitmap_image = mImage.getBitmapWithFilterApplied();
    				   	    picEditFlag = 1;
                        }else if(mSelectedFilter == FILTER_BRANNAN) {
                    	     mImage.setImage(bitmap_image);
    				    	 Logger.v("test","フィルター："+tmpfilePath);

    				   		 mImage.setFilter(brannanFilter);
    				   		bitmap_image = mImage.getBitmapWithFilterApplied();

    				   		 picEditFlag = 1;
                        }else if(mSelectedFilter == FILTER_GOTHAM) {
                    	     mImage.setImage(bitmap_image);
    				    	 Logger.v("test","フィルター："+tmpfilePath);

    				   		 mImage.setFilter(gothamFilter);
    				   		 bitmap_image = mImage.getBitmapWithFilterApplied();

    				   		 picEditFlag = 1;
                        }else if(mSelectedFilter == FILTER_HEFE) {
                    	     mImage.setImage(bitmap_image);
    				    	 Logger.v("test","フィルター："+tmpfilePath);

    				   		 mImage.setFilter(hefeFilter);
    				   		 bitmap_image = mImage.getBitmapWithFilterApplied();

    				   		 picEditFlag = 1;
                        }else if(mSelectedFilter == FILTER_LORDKELVIN) {
                    	     mImage.setImage(bitmap_image);
    				    	 Logger.v("test","フィルター："+tmpfilePath);

    				   		 mImage.setFilter(lordkelvinFilter);
    				   		bitmap_image =  mImage.getBitmapWithFilterApplied();

    				   		 picEditFlag = 1;
                        }else if(mSelectedFilter == FILTER_NASHVILLE) {
                    	     mImage.setImage(bitmap_image);
    				    	 Logger.v("test","フィルター："+tmpfilePath);

    				   		 mImage.setFilter(nashvilleFilter);
    				   		bitmap_image =  mImage.getBitmapWithFilterApplied();

    				   		 picEditFlag = 1;

                        }else if(mSelectedFilter == FILTER_XPRO) {
                    	     mImage.setImage(bitmap_image);
    				    	 Logger.v("test","フィルター："+tmpfilePath);

    				   		 mImage.setFilter(xproFilter);

    				   		bitmap_image =  mImage.getBitmapWithFilterApplied();
    				   		picEditFlag = 1;
                        }

                        // The drawing layer was sized to the picture's aspect in onCreateView, so
                        // stretching its cache to the bitmap's size keeps strokes where they were
                        // drawn: a 1080×810 layer on a 1008×756 picture is scaled by about 0.93 on
                        // both axes.
                        if(drawView.checkDrawData()){
                    	     drawView.setDrawingCacheEnabled(true);
                    	     Bitmap drawBitmap = drawView.getDrawingCache();
                    	     drawBitmap = Bitmap.createScaledBitmap(drawBitmap, bitmap_image.getWidth(), bitmap_image.getHeight(), false);
                    	     Canvas canvas = new Canvas(bitmap_image);
                    	     canvas.drawBitmap(drawBitmap,0,0,null);
                    	     picEditFlag = 1;
                        }

				    	FileOutputStream outputStream = null;
						try {
							outputStream = new FileOutputStream(tmpPath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
				    	// Overwrites tmp.jpg at JPEG quality 100. uploadInfoThread reads this file
				    	// again, so the edit must be on disk before it starts.
				    	bitmap_image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				    	try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

                        // The full-size bitmap is freed here because from now on only the file is
                        // used.
                        if(!bitmap_image.isRecycled()){
                        	bitmap_image.recycle();
                        }
		    	    }
		    	    // Runs for every submit, edited or not; with no edit and no earlier failure,
		    	    // it only waits for the upload started in onCreateView.
		    	    uploadInfoThread();
	    	    }


    	}else if( v.getId() == R.id.spinner_view_sec){

    		//閲覧秒数選択処理

    		Logger.v("test","onClick:"+"spinner_view_sec");
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "閲覧秒数ボタン", "", null);
    		// An open comment editor is closed first, keeping its text, so the dialog is not drawn
    		// under the overlay.
    		if(rl_comment.getVisibility() == View.VISIBLE) {
        		finishCommentInputMode();
    		}
    		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            builder.setTitle(R.string.label_view_sec);
            builder.setSingleChoiceItems(adapter_view_sec_label , selected_view_sec,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int item){
                    	// Stores the index, not the seconds. A 0-second entry shows a warning
                    	// toast but is still accepted.
                    	selected_view_sec = item;
                        if(adapter_view_sec[item] == 0) {
	                    	Toast.makeText(mMainActivity,
	            					getResources().getString(R.string.label_toast_view_sec_unlimited), Toast.LENGTH_LONG).show();
                        }
                        text_view_sec.setText(adapter_view_sec_label[item]);
                        alertDialog.dismiss();

                    }
            });
            alertDialog = builder.create();
            alertDialog.show();

    	}else if( v.getId() == R.id.spinner_view_limit){
    		//閲覧人数選択処理

    		mMainActivity.sendAnalyticsEvent("アップロード画面", "閲覧人数ボタン", "", null);
    		Logger.v("test","onClick:"+"spinner_view_limit");
    		if(rl_comment.getVisibility() == View.VISIBLE) {
        		finishCommentInputMode();
    		}

    		// The field accepts digits only, at most 8 of them, so the largest value, 99999999,
    		// fits an int and parseInt below cannot overflow.
    		final EditText edit_view_limit = new EditText(mMainActivity);
            edit_view_limit.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_view_limit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

            edit_view_limit.setHint(R.string.label_unlimited);
            if(selected_view_limit != 0){
            	edit_view_limit.setText(String.valueOf(selected_view_limit));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            builder.setTitle(R.string.label_view_limit);
            builder.setView(edit_view_limit);

            // Button定義
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String get_view_limit = edit_view_limit.getText().toString();
                    // Non-digits are stripped in case the keyboard lets any through; an empty
                    // field becomes 0, meaning unlimited, and "0012" becomes 12.
                    get_view_limit = get_view_limit.replaceAll("[^0-9]", "");
                    if(get_view_limit.isEmpty()){
                    	get_view_limit = "0";
                    }
                    selected_view_limit = Integer.parseInt(get_view_limit);
                    if(selected_view_limit == 0){
                    	text_view_limit.setText(getResources().getString(R.string.label_unlimited));
                    }else{
                    	text_view_limit.setText(selected_view_limit+getResources().getString(R.string.label_people));
                    }
                    alertDialog.dismiss();
                }
            });


            alertDialog = builder.create();
            // Opens the keyboard when the field gets focus inside the dialog.
            edit_view_limit.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        alertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
         // Dialog表示
            alertDialog.show();


    	}else if( v.getId() == R.id.spinner_expired_sec){
    		//保存期間
    		Logger.v("test","onClick:"+"spinner_expired_sec");
			mMainActivity.sendAnalyticsEvent("アップロード画面", "保存期間ボタン", "", null);
			if(rl_comment.getVisibility() == View.VISIBLE) {
        		finishCommentInputMode();
			}

            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            builder.setTitle(R.string.label_expired_sec);
            // Same single-choice pattern as view seconds: the index is stored and its label shown.
            builder.setSingleChoiceItems(adapter_expired_sec_label , selected_expired_sec,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int item){
                    	selected_expired_sec = item;
                    	text_expired_sec.setText(adapter_expired_sec_label[item]);
                        alertDialog.dismiss();

                    }
            });
            alertDialog = builder.create();
            alertDialog.show();

    	}else if(v.getId() == R.id.pictureFrame) {
			// Opens comment input only when draw mode is off, the filter strip is closed and there
			// is no caption yet; an existing caption is edited by tapping the caption itself.
			// Opening also stores 0, so the hint stays hidden from then on.
			if(!mIsDrawStart && !mIsOpenMenu && TextUtils.isEmpty(mCommentText.getText().toString())) {
            	mMainActivity.sendAnalyticsEvent("アップロード画面", "コメント入力", "ON", null);
				//	コメント入力モードに移行
				rl_comment.setVisibility(View.VISIBLE);
	    		mCommentLayout.setVisibility(View.GONE);
	    		btnDrawStart.setVisibility(View.GONE);
	    		commentHintLayout.setVisibility(View.GONE);
	            int is_visible_comment_hint = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-is-visible-comment-hint",1);
	            if(is_visible_comment_hint == 1) {
	            	Preferences.saveInt(mMainActivity.getApplicationContext(), 0, "pref-key-is-visible-comment-hint");
	            }
			}

			// A tap while the strip is open only closes the strip, because the check above already
			// skipped comment input in that case.
			if(mIsOpenMenu) {
				mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルターメニュー", "範囲外タップで閉じる", null);
					filter_scroll_view.setVisibility(View.GONE);
					mIsOpenMenu = false;
			}
    	} else if(v.getId() == R.id.btnDrawStart) {
			// Leaving draw mode brings back the header, footer and submit button. Entering it
			// resets the pen to black whatever swatch was chosen before, closes the filter strip
			// and swaps submit for the finish button.
			if(mIsDrawStart) {
	        	mMainActivity.sendAnalyticsEvent("アップロード画面", "お絵かき", "OFF", null);
				mIsDrawStart = false;
				drawView.setDrawStatus(mIsDrawStart);
				btnDrawStart.setBackgroundColor(Color.TRANSPARENT);
				btnDrawBack.setVisibility(View.GONE);
				colorPallet.setVisibility(View.GONE);
				mLinearLayoutHeader.setVisibility(View.VISIBLE);
				mLinearLayoutFooter.setVisibility(View.VISIBLE);
				submit_data.setVisibility(View.VISIBLE);
				mBtnFinishDraw.setVisibility(View.GONE);
			} else {
	        	mMainActivity.sendAnalyticsEvent("アップロード画面", "お絵かき", "ON", null);
				mIsDrawStart = true;
				drawView.setDrawStatus(mIsDrawStart);
				btnDrawStart.setBackgroundColor(Color.BLACK);
				drawView.changeColor(Color.BLACK);
				// The undo button appears only when there are strokes to undo.
				if(drawView.checkDrawData()) {
					btnDrawBack.setVisibility(View.VISIBLE);
				}
				colorPallet.setVisibility(View.VISIBLE);
				mLinearLayoutFooter.setVisibility(View.GONE);
				filter_scroll_view.setVisibility(View.GONE);
				mIsOpenMenu = false;
				submit_data.setVisibility(View.GONE);
				mBtnFinishDraw.setVisibility(View.VISIBLE);
			}
    	} else if(v.getId() == R.id.btnDrawBack) {
        	mMainActivity.sendAnalyticsEvent("アップロード画面", "お絵描き", "一つ戻るボタン押下", null);
    		// 一つ前の状態に戻す
    		drawView.backDrawData();
    		// After one stroke is undone, the undo button takes the color of the stroke that is
    		// now last; a null color leaves the button as it was.
    		Integer color = drawView.getLastColorData();
    		if(color != null) {
    			btnDrawBack.setBackgroundColor(color);
    			btnDrawBack.setVisibility(View.VISIBLE);
    		}
    	} else if(v.getId() == R.id.pic_edit){
    		// Toggles the filter strip. Opening it ends comment input and draw mode and brings
    		// back every toolbar, so only one editing tool is active at a time.
    		if(mIsOpenMenu){

    			mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタメニュー", "OFF", null);
                filter_scroll_view.setVisibility(View.GONE);

        		mIsOpenMenu = false;

    		}else{
            	mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタメニュー", "ON", null);
    			if(rl_comment.getVisibility() == View.VISIBLE) {
            		finishCommentInputMode();
    			}

                filter_scroll_view.setVisibility(View.VISIBLE);

        		mIsOpenMenu = true;
        		mIsDrawStart = false;

				drawView.setDrawStatus(mIsDrawStart);
				btnDrawStart.setBackgroundColor(Color.TRANSPARENT);
				btnDrawBack.setVisibility(View.GONE);
				colorPallet.setVisibility(View.GONE);
				drawTools.setVisibility(View.VISIBLE);
				mLinearLayoutHeader.setVisibility(View.VISIBLE);
				mLinearLayoutFooter.setVisibility(View.VISIBLE);
    		}

    	} else if(v.getId() == R.id.commentText) {
			// Copies the current caption into the editor so it can be changed; the caption layout
			// is hidden while editing, and finishCommentInputMode puts the new text back.
			if(!mIsDrawStart) {
	        	mMainActivity.sendAnalyticsEvent("アップロード画面", "コメント入力", "ON", null);
				//	コメント入力モードに移行
				rl_comment.setVisibility(View.VISIBLE);

				if(TextUtils.isEmpty(mCommentText.getText())) {
					mCommentInput.setText("");
				} else {
					mCommentInput.setText(mCommentText.getText());
				}

				mCommentLayout.setVisibility(View.GONE);
				btnDrawStart.setVisibility(View.GONE);
				if(mIsOpenMenu) {
					filter_scroll_view.setVisibility(View.GONE);
					mIsOpenMenu = false;
				}
			}
    	} else if(v.getId() == R.id.btn_finish_draw) {
        	mMainActivity.sendAnalyticsEvent("アップロード画面", "お絵描き", "閉じるボタン", null);
			// Same exit from draw mode as the start button's toggle-off branch, triggered by the
			// finish button.
			if(mIsDrawStart) {
				mIsDrawStart = false;
				drawView.setDrawStatus(mIsDrawStart);
				btnDrawStart.setBackgroundColor(Color.TRANSPARENT);
				btnDrawBack.setVisibility(View.GONE);
				colorPallet.setVisibility(View.GONE);
				mLinearLayoutHeader.setVisibility(View.VISIBLE);
				mLinearLayoutFooter.setVisibility(View.VISIBLE);
				submit_data.setVisibility(View.VISIBLE);
				mBtnFinishDraw.setVisibility(View.GONE);
			}
    	} else if(v.getId() == R.id.normal) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "ノーマル", null);
    		// Normal shows tmp.jpg again as it is on disk.
    		mSelectedFilter = FILTER_NOMAL;
    		imageView.setImageURI(Uri.parse("file://" + tmpfilePath));
		} else if(v.getId() == R.id.monochrome) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "モノクロ", null);
    		mSelectedFilter = UploadFragment.FILTER_MONOCHROME;
            // Each filter button decodes tmp.jpg afresh and renders the whole picture through the
            // filter, for the preview only; the file is not changed until submit.
            GPUImage gpuimage = new GPUImage(mMainActivity.getApplicationContext());
            gpuimage.setImage(BitmapFactory.decodeFile(tmpfilePath));
		    gpuimage.setFilter(new GPUImageGrayscaleFilter());
		    Bitmap bmp = gpuimage.getBitmapWithFilterApplied();
		   	imageView.setImageBitmap(bmp);
		} else if(v.getId() == R.id.brannan) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "brannan", null);
			mSelectedFilter = UploadFragment.FILTER_BRANNAN;
			GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
		    mImage.setImage(BitmapFactory.decodeFile(tmpfilePath));
		    Logger.v("test","フィルター："+tmpfilePath);
		    mImage.setFilter(brannanFilter);
			Bitmap bitmap = mImage.getBitmapWithFilterApplied();
			imageView.setImageBitmap(bitmap);
		} else if(v.getId() == R.id.gotham) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "gotham", null);
    		mSelectedFilter = FILTER_GOTHAM;

			GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
		    mImage.setImage(BitmapFactory.decodeFile(tmpfilePath));
		    Logger.v("test","フィルター："+tmpfilePath);
		    mImage.setFilter(gothamFilter);
		    Bitmap bitmap = mImage.getBitmapWithFilterApplied();
		    imageView.setImageBitmap(bitmap);
		} else if(v.getId() == R.id.hefe) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "hefe", null);
    		mSelectedFilter = FILTER_HEFE;
			GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
		    mImage.setImage(BitmapFactory.decodeFile(tmpfilePath));
		    Logger.v("test","フィルター："+tmpfilePath);
		    mImage.setFilter(hefeFilter);
		    Bitmap bitmap = mImage.getBitmapWithFilterApplied();
		    imageView.setImageBitmap(bitmap);
		} else if(v.getId() == R.id.lordkelvin) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "lordkelvin", null);
    		mSelectedFilter = FILTER_LORDKELVIN;
		    GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
		    mImage.setImage(BitmapFactory.decodeFile(tmpfilePath));
		    Logger.v("test","フィルター："+tmpfilePath);
		    mImage.setFilter(lordkelvinFilter);
		    Bitmap bitmap = mImage.getBitmapWithFilterApplied();
		    imageView.setImageBitmap(bitmap);
		} else if(v.getId() == R.id.nashville) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "nashville", null);
    		mSelectedFilter = FILTER_NASHVILLE;
			GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
		    mImage.setImage(BitmapFactory.decodeFile(tmpfilePath));
		    Logger.v("test","フィルター："+tmpfilePath);
		    mImage.setFilter(nashvilleFilter);
		    Bitmap bitmap = mImage.getBitmapWithFilterApplied();
		    imageView.setImageBitmap(bitmap);
		} else if(v.getId() == R.id.xpro) {
    		mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルタ選択", "xpro", null);
    		mSelectedFilter = FILTER_XPRO;
			GPUImage mImage = new GPUImage(mMainActivity.getApplicationContext());
		    mImage.setImage(BitmapFactory.decodeFile(tmpfilePath));
		    Logger.v("test","フィルター："+tmpfilePath);
		    mImage.setFilter(xproFilter);
		    Bitmap bitmap = mImage.getBitmapWithFilterApplied();
		    imageView.setImageBitmap(bitmap);
		} else if(v.getId() == R.id.commentTextHint) {
        	mMainActivity.sendAnalyticsEvent("アップロード画面", "コメントHint押下", "", null);
			// Same entry into comment input as a tap on the picture, except that the hint
			// preference is stored as 0 without checking it first.
			if(!mIsDrawStart && !mIsOpenMenu && TextUtils.isEmpty(mCommentText.getText().toString())) {
            	mMainActivity.sendAnalyticsEvent("アップロード画面", "コメント入力", "ON", null);
				//	コメント入力モードに移行
				rl_comment.setVisibility(View.VISIBLE);
	    		mCommentLayout.setVisibility(View.GONE);
	    		btnDrawStart.setVisibility(View.GONE);
	    		commentHintLayout.setVisibility(View.GONE);
	            Preferences.saveInt(mMainActivity.getApplicationContext(), 0, "pref-key-is-visible-comment-hint");
			}

			if(mIsOpenMenu) {
				mMainActivity.sendAnalyticsEvent("アップロード画面", "フィルターメニュー", "範囲外タップで閉じる", null);
	    			filter_scroll_view.setVisibility(View.GONE);
					mIsOpenMenu = false;
			}
    	}

    }

    /**
     * Normalizes a source image. It reads the EXIF rotation, decodes a downsampled copy, rotates
     * it upright, saves it as camtmp/tmp.jpg, sets tmpfilePath and returns a 25-pixel-wide copy
     * for the thumbnail. If decoding fails, it returns the error icon and leaves tmp.jpg and
     * tmpfilePath untouched. It is called with the source path and also with tmp.jpg itself after
     * editing.
     */
    public Bitmap bitmapResize(String filePath){
        int degree = 0;
        int nDegree = 0;
		try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // Only the three pure rotations map to an angle; any other tag value, flips included,
            // or an unreadable file leaves 0.
            nDegree = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            //nDegreeの値からExifによる撮影時ずれのため回転が必要がわかる
            //nDegree=6の場合は右90度回転です。
            switch (nDegree) {
            	case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
            	case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
            	case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
            }
            Logger.v("test","一時degree:"+nDegree);
		} catch (IOException e) {
			degree = 0;
			e.printStackTrace();
		}

		File file = new File(filePath);
    	Bitmap bmp = null;
		// tmp.jpg lives in a camtmp folder under the app's external files directory, which is
		// created on first use.
		String tmppath= mMainActivity.getExternalFilesDir(null)+"/camtmp/";
		File file2 = new File(tmppath);
        if (!file2.exists()) {
            file2.mkdirs();
        }

        BitmapFactory.Options bmpOp = new BitmapFactory.Options();
        bmpOp.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bmpOp);
        // The sample size is the smallest integer from 2 up that brings the width to 1024 or less.
        // For a width of 4032: 2016, then 1344, then 1008, so inSampleSize is 4. Widths of 1024 or
        // less decode at full size.
        final int REQUIRED_SIZE = 1024;
        if (REQUIRED_SIZE < bmpOp.outWidth) {
            int scale = 2;

            while (bmpOp.outWidth / scale > REQUIRED_SIZE) {
                // For very wide images the loop stops at 101 instead of searching further.
                if (scale > 100) {
                    break;
                }
                scale++;
            }
            bmpOp.inSampleSize = scale;

        } else {
            bmpOp.inSampleSize = 1;
        }
        bmpOp.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(file.getPath(), bmpOp);
        Bitmap mosaicPic;
        // A decode failure, such as for a video, returns the error icon as the mosaic and writes
        // no file.
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.erricon);
            mosaicPic = bmp;
        } else {
        	Matrix matrix = new Matrix();
        	matrix.postRotate(degree);
			Logger.v("test","一時degree:"+degree);
        	// Rotates by the EXIF angle with filtering on. For 90 or 270 the width and height
        	// swap, so a 1008×756 sample of a ROTATE_90 photo becomes 756×1008.
        	bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        	FileOutputStream fout = null;

			try {
				// Written at JPEG quality 80. A failure to open the file is only logged, and
				// tmpfilePath is set below anyway.
				File file3 = new File(tmppath, "tmp.jpg");
				fout = new FileOutputStream(file3);
			    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} finally {
			    try {
			        if (fout != null)
			            fout.close();
			    } catch (IOException e) {}
			}
			tmpfilePath = tmppath+"tmp.jpg";
			int rote_width = bmp.getWidth();
			int rote_height = bmp.getHeight();
			Logger.v("test","圧縮後の縦横:"+rote_width+":"+rote_height);
			Logger.v("test","一時ファイルパス:"+tmpfilePath);
	    	// Scales to 25 pixels wide while keeping the aspect, rounding the height up: for
	    	// 1008×756, 756 × 25 / 1008 = 18.75, giving 25×19.
	    	double resizeRatio = 25d/rote_width;
			int mozaicW = 25;
			int mozaicH = (int)Math.ceil(rote_height*resizeRatio);
			mosaicPic = Bitmap.createScaledBitmap(bmp, mozaicW, mozaicH, false);
			// The rotated full bitmap is freed; only the file and the small copy remain.
			bmp.recycle();
			int rote_width2 = mosaicPic.getWidth();
			int rote_height2 = mosaicPic.getHeight();
			Logger.v("test","圧縮後のモザイクサムネイル縦横:"+rote_width2+":"+rote_height2);
			Logger.v("test","一時ファイルパス:"+tmpfilePath);
        }
        return mosaicPic;
    }

    /**
     * Background half of submit. It waits for the file upload, uploads again when needed, and then
     * posts the view, limit, retention and caption settings for the returned file_id. It handles
     * the response by opening the share screen or showing an error on the UI thread. Every path
     * ends by dismissing the progress dialog.
     */
    private void uploadInfoThread(){
        Thread thread = new Thread(new Runnable(){
  	      @Override
  	      public void run() {
  	    	// The whole run holds lockObject. wait() releases the lock, so the upload worker can
  	    	// enter its own lockObject blocks to set uploadFlag and notify.
  	    	synchronized(lockObject){
  	    		try {
  	    			Logger.v("test","設定送信待機");
  	    			// Edited submit: after the earlier upload ends, bitmapResize rereads the
  	    			// edited tmp.jpg, saves it again at quality 80 and rebuilds the mosaic, and
  	    			// that file is uploaded. picEditFlag returns to 0, so a later submit uploads
  	    			// again only if it edits again.
  	    			if(picEditFlag == 1){
			    		// An earlier upload still under way ends first, so that its result cannot
			    		// stand for this one.
			    		while(!uploadFlag){
			    			lockObject.wait();
			    		}
			    		uploadFlag = false;
  	    				mosaicPic = bitmapResize(tmpfilePath);
				    	fileUpload();
						picEditFlag = 0;
  	    			}else if(uploadErrorFlag == 1){
			    		uploadFlag = false;
  	    				mosaicPic = bitmapResize(filePath);
				    	fileUpload();
  	    			}

			    	// Waits for the current attempt. With no edit and no earlier failure,
			    	// uploadFlag may already be true, and this passes at once.
			    	while(!uploadFlag){
			    		Logger.v("test","設定送信待機中...");
			    		lockObject.wait();
			    	}

			    	// A failed upload ends with a toast only: the settings are not sent, and a new
			    	// submit retries through the branch above.
			    	if(uploadErrorFlag == 1){
			    		toastHandler.post(new Runnable() {
						    @Override
						    public void run() {
						    	 Toast.makeText(getActivity(), R.string.label_text_error_update, Toast.LENGTH_LONG).show();
						     }
				    	});
			    	}else{
			    		Logger.v("test","設定送信開始");
				    	String token = Preferences.getString(mMainActivity.getApplicationContext(), "token","");
				    	ConnectServer con = new ConnectServer("app-server.example",
		                    "/api/android/save_file_info/", mMainActivity);
				        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

				        // A gallery pick is sent as "0", anything else as "1".
				        String galleryprm = null;
				        if(galleryflag){
				        	 galleryprm = "0";
				        }else{
				        	 galleryprm = "1";
				        }

				        Logger.v("test","galleryprm:"+galleryprm);

                        nameValuePair.add(new BasicNameValuePair("token", token));
                        nameValuePair.add(new BasicNameValuePair("file_id", file_id));
                        nameValuePair.add(new BasicNameValuePair("view_sec", view_sec));
                        nameValuePair.add(new BasicNameValuePair("view_limit", view_limit));
                        nameValuePair.add(new BasicNameValuePair("expired_sec", expired_sec));
				        nameValuePair.add(new BasicNameValuePair("is_original", galleryprm));

				        String comment = mCommentText.getText().toString();
				        // The caption and its band are sent only when there is caption text.
				        if(!TextUtils.isEmpty(comment)) {
				        	nameValuePair.add(new BasicNameValuePair("comment_position_num", String.valueOf(mCommentViewPosType)));
				        	nameValuePair.add(new BasicNameValuePair("comment", comment));
				        }


				        // A null or empty reply counts as a network failure and shows the network
				        // error dialog.
				        String json_data =con.sendPostData(nameValuePair);
				        if(json_data != null && !json_data.equals("")){
					        try {
					            Logger.v("test","設定送信完了");
                                JSONObject o = new JSONObject(json_data);
					            String status = o.getString("status");
					            // Status "1" is success; any other status is read as an error
					            // carrying code and reason fields.
					            if(status.equals("1")){
	                                share_url = o.getString("url");
					            	Logger.v("test","share_url:"+share_url);
                                    expired_date = o.getString("expired_date");
					            	Logger.v("test","expired_date:"+expired_date);
						            // The server's RFC 3339 time is parsed as UTC, turned into
						            // milliseconds, and formatted as local time in the yyyy-MM-dd
						            // kk:mm:ss pattern for the share screen.
						            if(!TextUtils.isEmpty(expired_date)) {
						            	Time parsed_expired_date = new Time();
						            	parsed_expired_date.switchTimezone("UTC");
						            	parsed_expired_date.parse3339(expired_date);
						            	long tmp_expired_date = parsed_expired_date.normalize(false);
						            	expired_date = DateFormat.format("yyyy-MM-dd kk:mm:ss", tmp_expired_date).toString();
						            	Logger.v("test","expired_date:"+expired_date);
						            }
                                    Logger.v("test", "uploadInfoThread:成功");

					    			// This counter goes up on every successful post, pictures
					    			// included.
					    			int mov_ok_count = Preferences.getInt(mMainActivity.getApplicationContext(), "pref-key-movie-ok-count", 0);
					    			mov_ok_count++;
									Preferences.saveInt(mMainActivity.getApplicationContext(), mov_ok_count, "pref-key-movie-ok-count");

					    			// Both branches hand the same set of values to a share screen.
					    			// A video passes tmpfilePath, and a picture passes the renamed
					    			// file.
					    			if(extension.equals("mp4")){

                                        mMainActivity.sendAnalyticsEvent("アップロード画面", "シェア画面(動画)表示", "", null);
                                        //ShareVideoFragment呼び出し
                                        Bundle args = new Bundle();
                                        args.putString("hash", hash);
                                        args.putString("share_url", share_url);
                                        args.putString("thumb_data", "");
                                        args.putString("extension", extension);
                                        args.putString("file_id", file_id);
                                        args.putString("view_sec", view_sec);
                                        args.putString("view_limit", view_limit);
                                        args.putString("is_original", galleryprm);
                                        args.putString("expired_sec", expired_sec);
                                        args.putString("expired_date", expired_date);
                                        args.putString("created", "");
                                        args.putString("filePath",tmpfilePath);
                                        args.putString("thumbPath",thumbPath);
                                        args.putBoolean("intent_flag", intentflag);
					    				if(!TextUtils.isEmpty(mCommentText.getText())) {
					                        args.putString("comment", mCommentText.getText().toString());
					                        args.putString("comment_position_num", String.valueOf(mCommentViewPosType));
					    				}


					                    // A share fragment already known to the manager under its
					                    // tag is reused; otherwise a new one is made.
					                    ShareVideoFragment shareVideoFragment = (ShareVideoFragment)mMainActivity.getSupportFragmentManager()
					                    	.findFragmentByTag(ShareVideoFragment.TAG);
					                    if(shareVideoFragment == null) {
					                    	shareVideoFragment = ShareVideoFragment.newInstance();
					                    }
					                    shareVideoFragment.setDatas(args);

					                    //ポップ操作

					                    FragmentManager mFm = mMainActivity.getSupportFragmentManager();
					                    // Pops the top back-stack entry before replacing, so the
					                    // share screen takes that place instead of stacking above
					                    // it.
					                    mFm.popBackStack();
					                    FragmentTransaction ft = mFm.beginTransaction();
							            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					                    ft.replace(R.id.MainFrame,
					                    		shareVideoFragment, ShareVideoFragment.TAG);
					                    ft.addToBackStack(null);
					                    ft.commit();

					    			}else{
					                    String saveDir = null;

					                    saveDir  = mMainActivity.getExternalFilesDir(null)+"/"+"camtmp"+"/";
					                    String savePath = saveDir+file_id+".jpg";
					                    // tmp.jpg is renamed to file_id.jpg in the same folder, so
					                    // this copy stays for the share screen and the next
					                    // bitmapResize writes a fresh tmp.jpg.
					                    File old_file = new File(tmpfilePath);
					                    File new_file = new File(savePath);
					                    old_file.renameTo(new_file);
					                    Logger.v("test","テンポラリファイルrename:"+new_file);


                                        mMainActivity.sendAnalyticsEvent("アップロード画面", "シェア画面(静止画)表示", "", null);
				        	            Bundle args = new Bundle();
					                    args.putString("hash", hash);
	                                    args.putString("share_url", share_url);
					                    args.putString("thumb_data", "");
					                    args.putString("extension", extension);
                                        args.putString("file_id", file_id);
                                        args.putString("view_sec", view_sec);
                                        args.putString("view_limit", view_limit);
					                    args.putString("is_original", galleryprm);
                                        args.putString("expired_sec", expired_sec);
                                        args.putString("expired_date", expired_date);
					                    args.putString("created", "");
					                    args.putString("filePath",savePath);
					                    args.putString("thumbPath",thumbPath);
					                    args.putBoolean("intent_flag", intentflag);
					    				if(!TextUtils.isEmpty(mCommentText.getText())) {
					                        args.putString("comment", mCommentText.getText().toString());
					                        args.putString("comment_position_num", String.valueOf(mCommentViewPosType));
					    				}


					                    ShareImageFragment shareImageFragment = (ShareImageFragment)mMainActivity.getSupportFragmentManager()
					                    	.findFragmentByTag(ShareImageFragment.TAG);
					                    if(shareImageFragment == null) {
					                    	shareImageFragment = ShareImageFragment.newInstance();
					                    }
					                    shareImageFragment.setDatas(args);

					                    //ポップ操作

					                    FragmentManager mFm = mMainActivity.getSupportFragmentManager();
					                    mFm.popBackStack();
					                    FragmentTransaction ft = mFm.beginTransaction();
							            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					                    ft.replace(R.id.MainFrame,
					                    		shareImageFragment, ShareImageFragment.TAG);
					                    ft.addToBackStack(null);
					                    ft.commit();

					    			}
					            }else{
                                    String code = o.getString("code");
					            	Logger.v("test","code:"+code);
                                    final String reason = o.getString("reason");
					            	Logger.v("test","reason:"+reason);
					            	// A 401 from the settings post is handled on the UI thread:
					            	// one token refresh and a retry, then an error dialog.
					            	if(code.equals("401")){
					            		Logger.v("test","uploadInfoThread:トークン期限切れ");

									    imgHandler.post(new Runnable() {
									         @Override
									         public void run() {
									        	 // After the refresh, uploadInfoThread starts over.
									        	 // uploadFlag is still true and picEditFlag and
									        	 // uploadErrorFlag are 0, so the new worker goes
									        	 // straight to the settings post.
									        	 if(!refreshTokenFlag2){
								    		    	TokenManager vm = new TokenManager(mMainActivity.getApplicationContext());
								    		    	String ucode = Preferences.getString(mMainActivity.getApplicationContext(), "ucode","");
								    		    	Logger.v("test","refresh token");
								    		    	vm.refresh_token(ucode);
				     				    			refreshTokenFlag2 = true;
				     					    		uploadInfoThread();
									        	 }else{
	     				    				   			Logger.v("test","uploadInfoThread:トークン再発行エラー");
	     				    				   			mMainActivity.dialogError(reason, false, false);
									        	 }
							  		    	}
							  		    });
					            	}else{
				    				   	    Logger.v("test","uploadInfoThread:その他エラー:"+reason);
				    				   	    imgHandler.post(new Runnable() {
										   @Override
										   public void run() {
									        	 mMainActivity.dialogError(reason, false, false);
								  		    }
								  		    });
					            	}
					            }
					        } catch (JSONException e) {
	    				    	// A reply that is not valid JSON, or lacks an expected field,
	    				    	// shows the generic failure dialog.
	    				    	Logger.v("test","uploadInfoThread:Jsonエラー:"+json_data+":"+e);

							    imgHandler.post(new Runnable() {
								   @Override
								   public void run() {
								        mMainActivity.dialogError(
                                                getResources().getString(R.string.label_text_error_failed), false, false);
						  		    }
						  		});
					        }
				        }else{
	    				   	Logger.v("test","uploadInfoThread:ネットワーク接続エラー");

	    				   	imgHandler.post(new Runnable() {
							   @Override
							   public void run() {
							        mMainActivity.dialogError(
                                            getResources().getString(R.string.label_text_error_network), false, false);
					  		    }
					  		});
				        }
			    	}
  	    		} catch (InterruptedException e) {
	    			Logger.v("test","uploadInfoThread:InterruptedException:"+e);
	    			imgHandler.post(new Runnable() {
					   @Override
					   public void run() {
					        mMainActivity.dialogError(
                                    getResources().getString(R.string.label_text_error_unexpected), false, false);
			  		    }
			  		});

  	    		} catch (final Exception e) {
	    			Logger.v("test","uploadInfoThread:その他エラー:"+e);
				    imgHandler.post(new Runnable() {
					   @Override
					   public void run() {
					        mMainActivity.dialogError(
                                    getResources().getString(R.string.label_text_error_unexpected), false, false);
			  		    }
			  		});
  	    		} finally {
  	    			// Runs on every path, including errors, so the non-cancelable dialog always
  	    			// goes away.
  	    			if (progressDialog.isShowing()) {
  	    				progressDialog.dismiss();
  	    			}
  	    		}
   	    	}
  	      }
        });
        thread.start();
    }

    /**
     * Only raises the flag; the upload worker acts on it at its next check.
     */
    public void uplodeCancel(){
    	uploadcancelFlag = true;
    }

    /**
     * Sends tmp.jpg, its hash, the token and the mosaic thumbnail in one multipart POST from a new
     * thread. It stores file_id on success and always ends an attempt by setting uploadErrorFlag
     * and then uploadFlag under lockObject with notify. The single exception is a 401, which gets
     * one token refresh and a new fileUpload call.
     */
    public void fileUpload(){

    	// When offline, no worker starts. Setting uploadErrorFlag to 1 makes the next submit retry
    	// the upload from the original file, and uploadFlag is set and notified as every other
    	// failure does, so a waiting submit ends. The dialog goes through imgHandler, because the
    	// submit worker calls this too.
    	if ( !Utils.isOnline(mMainActivity)) {
    		imgHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				mMainActivity.dialogError(
    						getResources().getString(R.string.label_text_error_network), false, false);
    			}
    		});
	    	uploadErrorFlag = 1;
	    	synchronized (lockObject) {
	    	    uploadFlag = true;
	    	    lockObject.notify();
	    	}
        }else{
            // Cleared before the worker starts, so a waiting submit cannot take the previous
            // result for this one.
            uploadFlag = false;
	        Thread thread = new Thread(new Runnable(){
	  	      @Override
	  	      public void run() {
	  				try {
	    				// This locks only this Runnable; the handoff to the submit worker goes
	    				// through the lockObject blocks below.
	    				synchronized(this){
	    					uploadcancelFlag = false;
	    					uploadErrorFlag = 0;
					    	File upfile = new File(tmpfilePath);

					    	MultipartEntity entity = new MultipartEntity();

					    	String token = Preferences.getString(mMainActivity.getApplicationContext(), "token","");
					    	StringBody  sbToken = new StringBody (token);
					    	entity.addPart("token", sbToken);
					    	// The hash covers the current tmp.jpg, so an upload after an edit
					    	// sends a different value; it is also passed on to the share screen.
					    	hash = Encrypter.cryptFile(tmpfilePath, "SHA-1");
					    	StringBody  hashToken = new StringBody (hash);
					    	entity.addPart("hash",hashToken);
					    	Logger.v("test", "upfile:"+upfile.length());

					    	if(uploadcancelFlag){
					    		uploadcancelFlag = false;
					    		Logger.v("test","アップロードキャンセルしたった:");

					    	}else{
						    	Logger.v("test","アップロードフラグ:"+uploadcancelFlag);

						    	// The data and thumbnail parts are added only when tmp.jpg exists;
						    	// otherwise the request carries only the token and the hash.
						    	if(upfile.exists()){
			                        String mime_type = Utils.getMimeType(tmpfilePath);
			                        Logger.v("test","mimeType:"+mime_type);
			                        FileBody binfile = new FileBody(upfile,mime_type);
			                        entity.addPart("data",binfile);

		                        	 //サムネイルファイル作成・保存
				    		    	String thumbname = "thumbnail.jpg";
			        		    	String thumbdir = mMainActivity.getExternalFilesDir(null)+"/tmp/";
			        		    	File folder = new File(thumbdir);
			        		        if (!folder.exists()) {
			        		        	folder.mkdirs();
			        		        }
			        		        // The mosaic from the last bitmapResize is saved at quality
			        		        // 100 as tmp/thumbnail.jpg and sent as the thumbnail part;
			        		        // thumbPath goes on to the share screen.
			        		        FileOutputStream fos = new FileOutputStream(new File(thumbdir, thumbname));
						    		mosaicPic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						    		fos.close();
						    		thumbPath = thumbdir+thumbname;
						    		Logger.v("test","thumbPath:"+thumbPath);
			        		    	File upfile2 = new File(thumbPath);
			        		    	FileBody thumbfile = new FileBody(upfile2,"image/jpeg");
					        		entity.addPart("thumbnail",thumbfile);

			                    }


						    	if(uploadcancelFlag){
						    		uploadcancelFlag = false;
						    		Logger.v("test","アップロードキャンセルしたった:");
						    	}else{

						    		String uploadUri = "https://ssl.app-server.example/api/android/upload/";

							    	Logger.v("test","uri:"+uploadUri);
				    				HttpClient httpClient = new DefaultHttpClient();
				    				HttpPost httpPost = new HttpPost(uploadUri);
					    		    httpPost.setEntity(entity);
					    		    // The request runs synchronously on this worker, and the whole
					    		    // body is read into a string.
					    		    HttpResponse httpResponse = httpClient.execute(httpPost);
								    HttpEntity data = httpResponse.getEntity();
					        	    String json_data = EntityUtils.toString(data);
					    			if(uploadcancelFlag){
						    			uploadcancelFlag = false;
							    		Logger.v("test","アップロードキャンセルしたった:");
							    	}else  if(json_data != null && !json_data.equals("")){
					        	    	try {
								            Logger.v("test","ファイル送信完了");
										    JSONObject o = new JSONObject(json_data);
								            String status = o.getString("status");

								            if(status.equals("1")){
								            	file_id = o.getString("file_id");
                                                Logger.v("test", "file_id:" + file_id);
								            	Logger.v("test","fileUpload:成功");
						     				   	// After a success the worker waits three seconds
						     				   	// before setting uploadFlag, so a waiting submit
						     				   	// resumes no sooner.
						     				   	Thread.sleep(3000);
								        		uploadErrorFlag = 0;
	                                            synchronized (lockObject) {
	                                                uploadFlag = true;
	                                                lockObject.notify();
	                                            }
								            }else{
	                                            String code = o.getString("code");
								            	Logger.v("test","code:"+code);
	                                            String reason = o.getString("reason");
								            	Logger.v("test","reason:"+reason);
								            	uploadErrorcode = code;
								            	if(code.equals("401")){
								            		Logger.v("test","fileUpload:トークン期限切れ");
							     		    		// On the first 401 the token is refreshed and
							     		    		// fileUpload runs again, which starts a new worker;
							     		    		// this worker then ends without signalling and
							     		    		// leaves that to the retry.
							     		    		if(!refreshTokenFlag){
						     		    		    	TokenManager vm = new TokenManager(mMainActivity.getApplicationContext());
						     		    		    	String ucode = Preferences.getString(mMainActivity.getApplicationContext(), "ucode","");
								            		    Logger.v("test","refresh token");
						     		    		    	vm.refresh_token(ucode);
							     		    			//トークン更新後にもう一度実行
						     				    		refreshTokenFlag = true;
							     		    			fileUpload();
							     		    		}else{
								            		    Logger.v("test","fileUpload:トークン再発行エラー");
								            		    // A second 401 is a failure like any other: the flag
								            		    // is set and the waiting submit is woken.
								            		    uploadErrorFlag = 1;
	                                                    synchronized (lockObject) {
	                                                        uploadFlag = true;
		                                                    lockObject.notify();
	                                                    }
							     		    		}
								            	}else{
								            		Logger.v("test","fileUpload:その他エラー:"+reason);
								            		uploadErrorFlag = 1;
	                                                synchronized (lockObject) {
	                                                    uploadFlag = true;
	                                                    lockObject.notify();
	                                                }
								            	}
								            }
								        } catch (JSONException e) {
								        	Logger.v("test","fileUpload:Jsonエラー:"+json_data+":"+e);
					        	        	uploadErrorFlag = 1;
                                            synchronized (lockObject) {
                                                uploadFlag = true;
                                                lockObject.notify();
                                            }
								        }
							    	}else{
							    		Logger.v("test","fileUpload:ネットワーク接続エラー");
							    		uploadErrorFlag = 1;
                                        synchronized (lockObject) {
                                            uploadFlag = true;
                                            lockObject.notify();
                                        }
							    	}
						    	}
					    	}

					    }
	  				} catch (Exception e) {

	    		    	Logger.v("test","fileUpload:その他エラー:"+e);
						e.printStackTrace();
			    		// Any exception in the worker, such as a failed request or thumbnail
			    		// write, marks the attempt failed and wakes a waiting submit.
			    		uploadErrorFlag = 1;
                        synchronized (lockObject) {
                            uploadFlag = true;
                            lockObject.notify();
                        }

					}
	        	}
	  	      });
	          thread.start();
    		}
    }

    /**
     * Returns the active network's type name when it is connected, otherwise an empty string.
     */
    private String getNetworkState(){

        final ConnectivityManager connMgr = (ConnectivityManager) mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // 接続しているか否か
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "";
        }else{
            return networkInfo.getTypeName();
        }

    }

    /**
     * Exposes the flag restored from the Bundle.
     */
    public boolean getIntentFlag(){
        return intentflag;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the path and the two flags are saved. Edits, selections and upload results are not,
        // and onCreateView rebuilds tmp.jpg from the path.
        super.onSaveInstanceState(outState);
        outState.putString(FILE_PATH, filePath);
        outState.putBoolean(GALLERY_FLAG, galleryflag);
        outState.putBoolean(INTENT_FLAG, intentflag);
    }

    /**
     * reset data
     * @param b bundle of datas
     */
    public void setDatas(final Bundle b) {
        // A null Bundle keeps the current values; a Bundle without these keys gives a null path
        // and false flags.
        if(b != null) {
            filePath = b.getString(FILE_PATH);
            galleryflag = b.getBoolean(GALLERY_FLAG);
            intentflag = b.getBoolean(INTENT_FLAG);
        }
    }

	@Override
	public void onResume() {
		Logger.v(TAG, "onResume");
		super.onResume();
		// Shows the comment editor window. It must be removed in onPause, because adding the same
		// view to the window manager twice fails.
		mWm.addView(rl_comment, params);
	}

	@Override
	public void onPause() {
		Logger.v(TAG, "onPause");
		super.onPause();
		// Removes the window added in onResume, so it does not outlive the visible screen.
		mWm.removeView(rl_comment);
	}

	/**
	 * Touch state for dragging the caption: the start point of the current press, a phase value (0
	 * after DOWN, HORIZONTAL_SLIDE while dragging, 1 after release) and the last raw Y seen.
	 */
	private int mTouchSlop;
	private int mTouchStartX;
	private int mTouchStartY;
	private int motionEventAction;
	private static final int HORIZONTAL_SLIDE = 2;
	private int mTouchMoveY;

    /**
     * Loads six .acv curve assets into their tone-curve filter fields. For a missing or unreadable
     * asset only a log line is written, and that filter keeps the curve its constructor set. It
     * must run before the previews or the submit path use these fields.
     */
    public void setToneCurve(){
        InputStream is = null;
        AssetManager assetManager = mMainActivity.getAssets();

        // Brannan
        brannanFilter = new GPUImageToneCurveFilter();
        try {
           is = assetManager.open("Brannan.acv");
           brannanFilter.setFromCurveFileInputStream(is);
           is.close();
         } catch (final IOException e) {
           Logger.v("MainActivity", "Error");

           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {

            }
           }

         } finally {
           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {

            }
           }
         }
        // Gotham
        gothamFilter = new GPUImageToneCurveFilter();
        try {
           is = assetManager.open("Gotham.acv");
           gothamFilter.setFromCurveFileInputStream(is);
           is.close();
         } catch (final IOException e) {
           Logger.v("MainActivity", "Error");

           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {

            }
           }

         } finally {
           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {

            }
           }
         }

        // Hefe
        hefeFilter = new GPUImageToneCurveFilter();
        try {
           is = assetManager.open("Hefe.acv");
           hefeFilter.setFromCurveFileInputStream(is);
           is.close();
         } catch (final IOException e) {
           Logger.v("MainActivity", "Error");

           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }
         } finally {
           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }
         }

        // Lord Kelvin
        lordkelvinFilter = new GPUImageToneCurveFilter();
        try {
           is = assetManager.open("LordKelvin.acv");
           lordkelvinFilter.setFromCurveFileInputStream(is);
           is.close();
         } catch (final IOException e) {
           Logger.v("MainActivity", "Error");

           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }

         } finally {
           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }
         }

        // Nashville
        nashvilleFilter = new GPUImageToneCurveFilter();
        try {
           is = assetManager.open("Nashville.acv");
           nashvilleFilter.setFromCurveFileInputStream(is);
           is.close();
         } catch (final IOException e) {
           Logger.v("MainActivity", "Error");

           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }

         } finally {
           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }
         }

        // X-PRO II
        xproFilter = new GPUImageToneCurveFilter();
        try {
           is = assetManager.open("X-PRO II.acv");
           xproFilter.setFromCurveFileInputStream(is);
           is.close();
         } catch (final IOException e) {
           Logger.v("MainActivity", "Error");

           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }

         } finally {
           if (is != null) {
            try {
             is.close();
            } catch (IOException e1) {
            }
           }
         }

    }

	/**
	 * A long press on undo offers to clear every stroke. Returning true consumes the press, so the
	 * short-click undo does not also run.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean ret = false;
		if(v.getId() == R.id.btnDrawBack) {
			mMainActivity.sendAnalyticsEvent("アップロード画面", "お絵描き", "戻るボタン長押し", null);
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setMessage(R.string.label_message_draw_all_clear);
			builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drawView.clearAllData();
				}
			});
			builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			ret = true;
		}
		return ret;
	}

	/**
	 * Reports whether the drawing layer holds any strokes.
	 */
	public boolean checkDrawData() {
		return drawView.checkDrawData();
	}


	/**
	 * Copies the editor text into the caption. An empty text clears it and hides the caption
	 * layout, and a non-empty text shows it. Then it hides the overlay and brings back the draw
	 * button; the comment hint is not shown again.
	 */
	public void finishCommentInputMode() {
		//	コメント入力モードを終了
		if(TextUtils.isEmpty(mCommentInput.getText().toString())) {
			mCommentText.setText("");
    		mCommentLayout.setVisibility(View.GONE);
		} else {
			mCommentText.setText(mCommentInput.getText().toString());
    		mCommentLayout.setVisibility(View.VISIBLE);
		}
		rl_comment.setVisibility(View.GONE);
		btnDrawStart.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves draw mode and restores the toolbars, as the finish button does. It returns true only
	 * when draw mode was on, so a caller can tell whether anything was closed.
	 */
	public boolean finishDrawMode() {
		if(mIsDrawStart) {
			mMainActivity.sendAnalyticsEvent("アップロード画面", "お絵かき", "OFF", null);
			mIsDrawStart = false;
			drawView.setDrawStatus(mIsDrawStart);
			btnDrawStart.setBackgroundColor(Color.TRANSPARENT);
			btnDrawBack.setVisibility(View.GONE);
			colorPallet.setVisibility(View.GONE);
			mLinearLayoutHeader.setVisibility(View.VISIBLE);
			mLinearLayoutFooter.setVisibility(View.VISIBLE);
			submit_data.setVisibility(View.VISIBLE);
			mBtnFinishDraw.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}
}
