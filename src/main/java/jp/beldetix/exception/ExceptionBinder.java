/*
 * Records uncaught exceptions and, on the next start, offers to send them to a server. The
 * installed handler writes the stack trace and the current version code into the default
 * SharedPreferences, then passes the exception on to the handler that was installed before. A
 * later bind sees the stored trace and builds a dialog in code with Post, Cancel and Store
 * buttons. Post sends the trace, the device details and the user's comment in an AsyncTask. A
 * "fixed" reply turns the dialog into an update prompt, and every path clears the stored trace.
 * State sits in a static singleton, so bind must run before dialogShow.
 */
package jp.beldetix.exception;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.vellenor.R;

public class ExceptionBinder implements Thread.UncaughtExceptionHandler {

	/**
	 * デフォルトのPOST先シェル
	 */
	private static final String DEFAULT_POST_URL = "http://reports.example/app_exeption_receiver/logupdate.php";

	/**
	 * スタックトレースの保存時のPrefsキー
	 */
	private static final String SAVE_KEY = "jp.beldetix.exception.savetrace";

	/**
	 * バージョンコードの保存時のPrefsキー
	 */
	private static final String SAVE_KEY_VERSIONCODE = "jp.beldetix.exception.saveversioncode";

	/**
	 * シングルトンパターン実装
	 */
	private static ExceptionBinder exceptionBinder;

	/**
	 * Context used to build the dialog and to start the market activity. Later bind calls replace
	 * it, so dialogs use the newest Activity.
	 */
	private Context mContext;

	/**
	 * 保存用プリファレンス
	 */
	private SharedPreferences mPrefs;

	/**
	 * プリファレンスにデータがある場合に表示されるダイアログのインスタンス
	 */
	static private AlertDialog mDlgInterface;

	/**
	 * The widget fields are set only inside showBugReportDialogIfExist. postBugReport reads
	 * mTvReport, so it can only run after the dialog has been built.
	 */
	private Button mBtnPost;

	private Button mBtnCancel;

	private Button mBtnStore;

	private TextView mCommentLabel;

	private LinearLayout mProgressWrapper;

	private TextView mTvMessage;

	private EditText mTvReport;

	/**
	 * アプリ情報
	 */
	private PackageInfo mPackInfo;

	/**
	 * アプリID
	 */
	private String mAppId;

	// デフォルトのExceptionHandler
	private Thread.UncaughtExceptionHandler mDefaultUEH;

	/**
	 * 本クラスの初期化を行う<br/>
	 * デフォルトのPOSTシェル先を使用する際に利用する
	 * 
	 * @param context
	 * @param appId
	 */
	public static void bind(Context context, String appId) {
		bind(context, appId, null);
	}

	/**
	 * 本クラスの初期化を行う<br/>
	 * POST時に任意の内容を送信したい場合こちらを使用する
	 * 
	 * @param context
	 * @param appId
	 * @param report 送信する追加情報
	 */
	public static void bind(Context context, String appId, ExceptionReport report) {
		// Only the first call builds the handler. Later calls just swap the context.
		if (exceptionBinder == null) {
			exceptionBinder = new ExceptionBinder(context, appId);
			// Shows a trace saved by an earlier crash before the new handler is installed.
			exceptionBinder.showBugReportDialogIfExist(report);
			// The constructor has already captured the previous default handler, so chaining
			// reaches that handler and not this instance.
			Thread.setDefaultUncaughtExceptionHandler(exceptionBinder);
		} else {
			// 後から作られたActivityでダイアログを出す(最初のActivityは破棄済みのことがある)
			exceptionBinder.mContext = context;
		}
	}

	public ExceptionBinder(Context context, String appId) {
		mContext = context;
		mAppId = appId;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// If the lookup fails, mPackInfo stays null. The store button and postBugReport read
			// its fields.
			mPackInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 現在のデフォルトのExceptionHandlerを取得しておく。
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Exception発生時に呼び出される
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// エラーをSharedPreferencesに保存
			saveState(ex);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// デフォルトのExceptionHandlerを呼ぶ。
		mDefaultUEH.uncaughtException(thread, ex);
	}

	/**
	 * Uses the singleton, so bind must have been called first.
	 */
	public static void dialogShow(ExceptionReport report) {
		exceptionBinder.showBugReportDialogIfExist(report);
	}

	/**
	 * Nulls the static reference after dismissing, so a later call finds nothing showing.
	 */
	public static void dialogDismiss() {
		if ((mDlgInterface != null) && mDlgInterface.isShowing()) {
			mDlgInterface.dismiss();
			mDlgInterface = null;
		}
	}

	/**
	 * 引数のthrowの内容をPrefsに保存する<br/>
	 * また、バグが発生時点のバージョンコードも一緒に保存しておく
	 * 
	 * @param throwable 発生したException
	 * @throws FileNotFoundException
	 */
	protected void saveState(Throwable throwable) throws FileNotFoundException {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Captures the full printed trace, including its "Caused by" sections, as a single string.
		throwable.printStackTrace(pw);
		String error = sw.toString();

		// SharedPreferencesに書き込む。
		SharedPreferences.Editor editor = mPrefs.edit();
		// The version code is -1 when the package lookup fails.
		editor.putInt(SAVE_KEY_VERSIONCODE, getVersionCode(mContext));
		editor.putString(SAVE_KEY, error);
		editor.commit();
		try {
			if (sw != null) {
				sw.flush();
				sw.close();
			}
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * 自アプリのバージョンコードを取得する
	 * 
	 * @param context
	 * @return
	 */
	private static int getVersionCode(Context context) {
		// -1 marks a failed lookup. It stays distinct from the 0 that getBuggedVersionCode returns
		// when nothing was saved.
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * 渡されたコンテキストに対しSharedPreferencesの情報があるかを確認する
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasBugReport(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String savedTrace = prefs.getString(SAVE_KEY, "");
		// Both a missing key and a key cleared to "" give false, because Cancel and post
		// completion store "" and never remove the key.
		return (savedTrace.length() > 0);
	}

	/**
	 * プリファレンスに格納時点のバージョンコードを返す
	 * 
	 * @param context
	 * @return
	 */
	public static int getBuggedVersionCode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no version code has ever been saved.
		return prefs.getInt(SAVE_KEY_VERSIONCODE, 0);
	}

	/**
	 * 未報告の情報が無いかプリファレンスを確認し、<br/>
	 * 情報がある場合エラー内容と通知をするかを聞くためのダイアログを表示させる
	 */
	protected void showBugReportDialogIfExist(final ExceptionReport report) {
		String savedTrace = mPrefs.getString(SAVE_KEY, "");
		// プリファレンス情報のみ存在する(アプリが強制終了した)
		if (savedTrace.length() > 0) {
			LinearLayout root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params_normal = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params_normal.setMargins(10, 0, 10, 0);
			LinearLayout.LayoutParams params_bottom = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params_bottom.setMargins(10, 0, 10, 0);

			mTvMessage = new TextView(mContext);
			mTvMessage.setText(R.string.label_exception_dialog_message);
			mTvMessage.setTextSize(18);
			mTvMessage.setLayoutParams(params_bottom);
			root.addView(mTvMessage);

			// コメント入力欄のラベル
			mCommentLabel = new TextView(mContext);
			mCommentLabel.setTextSize(16);
			mCommentLabel.setLayoutParams(params_normal);
			mCommentLabel.setText(R.string.label_exception_dialog_text_comment);
			root.addView(mCommentLabel);

			mTvReport = new EditText(mContext);
			// The height is in pixels, giving the comment box a fixed size.
			mTvReport.setHeight(300);
			mTvReport.setGravity(Gravity.TOP);
			mTvReport.setHint(R.string.label_exception_dialog_text_any);
			mTvReport.setLayoutParams(params_bottom);
			root.addView(mTvReport);

			mProgressWrapper = new LinearLayout(mContext);
			mProgressWrapper.setOrientation(LinearLayout.HORIZONTAL);

			ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
			progressBar.setScrollBarStyle(2);
			mProgressWrapper.addView(progressBar);

			TextView connect = new TextView(mContext);
			connect.setText(R.string.label_exception_dialog_sending_report);
			connect.setTextSize(14);
			connect.setLayoutParams(params_bottom);
			// The progress row stays hidden until Post is pressed.
			mProgressWrapper.setVisibility(View.GONE);
			mProgressWrapper.addView(connect);

			root.addView(mProgressWrapper);

			// 通知、破棄、ストア誘導ボタン群をラップするビュー
			LinearLayout buttonWrapper = new LinearLayout(mContext);
			buttonWrapper.setOrientation(LinearLayout.HORIZONTAL);
			buttonWrapper.setGravity(Gravity.BOTTOM);

			LinearLayout.LayoutParams button_weight = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			// 通知ボタン
			mBtnPost = new Button(mContext);
			mBtnPost.setText(R.string.label_exception_dialog_button_post);
			mBtnPost.setLayoutParams(button_weight);
			mBtnPost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows progress, then posts with the report object passed to bind.
					mProgressWrapper.setVisibility(View.VISIBLE);
					postBugReportInBackground(report);
				}
			});
			buttonWrapper.addView(mBtnPost);

			// 離脱ボタン
			mBtnCancel = new Button(mContext);
			mBtnCancel.setText(R.string.label_exception_dialog_button_cancel);
			mBtnCancel.setLayoutParams(button_weight);
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// プリファレンスを初期化
					SharedPreferences.Editor editor = mPrefs.edit();
					// Writing "" discards the trace, so hasBugReport becomes false.
					editor.putString(SAVE_KEY, "");
					editor.commit();
					// ダイアログを消す
					mDlgInterface.dismiss();
				}
			});
			buttonWrapper.addView(mBtnCancel);

			// ストア誘導ボタン
			mBtnStore = new Button(mContext);
			mBtnStore.setText(R.string.label_exception_dialog_move_store);
			mBtnStore.setLayoutParams(button_weight);
			mBtnStore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// マーケットに移動する
					String packageName = mPackInfo.packageName;
					// Opens a market search for this package. If no activity handles the URI, the
					// exception is only logged, and the dialog still closes.
					Uri uri = Uri.parse("market://search?q=" + packageName);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					try {
						mContext.startActivity(i);
					} catch (Exception e) {
						String error = Log.getStackTraceString(e);
						Log.i("AndroidExceptionLib", error);
					}
					// ダイアログを消す
					mDlgInterface.dismiss();
				}
			});
			// Stays hidden unless the server answers "fixed".
			mBtnStore.setVisibility(View.GONE);
			buttonWrapper.addView(mBtnStore);

			root.addView(buttonWrapper);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.label_exception_dialog_title);
			// Not cancelable, so only the buttons can close the dialog.
			builder.setCancelable(false);
			builder.setView(root);

			// Kept in a static field so the button listeners, onPostExecute and dialogDismiss can
			// all reach it.
			mDlgInterface = builder.show();
		}
	}

	/**
	 * 非同期でPOSTを行う
	 */
	protected void postBugReportInBackground(final ExceptionReport report) {
		// Reads the stored trace on the calling thread before the task starts. The background step
		// only builds and sends the request.
		final String bug = getFileBody();
		new AsyncTask<ExceptionReport, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(ExceptionReport... params) {
				return postBugReport(bug, params[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// プリファレンスを初期化
				SharedPreferences.Editor editor = mPrefs.edit();
				// Clears the trace whatever the result, so a failed post leaves nothing to resend.
				editor.putString(SAVE_KEY, "");
				editor.commit();
				if (mDlgInterface != null) {
					if (mProgressWrapper != null) {
						mProgressWrapper.setVisibility(View.GONE);
					}
				}
				// trueが返ってくる場合はすでにアップデート済みなのでアプリ更新誘導を行う
				if (result) {
					mTvMessage.setText(R.string.label_exception_dialog_update_app);
					mCommentLabel.setVisibility(View.GONE);
					mTvReport.setVisibility(View.GONE);
					mBtnPost.setVisibility(View.GONE);
					mBtnCancel.setVisibility(View.GONE);
					mBtnStore.setVisibility(View.VISIBLE);
				} else {
					mDlgInterface.dismiss();
				}
			}
		}.execute(report);
	}

	/**
	 * 引数のエラーレポートをPOSTする
	 * 
	 * @param bug 保存されたスタックトレース
	 * @param report 送信する追加情報
	 * @return false・・・新規の報告である場合(res="new")、または送信失敗時
	 * @return true・・・すでに修正済で、アプリの更新を誘導する場合(res="fixed")
	 */
	protected boolean postBugReport(String bug, ExceptionReport report) {
		// Starts as false. Only a body of exactly "fixed" sets true, so "new", any other text, or
		// an IOException all return false.
		boolean result = false;
		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("appId", mAppId));

		// 追加データなど
		nvps.add(new BasicNameValuePair("pname", mPackInfo.packageName));
		nvps.add(new BasicNameValuePair("dev", Build.DEVICE));
		nvps.add(new BasicNameValuePair("mod", Build.MODEL));
		nvps.add(new BasicNameValuePair("sdk", Build.VERSION.SDK));
		nvps.add(new BasicNameValuePair("ver", mPackInfo.versionName));
		// The comment is read from the dialog's text box at the moment of posting.
		nvps.add(new BasicNameValuePair("comment", mTvReport.getText().toString()));
		nvps.add(new BasicNameValuePair("bug", bug));
		if (report != null) {
			// レポート時に自由にパラメータを突っ込むことが可能
			String str = report.makeReport();
			// The extra "report" field is added only when makeReport returns a non-null, non-empty
			// string.
			if ((str != null) && (str.length() > 0))
				nvps.add(new BasicNameValuePair("report", str));
		}
		try {
			HttpPost post = new HttpPost(DEFAULT_POST_URL);
			// Sends the fields as a UTF-8 URL-encoded form. For example, a stack trace with
			// newlines is escaped as %0A.
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			HttpEntity httpEntity = response.getEntity();
			// The whole body is read before the connection manager is shut down, because the
			// entity's stream depends on it.
			String resValue = EntityUtils.toString(httpEntity);
			client.getConnectionManager().shutdown();

			if (resValue.equals("new")) {
				result = false;
			} else if (resValue.equals("fixed")) {
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * プリファレンスに保存してあるエラー内容を取得する
	 * 
	 * @return
	 */
	protected String getFileBody() {
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			line = mPrefs.getString(SAVE_KEY, "");
		} catch (Exception e) {
			e.printStackTrace();
			// On failure this returns the empty builder's text, so callers get "" and never null.
			line = sb.toString();
		}
		return line;
	}

}
