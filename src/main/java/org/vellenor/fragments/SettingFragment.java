/*
 * Builds the settings screen and saves the user's choices. onCreate keeps the hosting MainActivity
 * and its application context, and onCreateView must run after it because it uses both.
 * onCreateView reads three integer preferences (view seconds, view limit, expiry seconds), turns
 * each into a label and wires every row to onClick. onClick logs an analytics event through the
 * activity, then opens a dialog or a web URL. Each dialog writes its choice back to Preferences
 * and updates the matching label. The selection fields and the single alertDialog field are shared
 * between onCreateView and the dialogs.
 */
package org.vellenor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.vellenor.MainActivity;
import org.vellenor.R;
import org.vellenor.blogpost.Ameba;
import org.vellenor.blogpost.Naver;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;

public class  SettingFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = SettingFragment.class.getSimpleName();
	public static final String FILE_PATH = "filePath";
	public static final String URL = "url";
	public static final String VIEW_SEC = "view_sec";
	public static final String VIEW_LIMIT = "view_limit";
	public static final String EXPIED_SEC = "expired_sec";

	private View mRoot;
	private MainActivity mMainActivity;
	private Context mApplicationContext;

	// 構成要素
	private LinearLayout mSettingViewSec;
	private LinearLayout mSettingViewLimit;
	private LinearLayout mSettingExpiredSec;
	private LinearLayout mSettingNews;
	private LinearLayout mSettingSupport;
	private LinearLayout mSettingAgree;
	private LinearLayout mSettingPrivacy;
	private LinearLayout mSettingLicense;
	private LinearLayout mSettingShareAccountTitle;
	private LinearLayout mSettingShareAccountList;

	// 各設定の選択モノ
	private TextView mSelectViewSec;
	private TextView mSelectShareAccountList;
	private TextView mSelectViewLimit;
	private TextView mSelectExpiredSec;

	/**
	 * Holds whichever dialog was created last, because each open method overwrites it; the
	 * view-limit OK button and the account rows dismiss through this field.
	 */
	private AlertDialog alertDialog;

	/**
	 * Values and labels come from resource arrays and are matched by position, so each value array
	 * and its label array must have the same length and order.
	 */
	private int[] array_view_sec;
	private int[] array_expired_sec;

	private String[] array_view_sec_label;
	private String[] array_expired_sec_label;

	/**
	 * Positions of the current choice in the value arrays; they start at 0 and are updated from
	 * the saved preference and later from dialog picks, which also marks the checked item when a
	 * dialog reopens.
	 */
	private int default_view_sec_index;
	/**
	 * Stored as a raw number rather than an index; 0 means no limit and is shown with the
	 * unlimited label.
	 */
	private int default_view_limit_value;
	private int default_expired_sec_index;

	private TextView text_version_info;

	/**
	 * コンストラクタ
	 */
	public SettingFragment(){
		super();
	}

	/**
	 * インスタンス生成
	 * @return
	 */
	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Activityインスタンス
		mMainActivity = (MainActivity) getActivity();

		// Preferences are read and written with the application context, not the activity.
		mApplicationContext = mMainActivity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRoot = inflater.inflate(R.layout.fragment_setting, container, false);
		
		// 以下Viewの設定
		// 表示、一覧、保存の設定が登録されている場合はケースごとに設定値を反映させる
		// 各設定をタップした場合は選択画面を表示させる
		// 設定完了の際（設定ボタンをタップ時）に渡された設定値を反映させる

		mSettingViewSec = (LinearLayout) mRoot.findViewById(R.id.setting_view_sec);
		mSettingViewSec.setOnClickListener(this);

		mSettingViewLimit = (LinearLayout) mRoot.findViewById(R.id.setting_view_limit);
		mSettingViewLimit.setOnClickListener(this);

		mSettingExpiredSec = (LinearLayout) mRoot.findViewById(R.id.setting_expired_sec);
		mSettingExpiredSec.setOnClickListener(this);

		mSettingNews = (LinearLayout) mRoot.findViewById(R.id.setting_news);
		mSettingNews.setOnClickListener(this);

		mSettingSupport = (LinearLayout) mRoot.findViewById(R.id.setting_support);
		mSettingSupport.setOnClickListener(this);

		mSettingAgree = (LinearLayout) mRoot.findViewById(R.id.setting_agree);
		mSettingAgree.setOnClickListener(this);

		mSettingPrivacy = (LinearLayout) mRoot.findViewById(R.id.setting_privacy);
		mSettingPrivacy.setOnClickListener(this);

		// オープンソースライセンスの項目は非表示
		mSettingLicense = (LinearLayout) mRoot.findViewById(R.id.setting_license);
		mSettingLicense.setVisibility(View.GONE);

		mSettingShareAccountTitle = (LinearLayout) mRoot.findViewById(R.id.setting_share_account_title);
		mSettingShareAccountList = (LinearLayout) mRoot.findViewById(R.id.setting_share_account_list);
		
		// 連携をかけたアカウントがある場合のみボタンを表示する
		Ameba ameba = new Ameba(mMainActivity);
		Naver naver = new Naver(mMainActivity);
		
		// TextUtils.isEmpty treats null and "" alike, so the share-account title and list are
		// hidden only when both helpers report no account id.
		if(TextUtils.isEmpty(ameba.getAccountId()) && TextUtils.isEmpty(naver.getAccountId())){
			mSettingShareAccountTitle.setVisibility(View.GONE);
			mSettingShareAccountList.setVisibility(View.GONE);
		} else {
			mSettingShareAccountTitle.setVisibility(View.VISIBLE);
			mSettingShareAccountList.setVisibility(View.VISIBLE);
			// The click listener is attached only in the visible branch, so a hidden list never
			// opens the account dialog.
			mSettingShareAccountList.setOnClickListener(this);
		}
		
		// 閲覧時間
		default_view_sec_index = 0;
		array_view_sec = getResources().getIntArray(R.array.array_view_sec_setting);
		array_view_sec_label = getResources().getStringArray(R.array.array_view_sec_label_setting);

		// The fallback is the first array value, and the loop looks for the saved value's
		// position; if the saved value is not in the array, the index stays 0 and the first label
		// is shown.
		int default_view_sec = Preferences.getInt(mApplicationContext, "pref-key-view-sec-setting", array_view_sec[default_view_sec_index]);
		Logger.v("test", "default_view_sec:"+default_view_sec);
		for(int i=0; i<array_view_sec.length; i++){
			if(array_view_sec[i] == default_view_sec){
				default_view_sec_index = i;
				break;
			}
		}

		mSelectViewSec = (TextView) mRoot.findViewById(R.id.select_view_sec);
		mSelectViewSec.setText(array_view_sec_label[default_view_sec_index]);

		// 閲覧人数
		int default_view_limit = Preferences.getInt(mApplicationContext, "pref-key-view-limit-setting", 0);
		Logger.v("test", "default_view_limit:"+default_view_limit);
		default_view_limit_value = default_view_limit;

		mSelectViewLimit = (TextView) mRoot.findViewById(R.id.select_view_limit);
		// For example, a saved limit of 5 shows "5" followed by the people suffix string, while 0
		// shows the unlimited label.
		if(default_view_limit_value == 0){
			mSelectViewLimit.setText(getResources().getString(R.string.label_unlimited));
		} else {
			mSelectViewLimit.setText(default_view_limit_value + getResources().getString(R.string.label_people));
		}



		// 保存期限
		default_expired_sec_index = 0;
		array_expired_sec = getResources().getIntArray(R.array.array_expired_sec_setting);
		array_expired_sec_label = getResources().getStringArray(R.array.array_expired_sec_label_setting);

		// Same lookup as for view seconds: a saved value that is absent from the array leaves the
		// index at 0.
		int default_expired_sec = Preferences.getInt(mApplicationContext, "pref-key-expired-sec-setting", array_expired_sec[default_expired_sec_index]);
		Logger.v("test", "default_expired_sec:"+default_expired_sec);
		for(int i=0; i<array_expired_sec.length; i++){
			if(array_expired_sec[i] == default_expired_sec){
				default_expired_sec_index = i;
				break;
			}	
		}

		mSelectExpiredSec = (TextView) mRoot.findViewById(R.id.select_expired_sec);
		mSelectExpiredSec.setText(array_expired_sec_label[default_expired_sec_index]);

		// バージョン情報
		PackageManager packageManager = null;
		PackageInfo packageInfo = null;

		packageManager = mMainActivity.getPackageManager();

		// If the package lookup throws NameNotFoundException it is swallowed, and the version text
		// keeps whatever the layout gives it.
		try {
			packageInfo = packageManager.getPackageInfo( mMainActivity.getPackageName(), PackageManager.GET_ACTIVITIES);

			String versionName = packageInfo.versionName;

			text_version_info = (TextView)mRoot.findViewById(R.id.text_version_info);
			text_version_info.setText(getResources().getString(R.string.label_version) + versionName);

		} catch (PackageManager.NameNotFoundException e) {
		}

		return mRoot;
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();

		// Every handled case logs an event first and then acts; ids with no case fall through to
		// default and do nothing.
		switch(vId) {
		case R.id.setting_view_sec:
			mMainActivity.sendAnalyticsEvent("設定画面", "閲覧可能秒数ダイアログ", "", null);
			
			openViewSecSettingDialog();

			break;
		case R.id.setting_view_limit:
			mMainActivity.sendAnalyticsEvent("設定画面", "閲覧可能人数ダイアログ", "", null);
			
			openViewLimitSettingDialog();

			break;
		case R.id.setting_expired_sec:
			mMainActivity.sendAnalyticsEvent("設定画面", "保存期間ダイアログ", "", null);
			
			openExpiredSecSettingDialog();

			break;

		case R.id.setting_share_account_list:
			mMainActivity.sendAnalyticsEvent("設定画面", "共有先アカウント一覧", "", null);
			
			openShareAccountListSettingDialog();
			break;

		case R.id.setting_news:
			mMainActivity.sendAnalyticsEvent("設定画面", "お知らせ", "", null);
			
			// Opens the URL from a string resource with ACTION_VIEW, so whichever installed app
			// handles that link shows it.
			startActivity(new Intent (Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.url_news))));
			break;

		case R.id.setting_support:
			mMainActivity.sendAnalyticsEvent("設定画面", "サポート", "", null);
			
			startActivity(new Intent (Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.url_support))));

			break;

		case R.id.setting_agree:
			mMainActivity.sendAnalyticsEvent("設定画面", "利用規約", "", null);
			
			startActivity(new Intent (Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.url_agree))));

			break;

		case R.id.setting_privacy:
			mMainActivity.sendAnalyticsEvent("設定画面", "プライバシーポリシー", "", null);
			
			startActivity(new Intent (Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.url_privacy))));

			break;

		default:
			break;
		}
		return ;
	}

	public void openViewSecSettingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

		builder.setTitle(R.string.label_view_sec);
		// The current index is passed as the checked item; a pick saves the chosen value (not its
		// index), updates the label and closes the list.
		builder.setSingleChoiceItems(array_view_sec_label, default_view_sec_index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				default_view_sec_index = item;
				// A value of 0 in the seconds array also shows a toast with the unlimited message
				// before it is saved.
				if(array_view_sec[item] == 0) {
					Toast.makeText(mMainActivity, getResources().getString(R.string.label_toast_view_sec_unlimited), Toast.LENGTH_LONG).show();
				}

				Preferences.saveInt(mApplicationContext, array_view_sec[item], "pref-key-view-sec-setting");
				mSelectViewSec.setText(array_view_sec_label[item]);
				dialog.dismiss();           	
			}
		});

		alertDialog = builder.create();
		alertDialog.show();
	}

	public void openViewLimitSettingDialog(){

		// Input is numeric and capped at 8 characters, so the largest value, 99,999,999, stays
		// well within int range and parseInt cannot overflow.
		final EditText edit_view_limit = new EditText(mMainActivity);
		edit_view_limit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit_view_limit.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(8)
		}); 
		edit_view_limit.setHint(R.string.label_unlimited);

		// An unlimited (0) setting leaves the field empty so that the unlimited hint shows
		// instead.
		if(default_view_limit_value != 0){
			edit_view_limit.setText(String.valueOf(default_view_limit_value));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

		builder.setTitle(R.string.label_view_limit);
		builder.setView(edit_view_limit);

		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
  
				String get_view_limit = edit_view_limit.getText().toString();
				
				// 文字列の中に整数値以外があれば削除する
				get_view_limit = get_view_limit.replaceAll("[^0-9]", "");
				
				// 文字列が空だったら強制的に0とする（無制限）
				if(get_view_limit.isEmpty()){
					// An empty field becomes 0, which means unlimited.
					get_view_limit = "0";
				}
				
				default_view_limit_value = Integer.parseInt(get_view_limit);

				Preferences.saveInt(mApplicationContext, default_view_limit_value, "pref-key-view-limit-setting");
				if(default_view_limit_value == 0){
					mSelectViewLimit.setText(getResources().getString(R.string.label_unlimited));
				} else {
					mSelectViewLimit.setText(default_view_limit_value + getResources().getString(R.string.label_people));	
				}
				
				// alertDialog refers to this dialog here, because it is assigned before show() and
				// no other dialog can open while this one is up.
				alertDialog.dismiss(); 
			}
		});

		alertDialog = builder.create();

		// Set after create() because the listener needs alertDialog's window; when the field gains
		// focus, the soft keyboard is forced visible.
		edit_view_limit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//フォーカスが当たったらキーボードを出現させる
				if (hasFocus) {
					//キーボードを表示する
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	
				}
			}
		});

		alertDialog.show();
	}

	public void openExpiredSecSettingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

		builder.setTitle(R.string.label_expired_sec);
		builder.setSingleChoiceItems(array_expired_sec_label, default_expired_sec_index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				default_expired_sec_index = item;

				Preferences.saveInt(mApplicationContext, array_expired_sec[item], "pref-key-expired-sec-setting");
				mSelectExpiredSec.setText(array_expired_sec_label[item]);
				dialog.dismiss();           	
			}
		});

		alertDialog = builder.create();
		alertDialog.show();
	}

	public void openShareAccountListSettingDialog(){
		
		// New helper instances are built each time, so the ids reflect the accounts as they are
		// when the dialog opens.
		final Naver naver = new Naver(mMainActivity);
		String naverAccountID = naver.getAccountId();
		final Ameba ameba = new Ameba(mMainActivity);
		String amebaAccountID = ameba.getAccountId();
		
		// Counts the account rows shown; it controls the divider and the no-account message.
		int count_share = 0;
		
		
		final LayoutInflater inflater = (LayoutInflater)mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View share_account_view = inflater.inflate(R.layout.dialog_share_account_list, null);

		if(naverAccountID.equals("")){
			share_account_view.findViewById(R.id.dialog_share_setting_naver).setVisibility(View.GONE);
		} else {
			count_share += 1;
			
			((TextView)(share_account_view.findViewById(R.id.dialog_share_setting_naver_account))).setText(naverAccountID);
			share_account_view.findViewById(R.id.dialog_share_setting_naver).setVisibility(View.VISIBLE);
			// A tap closes this list first and then hands off to that helper's own delete
			// confirmation dialog.
			share_account_view.findViewById(R.id.dialog_share_setting_naver).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					naver.openDeleteConfirmDialog();
				}
			});
		}
		
		if(amebaAccountID.equals("")){
			share_account_view.findViewById(R.id.dialog_share_setting_ameba).setVisibility(View.GONE);
			share_account_view.findViewById(R.id.dialog_share_setting_divider).setVisibility(View.GONE);
		} else {
			// The divider separates the two rows, so it shows only when a row is already visible
			// above it; with both ids set the divider shows and the count reaches 2.
			if(count_share != 0){
				share_account_view.findViewById(R.id.dialog_share_setting_divider).setVisibility(View.VISIBLE);
			} else{
				share_account_view.findViewById(R.id.dialog_share_setting_divider).setVisibility(View.GONE);
			}
			count_share += 1;

			((TextView)(share_account_view.findViewById(R.id.dialog_share_setting_ameba_account))).setText(amebaAccountID);
			share_account_view.findViewById(R.id.dialog_share_setting_ameba).setVisibility(View.VISIBLE);
			share_account_view.findViewById(R.id.dialog_share_setting_ameba).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					ameba.openDeleteConfirmDialog();
				}
			});
		}
		
		// With a count of 0, only the no-account message remains visible.
		if(count_share != 0){
			share_account_view.findViewById(R.id.dialog_share_setting_no_account).setVisibility(View.GONE);
		} else {
			share_account_view.findViewById(R.id.dialog_share_setting_no_account).setVisibility(View.VISIBLE);
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

		builder.setTitle(R.string.label_text_share_account_list);
		builder.setView(share_account_view);

		// The listener is empty because AlertDialog buttons dismiss the dialog by themselves.
		builder.setNegativeButton(R.string.label_close, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog = builder.create();
		alertDialog.show();
	}
}
