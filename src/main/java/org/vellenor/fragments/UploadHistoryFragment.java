/*
 * Shows the user's upload history as a server-backed, paged list with pull-to-refresh, load-more
 * on reaching the end, per-row dialogs, navigation to share screens and delete on long press. The
 * items, the total and the read count live on MainActivity rather than in the fragment, and
 * onCreate, the scroll listener, the fetch task and the delete thread all read and write them
 * there. viewExecute runs an AsyncTask that posts the token and the current read count as the
 * offset. On a 401 code it refreshes the token and tries once more, then appends the page and
 * rebinds the adapter. A footer row stays attached while more items remain and is removed, or
 * switched to an empty message, once the read count reaches the total. Deletion runs on a plain
 * thread and posts its UI updates through the Handler made in onCreate.
 */
package org.vellenor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.MainActivity;
import org.vellenor.PhantomListView;
import org.vellenor.R;
import org.vellenor.adapters.UploadHistoryListAdapter;
import org.vellenor.managers.TokenManager;
import org.vellenor.managers.UploadHistoryListManager;
import org.vellenor.managers.UploadHistoryListManager.UploadHistoryListItem;
import org.vellenor.utils.ConnectServer;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;
import org.vellenor.utils.Utils;
import org.vellenor.utils.ZoomImageView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Receives its own button clicks, list row clicks and long clicks, and pull-to-refresh callbacks,
 * so every listener below is registered with this.
 */
public class UploadHistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnRefreshListener {

	public static final String TAG		= UploadHistoryFragment.class.getSimpleName();
	public static final String VIEW_TYPE = "type";
	public static final String NOTIFICATION_FLAG = "notification_flag";
	/**
	 * Caps how many fetches in a row the scroll listener may start while the list stays at its
	 * end; the counter is reset whenever a non-end position is scrolled.
	 */
	public static int VIEW_EXEC_TASK_COUNT_MAX = 10;
	/**
	 * Filled by setDatas from the bundle and returned by getNotificationFlag.
	 */
	private Boolean notificationflag = false;
	private int mTotal = -1;
	private int mReadCount;
	/**
	 * Holds the offset field from the last successful history response.
	 */
	private int mOffset = 0;
	/**
	 * Counts fetches started in a row by end-of-list scroll events; compared against
	 * VIEW_EXEC_TASK_COUNT_MAX.
	 */
	private int mTaskExecCount = 0;
	/**
	 * True when onCreateView bound the adapter to items already cached on the activity.
	 */
	private boolean mFilledFromCache = false;
	/**
	 * True from onCreate until the first successful fetch; while it is set, that fetch clears the
	 * cached items so its page replaces them instead of being appended.
	 */
	private boolean mOnCreateFlag = false;

	private View mRoot;
	private PhantomListView mListHistory;
	private Handler mHandler;
	private ProgressDialog mProgress;
	private MainActivity mMainActivity;
	private View mFooter;
	private Button mBtnBackCamera = null;
	private Button mBtnTopNavSetting = null;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * The list fetch in flight; several handlers check for RUNNING status so that two fetches
	 * never overlap.
	 */
	private AsyncTask<Long, Void, List<UploadHistoryListManager.UploadHistoryListItem>> mTask;
	private AsyncTask<Long, Void, List<UploadHistoryListManager.UploadHistoryListItem>> mUpdateTask;
	private AsyncTask<UploadHistoryListManager.UploadHistoryListItem, Void, Integer> mRemoveFileTask;
	private UploadHistoryListAdapter mUploadHistoryAdapter;

	public static UploadHistoryFragment newInstance(){
		return new UploadHistoryFragment();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.v(TAG, "onCreate");
		// The host must be MainActivity, because every list state and dialog helper here is
		// reached through it; any other host fails this cast.
		mMainActivity = (MainActivity)getActivity();

		// Marks a fresh creation so onCreateView reloads the cached list from the first page.
		mOnCreateFlag = true;

		// Resets paging on the activity: read count 0 means the next fetch asks for offset 0, and
		// total -1 means no total has been received yet.
		mMainActivity.setUploadHistoryReadCount(0);
		mMainActivity.setUploadHistoryTotal(-1);

		//ハンドラの作成
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.v(TAG, "onCreateView");

		mRoot=inflater.inflate(R.layout.fragment_upload_history, container, false);

		// Now find the PullToRefreshLayout to setup
		mPullToRefreshLayout = (PullToRefreshLayout)mRoot.findViewById(R.id.ptr_layout);

		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(getActivity())
		// Mark All Children as pullable
		.allChildrenArePullable()
		// Set a OnRefreshListener
		.listener(this)
		// Finally commit the setup to our PullToRefreshLayout
		.setup(mPullToRefreshLayout);

		//画面の幅を取得
		Utils.getDispSize(mMainActivity);

		//topbar
		mBtnTopNavSetting = (Button)mRoot.findViewById(R.id.btn_top_nav_setting);
		// Both top-bar buttons go to onClick, which tells them apart by view id.
		mBtnTopNavSetting.setOnClickListener(this);
		mBtnBackCamera = (Button)mRoot.findViewById(R.id.btn_back_camera);
		mBtnBackCamera.setOnClickListener(this);

		//アップロード履歴リストのフッターの作成
		mFooter = mMainActivity.getLayoutInflater().inflate(R.layout.upload_history_list_footer, null);

		//mTaskを実行したカウント数の初期化
		mTaskExecCount = 0;

		//mUploadHistoryAdapterの作成
		mUploadHistoryAdapter = new UploadHistoryListAdapter(mMainActivity);
		
		//表示しようとするListViewに項目を設定する。
		if(mMainActivity.getUploadHistoryItem().size() != 0){

			// Only on a fresh creation: shows the refresh header and fetches from offset 0 (reset
			// in onCreate), while the cached items stay visible until that page arrives.
			if(mOnCreateFlag){
				//タスクの実行メッセージの表示
				mPullToRefreshLayout.getHeaderTransformer().onRefreshStarted();
				mPullToRefreshLayout.getHeaderTransformer().showHeaderView();
				viewExecute();
			}

			// Binds the cached items at once so the list is not empty during the fetch.
			mUploadHistoryAdapter.setList(mMainActivity.getUploadHistoryItem());
			mFilledFromCache = true;
		}else{
			// With nothing cached, paging starts over, so the first end-of-list event fetches from
			// offset 0.
			mMainActivity.setUploadHistoryReadCount(0);
			mMainActivity.setUploadHistoryTotal(-1);
		}

		//ListViewの作成
		mListHistory = (PhantomListView)mRoot.findViewById(R.id.list_history);

		//フッターの追加
		int total = mMainActivity.getUploadHistoryTotal();
		// Footer rule: add it unless everything is loaded. Examples: total -1, read 0 gives a
		// footer; total 0 gives a footer so the empty message can show; total 25, read 25 gives no
		// footer.
		int read_cnt = mMainActivity.getUploadHistoryReadCount();

		if(!(read_cnt >= total)  || read_cnt == 0 || total == 0){
			mListHistory.addFooterView(mFooter, null, false);
		}

		// The footer is attached before setAdapter, which ListView on older platform versions
		// requires.
		mListHistory.setAdapter(mUploadHistoryAdapter);
		mUploadHistoryAdapter.notifyDataSetChanged();
		// The row click and long-click handlers index the activity's list by position.
		mListHistory.setOnItemClickListener(this);
		mListHistory.setOnItemLongClickListener(this);

		//ListViewのスクロールリスナーを作成
		mListHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {

				// True when the last row, footer included, is visible. With an empty list the
				// footer alone fills the view (total 1, first 0, visible 1), so this also starts
				// the first load.
				if (totalItemCount == firstVisibleItem+visibleItemCount){

					int total = mMainActivity.getUploadHistoryTotal();
					int read_cnt = mMainActivity.getUploadHistoryReadCount();

					// A total of 0 means the server reported no uploads, so there is nothing to
					// page.
					if(total != 0){

						Logger.v(TAG, "mListHistory:onScroll");

						// Everything is loaded: the footer is dropped and the retry counter reset,
						// so later end-of-list events do nothing.
						if(read_cnt >= total && read_cnt != 0 && total != 0){

							if (mListHistory.getFooterViewsCount() != 0) {
								mListHistory.removeFooterView(mFooter);
								mTaskExecCount = 0;
							}
						} else{

							//プログレス表示が回転中の場合は、処理を行わない
							if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
								//処理を行わない
							}
							else{
								// mFilledFromCache is true only when the list was filled from the activity's
								// cached items. If this is not a fresh onCreate, the first
								// end-of-list event only clears mFilledFromCache and does not fetch.
								if(mFilledFromCache == true && mOnCreateFlag != true){
									mFilledFromCache = false;
								}else{
									//ネットワークチェック
									if(!Utils.isOnline(mMainActivity)){						//エラー
										// No network: an error is shown and no fetch is started.
										mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
									}else{
										//タスクを実行する回数のチェック（一定回数を超えたら実行しない）
										if(mTaskExecCount < VIEW_EXEC_TASK_COUNT_MAX){
											// Each fetch uses the activity's current read count as
											// its offset, so it brings the next page.
											viewExecute();
											mTaskExecCount++;
										}else{
											// After 10 fetches without the user leaving the end of
											// the list, the counter resets and a failure dialog
											// shows instead of an 11th fetch.
											mTaskExecCount = 0;
											mMainActivity.dialogError(getResources().getString(R.string.label_text_error_failed), false, false);
										}
									}
								}
								// Cleared in every branch, so the cached-list skip applies to one
								// end-of-list event at most.
								mFilledFromCache = false;
							}
						}
					}
				}else{
					mTaskExecCount = 0;//末尾以外をスクロールしているときに初期化
				}
			}
		});

		return mRoot;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.v(TAG, "onPause");
	}


	@Override
	public void onStop() {
		super.onStop();
		Logger.v(TAG, "onStop");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.v(TAG, "onDestroy");

		//Background実行中の処理を中止する
		if(mTask != null){
			// cancel(false) does not interrupt the request, but a cancelled AsyncTask runs
			// onCancelled instead of onPostExecute, so the finished page is never added to the
			// list.
			mTask.cancel(false);
		}
	}

	//ボタンクリックイベントの処理
	@Override
	public void onClick(View v) {
		// Both buttons log an analytics event and then ask the activity to switch screens.
		int vId = v.getId();
		if(vId == R.id.btn_top_nav_setting){														//Top画面：設定ボタン
			mMainActivity.sendAnalyticsEvent("アップロード履歴画面","設定画面へ", "", null);
			mMainActivity.changeToSettingFragment();
		}else if(vId == R.id.btn_back_camera){															 //Menu画面：カメラ画面へ戻る
			mMainActivity.sendAnalyticsEvent("アップロード履歴画面","カメラ画面へ", "", null);
			mMainActivity.changeToCameraFragment();
		}

	}


	/**
	 * Builds and starts a fresh fetch task each call; an AsyncTask instance can be executed only
	 * once, so retries call this again.
	 */
	public void viewExecute(){

		//動画の検索実行
		mTask = new AsyncTask<Long, Void, List<UploadHistoryListManager.UploadHistoryListItem>>(){
			// Result code set in doInBackground and read in onPostExecute: 0 success, 1 empty or
			// no response, 2 still 401 after the token refresh, 3 JSON parse failure, 4 any other
			// server error.
			private int error_flag = 0;
			//タスクの実行開始直前に呼び出される
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected List<UploadHistoryListManager.UploadHistoryListItem> doInBackground(Long... params) {
				List<UploadHistoryListManager.UploadHistoryListItem> items = null;

				// Falls back to an empty token when none is stored; the server's answer then
				// decides the error path.
				String token = Preferences.getString(mMainActivity.getApplicationContext(), "token", "");

				ConnectServer con = new ConnectServer("service.example","/api/android/get_histories/",mMainActivity);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("token", token));
				// The offset is the activity's read count: 0 after a pull to refresh, or the
				// number of items already held when paging.
				nameValuePair.add(new BasicNameValuePair("offset", String.valueOf(mMainActivity.getUploadHistoryReadCount())));

				String json_data = con.sendPostData(nameValuePair);

				// A null or empty body counts as a connection error and yields an empty list, so
				// onPostExecute never gets null.
				if(json_data == null || json_data.equals("")){								//通信エラー
					error_flag = 1;
					items = new ArrayList<UploadHistoryListItem>();
					return items;
				}

				//JSONデータの解析
				try{

					// Success is the status string "1"; any other status carries a code and a
					// reason.
					JSONObject o = new JSONObject(json_data);
					String status = o.getString("status");
					if(status.equals("1")){
						items = new ArrayList<UploadHistoryListItem>();

						//total,offsetの取得
						mMainActivity.setUploadHistoryTotal(o.getInt("total"));
						// The total is stored on the activity before onPostExecute runs, so its
						// read-count comparison sees the new total.
						Logger.v(TAG, "HISTORY_TOATAL : " + o.getInt("total"));
						mOffset = o.getInt("offset");
						Logger.v(TAG, "HISTORY_OFFSET : " + mOffset);

						//動画データを展開
						JSONArray a = o.getJSONArray("items");
						// Every field is read with getString or getInt, so one missing or mistyped
						// field throws JSONException and the whole page fails with code 3.
						for(int i=0;i < a.length();i++){
							JSONObject o2 = a.getJSONObject(i);

							UploadHistoryListItem item = new UploadHistoryListManager.UploadHistoryListItem(
									o2.getString("hash")
									,o2.getString("share_url")
									,o2.getString("thumb_data")
									,o2.getString("extension")
									,o2.getInt("file_id")
									,o2.getInt("view_sec")
									,o2.getInt("view_limit")
									,o2.getInt("is_original")
									,o2.getString("expired_date")
									,o2.getInt("expired_length")
									,o2.getString("created")
									,o2.getInt("viewed_cnt")
									,o2.getString("comment")
									,o2.getInt("comment_position_num")
									,o2.getInt("captured_cnt")
									,o2.getInt("has_picture_cnt"));

							items.add(item);
						}
					}else{															//ステータスエラー
						String code = o.getString("code");
						Logger.v(TAG, "code:" + code);
						String reason = o.getString("reason");
						Logger.v(TAG, "reason:" + reason);

						// On code 401 the token is refreshed using the stored ucode, then the same
						// offset is requested once more with the new token.
						if (code.equals("401")){

							//トークンマネージャの作成
							TokenManager vm = new TokenManager(mMainActivity.getApplicationContext());

							//ユーザコードの取得
							String _ucode = Preferences.getString(mMainActivity.getApplicationContext(), "ucode", "");
							Logger.v("test","ucode:" + _ucode);

							// The token is read again from preferences right after this call, so
							// the retry sends whatever refresh_token stored.
							vm.refresh_token(_ucode);

							token = Preferences.getString(mMainActivity.getApplicationContext(), "token", "");

							//更新したトークンでパラメータを再作成
							nameValuePair = new ArrayList<NameValuePair>();
							nameValuePair.add(new BasicNameValuePair("token", token));
							nameValuePair.add(new BasicNameValuePair("offset", String.valueOf(mMainActivity.getUploadHistoryReadCount())));

							json_data = con.sendPostData(nameValuePair);

							if(json_data == null || json_data.equals("")){								//通信エラー
								error_flag = 1;
								items = new ArrayList<UploadHistoryListItem>();
								return items;
							}

							JSONObject o1 = new JSONObject(json_data);
							String status1 = o1.getString("status");
							// A successful retry returns at once with code 0, skipping the shared
							// error tail below.
							if(status1.equals("1")){
								items = new ArrayList<UploadHistoryListItem>();

								//total,offsetの取得
								mMainActivity.setUploadHistoryTotal(o1.getInt("total"));
								Logger.v(TAG, "HISTORY_TOATAL : " + o1.getInt("total"));
								mOffset = o1.getInt("offset");
								Logger.v(TAG, "HISTORY_OFFSET : " + mOffset);

								//動画データを展開
								JSONArray a = o1.getJSONArray("items");
								for(int i=0;i < a.length();i++){
									JSONObject o2 = a.getJSONObject(i);

									UploadHistoryListItem item = new UploadHistoryListManager.UploadHistoryListItem(
											o2.getString("hash")
											,o2.getString("share_url")
											,o2.getString("thumb_data")
											,o2.getString("extension")
											,o2.getInt("file_id")
											,o2.getInt("view_sec")
											,o2.getInt("view_limit")
											,o2.getInt("is_original")
											,o2.getString("expired_date")
											,o2.getInt("expired_length")
											,o2.getString("created")
											,o2.getInt("viewed_cnt")
											,o2.getString("comment")
											,o2.getInt("comment_position_num")
											,o2.getInt("captured_cnt")
											,o2.getInt("has_picture_cnt"));

									items.add(item);
								}
								// Reset explicitly, so this retry path ends on the success branch
								// of onPostExecute.
								error_flag = 0;				//正常終了
								return items;
							}

							code = o1.getString("code");
							Logger.v(TAG, "code:" + code);
							reason = o1.getString("reason");
							Logger.v(TAG, "reason:" + reason);

							//トークン更新後も認証エラーの場合
							if(code.equals("401")){
								// Still unauthorized after the refresh gives code 2, which offers
								// a retry dialog; any other code gives 4.
								error_flag = 2;
							}else{
								error_flag = 4;			//他のエラー
							}
						}else{
							error_flag = 4;				//他のエラー
						}
						// Every non-success status leaves an empty list, so onPostExecute gets a
						// non-null value.
						items = new ArrayList<UploadHistoryListItem>();
					}
				}catch(JSONException e){
					Logger.v("test","JSONException:" + e);
					// A malformed body or a missing field in either response ends here with code
					// 3.
					error_flag = 3;						//予期せぬエラー
					items = new ArrayList<UploadHistoryListItem>();
					return items;
				}
				return items;
			}
			// The error branches only end the refresh indicator and show a dialog. The read count
			// goes back to the items still held (a pull to refresh had set it to 0), so the next
			// fetch asks for the page after them again.
			protected void onPostExecute(List<UploadHistoryListManager.UploadHistoryListItem> items) {
				if(error_flag != 0){
					// Example: with 20 items held and a pull to refresh having set the count to 0,
					// it goes back to 20.
					mMainActivity.setUploadHistoryReadCount(mMainActivity.getUploadHistoryItem().size());
				}

				// Each error branch ends the pull-to-refresh indicator first, so the spinner does
				// not stay on behind the dialog.
				if(error_flag == 1){									//通信エラー
					if(mPullToRefreshLayout.isRefreshing()) {
						mPullToRefreshLayout.setRefreshComplete();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
					builder.setTitle(R.string.label_text_error);
					builder.setMessage(R.string.label_text_error_connection);
					builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}else if (error_flag == 2){								//トークン更新後も認証エラーの場合
					if(mPullToRefreshLayout.isRefreshing()) {
						mPullToRefreshLayout.setRefreshComplete();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
					builder.setTitle(R.string.label_text_error);
					builder.setMessage(R.string.label_text_error_token_expiration);
					builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The new task uses the read count just restored, so it requests the
							// page after the held items.
							viewExecute();					//もう一度実行
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				}else if(error_flag != 0){								//エラーの場合
					if(mPullToRefreshLayout.isRefreshing()) {
						mPullToRefreshLayout.setRefreshComplete();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
					builder.setTitle(R.string.label_text_error);
					builder.setMessage(R.string.label_text_error_other);
					builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				}else{

					// Success path: the page is added to the read count before it is compared with
					// the server total.
					int total = mMainActivity.getUploadHistoryTotal();
					int read_cnt = mMainActivity.getUploadHistoryReadCount();

					// Example: read 20, page of 20, total 45 gives 40, so the footer stays; the
					// next page of 5 gives 45, and the footer goes.
					read_cnt = read_cnt + items.size();
					mMainActivity.setUploadHistoryReadCount(read_cnt);

					if(read_cnt >= total){
						if(mListHistory.getFooterViewsCount() != 0) {

							// With a total of 0 the footer stays, but its spinner is hidden and
							// its empty-list text shown.
							if(total == 0){
								ProgressBar progress_upload_history = (ProgressBar)mFooter.findViewById(R.id.progressBar1);
								progress_upload_history.setVisibility(View.GONE);
								TextView text_upload_history_empty = (TextView)mFooter.findViewById(R.id.text_upload_history_empty);
								text_upload_history_empty.setVisibility(View.VISIBLE);
							}
							else if(mListHistory.getFooterViewsCount() != 0) {
								mListHistory.removeFooterView(mFooter);
							}
						}
					}

					//プログレス表示が回転中の場合
					if(mPullToRefreshLayout.isRefreshing()) {
						// After a pull to refresh the footer comes back if items remain (it may
						// have gone when the list was full), and the cache is cleared so this
						// first page replaces it.
						mPullToRefreshLayout.setRefreshComplete();
						if(mListHistory.getFooterViewsCount() == 0 && !(read_cnt >= total)){
							mListHistory.addFooterView(mFooter, null, false);
						}

						mMainActivity.getUploadHistoryItem().clear();
					}

					// The first success after creation hides the header shown in onCreateView and
					// clears the cache, so the fresh page replaces the stale items.
					if(mOnCreateFlag == true){
						//プログレス表示を回転終了させる
						if(mPullToRefreshLayout.getHeaderTransformer() != null) {
							mPullToRefreshLayout.getHeaderTransformer().hideHeaderView();
						}
						mMainActivity.getUploadHistoryItem().clear();
					}
					// Cleared here, so later successful fetches append pages instead of replacing
					// the list.
					mOnCreateFlag = false;

					//Item一覧の追加
					mMainActivity.addUploadHistoryItem(items);

					// The adapter is given the activity's list again after each change, then told
					// to redraw.
					mUploadHistoryAdapter.setList(mMainActivity.getUploadHistoryItem());
					mUploadHistoryAdapter.notifyDataSetChanged();

					// Clearing the reference lets the RUNNING checks pass right away.
					mTask = null;
				}
			}
		};

		Random rnd = new Random(System.currentTimeMillis());
		Long paramLong = Math.abs(rnd.nextLong() % 1000);//0～1000のランダム値を取得
		// The task runs on AsyncTask's default executor; its result comes back through
		// onPostExecute on the main thread.
		mTask.execute(paramLong);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

		// The footer is added as not selectable and sits after every item, so position matches the
		// index in the activity's list.
		UploadHistoryListManager.UploadHistoryListItem item = mMainActivity.getUploadHistoryItem().get(position);
		int vId = view.getId();
		// The id of the clicked row view picks the action: picture-count dialog, captured-count
		// dialog, or open the share screen.
		if(vId == R.id.has_picture_cnt){
			Logger.v("test", "onItemClick:has_picture_cnt:" + item.created);
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setTitle(getString(R.string.label_title_captured_cnt));
			String file_type;
			// The extension "mp4" picks the movie label; any other extension counts as a picture.
			if(item.extension.equals("mp4")){
				file_type = getString(R.string.label_movie);
			}else{
				file_type = getString(R.string.label_picture);
			}
			String message_captured_cnt = getString(R.string.label_message_captured_cnt, item.captured_cnt, file_type);
			builder.setMessage(message_captured_cnt + "\n" + getString(R.string.label_message_has_picture_cnt));
			// Yes loads a page about this file into a WebView dialog, sending the token and the
			// file key by POST.
			builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					final ProgressDialog progress_dialog = new ProgressDialog(mMainActivity);
					progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress_dialog.setMessage(getString(R.string.label_text_dialog_loading));
					// The spinner stays up until onPageFinished, which swaps it for the WebView
					// dialog.
					progress_dialog.show();

					final Dialog webview_dialog = new Dialog(mMainActivity);
					webview_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					webview_dialog.setContentView(R.layout.dialog_has_picture_cnt);
					webview_dialog.setCancelable(true);

					WebView webview = (WebView) webview_dialog.findViewById(R.id.webview_has_picture_cnt);

					webview.getSettings().setJavaScriptEnabled(true);
					webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					webview.setWebViewClient(new WebViewClient(){
						// http and https URLs load inside the WebView (false). The open-image
						// scheme shows an image dialog, and any other URL is handed to an
						// activity; true stops the WebView from loading those.
						public boolean shouldOverrideUrlLoading(WebView webView, String url) {
							boolean b = true;
							if (url.startsWith("http:") || url.startsWith("https:")) {
								b = false;
							}else if(url.startsWith("phantom://open-image/")){
								try {

									//バイトストリームにデコードする。
									byte[] decode_open_image = Base64.decode(String.valueOf(Uri.parse(url).getQueryParameter("data")), Base64.DEFAULT);

									// バイト配列を元に画像ファイルを作成します。
									Bitmap bitmap_open_image = BitmapFactory.decodeByteArray(decode_open_image, 0, decode_open_image.length);

									//ダイアログを作成
									Dialog dialog_open_image = new Dialog(mMainActivity);
									dialog_open_image.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
									dialog_open_image.setContentView(R.layout.dialog_open_image);
									dialog_open_image.setCancelable(true);

									//ZoomImageViewを取得
									ZoomImageView zoomImageView = (ZoomImageView) dialog_open_image.findViewById(R.id.zoomImageView);
									zoomImageView.setImageBitmap(bitmap_open_image);

									dialog_open_image.show();

								}catch(Exception e){
									Logger.v("test", "Exception:" + e);
								}
							}
							else {
								// With no app to handle the URL, ActivityNotFoundException is only
								// logged.
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW,uri);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Logger.v("test", "Exception:" + e);
								}
							}
							return b;
						}

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							// This runs after each finished page load, including links followed
							// inside the dialog, and dismissing an already dismissed dialog has no
							// effect.
							progress_dialog.dismiss();
							webview_dialog.show();
						}
					});

					String token = Preferences.getString(mMainActivity.getApplicationContext(), "token", "");

					// The file key is the last path segment of share_url; for example "a/b/k1"
					// gives "k1". split drops trailing empty parts, so "a/b/k1/" also gives "k1".
					String[] share_url_parts = item.share_url.split("/");
					String file_key = share_url_parts[share_url_parts.length - 1];

					String post_data = "token=" + token + "&hash=" + file_key;

					//POSTで送信
					webview.postUrl(getString(R.string.url_has_picture_cnt), post_data.getBytes());

				}
			});
			builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}else if(vId == R.id.captured_cnt){
			Logger.v("test", "onItemClick:captured_cnt:" + item.created);
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setTitle(getString(R.string.label_title_captured_cnt));
			String file_type;
			if(item.extension.equals("mp4")){
				file_type = getString(R.string.label_movie);
			}else{
				file_type = getString(R.string.label_picture);
			}
			String message_captured_cnt = getString(R.string.label_message_captured_cnt, item.captured_cnt, file_type);
			builder.setMessage(message_captured_cnt);
			builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}else{
			Logger.v("test", "onItemClick");

			//＜expired_date＞
			Time time_expired_date = new Time();
			// expired_date is parsed as RFC 3339 in UTC and turned into epoch milliseconds, which
			// are then formatted in the device's time zone.
			time_expired_date.switchTimezone("UTC");
			time_expired_date.parse3339(item.expired_date);
			long long_expired_date = time_expired_date.normalize(false);
			String text_expired= DateFormat.format("yyyy-MM-dd kk:mm:ss",long_expired_date).toString();

			int int_remaining_time = item.expired_length;

			//期限切れの場合
			if(long_expired_date > 0 && long_expired_date <= 2147483647000L && int_remaining_time <= 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
				builder.setTitle(R.string.label_text_error);
				builder.setMessage(R.string.label_text_error_expiration);
				builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}else if(!Utils.isExternalStorageMount(mMainActivity)){ 																	//外部ストレージのチェック
				mMainActivity.dialogError(getResources().getString(R.string.label_text_error_storage_read), false, false);
			} else{

				// Videos open ShareVideoFragment with empty file and thumbnail paths; all other
				// extensions open ShareImageFragment.
				if(item.extension.equals("mp4")){
					mMainActivity.sendAnalyticsEvent("アップロード履歴画面","シェア画面(動画)へ", "", null);
					Bundle args = new Bundle();
					args.putString("hash",item.hash);
					args.putString("share_url",item.share_url);
					args.putString("thumb_data",item.thumb_data);
					args.putString("extension",item.extension);
					args.putString("file_id",String.valueOf(item.file_id));
					args.putString("view_sec",String.valueOf(item.view_sec));
					args.putString("view_limit",String.valueOf(item.view_limit));
					args.putString("is_original",String.valueOf(item.is_original));
					// Numeric fields travel as strings; expired_sec is always empty here and
					// expired_date carries the formatted time.
					args.putString("expired_sec", "");
					args.putString("expired_date",text_expired);
					args.putString("created",item.created);
					args.putString("viewed_cnt",String.valueOf(item.viewed_cnt));
					args.putString("comment",item.comment);
					args.putString("comment_position_num", String.valueOf(item.comment_position_num));
					args.putString("filePath", "");																							//動画ファイルのパス
					args.putString("thumbPath", "");																						//サムネイルのパス

					// フラグメントをFragmentManagerから取得
					ShareVideoFragment fragment = (ShareVideoFragment)mMainActivity.getSupportFragmentManager().findFragmentByTag(ShareVideoFragment.TAG);

					// Reuses a share fragment already registered under its tag, otherwise makes a
					// new one; either way setDatas replaces its data.
					if (fragment == null) {
						// フラグメント作成
						fragment = ShareVideoFragment.newInstance();
					}
					fragment.setDatas(args);

					// フラグメントマネージャを取得
					FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

					// トランザクション設定
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

					// フラグメント入替え
					ft.replace(R.id.MainFrame, fragment, ShareVideoFragment.TAG);
					// Adding to the back stack makes Back return to this list.
					ft.addToBackStack(null);
					ft.commit();

				}else{					//画像の場合
					mMainActivity.sendAnalyticsEvent("アップロード履歴画面","シェア画面(静止画)へ", "", null);
					Bundle args = new Bundle();
					args.putString("hash",item.hash);
					args.putString("share_url",item.share_url);
					args.putString("thumb_data",item.thumb_data);
					args.putString("extension",item.extension);
					args.putString("file_id",String.valueOf(item.file_id));
					args.putString("view_sec",String.valueOf(item.view_sec));
					args.putString("view_limit",String.valueOf(item.view_limit));
					args.putString("is_original",String.valueOf(item.is_original));
					args.putString("expired_sec", "");
					args.putString("expired_date",text_expired);
					args.putString("created",item.created);
					args.putString("viewed_cnt",String.valueOf(item.viewed_cnt));
					args.putString("comment",item.comment);
					args.putString("comment_position_num", String.valueOf(item.comment_position_num));
					// The image path is built from the external files directory plus camtmp and
					// the file id, for example file_id 42 gives camtmp/42.jpg.
					args.putString("filePath", mMainActivity.getExternalFilesDir(null) + "/camtmp/" + String.valueOf(item.file_id) + ".jpg");	//画像ファイルのパス
					args.putString("thumbPath", "");																										//サムネイルのパス

					// フラグメントをFragmentManagerから取得
					ShareImageFragment fragment = (ShareImageFragment)mMainActivity.getSupportFragmentManager().findFragmentByTag(ShareImageFragment.TAG);

					// Same reuse-or-create rule as the video branch, under the image fragment's
					// tag.
					if (fragment == null) {
						// フラグメント作成
						fragment = ShareImageFragment.newInstance();
					}
					fragment.setDatas(args);

					// フラグメントマネージャを取得
					FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

					// トランザクション設定
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

					// フラグメント入替え
					ft.replace(R.id.MainFrame, fragment, ShareImageFragment.TAG);
					// Back returns to this list here as well.
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		}
	}

	//リフレッシュ実行
	@Override
	public void onRefreshStarted(View view) {
		//プログレス表示が回転中の場合は、処理を行わない
		if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
			// While a fetch runs, the pull only ends its own indicator; the running task fills the
			// list.
			mPullToRefreshLayout.setRefreshComplete();
		}
		else{
			// Setting the offset to 0 makes the fetch bring the first page; its success path
			// clears the cache because the layout is still refreshing.
			mMainActivity.setUploadHistoryReadCount(0);
			viewExecute();
		}

	}

	//ロングクリック時
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		//プログレス表示が回転中の場合は、処理を行わない
		if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
			// No delete while a fetch runs, because that fetch may replace the list that position
			// indexes.
			Toast.makeText(mMainActivity, R.string.label_message_read_wait, Toast.LENGTH_SHORT).show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setTitle(R.string.label_delete);
			builder.setMessage(R.string.label_message_delete_confirm);
			builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//ネットワークチェック
					if(!Utils.isOnline(mMainActivity)){						//エラー
						mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
					}else{
						// The row position is captured here and read again on the worker thread to
						// find the item.
						removeFilesExecute(position);
					}
				}
			});
			builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
		// Returning true consumes the long press, so no row click follows it.
		return true;
	}

	/**
	 * Blocking request, called only from the delete worker thread; it sends the token and one id
	 * as file_ids[] and returns the raw body, where null or empty means failure.
	 */
	private String removeFileServerConnection(int file_id){
		String token = Preferences.getString(mMainActivity.getApplicationContext(), "token", "");

		//サーバに接続開始
		ConnectServer con = new ConnectServer("service.example","/api/android/remove_files/",mMainActivity);

		//パラメータの設定
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("token", token));
		nameValuePair.add(new BasicNameValuePair("file_ids[]", String.valueOf(file_id)));

		//サーバに接続
		return con.sendPostData(nameValuePair);
	}

	/**
	 * Shows a spinner, then runs the delete on a new thread; each outcome posts to mHandler, which
	 * dismisses the spinner and updates the list or shows an error.
	 */
	private void removeFilesExecute(final int position){
		//ローディング処理ダイアログの作成
		mProgress = new ProgressDialog(mMainActivity);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(getResources().getString(R.string.label_message_read_wait));
		mProgress.show();

		//別スレッド処理
		new Thread(new Runnable() {
			@Override
			public void run() {
				//file_idを取得
				UploadHistoryListItem item = mMainActivity.getUploadHistoryItem().get(position);

				// The item is taken from the activity's list on the worker thread before the
				// request, and later removed by object, not by index.
				String json_data = removeFileServerConnection(item.file_id);

				if(json_data == null || json_data.equals("")){						//通信エラー
					// The network failure is reported on the UI thread via the Handler.
					mHandler.post(new Runnable() {
						public void run() {
							if(mProgress != null) {
								if(mProgress.isShowing()){
									mProgress.dismiss();
									mProgress = null;
								}
							}
							mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
						}
					});
				}else{
					//JSONデータの解析
					try{
						JSONObject o = new JSONObject(json_data);
						String status = o.getString("status");
						if(status.equals("1")){												//正しく取得
							//表示画面に設定					//Handlerを使ってUIスレッドに処理させている。
							mHandler.post(new Runnable() {
								public void run() {
									// Example: 20 items held, total 45 gives 19 held, total 44 and
									// read count 19, so the next page is requested from offset 19.
									mMainActivity.getUploadHistoryItem().remove(item);

									mMainActivity.setUploadHistoryTotal(mMainActivity.getUploadHistoryTotal() - 1);
									mMainActivity.setUploadHistoryReadCount(mMainActivity.getUploadHistoryItem().size());

									//表示しようとするListViewに項目を設定する。
									mUploadHistoryAdapter.setList(mMainActivity.getUploadHistoryItem());
									mUploadHistoryAdapter.notifyDataSetChanged();

									Toast.makeText(mMainActivity, R.string.label_message_deleted, Toast.LENGTH_SHORT).show();

									if(mProgress != null) {		//ダイアログが表示されている場合
										if(mProgress.isShowing()){
											mProgress.dismiss();
											mProgress = null;
										}
									}
								}
							});
						}else{																//エラー
							String code = o.getString("code");
							Logger.v(TAG, "code:" + code);
							final String reason = o.getString("reason");
							Logger.v(TAG, "reason:" + reason);
							// On 401 the token is refreshed and the delete is sent once more; any
							// other code shows the server's reason.
							if(code.equals("401")){					//トークンを更新して再接続する
								//トークンマネージャの作成
								TokenManager vm = new TokenManager(mMainActivity.getApplicationContext());

								//ユーザコードの取得
								String _ucode = Preferences.getString(mMainActivity.getApplicationContext(), "ucode", "");
								Logger.v("test","ucode:" + _ucode);

								// removeFileServerConnection reads the token from preferences
								// again, so the retry uses the refreshed one.
								vm.refresh_token(_ucode);

								//サーバに接続
								json_data = removeFileServerConnection(item.file_id);

								if(json_data == null || json_data.equals("")){						//通信エラー
									mHandler.post(new Runnable() {
										public void run() {
											if(mProgress != null) {
												if(mProgress.isShowing()){
													mProgress.dismiss();
													mProgress = null;
												}
											}
											mMainActivity.dialogError(getResources().getString(R.string.label_text_error_network), false, false);
										}
									});
								}else{
									//JSONデータの解析
									JSONObject o1 = new JSONObject(json_data);
									String status1 = o1.getString("status");
									if(status1.equals("1")){												//正しく取得
										//表示画面に設定					//Handlerを使ってUIスレッドに処理させている。
										mHandler.post(new Runnable() {
											public void run() {
												mMainActivity.getUploadHistoryItem().remove(item);

												mMainActivity.setUploadHistoryTotal(mMainActivity.getUploadHistoryTotal() - 1);
												mMainActivity.setUploadHistoryReadCount(mMainActivity.getUploadHistoryItem().size());

												//表示しようとするListViewに項目を設定する。
												mUploadHistoryAdapter.setList(mMainActivity.getUploadHistoryItem());
												mUploadHistoryAdapter.notifyDataSetChanged();

												Toast.makeText(mMainActivity, R.string.label_message_deleted, Toast.LENGTH_SHORT).show();

												if(mProgress != null) {		//ダイアログが表示されている場合
													if(mProgress.isShowing()){
														mProgress.dismiss();
														mProgress = null;
													}
												}
											}
										});
									}else{																//エラー
										code = o1.getString("code");
										Logger.v(TAG, "code:" + code);
										final String reason1 = o1.getString("reason");
										Logger.v(TAG, "reason:" + reason1);
										//表示画面に設定					//Handlerを使ってUIスレッドに処理させている。
										mHandler.post(new Runnable() {
											public void run() {
												if(mProgress != null) {
													if(mProgress.isShowing()){
														mProgress.dismiss();
													}
												}
												// A failure after the retry shows the server's
												// reason text.
												mMainActivity.dialogError(reason1, false, false);
											}
										});
									}
								}
							}else{
								//表示画面に設定					//Handlerを使ってUIスレッドに処理させている。
								mHandler.post(new Runnable() {
									public void run() {
										if(mProgress != null) {
											if(mProgress.isShowing()){
												mProgress.dismiss();
											}
										}
										// A non-401 error shows the server's reason text as is.
										mMainActivity.dialogError(reason, false, false);
									}
								});
							}
						}
					}catch(JSONException e){
						// A malformed body or missing field ends here with a generic failure
						// dialog.
						Logger.v("test","JSONException:" + e);
						//表示画面に設定					//Handlerを使ってUIスレッドに処理させている。
						mHandler.post(new Runnable() {
							public void run() {
								if(mProgress != null) {
									if(mProgress.isShowing()){
										mProgress.dismiss();
									}
								}
								mMainActivity.dialogError(getResources().getString(R.string.label_text_error_failed), false, false);
							}
						});
					}
				}
			}
		}).start();
	}

	public boolean getNotificationFlag(){
		return this.notificationflag;
	}
	/**
	 * A null bundle leaves the flag as it was; a bundle without the key sets it to false,
	 * getBoolean's default.
	 */
	public void setDatas(Bundle b){
		if(b != null){
			//通知センターフラグの取得
			this.notificationflag = b.getBoolean(NOTIFICATION_FLAG);
		}
	}
}
