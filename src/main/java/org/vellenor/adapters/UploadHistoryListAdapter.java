/*
 * Fills upload-history rows with a square thumbnail, the upload time, the viewing seconds, the
 * views used against the limit, the time left before expiry and a capture marker. getView reuses
 * rows through a ViewHolder and builds any uncached thumbnail right away. It Base64-decodes
 * item.thumb_data, cuts out the centre square, scales it to mIconSize and caches it under file_id
 * as text. The text fields come from the item's fields; an exception while formatting them blanks
 * every one. Clicks on the two capture layouts go to the parent list, which must be a
 * PhantomListView, with the row position as the tag.
 */
package org.vellenor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.vellenor.MainActivity;
import org.vellenor.PhantomListView;
import org.vellenor.R;
import org.vellenor.managers.UploadHistoryListManager.UploadHistoryListItem;
import org.vellenor.managers.BitmapCacheManager;
import org.vellenor.utils.Logger;

/**
 * Adapter for upload history rows. The thumbnail comes from base64 item.thumb_data, is cropped to
 * a centre square, scaled to mIconSize and cached by file_id.
 */
public class UploadHistoryListAdapter extends BaseAdapter {

	public static final String TAG = UploadHistoryListAdapter.class.getSimpleName();

	private MainActivity mMainActivity;
	private LayoutInflater mInflater;
	private List<UploadHistoryListItem> mUploadHistoryList;
	/**
	 * Side of the square thumbnail in pixels.
	 */
	private int mIconSize;

	public UploadHistoryListAdapter(MainActivity act) {
		Logger.v(TAG, "MovieListAdapter");
		mMainActivity = act;
		mInflater = (LayoutInflater) mMainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Null until setList or setUploadHistoryList; getCount gives 0 meanwhile, but getView
		// needs the list.
		mUploadHistoryList = null;

		// getDimension returns pixels as a float; the cast drops the fraction, so 47.9 becomes 47.
		mIconSize = (int)(act.getResources().getDimension(R.dimen.thumb_history_size));

		Logger.v(TAG, "IconSize:" + mIconSize);
	}

	public void setList(List<UploadHistoryListItem> list) {
		mUploadHistoryList = list;
	}
	
	@Override
	public int getCount() {
		return (mUploadHistoryList == null) ? 0 : mUploadHistoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Logger.v(TAG, "getView position:" + position);
		
		View row = convertView;
		final ViewHolder holder;

		if (row == null) {

			row = mInflater.inflate(R.layout.upload_history_list_row, null);

			ImageView ivThumbnail = (ImageView) row
					.findViewById(R.id.thumb_history);

			holder = new ViewHolder();
			holder.thumbnail = ivThumbnail;
			holder.progress = (ProgressBar) row
					.findViewById(R.id.pgImageProgress);
			holder.movieicon = (ImageView) row.findViewById(R.id.movieIcon);
			holder.historyUploadTime = (TextView) row.findViewById(R.id.history_upload_time);
			holder.historyViewSec = (TextView) row.findViewById(R.id.history_view_sec);
			holder.historyViewLimit = (TextView) row.findViewById(R.id.history_view_limit);
			holder.historyExpiredSec = (TextView) row.findViewById(R.id.history_expired_sec);
			holder.captured_cnt = (LinearLayout) row.findViewById(R.id.captured_cnt);
			holder.has_picture_cnt = (LinearLayout) row.findViewById(R.id.has_picture_cnt);	
						
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// The position tag tells the shared listener which row was tapped; casting parent throws
		// ClassCastException if this adapter backs any other list type.
		holder.captured_cnt.setTag(position);
		holder.captured_cnt.setOnClickListener((PhantomListView)parent);
		
		holder.has_picture_cnt.setTag(position);
		holder.has_picture_cnt.setOnClickListener((PhantomListView)parent);


		final UploadHistoryListItem item = mUploadHistoryList.get(position);
		holder.thumbnail.setTag(position);
		Bitmap bmp;
		// The cache key is file_id converted to a string, so rows for the same file share one
		// thumbnail.
		bmp = BitmapCacheManager.getInstance().get(String.valueOf(item.file_id));
		if (bmp != null && bmp.isRecycled() == false) {
			holder.thumbnail.setImageBitmap(bmp);
			holder.progress.setVisibility(View.GONE);

		} else {
			
			// Decoding happens on the UI thread. thumb_data that is not Base64 or not a decodable
			// image gives the row a blank square.
			Bitmap original = null;
			try {
				// Bad Base64 throws IllegalArgumentException, caught below; bytes that decode but
				// are not an image make decodeByteArray return null.
				byte[] encodedData = Base64.decode( item.thumb_data, Base64.DEFAULT );
				original = BitmapFactory.decodeByteArray( encodedData, 0, encodedData.length );
			} catch (IllegalArgumentException e) {
				Logger.v(TAG, "thumb_data:" + e);
			}
			if (original == null) {
				// Blank fallback already of icon size, so the crop and scale below leave it
				// square.
				original = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
			}
			
			Logger.v(TAG, original.getWidth()+":"+original.getHeight());
			
			int w = original.getWidth(); 
			int h = original.getHeight();
			Bitmap cropedBitmap = original;

			// 中央を正方形に切り出す
			if( w > h ){
				// For a 200x120 image, x = (200 - 120) / 2 = 40 and a 120x120 square is cut from
				// (40, 0); the division is already integer, so floor changes nothing.
				int x = (int)Math.floor((w - h) / 2);
				cropedBitmap = Bitmap.createBitmap(original, x, 0, h, h);
			}else if( w < h ){
				int y = (int)Math.floor((h - w) / 2);
				cropedBitmap = Bitmap.createBitmap(original, 0, y, w, w);				
			}
			// With filtering off the scale uses nearest pixels; square input keeps the aspect
			// ratio.
			cropedBitmap = Bitmap.createScaledBitmap(cropedBitmap, mIconSize, mIconSize, false); 
			
			// Only the final scaled bitmap is cached, so the next getView for this file skips
			// decoding.
			BitmapCacheManager.getInstance().put(String.valueOf(item.file_id), cropedBitmap);
			holder.thumbnail.setImageBitmap(cropedBitmap);
		}

		// Case-sensitive: an extension of "MP4" shows no movie icon.
		if( item.extension.equals("mp4")){
			holder.movieicon.setVisibility(View.VISIBLE);
		}else{
			holder.movieicon.setVisibility(View.GONE);
		}
		
		/**
		 * 投稿日時
		 */
		try{
			Time created = new Time();
			created.switchTimezone("UTC");
			// The time is read as RFC 3339 with UTC as the starting zone; normalize then gives
			// milliseconds since the epoch for DateFormat.
			created.parse3339(item.created);
			long long_created = created.normalize(false);			
			// DateFormat uses the device's default time zone, and kk gives hours 01 to 24.
			String str_created = DateFormat.format("yyyy/MM/dd kk:mm", long_created).toString();
			holder.historyUploadTime.setText(str_created);
			
			/**
			 * 閲覧時間
			 */
			String str_view_sec;
			int int_view_sec = item.view_sec;
			// Zero means no time limit and shows the infinity label; 10 shows "10" followed by the
			// seconds label.
			if(int_view_sec == 0){
				str_view_sec = mMainActivity.getResources().getString(R.string.label_infinity);
			}else{
				str_view_sec = String.valueOf(int_view_sec) + mMainActivity.getResources().getString(R.string.label_second);
			}
			holder.historyViewSec.setText(str_view_sec);
			
			/**
			 * 閲覧回数
			 */
			String str_view_limit;
			int int_view_limit = item.view_limit;
			int int_viewed_cnt = item.viewed_cnt;
			// With 3 views and a limit of 0 the text is "3/" plus the infinity label; with a limit
			// of 5 it is "3/5".
			if(int_view_limit == 0){
				str_view_limit = String.valueOf(int_viewed_cnt) + "/"
						+ mMainActivity.getResources().getString(R.string.label_infinity);
			}else{
				str_view_limit = String.valueOf(int_viewed_cnt) + "/" + String.valueOf(int_view_limit);
			}
			holder.historyViewLimit.setText(str_view_limit);
			
			/**
			 * 有効期限
			 */
			String str_expired_date;
			Time expired_date = new Time();
			expired_date.switchTimezone("UTC");
			expired_date.parse3339(item.expired_date);
			long long_expired_date = expired_date.normalize(false);			
			int int_remaining_time = item.expired_length;
			// An expiry at or before the epoch, or past Integer.MAX_VALUE seconds expressed in
			// milliseconds, counts as never expiring.
			if(long_expired_date <= 0 || long_expired_date > 2147483647000L){
				str_expired_date = mMainActivity.getResources().getString(R.string.label_infinity);
			}else if(int_remaining_time <= 0){
				str_expired_date = mMainActivity.getResources().getString(R.string.label_expiration);
			}else if(int_remaining_time > 86400){
				str_expired_date = String.valueOf(int_remaining_time/86400) + mMainActivity.getResources().getString(R.string.label_day);				
			}else if(int_remaining_time > 3600){
				str_expired_date = String.valueOf(int_remaining_time/3600) + mMainActivity.getResources().getString(R.string.label_hour);								
			}else if(int_remaining_time > 60){
				str_expired_date = String.valueOf(int_remaining_time/60) + mMainActivity.getResources().getString(R.string.label_minute);								
			}else{
				str_expired_date = String.valueOf(int_remaining_time) + mMainActivity.getResources().getString(R.string.label_second);				
			}
			holder.historyExpiredSec.setText(str_expired_date);
			
			/**
			 * キャプチャカウンタ
			 */
			if(item.captured_cnt > 0){
				// A row with any pictures shows only the picture marker, even when captures exist
				// too.
				if(item.has_picture_cnt > 0){
					holder.captured_cnt.setVisibility(View.GONE);
					holder.has_picture_cnt.setVisibility(View.VISIBLE);
				}else{
					holder.captured_cnt.setVisibility(View.VISIBLE);
					holder.has_picture_cnt.setVisibility(View.GONE);
				}
			}else{
				holder.captured_cnt.setVisibility(View.GONE);
				holder.has_picture_cnt.setVisibility(View.GONE);
			}
		}catch(Exception e){
			// Also reached when parse3339 rejects a malformed or missing date.
			Logger.v("test", "エラー:"+e);
			// A reused row keeps none of the values of the item it showed before.
			holder.historyUploadTime.setText("");
			holder.historyViewSec.setText("");
			holder.historyViewLimit.setText("");
			holder.historyExpiredSec.setText("");
			holder.captured_cnt.setVisibility(View.GONE);
			holder.has_picture_cnt.setVisibility(View.GONE);
		}

		return row;
	}

	/**
	 * Same effect as setList.
	 */
	public void setUploadHistoryList(List<UploadHistoryListItem> list) {
		mUploadHistoryList = list;
	}
	
		
	/**
	 * 表示アイテムを取得
	 * @param pos 位置
	 * @return アイテム
	 */
	public UploadHistoryListItem getItemWithPos(int pos){
		// Throws if no list is set or pos is outside it.
		return mUploadHistoryList.get(pos);
	}
	
	/**
	 * ビューホルダー
	 */
	static class ViewHolder {
		ImageView thumbnail;
		ProgressBar progress;
		ImageView movieicon;
		TextView historyCreated;
		TextView historyUploadTime;
		TextView historyViewSec;
		TextView historyViewLimit;
		TextView historyExpiredSec;
		LinearLayout captured_cnt;
		LinearLayout has_picture_cnt;
	}
}
