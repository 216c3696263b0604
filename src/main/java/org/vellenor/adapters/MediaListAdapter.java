/*
 * Shows media items as thumbnail rows, loading each missing thumbnail on its own background
 * thread. getView reuses row views through a ViewHolder kept in the row's tag. It shows the
 * thumbnail cached under item.path, or else a blank placeholder, a progress spinner and a new load
 * thread. The thread fetches the MediaStore micro thumbnail for item.id and rotates it to the
 * file's EXIF orientation. It then posts back to the UI thread to cache the image, and sets it
 * only if the row still shows the same position. A list must be set through setList or
 * setMovieList before rows are drawn; release sets a flag that pending loads check.
 */
package org.vellenor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.List;

import org.vellenor.MainActivity;
import org.vellenor.R;
import org.vellenor.managers.BitmapCacheManager;
import org.vellenor.managers.MediaListManager.MovieListItem;

/**
 * Grid/list adapter for MovieListItem thumbnails. Thumbnails are cached in BitmapCacheManager by item.path
 * and loaded on background threads when missing.
 */
public class MediaListAdapter extends BaseAdapter {

	public static final String TAG = MediaListAdapter.class.getSimpleName();
	private static final boolean LOCAL_LOGV = false;

	private MainActivity mMainActivity;
	private LayoutInflater mInflater;
	private List<MovieListItem> mMovieList;

	/**
	 * Set by release(); a load that finishes on the UI thread after this recycles its bitmap
	 * instead of showing it.
	 */
	private boolean		mReleased;

	
	/**
	 * Process-wide singleton cache; this adapter keys its entries by item.path.
	 */
	private BitmapCacheManager	mBitmapCacheManager = BitmapCacheManager.getInstance();

	/**
	 * サムネイルサイズ(横)。
	 */
	private int mThumbWidth;
	/**
	 * サムネイルサイズ(縦)。
	 */
	private int mThumbHeight;

	/**
	 * 背景用ダミービットマップ。
	 */
	private Bitmap mDummyBmp;

	static class ViewHolder {
		ImageView thumbnail;
		ProgressBar progress;
		ImageView movieicon;

	}
	
	/**
	 * コンストラクタ
	 * @param act
	 * @param thumbWidth 幅
	 * @param thumbHeight 高さ
	 */
	public MediaListAdapter(MainActivity act, int thumbWidth, int thumbHeight ) {

		mThumbWidth = thumbWidth;
		mThumbHeight = thumbHeight;
		// One blank bitmap of the thumbnail size, shown in every row whose thumbnail is not cached
		// yet.
		mDummyBmp = Bitmap.createBitmap(mThumbWidth, mThumbHeight, Bitmap.Config.ARGB_8888);

		mMainActivity = act;
			
		mInflater = (LayoutInflater) mMainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stays null until setList or setMovieList; getCount reports 0 meanwhile, but getView and
		// getItemWithPos need the list to be set.
		mMovieList = null;
	}

	
	public void setList(List<MovieListItem> list) {
		mMovieList = list;
	}
	
	@Override
	public int getCount() {
		return (mMovieList == null) ? 0 : mMovieList.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers reach items through getItemWithPos.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewHolder holder;

		if (row == null) {

			row = mInflater.inflate(R.layout.movie_list_row, null);

			ImageView ivThumbnail = (ImageView) row
					.findViewById(R.id.ivThumbnail);

			holder = new ViewHolder();
			holder.thumbnail = ivThumbnail;
			holder.progress = (ProgressBar) row
					.findViewById(R.id.pgImageProgress);
			holder.movieicon = (ImageView) row.findViewById(R.id.movieIcon);
		
			// Keeping the holder in the row's tag lets a reused row skip the findViewById lookups.
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		final MovieListItem item = mMovieList.get(position);
		// Records which position this row currently shows; the background load compares it later
		// to tell whether the row was reused for another item.
		holder.thumbnail.setTag(position);
		Bitmap bmp;			
		bmp = mBitmapCacheManager.get(item.path);
		// A cached bitmap that has been recycled counts as missing, so the row starts a fresh
		// load.
		if (bmp != null && bmp.isRecycled() == false ) {
			holder.thumbnail.setImageBitmap(bmp);
			holder.progress.setVisibility(View.GONE);
		} else {
			
			/*
			 * ダミー用背景のセット
			 */
			holder.thumbnail.setImageBitmap(mDummyBmp);
			
			// Each getView for an uncached item starts a new thread, so scrolling over the same
			// item again can start several loads for one path.
			asyncImageLoad(item, holder, position);
			holder.progress.setVisibility(View.VISIBLE);
		}

		// Only the exact string "video" shows the movie icon; item.mediatype must not be null.
		if( item.mediatype.equals("video")){
			holder.movieicon.setVisibility(View.VISIBLE);
		}else{
			holder.movieicon.setVisibility(View.GONE);
		}

		return row;
	}

		
	private void asyncImageLoad(final MovieListItem item, final ViewHolder holder, final int position ){
		new Thread(new Runnable() {
			@Override
			public void run() {

				
				Bitmap bmp;
				
				// The lookup uses item.id, while the EXIF read and cache key below use item.path;
				// either call may return null.
				if( item.mediatype.equals("video")){		
					bmp = MediaStore.Video.Thumbnails.getThumbnail(mMainActivity.getContentResolver(), item.id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				}else{
					bmp = MediaStore.Images.Thumbnails.getThumbnail(mMainActivity.getContentResolver(), item.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				}

				/*
				 * EXIFの向き情報に合わせて回転する
				 */
				int degree = 0;
				try {
					// Only the three rotate values map to a degree; any other orientation,
					// including the flipped ones, leaves 0.
					int orientation = new ExifInterface(item.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						degree = 90;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						degree = 180;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						degree = 270;
					}
				} catch (IOException e) {
					// An unreadable file is shown unrotated.
					degree = 0;
					e.printStackTrace();
				}
				try {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					// If MediaStore returned null, bmp.getWidth throws a NullPointerException that
					// is caught here, so bmp stays null and the check below ends the load.
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				if( bmp == null ) {
					Log.e(TAG, "asyncImageLoad サムネイル生成失敗 position:"+position);
					return;
				}
				
				// A mutable copy in the same config is kept and the source recycled, so only one
				// of the two stays in memory; copy can return null, which is checked next.
				final Bitmap thumbmp = bmp.copy(bmp.getConfig(), true);
				bmp.recycle();

				if( thumbmp == null ){
					Log.e(TAG, "asyncImageLoad サムネイル生成失敗 position:"+position);
					return;
				}
				
				// The cache and the views are touched only on the UI thread.
				mMainActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mBitmapCacheManager.put(item.path, thumbmp);

						if( mReleased ){
							thumbmp.recycle();
							return;
						}

						/*
						 * サムネ画像取得が終わった時点で、すでにそのアイテムが画面内に無い(ビューの更新を停止)可能性があるため、
						 * ポジションをしらべ同じ場合のみ画像をセットする
						 */
						int pos = (Integer)holder.thumbnail.getTag();
						
						if( pos ==  position){							
							if(thumbmp == null ) Log.w(TAG, "bmp is NULL");
							holder.thumbnail.setImageBitmap( thumbmp );
							holder.progress.setVisibility(View.GONE);	
						}
						else{
							thumbmp.recycle();
						}
					}					
				});
				
			}
		}).start();
	}

	/**
	 * Same effect as setList.
	 */
	public void setMovieList(List<MovieListItem> list) {
		mMovieList = list;
	}

		
	/**
	 * 表示アイテムを取得
	 * @param pos 位置
	 * @return アイテム
	 */
	public MovieListItem getItemWithPos(int pos){
		// Throws if no list is set or pos is outside it.
		return mMovieList.get(pos);
	}
	
	/**
	 * アダプタを始末する。
	 */
	public void release(){
		mReleased = true;
		
		if( mMovieList != null ){
			for( int i = 0; i < mMovieList.size(); i++ ){
				MovieListItem item = mMovieList.get(i);			
			}
		}

	}
}
